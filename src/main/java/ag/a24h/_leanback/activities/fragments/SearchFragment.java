package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.common.AtvGridFragment;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.Search;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;
import ag.a24h.widgets.keyboard.KeyView;
import ag.a24h.widgets.keyboard.KeyboardFragment;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Search page: the typed text over the on-screen keyboard (the remote's digit keys type too). An empty
 * text shows the suggestions (GET search/suggest; choosing one types it); as the user types, the matching
 * channels (from the catalogue), contents (GET contents/search) and persons (the person rows of the backend's
 * search row set, loaded with the text as searchText) show as a grid. A click remembers the search
 * (POST search/found) and opens the item (a person its page). Back closes the page.
 */
public class SearchFragment extends Base24hFragment implements StackItem {
    private static final int COLUMNS = 5;
    /**
     * Debounce in milliseconds: typing "abc" quickly restarts the timer on each key, so only one
     * find runs, for "abc", 600 ms after the last key.
     */
    private static final long DELAY = 600L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView text;
    private TextView empty;
    private LinearLayout suggest;
    private KeyboardFragment keyboard;
    /**
     * The raw text as typed; query holds its trimmed form as of the last find.
     */
    private String typed = "";
    private AtvGridFragment grid;
    private DataSource.dataClient request;
    private String query = "";
    /**
     * Held in a field so that removeCallbacks can find the same Runnable that was posted.
     */
    private final Runnable find = this::find;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_search, container, false);
        init();
        text = mMainView.findViewById(R.id.search_text);
        empty = mMainView.findViewById(R.id.search_empty);
        suggest = mMainView.findViewById(R.id.search_suggest);
        keyboard = new KeyboardFragment("KeyboardDEF", null, false);
        getChildFragmentManager().beginTransaction().replace(R.id.search_keyboard, keyboard).commitAllowingStateLoss();
        // The first find runs after the view is returned; with empty text it loads the
        // suggestions.
        handler.post(find);
        grid = new AtvGridFragment(COLUMNS);
        grid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof DataObjectAdapter.DataView) {
                DataObjectAdapter.DataView view = (DataObjectAdapter.DataView) item;
                // The search is remembered with the query of the last find, not the raw typed
                // text.
                Search.found(query, view.object, null);
                action("start_object", view.getId(), view);
            }
        });
        grid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof DataObjectAdapter.DataView)
                action("pre_select_object", ((DataObjectAdapter.DataView) item).getId(), ((DataObjectAdapter.DataView) item).object);
        });
        getChildFragmentManager().beginTransaction().replace(R.id.search_grid, grid).commitAllowingStateLoss();
        return mMainView;
    }

    public void setText(String value) {
        typed = value;
        if (text != null) text.setText(value);
        // Shift is on exactly when the text is empty.
        if (keyboard != null && keyboard.getView() != null) keyboard.setShift(value.isEmpty());
        handler.removeCallbacks(find);
        // Removing first and posting again restarts the DELAY wait on every change.
        handler.postDelayed(find, DELAY);
    }

    @Override
    public void onEvent(String event, long value, Intent intent) {
        switch (event) {
            case "inputKey":
                KeyView key = (KeyView) intent.getSerializableExtra("obj");
                if (key == null) break;
                // DEL on empty text leaves it empty; otherwise it drops the last character.
                if (key.code == KeyEvent.KEYCODE_DEL)
                    setText(typed.isEmpty() ? typed : typed.substring(0, typed.length() - 1));
                else
                    setText(typed + (value == 1 ? key.showValue().toUpperCase(keyboard.getLocale()) : key.showValue()));
                break;
            case "longInputKey":
                key = (KeyView) intent.getSerializableExtra("obj");
                // A long press on DEL clears the whole text.
                if (key != null && key.code == KeyEvent.KEYCODE_DEL) setText("");
                break;
            case "voice_input_value":
                Name voice = (Name) intent.getSerializableExtra("obj");
                // Voice input replaces the text instead of appending to it.
                if (voice != null) setText(voice.name);
                break;
        }
    }

    /** The suggestions of an empty text (GET search/suggest): a line each; choosing one types it. */
    protected void suggest() {
        request = Search.searchTop(new Search.SearchTopTitle.Loader() {
            @Override
            public void onLoad(Search.SearchTopTitle[] titles) {
                // Suggestions that arrive after the user has started typing are ignored.
                if (!query.isEmpty() || !isAdded()) return;
                suggest.removeAllViews();
                for (Search.SearchTopTitle title : titles) {
                    TextView line = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, suggest, false);
                    line.setText(title.text);
                    line.setFocusable(true);
                    line.setBackgroundResource(R.drawable.settings_menu);
                    line.setTextColor(getResources().getColorStateList(R.drawable.settings_text));
                    // Choosing a suggestion goes through setText, so its search runs after the
                    // usual delay.
                    line.setOnClickListener(v -> setText(title.text));
                    suggest.addView(line);
                }
            }

            @Override
            public void onError(int code, Message message) {
            }
        });
    }

    protected void find() {
        query = typed.trim();
        // Any earlier search or suggestion call is cancelled before a new one starts.
        if (request != null) request.cancel();
        // Focus is moved to the keyboard before the suggestion lines it may sit on are removed.
        if (suggest.hasFocus()) restoreFocus();
        suggest.removeAllViews();
        if (query.isEmpty()) {
            // An empty query clears the grid; show keeps the "nothing found" label hidden because
            // query is empty.
            show(new ArrayList<>());
            suggest();
            return;
        }
        ArrayList<DataObject> found = new ArrayList<>();
        // Channel names match by case-insensitive substring; for example "news" matches a channel
        // named "World News".
        String lower = query.toLowerCase(Locale.ROOT);
        ChannelList[] channels = ChannelList.getAllChannelList();
        if (channels != null)
            for (ChannelList ch : channels)
                if (ch.name != null && ch.name.toLowerCase(Locale.ROOT).contains(lower)) found.add(ch);
        // The query as asked, compared in each callback with the current query to drop stale
        // answers.
        final String asked = query;
        request = Content.search(query, new Content.SearchResult.Loader() {
            @Override
            public void onLoad(Content.SearchResult result) {
                if (!asked.equals(query) || !isAdded()) return;
                if (result != null && result.result != null)
                    for (Content c : result.result) found.add(c);
                persons(asked, found);
            }

            @Override
            public void onError(int code, Message message) {
                // When the content search fails, the search goes on with the matched channels
                // alone.
                if (asked.equals(query) && isAdded()) persons(asked, found);
            }
        });
        // Counted once for each find with a non-empty query.
        Metrics.event("search", 0, query);
    }

    /** Adds the persons of the search row set's person row (GET rowsets/search, then its row with the text), then shows all. */
    protected void persons(String asked, ArrayList<DataObject> found) {
        RowSets.load("search", new RowSetsDetail.Loader() {
            @Override
            public void onLoad(RowSetsDetail set) {
                if (!asked.equals(query) || !isAdded()) return;
                // Only the first row of content type "person" is loaded; without one, the channels
                // and contents are shown as they are.
                for (RowSetsDetail.Row row : set.rows == null ? new RowSetsDetail.Row[0] : set.rows)
                    if ("person".equals(row.contentType)) {
                        // The row is given the text so that it loads only matching persons.
                        row.searchText = asked;
                        request = row.loadPersons(0, 100, new RowSetsDetail.Row.RowPersons.Loader() {
                            @Override
                            public void onLoad(RowSetsDetail.Row.RowPersons item) {
                                if (!asked.equals(query) || !isAdded()) return;
                                if (item != null && item.persons != null) found.addAll(Arrays.asList(item.persons));
                                show(found);
                            }

                            @Override
                            public void onError(int code, Message message) {
                                // An error is treated as an empty answer, so the channels and
                                // contents found so far still show.
                                onLoad(null);
                            }
                        });
                        // Returning here keeps show from running a second time before the persons
                        // arrive.
                        return;
                    }
                show(found);
            }

            @Override
            public void onError(int code, Message message) {
                // When the row set fails, everything found so far is shown.
                if (asked.equals(query) && isAdded()) show(found);
            }
        });
    }

    protected void show(ArrayList<DataObject> found) {
        DataObjectAdapter.DataView[] views = new DataObjectAdapter.DataView[found.size()];
        for (int i = 0; i < views.length; i++) views[i] = new DataObjectAdapter.DataView(i, views.length, found.get(i), null);
        grid.getAdapter().setData(views);
        // The label appears only when a non-empty query found nothing.
        empty.setVisibility(found.isEmpty() && !query.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        action("show_back", 1);
        Metrics.page("search", 0);
        // When nothing on the page has focus, focus goes back to the keyboard.
        if (mMainView != null && !mMainView.hasFocus()) restoreFocus();
    }

    @Override
    public void onDestroyView() {
        // Stops a pending find and any running call, so no answer lands after the view is gone.
        handler.removeCallbacks(find);
        if (request != null) request.cancel();
        super.onDestroyView();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // Back is checked first and always closes the page.
        if (GlobalVar.isBack(event)) {
            action("hide_second", 0);
            return true;
        }
        View keys = keyboard.getView();
        // While it has focus, the keyboard gets the key first; if it uses the key, nothing below
        // runs.
        if (keys != null && keys.hasFocus() && keyboard.dispatchKeyEvent(event)) return true;
        if (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) {
            // The digit is appended as a number, for example KEYCODE_7 minus KEYCODE_0 gives 7, so
            // "ab" becomes "ab7".
            setText(typed + (event.getKeyCode() - KeyEvent.KEYCODE_0));
            return true;
        }
        // UP from the grid's top row (positions 0 to 4) moves focus back to the keyboard.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && grid.getView() != null && grid.getView().hasFocus()
                && grid.getGridPresenter().getVerticalGridView().getSelectedPosition() < COLUMNS) {
            restoreFocus();
            return true;
        }
        return false;
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public void prepareRestore() {
    }

    @Override
    public void restoreFocus() {
        // Focus always returns to the keyboard, never to the grid.
        if (keyboard != null && keyboard.getView() != null) keyboard.focus();
    }

    @Override
    public boolean focus() {
        restoreFocus();
        return true;
    }
}
