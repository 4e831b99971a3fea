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

    public T setId(long id) {
        values.put(BaseColumns._ID, id);
        return (T) this;
    }

    public T setType(int type) {
        values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
        return (T) this;
    }

    public T setTitle(String title) {
        values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
        return (T) this;
    }

    public T setDescription(String description) {
        values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
        return (T) this;
    }

    public T setPosterArtUri(Uri uri) {
        values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, uri == null ? null : uri.toString());
        return (T) this;
    }

    public T setPosterArtAspectRatio(int ratio) {
        values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
        return (T) this;
    }

    public T setContentId(String id) {
        values.put(TvContract.PreviewPrograms.COLUMN_CONTENT_ID, id);
        return (T) this;
    }

    public T setInternalProviderId(String id) {
        values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
        return (T) this;
    }

    public T setIntent(Intent intent) {
        values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intent == null ? null : intent.toUri(Intent.URI_INTENT_SCHEME));
        return (T) this;
    }

    public T setLogoUri(Uri uri) {
        return setLogoUri(uri == null ? null : uri.toString());
    }

    public T setLogoUri(String uri) {
        values.put(TvContract.PreviewPrograms.COLUMN_LOGO_URI, uri);
        return (T) this;
    }

    /** The platform provider has no column for it, so it stays off the row. */
    public T setLogoContentDescription(String description) {
        return (T) this;
    }

    public T setSearchable(boolean searchable) {
        values.put(TvContract.PreviewPrograms.COLUMN_SEARCHABLE, searchable ? 1 : 0);
        return (T) this;
    }

    public T setSeasonNumber(int number) {
        values.put(TvContract.PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER, String.valueOf(number));
        return (T) this;
    }

    public T setEpisodeNumber(int number) {
        values.put(TvContract.PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(number));
        return (T) this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }
}
