/*
 * Wraps one row of the launcher's subscription table, with the subscription id in the media_id
 * column and the type in source. Rows come back from a cursor through fromCursor or are assembled
 * by the Builder. PROJECTION_V5 extends the v4 column list with description and extra.
 */
package com.fenrerex.patchwall.support.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * A subscription shown on the launcher: media_id holds the subscription id, source its type.
 * Hosts below v5 know only the v4 columns.
 */
public class Subscription extends MediaRecord {
    public static final Uri CONTENT_URI = uri("subscription");
    public static final String[] PROJECTION_V4 = {MEDIA_ID, PACKAGE_NAME, APP_LINK, TITLE, SOURCE, VERTICAL_POSTER, HORIZONTAL_POSTER};
    public static final String[] PROJECTION_V5 = {MEDIA_ID, PACKAGE_NAME, APP_LINK, TITLE, SOURCE, VERTICAL_POSTER, HORIZONTAL_POSTER,
            DESCRIPTION, EXTRA};

    Subscription(ContentValues values) {
        super(values);
    }

    /**
     * Copies every column in the cursor's row without consulting v5, so a v4 query leaves
     * description and extra null.
     */
    public static Subscription fromCursor(Cursor cursor, boolean v5) {
        return new Subscription(read(cursor));
    }

    public String getSubscriptionId() {
        return str(MEDIA_ID);
    }

    /**
     * The type is the integer in the source column; if it is absent, the type reads as 0.
     */
    public int getType() {
        return num(SOURCE);
    }

    public String getDescription() {
        return str(DESCRIPTION);
    }

    public String getExtra() {
        return str(EXTRA);
    }

    public static class Builder {
        private final ContentValues values = new ContentValues();

        /**
         * Id and link are set up front. A setter called twice keeps the last value, because
         * ContentValues.put replaces it.
         */
        public Builder(String subscriptionId, String appLinkIntentUri) {
            values.put(MEDIA_ID, subscriptionId);
            values.put(APP_LINK, appLinkIntentUri);
        }

        public Builder setTitle(String title) {
            values.put(TITLE, title);
            return this;
        }

        public Builder setType(int type) {
            values.put(SOURCE, type);
            return this;
        }

        public Builder setHorizontalPoster(String poster) {
            values.put(HORIZONTAL_POSTER, poster);
            return this;
        }

        public Builder setVerticalPoster(String poster) {
            values.put(VERTICAL_POSTER, poster);
            return this;
        }

        public Builder setDescription(String description) {
            values.put(DESCRIPTION, description);
            return this;
        }

        public Builder setExtra(String extra) {
            values.put(EXTRA, extra);
            return this;
        }

        public Subscription build() {
            // Builds from a copy, so the builder can still be changed and reused afterwards.
            return new Subscription(new ContentValues(values));
        }
    }
}
