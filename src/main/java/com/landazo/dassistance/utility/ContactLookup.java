/*
 * Searches the device contacts through the content resolver for entries whose display name
 * matches, and returns each match with a phone number and e-mail. findContacts walks every contact
 * that has a phone number. For each match it runs two more queries, through findPhoneNumber and
 * findEmail, keyed by the contact id. Only findContactsByName is public; it needs READ_CONTACTS
 * granted and uses the Context given to the constructor.
 */
package com.landazo.dassistance.utility;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

import com.landazo.dassistance.obd.Contact;

public class ContactLookup {

    Context context;
    public ContactLookup(Context context) {
        this.context = context;
    }

    private ArrayList<Contact> findContacts(String name, String number) {
        ArrayList<Contact> contacts = new ArrayList<>();
        // Limits the scan to contacts with at least one phone number.
        String filter = "has_phone_number=1";
        String[] columns = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };

        Log.d("debug", "lookup contact name:" + name);

        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, columns,
                filter, null, null);
        while (cursor.moveToNext()) {
            Contact contact = new Contact();

            String contactId = cursor.getString(0);

            if(name != null) {
                // Compare names with all whitespace removed
                String tName = cursor.getString(1).replaceAll("\\p{Z}", "");
                name = name.replaceAll("\\p{Z}", "");

                // Compared case-insensitively after stripping every Unicode separator (\p{Z}) on
                // both sides, so "Ab Cd" matches "abcd". The stored name keeps the stripped form,
                // and each matching row is added, so several contacts with one name give several
                // entries.
                if (tName.equalsIgnoreCase(name)) {
                    contact.name = tName;
                    contact.number = findPhoneNumber(contactId);
                    contact.email = findEmail(contactId);
                    contacts.add(contact);
                }
            } else if (number != null) {
                String tName = cursor.getString(1);
                // Hyphens are dropped before an exact compare, so a stored "12-34" equals "1234"
                // but not "12 34".
                String tNumber = findPhoneNumber(contactId).replaceAll("-", "");

                Log.d("debug", "* number:" + tNumber);

                if (tNumber.equals(number)) {
                    contact.name = tName;
                    contact.number = tNumber;
                    contact.email = findEmail(contactId);
                    contacts.add(contact);
                }
            }
        }
        cursor.close();
        return contacts;
    }

    private String findPhoneNumber(String condition) {
        String filter = "contact_id = " + condition;
        String[] columns = new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        String ret = null;
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns,
                filter, null, null);
        // The loop keeps overwriting, so when a contact has several numbers the last row wins;
        // null when it has none.
        while(cursor.moveToNext()) {
            ret = cursor.getString(0);

            Log.d("debug", "number:" + ret);
        }
        cursor.close();
        return ret;
    }

    private String findEmail(String condition) {
        String filter = "contact_id = " + condition;
        String[] columns = new String[] {
                ContactsContract.CommonDataKinds.Email.DATA
        };
        String ret = null;
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, columns,
                filter, null, null);
        // Same rule as for numbers: the last address wins, null when there is none.
        while(cursor.moveToNext()) {
            ret = cursor.getString(0);
            Log.d("debug", "email:" + ret);
        }
        cursor.close();
        return ret;
    }

    /**
     * Returns an empty list when nothing matches.
     */
    public ArrayList<Contact> findContactsByName (String name) {
        return findContacts(name, null);
    }
}
