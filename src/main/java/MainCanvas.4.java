/*
 * Runs the per-frame game logic and paints the stage side panels for a tile-matching board shown
 * on a Canvas. Almost all state lives in static fields shared by the methods. updateFrame advances
 * effects and sprites, rebuilds the layout when dirty, and maps pointer input to the board cursor.
 * It then steps a state machine: actionState is the current step and nextState the requested one,
 * applied through changeState. drawStageScreen reads the same fields to repaint the per-mode panel
 * only when bit 0 of dirtyFlags is set. loadLevel builds the board, and the match helpers read it
 * as board[first][second] with -1 meaning an empty cell.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
    /**
     * Width in pixels taken by the board area; the side-panel width in landscape is derived as
     * (screenWidth - GAME_W - 12) >> 1.
     */
    private static final int GAME_W = 336;

    private static int[] xOffsets = {0, 442};
    private static int[] durationValues;
    private static byte panelOffset;
    public static int lineHeight;
    private static int tickCounter;
    private static Decoder renderer;
    private static short[][] spriteTable;
    private static int currentSoundId;
    private static long[] timestamps;
    private static int phase;
    public static int difficultyLevel;
    public static int frameCounter;
    public static int bonusPoints2;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean dirty;
    private static PuzzleQuest2 midlet;
    static SpriteSheet[] sprites;
    private static int hudVisible;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragEndX;
    private static int dragEndY;
    private static long animStartTime;
    private static int combatTurn;
    private static int animTimerA;
    private static int cancelFlag;
    private static int bufferColor;
    private static int cellTimer;
    private static int countdown;
    private static byte[] equipSlots;
    private static byte[] itemColumn;
    private static int activePlayer;
    private static int cellNote;
    private static long[][] animationFrames;
    protected static int activeRegion;
    private static long lastFrameTime;
    private static int[] costs;
    private static int dragFlags;
    private static boolean autoSave;
    private static int battleTimer;
    private static boolean layerActive;
    static int panelCount;
    private static int bonusFlag;
    static int pendingAction2;
    static int pendingAction3;
    private static long lastUpdateTime;
    private static int[] activeSlots;
    private static short lastMoveCode;
    private static int cursorX;
    private static int cursorY8;
    private static int lastTickTime;
    private static int cardPoolSize;
    private static int charHeight;
    private static int cellState;
    private static int attackType;
    private static int recoverType;
    private static int targetType;
    private static int boardCols;
    private static int boardWidthCells;
    private static int boardHeightCells;
    private static int clickCount;
    private static int[] scores;
    private static int cellStatus;
    private static int panelFlag;
    private static int barBottom;
    private static int cellIndex2;
    private static int yBonus;
    private static int defaultOffset;
    private static int selectedIndex;
    private static int actionState;
    private static int nextState;
    private static int stepCounter;
    private static int gameMode;
    private static boolean[][] compatibleTiles;
    private static int boardCols2;
    private static int boardRows;
    /**
     * Cell values are tile types. -1 marks an empty cell, which the match checks reject. Cells
     * holding 0x12 survive reshuffles and cannot be picked with the pointer in mode 0.
     */
    private static int[][] board;
    private static byte[][] animDirections;
    private static int[][] cardTable;
    private static int clickCount2;
    private static int selectedRow;
    private static int selectedCol;
    private static int activeSide;
    private static int otherPlayer;
    private static int comboCount;
    private static int bonusCount2;
    private static boolean forceRedraw;
    /**
     * Bit 0 requests a repaint of the stage panel and is cleared by drawStageScreen when it
     * repaints. Bits 0 and 1 are set together on turn changes and in landscape. Writing all ones
     * forces everything after a relayout.
     */
    private static int dirtyFlags;
    private static int cursorRow;
    private static int cursorCol;
    private static int boardLeft;
    private static int gridOriginY;
    private static int boardPixelHeight;
    /**
     * Frame countdown that freezes the state machine; when it reaches zero the per-cell animation
     * directions are wiped.
     */
    private static int clearDelay;
    private static int animDenominator;
    private static ArrowButton overlay;
    private static ArrowButton[] arrowButtons;
    private static boolean[] markedCells;
    private static int[] effectTimers;
    private static int delayTicks;
    /**
     * Set on a frame that ends with the cursor in column 0, so the next frame can tell the cursor
     * has left that column.
     */
    private static boolean edgeFlag;
    private static boolean hasPending;
    private static int[] baseValues2;
    private static int[] currentValues;
    private static int[][] groupCounts;
    private static int[][] pixelMatrixB;
    private static int[] enemyHp;
    private static int[][] cardFlags;
    private static boolean[] finished;
    private static int[] cooldown;
    private static int[][] blinkCounters;
    private static int[] bonusCounts;
    private static int pendingDialogs;
    /**
     * Number of live entries at the front of sprites2; removeEffect is expected to compact the
     * array and lower this count.
     */
    private static int spriteCount;
    private static ArrowButton[] sprites2;
    private static String[][] labelTexts;

    // Icon on the left half, "value / max" centred in the right half.
    private static void drawRatioBar(Graphics g, int iconIndex, int value, int max, int x, int y, int w, int h) {
        // Example: w = 146 gives iconW = 73, so the icon's right edge sits at x + 73 and the text
        // is centred at x + 73 + 36.
        int iconW = w / 2;
        drawSprite(g, iconIndex, x + iconW, y + h / 2, Graphics.RIGHT | Graphics.VCENTER);
        // Portrait layouts (height at least width) get a spaced separator; landscape uses a bare
        // slash to save width.
        String txt = value + (screenHeight >= screenWidth ? " / " : "/") + max;
        drawText(g, encodeText(txt), x + iconW + (w - iconW) / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static int currentLayoutId() {
        // Side 0 maps to 0x2E and any other side value to 0x2F.
        return activeSide == 0 ? 0x2E : 0x2F;
    }

    private static void drawStageScreen(Graphics g) {
        // Every mode except 0 repaints only when bit 0 of dirtyFlags is set. The bit is cleared
        // before painting, so nothing is redrawn again until something sets it.
        switch (gameMode) {
            case 0: {
                // Mode 0 delegates entirely to paintDirtyRegions and ignores bit 0 here.
                paintDirtyRegions(g);
                return;
            }
            case 1: {
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= ~1;
                    paintDivider(g);
                    // Shift binds looser than subtraction. Landscape example: screenWidth 640
                    // gives (640 - 348) >> 1 = 146, and portrait 360 gives 180. The panel then
                    // starts at half its own width minus a quarter, e.g. 146 - 73 = 73.
                    int panelW = screenHeight >= screenWidth ? screenWidth >> 1 : screenWidth - GAME_W - 12 >> 1;
                    int iconY2 = screenHeight >= screenWidth ? 137 : 179;
                    int panelX3 = panelW - (panelW >> 1);
                    drawRatioBar(g, 0, baseValues2[0], currentValues[0], panelX3, iconY2, panelW, 24);
                    paintStatusBar2(g);
                    paintHeader(g, 66);
                }
                return;
            }
            case 2: {
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= ~1;
                    paintDivider(g);
                    // Mode 2 shows only the first group count for the side whose turn it is, with
                    // sprite 3 as its icon.
                    int count = groupCounts[activeSide][0];
                    int panelW2 = screenHeight >= screenWidth ? screenWidth >> 1 : screenWidth - GAME_W - 12 >> 1;
                    int iconY3 = screenHeight >= screenWidth ? 137 : 179;
                    int panelX4 = panelW2 - (panelW2 >> 1);
                    int iconW = panelW2 / 2;
                    drawSprite(g, 3, panelX4 + iconW, iconY3 + 12, Graphics.RIGHT | Graphics.VCENTER);
                    drawText(g, encodeText("" + count), panelX4 + iconW + (panelW2 - iconW) / 2, iconY3 + 12,
                            Graphics.HCENTER | Graphics.VCENTER);
                    paintStatusBar2(g);
                    paintHeader(g, 64);
                }
                return;
            }
            case 3: {
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= ~1;
                    paintDivider(g);
                    // Landscape places the list left of centre relative to a 360-pixel block.
                    // Portrait uses fixed coordinates, and the extra 8 pixels apply in both cases.
                    int startX2 = screenHeight >= screenWidth ? 216 : (screenWidth - 360 >> 1) - 20;
                    int startY3 = screenHeight >= screenWidth ? 7 : 134;
                    startX2 += 8;
                    selectFont(2);

                    renderer.setMode(0);

                    // Five rows 26 pixels apart, each showing the first side's group count over
                    // its target. The frame numbers for the row icons skip 83.
                    for (int i = 0; i < 5; i = i + 1) {
                        int rowY = startY3 + i * 26;
                        int frame;
                        switch (i) {
                            case 0:
                                frame = 82;
                                break;
                            case 1:
                                frame = 84;
                                break;
                            case 2:
                                frame = 85;
                                break;
                            case 3:
                                frame = 86;
                                break;
                            case 4:
                                frame = 87;
                                break;
                            default:
                                frame = 0;
                                break;
                        }
                        sprites[24].drawFrame(g, frame, startX2, rowY, 0);
                        // Text starts one pixel past the icon's own width, plus 3 more when drawn.
                        // Anchor 6 is LEFT | VCENTER, so the label is left-aligned and vertically
                        // centred on the icon row.
                        int textX = startX2 + (sprites[24].widths[frame] + 1);
                        drawText(g, encodeText(groupCounts[0][i] + "/" + pixelMatrixB[0][i]), textX + 3, rowY + 13, 6);
                    }

                    selectFont(0);
                    renderer.setMode(0);

                    int panelX2 = screenHeight >= screenWidth ? 45
                            : (screenWidth - GAME_W - 12 >> 1) - (screenWidth - GAME_W - 12 >> 1 >> 1);
                    int iconY = screenHeight >= screenWidth ? 137 : 284;
                    int halfW = (screenHeight >= screenWidth ? 150 : 120) / 2;
                    int iconX = panelX2 + halfW;

                    sprites[24].drawFrame(g, 88, iconX - 42, iconY, 0);
                    // Anchor 3 is HCENTER | VCENTER, centring the ratio in the right half of the
                    // panel.
                    drawText(g, encodeText(baseValues2[0] + " / " + currentValues[0]), iconX + halfW / 2, iconY + 15, 3);
                    selectFont(0);

                    renderer.setMode(0);
                    // Shows the remaining combo steps counting down. Example: bonusCount2 = 10 and
                    // comboCount = 1 display 10/10, and comboCount = 4 displays 7/10.
                    drawRatioBar(g, 2, bonusCount2 - comboCount + 1, bonusCount2, screenHeight >= screenWidth ? 45 : (screenWidth - GAME_W - 12 >> 1) - (screenWidth - GAME_W - 12 >> 1 >> 1), screenHeight >= screenWidth ? 169 : 316, screenHeight >= screenWidth ? 150 : 120, 30);
                    paintHeader(g, 62);
                }
                return;
            }
            case 4: {
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= ~1;
                    paintDivider(g);
                    paintStatusBar2(g);
                    paintHeader(g, 66);
                }
                return;
            }
            case 5: {
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= ~1;
                    paintDivider(g);
                    paintStatusBar2(g);
                    paintHeader(g, 66);
                }
                return;
            }
            case 6: {
                if ((dirtyFlags & 1) != 0) {
                    dirtyFlags &= ~1;
                    paintDivider(g);
                    int base = baseValues2[0];
                    int current = currentValues[0];
                    int panelW3 = screenHeight >= screenWidth ? screenWidth >> 1 : screenWidth - GAME_W - 12 >> 1;
                    int startY2 = screenHeight >= screenWidth ? 137 : 179;
                    int startX = panelW3 - (panelW3 >> 1);
                    // Mode 6 shows how far current exceeds base. Example: base 3 and current 8
                    // draw 5 / 8.
                    drawRatioBar(g, 4, current - base, current, startX, startY2, panelW3, 24);
                    paintStatusBar2(g);
                    paintHeader(g, 68);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called once per frame. The order is effects, sprites, relayout, input, pointer mapping,
     * pre-state handling, the clearDelay wait, the state change and then the state step. Several
     * early returns skip the rest of the frame, including the cursor edge check and button
     * updates.
     */
    private static void updateFrame() {
        int i = 0;
        // Finished effects are removed in place, so the index only advances past live ones.
        while (i < spriteCount) {
            sprites2[i].update();
            ArrowButton effect = sprites2[i];
            if (effect.state == 0 || effect.done) {
                removeEffect(i);
                continue;
            }
            i++;
        }

        // When dirty is set, the whole layout is rebuilt before input is read, so the pointer
        // mapping below uses fresh boardLeft and gridOriginY.
        updateSprites();
        if (dirty) {
            drawLayout();
            layoutBoard();
            if (gameMode == 0) {
                wrapLabel0();
                wrapLabel1();
            }
            positionSprites();
            clearSprites();
            dirtyFlags = 0xFFFFFFFF;
        }

        handleInput();

        // A pointer press on the board moves the cursor to the touched cell.
        if ((actionState == nextState) && (actionState == 4 || actionState == 0xB) && bonusPoints2 != 0 && activeRegion == 0 && activeSide == 0) {
            i = difficultyLevel;
            int j = frameCounter;
            boolean flag = false;

            int k = 0;
            // The horizontal hit range is boardPixelHeight pixels starting at boardLeft, and the
            // column index is the 42-pixel cell under difficultyLevel.
            if (i >= boardLeft && i < boardLeft + boardPixelHeight)
                flag = true;
            if (flag) {
                k = (i - boardLeft) / 42;
                // Rows count upward from the bottom. Example: gridOriginY = 20, boardCols2 = 8 and
                // frameCounter = 62 give 8 - 1 - (42 / 42) = 6. A point at or above gridOriginY
                // becomes -1.
                j = (j <= gridOriginY) ? -1 : (boardCols2 - 1) - ((j - gridOriginY) / 42);
                switch (gameMode) {
                    case 2:
                        // Mode 2 accepts any row at or above half of the steps already taken and
                        // has no upper bound check here.
                        flag = j >= (comboCount - 1) / 2;
                        break;
                    case 0:
                        flag = ((j >= 0) && (j < boardCols2) && (board[k][j] != 0x12));
                        break;
                    case 4:
                    case 5:
                        // Modes 4 and 5 exclude row 0, which their setup fills with 0x12 cells.
                        flag = ((j > 0) && (j < boardCols2));
                        break;
                    default:
                        flag = ((j >= 0) && (j < boardCols2));
                        break;
                }
            }
            if (flag) {
                cursorRow = k;
                cursorCol = j;
            } else if (isHeld(16384L, 16384L)) {
                return;
            }

        }
        switch (actionState) {
            // State 1 marks everything dirty and falls through to state 0x10, which also sets bits
            // 0 and 1 in landscape.
            case 0x1:
                layerActive = (battleTimer == 0x1 || battleTimer == 0x3);
                dirtyFlags = 0xFFFFFFFF;
            case 0x10:

                if (screenHeight < screenWidth) {
                    dirtyFlags |= 0x3;
                }
                break;
            case 0x2:
            case 0xA:
            case 0xB:
            case 0xE:
            case 0xF:
                break;
            case 0x4:
                // State 4 resets clickCount2 and then falls into the default check.
                clickCount2 = 0;
            default:
                // Only fires when the drag position sits at (154, 154), the same point states 0xE
                // and 0xF reset it to. It jumps to state 32 while keeping the selection and ends
                // the frame.
                if (isHeld(532480L, 532480L) && nextState != 1 && cursorX == 154 && cursorY8 == 154) {
                    stopAllSounds();
                    dirtyFlags |= 1;
                    switchStateKeepSelection(32);
                    startTimer();
                    if (!layerActive)
                        layerActive = (battleTimer == 0x1 || battleTimer == 0x3);
                    pendingAction2 = -1;

                    return;
                }
                break;
            case 0xC:
            case 0xD:
                if (screenHeight < screenWidth) {
                    dirtyFlags |= 0x3;
                }
                break;
        }

        // While the delay runs, nothing below executes, including changeState, so the requested
        // nextState waits.
        if (clearDelay > 0) {
            clearDelay--;
            if (clearDelay == 0) {
                for (int y = 0; y < boardRows; y++) {
                    for (int x = 0; x < boardCols2; x++) {
                        animDirections[y][x] = 0;
                    }
                }
                animDenominator = 0;
            }
            return;
        }

        changeState();
        // Game-end states pin the drag point and stop here while dialogs are still queued.
        if (actionState == 0xE || actionState == 0xF) {
            setDragEnd(154, 154);
            if (pendingDialogs > 0) {
                return;
            }
        }
        if (dirty) {
            drawLayout();
            layoutBoard();
            if (gameMode == 0 && panelCount > 1) {
                updateState2();
            }
        }
        // Outside mode 0, this held input while waiting in state 4 jumps to state 64.
        if (gameMode != 0 && isHeld(2L, 2L) && actionState == 0x4) {
            switchStateKeepSelection(64);
        }
        // Cursor position before the state step, compared afterwards to detect a move away from
        // column 0.
        int prevX = cursorCol;
        int prevY = cursorRow;
        switch (actionState) {
            case 0x1: {
                int prevGameMode = gameMode;
                int initialScore = 0;

                comboCount = initialScore;
                refillBoard();
                // Cells other than 0x12 are emptied to -1 and refilled until at least one move
                // exists, so a dealt board is never stuck.
                while (!hasPossibleMove()) {
                    for (int y = 0; y < boardRows; y++) {
                        for (int x = 0; x < boardCols2; x++) {
                            if (board[y][x] != 0x12) {
                                board[y][x] = -1;
                            }
                        }
                    }
                    refillBoard();
                }
                selectedCol = (selectedRow = -1);
                cursorRow = boardRows / 2;
                cursorCol = boardCols2 / 2;
                if (prevGameMode != 0) {
                    activeSide = (otherPlayer = 0);
                }
                switch (prevGameMode) {
                    case 5: {
                        // Column 0 keeps a centred band of baseValues2[0] cells and blocks the
                        // rest. Example: boardRows = 8 and baseValues2[0] = 4 give band 2..5, so
                        // rows 0, 1, 6 and 7 get 0x12.
                        int minW = (boardRows - baseValues2[0]) / 2;
                        int maxW = (boardRows + baseValues2[0]) / 2;
                        for (int y = 0; y < boardRows; y++) {
                            if (y < minW || y >= maxW) {
                                board[y][0] = 0x12;
                            }
                        }
                        break;
                    }
                    case 4: {
                        for (int y = 0; y < boardRows; y++) {
                            board[y][0] = 0x12;
                        }
                        // Each unit gets a gem other than 35 and other than the one already on its cell.
                        for (int x = 0; x < currentValues[0]; x++) {
                            // Rerolls until the gem is neither 0x23 nor the one already on that
                            // unit's cell.
                            int col = unitIndexToSlot(x);
                            int row = rowSpacingFor(x, currentValues[0]);
                            do {
                                effectTimers[x] = pickRandomGem();
                            } while (effectTimers[x] == 0x23 || effectTimers[x] == board[col][row]);
                        }
                        break;
                    }
                    default:
                        break;
                }
                nextState = 2;
                break;
            }
            case 0x2:
                if (gameMode == 0) {
                    boolean changedTurn = false;
                    // Turn bookkeeping is skipped on the very first pass, when comboCount is still
                    // 0.
                    if (comboCount > 0) {
                        for (int p = 0; p < 2; p++) {
                            for (int c = 0; c < 10; c++) {
                                // Blink counters tick down once per turn, and a card whose counter
                                // reaches exactly zero is removed.
                                if (blinkCounters[p][c] > 0) {
                                    blinkCounters[p][c]--;
                                    if (blinkCounters[p][c] == 0) {
                                        removeCard(p, c, true);
                                    }
                                }
                            }
                        }
                        // A positive cooldown on the active side consumes one and keeps the turn.
                        // A negative one on the other side is raised by one and also keeps the
                        // turn. Only when neither applies do both side indices flip and the panels
                        // repaint.
                        if (cooldown[activeSide] > 0) {
                            cooldown[activeSide]--;
                        } else if (cooldown[otherPlayer] < 0) {
                            cooldown[otherPlayer]++;
                        } else {
                            activeSide ^= 1;
                            otherPlayer ^= 1;
                            dirtyFlags |= 3;
                            changedTurn = true;
                        }
                    }
                    // Cleared before the turn effects and game-over check; if it is true
                    // afterwards, the turn shows the sprite and sound below instead of advancing
                    // to state 3.
                    forceRedraw = false;
                    applyTurnEffects(activeSide);
                    int winRes = checkGameOver2();
                    // A result of 0 leads to state 14 and 1 to state 15; either skips the
                    // comboCount increment and delay below.
                    if (winRes == 0) {
                        nextState = 14;
                        break;
                    } else if (winRes == 1) {
                        nextState = 15;
                        break;
                    }
                    if (!forceRedraw) {
                        if (changedTurn) {
                            // Card cooldowns of the side now to move drop by one only on an actual
                            // turn change.
                            for (int c = 0; c < 5; c++) {
                                if (cardFlags[activeSide][c] > 0) {
                                    cardFlags[activeSide][c]--;
                                }
                            }
                        }
                        nextState = 3;
                    } else {
                        queueSprite(getFrames(44), 1, 0, screenWidth >> 1, screenHeight >> 1, 0, 1, 30, 0, 0);
                        setPointer(6);
                        playSound(8199, 0);
                    }
                    comboCount++;
                    delayTicks = 90;
                    break;
                }
                comboCount++;
                // A finished flag for the active side is consumed and cancels this step's
                // comboCount increment.
                if (finished[activeSide]) {
                    finished[activeSide] = false;
                    comboCount--;
                }
                nextState = 3;
                break;
            case 0x3: {
                // Called once per frame with stepCounter, and side 0 always passes 0 as the second
                // argument. After the eighth call it moves to state 4 after a 90-tick delay.
                findBestMove(activeSide,
                        activeSide == 0 ? 0 : cellStatus,
                        stepCounter);
                // stepCounter is not reset here, so something else must clear it before state 3 is
                // used again.
                if (++stepCounter == 8) {
                    delayTicks = 90;
                    nextState = 4;
                }
                if (activeSide != 1) {
                    handleAction(gameMode);
                }
                break;
            }
            case 0x4:
                handleAction(gameMode);
                break;
            case 0x5:
                // The fifth argument is true here; the selection is cleared afterwards in state 6.
                swapTiles(selectedRow, selectedCol, cursorRow, cursorCol, true);
                nextState = 6;
                setPointer(3);
                break;
            case 0x6:
                if (gameMode == 0)
                    bonusCounts[0] = (bonusCounts[1] = 0);
                selectedCol = (selectedRow = -1);
                playBonusEffect();
                nextState = 7;
                break;
            case 0x7: {
                int collapsed = collapseBoard();
                // Example: collapsed = 2 passes 5 to setPointer; with no collapse it passes 3.
                int amo = collapsed + 3;
                if (collapsed > 0) {
                    hasPending = true;
                }
                setPointer(amo);
                nextState = 8;
                break;
            }
            case 0x8:
                processTurn(gameMode);
                break;
            case 0x9:
                placeRandomTile(gameMode);
                break;
            case 0xA:
                clearSprites();
                clearEffects();
                updateState2();
                break;
            case 0xB:
                handleCursorInput();
                break;
            case 0xC:
                runTransitionStep();
                break;
            case 0xD: {
                int amount = 0;
                amount += sizeFor(cellIndex2);
                // The active side's entry is reduced by sizeFor(cellIndex2) before applyAction
                // runs for the same cell.
                enemyHp[activeSide] -= amount;
                applyAction(cellIndex2);
                setPointer(0xF);
                // Skips the hit sound while sound 8207 is current.
                if (currentSoundId != 8207) {
                    playSound(8198, 0);
                }
                nextState = 8;
                break;
            }
            case 0xE:
                updateHud(gameMode);
                break;
            case 0xF:
                updateHudAlt(gameMode);
                break;
            case 0x10:
                // Outside mode 0, the drag point is moved once the transition ends, before
                // returning to state 3.
                if (updateTransition()) {
                    if (gameMode != 0) {
                        setDragEnd(154, 194);
                    }
                    nextState = 3;
                }
                break;
            default:
                break;
        }
        // Leaving column 0 after a frame spent there discards the pending action.
        if (edgeFlag && (cursorRow != prevY || cursorCol != prevX)) {
            pendingAction2 = -1;
        }
        edgeFlag = false;
        if (cursorCol == 0) {
            // Example: screenWidth 480 gives a board left edge of 72. Row 0 spans 72..114, inside
            // the 112-pixel margin, so the pending action is cleared; row 2 spans 156..198 and
            // keeps it.
            int tileX = (screenWidth - GAME_W) / 2;
            tileX += 42 * cursorRow;
            if (tileX < 112 || tileX + 42 > screenWidth - 112) {
                pendingAction2 = -1;
            }
            edgeFlag = true;
        }
        if (autoSave && overlay != null)
            overlay.update();
        for (i = 0; i < 4; i++) {
            if (arrowButtons[i] != null)
                arrowButtons[i].update();
        }
    }

    /**
     * Indices 0 to 12 are remapped before loading; any other index is used unchanged.
     */
    private static void loadLevel(int idx) {
        int remappedIdx = idx;
        switch (idx) {
            case 0:
                remappedIdx = 5;
                break;
            case 1:
                remappedIdx = 2;
                break;
            case 2:
                remappedIdx = 3;
                break;
            case 3:
                remappedIdx = 0;
                break;
            case 4:
                remappedIdx = 6;
                break;
            case 5:
                remappedIdx = 1;
                break;
            case 6:
                remappedIdx = 10;
                break;
            case 7:
                remappedIdx = 12;
                break;
            case 8:
                remappedIdx = 11;
                break;
            case 9:
                remappedIdx = 8;
                break;
            case 10:
                remappedIdx = 4;
                break;
            case 11:
                remappedIdx = 7;
                break;
            case 12:
                remappedIdx = 9;
                break;
        }
        byte[][] tmp = readByteMatrix(remappedIdx);
        // Width of a data row becomes boardRows and the number of data rows becomes boardCols2, so
        // board is indexed [data column][flipped data row].
        boardRows = tmp[0].length;
        boardCols2 = tmp.length;
        board = new int[boardRows][boardCols2];
        // markedCells and cardTable hold one entry per cell and are reallocated for every level.
        markedCells = new boolean[boardRows * boardCols2];
        cardTable = new int[boardRows * boardCols2][6];
        // The level data is stored top row first; the board is indexed from the bottom.
        for (int y = boardCols2 - 1; y >= 0; --y) {
            // Example: with 3 data rows, data row 0 goes to index 2 and data row 2 to index 0.
            int row = boardCols2 - 1 - y;
            for (int x = 0; x < boardRows; ++x) {
                int val = tmp[y][x];
                board[x][row] = val;
            }
        }
        animDirections = new byte[boardRows][boardCols2];
    }

    /**
     * True when every cell from left up to right - 1 in line y is non-empty and compatible with
     * the cell at right. An empty range (left >= right) returns true without reading the board.
     */
    private static boolean rowMatchesAt(int left, int right, int y) {
        for (int i = left; i < right; i++) {
            if (board[y][i] == -1 || board[y][right] == -1)
                return false;
            if (!compatibleTiles[board[y][i]][board[y][right]])
                return false;
        }
        return true;
    }

    /**
     * Vertical counterpart: cells from up to down - 1 in column x must be non-empty and compatible
     * with the cell at down.
     */
    private static boolean columnMatchesAt(int up, int down, int x) {
        for (int i = up; i < down; i++) {
            if (board[i][x] == -1 || board[down][x] == -1)
                return false;
            if (!compatibleTiles[board[i][x]][board[down][x]])
                return false;
        }
        return true;
    }

    /**
     * Counts across the whole board, so passing -1 counts the empty cells.
     */
    private static int countTilesOfType(int tile) {
        int n = 0;
        for (int y = 0; y < boardRows; y++) {
            for (int x = 0; x < boardCols2; x++) {
                if (board[y][x] == tile)
                    n++;
            }
        }
        return n;
    }

    private static void refreshBoardRegion() {
        // Both bounds are inclusive, covering every cell of the current board.
        findMatches(0, boardRows - 1, 0, boardCols2 - 1);
    }
}
