import javax.microedition.lcdui.Graphics;

/**
 * The battle engine: the match-three board, the two combatants, their timed effects, and the
 * battle life cycle that GameCore drives (load, play, menu, results).
 */
public final class Battle
{
	// Board
	public static int rows = 8;
	public static int cols = 8;
	public static int[][] tileGrid = new int[8][8];
	public static int cursorRow;
	public static int cursorCol;
	public static int[][] neighborOffsets = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
	public static int[] tmpRow = new int[8];
	public static int selectedIndex;
	public static int bestMode;
	public static int dirtyFlags;
	public static int flags;

	// Combatants
	public static int activePlayer;
	public static int otherPlayer = 1;
	public static int[][] playerStats = new int[2][32];
	public static int[][] baseStats = new int[2][32];
	public static int[] gold = new int[2];
	public static int[] capacity = new int[2];
	public static int[] usedAmount = new int[2];
	public static int[] moveBonus = new int[2];
	public static boolean[] doneFlags = new boolean[2];
	public static int[][] equipped = new int[2][6];
	public static int[][] slotItems = new int[2][5];
	public static int[][] slotCounts = new int[2][5];
	public static int[][] tileKinds = new int[2][10];
	public static int[] statValues = new int[10];
	public static int[] hitPoints = new int[2];
	public static int[][] unitSlots = new int[2][5];
	public static int[] partyStats = new int[2];
	public static boolean doubled;

	// Life cycle and results
	public static int boardType;
	public static int battleMode;
	public static int scorePlayer;
	public static int scoreEnemy;
	public static int[] earnedCounts = new int[10];
	public static int[][] containers = new int[1][3];
	public static int currentContainer;

	// Per-combatant display record read through GameCore.players
	public int level;
	public int count;

	public static int countItem(int kind) { return 0; }
	public static void setTile(int r, int c, int kind) { }
	public static void removeTile(int r, int c) { }
	public static void placeTile(int r, int c, int k, byte d) { }
	public static void refreshTiles() { }
	public static byte getTileData(int kind) { return 0; }
	public static int getTileMask(int kind) { return 0; }
	public static boolean isCollectible(int kind) { return false; }
	public static boolean isLockedTile(int kind) { return false; }

	public static int addEffect(int p, int kind, int turns, short[] text) { return 0; }
	public static int addEffectFlagged(int p, int kind, int turns, short[] text, boolean f) { return 0; }
	public static void setEffectValue(int p, int slot, int v) { }
	public static boolean hasFlag(int p, int f) { return false; }
	public static boolean hasSkill(int p, int a, int b, int c) { return false; }
	public static int getCharge(int p) { return 0; }
	public static void resetCharge(int p) { }
	public static void markKnown(int p, int kind) { }
	public static boolean isBlockedFor(int p, int item) { return false; }

	public static void applyChange(int p, int amount, boolean b) { }
	public static void addPoints(int p, int n) { }
	public static void addStat(int p, int stat, int d) { }
	public static void raiseStat(int p, int s, int v) { }
	public static void restore(int p, int v) { }
	public static int healBonus(int p, int v) { return v; }
	public static void endTurn(int p) { }
	public static void showItemUse(int p, int item, int amount, boolean doubled) { }
	public static void showAmount(int v) { }
	public static void refresh() { }
	public static void removeItem(int item) { }

	public static void setDifficulty(int code, int param) { }
	public static void createSprites() { }
	public static void prepare() { }
	public static void processEvent() { }
	public static void update() { }
	public static void render(Graphics g) { }
	public static void enterMenu() { }
	public static void nextPhase() { }
	public static void endTopic() { }
	public static void resetBoard() { }
	public static void setPlayback(boolean b) { }
	public static void stopPlayback(boolean b) { }
	public static void releaseResources() { }
	public static void cleanupBattle() { }
	public static void drawEntry(Graphics g, int id, int mode, int x, int y, int w) { }
}
