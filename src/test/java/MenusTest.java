/*
 * Walks the main menu's pages in one game run and reads the game's private fields by reflection to
 * check what each page holds. Tests run in name order. Each returns to the main menu (layout 5),
 * so the next one can move to its own row. The helpers press a key and then wait for its effect,
 * since the loop may see a key late. f and g set the stage count directly. h holes out twice, once
 * with vibra off and once with it on, to compare the two.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's pages, one game run: each test starts and ends in the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    /**
     * Looks on GameScreen first and falls back to GameCanvas. Field.get ignores the instance for a
     * static field, so the shown screen serves for both kinds of field.
     */
    static Object get(String name) throws Exception {
        Field f;
        try {
            f = GameScreen.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            f = GameCanvas.class.getDeclaredField(name);
        }
        f.setAccessible(true);
        return f.get(Emulator.screen);
    }

    /**
     * Writes a static int of GameCanvas, which is why null works as the object.
     */
    static void set(String name, int value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    /** Presses a key and waits for its effect: on a busy machine the game may see it late. */
    static void key(int key, String what, Emulator.Condition effect) throws Exception {
        Emulator.press(key);
        Emulator.waitFor(what, effect);
    }

    /**
     * Presses down until the selection reaches the row. It waits for the selection to change after
     * each press, so a late key is never sent twice.
     */
    static void row(int row) throws Exception {
        while (Emulator.screen.selectedItem != row) {
            // Captured before the press so the lambda has a fixed value to compare with.
            int from = Emulator.screen.selectedItem;
            key(Emulator.DOWN, "row " + row, () -> Emulator.screen.selectedItem != from);
        }
    }

    static void open(int layout, int key) throws Exception {
        Emulator.press(key);
        Emulator.waitForLayout(layout);
    }

    static void turn(int key, String title) throws Exception {
        // Index 1 of the page holds its title, so the page has turned once the title matches.
        key(key, title, () -> title.equals(page()[1]));
    }

    /** The wrapped text of a record of the current layout. */
    static String[] text(int record) throws Exception {
        // The entry two past the record's offset in the layout is the record's index into
        // entryLines.
        return ((String[][]) get("entryLines"))[Emulator.screen.currentLayout[Emulator.screen.currentItemOffset(record) + 2]];
    }

    static String[] page() throws Exception {
        // Row 0 holds the current page's lines: the title at index 1 and the text from index 2 on.
        return ((String[][]) get("menuItems"))[0];
    }

    /**
     * Searches the three sound slots for id 128 and returns the sound loaded there, or null if no
     * slot holds that id.
     */
    static Sound music() throws Exception {
        int[] ids = (int[]) get("soundIds");
        for (int i = 0; i < 3; i++) {
            if (ids[i] == 128) {
                return ((Sound[]) get("sounds"))[i];
            }
        }
        return null;
    }

    /** Shoots, puts the ball down on the hole while it flies, and tells whether the phone vibrated. */
    static boolean holeOut() throws Exception {
        Emulator.waitFor("the tee", () -> GameCanvas.runMode == 12 && GameCanvas.gameState == 0);
        // Fires once per swing step until the ball flies (game state 4 or more). Each press waits
        // for the state to move on.
        while (GameCanvas.gameState < 4) {
            int swing = GameCanvas.gameState;
            key(Emulator.FIRE, "the swing", () -> GameCanvas.gameState != swing);
        }
        // Holding the screen's lock keeps the loop from stepping between these writes. The ball is
        // set on the goal with no speed and an altitude of -10000 all at once.
        synchronized (Emulator.screen) {
            GameCanvas.posX = (Integer) get("goalX");
            GameCanvas.posY = (Integer) get("goalY");
            set("velX", 0);
            set("velY", 0);
            set("altitude", -10000);
        }
        boolean[] vibrated = {false};
        // Checks the vibration on every poll because it may stop before state 11 is seen. The flag
        // keeps any vibration seen on the way.
        Emulator.waitFor("the ball in the hole", () -> {
            vibrated[0] |= DeviceControl.isVibrating();
            return GameCanvas.gameState == 11;
        });
        return vibrated[0];
    }

    @Test
    public void a_withoutOperatorKeysTheMainMenuHasNoOperatorRow() throws Exception {
        Emulator.startToMainMenu();
        // Entry 0 of the layout is 8 here and 9 with operator keys, as OperatorMenuTest checks.
        assertEquals(8, Emulator.screen.currentLayout[0]);
    }

    @Test
    public void b_helpPagesTurnWithLeftAndRightSkippingPage7AndScroll() throws Exception {
        row(4);
        open(2, Emulator.FIRE);
        assertEquals("Keys", page()[1]);
        assertEquals("Left/Right: aim.", page()[2]);
        // Holding down keeps scrolling. The end is 12 px for each text line past the six shown,
        // times 256. For a page of 10 entries: -(10-2-6)*12<<8 = -6144.
        Emulator.screen.keyPressed(Emulator.DOWN);
        Emulator.waitFor("the end of the text", () -> GameCanvas.scrollPos == -(page().length - 2 - 6) * 12 << 8);
        Emulator.screen.keyReleased(Emulator.DOWN);
        // From Keys, turning right passes the seven other titles and comes back to Keys. The check
        // after the loop shows that a turn resets the scroll.
        for (String title : "Aiming,Clubs,Shot types,Swing,Hazards,Scoring,Stages,Keys".split(",")) {
            turn(Emulator.RIGHT, title);
        }
        assertEquals(0, GameCanvas.scrollPos);
        // Left from the first page wraps to the last.
        turn(Emulator.LEFT, "Stages");
        open(5, Emulator.SOFT_RIGHT);
    }

    @Test
    public void c_aboutPagesTurnWithLeftAndRight() throws Exception {
        row(5);
        open(4, Emulator.FIRE);
        assertEquals("About", page()[1]);
        turn(Emulator.RIGHT, "Credits");
        turn(Emulator.RIGHT, "About");
        turn(Emulator.LEFT, "Credits");
        open(5, Emulator.SOFT_RIGHT);
    }

    @Test
    public void d_soundAndVibraRowsToggleStopTheMusicAndAreSavedOnLeavingOptions() throws Exception {
        // The music plays here because start-up answered the sound question with yes.
        assertEquals(Sound.SOUND_PLAYING, music().getState());
        row(3);
        open(3, Emulator.FIRE);
        // Bit 0 of settingFlags is sound and bit 1 is vibra.
        key(Emulator.FIRE, "sound off", () -> (GameCanvas.settingFlags & 1) == 0);
        assertEquals(Sound.SOUND_STOPPED, music().getState());
        key(Emulator.FIRE, "sound on", () -> (GameCanvas.settingFlags & 1) == 1);
        row(2);
        // Changing vibra does not restart the music while options stay open.
        key(Emulator.RIGHT, "vibra off", () -> (GameCanvas.settingFlags & 2) == 0);
        assertEquals(Sound.SOUND_STOPPED, music().getState());
        open(5, Emulator.SOFT_RIGHT);
        // Leaving options saves record 0. Its byte 4 holds both bits, and the value 1 means sound
        // on and vibra off. The music starts again.
        assertEquals(1, Emulator.screen.loadRecordData(0)[4] & 3);
        assertEquals(Sound.SOUND_PLAYING, music().getState());
    }

    @Test
    public void e_recordsListTheStatisticsAndFormatTheLongestShots() throws Exception {
        row(3);
        open(3, Emulator.FIRE);
        row(3);
        open(9, Emulator.FIRE);
        String[][] rows = (String[][]) get("menuItems");
        assertEquals(33, rows.length);
        assertEquals("Best front 9 : --", rows[0][0]);
        assertEquals("Longest shot : --", rows[12][0]);
        assertEquals("Longest putt : --", rows[13][0]);
        key(Emulator.DOWN, "row 1", () -> GameCanvas.listRow == 1);
        key(Emulator.UP, "row 0", () -> GameCanvas.listRow == 0);
        open(3, Emulator.SOFT_RIGHT);
        // Both hold yards times 256: 768 is 3 yards, and 256 is one yard, which the putt row shows
        // as 3 feet.
        GameCanvas.statistics[12] = 3 << 8;
        GameCanvas.statistics[13] = 256;
        open(9, Emulator.FIRE);
        rows = (String[][]) get("menuItems");
        assertEquals("Longest shot : 3y", rows[12][0]);
        assertEquals("Longest putt : 3ft", rows[13][0]);
        open(3, Emulator.SOFT_RIGHT);
        open(5, Emulator.SOFT_RIGHT);
    }

    @Test
    public void f_trophiesShowOnePerWonStageSixToARow() throws Exception {
        GameCanvas.currentStage = 7;
        row(3);
        open(3, Emulator.FIRE);
        row(4);
        open(7, Emulator.FIRE);
        // Paints the page into an off-screen 128x128 image so its pixels can be read.
        Image image = Image.createImage(128, 128);
        Emulator.screen.drawContent(image.getGraphics());
        String shown = "";
        for (int i = 0; i < 12; i++) {
            int[] pixel = new int[1];
            // The trophy's stem, 8 px in from its left and 8 px up from the bottom of its row
            image.getRGB(pixel, 0, 1, 7 + i % 6 * 19 + 8, 52 + i / 6 * 45 - 8, 1, 1);
            // Trophy i sits in column i % 6, 19 px apart from x 7, and in row i / 6, 45 px apart
            // with the first row ending at y 52. Trophy 7 is checked at (34, 89). Alpha is masked
            // off before the colour is compared.
            shown += (pixel[0] & 0xffffff) == 0xE0B000 ? "T" : ".";
        }
        assertEquals("TTTTTTT.....", shown);
        open(3, Emulator.SOFT_RIGHT);
        open(5, Emulator.SOFT_RIGHT);
    }

    @Test
    public void g_profileCardsPlayANewStagesHintOnce() throws Exception {
        // With two stages won, opening the profile plays a hint once. Value 2 in shownHints
        // records it, so the second visit leaves hintState at 0.
        GameCanvas.currentStage = 2;
        row(2);
        open(10, Emulator.FIRE);
        assertEquals("Ball: Basic", text(1)[0]);
        assertEquals("Clubs: Bronze", text(2)[0]);
        assertEquals("Clubs: Starter", ((String[]) get("hintLines"))[0]);
        Emulator.waitFor("the hint's end", () -> ((Integer) get("hintState") & 0xff) == 1);
        assertEquals(2, (Integer) get("shownHints") & 2);
        open(5, Emulator.SOFT_RIGHT);
        row(2);
        open(10, Emulator.FIRE);
        assertEquals(0, get("hintState"));
        open(5, Emulator.SOFT_RIGHT);
    }

    @Test
    public void h_aHoledBallVibratesOnlyWithVibraOn() throws Exception {
        row(1);
        open(15, Emulator.FIRE);
        // Up on an empty name sets a first letter, which lets the name be confirmed.
        key(Emulator.UP, "a name", () -> Emulator.screen.getPlayerName().length() > 0);
        open(16, Emulator.FIRE);
        open(8, Emulator.FIRE);
        open(11, Emulator.FIRE);
        key(Emulator.FIRE, "play", () -> GameCanvas.runMode != 5);
        // Vibra was switched off in d, so this hole-out must not vibrate.
        assertFalse(holeOut());
        Emulator.waitFor("the scorecard", () -> GameCanvas.gameState == 6);
        key(Emulator.FIRE, "hole 2", () -> GameCanvas.currentHole == 1 && GameCanvas.runMode == 12 && GameCanvas.gameState == 0);
        // The in-play menu's second row opens options, and the third row there turns vibra back
        // on.
        open(18, Emulator.SOFT_LEFT);
        row(1);
        open(1, Emulator.FIRE);
        row(2);
        key(Emulator.FIRE, "vibra on", () -> (GameCanvas.settingFlags & 2) == 2);
        open(18, Emulator.SOFT_RIGHT);
        // Back in layout 18 the selection is still on options, and up moves it to resume.
        key(Emulator.UP, "resume", () -> Emulator.screen.selectedItem == 0);
        key(Emulator.FIRE, "play", () -> GameCanvas.runMode == 12);
        assertTrue(holeOut());
    }
}
