/*
 * Plain mutable holder with public fields and no validation, so any field may be null.
 */
package com.landazo.dassistance.obd;

/**
 * A phone-book match: display name, phone number and email.
 */
public class Contact {
    public String name;
    public String number;
    public String email;
}
