/*
 * Holds the video name of one input on a connection and notifies subscribers when a vidName
 * message updates it. The base class routes that opcode to funcVideoName. Its callback runs
 * avsVideoName over a trigger array managed through CallbackSupport. getVideoName returns the last
 * stored string.
 */
package de.elnerio.avsbox.objects;

import de.elnerio.avsbox.Common.TriggerEventObj;
import de.matthiasmann.twl.utils.CallbackSupport;

import java.util.ListIterator;

public class InputObj extends BaseObject {

    
    public static class functionNames {
        public static final String videoName = "vidName";
        public static final String all = "readAll";
    }
    
    final private CallbackVideoName cbVideoName;
    final public BaseFunctionString funcVideoName;
        
    /**
     * Null until the first subscription, then reassigned with the array CallbackSupport returns on
     * each add or remove.
     */
    private TriggerEventObj[] videoNameList;
    
    public InputObj(int connection, int indexObj, String name) {
        super(connection, indexObj, name);
        
        nameList.add(functionNames.videoName);
        
        cbVideoName = new CallbackVideoName(this);
        funcVideoName = new BaseFunctionString(functionNames.videoName, cbVideoName);

        super.addToOpcMap(funcVideoName);
    }

    public void subscribe(String nameFunc, TriggerEventObj cb) 
    {
        if (nameList.isEmpty()) {
            return;
        }
        // Null callbacks are rejected here, so avsVideoName can call each entry without a null
        // check.
        if (cb == null) {
            throw new NullPointerException("cb");
        }
        
        ListIterator<String> iter = nameList.listIterator();
        while (iter.hasNext()) {
            String item = iter.next();
            // Uses equals, so a null nameFunc matches nothing and adds nothing.
            if (item.equals(nameFunc)) {
                videoNameList = CallbackSupport.addCallbackToList(videoNameList, cb, TriggerEventObj.class);
            }
        }
    }

    public void unsubscribe(String nameFunc, TriggerEventObj cb) {
        if (nameList.isEmpty()) {
            return;
        }
        ListIterator<String> iter = nameList.listIterator();
        while (iter.hasNext()) {
            String item = iter.next();
            // Uses compareTo, so a null nameFunc throws NullPointerException here.
            if (item.compareTo(nameFunc) == 0) {
                videoNameList = CallbackSupport.removeCallbackFromList(videoNameList, cb);
            }
        }
    }

    public String getVideoName() {
        return funcVideoName.getValue();
    }

    /**
     * Fires nothing while no subscriber has been added.
     */
    public void avsVideoName() {
        if (videoNameList != null) {
            for (TriggerEventObj obj : videoNameList) {
                obj.trigger();
            }
        }
    }

    // class for send / receive
    private class CallbackVideoName implements CallbackObj {

        private final InputObj obj;

        @Override
        public void call() {
            obj.avsVideoName();
        }

        public CallbackVideoName(InputObj obj) {
            if (obj == null) {
                throw new NullPointerException("CallbackVideoName invalid input object");
            }
            this.obj = obj;
        }
    }

    
    
}
