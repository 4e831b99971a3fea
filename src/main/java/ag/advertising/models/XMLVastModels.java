/*
 * Maps a VAST ad document onto plain Gson classes after gson-xml has turned it into JSON-like
 * tokens; Ad leads to InLine, then Creatives, Creative, Linear and its MediaFiles, TrackingEvents
 * and VideoClicks. Three adapter factories handle the shapes gson-xml produces. EmptyAdapter turns
 * an element read as a bare string into an empty object, TextAdapter does the same for URL
 * elements while keeping their text, and CreativesAdapter gathers repeated Creative children by
 * hand. Fields keep raw strings; getters trim text and put fresh empty objects in place of absent
 * parts, so callers can chain through them.
 */
package ag.advertising.models;

import ag.common.data.DataObject;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * VAST elements as mapped by gson-xml: attributes are "@name", element text is "$". Getters never
 * return null for containers, so a missing element reads as empty.
 */
public class XMLVastModels {

    /**
     * Null reads as empty, and the whitespace or line breaks around an element's text are dropped,
     * e.g. "  abc " gives "abc".
     */
    static String text(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Through EmptyAdapter, an Ad element with no content arrives as an Ad whose fields are all
     * null.
     */
    @JsonAdapter(EmptyAdapter.class)
    public static class Ad {
        @SerializedName("@id")
        public String id;

        @SerializedName("InLine")
        public InLine inLine;

        // Set for a wrapper ad, which only points to another VAST (VASTAdTagURI).
        @SerializedName("Wrapper")
        public InLine wrapper;

        /**
         * InLine comes first, then Wrapper, which uses the same class so its VASTAdTagURI lands in
         * the same field. With neither, a new empty InLine, whose getters give empty arrays, lets
         * chains like getInLine().getCreatives().getCreative() run without null checks.
         */
        public InLine getInLine() {
            if (inLine != null) return inLine;
            if (wrapper != null) return wrapper;
            return new InLine();
        }
    }

    @JsonAdapter(EmptyAdapter.class)
    public static class InLine {
        @SerializedName("AdSystem")
        public Tracking adSystem;

        @SerializedName("Error")
        public Tracking[] error;

        @SerializedName("Impression")
        public Impression[] impression;

        @SerializedName("Creatives")
        public Creatives creatives;

        @SerializedName("Extensions")
        public Extensions extensions;

        /**
         * Kept as raw text, without the trimming the getter-backed URLs get.
         */
        @SerializedName("VASTAdTagURI")
        public String VASTAdTagURI;

        public String getAdSystem() {
            return adSystem == null ? "" : adSystem.getValue();
        }

        /** An error text beside the Error URLs; the VAST here has none (its Error URLs are all in error, fired once). */
        public String getError() {
            return "";
        }

        public Impression[] getImpression() {
            return impression == null ? new Impression[0] : impression;
        }

        public Creatives getCreatives() {
            return creatives == null ? new Creatives() : creatives;
        }

        public Extensions getExtensions() {
            return extensions == null ? new Extensions() : extensions;
        }
    }

    @JsonAdapter(EmptyAdapter.class)
    public static class Impression {
        @SerializedName("@id")
        public String id;

        @SerializedName("$")
        public String value;

        public String getUrl() {
            return text(value);
        }
    }

    // Read by CreativesAdapter: gson-xml cannot nest three same-name lists (Ad, Creative, MediaFile).
    @JsonAdapter(CreativesAdapter.class)
    public static class Creatives {
        /**
         * Set only by CreativesAdapter, from the Creative children it finds.
         */
        public Creative[] creative;

        public Creative[] getCreative() {
            return creative == null ? new Creative[0] : creative;
        }
    }

    @JsonAdapter(EmptyAdapter.class)
    public static class Creative {
        @SerializedName("@id")
        public String id;

        @SerializedName("Linear")
        public Linear linear;

        public Linear getLinear() {
            return linear == null ? new Linear() : linear;
        }
    }

    @JsonAdapter(EmptyAdapter.class)
    public static class Linear {
        /**
         * Kept as the raw VAST time text; nothing here parses skipoffset or Duration, and either
         * is null when absent.
         */
        @SerializedName("@skipoffset")
        public String skipOffset;

        @SerializedName("Duration")
        public String duration;

        @SerializedName("TrackingEvents")
        public TrackingEvents trackingEvents;

        @SerializedName("VideoClicks")
        public VideoClicks videoClicks;

        @SerializedName("MediaFiles")
        public MediaFiles mediaFiles;

        public TrackingEvents getTrackingEvents() {
            return trackingEvents == null ? new TrackingEvents() : trackingEvents;
        }

        public VideoClicks getVideoClicks() {
            return videoClicks == null ? new VideoClicks() : videoClicks;
        }

        public MediaFiles getMediaFiles() {
            return mediaFiles == null ? new MediaFiles() : mediaFiles;
        }
    }

    @JsonAdapter(EmptyAdapter.class)
    public static class TrackingEvents {
        @SerializedName("Tracking")
        public Tracking[] tracking;

        public Tracking[] getTracking() {
            return tracking == null ? new Tracking[0] : tracking;
        }
    }

    @JsonAdapter(EmptyAdapter.class)
    public static class VideoClicks {
        @SerializedName("ClickThrough")
        public Tracking[] clickThrough;

        @SerializedName("ClickTracking")
        public Tracking[] clickTracking;

        public Tracking[] getClickThrough() {
            return clickThrough == null ? new Tracking[0] : clickThrough;
        }

        public Tracking[] getClickTracking() {
            return clickTracking == null ? new Tracking[0] : clickTracking;
        }
    }

    /** A URL element (Tracking, ClickThrough, Error …), with its event name when it has one. */
    @JsonAdapter(TextAdapter.class)
    public static class Tracking {
        /**
         * Stays null for the text-only form read by TextAdapter; getEvent turns that into an empty
         * string.
         */
        @SerializedName("@event")
        public String event;

        @SerializedName("$")
        public String value;

        public String getValue() {
            return text(value);
        }

        public String getEvent() {
            return event == null ? "" : event;
        }
    }

    @JsonAdapter(EmptyAdapter.class)
    public static class MediaFiles {
        @SerializedName("MediaFile")
        public MediaFile[] mediaFile;

        public MediaFile[] getMediaFile() {
            return mediaFile == null ? new MediaFile[0] : mediaFile;
        }
    }

    @JsonAdapter(EmptyAdapter.class)
    public static class MediaFile extends DataObject {
        @SerializedName("@type")
        public String type;

        @SerializedName("@bitrate")
        public String bitrate;

        @SerializedName("@width")
        public String width;

        @SerializedName("@height")
        public String height;

        @SerializedName("$")
        public String value;

        public String getType() {
            return type == null ? "" : type;
        }

        /**
         * The attribute text is trimmed and parsed: null, empty or non-integer text such as
         * "1500.5" gives 0, while " 1500 " gives 1500.
         */
        public int getBitrate() {
            try {
                return bitrate == null ? 0 : Integer.parseInt(bitrate.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public String getValue() {
            return text(value);
        }

        /**
         * Type, a space, then the trimmed URL; with both missing, the result is a single space.
         */
        @Override
        public String toString() {
            return getType() + " " + getValue();
        }
    }

    @JsonAdapter(EmptyAdapter.class)
    public static class Extensions {
        @SerializedName("Extension")
        public Extension[] extension;

        public Extension[] getExtension() {
            return extension == null ? new Extension[0] : extension;
        }
    }

    @JsonAdapter(EmptyAdapter.class)
    public static class Extension {
        /**
         * Defaults to an empty string, which stays when the attribute is missing, both in the
         * normal read and in EmptyAdapter's "{}" read.
         */
        @SerializedName("@type")
        public String type = "";

        @SerializedName("$")
        public String data;

        @SerializedName("Title")
        public String Title;

        @SerializedName("Url")
        public String Url;

        public String getData() {
            return text(data);
        }
    }

    /** A document level Error URL. */
    public static class Tracker {
        /**
         * Holds the raw, untrimmed text; this class has no adapter attached.
         */
        @SerializedName("$")
        public String url;
    }

    /** Collects every "Creative" child, taking each occurrence as one object. */
    public static class CreativesAdapter implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Taken from gson, so each Creative still passes through its own EmptyAdapter.
            TypeAdapter<Creative> one = gson.getAdapter(Creative.class);
            // The factory is attached only to Creatives, so T is Creatives here and the cast
            // holds.
            return (TypeAdapter<T>) new TypeAdapter<Creatives>() {
                @Override
                public void write(JsonWriter out, Creatives value) throws IOException {
                    // Writing emits a JSON null in place of the creatives.
                    out.nullValue();
                }

                @Override
                public Creatives read(JsonReader in) throws IOException {
                    Creatives result = new Creatives();
                    // An empty Creatives element arrives as a string or null; it is skipped and
                    // read as no creatives.
                    if (in.peek() != JsonToken.BEGIN_OBJECT) {
                        in.skipValue();
                        return result;
                    }
                    ArrayList<Creative> list = new ArrayList<>();
                    in.beginObject();
                    // gson-xml passes repeated children as repeated names in one object; reading
                    // the stream name by name keeps each Creative, in document order.
                    while (in.hasNext()) {
                        String name = in.nextName();
                        // A Creative that is not an object, such as an empty element read as a
                        // string, is skipped instead of added, and so is any other child.
                        if ("Creative".equals(name) && in.peek() == JsonToken.BEGIN_OBJECT) list.add(one.read(in));
                        else in.skipValue();
                    }
                    in.endObject();
                    result.creative = list.toArray(new Creative[0]);
                    return result;
                }
            };
        }
    }

    /** A Tracking element without attributes comes from gson-xml as a plain string. */
    public static class TextAdapter implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // The delegate reads the object form, with attributes and text as fields.
            TypeAdapter<T> object = gson.getDelegateAdapter(this, type);
            return (TypeAdapter<T>) new TypeAdapter<Tracking>() {
                @Override
                public void write(JsonWriter out, Tracking value) throws IOException {
                    object.write(out, (T) value);
                }

                @Override
                public Tracking read(JsonReader in) throws IOException {
                    // A bare string is the element's text alone, e.g. a Tracking with no event
                    // attribute; it becomes a Tracking whose value is that text and whose event is
                    // null.
                    if (in.peek() == JsonToken.STRING) {
                        Tracking t = new Tracking();
                        t.value = in.nextString();
                        return t;
                    }
                    return (Tracking) object.read(in);
                }
            };
        }
    }

    /** An element with no content comes from gson-xml as an empty string: read it as an empty one (an Impression keeps its text). */
    public static class EmptyAdapter implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            TypeAdapter<T> object = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    object.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.STRING) {
                        String text = in.nextString();
                        // The delegate makes the empty object from "{}", so field defaults such as
                        // Extension.type still apply. The string is dropped, except for an
                        // Impression, which keeps it as its URL.
                        T empty = object.fromJson("{}");
                        if (empty instanceof Impression) ((Impression) empty).value = text;
                        return empty;
                    }
                    // Objects, arrays and nulls go to the delegate unchanged.
                    return object.read(in);
                }
            };
        }
    }
}
