/*
 * Display is a full-screen Canvas whose static tables, indexed by level and then by cell or slot,
 * drive the level logic. updateLevelState recomputes which cells are active from each level's rule
 * conditions, then which doors on the current level open and which chests become revealed;
 * hasPendingObjectives, startNextEvent and markStepComplete read and update the objective state it
 * leaves behind. handleMenuAction dispatches a menu choice to dialogs, screens, loot rolls or
 * quest checks for the selected cell. prepareBattle, updateTransition, drawScreen and
 * startBattleAt run a bottom text panel and share battleEnemy, battleMode and the scroll offset
 * pendingDelay. Because all state is static, these methods communicate only through fields.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class Display extends Canvas implements Runnable {
   private static int[] xOffsets = {0, 442};
   private static int[] yOffsets = {0, 73};
   private static int[] scores;
   private static byte phase;
   public static int lineHeight;
   private static int auxState;
   private static Decoder renderer;
   private static short[][] spriteTable;
   private static Decoder[] panels;
   private static byte cameraX3;
   private static byte cameraY;
   private static Player[] players;
   private static byte[] activeCounts;
   private static boolean needsRedraw;
   private static boolean busy3;
   private static int tickCount;
   private static boolean paused2;
   private static long[] timestamps;
   private static long lastInputTime;
   private static int selectedIndex2;
   private static boolean animating2;
   private static final int[][] gridColors;
   private static int cursorY2;
   private static int camY;
   private static int cursorY3;
   private static boolean battleStarted;
   private static long nowTime;
   private static long elapsedTicks;
   public static Random random;
   public static int screenWidth;
   public static int screenHeight;
   private static boolean dirty;
   private static PuzzleQuest2 midlet;
   static SpriteSheet[] sprites;
   static int currentCommand;
   private static long lastFrameTime2;
   private static long lastFrameTime3;
   private static String[] enemyNames;
   private static int[] goldTable;
   private static int[] agiTable;
   private static byte currentPlayer2;
   private static byte[] slotLevels;
   private static int[] baseStats;
   private static int[] blockTable;
   private static int[] flags2;
   /**
    * Set to -1 to stop updateTransition from advancing or closing the panel; it then only requests
    * a redraw.
    */
   protected static int activeRegion;
   private static int battleRound2;
   /**
    * Bit flags. updateTransition ORs in 2 while the panel stays open, and a full drawScreen sets
    * every bit by storing -1.
    */
   static int pendingAction2;
   static int cutsceneCount;
   private static int bannerTimer;
   static long cutsceneTime;
   private static byte[] counts;
   private static short[][] levelCells;
   private static short[][] atkBonus;
   private static short[][] defBonus;
   private static short[][] buildingSprites;
   private static short[][] animTable;
   private static byte[][] tileTypes;
   private static byte[] countTable;
   private static short[][] abilityTable;
   private static byte[] ruleCounts;
   private static byte[][] spriteMasks;
   private static short[][] spriteCollide;
   private static byte[][] eventCodes;
   private static byte[][] eventParamA;
   private static byte[][] eventParamB;
   private static byte[] itemSlotCounts;
   private static short[][] itemIds3;
   private static byte[] itemCounts;
   private static short[][] chestIds;
   private static byte[][] cellHealth;
   private static byte[] columnCount;
   private static byte[][] spriteOverlays;
   private static byte[][] spriteMarks;
   private static byte[] eventCounts;
   private static short[][] eventStates;
   private static byte[][] dialogIdsA;
   private static byte[][] dialogIdsB;
   private static byte[][] dialogIdsC;
   private static short currentLevel2;
   private static short lastMoveCode;
   private static int pathStep;
   private static int cellIndex;
   private static int menuIndexA;
   private static int menuState;
   private static int battleEnemy;
   private static int cursorPosB;
   /**
    * Scroll offset into the panel text, in the units countFrames returns. Each advance adds 4 and
    * startBattleAt rewinds it to 0.
    */
   private static int pendingDelay;
   private static int bgmTrack;
   private static Board board;
   private static byte[][] cellFlags;
   private static byte[][] cellRevealed;
   private static byte[][] levelClear;
   private static byte[][] aliveFlags;
   private static byte[][] activeFlags;
   /**
    * One entry per cell of the current level, rewritten by updateLevelState on every call.
    */
   private static boolean[] doorOpen;
   private static int dialogTimer;
   private static int loadedIndex;
   private static Decoder currentPanel;
   /**
    * Rows of (level, cell); only the first candidateCount rows are in use.
    */
   private static short[][] candidates;
   private static int candidateCount;
   private static int bestCandidate;
   private static int bestScore;
   private static int currentSpriteId2;
   /**
    * Sprite-sheet index for the panel artwork, chosen from the enemy id in prepareBattle.
    */
   private static int battleMode;
   private static int fadeOutTimer;
   private static int fadeInTimer;
   private static int activeSlot2;
   private static int backColor;
   /**
    * Enemy id consumed by prepareBattle, which clears it to 0 once it has been copied to
    * battleEnemy.
    */
   private static int pendingAction3;
   private static boolean menuOpen;
   private static int dragStartX;
   private static int cancelFlag;
   private static int animCounter;
   private static int bonusFlag;
   private static String[] customLabels;
   private static int[] activeSlots;
   private static int customIndex;
   private static int cellNote;
   private static byte effectState;
   private static short[][] inventoryIds;
   private static byte[] unitTypes;
   private static byte[] inventoryLimits;
   private static int effectDelay;
   private static byte[] pixelCodesX;
   private static short[][] pixelTableJ;
   private static int actionState;
   public static String[][] dialogTexts;
   public static byte[] dialogFlags;


   /**
    * Recomputes activeFlags for all 189 levels, then door, chest and candidate state for
    * currentLevel2. Every cell starts active, and each rule may switch its target cell off. A
    * rule's conditions sit in a 6-slot block at rule*6 and end at the first zero code. With an
    * empty block, passed stays 0 and the target is switched off.
    */
   private static void updateLevelState() {
      for(int level = 0; level < 189; ++level) {
         int current = level;

         // Default every cell to active so that only failed rules can turn cells off.
         for(int cell = 0; cell < counts[current]; ++cell) {
            activeFlags[current][cell] = 1;
         }

         for(int rule = 0; rule < ruleCounts[current]; ++rule) {
            int target = findIndex(spriteCollide[current][rule], current);
            // a positive mask means any single matching condition is enough, otherwise all must match
            int anyMode = 0;
            if(spriteMasks[current][rule] > 0) {
               anyMode = 1;
            }

            // Example: in any-mode the conditions [false, true] give 1 at the second slot. In
            // all-mode [true, false] ends at 0, because each success only sets passed until a
            // failure resets it and breaks.
            int passed = 0;

            for(int slot = 0; slot < 6; ++slot) {
               byte code;
               if((code = eventCodes[current][rule * 6 + slot]) == 0) {
                  break;
               }

               boolean matches = testTileFlag(getAgility(code), eventParamA[current][rule * 6 + slot], eventParamB[current][rule * 6 + slot]);
               if(anyMode != 0) {
                  if(matches) {
                     passed = 1;
                     break;
                  }
               } else {
                  if(!matches) {
                     passed = 0;
                     break;
                  }

                  passed = 1;
               }
            }

            if(passed == 0) {
               activeFlags[current][target] = 0;
            }
         }
      }

      // Path tables and the target are rebuilt only after every level's activeFlags are final,
      // because they are derived from cell activity.
      buildPathTable(zoneOf(currentLevel2), false);
      buildPathTable(zoneOf(currentQuestId()), true);
      checkRequiredState2();
      chooseTarget();

      int cell;
      // Every cell still active on the current level is passed to matchState with kind 1.
      for(cell = 0; cell < counts[currentLevel2]; ++cell) {
         if(activeFlags[currentLevel2][cell] > 0) {
            matchState(levelCells[currentLevel2][cell], (byte)1, true);
         }
      }

      // A cell is a door candidate only when exactly two of its four link slots point at active
      // cells. It opens only if those two form a complete pair, either atk+def or building+anim.
      // For example, active atk and anim links make no pair, so the door stays closed.
      for(cell = 0; cell < counts[currentLevel2]; ++cell) {
         doorOpen[cell] = false;
         int index = cell;
         int activeLinks = 0;
         int linked;
         int linkedIndex;
         if(atkBonus[currentLevel2][index] > 0) {
            linked = findType0Index(atkBonus[currentLevel2][index]);
            if(activeFlags[currentLevel2][linked] != 0) {
               ++activeLinks;
            }
         }

         if(defBonus[currentLevel2][index] > 0) {
            linked = findType0Index(defBonus[currentLevel2][index]);
            if(activeFlags[currentLevel2][linked] != 0) {
               ++activeLinks;
            }
         }

         if(buildingSprites[currentLevel2][index] > 0) {
            linked = findType0Index(buildingSprites[currentLevel2][index]);
            if(activeFlags[currentLevel2][linked] != 0) {
               ++activeLinks;
            }
         }

         if(animTable[currentLevel2][index] > 0) {
            linked = findType0Index(animTable[currentLevel2][index]);
            if(activeFlags[currentLevel2][linked] != 0) {
               ++activeLinks;
            }
         }

         if(activeLinks == 2) {
            doorOpen[cell] = true;
            boolean open = true;
            short atkLink = atkBonus[currentLevel2][cell];
            linkedIndex = findType0Index(atkBonus[currentLevel2][cell]);
            if(activeFlags[currentLevel2][linkedIndex] == 0) {
               atkLink = 0;
            }

            short defLink = defBonus[currentLevel2][cell];
            linkedIndex = findType0Index(defBonus[currentLevel2][cell]);
            if(activeFlags[currentLevel2][linkedIndex] == 0) {
               defLink = 0;
            }

            short buildingLink = buildingSprites[currentLevel2][cell];
            linkedIndex = findType0Index(buildingSprites[currentLevel2][cell]);
            if(activeFlags[currentLevel2][linkedIndex] == 0) {
               buildingLink = 0;
            }

            short animLink = animTable[currentLevel2][cell];
            linkedIndex = findType0Index(animTable[currentLevel2][cell]);
            if(activeFlags[currentLevel2][linkedIndex] == 0) {
               animLink = 0;
            }

            if((atkLink <= 0 || defLink <= 0) && (buildingLink <= 0 || animLink <= 0)) {
               doorOpen[cell] = false;
            } else {
               int unitIndex;
               // Even with a complete pair, the door stays shut if its unit flag is 1, the cell is
               // blocked, or its slot has not reached state 2.
               if((unitIndex = findUnitIndex(cell)) >= 0 && cellFlags[currentLevel2][unitIndex] == 1) {
                  open = false;
               } else if(isBlockedCell(levelCells[currentLevel2][cell])) {
                  open = false;
               } else {
                  int slotIndex;
                  if((slotIndex = findSlotIndex(cell)) >= 0 && aliveFlags[currentLevel2][slotIndex] != 2) {
                     open = false;
                  }
               }

               doorOpen[cell] = open;
            }
         }
      }

      // A chest is revealed once, when its cell is active, has tile type 4 and its health is below
      // 100. A health of exactly 100 counts neither here nor as pending in hasPendingObjectives.
      for(cell = 0; cell < itemCounts[currentLevel2]; ++cell) {
         int chestCell = findType0Index(chestIds[currentLevel2][cell]);
         if(activeFlags[currentLevel2][chestCell] == 1 && tileTypes[currentLevel2][chestCell] == 4 && cellHealth[currentLevel2][cell] < 100 && cellRevealed[currentLevel2][cell] == 0) {
            cellRevealed[currentLevel2][cell] = 1;
         }
      }

      // Linear search for any candidate row already recorded for this level, so that its items are
      // added only once.
      short level = currentLevel2;
      short entry = 0;

      boolean known;
      while(true) {
         if(entry < candidateCount) {
            if(candidates[entry][0] != level) {
               ++entry;
               continue;
            }

            known = true;
            break;
         }

         known = false;
         break;
      }

      if(!known) {
         for(cell = 0; cell < itemSlotCounts[currentLevel2]; ++cell) {
            int itemCell = findType0Index(itemIds3[currentLevel2][cell]);
            if(activeFlags[currentLevel2][itemCell] != 0) {
               candidates[candidateCount][0] = currentLevel2;
               candidates[candidateCount][1] = (short)itemCell;
               ++candidateCount;
            }
         }

         // When the level contributed exactly one row, a fixed second row is appended.
         if(candidateCount == 1) {
            candidates[candidateCount][0] = 7;
            candidates[candidateCount][1] = 13;
            ++candidateCount;
         }
      }

      // The target is chosen again because the candidate list may have grown since the first pass.
      chooseTarget();
      if(currentLevel2 == 187) {
         levelClear[currentLevel2][0] = 1;
      }

   }

   /**
    * Reports unfinished work on the current level. That is either an item whose health is above
    * 100 and not yet revealed, or a column slot whose aliveFlags is still 0.
    */
   private static boolean hasPendingObjectives() {
      for(int item = 0; item < itemCounts[currentLevel2]; ++item) {
         if(cellHealth[currentLevel2][item] > 100 && cellRevealed[currentLevel2][item] == 0) {
            return true;
         }
      }

      for(int slot = 0; slot < columnCount[currentLevel2]; ++slot) {
         if(aliveFlags[currentLevel2][slot] == 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Marks the slot for cellIndex and promotes it straight to state 2, charging its spriteMarks
    * cost to baseStats. For example, a cost of 3 turns 20 into 17. The player's flag bit and song
    * are applied only the first time.
    */
   private static void markStepComplete() {
      int slot;
      if((slot = findSlotIndex(cellIndex)) >= 0) {
         aliveFlags[currentLevel2][slot] = 1;
         int doneSlot;
         if((doneSlot = findSlotIndex(cellIndex)) >= 0 && aliveFlags[currentLevel2][doneSlot] == 1) {
            if((flags2[currentPlayer2] & '耀') == 0) {
               flags2[currentPlayer2] |= '耀';
               playSong(3898);
            }

            aliveFlags[currentLevel2][doneSlot] = 2;
            short cost = (short) spriteMarks[currentLevel2][doneSlot];
            baseStats[currentPlayer2] -= cost;
         }
      }
   }

   /**
    * Maps a byte tile index, read unsigned so that -1 becomes 255, to a pixel x on a 15-column
    * grid of 24-pixel cells. The 504-pixel grid is centred in the width left after a 162-pixel
    * strip in landscape. Example in portrait at width 540: tile 16 is column 1, giving 12 + 18 +
    * 24 + 72 = 126.
    */
   private static int tileX(byte tile) {
      int index = tile;
      if(tile < 0) {
         index += 256;
      }

      return 12 + (screenHeight >= screenWidth?0:162) + (screenWidth - (screenHeight >= screenWidth?0:162) - 504 >> 1) + index % 15 * 24 + 24 + 48;
   }

   /**
    * Row is index / 15. In portrait the grid sits below a header of 36 + lineHeight + 40 pixels
    * with an equal-sized reserve below it, and in landscape both margins are 10. The grid is then
    * centred in what remains.
    */
   private static int tileY(byte tile) {
      int index = tile;
      if(tile < 0) {
         index += 256;
      }

      return 12 + (screenHeight >= screenWidth?36 + lineHeight + 40:10) + (screenHeight - (screenHeight >= screenWidth?36 + lineHeight + 40:10) - (screenHeight >= screenWidth?screenHeight - 504 - (36 + lineHeight + 40):10) - 504 >> 1) + index / 15 * 24 + 24 + 48;
   }

   /**
    * Fires once per player: when exactly two candidates exist, it sets bit 2048 and plays the
    * song. The bit keeps it from repeating.
    */
   private static void markTwoAllies() {
      if(candidateCount == 2 && (flags2[currentPlayer2] & 2048) == 0) {
         flags2[currentPlayer2] |= 2048;
         playSong(1231);
      }

   }

   /**
    * Splits the decoded text into up to 10 parts, each starting with "PRT_", a two-letter code and
    * one separator character. The code maps to a sprite id, or -1 if unknown. Example: "PRT_LA:Hi
    * PRT_XX:Bye" gives slot 426 with "Hi ", then -1 with "Bye", and bonusFlag ends at 1.
    */
   private static boolean loadPartNames() {
      if(getFrames(cursorPosB) == null) {
         return false;
      } else {
         String text = decodeText(getFrames(cursorPosB));
         bonusFlag = 0;

         for(int part = 0; part < 10; ++part) {
            int start;
            // Only a missing marker in the first part fails the whole parse.
            if((start = text.indexOf("PRT_")) < 0 && part == 0) {
               return false;
            }

            String code = text.substring(start + 4, start + 6);
            activeSlots[part] = code.equals("LA")?426:(code.equals("BR")?400:(code.equals("EB")?320:(code.equals("JA")?422:(code.equals("DR")?406:(code.equals("RA")?358:(code.equals("GO")?330:(code.equals("GT")?414:(code.equals("GB")?412:-1))))))));
            String rest;
            int next;
            if((next = (rest = text.substring(start + 7)).indexOf("PRT_")) < 0) {
               customLabels[part] = rest;
               break;
            }

            customLabels[part] = rest.substring(0, next);
            text = rest.substring(next);
            ++bonusFlag;
         }

         customIndex = 0;
         return true;
      }
   }

   /**
    * Entering mode 0 or 3 from any other mode starts animCounter at 2, and entering mode 2 clears
    * the drag origin. With command 60 active, the battle mode is reset after every change.
    */
   private static void setMode(int mode) {
      if((mode == 0 || mode == 3) && menuState != 0 && menuState != 3) {
         animCounter = 2;
      }

      if(mode == 2) {
         dragStartX = -1;
      }

      menuState = mode;
      if(currentCommand == 60) {
         resetBattleMode();
      }

   }

   /**
    * Does nothing unless objectives remain. The first slot with aliveFlags 0 supplies the event id
    * through its overlay. When that overlay is 0, the first item with health above 100 supplies
    * health % 100 instead, so a health of 105 opens event 5.
    */
   private static void startNextEvent() {
      if(hasPendingObjectives()) {
         int slot = 0;

         byte overlay;
         while(true) {
            if(slot >= columnCount[currentLevel2]) {
               overlay = 0;
               break;
            }

            if(aliveFlags[currentLevel2][slot] == 0) {
               overlay = spriteOverlays[currentLevel2][slot];
               break;
            }

            ++slot;
         }

         int target = overlay;
         if(overlay == 0) {
            target = 0;

            for(int item = 0; item < itemCounts[currentLevel2]; ++item) {
               if(cellHealth[currentLevel2][item] > 100) {
                  target = cellHealth[currentLevel2][item] % 100;
                  break;
               }
            }
         }

         setLevel(6, target);
         return;
      }

   }

   /**
    * Dispatches a menu choice for the selected cell cellIndex, while cases 9 and 10 act on
    * cancelFlag. Cases 0, 1 and 2 open the A, C and B dialog ids with setLevel kinds 1, 5 and 4
    * respectively.
    */
   private static void handleMenuAction(int action) {
      int targetIndex = findTargetIndex(currentLevel2, cellIndex);
      switch(action) {
      case 0:
         if(targetIndex >= 0) {
            setLevel(1, dialogIdsA[currentLevel2][targetIndex]);
         }

         return;
      case 1:
         if(targetIndex >= 0) {
            setLevel(5, dialogIdsC[currentLevel2][targetIndex]);
         }

         return;
      case 2:
         if(targetIndex >= 0) {
            setLevel(4, dialogIdsB[currentLevel2][targetIndex]);
         }

         return;
      case 3:
         startQuestFor(levelCells[currentLevel2][cellIndex], true);
         return;
      case 4:
         int category;
         if((category = getTileCategory(levelCells[currentLevel2][cellIndex])) < 0) {
            return;
         } else {
            // The loot table is regenerated only while unitTypes for this category is 0: the 50
            // inventory slots are cleared first and then refilled from rolls.
            cellNote = 0;
            effectDelay = category;
            effectState = 2;
            if(unitTypes[category] == 0) {
               for(int slot = 0; slot < 50; ++slot) {
                  inventoryIds[category][slot] = -1;
               }

               unitTypes[category] = 0;
               int first = 0;

               int entry;
               // The category's first row in pixelTableJ is the sum of the earlier categories'
               // counts. With counts {3, 2, ...}, category 2 starts at row 5.
               for(entry = 0; entry < category; ++entry) {
                  first += pixelCodesX[entry];
               }

               // each entry rolls its drop chance against a 0..100 value
               for(entry = first; entry < first + pixelCodesX[category]; ++entry) {
                  if(0 + (random.nextInt() & Integer.MAX_VALUE) % 101 < pixelTableJ[entry][1]) {
                     short itemCode = pixelTableJ[entry][0];
                     // Item codes are packed in decimal: 1234 gives kind 34, grade 2 and tier 1.
                     int kind = itemCode % 100;
                     int grade = itemCode / 100 % 10;
                     int tier = itemCode / 1000;
                     addInventoryItem(pickItem(kind, -1, slotLevels[currentPlayer2], grade, tier), category);
                  }
               }

               // These categories also copy the last inventoryLimits[category-1] items of the
               // previous category, starting at index unitTypes[category-1] minus that limit.
               if(category == 1 || category == 2 || category == 4 || category == 5) {
                  int carried = unitTypes[category - 1] - inventoryLimits[category - 1];

                  for(int item = 0; item < inventoryLimits[category - 1]; ++item) {
                     addInventoryItem(inventoryIds[category - 1][carried + item], category);
                  }
               }
            }

            resetBackColor();
            switchStateKeepSelection(39);
            return;
         }
      case 5:
         effectState = 3;
         cellNote = 0;
         resetBackColor();
         switchStateKeepSelection(55);
         return;
      case 6:
         startNextEvent();
         return;
      case 7:
         // An ability match takes priority over an event match. Exactly one of fadeOutTimer and
         // fadeInTimer holds an index and the other holds -1, so screen 64 can tell which table to
         // use.
         for(int ability = 0; ability < countTable[currentLevel2]; ++ability) {
            if(abilityTable[currentLevel2][ability] == levelCells[currentLevel2][cellIndex]) {
               showMenuPanel();
               fadeOutTimer = ability;
               fadeInTimer = -1;
               lastMoveCode = -1;
               pathStep = -1;
               setScreen(64);
               return;
            }
         }

         for(int event = 0; event < eventCounts[currentLevel2]; ++event) {
            if(eventStates[currentLevel2][event] == levelCells[currentLevel2][cellIndex]) {
               showMenuPanel();
               fadeOutTimer = -1;
               fadeInTimer = event;
               lastMoveCode = -1;
               pathStep = -1;
               setScreen(64);
               return;
            }
         }

         return;
      case 8:
         // The dialog is shown only while hasNowTimeElapsed is still false.
         if(!hasNowTimeElapsed()) {
            showDialog(levelCells[currentLevel2][cellIndex], true);
            return;
         } else {
            return;
         }
      case 9:
         // Stops at the first handler that returns true: quest check, then task completion, then
         // plain selection.
         if(checkQuestFor(levelCells[currentLevel2][cancelFlag], false, true)) {
            return;
         } else if(completeTaskFor(levelCells[currentLevel2][cancelFlag], false, true)) {
            return;
         } else {
            selectCell(levelCells[currentLevel2][cancelFlag], true);
            return;
         }
      case 10:
         if(checkRequiredState(levelCells[currentLevel2][cancelFlag], false)) {
            return;
         } else {
            showDialog(levelCells[currentLevel2][cancelFlag], true);
            return;
         }
      case 11:
         stopAllSounds();
         menuOpen = true;
         switchStateKeepSelection(42);
         return;
      case 12:
         // Kind 3 is tried first, and kind 2 is applied only when kind 3 does not match.
         if(matchState(levelCells[currentLevel2][cellIndex], 3, false, false)) {
            return;
         } else {
            matchState(levelCells[currentLevel2][cellIndex], 2, true, false);
            return;
         }
      case 13:
         // A nonzero gap between blockTable and baseStats opens screen 72; otherwise the battle
         // mode is reset.
         int baseValue = baseStats[currentPlayer2];
         if(blockTable[currentPlayer2] - baseValue != 0) {
            switchStateKeepSelection(72);
            return;
         }

         resetBattleMode();
         return;
      default:
         return;
      }
   }

   /**
    * Moves the queued enemy id into battleEnemy and picks the artwork sheet, defaulting to 414,
    * loading it if absent. Text that fits in 4 or fewer units gets cursor 154, and longer text
    * gets 220.
    */
   private static void prepareBattle() {
      pendingDelay = 0;
      battleEnemy = pendingAction3;
      battleMode = 414;
      if(pendingAction3 == 3883 || pendingAction3 == 3895) {
         battleMode = 400;
      } else if(pendingAction3 == 3888) {
         battleMode = 424;
      } else if(pendingAction3 == 3887) {
         battleMode = 332;
      }

      if(sprites[battleMode] == null && battleMode >= 0) {
         loadSpriteSheet(battleMode, true, true);
      }

      selectFont(0);
      renderer.configure(0);
      // Text width excludes the 162-pixel strip only under command 60 in landscape, matching the
      // panel width in drawScreen.
      if(countFrames(battleEnemy, currentCommand != 60?screenWidth:screenWidth - (screenHeight >= screenWidth?0:162)) <= 4) {
         setCursor(154);
      } else {
         setCursor(220);
      }

      pendingAction3 = 0;
   }

   /**
    * Returns true only on the frame the panel closes, after which cutsceneCount is 1 and the
    * artwork sheet is released, except 332. With total 10, the offset goes 4, then 8 (cursor 154,
    * since 2 remain), then 12, which closes.
    */
   private static boolean updateTransition() {
      if(isHeld(20480L, 20480L)) {
         if(activeRegion == -1) {
            pendingAction2 |= 2;
            return false;
         } else {
            selectFont(0);
            renderer.configure(0);
            int total = countFrames(battleEnemy, currentCommand != 60?screenWidth:screenWidth - (screenHeight >= screenWidth?0:162));
            pendingDelay += 4;
            if(total - pendingDelay <= 4) {
               setCursor(154);
            }

            if(pendingDelay >= total) {
               endTransition();
               cutsceneCount = 1;
               if(battleMode != 332) {
                  sprites[battleMode] = null;
               }

               return true;
            } else {
               // A dirty flag rewinds the offset to 0 through startBattleAt, so the panel text
               // starts over.
               if(dirty) {
                  startBattleAt(battleEnemy, false);
               }

               pendingAction2 |= 2;
               return false;
            }
         }
      } else if(isHeld(532480L, 532480L)) {
         if(activeRegion == -1) {
            pendingAction2 |= 2;
            return false;
         } else {
            int width = currentCommand == 60 && screenHeight < screenWidth?screenWidth - 162:screenWidth;
            if(pendingDelay + 4 < countFrames(battleEnemy, width)) {
               endTransition();
               cutsceneCount = 1;
               if(battleMode != 332) {
                  sprites[battleMode] = null;
               }

               return true;
            } else {
               if(dirty) {
                  startBattleAt(battleEnemy, false);
               }

               pendingAction2 |= 2;
               return false;
            }
         }
      } else {
         if(dirty) {
            startBattleAt(battleEnemy, false);
         }

         pendingAction2 |= 2;
         return false;
      }
   }

   /**
    * Draws the bottom panel 6 lines high, with 98 pixels of artwork above it. Sheet 436 is drawn
    * first, then the battleMode sheet, then 4 lines of text from offset pendingDelay. Under
    * command 60 the panel docks under the 504-pixel grid in portrait, or 10 pixels above the
    * bottom edge in landscape.
    */
   private static void drawScreen(Graphics graphics, boolean full) {
      if(full) {
         pendingAction2 = -1;
      }

      int left = currentCommand == 60 && screenHeight < screenWidth?162:0;
      int width = currentCommand == 60 && screenHeight < screenWidth?screenWidth - 162:screenWidth;
      int dockedTop = screenHeight >= screenWidth?lineHeight + 36 + 40 + 504 - 6 * lineHeight:screenHeight - 10 - 6 * lineHeight;
      int top = currentCommand == 60?dockedTop:screenHeight - 6 * lineHeight;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if(full) {
         // A full redraw tiles the whole screen; otherwise only the panel area is refilled.
         fillTiled(graphics, 0, 0, screenWidth, screenHeight, -619770097);
      }

      fillTiled(graphics, left, top, width, 6 * lineHeight, -619770097);
      int dockedArtTop = screenHeight >= screenWidth?lineHeight + 36 + 40 + 504 - 6 * lineHeight - 98:screenHeight - 10 - 6 * lineHeight - 98;
      int artTop = currentCommand == 60?dockedArtTop:top - 98;
      if(sprites[436] == null) {
         loadSpriteSheet(436, true, true);
      }

      sprites[436].draw(graphics, 0, left, artTop, 0);
      if(sprites[battleMode] == null) {
         loadSpriteSheet(battleMode, true, true);
      }

      sprites[battleMode].draw(graphics, 0, left, artTop, 0);
      drawSpriteFrame(graphics, battleEnemy, left, top, width, 4 * lineHeight, pendingDelay, 20);
      // Command 70 with action 16 adds a 24-pixel line of frame 410 just above the bottom edge.
      if(currentCommand == 70 && actionState == 16) {
         renderer.configure(2);
         drawSpriteFrame(graphics, 410, 0, screenHeight - 7 - 24, screenWidth, 24, 0, 17);
      }

   }

   /**
    * Reads entry 15 of the "ar" data and closes it before parsing. The count is the first byte,
    * read unsigned, so 0 to 255. Example: bytes [2, x, 1,0,0,0, 0,1,0,0] give {1, 256}.
    */
   private static void loadSpriteIds() {
      setFileBase("ar", scores);
      byte[] data = readEntry(15);
      closeData();
      int offset = 0 + 1;
      short count = (short)(data[0] & 255);
      int position = offset + 1;
      goldTable = new int[count];

      // little-endian 32-bit values follow the count byte and one skipped byte
      for(int entry = 0; entry < count; position += 4) {
         goldTable[entry] = data[position] & 255 | (data[position + 1] & 255) << 8 | (data[position + 2] & 255) << 16 | (data[position + 3] & 255) << 24;
         ++entry;
      }

   }

   /**
    * Keeps the amount already spent when the maximum is recomputed. With max 50 and current 30, 20
    * is spent, so a new max of 60 leaves current at 40.
    */
   private static void swapHpMp() {
      int spent = blockTable[currentPlayer2] - baseStats[currentPlayer2];
      blockTable[currentPlayer2] = computeMaxHp();
      baseStats[currentPlayer2] = blockTable[currentPlayer2] - spent;
   }

   /**
    * With skip set nothing changes. Otherwise the offset rewinds to 0 and the cursor is chosen by
    * the same 4-unit rule as in prepareBattle.
    */
   private static void startBattleAt(int enemy, boolean skip) {
      if(skip) {
         return;
      }

      pendingDelay = 0;
      if(countFrames(enemy, currentCommand != 60?screenWidth:screenWidth - (screenHeight >= screenWidth?0:162)) <= 4) {
         setCursor(154);
      } else {
         setCursor(220);
      }

   }

}
