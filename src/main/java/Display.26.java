/*
 * Draws the two side panels of the battle screen and runs its two-level battle menu. drawSidePanel
 * lays out each side's portrait, health, name, five mana counters, timer and stat badges from
 * screenWidth and screenHeight. In portrait each side takes half the width; in landscape each side
 * gets a narrow column at a screen edge, leaving at least 336 pixels between them. openBattleMenu
 * builds a four-option menu in menus[0] and then an ability list in menus[1]. On each call,
 * updateBattleMenu reads keys, reapplies bounds after layoutChanged, and maps list movement to
 * selectedItem, selectedSpell or selectedInventory. useSelectedAbility turns that selection into
 * nextState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main game canvas. The screen is treated as portrait when
 * {@code screenHeight >= screenWidth}, otherwise as landscape; each side of the
 * battle screen gets its own panel.
 */
public final class Display extends Canvas implements Runnable {

  private static int[] shortSpan = {0, 7};
  private static int[] longSpan = {0, 442};
  private static int[] midSpan = {0, 73};
  private static int[] scratchValues;
  private static String currentText;
  /** Line height of the currently selected font. */
  public static int fontHeight;
  private static short[] textBuffer;
  private static GameFont currentFont;
  private static short[][] textTable;
  private static GameFont[] fonts;
  private static short[][] descriptionTexts;
  private static long lastUpdateTime;
  public static int displayState;
  public static int screenWidth;
  public static int screenHeight;
  private static boolean layoutChanged;
  private static PuzzleQuest2 midlet;
  static SpriteSet[] sprites;
  private static int[][] heroSpriteIndices;
  private static boolean[] itemFlags;
  private static int activeMenuIndex;
  private static byte currentHero;
  private static byte[] heroClassIds;
  private static byte[] heroVariantIds;
  protected static int turnState;
  private static byte menuFocus;
  private static int menuLevel;
  static Menu[] menus;
  static int menuCount;
  /**
   * Item or spell id per list entry; for inventory entries it holds the slot number instead.
   */
  private static int[] entryIds;
  /** Per entry: 0 = item, 1 = spell, 2 = inventory slot. */
  private static int[] entryTypes;
  private static boolean[] entryEnabled;
  /**
   * Cost shown per list entry, filled from itemCost or spellCost.
   */
  private static int[] entryCosts;
  private static int menuCursor;
  private static int[] itemCosts;
  private static byte menuStyle;
  private static int entryCount;
  private static String[] entryLabels;
  private static int[] entryActions;
  private static int[] optionActions;
  private static int menuMode;
  private static int[] spellTargetTypes;
  static int touchedMenu;
  private static boolean menuReady;
  private static int[] spellCosts;
  private static int savedMenuIndex;
  private static int savedMenuScroll;
  private static int savedEntryCount;
  private static int savedEntryIndex;
  private static short[] enemySpriteIds;
  /**
   * Id of the highlighted item, or -1 when the highlighted entry is not an item.
   */
  private static int selectedItem;
  private static int menuSide;
  private static int selectedInventory;
  private static int[] primaryStats;
  private static int[] secondaryStats;
  private static int selectedSpell;
  private static boolean descriptionPending;
  private static int battlePhase;
  /**
   * State requested for the caller: 3 after leaving the menu, 11 or 12 for a spell, 13 for an
   * item.
   */
  private static int nextState;
  private static int targetX;
  private static int targetY;
  private static int spellType;
  private static int activeSide;
  /**
   * Turns of the timer already used; the badge shows timerTotal - timerElapsed + 1.
   */
  private static int timerElapsed;
  private static int timerTotal;
  private static int enemyIndex;
  /**
   * True while the player browses descriptions; menus[1] is then inactive and list movement is not
   * read.
   */
  private static boolean descriptionMode;
  private static int blinkCounter;
  private static boolean blinking;
  private static short[][] nameTexts;
  private static int[] health;
  private static int[] maxHealth;
  /**
   * Indexed [side][colour] over five colours; drawSidePanel draws all five.
   */
  private static int[][] mana;
  private static int[] bonusValues;
  /**
   * Indexed [side][slot]; only slots 3 and 2 are listed as usable items, and -1 marks an empty
   * slot.
   */
  private static int[][] equippedItems;
  /**
   * Five spell ids per side, -1 for an empty slot.
   */
  private static int[][] spellSlots;
  /**
   * Ten counts per side; a slot is listed in the inventory only when its count is not zero.
   */
  private static int[][] inventoryCounts;
  private static short[][][] inventoryNames;

  /** Draws the panel of one side (0 = player, 1 = enemy) of the battle screen. */
  private static void drawSidePanel(Graphics graphics, int side, int clipX, int clipY, int clipWidth, int clipHeight) {
    // Only the active side gets the brighter gradient and the selection frame.
    boolean isActive = side == activeSide;
    graphics.setClip(0, 0, screenWidth, screenHeight);
    // In landscape each panel is (screenWidth - 336) / 2 - 13 wide, so at screenWidth 640 it is
    // 139 and the enemy panel starts at 501; in portrait each is half the width.
    int panelX = side == 0 ? 0 : screenHeight >= screenWidth ? screenWidth >> 1 : screenWidth - ((screenWidth - 336) / 2 - 13);
    int panelY = screenHeight >= screenWidth ? 0 : 52;
    int panelWidth = screenHeight >= screenWidth ? screenWidth >> 1 : (screenWidth - 336) / 2 - 13;
    int panelHeight = screenHeight >= screenWidth ? 215 : screenHeight - 52;
    // In landscape panelY is 52, so this always fills the 52-pixel strip above the panel.
    if (screenHeight < screenWidth && panelY > (screenHeight >= screenWidth ? 8 : 0)) {
      graphics.setColor(1380365);
      graphics.fillRect(panelX, 0, panelWidth, panelY);
    }
    if (isActive) {
      Menu.drawGradient(graphics, panelX, panelY, panelWidth, panelHeight, side == 0 ? 103058 : 16962, side == 0 ? 16962 : 103058);
    } else {
      Menu.drawGradient(graphics, panelX, panelY, panelWidth, panelHeight, side == 0 ? 8224 : 85068, side == 0 ? 85068 : 8224);
    }
    // In landscape this reduces to timerElapsed > 0 on the player side, clearing the 42-pixel
    // timer square before it is redrawn.
    if (timerElapsed > 0 && side == 0 && screenHeight < screenWidth && (screenHeight >= screenWidth ? 101 : 10) < (screenHeight >= screenWidth ? 0 : 52)) {
      selectFont(2);
      graphics.setColor(1380365);
      graphics.fillRect(screenHeight >= screenWidth ? 97 : ((screenWidth - 336) / 2 - 13 - 75 >> 1) + 35 + 10,
          (screenHeight >= screenWidth ? 101 : 10) - fontHeight, 42, 42);
      selectFont(0);
      selectFontColor(0);
    }
    // The wider clip set above is only for the backgrounds; the portrait and frame are limited to
    // the caller's clip.
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    selectFont(0);
    selectFontColor(0);
    if (side == 0) {
      sprites[heroSpriteIndices[heroClassIds[currentHero]][heroVariantIds[currentHero]]]
          .draw(graphics, 0, screenHeight >= screenWidth ? 15 : (screenWidth - 336) / 2 - 13 - 75 >> 1,
          screenHeight >= screenWidth ? 60 + fontHeight : 72 + fontHeight + 7, 0);
      if (battlePhase != 10 && battlePhase != 11) {
        // Blinking lights the marker on one counter value in four, e.g. counters 1, 5 and 9.
        boolean highlighted = turnState == 1 || (blinking && blinkCounter % 4 == 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        sprites[16].draw(graphics, highlighted ? 67 : 66, screenHeight >= screenWidth ? 14 : 7, screenHeight >= screenWidth ? 14 : 7, 0);
      }
    } else {
      sprites[enemySpriteIds[enemyIndex]]
          .draw(graphics, 0, screenHeight >= screenWidth ? screenWidth - 15 - 75 : screenWidth - ((screenWidth - 336) / 2 - 13 - 75 >> 1) - 75,
          screenHeight >= screenWidth ? 60 + fontHeight : 72 + fontHeight + 7, 0);
      if (battlePhase != 10) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Frame 69 or 71 when turnState is 2, else 68 or 70; battlePhase 11 picks the higher of
        // each pair.
        sprites[16].draw(graphics, turnState == 2 ? battlePhase == 11 ? 71 : 69 : battlePhase == 11 ? 70 : 68,
            screenHeight >= screenWidth ? screenWidth - 14 - 40 : screenWidth - 7 - 42, screenHeight >= screenWidth ? 14 : 7, 0);
      }
    }
    if (side == activeSide) {
      // In portrait the frame is 23 pixels shorter than the clip; landscape uses the full clip
      // height.
      Menu.drawFrame(graphics, activeSide == 0 ? 4 : 5, clipX, clipY, clipWidth, screenHeight < screenWidth ? clipHeight : clipHeight - 23, 1380365, 15, false, getText(154), 1);
    }
    // health readout
    int healthX = side == 0 ? screenHeight >= screenWidth ? 52 : 0 : screenHeight >= screenWidth ? screenWidth >> 1 : screenWidth - ((screenWidth - 336) / 2 - 13);
    int healthY = screenHeight >= screenWidth ? 34 : 59;
    selectFont(2);
    selectFontColor(0);
    int lineHeight = fontHeight;
    // In landscape this is clipWidth - 2; in portrait it is half the width minus 60, e.g. 60 when
    // screenWidth is 240.
    int healthWidth = screenHeight < screenWidth ? clipWidth - 2 : screenHeight >= screenWidth ? (screenWidth >> 1) - 8 - 52 : (screenWidth - 336) / 2 - 13 - 8 + 52;
    int currentHealth = health[side];
    int fullHealth = maxHealth[side];
    // Portrait uses " / " with spaces and landscape "/" to fit the narrower column; the text is
    // centred on the readout box.
    drawText(graphics, toText(new StringBuffer().append(currentHealth).append(screenHeight >= screenWidth ? " / " : "/").append(fullHealth).toString()),
        healthX + healthWidth / 2, healthY + lineHeight / 2, 3);
    selectFont(0);
    selectFontColor(0);
    // name
    int nameX = side == 0 ? 0 : screenHeight >= screenWidth ? screenWidth >> 1 : screenWidth - ((screenWidth - 336) / 2 - 13);
    int nameWidth = screenHeight >= screenWidth ? (screenWidth >> 1) - 16 : (screenWidth - 336) / 2 - 13 - 16;
    int nameY = screenHeight >= screenWidth ? 60 : 72;
    // Layout uses the full panel width minus 16, matching nameWidth, so drawName wraps to the same
    // width.
    layoutText(nameTexts[side], (screenHeight >= screenWidth ? screenWidth >> 1 : (screenWidth - 336) / 2 - 13) - 16);
    drawName(graphics, side, nameTexts[side], nameX + 8, nameY, nameWidth);
    // mana of the five colours
    int manaX = side == 0 ? screenHeight >= screenWidth ? 0 : (screenWidth - 336) / 2 - 13 - 75 >> 1
        : screenHeight >= screenWidth ? screenWidth - 175 : screenWidth - 35 - ((screenWidth - 336) / 2 - 13 - 75 >> 1);
    // In landscape the mana column starts 20 pixels below the 97-pixel area under the portrait.
    int manaY = screenHeight >= screenWidth ? 192 : 72 + fontHeight + 7 + 97 + 20;
    selectFont(2);
    for (int color = 0; color < 5; color++) {
      drawMana(graphics, color, mana[side][color], manaX, manaY);
      // Portrait steps 35 pixels right per colour, so the enemy row starting at screenWidth - 175
      // ends at the right edge; landscape steps 23 pixels down.
      manaX += screenHeight >= screenWidth ? 35 : 0;
      manaY += screenHeight >= screenWidth ? 0 : 23;
    }
    selectFont(0);
    selectFontColor(0);
    int badgeX = side == 0 ? screenHeight >= screenWidth ? 97 : ((screenWidth - 336) / 2 - 13 - 75 >> 1) + 35 + 10
        : screenHeight >= screenWidth ? screenWidth - 15 - 75 - 42 - 7 : screenWidth - 35 - ((screenWidth - 336) / 2 - 13 - 75 >> 1) - 42 - 10;
    int timerY = screenHeight >= screenWidth ? 101 : 10;
    // Only the player side shows the countdown, and only while a timer is set.
    if (timerTotal > 0 && side == 0) {
      // E.g. timerTotal 5 and timerElapsed 2 gives 4.
      int remaining = timerTotal - timerElapsed + 1;
      sprites[24].draw(graphics, 100, badgeX + 21, timerY + 21, 0);
      selectFont(2);
      drawText(graphics, toText(new StringBuffer().append("").append(remaining).toString()), badgeX + 21, timerY + 21, 3);
      selectFont(0);
      currentFont.setPalette(0);
    }
    // In portrait the bonus badge sits 42 pixels below the timer badge at y 101.
    drawBonusValue(graphics, bonusValues[side], badgeX, screenHeight >= screenWidth ? 143 : 72 + fontHeight + 7 + 97 + 20);
    int statX = side == 0 ? screenHeight >= screenWidth ? 0 + (screenWidth >> 1) - 8 - 42 : ((screenWidth - 336) / 2 - 13 - 75 >> 1) + 35 + 10
        : screenHeight >= screenWidth ? (screenWidth >> 1) + 8 : screenWidth - 35 - ((screenWidth - 336) / 2 - 13 - 75 >> 1) - 42 - 10;
    // In landscape the two stat badges stack 42 pixels apart under the bonus badge.
    drawPrimaryStat(graphics, primaryStat(side), statX, screenHeight >= screenWidth ? 101 : 72 + fontHeight + 7 + 97 + 20 + 42);
    drawSecondaryStat(graphics, secondaryStat(side), statX, screenHeight >= screenWidth ? 143 : 72 + fontHeight + 7 + 97 + 20 + 42 + 42);
    selectFont(0);
    selectFontColor(0);
  }

  private static void drawName(Graphics graphics, int side, short[] name, int x, int y, int width) {
    // In landscape the name always starts at y 72 and the y argument is not used; the last
    // argument is 17 rather than 1.
    if (screenHeight < screenWidth) {
      toText(textToString(name));
      drawWrappedText(graphics, name, x, screenHeight >= screenWidth ? 60 : 72, width, layoutText(name, width) * fontHeight, 0, 17);
      return;
    }
    drawWrappedText(graphics, name, x, y, width, layoutText(name, width) * fontHeight, 0, 1);
  }

  private static void drawPrimaryStat(Graphics graphics, int value, int x, int y) {
    // The number is centred at x + 21, y + 21, the middle of the 42-pixel badge.
    sprites[24].draw(graphics, 68, x + 21, y + 21, 0);
    selectFont(2);
    drawText(graphics, toText(new StringBuffer().append("").append(value).toString()), x + 21, y + 21, 3);
    selectFont(0);
    // Resets the palette so later text is not drawn in the badge's font state.
    currentFont.setPalette(0);
  }

  private static void drawSecondaryStat(Graphics graphics, int value, int x, int y) {
    sprites[24].draw(graphics, 69, x + 21, y + 21, 0);
    selectFont(2);
    drawText(graphics, toText(new StringBuffer().append("").append(value).toString()), x + 21, y + 21, 3);
    selectFont(0);
    currentFont.setPalette(0);
  }

  private static void drawMana(Graphics graphics, int color, int amount, int x, int y) {
    int frame;
    // Colours 0 to 4 map to frames 71, 72, 73, 70 and 74; any other value falls back to frame 0.
    switch (color) {
      case 0:
        frame = 71;
        break;
      case 1:
        frame = 72;
        break;
      case 2:
        frame = 73;
        break;
      case 3:
        frame = 70;
        break;
      case 4:
        frame = 74;
        break;
      default:
        frame = 0;
        break;
    }
    sprites[24].draw(graphics, frame, x, y, 0);
    // Drawn in whatever font the caller selected; drawSidePanel selects font 2 before its loop.
    drawText(graphics, toText(new StringBuffer().append("").append(amount).toString()), x + 17, y + 11, 3);
  }

  private static void drawBonusValue(Graphics graphics, int value, int x, int y) {
    int textY = y + 21;
    int textX = x + 21;
    sprites[24].draw(graphics, 10, x, y, 0);
    selectFont(2);
    drawText(graphics, toText(new StringBuffer().append("").append(value).toString()), textX, textY, 3);
    selectFont(0);
    currentFont.setPalette(0);
  }

  private static void openBattleMenu() {
    clearMenus();
    // Top menu strip, 52 pixels high; in landscape it spans between the side panels, e.g. x 139
    // and width 362 at screenWidth 640.
    addMenu(screenHeight >= screenWidth ? 0 : 0 + ((screenWidth - 336) / 2 - 13), screenHeight >= screenWidth ? 215 : 52,
        screenHeight >= screenWidth ? screenWidth : screenWidth - ((screenWidth - 336) / 2 - 13) - ((screenWidth - 336) / 2 - 13), 52);
    descriptionMode = false;
    menuStyle = 3;
    // The four options are, in order, player abilities, player inventory, enemy abilities and
    // enemy inventory, as updateBattleMenu reads them from menus[0].selectedIndex.
    entryCount = 4;
    optionActions = new int[4];
    entryLabels = new String[entryCount];
    entryLabels[0] = textToString(getText(102));
    optionActions[0] = 100;
    entryLabels[1] = textToString(getText(198));
    optionActions[1] = 101;
    entryLabels[2] = textToString(getText(103));
    optionActions[2] = 102;
    entryLabels[3] = textToString(getText(104));
    optionActions[3] = 103;
    buildMenu();
    menuFocus = 0;
    // Opens the player's ability list right away so the second menu exists as soon as the top menu
    // does.
    openAbilityMenu(true);
  }

  /** Lists the usable items and spells of the player (true) or the enemy (false). */
  private static void openAbilityMenu(boolean player) {
    menuSide = player ? 0 : 1;
    selectFont(0);
    currentFont.setPalette(0);
    // List area below the top menu; in portrait its height is screenHeight - 349, e.g. 51 at
    // height 400.
    addMenu(screenHeight >= screenWidth ? 0 : 0 + ((screenWidth - 336) / 2 - 13), screenHeight >= screenWidth ? 267 : 104,
        screenHeight >= screenWidth ? screenWidth : screenWidth - ((screenWidth - 336) / 2 - 13) - ((screenWidth - 336) / 2 - 13),
        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 267 : screenHeight - 10 - 7 - (fontHeight + 8) - 7 - 104);
    menuCount = 1;
    menuStyle = 4;
    menuMode = 16;
    // Seven entries cover the two item slots plus the five spell slots.
    entryCosts = new int[7];
    entryIds = new int[7];
    entryTypes = new int[7];
    entryEnabled = new boolean[7];
    if (player) {
      // Only the player's entries get actions; the enemy list is for viewing.
      entryActions = new int[7];
    }
    entryLabels = new String[7];
    // Slot 3 is listed before slot 2, so entry order is slot 3, slot 2, then spells in slot order.
    int firstItem = equippedItems[player ? 0 : 1][3];
    if (firstItem != -1) {
      // Entries are written from the current entryCount onward, so the arrays of seven hold
      // everything only when it starts at zero.
      entryLabels[entryCount] = itemName(firstItem);
      entryCosts[entryCount] = itemCost(firstItem);
      entryIds[entryCount] = firstItem;
      entryTypes[entryCount] = 0;
      entryEnabled[entryCount] = canUseItem(player ? 0 : 1, firstItem);
      if (player) {
        entryActions[entryCount] = 104;
      }
      entryCount++;
    }
    int secondItem = equippedItems[player ? 0 : 1][2];
    if (secondItem != -1) {
      entryLabels[entryCount] = itemName(secondItem);
      entryCosts[entryCount] = itemCost(secondItem);
      entryIds[entryCount] = secondItem;
      entryEnabled[entryCount] = canUseItem(player ? 0 : 1, secondItem);
      entryTypes[entryCount] = 0;
      if (player) {
        entryActions[entryCount] = 104;
      }
      entryCount++;
    }
    for (int slot = 0; slot < 5; slot++) {
      int spell = spellSlots[player ? 0 : 1][slot];
      if (spell != -1) {
        entryLabels[entryCount] = spellName(spell);
        entryCosts[entryCount] = spellCost(spell);
        entryIds[entryCount] = spell;
        entryEnabled[entryCount] = canCastSpell(player ? 0 : 1, spell);
        entryTypes[entryCount] = 1;
        if (player) {
          entryActions[entryCount] = 104;
        }
        entryCount++;
      }
    }
    selectFont(0);
    currentFont.setPalette(0);
    menuReady = true;
    buildMenu();
    // Highlights entry 0 so the selection fields match the list before any movement.
    selectAbility(0);
    if (player) {
      updateSoftKeys();
      return;
    }
    // The enemy list always shows the same soft keys, since nothing on it can be used.
    setSoftKeys(154, 136);
  }

  /** Lists the filled inventory slots of the player (true) or the enemy (false). */
  private static void openInventoryMenu(boolean player) {
    menuSide = player ? 0 : 1;
    selectedSpell = -1;
    selectedItem = -1;
    addMenu(screenHeight >= screenWidth ? 0 : 0 + ((screenWidth - 336) / 2 - 13), screenHeight >= screenWidth ? 267 : 104,
        screenHeight >= screenWidth ? screenWidth : screenWidth - ((screenWidth - 336) / 2 - 13) - ((screenWidth - 336) / 2 - 13),
        screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 267 : screenHeight - 10 - 7 - (fontHeight + 8) - 7 - 104);
    menuCount = 1;
    menuStyle = 4;
    menuMode = 16;
    entryCount = 0;
    entryIds = new int[10];
    entryTypes = new int[10];
    entryEnabled = new boolean[10];
    entryLabels = new String[10];
    for (int slot = 0; slot < 10; slot++) {
      if (inventoryCounts[player ? 0 : 1][slot] != 0) {
        entryLabels[entryCount] = textToString(inventoryNames[player ? 0 : 1][slot]);
        entryIds[entryCount] = slot;
        entryTypes[entryCount] = 2;
        // Inventory entries are always disabled; choosing one only selects it for display.
        entryEnabled[entryCount] = false;
        entryCount++;
      }
    }
    menuReady = true;
    buildMenu();
    selectInventoryEntry(0, player);
    setSoftKeys(154, 136);
  }

  /**
   * Clears all three selections, then sets only the one matching the entry's type; inventory
   * entries leave all at -1.
   */
  private static void selectAbility(int entry) {
    selectedSpell = -1;
    selectedItem = -1;
    selectedInventory = -1;
    switch (entryTypes[entry]) {
      case 0:
        selectedItem = entryIds[entry];
        return;
      case 1:
        selectedSpell = entryIds[entry];
        break;
      default:
        break;
    }
  }

  /** Selects the inventory slot shown as the given entry, counting only filled slots. */
  private static void selectInventoryEntry(int entry, boolean player) {
    selectedSpell = -1;
    selectedItem = -1;
    selectedInventory = -1;
    int filled = -1;
    for (int slot = 0; slot < 10; slot++) {
      // Counts only filled slots, so with counts {0, 3, 0, 1} entry 1 maps to slot 3; if no slot
      // matches, selectedInventory stays -1.
      if (inventoryCounts[player ? 0 : 1][slot] != 0 && entry == ++filled) {
        selectedInventory = slot;
        return;
      }
    }
  }

  private static void updateBattleMenu() {
    // No menus means the battle menu was closed or never built, so it is rebuilt from scratch.
    if (menuCount == 0) {
      openBattleMenu();
      return;
    }
    touchedMenu = -1;
    // Reapplies the same bounds used when the menus were built, so a change of orientation moves
    // both menus without rebuilding their entries.
    if (layoutChanged) {
      if (menuCount > 0) {
        menus[0].setBounds(screenHeight >= screenWidth ? 0 : 0 + ((screenWidth - 336) / 2 - 13), screenHeight >= screenWidth ? 215 : 52,
            screenHeight >= screenWidth ? screenWidth : screenWidth - ((screenWidth - 336) / 2 - 13) - ((screenWidth - 336) / 2 - 13), 52);
      }
      if (menuCount > 1) {
        menus[1].setBounds(screenHeight >= screenWidth ? 0 : 0 + ((screenWidth - 336) / 2 - 13), screenHeight >= screenWidth ? 267 : 104,
            screenHeight >= screenWidth ? screenWidth : screenWidth - ((screenWidth - 336) / 2 - 13) - ((screenWidth - 336) / 2 - 13),
            screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 267 : screenHeight - 10 - 7 - (fontHeight + 8) - 7 - 104);
      }
      descriptionPending = false;
    }
    // With the back keys, description mode is left first; only a second press closes the menus and
    // requests state 3.
    if (isKeyPressed(532480L, 532480L)) {
      if (descriptionMode) {
        if (menuCount > 1) {
          menus[1].inactive = false;
        }
        descriptionMode = false;
        if (menus[0].selectedIndex == 0) {
          updateSoftKeys();
          return;
        }
        setSoftKeys(154, 136);
        return;
      }
      clearMenus();
      nextState = 3;
      return;
    }
    if (menuCount > 1 && !descriptionMode) {
      // A result of -3 from the list ends this call without reading the top menu.
      if (menus[1].update() == -3) {
        return;
      }
      // Entering description mode freezes the list and shows the non-action soft key pair.
      if (isKeyPressed(2L, 2L)) {
        descriptionMode = true;
        setSoftKeys(154, 136);
        descriptionPending = false;
        menus[1].inactive = true;
        return;
      }
    }
    if (descriptionMode) {
      if (descriptionPending) {
        updateDescription();
      }
      Menu.upArrow.animate();
      Menu.downArrow.animate();
      return;
    }
    menus[0].update();
    if (menuCount == 1) {
      return;
    }
    boolean player = true;
    // Options 2 and 3 list the enemy's side.
    if (menus[0].selectedIndex > 1) {
      player = false;
    }
    if (menus[1].selectionChanged) {
      // Options 1 and 3 are inventory lists, so their index is mapped through filled slots; 0 and
      // 2 index ability entries directly.
      if (menus[0].selectedIndex != 0 && menus[0].selectedIndex != 2) {
        selectInventoryEntry(menus[1].selectedIndex, player);
      } else {
        selectAbility(menus[1].selectedIndex);
      }
    }
    updateSoftKeys();
  }

  private static void updateSoftKeys() {
    // Only the player's ability list can show the action key 135, and only for a castable spell or
    // usable item; if nothing is selected there, the soft keys are left as they were.
    if (menuCount > 1 && menus[0].selectedIndex == 0) {
      if (selectedSpell != -1) {
        if (canCastSpell(0, selectedSpell)) {
          setSoftKeys(135, 136);
          return;
        }
        setSoftKeys(154, 136);
        return;
      }
      if (selectedItem != -1) {
        if (canUseItem(0, selectedItem)) {
          setSoftKeys(135, 136);
          return;
        }
        setSoftKeys(154, 136);
        return;
      }
    } else {
      setSoftKeys(154, 136);
    }
  }

  private static void useSelectedAbility() {
    // Re-reads the selection from the list so the action matches the highlighted entry.
    selectAbility(menus[1].selectedIndex);
    if (selectedSpell != -1) {
      if (canCastSpell(0, selectedSpell)) {
        spellType = spellTargetType(selectedSpell);
        // Target type 0 needs no target and goes straight to state 12; other types clear the
        // target to -1 and go to state 11 to pick one.
        if (spellType == 0) {
          nextState = 12;
          return;
        }
        targetY = -1;
        targetX = -1;
        nextState = 11;
        return;
      }
    } else if (selectedItem != -1 && canUseItem(0, selectedItem)) {
      nextState = 13;
    }
  }
}
