/*
 * Drives a per-frame game state machine: update reads the inputFlags and activeCount bit sets,
 * advances whichever state gameState names, and hands state changes to handleState or sendEvent.
 * Transition states 10, 8, 7, 24 and 30 first step animStep by 2 until it reaches 16 and then
 * commit, and while labelStrings is non-null a frame only feeds time to addScaledTime. Every value
 * lives in static fields shared across frames, so each state relies on what earlier states left
 * there. Position, tile, achievement tallies and scroll offsets all persist this way.
 */
import com.nokia.mid.ui.FullCanvas;

/**
 * Base game canvas; {@link #update(long)} advances the current game state.
 */
public abstract class GameCanvas extends FullCanvas implements Runnable {

    private static long frameTime;
    private static byte[][] byteTables;
    private static byte[] byteBuffer;
    private static int[] intBuffer;
    private int[] valueTable = new int[256];
    private int[] moveDeltas = {1, 5};
    public static int inputFlags;
    public static int activeCount;
    public static int moves;
    public static char[] charBuffer;
    private static int lastIndex = -1;
    public static int currentSoundId = -1;
    public static int fontId;
    public static int frameCounter2;
    public static int animPhase;
    public static int clipTop;
    public static int clipBottom;
    public static int gameState;
    public static byte[] ammoCounts;
    public static int scrollOffset;
    /**
     * A value of -2 stops the commit paths from calling flushColumns; every commit then resets it
     * to 0.
     */
    public static int actionMode = -1;
    /**
     * Centre of the ±368 window that brightness may be nudged within in state 0.
     */
    private static int viewCenter;
    public static int cursorX;
    public static int cursorY;
    public static int lastTile;
    private static int cameraHeading;
    private static int cameraPitch;
    /**
     * -1 means none is pending, and then state 7 commits into state 5 instead of 7.
     */
    private static int pendingLevel = -1;
    private static int goalX;
    private static int goalY;
    private static int dialType;
    private static int angle;
    private static int lastAngle;
    private static int angleDelta;
    private static int centerAngle;
    private static int turnScale;
    private static int frameCounter;
    private static int cellType;
    public static int posX;
    public static int posY;
    private static int prevX;
    private static int prevY;
    private static int facing;
    public static short currentTile;
    private static boolean hitSeen;
    private static boolean flipped;
    /**
     * scrollX and scrollY are fixed point with 8 fractional bits, so 256 equals one pixel.
     */
    private static int scrollX;
    private static int scrollY;
    public static int choiceResult;
    private static int contentWidth;
    private static int contentHeight;
    private static int maxHeight;
    private static int maxWidth;
    private static int layoutDone;
    private static String[] labelTexts;
    public static byte currentTab;
    public static String[] labelStrings;
    private static int animStep;
    public static int ammoLeft;
    public static int[][] levelTable;
    private static int pendingAction;
    private static short brightness;
    private static byte candidate;
    private static byte bonusType;
    private static byte[] aiParams;
    private static byte baseSpeed;
    private static int lastX;
    private static int lastY;
    public static byte currentIndex;
    /**
     * Per-index counter raised once each time state 5 runs for currentIndex.
     */
    public static final short[] hitCounts;
    private static byte collided;
    /**
     * Fixed-slot tallies: most slots only count up, while slots 12 and 13 hold running maxima.
     */
    public static final int[] achievements;

    /**
     * Transitions run first, then the labelStrings early return, then the per-state switch, so a
     * transition that commits at 16 still reaches the switch in the same frame.
     */
    public final void update(long dt) {
        short aiVal;
        byte ctr;
        
        // Mirrors angle about centerAngle + 32 unless candidate is 16; with centerAngle 0 and
        // angle 70, 64 - 70 gives -6. lastAngle keeps the unmirrored value for state 3, and the
        // return skips the rest of the frame.
        if (gameState == 2 && ((inputFlags & 0x100000) != 0 || angle > centerAngle + 32)) {
            handleState(3);
            lastAngle = angle;
            if (candidate != 16) {
                angle = (centerAngle + 32 << 1) - angle;
            }
            return;
        }
        if (gameState == 10 || gameState == 8) {
            // animStep moves by 2 away from its sign and zero means idle: from 2 it reaches 16
            // after seven frames, and an even negative start counts up and stops at 0.
            if (animStep < 0) {
                animStep += 2;
            } else if (animStep > 0) {
                animStep += 2;
            }
            if (gameState == 10) {
                // At 16 the commit clears labelStrings so the switch runs again, then calls
                // renderStep, chooseMove and sendEvent(10) in that order.
                if (animStep == 16) {
                    labelStrings = null;
                    if (actionMode != -2) {
                        flushColumns();
                    }
                    actionMode = 0;
                    renderStep();
                    chooseMove();
                    sendEvent(10);
                } else if (animStep == 0 && (inputFlags & 0x100020) != 0) {
                    // Key pressed: start the transition
                    animStep = 2;
                }
            } else if (gameState == 8) {
                // During the state 8 transition the position is held at the last rest point every
                // frame.
                posX = lastX;
                posY = lastY;
                if (animStep == 16) {
                    labelStrings = null;
                    // flipped, chosen when the key was pressed, picks prevX/prevY over
                    // lastX/lastY; the choice is copied back into lastX/lastY so it becomes the
                    // new rest point.
                    if (flipped) {
                        posX = prevX;
                        posY = prevY;
                    } else {
                        posX = lastX;
                        posY = lastY;
                    }
                    lastX = posX;
                    lastY = posY;
                    baseSpeed = (byte) facing;
                    // nearestPoint's result is stored in currentTile and then brightness, and
                    // lastTile and the cursor copy it so every view starts from the same point.
                    brightness = currentTile = nearestPoint(posX, posY);
                    lastTile = currentTile;
                    cursorX = posX;
                    cursorY = posY;
                    if (actionMode != -2) {
                        flushColumns();
                    }
                    actionMode = 0;
                    renderStep();
                    chooseMove();
                    sendEvent(10);
                } else if ((inputFlags & 0x3100000) != 0) {
                    animStep = 2;
                    if ((inputFlags & 0x2000000) != 0) {
                        flipped = true;
                    } else {
                        flipped = false;
                    }
                }
            }
        } else if (gameState == 7 || gameState == 24 || gameState == 30) {
            if (animStep < 0) {
                animStep += 2;
            } else if (animStep > 0) {
                animStep += 2;
            }
            if (animStep == 16) {
                labelStrings = null;
                // State 7 goes to 5 or 7 depending on pendingLevel, 30 goes to 0, and 24 sets
                // state 6 directly, without handleState.
                if (gameState == 7) {
                    if (pendingLevel == -1) {
                        handleState(5);
                    } else {
                        handleState(7);
                    }
                } else if (gameState == 30) {
                    handleState(0);
                } else {
                    setSoftKeys(-1, 4);
                    animPhase = 0;
                    gameState = 6;
                    // Sounds are stopped and the trackers reset to -1 before the result sound
                    // plays: 130 when choiceResult is positive, 129 otherwise.
                    stopSounds();
                    currentSoundId = -1;
                    lastIndex = -1;
                    pendingAction = -1;
                    playSound(choiceResult > 0 ? 130 : 129, 0, 1);
                }
            } else if ((inputFlags & 0x100000) != 0 && animStep < 2) {
                animStep = 2;
            }
        }
        
        if (labelStrings != null) {
            // Only this call sees dt while labels are shown; the switch below stays frozen until a
            // commit nulls labelStrings.
            addScaledTime(labelStrings.length, dt);
            return;
        }
        
        switch (gameState) {
            case 3:
                int index = 0;
                // range is dialType scaled from 180 to 256 units: dialType 90 gives 128.
                int range = (dialType << 8) / 180;
                if (angle > (centerAngle + 32 << 1) - range
                        && ((inputFlags & 0x100000) != 0 || angle >= (centerAngle + 32 << 1) + range)) {
                    // angleDelta is the offset from the pivot 2 * (centerAngle + 32), scaled by
                    // turnScale / range; pivot 64, angle 96, range 128 and turnScale 10 give 32 *
                    // 256 * 10 / 128 >> 8 = 2.
                    angleDelta = angle - (centerAngle + 32 << 1);
                    angleDelta = ((angleDelta << 8) * turnScale / range) >> 8;
                    angle = lastAngle;
                    if (candidate != 16) {
                        // bonusType shrinks the restored angle: lastAngle 128 becomes 100 for type
                        // 1, 85 for type 2 and 64 for type 4, while type 3 is only counted.
                        if (bonusType == 1) {
                            angle = lastAngle * 200 >> 8;
                            achievements[24]++;
                        } else if (bonusType == 2) {
                            angle = lastAngle * 170 >> 8;
                            achievements[25]++;
                        } else if (bonusType == 4) {
                            angle = lastAngle >> 1;
                            achievements[23]++;
                        } else if (bonusType == 3) {
                            achievements[26]++;
                        }
                    }
                    // Slots 22, 21 and 20 count positive, negative and zero deltas.
                    if (angleDelta > 0) {
                        achievements[22]++;
                    } else if (angleDelta < 0) {
                        achievements[21]++;
                    } else {
                        achievements[20]++;
                    }
                    handleState(4);
                }
                break;
            case 5:
                hitCounts[currentIndex]++;
                achievements[28]++;
                
                // cellType -2 or 3 with ammoLeft below zero hands off to the state 10 or state 8
                // transition before any goal check.
                if (cellType == -2 && ammoLeft < 0) {
                    handleState(10);
                } else if (cellType == 3 && ammoLeft < 0) {
                    handleState(8);
                } else {
                    int ovfPixel;
                    // Keeps the longest distance between the rest point and the current position
                    // in achievements[12].
                    if (!((ovfPixel = distanceApprox(lastX - posX, lastY - posY)) <= achievements[12]))
                     {
                        achievements[12] = ovfPixel;
                    }
                    // The levelTable entry is treated as 1-based, so an entry of 0 would index -1
                    // and throw.
                    ctr = ammoCounts[levelTable[currentTab][currentIndex + 2] - 1];
                    aiVal = hitCounts[currentIndex];
                    
                    if (posX == goalX && posY == goalY) {
                        achievements[3]++;
                        if (aiVal == 1) achievements[14]++;
                        
                        // margin = ctr - hits picks the slot: ctr 4 with 6 hits gives -2 and
                        // achievements[10]; margins 0 to 3 map to slots 4 to 7, and larger ones to
                        // 8.
                        int margin = ctr - aiVal;
                        if (margin >= 0) {
                            switch (margin) {
                                case 0: achievements[4]++;
                                        break;
                                case 1: achievements[5]++;
                                        break;
                                case 2: achievements[6]++;
                                        break;
                                case 3: achievements[7]++;
                                        break;
                                default: achievements[8]++;
                            }
                        } else {
                            switch (margin) {
                                case -1: achievements[9]++;
                                         break;
                                case -2: achievements[10]++;
                                         break;
                                default: achievements[11]++;
                            }
                        }
                        
                        // achievements[13] records the distance only when candidate is 16.
                        if (candidate == 16 && ovfPixel > achievements[13]) {
                            achievements[13] = ovfPixel;
                        }
                        handleState(6);
                    } else {
                        if (cellType == 8) {
                            if (aiVal <= ctr - 2) collided = 1;
                        }
                        
                        if (cellType == 2) achievements[18]++;
                        
                        // The miss path commits the position exactly as the state 8 transition
                        // does.
                        lastX = posX;
                        lastY = posY;
                        baseSpeed = (byte) facing;
                        brightness = currentTile = nearestPoint(posX, posY);
                        lastTile = currentTile;
                        cursorX = posX;
                        cursorY = posY;
                        if (actionMode != -2) flushColumns();
                        actionMode = 0;
                        renderStep();
                        chooseMove();
                        sendEvent(10);
                    }
                }
                break;
            case 1:
                // Moves on only when the camera sits at heading 64 and pitch 75; otherwise any bit
                // outside 0x3000000, the 0x100000 bit included, returns to state 0.
                if ((inputFlags & 0x100000) != 0 && cameraHeading == 64 && cameraPitch == 75) {
                    handleState(2);
                } else if ((inputFlags & 0xFCFFFFFF) != 0) {
                    handleState(0);
                }
                break;
            case 0:
                if ((inputFlags & 0x100000) != 0) {
                    handleState(1);
                } else {
                    // brightness may move by 16 per frame only while within 368 of viewCenter,
                    // unless actionMode is not -2; otherwise it becomes the tile and sendEvent(10)
                    // fires.
                    if (brightness >= viewCenter - 368 && brightness <= viewCenter + 368 
                            || actionMode != -2) {
                        if ((activeCount & 0x10000) != 0) {
                            brightness -= 16;
                        } else if ((activeCount & 0x20000) != 0) {
                            brightness += 16;
                        }
                        if (cellType != 8) {
                            int leftRight = ((inputFlags & 0x80000) != 0 ? 1 : 0)
                                          - ((inputFlags & 0x40000) != 0 ? 1 : 0);
                            if (leftRight != 0) {
                                // Cycle through 17 values, skipping 1, 3 and 5
                                while (true) {
                                    // Adding 17 keeps the modulo non-negative: candidate 0 moving
                                    // -1 becomes 16, and 2 moving -1 lands on skipped 1 and goes
                                    // on to 0.
                                    candidate = (byte) ((candidate + 17 + leftRight) % 17);
                                    byte c = candidate;
                                    if (c != 1 && c != 3 && c != 5) {
                                        break;
                                    }
                                }
                            }
                            if (candidate != 16 && (inputFlags & 0x800) != 0) {
                                // bonusType cycles 0 to 4 on the 0x800 bit, but only while
                                // candidate is not 16.
                                bonusType++;
                                if (bonusType >= 5) bonusType = 0;
                            }
                        }
                        // If nextRandom(384) returns a value below 384, shifting by 7 gives 0 to
                        // 2, so aiParams[1] drifts by -1, 0 or +1.
                        aiParams[1] += (nextRandom(384) >> 7) - 1;
                    } else {
                        actionMode = 0;
                        lastTile = currentTile = brightness;
                        sendEvent(10);
                    }
                }
                break;
            case 4:
                // frameCounter follows frameCounter2 % 8 until it first reaches 7, then holds
                // there.
                if (frameCounter < 7) {
                    frameCounter = frameCounter2 % 8;
                }
                // stepPhysics runs every frame once frameCounter2 passes 4 for bonusType 4, or 6
                // otherwise; a false return ends the flight.
                if (frameCounter2 > (bonusType == 4 ? 4 : 6)) {
                    int contour;
                    if (!((contour = !stepPhysics() ? 1 : 0) == 0)) {
                        // Reaching the goal vibrates for 200 and goes through state 11 before 12;
                        // any other stop goes straight to 12.
                        if (posX == goalX && posY == goalY) {
                            vibrate(200);
                        }
                        if (posX == goalX && posY == goalY) {
                            handleState(11);
                            frameCounter = 0;
                        } else {
                            frameCounter = 0;
                            handleState(12);
                        }
                    }
                }
                break;
            case 11:
                if (frameCounter2 > 4) {
                    handleState(12);
                }
                break;
            case 12:
                // frameCounter follows frameCounter2 % 4 until 3, and after frameCounter2 passes
                // 20 state 7 begins.
                if (frameCounter < 3) {
                    frameCounter = frameCounter2 % 4;
                }
                if (frameCounter2 > 20) {
                    handleState(7);
                }
                break;
            case 6:
            case 29:
                // Each frame scrolls half a step, since << 7 is half of 256: pageSize wide
                // horizontally, scrollOffset vertically.
                int pageSize = textWidth(fontId, "00") + 4;
                if (contentWidth > maxWidth) {
                    if ((activeCount & 0x10000) != 0 && scrollX > 0) {
                        scrollX -= pageSize << 7;
                    } else if ((activeCount & 0x20000) != 0) {
                        scrollX += pageSize << 7;
                    }
                    if (scrollX < 0) scrollX = 0;
                    // The limit is the overflow in fixed point: contentWidth 300 with maxWidth 240
                    // clamps scrollX to 60 << 8 = 15360.
                    if (scrollX > contentWidth - maxWidth << 8) 
                        scrollX = contentWidth - maxWidth << 8;
                }
                if (contentHeight > maxHeight) {
                    if ((activeCount & 0x40000) != 0 && scrollY > 0) {
                        scrollY -= scrollOffset << 7;
                    } else if ((activeCount & 0x80000) != 0) {
                        scrollY += scrollOffset << 7;
                    }
                    if (scrollY < 0) scrollY = 0;
                    if (scrollY > contentHeight - maxHeight << 8) 
                        scrollY = contentHeight - maxHeight << 8;
                }
                // layoutDone accumulates dt and wraps from above 5000 to -5000, repeating a cycle
                // of about 10000.
                if ((layoutDone = (int) (layoutDone + dt)) > 5000) {
                    layoutDone = -5000;
                }
                // These input bits close the page: labelTexts is dropped before sendEvent(11).
                if ((inputFlags & 0x1100400) != 0) {
                    labelTexts = null;
                    sendEvent(11);
                }
                break;
            default:
                break;
        }
    }

}
