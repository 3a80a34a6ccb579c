/*
 * Holds either a value or an exception. Each constructor sets one field and leaves the other null,
 * and neither field can change afterwards.
 */
package com.landazo.dassistance.network;

public class Result<T> {
    private T value = null;
    private Exception error = null;

    public Result(Exception err) {
        error = err;
    }

    public Result(T val) {
        value = val;
    }

    public T getValue() {
        return value;
    }

    public Exception getError() {
        return error;
    }
}
