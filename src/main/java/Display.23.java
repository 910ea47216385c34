/*
 * Resolves queued tile matches on a grid board and picks the computer player's move, keeping all
 * game state in static fields shared by every method. Each queued match is a row of cardTable, and
 * entityCount says how many rows are live. renderEntities clears every queued cell through
 * revealTile. Clearing a type-10 tile queues its neighbours through revealNeighbor and addEntity,
 * which lengthens the same queue. It then shows combo text and applies each match's effect for
 * gameMode; mode 0 routes through updateEntity, which adds bonuses, runs card rules, scales by the
 * factor and sends the result to stats, damage or enemyHp. chooseAiAction separately reads the
 * board, groupCounts and currentValues to choose a card option and a move kind.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Every field and method is static, so all methods work on one shared game, with board, cardTable,
 * entityCount, activeSide and otherPlayer as the common working set.
 */
public final class Display extends Canvas implements Runnable {
    private static int[] rangeSeven = {0, 7};
    private static int[] range442 = {0, 442};
    private static int[] range73 = {0, 73};
    private static int[] auxTable;
    private static String statusText;
    private static byte stateCode;
    public static int lineHeight;
    private static Renderer renderer;
    private static short[][] frameData;
    private static long timeStart;
    private static long timeLast;
    private static int cueState;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    private static short[] rowData;
    private static int scrollOffset;
    private static int tickCounter;
    private static int frameCounter;
    private static int savedCounter;
    private static boolean[] optionFlags;
    private static byte currentPlayer2;
    private static byte[] playerFlags;
    private static int[] itemKinds;
    private static int stepCount;
    private static byte menuSelection;
    private static int[] colorMasks;
    private static int[] tileCounts;
    private static int[] gemWeights;
    private static byte[][] cardData;
    private static short[][] layoutTable;
    private static short[][] spriteTable;
    private static short[][] glyphTable;
    private static short[][] paletteTable;
    private static int[] targetPool;
    private static int[] keyBits;
    private static int comboCount;
    private static int[] attackValues;
    private static int turnState;
    private static int gameMode;
    private static int boardCols2;
    private static int boardRows;
    /**
     * Indexed board[x][y] with x below boardRows and y below boardCols2; -1 marks an empty cell.
     */
    private static int[][] board;
    /**
     * One row per queued match: [0] tile type, [1] amount, [2] factor, [3] x, [4] y, [5] signed
     * length (positive runs along x, negative along y).
     */
    private static int[][] cardTable;
    /**
     * Count of live rows in cardTable; addEntity appends at this index and then increments it.
     */
    private static int entityCount;
    private static int bestScore2;
    /**
     * Set by chooseAiAction to the option that won its chance roll, or -1 when none did.
     */
    private static int chosenAction;
    /**
     * Written by chooseAiAction for options 22 and 104 as a one-bit mask of the most common tile
     * type, or 0 when that type is too scarce.
     */
    private static int bonusFlags;
    /**
     * activeSide and otherPlayer index the per-side arrays such as groupCounts, currentValues,
     * effectCodes and pendingDamage.
     */
    private static int activeSide;
    private static int otherPlayer;
    private static int boardLeft;
    private static int gridOriginY;
    private static int boardHeight;
    private static int cellWidth;
    private static int animNumerator;
    private static int animDenominator;
    /**
     * Flat per-cell flags at index x * boardCols2 + y, the same x and y as board[x][y].
     */
    private static boolean[] markedCells;
    /**
     * currentValues and baseValues2 are per-side pairs; mode 3 never lets currentValues[0] rise
     * above baseValues2[0], and AI options 10, 24 and 73 are ruled out when they are equal.
     */
    private static int[] currentValues;
    private static int[] baseValues2;
    /**
     * Five counters per side; mode 2 adds to slots 0 to 2, mode 3 lowers side 0's slot for the
     * matched type, and the AI thresholds read them.
     */
    private static int[][] groupCounts;
    private static int[] enemyHp;
    private static int[] pendingDamage;
    private static int[][] cardTargets;
    /**
     * Per-slot target chosen by chooseAiAction; -1 means none has been cached yet.
     */
    private static int[] cachedTarget;
    /**
     * Five option codes per slot, with -1 for an empty entry; cardFlags holds a parallel flag per
     * entry, and a nonzero flag skips that option.
     */
    private static int[][] cardOptions;
    private static int[][] cardFlags;
    private static boolean[] finished;
    /**
     * Ten rule slots per side; a nonzero code means applyCardRule runs for that slot during
     * updateEntity.
     */
    private static int[][] effectCodes;
    private static int[][] cardCounts;
    private static boolean debugMode;
    public static int[] tileColors;

   /**
    * Clears the tiles of every queued match, shows the combo text for
    * matches of four or five, and then applies each match's effect for the
    * current game mode.
    */
    private static void renderEntities() {
		// Becomes true once any match of four or five has played its sound, and it is never reset
		// inside the loop, so after that no later match in the same call queues its own mode cue.
		boolean sound = false;
        // The bound rereads entityCount each pass, so neighbours that a type-10 tile appends
        // during this loop are cleared in the same loop, and a chain of type-10 tiles keeps
        // spreading.
        for (int entity = 0; entity < entityCount; entity++) {
            int x = cardTable[entity][3];
            int y = cardTable[entity][4];
            int length = cardTable[entity][5];

            // A positive length runs along x, a negative one along y.
            for (int step = 0; step < (length > 0 ? length : -length); step++) {
                if (length > 0) {
                    revealTile(x + step, y);
                } else {
                    revealTile(x, y + step);
                }
            }
        }


        // Effects run only after every cell is cleared, so setCell calls below that place new
        // tiles are not wiped by a later match's clearing.
        for (int entity = 0; entity < entityCount; entity++) {
            int type = cardTable[entity][0];
            int amount = cardTable[entity][1];
            int factor = cardTable[entity][2];
            int length = cardTable[entity][5];
            int x = cardTable[entity][3];
            int y = cardTable[entity][4];


            // Combo text and sounds are skipped entirely while turnState is 1, but the mode
            // effects below still apply.
            if (turnState != 1) {
                short[] sprite = null;
                short[] overlay = null;
                int variant = 0;
                if ((length > 0 ? length : -length) == 8) {
    				debugMode = true;
                }
                if ((length > 0 ? length : -length) == 5) {
                    sprite = getFrames(13);

                    switch (gameMode) {
                    case 0:
                        overlay = getFrames(15);
                        break;
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                        overlay = getFrames(17);
                        break;
                    case 2:
                        overlay = getFrames(19);
                        variant = 1;
                        break;
                    case 3:
                        overlay = getFrames(21);
                        break;
                    }

                    playSound(8198, 0);
                	sound = true;
                } else if ((length > 0 ? length : -length) == 4) {
                    sprite = getFrames(12);


                    switch (gameMode) {
                    case 0:
                        overlay = getFrames(14);
                        break;
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                        overlay = getFrames(16);
                        break;
                    case 2:
                        overlay = getFrames(18);
                        variant = 2;
                        break;
                    case 3:
                        overlay = getFrames(20);
                        break;
                    }


					queueCue(5);
					sound = true;
                }

                if (sprite != null) {
                    int rowY = computeRowY(entity, false);
                    // Captures font 1's lineHeight and then switches back to font 0, so both
                    // heights are known and lineHeight holds font 0's height for the fit test.
                    selectFont(1);
                    int smallHeight = lineHeight;
                    selectFont(0);
                    renderer.setLayer(0);
                    // Move the text up when both lines would run past the bottom of the play area.
                    if (overlay != null && rowY >= (screenHeight >= screenWidth ? screenHeight - 336 - 40 : screenHeight - 336 >> 1) + 336 - (smallHeight + lineHeight)) {
                        rowY -= smallHeight + measureText(overlay, screenWidth) * lineHeight;
                    }


                    queueSprite(sprite, 1, 0, screenWidth >> 1, rowY, 0, -1, 15, 0, 4);

                    if (overlay != null) {
                        selectFont(1);
                        // Font 1 is selected just above, so the second line sits one font-1 line
                        // below the first.
                        int line2Y = rowY + lineHeight;
                        queueSprite(overlay, 0, variant, screenWidth >> 1, line2Y, 0, -1, 15, 0, 4);
                    }
                }
            }


            switch (gameMode) {
            case 0:
                updateEntity(entity);
                // Only five-or-longer matches drop a new gem; half = 5 / 2 = 2, so a horizontal
                // match starting at x = 3 puts it at x = 5, its middle cell.
                if ((length > 0 ? length : -length) >= 5) {
                    int half = (length > 0 ? length : -length) / 2;
                    if (length > 0) {
                        setCell(x + half, y, pickWeightedGem(1));
                        // This break leaves the whole mode switch, so the vertical placement below
                        // never runs for a horizontal match.
                        break;
                    }
                    setCell(x, y + half, pickWeightedGem(1));
                }
                break;


            case 1: {
                // Drains currentValues[0] one unit at a time, up to amount * factor units,
                // stopping at zero. From 23 with amount 3 and factor 2 it falls to 17 and shows
                // the number once, at 20.
                if (isSpecialKind(type) && currentValues[0] > 0) {
                    int remaining = amount * factor;
                    while (remaining > 0 && currentValues[0] > 0) {
                        remaining--;
                        currentValues[0]--;
                        if (currentValues[0] > 0 && currentValues[0] % 10 == 0) {
                            setStringText(40, new StringBuffer().append("").append(currentValues[0]).toString());
                            queueSprite(getFrames(23), 0, 0, screenWidth >> 1, screenHeight >> 1, 0, -1, 30, 0, 0);
                        }
                    }

                    if (!sound) {
	                    queueCue(1);
	                }
                } else {
	                if (!sound) {
	                    queueCue(3);
	                }
                }
                // With half = (len - 1) / 2, tile 7 goes on the middle cell: offset 1 for three,
                // offsets 1 and 2 for four, and offsets 1, 2 and 3 for five.
                int half = ((length > 0 ? length : -length) - 1) / 2;
                if (length > 0) {
                    setCell(x + half, y, 7);
                } else {
                    setCell(x, y + half, 7);
                }

                if ((length > 0 ? length : -length) >= 4) {
                    if ((length > 0 ? length : -length) == 4) {
                        reduceMoves(1);
                    } else {
                        reduceMoves(2);
                    }

                    if (length > 0) {
                        setCell(x + half + 1, y, 7);
                        if ((length > 0 ? length : -length) >= 5) {
                            setCell(x + half - 1, y, 7);
                        }
                    } else {
                        setCell(x, y + half + 1, 7);
                        if ((length > 0 ? length : -length) >= 5) {
                            setCell(x, y + half - 1, 7);
                        }
                    }
                }
                break;
            }


            case 2:
				if (!sound) {
	                queueCue(0);
	            }

                // Types 19, 20 and 21 add the amount times 1, 3 or 5 to slot 0; types 22 and 23
                // add amount / 3 with integer division, so an amount of 5 adds only 1.
                switch (type) {
                case 19:
                    groupCounts[activeSide][0] += amount;
                    break;
                case 20:
                    groupCounts[activeSide][0] += amount * 3;

                    break;
                case 21:
                    groupCounts[activeSide][0] += amount * 5;
                    break;
                case 22:
                    groupCounts[activeSide][1] += amount / 3;
                    break;
                case 23:
                    groupCounts[activeSide][2] += amount / 3;
                    break;
                }
                if ((length > 0 ? length : -length) >= 4) {
                    // For a length of 4 or 5, half is 2; the middle cell becomes tile 22 for four
                    // and tile 23 for five or more.
                    int half = (length > 0 ? length : -length) / 2;
                    int tileType = 22;
                    if ((length > 0 ? length : -length) >= 5) {
                        tileType = 23;
                    }
                    if (length > 0) {
                        setCell(x + half, y, tileType);
                        break;
                    }
                    setCell(x, y + half, tileType);
                }
                break;


            case 3:
                // Type 30 lowers currentValues[0] by one and skips the refill and the counter
                // update below.
                if (type == 30) {
                    currentValues[0]--;
                    break;
                }

                if ((length > 0 ? length : -length) == 4) {
                    // A four adds 1 and a five adds 2, capped at baseValues2[0]; with current 9,
                    // base 10 and a five, the result is min(10, 11) = 10.
                    currentValues[0] = baseValues2[0] <= currentValues[0] + 1 ? baseValues2[0] : currentValues[0] + 1;
                } else if ((length > 0 ? length : -length) == 5) {
                    currentValues[0] = baseValues2[0] <= currentValues[0] + 2 ? baseValues2[0] : currentValues[0] + 2;
                } else {
                    if (!sound) {
		                queueCue(6);
		            }
                }
                int code = type;
                int bonusIndex = 0;
                // Types 24 and 26 to 29 map to counter slots 0 to 4; any other type leaves
                // bonusIndex at 0, so it shares slot 0 with type 24.
                switch (code) {
                case 24:
                    bonusIndex = 0;
                    break;
                case 26:
                    bonusIndex = 1;
                    break;
                case 27:
                    bonusIndex = 2;
                    break;
                case 28:
                    bonusIndex = 3;
                    break;
                case 29:
                    bonusIndex = 4;
                    break;
                }
                int slot = bonusIndex;
                // Always side 0's counter; it drops by the match length, and the two messages
                // appear only on the call that brings it to exactly zero.
                if (groupCounts[0][slot] > 0) {
                    adjustStat(0, slot, -(length > 0 ? length : -length));
                    if (groupCounts[0][slot] == 0) {
                        int midY = gridOriginY + (boardHeight >> 1);
                        queueSprite(getFrames(24), 1, 0, screenWidth >> 1, midY, 0, -1, 30, 0, 0);
                        selectFont(1);
                        int subY = midY + lineHeight;
                        queueSprite(getFrames(25), 1, 0, screenWidth >> 1, subY, 0, -1, 30, 0, 0);
                    }
                }
                break;


            case 4:
                if ((length > 0 ? length : -length) == 4) {
                    reduceMoves(1);
                    break;
                }
                if ((length > 0 ? length : -length) == 5) {
                    reduceMoves(2);
                    break;
                }
                if (!sound) {
	                queueCue(0);
	            }
                break;


            case 5:
                // A vertical match whose top cell is in row 0 turns that cell into tile 18 and
                // adds one to pendingDamage[0]; this runs before the length checks, so fours and
                // fives get it too.
                if (length < 0 && y == 0) {
                    setCell(x, y, 18);
                    pendingDamage[0]++;
                }
                if ((length > 0 ? length : -length) == 4) {
                    reduceMoves(1);
                    break;
                }
                if ((length > 0 ? length : -length) == 5) {
                    reduceMoves(2);
                    break;
                }
                if (!sound) {
	                queueCue(6);
	            }
                break;


            case 6:
                if ((length > 0 ? length : -length) == 4) {
                    reduceMoves(1);
                } else if ((length > 0 ? length : -length) == 5) {
                    reduceMoves(2);
                } else {
                    if (!sound) {
		                queueCue(2);
		            }
                }
                // Each cell counts only once across the whole call, so where a horizontal and a
                // vertical match cross, the shared cell lowers currentValues[0] once, never below
                // zero.
                for (int idx = 0; idx < (length > 0 ? length : -length); idx++) {
                    int tx;int ty;
                    if (length > 0) {
                        tx = x + idx;
                        ty = y;
                    } else {
                        tx = x;
                        ty = y + idx;
                    }
                    if (!markedCells[tx * boardCols2 + ty]) {
                        markedCells[tx * boardCols2 + ty] = true;

                        if (currentValues[0] > 0) {
                            currentValues[0]--;

                            if (currentValues[0] % 10 == 0 && currentValues[0] > 0) {
                                setStringText(40, new StringBuffer().append("").append(currentValues[0]).toString());
                                queueSprite(getFrames(22), 0, 0, screenWidth >> 1, screenHeight >> 1, 0, 1, 30, 0, 0);
                            }
                        }
                    }
                }
                break;
            }

		}
    }


    /**
     * Clears the tile at (x, y).
     *
     * A tile of type {@code 10} also queues its eight neighbours.
     */
    private static void revealTile(int x, int y) {
        // The type is saved before setCell clears the cell, so the type-10 test below still sees
        // the original tile.
        int tile = board[x][y];
        if (board[x][y] != -1) {
			initView(x, y, 0, nextValidTile(board[x][y]));
            setCell(x, y, -1);
        }

        // Neighbours are only queued here, not cleared; renderEntities' first loop clears them
        // when it reaches their new rows.
        if (tile == 10) {
            revealNeighbor(x - 1, y - 1);
            revealNeighbor(x - 1, y);
            revealNeighbor(x - 1, y + 1);
            revealNeighbor(x, y - 1);
            revealNeighbor(x, y + 1);
            revealNeighbor(x + 1, y - 1);
            revealNeighbor(x + 1, y);
            revealNeighbor(x + 1, y + 1);
        }
    }





    /**
     * Queues the cell at (x, y) if it lies on the board and is not empty.
     */
    private static void revealNeighbor(int x, int y) {
        // The bounds are tested before board is read, so edge and corner tiles never index outside
        // the grid; already empty cells are not queued.
        if (x >= 0 && x < boardRows && y >= 0 && y < boardCols2 && board[x][y] != -1) {
            addEntity(x, y);
        }
    }


    /**
     * Registers a single board cell as a card-queue entity.
     *
     * Tile {@code 10} gets the value 5, tiles {@code 12-17} get zero and all
     * others get 1. In game mode {@code 0} the cell is marked so it won't be
     * processed twice.
     */
    private static void addEntity(int x, int y) {
        // In mode 0 a cell already marked, whether by an earlier neighbour queue or by this call,
        // is not queued again.
        if (gameMode == 0 && markedCells[x * boardCols2 + y]) {
            return;
        }
        int tileId;
        if ((tileId = board[x][y]) != -1) {

            cardTable[entityCount][0] = tileId;
            // A length of 1 is read as one cell along x, so clearing touches only (x, y), and none
            // of the four-or-five effects fire for it.
            cardTable[entityCount][5] = 1;
			cardTable[entityCount][1] = tileId == 10 ? 5 : (tileId >= 12 && tileId <= 17 ? 0 : 1);
			cardTable[entityCount][2] = 1;
            cardTable[entityCount][3] = x;
            cardTable[entityCount][4] = y;
            if (gameMode == 0) {
                markedCells[x * boardCols2 + y] = true;
            }
            entityCount++;
        }
    }






    /**
     * Adds bonuses and card rules to an entity's value, multiplies it by its
     * factor and applies the result to the acting side.
     */
    private static void updateEntity(int entity) {
		// Only matches of three or more get the side bonus, so single cells queued by addEntity
		// keep their base amount.
		if ((cardTable[entity][5] > 0 ? cardTable[entity][5] : -cardTable[entity][5]) > 2) {
            int kind = cardTable[entity][0];
            int bonus = 0;
			if (kind == 9 || kind == 10) {
                bonus = attackPower(activeSide);
			} else if (kind == 8) {
                bonus = getSpeedStat(activeSide);
			} else if (isPassiveKind(kind)) {
                bonus = cardCounts[activeSide][kind];
            }
            cardTable[entity][1] += bonus;
        }


		// Rules run before the factor is applied at the end, so whatever they leave in columns 1
		// and 2 is what gets multiplied.
		for (int effectSlot = 0; effectSlot < 10; effectSlot++) {
            if (effectCodes[activeSide][effectSlot] != 0) {
                applyCardRule(effectSlot, activeSide, entity);
            }
        }

		// Only the other side's rules of kind 1 and 2 react to this match.
		for (int effectSlot = 0; effectSlot < 10; effectSlot++) {
            int code;
			if ((code = effectCodes[otherPlayer][effectSlot]) != 0) {
				switch (code) {
				case 1:
				case 2:
					applyCardRule(effectSlot, otherPlayer, entity);
					break;
				}
            }
        }

        // Any match of four or more sets finished for the acting side.
        if ((cardTable[entity][5] > 0 ? cardTable[entity][5] : -cardTable[entity][5]) >= 4) {
			finished[activeSide] = true;
        }
        // A zero factor is treated as 1, so the multiply below can never wipe out the amount; an
        // amount of 4 with a factor of 3 becomes 12.
        if (cardTable[entity][2] == 0) {
            cardTable[entity][2] = 1;
        }
        cardTable[entity][1] *= cardTable[entity][2];
        int kind;
		// Passive kinds raise the side's stat, special kinds become damage against the other side,
		// and kind 8 raises enemyHp for the acting side; any other kind is applied nowhere here.
		if (isPassiveKind(kind = cardTable[entity][0])) {
            drawFloatingNumber(entity);
			adjustStat(activeSide, cardTable[entity][0], cardTable[entity][1]);
			return;
		} else if (isSpecialKind(kind)) {
            drawFloatingNumber(entity);
            int amount = cardTable[entity][1];
			// Only side 0 with playerFlags[currentPlayer2] equal to 1 also gets addValue(2, 2,
			// amount) before the damage is recorded.
			if (activeSide == 0 && playerFlags[currentPlayer2] == 1) {
                addValue(2, 2, amount);
			}
			applyHealEffects(amount);
			pendingDamage[otherPlayer] += amount;
			return;
		} else if (kind == 8) {
            drawFloatingNumber(entity);
			enemyHp[activeSide] += cardTable[entity][1];
			return;
        }
    }


    /**
     * Draws a floating "+N" number above the entity's position.
     *
     * @param entity index into {@code cardTable}
     */
    private static void drawFloatingNumber(int entity) {
        // Starts at the centre of the match's first column. With boardLeft 10, cellWidth 20, x = 2
        // and a length of 3, it is 10 + 40 + 10 = 60, then shifts by 20 to 80, the centre of the
        // middle cell; vertical matches have a negative length and get no shift.
        int x = boardLeft + cardTable[entity][3] * cellWidth + cellWidth / 2;
        int wide;
		if ((wide = cardTable[entity][5]) > 1) {
            x += cellWidth * (wide / 2);
        }
        int cx = x;

        int rowY = computeRowY(entity, true);


        // The text is drawn half a line above rowY, with the label built as "+" and the final
        // scaled amount.
        queueSprite(encodeText(new StringBuffer().append("+").append(cardTable[entity][1]).toString()), 2, nextValidTile(cardTable[entity][0]), cx, rowY - lineHeight / 2, 0, 1, 15, 0, 4);
    }

























	/**
	 * Chooses the computer player's next move.
	 *
	 * Caches a target for the slot if none is set, then tries the slot's
	 * card options from a random start and keeps the first one whose chance
	 * roll succeeds. Returns 1, 2 or 3 for the kind of move chosen.
	 */
	private static int chooseAiAction(int slot) {
		// A target is picked only once per slot; if neither of the two candidate entries is valid,
		// it stays -1 and is tried again on the next call.
		if (cachedTarget[slot] == -1) {
			boolean validFirst = isValidIndex(cardTargets[slot][3]);
			boolean validSecond = isValidIndex(cardTargets[slot][2]);

			// Cache a target if one exists.

			if ((validFirst && !validSecond)) {
				cachedTarget[slot] = cardTargets[slot][3];
			} else if (validSecond && !validFirst) {
				cachedTarget[slot] = cardTargets[slot][2];
			} else if (validSecond && validFirst) {
				// Masking off the sign bit keeps the remainder non-negative, so pick is 0 or 1;
				// the same mask is used on every random draw below.
				int pick = (random.nextInt() & 0x7FFFFFFF) % 2;
				if (pick == 0) {
					cachedTarget[slot] = cardTargets[slot][3];
				} else {
					cachedTarget[slot] = cardTargets[slot][2];
				}
			}
		}

		int limit = 5;
		// Starting at a random entry and wrapping modulo 5 checks each of the five options exactly
		// once, but in a different order each call, so the first to pass is not always the same.
		int start = (random.nextInt() & 0x7FFFFFFF) % limit;

		int card = -1;

		for (int delta = 0; delta < limit; delta++) {
			int slotIndex = (start + delta) % limit;
			int action;

			if ((action = cardOptions[slot][slotIndex]) != -1) {
				// Check that the board holds a tile the option needs.

				int requiredColor;
				boolean hasTile = false;

				// A required type of -1 or 0 means the option needs no tile. Otherwise it is a bit
				// mask tested against keyToBit of every cell, read row by row with row = i /
				// boardCols2 and col = i % boardCols2.
				if (((requiredColor = cellTypeOf(action)) == -1) || (requiredColor == 0)) {
					hasTile = true;
				} else {
					for (int i = 0; i < boardCols2 * boardRows; i++) {
						int row = i / boardCols2;
						int col = i % boardCols2;
						if ((keyToBit(board[row][col]) & requiredColor) != 0) {
							hasTile = true;
							break;
						}
					}
				}

				if (hasTile) {
					boolean mustList = exceedsThreshold(slot, action);

					// Skip flagged options and those ruled out above.

					if (cardFlags[slot][slotIndex] != 0 || mustList) {
						continue;
					}

					// The action-specific probability.

					int prob = 50;
					// Every option starts at a 50 percent chance; a case sets 0 to rule it out or
					// 100 to make it certain, and codes with no case keep 50.
					switch (action) {
					case 1:
						if (countTilesOfType(0) < 5) {
							prob = 0;
						}
						break;
					case 4:
						int total = 0;
						for (int k = 0; k < 5; k++) {
							total += groupCounts[otherPlayer][k];
						}
						if (total < 20) {
							prob = 0;
						}
						break;
					case 5:
						prob = 100;
						break;
					case 22:
					case 104:
						int score0 = countTilesOfType(0);
						int score3 = countTilesOfType(3);
						int score2 = countTilesOfType(2);
						int score4 = countTilesOfType(4);
						int score1 = countTilesOfType(1);

						// Picks the most common of tile types 0 to 4, trying them in the order 0,
						// 3, 2, 4, 1. A later type must be strictly larger to win, so with counts
						// 4, 7 and 7 for types 0, 3 and 2, type 3 wins with flag 0x08. bonusFlags
						// keeps its value even if the final roll fails.
						int best = score0;
						bonusFlags = 0x01;
						if (best < score3) {
							best = score3;
							bonusFlags = 0x08;
						}
						if (best < score2) {
							best = score2;
							bonusFlags = 0x04;
						}
						if (best < score4) {
							best = score4;
							bonusFlags = 0x10;
						}
						if (best < score1) {
							best = score1;
							bonusFlags = 0x02;
						}

						if (best < 5) {
							prob = 0;
							bonusFlags = 0;
						}
						break;
					case 9:
					case 122:
					case 123:
						if (countTilesOfType(9) + countTilesOfType(10) < 4) {
							prob = 0;
						}
						break;
					case 10:
						if (currentValues[activeSide] == baseValues2[activeSide]) {
							prob = 0;
						}
						break;
					case 16:
						// Integer division: with a base of 100, a current value of 25 gives 4 and
						// allows the option, while 26 gives 3 and rules it out.
						if (baseValues2[activeSide] / currentValues[activeSide] < 4) {
							prob = 0;
						}
						break;
					case 23:
						if (countTilesOfType(18) == 0) {
							prob = 0;
						} else {
							// Between 10 and 50 percent, drawn fresh each time, and only while at
							// least one type-18 tile is on the board.
							prob = 10 + ((random.nextInt() & 0x7FFFFFFF) % 41);
						}
						break;
					case 24:
						if (currentValues[activeSide] == baseValues2[activeSide]) {
							prob = 0;
						}
						break;
					case 40:
						if (countTilesOfType(2) < 10) {
							prob = 0;
						}
						break;
					case 45:
						if (hasCard(otherPlayer, 14) || hasCardWithValue(otherPlayer, 5, 45)) {
							prob = 0;
						}
						break;
					case 46:
						if (groupCounts[activeSide][4] < 10 || hasCardWithValue(activeSide, 10, 46)) {
							prob = 0;
						}
						break;
					case 47:
						if (countTilesOfType(2) < 6) {
							prob = 0;
						}
						break;
					case 48:
						if (countTilesOfType(0) + countTilesOfType(1) < 8) {
							prob = 0;
						}
						break;
					case 53:
						if (countTilesOfType(3) < 5) {
							prob = 0;
						}
						break;
					case 58:
						if (groupCounts[activeSide][3] < 5) {
							prob = 0;
						}
						break;
					case 62:
						if (countTilesOfType(0) < 6) {
							prob = 0;
						}
						break;
					case 63:
						if (groupCounts[activeSide][1] < 5) {
							prob = 0;
						}
						break;
					case 65:
						if (countTilesOfType(1) < 6) {
							prob = 0;
						}
						break;
					case 67:
						if (countTilesOfType(3) < 6) {
							prob = 0;
						}
						break;
					case 73:
						if (currentValues[activeSide] == baseValues2[activeSide] || groupCounts[activeSide][3] < 5) {
							prob = 0;
						}
						break;
					case 76:
						if (countTilesOfType(4) < 6) {
							prob = 0;
						}
						break;
					case 77:
						if (countTilesOfType(4) < 6) {
							prob = 0;
						}
						break;
					case 83:
						if (countTilesOfType(8) < 5) {
							prob = 0;
						}
						break;
					case 87:
						if (countTilesOfType(1) < 6) {
							prob = 0;
						}
						break;
					case 94:
						// A low chance of 1 to 5 percent, drawn fresh each time.
						prob = 1 + ((random.nextInt() & 0x7FFFFFFF) % 5);
						break;
					case 95:
						if (groupCounts[activeSide][1] < 10) {
							prob = 0;
						}
						break;
					case 96:
						if (groupCounts[activeSide][2] < 10 || hasCardWithValue(activeSide, 10, 96)) {
							prob = 0;
						}
						break;
					case 99:
						if (countTilesOfType(8) < 10) {
							prob = 0;
						}
						break;
					case 112:
						if (currentValues[activeSide] >= 3 * baseValues2[activeSide] / 4 || groupCounts[activeSide][0] < 0) {
							prob = 0;
						}
						break;
					case 113:
						if (groupCounts[activeSide][4] < 8) {
							prob = 0;
						}
						break;
					case 116:
						prob = 100;
						break;
					case 121:
						if (groupCounts[activeSide][0] < 12) {
							prob = 0;
						}
						break;
					case 127:
						if (groupCounts[otherPlayer][4] < 10) {
							prob = 0;
						}
						break;
					case 130:
						if (hasCard(otherPlayer, 24)) {
							prob = 100;
						} else {
							prob = 0;
						}
						break;
					}

					// The draw is 0 to 99, so a chance of 0 never passes and 100 always passes;
					// the first passing option ends the scan.
					if (((random.nextInt() & 0x7FFFFFFF) % 100) < prob) {
						card = action;
						break;
					}
				}
			}
		}

		chosenAction = card;

		// A larger bias makes the first two move kinds less likely: 50 for item kind 1, 25 for
		// kind 2, otherwise 0.
		int bias = 0;
		if (itemKinds[currentPlayer2] == 1) {
			bias = 50;
		} else if (itemKinds[currentPlayer2] == 2) {
			bias = 25;
		}

		int choice;
		// Move 1 needs a draw from -100 to 100 above the bias, about 100/201 with a bias of 0.
		// Move 2 needs a draw from 0 to 100 above the bias, 75/101 with a bias of 25. A bestScore2
		// of 5000 or more always gives move 3. Short-circuiting means canPlace and isTargetValid
		// run only after their rolls pass.
		if (bestScore2 < 5000 && ((random.nextInt() & 0x7FFFFFFF) % 201) - 100 > bias && canPlace(slot, cachedTarget[slot])) {
			choice = 1;
		} else if (bestScore2 < 5000 && ((random.nextInt() & 0x7FFFFFFF) % 101) > bias && isTargetValid(slot, chosenAction)) {
			choice = 2;
		} else {
			choice = 3;
		}
		return choice;
	}


	/**
	 * Returns {@code true} unless the index is -1, the marker for an empty slot.
	 */
	private static boolean isValidIndex(int index) {
		if (index == -1) {
			return false;
		} else {
			return true;
		}
	}






	/**
	 * Sets both animation counters to the given value.
	 */
	private static void setPointer(int pointer) {
		animDenominator = pointer;
		animNumerator = pointer;
	}

}
