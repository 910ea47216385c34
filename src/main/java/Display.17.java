/*
 * Tracks quest progress, loads enemy records and draws an area map, keeping all of its state in
 * static fields that every method reads and writes. Player actions come in through talkToNpc and
 * the check and advance methods, which find the recruited quest whose current step matches the
 * given target and, when asked, pass it to advanceQuest. advanceQuest picks dialog text ids and a
 * portrait, moves the quest to its next step and sets or clears world event flags. startQuest puts
 * a quest at step 0 and rebuilds the room distance tables with buildPathTable. loadEnemy fills the
 * enemy fields from one resource record and scales the stats to a level chosen near the party
 * leader's level.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All fields are static, so every instance and every method share one game state.
 */
public final class Display extends Canvas implements Runnable {
    /**
     * Passed to openResource when loadEnemy reads its record.
     */
    private static int[] colOffsets = {0, 73};
    private static int[] intTable;
    private static String textValue;
    private static byte byteValue;
    public static int sharedValue;
    private static TextRenderer textRenderer;
    private static int stateCounter;
    private static byte stateByte;
    private static int[] valueList;
    private static byte[] byteList;
    private static int tickCount;
    private static boolean flagged;
    private static long timestamp;
    private static final int[][] constantTable;
    private static int stateIndex;
    private static int verticalOffset;
    /**
     * Shared generator; loadEnemy masks off its sign bit so the modulo result is never negative.
     */
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Sprite slots indexed by id; the quest methods set the portrait and dialog slots to null
     * before replacing the index that points at them.
     */
    static SpriteSheet[] sprites;
    private static int horizontalOffset;
    private static int cursorColumn;
    private static int cursorRow;
    private static boolean toggleFlag;
    private static int[] intSlots;
    private static int[] intEntries;
    private static byte[] byteEntries;
    private static int[] indexTable;
    private static byte[] byteSlots;
    private static byte leaderIndex;
    private static byte[] partyLevels;
    /**
     * Per room, the ids of its characters; advanceDefeatSteps compares entry selectedCharacter of
     * the current room against the quest target.
     */
    private static short[][] roomCharacterIds;
    /**
     * Per room, how many of its door entries are in use; buildPathTable and the quest checks loop
     * only up to these counts.
     */
    private static byte[] roomDoorCounts;
    private static short[][] roomDoorIds;
    /**
     * Per room and door, the room that door leads to; buildPathTable turns it into a local index
     * by subtracting the area's first room.
     */
    private static short[][] roomDoorTargets;
    private static short[][] roomDoorTargetIds;
    private static byte[] roomNpcCounts;
    private static short[][] roomNpcIds;
    private static byte[][] roomNpcQuests;
    private static byte[][] roomNpcSteps;
    private static byte[] roomItemCounts;
    private static short[][] roomItemIds;
    private static byte[] roomObjectCounts;
    private static short[][] roomObjectIds;
    private static short[][] roomObjectTargets;
    /**
     * Index into all per-room arrays for the room the player is in.
     */
    private static short currentRoom;
    private static int selectedCharacter;
    private static int targetIndex;
    /**
     * Text id paired with animRow for the current dialog; both come from the quest text block.
     */
    private static int animHandle;
    private static int animRow;
    /**
     * Dialog flag byte copied from the quest step flags, with bits 4 and 8 cleared and 0x10 or
     * 0x20 added to record which of them was set.
     */
    private static byte dialogFlags;
    private static int scrollOffset;
    /**
     * Per room and object, set to 1 once an object step for that object has advanced its quest.
     */
    private static byte[][] roomObjectStates;
    /**
     * Per room and door, greater than 0 when the door counts as passable in buildPathTable.
     */
    private static byte[][] roomDoorStates;
    private static String[] statusTexts;
    private static short[][] followerRooms;
    private static int followerCount;
    /**
     * Sprite index of the current quest portrait; its old slot is released before a new portrait
     * id is stored.
     */
    private static int pendingAction;
    /**
     * Sprite index that the quest methods release and then set to 414.
     */
    private static int animColumn;
    private static int pathSource;
    private static int pathTarget;
    /**
     * Room count of the area built by the last non-target buildPathTable call.
     */
    private static int areaRoomCount;
    private static int menuIndex;
    private static int menuCount;
    private static int menuOffset;
    private static int benchPosition;
    private static int benchPlayer;
    /**
     * Bit 1 is set by startQuest and bit 2 each time a quest moves to a new, unfinished step.
     */
    private static int animPlayed;
    /**
     * Number of quests; all per-quest arrays are scanned from 0 to this count.
     */
    private static int questCount;
    private static byte[] questIds;
    private static byte[] questStartFlags;
    private static byte[] questStartPortraits;
    /**
     * Per quest and step, the step's type code: 0 is matched by NPCs and objects, 1 and 2 get
     * special dialog handling, 4 is an object use and 5 an item.
     */
    private static byte[][] dataRoster;
    /**
     * Per quest and step, the id of the NPC, object, item or character that the step waits for.
     */
    private static short[][] dataParty;
    /**
     * Per quest and step, the step to go to next; 99 means the quest is finished.
     */
    private static byte[][] questNextSteps;
    private static byte[][] questStepHints;
    private static byte[][] questStepModes;
    /**
     * Per quest and step, a bit set: bits 1 and 2 choose one dialog branch, bits 4 and 8 the
     * other, in advanceQuest.
     */
    private static byte[][] questStepFlags;
    private static byte[][] questStepPortraits;
    private static byte[] questHintTexts;
    private static boolean[] stageBlocked;
    /**
     * True once a quest has been started; only these quests are matched against player actions.
     */
    private static boolean[] recruitedCards;
    /**
     * Current step of each quest, or 99 when finished; indexes the per-step arrays.
     */
    private static byte[] currentLevel;
    private static byte[] enemyStats;
    private static byte enemyType;
    private static byte enemyElement;
    private static byte enemyRank;
    private static byte[] enemyResistances;
    private static byte enemyMinLevel;
    private static byte enemyMaxLevel;
    private static byte levelRangeBelow;
    private static byte levelRangeAbove;
    private static short[] enemySkillIds;
    private static byte[] enemySkillRates;
    private static short[] enemyDrops;
    private static byte enemyExperience;
    private static byte enemyGold;
    private static short enemySpriteId;
    private static byte enemyBehavior;
    private static boolean enemyBaseFlag;
    private static boolean enemyExtraFlag;
    /**
     * Level picked by loadEnemy after clamping to the enemy's range.
     */
    private static int enemyLevel;
    private static short[] portraitSpriteIds;
    /**
     * Per room, greater than 0 once visited; drawQuestMap uses it to choose lit or dim frames.
     */
    private static byte[] roomVisited;
    private static byte pathStep;
    /**
     * Distances between rooms of the current area, as local indexes; 127 means no path.
     */
    private static byte[][] areaDistances;
    private static byte[][] targetAreaDistances;
    /**
     * Intermediate room recorded when a shorter path was found; 0 for direct neighbours and
     * unreached pairs.
     */
    private static byte[][] areaNextHops;
    /**
     * Map grid of 13 rows and 16 columns; a nonzero cell holds the open-side bits read by
     * drawQuestMap.
     */
    private static byte[][] mapCells;
    private static short[][] mapRooms;
    /**
     * Per area, link entries; buildPathTable uses entry 1 to find a replacement area when no
     * follower is in the requested one.
     */
    private static short[][] areaLinks;
    private static boolean[][] cellMarks;
    /**
     * Set when an object-use hint is shown in mode 5.
     */
    private static boolean specialHintShown;

    /**
     * Moves a quest from its current step to the next one, sets up the dialog for the step just
     * finished, then raises world events by quest id. When step flags have neither bit 1 nor bit
     * 2, dialog is only prepared for step types 1 or 2 carrying bit 4 or 8; otherwise the texts at
     * offsets 2 and 3 of the step block are used. For example quest 1 at step 2 on the bit 1
     * branch gives animRow 1573 + 42 + 4 + 12 + 2 = 1633 and animHandle 1634.
     */
    private static void advanceQuest(int quest) {
        byte step = currentLevel[quest];
        if ((questStepFlags[quest][step] & 1) == 0 && (questStepFlags[quest][step] & 2) == 0) {
            // True only for step types 1 or 2 when bit 4 or bit 8 is set; any other step with
            // neither bit 1 nor 2 shows no dialog here.
            if (dataRoster[quest][step] == 1 && (questStepFlags[quest][step] & 4) != 0 || dataRoster[quest][step] == 1 && (questStepFlags[quest][step] & 8) != 0
                    || dataRoster[quest][step] == 2 && (questStepFlags[quest][step] & 4) != 0 || dataRoster[quest][step] == 2 && (questStepFlags[quest][step] & 8) != 0) {
                dialogFlags = questStepFlags[quest][step];
                // Bit 4 wins over bit 8: with bit 4 set the dialog gets 0x10, with only bit 8 it
                // gets 0x20.
                if (dataRoster[quest][step] == 1 && (questStepFlags[quest][step] & 4) != 0 || dataRoster[quest][step] == 2 && (questStepFlags[quest][step] & 4) != 0) {
                    dialogFlags |= 0x10;
                } else {
                    dialogFlags |= 0x20;
                }
                // Bits 4 and 8 are cleared so that only the 0x10 or 0x20 marker tells the branch
                // apart afterwards.
                dialogFlags = (byte) (dialogFlags & ~4 & ~8);
                // The old portrait slot is released before pendingAction is pointed at the new
                // portrait id.
                sprites[pendingAction] = null;
                pendingAction = portraitSpriteIds[questStepPortraits[quest][step]];
                sprites[animColumn] = null;
                animColumn = 414;
                // Texts at offsets 4 and 5 of the step block are used for this branch.
                animRow = 1573 + quest * 42 + 4 + step * 6 + 4;
                animHandle = 1573 + quest * 42 + 4 + step * 6 + 5;
            }
        } else {
            dialogFlags = (byte) (questStepFlags[quest][step] & ~4 & ~8);
            sprites[pendingAction] = null;
            pendingAction = portraitSpriteIds[questStepPortraits[quest][step]];
            sprites[animColumn] = null;
            animColumn = 414;
            animRow = 1573 + quest * 42 + 4 + step * 6 + 2;
            animHandle = 1573 + quest * 42 + 4 + step * 6 + 3;
        }
        byte nextStep = questNextSteps[quest][step];
        // The step is stored before the next-step checks, so currentLevel already holds 99 when a
        // quest finishes.
        currentLevel[quest] = nextStep;
        // 99 marks a finished quest
        if (questNextSteps[quest][step] != 99) {
            statusTexts[0] = "GO TO THE NEXT STATE";
            // Reading dataRoster at nextStep is only done when nextStep is not 99, which keeps the
            // index inside the step arrays.
            if (dataRoster[quest][nextStep] == 0) {
                // When the next step is type 0, its target unit is put into state 1 right away.
                setUnitState(dataParty[quest][nextStep], (byte) 1, false);
            }
            animPlayed |= 2;
            // Start of the next step's six-text block; for quest 0 moving to step 1 it is 1573 + 4
            // + 6 = 1583.
            benchPosition = 1573 + quest * 42 + 4 + nextStep * 6;
        }
        refreshQuestLog();
        // Events are chosen by the quest's own id, not its array index, and at most one rule fires
        // per call because each one returns.
        byte questId = questIds[quest];
        // world events tied to reaching given quest steps
        if (questId == 15 && nextStep == 2) {
            setEventFlag(0);
            return;
        }
        if (questId == 15 && nextStep == 99) {
            clearEventFlag(0);
            setEventFlag(1);
            return;
        }
        if (questId == 34 && nextStep == 99) {
            clearEventFlag(1);
            return;
        }
        if (questId == 16 && nextStep == 99) {
            setEventFlag(2);
            return;
        }
        if (questId == 17 && nextStep == 99) {
            clearEventFlag(2);
            return;
        }
        if (questId == 19 && nextStep == 99) {
            setEventFlag(3);
            return;
        }
        if (questId == 20 && nextStep == 99) {
            setEventFlag(4);
            return;
        }
        if (questId == 21 && nextStep == 99) {
            setEventFlag(5);
            return;
        }
        if (questId == 22 && nextStep == 99) {
            setEventFlag(6);
            return;
        }
        if (questId == 23 && nextStep == 99) {
            setEventFlag(7);
            return;
        }
        // Reaching step 2 of quest id 26 clears flags 3 through 7, which quest ids 19 to 23 set on
        // finishing.
        if (questId == 26 && nextStep == 2) {
            clearEventFlag(3);
            clearEventFlag(4);
            clearEventFlag(5);
            clearEventFlag(6);
            clearEventFlag(7);
            return;
        }
        if (questId == 31 && nextStep == 99) {
            setEventFlag(9);
            return;
        }
        if (questId == 38 && nextStep == 99) {
            setEventFlag(11);
            return;
        }
        // Finishing quest id 32 sets flag 10 and clears 9 and 11, set by quest ids 31 and 38.
        if (questId == 32 && nextStep == 99) {
            setEventFlag(10);
            clearEventFlag(9);
            clearEventFlag(11);
            return;
        }
        if (questId == 39 && nextStep == 99) {
            clearEventFlag(10);
            return;
        }
        if (questId == 4 && nextStep == 4) {
            setEventFlag(12);
            return;
        }
        if (questId == 10 && nextStep == 99) {
            clearEventFlag(12);
            return;
        }
        if (questId == 57 && nextStep == 99) {
            setEventFlag(13);
            return;
        }
        // This is the last rule, so it needs no return.
        if (questId == 58 && nextStep == 1) {
            clearEventFlag(13);
        }
    }

    /**
     * Looks for the given NPC in the current room and returns the index of its quest when that
     * quest is recruited, sits exactly at the NPC's step and the step has type 0; otherwise -1.
     * With advance false it only reports the match, so callers can test before acting.
     */
    private static int talkToNpc(int npcId, boolean advance) {
        for (int i = 0; i < roomNpcCounts[currentRoom]; i++) {
            if (roomNpcIds[currentRoom][i] == npcId) {
                byte questId = roomNpcQuests[currentRoom][i];
                byte step = roomNpcSteps[currentRoom][i];
                // The NPC stores a quest id, which is turned into an array index before the
                // per-quest arrays are read.
                int quest = questIndexOf(questId);
                if (dataRoster[quest][step] == 0 && recruitedCards[quest] && currentLevel[quest] == step) {
                    if (advance) {
                        advanceQuest(quest);
                    }
                    return quest;
                }
            }
        }
        return -1;
    }

    /**
     * Matches a type 4 step whose target is the given object present in the current room. With
     * advance it moves the quest on and marks the object used; with only hint it shows a hint
     * instead; the result is true whenever a match is found.
     */
    private static boolean checkUseStep(int objectId, boolean advance, boolean hint) {
        for (int quest = 0; quest < questCount; quest++) {
            if (recruitedCards[quest]) {
                byte step;
                if ((step = currentLevel[quest]) == 99) {
                    continue;
                }
                if (dataRoster[quest][step] == 4) {
                    for (int i = 0; i < roomObjectCounts[currentRoom]; i++) {
                        if (roomObjectIds[currentRoom][i] == objectId && dataParty[quest][step] == objectId) {
                            if (advance) {
                                advanceQuest(quest);
                                roomObjectStates[currentRoom][i] = 1;
                            } else if (hint) {
                                // Step mode 0 shows hint kind 1; any other mode shows kind 5 and
                                // records that the special hint was shown.
                                if (questStepModes[quest][step] == 0) {
                                    showHint(1, questStepHints[quest][step]);
                                } else {
                                    showHint(5, questStepHints[quest][step]);
                                    specialHintShown = true;
                                }
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same search as checkUseStep but for type 0 steps that target an object in the current room.
     * Without advance but with hint, it calls startBattle and shows the quest's hint text when one
     * is set.
     */
    private static boolean checkObjectStep(int objectId, boolean advance, boolean hint) {
        for (int quest = 0; quest < questCount; quest++) {
            if (recruitedCards[quest]) {
                byte step;
                if ((step = currentLevel[quest]) == 99) {
                    continue;
                }
                if (dataRoster[quest][step] == 0) {
                    for (int i = 0; i < roomObjectCounts[currentRoom]; i++) {
                        if (roomObjectIds[currentRoom][i] == objectId && dataParty[quest][step] == objectId) {
                            if (advance) {
                                advanceQuest(quest);
                                roomObjectStates[currentRoom][i] = 1;
                            } else if (hint) {
                                startBattle(71, 0);
                                // A hint text value of 0 means none; value n selects text 3883 + n
                                // - 1, so value 1 gives 3883.
                                if (questHintTexts[quest] > 0) {
                                    showMessage(3883 + questHintTexts[quest] - 1);
                                }
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Generic match on step type and target for any recruited quest, with no room check. checkOnly
     * returns true on a match without any effect; otherwise a match either advances the quest or
     * shows hint kind 6.
     */
    private static boolean checkStep(int target, int type, boolean advance, boolean checkOnly) {
        for (int quest = 0; quest < questCount; quest++) {
            if (recruitedCards[quest]) {
                byte step;
                if ((step = currentLevel[quest]) == 99) {
                    continue;
                }
                if (dataRoster[quest][step] == type && dataParty[quest][step] == target) {
                    if (checkOnly) {
                        return true;
                    }
                    if (advance) {
                        advanceQuest(quest);
                    } else {
                        showHint(6, questStepHints[quest][step]);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches a type 5 step whose target item is listed in the current room; advances the quest
     * or, when advance is false, shows hint kind 2.
     */
    private static boolean checkItemStep(int itemId, boolean advance) {
        for (int quest = 0; quest < questCount; quest++) {
            if (recruitedCards[quest]) {
                byte step;
                if ((step = currentLevel[quest]) == 99) {
                    continue;
                }
                if (dataRoster[quest][step] == 5) {
                    for (int i = 0; i < roomItemCounts[currentRoom]; i++) {
                        if (roomItemIds[currentRoom][i] == itemId && dataParty[quest][step] == itemId) {
                            if (advance) {
                                advanceQuest(quest);
                            } else {
                                showHint(2, questStepHints[quest][step]);
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Advances every recruited quest whose current step is type 1 and targets the character
     * selected in the current room. It does not stop after the first match, so one action can
     * advance several quests.
     */
    private static void advanceDefeatSteps() {
        for (int quest = 0; quest < questCount; quest++) {
            if (recruitedCards[quest]) {
                byte step;
                if ((step = currentLevel[quest]) == 99) {
                    continue;
                }
                if (dataRoster[quest][step] == 1 && dataParty[quest][step] == roomCharacterIds[currentRoom][selectedCharacter]) {
                    advanceQuest(quest);
                }
            }
        }
    }

    /**
     * Marks a quest started at step 0, shows its opening dialog from texts 2 and 3 of the quest
     * block, then rebuilds both distance tables. For quest 3 the block starts at 1573 + 126 =
     * 1699, giving animRow 1701, animHandle 1702 and benchPosition 1703.
     */
    private static void startQuest(int quest) {
        stageBlocked[quest] = false;
        recruitedCards[quest] = true;
        currentLevel[quest] = 0;
        statusTexts[0] = "NEW QUEST STARTED!!";
        // A first step of type 0 has its target unit put into state 1 at once, as advanceQuest
        // does for later steps.
        if (dataRoster[quest][0] == 0) {
            setUnitState(dataParty[quest][0], (byte) 1, false);
        }
        dialogFlags = questStartFlags[quest];
        sprites[pendingAction] = null;
        pendingAction = portraitSpriteIds[questStartPortraits[quest]];
        sprites[animColumn] = null;
        animColumn = 414;
        animRow = 1573 + quest * 42 + 2;
        animHandle = 1573 + quest * 42 + 3;
        animPlayed |= 1;
        benchPlayer = 1573 + quest * 42;
        animPlayed |= 2;
        benchPosition = 1573 + quest * 42 + 4;
        // pathStep keeps the area of the current room; the second table is built for the area of
        // findBestFloor with forTarget set.
        buildPathTable(pathStep = areaOf(currentRoom), false);
        buildPathTable(areaOf(findBestFloor()), true);
        // Both calls run only after the two tables have been rebuilt.
        randomizePath();
        selectTarget();
    }

    // Quest text ids start at 1573 with 42 per quest; each step has 6 after the first 4.
    private static int questTextFor(int target) {
        // Returns the text at offset 1 of the current step block for the first recruited,
        // unfinished quest whose step targets the given id, or -1. For quest 0 at step 0 that is
        // 1573 + 4 + 1 = 1578.
        for (int quest = 0; quest < questCount; quest++) {
            byte step;
            if (recruitedCards[quest] && (step = currentLevel[quest]) != 99 && dataParty[quest][step] == target) {
                return 1573 + quest * 42 + 4 + step * 6 + 1;
            }
        }
        return -1;
    }

    /**
     * Returns the lowest index of a recruited quest, finished or not, or -1 when none has started.
     */
    private static int firstActiveQuest() {
        for (int quest = 0; quest < questCount; quest++) {
            if (recruitedCards[quest]) {
                return quest;
            }
        }
        return -1;
    }

    /**
     * Reads one enemy record and fills the enemy fields, then picks a level and scales the five
     * base stats to it. The resistance, skill and drop arrays are made once and reused until
     * releaseEnemyData clears them.
     */
    private static void loadEnemy(int enemy) {
        if (enemyResistances == null) {
            enemyResistances = new byte[5];
            enemySkillIds = new short[6];
            enemySkillRates = new byte[6];
            enemyDrops = new short[5];
        }
        openResource("q", colOffsets);
        // Records are numbered from 1, so enemy 0 reads record 1. The layout is 52 bytes: 5 stats,
        // type, element, rank, 5 resistances, 4 level bytes, 6 skills of 3 bytes, 5 drops of 2
        // bytes, experience, gold, one unused byte, sprite id, behaviour and a flags byte.
        byte[] record = readRecord(enemy + 1);
        closeResource();
        int offset = 0;
        enemyStats[0] = record[offset++];
        enemyStats[1] = record[offset++];
        enemyStats[2] = record[offset++];
        enemyStats[3] = record[offset++];
        enemyStats[4] = record[offset++];
        enemyType = record[offset++];
        enemyElement = record[offset++];
        enemyRank = record[offset++];
        for (int i = 0; i < 5; i++) {
            enemyResistances[i] = record[offset++];
        }
        enemyMinLevel = record[offset++];
        enemyMaxLevel = record[offset++];
        levelRangeBelow = record[offset++];
        levelRangeAbove = record[offset++];
        for (int i = 0; i < 6; i++) {
            enemySkillIds[i] = readShort(record, offset);
            offset += 2;
            enemySkillRates[i] = record[offset++];
        }
        for (int i = 0; i < 5; i++) {
            enemyDrops[i] = readShort(record, offset);
            offset += 2;
        }
        enemyExperience = record[offset++];
        enemyGold = record[offset++];
        // This byte of the record is read past and not stored.
        offset++;
        enemySpriteId = readShort(record, offset);
        offset += 2;
        enemyBehavior = record[offset++];
        byte flags;
        enemyBaseFlag = ((flags = record[offset]) & 1) != 0;
        enemyExtraFlag = (flags & 8) != 0;
        // level is picked around the leader's level and clamped to the enemy's range
        int level;
        // Level is leaderLevel - below + r, with r in 0 to below + above. With leader level 10,
        // below 2 and above 3, r ranges over 6 values, giving 8 to 13 before the clamp to
        // enemyMinLevel and enemyMaxLevel.
        if ((level = partyLevels[leaderIndex] - levelRangeBelow + (random.nextInt() & 0x7fffffff) % (partyLevels[leaderIndex] + levelRangeAbove - (partyLevels[leaderIndex] - levelRangeBelow) + 1)) < enemyMinLevel) {
            level = enemyMinLevel;
        } else if (level > enemyMaxLevel) {
            level = enemyMaxLevel;
        }
        enemyLevel = level;
        // Each stat grows by (level - min) * stat / (min + 2); with min 5, level 9 and stat 20
        // that adds 4 * 20 / 7 = 11, giving 31.
        if (level > enemyMinLevel) {
            enemyStats[0] += (enemyLevel - enemyMinLevel) * enemyStats[0] / (enemyMinLevel + 2);
            enemyStats[1] += (enemyLevel - enemyMinLevel) * enemyStats[1] / (enemyMinLevel + 2);
            enemyStats[2] += (enemyLevel - enemyMinLevel) * enemyStats[2] / (enemyMinLevel + 2);
            enemyStats[3] += (enemyLevel - enemyMinLevel) * enemyStats[3] / (enemyMinLevel + 2);
            enemyStats[4] += (enemyLevel - enemyMinLevel) * enemyStats[4] / (enemyMinLevel + 2);
        }
    }

    /**
     * Drops the per-enemy arrays; the next loadEnemy call sees null and makes them again.
     */
    private static void releaseEnemyData() {
        enemyResistances = null;
        enemySkillIds = null;
        enemySkillRates = null;
        enemyDrops = null;
    }

    /**
     * Drops the map grids that drawQuestMap reads, so they must be loaded again before the map is
     * drawn.
     */
    private static void releaseMapData() {
        mapCells = null;
        mapRooms = null;
    }

    /**
     * Draws the 13 by 16 map grid in 21 pixel cells starting at x 15, then the markers, then a
     * legend. The grid starts at y 155 when the screen is at least as tall as wide and at y 55
     * otherwise, and the legend moves to the right half in the wide layout.
     */
    private static void drawQuestMap(Graphics graphics) {
        int top = screenHeight >= screenWidth ? 155 : 55;
        drawMapFrame(graphics, screenHeight >= screenWidth ? 20 : 0, 200 + areaOf(currentRoom));
        // cell bits 1, 2, 4 and 8 mark open sides; 0x20 and 0x40 pick special tiles without walls
        for (int row = 0; row < 13; row++) {
            for (int col = 0; col < 16; col++) {
                if (mapCells[row][col] != 0) {
                    // Each cell maps to a room; a visited room uses the lit frames and an
                    // unvisited one the dim frames.
                    byte visited = roomVisited[mapRooms[row][col]];
                    boolean drawWalls = true;
                    int frame;
                    if (visited > 0) {
                        frame = 0;
                    } else {
                        frame = 1;
                    }
                    if ((mapCells[row][col] & 0x20) != 0) {
                        if (visited > 0) {
                            frame = 2;
                        } else {
                            frame = 4;
                        }
                        drawWalls = false;
                    } else if ((mapCells[row][col] & 0x40) != 0) {
                        if (visited > 0) {
                            frame = 3;
                        } else {
                            frame = 5;
                        }
                        drawWalls = false;
                    }
                    sprites[56].drawFrame(graphics, frame, 15 + col * 21, top + row * 21, 0);
                    if (drawWalls) {
                        // A cleared side bit means a closed side, so a wall frame is drawn there:
                        // frames 9 to 12 when visited, 13 to 16 when not.
                        if ((mapCells[row][col] & 1) == 0) {
                            if (visited > 0) {
                                sprites[56].drawFrame(graphics, 10, 15 + col * 21, top + row * 21, 0);
                            } else {
                                sprites[56].drawFrame(graphics, 14, 15 + col * 21, top + row * 21, 0);
                            }
                        }
                        if ((mapCells[row][col] & 2) == 0) {
                            if (visited > 0) {
                                sprites[56].drawFrame(graphics, 12, 15 + col * 21, top + row * 21, 0);
                            } else {
                                sprites[56].drawFrame(graphics, 16, 15 + col * 21, top + row * 21, 0);
                            }
                        }
                        if ((mapCells[row][col] & 4) == 0) {
                            if (visited > 0) {
                                sprites[56].drawFrame(graphics, 9, 15 + col * 21, top + row * 21, 0);
                            } else {
                                sprites[56].drawFrame(graphics, 13, 15 + col * 21, top + row * 21, 0);
                            }
                        }
                        if ((mapCells[row][col] & 8) == 0) {
                            if (visited > 0) {
                                sprites[56].drawFrame(graphics, 11, 15 + col * 21, top + row * 21, 0);
                            } else {
                                sprites[56].drawFrame(graphics, 15, 15 + col * 21, top + row * 21, 0);
                            }
                        }
                    }
                }
            }
        }
        // Second pass, so markers land on top of every cell and wall drawn in the first pass.
        for (int row = 0; row < 13; row++) {
            for (int col = 0; col < 16; col++) {
                short room;
                if ((room = mapRooms[row][col]) != 0) {
                    if (roomVisited[room] != 0) {
                        // Frame 7 marks visited rooms with a quest marker, and frame 6 the room
                        // the player is in.
                        if (questMarkerFor(room) >= 0) {
                            sprites[56].drawFrame(graphics, 7, 15 + col * 21, top + row * 21, 0);
                        }
                        if (room == currentRoom) {
                            sprites[56].drawFrame(graphics, 6, 15 + col * 21, top + row * 21, 0);
                        }
                    }
                    // Frame 8 marks the room from findBestFloor even when it has not been visited.
                    if (room == findBestFloor()) {
                        sprites[56].drawFrame(graphics, 8, 15 + col * 21, top + row * 21, 0);
                    }
                }
            }
        }
        // legend
        textRenderer.setStyle(0);
        // Legend rows pair frames 6, 7 and 8 with texts 290, 291 and 292.
        sprites[56].drawFrame(graphics, 6, screenHeight >= screenWidth ? 15 : (screenWidth >> 1) + 60, screenHeight >= screenWidth ? 54 : 62, 0);
        drawText(graphics, 290, screenHeight >= screenWidth ? 40 : (screenWidth >> 1) + 60 + 25, screenHeight >= screenWidth ? 50 : 62, 0);
        sprites[56].drawFrame(graphics, 7, screenHeight >= screenWidth ? 7 : (screenWidth >> 1) + 60 - 6, screenHeight >= screenWidth ? 92 : 91, 0);
        drawText(graphics, 291, screenHeight >= screenWidth ? 40 : (screenWidth >> 1) + 60 + 25, screenHeight >= screenWidth ? 88 : 87, 0);
        sprites[56].drawFrame(graphics, 8, screenHeight >= screenWidth ? 22 : (screenWidth >> 1) + 60 + 8, screenHeight >= screenWidth ? 129 : 117, 0);
        drawText(graphics, 292, screenHeight >= screenWidth ? 40 : (screenWidth >> 1) + 60 + 25, screenHeight >= screenWidth ? 125 : 112, 0);
        selectFont(0);
        textRenderer.setStyle(0);
    }

    /**
     * The map is offered only outside areas 0, 4, 8 and 9; areas 4, 8 and 9 are the one-room areas
     * in buildPathTable.
     */
    private static boolean isMapAvailable() {
        byte area;
        if ((area = areaOf(currentRoom)) != 0 && area != 4 && area != 8 && area != 9) {
            return true;
        }
        return false;
    }

    // Builds shortest room-to-room distances and next hops inside one area.
    private static void buildPathTable(int area, boolean forTarget) {
        int roomTotal = 0;
        if (forTarget) {
            targetAreaDistances = null;
            // When no follower is in the requested area, the table is built for the area of the
            // room in areaLinks entry 1 instead.
            if (!hasFollowerIn(area)) {
                area = areaOf(areaLinks[area][1]);
            }
        } else {
            areaDistances = null;
            areaNextHops = null;
        }
        switch (area) {
            case 0:
                roomTotal = 16;
                break;
            case 1:
                roomTotal = 21;
                break;
            case 2:
                roomTotal = 41;
                break;
            case 3:
                roomTotal = 50;
                break;
            case 4:
                roomTotal = 1;
                break;
            case 5:
                roomTotal = 27;
                break;
            case 6:
                roomTotal = 25;
                break;
            case 7:
                roomTotal = 6;
                break;
            case 8:
                roomTotal = 1;
                break;
            case 9:
                roomTotal = 1;
                break;
            // Any other area number leaves roomTotal at 0 and produces empty tables.
            default:
                break;
        }
        if (!forTarget) {
            areaRoomCount = roomTotal;
        }
        int firstRoom = firstRoomOf(area);
        // Both selections are reset on every build, including the target build.
        pathSource = -1;
        pathTarget = -1;
        byte[][] distances = new byte[roomTotal][];
        byte[][] nextHops = new byte[roomTotal][];
        for (int i = 0; i < roomTotal; i++) {
            distances[i] = new byte[roomTotal];
            nextHops[i] = new byte[roomTotal];
            for (int j = 0; j < roomTotal; j++) {
                // 127 means no known path
                distances[i][j] = 127;
            }
        }
        for (int i = 0; i < roomTotal; i++) {
            for (int j = 0; j < roomDoorCounts[i + firstRoom]; j++) {
                int doorIndex = doorIndexOf(roomDoorIds[i + firstRoom][j], i + firstRoom);
                short targetRoom = roomDoorTargets[i + firstRoom][j];
                int targetDoorIndex = doorIndexOf(roomDoorTargetIds[i + firstRoom][j], targetRoom);
                // A door link counts only when the door on both sides is open and the target room
                // lies inside this area; links are stored both ways.
                if (roomDoorStates[i + firstRoom][doorIndex] > 0 && roomDoorStates[targetRoom][targetDoorIndex] > 0 && targetRoom >= firstRoom && targetRoom < firstRoom + roomTotal) {
                    distances[i][targetRoom - firstRoom] = 1;
                    distances[targetRoom - firstRoom][i] = 1;
                }
            }
            // Object entries also act as one-sided links: only the state of this room's side is
            // checked, using the object's id as a door id.
            for (int j = 0; j < roomObjectCounts[i + firstRoom]; j++) {
                int doorIndex = doorIndexOf(roomObjectIds[i + firstRoom][j], i + firstRoom);
                short targetRoom;
                if (roomDoorStates[i + firstRoom][doorIndex] > 0 && (targetRoom = roomObjectTargets[i + firstRoom][j]) >= firstRoom && targetRoom < firstRoom + roomTotal) {
                    distances[i][targetRoom - firstRoom] = 1;
                    distances[targetRoom - firstRoom][i] = 1;
                }
            }
        }
        for (int via = 0; via < roomTotal; via++) {
            for (int from = 0; from < roomTotal; from++) {
                for (int to = 0; to < roomTotal; to++) {
                    // The 127 checks keep unreached pairs from being summed. With rooms A-B-C in a
                    // row, passing through B lowers A to C from 127 to 2 and stores B as its next
                    // hop.
                    if (distances[from][via] != 127 && distances[via][to] != 127 && distances[from][to] > distances[from][via] + distances[via][to]) {
                        distances[from][to] = (byte) (distances[from][via] + distances[via][to]);
                        nextHops[from][to] = (byte) via;
                    }
                }
            }
        }
        // The target build keeps only its distances; its next-hop table is discarded.
        if (forTarget) {
            targetAreaDistances = distances;
            return;
        }
        areaDistances = distances;
        areaNextHops = nextHops;
    }

    /**
     * Checks only the room in column 0 of each follower entry, up to followerCount.
     */
    private static boolean hasFollowerIn(int area) {
        for (int i = 0; i < followerCount; i++) {
            if (areaOf(followerRooms[i][0]) == area) {
                return true;
            }
        }
        return false;
    }
}
