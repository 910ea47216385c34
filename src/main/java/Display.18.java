/*
 * Holds the game's shared static state and two groups of helpers over it. The route helpers work
 * on a node graph split into areas and choose which link or exit of the current node leads towards
 * the active target. The item helpers decode a packed integer item code into type, quality and
 * level, then look those up in per-type tables for stats, prices, names, menu icons and upgrade
 * costs. generateItem builds new codes from the same encoding. Special items with codes 10000 to
 * 10027 skip the tables and use their own per-code arrays or fixed values.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class Display extends Canvas implements Runnable {
    private static int[] frameTimes;
    private static int viewX;
    private static int viewY;
    private static int stateCounter;
    private static short[][] textTable;
    private static Entity[] entities;
    private static int[] palette;
    private static byte loadStage;
    private static InputStream[] resourceStreams;
    public static int frameCount;
    public static Random random;
    /**
     * Party and member arrays are indexed by member. gold is indexed by currentParty, so
     * currentParty must be set before any gold is spent or checked.
     */
    private static int[] partyMembers;
    private static byte[] partyFlags;
    private static int[] memberLevels;
    private static boolean[] memberAlive;
    private static int[] memberExp;
    private static byte partySize;
    /**
     * Ten material counts. tryUpgradeItem reads all ten and subtracts from them.
     */
    private static int[] materialStock;
    private static int[] storedItems;
    private static byte currentParty;
    private static int[] gold;
    private static int[] equipWeapon;
    private static int[] equipShield;
    private static int[] equipArmor;
    private static int[] equipHelmet;
    private static int[] equipAccessory;
    private static int[] memberHp;
    private static int[] memberMaxHp;
    private static int[] memberMp;
    private static int[] memberMaxMp;
    private static int[] memberAttack;
    private static int[] memberDefense;
    private static int language;
    private static int[] memberAgility;
    private static short[][] nodePositions;
    private static int[] inventoryItems;
    private static int[] inventoryCounts;
    private static int[] shopItems;
    private static int[] shopPrices;
    private static int[] enemyIds;
    private static int[] enemyHp;
    /**
     * linkCounts[node] gives how many entries of linkNodes[node] are valid. exitCounts and
     * exitNodes pair up the same way. The find methods rely on this to bound their scans.
     */
    private static byte[] linkCounts;
    private static short[][] linkNodes;
    private static byte[] exitCounts;
    private static short[][] exitNodes;
    private static short currentNode;
    private static int linkIndex;
    private static int exitIndex;
    private static int maxRouteSteps;
    private static int routeTimer;
    private static int targetCount;
    private static short[][] targetNodes;
    private static boolean[] targetActive;
    private static byte[] targetStep;
    /**
     * Rows and columns are node numbers relative to the current area's base node. A zero entry
     * means the column node is stepped to directly. Any other entry names the intermediate node to
     * aim for instead.
     */
    private static byte[][] routeTable;
    /**
     * Each area row holds four nodes. Entries 0 and 1 are the gateway node and the node past it
     * towards lower areas. Entries 2 and 3 are the same pair towards higher areas.
     */
    private static short[][] areaLinks;
    private static byte[] qualityLevelThresholds;
    private static short[] qualityPriceRates;
    private static short[] levelPriceRates;
    private static byte[] gradeLevelThresholds;
    private static short[] itemGraphics;
    private static byte[] itemRestrictions;
    private static short[] basePrices;
    private static byte[][] upgradeMaterials;
    private static byte[] upgradeMultipliers;
    private static byte[] baseAttacks;
    private static short[] baseArmorDefense;
    private static short[] shieldRanges;
    private static short[] baseShieldDefense;
    private static byte[] itemBaseStats;
    private static byte[] baseCharges;
    private static byte[] levelAttackBonus;
    private static byte[] qualityAttackBonus;
    private static byte[] qualityRequirements;
    private static short[] specialAttacks;
    private static byte[] specialRequirements;
    private static byte[] itemMinLevels;
    private static byte[] itemMaxLevels;
    private static int[] memberStats;
    private static int[] qualityValues;
    private static int[] memberStrength;
    /**
     * Each member has at least ten status slots, which canEquip scans.
     */
    private static int[][] memberStatus;
    private static short[][][] mapLayers;

    // Picks the next link or exit from the current node towards the active target.
    private static void updateRoute() {
        // The loop keeps overwriting target, so when several targets are active the last one in
        // index order wins. Targets whose step is 99 are ignored.
        short target = -1;
        linkIndex = -1;
        exitIndex = -1;
        for (int t = 0; t < targetCount; t++) {
            if (targetActive[t] && targetStep[t] != 99) {
                target = targetNodes[t][targetStep[t]];
            }
        }
        // With no target, both indices stay -1, which tells callers there is no move.
        if (target < 0) {
            return;
        }
        byte area;
        int baseNode = areaBaseNode(area = areaOf(currentNode));
        // A target in a lower area is first replaced by this area's outward gateway. Once the
        // current node is that gateway, the move is the link or exit to the node beyond it.
        if (areaOf(target) < area) {
            if ((target = areaLinks[area][0]) == currentNode) {
                linkIndex = findLinkIndex(areaLinks[area][1]);
                exitIndex = findExitIndex(areaLinks[area][1]);
                return;
            }
        } else if (areaOf(target) > area) {
            // Reaching node 128 from area 2 goes through node 58 instead of the area's usual
            // upward gateway.
            if (target == 128 && area == 2) {
                if (currentNode == 58) {
                    linkIndex = findLinkIndex(128);
                    exitIndex = findExitIndex(128);
                    return;
                }
                target = 58;
            } else if ((target = areaLinks[area][2]) == currentNode) {
                linkIndex = findLinkIndex(areaLinks[area][3]);
                exitIndex = findExitIndex(areaLinks[area][3]);
                return;
            }
        }
        // Covers standing on the target itself, and standing on a gateway that is not the final
        // goal.
        if (target == currentNode) {
            linkIndex = -1;
            exitIndex = -1;
            return;
        }
        // Walks the route table from the target backwards through intermediate nodes. For example,
        // if the current node is base+2 and the target is base+5, with routeTable[2][5] = 3 and
        // routeTable[2][3] = 0, then the second pass looks for a link or exit to base+3.
        // maxRouteSteps caps the walk.
        int step = target - baseNode;
        for (int n = 0; n < maxRouteSteps; n++) {
            if (routeTable[currentNode - baseNode][step] == 0) {
                linkIndex = findLinkIndex(step + baseNode);
                exitIndex = findExitIndex(step + baseNode);
                if (linkIndex >= 0 || exitIndex >= 0) {
                    return;
                }
            }
            // If a zero entry found no usable link or exit, step becomes 0 and the walk continues
            // from the area's base node.
            step = routeTable[currentNode - baseNode][step];
        }
    }

    /**
     * Returns the position of node in the current node's link list, or -1. The position, not the
     * node number, is what linkIndex stores.
     */
    private static int findLinkIndex(int node) {
        for (int index = 0; index < linkCounts[currentNode]; index++) {
            if (linkNodes[currentNode][index] == node) {
                return index;
            }
        }
        return -1;
    }

    private static int findExitIndex(int node) {
        for (int index = 0; index < exitCounts[currentNode]; index++) {
            if (exitNodes[currentNode][index] == node) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Each area owns a contiguous run of node numbers starting here. For example, node 40 in area
     * 2 is row 3 of routeTable. Unknown areas fall back to 0.
     */
    private static int areaBaseNode(int area) {
        switch (area) {
            case 0:
                return 0;
            case 1:
                return 16;
            case 2:
                return 37;
            case 3:
                return 78;
            case 4:
                return 128;
            case 5:
                return 129;
            case 6:
                return 156;
            case 7:
                return 181;
            case 8:
                return 187;
            case 9:
                return 188;
            default:
                return 0;
        }
    }

    // Item code: type + quality * 100 + level * 1000.
    private static int makeItemCode(int type, int quality, int level) {
        // The encoding assumes type is below 100 and quality below 10. For example, type 12,
        // quality 3, level 2 gives 2312, which decodes back through itemType, itemQuality and
        // itemLevel. Special codes such as 10005 would decode to level 10, so callers test
        // isSpecialItem first.
        return type + quality * 100 + level * 1000;
    }

    private static int itemType(int code) {
        return code % 100;
    }

    private static int itemQuality(int code) {
        return code / 100 % 10;
    }

    private static int itemLevel(int code) {
        return code / 1000;
    }

    private static int itemPrice(int code) {
        if (isSpecialItem(code)) {
            return 0;
        }
        // Each factor is divided by 100 right after its multiply. For example, base 50 at level
        // rate 120 gives 60, then at quality rate 150 gives 90.
        return basePrices[code % 100] * levelPriceRates[code / 1000] / 100 * qualityPriceRates[code / 100 % 10] / 100;
    }

    private static int itemSellPrice(int code) {
        // About a quarter of the price, rounded. A price of 90 gives (45+1)/2 = 23. Any result of
        // 0, such as for special items priced 0, is raised to 1.
        if ((itemPrice(code) / 2 + 1) / 2 > 0) {
            return (itemPrice(code) / 2 + 1) / 2;
        }
        return 1;
    }

    private static int qualityValue(int index) {
        // Indices outside 0 to 9 give 0 instead of an array error.
        if (index >= 0 && index < 10) {
            return qualityValues[index];
        }
        return 0;
    }

    private static int itemRestriction(int code) {
        // Special items and the empty code -1 both report -1, the same value generateItem treats
        // as having no restriction.
        if (!isSpecialItem(code) && code != -1) {
            return itemRestrictions[code % 100];
        }
        return -1;
    }

    private static int itemGraphic(int code) {
        if (isSpecialItem(code)) {
            return 51;
        }
        return itemGraphics[code % 100];
    }

    private static int gradeFrame(int grade) {
        // Valid grades are 0 to 5, and grades 4 and 5 share a frame. Any other grade throws an
        // array index exception.
        return (new int[]{233, 234, 235, 236, 237, 237})[grade];
    }

    private static int itemGraphicFrame(int code) {
        int graphic;
        // Four graphic ids have fixed frames. Every other id maps to a frame 167 above it. Special
        // items always come through as 51.
        if ((graphic = itemGraphic(code)) == 2) {
            return 364;
        }
        if (graphic == 3) {
            return 363;
        }
        if (graphic == 50) {
            return 362;
        }
        if (graphic == 51) {
            return 365;
        }
        return graphic + 167;
    }

    private static boolean isSpecialItem(int code) {
        if (code >= 10000 && code <= 10027) {
            return true;
        }
        return false;
    }

    private static boolean isWeaponItem(int code) {
        // These four special codes are excluded by number. Every other code counts as a weapon
        // when its last two digits are below 33, so the remaining special codes 10000 to 10032
        // also pass.
        switch (code) {
            case 10002:
            case 10005:
            case 10014:
            case 10027:
                return false;
            default:
                if (code % 100 < 33) {
                    return true;
                }
                return false;
        }
    }

    private static boolean isShieldItem(int code) {
        if (code % 100 < 38 && code % 100 > 32) {
            return true;
        }
        return false;
    }

    /**
     * Maps type ranges to class ids. For example, 0 to 32 is class 0, 33 to 37 is class 2, 54 to
     * 61 is class 1, 74 is class 6 and 75 is class 7. Types 76 and above fall to class 8.
     * generateItem's categories 80 to 86 use the same boundaries.
     */
    private static int itemClass(int type) {
        if (type < 33) {
            return 0;
        }
        if (type < 38) {
            return 2;
        }
        if (type < 41) {
            return 10;
        }
        if (type < 46) {
            return 11;
        }
        if (type < 51) {
            return 12;
        }
        if (type < 54) {
            return 13;
        }
        if (type < 62) {
            return 1;
        }
        if (type < 68) {
            return 3;
        }
        if (type < 74) {
            return 4;
        }
        if (type < 75) {
            return 6;
        }
        if (type < 76) {
            return 7;
        }
        return 8;
    }

    private static boolean isMagicItem(int type) {
        if (type < 54 && type > 37) {
            return true;
        }
        return false;
    }

    /**
     * Magic types 38 to 53 take charges from baseCharges, offset by 38, plus one per level. A zero
     * base stays at zero whatever the level. Two special codes have fixed charges, and every other
     * code yields 0.
     */
    private static int itemCharges(int code) {
        if (code != 10014 && code != 10027) {
            int type = code % 100;
            int level = code / 1000;
            int charges = 0;
            if (isMagicItem(type) && (charges = baseCharges[type - 38]) > 0) {
                charges += level;
            }
            return charges;
        }
        if (code == 10014) {
            return 9999;
        }
        return 12;
    }

    private static int itemRange(int code) {
        int type = code % 100;
        int level = code / 1000;
        int itemClass;
        // Class 12 starts at range 10, class 13 at 4, and shields at their per-type table value
        // offset by 33. Level is then added, so a class 12 item at level 3 has range 13.
        if ((itemClass = itemClass(type)) != 12 && itemClass != 13 && itemClass != 2) {
            return 0;
        }
        short range = itemClass == 12 ? (short) 10 : (short) 4;
        if (itemClass == 2) {
            range = shieldRanges[type - 33];
        }
        return range + level;
    }

    private static int itemSpecialBonus(int code) {
        if (code == -1) {
            return 0;
        }
        int type = code % 100;
        int quality = code / 100 % 10;
        // Five weapon types read their bonus straight from itemBaseStats. Of the rest, only class
        // 7, which is type 75, earns a bonus: 2 at quality 0 and 1 at any other quality.
        if (type != 5 && type != 10 && type != 18 && type != 25 && type != 28) {
            if (itemClass(type) == 7) {
                int bonus = 0;
                switch (quality) {
                    case 0:
                        bonus += 2;
                        break;
                    case 6:
                        bonus++;
                        break;
                    default:
                        bonus = 1;
                        break;
                }
                return bonus;
            }
            return 0;
        }
        return itemBaseStats[type];
    }

    private static int itemRequirement(int code) {
        if (isSpecialItem(code)) {
            return specialRequirements[code - 10000];
        }
        int type = code % 100;
        int quality = code / 100 % 10;
        int level = code / 1000;
        // For types below 54, the base value from itemBaseStats drops by one per level for magic
        // types, then a per-quality amount is added. All higher types need 0.
        if (type < 54) {
            int requirement = itemBaseStats[type];
            if (isMagicItem(type)) {
                requirement -= level;
            }
            return requirement + qualityRequirements[quality];
        }
        return 0;
    }

    private static int itemAttack(int code) {
        if (isSpecialItem(code)) {
            return specialAttacks[code - 10000];
        }
        int type = code % 100;
        int quality = code / 100 % 10;
        int level = code / 1000;
        if (itemClass(type) == 0) {
            // level and quality index their bonus tables directly, so they must stay within those
            // tables' lengths.
            return baseAttacks[type] + levelAttackBonus[level] + qualityAttackBonus[quality];
        }
        return 0;
    }

    private static int itemShieldDefense(int code) {
        int type = code % 100;
        int quality = code / 100 % 10;
        int level = code / 1000;
        if (itemClass(type) == 2) {
            // Level counts double here, and the per-quality bonus from the weapon table is also
            // doubled. For example, base 5 at level 2 with a quality bonus of 1 gives 5+4+2 = 11.
            return baseShieldDefense[type - 33] + (level << 1) + 2 * qualityAttackBonus[quality];
        }
        return 0;
    }

    private static int itemArmorDefense(int code) {
        int type = code % 100;
        int quality = code / 100 % 10;
        int level = code / 1000;
        int itemClass;
        if ((itemClass = itemClass(type)) != 1 && itemClass != 3 && itemClass != 4) {
            return 0;
        }
        // Armor classes 1, 3 and 4 cover types 54 to 73, so the table index runs 0 to 19.
        return baseArmorDefense[type - 54] + level + quality;
    }

    private static int qualityLevelBonus(int code) {
        int quality = code / 100 % 10;
        int level = code / 1000;
        // Only quality 3 gains anything, and only at levels 2, 3 and 4, giving 1, 2 and 4 in turn.
        if (quality == 3) {
            switch (level) {
                case 2:
                    return 1;
                case 3:
                    return 2;
                case 4:
                    return 4;
                default:
                    break;
            }
        }
        return 0;
    }

    private static int ringBonus(int code, int stat) {
        int bonus = 0;
        int type = code % 100;
        int quality = code / 100 % 10;
        int level = code / 1000;
        // Quality picks which stat index gets 2, and quality 6 gives 2 to every stat.
        if (75 == type) {
            switch (quality) {
                case 0:
                    if (stat == 5) {
                        bonus = 2;
                    }
                    break;
                case 1:
                    if (stat == 1) {
                        bonus = 2;
                    }
                    break;
                case 2:
                    if (stat == 0) {
                        bonus = 2;
                    }
                    break;
                case 3:
                    if (stat == 2) {
                        bonus = 2;
                    }
                    break;
                case 4:
                    if (stat == 3) {
                        bonus = 2;
                    }
                    break;
                case 5:
                    if (stat == 4) {
                        bonus = 2;
                    }
                    break;
                case 6:
                    bonus = 2;
                    break;
                default:
                    break;
            }
            // Multiplies the bonus by level+1 for levels 0 to 4. For example, a bonus of 2 at
            // level 3 becomes 8.
            switch (level) {
                case 1:
                    bonus <<= 1;
                    break;
                case 2:
                    bonus *= 3;
                    break;
                case 3:
                    bonus <<= 2;
                    break;
                case 4:
                    bonus *= 5;
                    break;
                default:
                    break;
            }
            return bonus;
        }
        // Codes that are not type 75 can still add to stat 5 through itemSpecialBonus.
        if (stat == 5) {
            return itemSpecialBonus(code);
        }
        return 0;
    }

    private static int amuletBonus(int code, int stat) {
        int bonus = 0;
        int type = code % 100;
        int quality = code / 100 % 10;
        int level = code / 1000;
        // Amulets give 4 to a single stat, or 2 to each of stats 0 to 4 at quality 6. Quality 0
        // gives nothing. The same level scaling follows, so quality 2 at level 3 gives 16 to stat
        // 0.
        if (74 == type) {
            switch (quality) {
                case 1:
                    if (stat == 1) {
                        bonus = 4;
                    }
                    break;
                case 2:
                    if (stat == 0) {
                        bonus = 4;
                    }
                    break;
                case 3:
                    if (stat == 2) {
                        bonus = 4;
                    }
                    break;
                case 4:
                    if (stat == 3) {
                        bonus = 4;
                    }
                    break;
                case 5:
                    if (stat == 4) {
                        bonus = 4;
                    }
                    break;
                case 6:
                    if (stat <= 4 && stat >= 0) {
                        bonus = 2;
                    }
                    break;
                default:
                    break;
            }
            switch (level) {
                case 1:
                    bonus <<= 1;
                    break;
                case 2:
                    bonus *= 3;
                    break;
                case 3:
                    bonus <<= 2;
                    break;
                case 4:
                    bonus *= 5;
                    break;
                default:
                    break;
            }
            return bonus;
        }
        return 0;
    }

    private static int braceletBonus(int code, int stat) {
        int bonus = 0;
        int type = code % 100;
        int quality = code / 100 % 10;
        int level = code / 1000;
        // Same pattern as the amulet at half strength. Quality 6 gives 1 to every stat index.
        if (76 == type) {
            switch (quality) {
                case 1:
                    if (stat == 1) {
                        bonus = 2;
                    }
                    break;
                case 2:
                    if (stat == 0) {
                        bonus = 2;
                    }
                    break;
                case 3:
                    if (stat == 2) {
                        bonus = 2;
                    }
                    break;
                case 4:
                    if (stat == 3) {
                        bonus = 2;
                    }
                    break;
                case 5:
                    if (stat == 4) {
                        bonus = 2;
                    }
                    break;
                case 6:
                    bonus = 1;
                    break;
                default:
                    break;
            }
            switch (level) {
                case 1:
                    bonus <<= 1;
                    break;
                case 2:
                    bonus *= 3;
                    break;
                case 3:
                    bonus <<= 2;
                    break;
                case 4:
                    bonus *= 5;
                    break;
                default:
                    break;
            }
            return bonus;
        }
        return 0;
    }

    private static int memberStat(int index) {
        return memberStats[index];
    }

    private static boolean canEquip(int member, int code) {
        if (code == -1) {
            return false;
        }
        int slot = 0;
        // Any of the status values 11, 16 or 17 in the member's first ten slots blocks equipping
        // anything.
        while (slot < 10) {
            switch (memberStatus[member][slot]) {
                case 11:
                case 16:
                case 17:
                    return false;
                default:
                    slot++;
                    continue;
            }
        }
        // Strength must be at least the item's requirement. Special items use their own
        // requirement table.
        if (memberStrength[member] < 0 + itemRequirement(code)) {
            return false;
        }
        return true;
    }

    private static int itemMenuIcon(int code) {
        // Ordinary codes choose an icon by class, and weapons are further split by type. Special
        // codes from 10000 up choose by exact code, falling back to 28.
        if (code < 10000) {
            int type;
            if (itemClass(type = code % 100) == 1) {
                return 19;
            }
            if (itemClass(type) == 3) {
                return 20;
            }
            if (itemClass(type) == 4) {
                return 21;
            }
            if (itemClass(type) != 6 && itemClass(type) != 7 && itemClass(type) != 8) {
                if (itemClass(type) == 2) {
                    return 23;
                }
                if (itemClass(type) != 9 && itemClass(type) != 10 && itemClass(type) != 11 && itemClass(type) != 12) {
                    if (itemClass(type) == 13) {
                        return 63;
                    }
                    if (itemClass(type) == 0) {
                        if (type != 5 && type != 18 && type != 25) {
                            if (type == 10) {
                                return 32;
                            }
                            if (type != 7 && type != 28) {
                                if (type != 12 && type != 20 && type != 21 && type != 27) {
                                    if (type != 0 && type != 2 && type != 11 && type != 15) {
                                        if (type == 3) {
                                            return 28;
                                        }
                                        return 30;
                                    }
                                    return 27;
                                }
                                return 34;
                            }
                            return 31;
                        }
                        return 37;
                    }
                    return 0;
                }
                return 25;
            }
            return 22;
        }
        if (code != 10000 && code != 10004 && code != 10006 && code != 10012 && code != 10015 && code != 10018 && code != 10019
                && code != 10021 && code != 10024) {
            if (code == 10007) {
                return 33;
            }
            if (code != 10026 && code != 10014) {
                if (code == 10002) {
                    return 39;
                }
                return 28;
            }
            return 38;
        }
        return 29;
    }

    // Builds the item's display name; word order depends on the language.
    private static String itemName(int code) {
        if (isSpecialItem(code)) {
            // Special items read their name text at a fixed offset from their code, and quality
            // and level never decorate them.
            return textToString(loadText(code + 821 - 10000));
        }
        int type = code % 100;
        int quality = code / 100 % 10;
        int level = code / 1000;
        // Base names sit at text index type+583. Quality words start at 188 and level words at
        // 184, each starting from value 1, so a value of 0 adds no word.
        String name = new StringBuffer().append("").append(getText(type + 583)).toString();
        switch (language) {
            case 0:
                // The level word is prepended after the quality word, so the result reads level,
                // quality, name.
                if (quality > 0) {
                    name = new StringBuffer().append(getText(quality + 188 - 1)).append(" ").append(name).toString();
                }
                if (level > 0) {
                    name = new StringBuffer().append(getText(level + 184 - 1)).append(" ").append(name).toString();
                }
                break;
            case 1:
            case 5:
                if (quality > 0) {
                    // These languages append quality, then level. Languages 2 to 4 append level,
                    // then quality. Any other language shows the bare name.
                    name = new StringBuffer().append(name).append(" ").append(getText(quality + 188 - 1)).toString();
                }
                if (level > 0) {
                    name = new StringBuffer().append(name).append(" ").append(getText(level + 184 - 1)).toString();
                }
                break;
            case 2:
            case 3:
            case 4:
                if (level > 0) {
                    name = new StringBuffer().append(name).append(" ").append(getText(level + 184 - 1)).toString();
                }
                if (quality > 0) {
                    name = new StringBuffer().append(name).append(" ").append(getText(quality + 188 - 1)).toString();
                }
                break;
            default:
                break;
        }
        return name;
    }

    // Checks the materials and gold for raising the item's level; spends them unless checkOnly.
    private static boolean tryUpgradeItem(int code, boolean checkOnly) {
        int level = code / 1000;
        int type = code % 100;
        // Level 4 is the highest and cannot be raised. Only the check and spending happen here,
        // and the item code itself is not changed.
        if (level == 4) {
            return false;
        }
        int[] costs = new int[10];
        int total = 0;
        for (int material = 0; material < 10; material++) {
            // The cost rate comes from the next level's multiplier. Materials 7 to 9 cost five
            // times their recipe count. For example, a multiplier of 2 and a recipe count of 1 for
            // material 8 needs 10 units.
            costs[material] = upgradeMultipliers[level + 1] * (material > 6 ? 5 : 1) * upgradeMaterials[type][material];
            // Every shortfall returns before anything is subtracted, so a failed call leaves stock
            // and gold untouched.
            if (costs[material] > materialStock[material]) {
                return false;
            }
            total += costs[material];
        }
        int goldCost;
        // The gold cost is 100 per material unit across all ten materials, charged to the current
        // party.
        if ((goldCost = total * 100) > gold[currentParty]) {
            return false;
        }
        if (!checkOnly) {
            gold[currentParty] -= goldCost;
            for (int material = 0; material < 10; material++) {
                materialStock[material] -= costs[material];
            }
        }
        return true;
    }

    // A value of 9 for quality or grade picks one at random for the level.
    private static int generateItem(int category, int filter, int level, int quality, int grade) {
        // filter -1 skips the scan below. Any other value turns on the level and restriction scan
        // below.
        int unfiltered = filter == -1 ? 1 : 0;
        int chosenGrade;
        if (grade == 9) {
            int tier = 4;
            // The tier is one below the first threshold above level, or 4 if none is. The value
            // then goes through randomRange.
            for (int t = 0; t < 5; t++) {
                if (gradeLevelThresholds[t] > level) {
                    tier = t - 1;
                    break;
                }
            }
            chosenGrade = randomRange(tier, 0);
        } else {
            chosenGrade = grade;
        }
        int chosenQuality;
        if (quality == 9) {
            int maxQuality = 6;
            // The top quality is one below the first threshold above level, or 6. For example,
            // with thresholds 0, 3, 6 and level 4, the first threshold above 4 is 6 at index 2, so
            // quality is 0 or 1.
            for (int q = 0; q < 7; q++) {
                if (qualityLevelThresholds[q] > level) {
                    maxQuality = q - 1;
                    break;
                }
            }
            // Masking off the sign bit keeps the modulo result non-negative, giving an even spread
            // from 0 to maxQuality.
            chosenQuality = 0 + (random.nextInt() & 0x7fffffff) % (maxQuality + 1);
        } else {
            chosenQuality = quality;
        }
        int type;
        // Category -1 or 80 to 86 means a random type from that class's type range. Any other
        // category is taken as the type itself, with no checks.
        if (category >= 80 && category <= 86 || category == -1) {
            int firstType;
            int lastType;
            switch (category) {
                case -1:
                    firstType = 0;
                    lastType = 76;
                    break;
                case 80:
                    firstType = 0;
                    lastType = 32;
                    break;
                case 81:
                    firstType = 54;
                    lastType = 61;
                    break;
                case 82:
                    firstType = 68;
                    lastType = 73;
                    break;
                case 83:
                    firstType = 62;
                    lastType = 67;
                    break;
                case 84:
                    firstType = 74;
                    lastType = 76;
                    break;
                case 85:
                    firstType = 33;
                    lastType = 37;
                    break;
                case 86:
                    firstType = 38;
                    lastType = 53;
                    break;
                default:
                    firstType = 0;
                    lastType = 76;
                    break;
            }
            int startType = type = firstType + (random.nextInt() & 0x7fffffff) % (lastType - firstType + 1);
            if (unfiltered == 0) {
                // Starts at the random type and wraps around the range once, returning the first
                // type allowed at this level with no restriction or the filter's restriction. It
                // returns -1 if none qualifies.
                do {
                    if (level >= itemMinLevels[type] && level <= itemMaxLevels[type] && (itemRestrictions[type] == -1 || filter == itemRestrictions[type])) {
                        return makeItemCode(type, chosenQuality, chosenGrade);
                    }
                    if (++type > lastType) {
                        type = firstType;
                    }
                } while (type != startType);
                return -1;
            }
        } else {
            type = category;
        }
        // When filter is -1, the randomly picked type is used without checking its level range.
        return makeItemCode(type, chosenQuality, chosenGrade);
    }

    private static short[] itemNameText(int code) {
        return stringToText(itemName(code));
    }
}
