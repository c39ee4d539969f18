/*
 * Plays the final stage from a profile set to eleven stage wins, using the StageTourTest helpers
 * in their order: clubhouse, play, bonus, result. It checks the reward item the win leaves, then
 * opens the free play list and replays the stage on its row 4. That round must carry the free play
 * figures as its shot stats.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FreePlayTest {

    @Test
    public void winningTheFinalOpensFreePlayOfAnyStageWithTheFreePlayFigures() throws Exception {
        Emulator.startToMainMenu();
        // The profile as the eleventh stage win leaves it.
        GameCanvas.currentStage = 11;
        StageTourTest.toClubhouse();
        StageTourTest.play();
        StageTourTest.bonus(Emulator.DOWN, Emulator.LEFT);
        StageTourTest.result("Your team are the champions!", null);
        assertEquals(0, GameCanvas.freePlayStage);
        // The win adds item 22 with its high bit set as the first item, the same form the other
        // tests check for stage rewards.
        assertEquals((byte) (22 | 0x80), GameCanvas.itemIds[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForLayout(12);
        // Holding a key down steps on by itself, and stops at the twelfth stage.
        Emulator.screen.keyPressed(Emulator.DOWN);
        Emulator.waitFor("the last stage", () -> GameCanvas.listRow == 11);
        // The key stays down past the last row; the row must still read 11 afterwards, so the
        // repeat neither wraps nor runs off the list.
        Thread.sleep(1500);
        Emulator.screen.keyReleased(Emulator.DOWN);
        assertEquals(11, GameCanvas.listRow);
        // Seven rows up from row 11 reach row 4, the stage the two checks after play expect.
        Emulator.press(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP);
        StageTourTest.play();
        assertEquals(4, GameCanvas.currentStage);
        assertEquals(4, GameCanvas.freePlayStage);
        for (int i = 0; i < 4; i++) {
            // Shot stats 0 to 3 must match entries 2 to 5 of equipment row 12.
            assertEquals(GameCanvas.stageEquipment[12][2 + i], GameCanvas.shotStats[i]);
        }
        StageTourTest.bonus(Emulator.DOWN);
        StageTourTest.result("Your team won the stage!", null);
    }
}
