/*
 * Tests the match-three battle board that Battle keeps in static fields: finding runs, falling and
 * refill, swaps, mana and damage, win and loss, the computer's move, spells applied through
 * ItemEffects, and the mini-game modes. setUp seeds the shared random, resets the battle and lays
 * a board with no runs, so each board test starts from a known grid and edits single cells. The
 * later tests drive the running game through GameHarness key presses, from the main menu to the
 * practice list and back. When they call screen actions directly, they first pause the game loop
 * with holdLoop, and they put back the tables and inventory they change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BattleTest
{
	@Before
	public void setUp()
	{
		// A fixed seed makes refills and dealt boards repeat from one run to the next.
		GameCore.random = new Random(7);
		Battle.battleMode = 0;
		// The reset comes first, so the HP and mana caps written after it are the values the tests
		// start from.
		Battle.clearBattle();
		for (int p = 0; p < 2; p++)
		{
			// Both sides start at 50, so a three-skull run in the mana test leaves the enemy at
			// 47.
			Battle.maxHp[p] = 50;
			Battle.hp[p] = 50;
			for (int k = 0; k < 5; k++)
				Battle.manaCap[p][k] = 20;
		}
		fillWithoutRuns();
	}

	/** The game draws from an unseeded random again, so the seed stays with this class's tests. */
	@After
	public void tearDown()
	{
		GameCore.random = new Random();
	}

	/** Colours laid out so that no two neighbours in a row or column are alike. */
	private static void fillWithoutRuns()
	{
		// (r + 2c) % 5 differs by 2 between row neighbours and by 1 between column neighbours, so
		// no two adjacent cells match. Row 0, for example, reads 0, 2, 4, 1, 3.
		for (int r = 0; r < Battle.rows; r++)
			for (int c = 0; c < Battle.cols; c++)
				Battle.tileGrid[r][c] = (r + 2 * c) % 5;
	}

	/**
	 * The snapshot lets assertBoard show that a rejected swap or an idle spell left every cell
	 * unchanged.
	 */
	private static int[][] copyBoard()
	{
		int[][] copy = new int[Battle.rows][Battle.cols];
		for (int r = 0; r < Battle.rows; r++)
			for (int c = 0; c < Battle.cols; c++)
				copy[r][c] = Battle.tileGrid[r][c];
		return copy;
	}

	private static void assertBoard(int[][] expected)
	{
		for (int r = 0; r < Battle.rows; r++)
			for (int c = 0; c < Battle.cols; c++)
				assertEquals(expected[r][c], Battle.tileGrid[r][c]);
	}

	@Test
	public void threeAlikeInARowIsOneRunAndAWildcardJoinsAndMultiplies()
	{
		// The layout from setUp holds no run.
		assertEquals(0, Battle.findMatches());

		// The neighbour at (0,3) is 1, so the run stops at length 3.
		Battle.tileGrid[0][0] = Battle.tileGrid[0][1] = Battle.tileGrid[0][2] = 2;
		assertEquals(1, Battle.findMatches());
		assertEquals(2, Battle.runKind[0]);
		assertEquals(3, Battle.runLength[0]);
		assertFalse(Battle.runVertical[0]);

		fillWithoutRuns();
		// The cells were 3, 0 and 2 before these writes. The 13 between two 1s joins them into one
		// run of kind 1.
		Battle.tileGrid[3][0] = 1;
		Battle.tileGrid[3][1] = 13;
		Battle.tileGrid[3][2] = 1;
		assertEquals(1, Battle.findMatches());
		assertEquals(1, Battle.runKind[0]);
		assertEquals(2, Battle.runValue[0]);
		assertEquals(3, Battle.runMult[0]);
	}

	@Test
	public void clearedCellsAreFilledFromAboveAndTheTopIsRefilled()
	{
		int above = Battle.tileGrid[4][3];
		int top = Battle.tileGrid[0][3];
		// Only column 3 changes: each tile above row 5 drops one row, and row 0 gets a new tile.
		// After that no cell is left at -1.
		Battle.removeTile(5, 3);
		Battle.refreshTiles();
		assertEquals(above, Battle.tileGrid[5][3]);
		assertEquals(top, Battle.tileGrid[1][3]);
		for (int r = 0; r < Battle.rows; r++)
			for (int c = 0; c < Battle.cols; c++)
				assertTrue(Battle.tileGrid[r][c] != -1);
	}

	@Test
	public void onlyAnAdjacentSwapThatMakesAMatchIsAccepted()
	{
		int[][] before = copyBoard();
		// The cells hold 0 and 2, and swapping them makes no run, so the swap is refused and the
		// board is left as it was.
		assertFalse(Battle.trySwap(0, 0, 0, 1));
		assertBoard(before);
		Battle.tileGrid[0][0] = Battle.tileGrid[0][1] = 2;
		Battle.tileGrid[2][2] = 2;
		before = copyBoard();
		// Moving the 2 from (2,2) to (0,2) would complete the run, but the two cells are two rows
		// apart.
		assertFalse(Battle.trySwap(0, 2, 2, 2));
		assertBoard(before);

		Battle.tileGrid[1][2] = 2;
		// The 2 at (1,2) sits directly below (0,2). Swapping them gives row 0 the values 2, 2, 2.
		assertTrue(Battle.trySwap(0, 2, 1, 2));
		assertEquals(2, Battle.tileGrid[0][2]);
		assertTrue(Battle.findMatches() > 0);
	}

	@Test
	public void aColourRunFillsManaAndASkullRunHurtsTheOpponent()
	{
		Battle.tileGrid[0][0] = Battle.tileGrid[0][1] = Battle.tileGrid[0][2] = 2;
		// Side 0 gets one mana of kind 2 for each cleared tile. Cleared cells stay at -1 until the
		// refill, and a run of three gives no extra turn.
		assertTrue(Battle.clearMatches());
		assertEquals(3, Battle.mana[0][2]);
		assertEquals(-1, Battle.tileGrid[0][1]);
		assertFalse(Battle.doneFlags[0]);

		fillWithoutRuns();
		// Kind 9 counts as damage to side 1 instead of mana. Its three tiles are queued and only
		// applied by settleDamage.
		Battle.tileGrid[5][0] = Battle.tileGrid[5][1] = Battle.tileGrid[5][2] = 9;
		assertTrue(Battle.clearMatches());
		assertEquals(3, Battle.pendingDamage[1]);
		Battle.settleDamage(1);
		assertEquals(47, Battle.hp[1]);
		assertEquals(50, Battle.hp[0]);
	}

	@Test
	public void aRunOfFourGivesAnotherTurn()
	{
		// This makes a vertical run of four of colour 0. It gives 4 mana and sets the extra-turn
		// flag.
		Battle.tileGrid[0][4] = Battle.tileGrid[1][4] = Battle.tileGrid[2][4] = Battle.tileGrid[3][4] = 0;
		assertTrue(Battle.clearMatches());
		assertEquals(4, Battle.mana[0][0]);
		assertTrue(Battle.doneFlags[0]);
	}

	@Test
	public void theBattleIsWonAtZeroEnemyHpAndLostAtZeroHeroHp()
	{
		assertEquals(-1, Battle.checkOver());
		Battle.hp[1] = 2;
		// Damage without the flag is only queued, so the battle is not over yet. Settling 5
		// against 2 HP leaves 0, not -3.
		Battle.damage(1, 5, false);
		assertEquals(-1, Battle.checkOver());
		Battle.settleDamage(1);
		assertEquals(0, Battle.hp[1]);
		assertEquals(0, Battle.checkOver());

		Battle.hp[1] = 30;
		// With the flag set, the damage applies at once: checkOver sees the hero at 0 without a
		// settleDamage call.
		Battle.damage(0, 99, true);
		assertEquals(1, Battle.checkOver());
	}

	@Test
	public void theComputersMoveIsAnAdjacentSwapThatMatches()
	{
		// A dealt board has no run, yet findBestMove still finds a swap and stores its two cells
		// in the computerRow and computerCol fields.
		Battle.dealBoard();
		assertEquals(0, Battle.findMatches());
		assertTrue(Battle.findBestMove(1) >= 0);
		int r1 = Battle.computerRow1, c1 = Battle.computerCol1;
		int r2 = Battle.computerRow2, c2 = Battle.computerCol2;
		// A Manhattan distance of 1 means the two cells are neighbours.
		assertEquals(1, Math.abs(r1 - r2) + Math.abs(c1 - c2));
		assertTrue(Battle.trySwap(r1, c1, r2, c2));
	}

	@Test
	public void aSpellCastsThroughItemEffectsWhenTheManaIsThere()
	{
		// Spell 24 heals two per blue tile and clears them; it costs 3 blue, cooldown 2. The game's
		// own table comes back afterwards, for the battles played in the same run.
		byte[][] table = ItemEffects.itemStats;
		// The blank table leaves spell 24 with only the two entries set below.
		ItemEffects.itemStats = new byte[133][7];
		try
		{
			ItemEffects.itemStats[24][2] = 3;
			ItemEffects.itemStats[24][5] = 2;
			Battle.spells[0][0] = 24;
			Battle.hp[0] = 10;
			Battle.mana[0][2] = 2;
			// 2 blue is under the cost of 3.
			assertFalse(Battle.canCast(0, 0));

			Battle.mana[0][2] = 5;
			assertTrue(Battle.canCast(0, 0));
			// The count is taken before the cast, because the spell clears those tiles.
			int blue = Battle.countItem(2);
			Battle.castSpell(0, 0);
			assertEquals(10 + 2 * blue, Battle.hp[0]);
			// 5 - 3 = 2.
			assertEquals(2, Battle.mana[0][2]);
			assertEquals(2, Battle.spellCooldowns[0][0]);
			assertFalse(Battle.canCast(0, 0));
			// After the cast the board moves into its falling phase.
			assertEquals(Battle.PH_FALL, Battle.phase);
		}
		finally
		{
			ItemEffects.itemStats = table;
		}
	}

	@Test(timeout = 20000)
	public void aSpellWithNoTileToActOnLeavesTheBoardAsItIs()
	{
		// Spell 59 takes a colour tile, and spell 3 puts colour 0 on tiles of the other kinds
		// that its mask names: these boards hold neither
		for (int r = 0; r < Battle.rows; r++)
			for (int c = 0; c < Battle.cols; c++)
				Battle.tileGrid[r][c] = 7 + (r + c) % 3;
		// Only kinds 7, 8 and 9 are on this board.
		int[][] board = copyBoard();
		ItemEffects.applyGroupEffect(59);
		assertBoard(board);

		for (int r = 0; r < Battle.rows; r++)
			for (int c = 0; c < Battle.cols; c++)
				Battle.tileGrid[r][c] = (r + c) % 2 == 0 ? 0 : 7;
		// Colour 0 and kind 7 alternate in a checkerboard.
		board = copyBoard();
		ItemEffects.applyGroupEffect(3);
		assertBoard(board);
	}

	/** Starts mini-game mode with that goal and a move limit of 20. */
	private static void startMode(int mode, int goal)
	{
		Battle.battleMode = mode;
		Battle.goalLeft = Battle.goalTotal = goal;
		Battle.movesUsed = 0;
		Battle.moveLimit = 20;
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				Battle.visited[r][c] = false;
	}

	private static void row(int r, int c, int kind)
	{
		// This writes c, c+1 and c+2, so the caller must keep c+2 inside the board.
		Battle.tileGrid[r][c] = Battle.tileGrid[r][c + 1] = Battle.tileGrid[r][c + 2] = kind;
	}

	@Test
	public void hammersAreLeftByRunsAndAHammerRunWearsTheGoalDown()
	{
		startMode(1, 4);
		// A run of colour 1 leaves kind 7 in its middle cell (2,4) and does not count toward the
		// goal.
		row(2, 3, 1);
		assertTrue(Battle.clearMatches());
		assertEquals(7, Battle.tileGrid[2][4]);
		assertEquals(4, Battle.goalLeft);

		fillWithoutRuns();
		row(5, 0, 7);
		// Three cleared 7s bring the goal from 4 down to 1.
		Battle.clearMatches();
		assertEquals(1, Battle.goalLeft);
		// -1 means play goes on. Reaching the move limit gives 1, and a goal of 0 gives 0 even at
		// the limit.
		assertEquals(-1, Battle.checkMode());
		Battle.movesUsed = 20;
		assertEquals(1, Battle.checkMode());
		Battle.goalLeft = 0;
		assertEquals(0, Battle.checkMode());
	}

	@Test
	public void treasureCollectsCoinsBagsAndChestsUntilItsMovesAreUsed()
	{
		startMode(2, 0);
		Battle.moveLimit = 16;
		row(0, 0, 20);
		row(4, 4, 22);
		Battle.clearMatches();
		// The two runs together bring 9 gold and one container at index 1.
		assertEquals(9, Battle.gold[0]);
		assertEquals(1, Battle.containers[0][1]);
		fillWithoutRuns();
		// The three 19s form no run. The mode reports -1 while moves remain, and 0, not 1, once
		// all 16 are used.
		Battle.tileGrid[0][0] = Battle.tileGrid[0][1] = Battle.tileGrid[1][2] = 19;
		assertEquals(-1, Battle.checkMode());
		Battle.movesUsed = 16;
		assertEquals(0, Battle.checkMode());
	}

	@Test
	public void aUnitComesHomeWhenItsGemLiesOnItsCell()
	{
		startMode(4, 2);
		Battle.unitWant[0] = 31;
		Battle.unitWant[1] = 33;
		Battle.tileGrid[Battle.unitRow(1)][Battle.unitCol(1)] = 33;
		// Only unit 1's cell holds the gem it wants. Its want is negated to mark it home, and the
		// goal drops by one.
		Battle.unitsHome();
		assertEquals(1, Battle.goalLeft);
		assertEquals(-33, Battle.unitWant[1]);
		assertEquals(31, Battle.unitWant[0]);
	}

	@Test
	public void aVerticalRunDownToTheBottomRowFillsItsCell()
	{
		startMode(5, 2);
		row(7, 0, 24);
		// A horizontal run on the bottom row leaves the goal at 2. Only the vertical run of 25s
		// reaching row 7 turns its bottom cell into 18 and counts.
		Battle.clearMatches();
		assertEquals(2, Battle.goalLeft);
		fillWithoutRuns();
		Battle.tileGrid[5][3] = Battle.tileGrid[6][3] = Battle.tileGrid[7][3] = 25;
		Battle.clearMatches();
		assertEquals(18, Battle.tileGrid[7][3]);
		assertEquals(1, Battle.goalLeft);
		Battle.goalLeft = 0;
		assertEquals(0, Battle.checkMode());
	}

	@Test
	public void everyCellCountsOnceTowardsTheClearGoalAndARunOfFourGivesAMoveBack()
	{
		startMode(6, 10);
		Battle.movesUsed = 3;
		row(3, 2, 5);
		Battle.tileGrid[3][5] = 5;
		Battle.tileGrid[2][3] = Battle.tileGrid[4][3] = 5;
		// Four 5s in row 3 plus the column-3 run through (2,3) to (4,3) cover 6 distinct cells,
		// since (3,3) counts once. That makes 10 - 6 = 4, and the run of four gives a move back: 3
		// - 1 = 2.
		Battle.clearMatches();
		assertEquals(4, Battle.goalLeft);
		assertEquals(2, Battle.movesUsed);
		fillWithoutRuns();
		// (3,5) was already counted by the first clear, so only 2 new cells count: 4 - 2 = 2.
		Battle.tileGrid[3][5] = Battle.tileGrid[4][5] = Battle.tileGrid[5][5] = 6;
		Battle.clearMatches();
		assertEquals(2, Battle.goalLeft);
	}

	// ---- Played in the game (GameHarness) ----

	private static final int KEY_1 = 49;

	/**
	 * From the main menu to the practice list, with a new hero in the first slot or the one there.
	 * Returns whether the hero was made here.
	 */
	private static boolean toPracticeList() throws Exception
	{
		GameHarness.startToMainMenu();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(40);
		// -1 marks an empty slot. Pressing into it needs one more FIRE to make the hero.
		boolean created = GameState.saveSlotStatus[0] == -1;
		GameHarness.press(GameHarness.FIRE);
		if (created)
			GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(45);
		for (int i = 0; i < 5; i++)
			GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(46);
		return created;
	}

	/** Back from the practice list to the main menu; a hero made by the test is deleted on the way. */
	private static void backToMainMenu(boolean created) throws Exception
	{
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(45);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		leaveSlots(created);
	}

	private static void leaveSlots(boolean created) throws Exception
	{
		GameHarness.waitForScreen(40);
		if (created)
		{
			GameHarness.press(GameHarness.DOWN);
			GameHarness.press(GameHarness.FIRE);
			GameHarness.waitForScreen(41);
			GameHarness.press(GameHarness.UP);
			GameHarness.press(GameHarness.FIRE);
			GameHarness.waitForScreen(40);
			// Deleting the test's hero empties slot 0 again.
			assertEquals(-1, GameState.saveSlotStatus[0]);
		}
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(2);
	}

	/** Waits for the board to take the player's keys. */
	private static void waitForInput() throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		// Screen 70 is the board. Keys are taken only in the input phase with no wait pending, and
		// the loop gives up after 20 seconds.
		while (GameCore.screenId != 70 || Battle.phase != Battle.PH_INPUT || Battle.wait > 0)
		{
			assertTrue("no input phase", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** A swap that makes a run, made as a player does: cursor to the gem, Select, an arrow. */
	private static void playMove() throws Exception
	{
		waitForInput();
		// findBestMove(-1) here stores a matching swap for the hero to play.
		assertEquals(0, Battle.findBestMove(-1));
		int r = Battle.computerRow1, c = Battle.computerCol1;
		// The second cell is taken to be below or to the right of the first, so DOWN or RIGHT
		// makes the swap.
		boolean down = Battle.computerRow2 > r;
		while (Battle.cursorRow != r)
			GameHarness.press(Battle.cursorRow < r ? GameHarness.DOWN : GameHarness.UP);
		while (Battle.cursorCol != c)
			GameHarness.press(Battle.cursorCol < c ? GameHarness.RIGHT : GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(down ? GameHarness.DOWN : GameHarness.RIGHT);
	}

	/** Stops the game loop (its pause bit), so that the test alone runs the program's code. */
	private static void holdLoop() throws Exception
	{
		// The sleep gives the loop time to see the bit before the test changes shared state.
		GameCore.gameFlags |= 2;
		Thread.sleep(300);
	}

	/** 24 copies of the item, none equipped. */
	private static void fillInventory(int item)
	{
		for (int i = 0; i < 24; i++)
			GameState.inventory[i] = item;
		GameState.inventoryCount = 24;
		for (int s = 0; s < 6; s++)
			GameState.equipSlots[s] = -1;
	}

	@Test
	public void thePracticeListStartsTheChosenModeWhichPlaysWithTheKeysAndEndsInItsResult() throws Exception
	{
		boolean created = toPracticeList();
		// The page is chosen with RIGHT, at most five presses, until pageIndex reaches 2.
		for (int i = 0; i < 4; i++)
			GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.DOWN);
		for (int i = 0; i < 5 && MenuScreens.pageIndex != 2; i++)
			GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		waitForInput();
		assertEquals(6, Battle.battleMode);
		assertEquals(2, Battle.modeLevel);
		assertEquals(45, Battle.goalLeft);

		GameHarness.press(KEY_1);
		GameHarness.waitForScreen(64);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		playMove();
		waitForInput();
		assertEquals(1, Battle.movesUsed);
		// A swap clears at least 3 cells, so 45 drops to 42 or lower.
		assertTrue(Battle.goalLeft <= 42);

		// The last move is lost: the result, then the practice list with the mode still chosen
		Battle.movesUsed = Battle.moveLimit - 1;
		playMove();
		GameHarness.waitForScreen(29);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(46);
		// The list cursor still sits on the mode that was played.
		assertEquals(4, GameCore.boxes[0].cursor);
		backToMainMenu(created);
	}

	@Test
	public void withTwentyFourItemsTheChosenRewardGoesToStorageWhereTakingWaitsForRoom() throws Exception
	{
		boolean created = toPracticeList();
		holdLoop();
		// Copies are kept so the hero's items can be put back at the end.
		int[] inventory = (int[]) GameState.inventory.clone();
		byte count = GameState.inventoryCount;
		byte[] equipped = (byte[]) GameState.equipSlots.clone();
		byte[] level = BattleController.entryLevel;
		byte[][] a = BattleController.extraA, b = BattleController.extraB, c = BattleController.extraC;
		try
		{
			// A reward set of two items; the first is chosen
			BattleController.currentItemCode = 0;
			BattleController.entryLevel = new byte[] { 2 };
			BattleController.extraA = new byte[][] { { 5, 7 } };
			BattleController.extraB = new byte[][] { { 1, 2 } };
			BattleController.extraC = new byte[][] { { 2, 1 } };
			fillInventory(ItemData.encode(5, 1, 1));
			GameCore.interruptFlags = 8;
			// With interrupt flag 8 set, leaving the battle goes to screen 31. Action 33 then
			// opens storage, screen 26, with the reward entry.
			GameCore.leaveBattle();
			assertEquals(31, GameCore.currentScreen);
			GameCore.runAction(33);
			assertEquals(26, GameCore.currentScreen);
			assertEquals(1, MenuScreens.entryCount);

			// With 24 items the inventory is full, so taking the entry moves nothing.
			GameCore.runAction(19);
			assertEquals(1, MenuScreens.entryCount);
			assertEquals(24, GameState.inventoryCount);
			GameCore.boxes[0].moveCursorTo(1);
			// Action 79 moves an inventory item into storage, freeing a place and adding a second
			// entry.
			GameCore.runAction(79);
			assertEquals(23, GameState.inventoryCount);
			assertEquals(2, MenuScreens.entryCount);
			GameCore.boxes[0].moveCursorTo(0);
			GameCore.runAction(19);
			// The reward now fills place 23.
			assertEquals(ItemData.encode(5, 1, 2), GameState.inventory[23]);
			assertEquals(1, MenuScreens.entryCount);
		}
		finally
		{
			BattleController.entryLevel = level;
			BattleController.extraA = a;
			BattleController.extraB = b;
			BattleController.extraC = c;
			GameCore.gameFlags &= ~2;
		}
		// Back with an item left asks first, and No stays
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(69);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(26);
		// An emptied storage is left with Back, for the screen the battle came from
		holdLoop();
		// This frees a place so that the last storage entry can be taken, which leaves storage
		// empty.
		GameState.removeItem(0);
		GameCore.runAction(19);
		assertEquals(0, MenuScreens.entryCount);
		GameCore.gameFlags &= ~2;
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(46);

		System.arraycopy(inventory, 0, GameState.inventory, 0, 24);
		GameState.inventoryCount = count;
		System.arraycopy(equipped, 0, GameState.equipSlots, 0, equipped.length);
		backToMainMenu(created);
	}

	@Test
	public void aCampaignTreasureGamePaysItsGoldAndItsLootIsTakenUpTo24Items() throws Exception
	{
		boolean created = toPracticeList();
		holdLoop();
		byte slot = GameState.currentSlot;
		short progress = GameState.questProgress[slot];
		int[] inventory = (int[]) GameState.inventory.clone();
		byte count = GameState.inventoryCount;
		byte[] equipped = (byte[]) GameState.equipSlots.clone();
		try
		{
			// Campaign step 10 is a treasure game; it ends with 40 gold, two resources and two items
			GameCore.inBattle = true;
			BattleController.actionIndex = 10;
			fillInventory(ItemData.encode(5, 1, 1));
			// One item is removed, so 23 remain and there is room for exactly one more.
			GameState.removeItem(0);
			int gold = GameState.gold[slot];
			Battle.battleMode = 2;
			Battle.gold[0] = 40;
			Battle.containers[0][1] = 2;
			Battle.containers[0][2] = 2;
			// Winning pays 40 gold and opens the loot list, screen 56. It has one row per resource
			// plus the two item rows.
			Battle.finishBattle(true);
			assertEquals(gold + 40, GameState.gold[slot]);
			assertEquals(56, GameCore.currentScreen);
			int resources = Battle.containers[0][1];
			int rows = MenuScreens.entryCount;
			assertEquals(resources + 2, rows);

			GameCore.boxes[1].moveCursorTo(resources);
			GameCore.runAction(76);
			assertEquals(24, GameState.inventoryCount);
			GameCore.boxes[1].moveCursorTo(resources);
			GameCore.runAction(76);
			// The first take fills the inventory to 24. The second item stays in the list, which
			// now has one row fewer.
			assertEquals(rows - 1, MenuScreens.entryCount);
			int kind = MenuScreens.entryValues[0];
			int stock = GameState.counters[kind];
			GameCore.boxes[1].moveCursorTo(0);
			GameCore.runAction(76);
			// Taking a resource row raises that counter.
			assertTrue(GameState.counters[kind] > stock);

			// Leaving with loot left asks first: No returns to it, Yes goes on with the campaign
			GameCore.interruptFlags = 0;
			GameCore.replaceScreen(69);
			// On screen 69, action 4 answers No and goes back to the loot list; action 3 answers
			// Yes and sets the campaign screen 61 as next.
			GameCore.runAction(4);
			assertEquals(56, GameCore.currentScreen);
			GameCore.replaceScreen(69);
			GameCore.runAction(3);
			assertEquals(61, GameCore.nextScreen);
		}
		finally
		{
			// The campaign's next step is not loaded
			GameCore.inBattle = false;
			GameCore.nextScreen = GameCore.screenId;
			GameCore.waitingForLoad = false;
			GameState.questProgress[slot] = progress;
			BattleController.actionIndex = progress;
			System.arraycopy(inventory, 0, GameState.inventory, 0, 24);
			GameState.inventoryCount = count;
			System.arraycopy(equipped, 0, GameState.equipSlots, 0, equipped.length);
			// The restored progress and items are saved over the hero's slot.
			GameState.saveCharacter(slot, false);
			// The screens are unwound to the slot screen, where leaveSlots expects to begin.
			GameCore.popUntil(40);
			GameCore.switchScreen(40);
			GameCore.gameFlags &= ~2;
		}
		leaveSlots(created);
	}
}
