/*
 * Wraps one transactional_video record as a MediaRecord built from ContentValues. fromCursor
 * builds it from what read returns for the cursor, and the getters read named columns back.
 */
package com.fenrerex.patchwall.support.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * A bought (transactional) video on the launcher: media_id holds the transaction id.
 */
public class TransactionalVideo extends MediaRecord {
    public static final Uri CONTENT_URI = uri("transactional_video");
    public static final String[] PROJECTION = {MEDIA_ID, PACKAGE_NAME, APP_LINK, TITLE, AGE, VERTICAL_POSTER, HORIZONTAL_POSTER};

    TransactionalVideo(ContentValues values) {
        super(values);
    }

    public static TransactionalVideo fromCursor(Cursor cursor) {
        return new TransactionalVideo(read(cursor));
    }

    /**
     * The transaction id has no column of its own; it is stored under MEDIA_ID.
     */
    public String getTransactionId() {
        return str(MEDIA_ID);
    }

    public String getAge() {
        return str(AGE);
    }
}
