/*
 * An immutable pair of a display name and a row id, both set by the constructor and only read
 * afterwards.
 */
package com.landazo.dassistance.database;

/**
 * A release year of tableCarList with the unique_id of its row.
 */
public class CarListItem {
    private String name, id;

    public CarListItem(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getID() {
        return id;
    }
}
