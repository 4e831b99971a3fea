/*
 * Holds a content's basic fields read from JSON and keeps the user's favourite mark in step with
 * the server. isFavorite reads the content's metadata and stores the favourite entry it finds. A
 * later favorite(false, ...) needs that entry's id to delete it. favorite(true, ...) adds through
 * Users.favorites, and setFavorite lets other code set the mark directly. Each path ends by
 * running the caller's callback, on success and on failure alike.
 */
package ag.a24h.api.models.contents;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Cover;
import ag.a24h.api.models.system.property.Favorite;
import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.a24h.common.tools.FavManager;

/**
 * The content part of a schedule item (and base of Content): id, name, short description, cover, age,
 * and the user's favourite mark (from users/self/content_metadata/{id}).
 */
public class ScheduleContentContent extends DataLongObject implements FavManager.FavObject {
    @SerializedName("name")
    public String name;
    @SerializedName("short_description")
    public String shortDescription;
    @SerializedName("cover")
    public Cover cover;
    @SerializedName("age")
    public int age;
    @SerializedName("motion_rating")
    public MotionRating motionRating;
    @SerializedName("favorite")
    public Favorite favorite;

    public ScheduleContentContent() {
    }

    /**
     * Builds a content with only its id and name set; other fields keep their defaults (null, or 0
     * for age).
     */
    public ScheduleContentContent(String id, String name) {
        setId(id);
        this.name = name;
    }

    @Override
    public void isFavorite(Favorite.LoaderOne listener) {
        // The reply is taken as raw text and parsed by hand in onLoad; the empty map adds no
        // parameters to the call.
        DataSource.call(new String[]{"users", "self", "content_metadata", getStringId()}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                // Stays null when the reply is not an object, has no "favorite" object (a JSON
                // null there counts as absent), or fails to parse. The exception is swallowed, so
                // bad JSON reads as "not a favourite" and reaches onLoad, not onError.
                Favorite result = null;
                try {
                    JsonElement e = JsonParser.parseString(data);
                    if (e.isJsonObject()) {
                        JsonObject o = e.getAsJsonObject();
                        if (o.has("favorite") && o.get("favorite").isJsonObject())
                            result = new Gson().fromJson(o.get("favorite"), Favorite.class);
                    }
                } catch (RuntimeException ignored) {
                }
                // Overwritten even with null, so a stale entry id is dropped and a later
                // favorite(false, ...) sends no delete.
                favorite = result;
                listener.onLoad(result);
            }

            @Override
            public void onError(int code, Message message) {
                listener.onError(code, message);
            }
        }, new HashMap<>());
    }

    @Override
    public void favorite(boolean add, Runnable runnable) {
        if (add) {
            // Both outcomes run the callback, so the caller cannot tell success from failure here.
            Users.favorites(this, new LoaderOne() {
                @Override
                public void onLoad(ScheduleContentContent content) {
                    runnable.run();
                }

                @Override
                public void onError(int code, Message error) {
                    runnable.run();
                }
            });
        } else if (favorite != null) {
            // Removal uses the entry id from an earlier isFavorite or setFavorite; without one,
            // the last branch sends nothing and runs the callback at once.
            Users.favoritesDelete(favorite.id, new Content.LoaderOne() {
                @Override
                public void onLoad(Content content) {
                    // Cleared only on success, so after a failed delete the entry id is still
                    // there for another attempt.
                    favorite = null;
                    runnable.run();
                }

                @Override
                public void onError(int code, Message error) {
                    runnable.run();
                }
            });
        } else {
            runnable.run();
        }
    }

    @Override
    public void setFavorite(Favorite favorite) {
        this.favorite = favorite;
    }

    /**
     * Nested JSON object "motion_rating"; only its text is read.
     */
    public static class MotionRating extends ag.common.data.DataObject {
        @SerializedName("text")
        public String text;
    }

    /**
     * Callback passed to Users.favorites when adding; it receives the content back.
     */
    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(ScheduleContentContent content);
    }
}
