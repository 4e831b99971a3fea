/*
 * Keeps the main-menu pages in static state. list() fetches rowsets, stores the array and picks
 * the current page again, while load() fetches one page's rows and caches them by id in a
 * synchronized map. clear() empties all three, so the next list and load go back to the server.
 * getRowSetsIcon builds new icon copies of the stored list on each call.
 */
package ag.a24h.api;

import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A row set: one page of the main menu (GET rowsets). Its rows come with the detail (GET rowsets/{id},
 * RowSetsDetail). The list and the chosen page are kept here; details are cached until clear().
 */
public class RowSets extends DataLongObject {
    /**
     * Never null: it starts empty, and list and clear also set an empty array, so getters can
     * iterate without checks.
     */
    private static RowSets[] rowSets = new RowSets[0];
    private static RowSets currentRowSet = null;
    /**
     * Keyed by the exact id string given to load, so "5" and "05" would be cached apart.
     */
    private static final HashMap<String, RowSetsDetail> details = new HashMap<>();

    @SerializedName("title")
    public String title;
    @SerializedName("template")
    public String template;
    @SerializedName("library_id")
    public long library_id;
    @SerializedName("image")
    public String image;
    @SerializedName("image_select")
    public String imageSelect;

    public String getImage() {
        return image;
    }

    public String getImageSelect() {
        return imageSelect;
    }

    /** The same row set as an item of the icon strip. */
    public static class RowSetsIcon extends RowSets {
        public RowSetsIcon(RowSets rowSets) {
            // Copies every field from the source, so the icon keeps the values it had at copy
            // time.
            id_2 = rowSets.id_2;
            title = rowSets.title;
            template = rowSets.template;
            library_id = rowSets.library_id;
            image = rowSets.image;
            imageSelect = rowSets.imageSelect;
        }
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(RowSets[] rowSets);
    }

    public static RowSets[] getRowSets() {
        return rowSets;
    }

    public static RowSetsIcon[] getRowSetsIcon() {
        RowSetsIcon[] icons = new RowSetsIcon[rowSets.length];
        for (int i = 0; i < rowSets.length; i++) icons[i] = new RowSetsIcon(rowSets[i]);
        return icons;
    }

    public static RowSets getCurrentRowSet() {
        return currentRowSet;
    }

    public static long getCurrentRowSetID() {
        return currentRowSet == null ? 0 : currentRowSet.getId();
    }

    public static void setCurrentRowSet(RowSets rowSet) {
        currentRowSet = rowSet;
    }

    /** Forgets the list, the chosen page and the cached details (a new profile, a new language). */
    public static void clear() {
        rowSets = new RowSets[0];
        currentRowSet = null;
        // Clears under the same lock that load uses for its reads and writes.
        synchronized (details) {
            details.clear();
        }
    }

    /** GET rowsets: keeps the list; the first row set becomes current when none (or a vanished one) is. */
    public static void list(Loader loader) {
        DataSource.call(new String[]{"rowsets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    RowSets[] list = new Gson().fromJson(data, RowSets[].class);
                    rowSets = list == null ? new RowSets[0] : list;
                    RowSets current = null;
                    // Keeps the current page by matching its id in the new list and switching to
                    // the new object. Example: current id 3 with a new list [1,3,4] keeps the new
                    // 3, [1,4] falls back to 1, and an empty list gives null.
                    for (RowSets rs : rowSets)
                        if (currentRowSet != null && rs.getId() == currentRowSet.getId()) current = rs;
                    currentRowSet = current != null ? current : (rowSets.length > 0 ? rowSets[0] : null);
                    if (loader != null) loader.onLoad(rowSets);
                } catch (JsonSyntaxException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /** GET rowsets/{id}: the row set with its rows (cached). */
    public static void load(String id, RowSetsDetail.Loader loader) {
        RowSetsDetail cached;
        // Only the map access is locked, so two loads of the same uncached id both go to the
        // server, and the later put wins.
        synchronized (details) {
            cached = details.get(id);
        }
        // A cached detail is delivered at once, inside this call.
        if (cached != null) {
            if (loader != null) loader.onLoad(cached);
            return;
        }
        DataSource.call(new String[]{"rowsets", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    RowSetsDetail detail = new Gson().fromJson(data, RowSetsDetail.class);
                    // An empty or "null" body parses to null and is reported as error -1. Nothing
                    // is cached, so the next load asks the server again.
                    if (detail == null) {
                        if (loader != null) loader.onError(-1, new Message(new Message.Error("empty row set")));
                        return;
                    }
                    synchronized (details) {
                        details.put(id, detail);
                    }
                    if (loader != null) loader.onLoad(detail);
                } catch (JsonSyntaxException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }
}
