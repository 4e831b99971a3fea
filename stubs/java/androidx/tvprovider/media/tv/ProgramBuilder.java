/*
 * Small replacement for androidx.tvprovider (not served): the columns shared by preview and
 * watch-next programs (android.media.tv.TvContract), only those this app sets.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

@SuppressWarnings("unchecked")
abstract class ProgramBuilder<T extends ProgramBuilder<T>> {
    protected final ContentValues values = new ContentValues();

    private T put(String column, String value) {
        values.put(column, value);
        return (T) this;
    }

    private T put(String column, int value) {
        values.put(column, value);
        return (T) this;
    }

    public T setId(long id) {
        values.put(BaseColumns._ID, id);
        return (T) this;
    }

    public T setType(int type) {
        return put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
    }

    public T setTitle(String title) {
        return put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
    }

    public T setDescription(String description) {
        return put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
    }

    public T setPosterArtUri(Uri uri) {
        return put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, uri == null ? null : uri.toString());
    }

    public T setPosterArtAspectRatio(int ratio) {
        return put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
    }

    public T setContentId(String id) {
        return put(TvContract.PreviewPrograms.COLUMN_CONTENT_ID, id);
    }

    public T setInternalProviderId(String id) {
        return put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
    }

    public T setIntent(Intent intent) {
        return put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intent == null ? null : intent.toUri(Intent.URI_INTENT_SCHEME));
    }

    public T setLogoUri(Uri uri) {
        return setLogoUri(uri == null ? null : uri.toString());
    }

    public T setLogoUri(String uri) {
        return put(TvContract.PreviewPrograms.COLUMN_LOGO_URI, uri);
    }

    /** The platform provider has no column for it, so it stays off the row. */
    public T setLogoContentDescription(String description) {
        // The description argument is dropped here; the androidx builder stores it on the program
        // row.
        return (T) this;
    }

    public T setSearchable(boolean searchable) {
        return put(TvContract.PreviewPrograms.COLUMN_SEARCHABLE, searchable ? 1 : 0);
    }

    public T setSeasonNumber(int number) {
        return put(TvContract.PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER, String.valueOf(number));
    }

    public T setEpisodeNumber(int number) {
        return put(TvContract.PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(number));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }
}
