/*
 * Mutable wrapper around a single int version number.
 */
package com.landazo.dassistance.model;

public class CountryListVersion {
    private int value;

    public CountryListVersion(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
