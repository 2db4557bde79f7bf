/*
 * Base for named function values: it holds the opcode name and an optional callback, which
 * subclasses invoke after storing a newly parsed value. A null callback makes call() do nothing.
 */
package de.elnerio.avsbox.objects;

public abstract class BaseFunction implements CallBaseFunction {

    private final String funcName;
    final protected CallbackObj cb;

    public BaseFunction(String name, CallbackObj cb) {
        if (name == null) {
            throw new NullPointerException("BaseFunction invalid name");
        }
        this.funcName = name;
        this.cb = cb;
    }

    public String getFuncName() {
        return funcName;
    }

    protected void call() {
        if (cb != null) {
            cb.call();
        }
    }

}
