/*
 * Opens the in-play menu (layout 18) with the left soft key and works through its entries: the
 * pages it links to, resume, restart hole, quit round, and the bonus screen that sets scores. The
 * tests run in name order in one game run, each starting where the last one left the game. b
 * shoots from the tee that a recorded. c quits at hole 1 and leaves the game in the clubhouse
 * (layout 8). d and e start their rounds from there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu the soft keys open in play, restart hole, quit round and the bonus screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {

    static final int FIRE = Emulator.FIRE, UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT;
    static int teeX, teeY;

    /**
     * Waits for layout 18 before sending the given keys, so that they land in the menu.
     */
    static void menu(int... keys) throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForLayout(18);
        Emulator.press(keys);
    }

    /** The text of the quit question. */
    static int quitText() {
        // Reads the entry just after the start of record 1 in layout 19. The tests expect 130 on
        // the first hole and 32 on a later one, so the value tells which quit question is shown.
        return Emulator.screen.menuLayouts[19][Emulator.screen.itemOffset(19, 1) + 1];
    }

    @Test
    public void a_menuEntriesComeBackToTheMenuAndResumeGoesBackToTheShot() throws Exception {
        Emulator.startToMainMenu();
        StageTourTest.toClubhouse();
        StageTourTest.play();
        teeX = GameCanvas.posX;
        teeY = GameCanvas.posY;
        Emulator.press(FIRE);
        Emulator.waitFor("the swing dial", () -> GameCanvas.gameState == 1);
        menu();
        // Options, help and the profile, each left with its back key.
        for (int layout : new int[] {1, 2, 10}) {
            // Each pass moves one row below where the back key left the selection, so layouts 1, 2
            // and 10 open from rows 1, 2 and 3.
            Emulator.press(DOWN, FIRE);
            Emulator.waitForLayout(layout);
            Emulator.press(Emulator.SOFT_RIGHT);
            Emulator.waitForLayout(18);
        }
        // Three rows up from the profile row reach resume. Run mode 12 with game state 1 means
        // play is back at the swing dial.
        Emulator.press(UP, UP, UP, FIRE);
        Emulator.waitFor("play at the swing dial", () -> GameCanvas.runMode == 12 && GameCanvas.gameState == 1);
    }

    @Test
    public void b_restartHoleClearsItsScoreAndGoesBackToTheTee() throws Exception {
        Emulator.press(FIRE);
        // The shot may come to rest (state 0) or go out of bounds (state 10), so either state
        // counts as played.
        Emulator.waitFor("the shot played", () -> GameCanvas.hitCounts[0] > 0 && (GameCanvas.gameState == 0 || GameCanvas.gameState == 10));
        // Restart hole sits four rows below resume.
        menu(DOWN, DOWN, DOWN, DOWN, FIRE);
        Emulator.waitFor("the tee", () -> GameCanvas.runMode == 12 && GameCanvas.gameState == 0);
        assertEquals(0, GameCanvas.hitCounts[0]);
        assertEquals(teeX, GameCanvas.posX);
        assertEquals(teeY, GameCanvas.posY);
    }

    @Test
    public void c_quitOnTheFirstHoleDropsTheRound() throws Exception {
        // One row up from where the menu opens reaches quit round.
        menu(UP, FIRE);
        Emulator.waitForLayout(19);
        assertEquals(130, quitText());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForLayout(8);
        // Quitting on hole 1 leaves exactly one item, id 19 with its high bit set.
        assertArrayEquals(new byte[] {(byte) (19 | 0x80)}, GameCanvas.itemIds);
    }

    @Test
    public void d_bonusScreenSetsTheHoleScoreOrSpreadsTheRoundScore() throws Exception {
        StageTourTest.play();
        StageTourTest.bonus(Emulator.RIGHT);
        // One press right makes the hole one over its par of 3.
        assertEquals(3 + 1, GameCanvas.hitCounts[0]);
        Emulator.press(FIRE);
        Emulator.waitFor("hole 2", () -> GameCanvas.currentHole == 1 && GameCanvas.gameState == 0);
        // Pars 3 and 4, two under: 5 spread as 2 and 3.
        StageTourTest.bonus(DOWN, LEFT, LEFT);
        assertEquals(2, GameCanvas.hitCounts[0]);
        assertEquals(3, GameCanvas.hitCounts[1]);
        StageTourTest.result("Stage won, A!", null);
    }

    @Test
    public void e_quitOnALaterHoleKeepsTheRoundToContinue() throws Exception {
        StageTourTest.play();
        StageTourTest.bonus();
        Emulator.press(FIRE);
        Emulator.waitFor("hole 2", () -> GameCanvas.currentHole == 1 && GameCanvas.gameState == 0);
        menu(UP, FIRE);
        Emulator.waitForLayout(19);
        assertEquals(32, quitText());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForLayout(8);
        assertArrayEquals(new byte[] {(byte) (20 | 0x80), (byte) (21 | 0x80)}, GameCanvas.itemIds);
        // Down selects the second item, the kept round. Playing it resumes at hole 2 with hole 1's
        // score still set.
        Emulator.press(DOWN);
        StageTourTest.play();
        assertEquals(1, GameCanvas.currentHole);
        assertEquals(4 + 1, GameCanvas.hitCounts[0]);
    }
}
