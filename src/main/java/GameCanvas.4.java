/*
 * Loads a level from two data chunks, one holding outline polygons and colour pairs and one
 * holding a packed height grid, then derives per-cell shading, a map scale and fresh player and AI
 * state. renderMap later rasterises those polygons into a 90x30 cell grid and draws it one pixel
 * per cell into bannerImage, so loadLevel must run first; it sets objects, scale and the map
 * bounds. clearLevel drops the level arrays. All state is static and shared.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends FullCanvas implements Runnable {
	private static long frameTime;
	private static byte[] imageData;
	private static byte[] buffer;
	private static Class resourceClass;
	private static int[] colorTable;
	private static short[] rotations;
	public static int activeCount;
	public static int moves;
	private static int[] keyMasks;
	public static byte[] paletteData;
	public static int cameraAngle;
	public static char[] charBuffer;
	public static int fontId;
	public static int clipBottom;
	private static int[] chunkIndex;
	private static byte paletteCount;
	private static int levelWidth;
	private static int levelHeight;
	private static int mapOffsetX;
	private static int mapOffsetY;
	private static int maxX;
	private static int maxY;
	private static int scale;
	/**
	 * Each entry holds the type in slot 0, the bounding box min x, min y, max x, max y in slots 1
	 * to 4, the start point in slots 5 and 6, and then x,y pairs; the last pair repeats the start.
	 */
	private static short[][] objects;
	private static short[] colorPairs = new short[4];
	private static byte[] heightMap;
	private static byte[] lightMap;
	private static int[] edgeBuffer;
	private static byte[] cellTypes;
	private static int[] crossings;
	private static int[] scratchB;
	private static Image bannerImage;
	public static int lastTile;
	private static int alertFlag;
	private static int goalX;
	private static int goalY;
	private static int homeX;
	private static int homeY;
	private static int cellType;
	public static int posX;
	public static int posY;
	private static int facing;
	public static short currentTile;
	public static byte currentTab;
	public static int[][] levelTable;
	private static short brightness;
	private static byte[] aiParams;
	private static byte boostLevel;
	private static byte baseSpeed;
	private static int lastX;
	private static int lastY;
	public static byte currentIndex;
	private static byte collided;
	public final void loadLevel(boolean reset) {
		int level = levelTable[currentTab][2 + currentIndex] - 1;
		loadPackage(level < 9 ? 0 : 5);
		byte[] data = readChunk(chunkIndex[level << 1]);
		int pos = 0;
		int dataLength = data.length;
		// The last byte is the object count. Polygon records follow the 8-byte bounds header, and
		// colour pairs fill the gap between the last record and that byte.
		objects = new short[data[dataLength - 1]][];
		int maxObjLen = 0;
		paletteCount = 0;
		// map bounds, stored as little-endian 16-bit values
		pos++;
		int left = data[0] & 0xff; pos++;
		mapOffsetX = left + ((data[1] & 0xff) << 8);
		pos++;
		int top = data[2] & 0xff; pos++;
		mapOffsetY = top + ((data[3] & 0xff) << 8);
		pos++;
		int right = data[4] & 0xff; pos++;
		maxX = right + ((data[5] & 0xff) << 8);
		pos++;
		int bottom = data[6] & 0xff; pos++;
		maxY = bottom + ((data[7] & 0xff) << 8);
		for (int obj = 0; obj < objects.length; obj++) {
			// A length byte n gives 7+2n slots. For n=3 that is 13 slots: the start point, two
			// read points in slots 7 to 10, and the closing copy in 11 and 12.
			objects[obj] = new short[7 + ((data[pos++] & 0xff) << 1)];
			if (objects[obj].length > maxObjLen)
				maxObjLen = objects[obj].length;
			objects[obj][0] = (short) (data[pos++] & 0xff);
			for (int k = 5; k < 7; k++)
				objects[obj][k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) << 4);
			// 136 marks an absolute point, anything else packs two 4-bit deltas
			for (int k = 7; k < objects[obj].length - 2; k += 2) {
				int code;
				if ((code = data[pos++] & 0xff) == 136) {
					objects[obj][k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) << 4);
					objects[obj][k + 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) << 4);
				} else {
					// Each nibble minus 8 is a step of -8 to 7 raw units. Code 0x9A moves x by +16
					// and y by +32 after scaling, and nibble 8 means no move.
					objects[obj][k] = (short) (objects[obj][k - 2] + ((code >> 4) - 8 << 4));
					objects[obj][k + 1] = (short) (objects[obj][k - 1] + ((code & 0xf) - 8 << 4));
				}
			}
			// Copying the start point closes the polygon, so renderMap's edge walk ends back at
			// the first point.
			objects[obj][objects[obj].length - 2] = objects[obj][5];
			objects[obj][objects[obj].length - 1] = objects[obj][6];
			if (objects[obj][0] == 7) {
				// Home and goal are scaled by a further 16 on top of the polygon coordinates.
				homeX = objects[obj][5] << 4;
				homeY = objects[obj][6] << 4;
			} else if (objects[obj][0] == 6) {
				goalX = objects[obj][5] << 4;
				goalY = objects[obj][6] << 4;
			}
		}
		byte[] cellData;
		levelWidth = (cellData = readChunk(chunkIndex[(level << 1) + 1]))[0];
		levelHeight = cellData[1];
		heightMap = new byte[levelWidth * levelHeight];
		lightMap = new byte[levelWidth * levelHeight];
		int cell = 0;
		for (int row = 0; row < levelHeight; row++) {
			int col = 0;
			while (col < levelWidth) {
				// Even cells use the low nibble and odd cells the high one, so nibble 0 gives -94
				// and nibble 15 gives 93.
				heightMap[cell] = (byte) ((((cell & 1) == 0 ? cellData[(cell >> 1) + 2] & 0xf : (cellData[(cell >> 1) + 2] & 0xf0) >> 4) * 25 >> 1) - 94);
				col++;
				cell++;
			}
		}
		int sum = 0;
		for (int k = 0; k < heightMap.length; k++)
			sum += heightMap[k];
		// The bias moves the average height to 96, and the cap at 96 below flattens every cell
		// above the average.
		int bias = 96 - sum / heightMap.length;
		int[] weights = new int[9];
		for (int w = 0; w < 9; w++)
			weights[w] = cosDeg(atan2Approx(w / 3 - 1, 1 - w % 3) >> 4);
		// shade each inner cell from its 3x3 height neighbourhood
		int idx = 0;
		for (int row = 0; row < levelHeight; row++) {
			int col = 0;
			while (col < levelWidth) {
				if (row != 0 && col != 0 && row != levelHeight - 1 && col != levelWidth - 1) {
					int shade = -heightMap[idx];
					for (int n = 0; n < 9; n++) {
						int h;
						if ((h = heightMap[idx + (n % 3 - 1) + (n / 3 - 1) * levelWidth] + bias) > 96) h = 96;
						shade += weights[n] * h;
					}
					lightMap[idx] = (byte) (32 + (shade >> 12));
					if (lightMap[idx] < 0) lightMap[idx] = 0; else if (lightMap[idx] > 64) lightMap[idx] = 64;
					// This curve keeps 0 and 64 fixed and brightens mid values; for example, 32
					// becomes 64-1024/64 = 48.
					lightMap[idx] = (byte) (64 - (64 - lightMap[idx]) * (64 - lightMap[idx]) / 64);
				} else {
					// Border cells lack a full 3x3 neighbourhood, so they get the neutral value.
					// This also keeps idx±levelWidth inside the array.
					lightMap[idx] = 32;
				}
				col++;
				idx++;
			}
		}
		// Size comes from the longest record before smoothing: four ints per point plus 7.
		edgeBuffer = new int[7 + (maxObjLen - 7 >> 1 << 2)];
		while (pos != dataLength - 1) {
			// Pairs of little-endian 16-bit values are read until pos reaches the count byte.
			colorPairs[paletteCount << 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			colorPairs[(paletteCount << 1) + 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			paletteCount++;
		}
		// bounding box of each object into slots 1..4
		for (int obj = 0; obj < objects.length; obj++) {
			// smoothCurve replaces the array, so the box below is taken from its output.
			objects[obj] = smoothCurve(objects[obj]);
			int end = objects[obj].length - 2;
			objects[obj][1] = objects[obj][3] = objects[obj][5];
			objects[obj][2] = objects[obj][4] = objects[obj][6];
			for (int k = 7; k < end; k += 2) {
				if (objects[obj][k] < objects[obj][1]) objects[obj][1] = objects[obj][k];
				else if (objects[obj][k] > objects[obj][3]) objects[obj][3] = objects[obj][k];
				if (objects[obj][k + 1] < objects[obj][2]) objects[obj][2] = objects[obj][k + 1];
				else if (objects[obj][k + 1] > objects[obj][4]) objects[obj][4] = objects[obj][k + 1];
			}
		}
		// Fits the map to the 90x30 grid, keeping 8 fraction bits. A map 900 wide and under a
		// third as tall gets scale 25, so the view is 900*25>>8 = 87 cells wide.
		if ((maxX - mapOffsetX) * 30 > (maxY - mapOffsetY) * 90) scale = 23040 / (maxX - mapOffsetX);
		else scale = 7680 / (maxY - mapOffsetY);
		lastX = homeX;
		lastY = homeY;
		baseSpeed = 100;
		collided = 0;
		posX = lastX;
		posY = lastY;
		facing = baseSpeed;
		brightness = currentTile = nearestPoint(posX, posY);
		lastTile = currentTile;
		chooseMove();
		aiParams[0] = (byte) (nextRandom(16) + 1);
		aiParams[1] = (byte) nextRandom(90);
		// The boost counter moves one step toward zero per load. When it reaches zero, it is
		// reseeded from nextRandom(8)-16, except for tabs 0 and 5, whose bits are set in 33.
		if (boostLevel > 0) boostLevel--;
		else if (boostLevel < 0) boostLevel++;
		if (boostLevel == 0 && ((33 >> currentTab) & 1) == 0) boostLevel = (byte) (nextRandom(8) - 16);
		if (boostLevel > 0 && aiParams[0] < 12) aiParams[0] += nextRandom(4);
		if (currentTab == 0) {
			aiParams[0] = 1;
			aiParams[1] = 90;
		}
		alertFlag = boostLevel <= 0 ? 0 : 1;
		cellType = findRegionAt(lastX, lastY);
		// The package is only needed while the chunks are read.
		unloadPackage(level < 9 ? 0 : 5);
	}
	/**
	 * Drops the level arrays. edgeBuffer is cleared only when objects was set.
	 */
	public static void clearLevel() {
		if (objects != null) {
			for (int obj = 0; obj < objects.length; obj++) {
				if (objects[obj] != null) objects[obj] = null;
			}
			objects = null;
			edgeBuffer = null;
		}
		heightMap = null;
		lightMap = null;
	}
	public static void renderMap() {
		Object placeholder = null;
		int viewW = (maxX - mapOffsetX) * scale >> 8;
		int viewH = (maxY - mapOffsetY) * scale >> 8;
		int originX = mapOffsetX << 4; int originY = mapOffsetY << 4;
		// 2700 is the 90x30 grid cleared to type 0.
		for (int k = 0; k < 2700; k++) cellTypes[k] = 0;
		// rasterise each object's polygon into the 90x30 cell grid
		for (int obj = 0; obj < objects.length; obj++) {
			int x1 = (objects[obj][1] - originX) * scale >> 12;
			int y1 = (objects[obj][2] - originY) * scale >> 12;
			int x2 = (objects[obj][3] - originX) * scale >> 12;
			int y2 = (objects[obj][4] - originY) * scale >> 12;
			if (objects[obj][0] == 6) {
				// A goal object marks just the cell at its box's top-left corner, without
				// clamping.
				cellTypes[y1 * 90 + x1] = 6;
			} else if (x1 < 90 && y1 < 30 && x2 >= 0 && y2 >= 0) {
				if (x1 < 0) x1 = 0; if (y1 < 0) y1 = 0;
				if (x2 >= 90) x2 = 89; if (y2 >= 30) y2 = 29;
				int n = objects[obj].length - 2;
				for (int p = 3; p < n; p += 2) {
					// Points go into doubled grid units relative to the box corner, x minus 1 and
					// y plus 1, with the first point at scratchB[2] and [3].
					scratchB[p - 1] = (((objects[obj][p + 2] - originX) * scale >> 12) - x1 << 1) - 1;
					scratchB[p] = (((objects[obj][p + 3] - originY) * scale >> 12) - y1 << 1) + 1;
				}
				for (int row = y1; row <= y2; row++) {
					int minX = 999;
					int count = 0;
					// Each row lowers every y by 2, one cell, so the current scanline sits at y 0.
					// An edge crosses it where two consecutive y values have opposite signs.
					scratchB[3] -= 2;
					// collect the edge crossings of this scanline
					for (int p = 5; p < n; p += 2) {
						scratchB[p] -= 2;
						int cx;
						if (scratchB[p - 2] * scratchB[p] < 0 && (scratchB[p - 3] > 0 || scratchB[p - 1] > 0)) {
							// Interpolates the x where the edge meets y 0; only crossings right of
							// the box's left side count.
							if ((cx = scratchB[p - 3] - (scratchB[p - 1] - scratchB[p - 3]) * scratchB[p - 2] / (scratchB[p] - scratchB[p - 2])) > 0) {
								crossings[count] = cx;
								count++;
								if (cx < minX) minX = cx;
							}
						}
					}
					if (count != 0) {
						int total = count;
						for (int col = x1; col <= x2; col++) {
							int startMin = minX; int startCol = col;
							// an odd number of crossings ahead means the cell is inside
							if ((count & 1) == 1) {
								// One cell spans 2 doubled units, so filling steps minX down by 2
								// per cell until the next crossing is passed.
								while (minX >= 0 && col <= x2) {
									cellTypes[row * 90 + col] = (byte) objects[obj][0];
									col++; minX -= 2;
								}
							}
							// Jumps to the next crossing. The loop below then finds the nearest
							// crossing still ahead and reduces count for those passed, which flips
							// the odd/even state.
							col += minX + 1 >> 1;
							if (count == 1) col = x2;
							else {
								minX = 999;
								for (int c2 = 0; c2 < total; c2++) {
									int d;
									if ((d = crossings[c2] - (col + 1 - x1 << 1)) > 0) {
										if (d < minX) minX = d;
									} else if (d <= 0 && d >= startMin + (startCol - col - 1 << 1)) {
										count--;
									}
								}
							}
						}
					}
				}
			}
		}
		// draw the grid row by row, merging runs of equal colour into one line
		Graphics graphics = bannerImage.getGraphics();
		int py = 0;
		int cellIdx = 0;
		while (py < viewH) {
			int spare = 0;
			int floorColor = 5609813;
			int lastColor = -1;
			int runLength = 0;
			int px = 0;
			while (px < viewW) {
				int rgb = 0;
				int pick = -1;
				// The neighbour cellIdx-91 is one row up and one column left; the py and px guards
				// keep it in range.
				switch (cellTypes[cellIdx]) {
				case 0:
					pick = 2254387;
					if (py > 0 && px > 0 && cellTypes[cellIdx - 91] == 5) pick = 1592100;
					break;
				case 1:
					pick = floorColor;
					break;
				case 2:
					pick = 16777198;
					if (py != 0 && px != 0 && cellTypes[cellIdx - 91] == 2) break;
					pick = 14277067;
					break;
				case 3:
					int c3;
					if (nextRandom(8) == 6) {
						int rnd = nextRandom(256);
						c3 = (41 + (rnd * 87 >> 8) << 16) | (137 + (rnd * 55 >> 8) << 8) | 255;
					} else c3 = 2722303;
					// Clearing the low two bits of each channel makes *3>>2 exact per channel, so
					// each channel becomes three quarters of its value.
					if (py > 0 && px > 0 && cellTypes[cellIdx - 91] != 3) c3 = (c3 & 16579836) * 3 >> 2;
					rgb = c3; pick = -1;
					break;
				case 4:
					if (nextRandom(4) == 3) pick = 8947848 + 1118481 * (nextRandom(256) >> 3 & 3);
					else pick = 13421772;
					break;
				case 5:
					rgb = 1127185;
					break;
				case 6:
					pick = 0;
					break;
				case 8:
					pick = 5622869;
					break;
				case 9:
					rgb = 3359795;
					break;
				case 10:
					pick = 5605427;
					break;
				}
				// pick -1 means rgb was set directly. Types with no case, such as 7, stay 0.
				if (pick != -1) rgb = pick;
				// Equal colours in a row are merged and drawn as one line when the colour changes;
				// the flush after the loop draws the final run.
				if (rgb != lastColor) {
					if (runLength != 0) {
						graphics.setColor(lastColor);
						graphics.drawLine(px - runLength, py, px - 1, py);
					}
					lastColor = rgb;
					runLength = 1;
				} else runLength++;
				px++; cellIdx++;
			}
			graphics.setColor(lastColor);
			graphics.drawLine(px - runLength, py, px - 1, py);
			// Progress from 10 to 100, updated every fourth row. With viewH 30, row 28 gives
			// 10+28*90/29 = 96.
			if ((py & 3) == 0) moves = 10 + py * 90 / (viewH - 1);
			// Skips the rest of the 90-wide grid row when the view is narrower.
			py++; cellIdx += 90 - viewW;
		}
	}
}
