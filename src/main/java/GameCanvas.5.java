/*
 * Renders a fogged terrain view in small steps and picks a move that takes the play position
 * towards a goal. renderStep is called over and over while actionMode counts up from 0. It first
 * resets the view state, then fills the cellTypes grid one object polygon per call, then prepares
 * the back buffer, draws one depth row per call through drawSlice, and ends with flushColumns.
 * Terrain rows sample heightMap and shadeMap bilinearly, colour each cell by its type and by fog,
 * and merge equal colours into vertical runs held per screen column. steerAngle and chooseMove
 * share the goal, waypoint and position fields, and chooseMove leaves its result in candidate and
 * atGoal.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends FullCanvas implements Runnable {

    private static long frameTime;
    private static byte[] imageData;
    private static byte[] paletteData2;
    private static byte[][] spriteData;
    private static byte[] buffer;
    private static int[] angleTable;
    private static int[] colorTable;
    private int[] charMap = new int[256];
    private static int[] fontSizes = new int[2];
    private int[] colorPalette = new int[]{38418944, -256, 1380533830, -1};
    public static int moves;
    private static int[] keyMasks;
    public static int gameState;
    public static char[] textBuffer;
    public static int menuIndex;
    public static int menuOffset;
    public static int score;
    public static int level;
    private static byte waypointCount;
    private static int levelWidth;
    private static int levelHeight;
    /**
     * Each polygon holds its type at index 0 and x,y point pairs from index 5 on; renderStep
     * shifts those points left by 4 before projecting them.
     */
    private static short[][] objects;
    /**
     * Two x,y pairs in map units that steerAngle shifts left by 8; it reads waypointCount pairs,
     * so that count must not exceed 2.
     */
    private static short[] waypoints = new short[4];
    private static byte[] heightMap;
    private static byte[] shadeMap;
    /**
     * Uses the same layout as the object being drawn: the type at index 0, and from index 5 on
     * each point's screen column and its depth value, which shrinks as forward distance grows.
     */
    private static int[] edgeBuffer;
    /**
     * A grid of 138 depth rows by 128 columns, indexed (row << 7) + column and cleared to 0 at the
     * start of each render; drawSlice uses each entry as an index into the colour tables.
     */
    private static byte[] cellTypes;
    private static int[] crossings;
    /**
     * Holds each point relative to the polygon's left and top bounds as x,y pairs from index 2;
     * the y values are lowered on every scanline so that the current row sits at zero.
     */
    private static int[] scratchB;
    /**
     * The screen y reached by the previous row in each column; drawSlice compares against it to
     * decide visibility and to place flag poles.
     */
    private static int[] columnBottom;
    private static int[] barColors;
    private static Image backBuffer;
    /**
     * -1 until a render starts and -2 once flushColumns finishes; renderStep must only run while
     * it is 0 or more, because a negative value would make it index objects with a negative
     * number.
     */
    public static int actionMode = -1;
    private static Graphics cachedGraphics;
    private static int savedHeading;
    private static int savedGroundHeight;
    private static int savedX;
    private static int savedY;
    private static int cosHeading;
    private static int sinHeading;
    /**
     * Cell of the single type 6 object, or -1; it is written into cellTypes only after all
     * polygons are filled, so no later polygon can cover it.
     */
    private static int markerIndex;
    private static int groundHeight;
    public static int cursorX;
    public static int cursorY;
    public static int lastTile;
    /**
     * The colour of the pending vertical run in each column, drawn only once the colour changes or
     * flushColumns runs.
     */
    private static int[] columnColor = new int[128];
    /**
     * The top of the pending run in each column; 999 means no run is pending.
     */
    private static int[] columnTop = new int[128];
    private static byte[][] treeShapes;
    private static int[][] curveSets;
    /**
     * After the setup step, each entry holds one sixteenth of the per-channel difference between
     * the two copied colour curves, with colorBaseB as the base, so base plus k steps blends from
     * one curve to the other as k goes from 0 to 16.
     */
    private static int[] colorBaseA;
    private static int[] colorBaseB;
    private static int[] treeColors;
    private static int alertFlag;
    private static int goalX;
    private static int goalY;
    private static int originX;
    private static int originY;
    private static int altitude;
    private static int cursorHeight;
    private static int cellType;
    public static int posX;
    public static int posY;
    private static int facing;
    private static short[] paletteShort = new short[192];
    private static boolean atGoal;
    private static byte candidate;
    private static byte bonusType;
    private static byte boostLevel;
    private static int lastX;
    private static int lastY;

    // Builds the terrain view one step per call and updates the progress percentage.
    public final void renderStep() {
        int step;
        // Step 0 resets the view state, steps 1 to objects.length each fill one polygon, and the
        // later steps set up, draw and flush the terrain.
        if ((step = actionMode) == 0) {
            System.gc();

            cursorHeight = 0;

            // The heading comes from lastTile >> 4, and these two values rotate world offsets into
            // view space in both the projection and drawSlice.
            cosHeading = sinDeg(lastTile >> 4);
            sinHeading = -cosDeg(lastTile >> 4);
            // Elevations in drawSlice are measured relative to this height, so the ground under
            // the cursor sits at the view's reference level.
            groundHeight = heightAt(cursorX, cursorY);

            frameTime = (cursorX * 7) + (cursorY * 12299);

            // 17664 is 128 columns times 138 rows, the whole grid.
            for (int i = 17664; i-- != 0;) {
                cellTypes[i] = 0;
            }

            markerIndex = -1;

            colorBaseA = new int[14];
            colorBaseB = new int[14];

            // boostLevel chooses which pair of curves supplies the near colour (colorBaseB) and
            // the far colour (colorBaseA).
            System.arraycopy(curveSets[boostLevel > 0 ? 0 : 1], 0, colorBaseA, 0, 14);
            System.arraycopy(curveSets[boostLevel > 0 ? 2 : 3], 0, colorBaseB, 0, 14);

            for (int i = 0; i < colorBaseA.length; ++i) {
                // Each channel's difference is shifted so that one sixteenth of it lands back in
                // that channel's position. For example, red values 0xA0 and 0x20 give 0x80 << 16
                // >> 20 << 16, which is a step of 0x08 in red.
                colorBaseA[i] =
                        ( (colorBaseA[i] & 0xFF0000) -
                         (colorBaseB[i] & 0xFF0000) >> 20 << 16) +
                        ( (colorBaseA[i] & 0xFF00) - (colorBaseB[i] & 0xFF00) >> 12 << 8) +
                        ( (colorBaseA[i] & 0xFF) - (colorBaseB[i] & 0xFF) >> 4);
            }
        } else {
            step--;

            if (step < objects.length) {
                int obj = step;

                edgeBuffer[0] = objects[obj][0];

                int edges = objects[obj].length;

                // project the object's points into screen space
                for (int i = 5; i < edges; i += 2) {
                    // Object points are scaled by 16 to match cursor units before being taken
                    // relative to the cursor.
                    int x = (objects[obj][i] << 4) - cursorX;
                    int y = (objects[obj][i + 1] << 4) - cursorY;

                    int px = -x * sinHeading + y * cosHeading >> 8;
                    int py;

                    // The forward distance is offset by 5120, and values at or behind that point
                    // are clamped to 64 so the divisions below never divide by zero or by a
                    // negative number.
                    if ((py = (x * cosHeading + y * sinHeading >> 8) + 5120) <= 0) {
                        py = 64;
                    }

                    // The view's centre column is 64, and the lateral offset is scaled by 77 over
                    // the forward distance, giving a perspective divide.
                    edgeBuffer[i] = 64 + (px >> 16) + px * 77 / py;
                    // This depth value maps to a grid row through isqrt(v * 69) >> 3, the inverse
                    // of drawSlice's row * row * 64 / 69. For example, row 137 matches a value of
                    // about 17408.
                    edgeBuffer[i + 1] = 40632320 / py;
                }

                int lx;
                int rx = lx = edgeBuffer[5];
                int ui;
                int de = ui = edgeBuffer[6];

                edges -= 2;

                // This finds the bounding box of the projected points, with lx and rx as column
                // bounds and ui and de as depth bounds.
                for (int i = 7; i < edges; i += 2) {
                    if (edgeBuffer[i] < lx) {
                        lx = edgeBuffer[i];
                    } else if (edgeBuffer[i] > rx) {
                        rx = edgeBuffer[i];
                    }

                    if (edgeBuffer[i + 1] < ui) {
                        ui = edgeBuffer[i + 1];
                    } else if (edgeBuffer[i + 1] > de) {
                        de = edgeBuffer[i + 1];
                    }
                }

                // A type 6 object only records its top-left cell and is not filled. Type 7 objects
                // are never drawn into the grid.
                if (edgeBuffer[0] == 6) {
                    // The index is built only when the corner column lies within 0 to 127 and the
                    // depth value is below 17664, so it always falls inside cellTypes.
                    if (lx >= 0 && lx < 128 && ui < 17664) {
                        markerIndex = ( (isqrt(ui * 69) >> 3) << 7) + lx;
                    }
                } else if (lx < 128 && ui < 17664 && rx >= 0 && edgeBuffer[0] != 7) {
                    // roughness is passed to nextRandom to jitter both span ends of the listed
                    // types, which gives ragged borders.
                    int roughness = 0;
                    byte value = (byte) edgeBuffer[0];

                    switch (value) {
                    case 9:
                    case 10:
                    case 5:
                    case 4:
                    case 1:
                        roughness = 3;

                        break;

                    case 2:
                        roughness = 2;

                        break;

                    default:
                        break;
                    }

                    if (lx < 0) {
                        lx = 0;
                    }

                    // Clamping de to 17663 keeps the last row at isqrt(17663 * 69) >> 3 = 137, the
                    // grid's final row.
                    if (de >= 17664) {
                        de = 17663;
                    }

                    for (int i = 3; i < edges; i += 2) {
                        scratchB[i - 1] = edgeBuffer[i + 2] - lx;
                        scratchB[i] = edgeBuffer[i + 3] - ui;
                    }

                    int y1 = isqrt(ui * 69) >> 3;
                    int y2 = isqrt(de * 69) >> 3;

                    // scanline fill of the polygon into the cell map
                    for (int y = y1; y <= y2; ++y) {
                        // The amount subtracted grows with the row number, so the running total
                        // follows the squared spacing of the rows rather than an even step.
                        int fade = (y == y1) ? 0 : ( (y - 1) << 7) / 69;
                        int absm = 0;
                        int n = 0;

                        scratchB[3] -= fade;

                        for (int i = 5; i < edges; i += 2) {
                            scratchB[i] -= fade;

                            boolean l1 = scratchB[i - 2] <= 0 && scratchB[i] >= 0;
                            boolean l2 = scratchB[i] <= 0 && scratchB[i - 2] >= 0;

                            // An edge counts only if its stored y values lie on opposite sides of
                            // zero or touch it; horizontal edges are skipped so that py is never
                            // zero.
                            if (! (l1 || l2) || scratchB[i - 2] == scratchB[i]) {
                                continue;
                            }

                            int dx = scratchB[i - 1] - scratchB[i - 3];
                            int dy = scratchB[i - 2];
                            int py = scratchB[i] - scratchB[i - 2];

                            // Halving the numerator term together with py keeps the ratio dx * dy
                            // / py while keeping the product small. The loop stops at a py of ±1,
                            // so the later division always has a nonzero divisor.
                            while ((dx > 1024 || dx < -1024) && (py != -1 && py != 1)) {
                                dx = (dx >> 1);
                                py = (py >> 1);
                            }

                            while ((dy > 1024 || dy < -1024) && (py != -1 && py != 1)) {
                                dy = (dy >> 1);
                                py = (py >> 1);
                            }

                            // A crossing is kept only when the edge direction differs from the
                            // last kept one, so a vertex shared by two edges heading the same way
                            // is counted once.
                            if (n == 0 || (py < 0 && absm > 0) || (absm < 0 && py > 0)) {
                                absm = py;
                                crossings[n++] = scratchB[i - 3] - dx * dy / py;
                            }
                        }

                        if (n == 0) {
                            continue;
                        }

                        // The crossings are taken in ascending order, two at a time, as the left
                        // and right ends of each span. Each chosen entry is decremented, so the
                        // next search, which starts at that value, does not pick it again.
                        int x1 = -99999;

                        for (int i = 0; i < n; i += 2) {
                            int x2 = 99999;

                            for (int ii = 0; ii < n; ++ii) {
                                if (crossings[ii] >= x1 && crossings[ii] < x2) {
                                    x2 = crossings[ii];
                                    --crossings[ii];
                                }
                            }

                            int x3 = 99999;

                            for (int ii = 0; ii < n; ++ii) {
                                if (crossings[ii] >= x2 && crossings[ii] < x3) {
                                    x3 = crossings[ii];
                                    --crossings[ii];
                                }
                            }

                            x1 = x3;
                            x2 += lx - nextRandom(roughness);
                            x3 += lx + nextRandom(roughness);

                            // Spans wholly off screen are dropped and the rest are clamped to
                            // columns 0 to 127.
                            if (x3 < 0 || x2 >= 128) {
                                continue;
                            }

                            if (x2 < 0) {
                                x2 = 0;
                            }

                            if (x3 >= 128) {
                                x3 = 127;
                            }

                            int idx = (y << 7) + x2;

                            for (int ix = x2; ix <= x3; ++ix) {
                                cellTypes[idx++] = value;
                            }
                        }
                    }
                }
            } else {
                int slice;

                // This setup step runs once, right after the last polygon.
                if ((slice = step - objects.length) == 0) {
                    if (markerIndex != -1) {
                        cellTypes[markerIndex] = 6;
                    }

                    Graphics graphics = backBuffer.getGraphics();
                    cachedGraphics = graphics;

                    graphics.setColor(barColors[alertFlag]);
                    // The top 30 pixels are filled with barColors[alertFlag], and the translate
                    // below shifts every terrain draw beneath that band until flushColumns shifts
                    // it back.
                    graphics.fillRect(0, 0, 128, 30);

                    for (int i = 0; i < 128; ++i) {
                        columnBottom[i] = 0;
                        columnTop[i] = 999;
                    }

                    cachedGraphics.translate(0, 30);
                } else if (--slice < 138) {
                    drawSlice(slice);
                } else {
                    flushColumns();
                }
            }
        }

        // Once flushColumns has set actionMode to -2, this block is skipped, so the render stops
        // advancing.
        if (actionMode >= 0) {
            ++actionMode;

            // There are objects.length + 141 steps in all: 1 reset, one per polygon, 1 setup, 138
            // rows and 1 flush.
            int total = objects.length + 141;

            // total is at least 141, so the interval is at least 7 and never zero. For example, 19
            // objects give a total of 160 and an interval of 8, and step 80 sets moves to 50.
            if ( (actionMode % (total / 20)) == 0) {
                moves = actionMode * 100 / total;
            }
        }
    }

    public static void saveState() {
        savedGroundHeight = groundHeight;

        savedX = cursorX;
        savedY = cursorY;

        savedHeading = lastTile;

        // This sets entries 1, 4, 7 and so on up to 190 of paletteShort.
        for (int i = 0; i < 64; i++) {
            paletteShort[i * 3 + 1] = -64;
        }
    }

    // Draws one depth row of the terrain, column by column, with flags and trees.
    private void drawSlice(int row) {
        // Row 0 has depth 0 and is treated as the farthest row at the top of the view, while row
        // 137 gets depth 17408 and a baseY of 68.
        int depth = (row * row << 6) / 69;
        int distance = depth == 0 ? 2539520 : 2539520 / depth;
        // lateral is half the width of this row in world units. The start point is offset by
        // -lateral, and 128 steps of lateral / 64 each end at +lateral.
        int lateral = -(distance * 64 << 6) / ((distance * 1 >> 10) + 4928);
        int worldX = (distance - 320) * cosHeading - lateral * sinHeading + (cursorX << 8);
        int worldY = (distance - 320) * sinHeading + lateral * cosHeading + (cursorY << 8);
        int baseY = depth >> 8;
        int stepX = lateral * sinHeading / 64;
        int stepY = -lateral * cosHeading / 64;
        // Far rows get a small scale, so their elevation shrinks towards zero; row 0 gets a scale
        // of 0 and shows flat ground.
        int scale = 39424 / distance;
        int size = scale * 280 >> 8;
        int fog = baseY * 257 / 69;
        // fogLevel is 0 at row 0 and reaches 256 by row 137, where fog is 253 and the squared
        // remainder of 9 shifts down to 0.
        int fogLevel = 256 - ((256 - fog) * (256 - fog) >> 8);
        // Capping the position one cell plus one unit short of the far edge keeps cell + 1 and
        // cell + levelWidth inside heightMap.
        int maxX = (levelWidth << 8) - 257;
        int maxY = (levelHeight << 8) - 257;
        int column = 0;

        while (column < 128) {
            int mapX;

            if ((mapX = worldX >> 11) < 0) {
                mapX = 0;
            } else if (mapX > maxX) {
                mapX = maxX;
            }

            int mapY;

            if ((mapY = worldY >> 11) < 0) {
                mapY = 0;
            } else if (mapY > maxY) {
                mapY = maxY;
            }

            int cell = (mapY >> 8) * levelWidth + (mapX >> 8);
            // These values are interpolated along x at 16 times map units, and the y blend below
            // raises the scale to 256.
            int top = (heightMap[cell] << 4) + ((heightMap[cell + 1] - heightMap[cell]) * (mapX & 0xff) >> 4);
            int bottom = (heightMap[cell + levelWidth] << 4)
                    + ((heightMap[cell + levelWidth + 1] - heightMap[cell + levelWidth]) * (mapX & 0xff) >> 4);
            int elevation;

            // Clamping the elevation keeps the screen y, baseY - elevation, from going below 60.
            if ((elevation = (((bottom - top) * (mapY & 0xff) >> 4) + (top << 4) - (groundHeight << 8)) * scale >> 15) < baseY - 60) {
                elevation = baseY - 60;
            }

            int type = cellTypes[(row << 7) + column];

            // A row adds colour only when its screen y lies below the previous row's y in that
            // column. columnBottom still takes every row's y at the end of the loop.
            if (row == 0 || baseY - elevation > columnBottom[column]) {
                int shadeTop = shadeMap[cell] + ((shadeMap[cell + 1] - shadeMap[cell]) * (mapX & 0xff) >> 8);
                int shade = shadeTop + ((shadeMap[cell + levelWidth]
                        + ((shadeMap[cell + levelWidth + 1] - shadeMap[cell + levelWidth]) * (mapX & 0xff) >> 8) - shadeTop)
                        * (mapY & 0xff) >> 8) + 7;

                // Type 1 alternates between colours 12 and 13 in stripes set by bit 16 of worldY.
                // Type 8 becomes 10 on a checkerboard wherever the two bit 16 values match.
                if (type == 1) {
                    type = 12 + (worldY >> 16 & 1);
                } else if (type == 8
                        && ((worldY >> 16 & 1) == 0 && (worldX >> 16 & 1) == 0 || (worldY >> 16 & 1) == 1 && (worldX >> 16 & 1) == 1)) {
                    type = 10;
                }

                int color = colorBaseB[type] + colorBaseA[type] * (fogLevel >> 4);

                if (type == 3) {
                    // The high nibbles of each channel's distance to white are added, scaled by
                    // nextRandom(16) >> 2, and the shading multiplier is then fixed at 16.
                    color += ((16777215 - color & ~0xf0f0f) >> 4) * (nextRandom(16) >> 2);
                    shade = 64;
                }

                int shaded;

                if (type != 8 && type != 10) {
                    // The multiplier is 8 + (shade >> 3) on each channel's top nibble. A shade of
                    // 64 gives 16, which leaves those nibbles as they were; a lower shade darkens
                    // the colour. Types 8 and 10 are not shaded.
                    shaded = ((color & 0xf0f0f0) >> 4) * (8 + (shade >> 3));
                } else {
                    shaded = color;
                }

                // A run of the same colour keeps growing only while it is at most 7 pixels long.
                // Otherwise the pending run is drawn down to this row's y and a new run starts
                // there.
                if (shaded == columnColor[column] && columnBottom[column] + 1 - columnTop[column] <= 7) {
                    if (columnBottom[column] + 1 < columnTop[column]) {
                        columnTop[column] = baseY - elevation;
                    }
                } else {
                    if (columnTop[column] < columnBottom[column] + 1) {
                        cachedGraphics.setColor(columnColor[column]);
                        cachedGraphics.drawLine(column, columnTop[column], column, baseY - elevation);
                    }

                    columnColor[column] = shaded;
                    columnTop[column] = baseY - elevation;
                }
            }

            // A flag first closes the column's pending run, so the pole is drawn over the ground
            // already painted.
            if (type == 6) {
                cachedGraphics.setColor(columnColor[column]);
                cachedGraphics.drawLine(column, columnTop[column], column, baseY - elevation);
                columnTop[column] = 999;

                int poleHeight = size * 64 >> 8;
                int poleBase;

                // When this row lies below the previous one, the pole stands halfway between the
                // two.
                if ((poleBase = baseY - elevation) > columnBottom[column]) {
                    poleBase = poleBase + columnBottom[column] >> 1;
                }

                Graphics graphics = cachedGraphics;
                int flagColor = -65536;

                // For example, the minimum height of 8 gives a width of 1 and a flag 2 rows tall,
                // whose rows reach 1 and then 3 pixels right of the pole.
                if (poleHeight < 8) {
                    poleHeight = 8;
                }

                int poleWidth;

                if ((poleWidth = poleHeight / 20) == 0) {
                    poleWidth = 1;
                }

                for (int i = 0; i < poleWidth; i++) {
                    graphics.setColor(1052688 * (((poleWidth - 1 - i << 1) + 1 << 1) / poleWidth + 12));
                    graphics.drawLine(column - (poleWidth >> 1) + i, poleBase, column - (poleWidth >> 1) + i, poleBase - poleHeight);
                }

                if (poleWidth > 1) {
                    graphics.setColor(6710886);
                    graphics.drawLine(column - (poleWidth >> 1) - 1, poleBase, column - (poleWidth >> 1) + poleWidth, poleBase);
                }

                int flagHeight = (poleHeight + 2) / 5;

                graphics.setColor(flagColor);

                for (int i = 0; i < flagHeight; i++) {
                    if (i <= flagHeight >> 1) {
                        graphics.drawLine(column, poleBase - poleHeight + i, column + (i * 5 >> 1) + 1, poleBase - poleHeight + i);
                    } else {
                        graphics.drawLine(column, poleBase - poleHeight + i,
                                column + ((flagHeight - 1 - i) * 5 >> 1) + 1, poleBase - poleHeight + i);
                    }
                }
            } else if ((type == 5 || type == 9) && baseY < 31) {
                int spawn = 0;

                // The chance falls as size grows, about one in size * size / 16 + 12.
                if (nextRandom((size * size << 14 >> 18) + 12) < 1) {
                    spawn = 1;
                }

                if (spawn != 0) {
                    int treeScale = (size * 128 >> 3) * (240 + nextRandom(32)) >> 8;
                    int kind;

                    if (type == 5) {
                        kind = nextRandom(255) >> 7;
                    } else {
                        kind = 2;
                    }

                    // treeColors holds four colours per kind: the trunk pair, then the leaf pair.
                    int trunkFrom = treeColors[kind << 2] & 0xf0f0f0;
                    int trunkTo = treeColors[(kind << 2) + 1] & 0xf0f0f0;
                    int leafFrom = treeColors[(kind << 2) + 2] & 0xf0f0f0;
                    int leafTo = treeColors[(kind << 2) + 3] & 0xf0f0f0;

                    // Each part takes 5 bytes: a part type, then x, y, width and height. Parts are
                    // placed about x = 128 and y = 240 and scaled by treeScale >> 12.
                    for (int part = 0; part < treeShapes[kind].length; part += 5) {
                        byte partType = treeShapes[kind][part];
                        int partX = treeShapes[kind][part + 1] & 0xff;
                        int partY = treeShapes[kind][part + 2] & 0xff;
                        int partW = treeShapes[kind][part + 3] & 0xff;
                        int partH = treeShapes[kind][part + 4] & 0xff;

                        if (partType < 3) {
                            cachedGraphics.setColor(((trunkFrom + ((trunkTo >> 4) - (trunkFrom >> 4)) * (partType * 112 + nextRandom(32) >> 4)
                                    & 0xf0f0f0) >> 4) * (9 + (size >> 5)));
                            cachedGraphics.fillRect(column + ((partX - 128) * treeScale >> 12),
                                    baseY - elevation - ((240 - partY) * treeScale >> 12),
                                    partW * treeScale >> 12, partH * treeScale >> 12);
                        } else {
                            int radius = partW + partH >> 1;
                            int blobLevels;

                            // Small clusters drop to a single blob. With blobLevels at 1, spread
                            // is 0 and blobCount is 1, giving one circle of diameter (radius *
                            // treeScale >> 12) + 1 + size / 80.
                            if ((blobLevels = treeScale * radius * radius >> 21) < 8) {
                                blobLevels = 1;
                            }

                            int blobSize = (radius * treeScale >> 12) / isqrt(blobLevels) + 1 + size / 80;
                            int spread = radius * (blobLevels - 1) / (blobLevels << 1);
                            int blobCount = (blobLevels - 1 << 1) + 1;
                            int centerX = partX + (radius >> 1);
                            int centerY = partY + (radius >> 1);

                            for (int blob = 0; blob < blobCount; blob++) {
                                int rnd = nextRandom(256);
                                // The offset shrinks towards 0 over the loop, so later blobs are
                                // drawn nearer the centre and on top of the outer ones.
                                int offset = spread * (blobCount - 1 - blob) / blobCount;
                                int tri;

                                if ((tri = rnd << 1) > 256) {
                                    tri = 512 - tri;
                                }

                                // tri peaks at 256 when rnd is 128. Outer blobs swing further from
                                // the middle value of 128 than inner ones, which sets their place
                                // on the leaf colour blend.
                                int light = (tri - 128) * (offset + 1) / (spread + 1) + 128;
                                int angle = (rnd * 360 >> 8) + 135;
                                int dx = offset * cosDeg(angle) >> 10;
                                int dy = offset * sinDeg(angle) >> 10;

                                cachedGraphics.setColor(((leafFrom + ((leafTo >> 4) - (leafFrom >> 4)) * (light + dx + centerX >> 5) & 0xf0f0f0)
                                        >> 4) * (9 + (size >> 5)));
                                cachedGraphics.fillArc(column + ((centerX + dx - 128) * treeScale >> 12) - (blobSize >> 1),
                                        baseY - elevation - ((240 - (centerY + dy)) * treeScale >> 12) - (blobSize >> 1),
                                        blobSize, blobSize, 0, 360);
                            }
                        }
                    }
                }
            }

            columnBottom[column] = baseY - elevation;
            column++;
            worldX += stepX;
            worldY += stepY;
        }
    }

    /**
     * This draws every column's pending run, fills the gap from its last y down to 60 with a fixed
     * colour, undoes the 30-pixel translate and sets actionMode to -2.
     */
    private static void flushColumns() {
        for (int i = 0; i < 128; i++) {
            cachedGraphics.setColor(columnColor[i]);
            cachedGraphics.drawLine(i, columnTop[i], i, columnBottom[i]);

            if (columnBottom[i] < 60) {
                cachedGraphics.setColor(3182608);
                cachedGraphics.drawLine(i, columnBottom[i] + 1, i, 60);
            }
        }

        cachedGraphics.translate(0, -30);
        actionMode = -2;
    }

    // Bilinear height lookup in the height map.
    private static int heightAt(int x, int y) {
        int mapX;

        // Inputs carry 3 more fractional bits than the map position, and the low 8 bits of mapX
        // and mapY are the blend fractions. For example, heights 10 and 20 with a fraction of 128
        // give 240 on each row, and the result is 3840 >> 8 = 15.
        if ((mapX = x >> 3) < 0) {
            mapX = 0;
        } else if (mapX > (levelWidth << 8) - 257) {
            mapX = (levelWidth << 8) - 257;
        }

        int mapY;

        if ((mapY = y >> 3) < 0) {
            mapY = 0;
        } else if (mapY > (levelHeight << 8) - 257) {
            mapY = (levelHeight << 8) - 257;
        }

        int cell = (mapY >> 8) * levelWidth + (mapX >> 8);
        int top = (heightMap[cell] << 4) + ((heightMap[cell + 1] - heightMap[cell]) * (mapX & 0xff) >> 4);
        int bottom = (heightMap[cell + levelWidth] << 4)
                + ((heightMap[cell + levelWidth + 1] - heightMap[cell + levelWidth]) * (mapX & 0xff) >> 4);

        return ((bottom - top) * (mapY & 0xff) >> 4) + (top << 4) >> 8;
    }

    // Angle towards the goal, or towards a waypoint that is clearly closer to it.
    private static short steerAngle(int x, int y) {
        int targetX = goalX;
        int targetY = goalY;
        int bestDist = 0;
        // The shortcut distance of 12800 is measured in the same units as the goal and as the
        // shifted waypoints.
        int direct = distanceApprox(targetX - x, targetY - y);

        for (int i = 0; i < waypointCount; i++) {
            int dist;

            // A waypoint qualifies when it is at least 12800 nearer the goal than the start point
            // is. Among qualifying waypoints, the one farthest from the goal wins. For example,
            // with a direct distance of 30000, waypoints at 10000 and 16000 both qualify and 16000
            // is used.
            if ((dist = distanceApprox((waypoints[i << 1] << 8) - goalX, (waypoints[(i << 1) + 1] << 8) - goalY)) < direct - 12800
                    && dist > bestDist) {
                targetX = waypoints[i << 1] << 8;
                targetY = waypoints[(i << 1) + 1] << 8;
                bestDist = dist;
            }
        }

        return (short) angleTo(targetX - x, targetY - y);
    }

    private void chooseMove() {
        // dist is the distance from lastX, lastY to the goal, divided by 256.
        int dist = distanceApprox(goalX - lastX, goalY - lastY) >> 8;

        cellType = findRegionAt(posX, posY);
        bonusType = 0;
        // cellType, bonusType and altitude are set before any move is scored.
        altitude = heightAt(posX, posY) << 1;

        byte best = 0;

        // A cellType of 8 skips scoring and always picks move 16.
        if (cellType != 8) {
            int bestValue = -1000000;

            for (int move = 0; move < 17; ++move) {
                if (move == 1 || move == 3 || move == 5) {
                    continue;
                }

                // candidate holds the move being scored while computeChance and decayVelocity run,
                // and it is set to the winner at the end.
                candidate = (byte)move;

                int target = computeChance(facing);
                int dest = decayVelocity() * target / 100;

                // An overshoot costs half its size and a shortfall costs its full size, and a
                // lower chance costs half its gap to 100. For example, dist 40, chance 90 and
                // velocity 50 give dest 45 and a score of -3 - 5 = -8, while velocity 40 with
                // chance 100 scores 0 and wins.
                int m = (dest > dist ? (dist - dest) >> 1 : dest - dist) - ( (100 - target) >> 1);

                // Once lastX, lastY differs from originX, originY, moves 0 to 3 lose 128 points.
                if ( (lastX != originX || lastY != originY) && move <= 3) {
                    m -= 128;
                }

                if (move == 16) {
                    m -= 24;
                }

                // A strict comparison means a tie keeps the earlier, lower-numbered move.
                if (m <= bestValue) {
                    continue;
                }

                best = (byte)move;
                bestValue = m;
            }
        } else {
            best = 16;
        }

        // Move 16 counts as reaching the goal only when dist is below 8, or below 6 when
        // boostLevel is positive.
        if (best == 16 && dist < (boostLevel > 0 ? 6 : 8)) {
            atGoal = true;
        } else {
            atGoal = false;
        }

        candidate = best;
    }

}
