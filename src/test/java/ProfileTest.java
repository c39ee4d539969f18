import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Name entry, rename, progress read back at start-up, reset and an unreadable record: one game run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {

    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, RIGHT = Emulator.RIGHT, FIRE = Emulator.FIRE;
    static byte[] saved;

    /** Wipes the profile in memory and runs start-up again (run mode 0), which reads the record store. */
    static void restart() throws Exception {
        // Holding the screen's lock keeps the loop from stepping or painting the wiped state.
        synchronized (Emulator.screen) {
            GameCanvas.optionBits = GameCanvas.settingFlags = GameCanvas.currentStage = GameCanvas.currentHole = 0;
            Arrays.fill(GameCanvas.charBuffer, 'X');
            Arrays.fill(GameCanvas.hitCounts, (short) 0);
            Arrays.fill(GameCanvas.statistics, 0);
            GameCanvas.itemIds = null;
            GameCanvas.runMode = 0;
        }
        Emulator.waitForLayout(0);
    }

    @Test
    public void a_nameEntryNamesTheProfile() throws Exception {
        GameScreen screen = Emulator.startToMainMenu();
        Emulator.press(FIRE);
        Emulator.waitForLayout(15);
        assertNull(GameCanvas.rightSoftKeyLabel);
        // Confirming or moving right with an empty name does nothing; down wraps to the last letter.
        Emulator.press(FIRE, RIGHT, UP, RIGHT, DOWN);
        assertEquals(15, screen.currentLayoutIndex);
        assertEquals("A9", screen.getPlayerName());
        assertNotNull(GameCanvas.rightSoftKeyLabel);
        Emulator.press(FIRE);
        Emulator.waitForLayout(16);
        assertTrue(GameCanvas.optionBits < 0);
        Emulator.press(FIRE);
        Emulator.waitForLayout(8);
    }

    @Test
    public void b_renameReopensNameEntryWithTheOldName() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT, DOWN, DOWN, FIRE);
        Emulator.waitForLayout(3);
        Emulator.press(DOWN, DOWN, DOWN, DOWN, FIRE);
        Emulator.waitForLayout(15);
        assertTrue(GameCanvas.optionBits >= 0);
        assertEquals("A9", Emulator.screen.getPlayerName());
        Emulator.press(FIRE);
        Emulator.waitForLayout(16);
    }

    @Test
    public void c_progressIsReadBackAtStartUp() throws Exception {
        // Stands in for a round played: stage 4 open at hole 3, 5 strokes on hole 2, a record, items.
        GameCanvas.currentStage = 3;
        GameCanvas.currentHole = 2;
        GameCanvas.hitCounts[1] = 5;
        GameCanvas.statistics[4] = 7;
        byte[] items = {(byte) 0x95, 20};
        GameCanvas.itemIds = items.clone();
        GameCanvas.settingFlags &= ~2;
        Emulator.press(FIRE);
        Emulator.waitForLayout(8);
        saved = Emulator.screen.loadRecordData(0);
        restart();
        assertEquals("A9", Emulator.screen.getPlayerName());
        assertTrue(GameCanvas.optionBits < 0);
        assertEquals(0x11, GameCanvas.settingFlags);
        assertEquals(3, GameCanvas.currentStage);
        assertEquals(2, GameCanvas.currentHole);
        assertEquals(5, GameCanvas.hitCounts[1]);
        assertEquals(7, GameCanvas.statistics[4]);
        assertArrayEquals(items, GameCanvas.itemIds);
    }

    @Test
    public void d_resetGivesAFreshProfileThatIsKept() throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForLayout(5);
        Emulator.press(DOWN, DOWN, FIRE);
        Emulator.waitForLayout(3);
        Emulator.press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        Emulator.waitForLayout(17);
        Emulator.press(FIRE);
        Emulator.waitForLayout(5);
        restart();
        assertEquals("", Emulator.screen.getPlayerName());
        assertEquals(0, GameCanvas.optionBits);
        assertEquals(0, GameCanvas.statistics[4]);
        assertEquals(1, GameCanvas.statistics[32]);
        assertNull(GameCanvas.itemIds);
    }

    @Test
    public void e_unreadableRecordGivesTheNewProfileDefaults() throws Exception {
        // Cut after the name, so the loader fails past fields it has already set.
        Emulator.screen.saveRecordData(Arrays.copyOf(saved, 160), 0);
        restart();
        assertEquals("", Emulator.screen.getPlayerName());
        assertEquals(0, GameCanvas.optionBits);
        assertEquals(0x12, GameCanvas.settingFlags);
        assertEquals(0, GameCanvas.currentStage);
    }
}
