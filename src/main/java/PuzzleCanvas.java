/*
 * Holds the game's menu and screen state in static fields and turns menu action codes into state
 * changes. runScript dispatches each code in a loop, so a case can swap in another code and
 * dispatch again. clearLayers, clearStrings and initView reset the shared menu layout fields
 * between screens. All state is static, so every method reads and writes the same copies. The code
 * that chooses a code and the helpers it calls work through these fields and never through
 * parameters.
 */
import javax.microedition.lcdui.Canvas;

public final class PuzzleCanvas extends Canvas implements Runnable {
    private static int[] yOffsets = {0, 442};
    private static int[] colOffsets = {0, 73};
    private static int[] scores;
    private static String statusText;
    private static int[] tileCounts;
    private static boolean soundOn;
    private static String hintText;
    private static String statusText2;
    private static byte phase;
    private static int keyHeldState;
    private static int pendingAction3;
    private static int tickCounter;
    private static int cursorX4;
    private static int countA;
    private static int countB;
    private static byte[] tileData;
    private static int animTimer;
    private static int selectedIndex;
    private static byte dialogIndex;
    private static byte musicVolume;
    private static boolean acquiring;
    private static int currentLevel;
    private static int cursorY;
    private static int deferredCode;
    private static int cursor;
    private static int gold;
    private static int experience;
    private static boolean needsRedraw;
    private static int selectedIndex2;
    private static int animCount;
    private static long[] timestamps;
    public static int frameCounter;
    private static int cursorY3;
    private static boolean battleStarted;
    public static int screenWidth;
    /**
     * Entries are set to null by code 2 in states 14, 39, 42, 55 and 72 (index 24) and by code 3
     * in state 69 (index 102), so the array must have at least 103 entries.
     */
    static SpriteSheet[] sprites;
    private static int bossPhase;
    private static int armyIndex;
    private static int healAmount;
    private static String[] englishNames;
    private static String[] enemyNames;
    private static byte[] counters;
    private static int flagA;
    private static int focusedIndex;
    /**
     * Slot indices come from panel 0's selection. Slots 2 and 3 are kept as a pair for kind-50
     * items, and -1 marks an empty slot.
     */
    private static byte[] equipSlots;
    private static int[] itemIds;
    private static byte categoryBits;
    private static int[] budgetSlots;
    private static int[] bonuses;
    private static byte[] byteBuffer;
    private static byte currentPlayer2;
    private static byte[] playerFlags;
    private static byte[] itemColumn;
    private static String[] itemNames;
    private static int[] attackValues;
    private static int[] attackValues2;
    private static int[] itemIds2;
    private static int[] itemKinds;
    /**
     * Indexed by currentPlayer2. Code 15 reads it to choose between the intro screen 55 and the
     * summary screen 61.
     */
    private static boolean[] rewardFlags;
    private static boolean confirmPending2;
    private static int menuIndex;
    private static int activePlayer;
    private static int cursorY6;
    private static int cursorRow2;
    private static int clickCount;
    private static int cursorY7;
    private static int actionTimer;
    private static int activeEnemy;
    private static int buildingCount;
    private static int choiceF;
    private static int choiceG;
    private static byte[] bitmapData;
    private static int bitmapWidth;
    private static int bitmapHeight;
    private static byte[][] cityData;
    private static int buttonRow;
    /**
     * Selects the branch in codes 2 and 3 and the cityData row that code 1 reads its next code
     * from.
     */
    private static int currentState;
    private static int[][] cityTroops;
    private static int inputPhase;
    private static int itemsPlaced;
    private static int layerCounter;
    private static int battleRound2;
    private static boolean autoSave;
    private static int battleTimer;
    private static byte activeSlot3;
    private static boolean fullMode;
    private static int menuState2;
    private static int defenderCount;
    /**
     * clearLayers sets indices 0 to 4 to null, so this array must hold at least five entries.
     */
    static GridMenu[] panels2;
    /**
     * Code 15 checks this count before it reads panels 0 and 1. clearLayers sets it back to 0.
     */
    static int panelCount;
    private static int[] costBase;
    private static int[] itemTypes;
    private static boolean[] rowLocked;
    private static int[] rowIcons;
    private static int rowTotal;
    /**
     * Codes 15 and 54 set this and code 64 clears it. Codes 3, 16, 31, 34, 62 and 63 read it to
     * choose between stepping back in place and saving or changing the screen.
     */
    private static boolean changed;
    private static int fontSize;
    private static byte[] rowStates;
    private static int barLeft;
    private static int[] colWidths;
    private static int[] colIndices;
    private static byte menuKind;
    private static int barTop;
    private static int barHeight;
    private static int barBottom;
    private static int barWidth;
    /**
     * Counts how many menuLabels entries clearStrings must set to null. It must not exceed the
     * array's length.
     */
    private static int cameraX;
    private static String[] menuLabels;
    private static int[] categoryIndices;
    private static int[] countValues;
    private static boolean allowInput;
    private static boolean boldText;
    private static int lineHeight2;
    private static int[] cellTypeTable;
    static int pendingAction2;
    static int cutsceneCount;
    private static boolean cutsceneDone;
    private static int centerX;
    private static int barHeight2;
    private static int bannerTimer;
    private static boolean cutsceneLoop;
    static boolean busy2;
    static long cutsceneTime;
    private static byte[][] cellTypes;
    private static byte[][] routeData;
    private static ArrowButton dialog;
    private static short currentLevel2;
    private static int cellIndex;
    private static ArrowButton battleData;
    private static int dialogTimer;
    private static short[][] mapPoints;
    private static int currentSpriteId2;
    private static int finalY;
    private static int cameraX2;
    private static int attackTimer;
    private static int cellCount;
    private static byte[][] pixelRowsO;
    private static byte[][] pixelRowsP;
    private static byte[][] pixelRowsQ;
    private static byte activeUnit;
    private static short[] damageTable;
    private static int countdown;
    private static int attackTarget;
    private static byte[] entryIds;
    private static byte effectState;
    private static short[][] inventoryIds;
    private static int effectDelay;
    private static int currentIndex;
    public static boolean fullscreen;

    // Runs the menu action with the given code; some codes hand over to another code and loop.
    static void runScript(int code) {
        // The loop only repeats when a case assigns a new code and uses continue. A break leaves
        // the switch and reaches the final return, so it ends the call like a return does. For
        // example, code 4 sets code to 2 and continues, so it does exactly what code 2 does.
        while (true) {
            // The slot is read again on each pass. Codes 33, 34, 50, 54, 74, 77, 80, 82, 84, 110,
            // 111 and 118 use it as their index or value.
            int slot = getActiveSlot();
            // Both values are reset on every pass, including passes after a continue, so a chained
            // code starts from the same values as a direct call.
            pendingAction2 = -1;
            cutsceneCount = 1;
            switch (code) {
                case 0:
                    return;

                case 1:
                    // Code 1 takes its next code from the second-to-last byte of the current
                    // state's cityData row. For a row of length 10 it reads index 8. The row must
                    // hold at least two bytes. A negative byte matches no case and returns.
                    code = cityData[currentState][cityData[currentState].length - 2];
                    continue;
                case 2:
                    // Code 2 is also reached from codes 3 (state 69), 4 and 73. The states listed
                    // together stop the timer, step back without the flag, drop sprite 24, switch
                    // to screen 60 and move the dialog to the tile of the current cell.
                    switch (currentState) {
                        case 4:
                            unloadPack(3);
                            stepScreen(1, true);
                            return;
                        case 14:
                        case 39:
                        case 42:
                        case 55:
                        case 72:
                            stopTimer();
                            stepScreen(1, false);
                            sprites[24] = null;
                            resumeSounds();
                            setScreen(60);
                            // Both tile coordinates come from the same cell byte,
                            // cellTypes[currentLevel2][cellIndex], so both indices must be in
                            // range for the current level.
                            dialog.setPosition(tileX(cellTypes[currentLevel2][cellIndex]), tileY(cellTypes[currentLevel2][cellIndex]));
                            return;
                        case 32:
                            handleConfirm();
                            return;
                        case 62:
                            stepScreen(1, true);
                            return;
                        default:
                            stepScreen(1, true);
                            // This test runs after stepScreen and sees whatever currentState holds
                            // then. Both branches return, and only state 45 also saves the
                            // player's slot data.
                            if (currentState == 45) {
                                saveSlotData(currentPlayer2, false);
                                return;
                            }
                            return;
                    }
                case 3:
                    switch (currentState) {
                        case 6:
                            markTitlePending();
                            return;
                        case 7:
                            setScreen(100);
                            return;
                        case 41:
                            setStringData(currentPlayer2, -1);
                            releasePlayer(currentPlayer2);
                            clearPanels();
                            stepScreen(1, true);
                            return;
                        case 69:
                            sprites[102] = null;
                            if (fullMode) {
                                confirmPending2 = true;
                                resetScreenData();
                                return;
                            }
                            // In state 69 without fullMode, code 3 drops sprite 102 and then runs
                            // code 2's handling on the next pass.
                            code = 2;
                            continue;
                        default:
                            return;
                    }
                case 4:
                    code = 2;
                    continue;
                case 5:
                    nextTab();
                    return;
                case 6:
                    toggleVibrate();
                    return;
                case 7:
                    switchStateKeepSelection(3);
                    return;
                case 8:
                    loadPack(3);
                    switchStateKeepSelection(4);
                    return;
                case 9:
                    // The fullscreen flag only chooses which string id, 536 or 535, is stored for
                    // entry 31 before the switch to state 5.
                    if (fullscreen) {
                        setStringData(31, 536);
                    } else {
                        setStringData(31, 535);
                    }
                    switchStateKeepSelection(5);
                    return;
                case 10:
                    switchStateKeepSelection(7);
                    return;
                case 11:
                    markTitlePending();
                    return;
                case 15:
                    // Each guard keeps a menu with fewer panels from reading a missing panel. In
                    // that case the matching cityTroops entry keeps its old value.
                    if (panelCount > 0) {
                        cityTroops[0][0] = panels2[0].getSelection();
                    }
                    if (panelCount > 1) {
                        cityTroops[1][0] = panels2[1].getSelection();
                    }
                    fullMode = true;
                    // A player whose reward flag is clear gets the intro setup and screen 55. Any
                    // other player gets the summary setup and screen 61.
                    if (!rewardFlags[currentPlayer2]) {
                        setupIntroScreen();
                        setScreen(55);
                        return;
                    }
                    setupSummaryScreen();
                    setScreen(61);
                    return;
                case 16:
                    stopAllSounds();
                    stopAll();
                    // In fullMode this steps back one screen. Otherwise it loads the record at
                    // currentIndex and builds player sprites. The second test reads fullMode again
                    // after stepScreen has run.
                    if (fullMode) {
                        stepScreen(1, false);
                    }
                    if (!fullMode) {
                        loadPlayerRecord(currentIndex);
                        createPlayerSprites();
                    }
                    loadFont(1);
                    layoutPanels();
                    setScreen(71);
                    return;
                case 18:
                    switchStateKeepSelection(10);
                    return;
                case 19: {
                    // The selection is saved before the removal so that the cursor can move up one
                    // row afterwards. For example, index 3 becomes 2. At index 0 the selection is
                    // left as is, and the break ends the call.
                    int index = panels2[1].getSelection();
                    removeItem();
                    if (index > 0) {
                        panels2[1].setSelection(index - 1);
                        return;
                    }
                    break;
                }
                case 22:
                    effectState = 0;
                    actionTimer = 0;
                    switchStateKeepSelection(12);
                    return;
                case 24:
                    switchStateKeepSelection(13);
                    return;
                case 25:
                    switchStateKeepSelection(14);
                    return;
                case 30:
                    switchStateKeepSelection(46);
                    return;
                case 31:
                    resetCursor();
                    addValue(0, 3, 1);
                    refreshFlag();
                    if (fullMode) {
                        markStepComplete();
                        stepScreen(1, false);
                        resetScreenData();
                        return;
                    }
                    stopAllSounds();
                    // State 46 steps back and falls through to the 49 test, which fails, and then
                    // breaks. State 49 steps back and returns. Both paths end the call after a
                    // single step.
                    if (defenderCount == 46) {
                        stepScreen(1, true);
                    }
                    if (defenderCount == 49) {
                        stepScreen(1, true);
                        return;
                    }
                    break;
                case 32:
                    layoutButtons2();
                    return;
                case 33: {
                    // The code is packed from the O, Q and P pixel rows of activeUnit at the slot,
                    // in that argument order.
                    int code2 = packCode(pixelRowsO[activeUnit][slot], pixelRowsQ[activeUnit][slot], pixelRowsP[activeUnit][slot]);
                    // Below 24 the packed code is added as an item and the buttons are laid out
                    // again. At 24 or more it is stored as activeEnemy and state 26 opens instead.
                    if (categoryBits < 24) {
                        addItem(code2);
                        layoutButtons2();
                        return;
                    }
                    activeEnemy = code2;
                    switchStateKeepSelection(26);
                    return;
                }
                case 34:
                    // The slot counter goes up before the fullMode test, so it counts in both
                    // branches.
                    counters[slot]++;
                    if (fullMode) {
                        confirmPending2 = true;
                        stepScreen(1, false);
                        resetScreenData();
                        return;
                    }
                    swapHpMp();
                    saveSlotData(currentPlayer2, false);
                    stepScreen(4, true);
                    return;
                case 35:
                    handleConfirm();
                    return;
                case 38:
                    switchStateKeepSelection(35);
                    return;
                case 39:
                    switchStateKeepSelection(36);
                    return;
                case 46:
                    // A purchase needs the player's attackValues to cover the price and
                    // categoryBits to be below 24. With 100 and a price of 30, the value drops to
                    // 70 and the item is added. If either test fails, the break ends the call with
                    // nothing changed.
                    if (attackValues[currentPlayer2] >= computePrice(inventoryIds[effectDelay][panels2[1].getSelection()]) && categoryBits < 24) {
                        attackValues[currentPlayer2] -= computePrice(inventoryIds[effectDelay][panels2[1].getSelection()]);
                        addItem(lookupInventory(panels2[1].getSelection(), effectDelay));
                        setupSelection(2);
                        return;
                    }
                    break;
                case 48:
                    switchStateKeepSelection(40);
                    return;
                case 49:
                    switchStateKeepSelection(41);
                    return;
                case 50:
                    // Stores the chosen slot as the current player before state 11 opens.
                    currentPlayer2 = (byte) slot;
                    switchStateKeepSelection(11);
                    return;
                case 51: {
                    int index = panels2[1].getSelection();
                    setScreen(60);
                    // Panel 1's selection picks a mapPoints row. Its entries 0 and 1 give the
                    // position passed to placeAt after the switch to screen 60.
                    placeAt(mapPoints[index][0], mapPoints[index][1]);
                    return;
                }
                case 52: {
                    // The selection is mapped through entryIds to an entry byte. itemIds of that
                    // entry is unlocked with effectDelay before the entry itself is used.
                    byte entry = entryIds[panels2[1].getSelection()];
                    unlockCell(itemIds[entry], effectDelay);
                    useItem(entry);
                    setupSelection(3);
                    applyStatBonus();
                    return;
                }
                case 53:
                    switchStateKeepSelection(44);
                    return;
                case 54:
                    fullMode = true;
                    // Slot 0 maps to player 3, slot 1 to player 4, and so on.
                    currentPlayer2 = (byte) (slot + 3);
                    setStringData((byte) 0, 1);
                    clearPanels();
                    stepScreen(1, false);
                    setupSummaryScreen();
                    setScreen(61);
                    return;
                case 55:
                    releaseResources();
                    return;
                case 56:
                    stopAllSounds();
                    setLevel(1, choiceF);
                    return;
                case 57:
                    stopAllSounds();
                    setLevel(2, choiceF);
                    return;
                case 58:
                    stopAllSounds();
                    setLevel(3, choiceF);
                    return;
                case 59:
                    stopAllSounds();
                    setLevel(4, choiceF);
                    return;
                case 60:
                    stopAllSounds();
                    setLevel(5, choiceF);
                    return;
                case 61:
                    stopAllSounds();
                    setLevel(6, choiceF);
                    return;
                case 62: {
                    stopAllSounds();
                    stopAll();
                    if (fullMode) {
                        stepScreen(1, false);
                    }
                    // The route byte for this cell's row becomes the second argument for level 3.
                    int row = findSlotIndex(cellIndex);
                    setLevel(3, routeData[currentLevel2][row]);
                    return;
                }
                case 63:
                    if (fullMode) {
                        markStepComplete();
                        stepScreen(1, false);
                        resetScreenData();
                        return;
                    }
                    break;
                case 64:
                    fullMode = false;
                    resetState();
                    return;
                case 65: {
                    int found;
                    // Equipping stops when lookupTarget gives a value other than -1 that differs
                    // from the player's flag. A result of -1, or one that matches the flag, goes
                    // ahead.
                    if ((found = lookupTarget(itemIds[entryIds[panels2[1].getSelection()]])) != -1 && found != playerFlags[currentPlayer2]) {
                        break;
                    }
                    byte prev;
                    // When the slot's previous item is kind 50, it occupies both slots 2 and 3, so
                    // both are cleared before the new item goes in.
                    if ((prev = equipSlots[panels2[0].getSelection()]) != -1 && getItemKind(prev) == 50) {
                        equipSlots[3] = -1;
                        equipSlots[2] = -1;
                    }
                    byte entry;
                    // A kind-51 entry may not be in slots 2 and 3 at the same time. Equipping it
                    // to one slot clears the other slot if it already holds the same entry.
                    if (getItemKind(entry = entryIds[panels2[1].getSelection()]) == 51) {
                        if (panels2[0].getSelection() == 3 && equipSlots[2] == entry) {
                            equipSlots[2] = -1;
                        }
                        if (panels2[0].getSelection() == 2 && equipSlots[3] == entry) {
                            equipSlots[3] = -1;
                        }
                    }
                    equipSlots[panels2[0].getSelection()] = entryIds[panels2[1].getSelection()];
                    // A kind-50 entry is written to the chosen slot and then to slots 2 and 3.
                    // Chosen slot 0 therefore ends with the entry in slots 0, 2 and 3.
                    if (getItemKind(entryIds[panels2[1].getSelection()]) == 50) {
                        equipSlots[3] = entryIds[panels2[1].getSelection()];
                        equipSlots[2] = entryIds[panels2[1].getSelection()];
                    }
                    reselectLevel();
                    swapHpMp();
                    confirmPending2 = true;
                    return;
                }
                case 66:
                    // The kind test reads the item that was in the cleared slot, not panel 1's
                    // entry.
                    byte removed = equipSlots[panels2[0].getSelection()];
                    equipSlots[panels2[0].getSelection()] = -1;
                    if (removed != -1 && getItemKind(removed) == 50) {
                        equipSlots[3] = -1;
                        equipSlots[2] = -1;
                    }
                    reselectLevel();
                    swapHpMp();
                    confirmPending2 = true;
                    return;
                case 71:
                    switchStateKeepSelection(54);
                    return;
                case 72:
                    switchStateKeepSelection(53);
                    return;
                case 73: {
                    int item;
                    // The first tryBuy call with true acts as a check. Only if it passes is the
                    // new code packed from the item's unit and middle parts, with the thousands
                    // part plus one. The second call with false then runs, the item is replaced,
                    // and code 2 is dispatched.
                    if (tryBuy(item = itemIds[attackTarget], true)) {
                        int code2 = packCode(unitOf(item), middleDigitOf(item), thousandsOf(item) + 1);
                        tryBuy(item, false);
                        itemIds[attackTarget] = code2;
                        code = 2;
                        continue;
                    }
                    break;
                }
                case 74:
                    // autoSave is on only when the first slot is chosen.
                    autoSave = slot == 0;
                    return;
                case 75:
                    switchStateKeepSelection(59);
                    return;
                case 76: {
                    int index = panels2[1].getSelection();
                    removeSelectedItem();
                    if (index > 0) {
                        panels2[1].setSelection(index - 1);
                        return;
                    }
                    break;
                }
                case 77:
                    attackTarget = slot;
                    switchStateKeepSelection(61);
                    return;
                case 78:
                    if (panels2[1] != null) {
                        int index = panels2[1].getSelection();
                        moveItemBetweenLists();
                        if (index > 0) {
                            panels2[1].setSelection(index - 1);
                            return;
                        }
                    }
                    break;
                case 79:
                    if (panels2[1] != null) {
                        int index = panels2[1].getSelection();
                        appendEntry();
                        if (index > 0) {
                            panels2[1].setSelection(index - 1);
                        }
                    }
                    break;
                case 80:
                    // A marker of 1 is set to 0 and the unit is dequeued. A marker of 0 becomes 1
                    // and the unit is enqueued only while flagA is below 5. Any other value, or a
                    // full queue, breaks with no change.
                    if (GridMenu.markers[slot] == 1) {
                        GridMenu.markers[slot] = 0;
                        dequeueUnit(slot);
                        confirmPending2 = true;
                        setDragEnd(176, 136);
                        return;
                    }
                    if (GridMenu.markers[slot] == 0 && flagA < 5) {
                        GridMenu.markers[slot] = 1;
                        enqueueUnit(slot);
                        confirmPending2 = true;
                        setDragEnd(177, 136);
                        return;
                    }
                    break;
                case 81:
                    layoutButtons();
                    return;
                case 82:
                    setTab(slot);
                    return;
                case 83:
                    toggleVibrate();
                    clearPanels();
                    return;
                case 84:
                    setTab(slot);
                    clearPanels();
                    setScreen(20);
                    return;
                case 85: {
                    int index = panels2[0].getSelection();
                    // An itemColumn of 0 takes the name from enemyNames. Any other value takes it
                    // from englishNames, at panel 0's index.
                    itemNames[currentPlayer2] = itemColumn[currentPlayer2] == 0 ? enemyNames[index] : englishNames[index];
                    return;
                }
                case 86:
                    initUnit(inputPhase = panels2[1].getSelection());
                    return;
                case 87:
                    // Changing the column resets the player's name to the first entry of the
                    // chosen list and refills panel 0 with that list.
                    itemColumn[currentPlayer2] = (byte) panels2[2].getSelection();
                    itemNames[currentPlayer2] = itemColumn[currentPlayer2] == 0 ? enemyNames[0] : englishNames[0];
                    panels2[0].setCellStrings(itemColumn[currentPlayer2] == 0 ? enemyNames : englishNames);
                    return;
                case 88:
                    cursorY7 = 0;
                    switchStateKeepSelection(48);
                    return;
                case 89:
                    // The stored kind is the selection plus one, so the first row gives 1.
                    itemKinds[currentPlayer2] = 1 + panels2[1].getSelection();
                    return;
                case 90: {
                    int index = panels2[1].getSelection();
                    // currentIndex is read from bitmapData at the selection, while bitmapHeight
                    // keeps the selection itself. Sprites are released before the sheet from
                    // damageTable[currentIndex] is preloaded.
                    currentIndex = bitmapData[index];
                    bitmapHeight = index;
                    releaseSprites();
                    preloadSheet(damageTable[currentIndex]);
                    refreshLayout();
                    endFrame();
                    return;
                }
                case 91:
                    // Stored as the selection plus one. Codes 56 to 61 pass it as the second
                    // argument to setLevel.
                    choiceF = panels2[1].getSelection() + 1;
                    return;
                case 92:
                    setSinglePanel();
                    return;
                case 93:
                    setupSkillMenu();
                    return;
                case 94:
                    setupInfoMenu();
                    return;
                case 95:
                    setupDamageMenu();
                    return;
                case 96:
                    setupBonusMenu();
                    return;
                case 97:
                    setupSelectList();
                    return;
                case 98:
                    setupUnlockedList();
                    return;
                case 99:
                    // actionTimer keeps its value only when there are at least two panels, both
                    // present, and panel 0 has a command pending. Otherwise it is reset before the
                    // battle starts.
                    if (panelCount <= 1 || panels2[1] == null || panels2[0] == null || !panels2[0].commandPending) {
                        actionTimer = 0;
                    }
                    startBattle(slot);
                    return;
                case 100:
                    initBattle(true);
                    // initBattle(true) pairs with activeSlot3 0, and code 102's initBattle(false)
                    // pairs with 1.
                    activeSlot3 = 0;
                    return;
                case 101:
                    initLevelSelect(true);
                    return;
                case 102:
                    initBattle(false);
                    activeSlot3 = 1;
                    return;
                case 103:
                    initLevelSelect(false);
                    return;
                case 104:
                    finishSelection();
                    return;
                case 105:
                    setupSelection(2);
                    return;
                case 106:
                    setupSelection(3);
                    return;
                case 107:
                    rebuildItemList((byte) 0);
                    return;
                case 108:
                    rebuildItemList((byte) 3);
                    return;
                case 110:
                    currentPlayer2 = (byte) slot;
                    loadPlayerData();
                    setupEquipMenu();
                    return;
                case 111:
                    choiceG = slot;
                    return;
                case 112:
                    // The first press raises clickCount to 1 and breaks. The second raises it to
                    // 2, resets it to 0 and returns. Both exits do nothing else.
                    if (++clickCount > 1) {
                        clickCount = 0;
                        return;
                    }
                    break;
                case 113:
                    if (isActiveStatus()) {
                        // The countdown is set to 50 only when the status check passes. Otherwise
                        // the call ends with no change.
                        countdown = 50;
                        switchStateKeepSelection(66);
                        return;
                    }
                    break;
                case 114:
                    stopAllSounds();
                    busy2 = true;
                    // The wall-clock time in milliseconds is recorded before state 1 is entered.
                    cutsceneTime = System.currentTimeMillis();
                    GameMenuScreen.enterState(1);
                    return;
                case 115:
                    switchStateKeepSelection(67);
                    return;
                case 116:
                    switchStateKeepSelection(68);
                    return;
                case 117:
                    switchStateKeepSelection(71);
                    return;
                case 118:
                    showSubMenu(slot);
                    return;
                case 124:
                    openScreen((byte) 0);
                    return;
                case 125:
                    openScreen((byte) 3);
                    return;
            }
            // Codes with no case, such as 12, 13 and 17, and every break end here.
            return;
        }
    }

    /**
     * Sets cutsceneLoop. When soundOn is set, it also copies statusText2 into hintText. Codes 3
     * (state 6) and 11 both use it.
     */
    private static void markTitlePending() {
        cutsceneLoop = true;
        if (soundOn) {
            hintText = statusText2;
        }
    }

    /**
     * Drops the five panels, the per-row arrays and the labels, and sets panelCount to 0. The
     * guards in code 15 then skip reading panels until new ones are built.
     */
    private static void clearLayers() {
        for (int i = 0; i < 5; i++) {
            panels2[i] = null;
        }
        costBase = null;
        itemTypes = null;
        rowLocked = null;
        colIndices = null;
        rowIcons = null;
        rowStates = null;
        colWidths = null;
        clearStrings();
        categoryIndices = null;
        countValues = null;
        panelCount = 0;
    }

    /**
     * Only the first cameraX labels are set to null before the array is dropped. cameraX is reset
     * to 0 even when menuLabels is already null.
     */
    private static void clearStrings() {
        if (menuLabels != null) {
            for (int i = 0; i < cameraX; i++) {
                menuLabels[i] = null;
            }
            menuLabels = null;
        }
        cameraX = 0;
    }

    /**
     * Records the bar's top, height, bottom and width, and starts barLeft at 0. It clears the same
     * per-row arrays as clearLayers but leaves panels2 and panelCount alone. Defaults are rowTotal
     * 1, fontSize 12, line height 0, input off and plain text, and changed is set to true.
     */
    private static void initView(int top, int height, int bottom, int width) {
        barTop = top;
        barHeight = height;
        barBottom = bottom;
        barWidth = width;
        barLeft = 0;
        categoryIndices = null;
        countValues = null;
        rowIcons = null;
        rowStates = null;
        costBase = null;
        itemTypes = null;
        rowLocked = null;
        menuKind = 0;
        rowTotal = 1;
        changed = true;
        fontSize = 12;
        cellTypeTable = null;
        // The centre is half of screenWidth taken by a right shift, so a width of 240 gives 120
        // and 241 also gives 120. screenWidth must be set before this runs.
        centerX = screenWidth >> 1;
        clearStrings();
        allowInput = false;
        colWidths = null;
        lineHeight2 = 0;
        colIndices = null;
        boldText = false;
        cutsceneDone = false;
    }
}
