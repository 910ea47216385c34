/*
 * Checks the main menu's sound option, the about screen, the exit question, pausing, the hidden
 * more-games row and the hero slot screen, reaching each with key presses through GameHarness from
 * the main menu the @Before restores. Checks of what is saved first change or clear the value in
 * memory, then reload it from the record store, so a match shows it was written there. The hero
 * test leaves slot 0 empty, as the other tests that make heroes expect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MainMenuTest
{
	/**
	 * Rows of the main menu's box 0, counted from 0.
	 */
	private static final int PLAY = 0, OPTIONS = 1, HELP = 2, EXIT = 3;

	@Before
	public void onMainMenu() throws Exception
	{
		GameHarness.startToMainMenu();
	}

	@Test
	public void theSoundOptionIsSavedInTheGlobalRecord() throws Exception
	{
		GameHarness.choose(OPTIONS);
		GameHarness.waitForScreen(3);
		// menuSelection holds the sound option as 0 or 1; pressing toward the other value flips
		// it, so 1 - before is expected: 0 with RIGHT gives 1.
		int before = GameCore.menuSelection;
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(before == 0 ? GameHarness.RIGHT : GameHarness.LEFT);
		assertEquals(1 - before, GameCore.menuSelection);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(2);

		// The old value is put back in memory so only loadGlobalState can bring the flipped one,
		// which Back must have saved.
		GameCore.menuSelection = before;
		GameState.loadGlobalState();
		assertEquals(1 - before, GameCore.menuSelection);
	}

	@Test
	public void aboutShowsTheVersionFromTheJad() throws Exception
	{
		GameHarness.choose(HELP);
		GameHarness.waitForScreen(4);
		GameHarness.choose(4);
		GameHarness.waitForScreen(5);
		// The harness loads game.jad, so string 534 on the about screen must end with the version
		// given there.
		assertTrue(TextEngine.f_sc_getStringAsUTF8(534).endsWith("1.0.0"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(4);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(2);
	}

	@Test
	public void exitPreselectsNoAndNoReturns() throws Exception
	{
		GameHarness.choose(EXIT);
		GameHarness.waitForScreen(7);
		// The question opens on row 1, No, and Select there returns to the main menu; gameFlags
		// bit 1 is set afterwards.
		assertEquals(1, GameCore.boxes[0].cursor);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(2);
		assertTrue((GameCore.gameFlags & 1) == 1);
	}

	@Test
	public void hidingTheCanvasPausesAndKeyFiveResumes() throws Exception
	{
		// Hiding sets bit 2; Select does not clear it, only key 5 does.
		GameCore.instance.hideNotify();
		assertTrue((GameCore.gameFlags & 2) == 2);
		GameHarness.press(GameHarness.FIRE);
		assertTrue((GameCore.gameFlags & 2) == 2);
		GameHarness.press('5');
		assertFalse((GameCore.gameFlags & 2) == 2);
	}

	@Test
	public void moreGamesIsHiddenWithoutAnInfoUrl()
	{
		// Bit 0x1000 of row 3 in the main menu's layout, the flag the test name calls hidden.
		assertTrue((GameCore.screenLayouts[2][3] & 0x1000) != 0);
	}

	@Test
	public void aHeroIsCreatedSavedReloadedAndDeletedWithNoFirst() throws Exception
	{
		GameHarness.choose(PLAY);
		GameHarness.waitForScreen(40);
		// saveSlotStatus is -1 for an empty slot and 0 once a hero is saved there.
		assertEquals(-1, GameState.saveSlotStatus[0]);

		// Back out of creation leaves the slot empty.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(11);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(40);
		assertEquals(-1, GameState.saveSlotStatus[0]);

		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(11);
		// DOWN reaches the class row and RIGHT moves it one place; the check that the class is 1
		// expects the row to start on class 0.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.RIGHT);
		String name = GameState.characterNames[0];
		int heroClass = GameState.classIds[0];
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(45);
		assertEquals(1, heroClass);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(40);
		// The slot screen shows two boxes once slot 0 holds a hero.
		assertEquals(2, GameCore.boxCount);

		// The stored record reads back as it was saved.
		GameState.characterNames[0] = null;
		GameState.classIds[0] = 0;
		GameState.loadGlobalState();
		GameState.loadAllCharacters();
		assertEquals(name, GameState.characterNames[0]);
		assertEquals(heroClass, GameState.classIds[0]);

		// Delete asks first with No preselected; No keeps the hero, Yes empties the slot.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.choose(GameCore.boxes[1], 1);
		GameHarness.waitForScreen(41);
		assertEquals(1, GameCore.boxes[0].cursor);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(40);
		assertEquals(0, GameState.saveSlotStatus[0]);
		GameHarness.choose(GameCore.boxes[1], 1);
		GameHarness.waitForScreen(41);
		GameHarness.choose(0);
		GameHarness.waitForScreen(40);
		assertEquals(-1, GameState.saveSlotStatus[0]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(2);
	}
}
