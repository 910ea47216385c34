/*
 * Runs the whole game on one Canvas. run() is the game-thread loop: each pass paces the frame,
 * turns the key bits gathered since the last pass into double-press masks, advances the screen
 * chosen by currentCommand, and then repaints synchronously. paint() draws that same screen from
 * the shared static state, so the two never pass data except through these fields. The bits of
 * cursor2 control both methods: bit 1 keeps the loop alive, bit 2 means suspended (the loop only
 * sleeps and paint shows the pause text), bit 4 allows suspending, and bit 8 makes the loop wait
 * until bit 2 is set. pauseAll() and hideNotify() enter the suspended state and close the sound
 * players, and setting bonusPoints2 to 3 while suspended resumes the game.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class Display extends Canvas implements Runnable {

    private static int[] xOffsets = {0, 7};
    private static int[] yOffsets = {0, 442};
    private static int[] colOffsets = {0, 73};
    private static int[] scores;
    private static int[] glyphStarts;
    private static String statusText;
    private static int currentFileIndex;
    private static int ticks;
    private static int[] tileCounts;
    private static InputStream dataStream;
    private static int frameCounter;
    private static byte phase;
    public static int lineHeight;
    private static int keyHeldState;
    private static int pendingAction3;
    private static int tickCounter;
    private static int maxLowerHeight;
    private static int cursorX4;
    private static int countA;
    private static int countB;
    private static short[] cachedGlyphs;
    private static Decoder renderer;
    private static int animFrame2;
    private static int animTimer;
    private static int actionTick;
    private static byte[][][] fontGlyphData;
    private static short[][][] animFrames;
    private static byte[][][] cellData;
    private static int[][] fontHeaders;
    private static short[][] spriteTable;
    private static Decoder[] panels;
    private static short[][] cachedShapes;
    private static short[][] cachedLayouts;
    private static short[] cachedIds;
    private static short[][] itemTable;
    private static int selectedIndex;
    private static short[][] enemyTable;
    private static short[] packStatus;
    private static short[][] levelData;
    private static int[] counters2;
    private static int[] heights;
    private static boolean isPaused;
    /**
     * Non-zero while the save-error screen is up: paint then shows only the error text, and run
     * promotes 1 to 2 and then waits for one of two held key combinations, one quitting and the
     * other clearing this back to 0.
     */
    private static byte musicVolume;
    /**
     * Set by pauseAll on the first suspend, so the track settings are saved and the twelve players
     * closed only once.
     */
    private static boolean paused;
    /**
     * pauseAll spins while this is true before it goes on to close players.
     */
    private static boolean acquiring;
    private static Player[] players;
    private static InputStream[] streams;
    /**
     * One entry per player index, twelve in all; boot step 2 fills every entry with -1.
     */
    private static int[] musicLoops;
    private static int[] musicVolumes;
    /**
     * Index of the player whose musicVolumes and musicLoops entries pauseAll saves; a negative
     * value skips the save.
     */
    private static byte currentPlayer;
    private static int deferredCode;
    private static int currentLevel;
    private static int flagsCount;
    private static String[] labels;
    private static int flags;
    private static Dialog controller;
    private static int dialogLine;
    private static int cursorX;
    private static boolean paused2;
    public static boolean gamePaused;
    public static long elapsedTime;
    /**
     * Key bits collected since the last tick; run copies them into bestTimeMillis and clears this
     * once per tick.
     */
    private static long frameDeadline;
    /**
     * This tick's snapshot of frameDeadline, scanned bit by bit for double presses.
     */
    public static long bestTimeMillis;
    /**
     * Number of low key bits that take part in double-press detection, and so the used length of
     * timestamps.
     */
    private static int bonus;
    /**
     * animTick of the last single press for each key bit, or 0 right after a double press was
     * recognised.
     */
    private static long[] timestamps;
    /**
     * Accumulates the bits of keys pressed twice within 15 ticks.
     */
    private static long lastInputTime;
    private static long lastTickTime;
    /**
     * Receives elapsedTime by OR whenever keys arrived this tick or more than 300 ms have passed
     * since the last merge, which idleMillis times.
     */
    public static long clickMask;
    private static long idleMillis;
    /**
     * Tick countdown during which elapsedTime, frameDeadline and lastTickTime are cleared every
     * tick; endFrame runs on the tick it reaches 0.
     */
    private static int boardCols;
    private static int selectedIndex2;
    private static int comboCounter;
    /**
     * Resume handshake: run turns 1 into 2, and a 3 seen after the suspended-state sleep resumes
     * the game; the next pass resets a 3 to 0 at its start.
     */
    public static int bonusPoints2;
    /**
     * A positive value is a queued pointer event, dispatched on the next tick together with camX
     * and fieldBottom and then reset to -1.
     */
    private static int cursorY2;
    private static int camX;
    private static int fieldBottom;
    private static int camY;
    private static int cursorY3;
    private static int actionIndex;
    /**
     * Tick delay for a second queued pointer event made of camY, cursorY3 and actionIndex; it is
     * dispatched on the tick the counter drops from 1 to 0.
     */
    private static int baseY;
    private static boolean battleStarted;
    private static long nowTime;
    /**
     * Wall-clock time of the previous tick; 0 means no tick yet, so the first tick measures a gap
     * of 0.
     */
    private static long elapsedTicks;
    /**
     * On resume run sets this to 5, that is, bit 1 (running) plus bit 4 (suspending allowed),
     * which also clears bits 2 and 8.
     */
    public static volatile int cursor2;
    private static final Object cursorLock = new Object();
    public static int screenWidth;
    public static int screenHeight;
    /**
     * When positive, this is the longest gap between ticks in milliseconds before run suspends the
     * game; when zero or negative, hideNotify suspends instead.
     */
    public static short currentSpriteId;
    /**
     * Layout-change request consumed by run: it lays out the menu screen again, or sets dirty when
     * a game screen is active.
     */
    public static boolean debugMode2;
    /**
     * True for one update after a layout change, so the loading button is placed again; run clears
     * it at the end of the update.
     */
    private static boolean dirty;
    private static PuzzleQuest2 midlet;
    static SpriteSheet[] sprites;
    /**
     * Counts every loop pass, suspended ones included, and is the time base for double presses.
     */
    private static int animTick;
    /**
     * Top-level screen selector read by both run and paint: 20 to 40 are splash screens, 10 and 91
     * are loading sequences, 50 is the screen driven by currentState, and 100 quits.
     */
    static int currentCommand;
    /**
     * Together with cursorY4, the screen size recorded by the last update; paint draws nothing
     * unless both still match the current size, so after a resize the old frame stays until run
     * has updated once at the new size.
     */
    private static int cursorX2;
    private static int cursorY4;
    private static int armyIndex;
    private static int healAmount;
    private static int animFrame;
    private static int cutsceneMark;
    private static int cursorColumn;
    private static int cursorRow;
    private static int cursorCol2;
    private static int cursorY5;
    private static int activeSlot;
    private static String[] englishNames;
    private static byte[][] messageScripts;
    private static short[][] animFrames2;
    private static byte currentPlayer2;
    private static int[] attackValues;
    private static int[] baseStats;
    private static int[] blockTable;
    private static boolean compactLayout;
    private static int choiceI;
    private static byte[][] bitmapRows;
    private static long[][] animationFrames;
    private static int buttonRow;
    private static int currentState;
    /**
     * While true, the game screen is dimmed under a message bar drawn after its normal content.
     */
    private static boolean busy;
    private static int[][] cityTroops;
    private static int[] durationValues;
    private static int inputPhase;
    private static int flagCleared;
    private static int itemIndex;
    private static int cellSize;
    static GridMenu[] panels2;
    private static int barBottom;
    /**
     * Reset to 0 after every paint of command 50; state 2 redraws its background and content only
     * while this is non-zero, and run sets it to -1 to force that redraw.
     */
    static int pendingAction2;
    static int cutsceneCount;
    private static int barX;
    private static int barY;
    private static int bannerTimer;
    private static int cutsceneEnd;
    private static boolean cutsceneLoop;
    private static int bonusCount;
    private static int fadeLevel;
    /**
     * Step counter of the loading sequences in commands 10 and 91; run reads it post-incremented,
     * so each tick performs one step.
     */
    private static int loadStep;
    private static int cutsceneLimit;
    private static boolean cutsceneHold;
    private static int cellIndex;
    private static int cursorX3;
    private static int cursorY8;
    private static ArrowButton battleData;
    private static int bestScore;
    private static int currentSpriteId2;
    private static int battleMode;
    private static int boardWidthCells;
    private static int menuOffset;
    private static int dragStartX;
    private static short[] indexMap;
    private static short[] lengthTable;
    private static byte[] pixelCodesJ;
    private static short[] pixelOffsetsD;
    private static byte[] offsetTable;
    private static byte[] pixelCodesM;
    private static byte[] minValues;
    private static byte[] maxValues;
    private static int actionIndex2;
    private static byte[][] actionTable;
    private static int stepCounter;
    private static int dirtyFlags;
    /**
     * Chooses, in state 13, between the grid menu and the scrolling text area.
     */
    private static boolean inCardMenu;
    public static int[][] colorTable;
    public static boolean[] flags3;
    public static boolean fullscreen;

    /**
     * Draws whatever run last prepared. The checks go in priority order: the menu overlay first,
     * then the save-error screen, then the suspended screen, then the running menu screen, and
     * only then the screen chosen by currentCommand.
     */
    public final void paint(Graphics g0) {
        Graphics g = g0;
        if (gamePaused) {
            GameMenuScreen.paint(g);
            return;
        } else if (musicVolume != 0) {
            Graphics gb = g;
            g.setColor(0x000000);
            gb.fillRect(0, 0, screenWidth, screenHeight);
            gb.setColor(0xffffff);
            gb.drawString("error saving message", 10, 10, 0);
            return;
        } else if ((cursor2 & 2) == 2) {
            Graphics gc = g;
            // While suspended, each paint stops any sound still playing, and a set cutsceneLoop
            // quits from here as well as from run.
            if (isChannelBusy(-1)) {
                stopAllSounds();
            }
            if (cutsceneLoop) {
                quit();
            }
            gc.setClip(0, 0, screenWidth, screenHeight);
            gc.setColor(0x15100d);
            gc.fillRect(0, 0, screenWidth, screenHeight);
            gc.setColor(0xffffff);
            selectFont(0);
            renderer.select(0);
            // The text box is inset 5 pixels at the sides and is 20 pixels shorter than the
            // screen.
            drawSpriteFrame(gc, 112, 5, 0, screenWidth - 10, screenHeight - 20, 0, 3);
            return;
        } else if (GameMenuScreen.running) {
            GameMenuScreen.paint(g);
            return;
        }

        Graphics gc = g;
        // Commands that have no case below also draw nothing.
        if (cursorX2 == screenWidth && cursorY4 == screenHeight) {
            switch (currentCommand) {
                case 0:
                    gc.setClip(0, 0, screenWidth, screenHeight);
                    gc.setColor(0x15100d);
                    gc.fillRect(0, 0, screenWidth, screenHeight);
                    return;
                case 10:
                case 61:
                case 63:
                case 64:
                case 66:
                case 67:
                case 68:
                    {
                    gc.setClip(0, 0, screenWidth, screenHeight);
                    gc.setColor(0x15100d);
                    gc.fillRect(0, 0, screenWidth, screenHeight);
                    // Command 10 shows the loading text only from step 4 on; the other loading
                    // commands show it from step 1, and only once panels holds its first decoder.
                    if (currentCommand != 10 || loadStep > 3) {
                        if (loadStep > 0 && panels != null && panels[0] != null) {
                            selectFont(0);
                            setFrame(0);
                            String message = decodeText(getFrames(151));
                            // The start is centred on the text without dots, so the dots make the
                            // line grow to the right instead of shifting it; with a screen 240
                            // wide and a width of 60, the text starts at 120 - 30 = 90.
                            int textX = (screenWidth >> 1) - (countChars(message) >> 1);
                            // animated loading dots
                            for (int i = 0; i < loadStep % 4; ++i) {
                                message = new StringBuffer().append(message).append(".").toString();
                            }
                            int lineH = lineHeight;
                            // The line's top sits 20 pixels plus one line height above the bottom
                            // edge.
                            drawTextLine(gc, encodeText(message), textX, screenHeight - (20 + lineH), 4);
                        }
                    }

                    // The loading button is painted on every loading command, whether or not the
                    // text is shown.
                    battleData.paint(gc);
                    return;
                }
                case 20:
                    drawSplash(gc, 0);
                    return;
                case 21:
                    drawSplash(gc, 1);
                    return;
                case 30:
                    drawSplash(gc, 2);
                    return;
                case 31:
                    drawSplash(gc, 3);
                    return;
                case 40:
                    drawSplash(gc, 4);
                    return;
                case 50:
                    {
                    gc.setClip(0, 0, screenWidth, screenHeight);
                    switch (currentState) {
                        case 0:
                            paintState0(gc);
                            break;
                        case 1:
                            paintState1(gc);
                            break;
                        case 2:
                            // Skipped when pendingAction2 is 0, so the previous frame's pixels
                            // stay until a redraw is requested.
                            if (pendingAction2 != 0) {
                                gc.setColor(0x261744);
                                gc.fillRect(0, 0, screenWidth, screenHeight);
                                sprites[armyIndex].drawFrame(gc, 0, 0, 0, screenHeight, 0);
                                // In landscape, sprite sheet 22 is drawn over the army background.
                                if (screenHeight < screenWidth) {
                                    sprites[22].draw(gc, 0, 0, screenHeight, 0);
                                }
                                paintState2(gc);
                            }
                            break;
                        case 3:
                            paintState3(gc);
                            break;
                        case 6:
                            paintState6(gc);
                            break;
                        case 11:
                            paintState11(gc);
                            break;
                        case 12:
                            paintState12(gc);
                            break;
                        case 13:
                            {
                            if (!inCardMenu) {
                                // The header y is 20 in portrait (height at least width) and 0 in
                                // landscape; the same rule recurs throughout this method.
                                drawHeader(gc, screenHeight >= screenWidth ? 20 : 0, 183);
                                panels2[0].paint(gc, screenWidth >> 1);
                                break;
                            }
                            drawHeaderPanel(gc, screenHeight >= screenWidth ? 20 : 0, 396);
                            selectFont(0);
                            renderer.select(0);
                            // With lineHeight 16, the text starts at 55 + 30 = 85; on a 240x320
                            // portrait screen the bottom is 320 - 82 = 238, giving a text area 153
                            // high.
                            int top = 55 + (lineHeight + 14);
                            int bottom = screenHeight >= screenWidth
                                    ? screenHeight - 20 - 10 - 52
                                    : screenHeight - 10 - 52;
                            drawTextArea(gc, actionIndex2, 0, 0, top, screenWidth, bottom - top);
                            break;
                        }
                        case 26:
                            paintState26(gc);
                            break;
                        case 27:
                            paintState27(gc);
                            break;
                        case 28:
                        case 29:
                            paintState28(gc, currentState == 28);
                            break;
                        case 30:
                            paintState30(gc);
                            break;
                        case 31:
                            paintState31(gc);
                            break;
                        case 35:
                            paintState35(gc);
                            break;
                        case 36:
                            paintState36(gc);
                            break;
                        case 39:
                            paintState39(gc);
                            break;
                        case 40:
                            paintState40(gc);
                            break;
                        case 42:
                            paintState42(gc);
                            break;
                        case 44:
                            paintState44(gc);
                            break;
                        case 45:
                            paintState45(gc);
                            break;
                        case 46:
                            paintState46(gc);
                            break;
                        case 48:
                            paintState48(gc);
                            break;
                        case 49:
                            paintState49(gc);
                            break;
                        case 50:
                            drawHeader(gc, screenHeight >= screenWidth ? 20 : 0, 222);
                            selectFont(0);
                            setFrame(1);
                            // Text block 224 starts at y 62 and is sized to the number of lines it
                            // needs at full screen width.
                            drawTextBlock(gc, 0, 62, screenWidth, countLines(224, screenWidth) * lineHeight, 224, 17);
                            panels2[0].paint(gc, screenWidth >> 1);
                            break;
                        case 55:
                            paintState55(gc);
                            break;
                        case 56:
                            paintState26(gc);
                            break;
                        case 57:
                            paintState57(gc);
                            break;
                        case 58:
                            paintState58(gc);
                            break;
                        case 61:
                            paintState61(gc);
                            break;
                        case 62:
                            paintState62(gc);
                            break;
                        case 63:
                            paintState63(gc);
                            break;
                        case 64:
                            paintState64(gc);
                            break;
                        case 65:
                            paintState65(gc);
                            break;
                        case 66:
                            paintState66(gc);
                            break;
                        case 70:
                            paintState70(gc);
                            break;
                        case 72:
                            {
                            drawHeader(gc, screenHeight >= screenWidth ? 20 : 0, 321);
                            // The difference between the two per-player values picks the text: for
                            // example 30 - 10 = 20 against an attackValues entry of 15 gives 20 >
                            // 15 and so text 500; 499 is used otherwise.
                            int low = baseStats[currentPlayer2];
                            int high = blockTable[currentPlayer2];
                            int textId = 499;
                            if (high - low > attackValues[currentPlayer2]) {
                                textId = 500;
                            }
                            // Lines are counted at width minus 14, which matches the 7-pixel
                            // margin on each side of the box drawn next.
                            int lines = countLines(textId, screenWidth - 14);
                            drawSpriteFrame(gc, textId, 7, screenHeight >= screenWidth ? 100 : 60, screenWidth - 14,
                                    lines * lineHeight, 0, 17);
                            drawTextLine(gc,
                                    encodeText(new StringBuffer().append(getText(501)).append(" ").append(high - low)
                                    .toString()), screenWidth >> 1,
                                    (screenHeight >= screenWidth ? 100 : 60) + lines * lineHeight + 7, 17);
                            break;
                        }
                        default:
                            break;
                    }
                    // Style 0 draws the full footer and styles 1 to 3 the soft-key bar; any other
                    // value draws no footer.
                    switch (footerStyle(currentState)) {
                        case 0:
                            paintFooter(gc);
                            break;
                        case 1:
                            paintSoftkeys(gc);
                            break;
                        case 2:
                            paintSoftkeys(gc);
                            break;
                        case 3:
                            paintSoftkeys(gc);
                            break;
                        default:
                            break;
                    }
                    // busy overlay: dimmed screen with a message bar that swallows all input
                    if (busy) {
                        drawDimmer(gc, true);
                        // The bar starts at the left edge, 31 pixels above the bottom, and is one
                        // line high.
                        fillPanel(gc, (screenWidth >> 1) - (screenWidth >> 1), screenHeight - 7 - 24, screenWidth,
                                lineHeight, -619770097);
                        setFrame(2);
                        drawMessage(gc, 410, screenHeight < screenWidth ? screenWidth >> 1
                                : screenHeight >= screenWidth ? screenWidth >> 1 : 162 + (screenWidth - 162 >> 1),
                                screenHeight - 7 - 24, 17);
                        setFrame(0);
                        addTouchArea(0, 0, 0, screenWidth, screenHeight, 20480L, 20480L, 0);
                    }
                    paintOverlay(gc);
                    // Cleared only after the overlay, so on the next frame state 2 skips its
                    // redraw unless something sets the flag again.
                    pendingAction2 = 0;
                    return;
                }
                case 55:
                    drawIntro(gc);
                    return;
                case 56:
                    paintResultPanel(gc);
                    return;
                case 60:
                    paintMainLayer(gc);
                    return;
                case 70:
                    paintFrame(gc);
                    return;
                case 71:
                    paintBackground2(gc);
                    return;
                case 91:
                {
                    gc.setClip(0, 0, screenWidth, screenHeight);
                    gc.setColor(0x15100d);
                    gc.fillRect(0, 0, screenWidth, screenHeight);
                    battleData.paint(gc);
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Game-thread body: each pass handles queued pointer events, then either the suspended wait or
     * the frame pacing, key bookkeeping and the per-command update, and ends with a synchronous
     * repaint.
     */
    public final void run() {
        int i;

        while ((cursor2 & 1) == 1) {
            // bonusPoints2 is handled before anything else in the pass: a 3 left from the last
            // resume returns to 0, and a 1 becomes 2.
            if (bonusPoints2 == 3) {
                bonusPoints2 = 0;
            }
            if (bonusPoints2 == 1) {
                bonusPoints2 = 2;
            }
            if (cursorY2 > 0) {
                dispatchPointer(cursorY2, camX, fieldBottom);
                cursorY2 = -1;
            }
            // With baseY 3, the event is dispatched on the third tick from now.
            if (baseY > 0 && --baseY == 0) {
                dispatchPointer(camY, cursorY3, actionIndex);
                camY = -1;
            }
            ++animTick;
            try {
                // Suspended: poll ten times a second and only repaint, so none of the pacing,
                // input or update code below runs.
                if ((cursor2 & 2) == 2) {
                    Thread.sleep(100L);
                    if (bonusPoints2 == 3) {
                        if ((cursor2 & 2) == 2) {
                            // A resume calls endFrame and resumes the sounds first, then raises
                            // every redraw flag (dragStartX, pendingAction2, cutsceneCount,
                            // dirtyFlags and the menu's dirty bits), so the first frame afterwards
                            // repaints everything.
                            endFrame();
                            System.gc();
                            resumeSounds();
                            System.gc();
                            dragStartX = -1;
                            pendingAction2 = -1;
                            cutsceneCount |= 1;
                            dirtyFlags = -1;
                            if (GameMenuScreen.running) {
                                GameMenuScreen.dirtyFlags |= 0xFF;
                            }
                            synchronized (cursorLock) {
                                cursor2 = 1;
                                cursor2 = 5;
                            }
                            elapsedMillis();
                        }
                        elapsedMillis();
                    }
                    repaint();
                    serviceRepaints();
                    continue;
                }
            } catch (Exception e) {
            }

            try {
                Thread.sleep(20L);
            } catch (Exception e) {
            }

            nowTime = System.currentTimeMillis();
            if (elapsedTicks == 0L) {
                elapsedTicks = nowTime;
            }
            long delta = nowTime - elapsedTicks;
            // A gap between ticks longer than the limit suspends the game when bit 4 allows it,
            // for example a gap of 3200 ms against a limit of 3000.
            if (currentSpriteId > 0 && (cursor2 & 4) == 4 && delta > currentSpriteId) {
                pauseAll();
            }
            // keep a minimum frame time of 65 ms
            if (battleStarted && !cutsceneHold && delta >= 0 && delta < 65) {
                try {
                    // A 20 ms tick sleeps 45 ms more here.
                    Thread.sleep(65 - delta);
                } catch (Exception e) {
                }
                long now;
                // nowTime moves to the time after the sleep unless the clock jumped by 10 s or
                // more, so a clock change does not distort the next gap.
                if ((now = System.currentTimeMillis()) - nowTime < 10000L) {
                    nowTime = now;
                }
            }
            if (frameDeadline != 0L || System.currentTimeMillis() - idleMillis > 300L) {
                clickMask |= elapsedTime;
                idleMillis = System.currentTimeMillis();
            }
            // While the countdown runs, every key mask is emptied before the scan below, so
            // presses in those ticks are ignored.
            if (boardCols > 0) {
                boardCols--;
                elapsedTime = 0L;
                frameDeadline = 0L;
                lastTickTime = 0L;
                if (boardCols == 0) {
                    endFrame();
                }
            }
            // This tick's time is recorded and the collected keys are moved into the snapshot;
            // frameDeadline starts empty for the next tick.
            elapsedTicks = nowTime;
            bestTimeMillis = frameDeadline;
            frameDeadline = 0L;
            // two presses of the same key within 15 ticks count as a double press
            for (i = 0; i < bonus; ++i) {
                long bit = 1L << i;
                if ((bestTimeMillis & bit) != 0L) {
                    // A press at tick 100 and another at tick 110 differ by 10 < 15, so the bit is
                    // set and the stamp reset to 0; a third press at tick 118 then counts as a new
                    // first press, because 118 - 0 is not below 15.
                    if (animTick - timestamps[i] < 15L) {
                        lastInputTime |= bit;
                        timestamps[i] = 0L;
                    } else {
                        timestamps[i] = animTick;
                    }
                }
            }
            lastTickTime = 0L;
            // The promotion from 1 to 2 happens before the key check, so the keys are tested in
            // the same tick.
            if (musicVolume != 0) {
                if (musicVolume == 1) {
                    musicVolume = 2;
                }
                if (musicVolume == 2) {
                    if (isHeld(532480L, 532480L)) {
                        quit();
                    } else if (isHeld(20512L, 20512L)) {
                        musicVolume = 0;
                    }
                }
            } else if ((cursor2 & 2) != 2) {
                if (GameMenuScreen.running) {
                    if (debugMode2) {
                        debugMode2 = false;
                        GameMenuScreen.dirtyFlags |= 0xFF;
                        GameMenuScreen.layout();
                    }
                    GameMenuScreen.update();
                } else {
                    // Recording the size here allows paint to draw again after a resize.
                    cursorX2 = screenWidth;
                    cursorY4 = screenHeight;
                    if (debugMode2) {
                        debugMode2 = false;
                        dirty = true;
                    }
                    try {
                        if (cutsceneLoop) {
                            quit();
                        }
                        // These copies are taken before the command handlers run, so a handler
                        // that changes the source fields leaves the copies holding the values from
                        // the start of this tick.
                        cursorRow = cutsceneMark;
                        cursorColumn = animFrame;
                        cursorCol2 = cursorX3;
                        cursorY5 = cursorY8;
                        activeSlot = cutsceneEnd;
                        switch (currentCommand) {
                            // Command 0 starts the boot sequence of command 91 and turns off
                            // suspending until the splash screens turn it on again.
                            case 0:
                                showMenuPanel();
                                synchronized (cursorLock) {
                                    cursor2 &= ~4;
                                }
                                setScreen(91);
                                break;
                            case 10:
                                // Steps without a case do nothing, which leaves a frame for the
                                // loading screen; step 8 reads the data tables from resources 13
                                // to 24 and sets the starting selection.
                                switch (loadStep++) {
                                    case 1:
                                        unloadPack(1);
                                        break;
                                    case 3:
                                        loadPack(2);
                                        break;
                                    case 4:
                                        loadSpriteSheet(26, false, false);
                                        loadSpriteSheet(12, false, true);
                                        break;
                                    case 5:
                                        loadSettings();
                                        break;
                                    case 6:
                                        loadAllSlots();
                                        break;
                                    case 7:
                                        loadExtraData();
                                        break;
                                    case 8:
                                        actionTable = readByteMatrix(13);
                                        animFrames2 = readShortMatrix(16);
                                        lengthTable = readShortArray(18);
                                        pixelCodesJ = readByteArray(19);
                                        offsetTable = readByteArray(21);
                                        pixelOffsetsD = readShortArray(20);
                                        minValues = readByteArray(22);
                                        maxValues = readByteArray(23);
                                        pixelCodesM = readByteArray(24);
                                        loadSpriteIds();
                                        currentSpriteId2 = indexMap[0];
                                        battleMode = 414;
                                        cutsceneLimit = 0;
                                        break;
                                    case 9:
                                        loadPack(4);
                                        loadPack(9);
                                        compactLayout = hasSaveFile();
                                        System.out.println("" + compactLayout);
                                        break;
                                    case 10:
                                        // The decrement undoes the increment, so step 10 repeats
                                        // every tick until advanceIntro returns true.
                                        loadStep--;
                                        if (advanceIntro()) {
                                            GridMenu.sprites = sprites[16];
                                            buttonRow = buttonRow;
                                            switchStateKeepSelection(1);
                                            chooseCommand();
                                            elapsedMillis();
                                        }
                                        break;
                                }
                                // Keeps the loading button centred horizontally, 40 pixels plus
                                // the height of sprite sheet 2 above the bottom; the position is
                                // recomputed only after a layout change.
                                if (battleData != null) {
                                    if (dirty) {
                                        battleData.setPosition(screenWidth >> 1, screenHeight - (40 + sprites[2].getHeight()));
                                    }
                                    battleData.update();
                                }
                                break;
                            case 20:
                                // The splash chain runs 20, 21, 30, then 31 only when fullscreen
                                // is set, then 40, and finally the menu screen.
                                synchronized (cursorLock) {
                                    cursor2 |= 4;
                                }
                                updateSplash(0);
                                if (isSplashDone()) {
                                    setScreen(21);
                                }
                                break;
                            case 21:
                                updateSplash(1);
                                if (isSplashDone()) {
                                    setScreen(30);
                                }
                                break;
                            case 30:
                                updateSplash(2);
                                if (isSplashDone()) {
                                    if (fullscreen) {
                                        setScreen(31);
                                        break;
                                    } else {
                                        setScreen(40);
                                    }
                                }
                                break;
                            case 31:
                                updateSplash(3);
                                if (isSplashDone()) {
                                    setScreen(40);
                                }
                                break;
                            case 40:
                                updateSplash(4);
                                if (isSplashDone()) {
                                    GameMenuScreen.enterState(0);
                                    switchStateKeepSelection(2);
                                }
                                break;
                            // Commands 50 to 60 read input, run their own update, and then clear
                            // this tick's flags, in that order.
                            case 50:
                                handleInput();
                                handleKeys2();
                                clearFlags();
                                break;
                            case 55:
                                handleInput();
                                updateIntro();
                                clearFlags();
                                break;
                            case 56:
                                handleInput();
                                handleInput2();
                                clearFlags();
                                break;
                            case 60:
                                handleInput();
                                updateState();
                                clearFlags();
                                break;
                            case 61:
                                runPhase();
                                break;
                            case 63:
                                cutsceneFade();
                                break;
                            case 64:
                                cutsceneStep();
                                break;
                            case 66:
                                updateStateMachine();
                                break;
                            case 67:
                                advanceIntro();
                                break;
                            case 68:
                                runPendingStep();
                                break;
                            case 70:
                                updateFrame();
                                break;
                            case 71:
                                animatePanels();
                                break;
                            case 80:
                                startTimer();
                                switchStateKeepSelection(14);
                                break;
                            case 91:
                                // Boot steps: step 1 reads the configuration and allocates the
                                // caches, marking every cache id and pack slot with -1 as empty;
                                // step 2 builds the font and sound tables and starts the Dialog
                                // thread; steps 3 and 5 load sprites and slots; every step above 5
                                // reaches the default and leaves for state 0.
                                switch (loadStep++) {
                                    case 1:
                                        loadServiceConfig();
                                        loadCharTable();
                                        enemyTable = new short[4170][];
                                        for (i = 0; i < 20; ++i) {
                                            packStatus[i] = -1;
                                        }
                                        cachedLayouts = new short[120][];
                                        cachedShapes = new short[120][];
                                        cachedIds = new short[120];
                                        selectedIndex = 0;
                                        for (i = 0; i < 120; ++i) {
                                            cachedIds[i] = -1;
                                        }
                                        itemTable = new short[41][];
                                        loadTypeTables();
                                        setLanguage(heights[counters2[0]]);
                                        loadPack(1);
                                        break;
                                    case 2:
                                        loadCharTable();
                                        fontGlyphData = new byte[3][5][];
                                        animFrames = new short[3][1][];
                                        cellData = new byte[3][2][];
                                        fontHeaders = new int[3][6];
                                        spriteTable = new short[3][];
                                        panels = new Decoder[3];
                                        actionTick = -1;
                                        loadFont(0);
                                        selectFont(0);
                                        renderer.select(0);
                                        cellSize = lineHeight;
                                        cityTroops = new int[2][20];
                                        durationValues = new int[20];
                                        for (i = 0; i < 20; ++i) {
                                            cityTroops[0][i] = -1;
                                            cityTroops[1][i] = -1;
                                            durationValues[i] = -1;
                                        }
                                        paused2 = true;
                                        deferredCode = 51;
                                        for (i = 0; i < 12; ++i) {
                                            musicLoops[i] = -1;
                                        }
                                        controller = new Dialog();
                                        new Thread(controller).start();
                                        break;
                                    case 3:
                                        loadSpriteSheet(16, true, false);
                                        break;
                                    case 4:
                                        break;
                                    case 5:
                                        loadAllSlots();
                                        break;
                                    default:
                                        GridMenu.sprites = sprites[16];
                                        switchStateKeepSelection(0);
                                        break;
                                }
                                if (battleData != null) {
                                    if (dirty) {
                                        battleData.setPosition(screenWidth >> 1, screenHeight - (40 + sprites[2].getHeight()));
                                    }
                                    battleData.update();
                                }
                                break;
                            case 100:
                                quit();
                                break;
                        }
                        // Runs after every command handler, whichever one ran.
                        updateScreenState();
                        // A changed drag forces a full redraw of state 2, except while
                        // pendingAction2 is 4.
                        if (hasDragChanged() && pendingAction2 != 4) {
                            pendingAction2 = -1;
                        }
                        // In landscape on command 60, navigation direction 1 cancels the drag
                        // start.
                        if (currentCommand == 60 && screenHeight < screenWidth) {
                            if (getNavDirection() == 1) {
                                dragStartX = -1;
                            }
                        }
                    } catch (Exception e) {
                    }
                    dirty = false;
                }
            }
            clearKeys();
            // block while suspended until the pause flag is set
            if ((cursor2 & 8) == 8) {
                // Polls every millisecond; pauseAll itself does not set bit 2 while bit 8 is set.
                while ((cursor2 & 2) != 2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                    }
                }
            }
            openPendingUrl();
            // Repaints only while still running, so a pass that ends the loop does not paint.
            if ((cursor2 & 1) == 1) {
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * Canvas callback for when the screen is hidden; when currentSpriteId is positive, pausing is
     * left to the tick-gap check in run.
     */
    public final void hideNotify() {
        if (currentSpriteId <= 0) {
            pauseAll();
        }
    }

    /**
     * Suspends the game only when bits 4 and 1 of cursor2 are set, bits 2 and 8 are clear, and
     * isPaused holds; endFrame runs in every case. Setting bit 2 first switches run into its
     * suspended branch before the players are closed.
     */
    public static void pauseAll() {
        endFrame();
        if ((cursor2 & 4) == 4) {
            if (isPaused) {
                boolean suspend;
                synchronized (cursorLock) {
                    suspend = (cursor2 & 4) == 4 && (cursor2 & 1) == 1 && (cursor2 & 2) != 2 && (cursor2 & 8) != 8;
                    if (suspend) {
                        cursor2 |= 2;
                    }
                }
                if (suspend) {
                    while (acquiring) {
                        try {
                            Thread.sleep(1L);
                        } catch (Exception e) { }
                    }
                    waitUnlocked();
                    if (!paused) {
                        paused = true;
                        if (currentPlayer >= 0) {
                            // The saved musicVolumes entry is lowered by one when positive, so 3
                            // is saved as 2 and 0 stays 0; the loop count is saved into
                            // currentLevel.
                            if ((flagsCount = musicVolumes[currentPlayer]) > 0) {
                                flagsCount--;
                            }
                            currentLevel = musicLoops[currentPlayer];
                        }
                        // All twelve player indices are closed, not only the current one.
                        for (int i = 0; i < 12; ++i) {
                            closePlayer(i);
                        }
                    }
                }
            }
        }
    }

}
