/*
 * Stand-in for the box, a video router and encoder that can't be had here: a separate runnable
 * that serves the control WebSocket (/socket) and the thumbnail WebSocket (/socketJpgBinary) on
 * port 80, routes its inputs to its outputs, and streams the picture of the input routed to the
 * generator the receiver asked for as RTP/JPEG (RFC 2435), with L16 audio from a WAV file.
 *
 * Usage: BoxStandIn [--listen ADDR] [--dest IP] [--port N] [--q Q] [--std 720|1080]
 *                   [--wav FILE] [PICTURE ...]   (up to four pictures, inputs 0-3)
 */
package boxstandin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BoxStandIn {

    static final int NUM_INPUTS = 4;
    static final int NUM_OUTPUTS = 8;
    private static final int THUMB_WIDTH = 320;
    private static final int THUMB_HEIGHT = 180;
    private static final int THUMB_INTERVAL_MS = 200;

    final String[] inputNames = new String[NUM_INPUTS];
    final BufferedImage[] pictures = new BufferedImage[NUM_INPUTS];
    private final byte[][] thumbnails = new byte[NUM_INPUTS][];
    /** The input routed to each output. */
    final int[] routes = new int[NUM_OUTPUTS];
    final List<WebSocketConnection> controlClients = new CopyOnWriteArrayList<>();
    final RtpStreamer streamer;
    final int standard;
    final int width;
    final int height;
    private final InetAddress listen;
    private ServerSocket server;

    public BoxStandIn(InetAddress listen, InetAddress dest, int port, int q, int lines, File wav,
            List<File> pictureFiles) throws IOException {
        this.listen = listen;
        this.width = lines == 1080 ? 1920 : 1280;
        this.height = lines == 1080 ? 1080 : 720;
        // bits 4..7 of the standard: 2 is 1280x720, 4 is 1920x1080
        this.standard = (lines == 1080 ? 4 : 2) << 4;
        for (int i = 0; i < NUM_INPUTS; i++) {
            BufferedImage src;
            if (i < pictureFiles.size()) {
                File f = pictureFiles.get(i);
                src = ImageIO.read(f);
                if (src == null) {
                    throw new IOException("Not a picture: " + f);
                }
                inputNames[i] = f.getName().replaceFirst("\\.[^.]*$", "");
            } else {
                inputNames[i] = "Input " + (i + 1);
                src = testPicture(i);
            }
            pictures[i] = RtpJpegEncoder.scale(src, width, height);
            thumbnails[i] = RtpJpegEncoder.encodeJFIF(RtpJpegEncoder.scale(src, THUMB_WIDTH, THUMB_HEIGHT));
        }
        for (int o = 0; o < NUM_OUTPUTS; o++) {
            routes[o] = o % NUM_INPUTS;
        }
        streamer = new RtpStreamer(this, dest, port, q, wav);
    }

    /** A plain picture for an input with no file: a colour of its own and its number. */
    private static BufferedImage testPicture(int input) {
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(input / (float) NUM_INPUTS, 0.7f, 0.8f));
        g.fillRect(0, 0, 640, 360);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 160));
        g.drawString(Integer.toString(input + 1), 270, 240);
        g.dispose();
        return img;
    }

    /** Listens on port 80 of the address and serves each connection on a thread of its own. */
    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(listen, 80));
        log("listening on " + listen.getHostAddress() + ":80");
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    Thread t = new Thread(() -> serve(s), "box connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException ex) {
                    // closed
                }
            }
        }, "box accept");
        accept.start();
        streamer.start();
    }

    public void stop() {
        streamer.stop();
        try {
            server.close();
        } catch (IOException ex) {
            // already closed
        }
        for (WebSocketConnection c : controlClients) {
            c.close();
        }
    }

    private void serve(Socket s) {
        try {
            WebSocketConnection conn = new WebSocketConnection(s);
            if (!conn.handshake()) {
                log("refused " + conn.getPath());
                conn.close();
                return;
            }
            log("websocket " + conn.getPath() + " from " + s.getRemoteSocketAddress());
            if ("/socket".equals(conn.getPath())) {
                controlClients.add(conn);
                try {
                    conn.run(this::controlMessage);
                } finally {
                    controlClients.remove(conn);
                }
            } else if ("/socketJpgBinary".equals(conn.getPath())) {
                conn.run((c, opcode, payload) -> {
                    log("thumbnails: " + new String(payload, StandardCharsets.UTF_8));
                    startThumbnails(c);
                });
            } else {
                conn.close();
            }
        } catch (IOException ex) {
            log("connection ended: " + ex.getMessage());
        }
    }

    /** After the client's subscribe text: the thumbnail of each input, every THUMB_INTERVAL_MS. */
    private void startThumbnails(final WebSocketConnection conn) {
        Thread t = new Thread(() -> {
            try {
                while (!conn.isClosed()) {
                    for (int i = 0; i < NUM_INPUTS; i++) {
                        conn.send(WebSocketConnection.TEXT, new byte[]{1, (byte) i});
                        conn.send(WebSocketConnection.BINARY, thumbnails[i]);
                    }
                    Thread.sleep(THUMB_INTERVAL_MS);
                }
            } catch (IOException | InterruptedException ex) {
                conn.close();
            }
        }, "box thumbnails");
        t.setDaemon(true);
        t.start();
    }

    void controlMessage(WebSocketConnection conn, int opcode, byte[] payload) throws IOException {
        if (opcode != WebSocketConnection.TEXT) {
            return;
        }
        String text = new String(payload, StandardCharsets.UTF_8);
        log("control received " + text);
        JSONObject msg;
        try {
            msg = (JSONObject) new JSONParser().parse(text);
        } catch (ParseException | ClassCastException ex) {
            log("control: not a command");
            return;
        }
        JSONObject oba = (JSONObject) msg.get("OBA");
        JSONObject opa = oba == null ? null : (JSONObject) oba.get("OPA");
        if (opa == null) {
            return;
        }
        String obc = String.valueOf(oba.get("OBC"));
        int obi = Integer.parseInt(String.valueOf(oba.get("OBI")));
        String opc = String.valueOf(opa.get("OPC"));
        if ("EV".equals(msg.get("CT")) && "readAll".equals(opc)) {
            JSONArray values = readAll(obc, obi);
            if (!values.isEmpty()) {
                send(conn, values);
            }
        } else if ("SA".equals(msg.get("CT")) && "vOutput".equals(obc) && "vaSrc".equals(opc)) {
            int input = Integer.parseInt(String.valueOf(opa.get("PAA")));
            if (obi >= 0 && obi < NUM_OUTPUTS && input >= 0 && input < NUM_INPUTS) {
                routes[obi] = input;
                JSONArray values = new JSONArray();
                values.add(value("vOutput", obi, "inSrc", input));
                for (WebSocketConnection c : controlClients) {
                    send(c, values);
                }
            }
        }
    }

    /** The object's current values; empty for an object the box doesn't have. */
    @SuppressWarnings("unchecked")
    JSONArray readAll(String obc, int obi) {
        JSONArray values = new JSONArray();
        if ("vInput".equals(obc) && obi >= 0 && obi < NUM_INPUTS) {
            values.add(value(obc, obi, "vidName", inputNames[obi]));
        } else if ("vOutput".equals(obc) && obi >= 0 && obi < NUM_OUTPUTS) {
            values.add(value(obc, obi, "inSrc", routes[obi]));
            values.add(value(obc, obi, "vName", "Output " + (obi + 1)));
        } else if ("vMJPEGGen".equals(obc) && obi >= 0 && obi < NUM_OUTPUTS) {
            JSONArray dest = new JSONArray();
            for (int i = 0; i < 6; i++) {
                dest.add(0);
            }
            for (byte b : streamer.getDestination().getAddress()) {
                dest.add(b & 0xff);
            }
            dest.add(streamer.getPort());
            values.add(value(obc, obi, "dest", dest));
            values.add(value(obc, obi, "standard", standard));
            values.add(value(obc, obi, "quality", Integer.toString(streamer.getQ())));
            values.add(value(obc, obi, "multicast", "off"));
            streamer.setGenerator(obi);
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject value(String obc, int obi, String opc, Object paa) {
        JSONObject opa = new JSONObject();
        opa.put("OPC", opc);
        opa.put("PAA", paa);
        JSONObject oba = new JSONObject();
        oba.put("OBC", obc);
        oba.put("OBI", obi);
        oba.put("OPA", opa);
        return oba;
    }

    @SuppressWarnings("unchecked")
    private static void send(WebSocketConnection conn, JSONArray values) throws IOException {
        JSONObject msg = new JSONObject();
        msg.put("CV", "1");
        msg.put("CT", "EV");
        msg.put("OBA", values);
        String text = msg.toJSONString();
        log("control sent " + text);
        conn.sendText(text);
    }

    static void log(String line) {
        System.out.println("[box] " + line);
    }

    public static void main(String[] args) throws IOException {
        InetAddress listen = InetAddress.getByName("127.0.0.1");
        InetAddress dest = InetAddress.getByName("127.0.0.1");
        int port = 5040;
        int q = 50;
        int lines = 720;
        File wav = null;
        List<File> pictures = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--listen": listen = InetAddress.getByName(args[++i]); break;
                case "--dest": dest = InetAddress.getByName(args[++i]); break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--q": q = Integer.parseInt(args[++i]); break;
                case "--std": lines = Integer.parseInt(args[++i]); break;
                case "--wav": wav = new File(args[++i]); break;
                default: pictures.add(new File(args[i]));
            }
        }
        if (pictures.size() > NUM_INPUTS) {
            System.err.println("At most " + NUM_INPUTS + " pictures");
            System.exit(1);
        }
        new BoxStandIn(listen, dest, port, q, lines, wav, pictures).start();
    }
}
