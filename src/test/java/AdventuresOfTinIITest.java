/*
 * Starts the MIDlet headless in MicroEmulator and checks that fire leaves the title for level 1,
 * that pausing and resuming keeps the same canvas and state, and that a soft key destroys the
 * MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

// The MIDlet as MicroEmulator starts it, with its canvas thread running (its own JVM: see pom.xml).
public class AdventuresOfTinIITest {

    @Test
    public void theMidletStartsPausesWhereItWasAndExitsOnASoftKey() throws Exception {
        // Waits up to 5 seconds for the canvas to appear.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "AdventuresOfTinII" });
        for (int i = 0; i < 100 && AdventuresOfTinII.canvas == null; i++) {
            Thread.sleep(50);
        }
        GameCanvas canvas = AdventuresOfTinII.canvas;
        assertEquals(0, canvas.state);
        // Key 5 maps to the fire bit, which makes the title start level 1 on the next tick.
        canvas.keyPressed(Canvas.KEY_NUM5);
        canvas.keyReleased(Canvas.KEY_NUM5);
        for (int i = 0; i < 100 && canvas.state == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, canvas.state);
        AdventuresOfTinII.instance.pauseApp();
        AdventuresOfTinII.instance.startApp();
        assertSame(canvas, AdventuresOfTinII.canvas);
        assertEquals(1, canvas.state);
        assertEquals(1, GameCanvas.currentLevel);
        assertSame(canvas, Display.getDisplay(AdventuresOfTinII.instance).getCurrent());
        // -6 is a soft key code, which keyPressed routes to the exit command.
        canvas.keyPressed(-6);
        assertNull("the MIDlet is destroyed", org.microemu.MIDletBridge.getMIDletContext(AdventuresOfTinII.instance));
    }
}
