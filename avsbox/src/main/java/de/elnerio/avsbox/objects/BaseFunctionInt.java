/*
 * Stores an integer value parsed from an incoming payload, then notifies the callback.
 */
package de.elnerio.avsbox.objects;

public class BaseFunctionInt  extends BaseFunction{
    private int value=0;
    
    public BaseFunctionInt(String name, CallbackObj cb) {
        super(name, cb);
    }

    @Override
    public final void parsePaa(Object paa) {
        value = parseAsInt(paa);
        call();
    }

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * Any Number is truncated through intValue, so 3.9 becomes 3; null and non-number payloads
     * give 0.
     */
    static int parseAsInt(Object paa) {
        if(paa instanceof Number) {
          return ((Number) paa).intValue();
        }
        return 0;
    }
    
}
