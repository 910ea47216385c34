/*
 * Drives the hero's status, inventory and spellbook screens with key presses through GameHarness
 * and checks what they show and store against GameState, then tests the slot, level and attribute
 * rules by calling GameState directly. Each screen test starts on the main menu that the @Before
 * restores, creates a hero in slot 0, works from the hub (screen 45) and deletes the hero at the
 * end, so the next test again finds slot 0 empty. The direct rule tests borrow slot 0 by setting
 * GameState.currentSlot and put the earlier value back at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CharacterScreensTest
{
	/**
	 * Rows of the hub's box 0, counted from 0 as box.cursor counts them, for GameHarness.choose.
	 */
	private static final int STATUS = 1, INVENTORY = 2, SPELLS = 3;

	@Before
	public void onMainMenu() throws Exception
	{
		// The harness starts the emulator only on its first call; later calls back out of any
		// deeper menu to the main menu.
		GameHarness.startToMainMenu();
	}

	/** The first visit of a screen shows a one-page hint; Select closes it and the screen's Back label returns. */
	private static void readHint() throws Exception
	{
		// Each caller reaches its screen with a fresh hero, so the hint must be up; the assertion
		// fails if the screen opened without it.
		assertTrue(GameCore.awaitingAction);
		GameHarness.press(GameHarness.FIRE);
		assertFalse(GameCore.awaitingAction);
		assertEquals(136, GameCore.rightSoftkey);
	}

	private static String cell(BoxDrawer box, int i)
	{
		// Box items are held encoded; decodeString turns one into a Java string, and trim drops
		// surrounding spaces so it compares with a plain number such as "12".
		return TextEngine.decodeString(box.itemText[i]).trim();
	}

	private static int slot()
	{
		// Index of the hero's record, which loadCharacter reads to show what Back saved.
		return GameState.currentSlot;
	}

	@Test
	public void statusTabsShowTheValuesAndKeyOneOpensAttributeDetails() throws Exception
	{
		GameHarness.newHero(0);
		GameHarness.choose(STATUS);
		GameHarness.waitForScreen(35);
		readHint();

		// On this tab box 1 holds label and value pairs, so the value of stat i sits at item 2 * i
		// + 1: stat 0 at item 1, stat 4 at item 9.
		GameHarness.press(GameHarness.RIGHT);
		for (int i = 0; i < 5; i++)
			assertEquals("" + GameState.getEffectiveStat(i), cell(GameCore.boxes[1], 2 * i + 1));
		// The next three tabs are checked by their first value only, for index 0 of defense, stat
		// level and combat score.
		GameHarness.press(GameHarness.RIGHT);
		assertEquals("" + GameState.getDefenseScore(0, 0), cell(GameCore.boxes[1], 1));
		GameHarness.press(GameHarness.RIGHT);
		assertEquals("" + GameState.getStatLevel(0, 0), cell(GameCore.boxes[1], 1));
		GameHarness.press(GameHarness.RIGHT);
		assertEquals("" + GameState.getCombatScore(0, 0), cell(GameCore.boxes[1], 1));

		// Four RIGHTs led to the last tab, so three LEFTs return to the stat tab; the attribute is
		// whatever row box 1's cursor lands on after two DOWNs.
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		int attribute = GameCore.boxes[1].cursor;
		GameHarness.press('1');
		GameHarness.waitForScreen(62);
		// The details screen also lists pairs, so the cells count twice the rows and the bonus
		// sits five cells from the end: with 10 rows, n is 20 and the cell is 15.
		int n = GameCore.boxes[0].itemCount * 2;
		assertEquals("+" + GameState.getDefenseScore(attribute, 0), cell(GameCore.boxes[0], n - 5));
		// Back leads from the details to the status screen, then to the hub, where deleteHero can
		// start.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(35);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(45);
		GameHarness.deleteHero();
	}

	@Test
	public void itemsEquipAndUnequipByTheSlotRulesAndAnotherClassesItemIsRefused() throws Exception
	{
		GameHarness.newHero(0);
		// Rewards a battle would have brought: weapons of classes 0 and 2, a two-slot item and a
		// ring, each auto-equipped where it fits.
		GameHarness.whilePaused(new Runnable()
		{
			public void run()
			{
				// Each call adds the item to the inventory in turn, so rows 0 to 3 hold 56, 54, 33
				// and 2; equipSlots store inventory rows, not item ids.
				GameState.equipItem(56);
				GameState.equipItem(54);
				GameState.equipItem(33);
				GameState.equipItem(2);
			}
		});
		assertEquals(0, GameState.equipSlots[0]);
		GameHarness.choose(INVENTORY);
		GameHarness.waitForScreen(12);
		readHint();
		// Four items take four of the 24 places.
		assertEquals("4/24", "" + GameState.inventoryCount + "/24");

		// Weapons tab: the class-2 weapon has no select code and stays unequipped.
		GameHarness.press(GameHarness.DOWN);
		// Row 1 is the class-2 weapon; its left softkey is 154, the same value the shop shows when
		// there is no buy key.
		assertEquals(1, GameCore.boxes[1].cursor);
		assertEquals(154, GameCore.leftSoftkey);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, GameState.equipSlots[0]);
		// On row 0, the equipped weapon, Select acts as a toggle: the first press empties slot 0
		// and the second fills it again.
		GameHarness.press(GameHarness.UP);
		assertEquals(177, GameCore.leftSoftkey);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(-1, GameState.equipSlots[0]);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, GameState.equipSlots[0]);

		// Ring tab: the ring replaces the two-slot item, which leaves both slots 2 and 3.
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(2, GameCore.boxes[0].cursor);
		assertEquals(2, GameState.equipSlots[2]);
		assertEquals(2, GameState.equipSlots[3]);
		// Box 1 may keep its row across tabs, so DOWN is pressed only when row 1, the ring, is not
		// already chosen.
		if (GameCore.boxes[1].cursor != 1)
			GameHarness.press(GameHarness.DOWN);
		assertEquals(1, GameCore.boxes[1].cursor);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(3, GameState.equipSlots[2]);
		assertEquals(-1, GameState.equipSlots[3]);

		// ItemData.lastSlot holds the id of the item the details show, here 2, the ring.
		GameHarness.press('1');
		GameHarness.waitForScreen(59);
		assertEquals(2, ItemData.lastSlot);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(12);

		// Back saves: the equipment reads back from the record.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(45);
		// The in-memory slot is changed first so that the values after loadCharacter can only come
		// from the saved record.
		GameState.equipSlots[2] = -1;
		GameState.loadCharacter(slot(), true);
		assertEquals(0, GameState.equipSlots[0]);
		assertEquals(3, GameState.equipSlots[2]);
		assertEquals(-1, GameState.equipSlots[3]);
		GameHarness.deleteHero();
	}

	@Test
	public void theSpellbookTogglesSpellsAndRefusesASixthActiveOne() throws Exception
	{
		GameHarness.newHero(0);
		// Fifteen levels, as battles would give them: a class spell at levels 1, 4, .., 16.
		GameHarness.whilePaused(new Runnable()
		{
			public void run()
			{
				// Each call raises the level by one at most (see the level test), so fifteen calls
				// take the hero from level 1 to 16 and the six spell levels give six spells.
				for (int i = 0; i < 15; i++)
					GameState.gainExperience(100000);
			}
		});
		assertEquals(6, GameState.learnedCount);
		GameHarness.choose(SPELLS);
		GameHarness.waitForScreen(13);
		readHint();

		// Five DOWNs reach row 5, the sixth spell; with five already active its Select is refused
		// and the softkey shows 154.
		for (int i = 0; i < 5; i++)
			GameHarness.press(GameHarness.DOWN);
		assertEquals(5, GameCore.boxes[0].cursor);
		assertEquals(154, GameCore.leftSoftkey);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(5, GameState.activeCount);
		assertFalse(GameState.learnedFlags[5]);

		// Turning off row 4 frees a place, so row 5 can then be turned on and the count is back at
		// five.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(4, GameState.activeCount);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameState.learnedFlags[5]);
		assertEquals(5, GameState.activeCount);

		// Key 1 opens the spell details in place, without a new screen; the first Back clears
		// showDetails and the second leaves for the hub.
		GameHarness.press('1');
		assertTrue(MenuScreens.showDetails);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertFalse(MenuScreens.showDetails);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(45);
		// Cleared in memory so that the true value after loading proves row 5's state was saved,
		// as is row 4's false.
		GameState.learnedFlags[5] = false;
		GameState.loadCharacter(slot(), true);
		assertTrue(GameState.learnedFlags[5]);
		assertFalse(GameState.learnedFlags[4]);
		GameHarness.deleteHero();
	}

	@Test
	public void equipSlotRules()
	{
		// Sets up slot 0 as a class-0 hero with an empty inventory and all six equip slots free,
		// without going through the screens.
		int saved = GameState.currentSlot;
		GameState.currentSlot = 0;
		GameState.classIds[0] = 0;
		GameState.inventoryCount = 0;
		for (int i = 0; i < 6; i++)
			GameState.equipSlots[i] = -1;
		// Two rings take both ring slots, so a two-slot item stays unequipped.
		GameState.equipItem(2);
		GameState.equipItem(3);
		GameState.equipItem(33);
		// The rings at inventory rows 0 and 1 take slots 2 and 3, and item 33 at row 2 finds
		// neither free.
		assertEquals(0, GameState.equipSlots[2]);
		assertEquals(1, GameState.equipSlots[3]);

		// Taking out an equipped two-slot item frees both slots.
		GameState.removeItem(0);
		GameState.removeItem(0);
		GameState.equipItem(33);
		assertEquals(1, GameState.equipSlots[2]);
		assertEquals(1, GameState.equipSlots[3]);
		GameState.removeItem(1);
		assertEquals(-1, GameState.equipSlots[2]);
		assertEquals(-1, GameState.equipSlots[3]);
		// Clears the inventory again and puts back the slot the running game used.
		GameState.inventoryCount = 0;
		GameState.currentSlot = (byte) saved;
	}

	@Test
	public void theLevelRisesOnlyPastTheThresholdAndOneLevelACall()
	{
		int saved = GameState.currentSlot;
		GameState.currentSlot = 0;
		// A class-1 hero at level 1 with no experience.
		GameState.classIds[0] = 1;
		GameState.levels[0] = 1;
		GameState.experience[0] = 0;
		// Gaining exactly the threshold is not enough; one more point passes it.
		assertFalse(GameState.gainExperience(GameState.expThresholds[1]));
		assertTrue(GameState.gainExperience(1));
		assertEquals(2, GameState.levels[0]);
		// A huge gain still raises only one level per call, from 2 to 3, and level 3 brings no
		// skill, so lastSkillId is -1.
		assertTrue(GameState.gainExperience(1000000));
		assertEquals(3, GameState.levels[0]);
		assertEquals(-1, GameState.lastSkillId);
		// A gain of 0 still raises the level because the experience already held is past the next
		// threshold; level 4 brings the skill read at levelSkills[18][0].
		assertTrue(GameState.gainExperience(0));
		assertEquals(4, GameState.levels[0]);
		assertEquals(GameState.levelSkills[17 + 1][0], GameState.lastSkillId);
		// At level 50 no gain raises the level.
		GameState.levels[0] = 50;
		assertFalse(GameState.gainExperience(1000000));
		GameState.currentSlot = (byte) saved;
	}

	@Test
	public void theClassAttributesGrowEveryFifthLevelAndHitPointsEveryLevel()
	{
		int saved = GameState.currentSlot;
		GameState.currentSlot = 0;
		GameState.classIds[0] = 0;
		GameState.equipSlots[5] = -1;
		// Reads primaryStatA[0] for the class-0 hero and compares its base at levels 4, 5 and 10:
		// 5 adds 1, 10 adds 2, and max HP at 5 is above that at 4.
		int primary = GameState.primaryStatA[0];
		GameState.levels[0] = 4;
		int base = GameState.getStatBase(primary);
		int hp = GameState.calcMaxHp();
		GameState.levels[0] = 5;
		assertEquals(base + 1, GameState.getStatBase(primary));
		assertTrue(GameState.calcMaxHp() > hp);
		GameState.levels[0] = 10;
		assertEquals(base + 2, GameState.getStatBase(primary));
		GameState.currentSlot = (byte) saved;
	}
}
