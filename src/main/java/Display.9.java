/*
 * Runs the game's canvas: every game variable is a static field, so all methods share one set of
 * state indexed by currentPlayer2 for per-slot arrays. releaseResources tears down or keeps level
 * data and then reloads the current slot. updateLevelName stores the name picked in the first
 * panel and moves on. handleKeys2 is the per-frame input step: it first finishes any running
 * transition, then dispatches on currentState, and passes states without their own case to
 * handleMenuKeys. The dirty flag tells each handler to recompute panel bounds for the current
 * screen size before it reads input.
 */
import javax.microedition.lcdui.Canvas;

public final class Display extends Canvas implements Runnable {

	private static int[] xOffsets = {
		0, 7
	};
	private static int[] yOffsets = {
		0, 442
	};
	private static int[] scores;
	private static String statusText;
	private static byte phase;
	/**
	 * Row height for text lists; handleMenuKeys divides by it, so it must be nonzero whenever a
	 * list screen is laid out.
	 */
	public static int lineHeight;
	private static int pendingAction3;
	private static int tickCounter;
	private static int actionTick;
	private static int selectedIndex;
	private static int selectedIndex1;
	private static byte battleMode2;
	private static short[][] layoutCache;
	private static int deferredCode;
	private static int gold;
	private static int colIndex;
	private static long[] timestamps;
	private static int boardCols;
	private static int selectedIndex2;
	private static int comboCounter;
	public static int frameCounter;
	private static int menuRow;
	private static int cursorY2;
	private static int camX;
	private static int fieldBottom;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * When set, input handlers recompute panel bounds and button layout before reading input; case
	 * 30 of handleKeys2 clears it itself after one relayout.
	 */
	private static boolean dirty;
	private static PuzzleQuest2 midlet;
	/**
	 * Indexed by fixed sprite ids; releaseResources frees several by constant index and others by
	 * ids held in battleMode, currentSpriteId2 and a computed slot.
	 */
	static SpriteSheet[] sprites;
	private static int animTick;
	private static int pageIndex;
	private static int cursorY4;
	private static int bufferColor;
	private static int combatTurn;
	private static long lastFrameTime3;
	private static int animFrame;
	private static int activeSlot;
	private static int cursorColumn;
	private static int dragFlags;
	private static String[] englishNames;
	private static String[] enemyNames;
	private static int focusedIndex;
	private static byte[] byteBuffer;
	private static byte currentPlayer2;
	private static byte[] playerFlags;
	private static byte[] itemColumn;
	private static String[] itemNames;
	private static int[] attackValues;
	private static int[] itemIds2;
	private static int[] itemKinds;
	private static boolean confirmPending2;
	private static int attackTotal;
	private static int cursorY7;
	private static int itemsPlaced;
	private static int layerCounter;
	private static int battleRound2;
	/**
	 * Chooses the releaseResources path: true frees all level data and goes to screen 67, false
	 * keeps it and returns to state 45.
	 */
	private static boolean fullMode;
	/**
	 * Only entries 0 to panelCount-1 are live; a handleInput result of -3 ends input handling for
	 * the frame.
	 */
	static GridMenu[] panels2;
	private static int bannerTimer;
	private static int barFlags;
	private static int cutsceneStage;
	private static int boardOffsetY;
	private static int cutsceneLimit;
	private static byte[] musicData;
	private static byte[] counts;
	private static byte[][] cellTypes;
	private static short[][] levelCells;
	private static short[][] atkBonus;
	private static short[][] defBonus;
	private static short[][] buildingSprites;
	private static short[][] animTable;
	private static byte[][] tileTypes;
	private static byte[] countTable;
	private static byte[][] spriteRows;
	private static short[][] abilityTable;
	private static short[][] chainLinks;
	private static short[][] altCodes;
	private static byte[] sideCount;
	private static byte[][] itemUnits;
	private static byte[][] spriteAnimIndex;
	private static short[][] specialIds;
	private static byte[][] spriteImages;
	private static byte[] spriteClip;
	private static byte[][] spriteMasks;
	private static short[][] spriteCollide;
	private static byte[][] eventCodes;
	private static byte[][] eventParamA;
	private static byte[][] eventParamB;
	private static byte[] linkCounts;
	private static byte[][] gemFlags;
	private static byte[][] spriteLinks;
	private static short[][] spriteAlpha;
	private static byte[][] spriteLayers;
	private static byte[][] spriteGroups;
	private static byte[][] spriteSlots;
	private static byte[] itemSlotCounts;
	private static byte[][] propPosX;
	private static short[][] itemIds3;
	private static byte[] itemCounts;
	private static byte[][] itemPosX;
	private static byte[][] spriteRoutes;
	private static short[][] chestIds;
	private static byte[][] cellHealth;
	private static byte[] columnCount;
	private static byte[][] extraPosX;
	private static byte[][] spriteGlows;
	private static short[][] extraStates;
	private static byte[][] spriteOverlays;
	private static byte[][] routeData;
	private static byte[][] spriteMarks;
	private static byte[] noteCounts;
	private static byte[][] spriteNotes;
	private static byte[][] spriteTrail;
	private static byte[] eventCounts;
	private static byte[][] eventPosX;
	private static byte[][] eventKinds;
	private static short[][] eventStates;
	private static byte[][] dialogIdsA;
	private static byte[][] dialogIdsB;
	private static byte[][] dialogIdsC;
	private static byte[][] spriteGaps;
	private static short[][] linkSources;
	private static short[][] partnerSlots;
	private static ArrowButton dialog;
	private static int cursorX3;
	private static int cursorY8;
	private static int[] aiTargets;
	private static int[] flagBits;
	private static int[] rowWidths;
	private static int[] cascadeScores;
	private static byte[][] cellFlags;
	private static byte[][] cellRevealed;
	private static byte[][] levelClear;
	private static byte[][] aliveFlags;
	private static short[] bonusTable;
	private static byte[][] activeFlags;
	private static String[] messageLines;
	private static short[][] candidateMoves;
	private static short[][] mapPoints;
	private static int currentSpriteId2;
	private static int battleMode;
	private static int flagsB;
	private static int[] comboScores;
	private static int[] bonusScores;
	private static int cameraX2;
	private static int attackTimer;
	private static ArrowButton activeSprite;
	private static String message;
	private static String[] customLabels;
	/**
	 * Set from itemIds2 for the current slot at the end of releaseResources; zeroed during full
	 * teardown and when updateLevelName finds an empty slot.
	 */
	private static int cellCount;
	private static byte[] pixelCodesB;
	private static byte[][] pixelRowsG;
	private static byte[] pixelBlockA;
	private static byte[] pixelBlockB;
	private static byte[] pixelBlockC;
	private static byte[][] partKinds;
	private static short[][] candidateTable;
	private static short[][] partY;
	private static byte[][] nextStates;
	private static byte[][] pixelRowsJ;
	private static byte[][] pixelRowsK;
	private static byte[][] pixelRowsL;
	private static byte[][] pixelRowsM;
	private static byte[] pixelBlockD;
	private static byte[] pixelBlockE;
	private static byte[][] pixelRowsN;
	private static short[][] pixelTableE;
	private static byte[] pixelBlockF;
	private static byte[] pixelBlockG;
	private static byte[] pixelBlockH;
	private static byte[] pixelBlockI;
	private static byte[] pixelBlockJ;
	private static byte[][] pixelRowsO;
	private static byte[][] pixelRowsP;
	private static byte[][] pixelRowsQ;
	private static boolean[] activeFlags3;
	private static boolean[] candidateFlags;
	private static boolean[] blocked;
	private static byte[] cardLevels;
	private static boolean configLoaded;
	private static byte[] itemFlags;

	/**
	 * In both modes the unit and slot are reloaded, but the current itemKinds entry is kept across
	 * loadSlotData and cellCount is taken from itemIds2 last, so it wins over the zero set during
	 * teardown.
	 */
	private static void releaseResources() {
		// In full mode the level data is freed first; the current slot is then reloaded.
		if (fullMode) {
			confirmPending2 = false;
			// swapHpMp runs before saveSlotData, so the saved slot sees its result.
			swapHpMp();
			saveSlotData(currentPlayer2, true);
			releaseResources2();
			stopAllSounds();
			stopAll();
			resetLevelData(false);
			releaseMapBuffers();
			message = null;
			configLoaded = true;
			resetBoardOffset();
			// The song is stopped only when attackTimer is zero; otherwise it keeps playing
			// through the reload.
			if (attackTimer == 0) {
				stopSong();
			}
			unloadFont(1);
			pixelCodesB = null;
			pixelBlockA = null;
			pixelBlockB = null;
			pixelRowsG = null;
			pixelBlockC = null;
			partKinds = null;
			pixelBlockE = null;
			pixelBlockF = null;
			pixelBlockG = null;
			pixelRowsN = null;
			pixelTableE = null;
			pixelBlockH = null;
			pixelBlockI = null;
			pixelBlockJ = null;
			pixelRowsO = null;
			pixelRowsP = null;
			pixelRowsQ = null;
			candidateTable = null;
			partY = null;
			nextStates = null;
			pixelRowsJ = null;
			pixelRowsK = null;
			pixelRowsL = null;
			pixelRowsM = null;
			pixelBlockD = null;
			cellCount = 0;
			mapPoints = null;
			activeSprite = null;
			sprites[48] = null;
			sprites[18] = null;
			sprites[58] = null;
			sprites[436] = null;
			// battleMode and currentSpriteId2 are read as sprite indices here, so they must still
			// hold valid ids at teardown.
			sprites[battleMode] = null;
			sprites[currentSpriteId2] = null;
			dialog = null;
			// The slot is chosen by side and flag: itemColumn 0 with playerFlags 1 gives 86 + 2 =
			// 88, while a nonzero itemColumn with playerFlags 0 gives 94. It is computed before
			// playerFlags is reloaded below.
			int index = ((itemColumn[currentPlayer2] == 0 ? 86 : 94) + 2 * playerFlags[currentPlayer2]);
			sprites[index] = null;
			musicData = null;
			counts = null;
			cellTypes = null;
			levelCells = null;
			atkBonus = null;
			defBonus = null;
			buildingSprites = null;
			animTable = null;
			tileTypes = null;
			countTable = null;
			spriteRows = null;
			abilityTable = null;
			chainLinks = null;
			altCodes = null;
			eventCounts = null;
			eventPosX = null;
			eventKinds = null;
			eventStates = null;
			dialogIdsA = null;
			dialogIdsB = null;
			dialogIdsC = null;
			spriteGaps = null;
			linkSources = null;
			partnerSlots = null;
			bonusTable = null;
			sideCount = null;
			itemUnits = null;
			spriteAnimIndex = null;
			specialIds = null;
			spriteImages = null;
			spriteClip = null;
			spriteMasks = null;
			spriteCollide = null;
			eventCodes = null;
			eventParamA = null;
			eventParamB = null;
			linkCounts = null;
			gemFlags = null;
			spriteLinks = null;
			spriteAlpha = null;
			spriteLayers = null;
			spriteGroups = null;
			cellFlags = null;
			spriteSlots = null;
			itemSlotCounts = null;
			propPosX = null;
			itemIds3 = null;
			itemCounts = null;
			itemPosX = null;
			spriteRoutes = null;
			chestIds = null;
			cellHealth = null;
			cellRevealed = null;
			levelClear = null;
			aliveFlags = null;
			columnCount = null;
			extraPosX = null;
			spriteGlows = null;
			extraStates = null;
			spriteOverlays = null;
			routeData = null;
			spriteMarks = null;
			noteCounts = null;
			spriteNotes = null;
			spriteTrail = null;
			activeFlags = null;
			itemFlags = null;
			messageLines = null;
			candidateMoves = null;
			aiTargets = null;
			flagBits = null;
			rowWidths = null;
			cascadeScores = null;
			activeFlags3 = null;
			candidateFlags = null;
			blocked = null;
			cardLevels = null;
			customLabels = null;
			comboScores = null;
			bonusScores = null;
			// Requested after every reference above is dropped, so the memory can be reclaimed
			// before the slot data is loaded again.
			System.gc();
		}
		initUnit(playerFlags[currentPlayer2]);
		// The itemKinds entry is saved here and written back after loadSlotData, so reloading the
		// slot never changes it.
		int kind = itemKinds[currentPlayer2];
		loadSlotData(currentPlayer2, false);
		itemKinds[currentPlayer2] = kind;
		// Full mode shows the menu panel and resets cutsceneLimit before screen 67; otherwise the
		// animation frames are reloaded and state 45 is entered with the selection kept.
		if (fullMode) {
			showMenuPanel();
			cutsceneLimit = 0;
			setScreen(67);
		} else {
			loadAnimFrames();
			switchStateKeepSelection(45);
		}
		cellCount = itemIds2[currentPlayer2];
	}

	/**
	 * Takes the row selected in the first panel as an index into enemyNames when itemColumn is 0,
	 * else into englishNames, so the selection must be in range for that array.
	 */
	private static void updateLevelName() {
		int selected = panels2[0].selected;
		itemNames[currentPlayer2] = (itemColumn[currentPlayer2] == 0) ? enemyNames[selected] : englishNames[selected];
		// A byteBuffer entry of -1 marks the slot as new: its cell count and slot state are zeroed
		// and both settings and slot are saved before leaving.
		if (byteBuffer[currentPlayer2] == -1) {
			cellCount = 0;
			setSlotState(currentPlayer2, 0);
			saveSettings();
			saveSlotData(currentPlayer2, false);
		}
		cursorY7 = 0;
		loadAnimFrames();
		stepScreen(1, false);
		switchStateKeepSelection(45);
	}

	/**
	 * Puts both cursor coordinates at 154; handleKeys2 calls it each time a transition finishes.
	 */
	private static void resetCursor() {
		cursorX3 = 154;
		cursorY8 = 154;
	}

	/**
	 * Only the vertical coordinate varies; the horizontal one is always 221.
	 */
	private static void setCursor(int cursorY) {
		cursorX3 = 221;
		cursorY8 = cursorY;
	}

	/**
	 * Runs once per frame; a transition frame does no state input, and every case that handles its
	 * own screen returns so that only unmatched states fall through to handleMenuKeys.
	 */
	private static void handleKeys2() {
		// busy2 clears itself 500 ms after cutsceneTime, stopping all sounds at that moment.
		if (busy2 && System.currentTimeMillis() - cutsceneTime >= 500L) {
			stopAllSounds();
			busy2 = false;
		}
		// updateTransition is called only while busy is true, because && skips it otherwise.
		if (busy && updateTransition()) {
			if (currentState2 != null) {
				// The last two entries of currentState2 give the drag end coordinates, so that
				// array needs at least two elements.
				setDragEnd(currentState2[currentState2.length - 2], currentState2[currentState2.length - 1]);
			}
			resetCursor();
			busy = false;
			layoutButtons2();
			// After the transition some states rebuild their panels when dirty; case 35 breaks
			// instead of returning, but both paths reach the same return.
			if (dirty) {
				switch (currentState) {
					case 12:
						refreshPanels();
						return;
					case 13:
						refreshMainPanel();
						return;
					case 35:
						layoutSecondPanel();
						break;
					case 36:
						refreshPanels2();
						return;
				}
			}
			return;
		}
		switch (currentState) {
			case 1: // '\001'
				if (dirty) {
					layoutButtons2();
					// Portrait (height at least width) starts the panel at 95 plus lineHeight and
					// reserves 20 more at the bottom; landscape starts at 55. For 240x320 with
					// lineHeight 16: top 111, height 320 - 20 - 10 - 95 - 16 = 179.
					panels2[0].setBounds(
							0,
							((screenHeight >= screenWidth) ? 95 : 55) + lineHeight,
							screenWidth,
							screenHeight
							- (screenHeight >= screenWidth ? 20 : 0)
							- 10
							- ((screenHeight >= screenWidth) ? 95 : 55)
							- lineHeight);
				}
				// The loop body is empty: the condition calls handleInput on each panel and stops
				// at the first one that returns -3.
				for (int i = 0; i < panelCount && panels2[i].handleInput() != -3; i++) {
				}
				return;

			case 3: // '\003'
				if (dirty) {
					if (panelCount > 0) {
						// Up to three 52-pixel panels are stacked. Portrait puts them full width
						// at x 0, 117 apart starting at half height minus 117; for height 320 they
						// sit at 43, 160 and 277. Landscape uses the right half, 30 narrower, 59
						// apart.
						panels2[0].setBounds(
								(screenHeight >= screenWidth) ? 0 : screenWidth >> 1,
								(screenHeight >> 1) - 52 - 65,
								(screenHeight >= screenWidth) ? screenWidth : (screenWidth >> 1) - 30,
								52);
					}
					if (panelCount > 1) {
						panels2[1].setBounds(
								(screenHeight >= screenWidth) ? 0 : screenWidth >> 1,
								(screenHeight >= screenWidth) ? (screenHeight >> 1) - 52 - 65 + 52 + 65 : (screenHeight >> 1) - 52 - 65 + 52 + 7,
								(screenHeight >= screenWidth) ? screenWidth : (screenWidth >> 1) - 30,
								52);
					}
					if (panelCount > 2) {
						panels2[2].setBounds(
								(screenHeight >= screenWidth) ? 0 : screenWidth >> 1,
								(screenHeight >= screenWidth) ? (screenHeight >> 1) - 52 - 65 + 52 + 65 + 52 + 65 : (screenHeight >> 1) - 52 - 65 + 52 + 7 + 52 + 7,
								(screenHeight >= screenWidth) ? screenWidth : (screenWidth >> 1) - 30,
								52);
					}
					for (int i = 0; i < panelCount; i++) {
						panels2[i].textWidth = choiceH;
					}
					layoutButtons2();
				}
				for (int i = 0; i < panelCount; i++) {
					if (panels2[i].handleInput() == -3) {
						return;
					}
				}
				// The else-if lets only one slot change happen per frame, true for 0x40000 and
				// false for 0x20000.
				if (isHeld(0x40000, 0x40000)) {
					cycleActiveSlot(true);
				} else if (isHeld(0x20000, 0x20000)) {
					cycleActiveSlot(false);
				}
				// Settings are saved before script 2 runs.
				if (isHeld(0x82000, 0x82000)) {
					saveSettings();
					runScript(2);
				}
				return;

			case 4: // '\004'
				if (dirty) {
					if (panelCount > 0) {
						// In landscape 320x240 the height is (240 - 10 - 52) - 55 - 7 = 116.
						panels2[0].setBounds(
								0,
								55,
								screenWidth,
								(((screenHeight >= screenWidth) ? screenHeight - 20 - 10 - 52 : screenHeight - 10 - 52) - 55) - 7);
					}
					layoutButtons2();
				}
				for (int i = 0; i < panelCount; i++) {
					if (panels2[i].handleInput() == -3) {
						return;
					}
				}
				if (isHeld(0x82000, 0x82000)) {
					runScript(2);
				}
				return;

			case 0: // '\0'
				if (dirty) {
					layoutButtons2();
					panels2[0].setBounds(0, 55, screenWidth, (screenHeight >= screenWidth ? screenHeight - 55 - 20 - 10 - 7 : screenHeight - 55 - 10 - 7));
				}
				for (int i = 0; i < panelCount; i++) {
					if (panels2[i].handleInput() == -3) {
						return;
					}
				}
				// Either mask previews the selected row: its bonusValues entry goes into buttonRow
				// and battleMode2, and the drag end moves to x 105 plus that value, so a value of
				// 3 gives x 108 at y 154.
				if (isHeld(0x20000, 0x20000) || isHeld(0x40000, 0x40000)) {
					int selected = panels2[0].selected;
					buttonRow = bonusValues[selected];
					battleMode2 = (byte) bonusValues[selected];
					pendingAction2 = -1;
					setDragEnd((105 + bonusValues[selected]), 154);
				}
				// Not an else branch, so a preview and a confirm can both happen in one frame;
				// confirming saves settings and opens screen 10.
				if (isHeld(0x05000, 0x05000)) {
					int selected = panels2[0].selected;
					buttonRow = bonusValues[selected];
					battleMode2 = (byte) bonusValues[selected];
					saveSettings();
					showMenuPanel();
					setScreen(10);
				}
				return;

			case 2: // '\002'
				if (dirty) {
					panels2[0].setBounds(
							(screenHeight >= screenWidth) ? 0 : screenWidth >> 1,
							98,
							(screenHeight >= screenWidth) ? screenWidth : screenWidth >> 1,
							(screenHeight >= screenWidth) ? screenHeight - 20 - 7 - 98 - 10 : screenHeight - 98);
				}
				// The return value is ignored, so a -3 result has no extra effect here.
				panels2[0].handleInput();
				return;

			case 11: // '\013'
				updatePanels();
				return;

			case 12: // '\f'
				updateMenu2();
				return;

			case 13: // '\r'
				// Bit 0x4000 of the slot's flags2 marks the one-time song and battle setup; it is
				// set before prepareBattle, and updateMainInput still runs in the same frame.
				if ((flags2[currentPlayer2] & 0x4000) == 0) {
					playSong(1233);
					busy = true;
					flags2[currentPlayer2] |= 0x4000;
					prepareBattle();
				}
				updateMainInput();
				return;

			case 62: // '>'
				updateDetailPanel();
				return;

			case 14: // '\016'
				updateInfoMenu();
				return;

			case 55: // '7'
				updateDeckBuild();
				return;

			case 26: // '\032'
				updateMenu();
				return;

			case 46: // '.'
				updateSettingsInput();
				return;

			case 27: // '\033'
				handleKeys();
				return;

			case 28: // '\034'
				updateListMenu();
				return;

			case 48: // '0'
				updateStats();
				return;

			case 40: // '('
				updateEquipInput();
				return;

			case 45: // '-'
				updateOptionsMenu();
				return;

			case 56: // '8'
				updateMenu3();
				return;

			// This break leaves the switch and reaches handleMenuKeys; its position among the
			// cases has no effect.
			default:
				break;

			case 39: // '\''
				updateSelection2();
				return;

			case 50: // '2'
				updateMenuInput();
				return;

			case 30: // '\036'
				// Unlike case 13, this case returns right after its one-time setup, so no input is
				// read that frame; later frames ignore input while busy.
				if ((flags2[currentPlayer2] & 0x200) == 0) {
					playSong(1230);
					busy = true;
					flags2[currentPlayer2] |= 0x200;
					prepareBattle();
					return;
				}

				if (!busy) {
					if (dirty) {
						layoutButtons2();
						dirty = false;
					}
					if (isHeld(0x05000, 0x05000)) {

						// A focusedIndex of -1 leads to state 50; any other value leads to state
						// 57 with pendingAction2 reset.
						if (focusedIndex != -1) {
							switchStateKeepSelection(57);
							pendingAction2 = -1;
							return;
						} else {
							switchStateKeepSelection(50);
						}
					}
				}
				return;

			case 35: // '#'
				updateMainLoop();
				return;

			case 49: // '1'
				checkGameOver();
				return;

			case 42: // '*'
				updateScoreMenu();
				return;

			case 70: // 'F'
				if (dirty) {
					layoutButtons2();
				}
				if (isHeld(0x5000, 0x5000)) {
					// Sprite 440 is dropped before script 32 runs.
					sprites[440] = null;
					runScript(32);
				}
				return;

			case 31: // '\037'
				updateSelection();
				return;

			case 69: // 'E'
				drawFirstPanel();
				return;

			case 57: // '9'
				updateWaitScreen();
				return;

			case 72: // 'H'
				if (dirty) {
					layoutButtons2();
				}
				if (isHeld(0x1000, 0x1000)) {
					// The attack value is lowered by the gap between blockTable and baseStats,
					// then baseStats catches up: attack 50, base 10, block 14 gives attack 46 and
					// base 14. Both mask checks can fire in one frame.
					attackValues[currentPlayer2] -= ((blockTable[currentPlayer2]) - (baseStats[currentPlayer2]));
					baseStats[currentPlayer2] = blockTable[currentPlayer2];
					clearBattleState();
					resetScreenData();
				}
				if (isHeld(0x82000, 0x82000)) {
					clearBattleState();
					runScript(2);
				}
				return;

			case 44: // ','
				checkBattleEnd();
				return;

			case 61: // '='
				updateReward();
				return;

			case 58: // ':'
				updateDialogInput();
				return;

			case 36: // '$'
				if (dirty) {
					refreshPanels2();
				}
				// Panels are refreshed even while busy, but first-time setup and input wait until
				// busy is clear.
				if (!busy) {
					if ((flags2[currentPlayer2] & 0x1000) == 0) {
						playSong(1232);
						busy = true;
						flags2[currentPlayer2] |= 0x1000;
						prepareBattle();
					}
					for (int i = 0; i < panelCount; i++) {
						if (panels2[i].handleInput() == -3) {
							return;
						}
					}
					if (isHeld(0x82000, 0x82000)) {
						runScript(2);
					}
				}
				return;

			case 59: // ';'
			case 65: // 'A'
				handleMenuKeys();
				if (dirty) {
					infoShown = false;
				}
				updateScroll();
				return;

			case 66: // 'B'
				if (dirty) {
					// The dialog is placed on the tile named by cellTypes for currentLevel2 and
					// cellIndex, so this state needs the level tables loaded.
					dialog.setPosition(tileX(cellTypes[currentLevel2][cellIndex]), tileY(cellTypes[currentLevel2][cellIndex]));
					layoutButtons2();
				}
				if (isHeld(0x82000, 0x82000)) {
					// A countdown of exactly 60 frees sprite 56 and moves to screen 60; any other
					// value runs script 2.
					if (countdown == 60) {
						sprites[56] = null;
						stepScreen(1, false);
						setScreen(60);
					} else {
						runScript(2);
					}
					pendingAction2 = -1;
				}
				return;

		}
		// Reached only through the default case, since every other case returns.
		handleMenuKeys();
	}

	/**
	 * Generic handler for menu and list screens: on dirty it gives every panel the same content
	 * area and, for kind 1 states, lays out the item text; then panel input, then the script
	 * choice from cityData, then list scrolling.
	 */
	private static void handleMenuKeys() {
		if (dirty) {
			// A centerX of -1 is left alone; any other value is reset to the screen middle.
			if (centerX != -1) {
				centerX = screenWidth >> 1;
			}
			for (int i = 0; i < panelCount; i++) {
				panels2[i].setBounds(
						0,
						55,
						screenWidth,
						(screenHeight >= screenWidth ? screenHeight - 55 - 20 - 10 - 7 : screenHeight - 55 - 10 - 7));
			}

			if (stateKind(currentState) == 1) {
				selectFont(0);
				renderer.reset(0);
				// Height left for the item list: portrait 320 gives 320 - 20 - 10 - 52 - 55 = 183.
				int y = screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 55 : screenHeight - 10 - 52 - 55;
				int[] values;
				switch (currentState) {
					case 5:
						values = eventTargets[6];
						break;
					case 71:
						values = eventTargets[7];
						break;
					case 67:
						values = eventTargets[4];
						break;
					case 68:
						values = eventTargets[5];
						break;
					case 64:
						// This writes into the shared eventTargets[3] table itself, so its first
						// entry keeps the last 1234 + choiceG value; this state also leaves less
						// height for the list.
						eventTargets[3][0] = 1234 + choiceG;
						values = eventTargets[3];
						y = screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - (62 + lineHeight + 14) : screenHeight - 10 - 52 - (55 + lineHeight + 14);
						break;
					case 53:
						values = eventTargets[0];
						break;
					case 54:
						values = eventTargets[1];
						break;
					default:
						// States not listed show the single entry at index 1 of currentState2.
						values = new int[]{
							currentState2[1]
						};
						break;
				}
				layoutItems(values, screenWidth - 10, y);
				// Visible rows are recomputed only when more items were placed than fit; with y
				// 183 and lineHeight 16, (183 - 104) / 16 gives 4 rows by integer division.
				if (layerCounter < itemsPlaced) {
					layerCounter = (y - 104) / lineHeight;
				}
			}
			layoutButtons2();
			infoShown = false;
		}
		for (int i = 0; i < panelCount; i++) {
			// Input stops here if a panel consumed it with -3 or just changed its selection.
			if (panels2[i].handleInput() == -3 || panels2[i].selectionChanged) {
				return;
			}
		}

		// 0x82000 runs the last script id of the state's cityData row and 0x05000 the one before
		// it, so each row needs at least two entries; state 64 calls enterState instead.
		if (isHeld(0x82000, 0x82000)) {
			switch (currentState) {
				case 64:
					enterState();
					return;
				default:
					runScript(cityData[currentState][cityData[currentState].length - 1]);
					break;
			}
		} else if (isHeld(0x05000, 0x05000)) {
			runScript(cityData[currentState][cityData[currentState].length - 2]);
		}

		if (stateKind(currentState) == 1) {
			// itemIndex stays between 0 and itemsPlaced minus layerCounter; scrolling up returns
			// early, so only one step happens per frame, and both directions reset pendingAction2
			// and set cutsceneCount to 1.
			if (isTouched(0x20000, 0x20000) || isHeld(0x20000, 0x20000)) {
				if (itemIndex > 0) itemIndex--;
				pendingAction2 = -1;
				cutsceneCount = 1;
				return;
			}
			if (isTouched(0x40000, 0x40000) || isHeld(0x40000, 0x40000)) {
				if (itemIndex < itemsPlaced - layerCounter) itemIndex++;
				pendingAction2 = -1;
				cutsceneCount = 1;
			}
		}
	}
}
