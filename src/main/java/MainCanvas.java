/*
 * Declares the whole state of a final Canvas subclass that also implements Runnable, and every
 * field is static, so the state belongs to the class and not to any object. The public static
 * instance field gives other classes a way to reach a canvas object. The public and
 * package-private statics are read and written directly by other classes, with no accessor in
 * between. Except for the three two-element offset tables and currentFileIndex, every field starts
 * at the Java default of 0, false or null. Each array reference stays null until it is allocated,
 * and indexing it before then throws NullPointerException.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

/**
 * Main game canvas; the game's shared state lives in its static fields.
 */
public final class MainCanvas
        extends Canvas
        implements Runnable {

    /**
     * Filled with fixed values during class initialization, with zero at index 0. The field is not
     * final, so the reference can still be replaced by a different array later, and any element
     * can be overwritten.
     */
    private static int[] xOffsets = {0, 7};
    /**
     * Built the same way as xOffsets: two elements, zero at index 0, and a non-final reference
     * that can be reassigned.
     */
    private static int[] yOffsets = {0, 442};
    /**
     * Also two elements with zero first, so index 1 is the last valid index until the array is
     * replaced.
     */
    private static int[] colOffsets = {0, 73};
    /**
     * No initializer, so the reference is null until something allocates it, and its length is
     * whatever that allocation chooses.
     */
    private static int[] spriteIds;
    private static int[] scores;
    private static int[] glyphStarts;

    private static String statusText;
    private static String subtitle;

    private static int[] cellColorIndex;

    /**
     * The explicit 0 is the same value a static int gets by default, so this initializer changes
     * nothing at run time.
     */
    private static int currentFileIndex = 0;
    private static int cursorCol2;
    private static int[] tileCounts;
    private static int[] cursorStepBuffer;
    /**
     * A single stream reference shared by the whole class. Every read through it advances one
     * common position, so reads made from different places consume the same bytes in turn.
     */
    private static InputStream dataStream;
    private static int frameCounter2;
    private static boolean soundOn;

    private static String hintText;
    private static String statusText2;
    private static char[] textChars;
    /**
     * A byte holds only -128 to 127. Storing an int here needs a cast that keeps the low 8 bits,
     * so (byte) 200 becomes -56.
     */
    private static byte fadeMode;
    /**
     * Same signed byte range as fadeMode, and the same narrowing applies when an int result is
     * stored.
     */
    private static byte phase;
    /**
     * Public and mutable, so any class can change it, not only the canvas.
     */
    public static int lineHeight;
    private static int keyHeldState;
    private static int pendingAction3;
    private static int tickCounter;
    private static int maxLowerHeight;
    private static int cursorX4;
    private static int countA;
    private static int countB;
    /**
     * Java bytes are signed, so a stored 0xF0 reads back as -16. Code that needs the 0 to 255
     * value must mask with & 0xFF, which turns it back into 240.
     */
    private static byte[] dataBlob;
    private static byte[] glyphWidths;
    private static byte[] audioBuffer;
    private static byte[] tileData;
    private static byte[] glyphSrcX;

    /**
     * Shorts are signed 16-bit, holding -32768 to 32767. A stored 0xFFFF reads as -1 and needs &
     * 0xFFFF to recover 65535.
     */
    private static short[] glyphNext;
    private static short[] cachedGlyphs;
    private static byte[] imageBuffer;
    private static byte[] itemData;
    private static Decoder renderer;

    private static int animFrame2;

    private static int animTimer;
    private static int actionTick;

    /**
     * A three-level jagged array: each second-level and third-level array is allocated separately,
     * so their lengths can differ and each one can be null on its own.
     */
    private static byte[][][] fontGlyphData;

    /**
     * Jagged like fontGlyphData. An index is checked against the length of the sub-array actually
     * stored at that position, not against a common size.
     */
    private static short[][][] animFrames;

    private static byte[][][] cellData;

    private static int[][] fontHeaders;

    private static short[][] spriteTable;
    /**
     * Allocating this array does not create any Decoder objects. Each slot stays null until it is
     * assigned on its own.
     */
    private static Decoder[] panels;
    private static short[][] cachedShapes;
    private static short[][] cachedLayouts;
    private static short[] cachedIds;

    private static short[][] itemTable;
    private static int selectedIndex;
    private static short[][] enemyTable;
    private static byte battleMode2;
    private static short[] packStatus;
    private static short[][] layoutCache;

    private static byte dialogIndex;
    private static short[][] levelData;
    private static int[] counters2;

    private static int[] heights;

    private static boolean isPaused;

    private static boolean canUndo;
    private static byte musicVolume;
    private static int[] costs2;
    /**
     * Signed byte, so the range is -128 to 127. Adding past 127 after a cast wraps around to
     * negative values.
     */
    private static byte cameraX3;
    private static byte cameraY;

    private static long lastFrameTime;
    private static boolean canAttack;
    private static boolean canDefend;

    private static boolean soundOn2;
    private static boolean paused;
    private static boolean boardLocked;
    private static boolean acquiring;
    /**
     * MMAPI Player objects go through the UNREALIZED, REALIZED, PREFETCHED and STARTED states.
     * After close() a player cannot be used again, so that slot needs a new Player.
     */
    private static Player[] players;
    /**
     * Element slots begin as null, and each stream in them keeps its own read position apart from
     * dataStream.
     */
    private static InputStream[] streams;
    private static int[] musicLengths;
    private static int[] musicLoops;
    private static int[] musicVolumes;
    private static byte[] activeCounts;
    private static byte currentPlayer;

    private static int flags;
    private static int currentLevel;
    private static int cursorY;
    private static String[] labels;
    private static int deferredCode;
    private static int cursor;
    private static Dialog controller;
    private static int dialogLine;
    private static boolean needsRedraw;
    private static boolean dialogScrolling;
    private static boolean busy3;
    private static int cursorX;
    private static int gold;
    private static int experience;
    private static boolean paused2;
    public static boolean gamePaused;
    /**
     * Public, so any class may replace this reference. Readers see whichever object was stored
     * last.
     */
    public static GameHost display;
    private static int colIndex;
    public static long elapsedTime;
    private static long frameDeadline;
    public static long bestTimeMillis;
    private static int bonus;
    private static long[] timestamps;
    private static long lastInputTime;
    private static long lastTickTime;
    /**
     * A long has 64 bits. If it is used as a set of bits, setting bit 63 makes the value negative,
     * so a test for any set bit must compare with != 0 and not with > 0.
     */
    public static long clickMask;
    private static long idleMillis;
    private static int boardCols;
    private static int selectedIndex2;
    private static int comboCounter;

    private static boolean animating2;
    /**
     * No initializer, so the reference is null until something allocates it, and the int values
     * inside the rows can be written.
     */
    private static int[][] gridColors;
    private static int animCount;
    public static int difficultyLevel;
    public static int frameCounter;
    private static boolean gestureActive;
    public static int bonusPoints2;
    private static int bannerRow;
    private static int cursorY2;
    private static int camX;
    private static int fieldBottom;
    private static int camY;
    private static int cursorY3;
    private static int actionIndex;
    private static int baseY;
    /**
     * Public static, so any class can read the canvas object stored here. It is null until an
     * assignment is made.
     */
    public static MainCanvas instance;
    /**
     * The lcdui Display is the object through which setCurrent chooses which Displayable is on
     * screen.
     */
    private static Display display2;
    private static boolean battleStarted;

    private static long nowTime;
    private static long elapsedTicks;
    public static int cursor2;
    /**
     * Shared by every caller, so draws from different places interleave in one sequence. A Random
     * built with a given seed always produces the same sequence, and this reference is null until
     * it is assigned.
     */
    public static Random random;
    /**
     * Public int, so other classes read and may overwrite it directly. Nothing in this class links
     * it to Canvas.getWidth().
     */
    public static int screenWidth;
    /**
     * Public in the same way as screenWidth. Canvas.getHeight() is a separate value that this
     * field does not track by itself.
     */
    public static int screenHeight;
    public static short currentSpriteId;
    public static boolean debugMode2;
    private static boolean dirty;
    private static PuzzleQuest2 midlet;
    private static short[] menuShort;
    private static short[] menuShortAlt;
    /**
     * Has no access modifier, so it is visible only to classes in the same package. Its slots are
     * null until filled.
     */
    static SpriteSheet[] sprites;
    private static int sheetIndex;
    /**
     * Package-private, like sprites, so classes outside the package cannot touch it.
     */
    static int currentCommand;

    private static int pageIndex;
    private static int bossPhase;
    private static int cursorX2;
    private static int cursorY4;
    private static long lastFrameTime2;
    private static int[] hpValues;
    private static int bufferColor;
    private static int combatTurn;
    private static int animTick2;
    private static int armyIndex;
    private static int healAmount;
    private static long lastFrameTime3;
    private static boolean hasPendingState;
    private static int animFrame;
    private static int cursorY5;
    private static int activeSlot;
    private static int cursorRow;
    private static int cursorColumn;
    private static int bonusCount;
    private static int dragFlags;
    private static String[] menuItems;
    private static String[] menuHints;
    private static int[][] gridValues;
    private static int[] rowOffsets;
    private static int[] colWidths;
    /**
     * A jagged two-level array: rows are allocated on their own, and boardCells[r][c] checks r
     * against the row count and c against the length of that particular row.
     */
    private static byte[][] boardCells;
    private static int[] gemCounts;
    private static int[] gemTargets;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotWidths;
    private static int[] slotHeights;
    private static int[] slotStates;
    private static short[][] effectTable;
    private static byte[] effectTypes;
    private static byte[] effectFrames;
    private static byte[] effectDelays;
    private static int flagA;
    private static int[] scoreDigits;
    /**
     * Once allocated, every element starts false, so only indexes that are explicitly set read as
     * true.
     */
    private static boolean[] matchedFlags;
    private static int cardCount;
    private static int focusedIndex;
    private static byte[] cardTypes;
    private static int[] cardValues;
    private static byte cardMode;
    private static int[] handX;
    private static int[] handY;
    private static byte handSize;
    private static byte[] handCards;
    private static byte deckSize;
    private static byte[] deckCards;
    private static byte[] discardCards;
    private static String[] cardNames;
    private static byte[] cardCosts;
    private static int[] barValues;
    private static int[] barMaxima;
    private static int[] barColors;
    private static int[] barTargets;
    /**
     * Rows of a boolean[][] each start all false when allocated. A row that was never allocated is
     * null and throws on access.
     */
    private static boolean[][] visitedCells;
    private static int[] pathX;
    private static int[] pathY;
    private static boolean[] optionEnabled;
    private static short[] optionIds;
    private static int[] optionValues;
    private static boolean optionsChanged;
    private static boolean menuLocked;
    private static String[] optionLabels;
    private static int menuIndex;
    private static int activePlayer;
    private static int cursorY6;
    private static int cursorRow2;
    private static int attackTotal;
    private static int clickCount;
    private static int cursorY7;
    private static int actionTimer;
    private static boolean bannerShown;
    private static int focusIndex;
    private static int availableCount;
    private static String[] bannerLines;
    private static int[] bannerX;
    private static int[] bannerY;
    private static int[] bannerWidths;
    private static boolean listDirty;
    private static boolean minimapVisible;
    private static int battleTurn;
    private static int battleRound;
    private static int activeEnemy;
    private static int buildingCount;
    private static int choiceIndex;
    private static int choiceCount;
    private static int choiceOffset;
    private static int choiceTop;
    private static int choiceHeight;
    private static byte[][] bitmapRows;
    private static byte[] bitmapPixels;
    private static int bitmapWidth;
    private static int bitmapHeight;
    private static int bitmapStride;
    private static int[][] tileGrid;
    /**
     * Jagged like the other two-level arrays, with each long element defaulting to 0 in a new row.
     */
    private static long[][] timerTable;
    private static int[] timerIds;
    /**
     * Protected would normally add subclass access, but MainCanvas is final and cannot be
     * subclassed. In practice this field is visible only inside its own package.
     */
    protected static int backgroundTimer;
    private static int buttonRow;
    private static long stateStartTime;
    private static short[][] stateTable;
    private static byte[][] stateFlags;
    private static int[][] stateParams;
    private static int[] stateStack;
    private static int currentState;
    private static short[] inputCodes;
    private static int inputPhase;
    private static boolean inputBlocked;
    private static int[][] unitStats;
    private static int[] unitIds;
    private static int flagCleared;
    private static int itemsPlaced;
    private static int layerCounter;
    private static int battleRound2;
    private static int itemIndex;
    private static int cellSize;
    private static short[][] lootTable;
    private static int[] lootCounts;
    private static int battleTimer;
    private static boolean battleOver;
    private static int menuState2;
    private static boolean menuVisible;
    private static byte menuDepth;
    private static boolean menuClosing;
    private static int defenderCount;
    private static int rowTotal;
    /**
     * Package-private array whose slots hold null until objects are stored. A count kept beside it
     * does not limit its length by itself.
     */
    static GameObject[] objects;
    /**
     * Package-private int, 0 by default. Nothing in the declaration ties it to objects.length, so
     * keeping the two consistent is up to the code that writes them.
     */
    static int objectCount;
    private static int[] objectX;
    private static int[] objectY;
    private static boolean[] objectActive;
    private static int[] objectTimers;
    private static int fontSize;
    private static boolean fontLoaded;
    private static int barLeft;
    private static byte[] barPattern;
    private static int barTop;
    private static int[] barStartX;
    private static int[] barEndX;
    private static byte barStyle;
    private static int barHeight;
    private static int barBottom;
    private static int barWidth;
    private static int cameraX;
    private static int lineHeight2;
    private static String[] infoLines;
    private static int[] infoX;
    private static int[] infoY;
    private static boolean infoOpen;
    private static boolean infoScrolling;
    private static int centerX;
    private static int[] centerOffsets;
    static int barWidth2;
    static int barHeight2;
    private static boolean barVisible;
    private static int barX;
    private static int barY;
    private static int barColor;
    private static int comboTimer;
    private static int bannerTimer;
    private static short[] bannerIds;
    private static int barFlags;
    private static int cutsceneStage;
    private static int barOffset;
    private static int cutsceneEnd;
    private static int introStep;
    private static int bufferFlag;
    private static long cutsceneStartTime;
    private static int cutsceneMark;
    private static boolean cancelFlag;
    /**
     * Package-private boolean that starts false, and classes in the same package may set it
     * directly.
     */
    static boolean confirmFlag;
    /**
     * A long, so it holds 64-bit values, and it starts at 0 until it is first assigned.
     */
    static long confirmTime;
    private static int animCounter;
    private static long animStartTime;
    private static int[] animValues;
    private static int bonusFlag;
    private static int customIndex;
    private static int[] customValues;
    private static int cellCount;
    private static int cellStatus;
    private static long[] cellTimes;
    private static int[] cellValues;
    private static int hudState;
    private static int countdown;
    private static boolean countdownActive;
    private static byte[] levelBytes;
    private static byte[] levelTypes;
    private static byte[] levelFlags;
    private static byte[][] mapLayers;
    private static short[][] mapTiles;
    private static short[][] mapObjects;
    private static short[][] mapLinks;
    private static short[][] mapEvents;
    private static short[][] mapSpawns;
    private static byte[][] questSteps;
    private static byte[] questStates;
    private static byte[][] questRewards;
    private static short[][] questTargets;
    private static short[][] questTexts;
    private static short[][] questLinks;
    private static byte[] heroClasses;
    private static byte[][] heroSkills;
    private static byte[][] heroItems;
    private static short[][] heroNames;
    private static byte[][] heroPortraits;
    private static byte[] spellTypes;
    private static byte[][] spellCosts;
    private static short[][] spellEffects;
    private static byte[][] spellTargets;
    private static byte[][] spellLevels;
    private static byte[][] spellFlags;
    private static byte[] itemTypes;
    private static byte[][] itemStats;
    private static byte[][] itemSlots;
    private static short[][] itemNames;
    private static byte[][] itemBonuses;
    private static byte[][] itemCosts;
    private static byte[][] itemSets;
    private static byte[] monsterTypes;
    private static byte[][] monsterStats;
    private static short[][] monsterNames;
    private static byte[] monsterLevels;
    private static byte[][] monsterSpells;
    private static byte[][] monsterDrops;
    private static short[][] monsterTexts;
    private static byte[][] monsterFlags;
    private static byte[] townTypes;
    private static byte[][] townLinks;
    private static byte[][] townShops;
    private static short[][] townNames;
    private static byte[][] townFlags;
    private static byte[][] townQuests;
    private static byte[][] townPositions;
    private static byte[] companionTypes;
    private static byte[][] companionStats;
    private static byte[][] companionSkills;
    private static byte[] mountTypes;
    private static byte[][] mountStats;
    private static byte[][] mountFlags;
    private static short[][] mountNames;
    private static byte[][] craftRecipes;
    private static byte[][] craftInputs;
    private static byte[][] craftOutputs;
    private static byte[][] craftFlags;
    private static short[][] textIndex;
    private static short[][] textOffsets;
    private static ArrowButton leftArrow;
    /**
     * Signed short, so values above 32767 cannot be stored without wrapping to negative.
     */
    private static short textCount;
    private static short textBase;
    private static int scrollX;
    private static int scrollY;
    private static int scrollMin;
    private static int scrollMax;
    private static int scrollSpeed;
    private static int scrollTarget;
    private static byte scrollMode;
    private static int dragX;
    private static int dragY;
    private static int dragDeltaX;
    private static int dragDeltaY;
    private static int dragTime;
    private static byte dragState;
    private static int touchX;
    private static int touchY;
    private static int touchState;
    private static int[] buttonX;
    private static int[] buttonY;
    private static int[] buttonWidths;
    private static int[] buttonHeights;
    private static int buttonCount;
    private static ArrowButton rightArrow;
    /**
     * A jagged byte grid. Each row is allocated on its own, and its elements are signed, so they
     * read back in the range -128 to 127.
     */
    private static byte[][] battleBoard;
    private static byte[][] battleBoardNext;
    private static byte[][] battleMarks;
    private static byte[][] battleFalls;
    private static short[] battleIds;
    private static byte battleSide;
    private static byte[][] battleSkills;
    private static boolean[] battleSkillReady;
    private static String[] battleLog;
    private static int panelX;
    private static int panelY;
    private static byte[][] panelData;
    private static Decoder currentPanel;
    private static short[][] panelLayouts;
    private static byte[] panelFlags;
    private static short panelId;
    private static short[] panelIds;
    private static short[][] panelRects;
    private static short[][] panelTexts;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int gridX;
    private static int gridY;
    private static int gridWidth;
    private static int gridHeight;
    private static int cellWidth;
    private static int cellHeight;
    private static int gridCols;
    private static int gridRows;
    private static int[] columnX;
    private static int[] rowY;
    private static int selectX;
    private static int selectY;
    private static int selectState;
    private static String selectText;
    private static int swapX1;
    private static int swapY1;
    private static int swapX2;
    private static int swapY2;
    private static int swapTimer;
    private static boolean swapping;
    private static boolean swapValid;
    private static boolean swapBack;
    private static int fallTimer;
    private static int fallCount;
    private static int fallSpeed;
    private static int chainCount;
    private static int matchCount;
    /**
     * Holds an ArrowButton reference, which may point to the same object as leftArrow, rightArrow
     * or backButton, or be null.
     */
    private static ArrowButton activeSprite;
    private static boolean infoCardVisible;
    private static String message;
    private static byte[] cardOrder;
    private static int[] indexTable;
    private static int[] cosTable;
    private static int cellState;
    private static int cellTimer;
    private static int effectX;
    private static int effectY;
    private static int effectFrame;
    private static boolean overlayVisible;
    private static boolean isDefeatMode;
    private static int resultCode;
    private static String[] customLabels;
    private static int[] activeSlots;
    private static int customCount;
    private static int slotCount;
    private static byte[] pixelCodesA;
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
    private static byte activeUnit;
    private static byte menuNext;
    private static byte deferredMenu;
    private static boolean configLoaded;
    private static byte[] heroStats;
    private static byte baseX;
    private static byte baseY2;
    private static byte bonusTotal;
    private static byte[] counts;
    private static byte minRange;

    /**
     * Signed byte with the range -128 to 127, like the other byte fields in this group, so a cast
     * from a larger int keeps only its low 8 bits.
     */
    private static byte maxRange;
    private static byte baseRange;
    private static byte extraRange;
    private static short[] enemyCodes;
    private static byte[] enemyChance;
    private static short[] pixelMatrixC;
    private static byte levelBase;
    private static byte bonusType;
    private static int statusValue;
    private static short baseValue;
    private static byte effectState;
    private static boolean hasBonusRound;
    private static boolean autoPlay;
    private static int hudFlags;
    private static short[] hitChances;
    private static short[] damageTable;
    private static short[][] pixelTableF;
    private static short[] indexMap;
    private static byte[] itemFlags;
    private static int dayIndex;
    private static byte dayState;
    private static byte[][] weekPlan;
    private static byte[][] dayEvents;
    private static byte[][] dayRewards;
    private static byte[][] dayFlags;
    private static short[][] pixelTableG;
    private static short[][] pixelTableJ;
    private static int eventX;
    private static int eventY;
    private static int eventType;
    private static int eventTimer;
    private static int eventCount;
    private static int eventIndex;
    private static boolean eventActive;
    private static int clipIndex;
    private static byte[] spriteClip;
    private static short[] clipX;
    private static short[] clipY;
    private static byte[] clipWidths;
    private static short[] clipHeights;
    private static byte[] frameCounts;
    private static short[] frameStarts;
    private static byte[][] frameOrder;
    private static byte[] frameDelays;
    private static byte[] frameFlags;
    private static short[] layerX;
    private static short[] layerY;
    private static short[] layerIds;
    private static byte[] layerFlags;
    private static byte[] layerTypes;
    private static byte[] layerAnchors;
    private static byte[] layerFrames;
    private static byte[] layerColors;
    private static short[] layerSprites;
    private static byte[] moveTypes;
    private static byte[] moveFrames;
    private static byte[] moveFlags;
    private static int[] moveX;
    private static int[] moveY;
    private static int moveCount;
    private static int moveIndex;
    private static byte[] moveSteps;
    private static byte moveState;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleLife;
    private static short[][] particleTypes;
    private static byte[] particleColors;
    private static byte[] particleSizes;
    private static int particleCount;
    private static byte[] trailX;
    private static byte[] trailY;
    private static short[][] trailFrames;
    private static int trailCount;
    private static boolean trailActive;
    private static byte[][] overlayCells;
    private static int overlayX;
    private static int overlayY;
    private static int overlayWidth;
    private static int overlayHeight;
    private static int overlayTimer;
    private static boolean overlayFading;
    private static int overlayAlpha;
    private static boolean[][] revealed;
    private static int revealCount;
    private static int revealTotal;
    private static int[][] distances;
    private static byte[][] regionIds;
    private static int[][] regionLinks;
    private static int regionCount;
    private static int regionIndex;
    private static int[] regionX;
    /**
     * Three levels deep and jagged: any region, row or shape array can be missing or a different
     * length from its neighbours.
     */
    private static byte[][][] regionShapes;
    private static byte[] regionTypes;
    private static int[] regionY;
    private static int mapX;
    private static int mapY;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapScrollX;
    private static int mapScrollY;
    private static int mapTargetX;
    private static int mapTargetY;
    private static int mapZoom;
    private static int mapCursorX;
    private static int mapCursorY;
    private static int mapSelection;
    private static int mapTimer;
    private static boolean mapMoving;
    private static int travelFrom;
    private static int travelTo;
    private static int travelStep;
    private static int travelSteps;
    private static int travelTimer;
    private static byte[][] travelPaths;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int hudTimer;
    private static int hudIndex;
    private static int hudCount;
    private static int hudOffset;
    private static int[] hudValues;
    private static ArrowButton backButton;
    /**
     * Allocating the array leaves every ArrowButton slot null until each one is assigned.
     */
    private static ArrowButton[] buttons;
    private static int buttonIndex;
    private static int buttonPressed;
    private static int[] buttonIds;
    private static boolean[] buttonEnabled;
    private static int[] buttonStates;
    private static boolean buttonsVisible;
    private static int tabIndex;
    private static int[] tabOffsets;
    private static int tabCount;
    private static boolean tabsVisible;
    private static byte tabMode;
    private static boolean listOpen;
    private static boolean listScrolling;
    private static boolean listWrapped;
    private static short[][] listEntries;
    private static int[] listX;
    private static int[] listY;
    private static int[][] statBase;
    private static int[][] statBonus;
    private static int[][] statTotal;
    private static int[] statMin;
    private static int[] statMax;
    private static int[] statColors;
    private static int[] statOrder;
    private static int[][] skillLevels;
    private static int[] skillPoints;
    private static int[][] skillCosts;
    private static int[][] skillLinks;
    private static boolean[] skillLearned;
    private static int[] skillX;
    private static int[] skillY;
    private static int[][] ruleValues;
    private static int[][] ruleLimits;
    private static boolean[][] ruleFlags;
    private static int[][] ruleTargets;
    private static short[][][] ruleTexts;
    private static int[][] ruleParams;
    private static int[] ruleIds;
    private static int ruleCount;
    private static short[] tipIds;
    private static short[][] tipTexts;
    private static int tipIndex;
    private static ArrowButton[] tipButtons;
    private static boolean tipShown;
    private static boolean tipsEnabled;
    private static boolean tipPending;
    private static byte tipType;
    private static int saveSlot;
    private static long saveTime;
    private static int saveVersion;
    /**
     * java.util.Vector synchronizes each method, so a single addElement or removeElementAt call is
     * atomic. A sequence such as checking isEmpty and then calling elementAt is not atomic unless
     * the caller synchronizes on the vector. elementAt throws ArrayIndexOutOfBoundsException for
     * an index that is out of range.
     */
    public static Vector messageQueue;
    private static String[][] textPages;
    public static boolean textLoaded;
    private static String language;
    private static String locale;
    private static String textFile;
    private static String fontFile;
    public static String version;
    public static String appName;
    private static String buildId;
    public static int languageIndex;
    private static String encoding;
    /**
     * A java.util.Hashtable throws NullPointerException for a null key or value. get returns null
     * for a missing key, so null here means the key is absent and never means a stored null.
     */
    public static Hashtable settings;
    /**
     * A public int that other classes can change directly. Nothing here keeps it equal to
     * settings.size().
     */
    public static int settingsCount;
    private static int settingsVersion;
    public static int[] keyCodes;
    /**
     * A Thread object can be started only once. Calling start() again on the same object throws
     * IllegalThreadStateException, so running again needs a new Thread in this field.
     */
    static Thread thread;
    public static int[] keyStates;
    private static int[] keyTimes;
    /**
     * Public jagged array. Other classes can swap whole rows or single entries, and every reader
     * sees the change.
     */
    public static int[][] keyMap;
    private static int[][] softKeys;
    private static String[] softKeyLabels;
    public static boolean touchEnabled;
    /**
     * Public boolean array whose elements default to false once it is allocated. Its length is set
     * by whoever allocates it.
     */
    public static boolean[] keyPressed;
    public static boolean[] keyReleased;
    public static boolean paintPending;
    public static boolean running;
    private static int[] colorTable;
    /**
     * Public, so the reference is null until something allocates it. Because it is public, any
     * class can still overwrite individual colour entries.
     */
    public static int[] palette;
    private static int[][] paletteRamps;
    /**
     * Public two-level String array. Slots and rows start null, so a lookup can yield null even
     * when the indexes are in range.
     */
    public static String[][] strings;
    static int[][] achievementData;
    private static int[][] unlockData;
    /**
     * Public byte array with signed elements. Values above 127 must be masked with & 0xFF when
     * they are read back as unsigned.
     */
    public static byte[] saveData;
}
