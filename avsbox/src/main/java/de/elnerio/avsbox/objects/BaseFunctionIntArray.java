/*
 * Stores an int array parsed from a JSON array payload and notifies the callback only when the
 * payload was such an array.
 */
package de.elnerio.avsbox.objects;

import org.json.simple.JSONArray;

public class BaseFunctionIntArray  extends BaseFunction{
    private static final int[] EMPTY = new int[0];
    private int[] values = EMPTY;
    
    public BaseFunctionIntArray(String name, CallbackObj cb) {
        super(name, cb);
    }   
    
    @Override
    public void parsePaa(Object paa) {
        // Other payload types keep the previous values and fire no callback; each element goes
        // through parseAsInt, so non-numbers become 0.
        if (paa instanceof JSONArray){
            JSONArray arr = (JSONArray)paa;
            values = new int[arr.size()];
            
            for (int i=0; i< arr.size(); i++){
                values[i]= BaseFunctionInt.parseAsInt(arr.get(i));
            }
            call();
        } 
    }

    public int[] getValues() {
        // Returns a copy, so callers cannot alter the stored array.
        return  values.clone();
    }
    
}
