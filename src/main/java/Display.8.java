/*
 * Runs several menu screens of a canvas-based game: an inventory screen, a shop screen, a class
 * detail screen and a stats screen with attribute, gain, capacity and resistance lists. Each
 * screen has a build step that fills shared static fields (itemLabels, itemIcons, labelCount,
 * listType and the layout flags) and calls buildListItems to turn them into MenuList objects in
 * lists. It also has a per-frame update step that re-lays out the lists when layoutChanged is set,
 * updates each list and reacts to key masks through isKeyPressed, plus a paint step. All state is
 * static and shared between screens, so a screen's build step must run before its update and
 * paint. Soft key labels follow the current selection: setSoftKeys is always followed by
 * layoutSoftKeys.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Display extends Canvas implements Runnable {
    private static int[] softKeyLabels = {0, 442};
    private static int[] pressedKeys;
    private static String statusText;
    private static String titleText;
    private static int pointerX;
    private static int pointerY;
    private static boolean paused;
    private static String messageText;
    private static byte loadStep;
    public static int fontHeight;
    private static short[][] textTable;
    private static Animation[] animations;
    private static short[][] wrappedLines;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int[] palette;
    private static boolean running;
    private static boolean repaintNeeded;
    private static InputStream[] resourceStreams;
    private static int frameCount;
    public static long lastFrameTime;
    private static int screenId;
    public static int gameState;
    private static int previousScreen;
    private static int nextScreen;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean layoutChanged;
    private static PuzzleQuest2 midlet;
    static ImageAsset[] imageAssets;
    private static int scrollX;
    private static int scrollY;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragLastY;
    private static int fadeAlpha;
    private static int transitionTimer;
    private static int blinkTimer;
    private static int shakeOffset;
    private static int popupTimer;
    private static byte[] equippedSlots;
    private static int[] inventoryItems;
    /**
     * Number of used entries in inventoryItems; these screens treat 24 as the capacity, both when
     * allowing purchases and in the "count/24" line they paint.
     */
    private static byte inventoryCount;
    /**
     * Per-slot stack counts; on the inventory tab, rows after the first inventoryCount rows list
     * only the slots whose count is above zero, in slot order.
     */
    private static int[] stackCounts;
    private static byte heroIndex;
    private static String[] heroNames;
    /**
     * Indexed by heroIndex and compared with getItemPrice to decide whether a shop item can be
     * bought.
     */
    private static int[] heroGold;
    private static int[] priceTable;
    private static int[] slotTable;
    /**
     * Indexed by heroIndex; bit 8 records that the stats screen hint has already been shown for
     * that hero.
     */
    private static int[] heroFlags;
    private static boolean exitPending;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static int messageLines;
    private static int messageScroll;
    /**
     * While above zero, the back key on the inventory screen opens screen 69 instead of leaving,
     * and the 20480 key mask on tab 0 moves to state 76.
     */
    private static int unsavedChanges;
    /**
     * Maps rows of lists[1] on the inventory screen to ids: rows below
     * sectionSizes[sectionIndex][1] give stack ids, later rows give item ids.
     */
    private static int[] listEntryIds;
    /**
     * Row of lists[1] remembered while the shop tab (lists[0] index 0) is active, so rebuilding
     * the item list can restore it.
     */
    private static int savedShopSelection;
    /**
     * Selects which of the five cases showClassDetails builds (0 to 4) and offsets its text ids;
     * the stats screen copies it from lists[1] while tab 1 is active.
     */
    private static int detailIndex;
    /**
     * Once set, updateStatsScreen returns before handling lists or keys.
     */
    private static boolean hintShown;
    private static boolean closeOnExit;
    static MenuList[] lists;
    static int listCount;
    private static int[] itemIds;
    private static int[] itemOffsets;
    private static boolean[] itemSelected;
    private static int[] itemIcons;
    private static int columnCount;
    private static boolean gridLayout;
    private static int rowHeight;
    /**
     * Per-row state for buildItemList: 1 marks an equipped inventory item, 2 a shop item the hero
     * cannot afford, 0 any other row.
     */
    private static byte[] itemStates;
    private static int saveSlot;
    private static int[] columnWidths;
    private static int[] iconMap;
    private static byte listType;
    private static int listTop;
    private static int listHeight;
    private static int labelCount;
    private static String[] itemLabels;
    private static int[] itemRowHeights;
    private static int[] menuIcons;
    private static boolean twoColumnLayout;
    private static boolean compactLayout;
    private static int listPadding;
    static int returnState;
    private static boolean showItemIcons;
    private static long[] timers;
    private static int musicTrack;
    private static int soundId;
    private static int selectedItem;
    private static int selectedStack;
    /**
     * Row count for buildItemList; updateShopScreen sets it to -1 after handling the empty case so
     * that branch runs only once.
     */
    private static int entryCount;
    /**
     * Inventory indices shown by the item list when it is not in shop mode; row i shows
     * inventoryItems[itemSlots[i]].
     */
    private static byte[] itemSlots;
    /**
     * 2 when buildItemList lists shop stock; any other value lists inventory through itemSlots.
     */
    private static byte itemListMode;
    /**
     * Items for sale, indexed first by shopIndex and then by row of the shop item list.
     */
    private static short[][] shopStock;
    private static int shopIndex;
    private static byte[] shopNameOffsets;
    private static boolean popupVisible;
    private static int sectionIndex;
    /**
     * Indexed by sectionIndex; element 1 is the number of leading stack rows in the inventory
     * list, which splits stack rows from item rows.
     */
    private static int[][] sectionSizes;
    private static short[][][] itemTextTable;

    /**
     * Moves lists[0] so it ends just above the bottom area when the layout changed, then updates
     * the lists, stopping at the first update that returns -3.
     */
    private static void updateSingleList() {
        if (layoutChanged && listCount > 0) {
            // The bottom edge is screenHeight-82 in portrait and screenHeight-62 in landscape, and
            // the list sits 7 above it with height 111; for 240x320 the top is 320-82-7-111 = 120.
            lists[0].setBounds(0, (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - 7 - 111, screenWidth, 111);
        }
        for (int i = 0; i < listCount; i++) {
            if (lists[0].update() == -3) {
                return;
            }
        }
    }

    /**
     * Picks the left soft key from the tab in lists[0] and the row in lists[1]; with fewer than
     * two lists only the 154/438 pair is shown.
     */
    private static void updateInventorySoftKeys() {
        if (listCount > 1) {
            int selection = lists[1].selectedIndex;
            if (lists[0].selectedIndex == 1) {
                // On tab 1 the action key is offered only if there is at least one inventory item
                // or one entry.
                if (inventoryCount <= 0 && entryCount <= 0) {
                    setSoftKeys(154, 438);
                } else {
                    setSoftKeys(415, 438);
                }
            } else if (selection > sectionSizes[sectionIndex][1] - 1) {
                if (inventoryCount < 24) {
                    setSoftKeys(349, 438);
                } else {
                    setSoftKeys(154, 438);
                }
            } else if (sectionSizes[sectionIndex][1] > 0) {
                setSoftKeys(349, 438);
            } else {
                setSoftKeys(154, 438);
            }
        } else {
            setSoftKeys(154, 438);
        }
        layoutSoftKeys();
    }

    /**
     * Per-frame handler for the inventory screen: re-lays out both lists on a layout change,
     * updates them, and turns the select, back and 20480-mask keys into selection, exit or state
     * changes.
     */
    private static void updateInventoryScreen() {
        if (layoutChanged) {
            popupVisible = false;
            layoutSoftKeys();
            if (listCount > 1) {
                // Landscape uses the compact list style, and the scroll is reset because row
                // positions change with the new bounds.
                lists[1].compact = screenHeight < screenWidth;
                lists[1].scrollOffset = 0;
            }
            if (listCount > 0) {
                lists[0].setBounds(0, 55, screenWidth, 42);
            }
            if (listCount > 1) {
                // Item list height runs from y 104 down to the count line; for 240x320 with
                // fontHeight 14 it is 238-52-14-104 = 68, and in landscape the extra 52 is not
                // subtracted.
                lists[1].setBounds(0, 104, screenWidth,
                        (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - (screenHeight < screenWidth ? 0 : 52) - fontHeight - 104);
            }
        }
        // Set every frame, since other screens may change this shared flag.
        MenuList.inputEnabled = true;
        for (int i = 0; i < listCount; i++) {
            // A result of -3 ends the frame early, but soft keys are refreshed first so they match
            // the list's new state.
            if (lists[i].update() == -3) {
                updateInventorySoftKeys();
                return;
            }
            if (lists[i].selectionChanged) {
                updateInventorySoftKeys();
            }
        }
        // The select mask stores what the row refers to in selectedItem or selectedStack before
        // openScreen(59).
        if (isKeyPressed(2L, 2L) && listCount > 1) {
            onSelectPressed();
            int selection = lists[1].selectedIndex;
            if (lists[0].selectedIndex == 1) {
                if (selection < inventoryCount) {
                    selectedItem = inventoryItems[selection];
                } else {
                    // Rows after the inventory items list the non-empty stacks in order
                    int found = 0;
                    int slot;
                    // Finds the slot of the (selection-inventoryCount)-th non-empty stack; for
                    // inventoryCount 3, selection 4 and stackCounts {0,2,5} the target is 1, slot
                    // 1 raises found to 1, and the loop stops at slot 2. If no stack matches, slot
                    // ends at stackCounts.length.
                    for (slot = 0; slot < stackCounts.length && (found != selection - inventoryCount || stackCounts[slot] <= 0); slot++) {
                        if (stackCounts[slot] > 0) {
                            found++;
                        }
                    }
                    selectedStack = slot;
                }
            } else if (selection > sectionSizes[sectionIndex][1] - 1) {
                selectedItem = listEntryIds[selection];
            } else {
                selectedStack = listEntryIds[selection];
            }
            openScreen(59);
        }
        // Leaving with unsaved changes goes through screen 69; otherwise the shop image asset is
        // dropped and commitChanges runs only when closeOnExit is set.
        if (isKeyPressed(532480L, 532480L)) {
            if (unsavedChanges > 0) {
                openScreen(69);
            } else {
                imageAssets[102] = null;
                if (closeOnExit) {
                    exitPending = true;
                    commitChanges();
                }
            }
        }
        // Tab 0 changes state only when there are unsaved changes, while tab 1 always goes to
        // state 78; soft keys are then recomputed.
        if (isKeyPressed(20480L, 20480L)) {
            if (lists[0].selectedIndex == 0) {
                if (unsavedChanges > 0) {
                    setState(76);
                }
            } else {
                setState(78);
            }
            updateInventorySoftKeys();
        }
    }

    /**
     * Draws the title, both lists centred on the screen and the "count/24" line at the same y
     * where updateInventoryScreen ends the item list.
     */
    private static void paintInventoryScreen(Graphics graphics) {
        int offsetX;
        drawTitle(graphics, offsetX = screenHeight >= screenWidth ? 20 : 0, 344);
        for (int i = 0; i < listCount; i++) {
            lists[i].paint(graphics, screenWidth >> 1);
        }
        drawText(graphics, toGlyphs(new StringBuffer().append(getText(175)).append(": ").append(inventoryCount).append("/").append(24).toString()),
                screenWidth >> 1, (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - (screenHeight < screenWidth ? 0 : 52) - fontHeight, 17);
    }

    /**
     * Fills the parallel row arrays (icons, heights, offsets, ids, selection flags, states,
     * labels) for entryCount rows from the shop stock or the inventory, then builds the lists and
     * sets soft keys.
     */
    private static void buildItemList(int mode) {
        // Height leaves room for the gold and count line and the soft keys; for screenHeight 320
        // and fontHeight 14 it is 320-104-27-7-22-7-42 = 111.
        setListArea(0, 104, screenWidth, screenHeight - 104 - 27 - 7 - (fontHeight + 8) - 7 - 42);
        listCount = 1;
        itemListMode = (byte) mode;
        resetListState();
        listType = 4;
        listPadding = 16;
        compactLayout = screenHeight < screenWidth;
        labelCount = entryCount;
        itemIcons = new int[entryCount];
        itemRowHeights = new int[entryCount];
        itemOffsets = new int[entryCount];
        itemIds = new int[entryCount];
        itemSelected = new boolean[entryCount];
        itemStates = new byte[entryCount];
        itemLabels = new String[labelCount];
        for (int i = 0; i < entryCount; i++) {
            int itemId;
            // Mode 2 lists the shop's stock, any other mode the inventory
            if (itemListMode == 2) {
                itemId = shopStock[shopIndex][i];
                // A row is marked state 2 when the hero's gold is below the item's price.
                itemStates[i] = heroGold[heroIndex] >= getItemPrice(itemId) ? (byte) 0 : (byte) 2;
                itemRowHeights[i] = 46;
            } else {
                itemId = inventoryItems[itemSlots[i]];
                int slot = getItemSlot(inventoryItems[itemSlots[i]]);
                // Items whose slot is 50 or 51 count as equipped when they occupy equippedSlots[2]
                // or equippedSlots[3]; any other item must match equippedSlots at its own slot.
                itemStates[i] = slot != 50 && slot != 51 && itemSlots[i] == equippedSlots[slot]
                        || (slot == 50 || slot == 51) && (itemSlots[i] == equippedSlots[3] || itemSlots[i] == equippedSlots[2]) ? (byte) 1 : (byte) 0;
                itemRowHeights[i] = 52;
            }
            itemOffsets[i] = 0;
            itemIds[i] = itemId;
            itemSelected[i] = false;
            itemIcons[i] = getItemIcon(itemId);
            itemLabels[i] = getItemName(itemId);
        }
        showItemIcons = true;
        compactLayout = screenHeight < screenWidth;
        buildListItems();
        // Buying (244) needs the shop tab, enough gold for the selected row and fewer than 24
        // items; tab 1 shows 178, and anything else the 154 key.
        int selection = lists[0].selectedIndex;
        if (listCount > 1) {
            if (selection == 0) {
                // Restores the remembered shop row before the price check reads
                // lists[1].selectedIndex.
                lists[1].setSelectedIndex(savedShopSelection);
            }
            if (selection == 0 && heroGold[heroIndex] >= getItemPrice(shopStock[shopIndex][lists[1].selectedIndex]) && inventoryCount < 24) {
                setSoftKeys(244, 136);
            } else if (selection == 1) {
                setSoftKeys(178, 136);
            } else {
                setSoftKeys(154, 136);
            }
        } else {
            setSoftKeys(154, 136);
        }
        layoutSoftKeys();
    }

    /**
     * Builds the two header tabs first (shop name and hero name) so lists[0] exists when
     * buildItemList reads its selection, then builds the item list in shop mode.
     */
    private static void showShopScreen() {
        loadAsset(102, true, true);
        setListArea(0, 55, screenWidth, 42);
        listType = 3;
        labelCount = 2;
        menuIcons = new int[2];
        (itemLabels = new String[labelCount])[0] = glyphsToString(getTextGlyphs(388 + shopNameOffsets[shopIndex]));
        menuIcons[0] = 105;
        itemLabels[1] = heroNames[heroIndex];
        menuIcons[1] = 106;
        buildListItems();
        buildItemList(2);
    }

    /**
     * Per-frame handler for the shop screen: re-lays out the lists, updates them, refreshes soft
     * keys when the row changes, and handles select and back.
     */
    private static void updateShopScreen() {
        if (layoutChanged) {
            layoutSoftKeys();
            if (listCount > 1) {
                lists[1].compact = screenHeight < screenWidth;
                lists[1].scrollOffset = 0;
            }
            lists[0].setBounds(0, 55, screenWidth, 42);
            if (listCount > 1) {
                lists[1].setBounds(0, 104, screenWidth, screenHeight - 104 - 27 - 7 - (fontHeight + 8) - 7 - 42);
            }
        }
        MenuList.inputEnabled = true;
        // While either the 32768 or the 65536 mask is held, list scroll speed is 0; otherwise it
        // is 1.
        if (!isKeyPressed(32768L, 32768L) && !isKeyPressed(65536L, 65536L)) {
            MenuList.setScrollSpeed(1);
        } else {
            MenuList.setScrollSpeed(0);
        }
        for (int i = 0; i < listCount; i++) {
            lists[i].update();
        }
        if (entryCount > 0) {
            if (listCount > 1 && lists[1].selectionChanged) {
                int selection;
                if ((selection = lists[0].selectedIndex) == 0) {
                    // Keeps savedShopSelection in step with the cursor only while the shop tab is
                    // active.
                    savedShopSelection = lists[1].selectedIndex;
                }
                if (selection == 0 && heroGold[heroIndex] >= getItemPrice(shopStock[shopIndex][lists[1].selectedIndex]) && inventoryCount < 24) {
                    setSoftKeys(244, 136);
                } else if (selection == 1) {
                    setSoftKeys(178, 136);
                } else {
                    setSoftKeys(154, 136);
                }
                layoutSoftKeys();
            }
        } else if (entryCount == 0) {
            setSoftKeys(154, 136);
            layoutSoftKeys();
            entryCount = -1;
        }
        // Select is ignored when the list is empty; the selected row is resolved through the shop
        // stock or through itemSlots, depending on the list mode.
        if (isKeyPressed(2L, 2L) && entryCount > 0) {
            popupVisible = false;
            onSelectPressed();
            if (itemListMode == 2) {
                selectedItem = shopStock[shopIndex][lists[1].selectedIndex];
            } else {
                selectedItem = inventoryItems[itemSlots[lists[1].selectedIndex]];
            }
            openScreen(59);
        }
        // Back drops image asset 102, which showShopScreen loaded, and returns to state 2.
        if (isKeyPressed(532480L, 532480L)) {
            imageAssets[102] = null;
            setState(2);
        }
    }

    /**
     * Draws the title, the lists, and a footer 7 pixels below the item list holding an icon, the
     * hero's gold on the left and "count/24" on the right; for screenHeight 320 and fontHeight 14
     * the footer y is 104+111+7 = 222.
     */
    private static void paintShopScreen(Graphics graphics) {
        int offsetX;
        drawTitle(graphics, offsetX = screenHeight >= screenWidth ? 20 : 0, 323);
        for (int i = 0; i < listCount; i++) {
            lists[i].paint(graphics, screenWidth >> 1);
        }
        drawIcon(graphics, 0, 1, 104 + (screenHeight - 104 - 27 - 7 - (fontHeight + 8) - 7 - 42) + 7);
        drawText(graphics, toGlyphs(new StringBuffer().append("").append(heroGold[heroIndex]).toString()), 38,
                104 + (screenHeight - 104 - 27 - 7 - (fontHeight + 8) - 7 - 42) + 7, 20);
        drawText(graphics, toGlyphs(new StringBuffer().append(getText(175)).append(": ").append(inventoryCount).append("/").append(24).toString()),
                screenWidth - 1, 104 + (screenHeight - 104 - 27 - 7 - (fontHeight + 8) - 7 - 42) + 7, 24);
    }

    /**
     * Builds a two-column label/value list for one class chosen by detailIndex: one to three
     * specific pairs from the switch, then three shared pairs whose text ids are offset by
     * detailIndex.
     */
    private static void showClassDetails() {
        setListArea(0, 62 + fontHeight + 7, screenWidth, screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - (62 + fontHeight + 7) : screenHeight - 10 - 52 - (62 + fontHeight + 7));
        listType = 1;
        listPadding = 16;
        twoColumnLayout = true;
        compactLayout = true;
        columnCount = 2;
        labelCount = 0;
        // Room for 25 labels; the largest case fills 6 from the switch plus 6 from the shared
        // pairs, 12 in all.
        itemLabels = new String[25];
        (columnWidths = new int[columnCount])[0] = 6;
        columnWidths[1] = 6;
        switch (detailIndex) {
            case 0:
                itemLabels[labelCount++] = new StringBuffer().append("").append(getText(333)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("+").append(getHitBonus(0)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("").append(getText(334)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("+").append(toDerivedBonus(getAttribute(0))).toString();
                break;
            case 1:
                itemLabels[labelCount++] = new StringBuffer().append("").append(getText(336)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("+").append(getAttribute(1)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("").append(getText(337)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("+").append(getMaxActionBonus(0)).toString();
                break;
            case 2:
                itemLabels[labelCount++] = new StringBuffer().append("").append(getText(380)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("+").append(getCriticalBonus(0)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("").append(getText(338)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("+").append(getAttribute(2)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("").append(getText(339)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("+").append(getSpellBonus()).toString();
                break;
            case 3:
                itemLabels[labelCount++] = new StringBuffer().append("").append(getText(340)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("+").append(getDodgeBonus(0)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("").append(getText(341)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("+").append(toDerivedBonus(getAttribute(3))).toString();
                break;
            case 4:
                itemLabels[labelCount++] = new StringBuffer().append("").append(getText(343)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("+").append(getBlockBonus(0)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("").append(getText(342)).toString();
                itemLabels[labelCount++] = new StringBuffer().append("+").append(getArmorBonus(0)).toString();
                break;
            default:
                break;
        }
        // The shared pairs show gain, capacity and resistance for the class, each read with 0 as
        // the second argument.
        itemLabels[labelCount++] = new StringBuffer().append("").append(getText(269 + detailIndex)).toString();
        itemLabels[labelCount++] = new StringBuffer().append("+").append(getGain(0 + detailIndex, 0)).toString();
        itemLabels[labelCount++] = new StringBuffer().append("").append(getText(279 + detailIndex)).toString();
        itemLabels[labelCount++] = new StringBuffer().append("+").append(getCapacity(detailIndex, 0)).toString();
        itemLabels[labelCount++] = new StringBuffer().append("").append(getText(285 + detailIndex)).toString();
        // The resistance value is prefixed with a space rather than "+".
        itemLabels[labelCount++] = new StringBuffer().append(" ").append(getResistance(detailIndex, 0)).toString();
        // Every row uses the same icon, 13+detailIndex, matching the attribute icons set by
        // showAttributeList.
        itemIcons = new int[labelCount];
        for (int i = 0; i < labelCount; i++) {
            itemIcons[i] = 13 + detailIndex;
        }
        buildListItems();
        setSoftKeys(154, 136);
    }

    /**
     * Keeps the class detail list placed below the title area and returns to state 2 on the back
     * mask; an update result of -3 ends the frame before keys are read.
     */
    private static void updateClassDetails() {
        if (layoutChanged) {
            layoutSoftKeys();
            lists[0].compact = screenHeight < screenWidth;
            lists[0].scrollOffset = 0;
            lists[0].setBounds(0, 62 + fontHeight + 7, screenWidth,
                    screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - (62 + fontHeight + 7) : screenHeight - 10 - 52 - (62 + fontHeight + 7));
        }
        for (int i = 0; i < listCount; i++) {
            if (lists[i].update() == -3) {
                return;
            }
        }
        if (isKeyPressed(532480L, 532480L)) {
            setState(2);
        }
    }

    /**
     * Common setup for the stats detail lists: a two-column grid starting at y 107 that ends at
     * the bottom area; the listTop, listHeight and rowHeight fields repeat the same bounds for
     * buildListItems.
     */
    private static void setupStatsList() {
        int savedHeight = screenHeight;
        int savedWidth = screenWidth;
        setListArea(0, 107, screenWidth, screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 107 : screenHeight - 10 - 52 - 107);
        listType = 1;
        gridLayout = true;
        twoColumnLayout = true;
        listPadding = 16;
        compactLayout = screenHeight < screenWidth;
        int height = screenHeight;
        int width = screenWidth;
        listTop = 107;
        listHeight = screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 107 : screenHeight - 10 - 52 - 107;
        rowHeight = 24;
        columnCount = 2;
        listCount = 1;
        showItemIcons = false;
    }

    /**
     * Builds the five-tab header of the stats screen, each tab with its own text and icon, and
     * loads image asset 24.
     */
    private static void showStatsMenu() {
        setListArea(0, 55, screenWidth, 52);
        listType = 3;
        labelCount = 5;
        itemLabels = new String[5];
        menuIcons = new int[labelCount];
        itemLabels[0] = glyphsToString(getTextGlyphs(313));
        menuIcons[0] = 92;
        itemLabels[1] = glyphsToString(getTextGlyphs(314));
        menuIcons[1] = 93;
        itemLabels[2] = glyphsToString(getTextGlyphs(255));
        menuIcons[2] = 94;
        itemLabels[3] = glyphsToString(getTextGlyphs(256));
        menuIcons[3] = 95;
        itemLabels[4] = glyphsToString(getTextGlyphs(257));
        menuIcons[4] = 96;
        buildListItems();
        loadAsset(24, true, true);
        setSoftKeys(154, 136);
    }

    private static void useSingleList() {
        listCount = 1;
    }

    /**
     * Lists the five attributes as name/value pairs, with the name at 2i and the value at 2i+1, in
     * a single-column grid with 12-pixel rows and a shorter height that leaves room for the footer
     * line.
     */
    private static void showAttributeList() {
        setupStatsList();
        labelCount = 10;
        (columnWidths = new int[2])[0] = 6;
        columnWidths[1] = 10;
        itemIcons = new int[5];
        rowHeight = 12;
        twoColumnLayout = false;
        gridLayout = true;
        listHeight = screenHeight >= screenWidth ? screenHeight - 20 - 10 - (fontHeight + 8) - 7 - 7 - 107 : screenHeight - 10 - (fontHeight + 8) - 7 - 7 - 107;
        // Starts the class detail selection at the first attribute.
        detailIndex = 0;
        itemLabels = new String[labelCount];
        for (int i = 0; i < 5; i++) {
            itemIcons[i] = i + 13;
            itemLabels[i << 1] = glyphsToString(getTextGlyphs(i + 162));
            itemLabels[(i << 1) + 1] = new StringBuffer().append("").append(getAttribute(i)).append("  ").toString();
        }
        showItemIcons = true;
        buildListItems();
    }

    /**
     * Lists the five gains plus a sixth total pair from getTotalGain; icons 0 to 4 for the gains
     * and 10 for the total.
     */
    private static void showGainList() {
        setupStatsList();
        labelCount = 12;
        twoColumnLayout = true;
        itemIcons = new int[6];
        itemLabels = new String[labelCount];
        for (int i = 0; i < 5; i++) {
            itemIcons[i] = i;
            itemLabels[i << 1] = new StringBuffer().append("").append(getText(i + 269)).toString();
            itemLabels[(i << 1) + 1] = new StringBuffer().append("").append(getGain(i, 0)).append(" ").toString();
        }
        itemLabels[10] = getText(274);
        itemLabels[11] = new StringBuffer().append(getTotalGain()).append(" ").toString();
        itemIcons[5] = 10;
        buildListItems();
    }

    /**
     * Same shape as the gain list, but the sixth pair shows getMaxActionBonus(0) under text 284.
     */
    private static void showCapacityList() {
        setupStatsList();
        labelCount = 12;
        twoColumnLayout = true;
        itemIcons = new int[6];
        itemLabels = new String[labelCount];
        for (int i = 0; i < 5; i++) {
            itemIcons[i] = i;
            itemLabels[i << 1] = glyphsToString(getTextGlyphs(i + 279));
            itemLabels[(i << 1) + 1] = new StringBuffer().append("").append(getCapacity(i, 0)).append("  ").toString();
        }
        itemLabels[10] = getText(284);
        itemLabels[11] = new StringBuffer().append(getMaxActionBonus(0)).append(" ").toString();
        itemIcons[5] = 10;
        buildListItems();
    }

    /**
     * Five resistance pairs and no total row, so it needs only 10 labels and 5 icons.
     */
    private static void showResistanceList() {
        setupStatsList();
        labelCount = 10;
        twoColumnLayout = true;
        itemIcons = new int[5];
        itemLabels = new String[labelCount];
        for (int i = 0; i < 5; i++) {
            itemIcons[i] = i;
            itemLabels[i << 1] = glyphsToString(getTextGlyphs(i + 285));
            itemLabels[(i << 1) + 1] = new StringBuffer().append("").append(getResistance(i, 0)).append("  ").toString();
        }
        buildListItems();
    }

    /**
     * Places both stats lists after a layout change; on tab 1 the detail list is shorter so it
     * matches the height showAttributeList uses.
     */
    private static void layoutStatsLists() {
        layoutSoftKeys();
        if (listCount > 1) {
            lists[1].compact = screenHeight < screenWidth;
            lists[1].scrollOffset = 0;
        }
        lists[0].setBounds(0, 55, screenWidth, 52);
        if (listCount > 1) {
            MenuList detailList = lists[1];
            int height = screenHeight;
            int width = screenWidth;
            detailList.setBounds(0, 107, screenWidth,
                    lists[0].selectedIndex == 1
                    ? screenHeight >= screenWidth ? screenHeight - 20 - 10 - (fontHeight + 8) - 7 - 7 - 107 : screenHeight - 10 - (fontHeight + 8) - 7 - 7 - 107
                    : screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 107 : screenHeight - 10 - 52 - 107);
            // Landscape passes (false, true) to setScrollIndicators; portrait passes (true, false)
            // except on tab 1, which keeps its current setting.
            if (screenHeight < screenWidth) {
                lists[1].setScrollIndicators(false, true);
                return;
            }
            if (lists[0].selectedIndex != 1) {
                lists[1].setScrollIndicators(true, false);
            }
        }
    }

    /**
     * Per-frame handler for the stats screen: shows the hint once per hero, updates the lists,
     * handles back, and on tab 1 tracks the chosen attribute and opens its details.
     */
    private static void updateStatsScreen() {
        if (layoutChanged) {
            layoutStatsLists();
        }
        if (hintShown) {
            return;
        }
        // The hint shows only if bit 8 is clear; the bit is set and the game saved at once, so it
        // appears once per hero, and hintShown then halts this screen's updates.
        if ((heroFlags[heroIndex] & 8) == 0) {
            showHint(1227);
            hintShown = true;
            heroFlags[heroIndex] |= 8;
            saveGame();
        }
        for (int i = 0; i < listCount; i++) {
            if (lists[i].update() == -3) {
                return;
            }
        }
        if (isKeyPressed(532480L, 532480L)) {
            setState(2);
        }
        // On tab 1 the detail row becomes detailIndex, which showClassDetails reads; select opens
        // screen 62 and sets returnState to -1.
        if (lists[0].selectedIndex == 1) {
            detailIndex = lists[1].selectedIndex;
            if (isKeyPressed(2L, 2L)) {
                openScreen(62);
                returnState = -1;
            }
        }
    }
}
