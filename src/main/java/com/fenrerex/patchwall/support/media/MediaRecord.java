/*
 * Base of the launcher media rows. Each record keeps its columns in one ContentValues map keyed by
 * the shared column names. Subclasses add typed getters and a table URI built by uri. Numeric
 * getters return 0 for absent columns, and string getters return null.
 */
package com.fenrerex.patchwall.support.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * One row of the launcher's media tables (PatchWallUtils): the column values, typed getters and
 * the table URIs. The host launcher's provider answers at AUTHORITY.
 */
abstract class MediaRecord {
    static final String AUTHORITY = "com.fenrerex.tvhome.atv.media";
    static final String MEDIA_ID = "media_id", PACKAGE_NAME = "package_name", APP_LINK = "app_link_intent_uri",
            TITLE = "title", DESCRIPTION = "description", SOURCE = "source", AGE = "age",
            VERTICAL_POSTER = "vertical_poster", HORIZONTAL_POSTER = "horizontal_poster", EXTRA = "extra",
            EPISODE_ID = "episode_id", POSITION = "position", DURATION = "duration", MODIFIED_TIME = "modified_time",
            PATH = "path";

    protected final ContentValues values;

    MediaRecord(ContentValues values) {
        // A null map becomes an empty one, so the getters never fail on a missing map.
        this.values = values == null ? new ContentValues() : values;
    }

    static Uri uri(String table) {
        // Gives a content URI with AUTHORITY as its authority and the table name as its path.
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    static ContentValues read(Cursor cursor) {
        ContentValues v = new ContentValues();
        // Copies the cursor's current row, keeping each column's stored type.
        DatabaseUtils.cursorRowToContentValues(cursor, v);
        return v;
    }

    String str(String key) {
        return values.getAsString(key);
    }

    long lng(String key) {
        Long v = values.getAsLong(key);
        // ContentValues returns null for an absent key or for a value it cannot convert, and that
        // null becomes 0 here.
        return v == null ? 0 : v;
    }

    int num(String key) {
        Integer v = values.getAsInteger(key);
        return v == null ? 0 : v;
    }

    public void setPackageName(String packageName) {
        values.put(PACKAGE_NAME, packageName);
    }

    public String getPackageName() {
        return str(PACKAGE_NAME);
    }

    public String getAppLinkIntentUri() {
        return str(APP_LINK);
    }

    public String getTitle() {
        return str(TITLE);
    }

    public String getVerticalPoster() {
        return str(VERTICAL_POSTER);
    }

    public String getHorizontalPoster() {
        return str(HORIZONTAL_POSTER);
    }

    public ContentValues toContentValues() {
        // Returns a copy, so changes the caller makes, for example before an insert, do not touch
        // this record.
        return new ContentValues(values);
    }

    @Override
    public String toString() {
        // Prints the class name followed by the column map.
        return getClass().getSimpleName() + values;
    }
}
