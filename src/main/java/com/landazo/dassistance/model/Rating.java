package com.landazo.dassistance.model;

public class Rating {
    private int value;

    public Rating(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
