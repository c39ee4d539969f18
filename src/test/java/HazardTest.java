import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Hole 1 from the tee: its perfect lie leaves nothing to chance, and the pond lies before the green. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HazardTest {

    static int teeX, teeY;

    static int strokes() {
        return GameCanvas.hitCounts[GameCanvas.currentHole];
    }

    /** Answers a hazard message once it has slid in (earlier keys go unseen), then waits for the next shot. */
    static void answer(int key) throws Exception {
        for (int tries = 0; GameCanvas.labelStrings != null && tries < 8; tries++) {
            Emulator.press(key);
            long end = System.currentTimeMillis() + 2500;
            while (GameCanvas.labelStrings != null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        Emulator.waitFor("the next shot", () -> GameCanvas.gameState == 0);
    }

    @Test
    public void aOutOfBoundsCostsAPenaltyAndPutsTheBallBack() throws Exception {
        PlayHoleTest.startRound();
        teeX = GameCanvas.posX;
        teeY = GameCanvas.posY;
        PlayHoleTest.swing(); // the 2 iron hooked at full power leaves the hole's side
        Emulator.waitFor("out of bounds", () -> GameCanvas.gameState == 10);
        assertEquals(2, strokes());
        answer(Emulator.FIRE);
        assertEquals(teeX, GameCanvas.posX);
        assertEquals(teeY, GameCanvas.posY);
    }

    /** Shot type C: a low chip that runs into the pond. */
    static void chipIntoThePond() throws Exception {
        Emulator.press('0', '0', '0', '0');
        PlayHoleTest.swing();
        Emulator.waitFor("the water message", () -> GameCanvas.gameState == 8);
        assertTrue("the message clears the soft keys", GameCanvas.labelStrings.length <= 3);
    }

    @Test
    public void bWaterCostsAPenaltyAndOffersReplayOrDrop() throws Exception {
        chipIntoThePond();
        assertEquals(4, strokes());
        answer(Emulator.FIRE); // play again
        assertEquals(teeX, GameCanvas.posX);
        chipIntoThePond();
        answer(Emulator.SOFT_RIGHT); // drop where the ball went in
        assertEquals(6, strokes());
        assertTrue(GameCanvas.posX > teeX);
    }
}
