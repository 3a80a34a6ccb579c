/*
 * Menu row with a fixed title and description and a separately replaceable value.
 */
package com.landazo.dassistance.model;

public class MenuEntry {
    private String title;
    private String description;
    private String value;

    public MenuEntry(String title, String description, String value) {
        this.title = title;
        this.description = description;
        this.value = value;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Changes only value, so unlike MenuItem.setValue the description keeps its text.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return this.description;
    }

    public String getValue() {
        return this.value;
    }
}
