package de.elnerio.mjpegreceiver.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import boxstandin.BoxStandIn;
import de.elnerio.avsbox.network.ConnectionManager;
import de.elnerio.avsbox.network.ControlReceiver;
import de.elnerio.avsbox.objects.CreatorObj;
import de.elnerio.mjpegreceiver.TestSupport;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.ToggleButton;
import de.matthiasmann.twl.renderer.lwjgl.LWJGLRenderer;

import java.awt.Color;

import org.junit.Test;

/** The input bar against the box stand-in: names, the on-air mark, and routing by a click. */
public class StatusThumbnailTest {

    @Test
    public void clickRoutesTheInputAndTheBoxMovesTheMark() throws Exception {
        TestSupport.ensureDisplayAndAL();
        // 5044 is only the RTP destination; control traffic goes to the box's port 80.
        BoxStandIn box = TestSupport.startBox(5044, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        CreatorObj creator = CreatorObj.getInstance();
        creator.initObjects();
        ConnectionManager cm = new ConnectionManager("test");
        ControlReceiver cr = new ControlReceiver(cm, 0);
        creator.addToListener(cr);
        StatusThumbnail bar = new StatusThumbnail(cr);
        GUI gui = new GUI(bar, new LWJGLRenderer());
        try {
            // The box starts with each output routed to output % 4, so output 4 shows input 0, and
            // the first button should be the one on air.
            bar.setOutput(4);
            cm.startThread();
            cr.connect(gui);
            cm.connect("127.0.0.1");
            // gui::update runs between polls, about every 5 ms, for up to 5 seconds.
            assertTrue(TestSupport.waitFor(() -> cm.isListenerConnected("socket"), 5000, gui::update));
            bar.connctedAndRead();
            ToggleButton[] buttons = new ToggleButton[4];
            for (int i = 0; i < 4; i++) {
                // The bar's first four children are taken to be the input buttons, in input order.
                buttons[i] = (ToggleButton) bar.getChild(i);
            }
            assertTrue(TestSupport.waitFor(() -> "Camera4".equals(buttons[3].getText())
                    && onAir(buttons[0]), 5000, gui::update));
            assertEquals("Camera1", buttons[0].getText());

            // a click on the third input sends SA vOutput 4 vaSrc 2; the box answers inSrc 2
            gui.update();
            // A press and release at the centre of the third button make one click.
            int x = buttons[2].getX() + buttons[2].getWidth() / 2;
            int y = buttons[2].getY() + buttons[2].getHeight() / 2;
            gui.handleMouse(x, y, 0, true);
            gui.handleMouse(x, y, 0, false);
            // The box sets output 4 to input 2 and sends inSrc 2 to every control client, and the
            // bar must move the mark to the third button.
            assertTrue(TestSupport.waitFor(() -> onAir(buttons[2]), 5000, gui::update));
            // Exactly one button stays on air.
            assertTrue(!onAir(buttons[0]) && !onAir(buttons[1]) && !onAir(buttons[3]));
        } finally {
            // Teardown runs in the reverse order of setup, so the box stops last.
            cr.disconnect();
            cm.disconnect();
            cm.stopThread();
            box.stop();
        }
    }

    private static boolean onAir(ToggleButton b) {
        return b.getAnimationState().getAnimationState(StatusThumbnail.STATE_ONAIR);
    }
}
