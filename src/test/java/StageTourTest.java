import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scorecard, stage results, clubhouse items and stage progression, finishing holes with the bonus screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTourTest {

    static final int FIRE = Emulator.FIRE, UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT;
    static boolean bonusKnown;

    /** From the main menu: Play, a one-letter name, the welcome page, the clubhouse. */
    static void toClubhouse() throws Exception {
        Emulator.press(FIRE);
        Emulator.waitForLayout(15);
        Emulator.press(UP, FIRE);
        Emulator.waitForLayout(16);
        Emulator.press(FIRE);
        Emulator.waitForLayout(8);
    }

    /** Opens the selected clubhouse item and runs its confirm key. */
    static void play() throws Exception {
        Emulator.press(FIRE);
        Emulator.waitForLayout(11);
        Emulator.press(FIRE);
        Emulator.waitFor("play", () -> GameCanvas.runMode == 12 && GameCanvas.gameState == 0);
    }

    /** Opens the bonus screen (the key sequence the first time, then '*'), presses keys, fires. */
    static void bonus(int... keys) throws Exception {
        if (bonusKnown) {
            Emulator.press('*');
        } else {
            Emulator.press('7', '8', '3', '8', '3');
        }
        bonusKnown = true;
        Emulator.waitForLayout(20);
        Emulator.press(keys);
        Emulator.press(FIRE);
        Emulator.waitFor("the scorecard or result", () -> GameCanvas.runMode == 12 && GameCanvas.gameState >= 6);
    }

    /** Closes the stage result and its scorecard, whose verdict line is checked unless null. */
    static void result(String message, String verdict) throws Exception {
        assertEquals(message, String.join(" ", GameCanvas.labelStrings));
        Emulator.press(FIRE);
        Emulator.waitFor("the final scorecard", () -> GameCanvas.gameState == 6);
        if (verdict != null) {
            Emulator.waitFor("the verdict", () -> MenusTest.get("labelTexts") != null);
            assertEquals(verdict, ((String[]) MenusTest.get("labelTexts"))[0]);
        }
        Emulator.press(FIRE);
        Emulator.waitForLayout(8);
    }

    @Test
    public void a_scorecardAfterAHoleGoesOnToTheNextHole() throws Exception {
        Emulator.startToMainMenu();
        toClubhouse();
        play();
        bonus(RIGHT);
        assertEquals(6, GameCanvas.gameState);
        Emulator.press('*');
        Emulator.waitFor("hole 2", () -> GameCanvas.currentHole == 1 && GameCanvas.runMode == 12 && GameCanvas.gameState == 0);
    }

    @Test
    public void b_aWinIsCountedAndOpensTheNextStage() throws Exception {
        bonus(DOWN, LEFT);
        result("Stage won, A!", null);
        assertEquals(1, GameCanvas.currentStage);
        assertEquals(1, GameCanvas.statistics[15]);
        assertEquals((byte) (19 | 0x80), GameCanvas.itemIds[0]);
    }

    @Test
    public void c_aTieIsCountedAsALossAndTheStageStays() throws Exception {
        play();
        // Stage 2's rival plays 4 over par in all.
        bonus(DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        result("Stage not won. Try again!", null);
        assertEquals(1, GameCanvas.currentStage);
        assertEquals(1, GameCanvas.statistics[16]);
    }

    @Test
    public void d_aMatchDecidedEarlyIsWonAndGivesTheStageReward() throws Exception {
        play();
        bonus(DOWN, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        result("Stage won, A!", null);
        play();
        // Match play against a rival at par+1, par, par+1: two holes up with one to play.
        bonus(LEFT);
        Emulator.press(FIRE);
        Emulator.waitFor("hole 2", () -> GameCanvas.currentHole == 1 && GameCanvas.gameState == 0);
        bonus(LEFT);
        result("Stage won, A!", "You win! 2 & 1");
        assertEquals(3, GameCanvas.currentStage);
        assertEquals((byte) (0 | 0x80), GameCanvas.itemIds[1]);
    }

    @Test
    public void e_clubhouseItemsShowTheirDetailsAndRunTheirAction() throws Exception {
        Emulator.press(DOWN, FIRE);
        Emulator.waitForLayout(11);
        assertEquals(null, GameCanvas.rightSoftKeyLabel);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForLayout(8);
        assertEquals(0, GameCanvas.itemIds[1]);
        play();
        assertEquals(3, GameCanvas.currentStage);
        assertEquals(0, GameCanvas.currentHole);
    }
}
