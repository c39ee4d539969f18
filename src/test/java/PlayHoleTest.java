import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayHoleTest {

    /** Main menu, Play, name "A", welcome, the clubhouse's next stage, its details: hole 1's tee. */
    static void startRound() throws Exception {
        Emulator.startToMainMenu();
        StageTourTest.toClubhouse();
        StageTourTest.play();
    }

    /**
     * Fire shows the dial and starts the power needle; left alone it overswings and swings
     * through. Returns the ms from the second press until the power needle ran out.
     */
    static long swing() throws Exception {
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        long start = System.currentTimeMillis();
        Emulator.waitFor("the accuracy needle", () -> GameCanvas.gameState == 3);
        long powerTime = System.currentTimeMillis() - start;
        Emulator.waitFor("the ball in flight", () -> GameCanvas.gameState == 4);
        return powerTime;
    }

    @Test
    public void swingSendsTheBallOffTheTeeAndCountsTheStroke() throws Exception {
        startRound();
        int teeX = GameCanvas.posX;
        for (int i = 0; i < 7; i++) {
            Emulator.press(Emulator.DOWN); // 2 iron to 9 iron: short of the hole, clear of the pond
        }
        assertTrue("the power needle takes 1.8 s to run out", swing() < 3000);
        Emulator.waitFor("the next shot", () -> GameCanvas.gameState == 0);
        assertEquals(1, GameCanvas.hitCounts[GameCanvas.currentHole]);
        assertTrue(GameCanvas.posX > teeX);
    }
}
