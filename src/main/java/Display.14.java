/*
 * Runs the per-frame logic for a node-based overworld map drawn on a Canvas. The map's geometry,
 * links and per-node contents are held in static arrays indexed first by mapIndex, and the cursor
 * walks between nodes in fixed-size steps. updateState is the per-frame entry point: it consumes
 * pending notices and input, then dispatches on mapMode to walking, transition, result-screen,
 * fade, quest and notice handling. showTileHint picks the hint for the node under the cursor with
 * the small lookup helpers below it, testTileFlag evaluates one quest condition, and
 * resetLevelData drops loaded level buffers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class Display extends Canvas implements Runnable {
    private static int[] xOffsets = {0, 7};
    private static int[] yOffsets = {0, 442};
    private static int[] colOffsets = {0, 73};
    private static int[] scores;
    private static int[] tileCounts;
    private static int[] cachedValues;
    private static byte stateCode;
    private static int screenId;
    private static byte lockState;
    private static Player[] players;
    private static byte soundState;
    private static boolean optionEnabled;
    private static int activeIndex;
    private static boolean holdFlag;
    private static long startTime;
    private static int transitionStep;
    private static boolean drawPending;
    private static boolean keyPending;
    public static int playMode;
    private static int offsetX;
    private static int offsetY;
    private static int areaWidth;
    private static int areaHeight;
    private static boolean running;
    private static long lastTick;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean sizeChanged;
    private static PuzzleQuest2 midlet;
    static SpriteSheet[] sprites;
    private static int frameCount;
    private static long elapsedTime;
    private static String[] texts;
    private static int[] tileTable;
    private static int[] hintTable;
    private static byte rollValue;
    private static byte[] statusBytes;
    private static byte saveSlot;
    private static boolean interactionLocked;
    protected static int selectedIndex;
    private static boolean autoSave;
    private static int resumeState;
    private static int pendingUpdates;
    private static int pendingCommand;
    private static int cutsceneStep;
    /**
     * Per map, the packed position of each node; xPos and yPos turn an entry into screen
     * coordinates for the cursor.
     */
    private static byte[][] nodePositions;
    private static short[][] nodeIds;
    /**
     * Per map and node, the id of the neighbour reached upward; a value above 0 means a link
     * exists, and findType0Index turns the id into a node index. The down, left and right tables
     * work the same way.
     */
    private static short[][] upLinks;
    private static short[][] downLinks;
    private static short[][] leftLinks;
    private static short[][] rightLinks;
    /**
     * Per map and node, a type code that selects the hint in showTileHint and the rules in
     * updateState; type 6 nodes can block the cursor from leaving.
     */
    private static byte[][] nodeTypes;
    /**
     * The count arrays give how many leading entries of the matching id table are in use for each
     * map; the lookup helpers only scan that many.
     */
    private static byte[] specialCounts;
    private static short[][] specialIds;
    private static byte[] unitCounts;
    private static short[][] unitIds;
    private static byte[][] unitFlags;
    private static byte[] itemCounts;
    private static short[][] itemIds;
    private static byte[] slotCounts;
    private static short[][] slotIds;
    private static byte[] targetCounts;
    private static short[][] targetIds;
    /**
     * Walking cursor; its state is 0 when idle at a node and 1 while stepping toward pressHold.
     */
    private static ArrowButton cursor;
    private static short mapIndex;
    private static int moveMode;
    /**
     * Node index the cursor stands on in the current map.
     */
    private static int currentNode;
    private static int resultState;
    /**
     * Node index the cursor is moving toward during a step sequence.
     */
    private static int pressHold;
    /**
     * Number of steps taken so far and the total planned for the current move.
     */
    private static int moveStep;
    private static int moveSteps;
    /**
     * Direction of the current move: 1 up, 2 down, 3 left, 4 right, matching the link table that
     * was followed.
     */
    private static byte moveDirection;
    /**
     * Per-step pixel deltas added to the cursor on each walking frame, despite the names.
     */
    private static int boardMinX;
    private static int boardMinY;
    /**
     * Selects the branch run by updateState: 0 walking, 1 transition, 2 result screen, 3 cutscene,
     * 4 and 5 fades, 6 quest check, 8 notice.
     */
    private static int mapMode;
    private static int fadeLevel;
    private static int resultTextId;
    private static byte popupState;
    private static int scrollOffset;
    private static int rewardState;
    private static int infoCardState;
    private static int noticeTile;
    private static ArrowButton secondaryCursor;
    /**
     * The unit, item, target and slot state tables run parallel to the id tables above, one byte
     * per entry per map.
     */
    private static byte[][] unitStates;
    private static byte[][] itemVisited;
    private static byte[][] targetStates;
    private static byte[][] slotStates;
    private static byte[][] nodeEnabled;
    /**
     * Indexed by node index; when true, arriving at the node continues the move in the same
     * direction.
     */
    private static boolean[] passNodes;
    private static int levelDataId;
    private static int layerSetId;
    private static byte[][] levelBytes;
    private static LevelData levelData;
    private static short[][] layerTiles;
    private static byte[] layerFlags;
    private static short layerCount;
    private static short[] layerIds;
    private static int eventIndex;
    private static int battleIndex;
    private static int resultSpriteIndex;
    private static int timerValue;
    /**
     * Node the cursor last left; going back to it is allowed even from a blocking type 6 node.
     */
    private static int previousNode;
    private static int animTimerA;
    private static int animTimerB;
    private static int triggerState;
    private static int cutsceneSelection;
    private static int busyCount;
    private static int pendingBattles;
    private static boolean rewardCheckB;
    private static boolean rewardCheckA;
    /**
     * While above 0 and the cursor is idle, updateState picks moves from random rolls instead of
     * from keys.
     */
    private static int autoMoveSteps;
    private static int arrivalAction;
    private static int pulseCountdown;
    private static boolean isDefeatMode;
    private static int bonusFlag;
    private static int[] pageSprites;
    private static int customIndex;
    /**
     * questStarted, questCompleted and questProgress are parallel arrays read by testTileFlag; a
     * progress of 99 counts as finished.
     */
    private static boolean[] questStarted;
    private static boolean[] questCompleted;
    private static byte[] questProgress;
    /**
     * 1 or 2 makes the next updateState store a notice tile and return; noticeStage 1 and 2 set it
     * after a result screen or on the following frame.
     */
    private static byte pendingNotice;
    private static byte noticeStage;
    private static int countdown;
    private static int spriteTimer;
    private static int popupCount;
    private static boolean[][] visitedFlags;
    public static Vector messages;
    public static byte[] saveBuffer;

    /**
     * Called once per frame; several branches return early, so at most one notice or menu action
     * is handled per frame and the rest waits for the next one.
     */
    private static void updateState() {
		// After a size change the cursor is moved back onto its node's new screen position and
		// popups and pulse timers are reset, because all coordinates derive from the screen size.
		if (Display.sizeChanged) {
			Display.cursor.setPosition(Display.xPos(Display.nodePositions[Display.mapIndex][Display.currentNode]),
					Display.yPos(Display.nodePositions[Display.mapIndex][Display.currentNode]));
			if (Display.mapMode == 3)
				Display.handleMoveTo();
			Display.clearPopups();
			Display.pulseTimers();
		}
		if (Display.pulseCountdown > 0) {
			Display.pulseCountdown--;
			Display.pulseTimers();
		}
		// automatic walking: pick a random neighbour and keep rolling while it is a pass-through node
		block0: {
			// Auto-walk only starts from an idle cursor, so a move already in progress always
			// finishes first.
			if (Display.autoMoveSteps <= 0 || Display.cursor.state != 0)
				break block0;
			int i1 = Display.nextRandomRoll();
			if (Display.autoMoveSteps != 0) {
				long l1 = 0L;
				// The rolled value is compared with each link of the current node, and the
				// matching key mask is fed to setFlags as if that direction had been pressed; when
				// no link matches, 0 is passed.
				if (Display.upLinks[Display.mapIndex][Display.currentNode] == i1)
					l1 = Display.selectKeys(131072L, 131072L);
				else if (Display.downLinks[Display.mapIndex][Display.currentNode] == i1)
					l1 = Display.selectKeys(262144L, 262144L);
				else if (Display.leftLinks[Display.mapIndex][Display.currentNode] == i1)
					l1 = Display.selectKeys(32768L, 32768L);
				else if (Display.rightLinks[Display.mapIndex][Display.currentNode] == i1)
					l1 = Display.selectKeys(65536L, 65536L);
				Display.setFlags(l1);
				// Rolls again while the rolled id maps to a pass-through node, so the loop ends at
				// the first roll that lands elsewhere and leaves the block.
				for (;;) {
					int j1 = Display.findType0Index(i1);
					if (Display.passNodes[j1]) {
						i1 = Display.nextRandomRoll();
					} else
					break block0;
				}
			}
			if (Display.nodeIds[Display.mapIndex][Display.currentNode] == i1) {
				Display.handleMenuAction(Display.arrivalAction);
				Display.arrivalAction = 0;
				return;
			}
			if (Display.nodeTypes[Display.mapIndex][Display.currentNode] == (byte) 6) {
				Display.handleMenuAction(8);
				return;
			}
		}
		switch (Display.mapMode) {
			case 0:
				// In walking mode an action press with a selection goes to handleActionTarget
				// instead of the node logic further down.
				if (Display.isHeld(20480L, 20480L)) {
					if (Display.selectedIndex != -1) {
						Display.handleActionTarget(Display.selectedIndex);
						return;
					}
				} else if (Display.isHeld(144115188075855872L, 144115188075855872L)) {
					Display.startNextEvent();
					return;
				}
				break;
			case 3:
				// Cutscene mode records the selection; in play mode 1 an empty selection (-1)
				// drops back to walking mode.
				Display.cutsceneSelection = Display.selectedIndex;
				if (Display.playMode == 1 && Display.selectedIndex == -1) {
					Display.setMode(0);
					return;
				}
				break;
		}
		if (Display.pendingNotice == 1) {
			Display.noticeTile = Display.lookupTile(52);
			Display.pendingNotice = 0;
			return;
		}
		if (Display.pendingNotice == 2) {
			Display.noticeTile = Display.lookupTile(61);
			Display.pendingNotice = 0;
			return;
		}
		// Stage 2 queues menu 188 and arms pendingNotice 2, which the next frame turns into a
		// notice tile via the check above.
		if (Display.noticeStage == 2) {
			Display.noticeStage = 0;
			Display.queueMenu(188, 0);
			Display.pendingNotice = 2;
		}
		// Any handled pending input ends the frame here, before commands and movement run.
		if (Display.handlePendingInput())
			return;
		// Set when a battle starts this frame, so the same press cannot also trigger a node action
		// or screen change.
		boolean bl1 = false;
		Display.dispatchPendingCommand();
		if (Display.mapMode == 3) {
			Display.updateCutscene();
			return;
		}
		if (Display.mapMode == 0) {
			Display.showTileHint();
			Display.markTwoAllies();
			// Queued battles switch to mode 1; the rest of the walking branch still runs this
			// frame with bl1 set.
			if (Display.pendingBattles > 0) {
				Display.prepareBattle();
				Display.setMode(1);
				bl1 = true;
			}
			if (Display.cursor.state == 0) {
				boolean bl2 = false;
				// A type 6 node whose cell is locked is demoted to type 4 in place, so its
				// blocking rules stop applying from then on.
				switch (Display.nodeTypes[Display.mapIndex][Display.currentNode]) {
					case 6:
						if (Display.isCellLocked(Display.nodeIds[Display.mapIndex][Display.currentNode]))
							Display.nodeTypes[Display.mapIndex][Display.currentNode] = (byte) 4;
				}
				if (Display.isHeld(20480L, 20480L) && !bl1)
					Display.handleActionTarget(Display.currentNode);
				else if (!Display.interactionLocked && Display.isHeld(512L, 512L)) {
					// On a type 6 node this press marks the unit with state 2, marks the matching
					// item visited and updates the active slot, which lifts the movement block
					// below.
					if (Display.nodeTypes[Display.mapIndex][Display.currentNode] == (byte) 6) {
						Display.setUnitState(Display.nodeIds[Display.mapIndex][Display.currentNode], (byte) 2, false);
						Display.markItemVisited(Display.nodeIds[Display.mapIndex][Display.currentNode]);
						Display.findActiveSlot(Display.nodeIds[Display.mapIndex][Display.currentNode], true);
					}
				} else if (Display.isHeld(1L, 1L)) {
					if (Display.isActiveStatus()) {
						Display.countdown = 60;
						Display.switchStateKeepSelection(66);
					}
				} else if (Display.isHeld(131072L, 131072L)) {
					// Each direction branch moves only if a link exists and the target is enabled;
					// from a type 6 node it also needs unit state 2 or the target to be
					// previousNode.
					if (Display.upLinks[Display.mapIndex][Display.currentNode] > 0) {
						Display.pressHold = Display.findType0Index(Display.upLinks[Display.mapIndex][Display.currentNode]);
						if (Display.nodeEnabled[Display.mapIndex][Display.pressHold] <= 0) {
						} else if (Display.nodeTypes[Display.mapIndex][Display.currentNode] != (byte) 6
								|| Display.getUnitState(Display.nodeIds[Display.mapIndex][Display.currentNode]) == 2
								|| Display.previousNode == Display.pressHold) {
							Display.moveDirection = 1;
							// Vertical moves use a fixed step of 8 pixels when the screen is
							// portrait or square and 7 otherwise.
							Display.boardMinY = -(Display.screenHeight >= Display.screenWidth ? 8 : 7);
							// Example: portrait, current y 200, target y 120 gives (200 - 120) / 8
							// = 10 steps; a target 30 pixels to the right then gives a sideways
							// delta of 30 / 10 = 3 per step.
							Display.moveSteps = (Display.yPos(Display.nodePositions[Display.mapIndex][Display.currentNode])
									- Display.yPos(Display.nodePositions[Display.mapIndex][Display.pressHold]))
									/ (Display.screenHeight >= Display.screenWidth ? 8 : 7);
							Display.boardMinX = (Display.xPos(Display.nodePositions[Display.mapIndex][Display.pressHold])
									- Display.xPos(Display.nodePositions[Display.mapIndex][Display.currentNode])) / Display.moveSteps;
							Display.cursor.startMove((short) 3);
							bl2 = true;
						}
					}
				} else if (Display.isHeld(262144L, 262144L)) {
					if (Display.downLinks[Display.mapIndex][Display.currentNode] > 0) {
						Display.pressHold = Display.findType0Index(Display.downLinks[Display.mapIndex][Display.currentNode]);
						if (Display.nodeEnabled[Display.mapIndex][Display.pressHold] <= 0) {
						} else if (Display.nodeTypes[Display.mapIndex][Display.currentNode] != (byte) 6
								|| Display.getUnitState(Display.nodeIds[Display.mapIndex][Display.currentNode]) == 2
								|| Display.previousNode == Display.pressHold) {
							Display.moveDirection = 2;
							Display.boardMinY = Display.screenHeight >= Display.screenWidth ? 8 : 7;
							Display.moveSteps = (Display.yPos(Display.nodePositions[Display.mapIndex][Display.pressHold])
									- Display.yPos(Display.nodePositions[Display.mapIndex][Display.currentNode])) / (Display.screenHeight >= Display.screenWidth
											? 8 : 7);
							Display.boardMinX = (Display.xPos(Display.nodePositions[Display.mapIndex][Display.pressHold])
									- Display.xPos(Display.nodePositions[Display.mapIndex][Display.currentNode])) / Display.moveSteps;
							Display.cursor.startMove((short) 1);
							bl2 = true;
						}
					}
				} else if (Display.isHeld(32768L, 32768L)) {
					if (Display.leftLinks[Display.mapIndex][Display.currentNode] > 0) {
						Display.pressHold = Display.findType0Index(Display.leftLinks[Display.mapIndex][Display.currentNode]);
						if (Display.nodeEnabled[Display.mapIndex][Display.pressHold] <= 0) {
						} else if (Display.nodeTypes[Display.mapIndex][Display.currentNode] != (byte) 6
								|| Display.getUnitState(Display.nodeIds[Display.mapIndex][Display.currentNode]) == 2
								|| Display.previousNode == Display.pressHold) {
							Display.moveDirection = 3;
							// Horizontal moves always use 12 pixels per step; the vertical delta
							// is the y gap spread over those steps.
							Display.boardMinX = -12;
							Display.moveSteps = (Display.xPos(Display.nodePositions[Display.mapIndex][Display.currentNode])
									- Display.xPos(Display.nodePositions[Display.mapIndex][Display.pressHold])) / 12;
							Display.boardMinY = (Display.yPos(Display.nodePositions[Display.mapIndex][Display.pressHold])
									- Display.yPos(Display.nodePositions[Display.mapIndex][Display.currentNode])) / Display.moveSteps;
							Display.cursor.startMove((short) 4);
							bl2 = true;
						}
					}
				} else if (Display.isHeld(65536L, 65536L)) {
					if (Display.rightLinks[Display.mapIndex][Display.currentNode] > 0) {
						Display.pressHold = Display.findType0Index(Display.rightLinks[Display.mapIndex][Display.currentNode]);
						if (Display.nodeEnabled[Display.mapIndex][Display.pressHold] <= 0) {
						} else if (Display.nodeTypes[Display.mapIndex][Display.currentNode] != (byte) 6
								|| Display.getUnitState(Display.nodeIds[Display.mapIndex][Display.currentNode]) == 2
								|| Display.previousNode == Display.pressHold) {
							Display.moveDirection = 4;
							Display.boardMinX = 12;
							Display.moveSteps = (Display.xPos(Display.nodePositions[Display.mapIndex][Display.pressHold])
									- Display.xPos(Display.nodePositions[Display.mapIndex][Display.currentNode])) / 12;
							Display.boardMinY = (Display.yPos(Display.nodePositions[Display.mapIndex][Display.pressHold])
									- Display.yPos(Display.nodePositions[Display.mapIndex][Display.currentNode])) / Display.moveSteps;
							Display.cursor.startMove((short) 5);
							bl2 = true;
						}
					}
				} else if (Display.isHeld(532480L, 532480L))
					if (!bl1)
						Display.setScreen(80);
				// Commits the move only after a branch succeeded: the step count restarts and the
				// cursor switches to state 1.
				if (bl2) {
					Display.moveStep = 0;
					Display.previousNode = Display.currentNode;
					Display.cursor.state = 1;
				}
			} else if (Display.cursor.state == 1) {
				// Runs once per frame while the cursor is walking, until moveStep reaches
				// moveSteps.
				Display.moveStep++;
				if (Display.moveStep < Display.moveSteps) {
					int k1 = Display.cursor.getX() + Display.boardMinX;
					int l1 = Display.cursor.getY() + Display.boardMinY;
					// re-aim the step so the cursor lands exactly on the target node
					if (Display.moveDirection == 1 || Display.moveDirection == 2)
						Display.boardMinX
								= (Display.xPos(Display.nodePositions[Display.mapIndex][Display.pressHold]) - k1) / (Display.moveSteps
										- Display.moveStep);
					else if (Display.moveDirection == 3 || Display.moveDirection == 4)
						Display.boardMinY = (Display.yPos(Display.nodePositions[Display.mapIndex][Display.pressHold])
								- l1) / (Display.moveSteps - Display.moveStep);
					k1 = Display.cursor.getX() + Display.boardMinX;
					l1 = Display.cursor.getY() + Display.boardMinY;
					Display.cursor.setPosition(k1, l1);
				} else {
					// On arrival the movement animation is swapped for the one matching the
					// direction just walked, and the cursor is placed exactly on the target node.
					short word0 = Display.cursor.getDirection();
					Display.cursor.state = 0;
					if (word0 == 3)
						Display.cursor.startMove((short) 2);
					else if (word0 == 1)
						Display.cursor.startMove((short) 0);
					else if (word0 == 4)
						Display.cursor.startMove((short) 0);
					else if (word0 == 5)
						Display.cursor.startMove((short) 6);
					Display.cursor.setPosition(Display.xPos(Display.nodePositions[Display.mapIndex][Display.pressHold]),
							Display.yPos(Display.nodePositions[Display.mapIndex][Display.pressHold]));
					Display.currentNode = Display.pressHold;
					// The node index changes before advanceByTrigger and the slot lookup, so both
					// see the arrival node.
					Display.advanceByTrigger();
					int j;
					// Arriving on a slot node not yet in state 2 sets it to 1 and switches state,
					// returning before the hint and pass-through handling.
					if ((j = Display.findSlotIndex(Display.currentNode)) >= 0 && Display.slotStates[Display.mapIndex][j] != 2) {
						Display.slotStates[Display.mapIndex][j] = 1;
						Display.switchStateKeepSelection(63);
						Display.startLineAnimations();
						return;
					}
					Display.showTileHint();
					// A pass-through node starts a new move in the same direction when that link
					// exists, with the same step sums as the key branches; otherwise the walk ends
					// and the line animations start.
					if (Display.passNodes[Display.currentNode]) {
						boolean bl3 = false;
						if (Display.moveDirection == 1 && Display.upLinks[Display.mapIndex][Display.currentNode] > 0) {
							Display.cursor.startMove((short) 3);
							Display.pressHold
									= Display.findType0Index(Display.upLinks[Display.mapIndex][Display.currentNode]);
							bl3 = true;
							Display.boardMinY
									= -(Display.screenHeight >= Display.screenWidth ? 8 : 7);
							Display.moveSteps
									= (Display.yPos(Display.nodePositions[Display.mapIndex][Display.currentNode])
											- Display.yPos(Display.nodePositions[Display.mapIndex][Display.pressHold]))
											/ (Display.screenHeight >= Display.screenWidth
													? 8 : 7);
							Display.boardMinX
									= (Display.xPos(Display.nodePositions[Display.mapIndex][Display.pressHold])
											- Display.xPos(Display.nodePositions[Display.mapIndex][Display.currentNode]))
											/ Display.moveSteps;
						} else if (Display.moveDirection == 2 && Display.downLinks[Display.mapIndex][Display.currentNode] > 0) {
							Display.cursor.startMove((short) 1);
							Display.pressHold
									= Display.findType0Index(Display.downLinks[Display.mapIndex][Display.currentNode]);
							bl3 = true;
							Display.boardMinY
									= Display.screenHeight >= Display.screenWidth ? 8 : 7;
							Display.moveSteps
									= (Display.yPos(Display.nodePositions[Display.mapIndex][Display.pressHold])
											- Display.yPos(Display.nodePositions[Display.mapIndex][Display.currentNode]))
											/ (Display.screenHeight >= Display.screenWidth
													? 8 : 7);
							Display.boardMinX
									= (Display.xPos(Display.nodePositions[Display.mapIndex][Display.pressHold])
											- Display.xPos(Display.nodePositions[Display.mapIndex][Display.currentNode]))
											/ Display.moveSteps;
						} else if (Display.moveDirection == 3 && Display.leftLinks[Display.mapIndex][Display.currentNode] > 0) {
							Display.cursor.startMove((short) 4);
							Display.pressHold
									= Display.findType0Index(Display.leftLinks[Display.mapIndex][Display.currentNode]);
							bl3 = true;
							Display.boardMinX = -12;
							Display.moveSteps
									= (Display.xPos(Display.nodePositions[Display.mapIndex][Display.currentNode])
											- Display.xPos(Display.nodePositions[Display.mapIndex][Display.pressHold])) / 12;
							Display.boardMinY
									= (Display.yPos(Display.nodePositions[Display.mapIndex][Display.pressHold])
											- Display.yPos(Display.nodePositions[Display.mapIndex][Display.currentNode]))
											/ Display.moveSteps;
						} else if (Display.moveDirection == 4 && Display.rightLinks[Display.mapIndex][Display.currentNode] > 0) {
							Display.cursor.startMove((short) 5);
							Display.pressHold
									= Display.findType0Index(Display.rightLinks[Display.mapIndex][Display.currentNode]);
							bl3 = true;
							Display.boardMinX = 12;
							Display.moveSteps
									= (Display.xPos(Display.nodePositions[Display.mapIndex][Display.pressHold])
											- Display.xPos(Display.nodePositions[Display.mapIndex][Display.currentNode])) / 12;
							Display.boardMinY
									= (Display.yPos(Display.nodePositions[Display.mapIndex][Display.pressHold])
											- Display.yPos(Display.nodePositions[Display.mapIndex][Display.currentNode]))
											/ Display.moveSteps;
						}
						if (bl3) {
							Display.moveStep = 0;
							Display.previousNode = Display.currentNode;
							Display.cursor.state = 1;
						}
					} else
						Display.startLineAnimations();
				}
			}
			// These updates run every walking frame, whether or not the cursor moved.
			Display.cursor.update();
			// Both animation timers pause while a popup is shown or busyCount is nonzero.
			if (Display.popupState == 0 && Display.busyCount == 0)
				Display.tickAnimTimerA2();
			if (Display.popupState == 0 && Display.busyCount == 0)
				Display.tickAnimTimerB2();
			// Slides advance on even frame counts only, at half the frame rate.
			if (Display.frameCount % 2 == 0)
				Display.advanceSlides();
			Display.updateSprites();
			if (Display.rewardCheckA)
				Display.checkRewardA();
			if (Display.rewardCheckB)
				Display.checkRewardB();
			Display.releaseInfoCard();
			if (Display.pendingUpdates > 0)
				Display.refreshState(false);
		} else if (Display.mapMode == 1) {
			// Mode 1 returns to walking when the transition reports it is done, saving to the
			// current slot first if autoSave is set.
			if (Display.updateTransition()) {
				Display.setMode(0);
				if (Display.autoSave)
					Display.saveSlotData(Display.saveSlot, false);
				Display.setDragEnd(154, 154);
			}
		} else if (Display.mapMode == 2)
			Display.updateResultScreen();
		else if (Display.mapMode == 4) {
			Display.setDragEnd(153, 154);
			Display.updateFadeIn();
		} else if (Display.mapMode == 5) {
			Display.setDragEnd(153, 154);
			Display.updateFadeOut();
		} else if (Display.mapMode == 6) {
			Display.setDragEnd(153, 154);
			Display.checkQuestCompletion();
		} else if (Display.mapMode == 8) {
			Display.setDragEnd(153, 154);
			Display.updateNotice();
		}
	}

    /**
     * Pages through a result screen. In defeat mode each action press clears the ten page sprites
     * and moves customIndex toward bonusFlag; otherwise each press scrolls the text by 4 until the
     * frame count is passed. The screen closes when bl is set.
     */
    private static void updateResultScreen() {
		boolean bl = false;
		// After a size change the screen is rebuilt and no input is read in that frame.
		if (Display.sizeChanged)
			Display.startBattleAt(Display.resultTextId, Display.isDefeatMode);
		else if (Display.isHeld(20480L, 20480L)) {
			// With no selection (-1) the press is ignored and the screen stays open.
			if (Display.selectedIndex == -1)
				return;
			if (Display.isDefeatMode) {
				Display.customIndex++;
				// Page sprites with an index of 0 or less are skipped; the others are nulled so
				// the next page loads again.
				for (int i1 = 0; i1 < 10; i1++)
					if (Display.pageSprites[i1] > 0)
						Display.sprites[Display.pageSprites[i1]] = null;
				// Reaching the last page changes the cursor and one more press closes the screen.
				if (Display.customIndex == Display.bonusFlag)
					Display.setCursor(154);
				if (Display.customIndex > Display.bonusFlag)
					bl = true;
			} else {
				// The frame count is measured at the full width in portrait and at width minus 162
				// in landscape.
				int j1 = Display.countFrames(Display.resultTextId, Display.screenHeight
						>= Display.screenWidth ? Display.screenWidth : Display.screenWidth - 162);
				Display.scrollOffset += 4;
				// Example: with 20 frames, presses move the offset to 4, 8, 12, 16; at 16 the gap
				// 4 changes the cursor and the press to 20 closes the screen.
				if (j1 - Display.scrollOffset <= 4)
					Display.setCursor(154);
				if (Display.scrollOffset >= j1)
					bl = true;
			}
		} else if (Display.isHeld(532480L, 532480L)) {
			if (Display.selectedIndex == -1)
				return;
			if (Display.isDefeatMode) {
				if (Display.customIndex < Display.bonusFlag)
					bl = true;
			} else {
				int k1 = Display.countFrames(Display.resultTextId, Display.screenHeight
						>= Display.screenWidth ? Display.screenWidth : Display.screenWidth - 162);
				int l1 = Display.scrollOffset + 4;
				if (l1 < k1)
					bl = true;
			}
		}
		// Closing frees the result sprite, returns to walking mode and refreshes the hint;
		// noticeStage 1 then queues menu 156 and arms pendingNotice 1.
		if (bl) {
			Display.sprites[Display.resultSpriteIndex] = null;
			Display.setMode(0);
			Display.showTileHint();
			Display.startBattleAt2();
			if (Display.noticeStage == 1) {
				Display.noticeStage = 0;
				Display.queueMenu(156, 0);
				Display.pendingNotice = 1;
			}
		}
	}

    /**
     * Picks the hint for the cursor's node from its type and related state, passing each hint id
     * with 254. It starts from the default 154, so a node that matches no later case keeps that
     * default.
     */
    private static void showTileHint() {
		Display.setDragEnd(154, 254);
		if (Display.nodeTypes[Display.mapIndex][Display.currentNode] == (byte) 10) {
			int k;
			// findStateIndex results of 0 or less leave the default in place.
			if ((k = Display.findStateIndex(Display.nodeIds[Display.mapIndex][Display.currentNode])) > 0)
				Display.setDragEnd(k, 254);
		} else if (Display.nodeTypes[Display.mapIndex][Display.currentNode] == (byte) 6) {
			int l;
			// A type 6 node whose unit is in state 1 gets hint 211; otherwise pending objectives
			// decide.
			if ((l = Display.findUnitIndex(Display.currentNode)) >= 0
					&& Display.unitStates[Display.mapIndex][l] == 1)
				Display.setDragEnd(211, 254);
			else if (Display.hasPendingObjectives())
				Display.setDragEnd(309, 254);
		} else if (Display.nodeTypes[Display.mapIndex][Display.currentNode] == (byte) 5) {
			// On type 5 nodes a locked panel wins, then any tile category from getTileCategory,
			// then a single check for map 11, tile 12 when computeMaxHp exceeds getCurrentHp.
			if (Display.isPanelLocked(Display.nodeIds[Display.mapIndex][Display.currentNode], false))
				Display.setDragEnd(218, 254);
			else if (Display.getTileCategory(Display.nodeIds[Display.mapIndex][Display.currentNode]) >= 0)
				Display.setDragEnd(265, 254);
			else {
				int i1;
				if ((i1 = Display.findSpecialIndex(Display.mapIndex, Display.currentNode)) >= 0) {
					int j1 = Display.tileIndex(Display.mapIndex, i1);
					int k1 = Display.getCurrentHp();
					int l1 = Display.computeMaxHp();
					if (Display.mapIndex == 11 && j1 == 12 && l1 > k1)
						Display.setDragEnd(321, 254);
				}
			}
		} else if (Display.nodeTypes[Display.mapIndex][Display.currentNode] == (byte) 1) {
			if (Display.hasPendingObjectives())
				Display.setDragEnd(402, 254);
			else
				Display.setDragEnd(219, 254);
		} else if (Display.nodeTypes[Display.mapIndex][Display.currentNode] == (byte) 3) {
			// Each check is called with false flags here, so it only tests whether an action is
			// available; if any passes, the node's state hint is used.
			if (Display.completeTaskFor(Display.nodeIds[Display.mapIndex][Display.currentNode], false, false)
					|| Display.startQuestFor(Display.nodeIds[Display.mapIndex][Display.currentNode], false, false)
					|| Display.tryAllyQuest(Display.nodeIds[Display.mapIndex][Display.currentNode], false)) {
				int i1;
				if ((i1 = Display.findStateIndex(Display.nodeIds[Display.mapIndex][Display.currentNode])) > 0)
					Display.setDragEnd(i1, 254);
			} else {
				int j1;
				// Without such an action, a target node shows 402 with pending objectives, 219 in
				// target state 1 and 317 otherwise.
				if ((j1 = Display.findTargetIndex(Display.mapIndex, Display.currentNode)) >= 0)
					if (Display.hasPendingObjectives())
						Display.setDragEnd(402, 254);
					else if (Display.targetStates[Display.mapIndex][j1] == 1)
						Display.setDragEnd(219, 254);
					else
						Display.setDragEnd(317, 254);
			}
		} else if (Display.nodeTypes[Display.mapIndex][Display.currentNode] == (byte) 4) {
			// A type 4 node shows 332 only when it holds an item and its cell is locked.
			if (Display.findItemIndex(Display.currentNode) >= 0
					&& Display.isCellLocked(Display.nodeIds[Display.mapIndex][Display.currentNode]))
				Display.setDragEnd(332, 254);
			else if (Display.hasPendingObjectives())
				Display.setDragEnd(309, 254);
			else
				Display.setDragEnd(154, 254);
		} else if (Display.nodeTypes[Display.mapIndex][Display.currentNode] == (byte) 7) {
			if (Display.hasPendingObjectives())
				Display.setDragEnd(402, 254);
			else
				Display.setDragEnd(219, 254);
		} else if (Display.hasPendingObjectives())
			Display.setDragEnd(309, 254);
	}

    /**
     * Returns a category for the special with id i in the current map from its tile index and
     * quest checks, or -1 when none applies.
     */
    private static int getTileCategory(int i) {
		for (int j = 0; j < Display.specialCounts[Display.mapIndex]; j++) {
			if (Display.specialIds[Display.mapIndex][j] == i)
				switch (Display.tileIndex(Display.mapIndex, j)) {
					// Tiles 3 and 5 give three categories each: the first when quest tile 58 is
					// finished, the middle when tile 25 is finished and 58 is not, else the
					// lowest.
					case 3:
						if (Display.testTileFlag(Display.lookupTile(58), 0, 99))
							return 2;
						if (Display.testTileFlag(Display.lookupTile(25), 0, 99)
								&& Display.testTileFlag(Display.lookupTile(58), 1, 99))
							return 1;
						return 0;
					case 5:
						if (Display.testTileFlag(Display.lookupTile(58), 0, 99))
							return 5;
						if (Display.testTileFlag(Display.lookupTile(25), 0, 99)
								&& Display.testTileFlag(Display.lookupTile(58), 1, 99))
							return 4;
						return 3;
					case 1:
						return 6;
					case 18:
						return 7;
					case 27:
						return 9;
					// Tile 8 counts only in zone 2; otherwise the scan goes on to later specials
					// with the same id.
					case 8:
						if (Display.zoneOf(Display.mapIndex) == 2)
							return 8;
					break;
				}
		}
		return -1;
	}

    /**
     * Takes a node index, not an id, and returns the unit entry whose id equals that node's id in
     * the current map, or -1.
     */
    private static int findUnitIndex(int i) {
		for (int j = 0; j < Display.unitCounts[Display.mapIndex]; j++)
			if (Display.unitIds[Display.mapIndex][j] == Display.nodeIds[Display.mapIndex][i])
				return j;
		return -1;
	}

    /**
     * Same search over targets, but the map index is passed in rather than read from mapIndex.
     */
    private static int findTargetIndex(int i, int j) {
		for (int k = 0; k < Display.targetCounts[i]; k++)
			if (Display.targetIds[i][k] == Display.nodeIds[i][j])
				return k;
		return -1;
	}

    private static int findItemIndex(int i) {
		for (int j = 0; j < Display.itemCounts[Display.mapIndex]; j++)
			if (Display.itemIds[Display.mapIndex][j] == Display.nodeIds[Display.mapIndex][i])
				return j;
		return -1;
	}

    /**
     * The first match wins, so duplicate ids in the id table always resolve to the lowest entry.
     */
    private static int findSpecialIndex(int i, int j) {
		for (int k = 0; k < Display.specialCounts[i]; k++)
			if (Display.nodeIds[i][j] == Display.specialIds[i][k])
				return k;
		return -1;
	}

    private static int findSlotIndex(int i) {
		for (int j = 0; j < Display.slotCounts[Display.mapIndex]; j++)
			if (Display.nodeIds[Display.mapIndex][i] == Display.slotIds[Display.mapIndex][j])
				return j;
		return -1;
	}

    /**
     * Sets the state of every unit with id i across all 189 maps, not just the current one.
     */
    private static void setUnitState(
			int i,
			byte byte0,
			boolean flag) {
		for (int j = 0; j < 189; j++) {
			for (int k = 0; k < Display.unitCounts[j]; k++)
				if (Display.unitIds[j][k] == i
						&& Display.unitStates[j][k] != 2
						&& (flag && Display.unitFlags[j][k] == 0 || !flag))
					Display.unitStates[j][k] = byte0;
		}
	}

    /**
     * Takes a unit id and returns the state of its first entry in the current map, or 0 when the
     * id is absent.
     */
    private static int getUnitState(int i) {
		for (int j = 0; j < Display.unitCounts[Display.mapIndex]; j++)
			if (Display.unitIds[Display.mapIndex][j] == i)
				return Display.unitStates[Display.mapIndex][j];
		return 0;
	}

    /**
     * Marks every item entry with id i in the current map, so duplicates are all set to 1.
     */
    private static void markItemVisited(int i) {
		for (int j = 0; j < Display.itemCounts[Display.mapIndex]; j++)
			if (i == Display.itemIds[Display.mapIndex][j])
				Display.itemVisited[Display.mapIndex][j] = 1;
	}

    /**
     * Evaluates condition j on quest i, using k only for modes 6 and 7. A quest counts as finished
     * when it is completed, or started with progress 99.
     */
    private static boolean testTileFlag(int i, int j, int k) {
		boolean flag = false;
		if (Display.questCompleted[i] || Display.questStarted[i] && Display.questProgress[i] == 99)
			flag = true;
		switch (j) {
			// Modes 0 and 1 test finished and not finished, 2 and 3 test started and not started,
			// 4 tests started or finished, and 5 tests neither; unknown modes return false.
			case 0:
				if (flag)
					return true;
			break;
			case 1:
				if (!flag)
					return true;
			break;
			case 6:
				if (Display.questProgress[i] == k)
					return true;
			break;
			case 7:
				if (Display.questProgress[i] != k)
					return true;
			break;
			case 2:
				if (Display.questStarted[i])
					return true;
			break;
			case 3:
				if (!Display.questStarted[i])
					return true;
			break;
			case 4:
				if (!Display.questStarted[i] && !flag);
				else
					return true;
			break;
			case 5:
				if (!Display.questStarted[i] && !flag)
					return true;
			break;
		}
		return false;
	}

    /**
     * Drops the layer and byte buffers and asks the VM to collect them. Passing true keeps
     * levelData and its id loaded; false also clears them, resetting the id to -1.
     */
    private static void resetLevelData(boolean flag) {
		if (!flag) {
			Display.levelData = null;
			Display.levelDataId = -1;
		}
		Display.levelBytes = null;
		Display.layerTiles = null;
		Display.layerFlags = null;
		Display.layerCount = 0;
		Display.layerIds = null;
		Display.layerSetId = -1;
		System.gc();
	}
}
