// Stand-in for the phone's contacts provider, authority com.android.contacts (not a
// defect): a device part, here a small ContentProvider over an in-memory SQLite database,
// seeded from a JSON data file, answering ContactsContract's URIs and deleting for real.
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;

public class ContactsStandIn extends ContentProvider {

    public static final String MIMETYPE_PHONE = "vnd.android.cursor.item/phone_v2";
    public static final String MIMETYPE_EMAIL = "vnd.android.cursor.item/email_v2";
    public static final String MIMETYPE_PHOTO = "vnd.android.cursor.item/photo";

    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int CONTACT_PHOTO = 3;
    private static final int RAW_CONTACTS = 4;
    private static final int PHONES = 5;
    private static final int EMAILS = 6;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#", CONTACT_ID);
        MATCHER.addURI(authority, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "data/phones", PHONES);
        MATCHER.addURI(authority, "data/emails", EMAILS);
    }

    private SQLiteOpenHelper helper;

    /** Puts a new stand-in behind ContactsContract.AUTHORITY and returns it. */
    public static ContactsStandIn register() {
        return Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    /** Adds the contacts of a JSON data file; photo paths are relative to the file's folder. */
    public void load(File json) throws IOException {
        String text = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
        load(text, json.getAbsoluteFile().getParentFile());
    }

    /** Adds the contacts of a JSON array; photo paths are relative to the working folder. */
    public void load(String jsonText) throws IOException {
        load(jsonText, new File("."));
    }

    private void load(String jsonText, File folder) throws IOException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            JSONArray contacts = new JSONArray(jsonText);
            for (int i = 0; i < contacts.length(); i++) {
                addContact(db, contacts.getJSONObject(i), folder);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            throw new IOException("bad contacts data: " + e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    private void addContact(SQLiteDatabase db, JSONObject json, File folder)
            throws IOException, JSONException {
        JSONArray phones = json.optJSONArray("phones");
        JSONArray emails = json.optJSONArray("emails");
        String lastContacted = json.optString("lastContacted", "");
        long lastTime = 0;
        if (lastContacted.length() > 0) {
            lastTime = LocalDate.parse(lastContacted).atStartOfDay(ZoneId.systemDefault())
                    .toInstant().toEpochMilli();
        }

        ContentValues contact = new ContentValues();
        contact.put("display_name", json.has("name") ? json.getString("name") : null);
        contact.put("has_phone_number", phones != null && phones.length() > 0 ? 1 : 0);
        contact.put("times_contacted", json.optInt("timesContacted", 0));
        contact.put("last_time_contacted", lastTime);
        long contactId = db.insertOrThrow("contacts", null, contact);

        ContentValues update = new ContentValues();
        // The lookup key is just lookup- plus the row id, while the platform provider builds its
        // own keys, which code should treat as opaque.
        update.put("lookup", "lookup-" + contactId);

        ContentValues raw = new ContentValues();
        raw.put("contact_id", contactId);
        raw.put("account_type", json.optString("accountType", null));
        raw.put("account_name", json.optString("accountName", null));
        long rawId = db.insertOrThrow("raw_contacts", null, raw);

        addData(db, contactId, rawId, MIMETYPE_PHONE, phones, 2);
        addData(db, contactId, rawId, MIMETYPE_EMAIL, emails, 1);

        String photo = json.optString("photo", "");
        if (photo.length() > 0) {
            ContentValues data = new ContentValues();
            data.put("contact_id", contactId);
            data.put("raw_contact_id", rawId);
            data.put("mimetype", MIMETYPE_PHOTO);
            data.put("data15", Files.readAllBytes(new File(folder, photo).toPath()));
            update.put("photo_id", db.insertOrThrow("data", null, data));
        }
        db.update("contacts", update, "_id = ?", new String[] { Long.toString(contactId) });
    }

    private static void addData(SQLiteDatabase db, long contactId, long rawId, String mimetype,
            JSONArray values, int type) throws JSONException {
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length(); i++) {
            ContentValues data = new ContentValues();
            data.put("contact_id", contactId);
            data.put("raw_contact_id", rawId);
            data.put("mimetype", mimetype);
            data.put("data1", values.getString(i));
            data.put("data2", type);
            db.insertOrThrow("data", null, data);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACT_ID:
                table = "contacts";
                selection = and("_id = ?", selection);
                selectionArgs = withArg(uri.getLastPathSegment(), selectionArgs);
                break;
            case CONTACT_PHOTO:
                table = "photos";
                selection = and("contact_id = ?", selection);
                selectionArgs = withArg(uri.getPathSegments().get(1), selectionArgs);
                break;
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case PHONES:
                table = "phones";
                break;
            case EMAILS:
                table = "emails";
                break;
            default:
                // Only these six URI shapes are answered and any other throws. The platform's
                // contacts provider also serves lookup, filter and data URIs, among many others.
                throw new IllegalArgumentException("unknown URI " + uri);
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                break;
            case CONTACT_ID:
                selection = and("_id = ?", selection);
                selectionArgs = withArg(uri.getLastPathSegment(), selectionArgs);
                break;
            default:
                // Deleting works only on contacts and contacts/#. The platform provider also
                // deletes through raw_contacts and data URIs, which throw here.
                throw new IllegalArgumentException("delete not supported on " + uri);
        }
        String where = selection == null || selection.length() == 0 ? "1" : selection;
        String ids = "SELECT _id FROM contacts WHERE " + where;
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            db.delete("data", "contact_id IN (" + ids + ")", selectionArgs);
            db.delete("raw_contacts", "contact_id IN (" + ids + ")", selectionArgs);
            count = db.delete("contacts", where, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static String and(String first, String selection) {
        if (selection == null || selection.length() == 0) {
            return first;
        }
        return first + " AND (" + selection + ")";
    }

    /** The URI's id as the first argument, before the caller's. */
    private static String[] withArg(String first, String[] selectionArgs) {
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = first;
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    /** Closes the database; the start and the tests call it when they end. */
    @Override
    public void shutdown() {
        helper.close();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert writes nothing and returns null, and update below changes nothing and returns 0.
        // The platform provider adds and edits rows through both, so code that saves contacts sees
        // no change here.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, whereas the platform provider gives the MIME type of its
        // contact, raw contact and data URIs.
        return null;
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " lookup TEXT, display_name TEXT, has_phone_number INTEGER NOT NULL DEFAULT 0,"
                    + " times_contacted INTEGER NOT NULL DEFAULT 0,"
                    + " last_time_contacted INTEGER NOT NULL DEFAULT 0, photo_id INTEGER)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " contact_id INTEGER, account_type TEXT, account_name TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " contact_id INTEGER, raw_contact_id INTEGER, mimetype TEXT,"
                    + " data1 TEXT, data2 INTEGER, data15 BLOB)");
            db.execSQL("CREATE VIEW phones AS SELECT _id, contact_id, raw_contact_id, mimetype,"
                    + " data1, data2 FROM data WHERE mimetype = '" + MIMETYPE_PHONE + "'");
            db.execSQL("CREATE VIEW emails AS SELECT _id, contact_id, raw_contact_id, mimetype,"
                    + " data1, data2 FROM data WHERE mimetype = '" + MIMETYPE_EMAIL + "'");
            db.execSQL("CREATE VIEW photos AS SELECT _id, contact_id, raw_contact_id, mimetype,"
                    + " data15 FROM data WHERE mimetype = '" + MIMETYPE_PHOTO + "'");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
