/*
 * Runs the game's canvas, frame loop, key input and menu system. The loop in run paces frames to
 * about 65 ms and turns key events from keyPressed and keyReleased into per-frame bit sets. It
 * then calls updateFrame, which advances the top-level state held in screenId: loading, splash
 * fades, menus and battle hand-offs. A change requested through setScreen is applied only at the
 * end of that frame. Menu screens are built from the screenLayouts and screenTiming tables into
 * BoxDrawer list boxes, and the stacks argQueue and argRows let replaceScreen and
 * popScreens return to earlier screens with their selections. Painting follows each update and is
 * gated by renderFlags and dirtyBits.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCore extends GameCanvas implements Runnable, PlayerListener {
    /**
     * When 1, isHeld, isPressed, isTapped and pick test the alternate mask argument instead of the
     * standard one.
     */
    public static int inputMode;
    /**
     * One bit per keyTable row for keys currently down. keyPressed clears it before recording, so
     * it only ever holds the rows of the latest key.
     */
    public static long heldKeys;
    /**
     * Rows pressed since the previous frame. run copies this into prevKeys and clears it, so
     * presses that arrive during an update count toward the next frame.
     */
    public static long pressedKeys;
    /**
     * Snapshot of the presses gathered before the frame being updated. isHeld tests it, so a press
     * counts for exactly one update.
     */
    public static long prevKeys;
    /**
     * Number of table rows updateLatched scans. initKeys sets it to the table length of 64, one
     * row per bit of a long.
     */
    public static int keyCount;
    /**
     * Per row, the frameCounter value of the last press that was not yet paired. It is reset to 0
     * after a double press.
     */
    public static long[] keyTimes;
    /**
     * Rows pressed twice within 15 frames during this update. commitKeys clears them after every
     * frame.
     */
    public static long latchedKeys;
    public static long releasedKeys;
    /**
     * Held rows with auto-repeat. They are set on a fresh press and again every 300 ms while the
     * key stays down, and cleared after each frame.
     */
    public static long tappedKeys;
    /**
     * Time of the last repeat in updateInput. resetInput also stamps it, so the repeat interval
     * starts over after a reset.
     */
    private static long lastInputTime;
    /**
     * While positive, updateInput discards all input and counts down one per frame.
     */
    private static int pauseCountdown;
    /**
     * Holds the last eight digits typed. codeModulus keeps it under 10^8.
     */
    private static int codeAccum;
    /**
     * Set to 10^8 by initKeys.
     */
    private static int codeModulus;
    private static boolean codeEntryOpen;
    /**
     * The low 32 bits name table rows whose key codes commitKeys releases after each frame.
     */
    private static long queuedKeys;
    /**
     * The row index is the bit position used in every key mask, and each row lists the key codes
     * mapped to it. A code listed in no row produces an empty mask and is ignored.
     */
    private static final int[][] keyTable;
    /**
     * Bits set when the digit accumulator matches one of two fixed sequences. Bit 1 and bit 2 are
     * set by different sequences.
     */
    public static int pendingCodes;
    /**
     * The single canvas, set by the two-argument constructor and used by the static paint helpers
     * to flush graphics.
     */
    public static GameCore instance;
    /**
     * When false, run never sleeps to cap the frame rate.
     */
    public static boolean fpsCapEnabled;
    /**
     * Start time of the frame being processed. lastFrameTime is the start of the previous one, and
     * their difference is the update time step.
     */
    private static long frameStart;
    private static long lastFrameTime;
    /**
     * Bit 1 keeps run looping. Bit 2 means paused. Bit 4 must be set before pauseGame acts. Bit 8
     * holds the loop until the pause bit appears.
     */
    public static int gameFlags;
    private static Graphics canvasGraphics;
    public static Random random;
    /**
     * A positive value is the longest gap between frames, in milliseconds, before run pauses the
     * game. A zero or negative value leaves pausing to hideNotify.
     */
    public static short pauseTimeout;
    /**
     * When 1, paintFrame draws nothing.
     */
    private static byte drawMode;
    public static PuzzleQuest2 midlet;
    /**
     * Sprite cache indexed by resource pack entry. loadSpriteFromPack fills only null slots, and
     * storing null releases a sprite so it can be reloaded later.
     */
    public static SpriteSet[] sprites;
    /**
     * Incremented once per loop pass, including paused passes. updateLatched uses it as the clock
     * for double presses.
     */
    public static int frameCounter;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    /**
     * Off-screen 55x12 image holding the left softkey label. drawHudBars renders into it and
     * drawSoftkeys copies it to the bottom of the screen.
     */
    public static Image panelImageA;
    /**
     * Right softkey label image, drawn at x 73 by drawSoftkeys.
     */
    public static Image panelImageB;
    /**
     * Current top-level state handled by updateFrame and paintScreen.
     */
    public static int screenId;
    /**
     * State that was current before the last change made by applyScreen.
     */
    public static int prevScreen;
    /**
     * State requested by setScreen. applyScreen moves it into screenId at the end of the frame.
     */
    public static int nextScreen;
    /**
     * Start time of the current splash fade phase.
     */
    public static long stepStartTime;
    /**
     * Phase of the splash fade: 0 fading in, 1 holding, 2 fading out, 3 or more finished.
     */
    public static int fadePhase;
    /**
     * Fade level from 0 to 254, computed by stepScreen.
     */
    public static int fillLevel;
    /**
     * Sprite drawn by the current splash step, or -1 when no step is active. beginFade only starts
     * a step while it is -1.
     */
    public static int spriteSlot;
    /**
     * Extra sprite loaded with each splash step when positive.
     */
    public static int secondarySlot;
    /**
     * Milliseconds since stepStartTime, updated by stepScreen.
     */
    public static long stepElapsed;
    /**
     * When set, releaseMenuData starts loading state 63 after freeing the menu arrays.
     */
    public static boolean pendingReturn;
    /**
     * Text id of the right softkey label. Values of 0 or below, and 154, show no label.
     */
    public static int rightSoftkey;
    /**
     * Text id of the left softkey label. Negative values and 154 show no label.
     */
    public static int leftSoftkey;
    /**
     * Snapshot fields taken by saveStateFlags at the start of each update. stateChanged compares
     * them at the end to decide whether the label panels need rendering again.
     */
    private static int savedRightSoftkey;
    private static int savedLeftSoftkey;
    private static int savedLeftOverride;
    private static int savedRightOverride;
    private static int savedBgColor;
    /**
     * One row per menu screen. Entry 0 is the title text id, entries 1 to length-3 are item text
     * ids, and the last two are the left and right softkey label ids. A null row means the screen
     * builds itself in setupCustomScreen. Bit 0x1000 on an item hides it.
     */
    public static short[][] screenLayouts;
    /**
     * Parallel to screenLayouts. Entry i is the action run by runAction for item i. The last entry
     * serves the row-13 key and the one before it serves the row 5, 12 or 14 keys.
     */
    public static byte[][] screenTiming;
    /**
     * Text id lists laid out as scrolling rows for the text screens chosen in layoutScreenText.
     * Entry 3 is rewritten each time screen 64 is laid out.
     */
    public static int[][] idLists;
    /**
     * Screen id recorded by enterMap.
     */
    public static int savedScreen;
    /**
     * Layout row of currentScreen, or null for custom screens. The softkey labels are restored
     * from its last two entries.
     */
    public static short[] currentLayout;
    /**
     * Menu screen shown while the top-level state is 50. replaceScreen, popScreens and
     * switchScreen set it.
     */
    public static int currentScreen;
    /**
     * True while a hint runs on top of a menu. updateMenu freezes the menu and drawMenu
     * draws the hint until BattleController.advanceHintPage finishes.
     */
    public static boolean awaitingAction;
    /**
     * Two stacks of 20 entries, holding the values of box 0 and box 1 for each menu level, with
     * the current level at index 0.
     */
    public static int[][] argRows;
    /**
     * Stack of menu screens below the current one, top at index 0. Unused entries hold -1, which
     * popFront returns as screen 2.
     */
    public static int[] argQueue;
    public static int previousScreen;
    /**
     * Selection of box 1 stored by action 86 before the character is initialised with it.
     */
    public static int pickedIndex;
    /**
     * Text block mode passed to drawTextBlock by drawRowList. layoutScreenText sets 1 for plain
     * screens and 4 for scrolling text screens.
     */
    public static int layoutMode;
    /**
     * Rows produced by layoutTextRows for the current text screen.
     */
    public static int rowTotal;
    /**
     * Rows that fit in the text area.
     */
    public static int rowsVisible;
    /**
     * Row limit recomputed with room for the scroll arrows when the text overflows.
     */
    public static int rowMax;
    /**
     * First row drawn. runBattle keeps it between 0 and rowTotal - rowsVisible.
     */
    public static int scrollOffset;
    /**
     * One entry per wrapped text row: {text id, line index within that text}. There is room for
     * 105 rows.
     */
    public static short[][] rowEntries;
    /**
     * Reusable one-element id list, so a single text can be laid out without allocating.
     */
    public static int[] singleItem;
    /**
     * Line height of font 0, captured during intro step 3. It is the row height for layout and for
     * the tutorial box.
     */
    public static int rowHeight;
    public static boolean flagEnabled;
    /**
     * Option value passed to setAudioOptions as two bits.
     */
    public static int menuSelection;
    public static boolean reserveFlag;
    public static byte musicMode;
    /**
     * True while a campaign battle sequence is running. Many actions reload battle state instead
     * of returning to menus while it is set.
     */
    public static boolean inBattle;
    /**
     * Battle outcome bits read by showBattleResults in the order 1, 2, 8, 4, 0x10. Each handled
     * bit is cleared.
     */
    public static int interruptFlags;
    /**
     * Compared with 46 and 49 in action 31 to decide how many screens to pop.
     */
    public static int stageCode;
    /**
     * List boxes of the current menu screen. Slots 0 to boxCount-1 are in use, and at most 5 are
     * kept.
     */
    public static BoxDrawer[] boxes;
    public static int boxCount;
    /**
     * The list settings below are collected by the screen builders between setListBounds and the
     * configure call in buildLayoutBoxes or buildLabelBox, then cleared by resetAllBoxes.
     */
    public static int[] itemValues;
    public static int[] itemMaxValues;
    public static boolean[] itemDisabled;
    public static int[] itemColors;
    public static int columnCount;
    public static boolean wrapItems;
    public static int itemPadding;
    public static byte[] itemTypes;
    public static int selectedItem;
    public static int[] itemSprites;
    public static int[] itemFrames;
    public static byte listStyle;
    public static int listX;
    public static int listY;
    public static int listWidth;
    public static int listHeight;
    /**
     * Number of filled entries in labels. buildLabelBox turns them into a box and clears them.
     */
    public static int labelCount;
    public static String[] labels;
    public static int[] itemActions;
    public static int[] itemIcons;
    public static boolean labelsReady;
    public static boolean labelsDone;
    public static int listOptions;
    public static int[] itemExtras;
    /**
     * Pending redraw request. -1 asks for a full redraw, 4 for a focus-only change, and other bits
     * for partial parts. 0 means nothing is pending, and drawSoftkeys sets it back to 0 after
     * painting.
     */
    public static int renderFlags;
    /**
     * Bit 1 asks drawFrameStyled to redraw the frame header. It is cleared after every frame draw.
     */
    public static int dirtyBits;
    public static int backgroundColor;
    /**
     * Horizontal centre passed to box drawing on simple list screens.
     */
    public static int boxCenterX;
    /**
     * Scrolling text box set up by setScrollText: position, size, text, current top line, line
     * counts and the pixel offset of the current slide.
     */
    public static int scrollWidth;
    public static int scrollHeight;
    public static int scrollX;
    public static int scrollY;
    public static short[] scrollText;
    public static int scrollLine;
    public static int scrollLineCount;
    public static int scrollVisibleLines;
    public static int textAnchor;
    /**
     * Scroll state used by updateScroll.
     */
    public static int scrollState;
    public static int scrollPixel;
    /**
     * Time the current scroll wait or slide began.
     */
    public static long scrollTime;
    /**
     * Background colour of the left softkey panel. A change triggers re-rendering through
     * stateChanged.
     */
    public static int bgColor;
    /**
     * Set by handleSpecial. updateFrame quits on the next frame.
     */
    public static boolean quitRequested;
    /**
     * Set by armIdleSave. checkIdleSave pauses music once, 500 ms after idleStart.
     */
    public static boolean idleSaveArmed;
    public static long idleStart;
    /**
     * Action queued by queueScreen and run at the start of the next update while actionPending is
     * set.
     */
    public static int pendingAction;
    public static boolean actionPending;
    /**
     * Tutorial page from 0 to 4, shown as text 575 plus the page.
     */
    public static int tutorialPage;
    /**
     * Last play time and sound id for each of eight throttled channels used by playThrottled.
     */
    private static long[] repeatTimes;
    private static int[] repeatSounds;
    /**
     * Intro step counter used by stepIntro. paintOverlay also uses it for the number of loading
     * dots.
     */
    public static int loadStep;
    /**
     * Next step of runSetupStep. Callers reset it to 0 before entering loading state 67.
     */
    public static int setupStep;
    /**
     * While true, run skips the frame-rate sleep so loading steps run back to back.
     */
    public static boolean waitingForLoad;
    /**
     * Choice index that action 120 reads. Action 119 and buildChoiceList set it.
     */
    public static int itemIndex;

    static {
        // All key sets start empty, so no key counts as held before the first event.
        heldKeys = 0L;
        pressedKeys = 0L;
        prevKeys = 0L;
        latchedKeys = 0L;
        releasedKeys = 0L;
        tappedKeys = 0L;
        lastInputTime = 0L;
        pauseCountdown = 0;
        // The digit accumulator is active from start-up.
        codeEntryOpen = true;
        // Rows 0 to 9 hold codes 48 to 57 and rows 10 and 11 hold codes 35 and 42, the MIDP digit,
        // pound and star key codes. Rows 12 to 18 hold negative device codes. Row 19 is empty, and
        // rows 20 to 63 hold only 0, which pressKey ignores, so those bits never come from a key
        // press.
        keyTable = new int[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5},
                {-3}, {-4}, {-1}, {-2}, new int[0], {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        fpsCapEnabled = true;
        lastFrameTime = 0L;
        gameFlags = 1;
        canvasGraphics = null;
        drawMode = 0;
        // 194 slots, matching the entry count of the sprite pack opened in loadSpriteFromPack.
        sprites = new SpriteSet[194];
        fadePhase = 0;
        spriteSlot = -1;
        secondarySlot = -1;
        rightSoftkey = -1;
        leftSoftkey = -1;
        savedRightSoftkey = -1;
        savedLeftSoftkey = -1;
        savedLeftOverride = -1;
        savedRightOverride = -1;
        savedBgColor = -1;
        // Example row: screen 1 is {154, 148, 250, 135, 154}, which gives title 154, items 148 and
        // 250, and softkey labels 135 and 154. Because this array is shared, buildLayoutBoxes
        // toggles bit 0x1000 in it directly.
        screenLayouts = new short[][]{null, {154, 148, 250, 135, 154}, {154, 293, 5553, 4237, 132, 133, 4256, 134, 135, 154},
                null, {133, 145, 146, 322, 132, 144, 135, 136}, {144, 154, 136}, {141, 129, 130, 135, 154},
                {154, 129, 130, 135, 154}, {134, 143, 129, 130, 135, 154}, {154, 138, 134, 135, 154},
                {154, 157, 158, 183, 159, 135, 136}, null, null, null,
                {254, 198, 159, 183, 157, 4509, 132, 133, 324, 135, 136}, {195, 135, 136}, null, null, null, null, null,
                null, null, null, null, null, null, {154, 211, 212}, {154, 153, 154}, {154, 153, 154}, {154, 153, 154},
                null, {194, 820, 212, 132, 133, 135, 136}, {154, 135, 136}, {154, 135, 154}, null, null,
                {154, 135, 136}, {154, 135, 136}, null, null, {248, 129, 130, 135, 154}, null, {154, 154, 154}, null,
                {154, 4390, 198, 159, 183, 265, 210, 296, 157, 135, 136}, null, null, null, null, null, {154, 135, 136},
                null, {132, 154, 136}, {322, 154, 136}, null, null, {222, 153, 154}, null, {133, 154, 136}, null, null,
                null, {154, 306, 382}, {154, 154, 136}, {133, 154, 136}, {154, 154, 136}, {145, 154, 136},
                {146, 154, 136}, {154, 129, 130, 135, 154}, null, {1457, 154, 136}, null, null,
                {265, 506, 507, 508, 135, 136}, null};
        // Example: screen 1 is {0, 84, 84, 84, 0}. Both items run action 84, the row 5, 12 or 14
        // keys run 84, and the row-13 key runs 0, which does nothing.
        screenTiming = new byte[][]{null, {0, 84, 84, 84, 0}, {0, 48, 114, 11, 7, 8, 53, 10, 1, 0}, null,
                {0, 115, 116, 71, 72, 9, 1, 2}, {0, 0, 2}, {0, 3, 4, 1, 0}, {0, 3, 4, 1, 0}, {0, 3, 4, 1, 0},
                {0, 5, 14, 1, 0}, {0, 39, 20, 24, 22, 1, 2}, null, null, null, {0, 38, 22, 24, 39, 113, 7, 8, 55, 1, 2},
                {0, 1, 2}, null, null, null, null, null, null, null, null, null, null, null, {0, 16, 31}, {0, 32, 0},
                {0, 32, 0}, {0, 1, 0}, null, {0, 35, 31, 7, 8, 1, 2}, {0, 1, 2}, {0, 2, 0}, {0, 0, 2}, {0, 0, 2},
                {0, 0, 2}, {0, 1, 2}, null, {0, 55, 49, 1, 2}, {0, 3, 4, 1, 0}, null, {0, 0, 2}, null,
                {0, 15, 38, 22, 24, 126, 30, 64, 39, 1, 2}, {0, 0, 2}, null, null, null, null, {0, 1, 2}, {0, 3, 4, 1, 0},
                {0, 0, 2}, {0, 0, 2}, null, null, {0, 1, 0}, null, {0, 0, 2}, null, null, null, {0, 62, 63}, {0, 0, 2},
                {0, 0, 2}, {0, 0, 2}, {0, 0, 2}, {0, 0, 2}, {0, 3, 4, 1, 0}, null, {0, 0, 2}, null, null,
                {0, 121, 122, 123, 1, 2}, null};
        // Each list is laid out as consecutive scrolling rows, so several texts read as one page.
        idLists = new int[][]{{537, 544, 538, 540, 542}, {556}, {154}, {154}, {580}, {581}, {534}, {582}};
        savedScreen = -1;
        currentScreen = -1;
        previousScreen = -1;
        // Fixed capacity of 105 rows. layoutTextRows writes into it without a bound check.
        rowEntries = new short[105][2];
        singleItem = new int[1];
        rowHeight = 0;
        flagEnabled = true;
        menuSelection = 0;
        musicMode = 0;
        inBattle = false;
        interruptFlags = 0;
        stageCode = 46;
        boxes = new BoxDrawer[5];
        boxCount = 0;
        columnCount = 1;
        wrapItems = true;
        labelCount = 0;
        renderFlags = -1;
        dirtyBits = 1;
        boxCenterX = 64;
        scrollWidth = 0;
        scrollHeight = 0;
        scrollX = 0;
        scrollY = 0;
        scrollLine = 0;
        scrollLineCount = 0;
        scrollVisibleLines = 0;
        textAnchor = 0;
        scrollState = 0;
        scrollPixel = 0;
        scrollTime = 0L;
        // Initial colour of the left label panel, the same value used to clear the loading screen.
        bgColor = 1380365;
        quitRequested = false;
        idleSaveArmed = false;
        idleStart = 0L;
        pendingAction = 0;
        actionPending = false;
        repeatTimes = new long[8];
        // -1 marks a channel with no sound. playThrottled skips playback for it but still updates
        // the time.
        repeatSounds = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        for (int i = 0; i < 8; i++) {
            repeatTimes[i] = 0L;
        }
        waitingForLoad = false;
        itemIndex = 0;
    }

    // Bit mask of every key table row that lists the given key code.
    private static long keyMask(int keyCode) {
        long mask = 0L;

        // Every row and column is scanned, so a code listed in several rows sets all their bits.
        // Each nonzero code in the table appears once. Example: code 55 is only in row 7, giving
        // mask 128.
        for (int row = 0; row < keyTable.length; ++row) {
            for (int col = 0; col < keyTable[row].length; ++col) {
                if (keyTable[row][col] == keyCode) {
                    mask |= 1L << row;
                }
            }
        }

        return mask;
    }

    /**
     * Once the code maps to any row, the whole held and released sets are cleared. keyPressed
     * keeps only the latest key in heldKeys, so releasing any mapped key ends the current hold.
     * Codes the table does not list change nothing.
     */
    private static void releaseKey(int keyCode) {
        long mask;
        if ((mask = keyMask(keyCode)) == 0L) {
            return;
        }

        heldKeys = 0L;
        releasedKeys = 0L;
    }

    /**
     * Clearing both sets before recording means only the most recent key counts. A second key
     * pressed before the next frame replaces the first in what the update sees.
     */
    public final void keyPressed(int keyCode) {
        synchronized (GameCore.class) {
            heldKeys = 0L;
            pressedKeys = 0L;
            pressKey(keyCode);
        }
    }

    /**
     * Code 0 is ignored explicitly because rows 20 to 63 hold 0, and mapping it would set all of
     * those bits.
     */
    private static void pressKey(int keyCode) {
        if (keyCode == 0) {
            return;
        } else {
            long mask;
            if ((mask = keyMask(keyCode)) == 0L) {
                return;
            }

            // While paused, a key only matters for resuming. A key in row 5 (mask 32 in both input
            // modes) calls resumeGame, and no key is recorded as held or pressed.
            if ((gameFlags & 2) == 2) {
                if ((mask & pick(32L, 32L)) != 0L) {
                    resumeGame();
                }

                return;
            }

            // Digit keys feed an eight-digit code accumulator.
            if (codeEntryOpen && mask >= 1L && mask <= 512L) {
                // Masks 1 to 512 are the single bits of rows 0 to 9, so the digit is the row
                // index. Multiplying by ten and reducing modulo 10^8 keeps the last eight digits.
                // Example: 12345678 followed by key 9 gives 123456789 % 100000000 = 23456789.
                codeAccum *= 10;
                codeAccum += keyIndex(mask) - keyIndex(1L);
                codeAccum %= codeModulus;
                // On a match, a bit goes into pendingCodes for other code to read, and the
                // accumulator restarts at zero, so the whole sequence must be typed again to match
                // again.
                switch (codeAccum) {
                    case 61363848:
                        pendingCodes |= 2;
                        codeAccum = 0;
                        break;
                    case 84836316:
                        pendingCodes |= 1;
                        codeAccum = 0;
                        break;
                    default:
                        break;
                }
            }

            // Digits still register as ordinary presses after feeding the accumulator.
            heldKeys |= mask;
            pressedKeys |= mask;
        }
    }

    public final void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }

    /**
     * Finds double presses. For each row pressed in this frame's snapshot, a press within 15
     * frames of the row's recorded press sets its latched bit and zeroes the record. A third quick
     * press therefore starts a new pair instead of latching again. Example: presses at frames 100
     * and 110 latch at 110, and a press at 112 only records 112.
     */
    private static void updateLatched() {
        for (int i = 0; i < keyCount; ++i) {
            long bit = 1L << i;
            if ((prevKeys & bit) != 0L) {
                if (frameCounter - keyTimes[i] < 15L) {
                    latchedKeys |= bit;
                    keyTimes[i] = 0L;
                } else {
                    keyTimes[i] = frameCounter;
                }
            }
        }

    }

    /**
     * Must run before the first key event. keyTimes is sized to the 64 table rows, and the eight
     * multiplications make codeModulus 10^8.
     */
    private static void initKeys() {
        keyCount = keyTable.length;
        keyTimes = new long[keyCount];
        codeModulus = 1;
        pendingCodes = 0;
        codeAccum = 0;

        for (int i = 0; i < 8; ++i) {
            codeModulus *= 10;
        }

    }

    /**
     * Runs once per frame before the press snapshot is taken. A fresh press, or 300 ms since the
     * last repeat, copies heldKeys into tappedKeys. isTapped therefore fires at once and then
     * every 300 ms while the key stays down.
     */
    private static void updateInput() {
        if (pressedKeys != 0L || System.currentTimeMillis() - lastInputTime > 300L) {
            tappedKeys |= heldKeys;
            lastInputTime = System.currentTimeMillis();
        }

        // While the countdown runs, each frame's input is discarded. When it reaches zero,
        // resetInput also clears tapped keys and restarts the repeat timer.
        if (pauseCountdown > 0) {
            --pauseCountdown;
            heldKeys = 0L;
            pressedKeys = 0L;
            releasedKeys = 0L;
            if (pauseCountdown == 0) {
                resetInput();
            }
        }

    }

    /**
     * Runs after the update, so prevKeys, tappedKeys and latchedKeys each cover exactly one frame.
     * Then, for each of the low 32 bits set in queuedKeys, every code in that table row is
     * released.
     */
    private static void commitKeys() {
        prevKeys = 0L;
        tappedKeys = 0L;
        latchedKeys = 0L;
        long queued = queuedKeys;

        for (int row = 0; row < 32; ++row) {
            if ((queued & 1L) != 0L) {
                for (int col = 0; col < keyTable[row].length; ++col) {
                    releaseKey(keyTable[row][col]);
                }
            }

            queued >>= 1;
        }

    }

    /**
     * Clears every key set, so a key that is still physically down is ignored until it is pressed
     * again. Stamping lastInputTime restarts the repeat interval. Screen changes call this so a
     * press does not carry into the new screen.
     */
    public static void resetInput() {
        pressedKeys = 0L;
        prevKeys = 0L;
        releasedKeys = 0L;
        heldKeys = 0L;
        tappedKeys = 0L;
        lastInputTime = System.currentTimeMillis();
    }

    /**
     * Returns the row of a single-bit mask. A mask with no bit or several bits matches no row and
     * yields Integer.MIN_VALUE. Example: 512 gives 9.
     */
    private static int keyIndex(long mask) {
        for (int i = 0; i < keyTable.length; ++i) {
            if (1L << i == mask) {
                return i;
            }
        }

        return Integer.MIN_VALUE;
    }

    public static boolean hasInput() {
        if (heldKeys != 0L) {
            return true;
        }

        return false;
    }

    /**
     * True when a key in the mask went down just before the frame being updated, because prevKeys
     * is that frame's press snapshot. Example: 20512 covers rows 5, 12 and 14, and 8192 covers row
     * 13.
     */
    public static boolean isHeld(long standardMask, long alternateMask) {
        if (inputMode == 1) {
            if ((prevKeys & alternateMask) != 0L) {
                return true;
            }
            return false;
        }
        if ((prevKeys & standardMask) != 0L) {
            return true;
        }

        return false;
    }

    /**
     * Tests heldKeys, so it stays true until the key is released, another key replaces it, or
     * input is reset.
     */
    public static boolean isPressed(long standardMask, long alternateMask) {
        if (inputMode == 1) {
            if ((heldKeys & alternateMask) != 0L) {
                return true;
            }
            return false;
        }
        if ((heldKeys & standardMask) != 0L) {
            return true;
        }

        return false;
    }

    /**
     * Tests tappedKeys: true on the first frame of a press and then once every 300 ms while held.
     */
    public static boolean isTapped(long standardMask, long alternateMask) {
        if (inputMode == 1) {
            if ((tappedKeys & alternateMask) != 0L) {
                return true;
            }
            return false;
        }
        if ((tappedKeys & standardMask) != 0L) {
            return true;
        }

        return false;
    }

    private static long pick(long standardMask, long alternateMask) {
        return inputMode == 1 ? alternateMask : standardMask;
    }

    /**
     * Sets no static state. Only the two-argument constructor prepares the game.
     */
    public GameCore() {
        super(false);
    }

    /**
     * midlet and instance are assigned first because startEngine passes instance on and the static
     * paint helpers flush through it. initKeys sizes keyTimes before any key event can arrive.
     * tickTime seeds the frame clock, and bit 4 then lets pauseGame act.
     */
    public GameCore(PuzzleQuest2 app, Display display) {
        super(false);
        midlet = app;
        instance = this;
        TextEngine.f_i_i_oi_loadConfig();
        random = new Random();
        this.setFullScreenMode(true);
        canvasGraphics = this.getGraphics();
        initKeys();
        startEngine();
        tickTime();
        gameFlags |= 4;
    }

    /**
     * Returns the milliseconds since the previous call and makes now the reference. After a resume
     * or a map change it is called only to reset the reference, so the gap is not counted as frame
     * time.
     */
    private static long tickTime() {
        frameStart = System.currentTimeMillis();
        long elapsed = frameStart - lastFrameTime;
        lastFrameTime = frameStart;
        return elapsed;
    }

    /**
     * stopGame clears gameFlags, which ends run's loop, before the MIDlet asks to be destroyed.
     * Any exception is swallowed, so quitting never throws.
     */
    public static void quitGame() {
        try {
            stopGame();
            ((MIDlet) midlet).notifyDestroyed();
        } catch (Exception ignored) {
        }

    }

    /**
     * The leading slash makes getResourceAsStream look from the root of the application archive. A
     * missing resource becomes an IOException naming the path instead of a null stream.
     */
    public static DataInputStream openResource(String name) throws Exception {
        String path = "/" + name;
        InputStream stream;
        if ((stream = (Class.forName("PuzzleQuest2")).getResourceAsStream(path)) == null) {
            throw new IOException("File not found: " + path);
        } else {
            return new DataInputStream(stream);
        }
    }

    /**
     * Nothing is painted while drawMode is 1 or the text engine reports an open link. A pending
     * save state shows its error message, a paused game shows the splash, and otherwise the
     * current state is painted.
     */
    private static void paintFrame(Graphics graphics) {
        if (TextEngine.isURLStored()) {
            return;
        }
        if (drawMode == 1) {
            return;
        }
        if (TextEngine.saveState != 0) {
            TextEngine.f_sc_drawErrorMessage(graphics);
        } else if ((gameFlags & 2) == 2) {
            TextEngine.f_i_i_oi_drawSplash(graphics);
        } else {
            paintScreen(graphics);
        }
    }

    /**
     * Runs until stopGame clears bit 1. Each pass updates once and paints once.
     */
    public final void run() {
        while ((gameFlags & 1) == 1) {
            ++frameCounter;

            try {
                if (TextEngine.isURLStored()) {
                    quitGame();
                    break;
                }

                // While paused, the loop only repaints every 100 ms so the splash stays visible.
                // No time step, input or update runs, and exceptions here are ignored.
                if ((gameFlags & 2) == 2) {
                    Thread.sleep(100L);
                    paintFrame(canvasGraphics);
                    instance.flushGraphics();
                    continue;
                }
            } catch (Exception ignored) {
            }

            frameStart = System.currentTimeMillis();
            // On the first frame lastFrameTime is still zero. Seeding it gives an elapsed time of
            // zero instead of the time since the epoch.
            if (lastFrameTime == 0L) {
                lastFrameTime = frameStart;
            }

            long elapsed = frameStart - lastFrameTime;
            // A gap between frames longer than a positive pauseTimeout is taken as the application
            // having been away, and the game pauses.
            if (pauseTimeout > 0 && (gameFlags & 4) == 4
                    && elapsed > pauseTimeout) {
                pauseGame();
            }

            // Caps the frame at 65 ms: a frame that took 20 ms sleeps 45 ms. Loading screens set
            // waitingForLoad to skip the sleep.
            if (fpsCapEnabled && !waitingForLoad && elapsed >= 0L && elapsed < 65L) {
                try {
                    Thread.sleep(65L - elapsed);
                } catch (Exception ignored) {
                }

                long now;
                // After sleeping, frameStart moves to the wake-up time unless the sleep overran by
                // 2.5 s or more, in which case the old start is kept. elapsed is then recomputed,
                // so a capped frame normally reports about 65 ms.
                if ((now = System.currentTimeMillis()) - frameStart < 2500L) {
                    frameStart = now;
                }

                elapsed = frameStart - lastFrameTime;
            }

            // Clamping to 4 s stops a long stall from feeding a huge time step into the update.
            if (elapsed > 4000L) {
                elapsed = 4000L;
            }

            // Input order matters. Repeats are handled first. The presses gathered since the last
            // frame then become prevKeys for this update, and pressedKeys starts collecting the
            // next frame's presses. Double presses are found from that snapshot.
            updateInput();
            lastFrameTime = frameStart;
            synchronized (GameCore.class) {
                prevKeys = pressedKeys;
                pressedKeys = 0L;
            }
            updateLatched();
            releasedKeys = 0L;
            // A pending save state takes over the frame. Otherwise the update runs only when not
            // paused, since pausing may have started earlier in this pass.
            if (TextEngine.saveState != 0) {
                TextEngine.pollSaveState();
            } else if ((gameFlags & 2) != 2) {
                updateFrame(elapsed);
            }

            // Clears the one-frame key sets after the update has read them.
            commitKeys();
            // Bit 8 holds the loop here, sleeping 1 ms at a time, until another thread sets the
            // pause bit.
            if ((gameFlags & 8) == 8) {
                while ((gameFlags & 2) != 2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception ignored) {
                    }
                }
            }

            TextEngine.launchPlatformRequest();
            // Painting is skipped when the update has just stopped the game.
            if ((gameFlags & 1) == 1) {
                paintFrame(canvasGraphics);
                instance.flushGraphics();
            }
        }

    }

    /**
     * With a positive pauseTimeout, the gap check in run does the pausing. Hiding the canvas
     * therefore pauses only when no timeout is set.
     */
    public final void hideNotify() {
        if (pauseTimeout <= 0) {
            pauseGame();
        }

    }

    /**
     * Input is always reset. The pause itself needs bit 4, text packs already loaded, a running
     * loop, no pause already in place and bit 8 clear. Screen 0 clears bit 4 while loading starts,
     * and screen 20 sets it again. Music is released when pausing.
     */
    public static void pauseGame() {
        resetInput();
        if ((gameFlags & 4) == 4) {
            if (!TextEngine.stringsLoaded) {
                return;
            }

            boolean pausing;
            synchronized (GameCore.class) {
                pausing = (gameFlags & 1) == 1 && (gameFlags & 2) != 2 && (gameFlags & 8) != 8;
                if (pausing) {
                    gameFlags |= 2;
                }
            }
            if (pausing) {
                TextEngine.f_pm_releaseMedia();
            }
        }

    }

    /**
     * Reached from pressKey with a row-5 key while paused. Assigning 1 and then setting bit 4
     * leaves only the running and pause-allowed bits, dropping both the pause bit and bit 8.
     * tickTime resets the frame clock so the paused time is not counted.
     */
    private static void resumeGame() {
        if ((gameFlags & 2) == 2) {
            resetInput();
            System.gc();
            TextEngine.f_i_i_oi_pm_deviceAvailable();
            System.gc();
            TextEngine.requestFullRedraw();
            gameFlags = 1;
            gameFlags |= 4;
            tickTime();
        }

    }

    /**
     * Clearing every flag ends run's loop at its next check and disables pausing. Music is stopped
     * only while the text engine's thread is running.
     */
    public static void stopGame() {
        if ((gameFlags & 1) == 1) {
            if (TextEngine.startedTask) {
                TextEngine.f_sc_stopAllSound();
            }

            gameFlags = 0;
        }

    }

    public static Battle[] players = { new Battle(), new Battle() };

    /**
     * The body of GameLoop's pass. run already updates every frame and nothing starts a GameLoop
     * thread, so there is nothing more to do here.
     */
    public static void update() {
    }

    /**
     * Needs instance to be set, which the constructor does before calling this.
     */
    private static void startEngine() {
        new GameLoop(instance);
    }

    /**
     * Paints and flushes at once, outside the normal paint step of run.
     */
    public static void redraw() {
        paintFrame(canvasGraphics);
        instance.flushGraphics();
    }

    /**
     * Per-frame logic. The label state is snapshotted, then one handler runs, chosen by a queued
     * action or by screenId. Finally the requested state change is committed and the label panels
     * are re-rendered if their text changed. Every exception is swallowed so a failing frame does
     * not stop the loop.
     */
    private static void updateFrame(long elapsed) {
        try {
            if (quitRequested) {
                quitGame();
            }

            saveStateFlags();
            // A frame slower than 330 ms forces a full redraw everywhere. ORing 0xffffffff into an
            // int makes it -1, the full-redraw value.
            if (elapsed > 330L) {
                BattleController.tickCounter |= 0xffffffff;
                renderFlags |= 0xffffffff;
                dirtyBits |= 1;
                Battle.flags = -1;
            }

            // A queued action replaces the state handler for this one frame. Actions 1234 and 1235
            // open screen 42, and 1235 also pauses music and marks BattleController as animating.
            if (actionPending) {
                actionPending = false;
                switch (pendingAction) {
                    case 55:
                        openSaveMenu();
                        break;
                    case 81:
                        openLoadMenu();
                        break;
                    case 1234:
                        replaceScreen(42);
                        break;
                    case 1235:
                        TextEngine.f_sc_pauseSound();
                        BattleController.animating = true;
                        replaceScreen(42);
                        break;
                    default:
                        break;
                }
            } else {
                // Splash sequence. State 0 starts loading and moves to 10, which runs one
                // stepIntro step per frame. States 20, 21, 30 and 40 each run a fade step until it
                // is done. After 40, the splash sprite is freed and menu screen 2 opens in state
                // 50 through replaceScreen.
                switch (screenId) {
                    case 0:
                        TextEngine.stringsLoaded = false;
                        startLoading();
                        synchronized (GameCore.class) {
                            gameFlags &= ~4;
                        }
                        setScreen(10);
                        break;
                    case 10:
                        TextEngine.stringsLoaded = true;
                        stepIntro();
                        break;
                    case 20:
                        // Pausing is allowed again from the first fade on.
                        synchronized (GameCore.class) {
                            gameFlags |= 4;
                        }
                        stepScreen(0);
                        if (isStepDone()) {
                            setScreen(21);
                        }
                        break;
                    case 21:
                        stepScreen(1);
                        if (isStepDone()) {
                            setScreen(30);
                        }
                        break;
                    case 30:
                        stepScreen(2);
                        if (isStepDone()) {
                            setScreen(40);
                        }
                        break;
                    case 40:
                        stepScreen(4);
                        if (isStepDone()) {
                            releaseSplash();
                            replaceScreen(2);
                        }
                        break;
                    case 50:
                        updateMenu();
                        break;
                    case 56:
                        handleMenuKey();
                        break;
                    case 61:
                        BattleController.runPendingEvent();
                        break;
                    case 66:
                        MenuScreens.loadTopics();
                        break;
                    case 67:
                        runSetupStep(false);
                        break;
                    case 68:
                        Battle.processEvent();
                        break;
                    case 70:
                        Battle.update();
                        break;
                    case 71:
                        MenuScreens.updateEffects();
                        break;
                    // Arms the idle timer, which pauses music 500 ms later through checkIdleSave,
                    // and opens menu screen 14.
                    case 80:
                        armIdleSave();
                        replaceScreen(14);
                        break;
                    case 100:
                        quitGame();
                        break;
                    default:
                        break;
                }
            }

            // Changes requested during the frame take effect only here, so the handler above
            // always ran for the state that was current when the frame began.
            applyScreen();
            // If a softkey label or the panel colour changed, the label images are rendered again.
            // A full redraw is requested unless only a focus change is pending (renderFlags 4).
            if (stateChanged()) {
                if (renderFlags != 4) {
                    renderFlags |= 0xffffffff;
                }

                drawHudBars();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Requests a top-level state change for the end of the frame. Leaving for any state but 50
     * writes the first two boxes' values over the top of argRows and drops every box, so a later
     * popScreens or switchScreen can restore them. Requesting the current state changes nothing
     * apart from the screen-60 redraw below.
     */
    public static void setScreen(int screen) {
        if (screen != screenId) {
            nextScreen = screen;
            if (screen != 50) {
                if (boxCount > 0) {
                    argRows[0][0] = boxes[0].cursor;
                }

                if (boxCount > 1) {
                    argRows[1][0] = boxes[1].cursor;
                }

                resetAllBoxes();
            }
        }

        if (screen == 60) {
            BattleController.tickCounter |= 0xffffffff;
            renderFlags |= 0xffffffff;
        }

    }

    private static void applyScreen() {
        if (nextScreen == screenId) {
            return;
        }

        prevScreen = screenId;
        screenId = nextScreen;
        // waitingForLoad stays set only for the loading states 10, 61, 63, 64, 66, 67 and 68, so
        // the frame cap returns as soon as any other state is entered.
        if (screenId != 68 && screenId != 10 && screenId != 67 && screenId != 64
                && screenId != 61 && screenId != 63 && screenId != 66) {
            waitingForLoad = false;
        }

        switch (screenId) {
            case 10:
                return;
            // Entering 60 refreshes the stat value, unless it comes straight from 64 with
            // BattleController.animating clear. The softkey labels become 154 (none) and 254.
            case 60:
                if (BattleController.animating || prevScreen != 64) {
                    BattleController.recalcMaxHp();
                    BattleController.animating = false;
                }

                setSoftkeys(154, 254);
                break;
            default:
                break;
        }
    }

    /**
     * Forwards media player events to the text engine by event name. The player and event data are
     * not used.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        TextEngine.f_sc_processMediaEnd(event);
    }

    /**
     * Taken at the start of every update so stateChanged can detect any label or colour change
     * made by the handlers.
     */
    private static void saveStateFlags() {
        savedLeftSoftkey = leftSoftkey;
        savedRightSoftkey = rightSoftkey;
        savedLeftOverride = BattleController.leftSoftkeyOverride;
        savedRightOverride = BattleController.rightSoftkeyOverride;
        savedBgColor = bgColor;
    }

    /**
     * Any difference in the two label ids, the two BattleController overrides or bgColor counts as
     * a change.
     */
    private static boolean stateChanged() {
        if (savedLeftSoftkey == leftSoftkey && savedRightSoftkey == rightSoftkey
                && savedLeftOverride == BattleController.leftSoftkeyOverride && savedRightOverride == BattleController.rightSoftkeyOverride
                && savedBgColor == bgColor) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sets the text ids of the two softkey labels. left is drawn in the left panel and right in
     * the right one, and 154 means no label.
     */
    public static void setSoftkeys(int left, int right) {
        leftSoftkey = left;
        rightSoftkey = right;
    }

    /**
     * Maps the top-level state to its painter. Loading states share the overlay, splash states the
     * fade, state 50 the menu system and 56 the tutorial page. State 60 paints nothing.
     */
    private static void paintScreen(Graphics graphics) {
        switch (screenId) {
            // State 0 only blanks the 128x160 screen while loading starts.
            case 0:
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(1380365);
                graphics.fillRect(0, 0, 128, 160);
                return;
            case 10:
            case 61:
            case 63:
            case 64:
            case 66:
            case 67:
            case 68:
                paintOverlay(graphics);
                return;
            case 20:
                drawStepFade(graphics, 0);
                return;
            case 21:
                drawStepFade(graphics, 1);
                return;
            case 30:
                drawStepFade(graphics, 2);
                return;
            case 31:
                drawStepFade(graphics, 3);
                return;
            case 40:
                drawStepFade(graphics, 4);
                return;
            case 50:
                drawMenu(graphics);
                return;
            case 56:
                drawTutorial(graphics);
                return;
            case 60:
                return;
            case 70:
                Battle.render(graphics);
                drawSoftkeys(graphics);
                return;
            case 71:
                MenuScreens.drawBattleScene(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Defers an action to the start of the next updateFrame and requests a full redraw.
     * drawSoftkeys keeps that request alive until the action has run.
     */
    private static void queueScreen(int action) {
        pendingAction = action;
        renderFlags = -1;
        dirtyBits = 1;
        actionPending = true;
    }

    /**
     * Runs queued action 55. In battle, the battle is ended and saved first. The character for the
     * current slot is then reinitialised and reloaded. In battle, play continues through loading
     * state 67 from step 0. Otherwise the character is loaded again with the second flag, its
     * spell sounds are loaded and screen 45 opens. Finally the slot's play time is copied to
     * BattleController.entryCount.
     */
    private static void openSaveMenu() {
        if (inBattle) {
            GameState.unsavedChanges = false;
            BattleController.recalcMaxHp();
            GameState.saveCharacter(GameState.currentSlot, true);
            Battle.releaseResources();
        }

        GameState.initCharacter(GameState.classIds[GameState.currentSlot]);
        // The slot's difficulty is read before loadCharacter and written back after it, so the
        // reload keeps the current choice.
        int savedDifficulty = GameState.steps[GameState.currentSlot];
        GameState.loadCharacter(GameState.currentSlot, false);
        GameState.steps[GameState.currentSlot] = savedDifficulty;
        if (inBattle) {
            startLoading();
            setupStep = 0;
            setScreen(67);
        } else {
            GameState.loadCharacter(GameState.currentSlot, true);
            loadHeroSpellTexts();
            replaceScreen(45);
        }

        BattleController.entryCount = GameState.playTimes[GameState.currentSlot];
    }

    /**
     * Runs queued action 81. The character is named from box 0, using the male or female list by
     * face id. A slot whose status is still -1 gets status 0 and is saved. The screen below is
     * then dropped without a rebuild and screen 45 is pushed.
     */
    private static void openLoadMenu() {
        int nameIndex = boxes[0].cursor;
        GameState.characterNames[GameState.currentSlot] = (GameState.faceIds[GameState.currentSlot] == 0
                ? GameState.maleNames : GameState.femaleNames)[nameIndex];
        if (GameState.saveSlotStatus[GameState.currentSlot] == -1) {
            BattleController.entryCount = 0;
            GameState.setSlotStatus(GameState.currentSlot, 0);
            GameState.saveGlobalState();
            GameState.saveCharacter(GameState.currentSlot, false);
        }

        MenuScreens.activeWidget = 0;
        loadHeroSpellTexts();
        popScreens(1, false);
        replaceScreen(45);
    }

    /**
     * Points the box drawer at sprite set 12 before the first menu opens. stepIntro calls this
     * once the setup steps have finished.
     */
    private static void openMap() {
        BoxDrawer.sprites = sprites[12];
        enterMap(savedScreen);
    }

    private static void closeMenu() {
        replaceScreen(1);
    }

    /**
     * 154 in both overrides makes the label panels fall back to leftSoftkey and rightSoftkey.
     */
    public static void clearSoftkeyOverrides() {
        BattleController.leftSoftkeyOverride = 154;
        BattleController.rightSoftkeyOverride = 154;
    }

    public static void setSoftkeyOverrides(int left, int right) {
        BattleController.leftSoftkeyOverride = left;
        BattleController.rightSoftkeyOverride = right;
    }

    /**
     * Per-frame handler for state 50, dispatched on currentScreen. While a hint runs,
     * the menu is frozen. When BattleController.advanceHintPage reports the hint finished,
     * the screen's own softkey labels return from the last two layout entries and the overrides
     * are cleared.
     */
    private static void updateMenu() {
        checkIdleSave();
        if (awaitingAction) {
            if (BattleController.advanceHintPage()) {
                if (currentLayout != null) {
                    setSoftkeys(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1]);
                }

                clearSoftkeyOverrides();
                awaitingAction = false;
                renderFlags |= 0xffffffff;
            }
            return;
        }

        switch (currentScreen) {
            case 1:
                MenuScreens.updateHelpPage();
                return;
            case 2:
                pollFirstBox();
                return;
            case 3:
                MenuScreens.updateOptions();
                return;
            case 11:
                MenuScreens.updateCharacterCreation();
                return;
            case 12:
                MenuScreens.updateInventory();
                return;
            case 13:
                // On the first visit to screen 13 for a character, hint bit 0x4000 is set so the
                // hint starts only once. Input handling still runs in the same frame.
                if ((GameState.playSeconds[GameState.currentSlot] & 0x4000) == 0) {
                    loadHintText(1233);
                    awaitingAction = true;
                    GameState.playSeconds[GameState.currentSlot] |= 0x4000;
                    BattleController.startHint();
                    BattleController.saveFlags();
                }

                MenuScreens.updateNotes();
                return;
            case 26:
                MenuScreens.updateStorage();
                return;
            case 27:
                MenuScreens.useQuickItem();
                return;
            case 28:
                handleResultsKeys();
                return;
            case 30:
                // Screen 30's hint (bit 0x200) returns at once, and confirm handling waits until
                // the hint is over.
                if ((GameState.playSeconds[GameState.currentSlot] & 0x200) == 0) {
                    loadHintText(1230);
                    awaitingAction = true;
                    GameState.playSeconds[GameState.currentSlot] |= 0x200;
                    BattleController.startHint();
                    BattleController.saveFlags();
                    return;
                }

                if (!awaitingAction) {
                    MenuScreens.updateNotePrompt();
                }
                return;
            case 31:
                MenuScreens.updateRewardList();
                return;
            case 35:
                MenuScreens.updateStatus();
                return;
            case 36:
                MenuScreens.updateJournal();
                return;
            case 39:
                MenuScreens.updateShop();
                return;
            case 40:
                MenuScreens.updateSlotSelection();
                return;
            case 42:
                return;
            case 44:
                GameState.updateMapEvents();
                return;
            case 45:
                handleCharacterKeys();
                return;
            case 46:
                MenuScreens.updateSettingsMenu();
                return;
            case 48:
                MenuScreens.updateClassInfo();
                return;
            case 49:
                MenuScreens.updateTopicChoice();
                return;
            case 50:
                MenuScreens.updateAttributeChoice();
                return;
            case 55:
                MenuScreens.updateCraftList();
                return;
            case 56:
                MenuScreens.updateLoot();
                return;
            case 57:
                MenuScreens.updateNoteText();
                return;
            case 58:
                MenuScreens.updateAttributePreview();
                return;
            // Screens 59 and 65 combine the generic list handling with the auto-scrolling text
            // box.
            case 59:
            case 65:
                runBattle();
                updateScroll();
                return;
            case 61:
                MenuScreens.updateCraftDetails();
                return;
            case 62:
                MenuScreens.updateAttributeDetails();
                return;
            case 66:
                return;
            case 69:
                MenuScreens.updateFirstWidget();
                return;
            case 72:
                MenuScreens.updateHealer();
                return;
            case 73:
                handleInfoKeys();
                return;
            case 75:
                handlePanelKeys();
                return;
            default:
                runBattle();
                return;
        }
    }

    /**
     * Generic input for table-built menus. A box that consumed the key (poll returns -3) or moved
     * its cursor ends handling for the frame. Otherwise a row-13 key runs the screen's last
     * screenTiming entry, except on screen 64, and a row 5, 12 or 14 key runs the second-to-last.
     */
    private static void runBattle() {
        for (int i = 0; i < boxCount; ++i) {
            if (boxes[i].handleInput() == -3 || boxes[i].cursorMoved) {
                return;
            }
        }

        if (isHeld(8192L, 8192L)) {
            switch (currentScreen) {
                case 64:
                    Battle.enterMenu();
                    return;
                default:
                    runAction(screenTiming[currentScreen][screenTiming[currentScreen].length - 1]);
                    break;
            }
        } else if (isHeld(20512L, 20512L)) {
            runAction(screenTiming[currentScreen][screenTiming[currentScreen].length - 2]);
        }

        // On scrolling text screens, up (rows 2 or 17 in the standard mask) and down (rows 8 or
        // 18) move one row per tap or press, clamped to 0 and rowTotal - rowsVisible. Example:
        // with 12 rows and 9 visible, the offset stops at 3.
        if (screenKind(currentScreen) == 1) {
            if (!isTapped(131076L, 131136L) && !isHeld(131076L, 131136L)) {
                if (!isTapped(262400L, 262160L) && !isHeld(262400L, 262160L)) {
                    return;
                }

                if (scrollOffset < rowTotal - rowsVisible) {
                    ++scrollOffset;
                }
            } else {
                if (scrollOffset > 0) {
                    --scrollOffset;
                }
            }

            renderFlags |= 0xffffffff;
            dirtyBits = 1;
        }
    }

    /**
     * Runs an action number taken from screenTiming or passed directly. The focused box's value is
     * read before anything changes, and a full redraw is always requested. Cases that return are
     * complete. Cases 19, 76, 78 and 79 break out to the last line, which moves box 1's selection
     * back one.
     */
    public static void runAction(int action) {
        int selected = selectedBox();
        renderFlags |= 0xffffffff;
        dirtyBits = 1;
        int boxValue;
        switch (action) {
            // Action 0 does nothing, and action 1 runs the action of the selected layout item.
            case 0:
                return;
            case 1:
                if (currentLayout != null && selected >= 0) {
                    for (int i = 1; i <= currentLayout.length - 3; i++) {
                        if ((currentLayout[i] & 0x1000) == 0 && selected-- == 0) {
                            runAction(screenTiming[currentScreen][i]);
                            break;
                        }
                    }
                }
                return;
            // Action 2 goes back. Most screens pop one level with a rebuild. The listed screens
            // also disarm the idle timer, save the character and rebuild the lower level as screen
            // 74 in place.
            case 2:
                switch (currentScreen) {
                    case 4:
                        TextEngine.f_i_i_loc_releaseObjStringsPackage(3);
                        popScreens(1, true);
                        return;
                    case 14:
                    case 39:
                    case 42:
                    case 55:
                    case 72:
                        disarmIdleSave();
                        popScreens(1, false);
                        TextEngine.f_i_i_oi_pm_deviceAvailable();
                        GameState.saveCharacter(GameState.currentSlot, true);
                        switchScreen(74);
                        return;
                    case 32:
                        Battle.enterMenu();
                        return;
                    case 62:
                        popScreens(1, true);
                        return;
                    // After the pop, currentScreen is the screen returned to, and landing on 45
                    // saves the character.
                    default:
                        popScreens(1, true);
                        if (currentScreen == 45) {
                            GameState.saveCharacter(GameState.currentSlot, false);
                            return;
                        }

                        return;
                }
            case 3:
                switch (currentScreen) {
                    case 6:
                        handleSpecial();
                        return;
                    case 7:
                        setScreen(100);
                        return;
                    case 41:
                        GameState.setSlotStatus(GameState.currentSlot, -1);
                        GameState.resetCharacter(GameState.currentSlot);
                        GameState.saveGlobalState();
                        popScreens(1, true);
                        return;
                    // Screen 69 drops sprite 50 and leaves the storage or loot with its items for
                    // the next result screen. In battle it marks the state dirty first.
                    case 69:
                        sprites[50] = null;
                        if (inBattle) {
                            GameState.unsavedChanges = true;
                        }

                        leaveBattle();
                        return;
                    default:
                        return;
                }
            case 4:
                runAction(2);
                return;
            case 5:
                cycleMenuSelection(true);
                return;
            case 7:
                replaceScreen(3);
                return;
            case 8:
                TextEngine.f_loc_loadPackage(3);
                replaceScreen(4);
                return;
            case 9:
                TextEngine.f_sc_addToStr(31, 535);
                replaceScreen(5);
                return;
            case 10:
                replaceScreen(7);
                return;
            case 11:
                handleSpecial();
                return;
            // Action 15 does nothing once quest progress passes 286, the same limit that hides
            // item 1 of screen 45. Otherwise the box values are stored for the return and battle
            // loading state 61 starts.
            case 15:
                if (GameState.questProgress[GameState.currentSlot] > 286) {
                    return;
                }

                if (boxCount > 0) {
                    argRows[0][0] = boxes[0].cursor;
                }

                if (boxCount > 1) {
                    argRows[1][0] = boxes[1].cursor;
                }

                inBattle = true;
                startLoading();
                setScreen(61);
                return;
            // Stops music. In battle the current screen is popped; otherwise battle data and
            // sprites for Battle.boardType are loaded. State 71 follows either way.
            case 16:
                TextEngine.f_sc_pauseSound();
                TextEngine.f_sc_stopAllSoundsConditional(true);
                if (inBattle) {
                    popScreens(1, false);
                }

                if (!inBattle) {
                    BattleController.loadBattleData(Battle.boardType);
                    Battle.createSprites();
                }

                TextEngine.f_loc_prepareFontPage(0);
                MenuScreens.resetEffects();
                setScreen(71);
                return;
            case 18:
                replaceScreen(10);
                return;
            // boxValue is read before removeEntry so the selection can step back afterwards. At 0,
            // or when the take was refused (an item with 24 held), it stays where it is.
            case 19: {
                boxValue = boxes[1].cursor;
                int rows = MenuScreens.entryCount;
                MenuScreens.takeFromStorage();
                if (boxValue > 0 && MenuScreens.entryCount < rows) {
                    break;
                }

                return;
            }
            case 22:
                ItemData.phase = 0;
                MenuScreens.lastSelection = 0;
                replaceScreen(12);
                return;
            case 24:
                replaceScreen(13);
                return;
            case 25:
                replaceScreen(14);
                return;
            case 30:
                replaceScreen(46);
                return;
            // Clears the label overrides and releases dispatcher resources. In battle, the screen
            // is popped and setup loading state 67 runs from step 0. Outside battle, music pauses
            // and one level is popped when stageCode is 46 or 49.
            case 31:
                clearSoftkeyOverrides();
                Battle.releaseResources();
                if (inBattle) {
                    popScreens(1, false);
                    startLoading();
                    setupStep = 0;
                    setScreen(67);
                    return;
                }

                TextEngine.f_sc_pauseSound();
                if (stageCode == 46) {
                    popScreens(1, true);
                }

                if (stageCode == 49) {
                    popScreens(1, true);
                    return;
                }

                return;
            case 32:
                leaveBattle();
                return;
            // Builds the reward item from the chosen row of the current reward set. With room in
            // the inventory (fewer than 24 items), it is equipped, and the battle is ended, saved
            // and left. Otherwise the item is kept in MenuScreens.lastSelectedIndex and screen 26 opens.
            case 33: {
                int item = ItemData.encode(BattleController.extraA[BattleController.currentItemCode][selected],
                        BattleController.extraB[BattleController.currentItemCode][selected],
                        BattleController.extraC[BattleController.currentItemCode][selected]);
                if (GameState.inventoryCount < 24) {
                    GameState.equipItem(item);
                    BattleController.recalcMaxHp();
                    GameState.saveCharacter(GameState.currentSlot, true);
                    leaveBattle();
                    return;
                }

                MenuScreens.lastSelectedIndex = item;
                replaceScreen(26);
                return;
            }
            // Raises the chosen base stat by one. In battle the state is marked dirty and battle
            // loading 61 restarts. Otherwise the battle ends, the character is saved and the
            // screens since the result (28/29, 30, 57 when a spell was learned, 50) are popped with
            // a rebuild, back to the screen the battle started from.
            case 34:
                ++GameState.statBase[0 + selected];
                if (inBattle) {
                    GameState.unsavedChanges = true;
                    popScreens(1, false);
                    startLoading();
                    setScreen(61);
                    return;
                }

                BattleController.recalcMaxHp();
                GameState.saveCharacter(GameState.currentSlot, false);
                popScreens(GameState.lastSkillId != -1 ? 4 : 3, true);
                return;
            case 35:
                Battle.enterMenu();
                return;
            case 38:
                replaceScreen(35);
                return;
            case 39:
                replaceScreen(36);
                return;
            // Buys item boxes[1].cursor of the current ItemData slot when gold covers its
            // value and the inventory holds fewer than 24 items. The price is deducted, the item
            // equipped and the list reopened. Otherwise nothing happens.
            case 46:
                if (GameState.gold[GameState.currentSlot] >= ItemData.itemValue(ItemData.slots[ItemData.currentSlot][boxes[1].cursor]) && GameState.inventoryCount < 24) {
                    GameState.gold[GameState.currentSlot] -= ItemData.itemValue(ItemData.slots[ItemData.currentSlot][boxes[1].cursor]);
                    GameState.equipItem(ItemData.removeFromSlot(boxes[1].cursor, ItemData.currentSlot));
                    MenuScreens.setupShopList(2);
                    return;
                }

                return;
            case 48:
                replaceScreen(40);
                return;
            case 49:
                replaceScreen(41);
                return;
            case 50:
                GameState.currentSlot = (byte) selected;
                replaceScreen(11);
                return;
            case 51:
                return;
            case 52: {
                byte candidate = ItemData.candidates[boxes[1].cursor];
                ItemData.addToSlot(GameState.inventory[candidate], ItemData.currentSlot);
                GameState.sellItem(candidate);
                MenuScreens.setupShopList(3);
                return;
            }
            case 53:
                replaceScreen(44);
                return;
            // Loads chapter template sv<selection> into slot 0 (which gets status 1), saves it and
            // the global state, and starts the campaign from the template's progress. The hub takes
            // the list's place, so the campaign returns to it and its Back to the main menu.
            case 54:
                inBattle = true;
                GameState.loadCharacter(3 + selected, true);
                GameState.saveCharacter(0, true);
                GameState.saveGlobalState();
                loadHeroSpellTexts();
                switchScreen(45);
                startLoading();
                setScreen(61);
                return;
            // Deferred to the next frame through queueScreen instead of running now.
            case 55:
                queueScreen(55);
                return;
            // Actions 56 to 61 pause music and pass codes 1 to 6, with the current page, to
            // Battle.setDifficulty.
            case 56:
                TextEngine.f_sc_pauseSound();
                Battle.setDifficulty(1, MenuScreens.pageIndex);
                return;
            case 57:
                TextEngine.f_sc_pauseSound();
                Battle.setDifficulty(2, MenuScreens.pageIndex);
                return;
            case 58:
                TextEngine.f_sc_pauseSound();
                Battle.setDifficulty(3, MenuScreens.pageIndex);
                return;
            case 59:
                TextEngine.f_sc_pauseSound();
                Battle.setDifficulty(4, MenuScreens.pageIndex);
                return;
            case 60:
                TextEngine.f_sc_pauseSound();
                Battle.setDifficulty(5, MenuScreens.pageIndex);
                return;
            case 61:
                TextEngine.f_sc_pauseSound();
                Battle.setDifficulty(6, MenuScreens.pageIndex);
                return;
            case 62:
                TextEngine.f_sc_pauseSound();
                TextEngine.f_sc_stopAllSoundsConditional(true);
                if (inBattle) {
                    popScreens(1, false);
                    return;
                }

                return;
            case 63:
                if (inBattle) {
                    return;
                }

                return;
            case 64:
                inBattle = false;
                MenuScreens.startTopics();
                return;
            // Equips candidate boxes[1].cursor into slot boxes[0].cursor, then refreshes the inventory,
            // recomputes the stats and marks the character dirty.
            case 65: {
                int slotIndex;
                // An item bound to another class (slotIndex neither -1 nor this class) cannot be
                // equipped.
                if ((slotIndex = ItemData.slotIndex(GameState.inventory[ItemData.candidates[boxes[1].cursor]])) != -1 && slotIndex != GameState.classIds[GameState.currentSlot]) {
                    return;
                }

                byte equipped;
                // Items whose getItemLevel is 50 occupy slots 2 and 3 together, so replacing one
                // in the target slot empties both.
                if ((equipped = GameState.equipSlots[boxes[0].cursor]) != -1 && GameState.getItemLevel(equipped) == 50) {
                    GameState.equipSlots[3] = -1;
                    GameState.equipSlots[2] = -1;
                }

                byte candidate;
                // An item whose getItemLevel is 51 may sit in slot 2 or slot 3 but not both, so
                // placing it in one removes it from the other.
                if (GameState.getItemLevel(candidate = ItemData.candidates[boxes[1].cursor]) == 51) {
                    if (boxes[0].cursor == 3 && GameState.equipSlots[2] == candidate) {
                        GameState.equipSlots[2] = -1;
                    }

                    if (boxes[0].cursor == 2 && GameState.equipSlots[3] == candidate) {
                        GameState.equipSlots[3] = -1;
                    }
                }

                GameState.equipSlots[boxes[0].cursor] = ItemData.candidates[boxes[1].cursor];
                // An item at level 50 fills both slots 2 and 3.
                if (GameState.getItemLevel(ItemData.candidates[boxes[1].cursor]) == 50) {
                    GameState.equipSlots[3] = ItemData.candidates[boxes[1].cursor];
                    GameState.equipSlots[2] = ItemData.candidates[boxes[1].cursor];
                }

                MenuScreens.refreshInventory();
                BattleController.recalcMaxHp();
                GameState.unsavedChanges = true;
                return;
            }
            // Unequips the target slot. If the candidate is a level-50 item, slots 2 and 3 are
            // both emptied.
            case 66:
                GameState.equipSlots[boxes[0].cursor] = -1;
                if (GameState.getItemLevel(ItemData.candidates[boxes[1].cursor]) == 50) {
                    GameState.equipSlots[3] = -1;
                    GameState.equipSlots[2] = -1;
                }

                MenuScreens.refreshInventory();
                BattleController.recalcMaxHp();
                GameState.unsavedChanges = true;
                return;
            case 71:
                replaceScreen(54);
                return;
            case 72:
                replaceScreen(53);
                return;
            // trySpend is called with true and, only when that succeeds, again with false. The
            // item is then replaced by the same slot and row one tier higher (tier 2 becomes 3),
            // and action 2 goes back.
            case 73: {
                int item;
                if (ItemData.trySpend(item = GameState.inventory[ItemData.lastIndex], true)) {
                    int upgraded = ItemData.encode(ItemData.slotOf(item), ItemData.rowOf(item), ItemData.tierOf(item) + 1);
                    ItemData.trySpend(item, false);
                    GameState.inventory[ItemData.lastIndex] = upgraded;
                    runAction(2);
                    return;
                }

                return;
            }
            // Choice 0 turns flagEnabled on, and any other choice turns it off.
            case 74:
                flagEnabled = selected == 0;
                return;
            case 75:
                replaceScreen(59);
                return;
            case 76: {
                boxValue = boxes[1].cursor;
                int rows = MenuScreens.entryCount;
                MenuScreens.takeFromLoot();
                if (boxValue > 0 && MenuScreens.entryCount < rows) {
                    break;
                }

                return;
            }
            case 77:
                ItemData.lastIndex = selected;
                replaceScreen(61);
                return;
            case 78:
                if (boxes[1] != null) {
                    boxValue = boxes[1].cursor;
                    MenuScreens.putIntoLoot();
                    if (boxValue > 0) {
                        break;
                    }
                }

                return;
            case 79:
                if (boxes[1] != null) {
                    boxValue = boxes[1].cursor;
                    MenuScreens.putIntoStorage();
                    if (boxValue > 0) {
                        break;
                    }
                }

                return;
            // Toggles the selected page flag. On to off always works; off to on only while fewer
            // than 5 slots are active. The left softkey label changes to 176 or 177 accordingly.
            case 80:
                if (BoxDrawer.pageFlags[selected] == 1) {
                    BoxDrawer.pageFlags[selected] = 0;
                    GameState.removeActiveSlot(selected);
                    GameState.unsavedChanges = true;
                    setSoftkeys(176, 136);
                    return;
                }

                if (BoxDrawer.pageFlags[selected] == 0 && GameState.activeCount < 5) {
                    BoxDrawer.pageFlags[selected] = 1;
                    GameState.addActiveSlot(selected);
                    GameState.unsavedChanges = true;
                    setSoftkeys(177, 136);
                    return;
                }

                return;
            case 81:
                queueScreen(81);
                return;
            case 82:
                setPartyMember(selected);
                return;
            case 83:
                GameState.saveGlobalState();
                return;
            case 84:
                setPartyMember(selected);
                GameState.saveGlobalState();
                // Also saves, then restarts the splash sequence at state 20.
                setScreen(20);
                return;
            case 85: {
                int nameIndex = boxes[0].cursor;
                GameState.characterNames[GameState.currentSlot] = (GameState.faceIds[GameState.currentSlot] == 0 ? GameState.maleNames : GameState.femaleNames)[nameIndex];
                return;
            }
            case 86:
                pickedIndex = boxes[1].cursor;
                GameState.initCharacter(pickedIndex);
                return;
            // Changing the face in box 2 switches between the male and female name lists, resets
            // the name to the first entry and reloads box 0 with that list.
            case 87:
                GameState.faceIds[GameState.currentSlot] = (byte) boxes[2].cursor;
                GameState.characterNames[GameState.currentSlot] = (GameState.faceIds[GameState.currentSlot] == 0 ? GameState.maleNames : GameState.femaleNames)[0];
                boxes[0].setItems(GameState.faceIds[GameState.currentSlot] == 0 ? GameState.maleNames : GameState.femaleNames, 10);
                boxes[0].columnWidth = 50;
                return;
            case 88:
                replaceScreen(48);
                return;
            // Box 1 is zero-based and difficulty is one-based, so value 0 stores 1.
            // buildDifficultyList reverses this.
            case 89:
                GameState.steps[GameState.currentSlot] = 1 + boxes[1].cursor;
                BattleController.actionIndex = GameState.questProgress[GameState.currentSlot];
                return;
            case 90:
                Battle.boardType = MenuScreens.chosenIds[selected];
                MenuScreens.chosenIndex = selected;
                MenuScreens.releaseTopicSprites();
                loadSprite(BattleController.opponentSprites[Battle.boardType]);
                MenuScreens.showTopicText();
                resetInput();
                return;
            case 91:
                MenuScreens.pageIndex = boxes[1].cursor + 1;
                return;
            case 92:
                MenuScreens.resetWidgetCount();
                return;
            case 93:
                MenuScreens.initAttributeTab();
                return;
            case 94:
                MenuScreens.initSkillTab();
                return;
            case 95:
                MenuScreens.initResistTab();
                return;
            case 96:
                MenuScreens.initGrowthTab();
                return;
            case 97:
                MenuScreens.initQuestList();
                return;
            case 98:
                MenuScreens.initJournalList();
                return;
            case 99:
                if (boxCount <= 1 || boxes[1] == null || boxes[0] == null || !boxes[0].dispatching) {
                    MenuScreens.lastSelection = 0;
                }

                MenuScreens.setupSkillMenu(selected);
                return;
            case 100:
                Battle.setPlayback(true);
                musicMode = 0;
                return;
            case 101:
                Battle.stopPlayback(true);
                return;
            case 102:
                Battle.setPlayback(false);
                musicMode = 1;
                return;
            case 103:
                Battle.stopPlayback(false);
                return;
            case 104:
                Battle.resetBoard();
                return;
            case 105:
                MenuScreens.setupShopList(2);
                return;
            case 106:
                MenuScreens.setupShopList(3);
                return;
            case 107:
                MenuScreens.setupListWithCounts((byte) 0);
                return;
            case 108:
                MenuScreens.setupListWithCounts((byte) 3);
                return;
            case 110:
                GameState.currentSlot = (byte) selected;
                MenuScreens.refreshRoster();
                return;
            // Choices 0 and 1 map to themselves; from 2 upward one value is skipped, so 2 becomes
            // 3.
            case 111:
                if (selected >= 2) {
                    MenuScreens.selectedSlot = selected + 1;
                    return;
                }

                MenuScreens.selectedSlot = selected;
                return;
            // Alternates lastSelection between 0 and 1.
            case 112:
                ++MenuScreens.lastSelection;
                if (MenuScreens.lastSelection > 1) {
                    MenuScreens.lastSelection = 0;
                    return;
                }

                return;
            case 113:
                return;
            case 115:
                replaceScreen(67);
                return;
            case 116:
                replaceScreen(68);
                return;
            case 117:
                replaceScreen(71);
                return;
            case 118:
                return;
            case 119:
                resetInput();
                itemIndex = selected;
                return;
            // Uses itemIndex, set by action 119 or reset to 0 by buildChoiceList, to pick a column
            // of paramTable in the row that actionTable lists for the current quest. Columns 0, 1
            // and 2 go to setDifficulty codes 1, 4 and 5.
            case 120: {
                int row = BattleController.actionTable[BattleController.actionIndex][1];
                switch (itemIndex) {
                    case 0:
                        Battle.setDifficulty(1, BattleController.paramTable[row][0]);
                        break;
                    case 1:
                        Battle.setDifficulty(4, BattleController.paramTable[row][1]);
                        break;
                    case 2:
                        Battle.setDifficulty(5, BattleController.paramTable[row][2]);
                        break;
                    default:
                        return;
                }

                return;
            }
            case 121:
                ItemData.selectSlot(BattleController.getLevelBand());
                return;
            case 122:
                ItemData.selectSlot(BattleController.getLevelTier());
                return;
            case 123:
                MenuScreens.openCraftList();
                return;
            case 124:
                MenuScreens.setupList((byte) 0);
                return;
            case 125:
                MenuScreens.setupList((byte) 3);
                return;
            case 126:
                replaceScreen(74);
                renderFlags |= 0xffffffff;
                dirtyBits = 1;
                return;
            default:
                return;
        }

        // Reached only from actions 19, 76, 78 and 79 with a positive earlier value, moving the
        // selection to the previous entry. Example: entry 3 becomes 2.
        boxes[1].moveCursorTo(boxValue - 1);
    }

    /**
     * quitRequested makes updateFrame call quitGame on the next frame. Music is stopped here
     * first.
     */
    private static void handleSpecial() {
        quitRequested = true;
        TextEngine.f_sc_pauseSound();
        TextEngine.cacheURL();
    }

    /**
     * Records the screen, opens screen 1 and saves global state. tickTime resets the frame clock
     * so the time spent loading is not counted as a frame.
     */
    private static void enterMap(int screen) {
        savedScreen = screen;
        closeMenu();
        GameState.saveGlobalState();
        tickTime();
    }

    /**
     * Drops every box and per-item array so the next screen starts empty. Box values that must
     * survive have to be copied into argRows beforehand, as setScreen and replaceScreen do.
     */
    public static void resetAllBoxes() {
        for (int i = 0; i < 5; ++i) {
            boxes[i] = null;
        }

        itemValues = null;
        itemMaxValues = null;
        itemDisabled = null;
        itemFrames = null;
        itemColors = null;
        itemTypes = null;
        itemSprites = null;
        clearLabels();
        itemActions = null;
        itemIcons = null;
        boxCount = 0;
    }

    private static void clearLabels() {
        if (labels != null) {
            for (int i = 0; i < labelCount; i++) {
                labels[i] = null;
            }
            labels = null;
        }
        labelCount = 0;
    }

    /**
     * Sets the list rectangle and returns every list option to its default: one column, wrapping,
     * padding 10, first item selected and no optional arrays. Builders call this first, then
     * override single fields before configure.
     */
    public static void setListBounds(int x, int y, int width, int height) {
        listX = x;
        listY = y;
        listWidth = width;
        listHeight = height;
        selectedItem = 0;
        itemActions = null;
        itemIcons = null;
        itemColors = null;
        itemTypes = null;
        itemValues = null;
        itemMaxValues = null;
        itemDisabled = null;
        listStyle = 0;
        columnCount = 1;
        wrapItems = true;
        itemPadding = 10;
        itemExtras = null;
        boxCenterX = 64;
        clearLabels();
        labelsReady = false;
        itemSprites = null;
        listOptions = 0;
        itemFrames = null;
        labelsDone = false;
    }

    /**
     * Builds the single list box of a table-driven screen. The screen-specific hook runs first so
     * it can change list settings or hide items. The layout row is then turned into texts and
     * per-item actions.
     */
    private static void buildLayoutBoxes(int screen) {
        setListBounds(0, 19, 128, 129);
        switch (screen) {
            case 1:
                MenuScreens.initHelpPage();
                break;
            case 2:
                // Bit 0x1000 on a layout entry hides that item.
                if (!GameState.muted) {
                    // The flag is changed in the shared table itself, so it holds until the next
                    // build of screen 2 sets it again.
                    screenLayouts[2][6] &= ~0x1000;
                } else {
                    screenLayouts[2][6] |= 0x1000;
                }
                if (TextEngine.hasURL()) {
                    screenLayouts[2][3] &= ~0x1000;
                } else {
                    screenLayouts[2][3] |= 0x1000;
                }
                // Item 2 of screen 2 is always hidden.
                screenLayouts[2][2] |= 0x1000;
                setDefaultListBounds();
                break;
            case 7:
                selectSecondItem();
                break;
            case 27:
                MenuScreens.drawTitleBar();
                break;
            case 30:
                MenuScreens.initLevelUp();
                break;
            case 41:
                selectSecondItem();
                break;
            case 45:
                // Item 1 of screen 45 is hidden once quest progress passes 286, matching the check
                // in action 15.
                if (GameState.questProgress[GameState.currentSlot] > 286) {
                    screenLayouts[45][1] |= 0x1000;
                } else {
                    screenLayouts[45][1] &= ~0x1000;
                }
                layoutCharacterScreen();
                break;
            case 57:
                MenuScreens.initNoteText();
                break;
            case 69:
                MenuScreens.setBottomListBounds();
                break;
            default:
                break;
        }
        short[] layout = screenLayouts[screen];
        BoxDrawer box = new BoxDrawer();
        int visible;
        // Items are entries 1 to length-3, because the last two are softkey labels. Example:
        // screen 2 has 10 entries, so 7 items; with items 2 and 3 hidden, 5 remain.
        int total = visible = layout.length - 3;
        for (int i = 1; i <= total; i++) {
            if ((layout[i] & 0x1000) != 0) {
                visible--;
            }
        }
        short[][] texts = new short[visible][];
        itemActions = new int[visible];
        box.itemBackgrounds = new int[visible];
        labelCount = 0;
        // Hidden items are skipped, so texts and actions are packed in visible order. Each action
        // still comes from the item's original column in screenTiming.
        for (int i = 1; i <= layout.length - 3; i++) {
            if ((layout[i] & 0x1000) == 0) {
                texts[labelCount] = TextEngine.getString(layout[i]);
                itemActions[labelCount] = screenTiming[screen][i];
                box.itemBackgrounds[labelCount] = 0;
                labelCount++;
            }
        }
        // When every item is hidden, no box is added and the previous softkey labels stay.
        if (labelCount == 0) {
            return;
        }
        box.configure(listX, listY, listWidth, listHeight, listStyle, visible, columnCount, texts, itemColors, wrapItems,
                itemPadding, itemTypes, itemValues, itemMaxValues, itemDisabled, itemActions, itemIcons, labelsReady,
                listOptions, selectedItem, itemSprites, itemFrames, labelsDone, itemExtras);
        // The box takes the next free slot, and the layout's last two entries become the softkey
        // labels.
        boxes[boxCount++] = box;
        setSoftkeys(layout[layout.length - 2], layout[layout.length - 1]);
    }

    /**
     * Screens with no layout row build their boxes in their own setup method. Ids not listed build
     * nothing.
     */
    private static void setupCustomScreen(int screen) {
        switch (screen) {
            case 3:
                MenuScreens.initOptions();
                return;
            case 11:
                MenuScreens.initCharacterCreation();
                return;
            case 12:
                MenuScreens.initInventory();
                return;
            case 13:
                MenuScreens.initNotes();
                return;
            case 26:
                MenuScreens.initStorage();
                return;
            case 31:
                MenuScreens.initRewardList();
                return;
            case 35:
                MenuScreens.initStatusTabs();
                return;
            case 36:
                MenuScreens.initJournal();
                return;
            case 39:
                MenuScreens.initShop();
                return;
            case 40:
                MenuScreens.initSlotSelection();
                return;
            case 42:
                return;
            case 44:
                GameState.startNewGame();
                return;
            case 46:
                MenuScreens.initSettingsMenu();
                return;
            case 48:
                MenuScreens.initClassInfo();
                return;
            case 49:
                MenuScreens.initTopicChoice();
                return;
            case 50:
                MenuScreens.initAttributeChoice();
                return;
            case 55:
                MenuScreens.initCraftList();
                return;
            case 56:
                MenuScreens.initLoot();
                return;
            case 58:
                MenuScreens.initAttributePreview();
                return;
            case 61:
                MenuScreens.initCraftDetails();
                return;
            case 62:
                MenuScreens.initAttributeDetails();
                break;
            case 72:
                MenuScreens.initHealer();
                return;
            case 73:
                buildChoiceList();
                return;
            case 75:
                setupHintScreen();
                return;
            default:
                break;
        }
    }

    /**
     * Rebuilds a menu screen's boxes: clears the old ones, builds from the layout or the custom
     * setup, then applies fixed extras. Screen 45 adds the difficulty list, and screens 7 and 41
     * preselect item 1. Each of these returns before the generic kind handling.
     */
    private static void buildScreen(int screen) {
        backgroundColor = screen == 2 ? 2496324 : 1380365;
        dirtyBits = 1;
        resetAllBoxes();
        if (screenLayouts[screen] == null) {
            setupCustomScreen(screen);
        } else {
            buildLayoutBoxes(screen);
        }
        if (screen == 45) {
            buildDifficultyList();
            return;
        }
        if (screen == 7) {
            selectBoxItem(0, 1);
            return;
        }
        if (screen == 41) {
            selectBoxItem(0, 1);
            return;
        }
        if (screen == 28) {
            buildResultsList();
        }
        // Plain list screens reset the list bounds. Screen 14 also pauses music, and screen 59
        // sets up its encounter display.
        switch (screenKind(screen)) {
            case 0:
                setListBounds(0, 19, 128, 129);
                switch (screen) {
                    case 9:
                        return;
                    case 14:
                        TextEngine.f_sc_pauseSound();
                        return;
                    case 59:
                        MenuScreens.initItemDetails();
                        return;
                    default:
                        return;
                }
            case 3:
                TextEngine.f_p_loc_setPageInfo(0);
                TextEngine.setRenderParam(0);
                rowsVisible = 129 / (TextEngine.fntHeight + TextEngine.f_loc_getWrappedTextLines());
                layoutSingleText(currentLayout[0], 118, 129);
                break;
            default:
                break;
        }
    }

    /**
     * Pops without rebuilding until the target is current. It also stops at root screen 2, which
     * an empty stack always yields, so a target that is not on the stack cannot loop forever.
     */
    public static void popUntil(int screen) {
        while (currentScreen != screen && currentScreen != 2) {
            popScreens(1, false);
        }
    }

    /**
     * Removes count menu levels and makes the one below current. With rebuild set, its boxes are
     * built again and given back the values saved for that level.
     */
    public static void popScreens(int count, boolean rebuild) {
        resetAllBoxes();
        resetInput();
        for (int i = 0; i < count; i++) {
            // Each level removes one pair of saved values. Example: after replaceScreen(B) from A,
            // argRows holds B's values above A's, and one pop leaves A's values at index 0.
            popFront(argRows[0]);
            popFront(argRows[1]);
        }
        // argQueue holds one entry per level below the current screen, so count-1 entries are
        // discarded and the next one is the target. An empty (-1) entry yields screen 2.
        for (int i = 0; i < count - 1; i++) {
            popFront(argQueue);
        }
        int firstValue = argRows[0][0];
        int secondValue = argRows[1][0];
        int screen = popFront(argQueue);
        // Without a rebuild the boxes stay empty and only a redraw is requested.
        if (rebuild) {
            buildScreen(screen);
        } else {
            renderFlags |= 0xffffffff;
            dirtyBits = 1;
        }
        previousScreen = currentScreen;
        currentScreen = screen;
        currentLayout = screenLayouts[currentScreen];
        // Saved values are applied after layoutScreenText, which may reset the softkey labels but
        // does not touch the boxes.
        if (rebuild) {
            layoutScreenText();
            if (boxCount > 0) {
                boxes[0].moveCursorTo(firstValue);
            }
            if (boxCount > 1) {
                boxes[1].moveCursorTo(secondValue);
            }
        }
    }

    /**
     * Rebuilds a screen in place without pushing. The values at the top of argRows go back into
     * boxes 0 and 1; after a non-rebuilding pop, those are the values saved for the level now
     * current. Ends by requesting menu state 50.
     */
    public static void switchScreen(int screen) {
        resetInput();
        int firstValue = argRows[0][0];
        int secondValue = argRows[1][0];
        buildScreen(screen);
        previousScreen = currentScreen;
        currentScreen = screen;
        currentLayout = screenLayouts[currentScreen];
        layoutScreenText();
        if (boxCount > 0) {
            boxes[0].moveCursorTo(firstValue);
        }
        if (boxCount > 1) {
            boxes[1].moveCursorTo(secondValue);
        }
        setScreen(50);
    }

    /**
     * Pushes a new screen. The current boxes' values are written over the top of argRows and the
     * current screen goes onto argQueue. The new screen is built, and its own starting values are
     * pushed, so a later pop restores the previous screen with its selections.
     */
    public static void replaceScreen(int screen) {
        resetInput();
        int firstValue = 0;
        int secondValue = 0;
        if (boxCount > 0) {
            firstValue = boxes[0].cursor;
        }
        if (boxCount > 1) {
            secondValue = boxes[1].cursor;
        }
        // With no boxes on the current screen, the top of argRows is left as it was.
        if (boxCount > 0) {
            argRows[0][0] = firstValue;
            argRows[1][0] = secondValue;
        }
        buildScreen(screen);
        pushFront(currentScreen, argQueue);
        previousScreen = currentScreen;
        currentScreen = screen;
        currentLayout = screenLayouts[currentScreen];
        layoutScreenText();
        int newFirst = 0;
        int newSecond = 0;
        if (boxCount > 0) {
            newFirst = boxes[0].cursor;
        }
        if (boxCount > 1) {
            newSecond = boxes[1].cursor;
        }
        pushFront(newFirst, argRows[0]);
        pushFront(newSecond, argRows[1]);
        setScreen(50);
    }

    /**
     * Turns the labels collected by a builder into one more box. The row count is labelCount /
     * columnCount, so 6 labels in 2 columns make 3 rows. The labels are cleared afterwards, so
     * each call consumes them.
     */
    public static void buildLabelBox() {
        if (labelCount > 0) {
            BoxDrawer box = new BoxDrawer();
            short[][] texts = new short[labelCount][];
            box.itemBackgrounds = new int[labelCount];
            int stateIndex = 0;
            for (int i = 0; i < labelCount; i++) {
                texts[i] = TextEngine.encodeString(labels[i]);
                box.itemBackgrounds[stateIndex++] = 0;
            }
            box.configure(listX, listY, listWidth, listHeight, listStyle, labelCount / columnCount, columnCount, texts,
                    itemColors, wrapItems, itemPadding, itemTypes, itemValues, itemMaxValues, itemDisabled, itemActions,
                    itemIcons, labelsReady, listOptions, selectedItem, itemSprites, itemFrames, labelsDone, itemExtras);
            boxes[boxCount++] = box;
            clearLabels();
        }
    }

    /**
     * Lays out the text of the screen just made current and sets its softkey labels from the
     * layout. Custom screens return before the labels are touched.
     */
    private static void layoutScreenText() {
        short[] layout;
        switch (screenKind(currentScreen)) {
            case 0:
                layoutMode = 1;
                // Returning to screen 2 restarts the looping sound 32768 if it has stopped.
                if (currentScreen == 2 && !TextEngine.f_i_i_oi_pm_isPlaying(32768)) {
                    TextEngine.f_sc_playSound(32768, -1);
                }
                layout = currentLayout;
                break;
            case 1: {
                layoutMode = 4;
                TextEngine.f_p_loc_setPageInfo(0);
                TextEngine.setRenderParam(0);
                int height = 129;
                int[] ids;
                switch (currentScreen) {
                    case 5:
                        ids = idLists[6];
                        break;
                    case 53:
                        ids = idLists[0];
                        break;
                    case 54:
                        ids = idLists[1];
                        break;
                    case 64:
                        // Screen 64 shows text 1234 plus the chosen slot in a shorter area that
                        // leaves room for the skill header: 160 minus (17 + line height + 4) minus
                        // 12.
                        idLists[3][0] = 1234 + MenuScreens.selectedSlot;
                        ids = idLists[3];
                        height = 160 - (17 + (TextEngine.fntHeight + 4)) - 12;
                        break;
                    case 67:
                        ids = idLists[4];
                        break;
                    case 68:
                        ids = idLists[5];
                        break;
                    case 71:
                        ids = idLists[7];
                        break;
                    default:
                        ids = new int[]{currentLayout[1]};
                        break;
                }
                layoutTextRows(ids, 118, height);
                // On overflow, the visible count is recomputed after reserving room for two scroll
                // arrows, twice the height of frame 18.
                if (rowsVisible < rowTotal) {
                    rowsVisible = (height - (sprites[12].getHeight(18) << 1)) / (TextEngine.fntHeight + TextEngine.f_loc_getWrappedTextLines());
                }
                layout = currentLayout;
                break;
            }
            default:
                return;
        }
        // The text screens listed above use their layout's last two entries as softkey labels, so
        // they also need a layout row.
        setSoftkeys(layout[currentLayout.length - 2], currentLayout[currentLayout.length - 1]);
    }

    /**
     * Classifies screens for layout and drawing: 1 for the scrolling text screens, 8 for screen
     * 34, 0 for plain list screens and 10000 for the listed custom screens. No switch handles
     * 10000, so those screens get neither generic text layout nor generic drawing.
     */
    private static int screenKind(int screen) {
        if (screen == 34) {
            return 8;
        }
        if (screen != 5 && screen != 54 && screen != 53 && screen != 71 && screen != 64 && screen != 67 && screen != 68) {
            if (screen != 11 && screen != 46 && screen != 3 && screen != 12 && screen != 51 && screen != 55 && screen != 36 && screen != 35 && screen != 39
                    && screen != 56 && screen != 40 && screen != 13 && screen != 49 && screen != 46 && screen != 35 && screen != 31 && screen != 26
                    && screen != 30 && screen != 50 && screen != 58 && screen != 61 && screen != 42 && screen != 16 && screen != 48 && screen != 44
                    && screen != 45 && screen != 62 && screen != 66 && screen != 72 && screen != 1 && screen != 57 && screen != 6 && screen != 73
                    && screen != 75) {
                return 0;
            }
            return 10000;
        }
        return 1;
    }

    /**
     * Shifts every entry down one and writes the value at index 0. Once all 20 entries are in use,
     * the oldest falls off.
     */
    private static void pushFront(int value, int[] stack) {
        for (int i = stack.length - 1; i >= 1; i--) {
            stack[i] = stack[i - 1];
        }
        stack[0] = value;
    }

    /**
     * Removes index 0 and shifts the rest up. Negative entries, the -1 fill of an unused stack,
     * come back as 2, the root menu screen.
     */
    private static int popFront(int[] stack) {
        int value = stack[0];
        for (int i = 0; i < stack.length - 1; i++) {
            stack[i] = stack[i + 1];
        }
        if (value < 0) {
            return 2;
        }
        return value;
    }

    private static void layoutSingleText(int textId, int width, int height) {
        singleItem[0] = textId;
        layoutTextRows(singleItem, width, height);
    }

    /**
     * Flattens text ids into rowEntries, one {text id, line} per wrapped line, so drawRowList can
     * scroll row by row across several texts. An empty text still takes one row. Example: texts
     * with 3 and 0 lines give rows (a,0), (a,1), (a,2), (b,0) and rowTotal 4.
     */
    private static void layoutTextRows(int[] ids, int width, int height) {
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        scrollOffset = 0;
        rowTotal = 0;
        for (int i = 0; i < ids.length; i++) {
            int lines;
            if ((lines = TextEngine.f_loc_getStringWrappedLineCount(ids[i], width)) == 0) {
                lines = 1;
            }
            for (int line = 0; line < lines; line++) {
                rowEntries[rowTotal + line][0] = (short) ids[i];
                rowEntries[rowTotal + line][1] = (short) line;
            }
            rowTotal += lines;
        }
        // rowsVisible counts whole rows in the height. rowMax is recomputed only on overflow,
        // subtracting two arrow frames and 4 pixels.
        rowsVisible = height / rowHeight;
        if (rowTotal > rowMax) {
            rowMax = (height - (sprites[12].getHeight(49) << 1) - 4) / rowHeight;
        }
    }

    /**
     * Frees the menu arrays. With pendingReturn set, it also starts loading state 63.
     */
    public static void releaseMenuData() {
        MenuScreens.entryLabels = null;
        MenuScreens.entryCounts = null;
        MenuScreens.entryValues = null;
        if (pendingReturn) {
            startLoading();
            setScreen(63);
        }
    }

    /**
     * Music is paused only when leaving from battle state 70.
     */
    public static void leaveBattle() {
        boolean fromBattle = false;
        if (screenId == 70) {
            fromBattle = true;
        }
        showBattleResults(fromBattle);
    }

    /**
     * Acts on the first set bit of interruptFlags in the order 1, 2, 8, 4, 0x10, clearing it. With
     * none set, a campaign battle reloads through state 61. Other battles end, the slot gets
     * status 1 and is saved, and the menu returns to the screen the battle was started from
     * (stageCode: 49 the arena, 46 the practice list).
     */
    private static void showBattleResults(boolean stopMusic) {
        if (stopMusic) {
            TextEngine.f_sc_pauseSound();
        }
        if ((interruptFlags & 1) != 0) {
            // Bit 1 leads to results screen 28, which drawResults treats as won. The first
            // campaign board in mode 0 on board 52 shows the tutorial instead, until the tutorial
            // has been seen once.
            if (inBattle && Battle.battleMode == 0 && Battle.boardType == 52 && !BattleController.tutorialSeen) {
                Battle.cleanupBattle();
                startTutorial();
                setScreen(56);
                return;
            }
            replaceScreen(28);
            interruptFlags &= ~1;
            GameState.unsavedChanges = true;
            // In a campaign, the quest completes and progress advances by one before saving.
            // unsavedChanges is cleared because the save happens right here.
            if (inBattle) {
                BattleController.pickQuestReward();
                BattleController.actionIndex++;
                GameState.questProgress[GameState.currentSlot] = (short) BattleController.actionIndex;
                GameState.unsavedChanges = false;
                BattleController.recalcMaxHp();
                GameState.saveCharacter(GameState.currentSlot, true);
            }
            // In mode 2, battle-cursor screen 56 is pushed on top of the results.
            if (inBattle && Battle.battleMode == 2) {
                MenuScreens.firstRun = true;
                replaceScreen(56);
                interruptFlags &= ~0x10;
            }
            return;
        }
        // Bit 2 shows screen 29 and saves progress without advancing the quest.
        if ((interruptFlags & 2) != 0) {
            replaceScreen(29);
            interruptFlags &= ~2;
            GameState.unsavedChanges = true;
            if (inBattle) {
                GameState.questProgress[GameState.currentSlot] = (short) BattleController.actionIndex;
                GameState.unsavedChanges = false;
                BattleController.recalcMaxHp();
                GameState.saveCharacter(GameState.currentSlot, true);
            }
            return;
        }
        if ((interruptFlags & 8) != 0) {
            MenuScreens.firstEntry = true;
            replaceScreen(31);
            interruptFlags &= ~8;
            return;
        }
        if ((interruptFlags & 4) != 0) {
            replaceScreen(30);
            interruptFlags &= ~4;
            return;
        }
        if ((interruptFlags & 0x10) != 0) {
            MenuScreens.firstRun = true;
            replaceScreen(56);
            interruptFlags &= ~0x10;
            return;
        }
        if (inBattle) {
            startLoading();
            setScreen(61);
            Battle.cleanupBattle();
            return;
        }
        BattleController.recalcMaxHp();
        Battle.cleanupBattle();
        GameState.setSlotStatus(GameState.currentSlot, 1);
        GameState.saveCharacter(GameState.currentSlot, false);
        popUntil(stageCode);
        switchScreen(stageCode);
    }

    /**
     * Moves the highlight to the next or previous box, wrapping around. With 3 boxes, forward from
     * 2 goes to 0 and back from 0 goes to 2. Returns the new index, or -1 when no box is focused.
     * renderFlags 4 requests a focus-only redraw.
     */
    public static int moveFocus(boolean forward) {
        int index = -1;
        for (int i = 0; i < boxCount; i++) {
            if (boxes[i] != null && boxes[i].focusable) {
                index = i;
                break;
            }
        }
        if (index > -1) {
            boxes[index].setOptions(boxes[index].scrollByPage, false);
            if (forward) {
                index++;
                if (index >= boxCount) {
                    index = 0;
                }
            } else if (--index < 0) {
                index = boxCount - 1;
            }
            boxes[index].setOptions(boxes[index].scrollByPage, true);
            renderFlags |= 4;
        }
        return index;
    }

    /**
     * Value of the first focused box, or -1. runAction reads it before any change.
     */
    public static int selectedBox() {
        for (int i = 0; i < boxCount; i++) {
            if (boxes[i] != null && boxes[i].focusable) {
                return boxes[i].cursor;
            }
        }
        return -1;
    }

    /**
     * Frees the battle sprites and item data and stops music. These are the sprites runSetupStep
     * loads, so the next setup run loads them again.
     */
    public static void releaseBattleSprites() {
        sprites[20] = null;
        resetAllBoxes();
        TextEngine.f_sc_pauseSound();
        TextEngine.f_sc_stopAllSoundsConditional(true);
        sprites[16] = null;
        sprites[18] = null;
        sprites[34] = null;
        sprites[42] = null;
        sprites[36] = null;
        sprites[44] = null;
        sprites[38] = null;
        sprites[46] = null;
        sprites[40] = null;
        sprites[48] = null;
        sprites[8] = null;
        releaseItemData();
        System.gc();
    }

    /**
     * One loading step per call. Steps 2 to 11 load battle sprites from one pack that step 2 opens
     * and step 11 closes. Step 12 builds item data, and step 14 finishes. Steps 0, 1 and 13 only
     * let the loading animation advance. Returns true only on the finishing call.
     */
    public static boolean runSetupStep(boolean fromIntro) {
        boolean done = false;
        switch (setupStep++) {
            case 2:
                loadSpriteFromPack(20, true, false);
                break;
            case 3:
                loadSpriteFromPack(34, false, false);
                break;
            case 4:
                loadSpriteFromPack(42, false, false);
                break;
            case 5:
                loadSpriteFromPack(36, false, false);
                break;
            case 6:
                loadSpriteFromPack(44, false, false);
                break;
            case 7:
                loadSpriteFromPack(38, false, false);
                break;
            case 8:
                loadSpriteFromPack(46, false, false);
                break;
            case 9:
                loadSpriteFromPack(40, false, false);
                break;
            case 10:
                loadSpriteFromPack(48, false, false);
                break;
            case 11:
                loadSpriteFromPack(8, false, true);
                break;
            case 12:
                loadItemData();
                break;
            case 14:
                inBattle = false;
                // In loading state 67, the menu is popped back to screen 45 and rebuilt. Menu
                // state 50 is requested either way. The menu sound restarts only when the call
                // does not come from the intro.
                if (screenId == 67) {
                    popUntil(45);
                    switchScreen(45);
                }
                setScreen(50);
                if (!fromIntro && !TextEngine.f_i_i_oi_pm_isPlaying(32768)) {
                    TextEngine.f_sc_playSound(32768, -1);
                }
                done = true;
                break;
            default:
                break;
        }
        if (BattleController.eventHandler != null) {
            BattleController.eventHandler.update();
        }
        return done;
    }

    public static void setScrollTextId(int x, int y, int width, int height, int textId, int anchor) {
        setScrollText(x, y, width, height, TextEngine.getString(textId), anchor);
    }

    /**
     * Sets up the auto-scrolling box. The line count decides whether it scrolls at all, and
     * scrolling starts with a wait at the top.
     */
    public static void setScrollText(int x, int y, int width, int height, short[] text, int anchor) {
        scrollX = x;
        scrollY = y;
        scrollWidth = width;
        scrollHeight = height;
        scrollText = text;
        textAnchor = anchor;
        scrollLine = 0;
        scrollPixel = 0;
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        scrollLineCount = TextEngine.f_loc_getStringWrappedLineCount(scrollText, scrollWidth);
        int spacing = TextEngine.f_loc_getWrappedTextLines();
        // n lines need n line heights and n-1 gaps, so one spacing is added before dividing.
        // Example: height 40, line height 10 and spacing 2 give 42 / 12 = 3 lines. At least one
        // line is always assumed.
        scrollVisibleLines = (scrollHeight + spacing) / (TextEngine.fntHeight + spacing);
        if (scrollVisibleLines == 0) {
            scrollVisibleLines = 1;
        }
        // Text that fits never scrolls (state 2).
        if (scrollVisibleLines >= scrollLineCount) {
            scrollState = 2;
            return;
        }
        scrollState = 0;
        scrollTime = System.currentTimeMillis();
    }

    private static void restartScroll() {
        scrollState = 0;
        scrollLine = 0;
        scrollPixel = 0;
        scrollTime = System.currentTimeMillis();
    }

    // Scroll state: 0 waits at the top, 1 scrolls line by line, 2 means the text fits.
    public static boolean updateScroll() {
        boolean scrolling = false;
        switch (scrollState) {
            case 0:
                // After 1.5 s at the top, scrolling begins. State 0 entered from the last page
                // instead jumps back to the top and waits again.
                if (System.currentTimeMillis() - scrollTime >= 1500L) {
                    scrolling = true;
                    if (scrollLine == 0) {
                        scrollState = 1;
                        scrollTime = System.currentTimeMillis();
                        break;
                    }
                    restartScroll();
                }
                break;
            case 1: {
                scrolling = true;
                long now;
                // Every 1.5 s one more line scrolls in, until the last line is visible. The text
                // then pauses in state 0.
                if ((now = System.currentTimeMillis()) - scrollTime >= 1500L) {
                    if (scrollLine + scrollVisibleLines == scrollLineCount) {
                        scrollState = 0;
                        scrollTime = System.currentTimeMillis();
                        break;
                    }
                    scrollPixel = 0;
                    scrollLine++;
                    scrollTime = System.currentTimeMillis();
                    break;
                }
                TextEngine.f_p_loc_setPageInfo(0);
                TextEngine.setRenderParam(0);
                int offset;
                // Between steps the text slides smoothly, the offset growing from 0 to one line
                // height over 1.5 s; 750 ms with line height 12 gives 6 pixels. Boxes shorter than
                // two lines plus spacing jump a whole line instead, and the last page stays still.
                if (scrollHeight < (TextEngine.fntHeight << 1) + TextEngine.f_loc_getWrappedTextLines()) {
                    offset = 0;
                } else {
                    if (scrollLine + scrollVisibleLines == scrollLineCount) {
                        break;
                    }
                    offset = (int) ((now - scrollTime) * TextEngine.fntHeight) / 1500;
                }
                scrollPixel = offset;
                break;
            }
            case 2:
                return false;
            default:
                break;
        }
        if (scrolling) {
            // While scrolling, bits 1 and 4 are added to renderFlags so the text is redrawn every
            // frame.
            renderFlags |= 5;
        }
        return scrolling;
    }

    public static void setBgColor(int color) {
        bgColor = color;
    }

    /**
     * Fires once, 500 ms after armIdleSave, by pausing music.
     */
    private static void checkIdleSave() {
        if (idleSaveArmed && System.currentTimeMillis() - idleStart >= 500L) {
            TextEngine.f_sc_pauseSound();
            idleSaveArmed = false;
        }
    }

    public static void armIdleSave() {
        idleStart = System.currentTimeMillis();
        idleSaveArmed = true;
    }

    public static void disarmIdleSave() {
        idleSaveArmed = false;
    }

    /**
     * Last step of most screen paints. It copies the two label panels onto the bottom 12 pixels
     * and sets renderFlags to 0, so the next frame redraws only what gets requested. While an
     * action is queued, renderFlags stays -1 so the following frame redraws fully.
     */
    private static void drawSoftkeys(Graphics graphics) {
        if (actionPending) {
            renderFlags = -1;
            graphics.setClip(0, 0, 128, 160);
            return;
        }
        if (renderFlags == 0) {
            return;
        }
        graphics.setClip(0, 0, 128, 160);
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        // The left panel shows when the BattleController.leftSoftkeyOverride override or leftSoftkey names a
        // label. The right panel needs its own label and stays hidden while only the left override
        // is active.
        if (BattleController.leftSoftkeyOverride != 154 || leftSoftkey >= 0 && leftSoftkey != 154) {
            graphics.drawImage(panelImageA, 0, 148, 0);
        }
        if ((BattleController.rightSoftkeyOverride != 154 || rightSoftkey > 0 && rightSoftkey != 154)
                && (BattleController.leftSoftkeyOverride == 154 || BattleController.rightSoftkeyOverride != 154)) {
            graphics.drawImage(panelImageB, 73, 148, 0);
        }
        renderFlags = 0;
    }

    /**
     * Renders label text into the two off-screen panel images: the left with bgColor and the right
     * with a fixed colour. The BattleController overrides take priority over leftSoftkey and
     * rightSoftkey. Nothing is rendered until font 0 is loaded.
     */
    private static void drawHudBars() {
        if (!TextEngine.f_p_loc_pageExists(0)) {
            return;
        }
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        Graphics leftGraphics;
        (leftGraphics = panelImageA.getGraphics()).setClip(0, 0, 55, 12);
        if (BattleController.leftSoftkeyOverride != 154 || leftSoftkey >= 0 && leftSoftkey != 154) {
            short[] text = TextEngine.getString(BattleController.leftSoftkeyOverride != 154 ? BattleController.leftSoftkeyOverride : leftSoftkey);
            BoxDrawer.drawBox(leftGraphics, 2, 0, 0, 55, 12, bgColor, 6, true, text, 33);
            BoxDrawer.drawBorder(leftGraphics, 0, 0, 55, 12, 2);
        }
        Graphics rightGraphics;
        (rightGraphics = panelImageB.getGraphics()).setClip(0, 0, 55, 12);
        if (BattleController.rightSoftkeyOverride != 154 || rightSoftkey > 0 && rightSoftkey != 154) {
            short[] text = TextEngine.getString(BattleController.rightSoftkeyOverride != 154 ? BattleController.rightSoftkeyOverride : rightSoftkey);
            if (BattleController.leftSoftkeyOverride == 154 || BattleController.rightSoftkeyOverride != 154) {
                BoxDrawer.drawBox(rightGraphics, 2, 0, 0, 55, 12, 1380365, 5, true, text, 33);
            }
            if (BattleController.leftSoftkeyOverride == 154 || BattleController.rightSoftkeyOverride != 154) {
                BoxDrawer.drawBorder(rightGraphics, 0, 0, 55, 12, 1);
            }
        }
    }

    private static void drawMainMenu(Graphics graphics) {
        if (renderFlags == 0) {
            return;
        }
        clearBackground(graphics);
        drawLogo(graphics);
    }

    /**
     * Draws text 345 in a panel one line plus 4 pixels high. Like the other bar helpers, it skips
     * drawing when no redraw is pending.
     */
    public static void drawFooterText(Graphics graphics, int x, int y, int width) {
        if (renderFlags == 0) {
            return;
        }
        short[] text = TextEngine.getString(345);
        BoxDrawer.drawBox(graphics, 3, x, y, width, TextEngine.fntHeight + 4, 2235164, 15, true, text, 17);
    }

    private static void drawLogo(Graphics graphics) {
        sprites[8].drawFrame(graphics, 0, 6, 10, 0, false);
    }

    public static void drawCenteredTextBar(Graphics graphics, int textId, int x, int y, int width) {
        if (renderFlags == 0) {
            return;
        }
        drawTextBar(graphics, TextEngine.getString(textId), x + (width >> 1), 1, x, y, width);
    }

    public static void drawTextBarId(Graphics graphics, int textId, int textX, int anchor, int x, int y, int width) {
        if (renderFlags == 0) {
            return;
        }
        drawTextBar(graphics, TextEngine.getString(textId), textX, anchor, x, y, width);
    }

    /**
     * Fills one line height behind the text before drawing it, so the new text fully covers the
     * old.
     */
    public static void drawTextBar(Graphics graphics, short[] text, int textX, int anchor, int x, int y, int width) {
        if (renderFlags == 0) {
            return;
        }
        graphics.setColor(5770240);
        graphics.fillRect(x, y, width, TextEngine.fntHeight);
        TextEngine.f_loc_drawString(graphics, text, textX, y, anchor);
    }

    /**
     * The portrait sprite is chosen by the current slot's class and face, then offset by frame
     * sizes taken from sprite set 12. Frame 30 is drawn first, then the portrait area is filled
     * and the portrait drawn on top.
     */
    public static void drawPortrait(Graphics graphics, int x, int y) {
        SpriteSet portrait = sprites[GameState.heroSprites[GameState.classIds[GameState.currentSlot]][GameState.faceIds[GameState.currentSlot]]];
        int offsetX = sprites[12].getWidth(7);
        int offsetY = sprites[12].getHeight(6);
        int width = portrait.getWidth(0);
        int height = portrait.getHeight(0);
        int portraitX = x + offsetX;
        int portraitY = y + offsetY;
        sprites[12].drawSprite(graphics, 30, portraitX, portraitY, 0);
        graphics.setColor(10126967);
        graphics.fillRect(portraitX, portraitY, width, height);
        sprites[GameState.heroSprites[GameState.classIds[GameState.currentSlot]][GameState.faceIds[GameState.currentSlot]]].drawSprite(graphics, 0, portraitX, portraitY, 0);
    }

    /**
     * Draws rows from scrollOffset onward, capped by rows and rowTotal, one line height apart.
     * Arrows appear at the top when scrolled and at the bottom when more rows remain. When the
     * list overflows, the text moves down by an arrow height plus 2.
     */
    private static void drawRowList(Graphics graphics, int x, int y, int width, int height, int rows) {
        graphics.setClip(0, 0, 128, 160);
        switch (currentScreen) {
            case 64:
                MenuScreens.drawSettingsPage(graphics);
                break;
            default:
                drawFrame(graphics, 0, currentLayout[0]);
                break;
        }
        if (scrollOffset > 0) {
            sprites[12].drawSprite(graphics, 49, 64, y, 0);
        }
        if (scrollOffset < rowTotal - rowsVisible) {
            sprites[12].drawSprite(graphics, 50, 64, y + height - (sprites[12].getHeight(49) >> 1), 0);
        }
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        int rowY = y;
        if (rowTotal > rowsVisible) {
            rowY += sprites[12].getHeight(50) + 2;
        }
        graphics.setColor(1380365);
        graphics.fillRect(0, rowY, 128, rows * TextEngine.fntHeight);
        for (int row = scrollOffset; row < scrollOffset + rows && row < rowTotal; row++) {
            // Rows with text id -100 or a negative line index are left blank.
            if (rowEntries[row][1] >= 0 && rowEntries[row][0] != -100) {
                TextEngine.f_loc_drawWrapedString(graphics, rowEntries[row][0], x, rowY, width, TextEngine.fntHeight, rowEntries[row][1], layoutMode);
            }
            rowY += TextEngine.fntHeight;
        }
    }

    /**
     * Uses the same area as layoutScreenText: 129 pixels from y 19, or the shorter area below the
     * header on screen 64.
     */
    private static void drawScrollList(Graphics graphics) {
        int height = 129;
        switch (currentScreen) {
            case 64:
                height = 160 - (17 + (TextEngine.fntHeight + 4)) - 12;
                break;
            default:
                break;
        }
        int top = 19;
        if (currentScreen == 64) {
            top = 17 + (TextEngine.fntHeight + 4);
        }
        drawRowList(graphics, 5, top, 118, height, rowsVisible);
    }

    /**
     * Title banner: a 98-pixel gradient at x 15, widened to the text width plus 8 and re-centred.
     * A text 100 pixels wide gives width 108 and x = (128 - 108) >> 1 = 10. It sits 7 pixels above
     * top, at 0 when top is 0, and at 2 when the result would be negative.
     */
    private static void drawTitle(Graphics graphics, int textId, int top) {
        int width = 98;
        int x = 15;
        int y = top != 0 ? top - 7 : 0;
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        int textSpan;
        if ((textSpan = TextEngine.f_loc_getWidth(textId) + 4 + 4) > 98) {
            width = textSpan;
            x = 128 - width >> 1;
        }
        if (y < 0) {
            y = 2;
        }
        BoxDrawer.drawGradient(graphics, x, y, width / 2, 15, 3080192, 5770240);
        BoxDrawer.drawGradient(graphics, x + width / 2, y, width / 2, 15, 5770240, 3080192);
        BoxDrawer.drawBox(graphics, 2, x, y, 128 - (x << 1), 15, 1380365, 15, false, TextEngine.getString(textId), 3);
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
    }

    public static int drawTextLine(Graphics graphics, int textId, int x, int y) {
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        TextEngine.f_loc_drawString(graphics, textId, x, y, 17);
        return y + TextEngine.fntHeight;
    }

    public static int drawWrappedText(Graphics graphics, int x, int y, int width, int textId) {
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        int height = TextEngine.f_loc_getStringWrappedLineCount(textId, width) * TextEngine.fntHeight;
        TextEngine.f_loc_drawWrapedString(graphics, textId, x, y, width, height, 0, 17);
        return y + height;
    }

    /**
     * Returns the bottom edge even when nothing is drawn, so callers stacking boxes keep the same
     * layout on frames without a redraw.
     */
    public static int drawLabelBox(Graphics graphics, int x, int y, int width, int height, String text, int anchor) {
        if (renderFlags == 0) {
            return y + height;
        }
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        graphics.setColor(6297382);
        graphics.fillRect(x, y, width, height);
        TextEngine.drawWrappedString(graphics, TextEngine.encodeString(text), x, y, width, height, 0, anchor);
        return y + height;
    }

    public static int drawLabelBoxId(Graphics graphics, int x, int y, int width, int height, int textId, int anchor) {
        if (renderFlags == 0) {
            return y + height;
        }
        return drawLabelBox(graphics, x, y, width, height, TextEngine.f_sc_getStringAsUTF8(textId), anchor);
    }

    /**
     * Always advances 12 pixels, the icon height, whether drawn or not.
     */
    private static int drawIconValue(Graphics graphics, int x, int y, int width, String text, int frame) {
        if (renderFlags == 0) {
            return y + 12;
        }
        return drawIconText(graphics, x, y, TextEngine.encodeString(text), frame, 10);
    }

    private static void drawFramedIcon(Graphics graphics, int spriteId, int frame, int x, int y) {
        drawFramedIconSized(graphics, spriteId, frame, x, y, 12, 12);
    }

    /**
     * The icon is drawn 1 pixel in, with a one-pixel outline around the width by height cell.
     */
    private static void drawFramedIconSized(Graphics graphics, int spriteId, int frame, int x, int y, int width, int height) {
        sprites[spriteId].drawSprite(graphics, frame, x + 1, y + 1, 0);
        graphics.setColor(10126967);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public static void drawIcon(Graphics graphics, int frame, int x, int y) {
        drawFramedIcon(graphics, 10, frame, x, y);
    }

    private static void drawIconFrom(Graphics graphics, int frame, int x, int y, int spriteId) {
        drawFramedIcon(graphics, spriteId, frame, x, y);
    }

    /**
     * Text starts 3 pixels right of the 12-pixel icon and is centred on it vertically by (12 -
     * lineHeight) >> 1, for example 2 for an 8-pixel line.
     */
    private static int drawIconText(Graphics graphics, int x, int y, short[] text, int frame, int spriteId) {
        if (renderFlags != 0) {
            TextEngine.f_p_loc_setPageInfo(0);
            TextEngine.setRenderParam(0);
            drawIconFrom(graphics, frame, x, y, spriteId);
            TextEngine.f_loc_drawString(graphics, text, x + 12 + 3, y + (12 - TextEngine.fntHeight >> 1), 20);
        }
        return y + 12;
    }

    public static int drawString(Graphics graphics, int x, int y, String value) {
        short[] text = TextEngine.encodeString(value);
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        TextEngine.f_loc_drawString(graphics, text, x, y, 20);
        return y + 12;
    }

    private static void drawOptionsScreen(Graphics graphics) {
        drawHeader(graphics);
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        TextEngine.f_loc_drawWrapedString(graphics, 142, 2, 21, 126, TextEngine.f_loc_getStringWrappedLineCount(142, 126) * TextEngine.fntHeight, 0, 20);
        for (int i = 0; i < boxCount; i++) {
            boxes[i].paint(graphics, 64);
        }
    }

    /**
     * Menu painter: the screen-specific part first, then the generic part by screenKind, then the
     * hint overlay while one runs. The softkeys come last because they consume renderFlags.
     */
    private static void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        switch (currentScreen) {
            case 1:
                MenuScreens.drawHelpPage(graphics);
                break;
            case 2:
                drawMainMenu(graphics);
                break;
            case 3:
                MenuScreens.drawOptions(graphics);
                break;
            case 6:
                drawOptionsScreen(graphics);
                break;
            case 11:
                MenuScreens.drawCharacterCreation(graphics);
                break;
            case 12:
                MenuScreens.drawTip(graphics);
                break;
            case 13:
                MenuScreens.drawNotes(graphics);
                break;
            case 26:
                MenuScreens.drawLoot(graphics);
                break;
            case 27:
                MenuScreens.drawItemMenu(graphics);
                break;
            case 28:
            case 29:
                drawResults(graphics, currentScreen == 28);
                break;
            case 30:
                MenuScreens.drawNotePrompt(graphics);
                break;
            case 31:
                MenuScreens.drawSlotTitle(graphics);
                break;
            case 35:
                MenuScreens.drawStatus(graphics);
                break;
            case 36:
                MenuScreens.drawJournal(graphics);
                break;
            case 39:
                MenuScreens.drawShop(graphics);
                break;
            case 40:
                MenuScreens.drawSlotSelection(graphics);
                break;
            case 44:
                GameState.renderParty(graphics);
                break;
            case 45:
                drawCharacterScreen(graphics);
                break;
            case 46:
                MenuScreens.drawSettingsMenu(graphics);
                break;
            case 48:
                MenuScreens.drawClassInfo(graphics);
                break;
            case 49:
                MenuScreens.drawTopicChoice(graphics);
                break;
            case 50:
                MenuScreens.drawNoteList(graphics);
                break;
            case 55:
                MenuScreens.drawCraftList(graphics);
                break;
            case 56:
                MenuScreens.drawLoot(graphics);
                break;
            case 57:
                MenuScreens.drawCounter(graphics);
                break;
            case 58:
                MenuScreens.drawSlotCount(graphics);
                break;
            case 61:
                MenuScreens.drawCraftDetails(graphics);
                break;
            case 62:
                MenuScreens.drawAttributeDetails(graphics);
                break;
            case 63:
                MenuScreens.drawHeader(graphics);
                break;
            case 64:
                MenuScreens.drawSettingsPage(graphics);
                break;
            case 65:
                MenuScreens.drawCraftPreview(graphics);
                break;
            case 72:
                MenuScreens.drawHealer(graphics);
                break;
            case 73:
                drawInfoScreen(graphics);
                break;
            case 75:
                drawHintScreen(graphics);
                break;
            default:
                break;
        }
        switch (screenKind(currentScreen)) {
            case 0:
                drawSimpleMenu(graphics);
                break;
            case 1:
                drawScrollList(graphics);
                break;
            case 2:
                drawPagedList(graphics);
                break;
            case 3:
                drawTextList(graphics);
                break;
            default:
                break;
        }
        if (awaitingAction) {
            BattleController.drawHint(graphics, true);
        }
        drawSoftkeys(graphics);
    }

    /**
     * Screens without their own painter just draw a header and their boxes around boxCenterX.
     */
    private static void drawSimpleMenu(Graphics graphics) {
        switch (currentScreen) {
            case 4:
            case 32:
            case 74:
                drawHeader(graphics);
                break;
            case 7:
                drawTextScreen(graphics, 134, 253);
                break;
            case 14:
                drawHeader(graphics);
                break;
            case 41:
                drawTextScreen(graphics, 246, 248);
                break;
            case 59:
                MenuScreens.drawItemDetails(graphics);
                break;
            case 69:
                MenuScreens.drawInfoPage(graphics);
                break;
            default:
                break;
        }
        if (boxCount > 0) {
            for (int i = 0; i < boxCount; i++) {
                boxes[i].paint(graphics, boxCenterX);
            }
        }
    }

    private static void drawPagedList(Graphics graphics) {
        drawScrollList(graphics);
    }

    private static void drawTextList(Graphics graphics) {
        drawScrollList(graphics);
    }

    private static void drawHeader(Graphics graphics) {
        drawFrame(graphics, 0, currentLayout[0]);
    }

    public static void drawFrame(Graphics graphics, int top, int titleId) {
        drawFrameStyled(graphics, top, titleId, true);
    }

    /**
     * Draws the frame according to pending flags. The top bar is drawn when dirtyBits bit 1 is set
     * or a hint runs. The bottom bar is drawn only on a full redraw. The body panel is drawn
     * on renderFlags bit 1 or any redraw, with the border and title after it. A focus-only request
     * (4) skips the top bar, body, border and title. dirtyBits is cleared at the end.
     */
    private static void drawFrameStyled(Graphics graphics, int top, int titleId, boolean framed) {
        graphics.setClip(0, 0, 128, 160);
        int redraw = (dirtyBits & 1) != 0 ? 1 : 0;
        if (awaitingAction) {
            redraw = 1;
        }
        if (redraw != 0 && renderFlags != 4) {
            BoxDrawer.fillTiles(graphics, 0, 0, 128, top);
        }
        // ANDing with ~0 leaves the value unchanged, so this tests for the full-redraw value -1.
        if ((renderFlags & ~0) == -1) {
            BoxDrawer.fillTiles(graphics, 0, 160 - top, 128, top);
        }
        int bodyHeight = 160 - (top << 1);
        if (((renderFlags & 1) == 1 || redraw != 0) && renderFlags != 4) {
            int style = 8;
            if (!framed) {
                style = 0;
            }
            BoxDrawer.drawBox(graphics, 0, 0, top, 128, bodyHeight, 1380365, style, true, null, 0);
            redraw = 1;
        }
        if (redraw != 0 && renderFlags != 4) {
            if (framed) {
                BoxDrawer.drawBox(graphics, 0, 0, top, 128, bodyHeight, 1380365, 4, false, null, 0);
            }
            // Title id 154 means no title.
            if (titleId != 154) {
                drawTitle(graphics, titleId, top);
            }
        }
        dirtyBits = 0;
    }

    private static void clearBackground(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2496324);
        graphics.fillRect(0, 0, 128, 160);
    }

    /**
     * Mid-slide, drawing starts from the next line, placed one line height lower minus the slide
     * offset, in a box one line shorter. Otherwise the page is drawn from scrollLine.
     */
    public static void drawScrollText(Graphics graphics) {
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        if (scrollPixel != 0) {
            TextEngine.drawWrappedString(graphics, scrollText, scrollX, scrollY + TextEngine.fntHeight - scrollPixel, scrollWidth, scrollHeight - TextEngine.fntHeight, scrollLine + 1, textAnchor);
            return;
        }
        TextEngine.drawWrappedString(graphics, scrollText, scrollX, scrollY, scrollWidth, scrollHeight, scrollLine, textAnchor);
    }

    private static boolean isStepDone() {
        if (fadePhase >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Runs only while no fade sprite is active (spriteSlot -1), which is the first call of each
     * splash step; finishScreen sets it back. It picks and loads the step's sprite and starts the
     * phase timer.
     */
    private static void beginFade(int step) {
        if (spriteSlot == -1) {
            fadePhase = 0;
            switch (step) {
                case 0:
                    spriteSlot = 4;
                    break;
                case 1:
                    spriteSlot = 0;
                    break;
                case 2:
                    spriteSlot = 6;
                    break;
                case 4:
                    spriteSlot = 8;
                    loadSprite(8);
                    break;
                default:
                    break;
            }
            // secondarySlot is loaded as well when positive; it starts at -1.
            if (spriteSlot != 16) {
                loadSprite(spriteSlot);
                if (secondarySlot > 0) {
                    loadSprite(secondarySlot);
                }
            }
            stepStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Three-phase fade. Phase 0 lowers fillLevel from 254 to 0 over about a second, phase 1 waits
     * another second, and phase 2 raises it back to 254, after which phase 3 marks the step done.
     * Example: 500 ms into phase 0 gives 254 - 127 = 127, and the level passes below zero at 1004
     * ms.
     */
    private static void stepScreen(int step) {
        beginFade(step);
        stepElapsed = System.currentTimeMillis() - stepStartTime;
        switch (fadePhase) {
            case 0:
                fillLevel = 254 - (int) (254L * stepElapsed) / 1000;
                if (fillLevel < 0) {
                    fillLevel = 0;
                    fadePhase++;
                    stepStartTime = System.currentTimeMillis();
                    return;
                }
                break;
            case 1:
                if (stepElapsed >= 1000L) {
                    fadePhase++;
                    stepStartTime = System.currentTimeMillis();
                    return;
                }
                break;
            case 2:
                // The 254 check comes before the new value is computed, so the step completes on
                // the frame after the level is reached, releasing the sprite.
                if (fillLevel == 254) {
                    fadePhase++;
                    if (spriteSlot != 16) {
                        finishScreen();
                    }
                }
                fillLevel = (int) (254L * stepElapsed) / 1000;
                if (fillLevel > 254) {
                    fillLevel = 254;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws only while the step's sprite is loaded. Steps 0 to 3 centre it at (64, 80); step 4
     * passes (0, 160) and adds the logo.
     */
    private static void drawStepFade(Graphics graphics, int step) {
        if (spriteSlot >= 0 && sprites[spriteSlot] != null) {
            int color = 2496324;
            int x = 64;
            int y = 80;
            switch (step) {
                case 0:
                    color = 0;
                    break;
                case 1:
                    color = 16777215;
                    break;
                case 2:
                    color = 16777215;
                    break;
                case 3:
                    color = 0;
                    break;
                case 4:
                    color = 2496324;
                    x = 0;
                    y = 160;
                    break;
                default:
                    break;
            }
            drawFadeScreen(graphics, x, y, color, step);
        }
    }

    private static void drawFadeScreen(Graphics graphics, int x, int y, int color, int step) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 160);
        if (spriteSlot == 16) {
            drawLogo(graphics);
        }
        if (spriteSlot >= 0 && sprites[spriteSlot] != null) {
            if (spriteSlot == 16) {
                clearBackground(graphics);
            } else if (spriteSlot != 8) {
                sprites[spriteSlot].drawSequenceFrame(graphics, 0, 0, x, y, 0);
            }
        }
        if (spriteSlot >= 0 && sprites[spriteSlot] != null && step == 4) {
            drawLogo(graphics);
        }
    }

    /**
     * Sprite 8 is kept because drawLogo draws it on the main menu. Other splash sprites are freed.
     */
    private static void finishScreen() {
        if (spriteSlot != 8) {
            sprites[spriteSlot] = null;
        }
        spriteSlot = -1;
    }

    /**
     * Fills inside a clip of exactly the rectangle, then restores the caller's clip.
     */
    public static void fillRectClipped(Graphics graphics, int x, int y, int width, int height, int color) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Cycling only visits 0 and 1. Forward from 1 goes to 2, is skipped to 3, then wraps to 0.
     * Backward from 0 goes to -1 and wraps to 1. Values 2 and 3 can only come from setPartyMember.
     */
    private static void cycleMenuSelection(boolean forward) {
        if (forward) {
            menuSelection++;
            if (menuSelection == 2) {
                menuSelection++;
            }
            if (menuSelection > 1) {
                menuSelection = 0;
            }
        } else {
            menuSelection--;
            if (menuSelection == 2) {
                menuSelection--;
            }
            if (menuSelection < 0) {
                menuSelection = 1;
            }
        }
        applyMenuSelection();
    }

    public static void setPartyMember(int selection) {
        menuSelection = selection;
        applyMenuSelection();
    }

    /**
     * menuSelection acts as two bits. 1 or 3 turns on the first setAudioOptions flag, and 2 or 3
     * turns on the second.
     */
    private static void applyMenuSelection() {
        TextEngine.f_i_i_oi_pm_setDefaultVolumesStates(menuSelection == 1 || menuSelection == 3, menuSelection == 2 || menuSelection == 3);
    }

    private static void startTutorial() {
        tutorialPage = 0;
        TextEngine.f_loc_loadPackage(3);
        setSoftkeys(221, 220);
        renderFlags |= 2;
    }

    /**
     * Marks the tutorial as seen, advances quest progress by one and saves. Setup loading state 67
     * then runs from step 0.
     */
    private static void finishTutorial() {
        // The tutorial stood in for the won battle's results, so their bit is cleared here.
        interruptFlags &= ~1;
        BattleController.tutorialSeen = true;
        BattleController.actionIndex++;
        GameState.questProgress[GameState.currentSlot] = (short) BattleController.actionIndex;
        GameState.unsavedChanges = false;
        BattleController.recalcMaxHp();
        GameState.saveCharacter(GameState.currentSlot, true);
        startLoading();
        setupStep = 0;
        setScreen(67);
    }

    /**
     * A row 5, 12 or 14 key turns the page. Reaching page 4 removes the right softkey label, and
     * pressing again past it finishes. A row-13 key finishes at once on any page except the last.
     */
    private static void handleMenuKey() {
        renderFlags |= 2;
        if (isHeld(20512L, 20512L)) {
            tutorialPage++;
            if (tutorialPage <= 4) {
                if (tutorialPage == 4) {
                    setSoftkeys(221, 154);
                    return;
                }
                return;
            }
        } else if (!isHeld(8192L, 8192L) || tutorialPage == 4) {
            return;
        }
        finishTutorial();
    }

    /**
     * Text box 79 pixels wide, with its bottom fixed at 138 and its height following the page's
     * line count. Three lines with row height 10 and spacing 2 give 3 * 12 - 2 + 4 = 38, so the
     * box starts at 100. Frames 6 to 11 of sprite set 12 draw the edges and corners.
     */
    private static void drawTutorial(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(8652810);
        graphics.fillRect(0, 0, 128, 160);
        int textId = 575 + tutorialPage;
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        int spacing = TextEngine.f_loc_getWrappedTextLines();
        int boxHeight = TextEngine.f_loc_getStringWrappedLineCount(textId, 69) * (rowHeight + spacing) - spacing + 4;
        int boxTop = 138 - boxHeight;
        graphics.setColor(-930871286);
        graphics.fillRect(44, boxTop, 79, boxHeight);
        graphics.setClip(44, boxTop, 79, boxHeight);
        SpriteSet frame = sprites[12];
        for (int x = 44; x <= 128; x += 10) {
            frame.drawSprite(graphics, 6, x, boxTop, 0);
            frame.drawSprite(graphics, 6, x, boxTop + boxHeight - 2, 0);
        }
        for (int y = boxTop; y <= 138; y += 10) {
            frame.drawSprite(graphics, 7, 44, y, 0);
            frame.drawSprite(graphics, 7, 121, y, 0);
        }
        frame.drawSprite(graphics, 8, 44, boxTop, 0);
        frame.drawSprite(graphics, 10, 44, boxTop + boxHeight, 0);
        frame.drawSprite(graphics, 9, 123, boxTop, 0);
        frame.drawSprite(graphics, 11, 123, boxTop + boxHeight, 0);
        TextEngine.f_loc_drawWrapedString(graphics, textId, 49, boxTop + 2, 69, boxHeight - 4, 0, 4);
        drawSoftkeys(graphics);
    }

    public static void playRepeatSound(int channel, int arg) {
        playThrottled(channel, arg, 500);
    }

    /**
     * A channel plays at most once per interval, and calls within it are ignored. A channel with
     * no sound (-1) still restarts its timer.
     */
    private static void playThrottled(int channel, int arg, int interval) {
        long now;
        if ((now = System.currentTimeMillis()) - repeatTimes[channel] >= interval) {
            if (repeatSounds[channel] != -1) {
                TextEngine.f_sc_playSound(repeatSounds[channel], arg);
            }
            repeatTimes[channel] = System.currentTimeMillis();
        }
    }

    /**
     * Intro loading, one case per frame in state 10. The steps set up the engine and strings, the
     * off-screen images, fonts and screen stacks, base sprites, sounds, names, data and tables,
     * and the menu texts. Step 10 then repeats the battle setup steps until they finish and opens the
     * map.
     */
    private static void stepIntro() {
        switch (loadStep++) {
            case 1:
                TextEngine.f_loc_initStrings();
                TextEngine.f_loc_loadSpecChars();
                TextEngine.f_loc_setLanguage(TextEngine.f_i_i_loc_getSection(0));
                break;
            case 2:
                if (offscreenImage == null) {
                    offscreenImage = Image.createImage(128, 107);
                    offscreenGraphics = offscreenImage.getGraphics();
                    clearOffscreen();
                }
                panelImageA = Image.createImage(55, 12);
                panelImageB = Image.createImage(55, 12);
                break;
            case 3:
                TextEngine.f_loc_loadPackage(2);
                TextEngine.f_p_loc_initFont();
                TextEngine.f_loc_prepareFontPage(0);
                TextEngine.f_p_loc_setPageInfo(0);
                TextEngine.setRenderParam(0);
                rowHeight = TextEngine.fntHeight;
                TextEngine.f_sc_receiveURL();
                // Both value stacks and the screen stack hold 20 levels filled with -1, which
                // popFront reads as root screen 2.
                argRows = new int[2][20];
                argQueue = new int[20];
                for (int i = 0; i < 20; i++) {
                    argRows[0][i] = -1;
                    argRows[1][i] = -1;
                    argQueue[i] = -1;
                }
                break;
            case 4:
                // Sprites 12, 22 and 10 share one open pack: the first call opens it and the last
                // closes it.
                loadSpriteFromPack(12, true, false);
                loadSpriteFromPack(22, false, false);
                loadSpriteFromPack(10, false, true);
                break;
            case 5:
                TextEngine.f_loc_sc_createTask();
                break;
            case 6:
                GameState.loadGlobalState();
                break;
            case 7:
                GameState.loadAllCharacters();
                break;
            case 8:
                ItemEffects.itemStats = GameState.loadByteGrid(13);
                GameState.levelSkills = GameState.loadShortGrid(16);
                ItemData.slotValues = GameState.loadShortArray(18);
                ItemData.slotIndexes = GameState.loadByteArray(19);
                ItemData.baseValues = GameState.loadByteArray(21);
                ItemData.slotWeights = GameState.loadShortArray(20);
                ItemData.budget = GameState.loadByteArray(22);
                ItemData.iconTable = GameState.loadByteArray(23);
                ItemData.rankBonus = GameState.loadByteArray(24);
                BattleController.loadExpThresholds();
                BattleController.unusedCounter = 190;
                // setupStep starts at 0 for the runSetupStep calls in step 10.
                setupStep = 0;
                break;
            case 9:
                loadMenuTexts();
                GameState.muted = GameState.needsMigration();
                System.out.println("" + GameState.muted);
                break;
            case 10:
                // Decrementing undoes the switch's increment, so this case repeats every frame
                // until runSetupStep reports done.
                loadStep--;
                if (runSetupStep(true)) {
                    openMap();
                }
                break;
            default:
                break;
        }
        if (BattleController.eventHandler != null) {
            BattleController.eventHandler.update();
        }
    }

    public static void clearOffscreen() {
        int width = offscreenImage.getWidth();
        int height = offscreenImage.getHeight();
        offscreenGraphics.setClip(0, 0, width, height);
        offscreenGraphics.setColor(1380365);
        offscreenGraphics.fillRect(0, 0, width, height);
    }

    private static void loadItemData() {
        if (ItemData.statGrid == null) {
            ItemData.statGrid = GameState.loadByteGrid(17);
        }
        ItemData.loadTable();
    }

    private static void releaseItemData() {
        ItemData.statGrid = null;
        ItemData.randomTable = null;
    }

    /**
     * Enters loading mode. The frame cap is disabled and the dot counter restarts. The loading
     * animation is created from sprite 2 on first use and placed 20 pixels plus its measured size
     * above the bottom. Both softkey labels are cleared.
     */
    public static void startLoading() {
        waitingForLoad = true;
        loadStep = 1;
        if (BattleController.eventHandler == null) {
            loadSprite(2);
            BattleController.eventHandler = new Animator(0, sprites[2]);
        }
        BattleController.eventHandler.setPosition(64, 160 - (20 + sprites[2].getTileHeight(0, 0)));
        BattleController.eventHandler.setSequence((short) 0);
        BattleController.eventHandler.reset();
        setSoftkeys(154, 154);
    }

    private static void releaseSplash() {
        sprites[18] = null;
        System.gc();
    }

    /**
     * The dots are appended after x is measured, so the text stays in place while 0 to 3 dots
     * cycle. loadStep 6 gives 6 % 4 = 2 dots.
     */
    private static void paintOverlay(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(1380365);
        graphics.fillRect(0, 0, 128, 160);
        if (loadStep >= 1 && TextEngine.f_p_loc_pageExists(0)) {
            TextEngine.f_p_loc_setPageInfo(0);
            TextEngine.setRenderParam(0);
            String text = TextEngine.decodeString(TextEngine.getString(151));
            int x = 64 - (TextEngine.getStringWidth(text) >> 1);
            for (int dot = 0; dot < loadStep % 4; dot++) {
                text = text + ".";
            }
            TextEngine.f_loc_drawString(graphics, TextEngine.encodeString(text), x, 160 - (10 + TextEngine.fntHeight), 4);
        }
        BattleController.eventHandler.draw(graphics);
    }

    public static void loadSprite(int id) {
        loadSpriteFromPack(id, true, true);
    }

    /**
     * Sprites come from pack "s" (194 entries, the size of sprites), using entry id + 1 for sprite
     * id. A loaded sprite or a negative id is skipped, so repeated calls cost little. openPack and
     * closePack let a run of loads share one open pack.
     */
    public static void loadSpriteFromPack(int id, boolean openPack, boolean closePack) {
        if (openPack) {
            DataReader.open("s", 194, TextEngine.S_BLOCKS);
        }
        if (id >= 0 && sprites[id] == null) {
            DataReader.seekEntry(id);
            sprites[id] = new SpriteSet();
            sprites[id].load();
            byte[] data = DataReader.readEntry(id + 1);
            sprites[id].loadPalette(data, 0);
        }
        if (closePack) {
            DataReader.close();
        }
    }

    /**
     * Starts a one-time hint box; the caller then sets awaitingAction, and updateMenu waits until
     * the hint is over.
     */
    public static void showTutorial(int textId) {
        loadHintText(textId);
        BattleController.startHint();
    }

    /**
     * Rebuilds the current screen in place, so its labels and softkeys show the changed values.
     */
    public static void reloadState() {
        switchScreen(currentScreen);
    }

    /**
     * Releases text packages 6, 7 and 16 first, then loads the text into a package picked by id:
     * 1227-1233 use 6, 1234-1239 use 7, 3883-3903 use 16, and anything else uses 0. Id 3885 is
     * loaded as 3903. pendingHintText records the id, except 3883, which is stored as 0.
     */
    public static void loadHintText(int textId) {
        releaseHintTexts();
        if (textId == 3885) {
            textId = 3903;
        }
        if (textId > 0) {
            int pack = 0;
            if (textId >= 1227 && textId <= 1233) {
                pack = 6;
            } else if (textId >= 3883 && textId <= 3903) {
                pack = 16;
            } else if (textId >= 1234 && textId <= 1239) {
                pack = 7;
            }
            TextEngine.f_i_i_loc_loadObjStringsPackageFromRange(pack, textId, textId, true);
            BattleController.pendingHintText = textId;
            if (BattleController.pendingHintText == 3883) {
                BattleController.pendingHintText = 0;
            }
        }
    }

    public static void releaseHintTexts() {
        TextEngine.f_i_i_loc_releaseObjStringsPackage(6);
        TextEngine.f_i_i_loc_releaseObjStringsPackage(7);
        TextEngine.f_i_i_loc_releaseObjStringsPackage(16);
        BattleController.pendingHintText = 0;
    }

    private static void loadMenuTexts() {
        TextEngine.f_loc_loadPackage(4);
    }

    public static void loadTitleTexts() {
        TextEngine.f_loc_loadPackage(0);
    }

    public static void releaseTitleTexts() {
        TextEngine.f_i_i_loc_releaseObjStringsPackage(0);
    }

    /**
     * With resume set, text package 8 is simply loaded again. Otherwise the opponent's three texts,
     * at fixed bases plus Battle.boardType, are loaded into it.
     */
    public static void loadOpponentTexts(boolean resume) {
        releaseOpponentTexts();
        if (resume) {
            TextEngine.f_loc_loadPackage(8);
            return;
        }
        int[] textIds;
        (textIds = new int[3])[0] = 1312 + Battle.boardType;
        textIds[1] = 1240 + Battle.boardType;
        textIds[2] = 1384 + Battle.boardType;
        TextEngine.f_i_i_loc_loadObjStringsPackageFromSections(8, textIds, 3, true);
    }

    public static void releaseOpponentTexts() {
        TextEngine.f_i_i_loc_releaseObjStringsPackage(8);
    }

    public static void loadEnemySpellTexts() {
        int[] nameIds = new int[5];
        int[] descriptionIds = new int[5];
        for (int i = 0; i < 5; i++) {
            nameIds[i] = 3904 + Battle.unitSlots[1][i];
            descriptionIds[i] = 4037 + Battle.unitSlots[1][i];
        }
        TextEngine.f_i_i_loc_loadObjStringsPackageFromSections(17, nameIds, 5, false);
        TextEngine.f_i_i_loc_loadObjStringsPackageFromSections(18, descriptionIds, 5, false);
        TextEngine.f_i_i_loc_loadObjStringsPackageFromSections(19, descriptionIds, 5, false);
    }

    /**
     * Each class has 17 spell rows in spellTable starting at classId * 17. Column 0 gives the
     * spell, whose name is text 3904 + spell and description 4037 + spell. A fixed 18th pair
     * follows. Packages 18 and 19 both get the description list.
     */
    private static void loadHeroSpellTexts() {
        int[] nameIds = new int[18];
        int[] descriptionIds = new int[18];
        byte classId = GameState.classIds[GameState.currentSlot];
        for (int i = 0; i < 17; i++) {
            short spell = GameState.levelSkills[classId * 17 + i][0];
            nameIds[i] = 3904 + spell;
            descriptionIds[i] = 4037 + spell;
        }
        nameIds[17] = 4036;
        descriptionIds[17] = 4169;
        TextEngine.f_i_i_loc_loadObjStringsPackageFromSections(17, nameIds, 18, true);
        TextEngine.f_i_i_loc_loadObjStringsPackageFromSections(18, descriptionIds, 18, true);
        TextEngine.f_i_i_loc_loadObjStringsPackageFromSections(19, descriptionIds, 18, true);
    }

    /**
     * With all set, the three spell text packages are cleared. Otherwise only the enemy spells'
     * names and descriptions are released, using the same id bases as loadEnemySpellTexts.
     */
    public static void releaseSpellTexts(boolean all) {
        if (all) {
            TextEngine.f_i_i_loc_releaseObjStringsPackage(17);
            TextEngine.f_i_i_loc_releaseObjStringsPackage(18);
            TextEngine.f_i_i_loc_releaseObjStringsPackage(19);
            return;
        }
        if (Battle.unitSlots != null) {
            int[] nameIds = new int[5];
            int[] descriptionIds = new int[5];
            for (int i = 0; i < 5; i++) {
                nameIds[i] = 3904 + Battle.unitSlots[1][i];
                descriptionIds[i] = 4037 + Battle.unitSlots[1][i];
            }
            int[] ownNameIds = new int[17];
            byte classId = GameState.classIds[GameState.currentSlot];
            for (int i = 0; i < 17; i++) {
                ownNameIds[i] = 3904 + GameState.levelSkills[classId * 17 + i][0];
            }
            // Keep texts the player's own spells still use.
            for (int i = 0; i < 5; i++) {
                // Example: an enemy spell whose name id also appears in ownNameIds becomes -1 in
                // both lists, so its texts stay loaded for the player.
                if (TextEngine.f_s_loc_containsEx(ownNameIds, 17, nameIds[i])) {
                    nameIds[i] = -1;
                    descriptionIds[i] = -1;
                }
            }
            TextEngine.f_i_i_loc_releaseObjStringsPackageBySections(17, nameIds, 5);
            TextEngine.f_i_i_loc_releaseObjStringsPackageBySections(18, descriptionIds, 5);
            TextEngine.f_i_i_loc_releaseObjStringsPackageBySections(19, descriptionIds, 5);
        }
    }

    /**
     * Only in battle mode 0. The list starts below the header text, the 12-pixel score row and the
     * second text: 21 + line + 2 + 12 + 2 + line + 2, so 59 with a 10-pixel line, leaving 148 - 59
     * - 2 = 87 pixels. Each of the 10 categories with a nonzero count adds a name and count pair
     * in two columns.
     */
    private static void buildResultsList() {
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        if (Battle.battleMode == 0) {
            setListBounds(0, 21 + TextEngine.fntHeight + 2 + 12 + 2 + TextEngine.fntHeight + 2, 128,
                    148 - (21 + TextEngine.fntHeight + 2 + 12 + 2 + TextEngine.fntHeight + 2) - 2);
            listStyle = 1;
            columnCount = 2;
            clearLabels();
            itemColors = null;
            labels = new String[columnCount * 10];
            listOptions = 16;
            labelsReady = true;
            labelCount = 0;
            for (int i = 0; i < 10; i++) {
                if (Battle.earnedCounts[i] > 0) {
                    labels[labelCount++] = TextEngine.f_sc_getStringAsUTF8(809 + i);
                    labels[labelCount++] = " " + Battle.earnedCounts[i] + " ";
                }
            }
            buildLabelBox();
        }
    }

    private static void handleResultsKeys() {
        for (int i = 0; i < boxCount; i++) {
            if (boxes[i].handleInput() == -3) {
                return;
            }
        }
        if (isHeld(20512L, 20512L)) {
            runAction(screenTiming[currentScreen][screenTiming[currentScreen].length - 2]);
        }
    }

    private static void drawResults(Graphics graphics, boolean victory) {
        drawFrame(graphics, 0, victory ? 214 : 217);
        drawLabelBoxId(graphics, 0, 21, 128, TextEngine.f_loc_getStringWrappedLineCount(216, 128) * TextEngine.fntHeight, 216, 17);
        // Because - binds tighter than >>, leftX is (64 - 15 - width of "9999") >> 1. A 24-pixel
        // width gives 12, and the second score sits 64 to the right at 76.
        int leftX = 64 - (15 + TextEngine.getStringWidth("9999")) >> 1;
        int rightX = 64 + leftX;
        drawIconValue(graphics, leftX, 21 + TextEngine.fntHeight + 2, 63, "" + Battle.goldWon, 0);
        drawIconValue(graphics, rightX, 21 + TextEngine.fntHeight + 2, 63, "" + Battle.experienceWon, 1);
        if (Battle.battleMode == 0) {
            drawLabelBoxId(graphics, 0, 21 + TextEngine.fntHeight + 2 + 12 + 2, 128, TextEngine.f_loc_getStringWrappedLineCount(215, 128) * TextEngine.fntHeight, 215, 17);
            if (victory && boxCount > 1) {
                boxes[1].paint(graphics, boxCenterX);
            }
        }
    }

    private static void selectSecondItem() {
        selectedItem = 1;
    }

    private static void drawTextScreen(Graphics graphics, int titleId, int textId) {
        drawFrame(graphics, 0, titleId);
        drawWrappedText(graphics, 0, 19, 128, textId);
    }

    private static void selectBoxItem(int box, int value) {
        boxes[box].moveCursorTo(value);
    }

    /**
     * The list ends above the text bar that drawCharacterScreen places at 132 - lineHeight - 2.
     * The looping menu sound restarts if it has stopped.
     */
    private static void layoutCharacterScreen() {
        listWidth = 128;
        listY = 19;
        listHeight = 132 - TextEngine.fntHeight - 2 - 2 - 19;
        if (!TextEngine.f_i_i_oi_pm_isPlaying(32768)) {
            TextEngine.f_sc_playSound(32768, -1);
        }
    }

    /**
     * Adds the difficulty row as box 1 under the layout box, preselecting difficulty - 1.
     * Difficulty is stored one-based, as action 89 writes it.
     */
    private static void buildDifficultyList() {
        setListBounds(0, 132, 128, 14);
        listStyle = 2;
        selectedItem = GameState.steps[GameState.currentSlot] - 1;
        labelCount = 3;
        itemIcons = new int[labelCount];
        labels = new String[labelCount];
        for (int i = 0; i < labelCount; i++) {
            labels[i] = TextEngine.f_sc_getStringAsUTF8(301 + i);
            itemIcons[i] = 89;
        }
        buildLabelBox();
        boxes[1].columnWidth = 50;
        boxes[1].moveCursorTo(selectedItem);
    }

    private static void handleCharacterKeys() {
        for (int i = 0; i < boxCount; i++) {
            if (boxes[i].handleInput() == -3) {
                return;
            }
        }
        if (isHeld(8192L, 8192L)) {
            runAction(2);
        }
    }

    private static void drawCharacterScreen(Graphics graphics) {
        drawFrame(graphics, 0, 293);
        for (int i = 0; i < boxCount; i++) {
            boxes[i].paint(graphics, 64);
        }
        drawCenteredTextBar(graphics, 297, 6, 132 - TextEngine.fntHeight - 2, 116);
    }

    private static void handleInfoKeys() {
        for (int i = 0; i < boxCount; i++) {
            if (boxes[i].handleInput() == -3) {
                return;
            }
        }
        if (isHeld(8192L, 8192L)) {
            loadStep = 0;
            startLoading();
            setupStep = 0;
            setScreen(67);
        }
    }

    /**
     * Box 0's value picks frame 89, 92 or 93 of sprite set 20, drawn centred at the top. The
     * description text fills the space below the frame.
     */
    private static void drawInfoScreen(Graphics graphics) {
        drawFrame(graphics, 0, 295);
        int frame = 0;
        switch (boxes[0].cursor) {
            case 0:
                frame = 89;
                break;
            case 1:
                frame = 92;
                break;
            case 2:
                frame = 93;
                break;
            default:
                break;
        }
        int height = sprites[20].getHeight(frame);
        sprites[20].drawSprite(graphics, frame, 64, 21 + (height >> 1), 0);
        TextEngine.f_loc_drawWrapedString(graphics, 513, 0, 21 + height, 118, 132 - (21 + height), 0, 3);
        for (int i = 0; i < boxCount; i++) {
            boxes[i].paint(graphics, 64);
        }
    }

    /**
     * Three choices share action 120 and icon 119. Action 120 reads itemIndex, which is reset to 0
     * here to match the first choice.
     */
    private static void buildChoiceList() {
        setListBounds(0, 132, 132, 14);
        listStyle = 2;
        labelCount = 3;
        itemIcons = new int[labelCount];
        itemActions = new int[labelCount];
        int[] textIds = new int[labelCount];
        labels = new String[labelCount];
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        textIds[0] = 304;
        textIds[1] = 307;
        textIds[2] = 308;
        for (int i = 0; i < 3; i++) {
            labels[i] = TextEngine.f_sc_getStringAsUTF8(textIds[i]);
            itemIcons[i] = 119;
            itemActions[i] = 120;
        }
        buildLabelBox();
        itemIndex = 0;
        boxes[0].moveCursorTo(itemIndex);
        // The column width follows the second label's width plus 4.
        boxes[0].columnWidth = TextEngine.f_loc_getWidth(textIds[1]) + 4;
        setSoftkeys(211, 212);
    }

    /**
     * Each known hintType sets the left softkey label to its title. Other types leave the labels
     * unchanged.
     */
    private static void setupHintScreen() {
        int titleId;
        switch (BattleController.mode) {
            case 1:
                titleId = 317;
                break;
            case 2:
                titleId = 332;
                break;
            case 5:
                titleId = 317;
                break;
            case 6:
                titleId = 309;
                break;
            default:
                return;
        }
        setSoftkeys(titleId, 212);
    }

    private static void drawHintScreen(Graphics graphics) {
        switch (BattleController.mode) {
            case 1:
                drawFrame(graphics, 0, 295);
                TextEngine.f_loc_drawWrapedString(graphics, 515, 10, 0, 108, 160, 0, 3);
                return;
            case 2:
                drawFrame(graphics, 0, 332);
                TextEngine.f_loc_drawWrapedString(graphics, 514, 10, 0, 108, 160, 0, 3);
                return;
            case 5:
                drawFrame(graphics, 0, 295);
                TextEngine.f_loc_drawWrapedString(graphics, 516, 10, 0, 108, 160, 0, 3);
                break;
            case 6:
                drawFrame(graphics, 0, 309);
                TextEngine.f_loc_drawWrapedString(graphics, 512, 10, 0, 108, 160, 0, 3);
                return;
            default:
                break;
        }
    }

    /**
     * A row-13 key starts setup loading state 67 and rebuilds screen 45 beneath it. A row 5, 12 or
     * 14 key passes the hint's type and value to Battle.setDifficulty.
     */
    private static void handlePanelKeys() {
        if (isHeld(8192L, 8192L)) {
            loadStep = 0;
            startLoading();
            setupStep = 0;
            setScreen(67);
            popUntil(45);
            switchScreen(45);
            return;
        }
        if (isHeld(20512L, 20512L)) {
            Battle.setDifficulty(BattleController.mode, BattleController.modeParam);
        }
    }

    private static void setDefaultListBounds() {
        listX = 0;
        listY = 38;
        listWidth = 128;
        listHeight = 108;
    }

    private static void pollFirstBox() {
        boxes[0].handleInput();
    }
}
