/*
 * A Canvas that keeps the game's shared static state in one place. It tracks sound requests over
 * twelve Player slots, runs a blocking wait around requests handled by GameHost, records key and
 * pointer input as bit masks, and reads startup settings from a resource. Key codes become bits
 * through the gridColors table. The isDown, isHeld and isTouched queries read those bits, choosing
 * between their two mask arguments by bonus, and endFrame clears them. processSoundQueue works
 * through requests left in static fields (a stop, a restart, a queued play), waits while
 * dialogScrolling is set, and repeats until busy3 is cleared.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class Display extends Canvas implements Runnable {

	private static int[] xOffsets = {0, 7};
	private static int[] scores;
	private static String statusText;
	private static int currentFileIndex;
	private static int cursorCol2;
	private static int frameCounter2;
	private static byte phase;
	private static int keyHeldState;
	private static int tickCounter;
	private static int maxLowerHeight;
	private static int cursorX4;
	private static int countA;
	private static int countB;
	private static byte[] glyphWidths;
	private static int[][] fontHeaders;
	private static short[][] cachedShapes;
	private static int[] counters2;
	private static int[] costs2;
	private static byte cameraX3;
	private static byte cameraY;
	private static boolean canAttack;
	private static boolean canDefend;
	private static boolean soundOn2;
	private static boolean paused;
	private static Player[] players;
	private static int[] musicLengths;
	/**
	 * Request code held by each slot: bits 13–14 give the group, bit 15 (0x8000) marks priority,
	 * and the low 9 bits index costs2; a negative value means the slot holds no sound.
	 */
	private static int[] musicLoops;
	private static int[] musicVolumes;
	private static byte[] activeCounts;
	/**
	 * Slot of the sound playing as priority, or -1 for none.
	 */
	private static byte currentPlayer;
	private static int currentLevel;
	/**
	 * Priority request and its loop count (in cursor), saved while paused; a later one overwrites
	 * an earlier one.
	 */
	private static int deferredCode;
	private static int cursor;
	private static int dialogLine;
	private static boolean needsRedraw;
	private static boolean dialogScrolling;
	private static boolean busy3;
	private static int cursorX;
	private static int gold;
	private static int experience;
	public static boolean gamePaused;
	public static GameHost display;
	private static int bonus;

	/**
	 * Only when not paused: a slot that holds a sound is stopped if its Player is STARTED (400);
	 * otherwise only its recorded loop count is zeroed. Clearing dialogScrolling also ends the 20
	 * ms wait in processSoundQueue.
	 */
	public static void stopAllSounds() {
		if (!paused) {
			suspendSound();
			for (int i = 0; i < 12; i++) {
				if (musicLoops[i] >= 0)
					if (players[i].getState() == 400) {
						stopPlayer(i);
					} else {
						musicVolumes[i] = 0;
					}
			}
			currentPlayer = -1;
			currentLevel = -1;
			dialogScrolling = false;
		}
	}

	/*
	 * A sound id >= 0 matches that sound; -3 matches sounds flagged 0x8000;
	 * any other negative id matches any playing sound.
	 */
	private static boolean isChannelBusy(int sound) {
		for (int i = 0; i < 12; i++) {
			if (players[i] != null && players[i].getState() == 400)
				if (sound >= 0) {
					if (sound == musicLoops[i])
						return true;
				} else if (sound == -1)
					return true;
				else if (sound != -3)
					return true;
				else if ((musicLoops[i] & 0x8000) != 0)
					return true;
		}
		return false;
	}

	/**
	 * Pending work sits in sentinel fields where -1 means empty: experience is a sound to stop,
	 * dialogLine a slot to rewind and restart, cursorX a sound to play with loop count gold. The
	 * loop keeps going until busy3 is set false elsewhere.
	 */
	public static void processSoundQueue() {
		busy3 = true;
		do {
			if (experience >= 0) {
				int stopped = experience;
				for (int i2 = 0; i2 < 12; i2++) {
					if (musicLoops[i2] == stopped)
						if (players[i2].getState() == 400) {
							stopPlayer(i2);
						} else {
							musicVolumes[i2] = 0;
						}
				}
				// A sound that is stopped in this pass also loses any queued play of the same
				// code, so it is not restarted straight away.
				if (experience == cursorX)
					cursorX = -1;
				experience = -1;
			}
			if (dialogLine != -1) {
				int index;
				int slot = index = dialogLine;
				try {
					players[slot].setMediaTime(0L);
				} catch (Throwable throwable) {
				}
				try {
					players[index].setMediaTime(0L);
				} catch (Throwable throwable) {
				}
				startPlayer(index);
				dialogLine = -1;
			}
			// Each break queued drops the play request with no retry.
			queued: if (cursorX >= 0) {
				int queuedSound = cursorX;
				cursorX = -1;
				int loopCount = gold;
				int request = queuedSound;
				if (!paused) {
					// Only groups 0 and 1 are ever started; requests in groups 2 and 3 are
					// dropped.
					if ((request >> 13 & 3) < 2) {
						countPlaying();
						boolean priority;
						if (((priority = (request & 0x8000) != 0 ? true : false) == false
								|| canAttack)
								&& (priority != false || canDefend)) {
							// A new priority request replaces a running priority sound only if the
							// running one has the lower cost, e.g. running cost 2 against new cost
							// 3 resets the old slot and goes on; running 5 against new 3 drops the
							// new request. A priority slot whose Player is not STARTED is reset
							// without the comparison.
							if (priority && currentPlayer >= 0) {
								if (!(players[currentPlayer] == null
										|| players[currentPlayer]
												.getState() != 400)) {
									int current = musicLoops[currentPlayer];
									if (!(costs2[current & 0x1ff] < costs2[request & 0x1ff]))
										break queued;
								}
								resetPlayer(currentPlayer);
								currentPlayer = -1;
								countPlaying();
							}
							// Reaching slot == 12 means no slot holds this request yet; a request
							// that is already playing is not restarted.
							int slot;
							for (slot = 0; slot < 12; slot++)
								if (musicLoops[slot] == request)
									break;
							if (slot == 12
									|| players[slot].getState() != 400) {
								boolean canPlay = true;
								int group = request >> 13 & 3;
								// The group may start only if it has no active sound and testFlag
								// accepts the counts with one more in this group; the count is
								// raised for the test and then put back.
								if (activeCounts[group] > 0)
									canPlay = false;
								else {
									activeCounts[group]++;
									canPlay = testFlag(activeCounts[0],
											activeCounts[1]);
									activeCounts[group]--;
								}
								if (!canPlay) {
									if (currentPlayer >= 0) {
										int[] counts = new int[2];
										int[] countsCopy = counts;
										counts[group]++;
										countsCopy[musicLengths[currentPlayer]]++;
										if (testFlag(countsCopy[0], countsCopy[1])) {
										}
									}
								} else {
									// A negative result from acquirePlayer means no slot was
									// given, and nothing plays.
									slot = acquirePlayer(request);
									if (slot >= 0) {
										if (priority)
											currentPlayer = (byte) slot;
										musicVolumes[slot] = loopCount;
										try {
											players[slot].setLoopCount(loopCount);
										} catch (Throwable throwable) {
										}
										try {
											players[slot].setMediaTime(0L);
										} catch (Throwable throwable) {
										}
										startPlayer(slot);
									}
								}
							}
						}
					}
				} else if ((request & 0x8000) != 0) {
					deferredCode = request;
					cursor = loopCount;
				}
			}
			needsRedraw = true;
			// Sleeps at least once, so each pass takes 20 ms or more, and longer while
			// dialogScrolling stays true.
			do {
				try {
					Thread.sleep(20L);
				} catch (Exception exception) {
				}
			} while (dialogScrolling);
			needsRedraw = false;
		} while (busy3);
	}

	private static void setVibrate(boolean enabled) {
		soundOn2 = enabled;
		// On MIDP, vibrate(0) stops any vibration that is running.
		if (!enabled)
			display2.vibrate(0);
	}

	public static boolean runScriptFile(String name) {
		return runScript(name, (byte[]) null);
	}

	/*
	 * Starts the request 'name' with optional data and waits until it ends;
	 * returns true if it succeeded.
	 */
	public static boolean runScript(String name, byte[] data) {
		// gamePaused stays true for the whole wait and is cleared before the method returns.
		gamePaused = true;
		GameHost host;

		(host = display).buffer = null;
		// The timeout for this call comes from the timeoutSetting left by the previous call;
		// baseSeed then becomes the setting for the next call.
		GameHost.timeoutMillis = GameHost.timeoutSetting;
		GameHost.position = 0;
		GameHost.length = 0;
		host.state = 1;
		host.reset();
		host.mode = 1;
		GameHost.requestName = name;
		GameHost.requestData = data;
		GameHost.timeoutSetting = baseSeed;
		elapsedMillis();

		// Polls every 50 ms until the host reaches state 6 (success) or 5, or
		// GameMenuScreen.waiting is set.
		while (display.state != 6 && display.state != 5 && !GameMenuScreen.waiting) {

			long l;

			// elapsedMillis shares one clock for the whole class; it is read before the loop, so
			// the first step counts only time since the wait began.
			l = elapsedMillis();

			GameHost current = display;
			long l1 = l;

			// A timeout of 0 means none. Otherwise each step subtracts real elapsed time, e.g.
			// 3000 ms runs out after about 60 steps of 50 ms. The host is then cancelled, marked
			// as timed out, set to state 5 and mode 2, and run on a new thread, and the loop ends
			// at its next check.
			if (GameHost.timeoutMillis != 0L) {
				if ((GameHost.timeoutMillis -= l1) <= 0L) {
					GameHost.timeoutMillis = 0L;
					current.cancel();
					current.timedOut = true;
					current.state = 5;
					current.mode = 2;
					System.gc();
					(new Thread(current)).start();
				}
			}
			updateLoadingDots();

			try {
				Thread.sleep(50L);
			} catch (Exception exception) {
			}
		}
		gamePaused = false;

		// Only state 6 counts as success; a timeout, state 5 or the waiting flag all return false.
		if (display.state == 6)
			return true;
		else
			return false;
	}

	/**
	 * Hands over the response once; a second call returns null until a new response is stored.
	 */
	public static byte[] takeResult() {
		byte[] result = GameHost.responseData;
		GameHost.responseData = null;
		return result;
	}

	public static long clickMask;
	private static long idleMillis;
	public static long heldKeys;
	private static int keyCount;
	private static long pendingKeys;
	private static long multiKeyMask;
	public static long touchedKeys;
	private static boolean animating2Unused;
	private static final int[][] gridColors;
	public static int difficultyLevel;
	public static int frameCounter;
	private static boolean gestureActive;
	public static int bonusPoints2;
	private static int pointerTick;
	private static int camX;
	private static int fieldBottom;
	private static int camY;
	private static int actionIndex;
	private static int tapX;
	private static int tapY;
	private static int tapState;

	/**
	 * Bit i is set for every row i of gridColors that lists the code, e.g. a code found in rows 0
	 * and 4 gives 0x11; an unknown code gives 0.
	 */
	private static long keyMask(int code) {
		long mask;
		mask = 0L;

		for (int i = 0; i < gridColors.length; i++) {
			for (int i2 = 0; i2 < gridColors[i].length; i2++) {
				if (gridColors[i][i2] == code) {
					mask = mask | 1L << i;
				}
			}
		}

		return mask;
	}

	/**
	 * Releasing any mapped key clears every bit of clickMask and multiKeyMask, not just its own.
	 */
	private static void releaseKey(int code) {
		if (keyMask(code) == 0L) {
			return;
		}
		clickMask = 0L;
		multiKeyMask = 0L;
	}

	/**
	 * Both masks are cleared first, so only the newest press stays down; a code of 0 leaves them
	 * empty.
	 */
	public final void keyPressed(int i) {
		clickMask = 0L;
		idleMillis = 0L;
		if (i == 0)
			return;
		long l = keyMask(i);
		if (l != 0L) {
			// digit sequences typed on the keypad unlock extra flags
			if (animating2Unused && l >= 1L && l <= 1L << 9) {
				selectedIndex2 *= 10;
				selectedIndex2 += keyIndex(l) - keyIndex(1L);
				selectedIndex2 %= comboCounter;
				if (selectedIndex2 == 61363848) {
					animCount |= 2;
					selectedIndex2 = 0;
				} else if (selectedIndex2 == 84836316) {
					animCount |= 1;
					selectedIndex2 = 0;
				}
			}

			clickMask |= l;
			idleMillis |= l;
		}
	}

	public final void keyReleased(int i) {
		releaseKey(i);
	}

	protected final void pointerPressed(int i, int i2) {
		recordPress(1, i, i2);
	}

	protected final void pointerReleased(int i, int i2) {
		// After endFrame sets gestureActive, a release is sent at once as kind 0 and the pending
		// pointer state is cleared. Otherwise, a release in the same tick as a press becomes a
		// tap.
		if (gestureActive) {
			dispatchPointer(0, i, i2);
			camX = -1;
			actionIndex = -1;
			tapState = -1;
			gestureActive = false;
		} else {
			if (pointerTick == tick && camX == 1)
				recordTap(i, i2);
			else
				recordPress(3, i, i2);
		}
	}

	protected final void pointerDragged(int i, int i2) {
		recordPress(2, i, i2);
	}

	/**
	 * Kinds are 1 press, 2 drag and 3 release; each call overwrites the last, so only one event
	 * per tick is kept.
	 */
	private static void recordPress(int mask, int x, int y) {
		pointerTick = tick;
		camX = mask;
		fieldBottom = x;
		camY = y;
	}

	/**
	 * When nothing is pending (bonusPoints2 == 0), a release is sent as a press followed by a tap,
	 * and a drag is retried as a press; the loop runs at most twice. Any other event is stored as
	 * it is.
	 */
	private static void dispatchPointer(int mask, int x, int y) {
		while (true) {
			if (mask == 3 && bonusPoints2 == 0) {
				dispatchPointer(1, x, y);
				recordTap(x, y);
				return;
			}
			if (mask != 2 || bonusPoints2 != 0) {
				bonusPoints2 = mask;
				difficultyLevel = x;
				frameCounter = y;
				return;
			}
			mask = 1;
		}
	}

	private static void recordTap(int x, int y) {
		tapState = 2;
		actionIndex = 3;
		tapX = x;
		tapY = y;
	}

	private static void initInput() {
		// One timestamp per gridColors row; comboCounter becomes 10^8 after the loop.
		timestamps = new long[keyCount = gridColors.length];
		comboCounter = 1;
		animCount = 0;
		selectedIndex2 = 0;
		for (int i = 0; i < 8; i++)
			comboCounter *= 10;
		camX = -1;
		fieldBottom = -1;
		camY = -1;
		actionIndex = -1;
		tapX = -1;
		tapY = -1;
		tapState = -1;
	}

	private static void clearKeys() {
		heldKeys = 0L;
		touchedKeys = 0L;
		pendingKeys = 0L;
		for (int i = 0; i < 32; i++) {
			if (0L != 0L) {
				for (int i2 = 0; i2 < gridColors[i].length; i2++)
					releaseKey(gridColors[i][i2]);
			}
		}
	}

	private static void endFrame() {
		idleMillis = 0L;
		heldKeys = 0L;
		multiKeyMask = 0L;
		clickMask = 0L;
		touchedKeys = 0L;
		lastInputTime = System.currentTimeMillis();
		// A press or drag that was sent this frame, with no release or tap pending, marks a
		// gesture as active, so the next pointerReleased is sent straight away.
		if ((bonusPoints2 == 1 || bonusPoints2 == 2)
				&& (camX != 3 && actionIndex != 3))
			gestureActive = true;
		bonusPoints2 = 0;
		camX = -1;
		actionIndex = -1;
		tapState = -1;
	}

	/**
	 * Gives the row for a mask with a single bit; any other mask gives Integer.MIN_VALUE.
	 */
	private static int keyIndex(long l) {
		for (int i = 0; i < gridColors.length; i++) {
			if (1L << i == l)
				return i;
		}
		return Integer.MIN_VALUE;
	}

	private static long timestamps[];
	private static long lastInputTime;
	private static int comboCounter;
	private static int animCount;
	private static int selectedIndex2;

	/**
	 * In this group of methods, bonus == 1 selects the second mask argument and any other value
	 * selects the first.
	 */
	public static void addKeys(long up, long down) {
		if (bonus == 1) {
			idleMillis = idleMillis | down;
		} else {
			idleMillis = idleMillis | up;
		}
	}

	public static void pressKeys(long up, long down) {
		if (bonus == 1) {
			clickMask = clickMask | down;
			idleMillis = idleMillis | down;
		} else {
			clickMask = clickMask | up;
			idleMillis = idleMillis | up;
		}
	}

	/**
	 * Released bits leave clickMask and are added to multiKeyMask.
	 */
	public static void releaseKeys(long up, long down) {
		if (bonus == 1) {
			clickMask = clickMask & ~down;
			multiKeyMask |= down;
		} else {
			clickMask = clickMask & ~up;
			multiKeyMask |= up;
		}
	}

	public static boolean anyKeyHeld() {
		if (heldKeys != 0L)
			return true;
		return false;
	}

	public static boolean anyKeyDown() {
		if (clickMask != 0L)
			return true;
		return false;
	}

	public static boolean isHeld(long up, long down) {
		if (bonus == 1) {
			if ((heldKeys & down) != 0L)
				return true;
			return false;
		}
		if ((heldKeys & up) != 0L)
			return true;
		return false;
	}

	public static boolean isDown(long up, long down) {
		if (bonus == 1) {
			if ((clickMask & down) != 0L)
				return true;
			return false;
		}
		if ((clickMask & up) != 0L)
			return true;
		return false;
	}

	public static boolean isTouched(long up, long down) {
		if (bonus == 1) {
			if ((touchedKeys & down) != 0L)
				return true;
			return false;
		}
		if ((touchedKeys & up) != 0L)
			return true;
		return false;
	}

	public static long selectKeys(long up, long down) {
		if (bonus == 1)
			return down;
		return up;
	}

	public static Display instance;
	private static javax.microedition.lcdui.Display display2;
	private static long nowTime;
	private static long elapsedTicks;
	public static int cursor2;
	public static Random random;
	public static int screenWidth;
	public static int screenHeight;
	public static short currentSpriteId;

	protected Display() {
	}

	/**
	 * Reads c.p as two bytes, one skipped byte and a short; a zero keeps the default. Any failure,
	 * such as the file missing, keeps the defaults for every field not yet read.
	 */
	public Display(PuzzleQuest2 puzzlequest2,
			javax.microedition.lcdui.Display display) {
		midlet = puzzlequest2;
		instance = this;
		display2 = display;
		currentSpriteId = -1;
		try {
			DataInputStream datainputstream;
			byte byte1;
			if ((byte1 = (datainputstream = openResource("c.p")).readByte()) != 0)
				cameraX3 = byte1;
			byte byte2;
			if ((byte2 = datainputstream.readByte()) != 0)
				cameraY = byte2;
			datainputstream.readByte();
			short short1;
			if ((short1 = datainputstream.readShort()) != 0)
				currentSpriteId = short1;
			datainputstream.close();
		} catch (Throwable throwable) {
		}
		random = new Random();
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		applySize(screenWidth, screenHeight);
		initInput();
		// Starts the shared clock, so the first delta measured later runs from construction.
		elapsedMillis();
		cursor2 |= 4;
	}

	/**
	 * Each call consumes its interval: two quick calls in a row return the full gap and then about
	 * 0.
	 */
	private static long elapsedMillis() {
		long l = (nowTime = System.currentTimeMillis()) - elapsedTicks;
		elapsedTicks = nowTime;
		return l;
	}

	private static void quit() {
		try {
			pulseTimers();
			midlet.notifyDestroyed();
		} catch (Exception exception) {
		}
	}

	private static DataInputStream openResource(String name)
			throws IOException, ClassNotFoundException {
		// The leading "/" makes the name resolve from the root of the resources, e.g. "c.p"
		// becomes "/c.p"; a missing resource raises IOException naming that path.
		String name2 = new StringBuffer().append("/").append(name).toString();
		InputStream inputstream;
		if ((inputstream = Class.forName("PuzzleQuest2")
				.getResourceAsStream(name2)) == null)
			throw new IOException(
					new StringBuffer().append("File not found: ").append(name2)
							.toString());
		return new DataInputStream(inputstream);
	}

	private static PuzzleQuest2 midlet;
	static Element[] elements;
	private static int tick;
	private static byte[][] messageScripts;
	private static boolean[][] cellFlags2;
	private static int baseSeed;

}
