/*
 * Menu row holding only a title and a description line, where setting a value rewrites the
 * description shown under the title.
 */
package com.landazo.dassistance.model;

public class MenuItem {

    private String title;
    /**
     * There is no separate value field, so once setValue runs the original description cannot be
     * recovered.
     */
    private String description;

    public MenuItem(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The value is shown in the description line, so it replaces the description.
     */
    public void setValue(String value) {
        this.description = value;
    }
}
