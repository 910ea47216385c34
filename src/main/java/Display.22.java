/*
 * Runs a match-three board on a Canvas, with all of its state held in static fields, so there is
 * one board per process. The `board` grid holds tile codes: -1 marks an empty cell, and 18 is a
 * tile that is never swapped and never pulled into a gap. `findMatches` writes every run it finds
 * into `cardTable` and `entityCount`, and `findBestMove`, `refillBoard` and `playBonusEffect` read
 * their results from there. `swapTiles` and `collapseBoard` record slide codes in
 * `animDirections`. New tiles come from weighted tables loaded by `setDropTable` and drawn by
 * `pickWeightedGem`, and `layoutBoard` turns the grid size into pixel geometry and moves the
 * queued sprites along with it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class Display extends Canvas implements Runnable {

	private static int[] xOffsets = {0, 7};

	private static int[] scores;

	private static byte phase;

	public static int lineHeight;

	private static int tickCounter;

	private static Decoder renderer;

	private static short[][] spriteTable;

	private static boolean boardLocked;

	public static Random random;

	public static int screenWidth;

	public static int screenHeight;

	private static int activeSlot;

	private static byte[] equipSlots;

	private static long activeFlag;

	private static int[] costs;

	private static int[] cutsceneSpeeds;

	private static byte[][] gemFlags;

	private static short lastMoveCode;

	private static int[] cascadeScores;

	private static int[] comboScores;

	private static int[] bonusScores;

	private static int boardHeightCells;

	private static int cursorRow3;

	private static int bannerTimer2;

	private static int animationStep;

	private static int copyCount;

	private static ArrowButton activeSprite;

	private static int[] pixelIndexC;

	private static int[] cosTable;

	private static int[] activeSlots;

	private static int[] gemMultipliers;

	private static int gameMode;

	private static boolean[][] compatibleTiles;

	private static int boardCols2;

	private static int boardRows;

	/**
	 * Tile codes indexed [row][col]; -1 means empty, and every search in this class stays inside
	 * boardRows by boardCols2.
	 */
	private static int[][] board;

	/**
	 * Per-cell slide code set by swapTiles and collapseBoard: 1 and 2 for vertical swaps, 3 for
	 * the right-hand tile of a horizontal move, and 4 to 11 for a move of 1 to 8 columns.
	 */
	private static byte[][] animDirections;

	/**
	 * One row per run: tile, weight sum, multiplier product, start row, start column, then length,
	 * which is negative for horizontal runs and positive for vertical ones. It must have room for
	 * every run in the scanned area.
	 */
	private static int[][] cardTable;

	/**
	 * Number of valid rows in cardTable; findMatches resets it to zero on entry.
	 */
	private static int entityCount;

	private static int clickCount2;

	/**
	 * Weighted drop tables per slot as {tile, weight} pairs; frameIndex holds how many pairs are
	 * used and frameCounters holds the sum of their weights.
	 */
	private static byte[][][] battleFrames;

	private static byte[] frameIndex;

	private static int[] frameCounters;

	/**
	 * Best swap found so far by findBestMove. The second cell's row is stored in dragColB and its
	 * column in dragRowB.
	 */
	private static int anchorRow;

	private static int anchorCol;

	private static int dragColB;

	private static int dragRowB;

	private static int bestScore2;

	private static int activeSide;

	private static int comboCount;

	private static int boardLeft;

	private static int gridOriginY;

	private static int boardPixelHeight;

	private static int boardHeight;

	private static int cellWidth;

	private static int cellHeight;

	private static int[] colorPalette;

	private static int bonusPoints;

	/**
	 * Flat row-major match mask (index row * boardCols2 + col), kept up to date only in mode 0.
	 */
	private static boolean[] markedCells;

	private static int[] effectTimers;

	private static int[] baseValues2;

	private static int[] currentValues;

	private static boolean[] finished;

	private static int spriteCount;

	private static ArrowButton[] sprites2;

	private static String[][] labelTexts;

	public static String buildInfo;

	// Records every horizontal and vertical run of three or more matching tiles
	// inside the given rows and columns in cardTable.
	private static void findMatches(int rowFrom, int rowTo, int colFrom, int colTo) {
		// Runs are appended from index 0, so earlier results are overwritten.
		entityCount = 0;

		// Mode 0 clears the whole mask, even when only a window is scanned.
		if (gameMode == 0) {
			int total = boardCols2 * boardRows;
			for (int i = 0; i < total; i++) {
				markedCells[i] = false;
			}
		}

		for (int row = rowFrom; row <= rowTo; row++) {
			int col = colFrom;
			// A horizontal run needs three cells, so a run can only start at a column below
			// boardCols2 - 2.
			while (col <= colTo && col < boardCols2 - 2) {
				int end = col + 1;
				boolean found = false;
				int tile;
				// Weight per tile: 10 counts 5, 12..17 count 0, any other code counts 1. For
				// example, a run of 3, 10, 3 sums to 1 + 5 + 1 = 7.
				int fC = (tile = board[row][col]) == 10 ? 5 : tile >= 12 && tile <= 17 ? 0 : 1;

				// Empty cells never start a run. The first pair is checked against
				// compatibleTiles, and longer runs are extended cell by cell through rowMatchesAt.
				if (board[row][col] != -1 && board[row][end] != -1
						&& compatibleTiles[board[row][col]][board[row][end]]) {
					fC += board[row][end] == 10 ? 5 : board[row][end] >= 12 && board[row][end] <= 17 ? 0 : 1;

					for (end++; end < boardCols2 && rowMatchesAt(col, end, row); end++) {
						fC += board[row][end] == 10 ? 5 : board[row][end] >= 12 && board[row][end] <= 17 ? 0 : 1;
					}

				}

				int length;
				// When no run is found, end stays at col + 1, so length is 1 and the test fails.
				if ((length = end - col) >= 3) {
					found = true;
					int mul = 1;
					int first = board[row][col];

					for (int j = col; j < end; j++) {
						if (gameMode == 0) {
							markedCells[row * boardCols2 + j] = true;
						}

						int k;
						// The multiplier is the product of all positive mapSkillLevel values in
						// the run, and it stays 1 when there are none.
						if ((k = mapSkillLevel(board[row][j])) > 0) {
							mul *= k;
						}

						// The recorded tile becomes the last tile in the run whose level is 0, or
						// the starting tile if there is none.
						if (k == 0) {
							first = board[row][j];
						}
					}

					cardTable[entityCount][0] = first;
					cardTable[entityCount][1] = fC;
					cardTable[entityCount][2] = mul;
					cardTable[entityCount][3] = row;
					cardTable[entityCount][4] = col;
					// The sign is negated so that readers can tell horizontal runs from vertical
					// ones; a run of 4 from column 2 is stored with length -4.
					cardTable[entityCount][5] = -length;
					entityCount++;
				}

				if (found) {
					// a run ending on tiles 12..17 may start the next run
					if (board[row][end - 1] >= 12 && board[row][end - 1] <= 17) {
						col = end - 1;
						continue;
					}

					col = end;
					continue;
				}

				col++;
			}

		}

		for (int col = colFrom; col <= colTo; col++) {
			int row = rowFrom;
			// Vertical pass mirrors the horizontal one, with rows and columns exchanged and a
			// positive length.
			while (row <= rowTo && row < boardRows - 2) {
				int end = row + 1;
				boolean found = false;
				int fC = board[row][col] == 10 ? 5 : board[row][col] >= 12 && board[row][col] <= 17 ? 0 : 1;

				if (board[row][col] != -1 && board[end][col] != -1
						&& compatibleTiles[board[row][col]][board[end][col]]) {
					fC += board[end][col] == 10 ? 5 : board[end][col] >= 12 && board[end][col] <= 17 ? 0 : 1;

					for (end++; end < boardRows && columnMatchesAt(row, end, col); end++) {
						fC += board[end][col] == 10 ? 5 : board[end][col] >= 12 && board[end][col] <= 17 ? 0 : 1;
					}

				}

				int length;
				if ((length = end - row) >= 3) {
					found = true;
					int first = board[row][col];
					int mul = 1;

					for (int j = row; j < end; j++) {
						if (gameMode == 0) {
							markedCells[j * boardCols2 + col] = true;
						}

						int k;
						if ((k = mapSkillLevel(board[j][col])) > 0) {
							mul *= k;
						}

						if (k == 0) {
							first = board[j][col];
						}
					}

					cardTable[entityCount][0] = first;
					cardTable[entityCount][1] = fC;
					cardTable[entityCount][2] = mul;
					cardTable[entityCount][3] = row;
					cardTable[entityCount][4] = col;
					cardTable[entityCount][5] = length;
					entityCount++;
				}

				if (found) {
					if (board[end - 1][col] >= 12 && board[end - 1][col] <= 17) {
						row = end - 1;
						continue;
					}

					row = end;
					continue;
				}

				row++;
			}

		}
	}

	/**
	 * Always exchanges the two cells. With track set it also writes slide codes; calling it twice
	 * with track off restores the board exactly.
	 */
	private static void swapTiles(int r1, int c1, int r2, int c2, boolean track) {
		int tmp = board[r1][c1];
		board[r1][c1] = board[r2][c2];
		board[r2][c2] = tmp;

		// Vertical: the cell with the larger row gets 2 and the other gets 1.
		if (track) {
			if (r1 != r2) {
				if (r1 > r2) {
					animDirections[r1][c1] = 2;
					animDirections[r2][c2] = 1;
				} else {
					animDirections[r1][c1] = 1;
					animDirections[r2][c2] = 2;
				}
			} else if (c1 > c2) {
				if (board[r1][c1] != -1) {
					animDirections[r1][c1] = 3;
				}

				switch (c1 - c2) {
				case 1:
					animDirections[r2][c2] = 4;
					break;

				case 2:
					animDirections[r2][c2] = 5;
					break;

				case 3:
					animDirections[r2][c2] = 6;
					break;

				case 4:
					animDirections[r2][c2] = 7;
					break;

				case 5:
					animDirections[r2][c2] = 8;
					break;

				case 6:
					animDirections[r2][c2] = 9;
					break;

				case 7:
					animDirections[r2][c2] = 10;
					break;

				case 8:
					animDirections[r2][c2] = 11;
					break;

				default:
					break;
				}
			} else {
				if (board[r2][c2] != -1) {
					animDirections[r2][c2] = 3;
				}

				switch (c2 - c1) {
				case 1:
					animDirections[r1][c1] = 4;
					break;

				case 2:
					animDirections[r1][c1] = 5;
					break;

				case 3:
					animDirections[r1][c1] = 6;
					break;

				case 4:
					animDirections[r1][c1] = 7;
					break;

				case 5:
					animDirections[r1][c1] = 8;
					break;

				case 6:
					animDirections[r1][c1] = 9;
					break;

				case 7:
					animDirections[r1][c1] = 10;
					break;

				case 8:
					animDirections[r1][c1] = 11;
					break;

				default:
					break;
				}
			}
		}
	}

	// Tries every swap with the lower and right neighbour in one eighth of the board
	// and keeps the best-scoring one.
	private static int findBestMove(int side, int level, int part) {
		// Part 0 resets the best move, so the caller must run parts in order from 0 to 7 to search
		// the whole board.
		if (part == 0) {
			anchorRow = -1;
			anchorCol = -1;
			dragColB = -1;
			dragRowB = -1;
			bestScore2 = 0;
		}

		boolean isMode5 = gameMode == 5;
		int totalCells = boardCols2 * boardRows;
		// Integer division: on an 8x8 board each part covers 8 cells, for example part 2 covers
		// cells 16 to 23.
		int cellsPerPart = totalCells / 8;
		int startCell = part * cellsPerPart;
		int endCell = startCell + cellsPerPart;

		for (int i = startCell; i < endCell; i++) {
			int r = i / boardCols2;
			int c = i % boardCols2;
			// Tiles coded 18 are never moved, and in mode 5 column 0 is never a swap source.
			if (c == 0 && isMode5 || board[r][c] == 18)
				continue;

			if (r < boardRows - 1 && board[r + 1][c] != 18) {
				swapTiles(r, c, r + 1, c, false);
				// Rescans only a window around the swapped cells, clamped to the board; for r = 0,
				// c = 1 that is rows 0..1 and columns 0..1.
				findMatches(0 >= r - 2 ? 0 : r - 2, boardRows - 1 <= r + 1 ? boardRows - 1 : r + 1,
						0 >= c - 2 ? 0 : c - 2, c);

				if (entityCount > 0) {
					int score = 0;
					for (int m = 0; m < entityCount; m++) {
						switch (gameMode) {
						case 1:
							score += scoreCardWithTriple(m);
							break;
						case 2:
							score += scoreCardByKind(m);
							break;
						case 3:
							score += scoreCardNegated(m);
							break;
						case 4:
						case 6:
							score += scoreCardBase(m);
							break;
						case 5:
							score += scoreCardDoubled(m);
							break;
						default:
							score += calculateScore(side, m, level);
							break;
						}
					}

					// The first candidate is always taken, even with a score of 0. Equal scores
					// replace the best with about even odds.
					if (score > bestScore2 || anchorRow == -1
							|| score == bestScore2 && (random.nextInt() & Integer.MAX_VALUE) % 2 == 1) {
						bestScore2 = score;
						anchorRow = r;
						anchorCol = c;
						dragColB = r + 1;
						dragRowB = c;
					}
				}

				// The second swap undoes the first, so the board is unchanged when the method
				// returns.
				swapTiles(r, c, r + 1, c, false);
			}
			if (c < boardCols2 - 1 && board[r][c + 1] != 18) {
				swapTiles(r, c, r, c + 1, false);
				findMatches(0 >= r - 2 ? 0 : r - 2, r, 0 >= c - 2 ? 0 : c - 2,
						boardCols2 - 1 <= c + 1 ? boardCols2 - 1 : c + 1);

				if (entityCount > 0) {
					int score = 0;
					for (int m = 0; m < entityCount; m++) {
						switch (gameMode) {
						case 1:
							score += scoreCardWithTriple(m);
							break;
						case 2:
							score += scoreCardByKind(m);
							break;
						case 3:
							score += scoreCardNegated(m);
							break;
						case 4:
						case 6:
							score += scoreCardBase(m);
							break;
						case 5:
							score += scoreCardDoubled(m);
							break;
						default:
							score += calculateScore(side, m, level);
							break;
						}
					}

					if (score > bestScore2 || anchorRow == -1
							|| score == bestScore2 && (random.nextInt() & Integer.MAX_VALUE) % 2 == 1) {
						bestScore2 = score;
						anchorRow = r;
						anchorCol = c;
						dragColB = r;
						dragRowB = c + 1;
					}
				}

				swapTiles(r, c, r, c + 1, false);
			}
		}

		// Returns the best score across all parts searched since part 0.
		return bestScore2;
	}

	// Moves tiles into empty cells and fills the remaining gaps with new gems;
	// returns the longest distance a tile moved.
	private static int collapseBoard() {
		int moved = 0;

		for (int row = 0; row < boardRows; row++) {
			for (int col = 0; col < boardCols2; col++) {
				if (board[row][col] == -1) {
					// Looks to the right along the same row, so tiles close gaps toward column 0.
					int r = row;

					for (int c = col + 1; r >= 0 && r < boardRows && c >= 0 && c < boardCols2; c++) {
						int v;
						// A cell for which isTargetType is true stops the search, and this gap
						// stays empty in the first pass.
						if (isTargetType(v = board[r][c])) {
							break;
						}

						boolean flag4;
						switch (v) {
						case -1:
						case 18:
							flag4 = false;
							break;

						default:
							flag4 = true;
							break;
						}

						// Empty and 18 cells are passed over. The first other tile is swapped in
						// with tracking, and moved keeps the longest distance.
						if (flag4) {
							swapTiles(row, col, r, c, true);
							if (c - col > moved) {
								moved = c - col;
							}
							break;
						}

					}

				}

			}

		}

		boolean hadGap = false;

		// The second pass gives every gap that has no blocking cell to its right a new random gem.
		for (int row2 = 0; row2 < boardRows; row2++) {
			for (int col2 = 0; col2 < boardCols2; col2++) {
				if (board[row2][col2] == -1) {
					int r = row2;
					boolean canFill = true;
					hadGap = true;

					for (int c = col2 + 1; r >= 0 && r < boardRows && c >= 0 && c < boardCols2; c++) {
						if (isTargetType(board[r][c])) {
							canFill = false;
							break;
						}
					}

					if (canFill) {
						board[row2][col2] = pickRandomGem();

						// The slide code grows as the column shrinks: column 0 gets 11, column 7
						// gets 4, and higher columns get no code.
						switch (col2) {
						case 0:
							animDirections[row2][col2] = 11;
							break;

						case 1:
							animDirections[row2][col2] = 10;
							break;

						case 2:
							animDirections[row2][col2] = 9;
							break;

						case 3:
							animDirections[row2][col2] = 8;
							break;

						case 4:
							animDirections[row2][col2] = 7;
							break;

						case 5:
							animDirections[row2][col2] = 6;
							break;

						case 6:
							animDirections[row2][col2] = 5;
							break;

						case 7:
							animDirections[row2][col2] = 4;
							break;

						default:
							break;
						}
					}

				}

			}

		}

		// Filling gaps without sliding still returns 1, so a result of 0 means nothing on the
		// board changed.
		if (hadGap && moved == 0) {
			moved = 1;
		}

		return moved;
	}

	/**
	 * Returns false as soon as any horizontal or vertical run of three or more exists, and true
	 * only when there is none.
	 */
	private static boolean isDeadlocked() {
		for (int row = 0; row < boardRows; row++) {
			int end;

			for (int col = 0; col < boardCols2 - 2; col++) {
				end = col + 1;
				if (board[row][col] != -1 && board[row][end] != -1
						&& compatibleTiles[board[row][col]][board[row][end]]) {
					for (end++; end < boardCols2 && rowMatchesAt(col, end, row); end++) {
					}
				}
				if (end - col >= 3) {
					return false;
				}

			}

		}

		for (int col2 = 0; col2 < boardCols2; col2++) {
			for (int row2 = 0; row2 < boardRows - 2; row2++) {
				int end2 = row2 + 1;
				if (board[row2][col2] != -1 && board[end2][col2] != -1
						&& compatibleTiles[board[row2][col2]][board[end2][col2]]) {
					for (end2++; end2 < boardRows && columnMatchesAt(row2, end2, col2); end2++) {
					}
				}
				if (end2 - row2 >= 3) {
					return false;
				}

			}

		}

		return true;
	}

	// Pairs of {tile, weight} for random tile generation.
	private static byte[][] getDropTable(int slot) {
		byte[][] table = null;
		switch (slot) {
		// Weights add up to 7 x 14 + 1 + 1 = 100, so each 14-weight tile is drawn 14 times in 100.
		case 1:
			table = new byte[9][];
			table[0] = new byte[]{0, 14};
			table[1] = new byte[]{3, 14};
			table[2] = new byte[]{2, 14};
			table[3] = new byte[]{1, 14};
			table[4] = new byte[]{4, 14};
			table[5] = new byte[]{9, 14};
			table[6] = new byte[]{10, 1};
			table[7] = new byte[]{8, 14};
			table[8] = new byte[]{11, 1};
			break;

		case 2:
			table = new byte[6][];
			table[0] = new byte[]{12, 7};
			table[1] = new byte[]{13, 6};
			table[2] = new byte[]{14, 5};
			table[3] = new byte[]{15, 4};
			table[4] = new byte[]{16, 3};
			table[5] = new byte[]{17, 2};
			break;

		case 3:
			table = new byte[6][];
			table[0] = new byte[]{0, 10};
			table[1] = new byte[]{3, 10};
			table[2] = new byte[]{2, 10};
			table[3] = new byte[]{1, 10};
			table[4] = new byte[]{4, 10};
			table[5] = new byte[]{5, 10};
			break;

		case 4:
			table = new byte[5][];
			// Weights sum to 148; tile 23 is drawn 1 time in 148.
			table[0] = new byte[]{19, 60};
			table[1] = new byte[]{20, 48};
			table[2] = new byte[]{21, 36};
			table[3] = new byte[]{22, 3};
			table[4] = new byte[]{23, 1};
			break;

		case 5:
			table = new byte[5][];
			table[0] = new byte[]{24, 20};
			table[1] = new byte[]{25, 20};
			table[2] = new byte[]{26, 20};
			table[3] = new byte[]{27, 20};
			table[4] = new byte[]{28, 20};
			break;

		case 6:
			table = new byte[6][];
			table[0] = new byte[]{24, 20};
			table[1] = new byte[]{26, 20};
			table[2] = new byte[]{27, 20};
			table[3] = new byte[]{28, 20};
			table[4] = new byte[]{29, 20};
			table[5] = new byte[]{30, 5};
			break;

		case 7:
			table = new byte[7][];
			table[0] = new byte[]{0, 20};
			table[1] = new byte[]{3, 20};
			table[2] = new byte[]{2, 20};
			table[3] = new byte[]{1, 20};
			table[4] = new byte[]{4, 20};
			table[5] = new byte[]{5, 20};
			table[6] = new byte[]{6, 20};
			break;

		case 8:
			table = new byte[5][];
			table[0] = new byte[]{31, 25};
			table[1] = new byte[]{34, 25};
			table[2] = new byte[]{33, 25};
			table[3] = new byte[]{32, 25};
			table[4] = new byte[]{35, 20};
			break;
		}

		return table;
	}

	/**
	 * Only the first count pairs take part in drawing, and frameCounters is rebuilt from their
	 * weights.
	 */
	private static void setDropTable(int slot, byte[][] table, byte count) {
		battleFrames[slot] = table;
		frameIndex[slot] = count;
		frameCounters[slot] = 0;

		for (int i = 0; i < count; i++) {
			frameCounters[slot] += battleFrames[slot][i][1];
		}

	}

	/**
	 * Changes the weight of the first matching tile in slot 0 and keeps the total in step; an
	 * unknown tile changes nothing.
	 */
	private static void setDropWeight(int tile, byte power) {
		for (int i = 0; i < frameIndex[0]; i++) {
			if (battleFrames[0][i][0] == tile) {
				frameCounters[0] -= battleFrames[0][i][1];
				battleFrames[0][i][1] = power;
				frameCounters[0] += power;
				break;
			}

		}

	}

	/**
	 * A draw of 11 from slot 0 is replaced by a draw from slot 1.
	 */
	private static int pickRandomGem() {
		int tile;
		if ((tile = pickWeightedGem(0)) == 11) {
			tile = pickWeightedGem(1);
		}

		return tile;
	}

	private static int pickWeightedGem(int slot) {
		// Draws rnd from 1 to the total; a total of 0 makes the modulo throw ArithmeticException.
		int rnd = 1 + (random.nextInt() & Integer.MAX_VALUE) % (frameCounters[slot] - 1 + 1);

		// Weights are subtracted in order until rnd reaches zero or below. With weights 14, 14 and
		// rnd 20: 20 - 14 = 6, then 6 - 14 = -8, so the second tile is returned.
		for (int i = 0; i < frameIndex[slot]; i++) {
			if ((rnd -= battleFrames[slot][i][1]) <= 0) {
				return battleFrames[slot][i][0];
			}
		}

		// Reached only if frameCounters exceeds the sum of the used weights.
		return -1;
	}

	// Fills empty cells until the board holds no ready-made matches.
	private static void refillBoard() {
		do {
			for (int row = 0; row < boardRows; row++) {
				for (int col = 0; col < boardCols2; col++) {
					if (board[row][col] == -1) {
						board[row][col] = pickRandomGem();

						// In mode 4, target positions are redrawn until they differ from that
						// target's effectTimers value.
						if (gameMode == 4) {
							for (int target = 0; target < currentValues[0]; target++) {
								int c = targetRowFor(target);
								int k = rowSpacingFor(target, currentValues[0]);

								if (row == c && col == k) {
									while (board[row][col] == effectTimers[target]) {
										board[row][col] = pickRandomGem();
									}
								}
							}
						}
					}
				}
			}

			// The match list in cardTable and entityCount is read right after this call.
			refreshBoardRegion();
			if (entityCount > 0) {
				for (int k = 0; k < entityCount; k++) {
					int end = cardTable[k][5];

					// Here col is the start row, c the start column and row the offset. The inner
					// cells of each run are emptied and its ends are kept: a vertical run of 5
					// from row 2 clears rows 3 to 5, and the loop then refills them.
					for (int col = cardTable[k][3], c = cardTable[k][4], row = 1, n = end > 0 ? end : -end; row < n
							- 1; row++) {
						if (end > 0) {
							board[col + row][c] = -1;
						} else {
							board[col][c + row] = -1;
						}
					}
				}
			}
		} while (entityCount > 0);
	}

	private static void layoutBoard() {
		for (int i = 0; i < spriteCount; i++) {
			ArrowButton obj = sprites2[i];
			// Removes the old board offset from each sprite (x and y shifted right by 10) before
			// the offset is recomputed.
			obj.setPosition((obj.x >> 10) - boardLeft, (obj.y >> 10) - gridOriginY);
		}

		// The board is 336 pixels wide and centred; a 360-wide screen gives boardLeft 12.
		boardLeft = (screenWidth - 336) / 2;
		boardPixelHeight = 336;
		// In landscape outside mode 0, the board sits 12 pixels from the right edge.
		if (screenHeight < screenWidth && gameMode != 0) {
			boardLeft = screenHeight >= screenWidth ? screenWidth - 336 - 7 - 10 : screenWidth - 336 - 12;
		}

		if (gameMode == 5) {
			// Shifts bind looser than minus, so this is (screenHeight - 252) / 2; mode 5 uses a
			// 252-pixel-tall board.
			gridOriginY = screenHeight >= screenWidth ? screenHeight - 252 - 84 - 1 : screenHeight - 252 >> 1;
			boardHeight = 252;
		} else {
			gridOriginY = screenHeight >= screenWidth ? screenHeight - 336 - 40 : screenHeight - 336 >> 1;
			// Landscape outside mode 0 always centres vertically, replacing the value above.
			gridOriginY = screenHeight < screenWidth && gameMode != 0 ?
					(screenHeight >= screenWidth ? screenHeight - 42 - 336 >> 1 : screenHeight - 336 >> 1) : gridOriginY;

			boardHeight = 336;
		}

		for (int i = 0; i < spriteCount; i++) {
			ArrowButton obj = sprites2[i];
			// Adds the new offsets back, so sprites stay in the same place relative to the board.
			obj.setPosition((obj.x >> 10) + boardLeft, (obj.y >> 10) + gridOriginY);
		}

		// With 8 rows and 8 columns both cell sizes come to 336 / 8 = 42; mode 5 gives 252 / 8 =
		// 31.
		cellWidth = boardPixelHeight / boardRows;
		cellHeight = boardHeight / boardCols2;
		// Packed RGB colours are created once and kept across later layouts.
		if (colorPalette == null) {
			colorPalette = new int[5];
			colorPalette[0] = 16711680;
			colorPalette[3] = 65280;
			colorPalette[2] = 255;
			colorPalette[1] = 16776960;
			colorPalette[4] = 8388736;
		}

	}

	private static void playBonusEffect() {
		// Outside mode 0 the bonus fires when the counter is already 5 on entry, before this
		// call's matches are counted.
		if (clickCount2 == 5 && gameMode != 0) {
			short[] header = getFrames(5);
			short[] body = null;
			boolean outline = false;

			switch (gameMode) {
			case 1: {
				int cells = boardRows * boardCols2 - countTilesOfType(7);
				// Converts limit - 1 cells, at most 9, and never more than the non-7 count minus
				// one, so the retry loop always has a non-7 cell to land on.
				int limit = 10 <= cells ? 10 : cells;

				for (int n = 1; n < limit; n++) {
					int r;
					int c;

					do {
						r = 0 + (random.nextInt() & Integer.MAX_VALUE) % (boardRows - 1 + 1);
						c = 0 + (random.nextInt() & Integer.MAX_VALUE) % (boardCols2 - 1 + 1);
					} while (board[r][c] == 7);

					setCell(r, c, 7);
				}

				body = getFrames(6);
				break;
			}

			case 2:
				for (int n = 0; n < 2; n++) {
					int r;
					int c;
					int k;

					do {
						r = 0 + (random.nextInt() & Integer.MAX_VALUE) % (boardRows - 1 + 1);
						// Columns are drawn only from comboCount / 2 up to the last column, and
						// cells holding 18, 22 or 23 are redrawn.
						c = comboCount / 2
								+ (random.nextInt() & Integer.MAX_VALUE) % (boardCols2 - 1 - comboCount / 2 + 1);
					} while ((k = board[r][c]) == 18 || k == 22 || k == 23);

					setCell(r, c, 23);
				}

				body = getFrames(7);
				outline = true;
				break;

			case 3:
				baseValues2[0] = currentValues[0];
				body = getFrames(8);
				break;

			case 4:
			case 5:
			case 6:
				reduceMoves(5);
				body = getFrames(9);
				break;
			}

			playSound(8198, 0);
			int y = screenHeight >> 1;
			// Header is centred on screen and the body is drawn one lineHeight below it.
			queueSprite(header, 1, 0, screenWidth >> 1, y, 0, -1, 15, 0, 0);
			selectFont(1);
			y += lineHeight;
			queueSprite(body, 0, outline ? 1 : 0, screenWidth >> 1, y, 0, -1, 15, 0, 0);
		}

		// Runs on every call; the counter goes up only when matches are found.
		refreshBoardRegion();
		if (entityCount > 0) {
			renderEntities();
			if (++clickCount2 == 5 && gameMode == 0) {
				bonusPoints = bonusPoints + 100;
				// Puts a slot 1 gem inside the first run. Vertical length 3: 3 / 2 + 1 = 2, the
				// last cell. Horizontal length -3: -1 + 1 = 0, the start column. Horizontal -5: -2
				// + 1 = -1, the start column + 1.
				int offset = cardTable[0][5] / 2 + 1;
				int startRow = cardTable[0][3];
				int startCol = cardTable[0][4];

				if (offset > 0) {
					setCell(startRow + offset, startCol, pickWeightedGem(1));
				} else {
					setCell(startRow, startCol - offset, pickWeightedGem(1));
				}

				finished[activeSide] = true;
				playSound(8198, 0);
				short[] header = getFrames(5);
				int y = screenHeight >> 1;
				queueSprite(header, 1, 0, screenWidth >> 1, y, 0, -1, 15, 0, 0);
				selectFont(1);
				y += lineHeight;
				queueSprite(getFrames(10), 0, 0, screenWidth >> 1, y, 0, -1, 15, 0, 0);
				selectFont(0);
				renderer.setStyle(0);
				y += lineHeight;
				queueSprite(getFrames(11), 0, 0, screenWidth >> 1, y, 0, -1, 15, 0, 0);
				y += lineHeight;
				queueSprite(getFrames(14), 0, 0, screenWidth >> 1, y, 0, -1, 15, 0, 0);
			}

		}
	}

}
