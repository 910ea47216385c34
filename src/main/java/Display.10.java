/*
 * A game screen built on the platform Canvas that keeps all of its state in static fields shared
 * by every method. updateState reads the pending bits of menuState2 when a screen closes and
 * chooses the next state. layoutButtons2 rebuilds the touch regions of the soft buttons for
 * currentState. advanceIntro runs one resource-loading step per call. startScroll and updateScroll
 * move text through a bar on a timer, and the draw helpers paint bars, the header and the slot
 * portrait. pendingAction2 links them: state changes and scrolling set its bits, and the text-bar
 * helpers draw nothing while it is zero.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Display extends Canvas implements Runnable
{
    private static int[] xOffsets = {0, 442};
    private static int[] yOffsets = {0, 73};
    private static int[] valueTable;
    private static String currentText;
    private static int[] indexTable;
    private static byte currentMode;
    /**
     * Height in pixels of one text line; the scroll code uses it to count the lines that fit in a
     * bar and as the distance slid per line.
     */
    public static int lineHeight;
    private static int stepCount;
    private static byte[] byteBuffer;
    private static short[] textWords;
    private static Decoder renderer;
    private static int animCounter;
    private static byte[][][] levelData;
    private static short[][] textLines;
    private static short[][] enemyTable;
    private static short[][] glyphTable;
    private static int touchRegionCount;
    private static int targetState;
    private static long[] timestamps;
    private static int nextState;
    private static int previousState;
    private static final int[][] gridColors;
    public static int bonusPoints2;
    private static int offsetX;
    private static int offsetY;
    private static boolean optionEnabled;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean dirty;
    static SpriteSheet[] sprites;
    static int currentCommand;
    /**
     * Compared with 154 and 135 by layoutButtons2 to decide whether the right-hand soft button
     * gets a touch region.
     */
    private static int animFrame;
    /**
     * Compared with 154, 135, 349 and 415 by layoutButtons2 to decide whether the left or upper
     * soft button gets a touch region.
     */
    private static int cursorY5;
    /**
     * Indexed by a slot's row and column to give the index into sprites of that slot's portrait
     * sheet.
     */
    private static int[][] slotSprites;
    /**
     * Per-slot state; a value of -1 adds an extra button in state 40, and updateState sets the
     * current slot to 1 before saving it.
     */
    private static byte[] slotStates;
    private static byte currentPlayer2;
    private static byte[] slotSpriteRows;
    private static byte[] slotSpriteColumns;
    private static boolean listDirty;
    private static boolean minimapVisible;
    private static int currentState;
    /**
     * Chooses between the two endings in updateState and the per-mode outcome applied when bit 1
     * of menuState2 is handled; advanceIntro clears it on its last step.
     */
    private static boolean fullMode;
    /**
     * Bit set read by updateState in the fixed order 1, 2, 0x20, 8, 4, 0x10; each call clears only
     * the bit it handles, so several pending bits take several calls.
     */
    private static int menuState2;
    /**
     * Panels searched in index order; the first non-null panel whose active field is true counts
     * as the active one for cycleActiveSlot and getActiveSlot.
     */
    static GridMenu[] panels2;
    static int panelCount;
    private static int barWidth;
    private static int barHeight;
    private static int barLeft;
    private static int barTop;
    private static int barBottom;
    /**
     * Repaint request bits: updateState sets 2, cycleActiveSlot sets 4 and updateScroll sets 1 and
     * 4; the text-bar draw helpers return at once while this is zero.
     */
    static int pendingAction2;
    private static int barWidth2;
    private static int barHeight2;
    private static int barX;
    private static int barY;
    private static short[] cutsceneFrames;
    /**
     * Index of the first line shown in the scrolling bar; updateScroll raises it by one per step
     * until the last page is visible, then sets it back to 0.
     */
    private static int barColor;
    /**
     * Total number of wrapped lines in the scrolling text, as returned by measureText for the bar
     * width.
     */
    private static int comboTimer;
    /**
     * Number of whole lines that fit in the bar height, never less than 1.
     */
    private static int bannerTimer;
    private static int barFlags;
    /**
     * Scroll stage: 0 pauses, 1 slides by one line, and 2 marks text that fits and never scrolls.
     */
    private static int cutsceneStage;
    /**
     * Pixel offset of the slide within the current line, growing from 0 to nearly lineHeight over
     * one SCROLL_PAUSE.
     */
    private static int barOffset;
    private static long animStartTime;
    static boolean busy2;
    static long cutsceneTime;
    private static int introStep;
    /**
     * Step counter of advanceIntro; it is post-incremented, so the value it held before the call
     * picks the step.
     */
    private static int cutsceneLimit;
    /**
     * Per level, the ids of its cells; updateState passes levelCells[currentLevel2][cellIndex] to
     * the per-mode handlers.
     */
    private static short[][] levelCells;
    private static byte[] cellCount;        /* number of item cells on each level */
    /**
     * Per level and cell, a health byte; in mode 6 any value above 100 makes updateState mark that
     * cell as revealed.
     */
    private static byte[][] cellHealth;
    private static byte[] itemCount;        /* number of unknown items on each level */
    private static Animation dialog;
    private static short currentLevel2;
    private static int cellIndex;
    private static Animation battleData;
    private static byte[][] cellRevealed;
    /**
     * Per level and item, a state byte; updateState turns 0 into 1 in mode 6 and 1 into 2 in mode
     * 3.
     */
    private static byte[][] aliveFlags;
    private static int bonus;
    private static int battleSize;
    private static boolean overlayVisible;
    /**
     * Chooses which outcome updateState applies in full mode when bit 1 of menuState2 is pending.
     */
    private static int gameMode;
    private static boolean[][] unlockedCells;
    private static int currentIndex;
    public static int[] allowedModes;
    public static String[][] dialogTexts;

    /**
     * Optionally stops all sounds, then handles one pending bit of menuState2 and returns. With no
     * bit set it resets screen data in full mode; otherwise it saves the current slot and moves to
     * state 49.
     */
    private static void updateState(boolean played)
    {
        if(played)
        {
            Display.stopAllSounds();
        }

        if((menuState2 & 1) != 0)
        {
            // Bit 1 is not cleared on this path, so a later call comes back here for as long as
            // these four conditions still hold.
            if(fullMode && gameMode == 0 && currentIndex == 52
                    && !overlayVisible) 
            {
                freeBattleArrays();
                introStep = 0;

                loadSpriteSheet(20, true, true);
                loadPack(3);

                setDragEnd(221, 220);

                pendingAction2 |= 2;
                setScreen(56);
                return;
            }

            // The state switches to 28 and the bit is cleared before the mode outcome runs; every
            // outcome below indexes levelCells with currentLevel2 and cellIndex, so both must be
            // valid here.
            switchStateKeepSelection(28);
            menuState2 &= ~1;
            if(fullMode) 
            {
                // Modes 1 and 5 run the same two calls; mode 4 only marks the cell unlocked
                // without completing a task.
                if(gameMode == 1) 
                {
                    markUnlocked(cellIndex);
                    completeTaskFor(levelCells[currentLevel2][cellIndex], true, false);
                } else if(gameMode == 5) 
                {
                    markUnlocked(cellIndex);
                    completeTaskFor(levelCells[currentLevel2][cellIndex], true, false);
                } else if(gameMode == 4) 
                {
                    markUnlocked(cellIndex);
                } else if(gameMode == 2) 
                {
                    checkRequiredState(levelCells[currentLevel2][cellIndex], true);
                    applyDialogFlag(levelCells[currentLevel2][cellIndex], false);
                    // Setting 0x10 queues a further step, so a later call reaches state 56 with
                    // listDirty set.
                    menuState2 |= 0x10;
                    refreshFlag();
                } else if(gameMode == 0) 
                {
                    setUnitState(levelCells[currentLevel2][cellIndex], (byte) 2, false);
                    markItemVisited(levelCells[currentLevel2][cellIndex]);

                    findActiveSlot(levelCells[currentLevel2][cellIndex], true);

                    startQuestFor(levelCells[currentLevel2][cellIndex], true, false);
                } else if(gameMode == 3) 
                {
                    int i;
                    // A negative slot index skips the update, and only an item whose flag is 1
                    // moves on to 2, so repeated calls leave it at 2.
                    if((i = findSlotIndex(cellIndex)) >= 0 && aliveFlags[currentLevel2][i] == 1)
                    {
                        aliveFlags[currentLevel2][i] = 2;
                    }
                } else if(gameMode == 6
                        && !matchState(levelCells[currentLevel2][cellIndex], 3, true, false)) 
                {
                    for(int i = 0; i < cellCount[currentLevel2]; i++) 
                    {
                        if(cellHealth[currentLevel2][i] > 100) 
                        {
                            cellRevealed[currentLevel2][i] = 1;
                        }
                    }

                    for(int i = 0; i < itemCount[currentLevel2]; i++) 
                    {
                        if(aliveFlags[currentLevel2][i] == 0) 
                        {
                            aliveFlags[currentLevel2][i] = 1;
                        }
                    }
                }
            }
            // Every path that handles bit 1 returns here, so the other bits wait for a later call.
            return;
        }

        if((menuState2 & 2) != 0) 
        {
            switchStateKeepSelection(29);
            menuState2 &= ~2;
            return;
        }

        if((menuState2 & 0x20) != 0) 
        {
            switchStateKeepSelection(70);
            menuState2 &= ~0x20;
            return;
        }

        if((menuState2 & 8) != 0)
        {
            // Bit 8 also turns on the minimap before switching to state 31.
            minimapVisible = true;
            switchStateKeepSelection(31);
            menuState2 &= ~8;
            return;
        } 
        
        if ((menuState2 & 4) != 0)
        {
            switchStateKeepSelection(30);
            menuState2 &= ~4;
            return;
        } 
        
        if ((menuState2 & 0x10) != 0)
        {
            listDirty = true;
            switchStateKeepSelection(56);
            menuState2 &= ~0x10;
            return;
        } 
        
        // No bits are pending, so this is the final exit from the screen.
        if (fullMode)
        {
            resetScreenData();
            freeBattleArrays();
            return;
        }
        
        // Outside full mode the slot is marked with state 1 and saved before the state machine is
        // stepped to 49 and switched there, so the saved data reflects the marked state.
        swapHpMp();

        freeBattleArrays();

        setSlotState(currentPlayer2, 1);
        saveSlotData(currentPlayer2, false);
        stepUntilState(49);

        switchToState(49);

    }

    /**
     * Moves focus from the active panel to the next or previous one and wraps at both ends; for
     * example, with panelCount 3, forward from 2 gives 0 and backward from 0 gives 2. It returns
     * the new index, or -1 when no panel is active, in which case nothing is refocused.
     */
    private static int cycleActiveSlot(boolean forward)
    {
        int current = -1;
        for(int i = 0; i < panelCount; i++)
        {
            if(panels2[i] != null && panels2[i].active)
            {
                current = i;
                break;
            }
        }

        if(current >= 0)
        {
            // setFocused is called with false on the old panel and true on the new one, each
            // keeping its own focused value as the first argument.
            panels2[current].setFocused(panels2[current].focused,false);
            if(forward)
            {
                current++;
                if(current >= panelCount)
                {
                    current = 0;
                }
            }
            else
            {
                current--;
                if(current < 0)
                {
                    current = panelCount - 1;
                }
            }
            panels2[current].setFocused(panels2[current].focused,true);
            pendingAction2 |= 4;
        }
        // The shared GridMenu.focusedIndex follows the result only when bonusPoints2 is 0; it
        // becomes -1 when no panel was active.
        if(bonusPoints2 == 0)
        {
            GridMenu.focusedIndex = current;
        }
        return current;
    }

    /**
     * Uses the same search as cycleActiveSlot, so both agree on which panel is active, and returns
     * that panel's selected value, or -1 when none is active.
     */
    private static int getActiveSlot()
    {
        for(int i = 0; i < panelCount; i++)
        {
            if(panels2[i] != null && panels2[i].active)
            {
                return panels2[i].selected;
            }
        }
        return -1;
    }

    /* lays out the touch regions of the soft buttons for the current state */
    private static void layoutButtons2()
    {
        // Two regions are the default; cases that need three call setupTouchRegions(3) again
        // before adding any. The bottom row sits at screenHeight - 20 - 10 - 52 in portrait
        // (height at least width) and at screenHeight - 10 - 52 in landscape; for 240x320 that is
        // y 238, and a 133-wide button centred at screenWidth / 2 - 66 spans x 54 to 187.
        setupTouchRegions(2);
        switch(currentState)
        {
            case 0:
            case 32:
            case 49:
                return;
            // These states show one centred button in the bottom row.
            case 3:
            case 4:
            case 35:
            case 36:
            case 58:
            case 62:
            case 65:
                addRegion(0, screenWidth / 2 - 66,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        133, 52, 532480L, 532480L, 2);
                return;
            case 5:
            case 53:
            case 54:
            case 64:
            case 67:
            case 68:
            case 71:
                // The two extra 52-pixel squares sit centred above: one near the top, lower in
                // state 64 by lineHeight + 14 plus 62 or 55, and one directly above the bottom
                // button.
                setupTouchRegions(3);
                addRegion(0, screenWidth / 2 - 66,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        133, 52, 532480L, 532480L, 2);
                addRegion(1, screenWidth / 2 - 26,
                        currentState == 64 ? screenHeight >= screenWidth ? 62 + (lineHeight + 14) : 55 + (lineHeight + 14) : 51,
                        52, 52, 131072L, 131072L, 0);
                addRegion(2, screenWidth / 2 - 26,
                        (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - 52,
                        52, 52, 262144L, 262144L, 0);
                return;
            case 11:
                // In landscape the two buttons sit side by side, 135 wide at x 80 and at
                // screenWidth - 215; the nested orientation tests inside this branch can only take
                // their landscape arm.
                if(screenHeight < screenWidth)
                {
                    addRegion(0, screenHeight >= screenWidth ? 45 : 80,
                            screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                            screenHeight >= screenWidth ? 90 : 135, 52, 4096L, 4096L, 1);
                    addRegion(1, screenHeight >= screenWidth ? screenWidth - 90 - 45 : screenWidth - 135 - 80,
                            screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                            screenHeight >= screenWidth ? 90 : 135, 52, 532480L, 532480L, 2);
                    return;
                }
                // In portrait the buttons are stacked; screenWidth - 133 >> 1 shifts the whole
                // difference because shift binds more loosely than minus, so width 240 gives x 53.
                addRegion(0, screenHeight >= screenWidth ? screenWidth - 133 >> 1 : 85,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 52 : screenHeight - 10 - 52 - 52,
                        133, 52, 4096L, 4096L, 1);
                addRegion(1, screenHeight >= screenWidth ? screenWidth - 133 >> 1 : 85,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        133, 52, 532480L, 532480L, 2);
                return;
            case 12:
            case 13:
            case 42:
            case 59:
                addRegion(0, screenWidth / 2 - 66,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        133, 52, 532480L, 532480L, 2);
                return;
            case 14:
                addRegion(0, screenWidth / 2 - 66,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        133, 52, 532480L, 532480L, 2);
                return;
            case 26:
            case 56:
            {
                // buttonCounter keeps region indices packed, so the lower button takes index 0
                // when the upper one is left out and 1 otherwise.
                int buttonCounter = 0;
                if(cursorY5 == 349 || cursorY5 == 415)
                {
                    buttonCounter++;
                    addRegion(0, screenHeight < screenWidth ? screenHeight >= screenWidth ? 45 : 80 : screenWidth / 2 - 66,
                            (screenHeight < screenWidth ? screenHeight >= screenWidth ? screenHeight - 20 - 10 : screenHeight - 10
                            : screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - 52,
                            133, 52, 4096L, 4096L, 1);
                }
                addRegion(buttonCounter,
                        screenHeight < screenWidth ? screenHeight >= screenWidth ? screenWidth - 90 - 45 : screenWidth - 135 - 80 : screenWidth / 2 - 66,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        133, 52, 532480L, 532480L, 2);
                return;
            }
            case 27:
                // In landscape the buttons are centred in the right half: for width 480, x = 240 +
                // ((240 - 133) >> 1) = 293.
                addRegion(0, screenHeight >= screenWidth ? screenWidth / 2 - 66 : (screenWidth >> 1) + ((screenWidth >> 1) - 133 >> 1),
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 52 : screenHeight - 10 - 52 - 52,
                        133, 52, 4096L, 4096L, 1);
                addRegion(1, screenHeight >= screenWidth ? screenWidth / 2 - 66 : (screenWidth >> 1) + ((screenWidth >> 1) - 133 >> 1),
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        133, 52, 532480L, 532480L, 2);
                return;
            case 28:
            case 29:
            case 30:
            case 57:
            case 70:
                addRegion(0, screenWidth / 2 - 66,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        133, 52, 4096L, 4096L, 1);
                return;
            case 31:
            case 50:
                addRegion(0, screenWidth / 2 - 66,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        133, 52, 4096L, 4096L, 1);
                return;
            case 39:
            {
                int buttonCounter = 0;
                if(cursorY5 != 154)
                {
                    buttonCounter++;
                    addRegion(0, screenHeight >= screenWidth ? 45 : 80,
                            screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                            screenHeight >= screenWidth ? 90 : 135, 52, 4096L, 4096L, 1);
                }
                addRegion(buttonCounter, screenHeight >= screenWidth ? screenWidth - 90 - 45 : screenWidth - 135 - 80,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        screenHeight >= screenWidth ? 90 : 135, 52, 532480L, 532480L, 2);
                return;
            }
            case 40:
            {
                int buttonCounter = 0;
                // A slot state of -1 adds a second button one row above the bottom one.
                if(slotStates[currentPlayer2] == -1)
                {
                    buttonCounter++;
                    // In landscape the x is centred in the area right of a 7-pixel gap past the
                    // middle; for width 480 it is 240 + 7 + 116 - 66 = 297.
                    addRegion(0, screenHeight >= screenWidth ? screenWidth / 2 - 66 : (screenWidth >> 1) + 7 + ((screenWidth >> 1) - 7 >> 1) - 66,
                            (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - 52,
                            133, 52, 4096L, 4096L, 1);
                }
                addRegion(buttonCounter, screenHeight >= screenWidth ? screenWidth / 2 - 66 : (screenWidth >> 1) + 7 + ((screenWidth >> 1) - 7 >> 1) - 66,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        133, 52, 532480L, 532480L, 2);
                return;
            }
            case 45:
                // In landscape the button is centred on the three-quarter mark: for width 480, x =
                // 480 - 120 - 66 = 294.
                addRegion(0, screenHeight >= screenWidth ? screenWidth / 2 - 66 : screenWidth - (screenWidth >> 2) - 66,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        133, 52, 532480L, 532480L, 2);
                return;
            case 46:
                addRegion(0, screenHeight >= screenWidth ? screenWidth / 2 - 66 : (screenWidth >> 1) + 7 + ((screenWidth >> 1) - 7 >> 1) - 66,
                        (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - 52,
                        133, 52, 4096L, 4096L, 1);
                addRegion(1, screenHeight >= screenWidth ? screenWidth / 2 - 66 : (screenWidth >> 1) + 7 + ((screenWidth >> 1) - 7 >> 1) - 66,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        133, 52, 532480L, 532480L, 2);
                return;
            case 48:
                addRegion(0, screenHeight >= screenWidth ? 45 : 80,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        screenHeight >= screenWidth ? 90 : 135, 52, 4096L, 4096L, 1);
                addRegion(1, screenHeight >= screenWidth ? screenWidth - 90 - 45 : screenWidth - 135 - 80,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        screenHeight >= screenWidth ? 90 : 135, 52, 532480L, 532480L, 2);
                return;
            case 55:
            {
                int buttonCounter = 0;
                if(cursorY5 != 154)
                {
                    buttonCounter++;
                    addRegion(0, screenHeight >= screenWidth ? 45 : 80,
                            screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                            screenHeight >= screenWidth ? 90 : 135, 52, 4096L, 4096L, 1);
                }
                addRegion(buttonCounter, screenHeight >= screenWidth ? screenWidth - 90 - 45 : screenWidth - 135 - 80,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        screenHeight >= screenWidth ? 90 : 135, 52, 532480L, 532480L, 2);
                return;
            }
            case 61:
                if(cursorY5 != 154)
                {
                    setupTouchRegions(3);
                    addRegion(0, screenHeight >= screenWidth ? 45 : 80,
                            screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                            screenHeight >= screenWidth ? 90 : 135, 52, 4096L, 4096L, 1);
                    addRegion(1, screenHeight >= screenWidth ? screenWidth - 90 - 45 : screenWidth - 135 - 80,
                            screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                            screenHeight >= screenWidth ? 90 : 135, 52, 532480L, 532480L, 2);
                    // The third region is a 52-pixel square at the right edge, one pixel above the
                    // row just above the bottom buttons.
                    addRegion(2, screenWidth - 52,
                            screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 52 - 1 : screenHeight - 10 - 52 - 52 - 1,
                            52, 52, 2L, 2L, 0);
                    return;
                }
                addRegion(0, screenWidth / 2 - 66,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        133, 52, 532480L, 532480L, 2);
                addRegion(1, screenWidth - 52,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 52 - 1 : screenHeight - 10 - 52 - 52 - 1,
                        52, 52, 2L, 2L, 0);
                return;
            case 63:
                addRegion(0, screenWidth / 2 - 66,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 52 : screenHeight - 10 - 52 - 52,
                        133, 52, 4096L, 4096L, 1);
                addRegion(1, screenWidth / 2 - 66,
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        133, 52, 532480L, 532480L, 2);
                return;
            case 66:
                addRegion(0, screenHeight >= screenWidth ? screenWidth / 2 - 66 : (screenWidth >> 1) + ((screenWidth >> 1) - 133 >> 1),
                        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                        133, 52, 532480L, 532480L, 2);
                return;
            case 72:
                if(cursorY5 != 154)
                {
                    addRegion(0, screenWidth / 2 - 66,
                            (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - 52,
                            133, 52, 4096L, 4096L, 1);
                }
                // When animFrame is 154 the break leaves the switch just as the returns do, so
                // only the upper button can be present.
                if(animFrame != 154)
                {
                    addRegion(1, screenWidth / 2 - 66,
                            screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52,
                            133, 52, 532480L, 532480L, 2);
                    return;
                }
                break;
            default:
            {
                // Corner buttons 112 by 42 sit flush with the bottom-left and bottom-right edges,
                // each left out when its controlling field is 154 or 135.
                int buttonCounter = 0;

                if(cursorY5 != 154 && cursorY5 != 135)
                {
                    buttonCounter++;
                    addRegion(0, 0, screenHeight - 42,
                            112, 42, 4096L, 4096L, 0);
                }

                if(animFrame != 154 && animFrame != 135)
                {
                    addRegion(buttonCounter, screenWidth - 112, screenHeight - 42,
                            112, 42, 532480L, 532480L, 0);
                }
                break;
            }
        }

    }

    /**
     * Meant to be called repeatedly: each call runs one loading step chosen by cutsceneLimit and
     * then updates battleData. Counter values 0, 1 and above 14 load nothing, and only step 14
     * returns true.
     */
    private static boolean advanceIntro()
    {
        boolean advanced = false;
        
        switch(cutsceneLimit++)
        {
            case 2:
                loadSpriteSheet(24, true, false);
                loadSpriteSheet(20, false, false);
                loadSpriteSheet(22, false, false);
                break;
            
            case 3:
                loadSpriteSheet(70, false, false);
                break;
                
            case 4: 
                loadSpriteSheet(78, false, false);
                break;
            case 5:
                loadSpriteSheet(72, false, false);
                break; 

            case 6:
                loadSpriteSheet(80, false, false);
                break;
            case 7:
                loadSpriteSheet(74, false, false);
                break;
            case 8:
                loadSpriteSheet(82, false, false);
                break;
                
            case 9:
                loadSpriteSheet(76, false, false);
                break;
                
            case 10:
                loadSpriteSheet(84, false, false);
                break;
            case 11:
                loadSpriteSheet(10, false, true);
                break;
                
            case 12:
                loadStageData();
                break;
                
            case 13:
                acquirePlayer(1 << 15);
                break; 
                
            // The last step leaves full mode; when currentCommand is 67 it first enters menu state
            // 2, then steps to state 45 and switches to currentState again, and every path then
            // sets screen 50.
            case 14:
                fullMode = false;
                
                if(currentCommand == 67)
                {
                    GameMenuScreen.enterState(2);
                }                
                
                if(currentCommand == 67)
                {
                    stepUntilState(45);
                    switchToState(currentState);
                }
                
                setScreen(50);

                advanced = true;
                
                break;
                
            default:
                break;
        }

        if(battleData != null)
        {
            if(dirty)
            {
                // While dirty, battleData is centred horizontally and raised 40 pixels plus the
                // height of sprites[2] above the bottom edge.
                battleData.setPosition(screenWidth >> 1, screenHeight - (40 + sprites[2].getHeight()));
            }        	
            
            battleData.update();           
        }
        
        return advanced;
    }

    /**
     * Looks up the words for a text id with getFrames and starts them scrolling in the given
     * rectangle.
     */
    private static void startPanel(int x, int y, int w, int h, int index,
            int flags)
    {
        startScroll(x, y, w, h, getFrames(index), flags);
    }
    
    /**
     * Stores the bar geometry, rewinds to the first line and chooses the stage. Font 0 is selected
     * on both this class and the renderer before measuring, so the line count matches what is
     * later drawn. For example, height 50 with lineHeight 16 fits 3 lines; text of 5 lines starts
     * in stage 0, while text of 3 or fewer goes straight to stage 2.
     */
    private static void startScroll(int x, int y, int w, int h, short[] words,
            int flags)
    {        
        barX = x;
        barY = y;
        barWidth2 = w;
        barHeight2 = h;
        cutsceneFrames = words;
        barFlags = flags;
        
        barColor = 0;
        barOffset = 0;
        
        selectFont(0);
        renderer.setFontIndex(0);
        comboTimer = measureText(cutsceneFrames, barWidth2);
        if((bannerTimer = barHeight2 / lineHeight) == 0)
        {
            bannerTimer = 1;
        }
        
        if(bannerTimer >= comboTimer)
        {
            /* no need for scrolling */
            cutsceneStage = 2; 
        }
        else
        {
            cutsceneStage = 0;
            animStartTime = System.currentTimeMillis();
        }
    }
    
    /**
     * One value serves both as the pause between stages and as the time taken to slide by one
     * line.
     */
    private static final int SCROLL_PAUSE = 1500; // milliseconds
    
    /**
     * Advances the scroll on a timer and returns whether the bar changed, setting repaint bits 1
     * and 4 when it did. With 5 lines and 3 visible, barColor goes 0, 1, 2; at 2 the sum 2 + 3
     * equals 5, so the stage returns to 0, and after the pause barColor resets to 0.
     */
    private static boolean updateScroll()
    {
        boolean anim = false;
        
        switch(cutsceneStage)
        {
            // pause before scrolling on, or before jumping back to the first line
            case 0:
                if(System.currentTimeMillis() - animStartTime >= SCROLL_PAUSE)
                {                    
                    anim = true;
                    
                    if(barColor == 0)
                    {
                        cutsceneStage = 1;
                        animStartTime = System.currentTimeMillis();
                    }
                    else
                    {
                        cutsceneStage = 0;

                        barColor = 0;
                        barOffset = 0;

                        animStartTime = System.currentTimeMillis();
                    }
                }
                break;
                
            // scrolling
            case 1:
                anim = true;
                long newTime;
                if((newTime = System.currentTimeMillis()) - animStartTime 
                   >= SCROLL_PAUSE)
                {
                    // After each full line slide, either the last page is now visible and the text
                    // pauses, or barOffset restarts at 0 on the next line.
                    if(barColor + bannerTimer == comboTimer)
                    {
                        cutsceneStage = 0;

                        animStartTime = System.currentTimeMillis();
                    }
                    else
                    {
                        barOffset = 0;
                        barColor++;

                        animStartTime = System.currentTimeMillis();
                    }
                }
                else
                {
                    selectFont(0);
                    renderer.setFontIndex(0);
                    // Bars under two lines tall never slide within a line. The last page keeps
                    // barOffset at 0, so it holds still for one more SCROLL_PAUSE before the pause
                    // stage.
                    if(barHeight2 < (lineHeight << 1))
                    {
                        barOffset = 0;
                    }
                    else if(barColor + bannerTimer != comboTimer)
                    {
                        // The product is formed as a long, cast to int and then divided; for
                        // example, 750 ms with lineHeight 16 gives 750 * 16 / 1500 = 8 pixels.
                        barOffset = (int)((newTime - animStartTime) 
                                * lineHeight) / SCROLL_PAUSE;
                    }                	
                }
                break;
                
            // no need for scrolling
            case 2:     
                // Text that fits never requests a repaint from here.
                return false;

            default:
                break;
        }

        if(anim)
        {
            // repaint only when needed
            pendingAction2 |= 5;
        }        
        
        return anim;
    }
       
    private static void startTimer()
    {
        // stopTimer clears only busy2, so cutsceneTime keeps the last start time.
        cutsceneTime = System.currentTimeMillis();
        busy2 = true;
    }
    
    private static void stopTimer()
    {
        busy2 = false;
    }

    private static void drawHeader(Graphics graphics)
    {
        // Draws frame 0 of sprites[10] centred as a 355-pixel-wide image at y 15; for width 480
        // the x is 62.
        sprites[10].drawFrameMirrored(graphics, 0, screenWidth - 355 >> 1, 15, 0, false);
    }

    private static void drawCenteredTextBar(Graphics graphics, int textId, int x, int y, int width)
    {
        // Like the other text-bar helpers, it draws nothing unless some repaint bit is set.
        if(pendingAction2 == 0)
        {
            return;
        }
        // The text is anchored with value 1 at the horizontal centre of the bar, x + width / 2.
        drawTextBar(graphics, getFrames(textId), x + (width >> 1), 1, x, y, width);
    }

    private static void drawTextBarById(Graphics graphics, int textId, int textX, int anchor, int x, int y, int width)
    {
        if(pendingAction2 == 0)
        {
            return;
        }
        drawTextBar(graphics, getFrames(textId), textX, anchor, x, y, width);
    }

    /* fills a one line high bar and draws the text on it */
    private static void drawTextBar(Graphics graphics, short[] words, int textX, int anchor, int x, int y, int width)
    {
        if(pendingAction2 == 0)
        {
            return;
        }
        // The bar is exactly one lineHeight tall, and the text is drawn afterwards at the same y
        // so it lies on top.
        graphics.setColor(5770240);
        graphics.fillRect(x, y, width, lineHeight);
        drawText(graphics, words, textX, y, anchor);
    }

    /* draws the frame of the current slot with its portrait inside */
    private static void drawSlotPortrait(Graphics graphics, int x, int y)
    {
        // The portrait sheet comes from slotSprites at the current player's row and column. Its
        // top-left corner is offset by the width of frame 7 and the height of frame 6 of
        // sprites[16]. Frame 30 is drawn first, then a rectangle the size of portrait frame 0,
        // then the portrait itself; each later draw covers the earlier ones.
        SpriteSheet portrait = sprites[slotSprites[slotSpriteRows[currentPlayer2]][slotSpriteColumns[currentPlayer2]]];
        short frameOffsetX = sprites[16].frameWidths[7];
        short frameOffsetY = sprites[16].frameHeights[6];
        short portraitWidth = portrait.frameWidths[0];
        short portraitHeight = portrait.frameHeights[0];
        int left = x + frameOffsetX;
        int top = y + frameOffsetY;
        sprites[16].drawFrame(graphics, 30, left, top, 0);
        graphics.setColor(10126967);
        graphics.fillRect(left, top, portraitWidth, portraitHeight);
        sprites[slotSprites[slotSpriteRows[currentPlayer2]][slotSpriteColumns[currentPlayer2]]].drawFrame(graphics, 0, left, top, 0);
    }
}
