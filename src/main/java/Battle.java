import javax.microedition.lcdui.Graphics;

/**
 * The battle engine: the match-three board, the two combatants, their timed effects, and the
 * battle life cycle that GameCore drives (load, play, menu, results).
 *
 * Combatant 0 is the hero, 1 the enemy; activePlayer is the one whose turn it is and otherPlayer
 * the opponent. Tile kinds: -1 empty, 0..4 the five mana colors (mana[p][kind] is that
 * color's mana, manaCap[p][kind] its cap), 8 gold coin, 9 skull, 10 big skull (worth 5 and
 * clears its 3x3 block), 12..17 wildcards (match any color and multiply the run by 2..7), 18 a
 * blocked cell that never moves. HP is hp[p] of maxHp[p]. Each combatant has ten
 * effect slots: effectKinds[p][slot] is the effect kind (0 = free), with a turn count, up to five
 * values (setEffectValue appends them in order) and a label.
 *
 * A move or a spell clears runs of three or more; mana runs fill mana, skull runs queue damage
 * on the opponent, gold runs add gold. Runs of four or more, and a fifth cascade, give another
 * turn; runs of five leave a wildcard. Queued damage is settled once the board is still (block
 * chance against defense, mana shields), then the turn passes.
 *
 * battleMode 1..6 are the mini-games, played by the hero alone on the same board with their own
 * tiles, goal and move limit (setUpMode, applyModeRun, checkMode): 1 hammers (every run leaves
 * hammers, kind 7, and hammer runs wear the goal down), 2 treasure (coins, bags and chests are
 * collected while every second move blocks a row), 4 units (each waits for its gem on its cell),
 * 5 fill (vertical runs down to the bottom row fill a band there), 6 clear (so many cells must
 * each be part of a run once).
 * Runs of four and five give moves back.
 */
public final class Battle {
	// Phases of a battle, held in phase (ItemEffects reads 10, the spell list)
	static final int PH_IDLE = 0;
	static final int PH_TURN = 2;
	static final int PH_INPUT = 3;
	static final int PH_COMPUTER = 4;
	static final int PH_RESOLVE = 6;
	static final int PH_FALL = 7;
	static final int PH_SETTLE = 8;
	static final int PH_SHUFFLE = 9;
	static final int PH_SPELLS = 10;
	static final int PH_TARGET = 11;
	static final int PH_WON = 14;
	static final int PH_LOST = 15;

	// Key masks (standard, alternate), as GameCore's key table maps them
	private static final long UP = 131076L, UP_ALT = 131136L;
	private static final long DOWN = 262400L, DOWN_ALT = 262160L;
	private static final long LEFT = 32784L, LEFT_ALT = 32772L;
	private static final long RIGHT = 65600L, RIGHT_ALT = 65792L;
	private static final long FIRE = 16416L;
	private static final long SOFT_LEFT = 4096L;
	private static final long SELECT = 20512L;
	private static final long BACK = 8192L;
	private static final long INFO = 2L;

	// New tiles: kind and weight; a drawn 11 is replaced by a wildcard from the second table
	private static final byte[] DROP_KINDS = { 0, 3, 2, 1, 4, 9, 10, 8, 11 };
	private static final byte[] DROP_WEIGHTS = { 14, 14, 14, 14, 14, 14, 1, 14, 1 };
	private static final byte[] WILD_KINDS = { 12, 13, 14, 15, 16, 17 };
	private static final byte[] WILD_WEIGHTS = { 7, 6, 5, 4, 3, 2 };
	private static final int[] GEM_COLORS = { 0xE02828, 0xF0D028, 0x2868F0, 0x28C048, 0xA848C8 };
	// Mini-game tiles and their weights, per mode 1..6 (none for 3); mode 5's band width per level
	private static final byte[][] MODE_KINDS = { null, { 0, 3, 2, 1, 4, 5 }, { 19, 20, 21, 22, 23 },
			null, { 31, 34, 33, 32, 35 }, { 24, 25, 26, 27, 28 }, { 0, 3, 2, 1, 4, 5, 6 } };
	private static final byte[][] MODE_WEIGHTS = { null, { 10, 10, 10, 10, 10, 10 }, { 60, 48, 36, 3, 1 },
			null, { 25, 25, 25, 25, 20 }, { 20, 20, 20, 20, 20 }, { 20, 20, 20, 20, 20, 20, 20 } };
	private static final byte[] BAND = { 2, 4, 4, 6, 8 };
	/** Colors of kinds 5..7, then of 19..35: coins, bag, chest, five tiles, none (29, 30), unit gems, stone. */
	private static final int[] MODE_COLORS = { 0x9A6A40, 0x30B0B0, 0x40E0E0, 0xB87333, 0xC8C8C8, 0xFFD700,
			0x60A040, 0x8A5A2A, 0xE02828, 0xF0D028, 0x2868F0, 0x28C048, 0xA848C8, 0, 0, 0xE02828,
			0x2868F0, 0xF0D028, 0x28C048, 0x707070 };
	/** The tile a mini-game's panel shows its goal with. */
	private static final byte[] GOAL_ICONS = { 0, 7, 19, 0, 31, 18, 0 };
	private static final int VISITED = 0x46627E;
	// Row and column steps for up, down, left, right
	private static final int[] STEP_ROW = { -1, 1, 0, 0 };
	private static final int[] STEP_COL = { 0, 0, -1, 1 };

	// Screen layout: 8x8 cells of 14 pixels below the 24-pixel panels, a message line above the
	// soft keys
	private static final int CELL = 14;
	private static final int BOARD_X = 8;
	private static final int BOARD_Y = 24;
	private static final int MESSAGE_Y = 136;
	private static final int BACKGROUND = 1380365;

	// Board
	public static int rows = 8;
	public static int cols = 8;
	public static int[][] tileGrid = new int[8][8];
	public static int cursorRow;
	public static int cursorCol;
	/** The 3x3 block around a cell, centre included. */
	public static int[][] neighborOffsets = { { -1, -1 }, { -1, 0 }, { -1, 1 }, { 0, -1 }, { 0, 0 }, { 0, 1 }, { 1, -1 }, { 1, 0 }, { 1, 1 } };
	/** Scratch row ItemEffects.getManaCosts returns the five mana costs in. */
	public static int[] tmpRow = new int[5];
	/** The battle phase (PH_*). */
	public static int phase;
	/** Bit of the most common color, left by ItemEffects.getCastChance for spells 22 and 104. */
	public static int bestMode;
	/** Bit 1 and 2: combatant 0 or 1 changed and its panel must be drawn again. */
	public static int dirtyFlags;
	/** -1 asks for a full redraw. */
	public static int flags;

	// Combatants
	public static int activePlayer;
	public static int otherPlayer = 1;
	public static int[][] mana = new int[2][5];
	public static int[][] manaCap = new int[2][5];
	/** Gold collected in this battle; the hero's is paid out with the reward. */
	public static int[] gold = new int[2];
	public static int[] maxHp = new int[2];
	public static int[] hp = new int[2];
	/** Turns still to be played in a row before the turn passes. */
	public static int[] moveBonus = new int[2];
	/** Set when a combatant earned another turn after the current move. */
	public static boolean[] doneFlags = new boolean[2];
	public static int[][] equipped = new int[2][6];
	/** Active spells and their cooldowns (turns to wait before casting again). */
	public static int[][] spells = new int[2][5];
	public static int[][] spellCooldowns = new int[2][5];
	/** Effect kind per effect slot; 0 is a free slot. */
	public static int[][] effectKinds = new int[2][10];
	/** Item gauge ItemData.isAvailable measures items against; gold runs fill it. */
	public static int[] statValues = new int[2];
	/** HP as shown; kept equal to hp. */
	public static int[] hitPoints = new int[2];
	/** The spells each side brought, whose texts GameCore loads and frees. */
	public static int[][] unitSlots = new int[2][5];
	/** Level of each combatant; levels[1] is the base of the gold reward. */
	public static int[] levels = new int[2];
	public static boolean doubled;

	// Life cycle and results
	public static int boardType;
	public static int battleMode;
	/** Gold and experience earned, shown on the result screens. */
	public static int goldWon;
	public static int experienceWon;
	public static int[] earnedCounts = new int[10];
	public static int[][] containers = new int[1][3];
	public static int currentContainer;

	// Mini-games: the level (1..5), what is left of the goal and its size, the moves made and
	// allowed. Mode 2 keeps its gold in gold[0] and its loot in containers[0][1] (resources) and
	// [2] (items).
	static int modeLevel;
	static int goalLeft;
	static int goalTotal;
	static int movesUsed;
	static int moveLimit;
	/** Mode 4: the gem each unit waits for, negative once it has come. */
	static int[] unitWant = new int[6];
	/** Mode 6: the cells that were part of a run. */
	static boolean[][] visited = new boolean[8][8];

	// The battle menu's top choice, read through GameCore.players[0] (above 1: the enemy side); never set
	public int level;
	public int count;

	// Effect slots
	static int[][] effectTurns = new int[2][10];
	static int[][][] effectValues = new int[2][10][5];
	static int[][] effectValueCount = new int[2][10];
	static short[][][] effectLabels = new short[2][10][];

	// Combat values set up from GameState and BattleController
	static int[] pendingDamage = new int[2];
	static int[][] manaBonus = new int[2][5];
	static int[][] manaWeight = new int[2][5];
	static int[] attackBase = new int[2];
	static int[] defenseBase = new int[2];
	static int[] goldBonus = new int[2];

	// Runs found by findMatches, then single cells blown up by big skulls
	static int runCount;
	static int[] runKind = new int[128];
	static int[] runValue = new int[128];
	static int[] runMult = new int[128];
	static int[] runRow = new int[128];
	static int[] runCol = new int[128];
	static int[] runLength = new int[128];
	static boolean[] runVertical = new boolean[128];
	private static boolean[][] marked = new boolean[8][8];

	// Play state
	static int chain;
	static int turnCount;
	static int wait;
	static int selectedRow = -1;
	static int selectedCol = -1;
	static int computerRow1, computerCol1, computerRow2, computerCol2;
	static int spellRow;
	private static int refusedRow = -1, refusedCol = -1, refusedTimer;
	private static int[][] flashTimers = new int[8][8];
	private static String message;
	private static int messageColor;
	private static int messageTimer;
	private static boolean textsLoaded;

	// ---- Board ----

	public static int countItem(int kind) {
		int n = 0;
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				if (tileGrid[r][c] == kind) n++;
		return n;
	}

	public static void setTile(int r, int c, int kind) {
		if (inBoard(r, c)) {
			tileGrid[r][c] = kind;
			flashTimers[r][c] = 3;
		}
	}

	public static void removeTile(int r, int c) {
		if (inBoard(r, c)) tileGrid[r][c] = -1;
	}

	/** Marks a tile that a spell just turned into another kind, so it is drawn flashing. */
	public static void placeTile(int r, int c, int k, byte d) {
		if (inBoard(r, c)) flashTimers[r][c] = 3 * k;
	}

	/** Lets tiles fall into the gaps and fills the gaps that no blocked cell covers. */
	public static void refreshTiles() {
		for (int c = 0; c < cols; c++) {
			for (int r = rows - 1; r >= 0; r--) {
				if (tileGrid[r][c] != -1) continue;
				for (int above = r - 1; above >= 0 && tileGrid[above][c] != 18; above--) {
					if (tileGrid[above][c] != -1) {
						tileGrid[r][c] = tileGrid[above][c];
						tileGrid[above][c] = -1;
						break;
					}
				}
			}
			for (int r = 0; r < rows && tileGrid[r][c] != 18; r++)
				if (tileGrid[r][c] == -1) tileGrid[r][c] = newTile(r, c);
		}
		flags = -1;
	}

	/** Color index of a kind, kept with a tile that changes kind. */
	public static byte getTileData(int kind) {
		return (byte) kind;
	}

	/** One bit per kind: colors 0..4 bits 0..4, gold 5, skull 6, big skull 7, wildcards 8..13. */
	public static int getTileMask(int kind) {
		if (isCollectible(kind)) return 1 << kind;
		if (kind >= 8 && kind <= 10) return 32 << (kind - 8);
		return isWild(kind) ? 256 << (kind - 12) : 0;
	}

	/** Mana tiles, whose kind is also a mana index. */
	public static boolean isCollectible(int kind) {
		return kind >= 0 && kind <= 4;
	}

	public static boolean isLockedTile(int kind) {
		return kind == 18;
	}

	static boolean inBoard(int r, int c) {
		return r >= 0 && r < rows && c >= 0 && c < cols;
	}

	private static boolean isWild(int kind) {
		return kind >= 12 && kind <= 17;
	}

	private static boolean isSkull(int kind) {
		return kind == 9 || kind == 10;
	}

	/** Kinds whose runs become damage. */
	private static boolean isDamageKind(int kind) {
		return kind == 7 || kind == 9 || kind == 10;
	}

	private static int random(int n) {
		return (GameCore.random.nextInt() & 0x7fffffff) % n;
	}

	private static int pickWeighted(byte[] kinds, byte[] weights) {
		int total = 0;
		for (int i = 0; i < weights.length; i++) total += weights[i];
		int roll = 1 + random(total);
		for (int i = 0; i < kinds.length; i++)
			if ((roll -= weights[i]) <= 0) return kinds[i];
		return kinds[0];
	}

	static int pickGem() {
		if (battleMode > 0) return pickWeighted(MODE_KINDS[battleMode], MODE_WEIGHTS[battleMode]);
		int kind = pickWeighted(DROP_KINDS, DROP_WEIGHTS);
		return kind == 11 ? pickWeighted(WILD_KINDS, WILD_WEIGHTS) : kind;
	}

	/** A new tile for r, c: never the gem a mode-4 unit waits for on its cell. */
	private static int newTile(int r, int c) {
		int u = unitAt(r, c);
		int kind = pickGem();
		while (u >= 0 && kind == unitWant[u]) kind = pickGem();
		return kind;
	}

	/** Whether kind k can extend a run whose first non-wildcard kind is base (-1 = none yet). */
	private static boolean joins(int base, int k) {
		if (k < 0 || k == 11 || k == 18) return false;
		if (base == -1) return isWild(k) || isCollectible(k);
		if (isWild(k)) return isCollectible(base);
		return k == base || isSkull(base) && isSkull(k);
	}

	/**
	 * Records every horizontal and vertical run of three or more in the run arrays and returns
	 * how many there are. A run ending on a wildcard may share it with the next run.
	 */
	static int findMatches() {
		runCount = 0;
		for (int r = 0; r < rows; r++) scanLine(r, 0, 0, 1, cols);
		for (int c = 0; c < cols; c++) scanLine(0, c, 1, 0, rows);
		return runCount;
	}

	private static void scanLine(int r0, int c0, int dr, int dc, int n) {
		int i = 0;
		while (i < n - 2) {
			int first = tileGrid[r0 + dr * i][c0 + dc * i];
			int base = isWild(first) ? -1 : first;
			int end = i + 1;
			// Colors and wildcards join each other, skulls each other, other kinds only themselves
			if (first >= 0 && first != 11 && first != 18) {
				while (end < n && joins(base, tileGrid[r0 + dr * end][c0 + dc * end])) {
					if (base == -1 && !isWild(tileGrid[r0 + dr * end][c0 + dc * end]))
						base = tileGrid[r0 + dr * end][c0 + dc * end];
					end++;
				}
			}
			if (end - i < 3) {
				i++;
				continue;
			}
			addRun(r0 + dr * i, c0 + dc * i, dr == 1, end - i);
			i = isWild(tileGrid[r0 + dr * (end - 1)][c0 + dc * (end - 1)]) ? end - 1 : end;
		}
	}

	/** Value: big skull 5, wildcard 0, others 1 per tile; the wildcards multiply it. */
	private static void addRun(int r, int c, boolean vertical, int length) {
		int kind = tileGrid[r][c];
		int value = 0;
		int mult = 1;
		for (int i = 0; i < length; i++) {
			int k = vertical ? tileGrid[r + i][c] : tileGrid[r][c + i];
			value += tileValue(k);
			if (isWild(k)) mult *= k - 10;
			else kind = k;
		}
		runKind[runCount] = kind;
		runValue[runCount] = value;
		runMult[runCount] = mult;
		runRow[runCount] = r;
		runCol[runCount] = c;
		runLength[runCount] = length;
		runVertical[runCount] = vertical;
		runCount++;
	}

	private static int tileValue(int kind) {
		return kind == 10 ? 5 : isWild(kind) ? 0 : 1;
	}

	/**
	 * Clears the runs on the board and applies them for the active player. Returns false when
	 * there was nothing to clear.
	 */
	static boolean clearMatches() {
		int found = findMatches();
		if (found == 0) return false;
		chain++;
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++) marked[r][c] = false;
		for (int e = 0; e < found; e++)
			for (int i = 0; i < runLength[e]; i++)
				marked[runRow[e] + (runVertical[e] ? i : 0)][runCol[e] + (runVertical[e] ? 0 : i)] = true;
		// runCount grows while big skulls add the cells around them
		for (int e = 0; e < runCount; e++)
			for (int i = 0; i < runLength[e]; i++)
				clearCell(runRow[e] + (runVertical[e] ? i : 0), runCol[e] + (runVertical[e] ? 0 : i));
		if (battleMode != 0) {
			for (int e = 0; e < runCount; e++) applyModeRun(e);
			if (chain == 5) modeBonus();
			flags = -1;
			return true;
		}
		for (int e = 0; e < runCount; e++) applyRun(e);
		for (int e = 0; e < found; e++) {
			if (runLength[e] >= 5) {
				int half = runLength[e] / 2;
				tileGrid[runRow[e] + (runVertical[e] ? half : 0)][runCol[e] + (runVertical[e] ? 0 : half)] = pickWeighted(WILD_KINDS, WILD_WEIGHTS);
			}
		}
		if (chain == 5) {
			// A fifth cascade in one move leaves a wildcard and gives another turn
			doneFlags[activePlayer] = true;
			tileGrid[runRow[0]][runCol[0]] = pickWeighted(WILD_KINDS, WILD_WEIGHTS);
		}
		flags = -1;
		return true;
	}

	private static void clearCell(int r, int c) {
		int kind = tileGrid[r][c];
		tileGrid[r][c] = -1;
		if (kind != 10) return;
		for (int i = 0; i < 9; i++) {
			int nr = r + neighborOffsets[i][0];
			int nc = c + neighborOffsets[i][1];
			if (isMovable(nr, nc) && !marked[nr][nc]) {
				marked[nr][nc] = true;
				addRun(nr, nc, false, 1);
			}
		}
	}

	/** Applies one cleared run (or blown-up cell) for the active player. */
	private static void applyRun(int e) {
		int p = activePlayer;
		int kind = runKind[e];
		int value = runValue[e];
		if (runLength[e] > 2) {
			if (isSkull(kind)) value += attackPower(p);
			else if (kind == 8) value += goldBonus[p];
			else if (isCollectible(kind)) value += manaBonus[p][kind];
		}
		for (int s = 0; s < 10; s++) {
			switch (effectKinds[p][s]) {
			case 9:
				value = scaleRun(p, s, kind, value);
				break;
			case 17:
			case 18:
				// Matching skulls breaks these
				if (isDamageKind(kind)) removeEffect(p, s);
				break;
			}
		}
		if (runLength[e] >= 4) doneFlags[p] = true;
		value *= runMult[e] > 0 ? runMult[e] : 1;
		if (isCollectible(kind)) {
			addMana(p, kind, value);
			say("+" + value, GEM_COLORS[kind]);
		} else if (isDamageKind(kind)) {
			for (int s = 0; s < 10; s++) {
				if (effectKinds[p][s] == 20) {
					int heal = value * effectValue(p, s, 0) / 100 + effectValue(p, s, 1);
					if (heal > 0) addHp(p, heal);
				}
			}
			pendingDamage[1 - p] += value;
			say("-" + pendingDamage[1 - p], 0xFF4040);
		} else if (kind == 8) {
			gold[p] += value;
			statValues[p] += value;
			say("+" + value, 0xE0A020);
		}
	}

	/** Applies one cleared run of a mini-game; the cells of all runs are already empty. */
	private static void applyModeRun(int e) {
		int kind = runKind[e];
		int length = runLength[e];
		int value = runValue[e];
		if (battleMode != 2 && length >= 4) giveMoves(length == 4 ? 1 : 2);
		switch (battleMode) {
		case 1: {
			// A hammer run wears the goal down; every run leaves one to three hammers in its middle
			if (kind == 7) goalLeft = goalLeft > value ? goalLeft - value : 0;
			int half = (length - 1) / 2;
			placeInRun(e, half, 7);
			if (length >= 4) placeInRun(e, half + 1, 7);
			if (length >= 5) placeInRun(e, half - 1, 7);
			break;
		}
		case 2:
			// Coins are worth 1, 3 and 5; every three bags or chests are a resource or an item of
			// the loot. A run of four leaves a bag, a longer one a chest.
			if (kind >= 19 && kind <= 21) gold[0] += value * (2 * (kind - 19) + 1);
			else if (kind == 22 || kind == 23) containers[0][kind - 21] += value / 3;
			if (length >= 4) placeInRun(e, length / 2, length == 4 ? 22 : 23);
			break;
		case 5:
			// A vertical run down to the bottom row fills its lowest cell there
			if (runVertical[e] && runRow[e] + length == rows) {
				tileGrid[rows - 1][runCol[e]] = 18;
				goalLeft--;
			}
			break;
		case 6:
			for (int i = 0; i < length; i++) {
				int r = runRow[e] + (runVertical[e] ? i : 0);
				int c = runCol[e] + (runVertical[e] ? 0 : i);
				if (!visited[r][c]) {
					visited[r][c] = true;
					if (goalLeft > 0) goalLeft--;
				}
			}
			break;
		}
	}

	private static void placeInRun(int e, int i, int kind) {
		setTile(runRow[e] + (runVertical[e] ? i : 0), runCol[e] + (runVertical[e] ? 0 : i), kind);
	}

	/** A fifth cascade in one move: nine hammers, two chests or five moves back. */
	private static void modeBonus() {
		switch (battleMode) {
		case 1:
			for (int i = 0; i < 9; i++) placeRandom(7, 7, 7);
			break;
		case 2:
			placeRandom(22, 23, 23);
			placeRandom(22, 23, 23);
			break;
		default:
			giveMoves(5);
			break;
		}
	}

	/** Turns a random cell that is not blocked and holds neither kind a nor kind b into kind. */
	private static void placeRandom(int a, int b, int kind) {
		int total = rows * cols;
		int start = random(total);
		for (int i = 0; i < total; i++) {
			int r = (start + i) % total / cols;
			int c = (start + i) % total % cols;
			if (tileGrid[r][c] != a && tileGrid[r][c] != b && tileGrid[r][c] != 18) {
				setTile(r, c, kind);
				return;
			}
		}
	}

	private static void giveMoves(int n) {
		movesUsed = movesUsed > n ? movesUsed - n : 0;
	}

	/** Effect kind 9: values percent, bonus and a kind mask change what a run is worth. */
	private static int scaleRun(int p, int s, int kind, int value) {
		int percent = effectValue(p, s, 0);
		int bonus = effectValue(p, s, 1);
		int mask = effectValue(p, s, 2);
		int old = value;
		if ((mask == -1 || (mask & getTileMask(kind)) != 0) && isCollectible(kind))
			value = value * percent / 100 + bonus;
		else if (mask == 63 && (isCollectible(kind) || kind == 8))
			value = value * percent / 100 + bonus;
		if (old > 0 && value <= 0) value = 1;
		return value;
	}

	/** Cells that can be swapped: not empty, not blocked, in modes 4 and 5 not on the bottom row. */
	private static boolean isMovable(int r, int c) {
		return inBoard(r, c) && tileGrid[r][c] != -1 && tileGrid[r][c] != 18
				&& (r < rows - 1 || battleMode != 4 && battleMode != 5);
	}

	private static void swapCells(int r1, int c1, int r2, int c2) {
		int t = tileGrid[r1][c1];
		tileGrid[r1][c1] = tileGrid[r2][c2];
		tileGrid[r2][c2] = t;
	}

	/**
	 * Swaps two orthogonally adjacent tiles if that makes a match. Any other swap is refused and
	 * leaves the board as it was.
	 */
	static boolean trySwap(int r1, int c1, int r2, int c2) {
		int d = (r1 - r2) * (r1 - r2) + (c1 - c2) * (c1 - c2);
		if (d != 1 || !isMovable(r1, c1) || !isMovable(r2, c2)) return false;
		swapCells(r1, c1, r2, c2);
		if (findMatches() > 0) return true;
		swapCells(r1, c1, r2, c2);
		return false;
	}

	static boolean hasPossibleMove() {
		return findBestMove(-1) >= 0;
	}

	/**
	 * Tries every swap with the right and lower neighbour and keeps the one scoring best for
	 * player p (p = -1 only looks for any legal swap). Returns its score, or -1 when no swap
	 * makes a match. The board is left unchanged.
	 */
	static int findBestMove(int p) {
		int best = -1;
		int noise = 0;
		if (p == 1 && GameState.currentSlot >= 0 && GameState.currentSlot < GameState.steps.length)
			noise = 3 - GameState.steps[GameState.currentSlot];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				for (int dir = 0; dir < 2; dir++) {
					int r2 = r + dir;
					int c2 = c + 1 - dir;
					if (!isMovable(r, c) || !isMovable(r2, c2)) continue;
					swapCells(r, c, r2, c2);
					int n = findMatches();
					swapCells(r, c, r2, c2);
					if (n == 0) continue;
					if (p < 0) {
						computerRow1 = r;
						computerCol1 = c;
						computerRow2 = r2;
						computerCol2 = c2;
						return 0;
					}
					int score = 0;
					for (int e = 0; e < n; e++) score += scoreRun(p, e);
					if (noise > 0) score += random(noise * 200 + 1) - noise * 100;
					if (score < 0) score = 0;
					if (score > best || score == best && random(2) == 1) {
						best = score;
						computerRow1 = r;
						computerCol1 = c;
						computerRow2 = r2;
						computerCol2 = c2;
					}
				}
			}
		}
		return best;
	}

	/** Skulls weigh 300, a color its share of p's spell costs, others 100; long runs add more. */
	private static int scoreRun(int p, int e) {
		int score = runValue[e] * runMult[e];
		int kind = runKind[e];
		if (isDamageKind(kind)) score *= 300;
		else if (isCollectible(kind)) score *= manaWeight[p][kind];
		else score *= 100;
		if (runLength[e] >= 5) score += 10000;
		else if (runLength[e] >= 4) score += 5000;
		return score;
	}

	/** Fills the board until it holds no ready-made run and at least one legal swap. */
	static void dealBoard() {
		do {
			for (int r = 0; r < rows; r++)
				for (int c = 0; c < cols; c++)
					if (tileGrid[r][c] != 18) tileGrid[r][c] = -1;
			int n;
			do {
				for (int r = 0; r < rows; r++)
					for (int c = 0; c < cols; c++)
						if (tileGrid[r][c] == -1) tileGrid[r][c] = newTile(r, c);
				n = findMatches();
				// The inner cells of each run are drawn again
				for (int e = 0; e < n; e++)
					for (int i = 1; i < runLength[e] - 1; i++)
						tileGrid[runRow[e] + (runVertical[e] ? i : 0)][runCol[e] + (runVertical[e] ? 0 : i)] = -1;
			} while (n > 0);
		} while (!hasPossibleMove());
		flags = -1;
	}

	// ---- Effects ----

	public static int addEffect(int p, int kind, int turns, short[] text) {
		return addEffectFlagged(p, kind, turns, text, false);
	}

	/**
	 * Puts an effect in p's first free slot and returns the slot, or -1 when it is refused: kind
	 * 14 keeps out kinds 5 and 34, and an effect with the same kind and label replaces the old
	 * one only if it is locked, permanent or lasts longer.
	 */
	public static int addEffectFlagged(int p, int kind, int turns, short[] text, boolean f) {
		for (int s = 0; s < 10; s++)
			if (effectKinds[p][s] == 14 && (kind == 5 || kind == 34)) return -1;
		for (int s = 0; s < 10; s++) {
			if (effectKinds[p][s] == kind && sameText(effectLabels[p][s], text)) {
				if (turns != 0 && !f && turns <= effectTurns[p][s]) return -1;
				removeEffect(p, s);
				break;
			}
		}
		for (int s = 0; s < 10; s++) {
			if (effectKinds[p][s] == 0) {
				effectKinds[p][s] = kind;
				effectTurns[p][s] = turns;
				effectLabels[p][s] = text;
				effectValueCount[p][s] = 0;
				dirtyFlags |= p == 0 ? 1 : 2;
				return s;
			}
		}
		return -1;
	}

	private static boolean sameText(short[] a, short[] b) {
		if (a == b) return true;
		if (a == null || b == null || a.length != b.length) return false;
		for (int i = 0; i < a.length; i++)
			if (a[i] != b[i]) return false;
		return true;
	}

	static void removeEffect(int p, int s) {
		effectKinds[p][s] = 0;
		effectTurns[p][s] = 0;
		effectLabels[p][s] = null;
		effectValueCount[p][s] = 0;
		dirtyFlags |= p == 0 ? 1 : 2;
	}

	/** Appends the next value of the effect in slot; a refused effect (-1) takes none. */
	public static void setEffectValue(int p, int slot, int v) {
		if (slot < 0 || effectValueCount[p][slot] >= 5) return;
		effectValues[p][slot][effectValueCount[p][slot]++] = v;
	}

	static int effectValue(int p, int s, int i) {
		return i < effectValueCount[p][s] ? effectValues[p][s][i] : 0;
	}

	public static boolean hasEffect(int p, int f) {
		for (int s = 0; s < 10; s++)
			if (effectKinds[p][s] == f) return true;
		return false;
	}

	/** Whether p has an effect of kind a whose value number b is c. */
	public static boolean hasEffectValue(int p, int a, int b, int c) {
		for (int s = 0; s < 10; s++)
			if (effectKinds[p][s] == a && effectValue(p, s, b) == c) return true;
		return false;
	}

	/**
	 * Defense: the base plus kinds 6 and 34 (percent, flat) and kind 23 (flat), 0..100. It is
	 * the percentage of a hit a successful block stops.
	 */
	public static int getDefense(int p) {
		int value = defenseBase[p];
		for (int s = 0; s < 10; s++) {
			switch (effectKinds[p][s]) {
			case 6:
			case 34:
				value += value * effectValue(p, s, 0) / 100 + effectValue(p, s, 1);
				break;
			case 23:
				value += effectValue(p, s, 0);
				break;
			}
		}
		return value < 0 ? 0 : value > 100 ? 100 : value;
	}

	/** Spends p's defense: the base and the kind-6 effects go. */
	public static void spendDefense(int p) {
		defenseBase[p] = 0;
		removeEffects(p, 6);
	}

	/** Removes every effect of that kind from p. */
	public static void removeEffects(int p, int kind) {
		for (int s = 0; s < 10; s++)
			if (effectKinds[p][s] == kind) removeEffect(p, s);
	}

	/** True when p lacks the mana for the spell. */
	public static boolean lacksManaFor(int p, int item) {
		int[] cost = ItemEffects.getManaCosts(item);
		for (int k = 0; k < 5; k++)
			if (cost[k] > mana[p][k]) return true;
		return false;
	}

	/** Kind 8 (percent, flat) effects: how much they add to an amount p deals. */
	public static int damageBonus(int p, int v) {
		int bonus = 0;
		for (int s = 0; s < 10; s++)
			if (effectKinds[p][s] == 8)
				bonus += v * effectValue(p, s, 0) / 100 + effectValue(p, s, 1);
		return bonus;
	}

	private static int attackPower(int p) {
		int value = attackBase[p] + damageBonus(p, attackBase[p]);
		return value < 0 ? 0 : value;
	}

	/** 50 percent, or the last kind-12 effect's value, at most 75. */
	private static int blockChance(int p) {
		int chance = 50;
		for (int s = 0; s < 10; s++)
			if (effectKinds[p][s] == 12) chance = effectValue(p, s, 0);
		return chance > 75 ? 75 : chance;
	}

	/** Every timed effect loses a turn when the turn passes; permanent ones (0) stay. */
	private static void tickEffects() {
		for (int p = 0; p < 2; p++)
			for (int s = 0; s < 10; s++)
				if (effectKinds[p][s] != 0 && effectTurns[p][s] > 0 && --effectTurns[p][s] == 0)
					removeEffect(p, s);
	}

	/** Effects acting when p's turn starts. Returns true when p is stunned (kind 5). */
	static boolean applyTurnEffects(int p) {
		boolean stunned = false;
		for (int s = 0; s < 10; s++) {
			switch (effectKinds[p][s]) {
			case 4:
			case 18:
				// Damage over time: flat plus a percentage of p's maximum HP
				dealDamage(p, effectValue(p, s, 0) + maxHp[p] * effectValue(p, s, 1) / 100);
				break;
			case 5:
				stunned = true;
				break;
			case 10: {
				// Mana shield upkeep: drains its color, ends when the color is empty
				int color = effectValue(p, s, 1);
				int drain = effectValue(p, s, 4);
				if (drain > 0 && color >= 0 && color < 5) {
					addMana(p, color, -drain);
					if (mana[p][color] == 0) removeEffect(p, s);
				}
				break;
			}
			case 15: {
				int target = effectValue(p, s, 0) & 1;
				for (int k = 0; k < 5; k++) mana[target][k] -= mana[target][k] / 2;
				removeEffect(p, s);
				break;
			}
			case 22:
				dealDamage(1 - p, countItem(9) + countItem(10));
				break;
			case 23:
				effectValues[p][s][0] = 1 + random(100);
				if (effectValueCount[p][s] == 0) effectValueCount[p][s] = 1;
				break;
			}
		}
		return stunned;
	}

	// ---- Damage and healing ----

	/** Damage to p: at once, or queued until the board is still. */
	public static void damage(int p, int amount, boolean now) {
		if (amount <= 0) return;
		if (now) dealDamage(p, amount);
		else pendingDamage[p] += amount;
	}

	/** Heals p, up to the maximum HP. */
	public static void addHp(int p, int n) {
		if (n <= 0) return;
		hp[p] += n;
		if (hp[p] > maxHp[p]) hp[p] = maxHp[p];
		hitPoints[p] = hp[p];
		dirtyFlags |= p == 0 ? 1 : 2;
	}

	/** Adds to one mana color, kept between 0 and its cap. */
	public static void addMana(int p, int stat, int d) {
		if (stat < 0 || stat >= 5) return;
		mana[p][stat] += d;
		if (mana[p][stat] > manaCap[p][stat]) mana[p][stat] = manaCap[p][stat];
		if (mana[p][stat] < 0) mana[p][stat] = 0;
		dirtyFlags |= p == 0 ? 1 : 2;
	}

	/** A potion's mana: may go past the cap, which then rises with it. */
	public static void raiseMana(int p, int s, int v) {
		if (s < 0 || s >= 5) return;
		mana[p][s] += v;
		if (mana[p][s] > manaCap[p][s]) manaCap[p][s] = mana[p][s];
		dirtyFlags |= p == 0 ? 1 : 2;
	}

	/** A healing item. */
	public static void restore(int p, int v) {
		addHp(p, v);
	}

	/** The item used ends the turn: no further turn is earned. */
	public static void endTurn(int p) {
		doneFlags[p] = false;
	}

	public static void showItemUse(int p, int item, int amount, boolean doubled) {
		if (amount > 0) say((doubled ? "x2 " : "") + amount, p == 0 ? 0xFFFFFF : 0xFF4040);
	}

	public static void showAmount(int v) {
		say("-" + v, 0xFF4040);
	}

	public static void refresh() {
		flags = -1;
	}

	/** An item used in battle is gone for the rest of it. */
	public static void removeItem(int item) {
		for (int s = 0; s < 6; s++)
			if (equipped[activePlayer][s] == item) equipped[activePlayer][s] = -1;
	}

	/**
	 * HP loss: kind-10 mana shields take their part first; a survivor's kind-19 effects then put
	 * their effect (kind value 0) on their target (value 1) for value 2 turns.
	 */
	static void dealDamage(int p, int amount) {
		if (amount <= 0) return;
		int absorbed = 0;
		for (int s = 0; s < 10; s++) {
			int color = effectValue(p, s, 1);
			if (effectKinds[p][s] != 10 || color < 0 || color >= 5) continue;
			int cost = effectValue(p, s, 2) + amount * effectValue(p, s, 3) / 100;
			int paid = mana[p][color] < cost ? mana[p][color] : cost;
			if (paid < cost) removeEffect(p, s);
			addMana(p, color, -paid);
			absorbed += paid;
		}
		amount -= absorbed > amount ? amount : absorbed;
		hp[p] -= amount;
		if (hp[p] < 0) hp[p] = 0;
		hitPoints[p] = hp[p];
		dirtyFlags |= p == 0 ? 1 : 2;
		say("-" + amount, p == 0 ? 0xFF4040 : 0xFFFFFF);
		if (hp[p] == 0) return;
		for (int s = 0; s < 10; s++)
			if (effectKinds[p][s] == 19)
				addEffect(effectValue(p, s, 1) & 1, effectValue(p, s, 0), effectValue(p, s, 2), effectLabels[p][s]);
	}

	/**
	 * Settles the damage queued against p: the attacker's kind-7 boosts are spent, then p may
	 * block (defense percent of the hit, at least 1; kind 13 strikes back for each block).
	 */
	static void settleDamage(int p) {
		int amount = pendingDamage[p];
		pendingDamage[p] = 0;
		if (amount <= 0) return;
		int attacker = 1 - p;
		for (int s = 0; s < 10; s++) {
			if (effectKinds[attacker][s] == 7) {
				amount += amount * effectValue(attacker, s, 1) / 100 + effectValue(attacker, s, 0);
				removeEffect(attacker, s);
			}
		}
		int defense = getDefense(p);
		if (defense > 0 && random(100) < blockChance(p)) {
			int blocked = (amount + 1) * defense / 100;
			blocked = blocked < 1 ? 1 : blocked > amount ? amount : blocked;
			amount -= blocked;
			for (int s = 0; s < 10; s++)
				if (effectKinds[p][s] == 13)
					dealDamage(effectValue(p, s, 2) & 1, effectValue(p, s, 0) * blocked + effectValue(p, s, 1));
		}
		dealDamage(p, amount);
	}

	/** 0 when the enemy is beaten, 1 when the hero is, otherwise -1. */
	static int checkOver() {
		if (hp[1] <= 0) return 0;
		if (hp[0] <= 0) return 1;
		return -1;
	}

	// ---- Spells ----

	static boolean canCast(int p, int slot) {
		int spell = spells[p][slot];
		return spell != -1 && p == activePlayer && ItemEffects.canCastSpell(p, spell);
	}

	/** Whether a targeted spell (ItemEffects.getTargetMask: a kind mask, -1 any) may aim at r, c. */
	static boolean isValidTarget(int group, int r, int c) {
		if (!isMovable(r, c)) return false;
		return group == -1 || (getTileMask(tileGrid[r][c]) & group) != 0;
	}

	/**
	 * Casts p's spell in slot through ItemEffects, aimed at the cursor: the mana is paid, the
	 * cooldown starts, the opponent's kind-21 effects strike the caster, and the board then
	 * falls, refills and settles like after a move.
	 */
	static void castSpell(int p, int slot) {
		int spell = spells[p][slot];
		int[] cost = ItemEffects.getManaCosts(spell);
		for (int k = 0; k < 5; k++) addMana(p, k, -cost[k]);
		spellCooldowns[p][slot] = ItemEffects.getItemStat(spell, 0);
		for (int s = 0; s < 10; s++) {
			if (effectKinds[1 - p][s] == 21) {
				int hurt = maxHp[p] * effectValue(1 - p, s, 0) / 100 + effectValue(1 - p, s, 1);
				if (hurt > 0) pendingDamage[p] += hurt;
			}
		}
		fallAfterAction();
		ItemEffects.applyGroupEffect(spell);
	}

	/** Whatever a spell or an item leaves on the board falls and refills next, then cascades resolve. */
	private static void fallAfterAction() {
		chain = 0;
		selectedRow = -1;
		phase = PH_FALL;
		wait = 6;
	}

	/**
	 * Row i of the hero's list: its spells 0..4, then the items in its hands, 5 for equipped slot
	 * 3 and 6 for slot 2 (an item that holds both once).
	 */
	static boolean hasRow(int i) {
		if (i < 5) return spells[0][i] != -1;
		return equipped[0][8 - i] != -1 && (i == 5 || equipped[0][2] != equipped[0][3]);
	}

	static boolean canUseRow(int i) {
		return i < 5 ? canCast(0, i) : ItemData.isAvailable(0, equipped[0][8 - i]);
	}

	/** The active player's item does its work through ItemData; the board then settles as after a spell. */
	static void useItem(int item) {
		ItemData.useItem(item);
		fallAfterAction();
	}

	/** The computer uses the item in its hands, slot 3 before 2, that ItemData.isAvailable allows. */
	private static boolean computerItem() {
		for (int s = 3; s >= 2; s--) {
			if (!ItemData.isAvailable(1, equipped[1][s])) continue;
			useItem(equipped[1][s]);
			return true;
		}
		return false;
	}

	/** The computer tries its spells from a random one; the chance is getCastChance's. */
	private static boolean computerSpell() {
		int p = activePlayer;
		int start = random(5);
		for (int i = 0; i < 5; i++) {
			int slot = (start + i) % 5;
			if (!canCast(p, slot)) continue;
			int spell = spells[p][slot];
			int chance = ItemEffects.getCastChance(spell);
			if (chance <= 0 || random(100) >= chance) continue;
			int group = ItemEffects.getTargetMask(spell);
			// Spells 22 and 104 aim at the most common color getCastChance found
			if ((spell == 22 || spell == 104) && bestMode != 0) group = bestMode;
			if (group != 0 && !aimComputerSpell(group)) continue;
			sayText(3904 + spell);
			castSpell(p, slot);
			return true;
		}
		return false;
	}

	private static boolean aimComputerSpell(int group) {
		int total = rows * cols;
		int start = random(total);
		for (int i = 0; i < total; i++) {
			int cell = (start + i) % total;
			if (isValidTarget(group, cell / cols, cell % cols)) {
				cursorRow = cell / cols;
				cursorCol = cell % cols;
				return true;
			}
		}
		return false;
	}

	// ---- Life cycle ----

	/**
	 * Starts a battle from a menu action or a campaign row. A campaign fight row passes the
	 * enemy's board as code: the enemy is loaded and its fight intro (screen 27) opens. Codes 1 to
	 * 6 start that mini-game at level param (practice list, campaign hint and choice screens): it
	 * loads in state 68, with its help text (1233 + mode in text pack 7, shown by screen 64).
	 */
	public static void setDifficulty(int code, int param) {
		if (GameCore.inBattle && BattleController.actionTable[BattleController.actionIndex][0] == 6) {
			boardType = code;
		} else if (code >= 1 && code <= 6) {
			battleMode = code;
			modeLevel = param < 1 ? 1 : param > 5 ? 5 : param;
			MenuScreens.selectedSlot = code - 1;
			TextEngine.f_i_i_loc_loadObjStringsPackageFromRange(7, 1233 + code, 1233 + code, true);
			GameCore.startLoading();
			GameCore.setScreen(68);
			return;
		} else if (code != 0) {
			return;
		}
		battleMode = 0;
		BattleController.loadBattleData(boardType);
		createSprites();
		GameCore.loadOpponentTexts(false);
		GameCore.replaceScreen(27);
	}

	/** The two portraits the versus slide and the fight intro show. */
	public static void createSprites() {
		GameCore.loadSprite(BattleController.opponentSprites[boardType]);
		GameCore.loadSprite(GameState.heroSprites[GameState.classIds[GameState.currentSlot]][GameState.faceIds[GameState.currentSlot]]);
	}

	/** Clears the results of the last battle. */
	public static void prepare() {
		goldWon = 0;
		experienceWon = 0;
		for (int i = 0; i < 10; i++) earnedCounts[i] = 0;
		for (int i = 0; i < 3; i++) containers[0][i] = 0;
		currentContainer = 0;
	}

	/** The versus slide is over: the battle loads (state 68). */
	public static void nextPhase() {
		GameCore.startLoading();
		GameCore.setScreen(68);
	}

	/** One loading step per frame in state 68; the last one starts play in state 70. */
	public static void processEvent() {
		switch (GameCore.loadStep) {
		case 1:
			prepare();
			if (battleMode == 0) setUpCombatants();
			else setUpMode();
			break;
		case 2:
			if (battleMode == 0) {
				GameCore.loadEnemySpellTexts();
				textsLoaded = true;
			}
			break;
		case 3:
			dealBoard();
			if (battleMode == 4) pickWants();
			break;
		case 4:
			startPlay();
			break;
		}
		if (BattleController.eventHandler != null) BattleController.eventHandler.update();
		GameCore.loadStep++;
	}

	/** Empties both combatants, their effects and the board state. */
	static void clearBattle() {
		for (int p = 0; p < 2; p++) {
			for (int k = 0; k < 5; k++) {
				mana[p][k] = manaCap[p][k] = manaBonus[p][k] = spellCooldowns[p][k] = 0;
				spells[p][k] = unitSlots[p][k] = -1;
				manaWeight[p][k] = 100;
			}
			for (int s = 0; s < 10; s++) removeEffect(p, s);
			for (int s = 0; s < 6; s++) equipped[p][s] = -1;
			gold[p] = statValues[p] = moveBonus[p] = pendingDamage[p] = 0;
			attackBase[p] = defenseBase[p] = goldBonus[p] = 0;
			doneFlags[p] = false;
		}
		activePlayer = 0;
		otherPlayer = 1;
		chain = 0;
		turnCount = 0;
		wait = 0;
		selectedRow = -1;
		selectedCol = -1;
		messageTimer = 0;
	}

	/** The hero from GameState, the enemy from the record BattleController loaded. */
	private static void setUpCombatants() {
		clearBattle();
		int slot = GameState.currentSlot;
		levels[0] = GameState.levels[slot];
		levels[1] = BattleController.enemyLevel;
		// Both sides start at their full HP; the hero's maximum is the one its level and stats give
		maxHp[0] = GameState.maxHp[slot] < 1 ? 1 : GameState.maxHp[slot];
		hp[0] = maxHp[0];
		maxHp[1] = BattleController.computeEnemyMaxHp() < 1 ? 1 : BattleController.computeEnemyMaxHp();
		hp[1] = maxHp[1];
		for (int p = 0; p < 2; p++) {
			hitPoints[p] = hp[p];
			for (int k = 0; k < 5; k++) {
				manaCap[p][k] = GameState.getCombatScore(k, p) < 1 ? 1 : GameState.getCombatScore(k, p);
				mana[p][k] = 0;
				addMana(p, k, GameState.getDefenseScore(k, p));
				manaBonus[p][k] = GameState.getStatLevel(k, p);
			}
			attackBase[p] = GameState.getStatLevel(2, p);
			goldBonus[p] = GameState.getHitLevel(p);
		}
		defenseBase[0] = GameState.getDefenseScore(5, 0);
		defenseBase[1] = GameState.getStatLevel(3, 1);
		for (int s = 0; s < 6; s++) {
			equipped[0][s] = GameState.getEquippedItem(s);
			if (random(100) < BattleController.levelWeights[s]) {
				int code = BattleController.levelThresholds[s];
				equipped[1][s] = code >= 10000 ? code : ItemData.roll(ItemData.slotOf(code), -1, -1, levels[1], 0, ItemData.rowOf(code), ItemData.tierOf(code));
			}
		}
		// A two-handed enemy item holds both hands
		if (equipped[1][3] != -1 && ItemData.slotValue(equipped[1][3]) == 50)
			equipped[1][2] = equipped[1][3];
		for (int i = 0; i < 5; i++) {
			int learned = GameState.activeSlots[i];
			spells[0][i] = learned >= 0 && learned < GameState.learnedCount ? GameState.learnedSkills[learned] : -1;
			spells[1][i] = BattleController.levelBonuses[i] < 0 ? -1 : BattleController.levelBonuses[i];
			unitSlots[0][i] = spells[0][i];
			unitSlots[1][i] = spells[1][i];
		}
		for (int p = 0; p < 2; p++) weighColors(p);
	}

	/**
	 * A mini-game's goal and move limit by mode and level n (1..5), and its board: mode 4 blocks
	 * the bottom row, where its units stand, mode 5 all of it but a centred band.
	 */
	static void setUpMode() {
		clearBattle();
		int n = modeLevel;
		switch (battleMode) {
		case 1: goalTotal = 10 + 10 * n; break;
		case 4: goalTotal = 1 + n; break;
		case 5: goalTotal = BAND[n - 1]; break;
		case 6: goalTotal = 35 + 5 * n; break;
		default: goalTotal = 0; break;
		}
		goalLeft = goalTotal;
		movesUsed = 0;
		moveLimit = battleMode == 1 ? 20 : battleMode == 2 ? 16 : 30;
		if (battleMode != 2) moveLimit += GameState.getEffectiveStat(2);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				tileGrid[r][c] = -1;
				visited[r][c] = false;
			}
		}
		for (int c = 0; c < cols; c++)
			if (battleMode == 4 || battleMode == 5 && (c < (cols - goalTotal) / 2 || c >= (cols + goalTotal) / 2))
				tileGrid[rows - 1][c] = 18;
	}

	/** Mode 4: each unit waits for a gem other than 35 and other than the one on its cell. */
	private static void pickWants() {
		for (int u = 0; u < goalTotal; u++) {
			unitWant[u] = 0;
			int want;
			do
				want = pickGem();
			while (want == 35 || want == tileGrid[unitRow(u)][unitCol(u)]);
			unitWant[u] = want;
		}
	}

	/** Mode 4: unit u's column; the units spread over the bottom row. */
	static int unitCol(int u) {
		return u * cols / goalTotal + cols / (2 * goalTotal);
	}

	/** Mode 4: the row of the cell unit u waits on, one to three rows above the bottom one. */
	static int unitRow(int u) {
		return rows - 2 - u % 3;
	}

	/** Mode 4: the unit that waits on cell r, c, or -1. */
	private static int unitAt(int r, int c) {
		for (int u = 0; battleMode == 4 && u < goalTotal; u++)
			if (r == unitRow(u) && c == unitCol(u)) return u;
		return -1;
	}

	/** Each color's share, in percent, of the mana p's spells cost (the computer's taste). */
	private static void weighColors(int p) {
		int total = 0;
		for (int k = 0; k < 5; k++) manaWeight[p][k] = 0;
		for (int i = 0; i < 5; i++) {
			if (spells[p][i] == -1) continue;
			int[] cost = ItemEffects.getManaCosts(spells[p][i]);
			for (int k = 0; k < 5; k++) {
				manaWeight[p][k] += cost[k];
				total += cost[k];
			}
		}
		for (int k = 0; k < 5; k++)
			manaWeight[p][k] = total > 0 ? manaWeight[p][k] * 100 / total : 100;
	}

	/** The faster side moves first, a tie is a coin toss; in a mini-game the hero plays alone. */
	private static void startPlay() {
		activePlayer = 0;
		if (battleMode == 0) {
			int heroSpeed = GameState.getSpeedTotal(0);
			int enemySpeed = GameState.getSpeedTotal(1);
			activePlayer = enemySpeed > heroSpeed || enemySpeed == heroSpeed && random(2) == 1 ? 1 : 0;
		}
		otherPlayer = 1 - activePlayer;
		cursorRow = rows / 2;
		cursorCol = cols / 2;
		turnCount = 0;
		phase = battleMode == 0 ? PH_TURN : PH_INPUT;
		flags = -1;
		GameCore.setScreen(70);
		playMusic();
	}

	/** Back from the in-battle menu (or the mode help) to the board. */
	public static void enterMenu() {
		GameCore.popScreens(1, false);
		GameCore.setScreen(70);
		playMusic();
		flags = -1;
	}

	/** The duel plays the battle music, a mini-game the menu music. */
	private static void playMusic() {
		if (battleMode == 0) BattleController.playSound();
		else if (!TextEngine.f_i_i_oi_pm_isPlaying(32768)) TextEngine.f_sc_playSound(32768, -1);
	}

	private static void openPauseMenu() {
		TextEngine.f_sc_pauseSound();
		GameCore.replaceScreen(32);
	}

	/** Leaving the arena's opponent list: no opponent is chosen any more. */
	public static void endTopic() {
		boardType = 0;
		battleMode = 0;
	}

	/** Deals a fresh board. */
	public static void resetBoard() {
		dealBoard();
		selectedRow = -1;
	}

	/** Plays the battle music (true) or the menu music (false). */
	public static void setPlayback(boolean b) {
		if (b) BattleController.playSound();
		else TextEngine.f_sc_playSound(32768, -1);
	}

	public static void stopPlayback(boolean b) {
		TextEngine.f_sc_pauseSound();
	}

	/**
	 * Lets go of what the battle loaded: the enemy's spell texts, a mini-game's help text and the
	 * opponent texts. The mode ends too, also on fleeing, so that the next battle is a duel unless
	 * setDifficulty says otherwise (the arena's does not pass there).
	 */
	public static void releaseResources() {
		if (textsLoaded) {
			GameCore.releaseSpellTexts(false);
			textsLoaded = false;
		}
		if (battleMode != 0) TextEngine.f_i_i_loc_releaseObjStringsPackage(7);
		battleMode = 0;
		GameCore.releaseOpponentTexts();
		phase = PH_IDLE;
		selectedRow = -1;
	}

	public static void cleanupBattle() {
		releaseResources();
		pendingDamage[0] = 0;
		pendingDamage[1] = 0;
	}

	/**
	 * Pays the battle out to GameState and hands over to GameCore's result screens: gold
	 * (goldWon), experience (experienceWon) and, for a won duel, resources (earnedCounts). A
	 * mini-game pays only in the campaign: 50 experience for a win and 10 for a loss, and mode 2
	 * the gold it collected, then its loot (flag 0x10). Practice pays nothing.
	 */
	static void finishBattle(boolean won) {
		int coins = 0;
		int experience = 0;
		for (int i = 0; i < 10; i++) earnedCounts[i] = 0;
		if (battleMode == 0) {
			int factor = BattleController.getScaledValue(1);
			if (won) {
				coins = BattleController.rollReward() + gold[0];
				experience = maxHp[1] * factor / 10;
				rollResources(BattleController.getScaledValue(2));
			} else {
				experience = (maxHp[1] - hp[1]) * factor / 20;
			}
		} else if (GameCore.inBattle) {
			experience = won ? 50 : 10;
			if (battleMode == 2) {
				coins = gold[0];
				GameCore.interruptFlags |= 0x10;
			}
		}
		goldWon = coins < 0 ? 0 : coins;
		experienceWon = experience < 0 ? 0 : experience;
		GameState.addGold(goldWon);
		for (int i = 0; i < 10; i++)
			if (earnedCounts[i] > 0) GameState.addCounter(i, earnedCounts[i]);
		if (experienceWon > 0 && GameState.gainExperience(experienceWon)) GameCore.interruptFlags |= 4;
		GameCore.interruptFlags |= won ? 1 : 2;
		phase = PH_IDLE;
		GameCore.leaveBattle();
	}

	private static void rollResources(int chance) {
		if (chance < 0) chance = 0;
		if (random(100) < 50 + chance) earnedCounts[7] += 1 + random(chance / 10 + 1);
		if (random(100) < 50 + chance) earnedCounts[9] += 1 + random(chance / 10 + 1);
		if (random(100) < 50 + chance) earnedCounts[8] += 1 + random(chance / 10 + 1);
		if (random(100) < chance / 2) earnedCounts[random(10)] += 1 + random(chance / 20 + 1);
	}

	// ---- Turns and input (state 70) ----

	public static void update() {
		if (messageTimer > 0) messageTimer--;
		if (refusedTimer > 0) refusedTimer--;
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				if (flashTimers[r][c] > 0) flashTimers[r][c]--;
		if (phase != PH_SPELLS && phase != PH_TARGET)
			GameCore.setSoftkeys(phase == PH_INPUT && battleMode == 0 ? 183 : 154, phase == PH_INPUT || phase == PH_COMPUTER ? 136 : 154);
		if ((phase == PH_INPUT || phase == PH_COMPUTER) && GameCore.isHeld(BACK, BACK)) {
			openPauseMenu();
			return;
		}
		// Key 1 in a mini-game opens its help (screen 64)
		if (phase == PH_INPUT && battleMode != 0 && GameCore.isHeld(INFO, INFO)) {
			GameCore.replaceScreen(64);
			return;
		}
		if (wait > 0) {
			wait--;
			return;
		}
		switch (phase) {
		case PH_TURN: beginTurn(); break;
		case PH_INPUT: boardKeys(); break;
		case PH_COMPUTER: computerTurn(); break;
		case PH_SPELLS: spellKeys(); break;
		case PH_TARGET: targetKeys(); break;
		case PH_SETTLE: endMove(); break;
		case PH_WON: case PH_LOST: finishBattle(phase == PH_WON); break;
		case PH_RESOLVE:
			// Runs clear, the tiles fall, and again until no run is left
			boolean cleared = clearMatches();
			phase = cleared ? PH_FALL : PH_SETTLE;
			wait = cleared ? 3 : 0;
			break;
		case PH_FALL:
			refreshTiles();
			phase = PH_RESOLVE;
			wait = 2;
			break;
		case PH_SHUFFLE:
			// No swap is left: a new board, and in a duel both sides lose their mana
			dealBoard();
			for (int p = 0; p < 2 && battleMode == 0; p++)
				for (int k = 0; k < 5; k++) mana[p][k] = 0;
			phase = PH_SETTLE;
			break;
		}
	}

	/**
	 * A new turn: effects tick, and the turn passes unless moveBonus keeps it; the player now to
	 * move gets its cooldowns shortened and its turn effects, and a stunned player loses the turn.
	 */
	private static void beginTurn() {
		if (turnCount > 0) {
			tickEffects();
			if (moveBonus[activePlayer] > 0) {
				moveBonus[activePlayer]--;
			} else {
				activePlayer = otherPlayer;
				otherPlayer = 1 - activePlayer;
				dirtyFlags |= 3;
				for (int i = 0; i < 5; i++)
					if (spellCooldowns[activePlayer][i] > 0) spellCooldowns[activePlayer][i]--;
			}
		}
		turnCount++;
		boolean stunned = applyTurnEffects(activePlayer);
		if (gameOver()) return;
		if (stunned) {
			for (int s = 0; s < 10; s++)
				if (effectKinds[activePlayer][s] == 5 && effectLabels[activePlayer][s] != null)
					say(TextEngine.decodeString(effectLabels[activePlayer][s]), 0xFFFFFF);
			wait = 12;
			return;
		}
		startMove();
	}

	private static void startMove() {
		chain = 0;
		selectedRow = -1;
		phase = activePlayer == 0 ? PH_INPUT : PH_COMPUTER;
		wait = activePlayer == 0 ? 0 : 8;
	}

	private static boolean gameOver() {
		int over = checkOver();
		if (over < 0) return false;
		phase = over == 0 ? PH_WON : PH_LOST;
		wait = 15;
		return true;
	}

	/** The board is still: queued damage lands, then another turn or the next one. */
	private static void endMove() {
		if (battleMode != 0) {
			endModeMove();
			return;
		}
		settleDamage(0);
		settleDamage(1);
		if (gameOver()) return;
		if (!hasPossibleMove()) {
			phase = PH_SHUFFLE;
			wait = 8;
			return;
		}
		if (doneFlags[activePlayer]) {
			doneFlags[activePlayer] = false;
			startMove();
			return;
		}
		phase = PH_TURN;
	}

	/**
	 * A mini-game's board is still: mode 2 blocks its next row every second move and mode 4's
	 * units look for their gems, then the goal and the move limit decide, or a stuck board is
	 * dealt again.
	 */
	private static void endModeMove() {
		if (battleMode == 2 && movesUsed > 0 && movesUsed % 2 == 0) {
			int r = rows - movesUsed / 2;
			for (int c = 0; c < cols; c++) setTile(r, c, 18);
			if (cursorRow == r && r > 0) cursorRow--;
		}
		if (battleMode == 4) unitsHome();
		int over = checkMode();
		if (over >= 0) {
			phase = over == 0 ? PH_WON : PH_LOST;
			wait = 15;
		} else if (!hasPossibleMove()) {
			phase = PH_SHUFFLE;
			wait = 8;
		} else {
			startMove();
		}
	}

	/** Mode 4: each unit whose gem lies on its cell has come home. */
	static void unitsHome() {
		for (int u = 0; u < goalTotal; u++) {
			if (unitWant[u] > 0 && tileGrid[unitRow(u)][unitCol(u)] == unitWant[u]) {
				unitWant[u] = -unitWant[u];
				goalLeft--;
			}
		}
	}

	/**
	 * A mini-game's verdict on a still board: 0 won, 1 lost, -1 not over. Mode 2 has no goal and
	 * ends, paying out, when its moves are used or no swap is left; the others are won at their
	 * goal and lost at their move limit.
	 */
	static int checkMode() {
		switch (battleMode) {
		case 2:
			return movesUsed < moveLimit && hasPossibleMove() ? -1 : 0;
		default:
			return goalLeft <= 0 ? 0 : movesUsed >= moveLimit ? 1 : -1;
		}
	}

	/** A good run is always taken; otherwise the computer may cast a spell first. */
	private static void computerTurn() {
		int best = findBestMove(activePlayer);
		if (best < 5000 && (computerItem() || computerSpell())) return;
		if (best < 0) {
			phase = PH_SHUFFLE;
			return;
		}
		swapCells(computerRow1, computerCol1, computerRow2, computerCol2);
		flashTimers[computerRow1][computerCol1] = 4;
		flashTimers[computerRow2][computerCol2] = 4;
		chain = 0;
		phase = PH_RESOLVE;
		wait = 4;
	}

	/** -1, or 0..3 for up, down, left, right. */
	private static int arrowKey() {
		if (GameCore.isHeld(UP, UP_ALT) || GameCore.isTapped(UP, UP_ALT)) return 0;
		if (GameCore.isHeld(DOWN, DOWN_ALT) || GameCore.isTapped(DOWN, DOWN_ALT)) return 1;
		if (GameCore.isHeld(LEFT, LEFT_ALT) || GameCore.isTapped(LEFT, LEFT_ALT)) return 2;
		if (GameCore.isHeld(RIGHT, RIGHT_ALT) || GameCore.isTapped(RIGHT, RIGHT_ALT)) return 3;
		return -1;
	}

	/** In a mini-game the cursor stays off the cells that cannot be swapped. */
	private static void moveCursor(int dir) {
		int r = cursorRow + STEP_ROW[dir];
		int c = cursorCol + STEP_COL[dir];
		if (battleMode == 0 ? inBoard(r, c) : isMovable(r, c)) {
			cursorRow = r;
			cursorCol = c;
		}
	}

	/**
	 * Arrows move the cursor; Select picks the gem under it and a second Select drops it. An
	 * arrow with a gem picked tries to swap it that way.
	 */
	private static void boardKeys() {
		if (battleMode == 0 && GameCore.isHeld(SOFT_LEFT, SOFT_LEFT)) {
			selectedRow = -1;
			spellRow = 0;
			while (spellRow < 6 && !hasRow(spellRow)) spellRow++;
			phase = PH_SPELLS;
			return;
		}
		int dir = arrowKey();
		if (dir >= 0) {
			if (selectedRow < 0) {
				moveCursor(dir);
				return;
			}
			int r = selectedRow + STEP_ROW[dir];
			int c = selectedCol + STEP_COL[dir];
			if (trySwap(selectedRow, selectedCol, r, c)) {
				if (battleMode != 0) movesUsed++;
				cursorRow = r;
				cursorCol = c;
				selectedRow = -1;
				chain = 0;
				phase = PH_RESOLVE;
				wait = 2;
				return;
			}
			if (inBoard(r, c)) {
				refusedRow = r;
				refusedCol = c;
				refusedTimer = 6;
			}
			selectedRow = -1;
			return;
		}
		if (GameCore.isHeld(FIRE, FIRE)) {
			if (selectedRow == cursorRow && selectedCol == cursorCol) {
				selectedRow = -1;
			} else if (isMovable(cursorRow, cursorCol)) {
				selectedRow = cursorRow;
				selectedCol = cursorCol;
			}
		}
	}

	/**
	 * The spell list: Up and Down choose, Select casts (or asks for a target) or uses the item,
	 * Back closes.
	 */
	private static void spellKeys() {
		if (GameCore.isHeld(BACK, BACK)) {
			phase = PH_INPUT;
			return;
		}
		int dir = arrowKey();
		if (dir == 0 || dir == 1) {
			int row = spellRow;
			do
				row += dir == 0 ? -1 : 1;
			while (row >= 0 && row < 7 && !hasRow(row));
			if (row >= 0 && row < 7) spellRow = row;
		}
		boolean castable = canUseRow(spellRow);
		GameCore.setSoftkeys(castable ? 135 : 154, 136);
		if (castable && GameCore.isHeld(SELECT, SELECT)) {
			if (spellRow >= 5) {
				useItem(equipped[0][8 - spellRow]);
				return;
			}
			if (ItemEffects.getTargetMask(spells[0][spellRow]) != 0) {
				phase = PH_TARGET;
				return;
			}
			sayText(3904 + spells[0][spellRow]);
			castSpell(0, spellRow);
		}
	}

	private static void targetKeys() {
		if (GameCore.isHeld(BACK, BACK)) {
			phase = PH_SPELLS;
			return;
		}
		int dir = arrowKey();
		if (dir >= 0) moveCursor(dir);
		boolean valid = isValidTarget(ItemEffects.getTargetMask(spells[0][spellRow]), cursorRow, cursorCol);
		GameCore.setSoftkeys(valid ? 135 : 154, 136);
		if (valid && GameCore.isHeld(SELECT, SELECT)) {
			sayText(3904 + spells[0][spellRow]);
			castSpell(0, spellRow);
		}
	}

	private static void say(String text, int color) {
		message = text;
		messageColor = color;
		messageTimer = 20;
	}

	private static void sayText(int textId) {
		say(TextEngine.f_sc_getStringAsUTF8(textId), 0xFFFFFF);
	}

	// ---- Drawing (state 70) ----

	public static void render(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, 128, 160);
		if (battleMode == 0) {
			drawPanel(g, 0);
			drawPanel(g, 1);
		} else {
			drawModePanel(g);
		}
		drawBoard(g);
		if (messageTimer > 0 && message != null) {
			g.setColor(messageColor);
			g.fillRect(10, MESSAGE_Y + 4, 4, 4);
			drawText(g, message, 64, MESSAGE_Y + 1, 17);
		}
		g.setColor(0xF0D028);
		if (battleMode == 0) g.fillRect(activePlayer == 0 ? 2 : 122, MESSAGE_Y + 3, 4, 6);
		if (phase == PH_SPELLS) drawSpellList(g);
		flags = 0;
		dirtyFlags = 0;
		// The soft key labels are drawn again over the new frame
		GameCore.renderFlags = -1;
	}

	private static void drawText(Graphics g, String text, int x, int y, int anchor) {
		TextEngine.f_p_loc_setPageInfo(0);
		TextEngine.setRenderParam(0);
		short[] encoded = TextEngine.encodeString(text);
		if (encoded != null) TextEngine.f_loc_drawString(g, encoded, x, y, anchor);
	}

	/** HP as text and bar, then the five mana bars; the side to move is lit. */
	private static void drawPanel(Graphics g, int p) {
		int x = p * 64;
		g.setColor(p == activePlayer ? 0x2E4A7A : 0x1E2A3A);
		g.fillRect(x, 0, 64, BOARD_Y - 1);
		drawText(g, hp[p] + "/" + maxHp[p], x + 32, 1, 17);
		int barY = 2 + TextEngine.fntHeight;
		g.setColor(0x400000);
		g.fillRect(x + 2, barY, 60, 3);
		g.setColor(0xE03030);
		g.fillRect(x + 2, barY, maxHp[p] > 0 ? 60 * hp[p] / maxHp[p] : 0, 3);
		int manaY = barY + 4;
		int manaHeight = BOARD_Y - 2 - manaY < 3 ? 3 : BOARD_Y - 2 - manaY;
		for (int k = 0; k < 5; k++) {
			int bx = x + 2 + k * 12;
			g.setColor(0x000000);
			g.fillRect(bx, manaY, 11, manaHeight);
			g.setColor(GEM_COLORS[k]);
			int fill = manaCap[p][k] > 0 ? 11 * mana[p][k] / manaCap[p][k] : 0;
			g.fillRect(bx, manaY, fill, manaHeight);
		}
	}

	/**
	 * A mini-game's panel: its name, then what is left of its goal (mode 2: the gold, resources and
	 * items collected) and the moves left.
	 */
	private static void drawModePanel(Graphics g) {
		g.setColor(0x2E4A7A);
		g.fillRect(0, 0, 128, BOARD_Y - 1);
		TextEngine.f_p_loc_setPageInfo(0);
		TextEngine.setRenderParam(0);
		TextEngine.f_loc_drawString(g, 303 + battleMode, 64, 1, 17);
		int y = 2 + TextEngine.fntHeight;
		if (battleMode == 2) {
			drawCount(g, 19, "" + gold[0], 2, y);
			drawCount(g, 22, "" + containers[0][1], 42, y);
			drawCount(g, 23, "" + containers[0][2], 72, y);
		} else if (battleMode == 6) {
			g.setColor(VISITED);
			g.fillRect(2, y, 10, 10);
			g.setColor(0xFFFFFF);
			g.drawRect(2, y, 9, 9);
			drawText(g, goalLeft + "/" + goalTotal, 14, y, 20);
		} else {
			drawCount(g, GOAL_ICONS[battleMode], goalLeft + "/" + goalTotal, 2, y);
		}
		// The moves left, behind an hourglass
		String moves = "" + (moveLimit - movesUsed);
		int x = 117 - TextEngine.getStringWidth(moves);
		g.setColor(0xE0D0A0);
		g.fillTriangle(x, y + 1, x + 6, y + 1, x + 3, y + 5);
		g.fillTriangle(x + 3, y + 5, x, y + 9, x + 6, y + 9);
		drawText(g, moves, 126, y, 24);
	}

	private static void drawCount(Graphics g, int kind, String text, int x, int y) {
		drawTile(g, kind, x, y, 10);
		drawText(g, text, x + 12, y, 20);
	}

	/**
	 * The board; mode 6 marks the cells already cleared, mode 5 the band still to fill, and mode 4
	 * marks the corners of each unit's cell in the color of its gem and shows the unit below,
	 * small until the gem has come.
	 */
	private static void drawBoard(Graphics g) {
		g.setColor(0x101820);
		g.fillRect(BOARD_X, BOARD_Y, cols * CELL, rows * CELL);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int x = BOARD_X + c * CELL;
				int y = BOARD_Y + r * CELL;
				if (battleMode == 6 && visited[r][c]) {
					g.setColor(VISITED);
					g.fillRect(x, y, CELL, CELL);
				}
				drawTile(g, tileGrid[r][c], x, y, CELL);
				if (battleMode == 5 && r == rows - 1 && tileGrid[r][c] != 18) {
					g.setColor(0xFFFFFF);
					g.fillRect(x + 2, y + CELL - 2, CELL - 4, 2);
				}
				if (flashTimers[r][c] > 0) {
					g.setColor(0xFFFFFF);
					g.drawRect(x, y, CELL - 1, CELL - 1);
				}
			}
		}
		for (int u = 0; battleMode == 4 && u < goalTotal; u++) {
			int x = BOARD_X + unitCol(u) * CELL;
			int want = unitWant[u] > 0 ? unitWant[u] : -unitWant[u];
			if (unitWant[u] > 0) {
				int y = BOARD_Y + unitRow(u) * CELL;
				g.setColor(MODE_COLORS[want - 16]);
				for (int i = 0; i < 4; i++)
					g.fillRect(x + (i & 1) * (CELL - 3), y + (i >> 1) * (CELL - 3), 3, 3);
				drawTile(g, want, x + 3, BOARD_Y + (rows - 1) * CELL + 3, CELL - 6);
			} else {
				drawTile(g, want, x, BOARD_Y + (rows - 1) * CELL, CELL);
			}
		}
		if (refusedTimer > 0) {
			int x = BOARD_X + refusedCol * CELL;
			int y = BOARD_Y + refusedRow * CELL;
			g.setColor(0xFF2020);
			g.drawLine(x + 2, y + 2, x + CELL - 3, y + CELL - 3);
			g.drawLine(x + CELL - 3, y + 2, x + 2, y + CELL - 3);
		}
		if (selectedRow >= 0) {
			g.setColor(0xF0D028);
			g.drawRect(BOARD_X + selectedCol * CELL, BOARD_Y + selectedRow * CELL, CELL - 1, CELL - 1);
			g.drawRect(BOARD_X + selectedCol * CELL + 1, BOARD_Y + selectedRow * CELL + 1, CELL - 3, CELL - 3);
		}
		if (phase == PH_INPUT || phase == PH_TARGET) {
			g.setColor(phase == PH_TARGET ? 0xFF40FF : 0xFFFFFF);
			g.drawRect(BOARD_X + cursorCol * CELL - 1, BOARD_Y + cursorRow * CELL - 1, CELL + 1, CELL + 1);
		}
	}

	/** Tile kind drawn in a square of size s at x, y. */
	private static void drawTile(Graphics g, int kind, int x, int y, int s) {
		if (kind == -1) return;
		if (kind >= 0 && kind <= 8 || kind >= 31 && kind <= 35) {
			// Gems, stones, hammers and unit gems; gold coins are round
			g.setColor(isCollectible(kind) ? GEM_COLORS[kind] : kind == 8 ? 0xE0A020
					: MODE_COLORS[kind < 8 ? kind - 5 : kind - 16]);
			if (kind == 8) g.fillArc(x + 2, y + 2, s - 4, s - 4, 0, 360);
			else if (kind >= 31) g.fillRect(x + 2, y + 2, s - 4, s - 4);
			else g.fillRoundRect(x + 1, y + 1, s - 2, s - 2, 6, 6);
			g.setColor(0xFFFFFF);
			g.fillRect(x + 4, y + 4, 3, 2);
		} else if (isSkull(kind)) {
			g.setColor(kind == 10 ? 0xFFFFFF : 0xB8B8B8);
			g.fillRoundRect(x + 2, y + 2, s - 4, s - 4, 6, 6);
			g.setColor(kind == 10 ? 0xD02020 : 0x202020);
			g.fillRect(x + 4, y + 5, 2, 2);
			g.fillRect(x + s - 6, y + 5, 2, 2);
			g.fillRect(x + 5, y + s - 5, s - 10, 1);
		} else if (isWild(kind)) {
			g.setColor(0xFFFFFF);
			g.fillRoundRect(x + 1, y + 1, s - 2, s - 2, 6, 6);
			for (int i = 0; i < 5; i++) {
				g.setColor(GEM_COLORS[i]);
				g.fillRect(x + 3 + i * 2, y + 3, 2, 2);
			}
			g.setColor(0x000000);
			for (int i = 0; i < kind - 10; i++)
				g.fillRect(x + 3 + (i % 4) * 2, y + 7 + (i / 4) * 2, 1, 1);
		} else if (kind == 18) {
			// Blocked, or in mode 5 filled
			g.setColor(battleMode == 5 ? 0x6A5230 : 0x303030);
			g.fillRect(x, y, s, s);
		} else if (kind <= 21) {
			// Coins of 1, 3 and 5
			g.setColor(MODE_COLORS[kind - 16]);
			g.fillArc(x + 1, y + 1, s - 2, s - 2, 0, 360);
			g.setColor(0x604010);
			g.drawArc(x + 3, y + 3, s - 6, s - 6, 0, 360);
		} else if (kind <= 23) {
			// A bag and a chest
			g.setColor(MODE_COLORS[kind - 16]);
			if (kind == 22) g.fillArc(x + 1, y + 3, s - 2, s - 4, 0, 360);
			else g.fillRect(x + 1, y + 3, s - 2, s - 5);
			g.setColor(0xFFE080);
			g.fillRect(x + s / 2 - 1, y + 2, 3, kind == 22 ? 2 : s - 6);
		} else if (kind <= 28) {
			// Diamonds
			g.setColor(MODE_COLORS[kind - 16]);
			g.fillTriangle(x + s / 2, y + 1, x + 1, y + s / 2, x + s - 1, y + s / 2);
			g.fillTriangle(x + s / 2, y + s - 1, x + 1, y + s / 2, x + s - 1, y + s / 2);
		}
	}

	/**
	 * The hero's spells over the board: name, costs and cooldown; then its items: name, and the
	 * stat the gauge must reach with the item's values. The chosen row is lit.
	 */
	private static void drawSpellList(Graphics g) {
		int height = rows * CELL;
		g.setColor(0x1E2A3A);
		g.fillRect(0, BOARD_Y, 128, height);
		g.setColor(0x9A8677);
		g.drawRect(0, BOARD_Y, 127, height - 1);
		int rowHeight = 2 * TextEngine.fntHeight + 6;
		// The chosen row is the last of the rows that fit above it
		int first = spellRow;
		for (int i = spellRow - 1, shown = height / rowHeight - 1; i >= 0 && shown > 0; i--)
			if (hasRow(i)) {
				first = i;
				shown--;
			}
		int y = BOARD_Y + 2;
		for (int i = first; i < 7 && y + rowHeight <= BOARD_Y + height; i++) {
			if (!hasRow(i)) continue;
			int spell = i < 5 ? spells[0][i] : equipped[0][8 - i];
			g.setClip(0, y, 128, rowHeight);
			if (i == spellRow) {
				g.setColor(0x2E4A7A);
				g.fillRect(1, y, 126, rowHeight);
			}
			g.setColor(canUseRow(i) ? 0x28C048 : 0x802020);
			g.fillRect(3, y + 2, 3, TextEngine.fntHeight - 2);
			TextEngine.f_p_loc_setPageInfo(0);
			TextEngine.setRenderParam(0);
			if (i >= 5) {
				TextEngine.f_loc_drawString(g, ItemData.clipShort(ItemData.describeLines(spell), 116), 9, y + 1, 20);
				ItemData.draw(g, spell, 0, y + TextEngine.fntHeight + 1, 128, false, true, false, false);
			} else {
				TextEngine.f_loc_drawString(g, 3904 + spell, 9, y + 1, 20);
				ItemEffects.drawCosts(g, spell, 0, y + TextEngine.fntHeight + 1, 128, true, -1);
			}
			y += rowHeight;
		}
		g.setClip(0, 0, 128, 160);
	}

	/** A list row showing spell id: its name (mode 0) or its costs (mode 1). */
	public static void drawEntry(Graphics g, int id, int mode, int x, int y, int w) {
		if (mode == 1) {
			ItemEffects.drawCosts(g, id, x, y - (TextEngine.fntHeight >> 1), w, false, -1);
			return;
		}
		TextEngine.f_p_loc_setPageInfo(0);
		TextEngine.setRenderParam(0);
		TextEngine.f_loc_drawString(g, 3904 + id, x + (w >> 1), y, 3);
	}
}
