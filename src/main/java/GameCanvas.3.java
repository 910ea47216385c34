/*
 * Reads each level's object records from a byte stream into parallel per-level static arrays, then
 * draws the current level from them: the tile map and its overlays, zone markers, decorations,
 * doors, NPCs and a message line. Parsing needs two calls per level: a counting pass that sizes
 * and allocates every array, then a filling pass that stores the fields into them. The drawing
 * methods all read currentLevel and resolve each object's zone id through findZoneIndex. An object
 * is drawn only while its zone's state byte is positive, so zoneStates acts as the visibility
 * switch shared by every drawer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All level data and drawing state is held in static fields, so every instance and every method
 * shares one copy.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] limits = {0, 7};
    private static int[] scratch;
    private static int[] indices;
    public static int fontHeight;
    private static byte[] buffer;
    private static Picture fontPicture;
    private static byte mode;
    private static boolean enabled;
    private static int counter;
    private static int timer;
    private static boolean paused;
    private static int offsetX;
    private static int offsetY;
    private static int frameCount;
    public static int screenWidth;
    public static int screenHeight;
    static SpriteSheet[] sprites;
    /**
     * Level byte stream read by parseLevelObjects: the record count sits at offset 6 and the
     * records start at offset 7.
     */
    private static byte[] levelData;
    /**
     * Number of object records per level, copied from offset 6 of levelData; it bounds the parse
     * loop.
     */
    private static byte[] objectCounts;
    private static byte[] zoneCounts;
    /**
     * Per-type arrays below are indexed [level][index within that type], and the arrays of one
     * type run in parallel; each level's row is allocated by the counting pass.
     */
    private static byte[][] zoneCells;
    private static short[][] zoneIds;
    private static short[][] zoneValue1;
    private static short[][] zoneValue2;
    private static short[][] zoneValue3;
    private static short[][] zoneValue4;
    private static byte[][] zoneFlags;
    private static byte[] markerCounts;
    private static byte[][] markerTypes;
    private static short[][] markerZoneIds;
    private static short[][] markerValue1;
    private static short[][] markerValue2;
    private static byte[] npcCounts;
    private static byte[][] npcCells;
    private static byte[][] npcKinds;
    private static short[][] npcZoneIds;
    private static byte[][] npcData;
    private static byte[] pathCounts;
    private static byte[][] pathTypes;
    private static short[][] pathZoneIds;
    /**
     * Six steps per path are stored flattened, at index path * 6 + step.
     */
    private static byte[][] pathStepCells;
    private static byte[][] pathStepTypes;
    private static byte[][] pathStepValues;
    private static byte[] itemCounts;
    private static byte[][] itemCells;
    private static byte[][] itemTypes;
    private static short[][] itemZoneIds;
    private static byte[][] itemValue1;
    private static byte[][] itemValue2;
    private static byte[][] itemValue3;
    private static byte[] linkCounts;
    private static byte[][] linkCells;
    private static short[][] linkTargets;
    private static byte[] switchCounts;
    private static byte[][] switchCells;
    private static byte[][] switchTypes;
    private static short[][] switchZoneIds;
    private static byte[][] switchValues;
    private static byte[] trapCounts;
    private static byte[][] trapCells;
    private static byte[][] trapTypes;
    private static short[][] trapZoneIds;
    private static byte[][] trapValue1;
    private static byte[][] trapValue2;
    private static byte[][] trapValue3;
    private static byte[] decorCounts;
    private static byte[][] decorCells;
    private static byte[][] decorFrames;
    private static byte[] doorCounts;
    private static byte[][] doorCells;
    private static byte[][] doorFrames;
    private static short[][] doorZoneIds;
    private static byte[][] doorValue1;
    private static byte[][] doorValue2;
    private static byte[][] doorValue3;
    private static byte[][] doorValue4;
    private static short[][] doorParam1;
    private static short[][] doorParam2;
    private static short currentLevel;
    private static State gameState;
    /**
     * State arrays are allocated only when still null, so re-parsing a level keeps the states
     * already recorded for it.
     */
    private static byte[][] itemStates;
    private static byte[][] switchStates;
    private static byte[][] doorStates;
    private static byte[][] trapStates;
    private static byte[][] zoneStates;
    /**
     * Each entry packs a tile index in bits 2 to 7 and a two-bit transform in bits 0 to 1.
     */
    private static byte[][] tileMap;
    private static Picture tilePicture;
    /**
     * Source coordinates per tile index, in 16-pixel units that drawing scales up to 24 pixels.
     */
    private static short[][] tileSources;
    private static byte[] overlayTiles;
    private static short overlayCount;
    /**
     * Each overlay position encodes row * 21 + col on the 21-column grid.
     */
    private static short[] overlayPositions;
    private static String messageText;

    /**
     * Reads the object records of a level. With countOnly set, only the number of
     * records of each type is counted and the arrays are allocated; otherwise the
     * records are stored into the allocated arrays.
     */
    private static void parseLevelObjects(int level, boolean countOnly) {
        // The three steps below leave pos at 7, the byte right after the record count at offset 6.
        int pos = 4;
        pos += 2;
        byte[] counts = objectCounts;
        byte[] data = levelData;
        pos++;
        // The raw byte is signed, so it has to stay within 0 to 127 to give a usable record count.
        counts[level] = data[6];
        int zoneIdx = 0;
        int markerIdx = 0;
        int npcIdx = 0;
        int itemIdx = 0;
        int doorIdx = 0;
        int pathIdx = 0;
        int linkIdx = 0;
        int switchIdx = 0;
        int trapIdx = 0;
        int decorIdx = 0;
        // Counts restart from zero so that repeated counting passes don't add to earlier totals.
        if (countOnly) {
            zoneCounts[level] = 0;
            markerCounts[level] = 0;
            doorCounts[level] = 0;
            npcCounts[level] = 0;
            pathCounts[level] = 0;
            itemCounts[level] = 0;
            linkCounts[level] = 0;
            switchCounts[level] = 0;
            trapCounts[level] = 0;
            decorCounts[level] = 0;
        }
        // Every record is a type byte and a cell byte followed by a payload whose length depends
        // on the type; the counting pass skips exactly the bytes the filling pass reads, so both
        // passes keep the same alignment.
        for (int record = 0; record < objectCounts[level]; record++) {
            // each record starts with its type and its cell
            short type = readByte(levelData, pos);
            pos++;
            byte cell = (byte) readByte(levelData, pos);
            pos++;
            /**
             * Any type outside 0 to 9 consumes only its two header bytes.
             */
            switch (type) {
                case 0:
                    if (countOnly) {
                        zoneCounts[level]++;
                        // Skips the 13 payload bytes: one unused byte, then six two-byte fields.
                        pos += 13;
                        break;
                    }
                    zoneCells[level][zoneIdx] = cell;
                    // The first payload byte is skipped and not stored.
                    pos++;
                    zoneIds[level][zoneIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    zoneValue1[level][zoneIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    zoneValue2[level][zoneIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    zoneValue3[level][zoneIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    zoneValue4[level][zoneIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    // Only the low 8 bits of the two-byte field are kept.
                    zoneFlags[level][zoneIdx] = (byte) readShort(levelData, pos);
                    pos += 2;
                    zoneIdx++;
                    break;
                case 1:
                    if (countOnly) {
                        markerCounts[level]++;
                        // Payload is 1 type byte plus three two-byte fields, 7 bytes; marker
                        // records don't store their cell.
                        pos += 7;
                        break;
                    }
                    markerTypes[level][markerIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    markerZoneIds[level][markerIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    markerValue1[level][markerIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    markerValue2[level][markerIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    markerIdx++;
                    break;
                case 2:
                    if (countOnly) {
                        pathCounts[level]++;
                        // Payload is 1 skipped byte, a 2-byte zone id, a 1-byte type and 6 steps
                        // of 3 bytes each: 22 bytes.
                        pos += 22;
                        break;
                    }
                    pos++;
                    pathZoneIds[level][pathIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    pathTypes[level][pathIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    // Step 3 of path 2, for example, goes to index 2 * 6 + 3 = 15.
                    for (int step = 0; step < 6; step++) {
                        pathStepCells[level][pathIdx * 6 + step] = (byte) readByte(levelData, pos);
                        pos++;
                        pathStepTypes[level][pathIdx * 6 + step] = (byte) readByte(levelData, pos);
                        pos++;
                        pathStepValues[level][pathIdx * 6 + step] = (byte) readByte(levelData, pos);
                        pos++;
                    }
                    pathIdx++;
                    break;
                case 3:
                    if (countOnly) {
                        doorCounts[level]++;
                        // Payload is 14 bytes: frame 1, zone id 2, four single skipped bytes
                        // interleaved with four value bytes, then two two-byte params.
                        pos += 14;
                        break;
                    }
                    doorCells[level][doorIdx] = cell;
                    doorFrames[level][doorIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    doorZoneIds[level][doorIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    // Three single bytes in this record are skipped without being stored: here,
                    // and before doorValue2 and doorValue3.
                    pos++;
                    doorValue1[level][doorIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    pos++;
                    doorValue2[level][doorIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    pos++;
                    doorValue3[level][doorIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    doorValue4[level][doorIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    doorParam1[level][doorIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    doorParam2[level][doorIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    doorIdx++;
                    break;
                case 4:
                    if (countOnly) {
                        switchCounts[level]++;
                        pos += 4;
                        break;
                    }
                    switchCells[level][switchIdx] = cell;
                    switchTypes[level][switchIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    switchZoneIds[level][switchIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    switchValues[level][switchIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    switchIdx++;
                    break;
                case 5:
                    if (countOnly) {
                        npcCounts[level]++;
                        // Payload is a kind byte, a 2-byte zone id and 3 data bytes, stored at
                        // npcIdx * 3 + part.
                        pos += 6;
                        break;
                    }
                    npcCells[level][npcIdx] = cell;
                    npcKinds[level][npcIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    npcZoneIds[level][npcIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    for (int part = 0; part < 3; part++) {
                        npcData[level][npcIdx * 3 + part] = (byte) readByte(levelData, pos);
                        pos++;
                    }
                    npcIdx++;
                    break;
                case 6:
                    if (countOnly) {
                        itemCounts[level]++;
                        pos += 6;
                        break;
                    }
                    itemCells[level][itemIdx] = cell;
                    itemTypes[level][itemIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    itemZoneIds[level][itemIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    itemValue1[level][itemIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    itemValue2[level][itemIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    itemValue3[level][itemIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    itemIdx++;
                    break;
                case 7:
                    if (countOnly) {
                        linkCounts[level]++;
                        // Payload is one skipped byte followed by the 2-byte target.
                        pos += 3;
                        break;
                    }
                    linkCells[level][linkIdx] = cell;
                    pos++;
                    linkTargets[level][linkIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    linkIdx++;
                    break;
                case 8:
                    if (countOnly) {
                        trapCounts[level]++;
                        pos += 6;
                        break;
                    }
                    trapCells[level][trapIdx] = cell;
                    trapTypes[level][trapIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    trapZoneIds[level][trapIdx] = (short) readShort(levelData, pos);
                    pos += 2;
                    trapValue1[level][trapIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    trapValue2[level][trapIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    trapValue3[level][trapIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    trapIdx++;
                    break;
                case 9:
                    if (countOnly) {
                        decorCounts[level]++;
                        pos++;
                        break;
                    }
                    decorCells[level][decorIdx] = cell;
                    decorFrames[level][decorIdx] = (byte) readByte(levelData, pos);
                    pos++;
                    decorIdx++;
                    break;
                default:
                    break;
            }
        }
        // Allocation happens only in the counting pass, so the filling pass needs a counting pass
        // for the same level and the same data to run first, or its stores hit null or short
        // arrays.
        if (countOnly) {
            byte zones = zoneCounts[level];
            zoneCells[level] = new byte[zones];
            zoneIds[level] = new short[zones];
            zoneValue1[level] = new short[zones];
            zoneValue2[level] = new short[zones];
            zoneValue3[level] = new short[zones];
            zoneValue4[level] = new short[zones];
            zoneFlags[level] = new byte[zones];
            // Zone state survives re-parsing; it is created only on the first counting pass for
            // the level.
            if (zoneStates[level] == null) {
                zoneStates[level] = new byte[zones];
            }
            byte markers = markerCounts[level];
            markerTypes[level] = new byte[markers];
            markerZoneIds[level] = new short[markers];
            markerValue1[level] = new short[markers];
            markerValue2[level] = new short[markers];
            byte doors = doorCounts[level];
            doorCells[level] = new byte[doors];
            doorFrames[level] = new byte[doors];
            doorZoneIds[level] = new short[doors];
            doorValue1[level] = new byte[doors];
            doorValue2[level] = new byte[doors];
            doorValue3[level] = new byte[doors];
            doorValue4[level] = new byte[doors];
            doorParam1[level] = new short[doors];
            doorParam2[level] = new short[doors];
            if (doorStates[level] == null) {
                doorStates[level] = new byte[doors];
            }
            byte npcs = npcCounts[level];
            npcCells[level] = new byte[npcs];
            npcKinds[level] = new byte[npcs];
            npcZoneIds[level] = new short[npcs];
            // Three data bytes per NPC, matching the npcIdx * 3 + part layout used when filling.
            npcData[level] = new byte[npcs * 3];
            byte paths = pathCounts[level];
            pathTypes[level] = new byte[paths];
            pathZoneIds[level] = new short[paths];
            // Six step slots per path, matching the path * 6 + step layout.
            pathStepCells[level] = new byte[paths * 6];
            pathStepTypes[level] = new byte[paths * 6];
            pathStepValues[level] = new byte[paths * 6];
            byte items = itemCounts[level];
            itemCells[level] = new byte[items];
            itemTypes[level] = new byte[items];
            itemZoneIds[level] = new short[items];
            itemValue1[level] = new byte[items];
            itemValue2[level] = new byte[items];
            itemValue3[level] = new byte[items];
            if (itemStates[level] == null) {
                itemStates[level] = new byte[items];
            }
            byte links = linkCounts[level];
            linkCells[level] = new byte[links];
            linkTargets[level] = new short[links];
            byte switches = switchCounts[level];
            switchCells[level] = new byte[switches];
            switchTypes[level] = new byte[switches];
            switchZoneIds[level] = new short[switches];
            switchValues[level] = new byte[switches];
            if (switchStates[level] == null) {
                switchStates[level] = new byte[switches];
            }
            byte traps = trapCounts[level];
            trapCells[level] = new byte[traps];
            trapTypes[level] = new byte[traps];
            trapZoneIds[level] = new short[traps];
            trapValue1[level] = new byte[traps];
            trapValue2[level] = new byte[traps];
            trapValue3[level] = new byte[traps];
            if (trapStates[level] == null) {
                trapStates[level] = new byte[traps];
            }
            byte decors = decorCounts[level];
            decorCells[level] = new byte[decors];
            decorFrames[level] = new byte[decors];
        }
    }

    /**
     * Linear search of the current level's zones by id; with no match it returns 0, the same
     * result as a match at index 0, so callers can't tell a miss from the first zone.
     */
    private static int findZoneIndex(int id) {
        for (int idx = 0; idx < zoneCounts[currentLevel]; idx++) {
            if (zoneIds[currentLevel][idx] == id) {
                return idx;
            }
        }
        return 0;
    }

    /**
     * Same search as findZoneIndex, but within a given level instead of currentLevel.
     */
    private static int findZoneIndexInLevel(int id, int level) {
        for (int idx = 0; idx < zoneCounts[level]; idx++) {
            if (zoneIds[level][idx] == id) {
                return idx;
            }
        }
        return 0;
    }

    /**
     * Draws a 21 by 21 grid of 24-pixel tiles, bottom row first and right to left within each row,
     * and then the overlay tiles on top of it.
     */
    private static void drawTileMap(Graphics graphics, int x, int y) {
        // The bottom row (row 20) starts 20 * 24 = 480 pixels below y, and each pass up the grid
        // subtracts 24.
        int rowY = y + 480;
        for (int row = 20; row >= 0; row--) {
            for (int col = 20; col >= 0; col--) {
                int tile;
                // The masked index is always 0 to 63, so the lower-bound check always passes; only
                // the tileSources length can reject an index.
                if ((tile = tileMap[row][col] >> 2 & 0x3f) >= 0 && tile < tileSources.length) {
                    // Source coordinates scale from 16 to 24 pixels: a stored 32 becomes 32 * 24 /
                    // 16 = 48.
                    tilePicture.drawRegion(graphics, tileSources[tile][0] * 24 / 16, tileSources[tile][1] * 24 / 16, 24, 24,
                            tileMap[row][col] & 3, x + col * 24, rowY);
                } else {
                    // An index with no source entry gets a solid 24-pixel fill of this color in
                    // place of a tile.
                    graphics.setColor(16711935);
                    graphics.fillRect(x + col * 24, rowY, 24, 24);
                }
            }
            rowY -= 24;
        }
        // Overlays come after the grid so they cover the tiles beneath them; unlike grid tiles, an
        // overlay whose index has no source is just skipped.
        for (int idx = 0; idx < overlayCount; idx++) {
            int tile = overlayTiles[idx] >> 2 & 0x3f;
            // Position 47, for example, gives row 47 / 21 = 2 and column 47 % 21 = 5.
            int row = overlayPositions[idx] / 21;
            int col = overlayPositions[idx] % 21;
            if (tile >= 0 && tile < tileSources.length) {
                tilePicture.drawRegion(graphics, tileSources[tile][0] * 24 / 16, tileSources[tile][1] * 24 / 16, 24, 24,
                        overlayTiles[idx] & 3, x + col * 24, y + row * 24);
            }
        }
    }

    /**
     * Both loops draw at the zone's cell, not at the marker's or door's own cell, and pick a
     * sheet-48 frame from which of the zone's four values are positive.
     */
    private static void drawZoneMarkers(Graphics graphics) {
        // Declared outside the loop: a zone whose four values are all zero or negative reuses the
        // frame chosen for the previous marker.
        int frame = 0;
        for (int idx = 0; idx < markerCounts[currentLevel]; idx++) {
            int zone = findZoneIndex(markerZoneIds[currentLevel][idx]);
            if (zoneStates[currentLevel][zone] > 0) {
                // All of value1 to value3 positive gives frame 3; otherwise the first positive
                // value decides, so values (0, 5, 0, 0) give frame 0.
                if (zoneValue1[currentLevel][zone] > 0 && zoneValue2[currentLevel][zone] > 0 && zoneValue3[currentLevel][zone] > 0) {
                    frame = 3;
                } else if (zoneValue1[currentLevel][zone] > 0) {
                    frame = 1;
                } else if (zoneValue2[currentLevel][zone] > 0) {
                    frame = 0;
                } else if (zoneValue3[currentLevel][zone] > 0) {
                    frame = 3;
                } else if (zoneValue4[currentLevel][zone] > 0) {
                    frame = 2;
                }
                // Anchor 20 is Graphics.TOP | LEFT, so the cell coordinates are the sprite's
                // top-left corner.
                sprites[48].drawFrame(graphics, frame, 0 + tileX(zoneCells[currentLevel][zone]), 0 + tileY(zoneCells[currentLevel][zone]), 20);
            }
        }
        // Same frame choice as for markers, keyed by each door's zone; like frame, it carries over
        // between doors when no branch matches.
        int doorFrame = 0;
        for (int idx = 0; idx < doorCounts[currentLevel]; idx++) {
            int zone = findZoneIndex(doorZoneIds[currentLevel][idx]);
            if (zoneStates[currentLevel][zone] > 0) {
                if (zoneValue1[currentLevel][zone] > 0 && zoneValue2[currentLevel][zone] > 0 && zoneValue3[currentLevel][zone] > 0) {
                    doorFrame = 3;
                } else if (zoneValue1[currentLevel][zone] > 0) {
                    doorFrame = 1;
                } else if (zoneValue2[currentLevel][zone] > 0) {
                    doorFrame = 0;
                } else if (zoneValue3[currentLevel][zone] > 0) {
                    doorFrame = 3;
                } else if (zoneValue4[currentLevel][zone] > 0) {
                    doorFrame = 2;
                }
                sprites[48].drawFrame(graphics, doorFrame, 0 + tileX(zoneCells[currentLevel][zone]), 0 + tileY(zoneCells[currentLevel][zone]), 20);
            }
        }
    }

    private static void drawDecorations(Graphics graphics) {
        for (int idx = 0; idx < decorCounts[currentLevel]; idx++) {
            // Each decoration draws its stored frame of sheet 60 at its own cell, with no zone
            // check.
            sprites[60].drawFrame(graphics, decorFrames[currentLevel][idx], 0 + tileX(decorCells[currentLevel][idx]), 0 + tileY(decorCells[currentLevel][idx]), 20);
        }
    }

    private static void drawDoors(Graphics graphics) {
        for (int idx = 0; idx < doorCounts[currentLevel]; idx++) {
            int zone = findZoneIndex(doorZoneIds[currentLevel][idx]);
            // A door is drawn only while its zone is active and its frame isn't 1.
            if (zoneStates[currentLevel][zone] > 0 && doorFrames[currentLevel][idx] != 1) {
                sprites[46].drawFrame(graphics, doorFrames[currentLevel][idx], 0 + tileX(doorCells[currentLevel][idx]), 0 + tileY(doorCells[currentLevel][idx]), 20);
            }
        }
    }

    private static void drawNpcs(Graphics graphics) {
        for (int idx = 0; idx < npcCounts[currentLevel]; idx++) {
            short level = currentLevel;
            // Kinds 28 and above draw frame 1 of the NPC's sheet, lower kinds frame 0.
            int frame = npcKinds[level][idx] >= 28 ? 1 : 0;
            int sheet = npcSpriteIndex(currentLevel, idx);
            int zone = findZoneIndex(npcZoneIds[currentLevel][idx]);
            if (zoneStates[currentLevel][zone] > 0) {
                // The extra frame 4 of sheet 18 is drawn only if findTaskIndex returns a
                // non-negative index or isZoneFlagged holds for the zone id, and at least one of
                // the zone's four values is nonzero.
                if ((findTaskIndex(zoneIds[currentLevel][zone]) >= 0 || isZoneFlagged(zoneIds[currentLevel][zone], false)) && (zoneValue1[currentLevel][zone] != 0
                        || zoneValue2[currentLevel][zone] != 0 || zoneValue3[currentLevel][zone] != 0 || zoneValue4[currentLevel][zone] != 0)) {
                    sprites[18].drawFrame(graphics, 4, 0 + tileX(npcCells[currentLevel][idx]), 0 + tileY(npcCells[currentLevel][idx]), 20);
                }
                // Drawn after the sheet-18 frame so the NPC appears over it.
                sprites[sheet].drawFrame(graphics, frame, 0 + tileX(npcCells[currentLevel][idx]), 0 + tileY(npcCells[currentLevel][idx]), 20);
            }
        }
    }

    private static void drawMessage(Graphics graphics) {
        selectFont(0);
        fontPicture.setStyle(2);
        // in portrait the text goes below the status area, in landscape beside it
        short indent = screenHeight >= screenWidth ? sprites[16].frameWidths[30] : (short) 0;
        int x = (screenHeight >= screenWidth ? 0 : 162) + indent;
        // With fontHeight 12, portrait starts at y = 12 + 76 + 7 = 95 and landscape at y = 17.
        int y = (screenHeight >= screenWidth ? fontHeight + 36 + 40 : 10) + 7;
        // On a 320 by 240 screen in landscape, x is 162 and the width is 320 - 162 = 158.
        int width = screenWidth - (screenHeight >= screenWidth ? 0 : 162) - indent;
        // Room for two lines of text: twice the font height.
        int height = fontHeight << 1;
        drawText(graphics, toGlyphs(messageText), x, y, width, height, 0, 17);
    }
}
