/*
 * A full-screen canvas whose shared static state drives several game screens. Short texts are
 * queued into a capped list, counted down, moved a step per tick until their steps run out, and
 * drawn once their delay ends. Effect sprites are pinned to board cells, and keyed value lists are
 * packed into flat int rows. Each menu screen follows the same order: a show method fills the
 * labels and builds widgets, an update method re-lays out panels when dirty and routes input, and
 * a draw method paints the title and panels. Last, optional service settings are read from
 * application properties and a session is started with its allowed modes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class Display extends Canvas implements Runnable {
   private static int[] cellTypeTable;
   private static byte[][] cityData;
   private static String[] menuLabels;

   private static int[] categoryIndices;
   private static boolean allowInput;
   public static int screenWidth;
   public static int screenHeight;
   private static boolean dirty;
   public static int lineHeight;
   private static int currentFont;

   private static int cursorY7;
   private static byte currentPlayer2;
   private static int[] itemKinds;


   public static int[] colors;
   private static int[] scores;
   private static int clickCount;
   private static Player[] players;
   private static String[] stringTable;
   private static int centerX;
   static int pendingAction2;
   private static int barLeft;
   private static int gameMode;
   private static String statusText;
   private static int[] countValues;
   private static int lineHeight2;
   private static int[] rowIcons;
   private static Decoder renderer;
   private static int cursorY5;
   private static int effectDelay;
   private static int bestCandidate;
   private static int baseSeed;
   private static int actionIndex2;
   /**
    * Queued texts use 9 shorts each, as described at queueSpriteFull; only the first
    * pendingDialogs records (up to 16) are live, and record i pairs with pixelTableL[i].
    */
   private static short[] pixelStepsA;
   private static int candidateCount;
   private static short[][] candidateMoves;
   private static int stepCounter;
   private static short currentLevel2;
   private static int[] leaderboardOffsets;
   private static int menuState2;
   private static int focusIndex;
   private static short[][] spriteTable;
   private static int animFrame2;
   private static int animFrame;


   private static int bonusPoints;
   private static int cueC;
   private static int rowTotal;

   private static boolean bonusArmed;
   private static int[] yOffsets = new int[]{0, 442};
   private static int[] colOffsets = new int[]{0, 73};
   private static int defenderCount;
   private static int attackTarget;
   private static int cameraX;
   private static int cursorY;
   private static int[][] leaderboardNames;
   private static String[] leaderboardLabels;
   private static int[][] blinkCounters;
   private static int animTimerA;
   private static int animTimerB;
   private static Decoder[] panels;
   private static int spriteCount;
   /**
    * Live board effects occupy slots 0 to spriteCount-1, at most 20; freed slots are set to null.
    */
   private static ArrowButton[] sprites2;
   public static boolean fullscreen;
   /**
    * Each row holds packed slot lists, read and written only through the setSlot and getSlot
    * methods below.
    */
   private static int[][] cardOrderGrid;
   private static int cellWidth;
   private static int cellHeight;
   private static int gridOriginY;
   private static int boardLeft;
   private static int boardHeight;
   private static int cueA;
   private static int loadCount;
   private static int currentState;
   private static String clientId;
   private static byte currentPlayer;
   private static int cursorX;
   private static String apiKey;
   private static int nextState;
   private static int itemCount;
   private static int actionState;
   private static int gridRows;
   private static short lastDamage;
   private static short[][] mapPoints;
   private static int dirtyFlags;

   private static int dealtPoints;
   private static int[] damageCounts;
   private static boolean boldText;
   private static long lastTickMs;
   private static byte bonusKind;
   private static int cursorY6;
   public static int lastErrorCode;

   private static byte menuKind;
   static Thread gameThread;
   private static int cueB;
   public static final int[] leaderboardSizes;
   private static short[][] chainLinks;
   private static PuzzleQuest2 midlet;
   public static int[] allowedModes;
   public static GameHost display;
   static SpriteSheet[] sprites;
   private static int pendingDialogs;
   /**
    * Text for queued record i, kept in step with pixelStepsA when records shift down.
    */
   private static short[][] pixelTableL;
   static GridMenu[] panels2;
   private static int centerY;
   static int panelCount;
   public static int[][] colorTable;
   public static int frameCounter;
   private static int cursorX4;

   /**
    * Draws icon frame 35 of sheet 26 followed by a count, the pair centred in width. The count
    * halves the blink counter rounding up, so 3 or 4 show 2 and 1 shows 1; zero shows text 381
    * instead of a digit.
    */
   public static void drawCounterBadge(Graphics g, int col, int row, int x, int y, int width) {
      SpriteSheet sheet = sprites[26];
      short iconWidth = sheet.frameWidths[35];
      short iconHeight = sheet.frameHeights[35];
      // Row height is the larger of text line and icon, so the icon's bottom and the text share
      // one baseline.
      int rowHeight = lineHeight >= iconHeight ? lineHeight : (int)iconHeight;
      int count = (blinkCounters[row][col] + 1) / 2;
      short[] text;
      int textWidth;
      if (count == 0) {
         text = getFrames(381);
         textWidth = measure(getFrames(381));
      } else {
         String digits = "" + count;
         text = encodeText(digits);
         textWidth = countChars(digits);
      }

      // The 2 is the gap between icon and text, and 5 is extra width in the centred total.
      // Example: width 100, icon 20, text 30 gives left = x + (100 - 57) / 2 = x + 21.
      int left = x + (width - (iconWidth + 2 + textWidth + 5)) / 2;
      int baseline = y + rowHeight;
      int textOffset = lineHeight - animFrame2;
      sheet.drawSprite(g, 35, left, baseline - iconHeight, 0);
      drawText(g, text, left + iconWidth + 2, baseline + textOffset, 36);
   }

   // Each slot list is laid out as [key, count, value1..valueN] entries within 100 cells.
   private static void setSlotPlayer(int grid, int key, int value) {
      // Scans slots until it finds the key or the first -1 slot, which it claims for the key, then
      // appends the value after the key's existing values.
      int pos = 0;

      while(pos < 100) {
         int slotKey = cardOrderGrid[grid][pos];
         // A negative stored count is read as zero, so a fresh -1 slot starts empty.
         int length = 0 >= cardOrderGrid[grid][pos + 1] ? 0 : cardOrderGrid[grid][pos + 1];
         if (slotKey == -1 || slotKey == key) {
            cardOrderGrid[grid][pos] = key;
            ++length;
            cardOrderGrid[grid][pos + 1] = length;
            for(int i = cardOrderGrid[grid].length - 1; i > pos + 1 + length; --i) {
               cardOrderGrid[grid][i] = cardOrderGrid[grid][i - 1];
            }

            cardOrderGrid[grid][pos + 1 + length] = value;
            return;
         }

         // Jumps over the key cell, the count cell and the values. Example: [5, 2, a, b, -1, ...]
         // moves pos from 0 to 4. Adding key 7 there gives [7, 1, v] at cells 4 to 6.
         pos += length + 1;
         ++pos;
      }

   }

   /**
    * Overwrites the index-th value of an existing key; a key of -1 or a key not found leaves the
    * row unchanged.
    */
   private static void setSlotValue(int grid, int key, int index, int value) {
      if (key != -1) {
         int length;
         for(int pos = 0; pos < 100; pos += length + 1, ++pos) {
            int slotKey = cardOrderGrid[grid][pos];
            length = cardOrderGrid[grid][pos + 1];
            if (slotKey == key) {
               cardOrderGrid[grid][pos + 2 + index] = value;
               return;
            }
         }

      }
   }

   /**
    * Returns the index-th value stored for key, or 0 when the key is not in the first 100 cells.
    */
   private static int getSlotValue(int grid, int key, int index) {
      int result = 0;

      int length;
      for(int pos = 0; pos < 100; pos += length + 1, ++pos) {
         int slotKey = cardOrderGrid[grid][pos];
         length = cardOrderGrid[grid][pos + 1];
         if (slotKey == key) {
            result = cardOrderGrid[grid][pos + 2 + index];
            break;
         }
      }

      return result;
   }

   /**
    * Bounds vertical movement to a band 336 pixels tall. In portrait it sits 40 pixels above the
    * bottom, and in landscape it is centred. Example: landscape height 360 gives 12 to 348;
    * portrait height 640 gives 264 to 600.
    */
   private static void queueSprite(short[] text, int font, int palette, int x, int y, int dx, int dy, int steps, int delay, int flags) {
      queueSpriteFull(text, font, palette, x, y, dx, dy, steps, delay, flags, screenHeight >= screenWidth ? screenHeight - 336 - 40 : screenHeight - 336 >> 1, (screenHeight >= screenWidth ? screenHeight - 336 - 40 : screenHeight - 336 >> 1) + 336);
   }

   // Queued floating texts are stored as 9 shorts each: font, palette, x, y, dx, dy, steps left, delay, dirty flags.
   private static void queueSpriteFull(short[] text, int font, int palette, int x, int y, int dx, int dy, int steps, int delay, int flags, int minY, int maxY) {
      // When all 16 records are used, the oldest is dropped so the new one always fits.
      if (pendingDialogs == 16) {
         removeSprite(0);
      }

      int base = pendingDialogs * 9;
      ++pendingDialogs;
      pixelTableL[base / 9] = text;
      // In landscape, outside mode 0, x is forced to screenWidth - 180; for example width 640
      // gives 460.
      if (gameMode != 0 && screenHeight < screenWidth) {
         x = (screenHeight >= screenWidth ? screenWidth - 370 : screenWidth - 360) + (screenWidth - (screenHeight >= screenWidth ? screenWidth - 370 : screenWidth - 360) >> 1);
      }

      int previousFont = currentFont;
      // The sprite's font is selected only so that lineHeight matches it for the clamp below; the
      // previous font is restored afterwards.
      selectFont(font);
      int stepCount = steps;
      if (dy > 0 && steps * dy + y + lineHeight > maxY) {
         stepCount = (maxY - y - lineHeight) / dy;
      } else if (dy < 0 && y + steps * dy < minY) {
         // Moving up, the count is the distance to minY over the speed. Example: y 400, minY 264,
         // dy -5 gives 27 steps.
         stepCount = -(y - minY) / dy;
      }

      selectFont(previousFont);
      pixelStepsA[base] = (short)font;
      pixelStepsA[base + 1] = (short)palette;
      pixelStepsA[base + 2] = (short)x;
      pixelStepsA[base + 3] = (short)y;
      pixelStepsA[base + 4] = (short)dx;
      pixelStepsA[base + 5] = (short)dy;
      pixelStepsA[base + 6] = (short)stepCount;
      pixelStepsA[base + 7] = (short)delay;
      pixelStepsA[base + 8] = (short)flags;
   }

   /**
    * Draws only records whose delay has reached zero. The stored x is a centre, so a screen-wide
    * box starts at x minus half the screen width, with height taken from the measured line count.
    */
   private static void drawSprites(Graphics g) {
      for(int i = 0; i < pendingDialogs; ++i) {
         int base = i * 9;
         if (pixelStepsA[base + 7] <= 0) {
            selectFont(pixelStepsA[base]);
            short palette = pixelStepsA[base + 1];
            renderer.setPalette(palette);
            int lines = measureText(pixelTableL[i], screenWidth);
            int height = lines * lineHeight;
            // Clip is reset to the whole screen because the text box may extend past the edges.
            g.setClip(0, 0, screenWidth, screenHeight);
            drawFrames(g, pixelTableL[i], pixelStepsA[base + 2] - screenWidth / 2, pixelStepsA[base + 3], screenWidth, height, 0, 3);
         }
      }

   }

   /**
    * A record first spends its delay ticks waiting. It then moves by dx and dy once per call,
    * marking its dirty flags, and is removed when its step count drops below zero, so a record
    * with s steps moves s + 1 times.
    */
   private static void updateSprites() {
      for(int i = 0; i < pendingDialogs; ++i) {
         int base = i * 9;
         if (pixelStepsA[base + 7] > 0) {
            --pixelStepsA[base + 7];
         } else {
            short dx = pixelStepsA[base + 4];
            short dy = pixelStepsA[base + 5];
            pixelStepsA[base + 2] += dx;
            pixelStepsA[base + 3] += dy;
            if (dx != 0 || dy != 0) {
               dirtyFlags |= pixelStepsA[base + 8];
            }

            --pixelStepsA[base + 6];
            if (pixelStepsA[base + 6] < 0) {
               dirtyFlags |= pixelStepsA[base + 8];
               // Removal shifts later records into slot i, so the record that lands there is not
               // advanced until the next call.
               removeSprite(i);
            }
         }
      }

   }

   /**
    * Closes the gap by shifting the later 9-short records and their texts down one place; it does
    * nothing when the list is empty.
    */
   private static void removeSprite(int index) {
      if (pendingDialogs > 0) {
         for(int i = 9 * (index + 1); i < 9 * pendingDialogs; ++i) {
            pixelStepsA[i - 9] = pixelStepsA[i];
         }

         for(int i = index + 1; i < pendingDialogs; ++i) {
            pixelTableL[i - 1] = pixelTableL[i];
         }

         --pendingDialogs;
      }
   }

   private static void clearSprites() {
      while(pendingDialogs > 0) {
         removeSprite(pendingDialogs - 1);
      }

   }

   /**
    * Evicts the oldest effect when 20 are live and loads sheet 28 on first use. Rows count upward
    * from the board bottom: with board height 300 and cell height 40, row 0 sits at gridOriginY +
    * 260.
    */
   private static void spawnEffect(int col, int row, int frame, byte mode) {
      if (spriteCount == 20) {
         removeEffect(0);
      }

      if (sprites[28] == null) {
         loadSpriteSheet(28, true, true);
      }

      ArrowButton effect = new ArrowButton(sprites[28]);
      effect.setPosition(boardLeft + col * cellWidth, gridOriginY + boardHeight - row * cellHeight - cellHeight);
      effect.setFrame((short)frame);
      effect.mode = mode;
      sprites2[spriteCount] = effect;
      ++spriteCount;
   }

   /**
    * Shifts later effects down and nulls the freed last slot so it holds no stale reference.
    */
   private static void removeEffect(int index) {
      for(int i = index + 1; i < spriteCount; ++i) {
         sprites2[i - 1] = sprites2[i];
      }

      --spriteCount;
      sprites2[spriteCount] = null;
   }

   private static void clearEffects() {
      while(spriteCount > 0) {
         sprites2[spriteCount - 1] = null;
         --spriteCount;
      }

   }
   /**
    * Builds a two-column list, name and padded count, for each of the 10 entries with a positive
    * damage count. rowIcons gets entry index + 3, and cameraX ends as the number of labels, two
    * per row. The view starts below the score rows at 119 + 2 * lineHeight, which is 151 when
    * lineHeight is 16.
    */
   private static void showRewardMenu() {
      selectFont(0);
      renderer.setPalette(0);
      if (gameMode == 0) {
         initView(0, 62 + lineHeight + 7 + 36 + 7 + lineHeight + 7, screenWidth, screenHeight >= screenWidth ? screenHeight - 20 - 10 - (62 + lineHeight + 7 + 36 + 7 + lineHeight + 7) - 52 : screenHeight - 10 - (62 + lineHeight + 7 + 36 + 7 + lineHeight + 7) - 52);
         menuKind = 1;
         rowTotal = 2;
         clearStrings();
         rowIcons = null;
         menuLabels = new String[rowTotal * 10];
         rowIcons = new int[10];
         lineHeight2 = 16;
         allowInput = true;
         cameraX = 0;
         int iconCount = 0;

         for(int i = 0; i < 10; ++i) {
            if (damageCounts[i] > 0) {
               menuLabels[cameraX++] = decodeText(getFrames(i + 809));
               menuLabels[cameraX++] = " " + damageCounts[i] + " ";
               rowIcons[iconCount++] = i + 3;
            }
         }

         boldText = screenHeight < screenWidth;
         buildMenuWidgets();
      }
   }

   /**
    * On a dirty frame, panel 0 is re-laid out to the same rectangle showRewardMenu used. A panel
    * answering -3 ends this frame's input handling before the held-key check.
    */
   private static void updateOverlay() {
      if (dirty) {
         layoutButtons2();
         if (panelCount > 0) {
            panels2[0].hasSideArrows = screenHeight < screenWidth;
            panels2[0].contentTop = 0;
         }

         if (panelCount > 0) {
            panels2[0].setBounds(0, 62 + lineHeight + 7 + 36 + 7 + lineHeight + 7, screenWidth, screenHeight >= screenWidth ? screenHeight - 20 - 10 - (62 + lineHeight + 7 + 36 + 7 + lineHeight + 7) - 52 : screenHeight - 10 - (62 + lineHeight + 7 + 36 + 7 + lineHeight + 7) - 52);
         }
      }

      for(int i = 0; i < panelCount; ++i) {
         if (panels2[i].handleInput() == -3) {
            return;
         }
      }

      if (isHeld(20480L, 20480L)) {
         // The script to run is the second-to-last byte of the current state's row in cityData.
         runScript(cityData[currentState][cityData[currentState].length - 2]);
      }

   }

   /**
    * Shows two numbers side by side, each label centred in its half of the screen. The half-width
    * minus (width of "9999" + 39) is shifted right once; for example width 360 and number width 41
    * give left 50 and right 230.
    */
   private static void drawScoreScreen(Graphics g, boolean showPanel) {
      int top = screenHeight >= screenWidth ? 20 : 0;
      int titleId = showPanel ? 214 : 217;
      int panelTop = top;
      drawPanel(g, top, titleId);
      drawTextById(g, 0, 62, screenWidth, countFrames(216, screenWidth) * lineHeight, 216, 17);
      int numberWidth = measure(encodeText("9999"));
      int leftX = (screenWidth >> 1) - (numberWidth + 39) >> 1;
      int rightX = (screenWidth >> 1) + leftX;
      drawLabelRow(g, leftX, 62 + lineHeight + 7, "" + dealtPoints, 0);
      drawLabelRow(g, rightX, 62 + lineHeight + 7, "" + bonusPoints, 1);
      if (gameMode == 0) {
         drawTextById(g, 0, 62 + lineHeight + 7 + 36 + 7, screenWidth, countFrames(215, screenWidth) * lineHeight, 215, 17);
         if (showPanel && panelCount > 1) {
            panels2[1].paint(g, centerX);
         }
      }

   }
   /**
    * Paints the title panel, 20 pixels down in portrait, then a row area from y 55 with the given
    * height.
    */
   private static void drawTitleBar(Graphics g, int titleId, int height) {
      int top = screenHeight >= screenWidth ? 20 : 0;
      int panelTitle = titleId;
      int panelTop = top;
      drawPanel(g, top, panelTitle);
      drawRowAt(g, 0, 55, screenWidth, height);
   }

   private static void selectFirstMenuItem() {
      panels2[0].setSelected(1);
   }

   /**
    * Builds the zone strip for panel 0, then opens the level list for the selected zone.
    */
   private static void showLevelMenu() {
      panelCount = 0;
      initView(0, 55, screenWidth, 52);
      menuKind = 3;
      // Find how many zones to list: stop at the first empty zone, skipping an empty zone 8.
      int zone = 0;
      int zoneCount;

      // Stops at the first zone with no candidates, except that an empty zone 8 is skipped and an
      // empty zone 9 gives 8. At most 9 entries are listed, and entry 8 stands for zone 9.
      // Example: zones 0 to 3 filled and zone 4 empty give 4 entries.
      while(true) {
         if (zone >= 10) {
            zoneCount = 9;
            break;
         }

         int levels = 0;

         for(short i = 0; i < candidateCount; ++i) {
            if (zoneOf(candidateMoves[i][0]) == zone) {
               ++levels;
            }
         }

         if (levels == 0) {
            if (zone == 9) {
               zoneCount = 8;
               break;
            }

            if (zone != 8) {
               zoneCount = zone;
               break;
            }
         }

         ++zone;
      }

      cameraX = zoneCount;
      countValues = new int[zoneCount];
      int[] textIds = new int[cameraX];

      for(int i = 0; i < cameraX; ++i) {
         // Entry 8 takes zone 9's text, matching how showSubMenu maps index 8 to zone 9.
         if (i == 8) {
            textIds[i] = i + 200 + 1;
         } else {
            textIds[i] = i + 200;
         }
      }

      // Labels are decoded while pack 5 is loaded with these same ids, and the pack is released
      // once the labels are built.
      loadPackSelected(5, textIds, cameraX, true);
      menuLabels = new String[cameraX];

      for(int i = 0; i < cameraX; ++i) {
         if (i == 8) {
            menuLabels[i] = decodeText(getFrames(i + 200 + 1));
         } else {
            menuLabels[i] = decodeText(getFrames(i + 200));
         }

         countValues[i] = 118;
      }

      unloadPack(5);
      buildMenuWidgets();
      int selectedZone;
      if (bestCandidate >= 0) {
         if ((selectedZone = zoneOf(candidateMoves[bestCandidate][0])) == 9) {
            --selectedZone;
         }
      } else if ((selectedZone = zoneOf(currentLevel2)) == 9) {
         --selectedZone;
      }

      panels2[0].setSelected(selectedZone);
      if (selectedZone >= 0) {
         showSubMenu(selectedZone);
      } else {
         showSubMenu(0);
      }

      setDragEnd(135, 136);
   }

   /**
    * Rebuilds panel 1 with the levels of one zone, read from candidateMoves, and copies their
    * pairs into mapPoints. The row for the best candidate, or for the current level when there is
    * none, gets cell type 2 and is selected. A zone with no levels builds nothing.
    */
   private static void showSubMenu(int zone) {
      panelCount = 1;
      if (zone == 8) {
         ++zone;
      }

      initView(0, 107, screenWidth, (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - 107);
      menuKind = 1;
      lineHeight2 = 16;
      int count = 0;
      int selected = -1;
      int targetZone = zone;
      int levels = 0;

      for(short i = 0; i < candidateCount; ++i) {
         if (zoneOf(candidateMoves[i][0]) == targetZone) {
            ++levels;
         }
      }

      cameraX = levels;
      if (levels != 0) {
         int[] textIds = new int[cameraX];

         for(int i = 0; i < candidateCount; ++i) {
            if (zoneOf(candidateMoves[i][0]) == zone) {
               mapPoints[count][0] = candidateMoves[i][0];
               mapPoints[count][1] = candidateMoves[i][1];
               // Level names are text ids offset from 1038 by the level number.
               textIds[count] = 1038 + candidateMoves[i][0];
               if (bestCandidate >= 0 && i == bestCandidate || bestCandidate < 0 && candidateMoves[i][0] == currentLevel2) {
                  selected = count;
               }

               ++count;
            }
         }

         loadPackSelected(5, textIds, cameraX, true);
         menuLabels = new String[cameraX];
         categoryIndices = new int[cameraX];
         cellTypeTable = new int[cameraX];

         for(int i = 0; i < cameraX; ++i) {
            menuLabels[i] = decodeText(getFrames(textIds[i]));
            categoryIndices[i] = 51;
            if (selected >= 0 && i == selected) {
               cellTypeTable[i] = 2;
            } else {
               cellTypeTable[i] = -1;
            }
         }

         unloadPack(5);
         boldText = screenHeight < screenWidth;
         buildMenuWidgets();
         panels2[1].setSelected(selected);
      }
   }

   private static void drawMenus(Graphics g) {
      int top = screenHeight >= screenWidth ? 20 : 0;
      drawPanel(g, top, 291);

      for(int i = 0; i < panelCount; ++i) {
         panels2[i].paint(g, screenWidth >> 1);
      }

   }

   /**
    * Panel 0 is the 52-pixel zone strip at y 55, and panel 1 fills the space from y 107 down to
    * the bottom bar.
    */
   private static void updateScoreMenu() {
      if (dirty) {
         layoutButtons2();
         if (panelCount > 1) {
            panels2[1].hasSideArrows = screenHeight < screenWidth;
            panels2[1].contentTop = 0;
         }

         panels2[0].setBounds(0, 55, screenWidth, 52);
         if (panelCount > 1) {
            panels2[1].setBounds(0, 107, screenWidth, (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - 107);
         }
      }

      for(int i = 0; i < panelCount; ++i) {
         if (panels2[i].handleInput() == -3) {
            return;
         }
      }

      if (isHeld(532480L, 532480L)) {
         runScript(2);
      }

   }

   private static void showOptionsMenu() {
      // In portrait the option strip spans the full width just above the bottom bars; in landscape
      // it fills the right half below the title.
      initView(screenHeight >= screenWidth ? 0 : screenWidth >> 1, screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 7 - 52 : 55 + lineHeight + 2, screenHeight >= screenWidth ? screenWidth : screenWidth >> 1, 52);
      menuKind = 2;
      // The item kind is stored one-based and converted to the zero-based option selection.
      barLeft = itemKinds[currentPlayer2] - 1;
      cameraX = 3;
      countValues = new int[3];
      menuLabels = new String[cameraX];

      for(int i = 0; i < cameraX; ++i) {
         menuLabels[i] = decodeText(getFrames(i + 301));
         countValues[i] = 89;
      }

      buildMenuWidgets();
      panels2[1].textWidth = 120;
      panels2[1].setSelected(barLeft);
   }

   private static void updateOptionsMenu() {
      if (dirty) {
         // Panel 0 keeps its own originX and only its size and top are reset.
         panels2[0].setBounds(panels2[0].originX, 55, screenHeight >= screenWidth ? screenWidth : screenWidth >> 1, screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 7 - 52 - lineHeight - 2 - 55 - 7 : screenHeight - 10 - 55);
         panels2[1].setBounds(screenHeight >= screenWidth ? 0 : screenWidth >> 1, screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 7 - 52 : 55 + lineHeight + 2, screenHeight >= screenWidth ? screenWidth : screenWidth >> 1, 52);
         layoutButtons2();
      }

      for(int i = 0; i < panelCount; ++i) {
         if (panels2[i].handleInput() == -3) {
            return;
         }
      }

      if (isHeld(532480L, 532480L)) {
         runScript(2);
      }

   }
   private static void drawOptionsMenu(Graphics g) {
      int top = screenHeight >= screenWidth ? 20 : 0;
      drawPanel(g, top, 293);

      for(int i = 0; i < panelCount; ++i) {
         panels2[i].paint(g, screenHeight < screenWidth ? -1 : screenWidth >> 1);
      }

      // The 186-pixel bar is centred on the full width in portrait, or on the right half in
      // landscape; for example width 640 gives x 387.
      paintBar(g, 297, screenHeight >= screenWidth ? screenWidth - 186 >> 1 : screenWidth / 2 + (screenWidth / 2 - 186) / 2, screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 7 - 52 - lineHeight - 2 : 55, 186);
   }

   private static void updateInfoMenu() {
      if (dirty) {
         panels2[0].setBounds(0, 55, screenWidth, (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - 55 - 7);
         layoutButtons2();
         // -1 is passed as the paint centre in landscape, where content is not centred on the
         // screen middle.
         centerX = screenHeight < screenWidth ? -1 : screenWidth >> 1;
      }

      for(int i = 0; i < panelCount; ++i) {
         if (panels2[i].handleInput() == -3) {
            return;
         }
      }

      if (isHeld(532480L, 532480L)) {
         runScript(2);
      }

   }
   /**
    * When an action is pending, shows the item row for the current bonus kind, using texts 417 +
    * kind centred with its 36-pixel icon, and below it description 427 + kind. The description
    * runs from the screen's vertical middle down to the bottom bar.
    */
   private static void drawBanner2(Graphics g) {
      int top = screenHeight >= screenWidth ? 20 : 0;
      drawPanel(g, top, 416);
      selectFont(0);
      renderer.setPalette(0);
      if (pendingAction2 != 0) {
         GridMenu.paintFrame(g, 2, 0, 62 + (lineHeight + 6) + 3, screenWidth, 57, 6703947, 12, true, null, 20);
         int textX = screenWidth - 36 - measure(getFrames(417 + bonusKind)) - 3 >> 1;
         int textY = 62 + (lineHeight + 6) + 3 + 11;
         int textId = 417 + bonusKind;
         int itemIndex = 0 + bonusKind;
         int rowTextId = textId;
         int rowY = textY;
         int rowX = textX;
         Graphics rowGraphics = g;
         if (pendingAction2 != 0) {
            drawItemRow(rowGraphics, rowX, rowY, getFrames(rowTextId), itemIndex, 440);
         }

         short[] description = getFrames(427 + bonusKind);
         GridMenu.paintFrame(g, 2, 0, 55 + (screenHeight >> 1), screenWidth, (screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - (55 + (screenHeight >> 1)), 1380365, 15, false, description, 0);
      }

   }

   /**
    * Has an effect only while the bonus is armed. Declining disarms it and saves. Accepting grants
    * kind 7 and sets bit 32 of menuState2, but only if flag 7 is not yet set and the current level
    * is 167; otherwise it stays armed.
    */
   private static void handleBonusKey(boolean accept) {
      if (bonusArmed) {
         if (!accept) {
            bonusArmed = false;
            saveSettings();
         } else {
            if (isSetAt(7) || currentLevel2 != 167) {
               return;
            }

            markSet(7);
            bonusKind = 7;
            menuState2 |= 32;
            bonusArmed = false;
            saveSettings();
         }

      }
   }

   /**
    * Reads the application properties; service features are on only when the first property trims
    * and upper-cases to TRUE.
    */
   private static void loadServiceConfig() {
      String addOgc = midlet.getAppProperty("OGC-Add-OGC");
      if (addOgc != null) {
         addOgc = addOgc.trim().toUpperCase();
      }

      if (addOgc != null && addOgc.equals("TRUE")) {
         fullscreen = true;
         GameMenuScreen.titleText = midlet.getAppProperty("OGC-Server-URL");
         GameMenuScreen.subtitleText = midlet.getAppProperty("OGC-Force-Protocol");
         if (GameMenuScreen.subtitleText != null) {
            GameMenuScreen.subtitleText = GameMenuScreen.subtitleText.trim().toLowerCase();
         }

         try {
            // A missing or non-numeric entry limit falls back to 10, since the exception from trim
            // or parseInt is caught.
            GameMenuScreen.maxRows = Integer.parseInt(midlet.getAppProperty("OGC-Leaderboard-Max-Entries").trim());
         } catch (Exception e) {
            GameMenuScreen.maxRows = 10;
         }

         // Allocates 5 boards, each with colour and name arrays sized by leaderboardSizes, and
         // creates the host object only once.
         colorTable = new int[5][];
         leaderboardNames = new int[5][];

         for(int i = 0; i < 5; ++i) {
            colorTable[i] = new int[leaderboardSizes[i]];
            leaderboardNames[i] = new int[leaderboardSizes[i]];
         }

         colors = new int[5];
         leaderboardOffsets = new int[5];
         leaderboardLabels = new String[10];
         GameMenuScreen.loadSettings();
         if (display == null) {
            display = new GameHost();
         }

      } else {
         fullscreen = false;
      }
   }

   /**
    * Linear search of the list set by startSession, which must run first since the array starts
    * unset.
    */
   public static boolean isAllowedMode(int mode) {
      for(int i = 0; i < allowedModes.length; ++i) {
         if (allowedModes[i] == mode) {
            return true;
         }
      }

      return false;
   }

   /**
    * Stores the credentials and clears the last error. The mode list includes 100 only on the call
    * that first turns encryption on, when the forced protocol is "mobile_encryption". Cancel and
    * wait flags are reset before the worker starts at load count 0.
    */
   public static void startSession(String key, String client) {
      apiKey = key;
      clientId = client;
      lastErrorCode = 0;
      if (GameMenuScreen.subtitleText != null && GameMenuScreen.subtitleText.equals("mobile_encryption") && !ApiClient.encryptionEnabled) {
         allowedModes = new int[]{0, 100, 1, 7, 6};
         ApiClient.encryptionEnabled = true;
      } else {
         allowedModes = new int[]{0, 1, 7, 6};
      }

      loadCount = 0;
      baseSeed = 60000;
      lastTickMs = System.currentTimeMillis();
      GameMenuScreen.cancelled = false;
      GameMenuScreen.waiting = false;
      startWorker(loadCount);
   }

}
