/*
 * Runs the emulated game to its main menu, then checks the lowest settingFlags bit is set.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {

    @Test
    public void startsThroughLogosAndSoundQuestionToTheMainMenu() throws Exception {
        Emulator.startToMainMenu();
        // Masking with 1 ignores every other flag bit, so only bit 0 decides the result.
        assertEquals(1, GameCanvas.settingFlags & 1);
    }
}
