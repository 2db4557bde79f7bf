/*
 * Shared constants: object name strings, fixed channel and connection counts, and in cmdBuild the
 * text fragments that CmdBuildAndSend joins into a control message.
 */
package de.elnerio.avsbox.Common;

public class DefinitionsAvsBox {

    public final static String nameConfig		        = "sConfig";
    public final static String namePeakMeter                    = "aPeak";
    public final static String nameMJPEGGen                     = "vMJPEGGen"; 
    public final static String nameOutputs		        = "vOutput";
    public final static String nameInputs                       = "vInput";

    public final static int numOutputs                          = 8;
    public final static int numInputs                           = 8;
    public final static int num4LinkInputs                      = 4;
    public final static int numAudioInVid                       = 16;
    public final static int numAudioMadi                        = 64;
    public final static int numDeviceConnection                 = 6;
    
    
    
    /**
     * OBA_EV, OBA_SA and OPA_OPC end inside an opening quote, so a string value follows each of
     * them. OBI and PAA_INT first close that quote and then end with a colon, so a bare number
     * follows them, and END closes the three open braces.
     */
    public class cmdBuild {
        
        public final static String OBA_EV = "{\"CV\":\"1\",\"CT\":\"EV\",\"OBA\":{\"OBC\":\"";
        public final static String OBA_SA = "{\"CV\":\"1\",\"CT\":\"SA\",\"OBA\":{\"OBC\":\"";
        public final static String OBI     = "\",\"OBI\":";
        public final static String OPA_OPC = ",\"OPA\":{\"OPC\":\""; 
        public final static String PAA_INT  = "\",\"PAA\":";
        public final static String END          = "}}}";
    }


}
