/*
 * Text rendering, localized string storage, save records and MIDI music for the game, all kept in
 * static state. Font pages are parsed from the "fn" data into glyph metric arrays and cached per
 * page, and drawing reads whichever page f_p_loc_setPageInfo last restored. Strings are arrays of
 * glyph indices with escape codes: 65534 for a line break, 65532 followed by a render parameter,
 * and 65535 followed by an external-string slot. Strings load per package into an id-indexed
 * table, wrap results sit in a five-slot cache, and the music worker started by
 * f_loc_sc_createTask polls a one-track queue that f_sc_playSound fills.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class TextEngine {

	/**
	 * Block table handed to DataReader.open whenever the "fn" font data is opened.
	 */
	public static final int[] FN_BLOCKS = {0, 2, 4, 5};

	public static final int[] S_BLOCKS = {0, 1, 2, 5, 6, 7, 8, 13, 15, 21, 22, 24, 33, 43, 53, 59, 65, 73, 83, 95, 107, 117, 129, 139, 149, 159, 169, 181, 194};

	public static final int[] Q_BLOCKS = {0, 52, 73};

	public static final int[] AR_BLOCKS = {0, 30, 38};

	public static final int[] SV_BLOCKS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55};

	private static char[] charTable;

	/**
	 * Pixel advance for glyph codes 65534 when drawing, and the width forced onto glyphs 0 and 1
	 * when a page loads.
	 */
	public static byte SPC_WIDTH;

	public static byte lnSpcng;

	public static int fntHeight;

	public static int upperMaxWidth;

	public static int upperMaxHeight;

	public static int lowerMaxWidth;

	public static int lowerMaxHeight;

	private static int pageCount;

	private static int linkCount;

	private static int ext_count;

	/**
	 * The glyph arrays below are indexed by charTable position and always belong to the page in
	 * cur_i_page; restoreFontPageData swaps them as a set.
	 */
	private static byte[] glyphWidth;

	private static byte[] glyphHeight;

	private static byte[] glyphAdjust;

	private static byte[] glyphCoord;

	private static byte[] glyphCoord_1;

	/**
	 * -1 marks a plain glyph drawn from the atlas; any other value is the first of two consecutive
	 * entries in glyphRef, glyphShiftX and glyphShiftY that make up a composite glyph.
	 */
	private static short[] glyphLevel;

	private static short[] glyphRef;

	private static byte[] glyphShiftX;

	private static byte[] glyphShiftY;

	private static FrameRenderer fRenderer;

	public static int fntWidth;

	/**
	 * Spacing added after every glyph; measureString subtracts one trailing copy, and wrap cache
	 * entries are keyed on it.
	 */
	private static int fntWidthDif;

	/**
	 * Index of the font page whose data is live in the glyph fields, or -1 before any page is
	 * prepared.
	 */
	public static int cur_i_page;

	/**
	 * Per-page saved glyph arrays, in the slot order written by saveFontPageData and read back by
	 * restoreFontPageData.
	 */
	private static byte[][][] font_p_glyphData;

	private static short[][][] font_p_jumpData;

	private static byte[][][] font_p_coorData;

	private static int[][] font_p_infoData;

	private static short[][] font_p_levels;

	private static FrameRenderer[] font_p_rData;

	/**
	 * Strings whose text holds 65535 markers, in slots parallel to pkg_StrAddrs; f_loc_strCount
	 * slots are in use.
	 */
	public static short[][] strs;

	/**
	 * Expanded copies of the strs entries with every marker replaced, built on demand by getString
	 * and nulled whenever a referenced piece changes.
	 */
	public static short[][] strsEx;

	/**
	 * String id held in each strs slot, -1 for a free slot; f_loc_findString scans it.
	 */
	private static short[] pkg_StrAddrs;

	/**
	 * Text spliced in for each 65535 marker, indexed by the number after the marker and filled
	 * lazily from getStringExtended or explicitly by f_sc_setContent.
	 */
	private static short[][] extStrings;

	private static int f_loc_strCount;

	/**
	 * Plain strings indexed directly by string id; null means either not loaded or stored through
	 * strs because it has markers.
	 */
	private static short[][] strs_2;

	public static byte nLanguage;

	/**
	 * Three 20-entry bands per package index: [i] the language it was loaded in or -1, [i+20] its
	 * first string id, [i+40] its string count.
	 */
	private static short[] f_s_loc_loadStat;

	/**
	 * Five cached wrap results; element 0 of each is the string id it belongs to, -1 for wraps of
	 * strings passed in directly.
	 */
	private static short[][] wrapCache;

	/**
	 * Round-robin victim slot used when every wrapCache slot is full.
	 */
	private static byte f_s_loc_curWrapCachePlace;

	/**
	 * Extra pixels added to the font height between wrapped lines.
	 */
	private static int f_s_loc_pageLinesCount_2;

	public static short[][] f_sc_soundLevels;

	public static int[] i_sc_requredSounds;

	public static int i_i_soundsInFilesCount;

	public static int[] i_si_soundsInFiles;

	public static boolean stringsLoaded;

	public static boolean firstTime;

	public static byte saveState;

	private static int[] musicPriority;

	private static byte volumeMusic;

	private static boolean storedLoop;

	private static boolean storedPlay;

	private static boolean errorSound;

	private static boolean BONE_LAB;

	private static boolean SOUND_SWAP_BUFFER;

	private static int cur_playerStart_i_track;

	private static Player player;

	private static InputStream f_sc_musicRes;

	private static boolean f_storedLoop;

	/**
	 * Plays remaining for the current track; each end-of-media event counts it down and a restart
	 * follows while it stays nonzero.
	 */
	public static int loops;

	private static int f_f_i_track;

	private static int f_f_i_loops;

	public static Thread f_f_thread;

	private static UpdateTask f_f_threadTask;

	/**
	 * Set from the media event path and consumed by the worker loop, so the restart happens on the
	 * worker thread.
	 */
	private static boolean restartPending;

	/**
	 * musicTaskIdle is true while the worker sleeps between passes; musicTaskPaused holds it in
	 * that sleep so callers can touch the player without racing it.
	 */
	private static boolean musicTaskIdle;

	private static boolean musicTaskPaused;

	private static boolean musicTaskRunning;

	/**
	 * One-slot track queue, -1 when empty; f_sc_playSound waits for it to drain before writing,
	 * and f_sc_run takes it.
	 */
	public static int queuedTrack;

	public static int currLoops;

	/**
	 * Track the worker should stop on its next pass, -1 for none; it also cancels that track if it
	 * is still queued.
	 */
	public static int i_currentSound;

	public static boolean startedTask;

	private static boolean urlRequest;

	private static boolean urlStored;

	public static String URL_1;

	public static String URL_2;

	/**
	 * Both warning strings are returned as-is for external slots 9 and 10 instead of being encoded
	 * from text.
	 */
	public static short[] warningString;

	public static short[] warningString_2;

	static {
		SPC_WIDTH = 0;
		lnSpcng = 0;
		upperMaxWidth = 0;
		upperMaxHeight = 0;
		lowerMaxWidth = 0;
		lowerMaxHeight = 0;
		fntWidthDif = 0;
		cur_i_page = -1;
		f_loc_strCount = 0;
		// Sized for the three 20-entry bands of per-package load state.
		f_s_loc_loadStat = new short[60];
		wrapCache = new short[5][];
		firstTime = false;
		saveState = 0;
		// These values are never copied anywhere; the array in use is the six-entry musicPriority
		// on the next line.
		int[] _musicPriority = {32768, 32769, 32770, 32771, 32772, 32773, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		musicPriority = new int[]{10, 10, 10, 10, 10, 10};
		volumeMusic = 100;
		storedLoop = true;
		storedPlay = true;
		errorSound = false;
		BONE_LAB = false;
		SOUND_SWAP_BUFFER = false;
		cur_playerStart_i_track = -1;
		f_storedLoop = false;
		f_f_i_track = -1;
		restartPending = false;
		musicTaskIdle = false;
		musicTaskPaused = false;
		queuedTrack = -1;
		currLoops = 0;
		i_currentSound = -1;
		startedTask = false;
		short[] _warningString = {-4, 0};
		warningString = _warningString;
		short[] _warningString_2 = {-4, 0};
		warningString_2 = _warningString_2;
	}

	private TextEngine() {
	}

	/**
	 * Must run before any page is prepared: it loads charTable and creates three empty page slots,
	 * so valid page numbers are 0 to 2.
	 */
	public static void f_p_loc_initFont() {
		loadFont();
		font_p_glyphData = new byte[3][5][];
		font_p_jumpData = new short[3][1][];
		font_p_coorData = new byte[3][2][];
		font_p_infoData = new int[3][6];
		font_p_levels = new short[3][];
		font_p_rData = new FrameRenderer[3];
		cur_i_page = -1;
	}

	/**
	 * A page's metrics are in entry page*2+1 of "fn" and its atlas in entry page*2+2, so page 1
	 * reads entries 3 and 4. After the first call the page is cached and later calls return at
	 * once; switching pages goes through f_p_loc_setPageInfo.
	 */
	public static void f_loc_prepareFontPage(int page) {
		if (font_p_rData[page] != null)
			return;
		DataReader.open("fn", 5, FN_BLOCKS);
		byte[] fontData = DataReader.readEntry(page * 2 + 1);
		int pos = 3;
		int fontHeight = fontData[0];
		int fontWidth = fontData[1];
		SPC_WIDTH = fontData[2];
		boolean extended = false;
		// an "FAC" signature marks a header that also carries a link count
		if (fontHeight == 70 && fontWidth == 65 && SPC_WIDTH == 67) {
			extended = true;
			fontHeight = fontData[3];
			fontWidth = fontData[4];
			SPC_WIDTH = fontData[5];
			pos = 6;
		}
		// Header order after the sizes: line spacing byte, then 16-bit counts of plain glyphs, of
		// composites (extended header only) and ext_count.
		lnSpcng = fontData[pos++];
		fntWidth = fontWidth;
		fntHeight = fontHeight;

		pageCount = ByteReader.readShort(fontData, pos);
		pos += 2;
		if (extended) {
			// In an extended header the composite count follows three signature bytes, three
			// sizes, the spacing byte and the two-byte plain count, which puts it at offset 9.
			linkCount = ByteReader.readShort(fontData, 9);
			pos += 2;
		} else {
			linkCount = 0;
		}
		ext_count = ByteReader.readShort(fontData, pos);
		pos += 2;

		// Fresh arrays for every page, since saveFontPageData keeps references to them rather than
		// copies.
		glyphWidth = new byte[charTable.length];
		glyphHeight = new byte[charTable.length];
		glyphCoord = new byte[charTable.length];
		glyphCoord_1 = new byte[charTable.length];
		glyphAdjust = new byte[charTable.length];
		glyphLevel = new short[charTable.length];
		fntWidthDif = lnSpcng;
		// linkCount is zero when this page has no extended header, so the ref arrays only get
		// reallocated when the count is positive.
		if (linkCount > 0) {
			glyphRef = new short[linkCount * 2];
			glyphShiftX = new byte[linkCount * 2];
			glyphShiftY = new byte[linkCount * 2];
		}
		int i;
		font_p_glyphData[page] = new byte[5][];
		font_p_jumpData[page] = new short[1][];
		font_p_infoData[page] = new int[6];
		font_p_coorData[page] = new byte[2][];
		int refIndex = 0;
		// Plain glyph records are 7 bytes each: a 16-bit glyph index, width, height, atlas x,
		// atlas y and the vertical offset stored in glyphAdjust.
		for (int n1 = 0; n1 < pageCount; n1++) {
			i = ByteReader.readShort(fontData, pos);
			pos += 2;
			glyphWidth[i] = fontData[pos++];
			glyphHeight[i] = fontData[pos++];
			glyphCoord[i] = fontData[pos++];
			glyphCoord_1[i] = fontData[pos++];
			glyphAdjust[i] = fontData[pos++];
			glyphLevel[i] = (short) (-1);
		}
		glyphLevel[charTable.length - 1] = (short)-1;
		// Composite records are 13 bytes: index, width, height, adjust, then two parts of a 16-bit
		// referenced glyph plus x and y shifts; refIndex advances by two per record.
		for (int n1 = 0; n1 < linkCount; n1++) {
			i = ByteReader.readShort(fontData, pos);
			pos += 2;
			glyphWidth[i] = fontData[pos++];
			glyphHeight[i] = fontData[pos++];
			glyphAdjust[i] = fontData[pos++];
			glyphLevel[i] = (short) refIndex;
			for (int j = 0; j < 2; j++) {
				int r_1 = ByteReader.readShort(fontData, pos);
				pos += 2;
				glyphRef[refIndex] = ((short)r_1);
				glyphShiftX[refIndex] = fontData[pos++];
				glyphShiftY[refIndex] = fontData[pos++];
				refIndex++;
			}
		}
		// Glyphs 0 and 1 always get the space width and draw as plain, overriding whatever the
		// records gave them.
		glyphWidth[0] = SPC_WIDTH;
		glyphLevel[0] = (short)-1;
		glyphWidth[1] = SPC_WIDTH;
		glyphLevel[1] = (short)-1;
		byte[] rdText = DataReader.readEntry(1 + (page * 2 + 1));
		fRenderer = new FrameRenderer();
		// The atlas renderer is created per page and stored with the page, so glyph drawing uses
		// the one that belongs to the current page.
		fRenderer.load(rdText, 0);
		fRenderer.setParam(0);
		saveFontPageData(page);
		cur_i_page = page;
		// Run after the page is saved and made current, as it reads the glyph arrays of this page.
		measureFontMaxSize();
		DataReader.close();
		System.gc();
	}

	public static boolean f_p_loc_pageExists(int page) {
		if ((font_p_rData == null) || (font_p_rData[page] == null))
			return false;
		return true;
	}

	private static void f_p_loc_loadPage(int page, int i) {
		// Restoring only on a change skips the array swap when the same page is selected
		// repeatedly; fntWidthDif is always set, since callers may pass a different spacing.
		if (cur_i_page != page)
			restoreFontPageData(page);
		cur_i_page = page;
		fntWidthDif = i;
	}

	public static void f_p_loc_setPageInfo(int i_pageID) {
		f_p_loc_loadPage(i_pageID, font_p_infoData[i_pageID][1]);
	}

	/**
	 * Entry 0 of "fn" is a 16-bit count followed by that many 16-bit character codes; the table
	 * loads once and is shared by all pages.
	 */
	private static void loadFont() {
		if (charTable == null) {
			DataReader.open("fn", 5, FN_BLOCKS);
			byte[] package_mems = DataReader.readEntry(0);
			int pos = 0;
			int _count = ByteReader.readShort(package_mems, pos);
			pos += 2;
			charTable = new char[_count + 1];
			charTable[_count] = '\u00b6';
			for (int i = 0; i < _count; i++) {
				charTable[i] = (char)ByteReader.readShort(package_mems, pos);
				pos += 2;
			}
			DataReader.close();
		}
	}

	/**
	 * Bounds are checked against start and end so an out-of-range request draws nothing. Anchor
	 * bits follow MIDP Graphics: 0x40 baseline, 0x20 bottom, 2 vertical center, 1 horizontal
	 * center, 8 right.
	 */
	private static void drawString(Graphics g, short[] str, int x, int y, int start, int end, int anchor) {
		if (start >= str.length)
			return;
		if (end >= str.length)
			return;
		if ((anchor & 0x40) != 0)			y = y - fntWidth;
		else if ((anchor & 0x20) != 0)     y = y - fntHeight;
		else if ((anchor & 2) != 0)        y = y - (fntHeight >> 1);

		if ((anchor & 1) != 0)             x = x - (measureString(str, start, end) >> 1);
		else if ((anchor & 8) != 0)        x = x - measureString(str, start, end);

		// Glyphs are positioned against y + fntWidth, which the baseline anchor subtracts back
		// out.
		int i3 = y + fntWidth;
		// drawGlyph sets its own clip per glyph, so the caller's clip is saved here and restored
		// after the loop.
		int wc = g.getClipX();
		int hc = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		for (int i = start; i <= end; i++) {
			int gly;
			// The marker's following slot number is not skipped here, so it is drawn as a glyph
			// index; drawn strings normally come from getString with markers already expanded.
			if ((gly = str[i] & 0xFFFF) == 65535)
				continue;
			if (gly == 65534) {
				x += SPC_WIDTH;
				continue;
			}
			if (gly == 65532) {
				setRenderParam(str[++i]);
				continue;
			}
			drawGlyph(g, gly, x, i3);
			// By this point gly is neither escape code, so the advance is always glyphWidth plus
			// fntWidthDif.
			x += (gly & 0xFFFF) == 65532 ? 0 : (((gly & 0xFFFF) == 65534) ? SPC_WIDTH : (glyphWidth[gly & 0xFFFF] + fntWidthDif));
		}

		g.setClip(wc, hc, cw, ch);
	}

	/**
	 * Composite glyphs recurse into their two parts with offsets; plain glyphs clip to their own
	 * box and draw the page atlas shifted so the atlas cell at (glyphCoord, glyphCoord_1) lands at
	 * (x, y - adjust).
	 */
	private static void drawGlyph(Graphics g, int glyphId, int x, int y) {
		if (glyphLevel[glyphId] != -1) {
			int lvl = glyphLevel[glyphId];
			int k;
			int j;
			// a negative second shift moves the first part left and keeps the second at the origin
			if (glyphShiftX[lvl + 1] < 0) {
				k = -glyphShiftX[lvl + 1];
				j = 0;
			} else {
				k = glyphShiftX[lvl];
				j = glyphShiftX[lvl + 1];
			}
			drawGlyph(g, glyphRef[lvl], x + k, y + glyphShiftY[lvl]);
			drawGlyph(g, glyphRef[lvl + 1], x + j, y + glyphShiftY[lvl + 1]);
			return;
		}
		int l = x;
		int i1 = y - glyphAdjust[glyphId];
		int clipW = glyphWidth[glyphId];
		int clipH = glyphHeight[glyphId];
		int es = 20;
		int j2 = (glyphCoord[glyphId] & 0xFF);
		int k2 = (glyphCoord_1[glyphId] & 0xFF);
		// Glyphs wholly outside a 128x160 area or with zero size are skipped before touching the
		// clip.
		if (l > 128 || i1 > 160 || (l + clipW) < 0 || (i1 + clipH) < 0 || clipW == 0 || clipH == 0) {
			return;
		}
		g.setClip(l, i1, clipW, clipH);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		fRenderer.draw(g, l - j2, i1 - k2, es);
	}

	public static int measureString(short[] str) {
		return measureString(str, 0, str.length - 1);
	}

	/**
	 * Widths are summed per line and the widest line wins; 65534 ends a line here rather than
	 * adding space. Each glyph adds glyphWidth + fntWidthDif, so with widths 5 and 6 and spacing 1
	 * the sum is 13 and the result 12. An empty range or null str gives -fntWidthDif.
	 */
	public static int measureString(short[] str, int index, int end) {
		int maxWidth = 0;
		int curWidth = 0;
		if (str != null) {
			int i = index;
			for (; i <= end; i++) {
				int gly;
				if ((gly = str[i] & 0xFFFF) == 65535)
					continue;
				if (gly == 65534) {
					if (curWidth > maxWidth)
						maxWidth = curWidth;
					curWidth = 0;
					continue;
				}
				if (gly == 65532) {
					// Skips the render parameter that follows the escape so it is not measured as
					// a glyph.
					i++;
					continue;
				}
				curWidth += (str[i] & 0xFFFF) == 65532 ? 0 : ((((str[i] & 0xFFFF) == 65534) ? SPC_WIDTH : (glyphWidth[str[i] & 0xFFFF] + fntWidthDif)));
			}

		}
		if (curWidth > maxWidth)
			maxWidth = curWidth;
		return maxWidth - fntWidthDif;
	}

	public static void setRenderParam(int i_param) {
		fRenderer.setParam(i_param);
	}

	private static boolean isUpperCaseWide(char ch) {
		if (ch >= 'A' && ch <= 'Z')
			return true;
		return false;
	}

	private static boolean isLowerCaseWide(char ch) {
		if (ch >= 'a' && ch <= 'z')
			return true;
		return false;
	}

	private static boolean isAlphabeticalWide(char ch) {
		if (isLowerCaseWide(ch) || isUpperCaseWide(ch))
			return true;
		return false;
	}

	/**
	 * Takes the largest glyphHeight and glyphAdjust over the letters a-z and A-Z, with the upper
	 * fields limited to A-Z; the results land in the public max fields despite their width and
	 * height names.
	 */
	private static void measureFontMaxSize() {
		int _fontSize = charTable.length;
		upperMaxWidth = 0;
		upperMaxHeight = 0;
		lowerMaxWidth = 0;
		lowerMaxHeight = 0;
		for (int n1 = 0; n1 < _fontSize; n1++) {
			if (isAlphabeticalWide(charTable[n1])) {
				if (glyphHeight[n1] > lowerMaxWidth)  lowerMaxWidth  = glyphHeight[n1];
				if (glyphAdjust[n1] > lowerMaxHeight) lowerMaxHeight = glyphAdjust[n1];
				if (isUpperCaseWide(charTable[n1])) {
					if (glyphHeight[n1] > upperMaxWidth)  upperMaxWidth  = glyphHeight[n1];
					if (glyphAdjust[n1] > upperMaxHeight) upperMaxHeight = glyphAdjust[n1];
				}
			}
		}

	}

	public static int getFontWidth() {
		return fntWidth;
	}

	/**
	 * Stores references, not copies, so a page's arrays must not be modified after it is saved.
	 */
	private static void saveFontPageData(int font_p_arrayPos) {
		font_p_glyphData[font_p_arrayPos][0] = glyphHeight;
		font_p_glyphData[font_p_arrayPos][1] = glyphWidth;
		font_p_glyphData[font_p_arrayPos][2] = glyphAdjust;
		font_p_glyphData[font_p_arrayPos][3] = glyphShiftX;
		font_p_glyphData[font_p_arrayPos][4] = glyphShiftY;
		font_p_jumpData[font_p_arrayPos][0] = glyphRef;
		font_p_coorData[font_p_arrayPos][0] = glyphCoord;
		font_p_coorData[font_p_arrayPos][1] = glyphCoord_1;
		font_p_levels[font_p_arrayPos] = glyphLevel;
		font_p_infoData[font_p_arrayPos][0] = SPC_WIDTH;
		font_p_infoData[font_p_arrayPos][1] = lnSpcng;
		font_p_infoData[font_p_arrayPos][2] = fntHeight;
		font_p_infoData[font_p_arrayPos][3] = fntWidth;
		font_p_infoData[font_p_arrayPos][4] = linkCount;
		font_p_infoData[font_p_arrayPos][5] = ext_count;
		font_p_rData[font_p_arrayPos] = fRenderer;

	}

	private static void restoreFontPageData(int font_p_arrayPos) {
		glyphHeight = font_p_glyphData[font_p_arrayPos][0];
		glyphWidth = font_p_glyphData[font_p_arrayPos][1];
		glyphAdjust = font_p_glyphData[font_p_arrayPos][2];
		glyphShiftX = font_p_glyphData[font_p_arrayPos][3];
		glyphShiftY = font_p_glyphData[font_p_arrayPos][4];
		glyphRef = font_p_jumpData[font_p_arrayPos][0];
		glyphCoord = font_p_coorData[font_p_arrayPos][0];
		glyphCoord_1 = font_p_coorData[font_p_arrayPos][1];
		glyphLevel = font_p_levels[font_p_arrayPos];
		SPC_WIDTH = (byte)font_p_infoData[font_p_arrayPos][0];
		lnSpcng = (byte)font_p_infoData[font_p_arrayPos][1];
		fntHeight = font_p_infoData[font_p_arrayPos][2];
		fntWidth = font_p_infoData[font_p_arrayPos][3];
		linkCount = font_p_infoData[font_p_arrayPos][4];
		ext_count = font_p_infoData[font_p_arrayPos][5];
		fRenderer = font_p_rData[font_p_arrayPos];
	}

	/**
	 * Returns the strs slot holding string id splash, or -1; only the first f_loc_strCount slots
	 * are searched.
	 */
	private static int f_loc_findString(int splash) {
		for (int i = 0; i < f_loc_strCount ; i++) {
			if (pkg_StrAddrs[i] == splash)
				return i;
		}
		return -1;
	}

	/**
	 * After the slot changes, every expanded string that references it is dropped so getString
	 * rebuilds it with the new text. A character missing from charTable makes encodeString return
	 * null here.
	 */
	public static void f_sc_setContent(int i_strId, String val) {
		extStrings[i_strId] = encodeString(val);
		f_i_i_loc_resetStringsCache(i_strId);
	}

	public static void f_sc_addToStr(int i_id, int j) {
		extStrings[i_id] = getString(j);
		f_i_i_loc_resetStringsCache(i_id);
	}

	/**
	 * Scans each marker-bearing string for a 65535 followed by this slot number and nulls its
	 * expanded copy on the first match.
	 */
	private static void f_i_i_loc_resetStringsCache(int nuances) {
		for (int forever = 0; forever < f_loc_strCount ; forever++) {
			if (strs[forever] != null)
				for (int askingWhereMine = 0; askingWhereMine < strs[forever].length - 1; askingWhereMine++) {
					if ((strs[forever][askingWhereMine] & 0xFFFF) == 65535 && strs[forever][askingWhereMine + 1] == nuances) {
						strsEx[forever] = null;
						break;
					}
				}
		}
	}

	/**
	 * Two passes: the first sizes the result, building any missing external piece; the second
	 * copies. For [a, 65535, 3, b] with slot 3 five glyphs long, the length is 4 - 2 + 5 = 7.
	 */
	private static short[] extStr(int n) {
		short[] str = strs[n];
		int newLength = str.length;
		for (int i = 0; i < str.length; i++) {
			if ((str[i] & 0xFFFF) == 65535) {
				newLength -= 2;
				short extPackId = str[++i];
				// Pieces are built once on first use and reused until invalidated.
				if (extStrings[extPackId] == null)
					extStrings[extPackId] = getStringExtended(extPackId);
				newLength += extStrings[extPackId].length;
			}
		}
		short[] mirror = new short[newLength];
		for (int i = 0, j = 0; i < str.length; i++) {
			if ((str[i] & 0xFFFF) == 65535) {
				short extPackId = str[++i];
				for (int k = 0; k < extStrings[extPackId].length; k++) {
					mirror[j++] = extStrings[extPackId][k];
				}
			} else {
				mirror[j++] = str[i];
			}
		}
		return mirror;
	}

	public static void resetText() {
		f_loc_invalidateWrapAndExtStringsCaches();
	}

	private static void f_loc_invalidateWrapAndExtStringsCaches() {
		if (strsEx != null) {
			// The counts 120 and 41 match the array sizes chosen in f_loc_initStrings.
			for (int i = 0; i < 120; i++) strsEx[i] = null;
		}
		if (extStrings != null) {
			for (int i = 0; i < 41; i++) extStrings[i] = null;
		}
	}

	/**
	 * Reads a 16-bit count followed by that many big-endian 16-bit values; a read failure returns
	 * the partly filled array, or null if the count itself could not be read.
	 */
	private static short[] f_loc_readShortArray(DataInputStream dis) {
		short[] arr = null;
		try {
			arr = new short[dis.readShort()];
			for (int i = 0; i < arr.length; i++) {
				arr[i] = (short)((dis.readByte() & 0xFF) << 8);
				arr[i] += (short)(dis.readByte() & 0xFF);
			}
		} catch (Exception e) {}
		return arr;
	}

	/**
	 * Consumes a string in the same count-prefixed layout as f_loc_readShortArray, keeping the
	 * stream aligned on the next string.
	 */
	private static void f_i_i_loc_skipStringArray(DataInputStream dis) {
		try {
			int arrayLength = dis.readShort();
			dis.skip(arrayLength * 2);
		} catch (Exception e) {}
	}

	private static String f_loc_readUTFString(DataInputStream dis) {
		String string = null;
		try {
			string = dis.readUTF();
		} catch (Exception e) {}
		return string;
	}

	/**
	 * Wraps of strings passed in directly share the id -1, and a cached one is reused only while
	 * width, spacing and font page all match.
	 */
	private static short[] f_s_loc_execWrap(short[] string, int i_maxWrapLen) {
		int i = f_s_loc_findWrapCachePlace(-1, true);
		if (wrapCache[i] == null || wrapCache[i][1] != i_maxWrapLen || wrapCache[i][2] != fntWidthDif || wrapCache[i][3] != cur_i_page) {
			wrapCache[i] = f_loc_implWrap(string, i_maxWrapLen);
			wrapCache[i][0] = 0;
		}
		return wrapCache[i];
	}

	/**
	 * A wrap is rebuilt when its width, spacing or page differs from the request, so changing font
	 * page or spacing silently refreshes it.
	 */
	private static short[] f_s_loc_execWrap(int i_placeId, int i_maxWrapLen) {
		int i = f_s_loc_findWrapCachePlace(i_placeId, true);
		if (wrapCache[i] == null || wrapCache[i][1] != i_maxWrapLen || wrapCache[i][2] != fntWidthDif || wrapCache[i][3] != cur_i_page) {
			wrapCache[i] = f_loc_implWrap(getString(i_placeId), i_maxWrapLen);
			wrapCache[i][0] = (short)i_placeId;
		}
		return wrapCache[i];
	}

	/**
	 * Result layout: [0] id, [1] width, [2] spacing, [3] page, then one pair per line of (last
	 * glyph index, line width). Glyph code 0 and the last charTable entry are break candidates; at
	 * overflow the line ends at the last candidate, or just before the current glyph when none
	 * lies in this line. With width 20, spacing 1 and 4-pixel glyphs, the fifth glyph reaches 25 >
	 * 21 and breaks.
	 */
	private  static short[] f_loc_implWrap(short[] string, int i_maxWrapLen) {
		// Two ints per glyph plus the four header slots bound the worst case of one line per
		// glyph.
		int[] temp_buf = new int[string.length * 2 + 4];
		temp_buf[0] = -1;
		temp_buf[1] = i_maxWrapLen;
		temp_buf[2] = fntWidthDif;
		temp_buf[3] = cur_i_page;
		int t = 4;
		int wrapStart = 0;
		int curWrapW = 0;
		int lastSokW = 0;
		int lastSok = 0;
		for (int i = 0; i < string.length; i++) {
			// An explicit line break closes the line at its own index.
			if ((string[i] & 0xFFFF) == 65534) {
				temp_buf[t++] = i;
				temp_buf[t++] = curWrapW;
				wrapStart = i + 1;
				curWrapW = 0;
				lastSok = i;
				lastSokW = 0;
			} else if ((string[i] & 0xFFFF) == 65532) {
				i++;
			} else {
				if(string[i] == 0 || string[i] == (charTable.length - 1)) {
					lastSok = i;
					lastSokW = curWrapW;
				}
				int new_curWrapW = curWrapW + ((string[i] & 0xFFFF) == 65532 ? 0 : (((string[i] & 0xFFFF) == 65534) ? SPC_WIDTH : (glyphWidth[string[i] & 0xFFFF] + fntWidthDif)));
				if (new_curWrapW > i_maxWrapLen + fntWidthDif) {
					if (lastSok == 0 || (t > 4 && lastSok == temp_buf[t - 2])) {
						lastSok = i - 1;
						lastSokW = measureString(string, wrapStart, i - 1);
					}
					temp_buf[t++] = lastSok;
					temp_buf[t++] = lastSokW;
					wrapStart = lastSok + 1;
					// The carried-over width is remeasured from the new line start through the
					// glyph that overflowed.
					curWrapW = measureString(string, wrapStart, i);
				} else {
					curWrapW = new_curWrapW;
				}
			}
		}

		// Closes the final line unless the text ended exactly at a break.
		if (string.length > 0 && wrapStart != string.length) {
			temp_buf[t++] = string.length - 1;
			temp_buf[t++] = curWrapW;
		}

		short[] mBulka = new short[t];
		for (int i = 0; i < t; i++) {
			mBulka[i] = (short)temp_buf[i];
		}
		return mBulka;
	}

	/**
	 * Returns the slot whose entry carries id i_id; otherwise, when isOut, the first empty slot,
	 * or when all five are full the round-robin victim after clearing it. Without isOut a miss
	 * returns -1, which f_s_loc_releaseWrapCachePlace ignores.
	 */
	private static int f_s_loc_findWrapCachePlace(int i_id, boolean isOut) {
		int free = -1;
		for (int i = 0; i < 5; i++) {
			if (wrapCache[i] == null) {
				if (isOut && free < 0)
					free = i;
			}
			else if (wrapCache[i][0] == i_id) {
				return i;
			}
		}

		if (free >= 0)
			return free;
		if (isOut) {
			byte j = f_s_loc_curWrapCachePlace;
			f_s_loc_releaseWrapCachePlace(f_s_loc_curWrapCachePlace);
			return j;
		}
		return -1;
	}

	private static void f_s_loc_releaseWrapCachePlace(int i_id) {
		if (i_id >= 0 && i_id < 5 && wrapCache[i_id] != null) {
			// Moving the victim pointer past a slot just released spreads evictions over all five
			// slots.
			if (f_s_loc_curWrapCachePlace == i_id) {
				f_s_loc_curWrapCachePlace = (byte)((f_s_loc_curWrapCachePlace + 1) % 5);
			}
			wrapCache[i_id] = null;
		}
	}

	/**
	 * Allocates tables for up to 4170 string ids, 120 marker-bearing strings and 41 external
	 * slots. Only the language band of the load state is set to -1; the id and count bands stay 0.
	 */
	public static void f_loc_initStrings() {
		loadFont();
		strs_2 = new short[4170][];
		for (int i = 0; i < 20; i++) f_s_loc_loadStat[i] = (short)-1;
		strsEx = new short[120][];
		strs = new short[120][];
		pkg_StrAddrs = new short[120];
		f_loc_strCount = 0;
		for (int i = 0; i < 120; i++) pkg_StrAddrs[i] = (short)-1;
		extStrings = new short[41][];
	}

	/**
	 * Reads resource "I" twice: first a count, a table size and count records of one byte plus a
	 * UTF string, keeping strings whose PACK<byte>_0 resource opens; then again to record which
	 * record positions passed, so f_i_i_loc_getSection can map a dense index back to the byte. Any
	 * read failure leaves the tables as far as they got.
	 */
	public static void f_loc_loadSpecChars() {
		DataInputStream dis = null;
		try {
			dis = GameCore.openResource("I");

			int numStr = dis.readByte();
			int numRes = dis.readByte();

			f_sc_soundLevels = new short[numRes + 1][];

			i_si_soundsInFiles = new int[numStr];
			int arraySize = 0;
			for (int i = 0; i < numStr; i++) {
				i_si_soundsInFiles[i] = dis.readByte();
				if (f_loc_pkgExists(i_si_soundsInFiles[i], 0)) {
					f_sc_soundLevels[i_si_soundsInFiles[i]] = encodeString(f_loc_readUTFString(dis));
					arraySize ++;
				} else
					f_loc_readUTFString(dis);
			}
			dis.close();
			i_i_soundsInFilesCount = arraySize;
			i_sc_requredSounds = new int[i_i_soundsInFilesCount];
			dis = GameCore.openResource("I");

			numStr = dis.readByte();
			dis.readByte();

			for (int i = 0, refIndex = 0; i < numStr; i++) {
				i_si_soundsInFiles[i] = dis.readByte();
				f_loc_readUTFString(dis);
				if (f_loc_pkgExists(i_si_soundsInFiles[i], 0)) {
					i_sc_requredSounds[refIndex] = i;
					refIndex++;
				}
			}
			dis.close();

		} catch (Exception e) {}
	}

	/**
	 * Language switching drops the slot table and reloads every package that was loaded, then
	 * clears the wrap cache and expanded strings so nothing drawn keeps the old text.
	 */
	public static void f_loc_setLanguage(int lang) {
		nLanguage = ((byte)lang);
		f_loc_strCount = 0;
		for (int i = 0; i < 120; i++) pkg_StrAddrs[i] = (short)-1;
		for (int i = 0; i < 20; i++) if (f_s_loc_loadStat[i] != -1) f_loc_loadPackage(i);

		for (int i = 0; i < 5; i++) wrapCache[i] = null;
		f_loc_invalidateWrapAndExtStringsCaches();
	}

	/**
	 * Builds the name with index first and lang second, so it probes PACK<index>_<lang>; the
	 * package loaders use PACK<language>_<package>.
	 */
	private static boolean f_loc_pkgExists(int index, int lang) {
		boolean exists = false;
		try {
			DataInputStream dis = null;
			if ((dis = GameCore.openResource("PACK" + index + "_" + lang)) != null) {
				exists = true;
				dis.close();
			}
		} catch (Exception e) {
			exists = false;
		}
		return exists;
	}

	public static boolean f_s_loc_containsEx(int[] field, int sl, int a) {
		for (int i = 0; i < sl; i++) {
			if (field[i] == a) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Reads every string of the package in order but keeps only the ids listed in the first size
	 * entries of sections; the rest are skipped to keep the stream aligned. With enabled, ids
	 * outside the list are also dropped from memory.
	 */
	public static void f_i_i_loc_loadObjStringsPackageFromSections(int index, int[] sections, int size, boolean enabled) {
		try {
			DataInputStream dis = null;
			dis = GameCore.openResource("PACK" + nLanguage + "_" + index);
			short strID = 0;
			short count = 0;
			try {
				strID = dis.readShort();
				count = dis.readShort();
			} catch (Exception e) {}
			f_s_loc_loadStat[index + 20] = strID;
			f_s_loc_loadStat[index + 40] = count;
			for (int i = 0; i < count; i++) {
				int stringId = strID + i;
				if (f_s_loc_containsEx(sections, size, stringId)) {
					strs_2[stringId] = f_loc_readShortArray(dis);
					boolean ext = false;
					// Strings containing a 65535 marker move into strs, reusing the slot their id
					// already had, and their direct entry is nulled so getString goes through
					// expansion.
					for (int j = 0; j < strs_2[stringId].length; j++)
						if ((strs_2[stringId][j] & 0xFFFF) == 65535) {
							ext = true;
							break;
						}
					if (ext) {
						int loc = -1;
						for (int j = 0; j < f_loc_strCount; j++)
							if (pkg_StrAddrs[j] == stringId) {
								loc = j;
							}
						if (loc == -1) {
							strs[f_loc_strCount] = strs_2[stringId];
							pkg_StrAddrs[f_loc_strCount++] = ((short)stringId);
						} else {
							strs[loc] = strs_2[stringId];
							pkg_StrAddrs[loc] = ((short)stringId);
						}
						strs_2[stringId] = null;
					}
				} else {
					if (enabled) {
						strs_2[stringId] = null;
						int exists;
						if ((exists = f_loc_findString(stringId)) >= 0) strsEx[exists] = null;
					}
					f_i_i_loc_skipStringArray(dis);
				}
			}
			dis.close();
			System.gc();
			// The language is recorded only after the whole package is read; a failure before this
			// line leaves the package marked as before.
			f_s_loc_loadStat[index] = ((short)nLanguage);
			if (!stringsLoaded)
				stringsLoaded = true;
		} catch (Exception e) {}
	}

	/**
	 * Same as the sections loader but keeps only string ids from f through t inclusive.
	 */
	public static void f_i_i_loc_loadObjStringsPackageFromRange(int index, int f, int t, boolean enabled) {
		try {
			DataInputStream dis = null;
			dis = GameCore.openResource("PACK" + nLanguage + "_" + index);
			short strID = 0;
			short count = 0;
			try {
				strID = dis.readShort();
				count = dis.readShort();
			} catch (Exception e) {}
			f_s_loc_loadStat[index + 20] = strID;
			f_s_loc_loadStat[index + 40] = count;
			for (int i = 0; i < count; i++) {
				int cid = strID + i;
				if (cid >= f && cid <= t) {
					strs_2[cid] = f_loc_readShortArray(dis);
					boolean ext = false;
					for (int j = 0; j < strs_2[cid].length; j++)
						if ((strs_2[cid][j] & 0xFFFF) == 65535) {
							ext = true;
							break;
						}
					if (ext) {
						int loc = -1;
						for (int j = 0; j < f_loc_strCount; j++)
							if (pkg_StrAddrs[j] == cid) {
								loc = j;
							}
						if (loc == -1) {
							strs[f_loc_strCount] = strs_2[cid];
							pkg_StrAddrs[f_loc_strCount++] = ((short)cid);
						} else {
							strs[loc] = strs_2[cid];
							pkg_StrAddrs[loc] = ((short)cid);
						}
						strs_2[cid] = null;
					}
				} else {
					if (enabled) {
						strs_2[cid] = null;
						int exists;
						if ((exists = f_loc_findString(cid)) >= 0) strsEx[exists] = null;
					}
					f_i_i_loc_skipStringArray(dis);
				}
			}
			dis.close();
			System.gc();
			f_s_loc_loadStat[index] = ((short)nLanguage);
			if (!stringsLoaded)
				stringsLoaded = true;
		} catch (Exception e) {}
	}

	/**
	 * Loads every string of the package unless it is already marked loaded in the current
	 * language.
	 */
	public static void f_loc_loadPackage(int index) {
		if(f_s_loc_loadStat[index] == nLanguage) return;
		try {
			DataInputStream dis = null;
			dis = GameCore.openResource("PACK" + nLanguage + "_" + index);
			short strID = 0;
			short count = 0;
			try {
				strID = dis.readShort();
				count = dis.readShort();
			} catch (Exception e) {}
			f_s_loc_loadStat[index + 20] = strID;
			f_s_loc_loadStat[index + 40] = count;
			for (int i = 0; i < count; i++) {
				int cid = strID + i;
				strs_2[cid] = f_loc_readShortArray(dis);
				boolean ext = false;
				for (int j = 0; j < strs_2[cid].length; j++)
					if ((strs_2[cid][j] & 0xFFFF) == 65535) {
						ext = true;
						break;
					}
				if (ext) {
					int loc = -1;
					for (int j = 0; j < f_loc_strCount; j++)
						if (pkg_StrAddrs[j] == cid) {
							loc = j;
						}
					if (loc == -1) {
						strs[f_loc_strCount] = strs_2[cid];
						pkg_StrAddrs[f_loc_strCount++] = ((short)cid);
					} else {
						strs[loc] = strs_2[cid];
						pkg_StrAddrs[loc] = ((short)cid);
					}
					strs_2[cid] = null;
				}
			}
			dis.close();
			System.gc();
			f_s_loc_loadStat[index] = ((short)nLanguage);
			if (!stringsLoaded)
				stringsLoaded = true;
		} catch (Exception e) {}
	}


	/**
	 * Frees only the listed ids and keeps the package marked as loaded, so f_loc_loadPackage will
	 * not reload it while the language is unchanged.
	 */
	public static void f_i_i_loc_releaseObjStringsPackageBySections(int index, int[] sections, int size) {
		if(f_s_loc_loadStat[index] == -1) return;
		int strID = f_s_loc_loadStat[index + 20];
		short cnt = f_s_loc_loadStat[index + 40];
		for (int i = 0; i < cnt; i++) {
			if (f_s_loc_containsEx(sections, size, strID)) {
				strs_2[strID] = null;
				int exists;
				if ((exists = f_loc_findString(strID)) >= 0) strsEx[exists] = null;
				f_s_loc_releaseWrapCachePlace(f_s_loc_findWrapCachePlace(strID, false));
			}
			strID ++;
		}
	}

	/**
	 * Frees every string of the package, its expanded copy and any wrap cached under its id, then
	 * marks the package unloaded.
	 */
	public static void f_i_i_loc_releaseObjStringsPackage(int index) {
		if(f_s_loc_loadStat[index] == -1) return;

		int strID = f_s_loc_loadStat[index + 20];
		short cnt = f_s_loc_loadStat[index + 40];
		for (int i = 0; i < cnt; i++) {
			strs_2[strID] = null;
			int exists;
			if ((exists = f_loc_findString(strID)) >= 0) strsEx[exists] = null;
			f_s_loc_releaseWrapCachePlace(f_s_loc_findWrapCachePlace(strID, false));
			strID ++;
		}
		f_s_loc_loadStat[index] = (short)-1;
	}

	public static void f_loc_drawString(Graphics g, short[] string, int x, int y, int i_string_align) {
		drawStringAligned(g, string, 0, string.length - 1, x, y, i_string_align);
	}

	public static void f_loc_drawString(Graphics g, int i_objString, int x, int y, int i_string_align) {
		short[] string = getString(i_objString);
		drawStringAligned(g, string, 0, string.length - 1, x, y, i_string_align);
	}

	/**
	 * Horizontal alignment is subtracted from x here and the bits cleared, then TOP is OR-ed in so
	 * drawString applies no horizontal shift of its own.
	 */
	private static void drawStringAligned(Graphics g, short[] string, int start, int end, int x, int y, int i_string_align) {
		int xo = x;
		int align = i_string_align;
		// horizontal alignment is resolved here, so drawString only handles the vertical part
		if ((i_string_align & 1) != 0) {
			xo -= measureString(string, start, end) >> 1;
			align &= ~1;
		} else if ((i_string_align & 8) != 0) {
			xo -= measureString(string, start, end);
			align &= ~8;
		}
		drawString(g, string, xo, y, start, end, align | 0x10);
	}

	/**
	 * Wraps by string id so the result can sit in the wrap cache; returns false when the box
	 * filled before the last line.
	 */
	public static boolean f_loc_drawWrapedString(Graphics g, int i_objString, int x, int y, int maxWidth, int maxHeight, int i_curLine, int i_string_align) {
		return drawWrappedString(g, getString(i_objString), f_s_loc_execWrap(i_objString, maxWidth), x, y, maxWidth, maxHeight, i_curLine, i_string_align);
	}

	public static boolean drawWrappedString(Graphics g, short[] string, int x, int y, int maxWidth, int maxHeight, int i_curLine, int i_string_align) {
		return drawWrappedString(g, string, f_loc_implWrap(string, maxWidth), x, y, maxWidth, maxHeight, i_curLine, i_string_align);
	}

	/**
	 * Draws from line i_curLine until the box is full. It returns true if all lines were drawn or
	 * i_curLine is already past the end, and false if lines remain.
	 */
	private static boolean drawWrappedString(Graphics g, short[] string, short[] wrap, int x, int y, int maxWidth, int maxHeight, int i_curLine, int i_string_align) {
		int lines = (wrap.length - 4) / 2;
		if (i_curLine >= lines) return true;
		int xo = x;
		int dh = fntHeight + f_s_loc_pageLinesCount_2;
		int strpos = 0;

		/*VERTICAL ALIGN START*/
		if ((i_string_align & 2) != 0) {
			int sz;
			// Vertical centering: with height 140, line step 12 and 3 lines, y moves by (140 - 36)
			// / 2 = 52. When the text is taller, only the leftover (140 % 12) / 2 = 4 is added.
			if ((sz = (maxHeight - lines * dh) / 2) > 0) {
				y += sz;
			} else {
				y += (maxHeight % dh) / 2;
			}
		}

		if ((i_string_align & 0x20) != 0) {
			int sz;
			if ((sz = maxHeight - lines * dh) > 0) {
				y += sz;
			} else {
				i_curLine = lines - (maxHeight / dh);
				if (i_curLine < 0) i_curLine = 0;
			}
		}
		/*VERTICAL ALIGN END*/

		boolean c_alignCenter = false;
		boolean c_alignRight = false;
		/*HORIZONTAL ALIGN START*/
		if ((i_string_align & 1) != 0) {
			c_alignCenter = true;
			xo += maxWidth >> 1;
		} else if ((i_string_align & 8) != 0) {
			c_alignRight = true;
			xo += maxWidth;
		}
		/*HORIZONTAL ALIGN END*/

		int endY = maxHeight + (y - dh);
		if (i_curLine != 0) {
			strpos = wrap[2 * (i_curLine - 1) + 4] + 1;
		}
		//set state based on previous part of the string
		if (i_curLine > 0) {
			// Render parameters set before the first drawn line are replayed so the visible text
			// keeps the state it would have had if drawn from the start.
			int mcl = wrap[2 * (i_curLine - 1) + 4] + 1;
			for (int j = 0; j < mcl ; j++) {
				if ((string[j] & 0xFFFF) == 65535 || (string[j] & 0xFFFF) == 65534) continue;
				if ((string[j] & 0xFFFF) == 65532) {
					setRenderParam(string[++j]);
				}
			}
		}

		for (int i = i_curLine; i < lines; i++) {
			int st = 0;
			int wrapRef = 2 * i + 4;
			//align start
			if (c_alignCenter) st = (wrap[wrapRef + 1]) / 2;
			if (c_alignRight) st = wrap[wrapRef + 1];
			//align end
			drawString(g, string, xo - st, y, strpos, wrap[wrapRef], 20);
			y += dh;
			if (y > endY && i < lines - 1) return false;
			strpos = wrap[wrapRef] + 1;
		}

		return true;
	}

	/**
	 * Plain strings come straight from strs_2. Otherwise the id is looked up in strs, expanded
	 * once into strsEx, and any wrap cached under that id is dropped since it measured the old
	 * text. An id that is neither loaded nor in strs gives a -1 slot.
	 */
	public static short[] getString(int index) {
		if(strs_2[index] == null) {
			int ext = f_loc_findString(index);
			if(strsEx[ext] == null ) {
				strsEx[ext] = extStr(ext);
				f_s_loc_releaseWrapCachePlace(f_s_loc_findWrapCachePlace(pkg_StrAddrs[ext], false));
			}
			return strsEx[ext];
		} else {
			return strs_2[index];
		}
	}

	/**
	 * '\n' becomes 65534, and both "_W" and "_Y" become the pair 65532, 0. Other characters become
	 * their charTable index, and any character not in the table makes the whole result null. Each
	 * escape turns two characters into two values, so the array sized to the input length always
	 * fits.
	 */
	public static short[] encodeString(String string) {
		short[] str = new short[string.length()];
		int strLen = string.length();
		int strIndex = 0;
		char[] chars = string.toCharArray();
		for (int i = 0; i < string.length(); i++) {
			char ch = chars[i];
			if (ch == '\n')  {
				str[strIndex++] = (short)65534;
				continue;
			}

			if (i < strLen - 1 && ch == '_' && chars[i + 1] == 'W') {
				str[strIndex++] = (short)65532;
				str[strIndex++] = 0;
				i++;
				continue;
			}
			if (i < strLen - 1 && ch == '_' && chars[i + 1] == 'Y') {
				str[strIndex++] = (short)65532;
				str[strIndex++] = 0;
				i++;
				continue;
			}

			int h = 0;
			for (h = 0; h < charTable.length; h++) {
				if (ch == charTable[h]) {
					str[strIndex] = (short)(h & 0xFFFF);
					strIndex++;
					break;
				}
			}

			if (h == charTable.length)
				return null;
		}

		return str;
	}

	/**
	 * Inverse of encodeString: a 65532 pair with parameter 0 decodes as "_W" and any other
	 * parameter as "_Y".
	 */
	public static String decodeString(short[] string) {
		if (string == null)
			return "";
		int stringLen = string.length;
		String str = null;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < stringLen; i++) {
			int idx;
			if ((idx = string[i] & 0xFFFF) == 65534) {
				buffer.append('\n');
				continue;
			}
			if (idx == 65532) {
				buffer.append('_');
				if ((string[i + 1] & 0xFFFF) == 0)
					buffer.append('W');
				else
					buffer.append('Y');
				i++;
				continue;
			}
			buffer.append(charTable[idx]);
		}

		str = buffer.toString();
		return str;
	}

	/**
	 * Line count is the number of (end, width) pairs after the four header values of the wrap.
	 */
	public static int f_loc_getStringWrappedLineCount(short[] str, int maxWrapLen) {
		short[] wrapString = f_s_loc_execWrap(str, maxWrapLen);
		return (wrapString.length - 4) / 2;
	}

	public static int f_loc_getStringWrappedLineCount(int string, int maxWrapLen) {
		return (f_s_loc_execWrap(string, maxWrapLen).length - 4) / 2;
	}

	public static String f_sc_getStringAsUTF8(int string) {
		return decodeString(getString(string));
	}

	public static int getStringWidth(String string) {
		return measureString(encodeString(string));
	}

	public static int f_loc_getWidth(int string) {
		return measureString(getString(string));
	}

	public static int f_loc_getWrappedTextLines() {
		return f_s_loc_pageLinesCount_2;
	}

	/**
	 * Maps a dense index over the entries that passed the check in f_loc_loadSpecChars back to the
	 * byte read from "I".
	 */
	public static int f_i_i_loc_getSection(int index) {
		return i_si_soundsInFiles[i_sc_requredSounds[index]];
	}

	private static RecordStore openRMSID() {
		return openRMS("ProjectNameRMS");
	}

	/**
	 * Opens the store without creating it if listRecordStores names it, creates it otherwise, and
	 * tries once more with creation if that failed. A store whose next record id is still 1 gets
	 * four empty records so setRecord on ids 1 to 4 has targets.
	 */
	private static RecordStore openRMS(String recordStoreName) {
		RecordStore rMS = null;
		try {
			String[] stride = null;
			try {
				stride = RecordStore.listRecordStores();
			} catch (Exception exception) {}
			if (stride != null) {
				int i = 0;
				for (; i < stride.length; i++)
					if (stride[i].compareTo(recordStoreName) == 0) {
						rMS = RecordStore.openRecordStore(recordStoreName, false);
						break;
					}


				if (i == stride.length) {
					rMS = RecordStore.openRecordStore(recordStoreName,true);
				}
			}
		} catch (Exception e) {}
		if (rMS == null)
			try {
				rMS = RecordStore.openRecordStore(recordStoreName, true);
			} catch (Exception exception1) {}
		try {
			if (rMS.getNextRecordID() == 1)
				generateRecords(rMS);
		} catch (Exception exception2) {}
		return rMS;
	}


	/**
	 * State 1, set by a failed save, becomes 2 on the next poll. In state 2 one held key mask
	 * quits the game and another clears the state.
	 */
	public static void pollSaveState() {
		if (saveState == 1) saveState = 2;
		if (saveState == 2) {
			if (GameCore.isHeld(0x82000L, 0x82000L)) {
				GameCore.quitGame();
			} else {
				if (GameCore.isHeld(0x5020L, 0x5020L))  {
					saveState = 0;
				}
			}
		}
	}

	private static void generateRecords(RecordStore rst) {
		try {
			for (int i = 0; i < 4; i++) {
				rst.addRecord(new byte[0], 0, 0);
			}
		} catch (Exception e) {}
	}

	/**
	 * Record ids start at 1, so caller ids are shifted by one. After any failed save, firstTime
	 * stays true and reads return null.
	 */
	public static ByteArrayInputStream getRNSForID(int recordStoreID) {
		recordStoreID ++;
		RecordStore rst = null;
		ByteArrayInputStream bais = null;
		if (firstTime) return null;
		rst = openRMSID();
		try {
			byte[] recordData = null;
			if ((recordData = rst.getRecord(recordStoreID)) != null)
				bais = new ByteArrayInputStream(recordData);
			rst.closeRecordStore();
		} catch (Exception exception) {}
		return bais;
	}

	/**
	 * Replaces the whole record with the stream's bytes. A failure closes the store if it was
	 * open, latches firstTime so later saves and reads are skipped, and sets saveState to 1 for
	 * pollSaveState.
	 */
	public static boolean f_s_rms_flushRNS(int recordStoreID, ByteArrayOutputStream baos) {
		if (firstTime) return false;
		boolean complete = false;
		recordStoreID ++;
		RecordStore rst = null;
		ByteArrayOutputStream bs = null;
		try {
			bs = baos;
			byte[] buffer = bs.toByteArray();
			rst = openRMSID();
			rst.setRecord(recordStoreID, buffer, 0, buffer.length);
			rst.closeRecordStore();
			complete = true;
		} catch (Exception exception2) {
			try {
				if (rst != null) rst.closeRecordStore();
			} catch (Exception exception3) {}
		}
		firstTime |= !complete;
		saveState = ((byte)(complete ? 0 : 1));
		return complete;
	}

	/**
	 * Clears the track id and remaining loops as well as the player, so the next request for any
	 * track creates a new player.
	 */
	private static void s_loc_sc_ResetCurSound() {
		cur_playerStart_i_track = -1;
		loops = 0;
		f_pm_disposePlayer();
		f_storedLoop = false;
	}

	private static void f_pm_disposePlayer() {
		try {
			if (player != null) {
				player.close();
				player = null;
			}
		} catch (Throwable error) {}
	}

	private static void f_pm_startPlayer() {
		try {
			VolumeControl s;
			if ((s = (VolumeControl)((Controllable) player).getControl("VolumeControl")) != null)
				s.setLevel(volumeMusic);
			player.start();
		} catch (Throwable error) {}
	}

	/**
	 * The music resource is "a" followed by the low nine bits of the track, so track 0x8003 loads
	 * "a3". Prefetching here lets playChannel start without loading delay.
	 */
	private static void createPlayer() {
		try {
			f_sc_musicRes = GameCore.openResource("a" + (cur_playerStart_i_track & 511));
			player = Manager.createPlayer(f_sc_musicRes, "audio/midi");
			player.prefetch();
		} catch (Throwable error) {}
	}

	private static void revind() {
		try {
			player.setMediaTime(0);
		} catch (Throwable error) {}
	}

	private static void f_pm_stopPlayer() {
		try {
			player.stop();
		} catch (Throwable error) {}
		loops = 0;
		f_f_i_track = -1;
	}

	private static void s_loc_pm_trimPlayback() {
		// 400 is Player.STARTED; a player that is not running and has no loops left is discarded.
		if (player != null && player.getState() != 400 && loops == 0)
			s_loc_sc_ResetCurSound();
	}

	/**
	 * Blocks the caller until the worker reaches its sleep, polling every millisecond.
	 */
	private static void f_loc_sc_pauseMusicTask() {
		musicTaskPaused = true;
		while (!musicTaskIdle) {
			try {
				Thread.sleep(1L);
			} catch (Exception exception) {}
		}
	}

	private static void f_f_unpauseMusicTask() {
		musicTaskPaused = false;
	}

	public static void f_loc_sc_createTask() {
		startedTask = true;
		f_f_threadTask = new UpdateTask(GameCore.instance);
		f_f_thread = new Thread(f_f_threadTask);
		f_f_thread.start();
	}

	/**
	 * SOUND_SWAP_BUFFER stays set while the player is swapped so f_pm_releaseMedia waits for the
	 * swap to finish. Returns -1 while the audio device is unavailable and 0 otherwise.
	 */
	private static int f_sc_load(int track) {
		SOUND_SWAP_BUFFER = true;
		waitForDeviceResume();
		if (errorSound) {
			SOUND_SWAP_BUFFER = false;
			return -1;
		}
		if (cur_playerStart_i_track == track) {
			SOUND_SWAP_BUFFER = false;
			return 0;
		}
		if (cur_playerStart_i_track > 0)
			s_loc_sc_ResetCurSound();
		cur_playerStart_i_track = track;
		createPlayer();
		SOUND_SWAP_BUFFER = false;
		return 0;
	}

	/**
	 * Queues a track for the worker thread, waiting until the previous request is taken. While the
	 * device is unavailable, only tracks with bit 0x8000 are remembered, to be replayed by
	 * f_i_i_oi_pm_deviceAvailable.
	 */
	public static void f_sc_playSound(int track, int loops) {
		waitForDeviceResume();
		if (errorSound) {
			if ((track & 0x8000) != 0) {
				f_f_i_track = track;
				f_f_i_loops = loops;
			}
			return;
		}
		while (queuedTrack >= 0) {
			try {
				Thread.sleep(1L);
			} catch (Exception exception) {}
		}
		queuedTrack = track;
		currLoops = loops;
	}

	private static void playChannel(int track, int loops) {
		if (errorSound) {
			if ((track & 0x8000) != 0) {
				f_f_i_track = track;
				f_f_i_loops = loops;
			}
			return;
		}
		// Tracks with either of bits 13 or 14 set are ignored.
		if ((track >> 13 & 3) >= 1) return;
		s_loc_pm_trimPlayback();
		boolean storedMusicOn = false;
		storedMusicOn = (track & 0x8000) != 0;
		// Bit 0x8000 marks tracks gated by storedLoop; all others are gated by storedPlay.
		if ((storedMusicOn && !storedLoop) || (!storedMusicOn && !storedPlay))
			return;
		if (player != null) {
			// With a player present, a track without bit 0x8000 only rewinds when it is the one
			// already loaded, and otherwise plays nothing.
			if (!storedMusicOn) {
				if (cur_playerStart_i_track == track)
					revind();
				return;
			}
			// A running track keeps playing when its priority is at least the new one's; with
			// every entry set to 10 that holds whenever it is running.
			if (player.getState() == 400 && f_pm_amIPriority(cur_playerStart_i_track, track))
				return;
			if (cur_playerStart_i_track != track)
				s_loc_sc_ResetCurSound();
		}
		f_storedLoop = storedMusicOn;
		if (cur_playerStart_i_track != track)
			f_sc_load(track);
		TextEngine.loops = loops;
		player.addPlayerListener(GameCore.instance);
		try {
			player.setMediaTime(0);
		} catch (Throwable error) {}
		f_pm_startPlayer();
	}

	private static void waitForDeviceResume() {
		while (BONE_LAB)
			try {
				Thread.sleep(1L);
			} catch (Exception exception) {}
	}

	/**
	 * Event strings are compared by reference, so they match only the same interned objects, such
	 * as the PlayerListener constants. With loops 3, the track plays three times: ends at 2 and 1
	 * restart it and the end at 0 stops. A negative count keeps restarting.
	 */
	public static void f_sc_processMediaEnd(String state) {
		try {
			if (state == "endOfMedia" && loops != 0) {
				loops--;
				if (loops != 0)
					restartPending = true;
			}
		} catch (Throwable error) {}
		if (state == "deviceUnavailable")
			errorSound = true;
		// Device recovery is skipped while GameCore.gameFlags has bit 2 set.
		if (state == "deviceAvailable" && (GameCore.gameFlags & 0x2) != 2)
			f_i_i_oi_pm_deviceAvailable();
	}

	/**
	 * BONE_LAB is held while the player is recreated so other callers wait in waitForDeviceResume.
	 * The interrupted track restarts if it had plays left, then any music request made during the
	 * outage is replayed.
	 */
	public static void f_i_i_oi_pm_deviceAvailable() {
		if (errorSound) {
			BONE_LAB = true;
			errorSound = false;
			if (loops != 0) {
				loops--;
				createPlayer();
				f_pm_startPlayer();
				player.addPlayerListener(GameCore.instance);
			}
			BONE_LAB = false;
			if (f_f_i_track >= 0) {
				f_sc_playSound(f_f_i_track, f_f_i_loops);
				f_f_i_track = -1;
			}
		}
	}

	public static void f_sc_stopAllSound() {
		f_sc_stopAllSoundsConditional(true);
	}

	/**
	 * With checkLoop false, a player is kept only when f_storedLoop is set; with true it is always
	 * reset and the flag cleared. The worker is held paused around the change.
	 */
	public static void f_sc_stopAllSoundsConditional(boolean checkLoop) {
		f_f_i_track = -1;
		waitForDeviceResume();
		if (errorSound)
			return;
		f_loc_sc_pauseMusicTask();
		if ((!f_storedLoop || checkLoop) && player != null)
			s_loc_sc_ResetCurSound();
		if (checkLoop)
			f_storedLoop = false;
		f_f_unpauseMusicTask();
		System.gc();
	}

	/**
	 * Releases the device: waits for any player swap to finish, marks sound unavailable and
	 * disposes the player. A track flagged by f_storedLoop keeps its remaining loops minus one, so
	 * a later deviceAvailable can restart it; any other track loses them.
	 */
	public static void f_pm_releaseMedia() {
		while (SOUND_SWAP_BUFFER) {
			try {
				Thread.sleep(1L);
			} catch (Exception exception) {}
		}
		waitForDeviceResume();
		if (!errorSound) {
			errorSound  = true;
			if (f_storedLoop) {
				if (loops > 0) loops--;
			} else {
				loops = 0;
			}
			if (loops == 0) cur_playerStart_i_track = -1;
			f_pm_disposePlayer();
		}
	}

	/**
	 * Runs on the worker thread: stops the track if it is the current one and playing, or
	 * otherwise clears its remaining loops.
	 */
	private static void s_loc_sc_asyncResetSound(int track) {
		if (cur_playerStart_i_track == track) {
			if (player != null && player.getState() == 400) {
				f_pm_stopPlayer();
			} else {
				loops = 0;
			}
		}
	}

	public static void f_sc_pauseSound() {
		if (!errorSound) {
			f_loc_sc_pauseMusicTask();
			if (cur_playerStart_i_track >= 0) {
				if (player != null && player.getState() == 400) {
					f_pm_stopPlayer();
				} else {
					loops = 0;
				}
			}
			f_storedLoop = false;
			f_f_unpauseMusicTask();
		}
	}

	/**
	 * A track of 0 or more checks that exact track; -1 and any negative other than -3 mean any
	 * track; -3 only counts a current track with bit 0x8000. All require the player to be in the
	 * started state 400.
	 */
	public static boolean f_i_i_oi_pm_isPlaying(int track) {
		if (player != null && player.getState() == 400) {
			if (track >= 0) {
				if (track == cur_playerStart_i_track)
					return true;
			} else if (track == -1) {
				return true;
			} else if (track != -3) {
				return true;
			} else if ((cur_playerStart_i_track & 0x8000) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Worker loop: handle a stop request, then a pending restart, then one queued track, then
	 * sleep 10 ms, staying asleep while paused. Only this thread calls playChannel, so player
	 * access is ordered through the queue and the pause handshake.
	 */
	public static void f_sc_run() {
		musicTaskRunning = true;
		do {
			if (i_currentSound >= 0) {
				s_loc_sc_asyncResetSound(i_currentSound);
				if (i_currentSound == queuedTrack)
					queuedTrack = -1;
				i_currentSound = -1;
			}
			if (restartPending) {
				pm_mediaFinished();
				restartPending = false;
			}
			if (queuedTrack >= 0) {
				int track = queuedTrack;
				queuedTrack = -1;
				playChannel(track, currLoops);
			}
			musicTaskIdle = true;
			do {
				try {
					Thread.sleep(10L);
				} catch (Exception e) {}
			}while (musicTaskPaused);
			musicTaskIdle = false;
		}while (musicTaskRunning);
	}

	private static void pm_mediaFinished() {
		try {
			player.setMediaTime(0);
		} catch (Throwable error) {}
		f_pm_startPlayer();
	}

	public static boolean f_i_i_oi_pm_isMusicAvailablel() {
		return false;
	}

	/**
	 * Pausing first stops current sound, so the new gates take effect from the next request.
	 */
	private static void f_i_i_oi_pm_setDefaultVolumesStates(boolean w24, boolean flips, boolean by_def) {
		if (by_def)
			f_sc_pauseSound();
		storedLoop = w24;
		storedPlay = flips;
	}

	public static void f_i_i_oi_pm_setDefaultVolumesStates(boolean w24, boolean flips) {
		f_i_i_oi_pm_setDefaultVolumesStates(w24, flips, true);
	}


	private static boolean f_pm_amIPriority(int old, int New) {
		// Priorities are looked up by the low nine bits of each track; the table has six entries.
		return ((musicPriority[old & 511] >= musicPriority[New & 511]));
	}

	/**
	 * Reports whether a non-empty MIDlet-Info-URL was read by f_sc_receiveURL.
	 */
	public static boolean hasURL() {
		return urlStored;
	}

	/**
	 * Reports whether launchPlatformRequest has issued a request.
	 */
	public static boolean isURLStored() {
		return urlRequest;
	}

	/**
	 * Consumes URL_1 so the request is made once per cacheURL call; the 500 ms sleep comes before
	 * the flag is set.
	 */
	public static void launchPlatformRequest() {
		if (URL_1 != null) {
			String URL_2_t = URL_1;
			URL_1 = null;
			try {
				((MIDlet) GameCore.midlet).platformRequest(URL_2_t);
				Thread.sleep(500);
				urlRequest = true;
			} catch (Exception z2) {}
		}
	}

	public static void f_sc_receiveURL() {
		try {
			URL_2 = ((MIDlet) GameCore.midlet).getAppProperty("MIDlet-Info-URL").trim();
			if (URL_2.length() > 0)
				urlStored = true;
		}
		catch (Exception e) {
			urlStored = false;
		}
	}

	public static void cacheURL() {
		if (urlStored)
			URL_1 = URL_2;
	}

	/**
	 * "c.p" layout: volume byte (0 keeps 100), two ignored bytes, then a 16-bit pause timeout (0
	 * keeps -1). Any failure leaves the values set so far.
	 */
	public static void f_i_i_oi_loadConfig() {
		GameCore.pauseTimeout = -1;
		try {
			DataInputStream dis = GameCore.openResource("c.p");
			int level = dis.readByte();
			if (level != 0)
				volumeMusic = ((byte) level);
			dis.readByte();
			dis.readByte();
			int i = dis.readShort();
			if (i != 0)
				GameCore.pauseTimeout = (short)(i);
			dis.close();
		} catch (Throwable throwable) {}
	}

	/**
	 * Pauses any playing sound, honours a pending quit, clears the 128x160 screen and draws string
	 * 112 wrapped into 118x140 with font page 0. Align 3 is horizontal plus vertical centering.
	 */
	public static void f_i_i_oi_drawSplash(Graphics g) {
		if (f_i_i_oi_pm_isPlaying(-1))
			f_sc_pauseSound();
		if (GameCore.quitRequested) {
			GameCore.quitGame();
		}
		g.setClip(0, 0, 128, 160);
		g.setColor(1380365);
		g.fillRect(0, 0, 128, 160);
		g.setColor(16777215);
		f_p_loc_setPageInfo(0);
		setRenderParam(0);
		f_loc_drawWrapedString(g, 112, 5, 0, 118, 140, 0, 3);
	}

	public static void requestFullRedraw() {
		// OR-ing with -1 sets every bit, flagging everything for redraw.
		BattleController.tickCounter |= -1;
		GameCore.renderFlags |= -1;
		GameCore.dirtyBits |= 1;
		Battle.flags = -1;
	}

	/**
	 * Builds the text for an external-string slot; numbered cases compose it from other strings or
	 * JAD properties, and unlisted slots become empty strings. The result goes through
	 * encodeString, so any character outside charTable yields null.
	 */
	private static short[] getStringExtended(int n) {
		String string = null;
		switch (n) {
		case 0:
			return getString(113);
		case 1:
			string = "[2]/" + f_sc_getStringAsUTF8(120);
			break;
		case 2:
			string = "[8]/" + f_sc_getStringAsUTF8(121);
			break;
		case 3:
			string = "[4]/" + f_sc_getStringAsUTF8(122);
			break;
		case 4:
			string = "[6]/" + f_sc_getStringAsUTF8(123);
			break;
		case 5:
			string = "[5]/" + f_sc_getStringAsUTF8(442);
			break;
		case 8:
			String V = "";
			try {
				// Slot 8 is the MIDlet-Version property, followed by ", " and Internal-Version
				// when that property is present and non-empty.
				V = ((MIDlet)GameCore.midlet).getAppProperty("MIDlet-Version").trim();
			} catch (Exception e) {}
			String c = null;
			boolean HAVE_INTERNAL_VERSION = true;
			try {
				c = ((MIDlet)GameCore.midlet).getAppProperty("Internal-Version").trim();
			} catch(Exception e) {
				HAVE_INTERNAL_VERSION = false;
			}
			String build_label;
			if (HAVE_INTERNAL_VERSION && c.length() > 0) build_label = V + ", " + c;
			else build_label = V;
			string = build_label;
			break;
		case 9:
			return warningString;
		case 10:
			return warningString_2;
		case 11:
			string = "[0]";
			break;
		case 26:
			string = "[1]";
			break;
		case 28:
			string = "\u00b6";
			break;
		case 30:
			String z = f_sc_getStringAsUTF8(136);
			string = "" + z;
			break;
		case 31:
			string = "";
			break;
		default:
			string = "";
			break;
		}
		return encodeString(string);
	}

	public static void f_sc_drawErrorMessage(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		g.setColor(16777215);
		g.drawString("error saving message", 10, 10, 0);
	}
}
