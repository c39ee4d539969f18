/*
 * With mode 3 under a suffixed key and a logo that yields no image, the operator message follows
 * the sound question. Then the title (run mode 4) leads to a main menu with no operator row.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OperatorStartupTest {

    @Test
    public void mode3ShowsTheOperatorMessageAfterTheSoundQuestionThenTheTitle() throws Exception {
        GameScreen screen = OperatorMenuTest.startWith("Operator-Mode-gn: 3\nOperator-Logo: none.png\nOperator-Message-en: Merci \\u00e0 vous\n");
        Emulator.waitForLayout(14);
        assertNull(MenusTest.get("logoImage"));
        assertEquals("Merci à vous", MenusTest.text(1)[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the title", () -> GameCanvas.runMode == 4);
        Emulator.waitForLayout(5);
        assertEquals(8, screen.currentLayout[0]);
    }
}
