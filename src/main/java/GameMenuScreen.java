/*
 * Runs a table-driven menu flow drawn on a MIDP Graphics canvas: each numbered state takes a row
 * of stateDefs (title, item and label text ids), a row of stateActions (what selecting each item
 * does) and an entry of stateTypes (how the body is drawn and driven). enterState picks a mode and
 * its first state. update reads keys and touch, scrolls, and reacts when a background operation
 * ends, while paint redraws only the areas whose bits are set in dirtyFlags. setState rebuilds
 * itemIds and itemActions and calls layout, whose geometry is shared by paint, updateScroll and
 * the touch-region code; paint registers touch regions once per layout, in a fixed order that
 * update relies on. handleSelect and handleBack move between states through a 12-entry history
 * stack, and login fields, a toggle, settings and score tables are kept in records 1 and 2 of a
 * RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * All fields are static, so only one copy of this screen can be active at a time; enterState
 * rebuilds the history, touch regions and layout each time the screen is entered.
 */
public final class GameMenuScreen {
    /**
     * Set by enterState and cleared only by exitToMenu; once it is cleared, sprites 14 and 440
     * have been released, so paint must not run again until enterState reloads them.
     */
    public static boolean running = false;

    static int menuCursor = 0;
    private static boolean hasLeftAction = false;
    private static boolean hasRightAction = false;
    /**
     * True when the screen is wider than tall; layout and paint then leave a 5-pixel gap under the
     * top sprite frame instead of 15.
     */
    public static boolean narrowScreen = false;
    /**
     * Cleared by setState, layout, handleBack and a restart; while false, the next paint registers
     * every touch region again, and once it is true addTouchRegion ignores calls, so regions are
     * built once per layout.
     */
    static boolean painted = false;
    /**
     * Each entry is {x, y, width, height, action}; the 15 slots are filled in the order visible
     * rows, up arrow, down arrow, left side arrow, right side arrow, left footer button, right
     * footer button, and an action of -1 marks a slot that no dispatch case handles.
     */
    private static int[][] touchRegions;
    static int regionCount;
    /**
     * Running y cursor while icon-list and table rows are measured or drawn; reset to contentX at
     * the first visible row.
     */
    private static int itemY = 0;
    /**
     * Heights of the current row's main text and of its optional second line, written by fitsItem
     * or fitsSubItem just before a row is measured or drawn.
     */
    private static int itemTextHeight = 0;
    private static int subItemHeight = 0;
    /**
     * Flipped by the row whose id is 1466 and stored as the first byte of record 1; when set and a
     * name is stored, mode 0 logs in without showing the menu.
     */
    private static boolean toggleOn = false;
    /**
     * Records that mode 0 went straight to login, so handleBack then returns to state 3 instead of
     * popping history.
     */
    private static boolean autoStart = false;
    static String titleText = null;
    static String subtitleText = null;
    static int focusIndex = -1;
    static int maxRows = 10;
    /**
     * 0, 1 or 2 as passed to enterState; handleSelect and handleBack branch on it to decide
     * whether leaving a state ends the screen.
     */
    public static int mode;
    /**
     * Rows of the table shown by kind 4; row 0 is not drawn as a data row, and each later row
     * supplies columns 0 and 1 for the first cell, column 3 beside it, and either column 2 or one
     * value per column from column 4 onwards.
     */
    private static String[][] itemRows = (String[][]) null;
    /**
     * Measured in enterState from the sample text "200." and used as the width of the first cell
     * of each table row in drawItem.
     */
    private static int nameWidth = 0;
    /**
     * Index of the table (0 to 4) shown by kind 4; update steps it with wraparound and setState
     * reads the matching entry of Display.menuData.
     */
    static int selectedItem = 0;
    /**
     * Centres of the up arrow (iconX, iconY) and down arrow (iconCenterX, maxY), set by layout; a
     * partial redraw with mask 15 also clears the band between iconY and maxY.
     */
    static int iconX = 0;
    static int iconY = 0;
    static int iconCenterX = 0;
    static int maxY = 0;
    /**
     * Centres of the left side arrow (frame 3) and right side arrow (frame 4); kind 4 places them
     * beside the title band, and kind 0 moves them onto the highlighted row when its id is 1466.
     */
    static int extraX = 0;
    static int extraY = 0;
    static int extraX2 = 0;
    static int extraY2 = 0;
    /**
     * Horizontal centres of the two footer buttons, as returned by drawArrowRow, and the width of
     * the wider label; layoutScrollButtons sizes the footer touch regions from these.
     */
    private static int leftLabelX;
    private static int rightLabelX;
    private static int labelWidth;
    /**
     * Bit mask of areas to redraw; paint tests whole masks, so 255 redraws everything, 127 the
     * title bar and below, 63 the body and footer, 15 only the band between the arrows, 3 the
     * highlighted row and its neighbours, and 2 only the highlighted row. Code in this class only
     * ORs bits in.
     */
    public static int dirtyFlags = 0;
    /**
     * Set when a background operation is stopped by the one-minute timeout or by handleBack;
     * nothing in this class clears it.
     */
    public static boolean cancelled;
    /**
     * Start time of the current wait in states 11, 13 and 24; 0 means no wait is being timed, and
     * a wait longer than 60000 ms (one minute) stops Display.worker.
     */
    private static long timeoutStart = 0L;
    /**
     * Set true around the stopping of a background operation and false once it has ended;
     * volatile, so a write in one thread is seen by reads in another.
     */
    public static volatile boolean waiting = false;
    /**
     * Drawing and input kind for each state index: 0 selectable list, 1 scrolling wrapped text, 2
     * text entry, 3 icon list, 4 multi-column table. setState copies the entry into kind.
     */
    private static int[] stateTypes = { 3, 4, 0, 0, 0, 2, 2, 2, 2, 0, 1, 1, 1, 1, 2, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1 };
    /**
     * A row is read as {n, title id, n-1 item ids, left label id, right label id}, and setState
     * walks n+3 entries of it. For example row 3 gives title 1481, items 1461, 1462, 1465, 1466
     * and 1468, and labels 135 and 220.
     */
    private static int[][] stateDefs = {
            { 2, 1456, 154, 154, 136 }, { 2, 1459, 154, 154, 136 },
            { 8, 1457, 1481, 1482, 1465, 1467, 1456, 1459, 1466, 135, 136 }, { 6, 1481, 1461, 1462, 1465, 1466, 1468, 135, 220 },
            { 5, 1481, 1461, 1462, 1466, 1468, 135, 136 }, { 2, 1461, 154, 1468, 136 },
            { 2, 1462, 154, 1468, 136 }, { 1463, 1468, 136 },
            { 2, 1464, 154, 1468, 136 }, { 3, 1467, 1461, 1468, 135, 136 },
            { 2, 1470, 1471, 1469, 1558 }, { 2, 154, 1472, 154, 318 },
            { 1474, 154, 136 }, { 2, 154, 1484, 154, 318 },
            { 2, 1461, 154, 1468, 136 }, { 2, 1557, 1556, 1481, 136 },
            { 2, 1552, 1553, 153, 154 }, { 154, 1557, 124, 154 },
            { 5, 1465, 1461, 1462, 1464, 1468, 135, 136 }, { 2, 1474, 1478, 154, 136 },
            { 2, 1474, 1479, 154, 136 }, { 2, 1474, 1480, 154, 136 },
            { 2, 154, 1557, 153, 154 }, { 2, 1474, 1557, 154, 136 },
            { 2, 154, 1472, 154, 154 } };
    /**
     * Per state, what selecting each item does, in the same order as that state's item ids: values
     * named in handleSelect's switch are commands, 100 does nothing, and any other value is taken
     * as a state to push and enter.
     */
    private static int[][] stateActions = {
            { 100 }, { 100 },
            { 4, 101, 18, 9, 0, 102, 100 }, { 5, 6, 18, 100, 105 },
            { 5, 6, 100, 105 }, { 106 },
            { 107 }, { 108 },
            { 109 }, { 14, 111 },
            { 100, 124, 113 }, { 100 },
            { 100, 100, 123 }, { 100 },
            { 116 }, { 100, 118, 119 },
            { 100, 113, 100 }, { 100, 100, 121, 100 },
            { 5, 6, 8, 105, 112, 113 }, { 100 },
            { 100 }, { 100 },
            { 122 }, { 100 }, { 100 } };
    /**
     * Pairs of {result code, message text id}; update searches them in order when an operation
     * ends with a code other than 0 or -1, so code 3005 shows text 1495, while an unmatched code
     * keeps 1483 and is logged through Display.logEvent.
     */
    private static int[][] errorCodes = {
            { 2001, 1486 }, { 2002, 1487 }, { 2003, 1488 }, { 2004, 1489 },
            { 3000, 1490 }, { 3001, 1491 }, { 3002, 1492 }, { 3003, 1493 },
            { 3004, 1494 }, { 3005, 1495 }, { 3006, 1496 }, { 3007, 1497 },
            { 3008, 1498 }, { 3009, 1499 }, { 3010, 1500 }, { 3100, 1501 },
            { 3102, 1502 }, { 3200, 1503 }, { 3202, 1504 }, { 3203, 1505 },
            { 3204, 1506 }, { 3205, 1507 }, { 3300, 1508 }, { 3302, 1509 },
            { 3400, 1510 }, { 3402, 1511 }, { 3403, 1512 }, { 3500, 1513 },
            { 3502, 1514 }, { 3503, 1515 }, { 3504, 1516 }, { 3505, 1517 },
            { 3506, 1518 }, { 3507, 1519 }, { 3508, 1520 }, { 3509, 1521 },
            { 3600, 1522 }, { 3602, 1523 }, { 3603, 1524 }, { 3604, 1525 },
            { 3605, 1526 }, { 3606, 1527 }, { 3607, 1528 }, { 3608, 1529 },
            { 3609, 1530 }, { 3610, 1531 }, { 4000, 1532 }, { 4001, 1533 },
            { 4002, 1534 }, { 4003, 1535 }, { 4004, 1536 }, { 4005, 1537 },
            { 6000, 1538 }, { 6001, 1539 }, { 6002, 1540 }, { 6003, 1541 },
            { 6004, 1542 }, { 6005, 1543 }, { 6006, 1544 }, { 6007, 1545 },
            { 6008, 1546 }, { 6009, 1547 }, { 6010, 1548 } };
    /**
     * Compacted layout of the current state: itemIds[0] is the title, itemIds[1] to
     * itemIds[itemCount] the visible items, then the left and right label; itemActions[k] belongs
     * to itemIds[k+1].
     */
    private static int[] itemIds;
    private static int[] itemActions;
    /**
     * Copy of stateTypes for the current state, except that setState switches state 5 to 1 when a
     * name is already stored.
     */
    private static int kind;
    /**
     * Back stack of {state, selectedRow, firstVisible} entries, 12 deep; historyTop indexes the
     * top entry and is -1 when the stack is empty.
     */
    private static int[][] historyStack;
    private static int historyTop;
    private static int state;
    /**
     * Vertical bands from layout: listTop lies under the top sprite, listHeight runs to 62 pixels
     * above the screen bottom, detailHeight is the title band, listY is where rows start, and
     * listBottom is the height left for rows rather than a y coordinate.
     */
    private static int listHeight;
    private static int listTop;
    private static int listBottom;
    private static int listY;
    private static int detailHeight;
    /**
     * Height of the kind 4 column-header row (0 with a single column); layout adds it to contentX
     * so table rows start below the headers.
     */
    private static int extraColumnWidth;
    private static int columnWidth;
    private static int contentWidth;
    /**
     * Line offset into kind 1 text and its upper limit; scrollMax is zero or negative when every
     * line fits, which keeps the down arrow hidden.
     */
    private static int scrollX;
    private static int scrollMax;
    private static int itemCount;
    /**
     * Y coordinate where the first row, the text block or the entry box starts; layout centres it
     * inside listBottom.
     */
    private static int contentX;
    /**
     * Row height for list states; for the other kinds layout sets it to the height of the whole
     * rows area.
     */
    private static int itemHeight;
    private static int visibleCount;
    /**
     * Highlighted row and the inclusive range of rows drawn; updateScroll keeps firstVisible and
     * lastVisible consistent with it.
     */
    private static int selectedRow;
    private static int firstVisible;
    private static int lastVisible;
    private static boolean hasUpArrow;
    private static boolean hasDownArrow;
    /**
     * Text ids of the two footer buttons; update disables a button whose id is 154, and a left id
     * of 135 is still handled on key press but gets no drawn button or touch region.
     */
    private static int leftLabel;
    private static int rightLabel;
    /**
     * Text collected by the entry states: name in state 5, password in 6, secondary text in 8 and
     * list text in 14; setState preloads TextEntry from them and handleSelect stores the edited
     * text back.
     */
    private static String nameInput = "";
    private static String passwordInput = "";
    private static String secondaryInput = "";
    private static String listInput = "";
    /**
     * Encoded text for kind 1 states, reset on every setState; for state 23 update replaces it
     * with the result message.
     */
    public static short[] wrappedText = null;

    /**
     * Starts the screen in mode 0, 1 or 2: it sets up history, fonts, sprites and touch slots,
     * enters the mode's first state and requests a full redraw.
     */
    static void enterState(int newMode) {
        // Nothing happens until Display is ready, and mode 2 also needs a logged-in user with
        // saved data; otherwise the call returns without changing any state.
        if (!Display.ready) {
            return;
        }
        Display.dirty = true;
        if (newMode == 2) {
            if (!Display.loggedIn) {
                return;
            }
            if (!Display.hasSaved) {
                return;
            }
        }
        // A new history stack and fonts are set up on every entry, so nothing from an earlier
        // visit to the screen carries over.
        historyStack = new int[12][3];
        Display.setFontFace(0);
        Display.setFontSize(0);
        narrowScreen = Display.screenHeight < Display.screenWidth;
        historyTop = -1;
        nameWidth = Display.measureText("200.");
        mode = newMode;
        selectedItem = 0;
        // Both sprite sets must be loaded before setState, because layout reads frame sizes from
        // sprite 14; sprite 440 holds the icons of kind 3 rows and is not loaded in mode 2.
        if (mode != 2) {
            Display.loadSprite(440);
        }
        Display.loadSprite(14);
        switch (newMode) {
            case 0:
                // Mode 0 with the toggle on and a stored name skips the menu: it shows wait state
                // 11 and hands the stored name and password to Display.login, and autoStart makes
                // a later back press show state 3.
                if ((toggleOn) && (nameInput != null) && (nameInput.compareTo("") != 0)) {
                    autoStart = true;
                    Session.loginPending = true;
                    setState(11);
                    Display.login(nameInput, passwordInput);
                } else {
                    autoStart = false;
                    setState(3);
                }
                break;
            case 1:
                setState(2);
                break;
            // Mode 2 starts in wait state 13 and calls Display.beginLoad; update handles its
            // outcome like the other waits.
            case 2:
                setState(13);
                Display.beginLoad();
        }
        running = true;
        Display.playSound(16, toggleOn ? 129 : 130);
        // Region slots are allocated after setState, which only resets regionCount; they are
        // filled during the first paint.
        touchRegions = new int[15][];
        for (int i = 0; i < 15; i++) {
            touchRegions[i] = new int[5];
        }
        regionCount = 0;
        dirtyFlags |= 255;
    }

    /**
     * Switches to state newState: resets the highlight and window, preloads text entry fields,
     * builds itemIds and itemActions from the tables with login-dependent items removed, applies
     * per-state overrides, reads the footer labels and recomputes layout.
     */
    private static void setState(int newState) {
        // The highlight and window are always reset here; popState writes the saved values back
        // after this call.
        state = newState;
        selectedRow = 0;
        firstVisible = 0;
        dirtyFlags |= 127;
        painted = false;
        regionCount = 0;
        switch (state) {
            // Entry states preload TextEntry with the stored value and put the caret on its last
            // character before refreshing it.
            case 5:
                TextEntry.setInputMode(16, 1);
                if ((nameInput != null) && (nameInput.compareTo("") != 0)) {
                    TextEntry.text = nameInput;
                }
                if ((TextEntry.text != null) && (TextEntry.text.compareTo("") != 0)) {
                    TextEntry.caret = (TextEntry.text.length() - 1);
                    TextEntry.caretChar = TextEntry.charIndex(TextEntry.text.charAt(TextEntry.caret));
                    TextEntry.refresh();
                }
                break;
            case 6:
                TextEntry.setInputMode(30, 2);
                if ((passwordInput != null) && (passwordInput.compareTo("") != 0)) {
                    TextEntry.text = passwordInput;
                } else if ((Display.savedPassword != null) && (Display.savedPassword.compareTo("") != 0)) {
                    TextEntry.text = Display.savedPassword;
                }
                if ((TextEntry.text != null) && (TextEntry.text.compareTo("") != 0)) {
                    TextEntry.caret = (TextEntry.text.length() - 1);
                    TextEntry.caretChar = TextEntry.charIndex(TextEntry.text.charAt(TextEntry.caret));
                    TextEntry.refresh();
                }
                break;
            case 8:
                TextEntry.setInputMode(256, 3);
                if ((secondaryInput != null) && (secondaryInput.compareTo("") != 0)) {
                    TextEntry.text = secondaryInput;
                }
                if ((TextEntry.text != null) && (TextEntry.text.compareTo("") != 0)) {
                    TextEntry.caret = (TextEntry.text.length() - 1);
                    TextEntry.caretChar = TextEntry.charIndex(TextEntry.text.charAt(TextEntry.caret));
                    TextEntry.refresh();
                }
                break;
            case 14:
                TextEntry.setInputMode(16, 1);
                if ((listInput != null) && (listInput.compareTo("") != 0)) {
                    TextEntry.text = listInput;
                    TextEntry.caret = (TextEntry.text.length() - 1);
                    TextEntry.caretChar = TextEntry.charIndex(TextEntry.text.charAt(TextEntry.caret));
                    TextEntry.refresh();
                }
        }
        // itemIds gets n+2 slots for title, n-1 items and two labels, and itemActions one slot per
        // item. For state 3 with a stored name, 1465 is dropped, leaving itemCount 4, items 1461,
        // 1462, 1466 and 1468 with actions 5, 6, 100 and 105, and labels 135 and 220 at itemIds[5]
        // and itemIds[6].
        itemCount = (stateDefs[state][0] - 1);
        itemIds = new int[stateDefs[state][0] + 2];
        itemActions = new int[stateDefs[state][0] - 1];
        int added = 0;
        itemIds[added] = stateDefs[state][1];
        added++;
        // The loop also walks the two label ids after the items; only indexes below n+1 copy an
        // action, and a hidden entry lets the later ones move down, so ids and actions stay
        // aligned.
        for (int i = 2; i < stateDefs[state][0] + 3; i++) {
            boolean show = true;
            switch (stateDefs[state][i]) {
                // Ids 1459 and 1482 are shown only after login, 1481 only before it, and 1465 only
                // while no name is stored.
                case 1459:
                case 1482:
                    if (!Display.loggedIn) {
                        show = false;
                    }
                    break;
                case 1481:
                    if (Display.loggedIn) {
                        show = false;
                    }
                    break;
                case 1465:
                    if ((Display.savedName != null) && (Display.savedName.compareTo("") != 0)) {
                        show = false;
                    }
                    break;
            }
            if (show) {
                itemIds[added] = stateDefs[state][i];
                if (i < stateDefs[state][0] + 1) {
                    itemActions[(added - 1)] = stateActions[state][(i - 2)];
                }
                added++;
            } else {
                itemCount -= 1;
            }
        }
        kind = stateTypes[state];
        wrappedText = null;
        // Text states take their text from the first item id.
        if (kind == 1) {
            wrappedText = Display.loadText(itemIds[1]);
        }
        switch (state) {
            // State 0 ignores its stateDefs items and lists ten fixed rows with ids 417 to 426;
            // itemActions receives ids 427 to 436, which kind 3 drawing uses as second-line texts
            // rather than actions.
            case 0:
                itemIds = null;
                itemActions = null;
                itemIds = new int[13];
                itemActions = new int[10];
                itemCount = 10;
                itemIds[0] = stateDefs[0][1];
                itemIds[11] = stateDefs[0][3];
                itemIds[12] = stateDefs[0][4];
                for (int i = 1; i < 11; i++) {
                    itemIds[i] = (417 + i - 1);
                    itemActions[(i - 1)] = (427 + i - 1);
                }
                break;
            // State 1 builds rows from the table of the current selectedItem, counting rows up to
            // the first one whose column 0 is null; row 0 is not a data row, so itemCount is
            // rowCount-1, and a missing or empty table still gets one slot and itemCount 0. Only
            // the title and label slots of itemIds are filled here.
            case 1:
                itemRows = ((String[][]) Display.menuData.elementAt(selectedItem));
                itemIds = null;
                itemActions = null;

                int rowCount = 0;
                if (itemRows != null) {
                    for (int i = 0; i < itemRows.length; i++) {
                        if (itemRows[i][0] == null) {
                            break;
                        }
                        rowCount++;
                    }
                }
                if (rowCount == 0) {
                    rowCount = 1;
                }
                itemIds = new int[rowCount + 2];
                itemActions = new int[rowCount - 1];
                itemCount = (rowCount - 1);
                itemIds[0] = Display.itemIdRows[selectedItem][0];
                itemIds[(rowCount + 0)] = stateDefs[1][3];
                itemIds[(rowCount + 1)] = stateDefs[1][4];

                break;
            // When a name is already stored, the name entry state is shown as text instead: kind
            // becomes 1, the stored name is displayed, and the left label becomes 154 so selection
            // is disabled.
            case 5:
                if ((Display.savedName != null) && (Display.savedName.compareTo("") != 0)) {
                    kind = 1;
                    wrappedText = Display.wrapText(Display.savedName);
                    itemIds[(itemCount + 1)] = 154;
                }
                break;
            // State 9 fills listInput only when it is empty, and the typed name wins over the
            // stored one because it is assigned last.
            case 9:
                if ((listInput != null) && (listInput.compareTo("") != 0)) {
                    break;
                }
                if ((Display.savedName != null) && (Display.savedName.compareTo("") != 0)) {
                    listInput = Display.savedName;
                }
                if ((nameInput != null) && (nameInput.compareTo("") != 0)) {
                    listInput = nameInput;
                }
                break;
            // Wait and message states start with empty text; for state 23 update fills in the
            // result message afterwards.
            case 11:
            case 13:
            case 23:
            case 24:
                wrappedText = Display.wrapText("");
        }
        // The labels sit right after the last visible item, so they are found through the reduced
        // itemCount.
        leftLabel = itemIds[(itemCount + 1)];
        rightLabel = itemIds[(itemCount + 2)];
        layout();
    }

    /**
     * Redraws the screen areas named by dirtyFlags, draws the body according to kind, and on the
     * first pass after a layout registers the touch regions of rows, arrows and footer buttons.
     */
    static void paint(Graphics g) {
        // Every test below needs all bits of its mask, and the masks 255, 127, 63, 15, 3 and 2 are
        // nested bit sets, so a wider flag also triggers each narrower redraw.
        if (dirtyFlags == 0) {
            return;
        }
        if ((dirtyFlags & 0xFF) == 255) {
            g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            g.setColor(11842740);
            g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
            Display.sprites[14].paintFrame(g, 0, Display.screenWidth - 5, narrowScreen ? 2 : 5, 0);
        } else if ((dirtyFlags & 0x3F) == 63) {
            g.setClip(0, Display.screenHeight - 5, Display.screenWidth, 5);
            g.setColor(11842740);
            g.fillRect(0, Display.screenHeight - 5, Display.screenWidth, 5);
        }
        // topMargin equals listTop from layout: the height of frame 0 plus 5 when narrowScreen is
        // set, otherwise plus 15.
        int topMargin = Display.sprites[14].heights[0] + (narrowScreen ? 5 : 15);
        int headerHeight = Display.sprites[14].heights[9];
        // The header bar is frame 7, repeated frame 9 tiles and frame 8; when the tiles do not
        // fill the width exactly, one more tile goes flush against the right corner. With a
        // 240-pixel screen, 10-pixel corners and 20-pixel tiles, availW is 210: ten tiles from x
        // 15, then one extra at 205 overlapping the last.
        if ((dirtyFlags & 0x7F) == 127) {
            int middleWidth = Display.sprites[14].widths[9];
            int cornerWidth = Display.sprites[14].widths[7];

            g.setClip(5, topMargin, Display.screenWidth - 10, headerHeight);
            Display.sprites[14].paintFrame(g, 7, 5, topMargin, 0);
            int availW = Display.screenWidth - 10 - (cornerWidth << 1);
            int repeat = availW / middleWidth;

            int x = cornerWidth + 5;
            for (int i = 0; i < repeat; i++) {
                Display.sprites[14].paintFrame(g, 9, x, topMargin, 0);
                x += middleWidth;
            }
            int remainder = availW % middleWidth;
            if (remainder != 0) {
                Display.sprites[14].paintFrame(g, 9, Display.screenWidth - 5 - cornerWidth - middleWidth, topMargin, 0);
            }
            Display.sprites[14].paintFrame(g, 8, Display.screenWidth - 5, topMargin, 0);
        }
        // caretY is the top of the dark body panel, just under the header bar.
        int caretY = topMargin + headerHeight;
        // A body redraw fills the panel, adds footer corners from frames 23 and 24 with a fill
        // between them, and draws a line along its bottom edge.
        if ((dirtyFlags & 0x3F) == 63) {
            g.setClip(5, caretY, Display.screenWidth - 10, Display.screenHeight - 5 - caretY);
            g.setColor(4079166);
            int footerH = Display.sprites[14].heights[23];
            int cornerW = Display.sprites[14].widths[23];
            int fillHeight = Display.screenHeight - 5 - caretY - footerH;

            g.fillRect(5, caretY, Display.screenWidth - 10, fillHeight);
            Display.sprites[14].paintFrame(g, 23, 5, fillHeight + caretY, 0);
            Display.sprites[14].paintFrame(g, 24, Display.screenWidth - 5, fillHeight + caretY, 0);
            g.fillRect(cornerW + 5, caretY + fillHeight, Display.screenWidth - 10 - (cornerW << 1), footerH);
            g.setColor(2302757);
            g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            g.drawLine(cornerW + 5, caretY + fillHeight + footerH - 1, Display.screenWidth - 5 - cornerW,
                    caretY + fillHeight + footerH - 1);
        } else if ((dirtyFlags & 0xF) == 15) {
            g.setClip(5, caretY, Display.screenWidth - 10, Display.screenHeight - 5 - caretY);
            g.setColor(4079166);
            int padding = Display.sprites[14].heights[5];
            g.fillRect(5, iconY - padding, Display.screenWidth - 10, maxY - iconY + (padding << 1));
        }
        // A full redraw also shows the typed name above the header when logged in, or label 1572
        // otherwise.
        if ((dirtyFlags & 0xFF) == 255) {
            Display.setFontFace(0);
            Display.setFontSize(0);
            if (Display.loggedIn) {
                Display.drawText(g, Display.wrapText(nameInput), 5, topMargin - 2, 36);
            } else {
                Display.drawLabel(g, 1572, 5, topMargin - 2, 36);
            }
        }
        // The title band is drawn only when layout gave it a height, which happens when itemIds[0]
        // is not 154.
        if (detailHeight > 0) {
            int itemId = itemIds[0];
            int y = listTop;

            Display.setFontFace(0);
            Display.setFontSize(0);
            switch (kind) {
                case 0:
                case 1:
                case 2:
                case 3:
                    if ((dirtyFlags & 0x7F) == 127) {
                        Display.drawTile(g, itemId, 0, y, Display.screenWidth, detailHeight, 0, 3);
                    }
                    break;
                case 4:
                    if ((dirtyFlags & 0x7F) == 127) {
                        Display.drawTile(g, itemId, 0, y, Display.screenWidth, detailHeight, 0, 3);
                    }
                    // Tables draw one header per column across the centred content, from ids 1 to
                    // itemCounts[selectedItem] of the current table's id row.
                    if ((dirtyFlags & 0x3F) == 63 && extraColumnWidth > 0) {
                        Display.setFontFace(0);
                        Display.setFontSize(1);

                        int cy = listY;
                        int cx = 0 + (Display.screenWidth - contentWidth >> 1);
                        for (int i = 1; i <= Display.itemCounts[selectedItem]; i++) {
                            Display.drawTile(g, Display.itemIdRows[selectedItem][i], cx, cy, columnWidth,
                                    extraColumnWidth, 0, 10);

                            cx += columnWidth;
                        }
                    }
                    break;
            }
        }

        for (int i = firstVisible; i <= lastVisible; i++) {
            switch (kind) {
                // A list row is repainted when only the highlight changed (mask 2) and this is the
                // selected row, when the highlight moved (mask 3) and this row is within one of
                // it, or on any body redraw (mask 63).
                case 0: {
                    int y = 0;
                    if ((dirtyFlags & 0x2) == 2 && selectedRow == i
                            || (dirtyFlags & 0x3) == 3 && Math.abs(selectedRow - i) < 2
                            || (dirtyFlags & 0x3F) == 63) {
                        y = contentX + (i - firstVisible) * (itemHeight + 5);
                        if (selectedRow == i) {
                            // The highlighted row gets the top-style bar, and a row with id 1466
                            // also gets side arrows whose centres are kept in extraX, extraY,
                            // extraX2 and extraY2.
                            if ((dirtyFlags & 0x2) == 2) {
                                drawScrollBar(g, y + itemHeight / 2, 15, Display.screenWidth - 30, true);
                                if (itemIds[(i + 1)] == 1466) {
                                    extraX = (25 + Display.sprites[14].widths[3]);
                                    extraY = (y + itemHeight / 2);
                                    extraX2 = (Display.screenWidth - Display.sprites[14].widths[4] - 25);
                                    extraY2 = (y + itemHeight / 2);
                                    Display.sprites[14].paintFrame(g, 3, extraX, extraY, 0);
                                    Display.sprites[14].paintFrame(g, 4, extraX2, extraY2, 0);
                                }
                            }
                        } else {
                            drawScrollBar(g, y + itemHeight / 2, 15, Display.screenWidth - 30, false);
                        }
                        Display.setFontFace(0);
                        Display.setFontSize(0);
                        Display.drawTile(g, itemIds[(i + 1)], 0, y, Display.screenWidth, itemHeight, 0, 3);
                    }

                    // Row regions are the first regions added, so region i matches row
                    // firstVisible+i in update; a row with id 1466 gets action 8, which presses
                    // the side key that flips the toggle.
                    if (itemIds[(i + 1)] == 1466) {
                        addTouchRegion(0, y, Display.screenWidth, rowHeight(), 8);
                    } else {
                        addTouchRegion(0, y, Display.screenWidth, rowHeight(), 0);
                    }

                    break;
                }
                case 1:
                    Display.setFontFace(0);
                    Display.setFontSize(0);
                    Display.drawWrapped(g, wrappedText, 0 + (Display.screenWidth - contentWidth >> 1), contentX,
                            contentWidth, itemHeight, scrollX, 3);

                    break;
                case 4:
                    drawItem(g, i, 0 + (Display.screenWidth - contentWidth >> 1));

                    break;
                case 2:
                    TextEntry.paint(g, contentX + (itemHeight - TextEntry.inputWidth >> 1));

                    break;
                // Icon rows are stacked from itemY; the icon frame is the row index when that
                // setting is enabled, otherwise frame 10.
                case 3: {
                    int x = 0 + (Display.screenWidth - contentWidth >> 1);

                    if (i == firstVisible) {
                        itemY = contentX;
                    }
                    int iconFrame = Display.settingEnabled[i] ? i : 10;

                    int spriteW = Display.sprites[440].widths[iconFrame];
                    int spriteH = Display.sprites[440].heights[iconFrame];
                    // Called for its side effect of setting itemTextHeight and subItemHeight for
                    // row i; its result is not used here.
                    fitsItem(i);
                    // Row height is the main text plus the second line when there is one,
                    // otherwise the taller of icon and text; a 20-pixel icon beside one 12-pixel
                    // line gives 20.
                    int rowH;
                    if (itemActions[i] > 0) {
                        rowH = itemTextHeight + subItemHeight;
                    } else if (spriteH >= itemTextHeight) {
                        rowH = spriteH;
                    } else {
                        rowH = itemTextHeight;
                    }

                    g.setClip(0, 0, Display.screenWidth, Display.screenHeight);

                    // The frame is rowH+5 high, and itemY advances 2 before the contents and 7
                    // after them, so each row takes rowH+9 pixels.
                    drawFrame(g, 15, itemY, Display.screenWidth - 30, rowH + 5);

                    itemY += 2;

                    Display.sprites[440].paintFrame(g, iconFrame, x, itemY, 0);

                    int textX = x + (spriteW + 5);
                    int textWidth = contentWidth - spriteW - 5;
                    Display.setFontFace(0);
                    Display.setFontSize(1);

                    Display.drawTile(g, itemIds[(i + 1)], textX, itemY, textWidth, itemTextHeight, 0, 6);

                    itemY += itemTextHeight;
                    if (itemActions[i] > 0) {
                        Display.setFontFace(0);
                        Display.setFontSize(0);
                        Display.drawTile(g, itemActions[i], textX, itemY, textWidth, subItemHeight, 0, 6);
                        itemY += subItemHeight;
                    } else {
                        itemY -= itemTextHeight;
                        if (spriteH >= itemTextHeight) {
                            itemY += spriteH;
                        } else {
                            itemY += itemTextHeight;
                        }
                    }

                    itemY += 7;
                    break;
                }
            }
        }

        // Frame 2 is the up arrow and frame 1 the down arrow, at the centres set by layout.
        if (hasUpArrow) {
            Display.sprites[14].paintFrame(g, 2, iconX, iconY, 0);
        }
        if (hasDownArrow) {
            Display.sprites[14].paintFrame(g, 1, iconCenterX, maxY, 0);
        }

        // Tables keep their side arrows beside the title and register all four arrow regions;
        // other kinds register only up and down, with the side slots set to -1. The four slots are
        // reserved by raising regionCount before layoutButtons fills them.
        if (kind == 4) {
            if ((dirtyFlags & 0x7F) == 127) {
                Display.sprites[14].paintFrame(g, 3, extraX, extraY, 0);

                Display.sprites[14].paintFrame(g, 4, extraX2, extraY2, 0);
            }
            if (!painted) {
                regionCount += 4;
                layoutButtons(hasUpArrow, hasDownArrow, true, true);
            }
        } else if (!painted) {
            regionCount += 4;
            layoutButtons(hasUpArrow, hasDownArrow, false, false);
        }

        // painted is set last, after the footer has also registered its regions, so this pass is
        // the only one that builds them until it is cleared again.
        drawFooter(g);
        painted = true;
    }

    /**
     * Draws a horizontal bar from x to x+trackWidth centred on y, from frames 10 to 12 when top is
     * set and 13 to 15 otherwise. The middle is tiled with the capRight frame, rounding the tile
     * count up, and the last tile sits flush against the right end. With trackWidth 210, capWidth
     * 8 and fillWidth 20, 194/20 rounds up to 10 tiles: nine from x+8 and one at x+182.
     */
    static void drawScrollBar(Graphics g, int y, int x, int trackWidth, boolean top) {
        int capLeft;

        int capRight;

        int fillSprite;

        if (top) {
            capLeft = 10;
            fillSprite = 11;
            capRight = 12;
        } else {
            capLeft = 13;
            fillSprite = 14;
            capRight = 15;
        }

        int trackHeight = Display.sprites[14].heights[capRight];
        int fillWidth = Display.sprites[14].widths[capRight];
        int capWidth = Display.sprites[14].widths[capLeft];
        int fillY = y - trackHeight / 2;
        int segmentCount = (trackWidth - (capWidth << 1)) / fillWidth;

        if ((trackWidth - (capWidth << 1)) % fillWidth != 0) {
            segmentCount++;
        }
        Display.sprites[14].paintFrame(g, capLeft, x, fillY, 0);

        int fillStartX = x + capWidth;
        for (int i = 0; i < segmentCount - 1; i++) {
            Display.sprites[14].paintFrame(g, capRight, fillStartX, fillY, 0);

            fillStartX += fillWidth;
        }
        Display.sprites[14].paintFrame(g, capRight, x + trackWidth - capWidth - fillWidth, fillY, 0);

        Display.sprites[14].paintFrame(g, fillSprite, x + trackWidth - capWidth, fillY, 0);
    }

    /**
     * Fills a black box and decorates its edges; the parameters are used as x (radius), y
     * (innerX), width (innerY) and height (innerWidth). Frames 19, 20, 22 and 21 go at the
     * top-left, top-right, bottom-left and bottom-right corners, and lines one pixel outside each
     * edge join the corners, shortened by the corner frame sizes.
     */
    static void drawFrame(Graphics g, int radius, int innerX, int innerY,
                          int innerWidth) {
        g.setColor(0);
        g.fillRect(radius, innerX, innerY, innerWidth);
        Display.sprites[14].paintFrame(g, 19, radius, innerX, 0);
        Display.sprites[14].paintFrame(g, 20, radius + innerY, innerX, 0);
        Display.sprites[14].paintFrame(g, 22, radius, innerX + innerWidth, 0);
        Display.sprites[14].paintFrame(g, 21, radius + innerY, innerX + innerWidth, 0);

        g.setColor(10723748);
        int insetLeft = radius - Display.sprites[14].frameWidth(19) + Display.sprites[14].widths[19];
        int insetRight = radius + innerY - Display.sprites[14].frameWidth(20);
        g.drawLine(insetLeft, innerX - 1, insetRight, innerX - 1);
        g.drawLine(insetLeft, innerX + innerWidth, insetRight, innerX + innerWidth);

        int insetTop = innerX - Display.sprites[14].frameHeight(19) + Display.sprites[14].heights[19];
        int insetBottom = innerX + innerWidth - Display.sprites[14].frameHeight(22);
        g.drawLine(radius - 1, insetTop, radius - 1, insetBottom);
        g.drawLine(radius + innerY, insetTop, radius + innerY, insetBottom);
    }

    /**
     * Measures row index of an icon list: itemTextHeight is the main text's line count in font
     * size 1 and subItemHeight that of the second-line text in size 0 (0 without one), each times
     * Display.charWidth and wrapped to contentWidth minus icon width minus 5. It returns true when
     * the taller of text and icon plus 5 ends above contentX+itemHeight, counting from the current
     * itemY.
     */
    private static boolean fitsItem(int index) {
        int iconFrame = Display.settingEnabled[index] ? index : 10;
        int iconW = Display.sprites[440].widths[iconFrame];
        int iconH = Display.sprites[440].heights[iconFrame];

        int maxW = contentWidth - iconW - 5;
        Display.setFontFace(0);
        Display.setFontSize(1);

        itemTextHeight = Display.countLines(itemIds[(index + 1)], maxW) * Display.charWidth;
        if (itemActions[index] > 0) {
            Display.setFontFace(0);
            Display.setFontSize(0);
            subItemHeight = Display.countLines(itemActions[index], maxW) * Display.charWidth;
        } else {
            subItemHeight = 0;
        }

        if (iconH < itemTextHeight + subItemHeight) {
            if (itemY + itemTextHeight + subItemHeight + 5 < contentX + itemHeight) {
                return true;
            }
            return false;
        }

        if (itemY + iconH + 5 < contentX + itemHeight) {
            return true;
        }
        return false;
    }

    /**
     * Draws row index+1 of itemRows as a framed two-line entry: the first line holds columns 0 and
     * 1 in a nameWidth-wide cell and column 3 beside it; the second holds one value per table
     * column, or column 2 alone when the table has none. Indexes at or beyond itemCount are
     * ignored.
     */
    private static void drawItem(Graphics g, int index, int startX) {
        if (index >= itemCount) {
            return;
        }

        if (index == firstVisible)
            itemY = contentX;
        int maxW = contentWidth - 5;
        // Called only to set both line heights to one line each; its result is ignored.
        fitsSubItem();
        int rowH = itemTextHeight + subItemHeight;

        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);

        int frameY = itemY;
        itemY += 2;
        drawFrame(g, 15, frameY, Display.screenWidth - 30, rowH + 5);

        Display.setFontFace(0);
        Display.setFontSize(1);

        int currentX = startX;
        Display.drawWrapped(g,
                Display.wrapText(new StringBuffer().append(itemRows[(index + 1)][0]).append(itemRows[(index + 1)][1]).toString()),
                currentX, itemY, nameWidth, itemTextHeight, 0, 10);

        Display.drawWrapped(g, Display.wrapText(new StringBuffer().append(" ").append(itemRows[(index + 1)][3]).toString()),
                currentX + nameWidth, itemY, maxW - nameWidth, itemTextHeight, 0, 6);

        itemY += itemTextHeight;
        Display.setFontFace(0);
        Display.setFontSize(0);

        if (Display.itemCounts[selectedItem] > 0) {
            for (int j = 0; j < Display.itemCounts[selectedItem]; j++) {
                String text = itemRows[(index + 1)][(j + 4)];
                // Numbers are shortened to one truncated digit after a comma: 1234567 becomes 1,2M
                // and 4560 becomes 4,5K; values below 1000 stay as they are, and text that does
                // not parse as an integer is shown unchanged.
                try {
                    int val = Integer.parseInt(text);
                    if (val >= 1000000)
                        text = new StringBuffer().append("").append(val / 1000000).append(",").append(val % 1000000 / 100000).append("M").toString();
                    else if (val >= 1000)
                        text = new StringBuffer().append("").append(val / 1000).append(",").append(val % 1000 / 100).append("K").toString();
                    else {
                        text = new StringBuffer().append("").append(val).toString();
                    }
                } catch (Exception e) {
                }

                Display.drawWrapped(g, Display.wrapText(text),
                        currentX, itemY, columnWidth, subItemHeight, 0, 10);

                currentX += columnWidth;
            }
            itemY += subItemHeight;
        } else {
            // Without columns, column 2 is shown alone in one cell, which layout has made
            // contentWidth-5 wide.
            String text = itemRows[(index + 1)][2];
            try {
                int val = Integer.parseInt(text);
                if (val >= 1000000)
                    text = new StringBuffer().append("").append(val / 1000000).append(",").append(val % 1000000 / 100000).append("M").toString();
                else if (val >= 1000)
                    text = new StringBuffer().append("").append(val / 1000).append(",").append(val % 1000 / 100).append("K").toString();
                else {
                    text = new StringBuffer().append("").append(val).toString();
                }
            } catch (Exception e) {
            }
            Display.drawWrapped(g, Display.wrapText(text),
                    currentX, itemY, columnWidth, subItemHeight, 0, 10);
            itemY += subItemHeight;
        }
        itemY += 7;
    }

    /**
     * Table rows always take one line of main text and one of values, each Display.charWidth high
     * in font size 0; returns true when such a row plus 5 pixels ends above contentX+itemHeight,
     * counting from the current itemY.
     */
    private static boolean fitsSubItem() {
        Display.setFontFace(0);
        Display.setFontSize(0);
        itemTextHeight = Display.charWidth;

        Display.setFontFace(0);
        Display.setFontSize(0);
        subItemHeight = Display.charWidth;
        if (itemY + itemTextHeight + subItemHeight + 5 < contentX + itemHeight) {
            return true;
        }
        return false;
    }

    /**
     * Handles one step of input and background work: touch regions become key bits, the current
     * kind handles scrolling, selection, table switching or text entry, finished waits choose the
     * next state, and the footer keys run handleSelect or handleBack.
     */
    static void update() {
        // A pending send is flushed once 500 ms have passed since Display.sendTime.
        if ((Display.pendingSend) && (System.currentTimeMillis() - Display.sendTime >= 500L)) {
            Display.flushSend();
            Display.pendingSend = false;
        }

        // For keyState 3 the scroll bits go to setKeys first, then every region containing the
        // touch point is acted on, not just the first, and turned into key bits through
        // Display.pressKeys; any hit also forces a body redraw. Row actions 0 and 8 first move the
        // highlight to firstVisible plus the region index.
        if (Display.keyState == 3) {
            Display.setKeys(131072L, 131072L);
            Display.setKeys(262144L, 262144L);

            for (int i = 0; i < regionCount; i++) {
                if (hitTest(i)) {
                    switch (touchRegions[i][4]) {
                        case 0:
                            selectedRow = (firstVisible + i);
                            Display.pressKeys(20480L, 20480L);
                            break;
                        case 1:
                            Display.pressKeys(4096L, 4096L);
                            break;
                        case 2:
                            Display.pressKeys(532480L, 532480L);
                            break;
                        case 5:
                            Display.pressKeys(32768L, 32768L);
                            break;
                        case 6:
                            Display.pressKeys(65536L, 65536L);
                            break;
                        case 8:
                            selectedRow = (firstVisible + i);
                            Display.pressKeys(32768L, 32768L);
                            break;
                        case 9:
                            Display.pressKeys(1L, 1L);
                    }

                    dirtyFlags |= 63;
                }

            }

        } else if ((Display.keyState == 1) || (Display.keyState == 2)) {
            boolean scrolling = false;
            for (int i = 0; i < regionCount; i++) {
                if (hitTest(i)) {
                    switch (touchRegions[i][4]) {
                        case 3://up arrow
                            scrolling = true;
                            if (!Display.isHeld(131072L, 131072L)) {
                                Display.releaseKeys(131072L, 131072L);
                            }
                            break;
                        case 4://down arrow
                            scrolling = true;
                            if (!Display.isHeld(262144L, 262144L)) {
                                Display.releaseKeys(262144L, 262144L);
                            }
                            break;
                        case 0:
                        case 8:
                            selectedRow = (firstVisible + i);
                            dirtyFlags |= 63;
                    }
                }
            }
            if (!scrolling) {
                Display.setKeys(131072L, 131072L);
                Display.setKeys(262144L, 262144L);
            }
        }

        // Bit 4 of Display.commandFlags is cleared during the waits of states 11, 24 and 13 (-5
        // has every bit set except 4) and set in every other state.
        if ((state == 11) || (state == 24) || (state == 13))
            Display.commandFlags &= -5;
        else {
            Display.commandFlags |= 4;
        }

        switch (kind) {
            // In a table, the two side keys step selectedItem through 0 to 4 with wraparound and
            // rebuild the state; when neither is pressed, control falls through into the row
            // scrolling of kind 3.
            case 4:
                if (Display.wasPressed(65536L, 65536L)) {
                    selectedItem += 1;
                    if (selectedItem >= 5) {
                        selectedItem = 0;
                    }
                    setState(state);
                    break;
                } else if (Display.wasPressed(32768L, 32768L)) {
                    selectedItem -= 1;
                    if (selectedItem < 0) {
                        selectedItem = 4;
                    }
                    setState(state);
                    break;
                }
            // Icon lists and tables scroll by whole rows: firstVisible moves by one only while
            // more rows remain below or above, and updateScroll then recomputes lastVisible and
            // the arrows.
            case 3:
                if (Display.wasPressed(262144L, 262144L)) {
                    if (lastVisible < itemCount - 1) {
                        dirtyFlags |= 63;
                        firstVisible += 1;
                        updateScroll();
                    }
                } else if (Display.wasPressed(131072L, 131072L)) {
                    if (firstVisible > 0) {
                        dirtyFlags |= 63;
                        firstVisible -= 1;
                        updateScroll();
                    }
                }
                break;
            case 1:
                // Scrolling text moves scrollX by one line, kept within 0 to scrollMax.
                if (Display.wasPressed(262144L, 262144L)) {
                    if (scrollX < scrollMax) {
                        scrollX += 1;
                        updateScroll();
                        dirtyFlags |= 127;
                    }
                } else if (Display.wasPressed(131072L, 131072L)) {
                    if (scrollX > 0) {
                        scrollX -= 1;
                        updateScroll();
                        dirtyFlags |= 127;
                    }
                }
                switch (state) {
                    case 24:
                    case 11:
                    case 13:
                        // The wait is timed from the first update in which it is seen; after one
                        // minute the worker is stopped and both cancel flags are set.
                        if (timeoutStart == 0L) {
                            timeoutStart = System.currentTimeMillis();
                        }
                        if (System.currentTimeMillis() - timeoutStart > 60000L) {
                            Display.commandFlags |= 4;
                            cancelled = true;
                            waiting = true;
                            Display.worker.stop();
                        }
                        // A wait state is fully redrawn on every update.
                        dirtyFlags |= 255;
                        // Completion is found by polling: once loadThread has ended it is joined
                        // and released, and Display.resultCode selects the outcome.
                        if ((Display.loadThread != null) && (!Display.loadThread.isAlive())) {
                            timeoutStart = 0L;
                            waiting = false;
                            try {
                                Display.loadThread.join();
                            } catch (Exception e) {
                            }
                            Display.loadThread = null;
                            Display.commandFlags |= 4;
                            // On success the first matching Display.hasAction flag, in the order
                            // 4, 1, 3, 8, 2, 13, chooses the next screen, and most of them unwind
                            // history to state 2 first so back returns there; flag 1 copies the
                            // typed name and password into Display, marks the user logged in and
                            // saves them to record 1.
                            if (Display.resultCode == 0) {
                                if (Display.hasAction(4)) {
                                    popStatesTo(2);
                                    pushState();
                                    setState(16);
                                } else if (Display.hasAction(1)) {
                                    dirtyFlags |= 255;
                                    Display.savedName = nameInput;
                                    Display.savedPassword = passwordInput;
                                    Display.loggedIn = true;
                                    saveSettings();
                                    if (mode == 0) {
                                        setState(22);
                                    } else {
                                        popStatesTo(2);
                                    }
                                } else if (Display.hasAction(3)) {
                                    popStatesTo(2);
                                    pushState();
                                    setState(15);
                                } else if (Display.hasAction(8)) {
                                    popStatesTo(2);
                                    pushState();
                                    setState(1);
                                } else if (Display.hasAction(2)) {
                                    dirtyFlags |= 255;
                                    Display.loggedIn = false;
                                    popStatesTo(2);
                                } else if (Display.hasAction(13)) {
                                    if (mode == 2) {
                                        pushState();
                                        setState(22);
                                    }
                                } else {
                                    popStatesTo(2);
                                }
                                // Flag 6 also resets progress, clears the five unlocked flags and
                                // writes the cleared progress to record 2.
                                if (Display.hasAction(6)) {
                                    Display.resetProgress();
                                    Display.hasSaved = false;
                                    for (int i = 0; i < 5; i++)
                                        Display.unlocked[i] = false;
                                    saveProgress();
                                }
                            } else {
                                // On failure state 23 shows a message chosen from resultCode: with
                                // no Session.ownerList, -2 gives 1538 and any other code 1485;
                                // otherwise -1 gives 1485 and other codes are looked up in
                                // errorCodes.
                                if (Display.hasAction(6)) {
                                    Display.clearSession();
                                }
                                setState(23);

                                int resultId = 1483;
                                if (Session.ownerList == null) {
                                    if (Display.resultCode == -2) {
                                        resultId = 1538;
                                    } else {
                                        resultId = 1485;
                                    }
                                } else if (Display.resultCode == -1) {
                                    resultId = 1485;
                                } else {
                                    int code = Display.resultCode;
                                    for (int i = 0; i < errorCodes.length; i++) {
                                        if (errorCodes[i][0] == code) {
                                            resultId = errorCodes[i][1];
                                            break;
                                        }
                                    }
                                    if (resultId == 1483) {
                                        Display.logEvent(23, new StringBuffer().append("").append(Display.resultCode).toString());
                                    }
                                }
                                // Set after setState(23), which would otherwise reset wrappedText
                                // to empty text.
                                wrappedText = Display.loadText(resultId);
                                Session.active = false;
                            }
                        }
                        break;
                    case 23:
                        dirtyFlags |= 255;
                }
                break;
            case 2:
                TextEntry.handleKey();
                break;
            case 0:
                // Moving the highlight repaints only the affected rows (mask 3) unless the window
                // scrolled, which needs a body redraw (mask 63); at either end of the list nothing
                // happens.
                if (Display.wasPressed(262144L, 262144L)) {
                    if (selectedRow < itemCount - 1) {
                        selectedRow++;
                        int previousFirst = firstVisible;
                        updateScroll();
                        if (previousFirst != firstVisible) {
                            dirtyFlags |= 63;
                            break;
                        }
                        dirtyFlags |= 3;
                    }
                    break;
                }
                if (Display.wasPressed(131072L, 131072L)) {
                    if (selectedRow > 0) {
                        selectedRow--;
                        int previousFirst = firstVisible;
                        updateScroll();
                        if (previousFirst != firstVisible) {
                            dirtyFlags |= 63;
                            break;
                        }
                        dirtyFlags |= 3;
                    }
                    break;
                }
                // On the row with id 1466 either side key or the select bits flip toggleOn and
                // play the matching sound; in state 3 that row's action is 100, so the select
                // press that also reaches handleSelect does nothing more.
                if (itemIds[selectedRow + 1] == 1466 && (Display.wasPressed(32768L, 32768L)
                        || Display.wasPressed(65536L, 65536L) || Display.wasPressed(20480L, 20480L))) {
                    dirtyFlags |= 2;
                    toggleOn = !toggleOn;
                    Display.playSound(16, toggleOn ? 129 : 130);
                }
                break;
        }

        // A label id of 154 disables its key, and when both keys are pressed in one update select
        // is handled and back is not.
        if ((leftLabel != 154) && (Display.wasPressed(20480L, 20480L)))
            handleSelect();
        else if ((rightLabel != 154) && (Display.wasPressed(532480L, 532480L))) {
            handleBack();
        }
        // On a restart the regions are rebuilt and the body redrawn on the next paint.
        if (Display.shouldRestart()) {
            painted = false;
            regionCount = 0;
            dirtyFlags |= 63;
        }
    }

    /**
     * Recomputes the visible window and whether the up and down arrows show. Icon lists and tables
     * measure rows from firstVisible down and keep the last one that fits as lastVisible; the
     * other kinds keep selectedRow inside a window of visibleCount rows.
     */
    private static void updateScroll() {
        if ((kind == 3) || (kind == 4)) {
            itemY = contentX;
            // Each row that fits advances itemY by its height plus 5, and by 5 more for every row
            // after the first; for icon rows that height is the larger of frame 10's height and
            // the two text heights.
            for (int i = firstVisible; i < itemCount; i++) {
                int h;
                if (kind == 3 && fitsItem(i)) {
                    lastVisible = i;
                    h = Display.sprites[440].heights[10];
                    if (h > itemTextHeight + subItemHeight) {
                        itemY += h + 5;
                        if (firstVisible != i)
                            itemY += 5;
                    } else {
                        itemY += itemTextHeight + subItemHeight + 5;
                        if (firstVisible != i)
                            itemY += 5;
                    }
                } else {
                    if (kind != 4 || !fitsSubItem()) {
                        break;
                    }
                    lastVisible = i;
                    itemY += itemTextHeight + subItemHeight + 5;
                    if (firstVisible != i)
                        itemY += 5;
                }
            }
        } else {
            // With itemCount 5 and visibleCount 3, moving selectedRow to 4 gives firstVisible 2
            // and lastVisible 4; with itemCount 2 the window is clamped to rows 0 and 1.
            if (selectedRow >= firstVisible + visibleCount) {
                firstVisible = (selectedRow - visibleCount + 1);
            } else {
                if (selectedRow < firstVisible) {
                    firstVisible = selectedRow;
                }
            }
            lastVisible = (firstVisible + visibleCount - 1);
            if (lastVisible > itemCount - 1) {
                firstVisible = (itemCount - visibleCount);
                if (firstVisible < 0) {
                    firstVisible = 0;
                }
                lastVisible = (itemCount - 1);
            }
        }
        // The up arrow shows while rows or text lines are hidden above, the down arrow while more
        // remain below.
        if ((firstVisible <= 0) && (scrollX <= 0))
            hasUpArrow = false;
        else
            hasUpArrow = true;
        if ((lastVisible >= itemCount - 1) && (scrollX >= scrollMax))
            hasDownArrow = false;
        else
            hasDownArrow = true;
    }

    /**
     * Saves the current state, highlight and window; callers push before setState so that popState
     * can return.
     */
    private static void pushState() {
        historyTop += 1;
        historyStack[historyTop][0] = state;
        historyStack[historyTop][1] = selectedRow;
        historyStack[historyTop][2] = firstVisible;
    }

    /**
     * setState runs first because it resets selectedRow and firstVisible; the saved values are
     * written over them afterwards, and updateScroll recomputes lastVisible and the arrows. With
     * an empty history nothing happens.
     */
    private static void popState() {
        if (historyTop >= 0) {
            setState(historyStack[historyTop][0]);
            selectedRow = historyStack[historyTop][1];
            firstVisible = historyStack[historyTop][2];
            updateScroll();
            historyStack[historyTop][0] = 0;
            historyStack[historyTop][1] = 0;
            historyStack[historyTop][2] = 0;
            historyTop -= 1;
        }
    }

    /**
     * Discards history entries until one equals target and enters that state with a fresh
     * highlight; if none matches, the stack ends empty and the current state stays.
     */
    private static void popStatesTo(int target) {
        while (historyTop >= 0) {
            int h = historyStack[historyTop][0];
            historyTop -= 1;
            if (h == target) {
                setState(h);
                return;
            }
        }
    }

    /**
     * Runs the highlighted item's action; states 15, 10 and 16 use 118, 124 and 113 instead of the
     * row's action.
     */
    private static void handleSelect() {
        int stateCode;

        if (state == 15) {
            stateCode = 118;
        } else if (state == 10) {
            stateCode = 124;
        } else if (state == 16) {
            stateCode = 113;
        } else {
            stateCode = itemActions[selectedRow];
        }

        switch (stateCode) {
            // Code 9 clears listInput and falls through into the default case, entering state 9
            // with an empty list field.
            case 9:
                listInput = "";
            // Any code not named below is taken as a state number: the current state is pushed and
            // the new one entered.
            default:
                pushState();
                setState(stateCode);
                return;
            // Codes 101 and 102 push the current state, show a wait state (24 or 11) and then call
            // Display.openSettings or Display.openHelp.
            case 101:
                pushState();
                setState(24);
                Display.openSettings();
                return;
            case 102:
                pushState();
                setState(11);
                Display.openHelp();
                return;
            // A list text shorter than 3 characters, empty or null shows state 19 instead of being
            // sent through Display.submitName.
            case 111:
                if ((listInput == null) || (listInput.compareTo("") == 0) || (listInput.length() < 3)) {
                    pushState();
                    setState(19);
                    return;
                }
                pushState();
                setState(11);
                Display.submitName(listInput);
                return;
            // Entry states store the text taken from TextEntry in their field and go back to the
            // state that opened them.
            case 106:
                nameInput = TextEntry.takeInput();
                handleBack();
                return;
            case 107:
                passwordInput = TextEntry.takeInput();
                handleBack();
                return;
            case 109:
                secondaryInput = TextEntry.takeInput();
                handleBack();
                return;
            case 113:
                handleBack();
                return;
            case 116:
                listInput = TextEntry.takeInput();
                handleBack();
                return;
            // Checks run in order: name of at least 3 characters (else state 19), password of at
            // least 4 (else 20) and, in state 18, secondary text of at least 4 (else 21). State 18
            // then goes to state 10, where selecting runs 124; any other state pushes itself,
            // shows wait state 11 and calls Display.login.
            case 105:
                if ((nameInput == null) || (nameInput.compareTo("") == 0) || (nameInput.length() < 3)) {
                    pushState();
                    setState(19);
                } else if ((passwordInput == null) || (passwordInput.compareTo("") == 0) || (passwordInput.length() < 4)) {
                    pushState();
                    setState(20);
                } else if ((state == 18) && ((secondaryInput == null) || (secondaryInput.compareTo("") == 0) || (secondaryInput.length() < 4))) {
                    pushState();
                    setState(21);
                } else {
                    if (state == 18) {
                        pushState();
                        setState(10);
                    } else {
                        pushState();
                        setState(11);
                        Display.login(nameInput, passwordInput);
                    }
                }
                return;
            case 119:
                popStatesTo(2);
                return;
            case 100:
                return;
            // In mode 1 this returns to state 1 when the top of history is state 1, and to state 2
            // otherwise; in modes 0 and 2 it leaves the screen.
            case 122:
                if ((mode != 0) && (mode != 2)) {
                    int prevState = historyTop >= 0 ? historyStack[historyTop][0] : -1;
                    if (prevState == 1)
                        popStatesTo(1);
                    else {
                        popStatesTo(2);
                    }
                } else {
                    exitToMenu();
                }
                return;
            // The wait state replaces state 10 without a push, so a later back press skips over
            // state 10.
            case 124:
                setState(11);
                Display.createAccount(nameInput, passwordInput, secondaryInput);
                return;
            // After unwinding to state 2, states 2 and 4 are pushed in turn, so back from the
            // login wait returns to state 4 and back from there to state 2.
            case 118:
                popStatesTo(2);
                pushState();
                setState(4);
                pushState();
                setState(11);
                Display.login(nameInput, passwordInput);
        }
    }

    /**
     * Leaves the current state: cancels a running wait if needed, then returns to an earlier state
     * or ends the screen depending on mode and state.
     */
    private static void handleBack() {
        timeoutStart = 0L;
        painted = false;
        regionCount = 0;
        // Leaving wait state 11 or 13 stops the worker and blocks on loadThread.join before
        // continuing; an exception from the join is ignored.
        if ((state == 11) || (state == 13)) {
            Display.commandFlags |= 4;
            cancelled = true;
            waiting = true;
            Display.worker.stop();
            Display.loading = false;

            try {
                Display.loadThread.join();
            } catch (Exception e) {
            }
            waiting = false;
        }
        // In mode 0 a result message returns to the previous state or to state 3, and in mode 2 it
        // ends the screen; states 2 and 3, and every state in mode 2, end the screen; in mode 0
        // after an automatic login or from state 15 history is dropped and state 3 shown;
        // otherwise the previous state is restored.
        if ((mode == 0) && (state == 23)) {
            if (historyTop >= 0)
                popState();
            else
                setState(3);
            Display.commandFlags |= 4;
        } else if ((mode == 2) && (state == 23)) {
            exitToMenu();
            Display.commandFlags |= 4;
        } else if ((state == 2) || (state == 3))
            exitToMenu();
        else if (mode == 2) {
            exitToMenu();
        } else if ((mode == 0) && ((autoStart) || (state == 15))) {
            historyTop = -1;
            setState(3);
        } else
            popState();
    }

    /**
     * Releases cached data and both sprite sets, saves settings, clears running and signals
     * Display to leave through setResult with 32768 and -1, nextScreen -1 and bit 1 of menuFlags.
     */
    private static void exitToMenu() {
        Display.pendingSend = false;
        Display.titleText = null;
        Display.menuData = null;
        Display.cacheB = null;
        saveSettings();
        touchRegions = null;
        running = false;
        Display.exitRequested = true;
        Display.setResult(32768, -1);
        Display.sprites[440] = null;
        Display.sprites[14] = null;
        System.gc();
        Display.nextScreen = -1;
        Display.menuFlags |= 1;
    }

    /**
     * Computes the geometry for the current kind: title band, where rows start, how many rows fit,
     * content width, scroll limits and arrow positions; it then refreshes the window through
     * updateScroll and makes the next paint rebuild the touch regions.
     */
    static void layout() {
        narrowScreen = Display.screenHeight < Display.screenWidth;
        Display.setFontFace(0);
        Display.setFontSize(0);

        int contentTop;
        if (narrowScreen)
            contentTop = Display.sprites[14].heights[0] + 5;
        else {
            contentTop = Display.sprites[14].heights[0] + 15;
        }
        listTop = contentTop;
        // The bottom 62 pixels are left for the footer buttons, whose touch regions
        // layoutScrollButtons makes 62 pixels high.
        listHeight = (Display.screenHeight - 62 - contentTop);

        detailHeight = 0;

        // The title band is at least as high as frame 9 (the header bar tile) and, for tables, at
        // least as high as frame 4 so the side arrows fit; cases 0 to 3 fall through to the shared
        // minimum.
        if (itemIds[0] != 154) {
            int titleId = itemIds[0];
            Display.setFontFace(0);
            Display.setFontSize(0);
            int height = 0;
            int lines = 0;
            int minHeight = Display.sprites[14].heights[9];
            if (titleId != 154) {
                lines = Display.countLines(titleId, Display.screenWidth);
            }
            int result;
            switch (kind) {
                case 0:
                case 1:
                case 2:
                case 3:
                    height = 0 + lines * Display.charWidth;
                default:
                    if (height < minHeight) {
                        height = minHeight;
                    }
                    result = height;
                    break;
                case 4:
                    height = 0 + lines * Display.charWidth;
                    if (height < minHeight) {
                        height = minHeight;
                    }
                    if (height < Display.sprites[14].heights[4]) {
                        result = Display.sprites[14].heights[4];
                        break;
                    }
                    result = height;
                    break;
            }
            detailHeight = result;
        }
        // listBottom is the height left for rows under the title and listY is where they start;
        // kinds 0, 1, 3 and 4 adjust both below.
        listBottom = listHeight - detailHeight;
        listY = listTop + detailHeight;
        int rowsHeight = itemHeight = rowHeight();
        switch (kind) {
            // With listHeight 200, rows 30 high, itemCount 8 and footerHeight 20, visibleCount
            // starts at 6 and rowsHeight 5*35+30 = 205; reserving arrow space cuts listBottom (say
            // 160) by 35 to 125, and the loop drops rows until 3 rows of 100 pixels fit.
            case 0:
                visibleCount = listHeight / itemHeight;
                if (visibleCount >= itemCount) {
                    visibleCount = itemCount;
                }
                rowsHeight = (visibleCount - 1) * (itemHeight + 5) + itemHeight;
                // When rows overflow or some are hidden, space is reserved for the up and down
                // arrows: listY moves down by one arrow height plus 5 and listBottom shrinks by
                // two arrow heights minus 5.
                if (rowsHeight > listBottom || visibleCount < itemCount) {
                    listBottom -= 2 * footerHeight() - 5;
                    listY += footerHeight() + 5;
                }
                for (; visibleCount > 1 && rowsHeight > listBottom; rowsHeight -= itemHeight + 5) {
                    visibleCount--;
                }
                break;
            case 1:
                visibleCount = 1;
                rowsHeight = itemHeight;
                break;
            case 2:
                TextEntry.refresh();
                break;
            // The rows area starts below the up arrow and stops 15 pixels plus one arrow height
            // above the screen bottom, leaving room for the down arrow.
            case 3:
            case 4: {
                listY += footerHeight() + 5;
                int available = Display.screenHeight - listY - 15 - footerHeight();
                listBottom = available;
                rowsHeight = available;
                itemHeight = available;
                break;
            }
        }
        // contentX centres the rows inside listBottom; for kinds 3 and 4 the two are equal, so
        // rows start at listY.
        contentX = listY + (listBottom - rowsHeight >> 1);
        switch (kind) {
            case 1:
                contentWidth = Display.screenWidth - 20;
                break;
            case 2:
                contentWidth = Display.screenWidth - 10;
                break;
            case 3:
            case 4:
                contentWidth = Display.screenWidth - 35;
                break;
        }
        scrollX = 0;
        scrollMax = 0;
        switch (kind) {
            // With 150 pixels and charWidth 15, 10 lines fit; a 14-line text reserves two arrow
            // heights of 20, leaving 110 pixels and 7 lines, so scrollMax is 7.
            case 1: {
                int visibleLines = rowsHeight / Display.charWidth;
                int lineCount = Display.countTextLines(wrappedText, contentWidth);
                if (lineCount > visibleLines) {
                    contentX += footerHeight();
                    int reduced = rowsHeight - (footerHeight() << 1);
                    itemHeight = reduced;
                    listBottom = reduced;
                    visibleLines = reduced / Display.charWidth;
                }
                scrollMax = lineCount - visibleLines;
                break;
            }
            // columnWidth splits contentWidth-5 evenly, so 205 pixels over 3 columns gives 68. The
            // header row is as tall as the most lines any column title needs, times charWidth,
            // plus 5, and is left out for a single column.
            case 4: {
                Display.setFontFace(0);
                Display.setFontSize(0);
                if (Display.itemCounts[selectedItem] > 0) {
                    columnWidth = (contentWidth - 5) / Display.itemCounts[selectedItem];
                } else {
                    columnWidth = contentWidth - 5;
                }
                int headerH;
                if (Display.itemCounts[selectedItem] == 1) {
                    headerH = 0;
                } else {
                    Display.setFontFace(0);
                    Display.setFontSize(0);
                    int result = 0;
                    int lines = 0;
                    int maxLines = 0;
                    for (int i = 1; i <= Display.itemCounts[selectedItem]; i++) {
                        int id = Display.itemIdRows[selectedItem][i];
                        if (id != 154) {
                            lines = Display.countLines(id, columnWidth);
                        }
                        if (lines > maxLines) {
                            maxLines = lines;
                        }
                    }
                    if (maxLines > 0) {
                        result = maxLines * Display.charWidth + 5;
                    }
                    headerH = result;
                }
                extraColumnWidth = headerH;
                int remaining = rowsHeight - extraColumnWidth;
                contentX += extraColumnWidth;
                itemHeight = remaining;
                break;
            }
        }
        updateScroll();
        // The up arrow sits under the title band, one frame 2 height plus 5 down; the down arrow
        // sits 10 pixels above the screen bottom, except for text, where it sits at the bottom of
        // the list area.
        switch (kind) {
            case 0:
            case 3:
                iconX = Display.screenWidth >> 1;
                iconY = listTop + detailHeight + Display.sprites[14].heights[2] + 5;
                iconCenterX = Display.screenWidth >> 1;
                maxY = Display.screenHeight - 10;
                break;
            case 1:
                iconX = Display.screenWidth >> 1;
                iconY = listTop + detailHeight + Display.sprites[14].heights[2] + 5;
                iconCenterX = Display.screenWidth >> 1;
                maxY = listTop + listHeight;
                break;
            case 4:
                iconX = Display.screenWidth >> 1;
                iconY = listTop + detailHeight + Display.sprites[14].heights[2] + 5;
                iconCenterX = Display.screenWidth >> 1;
                maxY = Display.screenHeight - 10;
                extraX = Display.sprites[14].widths[3] + 15;
                extraY = listTop + detailHeight / 2;
                extraX2 = Display.screenWidth - Display.sprites[14].widths[4] - 15;
                extraY2 = listTop + detailHeight / 2;
                break;
        }
        // A left label of 154 or 135 gets no drawn button; a right label gets one unless it is
        // 154.
        hasLeftAction = leftLabel != 154 && leftLabel != 135;
        hasRightAction = rightLabel != 154;
        painted = false;
        regionCount = 0;
    }

    /**
     * List rows are as tall as frame 15 plus 5; text and entry kinds use the whole rows area, and
     * the other kinds the itemHeight set by layout.
     */
    private static int rowHeight() {
        switch (kind) {
            case 0:
                return Display.sprites[14].heights[15] + 5;
            case 1:
            case 2:
                return listBottom;
            default:
                return itemHeight;
        }
    }

    /**
     * Space taken by one scroll arrow: the height of frame 1 plus 5.
     */
    static int footerHeight() {
        return 5 + Display.sprites[14].heights[1];
    }

    /**
     * Draws a footer button from frame 16, width/repeat+1 frame 18 tiles and frame 17, placed
     * right-aligned at x when leftAligned is false, and returns its centre. With width 50, tiles
     * of 8 and caps of 6, 7 tiles make the button 68 wide, so right-aligned at 230 it starts at
     * 162 and its centre is 196.
     */
    private static int drawArrowRow(Graphics g, int x, int y, int width,
                                    boolean leftAligned) {
        int repeat = Display.sprites[14].widths[18];
        int capLeft = Display.sprites[14].widths[16];
        int fillCount = width / repeat;
        fillCount++;
        int totalWidth = fillCount * repeat + (capLeft << 1);
        if (!leftAligned)
            x -= totalWidth;
        int startX = x;
        Display.sprites[14].paintFrame(g, 16, x, y, 0);
        x += capLeft;
        for (int i = 0; i < fillCount; i++) {
            Display.sprites[14].paintFrame(g, 18, x, y, 0);

            x += repeat;
        }
        Display.sprites[14].paintFrame(g, 17, x + capLeft, y, 0);

        startX += totalWidth / 2;
        return startX;
    }

    /**
     * Buttons are drawn only on a 63 redraw, but their touch regions are registered on the first
     * paint either way; both buttons take the width of the wider label so they match.
     */
    private static void drawFooter(Graphics g) {
        if ((dirtyFlags & 0x3F) != 63) {
            if (!painted) {
                regionCount += 2;
                layoutScrollButtons(hasLeftAction,
                        hasRightAction);
            }
            return;
        }
        Display.setFontFace(0);
        Display.setFontSize(0);
        int length1 = 0;
        int length2 = 0;
        if (hasLeftAction)
            length1 = Display.measureLabel(leftLabel);
        if (hasRightAction)
            length2 = Display.measureLabel(rightLabel);
        if (length1 < length2)
            labelWidth = length2;
        else {
            labelWidth = length1;
        }
        // The buttons sit on the bottom edge, raised by the height of frame 16, and each label is
        // centred on its button's middle.
        int fillCount = Display.sprites[14].heights[16];
        if (hasLeftAction) {
            leftLabelX = drawArrowRow(g, 10,
                    Display.screenHeight - fillCount, labelWidth, true);

            Display.drawLabel(g, leftLabel, leftLabelX, Display.screenHeight -
                    (fillCount >> 1), 3);
        }
        if (hasRightAction) {
            rightLabelX = drawArrowRow(g, Display.screenWidth - 10,
                    Display.screenHeight - fillCount, labelWidth, false);

            Display.drawLabel(g, rightLabel, rightLabelX, Display.screenHeight -
                    (fillCount >> 1), 3);
        }
        if (!painted) {
            regionCount += 2;
            layoutScrollButtons(hasLeftAction,
                    hasRightAction);
        }
    }

    /**
     * Record 1 holds one byte for toggleOn, a length byte and the bytes of Display.savedName, the
     * same for Display.savedPassword, then ten bytes for settingEnabled; a null string is written
     * with length 0. loadSettings reads the same order, and any exception skips the save without
     * notice.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            byte[] bytes = null;
            data.writeByte(toggleOn ? 1 : 0);
            int length;
            if (Display.savedName == null) {
                length = 0;
            } else {
                bytes = Display.savedName.getBytes();
                length = bytes.length;
            }
            data.writeByte(length);
            if (length != 0) {
                for (int i = 0; i < length; i++)
                    data.writeByte(bytes[i]);
            }
            if (Display.savedPassword == null) {
                length = 0;
            } else {
                bytes = Display.savedPassword.getBytes();
                length = bytes.length;
            }
            data.writeByte(length);
            if (length != 0) {
                for (int i = 0; i < length; i++)
                    data.writeByte(bytes[i]);
            }
            for (int i = 0; i < 10; i++) {
                data.writeByte(Display.settingEnabled[i] ? 1 : 0);
            }
            bytes = out.toByteArray();

            RecordStore store = Display.openStore("ProjectNameRMS_OGC");
            store.setRecord(1, bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Record 2 holds itemCounts[i] ints from scoreTable for each of the five tables, then five
     * ints from scores; loadProgress reads them in the same order, so itemCounts must be the same
     * when saving and loading.
     */
    public static void saveProgress() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < Display.itemCounts[i]; j++) {
                    data.writeInt(Display.scoreTable[i][j]);
                }
            }
            for (int i = 0; i < 5; i++) {
                data.writeInt(Display.scores[i]);
            }
            byte[] bytes = out.toByteArray();

            RecordStore store = Display.openStore("ProjectNameRMS_OGC");
            store.setRecord(2, bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads record 1 in the order saveSettings writes it and copies the trimmed name and password
     * into both Display and the entry fields; a zero length clears them. A null record is replaced
     * by saving the current settings, and an exception stops reading and keeps whatever was read
     * before it.
     */
    public static void loadSettings() {
        try {
            RecordStore store = Display.openStore("ProjectNameRMS_OGC");
            byte[] bytes = store.getRecord(1);
            if (bytes != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                DataInputStream data = new DataInputStream(stream);
                toggleOn = data.readByte() != 0;
                byte length;
                if ((length = data.readByte()) != 0) {
                    bytes = new byte[length];
                    data.read(bytes);
                    nameInput = Display.savedName = new String(bytes).trim();
                } else {
                    Display.savedName = null;
                    nameInput = "";
                }
                if ((length = data.readByte()) != 0) {
                    bytes = new byte[length];
                    data.read(bytes);
                    passwordInput = Display.savedPassword = new String(bytes).trim();
                } else {
                    Display.savedPassword = null;
                    passwordInput = "";
                }
                for (int i = 0; i < 10; i++) {
                    Display.settingEnabled[i] = (data.readByte() == 1);
                }
                data.close();
            } else
                saveSettings();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads record 2 in the order saveProgress writes it, or writes the current values when the
     * record is null; exceptions are ignored.
     */
    public static void loadProgress() {
        try {
            RecordStore store = Display.openStore("ProjectNameRMS_OGC");
            byte[] bytes = store.getRecord(2);
            if (bytes != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                DataInputStream data = new DataInputStream(stream);
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < Display.itemCounts[i]; j++) {
                        Display.scoreTable[i][j] = data.readInt();
                    }
                }
                for (int i = 0; i < 5; i++)
                    Display.scores[i] = data.readInt();
            } else {
                saveProgress();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Edges are inclusive, so a region 62 pixels wide accepts 63 positions across.
     */
    private static boolean hitTest(int index) {
        if ((Display.touchX >= touchRegions[index][0]) && (Display.touchX <= touchRegions[index][0] + touchRegions[index][2]) && (Display.touchY >= touchRegions[index][1]) &&
                (Display.touchY <= touchRegions[index][1] + touchRegions[index][3])) {
            return true;
        }
        return false;
    }

    /**
     * Appends a region only while painted is false; within this class, list rows are the only
     * callers.
     */
    static void addTouchRegion(int x, int y, int width, int height, int action) {
        if (painted) {
            return;
        }
        touchRegions[regionCount][0] = x;
        touchRegions[regionCount][2] = width;
        touchRegions[regionCount][1] = y;
        touchRegions[regionCount][3] = height;
        touchRegions[regionCount][4] = action;
        regionCount += 1;
    }

    /**
     * Fills the four slots reserved just before the call (regionCount-4 to regionCount-1) with
     * 62-pixel squares for up, down, left and right, actions 3 to 6, and sets a slot's action to
     * -1 when that arrow is absent.
     */
    public static void layoutButtons(boolean hasUp, boolean hasDown, boolean hasLeft, boolean hasRight) {
        if (hasUp) {
            // For text entry the up square ends one pixel above the middle of the entry box and
            // the down square starts one pixel below it, since their centres are 32 pixels on
            // either side.
            if (kind == 2) {
                int y = contentX + (itemHeight - TextEntry.inputWidth >> 1) +
                        31 + (TextEntry.inputWidth >> 1) - 62 - 1;
                setRegion(iconX, y, regionCount - 4, 3);
            } else {
                // Elsewhere the centre is moved up 31, so the up square ends at iconY and the down
                // square at maxY.
                setRegion(iconX, iconY - 31, regionCount - 4, 3);
            }
        }
        else touchRegions[regionCount - 4][4] = -1;
        if (hasDown) {
            if (kind == 2) {
                int y = contentX + (itemHeight - TextEntry.inputWidth >> 1) +
                        31 + (TextEntry.inputWidth >> 1) + 1;
                setRegion(iconCenterX, y, regionCount - 3, 4);
            } else {
                setRegion(iconCenterX, maxY - 31, regionCount - 3, 4);
            }
        }
        else touchRegions[regionCount - 3][4] = -1;
        if (hasLeft) {
            setRegion(extraX, extraY, regionCount - 2, 5);
        }
        else touchRegions[regionCount - 2][4] = -1;
        if (hasRight) {
            setRegion(extraX2, extraY2, regionCount - 1, 6);
        }
        else touchRegions[regionCount - 1][4] = -1;
    }

    /**
     * Writes a 62 by 62 square centred on (cx, cy) into slot index.
     */
    private static void setRegion(int cx, int cy, int index, int action) {
        int x = cx - 31;
        int y = cy - 31;
        int w = 62;
        int h = 62;

        touchRegions[index][0] = x;
        touchRegions[index][1] = y;
        touchRegions[index][2] = w;
        touchRegions[index][3] = h;
        touchRegions[index][4] = action;
    }

    /**
     * Fills the last two slots, each covering the bottom 62 pixels: the left one from the screen
     * edge to labelWidth past the left button's centre (action 1), the right one from labelWidth
     * before the right button's centre to the other edge (action 2).
     */
    private static void layoutScrollButtons(boolean hasLeft, boolean hasRight) {
        if (hasLeft) {
            touchRegions[(regionCount - 2)][1] = (Display.screenHeight - 62);
            touchRegions[(regionCount - 2)][0] = 0;
            touchRegions[(regionCount - 2)][2] = (leftLabelX + labelWidth);
            touchRegions[(regionCount - 2)][3] = 62;
            touchRegions[(regionCount - 2)][4] = 1;
        } else {
            touchRegions[(regionCount - 2)][4] = -1;
        }
        if (hasRight) {
            touchRegions[(regionCount - 1)][1] = (Display.screenHeight - 62);
            touchRegions[(regionCount - 1)][0] = (rightLabelX - labelWidth);
            touchRegions[(regionCount - 1)][2] = (Display.screenWidth - (rightLabelX - labelWidth));
            touchRegions[(regionCount - 1)][3] = 62;
            touchRegions[(regionCount - 1)][4] = 2;
        } else {
            touchRegions[(regionCount - 1)][4] = -1;
        }
    }
}
