/*
 * Fetches the detail of a screen row from the server and deserializes it into a typed Row
 * subclass. The subclass depends on the row's "content_type" and "template" fields, or on which
 * loader was called. Each loader builds a query map, hands a path array and a callback to
 * DataSource.call, and parses the JSON string the callback receives with Gson. The JSON is first
 * read as a plain Row to read its discriminator fields, then read again as the matching subclass.
 * Parse failures and server errors both reach the caller's Loader.onError, parse failures with
 * code -1, and a null Loader is skipped in every branch.
 */
package ag.a24h.api;

import ag.a24h.api.models.History;
import ag.a24h.api.models.People;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Row set whose rows are parsed only as the base Row type; the nested Row classes hold the fetch
 * and dispatch logic for a single row.
 */
public class RowSetsDetail extends RowSets {
    /**
     * Log tag for every parse failure logged by the loaders below.
     */
    private final static String TAG = RowSetsDetail.class.getName();

    /**
     * Filled by Gson from the "rows" array; each element gets only base Row fields, and a typed
     * copy comes from one of Row's loaders.
     */
    @SerializedName("rows")
    public Row[] rows;

    /**
     * Определение детального блока.
     * Класс объекта зависит от типа и шаблона блока: RowContent*, RowPromotion*, RowChannels, RowPersons, RowHistory,
     * а элементы лежат в массиве соответствующего Row*: Content [], People [], History [], Promotion [].
     */
    static public class Row extends DataLongObject implements Cloneable {

        /**
         * Narrows super.clone() to Row so callers get the row type back without a cast.
         */
        @Override
        public Row clone() throws CloneNotSupportedException {
            return (Row) super.clone();
        }

        /**
         * The fields below are filled by Gson from the JSON keys named in their annotations; the
         * loaders read only template, content_type, library_id and person_id.
         */
        @SerializedName("row_type")
        public String row_type;

        /**
         * Zero means no library; every loader that reads it sends "library_id" only when it is
         * nonzero.
         */
        @SerializedName("library_id")
        public long library_id;

        /**
         * Sent as "person_id" by loadContent(offset, limit) only when nonzero.
         */
        @SerializedName("person_id")
        public long person_id;

        @SerializedName("title")
        public String title;

        @SerializedName("description")
        public String description;

        @SerializedName("template")
        public String template;

        @SerializedName("slug")
        public String slug;

        @SerializedName("cache_timeout")
        public int cacheTimeout;

        @SerializedName("content_type")
        public String contentType;

        @SerializedName("is_empty")
        public boolean isEmpty;

        @SerializedName("loop_count")
        public int loopCount;

        @SerializedName("more_count")
        public int moreCount;

        /**
         * Has no annotation, so it is set by the caller rather than the row's JSON; loadChannels,
         * loadPersons and loadContent with paging send it as "text", with spaces replaced by %20
         * (e.g. "new york" becomes "new%20york").
         */
        public String searchText;

        /**
         * Callback for the generic loaders; it gets the most specific Row subclass the dispatch
         * picked, so callers may need instanceof checks.
         */
        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(Row item);
        }

        /**
         * Loads a row by id from the public path without a library filter: library 0 leaves the
         * query map empty.
         */
        public static void loadPublic(String id, Loader loader) {
            load(0, new String[] {"public", "rows", id}, loader);
        }

        /**
         * Public-path load with caller-supplied query parameters passed through unchanged.
         */
        public static void loadPublic(String id, HashMap<String, String> qParams, Loader loader) {
            load(qParams, new String[] {"public", "rows", id}, loader);
        }

        /**
         * Loads row `id` from the non-public path, adding library_id when it is nonzero.
         */
        public static void load(String id, long library_id, Loader loader) {
            load(library_id, new String[] {"rows", id},loader);
        }

        /**
         * Like load(id, library_id, loader) but merges extra query parameters, through the
         * overload that parses without the extra exception types.
         */
        public static void load(String id, long library_id, HashMap<String, String> qParams, Loader loader) {
            load(library_id, new String[] {"rows", id},qParams,loader);
        }

        /**
         * Builds the query map from library_id alone, e.g. 7 gives {library_id=7} and 0 gives {},
         * then delegates to the map-based load.
         */
        public static void load(long library_id, String[] path, Loader loader) {
            HashMap<String, String> qParam = new HashMap<>();
            if(library_id != 0) {
                qParam.put("library_id", String.valueOf(library_id));
            }
            load(qParam, path, loader);
        }

        /**
         * Generic row fetch whose result is not returned, unlike the typed loaders; the row's
         * class is chosen from its content_type and template.
         */
        public static void load(HashMap<String, String> qParam, String[] path, Loader loader) {

            DataSource.call(path,
                    new ResponseObject.LoaderAll() {
                        @Override public void onLoad(String jsonElement) {
                            Gson gson = new Gson();
                            try {
                                // First pass reads only the shared Row fields so content_type and
                                // template can pick the concrete class.
                                Row rsd = gson.fromJson(jsonElement, Row.class);
                                // A null row or null content_type skips dispatch, and the base Row
                                // is delivered as parsed.
                                if(rsd != null && rsd.contentType != null){
                                    // An unlisted content_type, e.g. "history", leaves rsd as the
                                    // plain Row from the first pass.
                                    switch (rsd.contentType) {
                                        case "content":
                                            // Only "content-v" and "favorite-v" give vertical
                                            // content; e.g. "content-h" or any other template
                                            // falls to horizontal, and a null template throws
                                            // NullPointerException, caught below.
                                            switch (rsd.template) {
                                                case "content-v": rsd = gson.fromJson(jsonElement, RowContentVertical.class); break;
                                                case "favorite-v": rsd = gson.fromJson(jsonElement, RowContentVertical.class); break;
                                                default: rsd = gson.fromJson(jsonElement,  RowContentHorizontal.class); break;
                                            }
                                            break;
                                        case "promotion": rsd = gson.fromJson(jsonElement, RowPromotion.class); break;
                                        // Channel rows have one class regardless of template.
                                        case "channel": rsd = gson.fromJson(jsonElement, RowChannels.class); break;
                                    }
                                }
                                // Reached only after dispatch succeeds; an exception skips this
                                // and reports through onError instead.
                                if (loader != null) loader.onLoad(rsd);
                            } catch (JsonSyntaxException | NullPointerException | NoSuchFieldError | NoSuchMethodError | ArrayIndexOutOfBoundsException | ClassCastException | NoClassDefFoundError e) {
                                Log.e(TAG, "JsonSyntaxException", e);
                                // Parse and runtime failures are reported with the fixed code -1
                                // and the exception message.
                                if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }
                        // Server-side failures pass through with the server's own error id.
                        @Override public void onError(int errorId, Message message) {
                            if (loader != null) loader.onError(errorId, message);
                        }
                    }, qParam);
        }


        /**
         * Variant that merges caller parameters after library_id, so a "library_id" key in qParams
         * replaces the one derived from the field.
         */
        public static void load(long library_id, String[] path, HashMap<String, String> qParams, Loader loader) {
            HashMap<String, String> qParam = new HashMap<>();
            if(library_id != 0) {
                qParam.put("library_id", String.valueOf(library_id));
            }
            qParam.putAll(qParams);

            DataSource.call(path,
                    new ResponseObject.LoaderAll() {
                        @Override public void onLoad(String jsonElement) {
                            Gson gson = new Gson();
                            try {
                                // Unlike the map-only overload, there is no null guard here; a
                                // null row or content_type throws NullPointerException, caught
                                // below and reported as -1.
                                Row rsd = gson.fromJson(jsonElement, Row.class);
                                switch (rsd.contentType) {
                                    case "content":
                                        switch (rsd.template) {
                                            case "content-v": rsd = gson.fromJson(jsonElement, RowContentVertical.class); break;
                                            case "favorite-v": rsd = gson.fromJson(jsonElement, RowContentVertical.class); break;
                                            default: rsd = gson.fromJson(jsonElement,  RowContentHorizontal.class); break;
                                        }
                                        break;

                                    case "promotion": rsd = gson.fromJson(jsonElement, RowPromotion.class); break;
                                    case "channel": rsd = gson.fromJson(jsonElement, RowChannels.class); break;
                                }

                                if (loader != null) loader.onLoad(rsd);
                            } catch (JsonSyntaxException | NullPointerException e) {
                                Log.e(TAG, "JsonSyntaxException", e);
                                if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }

                        @Override public void onError(int errorId, Message message) {
                            if (loader != null) loader.onError(errorId, message);
                        }
                    }, qParam);
        }

        /**
         * Paged promotion fetch for this row; it sends limit and offset, plus library_id from this
         * row when nonzero, e.g. offset 20 and limit 10 with library 3 give {library_id=3,
         * limit=10, offset=20}.
         */
        public DataSource.dataClient loadPromotion(int offset, int limit, RowPromotion.Loader loader) {

            HashMap<String, String> qParam = new HashMap<>();
            if(library_id != 0) {
                qParam.put("library_id", String.valueOf(library_id));
            }
            qParam.put("limit",String.valueOf(limit));
            qParam.put("offset", String.valueOf(offset));

            return loadPromotion(qParam, loader);
        }

        /**
         * Fetches this row's promotions with no query map at all, so no library_id is copied onto
         * the promotions.
         */
        public DataSource.dataClient loadPromotion(RowPromotion.Loader loader) {
            return loadPromotion(null, loader);
        }

        /**
         * Public-path promotion fetch; library 0 leaves the query map empty.
         */
        public static DataSource.dataClient loadPublicPromotion(String id, long library, RowPromotion.Loader loader) {
            HashMap<String, String> qParam = new HashMap<>();
            if(library != 0) {
                qParam.put("library_id", String.valueOf(library));
            }
            return loadPublicPromotion(id, qParam, loader);
        }

        /**
         * Routes through the path-based loader with the "public/rows/id" path.
         */
        public static DataSource.dataClient loadPublicPromotion(String id, HashMap<String, String> qParams, RowPromotion.Loader loader) {
            return loadPromotion(new String[]{"public", "rows", id}, qParams, loader);
        }

        /**
         * Uses this row's own id, from getStringId(), as the path segment.
         */
        public DataSource.dataClient loadPromotion(HashMap<String, String> qParam, RowPromotion.Loader loader) {
            return loadPromotion(new String[]{"rows", getStringId()}, qParam, loader);
        }

        public static DataSource.dataClient loadPromotion(String id, HashMap<String, String> qParams, RowPromotion.Loader loader) {
            return loadPromotion(new String[]{"rows", id}, qParams, loader);
        }

        /**
         * Every promotion loader ends here; the template picks the element class and the parsed
         * promotions are linked back to their row.
         */
        public static DataSource.dataClient loadPromotion(String[] path, HashMap<String, String> qParam, RowPromotion.Loader loader) {

            return DataSource.call(path,
                    new ResponseObject.LoaderAll() {
                        @Override public void onLoad(String jsonElement) {
                            Gson gson = new Gson();
                            try {
                                // The base parse supplies only template; content_type is not
                                // checked, so non-promotion rows are still parsed as promotion
                                // rows.
                                Row rsd = gson.fromJson(jsonElement, Row.class);
                                RowPromotion rp = null;
                                switch (rsd.template) {
                                    case "promo-bg": rp = gson.fromJson(jsonElement, RowPromotionBackground.class); break;
                                    case "promo-wide": rp = gson.fromJson(jsonElement, RowPromotionPromoWide.class); break;
                                    case "collection-v": rp = gson.fromJson(jsonElement, RowPromotionCollectionVertical.class); break;
                                    case "branded_button": rp = gson.fromJson(jsonElement, RowPromotionBrandedButton.class); break;
                                    // Any unlisted template, e.g. "promo-tall", gets the base
                                    // class whose elements are plain Promotion.
                                    default: rp = gson.fromJson(jsonElement, RowPromotionBase.class); break;
                                }
                                // The cast works when Gson built an array whose elements are
                                // Promotion or a subclass; otherwise it throws ClassCastException,
                                // which is only logged, and the row is still delivered.
                                if(rp.promotions != null) try {
                                    for(Promotion prom : (Promotion[]) rp.promotions) {
                                        // Copies the requested library into each promotion,
                                        // because the promotion JSON itself is not used for it
                                        // here; a non-numeric value throws NumberFormatException,
                                        // which the outer catch takes as an
                                        // IllegalArgumentException.
                                        if(qParam != null) {
                                            String library = qParam.get("library_id");
                                            if(library != null) {
                                                prom.library_id = Long.parseLong(library);
                                            }
                                        }
                                        // Back-reference from each promotion to the typed row that
                                        // holds it.
                                        prom.row = rp;
                                    }
                                } catch (ClassCastException e) {
                                    Log.i(TAG, "ClassCastException", e);
                                }
                                // rp is never null here; an unknown template still parses, and a
                                // null template threw before this point.
                                if (loader != null) loader.onLoad(rp);
                            } catch (JsonSyntaxException | NullPointerException | IllegalArgumentException e) {
                                Log.e(TAG, "JsonSyntaxException", e);
                                if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }
                        @Override public void onError(int errorId, Message message) {
                            if (loader != null) loader.onError(errorId, message);
                        }
                    }, qParam);
        }


        /**
         * Paged channel fetch; it adds searchText as "text" when set, but not library_id.
         */
        public DataSource.dataClient loadChannels(int offset, int limit, RowChannels.Loader loader) {
            HashMap<String, String> qParam = new HashMap<>();
            if(searchText != null) {
                qParam.put("text", searchText.replace(" ","%20"));
            }
            qParam.put("limit",String.valueOf(limit));
            qParam.put("offset", String.valueOf(offset));
            return loadChannels(qParam, loader);
        }
        /**
         * Paged person fetch, keyed by id_2 rather than getStringId(), with the same text, limit
         * and offset parameters as loadChannels.
         */
        public DataSource.dataClient loadPersons(int offset, int limit, RowPersons.Loader loader) {
            HashMap<String, String> qParam = new HashMap<>();
            if(searchText != null) {
                qParam.put("text", searchText.replace(" ","%20"));
            }
            qParam.put("limit",String.valueOf(limit));
            qParam.put("offset", String.valueOf(offset));
            return loadPersons(id_2, qParam, loader);
        }

        /**
         * A null query map is replaced by an empty one before the call; person rows are parsed
         * directly as RowPersons with no template dispatch.
         */
        public static DataSource.dataClient loadPersons(final String id, HashMap<String, String> qParam, final RowPersons.Loader loader) {
            HashMap<String, String> qP = qParam;
            if(qP == null) {
                qP = new HashMap<>();
            }
            return DataSource.call(new String[]{"rows", id},
                    new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String jsonElement) {
                            Gson gson = new Gson();
                            try {
                                RowPersons rp = gson.fromJson(jsonElement, RowPersons.class);

                                if (loader != null) loader.onLoad(rp);
                            } catch (JsonSyntaxException e) {
                                Log.e(TAG, "JsonSyntaxException", e);
                                if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }

                        @Override
                        public void onError(int errorId, Message message) {
                            if (loader != null) loader.onError(errorId, message);
                        }
                    }, qP);
        }

        /**
         * Fetches channels for this row with no parameters; the returned client is dropped.
         */
        public void loadChannels(RowChannels.Loader loader) {
            loadChannels(null, loader);
        }

        /**
         * Substitutes an empty map for null, then fetches by this row's id.
         */
        public DataSource.dataClient loadChannels(HashMap<String, String> qParam, RowChannels.Loader loader) {
            HashMap<String, String> qP = qParam;
            if(qP == null) {
                qP = new HashMap<>();
            }
            return loadChannels(getStringId(), qP, loader);
        }

        /**
         * Static channel fetch for any row id; the whole JSON is parsed as RowChannels with no
         * template check.
         */
        public static DataSource.dataClient loadChannels(final String id, HashMap<String, String> qParam, final RowChannels.Loader loader) {
            HashMap<String, String> qP = qParam;
            if(qP == null) {
                qP = new HashMap<>();
            }
            return DataSource.call(new String[]{"rows", id},
                    new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String jsonElement) {
                            Gson gson = new Gson();
                            try {
                                RowChannels rsd = gson.fromJson(jsonElement, RowChannels.class);
                                if (loader != null) loader.onLoad(rsd);
                            } catch (JsonSyntaxException e) {
                                Log.e(TAG, "JsonSyntaxException", e);
                                if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }

                        @Override
                        public void onError(int errorId, Message message) {
                            if (loader != null) loader.onError(errorId, message);
                        }
                    }, qP);
        }

        /**
         * Channel search with a fixed limit of 100 and no offset; it uses the `search` argument,
         * not the searchText field.
         */
        public void loadSearchChannels(String search, RowChannels.Loader loader) {

            HashMap<String, String> qParam = new HashMap<>();
            // A null search throws NullPointerException here, before any request is made.
            qParam.put("text", search.replace(" ","%20"));
            qParam.put("limit",String.valueOf(100));

            loadChannels(qParam, loader);
        }

        /**
         * Defaults to the first page of 20 history entries, i.e. offset 0 and limit 20.
         */
        public void loadHistory(RowHistory.Loader loader) {
            loadHistory(0,20, loader);
        }

        /**
         * History fetch for this row's id; the result is not returned, and only JSON syntax errors
         * become onError(-1).
         */
        public void loadHistory(int offset, int size, RowHistory.Loader loader) {

            HashMap<String, String> qParam = new HashMap<>();
            qParam.put("limit",String.valueOf(size));
            qParam.put("offset", String.valueOf(offset));

            DataSource.call(new String[]{"rows", getStringId()},
                    new ResponseObject.LoaderAll() {
                        @Override public void onLoad(String jsonElement) {
                            Gson gson = new Gson();
                            try {
                                RowHistory rsd = gson.fromJson(jsonElement, RowHistory.class);
                                if(loader != null) {
                                    loader.onLoad(rsd);
                                }
                            } catch (JsonSyntaxException e) {
                                Log.e(TAG, "JsonSyntaxException", e);
                                if(loader != null) {
                                    loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                                }
                            }
                        }
                        @Override public void onError(int errorId, Message message) {
                            if(loader != null) {
                                loader.onError(errorId, message);
                            }
                        }
                    }, qParam);
        }

        /**
         * Content search with explicit text and paging; it ignores searchText, library_id and
         * person_id.
         */
        public DataSource.dataClient loadContentSearch(String text, int offset, int limit, final RowContent.Loader loader){
            HashMap<String, String> qParam = new HashMap<>();
            qParam.put("text", text.replace(" ","%20"));
            qParam.put("limit",String.valueOf(limit));
            qParam.put("offset", String.valueOf(offset));
            return loadContentParams(qParam, loader);
        }

        /**
         * Passes a null query map, so no paging or filter parameters are added.
         */
        public void loadContent(RowContent.Loader loader){
            loadContentParams(null, loader);
        }

        /**
         * Builds the filter set from the row's own fields and adds nothing for zero or null
         * values; e.g. library 5, person 0, no text, offset 20, limit 10 give {library_id=5,
         * limit=10, offset=20}.
         */
        public DataSource.dataClient loadContent(int offset, int limit, final RowContent.Loader loader){
            HashMap<String, String> qParam = new HashMap<>();
            if(library_id != 0) {
                qParam.put("library_id", String.valueOf(library_id));
            }
            if(person_id != 0) {
                qParam.put("person_id", String.valueOf(person_id));
            }
            if(searchText != null) {
                qParam.put("text", searchText.replace(" ","%20"));
            }
            // A limit of 0 drops both paging keys, so the offset is ignored, e.g. offset 40 with
            // limit 0 sends neither.
            if(limit != 0) {
                qParam.put("limit",String.valueOf(limit));
                qParam.put("offset", String.valueOf(offset));
            }

            return loadContentParams(qParam, loader);
        }

        /**
         * Uses this row's id from getStringId() as the path segment.
         */
        public DataSource.dataClient loadContentParams(HashMap<String, String> qParam, final RowContent.Loader loader){
            return loadContentParams(getStringId(), qParam, loader);
        }

        /**
         * Content-only fetch: the template picks vertical or horizontal elements, and content_type
         * is not checked.
         */
        public static DataSource.dataClient loadContentParams(final String id, HashMap<String, String> qParam, final RowContent.Loader loader){
            return DataSource.call(new String[]{"rows", id},
                    new ResponseObject.LoaderAll() {
                        @Override public void onLoad(String jsonElement) {
                            Gson gson = new Gson();
                            try {
                                RowContent row;
                                Row rsd = gson.fromJson(jsonElement, Row.class);
                                // "content-v" and "favorite-v" both give vertical items, and any
                                // other template gives horizontal ones. A null template throws
                                // NullPointerException, which is caught below.
                                switch (rsd.template) {
                                    case "content-v": row = gson.fromJson(jsonElement, RowContentVertical.class); break;
                                    case "favorite-v": row = gson.fromJson(jsonElement, RowContentVertical.class); break;
                                    default: row = gson.fromJson(jsonElement,  RowContentHorizontal.class); break;
                                }
                                if(loader != null) loader.onLoad(row);
                            } catch (JsonSyntaxException | NullPointerException e) {
                                Log.e(TAG, "JsonSyntaxException", e);
                                if(loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }
                        @Override public void onError(int errorId, Message message) {
                            if(loader != null) loader.onError(errorId, message);
                        }
                    }, qParam);
        }


        /**
         * Row whose elements are read from the "category" key; no loader here produces this type.
         */
        public static class RowCategorys extends Row {
            public interface Loader extends ResponseObject.LoaderResult {
                void onLoad(RowCategorys item);
            }

            @SerializedName("category")
            public CategoryList[] categorys;
        }

        /**
         * Target type for "channel" rows in the generic dispatch and for every channel loader.
         */
        public static class RowChannels extends Row {
            public interface Loader extends ResponseObject.LoaderResult {
                void onLoad(RowChannels item);
            }

            @SerializedName("channels")
            public ChannelList[] channels;
        }

        /**
         * Adds no members to Content; the element class alone marks a row parsed with a horizontal
         * template.
         */
        static public class ContentHorizontal extends Content {
            public ContentHorizontal(long cid){
                super(cid);
            }
        }

        /**
         * Vertical counterpart, chosen for the "content-v" and "favorite-v" templates.
         */
        static public class ContentVertical extends Content {
            public ContentVertical(long cid){
                super(cid);
            }
        }

        /**
         * Generic content row; the subclass's type argument tells Gson which element class to
         * build for "contents".
         */
        public static class RowContent<T> extends Row {
            public interface Loader extends ResponseObject.LoaderResult {
                void onLoad(RowContent<?> item);
            }
            /**
             * Has no SerializedName, so Gson reads it from the key "contents", the field's own
             * name.
             */
            public T[] contents;
        }

        /**
         * Parsed for every content template other than the two vertical ones.
         */
        public static class RowContentHorizontal extends RowContent<ContentHorizontal> {}

        public static class RowContentVertical extends RowContent<ContentVertical> {}

        /**
         * Content row with plain Content elements; no loader here produces it.
         */
        public static class RowContents extends RowContent<Content> {}

        /**
         * Produced only by loadHistory, never by the generic content_type dispatch.
         */
        public static class RowHistory extends Row {
            public interface Loader extends ResponseObject.LoaderResult {
                void onLoad(RowHistory item);
            }

            @SerializedName("histories")
            public History[] histories;

        }

        /**
         * Produced only by the person loaders; elements are read from "persons".
         */
        public static class RowPersons extends Row {
            public interface Loader extends ResponseObject.LoaderResult {
                void onLoad(RowPersons item);
            }

            @SerializedName("persons")
            public People[] persons;
        }

        /**
         * The four subclasses below add no members; each exists so its RowPromotion subclass
         * yields elements of a distinct class for one template.
         */
        static public class PromotionBackground extends Promotion {
            public PromotionBackground(long prid){
                super(prid);
            }
        }
        static public class PromotionBrandedButton extends Promotion {
            public PromotionBrandedButton(long prid){
                super(prid);
            }
        }
        static public class PromotionCollectionVertical extends Promotion {
            public PromotionCollectionVertical(long prid){
                super(prid);
            }
        }
        static public class PromotionPromoWide extends Promotion {
            public PromotionPromoWide(long prid){
                super(prid);
            }
        }

        // Базовый класс для всех Promotion, когда на входе только promotion
        public static class RowPromotion<T> extends Row {
            /**
             * Callback for promotion loaders; it receives whichever RowPromotion subclass the
             * template selected.
             */
            public interface Loader extends ResponseObject.LoaderResult {
                void onLoad(RowPromotion<?> item);
            }
            /**
             * Element class comes from the concrete subclass's type argument, e.g.
             * RowPromotionPromoWide yields PromotionPromoWide elements.
             */
            @SerializedName("promotions")
            public T[] promotions;
        }

        /**
         * Cloneable promotion whose clone() narrows the result type; no template in the promotion
         * dispatch selects it.
         */
        public static class PromotionVertical extends Promotion implements Cloneable {

            public PromotionVertical(long prid){
                super(prid);
            }

            @Override
            public PromotionVertical clone() throws CloneNotSupportedException {
                return (PromotionVertical) super.clone();
            }
        }

        /**
         * Fallback promotion row for templates not named in the dispatch, also used by the generic
         * "promotion" content_type path.
         */
        public static class RowPromotionBase extends RowPromotion<Promotion> {
        }

        /**
         * Selected for the "promo-bg" template.
         */
        public static class RowPromotionBackground extends RowPromotion<PromotionBackground> {
        }

        /**
         * Selected for the "branded_button" template.
         */
        public static class RowPromotionBrandedButton extends RowPromotion<PromotionBrandedButton> {
        }

        /**
         * Selected for the "collection-v" template.
         */
        public static class RowPromotionCollectionVertical extends RowPromotion<PromotionCollectionVertical> {
        }

        /**
         * Selected for the "promo-wide" template.
         */
        public static class RowPromotionPromoWide extends RowPromotion<PromotionPromoWide> {
        }

    }

    /**
     * Callback type for receiving a whole row set; no loader in this class invokes it.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(RowSetsDetail item);
    }
}
