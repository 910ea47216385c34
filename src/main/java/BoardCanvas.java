/*
 * Resolves one skill effect against a shared static board of integer cells and per-player arrays,
 * using player indices and the selected cell set in static fields beforehand. Every case reads
 * what it needs, such as cell counts, a player's group counts or a card target, and then changes
 * the board, heals, deals damage or adds cards through helper methods. Random picks use one shared
 * generator, so the order of calls fixes the sequence of values drawn. Board changes made through
 * addEntity are followed by a single renderEntities call.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class BoardCanvas extends Canvas implements Runnable {
    private static int[] xOffsets = {0, 7};
    private static int[] yOffsets = {0, 442};
    private static int[] scores;
    private static String statusText;
    private static String hintText;
    private static byte phase;
    private static short[][] spriteTable;
    /**
     * Shared generator for every random pick. Each pick masks nextInt with Integer.MAX_VALUE
     * before taking a remainder, so indices are never negative; for example, a raw value of -5
     * becomes 2147483643, and modulo 42 that gives 35.
     */
    public static Random random;
    public static int screenHeight;
    private static int cursorY;
    private static int[] hpValues;
    private static int combatTurn;
    private static byte[] playerFlags;
    private static byte activeSlot;
    private static int barWidth;
    private static int[] costs;
    private static byte[][] cellTypes;
    private static short[][] animTable;
    private static byte[][] gemFlags;
    private static int copyCount;
    private static int[] atkPerUnit;
    /**
     * Board columns.
     */
    private static int boardCols;
    /**
     * Board rows.
     */
    private static int boardRows;
    /**
     * Indexed as board[row][col] over boardRows by boardCols. Effects write -1 when they clear a
     * tile and skip cells holding -1 when they probe for a target.
     */
    private static int[][] board;
    /**
     * Together with selectedCol, this is the cell that cases 22, 60, 101 and 104 work from. It
     * must lie on the board before those cases run, because cases 22, 101 and 104 index board with
     * it without a bounds check.
     */
    private static int selectedRow;
    private static int selectedCol;
    /**
     * Index of the player using the skill. otherPlayer is the opponent, and every per-player array
     * here is indexed by one or the other.
     */
    private static int activeSide;
    private static int otherPlayer;
    /**
     * Bit 0 marks player 0, bit 1 marks player 1.
     */
    private static int dirtyFlags;
    /**
     * Row/column offsets of the 3x3 block around a cell.
     */
    private static byte[][] neighborOffsets;
    private static int[] baseValues;
    /**
     * Indexed [player][group]. The effects read groups 0 to 4, and cases 59 and 104 also use a
     * board cell value as the group index.
     */
    private static int[][] groupCounts;
    private static int[] bonusPoints;
    /**
     * cardTargets[player][3] holds -1 when there is no entry, and cases 35 and 118 stop early on
     * that value.
     */
    private static int[][] cardTargets;
    /**
     * Set to true by several effects; nothing in applyEffect ever clears it.
     */
    private static boolean[] finished;
    private static int[] cooldown;

    /**
     * Applies the effect of the skill with the given id.
     */
    private static void applyEffect(int rank) {
        // The id picks one case, and ids with no case fall through to default and change nothing.
        // The caller must set activeSide, otherPlayer and, for the cell-based cases, selectedRow
        // and selectedCol first.
        switch (rank) {
            case 0:
                // Only the using player's cooldown grows, by 2 per use.
                cooldown[activeSide] += 2;
                return;
            case 6:
                // This hits both sides: 3 to the opponent and 1 to the user.
                applyDamage(otherPlayer, 3, false);
                applyDamage(activeSide, 1, false);
                return;
            case 8: {
                // Makes six random picks, each a linear probe. The probe starts at a random flat
                // index, moves forward and wraps, and stops at the first cell not equal to -1. If
                // every cell is -1, the probe visits all size cells and adds nothing for that
                // pick.
                int size = boardRows * boardCols;
                for (int j2 = 0; j2 < 6; j2++) {
                    int start = (random.nextInt() & Integer.MAX_VALUE) % size + 0;
                    for (int n = 0; n < size; n++) {
                        // The flat index splits into row and column with the column count; with 8
                        // columns, index 19 is row 2, column 3.
                        int r = start / boardCols;
                        int c = start % boardCols;
                        if (board[r][c] != -1) {
                            addEntity(r, c);
                            break;
                        }
                        start = (start + 1) % size;
                    }
                }
                // A single render after all six picks, not one per entity.
                renderEntities();
                return;
            }
            case 9: {
                // Both counts are taken before the tiles are cleared, so the heal equals the
                // number of type 9 and type 10 tiles present beforehand.
                int counts = countTilesOfType(9) + countTilesOfType(10);
                replaceTilesOfType(9, -1);
                replaceTilesOfType(10, -1);
                healUnit(activeSide, counts);
                return;
            }
            case 10:
                healUnit(activeSide, 3);
                finished[activeSide] = true;
                return;
            case 22: {
                int selTile = board[selectedRow][selectedCol];
                // The group count is read before the replacement, so the 25 threshold uses the
                // value as it stood when the skill began.
                int sel2 = groupCounts[activeSide][0];
                replaceTilesOfType(selTile, 9);
                if (sel2 >= 25) {
                    finished[activeSide] = true;
                }
                return;
            }
            case 23: {
                int total2 = boardCols * boardRows;
                // A random probe like the one in case 8, looking for the first cell holding 18 and
                // turning it into 10. finished is set even when no such cell exists.
                int start2 = (random.nextInt() & Integer.MAX_VALUE) % total2 + 0;
                for (int n2 = 0; n2 < total2; n2++) {
                    int see11 = start2 / boardCols;
                    int see3 = start2 % boardCols;
                    if (board[see11][see3] == 18) {
                        setCell(see11, see3, 10);
                        break;
                    }
                    start2 = (start2 + 1) % total2;
                }
                finished[activeSide] = true;
                return;
            }
            case 24: {
                // Doubles the tile count before the tiles are cleared; 4 tiles give a heal of 8.
                int count = countTilesOfType(2) << 1;
                replaceTilesOfType(2, -1);
                healUnit(activeSide, count);
                return;
            }
            case 25: {
                // Read before setCell, so the 12 threshold ignores the tile placed here. The tile
                // lands on any random cell and overwrites whatever it held, even -1.
                int dd = groupCounts[activeSide][0];
                setCell((random.nextInt() & Integer.MAX_VALUE) % boardRows + 0, (random.nextInt() & Integer.MAX_VALUE) % boardCols + 0, 10);
                if (dd >= 12) {
                    finished[activeSide] = true;
                }
                return;
            }
            case 26: {
                // Integer halving rounds down, so 5 tiles deal 2 damage and a single tile deals
                // none. The tiles are still cleared.
                int elements = countTilesOfType(0) / 2;
                replaceTilesOfType(0, -1);
                applyDamage(otherPlayer, elements, false);
                return;
            }
            case 27: {
                // The index returned by addCard goes to the following setSlotPlayer calls, so they
                // act on the card just added. The calls run in the order written.
                int see9 = addCard(activeSide, 6, 6, getFrames(3931));
                setSlotPlayer(activeSide, see9, 0);
                setSlotPlayer(activeSide, see9, 50);
                return;
            }
            case 28:
                // Zeroes the opponent's group 1 by writing the array directly, without adjustStat,
                // and then turns every type 3 tile into type 1.
                groupCounts[otherPlayer][1] = 0;
                replaceTilesOfType(3, 1);
                return;
            case 29:
                // Picks a tile type from 0 to 4 at random.
                refreshTilesOfType((random.nextInt() & Integer.MAX_VALUE) % (5 - 0) + 0);
                return;
            case 32:
                applyDamage(otherPlayer, 6, false);
                adjustStat(activeSide, 0, 6);
                return;
            case 33:
                addCard(otherPlayer, 16, 6, getFrames(3937));
                return;
            case 34: {
                addCard(activeSide, 16, 4, getFrames(3938));
                addCard(otherPlayer, 16, 4, getFrames(3938));
                int see8 = addCard(otherPlayer, 4, 4, getFrames(3938));
                setSlotPlayer(otherPlayer, see8, 4);
                setSlotPlayer(otherPlayer, see8, 0);
                vibrateIfEnabled();
                return;
            }
            case 35: {
                int black;
                int see8 = cardTargets[activeSide][3];
                // Stops without effect when there is no target (-1) or when the computed damage is
                // zero or negative. Otherwise the same amount is applied twice, as two separate
                // calls.
                if (see8 == -1 || (black = computeSkillDamage(see8, activeSide)) <= 0) {
                    return;
                }
                applyDamage(otherPlayer, black, false);
                applyDamage(otherPlayer, black, false);
                return;
            }
            case 36: {
                // Walks one random column from the bottom row up and adds an entity on every cell
                // whose value fails isTargetType. It then renders once and deals a fixed 8 damage.
                int col3 = (random.nextInt() & Integer.MAX_VALUE) % boardCols + 0;
                for (int row = boardRows - 1; row >= 0; row--) {
                    if (!isTargetType(board[row][col3])) {
                        addEntity(row, col3);
                    }
                }
                renderEntities();
                applyDamage(otherPlayer, 8, false);
                vibrateIfEnabled();
                return;
            }
            case 37:
                bonusPoints[activeSide] += 10;
                return;
            case 38: {
                // Counts before clearing, so the user gains one bonus point per type 8 tile that
                // was on the board.
                int black2 = countTilesOfType(8);
                replaceTilesOfType(8, -1);
                bonusPoints[activeSide] += black2;
                return;
            }
            case 39:
                applyDamage(otherPlayer, 999, false);
                vibrateIfEnabled();
                return;
            case 40: {
                // The damage is counted before the tiles are cleared, so it equals the number of
                // type 2 tiles present beforehand.
                int black3 = countTilesOfType(2);
                applyDamage(otherPlayer, black3, false);
                replaceTilesOfType(2, -1);
                return;
            }
            case 41:
                placeRandomTiles(251, 2, 14);
                return;
            case 42:
                placeRandomTiles(-1, 3, 10);
                return;
            case 43: {
                addCard(otherPlayer, 17, 7, getFrames(3947));
                int slot3 = addCard(otherPlayer, 18, 7, getFrames(3947));
                setSlotPlayer(otherPlayer, slot3, 3);
                setSlotPlayer(otherPlayer, slot3, 0);
                return;
            }
            case 44:
                // Clears every cell whose value fails isTargetType, so only target-type cells keep
                // their contents.
                for (int row2 = 0; row2 < boardRows; row2++) {
                    for (int col2 = 0; col2 < boardCols; col2++) {
                        if (!isTargetType(board[row2][col2])) {
                            setCell(row2, col2, -1);
                        }
                    }
                }
                finished[activeSide] = true;
                return;
            case 45: {
                int idx = addCard(otherPlayer, 5, 8, getFrames(3949));
                setSlotPlayer(otherPlayer, idx, 45);
                int see7 = addCard(otherPlayer, 6, 8, getFrames(3949));
                setSlotPlayer(otherPlayer, see7, 0);
                setSlotPlayer(otherPlayer, see7, 100);
                return;
            }
            case 48:
                // Merges types 0 and 1 into type 4. The replacements run in sequence and do not
                // depend on each other.
                replaceTilesOfType(0, 4);
                replaceTilesOfType(1, 4);
                return;
            case 49: {
                int see18 = addCard(otherPlayer, 4, 20, getFrames(3953));
                setSlotPlayer(otherPlayer, see18, 1);
                setSlotPlayer(otherPlayer, see18, 0);
                return;
            }
            case 50: {
                int see3 = addCard(activeSide, 19, 6, getFrames(3954));
                setSlotPlayer(activeSide, see3, 5);
                setSlotPlayer(activeSide, see3, otherPlayer);
                setSlotPlayer(activeSide, see3, 3);
                return;
            }
            case 51: {
                int see1 = addCard(otherPlayer, 5, 3, getFrames(3955));
                setSlotPlayer(otherPlayer, see1, 51);
                int see10 = addCard(otherPlayer, 34, 7, getFrames(3955));
                setSlotPlayer(otherPlayer, see10, -100);
                setSlotPlayer(otherPlayer, see10, 0);
                return;
            }
            case 53: {
                int black4 = countTilesOfType(3);
                replaceTilesOfType(3, -1);
                int see4 = addCard(activeSide, 8, 7, getFrames(3957));
                setSlotPlayer(activeSide, see4, 0);
                setSlotPlayer(activeSide, see4, black4);
                return;
            }
            case 54: {
                int cr;
                int cc;
                boolean anyCentre = false;
                for (int r3 = 1; r3 < boardRows - 1; r3++) {
                    for (int c3 = 1; c3 < boardCols - 1; c3++) {
                        if (board[r3][c3] != -1) {
                            anyCentre = true;
                        }
                    }
                }
                if (!anyCentre) {
                    return;
                }
                do {
                    // The centre row is drawn from 1 to boardRows-2 and the centre column from 1
                    // to boardCols-2, so all nine offsets of the 3x3 block stay on the board.
                    // Drawing repeats until the centre cell is not -1.
                    cr = 1 + (random.nextInt() & Integer.MAX_VALUE) % (boardRows - 2);
                    cc = 1 + (random.nextInt() & Integer.MAX_VALUE) % (boardCols - 2);
                } while (board[cr][cc] == -1);
                for (int i3 = 0; i3 < 9; i3++) {
                    addEntity(cr + neighborOffsets[i3][0], cc + neighborOffsets[i3][1]);
                }
                renderEntities();
                return;
            }
            case 55: {
                int see12 = addCard(otherPlayer, 34, 11, getFrames(3959));
                setSlotPlayer(otherPlayer, see12, 0);
                setSlotPlayer(otherPlayer, see12, -25);
                return;
            }
            case 56: {
                // Grows by 1 for every 4 points in the user's group 4, using integer division: a
                // count of 12 gives 9 + 24/8 = 12.
                int jj = 9 + ((2 * groupCounts[activeSide][4]) / 8);
                int see2 = addCard(otherPlayer, 8, jj, getFrames(3960));
                setSlotPlayer(otherPlayer, see2, 0);
                setSlotPlayer(otherPlayer, see2, -4);
                return;
            }
            case 58: {
                // Moves the user's whole group 3 count into bonusPoints by adding it there and
                // subtracting the same amount through adjustStat.
                int sel = groupCounts[activeSide][3];
                bonusPoints[activeSide] += sel;
                adjustStat(activeSide, 3, -sel);
                return;
            }
            case 59: {
                boolean found3 = false;
                // This extra draw is discarded, which advances the random sequence before the
                // start index is taken.
                random.nextInt();
                int total4 = boardCols * boardRows;
                int start5 = (random.nextInt() & Integer.MAX_VALUE) % total4 + 0;
                int n5 = 0;
                // Probes from the random start until it finds the first cell passing
                // isPassiveKind. It clears that cell and deals damage equal to the opponent's
                // group count indexed by that cell's value. The loop also stops after visiting
                // every cell once.
                do {
                    int i = start5 / boardCols;
                    int r2 = start5 % boardCols;
                    int black5 = board[i][r2];
                    if (isPassiveKind(black5)) {
                        setCell(i, r2, -1);
                        applyDamage(otherPlayer, groupCounts[otherPlayer][black5], false);
                        found3 = true;
                    }
                    start5 = (start5 + 1) % total4;
                } while (!found3 && ++n5 < total4);
                return;
            }
            case 60: {
                int s11 = 0;
                // Scans the 3x3 block around the selected cell, skipping offsets that fall off the
                // board. It adds an entity on each in-bounds cell and counts the type 0 cells
                // among them.
                for (int i4 = 0; i4 < 9; i4++) {
                    int ty = selectedRow + neighborOffsets[i4][0];
                    int tx = selectedCol + neighborOffsets[i4][1];
                    if (ty >= 0 && ty < boardRows && tx >= 0 && tx < boardCols) {
                        if (board[ty][tx] == 0) {
                            s11++;
                        }
                        addEntity(ty, tx);
                    }
                }
                renderEntities();
                // The damage starts at 6 and doubles for each counted cell after the first: 1 cell
                // gives 6, 2 give 12, and 3 give 24. With no cells the loop runs zero times, so
                // the damage is still 6.
                int prev = 6;
                for (int i5 = 0; i5 < s11 - 1; i5++) {
                    prev <<= 1;
                }
                applyDamage(otherPlayer, prev, false);
                return;
            }
            case 61:
                // Adds 5 to each of the user's groups 0 to 3. Group 4 is not included.
                adjustStat(activeSide, 0, 5);
                adjustStat(activeSide, 3, 5);
                adjustStat(activeSide, 2, 5);
                adjustStat(activeSide, 1, 5);
                return;
            case 63:
                // Adds 1 damage for every 5 points in the user's group 1; a count of 12 gives 8 +
                // 2 = 10.
                applyDamage(otherPlayer, 8 + (groupCounts[activeSide][1] / 5), false);
                vibrateIfEnabled();
                return;
            case 64: {
                int i6 = countTilesOfType(4);
                replaceTilesOfType(4, -1);
                // Doubles the cleared tile count, and a card is added only if at least one tile
                // was removed; 3 tiles give a card value of 6.
                int see5 = i6 << 1;
                if (see5 > 0) {
                    int see6 = addCard(activeSide, 6, 0, getFrames(3968));
                    setSlotPlayer(activeSide, see6, 0);
                    setSlotPlayer(activeSide, see6, see5);
                }
                return;
            }
            case 101: {
                int s8 = 0;
                // Covers the whole column and row through the selected cell. The row loop skips
                // selectedCol, so the crossing cell is counted and given an entity only once. For
                // example, two type 4 cells in the column and one elsewhere in the row give 3 * 6
                // = 18 damage.
                for (int i7 = 0; i7 < boardRows; i7++) {
                    if (board[i7][selectedCol] == 4) {
                        s8++;
                    }
                    addEntity(i7, selectedCol);
                }
                for (int i8 = 0; i8 < boardCols; i8++) {
                    if (i8 != selectedCol) {
                        if (board[selectedRow][i8] == 4) {
                            s8++;
                        }
                        addEntity(selectedRow, i8);
                    }
                }
                renderEntities();
                applyDamage(otherPlayer, s8 * 6, false);
                return;
            }
            case 102: {
                // Counted before type 0 becomes type 3. The card is added only when the count is
                // positive, with a value of 5 per tile.
                int i9 = countTilesOfType(0);
                replaceTilesOfType(0, 3);
                if (i9 > 0) {
                    int see14 = addCard(activeSide, 6, 20, getFrames(4006));
                    setSlotPlayer(activeSide, see14, 0);
                    setSlotPlayer(activeSide, see14, i9 * 5);
                }
                return;
            }
            case 103: {
                int jj2 = groupCounts[activeSide][2];
                // 1 is added for every 8 points in the user's group 2, and the card length cd is
                // twice that plus one. For example, a count of 16 gives cc2 = 12 and cd = 25.
                int cc2 = 10 + (jj2 / 8);
                int see15 = defensePower(otherPlayer);
                // The user gets a card with +see15 and the opponent a matching card with -see15.
                // Both are skipped when defensePower returns zero or less.
                if (see15 > 0) {
                    int cd = (cc2 << 1) + 1;
                    int see6 = addCard(activeSide, 6, cd, getFrames(4007));
                    setSlotPlayer(activeSide, see6, 0);
                    setSlotPlayer(activeSide, see6, see15);
                    int see17 = addCard(otherPlayer, 6, cd, getFrames(4007));
                    setSlotPlayer(otherPlayer, see17, 0);
                    setSlotPlayer(otherPlayer, see17, -see15);
                }
                return;
            }
            case 104: {
                int selTile2 = board[selectedRow][selectedCol];
                // Moves half of the opponent's count for the selected cell's type to the user,
                // rounding down; a count of 7 moves 3.
                int half2 = groupCounts[otherPlayer][selTile2] / 2;
                adjustStat(otherPlayer, selTile2, -half2);
                adjustStat(activeSide, selTile2, half2);
                return;
            }
            case 105: {
                int i11 = 0;
                // Every passive cell is worth 2 and is cleared. The total goes to applyDamage with
                // true as the third argument, the only call here that passes true.
                for (int i12 = 0; i12 < boardRows; i12++) {
                    for (int i22 = 0; i22 < boardCols; i22++) {
                        int black6 = board[i12][i22];
                        if (isPassiveKind(black6)) {
                            i11 += 2;
                            setCell(i12, i22, -1);
                        }
                    }
                }
                applyDamage(otherPlayer, i11, true);
                return;
            }
            case 106:
                applyDamage(otherPlayer, 20, false);
                vibrateIfEnabled();
                return;
            case 107: {
                int see11 = addCard(otherPlayer, 9, 17, getFrames(4011));
                setSlotPlayer(otherPlayer, see11, 50);
                setSlotPlayer(otherPlayer, see11, 0);
                setSlotPlayer(otherPlayer, see11, 1);
                return;
            }
            case 108: {
                int see15 = addCard(activeSide, 23, 21, getFrames(4012));
                setSlotPlayer(activeSide, see15, 0);
                return;
            }
            case 109:
                applyDamage(otherPlayer, 40, false);
                addCard(otherPlayer, 16, 2, getFrames(4013));
                vibrateIfEnabled();
                return;
            case 110: {
                int see14 = addCard(otherPlayer, 4, 11, getFrames(4014));
                setSlotPlayer(otherPlayer, see14, 10);
                setSlotPlayer(otherPlayer, see14, 0);
                vibrateIfEnabled();
                return;
            }
            case 111: {
                int see10 = addCard(otherPlayer, 4, 201, getFrames(4015));
                setSlotPlayer(otherPlayer, see10, 3);
                setSlotPlayer(otherPlayer, see10, 0);
                return;
            }
            case 112: {
                // Drains the opponent's whole group 0 and uses the same amount both as damage to
                // the opponent and as a heal for the user.
                int jj3 = groupCounts[otherPlayer][0];
                adjustStat(otherPlayer, 0, -jj3);
                applyDamage(otherPlayer, jj3, false);
                healUnit(activeSide, jj3);
                return;
            }
            case 113: {
                // The amount is 3 plus the user's group 4 count, and it serves both as damage and
                // as the amount subtracted. A count of 7 deals 10 and subtracts 10.
                int sel2 = 3 + groupCounts[activeSide][4];
                applyDamage(otherPlayer, sel2, false);
                adjustStat(activeSide, 4, -sel2);
                return;
            }
            case 114: {
                int s02 = groupCounts[otherPlayer][3];
                int ii0 = groupCounts[otherPlayer][0];
                int ii1 = groupCounts[otherPlayer][1];
                int ii2 = groupCounts[otherPlayer][2];
                int ii3 = groupCounts[otherPlayer][4];
                // Uses 30 percent of the opponent's five group counts combined, rounded down; a
                // total of 17 deals 51/10 = 5. All five groups are then zeroed.
                int count3 = (3 * (s02 + ii0 + ii1 + ii2 + ii3)) / 10;
                applyDamage(otherPlayer, count3, false);
                adjustStat(otherPlayer, 0, -ii0);
                adjustStat(otherPlayer, 1, -ii1);
                adjustStat(otherPlayer, 2, -ii2);
                adjustStat(otherPlayer, 3, -s02);
                adjustStat(otherPlayer, 4, -ii3);
                vibrateIfEnabled();
                return;
            }
            case 115:
                // The card of kind 24 is added only if the opponent has no card of kind 25. Case
                // 130 checks for kind 24.
                if (!hasCard(otherPlayer, 25)) {
                    addCard(otherPlayer, 24, 11, getFrames(4019));
                }
                applyDamage(otherPlayer, 10, false);
                vibrateIfEnabled();
                return;
            case 116:
                baseValues[otherPlayer] = 0;
                // Marks the opponent's bit in dirtyFlags after changing its base value: bit 0 for
                // player 0 and bit 1 for player 1.
                dirtyFlags |= otherPlayer == 0 ? 1 : 2;
                return;
            case 117: {
                int see13 = addCard(otherPlayer, 4, 6, getFrames(4021));
                setSlotPlayer(otherPlayer, see13, 5);
                setSlotPlayer(otherPlayer, see13, 0);
                int see9 = addCard(otherPlayer, 34, 6, getFrames(4021));
                setSlotPlayer(otherPlayer, see9, -50);
                setSlotPlayer(otherPlayer, see9, 0);
                vibrateIfEnabled();
                return;
            }
            case 118: {
                int half;
                int idx2 = cardTargets[activeSide][3];
                // Same guard as case 35, but here the damage is doubled with a shift and applied
                // in one call.
                if (idx2 == -1 || (half = computeSkillDamage(idx2, activeSide)) <= 0) {
                    return;
                }
                applyDamage(otherPlayer, half << 1, false);
                vibrateIfEnabled();
                return;
            }
            case 119: {
                int blue2 = groupCounts[otherPlayer][2];
                // Damage shrinks as the opponent's group 2 grows but never drops below 1; a count
                // of 25 gives -5, which becomes 1.
                int blue3 = 20 - blue2;
                if (blue3 <= 0) {
                    blue3 = 1;
                }
                applyDamage(otherPlayer, blue3, false);
                addCard(otherPlayer, 16, 2, getFrames(4023));
                vibrateIfEnabled();
                return;
            }
            case 120: {
                int max = (boardRows - 2) - 0;
                int min = 0;
                // The top-left row is drawn from 0 to boardRows-2 and the right column from 1 to
                // boardCols-1, so the 2x2 block always fits. With 8 rows, start4 runs from 0 to 6
                // and the lower row reaches 7. All four cells become type 0.
                int start4 = min + ((random.nextInt() & Integer.MAX_VALUE) % (max - min + 1));
                int j3 = 1 + ((random.nextInt() & Integer.MAX_VALUE) % (boardCols - 1));
                setCell(start4, j3, 0);
                setCell(start4 + 1, j3, 0);
                setCell(start4, j3 - 1, 0);
                setCell(start4 + 1, j3 - 1, 0);
                return;
            }
            case 121: {
                int e1 = groupCounts[activeSide][0];
                // Adds 1 damage for every 4 points in the user's group 0 and then empties that
                // group; a count of 10 deals 27.
                int e2 = 25 + (e1 / 4);
                adjustStat(activeSide, 0, -e1);
                applyDamage(otherPlayer, e2, false);
                vibrateIfEnabled();
                return;
            }
            case 122:
                refreshTilesOfType(9);
                refreshTilesOfType(10);
                return;
            case 123: {
                // Tiles of type 9 and 10 are only counted here, not cleared. Each one adds 10 to
                // the card value.
                int total5 = countTilesOfType(9) + countTilesOfType(10);
                int qq = total5 * 10;
                int cd2 = addCard(activeSide, 6, 10, getFrames(4027));
                setSlotPlayer(activeSide, cd2, 0);
                setSlotPlayer(activeSide, cd2, qq);
                return;
            }
            case 124: {
                int see13 = addCard(otherPlayer, 4, 0, getFrames(4028));
                setSlotPlayer(otherPlayer, see13, 2);
                setSlotPlayer(otherPlayer, see13, 0);
                return;
            }
            case 125: {
                // Picks one of the opponent's groups 0 to 4 at random. The opponent takes its full
                // count as damage and the user takes half, rounded down, before that group is
                // drained.
                int j5 = (random.nextInt() & Integer.MAX_VALUE) % (5 - 0) + 0;
                int dd2 = groupCounts[otherPlayer][j5];
                applyDamage(otherPlayer, dd2, false);
                applyDamage(activeSide, dd2 / 2, false);
                adjustStat(otherPlayer, j5, -dd2);
                return;
            }
            case 126: {
                int see6 = addCard(otherPlayer, 4, 20, getFrames(4030));
                setSlotPlayer(otherPlayer, see6, 6);
                setSlotPlayer(otherPlayer, see6, 0);
                vibrateIfEnabled();
                return;
            }
            case 127: {
                int ii4 = groupCounts[otherPlayer][4];
                // Heals the user by twice the opponent's group 4 count and then drains that group;
                // a count of 6 heals 12.
                int bb0 = ii4 << 1;
                healUnit(activeSide, bb0);
                adjustStat(otherPlayer, 4, -ii4);
                return;
            }
            case 128: {
                int see9 = addCard(activeSide, 6, 24, getFrames(4032));
                setSlotPlayer(activeSide, see9, 50);
                setSlotPlayer(activeSide, see9, 0);
                int see3 = addCard(activeSide, 21, 24, getFrames(4032));
                setSlotPlayer(activeSide, see3, 0);
                setSlotPlayer(activeSide, see3, 5);
                finished[activeSide] = true;
                return;
            }
            case 129: {
                int ex2 = 5;
                // The 5 and 45 match the kind and value that case 45 gives to the first card it
                // adds. With such a card present, the value rises from 5 to 10.
                if (hasCardWithValue(otherPlayer, 5, 45)) {
                    ex2 = 10;
                }
                int see2 = addCard(otherPlayer, 4, 8, getFrames(4033));
                setSlotPlayer(otherPlayer, see2, ex2);
                setSlotPlayer(otherPlayer, see2, 0);
                vibrateIfEnabled();
                return;
            }
            case 130: {
                int ex3 = 5;
                // Deals 30 instead of 5 when the opponent holds a card of kind 24, which case 115
                // can add.
                if (hasCard(otherPlayer, 24)) {
                    ex3 = 30;
                }
                applyDamage(otherPlayer, ex3, false);
                vibrateIfEnabled();
                return;
            }
            case 131: {
                int see16 = addCard(activeSide, 22, 21, getFrames(4035));
                setSlotPlayer(activeSide, see16, 0);
                setSlotPlayer(activeSide, see16, 0);
                return;
            }
            case 132:
                applyDamage(otherPlayer, 999, false);
                return;
            // Ids with no case here change nothing.
            default:
                return;
        }
    }

}
