/*
 * Turns the game's settings and its three save slots into byte streams, and turns them back. Bytes
 * go to writeRecord and come back from readRecord, both under numbered records. Settings use
 * record 3 and slots use records 0 to 2. A load index of 3 or more instead reads entry n-3 of the
 * "sv" source, using setFileBase, readEntry and closeData, and puts it into slot 0. A slot record
 * is a fixed 300-byte header followed by an optional board section, and every reader has to walk
 * the fields in exactly the order saveSlotData writes them. All state lives in shared static
 * arrays indexed by slot or by board row. Every I/O failure is swallowed, so a failed save writes
 * nothing, and a failed load keeps whatever fields it had already read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas
extends Canvas
implements Runnable {
    private static int[] dataOffsets;
    private static int[] scores;
    private static String currentText;
    private static byte gameState;
    public static int lineHeight;
    private static int tick;
    private static Renderer renderer;
    private static int keyCode;
    private static boolean vibrate;
    private static Player[] players;
    private static int offsetX;
    private static int offsetY;
    private static int scrollPos;
    public static GameMidlet midlet;
    public static int screenHeight;
    public static int screenWidth;
    private static String[] enemyNames;
    private static byte[] counters;
    private static byte[] cardSlots;
    private static int flagA;
    private static int[] cardIds;
    private static boolean[] activeFlags2;
    private static int cardCount;
    private static byte[] equipSlots;
    private static int[] itemIds;
    private static byte categoryBits;
    private static int[] budgetSlots;
    private static int[] bonuses;
    private static byte armorType;
    /**
     * Holds one state byte for each slot index from 0 to 2, saved inside the settings record.
     * setSlotState writes these bytes, and loadAllSlots skips any slot whose byte is -1.
     */
    private static byte[] byteBuffer;
    private static byte currentPlayer2;
    private static byte[] playerFlags;
    private static byte[] itemColumn;
    private static String[] itemNames;
    private static byte[] slotLevels;
    private static int[] attackValues;
    private static int[] attackValues2;
    private static int[] baseStats;
    private static int[] blockTable;
    /**
     * Per-slot copy of the blocked flags. resetSlot sets it to null. loadAllSlots sizes it from
     * the stored cell count, while a full saveSlotData always allocates 55 entries.
     */
    private static boolean[][] cellFlags2;
    /**
     * Per-slot copy of cellCount, taken when the slot is saved or read. A positive value means the
     * slot's record carries a board section.
     */
    private static int[] itemIds2;
    private static int[] itemKinds;
    private static boolean[] rewardFlags;
    private static short[] rawScores;
    private static int[] flags2;
    private static int buttonRow;
    private static int battleTimer;
    private static int layoutState;
    private static int tabIndex;
    /**
     * This and the other per-row length arrays give the width of each of the 189 rows in the
     * jagged byte tables. Save and load use the same lengths, and any difference would shift every
     * later field in the stream.
     */
    private static byte[] counts;
    private static byte[] linkCounts;
    private static byte[] revealedCounts;
    private static byte[] aliveCounts;
    private static byte[] equipCounts;
    private static ArrowButton selectedArrow;
    private static int cellIndex;
    private static byte modeFlag;
    private static int bgmTrack;
    private static byte[][] cellFlags;
    private static byte[][] cellRevealed;
    private static byte[][] levelClear;
    private static byte[][] aliveFlags;
    private static short[] bonusTable;
    private static byte exitCode;
    private static byte[][] activeFlags;
    private static short[][] candidateMoves;
    private static int candidateCount;
    private static int cardAnimStep;
    private static int cellCount;
    private static boolean[] activeFlags3;
    private static boolean[] candidateFlags;
    private static boolean[] blocked;
    private static byte[] cardLevels;
    private static byte activeUnit;
    private static short[] damageTable;
    private static byte[] itemFlags;
    private static short[][] inventoryIds;
    private static byte[] unitTypes;
    private static byte[] inventoryLimits;
    private static int currentIndex;
    private static ArrowButton[] arrowButtons;
    private static boolean bonusArmed;
    static Thread gameThread;

    /**
     * Builds the settings record in a fixed order: battleTimer, vibrate, buttonRow, the three slot
     * bytes, then bonusArmed. writeByte keeps only the low 8 bits, so a battleTimer of 300 is
     * stored as 44.
     */
    private static void saveSettings() {
        DataOutputStream d = null;
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            d = new DataOutputStream(b);
            d.writeByte(battleTimer);
            d.writeByte(vibrate ? 1 : 0);
            d.writeByte(buttonRow);
            for (int i = 0; i < 3; ++i) {
                d.writeByte((int)byteBuffer[i]);
            }
            // GameMenuScreen.saveProgress runs in the middle of building this record, and
            // loadSettings calls loadProgress at the matching point.
            GameMenuScreen.saveProgress();
            d.writeByte(bonusArmed ? 1 : 0);
            // writeRecord is the last step, so an exception anywhere before it leaves the stored
            // settings untouched.
            GameCanvas.writeRecord((int)3, b);
        }
        catch (Throwable throwable) {
        }
        finally {
            try {
                if (d != null) {
                    d.close();
                }
            }
            catch (Throwable rec) {}
        }
    }

    /**
     * Reads back the fields that saveSettings wrote, in the same order. applyTab runs right after
     * battleTimer is assigned, on both the default path and the stored path.
     */
    private static void loadSettings() {
        DataInputStream d = null;
        ByteArrayInputStream b = GameCanvas.readRecord((int)3);
        try {
            int i;
            // A missing or empty record gives the defaults: timer 0, vibration off, buttonRow -1.
            // The slot bytes and bonusArmed are left as they already were.
            if (b == null || b.available() == 0) {
                GameCanvas.battleTimer = 0;
                GameCanvas.applyTab();
                GameCanvas.setVibrate((boolean)false);
                GameCanvas.buttonRow = -1;
                return;
            }
            d = new DataInputStream(b);
            GameCanvas.battleTimer = d.readByte();
            GameCanvas.applyTab();
            GameCanvas.setVibrate((boolean)(d.readByte() == 1));
            GameCanvas.buttonRow = d.readByte();
            for (i = 0; i < 3; ++i) {
                byteBuffer[i] = d.readByte();
            }
            GameMenuScreen.loadProgress();
            bonusArmed = d.readByte() == 1;
            return;
        }
        catch (Exception e) {
            return;
        }
        finally {
            try {
                if (d != null) {
                    d.close();
                }
            }
            catch (Throwable rec5) {}
        }
    }

    /**
     * Rewrites slot record n from the shared state. When bl is true the board section is built
     * from the live arrays. When bl is false the board bytes that follow the header are copied
     * from the record already stored. That copy only works if the stored record is longer than 300
     * bytes; otherwise the write throws and nothing is saved.
     */
    private static void saveSlotData(int n, boolean bl) {
        DataOutputStream d = null;
        try {
            int n3;
            int n4;
            byte[] arrby = null;
            int n2 = 0;
            ByteArrayInputStream b = GameCanvas.readRecord((int)n);
            if (b != null && b.available() != 0) {
                n3 = 0;
                int n5;
                // measure the stored record by skipping through it
                while (n3 == 0) {
                    // skip returns fewer than 1000 only at the end of the data, so the byte counts
                    // add up to the record length. For a record of 1250 bytes, the first skip
                    // returns 1000 and the second returns 250, so n2 becomes 1250.
                    n5 = (int)b.skip(1000);
                    if (n5 < 1000) {
                        n3 = 1;
                    }
                    n2 += n5;
                }
                arrby = new byte[n2];
                // Rewinding lets the whole record be copied into arrby after it has been measured.
                b.reset();
                DataInputStream d1 = new DataInputStream(b);
                d1.read(arrby, 0, n2);
                d1.close();
                b.close();
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            d = new DataOutputStream(o);
            // The header adds up to exactly 300 bytes. That is 14 bytes for the flags, name and
            // level, 20 for the five ints, then counters 5, equipSlots 6, itemIds 96, categoryBits
            // 1, budgetSlots 40, cardSlots 5, flagA 1, cardIds 80, cardCount 1, activeFlags2 20,
            // rewardFlags 1, rawScores 2, flags2 4 and cellCount 4.
            d.writeByte((int)playerFlags[n]);
            d.writeByte((int)itemColumn[n]);
            // The name takes 11 bytes: a length byte, then up to 10 characters cut to their low 8
            // bits. The length byte holds the full string length even when only the first 10
            // characters are kept.
            byte[] data = new byte[11];
            if (itemNames[n] != null) {
                data[0] = (byte)itemNames[n].length();
                for (n3 = 0; n3 < 10 && n3 < itemNames[n].length(); ++n3) {
                    data[n3 + 1] = (byte)itemNames[n].charAt(n3);
                }
            }
            d.write(data);
            d.writeByte((int)slotLevels[n]);
            d.writeInt(attackValues[n]);
            d.writeInt(attackValues2[n]);
            d.writeInt(baseStats[n]);
            d.writeInt(blockTable[n]);
            d.writeInt(itemKinds[n]);
            for (n3 = 0; n3 < 5; ++n3) {
                d.writeByte((int)counters[n3]);
            }
            for (n3 = 0; n3 < 6; ++n3) {
                d.writeByte((int)equipSlots[n3]);
            }
            for (n3 = 0; n3 < 24; ++n3) {
                d.writeInt(itemIds[n3]);
            }
            d.writeByte((int)categoryBits);
            for (n3 = 0; n3 < 10; ++n3) {
                d.writeInt(budgetSlots[n3]);
            }
            for (n3 = 0; n3 < 5; ++n3) {
                d.writeByte((int)cardSlots[n3]);
            }
            d.writeByte((int)flagA);
            for (n3 = 0; n3 < 20; ++n3) {
                d.writeInt(cardIds[n3]);
            }
            d.writeByte((int)cardCount);
            for (n3 = 0; n3 < 20; ++n3) {
                d.writeByte((int)(activeFlags2[n3] ? 1 : 0));
            }
            d.writeBoolean(rewardFlags[n]);
            d.writeShort((int)rawScores[n]);
            d.writeInt(flags2[n]);
            d.writeInt(cellCount);
            // itemIds2 is updated before the record is written, so it shows the new count even if
            // a later write throws.
            GameCanvas.itemIds2[n] = cellCount;
            if (cellCount > 0) {
                // The board section is written only when cellCount is positive. Its copy or
                // rebuild is chosen by bl.
                if (!bl) {
                    // keep the stored board data that follows the 300-byte header, minus its old
                    // trailing modeFlag byte
                    d.write(arrby, 300, n2 - 301);
                } else {
                    // Only a full save takes a fresh snapshot of blocked into cellFlags2 for this
                    // slot.
                    GameCanvas.cellFlags2[n] = new boolean[55];
                    for (n3 = 0; n3 < 55; ++n3) {
                        d.writeByte((int)(blocked[n3] ? 1 : 0));
                        GameCanvas.cellFlags2[n][n3] = GameCanvas.blocked[n3];
                    }
                    GameCanvas.itemIds2[n] = cellCount;
                    d.writeInt(cellIndex);
                    d.writeByte((int)bgmTrack);
                    // Each jagged table is written row by row, using that row's own length array.
                    // loadSlotData reads the rows back with the same arrays.
                    for (n3 = 0; n3 < 189; ++n3) {
                        for (n4 = 0; n4 < linkCounts[n3]; ++n4) {
                            d.writeByte((int)cellFlags[n3][n4]);
                        }
                    }
                    for (n3 = 0; n3 < 189; ++n3) {
                        for (n4 = 0; n4 < revealedCounts[n3]; ++n4) {
                            d.writeByte((int)cellRevealed[n3][n4]);
                        }
                    }
                    for (n3 = 0; n3 < 189; ++n3) {
                        for (n4 = 0; n4 < counts[n3]; ++n4) {
                            d.writeByte((int)activeFlags[n3][n4]);
                        }
                    }
                    for (n3 = 0; n3 < 55; ++n3) {
                        d.writeByte((int)(activeFlags3[n3] ? 1 : 0));
                    }
                    for (n3 = 0; n3 < 55; ++n3) {
                        d.writeByte((int)(candidateFlags[n3] ? 1 : 0));
                    }
                    for (n3 = 0; n3 < 55; ++n3) {
                        d.writeByte((int)cardLevels[n3]);
                    }
                    d.writeByte((int)armorType);
                    for (n3 = 0; n3 < 10; ++n3) {
                        d.writeInt(bonuses[n3]);
                    }
                    d.writeByte((int)activeUnit);
                    // This zero short takes up two bytes that loadSlotData reads and throws away.
                    d.writeShort(0);
                    for (n3 = 0; n3 < 10; ++n3) {
                        for (n4 = 0; n4 < 50; ++n4) {
                            d.writeShort((int)inventoryIds[n3][n4]);
                        }
                    }
                    for (n3 = 0; n3 < 10; ++n3) {
                        d.writeByte((int)unitTypes[n3]);
                    }
                    for (n3 = 0; n3 < 189; ++n3) {
                        d.writeByte((int)itemFlags[n3]);
                    }
                    for (n3 = 0; n3 < 189; ++n3) {
                        for (n4 = 0; n4 < equipCounts[n3]; ++n4) {
                            d.writeByte((int)levelClear[n3][n4]);
                        }
                    }
                    for (n3 = 0; n3 < 189; ++n3) {
                        for (n4 = 0; n4 < aliveCounts[n3]; ++n4) {
                            d.writeByte((int)aliveFlags[n3][n4]);
                        }
                    }
                    for (n3 = 0; n3 < 100; ++n3) {
                        for (n4 = 0; n4 < 2; ++n4) {
                            d.writeShort((int)candidateMoves[n3][n4]);
                        }
                    }
                    d.writeInt(candidateCount);
                    d.writeByte((int)exitCode);
                    for (n3 = 0; n3 < 20; ++n3) {
                        d.writeShort((int)bonusTable[n3]);
                    }
                    d.writeShort(cardAnimStep);
                    for (n3 = 0; n3 < 10; ++n3) {
                        d.writeByte((int)inventoryLimits[n3]);
                    }
                }
                // modeFlag comes after the board data and exists only in records whose cellCount
                // is positive.
                d.writeByte((int)modeFlag);
            }
            // The new stream replaces the whole record n, header and board together.
            GameCanvas.writeRecord((int)n, o);
        }
        catch (Throwable throwable) {
        }
        finally {
            try {
                if (d != null) {
                    d.close();
                }
            }
            catch (Throwable rec) {}
        }
    }

    /**
     * Fills slot n from its record. The board section is read only when bl is true and the stored
     * cell count is positive. An index of 3 or more reads entry n-3 of "sv" into slot 0 instead;
     * for example, n = 4 reads entry 1. In that case it also sets currentPlayer2 to 0, sets slot
     * 0's state byte to 1, and passes the loaded playerFlags[0] to initUnit.
     */
    private static void loadSlotData(int n, boolean bl) {
        DataInputStream d = null;
        ByteArrayInputStream b = null;
        boolean bl2 = false;
        if (n >= 3) {
            n -= 3;
            bl2 = true;
            GameCanvas.setFileBase((String)"sv", (int[])scores);
            byte[] tmpBuf = GameCanvas.readEntry((int)n);
            b = new ByteArrayInputStream(tmpBuf);
            // closeData runs as soon as the entry bytes have been copied, before any parsing
            // starts.
            GameCanvas.closeData();
            currentPlayer2 = 0;
            n = 0;
            GameCanvas.setSlotState((byte)currentPlayer2, (int)1);
        } else {
            b = GameCanvas.readRecord((int)n);
        }
        try {
            int n2;
            if (b != null && b.available() != 0) {
                d = new DataInputStream(b);
                playerFlags[n] = d.readByte();
                if (bl2) {
                    GameCanvas.initUnit((int)playerFlags[0]);
                }
                itemColumn[n] = d.readByte();
                byte[] data = new byte[11];
                d.read(data);
                // A length byte of zero or less gives an empty name rather than a fresh String of
                // length 0 from the buffer.
                if (data[0] > 0) {
                    itemNames[n] = new String(data, 1, Math.min((int)data[0], 10));
                } else {
                    itemNames[n] = "";
                }
                slotLevels[n] = d.readByte();
                attackValues[n] = d.readInt();
                attackValues2[n] = d.readInt();
                baseStats[n] = d.readInt();
                blockTable[n] = d.readInt();
                itemKinds[n] = d.readInt();
                for (n2 = 0; n2 < 5; ++n2) {
                    counters[n2] = d.readByte();
                }
                for (n2 = 0; n2 < 6; ++n2) {
                    equipSlots[n2] = d.readByte();
                }
                for (n2 = 0; n2 < 24; ++n2) {
                    itemIds[n2] = d.readInt();
                }
                categoryBits = d.readByte();
                for (n2 = 0; n2 < 10; ++n2) {
                    budgetSlots[n2] = d.readInt();
                }
                for (n2 = 0; n2 < 5; ++n2) {
                    cardSlots[n2] = d.readByte();
                }
                flagA = d.readByte();
                for (n2 = 0; n2 < 20; ++n2) {
                    cardIds[n2] = d.readInt();
                }
                cardCount = d.readByte();
                for (n2 = 0; n2 < 20; ++n2) {
                    activeFlags2[n2] = d.readByte() == 1;
                }
                // The rewardFlags byte is read here only to move past it. loadAllSlots is the
                // method that stores it.
                d.readBoolean();
                rawScores[n] = d.readShort();
                flags2[n] = d.readInt();
                // n3 is the cell count from the record. It sets itemIds2 whatever the value of bl.
                int n3 = d.readInt();
                GameCanvas.itemIds2[n] = n3;
                if (n3 > 0 && bl) {
                    // The blocked loop runs over the stored count n3. The activeFlags3,
                    // candidateFlags and cardLevels loops below run over the current cellCount
                    // field, so they assume cellCount already equals n3.
                    for (n2 = 0; n2 < n3; ++n2) {
                        blocked[n2] = d.readByte() == 1;
                    }
                    cellIndex = d.readInt();
                    bgmTrack = d.readByte();
                    for (n2 = 0; n2 < 189; ++n2) {
                        for (int i = 0; i < linkCounts[n2]; ++i) {
                            cellFlags[n2][i] = d.readByte();
                        }
                    }
                    for (n2 = 0; n2 < 189; ++n2) {
                        for (int i = 0; i < revealedCounts[n2]; ++i) {
                            cellRevealed[n2][i] = d.readByte();
                        }
                    }
                    for (n2 = 0; n2 < 189; ++n2) {
                        for (int i = 0; i < counts[n2]; ++i) {
                            activeFlags[n2][i] = d.readByte();
                        }
                    }
                    for (n2 = 0; n2 < cellCount; ++n2) {
                        activeFlags3[n2] = d.readByte() == 1;
                    }
                    for (n2 = 0; n2 < cellCount; ++n2) {
                        candidateFlags[n2] = d.readByte() == 1;
                    }
                    for (n2 = 0; n2 < cellCount; ++n2) {
                        cardLevels[n2] = d.readByte();
                    }
                    armorType = d.readByte();
                    for (n2 = 0; n2 < 10; ++n2) {
                        bonuses[n2] = d.readInt();
                    }
                    activeUnit = d.readByte();
                    // Throws away the zero short that saveSlotData writes after activeUnit.
                    d.readShort();
                    for (n2 = 0; n2 < 10; ++n2) {
                        for (int i = 0; i < 50; ++i) {
                            inventoryIds[n2][i] = (short)d.readShort();
                        }
                    }
                    for (n2 = 0; n2 < 10; ++n2) {
                        unitTypes[n2] = d.readByte();
                    }
                    for (n2 = 0; n2 < 189; ++n2) {
                        itemFlags[n2] = d.readByte();
                    }
                    for (n2 = 0; n2 < 189; ++n2) {
                        for (int i = 0; i < equipCounts[n2]; ++i) {
                            levelClear[n2][i] = d.readByte();
                        }
                    }
                    for (n2 = 0; n2 < 189; ++n2) {
                        for (int i = 0; i < aliveCounts[n2]; ++i) {
                            aliveFlags[n2][i] = d.readByte();
                        }
                    }
                    for (n2 = 0; n2 < 100; ++n2) {
                        for (int i = 0; i < 2; ++i) {
                            candidateMoves[n2][i] = (short)d.readShort();
                        }
                    }
                    candidateCount = d.readInt();
                    exitCode = d.readByte();
                    for (n2 = 0; n2 < 20; ++n2) {
                        bonusTable[n2] = (short)d.readShort();
                    }
                    cardAnimStep = d.readShort();
                    for (n2 = 0; n2 < 10; ++n2) {
                        inventoryLimits[n2] = d.readByte();
                    }
                    // modeFlag is read only inside the board branch, which matches where
                    // saveSlotData writes it.
                    modeFlag = d.readByte();
                }
            }
            return;
        }
        catch (Exception e) {
            return;
        }
        finally {
            try {
                if (d != null) {
                    d.close();
                }
            }
            catch (Throwable rec5) {}
        }
    }

    /**
     * Returns the rawScores short of entry n-3 from the "sv" source by skipping the header fields
     * that come before it. That short sits at byte offset 290: 289 bytes before rewardFlags, plus
     * its one byte. Any index below 3 returns 0 without reading anything.
     */
    private static short readSlotScore(int n) {
        DataInputStream d = null;
        short s = 0;
        if (n >= 3) {
            GameCanvas.setFileBase((String)"sv", (int[])scores);
            byte[] tmpBuf = GameCanvas.readEntry((int)(n - 3));
            ByteArrayInputStream b = new ByteArrayInputStream(tmpBuf);
            GameCanvas.closeData();
            try {
                if (b.available() != 0) {
                    d = new DataInputStream(b);
                    d.readByte();
                    d.readByte();
                    d.read(new byte[11]);
                    d.readByte();
                    d.readInt();
                    d.readInt();
                    d.readInt();
                    d.readInt();
                    d.readInt();
                    // n is reused as the skip counter here, which is only possible because its
                    // value is no longer needed once readEntry has run.
                    for (n = 0; n < 5; ++n) {
                        d.readByte();
                    }
                    for (n = 0; n < 6; ++n) {
                        d.readByte();
                    }
                    for (n = 0; n < 24; ++n) {
                        d.readInt();
                    }
                    d.readByte();
                    for (n = 0; n < 10; ++n) {
                        d.readInt();
                    }
                    for (n = 0; n < 5; ++n) {
                        d.readByte();
                    }
                    d.readByte();
                    for (n = 0; n < 20; ++n) {
                        d.readInt();
                    }
                    d.readByte();
                    for (n = 0; n < 20; ++n) {
                        d.readByte();
                    }
                    d.readBoolean();
                    s = (short)d.readShort();
                }
                return s;
            }
            catch (Exception e) {
                return s;
            }
            finally {
                try {
                    if (d != null) {
                        d.close();
                    }
                }
                catch (Throwable rec) {}
            }
        }
        return 0;
    }

    /**
     * Puts slot n back to its empty defaults: name enemyNames[0], level 1, itemKinds 2, no board
     * flags, and everything else zero or false.
     */
    private static void resetSlot(int n) {
        GameCanvas.playerFlags[n] = 0;
        GameCanvas.itemColumn[n] = 0;
        GameCanvas.itemNames[n] = enemyNames[0];
        GameCanvas.slotLevels[n] = 1;
        GameCanvas.attackValues[n] = 0;
        GameCanvas.attackValues2[n] = 0;
        GameCanvas.baseStats[n] = 0;
        GameCanvas.blockTable[n] = 0;
        GameCanvas.itemIds2[n] = 0;
        GameCanvas.cellFlags2[n] = null;
        GameCanvas.itemKinds[n] = 2;
        GameCanvas.rewardFlags[n] = false;
        GameCanvas.rawScores[n] = 0;
        GameCanvas.flags2[n] = 0;
    }

    /**
     * Refreshes the summary fields of all three slots for display. It reads each header, keeps
     * only the per-slot values, skips the shared-state fields by reading and discarding them, and
     * then fills cellFlags2 from the stored cell count. A slot whose state byte is -1, or whose
     * record is missing or empty, stays at its resetSlot defaults.
     */
    private static void loadAllSlots() {
        DataInputStream d = null;
        for (int i = 0; i < 3; ++i) {
            GameCanvas.resetSlot((int)i);
            if (byteBuffer[i] == -1) continue;
            ByteArrayInputStream b = GameCanvas.readRecord((int)i);
            try {
                // continue still runs the finally block, so a skipped slot never leaves a stream
                // open.
                if (b == null || b.available() == 0) continue;
                d = new DataInputStream(b);
                playerFlags[i] = d.readByte();
                itemColumn[i] = d.readByte();
                byte[] data = new byte[11];
                d.read(data);
                // With a zero length byte the name stays as the enemyNames[0] default that
                // resetSlot set.
                if (data[0] > 0) {
                    itemNames[i] = new String(data, 1, Math.min((int)data[0], 10));
                }
                slotLevels[i] = d.readByte();
                attackValues[i] = d.readInt();
                attackValues2[i] = d.readInt();
                baseStats[i] = d.readInt();
                blockTable[i] = d.readInt();
                itemKinds[i] = d.readInt();
                for (int j = 0; j < 5; ++j) {
                    d.readByte();
                }
                for (int j = 0; j < 6; ++j) {
                    d.readByte();
                }
                for (int j = 0; j < 24; ++j) {
                    d.readInt();
                }
                d.readByte();
                for (int j = 0; j < 10; ++j) {
                    d.readInt();
                }
                for (int j = 0; j < 5; ++j) {
                    d.readByte();
                }
                d.readByte();
                for (int j = 0; j < 20; ++j) {
                    d.readInt();
                }
                d.readByte();
                for (int j = 0; j < 20; ++j) {
                    d.readByte();
                }
                GameCanvas.rewardFlags[i] = d.readBoolean();
                GameCanvas.rawScores[i] = d.readShort();
                GameCanvas.flags2[i] = d.readInt();
                GameCanvas.itemIds2[i] = d.readInt();
                if (GameCanvas.itemIds2[i] > 0) {
                    GameCanvas.cellFlags2[i] = new boolean[GameCanvas.itemIds2[i]];
                    for (int j = 0; j < GameCanvas.itemIds2[i]; ++j) {
                        GameCanvas.cellFlags2[i][j] = d.readByte() == 1;
                    }
                }
            }
            catch (Exception e) {
            }
            finally {
                try {
                    if (d != null) {
                        d.close();
                        // Clearing d stops the next iteration's finally block from closing this
                        // stream a second time.
                        d = null;
                    }
                }
                catch (Throwable rec) {}
            }
        }
    }

    /**
     * Indexes outside 0 to 2 are ignored, so a bad player index cannot write past the three slot
     * bytes.
     */
    private static void setSlotState(byte b, int n) {
        if (b < 0 || b >= 3) {
            return;
        }
        byteBuffer[b] = (byte)n;
    }

    /**
     * Lays out the soft-key area. Landscape (width at least height) adds a 20-pixel panel offset
     * and anchors 4 pixels above the bottom edge. Portrait anchors 14 pixels above the bottom
     * edge.
     */
    private static void drawSoftKeys(Graphics g) {
        int n = screenWidth >= screenHeight ? 20 : 0;
        int n2 = 306;
        GameCanvas.drawPanel((Graphics)g, (int)n, (int)n2);
        n = screenWidth >= screenHeight ? 2 : 7;
        n2 = screenWidth >= screenHeight ? screenHeight - 4 : screenHeight - 14;
        int n3 = screenWidth >= screenHeight ? screenWidth - 20 - 10 - 52 : screenWidth - 10 - 52;
        int n4 = 383;
        // Centres the row in the space that is left over. Take a 320-pixel landscape screen: n3 is
        // 238. If countFrames returns 2 and lineHeight is 16, this gives (238 - 52 - 32 - 55) >> 1
        // = 49.
        int n5 = n3 - 52 - GameCanvas.countFrames((int)n4, (int)n2) * lineHeight - 55 >> 1;
        GameCanvas.drawRowAt((Graphics)g, (int)n, (int)n5, (int)n2, (int)n4);
    }

    private static void drawTopBar() {
        // In landscape the bar starts to the right of the fixed columns at 155 + lineHeight, which
        // is 171 for a lineHeight of 16. In portrait it starts at 10.
        int n = screenWidth >= screenHeight ? 2 + 35 + lineHeight + 2 + 7 + 98 + 4 + 7 : 10;
        // Entries whose damageTable value is 250 push the bar down one more line. lineHeight is
        // read while font 1 is selected, and font 0 and renderer mode 0 are restored afterwards.
        if (damageTable[currentIndex] == 250) {
            GameCanvas.selectFont((int)1);
            n += lineHeight;
            GameCanvas.selectFont((int)0);
            renderer.setMode(0);
        }
        int n2 = 1;
        // In portrait the width is whatever remains after two 21-pixel margins, with the mode
        // argument set to 3. In landscape the width is recomputed so that it stops before two
        // 52-pixel soft-key columns.
        int n3 = screenWidth - n - 2 * 21;
        GameCanvas.layoutButtons2();
        int n5 = 1240 + currentIndex;
        if (screenWidth < screenHeight) {
            n2 = 3;
        } else {
            n3 = (screenWidth >= screenHeight ? screenWidth - 20 - 10 - 52 - 52 : screenWidth - 10 - 52 - 52) - n;
        }
        int n4 = screenWidth >= screenHeight ? 2 : 7;
        // The vertical anchor is 4 pixels above the bottom in landscape, and 14 pixels above the
        // middle of the screen in portrait.
        int n6 = screenWidth >= screenHeight ? screenHeight - 4 : (screenHeight >> 1) - 14;
        GameCanvas.startPanel((int)n4, (int)n, (int)n6, (int)n3, (int)n5, (int)n2);
    }
}
