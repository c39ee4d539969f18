/*
 * Draws parts of a full-screen game canvas laid out for a 128 by 128 pixel screen, and runs a few
 * small integer calculations used by the game. These are a scrollable statistics table with scroll
 * bars, a needle-and-arc dial, a bounce simulation that yields a distance, a percentage formula,
 * and a point-in-polygon lookup on map regions. Almost all inputs are static fields that must be
 * filled before these methods run. Speeds, heights and scroll positions use 8.8 fixed point, so a
 * shift right by 8 gives whole units.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends FullCanvas implements Runnable {
  public static final int[] labelIds = new int[76];
  public static final byte[] carConfig;
  public static final byte[] accelX = new byte[2];
  private static long startTime;
  private static long lastTime;
  private int[] headerWords = {38418944, -256, 1380533830, -1};
  private static byte[] imageData;
  private static int contentWidth;
  private static int contentHeight;
  private static int maxHeight;
  private static int layoutDone;
  private static Image[] iconImages;
  private static byte[] dialOffsets;

  public static byte currentTab;
  /**
   * Each row belongs to one tab: element 0 is a mode, element 1 is the data count n, and the data
   * entries start at element 2.
   */
  public static int[][] levelTable;
  public static byte currentIndex;

  public static String buildString;

  public static int actionFlags;
  public static int cameraAngle;
  public static int fontId;
  public static int gameState;
  public static int scrollOffset;
  /**
   * Indexed by a table entry minus one, so the entries in levelTable are 1-based.
   */
  public static byte[] ammoCounts;
  /**
   * Rows of 5 bytes: byte 0 of a row is the bounce factor out of 256, and byte 3 divides the
   * upward acceleration after a bounce.
   */
  private static byte[] decayTable;
  private static byte[][] spriteData;
  private static int[] angleTable;
  private static int[] offsetTable;
  private static int mapOffsetX;
  private static int mapOffsetY;
  private static int maxX;
  private static int maxY;
  /**
   * Per region: id at 0, bounding box at 1 to 4, then x,y vertex pairs from index 5.
   */
  private static short[][] objects;
  private static Image backBuffer;
  private static Graphics cachedGraphics;
  private static int angle;
  private static int lastAngle;
  private static int centerAngle;
  private static int dialScale;
  private static int velY;
  private static int acceleration;
  private static int groundType;
  private static int cellType;
  /**
   * 8.8 fixed point, like scrollY: the table body shifts by scrollX >> 8 pixels.
   */
  private static int scrollX;
  private static int scrollY;
  private static int maxWidth;
  private static String[] labelTexts;
  /**
   * Rows of 22 ints: slots 0 to 17 hold per-cell values, 18 to 20 hold totals, and 21 holds the
   * signed difference shown beside slot 20.
   */
  private static int[] cellTable;
  /**
   * The low 7 bits pick a cellTable row; the high bit marks a row that may show a trend instead of
   * values.
   */
  private static byte[] columnIndexes;
  private static byte candidate;
  private static byte bonusType;
  private static byte boostLevel;

  /**
   * Draws the table for currentTab. The left column holds row labels, the header line holds cell
   * numbers, and the body shows one cellTable row per columnIndexes entry. scrollOffset serves as
   * the row height throughout.
   */
  private void drawStatsPanel(Graphics g) {
    if (labelTexts == null) {
      return;
    }
    int offsetX = 0;
    int offsetY = 0;
    g.setClip(0, 0, 128, 128);
    // Modes 2 and 4 switch the subtitle from label 11 to label 12 and allow trend rows.
    int flag = (levelTable[currentTab][0] == 2 || levelTable[currentTab][0] == 4) ? 1 : 0;
    // True only for tabs 2 and up; tabs 0 and 1 show just the last listed row.
    boolean allRows = (3 >> currentTab & 1) == 0;
    int n = levelTable[currentTab][1];
    // How many (n+1)-sized groups follow the two header ints. This decides which label set the
    // left column uses and which rows hold the trend inputs.
    int n_col_copies = (levelTable[currentTab].length - 2) / (n + 1);
    // Cell count including total columns. For n below 9 it is n data cells plus one total. For n
    // of 9 it is 9 data cells plus two totals at cells 9 and 10. Any larger n gives 21 cells: data
    // at 0 to 8 and 10 to 18, totals at 9, 19 and 20.
    int n_col_cells = n < 9 ? n + 1 : n == 9 ? 11 : 21;
    int cellWidth = textWidth(fontId, "00") + 4;
    int totalWidth = textWidth(fontId, labelTexts[3]) + 4;
    int signWidth = textWidth(fontId, "+/-") + 2;
    fillRectColor(g, 2, 6 - scrollOffset, 124, 103 + scrollOffset + 2, 26);
    fillRectColor(g, 4, 10, 120, 99, 27);
    drawText(g, getString(158), 64, 10 - scrollOffset + 1, 17, -1);
    int maxL = textWidth(fontId, labelTexts[0]);
    int titleX = 65;
    // A title wider than 118 pixels is clipped to a 118-pixel band and moved by half its overflow
    // minus computeBonus(118, maxL).
    if (maxL > 118) {
      titleX = 65 + ((maxL - 118 >> 1) - computeBonus(118, maxL));
      g.setClip(5, 14, 118, scrollOffset);
    }
    drawText(g, labelTexts[0], titleX, 14, 17, -1);
    if (maxL > 118) {
      g.setClip(0, 0, 128, 128);
    }
    int lineY = 14 + scrollOffset;
    drawText(g, labelTexts[flag != 0 ? 12 : 11], 64, lineY, 17, -1);
    int rowY = lineY + scrollOffset;
    int headerY = rowY + scrollOffset;
    int labelWidth = max(textWidth(fontId, labelTexts[1]), textWidth(fontId, labelTexts[7]));
    for (int i = 15; i < 15 + n_col_copies; ++i) {
      labelWidth = max(labelWidth, textWidth(fontId, labelTexts[i]));
    }
    int tableTop = headerY;
    g.setColor(-14966273);
    g.fillRect(6, headerY, maxWidth + labelWidth + 4, scrollOffset);
    drawText(g, labelTexts[5], 8, headerY, 20, -1);
    // Labels below the header are clipped to the visible height, then moved up by the vertical
    // scroll.
    g.setClip(8, headerY + scrollOffset + 2, labelWidth, maxHeight);
    headerY += scrollOffset + 2 - (scrollY >> 8);
    drawText(g, labelTexts[13], 8, headerY, 20, -1);
    headerY += scrollOffset;
    if (n_col_copies > 1) {
      for (int i = 0; i < 2; ++i) {
        drawText(g, labelTexts[i + 15], 8, headerY, 20, -1);
        headerY += scrollOffset;
      }
      drawText(g, labelTexts[7], 8, headerY, 20, -1);
      headerY += scrollOffset;
      drawText(g, labelTexts[17], 8, headerY, 20, -1);
      headerY += scrollOffset;
      drawText(g, labelTexts[1], 8, headerY, 20, -1);
      headerY += scrollOffset;
      drawText(g, labelTexts[8], 8, headerY, 20, -1);
    } else {
      if (allRows) {
        drawText(g, labelTexts[15], 8, headerY, 20, -1);
        headerY += scrollOffset;
      }
      drawText(g, labelTexts[1], 8, headerY, 20, -1);
    }
    g.setClip(0, 0, 128, 128);
    g.setColor(-14966273);
    // Two offset lines form the divider between the label column and the scrolled cells.
    g.drawLine(labelWidth + 8 + 1, tableTop + scrollOffset + 2, labelWidth + 8 + 1, tableTop + scrollOffset + 2 + maxHeight);
    g.drawLine(labelWidth + 8 + 2, tableTop + scrollOffset + 4, labelWidth + 8 + 2, tableTop + scrollOffset + 4 + maxHeight);
    int clipX = labelWidth + 8 + 2;
    int clipY = tableTop + scrollOffset + 2;
    // Cells start just right of the labels, minus the horizontal scroll in pixels.
    int cellX = 8 + (labelWidth + 2 - (scrollX >> 8));
    int dataIndex = 0;
    int trendUp = 0;
    int trendDown = 0;
    int cell = 0;
    // cell counts every column while dataIndex counts only data columns, so total columns do not
    // use up levelTable entries.
    while (cell < n_col_cells) {
      int cellY = tableTop;
      int isTotal = 0;
      String label = "";
      if (n < 9) {
        if (cell == n_col_cells - 1) {
          isTotal = 1;
          label = labelTexts[4];
        }
      } else if (cell == 9) {
        isTotal = 1;
        String totalLabel;
        if (levelTable[currentTab][2] == 1) {
          totalLabel = labelTexts[3];
        } else {
          totalLabel = labelTexts[2];
        }
        label = totalLabel;
      } else if (cell == 10 && n == 9) {
        isTotal = 1;
        label = labelTexts[4];
      } else if (cell == 19) {
        isTotal = 1;
        label = labelTexts[2];
      } else if (cell == 20) {
        isTotal = 1;
        label = labelTexts[4];
      }
      g.setClip(clipX + 1, 0, maxWidth - 1, 128);
      if (isTotal != 0) {
        drawText(g, label, cellX + (totalWidth >> 1), cellY, 17, -1);
        int valueIndex = dataIndex;
        // Reference comparison works because label is always one of these same array elements, and
        // it chooses total slot 18, 19 or 20.
        if (label == labelTexts[3]) {
          valueIndex = 18;
        } else if (label == labelTexts[2]) {
          valueIndex = 19;
        } else if (label == labelTexts[4]) {
          drawText(g, "+/-", cellX + totalWidth + (signWidth >> 1), cellY, 17, -1);
          valueIndex = 20;
        }
        cellY += scrollOffset + 2 - (scrollY >> 8);
        g.setClip(clipX + 1, clipY, maxWidth - 1, maxHeight);
        drawText(g, new StringBuffer().append("").append(cellTable[valueIndex]).toString(), cellX + (totalWidth >> 1), cellY, 17, -1);
        int valueY = cellY + scrollOffset;
        for (int k = 0; k < columnIndexes.length; ++k) {
          if (allRows || k == columnIndexes.length - 1) {
            drawText(g, new StringBuffer().append("").append(cellTable[22 * (columnIndexes[k] & 127) + valueIndex]).toString(), cellX + (totalWidth >> 1), valueY, 17, -1);
            // Only slot 20 has a difference column. A zero difference shows label 14, and a
            // positive one gets a leading plus.
            if (valueIndex == 20) {
              String diff = new StringBuffer().append("").append(cellTable[22 * (columnIndexes[k] & 127) + valueIndex + 1]).toString();
              if (cellTable[22 * (columnIndexes[k] & 127) + valueIndex + 1] == 0) {
                diff = labelTexts[14];
              } else if (cellTable[22 * (columnIndexes[k] & 127) + valueIndex + 1] > 0) {
                diff = new StringBuffer().append("+").append(diff).toString();
              }
              drawText(g, diff, cellX + totalWidth + (signWidth >> 1), valueY, 17, -1);
            }
            valueY += scrollOffset;
          }
        }
        cellX += totalWidth;
        cell = cell + 1;
      } else {
        int entry = levelTable[currentTab][dataIndex + 2];
        drawText(g, new StringBuffer().append("").append(entry).toString(), cellX + (cellWidth >> 1), cellY, 17, -1);
        // Marks the cell at currentIndex with frame labelIds[37].
        if (dataIndex == currentIndex) {
          drawFrame(g, labelIds[37], 0, cellX + (cellWidth >> 1), cellY + (scrollOffset >> 1) + 1, 3);
        }
        cellY += scrollOffset + 2 - (scrollY >> 8);
        g.setClip(clipX + 1, clipY, maxWidth - 1, maxHeight);
        drawText(g, new StringBuffer().append("").append(ammoCounts[entry - 1]).toString(), cellX + (cellWidth >> 1), cellY, 17, -1);
        int valueY = cellY + scrollOffset;
        // The two rows just past the group count are compared cell by cell. trendUp and trendDown
        // run as opposite tallies across all data cells drawn so far, even cells whose values stay
        // hidden.
        if (cellTable[22 * (n_col_copies + 2) + dataIndex] < cellTable[22 * (n_col_copies + 3) + dataIndex]) {
          ++trendUp;
          --trendDown;
        } else if (cellTable[22 * (n_col_copies + 2) + dataIndex] > cellTable[22 * (n_col_copies + 3) + dataIndex]) {
          --trendUp;
          ++trendDown;
        }
        // Cells after currentIndex show only their number and ammo count, with no row values.
        if (dataIndex <= currentIndex) {
          for (int k = 0; k < columnIndexes.length; ++k) {
            if (allRows || k == columnIndexes.length - 1) {
              // A trend shows only when the mode allows it, the row is flagged, and layoutDone is
              // positive. Zero shows label 6, a value above 9 in size shows "++" or blanks, and
              // other values show "+n" or blanks, so negative trends appear blank.
              if (flag != 0 && (columnIndexes[k] & 128) != 0 && layoutDone > 0) {
                int trend = (columnIndexes[k] & 127) == n_col_copies + 2 ? trendUp : trendDown;
                if (trend == 0) {
                  drawText(g, labelTexts[6], cellX + (cellWidth >> 1), valueY, 17, -1);
                } else if (abs(trend) > 9) {
                  drawText(g, trend > 0 ? "++" : "  ", cellX + (cellWidth >> 1), valueY, 17, -1);
                } else {
                  String sign = trend > 0 ? new StringBuffer().append("+").append(trend).toString() : "  ";
                  drawText(g, sign, cellX + (cellWidth >> 1), valueY, 17, -1);
                }
              } else {
                drawText(g, new StringBuffer().append("").append(cellTable[22 * (columnIndexes[k] & 127) + dataIndex]).toString(), cellX + (cellWidth >> 1), valueY, 17, -1);
              }
              valueY += scrollOffset;
            }
          }
        }
        cellX += cellWidth;
        dataIndex = dataIndex + 1;
        cell = cell + 1;
      }
    }
    int barY = clipY;
    g.setClip(0, 0, 128, 128);
    // Scroll bars appear only when content exceeds the viewport. This also keeps total greater
    // than length, which drawScrollBar divides by.
    if (contentHeight > maxHeight) {
      drawScrollBar(g, labelWidth + 8 + maxWidth + 4 + 1, barY, maxHeight, scrollY >> 8, contentHeight, false);
    }
    if (contentWidth > maxWidth) {
      drawScrollBar(g, labelWidth + 8 + 2, barY + maxHeight + 4, maxWidth, scrollX >> 8, contentWidth, true);
    }
  }

  /**
   * The thumb length is proportional to length/total, with a minimum of 2. For example, length 60,
   * total 120 and position 30 give track 56, thumb 28 and offset 30*28/60 = 14, drawn 2 pixels
   * into a 5-pixel trough. Callers must pass total greater than length.
   */
  public static void drawScrollBar(Graphics g, int x, int y, int length, int position, int total, boolean horizontal) {
    int track = length - 4;
    int thumb = track * length / total;
    if (thumb < 2) {
      thumb = 2;
    }
    int thumbOffset = position * (track - thumb) / (total - length);
    if (horizontal) {
      g.setColor(100);
      g.fillRect(x, y, length, 5);
      g.setColor(2714525);
      g.fillRect(x + thumbOffset + 2, y + 1, thumb, 3);
    } else {
      g.setColor(100);
      g.fillRect(x, y, 5, length);
      g.setColor(6270180);
      g.fillRect(x + 1, y + thumbOffset + 2, 3, thumb);
    }
  }

  /**
   * For values of 256 and above, string 332 shows the whole part (512 gives 2); mode 8 always uses
   * the other branch. Otherwise string 333 shows value*3 >> 8, so 128 gives 1.
   */
  public final String formatValue(int value, int mode) {
    String text;
    if (value >= 256 && mode != 8) {
      text = getString(332);
      text = replacePlaceholder(4, text, String.valueOf(value >> 8));
    } else {
      text = getString(333);
      text = replacePlaceholder(4, text, String.valueOf(value * 3 >> 8));
    }
    return text;
  }

  /**
   * Draws the dial background, an optional state icon, a tick at lastAngle, and a filled arc from
   * 0 to angle. Both angles are scaled so that centerAngle+32 maps to dialScale+24 degrees.
   */
  private static void drawDial(Graphics g, int x, int y) {
    dialScale = 180 * centerAngle >> 8;
    int height = iconImages[0].getHeight();
    g.drawImage(iconImages[0], x - 27, y - (height >> 1), 20);
    int iconIndex = 1;
    // cellType 25 picks icon 1, 47 picks icon 2, and anything else picks icon 3. dialOffsets holds
    // an x,y pair per icon.
    if (cellType != 25) {
      if (cellType == 47) {
        iconIndex = 2;
      } else {
        iconIndex = 3;
      }
    }
    if (candidate != 16 && gameState == 3) {
      g.drawImage(iconImages[iconIndex], x - 27 + dialOffsets[iconIndex - 1 << 1], y - (height >> 1) + dialOffsets[(iconIndex - 1 << 1) + 1], 20);
    }
    int left = x - 29;
    int top = y - ((height >> 1) + 2);
    int dialHeight = height + 1;
    int curAngle = angle;
    int prevAngle = lastAngle;
    // angles past the end of the scale are mirrored back onto it
    if (curAngle > centerAngle + 32) {
      // With centerAngle 64 the limit is 96, so an angle of 110 becomes 82. With dialScale 45 that
      // sweeps 82*69/96 = 58 degrees.
      curAngle = (centerAngle + 32 << 1) - curAngle;
    }
    int sweep = curAngle * (dialScale + 24) / (centerAngle + 32);
    if (prevAngle > centerAngle + 32) {
      prevAngle = (centerAngle + 32 << 1) - prevAngle;
    }
    int markerAngle = prevAngle * (dialScale + 24) / (centerAngle + 32);
    // groups of five: color, angle, x offset of first line, x offset of second line, inset
    int[] angles = new int[]{15876884, markerAngle, 0, 1, 12};
    for (int k = 0; k < angles.length / 5; ++k) {
      int deg = angles[k * 5 + 1];
      g.setColor(angles[k * 5]);
      // The tick length goes from 80 at 0 degrees down to 32 at 180 degrees, so ticks shorten
      // around the dial.
      int span = 80 - (deg < 0 ? -deg : deg > 180 ? 360 - deg : deg) * 48 / 180;
      int sin = sinDeg(deg);
      int cos = cosDeg(deg);
      int x1 = 27 - (((sin * (256 - angles[k * 5 + 4])) * 27) >> 18) + 1;
      int y1 = (dialHeight >> 1) + (((cos * (256 - angles[k * 5 + 4])) * ((dialHeight >> 1) - 2)) >> 18) + 1;
      int x2 = 27 - (((sin * (256 - span + angles[k * 5 + 4])) * 27) >> 18) + 1;
      int y2 = (dialHeight >> 1) + (((cos * (256 - span + angles[k * 5 + 4])) * ((dialHeight >> 1) - 2)) >> 18) + 1;
      // Each line is drawn twice, one pixel apart, to make it two pixels thick.
      g.drawLine(left + x1 + angles[k * 5 + 2], top + y1, left + x2 + angles[k * 5 + 2], top + y2);
      g.drawLine(left + x1 + angles[k * 5 + 3], top + y1, left + x2 + angles[k * 5 + 3], top + y2);
    }
    // fill the swept arc one degree at a time
    g.setColor(15876884);
    // Steps toward sweep in whichever direction its sign gives; a sweep of zero draws nothing.
    int step = sweep < 0 ? -1 : 1;
    for (int deg = 0; deg != sweep; deg += step) {
      int span = 80 - (deg < 0 ? -deg : deg > 180 ? 360 - deg : deg) * 48 / 180;
      int sin = sinDeg(deg);
      int cos = cosDeg(deg);
      int x1 = 27 - ((sin * 244 * 27) >> 18) + 1;
      int y1 = (dialHeight >> 1) + ((cos * 244 * ((dialHeight >> 1) - 2)) >> 18) + 1;
      int x2 = 27 - (((sin * (256 - span + 12)) * 27) >> 18) + 1;
      int y2 = (dialHeight >> 1) + (((cos * (256 - span + 12)) * ((dialHeight >> 1) - 2)) >> 18) + 1;
      g.drawLine(left + x1, top + y1, left + x2, top + y2);
      g.drawLine(left + x1 + 1, top + y1, left + x2 + 1, top + y2);
    }
  }

  // Steps the motion until it comes to rest and returns the distance, rounded to a multiple of 5.
  private int decayVelocity() {
    int height = 0;
    int distance = 0;
    // Ground type 8 uses decayTable row 8, and every other type uses row 1.
    int row = groundType == 8 ? 8 : 1;
    // The loop starts from the velY and acceleration values present after computeForces(false)
    // runs.
    computeForces(false);
    // Runs while the speed is above 16.0 in 8.8 fixed point or the object is still in the air.
    // Each step applies a gravity of 5.0 to the vertical acceleration.
    while (velY > 4096 || height > 0) {
      distance += velY >> 8;
      acceleration -= 1280;
      if ((height += acceleration >> 8) < 0) {
        int bounce = decayTable[row * 5] & 0xFF;
        // A positive boostLevel lowers the bounce factor by 16 out of 256, but never to 16 or
        // below.
        if (boostLevel > 0 && bounce > 16) {
          bounce -= 16;
        }
        height = 0;
        velY = velY * bounce >> 8;
        // On landing, the vertical motion flips upward, divided by byte 3 of the row. In the air,
        // speed only loses 6/256 each step.
        acceleration = -(acceleration >> 8) / decayTable[row * 5 + 3] << 8;
      } else {
        velY = velY * 250 >> 8;
      }
    }
    // Adding 2 before dividing rounds to the nearest 5: 23 becomes 25 and 22 becomes 20.
    return ((distance >> 8) + 2) / 5 * 5;
  }

  /**
   * The base grows with candidate: 0 to 4 give 11 to 15, and 5 to 13 give 28 to 52 in steps of 3.
   * Candidates 14 and 15 give 60 and 70, and any other value gives 5.
   */
  private static int computeChance(int percent) {
    int base;
    if (candidate <= 4) {
      base = 10 + (candidate + 1);
    } else if (candidate <= 13) {
      base = 25 + (candidate + 1 - 5) * 3;
    } else if (candidate == 14) {
      base = 60;
    } else if (candidate == 15) {
      base = 70;
    } else {
      base = 5;
    }
    if (bonusType != 0) {
      // Any bonus halves the gap to 100, so 28 becomes 64.
      base = 100 - ((100 - base) >> 1);
    }
    int factor = 256 + carConfig[2] * 6 + (carConfig[3] << 1)
        + accelX[1] * 3;
    int scaled = base * factor >> 8;
    if (bonusType == 4) {
      return 100;
    }
    // Blends percent with the scaled base, weighted by percent itself. With percent 50 and scaled
    // 28 this gives (2500 + 392)/100 = 28, and percent 100 always gives 100.
    return (percent * percent + (100 - percent) * (scaled * scaled) / 100) / 100;
  }

  // Returns -2 outside the map bounds, otherwise the id of the topmost polygon containing the point, or 0.
  private int findRegionAt(int x, int y) {
    // Map bounds are checked on coordinates shifted right by 4.
    int tileX = x >> 4;
    int tileY = y >> 4;
    if (!(tileX >= (mapOffsetX << 4) && tileY >= (mapOffsetY << 4) && tileX < (maxX << 4) && tileY < (maxY << 4))) {
      return -2;
    }
    int i6 = x >> 4;
    int i7 = y >> 4;
    // Goes from the last region to the first, so later entries win where regions overlap.
    for (int k = objects.length - 1; k >= 0; --k) {
      if (((i6 >= objects[k][1]) && (i7 >= objects[k][2]) && (i6 <= objects[k][3]) && (i7 <= objects[k][4])) || (objects[k][1] == objects[k][2])) {
        // Vertex pairs are read only as listed: the last vertex is never joined back to the first.
        int n_pixels = objects[k].length - 2;
        // Vertex y values are doubled and shifted by half a unit, so no vertex lies exactly on the
        // test row. That keeps the product test below from ever being zero.
        int y_last = (objects[k][6] - i7 << 1) - 1;
        int inside = 0;
        // even-odd test: count edges crossed by a ray from the point
        for (int point = 5; point < n_pixels; point += 2) {
          int y_next = (objects[k][point + 3] - i7 << 1) - 1;
          if (y_last * y_next < 0) {
            if (y_last > 0) {
              // The cross-multiplied intersection x, measured from the point, is positive when the
              // edge crosses to the right of the point. The else branch runs the same test with
              // the endpoints swapped.
              if (((((objects[k][point] - i6 << 1) - 1) * (y_last - y_next)) - (y_last * (objects[k][point] - objects[k][point + 2] << 1))) > 0) {
                inside = (inside == 0) ? 1 : 0;
              }
            } else {
              if (((((objects[k][point + 2] - i6 << 1) - 1) * (y_next - y_last)) - (y_next * (objects[k][point + 2] - objects[k][point] << 1))) > 0) {
                inside = (inside == 0) ? 1 : 0;
              }
            }
          }
          y_last = y_next;
        }
        if (inside != 0) {
          return objects[k][0];
        }
      }
    }
    return 0;
  }
}
