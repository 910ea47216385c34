/*
 * Game rules and on-screen feedback for a two-player board and card game drawn on a MIDP Canvas.
 * Each player owns ten effect slots; countCooldownKinds[player][slot] holds the effect kind,
 * getSlotValue reads that slot's parameters, and each resolver switches on the kind to heal,
 * damage, change stats, shift CD or reshape the board. Sides are 0 and 1, and the opponent is
 * always reached with 1 ^ player or through the activeSide/otherPlayer pair. Feedback text is
 * queued through addFloatingText, and bonusCounts staggers the delays of texts queued for one
 * side. Chance rolls mask off the sign bit of random.nextInt() and take modulo 100, giving 0..99.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class Display extends Canvas implements Runnable {
	private static int[] xOffsets = {0, 7};
	private static int[] yOffsets = {0, 442};
	private static int[] colOffsets = {0, 73};
	private static int[] scores;
	private static String statusText;
	private static byte phase;
	public static int lineHeight;
	private static int miscCounter;
	private static Decoder renderer;
	private static short[][] spriteTable;
	private static String[] labels;
	private static Dialog controller;
	public static Random random;
	public static int screenWidth;
	public static int screenHeight;
	private static int[] hpValues;
	private static int[] costs3;
	private static byte currentPlayer2;
	private static byte[] playerFlags;
	private static int activePlayer;
	private static int cursorY6;
	private static int cursorRow2;
	private static int attackTotal;
	private static short[][] cardDeck;
	private static long animEndTime;
	private static int[] costs;
	private static short[][] animTable;
	private static short[][] abilityTable;
	private static byte[][] gemFlags;
	private static int[] flagBits;
	private static int[] rowWidths;
	private static short lastDamage;
	private static int boardHeightCells;
	private static int cellIndex2;
	private static int chosenCard;
	private static int[] gemMultipliers;
	/**
	 * 36 by 36 table built once by initMoveMasks; it stays null until that first call.
	 */
	private static boolean[][] compatibleTiles;
	private static int boardCols2;
	private static int boardRows;
	/**
	 * Tile kinds indexed [row][col], sized by boardRows and boardCols2; kinds 0..4 are the ones
	 * the kind-33 effect reshuffles.
	 */
	private static int[][] board;
	/**
	 * Per-card rows: index 0 is the kind and index 1 the value, which the kind-9 effect may
	 * rewrite in place.
	 */
	private static int[][] cardTable;
	private static int entityCount;
	private static int activeSide;
	private static int otherPlayer;
	private static boolean forceRedraw;
	private static int[] baseValues2;
	/**
	 * Per-player base that percent-based heals and damage multiply against.
	 */
	private static int[] currentValues;
	/**
	 * Per-player, per-stat counts; kind-10 effects drain these and drop their card once the chosen
	 * stat runs out.
	 */
	private static int[][] groupCounts;
	private static int[] extraPoints;
	/**
	 * Per-player value that item 1 sets to -9999 and kind-27 effects shift every turn.
	 */
	private static int[] CD;
	/**
	 * Effect kind in each of a player's ten slots; kinds that no switch below handles are ignored.
	 */
	private static int[][] countCooldownKinds;
	/**
	 * Per-side delay offset; each text drawInfoRow queues uses the current value and then adds 10,
	 * so the items appear one after another.
	 */
	private static int[] bonusCounts;


	/**
	 * Queues a side's result popup: the number y, icon 48 if v1 > 0, icon 49 if v2 > 0, and v3
	 * only when it differs from y. Each item is centred at computeRowY(x), pulled back inside an 8
	 * pixel margin, and drawn at height computeBaseY().
	 */
	private static final void drawInfoRow(int x, int y, int v1, int v2, int v3) {
		int offsetY = computeRowY(x);
		int midX = computeBaseY();
		selectFont(0);
		renderer.setMode(0);
		// Only side 0 earns a bonus: player flag 2 awards with v1, flag 0 awards with v2, and any
		// other flag awards nothing.
		if (x == 0) {
			switch (playerFlags[currentPlayer2]) {
				case 2:
					awardBonus(3, 2, v1);
					break;
				case 0:
					awardBonus(1, 2, v2);
			}
		}
		int content1;
		// Side 0 passes 1 and any other side passes 2 as the last addFloatingText argument.
		if (x == 0) {
			content1 = 1;
		} else {
			content1 = 2;
		}
		selectFont(1);
		// Half width of the number text, measured while font 1 is selected; font 0 and mode 0 are
		// restored before queueing.
		int halfWidth = stringWidth((new StringBuffer()).append("").append(y).toString()) >> 1;
		selectFont(0);
		renderer.setMode(0);
		int textX = offsetY;
		// Both branches of the right-bound expression reduce to about screenWidth - 8. Example in
		// portrait with width 240: the bound is 232, so a 20 pixel wide text centred at 228
		// reaches 238 and moves to 232 - 10 - 1 = 221. A centre closer than 8 pixels to the left
		// edge moves to halfWidth + 9.
		if (offsetY - halfWidth < 8) {
			textX = halfWidth + 8 + 1;
		} else if (offsetY + halfWidth > ((screenHeight >= screenWidth) ? (screenWidth >> 1) : (screenWidth - ((screenWidth - 336) / 2 - 13))) + ((screenHeight >= screenWidth) ? (screenWidth >> 1) : ((screenWidth - 336) / 2 - 13)) - 8) {
			textX = ((screenHeight >= screenWidth) ? (screenWidth >> 1) : (screenWidth - ((screenWidth - 336) / 2 - 13))) + ((screenHeight >= screenWidth) ? (screenWidth >> 1) : ((screenWidth - 336) / 2 - 13)) - 8 - halfWidth - 1;
		}
		addFloatingText(encodeText((new StringBuffer()).append("").append(y).toString()),
				1, 0, textX, midX, 0, 0, 10, bonusCounts[x], content1);
		bonusCounts[x] += 10;
		if (v1 > 0) {
			// Icons reuse offsetY as their x centre. The clamp writes back into offsetY, so later
			// items begin from the already clamped position.
			int iconHalfWidth = textWidth(48) >> 1;
			if (offsetY - iconHalfWidth < 8) {
				offsetY = iconHalfWidth + 8 + 1;
			} else if (offsetY + iconHalfWidth > ((screenHeight >= screenWidth) ? (screenWidth >> 1) : (screenWidth - ((screenWidth - 336) / 2 - 13))) + ((screenHeight >= screenWidth) ? (screenWidth >> 1) : ((screenWidth - 336) / 2 - 13)) - 8) {
				offsetY = ((screenHeight >= screenWidth) ? (screenWidth >> 1) : (screenWidth - ((screenWidth - 336) / 2 - 13))) + ((screenHeight >= screenWidth) ? (screenWidth >> 1) : ((screenWidth - 336) / 2 - 13)) - 8 - iconHalfWidth - 1;
			}
			addFloatingText(getFrames(48), 0, 0, offsetY, midX, 0, 0, 10, bonusCounts[x], content1);
			bonusCounts[x] += 10;
		}
		if (v2 > 0) {
			int iconHalfWidth = textWidth(49) >> 1;
			if (offsetY - iconHalfWidth < 8) {
				offsetY = iconHalfWidth + 8 + 1;
			} else if (offsetY + iconHalfWidth > ((screenHeight >= screenWidth) ? (screenWidth >> 1) : (screenWidth - ((screenWidth - 336) / 2 - 13))) + ((screenHeight >= screenWidth) ? (screenWidth >> 1) : ((screenWidth - 336) / 2 - 13)) - 8) {
				offsetY = ((screenHeight >= screenWidth) ? (screenWidth >> 1) : (screenWidth - ((screenWidth - 336) / 2 - 13))) + ((screenHeight >= screenWidth) ? (screenWidth >> 1) : ((screenWidth - 336) / 2 - 13)) - 8 - iconHalfWidth - 1;
			}
			addFloatingText(getFrames(49), 0, 0, offsetY, midX, 0, 0, 10, bonusCounts[x], content1);
			bonusCounts[x] += 10;
		}
		if (y != v3) {
			addFloatingText(encodeText((new StringBuffer()).append("").append(v3).toString()),
					1, 0, offsetY, midX, 0, 0, 10, bonusCounts[x], content1);
			bonusCounts[x] += 10;
		}
	}

	/**
	 * The null check makes this a one-time build. Kinds 0..4 match themselves and 12..17, kinds
	 * 12..17 match each other and 0..4, 9 and 10 match each other, and 5..8 and 19..35 match only
	 * themselves. Rows 11 and 18 stay all false, and the filled table is symmetric.
	 */
	private static final void initMoveMasks() {
		if (compatibleTiles != null) {
			return;
		}
		compatibleTiles = new boolean[36][36];                  // 兼容性矩阵
		compatibleTiles[0][0] = compatibleTiles[0][12]
				= compatibleTiles[0][13] = compatibleTiles[0][14]
				= compatibleTiles[0][15] = compatibleTiles[0][16]
				= compatibleTiles[0][17] = true;
		compatibleTiles[3][3] = compatibleTiles[3][12]
				= compatibleTiles[3][13] = compatibleTiles[3][14]
				= compatibleTiles[3][15] = compatibleTiles[3][16]
				= compatibleTiles[3][17] = true;
		compatibleTiles[2][2] = compatibleTiles[2][12]
				= compatibleTiles[2][13] = compatibleTiles[2][14]
				= compatibleTiles[2][15] = compatibleTiles[2][16]
				= compatibleTiles[2][17] = true;
		compatibleTiles[1][1] = compatibleTiles[1][12]
				= compatibleTiles[1][13] = compatibleTiles[1][14]
				= compatibleTiles[1][15] = compatibleTiles[1][16]
				= compatibleTiles[1][17] = true;
		compatibleTiles[2][2] = compatibleTiles[2][12]
				= compatibleTiles[2][13] = compatibleTiles[2][14]
				= compatibleTiles[2][15] = compatibleTiles[2][16]
				= compatibleTiles[2][17] = true;
		compatibleTiles[4][4] = compatibleTiles[4][12]
				= compatibleTiles[4][13] = compatibleTiles[4][14]
				= compatibleTiles[4][15] = compatibleTiles[4][16]
				= compatibleTiles[4][17] = true;
		compatibleTiles[5][5] = true;
		compatibleTiles[6][6] = true;
		compatibleTiles[7][7] = true;
		compatibleTiles[8][8] = true;
		compatibleTiles[9][9] = compatibleTiles[9][10] = true;
		compatibleTiles[10][9] = compatibleTiles[10][10] = true;
		compatibleTiles[12][12] = compatibleTiles[12][0]
				= compatibleTiles[12][4] = compatibleTiles[12][1]
				= compatibleTiles[12][2] = compatibleTiles[12][3]
				= compatibleTiles[12][13] = compatibleTiles[12][14]
				= compatibleTiles[12][15] = compatibleTiles[12][16]
				= compatibleTiles[12][17] = true;
		compatibleTiles[13][13] = compatibleTiles[13][0]
				= compatibleTiles[13][4] = compatibleTiles[13][1]
				= compatibleTiles[13][2] = compatibleTiles[13][3]
				= compatibleTiles[13][12] = compatibleTiles[13][14]
				= compatibleTiles[13][15] = compatibleTiles[13][16]
				= compatibleTiles[13][17] = true;
		compatibleTiles[14][14] = compatibleTiles[14][0]
				= compatibleTiles[14][4] = compatibleTiles[14][1]
				= compatibleTiles[14][2] = compatibleTiles[14][3]
				= compatibleTiles[14][12] = compatibleTiles[14][13]
				= compatibleTiles[14][15] = compatibleTiles[14][16]
				= compatibleTiles[14][17] = true;
		compatibleTiles[15][15] = compatibleTiles[15][0]
				= compatibleTiles[15][4] = compatibleTiles[15][1]
				= compatibleTiles[15][2] = compatibleTiles[15][3]
				= compatibleTiles[15][12] = compatibleTiles[15][13]
				= compatibleTiles[15][14] = compatibleTiles[15][16]
				= compatibleTiles[15][17] = true;
		compatibleTiles[16][16] = compatibleTiles[16][0]
				= compatibleTiles[16][4] = compatibleTiles[16][1]
				= compatibleTiles[16][2] = compatibleTiles[16][3]
				= compatibleTiles[16][12] = compatibleTiles[16][13]
				= compatibleTiles[16][14] = compatibleTiles[16][15]
				= compatibleTiles[16][17] = true;
		compatibleTiles[17][17] = compatibleTiles[17][0]
				= compatibleTiles[17][4] = compatibleTiles[17][1]
				= compatibleTiles[17][2] = compatibleTiles[17][3]
				= compatibleTiles[17][12] = compatibleTiles[17][13]
				= compatibleTiles[17][14] = compatibleTiles[17][15]
				= compatibleTiles[17][16] = true;
		compatibleTiles[19][19] = true;
		compatibleTiles[20][20] = true;
		compatibleTiles[21][21] = true;
		compatibleTiles[22][22] = true;
		compatibleTiles[23][23] = true;
		compatibleTiles[24][24] = true;
		compatibleTiles[25][25] = true;
		compatibleTiles[26][26] = true;
		compatibleTiles[27][27] = true;
		compatibleTiles[28][28] = true;
		compatibleTiles[29][29] = true;
		compatibleTiles[30][30] = true;
		compatibleTiles[31][31] = true;
		compatibleTiles[32][32] = true;
		compatibleTiles[33][33] = true;
		compatibleTiles[34][34] = true;
		compatibleTiles[35][35] = true;
	}

	/**
	 * Only card type 18 qualifies.
	 */
	private static final boolean isTargetType(int cardType){
		return cardType == 18;
	}

	/**
	 * Kinds 0..4 count as passive; these are the tile kinds the kind-9 and kind-33 effects act on.
	 */
	private static final boolean isPassiveKind(int tileId) {
		switch (tileId) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				return true;
		}
		return false;
	}

	private static final boolean isSpecialKind(int cardType) {
		switch (cardType) {
			case 7:
			case 9:
			case 10:
			case 30:
				return true;
		}
		return false;
	}

	/**
	 * Maps ids 12..17 to levels 2..7, that is id - 10. Every other id yields 0.
	 */
	private static final int mapSkillLevel(int skillId) {
		int level = 0;
		switch (skillId) {
			case 12:
				level = 2;
				break;
			case 13:
				level = 3;
				break;
			case 14:
				level = 4;
				break;
			case 15:
				level = 5;
				break;
			case 16:
				level = 6;
				break;
			case 17:
				level = 7;
		}
		return level;
	}

	/**
	 * Item 0 does nothing, and item 1 only sets CD to -9999. Every other item adds one or two
	 * effect cards with addCardEx, using frame item + 87 (item 2 uses getFrames(89)). It then
	 * passes v, the index addCardEx returned, to setSlotPlayer, so each value belongs to the card
	 * just added.
	 */
	private static final void applyItemEffect(int player, int item) {
		if (item == 0) {
			return;
		} else {
			switch (item) {
				case 1:
					CD[player] = -9999;
					break;
				case 2:
					int v;
					v = addCardEx(player, 2, 0, getFrames(item + 88 - 1), true);
					setSlotPlayer(player, v, 1);
					setSlotPlayer(player, v, 0);
					setSlotPlayer(player, v, 1);
					v = addCardEx(player, 1, 0, getFrames(item + 88 - 1), true);
					setSlotPlayer(player, v, 1);
					setSlotPlayer(player, v, 0);
					setSlotPlayer(player, v, 4);
					break;
				case 3:
					v = addCardEx(player, 1, 0, getFrames(item + 88 - 1), true);
					setSlotPlayer(player, v, 1);
					setSlotPlayer(player, v, 0);
					setSlotPlayer(player, v, 1);
					break;
				case 4:
					v = addCardEx(player, 26, 0, getFrames(item + 88 - 1), true);
					setSlotPlayer(player, v, 25);
					setSlotPlayer(player, v, 10);
					break;
				case 5:
					v = addCardEx(player, 3, 0, getFrames(item + 88 - 1), true);
					setSlotPlayer(player, v, 5);
					setSlotPlayer(player, v, 0);
					setSlotPlayer(player, v, 100);
					break;
				case 6:
					v = addCardEx(player, 31, 0, getFrames(item + 88 - 1), true);
					setSlotPlayer(player, v, 0);
					break;
				case 7:
					v = addCardEx(player, 29, 0, getFrames(item + 88 - 1), true);
					break;
				case 8:
					// Same two kinds as item 2, but with the third values swapped between the two
					// cards (4 then 1 instead of 1 then 4).
					v = addCardEx(player, 2, 0, getFrames(item + 88 - 1), true);
					setSlotPlayer(player, v, 1);
					setSlotPlayer(player, v, 0);
					setSlotPlayer(player, v, 4);
					v = addCardEx(player, 1, 0, getFrames(item + 88 - 1), true);
					setSlotPlayer(player, v, 1);
					setSlotPlayer(player, v, 0);
					setSlotPlayer(player, v, 1);
					break;
				case 9:
					v = addCardEx(player, 27, 0, getFrames(item + 88 - 1), true);
					setSlotPlayer(player, v, -3);
					v = addCardEx(player, 28, 0, getFrames(item + 88 - 1), true);
					setSlotPlayer(player, v, 31);
					setSlotPlayer(player, v, 3);
					break;
				case 10:
					v = addCardEx(player, 30, 0, getFrames(item + 88 - 1), true);
					setSlotPlayer(player, v, 1);
					setSlotPlayer(player, v, 0);
					break;
				case 11:
					v = addCardEx(player, 12, 0, getFrames(item + 88 - 1), true);
					setSlotPlayer(player, v, 75);
					break;
				case 12:
					// Same kind and values as item 5 except the first value, which is 1 instead of
					// 5.
					v = addCardEx(player, 3, 0, getFrames(item + 88 - 1), true);
					setSlotPlayer(player, v, 1);
					setSlotPlayer(player, v, 0);
					setSlotPlayer(player, v, 100);
					break;
				case 13:
					v = addCardEx(player, 32, 0, getFrames(item + 88 - 1), true);
					setSlotPlayer(player, v, 1);
					setSlotPlayer(player, v, 0);
					setSlotPlayer(player, v, 64);
					v = addCardEx(player, 32, 0, getFrames(item + 88 - 1), true);
					setSlotPlayer(player, v, 5);
					setSlotPlayer(player, v, 0);
					setSlotPlayer(player, v, 128);
					break;
				case 14:
					// Only item whose addCardEx call passes 1 rather than 0 as the third argument.
					v = addCardEx(player, 33, 1, getFrames(item + 88 - 1), true);
			}

		}
	}

	/**
	 * Resolves a card (its kind and value come from cardTable) against the effect in one slot of
	 * player. Parameters 0, 1 and 2 are usually scale, flat and a kind mask tested through
	 * keyToBit(kind).
	 */
	private static final void applyCardRule(int slot, int player, int cardIndex) {
		int kind = cardTable[cardIndex][0];
		int value = cardTable[cardIndex][1];
		switch (countCooldownKinds[player][slot]) {
			case 1:
				int damageScale = getSlotValue(player, slot, 0);
				int damageFlat = getSlotValue(player, slot, 1);
				int damageMask = getSlotValue(player, slot, 2);
				if ((keyToBit(kind) & damageMask) != 0) {
					// Damage is scale * value + flat; scale 2, flat 1 and card value 5 give 11.
					applyDamage(player, damageScale * value + damageFlat, false);
				}
				break;
			case 2:
				int healScale = getSlotValue(player, slot, 0);
				int healFlat = getSlotValue(player, slot, 1);
				int healMask = getSlotValue(player, slot, 2);
				if ((keyToBit(kind) & healMask) != 0) {
					healUnit(player, healScale * value + healFlat);
				}
				break;
			case 9:
				int percent = getSlotValue(player, slot, 0);
				int bonus = getSlotValue(player, slot, 1);
				int mask = getSlotValue(player, slot, 2);
				int oldValue = cardTable[cardIndex][1];
				// Scales the card value when the kind is passive and the mask is -1 or includes
				// the kind bit. Otherwise it scales only when the mask is exactly 63 and the kind
				// is passive or 8.
				if (mask != -1 && (mask & keyToBit(kind)) == 0 || !isPassiveKind(kind)) {
					if (mask == 63 && (isPassiveKind(kind) || kind == 8)) {
						cardTable[cardIndex][1] = cardTable[cardIndex][1] * percent / 100 + bonus;
					}
				} else {
					cardTable[cardIndex][1] = cardTable[cardIndex][1] * percent / 100 + bonus;
				}
				// A positive value is never scaled to zero or below: value 1 at 50 percent gives
				// 0, which is raised back to 1.
				if (oldValue > 0 && cardTable[cardIndex][1] <= 0) {
					cardTable[cardIndex][1] = 1;
				}
				break;
			case 17:
			case 18:
				// A special kind (7, 9, 10 or 30) removes this slot's own card.
				if (isSpecialKind(kind)) {
					removeCard(player, slot, true);
				}
				break;
			case 32:
				int scale = getSlotValue(player, slot, 0);
				int flat = getSlotValue(player, slot, 1);
				int targetMask = getSlotValue(player, slot, 2);
				if ((keyToBit(kind) & targetMask) != 0) {
					healUnit(player, value * scale + flat);
				}
			default:

		}
	}

	/**
	 * Per-turn tick for one player, run in slot order 0..9, so earlier slots change shared state
	 * before later ones read it.
	 */
	private static final void applyTurnEffects(int player) {
		int slot;
		for (slot = 0; slot < 10; ++slot) {
			switch (countCooldownKinds[player][slot]) {
				case 3:
					// 存在4或18类效果时不回血
					boolean canHeal = true;
					int other;
					// Any slot of kind 4 or 18 blocks this heal; the loop stops at the first one
					// found.
					for (other = 0; other < 10 && canHeal; ++other) {
						switch (countCooldownKinds[player][other]) {
							case 4:
							case 18:
								canHeal = false;
								break;
						}
					}
					if (canHeal) {
						int healFlat = getSlotValue(player, slot, 0);
						int healScale = getSlotValue(player, slot, 1);
						int chance = getSlotValue(player, slot, 2);  //几率

						// The roll is 0..99 compared with <, so chance 0 never succeeds, and
						// chance 100 or more always succeeds.
						if ((random.nextInt() & 2147483647) % 100 < chance) {
							healUnit(player, healScale * currentValues[player] + healFlat);
						}
					}
					break;
				case 4:
				case 18:
					int damageFlat = getSlotValue(player, slot, 0);
					int damagePercent = getSlotValue(player, slot, 1);
					// Percent of the player's own current value plus flat; with current 200,
					// percent 10 and flat 5 this deals 25. The true flag is passed only from this
					// per-turn path.
					applyDamage(player, currentValues[player] * damagePercent / 100 + damageFlat, true);
					break;
				case 5:
					forceRedraw=true;
					break;
				case 10:
					int amount;
					// Drains parameter 4 from the stat named by parameter 1 each turn, and drops
					// the card once that stat count reaches 0.
					if ((amount = getSlotValue(player, slot, 4)) > 0) {
						int statSlot = getSlotValue(player, slot, 1); //slot
						adjustStat(player, statSlot, -amount);
						if(groupCounts[player][statSlot] == 0)
							removeCard(player, slot, true);
					}
					break;
				case 22:
					// Refreshes the stored counts of tiles 9 and 10; applyCounterEffects later
					// adds them together as damage.
					setSlotValue(player, slot, 0, countTilesOfType(9));
					setSlotValue(player, slot, 1, countTilesOfType(10));
					break;
				case 23:
					// Stores a fresh roll in the range 1..100.
					setSlotValue(player, slot, 0, 1 + (random.nextInt() & 2147483647) % 100);
					break;
				case 27:
					int cdDelta = getSlotValue(player, slot, 0);
					CD[player] += cdDelta;
					break;
				case 28:
					int statMask = getSlotValue(player, slot, 0);
					int statDelta = getSlotValue(player, slot, 1);
					for (int stat = 0; stat < 5; ++stat) {
						// Bits selected through keyToBit(0..4) adjust those stats, and the literal
						// bit 32 separately adjusts extraPoints.
						if ((keyToBit(stat) & statMask) != 0) {
							adjustStat(player, stat, statDelta);
						}
					}
					if ((32 & statMask) != 0) {
						extraPoints[player] += statDelta;
					}
					break;
				case 30:
					int enemyFlat = getSlotValue(player, slot, 0);
					int enemyScale = getSlotValue(player, slot, 1);
					// Damages the opponent by the opponent's own current value times scale, plus
					// flat.
					applyDamage(1 ^ player, currentValues[1 ^ player] * enemyScale + enemyFlat, false);
					break;
				case 31:
					int count = getSlotValue(player, slot, 0);
					++count;
					setSlotValue(player, slot, 0, count);
					break;
				case 33:
					// Fires on rolls 0..24, which is 25 percent.
					if ((random.nextInt() & 2147483647) % 100 < 25) {
						do {
							for (int row = 0; row < boardRows; ++row) {
								for (int col = 0; col < boardCols2; ++col) {
									if (isPassiveKind(board[row][col])) {
										int targetRow = row;
										int targetCol = col;
										// allowed removes the tile's current kind from mask 31.
										// newKind steps forward modulo 5 until its bit is allowed,
										// so a kind 2 tile that rolls 2 becomes another kind, such
										// as 3.
										int allowed = ~keyToBit(board[row][col]) & 31;
										int newKind = (random.nextInt() & 2147483647) % 5;
										while ((keyToBit(newKind) & allowed) == 0) {
											++newKind;
											newKind %= 5;
										}
										setCell(targetRow, targetCol, newKind);
									}
								}
							}
							// The whole pass repeats until refreshBoardRegion leaves entityCount
							// at 0.
							refreshBoardRegion();
						} while (entityCount > 0);
					}
			}

		}
	}

	/**
	 * Works out what a player pays for amount from their slots. Kind 29 adds amount unless the
	 * player also has an effect of kind 24.
	 */
	private static final int Price(int player, int amount) {
		int result = 0;
		for (int slot = 0; slot < 10; ++slot) {
			switch (countCooldownKinds[player][slot]) {
				case 29:
					if (!hasEffectKind(player, 24)) {
						result += amount;
					}
					break;
				case 10:

					int statSlot = getSlotValue(player, slot, 1);  //slot
					int cost = getSlotValue(player, slot, 2);
					// Cost is parameter 2 plus amount times parameter 3 percent. With 3, 50 and
					// amount 10 this is 8; if the stat holds only 5, the result is 5, the card is
					// removed, and the stat drops by 5.
					cost += amount * getSlotValue(player, slot, 3) / 100;
					if ((result = (groupCounts[player][statSlot] <= cost) ? groupCounts[player][statSlot] : cost) < cost)
						removeCard(player, slot, true);

					adjustStat(player, statSlot, -result);   //-actual_cost

					break;
			}
		}

		return result;
	}

	//吸血等
	private static final void applyHealEffects(int damage) {
		// Kind-20 slots of activeSide heal by damage * percent / 100 + flat, and only when that is
		// positive. Damage 40 at 25 percent with flat 0 heals 10.
		for (int slot = 0; slot < 10; ++slot) {
			switch (countCooldownKinds[activeSide][slot]) {
				case 20:
					int percent = getSlotValue(activeSide, slot, 0);
					int flat = getSlotValue(activeSide, slot, 1);
					int heal;
					if ((heal = damage * percent / 100 + flat) > 0) {
						healUnit(activeSide, heal);
					}
					break;
			}
		}

	}

	/**
	 * Runs only for indices that isSelectable accepts. otherPlayer's kind-21 slots then damage
	 * activeSide by a percent of activeSide's own current value plus flat.
	 */
	private static final void applyFollowUp(int index) {
		if (!isSelectable(index)) {
			return;
		}
		for (int slot = 0; slot < 10; ++slot) {
			switch (countCooldownKinds[otherPlayer][slot]) {
				case 21:
					int percent = getSlotValue(otherPlayer, slot, 0);
					int flat = getSlotValue(otherPlayer, slot, 1);
					int damage;
					if ((damage = currentValues[activeSide] * percent / 100 + flat) > 0) {
						applyDamage(activeSide, damage, false);
					}
					break;
			}
		}
	}

	private static final void applyCounterEffects() {
		for (int slot = 0; slot < 10; ++slot) {
			switch (countCooldownKinds[activeSide][slot]) {
				case 22:
					// These hold the tile 9 and tile 10 counts that applyTurnEffects last stored
					// in this slot.
					int first = getSlotValue(activeSide, slot, 0);
					int second = getSlotValue(activeSide, slot, 1);
					applyDamage(otherPlayer, first + second, false);
					break;
			}
		}
	}

	private static final void triggerRandomEvent(int player) {
		for (int slot = 0; slot < 10; ++slot) {
			switch (countCooldownKinds[player][slot]) {
				case 26:
					int chance = getSlotValue(player, slot, 0);
					int newValue = getSlotValue(player, slot, 1);
					// On a successful roll the player's base value becomes parameter 1, and two
					// centred texts appear, the second two lines lower. The last argument is 3 in
					// landscape and 0 in portrait.
					if ((random.nextInt() & 2147483647) % 100 < chance) {
						baseValues2[player] = newValue;
						selectFont(0);
						renderer.setMode(0);
						int color;
						color = (screenHeight < screenWidth) ? 3 : 0;
						addFloatingText(getFrames(50), 1, 0, screenWidth >> 1, screenHeight >> 1, 0, -1, 15, 0, color);
						selectFont(1);
						addFloatingText(getFrames(51), 0, 0, screenWidth >> 1, (screenHeight >> 1) + (lineHeight << 1), 0, -1, 15, 0, color);
					}
			}
		}

	}

}
