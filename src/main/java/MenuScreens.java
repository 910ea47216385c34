/*
 * Builds, updates and draws a set of menu screens on a fixed 128x160 layout, using static state
 * shared with GameCore, GameState, ItemData and BattleController. Most screens follow one pattern:
 * an init method fills GameCore's list fields (bounds, style, labels, icons, actions), calls
 * buildLabelBox, and then reaches the box it made by its position in GameCore.boxes; the update
 * method polls each box's handleInput and the key masks through isHeld, then runs an action or
 * replaces the screen; the draw method draws a frame and paints the boxes. Storage and loot
 * screens share a two-box layout in which box 0 is a tab strip and box 1 the list, backed by
 * entryLabels, entryValues and entryCounts, with counted resources at the front and single items
 * after them. Screens that open the item-detail screen first clear, then set, one of
 * ItemData.lastSlot, lastRow or lastTier, which drawItemDetails reads. Topic selection is loaded
 * in stages keyed by GameCore.loadStep and released again by releaseTopics.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreens {
    /**
     * Countdown for updateEffects: 15 moving steps, then a reset that ends the effect and advances
     * the battle phase.
     */
    public static int blinkTicks = 15;
    /**
     * The four effect fields are x coordinates in drawBattleScene: effectLeft places the hero
     * sprite, effectTop the hero name, effectBottom the opponent sprite and effectRight the
     * opponent name; resetEffects restores these starting values.
     */
    public static int effectLeft = 5;
    public static int effectTop = 20;
    public static int effectBottom = 94;
    public static int effectRight = 108;
    public static int safeIndex = 0;
    /**
     * Index of the character-creation box that last reported focusable; initCharacterCreation
     * gives only that box wrapItems, and leaving the screen resets it to 0.
     */
    public static int activeWidget = 0;
    /**
     * List cursor saved before the item-detail screen opens or the inventory list is rebuilt;
     * setupSkillMenu moves box 1 back to it.
     */
    public static int lastSelection = 0;
    /**
     * Shared by the craft-details and notes screens: true switches their update and draw methods
     * from the plain view to the detail view.
     */
    public static boolean showDetails = false;
    /**
     * Attribute index 0 to 4 picked in updateAttributeChoice; it selects the rows of
     * initAttributePreview and the caption of drawSlotCount.
     */
    public static int currentTab = 0;
    /**
     * Total rows in the store list: counted resource entries first, then item entries.
     */
    public static int entryCount = 0;
    public static String[] entryLabels = null;
    /**
     * Per row, the resource code for the first rows and the item id for the rest; takeFromStorage
     * and takeFromLoot pass these to addCounter or equipItem.
     */
    public static int[] entryValues;
    /**
     * Stack sizes of the resource rows only, so its length is the resource count, not entryCount;
     * item rows have no slot here.
     */
    public static int[] entryCounts = null;
    /**
     * Gates buildFilteredList so the loot contents are generated once and later visits show what
     * is left.
     */
    public static boolean firstRun = true;
    /**
     * Gates loadEntries so storage contents are built once and survive later visits.
     */
    public static boolean firstEntry = true;
    /**
     * Number of item rows in storage; setupList zeroes it and, in mode 3, reuses it for the count
     * of sellable inventory rows.
     */
    public static int newEntryCount = 0;
    /**
     * Number of resource rows at the front of the storage list; rows at or past this index are
     * items.
     */
    public static int ownedCount = 0;
    /**
     * Item id that loadEntries gives to item rows.
     */
    public static int lastSelectedIndex = -1;
    /**
     * Buy-list cursor remembered by updateShop so setupShopList can restore it after a rebuild.
     */
    public static int pendingIndex = 0;
    /**
     * Attribute index 0 to 4 taken from the status attribute list; initAttributeDetails and
     * drawAttributeDetails build their rows from it.
     */
    public static int menuMode = 0;
    /**
     * One-based; initSettingsMenu moves the page box to pageIndex - 1.
     */
    public static int pageIndex = 1;
    public static int selectedSlot = 0;
    /**
     * Width every option box gets in initOptions; it only grows there, to the widest option label,
     * so it keeps the largest width seen.
     */
    public static int minColumnWidth = 50;
    /**
     * Widest topic label found by initTopicChoice; the topic box is made 4 pixels wider than it.
     */
    public static int maxLabelWidth = 0;
    /**
     * Rows loaded from byte grid 14: column 0 is a topic code and column 1 picks the unlock rule
     * used in loadTopics.
     */
    public static byte[][] skillTable;
    /**
     * Topic codes chosen in loadTopics, filled from index 0 up to chosenCount; sized to
     * skillTable's row count, which is how many chooseTableEntry can add.
     */
    public static byte[] chosenIds;
    public static int chosenCount = 0;
    /**
     * Row of the topic box the cursor starts on, picked at random in initTopicChoice.
     */
    public static int chosenIndex = 0;

    /**
     * Draws the titled frame and then wrapped text 383, 124 pixels wide, centred in the space
     * below the frame.
     */
    public static void drawHeader(Graphics g) {
        GameCore.drawFrame(g, 0, 306);
        // The shift applies to the whole difference, so y is half of what the text leaves free:
        // with 3 lines at fntHeight 12, (148 - 36 - 19) >> 1 = 46.
        GameCore.drawWrappedText(g, 2, 148 - TextEngine.f_loc_getStringWrappedLineCount(383, 124) * TextEngine.fntHeight - 19 >> 1, 124, 383);
    }

    /**
     * Sets up the scrolling description for the current board, placed under the header and
     * portrait that drawItemMenu draws.
     */
    public static void drawTitleBar() {
        // Header line plus the 37-pixel portrait block and gaps; at fntHeight 12 this is 12 + 48 =
        // 60.
        int y = 5 + TextEngine.fntHeight + 2 + 2 + 33 + 4 + 2;
        // Opponent sprite 66 gets an extra caption line under its portrait in drawItemMenu, so the
        // scroll area moves down one text line to avoid it.
        if (BattleController.opponentSprites[Battle.boardType] == 66) {
            TextEngine.f_p_loc_setPageInfo(0);
            TextEngine.setRenderParam(0);
            y += TextEngine.fntHeight;
            TextEngine.f_p_loc_setPageInfo(0);
            TextEngine.setRenderParam(0);
        }
        // Height is what remains above the bottom 12 pixels: at y 60 the text gets 160 - 60 - 12 =
        // 88 pixels.
        GameCore.setScrollTextId(2, y, 124, 160 - y - 12, 1240 + Battle.boardType, 1);
    }

    /**
     * Per-frame update for the board description: scrolls the text and runs one of the current
     * screen's last two timing actions depending on the key held.
     */
    public static void useQuickItem() {
        // A scroll step changes the text on screen, so every render flag is set to force a full
        // redraw.
        if (GameCore.updateScroll()) {
            GameCore.renderFlags |= 0xffffffff;
        }

        // The else-if means at most one of the two actions runs in a frame, and the 8192 mask is
        // tested first.
        if (GameCore.isHeld(8192L, 8192L)) {
            // The action is the last entry in the current screen's screenTiming row; the other
            // branch takes the one before it.
            GameCore.runAction(GameCore.screenTiming[GameCore.currentScreen][GameCore.screenTiming[GameCore.currentScreen].length - 1]);
        } else if (GameCore.isHeld(20512L, 20512L)) {
            GameCore.runAction(GameCore.screenTiming[GameCore.currentScreen][GameCore.screenTiming[GameCore.currentScreen].length - 2]);
        }
    }

    /**
     * Draws the board screen: titled frame, board name, framed opponent portrait, an optional
     * caption and the scroll text set up by drawTitleBar.
     */
    public static void drawItemMenu(Graphics g) {
        GameCore.drawFrame(g, 0, 154);
        GameCore.drawTextLine(g, 1312 + Battle.boardType, 64, 5);
        // The frame starts 2 pixels above and left of the sprite drawn next, so the 24-pixel
        // sprite sits inside the 29x37 border.
        BoxDrawer.drawBox(g, 2, 50, 5 + TextEngine.fntHeight + 2 + 2 - 2, 29, 37, 10126967, 15, true, null, 0);
        GameCore.sprites[BattleController.opponentSprites[Battle.boardType]].drawSprite(g, 0, 52, 5 + TextEngine.fntHeight + 2 + 2, 24);
        // Must match the sprite-66 test in drawTitleBar, which leaves one line of room for this
        // caption below the 37-pixel portrait.
        if (BattleController.opponentSprites[Battle.boardType] == 66) {
            TextEngine.f_loc_drawString(g, 437, 64, 5 + TextEngine.fntHeight + 2 + 2 + 37 + 2, 1);
            TextEngine.f_p_loc_setPageInfo(0);
            TextEngine.setRenderParam(0);
        }
        GameCore.drawScrollText(g);
    }

    /**
     * Puts the four effect coordinates back to the values the fields start with.
     */
    public static void resetEffects() {
        effectLeft = 5;
        effectTop = 20;
        effectBottom = 94;
        effectRight = 108;
    }

    /**
     * One step of the face-off slide: each call moves the hero side right and the opponent side
     * left by one pixel until blinkTicks runs out.
     */
    public static void updateEffects() {
        // Traced from a reset: after 15 calls effectLeft goes 5 to 20, effectRight 108 to 123,
        // effectTop 20 to 5 and effectBottom 94 to 79; the 16th call finds blinkTicks at 0.
        if (blinkTicks > 0) {
            blinkTicks--;
            effectTop--;
            effectLeft++;
            effectRight++;
            effectBottom--;
        } else {
            // The counter and positions are restored before nextPhase so the next use of the
            // effect starts from its first frame.
            blinkTicks = 15;
            resetEffects();
            GameCore.setSoftkeys(154, 154);
            Battle.nextPhase();
        }
    }

    /**
     * Draws the face-off picture from the effect coordinates that updateEffects moves, with the
     * hero at the bottom-left and the opponent at the top-right.
     */
    public static void drawBattleScene(Graphics g) {
        // Clip is reset to the whole screen first, since other draw code may have narrowed it.
        g.setClip(0, 0, 128, 160);
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        // Tile rows along the top and bottom edges, then a full-screen frame and the background
        // fill for the 152-pixel-high inner area.
        BoxDrawer.fillTiles(g, 0, 0, 128, 0);
        BoxDrawer.fillTiles(g, 0, 160, 128, 0);
        BoxDrawer.drawBox(g, 0, 0, 0, 128, 160, 1380365, 12, true, null, 0);
        BoxDrawer.fillBackground(g, 0, 4, 128, 152);
        // The hero name is drawn at x effectTop, which falls as the slide runs while the hero
        // sprite's x rises.
        TextEngine.f_loc_drawString(g, TextEngine.encodeString(GameState.characterNames[GameState.currentSlot]), effectTop, 125, 6);
        // The sprite is looked up by the class and face of the current slot in heroSprites.
        GameCore.sprites[GameState.heroSprites[GameState.classIds[GameState.currentSlot]][GameState.faceIds[GameState.currentSlot]]]
                .drawSprite(g, 0, effectLeft, 86, 0);
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        // Text 213 sits at the centre of the screen between the two sides.
        TextEngine.f_loc_drawString(g, 213, 64, 80, 3);
        GameCore.sprites[BattleController.opponentSprites[Battle.boardType]].drawSprite(g, 0, effectBottom, 40, 24);
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        TextEngine.f_loc_drawString(g, 1312 + Battle.boardType, effectRight, 35, 10);
    }

    /**
     * Sets the storage counts to no resource rows and one item row, with fresh one-slot value and
     * label arrays; entryCounts is left as it is.
     */
    private static void clearEntries() {
        entryLabels = null;
        newEntryCount = 1;
        ownedCount = 0;
        entryCount = 1;
        entryValues = new int[entryCount];
        entryLabels = new String[entryCount];
    }

    /**
     * Fills the storage rows on the first visit; duplicate resource draws are merged into earlier
     * rows, and the final count is rebuilt from the two partial counts.
     */
    private static void loadEntries() {
        clearEntries();
        // The limit is read once, before the loop, so resource merges that lower counts do not
        // move the split between resource and item rows.
        int limit = ownedCount;
        int slot = 0;
        // With the counts clearEntries leaves (ownedCount 0, entryCount 1), only the item branch
        // runs: slot 0 gets lastSelectedIndex as its id and its describe text, and entryCount ends
        // as 0 + 1 = 1.
        for (int i = 0; i < entryCount; i++) {
            if (i < limit) {
                int itemType = ItemData.randomCode();
                // hasDuplicate returns false when the code is already present; it has then raised
                // that row's count, so this draw takes no slot.
                if (!hasDuplicate(itemType, i)) {
                    continue;
                }
                entryLabels[slot] = TextEngine.f_sc_getStringAsUTF8(809 + itemType);
                entryValues[slot] = itemType;
                entryCounts[slot] = 1;
            } else {
                int itemId = lastSelectedIndex;
                entryLabels[slot] = ItemData.describe(itemId);
                entryValues[slot] = itemId;
            }
            slot++;
        }
        entryCount = ownedCount + newEntryCount;
    }

    /**
     * Builds the storage list as box 1: mode 3 lists what the hero can put in (sellable inventory
     * items, then resources with counts), any other mode lists the store's own rows.
     */
    public static void setupList(byte mode) {
        newEntryCount = 0;
        // boxCount back to 1 keeps the tab strip in boxes[0], so buildLabelBox below produces the
        // list as boxes[1].
        GameCore.boxCount = 1;
        // List height at fntHeight 12: 148 - 16 - 2 - 2 - 34 - 12 = 82 pixels.
        GameCore.setListBounds(0, 34, 128, 148 - (TextEngine.fntHeight + 4) - 2 - 2 - 34 - TextEngine.fntHeight);
        GameCore.itemPadding = 16;

        // Two candidate passes are needed: phase 3 gives the sellable inventory indexes, then
        // phase 0 with type 6 gives the held resources. The first result is copied out because the
        // second rebuild replaces ItemData.candidates.
        if (mode == 3) {
            GameCore.listStyle = 1;
            GameCore.columnCount = 2;
            ItemData.phase = mode;
            ItemData.rebuildCandidates();
            int[] sellIds = new int[ItemData.candidateCount];
            for (int i = 0; i < ItemData.candidateCount; i++) {
                sellIds[i] = ItemData.candidates[i];
            }
            newEntryCount = ItemData.candidateCount;
            ItemData.phase = 0;
            ItemData.currentType = 6;
            ItemData.rebuildCandidates();
            // Two label columns per row, while the per-row arrays get half as many slots: 3 items
            // and 2 resources make 10 labels and 5 rows.
            GameCore.labelCount = (newEntryCount + ItemData.candidateCount) * GameCore.columnCount;
            GameCore.labels = new String[GameCore.labelCount];
            GameCore.itemColors = new int[GameCore.labelCount >> 1];
            GameCore.itemTypes = new byte[GameCore.labelCount >> 1];
            GameCore.itemMaxValues = new int[GameCore.labelCount >> 1];
            GameCore.itemValues = new int[GameCore.labelCount >> 1];
            GameCore.itemDisabled = new boolean[GameCore.labelCount >> 1];

            int labelIndex = 0;
            for (int i = 0; i < newEntryCount; i++) {
                // sellIds holds inventory indexes; the item id is read through
                // GameState.inventory, and that id is what itemValues keeps.
                int invIndex = GameState.inventory[sellIds[i]];
                GameCore.labels[labelIndex] = ItemData.describe(invIndex);
                GameCore.labels[labelIndex + 1] = " ";
                labelIndex += 2;

                int itemType = sellIds[i];
                // Row type 1 marks an inventory index held in any of the six equip slots; others
                // get 0.
                GameCore.itemTypes[i] = itemType != GameState.equipSlots[0] && itemType != GameState.equipSlots[1]
                        && itemType != GameState.equipSlots[2] && itemType != GameState.equipSlots[3]
                        && itemType != GameState.equipSlots[4] && itemType != GameState.equipSlots[5] ? (byte) 0
                        : (byte) 1;
                GameCore.itemMaxValues[i] = 0;
                GameCore.itemValues[i] = invIndex;
                GameCore.itemDisabled[i] = false;
            }

            labelIndex = 0;
            for (int i = 0; i < ItemData.candidateCount; i++) {
                byte itemCode = ItemData.candidates[i];
                // Resource rows come after all item rows, so their labels start at newEntryCount *
                // 2; text 809 + code names the resource and the second column shows its counter.
                GameCore.labels[newEntryCount * GameCore.columnCount + labelIndex] = TextEngine.f_sc_getStringAsUTF8(809 + itemCode);
                GameCore.labels[newEntryCount * GameCore.columnCount + labelIndex + 1] = "" + GameState.counters[itemCode];
                labelIndex += 2;

                // Per-row arrays use row indexes, which are offset by newEntryCount rather than by
                // the label offset.
                GameCore.itemTypes[newEntryCount + i] = 0;
                GameCore.itemMaxValues[newEntryCount + i] = 0;
                GameCore.itemValues[newEntryCount + i] = itemCode;
                GameCore.itemDisabled[newEntryCount + i] = false;
            }
        } else if (entryCount > 0) {
            GameCore.listStyle = 1;
            GameCore.columnCount = 2;
            GameCore.labelCount = GameCore.columnCount * entryCount;
            GameCore.itemColors = new int[GameCore.labelCount >> 1];
            GameCore.labels = new String[GameCore.labelCount];

            int labelIndex = 0;
            for (int i = 0; i < entryCount; i++) {
                GameCore.labels[labelIndex] = entryLabels[i];
                GameCore.labels[labelIndex + 1] = (i < ownedCount) ? "" + entryCounts[i] + " " : "";
                labelIndex += 2;
            }
        }

        // Builds the list box from the fields above, then refreshes the soft keys for the new
        // cursor position.
        GameCore.buildLabelBox();
        updateFooter();
    }

    /**
     * Opens the storage screen: a two-tab strip (store and hero), the stored rows built once, and
     * the store list as box 1.
     */
    public static void initStorage() {
        // Sprite 50 stays loaded while this screen is up; updateStorage drops it when the player
        // leaves with an empty store.
        GameCore.loadSprite(50);
        GameCore.setListBounds(0, 17, 128, 15);
        GameCore.listStyle = 3;
        GameCore.labelCount = 2;
        GameCore.itemIcons = new int[GameCore.labelCount];
        GameCore.labels = new String[GameCore.labelCount];
        GameCore.labels[0] = TextEngine.f_sc_getStringAsUTF8(225);
        GameCore.itemIcons[0] = 124;
        GameCore.labels[1] = GameState.characterNames[GameState.currentSlot];
        GameCore.itemIcons[1] = 125;
        GameCore.buildLabelBox();

        if (firstEntry) {
            loadEntries();
            firstEntry = false;
        }
        // Mode 0 lists the store side first; putIntoStorage rebuilds with mode 3 for the hero
        // side.
        setupList((byte) 0);
    }

    /**
     * Moves the selected store row to the hero: resources are added to counters, items go to the
     * inventory if it has fewer than 24, and the row is removed.
     */
    public static void takeFromStorage() {
        int selected = GameCore.boxes[1].cursor;

        // Rows below ownedCount are resources; a stack is added with its count, and a count of 0
        // or 1 still adds 1.
        if (selected < ownedCount) {
            GameState.addCounter(entryValues[selected],
                    (entryCounts[selected] > 1) ? entryCounts[selected] : 1);
            ownedCount--;
        } else if (GameState.inventoryCount < 24) {
            GameState.equipItem(entryValues[selected]);
            newEntryCount--;
        } else {
            return;
        }

        // Closes the gap by shifting later rows down one. Counts shift only below the new
        // ownedCount: with [A:2, B:5, C:1, X] and B taken, the loop gives [A:2, C:1, X].
        entryCount--;
        for (int i = selected; i < entryCount; i++) {
            if (i < ownedCount) {
                entryCounts[i] = entryCounts[i + 1];
            }
            entryValues[i] = entryValues[i + 1];
            entryLabels[i] = entryLabels[i + 1];
        }
        setupList((byte) 0);
    }

    /**
     * Moves the selected hero row into storage, merging resources into an existing stack or
     * inserting a new resource row, or appending an item row.
     */
    public static void putIntoStorage() {
        int selected = GameCore.boxes[1].cursor;

        // In the sell-side list, indexes below inventoryCount are inventory items and higher
        // indexes are resources. The resource's position comes from the list that
        // ItemData.rebuildCandidates left.
        if (selected > GameState.inventoryCount - 1) {
            boolean found = false;
            byte itemCode = ItemData.candidates[selected - GameState.inventoryCount];

            // A stack of the same code already stored just grows by the hero's counter and keeps
            // its place.
            for (int i = 0; i < ownedCount; i++) {
                if (entryValues[i] == itemCode) {
                    found = true;
                    entryCounts[i] += GameState.counters[itemCode];
                    break;
                }
            }

            // New resource row goes at the end of the resource block, pushing item rows up by one:
            // with 2 resources and 2 items [A, B, X, Y], the new arrays become [A, B, new, X, Y].
            if (!found) {
                ownedCount++;
                entryCount++;
                int[] newValues = new int[entryCount];
                String[] newLabels = new String[entryCount];
                int[] newCounts = new int[ownedCount];

                for (int i = 0; i < ownedCount - 1; i++) {
                    newValues[i] = entryValues[i];
                    newLabels[i] = entryLabels[i];
                    newCounts[i] = entryCounts[i];
                }

                newValues[ownedCount - 1] = itemCode;
                // Name text for the resource is clipped to 110 pixels before storing.
                newLabels[ownedCount - 1] = ItemData.clipText(TextEngine.f_sc_getStringAsUTF8(809 + itemCode), 110);
                newCounts[ownedCount - 1] = GameState.counters[itemCode];

                for (int i = ownedCount; i < entryCount; i++) {
                    newValues[i] = entryValues[i - 1];
                    newLabels[i] = entryLabels[i - 1];
                }

                entryValues = newValues;
                entryLabels = newLabels;
                entryCounts = newCounts;
            }

            // The hero's whole stack has been moved, so its counter goes to 0 in either case.
            GameState.counters[itemCode] = 0;
        } else {
            // Item rows are appended after all current rows.
            newEntryCount++;
            entryCount++;
            int[] newValues = new int[entryCount];
            String[] newLabels = new String[entryCount];

            for (int i = 0; i < entryCount - 1; i++) {
                newValues[i] = entryValues[i];
                entryValues[i] = GameState.inventory[selected];
                newLabels[i] = entryLabels[i];
            }

            entryValues = newValues;
            // The inventory entry is read before removeItem, since that call changes what sits at
            // this index.
            entryValues[entryCount - 1] = GameState.inventory[selected];
            entryLabels = newLabels;
            entryLabels[entryCount - 1] = ItemData.describe(GameState.inventory[selected]);
            GameState.removeItem(selected);
        }
        // Rebuilds the hero side, since that is the list the player was using.
        setupList((byte) 3);
    }

    /**
     * Per-frame update for storage: feeds input to both boxes, opens the detail screen for the
     * selected row, handles leaving, and runs the move action for the open tab.
     */
    public static void updateStorage() {
        for (int i = 0; i < GameCore.boxCount; i++) {
            // A -3 result ends this frame's update after the soft keys are refreshed.
            if (GameCore.boxes[i].handleInput() == -3) {
                updateFooter();
                return;
            }
            // Cursor movement changes which soft keys apply, so they are recomputed.
            if (GameCore.boxes[i].cursorMoved) {
                showBattleBar();
            }
        }

        // Nothing to open unless the list box exists.
        if (GameCore.isHeld(2L, 2L) && GameCore.boxCount > 1) {
            // All three detail choices are cleared first, so the screen shows only the one set
            // below.
            clearPendingChoice();

            int selected = GameCore.boxes[1].cursor;

            if (GameCore.boxes[0].cursor == 1) {
                if (selected < GameState.inventoryCount) {
                    ItemData.lastSlot = GameState.inventory[selected];
                } else {
                    // Finds the resource code behind a resource row by counting the nonzero
                    // counters: with counters [0, 3, 0, 2], inventoryCount 2 and row 3, the target
                    // is the second nonzero counter, so the loop stops at index 3.
                    int counter = 0;
                    int index;
                    for (index = 0; index < GameState.counters.length
                            && (counter != selected - GameState.inventoryCount || GameState.counters[index] <= 0); index++) {
                        if (GameState.counters[index] > 0) {
                            counter++;
                        }
                    }
                    // The loop stops on the wanted counter, so index is its resource code; it is
                    // shown as a row.
                    ItemData.lastRow = index;
                }
            } else if (selected > ownedCount - 1) {
                ItemData.lastSlot = entryValues[selected];
            } else {
                ItemData.lastRow = entryValues[selected];
            }

            GameCore.replaceScreen(59);
        }

        if (GameCore.isHeld(8192L, 8192L)) {
            // Progress is stored and the slot saved before leaving while in battle.
            if (GameCore.inBattle) {
                BattleController.storeProgress();
                GameState.saveCharacter(GameState.currentSlot, true);
            }
            // Entries left behind lead to state 69; an empty store drops the sprite loaded by
            // initStorage and goes on to the next result screen.
            if (entryCount > 0) {
                GameCore.replaceScreen(69);
            } else {
                GameCore.sprites[50] = null;
                GameCore.leaveBattle();
            }
            return;
        }

        // The hero's list has a box only when there is something to put in.
        if (GameCore.isHeld(20512L, 20512L)) {
            // Tab 0 is the store side, where action 19 runs only if there are stored rows.
            if (GameCore.boxes[0].cursor == 0) {
                if (entryCount > 0) {
                    GameCore.runAction(19);
                }
            } else if (GameCore.boxCount > 1) {
                GameCore.runAction(79);
            }
            updateFooter();
        }
    }

    /**
     * Builds the reward list for BattleController.currentItemCode as a single box, each row an
     * item id encoded from the three extra tables.
     */
    public static void initRewardList() {
        // Height at fntHeight 12 is 146 - 16 - 2 - 31 = 97.
        GameCore.setListBounds(0, 17 + TextEngine.fntHeight + 2, 128,
                146 - (TextEngine.fntHeight + 4) - 2 - (17 + TextEngine.fntHeight + 2));
        GameCore.listStyle = 4;
        // The number of rows is the entryLevel value for the current code.
        GameCore.labelCount = BattleController.entryLevel[BattleController.currentItemCode];
        GameCore.itemColors = null;
        GameCore.itemMaxValues = new int[GameCore.labelCount];
        GameCore.itemValues = new int[GameCore.labelCount];
        GameCore.itemDisabled = new boolean[GameCore.labelCount];
        GameCore.itemPadding = 16;
        GameCore.itemActions = new int[GameCore.labelCount];
        GameCore.labels = new String[GameCore.labelCount];

        for (int i = 0; i < GameCore.labelCount; i++) {
            // Rows are built from extraA, extraB and extraC at the same index, and the same
            // encoded id becomes both the label text and the row value.
            GameCore.labels[i] = ItemData.describe(ItemData.encode(BattleController.extraA[BattleController.currentItemCode][i],
                    BattleController.extraB[BattleController.currentItemCode][i], BattleController.extraC[BattleController.currentItemCode][i]));
            GameCore.itemActions[i] = 33;
            int itemId = ItemData.encode(BattleController.extraA[BattleController.currentItemCode][i],
                    BattleController.extraB[BattleController.currentItemCode][i], BattleController.extraC[BattleController.currentItemCode][i]);
            GameCore.itemValues[i] = itemId;
            GameCore.itemMaxValues[i] = 0;
            GameCore.itemDisabled[i] = false;
        }

        GameCore.buildLabelBox();
        GameCore.setSoftkeys(135, 154);
    }

    /**
     * Polls the reward list and opens the detail screen for the item id kept in the selected row's
     * value.
     */
    public static void updateRewardList() {
        for (int i = 0; i < GameCore.boxCount; i++) {
            if (GameCore.boxes[i].handleInput() == -3) {
                return;
            }
        }

        // The item id is read back from itemValues, so the detail screen gets the same encoded id
        // initRewardList stored.
        if (GameCore.isHeld(2L, 2L)) {
            clearPendingChoice();

            int selected = GameCore.boxes[0].cursor;
            ItemData.lastSlot = GameCore.itemValues[selected];
            GameCore.replaceScreen(59);
        }
    }

    /**
     * Draws the storage frame, text 224 as a wrapped heading, the soft-key footer and every box.
     */
    public static void drawSlotTitle(Graphics g) {
        GameCore.drawFrame(g, 0, 225);

        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        // The heading box height is the wrapped line count times the font height.
        GameCore.drawLabelBoxId(g, 0, 17, 128, TextEngine.f_loc_getStringWrappedLineCount(224, 128) * TextEngine.fntHeight, 224, 17);

        GameCore.drawFooterText(g, 0, 146 - (TextEngine.fntHeight + 4), 128);

        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].paint(g, 64);
        }
    }

    /**
     * Soft keys for storage: on the hero tab the left key is 415 when there is anything to put in;
     * on the store tab it is 349 when the selected row can be taken.
     */
    private static void updateFooter() {
        if (GameCore.boxCount > 1) {
            int selected = GameCore.boxes[1].cursor;
            // Store item rows need inventory space below 24; resource rows need at least one
            // stored resource. Otherwise 154 is shown.
            GameCore.setSoftkeys(GameCore.boxes[0].cursor == 1 ? (GameState.inventoryCount > 0 || ItemData.candidateCount > 0 ? 415
                    : 154)
                    : ((selected > ownedCount - 1) ? (GameState.inventoryCount < 24 ? 349 : 154)
                            : (ownedCount > 0 ? 349 : 154)), 438);
        } else {
            GameCore.setSoftkeys(154, 438);
        }
    }

    /**
     * Builds the four character-creation boxes at y 60, 74, 88 and 102: name, class, gender and a
     * confirm button, then sets up the character.
     */
    public static void initCharacterCreation() {
        GameCore.setListBounds(35, 60, 93, 14);
        GameCore.listStyle = 2;
        GameCore.labelCount = 10;
        GameCore.itemIcons = new int[10];
        GameCore.itemActions = new int[10];
        // Masking off the sign bit keeps the value non-negative, so the remainder is 0 to 9, one
        // of the ten names.
        GameCore.selectedItem = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % 10;
        // The name list depends on the face id: face 0 uses maleNames and the other value
        // femaleNames; the random pick becomes the character's name at once.
        GameState.characterNames[GameState.currentSlot] = (GameState.faceIds[GameState.currentSlot] == 0 ? GameState.maleNames
                : GameState.femaleNames)[GameCore.selectedItem];
        GameCore.labels = new String[GameCore.labelCount];
        // Only the box whose index equals activeWidget wraps, so the focused box is the one that
        // cycles.
        GameCore.wrapItems = activeWidget == 0;

        for (int i = 0; i < GameCore.labelCount; i++) {
            GameCore.labels[i] = (GameState.faceIds[GameState.currentSlot] == 0 ? GameState.maleNames
                    : GameState.femaleNames)[i];
            GameCore.itemIcons[i] = 85;
            GameCore.itemActions[i] = 81;
        }
        GameCore.buildLabelBox();

        GameCore.setListBounds(35, 74, 93, 14);
        GameCore.wrapItems = activeWidget == 1;
        GameCore.listStyle = 2;
        // Class box starts on pickedIndex; its four labels come from the first four itemIds texts.
        GameCore.selectedItem = GameCore.pickedIndex;
        GameCore.labelCount = 4;
        GameCore.itemIcons = new int[4];
        GameCore.itemActions = new int[4];
        GameCore.labels = new String[GameCore.labelCount];

        for (int i = 0; i < GameCore.labelCount; i++) {
            GameCore.labels[i] = TextEngine.f_sc_getStringAsUTF8(GameState.itemIds[i]);
            GameCore.itemIcons[i] = 86;
            GameCore.itemActions[i] = 81;
        }
        GameCore.buildLabelBox();

        GameCore.setListBounds(35, 88, 93, 14);
        GameCore.wrapItems = activeWidget == 2;
        GameCore.listStyle = 2;
        // Gender box starts on the current face id, so its cursor matches the name list chosen
        // above.
        GameCore.selectedItem = GameState.faceIds[GameState.currentSlot];
        GameCore.labelCount = 2;
        GameCore.itemIcons = new int[2];
        GameCore.itemActions = new int[2];
        GameCore.labels = new String[GameCore.labelCount];
        GameCore.labels[0] = TextEngine.f_sc_getStringAsUTF8(266);
        GameCore.itemIcons[0] = 87;
        GameCore.itemActions[0] = 81;
        GameCore.labels[1] = TextEngine.f_sc_getStringAsUTF8(267);
        GameCore.itemIcons[1] = 87;
        GameCore.itemActions[1] = 81;
        GameCore.buildLabelBox();

        GameCore.setListBounds(35, 102, 93, 15);
        GameCore.wrapItems = activeWidget == 3;
        // Single-entry confirm row with action 88.
        GameCore.listStyle = 0;
        GameCore.labelCount = 1;
        GameCore.labels = new String[GameCore.labelCount];
        GameCore.labels[0] = TextEngine.f_sc_getStringAsUTF8(384);
        GameCore.itemActions = new int[1];
        GameCore.itemActions[0] = 88;
        GameCore.buildLabelBox();

        // Every box is given the same 50-pixel width after all four are built.
        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].width = 50;
        }

        GameState.initCharacter(GameCore.pickedIndex);
        // Soft key 264 is shown when focus is on the confirm box, 247 otherwise.
        GameCore.setSoftkeys(activeWidget == 3 ? 264 : 247, 136);
    }

    /**
     * Polls the creation boxes, moves focus between them on the two direction masks, and leaves
     * with action 2 on the 8192 mask.
     */
    public static void updateCharacterCreation() {
        for (int i = 0; i < GameCore.boxCount; i++) {
            // When more than one box is focusable, the last one in the loop wins.
            if (GameCore.boxes[i].focusable) {
                activeWidget = i;
            }
            if (GameCore.boxes[i].handleInput() == -3) {
                return;
            }
        }

        // moveFocus returns the newly focused box. Reaching the last box switches the left soft
        // key to 264 and sets render bit 4, which drawCharacterCreation checks.
        if (GameCore.isHeld(262400L, 262160L)) {
            int focusedIndex = GameCore.moveFocus(true);
            if (focusedIndex != GameCore.boxCount - 1) {
                GameCore.setSoftkeys(247, 136);
            } else {
                GameCore.setSoftkeys(264, 136);
                GameCore.renderFlags |= 4;
            }
        } else if (GameCore.isHeld(131076L, 131136L)) {
            int focusedIndex = GameCore.moveFocus(false);
            if (focusedIndex != GameCore.boxCount - 1) {
                GameCore.setSoftkeys(247, 136);
            } else {
                GameCore.setSoftkeys(264, 136);
                GameCore.renderFlags |= 4;
            }
        } else if (GameCore.isHeld(8192L, 8192L)) {
            // Focus is reset to the first box so the screen opens there next time.
            activeWidget = 0;
            GameCore.runAction(2);
        }
    }

    /**
     * Draws the creation screen, skipping the portrait and row captions on a frame whose render
     * flags are exactly 4.
     */
    public static void drawCharacterCreation(Graphics g) {
        g.setClip(0, 0, 128, 160);
        GameCore.drawFrame(g, 0, 263);

        // A flags value of exactly 4, as set when focus reaches the confirm box, repaints the
        // frame and boxes without redrawing the portrait and captions.
        if (GameCore.renderFlags != 0 && GameCore.renderFlags != 4) {
            GameCore.drawPortrait(g, 51, 21);
        }

        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);

        if (GameCore.renderFlags != 0 && GameCore.renderFlags != 4) {
            // Captions 385 to 387 line up with the box rows at y 60, 74 and 88, 7 pixels below
            // each box top.
            TextEngine.f_loc_drawString(g, 385, 35, 67, 10);
            TextEngine.f_loc_drawString(g, 386, 35, 81, 10);
            TextEngine.f_loc_drawString(g, 387, 35, 95, 10);
        }

        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].paint(g, -1);
        }
    }

    /**
     * Loads text package 3 and shows class description 565 + pickedIndex as scroll text.
     */
    public static void initClassInfo() {
        TextEngine.f_loc_loadPackage(3);
        GameCore.setScrollTextId(1, 24, 126, 124, 565 + GameCore.pickedIndex, 20);
        GameCore.setSoftkeys(154, 136);
    }

    public static void updateClassInfo() {
        GameCore.updateScroll();
        // Package 3 is released before leaving, pairing with the load in initClassInfo.
        if (GameCore.isHeld(8192L, 8192L)) {
            TextEngine.f_i_i_loc_releaseObjStringsPackage(3);
            GameCore.runAction(2);
        }
    }

    public static void drawClassInfo(Graphics g) {
        g.setClip(0, 0, 128, 160);
        // The title id follows the class index, 258 + pickedIndex.
        GameCore.drawFrame(g, 0, 258 + GameCore.pickedIndex);
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        GameCore.drawScrollText(g);
    }

    public static void initItemDetails() {
        GameCore.setSoftkeys(154, 136);
        GameCore.renderFlags |= 0xffffffff;
    }

    /**
     * Shows the single detail chosen before this screen opened; if all three choices are -1,
     * nothing is drawn.
     */
    public static void drawItemDetails(Graphics g) {
        if (ItemData.lastSlot != -1 || ItemData.lastRow != -1 || ItemData.lastTier != -1) {
            GameCore.drawFrame(g, 0, 395);
            // lastSlot is checked first, then lastTier, then lastRow. The tier call passes true as
            // its last flag and the row call true as its first flag, so ItemData.draw can tell
            // which kind of id it got.
            if (ItemData.lastSlot != -1) {
                ItemData.draw(g, ItemData.lastSlot, 0, 20, 128, false, false, true, false);
            } else if (ItemData.lastTier != -1) {
                ItemData.draw(g, ItemData.lastTier, 0, 20, 128, false, false, true, true);
            } else {
                ItemData.draw(g, ItemData.lastRow, 0, 20, 128, true, false, true, false);
            }
        }
    }

    /**
     * Builds box 1 of the inventory for one category: item categories list inventory items with
     * equip actions, type 6 lists resources with counts and type 7 a single text column.
     */
    public static void setupSkillMenu(int skillType) {
        // At fntHeight 12 the height is 148 - 16 - 2 - 12 - 34 - 5 = 79.
        GameCore.setListBounds(0, 34, 128, 148 - (TextEngine.fntHeight + 4) - 2 - TextEngine.fntHeight - 34 - 5);
        GameCore.boxCount = 1;
        ItemData.currentType = skillType;
        ItemData.rebuildCandidates();

        // Item categories use list style 4 and the other two style 1.
        GameCore.listStyle = skillType != 6 && skillType != 7 ? (byte) 4 : (byte) 1;
        GameCore.itemPadding = 16;
        GameCore.labelCount = ItemData.candidateCount;
        GameCore.itemColors = new int[ItemData.candidateCount];
        GameCore.itemTypes = new byte[ItemData.candidateCount];

        // Resources need a second column for the count, so type 6 doubles the label count.
        if (skillType == 6) {
            GameCore.columnCount = 2;
            GameCore.labelCount = ItemData.candidateCount * 2;
        } else {
            GameCore.columnCount = 1;
        }

        // Action, value and limit arrays exist only for item categories; types 6 and 7 keep
        // whatever GameCore had before.
        if (skillType != 6 && skillType != 7) {
            GameCore.itemActions = new int[ItemData.candidateCount];
            GameCore.itemMaxValues = new int[ItemData.candidateCount];
            GameCore.itemValues = new int[ItemData.candidateCount];
            GameCore.itemDisabled = new boolean[ItemData.candidateCount];
        }

        GameCore.labels = new String[GameCore.labelCount];

        for (int i = 0; i < ItemData.candidateCount; i++) {
            if (skillType == 6) {
                GameCore.itemTypes[i] = 0;
                GameCore.labels[i * 2] = TextEngine.f_sc_getStringAsUTF8(809 + ItemData.candidates[i]);
                GameCore.labels[i * 2 + 1] = "" + GameState.counters[ItemData.candidates[i]];
            } else if (skillType == 7) {
                GameCore.labels[i] = TextEngine.f_sc_getStringAsUTF8(765 + ItemData.candidates[i]);
            } else {
                // Candidates are inventory indexes; the item id is fetched through
                // GameState.inventory.
                int itemType = GameState.inventory[ItemData.candidates[i]];
                // Row type 1 marks the item equipped in the slot of the current category, which
                // exists only for types below 6.
                if (ItemData.currentType < 6) {
                    GameCore.itemTypes[i] = (byte) (ItemData.candidates[i] == GameState.equipSlots[ItemData.currentType] ? 1 : 0);
                }
                GameCore.labels[i] = ItemData.describe(itemType);
                // Action 66 for the equipped item, 65 if the class can equip it, 0 otherwise.
                GameCore.itemActions[i] = ItemData.candidates[i] == GameState.equipSlots[skillType] ? 66
                        : (GameState.canEquipForClass(itemType) ? 65 : 0);
                GameCore.itemValues[i] = itemType;
                GameCore.itemMaxValues[i] = 0;
                GameCore.itemDisabled[i] = false;
            }
        }

        GameCore.buildLabelBox();

        // The saved cursor is restored only if the list box was built.
        if (GameCore.boxCount > 1) {
            GameCore.boxes[1].moveCursorTo(lastSelection);
        }

        // Types 6 and 7 and empty lists have no equip soft key.
        if (skillType == 6 || skillType == 7 || ItemData.candidateCount == 0) {
            GameCore.setSoftkeys(154, 136);
        } else {
            int selected = GameCore.boxes[GameCore.boxCount - 1].cursor;
            // Left key 177 for the equipped item, 176 for an equippable one, 154 otherwise, with
            // 136 on the right.
            GameCore.setSoftkeys(ItemData.candidates[selected] == GameState.equipSlots[ItemData.currentType] ? 177
                    : (GameState.canEquipForClass(GameState.inventory[ItemData.candidates[selected]]) ? 176 : 154), 136);
        }
    }

    /**
     * Opens the inventory: a strip of seven category tabs (texts 167 to 173) and the list for
     * category 0.
     */
    public static void initInventory() {
        GameCore.loadSprite(50);
        ItemData.counter = 0;
        GameCore.setListBounds(0, 17, 128, 15);
        GameCore.listStyle = 3;
        GameCore.labelCount = 7;
        GameCore.itemIcons = new int[GameCore.labelCount];
        GameCore.labels = new String[GameCore.labelCount];

        for (int i = 0; i < GameCore.labelCount; i++) {
            GameCore.labels[i] = TextEngine.f_sc_getStringAsUTF8(167 + i);
            GameCore.itemIcons[i] = 99;
        }

        GameCore.buildLabelBox();
        setupSkillMenu(0);
    }

    /**
     * Per-frame update for the inventory: shows the tutorial the first time, polls the boxes,
     * updates the equip soft key and opens details or leaves.
     */
    public static void updateInventory() {
        // While a tutorial is waiting, the screen takes no input.
        if (GameCore.awaitingAction) {
            return;
        }
        // Bit 0x80 of the slot's playSeconds records that tutorial 1229 has been shown; the bit is
        // set and the flags saved, so it appears once per slot.
        if ((GameState.playSeconds[GameState.currentSlot] & 0x80) == 0) {
            GameCore.showTutorial(1229);
            GameCore.awaitingAction = true;
            GameState.playSeconds[GameState.currentSlot] |= 0x80;
            BattleController.saveFlags();
        }

        for (int i = 0; i < GameCore.boxCount; i++) {
            if (GameCore.boxes[i].handleInput() == -3) {
                return;
            }
        }
        if (GameCore.boxCount > 1) {
            // The equip soft key is refreshed only when the list cursor moved on an item category.
            if (GameCore.boxes[1].cursorMoved
                    && (GameCore.boxes[0].cursor != 6 && GameCore.boxes[0].cursor != 7)) {
                int selected = GameCore.boxes[GameCore.boxCount - 1].cursor;
                GameCore.setSoftkeys(ItemData.candidates[selected] == GameState.equipSlots[ItemData.currentType] ? 177
                        : (GameState.canEquipForClass(GameState.inventory[ItemData.candidates[selected]]) ? 176 : 154), 136);
            }
        } else {
            GameCore.setSoftkeys(154, 136);
        }

        if (GameCore.isHeld(2L, 2L) && GameCore.boxCount > 1 && ItemData.candidateCount > 0) {
            // The cursor is saved so that setupSkillMenu can put it back after the detail screen.
            lastSelection = GameCore.boxes[1].cursor;
            clearPendingChoice();

            // Tab 6 shows a resource row and tab 7 a tier. Other tabs show the item, looked up
            // through the inventory index.
            if (GameCore.boxes[0].cursor == 6) {
                ItemData.lastRow = ItemData.candidates[GameCore.boxes[1].cursor];
            } else if (GameCore.boxes[0].cursor == 7) {
                ItemData.lastTier = ItemData.candidates[GameCore.boxes[1].cursor];
            } else {
                ItemData.lastSlot = GameState.inventory[ItemData.candidates[GameCore.boxes[1].cursor]];
            }

            GameCore.replaceScreen(59);
            GameCore.renderFlags |= 0xffffffff;
        }
        if (GameCore.isHeld(8192L, 8192L)) {
            // Only pending changes are saved, and the flag is cleared first.
            if (GameState.unsavedChanges) {
                GameState.unsavedChanges = false;
                GameState.saveCharacter(GameState.currentSlot, GameCore.inBattle);
            }
            // Drops the sprite loaded by initInventory.
            GameCore.sprites[50] = null;
            GameCore.runAction(2);
        }
    }

    /**
     * Sets all three detail choices to -1 and clears infoDrawn, so the next detail screen shows
     * only the choice made after this and redraws its info.
     */
    private static void clearPendingChoice() {
        ItemData.lastSlot = -1;
        ItemData.lastRow = -1;
        ItemData.lastTier = -1;
        ItemEffects.infoDrawn = false;
    }

    /**
     * Rebuilds the item list for the category now under the tab cursor, keeping the list cursor.
     */
    public static void refreshInventory() {
        int oldSelection = 0;
        if (GameCore.boxCount > 1) {
            // The list cursor is read before boxCount is reset, because the old list box is only
            // reachable while boxCount is above 1.
            oldSelection = GameCore.boxes[1].cursor;
        }
        GameCore.boxCount = 1;
        lastSelection = oldSelection;
        setupSkillMenu(GameCore.boxes[0].cursor);
    }

    /**
     * Draws the inventory screen: frame, boxes, the used/24 capacity line and, when the list has
     * rows, the footer.
     */
    public static void drawTip(Graphics g) {
        GameCore.drawFrame(g, 0, 175);

        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].paint(g, 64);
        }

        if (GameCore.renderFlags != 0) {
            // The capacity line sits one text line above the footer, reading text 175 followed by
            // count/24.
            TextEngine.f_loc_drawString(g,
                    TextEngine.encodeString(TextEngine.f_sc_getStringAsUTF8(175) + ": " + GameState.inventoryCount + "/" + 24),
                    64, 148 - (TextEngine.fntHeight + 4) - 2 - TextEngine.fntHeight, 17);
        }

        if (GameCore.boxCount > 1 && ItemData.candidateCount > 0) {
            GameCore.drawFooterText(g, 0, 148 - (TextEngine.fntHeight + 4) - 2, 128);
        }
    }

    /**
     * Rebuilds the craftable candidates (phase 3) from a zeroed counter and switches to screen 55.
     */
    public static void openCraftList() {
        ItemData.phase = 3;
        ItemData.counter = 0;
        ItemData.rebuildCandidates();
        GameCore.replaceScreen(55);
    }

    /**
     * Builds the craft list, marking rows the player can afford, and restores the last cursor.
     */
    public static void initCraftList() {
        ItemData.phase = 3;
        // Rebuilt here too, since candidates may have changed since openCraftList.
        ItemData.rebuildCandidates();

        if (ItemData.candidateCount > 0) {
            GameCore.setListBounds(0, 19, 128, 148 - (TextEngine.fntHeight + 4) - 2 - 19 - 2);
            GameCore.listStyle = 1;
            GameCore.itemPadding = 16;
            GameCore.labelCount = ItemData.candidateCount;
            GameCore.itemColors = new int[ItemData.candidateCount];
            GameCore.itemTypes = new byte[ItemData.candidateCount];
            GameCore.itemActions = new int[ItemData.candidateCount];
            GameCore.labels = new String[GameCore.labelCount];

            for (int i = 0; i < ItemData.candidateCount; i++) {
                int itemType = GameState.inventory[ItemData.candidates[i]];
                // Row type 0 means trySpend with true succeeds for this item; 2 marks the rest.
                GameCore.itemTypes[i] = ItemData.trySpend(itemType, true) ? (byte) 0 : (byte) 2;
                GameCore.labels[i] = ItemData.describe(itemType);
                GameCore.itemActions[i] = 77;
            }

            GameCore.buildLabelBox();
            // A lastIndex of -1 means no earlier choice, so the list starts at row 0.
            if (ItemData.lastIndex == -1) {
                ItemData.lastIndex = 0;
            }
            if (GameCore.boxCount > 0) {
                GameCore.boxes[0].moveCursorTo(ItemData.lastIndex);
            } else {
                GameCore.setSoftkeys(154, 136);
                return;
            }
        }
        // Left key 320 on an affordable row, 264 on another row and 154 when the list is empty.
        GameCore.setSoftkeys(ItemData.candidateCount > 0 ? (GameCore.itemTypes[GameCore.boxes[0].cursor] == 0 ? 320 : 264)
                : 154, 136);
    }

    /**
     * Builds the upgrade cost view for the chosen item: a header box and a table of required
     * resources and gold against what the player has.
     */
    public static void initCraftDetails() {
        showDetails = false;

        int itemType = GameState.inventory[ItemData.lastIndex];
        int typeIndex = ItemData.slotOf(itemType);
        int tier = ItemData.tierOf(itemType);

        // Details exist only below tier 4 and when at least one of the first ten statGrid values
        // for the item's slot is positive.
        if (tier < 4) {
            for (int i = 0; i < 10; i++) {
                if (ItemData.statGrid[typeIndex][i] > 0) {
                    showDetails = true;
                }
            }
        }

        // The craft key 320 is offered only when trySpend with true succeeds.
        GameCore.setSoftkeys(ItemData.trySpend(GameState.inventory[ItemData.lastIndex], true) ? 320 : 154, 136);

        if (showDetails) {
            // First box: a two-column header of texts 351 and 350.
            GameCore.setListBounds(0, 19, 128, 15);
            GameCore.listStyle = 1;
            GameCore.itemPadding = 16;
            GameCore.labelsReady = true;
            GameCore.wrapItems = false;
            GameCore.columnCount = 2;
            GameCore.labelCount = 2;
            GameCore.labels = new String[GameCore.labelCount];
            GameCore.itemSprites = new int[GameCore.columnCount];
            GameCore.itemSprites[0] = 10;
            GameCore.itemSprites[1] = 10;
            GameCore.labels[0] = TextEngine.f_sc_getStringAsUTF8(351) + " ";
            GameCore.labels[1] = TextEngine.f_sc_getStringAsUTF8(350) + " ";
            GameCore.buildLabelBox();

            GameCore.setListBounds(0, 34, 128, 148 - (TextEngine.fntHeight + 4) - 4 - 34);
            GameCore.listStyle = 1;
            GameCore.itemPadding = 16;
            GameCore.labelsReady = true;
            GameCore.wrapItems = true;
            // Second box: three columns (name, needed, owned) with room for ten resource rows and
            // one gold row, 11 * 3 labels.
            GameCore.columnCount = 3;
            GameCore.labelCount = 0;
            GameCore.labels = new String[11 * GameCore.columnCount];
            GameCore.itemColors = new int[11];
            GameCore.itemSprites = new int[GameCore.columnCount];
            GameCore.itemSprites[0] = 6;
            GameCore.itemSprites[1] = 10;
            GameCore.itemSprites[2] = 10;
            GameCore.itemFrames = new int[GameCore.columnCount];
            GameCore.itemFrames[0] = -1;
            GameCore.itemFrames[1] = -1;
            // The third column is placed by the width of text 350 plus 1.
            GameCore.itemFrames[2] = TextEngine.f_loc_getWidth(350) + 1;
            GameCore.itemExtras = new int[11 * GameCore.columnCount];
            int total = 0;

            if (tier < 4) {
                for (int i = 0; i < 10; i++) {
                    if (ItemData.statGrid[typeIndex][i] > 0) {
                        // Row colour is the resource index plus 3; the row number is labelCount /
                        // 3 because each row takes three labels.
                        GameCore.itemColors[GameCore.labelCount / GameCore.columnCount] = i + 3;
                        GameCore.itemExtras[GameCore.labelCount] = -1;
                        GameCore.labels[GameCore.labelCount++] = TextEngine.f_sc_getStringAsUTF8(809 + i);
                        // The needed amount is the next tier's cost times the grid value, times 5
                        // for resource indexes above 6: costTable value 4, index 8 and grid 2 give
                        // 4 * 5 * 2 = 40.
                        int amount = ItemData.costTable[tier + 1] * (i > 6 ? 5 : 1) * ItemData.statGrid[typeIndex][i];
                        GameCore.itemExtras[GameCore.labelCount] = -1;
                        GameCore.labels[GameCore.labelCount++] = "" + amount + " ";
                        // Extra 1 marks an owned count below the amount needed; -1 leaves the cell
                        // plain.
                        GameCore.itemExtras[GameCore.labelCount] = amount > GameState.counters[i] ? 1 : -1;
                        GameCore.labels[GameCore.labelCount++] = "" + GameState.counters[i] + " ";
                        // Each resource also adds 100 gold per unit to the gold cost: an amount of
                        // 40 adds 4000.
                        total += amount * 100;
                    }
                }
            }
            // The gold row uses colour 0 and compares the summed cost with the slot's gold.
            GameCore.itemColors[GameCore.labelCount / GameCore.columnCount] = 0;
            GameCore.itemExtras[GameCore.labelCount] = -1;
            GameCore.labels[GameCore.labelCount++] = TextEngine.f_sc_getStringAsUTF8(230);
            GameCore.itemExtras[GameCore.labelCount] = -1;
            GameCore.labels[GameCore.labelCount++] = "" + total + " ";
            GameCore.itemExtras[GameCore.labelCount] = GameState.gold[GameState.currentSlot] < total ? 1 : -1;
            GameCore.labels[GameCore.labelCount++] = "" + GameState.gold[GameState.currentSlot] + " ";

            GameCore.buildLabelBox();
        }
    }

    /**
     * Draws the item one tier up from the chosen one; at tier 4 or above it passes -1.
     */
    public static void drawCraftPreview(Graphics g) {
        GameCore.drawFrame(g, 0, 412);
        int itemType = GameState.inventory[ItemData.lastIndex];

        int tier = ItemData.tierOf(itemType);
        int nextTierItem = tier < 4 ? ItemData.encode(ItemData.slotOf(itemType),
                ItemData.rowOf(itemType), tier + 1) : -1;
        ItemData.draw(g, nextTierItem, 0, 19, 128, false, false, true, false);
    }

    /**
     * Polls the craft list, updates the craft soft key on movement, opens details on the 2 mask
     * and leaves on the 8192 mask.
     */
    public static void updateCraftList() {
        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].handleInput();
        }

        if (GameCore.boxCount > 0 && GameCore.boxes[0].cursorMoved) {
            GameCore.setSoftkeys(ItemData.candidateCount > 0 ? (GameCore.itemTypes[GameCore.boxes[0].cursor] == 0 ? 320
                    : 264) : 154, 136);
        }

        if (GameCore.isHeld(2L, 2L) && ItemData.candidateCount > 0) {
            ItemEffects.infoDrawn = false;

            clearPendingChoice();

            // lastIndex keeps the row for initCraftList; lastSlot gets the item id through the
            // inventory.
            ItemData.lastIndex = GameCore.boxes[0].cursor;
            ItemData.lastSlot = GameState.inventory[ItemData.candidates[GameCore.boxes[0].cursor]];

            GameCore.replaceScreen(59);
        }

        if (GameCore.isHeld(8192L, 8192L)) {
            GameCore.runAction(2);
        }
    }

    /**
     * Per-frame update for craft details; the 8192 mask is checked first, so leaving works even
     * when there are no details.
     */
    public static void updateCraftDetails() {
        if (GameCore.isHeld(8192L, 8192L)) {
            GameCore.runAction(2);
        }
        if (!showDetails) {
            return;
        }

        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].handleInput();
        }
        // Action 73 runs only if trySpend with true still succeeds at the moment the key is held.
        if (GameCore.isHeld(20512L, 20512L) && ItemData.trySpend(GameState.inventory[ItemData.lastIndex], true)) {
            GameCore.runAction(73);
        }

        // The 2 mask goes to screen 65 with a full redraw.
        if (GameCore.isHeld(2L, 2L)) {
            ItemEffects.infoDrawn = false;
            GameCore.replaceScreen(65);
            GameCore.renderFlags |= 0xffffffff;
        }
    }

    public static void drawCraftList(Graphics g) {
        GameCore.drawFrame(g, 0, 331);

        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].paint(g, 64);
        }

        if (ItemData.candidateCount > 0) {
            GameCore.drawFooterText(g, 0, 148 - (TextEngine.fntHeight + 4) - 2, 128);
        }
    }

    /**
     * Shows the cost table when details exist, otherwise frame 502 with the wrapped text 503.
     */
    public static void drawCraftDetails(Graphics g) {
        if (showDetails) {
            GameCore.drawFrame(g, 0, 331);

            for (int i = 0; i < GameCore.boxCount; i++) {
                GameCore.boxes[i].paint(g, 64);
            }

            GameCore.drawFooterText(g, 0, 148 - (TextEngine.fntHeight + 4) - 2, 128);
        } else {
            GameCore.drawFrame(g, 0, 502);

            int index = 503;
            TextEngine.f_loc_drawWrapedString(g, index, 2, 21, 124, TextEngine.f_loc_getStringWrappedLineCount(index, 124) * TextEngine.fntHeight, 0, 17);
        }
    }

    /**
     * Sets text content slots 14 and 15 to the new level and the class's HP growth, then forces a
     * full redraw.
     */
    public static void initLevelUp() {
        TextEngine.f_sc_setContent(14, "" + GameState.levels[GameState.currentSlot]);
        TextEngine.f_sc_setContent(15, "" + GameState.hpGrowth[GameState.classIds[GameState.currentSlot]]);
        GameCore.renderFlags |= 0xffffffff;
        GameCore.setSoftkeys(153, 154);
    }

    /**
     * Builds a preview of what one more point in attribute currentTab gives: a level box, then a
     * box of label rows with before/after values.
     */
    public static void initAttributePreview() {
        GameCore.setListBounds(0, 19 + TextEngine.fntHeight, 128, 15);

        GameCore.listStyle = 1;
        GameCore.itemPadding = 16;
        GameCore.labelsReady = true;
        GameCore.wrapItems = false;
        GameCore.columnCount = 1;
        GameCore.labelCount = 0;
        GameCore.labels = new String[GameCore.columnCount];

        GameCore.itemSprites = new int[GameCore.columnCount];
        GameCore.itemSprites[0] = 10;
        GameCore.itemFrames = new int[GameCore.columnCount];
        GameCore.itemFrames[0] = -1;

        int level = GameState.getEffectiveStat(currentTab);
        // The single cell shows current/next: an effective value of 7 shows "7/8 ".
        GameCore.labels[GameCore.labelCount++] = "" + level + "/" + (level + 1) + " ";

        GameCore.buildLabelBox();

        GameCore.setListBounds(0, 51, 128, 95);
        GameCore.listStyle = 1;
        GameCore.itemPadding = 16;
        GameCore.labelsReady = true;
        GameCore.columnCount = 2;
        GameCore.labelCount = 0;
        GameCore.itemSprites = new int[GameCore.columnCount];
        GameCore.itemSprites[0] = 6;
        GameCore.itemSprites[1] = 10;
        GameCore.itemFrames = new int[GameCore.columnCount];
        GameCore.itemFrames[0] = -1;
        // The value column is as wide as "+99/+99 ", so two-digit values fit.
        GameCore.itemFrames[1] = TextEngine.getStringWidth("+99/+99 ");
        GameCore.labels = new String[25];

        // Each value is shown as now/after one more point in the selected attribute
        int before;
        int after;
        switch (currentTab) {
            case 0:
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(333);
                before = GameState.getRawHpValue(0);
                // Each after value is read by raising statBase by one, calling the getter and
                // lowering it again. The increment and decrement must stay paired, or the preview
                // changes the real stat.
                GameState.statBase[0]++;
                after = GameState.getRawHpValue(0);
                GameState.statBase[0]--;
                GameCore.labels[GameCore.labelCount++] = "+" + before + "/+" + after + " ";
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(334);
                before = GameState.getMaxHpValue(0);
                GameState.statBase[0]++;
                after = GameState.getMaxHpValue(0);
                GameState.statBase[0]--;
                GameCore.labels[GameCore.labelCount++] = "+" + before + "/+" + after + " ";
                break;
            case 1: {
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(336);
                int base = GameState.getEffectiveStat(1);
                // The second column is the effective value and that value plus one, with no
                // statBase change.
                GameCore.labels[GameCore.labelCount++] = "+" + base + "/+" + (base + 1) + " ";
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(337);
                before = GameState.getHitLevel(0);
                GameState.statBase[1]++;
                after = GameState.getHitLevel(0);
                GameState.statBase[1]--;
                GameCore.labels[GameCore.labelCount++] = "+" + before + "/+" + after + " ";
                break;
            }
            case 2:
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(380);
                before = GameState.getMagicValue(0);
                GameState.statBase[2]++;
                after = GameState.getMagicValue(0);
                GameState.statBase[2]--;
                GameCore.labels[GameCore.labelCount++] = "+" + before + "/+" + after + " ";
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(338);
                before = GameState.getAttackValue();
                GameState.statBase[2]++;
                after = GameState.getAttackValue();
                GameState.statBase[2]--;
                GameCore.labels[GameCore.labelCount++] = "+" + before + "/+" + after + " ";
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(339);
                before = GameState.getAttackLevel();
                GameState.statBase[2]++;
                after = GameState.getAttackLevel();
                GameState.statBase[2]--;
                GameCore.labels[GameCore.labelCount++] = "+" + before + "/+" + after + " ";
                break;
            case 3:
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(340);
                before = GameState.getSpecialValue(0);
                GameState.statBase[3]++;
                after = GameState.getSpecialValue(0);
                GameState.statBase[3]--;
                GameCore.labels[GameCore.labelCount++] = "+" + before + "/+" + after + " ";
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(341);
                before = GameState.getStatTier(GameState.getEffectiveStat(3));
                GameState.statBase[3]++;
                after = GameState.getStatTier(GameState.getEffectiveStat(3));
                GameState.statBase[3]--;
                GameCore.labels[GameCore.labelCount++] = "+" + before + "/+" + after + " ";
                break;
            case 4:
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(343);
                before = GameState.getSpeedTotal(0);
                GameState.statBase[4]++;
                after = GameState.getSpeedTotal(0);
                GameState.statBase[4]--;
                GameCore.labels[GameCore.labelCount++] = "+" + before + "/+" + after + " ";
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(342);
                before = GameState.getSpeedLevel(0);
                GameState.statBase[4]++;
                after = GameState.getSpeedLevel(0);
                GameState.statBase[4]--;
                GameCore.labels[GameCore.labelCount++] = "+" + before + "/+" + after + " ";
                break;
            default:
                break;
        }

        // Three rows common to all attributes use text ids offset by currentTab from 269, 279 and
        // 285.
        GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(269 + currentTab);
        before = GameState.getDefenseScore(0 + currentTab, 0);
        GameState.statBase[0 + currentTab]++;
        after = GameState.getDefenseScore(0 + currentTab, 0);
        GameState.statBase[0 + currentTab]--;
        GameCore.labels[GameCore.labelCount++] = "+" + before + "/+" + after + " ";
        GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(279 + currentTab);
        before = GameState.getStatLevel(currentTab, 0);
        GameState.statBase[0 + currentTab]++;
        after = GameState.getStatLevel(currentTab, 0);
        GameState.statBase[0 + currentTab]--;
        GameCore.labels[GameCore.labelCount++] = "+" + before + "/+" + after + " ";
        GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(285 + currentTab);
        before = GameState.getDoubleStatLevel(currentTab);
        GameState.statBase[0 + currentTab]++;
        after = GameState.getDoubleStatLevel(currentTab);
        GameState.statBase[0 + currentTab]--;
        GameCore.labels[GameCore.labelCount++] = "+" + before + "/+" + after + " ";
        GameCore.itemColors = null;

        GameCore.buildLabelBox();
        GameCore.setSoftkeys(154, 136);
        GameCore.renderFlags |= 0xffffffff;
    }

    /**
     * Builds the five "+1 attribute" rows (texts 162 to 166, action 34) and starts currentTab at
     * 0.
     */
    public static void initAttributeChoice() {
        GameCore.setListBounds(0, 17 + TextEngine.fntHeight + 2, 128,
                148 - (TextEngine.fntHeight + 4) - 2 - (17 + TextEngine.fntHeight + 2) - 2);
        GameCore.listStyle = 1;
        GameCore.itemPadding = 16;
        currentTab = 0;
        GameCore.itemColors = null;

        GameCore.itemActions = new int[5];
        GameCore.labels = new String[5];

        for (int i = 0; i < 5; i++) {
            // Labels are written at GameCore.labelCount, so the loop expects it to be 0 on entry;
            // the arrays hold five rows.
            GameCore.labels[GameCore.labelCount] = "+1 " + TextEngine.f_sc_getStringAsUTF8(162 + i);
            GameCore.itemActions[GameCore.labelCount] = 34;
            GameCore.labelCount++;
        }

        GameCore.buildLabelBox();
        GameCore.setSoftkeys(135, 154);
        GameCore.renderFlags |= 0xffffffff;
    }

    /**
     * Keeps currentTab on the cursor each frame and opens the preview screen 58 on the 2 mask.
     */
    public static void updateAttributeChoice() {
        for (int i = 0; i < GameCore.boxCount; i++) {
            if (GameCore.boxes[i].handleInput() == -3) {
                return;
            }
        }

        // Updated even without a key, so the preview always matches the highlighted row.
        currentTab = GameCore.boxes[0].cursor;

        if (GameCore.isHeld(2L, 2L)) {
            GameCore.replaceScreen(58);
        }
    }

    /**
     * Leaves the attribute preview on the 8192 mask after input has gone to the boxes.
     */
    public static void updateAttributePreview() {
        for (int i = 0; i < GameCore.boxCount; i++) {
            if (GameCore.boxes[i].handleInput() == -3) {
                return;
            }
        }

        if (GameCore.isHeld(8192L, 8192L)) {
            GameCore.runAction(2);
        }
    }

    /**
     * Draws the attribute heading, packed from the right: "/" + text 348, text 347 to its left and
     * the attribute name in the rest.
     */
    public static void drawSlotCount(Graphics g) {
        GameCore.drawFrame(g, 0, 397);

        // With text 348 20 pixels wide and "/ " 8, valueX is 100 and text 347 ends at that x.
        int valueX = 128 - TextEngine.f_loc_getWidth(348) - TextEngine.getStringWidth("/ ");
        GameCore.drawLabelBox(g, valueX, 19, TextEngine.f_loc_getWidth(348) + TextEngine.getStringWidth("/ "), TextEngine.fntHeight,
                "/" + TextEngine.f_sc_getStringAsUTF8(348) + " ", 4);
        int labelX = valueX - TextEngine.f_loc_getWidth(347);
        GameCore.drawLabelBox(g, labelX, 19, TextEngine.f_loc_getWidth(347), TextEngine.fntHeight,
                TextEngine.f_sc_getStringAsUTF8(347), 4);
        GameCore.drawLabelBox(g, 0, 19, labelX, TextEngine.fntHeight,
                " " + TextEngine.f_sc_getStringAsUTF8(162 + currentTab), 4);

        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].paint(g, 64);
        }
    }

    /**
     * Scroll text starts under the title and name box drawn by drawCounter: at fntHeight 12, 17 +
     * 18 + 3 + 20 + 3 = 61.
     */
    public static void initNoteText() {
        GameCore.setScrollTextId(0, 17 + (TextEngine.fntHeight + 6) + 3 + 20 + 3, 128,
                148 - (17 + (TextEngine.fntHeight + 6) + 3 + 20 + 3), ItemEffects.getItemNameKey(GameState.lastSkillId), 20);
    }

    /**
     * Scrolls the note and returns to screen 50 on the 20512 mask.
     */
    public static void updateNoteText() {
        GameCore.updateScroll();
        if (GameCore.isHeld(20512L, 20512L)) {
            GameCore.replaceScreen(50);
        }
    }

    /**
     * Draws the note screen: frame, heading text 311, a box with the note name on render frames,
     * and the scroll text.
     */
    public static void drawCounter(Graphics g) {
        GameCore.drawFrame(g, 0, 222);

        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);

        String title = ItemEffects.getItemName(GameState.lastSkillId);

        GameCore.drawLabelBoxId(g, 0, 17, 128, TextEngine.f_loc_getStringWrappedLineCount(311, 128) * TextEngine.fntHeight, 311, 17);
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        if (GameCore.renderFlags != 0) {
            BoxDrawer.drawBox(g, 2, 0, 17 + (TextEngine.fntHeight + 6) + 3, 128, 20, 6703947, 12, true, null, 20);
            // The shift applies to the whole difference, centring the name: a 60-pixel name starts
            // at x 34.
            GameCore.drawString(g, 128 - TextEngine.getStringWidth(title) >> 1, 17 + (TextEngine.fntHeight + 6) + 3 + 4, title);
        }

        GameCore.drawScrollText(g);
    }

    /**
     * Draws heading text 224, the first box and the footer.
     */
    public static void drawNoteList(Graphics g) {
        GameCore.drawFrame(g, 0, 222);

        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);

        int index = 224;
        GameCore.drawLabelBoxId(g, 0, 17, 128, TextEngine.f_loc_getStringWrappedLineCount(index, 128) * TextEngine.fntHeight, index, 17);

        GameCore.boxes[0].paint(g, 64);
        GameCore.drawFooterText(g, 0, 148 - (TextEngine.fntHeight + 4) - 2, 128);
    }

    /**
     * On the 20512 mask goes to screen 57 when a skill is set, or back to 50 when lastSkillId is
     * -1.
     */
    public static void updateNotePrompt() {
        if (GameCore.isHeld(20512L, 20512L)) {
            if (GameState.lastSkillId != -1) {
                GameCore.replaceScreen(57);
                GameCore.renderFlags |= 0xffffffff;
            } else {
                GameCore.replaceScreen(50);
            }
        }
    }

    /**
     * Draws text 223 in a box centred on y 80.
     */
    public static void drawNotePrompt(Graphics g) {
        GameCore.drawFrame(g, 0, 222);

        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);

        // Half of the box height is taken off 80: two lines at fntHeight 12 give 28, so the box
        // starts at 66.
        int centeredY = 80 - (TextEngine.f_loc_getStringWrappedLineCount(223, 108) * TextEngine.fntHeight + 4 >> 1);
        BoxDrawer.drawBox(g, 2, 8, centeredY, 112, TextEngine.f_loc_getStringWrappedLineCount(223, 108) * TextEngine.fntHeight + 4, 0, 0, false,
                TextEngine.getString(223), 20);
    }

    /**
     * Sizes the loot arrays from the current container: entry 1 is the resource count, entry 2 the
     * item count, and entryCounts covers the resources only.
     */
    private static void setupSkillList() {
        entryLabels = null;
        entryCount = Battle.containers[Battle.currentContainer][1] + Battle.containers[Battle.currentContainer][2];
        entryValues = new int[entryCount];
        entryLabels = new String[entryCount];
        entryCounts = new int[Battle.containers[Battle.currentContainer][1]];
    }

    /**
     * Returns false when skillValue is already among the first count rows, after raising that
     * row's stack by one and lowering the container's resource count; returns true when the value
     * is new.
     */
    private static boolean hasDuplicate(int skillValue, int count) {
        for (int i = 0; i < count; i++) {
            if (entryValues[i] == skillValue) {
                Battle.containers[Battle.currentContainer][1]--;
                entryCounts[i]++;
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the loot rows: random resource codes up to the container's resource count, merged when
     * repeated, then random items for the hero's level.
     */
    private static void buildFilteredList() {
        setupSkillList();
        // The limit is fixed before the loop, so merges do not change which indexes are resource
        // draws. With counts 3 and 2 and draws A, B, A: A and B fill slots 0 and 1, the repeat
        // makes A a stack of 2, items fill slots 2 and 3, and entryCount ends as 2 + 2 = 4.
        int limit = Battle.containers[Battle.currentContainer][1];
        int slot = 0;
        for (int i = 0; i < entryCount; i++) {
            if (i < limit) {
                int skillValue = ItemData.randomCode();
                if (!hasDuplicate(skillValue, slot)) {
                    continue;
                }
                entryLabels[slot] = TextEngine.f_sc_getStringAsUTF8(809 + skillValue);
                entryValues[slot] = skillValue;
                entryCounts[slot] = 1;
            } else {
                // Item rows get an id from randomInRange for the current slot's level.
                int itemId = ItemData.randomInRange(GameState.levels[GameState.currentSlot]);
                String label = ItemData.describe(itemId);
                entryLabels[slot] = label;
                entryValues[slot] = itemId;
            }
            slot++;
        }
        // The count is recomputed because merges lowered the container's resource count.
        entryCount = Battle.containers[Battle.currentContainer][1] + Battle.containers[Battle.currentContainer][2];
    }

    /**
     * Builds the loot list as box 1, like setupList but counting resource rows with the current
     * container's entry 1, then refreshes the soft keys with showBattleBar.
     */
    public static void setupListWithCounts(byte mode) {
        newEntryCount = 0;
        GameCore.boxCount = 1;
        GameCore.setListBounds(0, 34, 128, 148 - (TextEngine.fntHeight + 4) - 2 - 2 - 34 - TextEngine.fntHeight);
        GameCore.itemPadding = 16;

        if (mode == 3) {
            GameCore.listStyle = 1;
            GameCore.columnCount = 2;
            ItemData.phase = mode;
            ItemData.rebuildCandidates();
            int[] sellIds = new int[ItemData.candidateCount];
            for (int i = 0; i < ItemData.candidateCount; i++) {
                sellIds[i] = ItemData.candidates[i];
            }
            newEntryCount = ItemData.candidateCount;
            ItemData.phase = 0;
            ItemData.currentType = 6;
            ItemData.rebuildCandidates();

            GameCore.labelCount = (newEntryCount + ItemData.candidateCount) * GameCore.columnCount;
            GameCore.labels = new String[GameCore.labelCount];
            GameCore.itemColors = new int[GameCore.labelCount >> 1];
            GameCore.itemTypes = new byte[GameCore.labelCount >> 1];
            GameCore.itemMaxValues = new int[GameCore.labelCount >> 1];
            GameCore.itemValues = new int[GameCore.labelCount >> 1];
            GameCore.itemDisabled = new boolean[GameCore.labelCount >> 1];

            int labelIndex = 0;
            for (int i = 0; i < newEntryCount; i++) {
                int invIndex = GameState.inventory[sellIds[i]];
                GameCore.labels[labelIndex] = ItemData.describe(invIndex);
                GameCore.labels[labelIndex + 1] = " ";
                labelIndex += 2;

                int itemType = sellIds[i];
                GameCore.itemTypes[i] = itemType != GameState.equipSlots[0] && itemType != GameState.equipSlots[1]
                        && itemType != GameState.equipSlots[2] && itemType != GameState.equipSlots[3]
                        && itemType != GameState.equipSlots[4] && itemType != GameState.equipSlots[5] ? (byte) 0
                        : (byte) 1;
                GameCore.itemMaxValues[i] = 0;
                GameCore.itemValues[i] = invIndex;
                GameCore.itemDisabled[i] = false;
            }

            labelIndex = 0;
            for (int i = 0; i < ItemData.candidateCount; i++) {
                byte itemCode = ItemData.candidates[i];
                GameCore.labels[newEntryCount * GameCore.columnCount + labelIndex] = TextEngine.f_sc_getStringAsUTF8(809 + itemCode);
                GameCore.labels[newEntryCount * GameCore.columnCount + labelIndex + 1] = "" + GameState.counters[itemCode];
                labelIndex += 2;

                GameCore.itemTypes[newEntryCount + i] = 0;
                GameCore.itemMaxValues[newEntryCount + i] = 0;
                GameCore.itemValues[newEntryCount + i] = itemCode;
                GameCore.itemDisabled[newEntryCount + i] = false;
            }
        } else if (entryCount > 0) {
            GameCore.listStyle = 1;
            GameCore.columnCount = 2;
            GameCore.labelCount = GameCore.columnCount * entryCount;
            GameCore.itemColors = new int[GameCore.labelCount >> 1];
            GameCore.labels = new String[GameCore.labelCount];

            int labelIndex = 0;
            for (int i = 0; i < entryCount; i++) {
                GameCore.labels[labelIndex] = entryLabels[i];
                // Only rows below the container's resource count show a stack count.
                GameCore.labels[labelIndex + 1] = (i < Battle.containers[Battle.currentContainer][1])
                        ? "" + entryCounts[i] + " " : "";
                labelIndex += 2;
            }
        }

        GameCore.buildLabelBox();
        showBattleBar();
    }

    /**
     * Places the next list in the bottom 32 pixels, from y 114.
     */
    public static void setBottomListBounds() {
        GameCore.setListBounds(0, 114, 128, 32);
    }

    /**
     * Opens the loot screen: a tab strip with text 344 and the hero name, the loot rows built
     * once, and the loot list as box 1.
     */
    public static void initLoot() {
        GameCore.loadSprite(50);
        GameCore.setListBounds(0, 17, 128, 15);
        GameCore.listStyle = 3;
        GameCore.labelCount = 2;
        GameCore.itemIcons = new int[GameCore.labelCount];
        GameCore.labels = new String[GameCore.labelCount];
        GameCore.labels[0] = TextEngine.f_sc_getStringAsUTF8(344);
        GameCore.itemIcons[0] = 107;
        GameCore.labels[1] = GameState.characterNames[GameState.currentSlot];
        GameCore.itemIcons[1] = 108;
        GameCore.buildLabelBox();

        if (firstRun) {
            buildFilteredList();
            firstRun = false;
        }
        setupListWithCounts((byte) 0);
        showBattleBar();
    }

    /**
     * Moves the selected loot row to the hero, updating the container's counts instead of the
     * storage fields, then removes the row.
     */
    public static void takeFromLoot() {
        int selected = GameCore.boxes[1].cursor;

        // Resource rows are below the container's resource count; item rows need inventory space
        // below 24, or nothing changes.
        if (selected < Battle.containers[Battle.currentContainer][1]) {
            GameState.addCounter(entryValues[selected],
                    (entryCounts[selected] > 1) ? entryCounts[selected] : 1);
            Battle.containers[Battle.currentContainer][1]--;
        } else if (GameState.inventoryCount < 24) {
            GameState.equipItem(entryValues[selected]);
            Battle.containers[Battle.currentContainer][2]--;
        } else {
            return;
        }

        // Same gap-closing as takeFromStorage, with the resource limit read from the container
        // after it was lowered.
        entryCount--;
        for (int i = selected; i < entryCount; i++) {
            if (i < Battle.containers[Battle.currentContainer][1]) {
                entryCounts[i] = entryCounts[i + 1];
            }
            entryValues[i] = entryValues[i + 1];
            entryLabels[i] = entryLabels[i + 1];
        }
        setupListWithCounts((byte) 0);
    }

    /**
     * Moves the selected hero row into the loot container, merging or inserting resources and
     * appending items, like putIntoStorage.
     */
    public static void putIntoLoot() {
        int selected = GameCore.boxes[1].cursor;

        if (selected > GameState.inventoryCount - 1) {
            boolean found = false;
            byte itemCode = ItemData.candidates[selected - GameState.inventoryCount];

            for (int i = 0; i < Battle.containers[Battle.currentContainer][1]; i++) {
                if (entryValues[i] == itemCode) {
                    found = true;
                    entryCounts[i] += GameState.counters[itemCode];
                    break;
                }
            }

            if (!found) {
                // The container's resource count grows first, so the new resource slot is at that
                // count minus one, at the end of the resource block.
                Battle.containers[Battle.currentContainer][1]++;
                entryCount++;
                int[] newValues = new int[entryCount];
                String[] newLabels = new String[entryCount];
                int[] newCounts = new int[Battle.containers[Battle.currentContainer][1]];

                for (int i = 0; i < Battle.containers[Battle.currentContainer][1] - 1; i++) {
                    newValues[i] = entryValues[i];
                    newLabels[i] = entryLabels[i];
                    newCounts[i] = entryCounts[i];
                }

                newValues[Battle.containers[Battle.currentContainer][1] - 1] = itemCode;
                newLabels[Battle.containers[Battle.currentContainer][1] - 1] = ItemData.clipText(
                        TextEngine.f_sc_getStringAsUTF8(809 + itemCode), 110);
                newCounts[Battle.containers[Battle.currentContainer][1] - 1] = GameState.counters[itemCode];

                for (int i = Battle.containers[Battle.currentContainer][1]; i < entryCount; i++) {
                    newValues[i] = entryValues[i - 1];
                    newLabels[i] = entryLabels[i - 1];
                }

                entryValues = newValues;
                entryLabels = newLabels;
                entryCounts = newCounts;
            }

            GameState.counters[itemCode] = 0;
        } else {
            Battle.containers[Battle.currentContainer][2]++;
            entryCount++;
            int[] newValues = new int[entryCount];
            String[] newLabels = new String[entryCount];

            for (int i = 0; i < entryCount - 1; i++) {
                newValues[i] = entryValues[i];
                entryValues[i] = GameState.inventory[selected];
                newLabels[i] = entryLabels[i];
            }

            entryValues = newValues;
            entryValues[entryCount - 1] = GameState.inventory[selected];
            entryLabels = newLabels;
            entryLabels[entryCount - 1] = ItemData.describe(GameState.inventory[selected]);
            // The inventory entry has been read before it is removed.
            GameState.removeItem(selected);
        }

        setupListWithCounts((byte) 3);
    }

    /**
     * Polls boxes[0] once for each counted box, stopping at the first -3 result.
     */
    public static void updateFirstWidget() {
        for (int i = 0; i < GameCore.boxCount; i++) {
            if (GameCore.boxes[0].handleInput() == -3) {
                return;
            }
        }
    }

    /**
     * Sets the box centre to 64 and draws the frame and wrapped text 440.
     */
    public static void drawInfoPage(Graphics g) {
        GameCore.boxCenterX = 64;

        GameCore.drawFrame(g, 0, 441);
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);

        int index = 440;
        TextEngine.f_loc_drawWrapedString(g, index, 2, 23, 124, TextEngine.f_loc_getStringWrappedLineCount(index, 124) * TextEngine.fntHeight, 0, 20);
    }

    /**
     * Loot version of updateFooter: the same key choice, with the resource count read from the
     * current container.
     */
    private static void showBattleBar() {
        if (GameCore.boxCount > 1) {
            int selected = GameCore.boxes[1].cursor;
            GameCore.setSoftkeys(GameCore.boxes[0].cursor == 1 ? (GameState.inventoryCount > 0 || ItemData.candidateCount > 0 ? 415
                    : 154)
                    : ((selected > Battle.containers[Battle.currentContainer][1] - 1)
                            ? (GameState.inventoryCount < 24 ? 349 : 154)
                            : (Battle.containers[Battle.currentContainer][1] > 0 ? 349 : 154)), 438);
        } else {
            GameCore.setSoftkeys(154, 438);
        }
    }

    /**
     * Per-frame update for the loot screen, like updateStorage, with actions 76 and 78 for moving
     * rows.
     */
    public static void updateLoot() {
        for (int i = 0; i < GameCore.boxCount; i++) {
            int result = GameCore.boxes[i].handleInput();
            if (result == -3) {
                showBattleBar();
                return;
            }
            if (GameCore.boxes[i].cursorMoved) {
                showBattleBar();
            }
        }

        if (GameCore.isHeld(2L, 2L) && GameCore.boxCount > 1) {
            clearPendingChoice();

            int selected = GameCore.boxes[1].cursor;

            if (GameCore.boxes[0].cursor == 1) {
                if (selected < GameState.inventoryCount) {
                    ItemData.lastSlot = GameState.inventory[selected];
                } else {
                    // Same nonzero-counter search as in updateStorage: the loop stops on the
                    // counter whose position among nonzero ones matches the selected resource row.
                    int counter = 0;
                    int index;
                    for (index = 0; index < GameState.counters.length
                            && (counter != selected - GameState.inventoryCount || GameState.counters[index] <= 0); index++) {
                        if (GameState.counters[index] > 0) {
                            counter++;
                        }
                    }
                    ItemData.lastRow = index;
                }
            } else if (selected > Battle.containers[Battle.currentContainer][1] - 1) {
                ItemData.lastSlot = entryValues[selected];
            } else {
                ItemData.lastRow = entryValues[selected];
            }

            GameCore.replaceScreen(59);
        }

        // This branch does not return, so the 20512 check below can also run in the same frame.
        if (GameCore.isHeld(8192L, 8192L)) {
            if (GameCore.inBattle) {
                BattleController.storeProgress();
                GameState.saveCharacter(GameState.currentSlot, true);
            }
            if (entryCount > 0) {
                GameCore.replaceScreen(69);
            } else {
                GameCore.sprites[50] = null;
                // With nothing left, leaveBattle runs only while in battle.
                if (GameCore.inBattle) {
                    GameCore.leaveBattle();
                }
            }
        }

        if (GameCore.isHeld(20512L, 20512L)) {
            if (GameCore.boxes[0].cursor == 0) {
                if (entryCount > 0) {
                    GameCore.runAction(76);
                }
            } else if (GameCore.boxCount > 1) {
                GameCore.runAction(78);
            }
            showBattleBar();
        }
    }

    /**
     * Draws the loot screen with the capacity line, whose count reads against 24, and a footer
     * when the list exists.
     */
    public static void drawLoot(Graphics g) {
        GameCore.drawFrame(g, 0, 344);

        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].paint(g, 64);
        }

        TextEngine.f_loc_drawString(g,
                TextEngine.encodeString(TextEngine.f_sc_getStringAsUTF8(175) + ": " + GameState.inventoryCount + "/" + 24),
                64, 148 - (TextEngine.fntHeight + 4) - 2 - TextEngine.fntHeight, 17);
        if (GameCore.boxCount > 1) {
            GameCore.drawFooterText(g, 0, 148 - (TextEngine.fntHeight + 4) - 2, 128);
        }
    }

    /**
     * Builds the shop list as box 1: filter 2 lists the shop's stock, other filters list the
     * hero's items for selling.
     */
    public static void setupShopList(int filter) {
        GameCore.setListBounds(0, 34, 128, 148 - (TextEngine.fntHeight + 4) - 2 - TextEngine.fntHeight - 34 - 5);
        GameCore.boxCount = 1;
        ItemData.phase = (byte) filter;
        ItemData.rebuildCandidates();

        GameCore.listStyle = 4;
        GameCore.itemPadding = 16;
        GameCore.labelCount = ItemData.candidateCount;
        GameCore.itemColors = new int[ItemData.candidateCount];
        GameCore.itemActions = new int[ItemData.candidateCount];
        GameCore.itemMaxValues = new int[ItemData.candidateCount];
        GameCore.itemValues = new int[ItemData.candidateCount];
        GameCore.itemDisabled = new boolean[ItemData.candidateCount];
        GameCore.itemTypes = new byte[ItemData.candidateCount];
        GameCore.labels = new String[GameCore.labelCount];

        for (int i = 0; i < ItemData.candidateCount; i++) {
            int entryValue;

            // Stock ids are item ids from this shop's slots row; row type 0 when the slot's gold
            // covers itemValue, 2 otherwise, with action 46.
            if (ItemData.phase == 2) {
                entryValue = ItemData.slots[ItemData.currentSlot][i];
                GameCore.itemTypes[i] = GameState.gold[GameState.currentSlot] >= ItemData.itemValue(entryValue) ? (byte) 0
                        : (byte) 2;
                GameCore.itemActions[i] = 46;
            } else {
                entryValue = GameState.inventory[ItemData.candidates[i]];
                // Sell rows: slotValue gives the item's equip slot. Values 50 and 51 are tested
                // against equip slots 2 and 3 instead, and a row held in its slot gets type 1.
                int slotType = ItemData.slotValue(GameState.inventory[ItemData.candidates[i]]);
                GameCore.itemTypes[i] = slotType != 50 && slotType != 51 && ItemData.candidates[i] == GameState.equipSlots[slotType]
                        || (slotType == 50 || slotType == 51)
                                && (ItemData.candidates[i] == GameState.equipSlots[3]
                                        || ItemData.candidates[i] == GameState.equipSlots[2]) ? (byte) 1
                        : (byte) 0;
                GameCore.itemActions[i] = 52;
            }
            GameCore.itemMaxValues[i] = 0;
            GameCore.itemValues[i] = entryValue;
            GameCore.itemDisabled[i] = false;

            GameCore.labels[i] = ItemData.describe(entryValue);
        }

        GameCore.buildLabelBox();

        // Box 0's cursor is the shop tab: 0 is buy, 1 is sell.
        int column = GameCore.boxes[0].cursor;
        if (GameCore.boxCount > 1) {
            // The buy cursor is put back from pendingIndex only on the buy tab.
            if (column == 0) {
                GameCore.boxes[1].moveCursorTo(pendingIndex);
            }

            // Left key 244 when the buy row is affordable and the inventory has room, 178 on the
            // sell tab, 154 otherwise.
            GameCore.setSoftkeys(column == 0
                    && GameState.gold[GameState.currentSlot] >= ItemData.itemValue(
                            ItemData.slots[ItemData.currentSlot][GameCore.boxes[1].cursor])
                    && GameState.inventoryCount < 24 ? 244
                    : (column == 1 ? 178 : 154), 136);
        } else {
            GameCore.setSoftkeys(154, 136);
        }
    }

    /**
     * Opens the shop: a tab strip with this shop's name (388 plus the slot's pool offset) and the
     * hero name, then the buy list.
     */
    public static void initShop() {
        GameCore.loadSprite(50);
        GameCore.setListBounds(0, 19, 128, 15);
        GameCore.listStyle = 3;
        GameCore.labelCount = 2;
        GameCore.itemIcons = new int[GameCore.labelCount];
        GameCore.labels = new String[GameCore.labelCount];
        GameCore.labels[0] = TextEngine.f_sc_getStringAsUTF8(388 + ItemData.poolOffsets[ItemData.currentSlot]);
        GameCore.itemIcons[0] = 105;
        GameCore.labels[1] = GameState.characterNames[GameState.currentSlot];
        GameCore.itemIcons[1] = 106;
        GameCore.buildLabelBox();

        setupShopList(2);
    }

    /**
     * Per-frame update for the shop: keeps the buy key and pendingIndex in step with the cursor,
     * opens details and leaves on the 8192 mask.
     */
    public static void updateShop() {
        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].handleInput();
        }

        if (ItemData.candidateCount > 0) {
            if (GameCore.boxCount > 1 && GameCore.boxes[1].cursorMoved) {
                int column = GameCore.boxes[0].cursor;
                if (column == 0) {
                    pendingIndex = GameCore.boxes[1].cursor;
                }

                GameCore.setSoftkeys(column == 0
                        && GameState.gold[GameState.currentSlot] >= ItemData.itemValue(
                                ItemData.slots[ItemData.currentSlot][GameCore.boxes[1].cursor])
                        && GameState.inventoryCount < 24 ? 244
                        : (column == 1 ? 178 : 154), 136);
            }
        } else if (ItemData.candidateCount == 0) {
            GameCore.setSoftkeys(154, 136);
            // An empty list gets its soft keys once; -1 makes this branch and every later
            // candidateCount > 0 test fail until a rebuild.
            ItemData.candidateCount = -1;
        }

        if (GameCore.isHeld(2L, 2L) && ItemData.candidateCount > 0) {
            ItemEffects.infoDrawn = false;

            clearPendingChoice();

            // Shop stock ids are item ids, but sell-list entries are inventory indexes, so they
            // must go through GameState.inventory.
            ItemData.lastSlot = ItemData.phase == 2
                    ? (int) ItemData.slots[ItemData.currentSlot][GameCore.boxes[1].cursor]
                    : GameState.inventory[ItemData.candidates[GameCore.boxes[1].cursor]];

            GameCore.replaceScreen(59);
        }

        if (GameCore.isHeld(8192L, 8192L)) {
            GameCore.sprites[50] = null;
            GameCore.runAction(2);
        }
    }

    public static void drawShop(Graphics g) {
        GameCore.drawFrame(g, 0, 323);

        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].paint(g, 64);
        }

        // The y is the list top plus the list height from setupShopList, plus 2; at fntHeight 12
        // that is 34 + 79 + 2 = 115.
        GameCore.drawIcon(g, 0, 1, 34 + (148 - (TextEngine.fntHeight + 4) - 2 - TextEngine.fntHeight - 34 - 5) + 2);
        TextEngine.f_loc_drawString(g, TextEngine.encodeString("" + GameState.gold[GameState.currentSlot]), 14,
                34 + (148 - (TextEngine.fntHeight + 4) - 2 - TextEngine.fntHeight - 34 - 5) + 2, 20);
        TextEngine.f_loc_drawString(g,
                TextEngine.encodeString(TextEngine.f_sc_getStringAsUTF8(175) + ": " + GameState.inventoryCount + "/" + 24),
                127, 34 + (148 - (TextEngine.fntHeight + 4) - 2 - TextEngine.fntHeight - 34 - 5) + 2, 24);

        if (ItemData.candidateCount > 0) {
            GameCore.drawFooterText(g, 0, 148 - (TextEngine.fntHeight + 4) - 2, 128);
        }
    }

    /**
     * Builds the current values for attribute menuMode as label/value pairs, without the
     * before/after pairs of initAttributePreview.
     */
    public static void initAttributeDetails() {
        GameCore.setListBounds(0, 21 + TextEngine.fntHeight + 2, 128, 146 - (21 + TextEngine.fntHeight + 2));
        GameCore.listStyle = 1;
        GameCore.itemPadding = 16;
        GameCore.labelsReady = true;
        GameCore.columnCount = 2;
        GameCore.labelCount = 0;
        GameCore.labels = new String[25];

        GameCore.itemSprites = new int[GameCore.columnCount];
        GameCore.itemSprites[0] = 6;
        GameCore.itemSprites[1] = 6;

        switch (menuMode) {
            case 0:
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(333);
                GameCore.labels[GameCore.labelCount++] = "+" + GameState.getRawHpValue(0);
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(334);
                GameCore.labels[GameCore.labelCount++] = "+" + GameState.getStatTier(GameState.getEffectiveStat(0));
                break;
            case 1:
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(336);
                GameCore.labels[GameCore.labelCount++] = "+" + GameState.getEffectiveStat(1);
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(337);
                GameCore.labels[GameCore.labelCount++] = "+" + GameState.getHitLevel(0);
                break;
            case 2:
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(380);
                GameCore.labels[GameCore.labelCount++] = "+" + GameState.getMagicValue(0);
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(338);
                GameCore.labels[GameCore.labelCount++] = "+" + GameState.getAttackValue();
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(339);
                GameCore.labels[GameCore.labelCount++] = "+" + GameState.getAttackLevel();
                break;
            case 3:
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(340);
                GameCore.labels[GameCore.labelCount++] = "+" + GameState.getSpecialValue(0);
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(341);
                GameCore.labels[GameCore.labelCount++] = "+" + GameState.getStatTier(GameState.getEffectiveStat(3));
                break;
            case 4:
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(343);
                GameCore.labels[GameCore.labelCount++] = "+" + GameState.getSpeedTotal(0);
                GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(342);
                GameCore.labels[GameCore.labelCount++] = "+" + GameState.getSpeedLevel(0);
                break;
            default:
                break;
        }

        // The three common rows use the same text id offsets as the preview, and the last value
        // comes from getCombatScore.
        GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(269 + menuMode);
        GameCore.labels[GameCore.labelCount++] = "+" + GameState.getDefenseScore(0 + menuMode, 0);
        GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(279 + menuMode);
        GameCore.labels[GameCore.labelCount++] = "+" + GameState.getStatLevel(menuMode, 0);
        GameCore.labels[GameCore.labelCount++] = "" + TextEngine.f_sc_getStringAsUTF8(285 + menuMode);
        GameCore.labels[GameCore.labelCount++] = " " + GameState.getCombatScore(menuMode, 0);
        GameCore.itemColors = null;

        GameCore.buildLabelBox();
        GameCore.setSoftkeys(154, 136);
    }

    /**
     * Leaves the attribute details on the 8192 mask after the boxes have had input.
     */
    public static void updateAttributeDetails() {
        for (int i = 0; i < GameCore.boxCount; i++) {
            if (GameCore.boxes[i].handleInput() == -3) {
                return;
            }
        }

        if (GameCore.isHeld(8192L, 8192L)) {
            GameCore.runAction(2);
        }
    }

    /**
     * Shared layout for the status tab contents: a two-column list from y 34, 112 pixels high,
     * with boxCount back to 1 so the content becomes box 1.
     */
    private static void resetPanelStyle() {
        GameCore.setListBounds(0, 34, 128, 112);
        GameCore.listStyle = 1;
        GameCore.wrapItems = true;
        GameCore.labelsReady = true;
        GameCore.itemPadding = 16;
        GameCore.listY = 34;
        GameCore.listHeight = 112;
        GameCore.selectedItem = -1;
        GameCore.itemColors = null;
        GameCore.columnCount = 2;
        GameCore.boxCount = 1;
    }

    /**
     * Builds the five status tabs (texts 313, 314, 255, 256, 257) and loads sprite 20.
     */
    public static void initStatusTabs() {
        GameCore.setListBounds(0, 19, 128, 15);
        GameCore.listStyle = 3;
        GameCore.labelCount = 5;
        GameCore.labels = new String[GameCore.labelCount];
        GameCore.itemIcons = new int[GameCore.labelCount];

        GameCore.labels[0] = TextEngine.f_sc_getStringAsUTF8(313);
        GameCore.itemIcons[0] = 92;
        GameCore.labels[1] = TextEngine.f_sc_getStringAsUTF8(314);
        GameCore.itemIcons[1] = 93;
        GameCore.labels[2] = TextEngine.f_sc_getStringAsUTF8(255);
        GameCore.itemIcons[2] = 94;
        GameCore.labels[3] = TextEngine.f_sc_getStringAsUTF8(256);
        GameCore.itemIcons[3] = 95;
        GameCore.labels[4] = TextEngine.f_sc_getStringAsUTF8(257);
        GameCore.itemIcons[4] = 96;
        GameCore.buildLabelBox();
        GameCore.loadSprite(20);

        GameCore.setSoftkeys(154, 136);
    }

    public static void resetWidgetCount() {
        GameCore.boxCount = 1;
    }

    /**
     * First status tab content: the five attributes with their effective values, with menuMode
     * reset to 0.
     */
    public static void initAttributeTab() {
        resetPanelStyle();

        GameCore.labelCount = 10;
        GameCore.itemSprites = new int[2];
        GameCore.itemSprites[0] = 6;
        GameCore.itemSprites[1] = 10;
        GameCore.itemColors = null;
        GameCore.labelsReady = false;
        GameCore.wrapItems = true;
        // The height is set directly after resetPanelStyle, to end above the footer: at fntHeight
        // 12, 148 - 16 - 4 - 34 = 94.
        GameCore.listHeight = 148 - (TextEngine.fntHeight + 4) - 2 - 2 - 34;
        menuMode = 0;

        GameCore.labels = new String[GameCore.labelCount];
        for (int i = 0; i < 5; i++) {
            GameCore.labels[2 * i] = TextEngine.f_sc_getStringAsUTF8(162 + i);
            GameCore.labels[2 * i + 1] = "" + GameState.getEffectiveStat(0 + i) + "  ";
        }

        GameCore.buildLabelBox();
    }

    /**
     * Second tab: five scores from getDefenseScore plus the item bonus total as a sixth row.
     */
    public static void initSkillTab() {
        resetPanelStyle();

        GameCore.labelCount = 12;
        GameCore.labelsReady = true;
        GameCore.itemColors = null;

        GameCore.labels = new String[GameCore.labelCount];
        for (int i = 0; i < 5; i++) {
            GameCore.labels[2 * i] = "" + TextEngine.f_sc_getStringAsUTF8(269 + i);
            GameCore.labels[2 * i + 1] = "" + GameState.getDefenseScore(0 + i, 0) + " ";
        }

        GameCore.labels[10] = TextEngine.f_sc_getStringAsUTF8(274);
        GameCore.labels[11] = "" + GameState.getItemBonusTotal() + " ";
        GameCore.buildLabelBox();
    }

    /**
     * Third tab: five stat levels plus a sixth row from getHitLevel.
     */
    public static void initResistTab() {
        resetPanelStyle();

        GameCore.labelCount = 12;
        GameCore.labelsReady = true;
        GameCore.itemColors = null;

        GameCore.labels = new String[GameCore.labelCount];
        for (int i = 0; i < 5; i++) {
            GameCore.labels[2 * i] = TextEngine.f_sc_getStringAsUTF8(279 + i);
            GameCore.labels[2 * i + 1] = "" + GameState.getStatLevel(i, 0) + "  ";
        }

        GameCore.labels[10] = TextEngine.f_sc_getStringAsUTF8(284);
        GameCore.labels[11] = "" + GameState.getHitLevel(0) + " ";
        GameCore.buildLabelBox();
    }

    /**
     * Fourth tab: five combat scores, one per attribute.
     */
    public static void initGrowthTab() {
        resetPanelStyle();

        GameCore.labelCount = 10;
        GameCore.labelsReady = true;
        GameCore.itemColors = null;

        GameCore.labels = new String[GameCore.labelCount];
        for (int i = 0; i < 5; i++) {
            GameCore.labels[2 * i] = TextEngine.f_sc_getStringAsUTF8(285 + i);
            GameCore.labels[2 * i + 1] = "" + GameState.getCombatScore(i, 0) + "  ";
        }
        GameCore.buildLabelBox();
    }

    /**
     * Per-frame update for status: first-visit tutorial, box input, action 2 on the 8192 mask and
     * attribute details from the attribute tab.
     */
    public static void updateStatus() {
        if (GameCore.awaitingAction) {
            return;
        }

        // Bit 0x08 of the slot's playSeconds records that tutorial 1227 has been shown, so it
        // appears once per slot.
        if ((GameState.playSeconds[GameState.currentSlot] & 0x08) == 0) {
            GameCore.showTutorial(1227);
            GameCore.awaitingAction = true;
            GameState.playSeconds[GameState.currentSlot] |= 0x08;
            BattleController.saveFlags();
        }

        for (int i = 0; i < GameCore.boxCount; i++) {
            if (GameCore.boxes[i].handleInput() == -3) {
                return;
            }
        }
        if (GameCore.isHeld(8192L, 8192L)) {
            GameCore.runAction(2);
        }

        // On tab 1 menuMode follows the list cursor, so the details screen 62 opens on the
        // highlighted attribute.
        if (GameCore.boxes[0].cursor == 1) {
            menuMode = GameCore.boxes[1].cursor;
            if (GameCore.isHeld(2L, 2L)) {
                GameCore.replaceScreen(62);
                GameCore.renderFlags |= 0xffffffff;
            }
        }
    }

    /**
     * Draws the status screen; tab 0 draws the profile directly, and the other tabs paint their
     * list box.
     */
    public static void drawStatus(Graphics g) {
        GameCore.drawFrame(g, 0, 315);
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);

        GameCore.boxes[0].paint(g, 64);

        if (GameCore.boxes[0].cursor == 0) {
            if (GameCore.renderFlags != 0) {
                GameCore.drawTextBar(g, TextEngine.encodeString(GameState.characterNames[GameState.currentSlot]), 3, 20, 0, 36, 64);
                GameCore.drawTextBarId(g, GameState.itemIds[GameState.classIds[GameState.currentSlot]], 57, 20, 64, 36, 64);

                // Profile rows start below the name bar and are 14 pixels apart, each with an icon
                // at x 57 and text at x 69.
                int y = 36 + (TextEngine.fntHeight + 4);
                GameCore.drawPortrait(g, 3, y);
                GameCore.drawIcon(g, 3, 57, y);
                // (12 - fntHeight) >> 1 centres the text on the 12-pixel icon row: at fntHeight 10
                // the text starts 1 pixel down.
                TextEngine.f_loc_drawString(g,
                        TextEngine.encodeString(" " + TextEngine.f_sc_getStringAsUTF8(228) + ": " + GameState.levels[GameState.currentSlot]),
                        69, y + (12 - TextEngine.fntHeight >> 1), 20);
                y += 14;

                int hp = GameState.getCurrentHp();
                int maxHp = GameState.calcMaxHp();
                GameCore.drawIcon(g, 2, 57, y);

                // HP shows the maximum and, when hurt, the amount missing: max 50 with 42 left
                // reads "50(-8)".
                TextEngine.f_loc_drawString(g,
                        TextEngine.encodeString(" " + TextEngine.f_sc_getStringAsUTF8(399) + ": " + maxHp
                                + ((maxHp > hp) ? ("(-" + (maxHp - hp) + ")") : "")),
                        69, y + (12 - TextEngine.fntHeight >> 1), 20);
                y += 14;

                GameCore.drawIcon(g, 1, 57, y);
                TextEngine.f_loc_drawString(g,
                        TextEngine.encodeString(" " + TextEngine.f_sc_getStringAsUTF8(400) + ": " + GameState.experience[GameState.currentSlot]),
                        69, y + (12 - TextEngine.fntHeight >> 1), 20);
                y += 14;

                GameCore.drawIcon(g, 0, 57, y);
                TextEngine.f_loc_drawString(g,
                        TextEngine.encodeString(" " + TextEngine.f_sc_getStringAsUTF8(230) + ": " + GameState.gold[GameState.currentSlot]),
                        69, y + (12 - TextEngine.fntHeight >> 1), 20);
                y += 14;

                GameCore.drawIcon(g, 4, 57, y);
                TextEngine.f_loc_drawString(g,
                        TextEngine.encodeString(" " + TextEngine.f_sc_getStringAsUTF8(401) + ": " + GameState.getMaxHpValue(0)),
                        69, y + (12 - TextEngine.fntHeight >> 1), 20);
                y += 14;

                GameCore.drawIcon(g, 5, 57, y);
                TextEngine.f_loc_drawString(g,
                        TextEngine.encodeString(" " + TextEngine.f_sc_getStringAsUTF8(336) + ": " + GameState.getThrowPower(0)),
                        69, y + (12 - TextEngine.fntHeight >> 1), 20);
            }
        } else {
            GameCore.boxes[1].paint(g, 64);
            if (GameCore.boxes[0].cursor == 1) {
                GameCore.drawFooterText(g, 0, 148 - (TextEngine.fntHeight + 4) - 2, 128);
            }
        }
    }

    /**
     * Draws the attribute details frame, its boxes and a header of the attribute name and text 347
     * with its effective value.
     */
    public static void drawAttributeDetails(Graphics g) {
        GameCore.drawFrame(g, 0, 397);

        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].paint(g, 64);
        }

        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        GameCore.drawTextBarId(g, 162 + menuMode, 5, 20, 0, 21, 64);
        GameCore.drawTextBar(g,
                TextEngine.encodeString(TextEngine.f_sc_getStringAsUTF8(347) + " " + GameState.getEffectiveStat(0 + menuMode)),
                123, 24, 64, 21, 64);
    }

    /**
     * Builds the quest list from loaded entries only, packing them to the front.
     */
    public static void initQuestList() {
        GameCore.setListBounds(0, 38, 128, 106 - TextEngine.fntHeight * 3);
        GameCore.boxCount = 1;
        GameCore.listStyle = 1;
        GameCore.itemPadding = 16;

        GameCore.itemValues = new int[BattleController.entryCount];
        int slot = 0;
        GameCore.labels = new String[BattleController.entryCount];
        for (int i = 0; i < BattleController.entryCount; i++) {
            if (BattleController.entryLoaded[i]) {
                // Each row value is the quest's text id, 1573 + 42 * i; drawJournal inverts this,
                // so entry 2 stores 1657 and gives back (1657 - 1573) / 42 = 2.
                GameCore.itemValues[slot] = 1573 + 42 * i;
                GameCore.labels[slot] = TextEngine.f_sc_getStringAsUTF8(1573 + 42 * i);
                slot++;
            }
        }

        GameCore.labelCount = slot;
        GameCore.buildLabelBox();
    }

    /**
     * Builds the journal list from entries whose entryFlagB is set, in itemIndexMap order; with no
     * entries it builds nothing.
     */
    public static void initJournalList() {
        if (BattleController.entryCount == 0) {
            return;
        }

        GameCore.setListBounds(0, 38, 128, 108);
        GameCore.boxCount = 1;
        GameCore.listStyle = 1;
        GameCore.itemPadding = 16;
        GameCore.labelsReady = true;

        int slot = 0;
        GameCore.labels = new String[BattleController.entryCount];
        for (int i = 0; i < BattleController.entryCount; i++) {
            byte id = BattleController.itemIndexMap[i];
            if (BattleController.entryFlagB[id]) {
                GameCore.labels[slot] = TextEngine.f_sc_getStringAsUTF8(444 + id);
                slot++;
            }
        }
        GameCore.labelCount = slot;
        GameCore.buildLabelBox();
    }

    /**
     * Marks quests, builds the two journal tabs (texts 239 and 240) and the quest list.
     */
    public static void initJournal() {
        BattleController.markQuests();
        GameCore.setListBounds(0, 21, 128, 15);
        GameCore.listStyle = 3;
        GameCore.labelCount = 2;
        GameCore.itemIcons = new int[2];
        GameCore.labels = new String[GameCore.labelCount];
        GameCore.labels[0] = TextEngine.f_sc_getStringAsUTF8(239);
        GameCore.itemIcons[0] = 97;
        GameCore.labels[1] = TextEngine.f_sc_getStringAsUTF8(240);
        GameCore.itemIcons[1] = 98;
        GameCore.buildLabelBox();
        initQuestList();

        GameCore.setSoftkeys(154, 136);
    }

    public static void updateJournal() {
        if (GameCore.awaitingAction) {
            return;
        }
        // Bit 0x1000 of playSeconds records that tutorial 1232 has been shown for this slot.
        if ((GameState.playSeconds[GameState.currentSlot] & 0x1000) == 0) {
            GameCore.showTutorial(1232);
            GameCore.awaitingAction = true;
            GameState.playSeconds[GameState.currentSlot] |= 0x1000;
            BattleController.saveFlags();
        }
        for (int i = 0; i < GameCore.boxCount; i++) {
            if (GameCore.boxes[i].handleInput() == -3) {
                return;
            }
        }
        if (GameCore.isHeld(8192L, 8192L)) {
            GameCore.runAction(2);
        }
    }

    /**
     * Draws the journal and, on the quest tab, a three-line description box under the list for the
     * selected quest.
     */
    public static void drawJournal(Graphics g) {
        GameCore.drawFrame(g, 0, 157);
        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].paint(g, 64);
        }

        if (GameCore.boxCount > 1 && GameCore.boxes[0].cursor == 0 && GameCore.renderFlags != 0) {
            int selIndex = GameCore.boxes[1].cursor;

            // Quest text ids are spaced 42 apart starting at 1573
            int quest = (GameCore.boxes[1].itemIcons[selIndex] - 1573) / 42;
            // The description text is 4 + 6 * the quest's reward table value past its title id:
            // title 1657 with value 1 gives 1667.
            short[] desc = TextEngine.getString(GameCore.boxes[1].itemIcons[selIndex] + 4 + 6 * BattleController.entryRewardTable[quest]);
            // The box is placed 2 pixels below the quest list, whose height initQuestList sets to
            // 106 minus three lines.
            BoxDrawer.drawBox(g, 2, 0, 38 + (106 - TextEngine.fntHeight * 3) + 2, 128, TextEngine.fntHeight * 3,
                    1380365, 15, true, desc, 20);
        }
    }

    /**
     * Builds the list of learned skills with their active marks, starting the detail view closed.
     */
    public static void initNotes() {
        showDetails = false;

        GameCore.setListBounds(0, 21, 128, 148 - (TextEngine.fntHeight + 4) - 2 - 2 - 21);
        GameCore.itemPadding = 16;
        GameCore.listStyle = 4;

        GameCore.itemColors = new int[GameState.learnedCount];
        GameCore.itemTypes = new byte[GameState.learnedCount];
        GameCore.itemMaxValues = new int[GameState.learnedCount];
        GameCore.itemDisabled = new boolean[GameState.learnedCount];
        GameCore.itemValues = new int[GameState.learnedCount];
        GameCore.itemActions = new int[GameState.learnedCount];

        ItemEffects.selectedItem = GameState.learnedSkills[0];

        GameCore.labels = new String[GameState.learnedCount];
        for (int i = 0; i < GameState.learnedCount; i++) {
            int note = GameState.learnedSkills[i];
            // Rows are written at GameCore.labelCount, so it has to be 0 on entry for row i to
            // land at index i.
            GameCore.labels[GameCore.labelCount] = ItemEffects.getItemName(note);
            // Row type 1 marks a skill whose learned flag is set.
            if (GameState.learnedFlags[i]) {
                GameCore.itemTypes[GameCore.labelCount] = 1;
            } else {
                GameCore.itemTypes[GameCore.labelCount] = 0;
            }
            GameCore.itemValues[GameCore.labelCount] = note;
            GameCore.itemMaxValues[GameCore.labelCount] = 1;
            GameCore.itemDisabled[GameCore.labelCount] = false;
            GameCore.itemActions[GameCore.labelCount] = 80;

            GameCore.labelCount++;
        }

        GameCore.buildLabelBox();
        // Left key 177 when the first skill is flagged, 176 when fewer than 5 are active, 154
        // otherwise.
        GameCore.setSoftkeys(GameState.learnedFlags[0] ? 177 : (GameState.activeCount < 5 ? 176 : 154), 136);
    }

    /**
     * Per-frame update for notes: the 8192 mask closes details or leaves, the 2 mask opens
     * details, and cursor moves change the shown skill.
     */
    public static void updateNotes() {
        if (GameCore.awaitingAction) {
            return;
        }

        if (GameCore.isHeld(8192L, 8192L)) {
            // Leaving the detail view only switches back to the list and redraws it; the screen
            // stays open.
            if (showDetails) {
                showDetails = false;
                GameCore.setSoftkeys(GameState.learnedFlags[GameCore.selectedBox()] ? 177
                        : (GameState.activeCount < 5 ? 176 : 154), 136);
                GameCore.dirtyBits = 1;
                GameCore.renderFlags |= 0xffffffff;
                return;
            }
            // Saves only when something changed.
            if (GameState.unsavedChanges) {
                GameState.unsavedChanges = false;
                GameState.saveCharacter(GameState.currentSlot, false);
            }
            GameCore.runAction(2);
        }

        if (showDetails) {
            GameCore.updateScroll();
        } else {
            GameCore.boxes[0].handleInput();
            if (GameCore.isHeld(2L, 2L)) {
                // Opening details forces a redraw of the info for ItemEffects.selectedItem.
                showDetails = true;
                ItemEffects.infoDrawn = false;
                GameCore.dirtyBits = 1;
                GameCore.renderFlags |= 1;
                GameCore.setSoftkeys(154, 136);
            } else if (GameCore.boxes[0].cursorMoved) {
                ItemEffects.selectedItem = GameState.learnedSkills[GameCore.boxes[0].cursor];
                GameCore.setSoftkeys(GameState.learnedFlags[GameCore.selectedBox()] ? 177
                        : (GameState.activeCount < 5 ? 176 : 154), 136);
            }
        }
    }

    /**
     * Draws the frame and the info for the selected skill in the area below it.
     */
    private static void drawNote(Graphics g) {
        GameCore.drawFrame(g, 0, 396);

        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);

        ItemEffects.drawItemInfo(g, ItemEffects.selectedItem, 0, 0, 21, 128, 125);
    }

    public static void drawNotes(Graphics g) {
        if (!showDetails) {
            GameCore.drawFrame(g, 0, 183);

            GameCore.boxes[0].paint(g, 64);

            GameCore.drawFooterText(g, 0, 148 - (TextEngine.fntHeight + 4) - 2, 128);
        } else {
            drawNote(g);
        }
    }

    /**
     * Builds three slot tabs, each enabled for creating a character (action 50) only when the slot
     * is empty (status -1), starting at slot 0.
     */
    public static void initSlotSelection() {
        GameState.currentSlot = 0;

        GameCore.setListBounds(0, 19, 28, 14);
        GameCore.listStyle = 2;
        GameCore.labelCount = 3;
        GameCore.itemIcons = new int[3];
        GameCore.itemActions = new int[3];
        GameCore.labels = new String[GameCore.labelCount];

        for (int i = 0; i < 3; i++) {
            GameCore.labels[i] = TextEngine.f_sc_getStringAsUTF8(394) + (i + 1);
            GameCore.itemIcons[i] = 110;

            GameCore.itemActions[i] = GameState.saveSlotStatus[i] == -1 ? 50 : 0;
        }
        GameCore.buildLabelBox();

        refreshRoster();
    }

    /**
     * Rebuilds box 1 for the current slot: an occupied slot gets a two-item menu under its summary
     * panel, an empty slot gets none.
     */
    public static void refreshRoster() {
        GameCore.boxCount = 1;

        if (GameState.saveSlotStatus[GameState.currentSlot] != -1) {
            // The menu starts below the summary box that drawSlotSelection draws from y 35 with
            // height 37 + fntHeight + 9.
            GameCore.setListBounds(0, 35 + (37 + TextEngine.fntHeight + 9), 128, 148 - (35 + (37 + TextEngine.fntHeight + 9)));
            GameCore.listStyle = 0;
            GameCore.labelCount = 2;
            GameCore.labels = new String[GameCore.labelCount];
            GameCore.labels[0] = TextEngine.f_sc_getStringAsUTF8(153);
            GameCore.labels[1] = TextEngine.f_sc_getStringAsUTF8(246);
            GameCore.itemActions = new int[2];
            GameCore.itemActions[0] = 55;
            GameCore.itemActions[1] = 49;
            GameCore.buildLabelBox();
        }

        // Left key 135 when the slot menu exists, 247 for an empty slot.
        GameCore.setSoftkeys(GameCore.boxCount > 1 ? 135 : 247, 136);
    }

    public static void updateSlotSelection() {
        for (int i = 0; i < GameCore.boxCount; i++) {
            if (GameCore.boxes[i].handleInput() == -3) {
                return;
            }
        }
        if (GameCore.isHeld(8192L, 8192L)) {
            GameCore.runAction(2);
        } else if (GameCore.isHeld(4096L, 4096L)) {
            if (GameState.saveSlotStatus[GameState.currentSlot] == -1) {
                GameCore.runAction(50);
            }
        }
    }

    /**
     * Draws the slot tabs and, for an occupied slot, its summary and menu.
     */
    public static void drawSlotSelection(Graphics g) {
        g.setClip(0, 0, 128, 160);
        GameCore.drawFrame(g, 0, 262);

        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);

        GameCore.boxes[0].paint(g, 64);

        if (GameState.saveSlotStatus[GameState.currentSlot] != -1) {
            if (GameCore.renderFlags != 0) {
                BoxDrawer.drawBox(g, 1, 2, 35, 124, 37 + TextEngine.fntHeight + 9, 0, 15, false, null, 0);

                GameCore.drawPortrait(g, 25, 38 + TextEngine.fntHeight);
                TextEngine.f_loc_drawString(g, TextEngine.encodeString("" + GameState.characterNames[GameState.currentSlot]), 39, 38, 17);
                // Rows start at 36 + fntHeight and are 14 pixels apart: level, gold and HP.
                int y = 38 + TextEngine.fntHeight + 37 - 6 - 33;
                GameCore.drawIcon(g, 3, 74, y);
                TextEngine.f_loc_drawString(g, TextEngine.encodeString("" + GameState.levels[GameState.currentSlot]), 88,
                        y + (12 - TextEngine.fntHeight >> 1), 20);

                y += 14;

                GameCore.drawIcon(g, 0, 74, y);
                TextEngine.f_loc_drawString(g, TextEngine.encodeString("" + GameState.gold[GameState.currentSlot]), 88,
                        y + (12 - TextEngine.fntHeight >> 1), 20);

                y += 14;

                // Uses the stored HP values for the slot, not the calculated ones used in
                // drawStatus.
                int hp = GameState.currentHp[GameState.currentSlot];
                int maxHp = GameState.maxHp[GameState.currentSlot];

                GameCore.drawIcon(g, 2, 74, y);
                TextEngine.f_loc_drawString(g,
                        TextEngine.encodeString("" + maxHp
                                + ((maxHp > hp) ? ("(-" + (maxHp - hp) + ")") : "")),
                        88, y + (12 - TextEngine.fntHeight >> 1), 20);
            }
            GameCore.boxes[1].paint(g, GameCore.boxCenterX);
        }
    }

    /**
     * Sets the healer soft keys from the HP lost and the slot's gold.
     */
    public static void initHealer() {
        int hp = GameState.currentHp[GameState.currentSlot];
        int hpLost = GameState.maxHp[GameState.currentSlot] - hp;
        // Nothing is shown when the player is within the limit. The 129/130 choice is offered only
        // when gold is greater than the HP lost.
        if (hpLost <= 0) {
            return;
        }

        // The comparison is strict: 15 HP lost with 20 gold gives keys 129/130, but 15 gold gives
        // 154/438.
        if (hpLost < GameState.gold[GameState.currentSlot]) {
            GameCore.setSoftkeys(129, 130);
        } else {
            GameCore.setSoftkeys(154, 438);
        }
    }

    /**
     * The 4096 mask heals for gold and reloads state; the 8192 mask leaves with action 2.
     */
    public static void updateHealer() {
        if (GameCore.isHeld(4096L, 4096L)) {
            GameState.healForGold();
            GameCore.reloadState();
        }

        if (GameCore.isHeld(8192L, 8192L)) {
            GameCore.runAction(2);
        }
    }

    /**
     * Draws the healer warning text and the HP-lost amount beneath it.
     */
    public static void drawHealer(Graphics g) {
        GameCore.drawFrame(g, 0, 321);

        int hp = GameState.currentHp[GameState.currentSlot];
        int maxHp = GameState.maxHp[GameState.currentSlot];
        int textId = 499;
        // The second warning text is used when the HP lost is more than the player's gold.
        if (maxHp - hp > GameState.gold[GameState.currentSlot]) {
            textId = 500;
        }
        int warningLines = TextEngine.f_loc_getStringWrappedLineCount(textId, 124);

        TextEngine.f_loc_drawWrapedString(g, textId, 2, 80, 124, warningLines * TextEngine.fntHeight, 0, 17);
        // The cost line is 2 pixels below the wrapped warning, after text 501.
        TextEngine.f_loc_drawString(g, TextEngine.encodeString(TextEngine.f_sc_getStringAsUTF8(501) + " " + (maxHp - hp)), 64,
                80 + warningLines * TextEngine.fntHeight + 2, 17);
    }

    /**
     * Builds two settings boxes: a mode box at y 88 and a page box at y 122, both 55 pixels wide.
     */
    public static void initSettingsMenu() {
        GameCore.stageCode = 46;
        GameCore.setListBounds(0, 88, 128, 14);
        GameCore.listStyle = 2;
        GameCore.labelCount = 5;
        GameCore.labels = new String[GameCore.labelCount];
        // Texts 304 to 309 without index 2 fill the five mode labels, so ids 307 to 309 land at
        // rows 2 to 4.
        for (int i = 0; i < 6; i++) {
            if (i != 2) {
                GameCore.labels[i > 2 ? (i - 1) : i] = TextEngine.f_sc_getStringAsUTF8(304 + i);
            }
        }
        GameCore.itemIcons = new int[GameCore.labelCount];
        for (int i = 0; i < GameCore.labelCount; i++) {
            GameCore.itemIcons[i] = 111;
        }
        GameCore.buildLabelBox();
        // selectedSlot is the mode less one (action 111), so modes 4 to 6 sit one row higher.
        GameCore.boxes[GameCore.boxCount - 1].moveCursorTo(selectedSlot > 2 ? selectedSlot - 1 : selectedSlot);

        GameCore.setListBounds(0, 122, 128, 14);
        GameCore.wrapItems = false;
        GameCore.listStyle = 2;
        GameCore.labelCount = 5;
        GameCore.labels = new String[GameCore.labelCount];
        GameCore.labels[0] = TextEngine.f_sc_getStringAsUTF8(302);
        GameCore.labels[1] = TextEngine.f_sc_getStringAsUTF8(298);
        GameCore.labels[2] = TextEngine.f_sc_getStringAsUTF8(303);
        GameCore.labels[3] = TextEngine.f_sc_getStringAsUTF8(299);
        GameCore.labels[4] = TextEngine.f_sc_getStringAsUTF8(300);
        GameCore.itemIcons = new int[GameCore.labelCount];
        for (int i = 0; i < GameCore.labelCount; i++) {
            GameCore.itemIcons[i] = 91;
        }
        GameCore.buildLabelBox();
        // pageIndex is one-based, so page 1 is row 0.
        GameCore.boxes[GameCore.boxCount - 1].moveCursorTo(pageIndex - 1);

        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].width = 55;
        }
        GameCore.setSoftkeys(293, 136);
    }

    /**
     * Per-frame update for settings: focus moves only when the page box is visible, and the 20512
     * mask runs the action for the chosen mode.
     */
    public static void updateSettingsMenu() {
        for (int i = 0; i < GameCore.boxCount; i++) {
            if (GameCore.boxes[i].handleInput() == -3) {
                return;
            }
        }

        // Mode row 1 hides the page box in drawSettingsMenu, so focus stays on the mode box.
        if (GameCore.boxes[0].cursor != 1) {
            if (GameCore.isHeld(262400L, 262160L)) {
                GameCore.moveFocus(true);
            } else if (GameCore.isHeld(131076L, 131136L)) {
                GameCore.moveFocus(false);
            }
        }

        if (GameCore.isHeld(8192L, 8192L)) {
            GameCore.runAction(2);
        }

        if (GameCore.isHeld(20512L, 20512L)) {
            // Action ids skip 58 to match the skipped text: row 1 runs 57, row 2 runs 59.
            GameCore.runAction(56 + GameCore.boxes[0].cursor + (GameCore.boxes[0].cursor >= 2 ? 1 : 0));
        }
    }

    /**
     * Draws the settings screen: the picture for the current mode on render frames, the captions
     * and the visible boxes.
     */
    public static void drawSettingsMenu(Graphics g) {
        GameCore.drawFrame(g, 0, 210);

        if (GameCore.renderFlags != 0) {
            // Frame indexes skip one from row 2 on, the same way as the action ids: row 1 uses
            // frame 90, row 2 frame 92.
            int frame = 89 + GameCore.boxes[0].cursor;
            if (GameCore.boxes[0].cursor >= 2) {
                frame++;
            }

            // The frame is centred below y 21 by half its height.
            int frameHeight = GameCore.sprites[20].getHeight(frame);
            GameCore.sprites[20].drawSprite(g, frame, 64, 21 + (frameHeight >> 1), 0);
            BoxDrawer.drawBox(g, 1, 4, 17, 120, 56, 0, 15, false, null, 0);
        }

        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);

        GameCore.drawTextBarId(g, 325, 64, 1, 4, 88 - TextEngine.fntHeight - 2, 121);

        // The page caption and page box are skipped on mode row 1.
        if (GameCore.boxes[0].cursor != 1) {
            GameCore.drawTextBarId(g, 297, 64, 1, 4, 122 - TextEngine.fntHeight - 2, 121);
        }

        for (int i = 0; i < GameCore.boxCount; i++) {
            if (GameCore.boxes[0].cursor != 1 || i <= 0) {
                GameCore.boxes[i].paint(g, GameCore.boxCenterX);
            }
        }
    }

    /**
     * Draws the boxes and a header with text 304 + selectedSlot.
     */
    public static void drawSettingsPage(Graphics g) {
        GameCore.drawFrame(g, 0, 398);

        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].paint(g, GameCore.boxCenterX);
        }

        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);

        BoxDrawer.drawBox(g, 2, 0, 17, 128, TextEngine.fntHeight + 4, 6703947, 12, true,
                TextEngine.getString(304 + selectedSlot), 3);
    }

    /**
     * Places the next list below the help text, from y 39 + fntHeight to 148.
     */
    public static void initHelpPage() {
        GameCore.setListBounds(0, 39 + TextEngine.fntHeight, 128, 148 - (39 + TextEngine.fntHeight));
    }

    public static void updateHelpPage() {
        for (int i = 0; i < GameCore.boxCount; i++) {
            if (GameCore.boxes[i].handleInput() == -3) {
                return;
            }
        }
    }

    /**
     * Sets the dirty and render flags itself, so the help page is fully redrawn each frame.
     */
    public static void drawHelpPage(Graphics g) {
        GameCore.dirtyBits = 1;
        GameCore.renderFlags = -1;

        GameCore.drawFrame(g, 0, 316);

        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);

        GameCore.drawWrappedText(g, 0, 39, 128, 310);

        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].paint(g, 64);
        }
    }

    /**
     * Builds two option boxes: the first starts on row 0 when flagEnabled is set, the second on
     * menuSelection.
     */
    public static void initOptions() {
        GameCore.setListBounds(0, 46, 128, 14);
        GameCore.listStyle = 2;
        GameCore.selectedItem = GameCore.flagEnabled ? 0 : 1;
        GameCore.labelCount = 2;
        GameCore.labels = new String[GameCore.labelCount];
        GameCore.itemIcons = new int[GameCore.labelCount];
        GameCore.labels[0] = TextEngine.f_sc_getStringAsUTF8(147);
        GameCore.itemIcons[0] = 74;
        GameCore.labels[1] = TextEngine.f_sc_getStringAsUTF8(148);
        GameCore.itemIcons[1] = 74;
        GameCore.buildLabelBox();

        GameCore.setListBounds(0, 80, 128, 14);
        GameCore.wrapItems = false;
        GameCore.listStyle = 2;
        GameCore.labelCount = 2;
        GameCore.labels = new String[GameCore.labelCount];
        GameCore.selectedItem = GameCore.menuSelection;
        GameCore.labels[0] = TextEngine.f_sc_getStringAsUTF8(148);
        GameCore.labels[1] = TextEngine.f_sc_getStringAsUTF8(250);
        // minColumnWidth only grows to fit the widest label, and every box is then set to that
        // width.
        for (int i = 0; i < GameCore.labelCount; i++) {
            if (minColumnWidth < TextEngine.getStringWidth(GameCore.labels[i])) {
                minColumnWidth = TextEngine.getStringWidth(GameCore.labels[i]);
            }
        }
        GameCore.itemIcons = new int[GameCore.labelCount];
        for (int i = 0; i < GameCore.labelCount; i++) {
            GameCore.itemIcons[i] = 82;
        }
        GameCore.buildLabelBox();

        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].width = minColumnWidth;
        }

        GameCore.setSoftkeys(154, 136);
    }

    /**
     * Moves focus between the two boxes and saves the global state before leaving.
     */
    public static void updateOptions() {
        for (int i = 0; i < GameCore.boxCount; i++) {
            if (GameCore.boxes[i].handleInput() == -3) {
                return;
            }
        }

        if (GameCore.isHeld(262400L, 262160L)) {
            GameCore.moveFocus(true);
        } else if (GameCore.isHeld(131076L, 131136L)) {
            GameCore.moveFocus(false);
        }

        if (GameCore.isHeld(8192L, 8192L)) {
            GameState.saveGlobalState();
            GameCore.runAction(2);
        }
    }

    /**
     * Draws the options frame, two captions above the boxes and the boxes.
     */
    public static void drawOptions(Graphics g) {
        GameCore.drawFrame(g, 0, 132);

        int y = 46 - TextEngine.fntHeight - 2;

        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);

        // Menu width is the column width plus two widths of sprite 12 frame 24 plus 12.
        int menuWidth = minColumnWidth + (GameCore.sprites[12].getWidth(24) << 1) + 12;
        int offsetX = 64 - (menuWidth >> 1);
        if (y == 46 + (14 - TextEngine.fntHeight >> 1)) {
            offsetX = 6;
        }
        GameCore.drawCenteredTextBar(g, 379, offsetX, y, menuWidth);
        // Captions sit 2 pixels above each box: the first at 46 - fntHeight - 2, and adding 34
        // puts the second at 80 - fntHeight - 2.
        GameCore.drawCenteredTextBar(g, 138, offsetX, y + (TextEngine.fntHeight + 2 + 14 + (20 - TextEngine.fntHeight - 2)), menuWidth);

        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].paint(g, 64);
        }
    }

    /**
     * Adds the topic code in column 0 of the given skillTable row to chosenIds.
     */
    private static void chooseTableEntry(int skillIndex) {
        chosenIds[chosenCount++] = skillTable[skillIndex][0];
    }

    /**
     * Adds a fixed topic code.
     */
    private static void chooseValue(int value) {
        chosenIds[chosenCount++] = (byte) value;
    }

    /**
     * Clears the boxes, resets text state and loads opponent texts before the topic list is built.
     */
    private static void prepareTopicWidgets() {
        GameCore.resetAllBoxes();
        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        GameCore.loadOpponentTexts(true);
    }

    /**
     * One loading step per call, chosen by GameCore.loadStep before it is incremented: step 0
     * loads the table, step 4 picks topics, step 5 moves to screen 49, and the event handler
     * updates on every call.
     */
    public static void loadTopics() {
        byte skill;
        int[][] requirements;
        switch (GameCore.loadStep++) {
            case 0:
                skillTable = GameState.loadByteGrid(14);
                chosenIds = new byte[skillTable.length];
                GameCore.startLoading();
                break;
            case 4:
                // Without bonus points the choice is fixed: topics 8 and 5.
                if (GameState.bonusPoints[GameState.currentSlot] == 0) {
                    chooseValue(8);
                    chooseValue(5);
                } else {
                    // Row 0: lowest level, row 1: highest level at which each topic is offered
                    requirements = new int[][] {
                        {0, 0, 0, 0, 0, 1, 9, 10, 1, 4, 5, 3, 6, 0, 8, 0, 0, 0, 5, 6, 5, 7, 12, 10,
                            11, 9, 16, 13, 14, 15, 8, 11, 10, 15, 10, 0, 11, 15, 15, 12, 30, 30, 0,
                            23, 0, 32, 35, 31, 30, 14, 25, 0, 0, 36, 34, 20, 20, 32, 28, 27, 18, 24,
                            15, 26, 20, 0, 17, 0, 27, 16, 0, 0},
                        {0, 0, 0, 0, 0, 15, 29, 30, 20, 14, 15, 13, 26, 0, 35, 0, 0, 0, 25, 31, 30,
                            40, 50, 20, 21, 19, 50, 33, 34, 45, 18, 31, 40, 40, 30, 0, 21, 40, 45,
                            32, 50, 50, 0, 50, 0, 42, 50, 41, 40, 34, 35, 0, 0, 46, 44, 40, 35, 50,
                            48, 47, 38, 34, 40, 46, 40, 0, 37, 0, 47, 36, 0, 0}
                    };

                    for (int i = 0; i < skillTable.length; i++) {
                        skill = skillTable[i][0];
                        // A row with column 1 above -1 is offered only once
                        // BattleController.actionIndex reaches that topic's threshold; the six
                        // codes listed are the only ones that can pass.
                        if (skillTable[i][1] > -1) {
                            if ((skill == 35 && BattleController.actionIndex >= 69)
                                    || (skill == 15 && BattleController.actionIndex >= 44)
                                    || (skill == 51 && BattleController.actionIndex >= 286)
                                    || (skill == 52 && BattleController.actionIndex >= 287)
                                    || (skill == 65 && BattleController.actionIndex >= 285)
                                    || (skill == 44 && BattleController.actionIndex >= 118)) {
                                chooseTableEntry(i);
                            }
                        } else if (requirements[0][skill] <= GameState.levels[GameState.currentSlot]
                                && requirements[1][skill] >= GameState.levels[GameState.currentSlot]) {
                            chooseTableEntry(i);
                        }
                    }
                }
                break;
            case 5:
                // Loads sprite 192, which releaseTopics drops.
                GameCore.loadSprite(192);
                GameCore.replaceScreen(49);
                break;
            default:
                break;
        }
        BattleController.eventHandler.update();
    }

    /**
     * Drops the opponent sprite for each chosen topic.
     */
    public static void releaseTopicSprites() {
        for (int i = 0; i < chosenCount; i++) {
            byte topic = chosenIds[i];
            GameCore.sprites[BattleController.opponentSprites[topic]] = null;
        }

        System.gc();
    }

    /**
     * Frees everything loadTopics set up; the sprite release has to come first, while chosenIds
     * still holds the topics.
     */
    private static void releaseTopics() {
        releaseTopicSprites();
        chosenIds = null;
        chosenCount = 0;

        skillTable = null;

        GameCore.sprites[192] = null;
        BattleController.releaseBattleData();
        System.gc();
    }

    /**
     * Clears the chosen topics, frees battle sprites, resets text and restarts loading at step 0
     * on screen 66.
     */
    public static void startTopics() {
        chosenCount = 0;
        GameCore.releaseBattleSprites();
        TextEngine.resetText();
        GameCore.loadStep = 0;
        GameCore.setScreen(66);
    }

    /**
     * Fills labels from the ids at the same index, with icon 90 and action 16.
     */
    private static void fillLabels(int from, int to, int[] ids) {
        for (int i = from; i < to; i++) {
            GameCore.labels[i] = TextEngine.f_sc_getStringAsUTF8(ids[i]);
            GameCore.itemIcons[i] = 90;
            GameCore.itemActions[i] = 16;
        }
    }

    /**
     * Builds the topic box from the chosen topics, sized to the widest name, and starts its cursor
     * on a random row.
     */
    public static void initTopicChoice() {
        maxLabelWidth = 0;
        GameCore.stageCode = 49;
        prepareTopicWidgets();

        GameCore.setListBounds(0, 132, 132, 14);
        GameCore.listStyle = 2;
        GameCore.labelCount = chosenCount;
        GameCore.itemIcons = new int[GameCore.labelCount];
        GameCore.itemActions = new int[GameCore.labelCount];

        // Random row 0 to labelCount - 1; a labelCount of 0 would divide by zero, so at least one
        // topic is required.
        int split = 0 + (GameCore.random.nextInt() & 0x7FFFFFFF) % (GameCore.labelCount - 1 - 0 + 1);

        int[] ids = new int[GameCore.labelCount];
        GameCore.labels = new String[GameCore.labelCount];

        TextEngine.f_p_loc_setPageInfo(0);
        TextEngine.setRenderParam(0);
        for (int i = 0; i < GameCore.labelCount; i++) {
            ids[i] = 1312 + chosenIds[i];

            if (maxLabelWidth < TextEngine.f_loc_getWidth(ids[i])) {
                maxLabelWidth = TextEngine.f_loc_getWidth(ids[i]);
            }
        }
        // The two calls together fill every index, from split to the end and then from 0 to split.
        fillLabels(split, GameCore.labelCount, ids);
        fillLabels(0, split, ids);

        GameCore.buildLabelBox();
        Battle.boardType = chosenIds[GameCore.boxes[GameCore.boxCount - 1].cursor];
        chosenIndex = split;
        GameCore.boxes[GameCore.boxCount - 1].moveCursorTo(chosenIndex);
        // Widest topic name plus 4 pixels.
        GameCore.boxes[GameCore.boxCount - 1].width = maxLabelWidth + 4;

        showTopicText();
        GameCore.setSoftkeys(211, 212);
    }

    /**
     * Ends the topic in Battle, then frees the topic data.
     */
    private static void finishTopics() {
        Battle.endTopic();
        releaseTopics();
    }

    /**
     * Scrolls the description, polls the topic box and handles leaving.
     */
    public static void updateTopicChoice() {
        if (GameCore.updateScroll()) {
            GameCore.renderFlags |= 0xffffffff;
        }

        for (int i = 0; i < GameCore.boxCount; i++) {
            if (GameCore.boxes[i].handleInput() == -3) {
                return;
            }
        }

        // Back reloads what entering the arena let go of (battle sprites, item data) in state 67,
        // which ends on the hub
        if (GameCore.isHeld(8192L, 8192L)) {
            finishTopics();
            GameCore.loadStep = 0;
            GameCore.loadOpponentTexts(false);
            GameCore.startLoading();
            GameCore.setupStep = 0;
            GameCore.setScreen(67);
        }
    }

    /**
     * Shows description 1240 + boardType in the area above the topic box.
     */
    public static void showTopicText() {
        GameCore.setScrollTextId(0, 58, 128, 74, 1240 + Battle.boardType, 1);
    }

    /**
     * Draws the opponent portrait on render frames, then the scroll text and boxes.
     */
    public static void drawTopicChoice(Graphics g) {
        GameCore.drawFrame(g, 0, 296);
        if (GameCore.renderFlags != 0) {
            // The frame is 2 pixels up and left of the sprite, as in drawItemMenu.
            BoxDrawer.drawBox(g, 2, 50, 19, 29, 37, 10126967, 15, true, null, 0);
            GameCore.sprites[BattleController.opponentSprites[Battle.boardType]].drawSprite(g, 0, 52, 21, 0);
        }

        GameCore.drawScrollText(g);
        for (int i = 0; i < GameCore.boxCount; i++) {
            GameCore.boxes[i].paint(g, 64);
        }
    }
}
