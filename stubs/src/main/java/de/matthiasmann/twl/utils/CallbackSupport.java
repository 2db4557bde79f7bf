/*
 * Stand-in for TWL's CallbackSupport (TWL is served by no registry): copy-on-write listener
 * arrays.
 */
package de.matthiasmann.twl.utils;

import java.lang.reflect.Array;
import java.util.Arrays;

public class CallbackSupport {

    private CallbackSupport() {
    }

    /** Returns a new array with cb appended; from null, a new one-element array of that class. */
    @SuppressWarnings("unchecked")
    public static <T> T[] addCallbackToList(T[] list, T cb, Class<T> clazz) {
        if (cb == null) {
            throw new NullPointerException("cb");
        }
        if (list == null) {
            T[] result = (T[]) Array.newInstance(clazz, 1);
            result[0] = cb;
            return result;
        }
        T[] result = Arrays.copyOf(list, list.length + 1);
        result[list.length] = cb;
        return result;
    }

    /** Returns a new array without cb, or null once none is left. */
    public static <T> T[] removeCallbackFromList(T[] list, T cb) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] == cb) {
                if (list.length == 1) {
                    return null;
                }
                T[] result = Arrays.copyOf(list, list.length - 1);
                System.arraycopy(list, i + 1, result, i, list.length - 1 - i);
                return result;
            }
        }
        return list;
    }
}
