import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator without a window, as the emulator itself starts it, and
 * drives its canvas with key codes. Every test class runs in its own JVM, so each one starts from
 * a fresh game.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameScreen screen;

    /** Starts the MIDlet with a JAD that holds the suite's keys and the given extra lines. */
    static GameScreen start(String... jadLines) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File jad = File.createTempFile("golf", ".jad");
        jad.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        out.write("MIDlet-Name: Golf\nMIDlet-Vendor: Golf\nMIDlet-Version: 1.0.0\nMIDlet-1: Golf,,GameMidlet\n");
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--appclassloader", "system", "GameMidlet"});
        waitFor("the game screen", () -> current() instanceof GameScreen);
        screen = (GameScreen) current();
        return screen;
    }

    static Object current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Presses and releases a key, leaving the game loop time to see both. The loop takes the keys
     * pressed since its last step and then clears them, so a press that lands in between is lost,
     * as on a phone; a press whose bit reached neither the pending nor the current keys is repeated.
     */
    static void press(int... keyCodes) throws Exception {
        Method mapKey = GameCanvas.class.getDeclaredMethod("mapKey", int.class);
        mapKey.setAccessible(true);
        for (int keyCode : keyCodes) {
            Thread.sleep(200);
            int bit = (Integer) mapKey.invoke(null, keyCode);
            screen.keyPressed(keyCode);
            if (bit > 0 && bit != 0x2000 && ((GameCanvas.pendingKeys | GameCanvas.inputFlags) & bit) == 0
                    && (bit != 0x1000000 || GameCanvas.rightSoftKeyLabel != null)
                    && (bit != 0x2000000 || GameCanvas.leftSoftKeyLabel != null)) {
                screen.keyPressed(keyCode);
            }
            Thread.sleep(150);
            screen.keyReleased(keyCode);
            Thread.sleep(250);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (layout " + (screen == null ? -9 : screen.currentLayoutIndex) + ", run mode " + GameCanvas.runMode + ", game state " + GameCanvas.gameState + ", flags " + GameCanvas.displayFlags + ", shown " + (screen != null && screen.isShown()) + ")");
            }
            Thread.sleep(50);
        }
    }

    /** Waits until a menu layout is open and the loop is back in its menu mode (run mode 5). */
    static void waitForLayout(int layout) throws Exception {
        waitFor("layout " + layout, () -> screen.currentLayoutIndex == layout && GameCanvas.runMode == 5);
    }

    /** Waits for the logos and the sound question, answers it, and waits for the main menu. */
    static GameScreen startToMainMenu() throws Exception {
        start();
        waitForLayout(0);
        press(SOFT_LEFT);
        waitForLayout(5);
        return screen;
    }
}
