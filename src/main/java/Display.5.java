/*
 * Runs several menu screens on the game canvas: a two-tab inventory and store list, a
 * single-column unit list, a four-panel slot screen, and a timed slide between two portraits.
 * Setup methods fill shared static arrays (menuLabels, rowIcons, bestScores, hints, bestTimes) and
 * the counters battleTurn, battleRound and availableCount. buildMenuWidgets then turns these into
 * panels2 entries, which the per-frame update and paint methods read. Each update method first
 * checks dirty and recomputes its layout for the current orientation, then polls panel input, then
 * maps held-key masks to runScript or switchStateKeepSelection. Orientation is always decided by
 * screenHeight >= screenWidth, which counts as portrait.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class Display extends Canvas implements Runnable {

    private static int[] xOffsets = {0, 7};
    private static int[] yOffsets = {0, 442};
    private static int[] colOffsets = {0, 73};
    private static int[] rowOffsets;
    private static String statusText;
    private static int dialogLine;
    public static int lineHeight;
    private static int cursorX;
    private static Decoder renderer;
    private static int camY;
    private static short[][] spriteTable;
    private static Decoder[] decoders;
    private static short[][] frameTable;
    private static Player[] players;
    private static int gold;
    private static int experience;
    private static int bonus;
    private static int comboCounter;
    private static int rowTotal;
    private static int deferredCode;
    private static int cellStatus;
    private static int cameraX;
    private static int colIndex;
    private static int boardCols;
    private static int animFrame2;
    private static int animTimerB;
    public static int backColor;
    private static int animTimerAlt;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean dirty;
    private static PuzzleQuest2 midlet;
    static Sprite[] sprites;
    private static int currentLevel2;
    private static int[][] levelTable;
    private static byte[] equipSlots;
    private static int[] itemIds;
    private static byte categoryBits;
    private static int[] budgetSlots;
    private static byte currentPlayer2;
    private static byte[] levelRows;
    private static byte[] levelColumns;
    private static String[] itemNames;
    private static boolean confirmPending2;
    private static int menuIndex;
    private static int activePlayer;
    private static int cursorY6;
    private static int cursorRow2;
    private static int attackTotal;
    private static int cursorY7;
    private static int availableCount;
    private static String[] hints;
    private static int[] bestTimes;
    private static int[] bestScores;
    private static int[] bestLevels;
    private static boolean minimapVisible;
    private static int battleTurn;
    private static int battleRound;
    private static int activeEnemy;
    private static byte[][] cityData;
    private static int currentState;
    private static boolean fullMode;
    /**
     * Only the first panelCount entries are live; every loop and index check below bounds itself
     * by panelCount.
     */
    static GridMenu[] panels2;
    static int panelCount;
    private static int[] costBase;
    private static int[] itemTypes;
    private static boolean[] rowLocked;
    private static int[] rowIcons;
    private static int columnsPerRow;
    private static byte[] rowStates;
    private static int frameCounter2;
    private static int[] slotValues;
    private static byte menuKind;
    private static int countB;
    private static int barLeft;
    private static String[] menuLabels;
    private static int[] colIndices;
    private static int[] countValues;
    private static boolean boldText;
    private static int lineHeight2;
    static int pendingAction2;
    private static boolean cutsceneDone;
    private static short selectedIndex2;
    private static int cursorY5;
    private static byte[] pixelBlockJ;
    private static byte[][] pixelRowsO;
    private static byte[][] pixelRowsP;
    private static byte[][] pixelRowsQ;
    private static byte activeUnit;
    private static int playerFlags;
    private static short[] damageTable;
    private static int chosenCard;
    private static int animTimerA;
    private static int[] costTable;
    private static int cueB;
    private static int listCount;
    private static byte[] entryIds;
    private static byte effectState;
    private static boolean infoShown;
    private static int currentIndex;
    private static short[][][] cardDataGrid;
    public static int[] allowedModes;
    public static int[][] colorTable;

    /**
     * Per-frame key handling for a city screen. The last byte of the current city's row is the
     * script run for the first key mask, and the second-to-last is run for the other. The else-if
     * gives the first mask priority when both are held. The row must hold at least two bytes.
     */
    private static final void handleKeys() {
        if (dirty) {
            drawTopBar();
        }
        // A true result from updateScroll cancels any queued action.
        if (updateScroll()) {
            pendingAction2 = -1;
        }
        if (isHeld(532480L, 532480L)) {
            runScript(cityData[currentState][cityData[currentState].length - 1]);
        } else if (isHeld(20480L, 20480L)) {
            runScript(cityData[currentState][cityData[currentState].length - 2]);
        }
    }

    /**
     * Draws a header panel, the title text for currentIndex, a framed sprite and the bottom bar.
     * In landscape the block sits in the right half: for screenWidth 640 the frame's left edge is
     * 320 + ((320 - 133) >> 1) + 29 = 442, and the title is centred 37 px further right, at 479.
     * In portrait it is centred at screenWidth / 2.
     */
    private static void paintMenu(Graphics g) {
        drawPanel(g, screenHeight >= screenWidth ? 20 : 0, 154);
        // Title text ids are consecutive, one per currentIndex, starting at 1312.
        int i = 1312 + currentIndex;
        int j = screenHeight >= screenWidth ? screenWidth >> 1 : (screenWidth >> 1) + ((screenWidth >> 1) - 133 >> 1) + 29 + 37;
        int k = screenHeight >= screenWidth ? 37 : 10;
        selectFont(0);
        renderer.setState(1);
        drawSprite(g, i, j, k, 17);
        // The frame starts 4 px up and left of the sprite so the sprite sits inside its border.
        GridMenu.paintFrame(g, 2, screenHeight >= screenWidth ? (screenWidth >> 1) - 37 - 4 : (screenWidth >> 1) + ((screenWidth >> 1) - 133 >> 1) + 29 - 4,
                screenHeight >= screenWidth ? 37 + lineHeight + 2 + 7 - 4 : 10 + lineHeight + 2 - 4, 83, screenHeight >= screenWidth ? 106 : 105, 10126967, 15, true, null, 0);
        sprites[damageTable[currentIndex]]
                .drawFrame(g, 0, screenHeight >= screenWidth ? (screenWidth >> 1) - 37 : (screenWidth >> 1) + ((screenWidth >> 1) - 133 >> 1) + 29, screenHeight >= screenWidth ? 37 + lineHeight + 2 + 7 : 10 + lineHeight + 2,
                24);
        // For sprite 250 only, an extra text is drawn 7 px below the frame. With portrait
        // lineHeight 16 that is y = 62 + 106 + 7 = 175.
        if (damageTable[currentIndex] == 250) {
            k = screenHeight >= screenWidth ? 37 + lineHeight + 2 + 7 : 10 + lineHeight + 2;
            int i1 = k;
            int j1 = screenHeight >= screenWidth ? 106 : 105;
            k = i1 + j1 + 7;
            drawSprite(g, 437, screenHeight >= screenWidth ? screenWidth >> 1 : (screenWidth >> 1) + ((screenWidth >> 1) - 133 >> 1) + 29 + 37, k, 1);
            selectFont(0);
            renderer.setState(0);
        }
        drawBar(g);
    }

    /**
     * Rest positions of the four sliding elements that paintBackground2 draws. animatePanels moves
     * them away from these positions and then snaps them back here.
     */
    private static final void layoutPanels() {
        activePlayer = 5;
        cursorY6 = 35;
        cursorRow2 = screenWidth - 85 - 5;
        attackTotal = screenWidth - 5 - 30;
    }

    /**
     * Steps the slide one pixel per frame while menuIndex counts down from 30. After k frames each
     * element is k px from rest, and the four move in opposite directions in pairs. At zero it
     * restores menuIndex and the rest positions, sets the commands and starts the round through
     * initRound. It needs menuIndex at 30 and the elements at rest when it begins.
     */
    private static final void animatePanels() {
        // After a layout change, rebuild positions from the remaining count so the slide stays
        // consistent. For example, menuIndex 10 means 20 frames done, so cursorY6 = 15 before this
        // frame's step.
        if (dirty) {
            int i = 30 - menuIndex;
            int j = 30 - menuIndex;
            cursorY6 = 35 - i;
            activePlayer = j + 5;
            attackTotal = screenWidth - 5 - 30 + i;
            cursorRow2 = screenWidth - 85 - 5 - j;
        }
        if (menuIndex > 0) {
            menuIndex--;
            cursorY6--;
            activePlayer++;
            attackTotal++;
            cursorRow2--;
            return;
        }
        menuIndex = 30;
        layoutPanels();
        setDragEnd(154, 154);
        initRound();
    }

    /**
     * Paints the slide screen: top and bottom border tiles (20 px tall in portrait, none in
     * landscape), a frame, a gradient, the player name and portrait in the lower half, a centred
     * text, and the sprite and title for currentIndex in the upper half. All x positions come from
     * the values animatePanels moves.
     */
    private static void paintBackground2(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        selectFont(0);
        renderer.setState(0);
        GridMenu.paintTiles(g, 0, screenWidth, screenHeight >= screenWidth ? 20 : 0);
        GridMenu.paintTiles(g, screenHeight - (screenHeight >= screenWidth ? 20 : 0), screenWidth, screenHeight >= screenWidth ? 20 : 0);
        GridMenu
                .paintFrame(g, 0, 0, screenHeight >= screenWidth ? 20 : 0, screenWidth, screenHeight
                        - ((screenHeight >= screenWidth ? 20 : 0) << 1), 1380365, 12, true, null, 0);
        // vertical gradient, one line at a time, between the two border bars
        int top = (screenHeight >= screenWidth ? 20 : 0) + 10;
        // For a 320x480 portrait screen this is 480 - 40 - 20 = 420 lines, starting at y = 30. If
        // height is zero or less the loop never runs, so the divisions below cannot divide by
        // zero.
        int height = screenHeight - ((screenHeight >= screenWidth ? 20 : 0) << 1) - 20;
        int y = top;
        for (int i = 0; i < height; i++) {
            // Each channel is interpolated linearly from (31, 139, 137) at the top towards (34,
            // 10, 65) at the bottom. With height 400 and i = 200, red = (6800 + 6200) / 400 = 32,
            // green = 74 and blue = 101.
            g.setColor(GridMenu.packColor((i * 34 + 31 * (height - i)) / height, (i * 10 + 139 * (height - i)) / height,
                    (i * 65 + 137 * (height - i)) / height));
            g.fillRect(0, y, screenWidth, 1);
            y++;
        }
        drawSprite(g, encodeText(itemNames[currentPlayer2]), cursorY6,
                screenHeight >= screenWidth ? (screenHeight >> 1) + 108 + 25 : (screenHeight >> 1) + 108 + 20, 6);
        sprites[levelTable[levelRows[currentPlayer2]][levelColumns[currentPlayer2]]].drawFrame(g, 0, activePlayer, screenHeight >= screenWidth ? (screenHeight >> 1) + 20 : screenHeight >> 1, 0);
        selectFont(1);
        drawSprite(g, 213, screenWidth >> 1, screenHeight >> 1, 3);
        sprites[damageTable[currentIndex]].drawFrame(g, 0, cursorRow2, screenHeight >= screenWidth ? (screenHeight >> 1) - 14 - 108 : (screenHeight >> 1) - 108, 24);
        selectFont(0);
        renderer.setState(0);
        drawSprite(g, 1312 + currentIndex, attackTotal,
                screenHeight >= screenWidth ? (screenHeight >> 1) - 25 - 108 : (screenHeight >> 1) - 20 - 108, 10);
    }

    /**
     * Rebuilds the two-column list shown in panel 1, always with one label column and one value
     * column per row. Mode 3 builds the store list. Any other mode shows the hints collected so
     * far. Both paths finish through buildMenuWidgets and chooseCommand.
     */
    private static final void openScreen(byte mode) {
        battleTurn = 0;
        panelCount = 1;
        // The list runs from y 104 down to above the bottom controls. In 320x480 portrait with
        // lineHeight 16 its height is 480 - 82 - 52 - 16 - 104 = 226.
        initView(0, 104, screenWidth, (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - (screenHeight < screenWidth ? 0 : 52) - lineHeight - 104);
        lineHeight2 = 16;

        if (mode == 3) {
            menuKind = 1;
            columnsPerRow = 2;
            effectState = mode;
            updateBackColor();
            int count = listCount;
            int[] ownedItems = new int[count];
            for (int i = 0; i < listCount; i++) {
                ownedItems[i] = entryIds[i];
            }
            battleTurn = count;
            effectState = 0;

            cueB = 6;
            updateBackColor();

            // rows of owned items first, then the listed entries
            menuLabels = new String[barLeft = (battleTurn + listCount) * columnsPerRow];
            rowIcons = new int[barLeft >> 1];
            rowStates = new byte[barLeft >> 1];
            itemTypes = new int[barLeft >> 1];
            costBase = new int[barLeft >> 1];
            rowLocked = new boolean[barLeft >> 1];
            int cc = 0;
            for (int u = 0; u < battleTurn; u++) {
                int id = itemIds[ownedItems[u]];
                menuLabels[cc] = describe(id);
                menuLabels[cc + 1] = " ";
                cc += 2;
                int t = typeOf(id);
                rowIcons[u] = t;
                int n = ownedItems[u];
                // Row state 1 marks an item whose index matches any of the six equip slots. Every
                // other item gets 0.
                rowStates[u] = (byte) (n != equipSlots[0]
                                && n != equipSlots[1]
                                && n != equipSlots[2]
                                && n != equipSlots[3]
                                && n != equipSlots[4]
                                && n != equipSlots[5] ? 0 : 1);
                itemTypes[u] = 0;
                costBase[u] = id;
                rowLocked[u] = false;
            }

            cc = 0;
            for (int cc1 = 0; cc1 < listCount; cc1++) {
                byte b = entryIds[cc1];
                // Entry labels come from text id 809 plus the entry byte, paired with the
                // remaining count from budgetSlots.
                menuLabels[battleTurn * columnsPerRow + cc] = decodeText(getFrames(b + 809));
                menuLabels[battleTurn * columnsPerRow + cc + 1] = "" + budgetSlots[b];
                cc += 2;
                rowIcons[battleTurn + cc1] = costTable[b];
                rowStates[battleTurn + cc1] = 0;
                itemTypes[battleTurn + cc1] = 0;
                costBase[battleTurn + cc1] = b;
                rowLocked[battleTurn + cc1] = false;
            }
        } else {
            // With no available rows the list is emptied.
            if (availableCount > 0) {
                menuKind = 1;
                columnsPerRow = 2;
                rowIcons = new int[(barLeft = 2 * availableCount) >> 1];
                menuLabels = new String[barLeft];
                int v = 0;
                for (int m = 0; m < availableCount; m++) {
                    menuLabels[v] = hints[m];
                    // Only the counted rows at the front (index below battleRound) show a count in
                    // the value column. Item rows after them get an empty value.
                    if (m < battleRound) {
                        menuLabels[v + 1] = bestLevels[m] + " ";
                    } else {
                        menuLabels[v + 1] = "";
                    }
                    v += 2;
                    rowIcons[m] = bestTimes[m];
                }
            } else {
                menuKind = 1;
                columnsPerRow = 2;
                rowIcons = new int[barLeft = 0];
                menuLabels = new String[0];
            }
        }
        cutsceneDone = true;
        boldText = screenHeight < screenWidth;
        // chooseCommand must run after buildMenuWidgets because it reads the panel selections it
        // creates.
        buildMenuWidgets();
        chooseCommand();
    }

    /**
     * Loads sprite sheet 102 and builds panel 0 as a two-tab bar: text 225 and the current
     * player's name, with icons 124 and 125. When minimapVisible is set, the hint list is first
     * reset to a single item row for activeEnemy. The flag is then cleared, so this reset happens
     * once per request.
     */
    private static final void setupMainMenu() {
        loadSpriteSheet(102, true, true);
        initView(0, 55, screenWidth, 42);
        menuKind = 3;
        barLeft = 2;
        countValues = new int[2];
        menuLabels = new String[barLeft];
        menuLabels[0] = decodeText(getFrames(225));
        countValues[0] = 124;
        menuLabels[1] = itemNames[currentPlayer2];
        countValues[1] = 125;
        boldText = screenHeight < screenWidth;
        buildMenuWidgets();
        if (minimapVisible) {
            hints = null;
            bestTimes = null;
            // With battleRound set to 0, j1 is 0 and the loop only takes the item branch.
            battleTurn = 1;
            battleRound = 0;
            availableCount = battleTurn + battleRound;
            bestScores = new int[availableCount];
            hints = new String[availableCount];
            bestTimes = new int[availableCount];
            int j1 = battleRound;
            int i = 0;
            for (int j = 0; j < availableCount; j++) {
                String s;
                if (j < j1) {
                    int entry = randomRange(9, 2);
                    if (isUniqueSlot(entry, j)) {
                        bestTimes[i] = costTable[entry];
                        hints[i] = decodeText(getFrames(entry + 809));
                        bestScores[i] = entry;
                        bestLevels[i] = 1;
                        i++;
                    }
                } else {
                    int type = activeEnemy;
                    bestTimes[i] = typeOf(type);
                    s = describe(type);
                    hints[i] = s;
                    bestScores[i] = type;
                    i++;
                }
            }
            // Recomputed from the counters after the loop that fills the arrays.
            availableCount = battleRound + battleTurn;
            minimapVisible = false;
        }
        openScreen((byte) 0);
    }

    /**
     * Removes the selected row of tab 0. A counted row returns its count (at least 1) through
     * addStatBonus. An item row goes back through storeItem, but is refused, with nothing changed,
     * once categoryBits reaches 24. The arrays keep their length, and the last slot becomes stale
     * beyond availableCount.
     */
    private static void removeItem() {
        int sel = panels2[1].selected;
        if (sel < battleRound) {
            addStatBonus(bestScores[sel], bestLevels[sel] > 1 ? bestLevels[sel] : 1);
            battleRound--;
        } else {
            if (categoryBits >= 24) {
                return;
            }
            storeItem(bestScores[sel]);
            battleTurn--;
        }
        availableCount--;
        // close the gap left by the removed row
        for (; sel < availableCount; sel++) {
            if (sel < battleRound) {
                bestLevels[sel] = bestLevels[sel + 1];
            }
            bestScores[sel] = bestScores[sel + 1];
            hints[sel] = hints[sel + 1];
            bestTimes[sel] = bestTimes[sel + 1];
        }
        openScreen((byte) 0);
    }

    /**
     * Moves the selected store row into tab 0's list, then rebuilds the store with openScreen(3).
     * Rows below categoryBits are owned items. Rows at or past it index entryIds at sel -
     * categoryBits.
     */
    private static void addItem() {
        int sel = panels2[1].selected;
        if (sel > categoryBits - 1) {
            boolean b1 = false;
            int i2 = entryIds[sel - categoryBits];
            // An entry that is already listed only has its count raised by its remaining budget.
            for (int pos = 0; pos < battleRound; pos++) {
                if (bestScores[pos] == i2) {
                    b1 = true;
                    bestLevels[pos] += budgetSlots[i2];
                    break;
                }
            }
            // A new entry grows every array by one and is placed last in the counted section, with
            // the item rows shifted right. For example, battleRound 1 and availableCount 3 become
            // 2 and 4; the new row goes to index 1 and old rows 1 and 2 move to 2 and 3.
            if (!b1) {
                String s = decodeText(getFrames(i2 + 809));
                battleRound++;
                availableCount++;
                int[] i = new int[availableCount];
                int[] k = new int[availableCount];
                String[] s1 = new String[availableCount];
                int[] i1 = new int[battleRound];
                for (int k1 = 0; k1 < battleRound - 1; k1++) {
                    i[k1] = bestScores[k1];
                    s1[k1] = hints[k1];
                    i1[k1] = bestLevels[k1];
                    k[k1] = bestTimes[k1];
                }
                i[battleRound - 1] = i2;
                // Label width is screenWidth - 100, so 220 px on a 320-wide screen.
                s1[battleRound - 1] = fitText(s, screenWidth - 6 - 42 - 52);
                i1[battleRound - 1] = budgetSlots[i2];
                k[battleRound - 1] = costTable[i2];
                for (int pos = battleRound; pos < availableCount; pos++) {
                    i[pos] = bestScores[pos - 1];
                    s1[pos] = hints[pos - 1];
                    k[pos] = bestTimes[pos - 1];
                }
                bestScores = i;
                hints = s1;
                bestLevels = i1;
                bestTimes = k;
            }
            // The entry's whole remaining stock is taken, so it leaves the store's available
            // entries.
            budgetSlots[i2] = 0;
        } else {
            // An owned item is appended after all existing rows and removed from the owned list by
            // dropItem.
            battleTurn++;
            availableCount++;
            int[] i = new int[availableCount];
            int[] j = new int[availableCount];
            String[] s = new String[availableCount];
            for (int i1 = 0; i1 < availableCount - 1; i1++) {
                i[i1] = bestScores[i1];
                bestScores[i1] = itemIds[sel];
                s[i1] = hints[i1];
                j[i1] = bestTimes[i1];
            }
            bestScores = i;
            bestScores[availableCount - 1] = itemIds[sel];
            hints = s;
            hints[availableCount - 1] = describe(itemIds[sel]);
            bestTimes = j;
            bestTimes[availableCount - 1] = typeOf(bestScores[availableCount - 1]);
            dropItem(sel);
        }
        openScreen((byte) 3);
    }

    /**
     * Per-frame update for the two-tab list. A return of -3 from handleInput refreshes the
     * commands and ends the frame. Otherwise a selection change triggers chooseNextAction. The
     * selection key opens detail state 59. The two other key masks leave the screen or run a
     * tab-specific script.
     */
    private static void updateMenu() {
        if (dirty) {
            infoShown = false;
            layoutButtons2();
            if (panelCount > 1) {
                panels2[1].hasSideArrows = screenHeight < screenWidth;
                panels2[1].contentTop = 0;
            }
            if (panelCount > 0) {
                panels2[0].setBounds(0, 55, screenWidth, 42);
            }
            if (panelCount > 1) {
                panels2[1].setBounds(0, 104, screenWidth, (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - (screenHeight < screenWidth ? 0 : 52) - lineHeight - 104);
            }
        }
        GridMenu.pointerHeld = true;
        for (int i = 0; i < panelCount; i++) {
            if (panels2[i].handleInput() == -3) {
                chooseCommand();
                return;
            }
            if (panels2[i].selectionChanged) {
                chooseNextAction();
            }
        }
        // On the store tab, an owned-item row sets chosenCard, while an entry row sets animTimerA
        // to the entry's index in budgetSlots. On tab 0, item rows (at or past battleRound) set
        // chosenCard and counted rows set animTimerA.
        if (isHeld(2L, 2L) && panelCount > 1) {
            clearChoices();
            int i1 = panels2[1].selected;
            if (panels2[0].selected == 1) {
                if (i1 < categoryBits) {
                    chosenCard = itemIds[i1];
                } else {
                    // find the index of the n-th entry that is still available
                    int k1 = 0, j1;
                    // For example, budgetSlots {0, 3, 0, 2} with n = 1 skips index 0, counts index
                    // 1, passes index 2 because it is empty, and stops at 3. If no match exists,
                    // j1 ends at budgetSlots.length.
                    for (j1 = 0; j1 < budgetSlots.length; j1++) {
                        if (k1 == i1 - categoryBits && budgetSlots[j1] > 0) {
                            break;
                        }
                        if (budgetSlots[j1] > 0) {
                            k1++;
                        }
                    }
                    animTimerA = j1;
                }
            } else {
                if (i1 > battleRound - 1) {
                    chosenCard = bestScores[i1];
                } else {
                    animTimerA = bestScores[i1];
                }
            }
            switchStateKeepSelection(59);
        }
        // With rows listed, this mask moves to state 69. Otherwise it releases sprite sheet 102
        // that setupMainMenu loaded and, in fullMode, raises confirmPending2 and resets the screen
        // data.
        if (isHeld(532480L, 532480L)) {
            if (availableCount > 0) {
                switchStateKeepSelection(69);
            } else {
                sprites[102] = null;
                if (fullMode) {
                    confirmPending2 = true;
                    resetScreenData();
                }
            }
        }
        // On tab 0 the script runs only when there are rows. The commands are refreshed in every
        // case.
        if (isHeld(20480L, 20480L)) {
            if (panels2[0].selected == 0) {
                if (availableCount > 0) {
                    runScript(19);
                }
            } else {
                runScript(79);
            }
            chooseCommand();
        }
    }

    /**
     * Builds a single-column list (menuKind 4) of activeUnit's items. It has
     * pixelBlockJ[activeUnit] rows, and each id is packed from the matching bytes of three
     * per-unit rows. The list area sits below the wrapped header text that paintListScreen draws.
     */
    private static void setupList() {
        initView(0, screenHeight >= screenWidth ? 62 + lineHeight + 7 : 55 + lineHeight + 7, screenWidth,
                screenHeight >= screenWidth ? screenHeight - 20 - 10 - 7 - (lineHeight + 8) - 7 - (62 + lineHeight + 7) : screenHeight - 10 - 7 - (lineHeight + 8) - 7 - (55 + lineHeight + 7));

        menuKind = 4;
        rowIcons = new int[barLeft = pixelBlockJ[activeUnit]];
        itemTypes = new int[barLeft];
        costBase = new int[barLeft];
        rowLocked = new boolean[barLeft];
        lineHeight2 = 16;
        colIndices = new int[barLeft];
        menuLabels = new String[barLeft];
        for (int i = 0; i < barLeft; i++) {
            menuLabels[i] = describe(packCode(pixelRowsO[activeUnit][i], pixelRowsQ[activeUnit][i], pixelRowsP[activeUnit][i]));
            colIndices[i] = 33;
            int j = packCode(pixelRowsO[activeUnit][i], pixelRowsQ[activeUnit][i], pixelRowsP[activeUnit][i]);
            rowIcons[i] = typeOf(j);
            costBase[i] = j;
            itemTypes[i] = 0;
            rowLocked[i] = false;
        }
        cutsceneDone = true;
        boldText = screenHeight < screenWidth;
        buildMenuWidgets();
        setDragEnd(135, 154);
    }

    /**
     * Per-frame update for the unit list. Unlike updateMenu, a -3 from handleInput only ends the
     * frame and leaves the commands alone. The selection key opens state 59 for the selected row's
     * packed id.
     */
    private static void updateList() {
        if (dirty) {
            infoShown = false;
            layoutButtons2();
            if (panelCount > 0) {
                panels2[0].hasSideArrows = screenHeight < screenWidth;
                panels2[0].contentTop = 0;
            }
            if (panelCount > 0) {
                panels2[0].setBounds(0, screenHeight >= screenWidth ? 62 + lineHeight + 7 : 55 + lineHeight + 7, screenWidth,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 7 - (lineHeight + 8) - 7 - (62 + lineHeight + 7)
                        : screenHeight - 10 - 7 - (lineHeight + 8) - 7 - (55 + lineHeight + 7));
            }
        }
        GridMenu.pointerHeld = true;
        for (int i = 0; i < panelCount; i++) {
            if (panels2[i].handleInput() == -3) {
                return;
            }
        }
        if (isHeld(2L, 2L)) {
            clearChoices();
            int sel = panels2[0].selected;
            chosenCard = costBase[sel];
            switchStateKeepSelection(59);
        }
    }

    /**
     * The header text's height is its line count at full screen width times lineHeight, so the
     * list below it must start past that height, as setupList arranges.
     */
    private static void paintListScreen(Graphics g) {
        drawPanel(g, screenHeight >= screenWidth ? 20 : 0, 225);
        selectFont(0);
        renderer.setState(0);
        drawWrappedText(g, 0, screenHeight >= screenWidth ? 62 : 55, screenWidth, countLines(224, screenWidth) * lineHeight, 224, 17);
        for (int i = 0; i < panelCount; i++) {
            panels2[i].paint(g, screenWidth >> 1);
        }
    }

    /**
     * Sets the two command labels from the current selection; the right one is always 438. The
     * left one is 415 on the store tab unless both store sections are empty. On tab 0 it is 349
     * when the selected row can be removed: an item row while categoryBits is below 24, or a
     * counted row while any exist. Otherwise it is 154. This mirrors the checks in removeItem.
     */
    private static final void chooseCommand() {
        if (panelCount > 1) {
            int ch = panels2[1].selected;
            if (panels2[0].selected == 1) {
                if (categoryBits <= 0 && listCount <= 0) {
                    setDragEnd(154, 438);
                } else {
                    setDragEnd(415, 438);
                }
            } else if (ch > battleRound - 1) {
                if (categoryBits < 24) {
                    setDragEnd(349, 438);
                } else {
                    setDragEnd(154, 438);
                }
            } else {
                if (battleRound > 0) {
                    setDragEnd(349, 438);
                } else {
                    setDragEnd(154, 438);
                }
            }
        } else {
            setDragEnd(154, 438);
        }
        layoutButtons2();
    }

    /**
     * Per-frame update for four stacked panels, each 52 px tall. In landscape they sit in the
     * right half at y 62, 114, 166 and 218, each 210 px wide. In portrait, with lineHeight 16,
     * they sit at y 200, 268, 336 and 388: the last panel is only 52 px below the third.
     */
    private static void updatePanels() {
        if (dirty) {
            GridMenu g = panels2[0];
            int x = screenHeight >= screenWidth ? 45 : (screenWidth >> 1);
            int y = screenHeight >= screenWidth ? 200 : 62;
            int w = screenHeight >= screenWidth ? screenWidth - 90 : 210;
            g.setBounds(x, y, w, 52);
            g = panels2[1];
            x = screenHeight >= screenWidth ? 45 : (screenWidth >> 1);
            y = screenHeight >= screenWidth ? 200 + lineHeight + 52 : 114;
            w = screenHeight >= screenWidth ? screenWidth - 90 : 210;
            g.setBounds(x, y, w, 52);
            g = panels2[2];
            x = screenHeight >= screenWidth ? 45 : (screenWidth >> 1);
            y = screenHeight >= screenWidth ? 200 + lineHeight + 52 + lineHeight + 52 : 166;
            w = screenHeight >= screenWidth ? screenWidth - 90 : 210;
            g.setBounds(x, y, w, 52);
            g = panels2[3];
            x = screenHeight >= screenWidth ? 45 : (screenWidth >> 1);
            y = screenHeight >= screenWidth ? 200 + lineHeight + 52 + lineHeight + 52 + 52 : 218;
            w = screenHeight >= screenWidth ? screenWidth - 90 : 210;
            g.setBounds(x, y, w, 52);
            layoutButtons2();
        }

        for (int i = 0; i < panelCount; i++) {
            // Records the last active panel, so cursorY7 ends up as the highest-numbered active
            // one.
            if (panels2[i].active) {
                cursorY7 = i;
            }
            if (panels2[i].handleInput() == -3) {
                return;
            }
        }

        if (isHeld(262144L, 262144L)) {
            // Cycling onto the last panel also sets bit 4 of pendingAction2 and ends the frame
            // early. Both directions set the same commands.
            if (cycleActiveSlot(true) == panelCount - 1) {
                setDragEnd(247, 136);
                pendingAction2 |= 4;
                return;
            }
            setDragEnd(247, 136);
        } else if (isHeld(131072L, 131072L)) {
            if (cycleActiveSlot(false) == panelCount - 1) {
                setDragEnd(247, 136);
                pendingAction2 |= 4;
                return;
            }
            setDragEnd(247, 136);
        } else if (isHeld(532480L, 532480L)) {
            cursorY7 = 0;
            runScript(2);
            return;
        } else if (isHeld(20480L, 20480L)) {
            // Focus on the fourth panel selects script 88; any other focus runs 81.
            if (GridMenu.focusedIndex == 3) {
                runScript(88);
                return;
            }
            runScript(81);
        }
    }
}
