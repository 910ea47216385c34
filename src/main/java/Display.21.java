/*
 * Draws the game screen of a MIDP Canvas from shared static state. paintFrame is the entry point.
 * It does nothing while dirty is set or while actionState or nextState is 1. Otherwise it picks a
 * layout by actionState and layers the background, board tiles, cursor and overlays, then clips to
 * the board and paints sprites2 and drawSprites. Board cells become pixels in drawCellSprite,
 * where cellY 0 is the bottom row and animDirections slides tiles by animNumerator/animDenominator
 * of a cell. Most geometry branches on screenHeight >= screenWidth (portrait, fixed offsets)
 * versus landscape, which subtracts fixed widths such as 336 and 360 from screenWidth.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Every field is static, so all painting reads one shared state; the paint methods never create
 * instances.
 */
public final class Display extends Canvas implements Runnable {

  public static int bonusPoints2;
  public static int screenWidth;
  public static int screenHeight;
  /**
   * boardLeft, gridOriginY, boardPixelHeight and boardHeight give the board rectangle in pixels
   * (boardPixelHeight is used as its width), and cellWidth/cellHeight give one cell; the drawing
   * helpers rely on these matching the board dimensions boardRows by boardCols2.
   */
  private static int boardCols2, boardRows, dragColB, dragRowB, comboCount,
      bonusCount2, cursorRow4, cursorCol, boardLeft,
      gridOriginY, boardPixelHeight, boardHeight, cellWidth,
      cellHeight, dirtyFlags;
  protected static int activeRegion;
  static int panelCount;
  /**
   * The painting code only uses indexes 16 (header icons) and 24 (every board cell, unit and
   * cursor frame), so the array must hold at least 25 entries.
   */
  static SpriteSheet[] sprites;
  private static int[] scores;
  private static int animTick;
  private static int bossPhase;
  private static int cursorX2;
  private static int cursorY4;
  private static int combatTurn;
  private static int armyIndex;
  private static boolean autoSave;
  static int cutsceneCount;
  private static int[] cutsceneSteps;
  private static int cellIndex2;
  private static int cueA;
  private static int actionIndex2;
  private static int nextState;
  private static boolean critRolled;
  /**
   * Indexed board[cellX][cellY], with the first dimension boardRows and the second boardCols2; -1
   * marks an empty cell, and tile 18 blocks cursor arrows.
   */
  private static int[][] board;
  private static int anchorRow;
  private static int anchorCol;
  private static int selectedRow;
  private static int selectedCol;
  private static int gameMode;
  /**
   * In gameMode 4 this holds one unit type per unit; its sign decides whether the unit is lifted
   * by rowSpacingFor, and its absolute value picks the frame.
   */
  private static int[] effectTimers;
  private static boolean inCardMenu;
  /**
   * Element 0 is read as the unit count in gameMode 4, bounding the loops over effectTimers and
   * unitIndexToSlot.
   */
  private static int[] currentValues;
  private static int[][] effectCodes;
  private static int spriteCount;
  private static ArrowButton[] sprites2;
  private static int[] activeSlots;
  private static int cellIndex3;
  private static int actionIndex3;
  /**
   * Chooses the layout in paintFrame; when 1, nothing is painted at all.
   */
  private static int actionState;
  private static ArrowButton overlay;
  private static int deferredCode;
  static GridMenu[] panels2;
  private static byte phase;
  private static Decoder renderer;
  private static short[][] spriteTable;
  private static Player[] players;
  /**
   * Flattened per-cell flags read in gameMode 6 as markedCells[row * boardCols2 + col], so its
   * length must be at least boardRows * boardCols2.
   */
  private static boolean[] markedCells;
  private static int tickCounter;
  private static Decoder[] panels;
  /**
   * Per-cell slide direction, same shape as board, read only when drawCellSprite is called with
   * animated true.
   */
  private static byte[][] animDirections;
  private static boolean dirty;
  /**
   * animNumerator/animDenominator is the fraction of a cell that animated tiles have moved; the
   * denominator must be nonzero whenever an animated cell has a direction from 1 to 11.
   */
  private static int animNumerator;
  private static int animDenominator;
  public static int lineHeight;
  private static int activeSide;
  private static ArrowButton[] arrowButtons;
  private static int pageIndex;
  private static int delayTicks;
  private static short[][][] frameTables;

  // Lookup from an entry index to a sprite frame; 59 when the index is not listed.
  private static int spriteFrameFor(int index) {
    // Starting at 59 makes it the result for every index with no case below.
    int frame = 59;
    switch (index) {
      case 0:
        frame = 42;
        break;
      case 1:
      case 5:
      case 6:
      case 17:
      case 19:
      case 26:
      case 31:
      case 32:
      case 36:
      case 39:
      case 40:
      case 43:
      case 47:
      case 59:
      case 62:
      case 63:
      case 65:
      case 67:
      case 76:
      case 78:
      case 95:
      case 98:
      case 105:
      case 106:
      case 109:
      case 113:
      case 115:
      case 118:
      case 119:
      case 121:
      case 125:
      case 130:
      case 132:
        frame = 47;
        break;
      case 2:
      case 16:
      case 18:
      case 53:
        frame = 48;
        break;
      case 3:
        frame = 67;
        break;
      case 4:
      case 66:
        frame = 78;
        break;
      case 7:
      case 27:
      case 64:
      case 77:
      case 82:
      case 102:
      case 103:
      case 108:
      case 123:
      case 128:
        frame = 52;
        break;
      case 8:
      case 29:
      case 54:
      case 60:
      case 93:
      case 101:
      case 122:
        frame = 61;
        break;
      case 9:
      case 10:
      case 24:
      case 73:
      case 85:
      case 127:
        frame = 55;
        break;
      case 11:
      case 45:
      case 50:
      case 72:
      case 81:
        frame = 64;
        break;
      case 12:
      case 70:
        frame = 53;
        break;
      case 13:
        frame = 79;
        break;
      case 14:
      case 97:
      case 131:
        frame = 50;
        break;
      case 15:
      case 100:
        frame = 57;
        break;
      case 20:
      case 112:
        frame = 73;
        break;
      case 21:
      case 37:
      case 38:
      case 58:
      case 83:
        frame = 60;
        break;
      case 22:
      case 23:
      case 25:
      case 92:
        frame = 56;
        break;
      case 28:
      case 71:
      case 88:
      case 114:
        // These cases return the same value as the default; they only list those indexes
        // explicitly.
        frame = 59;
        break;
      case 30:
        frame = 70;
        break;
      case 33:
      case 34:
        frame = 62;
        break;
      case 35:
      case 74:
      case 75:
        frame = 66;
        break;
      case 41:
      case 42:
      case 48:
      case 87:
      case 120:
        frame = 54;
        break;
      case 44:
        frame = 43;
        break;
      case 46:
      case 96:
        frame = 65;
        break;
      case 49:
      case 117:
      case 124:
      case 126:
      case 129:
        frame = 51;
        break;
      case 51:
      case 55:
        frame = 72;
        break;
      case 52:
        frame = 80;
        break;
      case 56:
        frame = 49;
        break;
      case 57:
      case 69:
        frame = 71;
        break;
      case 61:
        frame = 77;
        break;
      case 68:
      case 91:
      case 94:
        frame = 58;
        break;
      case 79:
      case 89:
        frame = 69;
        break;
      case 80:
        frame = 74;
        break;
      case 84:
        frame = 44;
        break;
      case 86:
        frame = 45;
        break;
      case 90:
        frame = 75;
        break;
      case 99:
        frame = 68;
        break;
      case 104:
        frame = 76;
        break;
      case 107:
        frame = 81;
        break;
      case 110:
      case 111:
        frame = 63;
        break;
      case 116:
        frame = 46;
        break;
      default:
        break;
    }
    return frame;
  }

  private static void paintHeader(Graphics g, int spriteIndex) {
    // Centers a 96-pixel box horizontally in portrait (width 240 gives 72); landscape centers it
    // in what is left after 360 pixels, e.g. width 640 gives (640 - 456) >> 1 = 92.
    int left = screenHeight >= screenWidth ? screenWidth / 2 - 48 : (screenWidth
        - 360 - 96) >> 1;
    if (gameMode == 3) {
      // In gameMode 3 the portrait position is pinned to 75 rather than centered.
      left = screenHeight >= screenWidth ? 75 : (screenWidth - 360 - 96) >> 1;
    }

    g.setClip(0, 0, screenWidth, screenHeight);
    // The portrait frame is confined to a 96 by 120 box, and the spriteIndex picture is drawn at
    // its center (left + 48, 7 + 60 = 67).
    g.setClip(left, 7, 96, 120);
    GridMenu.sprites.drawFrame(g, 2, left, 7, 0);
    GridMenu.sprites.drawFrame(g, 3, left + 96, 7, 0);
    GridMenu.sprites.drawFrame(g, 4, left, 127, 0);
    GridMenu.sprites.drawFrame(g, 5, left + 96, 127, 0);
    sprites[spriteIndex].drawFrame(g, 0, left + 48, 67, 0);
    g.setClip(0, 0, screenWidth, screenHeight);
    // Icon 61 sits at a 14-pixel margin in portrait and 7 in landscape.
    sprites[16].drawFrame(g, 61, screenHeight >= screenWidth ? 14 : 7, screenHeight >= screenWidth ? 14 : 7, 0);
    // The frame switches between 69 and 68 depending on whether activeRegion is 2. In landscape
    // the inner test is always false, so x = screenWidth - 404 (640 gives 236); in portrait x =
    // screenWidth - 54.
    sprites[16].drawFrame(g, activeRegion == 2 ? 69 : 68, screenHeight < screenWidth ?
        screenHeight >= screenWidth ? 0 : screenWidth - 336 - 12 - 7 - 49 : screenHeight >= screenWidth ? screenWidth - 14 - 40 : screenWidth - 7 - 42, screenHeight >= screenWidth ? 14 : 7, 0);
  }

  private static void paintDivider(Graphics g) {
    selectFont(0);
    renderer.setMode(0);
    if (screenHeight < screenWidth) {
      // Landscape: two mirrored horizontal gradients fill half of (screenWidth - 360) each, the
      // first from the 8224 color to the 85068 color and the second back. The 370 branch is never
      // taken here because the orientation is already known.
      GridMenu.paintGradient(g, 0, 0, (screenHeight >= screenWidth ? screenWidth - 370 : screenWidth - 360) >> 1, screenHeight, 8224, 85068);
      GridMenu.paintGradient(g, (screenHeight >= screenWidth ? screenWidth - 370 : screenWidth - 360) >> 1, 0, (screenHeight >= screenWidth ? screenWidth - 370 : screenWidth - 360) >> 1, screenHeight, 85068, 8224);
      GridMenu.paintFrame(g, 1, 0, 0, (screenHeight >= screenWidth ? screenWidth - 370 : screenWidth - 360), screenHeight, 0, 15, false, null, 0);
    } else {
      // Portrait: the same mirrored gradients span the full width over a fixed 215-pixel height.
      GridMenu.paintGradient(g, 0, 0, screenWidth / 2, screenHeight >= screenWidth ? 215 : screenHeight - 52, 8224, 85068);
      GridMenu.paintGradient(g, screenWidth / 2, 0, screenWidth / 2, screenHeight >= screenWidth ? 215 : screenHeight - 52, 85068, 8224);
      GridMenu.paintFrame(g, 1, 0, 0, screenWidth, screenHeight >= screenWidth ? 215 : screenHeight - 52, 0, 15, false, null, 0);
    }

  }

  private static void paintStatusBar2(Graphics g) {
    // The bar shows bonusCount2 - comboCount + 1 out of bonusCount2, so comboCount 1 gives a full
    // bar and comboCount equal to bonusCount2 gives 1. It is half the available width and
    // centered, e.g. portrait width 240 gives width 120 at x 60; landscape uses screenWidth - 348
    // as the available width.
    drawRatioBar(g, 2, bonusCount2 - comboCount + 1, bonusCount2, screenHeight >= screenWidth ? (screenWidth >> 1) - ((screenWidth >> 1) >> 1) : ((screenWidth - 336 - 12) >> 1) - (((screenWidth - 336 - 12) >> 1) >> 1), screenHeight >= screenWidth ? 161 : 203, screenHeight >= screenWidth ? screenWidth >> 1 : (screenWidth - 336 - 12) >> 1, 24);
  }

  private static void paintFrame(Graphics g) {
    if (dirty) {
      return;
    }
    // Because of this guard the case 1 branch of the switch below is never reached.
    if (actionState != 1 && nextState != 1) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(1380365);
      // The whole screen is cleared only when dirtyFlags is -1; otherwise the previous frame shows
      // wherever the layout does not repaint.
      if (dirtyFlags == -1) {
        g.fillRect(0, 0, screenWidth, screenHeight);
      }

      selectFont(0);
      renderer.setMode(0);
      int _frame;
      int _frame1;
      int _frame2;
      switch (actionState) {
        case 1:
          g.setColor(1380365);
          g.fillRect(0, 0, screenWidth, screenHeight);
          break;
        case 2:
        case 6:
        case 7:
        case 8:
        case 14:
        case 15:
        case 16:
          paintBackground(g);
          paintBoardTiles(g);
          drawStageScreen(g);
          if (actionState == 16)
            drawScreen(g, false);
          break;
        case 3:
          paintBackground(g);
          paintBoardTiles(g);
          drawStageScreen(g);
          if (activeSide == 0)
            paintCursor(g);
          break;
        case 4:
          paintBackground(g);
          paintBoardTiles(g);
          drawStageScreen(g);
          if (activeSide == 0)
            paintCursor(g);

          // The swap overlay appears only once delayTicks has run out, autoSave is set and an
          // anchor exists. It is painted at the anchor and drag cells using the same bottom-up y
          // formula as drawCellSprite.
          if (anchorRow != -1 && delayTicks <= 0 && autoSave) {
            _frame = boardLeft + anchorRow * cellWidth;
            _frame1 = gridOriginY + boardHeight - anchorCol * cellHeight - cellHeight;
            overlay.setPosition(_frame, _frame1);
            overlay.paint(g);
            _frame2 = boardLeft + dragColB * cellWidth;
            _frame = gridOriginY + boardHeight - dragRowB * cellHeight - cellHeight;
            overlay.setPosition(_frame2, _frame);
            overlay.paint(g);
          }
          break;
        case 5:
          // Computed once so that the selected cell and the cursor cell get the same frame.
          int _d = currentLayoutId();
          paintBackground(g);
          paintBoardTiles(g);
          drawCellSprite(g, 24, _d, selectedRow, selectedCol, true);
          drawCellSprite(g, 24, _d, cursorRow4, cursorCol, true);
          drawStageScreen(g);
          break;
        case 9:
          paintBackground(g);
          paintBoardTiles(g);
          drawStageScreen(g);
          break;
        case 10:
          paintBackground(g);
          paintDirtyRegions(g);
          g.setClip(0, 0, screenWidth, screenHeight);
          g.setColor(1380365);
          if (screenHeight < screenWidth) {
            // Landscape: with m = (screenWidth - 336) / 2 - 13, blanks the band from x m with
            // width screenWidth - 2m below y 52; width 640 gives m = 139 and width 362.
            g.fillRect(0 + (screenHeight >= screenWidth ? screenWidth >> 1 : ((screenWidth - 336) / 2 - 13)), screenHeight >= screenWidth ? 215 : 52, (screenHeight >= screenWidth ? screenWidth >> 1 : screenWidth - ((screenWidth - 336) / 2 - 13)) - (0 + (screenHeight >= screenWidth ? screenWidth >> 1 : ((screenWidth - 336) / 2 - 13))), screenHeight - (screenHeight >= screenWidth ? 215 : 52));
          } else {
            // Portrait: the inner tests are always true, so this blanks everything below y 215.
            g.fillRect(0, (screenHeight >= screenWidth ? 0 : 52) + (screenHeight >= screenWidth ? 215 : screenHeight - 52), screenWidth, screenHeight - ((screenHeight >= screenWidth ? 0 : 52) + (screenHeight >= screenWidth ? 215 : screenHeight - 52)));
          }

          // Outside the card menu, up to two panels are painted centered on screenWidth >> 1.
          // Inside it, one detail view is shown, chosen in the order actionIndex2, cellIndex2,
          // cueA, where -1 means unset.
          if (!inCardMenu) {
            if (panelCount > 0)
              panels2[0].paint(g, screenWidth >> 1);

            if (panelCount > 1)
              panels2[1].paint(g, screenWidth >> 1);
          } else {
            if (actionIndex2 != -1) {
              // The side (0 or 1) comes from the first panel's selection: entries above 1 belong
              // to side 1.
              _frame2 = panels2[0].selected > 1 ? 1 : 0;
              int _x = screenHeight >= screenWidth ? 0 : 0 + ((screenWidth - 336) / 2 - 13);
              int _frame5 = screenHeight >= screenWidth ? 215 : 52;
              int _frame6 = screenHeight >= screenWidth ? screenWidth : screenWidth - ((screenWidth - 336) / 2 - 13) - ((screenWidth - 336) / 2 - 13);
              // Portrait height takes 297 fixed pixels off screenHeight; landscape takes 114.
              int _frame7 = screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 215 : screenHeight - 10 - 52 - 52;
              drawCardDetails(g, actionIndex2, _frame2, _x, _frame5, _frame6, _frame7);
            } else if (cellIndex2 != -1) {
              _frame2 = screenHeight >= screenWidth ? 0 : 0 + ((screenWidth - 336) / 2 - 13);
              int _x = screenHeight >= screenWidth ? 215 : 52;
              int _frame5 = screenHeight >= screenWidth ? screenWidth : screenWidth - ((screenWidth
                  - 336) / 2 - 13) - ((screenWidth - 336) / 2 - 13);
              drawItemRow(g, cellIndex2, _frame2, _x, _frame5, false, false,
                  false, false);
            } else if (cueA != -1) {
              int _side = panels2[0].selected > 1 ? 1 : 0;
              int _x = screenHeight >= screenWidth ? 0 : 0 + ((screenWidth - 336) / 2 - 13);
              int _top = screenHeight >= screenWidth ? 215 : 52;
              int _width = screenHeight >= screenWidth ? screenWidth : screenWidth - ((screenWidth - 336) / 2 - 13) - ((screenWidth - 336) / 2 - 13);
              int _height = screenHeight >= screenWidth ? screenHeight - 20 - 10 - 52 - 215 : screenHeight - 10 - 52 - 52;
              selectFont(0);
              renderer.setMode(0);
              GridMenu.paintFrame(g, 2, _x, _top, _width, _height, 1380365, 15, true, getFrames(53 + effectCodes[_side][cueA]), 20);
              // The badge goes just below the wrapped effect text. Lines are counted at _width -
              // 22 to match the frame's inner text width, then lineHeight is added per line plus
              // 11 pixels of padding.
              drawCounterBadge(g, cueA, _side, 0, _top + countTextLines(53 + effectCodes[_side][cueA], _width - 14 - 8) * lineHeight + 7 + 4, screenWidth);
            }
          }

          drawOptions(g);
          break;

        case 11:
          paintBackground(g);
          paintBoardTiles(g);
          drawCellSprite(g, 24, currentLayoutId(), cursorRow4, cursorCol, false);
          paintDirtyRegions(g);
          break;

        case 12:
          paintBackground(g);
          paintBoardTiles(g);
          paintDirtyRegions(g);
          // Note the precedence: screenHeight - 336 >> 1 is (screenHeight - 336) >> 1, so
          // landscape centers a 336-pixel block and adds 89.
          int boxTop = (screenHeight >= screenWidth ? screenHeight - 336 - 40 + 84 + 5 : (screenHeight - 336 >> 1) + 84 + 5);
          selectFont(1);
          // Measured with font 1 selected, so lineHeight below is that font's line height; the box
          // grows by one lineHeight per extra line beyond the first 116 pixels.
          int lineCount = fitText(encodeText(decodeText(getFrames(actionIndex2 + 3904)).toUpperCase()), screenWidth);
          int boxHeight = 116 + (lineCount - 1) * lineHeight;

          g.setClip(0, 0, screenWidth, screenHeight);
          fillTiled(g, 0, boxTop, screenWidth, boxHeight, -1157627904);
          break;
        case 13:
          paintBackground(g);
          paintBoardTiles(g);
          paintDirtyRegions(g);
          int panelTop = (screenHeight >= screenWidth ? screenHeight - 336 - 40 + 84 + 5 : (screenHeight - 336 >> 1) + 84 + 5);
          selectFont(1);
          // Reads lineHeight while font 1 is selected and before selectFont(0) runs; the
          // lineHeight terms on the panelHeight line are read after that call.
          int _h = lineHeight;
          int textLines = fitText(encodeText(describe(cellIndex2).toUpperCase()), screenWidth);
          selectFont(0);
          renderer.setMode(0);
          // One text block, one more line, and a further line only when critRolled is set.
          int panelHeight = textLines * _h + lineHeight + (critRolled ? lineHeight : 0);
          g.setClip(0, 0, screenWidth, screenHeight);
          fillTiled(g, 0, panelTop, screenWidth, panelHeight, -1157627904);
          break;
        default:
          break;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      // Board sprites and drawSprites are clipped to the board rectangle so that sliding pieces
      // cannot paint outside it.
      g.setClip(boardLeft, gridOriginY, boardPixelHeight, boardHeight);

      for (int i = 0; i < spriteCount; ++i)
        sprites2[i].paint(g);


      drawSprites(g);
    }
  }

  private static void paintBackground(Graphics g) {
    g.setColor(1380365);
    if (screenHeight < screenWidth) {
      // Landscape covers only the board plus a 12-pixel margin on each side; portrait covers a
      // full-width band.
      g.fillRect(boardLeft - 12, gridOriginY - 12, boardPixelHeight + 25, boardHeight + 25);
    } else {
      g.fillRect(0, gridOriginY - 12, screenWidth, boardHeight + 25);
    }

    if (gameMode == 6) {
      int cellTotal = boardRows * boardCols2;

      // Cells are flattened row-major over boardCols2, e.g. with boardCols2 = 8, cell 19 is row 2,
      // column 3.
      for (int cell = 0; cell < cellTotal; ++cell)
        if (markedCells[cell])
          drawCellSprite(g, 24, 89, cell / boardCols2, cell % boardCols2, false);
    }

  }

  private static void paintBoardTiles(Graphics g) {
    g.setClip(boardLeft, gridOriginY, boardPixelHeight, boardHeight);

    // Iterates from the top visual row (highest cellY) down to cellY 0, so lower rows are drawn
    // last and sit on top where sprites overlap.
    for (int cellY = boardCols2 - 1; cellY >= 0; --cellY) {
      for (int cellX = 0; cellX < boardRows; ++cellX) {
        int tile;
        if ((tile = board[cellX][cellY]) != -1) {
          // In gameMode 4 a bottom-row tile under a unit's slot is skipped, because the unit is
          // drawn there after the loop.
          if (gameMode == 4 && cellY == 0) {
            boolean covered = false;

            for (int unit = 0; unit < currentValues[0]; ++unit) {
              if (cellX == unitIndexToSlot(unit)) {
                covered = true;
                break;
              }
            }

            if (covered) {
              continue;
            }
          }

          int _f2;
          // Maps tile codes to frames of sprites[24]. Most codes up to 7 map to themselves, 8 to
          // 10 are permuted (9 to 8, 10 to 9, 8 to 10), and any code not listed (such as 11) falls
          // back to frame 0.
          switch (tile) {
            case -1:
              _f2 = 0;
              break;
            case 0:
              _f2 = 0;
              break;
            case 1:
              _f2 = 1;
              break;
            case 2:
              _f2 = 2;
              break;
            case 3:
              _f2 = 3;
              break;
            case 4:
              _f2 = 4;
              break;
            case 5:
              _f2 = 5;
              break;
            case 6:
              _f2 = 6;
              break;
            case 7:
              _f2 = 7;
              break;
            case 9:
              _f2 = 8;
              break;
            case 10:
              _f2 = 9;
              break;
            case 8:
              _f2 = 10;
              break;
            case 12:
              _f2 = 11;
              break;
            case 13:
              _f2 = 12;
              break;
            case 14:
              _f2 = 13;
              break;
            case 15:
              _f2 = 14;
              break;
            case 16:
              _f2 = 15;
              break;
            case 17:
              _f2 = 16;
              break;
            case 18:
              _f2 = gameMode == 5 ? 81 : 48;
              break;
            case 19:
              _f2 = 57;
              break;
            case 20:
              _f2 = 58;
              break;
            case 21:
              _f2 = 59;
              break;
            case 22:
              _f2 = 61;
              break;
            case 23:
              _f2 = 65;
              break;
            case 24:
              _f2 = 50;
              break;
            case 25:
              _f2 = 51;
              break;
            case 26:
              _f2 = 52;
              break;
            case 27:
              _f2 = 53;
              break;
            case 28:
              _f2 = 54;
              break;
            case 29:
              _f2 = 55;
              break;
            case 30:
              _f2 = 56;
              break;
            case 31:
              _f2 = 24;
              break;
            case 32:
              _f2 = 27;
              break;
            case 33:
              _f2 = 26;
              break;
            case 34:
              _f2 = 25;
              break;
            case 35:
              _f2 = 28;
              break;
            default:
              _f2 = 0;
          }


          drawCellSprite(g, 24, _f2, cellX, cellY, true);
          // gameMode 5 marks every bottom-row tile except code 18 with frame 80 drawn over it.
          if (gameMode == 5 && cellY == 0 && tile != 18) {
            drawCellSprite(g, 24, 80, cellX, cellY, false);
          }
        }
      }
    }

    // The clip is reset before units are drawn, so lifted units can extend beyond the board.
    g.setClip(0, 0, screenWidth, screenHeight);
    if (gameMode == 4) {
      for (int unit = 0; unit < currentValues[0]; ++unit) {
        int _type = effectTimers[unit];
        int _row = unitIndexToSlot(unit);
        // Positive types are raised by rowSpacingFor; zero or negative types sit at cellY 0, and
        // only the absolute value picks the frame (31 to 34 give 96 to 99, anything else gives 0).
        int _yOffset = _type > 0 ? rowSpacingFor(unit, currentValues[0]) : 0;
        int _f2 = 0;
        switch (_type > 0 ? _type : -_type) {
          case 31:
            _f2 = 96;
            break;
          case 32:
            _f2 = 99;
            break;
          case 33:
            _f2 = 98;
            break;
          case 34:
            _f2 = 97;
        }

        drawCellSprite(g, 24, _f2, _row, _yOffset, false);
      }
    }

  }

  private static void drawCellSprite(Graphics g, int sheet, int frame, int cellX, int cellY, boolean animated) {
    // Negative coordinates (such as an unset -1 selection) draw nothing.
    if (cellX >= 0 && cellY >= 0) {
      int x = boardLeft + cellX * cellWidth;
      // Rows are counted up from the board's bottom edge, e.g. gridOriginY 50, boardHeight 240,
      // cellHeight 30: cellY 0 gives y 260 and cellY 7 gives y 50.
      int y = gridOriginY + boardHeight - cellY * cellHeight - cellHeight;
      if (animated) {
        // Directions 1 and 2 shift right or left, 3 and 4 down or up, and 5 to 11 up by 2 to 8
        // cells. The multiplication happens before the integer division, e.g. cellHeight 30, 1/3,
        // direction 5 gives y -= 20.
        switch (animDirections[cellX][cellY]) {
          case 1:
            x += cellWidth * animNumerator / animDenominator;
            break;
          case 2:
            x -= cellWidth * animNumerator / animDenominator;
            break;
          case 3:
            y += cellHeight * animNumerator / animDenominator;
            break;
          case 4:
            y -= cellHeight * animNumerator / animDenominator;
            break;
          case 5:
            y -= 2 * cellHeight * animNumerator / animDenominator;
            break;
          case 6:
            y -= 3 * cellHeight * animNumerator / animDenominator;
            break;
          case 7:
            y -= 4 * cellHeight * animNumerator / animDenominator;
            break;
          case 8:
            y -= 5 * cellHeight * animNumerator / animDenominator;
            break;
          case 9:
            y -= 6 * cellHeight * animNumerator / animDenominator;
            break;
          case 10:
            y -= 7 * cellHeight * animNumerator / animDenominator;
            break;
          case 11:
            y -= 8 * cellHeight * animNumerator / animDenominator;
        }
      }

      // The frame always comes from sprites[24], whatever sheet is passed.
      sprites[24].drawFrame(g, frame, x, y, 0);
    }
  }

  private static void paintCursor(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    // When a region is active, the selection is drawn, and the cursor is drawn only for side 0 in
    // region 0 with a nonzero bonusPoints2.
    if (activeRegion != -1) {
      if (selectedRow != -1 && selectedCol != -1) {
        drawCellSprite(g, 24, currentLayoutId(), selectedRow, selectedCol, true);
      }

      if (bonusPoints2 != 0 && activeSide == 0 && activeRegion == 0) {
        drawCellSprite(g, 24, currentLayoutId(), cursorRow4, cursorCol, true);
      }
    } else {
      drawCellSprite(g, 24, currentLayoutId(), cursorRow4, cursorCol, true);
      // With a selection made on side 0, an arrow is shown toward each in-bounds neighbour that is
      // not tile 18. Arrow 3 and arrow 1 step cellX down and up, and arrow 2 and arrow 0 step
      // cellY down and up.
      if (activeSide == 0 && selectedRow != -1 && selectedCol != -1) {
        if (cursorRow4 > 0 && board[cursorRow4 - 1][cursorCol] != 18) {
          arrowButtons[3].paint(g);
        }

        if (cursorRow4 < boardRows - 1 && board[cursorRow4 + 1][cursorCol] != 18) {
          arrowButtons[1].paint(g);
        }

        if (gameMode == 5) {
          // In gameMode 5 the downward arrow needs cursorCol > 1, so a bottom-row cell is never
          // offered as a target.
          if (cursorCol > 1 && board[cursorRow4][cursorCol - 1] != 18) {
            arrowButtons[2].paint(g);
          }
        } else if (cursorCol > 0 && board[cursorRow4][cursorCol - 1] != 18) {
          arrowButtons[2].paint(g);
        }

        if (cursorCol < boardCols2 - 1 && board[cursorRow4][cursorCol + 1] != 18) {
          arrowButtons[0].paint(g);
        }
      }
    }

  }
}
