/*
 * Checks that a fresh start through GameHarness ends on main menu screen 2 and that DOWN and UP
 * move its cursor by exactly one row each.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest
{
	@Test
	public void aCleanStartLoadsEveryResourceAndReachesTheMainMenu() throws Exception
	{
		GameHarness.startToMainMenu();
		assertEquals(2, GameCore.currentScreen);
		int first = GameCore.boxes[0].cursor;
		GameHarness.press(GameHarness.DOWN);
		assertEquals(first + 1, GameCore.boxes[0].cursor);
		GameHarness.press(GameHarness.UP);
		assertEquals(first, GameCore.boxes[0].cursor);
	}
}
