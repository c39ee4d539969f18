/*
 * Runs one game through pause and exit in name order. '#' pauses the logos, and sound is then
 * declined. The canvas is hidden behind a Form and shown again. The right soft key on the main
 * menu exits. In displayFlags, 0x10 stays set while a pause waits for a key, and 0x1 is set only
 * while the canvas is hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.nokia.mid.ui.DeviceControl;

/** Start-up without sound, pause by key and by hiding the canvas, and exit: one game run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndExitTest {

    @Test
    public void a_pauseKeyHoldsTheLogoUntilAKeyThenNoSoundReachesTheMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor("the first logo", () -> GameCanvas.runMode == 2);
        // After '#' the logo step must not move for 2.5 s.
        Emulator.press('#');
        int logo = GameCanvas.logoStep;
        Thread.sleep(2500);
        assertTrue((GameCanvas.displayFlags & 0x10) != 0);
        assertEquals(logo, GameCanvas.logoStep);
        // Any key ends the pause. The right soft key then declines sound, which leaves bit 0 of
        // settingFlags clear.
        Emulator.press(Emulator.DOWN);
        Emulator.waitForLayout(0);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForLayout(5);
        assertEquals(0, GameCanvas.settingFlags & 1);
    }

    @Test
    public void b_hiddenCanvasPausesAndResumesWhereItWasAfterAKey() throws Exception {
        GameScreen screen = Emulator.screen;
        Emulator.press(Emulator.DOWN);
        int row = screen.selectedItem;
        // A long vibration is started so the test can see that hiding the canvas stops it.
        DeviceControl.startVibra(50, 60000);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("other"));
        Emulator.waitFor("the pause", () -> !screen.isShown() && (GameCanvas.displayFlags & 0x11) == 0x11);
        assertFalse(DeviceControl.isVibrating());
        // The tick count stays the same for a second, so the loop does not step while hidden.
        int ticks = GameCanvas.tickCount;
        Thread.sleep(1000);
        assertEquals(ticks, GameCanvas.tickCount);
        display.setCurrent(screen);
        Emulator.waitFor("the resume popup", () -> screen.isShown() && GameCanvas.displayFlags == 0x10);
        // Fire only closes the resume popup. The menu stays on layout 5 with the row chosen
        // before.
        Emulator.press(Emulator.FIRE);
        assertEquals(0, GameCanvas.displayFlags);
        assertEquals(5, screen.currentLayoutIndex);
        assertEquals(row, screen.selectedItem);
    }

    @Test
    public void c_exitSavesAndHandsTheEmulatorBack() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        // Waits until another MIDlet is current. Record 0 must have been saved on the way out.
        Emulator.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != null && !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
        assertNotNull(Emulator.screen.loadRecordData(0));
    }
}
