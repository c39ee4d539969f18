/*
 * Simulates a ball's flight, bounce and roll in fixed-point integer arithmetic, and supplies
 * sound, vibration and text-drawing helpers for a Nokia full-screen canvas. computeForces turns
 * the candidate, bonusType, savedVelocity, facing and a random spread into starting horizontal
 * velocities and vertical speed. stepPhysics then advances those values one frame per call against
 * terrain heights and region codes until the ball stops. All shot state is held in shared static
 * fields, so computeForces must run before the first stepPhysics call of a shot. Angles go through
 * degree-based sine and cosine scaled by 1024, and text drawing expands two ligature characters
 * into overlapping letter pairs.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas base class: ball physics, sound, vibration and text drawing helpers.
public abstract class GameCanvas extends FullCanvas implements Runnable {

    private static long frameTime;
    private static byte[] imageData;
    private static byte[] paletteData2;
    private static byte[][] spriteData;
    private static int[] angleTable;
    private static int[] colorTable;
    
    private int[] charMap = new int[256];
    
    private int[] alphaTable = new int[256];
    /**
     * Fonts indexed by currentFont; charWidth and drawText read the entry for the given or current
     * index.
     */
    private static Font[] fonts = new Font[2];
    /**
     * drawText passes the current font's entry to Graphics.setColor, so each value is used as an
     * RGB colour.
     */
    private static int[] fontSizes = new int[2];
    /**
     * Shared index into fonts and fontSizes; while it is -1 those lookups throw, so a font index
     * must be set before any text is drawn.
     */
    private static int currentFont = -1;
    /**
     * vibrate stores the time the vibration ends here, or 0 after stopping it.
     */
    private static long startTime;
    private int[] colorPalette = { 0x024A3A00, 0xFFFFFF00, 0x52494646, 0xFFFFFFFF };
    private int[] moveDeltas = { 1, 5 };
    /**
     * Three playback slots; soundIds holds the sound index loaded into each slot so stopSound can
     * find it.
     */
    private Sound[] sounds = new Sound[3];
    private int[] soundIds = new int[3];
    private int activeSoundSlot;
    public static int runMode;
    public static int actionFlags;
    /**
     * Used as a bit set: bit 0x1 enables playSound and bit 0x2 enables vibrate.
     */
    public static int cameraAngle;
    /**
     * Last index passed to playSound; a repeat of the same index is ignored until stopSound resets
     * this to -1.
     */
    private static int lastIndex = -1;
    public static int currentSoundId = -1;
    public static int gameState;
    public static byte[] ammoCounts;

    private static byte[] decayTable;

    /**
     * accelX[1] and accelY[0] raise the base launch power in computeForces; accelY[1] weakens wind
     * in stepPhysics.
     */
    public static final byte[] accelX = new byte[2];
    public static final byte[] accelY = new byte[2];

    public static int scrollOffset;
    
    /**
     * Target point; stepPhysics measures the distance to it in 16-unit cells.
     */
    private static int goalX;
    private static int goalY;
    /**
     * Height of the ball stored doubled: stepPhysics compares altitude >> 1 with heightAt and
     * writes groundHeight << 1 on contact.
     */
    private static int altitude;
    private static int angleDelta;
    /**
     * Horizontal velocities in 8-bit fixed point: each substep adds velX >> 8 whole units to posX.
     */
    private static int velX;
    private static int velY;
    // Vertical speed, stored shifted left by 8 bits
    private static int acceleration;
    /**
     * Region code left by the previous stepPhysics call; its decayTable row sets facing when the
     * ball stops.
     */
    private static int cellType;
    /**
     * Region code from findRegionAt for the current position: -2 ends the shot, 3 stops the ball,
     * and 4, 5, 8 and 9 get special handling.
     */
    private static int hitType;
    /**
     * Gravity scale: each substep takes 256 * friction >> 8 from acceleration, so the default 256
     * removes exactly one whole unit of vertical speed.
     */
    private static int friction = 256;
    /**
     * Remaining bounces; computeForces sets 4 for bonusType 3, and while it is non-zero
     * stepPhysics keeps reporting the ball as moving.
     */
    private static int bounceCount = 0;
    /**
     * Velocity removed on each bounce, weighted by (4 - bounceCount) / 4, so later bounces lose
     * more.
     */
    private static int bounceDeltaX;
    private static int bounceDeltaY;
    public static int posX;
    public static int posY;
    private static int levelFlag;
    /**
     * Last position whose region was not 3.
     */
    private static int prevX;
    private static int prevY;
    /**
     * Value from 0 to 100 chosen when the ball stops; computeForces passes it to computeChance for
     * the next shot.
     */
    private static int facing;
    /**
     * Power scale where 256 is full; values above 256 also shrink the chance figure in
     * computeForces.
     */
    private static int savedVelocity;
    /**
     * Sideways curve factor applied during flight; computeForces adds half of the random heading
     * offset to it.
     */
    private static int savedDistance;
    public static short currentTile;
    /**
     * Set on the first ground contact so achievement 31 can be counted only once while it stays
     * set.
     */
    private static boolean hitSeen;
    private static Image[] iconImages;
    /**
     * Set to -1 by stepPhysics whenever the shot ends.
     */
    private static int pendingAction;
    /**
     * When set, computeForces quarters the moving-shot power.
     */
    private static boolean atGoal;
    /**
     * Heading for moving shots in sixteenths of a degree: computeForces uses brightness >> 4, so
     * 1440 aims at 90 degrees.
     */
    private static short brightness;
    /**
     * Selects the launch branch in computeForces: up to 4, 5 to 15, or 16 for a flat shot with
     * pitch 0.
     */
    private static byte candidate;
    /**
     * Shot modifier read by computeForces and stepPhysics for the values 1 to 4.
     */
    private static byte bonusType;
    /**
     * aiParams[0] scales the wind force and aiParams[1] gives its direction in steps of 4 degrees.
     */
    private static byte[] aiParams;
    private static byte boostLevel;
    /**
     * Starting point of a moving shot; computeForces adds the terrain rise from here to one step
     * ahead to the vertical speed.
     */
    private static int lastX;
    private static int lastY;

    public static byte currentIndex;
    /**
     * hitCounts and ammoCounts are indexed by currentIndex when the ball settles at the goal.
     */
    public static final short[] hitCounts;
    public static final byte[] carConfig;
    /**
     * Counters: stepPhysics increments entry 31 on a hard first landing in region 4 and entry 29
     * on a region 5 deflection.
     */
    public static final int[] achievements;

    /**
     * Fills velX, velY and acceleration for a new shot; moving selects the path that uses
     * savedVelocity, computeChance, the brightness heading and a random spread, while false aims
     * at 180 degrees. With all config values zero the base power i starts at 1300.
     */
    private void computeForces(boolean moving) {
        int i = 1300 + carConfig[0] * 12 + accelX[1] * 10 + (accelY[0] << 3);
        if (moving) {
            if (savedVelocity <= 256 && candidate != 16) {
                // Quadratic easing of savedVelocity: 128 gives 256 - (128 * 128 >> 8) = 192, so
                // 1300 becomes 975 rather than half.
                i = i * (256 - ((256 - savedVelocity) * (256 - savedVelocity) >> 8)) >> 8;
            } else {
                // Above 256, or for candidate 16, power scales linearly, so 384 gives 150 percent.
                i = i * savedVelocity >> 8;
            }
            if (atGoal) {
                i >>= 2;
            }
        } else if (candidate != 16) {
            // Non-moving shots shrink power by 244/256, 228/256 or one half for bonus types 1, 2
            // and 4.
            if (bonusType == 1) {
                i = i * 244 >> 8;
            } else if (bonusType == 2) {
                i = i * 228 >> 8;
            } else if (bonusType == 4) {
                i >>= 1;
            }
        }
        int chance = 0;
        if (moving) {
            chance = computeChance(facing);
            // A chance of 100 leaves power unchanged; 50 gives 100 - 2500 / 100 = 75 percent.
            i = i * (100 - ((100 - chance) * (100 - chance) / 100)) / 100;
        }
        if (boostLevel > 0 && candidate != 16) {
            i = i * 254 >> 8;
        }
        int power;
        int pitch;
        // Low candidates: loft is 11 for 0 and 23 for 4; pitch becomes 15 + (loft - 15 >> 1), so
        // loft 11 gives pitch 13.
        if (candidate <= 4) {
            int loft = 3 * candidate + 11;
            // Since cosDeg is scaled by 1024, >> 18 leaves about i * 350 / 256 before the cosine
            // factor.
            power = i * 350 * cosDeg((loft << 1) - 5) >> 18;
            pitch = 15 + (loft - 15 >> 1);
        } else if (candidate != 16) {
            int loft;
            // Candidates 5 to 13 give loft 15 to 47; 14 and 15 use the steeper 6 * candidate - 32,
            // giving 52 and 58.
            if (candidate <= 13) {
                loft = (candidate << 2) - 5;
            } else {
                loft = candidate * 6 - 32;
            }
            power = i * 280 * cosDeg(loft + 5) >> 18;
            pitch = 25 + (loft - 25 >> 1);
        } else {
            pitch = 0;
            power = i * 200 >> 8;
        }
        if (candidate != 16) {
            if (bonusType == 1) {
                pitch >>= 1;
            } else if (bonusType == 2) {
                // Bonus type 2 moves pitch one eighth of the way toward 50: pitch 18 becomes 50 -
                // 28 = 22.
                pitch = 50 - ((50 - pitch) * 7 >> 3);
            }
        }
        if (bonusType == 4 && moving) {
            // Bonus type 4 forces a low pitch of 5 and multiplies power by 320/256.
            pitch = 5;
            power = power * 320 >> 8;
        }
        if (bonusType == 3 && moving) {
            pitch = pitch * 288 >> 8;
        }
        int heading = moving ? brightness >> 4 : 180;
        if (moving && (chance = computeChance(facing)) != 100) {
            if (savedVelocity > 256) {
                // High savedVelocity lowers the chance figure: 384 halves it via (512 - 384) /
                // 256.
                chance = chance * (512 - savedVelocity) >> 8;
            }
            int roll;
            // Only a roll that reaches chance degrades the shot; twice carConfig[3] is taken from
            // the roll first, so a higher value makes this less likely.
            if ((roll = nextRandom(101) - (carConfig[3] << 1)) >= chance) {
                // With chance 80 and roll 90, power keeps 30/40 and pitch keeps 60/70.
                power = power * (120 - roll) / (120 - chance);
                pitch = pitch * (150 - roll) / (150 - chance);
                // With carConfig[2] and carConfig[3] both zero, spread is 16 and the heading
                // offset is nextRandom(33) - 16.
                int spread = 16 - ((carConfig[2] << 1) - carConfig[3] >> 1);
                int headingOffset = nextRandom((spread << 1) + 1) - spread;
                heading += headingOffset;
                savedDistance += headingOffset >> 1;
            }
        }
        if (bonusType == 3 && moving) {
            bounceCount = 4;
        }
        // sin and cos are each scaled by 1024, so the >> 2 and >> 10 shifts leave velX and velY at
        // power * 256 times the unit direction, in the same 8-bit fixed point as positions;
        // heading 0 points toward negative y.
        velX = (power * sinDeg(heading) >> 2) * cosDeg(pitch) >> 10;
        velY = (power * -cosDeg(heading) >> 2) * cosDeg(pitch) >> 10;
        // Vertical speed is one third of the upward component at the same scale.
        acceleration = (power * sinDeg(pitch) >> 2) / 3;
        if (bounceCount != 0) {
            // Bounce strength grows by 29 per degree of pitch from 654 at pitch 31; >> 14 leaves
            // the deltas at up to 16 times this value.
            int bounce = 654 + 29 * (pitch - 31);
            bounceDeltaX = (bounce * sinDeg(heading) >> 2) * cosDeg(pitch) >> 14;
            bounceDeltaY = (bounce * -cosDeg(heading) >> 2) * cosDeg(pitch) >> 14;
        }
        if (moving) {
            // Moving shots keep two fifths of the horizontal speed and one fifth of the vertical
            // speed.
            velX = (velX << 1) / 5;
            velY = (velY << 1) / 5;
            acceleration /= 5;
            // The terrain rise from lastX, lastY to one step ahead is added to vertical speed
            // after the << 8 conversion, so an uphill start launches higher.
            int height =
                heightAt(lastX + (velX >> 8), lastY + (velY >> 8));
            acceleration += height - heightAt(lastX, lastY) << 8;
        }
    }

    // Advances the ball by one frame; returns whether it is still moving
    private boolean stepPhysics() {
        // Kept for the facing blend once the ball stops.
        int initialAcceleration = GameCanvas.acceleration;
        boolean moving = true;
        // One substep per frame when levelFlag is 16 or bonusType is 4, otherwise two.
        int steps = (levelFlag == 16 || bonusType == 4) ? 1 : 2;
        while (steps-- != 0 && moving) {
            posX += GameCanvas.velX >> 8;
            posY += GameCanvas.velY >> 8;
            GameCanvas.acceleration -= 256 * friction >> 8;
            // altitude is doubled, so one unit of vertical speed raises the compared height by
            // half a unit.
            altitude += GameCanvas.acceleration >> 8;
            if ((hitType = findRegionAt(posX, posY)) == -2) {
                pendingAction = -1;
                moving = false;
            } else {
                int groundHeight = heightAt(posX, posY);
                // Offsets in 16-unit cells; goalDistanceSq below 6 means within about 2.4 cells of
                // the goal.
                int dx = goalX - posX >> 4;
                int dy = goalY - posY >> 4;
                int goalDistanceSq = dx * dx + dy * dy;
                if (altitude >> 1 <= groundHeight) {
                    int oldVelX = GameCanvas.velX;
                    int oldVelY = GameCanvas.velY;
                    altitude = groundHeight << 1;
                    if (!hitSeen) {
                        hitSeen = true;
                        // A first landing with downward speed above 5 units in region 4 counts
                        // achievement 31.
                        if (GameCanvas.acceleration >> 8 < -5
                            && hitType == 4) {
                            achievements[31]++;
                        }
                    }
                    if (bounceCount != 0) {
                        moving = true;
                        // With bounceCount 4 the first bounce removes nothing, then a quarter, a
                        // half and three quarters of the bounce deltas.
                        GameCanvas.velX -= (bounceDeltaX * (4 - bounceCount) / 4);
                        GameCanvas.velY -= (bounceDeltaY * (4 - bounceCount) / 4);
                        GameCanvas.acceleration >>= 1;
                        bounceCount--;
                    }
                    if (goalDistanceSq < 6) {
                        // Below a speed of 128 whole units per substep the ball settles exactly on
                        // the goal.
                        if ((GameCanvas.velX >> 8) * (GameCanvas.velX >> 8)
                            + (GameCanvas.velY >> 8) * (GameCanvas.velY >> 8) < 16384) {
                            moving = false;
                            posX = goalX;
                            posY = goalY;
                            short hits;
                            if ((hits = hitCounts[currentIndex]) != 0
                                && hits != (ammoCounts[currentIndex] - 4)
                                && hits != (ammoCounts[currentIndex] - 3)
                                && hits != (ammoCounts[currentIndex] - 2)) {
                                int lastHit = (ammoCounts[currentIndex] - 1);
                            }
                            pendingAction = -1;
                        } else {
                            // Faster balls are halved and pulled toward the goal by half of the
                            // offset, and the low bit of the velocity sum adds 1 or 2 units of
                            // hop.
                            GameCanvas.velX = (GameCanvas.velX >> 1) + ((goalX - posX) << 7);
                            GameCanvas.velY = (GameCanvas.velY >> 1) + ((goalY - posY) << 7);
                            GameCanvas.acceleration += ((GameCanvas.velX + GameCanvas.velY & 0x1) + 1 << 8);
                        }
                    } else if (hitType == 3) {
                        moving = false;
                        pendingAction = -1;
                    } else {
                        // decayTable holds five bytes per region: [0] is the kept fraction of
                        // speed out of 256 (masked to read it unsigned), [1] and [2] bound the
                        // next facing, and [3] divides the slope correction, so it must not be
                        // zero.
                        int damping = decayTable[hitType * 5] & 0xff;
                        // Boost removes a further 16/256 of speed, unless damping is already 16 or
                        // less.
                        if (boostLevel > 0 && damping > 16) {
                            damping -= 16;
                        }
                        GameCanvas.velX = GameCanvas.velX * damping >> 8;
                        GameCanvas.velY = GameCanvas.velY * damping >> 8;
                        int slope = (heightAt(posX + (GameCanvas.velX >> 8),
                            posY + (GameCanvas.velY >> 8))
                            - heightAt(posX, posY));
                        // Vertical speed moves toward the terrain slope ahead by (slope - current)
                        // / divisor, so a divisor of 1 snaps to twice the slope minus the current
                        // speed.
                        GameCanvas.acceleration = (slope
                            + (slope - (GameCanvas.acceleration >> 8))
                            / decayTable[hitType * 5 + 3]) << 8;
                        // The height difference across 256 units pushes the ball downhill; region
                        // 8 shifts by 7 instead of 6 and so doubles the push.
                        GameCanvas.velX -= ((heightAt(posX + 128, posY)
                            - heightAt(posX - 128, posY)) * 3) << (hitType == 8 ? 7 : 6);
                        GameCanvas.velY -= ((heightAt(posX, posY + 128)
                            - heightAt(posX, posY - 128)) * 3) << (hitType == 8 ? 7 : 6);
                    }
                    int deltaVelX = oldVelX - GameCanvas.velX;
                    int deltaVelY = oldVelY - GameCanvas.velY;
                    // Stops once speed is under 16 whole units per substep and this contact
                    // changed velocity by under one unit.
                    if ((GameCanvas.velX >> 6) * (GameCanvas.velX >> 6)
                        + (GameCanvas.velY >> 6) * (GameCanvas.velY >> 6) < 4096
                        && (deltaVelX >> 6) * (deltaVelX >> 6)
                        + (deltaVelY >> 6) * (deltaVelY >> 6) < 16) {
                        moving = false;
                    }
                } else {
                    // Air drag keeps 250/256 of horizontal speed per substep.
                    GameCanvas.velX = GameCanvas.velX * 250 >> 8;
                    GameCanvas.velY = GameCanvas.velY * 250 >> 8;
                    // Wind grows with altitude and fades with accelY[1]: at altitude 0 and
                    // accelY[1] 0 the factor is 128 * 512 >> 7 = 512, and accelY[1] of 16 cancels
                    // it.
                    int windForce = (aiParams[0]
                        * (((altitude >> 6) + 128)
                        * (512 - (accelY[1] << 5)) >> 7));
                    // The >> 14 turns the scaled sine times the force into one sixteenth of the
                    // force along direction aiParams[1] * 4 degrees.
                    GameCanvas.velX += sinDeg(aiParams[1] << 2) * windForce >> 14;
                    GameCanvas.velY -= cosDeg(aiParams[1] << 2) * windForce >> 14;
                    if (angleDelta != 0) {
                        // Rotates the velocity by a small angle proportional to savedDistance,
                        // bending the flight sideways.
                        int curvedX = (GameCanvas.velX - (3 * savedDistance * GameCanvas.velY >> 13));
                        int curvedY = (GameCanvas.velY + (3 * savedDistance * GameCanvas.velX >> 13));
                        GameCanvas.velX = curvedX;
                        GameCanvas.velY = curvedY;
                    }
                    int heightAboveGround = (altitude >> 1) - groundHeight;
                    // Near the goal and below height 64, the offset to the goal is taken from the
                    // velocity and 0 to 7 units come off vertical speed.
                    if (goalDistanceSq < 5 && heightAboveGround < 64) {
                        GameCanvas.velX -= goalX - posX << 8;
                        GameCanvas.velY -= goalY - posY << 8;
                        GameCanvas.acceleration -= (GameCanvas.velX + GameCanvas.velY & 0x7) << 8;
                    } else if (hitType == 5 && heightAboveGround < 128) {
                        // Java remainders keep the sign, so this matches only when the velocity
                        // sum is positive; the same sum then picks a new direction from 0 to 359
                        // degrees.
                        if ((GameCanvas.velX + GameCanvas.velY) % 40 == 16) {
                            // Half the speed in whole units; the following >> 2 scales it back to
                            // 8-bit fixed point along the new angle.
                            int speed = (isqrt((GameCanvas.velX >> 8) * (GameCanvas.velX >> 8) + (GameCanvas.velY >> 8) * (GameCanvas.velY >> 8)) >> 1);
                            int angle = (GameCanvas.velX + GameCanvas.velY) % 360;
                            GameCanvas.velX = speed * cosDeg(angle) >> 2;
                            GameCanvas.velY = speed * sinDeg(angle) >> 2;
                            GameCanvas.acceleration -= 8 + (GameCanvas.velX + GameCanvas.velY & 0xf) << 8;
                            achievements[29]++;
                        } else if (heightAboveGround > 32) {
                            // Above height 32 in region 5, speed drops to 240/256 plus a jitter of
                            // (velX % 9 - 4) whole units.
                            GameCanvas.velX = (GameCanvas.velX * 240 >> 8) + (GameCanvas.velX % 9 - 4 << 8);
                            GameCanvas.velY = (GameCanvas.velY * 240 >> 8) + (GameCanvas.velY % 9 - 4 << 8);
                            GameCanvas.acceleration -= (GameCanvas.velX + GameCanvas.velY & 0x1) << 8;
                        }
                    } else if (hitType == 9 && heightAboveGround < 32) {
                        // Low over region 9 the jitter is larger, from the remainder mod 33 minus
                        // 16.
                        GameCanvas.velX = (GameCanvas.velX * 240 >> 8) + (GameCanvas.velX % 33 - 16 << 8);
                        GameCanvas.velY = (GameCanvas.velY * 240 >> 8) + (GameCanvas.velY % 33 - 16 << 8);
                        GameCanvas.acceleration -= (GameCanvas.velX + GameCanvas.velY & 0x3) << 8;
                    }
                }
                if (hitType != 3) {
                    prevX = posX;
                    prevY = posY;
                }
            }
        }
        // A stop on ordinary ground sets facing for the next shot; a stop from region 3 or -2
        // leaves it unchanged.
        if (!moving
            && (hitType != -2 && hitType != 3)) {
            // Blend is clamped to 0..256; a hard landing, with a large negative starting vertical
            // speed, raises it.
            int blend
                = (GameCanvas.velX + GameCanvas.velY) % 257 - (initialAcceleration >> 8 << 1);
            if (blend < 0) {
                blend = 0;
            } else if (blend > 256) {
                blend = 256;
            }
            // Interpolates between row bytes [1] and [2]: with 60 and 100 and blend 128, facing
            // becomes 80.
            int newFacing = (decayTable[cellType * 5 + 1]
                + ((decayTable[cellType * 5 + 2]
                - decayTable[cellType * 5 + 1]) * blend >> 8));
            // Boost scales facing to 224/256 unless it is exactly 100.
            if (boostLevel > 0 && newFacing != 100) {
                newFacing = newFacing * 224 >> 8;
            }
            facing = newFacing;
        }
        // Updated after the facing lookup, so that lookup used the region from the previous call.
        cellType = hitType;
        // Remaining bounces keep the ball moving even after a stop, except in regions 3 and -2.
        if (bounceCount != 0 && hitType != 3 && hitType != -2) {
            moving = true;
        }
        return moving;
    }

    /**
     * Returns about 2.5 times the Euclidean length: (3, 4) gives 5 * 5 >> 1 = 12. Outside ±2048
     * the coordinates are divided by 8 before squaring to keep the products inside int range, then
     * multiplied by 20; (4000, 0) gives 2500 << 2 = 10000.
     */
    private static int distanceApprox(int x, int y) {
        return ((x < 2048 && x > -2048 && y < 2048 && y > -2048)
            ? 5 * isqrt(x * x + y * y) >> 1
            : 5 * isqrt((x >> 3) * (x >> 3) + (y >> 3) * (y >> 3)) << 2);
    }

    /**
     * Acts only when bit 0x2 of cameraAngle is set; a positive duration starts vibration at
     * strength 50 for that many milliseconds, and zero or less stops it.
     */
    private void vibrate(int duration) {
        if ((cameraAngle & 0x2) != 0) {
            if (duration > 0) {
                DeviceControl.startVibra(50, duration);
                startTime = System.currentTimeMillis() + duration;
                return;
            }
            DeviceControl.stopVibra();
            startTime = 0L;
        }
    }

    /**
     * Runs only when bit 0x1 of cameraAngle is set and index differs from the last request. A
     * negative index plays nothing but is still recorded.
     */
    public final void playSound(int index, int unusedParam, int loops) {
        if ((cameraAngle & 0x1) > 0 && lastIndex != index) {
            int priority = 0;
            play:
            if (index >= 0) {
                for (int slot = 0; slot < sounds.length; slot++) {
                    // State 0: still playing
                    if (sounds[slot] != null && sounds[slot].getState() == 0) {
                        // The request is abandoned only while activeSoundSlot exceeds the
                        // request's priority of 0; otherwise every playing sound is stopped first.
                        if (priority < activeSoundSlot) break play;
                        sounds[slot].stop();
                    }
                }

                // loadSound returns the slot holding the sound, or -1, in which case nothing
                // plays.
                int slot = loadSound(index);
                if (slot != -1) {
                    sounds[slot].play(loops);
                    activeSoundSlot = priority;
                }
            }
            // Recorded even when playback was abandoned or failed, so the same index is ignored
            // until stopSound.
            lastIndex = index;
        }
    }

    /**
     * Stops every slot holding this sound index and clears lastIndex so the next playSound of it
     * is not ignored.
     */
    public final void stopSound(int index) {
        for (int slot = 0; slot < sounds.length; slot++) {
            if (sounds[slot] != null && soundIds[slot] == index) {
                sounds[slot].stop();
            }
        }
        currentSoundId = -1;
        lastIndex = -1;
    }

    // Replaces the placeholder "%number%" in the text
    private static String replacePlaceholder(int number, String word, String replacement) {
        // When any % is present the tag for number must exist, since indexOf would return -1 and
        // substring would throw.
        if (word.indexOf("%") == -1) return word;

        // One-digit numbers give tags like %7% of length 3, two-digit ones like %12% of length 4.
        int tagLength = number < 10 ? 3 : 4;
        int i = word.indexOf(new StringBuffer("%").append(number).append("%").toString());
        // For "Hole %4% done" with replacement "x", i is 5 and the result is "Hole x" plus "
        // done".
        String result = new StringBuffer(word.substring(0, i)).append(replacement).toString();
        if (i != word.length() - tagLength) result = new StringBuffer(result).append(word.substring(i + tagLength)).toString();

        return result;
    }

    /**
     * tag is the text to search and word the replacement for its %4% placeholder.
     */
    private static String replaceTag(String tag, String word) { return replacePlaceholder(4, tag, word); }

    /**
     * Empty overrides, so pointer input has no effect on this canvas.
     */
    public void pointerPressed(int x, int y) {}
    public void pointerReleased(int x, int y) {}
    public void pointerDragged(int x, int y) {}

    // Integer square root by Newton's method; non-positive values are returned unchanged
    private static int isqrt(int value) {
        if (value > 0) {
            int rootGuess;
            int newGuess = value;
            do {
                rootGuess = newGuess;
                // Newton step: for 10 the guesses run 10, 5, 3, 3, so the floor root 3 is
                // returned.
                newGuess = rootGuess + value / rootGuess >> 1;
            } while (newGuess < rootGuess && newGuess > 0);
            return newGuess;
        } else return value;
    }

    // Fixed-point arctangent approximation for the vector (opposite, adjacent)
    private static int atan2Approx(int opposite, int adjacent) {
        if (adjacent == 0 && opposite == 0) return 0;
        // Scales the vector until its larger component lies between 2048 and 4096, keeping
        // precision while the squares stay inside int range.
        while (opposite < 2048 && adjacent < 2048 && opposite > -2048 && adjacent > -2048) {
            opposite <<= 1;
            adjacent <<= 1;
        }
        while (opposite > 4096 || adjacent > 4096 || opposite < -4096 || adjacent < -4096) {
            opposite >>= 1;
            adjacent >>= 1;
        }
        int absOpposite = opposite > 0? opposite : -opposite;
        int absAdjacent = adjacent > 0? adjacent : -adjacent;
        // Uses the ratio of the smaller component to the hypotenuse, scaled by 1024, and the
        // offsets 0, 1440 and 2880 place the result in its quadrant.
        int result = absAdjacent > absOpposite? 0 : -1440;
        int quotient = (absAdjacent > absOpposite? opposite : adjacent) << 10;
        quotient /= isqrt(opposite * opposite + adjacent * adjacent);
        if (absAdjacent > absOpposite){
            if (adjacent > 0) result += 2880;
            else quotient = -quotient;
        } else {
            if (opposite > 0) result += 2880;
            else quotient = -quotient;
        }
        // Evaluates an odd polynomial in the ratio, with each product shifted by 20 to stay in
        // range, then divides to reach the output scale.
        return result + (absAdjacent > absOpposite? -1 : 1) * ((quotient * (1024 + (quotient * quotient * (171 + (quotient * quotient * (77 + quotient * quotient * 46 >> 20) >> 20)) >> 20)) + 9150) / 1144);
    }

    // Sine of an angle in degrees, scaled by 1024
    private static int sinDeg(int angle) {
        while (angle > 180) angle -= 360;
        while (angle < -180) angle += 360;
        // Symmetry identities bring any angle into -45..45 degrees, where the short series is
        // accurate.
        if (angle > 135) return sinDeg(180 - angle);
        if (angle > 45) return cosDeg(angle - 90);
        if (angle < -135) return -sinDeg(angle + 180);
        if (angle < -45) return -cosDeg(angle + 90);
        angle *= 143;
        angle >>= 3; // Degrees to radians scaled by 1024
        // Taylor series: x - x^3/6 + x^5/120
        int result = 0;
        result += angle;
        // x squared over 2, kept at the 1024 scale by the >> 11.
        int angleSquared = angle * angle >> 11;
        // x cubed over 6 at the 1024 scale.
        int cubeTerm = (angleSquared * angle) / 3 >> 10;
        result -= cubeTerm;
        // Adds x^5/120 as the cube term times x squared over 20; sinDeg(30) gives 536 - 24 + 0 =
        // 512, exactly half of 1024.
        result += ((cubeTerm * angle >> 12) * angle / 5) >> 10;
        return result;
    }

    // Cosine of an angle in degrees, scaled by 1024
    private static int cosDeg(int angle) {
        while (angle > 180) angle -= 360;
        while (angle < -180) angle += 360;
        // Reduced to -45..45 as in sinDeg; cosDeg(60) becomes sinDeg(30) = 512.
        if (angle > 135) return -cosDeg(180 - angle);
        if (angle > 45) return sinDeg(90 - angle);
        if (angle < -135) return -cosDeg(angle + 180);
        if (angle < -45) return sinDeg(angle + 90);
        angle *= 143;
        angle >>= 3; // Degrees to radians scaled by 1024

        // Taylor series: 1 - x^2/2 + x^4/24
        int result = 0;
        result += 1024;
        int angleSquared = angle * angle >> 11;
        result -= angleSquared;
        // Adds x^4/24 as x squared over 2, times x over 3, times x over 4096.
        result += ((angleSquared * angle / 3 >> 10) * angle) >> 12;
        return result;
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back negative.
     */
    public static final int abs(int absValue) { return absValue < 0? -absValue : absValue; }
    public static final int min(int minVal0, int minVal1) { return minVal0 < minVal1? minVal0 : minVal1; }
    private static int max(int maxVal0, int maxVal1) { return maxVal0 > maxVal1? maxVal0 : maxVal1; }


    // Draws text; the ligature characters 0x9C and 0x8C are drawn as two overlapping glyphs
    public final void drawText(Graphics g, String aString, char[] aCharArray, int offset, int length, int xPos, int yPos, int anchor, int forcedCharWidth) {
        if (yPos >= -32 && yPos <= 160) { // Skip text that is far off-screen
            if ((anchor & 0x22) != 0) { // VCENTER or BOTTOM anchor
                if ((anchor & 0x2) != 0) {
                    // TOP is drawn in place of VCENTER or BOTTOM, so y is raised by 5 or 12 pixels
                    // to approximate the original anchor.
                    yPos -= 5;
                } else if ((anchor & 0x20) != 0) {
                    yPos -= 12;
                }
                anchor &= ~0x22; // Replace the vertical anchor...
                anchor |= 0x10; // ...with TOP
            }
            g.setColor(fontSizes[currentFont]);
            // Every text path draws two pixels lower than the requested y.
            yPos += 2;
            // -1 selects proportional widths from the font; any other value draws each character
            // that many pixels apart.
            if (forcedCharWidth == -1) {
                if (aString != null) {
                    int lowerCaseIndex = aString.indexOf('\u009c');
                    int upperCaseIndex = aString.indexOf('\u008c');
                    int start = 0;
                    int nextX;
                    if (lowerCaseIndex != -1 || upperCaseIndex != -1) {
                        // Only the ligature that occurs first is kept, so each loop pass draws up
                        // to the next one.
                        if (lowerCaseIndex > -1 && (lowerCaseIndex < upperCaseIndex || upperCaseIndex == -1)) {
                            upperCaseIndex = -1;
                        } else {
                            lowerCaseIndex = -1;
                        }
                        if ((anchor & 0x20) != 0) {
                            yPos -= scrollOffset;
                        }
                        // The pieces are drawn with TOP|LEFT (0x14), so HCENTER or RIGHT are
                        // applied here by shifting x by all or half of the text width.
                        switch (anchor & 0xD) {
                            case 1:
                                xPos -= textWidth(currentFont, aString) >> 1;
                                break;
                            case 8:
                                xPos -= textWidth(currentFont, aString);
                        }

                        do {
                            if (lowerCaseIndex != -1) {
                                g.drawString(aString.substring(start, lowerCaseIndex), xPos, yPos, 0x14);
                                nextX = xPos + textWidth(currentFont, aString.substring(start, lowerCaseIndex));
                                // The second letter overlaps the first by 2 pixels for the
                                // lower-case pair and by 1 for the upper-case pair, matching
                                // charWidth.
                                g.drawString("c", nextX, yPos, 0x14);
                                nextX += charWidth(currentFont, 'c') - 2;
                                g.drawString("e", nextX, yPos, 0x14);
                                xPos = nextX + charWidth(currentFont, 'e');
                                start = lowerCaseIndex + 1;
                            } else {
                                g.drawString(aString.substring(start, upperCaseIndex), xPos, yPos, 0x14);
                                nextX = xPos + textWidth(currentFont, aString.substring(start, upperCaseIndex));
                                g.drawString("C", nextX, yPos, 0x14);
                                nextX += charWidth(currentFont, 'C') - 1;
                                g.drawString("E", nextX, yPos, 0x14);
                                xPos = nextX + charWidth(currentFont, 'E');
                                start = upperCaseIndex + 1;
                            }
                            lowerCaseIndex = aString.indexOf('\u009c', start);
                            upperCaseIndex = aString.indexOf('\u008c', start);
                            if (lowerCaseIndex > -1 && (lowerCaseIndex < upperCaseIndex || upperCaseIndex == -1)) {
                                upperCaseIndex = -1;
                            } else {
                                lowerCaseIndex = -1;
                            }
                        } while (lowerCaseIndex != -1 || upperCaseIndex != -1);
                        // Draws the text after the last ligature, or nothing when the string ends
                        // with one.
                        g.drawString(aString.substring(start, aString.length()), xPos, yPos, 0x14);
                    } else {
                        // Without ligatures the whole string goes to a single drawString call with
                        // the adjusted anchor.
                        g.drawString(aString, xPos, yPos, anchor);
                    }
                } else {
                    // Character arrays are drawn one glyph at a time, advancing x by charWidth,
                    // with ligatures expanded the same way.
                    for (int i = offset; i < offset + length; ++i) {
                        if (aCharArray[i] == '\u009c') {
                            g.drawChar('c', xPos, yPos, anchor);
                            xPos += charWidth(currentFont, 'c') - 2;
                            g.drawChar('e', xPos, yPos, anchor);
                            xPos += charWidth(currentFont, 'e');
                        } else if (aCharArray[i] == '\u008c') {
                            g.drawChar('C', xPos, yPos, anchor);
                            xPos += charWidth(currentFont, 'C') - 1;
                            g.drawChar('E', xPos, yPos, anchor);
                            xPos += charWidth(currentFont, 'E');
                        } else {
                            g.drawChar(aCharArray[i], xPos, yPos, anchor);
                            xPos += charWidth(currentFont, aCharArray[i]);
                        }
                    }
                }
            } else {
                // Fixed-width characters
                int totalWidth;
                // For HCENTER or RIGHT, x moves back by half or all of length * forcedCharWidth.
                if ((anchor & 0x9) != 0) {
                    totalWidth = length * forcedCharWidth;
                    if ((anchor & 0x1) != 0) xPos -= totalWidth >> 1;
                    else if ((anchor & 0x8) != 0) xPos -= totalWidth;
                }
                for (int i = 0; i < length; ++i) {
                    // Reads from the string when given, otherwise from the array, starting at
                    // offset.
                    g.drawChar(aString != null? aString.charAt(offset + i) : aCharArray[offset + i], xPos, yPos, 0x14);
                    xPos += forcedCharWidth;
                }
            }
        }
    }


    /**
     * A ligature's width is the second letter minus the overlap used by drawText plus the first
     * letter: with 'c' and 'e' both 5 pixels wide, 0x9C measures 8.
     */
    public static int charWidth(int index, char aChar) {
        int width = 0;
        if (aChar == '\u009c') {
            width += fonts[index].charWidth('e') - 2;
            aChar = 'c';
        } else if (aChar == '\u008c') {
            width += fonts[index].charWidth('E') - 1;
            aChar = 'C';
        }
        return width + fonts[index].charWidth(aChar);
    }
}
