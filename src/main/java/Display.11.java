/*
 * Holds the game's shared drawing and sound state as static fields and loads it on demand from
 * packed data files. Sprite sheets and stage tables stay null until first needed, and the clear
 * and unload methods drop them so they can be read again. Reading requires setFileBase (or
 * seekEntry) before any readShort or readEntry call, and closeData afterwards. Sound packs are
 * loaded and unloaded by number around songs, menus and animations. One input handler steps
 * through an intro sequence whose current step chooses the text that paintResultPanel draws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class Display extends Canvas implements Runnable {
    private static short[][] animFrames2;
    private static short[][] spriteTable;
    private static byte[][] dataTable;
    private static short[][] pixelTableJ;
    /**
     * Time in milliseconds when each channel last played, used by playRepeating to limit each
     * channel to one sound every 500 ms.
     */
    private static long[] channelTimers;
    private static long[][] animationFrames;
    private static String statusText;
    private static int[] xOffsets = new int[]{0, 7};
    private static int[] yOffsets = new int[]{0, 442};
    private static int[] colOffsets = new int[]{0, 73};
    private static int[] scores;
    private static int[] tileCounts;
    /**
     * Sound id for each channel; -1 means the channel plays nothing.
     */
    private static int[] cutsceneSpeeds;
    private static char[] textChars;
    private static int cutsceneStage;
    private static int comboTimer;
    private static byte phase;
    static int pendingAction2;
    private static int pendingAction3;
    public static int lineHeight;
    private static int attackTimer;
    private static boolean dirty;
    private static boolean overlayVisible;
    private static boolean cutsceneHold;
    private static Decoder renderer;
    /**
     * Cache indexed by sheet id; a null slot means the sheet is not loaded, and loadSpriteSheet
     * only fills null slots.
     */
    static SpriteSheet[] sprites;
    private static Player[] players;
    private static PuzzleQuest2 midlet;
    private static int currentState;
    private static int currentIndex;
    protected static int activeRegion;
    private static int cursorRow;
    private static int cursorX;
    private static int cursorY2;
    private static byte currentPlayer2;
    private static int barOffset;
    private static int barTop;
    /**
     * Created once, from sheet 2, by showMenuPanel.
     */
    private static ArrowButton battleData;
    public static int screenWidth;
    public static int screenHeight;
    private static int barY;
    private static int barColor;
    private static int barFlags;
    /**
     * Per-line height that paintResultPanel multiplies by countFrames results to size its text
     * boxes.
     */
    private static int cellSize;
    private static int boardOffsetY;
    private static int bannerTimer;
    /**
     * Intro step counter: step 4 is a special state, and any value above 4 closes the overlay.
     */
    private static int introStep;
    private static byte[] playerFlags;
    private static byte dialogIndex;

    // Turns opaque white (-1) into the transparent key colour 0xFFFFFF.
    private static void convertKeyColor(int[] pixels, int n) {
        // Only the first n entries are examined, so n may be smaller than the array length.
        for (int i = 0; i < n; ++i) {
            if (pixels[i] != -1) {
                continue;
            }
            pixels[i] = 0xFFFFFF;
        }
    }

    /**
     * Replaces the alpha byte of every non-key pixel and keeps its RGB, so 0xFF336699 becomes
     * 0x80336699 with alpha 128. Key pixels (0xFFFFFF, alpha 0) stay fully transparent. The
     * caller's array is changed in place, and alpha is shifted by 24, so only values 0 to 255 fit.
     */
    private static void drawTintedImage(Graphics g, int[] rgbData, int x, int y, int w, int h, int alpha) {
        int total = w * h;
        for (int i = 0; i < total; ++i) {
            if (rgbData[i] == 16777215) continue;
            rgbData[i] = alpha << 24 | rgbData[i] & 0xFFFFFF;
        }
        g.drawRGB(rgbData, 0, w, x, y, w, h, true);
    }

    /**
     * Any pending screen change is flushed first. With the first key set held, each press advances
     * introStep: the press that reaches 4 calls setDragEnd(221, 154), and a press after that
     * closes the overlay. For example, at step 4 the next press makes it 5 and falls through to
     * the close. The second key set closes the overlay immediately, except at step 4. Both paths
     * do nothing while activeRegion is -1.
     */
    private static void handleInput2() {
        if (dirty) {
            Display.dispatchScreen();
        }
        pendingAction2 |= 2;
        if (Display.isHeld(20480L, 20480L)) {
            if (activeRegion == -1) {
                return;
            }
            if (++introStep <= 4) {
                if (introStep == 4) {
                    Display.setDragEnd(221, 154);
                    Display.dispatchScreen();
                }
                return;
            }
        } else {
            if (!Display.isHeld(532480L, 532480L)) return;
            if (introStep == 4) return;
            if (activeRegion == -1) {
                return;
            }
        }
        // Closing releases sheet 20, the background used by paintResultPanel, before moving to
        // screen 70.
        overlayVisible = true;
        Display.sprites[20] = null;
        Display.setScreen(70);
        Display.refreshFlag();
    }

    /**
     * Draws a bordered text box on the right half of the screen above a 52-pixel button strip. The
     * box's left edge is at screenWidth/2 - 20 and its width is screenWidth/2 + 15, so on a
     * 240-pixel screen it spans x = 100 to 235.
     */
    private static void paintResultPanel(Graphics g) {
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        Display.sprites[20].drawMode = 2;
        Display.sprites[20].drawSprite(g, 0, 0, Display.screenHeight, 0);
        // Each intro step shows a different title string, starting at 575.
        int titleStrId = 575 + introStep;
        Display.selectFont(0);
        Display.renderer.setMode(0);
        // Each height is the countFrames result times cellSize plus 10 pixels of padding. The
        // description height adds one spare line.
        int titleH = Display.countFrames(titleStrId, (Display.screenWidth >> 1) + 15 - 10) * Display.cellSize + 10;
        int descH = (Display.countFrames(410, (Display.screenWidth >> 1) + 15 - 30) + 1) * Display.cellSize + 10;
        int sectionH = titleH + descH;
        // Places the box bottom 69 pixels above the screen bottom: a 7-pixel margin, the 52-pixel
        // strip and a 10-pixel gap.
        int sectionTop = Display.screenHeight - 7 - 52 - 10 - sectionH;
        Display.fillTiled(g, (Display.screenWidth >> 1) - 20, sectionTop, (Display.screenWidth >> 1) + 15, sectionH, -930871286);
        // Clipping to the box lets the border loops below run past its right edge without drawing
        // outside it.
        g.setClip((Display.screenWidth >> 1) - 20, sectionTop, (Display.screenWidth >> 1) + 15, sectionH);
        SpriteSheet t = Display.sprites[16];
        for (int j = (Display.screenWidth >> 1) - 20; j <= Display.screenWidth; j += 20) {
            t.drawSprite(g, 6, j, sectionTop, 0);
            t.drawSprite(g, 6, j, sectionTop + sectionH - 5, 0);
        }
        for (int j = sectionTop; j <= Display.screenHeight - 7 - 52 - 10; j += 20) {
            t.drawSprite(g, 7, (Display.screenWidth >> 1) - 20, j, 0);
            t.drawSprite(g, 7, (Display.screenWidth >> 1) - 20 + ((Display.screenWidth >> 1) + 15) - 5, j, 0);
        }
        // Sheet 16 frames 8 to 11 are the four corners; frames 6 and 7 above are the horizontal
        // and vertical edges, repeated every 20 pixels.
        t.drawSprite(g, 8, (Display.screenWidth >> 1) - 20, sectionTop, 0);
        t.drawSprite(g, 10, (Display.screenWidth >> 1) - 20, sectionTop + sectionH, 0);
        t.drawSprite(g, 9, (Display.screenWidth >> 1) - 20 + ((Display.screenWidth >> 1) + 15), sectionTop, 0);
        t.drawSprite(g, 11, (Display.screenWidth >> 1) - 20 + ((Display.screenWidth >> 1) + 15), sectionTop + sectionH, 0);
        Display.drawSpriteFrame(g, titleStrId, (Display.screenWidth >> 1) - 20 + 5, sectionTop + 5, (Display.screenWidth >> 1) + 15 - 10, sectionH - 10 - descH, 0, 4);
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        int boxH = descH - Display.cellSize;
        // The description is drawn in renderer mode 2, and mode 0 is restored afterwards so later
        // text is unaffected.
        Display.renderer.setMode(2);
        Display.drawSpriteFrame(g, 410, (Display.screenWidth >> 1) - 20 + 15, Display.screenHeight - 7 - 52 - 7 - 4 - 5 - boxH, (Display.screenWidth >> 1) + 15 - 30, boxH, 0, 20);
        Display.renderer.setMode(0);
        if (introStep != 4) {
            // The button is as wide as text 220 (but at least 52 pixels) plus 15, and sits 7
            // pixels from the right edge. For example, text measuring 40 gives a width of 67 at x
            // = screenWidth - 74. It is hidden at step 4.
            Display.fillTiled(g, Display.screenWidth - ((Display.measure(Display.getFrames(220)) >= 52 ? Display.measure(Display.getFrames(220)) : 52) + 15) - 7, Display.screenHeight - 7 - 52, (Display.measure(Display.getFrames(220)) >= 52 ? Display.measure(Display.getFrames(220)) : 52) + 15, 52, -930871286);
            GridMenu.paintFrame(g, 2, Display.screenWidth - ((Display.measure(Display.getFrames(220)) >= 52 ? Display.measure(Display.getFrames(220)) : 52) + 15) - 7, Display.screenHeight - 7 - 52, (Display.measure(Display.getFrames(220)) >= 52 ? Display.measure(Display.getFrames(220)) : 52) + 15, 52, 1380365, 15, false, Display.getFrames(220), 3);
        }
    }

    private static void playRepeating(int i1) {
        // Example: last play at 1000 ms and now 1400 ms does nothing; at 1500 ms the sound plays.
        // The timer is reset even for a silent channel.
        if (System.currentTimeMillis() - Display.channelTimers[i1] >= 500L) {
            if (Display.cutsceneSpeeds[i1] != -1) {
                Display.playSound(Display.cutsceneSpeeds[i1], 0);
            }
            Display.channelTimers[i1] = System.currentTimeMillis();
        }
    }

    /**
     * Each table is loaded only while null, so repeated calls cost nothing until clearStageData
     * runs.
     */
    private static void loadStageData() {
        if (dataTable == null) {
            dataTable = Display.readByteMatrix(17);
        }
        if (pixelTableJ == null) {
            Display.setFileBase("ar", scores);
            byte[] data = Display.readEntry(37);
            Display.closeData();
            int p = 0;
            // The first byte is the record count, and the second byte is skipped. Each record is
            // four shorts (8 bytes), so a count of 3 needs 26 bytes.
            int count = data[p++] & 0xFF;
            p++;
            pixelTableJ = new short[count][2];
            for (int i = 0; i < count; ++i) {
                short iI = Display.shortAt(data, p);
                p += 2;
                short iJ = Display.shortAt(data, p);
                p += 2;
                short base = Display.shortAt(data, p);
                p += 2;
                // The first three shorts are combined by packCode and cast to short, which drops
                // anything above 16 bits. The fourth short is kept as is in column 1.
                Display.pixelTableJ[i][0] = (short) Display.packCode(iI, iJ, base);
                Display.pixelTableJ[i][1] = Display.shortAt(data, p);
                p += 2;
            }
        }
    }

    /**
     * Nulling both tables makes the next loadStageData call read them again.
     */
    private static void clearStageData() {
        dataTable = null;
        pixelTableJ = null;
    }

    /**
     * Sets the hold flag and lazily builds the button from sheet 2. The button is centred
     * horizontally, 40 pixels plus the sheet's height above the screen bottom.
     */
    private static void showMenuPanel() {
        Display.cutsceneHold = true;
        Display.boardOffsetY = 1;
        if (Display.battleData == null) {
            Display.loadSpriteSheet(2, true, true);
            Display.battleData = new ArrowButton(Display.sprites[2]);
        }
        Display.battleData.setPosition(Display.screenWidth >> 1, Display.screenHeight - (40 + Display.sprites[2].getHeight()));
        Display.battleData.setFrame((short) 0);
        Display.battleData.update();
        Display.setDragEnd(154, 154);
    }

    /**
     * Opens and closes the sprite file for this single sheet.
     */
    static void preloadSheet(int i) {
        loadSpriteSheet(i, true, true);
    }

    // Reads a sprite sheet whose header flags select byte or short storage for each table.
    private static void loadSpriteSheet(int i, boolean b, boolean b2) {
        if (b) {
            Display.setFileBase("s", yOffsets);
        }
        if (i >= 0 && sprites[i] == null) {
            Display.seekEntry(i);
            SpriteSheet spr;
            // The sheet is put in the cache before its fields are read, so from here on later
            // calls treat the slot as loaded.
            sprites[i] = spr = new SpriteSheet();
            SpriteSheet spriteSheet = spr;
            SpriteSheet spriteSheet3 = spr;
            spr.frameX = null;
            spriteSheet3.frameY = null;
            spriteSheet3.frameW = null;
            spriteSheet3.frameH = null;
            spriteSheet3.pieceX = null;
            spriteSheet3.pieceY = null;
            spriteSheet3.pieceXWide = null;
            spriteSheet3.pieceXByte = null;
            spriteSheet3.pieceYWide = null;
            spriteSheet3.pieceYByte = null;
            spriteSheet3.pieceSize = null;
            spriteSheet3.sliceXWide = null;
            spriteSheet3.sliceX = null;
            spriteSheet3.sliceYWide = null;
            spriteSheet3.sliceY = null;
            spriteSheet3.pieceIndex = null;
            spriteSheet3.pieceFlags = null;
            spriteSheet3.groupSize = null;
            spriteSheet3.groupOffset = null;
            spriteSheet3.groupX = null;
            spriteSheet3.groupY = null;
            spriteSheet3.groupTag = null;
            spriteSheet3.groupHeight = null;
            // Every width and optional block below depends on this flags word. A clear bit means
            // unsigned bytes (0 to 255) and a set bit means shorts.
            short code = Display.readShort();
            spr.flags = code;
            short f = code;
            if ((f & 4) == 0) {
                spr.frameCount = Display.readUnsignedByte();
            } else {
                spr.frameCount = Display.readShort();
            }
            spr.frameX = new short[spriteSheet.frameCount];
            spr.frameY = new short[spriteSheet.frameCount];
            spr.frameW = new short[spriteSheet.frameCount];
            spr.frameH = new short[spriteSheet.frameCount];
            for (int j = 0; j < spriteSheet.frameCount; ++j) {
                if ((f & 1) == 0) {
                    spr.frameX[j] = Display.readUnsignedByte();
                    continue;
                }
                spr.frameX[j] = Display.readShort();
            }
            for (int j = 0; j < spriteSheet.frameCount; ++j) {
                if ((f & 2) == 0) {
                    spr.frameY[j] = Display.readUnsignedByte();
                    continue;
                }
                spr.frameY[j] = Display.readShort();
            }
            for (int j = 0; j < spriteSheet.frameCount; ++j) {
                if ((f & 0x100) == 0) {
                    spr.frameW[j] = Display.readUnsignedByte();
                    continue;
                }
                spr.frameW[j] = Display.readShort();
            }
            for (int j = 0; j < spriteSheet.frameCount; ++j) {
                if ((f & 0x200) == 0) {
                    spr.frameH[j] = Display.readUnsignedByte();
                    continue;
                }
                spr.frameH[j] = Display.readShort();
            }
            if ((f & 8) == 0) {
                spr.pieceCount = Display.readUnsignedByte();
            } else {
                spr.pieceCount = Display.readShort();
            }
            // Only one of the byte or short offset arrays is allocated, so code reading them must
            // test the same bit, 0x1000 or 0x2000.
            if ((f & 0x1000) == 0) {
                spr.pieceXByte = new byte[spriteSheet.pieceCount];
            } else {
                spr.pieceXWide = new short[spriteSheet.pieceCount];
            }
            if ((f & 0x2000) == 0) {
                spr.pieceYByte = new byte[spriteSheet.pieceCount];
            } else {
                spr.pieceYWide = new short[spriteSheet.pieceCount];
            }
            spr.pieceX = new short[spriteSheet.pieceCount];
            spr.pieceY = new short[spriteSheet.pieceCount];
            spr.pieceSize = new short[spriteSheet.pieceCount];
            // Absolute piece positions are stored only when bit 0x80 is set; otherwise pieceX and
            // pieceY stay zero.
            if ((f & 0x80) != 0) {
                for (int j = 0; j < spriteSheet.pieceCount; ++j) {
                    if ((f & 0x400) == 0) {
                        spr.pieceX[j] = Display.readUnsignedByte();
                        continue;
                    }
                    spr.pieceX[j] = Display.readShort();
                }
                for (int j = 0; j < spriteSheet.pieceCount; ++j) {
                    if ((f & 0x800) == 0) {
                        spr.pieceY[j] = Display.readUnsignedByte();
                        continue;
                    }
                    spr.pieceY[j] = Display.readShort();
                }
            }
            for (int j = 0; j < spriteSheet.pieceCount; ++j) {
                if ((f & 0x1000) == 0) {
                    spr.pieceXByte[j] = Display.readByte2();
                    continue;
                }
                spr.pieceXWide[j] = Display.readShort();
            }
            for (int j = 0; j < spriteSheet.pieceCount; ++j) {
                if ((f & 0x2000) == 0) {
                    spr.pieceYByte[j] = Display.readByte2();
                    continue;
                }
                spr.pieceYWide[j] = Display.readShort();
            }
            int pieceIndexSize = 0;
            spr.pieceStart = new short[spriteSheet.pieceCount];
            // pieceStart holds running totals: sizes 3, 0, 5 give starts 0, 3, 3 and a total of 8.
            // Sizes are treated as unsigned, but each start is cast to short.
            for (int j = 0; j < spriteSheet.pieceCount; ++j) {
                spr.pieceSize[j] = Display.readShort();
                spr.pieceStart[j] = (short) pieceIndexSize;
                pieceIndexSize += (spr.pieceSize[j] & 0xFFFF);
            }
            spr.pieceIndex = new short[pieceIndexSize];
            if ((f & 0x4000) == 0) {
                spr.sliceX = new byte[pieceIndexSize];
            } else {
                spr.sliceXWide = new short[pieceIndexSize];
            }
            if ((f & 0x8000) == 0) {
                spr.sliceY = new byte[pieceIndexSize];
            } else {
                spr.sliceYWide = new short[pieceIndexSize];
            }
            spr.pieceFlags = new byte[pieceIndexSize];
            // pieceFlags is always allocated but is filled only when bit 0x40 is set; otherwise it
            // stays zero.
            if ((f & 0x40) != 0) {
                for (int j = 0; j < pieceIndexSize; ++j) {
                    spr.pieceFlags[j] = Display.readByte2();
                }
            }
            for (int j = 0; j < pieceIndexSize; ++j) {
                spr.pieceIndex[j] = Display.readShort();
            }
            for (int j = 0; j < pieceIndexSize; ++j) {
                if ((f & 0x4000) == 0) {
                    // Values are read unsigned and then cast to byte, so anything above 127 is
                    // stored as a negative number.
                    spr.sliceX[j] = (byte) Display.readUnsignedByte();
                    continue;
                }
                spr.sliceXWide[j] = Display.readShort();
            }
            for (int j = 0; j < pieceIndexSize; ++j) {
                if ((f & 0x8000) == 0) {
                    spr.sliceY[j] = (byte) Display.readUnsignedByte();
                    continue;
                }
                spr.sliceYWide[j] = Display.readShort();
            }
            // The group count is always a single byte. Group sizes are masked to 0 to 255 and
            // summed like the piece sizes.
            spr.groupCount = Display.readUnsignedByte();
            spr.groupSize = new byte[spriteSheet.groupCount];
            spr.groupStart = new short[spriteSheet.groupCount];
            int n3 = 0;
            for (int j2 = 0; j2 < spriteSheet.groupCount; ++j2) {
                spr.groupSize[j2] = Display.readByte2();
                spr.groupStart[j2] = (short) n3;
                n3 += (spr.groupSize[j2] & 0xFF);
            }
            // When the groups hold no entries in total, the group arrays stay null.
            if (n3 > 0) {
                spr.groupX = new short[n3];
                spr.groupY = new short[n3];
                spr.groupTag = new byte[n3];
                spr.groupHeight = new byte[n3];
                spr.groupOffset = new short[n3];
            }
            for (int j = 0; j < n3; ++j) {
                // Group offsets use the same width bit (8) as pieceCount.
                if ((f & 8) == 0) {
                    spr.groupOffset[j] = Display.readUnsignedByte();
                    continue;
                }
                spr.groupOffset[j] = Display.readShort();
            }
            for (int j = 0; j < n3; ++j) {
                spr.groupTag[j] = Display.readByte2();
                // A tag of 255 is stored as 0.
                if ((spr.groupTag[j] & 0xFF) == 255) {
                    spr.groupTag[j] = 0;
                }
            }
            if ((f & 0x20) != 0) {
                for (int j = 0; j < n3; ++j) {
                    if ((f & 0x1000) == 0) {
                        spr.groupX[j] = Display.readByte2();
                        continue;
                    }
                    spr.groupX[j] = Display.readShort();
                }
                for (int j = 0; j < n3; ++j) {
                    if ((f & 0x2000) == 0) {
                        spr.groupY[j] = Display.readByte2();
                        continue;
                    }
                    spr.groupY[j] = Display.readShort();
                }
            }
            if ((f & 0x40) != 0) {
                for (int j = 0; j < n3; ++j) {
                    spr.groupHeight[j] = Display.readByte2();
                }
            }
            // One byte is read and discarded before the image data.
            Display.readByte2();
            // The image data comes from the next entry, i + 1, except sheet 32, which reads entry
            // 31. It is handed to a new Decoder in mode 0.
            final byte[] compressedData = (i == 32) ? Display.readEntry(31) : Display.readEntry(i + 1);
            final int mode = 0;
            final SpriteSheet spr2 = spr;
            final SpriteSheet spriteSheet4 = spr;
            final SpriteSheet spriteSheet5 = spr;
            spr2.decoder = null;
            spriteSheet4.decoder = new Decoder();
            spriteSheet5.decoder.load(compressedData, mode);
        }
        // The data is closed even when nothing was read.
        if (b2) {
            Display.closeData();
        }
    }

    /**
     * Any current song is stopped first. Ids 1227 to 1233 use pack 6, 3883 to 3903 pack 16, 1234
     * to 1239 pack 7, and other positive ids pack 0; an id of zero or less only stops. For
     * example, 1230 loads the single entry 1230 from pack 6. attackTimer keeps the current song
     * id.
     */
    private static void playSong(int songId) {
        Display.stopSong();
        if (songId > 0) {
            int pack = 0;
            if (songId >= 1227 && songId <= 1233) {
                pack = 6;
            } else if (songId >= 3883 && songId <= 3903) {
                pack = 16;
            } else if (songId >= 1234 && songId <= 1239) {
                pack = 7;
            }
            Display.loadPackWindow(pack, songId, songId, true);
            Display.attackTimer = songId;
        }
    }

    /**
     * Packs 6, 7 and 16 are always unloaded; pack 0 is not touched here.
     */
    private static void stopSong() {
        Display.unloadPack(6);
        Display.unloadPack(7);
        Display.unloadPack(16);
        Display.attackTimer = 0;
    }

    /**
     * Pack 8 is always emptied first. true loads the whole pack; false loads three entries offset
     * by currentIndex, so index 2 loads 1314, 1242 and 1386.
     */
    private static void setupChoiceMenu(boolean b) {
        Display.unloadPack(8);
        if (b) {
            Display.loadPack(8);
            return;
        }
        int[] list;
        list = new int[]{1312 + Display.currentIndex, 1240 + Display.currentIndex, 1384 + Display.currentIndex};
        Display.loadPackSelected(8, list, list.length, true);
    }

    private static void loadAnimFrames() {
        int[] list = new int[18];
        int[] list2 = new int[18];
        // The player's flag selects a block of 17 rows in animFrames2. Flag 1 uses rows 17 to 33,
        // and column 0 of each row is added to the bases 3904 and 4037.
        int n2 = Display.playerFlags[Display.currentPlayer2];
        for (int i = 0; i < 17; ++i) {
            final int v = (int) Display.animFrames2[n2 * 17 + i][0];
            list[i] = 3904 + v;
            list2[i] = 4037 + v;
        }
        // The eighteenth slot holds a fixed entry in each list. Packs 18 and 19 receive the same
        // list.
        list[17] = 4036;
        list2[17] = 4169;
        Display.loadPackSelected(17, list, list.length, true);
        Display.loadPackSelected(18, list2, list2.length, true);
        Display.loadPackSelected(19, list2, list2.length, true);
    }

    private static void releaseSounds() {
        // Frees packs 10 to 15 inclusive.
        for (int i = 10; i <= 15; ++i) {
            Display.unloadPack(i);
        }
    }
}
