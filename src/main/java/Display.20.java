/*
 * Runs the board-and-card battle screen: every piece of state is a static field shared by the
 * drawing code and the effect code. applyAction2 takes an effect id and reads tile counts from
 * board or per-side counters in groupCounts, currentValues and enemyHp. It then rewrites tiles
 * with setCell, queues cells with addEntity before a single renderEntities call, adds cards whose
 * values are filled in by a fixed run of setSlotPlayer calls, or deals an amount through
 * loadSlotData. Every id it does not handle goes on to applyEffect. drawPanel draws a framed text
 * box for a unit, then the icon row from drawUnitStats under it, then any attack line.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Display extends Canvas implements Runnable {
    private static int[] xOffsets = new int[] {0,7};
    private static int[] yOffsets = new int[] {0,442};
    private static int[] colOffsets = new int[]{0,73};
    private static int[] scores;
    private static String statusText,hintText;
    private static byte phase;
/**
 * Pixel height of one text row; drawPanel and drawUnitStats use it to size panels and to place
 * each row's baseline.
 */
public static int lineHeight;
    /**
     * Subtracted from lineHeight in drawUnitStats, so it moves the text baseline and the icon
     * bottom up or down.
     */
    private static int animFrame2;
    private static short[][] spriteTable;
    
    private static Decoder[] panels;

    private static InputStream[] streams;
    private static String[] labels;
    private static int cursor;
    private static boolean dialogScrolling;
    
    public static int cursor2;

/**
 * Shared generator for placeRandomTiles; its nextInt results are masked to be non-negative before
 * the modulo.
 */
public static Random random;

    public static int screenWidth, screenHeight;

    /**
     * Sheet 26 supplies the stat icons (frames 27 to 31) and the attack icon (frame 35) drawn by
     * drawUnitStats.
     */
    static SpriteSheet[] sprites;

    /**
     * drawUnitStats switches to the compact attack column only when this is 70 and actionState is
     * 10.
     */
    static int currentCommand;
    
    private static int cursorX2;
    private static int cursorY4;
    private static int[] hpValues;

    private static int bufferColor;
    
    private static int combatTurn;
    private static int focusedIndex;

    
    private static byte[] playerFlags;
    /**
     * Row of cardOptions and cardFlags that drawUnitStats checks when it works out the reduced
     * attack value.
     */
    private static byte activeSlot3;
    static GridMenu[] panels2;
    
    private static int barWidth2;
private static int[] costs;

private static byte[][] cellTypes;
    private static int[] flagBits;
    private static int copyCount;
    private static int[] atkPerUnit;

    
  /**
   * Keeps drawPanel from calling startPanel more than once while it stays true.
   */
  private static boolean infoShown;
    /**
     * One row per unit: columns 0 to 4 hold the values drawn as icons and columns 5 and 6 hold the
     * two attack values; only values above zero are shown.
     */
    private static byte[][] actionTable;
    private static int actionState;
    
private static int boardCols2;
    private static int boardRows;
    /**
     * Tile type for each cell, indexed [row][col] within boardRows by boardCols2; effects write -1
     * to clear a cell.
     */
    private static int[][] board;
    private static int selectedRow;
    private static int selectedCol;

    /**
     * Side whose effect is being applied; otherPlayer is the opposing side that most damage and
     * debuff cards target.
     */
    private static int activeSide;
    private static int otherPlayer;
    
    /**
     * Bit 1 marks player 0 and bit 2 marks player 1; case 0x5A sets both with the value 3.
     */
    private static int dirtyFlags;
    /**
     * Nine row/column offset pairs that the neighbourhood effects walk; every result is
     * bounds-checked before use.
     */
    private static byte[][] neighborOffsets;
    /**
     * Cases 16, 73 and 0x5C use currentValues minus this value for the active side, either divided
     * by 25 or as a cap.
     */
    private static int[] baseValues2;
    private static int[] currentValues;
    
    
    /**
     * Per-side counters indexed [side][group]; several effects read a group, scale it and
     * sometimes reset it to zero.
     */
    private static int[][] groupCounts;
    private static int[][] pixelMatrixB;
    /**
     * Per-side pool of points: case 0x50 moves points between the sides, 0x53 adds to it and 0x62
     * empties it.
     */
    private static int[] enemyHp;
    
    
    
    private static int[][] cardTargets;
    /**
     * When null, drawUnitStats shows only the plain attack value; otherwise it shows
     * "reduced/full".
     */
    private static int[][] cardOptions;
    private static int[][] cardFlags;
    
    /**
     * Effects set the active side's entry to true; the code here never resets it.
     */
    private static boolean[] finished;
    public static int[] colors2;


// replace all tiles of a type with a new type
private static void replaceTilesOfType(int oldType, int newType) {
    // Scans the whole board, so every cell holding oldType changes, and a newType of -1 clears
    // those cells.
    for (int row = 0; row < boardRows; row++) {
        for (int col = 0; col < boardCols2; col++) {
            if (board[row][col] == oldType) {
                // The value passed to spawnEffect is computed from the old tile before setCell
                // overwrites it; reading it after the write would describe the new tile instead.
                byte oldDirection = nextValidTile(board[row][col]);
                setCell(row, col, newType);
                spawnEffect(row, col, 1, oldDirection);
            }
        }
    }
}

// place count random tiles of newType on positions that match mask (-1 matches any tile)
private static void placeRandomTiles(int mask, int newType, int count) {
    for (int i = 0; i < count; i++) {
        boolean placed = false;
        while (!placed) {
            int total = boardRows * boardCols2;
            // total - 1 - 0 + 1 is just total, so the starting cell index lies in 0 to total-1; on
            // an 8x8 board that is 0..63.
            int start = (random.nextInt() & 0x7fffffff) % (total - 1 - 0 + 1);
            // Probes cells one at a time from the random start, wrapping at the end, and takes the
            // first cell whose current tile passes the mask.
            for (int j = 0; j < total; j++) {
                int row = start / boardCols2;
                int col = start % boardCols2;
                // The mask is tested against keyToBit of the cell's current type. A placed cell is
                // not excluded later, so if its new type still passes the mask the same cell can
                // be chosen again.
                if (mask == -1 || (keyToBit(board[row][col]) & mask) != 0) {
                    setCell(row, col, newType);
                    placed = true;
                    break;
                }
                start = (start + 1) % total;
            }
            if (!placed) return;
            break;
        }
    }
}

// draw the info panel of a unit, followed by its stats
private static void drawPanel(Graphics g, int player, int slot, int x, int y, int w, int h) {
    // The panel frame starts 2 pixels below the given y.
    y += 2;
    short[] frames = getFrames(player + 3904);
    // The result is used as a number of text lines at the frame's inner width (w - 14).
    int textH = measureText(frames, w - 14);
    // Frame height is lines times lineHeight plus 14 pixels of padding; 3 lines at lineHeight 12
    // give 50.
    int panelH = textH * lineHeight + 14;
    int top = y;
    GridMenu.paintFrame(g, 2, x, y, w, panelH, 6703947, 12, true, frames, 0x3);
    // The stats row starts 7 pixels below the frame, uses the full screen width from x 0 and
    // leaves out the attack entry.
    int bottom = drawUnitStats(g, player, 0, y + (panelH + 7), screenWidth, false, -1);
    byte atk;
    // Slot 0 shows attack column 5 and any other slot shows column 6; the line is drawn only for a
    // positive value.
    if ((atk = actionTable[player][slot == 0 ? 5 : 6]) > 0) {
        bottom += 7;
        // The attack value is stored in string slot 27 before text 439 is fetched and encoded, so
        // the text is built with this value.
        setStringText(27, "" + atk);
        drawText(g, encodeText(getText(439)), x + (w >> 1), bottom, 33);
        bottom += lineHeight;
    }
    if (!infoShown) {
        // The box opens below all content drawn so far, and its height is what remains of h after
        // that content.
        startPanel(x, bottom, w, h - (bottom - top), 4037 + player, 20);
        infoShown = true;
    }
    // Runs on every call, even after the box has already been opened.
    drawBar(g);
}


    public static int drawUnitStats(Graphics g, int unit, int x, int y, int maxWidth, boolean showAttack, int lastX) {
    SpriteSheet sheet;
    // Entry widths come from icon frame 27, and the icon height is the taller of frames 27 and 35.
    short iconWidth = (sheet = sprites[26]).widths[27];
    short iconHeight = sheet.heights[27] >= sheet.heights[35] ? sheet.heights[27] : sheet.heights[35];
    // Each row is as tall as the taller of a text line and an icon.
    int rowHeight = lineHeight >= iconHeight ? lineHeight : (int)iconHeight;
    int compact = 0;
    // The compact case happens only in command 70, state 10, with panels2[0].selected above 1. In
    // that case column 6 is shown instead of column 5.
    if (currentCommand == 70 && actionState == 10) {
        compact = panels2[0].selected > 1 ? 1 : 0;
    }
    byte atk = actionTable[unit][compact != 0 ? 6 : 5];
    int[] widths = new int[6];
    int total = 0;
    // First pass: measures each entry as icon + 2 + text width + 5 gap. An entry that is not drawn
    // gets width 0, so the centring below counts only drawn entries.
    for (int i = 0; i <= 5; i++) {
        widths[i] = 0;
        if (i < 5) {
            if (actionTable[unit][i] > 0) {
                widths[i] = iconWidth + 2 + countChars("" + actionTable[unit][i]) + 5;
            }
        } else if (showAttack && atk > 0) {
            widths[i] = sheet.widths[35] + 2 + countChars("" + atk) + 5;
        }
        total += widths[i];
    }
    // Centres the row within maxWidth; a row wider than maxWidth gives startX below x.
    int startX = x + (maxWidth - total) / 2;
    // A positive lastX pushes the row to the right of content that is already drawn.
    if (lastX > 0 && startX < lastX) {
        startX = lastX + 1;
    }
    // Baseline for the icons: the row bottom moved by the difference between lineHeight and
    // animFrame2.
    int yPos = y + rowHeight - (lineHeight - animFrame2);
    int spacing = lineHeight - animFrame2;
    for (int i = 0; i <= 5; i++) {
        String label = null;
        if (i < 5) {
            if (actionTable[unit][i] > 0) {
                // Each icon is bottom-aligned on yPos by subtracting that frame's own height.
                sheet.drawFrame(g, i + 27, startX, yPos - sheet.heights[i + 27], 0);
                label = "" + actionTable[unit][i];
            }
        } else if (showAttack && atk > 0) {
            int base = atk;
            sheet.drawFrame(g, 35, startX, yPos - iconHeight, 0);
            // Only the first option in the active row whose unit matches is applied; its flag
            // value is subtracted from the attack.
            for (int j = 0; j < 5; j++) {
                if (cardOptions != null && cardOptions[activeSlot3][j] == unit) {
                    base -= cardFlags[activeSlot3][j];
                    break;
                }
            }
            label = (cardOptions == null ? "" : base + "/") + atk;
        }
        if (label != null) {
            drawText(g, encodeText(label), startX + (i < 5 ? iconWidth : sheet.widths[35]) + 2, yPos + spacing, 36);
            // startX moves on only for entries that were drawn, using the same widths as the
            // centring pass.
            startX += widths[i];
        }
    }
    // Returns the bottom of the row; drawPanel draws from this y onward.
    return yPos + rowHeight;
}

// apply the effect with the given id; ids not handled here go to applyEffect
private static void applyAction2(int action) {

    switch (action) {

        case 1: {
            // Half the type-0 tiles, rounded down; 7 tiles give 3.
            int count = countTilesOfType(0) / 2;
            loadSlotData(otherPlayer, count, false);
            break;
        }
        
        case 2: {
            
            // The tiles are counted before they are cleared, because clearing them would make the
            // count zero.
            int lost = countTilesOfType(0);
            
            replaceTilesOfType(0, -1);
            int gained;
            // One point for every four tiles cleared, and no card at all below four; 11 tiles give
            // 2.
            if ((gained = lost / 4) > 0) {
                int idx = addCardEx(activeSide, 8, 0, getFrames(3906), true);
                setSlotPlayer(activeSide, idx, 0);
                setSlotPlayer(activeSide, idx, gained);
            }
            break;
        }
        case 3: {
            
            // Places 14 type-0 tiles on cells that pass this mask.
            placeRandomTiles(16254, 0, 14);
            break;
        }

        case 4: {
            // Lowers all five stats of the other side by 10.
            for (int c = 0; c < 5; c++) {
                adjustStat(otherPlayer, c, -10);
            }
            break;
        }

        case 5: {

            loadSlotData(otherPlayer, 3, false);
            finished[activeSide] = true;
            vibrateIfEnabled();
            break;
        }
        case 7: {
            int count = countTilesOfType(3);
            
            replaceTilesOfType(3, -1);
            int power;
            // Twice the number of tiles cleared; no card is added when none were on the board.
            if ((power = count << 1) > 0) {
                int slot = addCard(activeSide, 6, 0, getFrames(3911));
                setSlotPlayer(activeSide, slot, 0);
                setSlotPlayer(activeSide, slot, power);
            }
            break;
        }

        case 11: {
            // Tiles of types 9 and 10 are counted together; 12 of them give 1 + 2 = 3, and the
            // card gets 6.
            int strength = 1 + (countTilesOfType(9) + countTilesOfType(10)) / 5;
            
            replaceTilesOfType(9, -1);
            replaceTilesOfType(10, -1);
            int buff = addCard(otherPlayer, 5, strength << 1, getFrames(3915));
            setSlotPlayer(otherPlayer, buff, 11);
            break;
        }
        
        case 12: {
            int kill = addCard(otherPlayer, 6, 7, getFrames(3916));
            setSlotPlayer(otherPlayer, kill, -75);
            setSlotPlayer(otherPlayer, kill, 0);
            finished[activeSide] = true;
            // Marks the other side's dirty bit.
            dirtyFlags |= otherPlayer == 0 ? 1 : 2;
            break;
        }
        case 13: {
            int count = countTilesOfType(2);
            replaceTilesOfType(2, -1);
            adjustStat(activeSide, 0, count);
            break;
        }
        
        case 14: {
            int idx = addCard(activeSide, 7, 1, getFrames(3918));
            setSlotPlayer(activeSide, idx, 0);
            setSlotPlayer(activeSide, idx, 50);
            setSlotPlayer(activeSide, idx, 1);
            finished[activeSide] = true;
            break;
        }
        case 15: {
            // The group count is read before the new tiles are placed; at 25 or more the side is
            // marked finished.
            int count = groupCounts[activeSide][0];
            
            placeRandomTiles(-1, 10, 3);
            if (count >= 25) {
                finished[activeSide] = true;
            }
            break;
        }

        case 16: {
            // Integer division by 25; a difference of 100 gives 4, and a difference below 25 gives
            // 0.
            int diff = (currentValues[activeSide] - baseValues2[activeSide]) / 25;
            int idx = addCardEx(activeSide, 8, 0, getFrames(3920), true);
            setSlotPlayer(activeSide, idx, 0);
            setSlotPlayer(activeSide, idx, diff);
            finished[activeSide] = true;
            break;
        }

        case 17: { // the selected cell and its neighbours
            // Deals the fixed amount first, then queues the selected cell and each neighbour that
            // lies on the board, and draws them all in one renderEntities call.
            loadSlotData(otherPlayer, 8, false);
            for (int i = 0; i < 9; i++) {
                int r = selectedRow + neighborOffsets[i][0];
                int c = selectedCol + neighborOffsets[i][1];
                if (r >= 0 && r < boardRows && c >= 0 && c < boardCols2) {
                    addEntity(r, c);
                }
            }
            renderEntities();
            break;
        }
        case 18: {
            int idx = addCard(activeSide, 8, 13, getFrames(3922));     
            setSlotPlayer(activeSide, idx, 100);
            setSlotPlayer(activeSide, idx, 0);
            break;
        }
        
        
        case 19: { // the last two columns of every row
            // Uses columns boardCols2 - 1 and boardCols2 - 2, so the board must have at least two
            // columns.
            loadSlotData(otherPlayer, 10, false);
            for (int row = 0; row < boardRows; row++) {
                addEntity(row, boardCols2 - 1);
                addEntity(row, boardCols2 - 2);
            }
            renderEntities();
            break;
        }
        

        case 20: {
            int idx = addCard(activeSide, 20, 13, getFrames(3924));  
            setSlotPlayer(activeSide, idx, 25);
            setSlotPlayer(activeSide, idx, 0);
            break;
        }
        
        case 21: {
            enemyHp[activeSide] += 50;
            finished[activeSide] = true;
            break;
        }
        case 30: { // upgrade the selected tile by one step
                int toType;
            // Upgrade chains: 12 to 14 to 16 to 17, and 13 to 15 to 17; 17 stays 17, and every
            // other type becomes 13.
            switch (board[selectedRow][selectedCol]) {
                case 12:  toType = 14; break;
                case 13:  toType = 15; break;
                case 14:  toType = 16; break;
                case 15: case 16: case 17: toType = 17; break;
                default:  toType = 13; break;
            }
            setCell(selectedRow, selectedCol, toType);
            break;
        }
        
        case 31: {
            // 5 plus a third of group 2; a group count of 10 gives 8.
            int count = 5 + groupCounts[activeSide][2] / 3;
            loadSlotData(otherPlayer, count, false);
            vibrateIfEnabled();
            break;
        }

        case 46: {
            int count = groupCounts[activeSide][4];
            int idx = addCard(activeSide, 10, 0, getFrames(3950));
            setSlotPlayer(activeSide, idx, 46);
            setSlotPlayer(activeSide, idx, 4);
            setSlotPlayer(activeSide, idx, 0);
            setSlotPlayer(activeSide, idx, 100);
            setSlotPlayer(activeSide, idx, 2);
            // Marks the side finished only while group 4 holds 13 or fewer.
            if (count <= 13) {
                finished[activeSide] = true;
            }
            break;
        }

        case 47: { // tile count times a multiplier that doubles for each active modifier
            int count = countTilesOfType(2);
            int mult = 1;
            // Each condition doubles the multiplier: 1, 2, 4 or 8. 6 tiles with all three
            // conditions give 48. The tiles are turned into type 4 only after counting.
            if (hasCardWithValue(activeSide, 10, 46)) {
                mult = 2;
            }
            if (hasCard(otherPlayer, 5)) {
                mult <<= 1;
            }
            if (hasCardWithValue(otherPlayer, 11, 69)) {
                mult <<= 1;
            }
            int total = count * mult;
            replaceTilesOfType(2, 4);
            loadSlotData(otherPlayer, total, false);
            break;
        }

        case 52: {
            adjustStat(otherPlayer, 0, 4);
            // When group 0 equals the matching pixelMatrixB value, deals that amount and takes
            // half of it back from the stat. Otherwise the side is finished and the other side is
            // marked dirty.
            if (groupCounts[otherPlayer][0] == pixelMatrixB[otherPlayer][0]) {
                loadSlotData(otherPlayer, pixelMatrixB[otherPlayer][0], false);
                adjustStat(otherPlayer, 0, -pixelMatrixB[otherPlayer][0] / 2);
            } else {
                finished[activeSide] = true;
                dirtyFlags |= otherPlayer == 0 ? 1 : 2;
            }
            break;
        }
        
        case 57: {
            addCard(otherPlayer, 11, 6, getFrames(3961));
            break;
        }
        case 62: {
            // Same multiplier rule as case 47, applied to type-0 tiles.
            int count = countTilesOfType(0);
            int mult = 1;
            if (hasCardWithValue(activeSide, 10, 46)) {
                mult = 2;
            }
            if (hasCard(otherPlayer, 5)) {
                mult <<= 1;
            }
            if (hasCardWithValue(otherPlayer, 11, 69)) {
                mult <<= 1;
            }
            int total = count * mult;
            replaceTilesOfType(0, 4);
            loadSlotData(otherPlayer, total, false);
            break;
        }
        
        case 65: {
            // Same multiplier rule as case 47, applied to type-1 tiles.
            int count = countTilesOfType(1);
            int mult = 1;
            if (hasCardWithValue(activeSide, 10, 46)) {
                mult = 2;
            }
            if (hasCard(otherPlayer, 5)) {
                mult <<= 1;
            }
            if (hasCardWithValue(otherPlayer, 11, 69)) {
                mult <<= 1;
            }
            int total = count * mult;
            replaceTilesOfType(1, 4);
            loadSlotData(otherPlayer, total, false);
            break;
        }
        case 66: {
            int idx = addCard(otherPlayer, 9, 8, getFrames(3970));
            setSlotPlayer(otherPlayer, idx, 0);
            setSlotPlayer(otherPlayer, idx, 1);
            setSlotPlayer(otherPlayer, idx, 63);
            break;
        }
        case 67: {
            // Same multiplier rule as case 47, applied to type-3 tiles.
            int count = countTilesOfType(3);
            int mult = 1;
            if (hasCardWithValue(activeSide, 10, 46)) {
                mult = 2;
            }
            if (hasCard(otherPlayer, 5)) {
                mult <<= 1;
            }
            if (hasCardWithValue(otherPlayer, 11, 69)) {
                mult <<= 1;
            }
            int total = count * mult;
            replaceTilesOfType(3, 4);
            loadSlotData(otherPlayer, total, false);
            break;
        }

        case 68: {
            adjustStat(activeSide, 4, 5);
            finished[activeSide] = true;
            break;
        }

        case 69: {
            // 4 plus an eighth of group 3, doubled for the card; a count of 16 gives 6, then 12.
            int power = 4 + groupCounts[activeSide][3] / 8;
            int idx = addCard(otherPlayer, 11, power << 1, getFrames(3973));
            setSlotPlayer(otherPlayer, idx, 69);
            finished[activeSide] = true;
            break;
        }

        case 70: { // counts tiles of type 2 around the selected cell
            // The count includes the selected cell itself. With 3 matching tiles, the two cards
            // get -75 and -3.
            int count = 0;
            for (int i = 0; i < 9; i++) {
                int r = selectedRow + neighborOffsets[i][0];
                int c = selectedCol + neighborOffsets[i][1];
                if (r >= 0 && r < boardRows && c >= 0 && c < boardCols2) {
                    if (board[r][c] == 2) {
                        count++;
                    }
                    addEntity(r, c);
                }
            }
            renderEntities();
            int kill = addCard(otherPlayer, 6, 21, getFrames(3974));
            setSlotPlayer(otherPlayer, kill, 0);
            setSlotPlayer(otherPlayer, kill, count * -25);
            int pierce = addCard(otherPlayer, 8, 21, getFrames(3974));
            setSlotPlayer(otherPlayer, pierce, 0);
            setSlotPlayer(otherPlayer, pierce, -count);
            break;
        }

        case 71: {
            // The type is read before the cell is cleared. It is also used as a group index, so it
            // must lie within the groupCounts row.
            int type = board[selectedRow][selectedCol];
            int steal = groupCounts[otherPlayer][type] / 2;
            setCell(selectedRow, selectedCol, -1);
            adjustStat(otherPlayer, type, -steal);
            finished[activeSide] = true;
            dirtyFlags |= otherPlayer == 0 ? 1 : 2;
            break;
        }

        case 72: {
            int b = addCard(otherPlayer, 5, 6, getFrames(3976));
            setSlotPlayer(otherPlayer, b, 72);
            int thorn = addCard(activeSide, 7, 6, getFrames(3976));
            setSlotPlayer(activeSide, thorn, 0);
            setSlotPlayer(activeSide, thorn, 100);
            break;
        }

        case 73: {
            // Both the heal and the group drain are capped at this difference. The heal uses the
            // group count, doubled while the card 10/46 is present, and the drain uses the plain
            // count.
            int hpDiff = currentValues[activeSide] - baseValues2[activeSide];
            int count = groupCounts[activeSide][3];
            if (hasCardWithValue(activeSide, 10, 46)) {
                count <<= 1;
            }
            int grow = groupCounts[activeSide][3] <= hpDiff ? groupCounts[activeSide][3] : hpDiff;
            int heal = count <= hpDiff ? count : hpDiff;
            healUnit(activeSide, heal);
            groupCounts[activeSide][3] -= grow;
            break;
        }
        
        case 74: {
            int idx;
            // A value of -1 in column 3 means no target; in that case nothing happens.
            if ((idx = cardTargets[activeSide][3]) != -1) {
                applyAction(idx);
                vibrateIfEnabled();
            }
            break;
        }

        case 75: {
            int left = cardTargets[activeSide][2];
            int right = cardTargets[activeSide][3];
            if (left != -1 && right != -1) {
                
// Sums the two skill amounts and applies the same doubling rule as case 47; nothing is dealt
// unless the product is positive.
int totalValue = computeSkillDamage(left, activeSide) + computeSkillDamage(right, activeSide);
                int mult = 1;
                if (hasCardWithValue(activeSide, 10, 46)) {
                    mult <<= 1;
                }
                if (hasCard(otherPlayer, 5)) {
                    mult <<= 1;
                }
                if (hasCardWithValue(otherPlayer, 11, 69)) {
                    mult <<= 1;
                }
                int total; 
                if ((total = totalValue * mult) > 0) {
                    loadSlotData(otherPlayer, total, false);
                }
            }
            break;
        }
        case 76: {
            int count = countTilesOfType(4);
            // Starts at 2 instead of 1, so the result ranges from 2 to 16 times the type-4 count.
            int mult = 2;
            if (hasCardWithValue(activeSide, 10, 46)) {
                mult = 4;
            }
            if (hasCard(otherPlayer, 5)) {
                mult <<= 1;
            }
            if (hasCardWithValue(otherPlayer, 11, 69)) {
                mult <<= 1;
            }
            int total = count * mult;
            replaceTilesOfType(4, -1);
            loadSlotData(otherPlayer, total, false);
            break;
        }
        
        case 77: {
            int count = countTilesOfType(4);
            replaceTilesOfType(4, -1);
            int bonus; 
            // Five points per type-4 tile cleared.
            if ((bonus = count * 5) > 0) {
                int slot = addCard(activeSide, 6, 0, getFrames(3981));
                setSlotPlayer(activeSide, slot, 0);
                setSlotPlayer(activeSide, slot, bonus);
            }
            break;
        }

        case 78: {
            // 1 plus a fifth of the side's defense; the unpinned cards are removed only after the
            // damage is dealt.
            int power = 1 + defensePower(activeSide) / 5;
            loadSlotData(otherPlayer, power, false);
            removeUnpinnedCards(activeSide);
            break;
        }

        case 79: {
            setCell(selectedRow, selectedCol, 8);
            break;
        }

        case 0x50: { // moves up to 5 points from the other side to the active side
            // Moves at most 5 points, never more than the other side holds; with 3 left, 3 move.
            int steal = enemyHp[otherPlayer] <= 5 ? enemyHp[otherPlayer] : 5;
            enemyHp[otherPlayer] -= steal;
            if (steal > 0) {
                enemyHp[activeSide] += steal;
            }
            break;
        }
        
        case 0x51: {
            int count = 2 + groupCounts[activeSide][1] / 7;
            int buff = addCard(otherPlayer, 5, count << 1, getFrames(3985));
            setSlotPlayer(otherPlayer, buff, 81);
            vibrateIfEnabled();
            break;
        }

        case 0x52: {
            int power = 5 + groupCounts[activeSide][1] / 6;
            // The card value is always odd: twice the power plus 1.
            int idx = addCard(activeSide, 12, (power << 1) + 1, getFrames(3986));
            setSlotPlayer(activeSide, idx, 75);
            finished[activeSide] = true;
            break;
        }
        
        case 0x53: {
            // Half of the type-8 tiles, rounded down, are added to the pool; all of them turn into
            // type 3.
            int count = countTilesOfType(8) / 2;
            replaceTilesOfType(8, 3);
            if (count > 0) {
                enemyHp[activeSide] += count;
            }
            break;
        }

        case 0x54: {
            int power = 5 + groupCounts[activeSide][2] / 6;
            int slot = addCard(activeSide, 13, (power << 1) + 1, getFrames(3988));
            setSlotPlayer(activeSide, slot, 0);
            setSlotPlayer(activeSide, slot, 5);
            setSlotPlayer(activeSide, slot, otherPlayer);
            break;
        }

        case 0x55: {
            int count = countTilesOfType(8);
            replaceTilesOfType(8, -1);
            if (count > 0) {
                healUnit(activeSide, count);
            }
            break;
        }

        case 0x56: {
            // 8 plus a sixth of group 1, doubled for the card; cards with ids 5 and 34 are removed
            // after it is added.
            int stat = 8 + groupCounts[activeSide][1] / 6;
            addCard(activeSide, 14, stat << 1, getFrames(3990));
            removeCardsById(activeSide, 5);
            removeCardsById(activeSide, 34);
            break;
        }

        case 0x57: {
            replaceTilesOfType(1, 8);
            break;
        }

        case 0x58: {
            int idx = addCard(activeSide, 15, 0, getFrames(3992));
            setSlotPlayer(activeSide, idx, otherPlayer);
            break;
        }

        case 0x59: {
            placeRandomTiles(16223, 8, 15);
            break;
        }
        
        case 0x5A: {
            int swap; 
            // Half of the other side's defense moves to the active side through two matching
            // cards; both sides are marked dirty.
            if ((swap = defensePower(otherPlayer) / 2) > 0) {
                int a = addCard(otherPlayer, 6, 10, getFrames(3994));
                setSlotPlayer(otherPlayer, a, 0);
                setSlotPlayer(otherPlayer, a, -swap);
                int b = addCard(activeSide, 6, 10, getFrames(3994));
                setSlotPlayer(activeSide, b, 0);
                setSlotPlayer(activeSide, b, swap);
                dirtyFlags |= 3;
            }
            finished[activeSide] = true;
            break;
        }
        
        case 0x5B: {
            // Does nothing unless column 2 holds a target.
            if (cardTargets[activeSide][2] == -1) {
                break;
            }
            int inc = defensePower(activeSide) / 10 + 1;
            for (int stat = 0; stat < 5; stat++) {
                adjustStat(activeSide, stat, inc);
            }
            break;
        }

        case 0x5C: {
            // Tile count is the difference divided by 25; a result of zero or less places no
            // tiles.
            placeRandomTiles(16191, 10, (currentValues[activeSide] - baseValues2[activeSide]) / 25);
            break;
        }

        case 0x5D: { // every tile of type 8 and its neighbours
            // Queues each type-8 tile together with its in-bounds neighbours, then draws them all
            // at once.
            for (int r = 0; r < boardRows; r++) {
                for (int c = 0; c < boardCols2; c++) {
                    if (board[r][c] == 8) {
                        for (int i = 0; i < 9; i++) {
                            int rr = r + neighborOffsets[i][0];
                            int cc = c + neighborOffsets[i][1];
                            if (rr >= 0 && rr < boardRows && cc >= 0 && cc < boardCols2) {
                                addEntity(rr, cc);
                            }
                        }
                    }
                }
            }
            renderEntities();
            break;
        }

        case 0x5E: {
            // Queues every cell of the selected cell's type, the selected cell included.
            int hit = board[selectedRow][selectedCol];
            for (int r = 0; r < boardRows; r++) {
                for (int c = 0; c < boardCols2; c++) {
                    if (board[r][c] == hit) {
                        addEntity(r, c);
                    }
                }
            }
            renderEntities();
            break;
        }
        
        case 0x5F: {
            // Reads the group before setting it to zero; each full 5 of the group deals one hit of
            // 4.
            int count = groupCounts[activeSide][1] / 5;
            groupCounts[activeSide][1] = 0;
            for (int i = 0; i < count; i++) {
                loadSlotData(otherPlayer, 4, false);
            }
            break;
        }

        case 0x60: {
            int idx = addCard(activeSide, 10, 0, getFrames(0xfa0));
            setSlotPlayer(activeSide, idx, 96);
            setSlotPlayer(activeSide, idx, 2);
            setSlotPlayer(activeSide, idx, 0);
            setSlotPlayer(activeSide, idx, 100);
            setSlotPlayer(activeSide, idx, 2);
            break;
        }

        case 0x61: {
            int count = groupCounts[activeSide][0];
            groupCounts[activeSide][0] = 0;
            int idx = addCard(activeSide, 7, 0, getFrames(0xfa1));
            setSlotPlayer(activeSide, idx, count);
            setSlotPlayer(activeSide, idx, 0);
            setSlotPlayer(activeSide, idx, 1);
            break;
        }

        case 0x62: {
            // A third of the other side's pool is dealt, but the whole pool is set to zero.
            int burn = enemyHp[otherPlayer] / 3;
            enemyHp[otherPlayer] = 0;
            if (burn > 0) {
                loadSlotData(otherPlayer, burn, false);
                vibrateIfEnabled();
            }
            break;
        }

        case 0x63: {
            replaceTilesOfType(8, 2);
            break;
        }

        case 0x64: {
            setCell(selectedRow, selectedCol, 10);
            break;
        }

        default:
            // Ids without a case here, such as 6, 8, 9 and 10, fall through to this call.
            applyEffect(action);
            break;
    }
}
    
    private static String getLabel(int index) {
        // Uses the same 3904 offset as the unit text in drawPanel, so index n reads the same
        // frames as unit n.
        return decodeText(getFrames(index + 3904));
    }


    private static void refreshTilesOfType(int type) {
        // Only queues and redraws the cells of the given type; no tile value changes.
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols2; col++) {
                if (board[row][col] == type) {
                    addEntity(row, col);
                }
            }
        }
        renderEntities();
    }
}
