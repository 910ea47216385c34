/*
 * Holds the player's character state in static arrays. Some arrays are per save slot, indexed by
 * currentSlot across three slots. Others are single-copy session arrays (stats, equipment,
 * inventory, skills, counters) that belong to whichever character is loaded. Combat numbers come
 * from effective stats mapped through levelThresholds into tiers: member 0 reads this state, and
 * other party members read BattleController and Battle. Static tables load from the "ar" archive
 * through DataReader. Slots persist through TextEngine records: saveCharacter and loadCharacter
 * share one fixed field order, and loadAllCharacters walks the same order to pick out summary
 * fields. Most methods index with currentSlot, so it must be 0..2 before they run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so there is one global store, and because the session arrays are shared,
 * only one character's equipment, inventory and skills are live at a time.
 */
public final class GameState {
    public static String[] femaleNames = {
        "Kiesha", "Artema", "Lycene", "Rycella", "Isharya",
        "Sekhma", "Saraphine", "Bethriane", "Gwynnyth", "Tempest"
    };
    public static String[] maleNames = {
        "Sirian", "Jormungard", "Oberron", "Sholto", "Goethe",
        "Ehlarion", "Artos", "Galad", "Christof", "Nikolas"
    };
    public static int[][] heroSprites = {
        {34, 42}, {36, 44}, {38, 46}, {40, 48}
    };
    public static int[] itemIds = {258, 259, 260, 261};
    /**
     * Indexed by the current level in gainExperience, and experience above entry levels[slot]
     * gives a level up, so entries 1 through 49 are read.
     */
    public static int[] expThresholds;
    /**
     * One row per class with five starting stat values, copied into statBase by initCharacter.
     */
    public static byte[][] classProfiles;
    /**
     * Class HP before growth; calcMaxHp adds level times (hpGrowth plus the tier of stat 3).
     */
    public static int[] baseHp;
    public static int[] hpGrowth;
    /**
     * Together with primaryStatB, names the two stat indices per class that gain a level/5 bonus
     * in getStatBase.
     */
    public static int[] primaryStatA;
    public static int[] primaryStatB;
    /**
     * Added only for member 0 in getCombatScore, in the place where other members use
     * BattleController.statsTemp.
     */
    public static int[] classBonus;
    /**
     * Seventeen rows per class, each holding a skill id and the level that grants it; row
     * classId*17 is the starting skill given by initCharacter.
     */
    public static short[][] levelSkills;
    /**
     * Tier boundaries for getStatTier, which returns the first index whose threshold is at least
     * the value; for example 10 passes 2, 5 and 9, stops at 14 and gives tier 3.
     */
    public static byte[] levelThresholds = {2, 5, 9, 14, 20, 27, 35, 44, 54, 65, 99};
    /**
     * Five base stats of the loaded character, indexed 0..4; getEffectiveStat and getStatBase add
     * level and item bonuses on top.
     */
    public static byte[] statBase = new byte[5];
    /**
     * Up to five indices into learnedSkills, packed from the front with -1 in unused entries;
     * activeCount holds how many are valid.
     */
    public static byte[] activeSlots = {-1, -1, -1, -1, -1};
    public static int activeCount = 0;
    /**
     * Parallel to learnedFlags: learnedFlags[i] is true while learnedSkills[i] sits in
     * activeSlots, which keeps a skill from being activated twice.
     */
    public static int[] learnedSkills = new int[20];
    public static boolean[] learnedFlags = new boolean[20];
    public static int learnedCount = 0;
    /**
     * Skill id granted by the most recent level-up, or -1 when that level-up granted none.
     */
    public static int lastSkillId = -1;
    /**
     * Each entry holds an index into inventory, not an item id, or -1 when empty; a slot-type-50
     * item occupies entries 2 and 3 together, and the equip, bonus and save loops use only the
     * first six entries.
     */
    public static byte[] equipSlots = {-1, -1, -1, -1, -1, -1, -1};
    /**
     * Item ids packed into the first inventoryCount entries; removeItem keeps them contiguous.
     */
    public static int[] inventory = new int[24];
    public static byte inventoryCount = 0;
    public static int[] counters = new int[10];
    public static int[] scratchStats = new int[10];
    public static byte actionFlag = 0;
    /**
     * A value of -1 marks an empty slot, which loadAllCharacters leaves at defaults; saved as part
     * of global record 3.
     */
    public static byte[] saveSlotStatus = {-1, -1, -1};
    /**
     * Stays -1 until a slot is chosen; setSlotStatus ignores it then, but the per-slot arrays
     * would fail on it.
     */
    public static byte currentSlot = -1;
    public static byte[] classIds = new byte[3];
    public static byte[] faceIds = new byte[3];
    public static String[] characterNames = new String[3];
    public static byte[] levels = new byte[3];
    public static int[] gold = new int[3];
    public static int[] experience = new int[3];
    public static int[] currentHp = new int[3];
    public static int[] maxHp = new int[3];
    /**
     * Built only by loadAllCharacters, with one flag per byte read after the playTimes field.
     */
    public static boolean[][] visitedRooms = new boolean[3][];
    /**
     * Holds BattleController.entryCount at save time, and loadAllCharacters uses it as the number
     * of visitedRooms bytes to read.
     */
    public static int[] playTimes = new int[3];
    public static int[] steps = new int[3];
    public static boolean[] recruited = new boolean[3];
    public static short[] bonusPoints = new short[3];
    public static short[] questProgress = new short[3];
    public static boolean pendingSave = false;
    public static int[] playSeconds = new int[3];
    public static boolean unsavedChanges = false;
    public static boolean muted = false;
    public static String[] chapterFiles;

    /**
     * Entry layout is byte 0 = rows and byte 1 = cols, both unsigned 0..255, then rows*cols bytes
     * in row-major order, so a 2x3 grid needs 8 bytes; the archive is opened and closed on every
     * call, so each load stands alone.
     */
    public static byte[][] loadByteGrid(int entry) {
        DataReader.open("ar", 38, TextEngine.AR_BLOCKS);
        byte[] data = DataReader.readEntry(entry);
        DataReader.close();
        int pos = 0;
        // pos is moved past both header bytes before the cell loop, so cell data starts at offset
        // 2.
        ++pos;
        short rows = (short)(data[0] & 255);
        ++pos;
        short cols = (short)(data[1] & 255);
        byte[][] grid = new byte[rows][cols];

        for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < cols; ++col) {
                grid[row][col] = data[pos++];
            }
        }

        return grid;
    }

    /**
     * Same two-byte header as loadByteGrid, but each cell takes two bytes read by
     * ByteReader.readShortAt, so a 2x3 grid needs 2 + 12 = 14 bytes.
     */
    public static short[][] loadShortGrid(int entry) {
        DataReader.open("ar", 38, TextEngine.AR_BLOCKS);
        byte[] data = DataReader.readEntry(entry);
        DataReader.close();
        int pos = 0;
        ++pos;
        short rows = (short)(data[0] & 255);
        ++pos;
        short cols = (short)(data[1] & 255);
        short[][] grid = new short[rows][cols];

        for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < cols; ++col) {
                grid[row][col] = ByteReader.readShortAt(data, pos);
                pos += 2;
            }
        }

        return grid;
    }

    /**
     * Length comes from byte 0 only, but pos still skips two bytes, so the values start at offset
     * 2 and byte 1 is not read.
     */
    public static byte[] loadByteArray(int entry) {
        DataReader.open("ar", 38, TextEngine.AR_BLOCKS);
        byte[] data = DataReader.readEntry(entry);
        DataReader.close();
        int pos = 0;
        ++pos;
        short length = (short)(data[0] & 255);
        ++pos;
        byte[] result = new byte[length];

        for(int i = 0; i < length; ++i) {
            result[i] = data[pos++];
        }

        return result;
    }

    /**
     * One-byte length as in loadByteArray, with two-byte values starting at offset 2; a length of
     * 5 reads bytes 2 through 11.
     */
    public static short[] loadShortArray(int entry) {
        DataReader.open("ar", 38, TextEngine.AR_BLOCKS);
        byte[] data = DataReader.readEntry(entry);
        DataReader.close();
        int pos = 0;
        ++pos;
        short length = (short)(data[0] & 255);
        ++pos;
        short[] result = new short[length];

        for(int i = 0; i < length; ++i) {
            result[i] = ByteReader.readShortAt(data, pos);
            pos += 2;
        }

        return result;
    }

    /**
     * Resets the active slot to a level-1 character of classId. learnSkill runs after both counts
     * are zeroed, so the starting skill lands at learned index 0 and is activated at once. The
     * following addActiveSlot(0) then finds its flag set and leaves it unchanged.
     */
    public static void initCharacter(int classId) {
        classIds[currentSlot] = (byte)classId;
        levels[currentSlot] = 1;
        activeCount = 0;
        learnedCount = 0;
        gold[currentSlot] = 0;
        learnSkill(levelSkills[classId * 17][0]);
        addActiveSlot(0);
        int i = 0;

        // Copies the class's five starting stats, replacing whatever the previous character held.
        for(int stat = 0; stat < 5; ++stat) {
            statBase[stat] = classProfiles[classId][stat];
        }

        inventoryCount = 0;
        actionFlag = 0;

        for(i = 0; i < 10; ++i) {
            counters[i] = 0;
        }

        for(i = 0; i < 6; ++i) {
            equipSlots[i] = -1;
        }

        // Follows the clearing of equipSlots, because calcMaxHp reads it through getEffectiveStat.
        maxHp[currentSlot] = currentHp[currentSlot] = calcMaxHp();
    }

    public static int getAttackValue() {
        return getEffectiveStat(2);
    }

    public static int getAttackLevel() {
        return getStatTier(getEffectiveStat(2));
    }

    /**
     * Doubled tier of the effective stat; a value of 6 is tier 2 and returns 4.
     */
    public static int getDoubleStatLevel(int stat) {
        return getStatTier(getEffectiveStat(stat)) * 2;
    }

    /**
     * Member 0 sums the class bonus, twice the tier of the given stat, the tier of stat 2 and a
     * kind-two bonus from the item in equip slot 5. For example, class 3 with stat value 6 (tier
     * 2) and stat 2 at 4 (tier 1) gives 30 + 4 + 1 plus the item term. Other members use
     * BattleController.statsTemp and statBase and have no item term.
     */
    public static int getCombatScore(int stat, int member) {
        if (member == 0) {
            return classBonus[classIds[currentSlot]] + getStatTier(getEffectiveStat(stat)) * 2 + getStatTier(getEffectiveStat(2)) + ItemData.kindTwoBonus(getEquippedItem(5), stat);
        } else {
            return BattleController.statsTemp[stat] + getStatTier(BattleController.statBase[stat]) * 2 + getStatTier(BattleController.statBase[2]);
        }
    }

    /**
     * Half the stat tier, rounded down by integer division (tier 3 gives 1). Stat 5 is past the
     * five stats, so it has tier 0 and takes its item part from getItemBonusTotal, while stats
     * 0..4 use the slot-5 item's kind-one bonus.
     */
    public static int getDefenseScore(int stat, int member) {
        if (member == 0) {
            return getStatTier(stat < 5 ? getEffectiveStat(stat) : 0) * 1 / 2 + (stat == 5 ? getItemBonusTotal() : ItemData.kindOneBonus(getEquippedItem(5), stat));
        } else {
            return getStatTier(BattleController.statBase[stat]) * 1 / 2;
        }
    }

    public static int getStatLevel(int stat, int member) {
        return member == 0 ? getStatTier(getEffectiveStat(stat)) : getStatTier(BattleController.statBase[stat]);
    }

    public static int getSpeedLevel(int member) {
        return member == 0 ? getStatTier(getEffectiveStat(4)) : getStatTier(BattleController.statBase[4]);
    }

    public static int getHitLevel(int member) {
        return member == 0 ? getStatTier(getEffectiveStat(1)) : getStatTier(BattleController.statBase[1]);
    }

    /**
     * Sums the kind-one bonus for index 5 from equip slots 2, 3 and 5. Slot 3 is skipped when its
     * item has level 50, because equipItem puts such an item in slots 2 and 3 at once and it would
     * otherwise count twice.
     */
    public static int getItemBonusTotal() {
        int total = 0;
        total = total + ItemData.kindOneBonus(getEquippedItem(2), 5);
        if (equipSlots[3] != -1 && getItemLevel(equipSlots[3]) != 50) {
            total += ItemData.kindOneBonus(getEquippedItem(3), 5);
        }

        total += ItemData.kindOneBonus(getEquippedItem(5), 5);
        return total;
    }

    /**
     * Member 0 gets its stat-0 tier plus the kind-6 bonus of every filled equip slot. Slot 3 is
     * skipped for a level-50 item, since that item is already counted through slot 2. Other
     * members get only the tier.
     */
    public static int getMaxHpValue(int member) {
        if (member == 0) {
            int bonus = 0;

            for(int slot = 0; slot < 6; ++slot) {
                if (getEquippedItem(slot) != -1 && (slot != 3 || ItemData.slotValue(getEquippedItem(slot)) != 50)) {
                    bonus += ItemData.kindBonus(getEquippedItem(slot), 6);
                }
            }

            return getStatTier(getEffectiveStat(0)) + bonus;
        } else {
            return getStatTier(BattleController.statBase[0]);
        }
    }

    public static int getRawHpValue(int member) {
        return member == 0 ? getEffectiveStat(0) : BattleController.statBase[0];
    }

    public static int getSpecialValue(int member) {
        return member == 0 ? getEffectiveStat(3) : BattleController.statBase[3];
    }

    /**
     * Unlike the tier-based getters, this sums the raw stat-4 value and each equipped item's
     * doubleBonusOf. For other members, Battle.equipped already holds item ids, so no inventory
     * lookup is needed.
     */
    public static int getSpeedTotal(int member) {
        int total = 0;
        int slot;
        int bonus;
        if (member == 0) {
            total = getEffectiveStat(4);

            for(slot = 0; slot < 6; ++slot) {
                if (getEquippedItem(slot) != -1 && (slot != 3 || ItemData.slotValue(getEquippedItem(slot)) != 50)) {
                    bonus = ItemData.doubleBonusOf(getEquippedItem(slot));
                    total += bonus;
                }
            }
        } else {
            total = BattleController.statBase[4];

            for(slot = 0; slot < 6; ++slot) {
                if (Battle.equipped[member][slot] != -1 && (slot != 3 || ItemData.slotValue(Battle.equipped[member][slot]) != 50)) {
                    total += ItemData.doubleBonusOf(Battle.equipped[member][slot]);
                }
            }
        }

        return total;
    }

    public static int getMagicValue(int member) {
        return member == 0 ? getEffectiveStat(2) : BattleController.statBase[2];
    }

    /**
     * Damage items add the speed tier of the member to their damage; any other item returns its
     * damage alone.
     */
    public static int getAssistedScore(int item, int member) {
        return ItemData.isDamageItem(item) ? getSpeedLevel(member) + ItemData.damageOf(item) : ItemData.damageOf(item);
    }

    /**
     * Raw stat 1 plus bonusOfKind of the items in equip slots 0, 1 and 4. Member 0 maps the slots
     * through inventory; other members use item ids from Battle.equipped and also add
     * BattleController.statSpread.
     */
    public static int getThrowPower(int member) {
        int total = 0;
        if (member == 0) {
            total = total + getEffectiveStat(1);
            byte invIndex;
            if ((invIndex = equipSlots[0]) != -1) {
                total += ItemData.bonusOfKind(inventory[invIndex]);
            }

            if ((invIndex = equipSlots[1]) != -1) {
                total += ItemData.bonusOfKind(inventory[invIndex]);
            }

            if ((invIndex = equipSlots[4]) != -1) {
                total += ItemData.bonusOfKind(inventory[invIndex]);
            }
        } else {
            total += BattleController.statBase[1] + ItemData.bonusOfKind(Battle.equipped[member][0]) + ItemData.bonusOfKind(Battle.equipped[member][1]) + ItemData.bonusOfKind(Battle.equipped[member][4]) + BattleController.statSpread;
        }

        return total;
    }

    /**
     * Clamps to at least 1, so gainExperience, which stores this back, lifts a character at 0 or
     * negative HP to 1 on level-up.
     */
    public static int getCurrentHp() {
        int hp = currentHp[currentSlot];
        return hp < 1 ? 1 : hp;
    }

    /**
     * Worked case: class 0 at level 1 has stat 3 = 1, which is tier 0, so HP is 28 + 1 * (4 + 0) =
     * 32; results below 1 are clamped to 1.
     */
    public static int calcMaxHp() {
        byte classId = classIds[currentSlot];
        int hp = baseHp[classId] + levels[currentSlot] * (hpGrowth[classId] + getStatTier(getEffectiveStat(3)));
        return hp < 1 ? 1 : hp;
    }

    /**
     * The class's two primary stats gain level/5, so at level 12 they get +2 and the other three
     * stats get nothing.
     */
    public static int getStatBase(int stat) {
        return statBase[stat] + (stat == primaryStatA[classIds[currentSlot]] || stat == primaryStatB[classIds[currentSlot]] ? levels[currentSlot] / 5 : 0);
    }

    /**
     * Only the item in equip slot 5 changes base stats, through its kind-three bonus for this
     * stat.
     */
    public static int getEffectiveStat(int stat) {
        int bonus = 0;
        if (equipSlots[5] != -1) {
            bonus = ItemData.kindThreeBonus(getEquippedItem(5), stat);
        }

        return getStatBase(stat) + bonus;
    }

    /**
     * Values above the last threshold (99) match no entry and fall through to tier 0, the same as
     * the lowest tier.
     */
    public static int getStatTier(int value) {
        for(int i = 0; i < levelThresholds.length; ++i) {
            if (value <= levelThresholds[i]) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Adding an id already in learnedSkills does nothing. A new skill is appended with its flag
     * cleared, then activated at once if fewer than five skills are active.
     */
    private static void learnSkill(int skillId) {
        for(int i = 0; i < learnedCount; ++i) {
            if (learnedSkills[i] == skillId) {
                return;
            }
        }

        learnedSkills[learnedCount] = skillId;
        learnedFlags[learnedCount] = false;
        ++learnedCount;
        if (activeCount < 5) {
            addActiveSlot(learnedCount - 1);
        }

    }

    /**
     * Takes the index of a learned skill, not a skill id, and does nothing when all five active
     * slots are full or the skill is already active.
     */
    public static void addActiveSlot(int skillIndex) {
        if (activeCount < 5 && !learnedFlags[skillIndex]) {
            activeSlots[activeCount] = (byte)skillIndex;
            learnedFlags[skillIndex] = true;
            ++activeCount;
        }

    }

    /**
     * Closes the gap by shifting later active entries left and writing -1 into the freed last
     * entry; the learned flag is cleared even if the index was not active.
     */
    public static void removeActiveSlot(int skillIndex) {
        for(int i = 0; i < activeCount; ++i) {
            if (activeSlots[i] == skillIndex) {
                int j;
                for(j = i + 1; j < activeCount; ++j) {
                    activeSlots[j - 1] = activeSlots[j];
                }

                --activeCount;
                activeSlots[activeCount] = -1;
            }
        }

        learnedFlags[skillIndex] = false;
    }

    /**
     * An ItemData.slotIndex of -1 means any class may equip the item; any other value must equal
     * the current class id.
     */
    public static boolean canEquipForClass(int item) {
        int requiredClass;
        return (requiredClass = ItemData.slotIndex(item)) == -1 || requiredClass == classIds[currentSlot];
    }

    /**
     * The item always joins the inventory if there is room, and is then equipped only when a
     * matching slot is free. Type 50 needs both slots 2 and 3 empty and takes both. Type 51 takes
     * slot 2, or slot 3 if slot 2 is taken. Any other type is used directly as the slot index. A
     * third type-51 item stays unequipped; with 24 items held, the item is not added.
     */
    public static void equipItem(int item) {
        if (inventoryCount < 24) {
            inventory[inventoryCount] = item;
            ++inventoryCount;
            int slotType = ItemData.slotValue(item);
            if (canEquipForClass(item)) {
                if (slotType == 51 || slotType == 50) {
                    if (slotType == 50) {
                        if (equipSlots[3] != -1 || equipSlots[2] != -1) {
                            return;
                        }

                        equipSlots[3] = (byte)(inventoryCount - 1);
                        equipSlots[2] = (byte)(inventoryCount - 1);
                    } else if (equipSlots[2] == -1) {
                        equipSlots[2] = (byte)(inventoryCount - 1);
                    } else {
                        if (equipSlots[3] != -1) {
                            return;
                        }

                        equipSlots[3] = (byte)(inventoryCount - 1);
                    }
                } else {
                    if (equipSlots[slotType] != -1) {
                        return;
                    }

                    equipSlots[slotType] = (byte)(inventoryCount - 1);
                }

            }
        }
    }

    /**
     * Indices outside 0..inventoryCount-1 are ignored. Any slot pointing at the removed item is
     * cleared first. Each shift step then renumbers slots from i+1 to i, so equipment keeps
     * pointing at the same item; for example, with slot 0 at 3, removing index 1 moves it to 2.
     */
    public static void removeItem(int index) {
        if (index >= 0 && index <= inventoryCount - 1) {
            int i;
            for(i = 0; i < 6; ++i) {
                if (equipSlots[i] == index) {
                    equipSlots[i] = -1;
                }
            }

            for(i = index; i < inventoryCount - 1; ++i) {
                for(int slot = 0; slot < 6; ++slot) {
                    if (equipSlots[slot] == i + 1) {
                        equipSlots[slot] = (byte)i;
                    }
                }

                inventory[i] = inventory[i + 1];
            }

            --inventoryCount;
        }

    }

    /**
     * The price is read before removeItem shifts a different item into this index.
     */
    public static void sellItem(int index) {
        gold[currentSlot] += ItemData.sellPrice(inventory[index]);
        removeItem(index);
    }

    public static void addGold(int amount) {
        gold[currentSlot] += amount;
    }

    /**
     * Adds the experience but raises the level by at most one per call, however large the amount,
     * and never past 50. All seventeen skill rows of the class are scanned, so every skill for the
     * new level is learned and lastSkillId ends on the last match.
     */
    public static boolean gainExperience(int amount) {
        byte classId = classIds[currentSlot];
        boolean levelledUp = false;
        experience[currentSlot] += amount;
        if (levels[currentSlot] < 50 && experience[currentSlot] > expThresholds[levels[currentSlot]]) {
            ++levels[currentSlot];
            levelledUp = true;
            currentHp[currentSlot] = getCurrentHp();
            lastSkillId = -1;

            for(int i = 0; i < 17; ++i) {
                if (levels[currentSlot] == levelSkills[classId * 17 + i][1]) {
                    learnSkill(levelSkills[classId * 17 + i][0]);
                    lastSkillId = levelSkills[classId * 17 + i][0];
                }
            }
        }

        return levelledUp;
    }

    public static void addCounter(int index, int amount) {
        counters[index] += amount;
    }

    /**
     * Subtracts the HP lost from gold, then refills HP.
     */
    public static void healForGold() {
        // Costs one gold per missing HP point; with maxHp 40 and currentHp 25, gold drops by 15.
        gold[currentSlot] -= maxHp[currentSlot] - currentHp[currentSlot];
        currentHp[currentSlot] = maxHp[currentSlot];
    }

    /**
     * Takes an inventory index, not an item id, and returns the item's ItemData.slotValue.
     */
    public static int getItemLevel(int index) {
        return ItemData.slotValue(inventory[index]);
    }

    /**
     * Maps an equip slot to the item id held at its inventory index, or -1 when the slot is empty.
     */
    public static int getEquippedItem(int slot) {
        if (equipSlots[slot] != -1) {
            return inventory[equipSlots[slot]];
        } else {
            return -1;
        }
    }

    /**
     * Returns false when the application property "Internal-Version" is present, or when the
     * bundled saves.dat starts with one particular three-byte sequence. It returns true otherwise,
     * including when the property lookup or the read throws.
     */
    public static boolean needsMigration() {
        boolean found = false;

        String version;
        try {
            if ((version = ((MIDlet)GameCore.midlet).getAppProperty("Internal-Version")) == null) {
                found = false;
            } else {
                found = true;
            }
        } catch (Exception e) {
            found = false;
        }

        if (!found) {
            InputStream resource = null;
            try {
                byte first = (byte)(resource = GameCore.openResource("saves.dat")).read();
                byte second = (byte)resource.read();
                byte third = (byte)resource.read();
                if (first == 89 && second == 69 && third == 83) {
                    found = true;
                } else {
                    found = false;
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (resource != null) {
                        resource.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        return !found;
    }

    /**
     * Fills GameCore's label list with one entry per chapterFiles name, each bound to action 54,
     * then builds the label box and sets the softkeys.
     */
    public static void startNewGame() {
        GameCore.setListBounds(0, 19, 128, 129);
        GameCore.listStyle = 1;
        GameCore.labelCount = chapterFiles.length;
        GameCore.itemActions = new int[GameCore.labelCount];
        GameCore.labels = new String[GameCore.labelCount];

        for(int i = 0; i < GameCore.labelCount; ++i) {
            GameCore.labels[i] = chapterFiles[i];
            GameCore.itemActions[i] = 54;
        }

        GameCore.buildLabelBox();
        GameCore.setSoftkeys(135, 136);
    }

    /**
     * Boxes are polled in order, and a -3 from any of them ends the update at once, skipping later
     * boxes and the held-key check that switches to screen 2.
     */
    public static void updateMapEvents() {
        for(int i = 0; i < GameCore.boxCount; ++i) {
            if (GameCore.boxes[i].handleInput() == -3) {
                return;
            }
        }

        if (GameCore.isHeld(8192L, 8192L)) {
            GameCore.switchScreen(2);
        }
    }

    /**
     * Draws the frame first so the boxes paint over it.
     */
    public static void renderParty(Graphics graphics) {
        GameCore.drawFrame(graphics, 0, 160);

        for(int i = 0; i < GameCore.boxCount; ++i) {
            GameCore.boxes[i].paint(graphics, 64);
        }

    }

    /**
     * Record 3 holds six bytes in order: menu selection, music-available flag, saved screen and
     * the three slot statuses. Id 3 keeps it apart from character records 0..2, and any failure is
     * swallowed, leaving the previous record.
     */
    public static void saveGlobalState() {
        DataOutputStream out = null;

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            (out = new DataOutputStream(buffer)).writeByte(GameCore.menuSelection);
            out.writeByte(TextEngine.f_i_i_oi_pm_isMusicAvailablel() ? 1 : 0);
            out.writeByte(GameCore.savedScreen);

            for(int i = 0; i < 3; ++i) {
                out.writeByte(saveSlotStatus[i]);
            }

            TextEngine.f_s_rms_flushRNS(3, buffer);
        } catch (Throwable e) {
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Throwable e) {
            }

        }

    }

    /**
     * Reads the record in the same order as saveGlobalState. The first byte goes to
     * setPartyMember, and the music byte is read and dropped. A missing or empty record falls back
     * to resetSaveData, while a read error returns with whatever was read so far.
     */
    public static void loadGlobalState() {
        DataInputStream in = null;
        ByteArrayInputStream record = TextEngine.getRNSForID(3);

        try {
            if (record != null && record.available() != 0) {
                GameCore.setPartyMember((in = new DataInputStream(record)).readByte());
                in.readByte();
                GameCore.savedScreen = in.readByte();

                for(int i = 0; i < 3; ++i) {
                    saveSlotStatus[i] = in.readByte();
                }
            } else {
                resetSaveData();
            }
        } catch (Exception e) {
            return;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable e) {
            }

        }

    }

    /**
     * Writes slot's record under id slot. Fields up to byte 302 come from the per-slot arrays and
     * the shared session arrays, so those arrays must hold this slot's character. The existing
     * record is read first so its tail from offset 302 can be kept.
     */
    public static void saveCharacter(int slot, boolean fullWrite) {
        DataOutputStream out = null;

        try {
            byte[] oldData = null;
            int oldLength = 0;
            long skipped = 0L;
            ByteArrayInputStream record;
            if ((record = TextEngine.getRNSForID(slot)) != null && record.available() != 0) {
                boolean done = false;

                // measure the stored record by skipping through it
                while(!done) {
                    if ((skipped = record.skip(500L)) < 500L) {
                        done = true;
                    }

                    oldLength = (int)((long)oldLength + skipped);
                }

                oldData = new byte[oldLength];
                // No mark was set, so reset returns to position 0 and the whole record is read
                // into oldData.
                record.reset();
                DataInputStream reader;
                (reader = new DataInputStream(record)).read(oldData, 0, oldLength);
                reader.close();
                record.close();
            }

            boolean pending = false;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            (out = new DataOutputStream(buffer)).writeByte(classIds[slot]);
            out.writeByte(faceIds[slot]);
            // Byte 0 holds the full name length, and bytes 1..10 hold the low 8 bits of the first
            // ten characters; a null name writes eleven zero bytes.
            byte[] nameBytes = new byte[11];
            if (characterNames[slot] != null) {
                nameBytes[0] = (byte)characterNames[slot].length();

                for(int i = 0; i < 10 && i < characterNames[slot].length(); ++i) {
                    nameBytes[i + 1] = (byte)characterNames[slot].charAt(i);
                }
            }

            out.write(nameBytes);
            out.writeByte(levels[slot]);
            out.writeInt(gold[slot]);
            out.writeInt(experience[slot]);
            out.writeInt(currentHp[slot]);
            out.writeInt(maxHp[slot]);
            out.writeInt(steps[slot]);

            int i;
            for(i = 0; i < 5; ++i) {
                out.writeByte(statBase[i]);
            }

            for(i = 0; i < 6; ++i) {
                out.writeByte(equipSlots[i]);
            }

            for(i = 0; i < 24; ++i) {
                out.writeInt(inventory[i]);
            }

            out.writeByte(inventoryCount);

            for(i = 0; i < 10; ++i) {
                out.writeInt(counters[i]);
            }

            for(i = 0; i < 5; ++i) {
                out.writeByte(activeSlots[i]);
            }

            out.writeByte(activeCount);

            for(i = 0; i < 20; ++i) {
                out.writeInt(learnedSkills[i]);
            }

            out.writeByte(learnedCount);

            for(i = 0; i < 20; ++i) {
                out.writeByte(learnedFlags[i] ? 1 : 0);
            }

            out.writeShort(questProgress[slot]);
            out.writeBoolean(recruited[slot]);
            out.writeShort(bonusPoints[slot]);
            out.writeInt(playSeconds[slot]);
            // The battle entry count is stored last in the fixed part and copied into playTimes,
            // ending at offset 302: 13 name and id bytes, 1 level, 20 for five ints, 11 stat and
            // equip bytes, 96 inventory, 1 count, 40 counters, 6 active, 80 learned, 1 count, 20
            // flags and 12 more bytes.
            out.writeInt(BattleController.entryCount);
            playTimes[slot] = BattleController.entryCount;
            // keep the stored tail beyond byte 302 unless a full write is requested
            if (fullWrite || oldLength <= 302) {
                out.writeByte(BattleController.currentItemCode);
                out.writeShort(0);

                int j;
                for(i = 0; i < 10; ++i) {
                    for(j = 0; j < 50; ++j) {
                        out.writeShort(ItemData.slots[i][j]);
                    }
                }

                for(i = 0; i < 10; ++i) {
                    out.writeByte(ItemData.slotCounts[i]);
                }

                for(i = 0; i < 10; ++i) {
                    out.writeByte(ItemData.reserved[i]);
                }
            } else {
                // Copies every stored byte from offset 302 on, so the item slot tables already
                // saved survive a partial write.
                out.write(oldData, 302, oldLength - 302);
            }

            // Any Throwable while building or flushing is swallowed, so a failed save leaves the
            // old record as it was.
            TextEngine.f_s_rms_flushRNS(slot, buffer);
        } catch (Throwable e) {
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Throwable e) {
            }

        }

    }

    /**
     * Slots 0..2 load from the record store. Slot 3 and above load a template from "sv" entry
     * slot-3 into slot 0, making slot 0 current and marking it status 1. The same field order as
     * saveCharacter is used, and the item tables from offset 302 are read only when fullRead is
     * set.
     */
    public static void loadCharacter(int slot, boolean fullRead) {
        DataInputStream in = null;

        ByteArrayInputStream record;
        boolean fromTemplate;
        if (slot >= 3) {
            fromTemplate = true;
            DataReader.open("sv", 55, TextEngine.SV_BLOCKS);
            byte[] data = DataReader.readEntry(0 + slot - 3);
            record = new ByteArrayInputStream(data);
            DataReader.close();
            currentSlot = 0;
            slot = 0;
            setSlotStatus(currentSlot, 1);
        } else {
            fromTemplate = false;
            record = TextEngine.getRNSForID(slot);
        }

        try {
            if (record != null && record.available() != 0) {
                in = new DataInputStream(record);
                classIds[slot] = in.readByte();
                // For a template, initCharacter resets skills, counters and equipment from the
                // class before the remaining fields overwrite them.
                if (fromTemplate) {
                    initCharacter(classIds[0]);
                }

                faceIds[slot] = in.readByte();
                byte[] nameBytes = new byte[11];
                in.read(nameBytes);
                // A length byte of 0 or less gives an empty name. A length above 10 reads the 10
                // stored name bytes.
                characterNames[slot] = nameBytes[0] > 0 ? new String(nameBytes, 1, Math.min(nameBytes[0], 10)) : "";
                levels[slot] = in.readByte();
                gold[slot] = in.readInt();
                experience[slot] = in.readInt();
                currentHp[slot] = in.readInt();
                maxHp[slot] = in.readInt();
                steps[slot] = in.readInt();

                int i;
                for(i = 0; i < 5; ++i) {
                    statBase[i] = in.readByte();
                }

                for(i = 0; i < 6; ++i) {
                    equipSlots[i] = in.readByte();
                }

                for(i = 0; i < 24; ++i) {
                    inventory[i] = in.readInt();
                }

                inventoryCount = in.readByte();

                for(i = 0; i < 10; ++i) {
                    counters[i] = in.readInt();
                }

                for(i = 0; i < 5; ++i) {
                    activeSlots[i] = in.readByte();
                }

                activeCount = in.readByte();

                for(i = 0; i < 20; ++i) {
                    learnedSkills[i] = in.readInt();
                }

                learnedCount = in.readByte();

                for(i = 0; i < 20; ++i) {
                    learnedFlags[i] = in.readByte() == 1;
                }

                questProgress[slot] = in.readShort();
                // The recruited flag is skipped here and filled only by loadAllCharacters.
                in.readBoolean();
                bonusPoints[slot] = in.readShort();
                playSeconds[slot] = in.readInt();
                i = in.readInt();
                playTimes[slot] = i;
                // If the record ends before the tail, the read throws and the method returns,
                // keeping every field read so far.
                if (fullRead) {
                    BattleController.currentItemCode = in.readByte();
                    in.readShort();

                    int j;
                    for(j = 0; j < 10; ++j) {
                        for(i = 0; i < 50; ++i) {
                            ItemData.slots[j][i] = in.readShort();
                        }
                    }

                    for(j = 0; j < 10; ++j) {
                        ItemData.slotCounts[j] = in.readByte();
                    }

                    for(j = 0; j < 10; ++j) {
                        ItemData.reserved[j] = in.readByte();
                    }
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable e) {
            }

        }

    }

    /**
     * Sets the summary defaults shown for an empty slot: the first male name, level 1, zero gold
     * and HP, steps 2 and no visited rooms.
     */
    public static void resetCharacter(int slot) {
        classIds[slot] = 0;
        faceIds[slot] = 0;
        characterNames[slot] = maleNames[0];
        levels[slot] = 1;
        gold[slot] = 0;
        experience[slot] = 0;
        currentHp[slot] = 0;
        maxHp[slot] = 0;
        playTimes[slot] = 0;
        visitedRooms[slot] = null;
        steps[slot] = 2;
        recruited[slot] = false;
        bonusPoints[slot] = 0;
        questProgress[slot] = 0;
        playSeconds[slot] = 0;
    }

    /**
     * Fills the summary fields of all three slots for slot selection, reading the same layout as
     * saveCharacter. Slots marked -1 or lacking a record keep resetCharacter's defaults. Each slot
     * catches its own errors, so a broken record stops only that slot, keeping fields already
     * read.
     */
    public static void loadAllCharacters() {
        DataInputStream in = null;

        for(int slot = 0; slot < 3; ++slot) {
            resetCharacter(slot);
            if (saveSlotStatus[slot] != -1) {
                ByteArrayInputStream record;
                if ((record = TextEngine.getRNSForID(slot)) != null && record.available() != 0) {
                    try {
                        byte[] nameBytes;
                        in = new DataInputStream(record);
                        classIds[slot] = in.readByte();
                        faceIds[slot] = in.readByte();
                        nameBytes = new byte[11];
                        in.read(nameBytes);
                        // A length of 0 or less keeps the default name from resetCharacter instead
                        // of setting an empty string.
                        if (nameBytes[0] > 0) {
                            characterNames[slot] = new String(nameBytes, 1, Math.min(nameBytes[0], 10));
                        }

                        levels[slot] = in.readByte();
                        gold[slot] = in.readInt();
                        experience[slot] = in.readInt();
                        currentHp[slot] = in.readInt();
                        maxHp[slot] = in.readInt();
                        steps[slot] = in.readInt();

                        // skip the per-session state that only the active slot needs
                        int i;
                        for(i = 0; i < 5; ++i) {
                            in.readByte();
                        }

                        for(i = 0; i < 6; ++i) {
                            in.readByte();
                        }

                        for(i = 0; i < 24; ++i) {
                            in.readInt();
                        }

                        in.readByte();

                        for(i = 0; i < 10; ++i) {
                            in.readInt();
                        }

                        for(i = 0; i < 5; ++i) {
                            in.readByte();
                        }

                        in.readByte();

                        for(i = 0; i < 20; ++i) {
                            in.readInt();
                        }

                        in.readByte();

                        for(i = 0; i < 20; ++i) {
                            in.readByte();
                        }

                        questProgress[slot] = in.readShort();
                        recruited[slot] = in.readBoolean();
                        bonusPoints[slot] = in.readShort();
                        playSeconds[slot] = in.readInt();
                        playTimes[slot] = in.readInt();
                        // After playTimes, reads playTimes[slot] bytes as room flags, with 1
                        // meaning true; zero or negative counts leave visitedRooms null.
                        if (playTimes[slot] > 0) {
                            visitedRooms[slot] = new boolean[playTimes[slot]];

                            for(i = 0; i < playTimes[slot]; ++i) {
                                visitedRooms[slot][i] = in.readByte() == 1;
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                                in = null;
                            }
                        } catch (Throwable e) {
                        }

                    }
                }
            }
        }

    }

    /**
     * Defaults used when global record 3 is missing or empty.
     */
    private static void resetSaveData() {
        GameCore.setPartyMember(0);
        GameCore.savedScreen = -1;
    }

    /**
     * Statuses outside slots 0..2 are ignored, including the -1 currentSlot.
     */
    public static void setSlotStatus(byte slot, int status) {
        if (slot >= 0 && slot < 3) {
            saveSlotStatus[slot] = (byte)status;
        }

    }

    static {
        int[] statTextIds = new int[]{167, 168, 169, 170, 171, 172};
        // Four classes, so classProfiles, baseHp, hpGrowth, primaryStatA, primaryStatB and
        // classBonus each have four entries indexed by class id.
        classProfiles = new byte[][]{{1, 4, 2, 1, 3}, {4, 1, 1, 3, 2}, {2, 1, 1, 4, 3}, {1, 3, 4, 1, 2}};
        baseHp = new int[]{28, 29, 30, 27};
        hpGrowth = new int[]{4, 4, 5, 3};
        primaryStatA = new int[]{1, 0, 3, 2};
        primaryStatB = new int[]{4, 3, 4, 1};
        int[] classTextIds = new int[]{162, 163, 164, 165, 166};
        classBonus = new int[]{25, 15, 15, 30};
        // Fifty-five chapter file names, which startNewGame lists in this order.
        chapterFiles = new String[]{"01_Rat_O_Phobia.dat", "02_Rescue_The_Farmers.dat", "03_Cryes_Problem.dat", "04_Flaming_Joes.dat", "05_Trouble_In_The_Town_Square.dat", "06_Goblin_Raiders.dat", "07_Defeat_The_Troll.dat", "08_Defend_Verloren.dat", "09_Speak_To_Matt_Derrell.dat", "10_The_Goblin_Boss.dat", "11_A_Door_For_A_Key.dat", "12_Explore_The_Tower.dat", "13_Goblinses!.dat", "14_Ruby_Rescue.dat", "15_The_Royal_Door.dat", "16_Fight_Your_Way_To_King_Godd.dat", "17_King_Godd.dat", "18_The_Orcs_Below.dat", "19_Find_The_Orc_King.dat", "20_The_Fallen_Shaman.dat", "21_The_Fallen_Orc.dat", "22_The_Fallen_Berzerker.dat", "23_The_Fallen_Wolf_Master.dat", "24_The_Fallen_Chieftain.dat", "25_The_Sigil_Stones.dat", "26_The_Shadowbringer.dat", "27_The_Sealed_Catacombs.dat", "28_Grip_Of_The_Hammer.dat", "29_Head_of_the_Hammer.dat", "30_Laurella_Lost.dat", "31_The_Hunt.dat", "32_Deeper_into_the_Dungeon.dat", "33_Raltheias_Journal.dat", "34_Defeat_the_Lich.dat", "35_Forging_the_Hammer.dat", "36_Shatter_the_Ritual_Stone.dat", "37_Defeat_the_First_Necromancer.dat", "38_Defeat_the_Second_Necromancer.dat", "39_Defeat_the_Third_Necromancer.dat", "40_Exit_the_Catacombs.dat", "41_The_Dark_Dwarven_Laboratory.dat", "42_Find_the_Southern_Lever.dat", "43_Find_the_Eastern_Lever.dat", "44_Find_the_Western_Lever.dat", "45_Escape_the_Laboratory.dat", "46_Help_Brek.dat", "47_Find_Laurella.dat", "48_Free_the_Farmer.dat", "49_Escape_the_Arena.dat", "50_The_Iron_Golem.dat", "51_Free_the_Prisoners.dat", "52_Defeat_the_Dark_Elven_Boss.dat", "53_Raltheia.dat", "54_Gorgon.dat", "55_The_Daemon_Gorgon.dat"};
    }
}
