/*
 * Runs a map and travel screen and the overlays drawn on top of it, with all state kept in static
 * fields that every method shares. Location data sits in parallel arrays indexed first by location
 * and then by cell index: neighbours, tiles, decor, packed positions and links between locations.
 * The code walks this data to choose the travel option nearest the active quest's target and to
 * build animated arrows from the current cell. It also marks links as discovered and finalises
 * finished quests, granting their rewards. Timed banners, messages and notices count ticks until a
 * key press or tick 40 calls setState(0). Drawing code uses a portrait layout when screenHeight >=
 * screenWidth; otherwise a 162-pixel strip on the left is left out of the panel area.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Every member is static, so the one Canvas instance and all helpers below read and write the same
 * map, quest and overlay state.
 */
public final class Display extends Canvas implements Runnable {
    private static int[] screenBounds = {0, 442};
    private static int[] spriteOffsets;
    private static int[] paletteColors;
    private static int[] keyCodes;
    private static byte gameMode;
    public static int lineHeight;
    private static byte[] saveData;
    private static BitmapFont font;
    private static int frameCounter;
    private static int[] soundIds;
    private static byte soundMode;
    private static Player[] players;
    private static InputStream[] soundStreams;
    private static byte[] soundFlags;
    private static boolean soundEnabled;
    private static long frameStart;
    private static long lastFrameTime;
    public static int actionKey;
    private static int pointerStartX;
    private static int pointerStartY;
    private static int pointerX;
    private static int pointerY;
    private static int pointerMode;
    public static int screenWidth;
    public static int screenHeight;
    private static PuzzleQuest2 midlet;
    static SpriteSet[] sprites;
    static int state;
    private static boolean paused;
    private static int[] itemIds;
    private static int[] regionOffsets;
    private static boolean questsChanged;
    private static int unlockMask;
    protected static int pressedKey;
    private static int rewardFlags;
    private static byte[] cellCounts;
    /**
     * Packed cell coordinates per location and cell; unpackX and unpackY recover pixel positions
     * from them.
     */
    private static byte[][] cellPositions;
    /**
     * Neighbour cell ids per location and cell, one table for each direction; a value above 0
     * means a neighbour exists, and cellIndexOf turns it into a cell index.
     */
    private static short[][] upNeighbors;
    private static short[][] downNeighbors;
    private static short[][] leftNeighbors;
    private static short[][] rightNeighbors;
    private static short[][] cellIds;
    private static byte[][] cellTiles;
    private static byte[][] cellDecor;
    /**
     * Links per location: source cell id, destination location and destination cell id, read in
     * parallel up to linkCounts[location].
     */
    private static byte[] linkCounts;
    private static short[][] linkSourceIds;
    private static short[][] linkTargetLocations;
    private static short[][] linkTargetIds;
    private static Actor hero;
    private static short currentLocation;
    private static int currentCell;
    private static int targetCell;
    private static int moveFromCell;
    private static int moveToCell;
    private static int moveTicks;
    private static int pendingState;
    private static int completionTextId;
    private static int completionTitleId;
    private static byte rewardIcon;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int[] arrowStepX;
    private static int[] arrowStepY;
    /**
     * Tick per arrow; -1 marks an arrow as inactive and a value of 0 or more is its animation
     * position.
     */
    private static int[] arrowTick;
    private static int[] arrowLength;
    private static int rewardItem;
    private static Actor marker;
    private static byte[][] linkDiscovered;
    private static byte[][] cellVisible;
    /**
     * Indexed by cell index alone rather than by location and cell; a true value lets the arrow
     * walk continue through that cell.
     */
    private static boolean[] cellPassThrough;
    private static String[] bannerLines;
    private static short[][] travelOptions;
    private static int travelOptionCount;
    private static int selectedTravelOption;
    private static int selectedDistance;
    private static int portraitSprite;
    private static int bannerSprite;
    private static int menuSelection;
    private static int bannerTicks;
    private static int noticeTicks;
    private static String noticeText;
    private static int bannerTextId;
    private static int messageTextId;
    private static int infoTextId;
    private static boolean secondaryGainActive;
    private static boolean primaryGainActive;
    private static int primaryGainTicks;
    private static int secondaryGainTicks;
    private static int primaryGainAmount;
    private static int secondaryGainAmount;
    private static int highlightedEntry;
    private static Actor cursor;
    private static boolean cursorShown;
    private static int questCount;
    private static short[][] questStepLocations;
    private static byte[] rewardCounts;
    private static byte[][] rewardTypes;
    private static short[][] rewardValues;
    private static byte[] questRewardIcons;
    private static byte[] questPortraits;
    private static byte[] questBonus;
    private static boolean[] questActive;
    private static boolean[] questCompleted;
    private static byte[] questStep;
    private static byte completedQuest;
    private static boolean questRewardPending;
    private static short[] decorSprites;
    private static short[][] tileSizes;
    private static short[] portraitSprites;
    private static byte[][] localDistances;
    private static byte[][] regionDistances;
    private static short[][] regionInfo;
    private static boolean noticeOverlay;
    private static byte unlockedId;
    public static boolean unlocksEnabled;

    // Picks the travel option closest to the location the active quest points at.
    private static void pickQuestTravelOption() {
        int target;
        // A result of 0 means no quest currently points anywhere, so the selection is cleared.
        if ((target = activeQuestTarget()) == 0) {
            selectedTravelOption = -1;
            return;
        }
        // If the target's region is not open and the player is not already at that region's
        // entrance (regionInfo[region][1]), the search aims at the entrance instead.
        short entrance = regionInfo[regionOf(target)][1];
        if (!isRegionOpen(regionOf(target)) && currentLocation != entrance) {
            target = entrance;
        }
        // 127 is the largest byte value, so the first option in the right region with any stored
        // distance replaces it.
        selectedDistance = 127;
        byte[][] distances;
        byte region;
        // Within one region the local table applies. Across regions the region table for the
        // target's region is used. Both are indexed relative to firstLocationOf(region).
        if (regionOf(currentLocation) == regionOf(target)) {
            distances = localDistances;
            region = regionOf(currentLocation);
        } else {
            distances = regionDistances;
            region = regionOf(target);
        }
        int first = firstLocationOf(region);
        selectedTravelOption = -1;
        for (int i = 0; i < travelOptionCount; i++) {
            short location;
            // Options outside the chosen region are skipped. A strictly shorter distance wins, and
            // an option standing on the target always takes over, even at equal distance. For
            // example, if distances 4 and then 4 again are seen at the target, the second replaces
            // the first.
            if (regionOf(location = travelOptions[i][0]) == region && (distances[location - first][target - first] < selectedDistance || location == target)) {
                selectedDistance = distances[location - first][target - first];
                selectedTravelOption = i;
            }
        }
    }

    // Maps a location id to the number of the region it lies in.
    private static byte regionOf(int location) {
        // Region bounds are ascending and contiguous, so the first test that passes decides. For
        // example, 128 maps to region 4 (a single location), 187 to region 8, and anything from
        // 188 up to region 9.
        if (location < 16) {
            return 0;
        }
        if (location < 37) {
            return 1;
        }
        if (location < 78) {
            return 2;
        }
        if (location < 128) {
            return 3;
        }
        if (location < 129) {
            return 4;
        }
        if (location < 156) {
            return 5;
        }
        if (location < 181) {
            return 6;
        }
        if (location < 187) {
            return 7;
        }
        if (location < 188) {
            return 8;
        }
        return 9;
    }

    private static int firstVisibleLinkCell(int location) {
        // Links are checked in stored order, and each source id is turned into a cell index for
        // this location. The first visible one wins; -1 is returned when there are no links or
        // none is visible.
        for (int i = 0; i < linkCounts[location]; i++) {
            int cell = cellIndexIn(linkSourceIds[location][i], location);
            if (cellVisible[location][cell] != 0) {
                return cell;
            }
        }
        return -1;
    }

    // Step 99 marks a quest whose steps are all done.
    private static int activeQuestTarget() {
        // Quests are scanned in index order, so the lowest-numbered active, unfinished quest
        // decides the target. A step location of 0 reads the same as having no target.
        for (int i = 0; i < questCount; i++) {
            if (questActive[i] && questStep[i] != 99) {
                return questStepLocations[i][questStep[i]];
            }
        }
        return 0;
    }

    private static void initPathArrows() {
        // Reset before the four directions are handled, so that a direction with no neighbour
        // keeps its arrow hidden.
        int next = 0;
        byte cells = cellCounts[currentLocation];
        // Only slots 0 to 3 are cleared here, one for each direction initArrow handles.
        for (int i = 0; i < 4; i++) {
            arrowTick[i] = -1;
        }
        // Starting from the current cell, the walk steps repeatedly in this direction and stops at
        // the first cell that is not pass-through. The loop is bounded by the location's cell
        // count, so a cycle of pass-through cells cannot loop forever.
        if (upNeighbors[currentLocation][currentCell] > 0) {
            int cell = currentCell;
            for (int i = 0; i < cells; i++) {
                next = cellIndexOf(upNeighbors[currentLocation][cell]);
                if (!cellPassThrough[next]) {
                    break;
                }
                cell = next;
            }
            // The arrow is built only when both the starting cell and the cell where the walk
            // ended are visible.
            if (cellVisible[currentLocation][currentCell] > 0 && cellVisible[currentLocation][next] > 0) {
                initArrow(0, unpackX(cellPositions[currentLocation][currentCell]), unpackY(cellPositions[currentLocation][currentCell]), unpackX(cellPositions[currentLocation][next]), unpackY(cellPositions[currentLocation][next]));
            }
        }
        // Same walk as the up direction, using the down neighbour table and arrow slot 1.
        if (downNeighbors[currentLocation][currentCell] > 0) {
            int cell = currentCell;
            for (int i = 0; i < cells; i++) {
                next = cellIndexOf(downNeighbors[currentLocation][cell]);
                if (!cellPassThrough[next]) {
                    break;
                }
                cell = next;
            }
            if (cellVisible[currentLocation][currentCell] > 0 && cellVisible[currentLocation][next] > 0) {
                initArrow(1, unpackX(cellPositions[currentLocation][currentCell]), unpackY(cellPositions[currentLocation][currentCell]), unpackX(cellPositions[currentLocation][next]), unpackY(cellPositions[currentLocation][next]));
            }
        }
        // Same walk, using the left neighbour table and arrow slot 2.
        if (leftNeighbors[currentLocation][currentCell] > 0) {
            int cell = currentCell;
            for (int i = 0; i < cells; i++) {
                next = cellIndexOf(leftNeighbors[currentLocation][cell]);
                if (!cellPassThrough[next]) {
                    break;
                }
                cell = next;
            }
            if (cellVisible[currentLocation][currentCell] > 0 && cellVisible[currentLocation][next] > 0) {
                initArrow(2, unpackX(cellPositions[currentLocation][currentCell]), unpackY(cellPositions[currentLocation][currentCell]), unpackX(cellPositions[currentLocation][next]), unpackY(cellPositions[currentLocation][next]));
            }
        }
        // Same walk, using the right neighbour table and arrow slot 3.
        if (rightNeighbors[currentLocation][currentCell] > 0) {
            int cell = currentCell;
            for (int i = 0; i < cells; i++) {
                next = cellIndexOf(rightNeighbors[currentLocation][cell]);
                if (!cellPassThrough[next]) {
                    break;
                }
                cell = next;
            }
            if (cellVisible[currentLocation][currentCell] > 0 && cellVisible[currentLocation][next] > 0) {
                initArrow(3, unpackX(cellPositions[currentLocation][currentCell]), unpackY(cellPositions[currentLocation][currentCell]), unpackX(cellPositions[currentLocation][next]), unpackY(cellPositions[currentLocation][next]));
            }
            return;
        }
    }

    // Steps are fixed point with 10 fraction bits.
    private static void initArrow(int direction, int fromX, int fromY, int toX, int toY) {
        // Horizontal arrows move 8 pixels per tick (8192 is 8 << 10). The length is the gap
        // divided by 8, so a 64-pixel gap gives 8 ticks.
        if (direction == 2) {
            arrowStepX[direction] = -8192;
            arrowStepY[direction] = 0;
            arrowTick[direction] = 0;
            arrowLength[direction] = (fromX - toX) / 8;
            return;
        }
        if (direction == 3) {
            arrowStepX[direction] = 8192;
            arrowStepY[direction] = 0;
            arrowTick[direction] = 0;
            arrowLength[direction] = (toX - fromX) / 8;
            return;
        }
        // Vertical arrows move 6 pixels per tick (6144 is 6 << 10). The horizontal step spreads
        // the x difference over the same number of ticks. For example, going from y 100 to 40
        // gives length 10, and an x gap of 30 gives stepX 30720 / 10 = 3072, which is 3 pixels per
        // tick.
        if (direction == 0) {
            arrowStepY[direction] = -6144;
            arrowTick[direction] = 0;
            arrowLength[direction] = (fromY - toY) / 6;
            if (arrowLength[direction] != 0) {
                arrowStepX[direction] = ((toX << 10) - (fromX << 10)) / arrowLength[direction];
            }
            // An upward gap of 24 pixels or less gets one extra tick. For example, an 18-pixel gap
            // gives length 3 + 1 = 4.
            if ((fromY - toY > 0 ? fromY - toY : -(fromY - toY)) <= 24) {
                arrowLength[direction]++;
                return;
            }
        } else if (direction == 1) {
            arrowStepY[direction] = 6144;
            arrowTick[direction] = 0;
            arrowLength[direction] = (toY - fromY) / 6;
            if (arrowLength[direction] != 0) {
                arrowStepX[direction] = ((toX << 10) - (fromX << 10)) / arrowLength[direction];
            }
        }
    }

    private static void updateArrows() {
        // Each active arrow counts up to length + 7 and then restarts at 0, which gives the
        // trailing frames time to finish before the head starts again; inactive slots stay at -1.
        for (int i = 0; i < 7; i++) {
            if (arrowTick[i] >= 0) {
                arrowTick[i]++;
                if (arrowTick[i] > arrowLength[i] + 7) {
                    arrowTick[i] = 0;
                }
            }
        }
    }

    private static void drawArrows(Graphics graphics) {
        // All arrows start at the current cell's unpacked position.
        int originX = unpackX(cellPositions[currentLocation][currentCell]);
        int originY = unpackY(cellPositions[currentLocation][currentCell]);
        for (int i = 0; i < 7; i++) {
            if (arrowTick[i] >= 0) {
                // Up to 7 trailing frames are drawn, and frame f sits tick - f steps from the
                // origin while 0 <= tick - f < length. For example, with length 5 and tick 3,
                // frames 0 to 3 are drawn at 3, 2, 1 and 0 steps.
                for (int frame = 0; frame < 7; frame++) {
                    if (arrowTick[i] >= frame && arrowTick[i] < arrowLength[i] + frame) {
                        // Positions are computed in fixed point and shifted back by 10 bits.
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        sprites[58].drawFrame(graphics, frame, (originX << 10) + (arrowTick[i] - frame) * arrowStepX[i] >> 10,
                                (originY << 10) + (arrowTick[i] - frame) * arrowStepY[i] >> 10, 20);
                    }
                }
            }
        }
    }

    // Marks the link at the given cell as discovered on both of its ends.
    private static void discoverLink(int cell) {
        int link;
        if ((link = linkIndexAt(currentLocation, cell)) >= 0) {
            linkDiscovered[currentLocation][link] = 1;
            short targetLocation = linkTargetLocations[currentLocation][link];
            int backLink;
            // The return link is found by turning the destination cell id into a cell index in the
            // destination location. If no link sits there, only the near end is marked.
            if ((backLink = linkIndexAt(targetLocation, cellIndexIn(linkTargetIds[currentLocation][link], targetLocation))) >= 0) {
                linkDiscovered[targetLocation][backLink] = 1;
            }
        }
    }

    private static void tickBannerWait() {
        bannerTicks++;
        // Waiting ends on a matching key hit that set a pressedKey other than -1, or after 40
        // ticks, whichever comes first.
        if (keyHit(20480L, 20480L) && pressedKey != -1 || bannerTicks >= 40) {
            setState(0);
        }
    }

    private static void completeFinishedQuests() {
        bannerTicks++;
        // The same wait gate applies, and every quest is then scanned, so several finished quests
        // can be finalised in one pass. completedQuest and the texts end up describing the last
        // one processed.
        if (keyHit(20480L, 20480L) && pressedKey != -1 || bannerTicks >= 40) {
            for (int i = 0; i < questCount; i++) {
                byte step = questStep[i];
                if (questActive[i] && step == 99) {
                    bannerLines[0] = "QUEST COMPLETE!!!!";
                    questActive[i] = false;
                    questCompleted[i] = true;
                    int quest = i;
                    // Flags collected for this quest: 8 when it carries a bonus, 0x20 when it
                    // unlocks something and 4 when the primary grant returns true.
                    rewardFlags = 0;
                    completedQuest = (byte) quest;
                    if (questBonus[quest] > 0) {
                        rewardFlags |= 8;
                    }
                    switch (completedQuest) {
                        case 5:
                            // The unlock is recorded only when unlocks are enabled and the id is
                            // not already unlocked, so a repeat completion sets no 0x20 flag.
                            if (unlocksEnabled && !isUnlocked(8)) {
                                unlock(8);
                                unlockedId = 8;
                                rewardFlags |= 0x20;
                            }
                            break;
                        case 15:
                            if (unlocksEnabled && !isUnlocked(9)) {
                                unlock(9);
                                unlockedId = 9;
                                rewardFlags |= 0x20;
                            }
                            break;
                        case 37:
                            if (unlocksEnabled && !isUnlocked(1)) {
                                unlock(1);
                                unlockedId = 1;
                                rewardFlags |= 0x20;
                            }
                            break;
                        default:
                            break;
                    }
                    rewardIcon = questRewardIcons[quest];
                    // The slot of the previous portrait and banner is cleared before the index is
                    // changed, so the old entry is dropped and the new index is used.
                    sprites[portraitSprite] = null;
                    portraitSprite = portraitSprites[questPortraits[quest]];
                    sprites[bannerSprite] = null;
                    bannerSprite = 414;
                    // Each quest owns a block of 42 text ids starting at 1573, and the title and
                    // text are entries 40 and 41. For example, quest 2 gives ids 1697 and 1698.
                    completionTitleId = 1573 + quest * 42 + 40;
                    completionTextId = 1573 + quest * 42 + 41;
                    for (int r = 0; r < rewardCounts[quest]; r++) {
                        // Reward type 5 records an item, 6 a primary grant and 7 a secondary
                        // grant; other types are ignored here.
                        if (rewardTypes[quest][r] == 5) {
                            rewardItem = itemIndexOf(rewardValues[quest][r]);
                        }
                        if (rewardTypes[quest][r] == 6) {
                            // When grantPrimary returns true, any counter that is still running is
                            // cancelled and flag 4 is set. Otherwise the amount is queued onto the
                            // counter and animated over 45 more ticks.
                            if (grantPrimary(rewardValues[quest][r])) {
                                if (primaryGainActive) {
                                    resetGains(true, false);
                                }
                                rewardFlags |= 4;
                            } else {
                                short amount = rewardValues[quest][r];
                                primaryGainActive = true;
                                primaryGainAmount += amount;
                                primaryGainTicks += 45;
                            }
                            int heroX = hero.x >> 10;
                            int middle = screenWidth >> 1;
                            // In landscape the 162-pixel strip is taken off both the hero position
                            // and the area width before they are compared, since this branch only
                            // runs when the offset is 162.
                            if (screenHeight < screenWidth) {
                                heroX = (hero.x >> 10) - (screenHeight >= screenWidth ? 0 : 162);
                                middle = screenWidth - (screenHeight >= screenWidth ? 0 : 162) >> 1;
                            }
                            int textX;
                            // Text goes 40 pixels right of a hero in the left half and 60 pixels
                            // left otherwise. For example, on a 640-wide landscape screen the
                            // middle is 239, so a hero at 300 (138 after the offset) gets text at
                            // 340.
                            if (heroX <= middle) {
                                textX = (hero.x >> 10) + 40;
                            } else {
                                textX = (hero.x >> 10) - 60;
                            }
                            addFloatingText(encodeText(new StringBuffer().append("+").append(rewardValues[quest][r]).append(" ").append(getText(326))
                                    .toString()), 0, 1, textX, hero.y >> 10, 0, -1, 45, 0, 0);
                        } else if (rewardTypes[quest][r] == 7) {
                            // The secondary amount is always queued for animation, whatever
                            // grantSecondary does.
                            grantSecondary(rewardValues[quest][r]);
                            short amount = rewardValues[quest][r];
                            secondaryGainActive = true;
                            secondaryGainAmount += amount;
                            secondaryGainTicks += 45;
                            int heroX = hero.x >> 10;
                            int middle = screenWidth >> 1;
                            if (screenHeight < screenWidth) {
                                heroX = (hero.x >> 10) - (screenHeight >= screenWidth ? 0 : 162);
                                middle = screenWidth - (screenHeight >= screenWidth ? 0 : 162) >> 1;
                            }
                            int textX;
                            if (heroX <= middle) {
                                textX = (hero.x >> 10) + 40;
                            } else {
                                textX = (hero.x >> 10) - 60;
                            }
                            addFloatingText(encodeText(new StringBuffer().append("+").append(rewardValues[quest][r]).append(" ").append(getText(327))
                                    .toString()), 0, 2, textX, hero.y >> 10, 0, -1, 45, 15, 0);
                        }
                    }
                    // Markers and stats are refreshed only after every reward of this quest has
                    // been applied.
                    updateQuestMarkers();
                    recalculateStats();
                    questsChanged = true;
                    questRewardPending = true;
                }
            }
            // The state returns to 0 once the wait ends, even when no quest was finished.
            setState(0);
        }
    }

    private static void tickMessageWait() {
        bannerTicks++;
        if (keyHit(20480L, 20480L) && pressedKey != -1 || bannerTicks >= 40) {
            setState(0);
        }
    }

    private static void updateNotice() {
        noticeTicks++;
        // State 60 is a modal notice, closed by action key 1 or after 40 ticks, which also leaves
        // the state. State 70 is an overlay that only times out and clears its flag without
        // changing state.
        if (state == 60) {
            if (actionKey == 1 || noticeTicks >= 40) {
                noticeText = null;
                setState(0);
                return;
            }
        } else if (state == 70 && noticeTicks >= 40) {
            noticeText = null;
            noticeOverlay = false;
        }
    }

    // Slides in during the first 10 ticks and out after tick 30.
    private static void drawQuestBanner(Graphics graphics) {
        // The clip starts at the banner's base line: below the header in portrait (lineHeight +
        // 76) and at 10 in landscape.
        graphics.setClip(screenHeight >= screenWidth ? 0 : 162, screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10, 504, 504);
        // During ticks 0 to 10 the top rises from base - 100 to base, it stays at base until tick
        // 29, and it then moves up 10 per tick. Tick 5 and tick 35 both give base - 50.
        int top = bannerTicks <= 10 ? (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10) - 100 + bannerTicks * 10
                : bannerTicks >= 30 ? (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10) - (bannerTicks - 10 - 20) * 10 : screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10;
        selectFont(0);
        font.setStyle(0);
        // Lines beyond the first add lineHeight each to the panel height.
        int lines = countLines(bannerTextId, screenHeight >= screenWidth ? screenWidth : screenWidth - 162);
        int textHeight = 0;
        if (lines > 1) {
            textHeight = (lines - 1) * lineHeight;
        }
        // The panel always starts at the base, and its height shrinks by however far the top is
        // above the base, so it grows and shrinks with the slide.
        int panelHeight = textHeight + 100 - ((screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10) - top);
        fillPanel(graphics, screenHeight >= screenWidth ? 0 : 162, screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10, screenHeight >= screenWidth ? screenWidth : screenWidth - 162, panelHeight, -619770097);
        selectFont(1);
        int titleY;
        // The title and body are drawn only once their y reaches the base line. Anchor 17 is TOP |
        // HCENTER, centred on the midpoint of the panel area.
        if ((titleY = top + 20) >= (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10)) {
            drawTextLine(graphics, 329, (screenHeight >= screenWidth ? 0 : 162) + screenWidth >> 1, titleY, 17);
        }
        selectFont(0);
        font.setStyle(0);
        int textY;
        if ((textY = top + 55) >= (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10)) {
            drawTextBox(graphics, bannerTextId, screenHeight >= screenWidth ? 0 : 162, textY, screenHeight >= screenWidth ? screenWidth : screenWidth - 162, textHeight + 45, 0, 17);
        }
    }

    private static void drawMessageBox(Graphics graphics) {
        selectFont(0);
        font.setStyle(0);
        int lines;
        // Only the extra lines count here. For example, 3 lines at lineHeight 20 give 40, so the
        // panel is 105 pixels tall.
        int textHeight = ((lines = countLines(messageTextId, screenHeight >= screenWidth ? screenWidth : screenWidth - 162)) - 1) * lineHeight;
        // The panel is centred vertically on the screen.
        int top = screenHeight / 2 - (textHeight + 65) / 2;
        fillPanel(graphics, screenHeight >= screenWidth ? 0 : 162, top, screenHeight >= screenWidth ? screenWidth : screenWidth - 162, textHeight + 65, -619770097);
        selectFont(1);
        // Title text 328 sits at the panel top, and the body starts 35 pixels below it.
        drawTextLine(graphics, 328, (screenHeight >= screenWidth ? 0 : 162) + screenWidth >> 1, top, 17);
        selectFont(0);
        font.setStyle(0);
        drawTextBox(graphics, messageTextId, screenHeight >= screenWidth ? 0 : 162, top + 35, screenHeight >= screenWidth ? screenWidth : screenWidth - 162, lines * lineHeight, 0, 17);
    }

    private static void drawInfoBox(Graphics graphics) {
        selectFont(1);
        int titleLines;
        // The title can wrap here, so its extra lines count toward the height just as the body's
        // do.
        int titleHeight = ((titleLines = countLines(330, screenHeight >= screenWidth ? screenWidth : screenWidth - 162)) - 1) * lineHeight;
        selectFont(0);
        font.setStyle(0);
        int textLines;
        int textHeight = ((textLines = countLines(infoTextId, screenHeight >= screenWidth ? screenWidth : screenWidth - 162)) - 1) * lineHeight;
        // Total height is the extra title lines, the extra body lines and a fixed 65, centred
        // vertically.
        int top = screenHeight / 2 - (titleHeight + 65 + textHeight) / 2;
        fillPanel(graphics, screenHeight >= screenWidth ? 0 : 162, top, screenHeight >= screenWidth ? screenWidth : screenWidth - 162, titleHeight + 65 + textHeight, -619770097);
        selectFont(1);
        drawTextBox(graphics, 330, screenHeight >= screenWidth ? 0 : 162, top, screenHeight >= screenWidth ? screenWidth : screenWidth - 162, titleLines * lineHeight, 0, 17);
        selectFont(0);
        font.setStyle(0);
        // The body starts 35 pixels below the title plus the title's extra height.
        drawTextBox(graphics, infoTextId, screenHeight >= screenWidth ? 0 : 162, top + titleHeight + 35, screenHeight >= screenWidth ? screenWidth : screenWidth - 162, textLines * lineHeight, 0, 17);
    }

    private static void drawNotice(Graphics graphics) {
        // The stored text is replaced by its upper-case form on every draw, so any later read sees
        // the upper-case form.
        noticeText = noticeText.toUpperCase();
        int top = 0;
        if (state == 60) {
            // Only the modal notice drops below the header line; the overlay starts from the
            // screen top.
            top = screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10;
        }
        // The slide timing is the same as the quest banner's, measured from this base.
        if (noticeTicks <= 10) {
            top = top - 100 + noticeTicks * 10;
        } else if (noticeTicks >= 30) {
            top -= (noticeTicks - 10 - 20) * 10;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int left = screenHeight >= screenWidth ? 0 : 162;
        int width = screenHeight >= screenWidth ? screenWidth : screenWidth - 162;
        // In landscape the overlay spans the full width, including the left strip.
        if (screenHeight < screenWidth && state == 70) {
            left = 0;
            width = screenWidth;
        }
        fillPanel(graphics, left, top, width, 50, -619770097);
        selectFont(0);
        font.setStyle(0);
        drawEncodedLine(graphics, encodeText(noticeText), left + (width >> 1), top + 20, 17);
        selectFont(0);
        font.setStyle(0);
        highlightedEntry = -1;
    }

    private static void drainPrimaryGain() {
        // A counter that has run out is reset first, which clears the active flag and so stops the
        // division below from running with zero ticks.
        if (primaryGainTicks == 0) {
            resetGains(true, false);
        }
        if (primaryGainActive) {
            // Each tick removes amount / ticks, so the remainder is spread out and the last tick
            // (ticks = 1) takes everything left. For example, 90 over 45 ticks removes 2 each
            // time.
            int step = primaryGainAmount / primaryGainTicks;
            primaryGainAmount -= step;
            primaryGainTicks--;
        }
        highlightedEntry = -1;
    }

    private static void drainSecondaryGain() {
        // Same guard as the primary counter: a reset on zero ticks keeps the division from running
        // with zero.
        if (secondaryGainTicks == 0) {
            resetGains(false, true);
        }
        if (secondaryGainActive) {
            int step = secondaryGainAmount / secondaryGainTicks;
            secondaryGainAmount -= step;
            secondaryGainTicks--;
        }
        highlightedEntry = -1;
    }

    /**
     * Each flag clears only its own counter, so one counter can be cancelled while the other keeps
     * running.
     */
    private static void resetGains(boolean primary, boolean secondary) {
        if (primary) {
            primaryGainActive = false;
            primaryGainAmount = 0;
            primaryGainTicks = 0;
        }
        if (secondary) {
            secondaryGainActive = false;
            secondaryGainAmount = 0;
            secondaryGainTicks = 0;
        }
    }

    // Tile values from 28 up are the same tiles as 0..27.
    private static int tileWidth(int location, int cell) {
        int tile;
        if ((tile = cellTiles[location][cell]) >= 28) {
            tile -= 28;
        }
        // tileSizes[tile] holds the width at index 0 and the height at index 1.
        return tileSizes[tile][0];
    }

    private static int tileHeight(int location, int cell) {
        int tile;
        if ((tile = cellTiles[location][cell]) >= 28) {
            tile -= 28;
        }
        return tileSizes[tile][1];
    }

    private static int tileType(int location, int cell) {
        int tile;
        if ((tile = cellTiles[location][cell]) >= 28) {
            tile -= 28;
        }
        return tile;
    }

    // Decor values are unsigned; from 72 up they are the mirrored forms of 0..71.
    private static int decorSprite(int location, int cell) {
        int decor;
        // The byte is read as unsigned. For example, a stored 100 gives sprite slot
        // decorSprites[28] and a flipped value of 1.
        if ((decor = cellDecor[location][cell]) < 0) {
            decor += 256;
        }
        if (decor >= 72) {
            decor -= 72;
        }
        return decorSprites[decor];
    }

    private static int decorFlipped(int location, int cell) {
        int decor;
        if ((decor = cellDecor[location][cell]) < 0) {
            decor += 256;
        }
        if (decor >= 72) {
            // Returns 1 or 0 so that callers can pass it on as a flag value.
            return 1;
        }
        return 0;
    }

    private static void hideCursor() {
        // Release happens only when the cursor was drawn, so repeated calls and a null cursor do
        // nothing.
        if (cursorShown && cursor != null) {
            cursor.release();
            cursorShown = false;
        }
    }

    private static void drawCursor(Graphics graphics, int x, int y) {
        cursorShown = true;
        // If y - height would reach the header line, y is pushed down to that line plus the cursor
        // height. For example, in portrait with lineHeight 20 the line is 96, so a 30-pixel cursor
        // asked for at y 110 moves to 126.
        if ((screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10) >= y - cursor.getHeight()) {
            y = (screenHeight >= screenWidth ? lineHeight + 36 + 40 : 10) + cursor.getHeight();
        }
        cursor.setPosition(x, y);
        cursor.paint(graphics);
    }
}
