/*
 * Item codes pack a slot (0-99), a row (0-9) and a tier into one int as slot + row × 100 + tier ×
 * 1000, and codes 10000-10027 are special items read straight from their own tables by offset.
 * Static tables turn a code into a price, stat, damage, effect value, turns and per-element
 * bonuses; roll and pickIndex build new codes from level thresholds and weighted pools, and
 * useItem applies an item in battle through Battle. draw lays out an item's text, price and value
 * columns with TextEngine and sprite set 22. Ten slot lists of up to 50 codes, with phase,
 * currentSlot and candidates, are shared static state: loadTable must fill randomTable before
 * refillSlot reads it, selectSlot refills an empty list, and rebuildCandidates then builds the
 * visible list. The null table fields must hold arrays before the lookups that read them.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemData {

    public static int lastSlot = -1;
    public static int lastRow = -1;
    public static int lastTier = -1;
    public static int lastKind = -1;

    /**
     * Passed to GameState.getAssistedScore when valueOf shows a damage item's value; selectSlot
     * sets it back to 0.
     */
    public static int mode = 0;
    public static int counter = 0;

    /**
     * Set by describeEffects when it built any effect text; draw calls describeEffects and reads
     * this flag right after, so the two must stay in that order.
     */
    public static boolean drawn = false;
    public static int lastIndex = -1;

    /**
     * Read by roll when row is 9: the row limit is the index of the first threshold above the
     * level, minus one. Level 12 first exceeds 17 at index 3, so rows 0-2 can be rolled; level 36
     * or more exceeds none and allows rows 0-6.
     */
    public static byte[] levelThresholds = {1, 5, 11, 17, 24, 30, 36};
    /**
     * Percent factor per row (0-6) in itemValue.
     */
    public static short[] priceTable = {100, 105, 110, 125, 165, 220, 250};
    /**
     * Percent factor per tier (0-4) in itemValue.
     */
    public static short[] tierMultipliers = {100, 105, 110, 150, 190};
    /**
     * Read by roll when tier is 9: the page is the index of the first threshold above the level,
     * minus one, or 4 if none is above. Level 12 gives page 2, so pickIndex weighs the first three
     * pool entries.
     */
    public static byte[] pageThresholds = {1, 5, 11, 17, 24};
    /**
     * Indexed by slot; slotValue returns it and textIndex turns it into a text id.
     */
    public static short[] slotValues;
    /**
     * Indexed by slot; -1 lets roll accept the slot for any range, any other value must equal the
     * range asked for.
     */
    public static byte[] slotIndexes;
    /**
     * Base price per slot, scaled by tier and row in itemValue.
     */
    public static short[] slotWeights;
    /**
     * statGrid[slot][counter] is the count of each of the ten counters that trySpend charges,
     * before the costTable and ×5 scaling.
     */
    public static byte[][] statGrid;
    /**
     * Indexed by the target tier (current tier + 1) in trySpend, so index 0 is never read there.
     */
    public static byte[] costTable = {1, 1, 2, 5, 10};
    /**
     * Base damage per slot for slots 0-32, read by damageOf.
     */
    public static byte[] baseValues;
    /**
     * Indexed by slot - 54 for categories 1, 3 and 4, so its 20 entries cover slots 54-73.
     */
    public static short[] bonusTable = {2, 10, 15, 20, 20, 30, 35, 15, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6};
    /**
     * Base turns for slots 33-37, indexed by slot - 33 in turnsOf.
     */
    public static short[] turnsBase = {5, 6, 6, 5, 5};
    /**
     * Base effect value for slots 33-37, indexed by slot - 33 in effectValueOf.
     */
    public static short[] effectValueBase = {10, 15, 20, 25, 60};
    /**
     * Indexed by slot: statOf reads it for slots below 54, rankOf for slots 5, 10, 18, 25 and 28.
     */
    public static byte[] rankBonus;
    /**
     * Indexed by slot - 38 for slots 38-53 (16 entries) in bonusOf; a zero entry gets no tier
     * added.
     */
    public static byte[] stepBonus = {5, 10, 15, 5, 5, 5, 5, 5, 3, 3, 3, 3, 3, 2, 5, 10};
    /**
     * Damage added per tier in damageOf.
     */
    public static byte[] tierBonus = {0, 1, 2, 2, 2};
    /**
     * Added per row to damage, and doubled into effect values in effectValueOf.
     */
    public static byte[] typeBonus = {0, 0, 2, 1, 3, 5, 2};
    /**
     * Stat change per row added in statOf; row 1 lowers the stat by one.
     */
    public static byte[] statDelta = {0, -1, 0, 0, 1, 2, 1};
    /**
     * Damage of each of the 28 special items, indexed by code - 10000.
     */
    public static short[] specialDamages = {5, 12, 0, 5, 18, 0, 12, 3, 50, 999, 10, 9, 16, 22, 9999, 28, 9, 8, 9, 15, 15, 6, 4, 100, 11, 12, 10, 12};
    /**
     * Stat of each of the 28 special items, indexed by code - 10000 in statOf.
     */
    public static byte[] hpPerTier = {6, 12, 8, 6, 15, 100, 9, 3, 50, 50, 8, 9, 15, 18, 99, 22, 10, 8, 9, 12, 12, 6, 4, 100, 10, 12, 4, 9};
    /**
     * Lowest level per slot at which roll's search accepts that slot.
     */
    public static byte[] budget;
    /**
     * Highest level per slot at which roll's search accepts that slot.
     */
    public static byte[] iconTable;
    /**
     * Price shown for score entries through scoreOf, indexed 0-9.
     */
    public static int[] scoreTable = {10, 50, 100, 250, 500, 1000, 2000, 1, 2, 2};
    /**
     * Filter for rebuildCandidates in phase 0: 6 lists counters, 7 lists scratch stats, other
     * values match item levels.
     */
    public static int currentType = 0;
    public static int candidateCount = 0;
    /**
     * Rebuilt with room for 34 entries on every rebuildCandidates call; candidateCount is how many
     * are in use.
     */
    public static byte[] candidates = null;
    /**
     * Screen state read by rebuildCandidates (0 filters by type, 2 shows a slot list, 3 lists
     * every index) and by draw, which shows the full itemValue only in phase 2 and sellPrice
     * otherwise.
     */
    public static byte phase = 0;
    /**
     * Weights for pickIndex selector 0, used by roll for tiers when tierMode is 0.
     */
    public static int[] pool0 = {2500, 500, 100, 10, 1};
    /**
     * Weights for pickIndex selector 1; entry 0 has weight 0, so index 0 is never picked from this
     * pool.
     */
    public static int[] pool1 = {0, 50, 25, 15, 10};
    /**
     * Weights for pickIndex selector 2 over all ten entries, used by randomCode; they sum to 247.
     */
    public static int[] pool2 = {64, 32, 16, 8, 4, 2, 1, 40, 40, 40};
    /**
     * Ten lists of item codes, each with room for 50; unused entries hold -1 after refillSlot.
     */
    public static short[][] slots = new short[10][50];
    public static byte[] slotCounts = new byte[10];
    /**
     * Per list, how many entries at its end are carried into the next list by refillSlot;
     * removeFromSlot keeps the count in step.
     */
    public static byte[] reserved = new byte[10];
    public static int currentSlot = 0;
    /**
     * Number of randomTable entries each slot list draws from; a list's first entry is the sum of
     * the sizes before it, so the ten lists need 182 entries in all.
     */
    public static byte[] poolSizes = {14, 15, 17, 17, 17, 17, 12, 33, 13, 27};
    public static byte[] poolOffsets = {0, 0, 0, 1, 1, 1, 2, 3, 4, 5};
    /**
     * Stays null until loadTable fills it; refillSlot reads it without a check.
     */
    public static short[][] randomTable = null;


    /**
     * Slot must stay below 100 and row below 10 or the fields overlap when decoded: slot 12, row
     * 3, tier 2 gives 12 + 300 + 2000 = 2312.
     */
    public static int encode(int i, int j, int k) {
        return (i + j * 100) + k * 1000;
    }


    /**
     * For special codes this gives code - 10000, so 10027 reads as slot 27; callers that must tell
     * them apart test isSpecial first.
     */
    public static int slotOf(int i) {
        return i % 100;
    }


    /**
     * 2312 gives 23 % 10 = 3.
     */
    public static int rowOf(int i) {
        return (i / 100) % 10;
    }


    /**
     * 2312 gives 2; special codes give 10, which is why table lookups by tier check isSpecial
     * first.
     */
    public static int tierOf(int i) {
        return i / 1000;
    }


    /**
     * Each division truncates in turn. Weight 200 at tier 2 and row 3: 200 × 110 / 100 = 220, then
     * 220 × 125 / 100 = 275. Special items are worth 0 here.
     */
    public static int itemValue(int i) {
        if (isSpecial(i)) {
            return 0;
        }
        return ((slotWeights[slotOf(i)] * tierMultipliers[tierOf(i)]) / 100 * priceTable[rowOf(i)]) / 100;
    }


    public static int sellPrice(int i) {
        // Roughly a quarter of the value, rounded, and never below 1: 275 gives (137 + 1) / 2 =
        // 69, and a value of 0 still sells for 1.
        return (itemValue(i) / 2 + 1) / 2 >= 1 ? (itemValue(i) / 2 + 1) / 2 : 1;
    }


    private static int scoreOf(int i) {
        // Guards the 10-entry scoreTable; anything outside 0-9 is priced 0.
        if (i < 0 || i >= 10) {
            return 0;
        }
        return scoreTable[i];
    }


    public static int slotIndex(int i) {
        // Both special codes and the empty code -1 have no range tag.
        if (isSpecial(i) || i == -1) {
            return -1;
        }
        return slotIndexes[slotOf(i)];
    }


    public static int slotValue(int i) {
        // Special items use 51, which textIndex maps to its own text id.
        if (isSpecial(i)) {
            return 51;
        }
        return slotValues[slotOf(i)];
    }


    private static int iconIndex(int i) {
        // Maps the element indexes 0-5 to text ids; 4 and 5 share an entry.
        int[] ids = {233, 234, 235, 236, 237, 237};
        return ids[i];
    }


    private static int textIndex(int i) {
        // The values 2, 3, 50 and 51 have their own text ids; any other value v uses 167 + v.
        int j;
        if ((j = slotValue(i)) == 2) {
            return 364;
        }
        if (j == 3) {
            return 363;
        }
        if (j == 50) {
            return 362;
        }
        if (j == 51) {
            return 365;
        }
        return 167 + j;
    }


    private static boolean isSpecial(int i) {
        // Covers 28 codes, matching the length of specialDamages and hpPerTier.
        if (i >= 10000 && i <= 10000 + 27) {
            return true;
        }
        return false;
    }


    private static boolean isTypeCode(int i) {
        // The same four values that textIndex treats apart; rebuildCandidates uses this to let
        // items of level 50 or 51 match those types.
        if (i != 2 && i != 3 && i != 50 && i != 51) {
            return false;
        }
        return true;
    }


    public static boolean isDamageItem(int i) {
        // These four specials are excluded by code. Every other special passes the slot test
        // below, since code % 100 is at most 27, and plain items pass for slots 0-32.
        switch (i) {
            case 10014:
            case 10005:
            case 10027:
            case 10002:
                return false;

            default:
                if (slotOf(i) < 33) {
                    return true;
                }
                return false;
        }
    }


    private static boolean isStatusItem(int i) {
        // Slots 33-37, the category 2 range.
        if (slotOf(i) < 38 && slotOf(i) > 32) {
            return true;
        }
        return false;
    }


    /**
     * Takes a slot, not a full code. Ranges: 0-32 → 0, 33-37 → 2, 38-40 → 10, 41-45 → 11, 46-50 →
     * 12, 51-53 → 13, 54-61 → 1, 62-67 → 3, 68-73 → 4, 74 → 6, 75 → 7, and 76 and up → 8.
     * Categories 5 and 9 are never returned.
     */
    private static int categoryOf(int i) {
        if (i < 33) {
            return 0;
        }
        if (i < 38) {
            return 2;
        }
        if (i < 41) {
            return 10;
        }
        if (i < 46) {
            return 11;
        }
        if (i < 51) {
            return 12;
        }
        if (i < 54) {
            return 13;
        }
        if (i < 54 + 8) {
            return 1;
        }
        if (i < 54 + 8 + 6) {
            return 3;
        }
        if (i < 54 + 8 + 6 + 6) {
            return 4;
        }
        if (i < 75) {
            return 6;
        }
        if (i < 76) {
            return 7;
        }
        return 8;
    }


    private static boolean isKindA(int i) {
        if (slotOf(i) == 74) {
            return true;
        }
        return false;
    }


    private static boolean isKindB(int i) {
        if (slotOf(i) == 76) {
            return true;
        }
        return false;
    }


    private static boolean isKindC(int i) {
        if (slotOf(i) == 75) {
            return true;
        }
        return false;
    }


    private static boolean inTierRange(int i) {
        // Slots 38-53, the range covered by stepBonus.
        if (i < 54 && i > 37) {
            return true;
        }
        return false;
    }


    private static int bonusOf(int i) {
        // Two specials have fixed bonuses (9999 and 12). Other codes get the stepBonus entry plus
        // the tier when the slot is 38-53: slot 47 at tier 2 gives 3 + 2 = 5; every other slot,
        // including other specials, gives 0.
        if (i != 10014 && i != 10027) {
            int j = slotOf(i);
            int k = tierOf(i);
            int l = 0;
            if (inTierRange(j) && (l = stepBonus[j - 38]) > 0) {
                l += k;
            }
            return l;
        }
        if (i == 10014) {
            return 9999;
        }
        return 12;
    }


    private static int turnsOf(int i) {
        // Returns 0 outside categories 2, 12 and 13.
        int j = slotOf(i);
        int k = tierOf(i);
        int l = categoryOf(j);
        if (l != 12 && l != 13 && l != 2) {
            return 0;
        }
        // Category 12 (slots 46-50) has base 10, category 13 (51-53) base 4, and category 2
        // (33-37) its turnsBase entry. Each tier adds one: slot 35 at tier 2 gives 6 + 2 = 8.
        short base = l != 12 ? (short) 4 : (short) 10;
        if (l == 2) {
            base = turnsBase[j - 33];
        }
        return base + k;
    }


    private static int rankOf(int i) {
        // -1 is the empty code and has rank 0.
        if (i == -1) {
            return 0;
        }
        int j = slotOf(i);
        int k = rowOf(i);
        // Five slots read rankBonus directly. Of the rest, only slot 75 (category 7) has a rank: 2
        // at row 0 and 1 at rows 1-6; all others give 0.
        if (j != 5 && j != 10 && j != 18 && j != 25 && j != 28) {
            if (categoryOf(j) == 7) {
                int l = 0;
                switch (k) {
                    case 0:
                        l += 2;
                        break;

                    case 6:
                        l++;
                        break;

                    default:
                        l = 1;
                        break;
                }
                return l;
            }
            return 0;
        } else {
            return rankBonus[j];
        }
    }


    private static int statOf(int i) {
        // Specials read hpPerTier. Slots below 54 take rankBonus, minus the tier in slots 38-53,
        // plus the row's statDelta: with a rankBonus of 8 at slot 40, tier 2 and row 4 give 8 - 2
        // + 1 = 7. Slots 54 and up give 0.
        if (isSpecial(i)) {
            return hpPerTier[i - 10000];
        }
        int j = slotOf(i);
        int k = rowOf(i);
        int l = tierOf(i);
        if (j < 54) {
            int i1 = rankBonus[j];
            if (inTierRange(j)) {
                i1 -= l;
            }
            return i1 + statDelta[k];
        } else {
            return 0;
        }
    }


    public static int damageOf(int i) {
        // Specials read specialDamages; slots 0-32 add tier and row bonuses to the base, so tier 3
        // and row 5 add 2 + 5 = 7; all other slots give 0.
        if (isSpecial(i)) {
            return specialDamages[i - 10000];
        }
        int j = slotOf(i);
        int k = rowOf(i);
        int l = tierOf(i);
        if (categoryOf(j) == 0) {
            return baseValues[j] + tierBonus[l] + typeBonus[k];
        } else {
            return 0;
        }
    }


    private static int effectValueOf(int i) {
        // Only slots 33-37: slot 35 at tier 2 and row 4 gives 20 + 4 + 2 × 3 = 30.
        int j = slotOf(i);
        int k = rowOf(i);
        int l = tierOf(i);
        if (categoryOf(j) == 2) {
            return effectValueBase[j - 33] + 2 * l + 2 * typeBonus[k];
        } else {
            return 0;
        }
    }


    public static int bonusOfKind(int i) {
        // Only slots 54-73: slot 60 at tier 1 and row 2 gives 35 + 1 + 2 = 38.
        int j = slotOf(i);
        int k = rowOf(i);
        int l = tierOf(i);
        int i1;
        if ((i1 = categoryOf(j)) == 1 || i1 == 3 || i1 == 4) {
            return bonusTable[j - 54] + l + k;
        } else {
            return 0;
        }
    }


    public static int doubleBonusOf(int i) {
        // Only row 3 has this bonus: tiers 2, 3 and 4 give 1, 2 and 4, any other tier 0.
        int j = rowOf(i);
        int k = tierOf(i);
        if (j == 3) {
            switch (k) {
                case 2:
                    return 1;

                case 3:
                    return 2;

                case 4:
                    return 4;
            }
        }
        return 0;
    }


    public static int kindBonus(int i, int j) {
        // The bonus depends on row and tier (rows 1-2: 2/5/10 at tiers 2/3/4; rows 3-5: 1/2/4; row
        // 6: 1/2 at tiers 3/4) and is only returned when the row equals j. describeEffects uses
        // the same table.
        int k = rowOf(i);
        int l = tierOf(i);
        int i1 = 0;
        switch (k) {
            case 1:
            case 2:
                switch (l) {
                    case 2:
                        i1 = 2;
                        break;

                    case 3:
                        i1 = 5;
                        break;

                    case 4:
                        i1 = 10;
                        break;
                }
                break;

            case 3:
            case 4:
            case 5:
                switch (l) {
                    case 2:
                        i1 = 1;
                        break;

                    case 3:
                        i1 = 2;
                        break;

                    case 4:
                        i1 = 4;
                        break;
                }
                break;

            case 6:
                switch (l) {
                    case 3:
                        i1 = 1;
                        break;

                    case 4:
                        i1 = 2;
                        break;
                }
                break;
        }
        if (k == j) {
            return i1;
        } else {
            return 0;
        }
    }


    public static int kindOneBonus(int i, int j) {
        // For slot 75 the base is 2 when element j matches the row (row 0 ↔ 5, 1 ↔ 1, 2 ↔ 0, 3 ↔
        // 2, 4 ↔ 3, 5 ↔ 4; row 6 matches any), then it is scaled by tier + 1 for tiers 1-4. Row 2,
        // element 0, tier 3 gives 2 × 4 = 8.
        int k = 0;
        int l = slotOf(i);
        int i1 = rowOf(i);
        int j1 = tierOf(i);
        if (75 == l) {
            switch (i1) {
                case 0:
                    if (j == 5) {
                        k = 2;
                    }
                    break;

                case 1:
                    if (j == 1) {
                        k = 2;
                    }
                    break;

                case 2:
                    if (j == 0) {
                        k = 2;
                    }
                    break;

                case 3:
                    if (j == 2) {
                        k = 2;
                    }
                    break;

                case 4:
                    if (j == 3) {
                        k = 2;
                    }
                    break;

                case 5:
                    if (j == 4) {
                        k = 2;
                    }
                    break;

                case 6:
                    k = 2;
                    break;
            }
            switch (j1) {
                case 1:
                    k *= 2;
                    break;

                case 2:
                    k *= 3;
                    break;

                case 3:
                    k *= 4;
                    break;

                case 4:
                    k *= 5;
                    break;
            }
        } else if (j == 5) {
            return rankOf(i);
        }
        return k;
    }


    public static int kindTwoBonus(int i, int j) {
        // For slot 74 a matching row (1 ↔ 1, 2 ↔ 0, 3 ↔ 2, 4 ↔ 3, 5 ↔ 4) gives 4, row 6 gives 2
        // for elements 0-4 and row 0 gives nothing; the tier then scales it as in kindOneBonus, so
        // row 1, element 1, tier 2 gives 12.
        int k = 0;
        int l = slotOf(i);
        int i1 = rowOf(i);
        int j1 = tierOf(i);
        if (74 == l) {
            switch (i1) {
                case 1:
                    if (j == 1) {
                        k = 4;
                    }
                    break;

                case 2:
                    if (j == 0) {
                        k = 4;
                    }
                    break;

                case 3:
                    if (j == 2) {
                        k = 4;
                    }
                    break;

                case 4:
                    if (j == 3) {
                        k = 4;
                    }
                    break;

                case 5:
                    if (j == 4) {
                        k = 4;
                    }
                    break;

                case 6:
                    if (j <= 4 && j >= 0) {
                        k = 2;
                    }
                    break;
            }
            switch (j1) {
                case 1:
                    k *= 2;
                    break;

                case 2:
                    k *= 3;
                    break;

                case 3:
                    k *= 4;
                    break;

                case 4:
                    k *= 5;
                    break;
            }
        }
        return k;
    }


    public static int kindThreeBonus(int i, int j) {
        // For slot 76 a matching row gives 2 and row 6 gives 1 for any element, then tier scaling:
        // row 6 at tier 4 gives 1 × 5 = 5.
        int k = 0;
        int l = slotOf(i);
        int i1 = rowOf(i);
        int j1 = tierOf(i);
        if (76 == l) {
            switch (i1) {
                case 1:
                    if (j == 1) {
                        k = 2;
                    }
                    break;

                case 2:
                    if (j == 0) {
                        k = 2;
                    }
                    break;

                case 3:
                    if (j == 2) {
                        k = 2;
                    }
                    break;

                case 4:
                    if (j == 3) {
                        k = 2;
                    }
                    break;

                case 5:
                    if (j == 4) {
                        k = 2;
                    }
                    break;

                case 6:
                    k = 1;
                    break;
            }
            switch (j1) {
                case 1:
                    k *= 2;
                    break;

                case 2:
                    k *= 3;
                    break;

                case 3:
                    k *= 4;
                    break;

                case 4:
                    k *= 5;
                    break;
            }
        }
        return k;
    }

    // whether actor i may use item j: no blocking status and a high enough stat
    public static boolean isAvailable(int i, int j) {
        // -1 is the empty code and can never be used.
        if (j == -1) {
            return false;
        }
        // Effect kinds 11, 16 and 17 in any of the actor's ten effect entries block every item.
        for (int k = 0; k < 10; k++) {
            switch (Battle.effectKinds[i][k]) {
                case 11:
                case 16:
                case 17:
                    return false;
            }
        }

        // rankTotal with base 0 is just the item's stat, so the actor's stat must be at least
        // that.
        if (Battle.statValues[i] < rankTotal(j, 0)) {
            return false;
        }
        return true;
    }


    public static String describe(int i) {
        // Special items have one whole name each, at 821 + offset.
        if (isSpecial(i)) {
            return TextEngine.f_sc_getStringAsUTF8(821 + (i - 10000));
        }
        int j = slotOf(i);
        int k = rowOf(i);
        int l = tierOf(i);
        Object obj = null;
        String s = "";
        // The name is built from the back: slot name, then the row name in front for rows above 0,
        // then the tier name in front for tiers above 0, giving "tier row slot".
        s = s + TextEngine.f_sc_getStringAsUTF8(583 + j);
        if (k > 0) {
            s = TextEngine.f_sc_getStringAsUTF8((188 + k) - 1) + " " + s;
        }
        if (l > 0) {
            s = TextEngine.f_sc_getStringAsUTF8((184 + l) - 1) + " " + s;
        }
        return s;
    }



    /**
     * Raises the item one tier; tier 4 is the top. Every counter and the gold are checked
     * before anything is taken, so a failed check spends nothing. checkOnly only tests.
     */
    public static boolean trySpend(int i, boolean checkOnly) {
        int j = tierOf(i);
        int k = slotOf(i);
        // Tier 4 cannot be raised, so nothing is checked or spent.
        if (j == 4) {
            return false;
        }
        int l = 0;
        int costs[] = new int[10];
        for (int i1 = 0; i1 < 10; i1++) {
            // Counters 7-9 cost five times as much. Raising tier 1 to 2 uses costTable[2] = 2, so
            // a grid count of 3 on counter 8 costs 2 × 5 × 3 = 30.
            costs[i1] = costTable[j + 1] * (i1 <= 6 ? 1 : 5) * statGrid[k][i1];
            // Returning here leaves every counter untouched, since nothing is subtracted until all
            // checks pass.
            if (costs[i1] > GameState.counters[i1]) {
                return false;
            }
            l += costs[i1];
        }

        // The gold cost is 100 times the summed counter cost.
        if ((l *= 100) > GameState.gold[GameState.currentSlot]) {
            return false;
        }
        // The check-only call has returned true by now only if the full upgrade is affordable.
        if (!checkOnly) {
            GameState.gold[GameState.currentSlot] -= l;
            for (int j1 = 0; j1 < 10; j1++) {
                GameState.counters[j1] -= costs[j1];
            }
        }
        return true;
    }


    // builds an item code; a row or tier of 9 is rolled. Category -1 or 80-86 picks a random slot
    // of that range and, unless tag is -1, searches on from it for one that fits the level and range.
    public static int roll(int cat, int tag, int range, int level,
            int tierMode, int row, int tier) {
        // tag -1 means the slot is taken as rolled, with no level or range search.
        boolean rolled = tag == -1;

        // Example: level 12 stops at threshold 17 (index 3), so page 2 and pickIndex chooses tier
        // 0, 1 or 2 by the first three weights of pool0 (tierMode 0) or pool1.
        if (tier == 9) {
            int page = 4;
            for (int i = 0; i < 5; i++) {
                if (pageThresholds[i] > level) {
                    page = i - 1;
                    break;
                }
            }
            // Any tierMode other than 0 uses pool1, where tier 0 has weight 0 and is never chosen.
            if (tierMode == 0) {
                tier = pickIndex(page, 0);
            } else {
                tier = pickIndex(page, 1);
            }
        }

        if (row == 9) {
            int lvl = 6;
            for (int i = 0; i < 7; i++) {
                if (levelThresholds[i] > level) {
                    lvl = i - 1;
                    break;
                }
            }
            // Uniform over rows 0 to lvl inclusive; level 12 gives lvl 2 and rows 0-2.
            row = 0 + ((GameCore.random.nextInt() & 0x7fffffff) % (lvl - 0 + 1));
        }

        int code;
        // Any cat outside -1 and 80-86 is used as the slot itself, with no search.
        if ((cat < 80 || cat > 86) && cat != -1) {
            code = cat;
        } else {
            int firstSlot;
            int lastSlot;
            switch (cat) {
                default:
                    firstSlot = 0;
                    lastSlot = 76;
                    break;

                case -1:
                    firstSlot = 0;
                    lastSlot = 76;
                    break;

                case 80:
                    firstSlot = 0;
                    lastSlot = 32;
                    break;

                case 86:
                    firstSlot = 38;
                    lastSlot = 53;
                    break;

                case 85:
                    firstSlot = 33;
                    lastSlot = 37;
                    break;

                case 83:
                    firstSlot = 62;
                    lastSlot = 67;
                    break;

                case 82:
                    firstSlot = 68;
                    lastSlot = 73;
                    break;

                case 81:
                    firstSlot = 54;
                    lastSlot = 61;
                    break;

                case 84:
                    firstSlot = 74;
                    lastSlot = 76;
                    break;
            }
            // pick a random starting point in that category range
            int slot = firstSlot + ((GameCore.random.nextInt() & 0x7fffffff) % (lastSlot - firstSlot + 1));
            code = slot;

            // Walks forward from the random slot, wrapping at the end of the range, and takes the
            // first slot whose level window contains the level and whose range tag is -1 or equals
            // range; -1 is returned once every slot has been tried.
            if (!rolled) {
                do {
                    if (level >= budget[slot]
                            && level <= iconTable[slot]
                            && (slotIndexes[slot] == -1 || range == slotIndexes[slot])) {
                        return encode(slot, row, tier);
                    }
                    slot++;
                    if (slot > lastSlot) {
                        slot = firstSlot;
                    }
                } while (slot != code);
                return -1;
            }

        }
        return encode(code, row, tier);
    }


    public static int randomCode() {
        // Weighted over all ten pool2 entries: index 0 comes up 64 times in 247.
        return pickIndex (9, 2);
    }


    public static int randomInRange(int level) {
        // The level is varied by up to two either way and kept within 1-50: level 10 rolls 8-12,
        // level 2 rolls 1-4, level 49 rolls 47-50.
        int lo = level > 3 ? level - 2 : 1;
        int hi = level < 48 ? level + 2 : 50;
        // Any slot (cat -1, no search), with row and tier both rolled at that level and tiers from
        // pool0.
        return roll(-1, -1, -1, lo + (GameCore.random.nextInt() & 0x7fffffff) % (hi - lo + 1), 0, 9, 9);
    }

    // base value j plus the item's stat
    public static int rankTotal(int i, int j) {
        return j + statOf(i);
    }


    public static short[] describeLines(int i) {
        // The item's display name as encoded text, passed to Battle.addEffect as the effect's
        // label.
        return TextEngine.encodeString(describe(i));
    }


    public static void useItem(int i) {
        int j = 0;
        int k = 0;
        int l = 0;
        // doubled is cleared first so that only the damage and status items below can double. Every
        // other item shows a plain use.
        Battle.doubled = false;
        // Restores, mana, slot effects and special effects happen first, before damage or status
        // values are worked out.
        applyEffect(i);
        if (isDamageItem(i)) {
            int i1;
            // The item's damage plus the bonus Battle adds for the active player.
            j = (i1 = damageOf(i)) + Battle.damageBonus(Battle.activePlayer, i1);
            Battle.doubled = rollPercent(Battle.activePlayer);
        } else if (isStatusItem(i)) {
            k = effectValueOf(i);
            l = turnsOf(i);
            Battle.doubled = rollPercentByRank(Battle.activePlayer);
        }


        if (Battle.doubled) {
            // Only the damage and the effect value double; the turns l keep their size.
            j *= 2;
            k *= 2;
        }

        // j is 0 for anything but a damage item.
        Battle.showItemUse(Battle.activePlayer, i, j, Battle.doubled);
        Battle.refresh();
        // The item is removed before the damage or the effect is applied.
        Battle.removeItem(i);
        if (isDamageItem(i)) {
            // Only damage items hit the other player here and end the active player's turn; status
            // items add an effect and leave the turn to the caller.
            Battle.damage(Battle.otherPlayer, j, false);
            Battle.showAmount(j);
            Battle.endTurn(Battle.activePlayer);
        } else if (isStatusItem(i)) {
            // The effect (type 6) lasts twice the turns.
            int j1 = Battle.addEffect(Battle.activePlayer, 6, l * 2, describeLines(i));
            Battle.setEffectValue(Battle.activePlayer, j1, 0);
            Battle.setEffectValue(Battle.activePlayer, j1, k);
        }
    }

    // true when a 0-99 roll does not exceed the actor's chance value

    private static boolean rollPercent(int i) {
        // The roll is 0-99, so a value of 99 or more always succeeds and a negative value never
        // does.
        return ((0 + ((GameCore.random.nextInt() & 0x7fffffff) % 100)) <= GameState.getRawHpValue(i));
    }

    // same as rollPercent, against the actor's special value

    private static boolean rollPercentByRank(int i) {
        return ((0 + ((GameCore.random.nextInt() & 0x7fffffff) % 100)) <= GameState.getSpecialValue(i));
    }


    public static short[] clipShort(short text[], int i) {
        // Returns the text unchanged when it fits in width i. Otherwise it drops characters from
        // the end until what is left fits in i minus the width of "...", then appends "...".
        int j = text.length;
        // k is the width the kept part may use so the added dots still fit.
        int k = i - TextEngine.getStringWidth("...");
        if (TextEngine.measureString(text) > i) {

            do {
                j--;
            } while (TextEngine.measureString(text, 0, j) > k);
            text = TextEngine.encodeString(TextEngine.decodeString(text).substring(0, j) + "...");
        }
        return text;
    }


    public static String clipText(String s, int i) {
        // Same clipping as clipShort, but the clipped result is returned as a String.
        short text[] = TextEngine.encodeString(s);
        int j = text.length;
        int k = i - TextEngine.getStringWidth("...");
        if (TextEngine.measureString(text) > i) {

            do {
                j--;
            } while (TextEngine.measureString(text, 0, j) > k);
            s = TextEngine.decodeString(text).substring(0, j) + "...";
        }
        return s;
    }


    /**
     * i is an item code, or for score and text entries an index into their text ids; j and k are
     * the x and y of the top left, l the width. l4 is the running y and moves down as each part is
     * drawn. compact draws a single centred row, the full layout splits the width into columns.
     */
    public static void draw(Graphics g, int i, int j, int k, int l,
            boolean scoreEntry, boolean compact, boolean showPrice, boolean textEntry) {
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        int i1 = 0;
        int j1 = 1;
        int k1 = 0;
        int i2 = 0;
        int j2 = j;
        int k2 = 0;
        int j3 = 0;
        int order[] = {
            0, 2, 3, 1, 4
        };
        SpriteSet iconsprite = GameCore.sprites[22];
        // l3 is the width of frame 16 plus the size of frame 9's x offset, used to place icons in
        // the full layout.
        int l3 = GameCore.sprites[22].getWidth(16) + (GameCore.sprites[22].getOffsetX(9) <= 0 ? -GameCore.sprites[22].getOffsetX(9) : GameCore.sprites[22].getOffsetX(9));
        int i4 = GameCore.sprites[22].getHeight(9) - GameCore.sprites[22].getOffsetY(9);
        int j4 = GameCore.sprites[22].getWidth(36);
        // k4 is one row height: the taller of the font and icon frame 9, plus 1.
        int k4 = TextEngine.fntHeight >= i4 ? TextEngine.fntHeight : i4;
        k4++;
        int l4 = k;
        if (!compact) {
            // The description box is sized to the wrapped line count of its text at width l - 4.
            short text[] = scoreEntry ? TextEngine.getString(809 + i) : TextEngine.encodeString(describe(i));
            if (textEntry) {
                text = TextEngine.getString(765 + i);
            }
            BoxDrawer.drawBox(g, 2, j, l4, l, TextEngine.fntHeight * TextEngine.f_loc_getStringWrappedLineCount(text, l - 4) + 4, 0x664b4b, 12, true, text, 3);
            l4 += TextEngine.fntHeight * TextEngine.f_loc_getStringWrappedLineCount(text, l - 4) + 2 + 4;
        }
        if (!scoreEntry && !textEntry) {
            // j1 is the number of value columns: 1 is the value only, 2 adds the stat, 3 also adds
            // the turns. At 0 (type 8) the kind list is drawn instead.
            switch (typeOf(i)) {
                case 2:
                case 5:
                    j1 = 3;
                    break;

                case 0:
                case 3:
                    j1 = 2;
                    break;

                case 1:
                    j1 = 1;
                    break;

                case 4:
                    j1 = 2;
                    break;

                case 7:
                    j1 = 3;
                    break;

                case 8:
                    j1 = 0;
                    break;

                default:
                    break;
            }
            // k1 is the value icon frame, k2 the value and i2 the summed widths of the value
            // texts, which compact mode needs to centre the row.
            k1 = spriteOf(i, !compact);
            if (j1 > 0) {
                k2 = valueOf(i);
                if (j1 > 1) {
                    i2 = 0 + TextEngine.getStringWidth("" + statOf(i));
                }
                i2 += TextEngine.getStringWidth("" + k2);
                if (j1 > 2) {
                    i2 += TextEngine.getStringWidth("" + turnsOf(i));
                }
            }
        }
        // l5 is the price: a score for score entries, the full value in phase 2, the sell price
        // otherwise.
        int l5 = scoreEntry ? scoreOf(i) : phase != 2 ? sellPrice(i) : itemValue(i);
        if (compact) {
            l4 += (TextEngine.fntHeight >= GameCore.sprites[22].getHeight(36) ? TextEngine.fntHeight : GameCore.sprites[22].getHeight(36)) - TextEngine.fntHeight;
            // The shift applies to the whole difference, so j3 is half the space left after gaps,
            // icon widths and texts, and the row starts j3 in from the left. Without a price two
            // gap units are dropped and one icon fewer is counted.
            j3 = l - (j1 * 2 - 1 - (!showPrice ? 2 : 0)) * 2 - j4 * (showPrice ? j1 + 1 : j1) - i2 - (showPrice ? TextEngine.getStringWidth("" + l5) : 0) >> 1;
            j2 += j3;
        } else {
            // Full layout: with width 120 and j1 of 2, each column is 40 wide and values start at
            // j + 40 and j + 80.
            j3 = l / (j1 + 1);
        }
        if (!scoreEntry && !textEntry && !compact) {
            j += 2;
            // The value-kind heading from textIndex sits on its own line above the values.
            TextEngine.f_loc_drawString(g, TextEngine.encodeString(TextEngine.f_sc_getStringAsUTF8(textIndex(i))), (j + 1) + 2, l4, 20);
            j -= 2;
            l4 += TextEngine.fntHeight;
        }
        if (showPrice && !textEntry) {
            // Frame 39 in compact mode, 17 in the full layout.
            int i5 = compact ? 39 : 17;
            j += 2;
            iconsprite.drawSprite(g, i5, compact ? j2 + j4 - iconsprite.getWidth(i5) : j + 1 + l3 + 1 + 2, l4 + (!compact ? 0 : TextEngine.getFontWidth() - iconsprite.getHeight(i5)), 0);
            j2 += j4 + 2;
            // j2 is advanced past the icon and the price text so the next compact item follows on
            // the same row.
            TextEngine.f_loc_drawString(g, TextEngine.encodeString("" + l5), compact ? j2 : j + 3 + 2 * l3 + 2, l4, 20);
            j2 += TextEngine.getStringWidth("" + l5) + 2;
            j -= 2;
        }
        int headerId = 801;
        if (!compact && !textEntry) {
            // Only the full layout moves down here; compact keeps every part on one row.
            l4 += showPrice || textEntry ? k4 : k4 - TextEngine.fntHeight;
            switch (categoryOf(slotOf(i))) {
                case 10:
                case 11:
                case 12:
                    headerId = 804;
                    break;

                case 13:
                    headerId = 802;
                    break;

                case 2:
                    headerId = 807;
                    break;

                case 1:
                case 3:
                case 4:
                    headerId = 803;
                    break;

                case 6:
                case 7:
                case 8:
                    headerId = 806;
                    break;
            }
            if (scoreEntry) {
                headerId = 808;
            }
            // Header 806 waits until the kind list is known to be non-empty, so it is drawn
            // further down.
            if (headerId != 806) {
                l4 = GameCore.drawLabelBoxId(g, j, l4, l, TextEngine.f_loc_getStringWrappedLineCount(headerId, l) * TextEngine.fntHeight, headerId, 17);
            }
        }
        if (!scoreEntry && !textEntry) {
            if (j1 > 0) {
                int column = 1;
                if (j1 > 1) {
                    int k5 = compact ? 34 : 9;
                    iconsprite.drawSprite(g, k5, compact ? j2 + j4 - iconsprite.getWidth(k5) : j + 1 * j3 - l3, l4 + (!compact ? 0 : TextEngine.getFontWidth() - iconsprite.getHeight(k5)), 0);
                    j2 += j4 + 2;
                    TextEngine.f_loc_drawString(g, TextEngine.encodeString("" + statOf(i)), compact ? j2 : j + 1 * j3 + 1, l4, 20);
                    j2 += TextEngine.getStringWidth("" + statOf(i)) + 2;
                    column++;
                }
                // The value icon comes from the set fontOf chooses, not always set 22.
                SpriteSet valueSprites = GameCore.sprites[fontOf(i, !compact)];
                valueSprites.drawSprite(g, k1, compact ? j2 + j4 - valueSprites.getWidth(k1) : j + column * j3 - l3, l4 + (!compact ? 0 : TextEngine.getFontWidth() - valueSprites.getHeight(k1)), 0);
                j2 += j4 + 2;
                TextEngine.f_loc_drawString(g, TextEngine.encodeString("" + k2), compact ? j2 : j + column * j3 + 1, l4, 20);
                j2 += TextEngine.getStringWidth("" + k2) + 2;
                column++;
                if (j1 > 2) {
                    int k5 = compact ? 35 : 16;
                    iconsprite.drawSprite(g, k5, compact ? j2 + j4 - iconsprite.getWidth(k5) : j + column * j3 - l3, l4 + (!compact ? 0 : TextEngine.getFontWidth() - iconsprite.getHeight(k5)), 0);
                    TextEngine.f_loc_drawString(g, TextEngine.encodeString("" + turnsOf(i)), compact ? j2 + j4 + 2 : j + column * j3 + 1, l4, 20);
                }
                l4 += k4;
            } else if (!compact) {
                String kinds = describeKinds(i);
                short kindText[] = TextEngine.encodeString(kinds);
                if (headerId == 806 && !kinds.equals("")) {
                    l4 = GameCore.drawLabelBoxId(g, j, l4, l, TextEngine.f_loc_getStringWrappedLineCount(headerId, l) * TextEngine.fntHeight, headerId, 17);
                    l4++;
                }
                TextEngine.drawWrappedString(g, kindText, j, l4, l, TextEngine.fntHeight * TextEngine.f_loc_getStringWrappedLineCount(kindText, l), 0, 20);
                l4 += TextEngine.fntHeight * TextEngine.f_loc_getStringWrappedLineCount(kindText, l);
            }
            if (!compact) {
                short effectText[] = TextEngine.encodeString(describeEffects(i));
                // drawn was just set by describeEffects above; no effect text means no effect box.
                if (drawn) {
                    int j5 = GameCore.drawLabelBoxId(g, j, l4, l, TextEngine.f_loc_getStringWrappedLineCount(805, l) * TextEngine.fntHeight, 805, 17);
                    if (isSpecial(i)) {
                        // infoDrawn makes the scroll text be set only once; later draws only
                        // redraw it until the flag is cleared.
                        if (!ItemEffects.infoDrawn) {
                            GameCore.setScrollTextId(j, j5, l, 148 - j5, (i - 10000) + 737, 20);
                            ItemEffects.infoDrawn = true;
                        }
                    } else if (!ItemEffects.infoDrawn) {
                        GameCore.setScrollText(j, j5, l, 148 - j5 - (slotIndex(i) == -1 ? 0 : TextEngine.fntHeight), effectText, 20);
                        ItemEffects.infoDrawn = true;
                    }
                    GameCore.drawScrollText(g);
                    // l4 moves to the bottom of the scroll area, leaving one font row when a range
                    // tag line follows.
                    l4 = j5 + (148 - j5 - (slotIndex(i) == -1 ? 0 : TextEngine.fntHeight));
                }
            }
        }
        if (!compact) {
            int slotTag = slotIndex(i);
            if (!scoreEntry && !textEntry && slotTag != -1 && showPrice) {
                // The range tag line is centred on the middle of the width.
                TextEngine.f_loc_drawString(g, TextEngine.getString(366 + slotTag), j + (l >> 1), l4, 17);
                l4 += TextEngine.fntHeight;
            }
            if (textEntry) {
                l4 += k4;
            }
            if (scoreEntry || textEntry) {
                short text[] = TextEngine.getString((scoreEntry ? 352 : 783) + i);
                TextEngine.drawWrappedString(g, text, j, l4, l, TextEngine.fntHeight * TextEngine.f_loc_getStringWrappedLineCount(text, l - 4), 0, 20);
            }
        }
    }

    // builds the effect text and sets drawn when there is any

    private static String describeEffects(int i) {
        String s = "";
        // Cleared first so draw reads false when nothing below adds text.
        drawn = false;
        if (isSpecial(i)) {
            if ((s = s + TextEngine.f_sc_getStringAsUTF8(737 + (i - 10000))).length() > 0) {
                drawn = true;
                return s;
            }
        } else {
            int j = slotOf(i);
            int k = 0;
            // Rank slots with a positive rank show only the rank text and return; a rank of 0
            // falls through to the row bonus.
            if (j == 5 || j == 10 || j == 18 || j == 25 || j == 28) {
                if ((k = rankOf(i)) > 0) {
                    TextEngine.f_sc_setContent(12, "" + k);
                    s = s + TextEngine.f_sc_getStringAsUTF8(372);
                    drawn = true;
                    return s;
                }
            }
            if (j == 51 || j == 52 || j == 53) {
                k = valueOf(i);
                int l = turnsOf(i);
                if (k > 0) {
                    TextEngine.f_sc_setContent(12, "" + k);
                    TextEngine.f_sc_setContent(13, "" + l);
                    s = s + TextEngine.f_sc_getStringAsUTF8(504) + "";
                    drawn = true;
                    // k is reset so the turns text does not also print as a row bonus below.
                    k = 0;
                }
            }
            if (j == 46 || j == 47 || j == 48 || j == 49 || j == 50) {
                k = valueOf(i);
                int i1 = turnsOf(i);
                if (k > 0) {
                    TextEngine.f_sc_setContent(12, "" + k);
                    TextEngine.f_sc_setContent(13, "" + i1);
                    s = s + TextEngine.f_sc_getStringAsUTF8(505) + "";
                    drawn = true;
                    k = 0;
                }
            }
            // Same row and tier table as kindBonus; row 4 at tier 3 gives 2 and text 376.
            int j1 = rowOf(i);
            int k1 = tierOf(i);
            switch (j1) {
                case 1:
                case 2:
                    switch (k1) {
                        case 2:
                            k = 2;
                            break;

                        case 3:
                            k = 5;
                            break;

                        case 4:
                            k = 10;
                            break;
                    }
                    break;

                case 3:
                case 4:
                case 5:
                    switch (k1) {
                        case 2:
                            k = 1;
                            break;

                        case 3:
                            k = 2;
                            break;

                        case 4:
                            k = 4;
                            break;
                    }
                    break;

                case 6:
                    switch (k1) {
                        case 3:
                            k = 1;
                            break;

                        case 4:
                            k = 2;
                            break;
                    }
                    break;
            }
            if (k != 0) {
                drawn = true;
                TextEngine.f_sc_setContent(12, "" + k);
                int l1 = 0;
                switch (j1) {
                    case 0:
                    default:
                        break;

                    case 1:
                        l1 = 373;
                        break;

                    case 2:
                        l1 = 374;
                        break;

                    case 3:
                        l1 = 375;
                        break;

                    case 4:
                        l1 = 376;
                        break;

                    case 5:
                        l1 = 377;
                        break;

                    case 6:
                        l1 = 378;
                        break;
                }
                // l1 stays 0 only for row 0, which never gets here because row 0 has no bonus.
                s = s + TextEngine.f_sc_getStringAsUTF8(l1);
            }
            return s;
        }
        return s;
    }

    // lists the per-element bonuses of the three kind items (slots 74, 75 and 76)

    private static String describeKinds(int i) {
        String s = "";
        // Elements 0-5 are tried in order and each non-zero bonus is joined with ", ".
        int j = 0;
        for (int k = 0; k < 6; k++) {
            if (isKindC(i)) {
                if ((j = kindOneBonus(i, k)) == 0) {
                    continue;
                }
                s = s + (s.length() <= 0 ? "" : ", ");
                // Element 5 of slot 75 is its rank, so it uses the rank text rather than an
                // element text.
                if (k == 5) {
                    TextEngine.f_sc_setContent(12, "" + j);
                    s = s + TextEngine.f_sc_getStringAsUTF8(372);
                } else {
                    TextEngine.f_sc_setContent(12, "" + j);
                    TextEngine.f_sc_setContent(13, TextEngine.f_sc_getStringAsUTF8(iconIndex(k)));
                    s = s + TextEngine.f_sc_getStringAsUTF8(371);
                }
                continue;
            }
            if (isKindA(i)) {
                if ((j = kindTwoBonus(i, k)) == 0) {
                    continue;
                }
                s = s + (s.length() <= 0 ? "" : ", ");
                TextEngine.f_sc_setContent(12, "" + j);
                TextEngine.f_sc_setContent(13, TextEngine.f_sc_getStringAsUTF8(iconIndex(k)));
                s = s + TextEngine.f_sc_getStringAsUTF8(370);
                continue;
            }
            if (isKindB(i)) {
                // Slot 76 never lists element 5.
                if ((j = kindThreeBonus(i, k)) == 0 || k >= 5) {
                    continue;
                }
                s = s + (s.length() <= 0 ? "" : ", ");
                s = s + "+" + j + " " + TextEngine.f_sc_getStringAsUTF8(162 + k);
            }
        }

        return s;
    }

    // sprite index of the icon shown next to an item's value; full selects the large set

    private static int spriteOf(int i, boolean full) {
        // Maps slots 41-45 (type 4) and 46-50 (type 7) to frame offsets: slot 43 gives order[2] =
        // 3, so frame 8 in the full layout or 30 in compact.
        int order[] = {
            0, 2, 3, 1, 4
        };
        switch (typeOf(i)) {
            case 0:
            case 5:
                return full ? 7 : 33;

            case 1:
            case 2:
                return full ? 24 : 36;

            case 3:
                return full ? 37 : 38;

            case 4:
                return (full ? 5 : 27) + order[slotOf(i) - 41];

            case 7:
                return (full ? 5 : 27) + order[slotOf(i) - 46];

            case 6:
        }
        return full ? 7 : 33;
    }

    // sprite set that holds the value icon of spriteOf


    private static int fontOf(int i, boolean full) {
        // Types 4 and 7 in the full layout draw from set 2; everything else from set 22.
        switch (typeOf(i)) {
            case 4:
            case 7:
                return full ? 2 : 22;
        }
        return 22;
    }


    private static int typeOf(int i) {
        // Special codes are type 0, like the damage slots. Other codes map by the category of
        // their slot: 1, 3 and 4 → 1; 2 → 2; 10 → 3; 11 → 4; 13 → 5; 12 → 7; 6, 7 and 8 → 8.
        int j = i < 10000 ? slotOf(i) : i;
        if (j >= 10000) {
            return 0;
        }
        switch (categoryOf(j)) {
            case 0:
                return 0;

            case 1:
            case 3:
            case 4:
                return 1;

            case 2:
                return 2;

            case 10:
                return 3;

            case 11:
                return 4;

            case 13:
                return 5;

            case 12:
                return 7;

            case 6:
            case 7:
            case 8:
                return 8;

            case 5:
            case 9:
        }
        return 6;
    }

    // returns the stat value for whatever visible bonus this cell should show.
    
    private static int valueOf(int i) {
        // Types 3, 4, 5 and 7 use bonusOf, type 1 bonusOfKind, type 2 effectValueOf and type 0
        // asks GameState for its score with the current mode; kind items (type 8) have no single
        // value.
        switch (typeOf(i)) {
            default:
                return 0;

            case 7:
            case 5:
            case 4:
            case 3:
                return bonusOf(i);

            case 1:
                return bonusOfKind(i);

            case 0:
                return GameState.getAssistedScore(i, mode);

            case 2:
                return effectValueOf(i);

            case 6:
            case 8:
                return 0;
        }
    }


    private static void applyEffect(int i) {
        int j;
        int l;
        // Plain items switch on their slot, specials on their full code; slots 0-37 and specials
        // not listed do nothing here.
        switch (i < 10000 ? slotOf(i) : i) {
            default:
                break;

            // Slots 38-40 restore the active player by the step bonus plus tier.
            case 38:
            case 39:
            case 40:
                j = bonusOf(i);
                Battle.restore(Battle.activePlayer, j);
                break;

            // Slots 41-45 raise one of the active player's mana values by the bonus; 42 and 43
            // raise the same index 2.
            case 41:
                j = bonusOf(i);
                Battle.raiseMana(Battle.activePlayer, 0, j);
                break;

            case 42:
                j = bonusOf(i);
                Battle.raiseMana(Battle.activePlayer, 2, j);
                break;

            case 44:
                j = bonusOf(i);
                Battle.raiseMana(Battle.activePlayer, 1, j);
                break;

            case 45:
                j = bonusOf(i);
                Battle.raiseMana(Battle.activePlayer, 4, j);
                break;

            case 43:
                j = bonusOf(i);
                Battle.raiseMana(Battle.activePlayer, 2, j);
                break;

            // Slots 46-50 each add a slot effect with its own flag: 1, 4, 8, 2 and 16.
            case 46:
                addSlot(i, 1);
                break;

            case 47:
                addSlot(i, 4);
                break;

            case 48:
                addSlot(i, 8);
                break;

            case 49:
                addSlot(i, 2);
                break;

            case 50:
                addSlot(i, 16);
                break;

            case 51:
            case 52:
            case 53:
                j = bonusOf(i);
                int k = turnsOf(i);
                // Lasts 2 × turns + 1. Slot 52 at tier 1 has 4 + 1 = 5 turns, so the effect
                // lasts 11.
                l = k * 2 + 1;
                l = Battle.addEffect(Battle.otherPlayer, 4, l, describeLines(i));
                Battle.setEffectValue(Battle.otherPlayer, l, j);
                Battle.setEffectValue(Battle.otherPlayer, l, 0);
                break;

            case 10005:
                // Takes 99% of the other player's hit points, rounded down: 250 gives 247.
                int j1 = Battle.hitPoints[Battle.otherPlayer];
                j = j1 * 99 / 100;
                Battle.damage(Battle.otherPlayer, j, true);
                break;

            case 10027:
                j = bonusOf(i);
                Battle.damage(Battle.otherPlayer, j, true);
                break;

            case 10014:
                j = bonusOf(i);
                // Adds effect 24 for one turn, then deals 9999 damage.
                l = Battle.addEffect(Battle.otherPlayer, 24, 1, describeLines(i));
                Battle.damage(Battle.otherPlayer, j, true);
                break;

            case 10007:
                // The durations are fixed per special item: 21, 8, 6, 6 and 12 turns here and
                // below, each with its own first value.
                l = Battle.addEffect(Battle.otherPlayer, 4, 6 + 15, describeLines(i));
                Battle.setEffectValue(Battle.otherPlayer, l, 1);
                Battle.setEffectValue(Battle.otherPlayer, l, 0);
                break;

            case 10016:
                l = Battle.addEffect(Battle.otherPlayer, 4, 6 + 2, describeLines(i));
                Battle.setEffectValue(Battle.otherPlayer, l, 3);
                Battle.setEffectValue(Battle.otherPlayer, l, 0);
                break;

            case 10020:
                l = Battle.addEffect(Battle.otherPlayer, 4, 6, describeLines(i));
                Battle.setEffectValue(Battle.otherPlayer, l, 1);
                Battle.setEffectValue(Battle.otherPlayer, l, 0);
                break;

            case 10025:
                l = Battle.addEffect(Battle.otherPlayer, 4, 6, describeLines(i));
                Battle.setEffectValue(Battle.otherPlayer, l, 2);
                Battle.setEffectValue(Battle.otherPlayer, l, 0);
                break;

            case 10024:
                l = Battle.addEffect(Battle.otherPlayer, 4, 6 + 6, describeLines(i));
                Battle.setEffectValue(Battle.otherPlayer, l, 1);
                Battle.setEffectValue(Battle.otherPlayer, l, 0);
                break;

            case 10002:
                // Effect 25 goes on the active player, not the target, and sets no values.
                l = Battle.addEffect(Battle.activePlayer, 25, 6 + 2, describeLines(i));
                break;
        }
    }


    private static void addSlot(int i, int j) {
        // Adds effect type 9 to the active player with the values 100, the bonus and the flag j,
        // in that order.
        int k = bonusOf(i);
        int l;
        // Lasts 2 × turns + 1 and carries 100, the bonus and the flag. Slot 47 at tier 2 has
        // bonus 3 + 2 = 5 and 10 + 2 = 12 turns, so it lasts 25.
        l = turnsOf(i) * 2 + 1;
        l = Battle.addEffect(Battle.activePlayer, 9, l, describeLines(i));
        Battle.setEffectValue(Battle.activePlayer, l, 100);
        Battle.setEffectValue(Battle.activePlayer, l, k);
        Battle.setEffectValue(Battle.activePlayer, l, j);
    }

    // weighted pick across one of the three pool tables. pool selector picks which one.

    private static int pickIndex(int i, int j) {
        int k = 0;
        // Sums the first i + 1 weights of the chosen pool; selector 0 picks pool0, 1 pool1,
        // anything else pool2.
        for (int l = 0; l <= i; l++) {
            int i1;
            int poolA[];
            int poolB[];
            int poolC[];
            i1 = k;
            poolA = pool0;
            poolB = pool1;
            poolC = pool2;
            k = i1 + (j != 0 ? j != 1 ? poolC[l] : poolB[l] : poolA[l]);
        }

        // Draws 1 to the total, then subtracts weights in order until it reaches 0 or less. pool0
        // with i = 2 totals 3100: a draw of 2700 leaves 200 after index 0 and goes below zero at
        // index 1, so 1 is returned.
        int k1 = 1 + ((GameCore.random.nextInt() & 0x7fffffff) % (k - 1 + 1));
        for (int j1 = 0; j1 <= i; j1++) {
            switch (j) {
                case 0:
                    k1 -= pool0[j1];
                    break;

                case 1:
                    k1 -= pool1[j1];
                    break;

                case 2:
                    k1 -= pool2[j1];
                    break;
            }
            if (k1 <= 0) {
                return j1;
            }
        }

        return -1;
    }

    // picks which items the player can see on the current screen.

    public static void rebuildCandidates() {
        // Phase 2 sets the count from the slot list and a limit of -1, so the loop below does not
        // run; phase 3 lists every index below the limit; other phases besides 0 list nothing.
        candidateCount = 0;
        candidates = new byte[34];
        // Type 6 in phase 0 checks all ten counters; type 7 uses actionFlag as its limit;
        // otherwise the inventory count is used.
        byte limit = phase == 0 && currentType == 6 ? (byte) 10 : GameState.inventoryCount;
        if (phase == 2) {
            candidateCount = slotCounts[currentSlot];
            limit = -1;
        }
        if (phase == 0 && currentType == 7) {
            limit = GameState.actionFlag;
        }
        for (int i = 0; i < limit; i++) {
            if (phase == 3) {
                candidates[candidateCount] = (byte) i;
                candidateCount++;
                continue;
            }
            if (phase != 0) {
                continue;
            }
            if (currentType == 6 || currentType == 7) {
                if (currentType == 6) {
                    // Only counters with a positive amount are listed.
                    if (GameState.counters[i] <= 0) {
                        continue;
                    }
                    candidates[candidateCount] = (byte) i;
                } else {
                    candidates[candidateCount] = (byte)GameState.scratchStats[i];
                }
                candidateCount++;
                continue;
            }
            int j = GameState.getItemLevel(i);
            // An item is listed when its level equals the type, or when its level is 50 or 51 and
            // the type is one of 2, 3, 50 and 51.
            if (j != currentType && (j != 50 && j != 51 || !isTypeCode(currentType))) {
                continue;
            }
            candidates[candidateCount] = (byte) i;
            candidateCount++;
        }

    }


    public static int removeFromSlot(int i, int j) {
        // i is the index within list j; the removed code is returned.
        short removed = slots[j][i];
        // An index inside the reserved tail shrinks the tail by one. With 5 entries and 2
        // reserved, removing index 3 leaves 1 reserved.
        if (i >= slotCounts[j] - reserved[j]) {
            reserved[j]--;
        }
        // Later entries shift down one place to close the gap.
        for (int k = i; k < slotCounts[j] - 1; k++) {
            slots[j][k] = slots[j][k + 1];
        }
        slotCounts[j]--;
        return removed;
    }


    public static boolean addToSlot(int i, int j) {
        // A full list of 50 rejects the code and returns false without changing anything.
        if (slotCounts[j] < 50) {
            slots[j][slotCounts[j]] = (short) i;
            slotCounts[j]++;
            return true;
        }
        return false;
    }

    // loads the random item table once: per entry an item code and a chance.

    public static void loadTable() {
        // A second call returns at once, so the data is read only once.
        if (randomTable != null) {
            return;
        }
        DataReader.open("ar", 38, TextEngine.AR_BLOCKS);
        byte data[] = DataReader.readEntry(37);
        DataReader.close();
        // The header is two bytes and only the first, the entry count, is read; each entry then
        // holds four shorts: slot, row, tier and chance.
        int i = 0;
        i++;
        short count = (short) (data[0] & 0xff);
        i++;
        randomTable = new short[count][2];
        for (int k = 0; k < count; k++) {
            short slot = ByteReader.readShort(data, i);
            i += 2;
            short row = ByteReader.readShort(data, i);
            i += 2;
            short tier = ByteReader.readShort(data, i);
            i += 2;

            // Stored as one packed code so codeToItem can decode it later.
            randomTable[k][0] = (short) encode(slot, row, tier);
            randomTable[k][1] = ByteReader.readShort(data, i);
            i += 2;
        }

    }

    // fills a slot's list from its part of the random table; slots 1, 2, 4 and 5 also
    // take over the reserved items of the slot before them.

    private static void refillSlot(int i) {
        // Unused entries are reset to -1 and the count to 0 before refilling.
        for (int j = 0; j < 50; j++) {
            slots[i][j] = -1;
        }

        slotCounts[i] = 0;
        // The list's entries start after the sizes of all earlier lists: list 2 starts at 14 + 15
        // = 29.
        int k = 0;
        for (int l = 0; l < i; l++) {
            k += poolSizes[l];
        }

        for (int i1 = k; i1 < k + poolSizes[i]; i1++) {
            // The roll is 0-100, so an entry is kept when the roll is below its chance: a chance
            // of 100 misses only on a roll of 100, 101 or more always keeps it.
            if ((0 + ((GameCore.random.nextInt() & 0x7fffffff) % 101)) < randomTable[i1][1]) {
                addToSlot(codeToItem(randomTable[i1][0]), i);
            }
        }

        // The previous list's reserved tail is copied onto the end; reserved for this list is not
        // changed here.
        if (i == 1 || i == 2 || i == 4 || i == 5) {
            int j1 = slotCounts[i - 1] - (reserved[i - 1]);
            for (int k1 = 0; k1 < reserved[i - 1]; k1++) {
                addToSlot(slots[i - 1][j1 + k1], i);
            }
        }
    }

    // opens the item list of slot i, filling it first when empty.

    public static void selectSlot(int i) {
        // phase is set to 2 before rebuildCandidates, which reads it to take the count from this
        // list.
        mode = 0;
        currentSlot = i;
        phase = 2;
        if (slotCounts[i] == 0) {
            refillSlot(i);
        }
        rebuildCandidates();
        GameCore.replaceScreen(39);
    }

    // rolls a stored code again at the current level.

    private static int codeToItem(int i) {
        // The stored slot is below 80 and not -1, so roll keeps it as given; only a row or tier of
        // 9 is rolled, at the level of the current save slot.
        int j = slotOf(i);
        int k = rowOf(i);
        int l = tierOf(i);
        return roll(j, -1, -1, GameState.levels[GameState.currentSlot], 0, k, l);
    }

}
