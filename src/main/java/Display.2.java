/*
 * Loads texts from pack resources named PACK<mode>_<part>, draws them as anchored, wrapped lines,
 * saves records to a record store and runs a pool of twelve media players. Each part holds a start
 * id, a count and one short array per id. Arrays with 0xFFFF fragment references go to the cache
 * and are expanded by getFrames on first use; all others go straight into enemyTable. packStatus
 * remembers each part's mode and id range so unloading can clear exactly that range. Sound
 * requests pass through shared fields and flags, so stopping and resuming spin until the other
 * side is done.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class Display extends Canvas implements Runnable {

	private static int[] palette;
	private static int[] offsets;
	private static String statusText;
	private static int frameCount;
	private static int frameDelay;
	private static int[] counters;
	private static int cursor;
	private static char[] textChars;
	private static byte state;
	public static int lineHeight;
	private static int cursorX;
	private static int cursorY;
	private static byte[] glyphWidths;
	private static Decoder renderer;
	private static int layoutFont;
	private static int layoutStyle;
	private static short[][][] animFrames;
	private static byte[][][] cellData;
	private static short[][] spriteTable;
	private static Decoder[] panels;
	/**
	 * Entries that contain fragment references, kept unexpanded; cachedIds at the same index holds
	 * the id, and cachedCount is the number of slots in use.
	 */
	private static short[][] cachedShapes;
	/**
	 * Expanded form of cachedShapes at the same index, built lazily by getFrames and nulled on
	 * release so it is rebuilt on next use.
	 */
	private static short[][] cachedLayouts;
	private static short[] cachedIds;
	/**
	 * Shared fragment arrays indexed by fragment number, loaded once on first reference and not
	 * cleared by the unload methods.
	 */
	private static short[][] fragments;
	private static int cachedCount;
	/**
	 * Per-id texts that need no expansion; null means the id is unloaded or lives in the fragment
	 * cache.
	 */
	private static short[][] enemyTable;
	private static byte battleMode2;
	/**
	 * Three ranges in one array: [pack] is the mode the part was loaded for or -1, [pack+20] its
	 * first id and [pack+40] its id count, so part numbers must stay below 20.
	 */
	private static short[] packStatus;
	/**
	 * Layout arrays whose elements 1 to 3 record the width, font and style they were built for.
	 */
	private static short[][] layoutCache;
	private static int[] scores;
	private static int[] heights;
	private static boolean isPaused;
	/**
	 * Once a write fails this stays set, and every later read and write returns at once.
	 */
	private static boolean storageFailed;
	private static byte storageError;
	private static byte musicVolume;
	private static byte sfxVolume;
	private static long lastSoundTime;
	private static boolean soundSuspended;
	private static boolean soundResuming;
	private static boolean soundLoading;
	private static Player[] players;
	private static InputStream[] streams;
	/**
	 * Content type index of each slot's sound; type 0 uses musicVolume, others sfxVolume, and the
	 * type also indexes activeCounts.
	 */
	private static int[] soundTypes;
	/**
	 * Sound id per player slot, -1 when the slot is empty or its player could not be created.
	 */
	private static int[] soundIds;
	private static int[] loopCounts;
	private static byte[] activeCounts;
	private static byte musicSlot;
	private static int flags;
	private static int musicId;
	private static int musicLoopCount;
	private static String[] contentTypes;
	/**
	 * A bit-15 sound requested while suspended, replayed by resumeSounds; -1 when there is none.
	 */
	private static int pendingSound;
	private static int pendingSoundParam;
	private static GameState gameState;
	private static boolean soundThreadIdle;
	private static boolean stopRequested;
	/**
	 * Latest request stored by playSound; a value of 0 or more means one is set and not yet taken.
	 */
	private static int requestedSound;
	private static int requestedParam;
	public static boolean gamePaused;
	public static GameMidlet midlet;
	public static long elapsedTime;
	public static boolean debugMode;
	private static boolean[][] cellFlags;

	/**
	 * Tests whether part 0 exists for the given value in the mode position of the name, e.g. 3
	 * checks PACK3_0; any failure while opening or closing counts as absent.
	 */
	private static boolean packExists(int pack) {
		boolean exists = false;
		try {
			DataInputStream stream;
			if ((stream = openResource(new StringBuffer().append("PACK").append(pack).append("_").append(0).toString())) != null) {
				exists = true;
				stream.close();
			}
		} catch (Exception e) {
			exists = false;
		}
		return exists;
	}

	/**
	 * Searches only the first count elements, so values may be longer than count.
	 */
	private static boolean contains(int[] values, int count, int value) {
		for (int index = 0; index < count; index++) {
			if (values[index] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads one part of the current mode but keeps only ids listed in the first idCount entries of
	 * ids; with release set, the other ids are also dropped from memory.
	 */
	private static void loadPackSelected(int pack, int[] ids, int idCount, boolean release) {
		try {
			DataInputStream stream = openResource(new StringBuffer().append("PACK").append(battleMode2).append("_").append(pack).toString());
			int start = 0;
			int count = 0;

			try {
				// If the header cannot be read, start and count stay 0, so no entries are read.
				start = stream.readShort();
				count = stream.readShort();
			} catch (Exception e) {;
			}

			// The range is stored before loading so unloadPack and releasePack can later clear the
			// same ids.
			packStatus[pack + 20] = (short)start;
			packStatus[pack + 40] = (short)count;

			for(int entry = 0; entry < count; ++entry) {
				int id = start + entry;
				if (contains(ids, idCount, id)) {
					enemyTable[id] = readShortArray(stream);
					boolean hasFragments = false;

					// 0xFFFF marks a reference to a shared fragment
					for(int k = 0; k < enemyTable[id].length; ++k) {
						if ((enemyTable[id][k] & '\uffff') == 65535) {
							hasFragments = true;
							break;
						}
					}

					if (hasFragments) {
						int slot = -1;

						// Replacing in place keeps one slot per id and stops cachedCount from
						// growing when the same part is reloaded.
						for(int k = 0; k < cachedCount; ++k) {
							if (cachedIds[k] == id) {
								slot = k;
							}
						}

						if (slot == -1) {
							cachedShapes[cachedCount] = enemyTable[id];
							cachedIds[cachedCount++] = (short)id;
						} else {
							cachedShapes[slot] = enemyTable[id];
							cachedIds[slot] = (short)id;
						}

						// Nulling the plain entry is what routes later getFrames calls for this id
						// through the cache.
						enemyTable[id] = null;
					}
				} else {
					if (release) {
						enemyTable[id] = null;
						int slot;
						if ((slot = indexOfId(id)) >= 0) {
							cachedLayouts[slot] = null;
						}
					}

					// Unwanted entries must still be consumed, because the next entry begins right
					// after them.
					skipShorts(stream);
				}
			}

			stream.close();
			System.gc();
			// The part is marked loaded only after the whole stream was read; an exception
			// anywhere skips this, so loadPack will try again.
			packStatus[pack] = battleMode2;
			if (!isPaused) {
				isPaused = true;
			}

		} catch (Exception e) {;
		}
	}

	/**
	 * Same as loadPackSelected but keeps the inclusive id range first..last, e.g. a part starting
	 * at id 40 with first 42 and last 44 keeps 42, 43 and 44.
	 */
	private static void loadPackWindow(int pack, int first, int last, boolean release) {
		try {
			DataInputStream stream = openResource(new StringBuffer().append("PACK").append(battleMode2).append("_").append(pack).toString());
			int start = 0;
			int count = 0;

			try {
				start = stream.readShort();
				count = stream.readShort();
			} catch (Exception e) {;
			}

			packStatus[pack + 20] = (short)start;
			packStatus[pack + 40] = (short)count;

			for(int entry = 0; entry < count; ++entry) {
				int id;
				if ((id = start + entry) >= first && id <= last) {
					enemyTable[id] = readShortArray(stream);
					boolean hasFragments = false;

					for(int k = 0; k < enemyTable[id].length; ++k) {
						if ((enemyTable[id][k] & '\uffff') == 65535) {
							hasFragments = true;
							break;
						}
					}

					if (hasFragments) {
						int slot = -1;

						for(int k = 0; k < cachedCount; ++k) {
							if (cachedIds[k] == id) {
								slot = k;
							}
						}

						if (slot == -1) {
							cachedShapes[cachedCount] = enemyTable[id];
							cachedIds[cachedCount++] = (short)id;
						} else {
							cachedShapes[slot] = enemyTable[id];
							cachedIds[slot] = (short)id;
						}

						enemyTable[id] = null;
					}
				} else {
					if (release) {
						enemyTable[id] = null;
						int slot;
						if ((slot = indexOfId(id)) >= 0) {
							cachedLayouts[slot] = null;
						}
					}

					skipShorts(stream);
				}
			}

			stream.close();
			System.gc();
			packStatus[pack] = battleMode2;
			if (!isPaused) {
				isPaused = true;
			}

		} catch (Exception e) {;
		}
	}

	/**
	 * Loads every entry of a part, and does nothing when the part is already loaded for the
	 * current battleMode2, so a mode change forces a reload.
	 */
	private static void loadPack(int pack) {
		if (packStatus[pack] != battleMode2) {
			try {
				DataInputStream stream = openResource(new StringBuffer().append("PACK").append(battleMode2).append("_").append(pack).toString());
				int start = 0;
				int count = 0;

				try {
					start = stream.readShort();
					count = stream.readShort();
				} catch (Exception e) {;
				}

				packStatus[pack + 20] = (short)start;
				packStatus[pack + 40] = (short)count;

				for(int entry = 0; entry < count; ++entry) {
					int id = start + entry;
					enemyTable[id] = readShortArray(stream);
					boolean hasFragments = false;

					for(int k = 0; k < enemyTable[id].length; ++k) {
						if ((enemyTable[id][k] & '\uffff') == 65535) {
							hasFragments = true;
							break;
						}
					}

					if (hasFragments) {
						int slot = -1;

						for(int k = 0; k < cachedCount; ++k) {
							if (cachedIds[k] == id) {
								slot = k;
							}
						}

						if (slot == -1) {
							cachedShapes[cachedCount] = enemyTable[id];
							cachedIds[cachedCount++] = (short)id;
						} else {
							cachedShapes[slot] = enemyTable[id];
							cachedIds[slot] = (short)id;
						}

						enemyTable[id] = null;
					}
				}

				stream.close();
				System.gc();
				packStatus[pack] = battleMode2;
				if (!isPaused) {
					isPaused = true;
				}

			} catch (Exception e) {;
			}
		}
	}

	/**
	 * Clears only the ids of the part found among the first five entries of ids, plus their
	 * expanded text and layout; the part stays marked as loaded.
	 */
	private static void releasePack(int pack, int[] ids) {
		if (packStatus[pack] != -1) {
			int id = packStatus[pack + 20];
			int count = packStatus[pack + 40];

			for(int entry = 0; entry < count; ++entry) {
				if (contains(ids, 5, id)) {
					enemyTable[id] = null;
					int slot;
					if ((slot = indexOfId(id)) >= 0) {
						cachedLayouts[slot] = null;
					}

					evictLayout(findLayoutSlot(id, false));
				}

				++id;
			}

		}
	}

	/**
	 * Clears every id in the part's recorded range and marks the part unloaded so loadPack will
	 * read it again.
	 */
	private static void unloadPack(int pack) {
		if (packStatus[pack] != -1) {
			int id = packStatus[pack + 20];
			int count = packStatus[pack + 40];

			for(int entry = 0; entry < count; ++entry) {
				enemyTable[id] = null;
				int slot;
				if ((slot = indexOfId(id)) >= 0) {
					cachedLayouts[slot] = null;
				}

				evictLayout(findLayoutSlot(id, false));
				++id;
			}

			packStatus[pack] = -1;
		}
	}

	/**
	 * Draws a single line without wrapping; the end index passed is the last element of the text.
	 */
	public static void drawText(Graphics graphics, short[] text, int x, int y, int anchor) {
		drawLine(graphics, text, text.length - 1, x, y, anchor);
	}

	public static void drawSprite(Graphics graphics, int id, int x, int y, int anchor) {
		short[] text = getFrames(id);
		drawLine(graphics, text, text.length - 1, x, y, anchor);
	}

	/**
	 * Turns a horizontal anchor into a left x by subtracting the full or half text width, then
	 * draws from the top; e.g. x 100 with width 40 and HCENTER gives 80.
	 */
	private static void drawLine(Graphics graphics, short[] text, int end, int x, int y, int anchor) {
		int lineX = x;
		int lineAnchor = anchor;
		if ((anchor & 1) != 0) {
			lineX = x - (measureRange(text, 0, end) >> 1);
			lineAnchor = anchor & -2;
		} else if ((anchor & 8) != 0) {
			lineX = x - measureRange(text, 0, end);
			lineAnchor = anchor & -9;
		}

		drawScript(graphics, text, lineX, y, 0, end, lineAnchor | 16);
	}

	/**
	 * Uses the id's cached layout, whereas drawFrames builds a new layout on every call.
	 */
	public static boolean drawSpriteFrame(Graphics graphics, int id, int x, int y, int width, int height, int firstLine, int anchor) {
		return drawGlyphs(graphics, getFrames(id), getLayout(id, width), x, y, width, height, firstLine, anchor);
	}

	public static boolean drawFrames(Graphics graphics, short[] text, int x, int y, int width, int height, int firstLine, int anchor) {
		return drawGlyphs(graphics, text, buildLayout(text, width), x, y, width, height, firstLine, anchor);
	}

	// Draws the lines of a laid-out text; returns false when the box is full before the last line.
	private static boolean drawGlyphs(Graphics graphics, short[] text, short[] layout, int x, int y, int width, int height, int firstLine, int anchor) {
		// A layout holds four header values, then an end index and a pixel width per line, so a
		// length of 10 means three lines.
		int lines = (layout.length - 4) / 2;
		if (firstLine >= lines) {
			return true;
		} else {
			int lineX = x;
			int step = lineHeight;
			int start = 0;
			if ((anchor & 2) != 0) {
				int margin;
				// VCENTER splits the spare height, e.g. a height of 60 with three 12-pixel lines
				// moves y down 12; when the text is taller, only half of height modulo the line
				// step is added.
				if ((margin = (height - lines * step) / 2) > 0) {
					y += margin;
				} else {
					y += height % step / 2;
				}
			}

			if ((anchor & 32) != 0) {
				int margin;
				// BOTTOM pushes the block down by all of the spare height when the text fits.
				if ((margin = height - lines * step) > 0) {
					y += margin;
				} else if ((margin = lines - height / step) >= 0) {
					firstLine = margin;
				} else {
					firstLine = 0;
				}
			}

			boolean centered = false;
			boolean rightAligned = false;
			if ((anchor & 1) != 0) {
				lineX = x + (width >> 1);
				centered = true;
			} else if ((anchor & 8) != 0) {
				lineX = x + width;
				rightAligned = true;
			}

			// This is the last y at which a full line still fits in the box.
			int bottom = height + (y - step);
			if (firstLine != 0) {
				// A line starts one past the end index of the line before it.
				start = layout[2 * (firstLine - 1) + 4] + 1;
			}

			if (firstLine > 0) {
				// replay style codes of the skipped lines
				for(int k = 0; k < start; ++k) {
					int code;
					// The condition reduces to a 0xFFFC style code whose next value is its
					// argument, so starting mid-text still uses the style set by the skipped
					// lines.
					if ((code = text[k] & '\uffff') != 65535 && code != '\ufffe' && code == '\ufffc') {
						++k;
						short value = text[k];
						renderer.applyCode(value);
					}
				}
			}

			for(int line = firstLine; line < lines; ++line) {
				int shift = 0;
				int entry = (line << 1) + 4;
				// Centered lines shift by half their own width from the box middle; right-aligned
				// lines shift by their full width from the right edge.
				if (centered) {
					shift = layout[entry + 1] / 2;
				}

				if (rightAligned) {
					shift = layout[entry + 1];
				}

				drawScript(graphics, text, lineX - shift, y, start, layout[entry], 20);
				y += step;
				// Returns false when the next line would not fit and lines remain, so the caller
				// can continue later by passing the next firstLine.
				if (y > bottom && line < lines - 1) {
					return false;
				}

				start = layout[entry] + 1;
			}

			return true;
		}
	}

	// Returns the text for an id, expanding fragment references of cached entries on demand.
	public static short[] getFrames(int id) {
		// Plain entries are returned directly; otherwise the id must be in the fragment cache.
		if (enemyTable[id] == null) {
			int slot = indexOfId(id);
			if (cachedLayouts[slot] == null) {
				short[][] layouts = cachedLayouts;
				short[] source;
				int length = (source = cachedShapes[slot]).length;
				// The first pass computes the size: each pair of marker and fragment number is
				// replaced by that fragment, e.g. 6 shorts with one reference to a 5-short
				// fragment give 6 - 2 + 5 = 9.
				for (int k = 0; k < source.length; k++) {
					if ((source[k] & 0xffff) == 65535) {
						length -= 2;
						k++;
						short fragment = source[k];
						if (fragments[fragment] == null) {
							fragments[fragment] = loadFragment(fragment);
						}
						length += fragments[fragment].length;
					}
				}
				int pos = 0;
				short[] expanded = new short[length];
				// The second pass copies plain values and splices fragment contents in place of
				// each pair.
				for (int k = 0; k < source.length; k++) {
					if ((source[k] & 0xffff) == 65535) {
						k++;
						for (int n = 0; n < fragments[source[k]].length; n++) {
							expanded[pos++] = fragments[source[k]][n];
						}
					} else {
						expanded[pos++] = source[k];
					}
				}
				layouts[slot] = expanded;
				evictLayout(findLayoutSlot(cachedIds[slot], false));
			}
			return cachedLayouts[slot];
		}
		return enemyTable[id];
	}

	// Converts a string to glyph indices; "_W" and "_Y" become style codes, unknown characters give null.
	public static short[] encodeText(String text) {
		int length = text.length();
		char[] chars = text.toCharArray();
		short[] codes = new short[length];
		// Codes keep the string's length, so a two-character marker fills two slots, e.g. "A_W"
		// gives the index of A, then -4 and 0.
		for (int n = 0; n < length; n++) {
			char ch;
			if ((ch = chars[n]) == '\n') {
				// -2 is 0xFFFE as an unsigned short, the line break code read by decodeText.
				codes[n] = -2;
			} else if (n < length - 1 && !Settings.plainText && ch == '_' && chars[n + 1] == 'W') {
				codes[n] = -4;
				codes[n + 1] = 0;
				n++;
			} else {
				if (n >= length - 1 || Settings.plainText || ch != '_' || chars[n + 1] != 'Y') {
					int k;
					for (k = 0; k < textChars.length; k++) {
						if (ch == textChars[k]) {
							codes[n] = (short) k;
							break;
						}
					}
					// A character missing from textChars makes the whole result null rather than a
					// partial array.
					if (k == textChars.length) {
						return null;
					}
					continue;
				}
				// _Y is the same style code with argument 2.
				codes[n] = -4;
				codes[n + 1] = 2;
				n++;
			}
		}
		return codes;
	}

	public static String decodeText(short[] codes) {
		if (codes == null) {
			return "";
		}
		int length = codes.length;
		StringBuffer buffer = new StringBuffer();
		for (int n = 0; n < length; n++) {
			int code;
			if ((code = codes[n] & 0xffff) == 65534) {
				buffer.append('\n');
			} else if (code == 65532) {
				buffer.append('_');
				// Only argument 0 gives W; any other argument is written back as Y.
				if ((codes[n + 1] & 0xffff) == 0) {
					buffer.append('W');
				} else {
					buffer.append('Y');
				}
				n++;
			} else {
				// Other codes index textChars directly, so they must be below its length.
				buffer.append(textChars[code]);
			}
		}
		return buffer.toString();
	}

	public static int countLines(short[] text, int width) {
		// One shared slot is checked against width, font and style and is rebuilt when any of them
		// differs.
		int slot = findLayoutSlot(-1, true);
		if (layoutCache[slot] == null || layoutCache[slot][1] != width || layoutCache[slot][2] != layoutFont || layoutCache[slot][3] != layoutStyle) {
			layoutCache[slot] = buildLayout(text, width);
			layoutCache[slot][0] = 0;
		}
		return (layoutCache[slot].length - 4) / 2;
	}

	public static int countLinesById(int id, int width) {
		return (getLayout(id, width).length - 4) / 2;
	}

	private static String getString(int id) {
		return decodeText(getFrames(id));
	}

	public static int stringWidth(String text) {
		return textWidth(encodeText(text));
	}

	public static int textWidthById(int id) {
		return textWidth(getFrames(id));
	}

	// Opens the record store, creating it with four empty records when new.
	public static RecordStore openStore(String name) {
		RecordStore store = null;
		String[] names = null;
		// Listing first means an existing store is opened without create; any failure falls back
		// to opening with create.
		try {
			names = RecordStore.listRecordStores();
		} catch (Exception e) {}
		if (names != null) {
			try {
				int n;
				for (n = 0; n < names.length; n++) {
					if (names[n].compareTo(name) == 0) {
						store = RecordStore.openRecordStore(name, false);
						break;
					}
				}
				if (n == names.length) {
					store = RecordStore.openRecordStore(name, true);
				}
			} catch (Exception e) {}
		}
		if (store == null) {
			try {
				store = RecordStore.openRecordStore(name, true);
			} catch (Exception e) {}
		}
		try {
			// A next id of 1 means the store has never held records; four empty records give ids 1
			// to 4, so setRecord can later overwrite them.
			if (store.getNextRecordID() == 1) {
				try {
					for (int n = 0; n < 4; n++) {
						store.addRecord(new byte[0], 0, 0);
					}
				} catch (Exception e) {}
			}
		} catch (Exception e) {}
		return store;
	}

	private static ByteArrayInputStream readRecord(int record) {
		// Record ids start at 1, so index 0 maps to record 1; writeRecord shifts the same way.
		record++;
		ByteArrayInputStream stream = null;
		if (storageFailed) {
			return null;
		}
		RecordStore store = openStore("ProjectNameRMS");
		try {
			byte[] data;
			// The bytes are already in memory, so the stream stays usable after the store is
			// closed.
			if ((data = store.getRecord(record)) != null) {
				stream = new ByteArrayInputStream(data);
			}
			store.closeRecordStore();
		} catch (Exception e) {}
		return stream;
	}

	private static boolean writeRecord(int record, ByteArrayOutputStream stream) {
		if (storageFailed) {
			return false;
		}
		boolean written = false;
		record++;
		RecordStore store = null;
		try {
			byte[] data = stream.toByteArray();
			(store = openStore("ProjectNameRMS")).setRecord(record, data, 0, data.length);
			store.closeRecordStore();
			written = true;
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {}
		}
		// A failure latches storageFailed and sets storageError to 1; a success only resets
		// storageError to 0.
		storageFailed |= !written;
		storageError = written ? (byte) 0 : (byte) 1;
		return written;
	}

	private static boolean isFlagSet(int bit, int group) {
		// Groups are four bits wide, so bit 1 of group 2 is flag bit 9.
		if ((flags >> bit + (group << 2) & 1) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Empties the slot completely and clears musicSlot when this was the music slot.
	 */
	private static void resetSound(int slot) {
		soundIds[slot] = -1;
		soundTypes[slot] = -1;
		closePlayer(slot);
		loopCounts[slot] = 0;
		if (slot == musicSlot) {
			musicSlot = -1;
		}
	}

	private static void closePlayer(int slot) {
		try {
			if (players[slot] != null) {
				players[slot].close();
				players[slot] = null;
				streams[slot] = null;
			}
			return;
		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * The level is set after starting, and any error leaves the player as it is.
	 */
	private static void startPlayer(int slot) {
		try {
			players[slot].start();
			VolumeControl control;
			if ((control = (VolumeControl) ((Controllable) players[slot]).getControl("VolumeControl")) != null) {
				if (soundTypes[slot] == 0) {
					control.setLevel(musicVolume);
					return;
				}
				control.setLevel(sfxVolume);
			}
			return;
		} catch (Throwable e) {
			return;
		}
	}

	// Bits 0-8 of the sound id name the resource, bits 13-14 its content type.
	private static void createPlayer(int slot) {
		try {
			// E.g. id 0x2005 opens resource a5 with type (0x2005 >> 13) & 3 = 1.
			streams[slot] = openResource(new StringBuffer().append("a").append(soundIds[slot] & 0x1ff).toString());
		} catch (Throwable e) {
			// A sound id of -1 is the failure signal that acquireSlot checks after this call.
			soundIds[slot] = -1;
			return;
		}
		try {
			soundTypes[slot] = soundIds[slot] >> 13 & 3;
			players[slot] = Manager.createPlayer(streams[slot], contentTypes[soundTypes[slot]]);
			players[slot].prefetch();
			return;
		} catch (Throwable e) {
			soundIds[slot] = -1;
			return;
		}
	}

	private static void stopPlayer(int slot) {
		try {
			// The player is stopped but kept, so the slot can be reused without reloading.
			players[slot].stop();
		} catch (Throwable e) {}
		loopCounts[slot] = 0;
		// A pending resume request for this same sound is dropped as well.
		if (pendingSound == soundIds[slot]) {
			pendingSound = -1;
		}
	}

	private static void countPlaying() {
		// Recounts started players per type, marking slots without a player as empty on the way.
		for (int type = 0; type < 2; type++) {
			activeCounts[type] = 0;
		}
		for (int slot = 0; slot < 12; slot++) {
			if (players[slot] != null) {
				// 400 is Player.STARTED
				if (players[slot].getState() == 400) {
					activeCounts[soundTypes[slot]]++;
				}
			} else {
				soundIds[slot] = -1;
			}
		}
	}

	private static void waitSoundIdle() {
		// Asks the other side to stop and spins in 1 ms sleeps until it reports idle;
		// stopAllSounds clears stopRequested once it is done.
		stopRequested = true;
		while (!soundThreadIdle) {
			try {
				Thread.sleep(1L);
			} catch (Exception e) {}
		}
	}

	// Finds a player slot for the sound, reusing an idle one if all slots are taken.
	private static int acquireSlot(int soundId) {
		// soundLoading stays true for the whole search and creation and is cleared on every return
		// path.
		soundLoading = true;
		waitResume();
		if (soundSuspended) {
			soundLoading = false;
			return -1;
		}
		// Types 2 and 3 get slot 0 without a player being created here.
		if ((soundId >> 13 & 3) >= 2) {
			soundLoading = false;
			return 0;
		}
		int freeSlot = -1;
		int idleSlot = -1;
		int slot;
		for (slot = 0; slot < 12; slot++) {
			if (players[slot] == null) {
				if (freeSlot < 0) {
					freeSlot = slot;
				}
			} else if (players[slot].getState() != 400 && slot != musicSlot) {
				idleSlot = slot;
				// The same sound already loaded in a stopped player is reused without creating a
				// new player.
				if (soundIds[slot] == soundId) {
					break;
				}
			}
		}
		if (slot < 12) {
			soundLoading = false;
			return slot;
		}
		int chosen;
		// An empty slot is preferred over evicting a loaded player.
		if (freeSlot >= 0) {
			chosen = freeSlot;
		} else {
			chosen = idleSlot;
			resetSound(idleSlot);
		}
		soundIds[chosen] = soundId;
		createPlayer(chosen);
		// createPlayer signals failure through the sound id, which turns into -1 for the caller.
		if (soundIds[chosen] < 0) {
			chosen = -1;
		}
		soundLoading = false;
		return chosen;
	}

	public static void playSound(int soundId, int param) {
		waitResume();
		if (soundSuspended) {
			// While suspended, only sounds with bit 15 set are kept, and only the latest one.
			if ((soundId & 0x8000) != 0) {
				pendingSound = soundId;
				pendingSoundParam = param;
			}
			return;
		}
		long now;
		// Sounds without bit 15 that come within 100 ms of the last one are dropped, e.g. one at
		// 50 ms; bit-15 sounds always pass and restart the timer.
		if ((now = System.currentTimeMillis()) - lastSoundTime < 100L && (soundId & 0x8000) == 0) {
			return;
		}
		lastSoundTime = now;
		// A request not yet taken gets one 1 ms sleep and is then overwritten regardless.
		if (requestedSound >= 0) {
			try {
				Thread.sleep(1L);
			} catch (Exception e) {}
		}
		requestedSound = soundId;
		requestedParam = param;
	}

	private static void waitResume() {
		while (soundResuming) {
			try {
				Thread.sleep(1L);
			} catch (Exception e) {}
		}
	}

	private static void resumeSounds() {
		// soundResuming is raised first so that playSound and acquireSlot wait in waitResume until
		// the players are rebuilt.
		if (soundSuspended) {
			soundResuming = true;
			soundSuspended = false;
			for (int slot = 0; slot < 12; slot++) {
				if (soundIds[slot] >= 0) {
					createPlayer(slot);
				}
			}
			if (musicId >= 0 && musicLoopCount != 0) {
				// -1 is the MMAPI endless loop count, which has to be set again on the newly
				// created player.
				if (musicLoopCount == -1) {
					try {
						players[musicSlot].setLoopCount(musicLoopCount);
					} catch (Throwable e) {}
				}
				startPlayer(musicSlot);
				loopCounts[musicSlot] = musicLoopCount;
			}
			// This is cleared before the pending sound is replayed, because playSound calls
			// waitResume and would otherwise spin forever.
			soundResuming = false;
			if (pendingSound >= 0) {
				playSound(pendingSound, pendingSoundParam);
				pendingSound = -1;
			}
		}
	}

	private static void stopAllSounds() {
		// Cleared first so that a later resume does not replay a sound requested before the stop.
		pendingSound = -1;
		waitResume();
		if (soundSuspended) {
			return;
		}
		// Waits for idle before closing players so that no slot is reset while the other side is
		// still using it.
		waitSoundIdle();
		for (int slot = 0; slot < 12; slot++) {
			if (players[slot] != null) {
				resetSound(slot);
			}
		}
		musicSlot = -1;
		musicId = -1;
		stopRequested = false;
		System.gc();
	}

}
