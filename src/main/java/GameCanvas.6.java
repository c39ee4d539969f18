/*
 * Holds the game's shared state in static fields and runs a numbered state machine around it.
 * handleState does each state's entry work and then records the new state in gameState, clearing
 * the per-state frame and tap counters. On state 6 it calls layoutTable, which fills the score
 * table through setCellValue, sets the scroll offsets and picks the verdict text and choiceResult.
 * wrapText and expandPlaceholders prepare text for drawing, and updateScroll and addScaledTime
 * advance the angle and elapsed values from elapsed time.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

/**
 * Almost every field is static, so all instances share one game state; only the sound slots and
 * the app reference belong to an instance.
 */
public abstract class GameCanvas extends FullCanvas
        implements Runnable {
    private static long frameTime;
    private static byte[] imageData;
    private static byte[][] resourceBlocks;
    private static byte[] dbBytes;
    private static int[] dataOffsets;
    private static int[] dataLengths;
    private static long period;
    private Sound[] sounds = new Sound[3];
    public GameMidlet app;
    public static int activeCount;
    public static int difficulty = 1;
    private static long lastFrameTime;
    public static int moves;
    public static char[] charBuffer;
    /**
     * A value of -1 means no index is held; state 12 sets it back to -1 before playing a pending
     * sound.
     */
    private static int lastIndex = -1;
    /**
     * A value of -1 means no sound is current.
     */
    public static int currentSoundId = -1;
    public static byte selection = -1;
    public static int fontId;
    public static int frameCounter2;
    public static int tapCount;
    public static int animPhase;
    public static int gameState;
    public static byte[] ammoCounts;
    /**
     * Only index 1 of accelX and accelY feeds the swing and force formulas in handleState.
     */
    public static final byte[] accelX = new byte[2];
    public static final byte[] accelY = new byte[2];
    public static int scrollOffset;
    public static int cursorX;
    public static int cursorY;
    public static int lastTile;
    private static int scrollLimit;
    private static int barMax;
    private static int scoreX;
    private static int scoreY;
    private static int altitude;
    private static int swingRange;
    private static int angle;
    private static int lastAngle;
    private static int angleDelta;
    private static int centerAngle;
    private static int turnScale;
    private static int menuFlags;
    private static int cellType;
    private static int spinCount;
    public static int posX;
    public static int posY;
    private static int savedCandidate;
    private static int prevX;
    private static int prevY;
    private static int facing;
    private static int savedAngle;
    private static int savedDelta;
    public static short currentTile;
    private static boolean hitSeen;
    private static int scrollX;
    private static int scrollY;
    public static int choiceResult;
    private static int contentWidth;
    private static int contentHeight;
    private static int maxHeight;
    private static int maxWidth;
    private static int layoutDone;
    private static String[] labelTexts;
    /**
     * Rows of 22 ints: columns 0 to 17 hold per-level values, 18 and 19 hold sums split by ammo
     * index, 20 holds the row total and 21 holds the sum of value minus ammo up to the current
     * level.
     */
    private static int[] cellTable;
    /**
     * Entries with the 0x80 bit set mark the two comparison rows, numGroups + 2 and numGroups + 3.
     */
    private static byte[] columnIndexes;
    public static byte currentIndex;
    private static byte contactFlag;
    public static String[] labelStrings;
    public static int elapsed;
    private static int animStep;
    private static byte resultFlag;
    public static int[][] levelTable;
    private static int[][] groupTables;
    /**
     * A value of -1 means nothing is pending; state 12 plays the pending sound once and then
     * clears it.
     */
    private static int pendingAction;
    private static short brightness;
    private static byte candidate;
    private static byte baseSpeed;
    private static int lastX;
    private static int lastY;
    public static byte currentLevel;
    public static final short[] hitCounts;
    public static final byte[] carConfig;
    private static byte collided;
    public static final int[] achievements;

    /**
     * Runs the entry actions for a state, then stores it in gameState. Cases 3, 7 and 30 recurse
     * into another state. Case 3 returns at once, so the inner call's gameState stands. Cases 7
     * and 30 reassign state, so the outer write stores the same target. Case 6 may redirect to
     * state 24.
     */
    public final void handleState(int state) {
        switch (state) {
            case 0: // '\0'
                menuFlags = 0;
                break;

            case 1: // '\001'
                // Picks base turn and swing values by candidate tier; candidate - -1 is candidate
                // + 1. For example, candidate 2 gives turnScale 26 and swingRange 29, and
                // candidate 13 gives 48 and 67.
                if (candidate <= 4) {
                    turnScale = 20 + (candidate - -1 << 1);
                    swingRange = 20 + (candidate + 1) * 3;
                } else if (candidate <= 13) {
                    turnScale = 30 + (candidate - 4 << 1);
                    swingRange = 40 + (candidate + 1 - 5) * 3;
                } else if (candidate == 14) {
                    turnScale = 50;
                    swingRange = 75;
                } else if (candidate == 15) {
                    turnScale = 55;
                    swingRange = 85;
                } else {
                    turnScale = 30;
                    swingRange = 40;
                }
                // When the last position equals the score point, turnScale closes 230/256 of its
                // gap to 60. For example, 26 has a gap of 34, 34*230 >> 8 = 30, so turnScale
                // becomes 30.
                if (lastX == scoreX && lastY == scoreY)
                    turnScale = 60 - ((60 - turnScale) * 230 >> 8);
                // Halves turnScale and scales it by (100 + computeChance(baseSpeed)) percent, so
                // 30 with a chance of 0 becomes 15.
                turnScale = (turnScale >> 1) * (100 + computeChance(baseSpeed)) / 100;
                // Scales swingRange's gap to 90 by a factor over 256 built from carConfig and
                // accelX; with all of them zero the factor is 256 and the value stays the same.
                swingRange = 90 - (90 - swingRange) * (256 - carConfig[1] * 10 + (carConfig[0] << 1) - accelX[1] * 6) / 256;
                if (lastX == scoreX && lastY == scoreY)
                    swingRange = 90 - ((90 - swingRange) * 240 >> 8);
                // Takes 66 percent before snapping, so 67 becomes 44, which lands in the middle
                // band as 47.
                swingRange = swingRange * 66 / 100;
                // snap to one of three fixed ranges
                if (swingRange < 36)
                    swingRange = 25;
                else
                    if (swingRange < 57)
                        swingRange = 47;
                    else
                        swingRange = 68;
                // Resets angle tracking; lastAngle -1 means the swing has not yet stored an angle.
                centerAngle = 256;
                lastAngle = -1;
                angle = 0;
                angleDelta = 0;
                scrollLimit = 64;
                barMax = 75;
                break;

            case 3: // '\003'
                // Candidate 16 skips the random jitter and goes straight to the state 4 setup,
                // counting achievements[27] when cellType is 8.
                if (candidate == 16) {
                    if (cellType == 8)
                        achievements[27]++;
                    handleState(4);
                    return;
                }
                angle += nextRandom(7) - 3;
                break;

            case 4: // '\004'
                // Expresses angleDelta in 1/64 units of turnScale, then squares it with its sign
                // kept. For example, delta 32 with turnScale 32 gives 64, and 64*64 >> 6 = 64.
                angleDelta = (angleDelta << 6) / turnScale;
                // square the value while keeping its sign
                if (angleDelta < 0)
                    angleDelta = -(angleDelta * angleDelta) >> 6;
                else
                    angleDelta = (angleDelta * angleDelta) >> 6;
                // Angles below centerAngle's starting value of 256 give half the effect.
                if (angle < 256)
                    angleDelta >>= 1;
                // Scales by 70 percent times a factor over 256 from carConfig and accelY; with all
                // of them zero this is angleDelta*70/100.
                angleDelta = (angleDelta * (70 * (256 + (carConfig[1] << 1) + carConfig[2] * 7 + (accelY[1] << 1)) >> 8)) / 100;
                frameTime = frameTime;
                // Starts the move from the last position and keeps copies of the launch values in
                // the saved* and prev* fields before computeForces(true) runs.
                contactFlag = 0;
                spinCount = 0;
                posX = lastX;
                posY = lastY;
                altitude = heightAt(posX, posY) << 1;
                savedCandidate = candidate;
                facing = baseSpeed;
                savedDelta = angleDelta;
                savedAngle = angle;
                prevX = posX;
                prevY = posY;
                hitSeen = false;
                computeForces(true);
                break;

            case 6: // '\006'
                // Keeps the lowest total of hitCounts over levels 0 to 8, 9 to 17 and 0 to 17 for
                // the listed indexes; a stored 0 means no record, so any sum replaces it.
                if (currentLevel == 8 && (currentIndex == 2 || currentIndex == 4 || currentIndex == 5 || currentIndex == 7 || currentIndex == 9 || currentIndex == 11)) {
                    int sum = 0;
                    for (int k = 0; k < 9; k++)
                        sum += hitCounts[k];
                    if (achievements[0] == 0 || sum < achievements[0])
                        achievements[0] = sum;
                }
                if (currentLevel == 17 && (currentIndex == 3 || currentIndex == 4 || currentIndex == 6 || currentIndex == 7 || currentIndex == 11)) {
                    int sum = 0;
                    for (int k = 9; k < 18; k++)
                        sum += hitCounts[k];
                    if (achievements[1] == 0 || sum < achievements[1])
                        achievements[1] = sum;
                }
                if (currentLevel == 17 && (currentIndex == 4 || currentIndex == 7 || currentIndex == 11)) {
                    int sum = 0;
                    for (int k = 0; k < 18; k++)
                        sum += hitCounts[k];
                    if (achievements[2] == 0 || sum < achievements[2])
                        achievements[2] = sum;
                }
                if (collided != 0)
                    achievements[17]++;
                // layoutTable sets choiceResult; a nonzero value means the outcome is decided and
                // the result message is shown.
                layoutTable();
                if (choiceResult != 0) {
                    // Table types 4 and 5 choose the other win message; index 11 uses its own
                    // string.
                    boolean singles = levelTable[currentIndex][0] == 4 || levelTable[currentIndex][0] == 5;
                    int msg = 279;
                    resultFlag = 1;
                    if (singles) {
                        if (currentIndex == 11)
                            msg = 281;
                        else
                            msg = 280;
                    }
                    // Both -1 and -2 override the win message with string 282 and resultFlag 2.
                    if (choiceResult == -1) {
                        msg = 282;
                        resultFlag = 2;
                    } else
                        if (choiceResult == -2) {
                            msg = 282;
                            resultFlag = 2;
                        }
                    labelStrings = wrapText(getStringBytes(msg), fontId, 111);
                    animStep = -16;
                    // Redirects to state 24, so the final gameState write records 24 instead of 6.
                    state = 24;
                    break;
                }
                // An undecided result stays in state 6 with only the soft keys changed.
                setSoftKeys(-1, 4);
                break;

            case 7: // '\007'
                handleState(5);
                state = 5;
                break;

            // Counts the event in achievements[19] and adds one to the current level's hitCounts
            // before showing string 278.
            case 8: // '\b'
                achievements[19]++;
                hitCounts[currentLevel]++;
                animStep = -16;
                resultFlag = 2;
                labelStrings = wrapText(getStringBytes(278), fontId, 111);
                setSoftKeys(8, 7);
                break;

            // Adds one to the current level's hitCounts and puts the position, facing, tile and
            // cursor back at the last position.
            case 10: // '\n'
                animStep = -16;
                resultFlag = 3;
                labelStrings = wrapText(getStringBytes(277), fontId, 111);
                hitCounts[currentLevel]++;
                posX = lastX;
                posY = lastY;
                facing = baseSpeed;
                currentTile = brightness = nearestPoint(posX, posY);
                lastTile = currentTile;
                cursorX = posX;
                cursorY = posY;
                break;

            case 12: // '\f'
                // Stops all sounds and clears both sound ids before playing, so no earlier sound
                // stays marked as current.
                if (pendingAction != -1) {
                    stopSounds();
                    currentSoundId = -1;
                    lastIndex = -1;
                    playSound(pendingAction, 0, 1);
                    pendingAction = -1;
                }
                break;

            case 30: // '\036'
                handleState(0);
                state = 0;
                break;

            default:
                break;
        }
        // Reached by every case except the early return in case 3, so every state change restarts
        // frameCounter2 and tapCount.
        gameState = state;
        frameCounter2 = 0;
        tapCount = 0;
    }

    /**
     * Builds the result table. levelTable rows hold the type, the level count, one ammo index per
     * level and then blocks of level values. Dividing by numLevels + 1 gets numGroups by
     * truncation: 9 levels with 2 groups gives a length of 29, and 27/10 = 2. cellTable is
     * reallocated so the running sums start at zero.
     */
    private void layoutTable() {
        int numLevels = levelTable[currentIndex][1];
        int numGroups = (levelTable[currentIndex].length - 2) / (numLevels + 1);
        animPhase = 0;
        // Slot 0 holds the verdict, slots 1 to 14 hold fixed captions and slots from 15 hold one
        // name per group.
        labelTexts = new String[numGroups + 15];
        labelTexts[1] = getTitle();
        labelTexts[2] = getString(160);
        labelTexts[3] = getString(159);
        labelTexts[4] = getString(161);
        labelTexts[5] = getString(162);
        labelTexts[6] = getString(181);
        labelTexts[7] = getString(183);
        labelTexts[8] = getString(184);
        labelTexts[9] = getString(175);
        labelTexts[10] = getString(176);
        labelTexts[11] = getString(178);
        labelTexts[12] = getString(177);
        labelTexts[13] = getString(163);
        labelTexts[14] = getString(164);
        for (int k = 0; k < numGroups; k++)
            labelTexts[k + 15] = getString(154 + groupTables[currentIndex][k]);
        int maxLabelWidth = max(textWidth(fontId, labelTexts[1]), textWidth(fontId, labelTexts[7]));
        for (int k = 15; k < numGroups + 15; k++)
            maxLabelWidth = max(maxLabelWidth, textWidth(fontId, labelTexts[k]));
        cellTable = new int[154];
        // With more than one group the column list also shows rows 1 to 4 ahead of the two marked
        // comparison rows.
        columnIndexes = new byte[] { (byte) (numGroups + 2 | 0x80), (byte) (numGroups + 3 | 0x80) };
        if (numGroups > 1)
            columnIndexes = new byte[] { 1, 2, (byte) (numGroups + 2 | 0x80), 3, 4, (byte) (numGroups + 3 | 0x80) };
        int cellWidth = textWidth(fontId, "00") + 4;
        int remWidth = textWidth(fontId, labelTexts[3]) + 4;
        int arrowWidth = textWidth(fontId, "+/-") + 2;
        int target = 0;
        // scrollOffset acts as the row height; three groups add two extra rows of height.
        contentHeight = (numGroups + 2 + (numGroups == 3 ? 2 : 0)) * scrollOffset;
        // Subtotal columns: one for fewer than 9 levels, two for exactly 9 and three beyond.
        // actualLevels counts those columns too, so 18 levels give 21 columns, with 9, 19 and 20
        // skipped as cells.
        int boxCount = numLevels < 9 ? 1 : numLevels == 9 ? 2 : 3;
        contentWidth = boxCount * remWidth + numLevels * cellWidth + arrowWidth;
        // Fixed limits of 99 and 120 bound the visible area after the header and the label column;
        // when all rows fit vertically the width allowance grows.
        maxHeight = 99 - (12 + scrollOffset * 5 + 5);
        maxWidth = 120 - (maxLabelWidth + 12 + 2 + 5);
        if (contentHeight <= maxHeight)
            maxWidth = 120 - (maxLabelWidth + 8 + 2) + 1;
        int actualLevels = numLevels < 9 ? numLevels + 1 : numLevels == 9 ? 11 : 21;
        int curBlueTotal = 0;
        // Types 2 and 4 compare the two rows level by level. Types 4 and 5 take minimums of paired
        // group rows and use the other message strings.
        boolean notBinary = levelTable[currentIndex][0] == 2 || levelTable[currentIndex][0] == 4;
        boolean compare = levelTable[currentIndex][0] == 4 || levelTable[currentIndex][0] == 5;
        scrollY = scrollX = 0;
        int offsetX = 0;
        for (int level = 0, ci = 0; level < actualLevels; level++) {
            // subtotal columns take no cell of their own
            if (numLevels < 9 && level == actualLevels - 1 || level == 9 || level == 10 && numLevels == 9 || level == 19 || level == 20) {
                offsetX += remWidth + arrowWidth;
                continue;
            }
            // Ammo indexes in levelTable are 1-based into ammoCounts.
            int ammoIndex = levelTable[currentIndex][ci + 2];
            byte ammoValue = ammoCounts[ammoIndex - 1];
            setCellValue(0, ci, ammoValue);
            // Group rows are filled only up to the current level; later columns keep zero.
            if (ci <= currentLevel)
                for (int r = 0; r < numGroups; r++)
                    setCellValue(r + 1, ci, levelTable[currentIndex][2 + (r + 1) * numLevels + ci] + ammoValue);
            if (ci == currentLevel) {
                // cellTable[20] is row 0's running ammo total, which here covers the levels up to
                // the current one.
                curBlueTotal = cellTable[20];
                target = offsetX;
            }
            setCellValue(numGroups + 1, ci, hitCounts[ci]);
            // In compare mode each comparison row takes the minimum of two group rows, rows 1 and
            // 2 and rows 3 and 4; otherwise it copies rows 1 and 2.
            int ground = compare ? min(cellTable[ci + 22], cellTable[ci + 44]) : cellTable[ci + 22];
            int ball = compare ? min(cellTable[ci + 66], cellTable[ci + 88]) : cellTable[ci + 44];
            setCellValue(numGroups + 2, ci, ground);
            setCellValue(numGroups + 3, ci, ball);
            offsetX += cellWidth;
            ci++;
        }
        if (contentWidth > maxWidth) {
            // Scroll is 8.8 fixed point, centred on the current level's column and clamped to the
            // overflow. For example, target 100 with maxWidth 60 gives (100 - 30) << 8 = 17920.
            scrollX = target - (maxWidth >> 1) << 8;
            if (scrollX < 0)
                scrollX = 0;
            if (scrollX > contentWidth - maxWidth << 8)
                scrollX = contentWidth - maxWidth << 8;
        }
        if (contentHeight > maxHeight) {
            // Vertical scroll starts at maxHeight << 8 and is then clamped to the overflow.
            scrollY = maxHeight << 8;
            if (scrollY < 0)
                scrollY = 0;
            if (scrollY > contentHeight - maxHeight << 8)
                scrollY = contentHeight - maxHeight << 8;
        }
        int more = 0;
        int less = 0;
        boolean advise = false;
        // Counts per-level wins of the first comparison row in more and of the second in less.
        // advise is set when half the margin exceeds the remaining levels: more 5 and less -5 give
        // 10 >> 1 = 5, and 5 > 4 holds when 4 levels remain.
        if (notBinary) {
            for (int i2 = 0; i2 < numLevels; i2++)
                if (cellTable[22 * (numGroups + 2) + i2] < cellTable[22 * (numGroups + 3) + i2]) {
                    less++;
                    more--;
                } else
                    if (cellTable[22 * (numGroups + 2) + i2] > cellTable[22 * (numGroups + 3) + i2]) {
                        less--;
                        more++;
                    }
            if (max(less, more) - min(less, more) >> 1 > numLevels - (currentLevel + 1))
                advise = true;
        } else
            for (int i = 0; i < numLevels; i++) {
                less += cellTable[22 * (numGroups + 2) + i];
                more += cellTable[22 * (numGroups + 3) + i];
            }
        // Before the last level, and unless the margin already decides it, only a progress text is
        // shown and choiceResult stays 0.
        if (currentLevel + 1 < levelTable[currentIndex][1] && !advise) {
            if (notBinary) {
                if (more < 0)
                    labelTexts[0] = (0 - more) + " " + getString(180);
                else
                    if (more > 0)
                        labelTexts[0] = more + " " + getString(179);
                    else
                        labelTexts[0] = getString(182);
            } else {
                // Compares row numGroups + 1's total with the ammo total up to the current level.
                int diff = cellTable[22 * (numGroups + 1) + 20] - curBlueTotal;
                if (diff < 0)
                    labelTexts[0] = (0 - diff) + " " + getString(171);
                else
                    if (diff > 0)
                        labelTexts[0] = diff + " " + getString(170);
                    else
                        labelTexts[0] = getString(169);
            }
            choiceResult = 0;
        } else
            switch (levelTable[currentIndex][0]) {
                case 0: // '\0'
                case 1: // '\001'
                case 3: // '\003'
                case 5: // '\005'
                    if (more < less) {
                        labelTexts[0] = getString(compare ? 167 : 165);
                        choiceResult = 1;
                    } else
                        if (more > less) {
                            labelTexts[0] = getString(compare ? 168 : 166);
                            choiceResult = -1;
                        } else {
                            labelTexts[0] = getString(compare ? 174 : 173);
                            choiceResult = -2;
                        }
                    break;

                case 2: // '\002'
                case 4: // '\004'
                    if (more > less) {
                        labelTexts[0] = getString(compare ? 167 : 165);
                        choiceResult = 1;
                    } else
                        if (more < less) {
                            labelTexts[0] = getString(compare ? 168 : 166);
                            choiceResult = -1;
                        } else {
                            labelTexts[0] = getString(compare ? 174 : 173);
                            choiceResult = -2;
                        }
                    // When the margin decides the result early, the text gains the margin and the
                    // number of remaining levels.
                    if (advise) {
                        if (more < 0)
                            labelTexts[0] = labelTexts[0] + " " + expandWithParameters(4, getString(172), String.valueOf(0 - more));
                        else
                            if (more > 0)
                                labelTexts[0] = labelTexts[0] + " " + expandWithParameters(4, getString(172), String.valueOf(more));
                        labelTexts[0] = expandWithParameters(18, labelTexts[0], String.valueOf(numLevels - (currentLevel + 1)));
                    }
                    break;

                default:
                    break;
            }
        layoutDone = 1;
    }

    /**
     * Writes one cell and keeps its row's sums in step: column 20 always, column 21 by value minus
     * that level's ammo for columns up to the current level, and column 18 or 19 by whether the
     * ammo index is below 10. For example, ammo 4 and value 5 at column 0 add 5 to column 20, 1 to
     * column 21 and 5 to column 18.
     */
    private static void setCellValue(int row, int column, int value) {
        cellTable[row * 22 + column] = value;
        cellTable[row * 22 + 20] += value;
        if (column <= currentLevel) cellTable[row * 22 + 21] += value - ammoCounts[levelTable[currentIndex][column + 2] - 1];
        if (levelTable[currentIndex][column + 2] - 1 < 9) cellTable[row * 22 + 18] += value; else cellTable[row * 22 + 19] += value;
    }

    private void sendEvent(int event) {
        // ORs the 0x10000000 flag onto the event code before passing it on.
        setRunMode(event | 0x10000000);
    }

    // Each %KEY% token is replaced by the text with string id 350 + its index.
    public final String expandPlaceholders(int id) {
        String newStr = getString(id);
        String[] keys = { "%ZERO%", "%FIRE%", "%STAR%", "%LEFT%", "%RIGHT%", "%UP%", "%DOWN%" };
        // Rescans every key while any '%' remains, so repeated tokens are all replaced.
        while (newStr.indexOf("%") != -1)
            for (int k = 0; k < keys.length; k++) {
                int pos = newStr.indexOf(keys[k]);
                if (pos != -1) {
                    int len = keys[k].length();
                    String replaced = newStr.substring(0, pos) + getString(k + 350);
                    // The tail is appended only when the key does not end the string.
                    if (pos != newStr.length() - len) replaced += newStr.substring(pos + len);
                    newStr = replaced;
                }
            }
        return newStr;
    }

    /**
     * Byte 0's low two bits give the bytes per character, with 1 meaning one byte; bit 2 flags a
     * break-offset table. Bytes 1 to 2 hold the length and bytes 3 to 4 the offset count, so
     * characters start at byte 3 or 5. Returns null for null input.
     */
    public final String[] wrapText(byte[] strBytes, int fid, int lineWidth) {
        if (strBytes == null) return null;
        String[] lines = null;
        short stringLength = readShort(strBytes, 1);
        short stringOffsetsLen = (strBytes[0] & 4) != 0 ? readShort(strBytes, 3) : (short) 0;
        int int_bs = stringOffsetsLen != 0 ? 5 : 3;
        int stringType = (strBytes[0] & 3);
        char[] chars = new char[stringLength + 1];
        int[] charLengths = new int[stringLength + 1];
        if (stringType == 1) {
            for (int k = 0; k < stringLength; k++) chars[k] = (char) (strBytes[int_bs + k] & 0xFF);
        } else
            for (int k = 0; k < stringLength; k++) chars[k] = (char) readShort(strBytes, int_bs + (k << 1));
        // A trailing newline makes the loop flush the last line without a special case.
        chars[stringLength] = '\n';
        int totLength = 0;
        for (int k = 0; k < stringLength; k++) {
            charLengths[k] = charWidth(fid, chars[k]);
            totLength += charLengths[k];
        }
        // A string that fits and has no newline comes back as a single line without the wrapping
        // passes.
        if (totLength <= lineWidth) {
            boolean lineBreaksFound = false;
            for (int k = 0; k < stringLength; k++)
                if (chars[k] == '\n') lineBreaksFound = true;
            if (!lineBreaksFound) {
                lines = new String[1];
                lines[0] = replaceBreakMarks(new String(chars, 0, stringLength));
                return lines;
            }
        }
        int[] stringOffsets = null;
        if (stringOffsetsLen != 0) {
            stringOffsets = new int[stringOffsetsLen];
            // Offsets follow the characters, one byte each for strings under 256 characters and
            // two bytes otherwise.
            if (stringLength < 256)
                for (int k = 0; k < stringOffsetsLen; k++) stringOffsets[k] = strBytes[int_bs + stringLength * stringType + k] & 0xFF; else
                for (int k = 0; k < stringOffsetsLen; k++) stringOffsets[k] = readShort(strBytes, int_bs + stringLength * stringType + (k << 1));
        }
        int spaceSize = charWidth(fid, ' ');
        int dashSize = charWidth(fid, '-');
        // first pass counts the lines, second pass fills them
        for (int type = 0; type < 2; type++) {
            int ntext = 0;
            int tstart = 0;
            int wlength = 0;
            int curWordLength = 0;
            int curtextplace = 0;
            int curstringOffsetPos = 0;
            for (int k = 0; k <= stringLength; k++) {
                char curchar = chars[k];
                // Offset positions are hyphenation points; breaking there reserves room for a
                // dash.
                boolean isStringBreakPoint = curstringOffsetPos < stringOffsetsLen && k == stringOffsets[curstringOffsetPos];
                if (curchar == ' ' || curchar == '\n' || isStringBreakPoint) {
                    int extra = 0;
                    if (isStringBreakPoint) extra = dashSize;
                    // When the pending word would overflow, the line ends before that word with
                    // its trailing space dropped, and a dash is added when the line ended at an
                    // offset.
                    if (curtextplace + wlength + extra > lineWidth) {
                        int wordStart = k - curWordLength;
                        if (curtextplace != 0) {
                            if (type == 1) {
                                lines[ntext] = new String(chars, tstart, wordStart - tstart - (chars[wordStart - 1] == ' ' ? 1 : 0));
                                if (stringOffsetsLen != 0 && curstringOffsetPos != 0 && stringOffsets[curstringOffsetPos - 1] == wordStart) lines[ntext] += "-";
                            }
                            ntext++;
                        }
                        tstart = wordStart;
                        curtextplace = 0;
                    }
                    if (curchar == ' ') curtextplace += spaceSize;
                    curtextplace += wlength;
                    // At an offset the character belongs to the next word, so that word starts
                    // with length 1.
                    if (isStringBreakPoint) {
                        curWordLength = 1;
                        wlength = charLengths[k];
                    } else {
                        curWordLength = 0;
                        wlength = 0;
                    }
                    // A newline always ends a line, even a short one.
                    if (curchar == '\n') {
                        if (type == 1) lines[ntext] = new String(chars, tstart, k - tstart);
                        ntext++;
                        tstart = k + 1;
                        curtextplace = 0;
                    }
                } else {
                    // '\u00ac' is measured as a space but does not break the line
                    if (curchar == '\u00ac') wlength += spaceSize; else
                    wlength += charLengths[k];
                    if (!isStringBreakPoint) curWordLength++;
                }
                if (isStringBreakPoint) curstringOffsetPos++;
            }
            // The first pass only counts lines to size the array.
            if (type == 0) lines = new String[ntext];
        }
        for (int k = 0; k < lines.length; k++) lines[k] = replaceBreakMarks(lines[k]);
        return lines;
    }

    public final void addScaledTime(int pixels, long time) {
        int height = 0;
        // Speed is pixels * 12 * 512 / time, so 10 pixels over 100 gives 61440/100 = 614; a time
        // of zero throws ArithmeticException. Bit 0x40000 adds it and is checked before 0x80000,
        // which subtracts it.
        int movementSpeed = (int) ((pixels * 12 << 8 << 1) / time);
        if ((activeCount & 0x40000) != 0) elapsed += movementSpeed; else
        if ((activeCount & 0x80000) != 0) elapsed -= movementSpeed;
    }

    public static void updateScroll(long ms) {
        // State 2 raises the angle by about 32 per 200 ms, so 50 ms adds 1601/200 = 8. It is
        // capped at centerAngle + 33 and also stored in lastAngle for state 3.
        if (gameState == 2) {
            int next = angle + (32 * (int) ms + 1) / 200;
            if (next > centerAngle + 32) next = centerAngle + 33;
            angle = next;
            lastAngle = next;
            return;
        }
        if (gameState == 3) {
            // swingRange scaled to 256ths of 180, so 47 gives 66.
            int j = (swingRange << 8) / 180;
            // The rate depends on the state 2 end angle. With centerAngle 256 and lastAngle 288 it
            // is 144 - 96 = 48, and the cap is 576 + j, or 642 with j 66.
            int angleModifier = lastAngle > centerAngle ? (lastAngle >> 1) - 96 : (lastAngle >> 5) + 32;
            int next = angle + (angleModifier * (int) ms + 1) / 200;
            if (next > (centerAngle + 32 << 1) + j) next = (centerAngle + 32 << 1) + j;
            angle = next;
        }
    }
}
