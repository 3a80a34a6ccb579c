/*
 * Title/value pair for an emergency contact entry, with a fixed title and a replaceable value.
 */
package com.landazo.dassistance.model;

public class EmergencyContactItem {

    private String title;
    private String value;

    public EmergencyContactItem(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only the value can change, and the title stays as given to the constructor.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
