import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {

    @Test
    public void startsThroughLogosAndSoundQuestionToTheMainMenu() throws Exception {
        GameScreen screen = Emulator.startToMainMenu();
        assertEquals(1, GameCanvas.inputOptions & 1);
    }
}
