/*
 * Mirrors four settings of one MJPEG generator on a connection (destination list, multicast,
 * quality and standard), with a separate trigger array for each. The constructor registers every
 * function under its opcode name, in both the base map and nameList. Each function gets an
 * anonymous callback that calls the matching avs method. When a message arrives, handle lets that
 * function parse and store the payload; the callback then fires only that setting's subscribers
 * through callTriggerList.
 */
package de.elnerio.avsbox.objects;

import de.elnerio.avsbox.Common.TriggerEventObj;
import de.matthiasmann.twl.utils.CallbackSupport;

import java.util.ListIterator;

public class MJPEGGenObj extends BaseObject {

    
    
    /**
     * all is not registered in nameList, so it cannot be subscribed to; the private constructor
     * leaves only the constants in use.
     */
    public static class FunctionNames {
        public static final String destination = "dest";
        public static final String multicast = "multicast";
        public static final String quality = "quality";
        public static final String srcMux = "srcmux";
        public static final String standard = "standard";
        public static final String all = "readAll";

        private FunctionNames() {
            // prevent instantiation
        }
    }

    private class CallbackStandard implements CallbackObj {

        private final MJPEGGenObj obj;

        @Override
        public void call() {
            obj.avsStandard();
        }

        /**
         * Rejects null so call() always has a generator to forward to.
         */
        CallbackStandard(MJPEGGenObj obj) {
            if (obj == null) {
                throw new NullPointerException("CallbackStandard invalid mjpeg generator object");
            }
            this.obj = obj;
        }
    }

    private class CallbackQuality implements CallbackObj {

        private final MJPEGGenObj obj;

        @Override
        public void call() {
            obj.avsQuality();
        }

        CallbackQuality(MJPEGGenObj obj) {
            if (obj == null) {
                throw new NullPointerException("CallbackQuality invalid mjpeg generator object");
            }
            this.obj = obj;
        }
    }
    
    /**
     * Each trigger array stays null until its first subscription and is reassigned with
     * CallbackSupport's result on every add or remove.
     */
    private TriggerEventObj[] standardList;
    public final BaseFunctionInt funcStandard;
    
    private TriggerEventObj[] qualityList;
    public final BaseFunctionString funcQuality;
    
    private TriggerEventObj[] multicastList;
    public final BaseFunctionString funcMulticast;
        
    private TriggerEventObj[] destinationList;
    /**
     * Destination arrives as a JSON array of integers, while the other settings arrive as an int
     * or a string.
     */
    public final BaseFunctionIntArray funcDestination;
    
    public MJPEGGenObj(int connection, int indexObj, String name) {
        super(connection, indexObj, name);

        nameList.add(FunctionNames.destination);
        // The anonymous callbacks reach the outer instance through MJPEGGenObj.this, and each runs
        // after its function stores a new value.
        funcDestination = new BaseFunctionIntArray(FunctionNames.destination, new CallbackObj() {
            @Override
            public void call() {
                MJPEGGenObj.this.avsDestination();
            }
        });
        // nameList and the opcode map must use the same string, or handle and subscribe would
        // disagree about the name.
        super.addToOpcMap(funcDestination);
        
        nameList.add(FunctionNames.multicast);
        
        funcMulticast = new BaseFunctionString(FunctionNames.multicast, new CallbackObj() {
            @Override
            public void call() {
                MJPEGGenObj.this.avsMulticast();
            }
        });
        
        super.addToOpcMap(funcMulticast);

        nameList.add(FunctionNames.quality);
        // A quality payload that is not a String throws ClassCastException in parsePaa, before any
        // subscriber fires.
        funcQuality = new BaseFunctionString(FunctionNames.quality, new CallbackObj() {
            @Override
            public void call() {
                MJPEGGenObj.this.avsQuality();
            }
        });
        super.addToOpcMap(funcQuality);

        nameList.add(FunctionNames.standard);
        // Standard is numeric, so a non-number payload stores 0.
        funcStandard = new BaseFunctionInt(FunctionNames.standard, new CallbackObj() {
            @Override
            public void call() {
                MJPEGGenObj.this.avsStandard();
            }
        });
        
        super.addToOpcMap(funcStandard);
    }

    /**
     * A name must be in nameList and also match one of the four constants. Example: subscribe with
     * quality appends the trigger only to qualityList, while readAll matches nothing and is
     * ignored.
     */
    public void subscribe(String nameFunc, TriggerEventObj cb) {
        if (nameList.isEmpty()) {
            return;
        }
        // Null callbacks are rejected so callTriggerList can call every entry without a check.
        if (cb == null) {
            throw new NullPointerException("cb");
        }

        ListIterator<String> iter = nameList.listIterator();
        while (iter.hasNext()) {
            String item = iter.next();
            if (item.compareTo(nameFunc) == 0) {
                // The inner chain picks the array; the outer loop only confirms that the name is
                // registered.
                if (nameFunc.compareTo(FunctionNames.destination) == 0) {
                    destinationList = CallbackSupport.addCallbackToList(destinationList, cb, TriggerEventObj.class);
                } else if (nameFunc.compareTo(FunctionNames.multicast) == 0) {
                    multicastList = CallbackSupport.addCallbackToList(multicastList, cb, TriggerEventObj.class);
                } else if (nameFunc.compareTo(FunctionNames.quality) == 0) {
                    qualityList = CallbackSupport.addCallbackToList(qualityList, cb, TriggerEventObj.class);
                } else if (nameFunc.compareTo(FunctionNames.standard) == 0) {
                    standardList = CallbackSupport.addCallbackToList(standardList, cb, TriggerEventObj.class);
                }
            }
        }
    }

    /**
     * Mirrors subscribe, removing cb from the array that nameFunc selects.
     */
    public void unsubscribe(String nameFunc, TriggerEventObj cb) {
        if (nameList.isEmpty()) {
            return;
        }
        ListIterator<String> iter = nameList.listIterator();
        while (iter.hasNext()) {
            String item = iter.next();
            if (item.compareTo(nameFunc) == 0) {
                if (nameFunc.compareTo(FunctionNames.destination) == 0) {
                    destinationList = CallbackSupport.removeCallbackFromList(destinationList, cb);
                } else if (nameFunc.compareTo(FunctionNames.multicast) == 0) {
                    multicastList = CallbackSupport.removeCallbackFromList(multicastList, cb);
                } else if (nameFunc.compareTo(FunctionNames.quality) == 0) {
                    qualityList = CallbackSupport.removeCallbackFromList(qualityList, cb);
                } else if (nameFunc.compareTo(FunctionNames.standard) == 0) {
                    standardList = CallbackSupport.removeCallbackFromList(standardList, cb);
                }
            }
        }
    }

    /**
     * Returns a copy, so changing it does not affect the stored destinations.
     */
    public int[] getDestination() {
        return funcDestination.getValues();
    }

    public void avsDestination() {
        callTriggerList(destinationList);
    }

    public String getMulticast() {
        return funcMulticast.getValue();
    }

    public void avsMulticast() {
        callTriggerList(multicastList);
    }
    
    public String getQuality() {
        return funcQuality.getValue();
    }

    public void avsQuality() {
        callTriggerList(qualityList);
    }

    /**
     * Stays 0 until a standard message arrives, and becomes 0 again when a payload is not a
     * number.
     */
    public int getStandard() {
        return funcStandard.getValue();
    }

    public void avsStandard() {
        callTriggerList(standardList);
    }

    /**
     * Shared by all four avs methods; a null array, meaning nothing has subscribed yet, fires
     * nothing.
     */
    private static void callTriggerList(TriggerEventObj[] list) {
        if (list != null) {
            for (TriggerEventObj obj : list) {
                obj.trigger();
            }
        }
    }
}
