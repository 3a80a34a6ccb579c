// Stand-in for the phone's contacts provider (com.android.contacts): contacts, their phone numbers and e-mails, in SQLite.
package com.landazo.dassistance.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Answers queries on Contacts.CONTENT_URI (_id, display_name, has_phone_number), Phone.CONTENT_URI
 * (contact_id, display_name, data1 = number, has_phone_number, starred, times_contacted,
 * last_time_contacted) and Email.CONTENT_URI (contact_id, data1 = address). A phone row is added by
 * inserting into Phone.CONTENT_URI (a new contact unless contact_id is given), an e-mail by
 * inserting into Email.CONTENT_URI with its contact_id.
 * Register it with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT,"
                + " data1 TEXT, has_phone_number INTEGER DEFAULT 1, starred INTEGER DEFAULT 0,"
                + " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT)");
        db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, MAX(display_name) AS display_name,"
                + " MAX(has_phone_number) AS has_phone_number FROM phones GROUP BY contact_id");
        return true;
    }

    private String table(Uri uri) {
        if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
            return "phones";
        } else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
            return "emails";
        } else if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            return "contacts";
        }
        // Only these exact URIs answer, not with an appended id; the real provider also serves
        // item, raw-contact, data and filter URIs.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = db.insert(table, null, values);
        if (!values.containsKey("contact_id")) {
            db.execSQL("UPDATE " + table + " SET contact_id = _id WHERE _id = ?", new Object[]{id});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI; the real provider returns the contacts, phone or e-mail MIME type.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }
}
