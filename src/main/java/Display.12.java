/*
 * Loads a level in stages: runPhase runs one numbered phase per call and always moves loadPhase on
 * by one, so the caller decides how many frames loading takes. Early phases free the previous
 * level's sprites, allocate per-level tables and read every level entry; later ones restore
 * save-slot progress, load tiles, layout and sprites, and set the player's start frame. Phase 10
 * creates the player and resets loadStep, and phase 12 then calls seriesLoop repeatedly until it
 * has run all of its steps for the current level. The work is passed between steps through the
 * shared static fields, and closeLevel releases what the per-level steps loaded.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public final class Display extends Canvas implements Runnable
{
	private static int[] tableFileRange = { 0, 7 };
	/**
	 * Passed to setFileBase with the "s" prefix before sprites are loaded, in runPhase phase 11
	 * and in seriesLoop step 6.
	 */
	private static int[] spriteFileRange = { 0, 442 };
	private static int[] imageFileRange = { 0, 73 };
	private static int[] levelFileRange;
	private static int[] fileOffsets;
	private static int[] fileSizes;
	private static byte currentScreen;
	private static int stateTimer;
	private static int frameCounter;
	private static byte[] packData;
	private static byte[] langData;
	private static byte[] scratchBuffer;
	private static short[][] textIndex;
	private static Decoder[] decoders;
	private static int keyState;
	private static InputStream[] openStreams;
	private static byte[] saveData;
	private static long[] timers;
	private static int soundId;
	private static int fontColor;
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	private static boolean needAxesUpdate;
	static SpriteSheet[] sprites;
	private static int[][] characterSprites;
	private static byte[] slotStatus;
	private static byte activeSlot;
	private static byte[] slotHeroes;
	private static byte[] slotVariants;
	private static int[] slotScores;
	private static short[] slotLevels;
	private static int[] slotFlags;
	private static boolean hideRoomNumber;
	private static String[] menuLines;
	private static int[] listOffsets;
	private static int[] listValues;
	private static int[] listWidths;
	private static long[][] recordTimes;
	private static int currentHero;
	private static int animTick;
	static GridMenu[] menus;
	private static int cursorX;
	private static int cursorY;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static int viewWidth;
	private static int viewHeight;
	/**
	 * Phase counter for runPhase; increased by one at the end of every call, including phases with
	 * no case.
	 */
	private static int loadPhase;
	/**
	 * Step counter for seriesLoop; runPhase phase 10 sets it to 0 and every seriesLoop call
	 * increases it.
	 */
	private static int loadStep;
	private static byte[] entryData;
	private static byte[] levelTypes;
	private static byte[] switchCounts;
	private static byte[][] startCells;
	private static short[][] linkSources;
	private static short[][] linkTargets;
	private static short[][] linkEntries;
	private static short[][] linkExits;
	private static short[][] linkParams;
	private static byte[][] linkTypes;
	private static byte[] blockCounts;
	private static byte[][] blockTypes;
	private static short[][] blockCells;
	private static short[][] blockTargets;
	private static short[][] blockParams;
	private static byte[] npcCounts;
	private static byte[][] npcTypes;
	private static byte[][] npcSlots;
	private static short[][] npcCells;
	private static byte[][] npcDirs;
	private static byte[] trapCounts;
	private static byte[][] trapTypes;
	private static short[][] trapCells;
	private static byte[][] trapModes;
	private static byte[][] trapDelays;
	private static byte[][] trapRanges;
	private static byte[] itemCounts;
	private static byte[][] itemTypes;
	private static byte[][] itemIds;
	private static short[][] itemCells;
	private static byte[][] itemValues;
	private static byte[][] itemFlags;
	private static byte[][] itemModes;
	private static byte[] signCounts;
	private static byte[][] signTexts;
	private static short[][] signCells;
	private static byte[] doorCounts;
	private static byte[][] doorTypes;
	private static byte[][] doorKeys;
	private static short[][] doorCells;
	private static byte[][] doorTargets;
	private static byte[] platformCounts;
	private static byte[][] platformTypes;
	private static byte[][] platformDirs;
	private static short[][] platformCells;
	private static byte[][] platformSpeeds;
	private static byte[][] platformRanges;
	private static byte[][] platformDelays;
	private static byte[] effectCounts;
	private static byte[][] effectTypes;
	private static byte[][] effectParams;
	private static byte[] enemyCounts;
	private static byte[][] enemyTypes;
	private static byte[][] enemyModes;
	private static short[][] enemyCells;
	private static byte[][] enemyDirs;
	private static byte[][] enemySpeeds;
	private static byte[][] enemyRanges;
	private static byte[][] enemyDelays;
	private static short[][] enemyPaths;
	private static short[][] enemyParams;
	private static ArrowButton player;
	private static short currentLevel;
	private static int startIndex;
	private static int panelMode;
	private static byte heroFacing;
	private static int pendingTextId;
	private static int[] hudValues;
	private static int[] hudTargets;
	private static int[] hudTimers;
	private static int[] hudColors;
	private static int selectedEntity;
	private static ArrowButton loadingIcon;
	private static byte[][] itemStates;
	private static byte[][] doorStates;
	private static byte[][] enemyStates;
	private static byte[][] platformStates;
	private static short[] eventFlags;
	private static byte eventCount;
	private static byte[][] switchStates;
	private static boolean[] unlockedFlags;
	private static String[] stageMessages;
	private static int loadedTileset;
	private static int loadedMap;
	private static byte[][] mapGrid;
	private static Decoder tilesetDecoder;
	private static short[][] mapPoints;
	private static byte[] mapObjectTypes;
	/**
	 * Object count read from the map data in seriesLoop step 0; it sizes mapObjectTypes and
	 * mapObjectPositions.
	 */
	private static short mapObjectCount;
	private static short[] mapObjectPositions;
	private static short[][] abilityValues;
	private static short[][] dramaPairs;
	private static int moveCount;
	private static int baseSpriteId;
	private static int extraSpriteId;
	private static int comboCount;
	private static int comboTimer;
	private static int targetX;
	private static int targetY;
	private static int[] fxFlags;
	private static int[] skipFlags;
	private static int cutsceneState;
	private static boolean menuOpen;
	private static boolean dialogOpen;
	private static boolean mapOpen;
	private static int elapsedFrames;
	private static int elapsedSeconds;
	private static int stepCount;
	private static int stepTimer;
	private static int lastTrigger;
	private static ArrowButton skipSprite;
	private static String levelTitle;
	private static byte[] progressTable;
	private static boolean isEndMode;
	private static String[] specItems;
	/**
	 * Length used for byteMask, keySpawnLimit, bossState and unitBlockSpawn, and the cap on the
	 * cleared count in seriesLoop step 4.
	 */
	private static int mapLines;
	private static boolean[] byteMask;
	private static boolean[] keySpawnLimit;
	private static boolean[] bossState;
	private static byte[] unitBlockSpawn;
	private static byte keySpawnCount2;
	/**
	 * When true, seriesLoop step 4 rebuilds the text cache and then clears the flag; phase 1 and
	 * closeLevel set it again so the next load rebuilds the cache.
	 */
	private static boolean loadingStore;
	private static short[][] npcSpriteInfo;
	private static short[] spriteSlots;
	private static byte[] visitedLevels;
	private static byte currentZone;
	private static byte[][] panelBytes;
	private static short[][] panelShorts;
	private static int debugFlags;
	private static ArrowButton[] actors;

	// Runs one loading phase per call and moves on to the next one.
	private static void runPhase()
	{
		// Numbers with no case here, such as 8 and 14, run no work but still advance the counter
		// at the end of the method.
		switch (loadPhase) {
			case 1:
				sprites[24] = null;
				releaseSlots();
				closeKey();
				freeBuffers();
				sprites[20] = null;
				sprites[22] = null;
				sprites[70] = null;
				sprites[78] = null;
				sprites[72] = null;
				sprites[80] = null;
				sprites[74] = null;
				sprites[82] = null;
				sprites[76] = null;
				sprites[84] = null;
				sprites[10] = null;
				sprites[440] = null;
				unloadAnim();
				System.gc();
				loadingStore = true;
				break;
			case 2:
				// Slots 3 and up take their level from getStores; lower slots use the level stored
				// in slotLevels.
				if (activeSlot >= 3)
				{
					currentLevel = getStores(activeSlot);
					break;
				}
				currentLevel = slotLevels[activeSlot];
				break;
			case 3:
				// Every per-level table gets one row per level index 0 to 188, the same range that
				// phase 4 fills; inner arrays stay null until loaded.
				levelTypes = new byte[189];
				switchCounts = new byte[189];
				startCells = new byte[189][];
				linkSources = new short[189][];
				linkTargets = new short[189][];
				linkEntries = new short[189][];
				linkExits = new short[189][];
				linkParams = new short[189][];
				linkTypes = new byte[189][];
				blockCounts = new byte[189];
				blockTypes = new byte[189][];
				blockCells = new short[189][];
				blockTargets = new short[189][];
				blockParams = new short[189][];
				enemyCounts = new byte[189];
				enemyTypes = new byte[189][];
				enemyModes = new byte[189][];
				enemyCells = new short[189][];
				enemyDirs = new byte[189][];
				enemySpeeds = new byte[189][];
				enemyRanges = new byte[189][];
				enemyDelays = new byte[189][];
				enemyPaths = new short[189][];
				enemyParams = new short[189][];
				npcCounts = new byte[189];
				npcTypes = new byte[189][];
				npcSlots = new byte[189][];
				npcCells = new short[189][];
				npcDirs = new byte[189][];
				trapCounts = new byte[189];
				trapTypes = new byte[189][];
				trapCells = new short[189][];
				trapModes = new byte[189][];
				trapDelays = new byte[189][];
				trapRanges = new byte[189][];
				itemCounts = new byte[189];
				itemTypes = new byte[189][];
				itemIds = new byte[189][];
				itemCells = new short[189][];
				itemValues = new byte[189][];
				itemFlags = new byte[189][];
				itemStates = new byte[189][];
				itemModes = new byte[189][];
				signCounts = new byte[189];
				signTexts = new byte[189][];
				signCells = new short[189][];
				doorCounts = new byte[189];
				doorTypes = new byte[189][];
				doorKeys = new byte[189][];
				doorCells = new short[189][];
				doorTargets = new byte[189][];
				doorStates = new byte[189][];
				enemyStates = new byte[189][];
				platformStates = new byte[189][];
				platformCounts = new byte[189];
				platformTypes = new byte[189][];
				platformDirs = new byte[189][];
				platformCells = new short[189][];
				platformSpeeds = new byte[189][];
				platformRanges = new byte[189][];
				platformDelays = new byte[189][];
				effectCounts = new byte[189];
				effectTypes = new byte[189][];
				effectParams = new byte[189][];
				switchStates = new byte[189][];
				visitedLevels = new byte[189];
				// unlockedFlags, fxFlags and skipFlags are created only when absent, so their
				// contents survive later loads, unlike the tables above, which are replaced on
				// every load.
				if (unlockedFlags == null)
				{
					unlockedFlags = new boolean[20];
				}
				stageMessages = new String[3];
				abilityValues = new short[100][2];
				dramaPairs = new short[20][2];
				hudValues = new int[7];
				hudTargets = new int[7];
				hudTimers = new int[7];
				hudColors = new int[7];
				isEndMode = false;
				eventFlags = new short[20];
				specItems = new String[10];
				if (fxFlags == null)
				{
					fxFlags = new int[4];
				}
				if (skipFlags == null)
				{
					skipFlags = new int[4];
				}
				break;
			case 4:
				// Each of the 189 entries is read in turn and handed to loadLevelAssets twice,
				// once with true and once with false; entryData is cleared after each entry.
				setFileBase("l", levelFileRange);
				for (int i = 0; i < 189; ++i)
				{
					entryData = readEntry(i);
					loadLevelAssets(i, true);
					loadLevelAssets(i, false);
					entryData = null;
				}
				closeData();
				// Start index 0 selects the first of the level's startCells, which seriesLoop step
				// 12 uses to place the player.
				startIndex = 0;
				break;
			case 5:
				initTimers();
				break;
			case 6:
				// These arrays are allocated only once and only when mapLines is positive; with
				// mapLines 0 they stay null and the loops in phase 7 do not run.
				if ((byteMask == null) && (mapLines > 0))
				{
					byteMask = new boolean[mapLines];
				}
				if ((keySpawnLimit == null) && (mapLines > 0))
				{
					keySpawnLimit = new boolean[mapLines];
				}
				if ((bossState == null) && (mapLines > 0))
				{
					bossState = new boolean[mapLines];
				}
				if ((unitBlockSpawn == null) && (mapLines > 0))
				{
					unitBlockSpawn = new byte[mapLines];
				}
				break;
			case 7:
				startIndex = 0;
				// Sets the sprite ids that closeLevel later frees: baseSpriteId when part sprites
				// are not in use, and extraSpriteId.
				baseSpriteId = spriteSlots[0];
				extraSpriteId = 414;
				heroFacing = 1;
				setFontColor(0);
				for (int i = 0; i < mapLines; ++i)
				{
					bossState[i] = false;
				}
				for (int i = 0; i < 189; ++i)
				{
					// Each inner loop clears only the first count entries of a level row, using
					// the counts loaded in phase 4.
					for (int j = 0; j < itemCounts[i]; ++j)
					{
						itemStates[i][j] = 0;
					}
				}
				for (int i = 0; i < 189; ++i)
				{
					for (int j = 0; j < doorCounts[i]; ++j)
					{
						doorStates[i][j] = 0;
					}
				}
				for (int i = 0; i < 189; ++i)
				{
					for (int j = 0; j < switchCounts[i]; ++j)
					{
						switchStates[i][j] = 0;
					}
				}
				for (int i = 0; i < mapLines; ++i)
				{
					byteMask[i] = false;
				}
				for (int i = 0; i < mapLines; ++i)
				{
					keySpawnLimit[i] = false;
				}
				for (int i = 0; i < mapLines; ++i)
				{
					unitBlockSpawn[i] = 0;
				}
				keySpawnCount2 = 0;
				for (int i = 0; i < 189; ++i)
				{
					visitedLevels[i] = 0;
				}
				// Marks only the starting level as visited after all others were cleared.
				visitedLevels[currentLevel] = 1;
				for (int i = 0; i < 189; ++i)
				{
					for (int j = 0; j < enemyCounts[i]; ++j)
					{
						enemyStates[i][j] = 0;
					}
				}
				for (int i = 0; i < 189; ++i)
				{
					for (int j = 0; j < platformCounts[i]; ++j)
					{
						platformStates[i][j] = 0;
					}
				}
				moveCount = 0;
				targetX = -1;
				targetY = -1;
				selectedEntity = -1;
				cutsceneState = 0;
				menuOpen = false;
				mapOpen = false;
				dialogOpen = false;
				elapsedSeconds = 0;
				elapsedFrames = 0;
				stepTimer = 0;
				stepCount = 0;
				lastTrigger = -1;
				eventCount = 0;
				for (int i = 0; i < 20; ++i)
				{
					eventFlags[i] = 0;
				}
				break;
			case 9:
				// Slots 3 and up load their stage data and then call advanceCell; other slots
				// first select their hero and load stored data only when the slot status is not
				// -1.
				if (activeSlot >= 3)
				{
					loadStageData(activeSlot, true);
					advanceCell();
				}
				else
				{
					selectHero(slotHeroes[activeSlot]);
					if (slotStatus[activeSlot] != -1)
					{
						// The score is kept in a local and written back after loadStageData, so
						// the slot's score from before the call remains in place.
						int score = slotScores[activeSlot];
						loadStageData(activeSlot, true);
						slotScores[activeSlot] = score;
					}
				}
				currentHero = slotHeroes[activeSlot];
				break;
			case 10:
				// Loads tiles for the current level's zone with false and for the zone of
				// getLinkedLevel with true; currentZone is set as part of the first call.
				loadZoneTiles(currentZone = zoneOf(currentLevel), false);
				loadZoneTiles(zoneOf(getLinkedLevel()), true);
				loadLayout();
				createLayers();
				// The player must exist before seriesLoop steps 2 and 12 set its sprite and
				// position, which is why it is created here and loadStep is reset right after.
				player = new ArrowButton(null);
				loadStep = 0;
				break;
			case 11:
				setFileBase("s", spriteFileRange);
				// The character sprite is chosen by the slot's hero and then by its variant, both
				// used as indexes into characterSprites.
				loadSprite(characterSprites[slotHeroes[activeSlot]][slotVariants[activeSlot]], false, false);
				break;
			case 12:
				// stay on this phase until every level loading step is done
				if (seriesLoop())
				{
					loadPhase--;
				}
				break;
			case 13:
				preload(32769);
				preload(32770);
				preload(32771);
				preload(32772);
				preload(32773);
				initFont(1);
				break;
			case 15:
				flushImages();
				break;
			case 16:
				// Only a slot whose status is 0 is moved, dimmed and stored here.
				if (slotStatus[activeSlot] == 0)
				{
					moveSlotToBottom(activeSlot, 1);
					dimButton();
					storeSlot(activeSlot, true);
				}
				break;
			case 17:
				// Bit 0x10000 in the slot flags makes sure playSE(3900) is played at most once per
				// slot; the bit is set before the sound is played.
				if ((slotFlags[activeSlot] & 0x10000) == 0)
				{
					slotFlags[activeSlot] |= 0x10000;
					playSE(3900);
				}
				// Facing 1 gives frame 2, facings 2 and 3 give frame 0, facing 4 gives frame 6;
				// phase 7 sets facing to 1, so a fresh load starts on frame 2.
				switch (heroFacing) {
					case 1:
						player.setFrame((short) 2);
						break;
					case 2:
						player.setFrame((short) 0);
						break;
					case 3:
						player.setFrame((short) 0);
						break;
					case 4:
						player.setFrame((short) 6);
						break;
					default:
						break;
				}
				player.frameStep = 0;
				setUiState(60);
				break;
			default:
				break;
		}
		// The icon is moved back to the horizontal centre, 40 pixels plus the height of sprite 2
		// above the bottom edge, only when needAxesUpdate is set; it is updated on every phase.
		if (loadingIcon != null)
		{
			if (needAxesUpdate)
			{
				loadingIcon.setPosition(SCREEN_WIDTH >> 1, SCREEN_HEIGHT - (40 + sprites[2].getHeight()));
			}
			loadingIcon.update();
		}
		++loadPhase;
	}

	// Loads the current level one step per call; returns false once the last step is done.
	private static boolean seriesLoop()
	{
		// The step value is read and then increased, so each call runs exactly one step; step 12
		// returns false and any later value also returns false.
		switch (loadStep++) {
			case 0:
			{
				short level;
				byte zone = zoneOf(level = currentLevel);
				int tileset = -1;
				int mapIndex = -1;
				// Each zone maps a level to a tileset and a map index inside it. In zone 5, level
				// 140 gives 11, which is below 18, so tileset 40 and map 6; level 150 gives 21, so
				// tileset 38 and map 8, right after that tileset's maps 0 to 4.
				switch (zone) {
					case 0:
						tileset = 30;
						mapIndex = level;
						break;
					case 1:
						tileset = 32;
						mapIndex = level - 16;
						break;
					case 2:
						tileset = 34;
						mapIndex = level - 37;
						break;
					case 3:
						tileset = 36;
						mapIndex = level - 78;
						break;
					case 4:
						tileset = 36;
						mapIndex = 50;
						break;
					case 5:
						if ((mapIndex = level - 129) < 5)
						{
							tileset = 38;
							break;
						}
						if (mapIndex < 18)
						{
							tileset = 40;
							mapIndex -= 5;
							break;
						}
						tileset = 38;
						mapIndex -= 13;
						break;
					case 6:
						tileset = 42;
						mapIndex = level - 156;
						break;
					case 7:
						tileset = 44;
						mapIndex = level - 181;
						break;
					case 8:
						tileset = 44;
						mapIndex = 6;
						break;
					case 9:
						tileset = 44;
						mapIndex = 7;
						break;
					default:
						break;
				}
				// When the tileset and map match what is already loaded, the whole step is skipped
				// and mapGrid and the map points stay as they are.
				if ((loadedTileset != tileset) || (loadedMap != mapIndex))
				{
					seriesFx(loadedTileset == tileset);
					if (loadedTileset != tileset)
					{
						tilesetDecoder = new Decoder();
						byte[] tilesetData;
						// Tileset 32 reads its decoder data from entry 31; every other tileset
						// reads the entry just after its own number.
						if (tileset == 32)
						{
							tilesetData = readEntry(31);
						}
						else
						{
							tilesetData = readEntry(tileset + 1);
						}
						tilesetDecoder.setData(tilesetData, 0);
						if (tileset == 34)
						{
							tilesetDecoder.setBackEnabled(0);
							tilesetDecoder.setSkip(false);
						}
						else if (tileset == 36)
						{
							tilesetDecoder.setBackEnabled(1);
							tilesetDecoder.setSkip(false);
						}
						else if (tileset == 40)
						{
							tilesetDecoder.setBackEnabled(2);
							tilesetDecoder.setSkip(false);
						}
					}
					byte[] data = readEntry(tileset);
					int offset = 0;
					// The data starts with a point count byte, followed by that many pairs of
					// 16-bit words.
					byte pointCount = (byte) readByteAt(data, 0);
					offset++;
					mapPoints = new short[pointCount][];
					for (int i = 0; i < pointCount; ++i)
					{
						mapPoints[i] = new short[2];
						mapPoints[i][0] = (short) readWord(data, offset);
						offset += 2;
						mapPoints[i][1] = (short) readWord(data, offset);
						offset += 2;
					}
					// skip the maps stored before the wanted one
					for (int i = 0; i < mapIndex; ++i)
					{
						// Each stored map is a 21 by 21 grid of 441 bytes, then an object count
						// byte and 3 bytes per object (type byte plus 16-bit position); map 2 with
						// counts 4 and 0 before it starts 441+1+12+441+1 = 896 bytes after the
						// points.
						offset += 441;
						int skip = readByteAt(data, offset++) * 3;
						offset += skip;
					}
					mapGrid = new byte[21][];
					for (int y = 0; y < 21; ++y)
					{
						mapGrid[y] = new byte[21];
						for (int x = 0; x < 21; ++x)
						{
							mapGrid[y][x] = (byte) readByteAt(data, offset++);
						}
					}
					mapObjectTypes = new byte[mapObjectCount = readByteAt(data, offset++)];
					mapObjectPositions = new short[mapObjectCount];
					for (int i = 0; i < mapObjectCount; ++i)
					{
						mapObjectTypes[i] = (byte) readByteAt(data, offset++);
						mapObjectPositions[i] = readShortAt(data, offset);
						offset += 2;
					}
					// These are written only after the map has been read fully, so the next call
					// compares against the map that was actually loaded.
					loadedTileset = tileset;
					loadedMap = mapIndex;
				}
				return true;
			}
			case 1:
				return true;
			case 2:
			{
				int heroSprite;
				// The hero sprite id is 86 for variant 0 and 94 otherwise, plus twice the hero
				// number; hero 1 with variant 0 gives 88. closeLevel uses the same formula to free
				// it.
				loadSprite(heroSprite = (slotVariants[activeSlot] == 0 ? 86 : 94) + 2 * slotHeroes[activeSlot], false, false);
				player.sprite = sprites[heroSprite];
				return true;
			}
			case 3:
				loadSprite(18, false, false);
				// The skip button is created once and reused on later loads; only its frame is
				// reset.
				if (skipSprite == null)
				{
					skipSprite = new ArrowButton(sprites[18]);
				}
				skipSprite.setFrame((short) 0);
				if (effectCounts[currentLevel] > 0)
				{
					loadSprite(60, false, false);
				}
				loadSprite(48, false, false);
				loadSprite(58, false, false);
				return true;
			case 4:
				closeData();
				if (loadingStore)
				{
					prepareCache();
					int cleared = 0;
					// Counts the cleared entries of bossState and caps the count at mapLines - 1,
					// so progressTable is read within that range.
					for (int i = 0; i < mapLines; ++i)
					{
						if (bossState[i])
						{
							++cleared;
						}
					}
					int stage = cleared >= (mapLines - 1) ? (mapLines - 1) : cleared;
					byte block = progressTable[stage];
					// When stage is 54 the same table entry is used again as the next block
					// instead of reading the entry after it.
					byte nextBlock = progressTable[stage == 54 ? stage : stage + 1];
					// Each pack holds 9 blocks of 42 ids, so block 20 gives pack 12 and ids 1573 +
					// 840 = 2413 to 2454; packs above 15 are capped at 15.
					int pack = 10 + (block / 9);
					if (pack > 15)
					{
						pack = 15;
					}
					int nextPack = 10 + (nextBlock / 9);
					if (nextPack > 15)
					{
						nextPack = 15;
					}
					int textPack = -1;
					if ((pendingTextId >= 1573) && (pendingTextId <= 3882))
					{
						// 378 is 9 times 42, so this uses the same pack layout as the blocks: id
						// 2413 gives (2413 - 1573) / 378 = 2, which is pack 12.
						textPack = 10 + ((pendingTextId - 1573) / 378);
						if (textPack > 15)
						{
							textPack = 15;
						}
					}
					// Blocks in different packs get one range cache call each; blocks in the same
					// pack are combined into one list of 84 ids and cached with a single call.
					if (pack != nextPack)
					{
						int first = 1573 + (block * 42);
						int last = first + 42 - 1;
						cacheRange(pack, first, last, true);
						int nextFirst = 1573 + (nextBlock * 42);
						int nextLast = nextFirst + 42 - 1;
						cacheRange(nextPack, nextFirst, nextLast, true);
					}
					else
					{
						int[] ids = new int[84];
						int id = 1573 + (block * 42);
						for (int i = 0; i < 42; ++i)
						{
							ids[i] = id++;
						}
						int nextId = 1573 + (nextBlock * 42);
						for (int i = 42; i < 84; ++i)
						{
							ids[i] = nextId++;
						}
						cacheIds(pack, ids, 84, true);
					}
					if (textPack != -1)
					{
						// The pending text is cached with true when it is in a pack not used
						// above, and with false when its pack matches either block pack.
						if ((textPack != pack) && (textPack != nextPack))
						{
							cacheRange(textPack, pendingTextId, pendingTextId, true);
						}
						else
						{
							cacheRange(textPack, pendingTextId, pendingTextId, false);
						}
					}
					loadingStore = false;
				}
				return true;
			case 5:
				loadMapData();
				return true;
			case 6:
				setFileBase("s", spriteFileRange);
				return true;
			case 7:
				if (enemyCounts[currentLevel] > 0)
				{
					loadSprite(46, false, false);
				}
				if (doorCounts[currentLevel] > 0)
				{
					loadSprite(52, false, false);
				}
				if (platformCounts[currentLevel] > 0)
				{
					loadSprite(54, false, false);
				}
				if (signCounts[currentLevel] > 0)
				{
					loadSprite(50, false, false);
				}
				return true;
			case 8:
				for (int i = 0; i < itemCounts[currentLevel]; ++i)
				{
					if (itemStates[currentLevel][i] != 2)
					{
						int spriteId = itemSpriteId(currentLevel, i);
						if (sprites[spriteId] == null)
						{
							loadSprite(spriteId, false, false);
						}
					}
				}
				return true;
			case 9:
				for (int i = 0; i < npcCounts[currentLevel]; ++i)
				{
					// A sprite is loaded only once; after the first load its DX offset for frame 0
					// is recorded in npcSpriteInfo.
					int spriteId = actorSpriteId(currentLevel, i);
					if (sprites[spriteId] == null)
					{
						loadSprite(spriteId, false, false);
						short level = currentLevel;
						int slot;
						// Slot values of 28 and more are reduced by 28, so two slot numbers share
						// one npcSpriteInfo row.
						if ((slot = npcSlots[level][i]) >= 28)
						{
							slot -= 28;
						}
						npcSpriteInfo[slot][1] = (short) sprites[npcSpriteInfo[slot][0]].getDX(0);
					}
				}
				closeData();
				System.gc();
				return true;
			case 10:
				return true;
			case 11:
			{
				short level = currentLevel;
				int[] textIds;
				(textIds = new int[2])[0] = level + 849;
				textIds[1] = 1038 + currentLevel;
				cacheIds(5, textIds, 2, true);
				String roomNumber = decodeText(getRawText(textIds[0]));
				String roomPrefix = new StringBuffer().append("R").append(roomNumber).append(" - ").toString();
				levelTitle = getText(textIds[1]);
				String zonePrefix = "";
				// A zone prefix from text 200 + zone is added only for levels 0 to 12; the room
				// prefix "R<number> - " is dropped when hideRoomNumber is set.
				if ((currentLevel >= 0) && (currentLevel < 13))
				{
					zonePrefix = new StringBuffer().append(getText(200 + zoneOf(currentLevel))).append(" - ").toString();
				}
				releaseCache(5);
				if (!hideRoomNumber)
				{
					levelTitle = new StringBuffer().append("").append(roomPrefix).append(zonePrefix).append(levelTitle).toString();
				}
				else
				{
					levelTitle = new StringBuffer().append("").append(zonePrefix).append(levelTitle).toString();
				}
				return true;
			}
			case 12:
				panelBytes = null;
				panelShorts = null;
				// Zones 1, 2, 3, 5, 6 and 7 each read their own byte and short tables; other zones
				// keep both null before initPanels runs.
				switch (zoneOf(currentLevel)) {
					case 1:
						panelBytes = readByteTable(25);
						panelShorts = readShortTable(31);
						break;
					case 2:
						panelBytes = readByteTable(26);
						panelShorts = readShortTable(32);
						break;
					case 3:
						panelBytes = readByteTable(27);
						panelShorts = readShortTable(33);
						break;
					case 5:
						panelBytes = readByteTable(28);
						panelShorts = readShortTable(34);
						break;
					case 6:
						panelBytes = readByteTable(29);
						panelShorts = readShortTable(35);
						break;
					case 7:
						panelBytes = readByteTable(30);
						panelShorts = readShortTable(36);
						break;
					default:
						break;
				}
				initPanels();
				// Places the player on the start cell chosen by startIndex and returns false,
				// which ends the loading steps and lets runPhase move on to phase 13.
				player.setPosition(tileX(startCells[currentLevel][startIndex]), tileY(startCells[currentLevel][startIndex]));
				return false;
			default:
				return false;
		}
	}

	/**
	 * Frees what the level load set up: slot data, menu lists, effects, actors, the title and the
	 * level sprites. loadingStore is set so the next load rebuilds the text cache.
	 */
	private static void closeLevel()
	{
		releaseSlots();
		listValues = null;
		menuLines = null;
		listOffsets = null;
		listWidths = null;
		loadingStore = true;
		seriesFx(false);
		releaseEffects();
		releaseActors();
		// Triggers are released only when no cutscene state is set.
		if (cutsceneState == 0)
		{
			releaseTriggers();
		}
		unloadAnim();
		levelTitle = null;
		int heroSprite = (slotVariants[activeSlot] == 0 ? 86 : 94) + 2 * slotHeroes[activeSlot];
		sprites[heroSprite] = null;
		skipSprite = null;
		sprites[48] = null;
		sprites[50] = null;
		sprites[18] = null;
		sprites[58] = null;
		sprites[60] = null;
		if (player != null)
		{
			player.sprite = null;
		}
		// Either the part sprite ids that are greater than 0 are freed, or the single base sprite
		// id set in runPhase phase 7.
		if (usesPartSprites)
		{
			for (int i = 0; i < 10; ++i)
			{
				if (partSpriteIds[i] > 0)
				{
					sprites[partSpriteIds[i]] = null;
				}
			}
		}
		else
		{
			sprites[baseSpriteId] = null;
		}
		sprites[436] = null;
		sprites[extraSpriteId] = null;
		System.gc();
	}
}
