package de.elnerio.avsbox.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.elnerio.avsbox.objects.CreatorObj;
import de.elnerio.avsbox.objects.InputObj;
import de.elnerio.avsbox.objects.MJPEGGenObj;
import de.elnerio.avsbox.objects.OutputObj;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Widget;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class ControlReceiverTest {

    private static JSONObject json(String text) throws Exception {
        return (JSONObject) new JSONParser().parse(text);
    }

    /** OBA as an array or one object reaches the registered objects of this connection only. */
    @Test
    public void routesRepliesToTheObjectsOfItsConnection() throws Exception {
        CreatorObj creator = CreatorObj.getInstance();
        creator.initObjects();
        ControlReceiver cr = new ControlReceiver(new ConnectionManager("test"), 1);
        creator.addToListener(cr);
        InputObj in = (InputObj) creator.getObject(1, "vInput", 2);
        AtomicInteger names = new AtomicInteger();
        in.subscribe("vidName", names::incrementAndGet);

        cr.handleMsg(json("{\"OBA\":["
                + "{\"OBC\":\"vInput\",\"OBI\":2,\"OPA\":{\"OPC\":\"vidName\",\"PAA\":\"Cam\"}},"
                + "{\"OBC\":\"vOutput\",\"OBI\":1,\"OPA\":{\"OPC\":\"inSrc\",\"PAA\":3}},"
                + "{\"OBC\":\"vMJPEGGen\",\"OBI\":4,\"OPA\":{\"OPC\":\"dest\",\"PAA\":[0,0,0,0,0,0,239,1,2,3,5040]}}]}"));
        cr.handleMsg(json("{\"OBA\":{\"OBC\":\"vInput\",\"OBI\":3,\"OPA\":{\"OPC\":\"vidName\",\"PAA\":\"Four\"}}}"));

        assertEquals("Cam", in.getVideoName());
        assertEquals(1, names.get());
        assertEquals("Four", ((InputObj) creator.getObject(1, "vInput", 3)).getVideoName());
        assertEquals(3, ((OutputObj) creator.getObject(1, "vOutput", 1)).getSourceVideo());
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 239, 1, 2, 3, 5040},
                ((MJPEGGenObj) creator.getObject(1, "vMJPEGGen", 4)).getDestination());
        assertEquals("", ((InputObj) creator.getObject(0, "vInput", 2)).getVideoName());
    }

    /** With the Windows TCP workaround each control message is answered with a short text. */
    @Test
    public void windowsWorkaroundAnswersEachMessage() throws Exception {
        ConnectionManager cm = new ConnectionManager("test");
        cm.startThread();
        ControlReceiver cr = new ControlReceiver(cm, 0);
        ControlReceiver.setWindowsTCPworkaround(true);
        try (TestWsServer box = new TestWsServer("127.0.0.1", 80)) {
            cr.connect(new GUI(new Widget(), null));
            cm.connect("127.0.0.1");
            box.accept();
            box.sendFrame(1, "{\"OBA\":[]}".getBytes(StandardCharsets.US_ASCII));
            Object[] reply = box.readFrame();
            assertEquals(1, reply[0]);
            assertEquals("MD", new String((byte[]) reply[1], StandardCharsets.US_ASCII));
        } finally {
            ControlReceiver.setWindowsTCPworkaround(false);
            cr.disconnect();
            cm.disconnect();
            cm.stopThread();
        }
    }
}
