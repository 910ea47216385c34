import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStateTest
{
	@Test
	public void aSixthActiveSpellIsRefusedAndRemovingOneFreesASlot()
	{
		GameState.activeCount = 0;
		GameState.activeSlots = new byte[] { -1, -1, -1, -1, -1 };
		GameState.learnedFlags = new boolean[20];
		for (int i = 0; i < 6; i++)
			GameState.addActiveSlot(i);
		assertEquals(5, GameState.activeCount);
		assertFalse(GameState.learnedFlags[5]);

		GameState.removeActiveSlot(2);
		assertEquals(4, GameState.activeCount);
		assertFalse(GameState.learnedFlags[2]);
		assertEquals(3, GameState.activeSlots[2]);
		GameState.addActiveSlot(5);
		assertTrue(GameState.learnedFlags[5]);
	}
}
