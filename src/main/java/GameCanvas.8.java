/*
 * Draws one full frame of the playing screen from shared static state, in layer order: the top
 * band and back buffer, the aiming dots, wind-blown particles, an overhead map with goal and
 * player, the projected ball with its ground shadow, HUD text, the wind indicator, the status bar
 * and the overlays. Nearly all inputs are static fields that other code fills in, so drawScene
 * only reads them. The exceptions are the particle array and the HUD offsets, which it changes on
 * every call. Each section sets its own clip and resets it to the full 128x128 screen before the
 * next section runs.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends FullCanvas implements Runnable {
   private static long frameTime;
   private static byte[] imageData;
   private static byte[][] spriteData;
   private static int[] angleTable;
   private static int[] colorTable;
   /**
    * The char literal sizes this table at 256 entries.
    */
   private int[] charMap = new int['Ā'];
   private static int[] fontSizes = new int[2];
   private static long startTime;
   private int[] colorPalette = new int[]{38418944, -256, 1380533830, -1};
   public static int runMode;
   public static int actionFlags;
   public static String buildString;
   private static int titleOffsetX;
   private static int titleOffsetY;
   private static int hudOffsetX;
   private static int hudOffsetY;
   public static int cameraAngle;
   public static byte currentLevel = -1;
   public static int fontId;
   public static int frameCounter2;
   public static int tapCount;
   public static int animPhase;
   public static int gameState;
   public static int pendingLeftAction;
   public static int leftSoftKeyId;
   public static byte[] ammoCounts;
   private static int mapOffsetX;
   private static int mapOffsetY;
   private static int maxX;
   private static int maxY;
   private static int scale;
   public static int scrollOffset;
   private static int[] barColors;
   private static Image backBuffer;
   private static Image bannerImage;
   private static Graphics cachedGraphics;
   private static int cameraHeading;
   private static int horizonY;
   private static int cameraX;
   private static int cameraY;
   private static int[] iconIds;
   private static int[] menuLayout;
   private static int barBase;
   private static int barMax;
   private static int alertFlag;
   private static int goalX;
   private static int goalY;
   private static int altitude;
   private static int cellType;
   public static int posX;
   public static int posY;
   /**
    * Holds 64 particles as triples of shorts: horizontal offset, height and depth. A particle
    * counts as alive only while both its height and its depth are positive.
    */
   private static short[] paletteShort = new short[192];
   private static Image[] iconImages;
   public static byte currentTab;
   public static String[] labelStrings;
   private static int animStep;
   public static int ammoLeft;
   public static int[][] levelTable;
   public static int[][] colorMap;
   private static boolean atGoal;
   private static short brightness;
   private static byte candidate;
   private static byte bonusType;
   private static byte[] aiParams;
   private static byte boostLevel;
   private static byte baseSpeed;
   public static byte currentIndex;
   public static final short[] hitCounts;

   /**
    * Every projection below uses the same pattern: a fixed-point offset divided by depth plus
    * 5120. That keeps the aiming dots, the particles and the ball on one perspective.
    */
   public final void drawScene(Graphics graphics) {
      this.setFont(graphics, fontId);
      boolean statsMode = gameState == 6;
      // Stats mode and run modes 5 and 8 suppress every overlay. The back buffer and the ball are
      // still drawn.
      boolean hideHud = statsMode || runMode == 5 || runMode == 8;
      graphics.setColor(10070698);
      graphics.fillRect(0, 0, 128, 37);
      // The back buffer fills everything under the 37-pixel band, so it must be drawn before any
      // overlay or it would hide them.
      graphics.drawImage(backBuffer, 0, 37, 20);

      // aiming line in the 3D view
      if((gameState == 0 || gameState == 1) && !hideHud) {
         // Example: if decayVelocity returns 50, then reach is 100/5 = 20.
         int reach = (decayVelocity() << 1) / 5;

         for(int step = 0; step < 8; ++step) {
            int dist = reach;
            if(step > 0) {
               dist = 0;
               if(reach > 8) {
                  // Step 0 marks the full reach. Steps 1 to 7 are spaced reach/8 apart and shifted
                  // by frameCounter2 so the dots crawl forward. With reach 20 the spacing is 2, so
                  // step 7 lands at 12 or 13. At reach 8 or less, every dot after step 0 sits at
                  // distance 0.
                  dist = (reach >> 3) * (step - 1) + frameCounter2 % (reach >> 3);
               }
            }

            // Rotates the aim offset into camera space using the aim angle relative to the camera
            // heading. Dividing by depth then gives the screen column and the ground row.
            int side = dist * sinDeg(brightness - cameraHeading >> 4);
            int depth = dist * cosDeg(brightness - cameraHeading >> 4) + 5120;
            int screenX = (side >> 16) + side * 77 / depth + 64;
            int baseY = 67 + 158720 / depth;
            // The terrain height is sampled at the world point the dot lies over, so the dot
            // follows the ground instead of a flat plane.
            int height = heightAt(cameraX + (dist * sinDeg(brightness >> 4) >> 2), cameraY - (dist * cosDeg(brightness >> 4) >> 2));
            int perspective = 630784 / depth;
            int screenY = baseY - ((height - horizonY) * perspective >> 7);
            // The first dot is drawn as a two-pixel-wide post whose height scales with
            // perspective. Every later dot is a two-pixel tick.
            if(step == 0) {
               graphics.setColor(10066176);
               graphics.drawLine(screenX, screenY, screenX, screenY - (perspective * 30 >> 8) - 4);
               graphics.setColor(13421568);
               graphics.drawLine(screenX + 1, screenY, screenX + 1, screenY - (perspective * 30 >> 8) - 4);
            } else {
               graphics.setColor(-65536);
               graphics.drawLine(screenX, screenY, screenX, screenY - 1);
            }
         }
      }

      // falling particles drifting with the wind
      if(boostLevel > 0 && !hideHud) {
         // The wind vector is rotated into camera space the same way as the aim, using the
         // strength in aiParams[0] and the direction in aiParams[1].
         int windX = aiParams[0] * sinDeg((aiParams[1] << 2) - (cameraHeading >> 4)) >> 10;
         int windZ = -(aiParams[0] * cosDeg((aiParams[1] << 2) - (cameraHeading >> 4))) >> 10;
         graphics.setColor(12186357);
         this.setClipRect(graphics, 0, 18, 128, 91);

         for(int k = 0; k < 192; k += 3) {
            // A live particle drifts by half the wind and falls faster when the wind is stronger.
            // A dead one respawns with a new random offset and a random depth of at least 1.
            if(paletteShort[k + 1] > 0 && paletteShort[k + 2] > 0) {
               paletteShort[k] += windX >> 1;
               paletteShort[k + 1] -= 16 + (aiParams[0] >> 2);
               paletteShort[k + 2] += windZ >> 1;
            } else {
               paletteShort[k] = (short)(nextRandom(384) - 192);
               // A particle whose height is exactly -64 respawns anywhere from nextRandom(256).
               // All others restart near the top, at 240 plus up to 15.
               paletteShort[k + 1] = (short)(paletteShort[k + 1] == -64?nextRandom(256):240 + nextRandom(16));
               paletteShort[k + 2] = (short)(nextRandom(nextRandom(512) + 1) + 1);
            }

            if(paletteShort[k + 1] > 0 && paletteShort[k + 2] > 0) {
               // Example: at depth 32 the size is 65536/512 + 16 = 144. The horizontal offset is
               // then scaled by 144*128/4096, which is 4.5 pixels per unit.
               int size = 65536 / (256 + (paletteShort[k + 2] << 3)) + 16;
               int dropX = 64 + (paletteShort[k] * size << 7 >> 12);
               int dropY = 48 + (size * 91 >> 8) - (paletteShort[k + 1] * size * 91 >> 14);
               graphics.drawLine(dropX, dropY, dropX + (windX * size << 7 >> 14), dropY + (size * 91 >> 11));
               // Setting the height to 0 kills a particle that has left the screen on the side the
               // wind is pushing toward. It respawns on the next frame.
               if(dropX < 0 && windX < 0 || dropX > 128 && windX > 0) {
                  paletteShort[k + 1] = 0;
               }
            }
         }

         this.setClipRect(graphics, 0, 0, 128, 128);
      }

      // minimap
      if(!hideHud) {
         // scale has 8 fractional bits. The map offsets shift by 8 while positions shift by 16, so
         // positions carry 8 more fractional bits than the offsets.
         int mapWidth = (maxX - mapOffsetX) * scale >> 8;
         int mapHeight = (maxY - mapOffsetY) * scale >> 8;
         int originX = mapOffsetX * scale >> 8;
         int originY = mapOffsetY * scale >> 8;
         // Addition binds tighter than the shift, so this is (138 - mapWidth) >> 1. For a map 100
         // pixels wide, mapLeft is 19.
         int mapLeft = 10 + (128 - mapWidth) >> 1;
         this.setClipRect(graphics, mapLeft, 2 + (30 - mapHeight >> 1), mapWidth, mapHeight);
         graphics.drawImage(bannerImage, mapLeft, 2 + (30 - mapHeight >> 1), 20);
         int goalScreenX = (goalX * scale >> 16) - originX + 3 + (mapLeft - 2);
         int goalScreenY = (goalY * scale >> 16) - originY + 2 + (30 - mapHeight >> 1);
         drawFrame(graphics, iconIds[5], 0, goalScreenX - 3, goalScreenY - 6, 20);
         int playerX = (posX * scale >> 16) - originX + 2 + (mapLeft - 2);
         int playerY = (posY * scale >> 16) - originY + 2 + (30 - mapHeight >> 1);
         if(gameState == 0 || gameState == 1) {
            // The minimap aim line uses the same decayVelocity value as the 3D aiming dots, so
            // both show the same reach.
            int aimLength = (decayVelocity() * scale >> 7) / 5;
            int aimX = playerX + (aimLength * sinDeg(brightness >> 4) >> 10);
            int aimY = playerY - (aimLength * cosDeg(brightness >> 4) >> 10);
            graphics.setColor(16711680);
            graphics.drawLine(playerX, playerY, aimX, aimY);
            graphics.setColor(16776960);
            graphics.drawLine(aimX, aimY, aimX, aimY);
            graphics.drawArc(aimX - 3, aimY - 3, 6, 6, 0, 360);
         }

         int ground = heightAt(posX, posY);
         // Skips the player marker at the goal, for cellType -2, and for cellType 3 when the ball
         // rests on the ground. altitude is stored at twice the height scale, which is why it is
         // halved before the comparison.
         if(cellType != -2 && (cellType != 3 || altitude >> 1 != ground) && (posX != goalX || posY != goalY)) {
            graphics.setColor(4473924);
            graphics.drawLine(playerX - 1, playerY - 1, playerX, playerY - 1);
            graphics.drawLine(playerX - 2, playerY, playerX + 1, playerY);
            graphics.drawLine(playerX - 1, playerY + 1, playerX, playerY + 1);
            // A grey cross marks the ground position. The coloured marker is raised above it by
            // the height over the ground, scaled through scale.
            int markerY = playerY - ((altitude - (ground << 1)) * scale >> 14);
            // Once currentLevel is set, the colour always comes from colorMap row 0. Row 0 is also
            // used when currentTab itself is 12.
            byte tab = currentLevel != -1 ? (byte) 12 : currentTab;
            drawMarker(graphics, menuLayout[colorMap[tab == 12 ? (byte) 0 : tab][0]], playerX, markerY);
         }

         this.setClipRect(graphics, 0, 0, 128, 128);
         int frameX = mapLeft;
         // The frame's top edge sits two pixels above the clip used for the map image, which
         // starts at 2 + (30 - mapHeight) / 2.
         int frameY = 30 - mapHeight >> 1;
         graphics.setColor(10070698);
         graphics.drawRect(frameX - 2, frameY, mapWidth + 3, mapHeight + 3);
         graphics.setColor(7833736);
         graphics.drawLine(frameX - 1, frameY + 1, frameX + mapWidth, frameY + 1);
         graphics.drawLine(frameX - 1, frameY + 1, frameX - 1, frameY + mapHeight + 1);
         graphics.setColor(12307660);
         graphics.drawLine(frameX - 1, frameY + mapHeight + 2, frameX + mapWidth, frameY + mapHeight + 2);
         graphics.drawLine(frameX + mapWidth, frameY + 2, frameX + mapWidth, frameY + mapHeight + 2);
      }

      // ball in the 3D view
      this.setClipRect(graphics, 2, 35, 128, 91);
      // The ball is hidden at the goal, in state 8, and in states 11 and 12 while cellType is 3.
      if((posX != goalX || posY != goalY) && gameState != 8 && (cellType != 3 || gameState != 11 && gameState != 12)) {
         int dx = posX - cameraX;
         int dy = posY - cameraY;
         // The ball shrinks with its distance from the camera, as given by isqrt. When that
         // distance exceeds 9880, the division yields 0 and the ball is skipped.
         int size = 15000 / (isqrt(dx * dx + dy * dy) + 5120);
         if(size > 0) {
            int sin = sinDeg(cameraHeading >> 4);
            int negCos = -cosDeg(cameraHeading >> 4);
            int depth = (dx * sin + dy * negCos >> 8) + 5120;
            int lateral = -dx * negCos + dy * sin >> 8;
            // A point at or behind the camera would give a zero or negative divisor. Depth is
            // forced to 64 instead so the divisions below stay positive.
            if(depth <= 0) {
               depth = 64;
            }

            int screenX = 64 + (lateral >> 16) + lateral * 77 / depth;
            int baseY = 67 + 158720 / depth;
            int perspective = 630784 / depth;
            int ground = heightAt(posX, posY);
            // The lift is the ball's height above the terrain in heightAt units. bonusType 4
            // multiplies it by four.
            int lift = (altitude >> 1) - ground;
            if(bonusType == 4) {
               lift = (altitude << 1) - (ground << 2);
            }

            graphics.setColor(0);
            // The black square at ground level is drawn first so that the raised ball square
            // covers it where the two overlap.
            graphics.fillRect(screenX - (size >> 1), baseY - ((ground - horizonY) * perspective >> 7), size, size - 1);

            byte tab = currentLevel != -1 ? (byte) 12 : currentTab;
            int colorIndex = colorMap[tab == 12 ? (byte) 0 : tab][0];
            graphics.setColor(menuLayout[colorIndex]);
            graphics.fillRect(screenX - (size >> 1), baseY - ((ground + lift - horizonY) * perspective >> 7) - 1, size, size);
            graphics.setColor(menuLayout[colorIndex + 5]);
            // Corner pixels use the colour five entries after the ball colour. A size-2 ball gets
            // two diagonal pixels. For even sizes, the (size + 1 & 1) term pulls the right-hand
            // corners one pixel inward.
            if(size == 2) {
               graphics.drawRect(screenX, baseY - ((ground + lift - horizonY) * perspective >> 7) - 1, 0, 0);
               graphics.drawRect(screenX - 1, baseY - ((ground + lift - horizonY) * perspective >> 7), 0, 0);
            } else if(size > 2) {
               graphics.drawRect(screenX - (size >> 1), baseY - ((ground + lift - horizonY) * perspective >> 7) - 1, 0, 0);
               graphics.drawRect(screenX + (size >> 1) - (size + 1 & 1), baseY - ((ground + lift - horizonY) * perspective >> 7) - 1, 0, 0);
               graphics.drawRect(screenX - (size >> 1), baseY - ((ground + lift - horizonY) * perspective >> 7) - 2 + size, 0, 0);
               graphics.drawRect(screenX + (size >> 1) - (size + 1 & 1), baseY - ((ground + lift - horizonY) * perspective >> 7) - 2 + size, 0, 0);
            }
         }
      }

      this.setClipRect(graphics, 0, 0, 128, 128);
      if(!hideHud) {
         // Halving on every frame makes any offset set elsewhere slide back toward 0. An
         // arithmetic shift leaves -1 at -1.
         titleOffsetX >>= 1;
         titleOffsetY >>= 1;
         String distanceText = this.formatValue(distanceApprox(goalX - posX, goalY - posY), cellType);
         if(gameState != 4 && gameState != 1 && gameState != 2 && gameState != 3) {
            if(posX != goalX || posY != goalY) {
               // levelTable stores the ammo slot for each index as a 1-based number. It is turned
               // into a 0-based index into ammoCounts and shown again 1-based in the title.
               int ammoIndex = levelTable[currentTab][2 + currentIndex] - 1;
               String title = replaceTag(this.getString(336), String.valueOf(ammoIndex + 1));
               String prefix = "";
               // When ammoLeft is negative, the hit count for the current index, plus one, is put
               // in front of the count.
               if(ammoLeft < 0) {
                  prefix = String.valueOf(hitCounts[currentIndex] + 1);
               }

               String detail = prefix + "(" + ammoCounts[ammoIndex] + ") " + distanceText;
               int titleWidth = textWidth(fontId, title);
               int detailWidth = textWidth(fontId, detail);
               int width = titleWidth > detailWidth ? titleWidth : detailWidth;
               drawText(graphics, title, 2 + titleOffsetX + (width - titleWidth >> 1), titleOffsetY + 48 - scrollOffset, 20, -1);
               drawText(graphics, detail, 2 + titleOffsetX + (width - detailWidth >> 1), titleOffsetY + 48 + 1 - scrollOffset + scrollOffset, 20, -1);
            }
         } else {
            drawText(graphics, distanceText, 2, 48, 20, -1);
         }
      }

      if(!hideHud && (gameState == 0 || gameState == 1 || gameState == 2 || gameState == 3)) {
         graphics.setColor(2114);
         graphics.fillRect(0, 114, 128, 8);
         // wind indicator
         if(cellType != 8 && aiParams[0] != 0) {
            hudOffsetX >>= 1;
            hudOffsetY >>= 1;
            // Example: a wind strength of 8 gives (80 >> 4) + 3 = 8 as the shown number. Measuring
            // the width of "00" has no effect on the drawing.
            String windText = replaceTag(this.getString(337), String.valueOf((aiParams[0] * 10 >> 4) + 3));
            textWidth(fontId, "00");
            drawText(graphics, windText, 114 + hudOffsetX, 59 + hudOffsetY, 17, -1);
            graphics.setColor(barColors[alertFlag]);
            graphics.fillRect(106 + hudOffsetX, 38 + hudOffsetY, 16, 16);
            graphics.setColor(16777215);
            graphics.drawRect(106 + hudOffsetX, 38 + hudOffsetY, 16, 16);
            graphics.setClip(107 + hudOffsetX, 39 + hudOffsetY, 15, 15);
            int windAngle = (aiParams[1] << 2) - (cameraHeading >> 4);
            int dirX = sinDeg(windAngle) >> 2;
            int dirY = cosDeg(windAngle) >> 2;
            // The flow phase runs from -128 to 127 and advances with tapCount, faster in stronger
            // wind. That makes the five arrows scroll across the 16-pixel box.
            int flow = (tapCount * 3 * aiParams[0] << 1 & 0xff) - 128;
            graphics.setColor(-16777216);

            // Rows -2 to 2 are 256 units apart along the wind direction. Each row draws two lines
            // from its tip, which together form an arrowhead.
            for(int row = -2; row < 3; ++row) {
               int arrowX = dirX * ((row << 8) + flow) >> 8;
               int arrowY = (dirY * ((row << 8) + flow) >> 8) + 512;
               int tipY = 20 - (arrowY * 24 >> 10);
               int tipX = 8 + ((16 + (tipY + 4 << 4) / 24) * arrowX >> 10);
               graphics.drawLine(tipX + 106 + hudOffsetX, tipY + 38 + hudOffsetY,
                       114 + ((16 + (tipY + 4 << 4) / 24) * (arrowX - dirX - dirY) >> 10) + hudOffsetX,
                       58 - (24 * (arrowY - dirY + dirX) >> 10) + hudOffsetY);
               graphics.drawLine(tipX + 106 + hudOffsetX, tipY + 38 + hudOffsetY,
                       114 + ((16 + (tipY + 4 << 4) / 24) * (arrowX - dirX + dirY) >> 10) + hudOffsetX,
                       58 - (24 * (arrowY - dirY - dirX) >> 10) + hudOffsetY);
            }

            // setClip is called directly here, so the full clip is restored by hand before the
            // status bar.
            graphics.setClip(0, 0, 128, 128);
         }

         if(!hideHud) {
            byte current = candidate;
            String status;
            // Candidates 0 to 4 show their number plus one, giving 1 to 5. Candidates 5 to 13 are
            // renumbered 1 to 9 under a second label. 14 and 15 have fixed labels, and anything
            // above uses label 343.
            if(current <= 4) {
               status = replaceTag(this.getString(339), String.valueOf(candidate + 1));
            } else if(current <= 13) {
               status = replaceTag(this.getString(340), String.valueOf(candidate + 1 - 5));
            } else if(current == 14) {
               status = this.getString(341);
            } else if(current == 15) {
               status = this.getString(342);
            } else {
               status = this.getString(343);
            }

            String suffix = null;
            if(bonusType == 2) {
               suffix = "Bu";
            } else if(bonusType == 1) {
               suffix = "Pu";
            } else if(bonusType == 4) {
               suffix = "C";
            } else if(bonusType == 3) {
               suffix = "B";
            }

            if(suffix != null) {
               status = status + " (" + suffix + ")";
            }

            int velocity = decayVelocity();
            String valueText;
            // For candidate 16 on cellType 8, the shown value is tripled, after being quartered
            // when atGoal is set. Example: 40 becomes 10 at the goal, shown as 30.
            if(current == 16 && cellType == 8) {
               if(atGoal) {
                  velocity >>= 2;
               }

               valueText = replaceTag(this.getString(333), String.valueOf(velocity * 3));
            } else {
               valueText = replaceTag(this.getString(332), String.valueOf(velocity));
            }

            drawText(graphics, status + " " + valueText, 4, 117, 6, -1);
            textWidth(fontId, valueText);
            // Values from computeChance above 100 are shown as 100%.
            int chance = this.computeChance(baseSpeed);
            drawText(graphics, (chance > 100 ? 100 : chance) + "%", 124, 117, 10, -1);
         }

         boolean showDial = gameState == 1 || gameState == 2 || gameState == 3;
         if(showDial) {
            drawDial(graphics, barBase, barMax);
         }
      }

      if(!hideHud && labelStrings != null) {
         // The menu's x position moves in steps of 230/16 per animStep, and its height grows four
         // pixels for each step of scrollOffset.
         paintMenu(graphics, 4 + (230 * animStep >> 4), 66, 120, (scrollOffset << 2) + 4, labelStrings);
      }

      if(statsMode) {
         this.drawStatsPanel(graphics);
      }

      // Stats mode and state 8 replace the soft-key arrows with paintContent. Otherwise, a value
      // of -2 in either soft-key field shows that side's arrow.
      if(statsMode || gameState == 8) {
         this.paintContent(graphics);
      } else {
         if(pendingLeftAction == -2) {
            drawArrowButton(graphics, true);
         }

         if(leftSoftKeyId == -2) {
            drawArrowButton(graphics, false);
         }

      }
   }

   /**
    * Draws three rows at y 126, 125 and 124, with widths 0, 2 and 4 around the offset. That makes
    * a small triangle that is widest at the top, at x 4 or x 123.
    */
   private static void drawArrowButton(Graphics graphics, boolean leftSide) {
       graphics.setColor(0x842);
       int offset = leftSide ? 4 : 123;
       for (int i = 0; i < 3; i++) {
           int y = 0x7e - i;
           int width = i << 1;
           graphics.drawLine(offset - i, y, (offset - i) + width, y);
       }
   }

   /**
    * Draws a grey ring around a 2x2 centre in the given colour.
    */
   private static void drawMarker(Graphics graphics, int color, int x, int y) {
       graphics.setColor(0x888888);
       graphics.drawLine(x - 1, y - 1, x, y - 1);
       graphics.drawLine(x - 2, y, x - 2, y + 1);
       graphics.drawLine(x + 1, y, x + 1, y + 1);
       graphics.drawLine(x - 1, y + 2, x, y + 2);
       graphics.setColor(color);
       graphics.drawLine(x - 1, y, x, y);
       graphics.drawLine(x - 1, y + 1, x, y + 1);
   }

    /**
     * Scales the span from low to high, inclusive, by an animPhase ramp out of 300. It returns 0
     * when high is not above low, and never returns a negative value.
     */
    public static int computeBonus(int low, int high) {
        int bonus = 0;
        if (high > low) {
            int total = (high - low) + 1;
            int phase = animPhase;
            // animPhase below 750 gives 0. From 750 to 1049 the value ramps up, and from 1050 to
            // 3299 it holds at 300. From 3300 the value is taken from abs(animPhase - 3600), and
            // at 3600 or above animPhase itself is reset to 0.
            if (animPhase >= 750) {
                if (phase < 1050) {
                    phase = animPhase - 750;
                } else if (phase < 3300) {
                    phase = 300;
                } else if (phase < 3600) {
                    phase = abs(animPhase - 3600);
                } else {
                    phase = 0;
                    animPhase = 0;
                }
            } else {
                phase = 0;
            }
            // Example: low 10 and high 19 give a total of 10. At animPhase 900 the phase is 150,
            // so the bonus is 5. At 2000 the bonus is the full 10.
            bonus = (total * phase) / 300;
        }
        return bonus < 0 ? 0 : bonus;
    }
}
