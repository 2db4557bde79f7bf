/*
 * OutputObj registers two named functions, a string video name and an integer source, in the base
 * object's name list and opcode map, and wires each to an inner callback. When a callback's call()
 * runs, it invokes avsVideoName or avsSourceVideo, which trigger every TriggerEventObj subscribed
 * under that function's name. subscribe and unsubscribe keep a separate listener array for each
 * name, replacing it with the array CallbackSupport returns. The getters read current values back
 * from the function objects.
 */
package de.elnerio.avsbox.objects;

import de.elnerio.avsbox.Common.TriggerEventObj;
import de.matthiasmann.twl.utils.CallbackSupport;

import java.util.ListIterator;

public class OutputObj extends BaseObject {

    /**
     * These strings are the names stored in nameList and passed to the function objects, and
     * callers pass them as nameFunc to subscribe and unsubscribe.
     */
    public static class functionNames {
        public static final String videoName = "vName";
        public static final String setSource = "inSrc";
        public static final String setVASource = "vaSrc";
        public static final String all = "readAll";
    }

    /**
     * Stays null until the first subscribe for videoName, which is why avsVideoName checks for
     * null before looping.
     */
    private TriggerEventObj[] videoNameList;
    private final CallbackVideoName cbVideoName;
    public final BaseFunctionString funcVideoName;
    private class CallbackVideoName implements CallbackObj {
        private final OutputObj output;
        public CallbackVideoName(OutputObj outputObj) {
            // Rejecting null here means call() can never dereference a missing output.
            if (outputObj != null) {
                output = outputObj;
            } else {
                throw new NullPointerException("CallbackVideoName invalid output object");
            }
        }

        @Override
        public void call() {
            output.avsVideoName();
        }
    }


    private TriggerEventObj[] sourceVideoList;
    private final CallbackSourceVideo cbSourceVideo;
    public final BaseFunctionInt funcSourceVideo;
    private class CallbackSourceVideo implements CallbackObj {
        private final OutputObj output;
        public CallbackSourceVideo(OutputObj outputObj) {
            if (outputObj != null) {
                output = outputObj;
            } else {
                throw new NullPointerException("CallbackSourceVideo invalid output object");
            }
        }

        @Override
        public void call() {
            output.avsSourceVideo();
        }
    }

    public OutputObj(int connection, int indexObj, String name) {
        super(connection, indexObj, name);
        // Each name goes into nameList before its function is built, because subscribe only
        // accepts names found in that list.
        nameList.add(functionNames.videoName);
        cbVideoName = new CallbackVideoName(this);
        funcVideoName = new BaseFunctionString(functionNames.videoName, cbVideoName);
        super.addToOpcMap(funcVideoName);

        nameList.add(functionNames.setSource);
        cbSourceVideo = new CallbackSourceVideo(this);
        funcSourceVideo = new BaseFunctionInt(functionNames.setSource, cbSourceVideo);
        super.addToOpcMap(funcSourceVideo);
    }

    /**
     * A listener is added only when nameFunc both appears in nameList and equals videoName or
     * setSource, so subscribe("vName", t) appends t to videoNameList while any other name is
     * silently ignored. An empty nameList returns before the null check on cb, and a name listed
     * twice in nameList would add the same listener twice.
     */
    public void subscribe(String nameFunc, TriggerEventObj cb) {
        if (nameList.isEmpty()) {
            return;
        }
        if (cb != null) {
            ListIterator<String> iter = nameList.listIterator();
            while (iter.hasNext()) {
                String name = iter.next();
                if (name.compareTo(nameFunc) == 0) {
                    if (nameFunc.compareTo(functionNames.videoName) == 0) {
                        videoNameList = CallbackSupport.addCallbackToList(videoNameList, cb, TriggerEventObj.class);
                    } else if(nameFunc.compareTo(functionNames.setSource) == 0) {
                        sourceVideoList = CallbackSupport.addCallbackToList(sourceVideoList, cb, TriggerEventObj.class);
                    }
                }
            }
        } else {
            throw new NullPointerException("cb");
        }
    }

    /**
     * Mirrors subscribe, removing cb from the matching listener array.
     */
    public void unsubscribe(String nameFunc, TriggerEventObj cb) {
        if (nameList.isEmpty()) {
            return;
        }
        ListIterator<String> iter = nameList.listIterator();
        while (iter.hasNext()) {
            String name = iter.next();
            if (name.compareTo(nameFunc) == 0) {
                if (nameFunc.compareTo(functionNames.videoName) == 0) {
                    videoNameList = CallbackSupport.removeCallbackFromList(videoNameList, cb);
                } else if(nameFunc.compareTo(functionNames.setSource) == 0) {
                    sourceVideoList = CallbackSupport.removeCallbackFromList(sourceVideoList, cb);
                }
            }
        }
    }


    public String getVideoName() {
        // Returns whatever value funcVideoName currently holds, without triggering listeners.
        return funcVideoName.getValue();
    }

    //from output objects function is call back from avs side
    public void avsVideoName() {
        if (videoNameList != null) {
            for (TriggerEventObj listener : videoNameList) {
                listener.trigger();
            }
        }
    }

    public int getSourceVideo() {
        return funcSourceVideo.getValue();
    }

    //from output objects function is call back from avs side
    public void avsSourceVideo() {
        // Listeners fire in the order they were subscribed, each receiving only trigger() with no
        // value, so they read it through getSourceVideo.
        if (sourceVideoList != null) {
            for (TriggerEventObj listener : sourceVideoList) {
                listener.trigger();
            }
        }
    }
}
