/*
 * Stores a string payload and notifies the callback.
 */
package de.elnerio.avsbox.objects;

public class BaseFunctionString extends BaseFunction{

    private String value="";
    
    public BaseFunctionString(String name, CallbackObj cb) {
        super(name, cb);
    }  
    
    @Override
    public final void parsePaa(Object paa) {
        // A non-String payload throws ClassCastException before the callback runs; a null payload
        // is stored as null.
        value = (String)paa;
        call();
    }

    public String getValue() {
        return value;
    }
    
}
