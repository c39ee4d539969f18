/*
 * Runs the screens of a hole-based game on a 128x128 canvas: startup loading, logo and splash
 * screens, menus described by packed int layout records, name entry, and the hand-off into play.
 * runAsyncInit does the loading work of a run mode, and a mode carrying bit 0x10000000 is a
 * loading state that onTick only animates and drawContent shows as a loading bar. onTick and
 * updateTimed advance timers and turn key bits into runAction codes. openLayout prepares items,
 * hints and soft keys before wrapLayoutTexts fills entryLines and menuItems for drawLayout and
 * paintScrollBox. saveProfile and runAsyncInit's mode 1 share one record layout, and all state is
 * static.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    /**
     * First byte of the saved profile. -1 means no language was saved; string files and JAD
     * lookups then use index 0.
     */
    private static byte languageIndex;
    /**
     * Wrapped text per text entry of the current layout, indexed by the slot wrapLayoutTexts
     * writes into field +2 of each entry. Operator entries point at the operatorPrompts or
     * operatorMessages arrays rather than a wrapped copy.
     */
    private static String[][] entryLines = new String[16][];
    /**
     * Lines of the resume popup (string 30), wrapped on the first popup tick and dropped when a
     * key dismisses it, so the next popup wraps again.
     */
    private static String[] popupLines;
    /**
     * Eighteen groups of string ids read from chunks 25 to 42. Group n lists the strings whose
     * text holds the placeholder %n%, which getStringBytes fills.
     */
    private static int[][] dynamicIds;
    /**
     * String id that fills the %3% placeholder; openLayout and buildStageMenu set it just before
     * expanding each entry's help text.
     */
    private static int textIndex;
    /**
     * Per item id, an offset added to 188 to pick a string id; -1 means use byte 0 of the stage's
     * stageInfo record instead.
     */
    private static byte[] itemTypes;
    /**
     * Four bytes per stage: byte 0 is the fallback type offset, byte 1 the hint type shown on
     * layout 10 (0 for none), bytes 2 and 3 the reward items.
     */
    private static byte[] stageInfo;
    /**
     * Per item id, the action code that layout 11 puts on its soft key through pendingAction.
     */
    private static int[] itemCodes;
    /**
     * Thirteen saved ints; the entry of a finished stage is set to 0 in runAsyncInit mode 11.
     */
    private static int[] slotValues;
    /**
     * Bit set of stages whose hint has already been shown, saved with the profile.
     */
    private static int shownHints;
    /**
     * Bits 16 to 23 hold the hint type and the low byte an animation counter. onTick adds 2 per
     * tick on layout 10 while the counter is above 1, and drawLayout reads the counter to slide
     * the equipment card; 0 means no hint.
     */
    private static int hintState;
    /**
     * Wrapped text shown on the equipment card during the hint slide; cleared when the animation
     * ends.
     */
    private static String[] hintLines;
    /**
     * Action for layout 11's soft key: code 20 when coming from the stage list (layout 12),
     * otherwise the itemCodes entry of the selected item. -1 hides that soft key.
     */
    private static int pendingAction = -1;
    /**
     * Set when a code 43 action opens a layout and cleared by codes 1 and 11. Layouts 7 and 10
     * then give their soft-key entry found with findSoftKeyItem(false) the code 3 action instead
     * of code 1 with argument 5.
     */
    private static boolean altModeFlag;
    /**
     * One byte saved and restored with the profile and cleared by resetState.
     */
    private static byte stateFlags1;
    /**
     * Rows for the list and page boxes: [0] is a row's list label, [1] the heading drawn above the
     * box, and [2] onward the wrapped body lines.
     */
    private static String[][] menuItems;
    /**
     * Page index for the paged layouts: 0 to 8 without 7 on layout 2, and 0 or 1 on layout 4.
     */
    private static int cursorPos;
    /**
     * Characters offered in name entry, decoded in runAsyncInit mode 5 from the big-endian
     * two-byte pairs of chunk 11.
     */
    private static char[] charset;
    /**
     * Position in the six-character name, from 0 to 5.
     */
    private static int nameCursor;
    private static int splashImageId = -1;
    private static int lastCutinId = -1;
    /**
     * 1 while a round is under way, so re-entering the level in runAsyncInit mode 6 keeps the
     * saved counts and hole; saved with the profile.
     */
    private static byte roundInProgress;
    /**
     * Becomes 1 after the first trigger in play mode 12; from then on key bit 0x400 also triggers
     * in gameState 0.
     */
    private static byte autoCommand;
    /**
     * Adjustments edited on layout 20 with the left and right keys; codes 30 and 31 add them to
     * the par from holePars.
     */
    private static byte holeScoreOffset;
    private static byte roundScoreOffset;
    /**
     * Frame counter for the loading bar, advanced on every loading paint.
     */
    private static int animFrame;
    /**
     * Parsed from the Operator-Mode property. With 3, codes 6 and 7 continue in run mode 3
     * (operator logo) rather than 4; with 1 or 2, layout 5 gains an operator entry.
     */
    private static byte operatorMode;
    /**
     * Operator logo read from the Operator-Logo path; null when it is missing or fails to load,
     * and dropped by code 10 and when layout 5 opens.
     */
    private static Image logoImage;
    /**
     * Wrapped operator texts; layout entries with string id -1002 use operatorMessages and -1001
     * use operatorPrompts. Either is null when its property is missing or holds a malformed
     * escape.
     */
    private static String[] operatorMessages;
    private static String[] operatorPrompts;
    /**
     * Decoded Operator-Menu text, returned by getStringBytes for id -1000.
     */
    private static String operatorMenu;
    private static String operatorUrl;

    /**
     * Performs the loading work of the current run mode. The switch masks off bit 0x10000000, so a
     * mode set as 0x10000002 reaches case 2 just as 2 would. Several cases end by choosing the
     * next mode or opening a layout.
     */
    public final void runAsyncInit() {
        switch (runMode & 0xefffffff) {
            case 1:
                {
                    currentLayoutIndex = -1;
                    // Record 0 holds the profile; null when none has been saved yet.
                    byte[] data = loadRecordData(0);
                    boolean loaded = false;
                    int pos = 0;
                    if (data != null) {
                        // Any exception from a short or damaged record skips the rest and leaves
                        // loaded false, so a fresh profile is built below.
                        try {
                            // Record layout: one flag byte, then settingFlags, 33 statistics and
                            // optionBits as big-endian ints. The name length therefore starts at
                            // offset 141.
                            pos++;
                            languageIndex = data[0];
                            settingFlags = readInt2(data, 1);
                            pos += 4;
                            for (int i = 0; i < 33; i++) {
                                statistics[i] = readInt2(data, pos);
                                pos += 4;
                            }
                            optionBits = readInt2(data, pos);
                            pos += 4;
                            int namePos = pos;
                            int nameLength = readInt2(data, namePos);
                            namePos += 4;
                            // The name length comes from the record; resetState makes it six, and
                            // the name row in drawLayout reads six characters.
                            char[] name = new char[nameLength];
                            for (int i = 0; i < nameLength; i++) {
                                name[i] = (char) ((data[namePos++] & 0xff) << 8 | data[namePos++] & 0xff);
                            }
                            charBuffer = name;
                            // Skips the 4-byte length and 2 bytes per char. A 6-char name places
                            // currentStage at 141 + 4 + 12 = 157.
                            int p = pos + ((charBuffer.length << 1) + 4);
                            // The currentStage byte follows the name.
                            currentStage = data[p++];
                            shownHints = readInt2(data, p);
                            p += 4;
                            // slotValues is allocated here when resetState has not already done
                            // so.
                            if (slotValues == null) {
                                slotValues = new int[13];
                            }
                            for (int i = 0; i < 13; i++) {
                                slotValues[i] = readInt2(data, p);
                                p += 4;
                            }
                            stateFlags1 = data[p++];
                            byte count;
                            // A zero count leaves itemIds as it was.
                            if ((count = data[p++]) > 0) {
                                itemIds = new byte[count];
                                for (int i = 0; i < count; i++) {
                                    itemIds[i] = data[p++];
                                }
                            }
                            // freePlayStage, roundInProgress, levelType and currentHole follow as
                            // single bytes, in the order saveProfile writes them.
                            freePlayStage = data[p++];
                            roundInProgress = data[p++];
                            levelType = data[p++];
                            currentHole = data[p++];
                            // Eighteen counts, two bytes each, high byte first.
                            for (int i = 0; i < 18; i++) {
                                hitCounts[i] = (short) ((data[p++] & 0xff) << 8 | data[p++] & 0xff);
                            }
                            loaded = true;
                            // Bit 2 of settingFlags is cleared after every successful load,
                            // whatever the record held.
                            settingFlags &= ~4;
                        } catch (Exception e) {}
                    }
                    // No usable record: start a fresh profile. resetState increments
                    // statistics[32], which is then set back to 0, and settingFlags ends as 0x12,
                    // bits 1 and 4.
                    if (!loaded) {
                        languageIndex = -1;
                        settingFlags = 0;
                        resetState();
                        statistics[32] = 0;
                        settingFlags = 16;
                        settingFlags = 0x10 | 2;
                    }
                    loadResourceMap();
                    stateTime = 0;
                    loadPackage(4);
                    fontId = loadFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, -1);
                    // Every image slot starts at -1 so unused slots read as empty. Slot 32 is the
                    // arrow sprite that drawLayout draws in several transformed frames.
                    for (int i = 0; i < imageSlots.length; i++) {
                        imageSlots[i] = -1;
                    }
                    imageSlots[1] = loadImage(3, -1, 1, false);
                    imageSlots[2] = loadImage(4, -1, 1, false);
                    imageSlots[3] = loadImage(5, -1, 1, false);
                    imageSlots[4] = loadImage(6, -1, 1, false);
                    imageSlots[32] = loadImage(7, -1, 201, false);
                    imageSlots[33] = loadImage(9, -1, 1, false);
                    imageSlots[37] = loadImage(14, -1, 1, false);
                    imageSlots[39] = loadImage(12, -1, 1, true);
                    // loadOperatorProperties wraps the operator properties with fontId, so it must run
                    // after fontId is set. A languageIndex of -1 means no saved language and loads strings
                    // with index 0, as getJadProperty does.
                    if (languageIndex == -1) {
                        loadIdsFile(0);
                        loadOperatorProperties();
                    } else {
                        loadIdsFile(languageIndex);
                        loadOperatorProperties();
                    }
                    // Each block below brackets its reads with loadPackage and unloadPackage of
                    // the same package number.
                    unloadPackage(4);
                    loadPackage(1);
                    loadResources();
                    unloadPackage(1);
                    // Fills defaultConfig from the equipment row of the loaded stage.
                    loadStageStats();
                    loadPackage(2);
                    splashImageId = loadImage(0, -1, 1, true);
                    unloadPackage(2);
                    // Mode 2 without the loading bit starts the logo sequence, which updateTimed
                    // times.
                    setRunMode(2);
                    stateTime = 0;
                    tickCount = 0;
                    return;
                }
            case 2:
                {
                    loadPackage(2);
                    // The next logo image is loaded before the old one is released; logoStep 0 or
                    // 1 picks image 0 or 1.
                    int oldImage = splashImageId;
                    splashImageId = loadImage(0 + logoStep, -1, 1, true);
                    unloadImage(oldImage);
                    unloadPackage(2);
                    return;
                }
            case 3:
                {
                    String path;
                    // A relative path gains a leading slash, so "logo.png" becomes "/logo.png",
                    // since Image.createImage takes a resource path.
                    if ((path = getJadProperty("Operator-Logo")) != null) {
                        if (path.charAt(0) != '/') {
                            path = new StringBuffer().append("/").append(path).toString();
                        }
                    } else {
                        path = "/gmg.png";
                    }
                    try {
                        // A failed load leaves logoImage null, and layout 14 then shows the
                        // operator message lines in its place.
                        logoImage = Image.createImage(path);
                    } catch (Exception e) {}
                    selectItem(14, 256);
                    return;
                }
            case 4:
                {
                    loadPackage(4);
                    // Item types, action codes, stage records and the 18 placeholder groups all
                    // come from package 4.
                    itemTypes = readChunk(22);
                    itemCodes = readIntArray(23);
                    stageInfo = readChunk(24);
                    dynamicIds = new int[18][];
                    for (int i = 0; i < 18; i++) {
                        dynamicIds[i] = readIntArray(i + 25);
                    }
                    loadLayoutImages(7);
                    loadLayoutImages(-1);
                    loadLayoutImages(10);
                    unloadPackage(4);
                    loadPackage(3);
                    // Sound ids 128, 129 and 130 are loaded here; playMusic later starts 128 for
                    // menus.
                    loadSound(128);
                    loadSound(-1);
                    loadSound(-1);
                    loadSound(129);
                    loadSound(-1);
                    loadSound(-1);
                    loadSound(-1);
                    loadSound(130);
                    loadSound(-1);
                    loadSound(-1);
                    loadSound(-1);
                    loadSound(-1);
                    unloadPackage(3);
                    loadPackage(2);
                    int oldImage = splashImageId;
                    // Splash image 2 replaces the logo; in mode 4 onTick shows it for 2000 ms
                    // before opening layout 5.
                    splashImageId = loadImage(2, -1, 1, true);
                    unloadImage(oldImage);
                    unloadPackage(2);
                    return;
                }
            case 5:
                // Only the name-entry layout 15 needs the charset; package 4 is unloaded either
                // way.
                if (currentLayoutIndex == 15) {
                    loadPackage(4);
                    byte[] chars;
                    charset = new char[(chars = readChunk(11)).length >> 1];
                    for (int i = 0; i < charset.length; i++) {
                        charset[i] = (char) (((chars[i << 1] & 0xff) << 8) + (chars[(i << 1) + 1] & 0xff));
                    }
                }
                unloadPackage(4);
                return;
            case 6:
                // Items without the 0x80 mark are dropped before a level loads, and buffers are
                // freed before the level is cleared and reloaded.
                compactItems();
                freeBuffers();
                clearLevel();
                loadPackage(1);
                // Stroke counts reset for a fresh stage or when ammoLeft is set. Otherwise
                // roundInProgress 1 keeps the saved hitCounts and currentHole when the level is entered again.
                if (roundInProgress == 0 || ammoLeft != -1) {
                    if (ammoLeft != -1) {
                        levelType = 1;
                    } else {
                        levelType = (byte) levelTable[currentStage][0];
                    }
                    currentHole = 0;
                    for (int i = 0; i < 18; i++) {
                        hitCounts[i] = 0;
                    }
                    // A round started with ammoLeft set is not marked in progress, so it is never
                    // resumed.
                    if (ammoLeft == -1) {
                        roundInProgress = 1;
                    }
                }
                unloadPackage(1);
                loadLevel(true);
                allocateBuffers();
                setRunMode(9);
                return;
            case 9:
                // Copies the view heading and position into the render state, then mode 10 renders
                // in steps.
                renderMap();
                renderHeading = viewHeading;
                cursorX = posX;
                cursorY = posY;
                renderStepIndex = 0;
                setRunMode(10);
                return;
            case 10:
                // The loop ends only once renderStep has made renderStepIndex negative, so all
                // steps run in this one call.
                while (renderStepIndex >= 0) {
                    renderStep();
                }
                // The state is saved, and play starts in mode 12 with handleState(30).
                saveState();
                dirtyFlag = 0;
                setRunMode(12);
                handleState(30);
                setSoftKeys(10, 10);
                return;
            case 11:
                // Advances to the next hole. A stageResult of zero reloads the level for it;
                // positive and negative results count in statistics 15 and 16 respectively.
                currentHole++;
                if (stageResult == 0) {
                    freeBuffers();
                    clearLevel();
                    loadLevel(true);
                    allocateBuffers();
                    setSoftKeys(10, 10);
                    return;
                }
                roundInProgress = 0;
                if (stageResult > 0) {
                    slotValues[currentStage] = 0;
                    statistics[15]++;
                    // Rewards come only outside free play; addItem ignores -1 and an item already
                    // held.
                    if (freePlayStage == -1) {
                        // stageInfo holds 4 bytes per stage, and bytes 2 and 3 are the two reward
                        // items.
                        addItem(stageInfo[(currentStage << 2) + 2], false, -1);
                        addItem(stageInfo[(currentStage << 2) + 3], false, -1);
                    }
                    // The last stage is 11. Finishing it keeps currentStage at 11 and sets
                    // freePlayStage to 0, which switches stage lookups to row 12.
                    if (currentStage + 1 > 11) {
                        freePlayStage = 0;
                        currentStage = 11;
                    } else {
                        currentStage++;
                    }
                    saveProfile();
                    openLayout(8, 256);
                    return;
                }
                // A negative result ends the round without advancing the stage.
                statistics[16]++;
                saveProfile();
                openLayout(8, 256);
                return;
            case 13:
                // Mode 13, reached from code 19, saves and opens the item list, layout 8.
                saveProfile();
                selectItem(8, 256);
                return;
            case 14:
                // Mode 14, reached from code 28, clears the current hole's count before saving and
                // returning to layout 8.
                hitCounts[currentHole] = 0;
                saveProfile();
                openLayout(8, 256);
                return;
            case 15:
                // Mode 15, reached from code 8, wipes the profile, saves it and opens layout 5.
                resetState();
                saveProfile();
                selectItem(5, 256);
                return;
            default:
                super.runAsyncInit();
                return;
        }
    }

    /**
     * Reads the operator JAD properties. A missing or non-numeric Operator-Mode makes parseInt
     * throw and keeps the previous operatorMode.
     */
    private void loadOperatorProperties() {
        try {
            operatorMode = (byte) Integer.parseInt(getJadProperty("Operator-Mode"));
        } catch (Exception e) {}
        operatorMessages = getPropertyLines("Operator-Message");
        operatorPrompts = getPropertyLines("Operator-Prompt");
        operatorMenu = decodeUnicodeEscapes(getJadProperty("Operator-Menu"));
        operatorUrl = getJadProperty("Operator-URL");
    }

    /**
     * Returns the property decoded and wrapped to 116 px with fontId, or null when it is missing
     * or has a malformed escape.
     */
    private String[] getPropertyLines(String key) {
        String[] lines = null;
        String value;
        String decoded;
        if ((value = getJadProperty(key)) != null && (decoded = decodeUnicodeEscapes(value)) != null) {
            lines = wrapString(decoded, fontId, 116);
        }
        return lines;
    }

    // Looks up a JAD property, then its language-specific and generic variants.
    private String getJadProperty(String name) {
        String value = null;
        try {
            // For "Operator-URL" the lookups are "Operator-URL", then "Operator-URL-" plus the two
            // characters readTwoCharString returns for the language index, then "Operator-URL-gn".
            // Any exception yields null.
            if ((value = app.getAppProperty(name)) == null) {
                String localizedName = new StringBuffer().append(name).append("-")
                        .append(readTwoCharString(languageIndex < 0 ? 0 : languageIndex)).toString();
                if ((value = app.getAppProperty(localizedName)) == null) {
                    String genericName = new StringBuffer().append(name).append("-gn").toString();
                    value = app.getAppProperty(genericName);
                }
            }
        } catch (Exception e) {}
        return value;
    }

    /**
     * Turns each backslash, 'u' and four hex digits into one char and copies all other characters;
     * "x" followed by backslash u 0041 becomes "xA". Four characters that are not hex make
     * parseInt throw, and the whole result is then null. The output is never longer than the
     * input, so buf sized to the input length is enough.
     */
    private static String decodeUnicodeEscapes(String s) {
        if (s == null) {
            return null;
        }
        int pos = 0;
        int count = 0;
        int length;
        char[] buf = new char[length = s.length()];
        try {
            while (pos < length) {
                char ch;
                // A backslash-u with fewer than six characters left in the string is copied as
                // plain text.
                if ((ch = s.charAt(pos)) == '\\' && pos + 6 <= length && s.charAt(pos + 1) == 'u') {
                    buf[count++] = (char) Integer.parseInt(s.substring(pos + 2, pos + 6), 16);
                    pos += 6;
                    continue;
                }
                buf[count++] = ch;
                pos++;
            }
        } catch (Exception e) {
            buf = null;
        }
        String result = null;
        if (buf != null) {
            result = new String(buf, 0, count);
        }
        return result;
    }

    /**
     * Slice 10 loads the two star frames: drawLayout uses slot 72 for levels reached and 71 for
     * the rest.
     */
    private void loadLayoutImages(int slice) {
        if (slice == 10) {
            imageSlots[71] = loadImage(18, -1, 1, true);
            imageSlots[72] = loadImage(20, -1, 1, true);
            return;
        }
        // The condition holds only for slice 7, which loads chunk 17's images into imageSlots from
        // index 44.
        if (slice == 7) {
            // Chunk 17 lists one image id per slot from 44; -1 leaves that slot empty. Slot 44 is
            // the icon drawn in the stage grid.
            int[] images = readIntArray(17);
            for (int i = 0; i < images.length; i++) {
                if (images[i] != -1) {
                    imageSlots[i + 44] = loadImage(images[i], -1, 1, false);
                } else {
                    imageSlots[i + 44] = -1;
                }
            }
        }
    }

    /**
     * Starts soundId unless it is already current; -1 leaves the current sound playing. While the
     * resume popup bit is set it restarts even the current sound.
     */
    private void playMusic(int soundId) {
        if (soundId == -1) {
            return;
        }
        if (currentSoundId != soundId || (displayFlags & 0x10) != 0) {
            stopSound(currentSoundId);
            playSound(soundId, 0, 0);
            currentSoundId = soundId;
        }
    }

    /**
     * Stops the current sound, if any, and marks none as current.
     */
    private void stopCurrentSound() {
        if (currentSoundId == -1) {
            return;
        }
        stopSound(currentSoundId);
        currentSoundId = -1;
    }

    public final synchronized void updateTimed(long timeElapsed) {
        // Like onTick, the timers stand still while the resume popup (bit 0x10) is up.
        if ((displayFlags & 0x10) != 0) {
            return;
        }
        // logoTimer accumulates real elapsed time only in mode 2. After the first 2000 ms logoStep
        // is 1 and mode 0x10000002 lets runAsyncInit case 2 load image 1; after the second,
        // logoStep is 2 and layout 0 opens.
        if (runMode == 2 && (logoTimer = (int) (logoTimer + timeElapsed)) >= 2000) {
            if (++logoStep < 2) {
                setRunMode(268435458);
                logoTimer = 0;
            } else {
                selectItem(0, 256);
            }
        }
        // In play, swing progress uses the real elapsed time rather than the fixed 100 ms tick.
        if (runMode == 12) {
            advanceSwing(timeElapsed);
        }
    }

    /**
     * Fixed-step update; each call counts as 100 ms in animPhase and stateTime.
     */
    public final synchronized void onTick() {
        // While loading, only the loading counter advances, cycling 0 to 19.
        if ((runMode & 0x10000000) != 0) {
            loadingTick = (loadingTick + 1) % 20;
            return;
        }
        if ((displayFlags & 0x10) != 0) {
            // The popup text is wrapped once and kept until the popup is dismissed.
            if (popupLines == null) {
                popupLines = wrapText(getStringBytes(30), fontId, 128);
            }
            // Any input dismisses the popup.
            if (inputFlags != 0) {
                popupLines = null;
                if (currentSoundId != -1) {
                    // Must run while bit 0x10 is still set. playMusic restarts a sound only when
                    // the id differs or that bit is set, so this replays the sound that was
                    // current when the popup appeared.
                    playMusic(currentSoundId);
                }
                displayFlags &= ~0x10;
            }
            return;
        }
        animPhase += 100;
        stateTime += 100;
        tickCount++;
        switch (runMode) {
            // Mode 0 starts the profile load in runAsyncInit case 1.
            case 0:
                setRunMode(268435457);
                return;
            case 3:
                return;
            case 4:
                // The splash stays 2000 ms, 20 ticks, then its image is freed and layout 5 opens.
                if (stateTime >= 2000) {
                    unloadImage(splashImageId);
                    selectItem(5, 256);
                    return;
                }
                break;
            case 5:
                {
                    // While layout 10's hint animates, input is ignored. The counter rises by 2
                    // per tick from 2 and passes 64 on the 32nd tick; its low byte then becomes 1,
                    // which stops the animation and drops the hint text.
                    if (currentLayoutIndex == 10 && (hintState & 0xff) > 1) {
                        if (((hintState += 2) & 0xff) > 64) {
                            hintState = hintState & ~0xff | 1;
                            hintLines = null;
                        }
                        break;
                    }
                    // Key bit 0x100000 runs the action of the soft-key entry findSoftKeyItem(true)
                    // finds, or code 2, which activates the selected row, when there is none.
                    if ((inputFlags & 0x100000) != 0) {
                        int item;
                        if ((item = findSoftKeyItem(true)) != -1) {
                            runAction(currentLayout[item + 3]);
                        } else {
                            runAction(131072);
                        }
                    } else if ((inputFlags & 0x1000000) != 0) {
                        // Bits 0x1000000 and 0x2000000 run the actions of the soft-key entries
                        // found with true and false.
                        int item;
                        if ((item = findSoftKeyItem(true)) != -1) {
                            runAction(currentLayout[item + 3]);
                        }
                    } else if ((inputFlags & 0x2000000) != 0) {
                        int item;
                        if ((item = findSoftKeyItem(false)) != -1) {
                            runAction(currentLayout[item + 3]);
                        }
                    } else if ((inputFlags & 0x40000) != 0) {
                        // Bit 0x40000 moves up: name entry steps the character forward in charset,
                        // list layouts 8, 9 and 12 move listRow, and other layouts move the
                        // selection.
                        if (currentLayoutIndex == 15) {
                            moveNameCursor(0, 1);
                        } else if (currentLayoutIndex != 8 && currentLayoutIndex != 9 && currentLayoutIndex != 12) {
                            moveSelection(-1, 256, true);
                        } else if (--listRow < 0) {
                            listRow = 0;
                        }
                        // Resetting stateTime after a press makes key repeat wait 500 ms;
                        // animPhase restarts from 0.
                        stateTime = 0;
                        animPhase = 0;
                    } else if ((inputFlags & 0x80000) != 0) {
                        if (currentLayoutIndex == 15) {
                            moveNameCursor(0, -1);
                        } else if (currentLayoutIndex == 8) {
                            if (itemIds != null && ++listRow >= itemIds.length) {
                                listRow = (byte) (itemIds.length - 1);
                            }
                        } else if (currentLayoutIndex == 9) {
                            if (++listRow >= 33) {
                                listRow = 32;
                            }
                        } else if (currentLayoutIndex == 12) {
                            if (++listRow >= 12) {
                                listRow = 11;
                            }
                        } else {
                            moveSelection(1, 256, true);
                        }
                        stateTime = 0;
                        animPhase = 0;
                    } else if ((inputFlags & 0x10000) != 0) {
                        // Bit 0x10000 is left: on layout 20 it lowers the offset of the selected
                        // row, layouts 2 and 4 turn to the previous page, and other layouts run
                        // the left arrow entry's action.
                        if (currentLayoutIndex == 15) {
                            moveNameCursor(-1, 0);
                        } else if (currentLayoutIndex == 20) {
                            // The score offsets change only while row 2 (hole) or row 3 (round) is
                            // selected, and they have no bounds here.
                            holeScoreOffset -= selectedItem == 2 ? 1 : 0;
                            roundScoreOffset -= selectedItem == 3 ? 1 : 0;
                        } else if (currentLayoutIndex == 2) {
                            runAction(1769472);
                        } else if (currentLayoutIndex == 4) {
                            runAction(2752512);
                        } else {
                            int item;
                            if ((item = findArrow(false)) != -1) {
                                int action = currentLayout[item + 2];
                                // An arrow whose action is code 2 runs only on layout -1 or when
                                // the selected row's action is code 5, so left and right toggle a
                                // setting row but do nothing on plain rows.
                                if (currentLayoutIndex == -1 || (action & 0xff0000) != 131072
                                        || (currentLayout[currentItemOffset(selectedItem) + 3] & 0xff0000) == 327680) {
                                    runAction(action);
                                }
                            }
                        }
                    } else if ((inputFlags & 0x20000) != 0) {
                        // Bit 0x20000 mirrors the left key with the right arrow and the next page.
                        if (currentLayoutIndex == 15) {
                            moveNameCursor(1, 0);
                        } else if (currentLayoutIndex == 20) {
                            holeScoreOffset += selectedItem == 2 ? 1 : 0;
                            roundScoreOffset += selectedItem == 3 ? 1 : 0;
                        } else if (currentLayoutIndex == 2) {
                            runAction(1703936);
                        } else if (currentLayoutIndex == 4) {
                            runAction(2686976);
                        } else {
                            int item;
                            if ((item = findArrow(true)) != -1) {
                                int action = currentLayout[item + 2];
                                if (currentLayoutIndex == -1 || (action & 0xff0000) != 131072
                                        || (currentLayout[currentItemOffset(selectedItem) + 3] & 0xff0000) == 327680) {
                                    runAction(action);
                                }
                            }
                        }
                    }
                    // Key repeat while a direction is held
                    if (currentLayoutIndex == 15) {
                        if (stateTime > 500) {
                            // Past 500 ms, a direction held from the previous tick steps once per
                            // tick. A fresh press resets stateTime, so repeats start 500 ms after
                            // it.
                            if ((activeKeys & 0x40000) != 0 && (inputFlags & 0x40000) == 0) {
                                moveNameCursor(0, 1);
                                break;
                            }
                            if ((activeKeys & 0x80000) != 0 && (inputFlags & 0x80000) == 0) {
                                moveNameCursor(0, -1);
                                break;
                            }
                            stateTime = 0;
                            break;
                        }
                    } else if (currentLayoutIndex != 8 && currentLayoutIndex != 9 && currentLayoutIndex != 12) {
                        if (currentLayoutIndex != 11 && currentLayoutIndex != 2 && currentLayoutIndex != 4
                                && currentLayoutIndex != 19 && currentLayoutIndex != 16 && currentLayoutIndex != -1) {
                            if (currentLayoutIndex == -1 && menuItems != null) {
                                listRow = 0;
                                scrollByKeys(menuItems[0].length - 2, 100L);
                            }
                        } else if (menuItems != null) {
                            if (listRow >= menuItems.length) {
                                listRow = 0;
                            }
                            scrollByKeys(menuItems[listRow].length - 2, 100L);
                            break;
                        }
                    } else if (stateTime > 500) {
                        if ((activeKeys & 0x40000) != 0) {
                            if (--listRow < 0) {
                                listRow = 0;
                            }
                            animPhase = 0;
                            break;
                        }
                        if ((activeKeys & 0x80000) != 0) {
                            if (currentLayoutIndex == 8) {
                                if (itemIds != null && ++listRow >= itemIds.length) {
                                    listRow = (byte) (itemIds.length - 1);
                                }
                            } else if (currentLayoutIndex == 12) {
                                if (++listRow >= 12) {
                                    listRow = 11;
                                }
                            } else if (++listRow >= 33) {
                                listRow = 32;
                            }
                            animPhase = 0;
                            break;
                        }
                        stateTime = 0;
                        break;
                    }
                    return;
                }
            case 7:
                // Mode 7 returns to play mode 12.
                setSoftKeys(10, 10);
                setRunMode(12);
                return;
            // Modes 9 and 10 set without the loading bit re-enter with it, so their runAsyncInit
            // work runs behind the loading bar; mode 11 continues as mode 9 with the bit.
            case 9:
                setRunMode(268435465);
                return;
            case 10:
                setRunMode(268435466);
                return;
            case 11:
                setRunMode(268435465);
                break;
            case 12:
                // update runs one 100 ms play step. Either soft-key bit opens layout 18 unless
                // gameState is 6 or 8.
                update(100L);
                if ((inputFlags & 0x3000000) != 0 && gameState != 6 && gameState != 8) {
                    selectItem(18, 256);
                }
                // In gameState 0, event bit 1, or key 0x400 once autoCommand is 1, opens layout 20
                // when ammoLeft is negative; eventFlags is cleared either way.
                if (gameState == 0 && ((eventFlags & 1) != 0 || autoCommand == 1 && (inputFlags & 0x400) != 0)) {
                    if (ammoLeft < 0) {
                        selectItem(20, 256);
                    }
                    eventFlags = 0;
                    autoCommand = 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints by run mode; a mode with the loading bit, or mode 0, draws only the loading bar.
     */
    public final synchronized void drawContent(Graphics g) {
        g.setClip(0, 0, 128, 128);
        if ((runMode & 0x10000000) == 0 && runMode != 0) {
            setFont(g, fontId);
            // While the resume popup is up it replaces the whole screen.
            if ((displayFlags & 0x10) != 0) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                // The popup lines are centred as a block, 12 px per line: three lines put the
                // first line's centre at (128 - 36) / 2 = 46.
                for (int i = 0; popupLines != null && i < popupLines.length; i++) {
                    drawString(g, popupLines[i], 64, (128 - popupLines.length * 12 >> 1) + i * 12, Graphics.HCENTER | Graphics.VCENTER, -1);
                }
                return;
            }
            switch (runMode) {
                // Modes 2 and 4 show the current logo or splash image centred on white.
                case 2:
                    g.setColor(16777215);
                    g.fillRect(0, 0, 128, 128);
                    drawTransformed(g, splashImageId, 0, 0, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                case 4:
                    g.setColor(16777215);
                    g.fillRect(0, 0, 128, 128);
                    drawTransformed(g, splashImageId, 0, 0, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                case 5:
                    drawLayout(g);
                    paintContent(g);
                    return;
                case 6:
                    g.setColor(16777215);
                    g.fillRect(0, 0, 128, 128);
                    return;
                case 12:
                    // Play mode 12 draws only the scene; soft-key icons are drawn by paintContent
                    // in menu mode 5.
                    drawScene(g);
                    break;
                default:
                    break;
            }
            return;
        }
        // Animated loading bar
        int offset = animFrame++ % 14 * 3;
        g.setColor(-16777216);
        g.fillRect(48, 114, 32, 4);
        g.setClip(49, 114, 30, 4);
        int[] colors = {-16777116, -13814910, -10918240, -7956035, -5059365, -2097159};
        // Six dots 3 px apart trail the head at offset, which steps 3 px per frame from 0 to 39
        // and wraps; the clip keeps them inside the 30 px track.
        for (int i = 0; i < 6; i++) {
            g.setColor(colors[i]);
            g.fillRect(offset + 48 - i * 3, 115, 2, 2);
        }
        // The frame is drawn last, over the dots, with a slightly wider clip.
        g.setColor(-16774846);
        g.setClip(47, 113, 34, 6);
        g.drawRect(47, 113, 33, 5);
    }

    /**
     * Draws the footer band and, at the bottom corners, each soft-key icon whose label and image
     * slot are both set.
     */
    public final void paintContent(Graphics g) {
        g.setColor(2114);
        g.fillRect(0, 113, 128, 6);
        if (leftSoftKeyLabel != null && leftSoftKeyId >= 0) {
            drawFrame(g, imageSlots[leftSoftKeyId], 0, 120, 124, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (rightSoftKeyLabel != null && rightSoftKeyId >= 0) {
            drawFrame(g, imageSlots[rightSoftKeyId], 0, 8, 124, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Walks the current layout record and draws each entry top to bottom, advancing y by the
     * height each case sets. The record's header sits at [0] to [2], with [2] the panel style, and
     * entries start at index 3; an entry's +0 holds its length in ints in the low byte and its
     * type in the top byte, +1 a string id and +2 the entryLines slot. index counts entries so
     * rows can compare with selectedItem.
     */
    private void drawLayout(Graphics g) {
        rowHeight = 12;
        boolean fullWidthBar = currentLayoutIndex == 3 || currentLayoutIndex == 18 || currentLayoutIndex == 20;
        int y;
        // Layouts 18, 19 and 20 are drawn over the play scene and start lower, at y 12.
        if (currentLayoutIndex != 18 && currentLayoutIndex != 20 && currentLayoutIndex != 19) {
            paintBackground(g);
            y = 4;
        } else {
            drawScene(g);
            y = 12;
        }
        if (currentLayout == null) {
            return;
        }
        boolean hasNextArrow = false;
        boolean hasPrevArrow = false;
        // A first pass only notes which arrow entries (type 4, field +1 of 1 or other) exist, so
        // the header can show them.
        for (int pos = 3; pos < currentLayout.length; pos += currentLayout[pos] & 0xff) {
            if ((currentLayout[pos] & ~0xffffff) == 67108864) {
                if (currentLayout[pos + 1] == 1) {
                    hasNextArrow = true;
                } else {
                    hasPrevArrow = true;
                }
            }
        }
        int index = 0;
        for (int pos = 3; pos < currentLayout.length; pos += currentLayout[pos] & 0xff) {
            int height = 0;
            // Panel styles 4 and 5 draw their backdrop before the first entry; style 5 centres a
            // six-row box 76 px tall, from y 26.
            if (index == 0) {
                if (currentLayout[2] == 4) {
                    fillRectColor(g, 2, 4, 124, 100, 26);
                } else if (currentLayout[2] == 5) {
                    int boxHeight = 6 * rowHeight + 4;
                    fillRectColor(g, 2, 128 - boxHeight >> 1, 124, boxHeight, 26);
                }
            }
            switch (currentLayout[pos] & ~0xffffff) {
                case 16777216:
                    {
                        // A header whose field +3 low byte is not 255 starts at y 12; style 2
                        // instead draws a 97 px panel with the title at y 5 and moves y below it.
                        if ((currentLayout[pos + 3] & 0xff) != 255) {
                            y = 12;
                        }
                        if (currentLayout[2] == 2) {
                            fillRectColor(g, 2, 4, 124, 97, 26);
                            y = 5;
                            if (currentLayoutIndex != -1) {
                                drawString(g, entryLines[currentLayout[pos + 2]][0], 4, 5, Graphics.TOP | Graphics.LEFT, -1);
                            }
                            height = rowHeight + 1;
                        }
                        if (currentLayoutIndex != 3 && currentLayoutIndex != -1 && currentLayoutIndex != 15
                                && currentLayoutIndex != 18) {
                            if (hasNextArrow) {
                                // abs(tickCount % 6 - 3) runs 3, 2, 1, 0, 1, 2, so the arrows bob
                                // by up to 3 px.
                                drawTransformed(g, imageSlots[32], 0, 7, 0 + (125 - abs(tickCount % 6 - 3)),
                                        4 + (rowHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
                            }
                            if (hasPrevArrow) {
                                drawTransformed(g, imageSlots[32], 0, 3, 0 + (115 + abs(tickCount % 6 - 3)),
                                        4 + (rowHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
                            }
                        }
                        break;
                    }
                case 33554432:
                    // On layout 14 the operator-message entry shows the operator logo if it
                    // loaded, otherwise its lines centred.
                    if (currentLayoutIndex == 14 && currentLayout[pos + 1] == -1002) {
                        if (logoImage != null) {
                            g.drawImage(logoImage, 128 - logoImage.getWidth() >> 1, y, Graphics.TOP | Graphics.LEFT);
                            height = logoImage.getHeight();
                            break;
                        }
                        if (entryLines[currentLayout[pos + 2]] != null) {
                            height = entryLines[currentLayout[pos + 2]].length * rowHeight + 1;
                            drawLines(g, entryLines[currentLayout[pos + 2]], 64, y, Graphics.HCENTER | Graphics.TOP, rowHeight);
                        }
                        break;
                    }
                    height = entryLines[currentLayout[pos + 2]].length * rowHeight + 1;
                    // In style 5 the text is centred inside the 76 px box: three lines are 37 px
                    // tall, giving y = 26 + (76 - 37) / 2 = 45.
                    if (currentLayout[2] == 5) {
                        int boxHeight = 6 * rowHeight + 4;
                        y = (128 - boxHeight >> 1) + (boxHeight - height >> 1);
                    }
                    drawLines(g, entryLines[currentLayout[pos + 2]], 64, y, Graphics.HCENTER | Graphics.TOP, rowHeight);
                    break;
                case 50331648:
                    {
                        // Type 3 rows: the flag bits in the middle bytes of +0 choose how the
                        // value is shown; a row with none of them draws a plain selectable bar.
                        int type = currentLayout[pos] & 0xffff00;
                        int textY = y + 5;
                        // The low 16 bits of field +3 pick which settingFlags bit this row shows.
                        int state = (settingFlags & 1 << (currentLayout[pos + 3] & 0xffff)) != 0 ? 1 : 0;
                        String stateText = state == 1 ? getString(7) : getString(8);
                        String label = entryLines[currentLayout[pos + 2]][0];
                        // Mask 0xb000 covers bits 0x8000, 0x2000 and 0x1000, which all draw the
                        // on/off toggle; tab 0 is highlighted when the bit is set.
                        if ((type & 0xb000) != 0) {
                            paintTabs(g, stateText, 70, y, 1 - state, 2);
                            height = 15;
                            paintCursorBar(g, 9, y, 49, index == selectedItem, false);
                            drawString(g, label, 33, textY, Graphics.HCENTER | Graphics.VCENTER, -1);
                            if (index == selectedItem) {
                                drawTransformed(g, imageSlots[32], 0, 7, 67 - abs(tickCount % 6 - 3), y + 5, Graphics.VCENTER | Graphics.RIGHT);
                                drawTransformed(g, imageSlots[32], 0, 3, 0 + abs(tickCount % 6 - 3), y + 5, Graphics.VCENTER | Graphics.LEFT);
                            }
                            break;
                        }
                        if ((type & 0x200) != 0) {
                            // Bit 8 of optionBits picks both the highlighted tab and its label,
                            // string 42 or 43.
                            int option = optionBits >> 8 & 1;
                            paintTabs(g, getString(option + 42), 70, y, option, 2);
                            height = 15;
                            paintCursorBar(g, 9, y, 53, index == selectedItem, false);
                            drawString(g, label, 35, textY, Graphics.HCENTER | Graphics.VCENTER, -1);
                            if (index == selectedItem) {
                                drawTransformed(g, imageSlots[32], 0, 7, 71 - abs(tickCount % 6 - 3), y + 5, Graphics.VCENTER | Graphics.RIGHT);
                                drawTransformed(g, imageSlots[32], 0, 3, 0 + abs(tickCount % 6 - 3), y + 5, Graphics.VCENTER | Graphics.LEFT);
                            }
                            break;
                        }
                        if ((type & 0x400) != 0) {
                            // The low byte of optionBits is shown counted from 1 in one of three
                            // tabs: a value of 2 shows "3" in the third tab.
                            int level = optionBits & 0xff;
                            paintTabs(g, new StringBuffer().append("").append(level + 1).toString(), 70, y, level % 3, 3);
                            height = 15;
                            paintCursorBar(g, 9, y, 53, index == selectedItem, false);
                            drawString(g, label, 35, textY, Graphics.HCENTER | Graphics.VCENTER, -1);
                            if (index == selectedItem) {
                                drawTransformed(g, imageSlots[32], 0, 7, 71 - abs(tickCount % 6 - 3), y + 5, Graphics.VCENTER | Graphics.RIGHT);
                                drawTransformed(g, imageSlots[32], 0, 3, 0 + abs(tickCount % 6 - 3), y + 5, Graphics.VCENTER | Graphics.LEFT);
                            }
                            break;
                        }
                        if ((type & 0x10000) != 0) {
                            // Offsets show a sign only when positive, as "+2", "-1" or "0", in a
                            // single tab.
                            paintTabs(g, new StringBuffer().append(holeScoreOffset > 0 ? "+" : "").append(holeScoreOffset).toString(),
                                    70, y, 0, 1);
                            height = 15;
                            paintCursorBar(g, 9, y, 49, index == selectedItem, false);
                            drawString(g, label, 33, textY, Graphics.HCENTER | Graphics.VCENTER, -1);
                            if (index == selectedItem) {
                                drawTransformed(g, imageSlots[32], 0, 7, 67 - abs(tickCount % 6 - 3), y + 5, Graphics.VCENTER | Graphics.RIGHT);
                                drawTransformed(g, imageSlots[32], 0, 3, 0 + abs(tickCount % 6 - 3), y + 5, Graphics.VCENTER | Graphics.LEFT);
                            }
                            break;
                        }
                        if ((type & 0x20000) != 0) {
                            paintTabs(g, new StringBuffer().append(roundScoreOffset > 0 ? "+" : "").append(roundScoreOffset).toString(),
                                    70, y, 0, 1);
                            height = 15;
                            paintCursorBar(g, 9, y, 49, index == selectedItem, false);
                            drawString(g, label, 33, textY, Graphics.HCENTER | Graphics.VCENTER, -1);
                            if (index == selectedItem) {
                                drawTransformed(g, imageSlots[32], 0, 7, 67 - abs(tickCount % 6 - 3), y + 5, Graphics.VCENTER | Graphics.RIGHT);
                                drawTransformed(g, imageSlots[32], 0, 3, 0 + abs(tickCount % 6 - 3), y + 5, Graphics.VCENTER | Graphics.LEFT);
                            }
                            break;
                        }
                        if ((type & 0x800) != 0) {
                            // Name entry: first pass measures, second pass draws centred
                            paintCursorBar(g, 39, y, 49, index == selectedItem, false);
                            drawString(g, label, 64, textY, Graphics.HCENTER | Graphics.VCENTER, -1);
                            y += 22;
                            paintCursorBar(g, 15, y, 98, false, false);
                            height = 15;
                            int x = 64;
                            int charY = y;
                            int totalWidth = 0;
                            int spaceWidth = charWidth(fontId, ' ');
                            // Six characters 6 px wide sum to 36, so pass 1 starts at 64 - 18 =
                            // 46.
                            for (int pass = 0; pass < 2; pass++) {
                                if (pass == 1) {
                                    x -= totalWidth >> 1;
                                }
                                for (int i = 0; i < 6; i++) {
                                    int width = charWidth(fontId, charBuffer[i]);
                                    if (pass == 0) {
                                        totalWidth += width;
                                    } else {
                                        // The character at nameCursor draws in a contrasting
                                        // colour; blanks draw as an underline, which blinks at the
                                        // cursor on a 4-tick cycle, two ticks on.
                                        if (i != nameCursor) {
                                            g.setColor(8169964);
                                        } else {
                                            g.setColor(-1);
                                        }
                                        if (charBuffer[i] != ' ') {
                                            drawChars(g, null, charBuffer, i, 1, x, charY, Graphics.TOP | Graphics.LEFT, -1);
                                        } else if (i == nameCursor && (tickCount & 3) < 2 || i != nameCursor) {
                                            g.drawLine(x + 1, charY + rowHeight, x + spaceWidth - 2, charY + rowHeight);
                                        }
                                        if (i == nameCursor && (tickCount & 3) < 2) {
                                            g.drawLine(x, charY + rowHeight, x + width - 2, charY + rowHeight);
                                        }
                                        // Arrows above and below mark the cursor; a left arrow
                                        // shows when the cursor can move back, and a right arrow
                                        // after the last character only when the name is not empty
                                        // and the cursor is before index 5.
                                        if (i == nameCursor) {
                                            drawTransformed(g, imageSlots[32], 0, 0, x + (width + 1 >> 1) - 1, charY - 3, Graphics.HCENTER | Graphics.BOTTOM);
                                            drawTransformed(g, imageSlots[32], 0, 6, x + (width + 1 >> 1) - 1, y + 15 - 1, Graphics.HCENTER | Graphics.TOP);
                                        }
                                        if (i == 0 && nameCursor > 0) {
                                            drawTransformed(g, imageSlots[32], 0, 3, x - 3, charY + (rowHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
                                        }
                                        if (i == 5 && nameCursor < 5 && charBuffer[0] != ' ') {
                                            drawTransformed(g, imageSlots[32], 0, 7, x + width + 2, charY + (rowHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
                                        }
                                        x += width;
                                    }
                                }
                            }
                            break;
                        }
                        paintCursorBar(g, 9, y, 110, index == selectedItem, fullWidthBar);
                        height = 15;
                        drawString(g, entryLines[currentLayout[pos + 2]][0], 64, y + 5, Graphics.HCENTER | Graphics.VCENTER, -1);
                        break;
                    }
                case 83886080:
                    // Type 5 boxes: the flag bits choose a titled list (0x1000), a page of the
                    // selected row's body (0x2000), a tall list (0x20000), a list below a gap
                    // (0x100000), equipment cards (0x808000) or a stage grid (0x10000); a box with
                    // 0x80000, or with 0x4000 and none of the earlier bits, draws nothing.
                    if ((currentLayout[pos] & 0x1000) != 0) {
                        y--;
                        drawString(g, entryLines[currentLayout[pos + 2]][0], 4, y, Graphics.TOP | Graphics.LEFT, -1);
                        y += 12;
                        int boxHeight = rowHeight * 5 + 4;
                        paintScrollBox(g, 4, y, 120, boxHeight, -1, true);
                        y += 2 + rowHeight + boxHeight;
                        break;
                    }
                    if ((currentLayout[pos] & 0x2000) != 0) {
                        y--;
                        drawString(g, menuItems[listRow][1], 4, y, Graphics.TOP | Graphics.LEFT, -1);
                        y += 12;
                        int boxHeight = rowHeight * 5 + 4;
                        paintScrollBox(g, 4, y, 120, boxHeight, -1, false);
                        y += 2 + rowHeight + boxHeight;
                        break;
                    }
                    if ((currentLayout[pos] & 0x20000) != 0) {
                        y += 3;
                        paintScrollBox(g, 4, y, 120, rowHeight * 6 + 4, -1, true);
                        break;
                    }
                    if ((currentLayout[pos] & 0x80000) == 0) {
                        if ((currentLayout[pos] & 0x100000) != 0) {
                            y += 11;
                            int boxHeight = rowHeight * 5 + 4;
                            paintScrollBox(g, 4, y, 120, boxHeight, -1, true);
                            y += 2 + rowHeight + boxHeight;
                            break;
                        }
                        if ((currentLayout[pos] & 0x4000) == 0) {
                            if ((currentLayout[pos] & 0x808000) != 0) {
                                // Bit 0x800000 selects the ball card, which reads equipment column
                                // 0; otherwise column 1 is read. Row 12 holds the free-play
                                // equipment.
                                boolean ballCard = (currentLayout[pos] & 0x800000) != 0;
                                byte stage = freePlayStage != -1 ? 12 : currentStage;
                                int top = y;
                                int slide = 0;
                                int level = stageEquipment[stage][ballCard ? 0 : 1];
                                String[] lines = entryLines[currentLayout[pos + 2]];
                                if (hintState != 0) {
                                    // Hint types 1 to 4 animate the ball card and 5 to 8 the
                                    // other. With counter c: below 16 the hint text shows with one
                                    // star fewer; from 16 to 31 the card slides right by (c - 16)
                                    // * 8 px, so c 20 gives 32 px; from 32 to 47 it slides back
                                    // with the normal text; above 48 the top star blinks as bit 1
                                    // of c alternates.
                                    int hintType = hintState >> 16 & 0xff;
                                    if ((ballCard && hintType >= 1 && hintType <= 4 || !ballCard && hintType >= 5 && hintType <= 8)
                                            && (hintState & 0xff) > 1) {
                                        if ((hintState & 0xff) < 16) {
                                            level--;
                                            lines = hintLines;
                                        } else if ((hintState & 0xff) < 32) {
                                            slide = (hintState & 0xff) - 16 << 7 >> 4;
                                            level--;
                                            lines = hintLines;
                                        } else if ((hintState & 0xff) < 48) {
                                            slide = 48 - (hintState & 0xff) << 7 >> 4;
                                            level--;
                                        } else if ((hintState & 0xff) > 48 && (hintState >> 1 & 1) == 0) {
                                            level--;
                                        }
                                    }
                                }
                                // The text and the star row are centred together in the 38 px
                                // card: two lines give textTop = top + (38 - 36) / 2 = top + 1.
                                // Star i is filled when i <= level, so level 0 fills one of five.
                                fillRectColor(g, slide + 4, top, 120, 38, 27);
                                int lineCount = lines.length;
                                int textTop = top + (38 - (lineCount + 1) * rowHeight >> 1);
                                drawLines(g, lines, slide + 4 + 1, textTop, Graphics.TOP | Graphics.LEFT, rowHeight);
                                int starsY = textTop + lineCount * rowHeight;
                                int starsX = slide + 4 + 1;
                                for (int i = 0; i < 5; i++) {
                                    drawFrame(g, imageSlots[i <= level ? 72 : 71], 0, starsX + i * 14, starsY, Graphics.TOP | Graphics.LEFT);
                                }
                                height = 40;
                                break;
                            }
                            // The stage grid draws one icon per finished stage, six per row with
                            // gaps of (114 - 6w) / 5 px, moving 45 px down after the sixth; free
                            // play shows all 12.
                            if ((currentLayout[pos] & 0x10000) != 0) {
                                g.setColor(0);
                                g.fillRect(4, y, 120, 34);
                                g.fillRect(4, y + 37 + 8, 120, 34);
                                int x = 7;
                                y += 34;
                                for (int i = 0; i < (freePlayStage == -1 ? currentStage : 12); i++) {
                                    drawFrame(g, imageSlots[44], 0, x, y, Graphics.BOTTOM | Graphics.LEFT);
                                    int width = frameCellWidth(imageSlots[44]);
                                    x += width + (114 - width * 6) / 5;
                                    if (i == 5) {
                                        x = 7;
                                        y += 45;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 100663296:
                    {
                        // Type 6 page box: with bit 0x4000 its height fits the content but leaves
                        // room below; otherwise it is six rows ending at y 102. Its heading is the
                        // first entry's text (bit 0x10000) or the selected row's heading.
                        int contentHeight = 4 + (menuItems[0].length - 2) * rowHeight;
                        int boxHeight;
                        if ((currentLayout[pos] & 0x4000) != 0) {
                            boxHeight = min(contentHeight,
                                    128 - (y + 20) - rowHeight - ((currentLayout[pos] & 0x4000) != 0 ? 36 : 0));
                            y += (128 - (y + 20) - boxHeight >> 1) - 6;
                        } else {
                            boxHeight = rowHeight * 6 + 4;
                            y = 104 - boxHeight - 2;
                        }
                        paintScrollBox(g, 4, y, 120, boxHeight, -1, false);
                        if ((currentLayout[pos] & 0x10000) != 0) {
                            drawString(g, entryLines[currentLayout[5]][0], 6, y - rowHeight - 1, Graphics.TOP | Graphics.LEFT, -1);
                        } else {
                            drawString(g, menuItems[listRow][1], 6, y - rowHeight - 1, Graphics.TOP | Graphics.LEFT, -1);
                        }
                        // Bits 0x8000 or 0x2000 mark a paged box and draw page arrows beside the
                        // heading.
                        if ((currentLayout[pos] & 0xa000) != 0) {
                            drawTransformed(g, imageSlots[32], 0, 3, 110 + abs(tickCount % 6 - 3), y - 3, Graphics.BOTTOM | Graphics.LEFT);
                            drawTransformed(g, imageSlots[32], 0, 7, 124 - abs(tickCount % 6 - 3), y - 3, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                        height = boxHeight + 4;
                        break;
                    }
                default:
                    break;
            }
            y += height;
            index++;
        }
    }

    /**
     * Draws a 12 px row bar, in the selection colour when selected; toRightEdge widens it to the
     * screen edge.
     */
    private static void paintCursorBar(Graphics g, int x0, int y, int w, boolean selected, boolean toRightEdge) {
        if (toRightEdge) {
            w = 128 - x0;
        }
        g.setColor(selected ? 39168 : 89);
        g.fillRect(x0, y, w, 12);
    }

    private static void paintBackground(Graphics g) {
        g.setColor(8169964);
        g.fillRect(0, 0, 128, 128);
    }

    /**
     * Draws a panel of height h, at least 6, and the text of menuItems inside a 2 px margin. With
     * showList it lists each row's label and keeps listRow in view; otherwise it shows the body
     * lines of menuItems[listRow] at the current scrollPos.
     */
    private void paintScrollBox(Graphics g, int x, int y, int w, int h, int unused, boolean showList) {
        if (h < 6) {
            h = 6;
        }
        fillRectColor(g, x, y, 120, h, 27);
        int innerHeight = h - 4;
        if (menuItems != null && menuItems.length != 0) {
            int contentHeight = (showList ? menuItems.length : menuItems[listRow].length - 2) * rowHeight;
            if (showList) {
                if (listRow * rowHeight > innerHeight >> 1) {
                    // scrollPos is the scroll offset in 1/256 px. Once the selection passes half the
                    // box, the list scrolls to keep it on the middle row. A 72 px inner box holds
                    // 6 rows, so selecting row 5 scrolls by (5 - 3) * 12 = 24 px.
                    scrollPos = -(listRow - (innerHeight / rowHeight >> 1)) * rowHeight << 8;
                } else {
                    scrollPos = 0;
                }
            }
            // scrollPos is clamped to 0 at the top and to innerHeight - contentHeight at the
            // bottom, both in 1/256 px; ten 12 px rows in a 72 px area bottom out at -48 px.
            if (scrollPos > 0) {
                scrollPos = 0;
            }
            if (scrollPos < innerHeight - contentHeight << 8) {
                scrollPos = innerHeight - contentHeight << 8;
            }
            int offset = scrollPos >> 8;
            // A scroll bar appears only when the content is taller than the box; otherwise the
            // text is pinned to the top.
            if (contentHeight > innerHeight) {
                drawScrollBar(g, x + 120 - 2 - 4, y + 2, innerHeight, -offset, contentHeight, false);
            } else {
                offset = 0;
            }
            int lineY = y + 2 + offset;
            for (int i = showList ? 0 : 2; i < (showList ? menuItems.length : menuItems[listRow].length); i++) {
                // Rows more than one row outside the box are skipped, and the clip trims partial
                // rows.
                if (lineY >= y + 2 - rowHeight && lineY < y + 2 + h - 2 + rowHeight) {
                    String text = showList ? menuItems[i][0] : menuItems[listRow][i];
                    int shift = 0;
                    int textW = stringWidth(fontId, text);
                    g.setClip(x, y + 2, 112, innerHeight + 2);
                    // The selected list row gets a highlight bar, and its label shifts by
                    // marqueeOffset for its width inside a clip of one row.
                    if (showList && i == listRow && menuItems != null && menuItems.length > 0) {
                        g.setColor(39168);
                        g.fillRect(x, lineY, 112, 12);
                        shift = marqueeOffset(112, textW + 2);
                        g.setClip(x, lineY, 112, rowHeight);
                    }
                    drawString(g, text, x + 2 - shift, lineY, Graphics.TOP | Graphics.LEFT, -1);
                }
                lineY += rowHeight;
            }
        }
        // The full-screen clip is restored for later drawing.
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Draws max tabs from x: the selected one 38 px wide with txt centred, the others 8 px stubs,
     * and fills the rest of the row to the screen edge. With x 70, max 2 and selected 1, the stub
     * covers 71 to 76, the tab starts at 79 with text centred at 97, and the filler starts at 117.
     * It always returns 13.
     */
    private int paintTabs(Graphics g, String txt, int x, int y, int selected, int max) {
        for (int i = 0; i < max; i++) {
            if (i == selected) {
                int right = x + 38;
                g.setColor(89);
                g.fillRect(x + 1, y, 36, 11);
                if (txt != null) {
                    drawString(g, txt, right - 19, y + 5, Graphics.HCENTER | Graphics.VCENTER, -1);
                }
                x += 38;
            } else {
                g.setColor(89);
                g.fillRect(x + 1, y, 6, 11);
                x += 8;
            }
        }
        g.setColor(89);
        g.fillRect(x + 1, y, 128 - x, 11);
        return 13;
    }

    /**
     * Runs an action code: bits 16 to 23 are the code and the low 16 bits its argument; the cases
     * below name the code as the value shifted right by 16.
     */
    private void runAction(int selected) {
        switch (selected & 0xff0000) {
            // Code 1 with argument 5 also stops the sound, then falls into codes 11 and 43, which
            // open the layout named by the argument.
            case 65536:
                if ((selected & 0xffff) == 5) {
                    stopCurrentSound();
                }
            case 720896:
            case 2818048:
                // Leaving stage 12 sends the stage and hole back to 0.
                if (currentStage == 12) {
                    currentStage = 0;
                    currentHole = 0;
                }
                altModeFlag = (selected & 0xff0000) == 2818048;
                if (currentLayoutIndex == 3) {
                    saveProfile();
                }
                selectItem(selected & 0xffff, 256);
                // Code 11 also selects the row given by bits 28 and up: 0x200B0005 opens layout 5
                // with row 2 selected.
                if ((selected & 0xff0000) == 720896) {
                    selectedItem = (selected & ~0xffffff) >> 28;
                    return;
                }
                break;
            case 131072:
                // Code 2 on the item list clears the new mark of the chosen item and opens layout
                // 12 for item 22 or layout 11 otherwise; elsewhere it runs the selected row's own
                // action.
                if (currentLayoutIndex == 8) {
                    if (itemIds != null) {
                        itemIds[listRow] &= ~0x80;
                        if ((itemIds[listRow] & 0x7f) == 22) {
                            selectItem(12, 256);
                            return;
                        }
                        selectItem(11, 256);
                        return;
                    }
                    break;
                }
                runAction(currentLayout[currentItemOffset(selectedItem) + 3]);
                return;
            case 196608:
                // Code 3 goes back through the parent's restoreSelection; code 4 saves and quits.
                super.restoreSelection();
                return;
            case 262144:
                saveProfile();
                quit();
                return;
            case 327680:
                // Toggles the settingFlags bit named by the argument; bit 0 also stops the current
                // sound.
                settingFlags ^= 1 << (selected & 0xffff);
                if ((selected & 0xffff) == 0) {
                    stopCurrentSound();
                    return;
                }
                break;
            case 393216:
                // Codes 6 and 7 set or clear the settingFlags bit given by the argument, clear the
                // soft keys and continue in loading mode 3 when operatorMode is 3, else mode 4.
                settingFlags |= 1 << (selected & 0xffff);
                stateTime = 0;
                tickCount = 0;
                setSoftKeyLabels(null, null);
                setRunMode((operatorMode == 3 ? 3 : 4) | 0x10000000);
                return;
            case 458752:
                settingFlags &= ~(1 << (selected & 0xffff));
                stateTime = 0;
                tickCount = 0;
                setSoftKeyLabels(null, null);
                setRunMode((operatorMode == 3 ? 3 : 4) | 0x10000000);
                return;
            case 524288:
                // Code 8 starts mode 15, which resets and saves the profile.
                setRunMode(268435471);
                return;
            case 589824:
                // Code 9 makes layout 14's entry 2 run code 1 with argument 5, then loads the
                // operator logo in mode 3.
                menuLayouts[14][itemOffset(14, 2) + 3] = 65541;
                setRunMode(268435459);
                return;
            case 655360:
                // Code 10 continues with mode 4 and drops the operator logo.
                stateTime = 0;
                setRunMode(268435460);
                logoImage = null;
                break;
            case 786432:
                // Code 12 starts loading the run mode given by its argument; codes 13, 15 and 16
                // do nothing.
                setRunMode(selected & 0xffff | 0x10000000);
                return;
            case 851968:
                return;
            case 983040:
                return;
            case 1048576:
                return;
            case 1179648:
                // Code 18 accepts the name only when its first character is set: it marks bit 31
                // of optionBits and opens layout 16.
                if (charBuffer[0] != ' ') {
                    optionBits |= 0x80000000;
                    selectItem(16, 256);
                    return;
                }
                break;
            case 1245184:
                // Code 19 saves in mode 13 and then opens the item list.
                setRunMode(268435469);
                return;
            case 1310720:
                // Falls through into code 32 after clearing roundInProgress.
                roundInProgress = 0;
            case 2097152:
                {
                    scrollPos = 0;
                    stopCurrentSound();
                    // New marks are cleared from items 19 to 22 when they sit in the first two
                    // places, where addItem puts the items added most recently.
                    if (itemIds != null && itemIds.length >= 1 && ((itemIds[0] & 0x7f) == 19
                            || (itemIds[0] & 0x7f) == 20 || (itemIds[0] & 0x7f) == 21
                            || (itemIds[0] & 0x7f) == 22)) {
                        itemIds[0] &= ~0x80;
                    }
                    if (itemIds != null && itemIds.length >= 2 && ((itemIds[1] & 0x7f) == 19
                            || (itemIds[1] & 0x7f) == 20 || (itemIds[1] & 0x7f) == 21
                            || (itemIds[1] & 0x7f) == 22)) {
                        itemIds[1] &= ~0x80;
                    }
                    loadStageStats();
                    // defaultConfig is filled by loadStageStats just above.
                    shotStats[0] = defaultConfig[0];
                    shotStats[1] = defaultConfig[1];
                    shotStats[2] = defaultConfig[2];
                    shotStats[3] = defaultConfig[3];
                    accelX[0] = defaultConfig[4];
                    accelX[1] = defaultConfig[5];
                    accelY[0] = defaultConfig[6];
                    accelY[1] = defaultConfig[7];
                    // Mode 6 then loads the level with these shot values.
                    setRunMode(268435462);
                    return;
                }
            case 1376256:
                // Code 21 opens name entry until a name has been accepted (bit 31 of optionBits),
                // then the item list.
                if ((optionBits & 0x80000000) == 0) {
                    selectItem(15, 256);
                    return;
                }
                selectItem(8, 256);
                return;
            case 1441792:
                // Code 22 replays: outside ammo mode the round is marked in progress and the
                // current hole's count cleared before the level reloads.
                scrollPos = 0;
                if (ammoLeft == -1) {
                    roundInProgress = 1;
                }
                labelStrings = null;
                if (ammoLeft == -1) {
                    hitCounts[currentHole] = 0;
                }
                setRunMode(268435462);
                return;
            case 1507328:
                return;
            case 1638400:
                return;
            case 1703936:
                scrollPos = 0;
                // Codes 26 and 27 step layout 2's page forward and back over 0 to 8 without 7:
                // from 6 forward gives 8, and from 8 forward wraps to 0.
                if (++cursorPos == 7) {
                    cursorPos++;
                }
                if (cursorPos >= 9) {
                    cursorPos = 0;
                }
                wrapLayoutTexts();
                return;
            case 1769472:
                scrollPos = 0;
                if (--cursorPos == 7) {
                    cursorPos--;
                }
                if (cursorPos < 0) {
                    cursorPos = 8;
                }
                wrapLayoutTexts();
                return;
            case 1835008:
                // Code 28 at the first hole abandons the round and opens the item list; later
                // holes go through mode 14.
                if (currentHole == 0) {
                    roundInProgress = 0;
                    selectItem(8, 256);
                    return;
                }
                setRunMode(268435470);
                return;
            case 1900544:
                // Code 29 opens layout 6 when ammoLeft is set, otherwise layout 19.
                if (ammoLeft >= 0) {
                    selectItem(6, 256);
                    return;
                }
                selectItem(19, 256);
                return;
            case 1966080:
                {
                    // A levelTable row holds the stage type at [0] and the hole count at [1], then
                    // one 1-based holePars index per hole.
                    byte base = holePars[levelTable[currentStage][currentHole + 2] - 1];
                    // A par of 4 with holeScoreOffset -1 records 3 for this hole.
                    hitCounts[currentHole] = (short) (base + holeScoreOffset);
                    setSoftKeys(10, 10);
                    handleState(6);
                    setRunMode(12);
                    return;
                }
            case 2031616:
                {
                    // Spread the round's par (plus the offset) evenly, remainder on the last hole
                    int count = levelTable[currentStage][1];
                    int total = 0;
                    for (int i = 0; i < count; i++) {
                        total += holePars[levelTable[currentStage][i + 2] - 1];
                    }
                    // With a total of 10, offset 1 and 3 holes, each hole gets 3 and the last gets
                    // 3 + 2 = 5.
                    int average = (total + roundScoreOffset) / count;
                    int assigned = 0;
                    for (int i = 0; i < count; i++) {
                        hitCounts[i] = (short) average;
                        assigned += average;
                    }
                    hitCounts[count - 1] += total + roundScoreOffset - assigned;
                    // The last hole becomes current, so play resumes there with the whole round
                    // filled in.
                    currentHole = (byte) (count - 1);
                    setSoftKeys(10, 10);
                    handleState(6);
                    setRunMode(12);
                    return;
                }
            case 2162688:
                // Picking a stage from the list also sets freePlayStage, so stage lookups switch to
                // row 12.
                currentStage = freePlayStage = listRow;
                selectItem(11, 256);
                return;
            case 2228224:
                return;
            case 2621440:
                return;
            case 2686976:
                scrollPos = 0;
                // Codes 41 and 42 flip layout 4 between its two pages.
                if (++cursorPos >= 2) {
                    cursorPos = 0;
                }
                wrapLayoutTexts();
                return;
            case 2752512:
                scrollPos = 0;
                if (--cursorPos < 0) {
                    cursorPos = 1;
                }
                wrapLayoutTexts();
                return;
            case 2883584:
                return;
            case 2949120:
                return;
            case 3014656:
                // Code 46 clears the accepted-name bit and reopens name entry.
                optionBits &= 0x7fffffff;
                selectItem(15, 256);
                return;
            default:
                break;
        }
    }

    /**
     * Moves the name cursor by moveX and, when moveX is 0, cycles the character under it by moveY
     * through charset. nameLength counts characters before the first space. The cursor stays
     * between 0 and nameLength, below 6, and at 0 while the name is empty: with "AB" it can reach
     * 0, 1 or 2.
     */
    private void moveNameCursor(int moveX, int moveY) {
        char current = charBuffer[nameCursor];
        int i = 0;
        int found;
        while (true) {
            // A character missing from charset gives -1, so moving up starts from index 0 and
            // moving down from the last entry.
            if (i >= charset.length) {
                found = -1;
                break;
            }
            if (charset[i] == current) {
                found = i;
                break;
            }
            i++;
        }
        int charIndex = found;
        int nameLength;
        for (nameLength = 0; nameLength < charBuffer.length && charBuffer[nameLength] != ' '; nameLength++) {}
        if ((nameCursor += moveX) < 0) {
            nameCursor = 0;
        }
        if (nameCursor > 0 && (nameLength == 0 || nameCursor > nameLength || nameCursor == charBuffer.length)) {
            nameCursor -= moveX;
        }
        int next;
        if ((next = charIndex + moveY) < 0) {
            next = charset.length - 1;
        }
        if (next >= charset.length) {
            next = 0;
        }
        // charset[0] is skipped while a name exists unless the cursor is on its last character, so
        // only the end of the name can take that character.
        if (next == 0 && nameLength > 0 && nameCursor != nameLength - 1) {
            next += moveY;
        }
        if (next < 0) {
            next = charset.length - 1;
        }
        if (next >= charset.length) {
            next = 0;
        }
        if (moveX == 0) {
            charBuffer[nameCursor] = charset[next];
        }
        // The confirming soft key, string 9, only shows while the first character is not a space.
        if (charBuffer[0] == ' ') {
            setSoftKeyLabels(leftSoftKeyLabel, null);
            return;
        }
        setSoftKeyLabels(leftSoftKeyLabel, getString(9));
    }

    /**
     * Returns the offset of the arrow entry (type 4) whose field +1 is 1 for right or 0 for left,
     * or -1 when there is none.
     */
    private int findArrow(boolean right) {
        for (int i = 3; i < currentLayout.length; i += currentLayout[i] & 0xff) {
            if ((currentLayout[i] & ~0xffffff) == 67108864 && currentLayout[i + 1] == (right ? 1 : 0)) {
                return i;
            }
        }
        return -1;
    }

    // Replaces %n% placeholders for every dynamic group that lists this string id.
    public final byte[] getStringBytes(int id) {
        int page = 0;
        int found = 0;
        // Id -1000 is the operator menu text.
        if (id == -1000) {
            return encodeString(operatorMenu);
        }
        byte[] ret = super.getStringBytes(id);
        // Stage 12 holds the free-play equipment.
        byte stage = freePlayStage != -1 ? 12 : currentStage;
        // Each pass resumes the search at the group after the last match, so every group listing
        // id is applied once: an id in groups 1 and 6 has %1% and then %6% replaced.
        while (found != -1) {
            found = -1;
            String s = null;
            if (dynamicIds != null) {
                search: for (; page < 18; page++) {
                    for (int j = 0; j < dynamicIds[page].length; j++) {
                        if (dynamicIds[page][j] == id) {
                            found = page++;
                            break search;
                        }
                    }
                }
            }
            if (found != -1) {
                String key = new StringBuffer().append("%").append(found).append("%").toString();
                switch (found) {
                    case 0:
                        s = getPlayerName();
                        break;
                    case 1:
                        // %1% is the stage number counted from 1.
                        s = new StringBuffer().append("").append(currentStage + 1).toString();
                        break;
                    case 2:
                        {
                            // %2% counts the items still carrying the 0x80 new mark.
                            int count = 0;
                            if (itemIds != null) {
                                for (int k = 0; k < itemIds.length; k++) {
                                    if ((itemIds[k] & 0x80) == 128) {
                                        count++;
                                    }
                                }
                            }
                            s = new StringBuffer().append("").append(count).toString();
                            break;
                        }
                    case 3:
                        s = getString(textIndex);
                        break;
                    case 5:
                        s = new StringBuffer().append("").append(1).toString();
                        break;
                    case 6:
                        // %6% and %7% name the stage's equipment through string bases 80 and 86.
                        s = getString(80 + stageEquipment[stage][1]);
                        break;
                    case 7:
                        s = getString(86 + stageEquipment[stage][0]);
                        break;
                    case 8:
                        // %8% is the levelTable entry of the current hole.
                        s = new StringBuffer().append("").append(levelTable[currentStage][2 + currentHole]).toString();
                        break;
                    case 15:
                        s = null;
                        break;
                    case 17:
                        {
                            // %17% joins string 185, string 186 for stage types 2 and 4 or 187
                            // otherwise, a blank line and string 232.
                            String helpText = getString(232);
                            boolean shortForm = levelTable[currentStage][0] == 2 || levelTable[currentStage][0] == 4;
                            s = new StringBuffer().append(getString(185))
                                    .append(getString(186 + (shortForm ? 0 : 1))).append("\n\n").append(helpText)
                                    .toString();
                            break;
                        }
                    default:
                        break;
                }
                // Groups without a case leave their placeholder text unchanged.
                if (key != null && s != null) {
                    ret = replaceText(ret, key, s);
                }
            }
        }
        return ret;
    }

    /**
     * Counts the entries of the current layout by following each entry's length byte.
     */
    private int countItems() {
        int itemCount = 0;
        int col = 3;
        while (col < currentLayout.length) {
            col += currentLayout[col] & 0xff;
            itemCount++;
        }
        return itemCount;
    }

    private boolean hasItem(int slot, int itemType) {
        // Scans menuLayouts[5] for an entry whose field +3 equals itemType.
        for (int col = 3; col < menuLayouts[5].length; col += menuLayouts[5][col] & 0xff) {
            if (menuLayouts[5][col + 3] == itemType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a layout and resets the scroll position of its boxes.
     */
    public final void selectItem(int to, int size) {
        openLayout(to, size);
        scrollPos = 0;
    }

    public final void restoreSelection() {
        super.restoreSelection();
    }

    /**
     * Prepares and opens layout selected: builds per-layout data, calls setLayout, patches
     * entries, starts any hint, music and soft-key labels, and enters menu mode 5, with the
     * loading bit for layouts -1 and 15. Steps that read currentLayout must come after setLayout.
     */
    private void openLayout(int selected, int state) {
        if (selected == -1) {
            unloadPackage(4);
        }
        // The item list first adds the continue or start entries: with a round in progress 21 (22
        // in free play) and 20, otherwise 19 (22 in free play). addItem skips ids already held, so
        // reopening adds nothing twice.
        if (selected == 8) {
            flushPending();
            if (roundInProgress == 1) {
                if (freePlayStage == -1) {
                    addItem(21, false, -1);
                    addItem(20, false, -1);
                } else {
                    addItem(22, false, -1);
                    addItem(20, false, -1);
                }
            } else if (freePlayStage == -1) {
                addItem(19, false, -1);
            } else {
                addItem(22, false, -1);
            }
            listRow = 0;
            if (itemIds == null) {
                menuItems = null;
            } else {
                menuItems = new String[itemIds.length][];
                for (int i = 0; i < itemIds.length; i++) {
                    int item = itemIds[i] & 0x7f;
                    // textIndex feeds the %3% placeholder in this entry's help. Ids past itemTypes
                    // use type 4, and a type of -1 (188 - 1 = 187) falls back to byte 0 of the
                    // stage in stageInfo.
                    if ((textIndex = 188 + (item < itemTypes.length ? itemTypes[item] : (byte) 4)) == 187) {
                        textIndex = 188 + stageInfo[currentStage << 2];
                    }
                    // Each row holds the name, prefixed "* " when new, heading string 69, and the
                    // item's help wrapped to 111 px.
                    String extra = getString(69);
                    String name = getString(194 + (item << 1));
                    String[] help = wrapText(getStringBytes(194 + (item << 1) + 1), fontId, 111);
                    menuItems[i] = new String[help.length + 2];
                    menuItems[i][0] = (itemIds[i] & 0x80) != 0 ? new StringBuffer().append("* ").append(name).toString() : name;
                    menuItems[i][1] = extra;
                    for (int j = 2; j < menuItems[i].length; j++) {
                        menuItems[i][j] = help[j - 2];
                    }
                }
            }
        }
        if (selected == 11) {
            // The action for layout 11's soft key is chosen before setLayout and written into the
            // layout below.
            if (currentLayoutIndex == 12) {
                pendingAction = 1310720;
            } else {
                pendingAction = itemCodes[itemIds[listRow] & 0x7f];
            }
        }
        if (selected == 12) {
            buildStageMenu();
        }
        if (selected == 5) {
            cursorPos = 0;
            // With operatorMode 1 or 2, layout 5 gains one operator entry at position 6 showing
            // text -1000 and running code 1 with argument 13; hasItem keeps it from being added
            // twice.
            if ((operatorMode == 1 || operatorMode == 2) && !hasItem(5, 65549)) {
                insertItem(5, 6, makeItemRecord(-1000, 256, 65549));
            }
            logoImage = null;
        }
        setLayout(selected, state, false);
        byte stage = freePlayStage != -1 ? 12 : currentStage;
        hintState = 0;
        byte hintType;
        // Each stage shows its hint once. Bit (stage - 1) of shownHints records it and is
        // saved with the profile; stage 3 uses bit 2.
        if (selected == 10 && stage > 0 && (hintType = stageInfo[(stage - 1 << 2) + 1]) != 0
                && (shownHints >> stage - 1 & 1) == 0) {
            shownHints |= 1 << stage - 1;
            hintState = hintType << 16 | 2;
            boolean ballHint = hintType >= 1 && hintType <= 4;
            hintLines = wrapString(getString((ballHint ? 86 : 80) + stageEquipment[stage - 1][ballHint ? 0 : 1]), fontId, 112);
        }
        // Layouts -1 and 15 open through loading, so runAsyncInit case 5 runs first and loads the
        // charset for name entry.
        int modeBits = 0;
        if (selected == -1 || selected == 15) {
            modeBits = 268435456;
        }
        if (selected == 18) {
            // Layout 18 swaps the string ids of its fifth and second-to-last entries by whether
            // ammoLeft is set.
            if (ammoLeft >= 0) {
                currentLayout[currentItemOffset(4) + 1] = 28;
                currentLayout[currentItemOffset(countItems() - 2) + 1] = 0;
            } else {
                currentLayout[currentItemOffset(4) + 1] = 27;
                currentLayout[currentItemOffset(countItems() - 2) + 1] = 18;
            }
        } else if (selected == 19) {
            // Layout 19's second entry shows string 130 at the first hole and 32 afterwards.
            currentLayout[currentItemOffset(1) + 1] = currentHole == 0 ? 130 : 32;
        }
        wrapLayoutTexts();
        stateTime = 0;
        tickCount = 0;
        animPhase = 0;
        if (selected == 9) {
            buildStatsMenu();
        }
        setRunMode(5 | modeBits);
        // Opening a layout also dismisses the resume popup.
        displayFlags &= ~0x10;
        if (selected != 0 && selected != -1 && selected != 18 && selected != 20 && selected != 19
                && selected != 6) {
            // Panel style 2 keeps whatever sound is playing; other layouts start sound 128 unless
            // it is already current. Layouts 0, -1, 18, 19, 20 and 6 leave the sound alone.
            switch (currentLayout[2]) {
                case 2:
                    playMusic(-1);
                    break;
                default:
                    playMusic(128);
                    break;
            }
        }
        int leftLabel = -1;
        int rightLabel = -1;
        // Soft-key entries (type 0) give the label string in +1 and the side in +2: 0 for the left
        // label, anything else for the right.
        for (int i = 3; i < currentLayout.length; i += currentLayout[i] & 0xff) {
            if ((currentLayout[i] & ~0xffffff) == 0) {
                if (currentLayout[i + 2] == 0) {
                    leftLabel = currentLayout[i + 1];
                } else {
                    rightLabel = currentLayout[i + 1];
                }
            }
        }
        setSoftKeyLabels(leftLabel != -1 ? getString(leftLabel) : null, rightLabel != -1 ? getString(rightLabel) : null);
        if (selected == -1 && currentLayout[1] >> 16 == -1) {
            setSoftKeys(-1, 4);
        }
        if (currentLayoutIndex == 15 && charBuffer[0] == ' ') {
            setSoftKeyLabels(leftSoftKeyLabel, null);
        }
        if (selected == 11) {
            menuLayouts[selected][findSoftKeyItem(true) + 3] = pendingAction;
            setSoftKeys(5, pendingAction != -1 ? 4 : -1);
        }
        // In alternate mode the entry found with findSoftKeyItem(false) runs code 3, otherwise
        // code 1 with argument 5.
        if (selected == 7 || selected == 10) {
            currentLayout[findSoftKeyItem(false) + 3] = altModeFlag ? 196608 : 65541;
            setSoftKeys(altModeFlag ? 5 : 0, -1);
        }
    }

    /**
     * Rewraps the text of every entry in the current layout into entryLines or menuItems.
     */
    private void wrapLayoutTexts() {
        int slot = 0;
        for (int j = 3; j < currentLayout.length; j += currentLayout[j] & 0xff) {
            // Types 1, 2, 3 and 5 are text entries; type 6 page boxes fill menuItems through
            // setPageText.
            switch (currentLayout[j] & ~0xffffff) {
                case 16777216:
                case 33554432:
                case 50331648:
                case 83886080:
                    {
                        // Each text entry gets the next entryLines slot, and entryLines has room for
                        // 16.
                        currentLayout[j + 2] = slot;
                        if (currentLayout[j + 1] == -1001) {
                            entryLines[slot++] = operatorPrompts;
                            break;
                        }
                        if (currentLayout[j + 1] == -1002) {
                            entryLines[slot++] = operatorMessages;
                            break;
                        }
                        // Equipment cards wrap to 112 px, other entries to 116.
                        int width = 116;
                        if ((currentLayout[j] & 0x808000) != 0) {
                            width = 112;
                        }
                        entryLines[slot++] = wrapText(getStringBytes(currentLayout[j + 1]), fontId, width);
                        break;
                    }
                case 100663296:
                    // Paged boxes take text and title from cursorPos: bit 0x2000 uses texts from
                    // 141 and titles from 132, bit 0x8000 texts from 152 and titles from 150.
                    if ((currentLayout[j] & 0x2000) != 0) {
                        setPageText(141 + cursorPos, 132 + cursorPos);
                        break;
                    }
                    if ((currentLayout[j] & 0x8000) != 0) {
                        setPageText(152 + cursorPos, 150 + cursorPos);
                        break;
                    }
                    setPageText(currentLayout[j + 1], -1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies columns 2 onward of the stage's equipment row into defaultConfig, using row 12 in
     * free play.
     */
    private static void loadStageStats() {
        byte stage = freePlayStage != -1 ? 12 : currentStage;
        for (int i = 2; i < stageEquipment[stage].length; i++) {
            defaultConfig[i - 2] = (byte) stageEquipment[stage][i];
        }
    }

    /**
     * Adds item id to the front of itemIds with the 0x80 new mark, unless it is -1 or already
     * held. Adding 9 to [0x05] gives [0x89, 0x05].
     */
    private static void addItem(int id, boolean sub, int id2) {
        if (id == -1) {
            return;
        }
        boolean present = false;
        if (itemIds != null) {
            for (int i = 0; i < itemIds.length; i++) {
                if ((itemIds[i] & 0x7f) == id) {
                    present = true;
                }
            }
        }
        if (present) {
            return;
        }
        int oldLen;
        byte[] t = new byte[(oldLen = itemIds != null ? itemIds.length : 0) + 1];
        if (oldLen != 0) {
            System.arraycopy(itemIds, 0, t, 1, oldLen);
        }
        itemIds = t;
        t[0] = (byte) (id | 0x80);
    }

    /**
     * Keeps only items with the new mark, in order, and leaves itemIds null when none is marked.
     * [0x89, 0x05, 0x83] becomes [0x89, 0x83].
     */
    private static void compactItems() {
        int count = 0;
        if (itemIds != null) {
            for (int i = 0; i < itemIds.length; i++) {
                if ((itemIds[i] & 0x80) != 0) {
                    count++;
                }
            }
            if (count == 0) {
                itemIds = null;
                return;
            }
            if (count != itemIds.length) {
                byte[] t = new byte[count];
                int j = 0;
                for (int i = 0; i < itemIds.length; i++) {
                    if ((itemIds[i] & 0x80) != 0) {
                        t[j++] = itemIds[i];
                    }
                }
                itemIds = t;
            }
        }
    }

    /**
     * Builds a single menuItems row from textId: [0] empty, [1] the title string or empty for -1,
     * then the text wrapped to 111 px. On layout 2 the text's placeholders are expanded by
     * expandPlaceholders first.
     */
    private void setPageText(int textId, int titleId) {
        String[] lines;
        if (textId == -1001) {
            lines = operatorPrompts;
        } else if (textId == -1002) {
            lines = operatorMessages;
        } else {
            String s;
            if (currentLayoutIndex == 2) {
                s = expandPlaceholders(textId);
            } else {
                s = getString(textId);
            }
            lines = wrapString(s, fontId, 111);
        }
        (menuItems = new String[1][lines.length + 2])[0][0] = "";
        menuItems[0][1] = titleId != -1 ? getString(titleId) : "";
        for (int i = 2; i < menuItems[0].length; i++) {
            menuItems[0][i] = lines[i - 2];
        }
    }

    /**
     * Builds 33 rows "label : value" from strings 91 onward and statistics. Statistics 12 and 13
     * go through formatDistance with 1 and 8, and statistics 0 to 2, 12 and 13 show "--" when
     * zero.
     */
    private void buildStatsMenu() {
        listRow = 0;
        menuItems = new String[33][];
        for (int i = 0; i < 33; i++) {
            String label = getString(i + 91);
            String data = new StringBuffer().append("").append(statistics[i]).toString();
            if (i == 12) {
                if (statistics[i] == 0) {
                    data = "--";
                } else {
                    data = new StringBuffer().append("").append(formatDistance(statistics[i], 1)).toString();
                }
            } else if (i == 13) {
                if (statistics[i] == 0) {
                    data = "--";
                } else {
                    data = new StringBuffer().append("").append(formatDistance(statistics[i], 8)).toString();
                }
            } else if (i < 3 && statistics[i] == 0) {
                data = "--";
            }
            menuItems[i] = new String[1];
            menuItems[i][0] = new StringBuffer().append(label).append(" : ").append(data).toString();
        }
    }

    /**
     * Builds one row per stage for layout 12, all using name 232 and help 233; textIndex comes
     * from item 19's type or, for -1, byte 0 of each stage's stageInfo.
     */
    private void buildStageMenu() {
        menuItems = new String[12][];
        byte savedStage = currentStage;
        // currentStage steps through every stage so placeholders resolve per stage, and is restored
        // afterwards.
        currentStage = 0;
        while (currentStage < 12) {
            if ((textIndex = 188 + (19 < itemTypes.length ? itemTypes[19] : (byte) 4)) == 187) {
                textIndex = 188 + stageInfo[currentStage << 2];
            }
            String extra = getString(69);
            String name = getString(232);
            String[] help = wrapText(getStringBytes(233), fontId, 111);
            menuItems[currentStage] = new String[help.length + 2];
            menuItems[currentStage][0] = name;
            menuItems[currentStage][1] = extra;
            for (int j = 2; j < menuItems[currentStage].length; j++) {
                menuItems[currentStage][j] = help[j - 2];
            }
            currentStage++;
        }
        currentStage = savedStage;
    }

    /**
     * Returns the characters before the first space: "AB    " gives "AB", six spaces give an empty
     * string, and "A B   " stops at "A".
     */
    public final String getPlayerName() {
        int i;
        for (i = 0; i < charBuffer.length && charBuffer[i] != ' '; i++) {}
        return i == 0 ? "" : new String(charBuffer, 0, i);
    }

    // Record layout must match the loader in runAsyncInit.
    private void saveProfile() {
        try {
            ByteArrayOutputStream baos;
            (baos = new ByteArrayOutputStream()).write(languageIndex);
            writeInt(baos, settingFlags);
            for (int i = 0; i < 33; i++) {
                writeInt(baos, statistics[i]);
            }
            writeInt(baos, optionBits);
            // The name goes out as its length, then two bytes per character, which the loader
            // reads back from offset 141.
            writeChars(baos, charBuffer);
            baos.write(currentStage);
            writeInt(baos, shownHints);
            for (int i = 0; i < 13; i++) {
                // slotValues may be null before resetState has run; zeros are written then.
                if (slotValues == null) {
                    writeInt(baos, 0);
                } else {
                    writeInt(baos, slotValues[i]);
                }
            }
            baos.write(stateFlags1);
            // Item count as one byte, then each id with its new mark.
            baos.write(itemIds == null ? 0 : itemIds.length);
            if (itemIds != null) {
                for (int i = 0; i < itemIds.length; i++) {
                    baos.write(itemIds[i]);
                }
            }
            baos.write(freePlayStage);
            baos.write(roundInProgress);
            baos.write(levelType);
            baos.write(currentHole);
            for (int i = 0; i < 18; i++) {
                // Counts are written as 16 bits, high byte first.
                baos.write(hitCounts[i] >> 8 & 0xff);
                baos.write(hitCounts[i] & 0xff);
            }
            baos.close();
            saveRecordData(baos.toByteArray(), 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Resets the profile to a new player: options, name, stage, items, hints, hole counts and
     * statistics 0 to 31. statistics[32] is incremented instead, so it counts the resets.
     */
    private static void resetState() {
        int saveOptions = settingFlags;
        if ((runMode & 0xefffffff) == 15) {
            settingFlags |= saveOptions & 0x17;
        }
        optionBits = 0;
        // Six spaces is the empty name that getPlayerName and the name screen test for.
        charBuffer = new char[6];
        for (int i = 0; i < 6; i++) {
            charBuffer[i] = ' ';
        }
        slotValues = new int[13];
        itemIds = null;
        for (int i = 0; i < 32; i++) {
            statistics[i] = 0;
        }
        statistics[32]++;
        roundInProgress = 0;
        levelType = 0;
        currentStage = 0;
        shownHints = 0;
        freePlayStage = -1;
        for (int i = 0; i < hitCounts.length; i++) {
            hitCounts[i] = 0;
        }
        currentHole = 0;
        nameCursor = 0;
        autoCommand = 0;
        listRow = 0;
        stateFlags1 = 0;
    }

    /**
     * Writes v as four bytes, high first; readInt2 reads them back. 300 is written as 00 00 01 2C.
     */
    private static void writeInt(OutputStream os, int v) throws IOException {
        os.write(v >>> 24);
        os.write(v >> 16 & 0xff);
        os.write(v >> 8 & 0xff);
        os.write(v & 0xff);
    }

    /**
     * Reads a big-endian int at p: bytes 00 00 01 2C give 300.
     */
    private static int readInt2(byte[] a, int p) {
        return (a[p++] & 0xff) << 24 | (a[p++] & 0xff) << 16 | (a[p++] & 0xff) << 8 | a[p] & 0xff;
    }

    /**
     * Writes the array length as an int, then each char as two bytes, high first.
     */
    private static void writeChars(OutputStream os, char[] a) throws IOException {
        writeInt(os, a.length);
        for (int i = 0; i < a.length; i++) {
            os.write(a[i] >> 8 & 0xff);
            os.write(a[i] & 0xff);
        }
    }

    public final void keyPressed(int k) {
        // Only a popup already up when the key comes counts: the pause key opens one itself.
        int flags = displayFlags;
        super.keyPressed(k);
        // pendingKeys gets bit 0x40000000 for a key that reached an open popup.
        if ((flags & 0x10) != 0) {
            pendingKeys |= 0x40000000;
        }
    }
}
