/*
 * Loads bitmap fonts and text from bundled resource files and draws tag-encoded strings on a
 * canvas. Resources are split into numbered files named by a base plus a file number. setFileBase
 * picks the base and the global entry ranges, and seekEntry and readEntry open the right file
 * lazily, read its little-endian size table, and either skip forward or reopen to reach an entry.
 * loadFont decodes a font's metric tables into shared static arrays and stores them per font, so
 * selectFont can swap them back in later. Strings are short arrays of character-table indices
 * mixed with special codes, which measureRange, buildLayout and drawScript walk against the
 * current font, while wrapped layouts sit in a five-slot cache keyed by string id, width, spacing
 * and font.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	// entry index ranges of the font files
	private static int[] fontFileOffsets = { 0, 7 };
	/**
	 * Same form as fontFileOffsets: consecutive values bound the global entry indices held by each
	 * file, so {0, 73} means one file holding entries 0 to 72.
	 */
	private static int[] textFileOffsets = { 0, 73 };
	private static int[] indexTable;
	private static int[] valueTable;
	private static String fileBase;
	private static String currentFileName;
	/**
	 * Range table in use: file j holds global entries from startEntryIndex[j] up to but excluding
	 * startEntryIndex[j + 1].
	 */
	private static int[] startEntryIndex;
	/**
	 * Number of the file whose size table is loaded and whose stream is open, or -1 when none is,
	 * which forces the next seek to reopen.
	 */
	private static int startCurrent;
	private static int totalEntries;
	/**
	 * Byte offset of each entry counted from the file start, so the offsets include the
	 * 4-byte-per-entry size header.
	 */
	private static int[] entryOffsets;
	private static int[] entrySizes;
	private static InputStream is;
	/**
	 * Byte position of is within the current file, kept up to date by every read so seeks can skip
	 * forward instead of reopening.
	 */
	private static int streamPosition;
	private static boolean hasInfoUrl;
	private static String pendingUrl;
	private static String infoUrl;
	/** character table */
	private static char[] charTable;
	private static byte spaceWidth;
	private static byte charSpacing;
	public static int fontCellHeight;
	private static int maxUpperHeight;
	private static int maxUpperOffset;
	private static int maxLetterHeight;
	private static int maxLetterOffset;
	private static int simpleCharCount;
	private static int complexCharCount;
	private static int fontExtra;
	private static byte[] charWidths;
	private static byte[] charHeights;
	private static byte[] charYOffsets;
	private static byte[] charImageX;
	private static byte[] charImageY;
	/** index into the part tables for complex characters, -1 for simple ones */
	private static short[] charPartIndex;
	/**
	 * Two entries per complex character: the character drawn first and the character drawn next,
	 * with matching offsets in partOffsetX and partOffsetY.
	 */
	private static short[] partChars;
	private static byte[] partOffsetX;
	private static byte[] partOffsetY;
	/** current font image */
	private static Decoder fontImage;
	private static int fontHeight;
	private static int letterSpacing;
	private static int currentFont;
	/**
	 * Per-font copies of the shared metric arrays, filled by loadFont and restored by selectFont,
	 * indexed by font and then by table slot.
	 */
	private static byte[][][] fontByteTables;
	private static short[][][] fontShortTables;
	private static byte[][][] fontImageOffsets;
	/**
	 * Per font, in order: space width, spacing, cell height, height, complex count and the extra
	 * header value.
	 */
	private static int[][] fontMetrics;
	private static short[][] fontPartIndices;
	private static Decoder[] fontImages;
	private static short[][] cachedShapes;
	private static short[][] cachedLayouts;
	/**
	 * Only the first selectedIndex entries are searched by findCachedId and invalidateLayout.
	 */
	private static short[] cachedIds;
	private static short[][] itemTable;
	private static int selectedIndex;
	private static byte loadedLanguage;
	private static short[] packStatus;
	/**
	 * Five slots of layouts from buildLayout; element 0 of each holds the string id that
	 * findLayoutSlot matches.
	 */
	private static short[][] layoutCache;
	/**
	 * Round-robin victim used when all five layout slots are full.
	 */
	private static byte nextEvictSlot;
	private static short[][] languageNames;
	private static int[] availableLanguages;
	private static int[] languageIds;
	public static int screenWidth;
	public static int screenHeight;
	private static PuzzleQuest2 midlet;
	private static boolean[][] stateFlags;

	/**
	 * Only startCurrent is reset; the old stream stays open until the next seek replaces it or
	 * closeData closes it.
	 */
	private static void setFileBase(String sourceName, int[] fileOffsets) {
		fileBase = sourceName;
		startEntryIndex = fileOffsets;
		startCurrent = -1;
	}

	/**
	 * Drops the size tables and closes the stream, ignoring close failures including a null
	 * stream, and resets startCurrent so a later seek rebuilds everything.
	 */
	private static void closeData() {
		entryOffsets = null;
		entrySizes = null;
		try {
			is.close();
		} catch (Exception e) {
		}
		is = null;
		System.gc();
		startCurrent = -1;
	}

	/**
	 * Positions the stream at the start of the given entry.
	 */
	private static boolean seekEntry(int index) {
		// Any failure returns false, including an index outside every range: i stays -1 and the
		// array access below throws.
		try {
			// get the file index from the index of the whole data table
			int i = -1;
			// Linear search for the file whose half-open range contains index; with {0, 73}, index
			// 10 gives file 0.
			for (int j = 0; j < startEntryIndex.length - 1; j++) {
				if (index >= startEntryIndex[j] && index < startEntryIndex[j + 1]) {
					i = j;
					break;
				}
			}

			/*
			 * If the file is not current, set it as current and get all entry
			 * offsets and sizes from it
			 */
			if (startCurrent != i) {
				startCurrent = i;
				entryOffsets = new int[totalEntries = startEntryIndex[i + 1] - startEntryIndex[i]];
				entrySizes = new int[totalEntries];
				// The file name is the base followed by the file number, so base fn and file 0
				// give fn0.
				currentFileName = fileBase + startCurrent;
				if (is != null) {
					is.close();
					is = null;
				}
				is = openResource(currentFileName);
				// One little-endian int size per entry comes first, so entry 0 begins at 4 *
				// totalEntries; three entries of sizes 5, 8 and 2 give offsets 12, 17 and 25.
				streamPosition = 4 * totalEntries;
				entryOffsets[0] = streamPosition;
				for (int j = 0; j < totalEntries; j++)
					entrySizes[j] = readIntLE(is);
				for (int j = 1; j < totalEntries; j++)
					entryOffsets[j] = entryOffsets[j - 1] + entrySizes[j - 1];
			}

			// index of the entry to read
			int entryIndex = index - startEntryIndex[startCurrent];
			// Streams only skip forward, so a target behind the current position means reopening
			// the file and skipping from its start.
			if (entryOffsets[entryIndex] > streamPosition)
				is.skip(entryOffsets[entryIndex] - streamPosition);
			else if (entryOffsets[entryIndex] < streamPosition) {
				is.close();
				is = openResource(currentFileName);
				is.skip(entryOffsets[entryIndex]);
			}
			// No entry bytes are consumed here; callers read them with readByte, readUnsignedByte
			// and readShort, which advance streamPosition.
			streamPosition = entryOffsets[entryIndex];
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static byte readByte() {
		try {
			// End of stream reads as (byte) -1, while I/O errors give 0.
			byte b = (byte) is.read();
			streamPosition++;
			return b;
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * unsigned byte
	 */
	private static short readUnsignedByte() {
		try {
			// Masked to 0..255, so end of stream gives 255 rather than -1.
			short b = (short) (is.read() & 0xFF);
			streamPosition++;
			return b;
		} catch (IOException e) {
			return 0;
		}
	}

	private static short readShort() {
		try {
			// Low byte first, so bytes 0x34 0x12 give 0x1234; the short cast makes values above
			// 32767 negative.
			short d = (short) ((is.read() & 0xFF) + ((is.read() & 0xFF) << 8));
			streamPosition += 2;
			return d;
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Reads the whole data of the given entry.
	 */
	private static byte[] readEntry(int index) {
		// Finds the file and positions the stream as seekEntry does, then reads the whole entry
		// into a new array; any exception gives null.
		try {
			// get the file index from the index of the whole data table
			int i = -1;
			for (int j = 0; j < startEntryIndex.length - 1; j++) {
				if (index >= startEntryIndex[j] && index < startEntryIndex[j + 1]) {
					i = j;
					break;
				}
			}

			/*
			 * If the file is not current, set it as current and get all entry
			 * offsets and sizes from it
			 */
			if (startCurrent != i) {
				startCurrent = i;
				entryOffsets = new int[totalEntries = startEntryIndex[i + 1] - startEntryIndex[i]];
				entrySizes = new int[totalEntries];
				currentFileName = fileBase + startCurrent;
				if (is != null) {
					is.close();
					is = null;
				}
				is = openResource(currentFileName);
				streamPosition = 4 * totalEntries;
				entryOffsets[0] = streamPosition;
				for (int j = 0; j < totalEntries; j++)
					entrySizes[j] = readIntLE(is);
				for (int j = 1; j < totalEntries; j++)
					entryOffsets[j] = entryOffsets[j - 1] + entrySizes[j - 1];
			}

			// index of the entry to read
			int entryIndex = index - startEntryIndex[startCurrent];
			if (entryOffsets[entryIndex] > streamPosition)
				is.skip(entryOffsets[entryIndex] - streamPosition);
			else if (entryOffsets[entryIndex] < streamPosition) {
				is.close();
				is = openResource(currentFileName);
				is.skip(entryOffsets[entryIndex]);
			}
			// allocate data array to read all the data from the entry
			int size;
			// The length comes from the entry's size in the file's header table.
			byte[] d = new byte[size = entrySizes[entryIndex]];

			// read all the data
			is.read(d, 0, size);
			// The position is moved to the entry's end so the next seek can skip forward from
			// there.
			streamPosition = entryOffsets[entryIndex] + size;

			return d;
		} catch (Exception e) {
			return null;
		}
	}

	private static short unsignedByteAt(byte[] d, int offset) {
		return (short) (d[offset] & 0xFF);
	}

	private static short shortAt(byte[] d, int offset) {
		// Little-endian and signed: bytes 0xFF 0xFF give -1.
		return (short) ((d[offset] & 0xFF) + ((d[offset + 1] & 0xFF) << 8));
	}

	private static int unsignedShortAt(byte[] d, int offset) {
		// Big-endian, unlike shortAt: bytes 0x01 0x02 give 0x0102 = 258, and the mask keeps the
		// result in 0..65535.
		return (d[offset + 1] & 0xFF) + ((d[offset] & 0xFF) << 8) & 0xFFFF;
	}

	private static int littleEndianShortAt(byte[] d, int offset) {
		// Unsigned little-endian: bytes 0x01 0x02 give 0x0201 = 513.
		return (d[offset] & 0xFF) + ((d[offset + 1] & 0xFF) << 8);
	}

	private static int readIntLE(InputStream stream) {
		try {
			// Four bytes, least significant first; I/O errors give 0.
			return (stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8) + ((stream.read() & 0xFF) << 16)
					+ ((stream.read() & 0xFF) << 24);
		} catch (IOException e) {
			return 0;
		}
	}

	private static void openPendingUrl() {
		// pendingUrl is cleared before the request, so the URL is tried at most once even if
		// platformRequest throws; failures and the pause are swallowed.
		if (pendingUrl != null) {
			String url = pendingUrl;
			pendingUrl = null;
			try {
				midlet.platformRequest(url);
				Thread.sleep(500L);
			} catch (Exception e) {
			}
		}
	}

	private static void readInfoUrl() {
		try {
			// hasInfoUrl becomes true only for a present, non-blank MIDlet-Info-URL property; a
			// missing property makes trim throw, which sets it false.
			if ((infoUrl = midlet.getAppProperty("MIDlet-Info-URL").trim()).length() > 0)
				hasInfoUrl = true;
		} catch (Exception e) {
			hasInfoUrl = false;
		}
	}

	private static void loadFont(int fontIndex) {
		// An already loaded font returns at once, leaving its stored tables untouched and not
		// selecting it.
		if (fontImages[fontIndex] != null)
			return;
		setFileBase("fn", fontFileOffsets);
		int carIndex;
		// Each font takes two entries after the character table at entry 0: metrics at 1 + 2k and
		// image at 2 + 2k, so font 2 uses entries 5 and 6.
		byte[] iB = readEntry(carIndex = 1 + (fontIndex << 1));
		// Plain header: cell height, height and space width, with spacing at byte 3.
		int ptr = 3;
		byte cellHeight = iB[0];
		byte height = iB[1];
		spaceWidth = iB[2];

		boolean f = false;
		// an 'F', 'A', 'C' tag marks a header with a complex character count
		if (cellHeight == 70 && height == 65 && spaceWidth == 67) {
			f = true;
			cellHeight = iB[3];
			height = iB[4];
			spaceWidth = iB[5];
			ptr = 6;
		}
		charSpacing = iB[ptr];
		ptr++;
		fontHeight = height;
		fontCellHeight = cellHeight;
		// Counts are big-endian unsigned shorts.
		simpleCharCount = unsignedShortAt(iB, ptr);
		ptr += 2;
		complexCharCount = 0;
		if (f) {
			complexCharCount = unsignedShortAt(iB, 9);
			ptr += 2;
		}
		fontExtra = unsignedShortAt(iB, ptr);
		ptr += 2;
		int length;
		// Metric arrays are indexed by character-table position, so loadCharTable must have run
		// first or charTable is null here.
		charWidths = new byte[length = charTable.length];
		charHeights = new byte[length];
		charImageX = new byte[length];
		charImageY = new byte[length];
		charYOffsets = new byte[length];
		charPartIndex = new short[length];
		letterSpacing = charSpacing;
		if (complexCharCount > 0) {
			// Two part slots per complex character.
			partChars = new short[complexCharCount << 1];
			partOffsetX = new byte[complexCharCount << 1];
			partOffsetY = new byte[complexCharCount << 1];
		}
		fontByteTables[fontIndex] = new byte[5][];
		fontShortTables[fontIndex] = new short[1][];
		fontMetrics[fontIndex] = new int[6];
		fontImageOffsets[fontIndex] = new byte[2][];
		short t = 0;
		// Each simple record is a big-endian character index then width, height, image x, image y
		// and y offset bytes; characters not listed keep zero metrics.
		for (int i = 0; i < simpleCharCount; i++) {
			int index = unsignedShortAt(iB, ptr);
			ptr += 2;
			charWidths[index] = iB[ptr++];
			charHeights[index] = iB[ptr++];
			charImageX[index] = iB[ptr++];
			charImageY[index] = iB[ptr++];
			charYOffsets[index] = iB[ptr++];
			charPartIndex[index] = -1;
		}
		// The extra last character-table slot gets no record from the file, so it is marked simple
		// here.
		charPartIndex[charTable.length - 1] = -1;
		// Complex records carry width, height and y offset but no image position, then two parts
		// each with a character index and x, y offsets; t numbers parts across all records.
		for (int i = 0; i < complexCharCount; i++) {
			int index = unsignedShortAt(iB, ptr);
			ptr += 2;
			charWidths[index] = iB[ptr++];
			charHeights[index] = iB[ptr++];
			charYOffsets[index] = iB[ptr++];
			charPartIndex[index] = t;
			for (int j = 0; j < 2; j++) {
				int r = unsignedShortAt(iB, ptr);
				ptr += 2;
				partChars[t] = (short) r;
				partOffsetX[t] = iB[ptr++];
				partOffsetY[t] = iB[ptr++];
				t++;
			}
		}
		// Indices 0 and 1 are forced to the space width and drawn as simple characters, whatever
		// the file says.
		charWidths[0] = spaceWidth;
		charPartIndex[0] = -1;
		charWidths[1] = spaceWidth;
		charPartIndex[1] = -1;
		// The image entry directly follows the metrics entry, and its image starts on frame 0.
		byte[] imageEntryBuf = readEntry(carIndex + 1);
		fontImage = new Decoder();
		fontImage.load(imageEntryBuf, 0);
		fontImage.setFrame(0);

		// The built arrays are stored per font so selectFont can restore them without rereading
		// the file.
		fontByteTables[fontIndex][0] = charHeights;
		fontByteTables[fontIndex][1] = charWidths;
		fontByteTables[fontIndex][2] = charYOffsets;
		fontByteTables[fontIndex][3] = partOffsetX;
		fontByteTables[fontIndex][4] = partOffsetY;
		fontShortTables[fontIndex][0] = partChars;
		fontImageOffsets[fontIndex][0] = charImageX;
		fontImageOffsets[fontIndex][1] = charImageY;
		fontPartIndices[fontIndex] = charPartIndex;

		fontMetrics[fontIndex][0] = spaceWidth;
		fontMetrics[fontIndex][1] = charSpacing;
		fontMetrics[fontIndex][2] = fontCellHeight;
		fontMetrics[fontIndex][3] = fontHeight;
		fontMetrics[fontIndex][4] = complexCharCount;
		fontMetrics[fontIndex][5] = fontExtra;
		fontImages[fontIndex] = fontImage;
		currentFont = fontIndex;
		// Scans the character table for a-z and A-Z to record the tallest letter height and
		// largest y offset, and the same for capitals alone.
		int textLength = charTable.length;
		maxUpperHeight = 0;
		maxUpperOffset = 0;
		maxLetterHeight = 0;
		maxLetterOffset = 0;
		for (int i = 0; i < textLength; i++) {
			char aS = charTable[i];
			boolean lower = (aS >= 'a' && aS <= 'z');
			boolean upper = isUpperCase(aS);

			if (lower || upper) {
				if (charHeights[i] > maxLetterHeight)
					maxLetterHeight = charHeights[i];
				if (charYOffsets[i] > maxLetterOffset)
					maxLetterOffset = charYOffsets[i];
				if (isUpperCase(charTable[i])) {
					if (charHeights[i] > maxUpperHeight)
						maxUpperHeight = charHeights[i];
					if (charYOffsets[i] > maxUpperOffset)
						maxUpperOffset = charYOffsets[i];
				}
			}
		}
		closeData();
		System.gc();
	}

	public static void selectFont(int fontIndex) {
		// Tables are swapped only when the font differs, but letterSpacing is always reset; an
		// unloaded font has null metrics and this throws.
		int fontSpacing = fontMetrics[fontIndex][1];
		if (currentFont != fontIndex) {
			charHeights = fontByteTables[fontIndex][0];
			charWidths = fontByteTables[fontIndex][1];
			charYOffsets = fontByteTables[fontIndex][2];
			partOffsetX = fontByteTables[fontIndex][3];
			partOffsetY = fontByteTables[fontIndex][4];
			partChars = fontShortTables[fontIndex][0];
			charImageX = fontImageOffsets[fontIndex][0];
			charImageY = fontImageOffsets[fontIndex][1];
			charPartIndex = fontPartIndices[fontIndex];
			spaceWidth = (byte) fontMetrics[fontIndex][0];
			charSpacing = (byte) fontMetrics[fontIndex][1];
			fontCellHeight = fontMetrics[fontIndex][2];
			fontHeight = fontMetrics[fontIndex][3];
			complexCharCount = fontMetrics[fontIndex][4];
			fontExtra = fontMetrics[fontIndex][5];
			fontImage = fontImages[fontIndex];
		}
		currentFont = fontIndex;
		letterSpacing = fontSpacing;
	}

	/*
	 * Unload the font data from the RAM memory.
	 */
	private static void unloadFont(int fontIndex) {
		// The shared working arrays are cleared only if this font is current; selectFont on this
		// index fails until loadFont runs again.
		fontByteTables[fontIndex] = null;
		fontShortTables[fontIndex] = null;
		fontImageOffsets[fontIndex] = null;
		fontMetrics[fontIndex] = null;
		fontPartIndices[fontIndex] = null;
		fontImages[fontIndex] = null;
		System.gc();
		if (currentFont == fontIndex) {
			charWidths = null;
			charHeights = null;
			charYOffsets = null;
			charImageX = null;
			charImageY = null;
			charPartIndex = null;
			partChars = null;
			partOffsetX = null;
			partOffsetY = null;
			fontImage = null;
		}
		System.gc();
	}

	private static void loadCharTable() {
		// Runs once: entry 0 holds a big-endian count then that many big-endian UTF-16 code units,
		// and one extra last slot holds the pilcrow sign, which buildLayout treats as a break
		// point like index 0.
		if (charTable == null) {
			setFileBase("fn", fontFileOffsets);
			byte[] dB = readEntry(0);
			int ptr = 0;
			int chars = unsignedShortAt(dB, 0);
			ptr += 2;
			charTable = new char[chars + 1];
			charTable[chars] = '\u00b6';
			for (int i = 0; i < chars; i++) {
				charTable[i] = (char) unsignedShortAt(dB, ptr);
				ptr += 2;
			}
			closeData();
		}
	}

	/**
	 * @param tagsLengths
	 *            a string of text with inline tags
	 * @param n first character to draw
	 * @param m last character to draw
	 * @param anchor anchor flags of the text
	 */
	private static void drawScript(Graphics g, short[] tagsLengths, int x, int y, int n, int m, int anchor) {
		// Both bounds must lie inside the array; out-of-range values draw nothing rather than
		// being clamped.
		if (n >= tagsLengths.length) {
			return;
		}
		if (m >= tagsLengths.length) {
			return;
		}
		// vertical anchor
		if ((anchor & 0x40) != 0)
			y -= fontHeight;
		else if ((anchor & 0x20) != 0)
			y -= fontCellHeight;
		else if ((anchor & 2) != 0)
			y -= fontCellHeight >> 1;

		// horizontal anchor
		if ((anchor & 1) != 0)
			x -= measureRange(tagsLengths, n, m) >> 1;
		else if ((anchor & 8) != 0)
			x -= measureRange(tagsLengths, n, m);

		// Glyphs hang from a baseline one fontHeight below the anchored top; paintChar subtracts
		// each character's y offset from it.
		int baseY = y + fontHeight;
		// paintChar replaces the clip for every glyph, so the caller's clip is saved here and
		// restored after the loop.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		for (; n <= m; n++) {
			int code;
			// if it is not NULL
			if ((code = tagsLengths[n] & 0xFFFF) != 65535) {
				int W;
				// if it is NEWLINE
				if (code == 65534) {
					// A newline only advances x by the space width here; splitting into lines is
					// left to buildLayout.
					W = spaceWidth;
				} else {
					// if it is a frame TAG
					if (code == 65532) {
						// The value after a frame tag selects the font image frame for all
						// following characters.
						n++;
						short frame = tagsLengths[n];
						fontImage.setFrame(frame);
						continue;
					}
					paintChar(g, code, x, baseY);

					// The advance is the glyph width plus letterSpacing: width 6 with spacing 1
					// moves x by 7.
					W = (code & 0xFFFF) == 65532 ? 0
							: (code & 0xFFFF) == 65534 ? (int) spaceWidth : charWidths[code & 0xFFFF] + letterSpacing;
				}
				x += W;
			}
		}

		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * @param E The char to paint.
	 */
	private static void paintChar(Graphics g, int E, int x, int y) {
		short next;
		// a complex char is painted as its parts
		for (; charPartIndex[E] != -1; E = next) {
			int ptr = charPartIndex[E];
			int fixX;
			byte fixY;
			// A negative second x offset shifts the first part right by its magnitude and keeps
			// the pen still; otherwise offsets 1 and 4 put the first part at x + 1 and the second
			// at x + 4.
			if (partOffsetX[ptr + 1] < 0) {
				fixX = -partOffsetX[ptr + 1];
				fixY = 0;
			} else {
				fixX = partOffsetX[ptr];
				fixY = partOffsetX[ptr + 1];
			}

			paintChar(g, partChars[ptr], x + fixX, y + partOffsetY[ptr]);
			ptr++;
			next = partChars[ptr];
			y += partOffsetY[ptr];
			x += fixY;
		}

		/** font y, width, height and image offset to paint for that char */
		int top = y - charYOffsets[E];
		byte fw = charWidths[E];
		byte fh = charHeights[E];
		int fx = charImageX[E] & 0xFF;
		int fy = charImageY[E] & 0xFF;

		// Glyphs wholly off screen or of zero size are skipped; otherwise the clip is set to the
		// glyph cell and the whole frame is drawn shifted so the glyph's image position lands at
		// x, top.
		if (x <= screenWidth && top <= screenHeight && x + fw >= 0 && top + fh >= 0 && fw != 0 && fh != 0) {
			g.setClip(x, top, fw, fh);
			// Anchor 20 is TOP | LEFT.
			g.drawImage(fontImage.frames[fontImage.currentFrame], x - fx, top - fy, 20);
		}
	}

	/**
	 * @return the width of the whole string.
	 */
	public static int measure(short[] tagsLengths) {
		// An empty array gives m = -1, so no character is measured and the result is
		// -letterSpacing.
		return measureRange(tagsLengths, 0, tagsLengths.length - 1);
	}

	/**
	 * @param n first character to measure
	 * @param m last character to measure
	 * @return the width of the widest line.
	 */
	private static int measureRange(short[] tagsLengths, int n, int m) {
		// i0 keeps the widest finished line while width accumulates the current one.
		int i0 = 0;
		int width = 0;
		if (tagsLengths != null) {
			for (; n <= m; n++) {
				int code;
				// if it is not NULL
				if ((code = tagsLengths[n] & 0xFFFF) != 65535) {
					// if it is NEWLINE
					if (code == 65534) {
						if (width > i0)
							i0 = width;
						width = 0;
						// if it is TAG
					} else if (code == 65532) {
						// Skips the tag's parameter so it is not measured as a character.
						n++;
					} else
						width += (tagsLengths[n] & 0xFFFF) == 65532 ? 0
								: (tagsLengths[n] & 0xFFFF) == 65534 ? (int) spaceWidth
										: charWidths[tagsLengths[n] & 0xFFFF] + letterSpacing;
				}
			}
		}

		if (width > i0)
			i0 = width;

		// Every character adds letterSpacing after it, so one gap is removed: widths 5 and 6 with
		// spacing 1 give 13 - 1 = 12.
		return i0 - letterSpacing;
	}

	public static void setFrame(int FrameIndex) {
		// Acts on the current font's image, so a font must have been loaded or selected.
		fontImage.setFrame(FrameIndex);
	}

	/*
	 * check if character is upper case
	 */
	private static boolean isUpperCase(char chr) {
		if (chr >= 'A' && chr <= 'Z')
			return true;
		return false;
	}

	private static int getFontHeight() {
		return fontHeight;
	}

	private static int findCachedId(int id) {
		// Only the first selectedIndex slots are in use; -1 means the id is not cached.
		for (int i = 0; i < selectedIndex; i++) {
			if (cachedIds[i] == id)
				return i;
		}
		return -1;
	}

	public static void setStringText(int fontIndex, String text) {
		// Stores the decoded text in the slot given by fontIndex and drops cached layouts that
		// refer to that slot.
		itemTable[fontIndex] = decodeText(text);
		invalidateLayout(fontIndex);
	}

	public static void setStringData(int fontIndex, int stringId) {
		itemTable[fontIndex] = getFrames(stringId);
		invalidateLayout(fontIndex);
	}

	/** Drops the cached layouts of strings that refer to the given parameter. */
	private static void invalidateLayout(int stringId2) {
		for (int i = 0; i < selectedIndex; i++) {
			if (cachedShapes[i] != null) {
				for (int j = 0; j < cachedShapes[i].length - 1; j++) {
					// A 65535 code followed by the parameter number marks a reference; stopping at
					// length - 1 keeps j + 1 in bounds, and one match is enough.
					if ((cachedShapes[i][j] & 0xFFFF) == 65535 && cachedShapes[i][j + 1] == stringId2) {
						cachedLayouts[i] = null;
						break;
					}
				}
			}
		}
	}

	/** Reads a length-prefixed big-endian short array. */
	private static short[] readShortArray(DataInputStream dis) {
		// Gives null if the length cannot be read, or a partly filled array if reading stops
		// midway.
		short[] v = null;
		try {
			short length;
			v = new short[length = dis.readShort()];
			for (int j = 0; j < length; j++) {
				v[j] = (short) (((dis.readByte() & 0xFF) << 8) + (short) (dis.readByte() & 0xFF));
			}
		} catch (Exception e) {
		}
		return v;
	}

	/**
	 * Skip the next short array.
	 */
	private static void skipShorts(DataInputStream dis) {
		try {
			// Each short is two bytes, so the count is doubled; errors are ignored.
			dis.skip(dis.readShort() << 1);
		} catch (Exception e) {
		}
	}

	private static String readString(DataInputStream dis) {
		// Gives null on any read error.
		String s = null;
		try {
			s = dis.readUTF();
		} catch (Exception e) {
		}
		return s;
	}

	private static short[] getLayout(int id, int maxWidth) {
		// A cached layout is reused only if built for the same width, spacing and font; otherwise
		// it is rebuilt in the same slot.
		int slot = findLayoutSlot(id, true);
		if (layoutCache[slot] == null || layoutCache[slot][1] != maxWidth || layoutCache[slot][2] != letterSpacing
				|| layoutCache[slot][3] != currentFont) {
			layoutCache[slot] = buildLayout(getFrames(id), maxWidth);
			// buildLayout leaves -1 in element 0, so the id is written afterwards for
			// findLayoutSlot to match.
			layoutCache[slot][0] = (short) id;
		}
		return layoutCache[slot];
	}

	/**
	 * Layout format: {texId, maxWidth, spacing, font, (endIndex, width)...}
	 */
	private static short[] buildLayout(short[] tagsLengths, int maxWidth) {
		// At most one (end, width) pair per element plus four header values, so the buffer cannot
		// fill before trimming.
		int[] layout = new int[(tagsLengths.length << 1) + 4];
		layout[0] = -1;
		layout[1] = maxWidth;
		layout[2] = letterSpacing;
		layout[3] = currentFont;
		int pos = 4;
		int i0 = 0; // first char of the current line
		int proposedWidth = 0;
		int dw0 = 0; // last break point
		int dWidth = 0; // line width at the last break point

		for (short i = 0; i < tagsLengths.length; i++) {
			// newline
			if ((tagsLengths[i] & 0xFFFF) == 65534) {
				layout[pos++] = i;
				layout[pos++] = proposedWidth;
				i0 = i + 1;
				proposedWidth = 0;
				dw0 = i;
				dWidth = 0;
			} else if ((tagsLengths[i] & 0xFFFF) == 65532) {
				i++; // skip the tag parameter
			} else {
				// spaces
				if (tagsLengths[i] == 0 || tagsLengths[i] == charTable.length - 1) {
					dw0 = i;
					dWidth = proposedWidth;
				}
				// calc character length
				if ((proposedWidth += (tagsLengths[i] & 0xFFFF) == 65532 ? 0
						: (tagsLengths[i] & 0xFFFF) == 65534 ? (int) spaceWidth
								: charWidths[tagsLengths[i] & 0xFFFF] + letterSpacing) > maxWidth + letterSpacing) {
					// no usable break point: break before this char
					if (dw0 == 0 || pos > 4 && dw0 == layout[pos - 2]) {
						// With no break point, or only the one that ended the previous line, the
						// line is cut before the overflowing character and measured directly.
						dw0 = i - 1;
						dWidth = measureRange(tagsLengths, i0, i - 1);
					}
					// The overflow test allows maxWidth plus one spacing, since the sum still
					// holds the gap after the last character: with maxWidth 20, spacing 1 and
					// 6-wide characters, sums 7, 14 and 21 fit and 28 breaks. The next line starts
					// after the break and is remeasured up to the current character.
					layout[pos++] = dw0;
					layout[pos++] = dWidth;
					i0 = dw0 + 1;
					proposedWidth = measureRange(tagsLengths, i0, i);
				}
			}
		}

		// Characters after the last recorded end form a final line ending at the last index; empty
		// input yields a header-only layout.
		if (tagsLengths.length > 0 && i0 != tagsLengths.length) {
			layout[pos++] = tagsLengths.length - 1;
			layout[pos++] = proposedWidth;
		}

		// consolidate data
		short[] out = new short[pos];
		for (int i = 0; i < pos; i++)
			out[i] = (short) layout[i];
		return out;
	}

	private static int findLayoutSlot(int stringId, boolean reserve) {
		// Returns the slot holding stringId; otherwise, with reserve, the first empty slot or,
		// when all five are full, the round-robin victim emptied first; without reserve a miss
		// gives -1.
		int fixedSlot = -1;
		for (int i = 0; i < 5; i++) {
			if (layoutCache[i] == null) {
				if (reserve && fixedSlot < 0)
					fixedSlot = i;
			} else if (layoutCache[i][0] == stringId)
				return i;
		}
		if (fixedSlot >= 0)
			return fixedSlot;
		if (reserve) {
			byte index = nextEvictSlot;
			evictLayout(nextEvictSlot);
			return index;
		}
		return -1;
	}

	private static void evictLayout(int slot) {
		// Out-of-range or empty slots are ignored; evicting the current victim advances the
		// pointer, from 4 back to 0.
		if (slot >= 0 && slot < 5 && layoutCache[slot] != null) {
			if (nextEvictSlot == slot)
				nextEvictSlot = (byte) ((nextEvictSlot + 1) % 5);
			layoutCache[slot] = null;
		}
	}

	private static void loadTypeTables() {
		try {
			DataInputStream dis = openResource("I");
			byte size = dis.readByte();
			// The second header byte sizes languageNames, which is indexed by language id, so ids
			// up to that value fit.
			languageNames = new short[dis.readByte() + 1][];
			languageIds = new int[size];
			int tmpCount = 0;
			for (int c = 0; c < size; c++) {
				languageIds[c] = dis.readByte();
				if (packExists(languageIds[c])) {
					languageNames[languageIds[c]] = decodeText(readString(dis));
					tmpCount++;
				} else
					readString(dis);
			}
			dis.close();
			availableLanguages = new int[tmpCount];
			DataInputStream dis2 = openResource("I");
			byte size2 = dis2.readByte();
			// The second byte already sized languageNames and is skipped.
			dis2.readByte();
			int index = 0;
			for (int c = 0; c < size2; c++) {
				languageIds[c] = dis2.readByte();
				readString(dis2);
				if (packExists(languageIds[c])) {
					// availableLanguages holds positions in the file's list, not ids; languageIds
					// maps a position to its id.
					availableLanguages[index] = c;
					index++;
				}
			}
			dis2.close();
		} catch (Exception e) {
		}
	}

	private static void setLanguage(int languageIndex) {
		loadedLanguage = (byte) languageIndex;
		// Cached ids are cleared before packs are reloaded, so strings of the previous language
		// are no longer found.
		selectedIndex = 0;
		for (int i = 0; i < 120; i++)
			cachedIds[i] = -1;
		for (int i = 0; i < 20; i++) {
			if (packStatus[i] != -1)
				loadPack(i);
		}
		// Layouts are cleared after the reload because they hold widths measured from the old
		// text.
		for (int i = 0; i < 5; i++)
			layoutCache[i] = null;
		if (cachedLayouts != null)
			for (int i = 0; i < 120; i++)
				cachedLayouts[i] = null;
		if (itemTable != null)
			for (int i = 0; i < 41; i++)
				itemTable[i] = null;
	}

}
