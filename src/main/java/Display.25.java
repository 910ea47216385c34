/*
 * A match-three game canvas whose state is all static and shared between calls. hasPossibleMove
 * scans the board for any one-step swap that would line up three compatible tiles. drawLayout
 * rebuilds the touch regions for the current state, mode and screen orientation; the key codes it
 * gives the board, top-left and side regions are the same ones handleAction tests with isHeld.
 * handleAction runs once per input step. It first spends a once-per-player power-up, then either
 * follows the computer's chosen action or moves the player's cursor, selects and validates swaps,
 * and reports the outcome only by writing nextState.
 */
import javax.microedition.lcdui.Canvas;

// game canvas: board checks, touch layout and board input
public final class Display extends Canvas implements Runnable 
{

	private static int[] cellTypeTable;
	/**
	 * Read by drawLayout to push the side regions down below a line of text.
	 */
	public static int lineHeight;
	private static int cellTimer;
	private static Decoder renderer;
	private static short[][] spriteTable;
	private static boolean boardLocked;
	private static boolean stateFlag;
	private static int animFrame;
	private static long[] timestamps;
	public static int bonusPoints2;
	private static int animCounter;
	/**
	 * Together with screenHeight this picks every layout: screenHeight >= screenWidth is treated
	 * as portrait, anything else as landscape.
	 */
	public static int screenWidth;
	public static int screenHeight;

	// owning MIDlet
	private static PuzzleQuest2 midlet;

	private static int bannerTimer;
	private static int cursorRow;

	// the current player index
	private static byte currentPlayer;
	private static byte[] itemColumn;

	// per-player bit flags for used power-ups
	private static int[] flags;
	/**
	 * When true, drawLayout builds only three regions and handleAction ignores the side buttons.
	 */
	private static boolean compactLayout;

	// index derived from actionCount (1-6 -> 0-5, otherwise -1)
	private static int choiceG;
	/**
	 * A swap attempt in handleAction goes ahead only while this is -1, unless bonusPoints2 is 3.
	 */
	protected static int activeRegion;
	private static int[] scores;
	private static int actionIndex4;
	private static int actionState2;
	private static short[][] animTable;
	private static int[] flags2;
	private static int bestCandidate;
	private static int attackTimer;
	private static int selectedRow3;
	private static int selectedCol3;
	private static int dragRowA;
	private static int cellIndex2;
	private static int actionIndex2;
	/**
	 * drawLayout gives state 16 one full-screen region, and in mode 0 gives state 10 a single
	 * button.
	 */
	private static int actionState;
	/**
	 * The only output of handleAction: 5 for a confirmed swap, 10 to 16 for the other outcomes; it
	 * is left unchanged when nothing happened.
	 */
	private static int nextState;
	/**
	 * Stored by setLevel; its value 1 to 6 decides choiceG.
	 */
	private static int actionCount;
	private static int cellY;
	/**
	 * Mode 0 has its own region layout; mode 5 uses a 252-pixel-high board instead of 336.
	 */
	private static int gameMode;

	// which tile kinds match each other
	private static boolean[][] compatibleTiles;

	// BOARD STATE VARIABLES
	private static int boardCols2;
	/**
	 * Row count used as the bound for every board scan and cursor move; boardCols2 is the column
	 * bound.
	 */
	private static int boardRows;

	// board cells: -1 is empty, 18 cannot be swapped
	private static int[][] board;

	/**
	 * anchorRow and anchorCol are the first tile of the computer's swap; handleAction copies them
	 * into the selection.
	 */
	private static int anchorRow;
	private static int anchorCol;
	/**
	 * dragColB goes into the cursor row and dragRowB into the cursor column when the computer
	 * swaps.
	 */
	private static int dragColB;
	private static int dragRowB;
	/**
	 * Action picked by chooseAiAction; copied to actionIndex2 when it returns 2.
	 */
	private static int chosenAction;

	// the first tile of a swap (-1 when nothing is selected)
	private static int selectedRow;
	private static int selectedCol;

	/**
	 * Keeps its old value for actions 22 and 104; a value of 0 sends the computer to state 12
	 * rather than 11.
	 */
	private static int bonusFlags;
	/**
	 * When 1, handleAction takes moves from chooseAiAction and reads no player input.
	 */
	private static int activeSide;
	/**
	 * Sets the left-most column the cursor may reach for action 2.
	 */
	private static int comboCount;
	/**
	 * Bit 0 requests a redraw; handleAction only sets it and never clears it.
	 */
	private static int dirtyFlags;

	// cursor position on the board
	private static int cursorRow4;
	private static int cursorCol;

	/**
	 * gridOriginY, boardHeight and cellHeight place the rejected-swap marker vertically.
	 */
	private static int gridOriginY;
	private static int boardHeight;
	private static int cellHeight;
	/**
	 * Counted down by one on each player call to handleAction while it is above 0; below 76 only
	 * the countdown continues.
	 */
	private static int delayTicks;
	private static boolean animating;
	/**
	 * Indexed by side; when the computer returns action 1, its entry becomes cellIndex2.
	 */
	private static int[] cachedTarget;
	public static int[] colors;

	// returns the tile after the given one if it qualifies, otherwise 0
	private static byte nextValidTile(int tile)
	{

		// initialize local tile return value
		byte nextTile = 0;

		// if the tile qualifies
		if(isPassiveKind(tile))
		{

			// store the following tile
			nextTile = (byte)(tile + 1);
		}

		// return next tile value
		return(nextTile);
	}

	// stores the level values and switches to screen 68
	private static void setLevel(int kind, int identity)
	{

		// store the kind
		actionCount = kind;

		// store the identity index
		cellY = identity;

		// map kinds 1-6 to indexes 0-5
		switch(actionCount)
		{
			// Each kind k from 1 to 6 gives choiceG = k - 1, so kind 4 gives 3.
			case 1:
				choiceG = 0;
			break;

			case 2:
				choiceG = 1;
			break;

			case 3:
				choiceG = 2;
			break;

			case 4:
				choiceG = 3;
			break;

			case 5:
				choiceG = 4;
			break;

			case 6:
				choiceG = 5;
			break;

			// Any other kind, such as 0 or 7, gives -1, which skips stopAllSounds while the screen
			// still switches.
			default:
				choiceG = -1;
		}

		// if the index is valid
		if(choiceG != -1)
		{
			stopAllSounds();
		}

		// These calls and the switch to screen 68 happen for every kind, valid or not.
		showMenuPanel();

		boardOffsetY();

		// switch to screen 68
		setScreen(68);
	}

	// checks the board for a swap that would line up three matching tiles
	private static boolean hasPossibleMove()
	{

		// initialize local row and column indexes
		int rows;
		int cols;

		// Checks every cell in row-major order and returns at the first move found, so the cost is
		// proportional to the board size when no move exists. Cells holding 18 are never moved.
		for(rows = 0; rows < boardRows; rows++)
			for(cols = 0; cols < boardCols2; cols++)
				if(board[rows][cols] != 18)
				{
					// The tile moves right into column cols + 1, which must exist and must not
					// hold 18. The neighbour's own move is tested when the scan reaches the
					// neighbour.
					if(cols < boardCols2 - 1 &&
					board[rows][cols + 1] != 18)
					{
						// Each test needs the moving tile and both partner cells to be non-empty,
						// and all three pairs to be compatible. compatibleTiles is indexed by raw
						// tile values, and partner cells are only checked against -1, so any
						// non-empty value, including 18, can be an index. This first test needs
						// two tiles above the target cell.
						if(rows > 1 &&
									board[rows][cols] != -1 &&
									board[rows - 1][cols + 1] != -1 &&
									board[rows - 2][cols + 1] != -1 && compatibleTiles[board[rows][cols]][board[rows - 1][cols + 1]] &&
									compatibleTiles[board[rows][cols]][board[rows - 2][cols + 1]] &&
									compatibleTiles[board[rows - 1][cols + 1]][board[rows - 2][cols + 1]]) {
									return(true);
								}
							else if(rows > 0 && rows < boardRows - 1 &&
									board[rows][cols] != -1 &&
									board[rows - 1][cols + 1] != -1 &&
									board[rows + 1][cols + 1] != -1 && compatibleTiles[board[rows][cols]][board[rows - 1][cols + 1]] &&
									compatibleTiles[board[rows][cols]][board[rows + 1][cols + 1]] &&
									compatibleTiles[board[rows - 1][cols + 1]][board[rows + 1][cols + 1]]) {
									// Target cell with one partner above it and one below.
									return true;
							} else if (rows < boardRows - 2 &&
									board[rows][cols] != -1 &&
									board[rows + 1][cols + 1] != -1 &&
									board[rows + 2][cols + 1] != -1 && compatibleTiles[board[rows][cols]][board[rows + 1][cols + 1]] &&
									compatibleTiles[board[rows][cols]][board[rows + 2][cols + 1]] &&
									compatibleTiles[board[rows + 1][cols + 1]][board[rows + 2][cols + 1]]) {
									// Target cell with two partners below it.
									return true;
							}

						// if moving this tile right lines it up with the two tiles beyond
						// & all are compatible

						else if (cols < boardCols2 - 3 &&
									board[rows][cols] != -1 &&
									board[rows][cols + 2] != -1 &&
									board[rows][cols + 3] != -1 && compatibleTiles[board[rows][cols]][board[rows][cols + 2]] &&
									compatibleTiles[board[rows][cols]][board[rows][cols + 3]] &&
									compatibleTiles[board[rows][cols + 2]][board[rows][cols + 3]]) {
									// Example with 4 columns and row A B A A: at cols 0, 0 < 4 - 3
									// holds, and cells 2 and 3 match A, so moving A right
									// completes A A A.
									return true;
							}
							}

							// The same four shapes mirrored for a move into column cols - 1. The
							// row test at the end needs cols > 2 so that cols - 3 exists.
							if (cols > 0 && board[rows][cols - 1] != 18)
							{
								if (rows > 1 &&
									board[rows][cols] != -1 &&
									board[rows - 1][cols - 1] != -1 &&
									board[rows - 2][cols - 1] != -1 && compatibleTiles[board[rows][cols]][board[rows - 1][cols - 1]] &&
									compatibleTiles[board[rows][cols]][board[rows - 2][cols - 1]] &&
									compatibleTiles[board[rows - 1][cols - 1]][board[rows - 2][cols - 1]]) {
									return true;
							} else if (rows > 0 && rows < boardRows - 1 &&
									board[rows][cols] != -1 &&
									board[rows - 1][cols - 1] != -1 &&
									board[rows + 1][cols - 1] != -1 && compatibleTiles[board[rows][cols]][board[rows - 1][cols - 1]] &&
									compatibleTiles[board[rows][cols]][board[rows + 1][cols - 1]] &&
									compatibleTiles[board[rows - 1][cols - 1]][board[rows + 1][cols - 1]]) {
									return true;
							} else if (rows < boardRows - 2 &&
									board[rows][cols] != -1 &&
									board[rows + 1][cols - 1] != -1 &&
									board[rows + 2][cols - 1] != -1 && compatibleTiles[board[rows][cols]][board[rows + 1][cols - 1]] &&
									compatibleTiles[board[rows][cols]][board[rows + 2][cols - 1]] &&
									compatibleTiles[board[rows + 1][cols - 1]][board[rows + 2][cols - 1]]) {
									return true;

							// if moving this tile left lines it up with the two tiles beyond
							// & all are compatible

							} else if (cols > 2 &&
									board[rows][cols] != -1 &&
									board[rows][cols - 2] != -1 &&
									board[rows][cols - 3] != -1 &&compatibleTiles[board[rows][cols]][board[rows][cols - 2]] &&
									compatibleTiles[board[rows][cols]][board[rows][cols - 3]] &&
									compatibleTiles[board[rows][cols - 2]][board[rows][cols - 3]]) {
									return true;
							}
							}

							// A move down into row rows + 1: three tests look for a horizontal
							// line in that row, and the last looks for a vertical line through
							// rows + 2 and rows + 3.
							if (rows < boardRows - 1 && board[rows + 1][cols] != 18)
							{
								if (cols > 1 &&
									board[rows][cols] != -1 &&
									board[rows + 1][cols - 1] != -1 &&
									board[rows + 1][cols - 2] != -1 && compatibleTiles[board[rows][cols]][board[rows + 1][cols - 1]] &&
									compatibleTiles[board[rows][cols]][board[rows + 1][cols - 2]] &&
									compatibleTiles[board[rows + 1][cols - 1]][board[rows + 1][cols - 2]]) {
									return true;
							} else if (cols > 0 && cols < boardCols2 - 1 &&
									board[rows][cols] != -1 &&
									board[rows + 1][cols + 1] != -1 &&
									board[rows + 1][cols - 1] != -1 && compatibleTiles[board[rows][cols]][board[rows + 1][cols + 1]] &&
									compatibleTiles[board[rows][cols]][board[rows + 1][cols - 1]] &&
									compatibleTiles[board[rows + 1][cols + 1]][board[rows + 1][cols - 1]]) {
									return true;
							} else if (cols < boardCols2 - 2 &&
									board[rows][cols] != -1 &&
									board[rows + 1][cols + 1] != -1 &&
									board[rows + 1][cols + 2] != -1 && compatibleTiles[board[rows][cols]][board[rows + 1][cols + 1]] &&
									compatibleTiles[board[rows][cols]][board[rows + 1][cols + 2]] &&
									compatibleTiles[board[rows + 1][cols + 1]][board[rows + 1][cols + 2]]) {
									return true;

							// if moving this tile down lines it up with the two tiles beyond
							// & all are compatible

							} else if (rows < boardRows - 3 &&
									board[rows][cols] != -1 &&
									board[rows + 2][cols] != -1 &&
									board[rows + 3][cols] != -1 && compatibleTiles[board[rows][cols]][board[rows + 2][cols]] &&
									compatibleTiles[board[rows][cols]][board[rows + 3][cols]] &&
									compatibleTiles[board[rows + 2][cols]][board[rows + 3][cols]]) {
									return true;
							}
							}

							// A move up into row rows - 1, mirroring the downward tests.
							if (rows > 0 && board[rows - 1][cols] != 18)
							{
								if (cols > 1 &&
									board[rows][cols] != -1 &&
									board[rows - 1][cols - 1] != -1 &&
									board[rows - 1][cols - 2] != -1 && compatibleTiles[board[rows][cols]][board[rows - 1][cols - 1]] &&
									compatibleTiles[board[rows][cols]][board[rows - 1][cols - 2]] &&
									compatibleTiles[board[rows - 1][cols - 1]][board[rows - 1][cols - 2]]) {
									return true;
							} else if (cols > 0 && cols < boardCols2 - 1 &&
									board[rows][cols] != -1 &&
									board[rows - 1][cols + 1] != -1 &&
									board[rows - 1][cols - 1] != -1 && compatibleTiles[board[rows][cols]][board[rows - 1][cols + 1]] &&
									compatibleTiles[board[rows][cols]][board[rows - 1][cols - 1]] &&
									compatibleTiles[board[rows - 1][cols + 1]][board[rows - 1][cols - 1]]) {
									return true;
							} else if (cols < boardCols2 - 2 &&
									board[rows][cols] != -1 &&
									board[rows - 1][cols + 1] != -1 &&
									board[rows - 1][cols + 2] != -1 && compatibleTiles[board[rows][cols]][board[rows - 1][cols + 1]] &&
									compatibleTiles[board[rows][cols]][board[rows - 1][cols + 2]] &&
									compatibleTiles[board[rows - 1][cols + 1]][board[rows - 1][cols + 2]]) {
									return true;

							// if moving this tile up lines it up with the two tiles beyond
							// & all are compatible

							} else if (rows > 2 &&
									board[rows][cols] != -1 &&
									board[rows - 2][cols] != -1 &&
									board[rows - 3][cols] != -1 && compatibleTiles[board[rows][cols]][board[rows - 2][cols]] &&
									compatibleTiles[board[rows][cols]][board[rows - 3][cols]] &&
									compatibleTiles[board[rows - 2][cols]][board[rows - 3][cols]]) {
								// Reached only when a full line would form, so the caller knows at
								// least one legal swap remains.
								return true;
							}
							}
						}
		// if no match was found
		return false;
	}

	// builds the touch regions for the current screen layout
	private static void drawLayout()
	{

		// if the action state is 16: one region covering the whole screen
		if(actionState == 16)
		{
			// Each setupTouchRegions(n) call is followed by addRegion calls with indexes 0 to n -
			// 1.
			setupTouchRegions(1);
			addRegion(0, 0, 0, screenWidth, screenHeight, 20480L, 20480L, 0);
			return;
		}

		// otherwise, if the game mode is 0
		if(gameMode == 0)
		{

			// if the action state is 10: a single button near the bottom
			if(actionState == 10)
			{
				setupTouchRegions(1);
				// A 133 by 52 button centred at half the width minus 66. Its y is screenHeight -
				// 82 in portrait and screenHeight - 62 in landscape, so a 640-pixel-high portrait
				// screen puts it at 558.
				addRegion(0, (screenWidth / 2) - 66,
					(screenHeight >= screenWidth) ? (screenHeight - 20 - 10 - 52) : (screenHeight - 10 - 52),
					133, 52, 532480L, 532480L, 2);
				return;
			}

			// three regions on a compact layout, five otherwise
			if(compactLayout)
			{
				// The count must match the regions added below: indexes 0 to 2 always, 3 and 4
				// only when not compact.
				setupTouchRegions(3);
			}
			else
			{
				setupTouchRegions(5);
			}

			// board region
			addRegion(0, (screenWidth - 336) / 2,
				(screenHeight >= screenWidth) ? (screenHeight - 336 - 40) : ((screenHeight - 336) >> 1),
				336, 336, 16384L, 16384L, 0);

			// top-left button
			addRegion(1, (screenHeight >= screenWidth) ? 8 : 0, (screenHeight >= screenWidth) ? 8 : 0, 52, 52, 4096L, 4096L, 0);

			// top-right button
			addRegion(2, (screenHeight < screenWidth) ?
				(screenWidth - 52 - 7) :
					((screenHeight >= screenWidth) ? (screenWidth - 52 - 8) : (screenWidth - 336 - 12 - 7 - 52)),
				(screenHeight >= screenWidth) ? 8 : 0, 52, 52, 532480L, 532480L, 0);

			// if the interface is not small
			if(!compactLayout)
			{
				// Both calls run before lineHeight is read for the y of the side regions.
				selectFont(0);
				renderer.configure(0);

				// left side region
				addRegion(3, (screenHeight >= screenWidth) ? 15 : (((screenWidth - 336) / 2 - 13 - 75) >> 1),
					(screenHeight >= screenWidth) ? 60 + lineHeight : 72 + lineHeight + 7, 75, 97, 1L, 1L, 0);

				// right side region
				addRegion(4, (screenHeight >= screenWidth) ?
					(screenWidth - 15 - 75) :
					(screenWidth - (((screenWidth - 336) / 2 - 13 - 75) >> 1) - 75),
						(screenHeight >= screenWidth) ? 60 + lineHeight : 72 + lineHeight + 7, 75, 97,
							512L, 512L, 0);
				// Returns after five regions. On a compact layout, control falls out of the mode-0
				// branch with three regions.
				return;
			}
		}

		// otherwise, for any other game mode
		else
		{
			// three regions on a compact layout, five otherwise
			if(compactLayout)
			{
				// Other modes always have the board and the two top buttons, plus two bottom
				// buttons when not compact.
				setupTouchRegions(3);
			}
			else
			{
				setupTouchRegions(5);
			};

			// game mode 5 uses a shorter board
			if(gameMode == 5)
			{

				// board region
				addRegion(0, (screenHeight < screenWidth) ?
						((screenHeight >= screenWidth) ? (screenWidth - 336 - 7 - 10) : (screenWidth - 336 - 12)) :
							((screenWidth - 336) / 2),
								(screenHeight >= screenWidth) ? (screenHeight - 252 - 84 - 1) : ((screenHeight - 252) >> 1),
									336, 252, 16384L, 16384L, 0);

			}
			else
			{

				// board region
				addRegion(0, (screenHeight < screenWidth) ?
						((screenHeight >= screenWidth) ? (screenWidth - 336 - 7 - 10) : (screenWidth - 336 - 12)) :
							((screenWidth - 336) / 2),
								(screenHeight < screenWidth) ?
									((screenHeight >= screenWidth) ? ((screenHeight - 42 - 336) >> 1) : ((screenHeight - 336) >> 1)) :
										((screenHeight >= screenWidth) ? (screenHeight - 336 - 40) : ((screenHeight - 336) >> 1)),
											336, 336, 16384L, 16384L, 0);

			};

			// top-left button
			addRegion(1, (screenHeight >= screenWidth) ? 8 : 0, (screenHeight >= screenWidth) ? 8 : 0, 52, 52, 4096L, 4096L, 0);

			// top-right button
			addRegion(2, (screenHeight >= screenWidth) ?
						(screenWidth - 52 - 8) :
						(screenWidth - 336 - 12 - 7 - 52), (screenHeight >= screenWidth) ? 8 : 0, 52, 52, 532480L, 532480L, 0);

			// if the interface is not small
			if(!compactLayout)
			{
				// As in mode 0, these calls come before the last two regions are added.
				selectFont(0);
				renderer.configure(0);

				// bottom-left button
				addRegion(3, (screenHeight >= screenWidth) ? 8 : 0,
					(((screenHeight < screenWidth) ?
						screenHeight :
						((screenHeight >= screenWidth) ? 215 : (screenHeight - 52)))
									- 52 - 10), 52, 52, 1L, 1L, 0);

				// bottom-right button
				addRegion(4, (screenHeight >= screenWidth) ?
							(screenWidth - 52 - 8) :
							(screenWidth - 336 - 12 - 7 - 52),
								(((screenHeight < screenWidth) ?
									screenHeight :
									((screenHeight >= screenWidth) ? 215 : (screenHeight - 52))) - 52 - 10),
										52, 52, 512L, 512L, 0);

			};
		};
	}

	// handles power-up use, the opponent's move and the cursor/selection input on the board
	private static void handleAction(int action)
	{

		// if action 0 is requested while the attack timer runs
		if(action == 0 && attackTimer > 0)
		{
			// With the attack timer running, action 0 starts the battle at once, and no power-up
			// check or board input runs.
			prepareBattle();

			nextState = 16;

			// return to caller
			return;

		}

		// if power-up 1 has not been used by the current player
		else if (action == 1 &&
			(flags[currentPlayer] & (0x01 << 1)) == 0)
		{
			// Each power-up has its own bit in flags[currentPlayer]: 1, 4, 6, 8, 10 and 13 for
			// actions 1, 3, 2, 4, 5 and 6. Once a bit is set, that action no longer triggers for
			// that player and falls through to the board handling below.
			playSong(1234);

			nextState = 16;

			// mark power-up 1 as used
			flags[currentPlayer] |= (0x01 << 1);

			prepareBattle();

			// return to caller
			return;
		}

		// if power-up 3 has not been used by the current player
		else if(action == 3 &&
			(flags[currentPlayer] & (0x01 << 4)) == 0)
		{
			playSong(1236);

			nextState = 16;

			// mark power-up 3 as used
			flags[currentPlayer] |= (0x01 << 4);

			prepareBattle();

			// return to caller
			return;
		}

		// if power-up 2 has not been used by the current player
		else if(action == 2 &&
			(flags[currentPlayer] & (0x01 << 6)) == 0)
		{
			playSong(1235);

			nextState = 16;

			// mark power-up 2 as used
			flags[currentPlayer] |= (0x01 << 6);

			prepareBattle();

			// return to caller
			return;
		}

		// if power-up 4 has not been used by the current player
		else if(action == 4 &&
			(flags[currentPlayer] & (0x01 << 8)) == 0)
		{
			playSong(1237);

			nextState = 16;

			// mark power-up 4 as used
			flags[currentPlayer] |= (0x01 << 8);

			prepareBattle();

			// return to caller
			return;
		}

		// if power-up 5 has not been used by the current player
		else if(action == 5 &&
			(flags[currentPlayer] & (0x01 << 10)) == 0)
		{
			playSong(1238);

			nextState = 16;

			// mark power-up 5 as used
			flags[currentPlayer] |= (0x01 << 10);

			prepareBattle();

			// return to caller
			return;
		}

		// if power-up 6 has not been used by the current player
		else if(action == 6 &&
			(flags[currentPlayer] & (0x01 << 13)) == 0)
		{
			playSong(1239);

			nextState = 16;

			// mark power-up 6 as used
			flags[currentPlayer] |= (0x01 << 13);

			prepareBattle();

			// return to caller
			return;
		}

		// if the computer side is playing
		if(activeSide == 1)
		{

			// Return values other than 1, 2 and 3 do nothing, leaving nextState unchanged.
			switch(chooseAiAction(activeSide))
			{

				case 1:

					cellIndex2 = cachedTarget[activeSide];

					nextState = 13;

					// return to caller
					return;

				case 2:

					// store the action index
					actionIndex2 = chosenAction;

					// actions 22 and 104 keep the previous tile type
					if(actionIndex2 != 22 && actionIndex2 != 104)
					{
						bonusFlags = cellTypeOf(actionIndex2);
					}

					// A zero bonusFlags gives state 12. Otherwise the state is 11 and the
					// selection is cleared below.
					nextState = (bonusFlags == 0) ? 12 : 11;

					// reset the selector row and column
					if(bonusFlags != 0)
					{
						selectedCol = -1;
						selectedRow = -1;
					}

					// return to caller
					return;

				case 3:

					// take the chosen swap
					selectedRow = anchorRow;
					// The computer's swap is loaded into the same selection and cursor fields the
					// player uses, so state 5 reads both sides alike.
					selectedCol = anchorCol;

					cursorRow4 = dragColB;
					cursorCol = dragRowB;

					nextState = 5;

					setPointer(6);
					// The break ends the method, because the player branch below is the else of
					// this if.
					break;

			}
		}

		// otherwise, handle the player's input
		else
		{

			// if the delay is running
			if(delayTicks > 0)
			{

				// Only action 0 drives the blink; other actions just count the delay down.
				if(action == 0)
					{

					// if time is greater than 75
					if(delayTicks > 75)
					{

						// if animation is allowed
						if(animating)
						{

							// flag a redraw on every other tick
							switch(delayTicks % 4)
							{
								// Flags a redraw on every even tick above 75. Starting from 80,
								// that is at 80, 78 and 76, and at 75 the animation stops with one
								// last redraw.
								case 0:	dirtyFlags |= 1; break;
								case 2:	dirtyFlags |= 1; break;
							}
						}
					}

					// else, if time is exactly 75
					else if(delayTicks == 75)
					{

						// stop the animation
						animating = false;

						// flag a redraw
						dirtyFlags |= 1;
					};
				}

				// tick down the delay marker
				delayTicks--;
			}

			// move right
			if(isHeld(131072L, 131072L))
			{
				// Only one direction is taken per call, in the order right, left, up, down. A move
				// never enters a cell holding 18.
				if(cursorCol < boardCols2 - 1 &&
					board[cursorRow4][cursorCol + 1] != 18)
				{

					// move the selector right
					cursorCol++;
				}
			}

			// move left
			else if(isHeld(262144L, 262144L))
			{

				// the left-most column the cursor may reach for this action
				int minCol =
				(action == 2) ? ((comboCount - 1) / 2) :
				((action == 4 || action == 5) ? 1 : 0);

				// Example: with action 2 and comboCount 5, minCol is (5 - 1) / 2 = 2, so the
				// cursor stops at column 2. The right edge has no such limit.
				if(cursorCol > minCol &&
					board[cursorRow4][cursorCol - 1] != 18)
				{

					// move the selector left
					cursorCol--;
				}
			}

			// move up
			else if(isHeld(32768L, 32768L))
			{

				// if there is a tile above to move up to
				if(cursorRow4 > 0 &&
					board[cursorRow4 - 1][cursorCol] != 18)
				{

					// move the selector up
					cursorRow4--;
				}
			}

			// move down
			else if(isHeld(65536L, 65536L))
			{
				if(cursorRow4 < boardRows - 1 &&
					board[cursorRow4 + 1][cursorCol] != 18)
				{

					// move the selector down
					cursorRow4++;
				}
			}

			// if a tile is selected and the cursor has moved away from it
			if(selectedRow != -1 &&
				selectedCol != -1 &&
					(selectedRow != cursorRow4 ||
					selectedCol != cursorCol))
			{

				// While activeRegion is not -1 and bonusPoints2 is not 3, the selection is kept,
				// and this test runs again on later calls.
				positionSprites();

				if(activeRegion == -1 ||
					bonusPoints2 == 3)
				{

					// convert directly to array values
					int firstRow = selectedRow;
					int firstCol = selectedCol;
					int secondRow = cursorRow4;
					int secondCol = cursorCol;

					// initialize return variable
					boolean confirmMove = false;

					// both positions must be set and neither tile may be 18
					if(!((firstRow == -1 ||
						firstCol == -1 ||
						secondRow == -1 ||
						secondCol == -1) ||
							(board[firstRow][firstCol] == 18 ||
							board[secondRow][secondCol] == 18)))
					{

						// if the swap is horizontal
						if(firstRow == secondRow)
						{

							// column distance
							int distance;

							distance = secondCol;

							distance -= firstCol;

							// convert to unsigned integer
							distance = (distance > 0) ?
								distance : (-distance);

							// if column of other tile is not adjacent
							if(distance != 1)
							{

								// disallow the swap
								confirmMove = false;

							}
							else
							{

								// try the swap on the board
								swapTiles(firstRow, firstCol, secondRow, secondCol, false);

								// The trial swap is undone by repeating the same swapTiles call in
								// both branches, so validation leaves the board as it was. Only
								// the isDeadlocked result decides the move.
								if(isDeadlocked())
								{

									// reset to previous board state
									swapTiles(firstRow, firstCol, secondRow, secondCol, false);

									// disallow the swap
									confirmMove = false;

								}
								else
								{

									// reset to previous board state
									swapTiles(firstRow, firstCol, secondRow, secondCol, false);

									// allow the swap
									confirmMove = true;
								}

							}
						}

						// otherwise, if the swap is vertical
						else if(firstCol == secondCol)
						{

							// row distance
							int distance;

							distance = secondRow;

							distance -= firstRow;

							// convert to unsigned integer
							distance = (distance > 0) ?
							distance : (-distance);

							// if row of other tile is not adjacent
							if(distance != 1)
							{

								// disallow the swap
								confirmMove = false;

							}
							else
							{

								// try the swap on the board
								swapTiles(firstRow, firstCol, secondRow, secondCol, false);

								// Same trial-and-undo as the horizontal case. A diagonal or
								// distant target never reaches swapTiles.
								if(isDeadlocked())
								{

									// reset to previous board state
									swapTiles(firstRow, firstCol, secondRow, secondCol, false);

									// disallow the swap
									confirmMove = false;

								}
								else
								{

									// reset to previous board state
									swapTiles(firstRow, firstCol, secondRow, secondCol, false);

									// allow the swap
									confirmMove = true;
								}

							}
						}

						// else
						else
						{

							// disallow the swap (not placed vertically OR horizontally)
							confirmMove = false;
						}

					}

					// if the swap is valid
					if(confirmMove)
					{

						// Returns before the selection is cleared, so the chosen pair is still in
						// the selection and cursor fields for state 5.
						nextState = 5;

						// return to caller
						return;
					}

					// an adjacent but rejected swap shows a marker
					else if(((Math.abs(selectedRow - cursorRow4) + Math.abs(selectedCol - cursorCol)) == 1))
					{

						// get the marker frames
						short[] frames = getFrames(43);

						// get the vertical center of the selected column
						int spriteY = gridOriginY + boardHeight - (selectedCol * cellHeight) - (cellHeight / 2);

						// get the lower board edge
						int boardBottom = ((screenHeight >= screenWidth) ?
							screenHeight - 336 - 40 : (screenHeight - 336) >> 1) + 336;

						// get the upper board edge
						int boardTop = (screenHeight >= screenWidth) ?
							screenHeight - 336 - 40 : (screenHeight - 336) >> 1;

						// game mode 5 uses a shorter board
						if(gameMode == 5)
						{

							// Mode 5 uses the 252-pixel board bounds, matching its touch region.
							boardTop = (screenHeight >= screenWidth) ?
								screenHeight - 252 - 84 - 1 : (screenHeight - 252) >> 1;

							boardBottom = ((screenHeight >= screenWidth) ?
								screenHeight - 252 - 84 - 1 : (screenHeight - 252) >> 1) + 252;

						};

						// keep the marker away from the last cell
						if(spriteY >= gridOriginY + boardHeight - 42)
						{

							// Example: gridOriginY 100, boardHeight 336, cellHeight 42 and
							// selectedCol 0 give 415. That is at least 394, so the marker moves up
							// to 373.
							spriteY -= 42;

						};

						// add the marker sprite
						queueSpriteFull(frames, 0, 0, screenWidth >> 1, spriteY, 0, 1, 30, 0, 0, boardTop, boardBottom);

					}

					// clear the selection
					selectedCol = -1;
					// Any failed attempt, adjacent or not, drops the selection, so moving away
					// without a valid swap cancels it.
					selectedRow = -1;
				}
			}

			// if Fire is pressed
			if(isHeld(16384L, 16384L))
			{

				// if a tile is already selected, deselect it
				if(selectedRow != -1)
				{

					// reset the current pointer values
					selectedCol = -1;
					// A second Fire press while a tile is selected cancels that selection instead
					// of choosing a new tile.
					selectedRow = -1;

					// return to caller
					return;

				}

				// record the current position if it holds a selectable tile
				if(cursorRow4 >= 0 &&
					cursorCol >= 0 &&
					board[cursorRow4][cursorCol] != 18 &&
					board[cursorRow4][cursorCol] != -1)
				{

					// Empty cells and cells holding 18 cannot be selected. Fire on them does
					// nothing.
					positionSprites();

					// store the selected position
					selectedRow = cursorRow4;
					selectedCol = cursorCol;

					// return to caller
					return;
				}
			}

			// top-left button
			else if(isHeld(4096L, 4096L))
			{

				// The top-left button opens the main menu only for action 0.
				if(action == 0)
				{

					nextState = 10;

					initMainMenu();

					// return to caller
					return;
				}
			}

			// side buttons (not on a compact layout)
			else
			{

				// The side buttons are checked only when neither Fire nor the top-left button is
				// held. The left one wins if both are held.
				if(!compactLayout && isHeld(1L, 1L))
				{

					nextState = 14;

					// return to caller
					return;
				}

				if(!compactLayout && isHeld(512L, 512L))
				{

					nextState = 15;
				}
			}

		};

	}
}
