/*
 * Runs the game's map screen: it draws hint markers over the current level, steps two
 * frame-by-frame level transition sequences and drives a pop-up choice menu. All state lives in
 * static fields shared by every method, and most per-level tables are indexed first by
 * currentLevel2. The two transition methods read boardOffsetY as a step counter and advance it by
 * one per call, so one transition spans many calls. The menu must be filled with appendEntry and
 * sized by layoutCardMenu before drawChoiceList and handleMenuKeys use its geometry and selected
 * row.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas
        implements Runnable {

    private static int[] yOffsets = {0, 442};
    private static int[] altOffsets = {0, 73};
    private static int[] scores;
    private static int[] glyphStarts;
    private static byte phase;
    public static int lineHeight;
    private static int pendingAction3;
    private static byte[] itemData;
    private static Decoder renderer;
    private static short[][] spriteTable;
    private static byte cameraY;
    private static int[] musicLengths;
    private static byte[] activeCounts;
    private static boolean needsRedraw;
    private static boolean busy3;
    private static int bonus;
    private static long[] timestamps;
    private static long lastTickTime;
    private static long idleMillis;
    private static int rowSpan;
    private static int cursorY2;
    private static int camY;
    private static long nowTime;
    private static long elapsedTicks;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean dirty;
    private static PuzzleQuest2 midlet;
    static SpriteSheet[] sprites;
    private static boolean hasPendingState;
    private static int[] agiTable;
    private static byte[] counters;
    private static int[] itemIds;
    private static byte currentPlayer2;
    private static short[] rawScores;
    private static int[] flags2;
    private static boolean confirmPending2;
    protected static int initialSelection;
    private static int tickCount;
    private static int menuState;
    private static int menuTimer;
    private static int scrollX;
    private static int scrollY;
    private static int targetX;
    private static int targetY;
    private static int stepDelay;
    private static int boardOffsetY;
    private static int cutsceneLimit;
    private static byte[] counts;
    private static byte[][] cellTypes;
    private static short[][] levelCells;
    private static short[][] atkBonus;
    private static short[][] defBonus;
    private static short[][] buildingSprites;
    private static short[][] animTable;
    private static byte[][] tileTypes;
    private static short[][] chainLinks;
    private static short[][] warpLevels;
    private static short[][] warpCodes;
    private static byte[] sideCount;
    private static byte[][] itemUnits;
    private static short[][] specialIds;
    private static byte[][] spriteImages;
    private static byte[] linkCounts;
    private static byte[][] linkPositions;
    private static byte[][] linkSources2;
    private static short[][] partnerSlots;
    private static byte[][] sprites2;
    private static byte[] itemCounts;
    private static byte[][] itemPosX;
    private static short[][] chestIds;
    private static byte[][] cellHealth;
    private static byte[] eventCounts;
    private static short[][] eventStates;
    private static short[][] exitLevels;
    private static short[][] altCodes;
    /**
     * Actor used for the player's animation on the map; stepCutscene sets its animation when a
     * level is entered, and layoutCardMenu anchors the menu to its position.
     */
    private static Actor dialog;
    /**
     * Index of the level now shown, used as the first index into nearly every per-level table;
     * stepCutscene replaces it during a transition.
     */
    private static short currentLevel2;
    /**
     * Destination level queued by queueStep; -1 means the destination comes from the exit or warp
     * tables instead.
     */
    private static short lastMoveCode;
    /**
     * Entry cell index queued with lastMoveCode; -1 means the entry cell is looked up from
     * pendingTile.
     */
    private static int pathStep;
    private static int cellIndex;
    private static int pendingTile;
    private static int selectedTile;
    private static int battleEnemy;
    private static int cursorPosB;
    /**
     * Card level flags for the next battle, with the two lowest bits cleared by updateCutscene.
     */
    private static byte pendingInputs;
    private static int levelState;
    private static Actor battleData;
    private static byte[][] cellFlags;
    private static byte[][] cellRevealed;
    private static int stepProgress;
    private static int bestScore;
    private static int currentSpriteId2;
    private static int battleMode;
    private static int fadeOutTimer;
    private static int fadeInTimer;
    /**
     * Index into chainLinks used by drawHints as a fallback hint target; -1 means none, and
     * stepCutscene resets it on each level entry.
     */
    private static int animTimerA2;
    /**
     * Index into eventStates used as the second fallback hint target, with the same -1 meaning as
     * animTimerA2.
     */
    private static int animTimerB2;
    private static int pathLength;
    /**
     * Left x of the choice panel; flagsB, activeSlot2 and backColor hold its top y, width and
     * height, all set by layoutCardMenu.
     */
    private static int cellGroup;
    private static int flagsB;
    private static int activeSlot2;
    private static int backColor;
    /**
     * Number of rows in the choice menu; boardHeightCells is the selected row and stays within 0
     * to boardWidthCells - 1.
     */
    private static int boardWidthCells;
    /**
     * Per-row action code of the choice menu; bonusScores holds the matching row label id that is
     * drawn.
     */
    private static int[] comboScores;
    private static int[] bonusScores;
    private static int boardHeightCells;
    private static int cellState;
    private static boolean menuOpen;
    private static String message;
    private static int[] pendingCards;
    private static int attackTimer;
    private static int cancelFlag;
    private static int cancelFlag2;
    private static int cellCount;
    private static byte[][] partKinds;
    private static short[][] partY;
    private static byte[][] cardLevels2;
    private static byte[][] partKinds2;
    private static byte[] completionStages;
    private static boolean[] activeFlags3;
    private static boolean[] candidateFlags;
    private static byte[] cardLevels;
    private static boolean configLoaded;
    private static short[] indexMap;
    private static byte[] itemFlags;
    private static byte pathCharId;
    private static byte[][] distanceMapA;
    private static short[][] altTileIds;
    private static int spriteCount;
    private static int nextState;
    private static int gameMode;
    private static boolean[][] slotFlags;
    public static String[][] dialogTexts;

    /**
     * Draws at most one hint marker and returns after the first match, so the order of checks sets
     * priority: active side items first, then the current objective of the first candidate quest
     * with a matching target, then a free slot whose target is far enough, then the two fallback
     * indexes.
     */
    private static void drawHints(Graphics graphics2D2) {
        // Checks the three spriteImages entries starting at i * 3 for each side item; any one
        // active flag is enough to draw the marker.
        for (int i = 0; i < sideCount[currentLevel2]; i += 1) {
            for (int j = 0; j < 3; j += 1) {
                int nIndex = flagIndex(spriteImages[currentLevel2][i * 3 + j]);
                if (activeFlags3[nIndex]) {
                    // tileRow gives the height offset that lifts the marker above the tile; here
                    // it is subtracted from the tile's y.
                    int scrollY = tileRow(currentLevel2, i);
                    sprites[18].drawFrame(graphics2D2, 0, tileX(itemUnits[currentLevel2][i]), tileY(itemUnits[currentLevel2][i]) - scrollY, 20);
                    return;
                }
            }
        }
        // findFirstActive must return a non-negative value before any quest-based hint is drawn.
        if (findFirstActive() >= 0) {
            for (int n = 0; n < cellCount; n += 1) {
                if (candidateFlags[n]) {
                    byte bRandomIndex;
                    // cardLevels[n] is the quest's current stage; the value 99 stops the whole
                    // candidate scan, not just this quest.
                    if ((bRandomIndex = cardLevels[n]) == 99) {
                        break;
                    } else {
                        // Kind 0 targets a linked partner; the marker only appears when that
                        // link's flag is 1, otherwise it falls through to cells for which
                        // startQuestFor returns true.
                        if (partKinds[n][bRandomIndex] == 0) {
                            short sID = partY[n][bRandomIndex];
                            for (int j = 0; j < linkCounts[currentLevel2]; j += 1) {
                                if (sID == partnerSlots[currentLevel2][j] && cellFlags[currentLevel2][j] == 1) {
                                    int width = tileAttr(currentLevel2, j);
                                    // The card is raised by the height of the link's sprite frame
                                    // 0 so it sits above the drawn sprite rather than on the tile.
                                    int heightPlayer = sprites[width].getFrameHeight(0);
                                    drawInfoCard(graphics2D2, tileX(linkPositions[currentLevel2][j]), tileY(linkPositions[currentLevel2][j]) - heightPlayer);
                                    return;
                                }
                            }
                            for (int j = 0; j < counts[currentLevel2]; j += 1) {
                                if (startQuestFor(levelCells[currentLevel2][j], false, false)) {
                                    drawInfoCard(graphics2D2, tileX(cellTypes[currentLevel2][j]), tileY(cellTypes[currentLevel2][j]) - 25);
                                    return;
                                }
                            }
                        } else if (partKinds[n][bRandomIndex] == 5) {
                            for (int j = 0; j < itemCounts[currentLevel2]; j += 1) {
                                if (partY[n][bRandomIndex] == chestIds[currentLevel2][j]) {
                                    short sPybCached = sprites[52].frameOffsets[0];
                                    drawInfoCard(graphics2D2, tileX(itemPosX[currentLevel2][j]), tileY(itemPosX[currentLevel2][j]) - sPybCached);
                                    return;
                                }
                            }
                        } else if (partKinds[n][bRandomIndex] == 4) {
                            for (int j = 0; j < eventCounts[currentLevel2]; j += 1) {
                                if (partY[n][bRandomIndex] == eventStates[currentLevel2][j]) {
                                    int nAssignedPeopleMask = findType0Index(eventStates[currentLevel2][j]);
                                    drawInfoCard(graphics2D2, tileX(cellTypes[currentLevel2][nAssignedPeopleMask]), tileY(cellTypes[currentLevel2][nAssignedPeopleMask]) - 25);
                                    return;
                                }
                            }
                        } else if (partKinds[n][bRandomIndex] == 2) {
                            for (int j = 0; j < sideCount[currentLevel2]; j += 1) {
                                if (partY[n][bRandomIndex] == specialIds[currentLevel2][j]) {
                                    int scrollY = tileRow(currentLevel2, j);
                                    drawInfoCard(graphics2D2, tileX(itemUnits[currentLevel2][j]), tileY(itemUnits[currentLevel2][j]) - scrollY);
                                    return;
                                }
                            }
                            for (int i2 = 0; i2 < eventCounts[currentLevel2]; i2 += 1) {
                                if (partY[n][bRandomIndex] == eventStates[currentLevel2][i2]) {
                                    int nAssignedPeopleMask = findType0Index(eventStates[currentLevel2][i2]);
                                    drawInfoCard(graphics2D2, tileX(cellTypes[currentLevel2][nAssignedPeopleMask]), tileY(cellTypes[currentLevel2][nAssignedPeopleMask]) - 25);
                                    return;
                                }
                            }
                            for (int ii = 0; ii < counts[currentLevel2]; ii += 1) {
                                if (partY[n][bRandomIndex] == levelCells[currentLevel2][ii]) {
                                    if (tileTypes[currentLevel2][ii] == 10) {
                                        drawInfoCard(graphics2D2, tileX(cellTypes[currentLevel2][ii]), tileY(cellTypes[currentLevel2][ii]) - 30);
                                        return;
                                    }
                                }
                            }
                        } else if (partKinds[n][bRandomIndex] == 3) {
                            for (int i3 = 0; i3 < counts[currentLevel2]; i3 += 1) {
                                if (partY[n][bRandomIndex] == levelCells[currentLevel2][i3]) {
                                    if (tileTypes[currentLevel2][i3] == 10) {
                                        drawInfoCard(graphics2D2, tileX(cellTypes[currentLevel2][i3]), tileY(cellTypes[currentLevel2][i3]) - 30);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // tx2 is reused as the first level number of the current zone and ty2 as a yes/no flag
            // for drawing the free-slot hint.
            int tx2 = 0;
            int ty2 = 0;
            int ySlot;
            if ((ySlot = findFreeSlot(currentLevel2)) >= 0) {
                int temp = currentQuestId();
                int bCurrentXIndex = altTileIds[zoneOf(temp)][1];
                // When the quest's zone has no code and the player is not already on that zone's
                // alternate tile, the target is redirected to altTileIds[zone][1].
                if (!containsCodeFor(zoneOf(temp)) && currentLevel2 != bCurrentXIndex) temp = altTileIds[zoneOf(temp)][1];
                // categoryBase turns level numbers into zone-local indexes for distanceMapA; with
                // base 16, level 20 becomes row 4.
                tx2 = categoryBase(zoneOf(currentLevel2));
                ty2 = 0;
                if (zoneOf(currentLevel2) != zoneOf(temp)) {
                    // In another zone the hint shows only for a nonzero target whose zone has a
                    // code; distance is not checked.
                    if (temp != 0 && containsCodeFor(zoneOf(temp))) ty2 = 1;
                    else ty2 = 0;
                } else {
                    // same zone: show the hint only when the target is farther than the best score
                    if (distanceMapA[currentLevel2 - tx2][temp - tx2] > bestScore)
                        ty2 = 1;
                }
                if (ty2 != 0) {
                    drawInfoCard(graphics2D2, tileX(cellTypes[currentLevel2][ySlot]), tileY(cellTypes[currentLevel2][ySlot]) - 25);
                    return;
                }
            }
            // Fallback hints: the chain link index is tried before the event index, and each is -1
            // when unused.
            if (animTimerA2 >= 0) {
                int nAssignedPeopleMask = findType0Index(chainLinks[currentLevel2][animTimerA2]);
                drawInfoCard(graphics2D2, tileX(cellTypes[currentLevel2][nAssignedPeopleMask]), tileY(cellTypes[currentLevel2][nAssignedPeopleMask]) - 25);
            } else if (animTimerB2 >= 0) {
                int nAssignedPeopleMask = findType0Index(eventStates[currentLevel2][animTimerB2]);
                drawInfoCard(graphics2D2, tileX(cellTypes[currentLevel2][nAssignedPeopleMask]), tileY(cellTypes[currentLevel2][nAssignedPeopleMask]) - 25);
            }
        }
    }

    /**
     * Steps one level-entry transition by one step per call: unload the old level, pick the
     * destination, choose the entry animation, mark the level visited, load files, wait on the
     * sub-phase, save and then return to screen 60.
     */
    private static void stepCutscene() {
        switch (boardOffsetY) {
            case 1:
                // Step 1 frees the old level's layers and sprites before the destination is
                // chosen, while currentLevel2 still names the old level.
                clearLayers();
                releaseLevelSprites();
                if (cellState == 0) stopSong();
                message = null;
                System.gc();
                break;
            case 2:
                short nGoodField = 0;
                // With no queued move, an exit index takes priority over a warp index; if neither
                // is set the destination stays 0.
                if (lastMoveCode == -1) {
                    if (fadeInTimer >= 0) {
                        nGoodField = exitLevels[currentLevel2][fadeInTimer];
                        pendingTile = altCodes[currentLevel2][fadeInTimer];
                    } else if (fadeOutTimer >= 0) {
                        nGoodField = warpLevels[currentLevel2][fadeOutTimer];
                        pendingTile = warpCodes[currentLevel2][fadeOutTimer];
                    }
                    // Crossing the level-16 boundary in either direction, e.g. 15 to 16 or 17 to
                    // 3, stops all sounds and sets menuOpen.
                    if ((currentLevel2 < 16 && nGoodField >= 16) || (currentLevel2 >= 16 && nGoodField < 16)) {
                        stopAllSounds();
                        menuOpen = true;
                    }
                } else
                    nGoodField = lastMoveCode;
                currentLevel2 = nGoodField;
                // The new level is stored per player in rawScores so it is kept for that player.
                rawScores[currentPlayer2] = currentLevel2;
                break;
            case 3:
                if (pathStep == -1)
                    cellIndex = findType0Index(pendingTile);
                else
                    cellIndex = pathStep;
                // The entry animation is taken from the first nonzero table in this order:
                // defBonus, atkBonus, buildingSprites, animTable; if all are zero the animation is
                // left unchanged.
                if (defBonus[currentLevel2][cellIndex] != 0) {
                    dialog.setAnimation((short) 0);
                    break;
                }
                if (atkBonus[currentLevel2][cellIndex] != 0) {
                    dialog.setAnimation((short) 2);
                    break;
                }
                if (buildingSprites[currentLevel2][cellIndex] != 0) {
                    dialog.setAnimation((short) 0);
                    break;
                }
                if (animTable[currentLevel2][cellIndex] != 0)
                    dialog.setAnimation((short) 6);
                break;
            case 4:
                itemFlags[currentLevel2] = 1;
                // Both fallback hint indexes are cleared so drawHints never points at objects of
                // the previous level.
                animTimerA2 = animTimerB2 = -1;
                // File regions switch only when the zone changes: setFileRegionUnused gets false
                // for the new zone and true for the current quest's zone.
                if (pathCharId != zoneOf(currentLevel2)) {
                    setFileRegionUnused(pathCharId = zoneOf(currentLevel2), false);
                    setFileRegionUnused(zoneOf(currentQuestId()), true);
                }

                buildPathTable2();
                updateLevelState();
                break;
            case 5:
                cutsceneLimit = 0;
                setFileBase("s", yOffsets);
                break;
            case 6:
                if (runSubPhase())
                    boardOffsetY--;
                break;
            case 7:
                // The save at step 7 happens only if confirmPending2 is set, and the flag is
                // cleared first so it runs once.
                if (confirmPending2) {
                    confirmPending2 = false;
                    markStepComplete();
                    saveSlotData(currentPlayer2, true);
                }
                break;
            case 8:
                if (hasPendingObjectives())
                    playSong(3901);
                showTileHint();
                clearSprites();
                stepUntilState(45);
                clearBattle();
                setScreen(60);
                // A one-time bit in flags2 makes song 3902 play only the first time this player
                // enters level 186.
                if (currentLevel2 == 186 && (flags2[currentPlayer2] & 0x20000) == 0) {
                    flags2[currentPlayer2] |= 0x20000;
                    playSong(3902);
                }
                hasPendingState = false;
                break;
            default:
                break;
        }
        // Every call advances to the next step, including unknown steps, which fall to default and
        // do nothing.
        boardOffsetY++;
        if (battleData != null) {
            if (dirty)
                battleData.setPosition(screenWidth >> 1, screenHeight - (40 + sprites[2].getHeight()));
            battleData.update();
        }
    }

    /**
     * Queues a direct move to level target entering at cell pos; stepCutscene steps 2 and 3 then
     * use these instead of the exit and warp tables.
     */
    private static void queueStep(int target, int pos) {
        showMenuPanel();
        lastMoveCode = (short) target;
        pathStep = pos;
        setScreen(64);
    }

    /**
     * Looks for the link whose partner matches the current cell; the first match decides, so a
     * flag other than 1 returns false without checking later links.
     */
    private static boolean tryClaimTile() {
        for (int i = 0; i < linkCounts[currentLevel2]; i += 1) {
            if (partnerSlots[currentLevel2][i] == levelCells[currentLevel2][cellIndex]) {
                if (cellFlags[currentLevel2][i] != 1) return false;
                configLoaded = true;
                short cur = currentLevel2;
                int step;
                // stored as a signed byte, read as unsigned
                if ((step = linkSources2[cur][i]) < 0) step += 256;
                // Values of 72 or more are shifted down once by 72, so level steps past 71 map
                // back into 0 to 71.
                if (step >= 72) step -= 72;
                startLevel(step, sprites2[currentLevel2][i]);
                int slotIdx;
                if ((slotIdx = findActiveSlot(levelCells[currentLevel2][cellIndex], false)) >= 0 && completionStages[slotIdx] > 0)
                    playSong(3883 + completionStages[slotIdx] - 1);
                return true;
            }
        }
        return false;
    }


    /**
     * Steps a second transition that reloads the current level after an encounter, one step per
     * call, and finishes through resetCutscene at step 5.
     */
    private static void updateCutscene() {
        switch (boardOffsetY) {
            case 1:
                resetLevel();
                break;
            case 2:
                // When the next state is 15, the card for the current cell may set up a battle:
                // either flag 4 or flag 8 on the card's current level triggers it.
                if (nextState == 15) {
                    int slotIdx;
                    if ((slotIdx = findActiveSlot(levelCells[currentLevel2][cellIndex], false)) >= 0) {
                        byte level = cardLevels[slotIdx];
                        if ((cardLevels2[slotIdx][level] & 4) != 0 || (cardLevels2[slotIdx][level] & 8) != 0) {
                            pendingInputs = (byte) (cardLevels2[slotIdx][level] & ~1 & ~2);
                            // The previous sprite slots are cleared before their ids are replaced
                            // so the old sheets are not kept.
                            sprites[currentSpriteId2] = null;
                            currentSpriteId2 = indexMap[partKinds2[slotIdx][level]];
                            sprites[battleMode] = null;
                            battleMode = 412;
                            // Each slot spans 42 entries and each level 6 after a 4-entry header;
                            // slot 1, level 2 gives 1635 here and 1636 for battleEnemy.
                            cursorPosB = 1573 + slotIdx * 42 + 4 + level * 6 + 4;
                            battleEnemy = 1573 + slotIdx * 42 + 4 + level * 6 + 5;
                        }
                    }
                    if (gameMode == 3) markStepComplete2();
                }

                configLoaded = true;
                updateLevelState();
                cutsceneLimit = 0;
                setFileBase("s", yOffsets);
                break;
            case 3:
                if (runSubPhase())
                    --boardOffsetY;
                break;
            case 4:
                closeData();
                break;
            case 5:
                nextState = 0;
                resetCutscene();
                break;
            default:
                break;
        }
        boardOffsetY++;
        if (battleData != null) {
            if (dirty)
                battleData.setPosition(screenWidth >> 1, screenHeight - (40 + sprites[2].getHeight()));
            battleData.update();
        }
    }

    /**
     * Finishes a transition: clears the pending confirm, completes the step, saves this player's
     * slot and returns to screen 60.
     */
    private static void resetCutscene() {
        confirmPending2 = false;
        markStepComplete();
        saveSlotData(currentPlayer2, true);
        stepUntilState(45);
        setScreen(60);
        hasPendingState = false;
    }

    /**
     * Frees the current level's sprite sheets by clearing their slots; the null checks let it run
     * when the level tables are not yet loaded.
     */
    private static void releaseLevelSprites() {
        if (sideCount != null) {
            for (int i = 0; i < sideCount[currentLevel2]; i += 1) {
                int tileIdx = tileCol(currentLevel2, i);
                sprites[tileIdx] = null;
            }
        }
        // Collecting between the two passes frees the side item sheets before the link sheets are
        // cleared.
        System.gc();
        if (linkCounts != null) {
            for (int i = 0; i < linkCounts[currentLevel2]; i += 1) {
                int attrSlot = tileAttr(currentLevel2, i);
                sprites[attrSlot] = null;
            }
        }
        sprites[46] = null;
        sprites[52] = null;
        sprites[54] = null;
        sprites[50] = null;
        sprites[60] = null;
        sprites[102] = null;
        // Negative ids mean no battle sheet or extra sprite is loaded, so there is no slot to
        // clear.
        if (battleMode >= 0) sprites[battleMode] = null;
        if (currentSpriteId2 >= 0) sprites[currentSpriteId2] = null;
        // Sounds are released only when configLoaded was set by tryClaimTile or updateCutscene.
        if (configLoaded) releaseSounds();
    }

    /**
     * True when a chest on the current level has this id and state 1; states 2 and others do not
     * count.
     */
    private static boolean hasActiveCard(int card) {
        for (int i = 0; i < itemCounts[currentLevel2]; i += 1) {
            if (card == chestIds[currentLevel2][i] && cellRevealed[currentLevel2][i] == 1)
                return true;
        }
        return false;
    }

    /**
     * Acts on the first chest with this id in state 1: with reset it calls setLevel(2, health %
     * 100), e.g. health 37 gives 37 and 105 gives 5; otherwise it moves the chest to state 2 so it
     * no longer matches.
     */
    private static boolean markCardUsed(int card, boolean reset) {
        for (int i = 0; i < itemCounts[currentLevel2]; i += 1) {
            if (card == chestIds[currentLevel2][i] && cellRevealed[currentLevel2][i] == 1) {
                if (reset)
                    setLevel(2, cellHealth[currentLevel2][i] % 100);
                else
                    cellRevealed[currentLevel2][i] = 2;
                return true;
            }
        }
        return false;
    }

    /**
     * Handles one input check for the choice menu; the first matching mask wins, and confirm and
     * cancel both close the menu through setMode(0).
     */
    private static void handleMenuKeys() {
        // A preset selection overrides the row chosen with the keys on every call.
        if (initialSelection != -1)
            boardHeightCells = initialSelection;
        if (isHeld(532480L, 532480L)) {
            // Cancel empties the menu by setting both the row count and the selected row to 0.
            boardWidthCells = 0;
            boardHeightCells = boardWidthCells;
            showTileHint();
            setMode(0);
            return;
        }
        if (isHeld(20480L, 20480L)) {
            // The code of the chosen row is saved in cancelFlag2; code 15 is the closing row that
            // layoutCardMenu appends, so it closes without an attack.
            if ((cancelFlag2 = comboScores[boardHeightCells]) != 15) {
                // With attackTimer above 0 the attack source is the first pending card; otherwise
                // it is the current cell.
                if (attackTimer > 0)
                    startAttack(pendingCards[0], levelCells[currentLevel2][cancelFlag]);
                else
                    startAttack(levelCells[currentLevel2][cellIndex], levelCells[currentLevel2][cancelFlag]);
            }
            setMode(0);
            return;
        }
        if (isHeld(262144L, 262144L)) {
            // Moving down stops on the last row and moving up stops on row 0.
            if (++boardHeightCells >= boardWidthCells) {
                boardHeightCells = boardWidthCells - 1;
                return;
            }
        } else if (isHeld(131072L, 131072L)) {
            if (--boardHeightCells < 0) {
                boardHeightCells = 0;
                return;
            }
        }
    }

    /**
     * Draws the choice panel at the geometry from layoutCardMenu, with rows 52 pixels tall.
     */
    private static void drawChoiceList(Graphics graphics2D) {
        graphics2D.setClip(0, 0, screenWidth, screenHeight);
        graphics2D.setColor(1380365);
        graphics2D.fillRect(cellGroup, flagsB, activeSlot2, backColor);
        graphics2D.setColor(15526354);
        // Two outlines, one and two pixels outside the fill, give a double border.
        graphics2D.drawRect(cellGroup - 1, flagsB - 1, activeSlot2 + 1, backColor + 1);
        graphics2D.drawRect(cellGroup - 2, flagsB - 2, activeSlot2 + 3, backColor + 3);
        // The selected row is highlighted only when a preset selection exists.
        if (initialSelection != -1) {
            int rowY = flagsB + boardHeightCells * 52;
            graphics2D.setColor(7891032);
            graphics2D.fillRect(cellGroup, rowY, activeSlot2, 52);
            graphics2D.setColor(12036744);
            graphics2D.drawLine(cellGroup, rowY, cellGroup + activeSlot2 - 1, rowY);
            graphics2D.drawLine(cellGroup, rowY + 52, cellGroup + activeSlot2 - 1, rowY + 52);
        }
        renderer.select(0);
        selectFont(0);
        renderer.select(0);
        for (int i = 0; i < boardWidthCells; i += 1) {
            int lineY = flagsB + i * 52;
            graphics2D.drawLine(cellGroup, lineY, cellGroup + activeSlot2 - 1, lineY);
            // Each label is centered in its row, half the panel width across and 26 pixels down,
            // using anchor 3.
            drawSprite(graphics2D, bonusScores[i], cellGroup + (activeSlot2 >> 1), lineY + 26, 3);
        }
    }

    /**
     * Sizes and places the choice panel; it must run after the rows are added and before
     * drawChoiceList.
     */
    private static void layoutCardMenu() {
        // The closing row (15, 318) is added once; re-layout skips it if the last row already has
        // label 318, and an empty menu gets none.
        if (boardWidthCells > 0 && bonusScores[boardWidthCells - 1] != 318)
            appendEntry(15, 318);
        int tx;
        int ty;
        // With a preset selection the panel sits at the target cell; otherwise at the actor's
        // position.
        if (initialSelection != -1) {
            tx = tileX(cellTypes[currentLevel2][cancelFlag]);
            ty = tileY(cellTypes[currentLevel2][cancelFlag]);
        } else {
            // actor position is stored in 22.10 fixed point
            tx = dialog.x >> 10;
            ty = dialog.y >> 10;
        }
        // The panel width is the widest label plus 52 pixels, and its height is 52 pixels per row.
        int width = measure(getFrames(bonusScores[0]));
        for (int i = 1; i < boardWidthCells; i += 1)
            if (width < measure(getFrames(bonusScores[i])))
                width = measure(getFrames(bonusScores[i]));
        activeSlot2 = width;
        activeSlot2 = width + 52;
        backColor = boardWidthCells * 52;
        // Keeps a 13-pixel right margin, e.g. screen 240 and panel 202 put x at 25 even when tx is
        // 100.
        cellGroup = tx <= screenWidth - activeSlot2 - 13 ? tx : screenWidth - activeSlot2 - 13;
        flagsB = ty - 40;
        selectFont(0);
        renderer.select(0);
        // The top is pushed below the header band of 17 pixels plus one line of text.
        if (flagsB <= 17 + lineHeight)
            flagsB = 17 + lineHeight + 1;
        // The top is capped so the panel ends above a bottom limit; on tall screens the limit
        // includes screenHeight - 504 minus the text band, and if the panel still ends within 52
        // pixels of the bottom it is placed 45 pixels above the bottom edge.
        if ((flagsB = flagsB <= screenHeight + (screenHeight >= screenWidth ? screenHeight - 504 - (lineHeight + 36 + 40) : 10) - backColor - 26 ? flagsB : screenHeight + (screenHeight >= screenWidth ? screenHeight - 504 - (lineHeight + 36 + 40) : 10) - backColor - 26) + backColor > screenHeight - 52 && screenHeight >= screenWidth)
            flagsB = screenHeight - 42 - backColor - 3;
    }


    /**
     * Adds one menu row at index boardWidthCells, then increases the count; the arrays must have
     * room for the new row.
     */
    private static void appendEntry(int value, int bonus) {
        comboScores[boardWidthCells] = value;
        bonusScores[boardWidthCells] = bonus;
        boardWidthCells += 1;
    }
}
