import javax.microedition.lcdui.Graphics;

public final class MenuScreens {
    public static int blinkTicks = 15;
    public static int effectLeft = 5;
    public static int effectTop = 20;
    public static int effectBottom = 94;
    public static int effectRight = 108;
    public static int safeIndex = 0;
    public static int activeWidget = 0;
    public static int lastSelection = 0;
    public static boolean showDetails = false;
    public static int currentTab = 0;
    public static int entryCount = 0;
    public static String[] entryLabels = null;
    public static int[] entryValues;
    public static int[] entryCounts = null;
    public static boolean firstRun = true;
    public static boolean firstEntry = true;
    public static int newEntryCount = 0;
    public static int ownedCount = 0;
    public static int lastSelectedIndex = -1;
    public static int pendingIndex = 0;
    public static int menuMode = 0;
    public static int pageIndex = 1;
    public static int selectedSlot = 0;
    public static int minColumnWidth = 50;
    public static int maxLabelWidth = 0;
    public static byte[][] skillTable;
    public static byte[] chosenIds;
    public static int chosenCount = 0;
    public static int chosenIndex = 0;

    public static void drawHeader(Graphics g) {
        Gui.drawScreen(g, 0, 306);
        // The subtraction binds tighter than >>, so the whole free height is halved. For example,
        // with 3 lines of height 10 the y position is (148 - 30 - 19) >> 1 = 49.
        Gui.drawTextPage(g, 2, 148 - Text.getLineCount(383, 124) * Text.lineHeight - 19 >> 1, 124, 383);
    }

    public static void drawTitleBar() {
        // The text box starts below the title line and the 33-pixel sprite panel. It starts one
        // line lower still when the topic sprite is 66, leaving room for the extra line
        // drawItemMenu draws there.
        int y = 5 + Text.lineHeight + 2 + 2 + 33 + 4 + 2;
        if (Progress.topicSprites[Game.currentTopic] == 66) {
            Text.setColor(0);
            Text.setStyle(0);
            y += Text.lineHeight;
            Text.setColor(0);
            Text.setStyle(0);
        }
        Gui.createTextBox(2, y, 124, 160 - y - 12, 1240 + Game.currentTopic, 1);
    }

    /**
     * The two key groups go to the last and second-to-last links of the current state.
     */
    public static void useQuickItem() {
        if (Gui.updateTextBox()) {
            Gui.repaintFlags |= 0xffffffff;
        }

        if (Gui.isKeyPressed(8192L, 8192L)) {
            Gui.changeState(Gui.stateLinks[Gui.currentState][Gui.stateLinks[Gui.currentState].length - 1]);
        } else if (Gui.isKeyPressed(20512L, 20512L)) {
            Gui.changeState(Gui.stateLinks[Gui.currentState][Gui.stateLinks[Gui.currentState].length - 2]);
        }
    }

    public static void drawItemMenu(Graphics g) {
        Gui.drawScreen(g, 0, 154);
        Gui.drawTitle(g, 1312 + Game.currentTopic, 64, 5);
        Draw.drawPanel(g, 2, 50, 5 + Text.lineHeight + 2 + 2 - 2, 29, 37, 10126967, 15, true, null, 0);
        Gui.sprites[Progress.topicSprites[Game.currentTopic]].drawFrame(g, 0, 52, 5 + Text.lineHeight + 2 + 2, 24);
        if (Progress.topicSprites[Game.currentTopic] == 66) {
            Text.drawText(g, 437, 64, 5 + Text.lineHeight + 2 + 2 + 37 + 2, 1);
            Text.setColor(0);
            Text.setStyle(0);
        }
        Gui.drawTextBox(g);
    }

    public static void resetEffects() {
        effectLeft = 5;
        effectTop = 20;
        effectBottom = 94;
        effectRight = 108;
    }

    /**
     * The slide runs for 15 ticks, moving each coordinate by one per tick. On the 16th call it
     * resets the start positions and the counter, then moves to the next phase. For example,
     * effectTop goes from 20 down to 5.
     */
    public static void updateEffects() {
        if (blinkTicks > 0) {
            blinkTicks--;
            effectTop--;
            effectLeft++;
            effectRight++;
            effectBottom--;
        } else {
            blinkTicks = 15;
            resetEffects();
            Gui.setSoftKeys(154, 154);
            Game.nextPhase();
        }
    }

    public static void drawBattleScene(Graphics g) {
        g.setClip(0, 0, 128, 160);
        Text.setColor(0);
        Text.setStyle(0);
        Draw.drawBar(g, 0, 0, 128, 0);
        Draw.drawBar(g, 0, 160, 128, 0);
        Draw.drawPanel(g, 0, 0, 0, 128, 160, 1380365, 12, true, null, 0);
        Draw.fillArea(g, 0, 4, 128, 152);
        Text.drawGlyphs(g, Text.toGlyphs(Player.names[Player.currentSlot]), effectTop, 125, 6);
        Gui.sprites[Player.portraitSprites[Player.classes[Player.currentSlot]][Player.genders[Player.currentSlot]]]
                .drawFrame(g, 0, effectLeft, 86, 0);
        Text.setColor(0);
        Text.setStyle(0);
        Text.drawText(g, 213, 64, 80, 3);
        Gui.sprites[Progress.topicSprites[Game.currentTopic]].drawFrame(g, 0, effectBottom, 40, 24);
        Text.setColor(0);
        Text.setStyle(0);
        Text.drawText(g, 1312 + Game.currentTopic, effectRight, 35, 10);
    }

    private static void clearEntries() {
        entryLabels = null;
        newEntryCount = 1;
        ownedCount = 0;
        entryCount = 1;
        entryValues = new int[entryCount];
        entryLabels = new String[entryCount];
    }

    /**
     * This follows the same layout as buildFilteredList, but with the local ownedCount and
     * newEntryCount instead of the container's counts. clearEntries sets ownedCount to 0, so every
     * row takes the item branch.
     */
    private static void loadEntries() {
        clearEntries();
        int limit = ownedCount;
        int slot = 0;
        for (int i = 0; i < entryCount; i++) {
            if (i < limit) {
                int itemType = ItemData.rollResource();
                if (!hasDuplicate(itemType, i)) {
                    continue;
                }
                entryLabels[slot] = Text.getStringText(809 + itemType);
                entryValues[slot] = itemType;
                entryCounts[slot] = 1;
            } else {
                int itemId = lastSelectedIndex;
                entryLabels[slot] = ItemData.getItemName(itemId);
                entryValues[slot] = itemId;
            }
            slot++;
        }
        // This recomputes the total from the two counters, matching buildFilteredList.
        entryCount = ownedCount + newEntryCount;
    }

    /**
     * Mode 3 builds the player-side table from two passes of buildList: first the sellable
     * inventory (filter 3), then category 6 resources. Each row has two label cells, so the
     * per-row arrays are half of itemCount. For example, 4 items and 3 resources give itemCount 14
     * and per-row arrays of 7.
     */
    public static void setupList(byte mode) {
        newEntryCount = 0;
        Gui.widgetCount = 1;
        Gui.setListBounds(0, 34, 128, 148 - (Text.lineHeight + 4) - 2 - 2 - 34 - Text.lineHeight);
        Gui.rowHeight = 16;

        if (mode == 3) {
            Gui.listType = 1;
            Gui.columnCount = 2;
            ItemData.listFilter = mode;
            ItemData.buildList();
            // The sellable ids are copied out before the second buildList overwrites listItems and
            // listCount.
            int[] sellIds = new int[ItemData.listCount];
            for (int i = 0; i < ItemData.listCount; i++) {
                sellIds[i] = ItemData.listItems[i];
            }
            newEntryCount = ItemData.listCount;
            ItemData.listFilter = 0;
            ItemData.listCategory = 6;
            ItemData.buildList();
            Gui.itemCount = (newEntryCount + ItemData.listCount) * Gui.columnCount;
            Gui.itemLabels = new String[Gui.itemCount];
            Gui.itemIcons = new int[Gui.itemCount >> 1];
            Gui.itemMarks = new byte[Gui.itemCount >> 1];
            Gui.itemInfoTypes = new int[Gui.itemCount >> 1];
            Gui.itemIds = new int[Gui.itemCount >> 1];
            Gui.itemFlags = new boolean[Gui.itemCount >> 1];

            int labelIndex = 0;
            for (int i = 0; i < newEntryCount; i++) {
                int invIndex = Player.inventory[sellIds[i]];
                Gui.itemLabels[labelIndex] = ItemData.getItemName(invIndex);
                Gui.itemLabels[labelIndex + 1] = " ";
                labelIndex += 2;

                int itemType = sellIds[i];
                // A row is marked 1 if its inventory index is in any of the six equipped slots.
                Gui.itemMarks[i] = itemType != Player.equipped[0] && itemType != Player.equipped[1]
                        && itemType != Player.equipped[2] && itemType != Player.equipped[3]
                        && itemType != Player.equipped[4] && itemType != Player.equipped[5] ? (byte) 0
                        : (byte) 1;
                Gui.itemInfoTypes[i] = 0;
                Gui.itemIds[i] = invIndex;
                Gui.itemFlags[i] = false;
            }

            labelIndex = 0;
            for (int i = 0; i < ItemData.listCount; i++) {
                byte itemCode = ItemData.listItems[i];
                // Resource rows start at row newEntryCount, which is cell newEntryCount * 2 in the
                // label array.
                Gui.itemLabels[newEntryCount * Gui.columnCount + labelIndex] = Text.getStringText(809 + itemCode);
                Gui.itemLabels[newEntryCount * Gui.columnCount + labelIndex + 1] = "" + Player.resources[itemCode];
                labelIndex += 2;

                Gui.itemMarks[newEntryCount + i] = 0;
                Gui.itemInfoTypes[newEntryCount + i] = 0;
                Gui.itemIds[newEntryCount + i] = itemCode;
                Gui.itemFlags[newEntryCount + i] = false;
            }
        } else if (entryCount > 0) {
            Gui.listType = 1;
            Gui.columnCount = 2;
            Gui.itemCount = Gui.columnCount * entryCount;
            Gui.itemIcons = new int[Gui.itemCount >> 1];
            Gui.itemLabels = new String[Gui.itemCount];

            int labelIndex = 0;
            for (int i = 0; i < entryCount; i++) {
                Gui.itemLabels[labelIndex] = entryLabels[i];
                // Only resource rows show a count cell. Item rows get an empty second cell so the
                // two-column layout stays intact.
                Gui.itemLabels[labelIndex + 1] = (i < ownedCount) ? "" + entryCounts[i] + " " : "";
                labelIndex += 2;
            }
        }

        Gui.addWidget();
        updateFooter();
    }

    public static void initStorage() {
        Gui.loadSprite(50);
        Gui.setListBounds(0, 17, 128, 15);
        Gui.listType = 3;
        Gui.itemCount = 2;
        Gui.itemHints = new int[Gui.itemCount];
        Gui.itemLabels = new String[Gui.itemCount];
        Gui.itemLabels[0] = Text.getStringText(225);
        Gui.itemHints[0] = 124;
        Gui.itemLabels[1] = Player.names[Player.currentSlot];
        Gui.itemHints[1] = 125;
        Gui.addWidget();

        if (firstEntry) {
            loadEntries();
            firstEntry = false;
        }
        setupList((byte) 0);
    }

    /**
     * A resource row is taken as a whole stack, with a minimum of 1. An item row needs a free
     * inventory slot below the limit of 24. If neither applies, nothing changes and the list is
     * not rebuilt.
     */
    public static void takeFromStorage() {
        int selected = Gui.widgets[1].selection;

        if (selected < ownedCount) {
            Player.addResource(entryValues[selected],
                    (entryCounts[selected] > 1) ? entryCounts[selected] : 1);
            ownedCount--;
        } else if (Player.inventoryCount < 24) {
            Player.addItem(entryValues[selected]);
            newEntryCount--;
        } else {
            return;
        }

        // Removing a row shifts every later row up by one. Counts are copied only while i is still
        // inside the resource rows, which have already been reduced by one at this point.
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

    public static void putIntoStorage() {
        int selected = Gui.widgets[1].selection;

        // In the sell-side list, indexes below inventoryCount are inventory items and higher
        // indexes are resources. The resource's position comes from the list that
        // ItemData.buildList left.
        if (selected > Player.inventoryCount - 1) {
            boolean found = false;
            byte itemCode = ItemData.listItems[selected - Player.inventoryCount];

            // A resource already stored is merged into its existing row rather than given a second
            // one.
            for (int i = 0; i < ownedCount; i++) {
                if (entryValues[i] == itemCode) {
                    found = true;
                    entryCounts[i] += Player.resources[itemCode];
                    break;
                }
            }

            // A new resource row goes at the end of the resource block, at index ownedCount - 1.
            // Item rows move down by one to make room. For example, with resources [A, B] and
            // items [X], adding C gives [A, B, C, X].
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
                newLabels[ownedCount - 1] = ItemData.truncate(Text.getStringText(809 + itemCode), 110);
                newCounts[ownedCount - 1] = Player.resources[itemCode];

                for (int i = ownedCount; i < entryCount; i++) {
                    newValues[i] = entryValues[i - 1];
                    newLabels[i] = entryLabels[i - 1];
                }

                entryValues = newValues;
                entryLabels = newLabels;
                entryCounts = newCounts;
            }

            // The player's whole stack of the resource is moved, whether it was merged or newly
            // added.
            Player.resources[itemCode] = 0;
        } else {
            // An inventory item is appended as the last entry, after all existing rows.
            newEntryCount++;
            entryCount++;
            int[] newValues = new int[entryCount];
            String[] newLabels = new String[entryCount];

            for (int i = 0; i < entryCount - 1; i++) {
                newValues[i] = entryValues[i];
                entryValues[i] = Player.inventory[selected];
                newLabels[i] = entryLabels[i];
            }

            entryValues = newValues;
            entryValues[entryCount - 1] = Player.inventory[selected];
            entryLabels = newLabels;
            entryLabels[entryCount - 1] = ItemData.getItemName(Player.inventory[selected]);
            // The item id is read from inventory before removeInventoryItem, because removing it
            // shifts the inventory.
            Player.removeInventoryItem(selected);
        }
        // Mode 3 rebuilds the player-side list, which reflects what was just taken out of the
        // inventory.
        setupList((byte) 3);
    }

    public static void updateStorage() {
        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[i].update() == -3) {
                updateFooter();
                return;
            }
            if (Gui.widgets[i].selectionChanged) {
                showBattleBar();
            }
        }

        if (Gui.isKeyPressed(2L, 2L) && Gui.widgetCount > 1) {
            clearPendingChoice();

            int selected = Gui.widgets[1].selection;

            if (Gui.widgets[0].selection == 1) {
                if (selected < Player.inventoryCount) {
                    ItemData.inspectedItem = Player.inventory[selected];
                } else {
                    // This finds the array index of the n-th resource with a positive amount,
                    // where n = selected - inventoryCount and counting starts at 0. For example,
                    // with resources [0, 3, 0, 5] and n = 1, the loop stops at index 3. If there
                    // is no match, index ends at resources.length.
                    int counter = 0;
                    int index;
                    for (index = 0; index < Player.resources.length
                            && (counter != selected - Player.inventoryCount || Player.resources[index] <= 0); index++) {
                        if (Player.resources[index] > 0) {
                            counter++;
                        }
                    }
                    ItemData.inspectedResource = index;
                }
            } else if (selected > ownedCount - 1) {
                ItemData.inspectedItem = entryValues[selected];
            } else {
                ItemData.inspectedResource = entryValues[selected];
            }

            Gui.pushState(59);
        }

        // Progress is saved before leaving, whether or not anything is still stored.
        if (Gui.isKeyPressed(8192L, 8192L)) {
            if (Gui.sessionActive) {
                Progress.storeProgress();
                Player.save(Player.currentSlot, true);
            }
            // Entries left behind lead to state 69, while an empty store just drops the sprite
            // loaded by initStorage.
            if (entryCount > 0) {
                Gui.pushState(69);
            } else {
                Gui.sprites[50] = null;
            }
        }

        if (Gui.isKeyPressed(20512L, 20512L)) {
            if (Gui.widgets[0].selection == 0) {
                if (entryCount > 0) {
                    Gui.changeState(19);
                }
            } else {
                Gui.changeState(79);
            }
            updateFooter();
        }
    }

    public static void initRewardList() {
        Gui.setListBounds(0, 17 + Text.lineHeight + 2, 128,
                146 - (Text.lineHeight + 4) - 2 - (17 + Text.lineHeight + 2));
        Gui.listType = 4;
        Gui.itemCount = Progress.rewardCounts[Progress.rewardSet];
        Gui.itemIcons = null;
        Gui.itemInfoTypes = new int[Gui.itemCount];
        Gui.itemIds = new int[Gui.itemCount];
        Gui.itemFlags = new boolean[Gui.itemCount];
        Gui.rowHeight = 16;
        Gui.itemStyles = new int[Gui.itemCount];
        Gui.itemLabels = new String[Gui.itemCount];

        for (int i = 0; i < Gui.itemCount; i++) {
            Gui.itemLabels[i] = ItemData.getItemName(ItemData.composeItem(Progress.rewardTypes[Progress.rewardSet][i],
                    Progress.rewardSubtypes[Progress.rewardSet][i], Progress.rewardTiers[Progress.rewardSet][i]));
            Gui.itemStyles[i] = 33;
            int itemId = ItemData.composeItem(Progress.rewardTypes[Progress.rewardSet][i],
                    Progress.rewardSubtypes[Progress.rewardSet][i], Progress.rewardTiers[Progress.rewardSet][i]);
            Gui.itemIds[i] = itemId;
            Gui.itemInfoTypes[i] = 0;
            Gui.itemFlags[i] = false;
        }

        Gui.addWidget();
        Gui.setSoftKeys(135, 154);
    }

    public static void updateRewardList() {
        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[i].update() == -3) {
                return;
            }
        }

        if (Gui.isKeyPressed(2L, 2L)) {
            clearPendingChoice();

            int selected = Gui.widgets[0].selection;
            ItemData.inspectedItem = Gui.itemIds[selected];
            Gui.pushState(59);
        }
    }

    public static void drawSlotTitle(Graphics g) {
        Gui.drawScreen(g, 0, 225);

        Text.setColor(0);
        Text.setStyle(0);
        Gui.drawWrappedText(g, 0, 17, 128, Text.getLineCount(224, 128) * Text.lineHeight, 224, 17);

        Gui.drawSeparator(g, 0, 146 - (Text.lineHeight + 4), 128);

        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].draw(g, 64);
        }
    }

    /**
     * In the player column, the left key is 415 only if there is something to move. In the other
     * column, an item row needs a free inventory slot below 24, and a resource row needs at least
     * one stored resource. Key 154 is the fallback.
     */
    private static void updateFooter() {
        if (Gui.widgetCount > 1) {
            int selected = Gui.widgets[1].selection;
            Gui.setSoftKeys(Gui.widgets[0].selection == 1 ? (Player.inventoryCount > 0 || ItemData.listCount > 0 ? 415
                    : 154)
                    : ((selected > ownedCount - 1) ? (Player.inventoryCount < 24 ? 349 : 154)
                            : (ownedCount > 0 ? 349 : 154)), 438);
        } else {
            Gui.setSoftKeys(154, 438);
        }
    }

    public static void initCharacterCreation() {
        Gui.setListBounds(35, 60, 93, 14);
        Gui.listType = 2;
        Gui.itemCount = 10;
        Gui.itemHints = new int[10];
        Gui.itemStyles = new int[10];
        // The random starting name is in [0, 9]. Masking makes the value non-negative before the
        // modulo.
        Gui.initialSelection = 0 + (Gui.random.nextInt() & 0x7FFFFFFF) % 10;
        Player.names[Player.currentSlot] = (Player.genders[Player.currentSlot] == 0 ? Player.defaultNames
                : Player.alternateNames)[Gui.initialSelection];
        Gui.itemLabels = new String[Gui.itemCount];
        // Each widget takes its focus from activeWidget at build time, so rebuilding keeps the
        // field the user last had.
        Gui.focused = activeWidget == 0;

        for (int i = 0; i < Gui.itemCount; i++) {
            Gui.itemLabels[i] = (Player.genders[Player.currentSlot] == 0 ? Player.defaultNames
                    : Player.alternateNames)[i];
            Gui.itemHints[i] = 85;
            Gui.itemStyles[i] = 81;
        }
        Gui.addWidget();

        Gui.setListBounds(35, 74, 93, 14);
        Gui.focused = activeWidget == 1;
        Gui.listType = 2;
        Gui.initialSelection = Gui.chosenClass;
        Gui.itemCount = 4;
        Gui.itemHints = new int[4];
        Gui.itemStyles = new int[4];
        Gui.itemLabels = new String[Gui.itemCount];

        for (int i = 0; i < Gui.itemCount; i++) {
            Gui.itemLabels[i] = Text.getStringText(Player.classNameIds[i]);
            Gui.itemHints[i] = 86;
            Gui.itemStyles[i] = 81;
        }
        Gui.addWidget();

        Gui.setListBounds(35, 88, 93, 14);
        Gui.focused = activeWidget == 2;
        Gui.listType = 2;
        Gui.initialSelection = Player.genders[Player.currentSlot];
        Gui.itemCount = 2;
        Gui.itemHints = new int[2];
        Gui.itemStyles = new int[2];
        Gui.itemLabels = new String[Gui.itemCount];
        Gui.itemLabels[0] = Text.getStringText(266);
        Gui.itemHints[0] = 87;
        Gui.itemStyles[0] = 81;
        Gui.itemLabels[1] = Text.getStringText(267);
        Gui.itemHints[1] = 87;
        Gui.itemStyles[1] = 81;
        Gui.addWidget();

        Gui.setListBounds(35, 102, 93, 15);
        Gui.focused = activeWidget == 3;
        Gui.listType = 0;
        Gui.itemCount = 1;
        Gui.itemLabels = new String[Gui.itemCount];
        Gui.itemLabels[0] = Text.getStringText(384);
        Gui.itemStyles = new int[1];
        Gui.itemStyles[0] = 88;
        Gui.addWidget();

        for (int i = 0; i < Gui.widgetCount; i++) {
            // All four creation widgets share a width of 50 so the columns line up.
            Gui.widgets[i].width = 50;
        }

        Player.applyClass(Gui.chosenClass);
        Gui.setSoftKeys(activeWidget == 3 ? 264 : 247, 136);
    }

    public static void updateCharacterCreation() {
        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[i].hasFocus) {
                activeWidget = i;
            }
            if (Gui.widgets[i].update() == -3) {
                return;
            }
        }

        // Focus moving onto the last widget, the confirm button, switches the left key to 264 and
        // requests a partial repaint with flag 4.
        if (Gui.isKeyPressed(262400L, 262160L)) {
            int focusedIndex = Gui.moveFocus(true);
            if (focusedIndex != Gui.widgetCount - 1) {
                Gui.setSoftKeys(247, 136);
            } else {
                Gui.setSoftKeys(264, 136);
                Gui.repaintFlags |= 4;
            }
        } else if (Gui.isKeyPressed(131076L, 131136L)) {
            int focusedIndex = Gui.moveFocus(false);
            if (focusedIndex != Gui.widgetCount - 1) {
                Gui.setSoftKeys(247, 136);
            } else {
                Gui.setSoftKeys(264, 136);
                Gui.repaintFlags |= 4;
            }
        } else if (Gui.isKeyPressed(8192L, 8192L)) {
            activeWidget = 0;
            Gui.changeState(2);
        }
    }

    public static void drawCharacterCreation(Graphics g) {
        g.setClip(0, 0, 128, 160);
        Gui.drawScreen(g, 0, 263);

        // Repaint flag 4 alone means only the widgets changed, so the portrait and static labels
        // are skipped.
        if (Gui.repaintFlags != 0 && Gui.repaintFlags != 4) {
            Gui.drawPortrait(g, 51, 21);
        }

        Text.setColor(0);
        Text.setStyle(0);

        if (Gui.repaintFlags != 0 && Gui.repaintFlags != 4) {
            Text.drawText(g, 385, 35, 67, 10);
            Text.drawText(g, 386, 35, 81, 10);
            Text.drawText(g, 387, 35, 95, 10);
        }

        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].draw(g, -1);
        }
    }

    public static void initClassInfo() {
        Text.loadBank(3);
        Gui.createTextBox(1, 24, 126, 124, 565 + Gui.chosenClass, 20);
        Gui.setSoftKeys(154, 136);
    }

    public static void updateClassInfo() {
        Gui.updateTextBox();
        if (Gui.isKeyPressed(8192L, 8192L)) {
            Text.unloadBank(3);
            Gui.changeState(2);
        }
    }

    public static void drawClassInfo(Graphics g) {
        g.setClip(0, 0, 128, 160);
        Gui.drawScreen(g, 0, 258 + Gui.chosenClass);
        Text.setColor(0);
        Text.setStyle(0);
        Gui.drawTextBox(g);
    }

    public static void initItemDetails() {
        Gui.setSoftKeys(154, 136);
        Gui.repaintFlags |= 0xffffffff;
    }

    public static void drawItemDetails(Graphics g) {
        if (ItemData.inspectedItem != -1 || ItemData.inspectedResource != -1 || ItemData.inspectedEntry != -1) {
            Gui.drawScreen(g, 0, 395);
            if (ItemData.inspectedItem != -1) {
                ItemData.drawDetails(g, ItemData.inspectedItem, 0, 20, 128, false, false, true, false);
            } else if (ItemData.inspectedEntry != -1) {
                ItemData.drawDetails(g, ItemData.inspectedEntry, 0, 20, 128, false, false, true, true);
            } else {
                ItemData.drawDetails(g, ItemData.inspectedResource, 0, 20, 128, true, false, true, false);
            }
        }
    }

    public static void setupSkillMenu(int skillType) {
        Gui.setListBounds(0, 34, 128, 148 - (Text.lineHeight + 4) - 2 - Text.lineHeight - 34 - 5);
        Gui.widgetCount = 1;
        ItemData.listCategory = skillType;
        ItemData.buildList();

        Gui.listType = skillType != 6 && skillType != 7 ? (byte) 4 : (byte) 1;
        Gui.rowHeight = 16;
        Gui.itemCount = ItemData.listCount;
        Gui.itemIcons = new int[ItemData.listCount];
        Gui.itemMarks = new byte[ItemData.listCount];

        if (skillType == 6) {
            Gui.columnCount = 2;
            Gui.itemCount = ItemData.listCount * 2;
        } else {
            Gui.columnCount = 1;
        }

        if (skillType != 6 && skillType != 7) {
            Gui.itemStyles = new int[ItemData.listCount];
            Gui.itemInfoTypes = new int[ItemData.listCount];
            Gui.itemIds = new int[ItemData.listCount];
            Gui.itemFlags = new boolean[ItemData.listCount];
        }

        Gui.itemLabels = new String[Gui.itemCount];

        for (int i = 0; i < ItemData.listCount; i++) {
            if (skillType == 6) {
                Gui.itemMarks[i] = 0;
                Gui.itemLabels[i * 2] = Text.getStringText(809 + ItemData.listItems[i]);
                Gui.itemLabels[i * 2 + 1] = "" + Player.resources[ItemData.listItems[i]];
            } else if (skillType == 7) {
                Gui.itemLabels[i] = Text.getStringText(765 + ItemData.listItems[i]);
            } else {
                int itemType = Player.inventory[ItemData.listItems[i]];
                if (ItemData.listCategory < 6) {
                    Gui.itemMarks[i] = (byte) (ItemData.listItems[i] == Player.equipped[ItemData.listCategory] ? 1 : 0);
                }
                Gui.itemLabels[i] = ItemData.getItemName(itemType);
                Gui.itemStyles[i] = ItemData.listItems[i] == Player.equipped[skillType] ? 66
                        : (Player.canEquip(itemType) ? 65 : 0);
                Gui.itemIds[i] = itemType;
                Gui.itemInfoTypes[i] = 0;
                Gui.itemFlags[i] = false;
            }
        }

        Gui.addWidget();

        if (Gui.widgetCount > 1) {
            Gui.widgets[1].select(lastSelection);
        }

        if (skillType == 6 || skillType == 7 || ItemData.listCount == 0) {
            Gui.setSoftKeys(154, 136);
        } else {
            Gui.setSoftKeys(ItemData.listItems[lastSelection] == Player.equipped[ItemData.listCategory] ? 177
                    : (Player.canEquip(Player.inventory[ItemData.listItems[lastSelection]]) ? 176 : 154), 136);
        }
    }

    public static void initInventory() {
        Gui.loadSprite(50);
        ItemData.detailScroll = 0;
        Gui.setListBounds(0, 17, 128, 15);
        Gui.listType = 3;
        Gui.itemCount = 7;
        Gui.itemHints = new int[Gui.itemCount];
        Gui.itemLabels = new String[Gui.itemCount];

        for (int i = 0; i < Gui.itemCount; i++) {
            Gui.itemLabels[i] = Text.getStringText(167 + i);
            Gui.itemHints[i] = 99;
        }

        Gui.addWidget();
        setupSkillMenu(0);
    }

    public static void updateInventory() {
        if (Gui.tutorialShowing) {
            return;
        }
        if ((Player.tutorialFlags[Player.currentSlot] & 0x80) == 0) {
            Gui.showTutorial(1229);
            Gui.tutorialShowing = true;
            Player.tutorialFlags[Player.currentSlot] |= 0x80;
            Progress.saveFlags();
        }

        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[i].update() == -3) {
                return;
            }
        }
        if (Gui.widgetCount > 1) {
            if (Gui.widgets[1].selectionChanged
                    && (Gui.widgets[0].selection != 6 && Gui.widgets[0].selection != 7)) {
                int selected = Gui.widgets[Gui.widgetCount - 1].selection;
                Gui.setSoftKeys(ItemData.listItems[selected] == Player.equipped[ItemData.listCategory] ? 177
                        : (Player.canEquip(Player.inventory[ItemData.listItems[selected]]) ? 176 : 154), 136);
            }
        } else {
            Gui.setSoftKeys(154, 136);
        }

        if (Gui.isKeyPressed(2L, 2L) && Gui.widgetCount > 1 && ItemData.listCount > 0) {
            lastSelection = Gui.widgets[1].selection;
            clearPendingChoice();

            if (Gui.widgets[0].selection == 6) {
                ItemData.inspectedResource = ItemData.listItems[Gui.widgets[1].selection];
            } else if (Gui.widgets[0].selection == 7) {
                ItemData.inspectedEntry = ItemData.listItems[Gui.widgets[1].selection];
            } else {
                ItemData.inspectedItem = Player.inventory[ItemData.listItems[Gui.widgets[1].selection]];
            }

            Gui.pushState(59);
            Gui.repaintFlags |= 0xffffffff;
        }
        if (Gui.isKeyPressed(8192L, 8192L)) {
            if (Player.unsaved) {
                Player.unsaved = false;
                Player.save(Player.currentSlot, Gui.sessionActive);
            }
            Gui.sprites[50] = null;
            Gui.changeState(2);
        }
    }

    private static void clearPendingChoice() {
        ItemData.inspectedItem = -1;
        ItemData.inspectedResource = -1;
        ItemData.inspectedEntry = -1;
        Notes.layoutDone = false;
    }

    public static void refreshInventory() {
        int oldSelection = 0;
        if (Gui.widgetCount > 1) {
            oldSelection = Gui.widgets[1].selection;
        }
        Gui.widgetCount = 1;
        lastSelection = oldSelection;
        setupSkillMenu(Gui.widgets[0].selection);
    }

    public static void drawTip(Graphics g) {
        Gui.drawScreen(g, 0, 175);

        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].draw(g, 64);
        }

        if (Gui.repaintFlags != 0) {
            Text.drawGlyphs(g,
                    Text.toGlyphs(Text.getStringText(175) + ": " + Player.inventoryCount + "/" + 24),
                    64, 148 - (Text.lineHeight + 4) - 2 - Text.lineHeight, 17);
        }

        if (Gui.widgetCount > 1 && ItemData.listCount > 0) {
            Gui.drawSeparator(g, 0, 148 - (Text.lineHeight + 4) - 2, 128);
        }
    }

    public static void openCraftList() {
        ItemData.listFilter = 3;
        ItemData.detailScroll = 0;
        ItemData.buildList();
        Gui.pushState(55);
    }

    public static void initCraftList() {
        ItemData.listFilter = 3;
        ItemData.buildList();

        if (ItemData.listCount > 0) {
            Gui.setListBounds(0, 19, 128, 148 - (Text.lineHeight + 4) - 2 - 19 - 2);
            Gui.listType = 1;
            Gui.rowHeight = 16;
            Gui.itemCount = ItemData.listCount;
            Gui.itemIcons = new int[ItemData.listCount];
            Gui.itemMarks = new byte[ItemData.listCount];
            Gui.itemStyles = new int[ItemData.listCount];
            Gui.itemLabels = new String[Gui.itemCount];

            for (int i = 0; i < ItemData.listCount; i++) {
                int itemType = Player.inventory[ItemData.listItems[i]];
                Gui.itemMarks[i] = ItemData.isAvailable(itemType, true) ? (byte) 0 : (byte) 2;
                Gui.itemLabels[i] = ItemData.getItemName(itemType);
                Gui.itemStyles[i] = 77;
            }

            Gui.addWidget();
            // A lastIndex of -1 means nothing was chosen yet, so the first row is selected.
            if (ItemData.lastIndex == -1) {
                ItemData.lastIndex = 0;
            }
            if (Gui.widgetCount > 0) {
                Gui.widgets[0].select(ItemData.lastIndex);
            } else {
                Gui.setSoftKeys(154, 136);
                return;
            }
        }
        Gui.setSoftKeys(ItemData.listCount > 0 ? (Gui.itemMarks[Gui.widgets[0].selection] == 0 ? 320 : 264)
                : 154, 136);
    }

    public static void initCraftDetails() {
        showDetails = false;

        // Upgrade rows exist only below tier 4, and only when some resource requirement is
        // positive. Otherwise drawCraftDetails shows text 503 instead of the table.
        int itemType = Player.inventory[ItemData.lastIndex];
        int typeIndex = ItemData.getTypeIndex(itemType);
        int tier = ItemData.getTier(itemType);

        if (tier < 4) {
            for (int i = 0; i < 10; i++) {
                if (ItemData.requirements[typeIndex][i] > 0) {
                    showDetails = true;
                }
            }
        }

        Gui.setSoftKeys(ItemData.isAvailable(Player.inventory[ItemData.lastIndex], true) ? 320 : 154, 136);

        if (showDetails) {
            Gui.setListBounds(0, 19, 128, 15);
            Gui.listType = 1;
            Gui.rowHeight = 16;
            Gui.tableLayout = true;
            Gui.focused = false;
            Gui.columnCount = 2;
            Gui.itemCount = 2;
            Gui.itemLabels = new String[Gui.itemCount];
            Gui.columnWeights = new int[Gui.columnCount];
            Gui.columnWeights[0] = 10;
            Gui.columnWeights[1] = 10;
            Gui.itemLabels[0] = Text.getStringText(351) + " ";
            Gui.itemLabels[1] = Text.getStringText(350) + " ";
            Gui.addWidget();

            Gui.setListBounds(0, 34, 128, 148 - (Text.lineHeight + 4) - 4 - 34);
            Gui.listType = 1;
            Gui.rowHeight = 16;
            Gui.tableLayout = true;
            Gui.focused = true;
            Gui.columnCount = 3;
            Gui.itemCount = 0;
            // There are at most 10 requirement rows plus one gold row, so 11 rows of 3 cells.
            Gui.itemLabels = new String[11 * Gui.columnCount];
            Gui.itemIcons = new int[11];
            Gui.columnWeights = new int[Gui.columnCount];
            Gui.columnWeights[0] = 6;
            Gui.columnWeights[1] = 10;
            Gui.columnWeights[2] = 10;
            Gui.columnWidths = new int[Gui.columnCount];
            Gui.columnWidths[0] = -1;
            Gui.columnWidths[1] = -1;
            Gui.columnWidths[2] = Text.getTextWidth(350) + 1;
            Gui.cellHighlights = new int[6 * Gui.columnCount];
            int total = 0;

            if (tier < 4) {
                for (int i = 0; i < 10; i++) {
                    if (ItemData.requirements[typeIndex][i] > 0) {
                        Gui.itemIcons[Gui.itemCount / Gui.columnCount] = i + 3;
                        Gui.cellHighlights[Gui.itemCount] = -1;
                        Gui.itemLabels[Gui.itemCount++] = Text.getStringText(809 + i);
                        // The cost is the next tier's base times the requirement, and resource
                        // indexes above 6 cost five times as much. The gold part adds amount *
                        // 100. For example, a base of 3, index 8 and a requirement of 2 give 30,
                        // which adds 3000 gold.
                        int amount = ItemData.tierCosts[tier + 1] * (i > 6 ? 5 : 1) * ItemData.requirements[typeIndex][i];
                        Gui.cellHighlights[Gui.itemCount] = -1;
                        Gui.itemLabels[Gui.itemCount++] = "" + amount + " ";
                        // The have cell is highlighted with 1 when it is short of what is needed.
                        Gui.cellHighlights[Gui.itemCount] = amount > Player.resources[i] ? 1 : -1;
                        Gui.itemLabels[Gui.itemCount++] = "" + Player.resources[i] + " ";
                        total += amount * 100;
                    }
                }
            }
            // The final row is the gold total against the player's gold.
            Gui.itemIcons[Gui.itemCount / Gui.columnCount] = 0;
            Gui.cellHighlights[Gui.itemCount] = -1;
            Gui.itemLabels[Gui.itemCount++] = Text.getStringText(230);
            Gui.cellHighlights[Gui.itemCount] = -1;
            Gui.itemLabels[Gui.itemCount++] = "" + total + " ";
            Gui.cellHighlights[Gui.itemCount] = Player.gold[Player.currentSlot] < total ? 1 : -1;
            Gui.itemLabels[Gui.itemCount++] = "" + Player.gold[Player.currentSlot] + " ";

            Gui.addWidget();
        }
    }

    public static void drawCraftPreview(Graphics g) {
        Gui.drawScreen(g, 0, 412);
        int itemType = Player.inventory[ItemData.lastIndex];

        int tier = ItemData.getTier(itemType);
        // At tier 4 there is no next tier, so -1 is passed as the item.
        int nextTierItem = tier < 4 ? ItemData.composeItem(ItemData.getTypeIndex(itemType),
                ItemData.getSubtype(itemType), tier + 1) : -1;
        ItemData.drawDetails(g, nextTierItem, 0, 19, 128, false, false, true, false);
    }

    public static void updateCraftList() {
        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].update();
        }

        if (Gui.widgetCount > 0 && Gui.widgets[0].selectionChanged) {
            Gui.setSoftKeys(ItemData.listCount > 0 ? (Gui.itemMarks[Gui.widgets[0].selection] == 0 ? 320
                    : 264) : 154, 136);
        }

        if (Gui.isKeyPressed(2L, 2L) && ItemData.listCount > 0) {
            Notes.layoutDone = false;

            clearPendingChoice();

            // lastIndex stores the list row, which initCraftList uses to restore the selection.
            ItemData.lastIndex = Gui.widgets[0].selection;
            ItemData.inspectedItem = Player.inventory[ItemData.listItems[Gui.widgets[0].selection]];

            Gui.pushState(59);
        }

        if (Gui.isKeyPressed(8192L, 8192L)) {
            Gui.changeState(2);
        }
    }

    public static void updateCraftDetails() {
        if (Gui.isKeyPressed(8192L, 8192L)) {
            Gui.changeState(2);
        }
        if (!showDetails) {
            return;
        }

        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].update();
        }
        if (Gui.isKeyPressed(20512L, 20512L) && ItemData.isAvailable(Player.inventory[ItemData.lastIndex], true)) {
            Gui.changeState(73);
        }

        if (Gui.isKeyPressed(2L, 2L)) {
            Notes.layoutDone = false;
            Gui.pushState(65);
            Gui.repaintFlags |= 0xffffffff;
        }
    }

    public static void drawCraftList(Graphics g) {
        Gui.drawScreen(g, 0, 331);

        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].draw(g, 64);
        }

        if (ItemData.listCount > 0) {
            Gui.drawSeparator(g, 0, 148 - (Text.lineHeight + 4) - 2, 128);
        }
    }

    public static void drawCraftDetails(Graphics g) {
        if (showDetails) {
            Gui.drawScreen(g, 0, 331);

            for (int i = 0; i < Gui.widgetCount; i++) {
                Gui.widgets[i].draw(g, 64);
            }

            Gui.drawSeparator(g, 0, 148 - (Text.lineHeight + 4) - 2, 128);
        } else {
            Gui.drawScreen(g, 0, 502);

            int index = 503;
            Text.drawTextBlock(g, index, 2, 21, 124, Text.getLineCount(index, 124) * Text.lineHeight, 0, 17);
        }
    }

    public static void initLevelUp() {
        Text.setParameter(14, "" + Player.levels[Player.currentSlot]);
        Text.setParameter(15, "" + Player.classValues[Player.classes[Player.currentSlot]]);
        Gui.repaintFlags |= 0xffffffff;
        Gui.setSoftKeys(153, 154);
    }

    /**
     * The first table shows the attribute as now/next. The second lists each value this attribute
     * affects.
     */
    public static void initAttributePreview() {
        Gui.setListBounds(0, 19 + Text.lineHeight, 128, 15);

        Gui.listType = 1;
        Gui.rowHeight = 16;
        Gui.tableLayout = true;
        Gui.focused = false;
        Gui.columnCount = 1;
        Gui.itemCount = 0;
        Gui.itemLabels = new String[Gui.columnCount];

        Gui.columnWeights = new int[Gui.columnCount];
        Gui.columnWeights[0] = 10;
        Gui.columnWidths = new int[Gui.columnCount];
        Gui.columnWidths[0] = -1;

        int level = Player.getAttribute(currentTab);
        Gui.itemLabels[Gui.itemCount++] = "" + level + "/" + (level + 1) + " ";

        Gui.addWidget();

        Gui.setListBounds(0, 51, 128, 95);
        Gui.listType = 1;
        Gui.rowHeight = 16;
        Gui.tableLayout = true;
        Gui.columnCount = 2;
        Gui.itemCount = 0;
        Gui.columnWeights = new int[Gui.columnCount];
        Gui.columnWeights[0] = 6;
        Gui.columnWeights[1] = 10;
        Gui.columnWidths = new int[Gui.columnCount];
        Gui.columnWidths[0] = -1;
        Gui.columnWidths[1] = Text.getStringWidth("+99/+99 ");
        Gui.itemLabels = new String[25];

        // Each value is shown as now/after one more point in the selected attribute
        int before;
        int after;
        switch (currentTab) {
            case 0:
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(333);
                before = Player.getDamageBonus(0);
                // Each after value is computed by raising the attribute by one, reading the value,
                // and lowering it again. Every increment must be paired with its decrement, or the
                // preview would change the player's stats.
                Player.attributes[0]++;
                after = Player.getDamageBonus(0);
                Player.attributes[0]--;
                Gui.itemLabels[Gui.itemCount++] = "+" + before + "/+" + after + " ";
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(334);
                before = Player.getHitBonus(0);
                Player.attributes[0]++;
                after = Player.getHitBonus(0);
                Player.attributes[0]--;
                Gui.itemLabels[Gui.itemCount++] = "+" + before + "/+" + after + " ";
                break;
            case 1: {
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(336);
                int base = Player.getAttribute(1);
                Gui.itemLabels[Gui.itemCount++] = "+" + base + "/+" + (base + 1) + " ";
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(337);
                before = Player.getDefenseBonus(0);
                Player.attributes[1]++;
                after = Player.getDefenseBonus(0);
                Player.attributes[1]--;
                Gui.itemLabels[Gui.itemCount++] = "+" + before + "/+" + after + " ";
                break;
            }
            case 2:
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(380);
                before = Player.getManaBonus(0);
                Player.attributes[2]++;
                after = Player.getManaBonus(0);
                Player.attributes[2]--;
                Gui.itemLabels[Gui.itemCount++] = "+" + before + "/+" + after + " ";
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(338);
                before = Player.getSpellPower();
                Player.attributes[2]++;
                after = Player.getSpellPower();
                Player.attributes[2]--;
                Gui.itemLabels[Gui.itemCount++] = "+" + before + "/+" + after + " ";
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(339);
                before = Player.getSpellCost();
                Player.attributes[2]++;
                after = Player.getSpellCost();
                Player.attributes[2]--;
                Gui.itemLabels[Gui.itemCount++] = "+" + before + "/+" + after + " ";
                break;
            case 3:
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(340);
                before = Player.getCriticalBonus(0);
                Player.attributes[3]++;
                after = Player.getCriticalBonus(0);
                Player.attributes[3]--;
                Gui.itemLabels[Gui.itemCount++] = "+" + before + "/+" + after + " ";
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(341);
                before = Player.getDodgeFor(Player.getAttribute(3));
                Player.attributes[3]++;
                after = Player.getDodgeFor(Player.getAttribute(3));
                Player.attributes[3]--;
                Gui.itemLabels[Gui.itemCount++] = "+" + before + "/+" + after + " ";
                break;
            case 4:
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(343);
                before = Player.getStealthBonus(0);
                Player.attributes[4]++;
                after = Player.getStealthBonus(0);
                Player.attributes[4]--;
                Gui.itemLabels[Gui.itemCount++] = "+" + before + "/+" + after + " ";
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(342);
                before = Player.getLockBonus(0);
                Player.attributes[4]++;
                after = Player.getLockBonus(0);
                Player.attributes[4]--;
                Gui.itemLabels[Gui.itemCount++] = "+" + before + "/+" + after + " ";
                break;
            default:
                break;
        }

        // These three rows exist for every tab. The text ids step by currentTab from 269, 279 and
        // 285.
        Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(269 + currentTab);
        before = Player.getSkillBonus(0 + currentTab, 0);
        Player.attributes[0 + currentTab]++;
        after = Player.getSkillBonus(0 + currentTab, 0);
        Player.attributes[0 + currentTab]--;
        Gui.itemLabels[Gui.itemCount++] = "+" + before + "/+" + after + " ";
        Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(279 + currentTab);
        before = Player.getResistance(currentTab, 0);
        Player.attributes[0 + currentTab]++;
        after = Player.getResistance(currentTab, 0);
        Player.attributes[0 + currentTab]--;
        Gui.itemLabels[Gui.itemCount++] = "+" + before + "/+" + after + " ";
        Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(285 + currentTab);
        before = Player.getGrowth(currentTab);
        Player.attributes[0 + currentTab]++;
        after = Player.getGrowth(currentTab);
        Player.attributes[0 + currentTab]--;
        Gui.itemLabels[Gui.itemCount++] = "+" + before + "/+" + after + " ";
        Gui.itemIcons = null;

        Gui.addWidget();
        Gui.setSoftKeys(154, 136);
        Gui.repaintFlags |= 0xffffffff;
    }

    public static void initAttributeChoice() {
        Gui.setListBounds(0, 17 + Text.lineHeight + 2, 128,
                148 - (Text.lineHeight + 4) - 2 - (17 + Text.lineHeight + 2) - 2);
        Gui.listType = 1;
        Gui.rowHeight = 16;
        currentTab = 0;
        Gui.itemIcons = null;

        Gui.itemStyles = new int[5];
        Gui.itemLabels = new String[5];

        // itemCount is used as the write index from the value it already has, so the caller must
        // leave it at 0.
        for (int i = 0; i < 5; i++) {
            Gui.itemLabels[Gui.itemCount] = "+1 " + Text.getStringText(162 + i);
            Gui.itemStyles[Gui.itemCount] = 34;
            Gui.itemCount++;
        }

        Gui.addWidget();
        Gui.setSoftKeys(135, 154);
        Gui.repaintFlags |= 0xffffffff;
    }

    public static void updateAttributeChoice() {
        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[i].update() == -3) {
                return;
            }
        }

        // The selected row index serves as the attribute index used by the preview screen.
        currentTab = Gui.widgets[0].selection;

        if (Gui.isKeyPressed(2L, 2L)) {
            Gui.pushState(58);
        }
    }

    public static void updateAttributePreview() {
        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[i].update() == -3) {
                return;
            }
        }

        if (Gui.isKeyPressed(8192L, 8192L)) {
            Gui.changeState(2);
        }
    }

    public static void drawSlotCount(Graphics g) {
        Gui.drawScreen(g, 0, 397);

        int valueX = 128 - Text.getTextWidth(348) - Text.getStringWidth("/ ");
        Gui.drawBoxedString(g, valueX, 19, Text.getTextWidth(348) + Text.getStringWidth("/ "), Text.lineHeight,
                "/" + Text.getStringText(348) + " ", 4);
        int labelX = valueX - Text.getTextWidth(347);
        Gui.drawBoxedString(g, labelX, 19, Text.getTextWidth(347), Text.lineHeight,
                Text.getStringText(347), 4);
        Gui.drawBoxedString(g, 0, 19, labelX, Text.lineHeight,
                " " + Text.getStringText(162 + currentTab), 4);

        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].draw(g, 64);
        }
    }

    public static void initNoteText() {
        Gui.createTextBox(0, 17 + (Text.lineHeight + 6) + 3 + 20 + 3, 128,
                148 - (17 + (Text.lineHeight + 6) + 3 + 20 + 3), Notes.getTextId(Player.activeNote), 20);
    }

    public static void updateNoteText() {
        Gui.updateTextBox();
        if (Gui.isKeyPressed(20512L, 20512L)) {
            Gui.pushState(50);
        }
    }

    public static void drawCounter(Graphics g) {
        Gui.drawScreen(g, 0, 222);

        Text.setColor(0);
        Text.setStyle(0);

        String title = Notes.getTitle(Player.activeNote);

        Gui.drawWrappedText(g, 0, 17, 128, Text.getLineCount(311, 128) * Text.lineHeight, 311, 17);
        Text.setColor(0);
        Text.setStyle(0);
        if (Gui.repaintFlags != 0) {
            Draw.drawPanel(g, 2, 0, 17 + (Text.lineHeight + 6) + 3, 128, 20, 6703947, 12, true, null, 20);
            Gui.drawString(g, 128 - Text.getStringWidth(title) >> 1, 17 + (Text.lineHeight + 6) + 3 + 4, title);
        }

        Gui.drawTextBox(g);
    }

    public static void drawNoteList(Graphics g) {
        Gui.drawScreen(g, 0, 222);

        Text.setColor(0);
        Text.setStyle(0);

        int index = 224;
        Gui.drawWrappedText(g, 0, 17, 128, Text.getLineCount(index, 128) * Text.lineHeight, index, 17);

        Gui.widgets[0].draw(g, 64);
        Gui.drawSeparator(g, 0, 148 - (Text.lineHeight + 4) - 2, 128);
    }

    public static void updateNotePrompt() {
        if (Gui.isKeyPressed(20512L, 20512L)) {
            if (Player.activeNote != -1) {
                Gui.pushState(57);
                Gui.repaintFlags |= 0xffffffff;
            } else {
                Gui.pushState(50);
            }
        }
    }

    public static void drawNotePrompt(Graphics g) {
        Gui.drawScreen(g, 0, 222);

        Text.setColor(0);
        Text.setStyle(0);

        // Addition binds tighter than >>, so the panel height is halved before centring on y = 80.
        // For example, 2 lines of 10 give 80 - 12 = 68.
        int centeredY = 80 - (Text.getLineCount(223, 108) * Text.lineHeight + 4 >> 1);
        Draw.drawPanel(g, 2, 8, centeredY, 112, Text.getLineCount(223, 108) * Text.lineHeight + 4, 0, 0, false,
                Text.getGlyphs(223), 20);
    }

    private static void setupSkillList() {
        entryLabels = null;
        // Entry layout: resource rows come first, at 0 to resources - 1, and item rows follow.
        entryCount = Game.containers[Game.currentContainer][1] + Game.containers[Game.currentContainer][2];
        entryValues = new int[entryCount];
        entryLabels = new String[entryCount];
        // entryCounts covers only the resource rows. Item rows carry no stack count, so index it
        // only below the resource count.
        entryCounts = new int[Game.containers[Game.currentContainer][1]];
    }

    /**
     * A return value of false means the value was already present. In that case the earlier row's
     * count grows by one and the container's resource count drops by one, so the duplicate roll is
     * folded into that row and gets no row of its own.
     */
    private static boolean hasDuplicate(int skillValue, int count) {
        for (int i = 0; i < count; i++) {
            if (entryValues[i] == skillValue) {
                Game.containers[Game.currentContainer][1]--;
                entryCounts[i]++;
                return false;
            }
        }
        return true;
    }

    private static void buildFilteredList() {
        setupSkillList();
        int limit = Game.containers[Game.currentContainer][1];
        int slot = 0;
        // Rows below the container's resource count are rolled resources and the rest are rolled
        // items. A merged duplicate skips slot++, so the rows written can be fewer than
        // entryCount.
        for (int i = 0; i < entryCount; i++) {
            if (i < limit) {
                int skillValue = ItemData.rollResource();
                if (!hasDuplicate(skillValue, i)) {
                    continue;
                }
                entryLabels[slot] = Text.getStringText(809 + skillValue);
                entryValues[slot] = skillValue;
                entryCounts[slot] = 1;
            } else {
                int itemId = ItemData.rollItemForLevel(Player.levels[Player.currentSlot]);
                String label = ItemData.getItemName(itemId);
                entryLabels[slot] = label;
                entryValues[slot] = itemId;
            }
            slot++;
        }
        // entryCount is recomputed after rolling because hasDuplicate may have lowered the
        // resource count. For example, 3 resources plus 2 items, with one duplicate roll, ends
        // with 2 + 2 = 4 entries.
        entryCount = Game.containers[Game.currentContainer][1] + Game.containers[Game.currentContainer][2];
    }

    /**
     * This is the same list builder as setupList, but it counts resource rows with the container's
     * value and calls showBattleBar for the soft keys.
     */
    public static void setupListWithCounts(byte mode) {
        newEntryCount = 0;
        Gui.widgetCount = 1;
        Gui.setListBounds(0, 34, 128, 148 - (Text.lineHeight + 4) - 2 - 2 - 34 - Text.lineHeight);
        Gui.rowHeight = 16;

        if (mode == 3) {
            Gui.listType = 1;
            Gui.columnCount = 2;
            ItemData.listFilter = mode;
            ItemData.buildList();
            int[] sellIds = new int[ItemData.listCount];
            for (int i = 0; i < ItemData.listCount; i++) {
                sellIds[i] = ItemData.listItems[i];
            }
            newEntryCount = ItemData.listCount;
            ItemData.listFilter = 0;
            ItemData.listCategory = 6;
            ItemData.buildList();

            Gui.itemCount = (newEntryCount + ItemData.listCount) * Gui.columnCount;
            Gui.itemLabels = new String[Gui.itemCount];
            Gui.itemIcons = new int[Gui.itemCount >> 1];
            Gui.itemMarks = new byte[Gui.itemCount >> 1];
            Gui.itemInfoTypes = new int[Gui.itemCount >> 1];
            Gui.itemIds = new int[Gui.itemCount >> 1];
            Gui.itemFlags = new boolean[Gui.itemCount >> 1];

            int labelIndex = 0;
            for (int i = 0; i < newEntryCount; i++) {
                int invIndex = Player.inventory[sellIds[i]];
                Gui.itemLabels[labelIndex] = ItemData.getItemName(invIndex);
                Gui.itemLabels[labelIndex + 1] = " ";
                labelIndex += 2;

                int itemType = sellIds[i];
                Gui.itemMarks[i] = itemType != Player.equipped[0] && itemType != Player.equipped[1]
                        && itemType != Player.equipped[2] && itemType != Player.equipped[3]
                        && itemType != Player.equipped[4] && itemType != Player.equipped[5] ? (byte) 0
                        : (byte) 1;
                Gui.itemInfoTypes[i] = 0;
                Gui.itemIds[i] = invIndex;
                Gui.itemFlags[i] = false;
            }

            labelIndex = 0;
            for (int i = 0; i < ItemData.listCount; i++) {
                byte itemCode = ItemData.listItems[i];
                Gui.itemLabels[newEntryCount * Gui.columnCount + labelIndex] = Text.getStringText(809 + itemCode);
                Gui.itemLabels[newEntryCount * Gui.columnCount + labelIndex + 1] = "" + Player.resources[itemCode];
                labelIndex += 2;

                Gui.itemMarks[newEntryCount + i] = 0;
                Gui.itemInfoTypes[newEntryCount + i] = 0;
                Gui.itemIds[newEntryCount + i] = itemCode;
                Gui.itemFlags[newEntryCount + i] = false;
            }
        } else if (entryCount > 0) {
            Gui.listType = 1;
            Gui.columnCount = 2;
            Gui.itemCount = Gui.columnCount * entryCount;
            Gui.itemIcons = new int[Gui.itemCount >> 1];
            Gui.itemLabels = new String[Gui.itemCount];

            int labelIndex = 0;
            for (int i = 0; i < entryCount; i++) {
                Gui.itemLabels[labelIndex] = entryLabels[i];
                // Count cells are shown only for the container's resource rows.
                Gui.itemLabels[labelIndex + 1] = (i < Game.containers[Game.currentContainer][1])
                        ? "" + entryCounts[i] + " " : "";
                labelIndex += 2;
            }
        }

        Gui.addWidget();
        showBattleBar();
    }

    public static void setBottomListBounds() {
        Gui.setListBounds(0, 114, 128, 32);
    }

    public static void initLoot() {
        Gui.loadSprite(50);
        Gui.setListBounds(0, 17, 128, 15);
        Gui.listType = 3;
        Gui.itemCount = 2;
        Gui.itemHints = new int[Gui.itemCount];
        Gui.itemLabels = new String[Gui.itemCount];
        Gui.itemLabels[0] = Text.getStringText(344);
        Gui.itemHints[0] = 107;
        Gui.itemLabels[1] = Player.names[Player.currentSlot];
        Gui.itemHints[1] = 108;
        Gui.addWidget();

        if (firstRun) {
            buildFilteredList();
            firstRun = false;
        }
        setupListWithCounts((byte) 0);
        showBattleBar();
    }

    /**
     * This mirrors takeFromStorage, but the counts are the container's. Resource rows are those
     * below containers[..][1], and containers[..][2] counts the item rows.
     */
    public static void takeFromLoot() {
        int selected = Gui.widgets[1].selection;

        if (selected < Game.containers[Game.currentContainer][1]) {
            Player.addResource(entryValues[selected],
                    (entryCounts[selected] > 1) ? entryCounts[selected] : 1);
            Game.containers[Game.currentContainer][1]--;
        } else if (Player.inventoryCount < 24) {
            Player.addItem(entryValues[selected]);
            Game.containers[Game.currentContainer][2]--;
        } else {
            return;
        }

        entryCount--;
        for (int i = selected; i < entryCount; i++) {
            if (i < Game.containers[Game.currentContainer][1]) {
                entryCounts[i] = entryCounts[i + 1];
            }
            entryValues[i] = entryValues[i + 1];
            entryLabels[i] = entryLabels[i + 1];
        }
        setupListWithCounts((byte) 0);
    }

    /**
     * This mirrors putIntoStorage, but keeps the container's resource count in containers[..][1]
     * and its item count in containers[..][2], so both stay equal to the row layout.
     */
    public static void putIntoLoot() {
        int selected = Gui.widgets[1].selection;

        if (selected > Player.inventoryCount - 1) {
            boolean found = false;
            byte itemCode = ItemData.listItems[selected - Player.inventoryCount];

            for (int i = 0; i < Game.containers[Game.currentContainer][1]; i++) {
                if (entryValues[i] == itemCode) {
                    found = true;
                    entryCounts[i] += Player.resources[itemCode];
                    break;
                }
            }

            if (!found) {
                Game.containers[Game.currentContainer][1]++;
                entryCount++;
                int[] newValues = new int[entryCount];
                String[] newLabels = new String[entryCount];
                int[] newCounts = new int[Game.containers[Game.currentContainer][1]];

                for (int i = 0; i < Game.containers[Game.currentContainer][1] - 1; i++) {
                    newValues[i] = entryValues[i];
                    newLabels[i] = entryLabels[i];
                    newCounts[i] = entryCounts[i];
                }

                // New resource rows take the last resource index, and item rows shift down one.
                newValues[Game.containers[Game.currentContainer][1] - 1] = itemCode;
                newLabels[Game.containers[Game.currentContainer][1] - 1] = ItemData.truncate(
                        Text.getStringText(809 + itemCode), 110);
                newCounts[Game.containers[Game.currentContainer][1] - 1] = Player.resources[itemCode];

                for (int i = Game.containers[Game.currentContainer][1]; i < entryCount; i++) {
                    newValues[i] = entryValues[i - 1];
                    newLabels[i] = entryLabels[i - 1];
                }

                entryValues = newValues;
                entryLabels = newLabels;
                entryCounts = newCounts;
            }

            Player.resources[itemCode] = 0;
        } else {
            Game.containers[Game.currentContainer][2]++;
            entryCount++;
            int[] newValues = new int[entryCount];
            String[] newLabels = new String[entryCount];

            for (int i = 0; i < entryCount - 1; i++) {
                newValues[i] = entryValues[i];
                entryValues[i] = Player.inventory[selected];
                newLabels[i] = entryLabels[i];
            }

            entryValues = newValues;
            entryValues[entryCount - 1] = Player.inventory[selected];
            entryLabels = newLabels;
            entryLabels[entryCount - 1] = ItemData.getItemName(Player.inventory[selected]);
            Player.removeInventoryItem(selected);
        }

        setupListWithCounts((byte) 3);
    }

    public static void updateFirstWidget() {
        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[0].update() == -3) {
                return;
            }
        }
    }

    public static void drawInfoPage(Graphics g) {
        Gui.widgetCenterX = 64;

        Gui.drawScreen(g, 0, 441);
        Text.setColor(0);
        Text.setStyle(0);

        int index = 440;
        Text.drawTextBlock(g, index, 2, 23, 124, Text.getLineCount(index, 124) * Text.lineHeight, 0, 20);
    }

    /**
     * This picks soft keys the same way as updateFooter, using the container's resource count in
     * place of ownedCount.
     */
    private static void showBattleBar() {
        if (Gui.widgetCount > 1) {
            int selected = Gui.widgets[1].selection;
            Gui.setSoftKeys(Gui.widgets[0].selection == 1 ? (Player.inventoryCount > 0 || ItemData.listCount > 0 ? 415
                    : 154)
                    : ((selected > Game.containers[Game.currentContainer][1] - 1)
                            ? (Player.inventoryCount < 24 ? 349 : 154)
                            : (Game.containers[Game.currentContainer][1] > 0 ? 349 : 154)), 438);
        } else {
            Gui.setSoftKeys(154, 438);
        }
    }

    public static void updateLoot() {
        for (int i = 0; i < Gui.widgetCount; i++) {
            int result = Gui.widgets[i].update();
            if (result == -3) {
                showBattleBar();
                return;
            }
            if (Gui.widgets[i].selectionChanged) {
                showBattleBar();
            }
        }

        if (Gui.isKeyPressed(2L, 2L) && Gui.widgetCount > 1) {
            clearPendingChoice();

            int selected = Gui.widgets[1].selection;

            if (Gui.widgets[0].selection == 1) {
                if (selected < Player.inventoryCount) {
                    ItemData.inspectedItem = Player.inventory[selected];
                } else {
                    // This uses the same n-th-positive-resource search as updateStorage.
                    int counter = 0;
                    int index;
                    for (index = 0; index < Player.resources.length
                            && (counter != selected - Player.inventoryCount || Player.resources[index] <= 0); index++) {
                        if (Player.resources[index] > 0) {
                            counter++;
                        }
                    }
                    ItemData.inspectedResource = index;
                }
            } else if (selected > Game.containers[Game.currentContainer][1] - 1) {
                ItemData.inspectedItem = entryValues[selected];
            } else {
                ItemData.inspectedResource = entryValues[selected];
            }

            Gui.pushState(59);
        }

        if (Gui.isKeyPressed(8192L, 8192L)) {
            if (Gui.sessionActive) {
                Progress.storeProgress();
                Player.save(Player.currentSlot, true);
            }
            // When nothing is left, the screen sprite is released and any active session is
            // closed.
            if (entryCount > 0) {
                Gui.pushState(69);
            } else {
                Gui.sprites[50] = null;
                if (Gui.sessionActive) {
                    Gui.closeSession();
                }
            }
        }

        if (Gui.isKeyPressed(20512L, 20512L)) {
            if (Gui.widgets[0].selection == 0) {
                if (entryCount > 0) {
                    Gui.changeState(76);
                }
            } else {
                Gui.changeState(78);
            }
            showBattleBar();
        }
    }

    public static void drawLoot(Graphics g) {
        Gui.drawScreen(g, 0, 344);

        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].draw(g, 64);
        }

        Text.drawGlyphs(g,
                Text.toGlyphs(Text.getStringText(175) + ": " + Player.inventoryCount + "/" + 24),
                64, 148 - (Text.lineHeight + 4) - 2 - Text.lineHeight, 17);
        if (Gui.widgetCount > 1) {
            Gui.drawSeparator(g, 0, 148 - (Text.lineHeight + 4) - 2, 128);
        }
    }

    public static void setupShopList(int filter) {
        Gui.setListBounds(0, 34, 128, 148 - (Text.lineHeight + 4) - 2 - Text.lineHeight - 34 - 5);
        Gui.widgetCount = 1;
        ItemData.listFilter = (byte) filter;
        ItemData.buildList();

        Gui.listType = 4;
        Gui.rowHeight = 16;
        Gui.itemCount = ItemData.listCount;
        Gui.itemIcons = new int[ItemData.listCount];
        Gui.itemStyles = new int[ItemData.listCount];
        Gui.itemInfoTypes = new int[ItemData.listCount];
        Gui.itemIds = new int[ItemData.listCount];
        Gui.itemFlags = new boolean[ItemData.listCount];
        Gui.itemMarks = new byte[ItemData.listCount];
        Gui.itemLabels = new String[Gui.itemCount];

        for (int i = 0; i < ItemData.listCount; i++) {
            int entryValue;

            if (ItemData.listFilter == 2) {
                entryValue = ItemData.shopStock[ItemData.shopIndex][i];
                Gui.itemMarks[i] = Player.gold[Player.currentSlot] >= ItemData.getPrice(entryValue) ? (byte) 0
                        : (byte) 2;
                Gui.itemStyles[i] = 46;
            } else {
                entryValue = Player.inventory[ItemData.listItems[i]];
                int slotType = ItemData.getSlotType(Player.inventory[ItemData.listItems[i]]);
                // Items with slot type 50 or 51 count as equipped when they sit in slot 3 or slot
                // 2. Any other slot type is checked against its own slot.
                Gui.itemMarks[i] = slotType != 50 && slotType != 51 && ItemData.listItems[i] == Player.equipped[slotType]
                        || (slotType == 50 || slotType == 51)
                                && (ItemData.listItems[i] == Player.equipped[3]
                                        || ItemData.listItems[i] == Player.equipped[2]) ? (byte) 1
                        : (byte) 0;
                Gui.itemStyles[i] = 52;
            }
            Gui.itemInfoTypes[i] = 0;
            Gui.itemIds[i] = entryValue;
            Gui.itemFlags[i] = false;

            Gui.itemLabels[i] = ItemData.getItemName(entryValue);
        }

        Gui.addWidget();

        // The buy column restores the last buy position. Buy needs enough gold for the highlighted
        // stock item and fewer than 24 inventory items.
        int column = Gui.widgets[0].selection;
        if (Gui.widgetCount > 1) {
            if (column == 0) {
                Gui.widgets[1].select(pendingIndex);
            }

            Gui.setSoftKeys(column == 0
                    && Player.gold[Player.currentSlot] >= ItemData.getPrice(
                            ItemData.shopStock[ItemData.shopIndex][Gui.widgets[1].selection])
                    && Player.inventoryCount < 24 ? 244
                    : (column == 1 ? 178 : 154), 136);
        } else {
            Gui.setSoftKeys(154, 136);
        }
    }

    public static void initShop() {
        Gui.loadSprite(50);
        Gui.setListBounds(0, 19, 128, 15);
        Gui.listType = 3;
        Gui.itemCount = 2;
        Gui.itemHints = new int[Gui.itemCount];
        Gui.itemLabels = new String[Gui.itemCount];
        Gui.itemLabels[0] = Text.getStringText(388 + ItemData.shopTypes[ItemData.shopIndex]);
        Gui.itemHints[0] = 105;
        Gui.itemLabels[1] = Player.names[Player.currentSlot];
        Gui.itemHints[1] = 106;
        Gui.addWidget();

        setupShopList(2);
    }

    public static void updateShop() {
        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].update();
        }

        // Setting -1 after the empty-list soft keys makes this branch run once, and listCount > 0
        // checks stay false afterwards.
        if (ItemData.listCount > 0) {
            if (Gui.widgetCount > 1 && Gui.widgets[1].selectionChanged) {
                int column = Gui.widgets[0].selection;
                if (column == 0) {
                    pendingIndex = Gui.widgets[1].selection;
                }

                Gui.setSoftKeys(column == 0
                        && Player.gold[Player.currentSlot] >= ItemData.getPrice(
                                ItemData.shopStock[ItemData.shopIndex][Gui.widgets[1].selection])
                        && Player.inventoryCount < 24 ? 244
                        : (column == 1 ? 178 : 154), 136);
            }
        } else if (ItemData.listCount == 0) {
            Gui.setSoftKeys(154, 136);
            ItemData.listCount = -1;
        }

        if (Gui.isKeyPressed(2L, 2L) && ItemData.listCount > 0) {
            Notes.layoutDone = false;

            clearPendingChoice();

            // Shop stock ids are item ids, but sell-list entries are inventory indexes, so they
            // must go through Player.inventory.
            ItemData.inspectedItem = ItemData.listFilter == 2
                    ? (int) ItemData.shopStock[ItemData.shopIndex][Gui.widgets[1].selection]
                    : Player.inventory[ItemData.listItems[Gui.widgets[1].selection]];

            Gui.pushState(59);
        }

        if (Gui.isKeyPressed(8192L, 8192L)) {
            Gui.sprites[50] = null;
            Gui.changeState(2);
        }
    }

    public static void drawShop(Graphics g) {
        Gui.drawScreen(g, 0, 323);

        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].draw(g, 64);
        }

        Gui.drawStatIcon(g, 0, 1, 34 + (148 - (Text.lineHeight + 4) - 2 - Text.lineHeight - 34 - 5) + 2);
        Text.drawGlyphs(g, Text.toGlyphs("" + Player.gold[Player.currentSlot]), 14,
                34 + (148 - (Text.lineHeight + 4) - 2 - Text.lineHeight - 34 - 5) + 2, 20);
        Text.drawGlyphs(g,
                Text.toGlyphs(Text.getStringText(175) + ": " + Player.inventoryCount + "/" + 24),
                127, 34 + (148 - (Text.lineHeight + 4) - 2 - Text.lineHeight - 34 - 5) + 2, 24);

        if (ItemData.listCount > 0) {
            Gui.drawSeparator(g, 0, 148 - (Text.lineHeight + 4) - 2, 128);
        }
    }

    public static void initAttributeDetails() {
        Gui.setListBounds(0, 21 + Text.lineHeight + 2, 128, 146 - (21 + Text.lineHeight + 2));
        Gui.listType = 1;
        Gui.rowHeight = 16;
        Gui.tableLayout = true;
        Gui.columnCount = 2;
        Gui.itemCount = 0;
        Gui.itemLabels = new String[25];

        Gui.columnWeights = new int[Gui.columnCount];
        Gui.columnWeights[0] = 6;
        Gui.columnWeights[1] = 6;

        switch (menuMode) {
            case 0:
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(333);
                Gui.itemLabels[Gui.itemCount++] = "+" + Player.getDamageBonus(0);
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(334);
                Gui.itemLabels[Gui.itemCount++] = "+" + Player.getDodgeFor(Player.getAttribute(0));
                break;
            case 1:
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(336);
                Gui.itemLabels[Gui.itemCount++] = "+" + Player.getAttribute(1);
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(337);
                Gui.itemLabels[Gui.itemCount++] = "+" + Player.getDefenseBonus(0);
                break;
            case 2:
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(380);
                Gui.itemLabels[Gui.itemCount++] = "+" + Player.getManaBonus(0);
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(338);
                Gui.itemLabels[Gui.itemCount++] = "+" + Player.getSpellPower();
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(339);
                Gui.itemLabels[Gui.itemCount++] = "+" + Player.getSpellCost();
                break;
            case 3:
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(340);
                Gui.itemLabels[Gui.itemCount++] = "+" + Player.getCriticalBonus(0);
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(341);
                Gui.itemLabels[Gui.itemCount++] = "+" + Player.getDodgeFor(Player.getAttribute(3));
                break;
            case 4:
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(343);
                Gui.itemLabels[Gui.itemCount++] = "+" + Player.getStealthBonus(0);
                Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(342);
                Gui.itemLabels[Gui.itemCount++] = "+" + Player.getLockBonus(0);
                break;
            default:
                break;
        }

        // Like the preview, this shows current values only, with labels offset by menuMode.
        Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(269 + menuMode);
        Gui.itemLabels[Gui.itemCount++] = "+" + Player.getSkillBonus(0 + menuMode, 0);
        Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(279 + menuMode);
        Gui.itemLabels[Gui.itemCount++] = "+" + Player.getResistance(menuMode, 0);
        Gui.itemLabels[Gui.itemCount++] = "" + Text.getStringText(285 + menuMode);
        Gui.itemLabels[Gui.itemCount++] = " " + Player.getGrowthValue(menuMode, 0);
        Gui.itemIcons = null;

        Gui.addWidget();
        Gui.setSoftKeys(154, 136);
    }

    public static void updateAttributeDetails() {
        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[i].update() == -3) {
                return;
            }
        }

        if (Gui.isKeyPressed(8192L, 8192L)) {
            Gui.changeState(2);
        }
    }

    private static void resetPanelStyle() {
        Gui.setListBounds(0, 34, 128, 112);
        Gui.listType = 1;
        Gui.focused = true;
        Gui.tableLayout = true;
        Gui.rowHeight = 16;
        Gui.listTop = 34;
        Gui.listHeight = 112;
        Gui.scrollTarget = -1;
        Gui.itemIcons = null;
        Gui.columnCount = 2;
        Gui.widgetCount = 1;
    }

    public static void initStatusTabs() {
        Gui.setListBounds(0, 19, 128, 15);
        Gui.listType = 3;
        Gui.itemCount = 5;
        Gui.itemLabels = new String[Gui.itemCount];
        Gui.itemHints = new int[Gui.itemCount];

        Gui.itemLabels[0] = Text.getStringText(313);
        Gui.itemHints[0] = 92;
        Gui.itemLabels[1] = Text.getStringText(314);
        Gui.itemHints[1] = 93;
        Gui.itemLabels[2] = Text.getStringText(255);
        Gui.itemHints[2] = 94;
        Gui.itemLabels[3] = Text.getStringText(256);
        Gui.itemHints[3] = 95;
        Gui.itemLabels[4] = Text.getStringText(257);
        Gui.itemHints[4] = 96;
        Gui.addWidget();
        Gui.loadSprite(20);

        Gui.setSoftKeys(154, 136);
    }

    public static void resetWidgetCount() {
        Gui.widgetCount = 1;
    }

    public static void initAttributeTab() {
        resetPanelStyle();

        Gui.itemCount = 10;
        Gui.columnWeights = new int[2];
        Gui.columnWeights[0] = 6;
        Gui.columnWeights[1] = 10;
        Gui.itemIcons = null;
        Gui.tableLayout = false;
        Gui.focused = true;
        // This list is shorter than resetPanelStyle's 112 so it stops above the footer separator.
        Gui.listHeight = 148 - (Text.lineHeight + 4) - 2 - 2 - 34;
        menuMode = 0;

        Gui.itemLabels = new String[Gui.itemCount];
        for (int i = 0; i < 5; i++) {
            Gui.itemLabels[2 * i] = Text.getStringText(162 + i);
            Gui.itemLabels[2 * i + 1] = "" + Player.getAttribute(0 + i) + "  ";
        }

        Gui.addWidget();
    }

    public static void initSkillTab() {
        resetPanelStyle();

        Gui.itemCount = 12;
        Gui.tableLayout = true;
        Gui.itemIcons = null;

        Gui.itemLabels = new String[Gui.itemCount];
        for (int i = 0; i < 5; i++) {
            Gui.itemLabels[2 * i] = "" + Text.getStringText(269 + i);
            Gui.itemLabels[2 * i + 1] = "" + Player.getSkillBonus(0 + i, 0) + " ";
        }

        // The last pair is a summary row under the five per-attribute rows, with 12 cells in
        // total.
        Gui.itemLabels[10] = Text.getStringText(274);
        Gui.itemLabels[11] = "" + Player.getSkillTotal() + " ";
        Gui.addWidget();
    }

    public static void initResistTab() {
        resetPanelStyle();

        Gui.itemCount = 12;
        Gui.tableLayout = true;
        Gui.itemIcons = null;

        Gui.itemLabels = new String[Gui.itemCount];
        for (int i = 0; i < 5; i++) {
            Gui.itemLabels[2 * i] = Text.getStringText(279 + i);
            Gui.itemLabels[2 * i + 1] = "" + Player.getResistance(i, 0) + "  ";
        }

        Gui.itemLabels[10] = Text.getStringText(284);
        Gui.itemLabels[11] = "" + Player.getDefenseBonus(0) + " ";
        Gui.addWidget();
    }

    public static void initGrowthTab() {
        resetPanelStyle();

        Gui.itemCount = 10;
        Gui.tableLayout = true;
        Gui.itemIcons = null;

        Gui.itemLabels = new String[Gui.itemCount];
        for (int i = 0; i < 5; i++) {
            Gui.itemLabels[2 * i] = Text.getStringText(285 + i);
            Gui.itemLabels[2 * i + 1] = "" + Player.getGrowthValue(i, 0) + "  ";
        }
        Gui.addWidget();
    }

    public static void updateStatus() {
        if (Gui.tutorialShowing) {
            return;
        }

        if ((Player.tutorialFlags[Player.currentSlot] & 0x08) == 0) {
            Gui.showTutorial(1227);
            Gui.tutorialShowing = true;
            Player.tutorialFlags[Player.currentSlot] |= 0x08;
            Progress.saveFlags();
        }

        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[i].update() == -3) {
                return;
            }
        }
        if (Gui.isKeyPressed(8192L, 8192L)) {
            Gui.changeState(2);
        }

        // Only the attribute tab, tab 1, opens details, and its row is used as the attribute
        // index.
        if (Gui.widgets[0].selection == 1) {
            menuMode = Gui.widgets[1].selection;
            if (Gui.isKeyPressed(2L, 2L)) {
                Gui.pushState(62);
                Gui.repaintFlags |= 0xffffffff;
            }
        }
    }

    public static void drawStatus(Graphics g) {
        Gui.drawScreen(g, 0, 315);
        Text.setColor(0);
        Text.setStyle(0);

        Gui.widgets[0].draw(g, 64);

        if (Gui.widgets[0].selection == 0) {
            if (Gui.repaintFlags != 0) {
                Gui.drawGlyphLabel(g, Text.toGlyphs(Player.names[Player.currentSlot]), 3, 20, 0, 36, 64);
                Gui.drawLabel(g, Player.classNameIds[Player.classes[Player.currentSlot]], 57, 20, 64, 36, 64);

                int y = 36 + (Text.lineHeight + 4);
                Gui.drawPortrait(g, 3, y);
                Gui.drawStatIcon(g, 3, 57, y);
                Text.drawGlyphs(g,
                        Text.toGlyphs(" " + Text.getStringText(228) + ": " + Player.levels[Player.currentSlot]),
                        69, y + (12 - Text.lineHeight >> 1), 20);
                y += 14;

                int carryLimit = Player.getCarryLimit();
                int carried = Player.getCarriedWeight();
                Gui.drawStatIcon(g, 2, 57, y);

                Text.drawGlyphs(g,
                        Text.toGlyphs(" " + Text.getStringText(399) + ": " + carried
                                + ((carried > carryLimit) ? ("(-" + (carried - carryLimit) + ")") : "")),
                        69, y + (12 - Text.lineHeight >> 1), 20);
                y += 14;

                Gui.drawStatIcon(g, 1, 57, y);
                Text.drawGlyphs(g,
                        Text.toGlyphs(" " + Text.getStringText(400) + ": " + Player.experience[Player.currentSlot]),
                        69, y + (12 - Text.lineHeight >> 1), 20);
                y += 14;

                Gui.drawStatIcon(g, 0, 57, y);
                Text.drawGlyphs(g,
                        Text.toGlyphs(" " + Text.getStringText(230) + ": " + Player.gold[Player.currentSlot]),
                        69, y + (12 - Text.lineHeight >> 1), 20);
                y += 14;

                Gui.drawStatIcon(g, 4, 57, y);
                Text.drawGlyphs(g,
                        Text.toGlyphs(" " + Text.getStringText(401) + ": " + Player.getHitBonus(0)),
                        69, y + (12 - Text.lineHeight >> 1), 20);
                y += 14;

                Gui.drawStatIcon(g, 5, 57, y);
                Text.drawGlyphs(g,
                        Text.toGlyphs(" " + Text.getStringText(336) + ": " + Player.getArmor(0)),
                        69, y + (12 - Text.lineHeight >> 1), 20);
            }
        } else {
            Gui.widgets[1].draw(g, 64);
            if (Gui.widgets[0].selection == 1) {
                Gui.drawSeparator(g, 0, 148 - (Text.lineHeight + 4) - 2, 128);
            }
        }
    }

    public static void drawAttributeDetails(Graphics g) {
        Gui.drawScreen(g, 0, 397);

        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].draw(g, 64);
        }

        Text.setColor(0);
        Text.setStyle(0);
        Gui.drawLabel(g, 162 + menuMode, 5, 20, 0, 21, 64);
        Gui.drawGlyphLabel(g,
                Text.toGlyphs(Text.getStringText(347) + " " + Player.getAttribute(0 + menuMode)),
                123, 24, 64, 21, 64);
    }

    public static void initQuestList() {
        Gui.setListBounds(0, 38, 128, 106 - Text.lineHeight * 3);
        Gui.widgetCount = 1;
        Gui.listType = 1;
        Gui.rowHeight = 16;

        Gui.itemIds = new int[Progress.questCount];
        int slot = 0;
        Gui.itemLabels = new String[Progress.questCount];
        for (int i = 0; i < Progress.questCount; i++) {
            if (Progress.questActive[i]) {
                Gui.itemIds[slot] = 1573 + 42 * i;
                Gui.itemLabels[slot] = Text.getStringText(1573 + 42 * i);
                slot++;
            }
        }

        Gui.itemCount = slot;
        Gui.addWidget();
    }

    public static void initJournalList() {
        if (Progress.questCount == 0) {
            return;
        }

        Gui.setListBounds(0, 38, 128, 108);
        Gui.widgetCount = 1;
        Gui.listType = 1;
        Gui.rowHeight = 16;
        Gui.tableLayout = true;

        int slot = 0;
        Gui.itemLabels = new String[Progress.questCount];
        for (int i = 0; i < Progress.questCount; i++) {
            byte id = Progress.journalOrder[i];
            if (Progress.journalUnlocked[id]) {
                Gui.itemLabels[slot] = Text.getStringText(444 + id);
                slot++;
            }
        }
        Gui.itemCount = slot;
        Gui.addWidget();
    }

    public static void initJournal() {
        Gui.setListBounds(0, 21, 128, 15);
        Gui.listType = 3;
        Gui.itemCount = 2;
        Gui.itemHints = new int[2];
        Gui.itemLabels = new String[Gui.itemCount];
        Gui.itemLabels[0] = Text.getStringText(239);
        Gui.itemHints[0] = 97;
        Gui.itemLabels[1] = Text.getStringText(240);
        Gui.itemHints[1] = 98;
        Gui.addWidget();
        initQuestList();

        Gui.setSoftKeys(154, 136);
    }

    public static void updateJournal() {
        if (Gui.tutorialShowing) {
            return;
        }
        if ((Player.tutorialFlags[Player.currentSlot] & 0x1000) == 0) {
            Gui.showTutorial(1232);
            Gui.tutorialShowing = true;
            Player.tutorialFlags[Player.currentSlot] |= 0x1000;
            Progress.saveFlags();
        }
        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[i].update() == -3) {
                return;
            }
        }
        if (Gui.isKeyPressed(8192L, 8192L)) {
            Gui.changeState(2);
        }
    }

    public static void drawJournal(Graphics g) {
        Gui.drawScreen(g, 0, 157);
        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].draw(g, 64);
        }

        if (Gui.widgetCount > 1 && Gui.widgets[0].selection == 0 && Gui.repaintFlags != 0) {
            int selIndex = Gui.widgets[1].selection;

            // Quest text ids are spaced 42 apart starting at 1573
            int quest = (Gui.widgets[1].ids[selIndex] - 1573) / 42;
            short[] desc = Text.getGlyphs(Gui.widgets[1].ids[selIndex] + 4 + 6 * Progress.questStages[quest]);
            Draw.drawPanel(g, 2, 0, 38 + (106 - Text.lineHeight * 3) + 2, 128, Text.lineHeight * 3,
                    1380365, 15, true, desc, 20);
        }
    }

    public static void initNotes() {
        Game.showingDetail = false;

        Gui.setListBounds(0, 21, 128, 148 - (Text.lineHeight + 4) - 2 - 2 - 21);
        Gui.rowHeight = 16;
        Gui.listType = 4;

        Gui.itemIcons = new int[Player.noteCount];
        Gui.itemMarks = new byte[Player.noteCount];
        Gui.itemInfoTypes = new int[Player.noteCount];
        Gui.itemFlags = new boolean[Player.noteCount];
        Gui.itemIds = new int[Player.noteCount];
        Gui.itemStyles = new int[Player.noteCount];

        // Entry 0 is read directly, so noteCount must be at least 1.
        Notes.currentNote = Player.noteIds[0];

        Gui.itemLabels = new String[Player.noteCount];
        for (int i = 0; i < Player.noteCount; i++) {
            int note = Player.noteIds[i];
            Gui.itemLabels[Gui.itemCount] = Notes.getTitle(note);
            if (Player.noteMarked[i]) {
                Gui.itemMarks[Gui.itemCount] = 1;
            } else {
                Gui.itemMarks[Gui.itemCount] = 0;
            }
            Gui.itemIds[Gui.itemCount] = note;
            Gui.itemInfoTypes[Gui.itemCount] = 1;
            Gui.itemFlags[Gui.itemCount] = false;
            Gui.itemStyles[Gui.itemCount] = 80;

            Gui.itemCount++;
        }

        Gui.addWidget();
        // The left key offers unmark (177) for a marked note and mark (176) while fewer than 5 are
        // marked. Otherwise it is 154.
        Gui.setSoftKeys(Player.noteMarked[0] ? 177 : (Player.markedCount < 5 ? 176 : 154), 136);
    }

    public static void updateNotes() {
        if (Gui.tutorialShowing) {
            return;
        }

        // Back from an open note returns to the list and restores the list's soft keys. It leaves
        // the screen only when the list is showing.
        if (Gui.isKeyPressed(8192L, 8192L)) {
            if (Game.showingDetail) {
                Game.showingDetail = false;
                Gui.setSoftKeys(Player.noteMarked[Gui.getSelectedIndex()] ? 177
                        : (Player.markedCount < 5 ? 176 : 154), 136);
                Gui.redrawMode = 1;
                Gui.repaintFlags |= 0xffffffff;
                return;
            }
            if (Player.unsaved) {
                Player.unsaved = false;
                Player.save(Player.currentSlot, false);
            }
            Gui.changeState(2);
        }

        if (Game.showingDetail) {
            Gui.updateTextBox();
        } else {
            Gui.widgets[0].update();
            if (Gui.isKeyPressed(2L, 2L)) {
                Game.showingDetail = true;
                Notes.layoutDone = false;
                Gui.redrawMode = 1;
                Gui.repaintFlags |= 1;
                Gui.setSoftKeys(154, 136);
            } else if (Gui.widgets[0].selectionChanged) {
                Notes.currentNote = Player.noteIds[Gui.widgets[0].selection];
                Gui.setSoftKeys(Player.noteMarked[Gui.getSelectedIndex()] ? 177
                        : (Player.markedCount < 5 ? 176 : 154), 136);
            }
        }
    }

    private static void drawNote(Graphics g) {
        Gui.drawScreen(g, 0, 396);

        Text.setColor(0);
        Text.setStyle(0);

        Notes.drawNote(g, Notes.currentNote, 0, 0, 21, 128, 125);
    }

    public static void drawNotes(Graphics g) {
        if (!Game.showingDetail) {
            Gui.drawScreen(g, 0, 183);

            Gui.widgets[0].draw(g, 64);

            Gui.drawSeparator(g, 0, 148 - (Text.lineHeight + 4) - 2, 128);
        } else {
            drawNote(g);
        }
    }

    public static void initSlotSelection() {
        Player.currentSlot = 0;

        Gui.setListBounds(0, 19, 28, 14);
        Gui.listType = 2;
        Gui.itemCount = 3;
        Gui.itemHints = new int[3];
        Gui.itemStyles = new int[3];
        Gui.itemLabels = new String[Gui.itemCount];

        for (int i = 0; i < 3; i++) {
            Gui.itemLabels[i] = Text.getStringText(394) + (i + 1);
            Gui.itemHints[i] = 110;

            Gui.itemStyles[i] = Player.slotStates[i] == -1 ? 50 : 0;
        }
        Gui.addWidget();

        refreshRoster();
    }

    public static void refreshRoster() {
        Gui.widgetCount = 1;

        // Action buttons are added only for a used slot, where slotStates is not -1. widgetCount
        // then decides the left key.
        if (Player.slotStates[Player.currentSlot] != -1) {
            Gui.setListBounds(0, 35 + (37 + Text.lineHeight + 9), 128, 148 - (35 + (37 + Text.lineHeight + 9)));
            Gui.listType = 0;
            Gui.itemCount = 2;
            Gui.itemLabels = new String[Gui.itemCount];
            Gui.itemLabels[0] = Text.getStringText(153);
            Gui.itemLabels[1] = Text.getStringText(246);
            Gui.itemStyles = new int[2];
            Gui.itemStyles[0] = 55;
            Gui.itemStyles[1] = 49;
            Gui.addWidget();
        }

        Gui.setSoftKeys(Gui.widgetCount > 1 ? 135 : 247, 136);
    }

    public static void updateSlotSelection() {
        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[i].update() == -3) {
                return;
            }
        }
        if (Gui.isKeyPressed(8192L, 8192L)) {
            Gui.changeState(2);
        } else if (Gui.isKeyPressed(4096L, 4096L)) {
            // The confirm key goes on to creation (state 50) only from an empty slot.
            if (Player.slotStates[Player.currentSlot] == -1) {
                Gui.changeState(50);
            }
        }
    }

    public static void drawSlotSelection(Graphics g) {
        g.setClip(0, 0, 128, 160);
        Gui.drawScreen(g, 0, 262);

        Text.setColor(0);
        Text.setStyle(0);

        Gui.widgets[0].draw(g, 64);

        if (Player.slotStates[Player.currentSlot] != -1) {
            if (Gui.repaintFlags != 0) {
                Draw.drawPanel(g, 1, 2, 35, 124, 37 + Text.lineHeight + 9, 0, 15, false, null, 0);

                Gui.drawPortrait(g, 25, 38 + Text.lineHeight);
                Text.drawGlyphs(g, Text.toGlyphs("" + Player.names[Player.currentSlot]), 39, 38, 17);
                int y = 38 + Text.lineHeight + 37 - 6 - 33;
                Gui.drawStatIcon(g, 3, 74, y);
                Text.drawGlyphs(g, Text.toGlyphs("" + Player.levels[Player.currentSlot]), 88,
                        y + (12 - Text.lineHeight >> 1), 20);

                y += 14;

                Gui.drawStatIcon(g, 0, 74, y);
                Text.drawGlyphs(g, Text.toGlyphs("" + Player.gold[Player.currentSlot]), 88,
                        y + (12 - Text.lineHeight >> 1), 20);

                y += 14;

                int carryLimit = Player.carryLimits[Player.currentSlot];
                int carried = Player.carriedWeights[Player.currentSlot];

                Gui.drawStatIcon(g, 2, 74, y);
                Text.drawGlyphs(g,
                        Text.toGlyphs("" + carried
                                + ((carried > carryLimit) ? ("(-" + (carried - carryLimit) + ")") : "")),
                        88, y + (12 - Text.lineHeight >> 1), 20);
            }
            Gui.widgets[1].draw(g, Gui.widgetCenterX);
        }
    }

    public static void checkOverload() {
        int carryLimit = Player.carryLimits[Player.currentSlot];
        int excess = Player.carriedWeights[Player.currentSlot] - carryLimit;
        // Nothing is shown when the player is within the limit. The 129/130 choice is offered only
        // when gold is greater than the excess.
        if (excess <= 0) {
            return;
        }

        if (excess < Player.gold[Player.currentSlot]) {
            Gui.setSoftKeys(129, 130);
        } else {
            Gui.setSoftKeys(154, 438);
        }
    }

    public static void updateOverload() {
        if (Gui.isKeyPressed(4096L, 4096L)) {
            Player.restore();
            Gui.reloadState();
        }

        if (Gui.isKeyPressed(8192L, 8192L)) {
            Gui.changeState(2);
        }
    }

    public static void drawOverload(Graphics g) {
        Gui.drawScreen(g, 0, 321);

        int carryLimit = Player.carryLimits[Player.currentSlot];
        int carried = Player.carriedWeights[Player.currentSlot];
        int textId = 499;
        // The second warning text is used when the excess is more than the player's gold.
        if (carried - carryLimit > Player.gold[Player.currentSlot]) {
            textId = 500;
        }
        int warningLines = Text.getLineCount(textId, 124);

        Text.drawTextBlock(g, textId, 2, 80, 124, warningLines * Text.lineHeight, 0, 17);
        Text.drawGlyphs(g, Text.toGlyphs(Text.getStringText(501) + " " + (carried - carryLimit)), 64,
                80 + warningLines * Text.lineHeight + 2, 17);
    }

    public static void initSettingsMenu() {
        Gui.backgroundId = 46;
        Gui.setListBounds(0, 88, 128, 14);
        Gui.listType = 2;
        Gui.itemCount = 5;
        Gui.itemLabels = new String[Gui.itemCount];
        // Text 306 is skipped, so labels 304, 305, 307, 308 and 309 fill rows 0 to 4.
        for (int i = 0; i < 6; i++) {
            if (i != 2) {
                Gui.itemLabels[i > 2 ? (i - 1) : i] = Text.getStringText(304 + i);
            }
        }
        Gui.itemHints = new int[Gui.itemCount];
        for (int i = 0; i < Gui.itemCount; i++) {
            Gui.itemHints[i] = 111;
        }
        Gui.addWidget();
        Gui.widgets[Gui.widgetCount - 1].select(selectedSlot);

        Gui.setListBounds(0, 122, 128, 14);
        Gui.focused = false;
        Gui.listType = 2;
        Gui.itemCount = 5;
        Gui.itemLabels = new String[Gui.itemCount];
        Gui.itemLabels[0] = Text.getStringText(302);
        Gui.itemLabels[1] = Text.getStringText(298);
        Gui.itemLabels[2] = Text.getStringText(303);
        Gui.itemLabels[3] = Text.getStringText(299);
        Gui.itemLabels[4] = Text.getStringText(300);
        Gui.itemHints = new int[Gui.itemCount];
        for (int i = 0; i < Gui.itemCount; i++) {
            Gui.itemHints[i] = 91;
        }
        Gui.addWidget();
        // pageIndex starts at 1, but widget rows start at 0.
        Gui.widgets[Gui.widgetCount - 1].select(pageIndex - 1);

        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].width = 55;
        }
        Gui.setSoftKeys(293, 136);
    }

    public static void updateSettingsMenu() {
        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[i].update() == -3) {
                return;
            }
        }

        // Row 1 hides the second widget, so focus is not moved there.
        if (Gui.widgets[0].selection != 1) {
            if (Gui.isKeyPressed(262400L, 262160L)) {
                Gui.moveFocus(true);
            } else if (Gui.isKeyPressed(131076L, 131136L)) {
                Gui.moveFocus(false);
            }
        }

        if (Gui.isKeyPressed(8192L, 8192L)) {
            Gui.changeState(2);
        }

        if (Gui.isKeyPressed(20512L, 20512L)) {
            // The state number skips one after row 1, matching the skipped label. For example, row
            // 2 goes to state 59.
            Gui.changeState(56 + Gui.widgets[0].selection + (Gui.widgets[0].selection >= 2 ? 1 : 0));
        }
    }

    public static void drawSettingsMenu(Graphics g) {
        Gui.drawScreen(g, 0, 210);

        if (Gui.repaintFlags != 0) {
            int frame = 89 + Gui.widgets[0].selection;
            // The sprite frame skips one in the same way as the label list.
            if (Gui.widgets[0].selection >= 2) {
                frame++;
            }

            int frameHeight = Gui.sprites[20].getFrameHeight(frame);
            Gui.sprites[20].drawFrame(g, frame, 64, 21 + (frameHeight >> 1), 0);
            Draw.drawPanel(g, 1, 4, 17, 120, 56, 0, 15, false, null, 0);
        }

        Text.setColor(0);
        Text.setStyle(0);

        Gui.drawLabel(g, 325, 64, 1, 4, 88 - Text.lineHeight - 2, 121);

        if (Gui.widgets[0].selection != 1) {
            Gui.drawLabel(g, 297, 64, 1, 4, 122 - Text.lineHeight - 2, 121);
        }

        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[0].selection != 1 || i <= 0) {
                Gui.widgets[i].draw(g, Gui.widgetCenterX);
            }
        }
    }

    public static void drawSettingsPage(Graphics g) {
        Gui.drawScreen(g, 0, 398);

        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].draw(g, Gui.widgetCenterX);
        }

        Text.setColor(0);
        Text.setStyle(0);

        Draw.drawPanel(g, 2, 0, 17, 128, Text.lineHeight + 4, 6703947, 12, true,
                Text.getGlyphs(304 + selectedSlot), 3);
    }

    public static void initHelpPage() {
        Gui.setListBounds(0, 39 + Text.lineHeight, 128, 148 - (39 + Text.lineHeight));
    }

    public static void updateHelpPage() {
        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[i].update() == -3) {
                return;
            }
        }
    }

    public static void drawHelpPage(Graphics g) {
        Gui.redrawMode = 1;
        Gui.repaintFlags = -1;

        Gui.drawScreen(g, 0, 316);

        Text.setColor(0);
        Text.setStyle(0);

        Gui.drawTextPage(g, 0, 39, 128, 310);

        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].draw(g, 64);
        }
    }

    public static void initOptions() {
        Gui.setListBounds(0, 46, 128, 14);
        Gui.listType = 2;
        Gui.initialSelection = Gui.firstOption ? 0 : 1;
        Gui.itemCount = 2;
        Gui.itemLabels = new String[Gui.itemCount];
        Gui.itemHints = new int[Gui.itemCount];
        Gui.itemLabels[0] = Text.getStringText(147);
        Gui.itemHints[0] = 74;
        Gui.itemLabels[1] = Text.getStringText(148);
        Gui.itemHints[1] = 74;
        Gui.addWidget();

        Gui.setListBounds(0, 80, 128, 14);
        Gui.focused = false;
        Gui.listType = 2;
        Gui.itemCount = 2;
        Gui.itemLabels = new String[Gui.itemCount];
        Gui.initialSelection = Gui.secondOption;
        Gui.itemLabels[0] = Text.getStringText(148);
        Gui.itemLabels[1] = Text.getStringText(250);
        for (int i = 0; i < Gui.itemCount; i++) {
            // minColumnWidth only grows, starting at 50, so both widgets get the widest label's
            // width.
            if (minColumnWidth < Text.getStringWidth(Gui.itemLabels[i])) {
                minColumnWidth = Text.getStringWidth(Gui.itemLabels[i]);
            }
        }
        Gui.itemHints = new int[Gui.itemCount];
        for (int i = 0; i < Gui.itemCount; i++) {
            Gui.itemHints[i] = 82;
        }
        Gui.addWidget();

        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].width = minColumnWidth;
        }

        Gui.setSoftKeys(154, 136);
    }

    public static void updateOptions() {
        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[i].update() == -3) {
                return;
            }
        }

        if (Gui.isKeyPressed(262400L, 262160L)) {
            Gui.moveFocus(true);
        } else if (Gui.isKeyPressed(131076L, 131136L)) {
            Gui.moveFocus(false);
        }

        if (Gui.isKeyPressed(8192L, 8192L)) {
            Player.applyOptions();
            Gui.changeState(2);
        }
    }

    public static void drawOptions(Graphics g) {
        Gui.drawScreen(g, 0, 132);

        int y = 46 - Text.lineHeight - 2;

        Text.setColor(0);
        Text.setStyle(0);

        int menuWidth = minColumnWidth + (Gui.sprites[12].getFrameWidth(24) << 1) + 12;
        int offsetX = 64 - (menuWidth >> 1);
        // When the caption's y equals the list's centred text line, the bars are aligned to the
        // left at x = 6 and not centred.
        if (y == 46 + (14 - Text.lineHeight >> 1)) {
            offsetX = 6;
        }
        Gui.drawCaptionBar(g, 379, offsetX, y, menuWidth);
        Gui.drawCaptionBar(g, 138, offsetX, y + (Text.lineHeight + 2 + 14 + (20 - Text.lineHeight - 2)), menuWidth);

        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].draw(g, 64);
        }
    }

    private static void chooseTableEntry(int skillIndex) {
        chosenIds[chosenCount++] = skillTable[skillIndex][0];
    }

    private static void chooseValue(int value) {
        chosenIds[chosenCount++] = (byte) value;
    }

    private static void prepareTopicWidgets() {
        Gui.resetWidgets();
        Text.setColor(0);
        Text.setStyle(0);
        Gui.enableWidgets(true);
    }

    public static void loadTopics() {
        byte skill;
        int[][] requirements;
        switch (Gui.loadStep++) {
            case 1:
                skillTable = Player.loadTable(14);
                chosenIds = new byte[skillTable.length];
                Gui.startLoading();
                break;
            case 4:
                if (Player.professions[Player.currentSlot] == 0) {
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
                        if (skillTable[i][1] > -1) {
                            if ((skill == 35 && Progress.storyProgress >= 69)
                                    || (skill == 15 && Progress.storyProgress >= 44)
                                    || (skill == 51 && Progress.storyProgress >= 286)
                                    || (skill == 52 && Progress.storyProgress >= 287)
                                    || (skill == 65 && Progress.storyProgress >= 285)
                                    || (skill == 44 && Progress.storyProgress >= 118)) {
                                chooseTableEntry(i);
                            }
                        } else if (requirements[0][skill] <= Player.levels[Player.currentSlot]
                                && requirements[1][skill] >= Player.levels[Player.currentSlot]) {
                            chooseTableEntry(i);
                        }
                    }
                }
                break;
            case 5:
                Gui.loadSprite(192);
                Gui.pushState(49);
                break;
            default:
                break;
        }
        Progress.view.refresh();
    }

    public static void releaseTopicSprites() {
        for (int i = 0; i < chosenCount; i++) {
            byte topic = chosenIds[i];
            Gui.sprites[Progress.topicSprites[topic]] = null;
        }

        System.gc();
    }

    private static void releaseTopics() {
        releaseTopicSprites();
        chosenIds = null;
        chosenCount = 0;

        skillTable = null;

        Gui.sprites[192] = null;
        Progress.releaseResources();
        System.gc();
    }

    public static void startTopics() {
        chosenCount = 0;
        Gui.clearLoading();
        Text.resetText();
        Gui.enterState(66);
    }

    private static void fillLabels(int from, int to, int[] ids) {
        for (int i = from; i < to; i++) {
            Gui.itemLabels[i] = Text.getStringText(ids[i]);
            Gui.itemHints[i] = 90;
            Gui.itemStyles[i] = 16;
        }
    }

    public static void initTopicChoice() {
        maxLabelWidth = 0;
        Gui.backgroundId = 49;
        prepareTopicWidgets();

        Gui.setListBounds(0, 132, 132, 14);
        Gui.listType = 2;
        Gui.itemCount = chosenCount;
        Gui.itemHints = new int[Gui.itemCount];
        Gui.itemStyles = new int[Gui.itemCount];

        int split = 0 + (Gui.random.nextInt() & 0x7FFFFFFF) % (Gui.itemCount - 1 - 0 + 1);

        int[] ids = new int[Gui.itemCount];
        Gui.itemLabels = new String[Gui.itemCount];

        Text.setColor(0);
        Text.setStyle(0);
        for (int i = 0; i < Gui.itemCount; i++) {
            ids[i] = 1312 + chosenIds[i];

            if (maxLabelWidth < Text.getTextWidth(ids[i])) {
                maxLabelWidth = Text.getTextWidth(ids[i]);
            }
        }
        fillLabels(split, Gui.itemCount, ids);
        fillLabels(0, split, ids);

        Gui.addWidget();
        Game.currentTopic = chosenIds[Gui.widgets[Gui.widgetCount - 1].selection];
        chosenIndex = split;
        Gui.widgets[Gui.widgetCount - 1].select(chosenIndex);
        Gui.widgets[Gui.widgetCount - 1].width = maxLabelWidth + 4;

        showTopicText();
        Gui.setSoftKeys(211, 212);
    }

    private static void finishTopics() {
        Game.endTopic();
        releaseTopics();
    }

    public static void updateTopicChoice() {
        if (Gui.updateTextBox()) {
            Gui.repaintFlags |= 0xffffffff;
        }

        for (int i = 0; i < Gui.widgetCount; i++) {
            if (Gui.widgets[i].update() == -3) {
                return;
            }
        }

        if (Gui.isKeyPressed(8192L, 8192L)) {
            finishTopics();
            Gui.loadStep = 0;
            Gui.setBusy(false);
            Gui.changeState(2);
        }
    }

    public static void showTopicText() {
        Gui.createTextBox(0, 58, 128, 74, 1240 + Game.currentTopic, 1);
    }

    public static void drawTopicChoice(Graphics g) {
        Gui.drawScreen(g, 0, 296);
        if (Gui.repaintFlags != 0) {
            Draw.drawPanel(g, 2, 50, 19, 29, 37, 10126967, 15, true, null, 0);
            Gui.sprites[Progress.topicSprites[Game.currentTopic]].drawFrame(g, 0, 52, 21, 0);
        }

        Gui.drawTextBox(g);
        for (int i = 0; i < Gui.widgetCount; i++) {
            Gui.widgets[i].draw(g, 64);
        }
    }
}
