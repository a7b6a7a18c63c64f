/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which is part of the
 * host and which Robolectric lacks. It answers just the URIs and columns the app uses, over an
 * in-memory SQLite database: Data rows (with CONTACT_ID and the contact's display name), raw
 * contacts, phone rows and a contact's own URI. The start and the tests register it as the host
 * would, with Robolectric.setupContentProvider. See README.md.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

public class ContactsProvider extends ContentProvider {
    private static final int DATA = 1;
    private static final int PHONES = 2;
    private static final int RAW_CONTACTS = 3;
    private static final int CONTACT = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder columns = new StringBuilder();
                for (int i = 1; i <= 15; i++) {
                    columns.append(", data").append(i);
                }
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " account_type TEXT, account_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER, mimetype TEXT" + columns + ")");
                // One contact per raw contact; its display name is the data1 of its name row.
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id,"
                        + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = data.raw_contact_id"
                        + " AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM data");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case DATA:
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                String phones = Data.MIMETYPE + "=?" + (selection == null ? "" : " AND (" + selection + ")");
                return db.query("view_data", projection, phones, prepend(Phone.CONTENT_ITEM_TYPE, selectionArgs),
                        null, null, sortOrder);
            case CONTACT:
                // A contact URI always gets just _id and display_name here, whatever projection,
                // selection or sort order is passed; Android's provider returns the requested
                // columns.
                return db.query("view_data", new String[] {"contact_id AS _id", "display_name"}, "contact_id=?",
                        new String[] {uri.getLastPathSegment()}, null, null, null, "1");
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] prepend(String first, String[] rest) {
        String[] all = new String[(rest == null ? 0 : rest.length) + 1];
        all[0] = first;
        if (rest != null) {
            System.arraycopy(rest, 0, all, 1, rest.length);
        }
        return all;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case DATA:
                return ContentUris.withAppendedId(Data.CONTENT_URI, helper.getWritableDatabase().insert("data", null, values));
            case RAW_CONTACTS:
                return ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                        helper.getWritableDatabase().insert("raw_contacts", null, values));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates and deletes reach only the data table in this stub. Android's provider also
        // accepts raw-contact and contact URIs for them.
        checkData(uri);
        return helper.getWritableDatabase().update("data", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkData(uri);
        return helper.getWritableDatabase().delete("data", selection, selectionArgs);
    }

    private static void checkData(Uri uri) {
        if (MATCHER.match(uri) != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives a null type here. Android's contacts provider reports a MIME type for
        // the URIs it serves, such as Data.CONTENT_TYPE for the data URI.
        return null;
    }
}
