/*
 * Builds control messages as JSON text and hands them to a ControlReceiver. Each message has a CV
 * of 1, a CT of EV or SA, and one OBA holding OBC, OBI and an OPA with OPC and PAA. One lazily
 * created instance keeps a default receiver, which initObject must set before send or buildAndSend
 * can deliver anything. sendToRec targets a receiver given per call instead.
 */
package de.elnerio.avsbox.Common;

import de.elnerio.avsbox.network.ControlReceiver;

import java.io.IOException;
import java.io.StringWriter;

import org.json.simple.JSONValue;

public class CmdBuildAndSend {
    
    private static CmdBuildAndSend senderObj = null;
    private ControlReceiver controlRec;
    
    public static CmdBuildAndSend getInstance ()
    {
        if (senderObj == null) {
            senderObj = new CmdBuildAndSend();
        }
        
        return senderObj;
    }
    
    
    public void initObject (ControlReceiver rec)
    {
        if (rec == null)
            throw new NullPointerException ("rec");
        
        controlRec = rec;
    }
    
    /**
     * The quotes sit in the fragments, so oba and opc become JSON strings and obi and paa bare
     * numbers. For example oba vOutput, obi 2, opc SRC, paa 5 and ev false give
     * {"CV":"1","CT":"SA","OBA":{"OBC":"vOutput","OBI":2,"OPA":{"OPC":"SRC","PAA":5}}}.
     */
    public void sendToRec (ControlReceiver rec, String oba, int obi, String opc, int paa, boolean ev)
    {
        if (rec == null)
            return;
        
        String msg="";
        
        if (ev == true) {
            msg = DefinitionsAvsBox.cmdBuild.OBA_EV;
        } else {
            msg = DefinitionsAvsBox.cmdBuild.OBA_SA;
        }
        
        msg += oba + DefinitionsAvsBox.cmdBuild.OBI ;
        msg += obi + DefinitionsAvsBox.cmdBuild.OPA_OPC ;
        msg += opc + DefinitionsAvsBox.cmdBuild.PAA_INT ;
        msg += paa + DefinitionsAvsBox.cmdBuild.END ;
        
        rec.sendMsg (msg);
    }
    
    public void send (String oba, int obi, String opc, int paa, boolean ev)
    {
        // Returns without sending until initObject has supplied a receiver.
        if (controlRec == null)
            return;
        
        String msg="";
        
        if (ev == true) {
            msg = DefinitionsAvsBox.cmdBuild.OBA_EV;
        } else {
            msg = DefinitionsAvsBox.cmdBuild.OBA_SA;
        }
        
        msg += oba + DefinitionsAvsBox.cmdBuild.OBI ;
        msg += obi + DefinitionsAvsBox.cmdBuild.OPA_OPC ;
        msg += opc + DefinitionsAvsBox.cmdBuild.PAA_INT ;
        msg += paa + DefinitionsAvsBox.cmdBuild.END ;
        
        controlRec.sendMsg(msg);
    }
    
    /**
     * Every argument goes through JSONValue.writeJSONString, so obi comes out as a quoted string,
     * and paa may be any json-simple value such as a number, string, map or list.
     */
    public String build (String obc, String obi, String opc, Object paa, boolean ev)
    {
        try {
        StringWriter sw = new StringWriter();
        
        // values are written as JSON strings, so no surrounding quotes here
        if (ev == true)   {
            sw.append("{\"CV\":\"1\",\"CT\":\"EV\",\"OBA\":{\"OBC\":");
        }else {
            sw.append("{\"CV\":\"1\",\"CT\":\"SA\",\"OBA\":{\"OBC\":");
        }
        JSONValue.writeJSONString(obc, sw);
        
        sw.append(",\"OBI\":");
        JSONValue.writeJSONString(obi, sw);
            
        sw.append(",\"OPA\":{\"OPC\":");
        JSONValue.writeJSONString(opc, sw);
            
        sw.append(",\"PAA\":");
        JSONValue.writeJSONString(paa, sw);
        
        sw.append("}}}");
            
        return sw.toString();

        } catch (IOException ex) {
            // StringWriter does not throw IOException, so this branch is not reached in practice.
            throw new RuntimeException("Should not happen", ex);
        }
    }
    
    public void buildAndSend (String obc, String obi, String opc, Object paa, boolean ev)
    {
        // Needs initObject to have run first, because controlRec is used here without the null
        // check that send has.
        String msg = build(obc, obi, opc, paa, ev);
        
        controlRec.sendMsg(msg);
    }
    
    private CmdBuildAndSend() {}

    
}
