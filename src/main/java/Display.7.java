/*
 * Builds and drives menu screens for stats, level-ups and item lists on a Canvas that keeps all
 * its state in static fields. Each builder sets the shared row fields (menuKind, menuLabels,
 * colWidths, rowIcons and others), with cameraX used as the running write index, and then calls
 * buildMenuWidgets. The matching update method re-lays out panels2 when dirty is set, passes input
 * to every panel, and switches state on certain keys. The item-transfer methods keep parallel
 * arrays in which stacked entries come first and single entries follow, and they rebuild the
 * visible list after every change.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class Display extends Canvas implements Runnable {
	private static int[] colOffsets = {0, 442};
	private static int[] rowOffsets = {0, 73};
	private static int[] counters3;
	private static String statusText;
	private static String subtitle;
	private static int cursorX;
	private static boolean soundOn;
	private static String statusText2;
	private static byte phase;
	public static int lineHeight;
	private static int cursorX2;
	private static byte[] imageBuffer;
	private static byte[] audioBuffer;
	private static Decoder renderer;
	private static int cursorY5;
	private static short[][] layoutCache;
	private static Decoder[] panels;
	private static short[][] spriteTable;
	private static byte currentUnit;
	private static short[][] frameTable;
	private static int[] valueTable;
	private static int[] counters2;
	private static boolean isPaused;
	private static boolean tabBold;
	private static int[] cutsceneSteps;
	private static boolean canAttack;
	private static boolean canUndo;
	private static Player[] players;
	private static InputStream[] streams;
	private static String[] labels;
	private static int barHeight;
	private static Dialog controller;
	public static long startTime;
	private static int cutsceneIndex;
	public static int frameCounter;
	public static int cursor2;
	public static Random random;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Layout flag read by the update methods: when set, they recompute the panel bounds for the
	 * current orientation and then clear it.
	 */
	private static boolean dirty;
	private static PuzzleQuest2 midlet;
	private static int animTick2;
	private static int cueH;
	private static int currentRow;
	private static int cueB2;
	private static int combatTurn;
	private static int animFrame2;
	private static int frameCounter2;
	private static int animFrame;
	private static int bossPhase;
	/**
	 * The stat builders raise counters4[k] by one, read the derived stat again, and then restore
	 * counters4[k]; this previews the value after one more point without changing it.
	 */
	private static byte[] counters4;
	private static int focusedIndex;
	private static byte[] equipSlots;
	private static int[] itemIds;
	private static byte inventoryCount;
	private static int[] budgetSlots;
	private static byte currentPlayer2;
	private static String[] itemNames;
	private static byte[] slotLevels;
	private static int focusIndex;
	private static int availableCount;
	private static String[] hints;
	/**
	 * bestTimes, bestScores and hints run in parallel over availableCount entries, with the
	 * stacked entries first. bestLevels covers only those first groupCounts[activeSide][1] stacked
	 * entries and holds their stack sizes.
	 */
	private static int[] bestTimes;
	private static int[] bestScores;
	private static int[] bestLevels;
	private static boolean listDirty;
	private static int battleTurn;
	/**
	 * panelCount is the number of live entries in panels2; the input and paint loops stop there,
	 * not at the array length.
	 */
	static GridMenu[] panels2;
	static int panelCount;
	private static int[] costBase;
	private static int[] itemTypes;
	private static boolean[] rowLocked;
	private static int[] rowIcons;
	private static int rowTotal;
	private static boolean changed;
	private static byte[] rowStates;
	private static int[] colWidths;
	private static int[] colIndices;
	private static byte menuKind;
	private static int cursorY4;
	private static int cameraX;
	private static String[] menuLabels;
	private static int[] categoryIndices;
	private static int[] countValues;
	private static boolean allowInput;
	private static boolean boldText;
	private static int lineHeight2;
	static int pendingAction2;
	private static boolean cutsceneDone;
	private static int[] costs2;
	private static short currentLevel2;
	private static int cutsceneTick;
	private static int[] costTable;
	private static int cueB;
	private static int cueC;
	private static byte[] entryIds;
	private static byte effectState;
	private static int activeSide;
	/**
	 * Only indices [activeSide][1] (stacked entry count) and [activeSide][2] (single entry count)
	 * are used here; their sum must equal availableCount.
	 */
	private static int[][] groupCounts;
	private static short[][][] cardDataGrid;
	public static int[][] colorTable;

/**
 * Builds two panels: a one-row panel showing the effective stat as "n/n+1", then a two-column list
 * of the stats that depend on the focused attribute, each shown as "+current/+next". The second
 * column is sized from "+99/+99 ", so larger values may not fit.
 */
private static void buildStatsMenu() {
  initView(0, 55 + lineHeight, screenWidth, 46);
  menuKind = 1;
  lineHeight2 = 16;
  allowInput = true;
  changed = false;
  rowTotal = 1;
  cameraX = 0;
  menuLabels = new String[rowTotal];
  colWidths = new int[rowTotal];
  colWidths[cameraX] = 10;
  colIndices = new int[rowTotal];
  colIndices[cameraX] = -1;
  int i = getEffectiveStat(focusIndex);
  menuLabels[cameraX++] = "" + i + '/' + (i + 1) + ' ';
  buildMenuWidgets();
  
  // The extra 20 in portrait matches the top offset paintHeader uses. For 240x320 portrait the
  // height is 320-20-10-52-146 = 92; for 320x240 landscape it is 240-10-52-146 = 32.
  initView(0, 146, screenWidth, screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 146 : screenHeight - 10 - 52 - 146);
  menuKind = 1;
  lineHeight2 = 16;
  allowInput = true;
  boldText = screenHeight < screenWidth;
  rowTotal = 2;
  cameraX = 0;
  colWidths = new int[rowTotal];
  colWidths[cameraX] = 6;
  colWidths[cameraX + 1] = 10;
  colIndices = new int[rowTotal];
  colIndices[cameraX] = -1;
  colIndices[cameraX + 1] = countChars("+99/+99 ");
  // Fixed size of 25, more than the 12 labels the largest case (focusIndex 2) writes.
  menuLabels = new String[25];
  int j;
  // each stat row shows its current value and the value after one more point
  switch (focusIndex) {
    case 0:
      menuLabels[cameraX++] = "" + getText(333);
      j = getBaseStat(0);
      counters4[0]++;
      i = getBaseStat(0);
      counters4[0]--;
      menuLabels[cameraX++] = "+" + j + "/+" + i + ' ';
      menuLabels[cameraX++] = "" + getText(334);
      j = computeItemTotal(0);
      counters4[0]++;
      i = computeItemTotal(0);
      counters4[0]--;
      menuLabels[cameraX++] = "+" + j + "/+" + i + ' ';
      break;
    case 1:
      menuLabels[cameraX++] = "" + getText(336);
      j = getEffectiveStat(1);
      i = j + 1;
      menuLabels[cameraX++] = "+" + j + "/+" + i + ' ';
      menuLabels[cameraX++] = "" + getText(337);
      j = getSpeedStat(0);
      counters4[1]++;
      i = getSpeedStat(0);
      counters4[1]--;
      menuLabels[cameraX++] = "+" + j + "/+" + i + ' ';
      break;
    case 2:
      menuLabels[cameraX++] = "" + getText(380);
      j = getMoveStat(0);
      counters4[2]++;
      i = getMoveStat(0);
      counters4[2]--;
      menuLabels[cameraX++] = "+" + j + "/+" + i + ' ';
      menuLabels[cameraX++] = "" + getText(338);
      j = rollBaseStat();
      counters4[2]++;
      i = rollBaseStat();
      counters4[2]--;
      menuLabels[cameraX++] = "+" + j + "/+" + i + ' ';
      menuLabels[cameraX++] = "" + getText(339);
      j = rollBonusStat();
      counters4[2]++;
      i = rollBonusStat();
      counters4[2]--;
      menuLabels[cameraX++] = "+" + j + "/+" + i + ' ';
      break;
    case 3:
      menuLabels[cameraX++] = "" + getText(340);
      j = getLuckStat(0);
      counters4[3]++;
      i = getLuckStat(0);
      counters4[3]--;
      menuLabels[cameraX++] = "+" + j + "/+" + i + ' ';
      menuLabels[cameraX++] = "" + getText(341);
      j = statToIndex(getEffectiveStat(3));
      counters4[3]++;
      i = statToIndex(getEffectiveStat(3));
      counters4[3]--;
      menuLabels[cameraX++] = "+" + j + "/+" + i + ' ';
      break;
    case 4:
      menuLabels[cameraX++] = "" + getText(343);
      j = computeTotalHp(0);
      counters4[4]++;
      i = computeTotalHp(0);
      counters4[4]--;
      menuLabels[cameraX++] = "+" + j + "/+" + i + ' ';
      menuLabels[cameraX++] = "" + getText(342);
      j = getHeroStat(0);
      counters4[4]++;
      i = getHeroStat(0);
      counters4[4]--;
      menuLabels[cameraX++] = "+" + j + "/+" + i + ' ';
      break;
  } 
  // Three rows are added for every attribute, with text ids offset by focusIndex from 269, 279 and
  // 285.
  menuLabels[cameraX++] = "" + getText(269 + focusIndex);
  j = computeDefense(0 + focusIndex, 0);
  counters4[0 + focusIndex]++;
  i = computeDefense(0 + focusIndex, 0);
  counters4[0 + focusIndex]--;
  menuLabels[cameraX++] = "+" + j + "/+" + i + ' ';
  menuLabels[cameraX++] = "" + getText(279 + focusIndex);
  j = computeStat(focusIndex, 0);
  counters4[0 + focusIndex]++;
  i = computeStat(focusIndex, 0);
  counters4[0 + focusIndex]--;
  menuLabels[cameraX++] = "+" + j + "/+" + i + ' ';
  menuLabels[cameraX++] = "" + getText(285 + focusIndex);
  j = rollScaledStat(focusIndex);
  counters4[0 + focusIndex]++;
  i = rollScaledStat(focusIndex);
  counters4[0 + focusIndex]--;
  menuLabels[cameraX++] = "+" + j + "/+" + i + ' ';
  // One icon per written label, including value labels, so rowIcons has the same length as the
  // used part of menuLabels.
  rowIcons = new int[cameraX];
  for (i = 0; i < cameraX; i++)
    rowIcons[i] = 13 + focusIndex; 
  
  buildMenuWidgets();
  setDragEnd(154, 136);
  // In landscape, when the second panel can scroll either way, the first panel is narrowed by 52
  // pixels and laid out again. updateDialogInput repeats this after a resize.
  if (screenHeight < screenWidth && (panels2[1].canScrollBack() || panels2[1].canScrollForward())) {
      panels2[0].width = screenWidth - 52;
    panels2[0].layout();
  } 
  pendingAction2 = -1;
}

/**
 * Builds one five-row list, "+1 <name>" for text ids 162 to 166, with icons 13 to 17. The bounds
 * are the same ones updateMenuInput restores after a resize.
 */
private static void buildLevelMenu() {
  // With lineHeight 16 the top is 62+16+7 = 85; in 240x320 portrait the height is
  // 320-20-10-24-7-85-7 = 167.
  initView(0, 62 + lineHeight + 7, screenWidth, 
      screenHeight >= screenWidth ? screenHeight - 20 - 10 - (lineHeight + 8) - 7 - (62 + lineHeight + 7) - 7 : 
      screenHeight - 10 - (lineHeight + 8) - 7 - (62 + lineHeight + 7) - 7);
  menuKind = 1;
  lineHeight2 = 16;
  focusIndex = 0;
  rowIcons = new int[5];
  categoryIndices = new int[5];
  menuLabels = new String[5];
  cameraX = 0;
  for (int i = 0; i < 5; i++) {
    menuLabels[cameraX] = "+1 " + getText(i + 162);
    categoryIndices[cameraX] = 34;
    rowIcons[cameraX] = 13 + i;
    cameraX++;
  } 
  cutsceneDone = true;
  boldText = screenHeight < screenWidth;
  buildMenuWidgets();
  setDragEnd(135, 154);
  pendingAction2 = -1;
}

/**
 * Input step for the level menu. It must run after buildLevelMenu, because it reads panels2[0].
 */
private static void updateMenuInput() {
  if (dirty) {
    layoutButtons2();
    if (panelCount > 0) {
      panels2[0].boldText = screenHeight < screenWidth;
      panels2[0].scrollOffset = 0;
    } 
    if (panelCount > 0)
      panels2[0].setBounds(0, 62 + lineHeight + 7, screenWidth, 
        screenHeight >= screenWidth ? screenHeight - 20 - 10 - (lineHeight + 8) - 7 - (62 + lineHeight + 7) - 7 : 
        screenHeight - 10 - (lineHeight + 8) - 7 - (62 + lineHeight + 7) - 7); 
    dirty = false;
  } 
  // Set again on every call, before any panel handles input.
  GridMenu.pointerHeld = true;
  for (int i = 0; i < panelCount; i++) {
    // A panel result of -3 ends the step at once, so focusIndex and the key check are skipped for
    // that frame.
    if (panels2[i].handleInput() == -3)
      return; 
  } 
  // paintHeader uses focusIndex to pick the title text 162+focusIndex, so the title follows the
  // highlighted row.
  focusIndex = panels2[0].selected;
  if (isHeld(2L, 2L))
    switchStateKeepSelection(58); 
}

/**
 * Input step for the stats screen built by buildStatsMenu. It reads panels2[1] without checking
 * panelCount, so both panels must exist.
 */
private static void updateDialogInput() {
  if (dirty) {
    layoutButtons2();
    panels2[1].boldText = screenHeight < screenWidth;
    panels2[1].scrollOffset = 0;
    if (panelCount > 0)
      panels2[0].setBounds(0, 55 + lineHeight, screenWidth, 53); 
    if (panelCount > 1)
      panels2[1].setBounds(0, 146, screenWidth, screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 146 : screenHeight - 10 - 52 - 146); 
    if (panelCount > 1 && (panels2[1].canScrollBack() || panels2[1].canScrollForward())) {
          panels2[0].width = screenWidth - 52;
      panels2[0].layout();
    } 
    dirty = false;
  } 
  for (int i = 0; i < panelCount; i++) {
    if (panels2[i].handleInput() == -3)
      return; 
  } 
  if (isHeld(532480L, 532480L))
    runScript(2); 
}

/**
 * Lays out the header row at y=55 from right to left: "/<348> " flush right, text 347 just left of
 * it, and the title taking the remaining width from x=0. All panels are painted afterwards.
 */
private static void paintHeader(Graphics paramGraphics) {
  int i = screenHeight >= screenWidth ? 20 : 0;
  drawPanel(paramGraphics, i, 397);
  i = screenWidth - measure(getFrames(348)) - measure(encodeText("  "));
  // In landscape the right edge moves in by 52 pixels, the same margin taken off the right of the
  // panels.
  if (screenHeight < screenWidth)
    i -= 52; 
  drawLabel(paramGraphics, i, 55, measure(getFrames(348)) + measure(encodeText("  ")), lineHeight, "/" + 
      getText(348) + ' ', 4);

      // i now marks the left edge of text 347, which is also the width of the title label on the
      // next lines.
      i -= countItems(347);
  drawLabel(paramGraphics, i, 55, countItems(347), lineHeight, getText(347), 4);
  drawLabel(paramGraphics, 0, 55, i, lineHeight, ' ' + getText(162 + focusIndex), 4);
  for (int j = 0; j < panelCount; j++)
    panels2[j].paint(paramGraphics, screenWidth >> 1); 
}

/**
 * The scroll view starts 3 pixels below the 57-pixel frame drawn by paintCharacterPanel. With
 * lineHeight 16: 62+22+3 = 87, plus 57+3 gives a top of 147.
 */
private static void updateWaitScreen() {
  if (dirty) {
    layoutButtons2();
    int i = 62 + (lineHeight + 6) + 3;
    int j = 57;
    int k = 3;
    i += j + k;
    j = screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52;
    // Shows text 4037+focusedIndex, so each focused entry has its own body text.
    initView(0, i, screenWidth, j - i, 4037 + focusedIndex, 20);
    dirty = false;
  } 
  updateScroll();
  if (isHeld(20480L, 20480L))
    switchStateKeepSelection(50); 
}

/**
 * Draws text 311 in render mode 1 and then restores mode 0 for the rest of the frame. The framed
 * name row appears only while pendingAction2 is non-zero.
 */
private static void paintCharacterPanel(Graphics paramGraphics) {
  int i = screenHeight >= screenWidth ? 20 : 0;
  drawPanel(paramGraphics, i, 222);
  selectFont(0);
  renderer.setRenderMode(1);
  String str = getLabel(focusedIndex);
  drawTextById(paramGraphics, 0, 62, screenWidth, countFrames(311, screenWidth) * lineHeight, 311, 17);
  selectFont(0);
  renderer.setRenderMode(0);
  if (pendingAction2 != 0) {
    i = 62 + (lineHeight + 6) + 3;
    int j = 57;
    GridMenu.paintFrame(paramGraphics, 2, 0, i, screenWidth, j, 6703947, 12, true, null, 20);
    i = screenWidth - 36;
    int k = measure(encodeText(str));
    // Centres the name inside screenWidth-36. Example: width 240 and name width 100 give
    // (204-100-3)>>1 = 50.
    i = (i - k - 3) >> 1;
    j = i;
    i = 62 + (lineHeight + 6) + 3 + 11;
    drawLabelRow(paramGraphics, j, i, str, mapTileKind(focusedIndex));
  } 
  drawBar(paramGraphics);
}

/**
 * Centres a frame vertically that holds text 223 wrapped to screenWidth-20. Landscape adds one
 * line of height. Example: 5 lines at lineHeight 16 in portrait give k = 94, and on a 320-pixel
 * screen j = 160-47 = 113.
 */
private static void paintTitleBar(Graphics paramGraphics) {
  int i = screenHeight >= screenWidth ? 20 : 0;
  drawPanel(paramGraphics, i, 222);
  selectFont(0);
  renderer.setRenderMode(0);
  i = 3;
  int j = screenHeight;
  int k = screenWidth - 20;
  if (screenHeight >= screenWidth) {
    k = countFrames(223, k) * lineHeight + 14;
    j >>= 1;
    j = (j - (k >> 1)) + 0;
  } else {
    k = (countFrames(223, k) + 1) * lineHeight + 14;
    j >>= 1;
    j = (j - (k >> 1)) + 0;
  } 
  // The height argument is worked out again with the same formula as k above; the two must stay
  // the same or the frame will not be centred.
  GridMenu.paintFrame(paramGraphics, 2, i, j, screenWidth - 20 + 14, 
      (screenHeight >= screenWidth) ? (countFrames(223, screenWidth - 20) * lineHeight + 14) : ((countFrames(223, screenWidth - 20) + 1) * lineHeight + 14), 0, 0, false, getFrames(223), 20);
}

/**
 * Checks the first paramInt2 entries of bestScores for paramInt1. On a match it merges the
 * duplicate into that entry: the stacked count drops by one, the matching bestLevels entry grows
 * by one, and the method returns false. Callers must not count the entry again.
 */
private static boolean isUniqueSlot(int paramInt1, int paramInt2) {
  for (int i = 0; i < paramInt2; i++) {
    if (bestScores[i] == paramInt1) {
      groupCounts[activeSide][1] = groupCounts[activeSide][1] - 1;
      bestLevels[i] = bestLevels[i] + 1;
      return false;
    } 
  } 
  return true;
}

/**
 * Mode 3 builds a two-section list: the rows from the first resetMenuRows pass, then the rows from
 * the second pass with cueB 6. Any other mode lists the prepared bestScores entries when
 * availableCount is positive. Each row uses two labels (rowTotal 2).
 */
private static void rebuildItemList(byte paramByte) {
  int m;
  battleTurn = 0;
  panelCount = 1;
  // Portrait also subtracts 52+lineHeight. For 240x320 with lineHeight 16: 320-20-10-52-52-16-104
  // = 66.
  initView(0, 104, screenWidth, 
      (
      screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - (
      (screenHeight < screenWidth) ? 0 : 52) - lineHeight - 104);
  lineHeight2 = 16;
  if (paramByte == 3) {
    menuKind = 1;
    rowTotal = 2;
    effectState = paramByte;
    resetMenuRows();
    // The first section's entryIds are copied here, because entryIds and cueC are read again for
    // the second section after the next resetMenuRows call.
    m = cueC;
    int[] arrayOfInt = new int[m];
    for (int b1 = 0; b1 < cueC; b1++)
      arrayOfInt[b1] = entryIds[b1]; 
    battleTurn = m;
    effectState = 0;
    cueB = 6;
    resetMenuRows();
    // Labels count two per row and the per-row arrays are half that. Example: 3 rows plus 2 rows
    // give 10 labels and 5 per-row slots.
    cameraX = (battleTurn + cueC) * rowTotal;
    menuLabels = new String[cameraX];
    rowIcons = new int[cameraX >> 1];
    rowStates = new byte[cameraX >> 1];
    itemTypes = new int[cameraX >> 1];
    costBase = new int[cameraX >> 1];
    rowLocked = new boolean[cameraX >> 1];
    // rows of the first list, then the rows of the second list
    for (int b2 = 0, b3 = 0; b2 < battleTurn; b2++) {
      m = itemIds[arrayOfInt[b2]];
      menuLabels[b3] = describe(m);
      menuLabels[b3 + 1] = " ";
      b3 += 2;
      rowIcons[b2] = typeOf(m);
      int slot = arrayOfInt[b2];
      // Marked 1 when the item's slot matches any of the six equipSlots.
      rowStates[b2] = (slot == equipSlots[0] || slot == equipSlots[1] || slot == equipSlots[2] || slot == equipSlots[3] || slot == equipSlots[4] || slot == equipSlots[5]) ? (byte) 1 : (byte) 0;
      itemTypes[b2] = 0;
      costBase[b2] = m;
      rowLocked[b2] = false;
    } 
    int i = 0;
    // Second-section rows show the name from text 809+m and the count budgetSlots[m]; costBase
    // keeps the index m.
    for (int b4 = 0; b4 < cueC; b4++) {
      m = entryIds[b4];
      menuLabels[battleTurn * rowTotal + i] = decodeText(getFrames(809 + m));
      menuLabels[battleTurn * rowTotal + i + 1] = "" + budgetSlots[m];
      i += 2;
      rowIcons[battleTurn + b4] = costTable[m];
      rowStates[battleTurn + b4] = 0;
      itemTypes[battleTurn + b4] = 0;
      costBase[battleTurn + b4] = m;
      rowLocked[battleTurn + b4] = false;
    } 
  } else {
    menuKind = 1;
    rowTotal = 2;
    cameraX = 2 * availableCount;
    rowIcons = new int[cameraX >> 1];
    menuLabels = new String[cameraX];
    int b = 0;
    for (m = 0; m < availableCount; m++) {
      menuLabels[b] = hints[m];
      if (m < groupCounts[activeSide][1]) {
        // Only stacked entries show a count; single entries get an empty second label.
        menuLabels[b + 1] = "" + bestLevels[m] + ' ';
      } else {
        menuLabels[b + 1] = "";
      } 
      b += 2;
      rowIcons[m] = bestTimes[m];
    } 
  } 
  cutsceneDone = true;
  boldText = screenHeight < screenWidth;
  buildMenuWidgets();
  chooseNextAction();
}

/**
 * Builds the two-label header and, only when listDirty is set, generates a fresh list: stacked
 * picks first, then single items. It then rebuilds the visible list.
 */
private static void openSelectionMenu() {
  loadSpriteSheet(102, true, true);
  initView(0, 55, screenWidth, 42);
  menuKind = 3;
  cameraX = 2;
  countValues = new int[2];
  menuLabels = new String[cameraX];
  menuLabels[0] = decodeText(getFrames(344));
  countValues[0] = 107;
  menuLabels[1] = itemNames[currentPlayer2];
  countValues[1] = 108;
  boldText = screenHeight < screenWidth;
  buildMenuWidgets();
  if (listDirty) {
    hints = null;
    bestTimes = null;
    availableCount = groupCounts[activeSide][1] + groupCounts[activeSide][2];
    bestScores = new int[availableCount];
    hints = new String[availableCount];
    bestTimes = new int[availableCount];
    bestLevels = new int[groupCounts[activeSide][1]];
    int b1 = 0;
    // b2 keeps the original stacked count. isUniqueSlot lowers groupCounts during the loop, but
    // the number of stacked picks stays the same.
    int b2 = groupCounts[activeSide][1];
    for (int b3 = 0; b3 < availableCount; b3++) {
      if (b3 < b2) {
        int m;
        // b1 moves forward only for new entries, so duplicates merged by isUniqueSlot leave no
        // gaps.
        if (isUniqueSlot(m = pickCategoryItem(9, 2), b3)) {
          bestTimes[b1] = costTable[m];
          hints[b1] = decodeText(getFrames(m + 809));
          bestScores[b1] = m;
          bestLevels[b1] = 1;
          b1++;
        } 
      } else {
        byte b;
        // Item level is uniform in [low, high], where low = b-2 (or 1 when b<=3) and high = b+2
        // (capped at 50). Example: b=10 gives 8 + r%5, so 8 to 12; b=49 gives 47 to 50. The &
        // keeps the remainder non-negative.
        int m = pickItem(-1, -1, ((b = slotLevels[currentPlayer2]) > 3 ? b - 2 : 1) + (random.nextInt() & Integer.MAX_VALUE) % ((b < 48 ? b + 2 : 50) - (b > 3 ? b - 2 : 1) + 1), 9, 9);
        bestTimes[b1] = typeOf(m);
        String str = describe(m);
        hints[b1] = str;
        bestScores[b1] = m;
        b1++;
      } 
    } 
    // Recomputed because merged duplicates lowered the stacked count. The arrays keep their
    // original length, so trailing slots can go unused.
    availableCount = groupCounts[activeSide][1] + groupCounts[activeSide][2];
    listDirty = false;
  } 
  rebuildItemList((byte)0);
  chooseNextAction();
}

/**
 * Moves the selected entry out of the list. A stacked entry is added with its stack size (at least
 * 1). A single entry is refused when inventoryCount is 24 or more, and the method returns before
 * anything changes.
 */
private static void removeSelectedItem() {
  int m;
  if ((m = panels2[1].selected) < groupCounts[activeSide][1]) {
    addItem(bestScores[m], bestLevels[m] > 1 ? bestLevels[m] : 1);
    groupCounts[activeSide][1] = groupCounts[activeSide][1] - 1;
  } else {
    if (inventoryCount >= 24)
      return; 
    removeItem(bestScores[m]);
    groupCounts[activeSide][2] = groupCounts[activeSide][2] - 1;
  } 
  availableCount--;
  // Closes the gap by shifting later entries down one. bestLevels shifts only while inside the
  // reduced stacked region.
  while (m < availableCount) {
    if (m < groupCounts[activeSide][1])
      bestLevels[m] = bestLevels[m + 1]; 
    bestScores[m] = bestScores[m + 1];
    hints[m] = hints[m + 1];
    bestTimes[m] = bestTimes[m + 1];
    m++;
  } 
  rebuildItemList((byte)0);
}

/**
 * Selections past the inventory rows belong to the second section. They merge into a stack with
 * the same id or become a new stack. Inventory rows are appended as single entries and taken from
 * the inventory. The two-section list is then rebuilt.
 */
private static void moveItemBetweenLists() {
  int b2;
  boolean bool;
  int m;
  if ((m = panels2[1].selected) > inventoryCount - 1) {
    bool = false;
    byte b = entryIds[m - inventoryCount];
    // merge into an existing stack of the same item if there is one
    for (b2 = 0; b2 < groupCounts[activeSide][1]; b2++) {
      if (bestScores[b2] == b) {
        bool = true;
        bestLevels[b2] = bestLevels[b2] + budgetSlots[b];
        break;
      } 
    } 
    // A new stack goes at the end of the stacked region and the singles move up one. Example: 2
    // stacks and 5 entries give the new stack index 2, and old entries 2 to 4 move to 3 to 5.
    if (!bool) {
      groupCounts[activeSide][1] = groupCounts[activeSide][1] + 1;
      int[] scores = new int[++availableCount];
      int[] arrayOfInt2 = new int[availableCount];
      String[] arrayOfString = new String[availableCount];
      int[] arrayOfInt3 = new int[groupCounts[activeSide][1]];
      for (int b3 = 0; b3 < groupCounts[activeSide][1] - 1; b3++) {
        scores[b3] = bestScores[b3];
        arrayOfString[b3] = hints[b3];
        arrayOfInt3[b3] = bestLevels[b3];
        arrayOfInt2[b3] = bestTimes[b3];
      } 
      scores[groupCounts[activeSide][1] - 1] = b;
      // The name is fitted to screenWidth-100 pixels.
      arrayOfString[groupCounts[activeSide][1] - 1] = fitText(decodeText(getFrames(b + 809)), screenWidth - 6 - 42 - 52);
      arrayOfInt3[groupCounts[activeSide][1] - 1] = budgetSlots[b];
      arrayOfInt2[groupCounts[activeSide][1] - 1] = costTable[b];
      for (int b4 = groupCounts[activeSide][1]; b4 < availableCount; b4++) {
        scores[b4] = bestScores[b4 - 1];
        arrayOfString[b4] = hints[b4 - 1];
        arrayOfInt2[b4] = bestTimes[b4 - 1];
      } 
      bestScores = scores;
      hints = arrayOfString;
      bestLevels = arrayOfInt3;
      bestTimes = arrayOfInt2;
    } 
    // Cleared after the transfer, so the same amount is not moved twice.
    budgetSlots[b] = 0;
  } else {
    groupCounts[activeSide][2] = groupCounts[activeSide][2] + 1;
    int[] arrayOfInt1 = new int[++availableCount];
    int[] arrayOfInt2 = new int[availableCount];
    String[] arrayOfString = new String[availableCount];
    for (b2 = 0; b2 < availableCount - 1; b2++) {
      arrayOfInt1[b2] = bestScores[b2];
      bestScores[b2] = itemIds[m];
      arrayOfString[b2] = hints[b2];
      arrayOfInt2[b2] = bestTimes[b2];
    } 
    bestScores = arrayOfInt1;
    bestScores[availableCount - 1] = itemIds[m];
    hints = arrayOfString;
    hints[availableCount - 1] = describe(itemIds[m]);
    bestTimes = arrayOfInt2;
    bestTimes[availableCount - 1] = typeOf(bestScores[availableCount - 1]);
    takeFromInventory(m);
  } 
  rebuildItemList((byte)3);
}
}
