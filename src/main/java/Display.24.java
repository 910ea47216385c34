/*
 * Runs the battle screen of a card and board game on a Java ME Canvas, with all state held in
 * static fields shared by every method. runPendingStep is called repeatedly and loads one resource
 * stage per call. Its last stage either starts a card battle or, for the modes chosen by
 * actionCount, allocates the per-side arrays and sets that mode's goals. During play,
 * calculateScore, recomputeWeights and exceedsThreshold read per-side card data, and changeState
 * moves actionState to nextState, queuing a centred banner. checkGameOver2 and awardRewards judge
 * and reward the finished round, while unloadBattle and freeBattleArrays drop the resources and
 * arrays again.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class Display extends Canvas implements Runnable {
    private static int[] yOffsets = {0, 442};
    private static int[] colOffsets = {0, 73};
    private static int[] rowValues;
    private static String statusText;
    private static int[] packValues;
    private static byte modeByte;
    public static int lineHeight;
    private static int tick;
    private static byte[] glyphWidths;
    private static Decoder renderer;
    private static short[][] spriteTable;
    private static boolean statsLoaded;
    private static int[] statValues;
    private static boolean levelReady;
    private static long frameTime;
    private static long[] timestamps;
    private static int stateValue;
    private static int songId;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean debugMode2;
    private static boolean dirty;
    private static short[] menuShort;
    /**
     * Sprite sheets indexed by sheet id; the unload code nulls individual entries so those sheets
     * can be collected.
     */
    static SpriteSheet[] sprites;
    private static int currentScreen;
    private static int levelLayout;
    private static boolean hasPendingState;
    private static int dragEndX;
    private static int dragEndOffset;
    private static short[][] slotEntries;
    private static byte slotIndex;
    private static byte[] slotLevels;
    private static byte[] slotStates;
    private static int battleTimer;
    private static boolean layerActive;
    private static boolean fullMode;
    private static int backgroundId;
    static int pendingAction2;
    private static int sceneTimer;
    private static long animStartTime;
    static boolean busy2;
    private static int resetCount;
    /**
     * Counts the loading stages run by runPendingStep, which reads and then advances it on every
     * call.
     */
    private static int boardOffsetY;
    private static short[][] animFrames;
    private static short[][] abilityTable;
    private static ArrowButton battleData;
    private static int sceneSheetId;
    private static int deckSize;
    private static int layoutMode;
    private static int effectX;
    private static int effectY;
    private static int attackTimer;
    private static int effectTimer;
    private static int effectColor;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeStep;
    private static ArrowButton overlay;
    private static int cheerCount;
    private static int layoutState;
    private static byte bonusType;
    private static int roundState;
    private static short baseValue;
    private static boolean hasBonusRound;
    private static boolean autoPlay;
    private static short[] damageTable;
    private static int moveMaskState;
    private static int animationCount;
    private static int messageCount;
    private static int actionState;
    private static int nextState;
    private static int stepCounter;
    /**
     * Zero selects the card battle; a nonzero value becomes gameMode when the board modes are set
     * up.
     */
    private static int actionCount;
    /**
     * Level or row within the chosen mode; it scales the mode's starting values in runPendingStep.
     */
    private static int cellY;
    private static int gameMode;
    private static boolean[][] compatibleTiles;
    private static int boardCols2;
    private static int[][] cellValues;
    private static byte[][] animDirections;
    /**
     * One int row per card: [0] is the kind, [1] and [2] are multiplied for the base score, [4] is
     * a row counted up from the board bottom, and [5] holds a signed value whose magnitude adds a
     * score bonus.
     */
    private static int[][] cardTable;
    /**
     * Scratch buffer reused by exceedsThreshold; each call overwrites it with the stats of the
     * card being tested.
     */
    private static int[] pixelIndexesH;
    private static byte[][][] cellLayers;
    private static int bestScore2;
    private static int activeSide;
    /**
     * Counter compared with bonusCount2 when the round limit is checked; reduceMoves lowers it but
     * never below zero.
     */
    private static int comboCount;
    /**
     * Round limit for the board modes; zero turns the limit check in checkGameOver2 off.
     */
    private static int bonusCount2;
    /**
     * Redraw bits: 1 and 2 mark one side each, 3 marks both, and -1 sets every bit.
     */
    private static int dirtyFlags;
    private static int cursorRow;
    private static int cursorCol;
    private static int currentIndex;
    private static int pixelSpanAM;
    private static int boardLeft;
    private static int gridOriginY;
    private static int boardHeight;
    private static int cellWidth;
    private static int cellHeight;
    private static int[] moveValues;
    private static ArrowButton selectionSprite;
    private static ArrowButton[] arrowButtons;
    private static int dealtPoints;
    private static int bonusPoints;
    /**
     * Ten reward counters, cleared and refilled by awardRewards, then handed to addStatBonus.
     */
    private static int[] damageCounts;
    private static boolean[] markedCells;
    private static byte pixelCodeP;
    private static boolean animating;
    private static short[][] labelLines;
    /**
     * Per-side values indexed 0 and 1; checkGameOver2 ends the round when either one reaches zero
     * or below.
     */
    private static int[] baseValues2;
    private static int[] currentValues;
    /**
     * Per-side caps for the five stat groups; a card whose stats go over any cap makes
     * exceedsThreshold return true.
     */
    private static int[][] groupCounts;
    private static int[][] pixelMatrixB;
    /**
     * Per-side stat weights in percent, rebuilt by recomputeWeights and used by calculateScore as
     * the multiplier for passive kinds.
     */
    private static int[][] pixelMatrixC;
    private static int[] enemyHp;
    private static int[] pendingDamage;
    private static int[] attackBase;
    private static int[] defenseBase;
    private static int[][] cardTargets;
    private static int[] cachedTarget;
    /**
     * Five card ids per side, where -1 marks an empty option.
     */
    private static int[][] cardOptions;
    private static int[][] cardFlags;
    private static boolean[] finished;
    private static int[] cooldown;
    private static int[] enemyStrength;
    private static int[][] effectCodes;
    private static int[][] blinkCounters;
    private static boolean[][] cardPinnedGrid;
    /**
     * Per-side order lists of 100 entries, all set to -1 when the arrays are allocated.
     */
    private static int[][] cardOrderGrid;
    private static short[][][] cardDataGrid;
    private static int[][] cardCounts;
    private static int[] bonusCounts;
    public static String buildInfo;

    /**
     * Builds a card's score as the product cardData[1] * cardData[2], scaled by the card's kind.
     * For example, 3 * 4 = 12 for an ordinary kind becomes 1200, and a magnitude of 5 or more in
     * cardData[5] adds 10000, giving 11200.
     */
    private static int calculateScore(int side, int card, int penalty) {
        int[] cardData = cardTable[card];

        int s = cardData[1] * cardData[2],
                r;

        int suitId = cardData[0];

        // Special kinds weigh 300, passive kinds use the side's percentage weight from
        // pixelMatrixC, and all others weigh 100, so recomputeWeights must have run for this side.
        if (isSpecialKind(suitId)) {
            s *= 300;
        } else if (isPassiveKind(suitId)) {
            s *= pixelMatrixC[side][suitId];
        } else {
            s *= 100;
        }
        // The checks test the larger threshold first, so a magnitude of 5 or more earns only the
        // 10000 bonus, not both bonuses.
        if (Math.abs(cardData[5]) >= 5) {
            s += 10000;
        } else if (Math.abs(cardData[5]) >= 4) {
            s += 5000;
        }
        if (side == 0) {
            // level-specific multiplier for the player's cards
            int multiplier = 1;
            // A multiplier of 0 wipes the score of that kind on that level, so the player's cards
            // of that kind all score 0 there.
            switch (currentIndex) {
                case 3:
                case 59:
                    if (suitId == 8) {
                        multiplier = 3;
                    }
                    break;
                case 4:
                    switch (suitId) {
                        case 0:
                            multiplier = 0;
                            break;
                        case 2:
                            multiplier = 5;
                            break;
                        case 8:
                            multiplier = 2;
                            break;
                        default:
                            break;
                    }
                    break;
                case 42:
                case 70:
                    if (suitId == 8) {
                        multiplier = 5;
                    }
                    break;
                case 71:
                    if (suitId == 8) {
                        multiplier = 0;
                    }
                    break;
                default:
                    break;
            }
            s *= multiplier;
        }
        // With a penalty, r is drawn uniformly from -penalty*100 to penalty*100, and the returned
        // value is bestScore2 + r floored at 0, not the score built above. For example, penalty 2
        // gives r in -200..200, since 401 possible values come from the modulus.
        if (penalty > 0) {
            s = 0 >= bestScore2 + (r = -penalty * 100 + (random.nextInt() & 0x7fffffff) % (penalty * 100 - (-penalty * 100) + 1)) ? 0
                    : bestScore2 + r;
        }
        return s;
    }

    /**
     * Returns true when any of the card's five stats is larger than the side's cap in groupCounts,
     * so a card at exactly the cap still passes. The per-side arrays must already be allocated.
     */
    private static boolean exceedsThreshold(int side, int card) {
        pixelIndexesH = cardStats(card);
        for (int i = 0; i < 5; i++) {
            if (pixelIndexesH[i] > groupCounts[side][i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the stats of the side's non-empty card options, then turns the sums into whole
     * percentages. For example, sums [2,1,1,0,0] with a total of 4 become [50,25,25,0,0].
     */
    private static void recomputeWeights(int side) {
        for (int i = 0; i < 5; i++) {
            pixelMatrixC[side][i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            int cardId;
            if ((cardId = cardOptions[side][i]) != -1) {
                int stats[] = cardStats(cardId);
                for (int j = 0; j < 5; j++) {
                    pixelMatrixC[side][j] += stats[j];
                }
            }
        }
        int total = 0;
        for (int i = 0; i < 5; i++) {
            total += pixelMatrixC[side][i];
        }
        if (total > 0) {
            for (int i = 0; i < 5; i++) {
                // Integer division rounds down, so three equal sums give 33 each and the weights
                // can add up to less than 100.
                pixelMatrixC[side][i] = pixelMatrixC[side][i] * 100
                        / total;
            }
        } else {
            // With no stats at all, every kind gets the neutral weight of 100, the same factor
            // calculateScore uses for ordinary kinds.
            for (int i = 0; i < 5; i++) {
                pixelMatrixC[side][i] = 100;
            }
        }
    }

    /**
     * Records the level and span, and clears pixelCodeP and the animating flag before setLevel(0,
     * 0) rebuilds the level from them.
     */
    private static void startLevel(int level, int span) {
        currentIndex = level;
        pixelSpanAM = span;
        pixelCodeP = 0;
        animating = false;
        setLevel(0, 0);
    }

    /**
     * Resumes the battle screen. In battleTimer states 1 and 3 it restarts sound, then resets the
     * drag target for the current mode, marks everything dirty and lays the board out again before
     * switching to screen 70.
     */
    private static void enterState() {
        busy2 = false;
        switch (battleTimer) {
            case 1:
            case 3:
                if (gameMode == 0) {
                    if (layerActive) {
                        // The second argument is the inverse of layerActive, so sound starts fresh
                        // only when no layer is active.
                        playQueuedSound(autoPlay, false);
                    } else {
                        playQueuedSound(autoPlay, true);
                    }
                } else {
                    playSound(32768, -1);
                }
                break;
            default:
                break;
        }
        stepScreen(1, false);
        if (gameMode == 0) {
            // The card battle and the board modes use different drag end points, the same pairs
            // that changeState sets.
            setDragEnd(819, 194);
        } else {
            setDragEnd(154, 194);
        }
        dirtyFlags = -1;
        layoutBoard();
        debugMode2 = true;
        setScreen(70);
    }

    /**
     * Releases everything loaded for the battle in roughly the reverse order of loading. Sheets
     * loaded only in full mode are released only in full mode, and the shared sheets and data are
     * always released. Afterwards the icon rows for the side-1 card options are rebuilt, and the
     * default pack and scene are restored.
     */
    private static void unloadBattle() {
        releaseScene();
        clearAnimations();
        clearMessages();
        selectionSprite = null;
        for (int i = 0; i < 4; i++) {
            arrowButtons[i] = null;
        }
        if (fullMode) {
            clearTimers();
            stopAllSounds();
            sprites[damageTable[currentIndex]] = null;
            sprites[24] = null;
            sprites[438] = null;
        }
        sprites[436] = null;
        sprites[28] = null;
        sprites[66] = null;
        sprites[64] = null;
        sprites[68] = null;
        sprites[sceneSheetId] = null;
        sprites[62] = null;
        unloadFont(2);
        cellValues = null;
        animDirections = null;
        markedCells = null;
        cardTable = null;
        compatibleTiles = null;
        cellLayers[0] = null;
        cellLayers[1] = null;
        cardOptions = null;
        releaseCards();
        moveValues = null;
        selectPack(8);
        // cardOptions was set to null a few lines above, so this block runs only if selectPack(8)
        // has assigned it again.
        if (cardOptions != null) {
            int[] icons = new int[5];
            int[] frames = new int[5];
            for (int i = 0; i < 5; i++) {
                // Icon and frame ids are fixed bases plus the card id, so card 7, for example,
                // maps to 3911 and 4044.
                icons[i] = 3904 + cardOptions[1][i];
                frames[i] = 4037 + cardOptions[1][i];
            }
            int[] slotIcons = new int[17];
            byte slotLevel = slotLevels[slotIndex];
            for (int i = 0; i < 17; i++) {
                // The slot icons come from the 17 rows of slotEntries that belong to the current
                // slot level, one row per slot.
                slotIcons[i] = slotEntries[slotLevel * 17 + i][0] + 3904;
            }
            // icons already used by the slots are not loaded again
            for (int i = 0; i < 5; i++) {
                if (contains(slotIcons, 17, icons[i])) {
                    icons[i] = -1;
                    frames[i] = -1;
                }
            }
            setIconRow(17, icons);
            setIconRow(18, frames);
            // Rows 18 and 19 receive the same frames array.
            setIconRow(19, frames);
        }
        selectPack(0);
        reloadScene();
        // All battle references have been dropped by this point, so the collector can free the
        // sheets before the scene's assets are used again.
        System.gc();
        selectFont(0);
        renderer.setStyle(0);
    }

    /**
     * Every arrow and the selection marker share sheet 24, so that sheet must already be loaded;
     * in runPendingStep, stage 4 loads it before stage 10 calls this method.
     */
    private static void createPlayerSprites() {
        (selectionSprite = new ArrowButton(sprites[24])).setAnimation((short) 2);
        // The four arrows use animations 9 to 12, one per index.
        for (int i = 0; i < 4; i++) {
            arrowButtons[i] = new ArrowButton(sprites[24]);
            arrowButtons[i].setAnimation((short) (i + 9));
        }
    }

    /**
     * Runs one loading stage per call: the switch reads boardOffsetY before incrementing it. A
     * first call made at 0 therefore only advances the counter, and any call after stage 11 just
     * updates battleData.
     */
    private static void runPendingStep() {
        switch (boardOffsetY++) {
            case 1:
                hasPendingState = true;
                resetLevel();
                break;
            case 2:
                acquirePlayer(8198);
                acquirePlayer(8199);
                acquirePlayer(8200);
                acquirePlayer(8201);
                acquirePlayer(8202);
                acquirePlayer(8203);
                acquirePlayer(8204);
                acquirePlayer(8205);
                acquirePlayer(8206);
                acquirePlayer(8207);
                acquirePlayer(8208);
                acquirePlayer(8209);
                break;
            case 3:
                loadFont(2);
                loadFont(1);
                break;
            case 4:
                loadSpriteSheet(24, true, false);
                break;
            case 5:
                loadSpriteSheet(28, false, false);
                for (int i = 0; i < 6; i++) {
                    sprites[28].frames.load(i);
                }
                // Stages 5, 6 and 9 load extra resources only for the card battle, that is, when
                // actionCount is 0.
                if (actionCount == 0) {
                    loadSpriteSheet(damageTable[currentIndex], false, false);
                    loadSpriteSheet(438, false, false);
                }
                break;
            case 6:
                if (actionCount == 0) {
                    if (attackTimer > 0) {
                        if (sprites[436] == null) {
                            loadSpriteSheet(436, false, false);
                        }
                    }
                }
                closeData();
                break;
            case 7:
                setupChoiceMenu(false);
                break;
            case 8:
                loadPack(0);
                if (actionCount != 0) {
                    playSong(1234 + actionCount - 1);
                }
                break;
            case 9:
                if (actionCount == 0) {
                    loadPlayerRecord(currentIndex);
                }
                break;
            case 10:
                createPlayerSprites();
                break;
            case 11:
                actionState = 0;
                if (actionCount == 0) {
                    if (fullMode) {
                        switchStateKeepSelection(27);
                        // In portrait the panel starts below a fixed header: 155 pixels plus one
                        // line height, so 171 when the line height is 16. In landscape it starts
                        // at 10.
                        int startY = screenHeight >= screenWidth ? 37 + lineHeight + 2 + 7 + 98 + 4 + 7 : 10;
                        if (damageTable[currentIndex] == 250) {
                            selectFont(1);
                            startY += lineHeight;
                            selectFont(0);
                            renderer.setStyle(0);
                        }
                        int mode = 1;
                        // This height applies to landscape only. Portrait replaces it with
                        // screenHeight - 134 - startY, and its inner ternary always takes the
                        // first branch because the else branch runs only when the screen is not
                        // wider than it is tall.
                        int height = screenHeight - startY - (120 - 78);
                        if (screenHeight < screenWidth) {
                            mode = 3;
                        } else {
                            height = (screenHeight >= screenWidth ? screenHeight
                                    - 20
                                    - 10
                                    - 52
                                    - 52 : screenHeight
                                    - 10
                                    - 52
                                    - 52) - startY;
                        }
                        // Portrait uses nearly the full width from x = 2, and landscape uses half
                        // the width minus 14 from x = 7.
                        startPanel(screenHeight >= screenWidth ? 2 : 7, startY,
                                screenHeight >= screenWidth ? screenWidth - 4
                                        : (screenWidth >> 1) - 14, height,
                                1240 + currentIndex, mode);
                    } else {
                        initRound();
                    }
                } else {
                    int mode = actionCount;
                    int row = cellY;

                    gameMode = mode;
                    bonusPoints = 0;
                    byte[][] drops = null;

                    // The board modes need fresh per-side arrays before the switch below writes
                    // into baseValues2, currentValues and groupCounts.
                    allocateBattleArrays();

                    switch (gameMode) {
                        case 1:
                            loadSpriteSheet(66, true, true);
                            pixelSpanAM = 0;
                            drops = getDropTable(3);

                            // Side 0 starts at 10 + row * 10, so row 2 gives 30 for both the base
                            // and the current value.
                            baseValues2[0] = currentValues[0] = 10 + row * 10;
                            bonusCount2 = 2 * 10;
                            break;
                        case 2:
                            loadSpriteSheet(64, true, true);
                            pixelSpanAM = 0;
                            drops = getDropTable(4);
                            bonusCount2 = 16;
                            break;
                        case 3: {
                            loadFont(2);
                            loadSpriteSheet(62, true, true);
                            pixelSpanAM = 0;
                            drops = getDropTable(6);
                            // Side 0 gets 6 - row, and each of the five caps is drawn from base +
                            // 1 to base + base / 2. Row 1 gives base 8, so caps from 9 to 12.
                            int left = 6 - row;
                            baseValues2[0] = left;
                            currentValues[0] = left;
                            int base = 4 + (row << 2);
                            for (int i = 0; i < 5; i++) {
                                groupCounts[0][i] = pixelMatrixB[0][i] = base
                                        + (1 + (random.nextInt() & 0x7fffffff)
                                                % (base / 2 - 1 + 1));
                            }

                            bonusCount2 = 2 * 15;
                            break;
                        }
                        case 4:
                            loadSpriteSheet(66, true, true);
                            pixelSpanAM = 0;
                            drops = getDropTable(8);

                            baseValues2[0] = currentValues[0] = 1 + row;
                            bonusCount2 = 2 * 15;
                            break;
                        case 5: {
                            loadSpriteSheet(66, true, true);
                            pixelSpanAM = 12;
                            drops = getDropTable(5);
                            int count = 0;
                            // Rows 1 to 5 map to 2, 4, 4, 6 and 8; any other row leaves 0. Only
                            // the base value is set here, and currentValues[0] is left as
                            // allocated.
                            switch (row) {
                                case 1:
                                    count = 2;
                                    break;
                                case 2:
                                    count = 4;
                                    break;
                                case 3:
                                    count = 4;
                                    break;
                                case 4:
                                    count = 6;
                                    break;
                                case 5:
                                    count = 8;
                                    break;
                                default:
                                    break;
                            }
                            baseValues2[0] = count;
                            bonusCount2 = 2 * 15;
                            break;
                        }
                        case 6:
                            loadSpriteSheet(68, true, true);
                            pixelSpanAM = 0;
                            drops = getDropTable(7);

                            baseValues2[0] = currentValues[0] = 35 + row * 5;

                            bonusCount2 = 2 * 15;
                            break;
                        default:
                            break;
                    }
                    loadLevel(pixelSpanAM);
                    initMoveMasks();
                    // Each of modes 1 to 6 assigns drops before this call reads its length.
                    setDropTable(0, drops, (byte) drops.length);
                    layoutBoard();

                    // Every mode except mode 2 raises the round limit by stat 2 from
                    // getEffectiveStat.
                    if (gameMode != 2) {
                        bonusCount2 += getEffectiveStat(2);
                    }
                    // Setting nextState to 1 makes the next changeState show the opening banner
                    // for the chosen mode.
                    nextState = 1;
                    setScreen(70);
                }
                if (gameMode > 0) {
                    playSound(32768, -1);
                }
                break;
            default:
                break;
        }
        if (battleData != null) {
            // While dirty is set, battleData is re-centred horizontally and kept 40 pixels plus
            // the height of sheet 2 above the bottom edge.
            if (dirty) {
                battleData.setPosition(screenWidth >> 1, screenHeight - (40 + sprites[2]
                        .getHeight()));
            }
            battleData.update();
        }
    }

    /**
     * Returns 0 when side 1's value is used up and 1 when side 0's is used up or the round limit
     * is reached, otherwise -1. Side 1 is tested first, so if both values are zero the result is
     * 0.
     */
    private static int checkGameOver2() {
        if (baseValues2[1] <= 0) {
            return 0;
        }
        if (baseValues2[0] <= 0) {
            return 1;
        }
        // A limit of 0 disables this check, and so does a finished active side.
        if (bonusCount2 > 0 && !finished[activeSide]) {
            if (comboCount >= bonusCount2) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Creates zeroed per-side arrays, where index 0 and index 1 are the two sides. Any earlier
     * contents are discarded.
     */
    private static void allocateBattleArrays() {
        labelLines = new short[2][];

        baseValues2 = new int[2];

        currentValues = new int[2];

        groupCounts = new int[2][5];

        pixelMatrixB = new int[2][5];

        pixelMatrixC = new int[2][5];

        enemyHp = new int[2];

        pendingDamage = new int[2];
        attackBase = new int[2];
        defenseBase = new int[2];

        cardTargets = new int[2][6];
        cachedTarget = new int[2];

        cardOptions = new int[2][5];
        cardFlags = new int[2][5];

        pixelIndexesH = new int[5];

        finished = new boolean[2];

        cooldown = new int[2];

        enemyStrength = new int[2];

        effectCodes = new int[2][10];

        blinkCounters = new int[2][10];

        cardPinnedGrid = new boolean[2][10];

        cardOrderGrid = new int[2][100];

        // Every entry starts at -1, and the ten entries per side in cardDataGrid start as null.
        for (int i = 0; i < 100; i++) {
            cardOrderGrid[0][i] = -1;
            cardOrderGrid[1][i] = -1;
        }

        cardDataGrid = new short[2][10][];

        cardCounts = new int[2][5];

        bonusCounts = new int[2];
    }

    /**
     * Nulls the same arrays allocateBattleArrays creates, so any use before the next allocation
     * throws NullPointerException. cardTable and damageCounts are not touched here.
     */
    private static void freeBattleArrays() {
        labelLines = null;
        baseValues2 = null;
        currentValues = null;
        groupCounts = null;
        pixelMatrixB = null;
        pixelMatrixC = null;
        enemyHp = null;
        pendingDamage = null;

        attackBase = null;
        defenseBase = null;

        cardTargets = null;
        cachedTarget = null;

        cardOptions = null;
        cardFlags = null;

        pixelIndexesH = null;

        finished = null;

        cooldown = null;

        enemyStrength = null;

        effectCodes = null;

        blinkCounters = null;

        cardPinnedGrid = null;

        cardOrderGrid = null;

        cardDataGrid = null;

        cardCounts = null;

        bonusCounts = null;
    }

    /**
     * Sets dealtPoints and bonusPoints for the round that just ended. Board modes give a flat
     * bonus, mode 2 pays the active side's first group count, and the card battle pays a random
     * amount plus random stat rewards when actionState is 14, or a reduced bonus otherwise.
     */
    private static void awardRewards() {
        dealtPoints = 0;
        switch (gameMode) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                if (actionState == 14) {
                    bonusPoints = 50;
                } else {
                    bonusPoints = 10;
                }
                break;
            case 2:
                dealtPoints = groupCounts[activeSide][0];

                break;
            case 0:
                for (int i = 0; i < 10; i++) {
                    damageCounts[i] = 0;
                }

                if (actionState == 14) {

                    int total = 0;
                    if (hasBonusRound) {
                        int strength;
                        // Strength 25 gives tier (25 - 1) / 10 = 2.
                        int tier = ((strength = enemyStrength[1]) - 1)
                                / 10;
                        int low, high;
                        if (autoPlay) {
                            // With autoPlay the range runs from 150 + tier * 150 to 450 + tier *
                            // 450, so tier 2 draws 450 to 1350, which is added to the strength.
                            total = strength
                                    + ((low = 150 + tier * 150)
                                    + (random.nextInt() & 0x7fffffff)
                                    % ((high = 450 + tier
                                            * 450) - low + 1));
                        } else {
                            // Without autoPlay the range runs from 50 * tier to 50 + 50 * tier,
                            // with 1 as the low end at tier 0. Tier 2 therefore gives 100 to 150,
                            // and tier 0 gives 1 to 50.
                            low = 50 * tier > 0 ? 50
                                    * tier : 1;
                            high = 50 + 50 * tier;
                            total = strength
                                    + ((low) + (random.nextInt() & 0x7fffffff)
                                    % ((high) - low + 1));
                        }
                    }
                    dealtPoints = total;

                    // The bonus is side 1's current value times baseValue, divided by 10.
                    bonusPoints = currentValues[1] * baseValue / 10;

                    int chance = enemyStrength[0];
                    // Each reward rolls a percentage below 50 + chance and then adds 1 to chance /
                    // 10 + 1 items, because the divisor simplifies to chance / 10 + 1. For
                    // example, chance 25 gives a 75 percent roll and 1 to 3 items.
                    if (0 + (random.nextInt() & 0x7fffffff) % 100 < 50 + chance) {
                        damageCounts[7] += 1 + (random.nextInt() & 0x7fffffff)
                                % (1 + chance / 10
                                        - 1 + 1);
                    }
                    if (0 + (random.nextInt() & 0x7fffffff) % 100 < 50 + chance) {
                        damageCounts[9] += 1 + (random.nextInt() & 0x7fffffff)
                                % (1 + chance / 10
                                        - 1 + 1);
                    }
                    if (0 + (random.nextInt() & 0x7fffffff) % 100 < 50 + chance) {
                        damageCounts[8] += 1 + (random.nextInt() & 0x7fffffff)
                                % (1 + chance / 10
                                        - 1 + 1);
                    }
                    if (bonusType != -1) {
                        // The level's bonus type gets a better roll, 75 + chance / 2 percent,
                        // which is 87 when chance is 25.
                        if (0 + (random.nextInt() & 0x7fffffff) % 100 < 75 + chance
                                / 2) {
                            damageCounts[bonusType] += 1 + (random
                                    .nextInt() & 0x7fffffff)
                                    % (1
                                    + chance
                                    / 10
                                    - 1 + 1);
                        }
                    }
                    // A roll below chance / 2 percent adds 1 to chance / 20 + 1 items to a random
                    // index from 0 to 9.
                    if (0 + (random.nextInt() & 0x7fffffff) % 100 < chance / 2) {
                        int no = 0 + (random.nextInt() & 0x7fffffff) % 10;
                        damageCounts[no] += 1 + (random.nextInt() & 0x7fffffff)
                                % (1 + chance / 20
                                        - 1 + 1);
                    }
                    for (int i = 0; i < 10; i++) {
                        if (damageCounts[i] > 0) {
                            addStatBonus(i, damageCounts[i]);
                        }
                    }
                } else {
                    dealtPoints = 0;
                    // Without a win, the bonus is half of the scaled gain of side 1's value. For
                    // example, 40 against a base of 30 with baseValue 20 gives 10 * 20 / 10 / 2 =
                    // 10.
                    bonusPoints = (currentValues[1] - baseValues2[1]) * baseValue
                            / 10 / 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts all four arrows on the same cell: x counts cursorRow cells from boardLeft, and y counts
     * cursorCol cells up from the bottom of the grid to the top of that cell. With gridOriginY 50,
     * boardHeight 300, cellHeight 30 and cursorCol 0, y is 320.
     */
    private static void positionSprites() {
        for (int i = 0; i < 4; i++) {
            int x = boardLeft + cursorRow * cellWidth;
            int y = gridOriginY + boardHeight - cursorCol * cellHeight
                    - cellHeight;
            arrowButtons[i].setPosition(x, y);
        }
    }

    private static void reduceMoves(int amount) {
        // Never goes below zero: 3 minus 5 gives 0.
        comboCount = 0 >= comboCount - amount ? 0 : comboCount - amount;
    }

    /**
     * Returns the vertical centre of card row cardTable[row][4], counted up from the bottom of the
     * grid.
     */
    private static int computeRowY(int row, boolean flag) {
        int y = gridOriginY + boardHeight - cardTable[row][4] * cellHeight
                - cellHeight / 2;
        int v;
        // Values below -1 lift the card by whole cells, because Java truncates toward zero: -3 / 2
        // = -1 lifts one cell and -4 / 2 = -2 lifts two.
        if ((v = cardTable[row][5]) < -1) {
            y += cellHeight * (v / 2);
        }
        // Unless flag is set, a position within 42 pixels of the grid top is pushed down 42 so
        // that it stays below the top margin.
        if (!flag) {
            if (y <= gridOriginY + 42) {
                y += 42;
            }
        }
        return y;
    }

    /**
     * Moves actionState to nextState and does nothing if they are already equal. It first runs the
     * exit work of the old state, then resets stepCounter and, for some states, queues a banner
     * centred on the grid. drawLayout runs on every real transition.
     */
    private static void changeState() {
        if (actionState == nextState) {
            return;
        }

        switch (actionState) {
            case 10:
            case 11:
                // Leaving 10 or 11 marks both sides dirty and then shares the reset of
                // pendingAction2 with leaving state 1.
                dirtyFlags |= 3;
                // fall through
            case 1:
                pendingAction2 = -1;
                break;
            case 16:
                dirtyFlags = -1;
                pendingAction2 |= 1;
                break;
            default:
                break;
        }

        actionState = nextState;
        stepCounter = 0;
        int visible = 1;

        short[] spriteData = null;
        int depth = -1;

        // Defaults for the banner: vertical bounds from the grid top to its bottom, centred
        // between them, shown, with depth -1 and no line width.
        int p = 0;
        int start = gridOriginY + boardHeight;
        int end = gridOriginY;
        int centerY = (start + end) >> 1;
        int lw = 0;

        switch (nextState) {
            case 1:
                clearMessages();
                clearAnimations();
                p = 5;
                if (gameMode == 0) {
                    setDragEnd(819, 194);
                    if (activeSide == 0) {
                        spriteData = getFrames(26);
                    } else {
                        spriteData = getFrames(27);
                    }
                    // Landscape gives the card battle's opening banner a line width of 3.
                    if (screenHeight < screenWidth) {
                        lw = 3;
                    }
                    break;
                }
                setDragEnd(154, 194);
                switch (gameMode) {
                    case 1:
                        spriteData = getFrames(28);
                        break;
                    case 2:
                        spriteData = getFrames(29);
                        break;
                    case 3:
                        spriteData = getFrames(30);
                        break;
                    case 4:
                        spriteData = getFrames(31);
                        break;
                    case 5:
                        spriteData = getFrames(32);
                        // Mode 5 confines the banner to a 252-pixel band: in portrait it runs from
                        // screenHeight - 337 to screenHeight - 85, for example 303 to 555 when the
                        // screen is 640 tall. centerY was computed earlier, so it stays on the
                        // grid centre.
                        end = screenHeight >= screenWidth ? screenHeight - 252 - 84 - 1 : (screenHeight - 252) >> 1;
                        start = (screenHeight >= screenWidth ? screenHeight - 252 - 84 - 1 : (screenHeight - 252) >> 1) + 252;
                        break;
                    case 6:
                        spriteData = getFrames(33);
                        break;
                    default:
                        break;
                }
                visible = 0;
                break;
            case 2:
                dirtyFlags |= 3;
                switch (gameMode) {
                    case 1: {
                        int remaining;
                        // Only 3, 2 or 1 remaining steps produce a banner; for 2 or 3, the count
                        // is written into text slot 40 first.
                        switch (remaining = bonusCount2 - comboCount) {
                            case 1:
                                spriteData = getFrames(35);
                                break;
                            case 2:
                            case 3:
                                setStringText(40, remaining + "");
                                spriteData = getFrames(34);
                                break;
                            default:
                                break;
                        }
                        visible = 0;
                        break;
                    }
                    case 2:
                        // Mode 2 announces progress every second step. For example, boardCols2 5
                        // with comboCount 4 leaves 3, while exactly 1 left uses the singular
                        // banner.
                        if (comboCount % 2 == 0 && comboCount > 0) {
                            int rest;
                            if ((rest = boardCols2 - (comboCount / 2)) == 1) {
                                spriteData = getFrames(37);
                            } else {
                                setStringText(40, rest + "");
                                spriteData = getFrames(36);
                            }
                            depth = 1;
                            visible = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case 4:
                // -1 clears the cursor cell, so no cell stays selected while the other side acts.
                cursorCol = -1;
                cursorRow = -1;
                if (gameMode == 0) {
                    setDragEnd(819, 194);
                    if (activeSide == 0) {
                        // actionState already holds the new state here, so this test separates
                        // entering 3 from entering 4.
                        if (actionState == 3) {
                            animating = slotsChanged();
                        }
                    }
                } else {
                    setDragEnd(154, 194);
                }
                break;
            case 8:
                if (gameMode == 0) {
                    // In the card battle only the active side's redraw bit is set; the board modes
                    // always use bit 1.
                    dirtyFlags |= activeSide == 0 ? 1 : 2;
                } else {
                    dirtyFlags |= 1;
                }
                break;
            case 9:
                if (gameMode == 0) {
                    spriteData = getFrames(38);
                } else {
                    spriteData = getFrames(39);
                    visible = 0;
                }
                playSound(8202, 0);
                depth = 1;
                break;
            case 10:
                dirtyFlags |= 3;
                break;
            case 11:
                setDragEnd(154, 136);
                dirtyFlags |= 3;
                break;
            case 14:
                spriteData = getFrames(40);
                // The state-14 banner sits 48 pixels above the grid centre.
                centerY -= 48;
                if (screenHeight < screenWidth) {
                    lw = 3;
                }
                break;
            case 15:
                if (gameMode == 0) {
                    spriteData = getFrames(41);
                } else {
                    spriteData = getFrames(42);
                }
                depth = 1;
                break;
            default:
                break;
        }
        // Nothing is queued for states that did not pick any frames, but the layout is still
        // redrawn.
        if (spriteData != null) {
            queueSpriteFull(spriteData, visible, 0, screenWidth >> 1,
                    centerY, 0, depth, 30, p, lw, end, start);
        }

        drawLayout();
    }

}
