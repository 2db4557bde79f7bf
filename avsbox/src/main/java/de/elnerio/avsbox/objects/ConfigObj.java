/*
 * Tracks the device description string for a connection and notifies subscribers when it changes.
 * A deviceDesc message routed through the base class's opcode map stores the text in
 * funcDeviceName. That function's callback then runs avsDeviceName to fire each non-null
 * registered trigger. getDeviceName returns the last stored text, which is empty until a message
 * arrives.
 */
package de.elnerio.avsbox.objects;

import de.elnerio.avsbox.Common.TriggerEventObj;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ConfigObj extends BaseObject {
    
    public static class functionNames {
        public static final String deviceName = "deviceDesc";
        public static final String all = "readAll";
    }
    
    final private CallbackDeviceName cbDeviceName;
    final public BaseFunctionString funcDeviceName;
    /**
     * Duplicates are allowed, so a trigger subscribed twice fires twice per update.
     */
    final protected List<TriggerEventObj> videoDeviceList = new ArrayList<>();

    public ConfigObj(int connection, int indexObj, String name) {
        super(connection, indexObj, name);
        
        // subscribe accepts only names in nameList, and readAll is not added.
        nameList.add(functionNames.deviceName);
        
        cbDeviceName = new CallbackDeviceName(this);
        funcDeviceName = new BaseFunctionString(functionNames.deviceName, cbDeviceName);
        
        super.addToOpcMap(funcDeviceName);
    }
    
    /**
     * Adds cb for each matching name; unknown names are ignored, and null callbacks are stored but
     * skipped when firing.
     */
    public void subscribe(String nameFunc, TriggerEventObj cb) {
        if (nameList.isEmpty()) {
            return;
        }
        ListIterator<String> iter = nameList.listIterator();
        while (iter.hasNext()) {
            String item = iter.next();
            if (item.compareTo(nameFunc) == 0) {
                videoDeviceList.add(cb);
            }
        }
    }

    /**
     * Removes one occurrence of cb per matching name.
     */
    public void unsubscribe(String nameFunc, TriggerEventObj cb) {
        if (nameList.isEmpty()) {
            return;
        }
        ListIterator<String> iter = nameList.listIterator();
        while (iter.hasNext()) {
            String item = iter.next();
            if (item.compareTo(nameFunc) == 0) {
                videoDeviceList.remove(cb);
            }
        }
    }

    public String getDeviceName() {
        return funcDeviceName.getValue();
    }
    
    /**
     * Fires triggers in subscription order; they must not subscribe or unsubscribe on this object
     * while it runs, because the list is being iterated.
     */
    public void avsDeviceName() {
        if (videoDeviceList.isEmpty()) {
            return;
        }
        ListIterator<TriggerEventObj> iter = videoDeviceList.listIterator();
        while (iter.hasNext()) {
            TriggerEventObj obj = iter.next();
            if (obj != null) {
               obj.trigger();
            }
        }
    }

    // class for send / receive
    private class CallbackDeviceName implements CallbackObj {

        private final ConfigObj obj;

        @Override
        public void call() {
            obj.avsDeviceName();
        }

        /**
         * The null check keeps call() from failing later.
         */
        public CallbackDeviceName(ConfigObj obj) {
            if (obj == null) {
                throw new NullPointerException("CallbackVideoName invalid input object");
            }
            this.obj = obj;
        }
    }
}
