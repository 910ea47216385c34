import java.io.File;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless host, with its record store in
 * target/test-home, and presses keys on the game's canvas as a player would.
 */
public final class GameHarness
{
	public static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static boolean started;

	private GameHarness()
	{
	}

	/** Starts the game and answers the sound prompt, leaving it on the main menu. */
	public static synchronized void startToMainMenu() throws Exception
	{
		if (!started)
		{
			started = true;
			File home = new File("target/test-home");
			deleteTree(home);
			home.mkdirs();
			System.setProperty("user.home", home.getAbsolutePath());
			System.setProperty("java.awt.headless", "true");
			new Thread(new Runnable()
			{
				public void run()
				{
					org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "game.jad", "PuzzleQuest2" });
				}
			}).start();
			waitForScreen(1);
			press(FIRE);
		}
		// A test that stopped partway left the game deeper in the menus: Back leads out again.
		for (int i = 0; i < 8 && GameCore.currentScreen > 2 && GameCore.screenId == 50; i++)
			press(RIGHT_SOFT);
		waitForScreen(2);
	}

	/** Waits until GameCore shows the menu screen, or fails after 20 s. */
	public static void waitForScreen(int screen) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (GameCore.currentScreen != screen || GameCore.screenId != 50)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("screen " + screen + " not reached; at " + GameCore.currentScreen + " (state " + GameCore.screenId + ")");
			Thread.sleep(20);
		}
		Thread.sleep(200);
	}

	/** Moves box 0 of the current screen to row and selects it. */
	public static void choose(int row) throws Exception
	{
		choose(GameCore.boxes[0], row);
	}

	/** Moves the cursor of box, which has the focus, to row and selects it. */
	public static void choose(BoxDrawer box, int row) throws Exception
	{
		while (box.cursor != row)
			press(box.cursor < row ? DOWN : UP);
		press(FIRE);
	}

	/** Presses and releases one key, a frame apart each way. */
	public static void press(int keyCode) throws Exception
	{
		GameCore.instance.keyPressed(keyCode);
		Thread.sleep(150);
		GameCore.instance.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** From the main menu, creates a hero of the given class (0..3) in the empty slot 0; ends on the hub. */
	public static void newHero(int heroClass) throws Exception
	{
		press(FIRE);
		waitForScreen(40);
		press(FIRE);
		waitForScreen(11);
		press(DOWN);
		// The class row starts on the class chosen last time.
		for (int i = 0; i < 4 && GameCore.boxes[1].cursor != heroClass; i++)
			press(RIGHT);
		press(LEFT_SOFT);
		waitForScreen(45);
	}

	/** From the hub or the slot screen, deletes the hero in slot 0 (Yes on the question) and returns to the main menu. */
	public static void deleteHero() throws Exception
	{
		if (GameCore.currentScreen == 45)
			press(RIGHT_SOFT);
		waitForScreen(40);
		press(DOWN);
		BoxDrawer buttons = GameCore.boxes[1];
		for (int i = 0; i < 3 && buttons.cursor != 1; i++)
			press(DOWN);
		press(FIRE);
		waitForScreen(41);
		press(UP);
		press(FIRE);
		waitForScreen(40);
		press(RIGHT_SOFT);
		waitForScreen(2);
	}

	/**
	 * Pauses the game as hiding the canvas does, runs the set-up while the frame loop stands still
	 * (a stand-in for what play outside the job under test would have brought), and resumes with key 5.
	 */
	public static void whilePaused(Runnable setUp) throws Exception
	{
		GameCore.instance.hideNotify();
		Thread.sleep(200);
		setUp.run();
		press('5');
	}

	private static void deleteTree(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				deleteTree(children[i]);
		f.delete();
	}
}
