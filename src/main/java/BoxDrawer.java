/*
 * Lays out and paints a scrollable grid of encoded text items inside a rectangle, and moves a
 * cursor through it from key input. configure stores the item arrays and options, then
 * computeMaxItemWidth and layout derive row height, visible row count, top offset, column offsets
 * and arrow positions. paint reads those fields each frame, and handleInput changes cursor or
 * scrollOffset, with clampScroll keeping the cursor inside the visible rows. Modes 2 and 3 use a
 * single row, modes 1 and 4 draw each row as a bordered box, and mode 0 draws sliders with
 * animated arrows. pageFlags, both arrow Animators, sprites and lastMoveTime are static, so every
 * instance shares them.
 */
import javax.microedition.lcdui.Graphics;

public final class BoxDrawer {

   /**
    * Both pads are reset to 1 by layout, and rightPad grows by 26 when withHeader is set and the
    * items overflow the visible rows.
    */
   public int leftPad;
   public int rightPad;

   /**
    * Encoded item strings; paint reads them row by row as scrollOffset * columnCount plus the cell
    * position, and computeColumnOffsets reads itemCount * itemsPerRow entries.
    */
   public short[][] itemText;
   public boolean focusable = true;
   /**
    * Per-item action codes sent to GameCore.runAction when the cursor moves through handleInput or
    * moveCursorTo.
    */
   public int[] onPressCodes;
   /**
    * When true, the up and down keys shift scrollOffset by one and leave the cursor where it is.
    */
   public boolean scrollByPage;
   public int[] itemIcons;
   /**
    * Set by layout when there are items and exactly one column; moves then wrap around, and both
    * scroll arrows show whenever items outnumber rows.
    */
   public boolean wrapping;
   public boolean withHeader = false;
   /**
    * Per-item mark value in which -1 means no mark; a non-null array also reserves 15 pixels of
    * width in layout and computeColumnOffsets.
    */
   public int[] pageMarks;
   /**
    * Both move flags are cleared at the start of each handleInput call and set only by a move that
    * fires during that call.
    */
   public boolean movedUp = false;
   public boolean movedDown = false;
   /**
    * Static, so a configure call on any instance replaces it for all of them; 1 and 2 pick which
    * mark frame paint draws, and any other value draws nothing.
    */
   public static byte[] pageFlags;
   public int[] itemKinds;
   /**
    * True only while moveCursorTo runs the press action, so code reached from runAction can tell
    * that the move came from it.
    */
   public boolean dispatching = false;
   /**
    * Read only in mode 4, indexed by scrollOffset + rowIndex, to choose the fill colour and fill
    * flag of rows that are not the cursor row.
    */
   public boolean[] itemChecked;
   public int[] onSelectCodes;
   /**
    * When non-null, the entry for each cell is passed to TextEngine.setRenderParam before that
    * cell is drawn.
    */
   public int[] itemBackgrounds;
   public int indent;
   public int rowGap;
   public int originX;
   public int originY;
   public int width;
   public int height;
   public int itemCount;
   public int itemsPerRow;
   public int cursor;
   public byte mode;
   public int rowCount; // visible rows
   public int scrollOffset; // first visible item index
   public int leftArrowX; // up arrow x (list) or left arrow x (slider)
   public int upArrowY; // up arrow y (list) or left arrow y (slider)
   public int rightArrowX; // down arrow x (list) or right arrow x (slider)
   public int arrowY; // down arrow y (list) or right arrow y (slider)
   public int rowHeight;
   /**
    * Vertical offset of the first row from originY, set by layout.
    */
   public int topOffset;
   /**
    * Bit 16 top-aligns the rows when every item fits, instead of centring them.
    */
   public int layoutFlags;
   public int columnCount; // columns per row
   public int columnWidth; // width per column
   public static Animator leftArrow = null;
   public static Animator rightArrow = null;
   public int[] columnOffsets = null; // precomputed x offsets for columns
   /**
    * When non-null, mode 1 draws each cell as wrapped text, using the column's entry as the flags.
    */
   public int[] columnParams;
   public int maxItemWidth;
   /**
    * Fixed width per column; -1 in an entry means the width is measured from the text.
    */
   public int[] itemWidths;
   public static SpriteSet sprites;
   /**
    * Time of the last accepted move; a new move needs 500 ms since then, and handleInput resets it
    * to 0 when there is no input, so a fresh press acts at once.
    */
   public static long lastMoveTime = 0;
   public int[] itemFonts;
   public boolean cursorMoved;

   /**
    * Replaces the shared static pageFlags with a new array of itemCount entries, all 0, so no mark
    * is drawn until an entry is set to 1 or 2.
    */
   private void allocatePageFlags() {
      pageFlags = new byte[this.itemCount];

      for (int i = 0; i < this.itemCount; i++) {
         pageFlags[i] = 0;
      }
   }

   /**
    * The cursor is first set to 0 and then overwritten by the cursor argument further down, and
    * the int argument named unused is not read. computeMaxItemWidth must run before layout,
    * because layout subtracts 26 from maxItemWidth in the header case and layoutArrows positions
    * the mode 2 and 3 arrows from it.
    */
   public final void configure(int originX, int originY, int width, int height, byte mode, int itemCount,
      int itemsPerRow, short[][] items, int[] pageMarks, boolean focusable, int unused,
      byte[] pageFlags, int[] itemIcons, int[] itemKinds, boolean[] itemChecked, int[] onSelectCodes,
      int[] onPressCodes, boolean scrollByPage, int layoutFlags, int cursor, int[] columnParams, int[] itemWidths, boolean withHeader, int[] itemFonts) {
      this.originX = originX;
      this.originY = originY;
      this.width = width;
      this.height = height;
      this.mode = mode;
      this.itemCount = itemCount;
      this.itemsPerRow = itemsPerRow;
      this.itemFonts = itemFonts;
      BoxDrawer.pageFlags = pageFlags;
      this.itemText = items;
      this.pageMarks = pageMarks;
      this.cursor = 0;
      // Taking the current time here means a key still held when configure runs moves nothing for
      // 500 ms.
      lastMoveTime = System.currentTimeMillis();
      // Cleared so that offsets left by an earlier configure do not survive when
      // computeColumnOffsets returns early for one column without pageMarks.
      this.columnOffsets = null;
      this.onSelectCodes = onSelectCodes;
      this.onPressCodes = onPressCodes;
      this.focusable = focusable;
      // Only a null pageFlags argument combined with marks gets a fresh zeroed array; a non-null
      // argument is used as given.
      if (pageFlags == null && this.pageMarks != null) {
         this.allocatePageFlags();
      }

      this.itemIcons = itemIcons;
      this.itemKinds = itemKinds;
      this.itemChecked = itemChecked;
      this.scrollByPage = scrollByPage;
      this.layoutFlags = layoutFlags;
      this.cursor = cursor;
      this.columnParams = columnParams;
      this.itemWidths = itemWidths;
      this.withHeader = withHeader;
      // indent and rowGap must be set before layout, which uses both of them.
      this.indent = 1;
      this.rowGap = 1;
      this.computeMaxItemWidth();
      this.layout();
   }

   /**
    * Works only in modes 2 and 3. It re-encodes the first count strings into the existing itemText
    * array, which must hold at least count entries. It then remeasures the widest item and moves
    * the side arrows, but it does not rerun layout, so rowCount and columnOffsets keep their
    * values.
    */
   public final void setItems(String[] itemStrings, int count) {
      if (this.mode == 2 || this.mode == 3) {
         for (int i = 0; i < count; i++) {
            this.itemText[i] = TextEngine.encodeString(itemStrings[i]);
         }

         this.computeMaxItemWidth();
         this.layoutArrows();
      }

   }

   /**
    * An index that is out of range, or a call made while itemText is null, is ignored. clampScroll
    * scrolls the new cursor into view before the press action runs.
    */
   public final void moveCursorTo(int target) {
      if (this.itemText != null && target >= 0 && target < this.itemCount) {
         this.cursor = target;
         this.clampScroll();
         if (this.onPressCodes != null) {
            this.dispatching = true;
            GameCore.runAction(this.onPressCodes[this.cursor]);
            this.dispatching = false;
         }

      }
   }

   public final void setOptions(boolean scrollStyle, boolean isFocusable) {
      this.focusable = isFocusable;
      this.scrollByPage = scrollStyle;
   }

   /**
    * Sets pads, row geometry, the visible row count and topOffset, and then, in that order, column
    * offsets, arrow positions and the scroll clamp, since each of these reads what the earlier
    * steps set.
    */
   private void layout() {
      this.leftPad = 1;
      this.rightPad = 1;
      // The arrow animators are created once from sprite set 12, using sequences 0 and 1, and are
      // then shared by all instances.
      if (leftArrow == null) {
         leftArrow = new Animator(0, GameCore.sprites[12]);
         leftArrow.setSequence((short)0);
      }

      if (rightArrow == null) {
         rightArrow = new Animator(0, GameCore.sprites[12]);
         rightArrow.setSequence((short)1);
      }

      // Example: width 128, one item per row and pageMarks present gives (128 - 1 - 1 - 15) / 1 =
      // 111. An itemsPerRow of 0 would throw ArithmeticException here.
      this.columnWidth = (this.width - leftPad - rightPad - (this.pageMarks != null ? 15 : 0))
            / this.itemsPerRow;

         byte cellHeight;
         if(this.mode == 4) {
            cellHeight = 20;
         } else {
            cellHeight = 15;
         }

      // Mode 4 uses max(19, 2 * (fntHeight - 1)) + 1, so a font height of 12 gives 23 and a font
      // height of 8 gives 20. Mode 1 uses 14, and every other mode uses 15.
      this.rowHeight = this.mode == 4 ? (cellHeight - 1 >= 2 * (TextEngine.fntHeight - 1) ? cellHeight - 1 : 2 * (TextEngine.fntHeight - 1)) + 1 : (this.mode == 1 ? cellHeight - 1 : cellHeight);
      int footerPixels;
      if (this.mode != 2 && this.mode != 3) {
         // The last row needs no trailing gap, so the height gets one gap added before the
         // division. Example: height 100, rowHeight 14 and rowGap 1 give 101 / 15 = 6 rows, capped
         // at itemCount.
         this.rowCount = (this.height + this.rowGap) / (this.rowHeight + this.rowGap);
         this.rowCount = this.rowCount <= this.itemCount ? this.rowCount : this.itemCount;
         if (this.rowCount < this.itemCount)        {
            // With a header, a 26-pixel column on the right is kept for the scroll arrows, and
            // topOffset is not recomputed in this branch.
            if(withHeader && itemCount > rowCount)   {
               rightPad += 26;
               columnWidth -= 26;
               if(this.mode != 0)
               maxItemWidth -= 26;
            } else {
               // Without a header, 2 pixels are held back and the leftover is split. Example:
               // height 100, rowHeight 14 and gap 1 give 99 / 15 = 6 rows, leftover 101 - 90 = 11
               // and topOffset 5.
               this.rowCount = (this.height - 2 + this.rowGap) / (this.rowHeight + this.rowGap);
               this.rowCount = this.rowCount <= this.itemCount ? this.rowCount : this.itemCount;
               footerPixels = this.height + this.rowGap - this.rowCount * (this.rowHeight + this.rowGap);
               this.topOffset = footerPixels / 2;
            }
         } else {
            // Every item fits. Bit 16 puts the rows at the top, with one rowGap above in modes 1
            // and 4; otherwise the block of rows and the gaps between them is centred.
            if((this.layoutFlags & 16) != 0) {
                     if (this.mode == 1 || this.mode == 4) {
                        this.topOffset = this.rowGap;
                     }else
               this.topOffset = 0;
            } else {
               this.topOffset = (this.height - rowCount * this.rowHeight - (this.rowCount - 1) * this.rowGap) >> 1;
            }
         }
      } else {
         // Modes 2 and 3 always show one row, centred vertically.
         this.rowCount = 1;
         this.topOffset = (this.height - this.rowHeight) >> 1;
      }

      this.columnCount = this.itemsPerRow;
      this.wrapping = this.itemText != null && this.columnCount == 1;
      // The column offsets come first, then the arrows, which read topOffset, rowCount, rightPad
      // and maxItemWidth, then clampScroll, which needs rowCount.
      this.computeColumnOffsets();
      this.layoutArrows();
      this.clampScroll();
   }

   private void layoutArrows() {
      int centerX;
      int topY;
      if ((this.mode != 2) && (this.mode != 3)) {
         if (this.rowCount < this.itemCount) {
            if(withHeader)    {
                  // With a header, both arrows sit in the middle of the reserved right pad: the
                  // first at the top of row 0 and the second at the bottom of the last visible
                  // row.
                  this.leftArrowX = originX + width - rightPad / 2;
                  this.upArrowY = originY + this.topOffset;
                  this.rightArrowX = this.leftArrowX;
                  this.arrowY = originY + this.topOffset + this.rowCount * (this.rowHeight + this.rowGap) - this.rowGap;
            } else {
            // Without a header, both arrows are centred horizontally, the first at originY and the
            // second below the rows, with topOffset counted twice to cover the space above and
            // below.
            centerX = originX + (width / 2);
            topY = originY;
            this.leftArrowX = centerX;
            this.upArrowY = topY;
            this.rightArrowX = originX + (width / 2);
            this.arrowY = originY + 2 * this.topOffset + this.rowCount * (this.rowHeight + this.rowGap)
                  - this.rowGap;
            }
         } else {
            // When every item fits, the arrow coordinates are zeroed.
            this.leftArrowX = 0;
            this.upArrowY = 0;
            this.rightArrowX = 0;
            this.arrowY = 0;
         }
      } else {
         // Modes 2 and 3 place the arrows just outside the widest item, centred in the first
         // column. Example: columnWidth 110, originX 8, pads and indent 1, and maxItemWidth 60
         // give x = 30 and x = 96.
         this.leftArrowX = (columnWidth >> 1) + originX
                 - leftPad - indent - maxItemWidth / 2 - 1;
         this.upArrowY = originY + this.topOffset;
         if (this.upArrowY < originY) {
            this.upArrowY = originY;
         }

         this.rightArrowX = (columnWidth >> 1) + originX
                 + leftPad + indent + maxItemWidth / 2 + 1;
         this.arrowY = originY + this.topOffset;
         if (this.arrowY < originY) {
            this.arrowY = originY;
         }
      }

   }

   /**
    * Each column gets the widest item in it plus indent, or the fixed itemWidths value. The space
    * left over is added to every column except the last, and the offsets are running sums starting
    * at the room kept for page marks.
    */
   private void computeColumnOffsets() {
     int origWidth = width;
      if(withHeader)
         origWidth -= 2;
      if (this.columnCount == 1 && this.pageMarks == null) {
         return;
      } else {
         this.columnOffsets = new int[this.columnCount + 1];
         int[] widths = new int[this.columnCount];

         for (int i = this.columnCount - 1; i >= 0; --i) {
            widths[i] = 0;
         }

         // Reads itemText[i] for i up to itemCount * itemsPerRow - 1 unless itemWidths fixes the
         // column, so the array must be that long.
         for (int i = this.itemCount * this.itemsPerRow - 1; i >= 0; --i) {
            int col = i % this.columnCount;
            int w = itemWidths != null && itemWidths[col] != -1 ? itemWidths[col] : TextEngine.measureString(this.itemText[i]);
            w = w + this.indent;
            if (w > widths[col]) {
               widths[col] = w;
            }
         }

         int totalWidth = 0;

         for (int c = 0; c < this.columnCount; ++c) {
            totalWidth += widths[c];
         }

         int spanColumns = this.columnCount - 1;
         // room reserved for the page mark icons
         int freePixels = this.pageMarks != null ? 15 + leftPad + 2 + 1 : 0;

         if (spanColumns > 0) {
            // This can go negative when the text is wider than the box, and the columns then
            // shrink. Example: widths 30 and 40, origWidth 128, pads 1 and 1, and no marks give
            // (128 - 2 - 70) / 1 = 56, so the widths become 86 and 40.
            int perColumn = (origWidth - leftPad - rightPad - totalWidth - freePixels) / spanColumns;

            for (int i = 0; i < spanColumns; ++i) {
               widths[i] += perColumn;
            }
         }

         // columnOffsets[c] is freePixels plus the widths of columns 0 to c - 1; the example above
         // gives offsets 0, 86 and 126.
         for (int c = this.columnCount; c >= 1; --c) {
            this.columnOffsets[c] = freePixels;

            for (int i = 0; i < c; ++i) {
               this.columnOffsets[c] += widths[i];
            }
         }

         this.columnOffsets[0] = freePixels;
      }
   }

   /**
    * First keeps scrollOffset at or below itemCount - rowCount (0 when there are no items), then
    * moves it so that the cursor lies within [scrollOffset, scrollOffset + rowCount), never
    * letting it go below 0. Example: rowCount 5, cursor 7 and scrollOffset 0 give scrollOffset 3.
    */
   private void clampScroll() {
      if (this.itemText != null) {
         if (this.scrollOffset > this.itemCount - this.rowCount) {
            this.scrollOffset = this.itemCount - this.rowCount;
         }
      } else {
         this.scrollOffset = 0;
      }

      if (this.cursor < this.scrollOffset) {
         this.scrollOffset = this.cursor;
         if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
         }
      }

      if (this.cursor >= this.scrollOffset + this.rowCount) {
         this.scrollOffset = this.cursor - (this.rowCount - 1);
         if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
         }
      }

   }

   private void computeMaxItemWidth() {
      if (this.mode != 4 && this.mode != 1) {
         // TextEngine state is set to 0 before measuring, the same state paint uses for item text,
         // so the measured widths match what is drawn.
         this.maxItemWidth = Integer.MIN_VALUE;
         TextEngine.f_p_loc_setPageInfo(0);
         TextEngine.setRenderParam(0);

         for (int i = 0; i < this.itemCount; ++i) {
            int wtext;
            wtext = TextEngine.getStringWidth(TextEngine.decodeString(this.itemText[i]));

            if (this.maxItemWidth < wtext) {
               this.maxItemWidth = wtext;
            }
         }

         // A lower bound of 50 keeps the mode 0, 2 and 3 sliders and side arrows apart even when
         // the items are short.
         if (this.maxItemWidth < 50) {
            this.maxItemWidth = 50;
         }
      } else {
         // Modes 1 and 4 use a fixed 122 pixels, and layout may later subtract 26 from it.
         this.maxItemWidth = 128;
         this.maxItemWidth = this.maxItemWidth - 6;
      }

   }

   /**
    * Nothing is drawn for slider modes while GameCore.renderFlags is 0.
    */
   public final void paint(Graphics g,int position) {
 // The clip starts from the fixed 0,0,128,160 rectangle. Each visible row is drawn cell by cell: a
 // background or box for the row, then the text, then the page mark. position, when not -1,
 // overrides the horizontal text anchor in modes 0, 2 and 3.
 g.setClip(0, 0, 128, 160);	  if (GameCore.renderFlags == 0 && (this.mode == 2 || this.mode == 3)) {

      } else {
         // Modes 1 and 4 clear the whole area first, because their boxes only cover the visible
         // rows.
         if (this.mode == 1 || this.mode == 4) {
            g.setColor(GameCore.backgroundColor);
            g.fillRect(this.originX, this.originY, this.width, this.height);
         }
         int halfRowHeight = this.rowHeight >> 1;
         int halfColumnWidth = this.columnWidth >> 1;
         TextEngine.setRenderParam(0);

         int textX = this.originX + leftPad + indent;
         if(itemText != null)    {
            if (mode == 4 || mode == 1 || mode == 0) {
               // The scroll arrow sprites are drawn only in modes 0, 1 and 4, and only when
               // scrolling in that direction is possible.
               if (canScrollUp())
                  sprites.drawSprite(g, 49, leftArrowX, upArrowY, 0);
               if (canScrollDown())
                  sprites.drawSprite(g, 50, rightArrowX, arrowY, 0);
            }
            // startIndex walks the items row by row and is advanced after every cell, including
            // empty ones.
            int startIndex = columnCount * scrollOffset;

            int selx = 0, flags = 0;
            for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
               int rowTop = originY + topOffset + rowIndex * (rowHeight + rowGap);

               // The box of the last visible row gets an extra rowGap so its bottom edge falls
               // inside the drawn height.
               int currentHeight = rowHeight + (rowIndex == rowCount - 1 ? 2 * rowGap : rowGap);

               for (int colIndex = 0; colIndex < columnCount; ++colIndex) {
                  int colLeft = colIndex * columnWidth;
                  int colRight = (colIndex + 1) * columnWidth;
                  if (columnOffsets != null) {
                     colLeft = columnOffsets[colIndex];
                     colRight = columnOffsets[colIndex + 1];
                  }

                  if(itemBackgrounds != null)
                     TextEngine.setRenderParam(itemBackgrounds[startIndex]);
                  if (itemText[startIndex] != null) {
                     switch(mode) {
                        // Mode 0 falls through into the 2 and 3 case after possibly replacing
                        // textX, so all three centre on the column unless position is given.
                        case 0:
                              if(position != -1)
                                 textX = position;
                        case 2:
                        case 3:
                           selx = (position == -1 ? (textX + halfColumnWidth) + colLeft : position);
                           flags = 3;
                           break;
                        case 1:
                        case 4:
                           selx = textX + colLeft;
                           flags = 6;
                     }

                     // The current row is the one at cursor - scrollOffset.
                     if (rowIndex == cursor - scrollOffset) {
                        switch (mode) {
                           case 0:
                              // The slider is maxItemWidth + 2 wide, centred on selx and centred
                              // vertically for a 15-pixel height; the animated arrows appear only
                              // when focusable.
                              drawCaptionedSlider(g, selx - (maxItemWidth + 2) / 2, rowTop + (rowHeight - 15) / 2, (maxItemWidth + 2), focusable, -1);
                              if(focusable)
                                 drawScrollArrows(g, selx - (maxItemWidth + 2) / 2, rowTop, (maxItemWidth + 2), rowHeight);

                              g.setClip(0, 0, 128, 160);
                              break;
                           case 1:
                              // Modes 1 and 4 draw one box per row, at column 0. Vertex bits are 1
                              // left, 2 right, 4 top and 8 bottom: every row draws its top edge,
                              // the last row adds the bottom, and the header case adds a right
                              // edge at width - 26.
                              if (colIndex == 0) {
                                 if(withHeader && itemCount > rowCount)
                                    drawBox(g, 3, originX, rowTop - rowGap, width - 26, currentHeight, (this.scrollByPage ? 1380365 : 6703947), rowIndex == rowCount - 1 ? 14 : 6, true, null, 0);
                                 else
                                  drawBox(g, 3, originX, rowTop - rowGap, width, currentHeight, (this.scrollByPage ? 1380365 : 6703947),rowIndex == rowCount - 1 ? 12 : 4, true, null, 0);
                              }
                              break;
                           case 4:
                              if (colIndex == 0) {
                                 if(withHeader && itemCount > rowCount)
                                    drawBox(g, 3, originX, rowTop - rowGap, width - 26, currentHeight, 6703947, rowIndex == rowCount - 1 ? 14 : 6, true, null, 0);
                                 else
                                    drawBox(g, 3, originX, rowTop - rowGap, width, currentHeight, 6703947, rowIndex == rowCount - 1 ? 12 : 4, true, null, 0);
                              }

                              break;
                           case 2:
                              drawSlider(g, selx - (maxItemWidth + 2) / 2, rowTop + (rowHeight - 15) / 2, (maxItemWidth + 2), focusable);
                              break;
                           case 3:
                              // Mode 3 marks the current row with sprites 47 and 48 placed just
                              // outside the widest item.
                              sprites.drawSprite(g, 47, selx - maxItemWidth / 2 - 1, rowTop + halfRowHeight, 0);
                              sprites.drawSprite(g, 48, selx + maxItemWidth / 2 + 1, rowTop + halfRowHeight, 0);
                              g.setClip(0, 0, 128, 160);
                        }
                     } else {
                        switch (mode) {
                           case 0:
                              drawCaptionedSlider(g, selx - (maxItemWidth + 2) / 2, rowTop + (rowHeight - 15) / 2, (maxItemWidth + 2), false, -1);
                              g.setClip(0, 0, 128, 160);
                              break;
                           case 1:
                              if (colIndex == 0) {
                                 if(withHeader && itemCount > rowCount)
                                    drawBox(g, 3, originX, rowTop - rowGap, width - 26, currentHeight, 1380365, rowIndex == rowCount - 1 ? 14 : 6, true, null, 0);
                                 else
                            drawBox(g, 3, originX, rowTop - rowGap, width, currentHeight, 1380365, rowIndex == rowCount - 1 ? 12 : 4, true, null, 0);
                              }
                              break;
                           case 4:
                                 if (colIndex == 0) {
                                    // itemChecked picks both the colour and whether the box is
                                    // filled, so it must cover every item index.
                                    if(withHeader && itemCount > rowCount)
                                       drawBox(g, 3, originX, rowTop - rowGap, width - 26, currentHeight, (this.itemChecked[this.scrollOffset + rowIndex] ? 2894647 : 1380365), rowIndex == rowCount - 1 ? 14 : 6, this.itemChecked[this.scrollOffset + rowIndex], null, 0);
                                    else
                               drawBox(g, 3, originX, rowTop - rowGap, width, currentHeight, (this.itemChecked[this.scrollOffset + rowIndex] ? 2894647 : 1380365), rowIndex == rowCount - 1 ? 12 : 4, this.itemChecked[this.scrollOffset + rowIndex], null, 0);
                                 }
                       }
                     }

                     if (this.mode == 3) {
                     }
            TextEngine.f_p_loc_setPageInfo(0);
            TextEngine.setRenderParam(0);
                     if (this.mode == 4) {
                        // With column offsets, the limit is twice the distance from the first
                        // column's left edge to x = 64, since the text is drawn at x = 64.
                        // Example: originX 0 and offset 19 give 90.
                        int rowMaxWidth = columnOffsets != null ? (64 - originX - (columnOffsets[0] >= 0 ? columnOffsets[0] : 0)) * 2 : columnWidth;
                        TextEngine.f_loc_drawString(g, ItemData.clipShort(itemText[startIndex], rowMaxWidth), 64, rowTop + halfRowHeight, 33);
                          // itemKinds picks the drawer: 0 calls ItemData.draw, 1 calls
                          // ItemEffects.drawCosts, and any other value calls Battle.drawEntry.
                          // With maxItemWidth 122 the x is (128 - 122) / 2 = 3.
                          if(itemKinds[this.scrollOffset + rowIndex] == 0)
                        ItemData.draw(g, itemIcons[this.scrollOffset + rowIndex], (128 - maxItemWidth) / 2, rowTop + halfRowHeight - 1, this.maxItemWidth, false, true, GameCore.screenId != 70, false);
                           else
                          if(itemKinds[this.scrollOffset + rowIndex] == 1)
                            ItemEffects.drawCosts(g, itemIcons[this.scrollOffset + rowIndex], (128 - maxItemWidth) / 2, rowTop + halfRowHeight, maxItemWidth, true, 0);
                          else
                            Battle.drawEntry(g, itemIcons[this.scrollOffset + rowIndex], (GameCore.players[0].level > 1 ? 1 : 0) , (128 - maxItemWidth) / 2, rowTop + halfRowHeight - 1, maxItemWidth);
                     } else {
                        if (this.mode == 1) {
                              // A null itemFonts or a -1 entry leaves the text state as set above;
                              // other entries go through the switch and are restored after
                              // drawing.
                              if(itemFonts != null && itemFonts[startIndex] != -1) {
                                 switch(itemFonts[startIndex])    {
                                    case 1: TextEngine.f_p_loc_setPageInfo(0);
                                           break;
                                    case 2: TextEngine.f_p_loc_setPageInfo(0);
                                           break;
                                    default: TextEngine.f_p_loc_setPageInfo(0);
                                 }
                                 TextEngine.setRenderParam(0);
                              }
                           int rowMaxWidth = columnOffsets != null ? (64 - this.originX - (this.columnOffsets[0] >= 0 ? this.columnOffsets[0] : 0)) * 2 : this.columnWidth;
                           // With columnParams the text is wrapped inside the column's width and
                           // the row height; without it, a single line is clipped to rowMaxWidth
                           // and centred on the row.
                           if (this.columnParams != null) {
                              TextEngine.drawWrappedString(g, itemText[startIndex], selx + this.leftPad, rowTop, colRight - colLeft, rowHeight, 0, columnParams[colIndex]);
                           } else {
                              TextEngine.f_loc_drawString(g, ItemData.clipShort(itemText[startIndex], rowMaxWidth), selx + this.leftPad, rowTop + halfRowHeight, flags);
                           }
                              if(itemFonts != null && itemFonts[startIndex] != -1) {
                              TextEngine.f_p_loc_setPageInfo(0);
                              TextEngine.setRenderParam(0);
                           }
                        } else {
                           // Modes 0, 2 and 3 drop the text a quarter of the font height below the
                           // row middle. Example: rowHeight 15 and fntHeight 12 put it 7 + 3
                           // pixels below rowTop.
                           int textY = rowTop + halfRowHeight + (TextEngine.fntHeight >> 2);
                           TextEngine.f_loc_drawString(g, this.itemText[startIndex], selx + this.leftPad, textY, flags);
                        }
                     }
                     TextEngine.f_p_loc_setPageInfo(0);
                     TextEngine.setRenderParam(0);
                  }

                  ++startIndex;
               }

               // Marks are checked per row at scrollOffset + rowIndex and drawn at the left,
               // inside the space that computeColumnOffsets keeps for them.
               if (pageMarks != null && pageMarks[scrollOffset + rowIndex] != -1) {
                  if (pageFlags != null) {
                     int markX = this.originX + this.leftPad + 2 + 1;
                     int markY = rowTop + halfRowHeight - 5;
                      if (pageFlags[this.scrollOffset + rowIndex] == 1) {
                        GameCore.sprites[12].drawFrame(g, 23, markX, markY, 0, false);
                     } else if (pageFlags[this.scrollOffset + rowIndex] == 2) {
                        GameCore.sprites[12].drawFrame(g, 51, markX, markY, 0, false);
                     }
                  }
               }
            }
            TextEngine.setRenderParam(0);
         }
      }
   }

   /**
    * Returns -1 when there are no items or the box is not focusable. Otherwise it returns -3 when
    * a nonzero action code ran, and the cursor in every other case. A code of 0 still goes to
    * runAction but yields the cursor. At most one move fires per call, because the up branch sets
    * lastMoveTime to now and the down test then fails its 500 ms check.
    */
   public final int handleInput() {
      if (this.itemText == null) {
         return -1;
      } else if (!this.focusable) {
         return -1;
      } else {
         this.movedUp = false;
         this.movedDown = false;
         // Resetting lastMoveTime to 0 lets a new press act at once, while a held key repeats
         // every 500 ms.
         if (!GameCore.hasInput()) {
            lastMoveTime = 0L;
         }
         int prev = this.cursor;
         // Modes other than 2 and 3 accept a held or tapped key from one mask pair; modes 2 and 3
         // need isPressed on a different pair.
         if (((!this.isListMode() && (
             GameCore.isHeld(131076L, 131136L) ||
             GameCore.isTapped(131076L, 131136L))) && System.currentTimeMillis() - lastMoveTime >= 500L) ||
               (this.isListMode() && System.currentTimeMillis() - lastMoveTime >= 500L && GameCore.isPressed(32784L, 32772L))) {
            lastMoveTime = System.currentTimeMillis();
            this.movedUp = true;
            // Paging leaves the cursor alone. Example: with wrapping, 10 items and 4 rows,
            // stepping above 0 jumps to scrollOffset 6; without wrapping it stays at 0.
            if (this.scrollByPage) {
               --this.scrollOffset;
               if (this.scrollOffset < 0) {
                  if (this.wrapping) {
                     this.scrollOffset = this.itemCount - this.rowCount;
                  } else {
                     this.scrollOffset = 0;
                  }
               }
            } else {
               // With wrapping, moving up from item 0 goes to itemCount - 1; without it, the
               // cursor stops at 0.
               if (this.wrapping) {
                  --this.cursor;
                  if (this.cursor < 0) {
                     this.cursor += this.itemCount;
                  }
               } else if (this.cursor >= 1) {
                  --this.cursor;
               }
               this.clampScroll();
            }
         }

         if (!this.isListMode()
               && (GameCore.isHeld(262400L, 262160L) || GameCore.isTapped(262400L,
                     262160L)) && System.currentTimeMillis() - lastMoveTime >= 500L
               || this.isListMode() && System.currentTimeMillis() - lastMoveTime >= 500L && GameCore.isPressed(65600L, 65792L)) {
            lastMoveTime = System.currentTimeMillis();
            this.movedDown = true;
            // Mirrors the up case: going past the last page wraps to 0 or stops at itemCount -
            // rowCount.
            if (this.scrollByPage) {
               ++this.scrollOffset;
               if (this.scrollOffset + this.rowCount > this.itemCount) {
                  if (this.wrapping) {
                     this.scrollOffset = 0;
                  } else {
                     this.scrollOffset = this.itemCount - this.rowCount;
                  }
               }
            } else {
               // With wrapping, moving down from the last item goes to 0; without it, the cursor
               // stops at itemCount - 1.
               if (this.wrapping) {
                  ++this.cursor;
                  if (this.cursor >= this.itemCount) {
                     this.cursor -= this.itemCount;
                  }
               } else if (this.cursor < this.itemCount - 1) {
                  ++this.cursor;
               }
               this.clampScroll();
            }
         }

         // Compared with the value saved before both moves, so a move that returns to the same
         // index counts as no move.
         this.cursorMoved = this.cursor != prev;

         // The arrow animations advance only in mode 0, the only mode that draws them.
         if (this.mode == 0) {
            leftArrow.update();
            rightArrow.update();
         }

         // Select fires only when the cursor did not move in this call, so one key event cannot
         // both move and select.
         if (this.onSelectCodes != null
               && GameCore.isHeld(20512L, 20512L)
               && !cursorMoved) {
            GameCore.runAction(this.onSelectCodes[this.cursor]);
            return this.onSelectCodes[this.cursor] != 0 ? -3 : this.cursor;
         } else if (this.onPressCodes != null && (this.movedUp || this.movedDown)) {
            GameCore.runAction(this.onPressCodes[this.cursor]);
            return this.onPressCodes[this.cursor] != 0 ? -3 : this.cursor;
         } else {
            return this.cursor;
         }
      }
   }

   /**
    * With wrapping, the arrow shows whenever items outnumber rows, because moving past either end
    * wraps.
    */
   private boolean canScrollUp() {
      if(wrapping && rowCount < itemCount)
         return true;
      return this.scrollOffset > 0;
   }

   private boolean canScrollDown() {
      if(wrapping && rowCount < itemCount)
         return true;
      // Compares against the array length of itemText rather than itemCount, counting columnCount
      // items per visible row.
      return (this.scrollOffset + this.rowCount) * this.columnCount < this.itemText.length;
   }

   /**
    * Clips to the box and draws the corner sprites 2 to 5 chosen by bits 1, 2, 4 and 8; the clip
    * is left set to the box.
    */
   public static void drawBorder(Graphics g, int x, int y, int w, int h, int flag) {
      g.setClip(x, y, w, h);
      if ((flag & 1) != 0) {
         sprites.drawSprite(g, 2, x, y, 0); /*corner1*/
      }

      if ((flag & 2) != 0) {
         sprites.drawSprite(g, 3, x + w, y, 0); /*corner2*/
      }

      if ((flag & 4) != 0) {
         sprites.drawSprite(g, 4, x, y + h, 0); /*corner3*/
      }

      if ((flag & 8) != 0) {
         sprites.drawSprite(g, 5, x + w , y + h, 0); /*corner4*/
      }

   }

/**
 * Repeats sprite 22 every 40 pixels across and 20 pixels down, so the clip trims tiles that run
 * past the box.
 */
public static void fillTiles(Graphics g, int x, int y, int w, int h) {
   g.setClip(x, y, w, h);

   for(int i = 0; i < w; i += 40) {
      for(int j = 0; j < h; j += 20)
         sprites.drawSprite(g, 22, x + i, y + j, 0);
   }

   g.setClip(0, 0, 128, 160);
   }

   /**
    * type chooses the edge and corner sprite indices, with types 4 and 5 taken from sprite set 192
    * and the rest from set 12. vertex bits are 1 left, 2 right, 4 top and 8 bottom. Optional text
    * is wrapped inside the edges with flags.
    */
   public static void drawBox(Graphics g, int type, int x, int y, int w, int h, int color, int vertex, boolean fill, short[] text, int flags) {
      boolean top = (vertex & 4) != 0;
      boolean bottom = (vertex & 8) != 0;
      boolean left = (vertex & 1) != 0;
      boolean right = (vertex & 2) != 0;
      int hTile;
      int vTile;
      int cornerTL;
      int cornerTR;
      int cornerBL;
      int cornerBR;
      switch(type) {
      case 0:
         hTile = 1; vTile = 0; cornerTL = 2;
         cornerTR = 3; cornerBL = 4; cornerBR = 5;
         break;
      case 2:
         hTile = 6; vTile = 7; cornerTL = 8;
         cornerTR = 9; cornerBL = 10; cornerBR = 11;
         break;
      case 3:
         hTile = 56; vTile = 57; cornerTL = 52;
         cornerTR = 53; cornerBL = 54; cornerBR = 55;
         break;
      case 4:
         hTile = 4; vTile = 5; cornerTL = 0;
         cornerTR = 1; cornerBL = 2; cornerBR = 3;
         break;
      case 5:
         hTile = 10; vTile = 11; cornerTL = 6;
         cornerTR = 7; cornerBL = 8; cornerBR = 9;
         break;
      default:
         hTile = 12; vTile = 13; cornerTL = 14;
         cornerTR = 15; cornerBL = 16; cornerBR = 17;
      }
      SpriteSet sSprites = GameCore.sprites[12];
      if(type == 4 || type == 5)
         sSprites = GameCore.sprites[192];
      // The clip keeps edge tiles that overrun the box from drawing outside it.
      g.setClip(x, y, w, h);
      if(fill) {
         g.setColor(color);
         g.fillRect(x, y, w, h);
      }

      int hTileW = sSprites.getWidth(hTile);
      int hTileH = sSprites.getHeight(hTile);
      int vTileW = sSprites.getWidth(vTile);
      int vTileH = sSprites.getHeight(vTile);
      if(top || bottom) {
         int tileX = x;
         int tileY = y;

         // Draws w / hTileW + 1 tiles so the remainder is covered. Example: w 100 and tile width 8
         // give 13 tiles, and the clip cuts the last 4 pixels. A zero tile width would throw
         // ArithmeticException.
         for(int i = 0; i <= w / hTileW; i++) {
            if(top)
               sSprites.drawSprite(g, hTile, tileX, tileY, 0);
            if(bottom)
               sSprites.drawSprite(g, hTile, tileX, tileY + h - hTileH, 0);
            tileX += hTileW;
         }

      }
      if(left || right) {
         int tileX = x;
         int tileY = y;
         // Same scheme vertically, with h / vTileH + 1 tiles on the left and right edges.
         for(int i = 0; i <= h / vTileH; i++) {
            if(left)
               sSprites.drawSprite(g, vTile, tileX, tileY, 0);
            if(right)
               sSprites.drawSprite(g, vTile, tileX + w - vTileW, tileY, 0);
            tileY += vTileH;
         }

      }
      int cornerX = x;
      int cornerY = y;
      if(left && top)
         sSprites.drawSprite(g, cornerTL, cornerX, cornerY, 0);
      if(right && top)
         sSprites.drawSprite(g, cornerTR, cornerX + w, cornerY, 0);
      if(left && bottom)
         sSprites.drawSprite(g, cornerBL, cornerX, cornerY + h, 0);
      if(right && bottom)
         sSprites.drawSprite(g, cornerBR, cornerX + w, cornerY + h, 0);

      // The text is inset by the side tile width, at least 2 pixels, on each side, and by 2 pixels
      // at the top and bottom.
      if(text != null)
         TextEngine.drawWrappedString(g, text, x + (vTileW >= 2 ? vTileW : 2), y + 2, w - ((vTileW >= 2 ? vTileW : 2) << 1), h - 4, 0, flags);
      g.setClip(0, 0, 128, 160);
   }

   /**
    * Draws one-pixel columns whose colour moves linearly from color1 to color2; each channel is
    * (c2 * i + c1 * (w - i)) / w. Example: w 4 and red 0 to 255 give 0, 63, 127 and 191, so color2
    * itself is not reached. A w of 0 draws nothing.
    */
   public static void drawGradient(Graphics g, int x, int y, int w, int h, int color1, int color2) {
      int r1 = color1 >> 16 & 0xff;
      int g1 = color1 >> 8 & 0xff;
      int b1 = color1 & 0xff;
      int r2 = color2 >> 16 & 0xff;
      int g2 = color2 >> 8 & 0xff;
      int b2 = color2 & 0xff;

      for(int i = 0; i < w; i++) {
         int r = (r2 * i + r1 * (w - i)) / w;
         int green = (g2 * i + g1 * (w - i)) / w;
         int b = (b2 * i + b1 * (w - i)) / w;
         g.setColor(packRgb(r, green, b));
         g.fillRect(x, y, 1, h);
         x++;
      }

   }

   public static void fillBackground(Graphics g, int x, int y, int w, int h) {
      g.setColor(2111835);
      g.fillRect(x, y, w, h);
   }

   /**
    * Expects channels in 0 to 255; larger values spill into the neighbouring channel.
    */
   private static int packRgb(int r,int g,int b)   {
      return r << 16 | g << 8 | b;
   }

   /**
    * True for modes 2 and 3, which handleInput reads with isPressed and a different key mask.
    */
   private boolean isListMode() {
      boolean list = false;
      if (this.mode == 2 || this.mode == 3) {
         list = true;
      }

      return list;
   }

   /**
    * The end caps depend on cursorOn, and the height comes from sprite 24. The body tiles 28
    * (top), 29 (bottom) and 31 or 32 (middle) repeat tiles + 1 times under a clip of fillW, and
    * caps 38 to 41 are drawn over the ends after the clip is reset.
    */
   private static void drawSlider(Graphics g, int sx, int y, int fillW, boolean cursorOn) {
      SpriteSet spr = GameCore.sprites[12];
      int tileW = spr.getWidth(28);
      int h = spr.getHeight(24);
      int se = spr.getWidth(24);
      int w = fillW + 2 * se;
      int tiles = w / tileW;
      int baseX = sx;
      int syc = y;

      sprites.drawSprite(g, cursorOn ? 24 : 25, baseX, y + h / 2, 0);
      sprites.drawSprite(g, cursorOn ? 26 : 27, baseX + fillW, y + h / 2, 0);
      g.setClip(sx, syc, fillW, h);

      for (int i = 0; i < tiles + 1; ++i) {
         sprites.drawSprite(g, 28, baseX, syc, 0);
         sprites.drawSprite(g, 29, baseX, syc + h, 0);
         sprites.drawSprite(g, cursorOn ? 31 : 32, baseX, y + h / 2, 0);
         baseX += tileW;
      }

      g.setClip(0, 0, 128, 160);
      sprites.drawSprite(g, cursorOn ? 38 : 40, sx, y + h / 2, 0);
      sprites.drawSprite(g, cursorOn ? 39 : 41, sx + fillW, y + h / 2, 0);

   }

   private static void drawCaptionedSlider(Graphics g, int sx, int y, int fillW, boolean cursorOn, int textId) {
      // This local sprites shadows the static field, so every draw in this method uses
      // GameCore.sprites[12].
      SpriteSet sprites = GameCore.sprites[12];
      int tileW = sprites.getWidth(28);
      // The height is fixed at 15, and y + 7 is its middle row.
      int h = 15;
      int se = sprites.getWidth(33);
      int w = fillW + 2 * se;
      int tiles = w / tileW;
      int baseX = sx;
      int syc = y;

      sprites.drawSprite(g, 33, sx, y + 7, 0);
      sprites.drawSprite(g, 34, sx + fillW, y + 7, 0);
      g.setClip(baseX, syc, fillW, h);

      for (int i = 0; i < tiles + 1; ++i) {
         sprites.drawSprite(g, 28, baseX, syc, 0);
         sprites.drawSprite(g, 29, baseX, syc + 15, 0);
         sprites.drawSprite(g, cursorOn ? 31 : 32, baseX, y + 7, 0);
         baseX += tileW;
      }

      g.setClip(0, 0, 128, 160);
      sprites.drawSprite(g, cursorOn ? 38 : 40, sx, y + 7, 0);
      sprites.drawSprite(g, cursorOn ? 39 : 41, sx + fillW, y + 7, 0);
      // A textId of -1 draws no caption, and paint always passes -1.
      if(textId > -1)
         TextEngine.f_loc_drawWrapedString(g, textId, sx, y, fillW, h, 0, 3);
   }

   /**
    * Places the shared animators at the left and right ends of the given span, at half its height.
    */
   private static void drawScrollArrows(Graphics g, int x, int y, int w, int h) {
      leftArrow.setPosition(x, y + h / 2);
      leftArrow.draw(g);
      g.setClip(0, 0, 128, 160);
      rightArrow.setPosition(x + w, y + h / 2);
      rightArrow.draw(g);
   }

/**
 * Advances both shared arrow animators by calling update; they exist only after some instance has
 * run layout.
 */
public static void resetArrows() {
   leftArrow.update();
   rightArrow.update();
}
}
