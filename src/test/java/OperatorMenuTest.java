/*
 * Starts the game with operator keys in the JAD and answers the sound question with yes. It checks
 * that the main menu gains an operator row, which leads through the prompt (layout 13) to the
 * message page (layout 14) with a logo.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OperatorMenuTest {

    /** Starts the game with a JAD that holds the given properties. */
    static GameScreen startWith(String lines) throws Exception {
        GameScreen screen = Emulator.start(lines.split("\n"));
        Emulator.waitForLayout(0);
        Emulator.press(Emulator.SOFT_LEFT);
        return screen;
    }

    @Test
    public void theOperatorRowOpensThePromptAndItsConfirmTheLogo() throws Exception {
        // The doubled backslash puts the escape itself into the JAD. The check expects the game to
        // turn it into é.
        GameScreen screen = startWith("Operator-Mode: 2\nOperator-Menu: Op\\u00e9rateur\nOperator-Prompt: Visit?\nOperator-Message: Thanks\n");
        Emulator.waitForLayout(5);
        assertEquals(9, screen.currentLayout[0]);
        assertEquals("Opérateur", MenusTest.text(6)[0]);
        MenusTest.key(Emulator.UP, "the operator row", () -> screen.selectedItem == 6);
        MenusTest.open(13, Emulator.FIRE);
        assertEquals("Visit?", MenusTest.text(1)[0]);
        MenusTest.open(14, Emulator.FIRE);
        assertNotNull(MenusTest.get("logoImage"));
        MenusTest.open(5, Emulator.FIRE);
        assertEquals(9, screen.currentLayout[0]);
    }
}
