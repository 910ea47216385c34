import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The arena played from the main menu: the opponent list, the duel, its results and rewards. */
public class ArenaTest
{
	@Before
	public void toOpponentList() throws Exception
	{
		GameHarness.startToMainMenu();
		GameHarness.newHero(0);
		for (int i = 0; i < 6; i++)
			GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(49);
	}

	/** Back from the opponent list to the hub, which reloads what the arena let go of, then the hero is deleted. */
	private static void leave() throws Exception
	{
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(45);
		// The title the main menu draws is among them
		assertTrue(GameCore.sprites[8] != null);
		GameHarness.deleteHero();
	}

	/** Select on the list starts the fight; returns whether the versus slide (state 71) showed. */
	private static boolean fight() throws Exception
	{
		boolean slide = false;
		GameCore.instance.keyPressed(GameHarness.FIRE);
		Thread.sleep(150);
		GameCore.instance.keyReleased(GameHarness.FIRE);
		long end = System.currentTimeMillis() + 20000;
		while (GameCore.screenId != 70 || Battle.phase != Battle.PH_INPUT || Battle.wait > 0)
		{
			slide |= GameCore.screenId == 71;
			assertTrue("no input phase", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		// What the enemy's opening spells left on the hero goes, so a board a test sets plays as set
		for (int s = 0; s < 10; s++)
			Battle.removeEffect(0, s);
		return slide;
	}

	private static void waitForInput() throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (GameCore.screenId != 70 || Battle.phase != Battle.PH_INPUT || Battle.wait > 0)
		{
			assertTrue("no input phase", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Colors laid out so that no two neighbours in a row or column are alike. */
	private static void fillWithoutRuns()
	{
		for (int r = 0; r < Battle.rows; r++)
			for (int c = 0; c < Battle.cols; c++)
				Battle.tileGrid[r][c] = (r + 2 * c) % 5;
	}

	private static void cursorTo(int r, int c) throws Exception
	{
		while (Battle.cursorRow != r)
			GameHarness.press(Battle.cursorRow < r ? GameHarness.DOWN : GameHarness.UP);
		while (Battle.cursorCol != c)
			GameHarness.press(Battle.cursorCol < c ? GameHarness.RIGHT : GameHarness.LEFT);
	}

	/** The computer's own best swap for the hero, made with the keys. */
	private static void playMove() throws Exception
	{
		waitForInput();
		assertTrue(Battle.findBestMove(0) >= 0);
		boolean down = Battle.computerRow2 > Battle.computerRow1;
		cursorTo(Battle.computerRow1, Battle.computerCol1);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(down ? GameHarness.DOWN : GameHarness.RIGHT);
	}

	/**
	 * Queues damage that leaves side p without HP even if blocked, through the engine's damage
	 * API; it lands when the hero's next move settles.
	 */
	private static void endBattle(int p, int screen) throws Exception
	{
		waitForInput();
		Battle.damage(p, 10 * Battle.maxHp[p], false);
		playMove();
		GameHarness.waitForScreen(screen);
	}

	@Test
	public void aFightFromTheListEndsInItsResultsAndReturnsToTheListWithTheSlotSaved() throws Exception
	{
		int first = Battle.boardType;
		GameHarness.press(GameHarness.RIGHT);
		assertTrue(Battle.boardType != first);
		int opponent = Battle.boardType;

		assertTrue(fight());
		assertEquals(opponent, Battle.boardType);
		assertEquals(0, Battle.battleMode);
		assertEquals(GameState.maxHp[0], Battle.maxHp[0]);
		assertEquals(0, Battle.findMatches());

		// The two sides trade blows on a set board: the hero lines up three skulls in the top row,
		// and the enemy, left without mana, item gauge or effects, takes the row of four skulls at the bottom
		for (int s = 0; s < 10; s++)
			Battle.removeEffect(1, s);
		Battle.statValues[1] = 0;
		for (int k = 0; k < 5; k++)
			Battle.mana[1][k] = 0;
		fillWithoutRuns();
		Battle.tileGrid[0][0] = Battle.tileGrid[0][1] = Battle.tileGrid[1][2] = 9;
		// A kind that never drops ends the top row's run, so what falls in cannot give the hero a run of four
		Battle.tileGrid[0][3] = 7;
		Battle.tileGrid[7][0] = Battle.tileGrid[7][1] = Battle.tileGrid[7][3] = Battle.tileGrid[6][2] = 9;
		int hero = Battle.hp[0], enemy = Battle.hp[1];
		cursorTo(1, 2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.UP);
		waitForInput();
		assertTrue(Battle.hp[0] < hero);
		assertTrue(Battle.hp[1] < enemy);
		int experience = GameState.experience[0];
		endBattle(0, 29);
		assertEquals(experience + Battle.experienceWon, GameState.experience[0]);

		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(49);
		assertEquals(1, GameState.saveSlotStatus[0]);
		GameState.experience[0] = 0;
		GameState.loadAllCharacters();
		assertEquals(experience + Battle.experienceWon, GameState.experience[0]);
		assertEquals(GameState.maxHp[0], GameState.currentHp[0]);
		leave();
	}

	@Test
	public void aRefusedSwapACascadeASpellAndTheMenuThatResumesOrFlees() throws Exception
	{
		fight();
		// A board where moving the skull at 6,2 down makes a row of four skulls, and the fall then
		// lines up three red gems in the bottom row
		fillWithoutRuns();
		Battle.tileGrid[7][0] = Battle.tileGrid[7][1] = Battle.tileGrid[7][3] = Battle.tileGrid[6][2] = 9;
		Battle.tileGrid[7][2] = Battle.tileGrid[6][3] = Battle.tileGrid[7][4] = 0;
		// A swap the cascade leaves alone, so the board is not dealt again (which empties the mana)
		Battle.tileGrid[1][7] = 4;
		int[][] board = new int[8][];
		for (int r = 0; r < 8; r++)
			board[r] = (int[]) Battle.tileGrid[r].clone();

		// Sideways the skull matches nothing: the swap is refused and the board stays
		cursorTo(6, 2);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(6, Battle.selectedRow);
		GameHarness.press(GameHarness.LEFT);
		assertEquals(-1, Battle.selectedRow);
		assertEquals(Battle.PH_INPUT, Battle.phase);
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				assertEquals(board[r][c], Battle.tileGrid[r][c]);

		int enemy = Battle.hp[1];
		int red = Battle.mana[0][0];
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		waitForInput();
		// The skulls hurt the enemy; the red mana can only come from the cascade
		assertTrue(Battle.hp[1] < enemy);
		assertTrue(Battle.mana[0][0] >= red + 3);
		// The row of four gives another turn
		assertEquals(0, Battle.activePlayer);

		// Spell 0 costs three red and gives two more turns
		red = Battle.mana[0][0];
		assertEquals(0, Battle.spells[0][0]);
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(Battle.PH_SPELLS, Battle.phase);
		GameHarness.press(GameHarness.FIRE);
		waitForInput();
		assertEquals(red - 3, Battle.mana[0][0]);
		assertEquals(0, Battle.activePlayer);
		assertEquals(1, Battle.moveBonus[0]);

		// Back opens the battle menu: its first item resumes, its second flees to the list
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(32);
		GameHarness.press(GameHarness.FIRE);
		waitForInput();
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(32);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(49);
		assertEquals(Battle.PH_IDLE, Battle.phase);
		leave();
	}

	@Test
	public void aWinPaysGoldAndExperienceAndALevelWithANewSpellOpensTheLevelUpScreens() throws Exception
	{
		// A hero of level 3, nine points short of level 4, where its class learns a spell
		GameState.gainExperience(101);
		GameState.gainExperience(200);
		GameState.gainExperience(600 - GameState.experience[0] - 9);
		assertEquals(3, GameState.levels[0]);
		int gold = GameState.gold[0];
		int experience = GameState.experience[0];
		int learned = GameState.learnedCount;
		int second = GameState.statBase[1];

		fight();
		endBattle(1, 28);
		assertTrue(Battle.experienceWon > 9);
		assertEquals(gold + Battle.goldWon, GameState.gold[0]);
		assertEquals(experience + Battle.experienceWon, GameState.experience[0]);
		assertEquals(4, GameState.levels[0]);
		assertEquals(learned + 1, GameState.learnedCount);

		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(30);
		// The first level-up shows its hint over the screen; Select reads it
		while (GameCore.awaitingAction)
			GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(57);
		assertEquals(GameState.learnedSkills[learned], GameState.lastSkillId);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(50);

		// Key 1 previews the second attribute; Select adds the point to it and saves
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press('1');
		GameHarness.waitForScreen(58);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(50);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(49);
		assertEquals(second + 1, GameState.statBase[1]);
		GameState.statBase[1] = 0;
		GameState.loadCharacter(GameState.currentSlot, true);
		assertEquals(second + 1, GameState.statBase[1]);
		leave();
	}

	@Test
	public void anEquippedItemIsRefusedUntilGoldFillsTheGaugeThenUsedOnce() throws Exception
	{
		// A ring a battle would have brought, equipped in ring slot 2
		GameHarness.whilePaused(new Runnable()
		{
			public void run()
			{
				GameState.equipItem(2);
			}
		});
		fight();
		int ring = Battle.equipped[0][2];
		assertEquals(2, ring);
		// A bottom row of coins but one, the missing coin above its gap
		for (int r = 0; r < Battle.rows; r++)
			for (int c = 0; c < Battle.cols; c++)
				Battle.tileGrid[r][c] = r == 7 && c != 3 || r == 6 && c == 3 ? 8 : (r + 2 * c) % 5;

		// The list shows the spell, then the ring, which the empty gauge refuses
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(Battle.PH_SPELLS, Battle.phase);
		assertEquals(6, Battle.spellRow);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Battle.PH_SPELLS, Battle.phase);
		assertEquals(ring, Battle.equipped[0][2]);
		GameHarness.press(GameHarness.RIGHT_SOFT);

		// Eight coins fill the gauge past the ring's stat and give another turn
		cursorTo(6, 3);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		waitForInput();
		assertEquals(0, Battle.activePlayer);
		assertTrue(Battle.statValues[0] >= ItemData.rankTotal(ring, 0));
		// A blocking effect still refuses it
		int slot = Battle.addEffect(0, 11, 2, null);
		assertTrue(!ItemData.isAvailable(0, ring));
		Battle.removeEffect(0, slot);

		int enemy = Battle.hp[1];
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		// The ring's damage lands once the board is still, the turn passes, and the ring is gone
		// for the rest of the battle but stays equipped
		long end = System.currentTimeMillis() + 20000;
		while (Battle.activePlayer == 0)
		{
			assertTrue("the turn did not pass", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		assertTrue(Battle.hp[1] < enemy);
		assertEquals(-1, Battle.equipped[0][2]);
		assertEquals(ring, GameState.getEquippedItem(2));
		waitForInput();
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(32);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(49);
		leave();
	}
}
