/*
 * Models one catalog item (a film, series, season or episode) that Gson builds from API JSON, and
 * wraps the REST calls tied to that item: details, episodes, seasons, sources, similar items,
 * purchase options, stream and per-user metadata. Every call goes through DataSource.call with a
 * path array. A parse failure is passed to the loader as code -1 carrying the exception message.
 * Static state holds the selected item, a cache of loaded items keyed by id string, and the
 * callbacks waiting on a load already in flight. Metadata decides how playback starts: purchase
 * check, age check, then the next episode, a live channel schedule or a library. The class also
 * fills a detail panel with title, subtitle, genres, ratings and description, and builds sized
 * image URLs.
 */
package ag.a24h.api.models.contents;

import ag.a24h.R;
import ag.a24h._leanback.activities.system.GenreAdapter;
import ag.a24h._leanback.activities.system.RatingAdapter;
import ag.a24h._leanback.models.IconMenu;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.People;
import ag.a24h.api.models.StreamError;
import ag.a24h.api.models.Trailers;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.Background;
import ag.a24h.api.models.system.Image;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.platform.Resources;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.api.v3.tools.ContentManger;
import ag.a24h.tools.Constants;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fields declared in the superclass (name, cover, shortDescription, age, motionRating, id_2) are
 * read and written throughout, and id_2 is the path segment for most per-item requests.
 */
public class Content extends ScheduleContentContent implements Cloneable {
    private static final String TAG = Content.class.getSimpleName();

    /**
     * Compared with the literal "season" by loadSeasons, and mapped to a display name by
     * getContentType.
     */
    @SerializedName("content_type")
    public String content_type;
    /**
     * When non-empty, getParentId returns it directly; top() keeps climbing while a loaded item's
     * value is non-null.
     */
    @SerializedName("parent_id")
    public String parent_id;
    @SerializedName("year")
    public String year;
    @SerializedName("original")
    public String original;
    @SerializedName("sport")
    public String sport;
    @SerializedName("duration")
    public long duration;
    @SerializedName("resume")
    public long resume;
    /**
     * loadEpisodes drops episodes that have this flag set, so announced but unreleased entries
     * never reach the episode cache.
     */
    @SerializedName("is_announcement")
    public boolean isAnnouncement;
    @SerializedName("description")
    public String description;
    @SerializedName("subtitle")
    public String subtitle;
    /**
     * loadSeasons keys the season map by this number and the episode lists by the loaded season's
     * value.
     */
    @SerializedName("season")
    public int season;
    /**
     * Orders episodes inside a season in loadSeasons; two episodes with the same number collapse
     * to the one seen last.
     */
    @SerializedName("series")
    public int series;
    /**
     * Sent as the library_id query argument by the purchase, packet and metadata calls only when
     * non-zero; loadEpisodes always sends it. Together with the id, it also keys the episode cache
     * in ContentManger.
     */
    @SerializedName("library_id")
    public long library_id;
    /**
     * Child items; loadSeasons treats the entries of a series as seasons and the entries of each
     * loaded season as its episodes.
     */
    @SerializedName("contents")
    public Content[] contents;
    /**
     * Source list for every getImage variant; the first element is the common fallback when no
     * attribute matches.
     */
    @SerializedName("images")
    public Image[] img;
    @SerializedName("background")
    public Background background;
    @SerializedName("videos")
    public Video[] videos;
    @SerializedName("persons")
    public People[] persons;
    @SerializedName("genres")
    public ContentGenre[] genres;
    @SerializedName("ratings")
    public Rating[] ratings;
    @SerializedName("countries")
    public ContentCountries[] countries;
    @SerializedName("trailers")
    public Trailers[] trailers;
    @SerializedName("histories")
    public History[] histories;
    /**
     * Overwritten by getHistorySecond, which refreshes it from histories and from ContentManger
     * before reading seconds.
     */
    @SerializedName("history")
    public History history;
    @SerializedName("catchups")
    public CatchUp[] catchUps;
    @SerializedName("libraries")
    public Library[] libraries;

    /**
     * Row this item was shown in, kept for callers through setRow and getRow; no other method here
     * reads it.
     */
    private RowSetsDetail.Row row;
    @Override
    public Content clone() throws CloneNotSupportedException {
        return (Content) super.clone();
    }

    /**
     * Stores the id as text in id_2, produced by toUnsignedString, so the path segments of later
     * requests are built from it.
     */
    public Content(long id_) {
        super();
        id_2 = toUnsignedString(id_);
    }
    /**
     * Single process-wide selected item; one() serves a matching id from it without a request, and
     * getNext compares against it.
     */
    protected static Content current;
    @SerializedName("top_parent")
    protected Content parent;
    protected PlaybackObjectType showType= PlaybackObjectType.live;
    /**
     * Static and shared by all instances; keyed by the exact id string passed to one(), and
     * trimmed when it grows past 100 entries.
     */
    private static HashMap<String,Content> cache = new HashMap<>();
    /**
     * Lazily filled by sources(); once non-null, later calls answer from it without a request.
     */
    protected Sources sources;

    /**
     * List that getNext walks on the parent item to find the entry after the selected one.
     */
    public Content[] episodes;
    public boolean empty = false;
    /**
     * Role to people map filled by getPersonTypes and flattened by getPerson; as a TreeMap it
     * yields roles in sorted string order.
     */
    protected TreeMap<String, ArrayList<People>> peoples = new TreeMap<>();
    /**
     * Result of the first successful similar() call, reused by later calls.
     */
    protected Content[] similar;

    /**
     * Builds a light item carrying only the id, name, cover and the short description, which is
     * stored in description. All other fields keep their defaults.
     */
    public static Content fromScheduleContentContent(ScheduleContentContent contentContent) {
        Content p = new Content(contentContent.getId());
        p.name = contentContent.name;
        p.description = contentContent.shortDescription;
        p.cover = contentContent.cover;
        return p;
    }

    public PlaybackObjectType getShowType() {
        return showType;
    }
    public void setShowType(PlaybackObjectType type) {
        showType = type;
    }
    /**
     * Walks parent.episodes while remembering the previous element, and returns the element right
     * after the one whose id equals the static current item's id, not this item's id. Example:
     * episodes [A, B, C] with B current; on reaching C the remembered element is B, so C is
     * returned. Returns null when there is no parent, or when the current item is last or absent.
     */
    public Content getNext() {
        Content current = Content.getCurrent();
        if (parent!=null) {
            Content seasonNext = null;
            for (Content season: parent.episodes) {
                if (seasonNext!=null && seasonNext.getId()== current.getId()) return season;
                seasonNext = season;
            }
        }
        return null;
    }
    public RowSetsDetail.Row getRow() {return row;}
    public void setRow(RowSetsDetail.Row row) {this.row = row;}
    /**
     * Precedence: the first entry of histories replaces history, then a non-null history from
     * ContentManger replaces that. The method returns its seconds, or 0 when neither source had
     * one. The chosen history stays stored in this.history.
     */
    public long getHistorySecond() {
        if (histories!=null && histories.length>0) {
            history = histories[0];
        }
        History history = ContentManger.getHistory(getId());
        if (history!=null) {
            this.history = history;}
        return this.history!=null? this.history.seconds : 0;
    }

    public static void setCurrent(Content content) {
        current = content;
        if (current!=null) {
            Log.i(TAG, "setCurrent:" + content.name);
        }
        else
            Log.i(TAG, "setCurrent:null");
    }
    /**
     * Unlike fromScheduleContentContent, this overload keeps the text in shortDescription, and it
     * installs the new item as current without logging.
     */
    public static void setCurrent(ScheduleContentContent contentContent) {
        current = new Content(contentContent.getId());
        current.name = contentContent.name;
        current.shortDescription = contentContent.shortDescription;
        current.cover = contentContent.cover;
    }
    public static Content getCurrent() {
        return current;
    }
    /**
     * Returns 0 when nothing is selected, so callers can compare ids without a null check.
     */
    public static long getCurrentId() {
        return current==null?0: current.getId();
    }
    public static boolean isCurrent(long id) {
        return current!=null?current.getId()==id: false;
    }
    /**
     * Two-step purchase lookup: first fetches the short id list, then maps it through the Billing
     * singleton into pay products. With a null loader the request is still sent and the result
     * dropped.
     */
    public void purchasePacket(final PayProduct.Loader loader) {
        purchasePacketShort(new Billing.IdsShort.Loader() {
            @Override
            public void onLoad(Billing.IdsShort[] shorts) {
                if (loader!=null)
                loader.onLoad(Billing.getInstance().getPayProduct(shorts));
            }

            @Override
            public void onError(int code, Message error) {
                if (loader!=null) loader.onError(code, error);
            }
        });
    }

    public  int getAge() {
        return age;
    }

    /**
     * Items under 18 always pass. For 18 and above, the result is the negation of
     * ParentalSettings.checkAgeAccessCinema(). Example: age 16 returns true without reading the
     * settings, while age 18 depends entirely on that check.
     */
    public boolean ageAccess() {
        boolean ret = getAge()<18;
        if (!ret) ret = !ParentalSettings.checkAgeAccessCinema();
        return ret;
    }

    /**
     * GET contents/{id_2}/purchasepacket_short, adding library_id only when non-zero. JSON is
     * parsed as an array of Billing.IdsShort; a null loader is tolerated on every path.
     */
    public void purchasePacketShort(Billing.IdsShort.Loader idsLoader) {
        HashMap<String, String> args = new HashMap<>();
        if (library_id!=0) args.put("library_id", String.valueOf(library_id));
        DataSource.call(new String[]{"contents", id_2, "purchasepacket_short"}, new ResponseObject.LoaderAll() {
                            @Override
                            public void onLoad(String response) {
                                try {
                                    Billing.IdsShort[] result = new Gson().fromJson(response, Billing.IdsShort[].class);
                                    if (idsLoader != null)
                                        idsLoader.onLoad(result);
                                } catch (JsonSyntaxException | IllegalStateException e) {
                                    if (idsLoader != null)
                                        idsLoader.onError(-1, new Message(new Message.Error(e.getMessage())));
                                }
                            }

                            @Override
                            public void onError(int code, Message error) {
                                if (idsLoader != null) idsLoader.onError(code, error);
                            }
                        },
                args
        );
    }

    /**
     * GET contents/{id_2}/purchases parsed into a Purchase array. The success path and the error
     * path call the loader directly, so a non-null loader is required.
     */
    public void purchases(Purchase.Loader loader) {
        HashMap<String, String> args = new HashMap<>();
        if (library_id!=0) args.put("library_id", String.valueOf(library_id));
        DataSource.call(
                new String[]{"contents", id_2, "purchases"}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String response) {
                        try {
                            Purchase[] purchases = new Gson().fromJson(response, Purchase[].class);
                            loader.onLoad(purchases);
                        } catch (JsonSyntaxException|IllegalStateException e) {
                            if (loader!=null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        loader.onError(code, error);
                    }
                }, args );
    }

    /**
     * GET contents/{id_2}/quick_sales_packets parsed into QuickPackets; as in purchases, the
     * loader must be non-null.
     */
    public void packets(PayProduct.Loader loader) {
        HashMap<String, String> args = new HashMap<>();
        if (library_id!=0) args.put("library_id", String.valueOf(library_id));
        DataSource.call(
            new String[]{"contents", id_2, "quick_sales_packets"},new ResponseObject.LoaderAll(){
                @Override
                public void onLoad(String response) {
                    try {
                        QuickPackets[] packets = new Gson().fromJson(response, QuickPackets[].class);
                        loader.onLoad(packets);
                    } catch (JsonSyntaxException|IllegalStateException e) {
                        if (loader!=null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message error) {
                    loader.onError(code, error);
                }
            }, args);
    }

    public void setParent(Content content) {
        parent = content;
    }
    public Content getParent() {
        return parent;
    }
    /**
     * Resolution order: an explicit non-empty parent_id, then the parent's id string, then this
     * item's own id. Example: parent_id "" and no parent gives the item's own id.
     */
    public String getParentId() {
        if (parent_id!=null && !parent_id.isEmpty()) return parent_id;
        return parent==null? getStringId() : parent.getStringId();
    }

    /**
     * Falls back to the raw content_type when Resources has no display name for it, meaning it
     * returns an empty string.
     */
    public String getContentType() {
        String type = Resources.getContentName(content_type);
        return  type.isEmpty()? content_type: type;
    }

    /**
     * Prefers background.tv, then an image whose ar equals "16:9", then the first image, and
     * returns "" when there are no images.
     */
    public String getBackground() {
        if (background!=null && background.tv!=null)
            return background.tv;
        return getImageAr("16:9");
    }

    public String getBackground(int width, int height) {
        String url = getBackground();
        if (url!=null) {
            url += String.format("?w=%d&h=%d&crop=true", GlobalVar.scaleVal(width), GlobalVar.scaleVal(height));
            if (WinTools.getContext().getResources().getBoolean(R.bool.use_webp))
                url += "&format=webp";
            if (WinTools.getContext().getResources().getBoolean(R.bool.use_https))
                url = url.replace("http://", "https://");
        }
        return url;
    }

    /**
     * Prefers cover.src2x3, then an image whose ar equals "2x3", then the first image, else "".
     */
    public String getCover2x3() {
        String src = cover!=null && cover.src2x3!=null ? cover.src2x3: "";
        if (src.isEmpty())
            src = getImageAr("2x3");
        return src;
    }
    /**
     * Leaves an empty source empty with no query string. The content_crop flag picks crop=true or
     * resize=true; the https swap runs before webp is appended.
     */
    public String getCover2x3(int width, int height) {
        String src = getCover2x3();
        if (!src.isEmpty()) {
            width = GlobalVar.scaleVal(width);
            height = GlobalVar.scaleVal(height);
            if (WinTools.getContext().getResources().getBoolean(R.bool.content_crop))
                src += String.format("?w=%d&h=%d&crop=true", width, height);
            else
                src += String.format("?w=%d&h=%d&resize=true", width, height);

            if (WinTools.getContext().getResources().getBoolean(R.bool.use_https))
                src = src.replace("http://", "https://");
            if (WinTools.getContext().getResources().getBoolean(R.bool.use_webp))
                    src += "&format=webp";
        }

        return src;
    }

    /**
     * Prefers cover.src16x9, then an image whose ar equals "16x9", then the first image, else "".
     */
    public String getCover16x9() {
        String src = cover!=null && cover.src16x9!=null ? cover.src16x9 : "";
        if (src.isEmpty())
            src = getImageAr("16x9");
        return src;
    }

    /**
     * Sized variant of getCover16x9 that always crops; webp and https follow the same resource
     * flags as the other URL builders.
     */
    public String getCover16x9(int width, int height) {
        String src = getCover16x9();
        if (!src.isEmpty()) {
            width = GlobalVar.scaleVal(width);
            height = GlobalVar.scaleVal(height);
            src += "?w=" + width + "&h=" + height + "&crop=true";
            if (WinTools.getContext().getResources().getBoolean(R.bool.use_webp))
                src += "&format=webp";
            if (WinTools.getContext().getResources().getBoolean(R.bool.use_https))
                src = src.replace("http://", "https://");
        }
        return src;
    }

    public boolean haveTrailers() {
        return trailers!=null && trailers.length != 0;
    }

    public boolean hasEpisodes() {
        return contents!=null && contents.length > 0;
    }
    public boolean hasPersons(){
        return persons!=null && persons.length > 0;
    }

    /**
     * Flattens per-season episode lists in ascending season key order, looking each list up by the
     * season number of the stored season item. Example: seasons {1: S1, 2: S2} with lists {1: [e1,
     * e2], 2: [e3]} gives [e1, e2, e3]. A null seasons map gives an empty array.
     */
    protected static Content[] episodes(TreeMap<Integer, Content> seasons, TreeMap<Integer, ArrayList<Content>> episodesAll) {
        ArrayList<Content> episodesOut = new ArrayList<Content>();
        if (seasons!=null) {
            for (Map.Entry<Integer, Content> entry : seasons.entrySet()) {
                if (episodesAll.get(entry.getValue().season) != null) {
                    ArrayList<Content> episodes = episodesAll.get(entry.getValue().season);
                    if (episodes!=null) episodesOut.addAll(episodes);
                }
            }
        }
        Log.i(TAG, "episodes: " + episodesOut.size());
        return episodesOut.toArray(new Content[0]);
    }
    /**
     * Callbacks queued by one() for an id whose request is already in flight; the entry is removed
     * once that request answers.
     */
    protected static HashMap<String, ArrayList<Content.LoaderOne>> loaders = new HashMap<String, ArrayList<Content.LoaderOne>>();
    /**
     * List callback used by similar().
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Content[] contents);
    }

    public interface LoaderEpisodesContents extends ResponseObject.LoaderResult {
        void onLoad(Content[] contents);
    }

    /**
     * Single-item callback used by one(), load() and top().
     */
    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Content content);
    }

    public interface LoaderScheduleContent extends ResponseObject.LoaderResult {
        void onLoad(Content content, ScheduleContent schedule);
    }

    /**
     * The first call requests contents/{id_2}/similar and stores the parsed ContentVertical array,
     * which the language allows as a Content array, only after loader.onLoad returns. Later calls
     * answer synchronously from the stored array and return null instead of a client.
     */
    public DataSource.dataClient similar(Loader loader) {
        if (similar==null)
        return DataSource.call(
                new String[]{"contents", id_2, "similar"}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String response) {
                        try {
                            RowSetsDetail.Row.ContentVertical[] result = new Gson().fromJson(response, RowSetsDetail.Row.ContentVertical[].class);
                            loader.onLoad(result);
                            similar = result;
                        } catch (JsonSyntaxException|IllegalStateException e) {
                            if (loader!=null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        loader.onError(code, error);
                    }
                }, null );
        else {
            if (loader!=null) loader.onLoad(similar);
        }
        return null;
    }

    public boolean sourcesIsEmpty(){
        return sources==null || sources.isEmpty();
    }
    /**
     * The first call fetches contents/{id_2}/sources and keeps the parsed object; later calls
     * return it synchronously. IllegalArgumentException is caught along with the Gson errors, so a
     * failure in the catch-up filtering is also reported as code -1.
     */
    public void sources(final Sources.Loader loader) {
        if (sources==null)
            DataSource.call(
                    new String[]{"contents", id_2, "sources"}, new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String response) {
                            try {
                                Gson gson = new Gson();
                                sources = gson.fromJson(response, Sources.class);
                                // keep only catch-ups whose channel is known
                                ArrayList<CatchUp> al = new ArrayList<>();
                                if (sources.catchUps!=null)
                                for (CatchUp catchUp: sources.catchUps) {
                                    // The back-reference is set on every catch-up before
                                    // filtering, so even the dropped ones point at this item.
                                    catchUp.content = Content.this;

                                    if (ChannelList.get(catchUp.channel_id)!=null) {
                                        al.add(catchUp);
                                    }
                                }
                                sources.catchUps = al.toArray(new CatchUp[0]);
                                // Tags the sources with this item's id string so consumers can
                                // tell which item they belong to.
                                sources.setId(getStringId());
                                loader.onLoad(sources);
                            } catch (JsonSyntaxException | IllegalStateException | IllegalArgumentException e) {
                                if (loader != null)
                                    loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }

                        @Override
                        public void onError(int code, Message error) {
                            loader.onError(code, error);
                        }
                    }, null);
        else
            if (loader!=null) loader.onLoad(sources);
    }

    /**
     * Returns null when ContentManger has no episodes cached for this id and library_id;
     * getEpisodes below returns an empty array instead.
     */
    public Content[] getEpisodesNull() {
        return ContentManger.getEpisodes( getId(), library_id);
    }
    public Content[] getEpisodes() {
        Content[] episodes = ContentManger.getEpisodes( getId(), library_id);
        return episodes!=null? episodes: new Content[0];
    }
    /**
     * Checks the ContentManger cache first; on a hit the loader is called synchronously and null
     * is returned. Otherwise it requests contents/{id_2}/episodes, always sending library_id even
     * when it is 0. The filtered result is cached under the same id and library pair. A JSON null
     * body passes null to both the cache and the loader.
     */
    public DataSource.dataClient loadEpisodes(LoaderEpisodesContents loader) {
        Content[] episodes = ContentManger.getEpisodes( getId(), library_id);

        HashMap<String, String> args = new HashMap<>();
        args.put("library_id", String.valueOf(library_id));
        if (episodes==null)
        return DataSource.call(
                new String[]{"contents", id_2, "episodes"}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String response) {
                        try {
                            Content[] result = new Gson().fromJson(response, Content[].class);
                            if (result!=null) {
                                ArrayList<Content> episodes = new ArrayList<>();
                                for (Content c : result) {
                                    // Episodes inherit the series age, so ageAccess on an episode
                                    // applies the series' rating.
                                    c.age = age;
                                    c.setParent(Content.this);
                                    if (!c.isAnnouncement) episodes.add(c);
                                }
                                // The array is rebuilt only when announcements were dropped;
                                // otherwise the parsed array is kept as is.
                                if (episodes.size() < result.length) result = episodes.toArray(new Content[0]);
                            }
                            ContentManger.putEpisodes( Content.this.getId(), result, library_id);
                            loader.onLoad(result);

                        } catch (JsonSyntaxException|IllegalStateException|IllegalArgumentException e) {
                            if (loader!=null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        loader.onError(code, error);
                    }
                }, args );
        else
            loader.onLoad(episodes);
        return null;
    }

    /**
     * Loads every "season" entry in contents and calls the loader once, after all entries have
     * been counted. A null contents does nothing and the loader is never called. The completion
     * check runs only inside season callbacks, so onLoad is reached only when at least one entry
     * is a season.
     */
    public void loadSeasons(final LoaderSeasonsContents loader) {
        if (contents!=null) {
            final TreeMap<Integer, Content> seasons = new TreeMap<>();
            final TreeMap<Integer, ArrayList<Content>> episodes = new TreeMap<>();

            // A single-element array lets the anonymous callbacks share and increment one counter.
            // Non-season entries are counted at once so the total can still reach contents.length.
            final int[] loadCount = {0};
            for (final Content season : contents) {
                // The season is linked to this series before its load, so the loaded data can
                // resolve upward.
                season.parent = this;
                if (season.content_type != null && season.content_type.equals("season"))
                    season.load(new Content.LoaderOne() {
                        @Override
                        public void onLoad(Content content) {
                            // A TreeMap keyed by series number orders the episodes inside a
                            // season. Example: series 3, 1, 2 come out as 1, 2, 3, and a repeated
                            // number keeps the later episode.
                            TreeMap<Integer, Content> mapE = new TreeMap<>();
                            ArrayList<Content> listE = new ArrayList<>();
                            for (Content contentE : content.contents) {
                                mapE.put(contentE.series, contentE);
                            }
                            // Episodes get this series as parent, not the season they were loaded
                            // through.
                            for (Map.Entry entry : mapE.entrySet()) {
                                ((Content) entry.getValue()).parent = Content.this;
                                listE.add((Content) entry.getValue());
                            }
                            Log.i(TAG, "season: " + content.season + " episode: " + listE.size());
                            episodes.put(content.season, listE);

                            Log.i(TAG, "season: " + content.season + " episode: " + content.contents.length);
                            // The season map is keyed by the listing entry's season number, while
                            // the episode map uses the loaded item's number; episodes() then looks
                            // lists up by the loaded item's number.
                            seasons.put(season.season, content);

                            loadCount[0]++;
                            // onLoad fires from whichever season load, successful or failed,
                            // brings the count to contents.length.
                            if (loadCount[0] == contents.length && loader != null) {
                                // Content.episodes flattens the collected lists in season order to
                                // build the second argument.
                                loader.onLoad(seasons, Content.episodes(seasons, episodes));
                            }
                        }
                        // A failed season still advances the counter, so the loader fires with
                        // that season simply absent from both maps.
                        @Override
                        public void onError(int code, Message error) {
                            loadCount[0]++;
                            if (loadCount[0] == contents.length && loader != null) {
                                loader.onLoad(seasons, Content.episodes(seasons, episodes));
                            }
                        }
                    });
                else {
                    loadCount[0]++;
                }
            }
        }
    }

    public interface LoaderSeasonsContents extends ResponseObject.LoaderResult {
        void onLoad(TreeMap<Integer, Content> seasons, Content[] episodes);
    }

    /**
     * Groups persons by role. It makes one IconMenu per distinct non-null role, in order of first
     * appearance, numbered from 1 and carrying that role's first person. Example: [A director, B
     * actor, C director] gives menus (1, director, A) and (2, actor, B), and peoples becomes
     * {actor: [B], director: [A, C]}. Each call resets the per-role lists, so repeated calls do
     * not duplicate entries.
     */
    public IconMenu[] getPersonTypes(){
        if (peoples==null)
            peoples = new TreeMap<>();
        ArrayList<IconMenu> persons = new ArrayList<>();
        TreeMap<String, People> personMap = new TreeMap<>();
        int index = 1;
        for (People person: this.persons) {
            if (person.role!=null) {
                if (personMap.get(person.role) == null) {
                    personMap.put(person.role, person);
                    peoples.put(person.role, new ArrayList<People>());
                    persons.add(new IconMenu(index++, person.role, person));
                }
                ArrayList<People> people = peoples.get(person.role);
                if (people!=null) people.add(person);
            }
        }

        return persons.toArray(new IconMenu[0]);
    }

    public Uri getDeepLink(String from) {
        return getDeepLink(from, null, 0);
    }

    public Uri getDeepLink(String from, Library library, long seriesId) {
        String url ="content://" + WinTools.getContext().getPackageName() + "/content/"+ getStringId();
        if (library!=null) {
            url += "/library/"+library.id;
            if (seriesId!=0)
            url += "/"+seriesId;
        }
        if (from!=null) url +="?source=" + from;
        Log.i(TAG, "deepLink: " + url);
        return Uri.parse(url);
    }



    /**
     * Flattens peoples in role order, logging each person; it is empty until getPersonTypes has
     * run.
     */
    public People[] getPerson(){
        ArrayList<People> list = new ArrayList<>();
        for(Map.Entry<String, ArrayList<People>> entry: peoples.entrySet()) {
            for (People people: entry.getValue()) {
                Log.i(TAG, "name:" + people.name + " id: " + people.id+ " role: " + people.role);
                list.add(people);
            }
        }
        return list.toArray(new People[0]);
    }

    /**
     * getId turns the string id into a small number in order of first sight, using a static map
     * shared by every country object. Example: "a" first gives 0, then "b" gives 1, and "a" again
     * gives 0. The numbers depend on call order within the process.
     */
    public static class ContentCountries extends DataObject {
        @SerializedName("name")
        public String name;
        @SerializedName("id")
        public String id;


        private static final HashMap<String, Integer> idMap = new HashMap<>();
        public long getId() {
            if (idMap.get(id)==null)
                idMap.put(id, idMap.size());
            Integer r = idMap.get(id);
            return r==null?0:r;
        }
    };

    /**
     * Same first-sight numbering as ContentCountries, with a separate static map, so genre and
     * country numbers overlap freely.
     */
    public static class ContentGenre extends DataObject {
        @SerializedName("name")
        public String name;
        @SerializedName("id")
        public String id;

        private static final HashMap<String, Integer> idMap = new HashMap<>();
        public long getId() {
            if (idMap.get(id)==null)
                idMap.put(id, idMap.size());
            Integer r = idMap.get(id);
            return r==null?0:r;
        }
    };

    public String getImage() {
        if (img==null || img.length==0) return "";
        return img[0].src;
    }

    /**
     * Returns the first image whose type matches, else the first image, else "" when there are no
     * images.
     */
    public String getImage(String type){
        if (img==null || img.length==0) return "";
        for (Image image: img) {
            if (image.type!=null && image.type.equals(type)) return image.src;
        }
        return img[0].src;
    }
    /**
     * Returns the first image whose aspect string matches exactly, else the first image, else "".
     */
    public String getImageAr(String ar){
        if (img==null || img.length==0) return "";
        for (Image image: img) {
            if (image.ar!=null && image.ar.equals(ar)) return image.src;
        }
        return img[0].src;
    }

    /**
     * With no images, it defers wholly to the parent chain. Otherwise, an image typed "cover" wins
     * at once. Failing that, the first image with a matching ar is taken, then replaced by any
     * later one that also matches the type. Example: [{ar x, type poster}, {ar x, type backdrop}]
     * with type backdrop gives the backdrop. The parent is consulted next, and the first own image
     * is the last resort.
     */
    public String getImageArType(String ar, String type){
        if (img==null || img.length==0) {
            return parent!=null? parent.getImageArType(ar, type) : "";
        }
        String out = "";
        for (Image image: img) {
            if (image.type!=null && image.type.equals("cover")) {
                out = image.src;
                break;
            }
            if (image.ar!=null && image.ar.equals(ar)) {
                if (out.isEmpty()) out = image.src;
                if (image.type!=null && image.type.equals(type)) out = image.src;
            }
        }
        if (out.isEmpty() && parent!=null) out = parent.getImageArType(ar, type);
        return out.isEmpty()?img[0].src:out;
    }

    /**
     * Loads this item's full record through one(), including its cache and in-flight request
     * merging.
     */
    public DataSource.dataClient load(Content.LoaderOne loader) {
        return one(id_2, loader);
    }

    /**
     * Climbs the ancestor chain starting at idTop. Each loaded item becomes content's parent,
     * replacing the previous one, so content.parent ends as the topmost item. At the item with no
     * parent_id, it starts loading that item's episodes and then runs runnable. Any failed load
     * runs error instead.
     */
    public static DataSource.dataClient top(Content content, String idTop, Runnable runnable, Runnable error) {
        return one(idTop, new Content.LoaderOne(){
            @Override
            public void onLoad(Content content_top) {
                content.setParent(content_top);
                if (content_top.parent_id != null) {
                    top(content, content_top.parent_id, runnable, error);
                } else {
                    // The episode load is started only to fill the ContentManger cache; runnable
                    // runs right away without waiting for it.
                    content_top.loadEpisodes(new LoaderEpisodesContents() {
                        @Override
                        public void onLoad(Content[] contents) {
                        }

                        @Override
                        public void onError(int code, Message error) {

                        }
                    });
                    runnable.run();
                }
            }

            @Override
            public void onError(int code, Message message) {
                error.run();
            }
        });

    }

    /**
     * Resolution order: the static cache, then the current item when its numeric id matches, then
     * joining a request already in flight, then a new request to contents/{id}. The caller that
     * starts a request is called directly rather than queued. Its loader must be non-null, since
     * both response paths call it without a check.
     */
    public static DataSource.dataClient one(String id, LoaderOne loader) {

        final Content content_c = cache.get(id);
        if (null !=  content_c) {
            if (loader!=null)
                loader.onLoad(content_c);
            return null;
        }

        if (isCurrent(DataLongObject.getLong(id))) {
            if (loader!=null)
                loader.onLoad(getCurrent());
            return null;
        }

        // The first caller for an id stores an empty waiting list and proceeds to the request.
        // Later callers are appended and return null; they are served by that single response.
        ArrayList<LoaderOne> content_loaders = loaders.get(id);
        if (content_loaders==null) {
            loaders.put(id, new ArrayList<Content.LoaderOne>());
        } else {
            content_loaders.add(loader);
            return null;
        }

        return DataSource.call(new String[]{"contents", id},
        new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    Content content = new Gson().fromJson(response, Content.class);
                    // Entries are keyed by the id string exactly as passed, so different spellings
                    // of one id are cached separately.
                    cache.put(id, content);
                    // once the cache grows past 100 entries, drop the first few
                    if (cache.size() > 100) {
                        HashMap<String, Content> cache2 = new HashMap<>();
                        // j++ > 2 skips the first three entries in iteration order. Example: 101
                        // entries become 98. HashMap iteration order does not follow insertion, so
                        // the dropped entries are not necessarily the oldest.
                        int j = 0;
                        for (Map.Entry<String,Content> set: cache.entrySet()) {
                            if (j++>2) cache2.put(set.getKey(), set.getValue());
                        }
                        cache = cache2;
                    }
                    loader.onLoad(content);
                    // Waiters are notified after the first caller, and the list is removed so a
                    // later request for the same id starts fresh.
                    ArrayList<LoaderOne> loaders_r = loaders.get(id);
                    if (loaders_r!=null) {
                        for (LoaderOne l_r : loaders_r)
                            l_r.onLoad(content);
                        loaders.remove(id);
                    }

                } catch (JsonSyntaxException | IllegalStateException | ArrayIndexOutOfBoundsException e) {
                    if (loader!=null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    ArrayList<LoaderOne> loaders_r = loaders.get(id);
                    if (loaders_r!=null) {
                        for (LoaderOne l_r : loaders_r)
                            l_r.onError(-1, new Message(new Message.Error(e.getMessage())));
                        loaders.remove(id);
                    }
                }
            }

            // A transport error reaches the first caller and every queued waiter with the same
            // code and message.
            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
                ArrayList<LoaderOne> loaders_r = loaders.get(id);
                if (loaders_r!=null) {
                    for (LoaderOne l_r : loaders_r)
                        l_r.onError(code, error);
                    loaders.remove(id);
                }
            }
        }, null);
    }

    /**
     * Escapes '+' as %2B before turning spaces into '+'; reversing the order would re-escape the
     * pluses just added. Example: "c++ 11" becomes "c%2B%2B+11". The result count is fixed at 20.
     */
    public static DataSource.dataClient search(String find, SearchResult.Loader loader) {

        HashMap<String, String> args = new HashMap<>();
        args.put("text", find.replace("+","%2B").replace(" ", "+"));
        args.put("limit", String.valueOf(20));

        return DataSource.call(new String[] {"contents", "search"}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String response) {
                        try {
                            SearchResult searchResult = new Gson().fromJson(response, SearchResult.class);
                            if (loader != null)
                                loader.onLoad(searchResult);
                        } catch (IllegalStateException | JsonSyntaxException e) {
                            if (loader!=null)
                                loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        loader.onError(code, error);
                    }
                }, args);
    }

    /**
     * Requests contents/{id}/stream using getStringId rather than id_2, and parses it into a
     * Stream holding a schedule and a library.
     */
    public DataSource.dataClient stream(Stream.Loader loader) {
        return DataSource.call(new String[] {"contents", getStringId(), "stream"}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String response) {
                        try {
                            Stream stream = new Gson().fromJson(response, Stream.class);
                            if (loader != null)
                                loader.onLoad(stream);
                        } catch (IllegalStateException | JsonSyntaxException e) {
                            if (loader!=null)
                                loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        loader.onError(code, error);
                    }
                }, null);
    }

    public static class Stream extends DataObject {
        @SerializedName("schedule")
        public ScheduleContent schedule;
        @SerializedName("library")
        public Library library;

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(Stream stream);
        }

        /**
         * Chooses the play menu entry from the given metadata. When purchased with history on
         * nextToPlay, the label is "continue" on the channel, else on the library, overridden by a
         * season and episode continue label when both numbers are positive. Without that history,
         * the plain channel or library label is used. When not purchased, a buy label shows the
         * formatted minPrice. The result can be null when neither channel nor library resolves.
         */
        public IconMenu playButton(Metadata metadata) {
            IconMenu advancedIcon = null;
            if (metadata.isPurchased) {
                if (metadata.nextToPlay != null && metadata.nextToPlay.history != null) {
                    advancedIcon = channel(R.string.icon_menu_title_channel_continue);
                    if (advancedIcon == null) advancedIcon = library(R.string.icon_menu_title_library_continue);
                    if (metadata.nextToPlay != null &&
                            ((metadata.nextToPlay.season > 0 && metadata.nextToPlay.series > 0))) {
                        String name = WinTools.getContext().getString(
                                R.string.icon_menu_title_continue, metadata.nextToPlay.season, metadata.nextToPlay.series
                        );
                        advancedIcon = new IconMenu(IconMenu.MenuType.schedule.index(), name, R.drawable.menu_play_button);
                    }
                } else {
                    advancedIcon = channel(R.string.icon_menu_title_channel);
                    if (advancedIcon == null) advancedIcon = library(R.string.icon_menu_title_library);
                }
            } else {
                advancedIcon = new IconMenu(IconMenu.MenuType.schedule.index(),
                        WinTools.getContext().getString(R.string.icon_menu_title_buy, Constants.amount(metadata.minPrice)),
                        R.drawable.menu_play_button);
            }
            return advancedIcon;
        }

        /**
         * Returns null when there is no schedule, its channel id is 0, or ChannelList does not
         * know the channel.
         */
        public IconMenu channel(int id) {
            if (schedule==null) return null;
            if (schedule.channel_id==0) return null;
            ChannelList channel = ChannelList.get(schedule.channel_id);
            if (channel==null)  return null;
            return new IconMenu(IconMenu.MenuType.schedule.index(),
                    WinTools.getContext().getString(id, channel.name), R.drawable.menu_play_button);
        }

        public IconMenu library(int id) {
            if (library==null) return null;
            return new IconMenu(IconMenu.MenuType.library.index(),
                    WinTools.getContext().getString(id, library.title), R.drawable.menu_play_button);
        }
    }

    public static class SearchResult extends DataObject {
        @SerializedName("success")
        public boolean success;
        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(SearchResult searchResult);
        }
        @SerializedName("result")
        public Content[] result;
    }

    /**
     * Starts from the beginning, marked as started by the user.
     */
    public void startPlayBack(Start listener){
        startPlayBack(0, listener, true);
    }
    /**
     * Loads the metadata and then hands the decision to Metadata.startPlayBack. When the server
     * sent a streamUsing content, it is replaced by this object so library playback gets the fully
     * loaded item. A metadata error goes to the global error handler and startPlayback is not
     * called.
     */
    public void startPlayBack(final long secondsStart, final Start startPlayback,
                              boolean userStart){
        metadata(new Metadata.Loader() {
            @Override
            public void onLoad(Metadata data) {
                if (data.streamUsing!=null && data.streamUsing.content!=null) {
                    data.streamUsing.content = Content.this;
                }
                data.startPlayBack(secondsStart, startPlayback, Content.this, userStart);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 4);
            }
        });
    }

    public DataSource.dataClient metadata(Metadata.Loader loader) {
        return Metadata.load(getStringId(), library_id, loader);
    }

    /**
     * Per-user state for one item from users/self/content_metadata/{id}: purchase flag, price,
     * buttons, resume point and which stream (channel schedule or library) plays it.
     */
    public static class Metadata extends DataLongObject {
        @SerializedName("is_available")
        public boolean isAvailable;
        @SerializedName("user_license_info")
        public UserLicenseInfo userLicenseInfo;
        @SerializedName("buttons")
        public Button[] buttons;
        @SerializedName("favorite")
        public Favorite favorite;
        @SerializedName("is_continuation")
        public boolean isContinuation;
        @SerializedName("next_to_play")
        public NextToPlay nextToPlay;
        @SerializedName("min_price")
        public float minPrice;
        @SerializedName("stream_using")
        public StreamUsing   streamUsing;
        @SerializedName("is_purchased")
        public boolean isPurchased;
        @SerializedName("history")
        public History history;

        public static class UserLicenseInfo extends DataObject {
            @SerializedName("text")
            public String text;
            @SerializedName("color")
            public String color;
        }

        public boolean haveInfo() {
            return userLicenseInfo!=null && userLicenseInfo.text!=null && !userLicenseInfo.text.isEmpty();
        }

        /**
         * Treated as available when the server flag is set or at least one button exists.
         */
        public boolean isAvailable() {
            return isAvailable || (buttons!=null && buttons.length>0);
        }

        /**
         * Decision order: not purchased gives access, a failed age check gives age, then a
         * nextToPlay item, a channel schedule or a library. Each outcome is reported through
         * startPlayback. With a nextToPlay, it loads that item's metadata and content, checks the
         * episode's own age access, and recurses with the next item's metadata, so the chain can
         * repeat.
         */
        public void startPlayBack(final long secondsStart, final Start startPlayback, final Content content, final boolean userStart) {

            if (!isPurchased) {
                startPlayback.result(StartType.access);
            }
            else {
                // Set before the age check and before any asynchronous step, so it stays set even
                // when the result is age or error.
                WillPlay.set(true);
                if (content.ageAccess()) {
                    if (nextToPlay != null) {
                        Metadata.load(
                                nextToPlay.getStringId(),
                                content.library_id, new Metadata.Loader() {

                                    @Override
                                    public void onLoad(final Metadata next) {
                                        Content.one(nextToPlay.getStringId(), new LoaderOne() {
                                            @Override
                                            public void onLoad(Content content_episode) {
                                                if (content_episode.ageAccess()) {
                                                    content_episode.setParent(content);
                                                    // Resumes from the next item's own history when
                                                    // present, otherwise from the caller's offset.
                                                    long second = next.history != null ? next.history.seconds : secondsStart;
                                                    next.startPlayBack(second, startPlayback, content_episode, userStart);
                                                } 
                                                else {
                                                    startPlayback.result(StartType.age);
                                                }
                                            }

                                            @Override
                                            public void onError(int code, Message error) {
                                                GlobalVar.GlobalVars().error(error, 4);
                                                if (startPlayback != null)
                                                    startPlayback.result(StartType.error);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(int code, Message error) {
                                        GlobalVar.GlobalVars().error(error, 4);
                                        if (startPlayback != null)
                                            startPlayback.result(StartType.error);
                                    }
                                });
                    } else if (streamUsing != null) {
                        if (streamUsing.contentSchedule != null) {
                            final ChannelList channel = ChannelList.get(streamUsing.contentSchedule.channel_id);
                            if (channel != null) {
                                Log.i(TAG, "play channel::" + channel.name + " id: " + channel.getId());
                                // Start time: with a positive offset it is the program timestamp
                                // plus the offset. Otherwise realTimestamp is used when positive,
                                // and realTimestampOld overrides it when positive. Example:
                                // timestamp 1000 and offset 120 give 1120; offset 0 with
                                // realTimestamp 1010 and realTimestampOld 1005 gives 1005.
                                long start_time = streamUsing.contentSchedule.timestamp;
                                if (secondsStart > 0) {
                                    start_time = streamUsing.contentSchedule.timestamp + secondsStart;
                                }
                                else {
                                    if (streamUsing.contentSchedule.realTimestamp>0)
                                        start_time = streamUsing.contentSchedule.realTimestamp;
                                    if (streamUsing.contentSchedule.realTimestampOld>0)
                                        start_time = streamUsing.contentSchedule.realTimestampOld;
                                }
                                final long playTime = start_time;
                                Log.i(TAG, "play channel::" + channel.name + " id: " + channel.getId() + " start_time: " + start_time);
                                channel.startPlayBack(playTime, userStart, null, streamUsing.contentSchedule,
                                        new Start() {
                                            @Override
                                            public void result(StartType type) {
                                                // Only on ok does it look up the channel's schedule
                                                // at the program timestamp, make it the global
                                                // current schedule with live playback type, and fire
                                                // the start_play_live action. Every result type is
                                                // still forwarded to startPlayback.
                                                if (type == StartType.ok) {
                                                    channel.currentSchedule(streamUsing.contentSchedule.timestamp,
                                                            new ScheduleContent.LoaderOne() {
                                                                @Override
                                                                public void onError(int code, Message error) {
                                                                    GlobalVar.GlobalVars().error(error, 4);
                                                                }

                                                                @Override
                                                                public void onLoad(ScheduleContent content) {
                                                                    Log.i(TAG, "currentSchedule:" +
                                                                            (content.content==null ? "" : content.content.name) +
                                                                            ":" +
                                                                            (content.contentEpisode==null? "" : content.contentEpisode.subtitle)
                                                                    );
                                                                    ScheduleContent.setScheduleContentCurrent(content);
                                                                    PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                                                                }
                                                            });
                                                    GlobalVar.GlobalVars().action("start_play_live", 0);
                                                }
                                                if (startPlayback != null) startPlayback.result(type);
                                            }
                                        });
                            } else {
                                startPlayback.result(StartType.error);
                            }
                        } else {
                            if (streamUsing.libraryId != 0) {
                                Library library = Library.getLibrary(streamUsing.libraryId);
                                if (library != null) {
                                    // Prefers the stream's content, which Content.startPlayBack
                                    // may have swapped for the loaded item, over the content
                                    // passed in.
                                    Content playC = streamUsing.content == null ? content : streamUsing.content;
                                    library.startPlayBack(playC, userStart, secondsStart, startPlayback);
                                } else {
                                    // The library message is stored before reporting the error, so
                                    // the error screen can show why playback failed.
                                    StreamError.setLastErrorMessage(WinTools.getString(R.string.error_playback_library));
                                    if (startPlayback != null)
                                        startPlayback.result(StartType.error);
                                }
                            } else {
                                if (startPlayback != null) startPlayback.result(StartType.error);
                            }
                        }
                    } else {
                        startPlayback.result(StartType.error);
                    }
                } else {
                    startPlayback.result(StartType.age);
                }
            }
        }

        /**
         * When purchased, a nextToPlay with a non-zero season or series gets a season/episode
         * label, in continue form when isContinuation is set. Example: season 2, series 5 gives
         * the combined label; season 2, series 0 gives the season-only label. Without such a
         * nextToPlay, a channel label is tried, then a library label. When not purchased, minPrice
         * 0 gives the unknown-price buy label and any other price the formatted buy label, both
         * under the pay menu type.
         */
        public IconMenu playButton() {
            IconMenu advancedIcon = null;
            if (isPurchased) {
                if (nextToPlay != null && (nextToPlay.season != 0 || nextToPlay.series != 0)) {
                    if (isContinuation) {
                        if (nextToPlay.season > 0 && nextToPlay.series > 0) {
                            advancedIcon = new IconMenu(IconMenu.MenuType.schedule.index(),
                                    WinTools.getContext().getString(R.string.icon_menu_title_continue, nextToPlay.season, nextToPlay.series),
                                    R.drawable.menu_play_button);
                        } else {
                            // When both checks pass the series label would win, but that case is
                            // handled above, so at most one of these applies.
                            if (nextToPlay.season > 0)
                                advancedIcon = new IconMenu(IconMenu.MenuType.schedule.index(),
                                        WinTools.getContext().getString(R.string.icon_menu_title_season_continue, nextToPlay.season),
                                        R.drawable.menu_play_button);
                            if (nextToPlay.series > 0)
                                advancedIcon = new IconMenu(IconMenu.MenuType.schedule.index(),
                                        WinTools.getContext().getString(R.string.icon_menu_title_episode_continue, nextToPlay.series),
                                        R.drawable.menu_play_button);
                        }
                    } else if (nextToPlay.season > 0 && nextToPlay.series > 0) {
                        advancedIcon = new IconMenu(IconMenu.MenuType.schedule.index(),
                                WinTools.getContext().getString(R.string.icon_menu_title, nextToPlay.season, nextToPlay.series),
                                R.drawable.menu_play_button);
                    } else {
                        if (nextToPlay.season > 0)
                            advancedIcon = new IconMenu(IconMenu.MenuType.schedule.index(),
                                    WinTools.getContext().getString(R.string.icon_menu_title_season, nextToPlay.season),
                                    R.drawable.menu_play_button);
                        if (nextToPlay.series > 0)
                            advancedIcon = new IconMenu(IconMenu.MenuType.schedule.index(),
                                    WinTools.getContext().getString(R.string.icon_menu_title_episode, nextToPlay.series),
                                    R.drawable.menu_play_button);
                    }
                } else if (isContinuation) {
                    advancedIcon = channel(R.string.icon_menu_title_channel_continue);
                    if (advancedIcon == null) advancedIcon = library(R.string.icon_menu_title_library_continue);
                } else {
                    advancedIcon = channel(R.string.icon_menu_title_channel);
                    if (advancedIcon == null) advancedIcon = library(R.string.icon_menu_title_library);
                }
            } else if (minPrice == 0) {
                advancedIcon = new IconMenu(IconMenu.MenuType.pay.index(),
                        WinTools.getContext().getString(R.string.icon_menu_title_buy_unk), R.drawable.menu_play_button);
            } else {
                advancedIcon = new IconMenu(IconMenu.MenuType.pay.index(),
                        WinTools.getContext().getString(R.string.icon_menu_title_buy, Constants.amount(minPrice)),
                        R.drawable.menu_play_button);
            }
            return advancedIcon;
        }

        /**
         * Same lookup as Stream.channel, but through streamUsing.contentSchedule, with null
         * returned at each missing step.
         */
        public IconMenu channel(int id) {
            if (streamUsing==null) return null;
            if (streamUsing.contentSchedule==null) return null;
            if (streamUsing.contentSchedule.channel_id==0) return null;
            ChannelList channel = ChannelList.get(streamUsing.contentSchedule.channel_id);
            if (channel==null) return null;
            return new IconMenu(IconMenu.MenuType.schedule.index(),
                    WinTools.getContext().getString(id, channel.name), R.drawable.menu_play_button);
        }

        /**
         * Returns null when streamUsing is absent, its library id is 0, or Library has no such
         * library.
         */
        public IconMenu library(int id) {
            if (streamUsing==null) return null;
            if (streamUsing.libraryId==0) return null;
            Library library = Library.getLibrary(streamUsing.libraryId);
            if (library==null) return null;
            return new IconMenu(IconMenu.MenuType.library.index(),
                    WinTools.getContext().getString(id, library.title), R.drawable.menu_play_button);
        }

        /**
         * Describes how the item plays: startPlayBack tries contentSchedule first and uses
         * libraryId only when there is no schedule.
         */
        public static class StreamUsing extends DataLongObject {
            @SerializedName("content_schedule")

            public ScheduleContent contentSchedule;
            @SerializedName("library_id")
            public long libraryId;
            @SerializedName("content")
            public Content content;
        }

        public static class Button extends DataObject {
            @SerializedName("caption")
            public String caption;
            @SerializedName("icon")
            public String icon;
            @SerializedName("show_options")
            public boolean showOptions;
            @SerializedName("play_after")
            public Boolean playAfter;
            /**
             * A missing play_after value counts as true; the Boolean wrapper keeps absent apart
             * from an explicit false.
             */
            public boolean isPlayAfter() {
                return playAfter==null || playAfter;
            }

            @SerializedName("button_type")
            public String buttonType;
            @SerializedName("button_data")
            public HashMap<String, Object> buttonData;
        }

        /**
         * Its id is used as the content id when loading the next item's metadata and record.
         */
        public static class NextToPlay extends DataLongObject {
            @SerializedName("season")
            public int season;
            @SerializedName("series")
            public int series;
            @SerializedName("history")
            public History history;

        }
        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(Metadata metadata);
        }

        /**
         * Adds library_id only when non-zero. A null loader is tolerated on the success path, but
         * onError calls it directly.
         */
        public static DataSource.dataClient load(String id, long library_id, final Metadata.Loader loader) {
            HashMap<String, String> args = new HashMap<>();
            if (library_id!=0) args.put("library_id", String.valueOf(library_id));
            return DataSource.call(new String[] {"users", "self", "content_metadata", id},
                    new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String response) {
                            try {
                                Metadata metadata = new Gson().fromJson(response, Metadata.class);
                                if (loader!=null) loader.onLoad(metadata);
                            } catch (IllegalStateException|JsonSyntaxException e) {
                                if (loader!=null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }

                        @Override
                        public void onError(int code, Message error) {
                            loader.onError(code, error);
                        }
                    }, args);
        }
    }

    /**
     * A non-empty motion rating text counts as an age mark; otherwise it falls back to age > 0.
     */
    public boolean getAgeExist() {
        return this.motionRating!=null && motionRating.text!=null && !motionRating.text.isEmpty()?true:age>0;
    }
    /**
     * Shows the motion rating text when present, else the age_title string formatted with the
     * numeric age.
     */
    public String getAgeView() {
        return this.motionRating!=null && motionRating.text!=null && !motionRating.text.isEmpty()?
                motionRating.text:
                WinTools.getContext().getResources().getString(R.string.age_title, String.valueOf(age));
    }

    /**
     * Shows full info with the default budget of 7 description lines in the large view.
     */
    public void showContent(LinearLayout info, ScheduleContent schedule) {
        showContent(info, schedule, true);
    }

    public void showContent(LinearLayout info, ScheduleContent schedule, boolean isFullInfo) {
        showContent(info, schedule, isFullInfo, 7, false);
    }

    /**
     * Empties the text views and the rating adapter, then hides the panel; it expects every one of
     * these views in the layout.
     */
    public static void clear(LinearLayout info){
        ((TextView) info.findViewById(R.id.content_title)).setText(R.string.empty);
        ((TextView) info.findViewById(R.id.sub_title)).setText(R.string.empty);
        ((TextView) info.findViewById(R.id.description)).setText(R.string.empty);
        ((TextView) info.findViewById(R.id.property)).setText(R.string.empty);
        ((TextView) info.findViewById(R.id.age)).setText(R.string.empty);
        RecyclerView recyclerView = info.findViewById(R.id.ratings);
        if (recyclerView.getAdapter()!=null)
            ((RatingAdapter) recyclerView.getAdapter()).set(new Rating[0]);
        info.setVisibility(View.GONE);
    }

    /**
     * Fills the panel and shares a line budget with the description. From lineCount, a subtitle
     * costs 3 lines, or 5 when its laid-out height exceeds scaleVal(70). A title taller than that
     * costs 2 and a visible rating row costs 1. Example: 7 with a short subtitle, a tall title and
     * ratings leaves 7 - 3 - 2 - 1 = 1 description line. The budget is floored at 0 and applied
     * only on non-mobile layouts.
     */
    public void showContent(LinearLayout info, ScheduleContent schedule, boolean isFullInfo, int lineCount, boolean isSmallView) {
        info.setVisibility(View.VISIBLE);
        // The large view starts transparent and fades in at the end; the small view is shown
        // instantly after a short delay instead.
        if (!isSmallView)
            info.setAlpha(0);
        Log.i(TAG, "lines: " + lineCount + " quick: " + isSmallView);
        int lines = lineCount;

        TextView name = info.findViewById(R.id.content_title);
        TextView subTitle = info.findViewById(R.id.sub_title);
        TextView description = info.findViewById(R.id.description);
        TextView property = info.findViewById(R.id.property);
        TextView age = info.findViewById(R.id.age);

        // The subtitle line reads "subtitle.\nname" when the episode has a name, otherwise just
        // the subtitle.
        if (schedule!=null && schedule.contentEpisode!=null && schedule.contentEpisode.subtitle!=null && !schedule.contentEpisode.subtitle.isEmpty()){
            name.setMaxLines(1);
            subTitle.setVisibility(View.VISIBLE);
            subTitle .setText(schedule.contentEpisode.subtitle + (schedule.contentEpisode.name!=null?  ".\n" + schedule.contentEpisode.name: ""));
            if (subTitle.getLayout()!=null) {
                Log.i(TAG, "Sub TitleHeight: " + subTitle.getLayout().getHeight() + " test: " + GlobalVar.scaleVal(70));
                if (subTitle.getLayout().getHeight() > GlobalVar.scaleVal(70)) lines -= 2;
            }
            lines -= 3;
            subTitle.setVisibility(View.VISIBLE);
        }
        else {
            subTitle.setVisibility(View.GONE);
            name.setMaxLines(2);
        }
        name.setVisibility(View.VISIBLE);
        name.setText(this.name);
        if (name.getLayout()!=null) {
            Log.i(TAG, "TitleHeight: " + name.getLayout().getHeight() + " test: " + GlobalVar.scaleVal(70));
            if (name.getLayout().getHeight() > GlobalVar.scaleVal(70)) lines -= 2;
        }
        property.setText(property());
        property.setVisibility(View.VISIBLE);
        if (getAgeExist()) {
            age.setVisibility(View.VISIBLE);
            age.setText(getAgeView());
            info.findViewById(R.id.age).setVisibility(View.VISIBLE);
        } else {
            info.findViewById(R.id.age).setVisibility(View.GONE);
        }

        RecyclerView genres = info.findViewById(R.id.genres);
        // The genre list is touched only when both the view and the genres array exist; an empty
        // array hides it.
        if (genres!=null && this.genres!=null) {
            Log.i(TAG, "genres.length: " + this.genres.length);
            genres.setLayoutManager(new LinearLayoutManager(info.getContext(), LinearLayoutManager.HORIZONTAL, false));
            if (this.genres!=null && this.genres.length>0)
                genres.setAdapter(new GenreAdapter(this.genres));
            else
                genres.setVisibility(View.GONE);
        }

        Rating[] ratings = getRatings();
        RecyclerView recyclerView = info.findViewById(R.id.ratings);
        recyclerView.setFocusable(false);
        Log.i(TAG, "showRation: " + isFullInfo);
        if(isFullInfo && ratings.length > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(new LinearLayoutManager(info.getContext(), LinearLayoutManager.HORIZONTAL, false));
            // An existing adapter is reused, and its items are replaced only when the count
            // differs or any rating value differs at the same position. Example: old [7.1, 8.0]
            // and new [7.1, 8.0] leave the adapter untouched. Names and colors are not compared.
            boolean isChanged = true;
            if (recyclerView.getAdapter()==null)
                recyclerView.setAdapter(new RatingAdapter(ratings));
            else {
                Rating[] old_rate = ((RatingAdapter) recyclerView.getAdapter()).getItems();
                isChanged = true;
                if (ratings.length==old_rate.length) {
                    int j = 0;
                    isChanged = false;
                    for (int i = 0; i < ratings.length; i++) {
                        if (ratings[i].rating!=old_rate[j].rating)   {
                            isChanged = true;
                            break;
                        }
                        j++;
                    }
                }
                if (isChanged)
                    ((RatingAdapter) recyclerView.getAdapter()).set(ratings);
            }
            lines -= 1;
        }
        else
            recyclerView.setVisibility(View.GONE);

        // Precedence: the episode's short description, then this item's short description, then
        // its full description.
        String descText = null;
        if (shortDescription!=null && !shortDescription.isEmpty())
            descText = shortDescription;
        else
            descText = this.description;

        if (schedule!=null && schedule.contentEpisode!=null && schedule.contentEpisode.shortDescription!=null && !schedule.contentEpisode.shortDescription.isEmpty())
            descText = schedule.contentEpisode.shortDescription;

        Log.i(TAG, "Lines:" +  lines);
        // Html.fromHtml renders markup in the description instead of showing tags as text.
        description.setText(Html.fromHtml(descText==null?"":descText));
        if (!info.getResources().getBoolean(R.bool.is_mobile))
            description.setMaxLines(Math.max(lines, 0));
        description.setVisibility(View.VISIBLE);

        if (isSmallView) {
            info.animate().cancel();
            // The 100 ms delay runs after the cancelled animation, so the panel ends fully opaque.
            new Handler().postDelayed(() -> {
                info.setAlpha(1);
            }, 100 );
        }
        else {
            info.animate().alpha(1).setDuration(1000).start();
        }
    }

    /**
     * Joins the year and every named genre with ", ". Example: year "2010" with genres Drama and
     * Comedy gives "2010, Drama, Comedy"; without a year it gives "Drama, Comedy".
     */
    public String property() {
        StringBuilder stringBuilder = new StringBuilder();
        if (year!=null) stringBuilder.append(year);
        if (genres!=null) {
            for (ContentGenre genre: genres) {
                if (genre.name!=null) {
                    if (!stringBuilder.toString().isEmpty()) stringBuilder.append(", ");
                    stringBuilder.append(genre.name);
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Keeps only ratings above 0 and renumbers their id from 0 in order, changing the original
     * objects. Example: values [0, 7.5, 6.2] keep 7.5 as id 0 and 6.2 as id 1. When
     * rating_hard_code is set, a fixed literal in each name is replaced by the rating_name string.
     */
    protected Rating[] getRatings(){
        ArrayList<Rating> ratings_out = new ArrayList<>();
        if (ratings!=null)
            for (Rating rating: ratings) {
                if (rating.rating>0) {
                    rating.id = ratings_out.size();
                    if (WinTools.getContext().getResources().getBoolean(R.bool.rating_hard_code))
                        rating.name = rating.name.replace("КиноПоиск", WinTools.getString(R.string.rating_name));
                    ratings_out.add(rating);
                }
            }
        return ratings_out.toArray(new Rating[0]);
    }
    /**
     * getId returns the position assigned by getRatings, which overwrites the id read from JSON.
     */
    public static class Rating extends DataObject {
        @SerializedName("name")
        public String name;
        @SerializedName("id")
        public int id;
        @Override
        public long getId() {
            return id;
        }
        @SerializedName("type")
        public String type;
        @SerializedName("rating")
        public double rating;
        @SerializedName("color")
        public String color;
    };
}
