/*
 * Small replacement for androidx.tvprovider (not served): a home-screen channel row as
 * ContentValues of android.media.tv.TvContract.Channels; only the members this app calls.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

public final class Channel {
    private final ContentValues values;

    private Channel(ContentValues values) {
        this.values = values;
    }

    /**
     * Every column of the cursor's current row is copied, nulls included; androidx's fromCursor
     * reads only the columns it knows and skips null ones.
     */
    public static Channel fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return new Channel(values);
    }

    public long getId() {
        Long id = values.getAsLong(BaseColumns._ID);
        return id == null ? -1 : id;
    }

    /** The row to write: without _ID and the provider-owned package name. */
    public ContentValues toContentValues() {
        ContentValues out = new ContentValues(values);
        out.remove(BaseColumns._ID);
        out.remove(TvContract.Channels.COLUMN_PACKAGE_NAME);
        return out;
    }

    public static final class Builder {
        private final ContentValues values;

        public Builder() {
            values = new ContentValues();
        }

        public Builder(Channel other) {
            values = new ContentValues(other.values);
        }

        public Builder setType(String type) {
            values.put(TvContract.Channels.COLUMN_TYPE, type);
            return this;
        }

        public Builder setDisplayName(String name) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name);
            return this;
        }

        public Builder setAppLinkIntentUri(Uri uri) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setAppLinkIntent(Intent intent) {
            return setAppLinkIntentUri(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        }

        public Channel build() {
            return new Channel(new ContentValues(values));
        }
    }
}
