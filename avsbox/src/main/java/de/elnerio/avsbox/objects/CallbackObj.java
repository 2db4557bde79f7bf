/*
 * Invoked by a function value after it stores a newly parsed value.
 */
package de.elnerio.avsbox.objects;

public interface CallbackObj {
        public void call();
}
