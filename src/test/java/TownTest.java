/*
 * Exercises the town's shop (screen 39) and forge (screens 55 and 61) with key presses, and checks
 * prices, stock rolls and upgrade spending by calling ItemData directly. The screen tests create a
 * hero, fund it through whilePaused, use reload to prove that what they did was saved, and delete
 * the hero again. The direct tests save the GameState values they change and put them back at the
 * end. Buying and selling move items between ItemData's shop lists and GameState's inventory, with
 * gold going the other way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TownTest
{
	/**
	 * Row of the hub's box 0 that opens the town.
	 */
	private static final int TOWN = 4;

	@Before
	public void onMainMenu() throws Exception
	{
		GameHarness.startToMainMenu();
	}

	private static int gold()
	{
		// Gold of the hero now loaded.
		return GameState.gold[GameState.currentSlot];
	}

	/** Leaves the town for the slot screen and loads the hero again with Continue, as after a restart. */
	private static void reload() throws Exception
	{
		// Two Backs lead through the hub to the slot screen; gold and the first inventory row are
		// then spoiled in memory so that after Continue, row 0 of box 1, their values must come
		// from the record.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(45);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(40);
		GameState.gold[0] = -1;
		GameState.inventory[0] = -1;
		if (GameCore.boxes[1].cursor != 0)
			GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(45);
	}

	@Test
	public void theShopSellsTwoItemsBuysOneBackAndRefusesWhatGoldCannotPay() throws Exception
	{
		GameHarness.newHero(0);
		GameHarness.choose(TOWN);
		GameHarness.waitForScreen(74);
		GameHarness.choose(0);
		GameHarness.waitForScreen(39);
		// ItemData.currentSlot picks the shop's list in slots and slotCounts; at least three items
		// are needed so a row is left to be refused after two are bought.
		final int shop = ItemData.currentSlot;
		int stock = ItemData.slotCounts[shop];
		assertTrue(stock >= 3);
		final int first = ItemData.slots[shop][0], second = ItemData.slots[shop][1];
		assertEquals(2, BoxDrawer.pageFlags[0]);
		assertEquals(154, GameCore.leftSoftkey);

		// Gold won elsewhere: exactly the first two prices.
		GameHarness.whilePaused(new Runnable()
		{
			// Exactly the two first prices, so both can be bought and gold ends at 0.
			public void run()
			{
				GameState.addGold(ItemData.itemValue(first) + ItemData.itemValue(second));
			}
		});
		// DOWN then UP returns to row 0, where the left softkey now reads 244 rather than 154.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.UP);
		assertEquals(244, GameCore.leftSoftkey);
		// Each Select buys the item on row 0, and the bought item leaves the list, so the second
		// press buys the second item.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, GameState.inventoryCount);
		assertEquals(first, GameState.inventory[0]);
		assertEquals(second, GameState.inventory[1]);
		assertEquals(0, gold());
		assertEquals(stock - 2, ItemData.slotCounts[shop]);

		// Short of gold: the row is marked, there is no buy key, and Select does nothing.
		assertEquals(2, BoxDrawer.pageFlags[0]);
		assertEquals(154, GameCore.leftSoftkey);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, GameState.inventoryCount);
		assertEquals(stock - 2, ItemData.slotCounts[shop]);

		// The hero's tab sells, and the sold item goes to the end of the shop's list.
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(178, GameCore.leftSoftkey);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(ItemData.sellPrice(first), gold());
		assertEquals(1, GameState.inventoryCount);
		assertEquals(second, GameState.inventory[0]);
		assertEquals(first, ItemData.slots[shop][stock - 2]);

		// The cursor stands on the only item left, so the details show the second item's id.
		GameHarness.press('1');
		GameHarness.waitForScreen(59);
		assertEquals(second, ItemData.lastSlot);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(39);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(74);

		// The stock is kept while it lasts, and everything reads back after a reload.
		GameHarness.choose(0);
		GameHarness.waitForScreen(39);
		// Reopening the shop keeps its list: stock - 2 items plus the one sold back.
		assertEquals(stock - 1, ItemData.slotCounts[shop]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(74);
		reload();
		assertEquals(ItemData.sellPrice(first), gold());
		assertEquals(1, GameState.inventoryCount);
		assertEquals(second, GameState.inventory[0]);
		assertEquals(stock - 1, ItemData.slotCounts[shop]);
		GameHarness.deleteHero();
	}

	@Test
	public void theForgeUpgradesWhenTheResourcesAreThereAndShowsWhatIsShort() throws Exception
	{
		GameHarness.newHero(0);
		// What battles would have brought: two items, one at the top tier, and exactly the
		// resources and gold the first one needs for its next tier.
		GameHarness.whilePaused(new Runnable()
		{
			public void run()
			{
				// Inventory rows 0 to 2 hold item 36, item 2 and the top-tier item 40.
				GameState.equipItem(36);
				GameState.equipItem(2);
				GameState.equipItem(ItemData.encode(40, 0, 4));
				int total = 0;
				for (int i = 0; i < 10; i++)
				{
					// The need for resource i is costTable[1] times statGrid[36][i], times 5 for
					// resources 7 to 9, so resource 8 takes five times the base amount; gold is
					// 100 times the sum of all needs.
					int need = ItemData.costTable[1] * (i > 6 ? 5 : 1) * ItemData.statGrid[36][i];
					GameState.addCounter(i, need);
					total += need;
				}
				GameState.addGold(total * 100);
			}
		});
		GameHarness.choose(TOWN);
		GameHarness.waitForScreen(74);
		// Row 2 of the town opens the forge, which lists the three items.
		GameHarness.choose(2);
		GameHarness.waitForScreen(55);
		assertEquals(0, BoxDrawer.pageFlags[0]);
		assertEquals(2, BoxDrawer.pageFlags[1]);

		// Short: the missing cells are highlighted, no upgrade key, Select does nothing.
		GameHarness.choose(1);
		GameHarness.waitForScreen(61);
		assertEquals(154, GameCore.leftSoftkey);
		boolean highlighted = false;
		for (int i = 0; i < GameCore.boxes[1].itemFonts.length; i++)
			highlighted |= GameCore.boxes[1].itemFonts[i] == 1;
		assertTrue(highlighted);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, GameState.inventory[1]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(55);

		// Top tier: the screen says so instead of a table.
		GameHarness.choose(2);
		GameHarness.waitForScreen(61);
		assertFalse(MenuScreens.showDetails);
		GameHarness.press(GameHarness.FIRE);
		// 4040 is the value ItemData.encode(40, 0, 4) gave the third item; at the top tier Select
		// leaves it unchanged.
		assertEquals(4040, GameState.inventory[2]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(55);

		GameHarness.choose(0);
		GameHarness.waitForScreen(61);
		// Row 0, item 36, has everything it needs: the left softkey reads 320, key 1 opens screen
		// 65 and Back returns.
		assertEquals(320, GameCore.leftSoftkey);
		GameHarness.press('1');
		GameHarness.waitForScreen(65);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(61);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(55);
		// Select upgrades item 36 to 1036, spends all the gold and every resource, and returns to
		// the forge list.
		assertEquals(1036, GameState.inventory[0]);
		assertEquals(0, gold());
		for (int i = 0; i < 10; i++)
			assertEquals(0, GameState.counters[i]);

		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(74);
		reload();
		assertEquals(1036, GameState.inventory[0]);
		assertEquals(0, gold());
		GameHarness.deleteHero();
	}

	@Test
	public void pricesScaleWithTierAndRowAndSaleFetchesAQuarter()
	{
		// Tier and row both raise the price: 200 at the base, 300 at tier 3, 495 at tier 3 and row
		// 4; a quarter of 495 is 123.75 and the sale pays 124.
		assertEquals(200, ItemData.itemValue(36));
		assertEquals(300, ItemData.itemValue(ItemData.encode(36, 0, 3)));
		assertEquals(495, ItemData.itemValue(ItemData.encode(36, 4, 3)));
		assertEquals(124, ItemData.sellPrice(ItemData.encode(36, 4, 3)));
		assertEquals(5, ItemData.sellPrice(0));
		assertEquals(1, ItemData.sellPrice(10003));
	}

	@Test
	public void theStockRollKeepsToTheCategoryAndTheHerosLevel()
	{
		// Each triple gives a category passed to roll and the lowest and highest item slot that
		// category may yield.
		int[][] ranges = { { 80, 0, 32 }, { 81, 54, 61 }, { 82, 68, 73 }, { 83, 62, 67 }, { 84, 74, 76 }, { 85, 33, 37 }, { 86, 38, 53 } };
		for (int n = 0; n < 200; n++)
		{
			int[] r = ranges[n % ranges.length];
			// At level 1 the roll keeps row and tier at 0; at level 20 both stay at 3 or below;
			// 200 runs cover each category many times.
			int low = ItemData.roll(r[0], -1, -1, 1, 0, 9, 9);
			assertTrue(ItemData.slotOf(low) >= r[1] && ItemData.slotOf(low) <= r[2]);
			assertEquals(0, ItemData.rowOf(low));
			assertEquals(0, ItemData.tierOf(low));
			int high = ItemData.roll(r[0], -1, -1, 20, 0, 9, 9);
			assertTrue(ItemData.rowOf(high) <= 3);
			assertTrue(ItemData.tierOf(high) <= 3);
		}
		// Category 12 with 2 and 1 as the last arguments always gives the same item, encode(12, 2,
		// 1).
		assertEquals(ItemData.encode(12, 2, 1), ItemData.roll(12, -1, -1, 1, 0, 2, 1));
	}

	@Test
	public void anUpgradeNeedsEveryResourceAndTheGoldAndSpendsThemOnlyWhenAsked()
	{
		int slot = GameState.currentSlot < 0 ? 0 : GameState.currentSlot;
		byte savedSlot = GameState.currentSlot;
		GameState.currentSlot = (byte) slot;
		int savedGold = GameState.gold[slot];
		int[] savedCounters = (int[]) GameState.counters.clone();

		int total = 0;
		for (int i = 0; i < 10; i++)
		{
			// Lays in exactly what costTable[2] asks for each resource, with 100 gold per resource
			// unit, for item 36 at tier 1.
			GameState.counters[i] = ItemData.costTable[2] * (i > 6 ? 5 : 1) * ItemData.statGrid[36][i];
			total += GameState.counters[i];
		}
		GameState.gold[slot] = total * 100;
		int item = ItemData.encode(36, 0, 1);
		// With true, trySpend only checks: one gold short or one unit of resource 7 short is
		// refused, and gold is untouched afterwards.
		assertTrue(ItemData.trySpend(item, true));
		GameState.gold[slot]--;
		assertFalse(ItemData.trySpend(item, true));
		GameState.gold[slot]++;
		GameState.counters[7]--;
		assertFalse(ItemData.trySpend(item, true));
		GameState.counters[7]++;
		assertEquals(total * 100, GameState.gold[slot]);
		// With false it spends, leaving gold and resource 7 at 0; the tier-4 item is refused as it
		// has no next tier.
		assertTrue(ItemData.trySpend(item, false));
		assertEquals(0, GameState.gold[slot]);
		assertEquals(0, GameState.counters[7]);
		assertFalse(ItemData.trySpend(ItemData.encode(36, 0, 4), true));

		GameState.gold[slot] = savedGold;
		// The saved clone replaces the array, so the counters are back as they were before the
		// test.
		GameState.counters = savedCounters;
		GameState.currentSlot = savedSlot;
	}
}
