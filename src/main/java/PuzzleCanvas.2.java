/*
 * Builds touch regions and action menus for the map screen, finds paths between linked map nodes,
 * and loads and runs the quest table. All state sits in static fields indexed by currentLevel and
 * then by a node, special, unit, item, slot or gate index, so every method reads and writes the
 * same shared tables. addMenuRegions and buildCardActions turn the current level's node types into
 * touch targets and action lists. buildCellPath walks the four link arrays with a small
 * array-backed queue. loadCellData fills the parallel quest arrays that markReachable,
 * hasUsableSpecial, hasUsableEvent and checkLevelClear later read alongside the per-quest
 * available, active, completed and step arrays, so it must run before any quest lookup.
 */
import javax.microedition.lcdui.Canvas;

public final class PuzzleCanvas extends Canvas implements Runnable {
  private static int[] yOffsets = {0, 442};
  private static int[] colOffsets = {0, 73};
  private static int[] scores;
  private static int[] tileCounts;
  private static byte phase;
  public static int lineHeight;
  private static byte[] dataBlob;
  private static byte cameraY;
  private static byte subPhase;
  private static boolean battle;
  private static int bonusLevel;
  private static boolean touchEnabled;
  private static long timeStamp;
  private static long elapsed;
  private static boolean jump;
  private static boolean flying;
  private static int cameraX;
  private static int baseX;
  private static int baseY;
  private static boolean skip;
  public static int screenWidth;
  public static int screenHeight;
  static SpriteSheet[] spriteSheets;
  private static int frameCount;
  private static int tickCount;
  private static String[] enemyNames;
  private static int[] agiTable;
  private static int[] iconAlts;
  private static byte[] codeBytes;
  private static byte selectedHero;
  private static byte playerIndex;
  private static int[] attackValues;
  private static byte[] nodeCounts;
  private static byte[][] nodePositions;
  private static short[][] nodeIds;
  private static short[][] firstLinks;
  private static short[][] secondLinks;
  private static short[][] thirdLinks;
  private static short[][] fourthLinks;
  private static byte[][] nodeTypes;
  private static byte[] specialCounts;
  private static byte[][] specialPositions;
  private static short[][] specialNodeIds;
  private static byte[][] specialQuestIds;
  private static byte[][] unitPositions;
  private static byte[] gateCounts;
  private static byte[][] gatePositions;
  private static short[][] gateNodeIds;
  private static byte[][] itemPositions;
  private static byte[][] slotPositions;
  private static byte[] eventCounts;
  private static short[][] eventNodeIds;
  private static short currentLevel;
  /**
   * Cursor and state for the map menu; menuState chooses which touch layout addMenuRegions builds.
   */
  private static int menuCursor;
  private static int menuState;
  private static int pendingQuest;
  private static ArrowButton arrowButton;
  private static byte[][] unitStates;
  private static byte[][] targetStates;
  private static byte[][] slotStates;
  private static byte[][] nodeVisible;
  private static Decoder decoder;
  private static int portraitSprite;
  private static int iconSprite;
  private static int touchStartX;
  private static int touchStartY;
  private static int touchX;
  private static int touchY;
  private static int touchState;
  private static int menuX;
  private static int menuY;
  private static int menuWidth;
  /**
   * Number of entries in the action menu that buildCardActions fills; state 3 of addMenuRegions
   * gives each entry one row.
   */
  private static int actionCount;
  private static int[] actionLabels;
  private static int actionCursor;
  private static int messageId;
  private static int stateFlags;
  /**
   * Shared work area for buildCellPath: cellQueue is the FIFO and later the path, queueLength its
   * fill, cellParents the parent recorded per node index, and visitedMask one bit per node index
   * in a 32-bit int.
   */
  private static int[] cellQueue;
  private static int[] cellParents;
  private static int queueLength;
  private static int visitedMask;
  private static int selectedNode;
  /**
   * In menu state 0, node regions are rebuilt only while this timer is zero or below.
   */
  private static int gestureTimer;
  private static int questCount;
  private static byte[] questIds;
  private static byte[] prerequisiteCounts;
  private static byte[][] prerequisites;
  private static byte[] questCategories;
  private static byte[] questRegions;
  private static byte[] stepCounts;
  private static byte[][] stepTypes;
  private static short[][] stepArgs;
  private static short[][] stepTargets;
  private static byte[][] stepParams;
  private static byte[][] stepOptions;
  private static byte[][] stepQuantities;
  private static byte[][] stepFlags;
  private static byte[][] stepMarkers;
  private static byte[] questIcons;
  private static byte[] rewardCounts;
  private static byte[][] rewardTypes;
  private static short[][] rewardValues;
  private static byte[] questGold;
  private static byte[] questExperience;
  private static byte[] followUpCounts;
  private static byte[] followUpRewardCounts;
  private static byte[] unlockCounts;
  private static byte[][] unlockTypes;
  private static byte[][] unlockIds;
  private static byte[][] unlockValues;
  /**
   * Three flags per quest, indexed by position in the quest table rather than by quest id;
   * markReachable sets available, and the quest code reads active and completed.
   */
  private static boolean[] questAvailable;
  private static boolean[] questActive;
  private static boolean[] questCompleted;
  // Current step of each quest; 99 marks a finished quest.
  private static byte[] questSteps;
  /**
   * Set by hasUsableEvent to 1 or 2 for two specific quest ids when their step is advanced.
   */
  private static byte questRewardKind;
  /**
   * Sprite index for each cell value, read when a special starts or advances a quest.
   */
  private static short[] portraitIds;

  /**
   * Rebuilds the touch regions for the current menuState; setupTouchRegions is always called first
   * with the exact number of addRegion calls that follow.
   */
  private static void addMenuRegions() {
    switch (menuState) {
    case 0:
      // While the timer runs, no regions are set up here and control falls to the break, so the
      // previous regions stay.
      if (gestureTimer <= 0) {
        // Reserves one slot per node plus three fixed buttons, because node ids become region ids
        // and the buttons take the next three ids.
        setupTouchRegions(3 + nodeCounts[currentLevel]);

        int node;
        for (node = 0; node < nodeCounts[currentLevel]; node++) {
          // A node gets a region only if it is visible, has a nonzero type and has at least one
          // outgoing link.
          if (nodeVisible[currentLevel][node] != 0 && nodeTypes[currentLevel][node] != 0
              && (firstLinks[currentLevel][node] != 0 || secondLinks[currentLevel][node] != 0
                  || thirdLinks[currentLevel][node] != 0 || fourthLinks[currentLevel][node] != 0)) {
            // A zero coordinate means no target; each type case below fills a position only when
            // its element should be touchable.
            int currentX = 0;
            int currentY = 0;

            switch (nodeTypes[currentLevel][node]) {
            case 6:
              // An active unit (state 1) uses its own tile; otherwise a target-kind node falls
              // back to the matching item tile.
              final int unit = findUnitIndex(node);
              if (unit >= 0) {
                if (unitStates[currentLevel][unit] == 1) {
                  currentX = tileX(unitPositions[currentLevel][unit]);
                  currentY = tileY(unitPositions[currentLevel][unit]);
                } else if (isTargetKind(nodeIds[currentLevel][node])) {
                  final int item = findItemIndex(node);
                  currentX = tileX(itemPositions[currentLevel][item]);
                  currentY = tileY(itemPositions[currentLevel][item]);
                }
              }
              break;
            case 5:
              final int special = findSpecialIndex(currentLevel, node);
              // The special is shown if it can start or advance a quest, or if it has a tile
              // category; both use the special's tile.
              if (hasUsableSpecial(nodeIds[currentLevel][node], false)) {
                currentX = tileX(specialPositions[currentLevel][special]);
                currentY = tileY(specialPositions[currentLevel][special]);
              } else if (getTileCategory(nodeIds[currentLevel][node]) >= 0) {
                currentX = tileX(specialPositions[currentLevel][special]);
                currentY = tileY(specialPositions[currentLevel][special]);
              } else {
                // The last case exists only on level 11 for cell value 12, when HP is below max
                // and the attack value is greater than the missing HP. Example: max 100, current
                // 70, missing 30, attack 40, so the region is shown; attack 30 is not greater than
                // 30, so it is not.
                final int cellValue = cellValueAt(currentLevel, special);
                final int currentHp = getCurrentHp();
                final int maxHp = computeMaxHp();
                if (currentLevel == 11 && cellValue == 12 && maxHp > currentHp
                    && attackValues[playerIndex] > maxHp - currentHp) {
                  currentX = tileX(specialPositions[currentLevel][special]);
                  currentY = tileY(specialPositions[currentLevel][special]);
                }
              }
              break;
            case 1:
              currentX = tileX(nodePositions[currentLevel][node]);
              currentY = tileY(nodePositions[currentLevel][node]);
              break;
            case 3:
              currentX = tileX(nodePositions[currentLevel][node]);
              currentY = tileY(nodePositions[currentLevel][node]);
              break;
            case 8:
              // Slots are touchable only in state 1; a missing slot (-1) leaves the position at
              // zero.
              final int slot = findSlotIndex(node);
              if (slot >= 0 && slotStates[currentLevel][slot] == 1) {
                currentX = tileX(slotPositions[currentLevel][slot]);
                currentY = tileY(slotPositions[currentLevel][slot]);
              }
              break;
            case 4:
              final int item = findItemIndex(node);
              if (item >= 0 && isTargetKind(nodeIds[currentLevel][node])) {
                currentX = tileX(itemPositions[currentLevel][item]);
                currentY = tileY(itemPositions[currentLevel][item]);
              }
              break;
            case 7:
              // Every gate whose gate node is visible overwrites the position, so the last visible
              // gate in the list decides where the region goes.
              for (int gate = 0; gate < gateCounts[currentLevel]; gate++) {
                final int gateNode = findType0Index(gateNodeIds[currentLevel][gate]);
                if (nodeVisible[currentLevel][gateNode] > 0) {
                  currentX = tileX(gatePositions[currentLevel][gate]);
                  currentY = tileY(gatePositions[currentLevel][gate]);
                }
              }
              break;
            case 10:
              // The state index must be above zero; zero is treated as nothing to show.
              if (findStateIndex(nodeIds[currentLevel][node]) > 0) {
                currentX = tileX(nodePositions[currentLevel][node]);
                currentY = tileY(nodePositions[currentLevel][node]);
              }
              break;
            default:
              break;
            }

            // The product is nonzero only when both coordinates are nonzero, so a tile with x or y
            // of zero is skipped. A tile center at (100, 200) gives a 52 by 52 box from (74, 174).
            if (currentX * currentY != 0) {
              addRegion(node, currentX - 26, currentY - 26, 52, 52, 20480L, 20480L, 0);
            }
          }
        }

        // Three fixed buttons: along the bottom in portrait, stacked on the left in landscape.
        addRegion(node++, screenHeight >= screenWidth ? screenWidth / 2 - 40 - 52 : 99, screenHeight >= screenWidth ? screenHeight - 52 - 2 : 17 + lineHeight, 52, 52, 532480L, 532480L, 0);
        addRegion(node++, screenHeight >= screenWidth ? screenWidth / 2 - 26 : 99, screenHeight >= screenWidth ? screenHeight - 52 - 2 : 17 + lineHeight + 52 + 7, 52, 52, 144115188075855872L, 144115188075855872L, 0);
        addRegion(node, screenHeight >= screenWidth ? screenWidth / 2 + 40 : 99, screenHeight >= screenWidth ? screenHeight - 52 - 2 : 17 + lineHeight + 52 + 7 + 52 + 7, 52, 52, 1L, 1L, 0);
        return;
      }
      break;
    case 1:
    case 2:
    case 4:
    case 5:
    case 6:
    case 7:
      // These states take any tap: one region covering the whole screen.
      setupTouchRegions(1);
      addRegion(0, 0, 0, screenWidth, screenHeight, 20480L, 20480L, 0);
      break;
    case 3:
      // One row per action, 52 pixels apart and 51 high, which leaves a 1-pixel gap between rows.
      setupTouchRegions(actionCount);
      for (int action = 0; action < actionCount; action++) {
        addRegion(action, menuX, menuY + action * 52, menuWidth, 51, 20480L, 20480L, 0);
      }
      break;
    default:
      setupTouchRegions(0);
      break;
    }
  }

  /**
   * Fills the action menu for a tapped node and opens it (mode 3) only if at least one action was
   * added; with no actions the menu stays closed.
   */
  private static void buildCardActions(final int node) {
    // Remembered so the chosen action can be applied to this node later.
    selectedNode = node;
    actionCount = 0;
    actionCursor = 0;
    setDragEnd(0x9a, 0x9a);
    switch (nodeTypes[currentLevel][node]) {
    case 1:
      addAction(0x7, 0xdb);
      break;
    case 3:
      // The three checks run in test mode (false flags), so nothing changes here; any quest
      // interaction replaces the target actions with one action carrying the state index.
      if (completeTaskFor(nodeIds[currentLevel][node], false, false) || startQuestFor(nodeIds[currentLevel][node], false, false) || hasUsableEvent(nodeIds[currentLevel][node], false)) {
        final int state = findStateIndex(nodeIds[currentLevel][node]);
        if (state > 0) {
          addAction(0x9, state);
        }
      } else {
        final int target = findTargetIndex(currentLevel, node);
        if (target >= 0) {
          // A target already in state 1 gets a single action, and the break leaves the case
          // without adding the three-choice set.
          if (targetStates[currentLevel][target] == 1) {
            addAction(0x7, 0xdb);
            break;
          }
          addAction(0, 0x130);
          addAction(1, 0x134);
          addAction(0x2, 0x133);
        }
      }
      break;
    case 0x4:
      final int item = findItemIndex(node);
      if (item >= 0) {
        if (isTargetKind(nodeIds[currentLevel][node])) {
          addAction(0xa, 0x14c);
        }
      }
      break;
    case 0x5:
      final int category = getTileCategory(nodeIds[currentLevel][node]);
      // Records that the quest action was added first, so its label can be changed below if other
      // actions follow it.
      boolean bool = false;
      if (hasUsableSpecial(nodeIds[currentLevel][node], false)) {
        addAction(0x3, 0xda);
        bool = true;
      }
      if (category >= 0) {
        addAction(0x4, 0x109);
        // Category 7 adds an extra action after the category action.
        if (category == 7) {
          addAction(0x5, 0x140);
        }
      } else {
        final int special = findSpecialIndex(currentLevel, node);
        if (special >= 0) {
          final int cellValue = cellValueAt(currentLevel, special);
          final int currentHp = getCurrentHp();
          final int maxHp = computeMaxHp();
          // Unlike addMenuRegions, this only needs HP below max, not the attack comparison.
          if (currentLevel == 11 && cellValue == 12) {
            if (maxHp > currentHp) {
              addAction(0xd, 0x141);
            }
          }
        }
      }
      // With more than one entry, the first label is switched to another text id; a lone quest
      // action keeps its original label.
      if (bool) {
        if (actionCount > 1) {
          actionLabels[0x0] = 0x13f;
        }
      }
      break;
    case 0x6:
      final int unit = findUnitIndex(node);
      if (unit >= 0) {
        // An active unit offers only its own action; otherwise a target-kind node offers the item
        // action.
        if (unitStates[currentLevel][unit] == 1) {
          addAction(0x8, 0xd3);
          break;
        }
        if (isTargetKind(nodeIds[currentLevel][node])) {
          addAction(0xa, 0x14c);
        }
      }
      break;
    case 0x7:
      addAction(0xb, 0xdb);
      break;
    case 0x8:
      final int slot = findSlotIndex(node);
      if (slot >= 0) {
        if (slotStates[currentLevel][slot] == 1) {
          addAction(0xe, 0x132);
        }
      }
      break;
    case 0xa:
      final int state = findStateIndex(nodeIds[currentLevel][node]);
      if (state > 0) {
        addAction(0xc, state);
      }
      break;
    default:
      break;
    }

    // resetPathState runs before the menu opens so an earlier path does not carry into the action
    // menu.
    if (actionCount > 0) {
      resetPathState();
      setMode(0x3);
    }
  }

  // Breadth-first search over the node links; on success the path is left in cellQueue.
  private static void buildCellPath(final int start, final int goal) {
    // The queue is seeded with start; if start is already the goal the search stops at once,
    // leaving only start queued.
    clearCellState();
    queueCell(start, 0);
    if (start == goal) {
      return;
    }

    boolean pathFound = false;
    while (queueLength > 0) {
      // Nodes leave from the front, so neighbours are visited level by level and the first time
      // the goal is popped it is reached with the fewest links.
      final int current = popCell();
      if (current == goal) {
        pathFound = true;
        break;
      }
      // Links hold node ids; findType0Index maps the id to the array index used for links, parents
      // and the visited bit.
      final int index = findType0Index(current);
      short link1;
      // A link value of zero or below means no link in that direction.
      if ((link1 = firstLinks[currentLevel][index]) > 0) {
        queueCell(link1, index);
      }
      short link2;
      if ((link2 = secondLinks[currentLevel][index]) > 0) {
        queueCell(link2, index);
      }
      short link3;
      if ((link3 = thirdLinks[currentLevel][index]) > 0) {
        queueCell(link3, index);
      }
      short link4;
      if ((link4 = fourthLinks[currentLevel][index]) > 0) {
        queueCell(link4, index);
      }
    }

    // The queue is emptied and reused to hold the path; without a found path it stays empty, which
    // callers can read as no route.
    clearCellState();
    if (pathFound) {
      int step = goal;
      prependCell(goal);
      while (step != start) {
        final int index = findType0Index(step);
        // Each step looks up its parent index and turns it back into a node id, until start is
        // reached.
        step = nodeIds[currentLevel][cellParents[index]];
        prependCell(step);
      }
    }
  }

  private static void clearCellState() {
    // Only the first ten queue entries are cleared, so the queue and any path longer than ten
    // nodes do not fit this reset.
    for (int i = 0; i < 10; i++) {
      cellQueue[i] = 0;
    }
    queueLength = 0;
    visitedMask = 0;
  }

  private static void queueCell(final int cell, final int parent) {
    final int index = findType0Index(cell);
    // A node is queued once; its parent is recorded only on that first visit, which keeps the
    // first (shortest) route.
    if ((visitedMask & 1 << index) == 0) {
      cellQueue[queueLength++] = cell;
      visitedMask |= 1 << index;
      cellParents[index] = parent;
    }
  }

  /**
   * Shifts every entry one place right to insert at the front, so building a path of n nodes costs
   * about n squared moves.
   */
  private static void prependCell(final int cell) {
    for (int i = queueLength - 1; i >= 0; i--) {
      cellQueue[i + 1] = cellQueue[i];
    }
    cellQueue[0] = cell;
    queueLength++;
  }

  /**
   * Removes the front entry by shifting the rest left; on an empty queue it returns entry 0 and
   * queueLength goes negative, so callers check queueLength first.
   */
  private static int popCell() {
    final int cell = cellQueue[0];
    for (int i = 1; i < queueLength; i++) {
      cellQueue[i - 1] = cellQueue[i];
    }
    queueLength--;
    return cell;
  }

  /**
   * Parses the quest table from entry 0 of the "q" data into parallel arrays. The layout is one
   * count byte, then per quest: id, category, region, prerequisite count and prerequisites, step
   * count and steps, unlock count, reward count, gold, experience, unlocks, rewards and an
   * optional follow-up block.
   */
  private static void loadCellData() {
    setFileBase("q", colOffsets);
    final byte[] data = readEntry(0);
    // The data is closed before parsing; everything below works on the byte array already read.
    closeData();
    int offset = 0;
    questCount = unsignedByteAt(data, 0);
    offset++;

    questIds = new byte[questCount];
    prerequisiteCounts = new byte[questCount];
    questCategories = new byte[questCount];
    questRegions = new byte[questCount];
    prerequisites = new byte[questCount][];
    stepCounts = new byte[questCount];
    stepTypes = new byte[questCount][];
    rewardCounts = new byte[questCount];
    questGold = new byte[questCount];
    questExperience = new byte[questCount];
    rewardTypes = new byte[questCount][];
    rewardValues = new short[questCount][];
    followUpCounts = new byte[questCount];
    followUpRewardCounts = new byte[questCount];
    unlockCounts = new byte[questCount];
    unlockTypes = new byte[questCount][];
    unlockIds = new byte[questCount][];
    unlockValues = new byte[questCount][];
    stepArgs = new short[questCount][];
    stepTargets = new short[questCount][];
    stepParams = new byte[questCount][];
    stepOptions = new byte[questCount][];
    stepQuantities = new byte[questCount][];
    stepFlags = new byte[questCount][];
    stepMarkers = new byte[questCount][];
    questIcons = new byte[questCount];
    for (int quest = 0; quest < questCount; quest++) {
      questIds[quest] = (byte) unsignedByteAt(data, offset++);
      questCategories[quest] = (byte) unsignedByteAt(data, offset++);
      questRegions[quest] = (byte) unsignedByteAt(data, offset++);
      prerequisiteCounts[quest] = (byte) unsignedByteAt(data, offset++);
      // Fixed capacities: 3 prerequisites, 7 steps, 7 rewards and 5 unlocks per quest; a count
      // above these would index past the end.
      prerequisites[quest] = new byte[0x3];

      for (int i = 0; i < prerequisiteCounts[quest]; i++) {
        prerequisites[quest][i] = (byte) unsignedByteAt(data, offset++);
      }

      stepCounts[quest] = (byte) unsignedByteAt(data, offset++);
      stepTypes[quest] = new byte[0x7];
      stepArgs[quest] = new short[0x7];
      stepTargets[quest] = new short[0x7];
      stepParams[quest] = new byte[0x7];
      stepOptions[quest] = new byte[0x7];
      stepQuantities[quest] = new byte[0x7];
      stepFlags[quest] = new byte[0x7];
      stepMarkers[quest] = new byte[0x7];

      // Each step type has its own byte length after the type byte: 0 takes 8, 1/2/6 take 7, 3/5/7
      // take 8, 4 takes 9, and 8 takes 9 including 2 skipped bytes. An unknown type reads nothing
      // more, so the offset would no longer line up with later fields.
      for (int step = 0; step < stepCounts[quest]; step++) {
        stepTypes[quest][step] = (byte) unsignedByteAt(data, offset++);
        switch (stepTypes[quest][step]) {
        case 0:
          stepArgs[quest][step] = (short) littleEndianShortAt(data, offset);
          offset += 2;
          stepTargets[quest][step] = (short) littleEndianShortAt(data, offset);
          offset += 2;
          // Only the first type-0 step with a nonzero byte sets the quest icon; later ones still
          // move the offset past that byte.
          if (questIcons[quest] == 0) {
            questIcons[quest] = (byte) unsignedByteAt(data, offset);
          }
          offset++;
          stepParams[quest][step] = (byte) unsignedByteAt(data, offset++);
          stepFlags[quest][step] = (byte) unsignedByteAt(data, offset++);
          stepMarkers[quest][step] = (byte) unsignedByteAt(data, offset++);
          break;
        case 1:
        case 2:
        case 6:
          stepArgs[quest][step] = (short) littleEndianShortAt(data, offset);
          offset += 2;
          stepTargets[quest][step] = (short) littleEndianShortAt(data, offset);
          offset += 2;
          stepParams[quest][step] = (byte) unsignedByteAt(data, offset++);
          stepFlags[quest][step] = (byte) unsignedByteAt(data, offset++);
          stepMarkers[quest][step] = (byte) unsignedByteAt(data, offset++);
          break;
        case 3:
        case 5:
        case 7:
          stepArgs[quest][step] = (short) littleEndianShortAt(data, offset);
          offset += 2;
          stepTargets[quest][step] = (short) littleEndianShortAt(data, offset);
          offset += 2;
          stepOptions[quest][step] = (byte) unsignedByteAt(data, offset++);
          stepParams[quest][step] = (byte) unsignedByteAt(data, offset++);
          stepFlags[quest][step] = (byte) unsignedByteAt(data, offset++);
          stepMarkers[quest][step] = (byte) unsignedByteAt(data, offset++);
          break;
        case 4:
          stepArgs[quest][step] = (short) littleEndianShortAt(data, offset);
          offset += 2;
          stepTargets[quest][step] = (short) littleEndianShortAt(data, offset);
          offset += 2;
          stepQuantities[quest][step] = (byte) unsignedByteAt(data, offset++);
          stepOptions[quest][step] = (byte) unsignedByteAt(data, offset++);
          stepParams[quest][step] = (byte) unsignedByteAt(data, offset++);
          stepFlags[quest][step] = (byte) unsignedByteAt(data, offset++);
          stepMarkers[quest][step] = (byte) unsignedByteAt(data, offset++);
          break;
        case 8:
          stepArgs[quest][step] = (short) littleEndianShortAt(data, offset);
          offset += 2;
          stepTargets[quest][step] = (short) littleEndianShortAt(data, offset);
          offset += 2;
          // Two bytes of type 8 are not stored and only skipped.
          offset += 2;
          stepParams[quest][step] = (byte) unsignedByteAt(data, offset++);
          stepFlags[quest][step] = (byte) unsignedByteAt(data, offset++);
          stepMarkers[quest][step] = (byte) unsignedByteAt(data, offset++);
          break;
        default:
          break;
        }
      }
      unlockCounts[quest] = (byte) unsignedByteAt(data, offset++);
      rewardCounts[quest] = (byte) unsignedByteAt(data, offset++);
      questGold[quest] = (byte) unsignedByteAt(data, offset++);
      questExperience[quest] = (byte) unsignedByteAt(data, offset++);

      rewardTypes[quest] = new byte[0x7];
      rewardValues[quest] = new short[0x7];
      unlockTypes[quest] = new byte[0x5];
      unlockIds[quest] = new byte[0x5];
      unlockValues[quest] = new byte[0x5];
      // Each unlock is three single bytes: type, id and value.
      for (int i = 0; i < unlockCounts[quest]; i++) {
        unlockTypes[quest][i] = (byte) unsignedByteAt(data, offset++);
        unlockIds[quest][i] = (byte) unsignedByteAt(data, offset++);
        unlockValues[quest][i] = (byte) unsignedByteAt(data, offset++);
      }

      // Each reward is a type byte and a little-endian short, three bytes in all. Example: 1
      // prerequisite, one type-1 step, no unlocks, one reward and no follow-ups take 4+1+1+8+4+3+1
      // = 22 bytes.
      for (int i = 0; i < rewardCounts[quest]; i++) {
        rewardTypes[quest][i] = (byte) unsignedByteAt(data, offset++);
        rewardValues[quest][i] = (short) littleEndianShortAt(data, offset);
        offset += 2;
      }

      followUpCounts[quest] = (byte) unsignedByteAt(data, offset++);

      // When follow-ups exist, their block replaces the gold and experience read earlier.
      if (followUpCounts[quest] > 0) {
        followUpRewardCounts[quest] = (byte) unsignedByteAt(data, offset++);
        questGold[quest] = (byte) unsignedByteAt(data, offset++);
        questExperience[quest] = (byte) unsignedByteAt(data, offset++);

        // The follow-up entries are skipped.
        for (int i = 0; i < followUpCounts[quest]; i++) {
          // One byte per follow-up entry, then three per follow-up reward, matching the main
          // reward layout.
          offset++;
        }
        for (int i = 0; i < followUpRewardCounts[quest]; i++) {
          offset++;
          offset += 2;
        }
      }
    }
  }

  // Marks quests as available once all their prerequisites are completed.
  private static void markReachable() {
    // Only quests in none of the three states are checked, so a quest already available, active or
    // done is never re-marked. A quest with zero prerequisites becomes available on the first
    // call.
    for (int quest = 0; quest < questCount; quest++) {
      if (!questActive[quest] && !questAvailable[quest] && !questCompleted[quest]) {
        boolean bool = true;
        for (int i = 0; i < prerequisiteCounts[quest]; i++) {
          if (!questCompleted[prerequisites[quest][i]]) {
            bool = false;
            break;
          }
        }
        if (bool) {
          questAvailable[quest] = true;
        }
      }
    }
  }

  /**
   * Maps a quest id to its position in the table; when no id matches it returns 0, so the first
   * quest is used.
   */
  private static int findCellIndex(final int questId) {
    for (int quest = 0; quest < questCount; quest++) {
      if (questIds[quest] == questId) {
        return quest;
      }
    }
    return 0;
  }

  /**
   * Reports whether the special on this node can start or advance a quest; with the flag true it
   * also does so and swaps the portrait and icon sprites. The flag-false form is the test used by
   * menus.
   */
  private static boolean hasUsableSpecial(final int nodeId, final boolean bool) {
    for (int special = 0; special < specialCounts[currentLevel]; special++) {
      if (specialNodeIds[currentLevel][special] != nodeId) {
        continue;
      }

      // Three quest ids are tried for the special; the first available one wins and is started.
      for (int i = 0; i < 3; i++) {
        final int quest = findCellIndex(specialQuestIds[currentLevel][special * 3 + i]);
        if (questAvailable[quest]) {
          if (bool) {
            final int cellValue = cellValueAt(currentLevel, special);
            // The old sheets are dropped from spriteSheets before the indices change, so the new
            // portrait and icon are taken from their new indices.
            spriteSheets[portraitSprite] = null;
            portraitSprite = portraitIds[cellValue];
            spriteSheets[iconSprite] = null;
            iconSprite = 414;
            startQuest(quest);
          }
          return true;
        }
      }

      for (int quest = 0; quest < questCount; quest++) {
        if (questActive[quest]) {
          final byte step = questSteps[quest];
          if (step == 99) {
            break;
          }

          // Without a new quest, an active quest whose current step is type 2 and targets this
          // node is advanced instead.
          if (stepTypes[quest][step] == 2 && stepTargets[quest][step] == specialNodeIds[currentLevel][special]) {
            if (bool) {
              final int cellValue = cellValueAt(currentLevel, special);
              spriteSheets[portraitSprite] = null;
              portraitSprite = portraitIds[cellValue];
              spriteSheets[iconSprite] = null;
              iconSprite = 414;
              advanceQuest(quest);
            }
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Same test-or-apply pattern as hasUsableSpecial, but events only advance active quests whose
   * current type-2 step targets this event's node; they never start new quests.
   */
  private static boolean hasUsableEvent(final int nodeId, final boolean bool) {
    for (int event = 0; event < eventCounts[currentLevel]; event++) {
      if (eventNodeIds[currentLevel][event] != nodeId) {
        continue;
      }

      for (int quest = 0; quest < questCount; quest++) {
        if (questActive[quest]) {
          final byte step = questSteps[quest];
          if (step == 99) {
            break;
          }

          if (stepTypes[quest][step] == 2 && stepTargets[quest][step] == eventNodeIds[currentLevel][event]) {
            if (bool) {
              // Marks the target state at the event's index as done before the quest moves on.
              targetStates[currentLevel][event] = 1;
              if (questIds[quest] == 0x31) {
                questRewardKind = 0x1;
              } else if (questIds[quest] == 0x3b) {
                questRewardKind = 0x2;
              }
              advanceQuest(quest);
            }
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Any active quest sitting at step 99 sets bit value 4 in stateFlags and picks its message.
   * Example: quest 2 gives 1573 + 84 = 1657; if several match, the last one in table order decides
   * the message.
   */
  private static void checkLevelClear() {
    for (int quest = 0; quest < questCount; quest++) {
      byte step = questSteps[quest];

      if (questActive[quest] && step == 99) {
        stateFlags |= 4;
        setDragEnd(153, 154);
        messageId = 1573 + quest * 42;
      }
    }
  }

  /**
   * Runs a deferred quest start once; -1 means none is pending and is restored afterward so the
   * start is not repeated.
   */
  private static void flushBgm() {
    if (pendingQuest >= 0) {
      startQuest(pendingQuest);
      pendingQuest = -1;
    }
  }

}
