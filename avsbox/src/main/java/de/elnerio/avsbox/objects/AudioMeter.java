/*
 * Holds the latest audio peak string a device sends for one meter object and decodes single
 * channel levels from it. An incoming message reaches funcPeakMeter through the base class's
 * opcode map. Storing the new string invokes CallbackPeakMeter, which runs avsPeakMeter to fire
 * every non-null subscribed trigger. Subscribers register by function name, and only names already
 * in nameList add to the shared trigger list. Readers then pull levels with getInputPeakMeter or
 * getOutputPeakMeter, which index into fixed three-hex-digit fields of the stored string.
 */
package de.elnerio.avsbox.objects;

import de.elnerio.avsbox.Common.DefinitionsAvsBox;
import de.elnerio.avsbox.Common.TriggerEventObj;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class AudioMeter extends BaseObject {

    /**
     * These names serve as opcode keys and subscription names; all is never added to nameList, so
     * subscribing with it registers nothing.
     */
    public static class functionNames {
        public static final String peakMeter = "allPeaks";
        public static final String all = "readAll";
    }
    
    final private CallbackPeakMeter cbPeakMeter;
    /**
     * One list is shared by every subscribed name and duplicates are allowed, so a trigger added
     * twice fires twice per update.
     */
    final protected List<TriggerEventObj> audioPeakList = new ArrayList<>();

    public final BaseFunctionString funcPeakMeter;

    public AudioMeter(int connection, int indexObj, String name) {
        super(connection, indexObj, name);
        // Registering the name is what lets subscribe and unsubscribe accept it.
        nameList.add(functionNames.peakMeter);

        cbPeakMeter = new CallbackPeakMeter(this);
        funcPeakMeter = new BaseFunctionString(functionNames.peakMeter, cbPeakMeter);
        
        // The function is keyed by its name, so handle called with opc equal to allPeaks reaches
        // funcPeakMeter.
        super.addToOpcMap(funcPeakMeter);
    }

    /**
     * Adds cb once for each nameList entry equal to nameFunc; an unknown name changes nothing, and
     * a null cb is stored but skipped when triggers fire.
     */
    public void subscribe(String nameFunc, TriggerEventObj cb) {
        if (nameList.isEmpty()) {
            return;
        }
        ListIterator<String> iter = nameList.listIterator();
        while (iter.hasNext()) {
            String item = iter.next();
            if (item.compareTo(nameFunc) == 0) {
                audioPeakList.add(cb);
            }
        }
    }

    /**
     * Removes one occurrence of cb per matching name, so a trigger subscribed twice needs two
     * calls before it stops firing.
     */
    public void unsubscribe(String nameFunc, TriggerEventObj cb) {
        if (nameList.isEmpty()) {
            return;
        }
        ListIterator<String> iter = nameList.listIterator();
        while (iter.hasNext()) {
            String item = iter.next();
            if (item.compareTo(nameFunc) == 0) {
                audioPeakList.remove(cb);
            }
        }
    }

    /**
     * Decodes the three hex digits of the output's field and subtracts 120, which the input reader
     * does not do. Example: out 1 and ch 2 give offset 768 + 48 + 6 = 822; the characters 0A0 give
     * 0*256 + 10*16 + 0 = 160, returned as 40.
     */
    public int getOutputPeakMeter(int out, int ch) {
        String peaks = funcPeakMeter.getValue();

        // Until a peak string arrives the stored value is empty, so this returns 0.
        if (peaks.length() < 100) {
            return 0;
        }

        // Indices at or beyond the configured output or channel counts return 0.
        if ((out < DefinitionsAvsBox.numOutputs) && (ch < DefinitionsAvsBox.numAudioInVid)) {
            int off = AudioPeakStringIndex.startOutput + (out * AudioPeakStringIndex.offsetOutput) + (ch * AudioPeakStringIndex.strLen);

            // Builds a 12-bit value from the three characters, most significant digit first,
            // giving a range of 0 to 4095.
            int value = Character.digit(peaks.charAt(off + 0), 16) << 8;
            value |= Character.digit(peaks.charAt(off + 1), 16) << 4;
            value |= Character.digit(peaks.charAt(off + 2), 16);

            // Output levels are shifted down by 120; for example, the field 078 decodes to 120 and
            // returns 0.
            return value - 120;
        }
        return 0;
    }

    /**
     * Uses the same decoding as getOutputPeakMeter, but reads from the input region at 0 and
     * applies no offset. Example: in 2 and ch 0 read characters 96 to 98, and FFF there gives
     * 4095.
     */
    public int getInputPeakMeter(int in, int ch) {
        String peaks = funcPeakMeter.getValue();

        if (peaks.length() < 100) {
            return 0;
        }

        if ((in < DefinitionsAvsBox.numInputs) && (ch < DefinitionsAvsBox.numAudioInVid)) {
            int off = AudioPeakStringIndex.startInput + (in * AudioPeakStringIndex.offsetInput) + (ch * AudioPeakStringIndex.strLen);

            int value = Character.digit(peaks.charAt(off + 0), 16) << 8;
            value |= Character.digit(peaks.charAt(off + 1), 16) << 4;
            value |= Character.digit(peaks.charAt(off + 2), 16);

            return value;
        }
        return 0;
    }
    
    
    /**
     * Runs after each stored peak string and fires the non-null subscribers in insertion order.
     * Triggers must not subscribe or unsubscribe on this meter while it runs, because the list is
     * being iterated.
     */
    public void avsPeakMeter() {
        if (audioPeakList.isEmpty()) return;
        ListIterator<TriggerEventObj> iter = audioPeakList.listIterator();
        while (iter.hasNext()) {
            TriggerEventObj obj = iter.next();
            if (obj != null) {
                obj.trigger();
            }
        }
    }

    // class for send / receive
    private class CallbackPeakMeter implements CallbackObj {
        private final AudioMeter obj;
  
        @Override
        public void call() {
            obj.avsPeakMeter();
        }

        /**
         * Rejects null so call() always has a meter to forward to.
         */
        public CallbackPeakMeter(AudioMeter obj) {
            if (obj == null) {
                throw new NullPointerException("CallbackPeakMeter invalid audio meter object");
            }
            this.obj = obj;
        }
        
    }
    
    // class for peak map
    private class AudioPeakStringIndex {

        /**
         * Each level occupies three hex characters.
         */
        public static final int strLen = 3;
        /**
         * An input or output block spans 48 characters, which is 16 three-character channel
         * fields.
         */
        public static final int offsetOutput = 48;
        public static final int offsetInput = 48;
        public static final int offsetMadi = 192;
        public static final int startInput = 0;
        public static final int startMadi0 = 384;
        public static final int startMadi1 = 576;
        /**
         * Output fields begin at character 768, after the input region.
         */
        public static final int startOutput = 768;
        public static final int startMadiOut0 = 1152;
        public static final int startMadiOut1 = 1344;
    }

}
