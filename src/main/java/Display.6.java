/*
 * Paints and updates a set of static menu screens on a Canvas: a main menu, a two-page stats
 * panel, a tabbed item list, a deck-build list and a reward cost table. Each list screen has a
 * start method that fills shared static row fields (displayStrings, rowIcons, rowStates, cameraX,
 * rowTotal and others) and calls createPanel and buildMenuWidgets to produce ListPanel entries in
 * panels2. Its update method re-applies bounds when dirty is set, forwards input to every panel
 * and reacts to held key masks by switching script or state. Its draw method paints the frame and
 * the panels. Every layout branches on portrait, meaning screenHeight >= screenWidth.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class Display extends Canvas implements Runnable {
    private static int[] wideRange = {0, 442};
    private static int[] narrowRange = {0, 73};
    private static int[] workValues;
    private static int[] cacheValues;
    private static String pendingText;
    private static int[] spareValues;
    private static byte phase;
    public static int lineHeight;
    private static byte[] byteTable;
    private static Renderer renderer;
    private static short[][] textTable;
    private static Renderer[] renderers;
    private static short[][] textCache;
    private static byte loadState;
    private static Player[] players;
    private static InputStream[] soundStreams;
    private static int frameTimer;
    private static int tickCount;
    private static Assets assets;
    private static int stateTimer;
    private static int delayTicks;
    public static int currentScript;
    private static int scrollX;
    private static int scrollY;
    private static int targetX;
    private static int targetY;
    private static int cursorX;
    private static int cursorY;
    private static int animFrame;
    private static int animStep;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean rxNineBtn;
    private static boolean dirty;
    /**
     * Per-player arrays such as flags2 and attackValues are indexed by currentPlayer, while
     * agiTable, iconAlts, statValues and the bonus arrays are indexed by inputPhase.
     */
    private static PuzzleQuest2 midlet;
    static GraphSprite[] sprites;
    private static int blinkTimer;
    private static int fadeLevel;
    private static byte[][] statValues;
    private static int[] attackBonus;
    private static int[] defenseBonus;
    private static int[] agiTable;
    private static int[] iconAlts;
    private static int[] baseAttack;
    private static byte[] equipSlots;
    private static int[] itemIds;
    private static byte categoryBits;
    private static int[] budgetSlots;
    private static byte currentPlayer;
    private static int[] attackValues;
    private static int[] flags2;
    private static boolean confirmPending2;
    private static int clickCount;
    /**
     * Selection to restore in the list panel when it is rebuilt; startBattle reapplies it with
     * setSelected.
     */
    private static int actionIndex;
    private static boolean bannerShown;
    private static boolean busy;
    private static int inputPhase;
    private static boolean fullMode;
    /**
     * Slot 0 holds the tab strip or the only list, and slot 1 the item list; loops only visit the
     * first panelCount entries.
     */
    static ListPanel[] panels2;
    static int panelCount;
    private static int[] costBase;
    private static int[] itemTypes;
    private static boolean[] rowLocked;
    private static int[] rowIcons;
    /**
     * Number of columns per row; cells are stored row-major in displayStrings, so row r, column c
     * is at r * rowTotal + c.
     */
    private static int rowTotal;
    private static boolean changed;
    private static byte[] rowStates;
    private static int[] colWidths;
    private static int[] colIndices;
    private static byte menuKind;
    private static int menuTimer;
    /**
     * Count of cells filled in displayStrings; the table builder also uses it as the running write
     * index.
     */
    private static int cameraX;
    private static String[] displayStrings;
    private static int[] categoryIndices;
    private static int[] countValues;
    private static boolean tableMode;
    private static boolean boldText;
    private static int lineHeight2;
    private static int[] cellTypeTable;
    static int gameMode;
    private static boolean allowInput;
    private static Session session;
    private static int battleTimer;
    private static int panelTimer;
    private static int chosenCard;
    private static int animTimerA;
    private static int animTimerB;
    private static int cellNote;
    private static int selectedItem;
    private static byte[][] dataTable;
    private static byte[] levelSteps;
    private static int[] costTable;
    private static int category;
    private static int entryCount;
    private static byte[] entryIds;
    private static byte effectState;
    private static boolean infoShown;
    private static short[][][] textPages;
    public static int[][] layoutTable;

    /**
     * Portrait puts the frame top at 20. The cursor, the icon boxes and the three labels only
     * appear when gameMode is neither 0 nor 4. In landscape the cursor sits at (75, 92) and both
     * icon boxes at y 92 + 105 + 7 = 204, the second at x 75 + 83 - 36 = 122.
     */
    private static void drawMainMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        boolean portrait = screenHeight >= screenWidth;
        drawPanel(g, portrait ? 20 : 0, 263);
        if (gameMode != 0 && gameMode != 4) {
            paintCursor(g, portrait ? (screenWidth >> 1) - 37 : 75, portrait ? 60 : 92);
            if (!portrait) {
                drawIconBoxAt(g, agiTable[inputPhase], portrait ? (screenWidth >> 1) - 37 : 75,
                        (portrait ? 60 : 92) + (portrait ? 98 : 105) + 7);
                drawIconBoxAt(g, iconAlts[inputPhase], (portrait ? (screenWidth >> 1) - 37 : 75) + (portrait ? 75 : 83) - 36,
                        (portrait ? 60 : 92) + (portrait ? 98 : 105) + 7);
            }
        }

        selectFont(0);
        renderer.render(0);
        int offset = 26;
        int anchor = 10;
        // In landscape the labels are centred on the screen and dropped 26 pixels below their
        // rows, using anchor 10.
        int x = portrait ? 45 : screenWidth >> 1;
        if (portrait) {
            offset = -lineHeight / 2;
            anchor = 6;
            // Shift binds looser than minus, so this is (screenWidth - 133) >> 1; a width of 240
            // gives x 53. Portrait labels are raised by half a line and use anchor 6.
            x = portrait ? screenWidth - 133 >> 1 : 85;
        }

        if (gameMode != 0 && gameMode != 4) {
            drawText(g, 385, x, (portrait ? 200 : 62) + offset, anchor);
            // Portrait rows are spaced lineHeight + 52 apart, starting at 200; landscape rows sit
            // at fixed y values 62, 114 and 166.
            drawText(g, 386, x, (portrait ? 200 + lineHeight + 52 : 114) + offset, anchor);
            drawText(g, 387, x, (portrait ? 200 + lineHeight + 52 + lineHeight + 52 : 166) + offset, anchor);
        }

        for (int index = 0; index < panelCount; ++index) {
            // Passing -1 here, where other screens pass the centre x, leaves panel alignment to
            // ListPanel.
            panels2[index].paint(g, -1);
        }
    }

    /**
     * Loads pack 3, which checkInput unloads on exit, and opens a text panel below the header
     * lines. In portrait with height 320 and lineHeight 16, top is 110 + 96 = 206 and the panel
     * reaches 320 - 82 = 238, so it is 32 tall. The text id varies with inputPhase.
     */
    private static void showOptionsBox() {
        loadPack(3);
        int top;
        if (screenHeight >= screenWidth) top = 110 + 6 * lineHeight;
        else top = 60 + 5 * lineHeight;

        startPanel(3, top, screenWidth - 6, (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - top, 565 + inputPhase, 20);
        setDragEnd(407, 136);
    }

    /**
     * When dirty, rebuilds the panel with the same geometry as showOptionsBox, so the two formulas
     * must stay identical.
     */
    private static void checkInput() {
        if (dirty) {
            layoutButtons2();
            int top;
            if (screenHeight >= screenWidth) top = 110 + 6 * lineHeight;
            else top = 60 + 5 * lineHeight;

            startPanel(3, top, screenWidth - 6, (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - top, 565 + inputPhase, 20);
        }
        updateScroll();
        if (isHeld(4096L, 4096L)) runScript(112);
        if (isHeld(532480L, 532480L)) {
            // Pack 3 is released before the script change, pairing with the loadPack in
            // showOptionsBox.
            unloadPack(3);
            runScript(2);
        }

    }

    /**
     * Draws five label/value rows with labels 162 to 166 at x 15, and values right-anchored
     * (anchor 24) at screenWidth - 15. Returns the y just below the last row, which drawStatsPanel
     * ignores.
     */
    private static int drawStatLines(Graphics g, int y) {
        for (int index = 0; index < 5; ++index) {
            drawText(g, index + 162, 15, y, 20);
            drawEncodedText(g, encodeText("" + statValues[inputPhase][index]), screenWidth - 15, y, 24);
            y += lineHeight;
        }

        return y;
    }

    /**
     * clickCount picks the page: 0 shows bonuses and base attack, 1 shows the five statValues
     * rows, and any other value draws only the frame. In portrait the two icon boxes push content
     * from y 60 to 103, and a section bar adds lineHeight + 7 more.
     */
    private static void drawStatsPanel(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int y = 60;
        int top = screenHeight >= screenWidth ? 20 : 0;
        int title = 258 + inputPhase;
        drawPanel(g, top, title);
        selectFont(0);
        renderer.render(0);
        if (screenHeight >= screenWidth) {
            drawIconBoxAt(g, agiTable[inputPhase], (screenWidth >> 1) - 36 - 2, 60);
            drawIconBoxAt(g, iconAlts[inputPhase], (screenWidth >> 1) + 1, 60);
            y += 43;
        }
        switch (clickCount) {
            case 0:
                if (screenHeight >= screenWidth) {
                    paintBar(g, 408, 0, y, screenWidth);
                    y += lineHeight + 7;
                }
                drawText(g, 277, 15, y, 20);
                drawEncodedText(g, encodeText("" + attackBonus[inputPhase]), screenWidth - 15, y, 24);
                y += lineHeight;
                drawText(g, 278, 15, y, 20);
                drawEncodedText(g, encodeText("" + defenseBonus[inputPhase]), screenWidth - 15, y, 24);
                y += lineHeight;
                drawText(g, 276, 15, y, 20);
                drawText(g, 403 + inputPhase, screenWidth - 15, y, 24);
                y += lineHeight;
                drawText(g, 275, 15, y, 20);
                drawEncodedText(g, encodeText("" + baseAttack[inputPhase]), screenWidth - 15, y, 24);
                break;
            case 1:
                if (screenHeight >= screenWidth) {
                    paintBar(g, 409, 0, y, screenWidth);
                    y += lineHeight + 7;
                }
                drawStatLines(g, y);
                break;
            default:
                break;
        }

        if (!rxNineBtn) drawBar(g);
    }

    /**
     * Builds the list panel for tab kind below the tab strip. The height runs to the bottom
     * reserve (82 in portrait, 62 in landscape) minus one text line and a gap of 7; with height
     * 320 and lineHeight 16 that is 320 - 82 - 16 - 104 - 7 = 111. Setting panelCount to 1 keeps
     * only slot 0 in the loops.
     */
    private static void startBattle(int kind) {
        createPanel(0, 104, screenWidth, screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - lineHeight - 104 - 7 : screenHeight - 10 - 52 - lineHeight - 104 - 7);
        panelCount = 1;
        category = kind;
        resetPanelState();
        if (kind != 6 && kind != 7) menuKind = 4;
        else menuKind = 1;

        lineHeight2 = 16;
        cameraX = entryCount;
        rowIcons = new int[entryCount];
        rowStates = new byte[entryCount];
        // Kind 6 stores two cells per entry, name and budget, so cameraX is doubled: 5 entries
        // give 10 strings. Kinds 6 and 7 skip the item-only arrays.
        if (kind == 6) {
            rowTotal = 2;
            cameraX = entryCount << 1;
        } else {
            rowTotal = 1;
        }

        if (kind != 6 && kind != 7) {
            categoryIndices = new int[entryCount];
            itemTypes = new int[entryCount];
            costBase = new int[entryCount];
            rowLocked = new boolean[entryCount];
        }

        displayStrings = new String[cameraX];

        for (int index = 0; index < entryCount; ++index) {
            if (kind == 6) {
                rowIcons[index] = costTable[entryIds[index]];
                rowStates[index] = 0;
                displayStrings[index << 1] = decodeText(getFrames(809 + entryIds[index]));
                displayStrings[(index << 1) + 1] = "" + budgetSlots[entryIds[index]];
            } else if (kind == 7) {
                rowIcons[index] = 83;
                displayStrings[index] = getText(765 + entryIds[index]);
            } else {
                int item = itemIds[entryIds[index]];
                rowIcons[index] = typeOf(item);
                // rowStates marks 1 for the entry that equals the equipped slot of this category;
                // for category 6 and above it stays 0 from the new array.
                if (category < 6) rowStates[index] = (byte) (entryIds[index] == equipSlots[category] ? 1 : 0);

                displayStrings[index] = describe(item);
                // Column marker 66 means equipped, 65 means isItemFree returned true, and 0 means
                // neither.
                categoryIndices[index] = entryIds[index] == equipSlots[kind] ? 66 : isItemFree(item) ? 65 : 0;
                costBase[index] = item;
                itemTypes[index] = 0;
                rowLocked[index] = false;
            }
        }

        allowInput = true;
        boldText = screenHeight < screenWidth;
        buildMenuWidgets();
        // Restores the previous selection when a second panel exists, for example after
        // reselectLevel.
        if (actionIndex >= entryCount) actionIndex = 0;
        if (panelCount > 1) panels2[1].setSelected(actionIndex);

        // The hint set by setDragEnd follows the selected entry: equipped, free, or neither. An
        // empty or kind 6/7 list always gets 154.
        if (kind != 6 && kind != 7) {
            if (entryCount != 0) {
                if (entryIds[actionIndex] == equipSlots[category]) setDragEnd(177, 136);
                else if (isItemFree(itemIds[entryIds[actionIndex]])) setDragEnd(176, 136);
                else setDragEnd(154, 136);
            } else {
                setDragEnd(154, 136);
            }
        } else {
            setDragEnd(154, 136);
        }

    }

    /**
     * Loads sprite 102, which updateMenu2 drops on exit, and builds an eight-entry tab strip in
     * slot 0 from frames 167 to 174, each with count 99. startBattle(0) then builds the list for
     * tab 0, so tab index and list kind match.
     */
    private static void startTutorial() {
        loadSprite(102, true, true);
        cellNote = 0;
        createPanel(0, 55, screenWidth, 42);
        menuKind = 3;
        cameraX = 8;
        countValues = new int[8];
        displayStrings = new String[cameraX];

        for (int index = 0; index < cameraX; ++index) {
            displayStrings[index] = decodeText(getFrames(index + 167));
            countValues[index] = 99;
        }

        buildMenuWidgets();
        startBattle(0);
    }

    /**
     * Re-applies fixed bounds after a layout change and scrolls the list back to the top, using
     * the same list height formula as startBattle.
     */
    private static void refreshPanels() {
        layoutButtons2();
        if (panelCount > 1) {
            panels2[1].boldText = screenHeight < screenWidth;
            panels2[1].scrollOffset = 0;
        }

        if (panelCount > 0) panels2[0].setBounds(0, 55, screenWidth, 42);

        if (panelCount > 1) panels2[1].setBounds(0, 104, screenWidth, screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - lineHeight - 104 - 7 : screenHeight - 10 - 52 - lineHeight - 104 - 7);

    }

    /**
     * Each frame re-lays out if dirty and stops while busy. On a player's first visit (bit 0x80 of
     * flags2 clear) it plays the intro once, sets the bit and calls prepareBattle.
     */
    private static void updateMenu2() {
        if (dirty) {
            refreshPanels();
            infoShown = false;
        }

        if (busy) return;
        // first visit for this player: play the intro once
        if ((flags2[currentPlayer] & 0x80) == 0) {
            playSong(1228);
            busy = true;
            flags2[currentPlayer] |= 0x80;
            prepareBattle();
        }

        for (int index = 0; index < panelCount; ++index) {
            // A panel returning -3 ends this frame's handling, so no key masks are checked after
            // it.
            if (panels2[index].handleInput() == -3) return;
        }

        if (panelCount > 1) {
            // Tabs 6 and 7 are not item lists, so the equip/free hint is only refreshed for other
            // tabs.
            if (panels2[1].selectionChanged && panels2[0].selectedIndex != 6 && panels2[0].selectedIndex != 7) {
                int selected = panels2[panelCount - 1].selectedIndex;
                if (entryIds[selected] == equipSlots[category]) setDragEnd(177, 136);
                else if (isItemFree(itemIds[entryIds[selected]])) setDragEnd(176, 136);
                else setDragEnd(154, 136);
            }
        } else {
            setDragEnd(154, 136);
        }

        // On key mask 2, clearChoices resets all three choices to -1 so only one is set: the entry
        // for tab 6, the entry for tab 7, or the item id for any other tab. The state then changes
        // to 59 and gameMode to -1.
        if (isHeld(2L, 2L) && panelCount > 1 && entryCount > 0) {
            actionIndex = panels2[1].selectedIndex;
            clearChoices();
            if (panels2[0].selectedIndex == 6) animTimerA = entryIds[panels2[1].selectedIndex];
            else if (panels2[0].selectedIndex == 7) animTimerB = entryIds[panels2[1].selectedIndex];
            else chosenCard = itemIds[entryIds[panels2[1].selectedIndex]];

            switchStateKeepSelection(59);
            gameMode = -1;
        }

        if (isHeld(532480L, 532480L)) {
            // A pending profile save is written once before leaving. Sprite 102, loaded by
            // startTutorial, is released.
            if (confirmPending2) {
                confirmPending2 = false;
                saveProfile(currentPlayer, fullMode);
            }

            sprites[102] = null;
            runScript(2);
        }

    }

    /**
     * A value of -1 means nothing has been chosen in any of the three choice fields.
     */
    private static void clearChoices() {
        chosenCard = -1;
        animTimerA = -1;
        animTimerB = -1;
        infoShown = false;
    }

    /**
     * Reads the list selection before panelCount drops to 1, then rebuilds the list for the
     * current tab, where startBattle restores the selection through actionIndex.
     */
    private static void reselectLevel() {
        int selected = 0;
        if (panelCount > 1) selected = panels2[1].selectedIndex;

        panelCount = 1;
        actionIndex = selected;
        startBattle(panels2[0].selectedIndex);
    }

    private static void drawProgressBar(Graphics g) {
        drawPanel(g, screenHeight >= screenWidth ? 20 : 0, 175);

        for (int index = 0; index < panelCount; ++index) {
            panels2[index].paint(g, screenWidth >> 1);
        }

        // Outside gameMode 0, a centred footer just above the bottom reserve shows the label
        // followed by categoryBits out of 24, e.g. ": 5/24".
        if (gameMode != 0) {
            drawEncodedText(g, encodeText(getText(175) + ": " + categoryBits + "/" + 24), screenWidth >> 1,
                    screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - lineHeight : screenHeight - 10 - 52 - lineHeight, 17);
        }

    }

    /**
     * Single-list screen. Each row gets state 0 when tryBuy(item, true) returns true and 2
     * otherwise, which also picks hint 320 or 264. With height 320 and lineHeight 16 the panel is
     * 320 - 55 - 27 - 7 - 24 = 207 tall.
     */
    private static void startDeckBuild() {
        effectState = 3;
        resetPanelState();
        createPanel(0, 55, screenWidth, screenHeight - 55 - 27 - 7 - (lineHeight + 8));
        menuKind = 1;
        lineHeight2 = 16;
        cameraX = entryCount;
        rowIcons = new int[entryCount];
        rowStates = new byte[entryCount];
        categoryIndices = new int[entryCount];
        displayStrings = new String[cameraX];

        for (int index = 0; index < entryCount; ++index) {
            int item = itemIds[entryIds[index]];
            rowIcons[index] = typeOf(item);
            rowStates[index] = tryBuy(item, true) ? (byte) 0 : (byte) 2;
            displayStrings[index] = describe(item);
            categoryIndices[index] = 77;
        }

        allowInput = true;
        boldText = screenHeight < screenWidth;
        buildMenuWidgets();
        // -1 from an earlier screen falls back to the first row.
        if (selectedItem == -1) selectedItem = 0;

        if (panelCount > 0) {
            panels2[0].setSelected(selectedItem);
            if (entryCount > 0) {
                if (rowStates[panels2[0].selectedIndex] == 0) setDragEnd(320, 136);
                else setDragEnd(264, 136);
            } else {
                setDragEnd(154, 136);
            }
        } else {
            setDragEnd(154, 136);
        }

    }

    /**
     * Splits the item id: item % 100 indexes dataTable and item / 1000 is the tier, so 2315 gives
     * index 15 and tier 2. A banner table is shown only for tier below 4 when some of the ten
     * dataTable values for that index is positive.
     */
    private static void showRewardScreen() {
        bannerShown = false;
        int item = itemIds[selectedItem];
        int index = item % 100;
        int tier = item / 1000;
        if (tier < 4) {
            for (int color = 0; color < 10; ++color) {
                if (dataTable[index][color] > 0) {
                    bannerShown = true;
                }
            }
        }

        if (tryBuy(itemIds[selectedItem], true)) setDragEnd(320, 136);
        else setDragEnd(154, 136);

        if (bannerShown) {
            // First panel: a two-cell header with labels 351 and 350. The second panel is the
            // three-column cost table above the footer box.
            createPanel(0, 55, screenWidth, 46);
            menuKind = 1;
            lineHeight2 = 16;
            tableMode = true;
            changed = false;
            rowTotal = 2;
            cameraX = 2;
            displayStrings = new String[2];
            colWidths = new int[rowTotal];
            colWidths[0] = 10;
            colWidths[1] = 10;
            displayStrings[0] = getText(351) + " ";
            displayStrings[1] = getText(350) + " ";

            buildMenuWidgets();
            createPanel(0, 101, screenWidth, (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 52 - 1 : screenHeight - 10 - 52 - 52 - 1) - 101);
            menuKind = 1;
            lineHeight2 = 16;
            tableMode = true;
            changed = true;
            rowTotal = 3;
            cameraX = 0;
            // Room for eleven rows of three cells: up to ten colour rows plus the total row.
            displayStrings = new String[11 * rowTotal];
            rowIcons = new int[11];
            colWidths = new int[rowTotal];
            colWidths[0] = 6;
            colWidths[2] = 10;
            colWidths[1] = 10;
            colIndices = new int[rowTotal];
            colIndices[1] = -1;
            colIndices[0] = -1;
            colIndices[2] = countItems(350) + 1;

            // one row per rewarded color: name, amount, current budget; then a total row
            cellTypeTable = new int[11 * rowTotal];
            int total = 0;
            if (tier < 4) {
                for (int color = 0; color < 10; ++color) {
                    if (dataTable[index][color] > 0) {
                        rowIcons[cameraX / rowTotal] = color + 3;
                        cellTypeTable[cameraX] = -1;
                        displayStrings[cameraX++] = getText(color + 809);
                        // Colours above 6 cost five times as much. If levelSteps[tier + 1] is 2
                        // and the stored value is 3 for colour 8, the amount is 2 * 5 * 3 = 30 and
                        // the total grows by 3000.
                        int amount = levelSteps[tier + 1] * (color > 6 ? 5 : 1) * dataTable[index][color];
                        cellTypeTable[cameraX] = -1;
                        displayStrings[cameraX++] = amount + " ";

                        // Cell type 1 flags a budget lower than the required amount; -1 is the
                        // plain style.
                        if (amount > budgetSlots[color]) {
                            cellTypeTable[cameraX] = 1;
                        } else {
                            cellTypeTable[cameraX] = -1;
                        }

                        displayStrings[cameraX++] = budgetSlots[color] + " ";

                        total += amount * 100;
                    }
                }
            }

            // Total row: icon 0, label 230, the summed total, and the player's attackValues entry,
            // flagged with type 1 when it is below the total.
            rowIcons[cameraX / rowTotal] = 0;
            cellTypeTable[cameraX] = -1;
            displayStrings[cameraX++] = getText(230);
            cellTypeTable[cameraX] = -1;
            displayStrings[cameraX++] = total + " ";

            if (attackValues[currentPlayer] < total) cellTypeTable[cameraX] = 1;
            else cellTypeTable[cameraX] = -1;

            displayStrings[cameraX++] = attackValues[currentPlayer] + " ";
            boldText = screenHeight < screenWidth;
            buildMenuWidgets();
        }

    }

    /**
     * For tier below 4, passes packCode of the index, the hundreds digit and tier + 1, so 2315
     * gives (15, 3, 3); otherwise -1 goes to drawItemRow.
     */
    private static void drawDifficultyBox(Graphics g) {
        drawPanel(g, screenHeight >= screenWidth ? 20 : 0, 412);
        int code = -1;
        int item = itemIds[selectedItem];
        int tier = item / 1000;
        if (tier < 4) {
            code = packCode(item % 100, item / 100 % 10, tier + 1);
        }

        drawItemRow(g, code, 0, 55, screenWidth, false, false, true, false);
    }

    /**
     * Mirrors updateMenu2 for a single list, without the first-visit intro or the -3 early exit.
     */
    private static void updateDeckBuild() {
        if (dirty) {
            infoShown = false;
            layoutButtons2();
            if (panelCount > 0) {
                panels2[0].boldText = screenHeight < screenWidth;
                panels2[0].scrollOffset = 0;
            }

            if (panelCount > 0)
                panels2[0].setBounds(0, 55, screenWidth, screenHeight - 55 - 27 - 7 - (lineHeight + 8));
        }

        for (int index = 0; index < panelCount; ++index) {
            panels2[index].handleInput();
        }
        // Refreshes the hint only when the selection moved, using the row state that
        // startDeckBuild set from tryBuy.
        if (panelCount > 0 && panels2[0].selectionChanged) {
            if (entryCount > 0) {
                if (rowStates[panels2[0].selectedIndex] == 0) setDragEnd(320, 136);
                else setDragEnd(264, 136);
            } else {
                setDragEnd(154, 136);
            }
        }

        // Records the row and its item id, then switches to state 59. gameMode is left unchanged
        // here.
        if (isHeld(2L, 2L) && entryCount > 0) {
            infoShown = false;
            clearChoices();
            selectedItem = panels2[0].selectedIndex;
            chosenCard = itemIds[entryIds[panels2[0].selectedIndex]];
            switchStateKeepSelection(59);
        }

        if (isHeld(532480L, 532480L)) runScript(2);
    }

    private static void updateReward() {
        if (dirty) {
            layoutButtons2();
            if (bannerShown && panelCount > 0) {
                panels2[0].setBounds(0, 55, screenWidth, 46);
            }

            if (panelCount > 1) {
                panels2[1].boldText = screenHeight < screenWidth;
                panels2[1].setBounds(0, 101, screenWidth, (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 52 - 1 : screenHeight - 10 - 52 - 52 - 1) - 101);
            }
        }

        // The exit mask is checked before the bannerShown return, so the screen can be left even
        // when no table was built.
        if (isHeld(532480L, 532480L)) runScript(2);
        if (!bannerShown) return;
        for (int index = 0; index < panelCount; ++index) {
            panels2[index].handleInput();
        }

        // Key mask 20480 runs script 73 only while tryBuy(item, true) returns true.
        if (isHeld(20480L, 20480L) && tryBuy(itemIds[selectedItem], true))
            runScript(73);

        if (isHeld(2L, 2L)) {
            infoShown = false;
            switchStateKeepSelection(65);
            gameMode = -1;
        }

    }

    private static void drawDeckList(Graphics g) {
        drawPanel(g, screenHeight >= screenWidth ? 20 : 0, 331);

        for (int index = 0; index < panelCount; ++index)
            panels2[index].paint(g, screenWidth >> 1);
    }

    /**
     * With a table, a 52-tall footer box sits above the bottom reserve. Sprite frame 61 is centred
     * in a 52-pixel square at the right edge: a frame width of 20 gives x = screenWidth - 36 and a
     * vertical offset of (52 - height) >> 1.
     */
    private static void drawReward(Graphics g) {
        if (bannerShown) {
            drawPanel(g, screenHeight >= screenWidth ? 20 : 0, 331);

            for (int index = 0; index < panelCount; ++index)
                panels2[index].paint(g, screenWidth >> 1);

            int bottom = screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 52 - 1 : screenHeight - 10 - 52 - 52 - 1;
            drawTextById(g, 0, bottom, screenWidth, 52, 411, 3);
            sprites[16].drawFrame(g, 61, screenWidth - (52 + sprites[16].frameWidths[61] >> 1),
                    bottom + (52 - sprites[16].frameHeights[61] >> 1), 0);
            return;
        }
        // nothing to reward: show the explanation text instead
        drawPanel(g, screenHeight >= screenWidth ? 20 : 0, 502);
        // The text is wrapped to screenWidth - 14, and its box height is the wrapped line count
        // from countFrames times lineHeight.
        drawSpriteFrame(g, 503, 7, 62, screenWidth - 14, countFrames(503, screenWidth - 14) * lineHeight, 0, 17);
    }

}
