/*
 * Base for device objects identified by connection, index and name, receiving control messages as
 * a ControlReceiver listener. Subclasses register their function values in opcMap under each
 * function's name. handle looks the opcode up there and lets the matching function parse the
 * payload, and that function then fires its own callback.
 */
package de.elnerio.avsbox.objects;

import de.elnerio.avsbox.network.ControlReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseObject implements ControlReceiver.Listener {

    protected final int connObj;
    protected final int indexObj;
    protected final String name;
    /**
     * Lists the function names that subclasses accept in subscribe and unsubscribe.
     */
    protected final List<String> nameList = new ArrayList<>();
       
    /**
     * Built from the same three values that CreatorObj uses as the key to register and look up
     * this object.
     */
    private final HashObj hashObj;
    private final HashMap<String, CallBaseFunction> opcMap;
    
    public BaseObject(int connection, int indexObj, String name) {
        if (name == null){
            throw new NullPointerException("BaseObject invalid name");
        }
        
        this.connObj = connection;
        this.indexObj = indexObj;
        this.name = name;
        this.hashObj = new HashObj(connection, name, indexObj);
        opcMap = new HashMap<>();
    }

    @Override
    public void handle(String opc, Object paa) {
        if (opcMap.isEmpty()) {
            return;
        }

        // Unknown opcodes are ignored.
        CallBaseFunction cf = opcMap.get(opc);
        if (cf != null) {
            cf.parsePaa(paa);
        }
    }

    public int getIndexObj() {
        return indexObj;
    }

    public String getName() {
        return name;
    }

    public HashObj getHashObj() {
        return hashObj;
    }
    
    protected void addToOpcMap(BaseFunction bFunc){
        // A second function with the same name replaces the first.
        opcMap.put(bFunc.getFuncName(), bFunc);
    }
}
