import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CampaignTest
{
	private static final int CAMPAIGN = 0, JOURNAL = 7;

	@Before
	public void onMainMenu() throws Exception
	{
		GameHarness.startToMainMenu();
	}

	private static int progress()
	{
		return GameState.questProgress[GameState.currentSlot];
	}

	private static void setProgress(final int row) throws Exception
	{
		GameHarness.whilePaused(new Runnable()
		{
			public void run()
			{
				GameState.questProgress[GameState.currentSlot] = (short) row;
			}
		});
	}

	/**
	 * Waits for a campaign step's screen (27, 73 or 75) or the tutorial, taking the first choice on
	 * the result screens of a battle on the way; returns the message shown over the step, or 0.
	 */
	private static int nextStep() throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (GameCore.screenId != 56 && (GameCore.screenId != 50 || GameCore.currentScreen != 27 && GameCore.currentScreen != 73 && GameCore.currentScreen != 75))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no campaign step; at " + GameCore.currentScreen + " (state " + GameCore.screenId + ")");
			if (GameCore.screenId == 50 && GameCore.currentScreen != 45)
				GameHarness.press(GameHarness.FIRE);
			Thread.sleep(20);
		}
		Thread.sleep(200);
		return GameCore.awaitingAction ? BattleController.hintTextId : 0;
	}

	/** Back on a step's screen returns to the hub. */
	private static void leaveStep() throws Exception
	{
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(45);
	}

	/**
	 * Fights from the fight intro: once it is the hero's turn, the side that is to lose is brought
	 * down to 0 HP (what the rest of a fight would have done), and one legal swap ends the battle.
	 */
	private static void fight(final boolean win) throws Exception
	{
		GameHarness.press(GameHarness.LEFT_SOFT);
		long end = System.currentTimeMillis() + 20000;
		while (GameCore.screenId != 70 || Battle.phase != 3 || Battle.wait > 0)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no turn for the hero; state " + GameCore.screenId);
			Thread.sleep(20);
		}
		GameHarness.whilePaused(new Runnable()
		{
			public void run()
			{
				Battle.hp[win ? 1 : 0] = 0;
				if (!win)
					Battle.hp[1] = Battle.maxHp[1];
				Battle.findBestMove(-1);
			}
		});
		int r1 = Battle.computerRow1, c1 = Battle.computerCol1, r2 = Battle.computerRow2;
		while (Battle.cursorRow != r1)
			GameHarness.press(Battle.cursorRow < r1 ? GameHarness.DOWN : GameHarness.UP);
		while (Battle.cursorCol != c1)
			GameHarness.press(Battle.cursorCol < c1 ? GameHarness.RIGHT : GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(r2 > r1 ? GameHarness.DOWN : GameHarness.RIGHT);
	}

	/** Leaves the hub for the slot screen and loads the hero again with Continue, as after a restart. */
	private static void reload() throws Exception
	{
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(40);
		GameState.questProgress[0] = -1;
		GameState.playSeconds[0] = 0;
		if (GameCore.boxes[1].cursor != 0)
			GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(45);
	}

	@Test
	public void aWonStoryBattleMovesProgressOnAndSavesItWhileALostOneKeepsIt() throws Exception
	{
		GameHarness.newHero(0);
		GameHarness.choose(CAMPAIGN);
		assertEquals(3899, nextStep());
		GameHarness.press(GameHarness.FIRE);
		fight(true);
		GameHarness.waitForScreen(28);
		assertEquals(1, progress());

		// The next step follows the results at once; its quest's message comes first.
		assertEquals(3901, nextStep());
		assertEquals(27, GameCore.currentScreen);
		GameHarness.press(GameHarness.FIRE);
		fight(false);
		GameHarness.waitForScreen(29);
		nextStep();
		assertEquals(1, BattleController.actionIndex);
		assertEquals(1, progress());
		GameHarness.press(GameHarness.FIRE);
		leaveStep();

		reload();
		assertEquals(1, progress());
		GameHarness.deleteHero();
	}

	@Test
	public void eachStepKindOpensItsScreen() throws Exception
	{
		GameHarness.newHero(0);
		// {row of actionTable, its kind, the screen it opens, the mini-game mode of a hint}
		int[][] steps = { { 0, 6, 27, 0 }, { 5, 12, 75, 1 }, { 10, 4, 75, 2 }, { 11, 3, 73, 0 }, { 22, 11, 75, 6 }, { 173, 14, 75, 5 } };
		for (int i = 0; i < steps.length; i++)
		{
			setProgress(steps[i][0]);
			GameHarness.choose(CAMPAIGN);
			if (nextStep() != 0)
				GameHarness.press(GameHarness.FIRE);
			assertEquals(steps[i][1], BattleController.actionTable[BattleController.actionIndex][0]);
			assertEquals(steps[i][0], BattleController.actionIndex);
			assertEquals(steps[i][2], GameCore.currentScreen);
			if (steps[i][2] == 75)
				assertEquals(steps[i][3], BattleController.mode);
			leaveStep();
		}
		GameHarness.deleteHero();
	}

	@Test
	public void aCampaignMessageWaitsForSelectAndTheFirstVisitOneComesOnce() throws Exception
	{
		GameHarness.newHero(0);
		GameHarness.choose(CAMPAIGN);
		assertEquals(3899, nextStep());
		assertEquals(221, BattleController.leftSoftkeyOverride);
		assertTrue(GameCore.sprites[BattleController.hintSprite] != null);
		// One page: Back does not skip it, and the step's screen takes no key meanwhile.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertTrue(GameCore.awaitingAction);
		assertEquals(27, GameCore.currentScreen);
		GameHarness.press(GameHarness.FIRE);
		assertFalse(GameCore.awaitingAction);
		assertEquals(211, GameCore.leftSoftkey);
		leaveStep();

		GameHarness.choose(CAMPAIGN);
		assertEquals(0, nextStep());
		leaveStep();
		GameHarness.deleteHero();
	}

	@Test
	public void theJournalHintComesOnceAndItsFlagIsSaved() throws Exception
	{
		GameHarness.newHero(0);
		GameHarness.choose(JOURNAL);
		GameHarness.waitForScreen(36);
		assertTrue(GameCore.awaitingAction);
		assertEquals(1232, BattleController.hintTextId);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(45);

		reload();
		assertTrue((GameState.playSeconds[0] & 0x1000) != 0);
		GameHarness.choose(JOURNAL);
		GameHarness.waitForScreen(36);
		assertFalse(GameCore.awaitingAction);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(45);
		GameHarness.deleteHero();
	}

	@Test
	public void theJournalListsTheActiveQuestAtItsStageAndTheEntriesOfDoneQuests() throws Exception
	{
		GameHarness.newHero(0);
		// Steps 0..14 won: quests 1 to 7 are done, quest 10 (step 21) is under way, 7 steps in.
		setProgress(15);
		GameHarness.choose(JOURNAL);
		GameHarness.waitForScreen(36);
		GameHarness.press(GameHarness.FIRE);
		int quest = BattleController.itemIndexMap[9];
		assertEquals(1, GameCore.boxes[1].itemCount);
		assertEquals(1573 + 42 * quest, GameCore.boxes[1].itemIcons[0]);
		assertEquals(5, BattleController.entryRewardTable[quest]);

		GameHarness.press(GameHarness.RIGHT);
		BoxDrawer entries = GameCore.boxes[GameCore.boxCount - 1];
		assertEquals(7, entries.itemCount);
		for (int i = 0; i < 7; i++)
			assertEquals("" + (444 + BattleController.itemIndexMap[i]), TextEngine.decodeString(entries.itemText[i]).trim());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(45);
		GameHarness.deleteHero();
	}

	@Test
	public void theLastBattleShowsTheTutorialAndThenTheCampaignIsOver() throws Exception
	{
		GameHarness.newHero(0);
		setProgress(286);
		GameHarness.choose(CAMPAIGN);
		if (nextStep() != 0)
			GameHarness.press(GameHarness.FIRE);
		assertEquals(52, BattleController.actionTable[286][1]);
		fight(true);
		assertEquals(56, nextStep() == 0 ? GameCore.screenId : -1);
		assertEquals(0, GameCore.tutorialPage);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, GameCore.tutorialPage);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(45);
		assertEquals(287, progress());
		assertTrue((GameCore.screenLayouts[45][1] & 0x1000) != 0);
		assertEquals(7, GameCore.boxes[0].itemCount);

		reload();
		assertEquals(287, progress());
		GameHarness.deleteHero();
	}

	@Test
	public void anInternalBuildsChapterListStartsTheCampaignFromAChapterTemplate() throws Exception
	{
		GameHarness.whilePaused(new Runnable()
		{
			public void run()
			{
				GameState.muted = false;
			}
		});
		// Opening and leaving the slot screen builds the main menu again, now with the chapter list.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(40);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(2);
		int row = 0;
		while (!TextEngine.decodeString(GameCore.boxes[0].itemText[row]).trim().equals("160"))
			row++;
		GameHarness.choose(row);
		GameHarness.waitForScreen(44);
		assertEquals(55, GameCore.boxes[0].itemCount);
		GameHarness.choose(2);
		if (nextStep() != 0)
			GameHarness.press(GameHarness.FIRE);
		assertEquals(0, GameState.currentSlot);
		assertEquals("SV2", GameState.characterNames[0]);
		assertEquals(2 * 286 / 54, progress());
		assertEquals(75, GameCore.currentScreen);
		leaveStep();

		GameHarness.whilePaused(new Runnable()
		{
			public void run()
			{
				GameState.muted = true;
			}
		});
		// The campaign was entered from the main menu, so Back on the hub returns there.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(2);
		GameHarness.choose(0);
		GameHarness.deleteHero();
	}
}
