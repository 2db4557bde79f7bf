/*
 * Shows a live MJPEG video stream in a full-window TWL widget and runs the application's main
 * loop. Startup settings come from the command line or an option dialog. connectTo opens the
 * control and thumbnail links through one shared ConnectionManager. Once the control link reports
 * it is connected, the widget subscribes to the selected channel's generator object and gets the
 * video standard and RTP destination from trigger callbacks. destinationChanged opens two RTP
 * receivers that feed the decoder and audio receiver built in selectAcceleration, and paintWidget
 * takes decoded frames, uploads them and draws them letterboxed through a YCbCr shader.
 */
package de.elnerio.mjpegreceiver;

import de.elnerio.avsbox.Common.CmdBuildAndSend;
import de.elnerio.avsbox.Common.TriggerEventObj;
import de.elnerio.avsbox.network.ConnectionManager;
import de.elnerio.avsbox.network.ControlReceiver;
import de.elnerio.avsbox.network.ThumbnailReceiver;
import de.elnerio.avsbox.objects.CreatorObj;
import de.elnerio.avsbox.objects.MJPEGGenObj;
import de.elnerio.mjpegreceiver.opencl.IDCTOpenCL;
import de.elnerio.mjpegreceiver.opencl.IDCTWorkBufferCopy;
import de.elnerio.mjpegreceiver.theme.ThemeResourceAnchor;
import de.elnerio.mjpegreceiver.viewer.StartupOptionDialog;
import de.elnerio.mjpegreceiver.viewer.StatusDisplay;
import de.elnerio.mjpegreceiver.viewer.StatusThumbnail;
import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.PopupWindow;
import de.matthiasmann.twl.SimpleDialog;
import de.matthiasmann.twl.Timer;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.renderer.lwjgl.LWJGLRenderer;
import de.matthiasmann.twl.theme.ThemeManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lwjgl.LWJGLException;
import org.lwjgl.openal.AL;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

public class Main extends Widget {
    /**
     * Initial window size in windowed mode; fullscreen mode does not use these values.
     */
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    public static final String AppName = "MJEPG Receiver";
    public static final int NUM_THUMBS_CHANNELS = 4;
    private final ConnectionManager cm;
    private final ControlReceiverCmd cr;
    private final ThumbnailReceiver tr;
    private final StatusDisplay statusDisplay;
    private final StatusThumbnail statusThumbnail;
    private final GLShader shader;
    private final NetworkInterface netif;
    
    private MJPEGGenObj mjpegGenObj;

    private PopupWindow messagePopup;
    /**
     * Zero-based channel index; connectTo stores the given channel minus one, so --ch 5 becomes 4.
     */
    private int channel;

    /**
     * Control link whose finished connection runs Main.connected first and then the base class's
     * own handling.
     */
    public class ControlReceiverCmd extends ControlReceiver {
        public ControlReceiverCmd(ConnectionManager cm, int conIdx) {
            super(cm, conIdx);
        }

        @Override
        public void connectedDone() {
            System.out.println("ControlReceiverCmd Connected");
            Main.this.connected();
            super.connectedDone();
        }
    }
    /**
     * The aspect value is width per 9 units of height, so 16 means 16:9 and 12 means 4:3.
     * lastVidStd is -1 until a standard has been applied, so the first value always counts as a
     * change.
     */
    private int vidStdWidth, vidStdHeight, vidStdAspect = 16, lastVidStd = -1;
    private DecoderFactory<?> factory;
    private MJPEGReceiver mjpeg;
    private AudioReceiver audio;
    private RTPReceiver rtpMJPEG;
    private RTPReceiver rtpAudio;
    private GLImage img;
    private Timer pingTimer;
    private Timer closeTimer;
    /**
     * Mouse X where a close gesture began; 0 means no gesture is in progress.
     */
    private int slideClose;
    /**
     * Read by the loop in main; once it is set, the loop ends and shutdown follows.
     */
    boolean quit;
    
    /**
     * Kept as fields so that connected can unsubscribe exactly these instances later.
     */
    private final TriggerEventObj stdRec;
    private final TriggerEventObj destinationRec;

    public Main(LWJGLRenderer renderer, NetworkInterface netif) throws GLShader.ShaderException, LWJGLException {
        this.netif = netif;
        final CreatorObj creator = CreatorObj.getInstance();
        creator.initObjects();
        
        statusDisplay = new StatusDisplay();
        add(statusDisplay);
        statusDisplay.setVisible(false);
        // Fragment shader that converts three planar rectangle textures from YCbCr to RGB with the
        // JPEG full-range coefficients. Chroma coordinates are halved only in x, because rectangle
        // textures are addressed in texels and the chroma planes read here are half as wide.
        shader = new GLShader(null, "#extension GL_ARB_texture_rectangle : enable\n"
                + "uniform sampler2DRect texY, texCB, texCR;\n"
                + "void main() {\n"
                + "  vec2 TC_SCALE_C = vec2(0.5, 1.0);\n"
                + "  vec3 ycbcr = vec3(0.0, -0.5, -0.5) + vec3(\n"
                + "    texture2DRect(texY,  gl_TexCoord[0].st             ).g,\n"
                + "    texture2DRect(texCB, gl_TexCoord[0].st * TC_SCALE_C).g,\n"
                + "    texture2DRect(texCR, gl_TexCoord[0].st * TC_SCALE_C).g);\n"
                + "  gl_FragColor.r = dot(ycbcr, vec3(1.0,  0.0        ,  1.401992798));\n"
                + "  gl_FragColor.g = dot(ycbcr, vec3(1.0, -0.344146729, -0.714141846));\n"
                + "  gl_FragColor.b = dot(ycbcr, vec3(1.0,  1.772003174,  0.0        ));\n"
                + "  gl_FragColor.a = 1.0;\n"
                + "}");
        // The sampler uniforms are set once while the program is bound: Y, Cb and Cr read texture
        // units 0, 1 and 2.
        shader.bind();
        shader.uniform1i("texY", 0);
        shader.uniform1i("texCB", 1);
        shader.uniform1i("texCR", 2);
        shader.unbind();
        
        cm = new ConnectionManager(AppName);
        cr = new ControlReceiverCmd(cm, 0);
        tr = new ThumbnailReceiver(cm, renderer, NUM_THUMBS_CHANNELS);
        
        creator.addToListener(cr);
        
        statusThumbnail = new StatusThumbnail(cr);
        statusThumbnail.setTheme("statusThumbnail");
        statusThumbnail.addJpgListener(tr);
        add(statusThumbnail);
        statusThumbnail.setVisible(false);
        
        stdRec = new TriggerEventObj() {
            @Override
            public void trigger() {
                standardTrigger();
            }
        };
        destinationRec = new TriggerEventObj() {
            @Override
            public void trigger() {
                Main.this.destinationChanged();
            }
        };
    }

    /**
     * Runs when the generator's standard changes. A repeat of the same value is ignored, so the
     * picture geometry is recomputed only on a real change.
     */
    void standardTrigger()
    {
        if(mjpegGenObj != null)
        {
            int vidstd = mjpegGenObj.getStandard();            
            if(vidstd != lastVidStd) {
                lastVidStd = vidstd;
                vidStdChanged(vidstd);
            }

            System.out.println("StandardTriggerReveicer trigger");
        }
    }

    /**
     * Command-line start path: the same sequence as the dialog's OK callback, but with software
     * decoding.
     */
    public void startWithoutDialog(final String ip, final int channel) {
        // stop() leaves the decoder running, so it is stopped and dropped here before a new one is
        // created.
        if (mjpeg != null) {
            mjpeg.stop();
            mjpeg = null;
        }
        stop();
        connectTo(ip, channel);
        selectAcceleration(null);
    }

    /**
     * The OK callback tears down any running session and starts a new one from the chosen address,
     * channel and OpenCL choice. Cancel leaves everything as it is.
     */
    public void showOptionDialog() {
        final StartupOptionDialog options = new StartupOptionDialog();
        SimpleDialog accelSelectDialog = new SimpleDialog();
        accelSelectDialog.setMessage(options);
        accelSelectDialog.setOkCallback(new Runnable() {
            @Override
            public void run() {
                if (mjpeg != null) {
                    mjpeg.stop();
                    mjpeg = null;
                }
                stop();
                connectTo(options.getIP(), options.getSelectedChannel());
                selectAcceleration(options.getSelectedOpenCL());
            }
        });
        accelSelectDialog.setCancelCallback(new Runnable() {
            @Override
            public void run() {
            }
        });
        PopupWindow popup = accelSelectDialog.showDialog(this);
        // Only OK or Cancel close the dialog; a click beside it does not.
        popup.setCloseOnClickedOutside(false);
    }

    /**
     * Builds the JPEG decoder and the audio receiver. A null OpenCL choice, or an OpenCL device
     * whose init fails, falls back to software decoding.
     */
    void selectAcceleration(IDCTOpenCL openCL) {
        if (openCL != null && !openCL.init()) {
            openCL = null;
        }
        if (openCL != null) {
            factory = DecoderOpenCL.createFactory(openCL, IDCTWorkBufferCopy.FACTORY);
            statusDisplay.setModeText("OpenCL");
        } else {
            factory = DecoderSW.FACTORY;
            statusDisplay.setModeText("Software");
        }
        mjpeg = new MJPEGReceiver(factory);
        mjpeg.start();
        // The callers have stopped its stream, so the previous audio receiver is released.
        if (audio != null) {
            audio.stop();
        }
        audio = new AudioReceiver();
        audio.start();
        // A standard already known from an earlier session is applied again, so the geometry
        // fields are set for the new decoder.
        if (lastVidStd != -1) {
            vidStdChanged(lastVidStd);
        }
    }

    void quit() {
        quit = true;
    }

    /**
     * The channel is expected one-based. For example, 5 stores 4, which is then used both as the
     * thumbnail output and as the generator object index in connected.
     */
    void connectTo(String ip, final int channel) {
        this.channel = channel-1;
        
        statusThumbnail.setOutput(this.channel);
        
        cm.startThread();
        cr.connect(getGUI());
        tr.connect(getGUI());
        
        cm.connect(ip);
        
        // The popup stays open until connected closes it; neither a click nor Escape can dismiss
        // it.
        openMessagePopup("Connecting to " + ip);
    }

    /**
     * Only one message popup is open at a time, so any previous one is closed first.
     */
    private void openMessagePopup(String msg) {
        closeMessagePopup();
        Label l = new Label(msg);
        messagePopup = new PopupWindow(this);
        messagePopup.setTheme("messagePopup");
        messagePopup.add(l);
        messagePopup.setCloseOnClickedOutside(false);
        messagePopup.setCloseOnEscape(false);
        messagePopup.openPopupCentered();
    }

    private void closeMessagePopup() {
        if (messagePopup != null) {
            messagePopup.closePopup();
            messagePopup = null;
        }
    }
    
    /**
     * Called from the control receiver once it is connected. It closes the connecting popup, moves
     * the standard and destination subscriptions to the selected channel's generator object,
     * requests all of that object's values, and starts the one-second ping.
     */
    public void connected()
    {
        closeMessagePopup();
        statusThumbnail.connctedAndRead();
        
        // Dropping the old subscriptions first keeps a reconnect from firing each trigger twice.
        if (mjpegGenObj != null) {
            mjpegGenObj.unsubscribe("standard", stdRec);
            mjpegGenObj.unsubscribe("dest", destinationRec);
        }
        mjpegGenObj = (MJPEGGenObj) CreatorObj.getInstance().getObject(cr.getConIdx(), "vMJPEGGen", channel);
        mjpegGenObj.subscribe("standard", stdRec);
        mjpegGenObj.subscribe("dest", destinationRec);
        CmdBuildAndSend.getInstance().send("vMJPEGGen", channel, "readAll", 0, true);
        startTimer();
    }

    /**
     * As read here, indices 6 to 9 of the destination array hold an IPv4 address and index 10
     * holds the video port. Arrays shorter than 11 are ignored.
     */
    void destinationChanged() {
        if(mjpegGenObj != null) {
            int[] dest = mjpegGenObj.getDestination();
            if(dest.length >= 11) {
                int port = dest[10];

                try {
                    InetAddress multicastIP;

                    //is it a multicast address?
                    if(dest[6] >= 224) {
                        // yes construct multicast ip
                        byte[] ip = new byte[4];
                        for(int i=0; i<4; i++) {
                            // The byte cast keeps the low 8 bits, so 239 is stored as -17, and
                            // getByAddress reads it back as 239.
                            ip[i] = (byte) dest[6 + i];
                        }

                        multicastIP = InetAddress.getByAddress(ip);
                        System.out.println("Multicast " + multicastIP);
                    } else {
                        System.out.println("Unicast");
                        multicastIP = null;
                    }

                    System.out.println("connecting " + multicastIP + " port " + port);

                    System.out.println(Thread.currentThread());

                    // A repeated notification replaces the receivers, so the previous ones are
                    // stopped first and free their port.
                    if (rtpMJPEG != null) {
                        rtpMJPEG.stop();
                    }
                    if (rtpAudio != null) {
                        rtpAudio.stop();
                    }
                    rtpMJPEG = new RTPReceiver(port, multicastIP, netif);
                    rtpMJPEG.start(mjpeg);

                    //init and start AudioReceiver
                    rtpAudio = new RTPReceiver(port+2, multicastIP, netif);
                    rtpAudio.start(audio);
                } catch (IOException ex) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Could not start streaming", ex);
                    stop();
                }
            }
        }
    }

    private void stopTimer() {
        if (pingTimer == null) {
            return;
        }
        pingTimer.setContinuous(false);
        pingTimer.stop();
    }

    /**
     * Sends a ping on the control link every 1000 ms until stopTimer runs.
     */
    private void startTimer() {
        pingTimer = new Timer(getGUI());
        pingTimer.setDelay(1000);
        pingTimer.setContinuous(true);
        pingTimer.setCallback(new Runnable() {
            @Override
            public void run() {
                cr.sendPing();
            }
        });
        pingTimer.start();
    }

    private void stopCloseSlide() {
        System.out.println("stopCloseSlide");
        slideClose = 0;
    }

    /**
     * Ends the app when a press is dragged more than 200 pixels left or right from where it
     * started; for example, a press at 500 dragged to 280 quits.
     */
    private void slideToClose(Event evt) {
        if (slideClose == 0) {
            return;
        }
        int delta = slideClose - evt.getMouseX();
        if (Math.abs(delta) > 200) {
            quit = true;
        }
    }

    private void startCloseSlide(Event evt) {
        slideClose = evt.getMouseX();
    }

    /**
     * Maps the standard word to the decoded picture size and aspect. For example, 0x140 gives
     * format (0x140 >> 4) & 15 = 4, and bit 8 is set, so the size is 1920 by 540. Formats not
     * listed give 0 by 0 at 16:9.
     */
    private void vidStdChanged(int vidstd) {
        System.out.printf("Video standard = %08X\n", vidstd);
        // bits 4..7 select the picture format, bit 8 marks half height
        switch ((vidstd >> 4) & 15) {
            case 0:
                vidStdWidth = 720;
                vidStdHeight = 244;
                vidStdAspect = 12;
                break;
            case 1:
                vidStdWidth = 720;
                vidStdHeight = 288;
                vidStdAspect = 12;
                break;
            case 2:
                vidStdWidth = 1280;
                vidStdHeight = 720;
                vidStdAspect = 16;
                break;
            case 4:
                vidStdAspect = 16;
                if ((vidstd >> 8 & 1) == 0) {
                    vidStdWidth = 1920;
                    vidStdHeight = 1080;
                } else {
                    vidStdWidth = 1920;
                    vidStdHeight = 540;
                }
                break;
            default:
                vidStdWidth = 0;
                vidStdHeight = 0;
                vidStdAspect = 16;
                break;
        }
    }

    /**
     * The status overlay fills the widget; the thumbnail strip is 600 by 108, centered
     * horizontally at the bottom edge.
     */
    @Override
    protected void layout() {
        layoutChildrenFullInnerArea();

        statusThumbnail.setSize(600, 108);
        statusThumbnail.setPosition((getWidth() - 600) / 2, getHeight() - 108);
    }

    @Override
    protected void paintWidget(GUI gui) {
        super.paintWidget(gui);
        if (rtpMJPEG != null) {
            statusDisplay.updatePacketsLost(rtpMJPEG.getPacketsLost());
        }
        if (mjpeg != null) {
            // Takes up to three ready images and hands each older one back. At most two queued
            // frames are skipped per paint, and the newest one taken is shown.
            DecodedJPEG jpeg = mjpeg.takeReadyImage();
            if (jpeg != null) {
                int count = 0;
                DecodedJPEG jpeg2;
                while ((jpeg2 = mjpeg.takeReadyImage()) != null) {
                    mjpeg.returnImage(jpeg);
                    jpeg = jpeg2;
                    if (++count == 2) {
                        break;
                    }
                }
                statusDisplay.recordJPEGSize(jpeg.getJpegSize());
                // The GL image is recreated only when its size differs. Sizes come in 8-pixel DCT
                // blocks; for example, 160 by 90 blocks give 1280 by 720.
                if (img == null || !img.compareSize(jpeg)) {
                    int jpegWidth = jpeg.getWidthDCT() * 8;
                    int jpegHeight = jpeg.getHeightDCT() * 8;
                    System.out.println("Size mismatch: " + jpegWidth + " " + jpegHeight);
                    if (img != null) {
                        img.release();
                    }
                    img = new GLImage(jpegWidth, jpegHeight);
                }
                jpeg.upload(img);
                // After upload the decoded image goes back to the receiver's pool, so it must not
                // be used after this line.
                mjpeg.returnImage(jpeg);
            }
            statusDisplay.updatePartialFrames(mjpeg.getPartialImages());
            statusDisplay.updateFramesLost(mjpeg.getImagesLost());
        }
        if (img != null) {
            int x = getInnerX();
            int y = getInnerY();
            int w = getInnerWidth();
            int h = getInnerHeight();
            int dW = w;
            // Fits the picture into the inner area at vidStdAspect:9. A 1280 by 1024 area at 16
            // gives 1280 by 720, centered 152 pixels down. A 1600 by 720 area gives dH 900, which
            // is too tall, so the picture becomes 1280 by 720, centered 160 pixels in.
            int dH = w * 9 / vidStdAspect;
            if (dH > h) {
                dW = h * vidStdAspect / 9;
                dH = h;
            }
            x += (w - dW) / 2;
            y += (h - dH) / 2;
            // The shader is bound only around the video draw, so other widgets render with the
            // normal pipeline.
            shader.bind();
            img.render(x, y, dW, dH, false);
            shader.unbind();
        }
    }

    /**
     * Escape quits, F1 toggles the statistics overlay, F2 reopens the option dialog, and Space is
     * consumed without any action. Mouse events toggle the thumbnail strip and drive the
     * slide-to-close gesture, and they still reach the base class.
     */
    @Override
    protected boolean handleEvent(Event evt) {
        if (evt.getType() == Event.Type.KEY_PRESSED) {
            switch (evt.getKeyCode()) {
                case Event.KEY_ESCAPE:
                    quit = true;
                    return true;
                case Event.KEY_F1:
                    statusDisplay.setVisible(!statusDisplay.isVisible());
                    return true;
                case Event.KEY_F2:
                    showOptionDialog();
                    return true;
                case Event.KEY_SPACE:
                    return true;
                default:
            }
        } else if (evt.getType() == Event.Type.MOUSE_CLICKED) {
            statusThumbnail.setVisible(!statusThumbnail.isVisible());
        } else if (evt.getType() == Event.Type.MOUSE_BTNDOWN) {
            startCloseSlide(evt);
        } else if (evt.getType() == Event.Type.MOUSE_DRAGGED) {
            slideToClose(evt);
        } else if (evt.getType() == Event.Type.MOUSE_BTNUP) {
            stopCloseSlide();
        }
        return super.handleEvent(evt);
    }

    /**
     * Disconnects both links and destroys the child widgets. It then stops the decoder and audio
     * receiver, and only after that ends the connection manager's thread.
     */
    @Override
    public void destroy() {
        cr.disconnect();
        tr.disconnect();
        super.destroy();
        if (mjpeg != null) {
            mjpeg.stop();
            mjpeg = null;
        }
        if (audio != null) {
            audio.stop();
            audio = null;
        }
        cm.stopThread();
    }

    /**
     * Ends a streaming session by stopping the ping, both RTP receivers and the GL image. The
     * decoder and audio receiver keep running until they are replaced or destroyed.
     */
    public void stop() {
        stopTimer();
        if (rtpMJPEG != null) {
            rtpMJPEG.stop();
            rtpMJPEG = null;
        }
        if (rtpAudio != null) {
            rtpAudio.stop();
            rtpAudio = null;
        }
        if (img != null) {
            img.release();
            img = null;
        }
    }

    public static void main(String[] args) throws LWJGLException, IOException, GLShader.ShaderException {
        String mIp = null;
        int mChannel = -1;
        boolean mFullScreen = false;

        try {
            // Set first, before any socket is created.
            System.setProperty("java.net.preferIPv4Stack", "true");
            // A library path already given as a system property wins. Otherwise the natives
            // directory, by default ./natives, is made absolute. Any failure here is ignored.
            if (System.getProperty("org.lwjgl.librarypath") == null) {
                String natives = System.getProperty("de.elnerio.mjpegreceiver.natives", "natives");
                System.setProperty("org.lwjgl.librarypath", new File(natives).getAbsolutePath());
            }
        } catch (Exception ex) {
        }

        NetworkInterface netif = null;
        // Each option takes the following argument; an option at the end with no value after it is
        // ignored.
        int i = 0, n = args.length;
        while (i < n) {
            String arg = args[i++];
            if ("--ip".equals(arg)) {
                if (i < n) {
                    mIp = args[i++];
                }
            }else if ("--ch".equals(arg)) {
                if (i < n) {
                    // Only 5 to 8 are accepted; anything else exits with status 1, and a
                    // non-number throws.
                    mChannel = Integer.valueOf(args[i++]);

                    if(mChannel >= 5 && mChannel <= 8)
                        System.out.println("ch address: " + mChannel);
                    else{
                        System.err.println("Invalid channel number: " + mChannel);
                        System.exit(1);
                        return;
                    }
                }
            }else if ("--fs".equals(arg)) {
                if (i < n) {
                    // Boolean.valueOf is true only for the text true, in any case.
                    mFullScreen = Boolean.valueOf(args[i++]);
                }
            } else if ("--eth".equals(arg)) {
                if (i < n) {
                    arg = args[i++];
                    netif = NetworkInterface.getByName(arg);
                    // An unknown interface name is reported, and netif stays null.
                    if (netif == null) {
                        System.err.println("Network interface " + arg + " not found");
                    }
                }
            } else if ("--list-eth".equals(arg)) {
                // Lists up, non-virtual, non-loopback interfaces with their addresses, then
                // returns before any window is created.
                Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
                while (e.hasMoreElements()) {
                    NetworkInterface ni = e.nextElement();
                    // filter out virtual interfaces and loopback interface
                    if (!ni.isVirtual() && !ni.isLoopback() && ni.isUp()) {
                        System.out.println(ni.getName());
                        for (InterfaceAddress a : ni.getInterfaceAddresses()) {
                            System.out.println("  " + a);
                        }
                    }
                }
                return;
            }
        }

        Display.setTitle("V__link4 MJPEG Receiver");

        if(mFullScreen)
        {
            Display.setFullscreen(true);
        }
        else{
            Display.setDisplayMode(new DisplayMode(WIDTH, HEIGHT));
            Display.setLocation(0, 0);
            Display.setResizable(true);
        }
        
        Display.setVSyncEnabled(true);
        Display.create();
        // OpenAL context on the default device at 48000 Hz.
        AL.create(null, 48000, 200, true);

        LWJGLRenderer renderer = new LWJGLRenderer();
        ThemeManager manager = ThemeManager.createThemeManager(
                ThemeResourceAnchor.getThemeURL(), renderer);
        Main main = new Main(renderer, netif);
        GUI gui = new GUI(main, renderer);
        gui.applyTheme(manager);

        // The dialog is skipped only when both --ip and a valid --ch were given.
        if (mIp != null && mChannel >= 0) {
            main.startWithoutDialog(mIp, mChannel);
        } else {
            main.showOptionDialog();
        }

        while (!Display.isCloseRequested() && !main.quit) {
            // Keeps the GL viewport and the GUI renderer's viewport in step with a resized window.
            if (Display.wasResized()) {
                int w = Display.getWidth();
                int h = Display.getHeight();
                GL11.glViewport(0, 0, w, h);
                renderer.setViewport(0, 0, w, h);
            }
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

            // gui.update lays out and paints the widget tree, which includes paintWidget;
            // Display.update then swaps buffers, paced by vsync.
            gui.update();
            Display.update();
        }

        // stop() releases the GL image while the GL context still exists.
        main.stop();
        gui.destroy();
        Display.destroy();
        AL.destroy();
    }
}
