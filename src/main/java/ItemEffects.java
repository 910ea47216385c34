/*
 * Applies the effects of numbered items in a two-player tile battle, decides whether an item may
 * be cast and how eagerly, and draws an item's description and cost row. The effects read and
 * write static state in Battle: the tile grid, per-player stats in Battle.mana, hp, gold and
 * effect slots. They act for Battle.activePlayer against Battle.otherPlayer, so both must be set
 * before a call. applyGroupEffect is the public entry point; ids it has no case for go to
 * applyItemEffect, and ids that neither switch knows change nothing. Per-item costs and a
 * threshold come from itemStats, which getManaCosts, getItemStat, drawItemInfo and drawCosts all
 * read.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemEffects {
    public static int selectedItem = -1;
    /**
     * Only drawItemInfo writes this, and it only ever sets it to true, so the scroll text is set
     * up again for a new popup only if other code sets this back to false.
     */
    public static boolean infoDrawn = false;

    // Data
    public static byte[][] itemStats;                       // stats and costs

    // -----------------------------------------------------------------------
    // Item accessors
    // -----------------------------------------------------------------------

    public static int[] getManaCosts(int itemId) {
        // Copies into the shared array Battle.tmpRow rather than a new one, so a second call
        // overwrites the first result. A caller must use or copy the row before calling again.
        // Each byte is sign-extended to int.
        for (int i = 0; i < 5; i++)
            Battle.tmpRow[i] = itemStats[itemId][i];
        return Battle.tmpRow;
    }

    public static int getItemStat(int itemId, int mode) {
        // Mode 0 selects column 5 and any other mode selects column 6, the same choice
        // drawItemInfo and drawCosts make.
        return mode == 0 ? itemStats[itemId][5] : itemStats[itemId][6];
    }

    /**
     * Checks run in a fixed order: a -1 id, then effect kinds 16 or 17 among the player's first
     * ten effect entries, then Battle.lacksManaFor, and last the cooldown count. The first failure
     * returns false.
     */
    public static boolean canCastSpell(int playerIndex, int itemId) {
        if (itemId == -1) return false;
        // Blocked if any entry is 16 or 17
        for (int i = 0; i < 10; i++) {
            // Effect kinds 16 and 17 block casting. In this class, cases 33, 34, 109 and 119 add
            // kind 16 and case 43 adds kind 17.
            switch (Battle.effectKinds[playerIndex][i]) {
                case 16:
                case 17:
                    return false;
            }
        }
        if (Battle.lacksManaFor(playerIndex, itemId)) return false;
        // Not allowed while the slot's count is non-zero
        int slot = findSlot(playerIndex, itemId);
        // The cooldown is read from the row of Battle.activePlayer, while the slot was found in
        // the spells of playerIndex.
        if (Battle.spellCooldowns[Battle.activePlayer][slot] != 0) return false;
        return true;
    }

    /**
     * Searches the five spell slots in order and stops at the first match, so a duplicated id
     * reports its lowest slot. The result is -1 when the id is absent.
     */
    public static int findSlot(int playerIndex, int itemId) {
        int result = -1;
        for (int i = 0; i < 5; i++) {
            if (Battle.spells[playerIndex][i] == itemId) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Each id with a nonzero result here is one whose effect reads Battle.cursorRow and
     * Battle.cursorCol: 22, 71, 60, 70, 17, 30, 79, 100, 94, 104 and 101. Every other id returns
     * 0.
     */
    public static int getTargetMask(int itemId) {
        int group = 0;

        switch (itemId) {
            case 22:
            case 71:
                group = 31;
                break;

            case 60:
                group = 1;
                break;

            case 70:
                group = 4;
                break;

            case 17:
            case 30:
            case 79:
            case 100:
                group = -1;
                break;

            case 94:
            case 104:
                group = 15;
                break;

            case 101:
                group = 16;
                break;
        }
        return group;
    }

    /**
     * This method is reached only through the default branch of applyGroupEffect, so it runs only
     * for ids that applyGroupEffect has no case for.
     */
    private static void applyItemEffect(int itemId) {
        int targetPlayer;
        int amount;
        boolean targetSelf;

        // Cases that end with break fall through to the single Battle.damage call at the bottom
        // with targetPlayer, amount and targetSelf. Cases that return do all their own work.
        switch (itemId) {
            case 0:
                // Only adds to the caster's move bonus and returns, so no damage follows.
                Battle.moveBonus[Battle.activePlayer] += 2;
                return;

            case 6:
                // The opponent takes 3 here. The break then sends the caster through the shared
                // damage call for 1, so one cast deals 3 and costs 1.
                Battle.damage(Battle.otherPlayer, 3, false);
                targetPlayer = Battle.activePlayer;
                amount = 1;
                targetSelf = false;
                break;

            case 8: {
                // Removes up to six tiles. Each try draws a random start cell and walks forward,
                // wrapping at the end, until it meets a non-empty cell (anything but -1). On an
                // empty board each walk visits every cell once and removes nothing.
                int total = Battle.rows * Battle.cols;
                for (int count = 0; count < 6; count++) {
                    // The pattern lo + (nextInt() & 0x7FFFFFFF) % (hi - lo + 1), used throughout,
                    // draws from lo to hi inclusive. The mask clears the sign bit so the remainder
                    // is never negative. With 48 cells it gives 0 to 47. A range of size zero
                    // would throw ArithmeticException.
                    int idx = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (total - 1 - 0 + 1);
                    for (int i = 0; i < total; i++) {
                        int r = idx / Battle.cols;
                        int c = idx % Battle.cols;
                        if (Battle.tileGrid[r][c] != -1) {
                            Battle.removeTile(r, c);
                            break;
                        }
                        idx = (idx + 1) % total;
                    }
                }
                // refreshTiles runs once after all six removals rather than after each one.
                Battle.refreshTiles();
                return;
            }

            case 9: {
                // The count is taken before replaceTilesOf turns kinds 9 and 10 into -1, since
                // afterwards they would no longer be found. For example, 3 tiles of kind 9 and 2
                // of kind 10 heal 5.
                int count = Battle.countItem(9) + Battle.countItem(10);
                replaceTilesOf(9, -1);
                replaceTilesOf(10, -1);
                Battle.addHp(Battle.activePlayer, count);
                return;
            }

            case 10:
                Battle.addHp(Battle.activePlayer, 3);
                // Besides healing 3, this sets the caster's done flag, as several other cases do.
                Battle.doneFlags[Battle.activePlayer] = true;
                return;

            case 122:
                // Each call removes every tile of its kind and then refreshes, so the board is
                // refreshed twice, once per kind.
                removeTilesOf(9, true);
                removeTilesOf(10, true);
                return;

            case 22: {
                // The kind under the cursor is read before any tile changes. If the cursor cell is
                // empty, kind is -1 and replaceTilesOf turns every empty cell into kind 9.
                int kind = Battle.tileGrid[Battle.cursorRow][Battle.cursorCol];
                // Stat 0 is captured before the replace, so the done-flag test uses the value from
                // before the cast.
                int pts = Battle.mana[Battle.activePlayer][0];
                replaceTilesOf(kind, 9);
                if (pts >= 25)
                    Battle.doneFlags[Battle.activePlayer] = true;
                return;
            }

            case 23: {
                int cells = Battle.cols * Battle.rows;
                // One random scan for a tile of kind 18, turning the first one found into kind 10.
                // With no kind-18 tile nothing changes, but the done flag is still set.
                // getCastChance returns 0 for this id when no kind-18 tile exists.
                int idx = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (cells - 1 - 0 + 1);
                for (int i = 0; i < cells; i++) {
                    int r = idx / Battle.cols;
                    int c = idx % Battle.cols;
                    if (Battle.tileGrid[r][c] == 18) {
                        Battle.setTile(r, c, 10);
                        break;
                    }
                    idx = (idx + 1) % cells;
                }
                Battle.doneFlags[Battle.activePlayer] = true;
                return;
            }

            case 123: {
                int count = Battle.countItem(9) + Battle.countItem(10);
                // The kind 9 and 10 tiles are only counted here, not removed. For example, 4 such
                // tiles put a value of 40 on a kind-6 effect that lasts 10.
                int energy = 10 * count;
                int slot = Battle.addEffect(Battle.activePlayer, 6, 10, TextEngine.getString(4027));
                Battle.setEffectValue(Battle.activePlayer, slot, 0);
                Battle.setEffectValue(Battle.activePlayer, slot, energy);
                return;
            }

            case 24: {
                int count = Battle.countItem(2);
                // Heals 2 for each kind-2 tile and clears those tiles. For example, 7 tiles heal
                // 14. getCastChance gives 0 for this id when the caster is already at full hp.
                int amount2 = count * 2;
                replaceTilesOf(2, -1);
                Battle.addHp(Battle.activePlayer, amount2);
                return;
            }

            case 25: {
                int pts = Battle.mana[Battle.activePlayer][0];
                // Picks any cell, empty or not, and sets it to kind 10. The done flag depends on
                // stat 0 being at least 12 before the cast.
                int tr = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (Battle.rows - 1 - 0 + 1);
                int tc = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (Battle.cols - 1 - 0 + 1);
                Battle.setTile(tr, tc, 10);
                if (pts >= 12)
                    Battle.doneFlags[Battle.activePlayer] = true;
                return;
            }

            case 26:
                targetPlayer = Battle.otherPlayer;
                // Integer division halves the count of kind-0 tiles, so 7 tiles deal 3. The tiles
                // are cleared before the shared damage call at the end.
                amount = Battle.countItem(0) / 2;
                targetSelf = false;
                replaceTilesOf(0, -1);
                break;

            case 27: {
                // Adds a kind-6 effect to the caster for 6, with values 0 and then 50.
                int eff = Battle.addEffect(Battle.activePlayer, 6, 6, TextEngine.getString(3931));
                Battle.setEffectValue(Battle.activePlayer, eff, 0);
                Battle.setEffectValue(Battle.activePlayer, eff, 50);
                return;
            }

            case 28:
                // Zeroes the opponent's stat 1 by direct assignment rather than through addMana,
                // then turns every kind-3 tile into kind 1.
                Battle.mana[Battle.otherPlayer][1] = 0;
                replaceTilesOf(3, 1);
                return;

            case 29: {
                // Draws a random kind from 0 to 4 and removes every tile of that kind.
                int kind = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % 5;
                removeTilesOf(kind, true);
                return;
            }

            case 32:
                // Deals 6 to the opponent and adds 6 to the caster's stat 0.
                Battle.damage(Battle.otherPlayer, 6, false);
                Battle.addMana(Battle.activePlayer, 0, 6);
                return;

            case 33: {
                Battle.addEffect(Battle.otherPlayer, 16, 6, TextEngine.getString(3937));
                return;
            }

            case 34: {
                // Both players get a kind-16 effect for 4, which canCastSpell treats as blocking.
                // The opponent also gets a kind-4 effect with values 4 and then 0.
                Battle.addEffect(Battle.activePlayer, 16, 4, TextEngine.getString(3938));
                Battle.addEffect(Battle.otherPlayer, 16, 4, TextEngine.getString(3938));
                int eff = Battle.addEffect(Battle.otherPlayer, 4, 4, TextEngine.getString(3938));
                Battle.setEffectValue(Battle.otherPlayer, eff, 4);
                Battle.setEffectValue(Battle.otherPlayer, eff, 0);
                return;
            }

            case 35: {
                // Needs an item in the caster's equipped slot 3; with none it does nothing. A
                // positive score is dealt as two separate damage calls, whereas case 118 makes one
                // call for twice the score.
                int item = Battle.equipped[Battle.activePlayer][3];
                if (item == -1) return;
                int pts = GameState.getAssistedScore(item, Battle.activePlayer);
                if (pts > 0) {
                    Battle.damage(Battle.otherPlayer, pts, false);
                    Battle.damage(Battle.otherPlayer, pts, false);
                }
                return;
            }

            case 36: {
                // Picks a random column and removes its unlocked tiles from the bottom row up,
                // then one refresh follows. The break adds 8 damage to the opponent through the
                // shared call.
                int col = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (Battle.cols - 1 - 0 + 1);
                for (int row = Battle.rows - 1; row >= 0; row--) {
                    if (!Battle.isLockedTile(Battle.tileGrid[row][col]))
                        Battle.removeTile(row, col);
                }
                Battle.refreshTiles();
                targetPlayer = Battle.otherPlayer;
                amount = 8;
                targetSelf = false;
                break;
            }

            case 37:
                // Adds 10 gold to the caster, with no other effect.
                Battle.gold[Battle.activePlayer] += 10;
                return;

            case 38: {
                // The count of kind-8 tiles is taken before they are cleared and becomes gold, so
                // 6 tiles give 6 gold.
                int count = Battle.countItem(8);
                replaceTilesOf(8, -1);
                Battle.gold[Battle.activePlayer] += count;
                return;
            }

            case 39:
                targetPlayer = Battle.otherPlayer;
                // 999 is applied through the common Battle.damage call at the end of the switch.
                amount = 999;
                targetSelf = false;
                break;

            case 40: {
                // The damage equals the count of kind-2 tiles and is dealt before they are
                // cleared. getCastChance gives 0 for this id below 10 such tiles.
                int count = Battle.countItem(2);
                Battle.damage(Battle.otherPlayer, count, false);
                replaceTilesOf(2, -1);
                return;
            }

            case 41: {
                // Places up to 14 tiles of kind 2, only on cells whose tile mask shares a bit with
                // 251.
                placeRandomTiles(251, 2, 14);
                return;
            }

            case 42: {
                // A filter of -1 accepts any cell, so this places 3 tiles of kind 10 anywhere,
                // including over cells already filled.
                placeRandomTiles(-1, 3, 10);
                return;
            }

            case 43: {
                // Kind 17 is the other blocking kind tested by canCastSpell. The kind-18 effect
                // that comes with it gets values 3 and then 0, both lasting 7.
                Battle.addEffect(Battle.otherPlayer, 17, 7, TextEngine.getString(3947));
                int id = Battle.addEffect(Battle.otherPlayer, 18, 7, TextEngine.getString(3947));
                Battle.setEffectValue(Battle.otherPlayer, id, 3);
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                return;
            }

            case 44: {
                // Empties every unlocked cell with setTile(-1) and sets the done flag. Unlike the
                // removeTile cases, no refreshTiles follows.
                for (int r = 0; r < Battle.rows; r++) {
                    for (int c = 0; c < Battle.cols; c++) {
                        if (!Battle.isLockedTile(Battle.tileGrid[r][c]))
                            Battle.setTile(r, c, -1);
                    }
                }
                Battle.doneFlags[Battle.activePlayer] = true;
                return;
            }

            case 45: {
                // The value 45 on the kind-5 effect is what getCastChance tests to refuse a second
                // cast, and what case 129 tests to raise its amount from 5 to 10.
                int id = Battle.addEffect(Battle.otherPlayer, 5, 8, TextEngine.getString(3949));
                Battle.setEffectValue(Battle.otherPlayer, id, 45);
                id = Battle.addEffect(Battle.otherPlayer, 6, 8, TextEngine.getString(3949));
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                Battle.setEffectValue(Battle.otherPlayer, id, 100);
                return;
            }

            case 128: {
                // Gives the caster two effects lasting 24: kind 6 with values 50 and 0, and kind
                // 21 with values 0 and 5. It also sets the done flag.
                int id = Battle.addEffect(Battle.activePlayer, 6, 24, TextEngine.getString(4032));
                Battle.setEffectValue(Battle.activePlayer, id, 50);
                Battle.setEffectValue(Battle.activePlayer, id, 0);
                id = Battle.addEffect(Battle.activePlayer, 21, 24, TextEngine.getString(4032));
                Battle.setEffectValue(Battle.activePlayer, id, 0);
                Battle.setEffectValue(Battle.activePlayer, id, 5);
                Battle.doneFlags[Battle.activePlayer] = true;
                return;
            }

            case 48:
                // Turns kinds 0 and 1 into kind 4. getCastChance wants at least 8 of them
                // together.
                replaceTilesOf(0, 4);
                replaceTilesOf(1, 4);
                return;

            case 49: {
                // Adds a kind-4 effect to the opponent for 20, with values 1 and then 0.
                int id = Battle.addEffect(Battle.otherPlayer, 4, 20, TextEngine.getString(3953));
                Battle.setEffectValue(Battle.otherPlayer, id, 1);
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                return;
            }

            case 50: {
                // The second value stored is the opponent's player index, between the values 5 and
                // 3.
                int id = Battle.addEffect(Battle.activePlayer, 19, 6, TextEngine.getString(3954));
                Battle.setEffectValue(Battle.activePlayer, id, 5);
                Battle.setEffectValue(Battle.activePlayer, id, Battle.otherPlayer);
                Battle.setEffectValue(Battle.activePlayer, id, 3);
                return;
            }

            case 51: {
                // Adds a kind-5 effect lasting 3 with value 51, and a kind-34 effect lasting 7
                // with values -100 and 0. Case 86 removes the caster's own kind 5 and 34 effects.
                int id = Battle.addEffect(Battle.otherPlayer, 5, 3, TextEngine.getString(3955));
                Battle.setEffectValue(Battle.otherPlayer, id, 51);
                id = Battle.addEffect(Battle.otherPlayer, 34, 7, TextEngine.getString(3955));
                Battle.setEffectValue(Battle.otherPlayer, id, -100);
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                return;
            }

            case 53: {
                // The count of kind-3 tiles is taken before they are cleared. It becomes the
                // second value of a kind-8 effect on the caster, so 5 tiles give 5.
                int count = Battle.countItem(3);
                replaceTilesOf(3, -1);
                int id = Battle.addEffect(Battle.activePlayer, 8, 7, TextEngine.getString(3957));
                Battle.setEffectValue(Battle.activePlayer, id, 0);
                Battle.setEffectValue(Battle.activePlayer, id, count);
                return;
            }

            case 54: {  // clear a 3x3 area of tiles
                int r;
                int c;
                boolean anyCentre = false;
                // This pre-scan is what lets the redraw loop below end. It also keeps boards with
                // fewer than 3 rows or columns out of the loop, since then no interior cell exists
                // and the draw range would be zero.
                for (r = 1; r < Battle.rows - 1; r++) {
                    for (c = 1; c < Battle.cols - 1; c++) {
                        if (Battle.tileGrid[r][c] != -1) {
                            anyCentre = true;
                        }
                    }
                }
                if (!anyCentre) {
                    return;
                }
                do {
                    // The centre is drawn from rows 1 to rows-2 and columns 1 to cols-2, so all 9
                    // neighbour offsets stay in bounds. The loop redraws until the centre cell is
                    // not empty; with every centre cell empty nothing is cleared.
                    r = 1 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (Battle.rows - 2 - 1 + 1);
                    c = 1 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (Battle.cols - 2 - 1 + 1);
                } while (Battle.tileGrid[r][c] == -1);
                for (int i = 0; i < 9; i++)
                    Battle.removeTile(r + Battle.neighborOffsets[i][0], c + Battle.neighborOffsets[i][1]);
                Battle.refreshTiles();
                return;
            }

            case 55: {
                int id = Battle.addEffect(Battle.otherPlayer, 34, 11, TextEngine.getString(3959));
                // Adds a kind-34 effect to the opponent for 11, with values 0 and then -25.
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                Battle.setEffectValue(Battle.otherPlayer, id, -25);
                return;
            }

            case 56: {
                // 2 * stat binds before / 8, so a stat 4 of 20 gives 9 + 40 / 8 = 14 turns.
                int duration = 9 + 2 * Battle.mana[Battle.activePlayer][4] / 8;
                int id = Battle.addEffect(Battle.otherPlayer, 8, duration, TextEngine.getString(3960));
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                Battle.setEffectValue(Battle.otherPlayer, id, -4);
                return;
            }

            case 58:
                // Moves all of the caster's stat 3 into gold. The local amount is reused but the
                // case returns, so no damage call follows. getCastChance wants stat 3 to be at
                // least 5.
                amount = Battle.mana[Battle.activePlayer][3];
                Battle.gold[Battle.activePlayer] += amount;
                Battle.addMana(Battle.activePlayer, 3, -amount);
                return;

            case 59: {
                // This discarded draw still advances the shared generator, so removing it would
                // change every later random value.
                GameCore.random.nextInt();
                int total = Battle.cols * Battle.rows;
                int idx = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (total - 1 - 0 + 1);
                int idx2 = 0;
                int steps = 0;
                // Scans from a random cell until it finds a collectible tile. With none on the
                // board the scan stops after visiting every cell once.
                do {
                    int r = idx / Battle.cols;
                    int c = idx % Battle.cols;
                    int kind = Battle.tileGrid[r][c];
                    if (Battle.isCollectible(kind)) {
                        Battle.setTile(r, c, -1);
                        // The tile kind is used as a column of Battle.mana, so a collectible kind
                        // must be a valid stat index.
                        Battle.damage(Battle.otherPlayer, Battle.mana[Battle.otherPlayer][kind], false);
                        // idx2 marks a hit, so the loop stops after the first collectible tile. On
                        // a board of 48 cells it visits at most 48 cells.
                        idx2 = 1;
                    }
                    idx++;
                    idx %= total;
                } while (idx2 == 0 && ++steps < total);
                return;
            }

            case 60: {
                int foodCount = 0;
                // Only in-bounds cells around the cursor are tested. Each cell is checked for kind
                // 0 before it is removed, so the count reflects the board before the cast.
                for (int i = 0; i < 9; i++) {
                    int r = Battle.cursorRow + Battle.neighborOffsets[i][0];
                    int c = Battle.cursorCol + Battle.neighborOffsets[i][1];
                    if (r < 0 || r >= Battle.rows || c < 0 || c >= Battle.cols) continue;
                    if (Battle.tileGrid[r][c] == 0)
                        foodCount++;
                    Battle.removeTile(r, c);
                }
                Battle.refreshTiles();
                // Damage starts at 6 and doubles for each kind-0 tile beyond the first. A count of
                // 0 or 1 deals 6, a count of 3 deals 24, and a count of 9 deals 1536.
                int pts = 6;
                for (int i = 0; i < foodCount - 1; i++)
                    pts *= 2;
                targetPlayer = Battle.otherPlayer;
                amount = pts;
                targetSelf = false;
                break;
            }

            case 61:
                // Adds 5 to stats 0 through 3; stat 4 is left unchanged.
                Battle.addMana(Battle.activePlayer, 0, 5);
                Battle.addMana(Battle.activePlayer, 3, 5);
                Battle.addMana(Battle.activePlayer, 2, 5);
                Battle.addMana(Battle.activePlayer, 1, 5);
                return;

            case 121: {
                int pts = Battle.mana[Battle.activePlayer][0];
                // Spends all of stat 0 for 25 plus a quarter of it, so 30 deals 32. getCastChance
                // gives 0 for this id below 12.
                int damage = 25 + pts / 4;
                Battle.addMana(Battle.activePlayer, 0, -pts);
                targetPlayer = Battle.otherPlayer;
                amount = damage;
                targetSelf = false;
                break;
            }

            case 63:
                targetPlayer = Battle.otherPlayer;
                // Deals 8 plus a fifth of the caster's stat 1, so 17 deals 11. Stat 1 itself is
                // not spent.
                amount = 8 + Battle.mana[Battle.activePlayer][1] / 5;
                targetSelf = false;
                break;

            case 64: {
                // Gives 2 per kind-4 tile, and the tiles are cleared. With no such tile no effect
                // is added; otherwise a kind-6 effect of duration 0 carries the total.
                int pts = Battle.countItem(4);
                replaceTilesOf(4, -1);
                int energy = pts * 2;
                if (energy > 0) {
                    int id = Battle.addEffect(Battle.activePlayer, 6, 0, TextEngine.getString(3968));
                    Battle.setEffectValue(Battle.activePlayer, id, 0);
                    Battle.setEffectValue(Battle.activePlayer, id, energy);
                }
                return;
            }

            case 115: {
                // The kind-24 effect is not added when the opponent has kind 25. Kind 24 is what
                // raises case 130 from 5 to 30 damage and lets getCastChance return 100 for that
                // id.
                if (!Battle.hasEffect(Battle.otherPlayer, 25)) {
                    Battle.addEffect(Battle.otherPlayer, 24, 11, TextEngine.getString(4019));
                }
                targetPlayer = Battle.otherPlayer;
                amount = 10;
                targetSelf = false;
                break;
            }

            case 101: {
                int gainedEnergy = 0;
                // Clears the whole cursor column, then the cursor row. The row pass skips the
                // cursor column so the crossing cell is neither counted twice nor read after its
                // removal. Each kind-4 tile found is worth 6, so 3 of them deal 18.
                for (int r = 0; r < Battle.rows; r++) {
                    if (Battle.tileGrid[r][Battle.cursorCol] == 4)
                        gainedEnergy++;
                    Battle.removeTile(r, Battle.cursorCol);
                }
                for (int c = 0; c < Battle.cols; c++) {
                    if (c == Battle.cursorCol) continue;
                    if (Battle.tileGrid[Battle.cursorRow][c] == 4)
                        gainedEnergy++;
                    Battle.removeTile(Battle.cursorRow, c);
                }
                Battle.refreshTiles();
                amount = gainedEnergy * 6;
                targetPlayer = Battle.otherPlayer;
                targetSelf = false;
                break;
            }

            case 102: {
                // The count of kind-0 tiles is taken before they turn into kind 3. Each one adds 5
                // to a kind-6 effect on the caster lasting 20; with none, no effect is added.
                int pts = Battle.countItem(0);
                replaceTilesOf(0, 3);
                if (pts > 0) {
                    int id = Battle.addEffect(Battle.activePlayer, 6, 20, TextEngine.getString(4006));
                    Battle.setEffectValue(Battle.activePlayer, id, 0);
                    Battle.setEffectValue(Battle.activePlayer, id, pts * 5);
                }
                return;
            }

            case 103: {
                // For example, a stat 2 of 16 gives 12 cycles and a duration of 25.
                int cycles = 10 + Battle.mana[Battle.activePlayer][2] / 8;
                // The opponent's defense is added as a positive value to the caster and as its
                // negative to the opponent, for the same duration. Nothing happens when it is 0 or
                // less.
                int energy = Battle.getDefense(Battle.otherPlayer);
                if (energy > 0) {
                    int dur = cycles * 2 + 1;
                    int id = Battle.addEffect(Battle.activePlayer, 6, dur, TextEngine.getString(4007));
                    Battle.setEffectValue(Battle.activePlayer, id, 0);
                    Battle.setEffectValue(Battle.activePlayer, id, energy);
                    id = Battle.addEffect(Battle.otherPlayer, 6, dur, TextEngine.getString(4007));
                    Battle.setEffectValue(Battle.otherPlayer, id, 0);
                    Battle.setEffectValue(Battle.otherPlayer, id, -energy);
                }
                return;
            }

            case 104: {
                // The kind under the cursor is used as a column of Battle.mana, so the cursor cell
                // must hold a valid stat index. An empty cell gives -1 and throws
                // ArrayIndexOutOfBoundsException.
                int kind = Battle.tileGrid[Battle.cursorRow][Battle.cursorCol];
                // Half is taken with integer division and moved from the opponent to the caster,
                // so 7 moves 3.
                int half = Battle.mana[Battle.otherPlayer][kind] / 2;
                Battle.addMana(Battle.otherPlayer, kind, -half);
                Battle.addMana(Battle.activePlayer, kind, half);
                return;
            }

            case 105: {
                // Clears every collectible tile for 2 damage each. This is the one case that
                // passes true as the third argument of the shared damage call.
                int total = 0;
                for (int r = 0; r < Battle.rows; r++) {
                    for (int c = 0; c < Battle.cols; c++) {
                        if (Battle.isCollectible(Battle.tileGrid[r][c])) {
                            total += 2;
                            Battle.setTile(r, c, -1);
                        }
                    }
                }
                targetPlayer = Battle.otherPlayer;
                amount = total;
                targetSelf = true;
                break;
            }

            case 106:
                // Deals a flat 20 to the opponent through the shared damage call.
                targetPlayer = Battle.otherPlayer;
                amount = 20;
                targetSelf = false;
                break;

            case 107: {
                // Adds a kind-9 effect to the opponent for 17, with values 50, 0 and 1.
                int id = Battle.addEffect(Battle.otherPlayer, 9, 17, TextEngine.getString(4011));
                Battle.setEffectValue(Battle.otherPlayer, id, 50);
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                Battle.setEffectValue(Battle.otherPlayer, id, 1);
                return;
            }

            case 108: {
                // Adds a kind-23 effect to the caster for 21, with a single value of 0.
                int id = Battle.addEffect(Battle.activePlayer, 23, 21, TextEngine.getString(4012));
                Battle.setEffectValue(Battle.activePlayer, id, 0);
                return;
            }

            case 109: {
                // Deals 40, then blocks the opponent's casting with a kind-16 effect for 2.
                Battle.damage(Battle.otherPlayer, 40, false);
                Battle.addEffect(Battle.otherPlayer, 16, 2, TextEngine.getString(4013));
                return;
            }

            case 110: {
                // Adds a kind-4 effect to the opponent for 11, with values 10 and then 0.
                int id = Battle.addEffect(Battle.otherPlayer, 4, 11, TextEngine.getString(4014));
                Battle.setEffectValue(Battle.otherPlayer, id, 10);
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                return;
            }

            case 111: {
                // Same kind-4 pattern as the case above, but with duration 201 and first value 3.
                int id = Battle.addEffect(Battle.otherPlayer, 4, 201, TextEngine.getString(4015));
                Battle.setEffectValue(Battle.otherPlayer, id, 3);
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                return;
            }

            case 112: {
                // The opponent's stat 0 is read once, before it is drained. The opponent then
                // takes that much damage and the caster heals the same amount.
                int pts = Battle.mana[Battle.otherPlayer][0];
                Battle.addMana(Battle.otherPlayer, 0, -pts);
                Battle.damage(Battle.otherPlayer, pts, false);
                Battle.addHp(Battle.activePlayer, pts);
                return;
            }

            case 113: {
                // Damage is 3 plus the caster's stat 4, and the whole sum is subtracted from that
                // stat, which is 3 more than it held. A stat of 10 deals 13 and subtracts 13.
                int mana = 3 + Battle.mana[Battle.activePlayer][4];
                Battle.damage(Battle.otherPlayer, mana, false);
                Battle.addMana(Battle.activePlayer, 4, -mana);
                return;
            }

            case 114: {
                // Reads all five of the opponent's stats first, deals 3 * total / 10, then
                // subtracts each stat's own value. A total of 47 deals 14.
                int a0 = Battle.mana[Battle.otherPlayer][3];
                int a1 = Battle.mana[Battle.otherPlayer][0];
                int a2 = Battle.mana[Battle.otherPlayer][1];
                int a3 = Battle.mana[Battle.otherPlayer][2];
                int a4 = Battle.mana[Battle.otherPlayer][4];
                int total = a0 + a1 + a2 + a3 + a4;
                total = 3 * total / 10;
                Battle.damage(Battle.otherPlayer, total, false);
                Battle.addMana(Battle.otherPlayer, 0, -a1);
                Battle.addMana(Battle.otherPlayer, 1, -a2);
                Battle.addMana(Battle.otherPlayer, 2, -a3);
                Battle.addMana(Battle.otherPlayer, 3, -a0);
                Battle.addMana(Battle.otherPlayer, 4, -a4);
                return;
            }

            case 116:
                // hp is written directly here, so the opponent's dirty bit is set by hand: 1 for
                // player 0, 2 for player 1.
                Battle.hp[Battle.otherPlayer] = 0;
                Battle.dirtyFlags |= (Battle.otherPlayer == 0 ? 1 : 2);
                return;

            case 117: {
                // Adds two effects to the opponent for 6: kind 4 with values 5 and 0, and kind 34
                // with values -50 and 0.
                int id = Battle.addEffect(Battle.otherPlayer, 4, 6, TextEngine.getString(4021));
                Battle.setEffectValue(Battle.otherPlayer, id, 5);
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                id = Battle.addEffect(Battle.otherPlayer, 34, 6, TextEngine.getString(4021));
                Battle.setEffectValue(Battle.otherPlayer, id, -50);
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                return;
            }

            case 118: {
                // Like case 35, but makes a single damage call for twice the assisted score.
                int item = Battle.equipped[Battle.activePlayer][3];
                if (item == -1) return;
                int pts = GameState.getAssistedScore(item, Battle.activePlayer);
                if (pts > 0) {
                    Battle.damage(Battle.otherPlayer, 2 * pts, false);
                }
                return;
            }

            case 119: {
                // Damage is 20 minus the opponent's stat 2, but never below 1. Stat 8 deals 12 and
                // stat 25 deals 1. The kind-16 effect then blocks casting for 2.
                int stat = Battle.mana[Battle.otherPlayer][2];
                int dmg;
                if (20 - stat >= 1)
                    dmg = 20 - stat;
                else
                    dmg = 1;
                Battle.damage(Battle.otherPlayer, dmg, false);
                Battle.addEffect(Battle.otherPlayer, 16, 2, TextEngine.getString(4023));
                return;
            }

            case 120: {
                // The row is drawn from 0 to rows-2 and the column from 1 to cols-1. That keeps
                // all four cells of the 2x2 block, to the right and below, inside the grid. With 8
                // rows, r runs from 0 to 6.
                int r = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (Battle.rows - 2 - 0 + 1);
                int c = 1 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (Battle.cols - 1 - 1 + 1);
                Battle.setTile(r, c, 0);
                Battle.setTile(r + 1, c, 0);
                Battle.setTile(r, c - 1, 0);
                Battle.setTile(r + 1, c - 1, 0);
                return;
            }

            case 124: {
                // Adds a kind-4 effect to the opponent with duration 0, with values 2 and then 0.
                int id = Battle.addEffect(Battle.otherPlayer, 4, 0, TextEngine.getString(4028));
                Battle.setEffectValue(Battle.otherPlayer, id, 2);
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                return;
            }

            case 126: {
                // Adds a kind-4 effect to the opponent for 20, with values 6 and then 0.
                int id = Battle.addEffect(Battle.otherPlayer, 4, 20, TextEngine.getString(4030));
                Battle.setEffectValue(Battle.otherPlayer, id, 6);
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                return;
            }

            case 125: {
                // Picks a random stat from 0 to 4. The opponent takes its full value, the caster
                // takes half, and then the stat is drained. A value of 9 deals 9 and 4.
                int idx = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % 5;
                int pts = Battle.mana[Battle.otherPlayer][idx];
                Battle.damage(Battle.otherPlayer, pts, false);
                Battle.damage(Battle.activePlayer, pts / 2, false);
                Battle.addMana(Battle.otherPlayer, idx, -pts);
                return;
            }

            case 127: {
                // Heals the caster by twice the opponent's stat 4, then drains that stat.
                // getCastChance wants it to be at least 10.
                int mana = Battle.mana[Battle.otherPlayer][4];
                Battle.addHp(Battle.activePlayer, 2 * mana);
                Battle.addMana(Battle.otherPlayer, 4, -mana);
                return;
            }

            case 129: {
                int amount2 = 5;
                // The value 45 tested here is the one case 45 stores on its kind-5 effect.
                if (Battle.hasEffectValue(Battle.otherPlayer, 5, 0, 45))
                    amount2 = 10;
                int id = Battle.addEffect(Battle.otherPlayer, 4, 8, TextEngine.getString(4033));
                Battle.setEffectValue(Battle.otherPlayer, id, amount2);
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                return;
            }

            case 130: {
                int amount2 = 5;
                // Case 115 adds the kind-24 effect tested here.
                if (Battle.hasEffect(Battle.otherPlayer, 24))
                    amount2 = 30;
                targetPlayer = Battle.otherPlayer;
                amount = amount2;
                targetSelf = false;
                break;
            }

            case 131: {
                // Adds a kind-22 effect to the caster for 21, with two values of 0.
                int id = Battle.addEffect(Battle.activePlayer, 22, 21, TextEngine.getString(4035));
                Battle.setEffectValue(Battle.activePlayer, id, 0);
                Battle.setEffectValue(Battle.activePlayer, id, 0);
                return;
            }

            case 132:
                // Deals 999 through the shared damage call, the same as case 39.
                targetPlayer = Battle.otherPlayer;
                amount = 999;
                targetSelf = false;
                break;

            default:
                // Ids with no case return here, so they do nothing, not even damage.
                return;
        }

        // Only break paths reach this call. Java's definite-assignment rule forces every break
        // path to set targetPlayer, amount and targetSelf.
        Battle.damage(targetPlayer, amount, targetSelf);
    }

    /**
     * count and amount are scratch values shared by the cases. Cases 47, 62, 65, 67, 75 and 76
     * double their result for each of three conditions, up to eight times: the caster has kind 10
     * with value 46 (set by case 46), the opponent has any kind-5 effect, or the opponent has kind
     * 11 with value 69 (set by case 69). For example, 6 tiles with all three conditions give 48.
     */
    public static void applyGroupEffect(int groupType) {
        int count;
        int amount;
        switch (groupType) {
            case 1:
                // Deals half the count of kind-0 tiles but leaves the tiles in place, unlike case
                // 26. getCastChance wants at least 5 of them.
                count = Battle.countItem(0);
                amount = count / 2;
                Battle.damage(Battle.otherPlayer, amount, false);
                return;

            case 2: {
                // The count is quartered, so 11 tiles give 2. No effect is added when the result
                // is 0.
                count = Battle.countItem(0);
                replaceTilesOf(0, -1);
                amount = count / 4;
                if (amount > 0) {
                    int id = Battle.addEffectFlagged(Battle.activePlayer, 8, 0, TextEngine.getString(3906), true);
                    Battle.setEffectValue(Battle.activePlayer, id, 0);
                    Battle.setEffectValue(Battle.activePlayer, id, amount);
                }
                return;
            }

            case 3:
                // Places up to 14 tiles of kind 0 on cells whose tile mask shares a bit with
                // 16254.
                placeRandomTiles(16254, 0, 14);
                return;

            case 4:  // reduce all enemy stats by 10
                for (int i = 0; i < 5; i++)
                    Battle.addMana(Battle.otherPlayer, i, -10);
                return;

            case 5:
                // Deals 3 and sets the done flag. getCastChance always returns 100 for this id.
                Battle.damage(Battle.otherPlayer, 3, false);
                Battle.doneFlags[Battle.activePlayer] = true;
                return;

            case 7: {
                // Same scheme as case 64, but with kind 3, for 2 per tile on a kind-6 effect.
                int pts = Battle.countItem(3);
                replaceTilesOf(3, -1);
                int energy = pts * 2;
                if (energy > 0) {
                    int id = Battle.addEffect(Battle.activePlayer, 6, 0, TextEngine.getString(3911));
                    Battle.setEffectValue(Battle.activePlayer, id, 0);
                    Battle.setEffectValue(Battle.activePlayer, id, energy);
                }
                return;
            }

            case 11: {
                // Kind 9 and 10 tiles give 1 plus a fifth of their count, and the effect lasts
                // twice that: 12 tiles give 3 and a duration of 6. The kind-5 effect this adds
                // counts toward the damage doubling described at the top of this method.
                int ones = Battle.countItem(9) + Battle.countItem(10);
                amount = 1 + ones / 5;
                replaceTilesOf(9, -1);
                replaceTilesOf(10, -1);
                int id = Battle.addEffect(Battle.otherPlayer, 5, 2 * amount, TextEngine.getString(3915));
                Battle.setEffectValue(Battle.otherPlayer, id, 11);
                return;
            }

            case 12: {
                // Adds a kind-6 effect to the opponent for 7, with values -75 and 0, sets the done
                // flag, and marks the opponent's dirty bit.
                int id = Battle.addEffect(Battle.otherPlayer, 6, 7, TextEngine.getString(3916));
                Battle.setEffectValue(Battle.otherPlayer, id, -75);
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                Battle.doneFlags[Battle.activePlayer] = true;
                Battle.dirtyFlags |= (Battle.otherPlayer == 0 ? 1 : 2);
                return;
            }

            case 13:
                // Moves the count of kind-2 tiles into the caster's stat 0 and clears those tiles.
                count = Battle.countItem(2);
                replaceTilesOf(2, -1);
                amount = count;
                Battle.addMana(Battle.activePlayer, 0, amount);
                return;

            case 76: {
                // The base is 2 per kind-4 tile, or 4 when the caster has the kind-10 effect with
                // value 46, and then the two opponent-side doublings apply. Six tiles with base 4
                // and an opponent kind-5 effect deal 48.
                count = Battle.countItem(4);
                amount = 2;
                if (Battle.hasEffectValue(Battle.activePlayer, 10, 0, 46))
                    amount = 4;
                if (Battle.hasEffect(Battle.otherPlayer, 5))
                    amount *= 2;
                if (Battle.hasEffectValue(Battle.otherPlayer, 11, 0, 69))
                    amount *= 2;
                amount *= count;
                replaceTilesOf(4, -1);
                Battle.damage(Battle.otherPlayer, amount, false);
                return;
            }

            case 77: {
                // Gives 5 per kind-4 tile as a kind-6 effect on the caster, so 6 tiles give 30. No
                // effect is added when there are no such tiles.
                count = Battle.countItem(4);
                replaceTilesOf(4, -1);
                amount = count * 5;
                if (amount > 0) {
                    int id = Battle.addEffect(Battle.activePlayer, 6, 0, TextEngine.getString(3981));
                    Battle.setEffectValue(Battle.activePlayer, id, 0);
                    Battle.setEffectValue(Battle.activePlayer, id, amount);
                }
                return;
            }

            case 87:
                // Turns every kind-1 tile into kind 8.
                replaceTilesOf(1, 8);
                return;

            case 14: {
                // Adds a kind-7 effect to the caster for 1, with values 0, 50 and 1, and sets the
                // done flag.
                int eff = Battle.addEffect(Battle.activePlayer, 7, 1, TextEngine.getString(3918));
                Battle.setEffectValue(Battle.activePlayer, eff, 0);
                Battle.setEffectValue(Battle.activePlayer, eff, 50);
                Battle.setEffectValue(Battle.activePlayer, eff, 1);
                Battle.doneFlags[Battle.activePlayer] = true;
                return;
            }

            case 15: {
                // Stat 0 is read before the three kind-10 tiles are placed, and the done flag
                // depends on that earlier value being at least 25.
                int pts = Battle.mana[Battle.activePlayer][0];
                placeRandomTiles(-1, 10, 3);
                if (pts >= 25)
                    Battle.doneFlags[Battle.activePlayer] = true;
                return;
            }

            case 16: {
                // Missing hp is divided by 25, so a max of 200 with 120 hp gives 3. Unlike case 2,
                // the effect is added even when the result is 0.
                amount = (Battle.maxHp[Battle.activePlayer] - Battle.hp[Battle.activePlayer]) / 25;
                int id = Battle.addEffectFlagged(Battle.activePlayer, 8, 0, TextEngine.getString(3920), true);
                Battle.setEffectValue(Battle.activePlayer, id, 0);
                Battle.setEffectValue(Battle.activePlayer, id, amount);
                Battle.doneFlags[Battle.activePlayer] = true;
                return;
            }

            case 17: {
                // Deals 8, then removes the tiles in the in-bounds 3x3 area around the cursor,
                // with one refresh at the end.
                Battle.damage(Battle.otherPlayer, 8, false);
                int i = 0;
                while (i < 9) {
                    int r = Battle.cursorRow + Battle.neighborOffsets[i][0];
                    int c = Battle.cursorCol + Battle.neighborOffsets[i][1];
                    if (r >= 0 && r < Battle.rows && c >= 0 && c < Battle.cols)
                        Battle.removeTile(r, c);
                    i++;
                }
                Battle.refreshTiles();
                return;
            }

            case 18: {
                // Adds a kind-8 effect to the caster for 13, with values 100 and then 0.
                int id = Battle.addEffect(Battle.activePlayer, 8, 13, TextEngine.getString(3922));
                Battle.setEffectValue(Battle.activePlayer, id, 100);
                Battle.setEffectValue(Battle.activePlayer, id, 0);
                return;
            }

            case 19:
                // Deals 10, then removes the last two columns of every row before one refresh.
                Battle.damage(Battle.otherPlayer, 10, false);
                for (int r = 0; r < Battle.rows; r++) {
                    Battle.removeTile(r, Battle.cols - 1);
                    Battle.removeTile(r, Battle.cols - 2);
                }
                Battle.refreshTiles();
                return;

            case 20: {
                // Adds a kind-20 effect to the caster for 13, with values 25 and then 0.
                int id = Battle.addEffect(Battle.activePlayer, 20, 13, TextEngine.getString(3924));
                Battle.setEffectValue(Battle.activePlayer, id, 25);
                Battle.setEffectValue(Battle.activePlayer, id, 0);
                return;
            }

            case 21:
                // Adds 50 gold to the caster and sets the done flag.
                Battle.gold[Battle.activePlayer] += 50;
                Battle.doneFlags[Battle.activePlayer] = true;
                return;

            case 46: {
                // Stat 4 is captured before the effect is added. The first value, 46, is what the
                // damage doubling, case 73 and the refusal in getCastChance test for. The done
                // flag is set only when stat 4 was 13 or less.
                int stat = Battle.mana[Battle.activePlayer][4];
                int id = Battle.addEffect(Battle.activePlayer, 10, 0, TextEngine.getString(3950));
                Battle.setEffectValue(Battle.activePlayer, id, 46);
                Battle.setEffectValue(Battle.activePlayer, id, 4);
                Battle.setEffectValue(Battle.activePlayer, id, 0);
                Battle.setEffectValue(Battle.activePlayer, id, 100);
                Battle.setEffectValue(Battle.activePlayer, id, 2);
                if (stat <= 13)
                    Battle.doneFlags[Battle.activePlayer] = true;
                return;
            }

            case 52:
                // The overflow branch fires only when stat 0 exactly equals its cap after the +4.
                // With a cap of 20 and a stat of 16, the opponent takes 20 and loses 10, and the
                // early return skips the done flag and dirty bit.
                Battle.addMana(Battle.otherPlayer, 0, 4);
                if (Battle.mana[Battle.otherPlayer][0] == Battle.manaCap[Battle.otherPlayer][0]) {
                    Battle.damage(Battle.otherPlayer, Battle.manaCap[Battle.otherPlayer][0], false);
                    Battle.addMana(Battle.otherPlayer, 0, -Battle.manaCap[Battle.otherPlayer][0] / 2);
                    return;
                }
                Battle.doneFlags[Battle.activePlayer] = true;
                Battle.dirtyFlags |= (Battle.otherPlayer == 0 ? 1 : 2);
                return;

            case 47: {
                // Kind-2 tiles become kind 4, which cases 76 and 77 later count.
                amount = count = Battle.countItem(2);
                int mult = 1;
                if (Battle.hasEffectValue(Battle.activePlayer, 10, 0, 46))
                    mult = 2;
                if (Battle.hasEffect(Battle.otherPlayer, 5))
                    mult *= 2;
                if (Battle.hasEffectValue(Battle.otherPlayer, 11, 0, 69))
                    mult *= 2;
                amount *= mult;
                replaceTilesOf(2, 4);
                Battle.damage(Battle.otherPlayer, amount, false);
                return;
            }

            case 57:
                // Adds a kind-11 effect to the opponent for 6 and stores no values.
                Battle.addEffect(Battle.otherPlayer, 11, 6, TextEngine.getString(3961));
                return;

            case 62: {
                // Same doubling scheme, counting kind-0 tiles and turning them into kind 4.
                // getCastChance wants at least 6.
                amount = count = Battle.countItem(0);
                int mult = 1;
                if (Battle.hasEffectValue(Battle.activePlayer, 10, 0, 46))
                    mult = 2;
                if (Battle.hasEffect(Battle.otherPlayer, 5))
                    mult *= 2;
                if (Battle.hasEffectValue(Battle.otherPlayer, 11, 0, 69))
                    mult *= 2;
                amount *= mult;
                replaceTilesOf(0, 4);
                Battle.damage(Battle.otherPlayer, amount, false);
                return;
            }

            case 65: {
                // Same doubling scheme for kind-1 tiles, which also become kind 4.
                amount = count = Battle.countItem(1);
                int mult = 1;
                if (Battle.hasEffectValue(Battle.activePlayer, 10, 0, 46))
                    mult = 2;
                if (Battle.hasEffect(Battle.otherPlayer, 5))
                    mult *= 2;
                if (Battle.hasEffectValue(Battle.otherPlayer, 11, 0, 69))
                    mult *= 2;
                amount *= mult;
                replaceTilesOf(1, 4);
                Battle.damage(Battle.otherPlayer, amount, false);
                return;
            }

            case 66: {
                // Adds a kind-9 effect to the opponent for 8, with values 0, 1 and 63.
                int id = Battle.addEffect(Battle.otherPlayer, 9, 8, TextEngine.getString(3970));
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                Battle.setEffectValue(Battle.otherPlayer, id, 1);
                Battle.setEffectValue(Battle.otherPlayer, id, 63);
                return;
            }

            case 67: {
                // Same doubling scheme for kind-3 tiles, which also become kind 4.
                amount = count = Battle.countItem(3);
                int mult = 1;
                if (Battle.hasEffectValue(Battle.activePlayer, 10, 0, 46))
                    mult = 2;
                if (Battle.hasEffect(Battle.otherPlayer, 5))
                    mult *= 2;
                if (Battle.hasEffectValue(Battle.otherPlayer, 11, 0, 69))
                    mult *= 2;
                amount *= mult;
                replaceTilesOf(3, 4);
                Battle.damage(Battle.otherPlayer, amount, false);
                return;
            }

            case 68:
                // Adds 5 to the caster's stat 4 and sets the done flag.
                Battle.addMana(Battle.activePlayer, 4, 5);
                Battle.doneFlags[Battle.activePlayer] = true;
                return;

            case 69: {
                // Lasts twice 4 plus an eighth of stat 3, so 17 gives 12. The stored 69 is the
                // value the damage doubling looks for.
                int steps = 4 + Battle.mana[Battle.activePlayer][3] / 8;
                int dur = steps * 2;
                int id = Battle.addEffect(Battle.otherPlayer, 11, dur, TextEngine.getString(3973));
                Battle.setEffectValue(Battle.otherPlayer, id, 69);
                Battle.doneFlags[Battle.activePlayer] = true;
                return;
            }

            case 70: {
                // The 3x3 area is counted and cleared as in case 60. Each kind-2 tile found adds
                // -25 to a kind-6 effect and -1 to a kind-8 effect on the opponent, both lasting
                // 21. With no such tile, both effects are still added with values of 0.
                int potions = 0;
                for (int i = 0; i < 9; i++) {
                    int r = Battle.cursorRow + Battle.neighborOffsets[i][0];
                    int c = Battle.cursorCol + Battle.neighborOffsets[i][1];
                    if (r < 0 || r >= Battle.rows || c < 0 || c >= Battle.cols) continue;
                    if (Battle.tileGrid[r][c] == 2)
                        potions++;
                    Battle.removeTile(r, c);
                }
                Battle.refreshTiles();
                int id = Battle.addEffect(Battle.otherPlayer, 6, 21, TextEngine.getString(3974));
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                Battle.setEffectValue(Battle.otherPlayer, id, -25 * potions);
                id = Battle.addEffect(Battle.otherPlayer, 8, 21, TextEngine.getString(3974));
                Battle.setEffectValue(Battle.otherPlayer, id, 0);
                Battle.setEffectValue(Battle.otherPlayer, id, -1 * potions);
                return;
            }

            case 71: {
                // The cursor kind is read before setTile clears the cell, and it must be a valid
                // Battle.mana column. Half the opponent's stat of that kind is removed, so 9
                // removes 4.
                int typeId = Battle.tileGrid[Battle.cursorRow][Battle.cursorCol];
                amount = Battle.mana[Battle.otherPlayer][typeId] / 2;
                Battle.setTile(Battle.cursorRow, Battle.cursorCol, -1);
                Battle.addMana(Battle.otherPlayer, typeId, -amount);
                Battle.doneFlags[Battle.activePlayer] = true;
                Battle.dirtyFlags |= (Battle.otherPlayer == 0 ? 1 : 2);
                return;
            }

            case 72: {
                // Puts a kind-5 effect with value 72 on the opponent and a kind-7 effect with
                // values 0 and 100 on the caster, both lasting 6.
                int id = Battle.addEffect(Battle.otherPlayer, 5, 6, TextEngine.getString(3976));
                Battle.setEffectValue(Battle.otherPlayer, id, 72);
                id = Battle.addEffect(Battle.activePlayer, 7, 6, TextEngine.getString(3976));
                Battle.setEffectValue(Battle.activePlayer, id, 0);
                Battle.setEffectValue(Battle.activePlayer, id, 100);
                return;
            }

            case 73: {
                // With max hp 100 and hp 70, 30 hp is missing. A stat 3 of 20 doubled to 40 spends
                // 20 and heals 30. The stat is lowered by direct subtraction rather than through
                // addMana.
                amount = Battle.maxHp[Battle.activePlayer] - Battle.hp[Battle.activePlayer];
                int spare = Battle.mana[Battle.activePlayer][3];
                if (Battle.hasEffectValue(Battle.activePlayer, 10, 0, 46))
                    spare *= 2;
                // The mana spent is capped by the HP missing. The recovery uses the possibly
                // doubled value, under the same cap.
                int use = Battle.mana[Battle.activePlayer][3] <= amount ? Battle.mana[Battle.activePlayer][3]
                        : amount;
                int recover = spare <= amount ? spare : amount;
                Battle.addHp(Battle.activePlayer, recover);
                Battle.mana[Battle.activePlayer][3] -= use;
                return;
            }

            case 74: {
                // Needs an item in equipped slot 3, which is handed to ItemData.useItem.
                int item = Battle.equipped[Battle.activePlayer][3];
                if (item == -1) return;
                ItemData.useItem(item);
                return;
            }

            case 75: {
                // Needs both slots 2 and 3 to be filled. Their two assisted scores are summed,
                // doubled as described at the top, and dealt only when positive.
                int slotA = Battle.equipped[Battle.activePlayer][2];
                int slotB = Battle.equipped[Battle.activePlayer][3];
                if (slotA == -1 || slotB == -1) return;
                count = GameState.getAssistedScore(slotA, Battle.activePlayer)
                        + GameState.getAssistedScore(slotB, Battle.activePlayer);
                int mult = 1;
                if (Battle.hasEffectValue(Battle.activePlayer, 10, 0, 46))
                    mult = 2;
                if (Battle.hasEffect(Battle.otherPlayer, 5))
                    mult *= 2;
                if (Battle.hasEffectValue(Battle.otherPlayer, 11, 0, 69))
                    mult *= 2;
                count *= mult;
                if (count > 0)
                    Battle.damage(Battle.otherPlayer, count, false);
                return;
            }

            case 78: {
                // Defense is read before spendDefense runs, so 12 defense deals 3 and then gets
                // spent.
                amount = 1 + Battle.getDefense(Battle.activePlayer) / 5;
                Battle.damage(Battle.otherPlayer, amount, false);
                Battle.spendDefense(Battle.activePlayer);
                return;
            }

            case 79:
                // Sets the cursor cell to kind 8, whatever it held.
                Battle.setTile(Battle.cursorRow, Battle.cursorCol, 8);
                return;

            case 82: {
                // Duration is 2 * (5 + stat 1 / 6) + 1, so a stat of 13 gives 15.
                int stat = 5 + Battle.mana[Battle.activePlayer][1] / 6;
                int id = Battle.addEffect(Battle.activePlayer, 12, stat * 2 + 1, TextEngine.getString(3986));
                Battle.setEffectValue(Battle.activePlayer, id, 75);
                Battle.doneFlags[Battle.activePlayer] = true;
                return;
            }

            case 84: {
                // Like case 82 but based on stat 2. The last value stored is the opponent's index.
                int stat = 5 + Battle.mana[Battle.activePlayer][2] / 6;
                int id = Battle.addEffect(Battle.activePlayer, 13, stat * 2 + 1, TextEngine.getString(3988));
                Battle.setEffectValue(Battle.activePlayer, id, 0);
                Battle.setEffectValue(Battle.activePlayer, id, 5);
                Battle.setEffectValue(Battle.activePlayer, id, Battle.otherPlayer);
                return;
            }

            case 86: {
                // Lasts twice 8 plus a sixth of stat 1. It then removes the caster's kind-5 and
                // kind-34 effects, which opponent-side cases such as 45, 51, 55 and 117 add.
                // getCastChance refuses case 45 while kind 14 is present.
                int stat = 8 + Battle.mana[Battle.activePlayer][1] / 6;
                Battle.addEffect(Battle.activePlayer, 14, stat * 2, TextEngine.getString(3990));
                Battle.removeEffects(Battle.activePlayer, 5);
                Battle.removeEffects(Battle.activePlayer, 34);
                return;
            }

            case 85:
                // Heals 1 per kind-8 tile, after clearing those tiles.
                count = Battle.countItem(8);
                replaceTilesOf(8, -1);
                amount = count;
                if (amount > 0)
                    Battle.addHp(Battle.activePlayer, amount);
                return;

            case 80: {
                // Takes up to 5 gold: an opponent with 3 loses 3 and the caster gains 3. With -2
                // gold, amount is -2, the opponent ends at 0, and the caster gains nothing.
                amount = 5;
                if (Battle.gold[Battle.otherPlayer] <= 5)
                    amount = Battle.gold[Battle.otherPlayer];
                Battle.gold[Battle.otherPlayer] -= amount;
                if (amount > 0)
                    Battle.gold[Battle.activePlayer] += amount;
                return;
            }

            case 81: {
                // Adds a kind-5 effect with value 81 to the opponent for 2 * (2 + stat 1 / 7).
                int stat = 2 + Battle.mana[Battle.activePlayer][1] / 7;
                int id = Battle.addEffect(Battle.otherPlayer, 5, 2 * stat, TextEngine.getString(3985));
                Battle.setEffectValue(Battle.otherPlayer, id, 81);
                return;
            }

            case 30: {  // upgrade target tile based on kind
                int id = Battle.tileGrid[Battle.cursorRow][Battle.cursorCol];
                // Kind 12 becomes 14, 13 becomes 15, 14 becomes 16, and 15 to 17 become 17. Any
                // other kind, empty cells included, becomes 13.
                switch (id) {
                    case 12:
                        amount = 14;
                        break;
                    case 13:
                        amount = 15;
                        break;
                    case 14:
                        amount = 16;
                        break;
                    case 15:
                    case 16:
                    case 17:
                        amount = 17;
                        break;
                    default:
                        amount = 13;
                }
                id = amount;
                Battle.setTile(Battle.cursorRow, Battle.cursorCol, id);
                return;
            }

            case 83: {
                // Half the kind-8 count, rounded down, becomes gold, so 9 tiles give 4. All of
                // them turn into kind 3.
                count = Battle.countItem(8);
                amount = count / 2;
                replaceTilesOf(8, 3);
                if (amount > 0)
                    Battle.gold[Battle.activePlayer] += amount;
                return;
            }

            case 88: {
                // Adds a kind-15 effect to the caster with duration 0, and stores the opponent's
                // index as its value.
                int id = Battle.addEffect(Battle.activePlayer, 15, 0, TextEngine.getString(3992));
                Battle.setEffectValue(Battle.activePlayer, id, Battle.otherPlayer);
                return;
            }

            case 31:
                // Deals 5 plus a third of the caster's stat 2, so 12 deals 9.
                amount = 5 + Battle.mana[Battle.activePlayer][2] / 3;
                Battle.damage(Battle.otherPlayer, amount, false);
                return;

            case 89: {
                // Places up to 15 tiles of kind 8 on cells whose tile mask shares a bit with
                // 16223.
                placeRandomTiles(16223, 8, 15);
                return;
            }

            case 92: {
                // Places one kind-10 tile per 25 hp missing. Less than 25 missing places none.
                int tileCount = (Battle.maxHp[Battle.activePlayer] - Battle.hp[Battle.activePlayer]) / 25;
                placeRandomTiles(16191, 10, tileCount);
                return;
            }

            case 90: {
                // Moves half the opponent's defense to the caster as opposite kind-6 effects
                // lasting 10. Dirty bits 1 and 2 are both set because both players change. The
                // done flag is set even when nothing moves.
                amount = Battle.getDefense(Battle.otherPlayer) / 2;
                if (amount > 0) {
                    int id = Battle.addEffect(Battle.otherPlayer, 6, 10, TextEngine.getString(3994));
                    Battle.setEffectValue(Battle.otherPlayer, id, 0);
                    Battle.setEffectValue(Battle.otherPlayer, id, -amount);
                    id = Battle.addEffect(Battle.activePlayer, 6, 10, TextEngine.getString(3994));
                    Battle.setEffectValue(Battle.activePlayer, id, 0);
                    Battle.setEffectValue(Battle.activePlayer, id, amount);
                    Battle.dirtyFlags |= 3;
                }
                Battle.doneFlags[Battle.activePlayer] = true;
                return;
            }

            case 95: {
                // Stat 1 is zeroed, and each full 5 of it becomes a separate hit of 4, so 23 gives
                // 4 hits.
                int stat = Battle.mana[Battle.activePlayer][1] / 5;
                Battle.mana[Battle.activePlayer][1] = 0;
                for (int i = 0; i < stat; i++)
                    Battle.damage(Battle.otherPlayer, 4, false);
                return;
            }

            case 91: {
                // Needs an item in equipped slot 2. Each of the five stats then gains defense / 10
                // + 1, so 25 defense adds 3.
                if (Battle.equipped[Battle.activePlayer][2] == -1) return;
                int bonus = Battle.getDefense(Battle.activePlayer) / 10 + 1;
                for (int i = 0; i < 5; i++)
                    Battle.addMana(Battle.activePlayer, i, bonus);
                return;
            }

            case 96: {
                // The first value, 96, is what getCastChance tests to refuse a second cast.
                int id = Battle.addEffect(Battle.activePlayer, 10, 0, TextEngine.getString(4000));
                Battle.setEffectValue(Battle.activePlayer, id, 96);
                Battle.setEffectValue(Battle.activePlayer, id, 2);
                Battle.setEffectValue(Battle.activePlayer, id, 0);
                Battle.setEffectValue(Battle.activePlayer, id, 100);
                Battle.setEffectValue(Battle.activePlayer, id, 2);
                return;
            }

            case 97: {
                // Moves the caster's whole stat 0 into the first value of a kind-7 effect, then
                // sets the stat to 0.
                amount = Battle.mana[Battle.activePlayer][0];
                Battle.mana[Battle.activePlayer][0] = 0;
                int id = Battle.addEffect(Battle.activePlayer, 7, 0, TextEngine.getString(4001));
                Battle.setEffectValue(Battle.activePlayer, id, amount);
                Battle.setEffectValue(Battle.activePlayer, id, 0);
                Battle.setEffectValue(Battle.activePlayer, id, 1);
                return;
            }

            case 98: {
                // The opponent's gold is zeroed in any case. A third of it becomes damage only
                // when that is positive, so 10 gold deals 3.
                count = Battle.gold[Battle.otherPlayer];
                amount = count / 3;
                Battle.gold[Battle.otherPlayer] = 0;
                if (amount > 0)
                    Battle.damage(Battle.otherPlayer, amount, false);
                return;
            }

            case 93:  // clear the 3x3 area around every tile of kind 8
                for (int i = 0; i < Battle.rows; i++) {
                    for (int j = 0; j < Battle.cols; j++) {
                        if (Battle.tileGrid[i][j] == 8) {
                            for (int k = 0; k < 9; k++) {
                                int r = i + Battle.neighborOffsets[k][0];
                                int c = j + Battle.neighborOffsets[k][1];
                                if (r >= 0 && r < Battle.rows && c >= 0 && c < Battle.cols)
                                    Battle.removeTile(r, c);
                            }
                        }
                    }
                }
                // The whole board is scanned and every matching area removed, with a single
                // refresh at the end.
                Battle.refreshTiles();
                return;

            case 99:
                // Turns every kind-8 tile into kind 2.
                replaceTilesOf(8, 2);
                return;

            case 94: {  // remove all tiles of the target's kind
                // The cursor kind is read once. If the cursor cell is empty, kind is -1, so
                // removeTile is called on every empty cell.
                int kind = Battle.tileGrid[Battle.cursorRow][Battle.cursorCol];
                for (int i = 0; i < Battle.rows; i++) {
                    for (int j = 0; j < Battle.cols; j++) {
                        if (Battle.tileGrid[i][j] == kind) {
                            Battle.removeTile(i, j);
                        }
                    }
                }
                Battle.refreshTiles();
                return;
            }

            case 100:
                // Sets the cursor cell to kind 10, whatever it held.
                Battle.setTile(Battle.cursorRow, Battle.cursorCol, 10);
                return;

            default:
                // Every id without a case above is handed on to applyItemEffect.
                applyItemEffect(groupType);
                return;

        }
    }

    // -----------------------------------------------------------------------
    // Item name and targeting helpers
    // -----------------------------------------------------------------------

    public static String getItemName(int itemId) {
        // Text key 3904 + itemId is also the description that drawItemInfo draws and the label
        // that the effect cases pass to addEffect. Item 27 uses 3931, and item 128 uses 4032.
        return TextEngine.f_sc_getStringAsUTF8(3904 + itemId);
    }

    public static int getItemNameKey(int itemId) {
        // Returns the key that drawItemInfo passes to GameCore.setScrollTextId for the scrolling
        // part of the popup.
        return 4037 + itemId;
    }

    /**
     * When clearNow is false the method does nothing at all: no tile is removed and no refresh
     * runs. Every caller here passes true.
     */
    private static void removeTilesOf(int kind, boolean clearNow) {
        for (int r = 0; r < Battle.rows; r++) {
            for (int c = 0; c < Battle.cols; c++) {
                if (Battle.tileGrid[r][c] == kind && clearNow)
                    Battle.removeTile(r, c);
            }
        }
        if (clearNow)
            Battle.refreshTiles();
    }

    /**
     * Turns every tile of fromKind into toKind, and a toKind of -1 empties those cells. No
     * refreshTiles call follows, unlike removeTilesOf.
     */
    private static void replaceTilesOf(int fromKind, int toKind) {
        for (int r = 0; r < Battle.rows; r++) {
            for (int c = 0; c < Battle.cols; c++) {
                if (Battle.tileGrid[r][c] == fromKind) {
                    // The old kind's tile data must be read before setTile overwrites the cell. It
                    // is then passed to placeTile together with 1.
                    byte data = Battle.getTileData(Battle.tileGrid[r][c]);
                    Battle.setTile(r, c, toKind);
                    Battle.placeTile(r, c, 1, data);
                }
            }
        }
    }

    /**
     * Each placement makes its own random scan. Once a scan finds no matching cell the remaining
     * placements are dropped. With a filter of -1 the same cell can be hit again, so fewer than
     * count distinct cells may change.
     */
    private static void placeRandomTiles(int filterMask, int kind, int count) {
        for (int iter = 0; iter < count; iter++) {
            boolean done = false;
            // The scan only succeeds on a cell whose mask shares a bit with filterMask, or on any
            // cell when filterMask is -1. If no cell matches, the placing stops.
            int total = Battle.rows * Battle.cols;
            // Draws a random start cell; with 48 cells it lies between 0 and 47.
            int idx = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (total - 1 - 0 + 1);
            for (int i = 0; i < total; i++) {
                int r = idx / Battle.cols;
                int c = idx % Battle.cols;
                if (filterMask == -1 || (Battle.getTileMask(Battle.tileGrid[r][c]) & filterMask) != 0) {
                    Battle.setTile(r, c, kind);
                    done = true;
                    break;
                }
                idx = (idx + 1) % total;
            }
            if (!done) {
                return;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Item UI helpers
    // -----------------------------------------------------------------------

    // Shows the item description popup
    public static void drawItemInfo(Graphics g, int itemId, int mode, int x, int y,
            int width, int height) {
        // Uses the same text key, 3904 + itemId, that getItemName returns.
        short[] text = TextEngine.getString(3904 + itemId);

        // Wraps the text to width - 4 and adds 4 pixels of padding: 3 lines in a 12-pixel font
        // give 40.
        int textHeight = TextEngine.f_loc_getStringWrappedLineCount(text, width - 4) * TextEngine.fntHeight + 4;
        int yPos = y + 1;
        int yStart = yPos;

        // Description
        BoxDrawer.drawBox(g, 2, x, yPos, width, textHeight, 6703947, 12, true, text, 3);
        yPos += textHeight + 2;
        // The cost row is drawn at a fixed x of 0 and width of 128 rather than the popup's x and
        // width. useThreshold is false, so the threshold is left out of the row and shown on its
        // own line below.
        yPos = drawCostsDefault(g, itemId, 0, yPos, 128, false);

        // Column 5 or 6, chosen the same way as in getItemStat. Because the value is a byte it can
        // be negative, and only positive values are shown.
        byte amount = itemStats[itemId][mode == 0 ? 5 : 6];
        if (amount > 0) {
            yPos += 2;
            // Stores the amount as content 27 before string 439 is drawn, centred horizontally on
            // the popup.
            TextEngine.f_sc_setContent(27, (new StringBuffer()).append("").append(amount).toString());
            TextEngine.f_loc_drawString(g, TextEngine.encodeString(TextEngine.f_sc_getStringAsUTF8(439)), x + (width >> 1), yPos, 33);
            yPos += TextEngine.fntHeight;
        }

        // The scroll area gets whatever height the box and cost rows leave: a height of 120 with
        // 50 used gives 70.
        if (!infoDrawn) {
            GameCore.setScrollTextId(x, yPos, width, height - (yPos - yStart), 4037 + itemId, 20);
            infoDrawn = true;
        }

        // Drawn on every call, even when the setup above is skipped.
        GameCore.drawScrollText(g);
    }

    private static int drawCostsDefault(Graphics g, int itemId, int x, int y, int width,
            boolean useThreshold) {
        // A boundX of -1 turns off the left clamp in drawCosts, which applies only when boundX is
        // positive.
        return drawCosts(g, itemId, x, y, width, useThreshold, -1);
    }

    // Draws the item costs centered; returns the y below the row
    public static int drawCosts(Graphics g, int itemId, int x, int y, int width,
            boolean useThreshold, int boundX) {
        // In sprite set 22, frames 27 to 31 are the icons for the five cost columns and frame 35
        // is the threshold icon.
        SpriteSet set = GameCore.sprites[22];
        int vw = set.getWidth(27);
        int hs = set.getHeight(27);
        int hs2 = set.getHeight(35);  // for threshold

        // The row height is the tallest of the two icon heights and the font height.
        int heightA = hs >= hs2 ? hs : hs2;
        int heightB = TextEngine.fntHeight >= heightA ? TextEngine.fntHeight : heightA;

        int mode = 0;
        // Mode 1, which reads column 6, applies only on screen 70 during Battle.PH_SPELLS when
        // players[0].count is above 1.
        if (GameCore.screenId == 70 && Battle.phase == Battle.PH_SPELLS)
            mode = GameCore.players[0].count > 1 ? 1 : 0;

        int threshold = itemStats[itemId][mode != 0 ? 6 : 5];

        // Measure segments
        int[] widths = new int[6];
        int totalWidth = 0;
        // Each shown segment takes icon width + 2 + text width + 5, and hidden segments take 0. An
        // icon 10 wide with 12 pixels of text takes 29. Segment 5 is the threshold and counts only
        // when useThreshold is set and the threshold is positive.
        for (int seg = 0; seg <= 5; seg++) {
            widths[seg] = 0;
            if (seg < 5) {
                if (itemStats[itemId][seg] > 0)
                    widths[seg] = vw + 2 + TextEngine.getStringWidth((new StringBuffer().append("").append(itemStats[itemId][seg]).toString())) + 5;
            } else if (useThreshold && threshold > 0) {
                widths[seg] = set.getWidth(35) + 2 + TextEngine.getStringWidth((new StringBuffer().append("").append(threshold).toString())) + 5;
            }
            totalWidth += widths[seg];
        }

        // Centres the row. A row wider than width gives a start left of x, which boundX can push
        // back to boundX + 1.
        int startX = x + (width - totalWidth) / 2;
        if (boundX > 0 && startX < boundX)
            startX = boundX + 1;

        int yPos = y + heightB;  // next row
        // Icons are bottom-aligned at rowY. Adding textYOffset brings the text back to y +
        // heightB.
        int rowY = yPos - (TextEngine.fntHeight - TextEngine.getFontWidth());
        int textYOffset = TextEngine.fntHeight - TextEngine.getFontWidth();
        for (int i = 0; i <= 5; i++) {
            String value = null;

            if (i >= 5) {
                // If the item sits in one of the active player's spell slots, remaining is the
                // threshold minus that slot's cooldown; otherwise it stays the full threshold. A
                // threshold of 5 with a cooldown of 2 draws 3/5. When Battle.spells is null only
                // the threshold is drawn.
                if (useThreshold && threshold > 0) {
                    int remaining = threshold;
                    set.drawSprite(g, 35, startX, rowY - heightA, 0);
                    // Remaining
                    for (int k = 0; k < 5; k++) {
                        if (Battle.spells != null && Battle.spells[Battle.activePlayer][k] == itemId) {
                            remaining = threshold - Battle.spellCooldowns[Battle.activePlayer][k];
                            break;
                        }
                    }
                    value = (new StringBuffer()).append(Battle.spells == null ? "" : (new StringBuffer()).append(remaining).append("/").toString()).append(threshold).toString();
                }
            } else if (itemStats[itemId][i] > 0) {
                set.drawSprite(g, 27 + i, startX, rowY - set.getHeight(27 + i), 0);
                value = (new StringBuffer()).append("").append(itemStats[itemId][i]).toString();
            }

            if (value != null) {
                TextEngine.f_loc_drawString(g, TextEngine.encodeString(value), startX + (i >= 5 ? set.getWidth(35) : vw) + 2, rowY + textYOffset, 36);
                // The start moves only for drawn segments, matching the zero widths measured for
                // hidden ones.
                startX += widths[i];
            }
        }

        // This is y + 2 * heightB - (fntHeight - fontWidth), one row height below the text line.
        return rowY + heightB;
    }

    /**
     * Returns a score from 0 to 100, with 50 when no rule applies. Cases 23 and 94 draw from
     * GameCore.random, and cases 22 and 104 write Battle.bestMode, so a call is not free of side
     * effects.
     */
    public static int getCastChance(int itemId) {
        int result = 50;
        switch (itemId) {
            case 5:
            case 116:
                // Ids 5 and 116 always score 100.
                return 100;

            case 58:
                if (Battle.mana[Battle.activePlayer][3] < 5)
                    result = 0;
                return result;

            case 24:
                if (Battle.hp[Battle.activePlayer] == Battle.maxHp[Battle.activePlayer])
                    result = 0;
                return result;

            case 16:
                // Divides by hp, so zero hp skips the check and keeps the default.
                if (Battle.hp[Battle.activePlayer] != 0
                        && Battle.maxHp[Battle.activePlayer] / Battle.hp[Battle.activePlayer] < 4)
                    result = 0;
                return result;

            case 10:
                if (Battle.hp[Battle.activePlayer] == Battle.maxHp[Battle.activePlayer])
                    result = 0;
                return result;

            case 1:
                if (Battle.countItem(0) < 5)
                    result = 0;
                return result;

            case 40:
                if (Battle.countItem(2) < 10)
                    result = 0;
                return result;

            case 122:
            case 123:
            case 9:
                if (Battle.countItem(9) + Battle.countItem(10) < 4)
                    result = 0;
                return result;

            case 23:
                if (Battle.countItem(18) == 0)
                    result = 0;
                else
                    result = 10 + (GameCore.random.nextInt() & 0x7FFFFFFF) % 41;
                return result;

            case 112:
                // 3 * max / 4 uses integer division: a max of 90 gives 67. This checks the
                // caster's own stat 0, while case 112 drains the opponent's.
                if (Battle.hp[Battle.activePlayer] >= 3 * Battle.maxHp[Battle.activePlayer] / 4
                        || Battle.mana[Battle.activePlayer][0] < 0)
                    result = 0;
                return result;

            case 121:
                if (Battle.mana[Battle.activePlayer][0] < 12)
                    result = 0;
                return result;

            case 65:
                if (Battle.countItem(1) < 6)
                    result = 0;
                return result;

            case 47:
                if (Battle.countItem(2) < 6)
                    result = 0;
                return result;

            case 67:
                if (Battle.countItem(3) < 6)
                    result = 0;
                return result;

            case 62:
                if (Battle.countItem(0) < 6)
                    result = 0;
                return result;

            case 76:
                if (Battle.countItem(4) < 6)
                    result = 0;
                return result;

            case 77:
                if (Battle.countItem(4) < 6)
                    result = 0;
                return result;

            case 73:
                if (Battle.hp[Battle.activePlayer] == Battle.maxHp[Battle.activePlayer]
                        || Battle.mana[Battle.activePlayer][3] < 5)
                    result = 0;
                return result;

            case 96:
                if (Battle.mana[Battle.activePlayer][2] < 10 || Battle.hasEffectValue(Battle.activePlayer, 10, 0, 96))
                    result = 0;
                return result;

            case 53:
                if (Battle.countItem(3) < 5)
                    result = 0;
                return result;

            case 113:
                if (Battle.mana[Battle.activePlayer][4] < 8)
                    result = 0;
                return result;

            case 127:
                if (Battle.mana[Battle.otherPlayer][4] < 10)
                    result = 0;
                return result;

            case 83:
                if (Battle.countItem(8) < 5)
                    result = 0;
                return result;

            case 46:
                if (Battle.mana[Battle.activePlayer][4] < 10 || Battle.hasEffectValue(Battle.activePlayer, 10, 0, 46))
                    result = 0;
                return result;

            case 104:
            case 22: {
                // Finds the tile kind from 0 to 4 with the most tiles. Ties keep the kind tested
                // first, in the order 0, 3, 2, 4, 1. bestMode gets 1 shifted left by the kind.
                // Counts of 4, 7, 7, 2, 3 for kinds 0 to 4 pick kind 3 and give bestMode 8. Under
                // 5 tiles the score is 0 and bestMode is 0.
                int gold = Battle.countItem(0);
                int purple = Battle.countItem(3);
                int blue = Battle.countItem(2);
                int green = Battle.countItem(4);
                int red = Battle.countItem(1);
                int bestCount = gold;
                Battle.bestMode = 1;
                if (bestCount < purple) {
                    bestCount = purple;
                    Battle.bestMode = 8;
                }
                if (bestCount < blue) {
                    bestCount = blue;
                    Battle.bestMode = 4;
                }
                if (bestCount < green) {
                    bestCount = green;
                    Battle.bestMode = 16;
                }
                if (bestCount < red) {
                    bestCount = red;
                    Battle.bestMode = 2;
                }
                if (bestCount < 5) {
                    result = 0;
                    Battle.bestMode = 0;
                }
                return result;
            }

            case 48:
                if (Battle.countItem(0) + Battle.countItem(1) < 8)
                    result = 0;
                return result;

            case 130:
                if (!Battle.hasEffect(Battle.otherPlayer, 24))
                    result = 0;
                else
                    result = 100;
                // Scores 100 only when the opponent has the kind-24 effect, and 0 otherwise.
                return result;

            case 45:
                // Refused while the opponent has kind 14, or already has the kind-5 effect with
                // value 45 that case 45 adds.
                if (Battle.hasEffect(Battle.otherPlayer, 14) || Battle.hasEffectValue(Battle.otherPlayer, 5, 0, 45))
                    result = 0;
                return result;

            case 94:
                // Always a low random score from 1 to 5.
                result = 1 + (GameCore.random.nextInt() & 0x7FFFFFFF) % 5;
                return result;

            case 99:
                if (Battle.countItem(8) < 10)
                    result = 0;
                return result;

            case 95:
                if (Battle.mana[Battle.activePlayer][1] < 10)
                    result = 0;
                return result;

            case 4: {
                // Sums all five of the opponent's stats and wants at least 20 before case 4 takes
                // 10 from each.
                int amount = 0;
                for (int i = 0; i < 5; i++)
                    amount += Battle.mana[Battle.otherPlayer][i];

                if (amount < 20)
                    result = 0;
                return result;
            }

            case 63:
                if (Battle.mana[Battle.activePlayer][1] < 5)
                    result = 0;
                return result;

            case 87:
                if (Battle.countItem(1) < 6)
                    result = 0;
                return result;

            default:
                break;
        }
        // Ids with no case, and ids whose case falls through to here, keep the default score of
        // 50.
        return result;
    }

}
