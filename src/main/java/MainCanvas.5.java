/*
 * A static-state game canvas runs a two-sided grid battle as a state machine: each step reads the
 * shared board and per-side arrays, then writes nextState to choose the step that follows.
 * processTurn settles pending damage and win or loss checks, placeRandomTile removes one tile or
 * refills the board, and handleCursorInput and runTransitionStep choose a cell and play out an
 * action. updateHud and updateHudAlt close a battle for each side by granting rewards and building
 * the menuState2 bitmask. paintDirtyRegions redraws the side panels whose dirtyFlags bits are set
 * and clears those bits.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all methods and every instance share a single game state.
 */
public final class MainCanvas extends Canvas implements Runnable
{
    private static int[] xOffsets = new int[] { 0, 7 };
    private static int[] yOffsets = new int[] { 0, 442 };
    private static int[] scores;
    private static String statusText;
    private static byte phase;
    public static int lineHeight;
    private static int pendingAction3;
    private static int tickCounter;
    private static int maxLowerHeight;
    private static byte[] glyphSrcX;
    private static Decoder renderer;
    private static int actionTimer;
    private static short[][] spriteTable;
    private static Decoder[] panels;
    private static boolean canUndo;
    private static boolean canAttack;
    private static boolean boardLocked;
    private static long[] timestamps;
    private static int boardCols;
    private static int selectedIndex2;
    private static int pendingCount;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    private static PuzzleQuest2 midlet;
    private static int bufferColor;
    private static int animTick2;
    private static int animFrame;
    private static int cursorColumn;
    private static int bonusCount;
    private static int dragFlags;
    private static int flagA;
    private static byte currentPlayer2;
    private static byte[] playerFlags;
    private static byte[] itemColumn;
    private static int attackTotal;
    private static int battleTurn;
    private static boolean fullMode;
    private static int menuState2;
    private static int barTop;
    private static long animStartTime;
    private static long animEndTime;
    /**
     * Indexed [side][slot]; processTurn and runTransitionStep treat index 0 and 1 as the two sides
     * throughout these per-side arrays.
     */
    private static short[][] chainLinks;
    private static byte[][] gemFlags;
    private static int[] flagBitTable;
    private static int[] rowWidths;
    private static short lastDamage;
    private static int boardHeightCells;
    private static int cursorRow3;
    private static int cameraX2;
    private static int creditOffset;
    private static int cancelFlag;
    private static int confirmFlag;
    private static int[] activeSlots;
    private static short baseValue;
    private static int[] atkPerUnitTable;
    private static int[] defPerUnitTable;
    private static int actionIndex2;
    private static byte[][] actionTable;
    /**
     * Written by nearly every step method to pick the next state; the values 2, 6, 9, 14 and 15
     * recur as continue, wait, no-move, and the two end results.
     */
    private static int nextState;
    /**
     * Sub-step of runTransitionStep: 0 queues the label animation, 1 resolves the action; each
     * call advances it by one.
     */
    private static int stepCounter;
    private static int boardCols2;
    private static int boardRows;
    /**
     * Indexed [row][column] with boardRows rows and boardCols2 columns; -1 marks an empty cell, as
     * placeRandomTile shows.
     */
    private static int[][] board;
    private static int entityCount;
    private static int selectedRow;
    private static int selectedCol; 
    private static int bonusFlags;
    private static int activeSide;
    private static int otherPlayer;
    private static int comboCount;
    private static int bonusCount2;
    /**
     * Bit 0x1 and 0x2 ask paintDirtyRegions to redraw panel 0 and 1; runTransitionStep also sets
     * 0x8.
     */
    private static int dirtyFlags;
    private static int cursorRow4;
    private static int cursorCol;
    private static int currentIndex;
    private static int dealtPoints;
    private static int bonusPoints;
    /**
     * A positive entry is a unit still waiting to be matched; processTurn negates it once handled,
     * so it is counted only once.
     */
    private static int[] unitHealth;
    private static boolean hasPending;
    private static int[] baseValues2;
    private static int[] currentValues;
    private static int[][] groupCounts;
    /**
     * Damage queued per side, applied and reset to zero when a turn settles.
     */
    private static int[] pendingDamage;
    private static int[][] cardFlags;
    private static boolean[] finished;
    private static int[] cooldown;
    private static int[] enemyStrength;
    /**
     * Ten slot codes per side; processTurn reacts to code 13 after a block and code 19 after a
     * side survives a hit.
     */
    private static int[][] effectCodes;
    private static short[][][] cardDataGrid;
    private static boolean debugMode;
    private static boolean pendingAction;
    private static byte bonusKind;
    public static int[] colors;
    public static boolean fullscreen;
    
    private static void processTurn(int paramInt)
    {
        // Mode 0 settles both sides' pending damage; other modes run a per-mode end-of-step check
        // on side 0.
        if (paramInt == 0)
        {
            if (isDeadlocked())
            {
                // Each side is handled in turn, so side 0's effects have been applied before side
                // 1 is checked.
                for (int i = 0; i < 2; i++)
                {
                    // Keeps the amount before any block, for the blocked-amount report and the
                    // guard below.
                    int k = pendingDamage[i];
                    int j;
                    if (pendingDamage[i] != 0)
                    {
                        int damage = pendingDamage[i];
                        
                        // The roll draws 0..99, so an atkPerUnit of 30 passes on 30 of 100 values,
                        // a 30% chance.
                        boolean bool = 0+(random.nextInt()&0x7FFFFFFF)%100 < atkPerUnit(i);
                        
                        if (bool)
                        {
                            // For example damage 10 with defPerUnit 25 gives 11*25/100 = 2
                            // blocked; a result of 0 is raised to 1, so a successful block always
                            // removes something.
                            int blocked = (damage + 1) * defPerUnit(i) / 100;
                            blocked = 1 >= blocked ? 1 : blocked; // at least 1
                            damage -= blocked;
                            playSound(8199, 0);
                            for (int m = 0; m < 10; m++)
                            {
                                switch (effectCodes[i][m])
                                {
                                    case 13:
                                        // Code 13 deals slot value 0 times the blocked amount plus
                                        // slot value 1, to the target in slot value 2.
                                        int i12 = getSlotValue(i, m, 0) * blocked + getSlotValue(i, m, 1);
                                        int k10 = getSlotValue(i, m, 2);
                                        applyDamage(k10, i12, true);
                                        break;
                                }
                            }
                        }
                        j = i; 
                        pendingDamage[j] = damage;
                    }
                    int finalDamage = pendingDamage[i];
                    // Runs only when the reduced damage is nonzero and either it or the original
                    // amount is positive.
                    if ((k > 0 || finalDamage > 0) && finalDamage != 0)
                    {
                        int i5;
                        // i7 is the amount the block removed, passed on for the info row.
                        int i7 = k - finalDamage;                        
                        // drainResource absorbs part of the hit first; its result is capped at the
                        // damage, so a drain of 12 against 8 damage leaves 0 to reach health.
                        if ((i5 = drainResource(i, finalDamage)) > finalDamage)
                        {
                            i5 = finalDamage;
                        }
                        finalDamage -= i5;
                        int[] health = baseValues2;
                        // Health never drops below zero: 5 health against 7 damage gives 0.
                        health[i] = 0 >= baseValues2[i] - finalDamage ? 0 : baseValues2[i] - finalDamage;
                        pendingDamage[i] = 0;
                        drawInfoRow(i, k, i7, i5, finalDamage);
                        if (baseValues2[i] <= 0)
                        {
                            triggerRandomEvent(i);
                        }
                        if (baseValues2[i] > 0)
                        {
                            j = i;
                            // k is reused as the slot index here; its original value was already
                            // consumed by drawInfoRow.
                            for (k = 0; k < 10; k++)
                            {
                                switch (effectCodes[j][k])
                                {
                                    case 19:
                                        int v = getSlotValue(j, k, 0);
                                        int c6 = getSlotValue(j, k, 1);
                                        int c7 = getSlotValue(j, k, 2);
                                        short[] row = cardDataGrid[j][k];
                                        addCard(c6, v, c7, row);
                                        break;
                                }
                            }
                        }
                    }
                }
                int i3;
                // A result of 0 or 1 ends the battle with state 14 or 15; any other value lets
                // play continue.
                if ((i3 = checkGameOver2()) == 0)
                {
                    nextState = 14;
                }
                else if (i3 == 1)
                {
                    nextState = 15;
                }
                else
                {
                    if (!hasPossibleMove())
                    {
                        nextState = 9;
                        return;
                    }
                    if (hasPending)
                    {
                        resetAnim(2);
                        hasPending = false;
                    }
                    // A side with its finished flag set has the flag cleared and goes to state 3
                    // instead of 2.
                    if (finished[activeSide])
                    {
                        finished[activeSide] = false;
                        nextState = 3;
                        return;
                    }
                    nextState = 2;
                }
                return;
            }
            // Without a deadlock the turn waits in state 6 and is settled on a later call.
            nextState = 6;
            if (hasPending)
            {
                resetAnim(2);
                hasPending = false;
            }
            return;
        }
        // Entities still on the board keep the machine in state 6 until they are gone.
        refreshBoardRegion();
        if (entityCount > 0)
        {
            nextState = 6;
            return;
        }
        int i1;
        switch (paramInt)
        {
            case 1:
                // Modes 1, 4, 5 and 6 share the same order: apply damage, then test health, then
                // the comboCount limit, then whether any move remains.
                baseValues2[0] -= pendingDamage[0];
                pendingDamage[0] = 0;
                if (baseValues2[0] <= 0)
                {
                    nextState = 14;
                    comboCount++;
                    return;
                }
                if (comboCount >= bonusCount2)
                {
                    nextState = 15;
                    comboCount++;
                    return;
                }
                if (!hasPossibleMove())
                {
                    nextState = 9;
                    return;
                }
                nextState = 2;
                break;
            case 2:
                // every second step fills one more column
                if (comboCount % 2 == 0)
                {
                    // comboCount 4 fills column 1 and comboCount 6 fills column 2, so the board
                    // closes one column every two steps.
                    i1 = comboCount / 2 - 1;
                    for (int m = 0; m < boardRows; m++)
                    {
                        setCell(m, i1, 18);
                    }
                    // The cursor is pushed off a column that was just filled.
                    if (cursorCol == i1)
                    {
                        cursorCol++;
                    }
                }
                // The mode ends once comboCount reaches twice the column count, e.g. 16 for 8
                // columns, or when no move remains.
                if ((comboCount < 2 * boardCols2) && (hasPossibleMove()))
                {
                    nextState = 2;
                }
                else
                {
                    nextState = 14;
                    comboCount++;
                }
                break;
            case 3:
                if ((baseValues2[0] > 0) && (comboCount < bonusCount2))
                {
                    boolean noEnemies = true;
                    // State 14 follows as soon as side 0 has no nonzero group count in any of its
                    // 5 groups.
                    for (int m = 0; m < 5; m++)
                    {
                        if (groupCounts[0][m] > 0)
                        {
                            noEnemies = false;
                            break;
                        }
                    }
                    if (noEnemies)
                    {
                        nextState = 14;
                        comboCount++;
                    }
                    else if (!hasPossibleMove())
                    {
                        nextState = 9;
                    }
                    else
                    {
                        nextState = 2;
                    }
                }
                else
                {
                    nextState = 15;
                    comboCount++;
                }
                break;
            case 4:
                // A unit is resolved when the tile at its computed board position equals its
                // stored value; each resolved unit takes 1 from side 0's total.
                for (int m = 0; m < currentValues[0]; m++)
                {
                    if (unitHealth[m] > 0)
                    {
                        int an21 = unitIndexToSlot(m);
                        int t1 = rowSpacingFor(m, currentValues[0]);
                        int tile = board[an21][t1];
                        if (tile == unitHealth[m])
                        {
                            unitHealth[m] = -unitHealth[m];
                            baseValues2[0] -= 1;
                            queueSprite(getFrames(52), 1, 0, screenWidth >> 1, (screenHeight >> 1) + 48, 0, -1,
                                    30, 0, 0);
                            // The remaining count is shown only while side 0 is still above zero.
                            if (baseValues2[0] > 0)
                            {
                                setStringText(40, "" + baseValues2[0]);
                                queueSprite(getFrames(53), 0, 0, screenWidth >> 1, screenHeight >> 1, 0, 1, 30,
                                        0, 0);
                            }
                        }
                    }
                }
                baseValues2[0] -= pendingDamage[0];
                pendingDamage[0] = 0;
                if (baseValues2[0] <= 0)
                {
                    nextState = 14;
                    comboCount++;
                }
                else if (comboCount >= bonusCount2)
                {
                    nextState = 15;
                    comboCount++;
                }
                else if (!hasPossibleMove())
                {
                    nextState = 9;
                }
                else
                {
                    nextState = 2;
                }
                break;
            case 5:
                baseValues2[0] -= pendingDamage[0];
                if (baseValues2[0] <= 0)
                {
                    nextState = 14;
                    comboCount++;
                    return;
                }
                if (comboCount >= bonusCount2)
                {
                    nextState = 15;
                    comboCount++;
                    return;
                }
                // The remaining value is shown only when damage was actually queued, so
                // pendingDamage is cleared after this test and not before it.
                if ((baseValues2[0] > 0) && (pendingDamage[0] > 0))
                {
                    setStringText(40, "" + baseValues2[0]);
                    queueSprite(getFrames(53), 0, 0, screenWidth >> 1, screenHeight >> 1, 0, 1, 30, 0, 0);
                }
                pendingDamage[0] = 0;
                if (!hasPossibleMove())
                {
                    nextState = 9;
                    return;
                }
                nextState = 2;
                break;
            case 6:
                baseValues2[0] -= pendingDamage[0];
                pendingDamage[0] = 0;
                if (baseValues2[0] <= 0)
                {
                    nextState = 14;
                    comboCount++;
                    return;
                }
                if (comboCount >= bonusCount2)
                {
                    nextState = 15;
                    comboCount++;
                    return;
                }
                if (!hasPossibleMove())
                {
                    nextState = 9;
                    return;
                }
                nextState = 2;
                break;
        }
    }
    
    private static void placeRandomTile(int paramInt)
    {
        // i is the cell count; k below lies in 0..i-1, and the scan from it wraps so every cell is
        // tried once.
        int i = boardRows * boardCols2;
        boolean bool = true;
        // Up to six tiles are removed, each with an effect sprite aimed at the tile that follows
        // it in the cycle.
        for (int i1 = 0; i1 < 6; i1++)
        {
            int k = 0 + (random.nextInt() & 0x7FFFFFFF) % (i - 1 + 1);
            for (int i2 = 0; i2 < i; i2++)
            {
                int j = k / boardCols2;
                int i3 = k % boardCols2;
                int i5;
                if (((i5 = board[j][i3]) == -1) || (isTargetType(i5)))
                {
                    k = (k + 1) % i;
                    continue;
                }
                spawnEffect(j, i3, 2, nextValidTile(board[j][i3]));
                setCell(j, i3, -1);
                // bool is only ever cleared, so the refill branch runs only when the first attempt
                // finds no removable cell.
                bool = false;
                break;
            }
            if (bool)
            {
                break;
            }
        }
        setPointer(2);
        if (bool)
        {
            // refill until at least one move is possible
            for (;;)
            {
                // The loop exits only once hasPossibleMove returns true.
                refillBoard();
                if (hasPossibleMove())
                {
                    break;
                }
            }
            if (paramInt == 0)
            {
                // Mode 0 clears both sides' five group counts before moving to state 8.
                for (int i4 = 0; i4 < 5; i4++)
                {
                    int[] arrayOfInt = groupCounts[0];
                    arrayOfInt[i4] = (groupCounts[1][i4] = 0); 
                }
                nextState = 8;
                hasPending = false;
            }
            else
            {
                nextState = 2;
            }
        }
    }
    
    private static void updateHud(int paramInt)
    {
        if (paramInt == 0)
        {
            // menuState2 is rebuilt from zero: bit 1 marks this result, bit 4 a successful
            // gainMoves, bit 32 a newly set marker.
            addValue(0, 2, 1);
            menuState2 = 0;
            awardRewards();
            menuState2 |= 1;

            if (gainMoves(bonusPoints))
                menuState2 |= 4;
            gainExperience(dealtPoints);
            if (fullscreen)
            {
                // Each marker is set at most once through isSetAt and markSet; bonusKind keeps
                // whichever marker was set last in this call.
                if ((debugMode) && (!isSetAt(6)))
                {
                    markSet(6);
                    bonusKind = 6; 
                    menuState2 |= 32;
                }
                if (!isSetAt(2))
                {
                    boolean bool2;
                    // When cooldown[1] is below -100 only comboCount 1 qualifies; otherwise
                    // (comboCount-1)/2 is 0 for comboCount 0, 1 or 2, since Java division
                    // truncates.
                    if (cooldown[1] < -100)
                        bool2 = 0 == comboCount-1;
                    else
                    	bool2 = 0 == (comboCount-1) / 2;
                    if (bool2)
                    {
                        markSet(2);
                        bonusKind = 2;
                        menuState2 |= 32;
                    }
                }
                if ((!isSetAt(4)) && (baseValues2[0] == 1))
                {
                    markSet(4);
                    bonusKind = 4;
                    menuState2 |= 32;
                }
                if ((!isSetAt(0)) && (currentIndex == 52))
                {
                    markSet(0);
                    bonusKind = 0;
                    menuState2 |= 32;
                }
            }
            // debugMode is cleared after its marker check, so it affects only one result.
            debugMode = false;
            releaseResources2();
            refreshFlag();
        }
        else
        {
            addValue(0, 2, 1);
            if (fullMode)
            {
                menuState2 = 0;
                awardRewards();
                menuState2 |= 1;
                if (paramInt == 2)
                    bonusPoints = baseValue * enemyStrength[1] / 10;
                if (gainMoves(bonusPoints))
                    menuState2 |= 4;
                gainExperience(dealtPoints);
                switch (paramInt)
                {
                    case 1:
                        handleBonusKey(true);
                        break;
                    case 4:
                    case 5:
                        // A pending action is consumed once in place of handleBonusKey(false).
                        if (pendingAction)
                        {
                            pendingAction = false;
                        } else
                            handleBonusKey(false);
                        break;
                }
                releaseResources2();
                refreshFlag();
            }
            else
            {
                // Without fullMode the rewards are skipped and control leaves for state 46 after
                // sounds, resources and font 1 are released.
                stopAllSounds();
                releaseResources2();
                unloadFont(1);
                switchToState(46);
            }
        }
    }
    
    private static void updateHudAlt(int paramInt)
    {
        if (paramInt == 0)
        {
            // Mirrors updateHud for side 1: bit 2 marks this result, and markers 3 and 5 test
            // comboCount and side 1's value.
            addValue(0, 3, 1);
            menuState2 = 0;
            if (fullscreen)
            {
                if ((debugMode) && (!isSetAt(6)))
                {
                    markSet(6);
                    bonusKind = 6;
                    menuState2 |= 32;
                }
                if ((!isSetAt(3)) && ((comboCount - 1) / 2 == 0))
                {
                    markSet(3);
                    bonusKind = 3;
                    menuState2 |= 32;
                }
                if ((!isSetAt(5)) && (baseValues2[1] == 1))
                {
                    markSet(5);
                    bonusKind = 5;
                    menuState2 |= 32;
                }
            }
            // Unlike updateHud, rewards are granted after the marker checks here.
            awardRewards();
            menuState2 |= 2;
            if (gainMoves(bonusPoints))
                menuState2 |= 4;

            releaseResources2();
            refreshFlag();
            debugMode = false;
        }
        else
        {
            awardRewards();
            // gainMoves runs only in fullMode, so its bit is never set otherwise.
            if ((fullMode) && (gainMoves(bonusPoints)))
                menuState2 |= 4;
            releaseResources2();
            addValue(0, 3, 1);
            if (fullMode)
            {
                stopAllSounds();
                switchStateKeepSelection(29);
            }
            else
            {
                stopAllSounds();
                unloadFont(1);
                switchToState(46);
            }
        }
    }
    
    private static void handleCursorInput()
    {
        // Side 1 picks its cell without input.
        if (activeSide == 1)
        {
            // pick a random matching cell, scanning from a random start
            int i = boardRows * boardCols2;
            int k = 0 + (random.nextInt() & 0x7FFFFFFF) % (i - 1 + 1);
            for (int i1 = 0; i1 < i; i1++)
            {
                int j = k / boardCols2;
                int i2 = k % boardCols2;
                // The first cell whose flag bits overlap bonusFlags is selected; if none does, the
                // earlier selection is kept and state 12 still follows.
                if ((flagBits(board[j][i2]) & bonusFlags) != 0)
                {
                    selectedRow = j;
                    selectedCol = i2;
                    break;
                }
                k = (k + 1) % i;
            }
            nextState = 12;
            return;
        }
        // The else-if chain handles just one input per call; movement is clamped to
        // 0..boardCols2-1 and 0..boardRows-1.
        if (isHeld(131072L, 131072L))
        {
            if (cursorCol < boardCols2 - 1)
                cursorCol++;
        }
        else if (isHeld(262144L, 262144L))
        {
            if (cursorCol > 0)
                cursorCol--;
        }
        else if (isHeld(32768L, 32768L))
        {
            if (cursorRow4 > 0)
                cursorRow4--;
        }
        else if (isHeld(65536L, 65536L))
        {
            if (cursorRow4 < boardRows - 1)
                cursorRow4++;
        }
        else
        {
            if (isHeld(16384L, 16384L))
            {
                selectedRow = cursorRow4;
                selectedCol = cursorCol;
                switch (bonusFlags)
                {
                // A bonusFlags of -1 accepts any cell; otherwise the cell under the cursor must
                // share a flag bit or the confirm is ignored.
                case -1:
                    nextState = 12;
                    break;
                default:
                    if ((flagBits(board[selectedRow][selectedCol]) & bonusFlags) != 0)
                    {
                        nextState = 12;
                    }
                }
            }
            else if (isHeld(532480L, 532480L))
            {
                // Clearing the selection to -1 and moving to state 4 backs out of the pick.
                selectedCol = -1;
                selectedRow = -1;
                nextState = 4;
            }
        }
    }
    
    private static void runTransitionStep()
    {
        if (stepCounter == 0)
        {
            int dn1 = activeSide;
            int cT1 = actionIndex2;
            
            int side = dn1;
            
            selectFont(1);
            // Portrait puts the label near the bottom, e.g. height 640 gives 353 and y 387;
            // landscape centres it, e.g. height 480 gives 161 and y 195.
            int i6 = (screenHeight >= screenWidth) ? screenHeight - 336 - 40 + 84 + 5 : (screenHeight - 336 >> 1) + 84 + 5;
            int y = i6 + 58 - 24;

            int x;
            int dx;
            // The first sprite starts half a screen past the acting side's edge with horizontal
            // offset of a fifth of the width toward the other side; the last two start at the
            // centre.
            if(side == 0){
            	x = -screenWidth/2;
            	dx = screenWidth/5;
            } else
            {
            	x = screenWidth + screenWidth/2;
            	dx = -screenWidth/5;
            }
            
            short[] labelFrames = getFrames(3904+cT1);
            // The action's label text is rebuilt in upper case before it is queued.
            short[] ss = encodeText(decodeText(labelFrames).toUpperCase());
            
            queueSprite(ss, 1, 0, x, y, dx, 0, 5, 0, 0);
            queueSprite(ss, 1, 0, screenWidth / 2, y, 0, 0, 4, 5, 0);
            queueSprite(ss, 1, 0, screenWidth / 2, y, dx, 0, 4, 10, 0);
            
            setPointer(15);
            playSound(8209, 0);
        }
        else if (stepCounter == 1)
        {
            int slotIndex = findSlot(activeSide, actionIndex2);
            byte weight;
            if (activeSide == 0)
            {
            	weight = actionTable[actionIndex2][5];
            }
            else
            {
            	weight = actionTable[actionIndex2][6];
            }
            byte weight2 = weight;
            if (weight > 0)
            {
                cardFlags[activeSide][slotIndex] = weight2;
            }
            int kv = getMoveStat(activeSide);
            int doP = otherPlayer;
            int kv2 = kv;
            int jv = computeTotalHp(doP);
            // With a value of 30 against 10, draws 0..20 pass, 21 of 100; when the difference is
            // negative the roll never passes.
            boolean bool = 0 + (random.nextInt() & 0x7FFFFFFF) % 100 <= jv - kv2;
            if (bool)
            {
                selectFont(0);
                renderer.setMode(0);
                int rowY = computeRowY(otherPlayer);
                int yPos = computeBaseY();
                short[] ss = getFrames(45);
                int halfW = measure(getFrames(45)) >> 1;
                // keep the label inside the panel
                if (rowY - halfW < 8)
                    rowY = halfW + 8 + 1;
                else if (rowY + halfW > 
                	(screenHeight >= screenWidth ? screenWidth >> 1 : screenWidth - ((screenWidth - 336) / 2 - 13)) 
                	+ (screenHeight >= screenWidth ? screenWidth >> 1 : (screenWidth - 336) / 2 - 13) - 8)
                    rowY = (screenHeight >= screenWidth ? screenWidth >> 1 : screenWidth - ((screenWidth - 336) / 2 - 13)) 
                    		+ (screenHeight >= screenWidth ? screenWidth >> 1 : (screenWidth - 336) / 2 - 13) - 8 - halfW - 1;
                queueSprite(ss, 0, 0, rowY, yPos, 0, 0, 10, 0, otherPlayer == 0 ? 1 : 2);
            }
            else
            {
                // A weight of -1 is stored only when the action goes ahead.
                if (weight2 == -1)
                    cardFlags[activeSide][slotIndex] = -1;
                int[] is = actionCosts(actionIndex2);
                // Each of the 5 costs is deducted from the acting side; side 0 also records the
                // spend when its player flag is 3.
                for (int k = 0; k < 5; k++)
                {
                    adjustStat(activeSide, k, -is[k]);
                    if ((activeSide == 0) && (playerFlags[currentPlayer2] == 3))
                        addValue(4, 2, is[k]);
                }
                applyAction2(actionIndex2);
            }
            // Both branches mark for redraw and wait in state 6; calls after the second only
            // advance stepCounter.
            dirtyFlags |= 8;
            nextState = 6;
            setPointer(1);
        }
        stepCounter++;
    }
    
    private static void setCell(int i, int j, int k)
    {
        // Writes the cell without a bounds check; callers pass -1 to empty a cell and 18 for a
        // filled column.
        board[i][j] = k;
    }
    
    private static void paintDirtyRegions(Graphics paramGraphics)
    {
        if ((dirtyFlags & 0x1) != 0)
        {
            // Portrait gives each panel half the width and height 215 from the top; landscape uses
            // side strips of (screenWidth-336)/2-13 from y 52, e.g. 139 wide at width 640.
            drawPlayerPanel(paramGraphics, 0, 0, screenHeight >= screenWidth ? 0 : 52,
            		screenHeight >= screenWidth ? screenWidth >> 1 : (screenWidth - 336) / 2 - 13,
            		screenHeight >= screenWidth ? 215 : screenHeight - 52);
            // -2 clears only bit 0x1, so a redraw for panel 1 that is still pending stays queued.
            dirtyFlags &= -2;
        }
        if ((dirtyFlags & 0x2) != 0)
        {
            // Panel 1 sits at the right edge, e.g. x 501 for a 640-wide landscape screen, or x 120
            // for a 240-wide portrait one.
            drawPlayerPanel(paramGraphics, 1, screenHeight >= screenWidth ? screenWidth >> 1
            		: screenWidth - ((screenWidth - 336) / 2 - 13),
            		screenHeight >= screenWidth ? 0 : 52,
            		screenHeight >= screenWidth ? screenWidth >> 1
            		: (screenWidth - 336) / 2 - 13,
            		screenHeight >= screenWidth ? 215 : screenHeight - 52);
            // -3 clears only bit 0x2, leaving bit 0x1 and the other bits as they were.
            dirtyFlags &= -3;
        }
    }
}
