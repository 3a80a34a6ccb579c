/*
 * Holds one alert setting. Alerts are built only through the two create methods, because the
 * constructor is private. Title and kind stay fixed after creation, while the flag and message can
 * be changed through setters.
 */
package com.landazo.dassistance.model;

public class AdasAlert {

    private String title;
    private int kind; // 1 or 2, set by the factory method used
    private boolean enabled = false;
    private String message;

    private AdasAlert(String title, int kind, boolean enabled, String message) {
        this.title = title;
        this.kind = kind;
        this.enabled = enabled;
        this.message = message;
    }

    public static AdasAlert create(String title, boolean on) {
        // This overload stores an empty message rather than null.
        return new AdasAlert(title, 1, on, "");
    }

    public static AdasAlert create(String title, boolean on, String message) {
        // The message is stored as passed, so it may be null.
        return new AdasAlert(title, 2, on, message);
    }

    public String getTitle() {
        return title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getKind() {
        return kind;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getMessage() {
        return this.message;
    }
}
