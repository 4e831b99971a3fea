/*
 * Represents one row of the launcher's local_history table, identified by file path, and read from
 * a cursor into the shared ContentValues-backed record.
 */
package com.fenrerex.patchwall.support.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * A locally played file on the launcher's history, keyed by its path.
 */
public class LocalHistoryVideo extends MediaRecord {
    public static final Uri CONTENT_URI = uri("local_history");
    public static final String[] PROJECTION = {PATH, PACKAGE_NAME, TITLE, POSITION, DURATION, MODIFIED_TIME};

    LocalHistoryVideo(ContentValues values) {
        super(values);
    }

    /**
     * Copies every column of the cursor's current row, so the caller must position the cursor
     * first.
     */
    public static LocalHistoryVideo fromCursor(Cursor cursor) {
        return new LocalHistoryVideo(read(cursor));
    }

    public String getPath() {
        return str(PATH);
    }

    public long getModifiedTime() {
        return lng(MODIFIED_TIME);
    }
}
