/*
 * Holds a scrollable menu of text rows that are laid out, painted with sprite tiles and driven by
 * pointer and key input. init and setBounds store the geometry and then run measureLabels and
 * layout, which fix the cell sizes, visible rows, padding, column offsets, arrow positions and
 * arrow hit boxes. paint draws the visible window of rows starting at scrollOffset. handleInput,
 * run per frame, turns pointer hits on rows and arrows into injected key bits, then applies key
 * repeats to the scroll offset or the selection. The static fields (arrows, sprites, markers,
 * repaint and pointer flags) are shared by every instance listed in Display.menus.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GridMenu
{
	/**
	 * Per-row marker: 1 draws frame 23 and 2 draws frame 51 over the row icon. init replaces it,
	 * so the last initialised menu's markers are the ones used.
	 */
	static byte[] markers;
	/**
	 * Created lazily by layout from sprite sheet 16 and shared by all menus; drawSelectionArrows
	 * repositions them for each painted button.
	 */
	static ArrowButton leftArrow;
	static ArrowButton rightArrow;
	/**
	 * Used for the scroll arrows, tabs, side arrows and background tiles, so it must be set before
	 * paint or drawBackground runs.
	 */
	static SpriteSheet sprites;
	/**
	 * Zeroed whenever no key is down, so the first step of a new press passes the 500 ms repeat
	 * check at once.
	 */
	private static long lastRepeatTime;
	int selected;
	int[] itemLabels;
	/**
	 * Per-row choice in layout 4: 0 draws the label with drawValue, 1 with drawValueWithIcon, and
	 * anything else with drawStatus.
	 */
	private int[] itemStates;
	/**
	 * Per-row command run on confirm; a nonzero entry makes handleInput return -3 instead of the
	 * row index.
	 */
	private int[] itemDispatches;
	/**
	 * Per-row command run by setSelected and on each left/right repeat step.
	 */
	private int[] commands;
	int[] colors;
	/**
	 * Per-row icon frame, with -1 for none; when non-null, 39 px in layout and 45 + leftMargin + 5
	 * px in the column offsets are reserved on the left.
	 */
	private int[] iconIndices;
	/**
	 * Boundaries of the columns in x relative to originX, one more entry than there are columns;
	 * null when there is a single column and no icons.
	 */
	private int[] columnOffsets;
	/**
	 * Per-column value passed as the last argument to drawTextBox in layout 1; when non-null, cell
	 * text is boxed instead of wrapped.
	 */
	private int[] columnSpans;
	private boolean[] itemChecked;
	/**
	 * Indexed by row * cellsPerRow + column.
	 */
	private short[][] cells;   // text of each cell
	/**
	 * Read by layout as a fixed content width for each column; an entry of -1 falls back to the
	 * measured text width of the cells.
	 */
	private int[] cellColors;
	/**
	 * Selects the drawing style: 0 draws buttons, 1 and 4 draw panel rows over a filled background
	 * with a 3 px gap, and 2 and 3 (isTouchLayout) show a single centred row.
	 */
	private byte layoutType;
	int originX;
	private int originY;
	int width;
	private int height;
	private int leftArrowY;
	private int leftArrowX;
	private int rightArrowY;
	private int rightArrowX;
	private int flags;   // bit 0x10 = top-anchor vertically
	/**
	 * topMargin is added to the horizontal margins; layout grows it by 52 to reserve a
	 * scroll-arrow column, and placeArrows centres the arrows in that column with topMargin / 2.
	 */
	private int leftMargin;
	private int topMargin;
	int contentTop;     // vertical padding before/after button rows
	private int visibleRows;  // how many button rows fit
	private int cellsPerRow;  // items per row
	private int cellHeight;   // pixel height of one button row
	private int cellWidth;    // pixel width of one column
	private int borderSize;
	private int rowGap;
	private int rowCount;     // total number of rows
	private int columnCount;  // total number of columns
	/**
	 * Sprite sheet index for row icons; sheets 12 and 440 are drawn through Display.drawIcon
	 * instead.
	 */
	private int itemIconFont;
	/**
	 * Label width from measureLabels; buttons are textWidth + 12 wide, and the same width bounds
	 * the row hit area in handleInput.
	 */
	int textWidth;
	/**
	 * First visible row; clampScroll keeps it in 0 .. rowCount - visibleRows and keeps the
	 * selected row inside the window.
	 */
	private int scrollOffset;
	/**
	 * Per-cell colour choice in layout 1: 2 uses text colour 2, any other value except -1 uses
	 * colour 1.
	 */
	private int[] cellTypes;
	boolean selectionChanged;
	boolean active = true;
	boolean focused;
	/**
	 * True only with cells and a single column; it lets stepping and scrolling wrap from one end
	 * to the other.
	 */
	private boolean wrapping;
	boolean hasScrollArrows = false;
	private boolean repeatingLeft = false;
	private boolean repeatingRight = false;
	/**
	 * True only while setSelected runs the row command.
	 */
	boolean commandMode = false;
	/**
	 * Selection when the current pointer press began, or -1; without touchTracking, a release
	 * confirms only if the row was already selected at the press.
	 */
	private int lastSelected = -1;
	/**
	 * Last arrow hit (-2 or -3) or -1; with frameCount it limits a held arrow to one injected step
	 * every 10 frames.
	 */
	private byte lastHitButton;
	/**
	 * Side of the square arrow hit boxes; layout sets it before its final placeArrowHitBoxes call
	 * so the boxes use it.
	 */
	private int arrowCellSize;
	/**
	 * Key bits injected during the previous frame; handleInput strips them from the Display key
	 * sets first, so a synthetic press lasts one frame.
	 */
	private long heldKeys;
	/**
	 * When true, releasing over any row confirms it; when false, the row must already be selected
	 * when the press starts.
	 */
	boolean touchTracking = true;
	private boolean touchOverRow;
	private int leftArrowLeft;
	private int rightArrowLeft;
	private int arrowTop;
	private int arrowBottom;
	/**
	 * Frames the pointer has been down; reset when pointerState is 0.
	 */
	private int frameCount;
	/**
	 * Adds a 52 px column after the text columns, with frame 61 drawn on the selected row; a tap
	 * there injects key bit 2, and the selection survives a dispatch.
	 */
	public boolean trailingColumn;
	/**
	 * While true, a release on a row does not inject the confirm keys; handleInput resets it every
	 * frame after pointer handling.
	 */
	public static boolean pointerHeld;
	/**
	 * While true, a press inside a menu leaves the other menus' active flags unchanged.
	 */
	public static boolean suppressOthers;
	/**
	 * Set by setSelected; handleInput then repaints and pauses 100 ms before dispatching, and
	 * drawSelectionArrows clears it.
	 */
	private static boolean repaintMenu;
	/**
	 * Index in Display.menus of the menu that last took a pointer press.
	 */
	public static int focusedIndex;

	/**
	 * Stores all menu data, then measures labels and runs layout; measureLabels must come first
	 * because layout reads textWidth and may reduce it by 52. The selected row is taken from the
	 * argument and is not clamped here.
	 */
	final void init(int originX, int originY, int width, int height, byte layoutType, int rowCount, int columnCount, short[][] cells, int[] iconIndices, boolean active, int itemIconFont, byte[] markers, int[] itemLabels, int[] itemStates, boolean[] itemChecked, int[] itemDispatches, int[] commands, boolean focused, int flags, int selected, int[] columnSpans, int[] cellColors, boolean hasScrollArrows, int[] cellTypes)
	{
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
		this.layoutType = layoutType;
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		this.iconIndices = iconIndices;
		this.active = active;
		GridMenu.markers = markers;
		this.cellTypes = cellTypes;
		this.cells = cells;
		this.selected = 0;
		// Starts the repeat timer at now, so a key already held does not step the menu during its
		// first 500 ms.
		lastRepeatTime = System.currentTimeMillis();
		columnOffsets = null;
		this.itemIconFont = itemIconFont;
		this.itemDispatches = itemDispatches;
		this.commands = commands;
		// Icons with no markers get a zeroed marker array sized to rowCount, so paint can index it
		// per row.
		if (markers == null && this.iconIndices != null)
		{
			GridMenu.markers = new byte[this.rowCount];
			for (int i = 0; i < this.rowCount; i++) GridMenu.markers[i] = 0;
		}
		this.itemLabels = itemLabels;
		this.itemStates = itemStates;
		this.itemChecked = itemChecked;
		this.focused = focused;
		this.flags = flags;
		this.selected = selected;
		this.columnSpans = columnSpans;
		this.cellColors = cellColors;
		this.hasScrollArrows = hasScrollArrows;
		borderSize = 1;
		// Panel layouts 1 and 4 use a 3 px gap between rows; the others use 1 px.
		if (this.layoutType == 1 || this.layoutType == 4) rowGap = 3;
		else rowGap = 1;
		measureLabels();
		layout();
	}

	/**
	 * Moves or resizes the menu, then repeats the measure and layout passes; the scroll offset is
	 * clamped again to the new visible row count.
	 */
	final void setBounds(int originX, int originY, int width, int height)
	{
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
		measureLabels();
		layout();
	}
	/**
	 * Only for layouts 2 and 3; it replaces the first ten cell texts, so itemNames needs at least
	 * ten entries and cells at least ten slots. It re-measures and re-places the arrows but does
	 * not rebuild the column offsets.
	 */
	final void setLabels(String[] itemNames)
	{
		if(!(layoutType == 2 || layoutType == 3)) return;
		int i;
		for (i = 0; i < 10; i++)
		{
			cells[i] = Display.encodeText(itemNames[i]);
		}
		measureLabels();
		placeArrows();
	}
	/**
	 * Out-of-range or no-cell requests are ignored. Otherwise the new row is scrolled into view, a
	 * repaint is flagged and the row's command runs, with commandMode true only during that call.
	 */
	final void setSelected(int selected)
	{
		if (cells == null || selected < 0 || selected >= rowCount) return;
		this.selected = selected;
		repaintMenu = true;
		clampScroll();
		if (commands != null)
		{
			commandMode = true;
			Display.runCommand(commands[this.selected]);
			commandMode = false;
		}
	}
	final void setFocus(boolean focused, boolean active)
	{
		this.active = active;
		this.focused = focused;
	}
	final int getSelected()
	{
		return selected;
	}
	/**
	 * Computes the geometry from width, height, layoutType and the cells. Arrow placement and
	 * scroll clamping come after visibleRows and contentTop are known, and the hit boxes are
	 * placed last.
	 */
	final void layout()
	{
		leftMargin = 1;
		topMargin = 1;

		if (leftArrow == null)
		{
			leftArrow = new ArrowButton(Display.spriteSheets[16]);
			leftArrow.setDirection((short) 0);
		}
		if (rightArrow == null)
		{
			rightArrow = new ArrowButton(Display.spriteSheets[16]);
			rightArrow.setDirection((short) 1);
		}

		// Equal column width after the margins and a 39 px icon area; for example, width 240, no
		// icons and 2 columns give (240 - 1 - 1) / 2 = 119.
		cellWidth = (width - leftMargin - topMargin - (iconIndices != null ? 13 + 26 : 0)) / columnCount;
		// Rows are 46 px when focused and 52 px otherwise.
		int baseHeight = focused ? 46 : 52;
		if (layoutType == 4)
		{
			// Layout 4 grows rows to fit two text lines: base 52 with fontHeight 30 gives max(49,
			// 54) + 3 = 57.
			cellHeight = baseHeight - 3 >= 2 * (Display.fontHeight - 3) ? baseHeight - 3 : 2 * (Display.fontHeight - 3);
			cellHeight += 3;
		}
		else if (layoutType == 1)
		{
			cellHeight = baseHeight - 3;
		}
		else
		{
			cellHeight = baseHeight;
		}
		// Layouts 2 and 3 show one row centred vertically; contentTop goes negative if height is
		// below cellHeight.
		if ((layoutType == 2 || layoutType == 3))
		{
			visibleRows = 1;
			contentTop = height - cellHeight >> 1;
		}
		else
		{
			// Counts how many rows plus gaps fit: height 300, cellHeight 52 and gap 1 give 301 /
			// 53 = 5, capped at rowCount.
			visibleRows = (height + rowGap) / (cellHeight + rowGap);
			visibleRows = visibleRows <= rowCount ? visibleRows : rowCount;
			if (visibleRows < rowCount)
			{
				// With scroll arrows, a 52 px column on the right is taken from the cells and from
				// the panel text width.
				if (hasScrollArrows && rowCount > visibleRows)
				{
					topMargin += 52;
					cellWidth -= 52;
					if (layoutType != 0) textWidth -= 52;
				}
				else
				{
					// Without scroll arrows, 116 px is kept for arrows above and below and the
					// rows are centred: height 300 gives 185 / 53 = 3 rows and contentTop (301 -
					// 159) / 2 = 71.
					visibleRows = (height - 116 + rowGap) / (cellHeight + rowGap);
					visibleRows = visibleRows <= rowCount ? visibleRows : rowCount;
					contentTop = (height + rowGap - visibleRows * (cellHeight + rowGap)) / 2;
				}
			}
			else if ((flags & 0x10) != 0)
			{
				if (layoutType == 1 || layoutType == 4)
				{
					contentTop = rowGap;
				}
				else
				{
					contentTop = 0;
				}
			}
			else
			{
				// Centres the rows vertically: height 300 with 3 rows of 52 and gap 1 gives (300 -
				// 156 - 2) >> 1 = 71.
				contentTop = height - visibleRows * cellHeight - (visibleRows - 1) * rowGap >> 1;
			}
		}
		cellsPerRow = columnCount;
		wrapping = cells == null ? false : cellsPerRow == 1;
		int usableWidth = width;
		int columns;
		// Scroll arrows take 4 px off the width available to the columns.
		if (hasScrollArrows) usableWidth -= 4;
		columns = cellsPerRow;
		if (trailingColumn) columns = cellsPerRow + 1;
		// Column offsets are built only for several columns or when icons are shown; otherwise
		// paint uses equal cellWidth columns.
		if (columns != 1 || iconIndices != null)
		{
			columnOffsets = new int[columns + 1];
			int[] columnWidths = new int[columns];
			int n;
			for (n = columns - 1; n >= 0; n--)
				columnWidths[n] = 0;
			// Finds each column's widest content over every cell, where column = n % cellsPerRow,
			// padded by borderSize.
			for (n = rowCount * columnCount - 1; n >= 0; n--)
			{
				int column = n % cellsPerRow;
				int contentWidth;
				if (cellColors != null && cellColors[column] != -1) contentWidth = cellColors[column];
				else
				{
					contentWidth = Display.textWidth(cells[n]);
				}
				int paddedWidth;
				if ((paddedWidth = contentWidth + borderSize) > columnWidths[column])
				{
					columnWidths[column] = paddedWidth;
				}
			}
			if (trailingColumn)
				columnWidths[cellsPerRow] = 52;
			int totalWidth = 0;
			for (n = 0; n < columns; n++)
				totalWidth += columnWidths[n];
			// Columns start after the icon area when icons are shown.
			int start = iconIndices != null ? 45 + leftMargin + 4 + 1 : 0;
			// Leftover width, which may be negative, is added to the first column so the columns
			// fill the usable width.
			int extra = usableWidth - leftMargin - topMargin - totalWidth - start;
			// the first column takes up the remaining space
			for (n = 0; n <= 0; n++)
				columnWidths[n] += extra;
			// Each boundary is start plus the widths before it: start 0 and widths 100, 40 give
			// offsets 0, 100, 140.
			for (n = columns; n > 0; n--)
			{
				columnOffsets[n] = start;
				for (int m = 0; m < n; m++)
					columnOffsets[n] += columnWidths[m];
			}
			columnOffsets[0] = start;
		}
		placeArrows();
		clampScroll();
		arrowCellSize = 52;
		placeArrowHitBoxes();
	}
	/**
	 * Layouts 2 and 3 put the arrows either side of the label, 6 px beyond textWidth / 2 from the
	 * cell centre, with y kept at or below originY. Other layouts place arrows only when rows
	 * overflow: inside the reserved right column next to the first and last rows, or centred above
	 * and below the rows; otherwise all four coordinates are zero.
	 */
	private void placeArrows()
	{
		if ((layoutType == 2 || layoutType == 3))
		{
			leftArrowX = originX + (cellWidth >> 1) - leftMargin - borderSize - textWidth / 2 - 6;
			leftArrowY = originY + contentTop;
			if (leftArrowY < originY) leftArrowY = originY;
			rightArrowX = originX + (cellWidth >> 1) + leftMargin + borderSize + textWidth / 2 + 6;
			rightArrowY = originY + contentTop;
			if (rightArrowY < originY) rightArrowY = originY;

		}
		else
		{
			if (visibleRows < rowCount)
			{
				if (hasScrollArrows)
				{
					leftArrowX = originX + width - topMargin / 2;
					leftArrowY = originY + contentTop + 26;
					rightArrowX = leftArrowX;
					rightArrowY = originY + contentTop + visibleRows * (cellHeight + rowGap) - rowGap - 26;
				}
				else
				{
					leftArrowX = originX + width / 2;
					leftArrowY = originY + 26;
					rightArrowX = originX + width / 2;
					rightArrowY = originY + 2 * contentTop + visibleRows * (cellHeight + rowGap) - rowGap - 26;
				}
			}
			else
			{
				leftArrowX = 0;
				leftArrowY = 0;
				rightArrowX = 0;
				rightArrowY = 0;
			}
		}

		placeArrowHitBoxes();
	}

	/**
	 * Keeps the offset no higher than rowCount - visibleRows and keeps the selection visible:
	 * rowCount 10, visibleRows 4, selected 7 and scrollOffset 2 give 7 >= 6, so the offset becomes
	 * 4.
	 */
	private void clampScroll()
	{
		if (cells != null)
		{
			if (scrollOffset > rowCount - visibleRows)
				scrollOffset = rowCount - visibleRows;
		}
		else
			scrollOffset = 0;
		if (selected < scrollOffset)
		{
			scrollOffset = selected;
			if (scrollOffset < 0) scrollOffset = 0;
		}
		if (selected >= scrollOffset + visibleRows)
		{
			scrollOffset = selected - (visibleRows - 1);
			if (scrollOffset < 0) scrollOffset = 0;
		}
	}

	/**
	 * Layouts 1 and 4 use the menu width in landscape and the screen width in portrait. The others
	 * take the widest of the first rowCount labels in font 0, at least 120 px, and leave font 0
	 * and colour 0 set.
	 */
	private void measureLabels()
	{
		if (layoutType == 4 || layoutType == 1)
		{
			if (Display.screenHeight < Display.screenWidth)
			{
				textWidth = width;
			}
			else
			{
				textWidth = Display.screenWidth;
			}
		}
		else
		{
			textWidth = Integer.MIN_VALUE;
			int i;
			Display.setFont(0);
			Display.setTextColor(0);
			for (i = 0; i < rowCount; i++)
			{
				int labelWidth = Display.measureWidth(Display.layoutLine(cells[i]));
				if (textWidth < labelWidth) textWidth = labelWidth;
			}
			if (textWidth < 80 + 40) textWidth = 80 + 40;
		}
	}

	/**
	 * Draws the rows from scrollOffset to scrollOffset + visibleRows. Each cell gets its
	 * background (button, panel, tab or side arrows, highlighted on the selected row), then its
	 * text, trailing-column sprite, icon and marker. When centerX is not -1, it replaces the
	 * computed horizontal centre of button and tab rows.
	 */
	final void paint(Graphics g, int centerX)
	{
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		// Tab-style layouts are hidden while Display.tabMode is 0.
		if (Display.tabMode == 0 && (layoutType == 2 || layoutType == 3)) return;
		int anchor = 0;
		if (layoutType == 1 || layoutType == 4)
		{
			g.setColor(0x15100D);
			g.fillRect(originX, originY, width, height);
		}
		int halfCellHeight = cellHeight >> 1;
		int halfCellWidth = cellWidth >> 1;
		Display.setTextColor(0);

		int textX = originX + leftMargin + borderSize;
		if (cells != null)
		{
			// Scroll arrows appear only for layouts 0, 1 and 4, and only while there is more to
			// scroll to.
			if (canScrollBack() && (layoutType == 4 || layoutType == 1 || layoutType == 0))
			{
				sprites.draw(g, 49, leftArrowX, leftArrowY, 0);
			}
			if (canScrollForward() && (layoutType == 4 || layoutType == 1 || layoutType == 0))
			{
				sprites.draw(g, 50, rightArrowX, rightArrowY, 0);
			}
			// Cell index of the first visible row; it advances once per column, including null
			// cells, so row alignment holds.
			int cellIndex = cellsPerRow * scrollOffset;
			int itemX = 0;
			for (int i = 0; i < visibleRows; i++)
			{
				int rowY = originY + contentTop + i * (cellHeight + rowGap);
				// The last visible row's panel also covers the gap below it.
				int rowBoxHeight = cellHeight + (i == visibleRows - 1 ? 2 * rowGap : rowGap);
				for (int column = 0; column < cellsPerRow; column++)
				{
					// Equal columns of cellWidth are used unless layout built column offsets.
					int columnLeft = column * cellWidth;
					int columnRight = (column + 1) * cellWidth;
					if (columnOffsets != null)
					{
						columnLeft = columnOffsets[column];
						columnRight = columnOffsets[column + 1];
					}
					if (colors != null)
					{
						Display.setTextColor(colors[cellIndex]);
					}
					if (cells[cellIndex] != null)
					{
						switch (layoutType)
						{
							// Button and tab layouts centre text on the cell (anchor 3); panel
							// layouts 1 and 4 left-align it from the column start (anchor 6).
							case 0:
								if (centerX != -1) textX = centerX;
								// falls through
							case 2:
							case 3:
								if (centerX == -1)
								{
									itemX = halfCellWidth + textX + columnLeft;
								}
								else
								{
									itemX = centerX;
								}
								anchor = 3;
								break;
							case 1:
							case 4:
								itemX = textX + columnLeft;
								anchor = 6;
								break;
							default:
								break;
						}
						// The highlight shows when touch tracking is off, the pointer is over a
						// row, or the layout is 2 or 3.
						if (i == selected - scrollOffset && (!touchTracking || touchOverRow || isTouchLayout()))
						{

							switch (layoutType)
							{
								case 0:
								{
									int buttonWidth = textWidth + 12;
									drawButton(g, itemX - buttonWidth / 2, rowY + (cellHeight - 42) / 2, buttonWidth, active, -1);
									// Selection arrows are drawn only on an active menu when the
									// pointer is up, keyboard focus is set, or the pointer is
									// inside the menu bounds.
									if (active && (Display.pointerState == 0 || Display.keyFocus == -1 || (Display.pointerX >= originX && Display.pointerX <= originX + width && Display.pointerY >= originY && Display.pointerY <= originY + height)))
										drawSelectionArrows(g, itemX - buttonWidth / 2, rowY, buttonWidth, cellHeight);
									g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
									break;
								}
								case 1:
									// One panel per row is drawn at column 0 across the row. Edge
									// mask 6 draws the top and right edges, and 14 adds the bottom
									// for the last row; 4 and 12 drop the right edge when there is
									// no arrow column.
									if (column == 0)
									{
										if (hasScrollArrows && rowCount > visibleRows)
											drawPanel(g, 3, originX, (rowY - rowGap), width - 52, rowBoxHeight, focused ? 0x15100D : 0x664B4B, i == visibleRows - 1 ? 14 : 6, true, null, 0);
										else
											drawPanel(g, 3, originX, (rowY - rowGap), width, rowBoxHeight, focused ? 0x15100D : 0x664B4B, i == visibleRows - 1 ? 12 : 4, true, null, 0);
									}
									break;
								case 2:
								{
									int buttonWidth = textWidth + 12;
									drawTab(g, itemX - buttonWidth / 2, rowY + (cellHeight - 42) / 2, buttonWidth, active);
									break;
								}
								case 3:
									// Layout 3 marks the selected row with frames 47 and 48, 6 px
									// outside the label.
									sprites.draw(g, 47, itemX - textWidth / 2 - 6, rowY + halfCellHeight, 0);
									sprites.draw(g, 48, itemX + textWidth / 2 + 6, rowY + halfCellHeight, 0);
									g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
									break;
								case 4:
									if (column == 0)
									{
										if (hasScrollArrows && rowCount > visibleRows)
											drawPanel(g, 3, originX, (rowY - rowGap), width - 52, rowBoxHeight, 0x664B4B, i == visibleRows - 1 ? 14 : 6, true, null, 0);
										else
											drawPanel(g, 3, originX, (rowY - rowGap), width, rowBoxHeight, 0x664B4B, i == visibleRows - 1 ? 12 : 4, true, null, 0);
									}
									break;
								default:
									break;
							}
						}
						else
						{

							switch (layoutType)
							{
								case 0:
								{
									int buttonWidth = textWidth + 12;
									drawButton(g, itemX - buttonWidth / 2, rowY + (cellHeight - 42) / 2, buttonWidth, false, -1);
									g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
									break;
								}
								case 1:
									if (column == 0)
									{
										if (hasScrollArrows && rowCount > visibleRows)
											drawPanel(g, 3, originX, (rowY - rowGap), width - 52, rowBoxHeight, 0x15100D, i == visibleRows - 1 ? 14 : 6, true, null, 0);
										else
											drawPanel(g, 3, originX, (rowY - rowGap), width, rowBoxHeight, 0x15100D, i == visibleRows - 1 ? 12 : 4, true, null, 0);
									}
									break;
								default:
									break;
								case 4:
									if (column == 0)
									{
										// Unselected layout-4 rows use itemChecked to pick the
										// fill colour and whether the panel is filled.
										if (hasScrollArrows && rowCount > visibleRows)
											drawPanel(g, 3, originX, (rowY - rowGap), width - 52, rowBoxHeight, itemChecked[scrollOffset + i] ? 0x2C2B37 : 0x15100D, i == visibleRows - 1 ? 14 : 6, itemChecked[scrollOffset + i], null, 0);
										else
											drawPanel(g, 3, originX, (rowY - rowGap), width, rowBoxHeight, itemChecked[scrollOffset + i] ? 0x2C2B37 : 0x15100D, i == visibleRows - 1 ? 12 : 4, itemChecked[scrollOffset + i], null, 0);
									}
									break;
							}
						}
						if (layoutType == 3)
						{
							Display.setFont(0);
							Display.setTextColor(1);
						}
						else
						{
							Display.setFont(0);
							Display.setTextColor(0);
						}
						if (layoutType == 4)
						{
							int wrapWidth;
							if (columnOffsets != null)
							{
								// Text wraps to twice the distance from the first column (at least
								// 52 px in) to the screen centre: screenWidth 240, originX 0 and
								// offset 0 give (120 - 52) << 1 = 136, or 84 with the arrow
								// column.
								wrapWidth = (((Display.screenWidth >> 1) - originX) -
										(columnOffsets[0] >= 52 ? columnOffsets[0] : 52) << 1) - (hasScrollArrows && rowCount > visibleRows ? 52 : 0);
							}
							else
							{
								wrapWidth = cellWidth;
							}

							// Layout 4 text is centred on the screen, less the arrow column, at
							// the middle of the row.
							Display.drawText(g, Display.wrapText(cells[cellIndex], wrapWidth), (Display.screenWidth - (hasScrollArrows && rowCount > visibleRows ? 52 : 0)) >> 1, rowY + halfCellHeight, 33);

							if (itemStates[scrollOffset + i] == 0)
							{
								Display.drawValue(g, itemLabels[scrollOffset + i], (Display.screenWidth - textWidth) / 2 - ((hasScrollArrows && rowCount > visibleRows ? 52 : 0) >> 1), rowY - 3 + halfCellHeight, textWidth, false, true, Display.skin != 70, false);
							}
							else if (itemStates[scrollOffset + i] == 1)
							{
								int iconLeft = originX + leftMargin + 4 + 1 + 36;
								Display.drawValueWithIcon(g, itemLabels[scrollOffset + i], (Display.screenWidth - textWidth) / 2 - ((hasScrollArrows && rowCount > visibleRows ? 52 : 0) >> 1), rowY + halfCellHeight, textWidth, true, iconLeft);
							}
							else
							{
								// The status colour argument depends on whether the first menu's
								// selection is above 1.
								Display.drawStatus(g, itemLabels[scrollOffset + i], Display.menus[0].getSelected() > 1 ? 1 : 0, (Display.screenWidth - textWidth) / 2, rowY - 3 + halfCellHeight, textWidth);
							}
						}
						else if (layoutType == 1)
						{
							if (cellTypes != null && cellTypes[cellIndex] != -1)
							{
								switch (cellTypes[cellIndex])
								{
									case 1:
										Display.setFont(0);
										Display.setTextColor(1);
										break;
									case 2:
										Display.setFont(0);
										Display.setTextColor(2);
										break;
									default:
										Display.setFont(0);
										Display.setTextColor(1);
										break;
								}
							}

							int wrapWidth;
							if (columnOffsets != null)
							{
								wrapWidth = ((Display.screenWidth >> 1) - originX -
										(columnOffsets[0] >= 52 ? columnOffsets[0] : 52) << 1);
							}
							else
							{
								wrapWidth = cellWidth;
							}

							// With column spans the cell text is boxed to the column rectangle;
							// otherwise it is wrapped and drawn at itemX.
							if (columnSpans != null)
							{
								Display.drawTextBox(g, cells[cellIndex], itemX, rowY, columnRight - columnLeft, cellHeight, 0, columnSpans[column]);
							}
							else
							{
								Display.drawText(g, Display.wrapText(cells[cellIndex], wrapWidth), itemX, rowY + halfCellHeight, anchor);
							}

							// Restores the default colour after a per-cell colour choice.
							if (cellTypes != null && cellTypes[cellIndex] != -1)
							{
								Display.setFont(0);
								Display.setTextColor(0);
							}
						}
						else
						{
							Display.drawText(g, cells[cellIndex], itemX + leftMargin, rowY + halfCellHeight, anchor);
						}
						// Font 0 and colour 0 are restored after every cell, so a colours entry or
						// cell type affects only its own cell.
						Display.setFont(0);
						Display.setTextColor(0);
					}
					cellIndex++;
				}
				// The trailing column exists only when trailingColumn is set, which also makes
				// layout build columnOffsets with an entry at cellsPerRow + 1.
				if (trailingColumn && i == selected - scrollOffset)
				{
					int columnX = columnOffsets[cellsPerRow];
					int columnW = columnOffsets[cellsPerRow + 1] - columnX;
					int left = columnX + originX;
					Display.spriteSheets[16].draw(g, 61, left + (columnW - Display.spriteSheets[16].frameWidth(61) >> 1), rowY + (cellHeight - Display.spriteSheets[16].frameHeight(61) >> 1), 0);
				}
				if (iconIndices != null && iconIndices[scrollOffset + i] != -1)
				{
					// Icons from sheets 12 and 440 sit 18 px above the row middle; other sheets
					// use their sprite frame 20 px above it.
					if (itemIconFont == 12 || itemIconFont == 440) Display.drawIcon(g, itemIconFont, iconIndices[scrollOffset + i], originX + leftMargin + 4 + 1, rowY + halfCellHeight - 18);
					else
						Display.spriteSheets[itemIconFont].drawSprite(g, iconIndices[scrollOffset + i], originX + leftMargin + 4 + 1, rowY + halfCellHeight - 20, 0, false);
					if (markers != null)
					{
						// Markers are drawn 9 px right and 9 px down from the icon corner.
						int markerX = originX + leftMargin + 4 + 1 + 9;
						int markerY = rowY + halfCellHeight - 18 + 9;
						if (markers[scrollOffset + i] == 1)
						{
							Display.spriteSheets[16].drawSprite(g, 23, markerX, markerY, 0, false);
						}
						else if (markers[scrollOffset + i] == 2)
						{
							Display.spriteSheets[16].drawSprite(g, 51, markerX, markerY, 0, false);
						}
					}
				}
			}
			Display.setTextColor(0);
		}
	}


	/**
	 * Runs once per frame. It returns -1 with no cells or when inactive, -3 when the dispatched or
	 * repeat command is nonzero, and otherwise the selected index, which is -1 after a dispatch
	 * unless trailingColumn is set. Pointer handling first injects key bits, then the key checks
	 * below consume them in the same call.
	 */
	final int handleInput()
	{
		if (cells == null) return -1;
		repeatingLeft = false;
		repeatingRight = false;
		if (!Display.anyKeyDown()) lastRepeatTime = 0;
		int previousSelected = selected;
		// Removes the keys injected last frame from every Display key set.
		if (heldKeys != 0)
		{
			Display.keysPressed &= ~ heldKeys;
			Display.keysHeld &= ~ heldKeys;
			Display.keysLatched &= ~ heldKeys;
			heldKeys = 0;
		}
		if (Display.pointerState == 0) frameCount = 0;
		touchOverRow = false;
		// Pointer states other than 1, 2 and 3 mean no pointer input is handled, so an inactive
		// menu stops here.
		if (Display.pointerState != 3 && Display.pointerState != 1 && Display.pointerState != 2)
		{
			lastHitButton = -1;
			if (!active) return -1;
		}
		else
		{
			if (lastSelected == -1) lastSelected = selected;
			int x = Display.pointerX, y = Display.pointerY;
			// A press inside the bounds makes this menu active, drops keyboard focus and records
			// its index in Display.menus.
			if (x > originX && x < originX + width && y > originY && y < originY + height)
			{
				if (!suppressOthers)
				{
					for (int index = 0; index < Display.menuCount; index++)
					{
						// A menu with layout 2 or 3 deactivates every menu; any other menu
						// deactivates only menus that are not layout 2 or 3. This menu is set
						// active again just after the loop.
						if (isTouchLayout() || !Display.menus[index].isTouchLayout())
							Display.menus[index].active = false;
						if (this == Display.menus[index]) focusedIndex = index;
					}
				}
				active = true;
				Display.keyFocus = -1;
			}
			if (!active) return -1;
			// -2 = left arrow, -3 = right arrow, 0 = neither
			int arrowHitZone = 0;
			if (x > leftArrowLeft && x < leftArrowLeft + arrowCellSize && y > arrowTop && y < arrowTop + arrowCellSize)
				arrowHitZone = -2;
			else if (x > rightArrowLeft && x < rightArrowLeft + arrowCellSize && y > arrowBottom && y < arrowBottom + arrowCellSize)
				arrowHitZone = -3;
			// Arrows act while pressed but not in state 3: on the first frame over a new arrow,
			// then every 10th frame.
			if (arrowHitZone != 0 && Display.pointerState != 3)
			{
				switch (arrowHitZone)
				{
					default:
						if (lastHitButton != -2 || frameCount % 10 == 0)
						{
							if ((layoutType == 2 || layoutType == 3))
							{
								// Layouts 2 and 3 inject 32768 and 65536, which the repeat checks
								// below read through isKeyRepeated; the others inject 131072 and
								// 262144, read through isKeyPressed or isKeyHeld.
								injectKeys(32768, 32768);
							}
							else if (canScrollBack())
							{
								injectKeys(131072, 131072);
							}
							lastHitButton = -2;
						}
						break;
					case -3:
						if (lastHitButton != -3 || frameCount % 10 == 0)
						{
							if ((layoutType == 2 || layoutType == 3))
							{
								injectKeys(65536, 65536);
							}
							else if (canScrollForward())
							{
								injectKeys(262144, 262144);
							}
							lastHitButton = -3;
						}
						break;
				}
			}
			else if (!isTouchLayout())
			{
				// The hit is a row only inside a cell, not in a gap: top 71, cellHeight 52, gap 1
				// and y 130 give 59 % 53 = 6 < 52, so the row is 1 + scrollOffset.
				int top = originY + contentTop;
				int rowsHeight = visibleRows * cellHeight + (visibleRows - 1) * rowGap;
				int rowPitch = cellHeight + rowGap;
				int row = -1;
				if (y >= top && y <= top + rowsHeight && (y - top) % rowPitch >= 0 && (y - top) % rowPitch < cellHeight)
					row = (y - top) / rowPitch + scrollOffset;
				int left;
				if (layoutType != 4 && layoutType != 1)
				{
					// The hit span matches the drawn button in layouts 0, 2 and 3 (textWidth + 12
					// wide) and starts at originX in layouts 1 and 4.
					left = (cellWidth >> 1) + originX - leftMargin - borderSize - textWidth / 2 - 6;
				}
				else
				{
					left = originX;
				}
				int hitWidth = textWidth;
				if (layoutType != 1 && layoutType != 4)
					hitWidth += 12;
				int column = -1;
				if (x > left && x < left + hitWidth)
					column = 0;
				touchOverRow = row >= 0 && column >= 0;
				lastHitButton = -1;
				if (row != -1 && column != -1)
				{
					// Any press over a row selects it; only a release (state 3) confirms.
					setSelected(row);
					if (Display.pointerState == 3)
					{
						if (touchTracking)
						{
							// A release on the selected row's trailing column injects key bit 2
							// instead of the confirm bits.
							if (trailingColumn && row == selected && isInColumn(x))
							{
								injectKeys(2, 2);
							}
							else if (!pointerHeld && !focused)
							{
								injectKeys(20480, 20480);
							}
						}
						else if (lastSelected == selected && row == selected && column == 0)
						{
							if (trailingColumn && row == selected && isInColumn(x))
							{
								injectKeys(2, 2);
							}
							else if (!pointerHeld)
							{
								injectKeys(20480, 20480);
							}
						}
						lastSelected = -1;
					}
				}
			}
			frameCount++;
		}
		pointerHeld = false;
		// Left step, at most once per 500 ms. Layouts 0, 1 and 4 scroll the window up one row and
		// leave the selection; layouts 2 and 3 move the selection. With wrapping, selected 0 and
		// rowCount 5 become -1 + 5 = 4.
		if (!isTouchLayout() && (Display.isKeyPressed(131072, 131072) || Display.isKeyHeld(131072, 131072)) && System.currentTimeMillis() - lastRepeatTime >= 500 || isTouchLayout() && System.currentTimeMillis() - lastRepeatTime >= 500 && Display.isKeyRepeated(32768, 32768))
		{
			lastRepeatTime = System.currentTimeMillis();
			repeatingLeft = true;
			if (!isTouchLayout())
			{
				scrollOffset--;
				if (scrollOffset < 0)
				{
					if (wrapping)
						scrollOffset = rowCount - visibleRows;
					else
						scrollOffset = 0;
				}
			}
			else
			{
				if (wrapping)
				{
					selected--;
					if (selected < 0) selected += rowCount;
				}
				else if (selected > 0) selected--;
				clampScroll();
			}
			lastSelected = selected;
		}
		// Right step: layouts 0, 1 and 4 scroll down, so rowCount 10, visibleRows 4 and
		// scrollOffset 7 give 11 > 10 and the offset becomes 6, or 0 with wrapping.
		if (!isTouchLayout() && (Display.isKeyPressed(262144, 262144) || Display.isKeyHeld(262144, 262144)) && System.currentTimeMillis() - lastRepeatTime >= 500 || isTouchLayout() && System.currentTimeMillis() - lastRepeatTime >= 500 && Display.isKeyRepeated(65536, 65536))
		{
			lastRepeatTime = System.currentTimeMillis();
			repeatingRight = true;
			if (!isTouchLayout())
			{
				scrollOffset++;
				if (scrollOffset + visibleRows > rowCount)
				{
					if (wrapping)
						scrollOffset = 0;
					else
						scrollOffset = rowCount - visibleRows;
				}
			}
			else
			{
				if (wrapping)
				{
					selected++;
					if (selected >= rowCount) selected -= rowCount;
				}
				else if (selected < rowCount - 1) selected++;
				clampScroll();
			}
			lastSelected = selected;
		}
		selectionChanged = selected != previousSelected;
		// The shared arrow buttons animate only for layout 0 or while keyboard focus is set.
		if (layoutType == 0 || Display.keyFocus != -1)
		{
			leftArrow.update();
			rightArrow.update();
		}
		// a confirmed item runs its dispatch command
		if (itemDispatches != null && Display.isKeyPressed(20480, 20480) && !selectionChanged)
		{
			// After a new selection from setSelected, the highlight is repainted and shown for 100
			// ms before the command runs.
			if (repaintMenu)
			{
				((Canvas) Display.canvas).repaint();
				repaintMenu = false;
				try
				{
					Thread.sleep(100);
				}
				catch (Exception exception)
				{
				}
			}
			Display.runCommand(itemDispatches[selected]);
			int dispatched = selected;
			// The selection is cleared after a dispatch unless the trailing column is in use.
			if (!trailingColumn)
				selected = -1;
			if (itemDispatches[dispatched] != 0)
			{
				return -3;
			}
			return dispatched;
		}

		// In menus with per-row commands, each left/right repeat also runs the selected row's
		// command.
		if (commands != null && (repeatingLeft || repeatingRight))
		{
			Display.runCommand(commands[selected]);
			if (commands[selected] != 0)
			{
				return -3;
			}
			return selected;
		}
		return selected;
	}
	/**
	 * Strictly inside the trailing column; needs columnOffsets to have been built.
	 */
	private boolean isInColumn(int x)
	{
		if (x > originX + columnOffsets[cellsPerRow] && x < originX + columnOffsets[cellsPerRow + 1])
			return true;
		return false;
	}
	final boolean canScrollBack()
	{
		return (wrapping && visibleRows < rowCount) || scrollOffset > 0;
	}
	/**
	 * Counts cells, not rows: scrollOffset 6, visibleRows 4, one column and 10 cells give 10 < 10,
	 * so it is false.
	 */
	final boolean canScrollForward()
	{
		return (wrapping && visibleRows < rowCount) || ((scrollOffset + visibleRows) * cellsPerRow < cells.length);
	}
	/**
	 * Tiles frame 22 every 120 x 60 px over the given band, clipped to it, then restores the
	 * full-screen clip.
	 */
	public static void drawBackground(Graphics g, int jtop, int w, int h)
	{
		g.setClip(0,jtop, w, h);
		for (int x=0; x<w; x+= 120) for (int y=0; y<h; y+= 60)
			sprites.draw(g, 22, x, jtop+y, 0);
		g.setClip(0,0, Display.screenWidth, Display.screenHeight);
	}
	/**
	 * Draws a panel, filled with color when fill is set. edgemask bits 1, 2, 4 and 8 pick the
	 * left, right, top and bottom edges; corners are drawn only where both of their edges are on.
	 * cornerstyle picks the tile frames, with styles 4 and 5 from sheet 438. Non-null content is
	 * boxed inside, inset by at least 7 px.
	 */
	public static void drawPanel(Graphics g, int cornerstyle, int x, int y, int w, int h, int color, int edgemask, boolean fill, short[] content, int palette)
	{
		int hTile, vTile, tlTile, trTile, blTile, brTile;
		boolean top = (edgemask & (1 << 2)) !=0;
		boolean bottom = (edgemask & (1 << 3)) !=0;
		boolean left = (edgemask & (1 << 0)) !=0;
		boolean right = (edgemask & (1 << 1)) !=0;
		switch (cornerstyle)
		{
			case 0:
				hTile = 1;
				vTile = 0;
				tlTile = 2;
				trTile = 3;
				blTile = 4;
				brTile = 5;
				break;
			case 2:
				hTile = 6;
				vTile = 7;
				tlTile = 8;
				trTile = 9;
				blTile = 10;
				brTile = 11;
				break;
			case 3:
				hTile = 56;
				vTile = 57;
				tlTile = 52;
				trTile = 53;
				blTile = 54;
				brTile = 55;
				break;
			case 4:
				hTile = 4;
				vTile = 5;
				tlTile = 0;
				trTile = 1;
				blTile = 2;
				brTile = 3;
				break;
			case 5:
				hTile = 10;
				vTile = 11;
				tlTile = 6;
				trTile = 7;
				blTile = 8;
				brTile = 9;
				break;
			default:
				hTile = 12;
				vTile = 13;
				tlTile = 14;
				trTile = 15;
				blTile = 16;
				brTile = 17;
				break;
		}
		SpriteSheet corners = Display.spriteSheets[16];
		if (cornerstyle == 4 || cornerstyle == 5) corners = Display.spriteSheets[438];
		g.setClip(x, y, w, h);
		if (fill)
		{
			g.setColor(color);
			g.fillRect(x, y, w, h);
		}
		short hTileW = corners.frameWidths[hTile];
		short hTileH = corners.frameHeights[hTile];
		short vTileW = corners.frameWidths[vTile];
		short vTileH = corners.frameHeights[vTile];
		if (top || bottom)
		{
			int i = x;
			// One tile beyond w / hTileW covers the remainder, and the clip trims the overflow: w
			// 100 with 16 px tiles draws 7 tiles.
			for (int n = 0; n <= w / hTileW; n++)
			{
				if (top) corners.draw(g, hTile, i, y, 0);
				if (bottom) corners.draw(g, hTile, i, y + h - hTileH, 0);
				i += hTileW;
			}
		}
		if (left || right)
		{
			int j = y;
			for (int n = 0; n <= h / vTileH; n++)
			{
				if (left) corners.draw(g, vTile, x, j, 0);
				if (right) corners.draw(g, vTile, x + w - vTileW, j, 0);
				j += vTileH;
			}
		}
		if (left && top) corners.draw(g, tlTile, x, y, 0);
		if (right && top) corners.draw(g, trTile, x + w, y, 0);
		if (left && bottom) corners.draw(g, blTile, x, y + h, 0);
		if (right && bottom) corners.draw(g, brTile, x + w, y + h, 0);

		if (content != null)
		{
			Display.drawTextBox(g, content, x + (vTileW >= 7 ? vTileW : (short) 7), y + 7, w - ((vTileW >= 7 ? vTileW : (short) 7) << 1), h - 14, 0, palette);
		}
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
	}
	/**
	 * Fills one 1 px column per step, mixing each channel linearly: from 0 to 200 over w 4 gives
	 * 0, 50, 100, 150, so the last column stops short of toColor. A width of 0 draws nothing.
	 */
	public static void drawGradient(Graphics graphics, int x, int y, int w, int h, int fromColor, int toColor)
	{
		int fromRed = fromColor >> 16 & 0xff;
		int fromGreen = fromColor >> 8 & 0xff;
		int fromBlue = fromColor & 0xff;
		int toRed = toColor >> 16 & 0xff;
		int toGreen = toColor >> 8 & 0xff;
		int toBlue = toColor & 0xff;
		for (int step = 0; step < w; step++)
		{
			graphics.setColor(rgb((toRed * step + fromRed * (w - step)) / w, (toGreen * step + fromGreen * (w - step)) / w, (toBlue * step + fromBlue * (w - step)) / w));
			graphics.fillRect(x, y, 1, h);
			x++;
		}
	}
	/**
	 * Components are packed unmasked, so each must already be within 0 to 255.
	 */
	public static final int rgb(int r, int g, int b)
	{
		return r << 16 | g << 8 | b;
	}
	public final boolean isTouchLayout()
	{
		return (layoutType == 2 || layoutType == 3);
	}
	/**
	 * Sets the key bits in all three Display key sets and keeps them in heldKeys, so the next
	 * handleInput clears them.
	 */
	private void injectKeys(long keys, long mask)
	{
		heldKeys = Display.keyMask(keys, mask);
		Display.keysHeld |= heldKeys;
		Display.keysPressed |= heldKeys;
		Display.keysLatched |= heldKeys;
	}
	/**
	 * Draws a 42 px high button w wide. The end caps are drawn first, then the repeated top,
	 * bottom and centre tiles are clipped to the button, and the state-dependent caps (38/39 or
	 * 40/41) are drawn over them after the clip is reset. iconIndex >= 0 adds a string box over
	 * the button.
	 */
	public static void drawButton(Graphics g, int x, int y, int w, boolean buttonState, int iconIndex)
	{
		SpriteSheet arrows = Display.spriteSheets[16];
		short sideTile = arrows.frameWidths[28];
		int centerRepeats = (w + (arrows.frameWidths[33] << 1)) / sideTile;
		int tileX = x;
		arrows.draw(g, 33, x, y + 21, 0);
		arrows.draw(g, 34, x + w, y + 21, 0);
		g.setClip(x, y, w, 42);

		for (int cIndex = 0; cIndex < centerRepeats + 1; cIndex++)
		{
			arrows.draw(g, 28, tileX, y, 0);
			arrows.draw(g, 29, tileX, y + 42, 0);
			arrows.draw(g, buttonState ? 31 : 32, tileX, y + 21, 0);
			tileX += sideTile;
		}
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);

		// Draw end tiles on top
		arrows.draw(g, buttonState ? 38 : 40, x, y + 21, 0);
		arrows.draw(g, buttonState ? 39 : 41, x + w, y + 21, 0);

		// Draw icon if available
		if (iconIndex >= 0) Display.drawStringBox(g, iconIndex, x, y, w, 42, 0, 3);
	}

	/**
	 * Like drawButton, with its height and tile counts taken from sheet 16 frame sizes while
	 * drawing from sprites; flag picks the selected frames.
	 */
	private static void drawTab(Graphics g, int x, int y, int w, boolean flag)
	{
		final SpriteSheet buttons = Display.spriteSheets[16];
		short sideTile = buttons.frameWidths[28];
		short tileHeight = buttons.frameHeights[24];
		int centerRepeats = (w + (buttons.frameWidths[24] << 1)) / sideTile;
		int tileX = x;
		sprites.draw(g, flag ? 24 : 25, x, y + tileHeight / 2, 0);
		sprites.draw(g, flag ? 26 : 27, x + w, y + tileHeight / 2, 0);
		g.setClip(x, y, w, tileHeight);
		for (int cIndex = 0; cIndex < centerRepeats + 1; cIndex++)
		{
			sprites.draw(g, 28, tileX, y, 0);
			sprites.draw(g, 29, tileX, y + tileHeight, 0);
			sprites.draw(g, flag ? 31 : 32, tileX, y + tileHeight / 2, 0);
			tileX += sideTile;
		}
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		sprites.draw(g, flag ? 38 : 40, x, y + tileHeight / 2, 0);
		sprites.draw(g, flag ? 39 : 41, x + w, y + tileHeight / 2, 0);
	}

	/**
	 * Places the shared arrow buttons at both ends of a button, at mid-height, and paints them;
	 * painting clears the pending repaint flag.
	 */
	public static void drawSelectionArrows(Graphics g, int x, int y, int w, int h)
	{
		leftArrow.setPosition(x, y + h / 2);
		leftArrow.paint(g);
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		rightArrow.setPosition(x + w, y + h / 2);
		rightArrow.paint(g);
		if (repaintMenu)
		{
			repaintMenu = false;
		}
	}

	/**
	 * Places the arrow hit boxes off screen at -52 when every row fits. Layout 2 boxes end at the
	 * left arrow x and start at the right arrow x; layout 3 boxes reach 22 px past each arrow
	 * toward the label. Scroll-arrow boxes sit in the right column beside the first and last rows,
	 * and otherwise they are centred on the arrows at the top and bottom of the menu.
	 */
	private void placeArrowHitBoxes()
	{
		if (visibleRows >= rowCount)
		{
			leftArrowLeft = -52;
			arrowTop = -52;
			rightArrowLeft = -52;
			arrowBottom = -52;
			return;
		}
		if (isTouchLayout())
		{
			if (layoutType == 2)
			{
				leftArrowLeft = leftArrowX - arrowCellSize + arrowCellSize / 2 - 26;
				rightArrowLeft = rightArrowX - arrowCellSize / 2 + 26;
			}
			else
			{
				leftArrowLeft = leftArrowX - arrowCellSize + arrowCellSize / 2 - 4;
				rightArrowLeft = rightArrowX - arrowCellSize / 2 + 4;
			}
			arrowTop = leftArrowY;
			arrowBottom = rightArrowY;
			return;
		}
		if (hasScrollArrows)
		{
			leftArrowLeft = originX + width - leftMargin - arrowCellSize;
			arrowTop = originY + contentTop;
			rightArrowLeft = leftArrowLeft;
			arrowBottom = originY + contentTop + (visibleRows - 1) * (cellHeight + rowGap);
			return;
		}
		leftArrowLeft = leftArrowX - arrowCellSize / 2;
		arrowTop = originY;
		rightArrowLeft = rightArrowX - arrowCellSize / 2;
		arrowBottom = originY + height - arrowCellSize;
	}

	/**
	 * Makes only the menu at the given index active; an index outside the menus deactivates all of
	 * them.
	 */
	public static void focusMenu(int focused)
	{
		for (int i = 0; i < Display.menuCount; i++)
			Display.menus[i].active = focused == i;
	}
}
