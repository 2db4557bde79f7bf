package de.elnerio.avsbox.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.elnerio.avsbox.network.ConnectionManager;
import de.elnerio.avsbox.network.ControlReceiver;
import de.elnerio.avsbox.network.JSONMessageBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CmdBuildAndSendTest {

    /** Keeps what would go out on the control socket. */
    static final class Sent extends ControlReceiver {
        final List<String> messages = new ArrayList<>();

        Sent() {
            super(new ConnectionManager("test"), 0);
        }

        @Override
        public boolean sendMsg(String msg) {
            messages.add(msg);
            return true;
        }
    }

    @Test
    public void sendDropsUntilInitialisedThenWritesNumbersBare() throws Exception {
        Field instance = CmdBuildAndSend.class.getDeclaredField("senderObj");
        instance.setAccessible(true);
        instance.set(null, null);
        CmdBuildAndSend cmd = CmdBuildAndSend.getInstance();
        Sent rec = new Sent();
        cmd.send("vOutput", 4, "vaSrc", 2, false);
        assertTrue(rec.messages.isEmpty());

        cmd.initObject(rec);
        cmd.send("vOutput", 4, "vaSrc", 2, false);
        cmd.sendToRec(rec, "vInput", 0, "readAll", 0, true);
        cmd.sendToRec(null, "vInput", 0, "readAll", 0, true);
        cmd.buildAndSend("vInput", "1", "vidName", "Cam \"A\"", false);
        assertEquals(List.of(
                "{\"CV\":\"1\",\"CT\":\"SA\",\"OBA\":{\"OBC\":\"vOutput\",\"OBI\":4,\"OPA\":{\"OPC\":\"vaSrc\",\"PAA\":2}}}",
                "{\"CV\":\"1\",\"CT\":\"EV\",\"OBA\":{\"OBC\":\"vInput\",\"OBI\":0,\"OPA\":{\"OPC\":\"readAll\",\"PAA\":0}}}",
                "{\"CV\":\"1\",\"CT\":\"SA\",\"OBA\":{\"OBC\":\"vInput\",\"OBI\":\"1\",\"OPA\":{\"OPC\":\"vidName\",\"PAA\":\"Cam \\\"A\\\"\"}}}"),
                rec.messages);
    }

    @Test
    public void jsonMessageBuilderEscapesAndAlwaysSendsEV() {
        assertEquals("{\"CV\":\"1\",\"CT\":\"EV\",\"OBA\":{\"OBC\":\"JpgGen\",\"OBI\":\"0\",\"OPA\":{\"OPC\":\"subscribe\",\"PAA\":\"\"}}}",
                JSONMessageBuilder.create("JpgGen", "0", "subscribe", ""));
        assertEquals("{\"CV\":\"1\",\"CT\":\"EV\",\"OBA\":{\"OBC\":\"a\\/b\",\"OBI\":\"1\",\"OPA\":{\"OPC\":\"x\",\"PAA\":5}}}",
                JSONMessageBuilder.create("a/b", "1", "x", 5));
    }

    @Test(expected = NullPointerException.class)
    public void initWithNullIsRejected() {
        CmdBuildAndSend.getInstance().initObject(null);
    }
}
