/*
 * A single Canvas, which also implements Runnable, holds the game's shared state entirely in
 * static fields, so every caller reads and writes one copy. The state covers audio player slots,
 * frame and pause timing, a key-code table, screen size, hero class tables, party and inventory
 * arrays, quest files, NPC dialogue tables, combat and reward tables, and touch and session
 * fields. The static initializer fills these fields top to bottom when the class loads. Values
 * derived from screenWidth, such as listRightEdge and centerX, therefore use its default of 360,
 * not any size set later. Throughout, -1 marks "none" for selections, slots, channels and sounds.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class Display extends Canvas implements Runnable {
	/**
	 * Two-int offset pairs whose first element is 0 in every case. Only handCardOffset is set
	 * here; the other three are assigned in the static block.
	 */
	private static int[] handCardOffset = {0, 73};
	private static int[] panelOffset;
	private static int[] iconOffset;
	private static int[] labelOffset;
	private static byte currentMode;
	/**
	 * Starts at -1 in the static block, meaning nothing is selected.
	 */
	private static int selectedIndex;
	private static int selectionOffset;
	private static short[] scratchShorts;
	private static short[][] shortTables;
	private static boolean initialized;
	private static byte loadStep;
	/**
	 * Has 18 entries, the same count as the soundIds list built in the static block.
	 */
	private static int[] spritecosts;
	/**
	 * Both volumes start at 100 in the static block.
	 */
	private static byte musicVolume;
	private static byte soundVolume;
	private static long startTime;
	private static boolean musicEnabled;
	private static boolean soundEnabled;
	private static boolean musicPlaying;
	private static boolean soundPlaying;
	private static boolean audioSuspended;
	private static boolean audioFailed;
	/**
	 * Five parallel arrays of 12 entries each, indexed by the same player slot: the Player, its
	 * stream, the sound id it plays, its loop count and its priority.
	 */
	private static Player[] players;
	private static InputStream[] playerStreams;
	private static int[] playerSoundIds;
	private static int[] playerLoopCounts;
	private static int[] playerPriorities;
	/**
	 * Two entries, the same count as audioMimeTypes; currentChannel starts at -1, meaning no
	 * channel.
	 */
	private static byte[] channelStates;
	private static byte currentChannel;
	private static int currentSound;
	private static String[] audioMimeTypes;
	/**
	 * These sound fields start at -1, meaning no sound, and queuedLoops starts at 0.
	 */
	private static int pendingSound;
	private static int lastSound;
	private static boolean soundQueued;
	private static boolean soundStopping;
	private static int queuedSound;
	private static int queuedLoops;
	private static int previousSound;
	private static boolean audioInitialized;
	/**
	 * Frame and pause timing; the public fields can be read and written by any class in the
	 * program.
	 */
	public static boolean isPaused;
	public static long frameTime;
	private static long lastFrameTime;
	public static long elapsedTime;
	private static long pauseStartTime;
	private static long pausedDuration;
	public static long gameTime;
	private static long lastTickTime;
	private static int frameCounter;
	private static boolean needsRepaint;
	// key codes accepted for each logical key
	private static final int[][] keyCodeMap;
	private static boolean firstFrame;
	private static long lastKeyTime;
	/**
	 * The defaults describe a 360 by 640 portrait screen at scale 1.
	 */
	public static int scale;
	public static int screenWidth;
	public static int screenHeight;
	public static boolean landscape;
	private static boolean sizeChanged;
	private static short[] shadowOffset;
	private static short[] outlineOffset;
	/**
	 * Room for 442 sprite entries; spriteLoadIndex and spriteCount both start at 0.
	 */
	static SpriteData[] sprites;
	private static int spriteLoadIndex;
	private static int spriteCount;
	private static int menuSelection;
	private static int menuScroll;
	private static int selectedHero;
	private static int selectedClass;
	private static int selectedWeapon;
	private static int selectedArmor;
	private static int selectedRing;
	private static int selectedAmulet;
	private static int selectedSpell;
	private static int selectedItem;
	private static int selectedQuest;
	/**
	 * Ten names in each list.
	 */
	private static String[] femaleNames;
	private static String[] maleNames;
	/**
	 * One row per class, four classes in all; each row holds two sprite ids.
	 */
	private static int[][] classSpriteIds;
	private static int[] classTextIds;
	/**
	 * Row index is the class index 0 to 3, matching the four-entry class arrays below; each row
	 * holds five small ranks from 1 to 4.
	 */
	private static byte[][] classStatRanks;
	private static int[] classIconIds;
	private static int[] classBaseAttack;
	private static int[] classBaseDefense;
	private static int[] classBaseMagic;
	private static int[] classBaseHealth;
	private static int[] classMaxHealth;
	private static int[] classStartGold;
	/**
	 * Eleven ascending thresholds ending at 99; a byte caps each entry at 127.
	 */
	private static byte[] levelThresholds;
	private static byte[] statValues;
	/**
	 * Five equip slots here and seven in equipmentSlots; -1 marks an empty slot.
	 */
	private static byte[] equippedItems;
	private static int inventoryCount;
	/**
	 * Inventory capacity is 20. inventoryNew flags entries at the same index, and inventoryCount
	 * tracks how many entries are in use.
	 */
	private static int[] inventoryItems;
	private static boolean[] inventoryNew;
	private static int inventoryCursor;
	private static int inventorySelection;
	private static byte[] equipmentSlots;
	/**
	 * Twenty-four quest state slots, and ten event slots whose ids and timers share an index
	 * counted by eventCount.
	 */
	private static int[] questStates;
	private static byte questCount;
	private static int[] eventIds;
	private static int[] eventTimers;
	private static byte eventCount;
	/**
	 * Party arrays each hold three entries, one per party slot. An entry of -1 in partyMembers
	 * marks an empty slot, and activePartyMember starts at -1.
	 */
	private static byte[] partyMembers;
	private static byte activePartyMember;
	private static byte[] partyClasses;
	private static byte[] partyLevels;
	private static String[] partyNames;
	private static byte[] partyGenders;
	private static int[] g_CritialRollGain;
	private static int[] g_DamageGain;
	private static int[] g_CriticalDamageGain;
	private static int[] partyExperience;
	/**
	 * Each row starts as null and has no skills until an array is assigned to it.
	 */
	private static boolean[][] partySkillsUnlocked;
	private static int[] partyHealth;
	private static int[] partyMana;
	private static boolean[] partyLevelUp;
	private static short[] partyPortraits;
	private static int[] partyGold;
	private static boolean questLoaded;
	private static boolean questCompleted;
	/**
	 * Fifty-five quest files; questProgress and questOrder also have 55 entries.
	 */
	private static String[] questFiles;
	private static int itemsPackControls;
	/**
	 * Computed once at class load from screenWidth 360: listRightEdge is 360 - 85 - 5 = 270 and
	 * itemListAreaStartY is 360 - 5 - 30 = 325.
	 */
	private static int listMargin;
	private static int listPositionY;
	private static int listRightEdge;
	private static int itemListAreaStartY;
	private static int listScroll;
	private static int listCursor;
	private static int listSize;
	private static boolean listActive;
	private static int dialogPage;
	private static int dialogPageCount;
	/**
	 * All three stay null until a dialog is set up, so readers must check for null first.
	 */
	private static String[] dialogLines;
	private static int[] dialogLineWidths;
	private static int[] dialogLineColors;
	private static boolean showHud;
	private static boolean showMinimap;
	private static int cameraX;
	private static int cameraY;
	private static int cameraTarget;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static int shakeTime;
	private static int fadeDuration;
	private static int fadeTime;
	private static int fadeColor;
	private static int fadeMode;
	/**
	 * One row per index; a null row has no entries at that index.
	 */
	private static short[][] npcDialogueIds;
	private static byte[][] npcDialogueTypes;
	/**
	 * Eight shop rows of item ids; shopSelection and shopScroll start at -1.
	 */
	private static int[][] shopItemIds;
	private static int shopSelection;
	private static int shopScroll;
	/**
	 * 105 position pairs, all starting at 0.
	 */
	private static short[][] mapObjectPositions;
	/**
	 * Single-element array that holds one int score.
	 */
	private static int[] scoreHolder;
	private static int turnCount;
	private static boolean playerTurn;
	private static int turnPhase;
	private static byte battleResult;
	private static boolean battleOver;
	private static int battleRound;
	private static int maxBattleRounds;
	/**
	 * Up to five overlays; overlayCount tracks how many are in use.
	 */
	static Overlay[] overlays;
	static int overlayCount;
	private static int gameSpeed;
	private static boolean autoSave;
	private static int saveSlot;
	/**
	 * currentScreen starts at -1 and nextScreen at 1.
	 */
	static int currentScreen;
	static int nextScreen;
	/**
	 * Computed at load as 360 >> 1 = 180.
	 */
	private static int centerX;
	private static int touchStartX;
	private static int touchStartY;
	private static int touchX;
	private static int touchY;
	private static int touchDeltaX;
	private static int touchDeltaY;
	private static int dragX;
	private static int dragY;
	private static int pressedButton;
	private static int releasedButton;
	private static long touchTime;
	/**
	 * Starts at 1380365, which is 0x15100D, giving red 21, green 16 and blue 13.
	 */
	private static int backgroundColor;
	private static boolean touchActive;
	static boolean onlineMode;
	static long onlineTimestamp;
	/**
	 * Eight cooldown slots, the same count as effectSoundIds.
	 */
	private static long[] cooldownTimes;
	private static int[] effectSoundIds;
	private static boolean cooldownActive;
	private static int leftIconId;
	private static int rightIconId;
	private static ArrowButton activeButton;
	private static int buttonTimer;
	private static int buttonState;
	private static boolean textInputActive;
	private static String inputText;
	/**
	 * A permutation of 0 to 54, so each quest file index appears exactly once; for example, the
	 * first entry 9 selects the tenth file in questFiles.
	 */
	private static byte[] questOrder;
	private static int[] messageIds;
	private static int[] messageTimers;
	private static int[] rewardIds;
	private static byte[] questProgress;
	private static boolean questLogOpen;
	private static byte[] achievementLevels;
	/**
	 * monsterSpriteIds and monsterNameIds both hold 72 entries and share an index.
	 */
	private static short[] monsterSpriteIds;
	private static short[] monsterNameIds;
	/**
	 * 27 boss entries in both arrays; the second element of every bossSpriteIds pair is 0.
	 */
	private static short[][] bossSpriteIds;
	private static short[] bossNameIds;
	private static int targetFps;
	private static int hoverIndex;

	static {
		int[] unusedPair = {0, 0};
		panelOffset = new int[]{0, 189};
		iconOffset = new int[]{0, 38};
		labelOffset = new int[]{0, 55};
		// -1 marks no selection.
		selectedIndex = -1;
		selectionOffset = 0;
		scratchShorts = new short[60];
		shortTables = new short[5][];
		initialized = false;
		loadStep = 0;
		// Eighteen ids made of six in one range (32768 to 32773) and twelve in another (8198 to
		// 8209). effectSoundIds and menuSoundIds draw their values from this list.
		int[] soundIds = {32768, 32769, 32770, 32771, 32772, 32773, 8198, 8199, 8200, 8201, 8202, 8203, 8204, 8205, 8206,
				8207, 8208, 8209};
		spritecosts = new int[]{10, 10, 10, 10, 10, 10, 4, 2, 3, 3, 2, 2, 2, 1, 2, 5, 4, 4};
		musicVolume = 100;
		soundVolume = 100;
		// Taken once at class load, so it records when Display was first initialized.
		startTime = System.currentTimeMillis();
		musicEnabled = true;
		soundEnabled = true;
		musicPlaying = false;
		soundPlaying = false;
		audioSuspended = false;
		audioFailed = false;
		players = new Player[12];
		playerStreams = new InputStream[12];
		playerSoundIds = new int[12];
		playerLoopCounts = new int[12];
		playerPriorities = new int[12];
		channelStates = new byte[2];
		// -1 marks that no channel or sound is active yet.
		currentChannel = -1;
		currentSound = -1;
		audioMimeTypes = new String[]{"audio/midi", "audio/midi"};
		pendingSound = -1;
		lastSound = -1;
		soundQueued = false;
		soundStopping = false;
		queuedSound = -1;
		queuedLoops = 0;
		previousSound = -1;
		audioInitialized = false;
		isPaused = false;
		frameTime = 0L;
		lastFrameTime = 0L;
		elapsedTime = 0L;
		pauseStartTime = 0L;
		pausedDuration = 0L;
		gameTime = 0L;
		lastTickTime = 0L;
		frameCounter = 0;
		needsRepaint = true;
		// Row k for k from 0 to 9 holds 48 + k, the Canvas KEY_NUM code for digit k. Rows 10 and
		// 11 start with 35 and 42, the pound and star codes. Rows 20 to 45 pair an upper-case
		// letter 'A' to 'Z' (65 to 90) with its lower case (97 to 122) and one extra code. The
		// table has 64 rows in all.
		keyCodeMap = new int[][]{{48, 80, 112}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35, 72, 104},
				{42, 74, 106}, {-6}, {-7}, {-5}, {-3}, {-4}, {-1}, {-2}, {8}, {65, 97, 64}, {66, 98, 34}, {67, 99, 37},
				{68, 100, 45}, {69, 101, 51}, {70, 102, 43}, {71, 103, 61}, {72, 104, 35}, {73, 105, 56}, {74, 106, 42},
				{75, 107, 59}, {76, 108, 58}, {77, 109, 33}, {78, 110, 63}, {79, 111, 57}, {80, 112, 48}, {81, 113, 49},
				{82, 114, 52}, {83, 115, 47}, {84, 116, 53}, {85, 117, 55}, {86, 118, 38}, {87, 119, 50}, {88, 120, 41},
				{89, 121, 54}, {90, 122, 40}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
				{10}, {0}, {0}, {0}};
		firstFrame = true;
		lastKeyTime = 0L;
		scale = 1;
		screenWidth = 360;
		screenHeight = 640;
		landscape = false;
		sizeChanged = false;
		// Cosine in thousandths at 2-degree steps: index 30 is 60 degrees and gives 500, and index
		// 45 is 90 degrees and gives 0.
		short[] cosineTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809,
				788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207,
				173, 139, 104, 69, 34, 0};
		shadowOffset = new short[]{-4, 0};
		outlineOffset = new short[]{-4, 2};
		// Seven status texts in the order a connection moves through its stages; index 5 is the
		// error text and index 6 is the done text.
		String[] connectionStatusTexts = {"Idle", "Resolving DNS...", "Connecting...", "Sending data...", "Recieving data...",
				"Connection error.", "Done."};
		sprites = new SpriteData[442];
		spriteLoadIndex = 0;
		spriteCount = 0;
		menuSelection = -1;
		menuScroll = 0;
		selectedHero = -1;
		selectedClass = -1;
		selectedWeapon = -1;
		selectedArmor = -1;
		selectedRing = -1;
		selectedAmulet = -1;
		selectedSpell = -1;
		selectedItem = -1;
		selectedQuest = -1;
		femaleNames = new String[]{"Kiesha", "Artema", "Lycene", "Rycella", "Isharya", "Sekhma", "Saraphine", "Bethriane",
				"Gwynnyth", "Tempest"};
		maleNames = new String[]{"Sirian", "Jormungard", "Oberron", "Sholto", "Goethe", "Ehlarion", "Artos", "Galad",
				"Christof", "Nikolas"};
		classSpriteIds = new int[][]{{70, 78}, {72, 80}, {74, 82}, {76, 84}};
		classTextIds = new int[]{258, 259, 260, 261};
		// Six portrait ids here and five race icon ids further down.
		int[] classPortraitIds = {167, 168, 169, 170, 171, 172};
		classStatRanks = new byte[][]{{1, 4, 2, 1, 3}, {4, 1, 1, 3, 2}, {2, 1, 1, 4, 3}, {1, 3, 4, 1, 2}};
		classIconIds = new int[]{28, 29, 30, 27};
		classBaseAttack = new int[]{4, 4, 5, 3};
		classBaseDefense = new int[]{1, 0, 3, 2};
		classBaseMagic = new int[]{4, 3, 4, 1};
		classBaseHealth = new int[]{14, 13, 16, 15};
		classMaxHealth = new int[]{17, 16, 17, 14};
		int[] raceIconIds = {162, 163, 164, 165, 166};
		classStartGold = new int[]{25, 15, 15, 30};
		// For example, 2 at index 0 and 5 at index 1; the thresholds climb by one more each step
		// (3, 4, 5 and so on) until the final 99.
		levelThresholds = new byte[]{2, 5, 9, 14, 20, 27, 35, 44, 54, 65, 99};
		statValues = new byte[5];
		// Every slot starts at -1, so nothing is equipped.
		equippedItems = new byte[]{-1, -1, -1, -1, -1};
		inventoryCount = 0;
		inventoryItems = new int[20];
		inventoryNew = new boolean[20];
		inventoryCursor = 0;
		inventorySelection = -1;
		equipmentSlots = new byte[]{-1, -1, -1, -1, -1, -1, -1};
		questStates = new int[24];
		questCount = 0;
		eventIds = new int[10];
		eventTimers = new int[10];
		eventCount = 0;
		// All three party slots start empty.
		partyMembers = new byte[]{-1, -1, -1};
		activePartyMember = -1;
		partyClasses = new byte[3];
		partyLevels = new byte[3];
		partyNames = new String[3];
		partyGenders = new byte[3];
		g_CritialRollGain = new int[3];
		g_DamageGain = new int[3];
		g_CriticalDamageGain = new int[3];
		partyExperience = new int[3];
		partySkillsUnlocked = new boolean[3][];
		partyHealth = new int[3];
		partyMana = new int[3];
		partyLevelUp = new boolean[3];
		partyPortraits = new short[3];
		partyGold = new int[3];
		questLoaded = false;
		questCompleted = false;
		questFiles = new String[]{"01_Rat_O_Phobia.dat", "02_Rescue_The_Farmers.dat", "03_Cryes_Problem.dat",
				"04_Flaming_Joes.dat", "05_Trouble_In_The_Town_Square.dat", "06_Goblin_Raiders.dat",
				"07_Defeat_The_Troll.dat", "08_Defend_Verloren.dat", "09_Speak_To_Matt_Derrell.dat",
				"10_The_Goblin_Boss.dat", "11_A_Door_For_A_Key.dat", "12_Explore_The_Tower.dat", "13_Goblinses!.dat",
				"14_Ruby_Rescue.dat", "15_The_Royal_Door.dat", "16_Fight_Your_Way_To_King_Godd.dat", "17_King_Godd.dat",
				"18_The_Orcs_Below.dat", "19_Find_The_Orc_King.dat", "20_The_Fallen_Shaman.dat",
				"21_The_Fallen_Orc.dat", "22_The_Fallen_Berzerker.dat", "23_The_Fallen_Wolf_Master.dat",
				"24_The_Fallen_Chieftain.dat", "25_The_Sigil_Stones.dat", "26_The_Shadowbringer.dat",
				"27_The_Sealed_Catacombs.dat", "28_Grip_Of_The_Hammer.dat", "29_Head_of_the_Hammer.dat",
				"30_Laurella_Lost.dat", "31_The_Hunt.dat", "32_Deeper_into_the_Dungeon.dat", "33_Raltheias_Journal.dat",
				"34_Defeat_the_Lich.dat", "35_Forging_the_Hammer.dat", "36_Shatter_the_Ritual_Stone.dat",
				"37_Defeat_the_First_Necromancer.dat", "38_Defeat_the_Second_Necromancer.dat",
				"39_Defeat_the_Third_Necromancer.dat", "40_Exit_the_Catacombs.dat",
				"41_The_Dark_Dwarven_Laboratory.dat", "42_Find_the_Southern_Lever.dat", "43_Find_the_Eastern_Lever.dat",
				"44_Find_the_Western_Lever.dat", "45_Escape_the_Laboratory.dat", "46_Help_Brek.dat",
				"47_Find_Laurella.dat", "48_Free_the_Farmer.dat", "49_Escape_the_Arena.dat", "50_The_Iron_Golem.dat",
				"51_Free_the_Prisoners.dat", "52_Defeat_the_Dark_Elven_Boss.dat", "53_Raltheia.dat", "54_Gorgon.dat",
				"55_The_Daemon_Gorgon.dat"};
		itemsPackControls = 30;
		listMargin = 5;
		listPositionY = 35;
		// Evaluated after screenWidth is set above, so the result is 270.
		listRightEdge = screenWidth - 85 - 5;
		// Uses screenWidth as well, giving 325.
		itemListAreaStartY = screenWidth - 5 - 30;
		listScroll = 0;
		listCursor = 0;
		listSize = 0;
		listActive = false;
		dialogPage = 0;
		dialogPageCount = 0;
		dialogLines = null;
		dialogLineWidths = null;
		dialogLineColors = null;
		showHud = true;
		showMinimap = true;
		cameraX = 0;
		cameraY = 0;
		cameraTarget = -1;
		scrollX = 0;
		scrollY = 0;
		scrollSpeed = 1;
		shakeTime = 0;
		fadeDuration = 120;
		fadeTime = 0;
		fadeColor = 0;
		fadeMode = 0;
		npcDialogueIds = new short[][]{null, {154, 148, 250, 251, 135, 154}, {154, 293, 5553, 4237, 132, 133, 4256, 134, 135, 154},
				null, {133, 145, 146, 322, 132, 5553, 144, 135, 136}, {144, 154, 136}, {141, 129, 130, 135, 154},
				{154, 129, 130, 135, 154}, {134, 143, 129, 130, 135, 154}, {154, 138, 139, 134, 135, 154},
				{154, 157, 158, 183, 159, 135, 136}, null, null, null,
				{254, 198, 159, 183, 157, 4509, 132, 133, 324, 135, 136}, {195, 135, 136}, null, null, null, null, null,
				null, null, null, null, null, null, {154, 211, 212}, {154, 153, 154}, {154, 153, 154}, {154, 153, 154},
				null, {194, 820, 212, 132, 133, 135, 136}, {154, 135, 136}, {154, 135, 154}, null, null,
				{154, 135, 136}, {154, 135, 136}, null, null, {248, 129, 130, 135, 154}, null, {154, 154, 154}, null,
				{154, 294, 159, 183, 210, 296, 135, 136}, null, null, null, null, null, {154, 135, 136}, null,
				{132, 154, 136}, {322, 154, 136}, null, null, {222, 153, 154}, null, {133, 154, 136}, null, null, null,
				{154, 306, 382}, {154, 154, 136}, {133, 154, 136}, {154, 154, 136}, {145, 154, 136}, {146, 154, 136},
				{154, 129, 130, 135, 154}, null, {1457, 154, 136}, null, null, {265, 506, 507, 508, 135, 136}, null};
		npcDialogueTypes = new byte[][]{null, {0, 84, 84, 84, 84, 0}, {0, 48, 114, 11, 7, 8, 53, 10, 1, 0}, null,
				{0, 115, 116, 71, 72, 117, 9, 1, 2}, {0, 0, 2}, {0, 3, 4, 1, 0}, {0, 3, 4, 1, 0}, {0, 3, 4, 1, 0},
				{0, 5, 6, 14, 1, 0}, {0, 39, 20, 24, 22, 1, 2}, null, null, null,
				{0, 38, 22, 24, 39, 113, 7, 8, 55, 1, 2}, {0, 1, 2}, null, null, null, null, null, null, null, null,
				null, null, null, {0, 16, 31}, {0, 32, 0}, {0, 32, 0}, {0, 1, 0}, null, {0, 35, 31, 7, 8, 1, 2},
				{0, 1, 2}, {0, 2, 0}, {0, 0, 2}, {0, 0, 2}, {0, 0, 2}, {0, 1, 2}, null, {0, 55, 49, 1, 2},
				{0, 3, 4, 1, 0}, null, {0, 0, 2}, null, {0, 15, 22, 24, 30, 64, 1, 2}, {0, 0, 2}, null, null, null,
				null, {0, 1, 2}, {0, 3, 4, 1, 0}, {0, 0, 2}, {0, 0, 2}, null, null, {0, 1, 0}, null, {0, 0, 2}, null,
				null, null, {0, 62, 63}, {0, 0, 2}, {0, 0, 2}, {0, 0, 2}, {0, 0, 2}, {0, 0, 2}, {0, 3, 4, 1, 0}, null,
				{0, 0, 2}, null, null, {0, 121, 122, 123, 1, 2}, null};
		shopItemIds = new int[][]{{537, 544, 538, 540, 541, 542, 544, 543}, {558, 562}, {154}, {154}, {580}, {581}, {534},
				{582}};
		shopSelection = -1;
		shopScroll = -1;
		// Java fills each of the 105 pairs with zeros.
		mapObjectPositions = new short[105][2];
		scoreHolder = new int[1];
		turnCount = 0;
		playerTurn = true;
		turnPhase = 0;
		battleResult = 0;
		battleOver = false;
		battleRound = 0;
		maxBattleRounds = 46;
		overlays = new Overlay[5];
		overlayCount = 0;
		gameSpeed = 1;
		autoSave = true;
		saveSlot = 0;
		currentScreen = -1;
		nextScreen = 1;
		// screenWidth is already 360 at this point, so centerX becomes 180.
		centerX = screenWidth >> 1;
		touchStartX = 0;
		touchStartY = 0;
		touchX = 0;
		touchY = 0;
		touchDeltaX = 0;
		touchDeltaY = 0;
		dragX = 0;
		dragY = 0;
		pressedButton = 0;
		releasedButton = 0;
		touchTime = 0L;
		backgroundColor = 1380365;
		touchActive = false;
		onlineMode = false;
		onlineTimestamp = 0L;
		cooldownTimes = new long[8];
		// Every entry also appears in the 8198 to 8209 range of soundIds.
		effectSoundIds = new int[]{8204, 8203, 8200, 8205, 8207, 8201, 8206, 8208};
		// Sets all eight cooldown slots to 0.
		for (int slot = 0; slot < 8; slot++) {
			cooldownTimes[slot] = 0L;
		}
		cooldownActive = false;
		leftIconId = 154;
		rightIconId = 154;
		activeButton = null;
		buttonTimer = 0;
		buttonState = 0;
		textInputActive = false;
		inputText = "";
		questOrder = new byte[]{9, 18, 26, 54, 46, 49, 2, 37, 21, 36, 0, 1, 3, 4, 22, 23, 5, 6, 7, 8, 12, 10, 11, 13, 14, 15,
				16, 19, 17, 50, 51, 52, 53, 24, 20, 25, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 39, 41, 40, 42, 43, 44,
				47, 45, 48};
		messageIds = new int[20];
		messageTimers = new int[20];
		rewardIds = new int[10];
		questProgress = new byte[55];
		questLogOpen = false;
		achievementLevels = new byte[5];
		// 72 entries; each is paired by index with monsterNameIds below.
		monsterSpriteIds = new short[]{158, 128, 134, 166, 194, 128, 174, 164, 158, 132, 136, 134, 130, 152, 166, 118, 128, 172, 162,
				120, 106, 156, 138, 142, 144, 150, 112, 122, 126, 110, 168, 154, 170, 116, 160, 104, 148, 108, 114, 146,
				176, 178, 180, 182, 184, 186, 188, 190, 192, 124, 196, 198, 200, 202, 204, 206, 208, 210, 212, 214, 216,
				218, 220, 222, 224, 226, 230, 230, 232, 234, 228, 228};
		monsterNameIds = new short[]{290, 260, 266, 298, 250, 260, 306, 296, 290, 264, 268, 266, 262, 284, 298, 252, 260, 304, 294,
				254, 238, 288, 270, 274, 276, 282, 244, 256, 258, 242, 300, 286, 302, 248, 292, 236, 280, 240, 246, 278,
				308, 310, 312, 314, 316, 318, 320, 322, 324, 326, 328, 330, 332, 334, 336, 338, 340, 342, 344, 346, 348,
				350, 352, 354, 356, 358, 360, 260, 364, 366, 250, 250};
		// 27 rows, each paired by index with bossNameIds.
		bossSpriteIds = new short[][]{{104, 0}, {372, 0}, {374, 0}, {378, 0}, {380, 0}, {382, 0}, {376, 0}, {384, 0}, {386, 0},
				{128, 0}, {136, 0}, {388, 0}, {390, 0}, {138, 0}, {392, 0}, {394, 0}, {150, 0}, {396, 0}, {398, 0},
				{174, 0}, {378, 0}, {376, 0}, {134, 0}, {150, 0}, {190, 0}, {180, 0}, {188, 0}};
		bossNameIds = new short[]{400, 402, 406, 408, 408, 408, 408, 408, 410, 260, 268, 420, 422, 424, 426, 428, 282, 432, 434,
				306, 408, 408, 266, 282, 322, 312, 320};
		targetFps = 60;
		depthRanges = new short[][]{{0, 0, 15, 16}, {16, 15, 26, 37}, {37, 26, 44, 78}, {78, 44, 95, 142}, {128, 58, 128, 58},
				{142, 95, 142, 156}, {156, 144, 167, 182}, {182, 167, 186, 187}, {187, 186, 187, 188},
				{188, 187, 188, 187}};
		hoverIndex = -1;
		dragSource = -1;
		dragTarget = -1;
		dragItem = -1;
		dragOffsetX = 0;
		dragOffsetY = 0;
		dragging = false;
		dropTarget = -1;
		// The first five of these seven levels, 1, 5, 11, 17 and 24, are repeated in tierLevels.
		unlockLevels = new byte[]{1, 5, 11, 17, 24, 30, 36};
		upgradeCosts = new short[]{100, 105, 110, 125, 165, 220, 250};
		upgradePrices = new short[]{100, 105, 110, 150, 190};
		tierLevels = new byte[]{1, 5, 11, 17, 24};
		// Five multipliers, one per tier level.
		tierMultipliers = new byte[]{1, 1, 2, 5, 10};
		skillCosts = new short[]{2, 10, 15, 20, 20, 30, 35, 15, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6};
		skillCooldowns = new short[]{5, 6, 6, 5, 5};
		skillDurations = new short[]{10, 15, 20, 25, 60};
		skillManaCosts = new byte[]{5, 10, 15, 5, 5, 5, 5, 5, 3, 3, 3, 3, 3, 2, 5, 10};
		skillTiers = new byte[]{0, 1, 2, 2, 2};
		effectTypes = new byte[]{0, 0, 2, 1, 3, 5, 2};
		effectDirections = new byte[]{0, -1, 0, 0, 1, 2, 1};
		byte[] tierBonuses = {0, 0, 2, 5, 10};
		// monsterHealth and monsterAttack each have 28 entries. Health is a short, so 9999 fits;
		// attack is a byte, so no entry can exceed 127.
		monsterHealth = new short[]{5, 12, 0, 5, 18, 0, 12, 3, 50, 999, 10, 9, 16, 22, 9999, 28, 9, 8, 9, 15, 15, 6, 4, 100, 11,
				12, 10, 12};
		monsterAttack = new byte[]{6, 12, 8, 6, 15, 100, 9, 3, 50, 50, 8, 9, 15, 18, 99, 22, 10, 8, 9, 12, 12, 6, 4, 100, 10, 12,
				4, 9};
		// Counts run from 3 to 12.
		spawnCounts = new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		int[] defaultTextIds = {83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83};
		rewardAmounts = new int[]{10, 50, 100, 250, 500, 1000, 2000, 1, 2, 2};
		// Five weights, each a fixed step below the previous: 2500, 500, 100, 10 and 1.
		scoreWeights = new int[]{2500, 500, 100, 10, 1};
		bonusPercents = new int[]{0, 50, 25, 15, 10};
		// The first seven values halve at each step from 64 down to 1, and the last three are 40.
		dropChances = new int[]{64, 32, 16, 8, 4, 2, 1, 40, 40, 40};
		// Ten rows of 50 shorts each, so every entry is capped at 32767.
		highScores = new short[10][50];
		trophyCounts = new byte[10];
		trophyLevels = new byte[10];
		// trophyIcons and trophyTiers hold 10 entries each, matching trophyCounts and
		// trophyLevels.
		trophyIcons = new byte[]{14, 15, 17, 17, 17, 17, 12, 33, 13, 27};
		trophyTiers = new byte[]{0, 0, 0, 1, 1, 1, 2, 3, 4, 5};
		selectedTrophy = -1;
		trophyUnlocked = false;
		tileMaps = new byte[2][][];
		tileMapWidths = new byte[2];
		tileMapHeights = new int[2];
		// Index 0 is {0, 0}, no move. Indices 1 to 8 step through the eight neighbours at 45
		// degrees each, so d and d + 4 are opposite: 1 is {0, 1} and 5 is {0, -1}.
		directionOffsets = new byte[][]{{0, 0}, {0, 1}, {1, 1}, {1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}};
		arrowButtons = new ArrowButton[4];
		menuItemIds = new int[10];
		menuItemStates = new int[6];
		// Both ids appear in the 32768 range of soundIds.
		menuSoundIds = new int[]{32770, 32771};
		menuAnimation = 0;
		menuOpen = false;
		menuClosing = false;
		menuTimer = 0;
		mapTiles = new short[144];
		mapLayers = new short[16][];
		// Up to 20 touch buttons, separate from the four arrowButtons.
		touchButtons = new ArrowButton[20];
		buttonsVisible = false;
		buttonsEnabled = true;
		buttonsDirty = false;
		focusedButton = -1;
		pressedIndex = -1;
		// Session and request fields all start as null, with requestState and retryCount at 0.
		sessionUser = null;
		sessionKey = null;
		sessionOpen = false;
		requestBody = null;
		responseBody = null;
		responseHeaders = null;
		responseStatus = null;
		requestData = null;
		responseData = null;
		connection = null;
		requestTimeout = 22;
		versionSuffix = "08";
		profileName = null;
		requestState = 0;
		retryCount = 0;
		scoreNames = null;
		scoreValues = null;
		// Ten stat flags and five hall flags; statsDirty starts true.
		statFlags = new boolean[10];
		hallFlags = new boolean[5];
		statsDirty = true;
		// Five halls share these indices. hallStatCounts matches the row length of
		// hallStatIndices: 4 for hall 0 and 3 for the rest.
		hallEntryFees = new int[]{30, 10, 15, 20, 25};
		hallStatCounts = new int[]{4, 3, 3, 3, 3};
		hallStatIndices = new int[][]{{3, 4, 31, 32}, {11, 12, 13}, {16, 17, 18}, {21, 22, 23}, {26, 27, 28}};
		// Row 0 holds five keys and the other rows three each. This is one more than
		// hallStatCounts for every row.
		statKeys = new String[][]{{"total_XP", "total_gold", "total_wins", "total_losses", "total_win_loss_ratio"},
				{"assassins_hall_XP", "assassins_hall_gold", "assassins_hall_total_damage"},
				{"barbarians_hall_XP", "barbarians_hall_gold", "barbarians_hall_total_skull_damage"},
				{"templars_hall_XP", "templars_hall_gold", "templars_hall_total_damage_blocked"},
				{"sorcerers_hall_XP", "sorcerers_hall_gold", "sorcerers_hall_total_mana_used"}};
		statTextIds = new int[][]{{1559, 1564, 1565, 1566, 1567}, {1560, 1564, 1565, 1568}, {1561, 1564, 1565, 1569},
				{1562, 1564, 1565, 1570}, {1563, 1564, 1565, 1571}};
		// Row lengths 4, 3, 3, 3, 3 match hallStatCounts.
		statValueIndices = new int[][]{{9, 10, 11, 12}, {9, 10, 11}, {9, 10, 11}, {9, 10, 11}, {9, 10, 11}};
		appKey = new byte[]{48, 48, 48, 48, 48, 48, 48, 48, 45, 48, 48, 48, 48, 45, 48, 48, 48, 48, 45, 48, 48,
				48, 48, 45, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48};
	}
}
