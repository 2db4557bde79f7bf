package de.elnerio.mjpegreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import boxstandin.BoxStandIn;
import de.elnerio.avsbox.objects.CreatorObj;
import de.elnerio.avsbox.objects.MJPEGGenObj;
import de.elnerio.mjpegreceiver.theme.ThemeResourceAnchor;
import de.elnerio.mjpegreceiver.viewer.StartupOptionDialog;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.renderer.lwjgl.LWJGLRenderer;
import de.matthiasmann.twl.theme.ThemeManager;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.openal.AL10;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/** Main made as main() makes it, against the box stand-in on 127.0.0.1. */
public class MainTest {

    /**
     * The box listens on this port, the stray RTP packet is sent to it, and connects() looks for
     * it in the log.
     */
    private static final int PORT = 5040;
    private static BoxStandIn box;
    private Main main;
    private GUI gui;
    private ByteArrayOutputStream out;
    private PrintStream stdout;

    @BeforeClass
    public static void startBox() throws Exception {
        TestSupport.ensureDisplayAndAL();
        // The colours are the box's inputs in order; red comes first, and directStart expects it
        // on screen.
        box = TestSupport.startBox(PORT, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
    }

    @AfterClass
    public static void stopBox() {
        box.stop();
    }

    @Before
    public void makeMain() throws Exception {
        stdout = System.out;
        out = new ByteArrayOutputStream();
        // Each write goes to both the buffer and the real console, so logs stay visible while
        // tests search them.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void write(byte[] buf, int off, int len) {
                super.write(buf, off, len);
                stdout.write(buf, off, len);
            }
        });
        LWJGLRenderer renderer = new LWJGLRenderer();
        ThemeManager manager = ThemeManager.createThemeManager(ThemeResourceAnchor.getThemeURL(), renderer);
        main = new Main(renderer, null);
        gui = new GUI(main, renderer);
        gui.applyTheme(manager);
    }

    @After
    public void destroyMain() {
        // Main is stopped before the GUI is destroyed, and stdout is restored last so their output
        // is still captured.
        main.stop();
        gui.destroy();
        System.setOut(stdout);
    }

    /** One pass of Main.main's loop; the frame is left in the back buffer for reading. */
    private ByteBuffer frame() {
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        gui.update();
        ByteBuffer pixels = BufferUtils.createByteBuffer(TestSupport.DISPLAY_WIDTH * TestSupport.DISPLAY_HEIGHT * 4);
        GL11.glReadPixels(0, 0, TestSupport.DISPLAY_WIDTH, TestSupport.DISPLAY_HEIGHT, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        // Display.update swaps the buffers, so glReadPixels has to come before it.
        Display.update();
        return pixels;
    }

    /** The pixel at GUI coordinates (y down) as RGB. */
    private static int rgb(ByteBuffer pixels, int x, int y) {
        // OpenGL rows start at the bottom, so GUI row y is read from row DISPLAY_HEIGHT-1-y. Each
        // pixel is 4 RGBA bytes, and alpha is dropped.
        int i = ((TestSupport.DISPLAY_HEIGHT - 1 - y) * TestSupport.DISPLAY_WIDTH + x) * 4;
        return (pixels.get(i) & 0xff) << 16 | (pixels.get(i + 1) & 0xff) << 8 | (pixels.get(i + 2) & 0xff);
    }

    private static boolean near(int a, int b) {
        // Each of the three 8-bit channels may differ by up to 24. For example, 0xFF0000 and
        // 0xE81010 differ by 23, 16 and 16 and count as near.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > 24) {
                return false;
            }
        }
        return true;
    }

    private void loop(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Fails unless done turns true within 15000 ms; frame is handed to TestSupport.waitFor as
        // well.
        assertTrue(TestSupport.waitFor(done, 15000, this::frame));
    }

    /** The value label beside a caption of the status display. */
    private Label statusValue(String caption) {
        // The value label is taken four children after its caption, so this relies on that spacing
        // among the status display's labels.
        Widget labels = main.getChild(0).getChild(1);
        for (int i = 0; i < labels.getNumChildren(); i++) {
            if (labels.getChild(i) instanceof Label && caption.equals(((Label) labels.getChild(i)).getText())) {
                return (Label) labels.getChild(i + 4);
            }
        }
        throw new AssertionError("no " + caption);
    }

    @Test
    public void directStartDrawsTheChannelLetterboxed() throws Exception {
        main.startWithoutDialog("127.0.0.1", 5);
        // output 4 shows input 0: the red picture; 16:9 in 1280x800 leaves 40 black rows above and below
        java.awt.image.BufferedImage picture = TestSupport.picture(1280, 720, Color.RED);
        int[][] points = {{640, 600}, {480, 180}, {100, 100}, {1200, 300}};
        ByteBuffer[] last = new ByteBuffer[1];
        loop(() -> {
            last[0] = frame();
            for (int[] p : points) {
                // A tolerance is needed because the picture has been through JPEG coding and
                // scaling.
                if (!near(rgb(last[0], p[0], p[1] + 40), picture.getRGB(p[0], p[1]) & 0xffffff)) {
                    return false;
                }
            }
            return true;
        });
        // Rows 20 and 780 lie inside the black bars (0-39 and 760-799), which must be exactly
        // black.
        assertEquals(0, rgb(last[0], 640, 20));
        assertEquals(0, rgb(last[0], 640, 780));

        // F1 shows the status display; packets the receiver lost reach it
        gui.handleKey(Keyboard.KEY_F1, '\0', true);
        assertTrue(main.getChild(0).isVisible());
        assertEquals("Software", statusValue("Mode:").getText());
        try (DatagramSocket s = new DatagramSocket()) {
            // An RTP version-2 header with payload type 26 and sequence number 0x1234, followed by
            // zeros.
            byte[] stray = {(byte) 0x80, 26, 0x12, 0x34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            s.send(new DatagramPacket(stray, stray.length, InetAddress.getByName("127.0.0.1"), PORT));
        }
        loop(() -> !"0".equals(statusValue("Packets lost:").getText()));
        gui.handleKey(Keyboard.KEY_F1, '\0', true);
        assertFalse(main.getChild(0).isVisible());
    }

    @Test
    public void keepAlivePingGetsItsPong() throws Exception {
        main.startWithoutDialog("127.0.0.1", 6);
        // Absence of PONGGGG is checked only after the connect line appears, so the pong must come
        // later, not before the connection.
        loop(() -> out.toString().contains("ControlReceiverCmd Connected"));
        assertFalse(out.toString().contains("PONGGGG"));
        loop(() -> out.toString().contains("PONGGGG"));
    }

    @Test
    public void dialogShowsPersistedValuesAndConnectsOnOk() throws Exception {
        // Written before the dialog opens, so it must show these values; the test changes the
        // user's real preferences node.
        Preferences prefs = Preferences.userNodeForPackage(StartupOptionDialog.class);
        prefs.put("remoteIP", "127.0.0.2");
        prefs.putInt("channel", 7);
        main.showOptionDialog();
        gui.update();
        // The popup holding the dialog is the GUI's last child.
        Widget popup = gui.getChild(gui.getNumChildren() - 1);
        StartupOptionDialog dialog = (StartupOptionDialog) popup.getChild(0);
        assertEquals("127.0.0.2", dialog.getIP());
        assertEquals(7, dialog.getSelectedChannel());

        // the IP field has the focus: edit it; TAB twice reaches channel 6, SPACE selects it
        gui.handleKey(Keyboard.KEY_BACK, '\0', true);
        gui.handleKey(Keyboard.KEY_1, '1', true);
        gui.handleKey(Keyboard.KEY_TAB, '\t', true);
        gui.handleKey(Keyboard.KEY_TAB, '\t', true);
        gui.handleKey(Keyboard.KEY_SPACE, ' ', true);
        // The preferences change from the key handling alone, before the dialog is confirmed.
        assertEquals("127.0.0.1", prefs.get("remoteIP", null));
        assertEquals(6, prefs.getInt("channel", 0));

        // "Check OpenCL": no device here shares with OpenGL, so only Software is offered
        for (int i = 0; i < 4; i++) {
            gui.handleKey(Keyboard.KEY_TAB, '\t', true);
        }
        gui.handleKey(Keyboard.KEY_SPACE, ' ', true);
        boolean noOpenCL = false;
        for (int i = 0; i < dialog.getNumChildren(); i++) {
            Widget w = dialog.getChild(i);
            noOpenCL |= w instanceof Label && "No OpenCL acceleration available".equals(((Label) w).getText());
        }
        assertTrue(noOpenCL);
        assertNull(dialog.getSelectedOpenCL());

        gui.handleKey(Keyboard.KEY_RETURN, '\r', true);
        MJPEGGenObj gen = (MJPEGGenObj) CreatorObj.getInstance().getObject(0, "vMJPEGGen", 5);
        assertNotNull(gen);
        // Waits until the generator's destination has 11 entries; the last, index 10, must be the
        // receiver's port.
        loop(() -> gen.getDestination().length == 11 && main.getChild(0) != null);
        assertEquals(PORT, gen.getDestination()[10]);

        // F2 and RETURN reconnect to the same channel: one pair of receivers, and stop() ends it
        loop(() -> connects() == 1);
        int oldSource = audioSource();
        gui.handleKey(Keyboard.KEY_F2, '\0', true);
        gui.handleKey(Keyboard.KEY_RETURN, '\r', true);
        // F2 reopens the dialog and RETURN confirms it again with the same channel.
        loop(() -> connects() >= 2);
        // the old audio source is deleted: gone, or its name reused by the new receiver
        assertTrue(oldSource == audioSource() || !AL10.alIsSource(oldSource));
        // a repeated destination replaces the receivers
        main.destinationChanged();
        main.stop();
        // After stop no thread named "UDP Receiver" may still be alive.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertFalse(t.isAlive() && "UDP Receiver".equals(t.getName()));
        }
    }

    private int audioSource() throws Exception {
        Field audio = Main.class.getDeclaredField("audio");
        audio.setAccessible(true);
        return AudioReceiverTest.source((AudioReceiver) audio.get(main));
    }

    private int connects() {
        // The limit -1 keeps trailing empty pieces, so pieces minus one counts every occurrence.
        // For example, "aXbX" split on X gives 3 pieces, so 2 connects.
        return out.toString().split("connecting null port " + PORT, -1).length - 1;
    }

    @Test
    public void slideOfMoreThan200PixelsQuits() {
        gui.update();
        // A drag of 150 px to the right and release must not quit; a second drag then reaches 100
        // px, then 210 px to the left of its press point, past the 200 px limit.
        gui.handleMouse(300, 300, 0, true);
        gui.handleMouse(450, 300, -1, false);
        gui.handleMouse(450, 300, 0, false);
        assertFalse(main.quit);
        gui.handleMouse(300, 300, 0, true);
        gui.handleMouse(400, 310, -1, false);
        assertFalse(main.quit);
        gui.handleMouse(90, 310, -1, false);
        assertTrue(main.quit);
    }

    @Test
    public void escapeQuitsAndAClickTogglesTheInputBar() {
        gui.update();
        Widget inputBar = main.getChild(1);
        assertFalse(inputBar.isVisible());
        // A press and release moving only 1 px counts as a click and shows the input bar, child 1
        // of Main.
        gui.handleMouse(640, 300, 0, true);
        gui.handleMouse(641, 301, 0, false);
        assertTrue(inputBar.isVisible());
        assertFalse(main.quit);
        gui.handleKey(Keyboard.KEY_ESCAPE, '\0', true);
        assertTrue(main.quit);
    }
}
