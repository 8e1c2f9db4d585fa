/*
 * Runs one level of a grid puzzle in which coloured beams leave sources and are turned, split,
 * filtered and combined by units the player moves and rotates; solved becomes true once no unlit
 * target remains. configure sets up buffers and images once, and prepareLevel then loads level
 * levelIndex through loadLevel, decorates the walls in tileIds, paints the floor glow with
 * buildFloorLayer and traces the beams with recomputeBeams. update advances the animation timers
 * and render draws the view, while moveCursor and toggleMode take input and retrace beams only
 * when a changed cell carried one. All methods share the per-cell arrays: cellData holds type and
 * variant, tileIds the wall and floor frames, and beamMasks and beamCountdowns one nibble per
 * side.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap {
    /**
     * Grid size in cells. Every per-cell array is mapWidth * mapHeight long and indexed x + y *
     * mapWidth. Playable cells are columns 1 to mapWidth - 2 and rows 2 to mapHeight - 1, the
     * bounds that moveCursor and propagate clamp to.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * Screen position of the viewport's top left corner. render adds it to every world position
     * after subtracting the scroll.
     */
    public int viewX;
    public int viewY;
    /**
     * World pixel scroll at 20 px per cell. centerCamera makes it negative to centre a map that is
     * smaller than the view.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Viewport size in pixels, also used as the clip rectangle in drawBeam.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Per cell, the low byte is the frame row of a 20 px tile in image slot 14 or 18, and a
     * nonzero high byte picks column high - 1 in slot 18. Only prepareLevel's wall decoration
     * fills it.
     */
    public short[] tileIds;
    /**
     * Per cell, the low byte is the unit type and the high byte its variant. Type 0 is empty, 1 an
     * unlit target, 2 a lit target, and 40 and above are sources, as loadLevel and recomputeBeams
     * set them.
     */
    public short[] cellData;
    /**
     * Ten spark slots of four shorts each: x, start y, current y and one unused. An x of 0 marks a
     * free slot.
     */
    public short[] sparks;
    /**
     * Slot index for the next addSpark. drawSparks sets it back to a slot it has just freed.
     */
    public short sparkCount;
    /**
     * Per-cell flag that propagate sets when certain mirror variants are lit. drawCell then draws
     * the animated slot 20 overlay on that cell.
     */
    public short[] shaded;
    /**
     * Per cell, eight 4-bit colour masks, one per side, with side d in bits 4d to 4d + 3.
     * Directions run clockwise from 0 (up) through 1 up-right, 2 right, 3 down-right, 4 down, 5
     * down-left and 6 left to 7 up-left, as propagate's step table shows. In drawBeam bit 1 is
     * red, 2 green and 4 blue.
     */
    public int[] beamMasks;
    /**
     * Per cell, eight 4-bit branch countdowns laid out like beamMasks. They are used only as the
     * pulse phase when drawing.
     */
    public int[] beamCountdowns;
    /**
     * Milliseconds, wrapping at 1000. drawCursor switches its blink pose at 500.
     */
    public long animTimer;
    /**
     * Milliseconds since render last advanced frameIndex. Once it passes 100, render advances
     * frameIndex.
     */
    public long frameTimer;
    /**
     * Cycles 0 to 9. render folds it into a bob height for unit types 25 and 26.
     */
    public long frameIndex;
    /**
     * Steps 0, 2, ..., 12 and then back to 0 once per update, even after the level ends. drawBeam
     * adds it to each side's countdown to get the pulse.
     */
    public long wobblePhase;
    /**
     * Steps 0 to 3 once per update and picks the column of the shaded overlay.
     */
    private int animFrame;

    /**
     * Per unit type, rows 0 to 35. [0] is the handling class that toggleMode and moveCursor read:
     * 1 moves and rotates, 2 only moves, 3 only rotates, and other values are fixed. [1] is the
     * number of rotation steps, [2] the sprite height and [3] how far above the base line the
     * sprite starts. [4] and [5] are the source x and y in slot 15, with variant * 20 added to x.
     * [6] selects the 19 px row ([6] - 1) * 19 at x 160 for the base sprite. No row exists for
     * types 40 and above.
     */
    private static final short[][] unitTable = new short[][]{
            {0, 0, 0, 0, 0, 0, 0},
            {0, 8, 20, 29, 0, 0, 8},
            {0, 8, 20, 29, 0, 20, 8},
            {1, 8, 20, 27, 0, 40, 2},
            {1, 4, 22, 29, 0, 60, 3},
            {1, 8, 20, 26, 0, 82, 4},
            {1, 8, 18, 25, 0, 102, 5},
            {1, 8, 19, 26, 0, 120, 6},
            {1, 8, 17, 24, 0, 139, 7},
            {1, 6, 21, 30, 0, 156, 1},
            {1, 4, 18, 28, 80, 60, 9},
            {1, 8, 20, 26, 0, 194, 10},
            {0, 8, 17, 22, 0, 177, 11},
            {0, 0, 18, 28, 140, 156, 1},
            {2, 0, 18, 28, 120, 156, 9},
            {0, 0, 20, 0, 120, 0, 0},
            {0, 0, 20, 0, 120, 0, 0},
            {0, 0, 20, 0, 120, 0, 0},
            {0, 0, 20, 0, 120, 0, 0},
            {0, 0, 20, 0, 120, 0, 0},
            {0, 0, 20, 0, 120, 0, 0},
            {0, 0, 20, 0, 120, 0, 0},
            {0, 0, 20, 0, 120, 0, 0},
            {0, 0, 20, 0, 120, 0, 0},
            {0, 0, 20, 0, 120, 0, 0},
            {0, 0, 24, 24, 140, 0, 0},
            {0, 0, 17, 17, 120, 20, 0},
            {0, 0, 40, 40, 60, 220, 0},
            {0, 0, 30, 30, 20, 230, 0},
            {0, 0, 35, 35, 0, 225, 0},
            {0, 0, 35, 35, 40, 225, 0},
            {0, 0, 29, 29, 100, 231, 0},
            {0, 0, 18, 18, 120, 242, 0},
            {0, 0, 40, 40, 80, 220, 0},
            {0, 0, 34, 34, 140, 226, 0},
            {0, 0, 20, 0, 120, 0, 0}
    };

    /**
     * 0 moves the cursor, 1 carries the unit under it and 2 rotates it. Apart from the reset to 0
     * in prepareLevel, only toggleMode changes it.
     */
    public int mode;
    private int cursorX;
    private int cursorY;
    /**
     * Copy of cellData at the cursor. It is refreshed on every cursor step or rotation and decides
     * which mode changes are allowed.
     */
    private int cursorCell;
    public int levelIndex;
    /**
     * Counts moves and rotations that changed something. Each hit on a type 25 unit takes 10 off,
     * never going below 0.
     */
    public int moveCount;
    public int moveLimit;
    /**
     * recomputeBeams sets solved when no unlit target is left. finished is set when a beam reaches
     * type 26 and keeps solved false. Either flag freezes most of update.
     */
    public boolean solved;
    public boolean finished;

    /**
     * Runs first in loadLevel, so when the resource is missing the map stays at 0 by 0 with null
     * arrays.
     */
    public final void release() {
        this.mapHeight = 0;
        this.mapWidth = 0;
        this.tileIds = null;
        this.cellData = null;
        this.beamMasks = null;
        this.beamCountdowns = null;
        System.gc();
    }

    /**
     * Allocates the beam and spark buffers and loads the level images. Slot 23 is the 240x240
     * image that buildFloorLayer paints.
     */
    public final void configure(int screenX, int screenY, int width, int height) {
        this.scrollY = 0;
        this.scrollX = 0;
        this.viewWidth = width;
        this.viewHeight = height;
        this.viewX = screenX;
        this.viewY = screenY;
        this.levelIndex = 0;
        // Eighty beam records of ten ints; addPending and propagate use only the first seven. Each
        // beam and branch queued during one recomputeBeams takes one record, so a trace can hold
        // 80 at most.
        this.pending = new int[80][];
        this.pendingCount = 0;
        for (int index = 0; index < 80; index++) {
            this.pending[index] = new int[10];
        }
        // Room for ten sparks of four shorts each.
        this.sparks = new short[40];
        this.sparkCount = 0;
        // Slot 18 feeds the decorated wall pieces, 19 the unit shadows, 20 the shaded overlay in
        // drawCell, and 21 the pieces that buildFloorLayer copies.
        GameEngine.loadImage("/tiles3.png", 18);
        GameEngine.loadImage("/shw.png", 19);
        GameEngine.loadImage("/spark.png", 20);
        GameEngine.loadImage("/shading.png", 21);
        GameEngine.setImage(23, Image.createImage(240, 240));
    }

    public static void loadTiles() {
        // render reads slot 14 for plain tiles and slot 15 for unit sprites. unloadTiles frees the
        // same five slots.
        GameEngine.loadImage("/tiles.png", 14);
        GameEngine.loadImage("/spr1.png", 15);
        GameEngine.loadImage("/pat.png", 16);
        GameEngine.loadImage("/spr2.png", 24);
        GameEngine.loadImage("/spr3.png", 25);
    }

    public static void unloadTiles() {
        GameEngine.freeImage(14);
        GameEngine.freeImage(15);
        GameEngine.freeImage(16);
        GameEngine.freeImage(24);
        GameEngine.freeImage(25);
    }

    private void loadLevel(String path, int targetLevel) {
        this.release();
        InputStream stream;
        // The path starts with a slash, so the class loader reads it from the root of the
        // application's resources.
        if ((stream = path.getClass().getResourceAsStream(path)) == null) {
            return;
        }
        try {
            DataInputStream dataStream = new DataInputStream(stream);
            // file header, not used
            dataStream.readUnsignedByte();
            dataStream.readUnsignedShort();
            dataStream.readUnsignedByte();
            dataStream.readUnsignedByte();
            // Each level block starts with its byte size, low byte first, so earlier levels are
            // skipped without being parsed. For example, bytes 52 and 1 give 52 + 256 = 308.
            for (int level = 0; level < targetLevel + 1; level++) {
                int levelSize = dataStream.readUnsignedByte() | dataStream.readUnsignedByte() << 8;
                if (level < targetLevel) {
                    dataStream.skipBytes(levelSize);
                    continue;
                }
                // Level data: width, height, move limit (0 means 65) and one ignored byte. Then come
                // rows of (column, type, variant) triples, each row ended by column 127. Cells
                // that are not listed stay 0.
                this.mapWidth = dataStream.readUnsignedByte();
                this.mapHeight = dataStream.readUnsignedByte();
                this.moveLimit = dataStream.readUnsignedByte();
                if (this.moveLimit == 0) {
                    this.moveLimit = 65;
                }
                dataStream.readUnsignedByte();
                int totalCells = this.mapWidth * this.mapHeight;
                this.tileIds = new short[totalCells];
                this.cellData = new short[totalCells];
                this.beamMasks = new int[totalCells];
                this.beamCountdowns = new int[totalCells];
                this.shaded = new short[totalCells];
                for (int row = 0; row < this.mapHeight; row++) {
                    int column;
                    // each row is a list of (column, type, variant) entries ending with 127
                    while ((column = dataStream.readUnsignedByte()) != 127) {
                        int cellType = dataStream.readUnsignedByte();
                        int cellVariant = dataStream.readUnsignedByte();
                        // Type codes are remapped as follows. 9 and above become type - 6, so 9
                        // gives unit 3. 1 to 7 become sources 40 to 46, 8 becomes target 1, and 0
                        // stays empty.
                        if (cellType > 0) {
                            if (cellType > 8) {
                                cellType -= 6;
                            } else {
                                cellType = cellType < 8 ? 40 + cellType - 1 : 1;
                            }
                        }
                        // The variant goes into the high byte even when the type is 0.
                        this.cellData[column + row * this.mapWidth] = (short) (cellType | cellVariant << 8);
                    }
                }
            }
            dataStream.close();
        } catch (Exception ex) {
            return;
        }
    }

    public final void prepareLevel() {
        this.loadLevel("/levels.lvs", this.levelIndex);
        this.mode = 0;
        // The cursor starts on the first playable cell. cursorCell has to be read after the load
        // because it comes from the new cellData.
        this.cursorX = 1;
        this.cursorY = 2;
        this.cursorCell = this.cellData[1 + 2 * this.mapWidth];
        this.scrollY = 0;
        this.scrollX = 0;
        this.moveCount = 0;
        this.solved = false;
        this.finished = false;
        this.centerCamera();
        // The border pass gives empty tile slots on rows 0 and 1 and in the outer columns their
        // wall frames. Only slots that are still 0 are set, so a wall piece a source wrote earlier
        // in the scan is not replaced.
        int cellIndex = 0;
        for (int y = 0; y < this.mapHeight; y++) {
            for (int x = 0; x < this.mapWidth; x++) {
                int cellType;
                if (this.tileIds[cellIndex] == 0) {
                    if (y == 0) {
                        this.tileIds[cellIndex] = (short) (x == 0 ? 7 : x == this.mapWidth - 1 ? 10 : 13);
                    } else if (y == 1) {
                        this.tileIds[cellIndex] = (short) (x == 0 ? 8 : x == this.mapWidth - 1 ? 11 : 14);
                    } else if (x == 0) {
                        this.tileIds[cellIndex] = 9;
                    } else if (x == this.mapWidth - 1) {
                        this.tileIds[cellIndex] = 12;
                    }
                }
                // Sources, targets and type 36 become wall decorations. variant is the source's
                // colour index + 1, so type 40 gives 1 and 45 gives 6. Type 46, targets and type
                // 36 use 0, which render draws from slot 14 instead of slot 18.
                if ((cellType = this.cellData[cellIndex] & 255) >= 40 || cellType == 36 || cellType == 1) {
                    int variant = 0;
                    if (cellType >= 40) {
                        variant = cellType - 40 + 1;
                    }
                    if (variant == 7) {
                        variant = 0;
                    }
                    // On the top wall row a piece spans three cells: frame 1 above, 2 on the cell
                    // and 0 below, plus edge frames 15 and 16 on row 0 beside it. On a side wall a
                    // piece spans the cell above, the cell itself and its inner neighbour.
                    if (y == 1) {
                        this.tileIds[cellIndex - this.mapWidth] = (short) (1 | variant << 8);
                        this.tileIds[cellIndex] = (short) (2 | variant << 8);
                        this.tileIds[cellIndex + this.mapWidth] = (short) (0 | variant << 8);
                        if (x < this.mapWidth - 2) {
                            this.tileIds[cellIndex + 1 - this.mapWidth] = 15;
                        }
                        if (x - 1 > 0 && this.tileIds[cellIndex - 1 - this.mapWidth] == 13) {
                            this.tileIds[cellIndex - 1 - this.mapWidth] = 16;
                        }
                    } else if (x == 0) {
                        this.tileIds[cellIndex - this.mapWidth] = (short) (3 | variant << 8);
                        this.tileIds[cellIndex] = (short) (4 | variant << 8);
                        this.tileIds[cellIndex + 1] = (short) (0 | variant << 8);
                    } else if (x == this.mapWidth - 1) {
                        this.tileIds[cellIndex - this.mapWidth] = (short) (5 | variant << 8);
                        this.tileIds[cellIndex] = (short) (6 | variant << 8);
                        this.tileIds[cellIndex - 1] = (short) (0 | variant << 8);
                    }
                    // A target keeps only a floor frame 0 whose high byte is its variant + 1, so
                    // render draws it from column variant of slot 18. Type 36 is removed from
                    // cellData and remains only as wall tiles.
                    if (cellType == 1) {
                        this.tileIds[cellIndex] = (short) (0 | ((this.cellData[cellIndex] >> 8) + 1 & 255) << 8);
                    } else if (cellType == 36) {
                        this.cellData[cellIndex] = 0;
                    }
                }
                cellIndex++;
            }
        }
        // buildFloorLayer runs before recomputeBeams, so it sees every target as unlit.
        this.buildFloorLayer();
        // Lights the targets and sets solved. It needs the arrays that the load and the passes
        // above filled.
        this.recomputeBeams();
        System.gc();
    }

    private void centerCamera() {
        int worldWidth = this.mapWidth * 20;
        int worldHeight = this.mapHeight * 20;
        int cursorPixelX = this.cursorX * 20;
        int cursorPixelY = this.cursorY * 20;
        // When the world is less than one cell wider than the view, it is centred with a negative
        // scroll. For example, a 176 px view and a 140 px world give scrollX -18, so the map is
        // drawn 18 px in from viewX.
        if (worldWidth < this.viewWidth + 20) {
            this.scrollX = -(this.viewWidth - worldWidth) / 2;
        } else {
            // Otherwise the view jumps 60 px when the cursor comes within 20 px of its left edge
            // or passes viewWidth - 20, and is then clamped to 0 to worldWidth - viewWidth - 1.
            // For example, with view 176, world 300 and scrollX 0, cursor column 8 is at 160 px,
            // which is past 156, so scrollX becomes 60.
            if (cursorPixelX < this.scrollX + 20) {
                this.scrollX -= 60;
            } else if (cursorPixelX > this.scrollX + this.viewWidth - 20) {
                this.scrollX += 60;
            }
            if (this.scrollX < 0) {
                this.scrollX = 0;
            } else if (this.scrollX >= worldWidth - this.viewWidth) {
                this.scrollX = worldWidth - this.viewWidth - 1;
            }
        }
        // The same rule applies on the vertical axis. The early return skips the scroll step for a
        // short map.
        if (worldHeight < this.viewHeight + 20) {
            this.scrollY = -(this.viewHeight - worldHeight) / 2;
            return;
        }
        if (cursorPixelY < this.scrollY + 20) {
            this.scrollY -= 60;
        } else if (cursorPixelY > this.scrollY + this.viewHeight - 20) {
            this.scrollY += 60;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        } else if (this.scrollY >= worldHeight - this.viewHeight) {
            this.scrollY = worldHeight - this.viewHeight - 1;
        }
    }

    public final void update(long frameDelta) {
        if ((this.wobblePhase += 2L) > 13L) {
            this.wobblePhase = 0L;
        }
        // Only the beam pulse keeps moving after the level is solved or finished.
        if (this.solved || this.finished) {
            return;
        }
        if ((this.animTimer += frameDelta) >= 1000L) {
            this.animTimer = 0L;
        }
        this.frameTimer += frameDelta;
        // animFrame advances once per call, not by elapsed time.
        if (++this.animFrame > 3) {
            this.animFrame = 0;
        }
    }

    public final void moveCursor(int deltaX, int deltaY) {
        // cursorCell equals cellData at the cursor, because every write below updates both.
        int unitType = this.cursorCell & 255;
        int cursorIndex = this.cursorX + this.cursorY * this.mapWidth;
        boolean recomputeNeeded = false;
        // Modes 0 and 1 move the cursor. Mode 1 also carries the unit and is refused unless the
        // unit's class is 1 or 2.
        if (this.mode == 0 || this.mode == 1) {
            if (this.mode == 1 && unitTable[unitType][0] != 1 && unitTable[unitType][0] != 2) {
                return;
            }
            // The new position is clamped to the playable area.
            int newX;
            if ((newX = this.cursorX + deltaX) < 1) {
                newX = 1;
            } else if (newX > this.mapWidth - 2) {
                newX = this.mapWidth - 2;
            }
            int newY;
            if ((newY = this.cursorY + deltaY) < 2) {
                newY = 2;
            } else if (newY > this.mapHeight - 1) {
                newY = this.mapHeight - 1;
            }
            int targetIndex = newX + newY * this.mapWidth;
            // In mode 1 the step happens only onto an empty cell. At an edge the clamped target is
            // the unit's own nonzero cell, so nothing moves.
            if (this.mode == 0 || this.mode == 1 && this.cellData[targetIndex] == 0) {
                if (this.mode == 1) {
                    this.cellData[cursorIndex] = 0;
                    this.cellData[targetIndex] = (short) this.cursorCell;
                    if (cursorIndex != targetIndex) {
                        ++this.moveCount;
                        GameEngine.playSound(4);
                    }
                    // Beams are retraced only when the old or the new cell had a beam on some
                    // side, because a cell that no beam touches cannot change any beam's path.
                    recomputeNeeded = this.beamMasks[cursorIndex] != 0 || this.beamMasks[targetIndex] != 0;
                }
                this.cursorX = newX;
                this.cursorY = newY;
                this.cursorCell = this.cellData[targetIndex];
                this.centerCamera();
            }
        } else if (this.mode == 2 && (unitTable[unitType][0] == 1 || unitTable[unitType][0] == 3)) {
            int originalVariant;
            int updatedVariant = originalVariant = this.cursorCell >> 8 & 255;
            // deltaX steps the variant by one, wrapping within unitTable[type][1] steps. With 8
            // steps, 7 + 1 gives 0 and 0 - 1 gives 7. deltaY is ignored in this mode.
            if (deltaX > 0) {
                ++updatedVariant;
            } else if (deltaX < 0) {
                --updatedVariant;
            }
            if (updatedVariant >= unitTable[unitType][1]) {
                updatedVariant = 0;
            } else if (updatedVariant < 0) {
                updatedVariant = unitTable[unitType][1] - 1;
            }
            this.cursorCell = this.cellData[cursorIndex] = (short) (unitType + (updatedVariant << 8));
            if (originalVariant != updatedVariant) {
                ++this.moveCount;
                GameEngine.playSound(5);
            }
            // Rotation retraces only when the rotated cell carried a beam.
            recomputeNeeded = this.beamMasks[cursorIndex] != 0;
        }
        if (recomputeNeeded) {
            this.recomputeBeams();
        }
    }

    public final void toggleMode() {
        int unitType = this.cursorCell & 255;
        int originalMode = this.mode;
        // Sources never change mode. Class 1 cycles through modes 0, 1, 2 and back to 0, class 2
        // through 0 and 1, and class 3 through 0 and 2. Other types stay in mode 0.
        if (unitType >= 0 && unitType < 40) {
            switch (this.mode) {
                case 0: {
                    if (unitTable[unitType][0] == 1 || unitTable[unitType][0] == 2) {
                        this.mode = 1;
                        break;
                    }
                    if (unitTable[unitType][0] != 3) break;
                    this.mode = 2;
                    break;
                }
                case 1: {
                    if (unitTable[unitType][0] == 1) {
                        this.mode = 2;
                        break;
                    }
                    this.mode = 0;
                    break;
                }
                case 2: {
                    this.mode = 0;
                }
            }
        }
        // The two sounds play only when the mode actually changed.
        if (originalMode != this.mode) {
            GameEngine.playSound(0);
            GameEngine.playSound(6);
        }
    }

    public final void render() {
        // frameIndex advances at most one step per render call, and any time above 100 ms in
        // frameTimer is dropped.
        if (this.frameTimer > 100L) {
            this.frameTimer = 0L;
            if ((this.frameIndex += 1L) == 10L) {
                this.frameIndex = 0L;
            }
        }
        // These give the first visible cell and the offset inside it. With a negative scroll the
        // division rounds toward zero: scrollX -10 gives tileX 0 and offset -10, so column 0
        // starts 10 px right of viewX. scrollX -30 gives tileX -1, and the bounds check skips that
        // column.
        int tileX = this.scrollX / 20;
        int tileY = this.scrollY / 20;
        int pixelOffsetX = this.scrollX - tileX * 20;
        int pixelOffsetY = this.scrollY - tileY * 20;
        // The floor layer prebuilt in slot 23 is drawn under all tiles at world position (20, 40),
        // sized mapWidth - 2 by mapHeight - 2 cells.
        GameEngine.drawRegion(20 - this.scrollX + this.viewX, 40 - this.scrollY + this.viewY, 0, 0, (this.mapWidth - 2) * 20, (this.mapHeight - 2) * 20, 0, 23);
        // Each screen row is drawn in two passes, floor tiles and shadows first and then units and
        // beams. So a row's units sit over its own floor, and rows lower on screen overlap the
        // rows above them.
        for (int screenY = this.viewY - pixelOffsetY; screenY < this.viewHeight + this.viewY; screenY += 20) {
            int screenX = this.viewX - pixelOffsetX;
            int logicalX = tileX;
            int index = tileX + tileY * this.mapWidth;
            while (screenX < this.viewWidth + this.viewX) {
                if (logicalX >= 0 && tileY >= 0 && logicalX < this.mapWidth && tileY < this.mapHeight) {
                    int unitCode = this.cellData[index] & 255;
                    int tileFrame = this.tileIds[index] & 255;
                    int overlayFrame = this.tileIds[index] >> 8 & 255;
                    if (unitCode > 34) {
                        unitCode = 0;
                    }
                    // A nonzero high byte selects a decorated piece from slot 18, and a plain
                    // frame comes from slot 14. Frame 0 is skipped when slot 23 exists, so the
                    // floor layer shows through.
                    if (overlayFrame > 0 && GameEngine.getImage(18) != null) {
                        GameEngine.drawRegion(screenX, screenY, (overlayFrame - 1) * 20, tileFrame * 20, 20, 20, 0, 18);
                    } else if (GameEngine.getImage(23) == null || tileFrame != 0) {
                        GameEngine.drawRegion(screenX, screenY, 0, tileFrame * 20, 20, 20, 0, 14);
                    }
                    // Shadows come from slot 19 for every unit except empty cells and targets.
                    // Types 25 to 34 have their own offsets or pieces, and 31 and 32 get no
                    // shadow. Sources were mapped to 0 above, so they appear only as wall tiles.
                    if (unitCode != 0 && unitCode != 1 && unitCode != 2) {
                        if (unitCode < 25) {
                            GameEngine.drawRegion(screenX, screenY + 20 - 12, 0, 0, 21, 17, 0, 19);
                        } else {
                            switch (unitCode) {
                                case 25:
                                case 26: {
                                    GameEngine.drawRegion(screenX, screenY + 20 - 12, 0, 0, 21, 17, 0, 19);
                                    break;
                                }
                                case 27:
                                case 33: {
                                    GameEngine.drawRegion(screenX - 3, screenY + 20 - 12, 0, 0, 21, 17, 0, 19);
                                    break;
                                }
                                case 28: {
                                    GameEngine.drawRegion(screenX - 6, screenY + 20 - 20, 36, 0, 25, 16, 0, 19);
                                    break;
                                }
                                case 29: {
                                    GameEngine.drawRegion(screenX - 1, screenY + 20 - 25, 20, 0, 16, 25, 0, 19);
                                    break;
                                }
                                case 30: {
                                    GameEngine.drawRegion(screenX - 6, screenY + 20 - 25, 61, 0, 25, 27, 0, 19);
                                    break;
                                }
                                case 34: {
                                    GameEngine.drawRegion(screenX - 3, screenY + 20 - 12, 0, 0, 21, 17, 0, 19);
                                }
                            }
                        }
                    }
                }
                screenX += 20;
                ++index;
                ++logicalX;
            }
            screenX = this.viewX - pixelOffsetX;
            logicalX = tileX;
            index = tileX + tileY * this.mapWidth;
            while (screenX < this.viewWidth + this.viewX) {
                if (logicalX >= 0 && tileY >= 0 && logicalX < this.mapWidth && tileY < this.mapHeight) {
                    int unitCode = this.cellData[index] & 255;
                    int unitVariant = this.cellData[index] >> 8 & 255;
                    // Units are placed 5 px above the cell.
                    int drawY = screenY - 5;
                    if (unitCode > 34) {
                        unitCode = 0;
                    }
                    // The last argument folds frameIndex 0 to 9 into 0, 1, 2, 3, 4, 5, 4, 3, 2, 1.
                    this.drawCell(screenX, drawY, index, unitCode, unitVariant, (int) (this.frameIndex > 5L ? 10L - this.frameIndex : this.frameIndex));
                }
                screenX += 20;
                ++index;
                ++logicalX;
            }
            ++tileY;
        }
        // Sparks and the cursor are drawn last, over everything else in the view.
        this.drawSparks(this.viewX - pixelOffsetX, this.viewY - pixelOffsetY);
        this.drawCursor(this.cursorX * 20 - this.scrollX + this.viewX, this.cursorY * 20 - this.scrollY + this.viewY, this.cursorX + this.cursorY * this.mapWidth);
    }

    private void drawCell(int screenX, int screenY, int index, int unitCode, int variant, int frame) {
        // Beams are drawn under the unit sprite. drawBeam skips any side whose nibble is 0.
        if (this.beamMasks[index] != 0) {
            for (int direction = 0; direction < 8; ++direction) {
                this.drawBeam(screenX, screenY, index, direction);
            }
        }
        if (unitCode > 0) {
            // unitY is the cell's base line, and types 25 and 26 are lifted by the bob frame.
            int unitY = screenY + 20 - (unitCode != 26 && unitCode != 25 ? 0 : frame);
            // The base sprite is drawn first and then the unit sprite, whose source x moves 20 px
            // per variant, so the rotations sit side by side in slot 15.
            if (unitTable[unitCode][6] >= 0) {
                GameEngine.drawRegion(screenX, unitY - 18, 160, (unitTable[unitCode][6] - 1) * 19, 20, 18, 0, 15);
            }
            GameEngine.drawRegion(screenX, unitY - unitTable[unitCode][3], unitTable[unitCode][4] + variant * 20, unitTable[unitCode][5], 20, unitTable[unitCode][2], 0, 15);
            if (this.shaded[index] != 0) {
                GameEngine.drawRegion(screenX, screenY - 3, this.animFrame * 20, 0, 20, 19, 0, 20);
            }
            // Types 3 and 4 draw some beam sides again after the sprite, depending on the variant,
            // so those segments appear in front of it. Side 4 is redrawn for every variant.
            if (unitCode == 3) {
                this.drawBeam(screenX, screenY, index, 4);
                if (variant == 3) {
                    this.drawBeam(screenX, screenY, index, 2);
                }
                if (variant == 5) {
                    this.drawBeam(screenX, screenY, index, 6);
                }
                if (variant == 4) {
                    this.drawBeam(screenX, screenY, index, 5);
                    this.drawBeam(screenX, screenY, index, 3);
                }
            } else if (unitCode == 4) {
                this.drawBeam(screenX, screenY, index, 4);
                if (variant == 3) {
                    this.drawBeam(screenX, screenY, index, 2);
                }
                if (variant == 1) {
                    this.drawBeam(screenX, screenY, index, 6);
                }
                if (variant == 0) {
                    this.drawBeam(screenX, screenY, index, 5);
                    this.drawBeam(screenX, screenY, index, 3);
                }
            }
        }
    }

    private void drawBeam(int screenX, int screenY, int index, int direction) {
        int nibbleShift;
        int beamMask;
        if ((beamMask = this.beamMasks[index] >> (nibbleShift = direction << 2) & 15) == 0) return;
        // The segment runs from the side's point on the cell box to the centre at (screenX + 10,
        // screenY + 4). That point is the middle of an edge for even directions and a corner for
        // odd ones, and the box is shifted 6 px up.
        int originX = screenX;
        int originY = screenY - 6;
        int targetX = screenX + 10;
        int targetY = screenY + 10 - 6;
        int sourceX = originX + (direction > 0 && direction < 4 ? 20 : (direction > 4 && direction < 8 ? 0 : 10));
        int sourceY = originY + (direction > 2 && direction < 6 ? 20 : (direction >= 2 && direction <= 6 ? 10 : 0));
        // pulse is the side's stored countdown (0 to 13) plus wobblePhase (0 to 12), brought back
        // once by 13. For example, 10 + 8 = 18 gives 5.
        int pulse = (int) ((this.beamCountdowns[index] >> nibbleShift & 15) + this.wobblePhase);
        if (pulse > 13) {
            pulse -= 13;
        }
        // The shift binds after the subtraction, so bias is (13 - pulse) * 8, from 0 to 104. A set
        // colour bit gives 255 + bias, clamped to 255, and an unset bit gives bias - 1. For
        // example, mask 1 at pulse 1 gives bias 96, so red is 255 and green and blue are 95.
        int bias = 13 - pulse << 3;
        int redPrimary = ((beamMask & 1) << 8) - 1 + bias;
        int greenPrimary = ((beamMask >> 1 & 1) << 8) - 1 + bias;
        int bluePrimary = ((beamMask >> 2 & 1) << 8) - 1 + bias;
        if (beamMask == 3) {
            redPrimary -= 80;
            greenPrimary -= 80;
        } else if (beamMask == 2) {
            greenPrimary -= 80;
        } else if (beamMask == 6) {
            greenPrimary -= 60;
        }
        // The core colour is the primary plus 140, taken before either is clamped. At bias 0 an
        // unset channel therefore gives a core of 139, and the centre line is lighter than its
        // edges.
        int redCore = redPrimary + 140;
        int greenCore = greenPrimary + 140;
        int blueCore = bluePrimary + 140;
        if (redPrimary < 0) {
            redPrimary = 0;
        } else if (redPrimary > 255) {
            redPrimary = 255;
        }
        if (greenPrimary < 0) {
            greenPrimary = 0;
        } else if (greenPrimary > 255) {
            greenPrimary = 255;
        }
        if (bluePrimary < 0) {
            bluePrimary = 0;
        } else if (bluePrimary > 255) {
            bluePrimary = 255;
        }
        if (redCore < 0) {
            redCore = 0;
        } else if (redCore > 255) {
            redCore = 255;
        }
        if (greenCore < 0) {
            greenCore = 0;
        } else if (greenCore > 255) {
            greenCore = 255;
        }
        if (blueCore < 0) {
            blueCore = 0;
        } else if (blueCore > 255) {
            blueCore = 255;
        }
        // The clip keeps the lines of cells that are partly outside the view inside the viewport.
        GameEngine.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        // A straight beam gets three 1 px lines with the core line in the middle. A diagonal
        // beam's start moves 1 px outward on both axes, and it gets four lines: two core lines
        // between two edge lines.
        if (sourceY == targetY) {
            GameEngine.drawLine(sourceX, sourceY + 1, targetX, targetY + 1, redPrimary, greenPrimary, bluePrimary);
            GameEngine.drawLine(sourceX, sourceY - 1, targetX, targetY - 1, redPrimary, greenPrimary, bluePrimary);
            GameEngine.drawLine(sourceX, sourceY, targetX, targetY, redCore, greenCore, blueCore);
            return;
        }
        if (sourceX == targetX) {
            GameEngine.drawLine(sourceX + 1, sourceY, targetX + 1, targetY, redPrimary, greenPrimary, bluePrimary);
            GameEngine.drawLine(sourceX - 1, sourceY, targetX - 1, targetY, redPrimary, greenPrimary, bluePrimary);
            GameEngine.drawLine(sourceX, sourceY, targetX, targetY, redCore, greenCore, blueCore);
            return;
        }
        sourceX += sourceX < targetX ? -1 : 1;
        sourceY += sourceY < targetY ? -1 : 1;
        GameEngine.drawLine(sourceX, sourceY - 1, targetX, targetY - 1, redPrimary, greenPrimary, bluePrimary);
        GameEngine.drawLine(sourceX, sourceY + 2, targetX, targetY + 2, redPrimary, greenPrimary, bluePrimary);
        GameEngine.drawLine(sourceX, sourceY, targetX, targetY, redCore, greenCore, blueCore);
        GameEngine.drawLine(sourceX, sourceY + 1, targetX, targetY + 1, redCore, greenCore, blueCore);
    }

    private void drawCursor(int screenX, int screenY, int index) {
        int unitCode = this.cellData[index] & 255;
        // Every piece comes from slot 11. An animTimer below 500 selects the first pose, so each
        // pose shows for half a second.
        switch (this.mode) {
            case 0: {
                // In mode 0 over units 3 to 24, the brackets are raised 10 px and spread around
                // the sprite, swapping between 12 or 13 px and 9 or 10 px outward. On other cells
                // they sit on the cell corners.
                if (unitCode < 25 && unitCode > 2) {
                    screenY -= 10;
                    if (this.animTimer < 500L) {
                        GameEngine.drawRegion(screenX - 12, screenY - 13, 44, 0, 10, 10, 0, 11);
                        GameEngine.drawRegion(screenX + 20 + 12, screenY - 13, 54, 0, 10, 10, Graphics.RIGHT, 11);
                        GameEngine.drawRegion(screenX - 12, screenY + 20 + 13, 44, 11, 10, 10, Graphics.BOTTOM, 11);
                        GameEngine.drawRegion(screenX + 20 + 12, screenY + 20 + 13, 54, 11, 10, 10, Graphics.BOTTOM | Graphics.RIGHT, 11);
                        break;
                    }
                    GameEngine.drawRegion(screenX - 9, screenY - 10, 44, 0, 10, 10, 0, 11);
                    GameEngine.drawRegion(screenX + 20 + 9, screenY - 10, 54, 0, 10, 10, Graphics.RIGHT, 11);
                    GameEngine.drawRegion(screenX - 9, screenY + 20 + 10, 44, 11, 10, 10, Graphics.BOTTOM, 11);
                    GameEngine.drawRegion(screenX + 20 + 9, screenY + 20 + 10, 54, 11, 10, 10, Graphics.BOTTOM | Graphics.RIGHT, 11);
                    break;
                }
                GameEngine.drawRegion(screenX, screenY, 44, 0, 10, 10, 0, 11);
                GameEngine.drawRegion(screenX + 20, screenY, 54, 0, 10, 10, Graphics.RIGHT, 11);
                GameEngine.drawRegion(screenX, screenY + 20, 44, 11, 10, 10, Graphics.BOTTOM, 11);
                GameEngine.drawRegion(screenX + 20, screenY + 20, 54, 11, 10, 10, Graphics.BOTTOM | Graphics.RIGHT, 11);
                break;
            }
            // Mode 1 draws four arrows around the carried unit that move 4 px in and out every
            // half second.
            case 1: {
                if (this.animTimer < 500L) {
                    screenY -= 10;
                    GameEngine.drawRegion(screenX + 5, screenY - 16, 74, 0, 12, 10, 0, 11);
                    GameEngine.drawRegion(screenX + 27, screenY + 4, 98, 0, 10, 12, 0, 11);
                    GameEngine.drawRegion(screenX + 5, screenY + 26, 86, 0, 12, 10, 0, 11);
                    GameEngine.drawRegion(screenX - 16, screenY + 4, 64, 0, 10, 12, 0, 11);
                    break;
                }
                screenY -= 10;
                GameEngine.drawRegion(screenX + 5, screenY - 12, 74, 0, 12, 10, 0, 11);
                GameEngine.drawRegion(screenX + 23, screenY + 4, 98, 0, 10, 12, 0, 11);
                GameEngine.drawRegion(screenX + 5, screenY + 22, 86, 0, 12, 10, 0, 11);
                GameEngine.drawRegion(screenX - 12, screenY + 4, 64, 0, 10, 12, 0, 11);
                break;
            }
            // Mode 2 swaps between two sets of rotation pieces.
            case 2: {
                if (this.animTimer < 500L) {
                    screenY -= 10;
                    GameEngine.drawRegion(screenX - 9, screenY - 10, 64, 12, 11, 11, 0, 11);
                    GameEngine.drawRegion(screenX + 21, screenY - 10, 75, 12, 10, 11, 0, 11);
                    GameEngine.drawRegion(screenX - 9, screenY + 18, 96, 12, 10, 11, 0, 11);
                    GameEngine.drawRegion(screenX + 20, screenY + 19, 85, 13, 11, 10, 0, 11);
                    break;
                }
                screenY -= 10;
                GameEngine.drawRegion(screenX + 3, screenY - 16, 63, 22, 14, 9, 0, 11);
                GameEngine.drawRegion(screenX + 26, screenY + 3, 108, 0, 8, 14, 0, 11);
                GameEngine.drawRegion(screenX + 2, screenY + 25, 77, 23, 14, 9, 0, 11);
                GameEngine.drawRegion(screenX - 16, screenY + 2, 106, 14, 9, 14, 0, 11);
            }
        }
    }

    /**
     * Mask per index: sources use colorMasks[type - 40], and targets and filters use
     * colorMasks[variant].
     */
    public static final int[] colorMasks = new int[]{1, 2, 4, 3, 6, 5, 7};
    /**
     * Beam records filled by addPending: [0] is the stopped flag, [1] the colour mask, [2] the
     * direction of travel, [3] and [4] the current cell, [5] the starting x and [6] the pulse
     * countdown.
     */
    public int[][] pending;
    public int pendingCount;
    /**
     * Number of target lightings in the last trace. recomputeBeams compares against it to decide
     * on the sound.
     */
    public int changes = 0;

    /**
     * Reverses a direction by adding or subtracting 4, so 1 gives 5 and 6 gives 2.
     */
    private static int opposite(int direction) {
        if (direction < 4) {
            return direction + 4;
        }
        return direction - 4;
    }

    /**
     * Wraps by a single turn, so -1 gives 7 and 9 gives 1.
     */
    private static int wrapDir(int direction) {
        if (direction > 7) {
            return direction - 8;
        }
        if (direction < 0) {
            return direction + 8;
        }
        return direction;
    }

    /**
     * Colour mask on the given side of a cell, or 0 when no beam has used that side.
     */
    private int getBits(int index, int direction) {
        return this.beamMasks[index] >> (direction << 2) & 15;
    }

    /**
     * Rebuilds all beam data from scratch. It clears every side nibble and turns lit targets (2)
     * back to unlit (1), keeping the variant in the high byte. Every source (type 40 and above) is
     * queued with its variant as direction, colorMasks[type - 40] as mask and a countdown of 13.
     */
    private void recomputeBeams() {
        this.pendingCount = 0;
        int index = 0;
        for (int y = 0; y < this.mapHeight; ++y) {
            for (int x = 0; x < this.mapWidth; ++x) {
                this.beamCountdowns[index] = this.beamMasks[index] = 0;
                this.shaded[index] = 0;
                short cellValue;
                if (((cellValue = this.cellData[index]) & 255) == 2) {
                    this.cellData[index] = (short) (cellValue & 65280 | 1);
                }
                if ((cellValue & 255) >= 40) {
                    this.addPending(x, y, cellValue >> 8 & 255, colorMasks[(cellValue & 255) - 40], 13);
                }
                ++index;
            }
        }
        // Each pass steps every record once. Records added during a pass are reached in that same
        // pass, because the loop reads pendingCount on each test. Every step that continues claims
        // a side that was empty before, so a pass where every record is stopped is eventually
        // reached.
        int stopped = 0;
        int previousChanges = this.changes;
        this.changes = 0;
        // step every beam until all of them have stopped
        while (stopped < this.pendingCount) {
            stopped = 0;
            for (int j = 0; j < this.pendingCount; ++j) {
                if (!this.propagate(j)) continue;
                ++stopped;
            }
        }
        // Clears the stopped flags. addPending also resets the flag when it fills a record.
        for (int j = 0; j < this.pendingCount; ++j) {
            this.pending[j][0] = 0;
        }
        // solved means no cell still holds type 1 after the trace. A finished level is never
        // counted as solved.
        this.solved = true;
        if (!this.finished) {
            int total = this.mapWidth * this.mapHeight;
            int cell = 0;
            while (cell < total) {
                if ((this.cellData[cell] & 255) == 1) {
                    this.solved = false;
                    break;
                }
                ++cell;
            }
        } else {
            this.solved = false;
        }
        // Sound 1 plays only when this trace lit more targets than the previous one.
        if (this.changes > previousChanges) {
            GameEngine.playSound(1);
        }
    }

    private void addPending(int x, int y, int direction, int mask, int branches) {
        // Only source records seeded on row 1 mark their own cell, because propagate queues cells
        // from row 2 down. This marks the side the beam leaves by, so drawCell shows the segment
        // inside the wall cell.
        if (y == 1) {
            this.beamMasks[x + y * this.mapWidth] |= (mask & 15) << (direction << 2);
        }
        this.pending[this.pendingCount][0] = 0;
        this.pending[this.pendingCount][1] = mask;
        this.pending[this.pendingCount][2] = direction;
        this.pending[this.pendingCount][3] = x;
        this.pending[this.pendingCount][4] = y;
        this.pending[this.pendingCount][5] = x;
        this.pending[this.pendingCount][6] = branches;
        ++this.pendingCount;
    }

    private boolean propagate(int index) {
        // A stopped record answers true at once, so recomputeBeams counts it as stopped.
        if (this.pending[index][0] == 1) return true;
        int direction = this.pending[index][2];
        int x = this.pending[index][3];
        int y = this.pending[index][4];
        // The next cell comes from the direction. x grows for 1 to 3 and shrinks for 5 to 7. y
        // shrinks for 7, 0 and 1, stays the same for 2 and 6, and grows for 3 to 5.
        int moveX = x + (direction > 0 && direction < 4 ? 1 : (direction > 4 && direction < 8 ? -1 : 0));
        int moveY = y + (direction > 2 && direction < 6 ? 1 : (direction >= 2 && direction <= 6 ? 0 : -1));
        // A beam stops before it leaves the playable area, so it never enters the outer columns or
        // rows 0 and 1.
        if (moveX <= 0 || moveX >= this.mapWidth - 1 || moveY < 2 || moveY >= this.mapHeight) {
            this.pending[index][0] = 1;
            return true;
        }
        boolean stop = false;
        int mask = this.pending[index][1];
        int branches = this.pending[index][6];
        int cellIndex = moveX + moveY * this.mapWidth;
        int entryDir = opposite(direction);
        int dir = direction;
        int cellValue = this.cellData[cellIndex] & 255;
        int variant = this.cellData[cellIndex] >> 8 & 255;
        int nibbleShift = opposite(direction) << 2;
        // When a beam has already come in through this side, the record stops. This ends loops and
        // repeated branches and keeps the first mask on that side.
        if ((this.beamMasks[cellIndex] >> nibbleShift & 15) != 0) {
            this.pending[index][0] = 1;
            return true;
        }
        // The entry side is claimed before the unit is handled, so the combiner and types 10 and
        // 11 can read it back with getBits.
        this.beamMasks[cellIndex] |= (mask & 15) << nibbleShift;
        this.beamCountdowns[cellIndex] |= (branches & 15) << nibbleShift;
        // The branch countdown runs 13, 12, ..., 0 and then wraps to 13. It is stored with every
        // claimed side, and drawBeam adds it to wobblePhase so the brightness pulse moves along
        // the beam.
        this.pending[index][6] = branches - 1 < 0 ? 13 : branches - 1;
        if (cellValue > 0) {
            switch (cellValue) {
                case 3:
                case 4: {
                    // Mirror: when the variant is one step clockwise of the entry side, the beam
                    // leaves at variant + 1, and when it is one step anticlockwise, it leaves at
                    // variant - 1. For example, a beam travelling right (2) enters side 6, so
                    // variant 7 sends it up (0) and variant 5 sends it down (4). Type 4 also
                    // reflects off its opposite face, and any other angle stops the beam.
                    if (variant == wrapDir(entryDir + 1)) {
                        dir = wrapDir(variant + 1);
                    } else if (variant == wrapDir(entryDir - 1)) {
                        dir = wrapDir(variant - 1);
                    } else if (cellValue == 4 && opposite(variant) == wrapDir(entryDir + 1)) {
                        dir = wrapDir(opposite(variant) + 1);
                    } else if (cellValue == 4 && opposite(variant) == wrapDir(entryDir - 1)) {
                        dir = wrapDir(opposite(variant) - 1);
                    } else {
                        stop = true;
                    }
                    if (!stop) {
                        // Some variants are marked shaded when the beam's direction is not 3 to 5.
                        if (cellValue == 3 && (variant == 3 || variant == 4 || variant == 5) && direction != 3 && direction != 4 && direction != 5) {
                            this.shaded[cellIndex] = 1;
                        }
                        if (cellValue == 4 && (variant == 0 || variant == 1 || variant == 3) && direction != 3 && direction != 4 && direction != 5) {
                            this.shaded[cellIndex] = 1;
                        }
                    }
                    break;
                }
                case 1:
                case 2: {
                    // A target lights only on an exact mask match. For example, variant 3 needs
                    // mask 3, and mask 7 does not light it. The beam then carries on in the same
                    // direction, and changes counts the lighting for the sound check in
                    // recomputeBeams.
                    if (mask == colorMasks[variant]) {
                        this.cellData[cellIndex] = (short) (2 | variant << 8);
                        ++this.changes;
                        break;
                    }
                    stop = true;
                    break;
                }
                case 5:
                case 6: {
                    // Splitter: only a beam travelling in direction variant splits. Type 5 turns
                    // the two new beams 90 degrees each way, so direction 0 gives 2 and 6, and
                    // type 6 turns them 45 degrees, so 0 gives 1 and 7. The incoming record stops
                    // either way.
                    if (direction == variant) {
                        this.addPending(moveX, moveY, wrapDir(direction + (cellValue == 5 ? 2 : 1)), mask, branches);
                        this.addPending(moveX, moveY, wrapDir(direction + (cellValue == 5 ? -2 : -1)), mask, branches);
                    }
                    stop = true;
                    break;
                }
                case 7: {
                    // Combiner: once at least two of the three sides around opposite(variant) have
                    // been entered, a beam with the union of their masks leaves toward variant;
                    // masks 1 and 2 give 3. The sides are read from beamMasks, so the result
                    // depends on which beams have reached the cell so far.
                    int left = this.getBits(cellIndex, wrapDir(opposite(variant) - 1));
                    int right = this.getBits(cellIndex, wrapDir(opposite(variant) + 1));
                    int front = this.getBits(cellIndex, opposite(variant));
                    int sideCount = 0;
                    if (left != 0) {
                        ++sideCount;
                    }
                    if (right != 0) {
                        ++sideCount;
                    }
                    if (front != 0) {
                        ++sideCount;
                    }
                    if (sideCount > 1) {
                        this.addPending(moveX, moveY, variant, left | right | front, branches);
                    }
                    stop = true;
                    break;
                }
                case 11: {
                    int bits = 0;
                    int outMask = 0;
                    int fromBack = 0;
                    // The side opposite(variant) is checked before the side variant. Mask 1
                    // entering from opposite(variant) leaves toward variant as mask 2, while mask 1
                    // from the variant side leaves the other way as mask 4. Mask 7 is kept.
                    if ((bits = this.getBits(cellIndex, opposite(variant))) != 0) {
                        fromBack = 1;
                    } else if ((bits = this.getBits(cellIndex, variant)) != 0) {
                        fromBack = 0;
                    }
                    // Any mask not listed, such as 0 when neither side is lit, leaves outMask at 0
                    // and blocks the beam.
                    switch (bits) {
                        case 1: {
                            outMask = fromBack != 0 ? 2 : 4;
                            break;
                        }
                        case 2: {
                            outMask = fromBack != 0 ? 1 : 4;
                            break;
                        }
                        case 4: {
                            outMask = fromBack != 0 ? 1 : 2;
                            break;
                        }
                        case 5: {
                            outMask = fromBack != 0 ? 3 : 6;
                            break;
                        }
                        case 3: {
                            outMask = fromBack != 0 ? 5 : 6;
                            break;
                        }
                        case 6: {
                            outMask = fromBack != 0 ? 3 : 5;
                            break;
                        }
                        case 7: {
                            outMask = 7;
                        }
                    }
                    if (outMask != 0) {
                        this.addPending(moveX, moveY, fromBack != 0 ? variant : opposite(variant), outMask, branches);
                    }
                    stop = true;
                    break;
                }
                case 10: {
                    // Router: input on side variant leaves through opposite(variant + 1), the back
                    // side through variant + 1, side variant + 1 through the back side, and its
                    // opposite through variant. With variant 0, a beam entering side 0 leaves
                    // toward 5. All sides are read each time, so inputs that arrived earlier are
                    // sent again.
                    int backSide = opposite(variant);
                    int nextSide = wrapDir(variant + 1);
                    int nextBackSide = opposite(wrapDir(variant + 1));
                    int routed = 0;
                    if ((routed = this.getBits(cellIndex, variant)) != 0) {
                        this.addPending(moveX, moveY, nextBackSide, routed, branches);
                    } else if ((routed = this.getBits(cellIndex, backSide)) != 0) {
                        this.addPending(moveX, moveY, nextSide, routed, branches);
                    }
                    if ((routed = this.getBits(cellIndex, nextSide)) != 0) {
                        this.addPending(moveX, moveY, backSide, routed, branches);
                    } else if ((routed = this.getBits(cellIndex, nextBackSide)) != 0) {
                        this.addPending(moveX, moveY, variant, routed, branches);
                    }
                    stop = true;
                    break;
                }
                case 9: {
                    int match = 0;
                    // Filter: only the bits shared with colorMasks[variant] go straight on, so mask 7
                    // through variant 0 leaves as mask 1. With no shared bit the beam is blocked.
                    if ((match = mask & colorMasks[variant]) != 0) {
                        this.addPending(moveX, moveY, direction, match, branches);
                    }
                    stop = true;
                    break;
                }
                case 12: {
                    // One-way gate: only a beam travelling in direction variant goes on, and other
                    // directions stop here.
                    if (variant == direction) {
                        this.addPending(moveX, moveY, direction, mask, branches);
                    } else {
                        stop = true;
                    }
                    break;
                }
                case 14: {
                    // Three-way split: the beam goes straight on and 90 degrees to each side, all
                    // with the same mask.
                    this.addPending(moveX, moveY, wrapDir(direction + 2), mask, branches);
                    this.addPending(moveX, moveY, wrapDir(direction - 2), mask, branches);
                    this.addPending(moveX, moveY, direction, mask, branches);
                    stop = true;
                    break;
                }
                case 8: {
                    // Prism: a beam that enters through side variant splits by colour bit. Red (1)
                    // turns one step anticlockwise, green (2) goes straight and blue (4) turns one
                    // step clockwise. For example, a beam travelling right (2) into variant 6
                    // gives red toward 1, green toward 2 and blue toward 3.
                    if (variant == opposite(direction)) {
                        if ((mask & 1) != 0) {
                            this.addPending(moveX, moveY, wrapDir(opposite(variant) - 1), 1, branches);
                        }
                        if ((mask & 2) != 0) {
                            this.addPending(moveX, moveY, opposite(variant), 2, branches);
                        }
                        if ((mask & 4) != 0) {
                            this.addPending(moveX, moveY, wrapDir(opposite(variant) + 1), 4, branches);
                        }
                    }
                    stop = true;
                    break;
                }
                case 25: {
                    // Type 25 is removed, a spark starts at its world position, and moveCount
                    // drops by 10 without going below 0, so 7 becomes 0. The beam carries on
                    // through the now empty cell.
                    this.addSpark(moveX * 20, moveY * 20 - 5);
                    this.cellData[cellIndex] = 0;
                    if ((this.moveCount -= 10) >= 0) break;
                    this.moveCount = 0;
                    break;
                }
                case 26: {
                    // finished freezes the update timers and keeps solved false in
                    // recomputeBeams.
                    this.finished = true;
                    stop = true;
                    break;
                }
                // Every other type blocks the beam.
                default: {
                    stop = true;
                }
            }
        }
        // The record moves into the cell even when it stops. dir matters only when the beam goes
        // on.
        this.pending[index][2] = dir;
        this.pending[index][3] = moveX;
        this.pending[index][4] = moveY;
        if (!stop) {
            int newShift = dir << 2;
            // A continuing beam also claims its exit side, and the record stops instead if that
            // side is already used. The exit side stores the same countdown as the entry side, so
            // the pulse steps once per cell.
            if ((this.beamMasks[cellIndex] >> newShift & 15) != 0) {
                this.pending[index][0] = 1;
                return true;
            }
            this.beamMasks[cellIndex] |= (mask & 15) << newShift;
            this.beamCountdowns[cellIndex] |= (branches & 15) << newShift;
            this.pending[index][6] = branches - 1 < 0 ? 13 : branches - 1;
        } else {
            this.pending[index][0] = 1;
        }
        // Beams that keep going return false, so the pass in recomputeBeams still counts them as
        // active.
        return stop;
    }

    private void addSpark(int x, int y) {
        // Writes x, start y and current y. sparkCount must stay below 10 to fit the 40-short
        // buffer.
        this.sparks[this.sparkCount << 2] = (short) x;
        this.sparks[(this.sparkCount << 2) + 1] = (short) y;
        this.sparks[(this.sparkCount << 2) + 2] = (short) y;
        ++this.sparkCount;
    }

    private void drawSparks(int originX, int originY) {
        for (int index = 0; index < 10; ++index) {
            // x 0 marks a free slot. A spark's x is at least 20, because beams never reach column
            // 0.
            if (this.sparks[index << 2] <= 0) continue;
            // The spark rises 1 px per call. Its slot is freed 21 calls after addSpark, once it is
            // more than 20 px above its start, and sparkCount then points at that slot for reuse.
            --this.sparks[(index << 2) + 2];
            GameEngine.drawSpriteOffset(this.sparks[index << 2] + originX, this.sparks[(index << 2) + 2] + originY, 48);
            if (this.sparks[(index << 2) + 1] - this.sparks[(index << 2) + 2] > 20) {
                this.sparks[index << 2] = 0;
                this.sparkCount = (short) index;
            }
        }
    }

    // integer approximation of the Euclidean distance
    private static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min = dx < dy ? dx : dy;
        int max = dx < dy ? dy : dx;
        // The shifts give (246 * max + 102 * min) >> 8, about 0.96 max + 0.40 min. For example, dx
        // 3 and dy 4 give (984 + 306) >> 8 = 5, while dx 2 and dy 0 give 492 >> 8 = 1 because the
        // shift truncates.
        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
    }

    /**
     * Paints image slot 23 with 10x10 pieces of image slot 21, sampled on a half-tile grid of 10
     * px steps. Slot 23 is created in configure, so configure must run before prepareLevel. points
     * holds up to 26 points of three ints.
     */
    private void buildFloorLayer() {
        // Three ints per point: x and y in half cells (10 px) and a fall-off kind.
        int[] points = new int[80];
        int pointCount = 0;
        int idx = 0;
        int ptr = 0;
        for (int y = 0; y < this.mapHeight; ++y) {
            for (int x = 0; x < this.mapWidth; ++x) {
                int unit = this.cellData[idx] & 255;
                int tileFrame = this.tileIds[idx] & 255;
                // Points come from targets and from wall frames 1, 3 and 5, which prepareLevel
                // writes above wall units. Each point moves one cell inward: down for frame 1,
                // right for 3, left for 5 and up for targets.
                if (unit == 1 || tileFrame == 1 || tileFrame == 3 || tileFrame == 5) {
                    int ox = x << 1;
                    int oy = y << 1;
                    if (tileFrame == 1) {
                        oy += 2;
                        points[ptr + 2] = 0;
                    } else if (tileFrame == 3) {
                        ox += 2;
                        points[ptr + 2] = 1;
                    } else if (tileFrame == 5) {
                        ox -= 2;
                        points[ptr + 2] = 1;
                    } else {
                        oy -= 2;
                        points[ptr + 2] = 2;
                    }
                    points[ptr] = ox;
                    points[ptr + 1] = oy;
                    ++pointCount;
                    ptr += 3;
                }
                ++idx;
            }
        }
        Graphics g = GameEngine.getImage(23).getGraphics();
        int screenY = 0;
        int sy = 2;
        int yOffset = 0;
        int height = this.mapHeight << 1;
        // The grid covers half cells 2 to 2 * mapHeight - 1 down and 2 to 2 * mapWidth - 3 across,
        // so the layer starts at the top left of cell (1, 1). Each half cell becomes a 10 px
        // square.
        while (sy < height) {
            int screenX = 0;
            int sx = 2;
            int xOffset = 0;
            int width = (this.mapWidth - 1 << 1) - 2;
            while (sx < 2 + width) {
                int sum = 0;
                int point = 0;
                int offset = 0;
                while (point < pointCount) {
                    int dx = sx - points[offset];
                    int dy = sy - points[offset + 1];
                    if (dx < 0) {
                        dx = -dx;
                    }
                    if (dy < 0) {
                        dy = -dy;
                    }
                    // The kind widens the fall-off. Kind 0 adds 2 to dx, kind 1 adds 2 to dy and
                    // kind 2 adds 1 to both, so a point's own position already counts as distance
                    // 1.
                    if (points[offset + 2] == 0) {
                        dx += 2;
                    } else if (points[offset + 2] == 1) {
                        dy += 2;
                    } else {
                        ++dx;
                        ++dy;
                    }
                    // Each point adds 5 minus its distance when that is positive, and the total is
                    // capped at 5. For example, a kind 0 point 3 half cells away in x gets dx 5
                    // and distance (246 * 5) >> 8 = 4, so it adds 1.
                    int proximity = 5 - LevelMap.approxDistance(dx, dy);
                    sum += proximity < 0 ? 0 : proximity;
                    ++point;
                    offset += 3;
                }
                if (sum > 5) {
                    sum = 5;
                }
                // sum picks a 20 px column of slot 21. xOffset and yOffset alternate between 0 and
                // 10, so neighbouring half cells take the four quarters of that column's tile in
                // turn.
                GameEngine.drawRegionOn(screenX, screenY, sum * 20 + xOffset, yOffset, 10, 10, 0, 21, g);
                ++sx;
                screenX += 10;
                xOffset = xOffset == 0 ? 10 : 0;
            }
            ++sy;
            screenY += 10;
            yOffset = yOffset == 0 ? 10 : 0;
        }
        System.gc();
    }
}
