/*
 * Drives a menu system on a J2ME canvas, with nearly all state held in static fields. openMenu
 * builds GridMenu panels from the static menus table or, when a menu's row is null, through
 * buildCustomMenu. Builders set the layout fields (panel bounds, menuKind, itemLabels, icons,
 * selectedIndex) first, and addItemPanel or panel.setup then reads them. pushMenu, goBack,
 * reopenMenu and backTo handle navigation: menuHistory is a stack of menu ids, and
 * selectionHistory keeps one selection stack per panel. Each of them calls openMenu before it
 * updates currentMenuId and currentMenu, then calls setupMenuContent. Portrait and landscape
 * layouts are chosen throughout by testing screenHeight >= screenWidth.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas implements Runnable {
    private static int[] xOffsets = {0, 7};
    private static int[] yOffsets = {0, 442};
    private static int[] valueTable;
    private static String statusText;
    private static boolean soundOn;
    private static byte phase;
    public static int lineHeight;
    private static int frameCounter;
    private static int animTick;
    private static int stateTimer;
    private static BitmapFont currentFont;
    private static int menuDepth;
    private static short[][] texts;
    private static BitmapFont[] fonts;
    private static short[][] entryNames;
    private static Player[] players;
    private static InputStream[] streams;
    private static int[] trackIds;
    private static int gameState;
    private static int nextState;
    private static int keyCode;
    private static int keyHeld;
    private static int keyRepeat;
    private static long[] timestamps;
    private static int elapsedTime;
    private static int frameDelay;
    private static int pointerX;
    private static int pointerY;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean paused;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    static int currentScreen;
    private static int cursorIndex;
    private static int scrollIndex;
    private static int bestScore;
    private static boolean fromGame;
    private static int moneyAmount;
    private static int experience;
    private static String[] alternateNames;
    private static String[] defaultNames;
    private static int[] optionTextIds;
    private static int[] levelValues;
    private static int rankValue;
    private static int pictureIndex;
    private static byte[] slotStates;
    private static byte currentSlot;
    private static byte[] slotLevels;
    private static byte[] slotVariants;
    private static String[] slotNames;
    private static byte[] slotValues;
    private static int[] requiredAmounts;
    private static int[] spentAmounts;
    private static int[] totalAmounts;
    private static boolean extraOptionHidden;
    private static int focusedRow;
    private static int pageIndex;
    private static String[] listLabels;
    private static int[] listIcons;
    private static int[] listIds;
    private static int[] listCounts;
    private static int dialogState;
    private static int dialogTimer;
    private static int dialogIndex;
    private static int helpTopic;
    private static int transitionTimer;
    private static int transitionState;
    /**
     * One row per menu id; a null row means the menu is built in code. Entries 1 to length-3 are
     * item text ids, where bit 0x1000 hides an entry, and the last two entries are the soft-key
     * text ids. Rows are changed in place, so hide flags persist between openings.
     */
    private static short[][] menus;
    /**
     * Icon per menu entry, indexed like the matching menus row, so an icon stays with its entry
     * after hidden entries are dropped.
     */
    private static byte[][] menuIcons;
    private static int[][] textPages;
    private static int[] entryIndices;
    private static int selectedEntry;
    private static short[] currentMenu;
    private static int currentMenuId;
    /**
     * Two shift stacks with the top at index 0: row 0 holds selections for the first panel and row
     * 1 for the second.
     */
    private static int[][] selectionHistory;
    /**
     * Stack of earlier menu ids with the top at index 0; pushMenu pushes onto it and goBack pops
     * it.
     */
    private static int[] menuHistory;
    private static int selectedOption;
    private static int menuType;
    private static int lineCount;
    private static int visibleLines;
    private static int maxVisibleLines;
    private static int scrollLine;
    /**
     * Each row is a pair of a text id and a line index within that text, filled by
     * layoutTextPages.
     */
    private static short[][] lines;
    private static int[] pageTextIds;
    private static int textLineHeight;
    private static int bannerTimer;
    private static int bannerState;
    /**
     * Panels on screen, with panelCount giving the number in use. openMenu and addItemPanel
     * append, and clearPanels is called before each rebuild.
     */
    static GridMenu[] panels;
    static int panelCount;
    private static int[] itemValues;
    private static int[] itemMaxValues;
    private static boolean[] itemChecked;
    private static int[] columnWidths;
    private static int columns;
    private static boolean focused;
    private static int titleText;
    private static byte[] itemFlags;
    private static int selectedIndex;
    private static int[] sliderMins;
    private static int[] sliderMaxes;
    private static byte menuKind;
    /**
     * panelX to panelHeight give the bounds read by the next panel.setup call. They are set by
     * setPanelBounds or assigned directly in openMenu.
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int itemCount;
    private static String[] itemLabels;
    private static int[] itemIcons;
    private static int[] itemSideIcons;
    private static boolean wrapAround;
    private static boolean showScrollbar;
    private static int itemSpacing;
    private static int[] itemTextColors;
    static int pendingAction;
    static int redrawState;
    private static boolean touchMode;
    private static int rewardIndex;
    private static int rewardCount;
    private static byte[][] stageScores;
    private static short stageIndex;
    private static int selectedLevel;
    private static int effectTimer;
    private static int effectX;
    private static int effectY;
    private static int effectType;
    public static Hashtable imageCache;
    public static boolean fullscreen;

    // Builds the menus that have no static definition in the menu table.
    private static void buildCustomMenu(int menuId) {
        // Ids with no case here build nothing. Case 70 breaks rather than returns, but no code
        // follows the switch.
        switch (menuId) {
            case 0:
                {
                    // Portrait keeps an extra 20 pixels at the bottom. For a 240x320 portrait
                    // screen the height is 320-55-20-10-7 = 228; for a 320x240 landscape screen it
                    // is 240-55-10-7 = 168.
                    setPanelBounds(0, 55, screenWidth, screenHeight >= screenWidth ? screenHeight - 55 - 20 - 10 - 7 : screenHeight - 55 - 10 - 7);
                    panelCount = 0;
                    itemCount = 0;
                    itemLabels = new String[entryNames.length];
                    entryIndices = new int[entryNames.length];
                    // -1 means no entry is chosen yet, so the first entry is used.
                    if (selectedEntry == -1) {
                        selectedEntry = 0;
                    }
                    // selectedRow starts as the entry index and is remapped to the compacted row
                    // below. Example: if entry 1 is skipped, selecting entry 2 gives row 1.
                    int selectedRow = selectedEntry;
                    for (int i = 0; i < entryNames.length; i++) {
                        // Entries whose rendered width is at most 1 are skipped, so itemLabels and
                        // entryIndices are compacted and entryIndices maps a row back to its
                        // entry. Both arrays are sized for every entry, so slots past itemCount
                        // stay empty.
                        if (measureText(toText(textToString(entryNames[i]))) > 1) {
                            itemLabels[itemCount] = textToString(entryNames[i]);
                            entryIndices[itemCount] = i;
                            if (selectedEntry == i) {
                                selectedRow = itemCount;
                            }
                            itemCount++;
                        }
                    }
                    addItemPanel();
                    // The selection can only be applied after addItemPanel has created panels[0].
                    panels[0].setSelection(selectedRow);
                    previewEntry(selectedEntry);
                    // The left soft-key text id is 105 plus the selected entry's index, so each
                    // entry has its own key text.
                    setSoftKeys(105 + entryIndices[selectedRow], 154);
                    return;
                }
            case 3:
                showRecords();
                return;
            case 11:
                {
                    // Four panels, each 52 high, are stacked. In portrait they are inset 45 on
                    // each side, starting at y 200 with lineHeight gaps after the first two. In
                    // landscape they sit at the right half, 210 wide, at y 62, 114, 166 and 218.
                    int x = screenHeight >= screenWidth ? 45 : screenWidth >> 1;
                    int y = screenHeight >= screenWidth ? 200 : 62;
                    int width = screenHeight >= screenWidth ? screenWidth - 90 : 210;
                    int savedHeight = screenHeight;
                    int savedWidth = screenWidth;
                    setPanelBounds(x, y, width, 52);
                    menuKind = 2;
                    itemCount = 10;
                    itemSideIcons = new int[10];
                    itemIcons = new int[10];
                    // Masking drops the sign bit so the remainder is 0 to 9. Example: nextInt() =
                    // -5 gives 2147483643, and % 10 gives 3.
                    selectedIndex = 0 + (random.nextInt() & 0x7fffffff) % 10;
                    // A random name from the list chosen by the slot's variant is stored as the
                    // slot name, and the same list fills the first panel's labels.
                    slotNames[currentSlot] = slotVariants[currentSlot] == 0 ? defaultNames[selectedIndex] : alternateNames[selectedIndex];
                    itemLabels = new String[itemCount];
                    // focusedRow, from 0 to 3, decides which of the four panels is built focused.
                    focused = focusedRow == 0;
                    for (int i = 0; i < itemCount; i++) {
                        itemLabels[i] = slotVariants[currentSlot] == 0 ? defaultNames[i] : alternateNames[i];
                        itemSideIcons[i] = 85;
                        itemIcons[i] = 81;
                    }
                    addItemPanel();
                    int x2 = screenHeight >= screenWidth ? 45 : screenWidth >> 1;
                    int y2 = screenHeight >= screenWidth ? 200 + lineHeight + 52 : 114;
                    int width2 = screenHeight >= screenWidth ? screenWidth - 90 : 210;
                    int savedHeight2 = screenHeight;
                    int savedWidth2 = screenWidth;
                    setPanelBounds(x2, y2, width2, 52);
                    focused = focusedRow == 1;
                    menuKind = 2;
                    // The second panel restores selectedOption and labels its four items from
                    // optionTextIds.
                    selectedIndex = selectedOption;
                    itemCount = 4;
                    itemSideIcons = new int[4];
                    itemIcons = new int[4];
                    itemLabels = new String[itemCount];
                    for (int i = 0; i < itemCount; i++) {
                        itemLabels[i] = textToString(getText(optionTextIds[i]));
                        itemSideIcons[i] = 86;
                        itemIcons[i] = 81;
                    }
                    addItemPanel();
                    int x3 = screenHeight >= screenWidth ? 45 : screenWidth >> 1;
                    int y3 = screenHeight >= screenWidth ? 200 + lineHeight + 52 + lineHeight + 52 : 166;
                    int width3 = screenHeight >= screenWidth ? screenWidth - 90 : 210;
                    int savedHeight3 = screenHeight;
                    int savedWidth3 = screenWidth;
                    setPanelBounds(x3, y3, width3, 52);
                    focused = focusedRow == 2;
                    menuKind = 2;
                    // The third panel's selection is the slot variant, choosing between texts 266
                    // and 267.
                    selectedIndex = slotVariants[currentSlot];
                    itemCount = 2;
                    itemSideIcons = new int[2];
                    itemIcons = new int[2];
                    (itemLabels = new String[itemCount])[0] = textToString(getText(266));
                    itemSideIcons[0] = 87;
                    itemIcons[0] = 81;
                    itemLabels[1] = textToString(getText(267));
                    itemSideIcons[1] = 87;
                    itemIcons[1] = 81;
                    addItemPanel();
                    int x4 = screenHeight >= screenWidth ? 45 : screenWidth >> 1;
                    int y4 = screenHeight >= screenWidth ? 200 + lineHeight + 52 + lineHeight + 52 + 52 : 218;
                    int width4 = screenHeight >= screenWidth ? screenWidth - 90 : 210;
                    int savedHeight4 = screenHeight;
                    int savedWidth4 = screenWidth;
                    setPanelBounds(x4, y4, width4, 52);
                    focused = focusedRow == 3;
                    // The fourth panel is a single item of menuKind 0.
                    menuKind = 0;
                    itemCount = 1;
                    (itemLabels = new String[1])[0] = textToString(getText(384));
                    itemIcons = new int[1];
                    addItemPanel();
                    // Runs only after all four panels exist.
                    previewOption(selectedOption);
                    setSoftKeys(247, 136);
                    return;
                }
            case 12:
                showInventory();
                return;
            case 13:
                showEquipment();
                return;
            case 26:
                showShop();
                return;
            case 31:
                showStatus();
                return;
            case 35:
                showMap();
                return;
            case 36:
                showQuests();
                return;
            case 39:
                showSkills();
                return;
            case 40:
                // currentSlot is reset to 0 before showSlotDetails runs.
                currentSlot = 0;
                // Three slot items. Portrait gives a full-width panel at y 55; landscape gives the
                // left half at x 7, 62 pixels above the bottom.
                setPanelBounds(screenHeight >= screenWidth ? 0 : 7, screenHeight >= screenWidth ? 55 : screenHeight - 52 - 10, screenHeight >= screenWidth ? screenWidth : screenWidth >> 1, 52);
                menuKind = 2;
                itemCount = 3;
                itemSideIcons = new int[3];
                itemIcons = new int[3];
                itemLabels = new String[itemCount];
                for (int i = 0; i < 3; i++) {
                    // Each label is string 394 followed by the slot number, from 1 to 3.
                    itemLabels[i] = new StringBuffer().append(getString(394)).append(i + 1).toString();
                    itemSideIcons[i] = 110;
                    // an empty slot is marked with -1
                    if (slotStates[i] == -1) {
                        itemIcons[i] = 50;
                    } else {
                        itemIcons[i] = 0;
                    }
                }
                addItemPanel();
                showSlotDetails();
                return;
            case 42:
                showRankings();
                return;
            case 44:
                showCalendar();
                return;
            case 46:
                showMessages();
                return;
            case 48:
                showSchedule();
                return;
            case 49:
                showFriends();
                return;
            case 50:
                showTraining();
                return;
            case 55:
                showAchievements();
                return;
            case 56:
                showGallery();
                return;
            case 58:
                showExam();
                return;
            case 61:
                showResults();
                return;
            case 62:
                showSummary();
                return;
            case 70:
                // Sets only a title and soft keys; no panel is added.
                setTitle(440, true, true);
                menuKind = 1;
                titleText = 440;
                pendingAction = -1;
                setSoftKeys(153, 154);
                break;
            case 72:
                {
                    // Soft keys depend on remaining = total - spent. No change is made when
                    // remaining <= 0; 129/130 is used when 0 < remaining < required, and 154/438
                    // otherwise. Example: total 100, spent 40, required 80 gives remaining 60, so
                    // 129/130.
                    int spent = spentAmounts[currentSlot];
                    int remaining;
                    if ((remaining = totalAmounts[currentSlot] - spent) > 0) {
                        if (remaining < requiredAmounts[currentSlot]) {
                            setSoftKeys(129, 130);
                            return;
                        }
                        setSoftKeys(154, 438);
                    }
                    return;
                }
            default:
                break;
        }
    }

    private static void openMenu(int menuId) {
        // Marks the screen for redraw and drops the old panels before any new ones are built.
        redrawState = 1;
        clearPanels();
        if (menus[menuId] == null) {
            buildCustomMenu(menuId);
        } else {
            // Default bounds first; the cases below override them for single menus.
            setPanelBounds(0, 55, screenWidth, screenHeight >= screenWidth ? screenHeight - 55 - 20 - 10 - 7 : screenHeight - 55 - 10 - 7);
            switch (menuId) {
                case 1:
                    // The top moves down by lineHeight below the 95 (portrait) or 55 (landscape)
                    // header, and the height shrinks to match.
                    setPanelBounds(0, (screenHeight >= screenWidth ? 95 : 55) + lineHeight, screenWidth,
                            screenHeight - (screenHeight >= screenWidth ? 20 : 0) - 10 - ((screenHeight >= screenWidth ? 95 : 55) + lineHeight));
                    break;
                case 2:
                    // bit 0x1000 of a menu entry hides it
                    if (!extraOptionHidden) {
                        // Entry 6 is shown only when extraOptionHidden is false, entry 3 only
                        // while soundOn is set, and entry 2 only in fullscreen. Because the table
                        // row itself is changed, these flags stay until the next opening.
                        menus[2][6] &= ~0x1000;
                    } else {
                        menus[2][6] |= 0x1000;
                    }
                    if (soundOn) {
                        menus[2][3] &= ~0x1000;
                    } else {
                        menus[2][3] |= 0x1000;
                    }
                    if (fullscreen) {
                        menus[2][2] &= ~0x1000;
                    } else {
                        menus[2][2] |= 0x1000;
                    }
                    // Menu 2 sets its bounds directly: full width in portrait, the right half in
                    // landscape, always starting at y 98.
                    panelX = screenHeight >= screenWidth ? 0 : screenWidth >> 1;
                    panelY = 98;
                    panelWidth = screenHeight >= screenWidth ? screenWidth : screenWidth >> 1;
                    panelHeight = screenHeight >= screenWidth ? screenHeight - 20 - 7 - 98 - 10 : screenHeight - 98;
                    break;
                case 4:
                    // Here entry 5 is only ever unhidden, never hidden again.
                    if (fullscreen) {
                        menus[4][5] &= ~0x1000;
                    }
                    // The height is the usable bottom minus a 52-pixel strip, minus the 55 top and
                    // a 7 margin.
                    panelHeight = (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - 55 - 7;
                    break;
                case 7:
                    selectedIndex = 1;
                    break;
                case 14:
                    // Entry 5 of menu 14 is visible only while canContinue() holds.
                    if (canContinue()) {
                        menus[14][5] &= ~0x1000;
                    } else {
                        menus[14][5] |= 0x1000;
                    }
                    panelHeight = (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - panelY - 7;
                    break;
                case 27:
                    prepareHelp();
                    break;
                case 30:
                    // Appending to "" turns the numbers into strings. Label 15 shows levelValues
                    // indexed by the slot's level, not the level itself.
                    setLabelValue(14, new StringBuffer().append("").append(slotValues[currentSlot]).toString());
                    setLabelValue(15, new StringBuffer().append("").append(levelValues[slotLevels[currentSlot]]).toString());
                    pendingAction = -1;
                    setSoftKeys(153, 154);
                    break;
                case 41:
                    selectedIndex = 1;
                    break;
                case 45:
                    panelWidth = screenHeight >= screenWidth ? screenWidth : screenWidth >> 1;
                    panelY = 55;
                    // Portrait leaves room below for two 52-pixel strips and a lineHeight+2 row.
                    // Landscape uses the left half down to 10 pixels above the bottom.
                    panelHeight = screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 7 - 52 - lineHeight - 2 - 55 - 7 : screenHeight - 10 - 55;
                    if (screenHeight < screenWidth) {
                        panelX = 0;
                        panelWidth = screenHeight >= screenWidth ? screenWidth : screenWidth >> 1;
                        panelHeight = screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 7 - 52 - lineHeight - 2 - 55 - 7 : screenHeight - 10 - 55;
                    }
                    // Event 32768 is triggered only while the feature is locked and the event has
                    // not yet happened.
                    if (!GameConfig.featureUnlocked && !eventDone(32768)) {
                        triggerEvent(32768, -1);
                    }
                    break;
                case 57:
                    {
                        int picture;
                        // The top is 62 + (lineHeight+6) + 3 + 57 + 3; with lineHeight 14 that
                        // gives 145. The image id is 4037 plus pictureIndex.
                        setPanelBoundsWithImage(0, 62 + (lineHeight + 6) + 3 + 57 + 3, screenWidth,
                                (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - (62 + (lineHeight + 6) + 3 + 57 + 3),
                                (picture = pictureIndex) + 4037, 20);
                        break;
                    }
                case 63:
                    {
                        // The shown score is taken from the current stage's row at the slot found
                        // for selectedLevel.
                        int levelSlot = findLevelSlot(selectedLevel);
                        setLabelValue(29, new StringBuffer().append("").append(stageScores[stageIndex][levelSlot]).toString());
                        break;
                    }
                case 66:
                    setTitle(56, true, true);
                    setSoftKeys(154, 136);
                    break;
                case 69:
                    // A 111-pixel panel anchored 7 pixels above the bottom strip.
                    setPanelBounds(0, (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - 7 - 111, screenWidth, 111);
                    break;
                default:
                    break;
            }
            // entries 1 .. length-3 are the items, the last two are the soft keys
            short[] menu = menus[menuId];
            GridMenu panel = new GridMenu();
            int visibleCount;
            // Counts visible items in the range 1 to length-3. Example: length 8 gives items 1 to
            // 5; with one hidden, visibleCount is 4.
            int entryCount = visibleCount = menu.length - 3;
            for (int i = 1; i <= entryCount; i++) {
                if ((menu[i] & 0x1000) != 0) {
                    visibleCount--;
                }
            }
            short[][] entryTexts = new short[visibleCount][];
            itemIcons = new int[visibleCount];
            panel.itemStates = new int[visibleCount];
            itemCount = 0;
            // The second pass fills compacted arrays but reads icons with the original index i, so
            // each icon stays with its entry.
            for (int i = 1; i <= menu.length - 3; i++) {
                if ((menu[i] & 0x1000) == 0) {
                    entryTexts[itemCount] = getText(menu[i]);
                    itemIcons[itemCount] = menuIcons[menuId][i];
                    panel.itemStates[itemCount] = 0;
                    itemCount++;
                }
            }
            // If every entry is hidden, no panel is added and the soft keys are left unchanged.
            if (itemCount != 0) {
                // Touch and key input are never both enabled on a panel.
                panel.touchEnabled = touchMode;
                panel.keysEnabled = !touchMode;
                // Here the row count passed is visibleCount, whereas addItemPanel passes itemCount
                // / columns.
                panel.setup(panelX, panelY, panelWidth, panelHeight, menuKind, visibleCount, columns, entryTexts, columnWidths, focused, titleText, itemFlags, itemValues, itemMaxValues, itemChecked, itemIcons, itemSideIcons, wrapAround, itemSpacing, selectedIndex, sliderMins,
                        sliderMaxes, showScrollbar, itemTextColors);
                panels[panelCount++] = panel;
                setSoftKeys(menu[menu.length - 2], menu[menu.length - 1]);
            }
        }
        // Menus 45, 7 and 41 return after their extras and skip the type-based setup below; menu
        // 28 continues into it.
        if (menuId == 45) {
            showOptionsExtras();
            return;
        }
        if (menuId == 7) {
            showSelection();
            return;
        }
        if (menuId == 41) {
            showSelection();
            return;
        }
        if (menuId == 28) {
            showCredits();
        }
        switch (getMenuType(menuId)) {
            case 0:
                // The bounds are reset after the panel was built, so only panels added later by
                // the helpers below use them.
                setPanelBounds(0, 55, screenWidth, screenHeight >= screenWidth ? screenHeight - 55 - 20 - 10 - 7 : screenHeight - 55 - 10 - 7);
                switch (menuId) {
                    case 9:
                        return;
                    case 14:
                        loadContinueInfo();
                        return;
                    case 59:
                        setSoftKeys(154, 136);
                        pendingAction = -1;
                        return;
                    default:
                        return;
                }
            case 3:
                {
                    selectFont(0);
                    currentFont.setMode(0);
                    // Visible lines are the text area height divided by lineHeight.
                    visibleLines = (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 55 : screenHeight - 10 - 52 - 55) / lineHeight;
                    short firstText = currentMenu[0];
                    int width = screenWidth - 10;
                    int height = screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 55 : screenHeight - 10 - 52 - 55;
                    int pageWidth = width;
                    pageTextIds[0] = firstText;
                    layoutTextPages(pageTextIds, pageWidth, height);
                    break;
                }
            default:
                break;
        }
    }

    private static void backTo(int menuId) {
        // Pops one level at a time without rebuilding, until the target id or menu 2 is reached.
        // Menu 2 ends the walk even if the target is never found.
        while (currentMenuId != menuId && currentMenuId != 2) {
            goBack(1, false);
        }
    }

    private static void goBack(int steps, boolean rebuild) {
        clearPanels();
        storeSelections();
        // Each step pops both selection stacks once. The menu stack is popped steps-1 times here,
        // and the last pop below gives the target menu.
        for (int i = 0; i < steps; i++) {
            popValue(selectionHistory[0]);
            popValue(selectionHistory[1]);
        }
        for (int i = 0; i < steps - 1; i++) {
            popValue(menuHistory);
        }
        // After popping, index 0 holds the selection that pushMenu recorded for the target menu
        // when it was left.
        int firstSelection = selectionHistory[0][0];
        int secondSelection = selectionHistory[1][0];
        int previousMenu = popValue(menuHistory);
        // Without rebuild, the panels stay cleared and only a redraw is requested.
        if (rebuild) {
            openMenu(previousMenu);
        } else {
            pendingAction = -1;
            redrawState = 1;
        }
        // currentMenuId changes only after openMenu, so during openMenu getMenuType still sees the
        // menu being left.
        currentMenuId = previousMenu;
        currentMenu = menus[currentMenuId];
        if (rebuild) {
            setupMenuContent();
            if (panelCount > 0) {
                // Selections are restored last, after setupMenuContent.
                panels[0].setSelection(firstSelection);
            }
            if (panelCount > 1) {
                panels[1].setSelection(secondSelection);
            }
        }
    }

    /**
     * Rebuilds a menu in place: menuHistory is not changed, and the selections at the top of the
     * stacks are applied again.
     */
    private static void reopenMenu(int menuId) {
        storeSelections();
        int firstSelection = selectionHistory[0][0];
        int secondSelection = selectionHistory[1][0];
        openMenu(menuId);
        currentMenuId = menuId;
        currentMenu = menus[currentMenuId];
        setupMenuContent();
        if (panelCount > 0) {
            panels[0].setSelection(firstSelection);
        }
        if (panelCount > 1) {
            panels[1].setSelection(secondSelection);
        }
        playSound(50);
    }

    /**
     * Opens a menu one level deeper. The current panel selections overwrite the top of the
     * selection stacks, the old menu id is pushed, and then the new menu's starting selections are
     * pushed.
     */
    private static void pushMenu(int menuId) {
        storeSelections();
        int firstSelection = 0;
        int secondSelection = 0;
        if (panelCount > 0) {
            firstSelection = panels[0].selection;
        }
        if (panelCount > 1) {
            secondSelection = panels[1].selection;
        }
        // If the current menu has no panels, the stored selections are left as they were.
        if (panelCount > 0) {
            selectionHistory[0][0] = firstSelection;
            selectionHistory[1][0] = secondSelection;
        }
        openMenu(menuId);
        pushValue(currentMenuId, menuHistory);
        currentMenuId = menuId;
        currentMenu = menus[currentMenuId];
        setupMenuContent();
        int newFirstSelection = 0;
        int newSecondSelection = 0;
        if (panelCount > 0) {
            newFirstSelection = panels[0].selection;
        }
        if (panelCount > 1) {
            newSecondSelection = panels[1].selection;
        }
        pushValue(newFirstSelection, selectionHistory[0]);
        pushValue(newSecondSelection, selectionHistory[1]);
        playSound(50);
    }

    private static void addItemPanel() {
        // Zero items adds nothing and leaves exclusiveFocus unchanged.
        if (itemCount > 0) {
            GridMenu panel = new GridMenu();
            short[][] labelTexts = new short[itemCount][];
            panel.itemStates = new int[itemCount];
            int stateIndex = 0;
            for (int i = 0; i < itemCount; i++) {
                labelTexts[i] = toText(itemLabels[i]);
                panel.itemStates[stateIndex++] = 0;
            }
            panel.touchEnabled = touchMode;
            panel.keysEnabled = !touchMode;
            // Rows are itemCount / columns using integer division; for example, 10 items in 3
            // columns gives 3 rows.
            panel.setup(panelX, panelY, panelWidth, panelHeight, menuKind, itemCount / columns, columns, labelTexts, columnWidths, focused, titleText, itemFlags, itemValues, itemMaxValues, itemChecked, itemIcons, itemSideIcons, wrapAround, itemSpacing, selectedIndex, sliderMins,
                    sliderMaxes, showScrollbar, itemTextColors);
            panels[panelCount++] = panel;
            updatePanelLayout();
            // With one panel, focus is exclusive. With two, it is exclusive only if exactly one is
            // focused. With three or more, it is never exclusive.
            switch (panelCount) {
                case 0:
                case 1:
                    GridMenu.exclusiveFocus = true;
                    return;
                case 2:
                    GridMenu.exclusiveFocus = panels[0].isFocused() != panels[1].isFocused();
                    return;
                default:
                    GridMenu.exclusiveFocus = false;
                    break;
            }
        }
    }

    private static void setupMenuContent() {
        // Item menus set menuType 1 and text menus set 4; other types leave menuType unchanged.
        // finishMenuSetup runs for every type.
        switch (getMenuType(currentMenuId)) {
            case 0:
                menuType = 1;
                if (currentMenuId == 2 && !GameConfig.featureUnlocked && !eventDone(32768)) {
                    triggerEvent(32768, -1);
                }
                setSoftKeys(currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
                break;
            case 1:
                {
                    menuType = 4;
                    selectFont(0);
                    currentFont.setMode(0);
                    int height = screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 55 : screenHeight - 10 - 52 - 55;
                    int[] pageIds;
                    switch (currentMenuId) {
                        case 5:
                            pageIds = textPages[6];
                            break;
                        case 53:
                            pageIds = textPages[0];
                            break;
                        case 54:
                            pageIds = textPages[1];
                            break;
                        case 64:
                            // The help page's text id is 1234 plus helpTopic. Its height also
                            // loses a title row of lineHeight+14.
                            textPages[3][0] = 1234 + helpTopic;
                            pageIds = textPages[3];
                            height = screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - (62 + (lineHeight + 14)) : screenHeight - 10 - 52 - (55 + (lineHeight + 14));
                            break;
                        case 67:
                            pageIds = textPages[4];
                            break;
                        case 68:
                            pageIds = textPages[5];
                            break;
                        case 71:
                            pageIds = textPages[7];
                            break;
                        default:
                            pageIds = new int[]{currentMenu[1]};
                            break;
                    }
                    layoutTextPages(pageIds, screenWidth - 10, height);
                    // When the text overflows, 104 pixels are held back. Example: height 200 and
                    // lineHeight 16 gives (200-104)/16 = 6 lines.
                    if (visibleLines < lineCount) {
                        visibleLines = (height - 104) / lineHeight;
                    }
                    setSoftKeys(currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
                    break;
                }
            default:
                break;
        }
        finishMenuSetup();
    }

    // 1: text page, 8: special screen, 10000: menu built in code, 0: plain item menu
    private static int getMenuType(int menuId) {
        // The result also depends on currentMenuId: while menu 11 is current, every id that is not
        // a text page counts as built in code, except 34.
        if (menuId == 34) {
            return 8;
        }
        if (menuId != 5 && menuId != 54 && menuId != 53 && menuId != 71 && menuId != 64 && menuId != 67 && menuId != 68) {
            if (currentMenuId != 11 && menuId != 46 && menuId != 3 && menuId != 12 && menuId != 51 && menuId != 55 && menuId != 36 && menuId != 35 && menuId != 39
                    && menuId != 56 && menuId != 40 && menuId != 13 && menuId != 49 && menuId != 46 && menuId != 35 && menuId != 31 && menuId != 26
                    && menuId != 30 && menuId != 50 && menuId != 58 && menuId != 61 && menuId != 42 && menuId != 16 && menuId != 48 && menuId != 44
                    && menuId != 45 && menuId != 62 && menuId != 66 && menuId != 72 && menuId != 1 && menuId != 57 && menuId != 0 && menuId != 6
                    && menuId != 70) {
                return 0;
            }
            return 10000;
        }
        return 1;
    }

    /**
     * Shifts every element down one place and drops the last, so capacity is fixed at the array
     * length. Example: [5,2,0] after pushing 7 becomes [7,5,2].
     */
    private static void pushValue(int value, int[] stack) {
        for (int i = stack.length - 1; i > 0; i--) {
            stack[i] = stack[i - 1];
        }
        stack[0] = value;
    }

    /**
     * Shifts left, so the last element is repeated. Example: [7,5,2] returns 7 and leaves [5,2,2].
     * Repeated pops keep returning the bottom value, and a negative top is returned as 2.
     */
    private static int popValue(int[] stack) {
        int value = stack[0];
        for (int i = 0; i < stack.length - 1; i++) {
            stack[i] = stack[i + 1];
        }
        if (value < 0) {
            return 2;
        }
        return value;
    }

    // Splits the given texts into lines of the given width; each line keeps its text id and line number.
    private static void layoutTextPages(int[] textIds, int width, int height) {
        selectFont(0);
        currentFont.setMode(0);
        scrollLine = 0;
        lineCount = 0;
        for (int i = 0; i < textIds.length; i++) {
            int textLines;
            // A text that yields no lines still takes one row.
            if ((textLines = countLines(textIds[i], width)) == 0) {
                textLines = 1;
            }
            for (int line = 0; line < textLines; line++) {
                // lines must have at least as many rows as the total line count of all texts.
                lines[lineCount + line][0] = (short) textIds[i];
                lines[lineCount + line][1] = (short) line;
            }
            lineCount += textLines;
        }
        // Uses textLineHeight, while setupMenuContent uses lineHeight.
        visibleLines = height / textLineHeight;
        // maxVisibleLines changes only on overflow, holding back 104 pixels. Example: height 264
        // and textLineHeight 16 gives 10.
        if (lineCount > maxVisibleLines) {
            maxVisibleLines = (height - 104) / textLineHeight;
        }
    }

    private static void closeList() {
        // The list arrays are released before leaving the screen.
        listIds = null;
        listLabels = null;
        listIcons = null;
        listCounts = null;
        // When opened from the game, control returns to the game with sound 63; otherwise it
        // returns to the menu.
        if (fromGame) {
            restoreGame();
            playSound(63);
            return;
        }
        returnToMenu();
    }

    private static void applyScreenFlag() {
        boolean flag = false;
        // The layout flag is true only on screen 70.
        if (currentScreen == 70) {
            flag = true;
        }
        updateLayout(flag);
    }
}
