/*
 * Runs the campaign hub between battles. runPendingEvent performs one numbered loading step per
 * call and advances GameCore.loadStep. At step 19 it dispatches the actionTable row at actionIndex
 * to a screen mode or a story battle. loadEntries parses quest records into parallel per-entry
 * arrays, and markQuests derives journal flags from the hero's progress through column 3 of
 * actionTable and itemIndexMap. startHint, advanceHintPage and drawHint share hintTextId,
 * hintSprite and hintFirstLine to show a paged message. loadBattleData reads one enemy record and
 * rolls its level; rollReward, getScaledValue and computeEnemyMaxHp then read the fields it
 * filled.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleController {
   /**
    * Current row of actionTable. Step 3 of runPendingEvent loads it from questProgress and
    * storeProgress writes it back; getLevelBand and getLevelTier split it at rows 118 and 270.
    */
   public static int actionIndex;
   /**
    * Rows of four ints. Column 0 picks the step-19 handler, columns 1 and 2 are its arguments, and
    * column 3 is 0 for no quest or a 1-based index into itemIndexMap. The largest column-3 value
    * is 55, which matches the 55 bytes of itemIndexMap.
    */
   public static int[][] actionTable = new int[][]{
      {6, 0, 11, 1}, {6, 1, 0, 2}, {6, 1, 0, 3}, {6, 4, 0, 4}, {6, 2, 0, 5}, {12, 1, 0, 6}, {6, 1, 0, 6}, {6, 3, 0, 7}, {6, 8, 0, 0}, {6, 9, 0, 0},
      {4, 1, 0, 0}, {3, 1, 0, 0}, {6, 10, 0, 0}, {4, 3, 0, 0}, {6, 11, 0, 0}, {4, 3, 0, 0}, {6, 5, 0, 0}, {6, 9, 0, 0}, {6, 11, 0, 0}, {4, 1, 0, 0},
      {6, 12, 0, 0}, {4, 1, 0, 10}, {11, 1, 0, 0}, {4, 1, 0, 0}, {6, 11, 0, 0}, {6, 5, 0, 0}, {6, 5, 0, 0}, {6, 5, 0, 0}, {4, 1, 0, 0}, {6, 10, 0, 11},
      {6, 18, 1, 0}, {6, 11, 0, 12}, {6, 5, 0, 13}, {6, 8, 0, 0}, {3, 1, 0, 0}, {6, 9, 0, 0}, {6, 14, 0, 0}, {6, 19, 0, 0}, {4, 3, 0, 14}, {6, 8, 0, 0},
      {6, 5, 0, 0}, {4, 1, 0, 0}, {6, 9, 0, 15}, {6, 15, 0, 16}, {6, 22, 0, 17}, {4, 4, 0, 0}, {4, 4, 0, 18}, {6, 10, 0, 0}, {6, 23, 0, 0}, {6, 23, 0, 0},
      {4, 1, 0, 0}, {6, 24, 0, 0}, {6, 23, 0, 0}, {6, 25, 0, 0}, {6, 39, 0, 0}, {6, 23, 0, 0}, {4, 1, 0, 0}, {6, 23, 0, 0}, {11, 1, 0, 0}, {4, 1, 0, 0},
      {6, 24, 0, 0}, {6, 36, 0, 0}, {6, 24, 0, 0}, {6, 25, 0, 0}, {6, 23, 0, 0}, {4, 1, 0, 0}, {6, 23, 0, 0}, {4, 1, 0, 0}, {6, 35, 0, 19}, {6, 9, 0, 0},
      {4, 1, 0, 0}, {6, 12, 0, 0}, {6, 36, 0, 0}, {6, 5, 0, 0}, {4, 1, 0, 0}, {6, 39, 0, 0}, {6, 10, 0, 0}, {6, 5, 0, 0}, {3, 2, 0, 0}, {6, 7, 3, 0},
      {6, 38, 0, 20}, {4, 2, 0, 0}, {3, 5, 0, 0}, {6, 24, 0, 0}, {6, 12, 0, 0}, {6, 5, 0, 0}, {6, 9, 0, 0}, {4, 1, 0, 0}, {6, 23, 0, 0}, {6, 18, 3, 0},
      {3, 2, 0, 0}, {6, 37, 0, 21}, {4, 2, 0, 0}, {6, 18, 8, 0}, {4, 1, 0, 0}, {3, 5, 0, 0}, {6, 7, 1, 0}, {4, 1, 0, 0}, {6, 29, 0, 22}, {4, 2, 0, 0},
      {3, 5, 0, 0}, {6, 30, 0, 0}, {4, 1, 0, 0}, {6, 25, 0, 0}, {6, 30, 0, 0}, {6, 31, 0, 0}, {6, 31, 0, 0}, {4, 1, 0, 0}, {6, 34, 0, 0}, {3, 2, 0, 0},
      {6, 33, 0, 23}, {4, 2, 0, 0}, {3, 2, 0, 0}, {6, 18, 3, 0}, {6, 26, 0, 24}, {4, 2, 0, 0}, {6, 71, 0, 25}, {6, 44, 0, 26}, {6, 71, 0, 27}, {6, 27, 3, 0},
      {6, 6, 1, 0}, {4, 1, 0, 0}, {6, 27, 2, 0}, {6, 6, 3, 0}, {6, 69, 1, 0}, {4, 1, 0, 0}, {6, 49, 0, 0}, {6, 7, 7, 0}, {6, 69, 3, 0}, {4, 1, 0, 0},
      {6, 7, 2, 0}, {6, 49, 0, 0}, {6, 7, 3, 0}, {4, 1, 0, 0}, {6, 69, 1, 0}, {6, 43, 5, 28}, {4, 2, 0, 0}, {6, 69, 2, 0}, {6, 56, 4, 0}, {4, 1, 0, 0},
      {6, 7, 1, 0}, {6, 7, 2, 0}, {6, 7, 3, 0}, {6, 7, 5, 0}, {6, 56, 6, 0}, {4, 1, 0, 0}, {3, 3, 0, 0}, {6, 49, 0, 0}, {6, 69, 4, 0}, {4, 1, 0, 0},
      {6, 7, 2, 0}, {6, 60, 0, 0}, {6, 18, 2, 0}, {4, 1, 0, 0}, {4, 1, 0, 0}, {6, 7, 1, 0}, {6, 60, 4, 0}, {6, 6, 1, 0}, {6, 6, 2, 0}, {6, 7, 3, 0},
      {6, 69, 6, 0}, {4, 1, 0, 29}, {6, 27, 3, 0}, {6, 66, 2, 30}, {6, 7, 1, 0}, {6, 66, 5, 31}, {11, 1, 0, 0}, {4, 1, 0, 0}, {6, 56, 5, 0}, {4, 1, 0, 0},
      {6, 5, 1, 0}, {6, 6, 2, 0}, {6, 6, 1, 32}, {14, 1, 12, 0}, {6, 28, 8, 0}, {6, 56, 0, 34}, {6, 49, 0, 0}, {6, 28, 8, 0}, {6, 69, 4, 0}, {4, 1, 0, 0},
      {6, 28, 8, 0}, {3, 3, 0, 0}, {6, 18, 1, 0}, {6, 69, 3, 0}, {6, 70, 0, 36}, {6, 61, 0, 0}, {4, 2, 0, 37}, {6, 61, 0, 0}, {4, 2, 0, 0}, {4, 2, 0, 38},
      {6, 61, 0, 0}, {4, 2, 0, 39}, {3, 2, 0, 40}, {6, 20, 0, 0}, {4, 1, 0, 0}, {3, 2, 0, 41}, {6, 55, 0, 0}, {3, 2, 0, 0}, {6, 20, 0, 0}, {6, 68, 6, 0},
      {4, 1, 0, 0}, {11, 1, 0, 0}, {4, 1, 0, 0}, {6, 28, 8, 0}, {4, 1, 0, 0}, {6, 68, 5, 0}, {6, 34, 0, 0}, {4, 1, 0, 0}, {6, 5, 0, 0}, {6, 63, 0, 42},
      {6, 14, 0, 0}, {6, 62, 9, 0}, {6, 5, 0, 0}, {6, 5, 0, 0}, {6, 5, 0, 0}, {4, 1, 0, 0}, {6, 14, 0, 0}, {6, 59, 0, 43}, {6, 55, 0, 0}, {6, 37, 0, 0},
      {4, 1, 0, 0}, {11, 1, 0, 0}, {4, 1, 0, 0}, {6, 21, 0, 0}, {6, 14, 0, 0}, {6, 14, 0, 0}, {4, 1, 0, 0}, {6, 31, 0, 0}, {6, 62, 9, 0}, {6, 58, 0, 44},
      {6, 48, 0, 0}, {6, 47, 0, 45}, {6, 40, 0, 46}, {6, 14, 0, 0}, {4, 1, 0, 0}, {6, 41, 0, 47}, {6, 28, 8, 0}, {6, 28, 8, 0}, {6, 28, 8, 0}, {6, 28, 8, 0},
      {6, 32, 0, 0}, {6, 57, 0, 48}, {6, 37, 0, 0}, {3, 2, 0, 0}, {6, 48, 0, 49}, {6, 47, 0, 0}, {6, 69, 5, 0}, {4, 1, 0, 0}, {6, 69, 7, 0}, {6, 48, 0, 0},
      {4, 1, 0, 0}, {6, 64, 0, 0}, {6, 50, 0, 0}, {6, 42, 0, 50}, {11, 1, 0, 0}, {4, 1, 0, 0}, {6, 7, 6, 0}, {6, 28, 8, 0}, {6, 7, 2, 0}, {6, 45, 0, 0},
      {6, 55, 0, 0}, {6, 47, 0, 0}, {4, 1, 0, 0}, {6, 69, 1, 0}, {6, 47, 0, 0}, {6, 66, 5, 0}, {4, 1, 0, 0}, {6, 56, 2, 0}, {6, 48, 0, 0}, {6, 48, 0, 51},
      {6, 46, 0, 52}, {4, 1, 0, 0}, {3, 3, 0, 0}, {6, 54, 0, 0}, {4, 1, 0, 0}, {6, 26, 0, 0}, {6, 54, 0, 0}, {4, 1, 0, 0}, {6, 53, 10, 0}, {4, 1, 0, 0},
      {6, 54, 0, 0}, {6, 53, 10, 0}, {6, 55, 0, 0}, {4, 1, 0, 0}, {6, 65, 0, 53}, {6, 51, 0, 54}, {6, 52, 0, 55}
   };
   public static int[][] paramTable = new int[][]{{1, 1, 1}, {1, 1, 1}, {2, 2, 2}, {2, 2, 2}, {1, 2, 3}, {3, 2, 1}};
   /**
    * Set by the step-19 dispatch before screen 75 is shown: 2 for kind 4, 6 for kind 11, 1 for
    * kind 12 and 5 for kind 14.
    */
   public static int mode;
   public static int modeParam;
   /**
    * Copied from bonusPoints in step 3 and stored back by storeProgress; playSound picks one track
    * for values 0 to 15 and another for the rest, negatives included.
    */
   public static short channel;
   public static boolean animating;
   /**
    * Text id waiting to be shown; a nonzero value after the step-19 dispatch starts the hint, and
    * startHint resets it to 0 so the same hint is not reopened.
    */
   public static int pendingHintText;
   /**
    * First wrapped line of the hint shown on screen; it moves in pages of 4 lines.
    */
   public static int hintFirstLine;
   public static int hintTextId = 0;
   public static int hintSprite = 0;
   /**
    * When set, it is updated once at the end of every runPendingEvent call, after that call's step
    * has run.
    */
   public static Animator eventHandler = null;
   public static int tickCounter = 0;
   /**
    * Turns a 1-based quest number from actionTable column 3, minus one, into an entry index for
    * the per-entry arrays filled by loadEntries.
    */
   public static byte[] itemIndexMap = new byte[]{
      9, 18, 26, 54, 46, 49, 2, 37, 21, 36, 0, 1, 3, 4, 22, 23, 5, 6, 7, 8, 12, 10, 11, 13, 14, 15, 16, 19, 17, 50, 51, 52, 53, 24, 20,
      25, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 39, 41, 40, 42, 43, 44, 47, 45, 48
   };
   public static int entryCount = 0;
   /**
    * Fixed at 55 slots while the other per-entry arrays are sized by entryCount, so loadEntries
    * needs entryCount of at most 55.
    */
   public static byte[] entryFlags = new byte[55];
   /**
    * This and the following arrays are parallel: index i of each holds part of quest entry i as
    * parsed by loadEntries.
    */
   public static byte[] entryArgCount;
   public static byte[] entryParamA;
   public static byte[] entryKind;
   public static byte[][] entryArgs;
   public static byte[] entryParamB;
   /**
    * Up to seven effects per entry; the per-effect arrays below share the same [entry][effect]
    * indexing.
    */
   public static byte[][] effectKinds;
   public static short[][] effectValuesA;
   public static short[][] effectValuesB;
   public static byte[][] effectParamA;
   public static byte[][] effectParamB;
   public static byte[][] effectParamC;
   public static byte[][] effectParamD;
   public static byte[][] effectParamE;
   /**
    * Taken from the first kind-0 effect of an entry whose byte is nonzero; step 19 turns it into
    * hint text 3883 plus the code minus one.
    */
   public static byte[] entryItemCode;
   /**
    * Number of used slots in reactionTypes and reactionValues for each entry; findHealEffect and
    * findDamageEffect scan only that many.
    */
   public static byte[] reactionCount;
   public static byte[][] reactionTypes;
   public static short[][] reactionValues;
   public static byte[] statusA;
   public static byte[] statusB;
   public static byte[] extraCount;
   public static byte[] extraKind;
   /**
    * Number of extraA, extraB and extraC triples read for each entry, at most five;
    * pickQuestReward raises interrupt bit 8 when it is positive.
    */
   public static byte[] entryLevel;
   public static byte[][] extraA;
   public static byte[][] extraB;
   public static byte[][] extraC;
   /**
    * entryLoaded marks the active quest's entry, entryFlagB marks finished ones, and
    * entryRewardTable holds the active stage from 0 to 5; markQuests rewrites them, and
    * allocateFlags creates them.
    */
   public static boolean[] entryLoaded;
   public static boolean[] entryFlagB;
   public static boolean[] entryFlagC;
   public static byte[] entryRewardTable;
   public static byte currentItemCode;
   /**
    * Five enemy stats read by loadBattleData and then scaled by the rolled level.
    */
   public static byte[] statBase = new byte[5];
   public static byte baseHp;
   public static byte hpPerLevel;
   public static byte statSpread;
   public static byte[] statsTemp;
   public static byte minLevel;
   public static byte maxLevel;
   public static byte levelsBelow;
   public static byte levelsAbove;
   /**
    * These three arrays are created with statsTemp on the first loadBattleData call and dropped by
    * releaseBattleData.
    */
   public static short[] levelThresholds;
   public static byte[] levelWeights;
   public static short[] levelBonuses;
   public static byte rewardBase;
   public static byte rewardSpread;
   public static int unusedCounter;
   public static short rewardCap;
   public static byte rewardLevel;
   public static boolean rewardsEnabled;
   public static boolean rewardScaled;
   /**
    * Rolled by loadBattleData and clamped to minLevel..maxLevel; computeEnemyMaxHp multiplies by
    * it.
    */
   public static int enemyLevel;
   public static final short[] opponentSprites = new short[]{
      106, 76, 82, 114, 66, 76, 122, 112, 106, 80, 84, 82, 78, 100, 114, 68, 76, 120, 110, 70, 54, 104, 86, 90, 92, 98, 60, 72, 74, 58, 116, 102, 118,
      64, 108, 52, 96, 56, 62, 94, 124, 126, 128, 130, 132, 134, 136, 138, 140, 142, 144, 146, 148, 150, 152, 154, 156, 158, 160, 162, 164, 166, 168,
      170, 172, 174, 176, 76, 180, 182, 66, 66
   };
   public static int leftSoftkeyOverride = 154;
   public static int rightSoftkeyOverride = 154;
   /**
    * Reset to false at step 3 whenever progress is reloaded.
    */
   public static boolean tutorialSeen;

   /**
    * Keeps the hint bit just set in GameState.playSeconds; the stored tail is kept.
    */
   public static void saveFlags() {
      GameState.saveCharacter(GameState.currentSlot, false);
   }

   /**
    * Copies the campaign progress back into the hero, the inverse of battle-loading step 3.
    */
   public static void storeProgress() {
      // Both values are narrowed to short. markQuests reads questProgress, so this must run first
      // for the journal to reflect the current actionIndex.
      GameState.bonusPoints[GameState.currentSlot] = channel;
      GameState.questProgress[GameState.currentSlot] = (short)actionIndex;
   }

   public static void startHint() {
      // A new hint always opens at its first line.
      hintFirstLine = 0;
      hintTextId = pendingHintText;
      // The hint text id chooses the sprite. Sprite 148 is kept loaded after the hint, while
      // the other sprites are freed when it ends.
      if (pendingHintText == 3883 || pendingHintText == 3895) {
         hintSprite = 52;
      } else if (pendingHintText == 3888) {
         hintSprite = 86;
      } else if (pendingHintText == 3887) {
         hintSprite = 148;
      } else {
         hintSprite = 190;
      }

      // hintSprite is always one of 52, 86, 148 or 190 here, so the sprite is loaded only when it
      // is not already in memory.
      if (GameCore.sprites[hintSprite] == null && hintSprite >= 0) {
         GameCore.loadSprite(hintSprite);
      }

      // The text engine state is set before the lines are counted; advanceHintPage sets the same
      // state before it counts.
      TextEngine.f_p_loc_setPageInfo(0);
      TextEngine.setRenderParam(0);

      int leftKey;
      int rightKey;
      // The text wraps at 128 pixels and the window shows four lines. Text that fits on one page
      // gets right softkey 154, and longer text gets 220 until its last page.
      if (TextEngine.f_loc_getStringWrappedLineCount(hintTextId, 128) <= 4) {
         leftKey = 221;
         rightKey = 154;
      } else {
         leftKey = 221;
         rightKey = 220;
      }

      GameCore.setSoftkeyOverrides(leftKey, rightKey);
      pendingHintText = 0;
   }

   /**
    * Returns true once the hint is dismissed, after it has reset input, marked the screen dirty
    * and freed the sprite.
    */
   public static boolean advanceHintPage() {
      if (GameCore.isHeld(20512L, 20512L)) {
         TextEngine.f_p_loc_setPageInfo(0);
         TextEngine.setRenderParam(0);

         int lineCount = TextEngine.f_loc_getStringWrappedLineCount(hintTextId, 128);
         hintFirstLine += 4;
         if (lineCount - hintFirstLine <= 4) {
            GameCore.setSoftkeyOverrides(221, 154);
         }

         if (hintFirstLine >= lineCount) {
            GameCore.resetInput();
            GameCore.dirtyBits = 1;
            // Sprite 148 stays loaded; any other hint sprite is freed when the hint closes.
            if (hintSprite != 148) {
               GameCore.sprites[hintSprite] = null;
            }

            return true;
         }
      } else if (GameCore.isHeld(8192L, 8192L)) {
         int lineCount = TextEngine.f_loc_getStringWrappedLineCount(hintTextId, 128);
         if (hintFirstLine + 4 < lineCount) {
            GameCore.resetInput();
            GameCore.dirtyBits = 1;
            if (hintSprite != 148) {
               GameCore.sprites[hintSprite] = null;
            }

            return true;
         }
      }

      // While the hint stays open, render bit 2 asks for a redraw.
      GameCore.renderFlags |= 2;
      return false;
   }

   public static void drawHint(Graphics graphics, boolean clearAll) {
      // A full redraw sets every renderFlags bit and fills the whole 128 by 160 screen before the
      // box is drawn.
      if (clearAll) {
         GameCore.renderFlags |= -1;
      }

      // The box holds four font lines plus 3 pixels and ends at y 151. With fntHeight 10 it is 43
      // pixels tall and starts at y 108.
      int textTop = 151 - (4 * TextEngine.fntHeight + 3);
      graphics.setClip(0, 0, 128, 160);
      if (clearAll) {
         GameCore.fillRectClipped(graphics, 0, 0, 128, 160, -619770097);
      }

      GameCore.fillRectClipped(graphics, 0, textTop, 128, 4 * TextEngine.fntHeight + 3, -619770097);
      // The sprite sits 33 pixels above the box, at y 75 in that example.
      int spriteY = 151 - (4 * TextEngine.fntHeight + 3) - 33;
      // The sprite is reloaded here if advanceHintPage freed it while the hint is still being
      // painted.
      if (GameCore.sprites[hintSprite] == null) {
         GameCore.loadSprite(hintSprite);
      }

      GameCore.sprites[hintSprite].drawSprite(graphics, 0, 0, spriteY, 0);
      // The text is drawn from hintFirstLine inside the box, so paging only moves the starting
      // line.
      TextEngine.f_loc_drawWrapedString(graphics, hintTextId, 0, textTop, 128, 4 * TextEngine.fntHeight + 3, hintFirstLine, 20);
   }

   public static void loadExpThresholds() {
      // Entry 15 of pack "ar" holds an unsigned count byte, one byte that is passed over, then
      // count 4-byte values. With count 3, values are read at offsets 2, 6 and 10.
      DataReader.open("ar", 38, TextEngine.AR_BLOCKS);
      byte[] data = DataReader.readEntry(15);
      DataReader.close();
      short start = 0;
      int next = start + 1;
      short count = (short)(data[start] & 255);
      int offset = next + 1;
      GameState.expThresholds = new int[count];

      for (int i = 0; i < count; i++) {
         GameState.expThresholds[i] = ByteReader.readInt(data, offset);
         offset += 4;
      }
   }

   public static void recalcMaxHp() {
      // Keeps the damage taken the same across the recomputation. Max 50 with current 30 is 20
      // lost, so a new max of 60 leaves current at 40.
      int lost = GameState.maxHp[GameState.currentSlot] - GameState.currentHp[GameState.currentSlot];
      GameState.maxHp[GameState.currentSlot] = GameState.calcMaxHp();
      GameState.currentHp[GameState.currentSlot] = GameState.maxHp[GameState.currentSlot] - lost;
   }

   public static void playSound() {
      int track;
      if (channel >= 0 && channel < 16) {
         track = 32769;
      } else {
         track = 32773;
      }

      // Returns early so repeated calls do not restart a track that is already playing.
      if (TextEngine.f_i_i_oi_pm_isPlaying(track)) {
         return;
      }

      TextEngine.f_sc_playSound(track, -1);
   }

   public static void runPendingEvent() {
      // Runs the step numbered by loadStep and then increments it. Numbers without a case, such as
      // 4, 7, 8 and 12 to 14, and any above 19, only advance the counter.
      switch (GameCore.loadStep) {
         case 1:
            TextEngine.f_sc_pauseSound();
            GameCore.releaseMenuData();
            GameCore.popUntil(45);
            break;
         case 2:
            if (GameState.unsavedChanges) {
               GameState.unsavedChanges = false;
               // HP is recomputed before the save so that the stored values match the current
               // stats.
               recalcMaxHp();
               GameState.saveCharacter(GameState.currentSlot, true);
            }
            break;
         case 3:
            channel = GameState.bonusPoints[GameState.currentSlot];
            actionIndex = GameState.questProgress[GameState.currentSlot];
            tutorialSeen = false;
            break;
         case 5:
            // Step 5 must come before step 6, since allocateFlags and markQuests size their work
            // by entryCount.
            loadEntries();
            break;
         case 6:
            allocateFlags();
            markQuests();
            break;
         case 9:
            // For a slot with status 1 the character is reloaded from storage, but the step
            // counter held in memory is kept.
            if (GameState.saveSlotStatus[GameState.currentSlot] == 1) {
               int steps = GameState.steps[GameState.currentSlot];
               GameState.loadCharacter(GameState.currentSlot, true);
               GameState.steps[GameState.currentSlot] = steps;
            }

            GameCore.pickedIndex = GameState.classIds[GameState.currentSlot];
            break;
         case 10:
            GameCore.itemIndex = 0;
            break;
         case 11:
            DataReader.open("s", 194, TextEngine.S_BLOCKS);
            // The hero sprite is chosen by the slot's class and face from the pack opened on the
            // line above.
            GameCore.loadSpriteFromPack(GameState.heroSprites[GameState.classIds[GameState.currentSlot]][GameState.faceIds[GameState.currentSlot]], false, false);
            break;
         case 15:
            Battle.prepare();
            break;
         case 16:
            // A slot with status 0 is marked 1 and flagged for saving; steps 17 and 18 then save
            // the global state and then the character, and clear the flag in that order.
            if (GameState.saveSlotStatus[GameState.currentSlot] == 0) {
               GameState.pendingSave = true;
               GameState.setSlotStatus(GameState.currentSlot, 1);
            }
            break;
         case 17:
            if (GameState.pendingSave) {
               GameState.saveGlobalState();
            }
            break;
         case 18:
            if (GameState.pendingSave) {
               GameState.saveCharacter(GameState.currentSlot, true);
               GameState.pendingSave = false;
            }
            break;
         case 19:
            // Bit 65536 of playSeconds records that hint 3899 was queued; it is set once and saved
            // at once.
            if ((GameState.playSeconds[GameState.currentSlot] & 65536) == 0) {
               GameState.playSeconds[GameState.currentSlot] |= 65536;
               GameCore.loadHintText(3899);
               saveFlags();
            }

            int value;
            // Column 0 of an action row selects the handler. Kinds 4, 11, 12 and 14 set a mode and
            // carry column 1 as modeParam. Kind 6 starts a story battle from columns 1 and 2. Each
            // step's screen is pushed over the hub, which leaving it pops back to.
            switch (actionTable[actionIndex][0]) {
               case 3:
                  GameCore.loadSpriteFromPack(20, true, true);
                  GameCore.replaceScreen(73);
                  break;
               case 4:
                  mode = 2;
                  modeParam = actionTable[actionIndex][1];
                  GameCore.replaceScreen(75);
                  break;
               case 6:
                  // A step tied to a quest queues the hint chosen by its entry's item code. Code 5
                  // gives text 3887, which startHint shows with sprite 148.
                  if (actionTable[actionIndex][3] > 0) {
                     int mapIndex = actionTable[actionIndex][3] - 1;
                     byte entry = itemIndexMap[mapIndex];
                     if (entry >= 0 && entryItemCode[entry] > 0) {
                        GameCore.loadHintText(3883 + entryItemCode[entry] - 1);
                     }
                  }

                  // Column 1 and column 2 go to Battle.setDifficulty as its two arguments.
                  value = actionTable[actionIndex][1];
                  int arg = actionTable[actionIndex][2];
                  Battle.setDifficulty(value, arg);
                  break;
               case 11:
                  mode = 6;
                  modeParam = actionTable[actionIndex][1];
                  GameCore.replaceScreen(75);
                  break;
               case 12:
                  mode = 1;
                  modeParam = actionTable[actionIndex][1];
                  GameCore.replaceScreen(75);
                  break;
               case 14:
                  mode = 5;
                  modeParam = actionTable[actionIndex][1];
                  GameCore.replaceScreen(75);
                  break;
            }

            // A message queued above opens over the step's screen, which waits until it is read.
            if (pendingHintText != 0) {
               // awaitingAction is set before the hint starts, so the step's screen waits while
               // the hint is read.
               GameCore.awaitingAction = true;
               startHint();
            }
      }

      if (eventHandler != null) {
         eventHandler.update();
      }

      // The counter advances after step 19 as well, so the sequence moves on to numbers with no
      // case.
      GameCore.loadStep++;
   }

   public static void pickQuestReward() {
      // A row without a quest leaves currentItemCode and the interrupt flags untouched.
      if (actionTable[actionIndex][3] == 0) {
         return;
      }

      int mapIndex = actionTable[actionIndex][3] - 1;
      // currentItemCode receives the entry index taken from itemIndexMap, not an item code field.
      currentItemCode = itemIndexMap[mapIndex];
      // Interrupt bit 8 is raised only when the entry has at least one extra triple.
      if (entryLevel[currentItemCode] > 0) {
         GameCore.interruptFlags |= 8;
      }
   }

   /**
    * Returns the value of the first reaction of type 6 in the current row's quest entry, or 0 when
    * the row has no quest or the entry has no such reaction.
    */
   public static int findHealEffect() {
      if (actionTable[actionIndex][3] == 0) {
         return 0;
      }

      int mapIndex = actionTable[actionIndex][3] - 1;
      byte entry = itemIndexMap[mapIndex];

      for (int i = 0; i < reactionCount[entry]; i++) {
         if (reactionTypes[entry][i] == 6) {
            return reactionValues[entry][i];
         }
      }

      return 0;
   }

   /**
    * Same search as findHealEffect, but for reaction type 7.
    */
   public static int findDamageEffect() {
      if (actionTable[actionIndex][3] == 0) {
         return 0;
      }

      int mapIndex = actionTable[actionIndex][3] - 1;
      byte entry = itemIndexMap[mapIndex];

      for (int i = 0; i < reactionCount[entry]; i++) {
         if (reactionTypes[entry][i] == 7) {
            return reactionValues[entry][i];
         }
      }

      return 0;
   }

   /**
    * Rows below 118 give 3, rows 118 to 269 give 4, and later rows give 5; the result is always
    * getLevelTier plus 3.
    */
   public static int getLevelBand() {
      byte band;
      if (actionIndex < 118) {
         band = 3;
      } else if (actionIndex < 270) {
         band = 4;
      } else {
         band = 5;
      }

      return band;
   }

   /**
    * Uses the same row splits as getLevelBand and returns 0, 1 or 2.
    */
   public static int getLevelTier() {
      byte tier;
      if (actionIndex < 118) {
         tier = 0;
      } else if (actionIndex < 270) {
         tier = 1;
      } else {
         tier = 2;
      }

      return tier;
   }

   private static void loadEntries() {
      // Entry 0 of pack "q" holds every quest entry after a leading count byte; entries 1 and up
      // are the battle records read by loadBattleData.
      DataReader.open("q", 73, TextEngine.Q_BLOCKS);
      byte[] data = DataReader.readEntry(0);
      DataReader.close();
      int offset = 0;
      entryCount = ByteReader.readByte(data, 0);
      offset++;
      entryArgCount = new byte[entryCount];
      entryParamA = new byte[entryCount];
      entryKind = new byte[entryCount];
      entryArgs = new byte[entryCount][];
      entryParamB = new byte[entryCount];
      effectKinds = new byte[entryCount][];
      reactionCount = new byte[entryCount];
      statusA = new byte[entryCount];
      statusB = new byte[entryCount];
      reactionTypes = new byte[entryCount][];
      reactionValues = new short[entryCount][];
      extraCount = new byte[entryCount];
      extraKind = new byte[entryCount];
      entryLevel = new byte[entryCount];
      extraA = new byte[entryCount][];
      extraB = new byte[entryCount][];
      extraC = new byte[entryCount][];
      effectValuesA = new short[entryCount][];
      effectValuesB = new short[entryCount][];
      effectParamA = new byte[entryCount][];
      effectParamB = new byte[entryCount][];
      effectParamC = new byte[entryCount][];
      effectParamD = new byte[entryCount][];
      effectParamE = new byte[entryCount][];
      entryItemCode = new byte[entryCount];

      for (int entry = 0; entry < entryCount; entry++) {
         entryFlags[entry] = (byte)ByteReader.readByte(data, offset);
         offset++;
         entryParamA[entry] = (byte)ByteReader.readByte(data, offset);
         offset++;
         entryKind[entry] = (byte)ByteReader.readByte(data, offset);
         offset++;
         entryArgCount[entry] = (byte)ByteReader.readByte(data, offset);
         offset++;
         // Three argument slots are allocated, so an argument count above 3 would overrun them.
         entryArgs[entry] = new byte[3];

         for (int arg = 0; arg < entryArgCount[entry]; arg++) {
            entryArgs[entry][arg] = (byte)ByteReader.readByte(data, offset);
            offset++;
         }

         entryParamB[entry] = (byte)ByteReader.readByte(data, offset);
         offset++;
         // Seven effect slots are allocated; entryParamB is the effect count and must not exceed
         // 7.
         effectKinds[entry] = new byte[7];
         effectValuesA[entry] = new short[7];
         effectValuesB[entry] = new short[7];
         effectParamA[entry] = new byte[7];
         effectParamB[entry] = new byte[7];
         effectParamC[entry] = new byte[7];
         effectParamD[entry] = new byte[7];
         effectParamE[entry] = new byte[7];

         for (int effect = 0; effect < entryParamB[entry]; effect++) {
            effectKinds[entry][effect] = (byte)ByteReader.readByte(data, offset);
            offset++;
            // Every known kind starts with two words. Kind 0 adds an item-code byte, kinds 3, 5
            // and 7 add one byte, kind 4 adds two, and kind 8 skips two; all of them then share
            // the three bytes read after the switch.
            switch (effectKinds[entry][effect]) {
               case 0:
                  effectValuesA[entry][effect] = (short)ByteReader.readWord(data, offset);
                  offset += 2;
                  effectValuesB[entry][effect] = (short)ByteReader.readWord(data, offset);
                  offset += 2;
                  // The byte is read only while no nonzero code has been seen, but the offset
                  // moves past it either way.
                  if (entryItemCode[entry] == 0) {
                     entryItemCode[entry] = (byte)ByteReader.readByte(data, offset);
                  }

                  offset++;
                  break;
               case 1:
               case 2:
               case 6:
                  effectValuesA[entry][effect] = (short)ByteReader.readWord(data, offset);
                  offset += 2;
                  effectValuesB[entry][effect] = (short)ByteReader.readWord(data, offset);
                  offset += 2;
                  break;
               case 3:
               case 5:
               case 7:
                  effectValuesA[entry][effect] = (short)ByteReader.readWord(data, offset);
                  offset += 2;
                  effectValuesB[entry][effect] = (short)ByteReader.readWord(data, offset);
                  offset += 2;
                  effectParamB[entry][effect] = (byte)ByteReader.readByte(data, offset);
                  offset++;
                  break;
               case 4:
                  effectValuesA[entry][effect] = (short)ByteReader.readWord(data, offset);
                  offset += 2;
                  effectValuesB[entry][effect] = (short)ByteReader.readWord(data, offset);
                  offset += 2;
                  effectParamC[entry][effect] = (byte)ByteReader.readByte(data, offset);
                  offset++;
                  effectParamB[entry][effect] = (byte)ByteReader.readByte(data, offset);
                  offset++;
                  break;
               case 8:
                  effectValuesA[entry][effect] = (short)ByteReader.readWord(data, offset);
                  offset += 2;
                  effectValuesB[entry][effect] = (short)ByteReader.readWord(data, offset);
                  offset += 2;
                  // two bytes that are not kept
                  offset += 2;
                  break;
               // An unknown kind skips the three shared bytes and reads nothing more, so the
               // following byte is taken as the next effect's kind.
               default:
                  continue;
            }

            effectParamA[entry][effect] = (byte)ByteReader.readByte(data, offset);
            offset++;
            effectParamD[entry][effect] = (byte)ByteReader.readByte(data, offset);
            offset++;
            effectParamE[entry][effect] = (byte)ByteReader.readByte(data, offset);
            offset++;
         }

         entryLevel[entry] = (byte)ByteReader.readByte(data, offset);
         offset++;
         reactionCount[entry] = (byte)ByteReader.readByte(data, offset);
         offset++;
         // These two bytes are replaced below when the entry has an extras block.
         statusA[entry] = (byte)ByteReader.readByte(data, offset);
         offset++;
         statusB[entry] = (byte)ByteReader.readByte(data, offset);
         offset++;
         reactionTypes[entry] = new byte[7];
         reactionValues[entry] = new short[7];
         extraA[entry] = new byte[5];
         extraB[entry] = new byte[5];
         extraC[entry] = new byte[5];

         // Each level record is three bytes, written into the five-slot extraA, extraB and extraC
         // arrays.
         for (int i = 0; i < entryLevel[entry]; i++) {
            extraA[entry][i] = (byte)ByteReader.readByte(data, offset);
            offset++;
            extraB[entry][i] = (byte)ByteReader.readByte(data, offset);
            offset++;
            extraC[entry][i] = (byte)ByteReader.readByte(data, offset);
            offset++;
         }

         // Each reaction is one type byte and one word; up to seven fit.
         for (int i = 0; i < reactionCount[entry]; i++) {
            reactionTypes[entry][i] = (byte)ByteReader.readByte(data, offset);
            offset++;
            reactionValues[entry][i] = (short)ByteReader.readWord(data, offset);
            offset += 2;
         }

         extraCount[entry] = (byte)ByteReader.readByte(data, offset);
         offset++;
         // The extras block carries its own two status bytes, then extraCount one-byte records and
         // extraKind three-byte records that are only stepped over.
         if (extraCount[entry] > 0) {
            extraKind[entry] = (byte)ByteReader.readByte(data, offset);
            offset++;
            statusA[entry] = (byte)ByteReader.readByte(data, offset);
            offset++;
            statusB[entry] = (byte)ByteReader.readByte(data, offset);
            offset++;

            // the remaining records are skipped
            for (int i = 0; i < extraCount[entry]; i++) {
               offset++;
            }

            for (int i = 0; i < extraKind[entry]; i++) {
               offset++;
               offset += 2;
            }
         }
      }
   }

   /**
    * The journal's quest state, worked out from the hero's campaign progress. Column 3 of
    * actionTable names the quest (1-based, through itemIndexMap) a step belongs to. A quest with
    * no step left at or after the progress is done and unlocks its journal entry; the quest of the
    * next such step is active, at the stage of the steps won since the quest before it.
    */
   public static void markQuests() {
      // The entries are parsed and the flag arrays allocated when the reward table is missing or
      // its size no longer matches entryCount.
      if (entryRewardTable == null || entryRewardTable.length != entryCount) {
         loadEntries();
         allocateFlags();
      }

      int progress = GameState.questProgress[GameState.currentSlot];
      int active = 0;
      // The active quest is the column-3 value of the first row at or after the progress that has
      // one, or 0 when none remains.
      for (int row = progress; row < actionTable.length && active == 0; row++) {
         active = actionTable[row][3];
      }

      for (int i = 0; i < entryCount; i++) {
         entryLoaded[i] = false;
         entryFlagB[i] = false;
         entryRewardTable[i] = 0;
      }

      int stage = 0;
      // Each row before the progress tied to another quest marks that quest done and resets the
      // stage; any other row adds one. At progress 15, row 7 (quest 7) resets the stage, rows 8 to
      // 14 bring it to 7, and the active quest is 10 from row 21.
      for (int row = 0; row < progress && row < actionTable.length; row++) {
         int quest = actionTable[row][3];
         if (quest > 0 && quest != active) {
            entryFlagB[itemIndexMap[quest - 1]] = true;
            stage = 0;
         } else {
            stage++;
         }
      }

      if (active > 0) {
         entryLoaded[itemIndexMap[active - 1]] = true;
         // The stage is capped at 5, so the example above stores 5 for entry itemIndexMap[9].
         entryRewardTable[itemIndexMap[active - 1]] = (byte)(stage < 5 ? stage : 5);
      }
   }

   private static void allocateFlags() {
      // Only missing arrays are created, so existing ones keep their size; with entryCount 0 all
      // four stay null.
      if (entryLoaded == null && entryCount > 0) {
         entryLoaded = new boolean[entryCount];
      }

      if (entryFlagB == null && entryCount > 0) {
         entryFlagB = new boolean[entryCount];
      }

      if (entryFlagC == null && entryCount > 0) {
         entryFlagC = new boolean[entryCount];
      }

      if (entryRewardTable == null && entryCount > 0) {
         entryRewardTable = new byte[entryCount];
      }
   }

   public static void loadBattleData(int index) {
      // The work arrays are created on first use, and again after releaseBattleData.
      if (statsTemp == null) {
         statsTemp = new byte[5];
         levelThresholds = new short[6];
         levelWeights = new byte[6];
         levelBonuses = new short[5];
      }

      DataReader.open("q", 73, TextEngine.Q_BLOCKS);
      // Battle record index lives in entry index + 1, because entry 0 holds the quest entries.
      byte[] data = DataReader.readEntry(1 + index);
      DataReader.close();
      int offset = 0;
      // Each record is 52 bytes: 5 stats, HP base, HP per level, spread, 5 more bytes, 4 level
      // bytes, six 3-byte threshold and weight pairs, five shorts, two reward bytes, one
      // passed-over byte, a short cap, the reward level and a flags byte.
      statBase[0] = data[offset++];
      statBase[1] = data[offset++];
      statBase[2] = data[offset++];
      statBase[3] = data[offset++];
      statBase[4] = data[offset++];
      baseHp = data[offset++];
      hpPerLevel = data[offset++];
      statSpread = data[offset++];

      for (int i = 0; i < 5; i++) {
         statsTemp[i] = data[offset++];
      }

      minLevel = data[offset++];
      maxLevel = data[offset++];
      levelsBelow = data[offset++];
      levelsAbove = data[offset++];

      for (int i = 0; i < 6; i++) {
         levelThresholds[i] = ByteReader.readShort(data, offset);
         offset += 2;
         levelWeights[i] = data[offset++];
      }

      for (int i = 0; i < 5; i++) {
         levelBonuses[i] = ByteReader.readShort(data, offset);
         offset += 2;
      }

      rewardBase = data[offset++];
      rewardSpread = data[offset++];
      // one byte that is not kept
      offset++;
      rewardCap = ByteReader.readShort(data, offset);
      offset += 2;
      rewardLevel = data[offset++];
      byte flags = data[offset];
      // Flag bit 0 enables rewards, and bit 3 (value 8) switches rollReward to its larger scaled
      // formula.
      rewardsEnabled = (flags & 1) != 0;
      rewardScaled = (flags & 8) != 0;
      // The roll must come after levelsBelow, levelsAbove, minLevel and maxLevel are read, since it
      // uses all four.
      enemyLevel = rollEnemyLevel();
      if (enemyLevel > minLevel) {
         // Each base stat grows in proportion to how far the roll exceeds minLevel. Example: stat
         // 20, roll 7, minLevel 3 gives 20 + 4*20/5 = 36; the byte cast wraps results above 127.
         statBase[0] = (byte)(statBase[0] + (enemyLevel - minLevel) * statBase[0] / (minLevel + 2));
         statBase[1] = (byte)(statBase[1] + (enemyLevel - minLevel) * statBase[1] / (minLevel + 2));
         statBase[2] = (byte)(statBase[2] + (enemyLevel - minLevel) * statBase[2] / (minLevel + 2));
         statBase[3] = (byte)(statBase[3] + (enemyLevel - minLevel) * statBase[3] / (minLevel + 2));
         statBase[4] = (byte)(statBase[4] + (enemyLevel - minLevel) * statBase[4] / (minLevel + 2));
      }
   }

   public static void releaseBattleData() {
      statsTemp = null;
      levelThresholds = null;
      levelWeights = null;
      levelBonuses = null;
   }

   private static int rollEnemyLevel() {
      // The roll spans level-levelsBelow to level+levelsAbove inclusive; the sign mask keeps the
      // modulo non-negative. Example: level 10, levelsBelow 2, levelsAbove 3 gives 8..13 before
      // clamping to minLevel..maxLevel.
      int roll = GameState.levels[GameState.currentSlot]
         - levelsBelow
         + (GameCore.random.nextInt() & 2147483647) % (GameState.levels[GameState.currentSlot] + levelsAbove - (GameState.levels[GameState.currentSlot] - levelsBelow) + 1);
      // The roll is clamped into minLevel..maxLevel, so a roll of 13 with maxLevel 12 returns 12.
      if (roll < minLevel) {
         roll = minLevel;
      } else if (roll > maxLevel) {
         roll = maxLevel;
      }

      return roll;
   }

   /**
    * Returns 0 when rewards are disabled. Unscaled with Battle.levels[1] of 25: tier 2, minimum
    * 100, extra 0 to 50, reward 125 to 175. Scaled with the same level: minimum 450, extra 0 to
    * 900, reward 475 to 1375.
    */
   public static int rollReward() {
      int reward = 0;
      if (rewardsEnabled) {
         int base = Battle.levels[1];
         int tier = (base - 1) / 10;
         // The unscaled minimum is at least 1. At level 5 the tier is 0, so the minimum is 1, the
         // extra is 0 to 49, and the reward is 6 to 55.
         int minBonus = rewardScaled ? 150 + tier * 150 : (tier * 50 >= 1 ? tier * 50 : 1);
         int step = rewardScaled ? 450 : 50;
         reward += base;
         int extra = (GameCore.random.nextInt() & 2147483647) % (tier * step - minBonus + step + 1);
         reward += minBonus + extra;
      }

      return reward;
   }

   /**
    * Type 1 gives rewardLevel times 5 plus 5, so 20 for level 3; type 2 gives rewardLevel itself;
    * any other type gives 0.
    */
   public static int getScaledValue(int type) {
      int value = 0;
      switch (type) {
         case 1:
            value = rewardLevel * 5 + 5;
            break;
         case 2:
            value = rewardLevel;
      }

      return value;
   }

   /**
    * Example: baseHp 30, enemy level 5, hpPerLevel 4 and stat tier 2 give 30 + 5 * 6 = 60.
    */
   public static int computeEnemyMaxHp() {
      // The result is baseHp plus the enemy level times the sum of hpPerLevel and the tier
      // derived from stat 3.
      return baseHp + enemyLevel * (hpPerLevel + GameState.getStatTier(statBase[3]));
   }
}
