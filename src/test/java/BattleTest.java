import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class BattleTest
{
	@Before
	public void setUp()
	{
		GameCore.random = new Random(7);
		Battle.clearBattle();
		for (int p = 0; p < 2; p++)
		{
			Battle.capacity[p] = 50;
			Battle.usedAmount[p] = 50;
			for (int k = 0; k < 5; k++)
				Battle.baseStats[p][k] = 20;
		}
		fillWithoutRuns();
	}

	/** Colours laid out so that no two neighbours in a row or column are alike. */
	private static void fillWithoutRuns()
	{
		for (int r = 0; r < Battle.rows; r++)
			for (int c = 0; c < Battle.cols; c++)
				Battle.tileGrid[r][c] = (r + 2 * c) % 5;
	}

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
		assertEquals(0, Battle.findMatches());

		Battle.tileGrid[0][0] = Battle.tileGrid[0][1] = Battle.tileGrid[0][2] = 2;
		assertEquals(1, Battle.findMatches());
		assertEquals(2, Battle.runKind[0]);
		assertEquals(3, Battle.runLength[0]);
		assertFalse(Battle.runVertical[0]);

		fillWithoutRuns();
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
		assertFalse(Battle.trySwap(0, 0, 0, 1));
		assertBoard(before);
		Battle.tileGrid[0][0] = Battle.tileGrid[0][1] = 2;
		Battle.tileGrid[2][2] = 2;
		before = copyBoard();
		assertFalse(Battle.trySwap(0, 2, 2, 2));
		assertBoard(before);

		Battle.tileGrid[1][2] = 2;
		assertTrue(Battle.trySwap(0, 2, 1, 2));
		assertEquals(2, Battle.tileGrid[0][2]);
		assertTrue(Battle.findMatches() > 0);
	}

	@Test
	public void aColourRunFillsManaAndASkullRunHurtsTheOpponent()
	{
		Battle.tileGrid[0][0] = Battle.tileGrid[0][1] = Battle.tileGrid[0][2] = 2;
		assertTrue(Battle.clearMatches());
		assertEquals(3, Battle.playerStats[0][2]);
		assertEquals(-1, Battle.tileGrid[0][1]);
		assertFalse(Battle.doneFlags[0]);

		fillWithoutRuns();
		Battle.tileGrid[5][0] = Battle.tileGrid[5][1] = Battle.tileGrid[5][2] = 9;
		assertTrue(Battle.clearMatches());
		assertEquals(3, Battle.pendingDamage[1]);
		Battle.settleDamage(1);
		assertEquals(47, Battle.usedAmount[1]);
		assertEquals(50, Battle.usedAmount[0]);
	}

	@Test
	public void aRunOfFourGivesAnotherTurn()
	{
		Battle.tileGrid[0][4] = Battle.tileGrid[1][4] = Battle.tileGrid[2][4] = Battle.tileGrid[3][4] = 0;
		assertTrue(Battle.clearMatches());
		assertEquals(4, Battle.playerStats[0][0]);
		assertTrue(Battle.doneFlags[0]);
	}

	@Test
	public void theBattleIsWonAtZeroEnemyHpAndLostAtZeroHeroHp()
	{
		assertEquals(-1, Battle.checkOver());
		Battle.usedAmount[1] = 2;
		Battle.applyChange(1, 5, false);
		assertEquals(-1, Battle.checkOver());
		Battle.settleDamage(1);
		assertEquals(0, Battle.usedAmount[1]);
		assertEquals(0, Battle.checkOver());

		Battle.usedAmount[1] = 30;
		Battle.applyChange(0, 99, true);
		assertEquals(1, Battle.checkOver());
	}

	@Test
	public void theComputersMoveIsAnAdjacentSwapThatMatches()
	{
		Battle.dealBoard();
		assertEquals(0, Battle.findMatches());
		assertTrue(Battle.findBestMove(1) >= 0);
		int r1 = Battle.computerRow1, c1 = Battle.computerCol1;
		int r2 = Battle.computerRow2, c2 = Battle.computerCol2;
		assertEquals(1, Math.abs(r1 - r2) + Math.abs(c1 - c2));
		assertTrue(Battle.trySwap(r1, c1, r2, c2));
	}

	@Test
	public void aSpellCastsThroughItemEffectsWhenTheManaIsThere()
	{
		// Spell 24 heals two per blue tile and clears them; it costs 3 blue, cooldown 2
		ItemEffects.itemStats = new byte[133][7];
		ItemEffects.itemStats[24][2] = 3;
		ItemEffects.itemStats[24][5] = 2;
		Battle.slotItems[0][0] = 24;
		Battle.usedAmount[0] = 10;
		Battle.playerStats[0][2] = 2;
		assertFalse(Battle.canCast(0, 0));

		Battle.playerStats[0][2] = 5;
		assertTrue(Battle.canCast(0, 0));
		int blue = Battle.countItem(2);
		Battle.castSpell(0, 0);
		assertEquals(10 + 2 * blue, Battle.usedAmount[0]);
		assertEquals(2, Battle.playerStats[0][2]);
		assertEquals(2, Battle.slotCounts[0][0]);
		assertFalse(Battle.canCast(0, 0));
		assertEquals(Battle.PH_FALL, Battle.selectedIndex);
	}
}
