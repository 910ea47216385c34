/*
 * Runs a menu of many screens on a MIDP canvas. start picks the first screen from a mode.
 * setScreen builds one screen's rows and pixel layout from the static tables at the end. paint
 * draws the screen, and handleInput moves the selection, scrolls, runs softkey actions and routes
 * between screens. All state is static and shared, so setScreen must run for a screen before paint
 * or handleInput use it, and paint redraws only the parts chosen by bits in redrawFlags. Login
 * name, password and option flags go to record 1, and score data to record 2, of a record store
 * opened through GameCanvas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Holds no instance state; every member is static.
 */
public final class MenuScreen
{
	/**
	 * Set by start once a screen is built and cleared by resetSession when the menu is left.
	 */
	public static boolean screenActive = false;
	
	static int menuState = 0;
	
	/**
	 * Whether each softkey has a label; set at the end of setScreen by testing the softkey id
	 * against 154, the id this class treats as an empty entry throughout.
	 */
	private static boolean leftOptionEnabled = false, rightOptionEnabled = false;
	/**
	 * drawY is the running y while layout 3 and 4 rows are measured or drawn; lineHeight and
	 * extraLineHeight are the heights of a row's first and second text block, set by fitsRow or
	 * fitsNextRow just before they are read.
	 */
	private static int drawY = 0, lineHeight = 0, extraLineHeight = 0;
	
	/**
	 * toggleEnabled is flipped on the row with id 1466, stored as the first byte of record 1, and
	 * makes start in mode 0 log in with the stored name at once; launchedFromSaved records that
	 * this happened so handleBack restarts at screen 3 instead of popping history.
	 */
	private static boolean toggleEnabled = false, launchedFromSaved = false;
	
	static String statusText = null;
	static int focusIndex = -1, maxItems = 10;
	
	/**
	 * 0, 1 or 2 as passed to start; it decides the first screen and where back and several actions
	 * lead.
	 */
	public static int entryMode;
	
	/**
	 * Rows of the current score tab; row 0 is never drawn because drawRow reads index row plus
	 * one.
	 */
	private static String[][] menuItems = null;
	/**
	 * labelWidth is the pixel width of the first score table column, measured from the sample text
	 * in start; tabIndex selects one of five score tabs and wraps between 0 and 4.
	 */
	static int labelWidth = 0, tabIndex = 0;
	
	/**
	 * Positions of the up and down scroll arrows, set by layoutIndicators.
	 */
	static int cursorX = 0, cursorY = 0, indicatorX = 0, indicatorY = 0;
	/**
	 * Positions of the left and right arrow icons, drawn beside the 1466 row in layout 0 and
	 * beside the title for tab switching in layout 4.
	 */
	static int leftIconX = 0, leftIconY = 0, rightIconX = 0, rightIconY = 0;
	/**
	 * Softkey label centres returned by drawLabelBox, and the one width both label boxes share.
	 */
	private static int leftSoftkeyX, rightSoftkeyX, softkeyWidth;
	/**
	 * Bit masks choosing what paint redraws; each test passes only when all bits of its mask are
	 * set, so 255 redraws everything, 127 the title bar and below, 63 the body and softkeys, 15
	 * the band between the scroll arrows, 3 the selected row and its neighbours, and 2 only the
	 * selected row.
	 */
	public static int redrawFlags = 0;
	/**
	 * Set when a wait screen gives up after 60 seconds or back is pressed during a load.
	 */
	public static boolean timedOut;
	/**
	 * Time the current wait screen began, or 0 while no wait is being timed.
	 */
	private static long startTime = 0;
	/**
	 * True while a load is being cancelled or waited on; volatile makes each write visible to
	 * other threads.
	 */
	public static volatile boolean busy = false;
    	  
    /**
     * Opens the menu in one of three modes: 0 goes to screen 3, or with the toggle on and a stored
     * name logs in at once on wait screen 11; 1 goes to screen 2; 2 needs a session and loaded
     * progress and goes to screen 13. The early returns for mode 2 leave repaintPending set but
     * the menu inactive.
     */
    static void start(int mode)
	{
		if (!GameCanvas.canvasReady)
			return;
		
		GameCanvas.repaintPending = true;
		
		if (mode == 2 && !GameCanvas.hasSession)
			return;
		
		if (mode == 2 && !GameCanvas.progressLoaded)
			return;			
		
		// A fresh 12-entry history is made on every start, so no back path survives between menu
		// sessions; each entry holds screen, selected row and first visible row.
		historyStack = new int[12][3];
		
		GameCanvas.setFontSize(0);
		GameCanvas.setFontStyle(0);
			
		// Landscape canvases count as small screens and get a tighter header gap.
		smallScreen = (GameCanvas.canvasHeight < GameCanvas.canvasWidth);
		
		historyTop = -1;
		labelWidth = GameCanvas.measureText("200.");
		
		MenuScreen.entryMode = mode;
		tabIndex = 0;
		
		if (entryMode != 2)
			GameCanvas.playSound(440);
		
		GameCanvas.playSound(14);
		
		switch (MenuScreen.entryMode)
		{
			case 0:
			{
				// Auto login needs both the toggle and a non-empty stored name; the game is
				// started after screen 11 is set, so the wait handling for screen 11 in
				// handleInput is already in place when loading begins.
				if (toggleEnabled && playerName != null && playerName.compareTo("") != 0)
				{
					launchedFromSaved = true;
					
					App.startRequested = true;
					
					setScreen(11);
					
					GameCanvas.startGame(playerName, passwordText);
				}
				else
				{
					launchedFromSaved = false;
					setScreen(3);
				}
				break;
			}
			case 1:
			{
				setScreen(2);
				break;
			}
			case 2:
			{
				setScreen(13);
				GameCanvas.resetGame();
				break;
			}
		}
		
		screenActive = true;
		
		// Label 16 shows the toggle state, the same update handleInput makes when the toggle row
		// changes.
		GameCanvas.setLabel(16, (toggleEnabled) ? 129 : 130);
		
		// Full repaint, because the background, header sprite and player name are drawn only under
		// mask 255.
		redrawFlags |= 255;
	}

	/**
	 * Rebuilds everything for one screen: text input setup, the row id list from screenDefs
	 * filtered by session state, the layout mode, the vertical pixel layout, the scroll window and
	 * the arrow positions. Selection and scroll are reset to the top, so callers that restore a
	 * position, like popHistory2, must set them afterwards.
	 */
	private static final void setScreen(int screen)
    {
		screenState = screen;
		
		selectedRow = 0;
		firstRow = 0;
		redrawFlags |= 127;
		
		switch (screenState)
		{
			// Text entry screens preload their field and put the caret on its last character; an
			// empty field leaves TextInput.text as setInputMode left it.
			case 5: {
				TextInput.setInputMode(16, 1);
				
				if (playerName != null && playerName.compareTo("") != 0)
					TextInput.text = playerName;
				
				if (TextInput.text != null && TextInput.text.compareTo("") != 0)
				{
					TextInput.caret = TextInput.text.length() - 1;
					TextInput.caretChar = TextInput.charIndex(TextInput.text.charAt(TextInput.caret));
					TextInput.refresh();
				}
				
				break;
			}
			case 6: {
				TextInput.setInputMode(30, 2);
				
				// Password entry prefers the typed value and falls back to the stored password.
				if (passwordText != null && passwordText.compareTo("") != 0)
					TextInput.text = passwordText;
				else if (GameCanvas.savedPassword != null && GameCanvas.savedPassword.compareTo("") != 0)
					TextInput.text = GameCanvas.savedPassword;
				
				if (TextInput.text != null && TextInput.text.compareTo("") != 0)
				{
					TextInput.caret = TextInput.text.length() - 1;
					TextInput.caretChar = TextInput.charIndex(TextInput.text.charAt(TextInput.caret));
					TextInput.refresh();
				}
				
				break;
			}
			case 8: {				
				TextInput.setInputMode(256, 3);
				
				if (confirmText != null && confirmText.compareTo("") != 0)
					TextInput.text = confirmText;
				
				if (TextInput.text != null && TextInput.text.compareTo("") != 0)
				{
					TextInput.caret = TextInput.text.length() - 1;
					TextInput.caretChar = TextInput.charIndex(TextInput.text.charAt(TextInput.caret));
					TextInput.refresh();
				}
				
				break;
			}
			case 14: {
				TextInput.setInputMode(16, 1);
				
				if (codeText != null && codeText.compareTo("") != 0)
				{
					TextInput.text = codeText;
					
					TextInput.caret = TextInput.text.length() - 1;
					TextInput.caretChar = TextInput.charIndex(TextInput.text.charAt(TextInput.caret));
					TextInput.refresh();
				}
				break;
			}
		}

		
		// A screenDefs row is a count, a title, count minus one row ids, then two softkey ids.
		// Example: {2, 1456, 154, 154, 136} gives rowCount 1, rowIds {1456, 154, 154, 136}, left
		// softkey 154 and right softkey 136.
		int defCount = screenDefs[screenState][0];
		
		rowCount = defCount - 1;
        
        // Two slots beyond title and rows hold the softkey ids; rowSubIds gets one action per row.
        rowIds = new int[defCount + 2];
        rowSubIds = new int[defCount - 1];
        
		// Next free slot in rowIds; it advances only for shown entries, so hidden rows close up
		// and the softkeys still end at rowCount + 1 and rowCount + 2.
		int subRowI = 1;
		
		rowIds[0] = screenDefs[screenState][1];
		
		// rows that depend on the session state are dropped from the list
		for (int defIndex = 2; defIndex < defCount + 3; defIndex++)
		{
			boolean show = true;
			
			// Id 1481 is dropped when a session exists, 1465 when a name is stored, and 1459 and
			// 1482 when no session exists.
			switch (screenDefs[screenState][defIndex])
			{	
				case 1481:
				{
					if (GameCanvas.hasSession == true)
						show = false;
					
					break;
				}
				case 1465:
				{
					if (GameCanvas.savedName != null && GameCanvas.savedName.compareTo("") != 0)
						show = false;
					
					break;
				}
				case 1459:
				case 1482:
				{
					if (!GameCanvas.hasSession)
						show = false;
					
					break;
				}
				default:
				{
					break;
				}
			}
			
			if (show)
			{
				rowIds[subRowI] = screenDefs[screenState][defIndex];
				
				// Only row entries, not the two softkeys, get an action, and it is looked up by
				// table position so it stays paired with its row after earlier rows are dropped.
				if (defIndex < defCount + 1)
					rowSubIds[subRowI - 1] = screenActions[screenState][defIndex - 2];
				
				subRowI++;
			}
			else
			{
				rowCount--;
			}
		}
        
        // Layout 0 is a selectable list, 1 a scrolling text page, 2 text entry, 3 the option list
        // with icons, 4 the score table.
        layoutMode = screenLayouts[screenState];
        imageData = null;
        
        // A text page shows its first row id as its body text.
        if (layoutMode == 1)
        {
        	imageData = GameCanvas.loadImage(rowIds[1]);
        }
        
		switch (screenState)
		{
			case 9: {
				// The code field defaults to the typed name when there is one, else the stored
				// name.
				if (codeText == null || codeText.compareTo("") == 0)
				{
					if (GameCanvas.savedName != null && GameCanvas.savedName.compareTo("") != 0)
					{
						codeText = GameCanvas.savedName;
					}
					if (playerName != null && playerName.compareTo("") != 0)
					{
						codeText = playerName;
					}
				}
				break;
			}
			case 5: {
				// With a stored name the name entry screen becomes a text page showing that name,
				// and its left softkey is set to 154, which makes handleInput skip left softkey
				// actions.
				if (GameCanvas.savedName != null && GameCanvas.savedName.compareTo("") != 0)
				{
					layoutMode = 1;
					imageData = GameCanvas.loadText(GameCanvas.savedName);
					rowIds[rowCount + 1] = 154;
				}
				break;
			}
			case 11:
			case 13:
			case 23:
			case 24: {
				imageData = GameCanvas.loadText("");
				break;
			}
			case 1: {
				// The score table takes rows from the current tab's category and keeps only the
				// title and two softkeys of screenDefs row 1. Rows are counted up to the first
				// null first column, with at least one, and row 0 is not a data row. Example: 4
				// filled rows give itemCount 4, rowCount 3 and rowIds of length 6, softkeys at 4
				// and 5.
				menuItems = (String[][]) GameCanvas.categories.elementAt(tabIndex);
				rowIds = null;
				rowSubIds = null;
				
				int itemCount = 0;
				
				if (menuItems != null)
				{
					for (int i = 0; i < menuItems.length && menuItems[i][0] != null; i++)
					{
						itemCount++;
					}
				}

				if (itemCount == 0)
					itemCount = 1;

				rowIds = new int[itemCount + 2];
		        rowSubIds = new int[itemCount - 1];
		        rowCount = itemCount - 1;

				rowIds[0] = GameCanvas.categoryIds[tabIndex][0];
				rowIds[itemCount] = screenDefs[1][3];
				rowIds[itemCount + 1] = screenDefs[1][4];
				
				break;
			}
			// Screen 0 ignores its table rows and lists ten fixed entries: row ids 417 to 426 and
			// second-line ids 427 to 436, one for each of the ten optionFlags icons drawn in
			// layout 3.
			case 0: {
				rowIds = null;
				rowSubIds = null;
				rowIds = new int[13];
		        rowSubIds = new int[10];
		        rowCount = 10;
		        
				rowIds[0] = screenDefs[0][1];
				rowIds[11] = screenDefs[0][3];
				rowIds[12] = screenDefs[0][4];
		        
				for (int i = 1; i < 11; i++)
				{
					rowIds[i] = 416 + i;
					rowSubIds[i - 1] = 426 + i;
				}
				
				break;
			}
		}
		
		leftSoftkeyId = rowIds[rowCount + 1];
		rightSoftkeyId = rowIds[rowCount + 2];
		smallScreen = (GameCanvas.canvasHeight < GameCanvas.canvasWidth);
		
		GameCanvas.setFontSize(0);
		GameCanvas.setFontStyle(0);
		
		// Header height is the frame 0 height of sprite 14 plus 3 on small screens or 9 otherwise;
		// content ends above the softkey bar height plus a 3 pixel border.
		headerHeight = (smallScreen) ? (3 + GameCanvas.sprites[14].extentY[0]) : (9 + GameCanvas.sprites[14].extentY[0]);
		contentHeight = (GameCanvas.canvasHeight - GameCanvas.sprites[14].extentY[18] - 3) - headerHeight;
		previewHeight = 0;
		
		// Title 154 means no title, leaving previewHeight 0 so paint draws no title area.
		if (rowIds[0] != 154)
		{
			int row = rowIds[0];
			
			GameCanvas.setFontSize(0);
			GameCanvas.setFontStyle(0);
			
			int result = 0, previewRows = 0;
			short imgHeight = GameCanvas.sprites[14].extentY[9];

			if (row != 154)
				previewRows = GameCanvas.measureRow(row, GameCanvas.canvasWidth);
			
			switch (layoutMode)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				default: {
					// charWidth serves as the line height throughout; the title area is as tall as
					// its wrapped lines but never lower than the title bar sprite, and in the
					// score table never lower than the tab arrow sprite.
					result += (previewRows * GameCanvas.charWidth);
					if (result < imgHeight)
						result = imgHeight;
						
					break;
				}
				case 4: {
					result += (previewRows * GameCanvas.charWidth);
					if (result < imgHeight)
						result = imgHeight;
						
					if (result < GameCanvas.sprites[14].extentY[4])
						result = GameCanvas.sprites[14].getFrameHeight(4);
						
					break;
				}
			}
			
			previewHeight = result;
		}

		// The list fills what remains of the content below the title.
		listHeight = contentHeight - previewHeight;
		listTop = headerHeight + previewHeight;
		
		int minRowHeight = 0;
		
		// Layout 0 rows are as tall as the selection bar sprite plus 3; layouts 1 and 2 use the
		// whole list as one row; layouts 3 and 4 keep the old value until their own case below
		// overwrites it.
		switch (layoutMode)
		{
			case 0: {
				minRowHeight = 3 + GameCanvas.sprites[14].getFrameHeight(15);
				break;
			}
			case 1:
			case 2: {
				minRowHeight = listHeight;
				break;
			}
			case 3:
			case 4:
			default: {
				minRowHeight = rowHeight;
				break;
			}
		}
		
		rowHeight = minRowHeight;
		int visibleHeight = minRowHeight;
		
		switch (layoutMode)
		{	
			case 1: {	
				visibleRows = 1;
				visibleHeight = rowHeight;
				
				break;
			}
			case 0: {	
				// Fit as many rows as the content allows; when they overflow or rows remain
				// hidden, shrink the list by the arrow margins and drop rows until rows plus 3
				// pixel gaps fit. Example: rowHeight 20, 6 rows, list 100 high, margin 8: 5 rows
				// need 112, the list becomes 87, then 4 rows need 89 and 3 rows need 66, which
				// fits.
				visibleRows = contentHeight / rowHeight;
				if (visibleRows >= rowCount)
					visibleRows = rowCount;
					
				visibleHeight = rowHeight + (3 + rowHeight) * (visibleRows - 1);
				if (visibleHeight > listHeight || visibleRows < rowCount)
				{
					listHeight -= getMarginWidth() * 2 - 3;
					listTop += getMarginWidth() + 3;
				}
				
				while (visibleRows > 1 && visibleHeight > listHeight)
				{
					visibleRows--;
					visibleHeight -= rowHeight + 3;
				}
				break;
			}
			case 2: {
				TextInput.refresh();
				break;
			}
			case 3:
			case 4: {
				// Layouts 3 and 4 start below the up arrow margin and end 9 pixels plus a margin
				// above the canvas bottom; the whole area is one tall row that updateScroll fills
				// with as many entries as fit.
				listTop += getMarginWidth() + 3;
				listHeight = GameCanvas.canvasHeight - listTop - 9 - getMarginWidth();
				rowHeight = listHeight;
				visibleHeight = rowHeight;
				
				break;
			}
		}
		
		// listX is the y where rows start, centring the used height inside the list area; the
		// shift binds looser than the minus, so the whole difference is halved.
		listX = listTop + (listHeight - visibleHeight >> 1);
		
		switch (layoutMode)
		{
			case 1: {
				// Row widths leave side borders of 12 pixels for text pages, 6 for text entry and
				// 21 for the option list and score table; layout 0 leaves the value unchanged.
				itemWidth = GameCanvas.canvasWidth - 4 * 3;
				break;
			}
			case 2: {
				itemWidth = GameCanvas.canvasWidth - 2 * 3;
				break;
			}
			case 3:
			case 4: {
				itemWidth = GameCanvas.canvasWidth - 3 * 7;
				break;
			}
		}
		
		scrollOffset = 0;
		maxScroll = 0;
		switch (layoutMode)
		{
			case 1: {
				
				// If the text has more lines than fit, the page shrinks by a margin at top and
				// bottom to make room for the arrows. maxScroll is how many lines the text can
				// move, zero or below when it all fits. Example: 12 lines with 7 visible after
				// shrinking give maxScroll 5.
				int visibleRows1 = visibleHeight / GameCanvas.charWidth;
				int textRows = GameCanvas.measureImage(imageData, itemWidth);
				
				if (textRows > visibleRows1)
				{
					listX += getSideGap();
					rowHeight = visibleHeight - (getSideGap() << 1);
					listHeight = rowHeight;
					visibleRows1 = rowHeight / GameCanvas.charWidth;
				}
				
				maxScroll = textRows - visibleRows1;
			}
			default:
			{
				break;
			}
			case 4: {
				
				GameCanvas.setFontSize(0);
				GameCanvas.setFontStyle(0);
				
				// Columns split the width left after a 3 pixel border evenly; with no columns the
				// single value column takes that whole width. Example: itemWidth 150 and 3 columns
				// give columnWidth 49.
				if (GameCanvas.columnCounts[tabIndex] > 0)
					columnWidth = (itemWidth - 3) / GameCanvas.columnCounts[tabIndex];
				else
					columnWidth = itemWidth - 1 * 3;
				
				// Column headers take space from the top of the list, so rows start lower in a
				// shorter area.
				descriptionHeight = computeDescriptionHeight();
				rowHeight = visibleHeight - descriptionHeight;
				listX += descriptionHeight;
				
				break;
			}
		}

		// updateScroll needs the final listX and rowHeight, and layoutIndicators the final header
		// and title heights, so both run last.
		updateScroll();
		
		layoutIndicators();
		
		leftOptionEnabled = (leftSoftkeyId != 154);
		rightOptionEnabled = (rightSoftkeyId != 154);
    }

	/**
	 * Draws the current screen in layers chosen by redrawFlags: background and header, title bar,
	 * body, title text, rows, arrows and softkeys. It does nothing when no bit is set, and it
	 * reads the fields setScreen computed for the current screen.
	 */
	static void paint(final Graphics g)
    {
		if (redrawFlags == 0)
			return;
		
		// Mask 255 clears the whole canvas and draws the header sprite at the top right; mask 63
		// on its own clears only the 3 pixel strip at the bottom.
		if ((redrawFlags & 255) == 255)
		{
			g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			g.setColor(0xB4B4B4);
			g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			
			GameCanvas.sprites[14].draw(g, 0, GameCanvas.canvasWidth - 3, smallScreen ? 1 : 3, 0);
		}
		else if ((redrawFlags & 63) == 63)
		{
			g.setClip(0, GameCanvas.canvasHeight - 3, GameCanvas.canvasWidth, 3);
			g.setColor(0xB4B4B4);
			g.fillRect(0, GameCanvas.canvasHeight - 3, GameCanvas.canvasWidth, 3);
		}
		
		// Top of the title bar: header sprite height plus the same 3 or 9 pixel gap setScreen
		// uses.
		final int topOffset = GameCanvas.sprites[14].getFrameHeight(0) + (smallScreen ? 3 : 9);
		final int barHeight = GameCanvas.sprites[14].getFrameHeight(9);
		
		if ((redrawFlags & 127) == 127)
		{
			final int tileW = GameCanvas.sprites[14].getStepWidth(9);
			final int endW = GameCanvas.sprites[14].getStepWidth(7);
			
			g.setClip(3, topOffset, GameCanvas.canvasWidth - 3 * 2, barHeight);
			GameCanvas.sprites[14].draw(g, 7, 3, topOffset, 0);
			
			// The title bar is a left end, whole middle tiles and a right end; when the width is
			// not a multiple of the tile, one more tile is drawn against the right end,
			// overlapping its neighbour. Example: 100 pixels between the ends and a 12 pixel tile
			// give 6 tiles with 8 pixels left, which the extra tile covers.
			final int tiles = (GameCanvas.canvasWidth - 3 * 2 - (endW << 1)) / tileW;
			final int leftMargin = 3 + endW;
			
			for (int i = 0; i < tiles; i++)
			{
				GameCanvas.sprites[14].draw(g, 9, leftMargin + tileW * i, topOffset, 0);
			}
			
			if ((GameCanvas.canvasWidth - 3 * 2 - (endW << 1)) % tileW != 0)
				GameCanvas.sprites[14].draw(g, 9, GameCanvas.canvasWidth - 3 - endW - tileW, topOffset, 0);
			
			GameCanvas.sprites[14].draw(g, 8, GameCanvas.canvasWidth - 3, topOffset, 0);
		}

		final int bodyTop = topOffset + barHeight;
		
		// The body is a dark fill with a footer of two corner sprites and a filled middle, plus a
		// line along its bottom; the clip is widened to the whole canvas before that line and
		// stays so for the rest of paint.
		if ((redrawFlags & 63) == 63)
		{
			g.setClip(3, bodyTop, GameCanvas.canvasWidth - 3 * 2, GameCanvas.canvasHeight - 3 - bodyTop);
			g.setColor(0x3E3E3E);
			
			final int footerH = GameCanvas.sprites[14].getFrameHeight(23);
			final int footerW = GameCanvas.sprites[14].getStepWidth(23);
			final int bodyH = GameCanvas.canvasHeight - 3 - bodyTop - footerH;
			
			g.fillRect(3, bodyTop, GameCanvas.canvasWidth - 3 * 2, bodyH);
			
			GameCanvas.sprites[14].draw(g, 23, 3, bodyTop + bodyH, 0);
			GameCanvas.sprites[14].draw(g, 24, GameCanvas.canvasWidth - 3, bodyTop + bodyH, 0);
			
			g.fillRect(3 + footerW, bodyTop + bodyH, GameCanvas.canvasWidth - 3 * 2 - (footerW << 1), footerH);
			
			g.setColor(0x232325);
			g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			g.drawLine(3 + footerW, bodyTop + bodyH + footerH - 1, GameCanvas.canvasWidth - 3 - footerW, bodyTop + bodyH + footerH - 1);
		}
		else if ((redrawFlags & 15) == 15)
		{
			g.setClip(3, bodyTop, GameCanvas.canvasWidth - 3 * 2, GameCanvas.canvasHeight - 3 - bodyTop);
			g.setColor(0x3E3E3E);
			
			final int sideH = GameCanvas.sprites[14].getFrameHeight(5);
			g.fillRect(3, cursorY - sideH, 
					GameCanvas.canvasWidth - 3 * 2, indicatorY - cursorY + (sideH << 1));
		}
		
		if ((redrawFlags & 255) == 255)
		{
			GameCanvas.setFontSize(0);
			GameCanvas.setFontStyle(0);
			
			// The header shows the player name while a session exists, else text id 1572.
			if (GameCanvas.hasSession)
				GameCanvas.drawText(g, GameCanvas.loadText(playerName), 3, topOffset - 1, 36);
			else
				GameCanvas.drawText(g, 1572, 3, topOffset - 1, 36);
		}
		
		if (previewHeight > 0)
		{
			final int titleId = rowIds[0];
			
			GameCanvas.setFontSize(0);
			GameCanvas.setFontStyle(0);
			
			// Title text is drawn only under mask 127; score table column headers need mask 63 and
			// a non-zero header height.
			switch (layoutMode)
			{
				case 0:
				case 1:
				case 2:
				case 3: {
					if ((redrawFlags & 127) == 127)
						GameCanvas.drawText(g, titleId, 0, headerHeight, GameCanvas.canvasWidth, previewHeight, 0, 3);
					break;
				}
				case 4: {
					if ((redrawFlags & 127) == 127)
						GameCanvas.drawText(g, titleId, 0, headerHeight, GameCanvas.canvasWidth, previewHeight, 0, 3);
					
					// column headers of the score table
					if ((redrawFlags & 63) == 63 && descriptionHeight > 0)
					{
						GameCanvas.setFontSize(0);
						GameCanvas.setFontStyle(1);
						
						// Headers start at the left edge of the centred row width and step by
						// columnWidth, reading ids 1 onward of the tab's category ids.
						int columnX = (GameCanvas.canvasWidth - itemWidth >> 1);
						
						for (int col = 1; col <= GameCanvas.columnCounts[tabIndex]; col++)
						{
							GameCanvas.drawText(g, GameCanvas.categoryIds[tabIndex][col], columnX, listTop, columnWidth, descriptionHeight, 0, 10);
							columnX += columnWidth;
						}
					}
					break;
				}
			}
		}

		int x = (GameCanvas.canvasWidth - itemWidth >> 1);
		
		// Only rows in the visible window are visited; lastRow comes from updateScroll.
		for (int visibleRow = firstRow; visibleRow <= lastRow; visibleRow++)
		{
            switch (layoutMode)
            {
	            case 0: {
	            	// A row is redrawn if it is the selection under mask 2, lies within one row of
	            	// the selection under mask 3, or the whole body is redrawn under mask 63; mask
	            	// 3 thus also repaints the row the selection just left.
	            	if (((redrawFlags & 2) == 2 && selectedRow == visibleRow) || ((redrawFlags & 3) == 3 && (selectedRow - visibleRow > 0 ? selectedRow - visibleRow : -(selectedRow - visibleRow)) < 2) || (redrawFlags & 63) == 63)
					{
						// Rows step down from listX by their height plus a 3 pixel gap.
						final int rowTop = listX + (visibleRow - firstRow) * (3 + rowHeight);
						
						if (selectedRow == visibleRow)
						{
							if ((redrawFlags & 2) == 2)
							{
								drawScrollBar(g, rowTop + rowHeight / 2, GameCanvas.canvasWidth - 18, true);
								
								// The selected 1466 row gets left and right arrows, matching the
								// keys handleInput accepts to flip toggleEnabled.
								if (rowIds[visibleRow + 1] == 1466)
								{
									MenuScreen.leftIconX = 3 * 5 + GameCanvas.sprites[14].getStepWidth(3);
									MenuScreen.leftIconY = rowTop + rowHeight / 2;

									rightIconX = GameCanvas.canvasWidth - GameCanvas.sprites[14].getStepWidth(4) - 15;
									rightIconY = rowTop + rowHeight / 2;
									
									GameCanvas.sprites[14].draw(g, 3, leftIconX, leftIconY, 0);
									GameCanvas.sprites[14].draw(g, 4, rightIconX, rightIconY, 0);
								}
							}
						}
						else
						{
							drawScrollBar(g, rowTop + rowHeight / 2, GameCanvas.canvasWidth - 18, false);
						}
						
						GameCanvas.setFontSize(0);
						GameCanvas.setFontStyle(0);
	
						GameCanvas.drawText(g, rowIds[visibleRow + 1], 0, rowTop, GameCanvas.canvasWidth, rowHeight, 0, 3);
					}
	                
	                break;
	            }
	            case 1: {
	            	GameCanvas.setFontSize(0);
	            	GameCanvas.setFontStyle(0);
	            	// Text page: the text is drawn into the single row, passing scrollOffset so
	            	// the up and down keys move it.
	            	GameCanvas.drawText(g, imageData, x, listX, itemWidth, rowHeight, scrollOffset, 3);
	            	break;
	            }
	            case 2: {	
	            	
	            	int textH = TextInput.textHeight;
	        		
	                TextInput.paintText(g, listX + (rowHeight - textH >> 1));
	                
	            	break;
	            }
	            case 3: {
	            	// drawY restarts at listX with the first visible row and runs down through the
	            	// rows, so rows must be drawn in order.
	            	if (visibleRow == firstRow)
	            		drawY = listX;
	
					// Options whose flag is set show their own icon frame; others show frame 10.
					final int menuIndex = GameCanvas.optionFlags[visibleRow] ? visibleRow : 10;
	
					int w = GameCanvas.sprites[440].getStepWidth(menuIndex);
					int h = GameCanvas.sprites[440].getFrameHeight(menuIndex);
	
					// Called for its side effect of setting lineHeight and extraLineHeight for
					// this row; the result is not needed because updateScroll already limited
					// lastRow to rows that fit.
					fitsRow(visibleRow);
	
					// A row with second-line text is as tall as both text blocks; one without is
					// as tall as the larger of icon and title.
					int rowHeightAdj = rowSubIds[visibleRow] > 0 ? lineHeight + extraLineHeight : h >= lineHeight ? h : lineHeight;
					
					g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
					
					drawFrame(g, 9, drawY, GameCanvas.canvasWidth - 9 * 2, rowHeightAdj + 3);
					
					drawY++;
					
					GameCanvas.sprites[440].draw(g, menuIndex, x, drawY, 0);
					
					int subX = x + (w + 3);
					int textWidth = itemWidth - w - 3;

					GameCanvas.setFontSize(0);
					GameCanvas.setFontStyle(1);
					GameCanvas.drawText(g, rowIds[visibleRow + 1], subX, drawY, textWidth, lineHeight, 0, 6);
					
					drawY += lineHeight;
					
					if (rowSubIds[visibleRow] > 0)
					{
						GameCanvas.setFontSize(0);
						GameCanvas.setFontStyle(0);
						GameCanvas.drawText(g, rowSubIds[visibleRow], subX, drawY, textWidth, extraLineHeight, 0, 6);
						
						drawY += extraLineHeight;
					}
					else
					{
						// Without second-line text, the title height is replaced by the larger of
						// title and icon height so the next row clears the icon.
						drawY -= lineHeight;
						drawY += (h >= lineHeight ? h : lineHeight);
					}
					
					drawY += 4;
					
	            	break;
	            }
	            case 4: {
	            	
	            	drawRow(g, visibleRow, x);
	            	
	            	break;
	            }
            }
		}
		
		// Arrows appear only when updateScroll found rows or text lines beyond the window.
		if (canScrollUp)
			GameCanvas.sprites[14].draw(g, 2, cursorX, cursorY, 0);
		if (canScrollDown)
			GameCanvas.sprites[14].draw(g, 1, indicatorX, indicatorY, 0);
		
		// The score table's tab arrows sit beside the title and are redrawn with it.
		if (layoutMode == 4 && (redrawFlags & 127) == 127)
		{
			GameCanvas.sprites[14].draw(g, 3, leftIconX, leftIconY, 0);
			GameCanvas.sprites[14].draw(g, 4, rightIconX, rightIconY, 0);
		}
		if ((redrawFlags & 63) == 63)
		{
			GameCanvas.setFontSize(0);
			GameCanvas.setFontStyle(0);
			
			int w1 = 0, w2 = 0;
			
			if (leftOptionEnabled)
				w1 = GameCanvas.measureSoftkey(leftSoftkeyId);
				
			if (rightOptionEnabled)
				w2 = GameCanvas.measureSoftkey(rightSoftkeyId);
			
			// Both label boxes use the wider label width so the two softkeys match in size.
			softkeyWidth = (w1 < w2) ? w2 : w1;
			
	    	int h = GameCanvas.sprites[14].getFrameHeight(16);
	    	
			if (leftOptionEnabled)
			{
				leftSoftkeyX = drawLabelBox(g, 3 * 2, GameCanvas.canvasHeight - h, 
						softkeyWidth, true);
				
				// Text is drawn at the centre x returned by drawLabelBox and halfway down the bar.
				GameCanvas.drawText(g, leftSoftkeyId, leftSoftkeyX, GameCanvas.canvasHeight - (h >> 1), 3);
			}
			
			if (rightOptionEnabled)
			{
				rightSoftkeyX = drawLabelBox(g, GameCanvas.canvasWidth - 3 * 2, GameCanvas.canvasHeight - h, 
						softkeyWidth, false);

				GameCanvas.drawText(g, rightSoftkeyId, rightSoftkeyX, GameCanvas.canvasHeight - (h >> 1), 3);
			}
		}		
    }
	
	/**
	 * Draws a horizontal bar from x 9, length pixels wide, centred on centerY, as a start cap,
	 * fill tiles and an end cap; highlighted uses frames 10 to 12, plain 13 to 15. The tile count
	 * rounds up and the last tile sits against the end cap, overlapping its neighbour. Example:
	 * length 100, caps 5, tile 8: 90 / 8 is 11 remainder 2, so 12 tiles, 11 from x 14 and one at x
	 * 96, end cap at 104.
	 */
	private static final void drawScrollBar(final Graphics g, final int centerY, final int length, final boolean highlighted)
	{
		final int startIdx, endIdx, fillIdx;
		
		if (highlighted)
		{
			startIdx = 10;
			endIdx = 11;
			fillIdx = 12;
		}
		else
		{
			startIdx = 13;
			endIdx = 14;
			fillIdx = 15;
		}
		
		final int fillHeight = GameCanvas.sprites[14].extentY[fillIdx];
		final int fillWidth = GameCanvas.sprites[14].extentX[fillIdx];
		final int capWidth = GameCanvas.sprites[14].extentX[startIdx];
		final int barY = centerY - fillHeight / 2;
		
		int fillCount = (length - (capWidth << 1)) / fillWidth;
		
		if ((length - (capWidth << 1)) % fillWidth != 0)
			fillCount += 1;
		
		GameCanvas.sprites[14].draw(g, startIdx, 9, barY, 0);
		
		int offsetX = capWidth + 9;
		
		for (int i = 0; i < fillCount - 1; i++)
		{
			GameCanvas.sprites[14].draw(g, fillIdx, offsetX, barY, 0);
			offsetX += fillWidth;
		}

		GameCanvas.sprites[14].draw(g, fillIdx, length + 9 - capWidth - fillWidth, barY, 0);
		GameCanvas.sprites[14].draw(g, endIdx, length + 9 - capWidth, barY, 0);
	}

	/**
	 * Draws a black box with corner sprites and grey edges one pixel outside it; each edge runs
	 * between the corners, trimmed by the corner sprites' frame sizes and extents.
	 */
	static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h)
	{
		g.setColor(0);
		g.fillRect(x, y, w, h);
		
		GameCanvas.sprites[14].draw(g, 19, x, y, 0);
		GameCanvas.sprites[14].draw(g, 20, x + w, y, 0);
		GameCanvas.sprites[14].draw(g, 22, x, y + h, 0);
		GameCanvas.sprites[14].draw(g, 21, x + w, y + h, 0);
		
		g.setColor(0xA3A1A4);
		
		int lineStart = x - GameCanvas.sprites[14].frameWidth(19) + GameCanvas.sprites[14].extentX[19];
		int lineEnd = x + w - GameCanvas.sprites[14].frameWidth(20);
		
		g.drawLine(lineStart, y - 1, lineEnd, y - 1);
		g.drawLine(lineStart, y + h, lineEnd, y + h);
		
		lineStart = y - GameCanvas.sprites[14].frameHeight(19) + GameCanvas.sprites[14].extentY[19];
		lineEnd = y + h - GameCanvas.sprites[14].frameHeight(22);
		
		g.drawLine(x - 1, lineStart, x - 1, lineEnd);
		g.drawLine(x + w, lineStart, x + w, lineEnd);
	}

	/**
	 * Index into screenDefs, screenLayouts and screenActions for the shown screen.
	 */
	private static int screenState;
	/**
	 * rowCount rows are listed; selectedRow is the cursor in layout 0; firstRow and lastRow bound
	 * the visible window, both inclusive.
	 */
	private static int rowCount, selectedRow, firstRow, lastRow;
	private static int layoutMode, visibleRows, rowHeight;
	/**
	 * scrollOffset and maxScroll count text lines in layout 1; listX is the y where rows start and
	 * listTop the top of the list area below the title.
	 */
	private static int scrollOffset, maxScroll, listX, listTop;
	private static int headerHeight, contentHeight, listHeight;
	private static int previewHeight, itemWidth;
	/**
	 * Score table: width of one value column and height of the column header band.
	 */
	private static int columnWidth, descriptionHeight;
	private static boolean canScrollUp, canScrollDown;
	private static int leftSoftkeyId, rightSoftkeyId;
	public static boolean smallScreen = false;
	/**
	 * Typed text, kept across screens until stored or cleared; loadSettings fills the first two
	 * from record 1.
	 */
	private static String playerName = "", passwordText = "", confirmText = "", codeText = "";
		
	/**
	 * Measures an option row for layout 3: lineHeight becomes the wrapped bold title height and
	 * extraLineHeight the wrapped second-line height or 0. Returns whether the row, plus a 3 pixel
	 * border, ends above listX + rowHeight when drawn at drawY, using the text height when it
	 * exceeds the icon, else the icon height. Example: drawY 50, two title lines and one second
	 * line of 10, icon 16, list end 100: 50 + 30 + 3 is 83, so it fits.
	 */
	private static final boolean fitsRow(final int row)
	{
		int optionId = GameCanvas.optionFlags[row] ? row : 10;
		
		short w = GameCanvas.sprites[440].extentX[optionId];
		short h = GameCanvas.sprites[440].extentY[optionId];

		int textWidth = itemWidth - w - 3;

		GameCanvas.setFontSize(0);
		GameCanvas.setFontStyle(1);
		
		lineHeight = GameCanvas.measureRow(rowIds[row + 1], textWidth) * GameCanvas.charWidth;
		
		if (rowSubIds[row] > 0)
		{
			GameCanvas.setFontSize(0);
			GameCanvas.setFontStyle(0);
			extraLineHeight = GameCanvas.measureRow(rowSubIds[row], textWidth) * GameCanvas.charWidth;
		}
		else
		{
			extraLineHeight = 0;
		}

		if (h < lineHeight + extraLineHeight)
		{
			if (drawY + lineHeight + extraLineHeight + 3 < listX + rowHeight)
				return true;
			return false;
		}
		if (drawY + h + 3 < listX + rowHeight)
			return true;
		return false;
	}
	
	/**
	 * Draws one score table row at drawY: bold columns 0 and 1 of menuItems[row + 1] joined in the
	 * labelWidth column with column 3 beside them, then on the second line the tab's value columns
	 * from column 4, or column 2 alone when the tab has none. Rows at or past rowCount are
	 * skipped.
	 */
	private static final void drawRow(final Graphics g, final int row, int x)
	{
		if (row >= rowCount)
			return;
		
		if (row == firstRow)
			drawY = listX;
		
		int textWidth = itemWidth - 3;
	
		// Sets lineHeight and extraLineHeight to one line each; the fit result is not needed here.
		fitsNextRow();
		
		int rowHeightAdj = lineHeight + extraLineHeight;
		
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		
		drawFrame(g, 9, drawY, GameCanvas.canvasWidth - 9 * 2, rowHeightAdj + 3);

		drawY++;
		
		GameCanvas.setFontSize(0);
		GameCanvas.setFontStyle(1);
		
		GameCanvas.drawText(g, GameCanvas.loadText(menuItems[row + 1][0] + menuItems[row + 1][1]), x, drawY, labelWidth, lineHeight, 0, 10);
		GameCanvas.drawText(g, GameCanvas.loadText(" " + menuItems[row + 1][3]), x + labelWidth, drawY, textWidth - labelWidth, lineHeight, 0, 6);
		
		drawY += lineHeight;
		
		GameCanvas.setFontSize(0);
		GameCanvas.setFontStyle(0);
		
		String val = "";
		int num = 0;
		if (GameCanvas.columnCounts[tabIndex] > 0)
		{
			for (int i = 0; i < GameCanvas.columnCounts[tabIndex]; i++)
			{
				val = menuItems[row + 1][i + 4];
				// large numbers are shortened to millions or thousands
				try
				{
					// Example: 1234567 becomes 1,2M and 45678 becomes 45,6K, one truncated digit
					// after the comma; a value that is not a number throws, is caught and is shown
					// unchanged.
					num = Integer.parseInt(val);
					
					if (num >= 1000000)
						val = (num / 1000000) + "," + ((num % 1000000) / 100000) + "M";
					else if (num >= 1000)
						val = (num / 1000) + "," + ((num % 1000) / 100) + "K";
					else
						val = "" + num;
				}
				catch (Exception e) {}
				
				GameCanvas.drawText(g, GameCanvas.loadText(val), x, drawY, columnWidth, extraLineHeight, 0, 10);
				
				x += columnWidth;
			}
			
			drawY += extraLineHeight;
		}
		else
		{
			// Without value columns, column 2 alone is shown in the same format across the whole
			// value width.
			val = menuItems[row + 1][2];
			try
			{
				num = Integer.parseInt(val);
				
				if (num >= 1000000)
					val = (num / 1000000) + "," + ((num % 1000000) / 100000) + "M";
				else if (num >= 1000)
					val = (num / 1000) + "," + ((num % 1000) / 100) + "K";
				else
					val = "" + num;
			}
			catch (Exception e) {}
			
			GameCanvas.drawText(g, GameCanvas.loadText(val), x, drawY, columnWidth, extraLineHeight, 0, 10);
			drawY += extraLineHeight;
		}
		
		drawY += 4;
	}
	
	/**
	 * Score table rows are always two single lines, so both heights are one charWidth; returns
	 * whether such a row plus a 3 pixel border still ends above the list bottom at the current
	 * drawY.
	 */
	private static final boolean fitsNextRow()
	{		
		GameCanvas.setFontSize(0);
		GameCanvas.setFontStyle(0);
		lineHeight = GameCanvas.charWidth;
		GameCanvas.setFontSize(0);
		GameCanvas.setFontStyle(0);
		extraLineHeight = GameCanvas.charWidth;

		if (drawY + lineHeight + extraLineHeight + 3 < listX + rowHeight)
			return true;
		return false;
	}

	/**
	 * Up to 12 entries of screen, selectedRow and firstRow; historyTop indexes the newest entry
	 * and is -1 when empty.
	 */
	private static int[][] historyStack;
	
	/**
	 * Processes one frame of input: keys for the current layout, polling of wait screens for a
	 * finished load, then the left softkey action or back. The action is the selected row's
	 * rowSubIds entry, except on screens 15, 10 and 16, which use fixed codes. Any code the switch
	 * below does not name is opened as a screen number.
	 */
	static void handleInput()
	{
		// A pending action is stopped once 500 ms have passed since it began.
		if (GameCanvas.pendingAction && System.currentTimeMillis() - GameCanvas.pendingTime >= 500)
		{
			GameCanvas.stopPending();
			GameCanvas.pendingAction = false;
		}
		
		// Value 4 in keyFlags is cleared on wait screens 11, 13 and 24 and set on every other
		// screen.
		if (screenState == 11 || screenState == 24 || screenState == 13)
		{
			GameCanvas.keyFlags &= -5;
		}
		else
		{
			GameCanvas.keyFlags |= 4;
		}
		
		switch (layoutMode)
		{
			case 0: {
				// The window scrolls only when the selection leaves it; then the whole body is
				// redrawn, else just the selected row and its neighbours. The same down and up key
				// masks serve layouts 1, 3 and 4.
				if (GameCanvas.isKeyPressed(262400L))
				{
					if (selectedRow < rowCount - 1)
					{
						selectedRow++;
						
						int previousFirstRow = firstRow;
						updateScroll();
						
						if (previousFirstRow != firstRow)
						{
							redrawFlags |= 63;
						}
						else
						{
							redrawFlags |= 3;
						}
					}
				}
				else if (GameCanvas.isKeyPressed(131076L))
				{
					if (selectedRow > 0)
					{
						selectedRow--;
						
						int previousFirstRow = firstRow;
						updateScroll();
						
						if (previousFirstRow != firstRow)
						{
							redrawFlags |= 63;
						}
						else
						{
							redrawFlags |= 3;
						}
					}
				}
				else if (rowIds[selectedRow + 1] == 1466)
				{
					// The two keys that switch tabs in layout 4, and the left softkey key, flip
					// the toggle on row 1466; only the selected row is redrawn.
					if (GameCanvas.isKeyPressed(32784L)
						|| GameCanvas.isKeyPressed(65600L)
						|| GameCanvas.isKeyPressed(20512L))
					{
						redrawFlags |= 2;
						
						toggleEnabled = !toggleEnabled;
						GameCanvas.setLabel(16, (toggleEnabled) ? 129 : 130);
					}
				}
				break;
			}
			case 1: {
	
				// Text pages scroll by whole lines between 0 and maxScroll.
				if (GameCanvas.isKeyPressed(262400L))
				{
					if (scrollOffset < maxScroll)
					{
						scrollOffset++;
						
						updateScroll();
						
						redrawFlags |= 127;
					}
				}
				else if (GameCanvas.isKeyPressed(131076L))
				{
					if (scrollOffset > 0)
					{
						scrollOffset--;
						
						updateScroll();
						
						redrawFlags |= 127;
					}
				}
				
				switch (screenState)
				{
					case 13:
					case 24:
					case 11: {
						// Wait screens time the load from their first polled frame; after 60
						// seconds the load is cancelled, but this branch keeps polling until the
						// thread has ended.
						if (startTime == 0)
							startTime = System.currentTimeMillis();
						
						if (System.currentTimeMillis() - startTime > 60 * 1000)
						{
							GameCanvas.keyFlags |= 4;
							
							timedOut = true;
							
							busy = true;
							
							GameCanvas.loadingView.cancel();
						}
						
						redrawFlags |= 255;
						
						// Still loading, or no thread at all: keep waiting and repaint every
						// frame.
						if (GameCanvas.loadThread == null || GameCanvas.loadThread.isAlive())
							break;
						
						startTime = 0;
						
						busy = false;
						
						try
						{
							// The thread has already ended, so join returns at once; clearing it
							// stops the next frame from handling the result again.
							GameCanvas.loadThread.join();
						}
						catch (Exception e) {}
						
						GameCanvas.loadThread = null;
						GameCanvas.keyFlags |= 4;

						// A failed load shows screen 23 with a message: without App.lastError,
						// 1538 for code -2 and 1485 otherwise; code -1 gives 1485; other codes use
						// errorCodeMap, and unknown ones are logged and shown as 1483. Command 6
						// also clears the save.
						if (GameCanvas.errorCode != 0)
						{	
							if (GameCanvas.isCommandPressed(6))
							{
								GameCanvas.clearSave();
							}
							
							setScreen(23);
							
							int messageId = 0;
							
							if (App.lastError == null)
							{
								messageId = GameCanvas.errorCode == -2 ? 1538 : 1485;
							}
							else if (GameCanvas.errorCode != -1)
							{
								int i = 0;
								
								// i equals the table length only when the loop ended without a
								// match.
								for (i = 0; i < errorCodeMap.length; i++)
								{
									if (errorCodeMap[i][0] == GameCanvas.errorCode)
									{
										messageId = errorCodeMap[i][1];										
										break;
									}
								}
								
								if (i == errorCodeMap.length)
								{
									GameCanvas.logMessage(23, "" + GameCanvas.errorCode);
									messageId = 1483;
								}
							}
							else
							{
								messageId = 1485;
							}
							
							imageData = GameCanvas.loadImage(messageId);
							App.active = false;
							
							break;
						}
	
						// Commands 4, 3 and 8 pop history back to screen 2 and push it before
						// opening their screen, so back from the new screen lands on screen 2.
						if (GameCanvas.isCommandPressed(4))
						{
							popHistoryUntil(2);
							pushHistory2();
							setScreen(16);
						}
						else if (GameCanvas.isCommandPressed(1))
						{
							// Command 1 stores the entered name and password as the saved login,
							// marks a session and writes record 1; mode 0 then shows screen 22,
							// other modes return to screen 2.
							redrawFlags |= 255;
							
							GameCanvas.savedName = playerName;
							GameCanvas.savedPassword = passwordText;
							GameCanvas.hasSession = true;
							
							saveSettings();
							
							if (entryMode == 0)
								setScreen(22);
							else
								popHistoryUntil(2);
						}
						else if (GameCanvas.isCommandPressed(3))
						{
							popHistoryUntil(2);
							pushHistory2();
							setScreen(15);
						}
						else if (GameCanvas.isCommandPressed(8))
						{
							popHistoryUntil(2);
							pushHistory2();
							setScreen(1);
						}
						else if (GameCanvas.isCommandPressed(2))
						{
							redrawFlags |= 255;
							
							GameCanvas.hasSession = false;
							
							popHistoryUntil(2);
						}
						else if (GameCanvas.isCommandPressed(13))
						{
							// Command 13 acts only in mode 2.
							if (entryMode == 2)
							{
								pushHistory2();
								setScreen(22);
							}
						}
						else
							popHistoryUntil(2);
						
						// Command 6 also clears game data, the loaded flag and the first five
						// flags and writes record 2, after the screen change above.
						if (GameCanvas.isCommandPressed(6))
						{
							GameCanvas.resetData();
							GameCanvas.progressLoaded = false;
							
							for (int i = 0; i < 5; i++)
								GameCanvas.flags[i] = false;
								
							saveProgress();
						}
						
						break;
					}
					case 23: {
						redrawFlags |= 255;
						
						break;
					}
				}
	            
	            break;
			}
			case 2: {
	
				TextInput.update();
				
				break;
			}
			case 4: {
				// The tab keys cycle tabs 0 to 4 with wrap-around and rebuild the screen so rows,
				// columns and headers match the new tab.
				if (GameCanvas.isKeyPressed(65600L))
				{
					tabIndex++;
					if (tabIndex >= 5)
						tabIndex = 0;
					setScreen(screenState);
					break;
				}
				else if (GameCanvas.isKeyPressed(32784L))
				{
					tabIndex--;
					if (tabIndex < 0)
						tabIndex = 4;
					setScreen(screenState);
					break;
				}
				// otherwise scroll like a plain list
			}
			case 3: {
				// Layouts 3 and 4 have no selection: down moves the window one row while its last
				// row is not the last entry, up while it is not at the top, each with a body
				// redraw.
				if (GameCanvas.isKeyPressed(262400L))
				{
					if (lastRow < rowCount - 1)
					{
						redrawFlags |= 63;
						firstRow++;
						updateScroll();
					}
				}
				else if (GameCanvas.isKeyPressed(131076L) && firstRow > 0)
				{
					redrawFlags |= 63;
					firstRow--;
					updateScroll();
				}
				break;
			}
		}
		
		// The left softkey acts only when it has a label.
		if (leftSoftkeyId != 154 && GameCanvas.isKeyPressed(20512L))
		{	
			int subRow = 0;
			
			if (screenState == 15)
				subRow = 118;
			else if (screenState == 10)
				subRow = 124;
			else if (screenState == 16)
				subRow = 113;
			else
				subRow = rowSubIds[selectedRow];
			
			switch (subRow)
			{
				case 100: {
					return;
				}
				case 105: {
					// Action 105 checks fields in order: name at least 3 characters, password at
					// least 4, and on screen 18 a confirmation of at least 4; each failure opens
					// its own message screen. On screen 18 valid fields lead to screen 10,
					// elsewhere the game starts on wait screen 11.
					if (playerName == null || playerName.compareTo("") == 0 || playerName.length() < 3)
					{
						pushHistory2();
						setScreen(19);
						
						return;
					}
					
					if (passwordText == null || passwordText.compareTo("") == 0 || passwordText.length() < 4)
					{
						pushHistory2();
						setScreen(20);
						
						return;
					}
					
					if (screenState != 18 || confirmText == null || confirmText.compareTo("") == 0 || confirmText.length() < 4)
					{
						if (screenState == 18)
						{
							pushHistory2();
							setScreen(21);
							
							return;
						}
					}
					else
					{
						if (screenState == 18)
						{
							pushHistory2();
							setScreen(10);
							
							return;
						}
					}
					
					pushHistory2();
					
					setScreen(11);
					
					GameCanvas.startGame(playerName, passwordText);
					
					break;
				}
				case 111: {
					// Action 111 needs a code of at least 3 characters before submitting it on
					// wait screen 11.
					if (codeText == null || codeText.compareTo("") == 0 || codeText.length() < 3)
					{
						pushHistory2();
						setScreen(19);
					}
					else
					{	
						pushHistory2();
						
						setScreen(11);
						
						GameCanvas.submitCode(codeText);
					}
					break;
				}
				case 109: {	
					// Actions 109, 107, 106 and 116 copy the typed text into their field and go
					// back.
					confirmText = TextInput.getText();
					handleBack();
					break;
				}
				case 107: {
					passwordText = TextInput.getText();
					handleBack();
					break;
				}
				case 106: {
					playerName = TextInput.getText();
					handleBack();
					break;
				}
				case 116: {
					codeText = TextInput.getText();
					handleBack();
					break;
				}
				case 9: {
					// Action 9 clears the code and falls into the default, which opens screen 9,
					// so setScreen refills the code from the name.
					codeText = "";
				}
				default: {
					// Any other code is a screen number, and the current screen is pushed so back
					// returns to it.
					pushHistory2();
					setScreen(subRow);
					break;
				}
				case 118: {
					// Action 118 rebuilds history as screen 2 then screen 4 before starting the
					// game on screen 11, so popping from the wait screen returns to screen 4 and
					// then screen 2.
					popHistoryUntil(2);
					
					pushHistory2();
					
					setScreen(4);
					
					pushHistory2();
					setScreen(11);
					
					GameCanvas.startGame(playerName, passwordText);
					
					break;
				}
	    		case 113: {
	    			handleBack();
	    			break;	    			
	    		}
	    		case 122: {
	    			// Action 122 leaves the menu in modes 0 and 2; in mode 1 it returns to screen
	    			// 1 when that is the newest history entry, else to screen 2.
	    			if (entryMode == 0 || entryMode == 2)
	    			{
	    				resetSession();
	    			}
	    			else if (entryMode != 0)
	    			{					
						popHistoryUntil((historyTop >= 0 ? historyStack[historyTop][0] : -1) == 1 ? 1 : 2);
	    			}
					break;
				}
				case 119: {
					popHistoryUntil(2);
					break;
				}
				case 101: {
					pushHistory2();
					setScreen(24);
					GameCanvas.openHelp();
					break;
				}
				case 102: {
					pushHistory2();
					setScreen(11);
					GameCanvas.openStore();
					break;
				}
				// Action 124 starts the game with the confirmation text as well and pushes no
				// history.
				case 124: {
					setScreen(11);
					GameCanvas.startGame(playerName, passwordText, confirmText);
					break;
				}
			}
		}
		else if (rightSoftkeyId != 154 && GameCanvas.isKeyPressed(8192L))
		{
			// The right softkey always means back.
			handleBack();
		}
	}

	/**
	 * Recomputes the visible window and the arrow flags. Layouts 3 and 4 walk rows from firstRow,
	 * measuring each as paint will and stopping at the first that does not fit, so lastRow is the
	 * last whole row shown. Other layouts keep selectedRow inside a window of visibleRows, clamped
	 * to the list end. Example: visibleRows 4, rowCount 6, selectedRow 5 give firstRow 2 and
	 * lastRow 5.
	 */
	private static final void updateScroll()
	{
		if (layoutMode == 3 || layoutMode == 4)
		{
			drawY = listX;
			
			for (int i = firstRow; i < rowCount; i++)
			{	
				if (layoutMode == 3 && fitsRow(i))
				{
					lastRow = i;
					
					// Rows advance by the larger of the frame 10 icon height and the text height,
					// plus 3, with 3 more for every row after the first.
					short menuH = GameCanvas.sprites[440].extentY[10];
					
					if (menuH > lineHeight + extraLineHeight)
					{
						drawY += menuH + 3;
						if (firstRow != i)
							drawY += 3;
					}
					else
					{
						drawY += lineHeight + extraLineHeight + 3;
						if (firstRow != i)
							drawY += 3;
					}
				}
				else if (layoutMode == 4 && fitsNextRow() == true)
				{
					lastRow = i;
					drawY += lineHeight + extraLineHeight + 3;
					if (firstRow != i){
						drawY += 3;
					}
				}
				else
				{
					break;
				}
			}
		}
		else
		{
			if (selectedRow >= firstRow + visibleRows)
			{
				firstRow = selectedRow - visibleRows + 1;
			}
			else if (selectedRow < firstRow)
			{
				firstRow = selectedRow;
			}
			
			lastRow = firstRow + visibleRows - 1;
			
			if (lastRow > rowCount - 1)
			{
				firstRow = rowCount - visibleRows;

				if (firstRow < 0)
					firstRow = 0;
				
				lastRow = rowCount - 1;
			}
		}
		
		// Rows and text lines both count; outside layout 1 setScreen leaves scrollOffset and
		// maxScroll at 0, so only the window decides.
		if (firstRow <= 0 && scrollOffset <= 0)
			canScrollUp = false;
		else
			canScrollUp = true;
		
		if (lastRow >= rowCount - 1 && scrollOffset >= maxScroll)
			canScrollDown = false;
		else
			canScrollDown = true;
	}

	private static int historyTop;
	
	// remembers the current screen, selection and scroll position
	private static final void pushHistory2()
	{
		// Each push stores the screen being left with its selection and first row, in a stack of
		// 12 entries.
		historyTop++;
		historyStack[historyTop][0] = screenState;
		historyStack[historyTop][1] = selectedRow;
		historyStack[historyTop][2] = firstRow;
	}

	/**
	 * Returns to the newest history entry: setScreen resets selection and scroll, so the saved
	 * values are written back after it and updateScroll recomputes lastRow and the arrows. Does
	 * nothing when history is empty.
	 */
	private static final void popHistory2()
	{
		if (historyTop >= 0)
		{	
			setScreen(historyStack[historyTop][0]);
			selectedRow = historyStack[historyTop][1];
			firstRow = historyStack[historyTop][2];
			
			updateScroll();
			
			historyStack[historyTop][0] = 0;
			historyStack[historyTop][1] = 0;
			historyStack[historyTop][2] = 0;
			historyTop--;
		}
	}

	/**
	 * Discards entries down to and including the newest one for targetScreen and opens that screen
	 * with its selection at the top. If no entry matches, history ends empty and the screen is
	 * unchanged.
	 */
	private static final void popHistoryUntil(final int targetScreen)
	{
		while (historyTop >= 0)
		{
			int sc = historyStack[historyTop][0];
			historyTop--;
			
			if (sc == targetScreen)
			{
				setScreen(sc);
				return;
			}
		}
	}

	/**
	 * On wait screens 11 and 13, back first cancels the load and waits for its thread. Then, from
	 * error screen 23, mode 0 returns to the previous screen or screen 3 and mode 2 leaves the
	 * menu. Screens 2 and 3, and any screen in mode 2, leave the menu. In mode 0 after an
	 * automatic login or on screen 15, history is cleared and screen 3 opens. Otherwise the
	 * previous screen returns.
	 */
	private static final void handleBack()
	{
		if (screenState == 11 || screenState == 13)
		{
			GameCanvas.keyFlags |= 4;
			
			timedOut = true;
			
			busy = true;
			
			GameCanvas.loadingView.cancel();
			
			GameCanvas.pending = false;
			
			try
			{
				GameCanvas.loadThread.join();
			}
			catch (Exception e) {}
	
			busy = false;
		}
		
		if (entryMode == 0 && screenState == 23)
		{
			if (historyTop >= 0)	
			{
				popHistory2();
			}
			else
			{
				setScreen(3);
			}
			GameCanvas.keyFlags |= 4;
		}
		else
		{
			if (entryMode == 2 && screenState == 23)
			{
				resetSession();
				GameCanvas.keyFlags |= 4;
				return;
			}
			
			if (screenState == 2 || screenState == 3)
				resetSession();
			else if (entryMode == 2)
				resetSession();
			else if (entryMode == 0 && (launchedFromSaved || screenState == 15))
			{
				historyTop = -1;
				setScreen(3);
				return;
			}
			else
				popHistory2();
		}
	}


	/**
	 * Leaves the menu: drops the downloaded lists, saves settings, marks the menu inactive and
	 * switches the canvas state. Sprites 440 and 14, which setScreen and paint read, are null
	 * afterwards.
	 */
	private static final void resetSession()
	{
		GameCanvas.pendingAction = false;
		GameCanvas.menuItems = null;
		GameCanvas.categories = null;
		GameCanvas.pendingStrings = null;
		saveSettings();
		screenActive = false;
		GameCanvas.setState(32768, -1);
		GameCanvas.sprites[440] = null;
		GameCanvas.sprites[14] = null;
		GameCanvas.pendingScreen = -1;
		GameCanvas.dirtyFlags |= 1;
	}

	/**
	 * Places the up arrow centred just below the title and the down arrow at the content bottom
	 * for text pages or 6 pixels above the canvas bottom for lists; the score table also places
	 * tab arrows 9 pixels in from each side, halfway down the title.
	 */
	private static void layoutIndicators()
	{
		switch (layoutMode)
		{
			case 1: {
				cursorX = GameCanvas.canvasWidth >> 1;
				cursorY = headerHeight + previewHeight + GameCanvas.sprites[14].extentY[2] + 3;
				indicatorX = GameCanvas.canvasWidth >> 1;
				indicatorY = headerHeight + contentHeight;
				break;
			}
			case 0:
			case 3: {
				cursorX = GameCanvas.canvasWidth >> 1;
				cursorY = headerHeight + previewHeight + GameCanvas.sprites[14].extentY[2] + 3;
				indicatorX = GameCanvas.canvasWidth >> 1;
				indicatorY = GameCanvas.canvasHeight - 6;
				break;
			}
			case 4: {
				cursorX = GameCanvas.canvasWidth >> 1;
				cursorY = headerHeight + previewHeight + GameCanvas.sprites[14].extentY[2] + 3;
				indicatorX = GameCanvas.canvasWidth >> 1;
				indicatorY = GameCanvas.canvasHeight - 6;
				
				leftIconX = GameCanvas.sprites[14].extentX[3] + 9;
				leftIconY = headerHeight + previewHeight / 2;
				rightIconX = GameCanvas.canvasWidth - GameCanvas.sprites[14].extentX[4] - 9;
				rightIconY = headerHeight + previewHeight / 2;
				break;
			}
		}
	}
	

	/**
	 * Space one scroll arrow takes: the frame 1 height of sprite 14 plus 3 pixels.
	 */
	static int getMarginWidth()
	{
		return 3 + GameCanvas.sprites[14].extentY[1];
	}

	/**
	 * Height of the score table column headers: 0 for a single-column tab or when no header needs
	 * a line, else the tallest header's line count times charWidth plus 3. Example: headers of 1,
	 * 2 and 1 lines with charWidth 12 give 27.
	 */
	private static int computeDescriptionHeight()
	{
		if (GameCanvas.columnCounts[tabIndex] == 1)
			return 0;
		
		GameCanvas.setFontSize(0);
		GameCanvas.setFontStyle(0);
		
		int maxRow = 0;
		int rowsNeeded = 0;
		
		for (int col = 1; col <= GameCanvas.columnCounts[tabIndex]; col++)
		{
			int id = GameCanvas.categoryIds[tabIndex][col];
			
			if (id != 154)
				rowsNeeded = GameCanvas.measureRow(id, columnWidth);
			
			if (rowsNeeded > maxRow)
				maxRow = rowsNeeded;
		}
		
		return maxRow > 0 ? (maxRow * GameCanvas.charWidth + 3) : 0;
	}

	private static int getSideGap()
	{
		return getMarginWidth();
	}

	/**
	 * Draws a softkey box from a left edge, middle tiles and a right edge, starting at anchorX
	 * when leftAligned or ending at it otherwise, and returns its centre x. One tile more than
	 * labelWidth needs is used, so the body is always wider than the label. Example: labelWidth 30
	 * and tile 8 give 4 tiles, 32 pixels plus both edges. The local cursorX is not the static
	 * field of that name.
	 */
	private static int drawLabelBox(final Graphics g, final int anchorX, final int y, final int labelWidth, final boolean leftAligned)
	{
		short capW = GameCanvas.sprites[14].extentX[18];
		short edgeW = GameCanvas.sprites[14].extentX[16];
		
		int repeats = labelWidth / capW + 1;
		int totalWidth = repeats * capW + (edgeW << 1);
		int startX = leftAligned ? anchorX : anchorX - totalWidth;
		int originalStart = startX;
		
		GameCanvas.sprites[14].draw(g, 16, startX, y, 0);
		
		int cursorX = startX + edgeW;
		
		for (int i = 0; i < repeats; i++)
		{
			GameCanvas.sprites[14].draw(g, 18, cursorX, y, 0);
			cursorX += capW;
		}
		
		GameCanvas.sprites[14].draw(g, 17, cursorX + edgeW, y, 0);
		
		return originalStart + totalWidth / 2;
	}

	/**
	 * Writes record 1 as a toggle byte, a name length byte and name bytes, a password length byte
	 * and password bytes, then ten option flag bytes; loadSettings reads the same order, so both
	 * must change together. A null name or password is written as length 0, and any exception is
	 * ignored.
	 */
	public static void saveSettings()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			byte[] data = null;
			
			dos.writeByte((byte)(toggleEnabled ? 1 : 0));
			
			int nameLen = 0;
			
			if (GameCanvas.savedName != null)
			{
				data = GameCanvas.savedName.getBytes();
				nameLen = data.length;
			}
			
			dos.writeByte(nameLen);
			
			if (nameLen != 0)
			{
				for (int i = 0; i < nameLen; i++)
					dos.writeByte(data[i]);
			}
			
			int passLen = 0;
			
			if (GameCanvas.savedPassword != null)
			{
				data = GameCanvas.savedPassword.getBytes();
				passLen = data.length;
			}
			
			dos.writeByte(passLen);
			
			if (passLen != 0)
			{
				for (int i = 0; i < passLen; i++)
					dos.writeByte(data[i]);
			}
			
			for (int i = 0; i < 10; i++)
			{
				dos.writeByte(GameCanvas.optionFlags[i] ? 1 : 0);
			}
			
			byte[] fileData = baos.toByteArray();
			
			GameCanvas.openRecordStore("ProjectNameRMS_OGC").setRecord(1, fileData, 0, fileData.length);
		}
		catch (Exception e) {}
	}

	/**
	 * Text shown on layout 1 pages, set by setScreen or replaced by handleInput with an error
	 * message.
	 */
	public static short[] imageData = null;
	/**
	 * Writes record 2 as each tab's scores, as many ints as that tab's columnCounts entry, then
	 * five ints from values; loadProgress reads by the same counts, so columnCounts must match
	 * when reading.
	 */
	public static void saveProgress()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			for (int i = 0; i < 5; i++)
			{
				for (int j = 0; j < GameCanvas.columnCounts[i]; j++)
				{
					dos.writeInt(GameCanvas.scores[i][j]);
				}
			}
		
			for (int i = 0; i < 5; i++)
				dos.writeInt(GameCanvas.values[i]);
			
			byte[] fileData = baos.toByteArray();
			
			GameCanvas.openRecordStore("ProjectNameRMS_OGC").setRecord(2, fileData, 0, fileData.length);
		}
		catch (Exception e) {}
	}

	/**
	 * Reads record 1 in the order saveSettings writes it; name and password are trimmed, and a
	 * zero length clears both the stored and the typed value. A missing record is created by
	 * saving the current settings.
	 */
	public static void loadSettings()
	{
		try
		{
			byte[] fileData = GameCanvas.openRecordStore("ProjectNameRMS_OGC").getRecord(1);
			
			if (fileData != null)
			{	
				ByteArrayInputStream bais = new ByteArrayInputStream(fileData);
				DataInputStream dis = new DataInputStream(bais);
				
				byte flag = 0;
				
				flag = dis.readByte();
				
				toggleEnabled = flag != 0;
				
				flag = dis.readByte();
				
				if (flag != 0)
				{
					byte[] data = new byte[flag];
					dis.read(data);
					
					GameCanvas.savedName = new String(data).trim();
					playerName = GameCanvas.savedName;
				}
				else
				{
					GameCanvas.savedName = null;
					playerName = "";
				}
				
				flag = dis.readByte();
				
				if (flag != 0)
				{
					byte[] data = new byte[flag];
					dis.read(data);
					
					GameCanvas.savedPassword = new String(data).trim();
					passwordText = GameCanvas.savedPassword;
				}
				else
				{
					GameCanvas.savedPassword = null;
					passwordText = "";
				}
				
				for (int i = 0; i < 10; i++)
					GameCanvas.optionFlags[i] = dis.readByte() == 1;
				
				dis.close();
			}
			else
				saveSettings();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Fills scores and values from record 2, or writes record 2 from the current arrays when the
	 * record is absent.
	 */
	public static void loadProgress()
	{
		try
		{
			byte[] fileData = GameCanvas.openRecordStore("ProjectNameRMS_OGC").getRecord(2);
			
			if (fileData != null)
			{	
				ByteArrayInputStream bais = new ByteArrayInputStream(fileData);
				DataInputStream dis = new DataInputStream(bais);
				
				for (int i = 0; i < 5; i++)
				{
					for (int j = 0; j < GameCanvas.columnCounts[i]; j++)
					{
						GameCanvas.scores[i][j] = dis.readInt();
					}
				}
				
				for (int i = 0; i < 5; i++)
					GameCanvas.values[i] = dis.readInt();
			}
			else
				saveProgress();
		}
		catch (Exception e) {}
	}

	// per screen: row count, title id, row ids, left and right softkey ids
	private static int screenDefs[][] =
  	{
		{ 2, 1456,  154, 154,  136},
		{ 2, 1459,  154, 154,  136},
		{ 8, 1457, 1481, 1482, 1465, 1467, 1456, 1459, 1466, 135, 136},
		{ 6, 1481, 1461, 1462, 1465, 1466, 1468,  135, 220},
		{ 5, 1481, 1461, 1462, 1466, 1468,  135, 136},
		{ 2, 1461,  154, 1468,  136},
		{ 2, 1462,  154, 1468,  136},
		{    1463, 1468,  136},
		{ 2, 1464,  154, 1468,  136},
		{ 3, 1467, 1461, 1468,  135, 136},
		{ 2, 1470, 1471, 1469, 1558},
    	{ 2,  154, 1472,  154,  318},
    	{    1474,  154,  136},
    	{ 2,  154, 1484,  154,  318},
    	{ 2, 1461,  154, 1468,  136},
    	{ 2, 1557, 1556, 1481,  136},
    	{ 2, 1552, 1553,  153,  154},
    	{    154, 1557,  124,  154},
		{ 5, 1465, 1461, 1462, 1464, 1468,  135, 136},
		{ 2, 1474, 1478,  154,  136},
		{ 2, 1474, 1479,  154,  136},
		{ 2, 1474, 1480,  154,  136},
		{ 2,  154, 1557,  153,  154},
		{ 2, 1474, 1557,  154,  136},
		{ 2,  154, 1472,  154,  154}
	};
    
	/**
	 * Layout mode for each screen, indexed like screenDefs; screen 5 maps to text entry, but
	 * setScreen turns it into a text page when a name is stored.
	 */
	private static int screenLayouts[] =
	{
		3, 4, 0, 0, 0, 2, 2, 2,
		2, 0, 1, 1, 1, 1, 2, 1,
		1, 0, 0, 1, 1, 1, 1, 1,
		1
	};
    
	/**
	 * One action code per listed row, matched by table position to the row ids in screenDefs;
	 * handleInput opens any code it does not name as a screen, so 4 opens screen 4, and 100 does
	 * nothing.
	 */
	private static int screenActions[][] =
  	{
    	{ 100             },
    	{ 100             },
    	{   4, 101, 18, 9 ,  0, 102, 100},
    	{   5,   6, 18, 100, 105        },
    	{   5,   6,100, 105             },
    	{ 106               },
    	{ 107               },
    	{ 108               },
    	{ 109             },
    	{ 14, 111 },
    	{ 100, 124,113              },
    	{ 100              },
    	{ 100, 100,123              },
    	{ 100              },
    	{ 116             },
    	{ 100, 118,119               },
    	{ 100, 113,100               },
    	{ 100, 100,121,100              },
		{ 5,6, 8, 105, 112, 113        },
		{ 100              },
		{ 100              },
		{ 100              },
		{ 122              },
		{ 100              },
		{ 100              }
	};
    
    /**
     * Maps a load error code to the message text id shown on screen 23; it is searched front to
     * back, so the first match wins.
     */
    private static int errorCodeMap[][] =
	{
		{ 2001, 1486 },
		{ 2002, 1487 },
		{ 2003, 1488 },
		{ 2004, 1489 },
		{ 3000, 1490 },
		{ 3001, 1491 },
		{ 3002, 1492 },
		{ 3003, 1493 },
		{ 3004, 1494 },
		{ 3005, 1495 },
		{ 3006, 1496 },
		{ 3007, 1497 },
		{ 3008, 1498 },
		{ 3009, 1499 },
		{ 3010, 1500 },
		{ 3100, 1501 },
		{ 3102, 1502 },
		{ 3200, 1503 },
		{ 3202, 1504 },
		{ 3203, 1505 },
		{ 3204, 1506 },
		{ 3205, 1507 },
		{ 3300, 1508 },
		{ 3302, 1509 },
		{ 3400, 1510 },
		{ 3402, 1511 },
		{ 3403, 1512 },
		{ 3500, 1513 },
		{ 3502, 1514 },
		{ 3503, 1515 },
		{ 3504, 1516 },
		{ 3505, 1517 },
		{ 3506, 1518 },
		{ 3507, 1519 },
		{ 3508, 1520 },
		{ 3509, 1521 },
		{ 3600, 1522 },
		{ 3602, 1523 },
		{ 3603, 1524 },
		{ 3604, 1525 },
		{ 3605, 1526 },
		{ 3606, 1527 },
		{ 3607, 1528 },
		{ 3608, 1529 },
		{ 3609, 1530 },
		{ 3610, 1531 },
		{ 4000, 1532 },
		{ 4001, 1533 },
		{ 4002, 1534 },
		{ 4003, 1535 },
		{ 4004, 1536 },
		{ 4005, 1537 },
		{ 6000, 1538 },
		{ 6001, 1539 },
		{ 6002, 1540 },
		{ 6003, 1541 },
		{ 6004, 1542 },
		{ 6005, 1543 },
		{ 6006, 1544 },
		{ 6007, 1545 },
		{ 6008, 1546 },
		{ 6009, 1547 },
		{ 6010, 1548 }
	};

    /**
     * Title id at 0, then rowCount row text ids, then the left and right softkey ids.
     */
    private static int[] rowIds;
 
    /**
     * Per row, the action code handleInput runs; on screen 0, the option list, it holds the
     * second-line text ids instead.
     */
    private static int[] rowSubIds;
}
