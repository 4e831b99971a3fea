/*
 * Wraps one row of the launcher's history_video table in a ContentValues map. fromCursor reads a
 * row back, the Builder assembles a new row, and the typed getters read from the map.
 * PROJECTION_V4 and PROJECTION_V5 list the columns to query; the v5 list adds description and
 * extra.
 */
package com.fenrerex.patchwall.support.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * A watched video on the launcher's history row: media_id, link, age, title, source (cp),
 * posters, episode and playback position. Hosts below v5 know only the v4 columns.
 */
public class HistoryVideo extends MediaRecord {
    public static final Uri CONTENT_URI = uri("history_video");
    public static final String[] PROJECTION_V4 = {MEDIA_ID, PACKAGE_NAME, APP_LINK, AGE, TITLE, SOURCE, VERTICAL_POSTER,
            HORIZONTAL_POSTER, EPISODE_ID, POSITION, DURATION, MODIFIED_TIME};
    public static final String[] PROJECTION_V5 = {MEDIA_ID, PACKAGE_NAME, APP_LINK, AGE, TITLE, SOURCE, VERTICAL_POSTER,
            HORIZONTAL_POSTER, EPISODE_ID, POSITION, DURATION, MODIFIED_TIME, DESCRIPTION, EXTRA};

    HistoryVideo(ContentValues values) {
        super(values);
    }

    /**
     * Reads every column the cursor holds, whatever projection was used; the v5 flag does not
     * change the result.
     */
    public static HistoryVideo fromCursor(Cursor cursor, boolean v5) {
        return new HistoryVideo(read(cursor));
    }

    public String getMediaId() {
        return str(MEDIA_ID);
    }

    public String getAge() {
        return str(AGE);
    }

    /**
     * A missing source column reads as 0.
     */
    public int getCP() {
        return num(SOURCE);
    }

    public String getEpisodeId() {
        return str(EPISODE_ID);
    }

    /**
     * A missing position reads as 0, and so do duration and modified time.
     */
    public long getPosition() {
        return lng(POSITION);
    }

    public long getDuration() {
        return lng(DURATION);
    }

    public long getModifiedTime() {
        return lng(MODIFIED_TIME);
    }

    public static class Builder {
        private final ContentValues values = new ContentValues();

        /**
         * Media id, link and age are set up front. Other columns stay absent until their setter is
         * called, and the package name is set on the built record.
         */
        public Builder(String mediaId, String appLinkIntentUri, String age) {
            values.put(MEDIA_ID, mediaId);
            values.put(APP_LINK, appLinkIntentUri);
            values.put(AGE, age);
        }

        public Builder setTitle(String title) {
            values.put(TITLE, title);
            return this;
        }

        public Builder setCP(int cp) {
            values.put(SOURCE, cp);
            return this;
        }

        public Builder setVerticalPoster(String poster) {
            values.put(VERTICAL_POSTER, poster);
            return this;
        }

        public Builder setHorizontalPoster(String poster) {
            values.put(HORIZONTAL_POSTER, poster);
            return this;
        }

        public Builder setEpisodeId(String episodeId) {
            values.put(EPISODE_ID, episodeId);
            return this;
        }

        public Builder setPosition(long position) {
            values.put(POSITION, position);
            return this;
        }

        public Builder setDuration(long duration) {
            values.put(DURATION, duration);
            return this;
        }

        public Builder setModifiedTime(long time) {
            values.put(MODIFIED_TIME, time);
            return this;
        }

        /**
         * Builds from a copy of the values, so later setter calls on this builder leave records
         * already built unchanged. One builder can therefore produce several records.
         */
        public HistoryVideo build() {
            return new HistoryVideo(new ContentValues(values));
        }
    }
}
