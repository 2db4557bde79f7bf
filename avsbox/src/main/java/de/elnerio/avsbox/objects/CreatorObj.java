/*
 * Single registry that builds every device object for each connection and later connects them to a
 * ControlReceiver. initObjects must run before addToListener, sendReadAllToDev or getObject,
 * because the map starts empty. Objects are keyed by HashObj, so getObject finds one only by the
 * same connection, name and index. addToListener registers each object of the receiver's
 * connection as a listener and requests all its values with readAll.
 */
package de.elnerio.avsbox.objects;

import de.elnerio.avsbox.Common.CmdBuildAndSend;
import de.elnerio.avsbox.Common.DefinitionsAvsBox;
import de.elnerio.avsbox.network.ControlReceiver;

import java.util.HashMap;

public class CreatorObj {

    private final HashMap<HashObj, BaseObject> objMap;
    
    /**
     * Created eagerly when the class loads, so getInstance always returns the same instance.
     */
    static private CreatorObj creatorObj = new CreatorObj();

    static public CreatorObj getInstance() {
        return creatorObj;
    }

    /**
     * For each connection it adds outputs and inputs indexed from 0, one config object, one audio
     * meter, and four MJPEG generators at indexes 4 to 7. Calling it again replaces the entries
     * with equal keys.
     */
    public void initObjects() {
        for (int dev = 0; dev < DefinitionsAvsBox.numDeviceConnection; dev++) {

            for (int i = 0; i < DefinitionsAvsBox.numOutputs; i++) {
                OutputObj out = new OutputObj(dev, i, "vOutput");
                addObject(out);
            }
            for (int i = 0; i < DefinitionsAvsBox.numInputs; i++) {
                InputObj in = new InputObj(dev, i, "vInput");
                addObject(in);
            }
            
            addObject(new ConfigObj(dev,0,"sConfig"));

            addObject(new AudioMeter(dev,0,"aPeak"));
            
            addObject(new MJPEGGenObj(dev,4,"vMJPEGGen"));
            addObject(new MJPEGGenObj(dev,5,"vMJPEGGen"));
            addObject(new MJPEGGenObj(dev,6,"vMJPEGGen"));
            addObject(new MJPEGGenObj(dev,7,"vMJPEGGen"));
        }
    }

    private void addObject(BaseObject obj) {
        objMap.put(obj.getHashObj(), obj);
    }

    public void addToListener(ControlReceiver rec) {
        CmdBuildAndSend cmd = CmdBuildAndSend.getInstance();
        // initObject receives the receiver before any readAll below is sent.
        cmd.initObject(rec);

        for (HashObj e : objMap.keySet()) {
            BaseObject obj = objMap.get(e);
            // Objects of other connections are skipped, so each receiver gets only its own.
            if (e.getConnection() == rec.getConIdx()) {
                rec.addListener(e, obj);
                cmd.send(e.getName(), e.getIndex(), "readAll", 0, true);
            }
        }
    }
    
    /**
     * Unlike addToListener, this only sends readAll through the given receiver and registers no
     * listeners.
     */
    public void sendReadAllToDev(ControlReceiver rec) {
        if (rec == null) {
            throw new NullPointerException("sendReadAllToDev rec");
        }
        
        CmdBuildAndSend cmd = CmdBuildAndSend.getInstance();
        for (HashObj e : objMap.keySet()) {
            if (e.getConnection() == rec.getConIdx()) {
                cmd.sendToRec(rec, e.getName(), e.getIndex(), "readAll", 0, true);
            }
        }
    }

    public BaseObject getObject(int connection, String name, int idx) {
        // Returns null when no object was registered under this connection, name and index.
        HashObj obj = new HashObj(connection, name, idx);
        return objMap.get(obj);
    }

    private CreatorObj() {
        objMap = new HashMap<>();
    }
    

}
