/*
 * Mutable holder for one loginInfoTable row: setUserInfo loads every column at once, and
 * individual setters let single profile fields be changed afterwards.
 */
package com.landazo.dassistance.database;

/**
 * One row of loginInfoTable. Every String starts as "" so callers can test with "".equals.
 */
public class UserInfo {
    /**
     * The "" defaults hold only until setUserInfo runs, because it assigns its arguments directly,
     * so a null passed there is returned by the getters as null.
     */
    private String id = "", socialType = "", socialCode = "", firstName = "", lastName = "",
            pictureUrl = "", email = "", deviceToken = "", registerId = "";
    /**
     * Defaults to false until setUserInfo supplies a value.
     */
    private boolean registered;

    /**
     * Overwrites all ten fields together, registered included, so a partial update must pass the
     * current values for the fields it means to keep.
     */
    public void setUserInfo(String id, String socialType, String socialCode, String firstName, String lastName,
                            String pictureUrl, String email, String deviceToken, boolean registered, String registerId) {
        this.id = id;
        this.socialType = socialType;
        this.socialCode = socialCode;
        this.firstName = firstName;
        this.lastName = lastName;
        this.pictureUrl = pictureUrl;
        this.email = email;
        this.deviceToken = deviceToken;
        this.registered = registered;
        this.registerId = registerId;
    }

    /**
     * There is no setter for id, so setUserInfo is the only way to change it.
     */
    public String getId() {
        return id;
    }

    public String getSocialType() {
        return socialType;
    }

    public void setSocialType(String socialType) {
        this.socialType = socialType;
    }

    public String getSocialCode() {
        return socialCode;
    }

    public void setSocialCode(String socialCode) {
        this.socialCode = socialCode;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
