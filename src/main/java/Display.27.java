/*
 * Sets up a two-sided battle and keeps each side's combat numbers in static arrays, where index 0
 * is filled from hero data and index 1 from enemy and stage data. initBattle resets the board,
 * fills hit points, gauges, skills and cards for both sides, applies stage-specific overrides,
 * picks who moves first and finally switches gameState to 70. During play, effects live in ten
 * slots per side, with their numeric parameters packed into one shared row per side. Attack,
 * defense and chance values are recomputed from those slots on demand. The match scoring variants
 * rank board matches by the same base formula with different weightings.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class Display extends Canvas implements Runnable {
    private static int[] firstLimits = {0, 442};
    private static int[] secondLimits = {0, 73};
    private static int[] lookupTable;
    private static String pendingText;
    private static byte stateFlag;
    public static int fontHeight;
    private static int scrollOffset;
    private static int tickCount;
    private static int updateFlags;
    private static byte[] byteBuffer;
    private static FontSheet textFont;
    private static short[][] textTable;
    private static FontSheet[] fonts;
    private static short[][] spriteFrames;
    private static int[] rowData;
    private static long lastTime;
    private static boolean paused;
    private static boolean visible;
    private static int[] keyStates;
    private static boolean repaintNeeded;
    private static long[] timers;
    public static long frameTime;
    private static int frameCounter;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    static int gameState;
    private static int[] stateStack;
    private static int cursorIndex;
    private static int menuIndex;
    private static int[] selectionFlags;
    private static byte[] deckSlots;
    private static int deckSize;
    private static int[] ownedCards;
    private static boolean[] unlockedFlags;
    private static int selectionCount;
    private static byte heroIndex;
    private static String[] heroNames;
    private static byte[] heroLevels;
    private static int[] heroTypes;
    private static int animFrame;
    private static int animStep;
    private static int soundMode;
    private static boolean storyMode;
    private static int bannerTimer;
    private static long startTime;
    private static long[] timeStamps;
    private static byte[][] mapData;
    private static short[][] dialogLines;
    private static int[] tempValues;
    private static int[] tempCounts;
    private static int[] tempIndices;
    private static short currentMessage;
    private static int[] bufferStarts;
    private static int[] bufferEnds;
    private static int pendingCount;
    private static int pendingIndex;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotStates;
    private static byte[] enemyStats;
    private static byte enemyBaseHp;
    private static byte enemyHpPerLevel;
    private static short[] enemySkillCodes;
    private static byte[] enemySkillChances;
    private static short[] enemyCards;
    private static byte enemyHandicap;
    private static int heroBonus;
    private static byte heroBonusLevel;
    private static boolean bossBattle;
    private static int enemyLevel;
    private static int targetIndex;
    private static int turnNumber;
    private static int[] comboCounts;
    private static int[] comboValues;
    private static int[] comboTargets;
    private static int battlePhase;
    private static int chainCount;
    private static int comboCount;
    /**
     * Each row is read as [0] a match type, [1] and [2] factors whose product is the base score,
     * [4] a flag tested for zero, and [5] a signed length whose magnitude earns a bonus.
     */
    private static int[][] matches;
    private static int firstSide;
    private static int secondSide;
    private static int waitCounter;
    private static int battleDelay;
    private static int stageId;
    private static int backgroundId;
    private static int damageTotal;
    private static int[] playlist;
    private static int trackIndex;
    /**
     * Bits 0 to 4 track the hero's five card slots, bit 5 tracks skill slot 3 and bit 6 tracks
     * skill slot 2.
     */
    private static byte usableMask;
    private static short[][] nameLabels;
    /**
     * hp is clamped to 0 by applyDamage and to maxHp by heal.
     */
    private static int[] hp;
    private static int[] maxHp;
    private static int[][] gauges;
    private static int[][] maxGauges;
    private static int[] extraGauge;
    /**
     * Holds damage that applyDamage was told to defer instead of subtracting from hp at once.
     */
    private static int[] pendingDamage;
    private static int[] attack;
    private static int[] defense;
    private static int[][] skills;
    private static int[] lastAction;
    private static int[][] cards;
    private static int[] agility;
    private static int[] levels;
    /**
     * A type of 0 marks a free effect slot, and addEffect fills the first such slot.
     */
    private static int[][] effectTypes;
    private static int[][] effectTurns;
    private static boolean[][] effectLocked;
    private static int[][] effectParams;
    private static short[][][] effectLabels;
    private static int[][] gaugeRates;
    /**
     * Grows by 10 for each heal popup on a side and is passed to addPopup, so consecutive popups
     * are placed apart.
     */
    private static int[] popupOffsets;
    public static String versionText;

    private static void initBattle() {
        resetBattle();
        comboCount = 0;
        chainCount = 0;
        damageTotal = 0;
        if (storyMode) {
            if (stageId == 0) {
                backgroundId = 11;
            }
        } else {
            // The random value is masked to be non-negative before the modulo, giving a background
            // from 0 to 10. In story mode, stages other than 0 keep whatever backgroundId was
            // already set.
            backgroundId = 0 + (random.nextInt() & 0x7fffffff) % 11;
        }
        loadBackground(backgroundId);
        resetBoard();
        battleDelay = 0;
        waitCounter = 0;
        byte[][] firstSet = loadCardSet(1);
        setCardSet(0, firstSet, (byte) firstSet.length);
        byte[][] secondSet = loadCardSet(2);
        setCardSet(1, secondSet, (byte) secondSet.length);
        resetEffects();
        resetCounters();
        buildHeroLabel();
        levels[0] = heroLevels[heroIndex];
        hp[0] = maxHp[0] = heroMaxHp();
        lastAction[0] = -1;
        // Colors 0 to 4 get a gauge, a cap and a rate; the extra gauge below reuses initialGauge
        // with 5 as its color.
        for (int color = 0; color < 5; color++) {
            maxGauges[0][color] = maxGauge(color, 0);
            gauges[0][color] = initialGauge(color, 0);
            gaugeRates[0][color] = gaugeRate(color, 0);
        }
        extraGauge[0] = initialGauge(5, 0);
        for (int slot = 0; slot < 6; slot++) {
            skills[0][slot] = heroSkill(slot);
        }
        // Only the first deckSize slots take cards, looked up through deckSlots into ownedCards;
        // the remaining slots get -1, which the stage overrides below also use to empty a slot.
        for (int slot = 0; slot < 5; slot++) {
            if (slot < deckSize) {
                cards[0][slot] = ownedCards[deckSlots[slot]];
            } else {
                cards[0][slot] = -1;
            }
        }
        refreshSide(0);
        attack[0] = baseAttack(0);
        defense[0] = baseDefense(0);
        buildEnemyLabel();
        levels[1] = enemyLevel;
        // The byte fields are widened to int. For example, base 20, level 5, per-level 4 and
        // hpBonus 1 give 20 + 5 * (4 + 1) = 45.
        hp[1] = maxHp[1] = enemyBaseHp + enemyLevel * (enemyHpPerLevel + hpBonus(enemyStats[3]));
        lastAction[1] = -1;
        for (int color = 0; color < 5; color++) {
            maxGauges[1][color] = maxGauge(color, 1);
            gauges[1][color] = initialGauge(color, 1);
            gaugeRates[1][color] = gaugeRate(color, 1);
        }
        // Each enemy skill code packs rank (thousands), grade (hundreds) and skill id (last two digits)
        for (int slot = 0; slot < 6; slot++) {
            // Rolls 0 to 99 against the slot's chance, so a chance of 100 always fills the slot
            // and 0 never does. A code of 2315 yields skillId 15, rank 2 and grade 3.
            if (0 + (random.nextInt() & 0x7fffffff) % 100 < enemySkillChances[slot]) {
                int skillId = enemySkillCodes[slot] % 100;
                int rank = enemySkillCodes[slot] / 1000;
                int grade = enemySkillCodes[slot] / 100 % 10;
                skills[1][slot] = makeSkill(skillId, slot, levels[1], grade, rank);
            } else {
                skills[1][slot] = -1;
            }
        }
        // When slot 3 holds a skill of kind 50, slot 2 is overwritten with the same value, so both
        // slots carry it.
        if (skills[1][3] != -1 && skillKind(skills[1][3]) == 50) {
            skills[1][2] = skills[1][3];
        }
        for (int slot = 0; slot < 5; slot++) {
            cards[1][slot] = enemyCards[slot];
        }
        refreshSide(1);
        attack[1] = baseAttack(1);
        defense[1] = baseDefense(1);
        int bonus;
        // A type 1 hero gets heroBonusLevel * 5 + 5 (level 2 gives 15), a type 2 hero gets
        // heroBonusLevel unchanged, and any other type gets 0.
        switch (heroTypes[heroIndex]) {
            case 1:
                bonus = heroBonusLevel * 5 + 5;
                break;
            case 2:
                bonus = heroBonusLevel;
                break;
            default:
                bonus = 0;
                break;
        }
        heroBonus = bonus;
        // The general enemy handicap is applied first; the stage switch runs after all default
        // setup so its values overwrite it.
        applyHandicap(1, enemyHandicap);
        switch (stageId) {
            case 0:
                applyHandicap(1, 1);
                for (int slot = 0; slot < 5; slot++) {
                    cards[1][slot] = -1;
                }
                break;
            case 3:
                applyHandicap(1, 5);
                skills[0][2] = 10007;
                skills[0][3] = 10007;
                break;
            case 4:
                applyHandicap(0, 3);
                applyHandicap(1, 2);
                setTileRate(9, (byte) 0);
                setTileRate(10, (byte) 0);
                setTileRate(2, (byte) 50);
                skills[0][3] = 10026;
                skills[0][2] = 10026;
                for (int slot = 0; slot < 5; slot++) {
                    cards[0][slot] = -1;
                }
                // Only current hp is set to 25 here, so maxHp[1] keeps the value computed earlier.
                hp[1] = 25;
                break;
            case 42:
                skills[0][2] = 10014;
                skills[0][3] = 10014;
                break;
            case 59:
                if (storyMode) {
                    skills[0][3] = 10002;
                    skills[0][2] = 10002;
                }
                break;
            case 70:
                {
                    int[] hpValues = hp;
                    maxHp[1] = 999;
                    hpValues[1] = 999;
                    setTileRate(8, (byte) 75);
                    setTileRate(9, (byte) 0);
                    setTileRate(10, (byte) 0);
                    for (int slot = 0; slot < 5; slot++) {
                        cards[0][slot] = -1;
                    }
                    skills[0][3] = 10009;
                    skills[0][2] = 10009;
                    // Stages 70 and 71 are the only ones here that set a nonzero battleDelay.
                    battleDelay = 25;
                    break;
                }
            case 71:
                {
                    int[] hpValues = hp;
                    maxHp[1] = 999;
                    hpValues[1] = 999;
                    skills[0][3] = -1;
                    skills[0][2] = -1;
                    for (int slot = 0; slot < 5; slot++) {
                        cards[0][slot] = -1;
                    }
                    cards[0][0] = 132;
                    setTileRate(9, (byte) 0);
                    setTileRate(10, (byte) 0);
                    battleDelay = 25;
                    break;
                }
            default:
                break;
        }
        // These run after the stage overrides, so enemy slots cleared to -1 feed their offsets
        // too. Card 5 maps to 3909 and 4042, while -1 maps to 3903 and 4036. The icon array is
        // loaded into both groups 18 and 19.
        int[] cardImages = new int[5];
        int[] cardIcons = new int[5];
        for (int slot = 0; slot < 5; slot++) {
            cardImages[slot] = 3904 + cards[1][slot];
            cardIcons[slot] = 4037 + cards[1][slot];
        }
        loadImages(17, cardImages, 5, false);
        loadImages(18, cardIcons, 5, false);
        loadImages(19, cardIcons, 5, false);
        // Stages 54 and 45 always let the enemy act first. Otherwise the hero leads unless
        // agility[1] is non-negative and enemyStats[1] beats sideSpeed(1), with a coin flip on a
        // tie.
        if (stageId != 54 && stageId != 45) {
            firstSide = 0;
            if (agility[1] >= 0) {
                int speedValue = sideSpeed(1);
                if (enemyStats[1] > speedValue) {
                    firstSide = 1;
                } else if (enemyStats[1] == speedValue && 0 + (random.nextInt() & 0x7fffffff) % 2 == 1) {
                    firstSide = 1;
                }
            }
        } else {
            firstSide = 1;
        }
        // XOR with 1 picks the other side: 0 becomes 1 and 1 becomes 0.
        secondSide = firstSide ^ 1;
        battlePhase = 1;
        resetTimers();
        playBattleMusic(bossBattle, true);
        // The state changes last, and addEffect only calls markDirty(4) while gameState is 70, so
        // no effect added during this setup marks anything dirty.
        changeState(70);
    }

    /**
     * Music plays only in sound modes 1 and 3. A boss battle always uses its fixed sound and
     * leaves trackIndex untouched.
     */
    private static void playBattleMusic(boolean boss, boolean advance) {
        if (soundMode != 1 && soundMode != 3) {
            return;
        }
        if (boss) {
            playSound(32772, -1);
            return;
        }
        if (advance) {
            trackIndex++;
        }
        // Wrapping is checked only for equality with the length, so trackIndex must never be past
        // the end when this is called. An entry of -1 is a silent track that is skipped without
        // playing.
        if (trackIndex == playlist.length) {
            trackIndex = 0;
        }
        if (playlist[trackIndex] != -1) {
            playSound(playlist[trackIndex], -1);
        }
    }

    /**
     * Slots 0 to 4 map to bits 1 to 16, and slots 8, 9 and 10 map to 32, 64 and 128; any other
     * slot gives 0. For example, slot 9 gives 64.
     */
    private static int slotBit(int slot) {
        int bit = 0;
        switch (slot) {
            case 0:
                bit = 1;
                break;
            case 1:
                bit = 2;
                break;
            case 2:
                bit = 4;
                break;
            case 3:
                bit = 8;
                break;
            case 4:
                bit = 16;
                break;
            case 8:
                bit = 32;
                break;
            case 9:
                bit = 64;
                break;
            case 10:
                bit = 128;
                break;
            default:
                break;
        }
        return bit;
    }

    /**
     * In portrait (height at least width) the hero popup uses x 15 and the enemy popup uses width
     * minus 90. In landscape, x is centred on each margin beside a 336-wide middle area. Both
     * cases then add 37. With width 640, the hero gets ((640 - 336) / 2 - 13 - 75 >> 1) + 37 = 69
     * and the enemy gets 640 - 32 - 75 + 37 = 570.
     */
    private static int popupX(int side) {
        return (side == 0 ? screenHeight >= screenWidth ? 15 : (screenWidth - 336) / 2 - 13 - 75 >> 1
                : screenHeight >= screenWidth ? screenWidth - 15 - 75 : screenWidth - ((screenWidth - 336) / 2 - 13 - 75 >> 1) - 75) + 37;
    }

    /**
     * In portrait with fontHeight 16 this is 60 + 16 + 48 - 8 = 116; landscape starts 19 pixels
     * lower.
     */
    private static int popupY() {
        return (screenHeight >= screenWidth ? 60 + fontHeight : 72 + fontHeight + 7) + 48 - (fontHeight >> 1);
    }

    // Returns true when a card or skill became usable since the last check
    private static boolean updateUsableMask() {
        // The old mask is kept so that only bits newly switched on count. For example, going from
        // 0b0000011 to 0b0100001 sets bit 5 and returns true, while a bit that only clears returns
        // false.
        byte previous = usableMask;
        int bit;
        for (bit = 0; bit < 5; bit++) {
            if (canUseCard(0, cards[0][bit])) {
                usableMask |= 1 << bit;
            } else {
                usableMask &= ~(1 << bit);
            }
        }
        // After the card loop, bit is 5, so skill slot 3 uses bit 5 and skill slot 2 uses bit 6
        // after the increment.
        if (canUseSkill(0, skills[0][3])) {
            usableMask |= 1 << bit;
        } else {
            usableMask &= ~(1 << bit);
        }
        bit++;
        if (canUseSkill(0, skills[0][2])) {
            usableMask |= 1 << bit;
        } else {
            usableMask &= ~(1 << bit);
        }
        if ((~previous & usableMask) != 0) {
            return true;
        }
        return false;
    }

    private static void buildHeroLabel() {
        String name = heroNames[heroIndex];
        // In landscape the name is wrapped to fit the side panel
        if ((screenHeight >= screenWidth ? 0 : 1) == 1) {
            selectFont(0);
            textFont.setStyle(0);
            // Font 0 with style 0 is selected before wrapping. The wrap width is the side margin
            // minus 16, which is 123 on a 640-wide landscape screen.
            name = wrapText(name, (screenHeight >= screenWidth ? screenWidth >> 1 : (screenWidth - 336) / 2 - 13) - 16);
        }
        nameLabels[0] = encodeText(name);
    }

    private static void buildEnemyLabel() {
        // The enemy name comes from text entry 1384 plus stageId, so each stage reads its own
        // entry.
        String name = decodeText(textAt(1384 + stageId));
        if ((screenHeight >= screenWidth ? 0 : 1) == 1) {
            selectFont(0);
            textFont.setStyle(0);
            name = wrapText(name, (screenHeight >= screenWidth ? screenWidth >> 1 : (screenWidth - 336) / 2 - 13) - 16);
        }
        nameLabels[1] = encodeText(name);
    }

    /**
     * Special matches are tripled before the length bonus. For example, 3 * 4 = 12 becomes 36, and
     * a length of -5 adds 100 to give 136.
     */
    private static int matchScoreBoosted(int index) {
        int score = matches[index][1] * matches[index][2];
        if (isSpecialMatch(matches[index][0])) {
            score *= 3;
        }
        int length;
        if ((length = matches[index][5] > 0 ? matches[index][5] : -matches[index][5]) >= 5) {
            score += 100;
        } else if (length >= 4) {
            score += 50;
        }
        return score;
    }

    /**
     * Types 20 and 21 double and triple the base, while types 22 and 23 square it and multiply by
     * 150 or 750. A base of 4 with type 22 gives 2400. The length bonus is added after this.
     */
    private static int matchScoreByType(int index) {
        int score = matches[index][1] * matches[index][2];
        switch (matches[index][0]) {
            case 20:
                score <<= 1;
                break;
            case 21:
                score *= 3;
                break;
            case 22:
                score *= score * 150;
                break;
            case 23:
                score *= score * 150 * 5;
                break;
            default:
                break;
        }
        if ((matches[index][5] > 0 ? matches[index][5] : -matches[index][5]) >= 5) {
            score += 100;
        } else if ((matches[index][5] > 0 ? matches[index][5] : -matches[index][5]) >= 4) {
            score += 50;
        }
        return score;
    }

    /**
     * The length bonus is added before the multiplication by 100 when [4] is zero. For example, 12
     * with length 4 gives 62 and then 6200.
     */
    private static int matchScoreNeutral(int index) {
        int score = matches[index][1] * matches[index][2];
        int length;
        if (((length = matches[index][5]) > 0 ? length : -length) >= 5) {
            score += 100;
        } else if ((length > 0 ? length : -length) >= 4) {
            score += 50;
        }
        if (matches[index][4] == 0) {
            score *= 100;
        }
        return score;
    }

    /**
     * A special match is multiplied by -100 before the bonus, so it stays strongly negative: 12
     * becomes -1200, then -1100 with a length of 5.
     */
    private static int matchScoreAvoiding(int index) {
        int score = matches[index][1] * matches[index][2];
        if (isSpecialMatch(matches[index][0])) {
            score *= -100;
        }
        if ((matches[index][5] > 0 ? matches[index][5] : -matches[index][5]) >= 5) {
            score += 100;
        } else if ((matches[index][5] > 0 ? matches[index][5] : -matches[index][5]) >= 4) {
            score += 50;
        }
        return score;
    }

    /**
     * This is the plain base product plus the length bonus, which all the other variants also
     * apply.
     */
    private static int matchScore(int index) {
        int score = matches[index][1] * matches[index][2];
        if ((matches[index][5] > 0 ? matches[index][5] : -matches[index][5]) >= 5) {
            score += 100;
        } else if ((matches[index][5] > 0 ? matches[index][5] : -matches[index][5]) >= 4) {
            score += 50;
        }
        return score;
    }

    /**
     * Slot 4 gives 0, slot 2 gives 1, slot 0 gives 2, slot 1 gives 5, slot 3 gives 6 and slot 5
     * gives 7. Any other slot also gives 0, the same as slot 4.
     */
    private static int slotOrder(int slot) {
        int order = 0;
        switch (slot) {
            case 0:
                order = 2;
                break;
            case 1:
                order = 5;
                break;
            case 2:
                order = 1;
                break;
            case 3:
                order = 6;
                break;
            case 4:
                order = 0;
                break;
            case 5:
                order = 7;
                break;
            default:
                break;
        }
        return order;
    }

    /**
     * Slots 2 and 3 narrow from 5 to 4 once count exceeds 3. Slots 0 and 1 give 2, slots 4 and 5
     * give 6, and anything else gives 0.
     */
    private static int slotWidth(int slot, int count) {
        int width = 0;
        switch (slot) {
            case 0:
            case 1:
                width = 2;
                break;
            case 2:
            case 3:
                if (count > 3) {
                    width = 4;
                    break;
                }
                width = 5;
                break;
            case 4:
            case 5:
                width = 6;
                break;
            default:
                break;
        }
        return width;
    }

    /**
     * Adds an unlocked effect; see the five-argument form for the rules.
     */
    private static int addEffect(int side, int type, int turns, short[] label) {
        return addEffect(side, type, turns, label, false);
    }

    private static int addEffect(int side, int type, int turns, short[] label, boolean locked) {
        // While any slot holds type 14, types 5 and 34 are refused with -1.
        for (int slot = 0; slot < 10; slot++) {
            switch (effectTypes[side][slot]) {
                case 14:
                    if (type != 5 && type != 34) {
                        break;
                    }
                    return -1;
                default:
                    break;
            }
        }
        // An effect with the same type and label replaces the old one
        for (int slot = 0; slot < 10; slot++) {
            if (effectTypes[side][slot] == type) {
                short[] existing = effectLabels[side][slot];
                short[] wanted = label;
                short[] current = existing;
                int length = existing.length;
                int same;
                if (length == wanted.length) {
                    int pos = 0;
                    while (true) {
                        if (pos >= length) {
                            same = 1;
                            break;
                        }
                        if (current[pos] != wanted[pos]) {
                            same = 0;
                            break;
                        }
                        pos++;
                    }
                } else {
                    same = 0;
                }
                if (same != 0) {
                    // A timed, unlocked effect that would not outlast the existing one is refused.
                    // For example, 2 turns against 3 remaining returns -1, while 5 turns replaces
                    // it. Zero turns or a locked effect always replaces. Removal passes false, so
                    // no markDirty(7) happens here.
                    if (turns != 0 && !locked && turns <= effectTurns[side][slot]) {
                        return -1;
                    }
                    removeEffect(side, slot, false);
                    break;
                }
            }
        }
        // Returns the index of the first free slot. A replaced effect's slot is free again, but an
        // earlier empty slot is taken first. The label array is stored as given, and -1 means all
        // ten slots are full.
        for (int slot = 0; slot < 10; slot++) {
            if (effectTypes[side][slot] == 0) {
                effectTypes[side][slot] = type;
                effectTurns[side][slot] = turns;
                effectLocked[side][slot] = locked;
                effectLabels[side][slot] = label;
                if (gameState == 70) {
                    markDirty(4);
                }
                return slot;
            }
        }
        return -1;
    }

    private static void removeEffect(int side, int slot, boolean notify) {
        effectTypes[side][slot] = 0;
        effectTurns[side][slot] = 0;
        effectLocked[side][slot] = false;
        effectLabels[side][slot] = null;
        int row = side;
        int pos = 0;
        int entrySlot;
        // Entries are laid out as [slot, count, params...]; -1 ends the list
        while (pos < 100 && (entrySlot = effectParams[row][pos]) != -1) {
            int count = effectParams[row][pos + 1];
            if (entrySlot != slot) {
                pos += count + 1;
                pos++;
                continue;
            }
            // The later entries shift left over the removed entry and the vacated tail is refilled
            // with -1. With [3, 2, a, b, 5, 1, c, -1, ...], removing slot 3 gives next = 4, moves
            // [5, 1, c, ...] to the front and sets positions 96 to 99 to -1.
            int next = pos + 2 + count;
            System.arraycopy(effectParams[row], next, effectParams[row], pos, 100 - next);
            for (int fill = 100 - next + pos; fill < 100; fill++) {
                effectParams[row][fill] = -1;
            }
            break;
        }
        // Only callers passing true trigger markDirty(7).
        if (notify) {
            markDirty(7);
        }
    }

    private static void removeEffectsOfType(int side, int type) {
        for (int slot = 0; slot < 10; slot++) {
            if (effectTypes[side][slot] == type) {
                int index = slot;
                removeEffect(side, slot, true);
            }
        }
    }

    /**
     * Locked effects survive this, unlike removeEffectsOfType, which removes matches whether or
     * not they are locked.
     */
    private static void clearEffects(int side) {
        for (int slot = 0; slot < 10; slot++) {
            if (effectTypes[side][slot] != 0 && !effectLocked[side][slot]) {
                int index = slot;
                removeEffect(side, slot, true);
            }
        }
    }

    private static void applyDamage(int side, int amount, boolean immediate) {
        // Deferred damage only accumulates in pendingDamage; no absorption, popup or defeat check
        // happens for it here.
        if (!immediate) {
            pendingDamage[side] += amount;
            return;
        }
        // absorbDamage reports how much of the amount is soaked, and only the rest lowers hp.
        // showDamage receives the full amount together with that split. onDefeated runs on every
        // immediate hit that leaves hp at 0, even one that was already 0.
        int absorbed = absorbDamage(side, amount);
        int dealt = amount - absorbed;
        hp[side] -= dealt;
        hp[side] = 0 >= hp[side] ? 0 : hp[side];
        showDamage(side, amount, 0, absorbed, dealt);
        if (hp[side] <= 0) {
            onDefeated(side);
        }
    }

    private static void heal(int side, int amount) {
        int healed = amount;
        hp[side] += amount;
        // Overflow is trimmed from both hp and the reported amount. At 90 of 100, healing 25
        // reaches 115, so 10 is reported and hp becomes 100.
        if (hp[side] > maxHp[side]) {
            healed = amount - (hp[side] - maxHp[side]);
            hp[side] = maxHp[side];
        }
        int shown = healed;
        int target = side;
        // A heal that restores nothing shows no popup. Color 1 is used for the hero side and 2 for
        // the enemy side.
        if (shown != 0) {
            selectFont(0);
            textFont.setStyle(0);
            int x = popupX(target);
            int y = popupY();
            int color = target == 0 ? 1 : 2;
            addPopup(encodeText(new StringBuffer().append("+").append(shown).toString()), 0, 0, x, y, 0, 0, 10, popupOffsets[target], color);
            popupOffsets[target] += 10;
        }
    }

    private static int effectiveAttack(int side) {
        int value = attack[side];
        // Type 8 bonuses apply cumulatively in slot order, so later ones scale the already boosted
        // value. For example, 40 with 25% and +3 gives 53. Type 31 adds twice its parameter
        // divided by 10, so 15 adds 3.
        for (int slot = 0; slot < 10; slot++) {
            int type;
            if ((type = effectTypes[side][slot]) == 8) {
                int percent = effectParam(side, slot, 0);
                int flat = effectParam(side, slot, 1);
                value += value * percent / 100 + flat;
            } else if (type == 31) {
                value += (effectParam(side, slot, 0) << 1) / 10;
            }
        }
        if (value <= 0) {
            return 0;
        }
        return value;
    }

    /**
     * Types 6 and 34 use the same percent-plus-flat rule as attack, and type 23 adds its parameter
     * flat. The result is never below 0.
     */
    private static int effectiveDefense(int side) {
        int value = defense[side];
        int target = side;
        for (int slot = 0; slot < 10; slot++) {
            switch (effectTypes[target][slot]) {
                case 6:
                    {
                        int percent = effectParam(target, slot, 0);
                        int flat = effectParam(target, slot, 1);
                        value += value * percent / 100 + flat;
                        break;
                    }
                case 23:
                    value += effectParam(target, slot, 0);
                    break;
                case 34:
                    {
                        int percent = effectParam(target, slot, 0);
                        int flat = effectParam(target, slot, 1);
                        value += value * percent / 100 + flat;
                        break;
                    }
                default:
                    break;
            }
        }
        if (value <= 0) {
            return 0;
        }
        return value;
    }

    /**
     * Keeps the gauge within 0 to its color's cap for any signed delta.
     */
    private static void addGauge(int side, int color, int delta) {
        gauges[side][color] += delta;
        if (gauges[side][color] > maxGauges[side][color]) {
            gauges[side][color] = maxGauges[side][color];
            return;
        }
        if (gauges[side][color] < 0) {
            gauges[side][color] = 0;
        }
    }

    private static void expireEffects(int side) {
        for (int slot = 0; slot < 10; slot++) {
            switch (effectTypes[side][slot]) {
                // Type 7 effects last exactly until this call.
                case 7:
                    {
                        int index = slot;
                        removeEffect(side, slot, true);
                        break;
                    }
                case 15:
                    {
                        // Type 15 drains half of scaledValue from every gauge of the side named by
                        // its first parameter, truncating toward zero (a factor of 31 drains 15),
                        // and is then removed.
                        int factor = scaledValue(turnNumber, side);
                        int target = effectParam(side, slot, 0);
                        for (int color = 0; color < 5; color++) {
                            addGauge(target, color, -factor * 50 / 100);
                        }
                        int index = slot;
                        removeEffect(side, slot, true);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Only parameter 0 is compared, and the search stops at the first match.
     */
    private static boolean hasEffectWithParam(int side, int type, int param) {
        boolean found = false;
        for (int slot = 0; slot < 10; slot++) {
            if (type == effectTypes[side][slot] && param == effectParam(side, slot, 0)) {
                found = true;
                break;
            }
        }
        return found;
    }

    private static boolean hasEffect(int side, int type) {
        boolean found = false;
        for (int slot = 0; slot < 10; slot++) {
            if (type == effectTypes[side][slot]) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Without a type 12 effect the chance is 50. The loop does not stop early, so the last type 12
     * slot wins, and the result is capped at 75; parameters 60 then 90 give 75.
     */
    private static int effectChance(int side) {
        int chance = 50;
        for (int slot = 0; slot < 10; slot++) {
            switch (effectTypes[side][slot]) {
                case 12:
                    chance = effectParam(side, slot, 0);
                    break;
                default:
                    break;
            }
        }
        if (75 <= chance) {
            return 75;
        }
        return chance;
    }
}
