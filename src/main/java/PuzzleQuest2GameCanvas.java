/*
 * Draws and drives several menu screens of a Canvas: a hero detail page, a stat-choice page, a
 * card list with a description box, a spell list, a companion picker, a hero stats page and a
 * two-row options page. Each init method fills the shared static list fields (listType, itemCount,
 * itemTexts, itemActions and the per-item arrays), sets bounds and calls buildPanel to turn them
 * into a Panel in panels2. Each update method re-sets panel bounds when sizeChanged is raised,
 * then passes input to the panels and changes state on key hits. Each draw method paints the
 * panels plus screen-specific boxes. Every layout switches on screenHeight >= screenWidth, giving
 * a portrait branch with a 20-pixel top offset and a landscape branch with none.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PuzzleQuest2GameCanvas extends Canvas implements Runnable {
  private static int[] stringRange = {0, 442};
  private static int[] spriteRange = {0, 73};
  private static int[] scratchValues;
  private static String pendingText;
  private static int loadStep;
  private static byte loadStage;
  public static int mLineHeight;
  private static int cursorIndex;
  private static int scrollPosition;
  private static int scrollLimit;
  private static byte[] resourceData;
  private static short[] textData;
  private static byte[] imageData;
  /**
   * Shared text renderer; each draw method selects font 0 and style 0 on it before drawing
   * strings.
   */
  private static Decoder renderer;
  private static short[][] textCache;
  private static Decoder[] decoders;
  private static short[][] spriteFrames;
  private static boolean resourcesLoaded;
  private static boolean soundEnabled;
  private static InputStream[] mStreams;
  /**
   * Current and requested screen ids; the update methods only request a new screen through
   * changeState, passing values such as 2, 50 and 56 or 57.
   */
  public static int state;
  public static int nextState;
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Raised when the canvas size changes; the update and layout methods use it to recompute every
   * panel's bounds for the new orientation.
   */
  private static boolean sizeChanged;
  private static PuzzleQuest2 midlet;
  private static int[] boardLayout;
  private static int partySize;
  private static int[] companionIds;
  private static boolean[] companionActive;
  private static int companionTotal;
  private static byte[] byteBuffer;
  private static byte mSelectedPlayer;
  private static byte[] playerFlags;
  private static String[] itemNames;
  private static byte[] slotLevels;
  private static int[] weaponSlots;
  private static int[] classAttack;
  private static int[] statBase;
  private static int[] blockTable;
  private static boolean selectionDirty;
  private static int menuCursor;
  private static int menuScroll;
  private static int menuFirst;
  private static int menuLast;
  private static int menuCount;
  private static int menuTimer;
  private static int menuDelay;
  private static int menuStep;
  private static int choiceE;
  private static int secondOptionChoice;
  private static int firstOptionChoice;
  private static boolean inputLocked;
  private static int optionsIcon;
  /**
   * Panels built for the active screen, with panelCount giving how many are live; draw and update
   * loops stop at panelCount, so slots past it are ignored.
   */
  static Panel[] panels2;
  static int panelCount;
  /**
   * Per-item inputs read by buildPanel, all indexed by list position; init methods refill them
   * before each buildPanel call, so values left over from an earlier screen remain unless
   * overwritten.
   */
  private static int[] itemIds;
  private static int[] itemCounts;
  private static boolean[] itemDisabled;
  private static int[] itemIcons;
  private static int listScroll;
  private static boolean listWrap;
  private static byte[] itemMarks;
  private static byte listType;
  private static int listStart;
  private static int itemCount;
  private static String[] itemTexts;
  private static int[] itemStyles;
  private static int[] itemActions;
  private static boolean iconList;
  private static boolean landscapeList;
  private static int listSpacing;
  /**
   * Shared flag read by the draw methods: the stat boxes, card description and stats frame are
   * drawn only while it is nonzero. updateCompanionList sets bit 0 when the confirm box opens and
   * sets it to -1 when that box is cancelled.
   */
  static int pendingAction2;
  static int pendingCount;
  private static boolean showCosts;
  private static int centerX;
  private static int[] iconOffsets;
  private static SaveData saveData;
  private static byte[] spellOrder;
  private static int entryTotal;
  private static boolean[] cardOwned;
  private static boolean[] spellKnown;
  private static byte[] cardLevels;
  private static int selectedCompanion;
  private static boolean hintVisible;
  private static boolean confirmOpen;
  public static int[] optionValues;

  /**
   * Paints the hero page: tab panel 0, then, on tab 0, a name caption, portrait and six
   * icon-plus-value rows, or panel 1 on any other tab.
   */
  private static final void drawDetailScreen(Graphics g) {
    final int z = (screenHeight >= screenWidth) ? 20 : 0;
    drawPanel(g, z, 315);

    selectFont(0);
    renderer.setStyle(0);
    panels2[0].paint(g, screenWidth >> 1);

    if (panels2[0].selected == 0) {
      if (pendingAction2 == 0)
        return;

      // Rows sit 114 + mLineHeight + 14 below the top; with mLineHeight 16 the first row is at
      // 144. The portrait column starts at half the width with labels 40 further right, while in
      // landscape it starts 80 left of centre with labels 33 right.
      short[] b = encodeText(itemNames[mSelectedPlayer]);
      drawCaption(g, b, 24, 20, 0, 114, screenWidth >> 1);
      paintImage(g, boardLayout[playerFlags[mSelectedPlayer]], screenWidth >> 1, 20,
          (screenWidth >> 1), 114, screenWidth >> 1);
      int h = 114 + (mLineHeight + 14);
      paintCursor(g, 24, h);

      int _x = (screenHeight >= screenWidth) ? (screenWidth >> 1) : (screenWidth >> 1) - 80;
      int lx = (screenHeight >= screenWidth) ? (screenWidth >> 1) + 40 : _x + 33;

      drawIconBoxAt(g, 18, _x, h);
      // (36 - mLineHeight >> 1) parses as (36 - mLineHeight) >> 1 because subtraction binds
      // tighter than shift, so the text is centred in the 36-pixel icon box: 10 pixels down for a
      // 16-pixel line.
      drawString(g, encodeText(" " + getText(228) + ": " + slotLevels[mSelectedPlayer]), lx,
          h + (36 - mLineHeight >> 1), Graphics.TOP | Graphics.LEFT);

      // Rows advance 47 pixels in portrait and 40 in landscape.
      h += (screenHeight >= screenWidth) ? 47 : 40;
      int n = getCurrentHp();
      int m = computeMaxHp();
      // When computeMaxHp exceeds getCurrentHp, icon 82 replaces icon 2 and the text shows the
      // shortfall, for example max 50 and current 42 give "50(-8)".
      drawIconBoxAt(g, (!(m > n)) ? 2 : 82, _x, h);
      if (m > n)
        drawString(g, encodeText(" " + getText(399) + ": " + m + "(-" + (m - n) + ")"), lx,
            h + (36 - mLineHeight >> 1), Graphics.TOP | Graphics.LEFT);
      else
        drawString(g, encodeText(" " + getText(399) + ": " + m), lx, h + (36 - mLineHeight >> 1),
            Graphics.TOP | Graphics.LEFT);

      h += (screenHeight >= screenWidth) ? 47 : 40;
      drawIconBoxAt(g, 1, _x, h);
      drawString(g, encodeText(" " + getText(400) + ": " + classAttack[mSelectedPlayer]), lx,
          h + (36 - mLineHeight >> 1), Graphics.TOP | Graphics.LEFT);

      h += (screenHeight >= screenWidth) ? 47 : 40;
      // In landscape the remaining boxes start a second column
      if (screenHeight < screenWidth) {
        // Inside this branch only the landscape expression can be taken, so the second column
        // starts at width/2 + 73, which is 233 on a 320-wide screen, and the row height goes back
        // to the first row.
        _x = (screenHeight >= screenWidth) ? 0 : (screenWidth >> 1) - 80 + 33 + 120;
        lx = _x + ((screenHeight >= screenWidth) ? 40 : 33);
        h = 114 + (mLineHeight + 14);
      }
      drawIconBoxAt(g, 0, _x, h);
      drawString(g, encodeText(" " + getText(230) + ": " + weaponSlots[mSelectedPlayer]), lx,
          h + (36 - mLineHeight >> 1), Graphics.TOP | Graphics.LEFT);

      h += (screenHeight >= screenWidth) ? 47 : 40;
      drawIconBoxAt(g, 40, _x, h);
      drawString(g, encodeText(" " + getText(401) + ": " + computeItemTotal(0)), lx,
          h + (36 - mLineHeight >> 1), Graphics.TOP | Graphics.LEFT);

      h += (screenHeight >= screenWidth) ? 47 : 40;
      drawIconBoxAt(g, 41, _x, h);
      drawString(g, encodeText(" " + getText(336) + ": " + computeEquipBonus(0)), lx,
          h + (36 - mLineHeight >> 1), Graphics.TOP | Graphics.LEFT);
    } else {
      panels2[1].paint(g, screenWidth >> 1);
    }
  }

  /**
   * Draws the stat-choice page: all live panels, then an image and a caption both chosen by
   * choiceE. The caption's right edge moves 52 pixels left when panel 0 can scroll in either
   * direction.
   */
  private static final void drawInfoScreen(Graphics g) {
    final int z = (screenHeight >= screenWidth) ? 20 : 0;
    drawPanel(g, z, 397);

    for (int i = 0; i < panelCount; i++)
      panels2[i].paint(g, screenWidth >> 1);

    selectFont(0);
    renderer.setStyle(0);

    int rx = (screenWidth >> 1);
    if (panels2[0].canScrollBack() || panels2[0].canScrollForward())
      rx -= 52;
    // Image 162 + choiceE and stat index choiceE stay paired, so choiceE 2 shows image 164 beside
    // the value of getEffectiveStat(2).
    paintImage(g, 162 + choiceE, 7, 20, 0, 62, (screenWidth >> 1));
    drawCaption(g, encodeText(getText(347) + " " + getEffectiveStat(0 + choiceE)),
        ((screenWidth >> 1) + rx) - 7, 24, (screenWidth >> 1), 62, rx);
  }

  /**
   * Fills a single list with only the owned cards, storing each card's data id in itemIds so
   * drawRoster can recover the card index from it.
   */
  private static void initCardList() {
    // The list starts at y 107 and stops 7 pixels above a three-line description box placed over
    // the 82-pixel (portrait) or 62-pixel (landscape) bottom strip. With height 320 and line
    // height 16 in portrait that gives 320-20-10-52-48-7-107 = 76.
    setPanelBounds(0, 107, screenWidth, screenHeight >= screenWidth
        ? screenHeight - 20 - 10 - 52 - mLineHeight * 3 - 7 - 107
        : screenHeight - 10 - 52 - mLineHeight * 3 - 7 - 107);
    panelCount = 1;
    listType = 1;
    listSpacing = 16;
    itemIds = new int[entryTotal];
    int count = 0;
    itemTexts = new String[entryTotal];
    // Only owned cards are listed; each card's data block is 42 entries long
    for (int i = 0; i < entryTotal; i++) {
      if (cardOwned[i]) {
        // Card i gets id 1573 + 42*i, so card 2 maps to 1657; drawRoster inverts this with (id -
        // 1573) / 42.
        itemIds[count] = 1573 + i * 42;
        itemTexts[count] = toText(getFrames(1573 + i * 42));
        count++;
      }
    }
    landscapeList = screenHeight < screenWidth;
    itemCount = count;
    buildPanel();
  }

  /**
   * Lists the known spells in spellOrder's sequence with icons; it returns before touching any
   * panel state when entryTotal is 0. The list runs down to the bottom strip because no
   * description box is reserved.
   */
  private static void initSpellList() {
    if (entryTotal == 0) {
      return;
    }
    setPanelBounds(0, 107, screenWidth, screenHeight >= screenWidth
        ? screenHeight - 20 - 10 - 52 - 107 - 7
        : screenHeight - 10 - 52 - 107 - 7);
    panelCount = 1;
    listType = 1;
    listSpacing = 16;
    iconList = true;
    int count = 0;
    itemTexts = new String[entryTotal];
    for (int i = 0; i < entryTotal; i++) {
      byte spell = spellOrder[i];
      // spellOrder holds spell numbers, and spellKnown is indexed by spell number rather than by
      // list position; each label is read from getFrames(spell + 444).
      if (spellKnown[spell]) {
        itemTexts[count] = toText(getFrames(spell + 444));
        count++;
      }
    }
    landscapeList = screenHeight < screenWidth;
    itemCount = count;
    buildPanel();
  }

  /**
   * Builds a two-tab row (actions 97 and 98) at y 55, then the card list below it, so panels2[0]
   * is the tabs and the next panel is the cards.
   */
  private static void initCardMenu() {
    setPanelBounds(0, 55, screenWidth, 52);
    listType = 3;
    itemCount = 2;
    itemActions = new int[2];
    itemTexts = new String[itemCount];
    itemTexts[0] = toText(getFrames(239));
    itemActions[0] = 97;
    itemTexts[1] = toText(getFrames(240));
    itemActions[1] = 98;
    buildPanel();
    initCardList();
    setSoftKeys(154, 136);
  }

  /**
   * Re-fits the card screen after a size change; the list height depends on the selected tab.
   */
  private static void layoutCardMenu() {
    relayoutPanels();
    if (panelCount > 1) {
      panels2[1].horizontal = screenHeight < screenWidth;
      panels2[1].scrollOffset = 0;
    }
    if (panelCount > 0) {
      panels2[0].setBounds(0, 55, screenWidth, 52);
    }
    if (panelCount > 1) {
      // On tab 0 the list stops short to leave room for the three-line description that drawRoster
      // paints only on tab 0; on other tabs it runs down to the bottom strip.
      panels2[1].setBounds(0, 107, screenWidth,
          panels2[0].selected > 0
              ? screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 107 - 7
                  : screenHeight - 10 - 52 - 107 - 7
              : screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - mLineHeight * 3 - 7 - 107
                  : screenHeight - 10 - 52 - mLineHeight * 3 - 7 - 107);
    }
  }

  /**
   * Draws the card screen and, on tab 0, a three-line frame describing the selected card at its
   * current level.
   */
  private static final void drawRoster(Graphics g) {
    final int z = (screenHeight >= screenWidth) ? 20 : 0;
    drawPanel(g, z, 157);

    for (int i = 0; i < panelCount; i++) {
      panels2[i].paint(g, screenWidth >> 1);
    }

    if (panelCount > 1 && panels2[0].selected == 0 && pendingAction2 != 0) {
      int sel = panels2[1].selected;
      // The panel's label value is the card data id, so (id - 1573) / 42 yields the card index
      // into cardLevels.
      int id = (panels2[1].itemLabels[sel] - 1573) / 42;
      // Level text is picked at id + 4 + 6 * level: card 0 at level 1 reads entry 1583.
      int temp = panels2[1].itemLabels[sel] + 4 + 6 * cardLevels[id];
      short[] l = getFrames(temp);
      int y = (screenHeight >= screenWidth) ? (screenHeight - 20 - 10 - 52 - mLineHeight * 3)
          : (screenHeight - 10 - 52 - mLineHeight * 3);
      Panel.paintFrame(g, 2, 0, y, screenWidth, mLineHeight * 3, 0x15100D, 15, true, l, 0x14);
    }
  }

  /**
   * Builds one list of every companion, marking active ones with itemMarks 1; selection starts on
   * companionIds[0].
   */
  private static void initCompanionList() {
    confirmOpen = false;
    setPanelBounds(0, 55, screenWidth, screenHeight >= screenWidth
        ? screenHeight - 20 - 10 - 52 - 7 - 55
        : screenHeight - 10 - 52 - 7 - 55);
    listSpacing = 16;
    listType = 4;
    itemIcons = new int[companionTotal];
    itemMarks = new byte[companionTotal];
    itemCounts = new int[companionTotal];
    itemDisabled = new boolean[companionTotal];
    itemIds = new int[companionTotal];
    itemStyles = new int[companionTotal];
    selectedCompanion = companionIds[0];
    itemTexts = new String[companionTotal];
    for (int i = 0; i < companionTotal; i++) {
      int id = companionIds[i];
      // itemCount is the write index and is not zeroed here, so it must be 0 on entry or writes
      // run past the companionTotal-sized arrays.
      itemTexts[itemCount] = getCompanionName(id);
      itemIcons[itemCount] = getCompanionIcon(id);
      if (companionActive[i]) {
        itemMarks[itemCount] = 1;
      } else {
        itemMarks[itemCount] = 0;
      }
      itemIds[itemCount] = id;
      itemCounts[itemCount] = 1;
      itemDisabled[itemCount] = false;
      itemStyles[itemCount] = 80;
      itemCount++;
    }
    showCosts = true;
    landscapeList = screenHeight < screenWidth;
    buildPanel();
    // Soft key text 177 for an active companion, 176 while the party has fewer than 5 members,
    // otherwise 154; it uses index 0 because selection starts on the first companion.
    setSoftKeys(companionActive[0] ? 177 : partySize < 5 ? 176 : 154, 136);
  }

  private static void layoutCompanionList() {
    if (sizeChanged) {
      relayoutPanels();
      panels2[0].horizontal = screenHeight < screenWidth;
      panels2[0].scrollOffset = 0;
      panels2[0].setBounds(0, 55, screenWidth, screenHeight >= screenWidth
          ? screenHeight - 20 - 10 - 52 - 7 - 55
          : screenHeight - 10 - 52 - 7 - 55);
      hintVisible = false;
    }
  }

  /**
   * Per-frame companion input; the order matters, because resize comes first, the back key is
   * checked before the confirm box takes input, and the list only sees keys when no confirm box is
   * open.
   */
  private static void updateCompanionList() {
    if (sizeChanged) {
      layoutCompanionList();
    }
    if (inputLocked) {
      return;
    }
    if (isKeyHit(532480L, 532480L)) {
      // Back while the confirm box is open only closes it: the soft keys are restored and
      // pendingAction2 is set to -1, and the screen stays put.
      if (confirmOpen) {
        confirmOpen = false;
        setSoftKeys(companionActive[selectedCompanionIndex()] ? 177 : partySize < 5 ? 176 : 154, 136);
        pendingCount = 1;
        pendingAction2 = -1;
        return;
      }
      // A pending selection is committed before the screen is left so changes are not lost.
      if (selectionDirty) {
        selectionDirty = false;
        commitSelection(mSelectedPlayer, false);
      }
      changeState(2);
    }
    // While confirm is open, handleConfirm replaces list navigation entirely.
    if (confirmOpen) {
      handleConfirm();
      return;
    }
    panels2[0].update();
    if (isKeyHit(2L, 2L)) {
      confirmOpen = true;
      hintVisible = false;
      pendingCount = 1;
      pendingAction2 |= 1;
      setSoftKeys(154, 136);
      return;
    }
    if (panels2[0].selectionChanged) {
      // List positions match companionIds order because initCompanionList filled them in that
      // order.
      selectedCompanion = companionIds[panels2[0].selected];
      setSoftKeys(companionActive[selectedCompanionIndex()] ? 177 : partySize < 5 ? 176 : 154, 136);
    }
  }

  /**
   * Sets up the hero stats page; the second panel with two choices (text 153 and 246) is built
   * only when byteBuffer holds something other than -1 for the selected hero.
   */
  private static void initStatsScreen() {
    panelCount = 1;
    if (byteBuffer[mSelectedPlayer] != -1) {
      // Portrait places the list below the 108 + mLineHeight + 9 stats frame that starts at 107;
      // landscape puts it in the right half at y 62, 118 pixels tall.
      setPanelBounds(screenHeight >= screenWidth ? 0 : (screenWidth >> 1) + 7,
          screenHeight >= screenWidth ? 107 + (108 + mLineHeight + 9) + 7 : 62,
          screenHeight >= screenWidth ? screenWidth : (screenWidth >> 1) - 7,
          screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - (107 + (108 + mLineHeight + 9) + 7) : 118);
      listType = 0;
      itemCount = 2;
      itemTexts = new String[2];
      itemTexts[0] = toText(getFrames(153));
      itemTexts[1] = toText(getFrames(246));
      itemStyles = new int[2];
      itemStyles[0] = 55;
      itemStyles[1] = 49;
      centerX = screenHeight < screenWidth ? -1 : screenWidth >> 1;
      buildPanel();
    }
    // panelCount exceeds 1 only when the second panel was built, which chooses soft key 135 over
    // 247.
    setSoftKeys(panelCount > 1 ? 135 : 247, 136);
  }

  /**
   * Re-fits both panels on resize, then stops for the frame if any panel's update returns -3; back
   * goes to state 2, and key 4096 opens state 50 only for a hero whose byteBuffer entry is -1.
   */
  private static void updateStatsScreen() {
    if (sizeChanged) {
      panels2[0].setBounds(screenHeight >= screenWidth ? 0 : 7,
          screenHeight >= screenWidth ? 55 : screenHeight - 52 - 10,
          screenHeight >= screenWidth ? screenWidth : screenWidth >> 1, 52);
      if (panels2[1] != null) {
        panels2[1].setBounds(screenHeight >= screenWidth ? 0 : (screenWidth >> 1) + 7,
            screenHeight >= screenWidth ? 107 + (108 + mLineHeight + 9) + 7 : 62,
            screenHeight >= screenWidth ? screenWidth : (screenWidth >> 1) - 7,
            screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - (107 + (108 + mLineHeight + 9) + 7) : 118);
      }
      relayoutPanels();
      centerX = screenHeight < screenWidth ? -1 : screenWidth >> 1;
    }
    for (int i = 0; i < panelCount; i++) {
      if (panels2[i].update() == -3) {
        return;
      }
    }
    if (isKeyHit(532480L, 532480L)) {
      changeState(2);
      return;
    }
    if (isKeyHit(4096L, 4096L) && byteBuffer[mSelectedPlayer] == -1) {
      changeState(50);
    }
  }

  /**
   * Draws the hero stats page: panel 0, then, unless byteBuffer is -1, a framed block with
   * portrait, name and three stat rows, then panel 1.
   */
  private static final void drawStats(Graphics g) {

    g.setClip(0, 0, screenWidth, screenHeight);
    final int z = (screenHeight >= screenWidth) ? 20 : 0;
    drawPanel(g, z, 262);

    selectFont(0);
    renderer.setStyle(0);
    panels2[0].paint(g, -1);
    if (byteBuffer[mSelectedPlayer] == -1)
      return;

    if (pendingAction2 != 0) {
      int w = (screenHeight >= screenWidth) ? (screenWidth - 14) : (screenWidth >> 1);
      int h = (screenHeight >= screenWidth) ? (108 + mLineHeight + 9) : screenHeight - 52 - 10 - 62
          - 7;
      Panel.paintFrame(g, 1, 7, (screenHeight >= screenWidth) ? 107 : 62, w, h, 0, 15, false, null, 0);

      // Cursor x is width/2 - 99 in portrait and 37 in landscape; in landscape the block is
      // centred vertically in the space left between y 62 and the bottom strip.
      w = (screenHeight >= screenWidth) ? (screenWidth >> 1) - 85 - 14 : 37;
      h = (screenHeight >= screenWidth) ? (110 + mLineHeight)
          : 62 + (screenHeight - 52 - 10 - 62 - 7 - mLineHeight - 7 - 108 >> 1) + mLineHeight;

      paintCursor(g, w, h);

      drawString(g, encodeText("" + itemNames[mSelectedPlayer]), w + 42, h - mLineHeight,
          Graphics.TOP | Graphics.HCENTER);

      h = (screenHeight >= screenWidth)
          ? (110 + mLineHeight + 108 - 6 - 108)
          : 62 + (screenHeight - 52 - 10 - 62 - 7 - mLineHeight - 7 - 108 >> 1);
      w = (screenHeight >= screenWidth) ? ((screenWidth >> 1) + 14) : 149;
      drawIconBoxAt(g, 18, w, h);
      drawString(g, encodeText("" + slotLevels[mSelectedPlayer]), w + 36 + 2,
          h + (36 - mLineHeight >> 1), Graphics.TOP | Graphics.LEFT);

      // Rows advance by the 36-pixel box plus 3 in portrait or 8 in landscape.
      h += (36 + ((screenHeight >= screenWidth) ? 3 : 8));
      w = (screenHeight >= screenWidth) ? ((screenWidth >> 1) + 14) : 149;
      drawIconBoxAt(g, 0, w, h);
      drawString(g, encodeText("" + weaponSlots[mSelectedPlayer]), w + 36 + 2,
          h + (36 - mLineHeight >> 1), Graphics.TOP | Graphics.LEFT);

      h += (36 + ((screenHeight >= screenWidth) ? 3 : 8));
      w = (screenHeight >= screenWidth) ? ((screenWidth >> 1) + 14) : 149;
      int n = statBase[mSelectedPlayer];
      int bk = blockTable[mSelectedPlayer];
      // As on the detail page, icon 82 and a "(-diff)" suffix appear when blockTable exceeds
      // statBase; for example 30 against 25 prints "30(-5)".
      drawIconBoxAt(g, (!(bk > n)) ? 2 : 82, w, h);
      if (bk > n)
        drawString(g, encodeText("" + bk + "(-" + (bk - n) + ")"), w + 36 + 2,
            h + (36 - mLineHeight >> 1), Graphics.TOP | Graphics.LEFT);
      else
        drawString(g, encodeText("" + bk), w + 36 + 2, h + (36 - mLineHeight >> 1),
            Graphics.TOP | Graphics.LEFT);
    }

    panels2[1].paint(g, centerX);
  }

  /**
   * Builds two stacked option rows: six choices (text 304 to 309, action 111) and five choices
   * (action 91) in the fixed order 302, 298, 303, 299, 300.
   */
  private static void initOptionsScreen() {
    optionsIcon = 46;
    // Portrait puts the first row at 244 + mLineHeight + 5, which is 265 for a 16-pixel line, and
    // landscape at 55 + mLineHeight + 2 in the right half; the second row sits 52 + mLineHeight
    // (+7 in portrait) lower.
    setPanelBounds(screenHeight >= screenWidth ? 0 : screenWidth >> 1,
        screenHeight >= screenWidth ? 244 + mLineHeight + 5 : 55 + (mLineHeight + 2),
        screenHeight >= screenWidth ? screenWidth : screenWidth >> 1, 52);
    listType = 2;
    itemCount = 6;
    itemTexts = new String[6];
    for (int i = 0; i < 6; i++) {
      itemTexts[i] = toText(getFrames(i + 304));
    }
    itemActions = new int[itemCount];
    for (int i = 0; i < itemCount; i++) {
      itemActions[i] = 111;
    }
    buildPanel();
    // Selection targets panels2[panelCount - 1], the panel buildPanel just produced, and restores
    // the saved firstOptionChoice.
    panels2[panelCount - 1].select(firstOptionChoice);
    setPanelBounds(screenHeight >= screenWidth ? 0 : screenWidth >> 1,
        screenHeight >= screenWidth ? 244 + mLineHeight + 5 + 52 + mLineHeight + 7
            : 55 + (mLineHeight + 2) + 52 + mLineHeight,
        screenHeight >= screenWidth ? screenWidth : screenWidth >> 1, 52);
    listWrap = false;
    listType = 2;
    itemCount = 5;
    itemTexts = new String[5];
    itemTexts[0] = toText(getFrames(302));
    itemTexts[1] = toText(getFrames(298));
    itemTexts[2] = toText(getFrames(303));
    itemTexts[3] = toText(getFrames(299));
    itemTexts[4] = toText(getFrames(300));
    itemActions = new int[itemCount];
    for (int i = 0; i < itemCount; i++) {
      itemActions[i] = 91;
    }
    buildPanel();
    // secondOptionChoice is stored 1-based, so 1 selects the first entry.
    panels2[panelCount - 1].select(secondOptionChoice - 1);
    for (int i = 0; i < panelCount; i++) {
      panels2[i].labelWidth = 160;
    }
    setSoftKeys(293, 136);
    centerX = screenHeight < screenWidth ? -1 : screenWidth >> 1;
  }

  /**
   * Re-fits the two option rows on resize, stops the frame if any panel's update returns -3, then
   * handles keys.
   */
  private static void updateOptionsScreen() {
    if (sizeChanged) {
      if (panelCount > 0) {
        panels2[0].setBounds(screenHeight >= screenWidth ? 0 : screenWidth >> 1,
            screenHeight >= screenWidth ? 244 + mLineHeight + 5 : 55 + (mLineHeight + 2),
            screenHeight >= screenWidth ? screenWidth : screenWidth >> 1, 52);
      }
      if (panelCount > 1) {
        panels2[1].setBounds(screenHeight >= screenWidth ? 0 : screenWidth >> 1,
            screenHeight >= screenWidth ? 244 + mLineHeight + 5 + 52 + mLineHeight + 7
                : 55 + (mLineHeight + 2) + 52 + mLineHeight,
            screenHeight >= screenWidth ? screenWidth : screenWidth >> 1, 52);
      }
      relayoutPanels();
      for (int i = 0; i < panelCount; i++) {
        panels2[i].labelWidth = 160;
      }
      centerX = screenHeight < screenWidth ? -1 : screenWidth >> 1;
    }
    for (int i = 0; i < panelCount; i++) {
      if (panels2[i].update() == -3) {
        return;
      }
    }
    // Left and right keys cycle the current option through stepOption, except while panel 0 has
    // entry 1 selected.
    if (panels2[0].selected != 1) {
      if (isKeyHit(262144L, 262144L)) {
        stepOption(true);
      } else if (isKeyHit(131072L, 131072L)) {
        stepOption(false);
      }
    }
    if (isKeyHit(532480L, 532480L)) {
      changeState(2);
    }
    // Confirm opens state 56 plus the panel 0 selection, so entry 0 gives 56 and entry 1 gives 57;
    // back and confirm are both checked in the same frame.
    if (isKeyHit(20480L, 20480L)) {
      changeState(56 + panels2[0].selected);
    }
  }
}
