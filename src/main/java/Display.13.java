/*
 * Paints the main play screen of a MIDP canvas game and turns pending input and command bits into
 * menu modes. paintMainLayer builds each frame in a fixed order: it clips to the play area, draws
 * the board, then draws the per-level object layers (all read through currentLevel2), a panel
 * chosen by menuState, the status bar, border frames and the HUD buttons. The layout depends on
 * screenHeight >= screenWidth. In portrait, a top band of lineHeight + 76 pixels sits above a
 * 504-pixel board. In landscape, a 162-pixel left column sits beside 10-pixel margins. Several
 * bit-mask fields (dragStartX, pendingInputs, cameraX2, pendingAction2) are shared between
 * painting and input handling and are cleared once they have been consumed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Every field shown is static, so every instance reads and writes the same screen, level and
 * player state.
 */
public final class Display extends Canvas implements Runnable {

    private static int[] tilesFrameA = { 0, 7 };
    private static int[] tilesFrameB = { 0, 442 };
    private static int[] tilesFrameC = { 0, 73 };
    /**
     * menuState is compared with these constants, but paintMainLayer also switches on the literal
     * values 1, 4, 5, 6 and 8.
     */
    private static final int MENU_START = 0;
    private static final int MENU_RESULT = 2;
    private static final int MENU_INFO1 = 3;
    /**
     * These values are passed to setMode by handlePendingInput: navigate for the 0x2/0x20/0x8
     * input group and grid for the 0x1/0x10/0x4 group.
     */
    private static final int MODE_NAVIGATE = 1;
    private static final int MODE_GRID = 2;
    private static int[] scores;
    private static int[] glyphStarts;
    private static byte phase;
    /**
     * Sets the portrait top band height (lineHeight + 36 + 40) and the height of the result panel
     * (six lines).
     */
    public static int lineHeight;
    private static short[] cachedGlyphs;
    private static Decoder renderer;
    private static int[] counters2;
    private static Player[] players;
    private static Dialog controller;
    private static boolean busy3;
    private static int gold;
    private static int experience;
    private static int colIndex;
    private static int bonus;
    private static int boardCols;
    private static int selectedIndex2;
    private static int comboCounter;
    private static int animCount;
    private static int scrollY;
    private static int cursorY2;
    private static int camX;
    private static int fieldBottom;
    private static int camY;
    private static int cursorY3;
    private static int actionIndex;
    private static long elapsedTicks;
    /**
     * Together with screenHeight, this picks portrait when the height is at least the width and
     * landscape otherwise; the layout arithmetic repeats this test inline.
     */
    public static int screenWidth;
    public static int screenHeight;
    private static boolean dirty;
    static SpriteSheet[] sprites;
    private static long lastFrameTime2;
    private static int armyIndex;
    private static int[][] levelTable;
    /**
     * Indexed by level: entry level - 1 is the threshold the gauge starts from and entry level is
     * the one it fills towards.
     */
    private static int[] goldTable;
    private static byte[] counters;
    private static byte[] byteBuffer;
    private static byte currentPlayer2;
    private static byte[] playerFlags;
    private static byte[] itemColumn;
    private static String[] itemNames;
    private static byte[] slotLevels;
    private static int[] attackValues;
    private static int[] attackValues2;
    private static int battleRound2;
    /**
     * Bit 0x1 asks for an extra style-8 frame over the screen. Bit 0x2 is set when the top band,
     * the board and 42 more pixels do not fit vertically.
     */
    static int pendingAction2;
    private static int bufferFlag;
    private static byte[] counts;
    /**
     * These per-level arrays are parallel: for each level, a count array gives how many entries of
     * a kind exist, and the matching position and state arrays hold one entry per index.
     */
    private static byte[][] cellTypes;
    private static short[][] levelCells;
    private static byte[][] tileTypes;
    private static byte[] linkCounts;
    private static byte[][] gemFlags;
    private static byte[] itemSlotCounts;
    private static byte[][] propPosX;
    private static short[][] itemIds3;
    private static byte[] itemCounts;
    private static byte[][] itemPosX;
    private static short[][] chestIds;
    private static byte[] columnCount;
    private static byte[][] extraPosX;
    private static short[][] extraStates;
    private static byte[] eventCounts;
    private static byte[][] eventPosX;
    private static byte[][] eventKinds;
    private static short[][] eventStates;
    private static ArrowButton dialog;
    private static short currentLevel2;
    private static int menuState;
    private static int battleEnemy;
    private static int cursorPosB;
    /**
     * Holds two input groups: 0x2, 0x20 and 0x8 lead to navigate mode; 0x1, 0x10 and 0x4 lead to
     * grid mode. Only one bit is consumed per call.
     */
    private static byte pendingInputs;
    private static int pendingDelay;
    private static ArrowButton battleData;
    private static byte[][] cellFlags;
    private static byte[][] cellRevealed;
    private static byte[][] aliveFlags;
    private static byte[][] activeFlags;
    private static int currentSpriteId2;
    private static int cursorRow3;
    /**
     * Bits 0x1, 0x2 and 0x4 are pending commands that dispatchPendingCommand turns into modes 4, 5
     * and 6.
     */
    private static int cameraX2;
    private static boolean hasRewardB;
    private static boolean hasRewardA;
    private static int bonusOffset;
    private static int creditOffset;
    /**
     * Each bit marks one part of the status bar for redraw. paintStatusBar resets the field to 0
     * once it has drawn them.
     */
    private static int dragStartX;
    private static int animCounter;
    private static boolean isDefeatMode;
    private static String[] customLabels;
    private static int[] activeSlots;
    private static int customIndex;
    private static byte[] pixelCodesA;

    /**
     * Layers are painted back to front, so each later loop draws over the earlier ones. In
     * portrait, the play area starts at y = lineHeight + 76 and the bottom band is whatever
     * remains below the 504-pixel board. In landscape, it starts at x = 162 and y = 10.
     */
    private static void paintMainLayer(Graphics graphics) {
        // screenHeight >= screenWidth selects the portrait layout throughout
        graphics.setClip(0, (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10), screenWidth, screenHeight - (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10));

        // left offset of the play area in the landscape layout
        int offset = screenHeight >= screenWidth ? 0 : 162;

        // clip to the play area
        graphics.setClip(offset, (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10), screenWidth - offset, screenHeight - (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10) - (screenHeight >= screenWidth ? screenHeight - 504 - (lineHeight + 36 + 40) : 10));

        // draw the board
        drawBoard(graphics, offset + (screenWidth - offset - 504 >> 1), (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10) + (screenHeight - (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10) - (screenHeight >= screenWidth ? screenHeight - 504 - (lineHeight + 36 + 40) : 10) - 504 >> 1));

        graphics.setColor(16777215);
        // The dialog marker is drawn before the object layers, so tiles and props drawn later
        // appear on top of it.
        sprites[0x12].drawFrame(graphics, 5, dialog.getX(), dialog.getY(), 20);

        // Slides are drawn only while the dialog is in state 0.
        if (dialog.state == 0) {
            drawSlides(graphics);
        }

        // A highlight frame goes under each active type-10 tile whose level cell matches state 3
        // or state 2.
        for (int x = 0; x < counts[currentLevel2]; x++) {
            if (activeFlags[currentLevel2][x] > 0 && tileTypes[currentLevel2][x] == 10 && (matchState(levelCells[currentLevel2][x], 3, false, true) || matchState(levelCells[currentLevel2][x], 2, false, true))) {
                sprites[0x12].drawFrame(graphics, 4, tileX(cellTypes[currentLevel2][x]), tileY(cellTypes[currentLevel2][x]), 20);
            }
        }

        drawItems(graphics);
        drawType3Sprites(graphics);
        drawMarkers(graphics);
        drawType5Units(graphics);

        // Each prop is tied to a type-0 entry through findType0Index, and it is drawn only while
        // that entry's activeFlags value is positive.
        for (int k2 = 0; k2 < itemSlotCounts[currentLevel2]; k2++) {
            int level = findType0Index(itemIds3[currentLevel2][k2]);
            if (activeFlags[currentLevel2][level] > 0) {
                sprites[0x32].drawFrame(graphics, 0, tileX(propPosX[currentLevel2][k2]), tileY(propPosX[currentLevel2][k2]), 20);
            }
        }

        // For cells flagged 1, frame 4 of sheet 0x12 is drawn as a backing. Then tileAttr picks
        // the sprite sheet and tileFlagged picks the frame within it.
        for (int l2 = 0; l2 < linkCounts[currentLevel2]; l2++) {
            if (cellFlags[currentLevel2][l2] == 1) {
                int state = tileFlagged(currentLevel2, l2);
                int frame = tileAttr(currentLevel2, l2);
                sprites[0x12].drawFrame(graphics, 4, tileX(gemFlags[currentLevel2][l2]), tileY(gemFlags[currentLevel2][l2]), 20);
                sprites[frame].drawFrame(graphics, state, tileX(gemFlags[currentLevel2][l2]), tileY(gemFlags[currentLevel2][l2]), 20);
            }
        }

        // A cellRevealed value of 1 draws frame 1 and a value of 2 draws frame 0; any other value
        // draws nothing for that chest.
        for (int k = 0; k < itemCounts[currentLevel2]; k++) {
            int index = findType0Index(chestIds[currentLevel2][k]);
            if (activeFlags[currentLevel2][index] > 0) {
                if (cellRevealed[currentLevel2][k] == 1) {
                    sprites[0x34].drawFrame(graphics, 1, tileX(itemPosX[currentLevel2][k]), tileY(itemPosX[currentLevel2][k]), 20);
                } else if (cellRevealed[currentLevel2][k] == 2) {
                    sprites[0x34].drawFrame(graphics, 0, tileX(itemPosX[currentLevel2][k]), tileY(itemPosX[currentLevel2][k]), 20);
                }
            }
        }

        // A non-zero aliveFlags value minus one is the frame number, so a value of 1 shows frame 0
        // and 0 hides the entry.
        for (int i2 = 0; i2 < columnCount[currentLevel2]; i2++) {
            int col = findType0Index(extraStates[currentLevel2][i2]);
            if (activeFlags[currentLevel2][col] > 0 && aliveFlags[currentLevel2][i2] != 0) {
                sprites[0x36].drawFrame(graphics, aliveFlags[currentLevel2][i2] - 1, tileX(extraPosX[currentLevel2][i2]), tileY(extraPosX[currentLevel2][i2]), 20);
            }
        }

        // The right panel and the dialog are drawn after the tile objects, and the event markers
        // are drawn after them.
        drawRightPanel(graphics);
        dialog.paint(graphics);

        for (int j2 = 0; j2 < eventCounts[currentLevel2]; j2++) {
            int q = findType0Index(eventStates[currentLevel2][j2]);
            // Only kind 1 passes this test, so the frame drawn is always 1.
            if (activeFlags[currentLevel2][q] > 0 && eventKinds[currentLevel2][j2] == 1) {
                sprites[0x2e].drawFrame(graphics, eventKinds[currentLevel2][j2], tileX(eventPosX[currentLevel2][j2]), tileY(eventPosX[currentLevel2][j2]), 20);
            }
        }

        // The overlay for the current menu state is drawn last inside the play-area clip. States 3
        // and 7 draw nothing here; state 3 gets its side bar further down.
        switch (menuState) {
            case 0: {
                drawSprites(graphics);
                break;
            }
            case 1: {
                drawScreen(graphics, false);
                break;
            }
            case 2: {
                paintResultPanel2(graphics);
                break;
            }
            case 4: {
                drawMenuBox(graphics);
                break;
            }
            case 5: {
                drawDialog(graphics);
                break;
            }
            case 6: {
                drawChoiceBox(graphics);
                break;
            }
            case 8: {
                drawSubPanel(graphics);
                break;
            }
            default:
                break;
        }

        // restore the full-screen clip
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Records whether the top band was repainted here, so that the cursor is also redrawn in
        // landscape.
        boolean b = false;

        // A non-zero value means some status-bar part needs redrawing. Bit 0x2 first repaints the
        // whole top band and its frame.
        if (dragStartX != 0) {
            if ((dragStartX & 0x2) != 0) {
                GridMenu.paintTiles(graphics, 0, screenHeight >= screenWidth ? screenWidth : 0, screenHeight >= screenWidth ? lineHeight + 36 + 40 - 10 : 0);
                GridMenu.paintFrame(graphics, 0, 0, (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10) - 10, screenWidth, 524, 1380365, 4, false, null, 0);

                b = true;
            }
            paintStatusBar(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else if (screenHeight >= screenWidth) {
            SpriteSheet sprite = sprites[levelTable[playerFlags[currentPlayer2]][itemColumn[currentPlayer2]]];
            int width = sprites[0x10].frameWidth(7);
            int spriteHeight = sprite.frameHeight(0);
            graphics.setClip(0, (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10), sprite.frameWidth(0) + (width << 1), spriteHeight >> 1);
        }

        // The cursor goes at (0, 0) in portrait, or at (7, lineHeight + 17) in landscape.
        if ((screenHeight >= screenWidth || b)) {
            drawCursorAt(graphics, (screenHeight >= screenWidth ? 0 : 7), (screenHeight >= screenWidth ? 0 : lineHeight + 17));
        }

        // Landscape always gets the style-4 screen frame, and bit 0x1 of pendingAction2 adds the
        // style-8 frame on top of it.
        if (screenHeight < screenWidth) {
            GridMenu.paintFrame(graphics, 0, 0, 0, screenWidth, screenHeight, 0, 4, false, null, 0);

            if ((pendingAction2 & 0x1) == 1) {
                GridMenu.paintFrame(graphics, 0, 0, 0, screenWidth, screenHeight, 0, 8, false, null, 0);
            }
        } else if ((pendingAction2 & 0x1) == 1) {
            GridMenu.paintFrame(graphics, 0, 0, 0, screenWidth, screenHeight - ((screenHeight >= screenWidth ? screenHeight - 504 - (lineHeight + 36 + 40) : 10) - 10), 0, 8, false, null, 0);
            GridMenu.paintTiles(graphics, (screenHeight >= screenWidth ? screenHeight - (screenHeight - 504 - (lineHeight + 36 + 40)) : screenHeight - 10) + 10, screenWidth, (screenHeight >= screenWidth ? screenHeight - 504 - (lineHeight + 36 + 40) : 10) - 10);
        }

        // The HUD is clipped below the top band and appears only in states 0 and 3.
        if (menuState == 0 || menuState == 3) {
            graphics.setClip(0, (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10), screenWidth, screenHeight - (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10));
            drawHud2(graphics);
        }

        switch (menuState) {
            case 0:
            case 3: {
                // Three buttons are drawn while animCounter is 0. In portrait they sit in a row
                // near the bottom, centred on screenWidth / 2. In landscape they sit in a column
                // at x 99, spaced 52 + 7 pixels apart. The second and third buttons switch frames
                // (59/64 and 60/65) by status.
                if (animCounter == 0) {
                    sprites[0x10].drawFrame(graphics, 58, screenHeight >= screenWidth ? screenWidth / 2 - 40 - 52 : 99, screenHeight >= screenWidth ? screenHeight - 52 - 2 : (17 + lineHeight), 0);
                    sprites[0x10].drawFrame(graphics, (hasPendingObjectives() ? 59 : 64), screenHeight >= screenWidth ? screenWidth / 2 - 26 : 99, screenHeight >= screenWidth ? screenHeight - 52 - 2 : (17 + lineHeight + 52 + 7), 0);
                    sprites[0x10].drawFrame(graphics, (isActiveStatus() ? 60 : 65), screenHeight >= screenWidth ? screenWidth / 2 + 40 : 99, screenHeight >= screenWidth ? screenHeight - 52 - 2 : (17 + lineHeight + 52 + 7 + 52 + 7), 0);
                }
                if (menuState == MENU_INFO1) {
                    drawSideBar(graphics);
                }
                break;
            }
            default: {
                // Text entry 410 is drawn centred under the play area using frame setting 2. The
                // setting is then put back to 0 so later drawing is unaffected.
                setFrame(2);
                drawSprite(graphics, 410, screenHeight >= screenWidth ? screenWidth >> 1 : 162 + (screenWidth - 162 >> 1), screenHeight >= screenWidth ? (screenHeight - 20 - 10 - 7 - 24) : (screenHeight - 10 - 7 - 24), 17);
                setFrame(0);
                break;
            }
        }

        // With lineHeight 20 in portrait, 96 + 504 + 42 = 642, so any screen shorter than 642
        // pixels sets bit 0x2.
        if ((screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10) + 504 + 42 > screenHeight) {
            pendingAction2 |= 0x2;
        }
    }

    /**
     * Draws a panel six lines tall whose bottom edge is the board bottom in portrait, or 10 pixels
     * above the screen bottom in landscape. Sheet 0x1b4 and the emote sheet are loaded on first
     * use and drawn 98 pixels above the panel, with the emote over sheet 0x1b4. Text fills the top
     * four lines of the panel.
     */
    private static void paintResultPanel2(final Graphics graphics) {
        paintBar(graphics, (screenHeight >= screenWidth ? 0 : 162), (screenHeight >= screenWidth ? lineHeight + 36 + 40 + 504 - 6 * lineHeight : screenHeight - 10 - 6 * lineHeight), (screenHeight >= screenWidth ? screenWidth : (screenWidth - 162)), 6 * lineHeight, -619770097);
        int emote;
        // In defeat mode, the emote and the text come from activeSlots and customLabels at
        // customIndex. Otherwise they come from currentSpriteId2 and text entry cursorPosB,
        // starting at pendingDelay.
        if (isDefeatMode) {
            emote = activeSlots[customIndex];
        } else {
            emote = currentSpriteId2;
        }
        // A negative emote index skips both the load and the draw, leaving only sheet 0x1b4.
        if (emote >= 0 && Display.sprites[emote] == null) {
            loadSpriteSheet(emote, true, true);
        }
        if (Display.sprites[0x1b4] == null) {
            loadSpriteSheet(0x1b4, true, true);
        }
        Display.sprites[0x1b4].drawFrame(graphics, 0, (screenHeight >= screenWidth ? 0 : 162), (screenHeight >= screenWidth ? lineHeight + 36 + 40 + 504 - 6 * lineHeight - 98 : screenHeight - 10 - 6 * lineHeight - 98), 0);
        if (emote >= 0) {
            Display.sprites[emote].drawFrame(graphics, 0, (screenHeight >= screenWidth ? 0 : 162), (screenHeight >= screenWidth ? lineHeight + 36 + 40 + 504 - 6 * lineHeight - 98 : screenHeight - 10 - 6 * lineHeight - 98), 0);
        }
        if (isDefeatMode) {
            drawSpriteFrame(graphics, encodeText(customLabels[customIndex]), (screenHeight >= screenWidth ? 0 : 162), (screenHeight >= screenWidth ? lineHeight + 36 + 40 + 504 - 6 * lineHeight : screenHeight - 10 - 6 * lineHeight), (screenHeight >= screenWidth ? screenWidth : (screenWidth - 162)), 4 * lineHeight, 0, 20);
        } else {
            drawSpriteFrame(graphics, cursorPosB, (screenHeight >= screenWidth ? 0 : 162), (screenHeight >= screenWidth ? lineHeight + 36 + 40 + 504 - 6 * lineHeight : screenHeight - 10 - 6 * lineHeight), (screenHeight >= screenWidth ? screenWidth : (screenWidth - 162)), 4 * lineHeight, pendingDelay, 20);
        }
    }

    /**
     * Acts only in the start state, and handles one command per call in the priority order 0x1,
     * 0x2, 0x4. Each command clears its bit, resets cursorRow3, calls setDragEnd(153, 154) and
     * enters mode 4, 5 or 6. Bits still set are handled on later calls.
     */
    private static void dispatchPendingCommand() {
        if (menuState == MENU_START) {
            // each pending bit opens its own menu state
            if ((cameraX2 & 0x1) != 0) {
                cameraX2 &= ~0x1;
                cursorRow3 = 0;
                setDragEnd(153, 154);
                setMode(4);
            } else if ((cameraX2 & 0x2) != 0) {
                cameraX2 &= ~0x2;
                cursorRow3 = 0;
                setDragEnd(153, 154);
                setMode(5);
            } else if ((cameraX2 & 0x4) != 0) {
                cameraX2 &= ~0x4;
                cursorRow3 = 0;
                setDragEnd(153, 154);
                setMode(6);
            }
        }
    }

    /**
     * Returns true when an input bit was consumed and the mode changed. The result-state shortcut
     * starts a battle but still returns false.
     */
    private static boolean handlePendingInput() {
        if (dirty && menuState == MENU_RESULT) {
            startBattleAt(battleEnemy, isDefeatMode);
            return false;
        }

        if (menuState == MENU_START) {
            // set when both input groups are pending on a blocking cell
            boolean b = false;
            int active;
            if (((pendingInputs & 0x2) != 0 || (pendingInputs & 0x20) != 0 || (pendingInputs & 0x8) != 0) && (((pendingInputs & 0x1) != 0 || (pendingInputs & 0x10) != 0 || (pendingInputs & 0x4) != 0)) && (active = findFirstActive()) >= 0 && (Display.pixelCodesA[active] == 1 || Display.pixelCodesA[active] == 0x35)) {
                b = true;
            }

            if (((pendingInputs & 0x2) != 0 || (pendingInputs & 0x20) != 0) && !b) {
                setMode(MODE_NAVIGATE);

                // When both 0x2 and 0x20 are set, 0x2 is cleared first and 0x20 waits for the next
                // call.
                if ((pendingInputs & 0x2) != 0) {
                    pendingInputs &= ~0x2;
                } else {
                    pendingInputs &= ~0x20;
                }

                pendingDelay = 0;

                // The width is the play-area width: screenWidth in portrait, screenWidth - 162 in
                // landscape. If countFrames returns 4 or less, cursor 154 is used; otherwise
                // cursor 220.
                if (countFrames(battleEnemy, screenWidth - (screenHeight >= screenWidth ? 0 : 162)) <= 4) {
                    setCursor(154);
                } else {
                    setCursor(220);
                }

                return true;
            } else if ((pendingInputs & 0x8) != 0 && !b) {
                setMode(MODE_NAVIGATE);

                pendingInputs &= ~0x8;
                pendingDelay = 0;

                if (countFrames(battleEnemy, screenWidth - (screenHeight >= screenWidth ? 0 : 162)) <= 4) {
                    setCursor(154);
                } else {
                    setCursor(220);
                }

                return true;
            } else if ((pendingInputs & 0x1) != 0 || (pendingInputs & 0x10) != 0) {
                resetCursor();
                setMode(MODE_GRID);

                if ((pendingInputs & 0x1) != 0) {
                    pendingInputs &= ~0x1;
                } else {
                    pendingInputs &= ~0x10;
                }

                pendingDelay = 0;

                // The result of loadPartNames is stored in isDefeatMode. When it is false, the
                // battle at cursorPosB starts right away instead of opening a cursor.
                if (isDefeatMode = loadPartNames()) {
                    setCursor(220);
                } else {
                    startBattleAt(cursorPosB, false);
                }

                return true;
            } else if ((pendingInputs & 0x4) != 0) {
                resetCursor();
                setMode(MODE_GRID);

                pendingInputs &= ~0x4;
                pendingDelay = 0;

                if (!(isDefeatMode = loadPartNames())) {
                    if (countFrames(cursorPosB, screenWidth - (screenHeight >= screenWidth ? 0 : 162)) <= 4) {
                        setCursor(154);
                    } else {
                        setCursor(220);
                    }
                } else {
                    setCursor(220);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * In landscape, the left column is repainted under the bar, and its border frame is redrawn
     * when any part is pending.
     */
    private static void paintStatusBar(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        if (screenHeight < screenWidth) {
            GridMenu.paintTiles(graphics, (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10), (screenHeight >= screenWidth ? 0 : 162), screenHeight - (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10) - (screenHeight >= screenWidth ? screenHeight - 504 - (lineHeight + 36 + 40) : 10));

            if (dragStartX != 0) {
                GridMenu.paintFrame(graphics, 0x2, 0, (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10), (screenHeight >= screenWidth ? 0 : 162), screenHeight - (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10) - (screenHeight >= screenWidth ? screenHeight - 504 - (lineHeight + 36 + 40) : 10), 1380365, 2, false, null, 0);
            }
        }

        // Font 0 and renderer entry 0 are selected before any text of the bar is drawn.
        selectFont(0);
        renderer.readEntry(0);

        // each bit of dragStartX selects a part of the bar to redraw
        if ((dragStartX & 0x2) != 0) {
            drawSprite(graphics, encodeText(itemNames[currentPlayer2]), (screenHeight >= screenWidth ? 98 : 7), (screenHeight >= screenWidth ? 9 : 17), 20);
        }

        if ((dragStartX & 0x2) != 0) {
            drawIconBoxAt(graphics, 0x12, (screenHeight >= screenWidth ? 98 : 7), (screenHeight >= screenWidth ? lineHeight + 36 + 40 - 10 - 36 - 2 - 7 : 17 + lineHeight + 52 + 7 + 52 + 7 + 26 + 7 + lineHeight + lineHeight + 7));
        }

        if ((dragStartX & 0x1) != 0) {
            drawSprite(graphics, encodeText((new StringBuffer()).append("").append(slotLevels[currentPlayer2]).toString()), (screenHeight >= screenWidth ? 98 + 41 : 7 + 41), (screenHeight >= screenWidth ? lineHeight + 36 + 40 - 10 - 36 - 2 - 7 + (36 - lineHeight >> 1) : 17 + lineHeight + 52 + 7 + 52 + 7 + 26 + 7 + lineHeight + lineHeight + 7 + (36 - lineHeight >> 1)), 20);
        }

        if ((dragStartX & 0x2) != 0) {
            drawIconBoxAt(graphics, 0x0, (screenHeight >= screenWidth ? screenWidth - 105 - 5 - countItems(400) - 5 : 7), (screenHeight >= screenWidth ? lineHeight + 36 + 40 - 10 - 36 - 2 - 7 : 17 + lineHeight + 52 + 7 + 52 + 7 + 26 + 7 + lineHeight + lineHeight + 7 + 36 + 7));
        }

        if ((dragStartX & 0x4) != 0) {
            // While hasRewardB is set, the number shown is reduced by creditOffset.
            int exp = attackValues[currentPlayer2];

            if (hasRewardB) {
                exp -= creditOffset;
            }

            drawSprite(graphics, encodeText((new StringBuffer()).append("").append(exp).toString()), (screenHeight >= screenWidth ? screenWidth - 105 - 5 - countItems(400) - 5 + 36 + 5 : 48), (screenHeight >= screenWidth ? lineHeight + 36 + 40 - 10 - 36 - 2 - 7 + (36 - lineHeight >> 1) : 17 + lineHeight + 52 + 7 + 52 + 7 + 26 + 7 + lineHeight + lineHeight + 7 + 36 + 7 + (36 - lineHeight >> 1)), 20);
        }

        if ((dragStartX & 0x2) != 0) {
            drawSprite(graphics, 400, (screenHeight >= screenWidth ? screenWidth - 105 - 5 - countItems(400) - 5 : 7), (screenHeight >= screenWidth ? 9 : 17 + lineHeight + 52 + 7 + 52 + 7 + 26 + 7), 20);
        }

        // progress bar between the current and the next level threshold
        if ((dragStartX & 0x8) != 0) {
            // Example: with level 2, goldTable[1] = 100, goldTable[2] = 250 and attackValues2 =
            // 175, the baseline is 100, width is 150 and exp2 is 75, so the gauge is half full.
            // Level 1 uses a baseline of 0.
            byte level = slotLevels[currentPlayer2];

            int baseline = (level == 1) ? 0 : Display.goldTable[level - 1];
            int width;
            int exp2;

            // From level 0x32 upwards, width and exp2 are both 1, so the gauge shows full.
            if (level < 0x32) {
                width = Display.goldTable[level] - baseline;
                exp2 = attackValues2[currentPlayer2] - baseline;
            } else {
                width = 1;
                exp2 = 1;
            }

            // While hasRewardA is set, the bonusOffset is held back from the fill.
            if (hasRewardA) {
                exp2 -= bonusOffset;
            }

            paintGauge(graphics, (screenHeight >= screenWidth ? screenWidth - 105 - 5 - countItems(400) - 5 + countItems(400) + 2 : 7), (screenHeight >= screenWidth ? 9 : 17 + lineHeight + 52 + 7 + 52 + 7 + 26 + 7 + lineHeight), exp2, width);
        }

        // Clearing here means the next frame redraws only parts flagged again after this point.
        dragStartX = 0;
    }

    // draws a 105 pixel wide bar filled in proportion to diff / max
    private static void paintGauge(Graphics graphics, int x, int y, int diff, int max) {
        // Frames 42 to 46 of sheet 0x10 make up the gauge: 42 and 43 are the end caps, 44 and 45
        // the borders, and 46 the fill tile.
        SpriteSheet sheet = Display.sprites[0x10];
        short tileWidth = sheet.widths[0x2c];
        short capWidth = sheet.widths[0x2b];
        short barHeight = sheet.heights[0x2b];

        // halfHeight rounds up, so a bar height of 7 gives 4.
        int barWidth = 105 - (capWidth << 1);
        int halfHeight = (barHeight % 2 != 0 ? barHeight + 1 : (int) barHeight) / 2;

        // top and bottom border between the end caps
        graphics.setClip(x + capWidth, y, barWidth, barHeight);
        // One extra tile is drawn so the last partial tile covers the remainder; the clip trims
        // the overflow. For example, with barWidth 93 and tile width 10, 10 tiles cover 100
        // pixels, clipped to 93.
        int count = barWidth / tileWidth;
        int xPos = x + capWidth;
        for (int k = 0; k < count + 1; k++) {
            sheet.drawFrame(graphics, 44, xPos, y, 0);
            sheet.drawFrame(graphics, 45, xPos, y + barHeight, 0);
            xPos += tileWidth;
        }

        // filled part
        int fillWidth = diff * (barWidth + (capWidth << 2) / 5) / max;
        short fillTileWidth = Display.sprites[0x10].widths[0x2e];
        // Fill tiles start four fifths of a cap in, while the clip starts at half a cap. The clip
        // width alone controls how much fill shows.
        int fillX = x + (capWidth << 2) / 5;
        graphics.setClip(x + capWidth / 2, y, fillWidth, barHeight);
        int fillCount = fillWidth / fillTileWidth;
        for (int j = 0; j < fillCount + 1; j++) {
            sheet.drawFrame(graphics, 46, fillX, y + halfHeight, 0);
            fillX += fillTileWidth;
        }

        // start and end caps
        graphics.setClip(x, y, 105, barHeight);
        sheet.drawFrame(graphics, 42, x + capWidth, y + halfHeight, 0);
        sheet.drawFrame(graphics, 43, x + 105 - capWidth, y + halfHeight, 0);
    }

}
