package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.common.AtvGridFragment;
import ag.a24h.api.Message;
import ag.a24h.api.models.People;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;
import ag.system.ImageShow;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A person's page: photo, name, role and the contents they are in (GET persons/{id}) as a grid.
 * A click opens the content; Back or LEFT on the first column closes the page ("hide_people").
 */
public class PersonFragment extends Base24hFragment implements StackItem {
    /**
     * Used both for the grid and for the first-column test in dispatchKeyEvent.
     */
    private static final int COLUMNS = 5;
    private People people;
    private AtvGridFragment grid;
    private boolean active = true;
    /** The grid's focused item, announced again when the page is shown again. */
    private DataObjectAdapter.DataView focused;

    public void setPeople(People people) {
        this.people = people;
    }

    public People getPeople() {
        return people;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_person, container, false);
        init();
        grid = new AtvGridFragment(COLUMNS);
        grid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof DataObjectAdapter.DataView)
                action("start_object", ((DataObjectAdapter.DataView) item).getId(), (DataObjectAdapter.DataView) item);
        });
        grid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof DataObjectAdapter.DataView && active) {
                // The item is remembered only while the page is active, so restoreFocus announces
                // the last item picked while active.
                focused = (DataObjectAdapter.DataView) item;
                action("pre_select_object", focused.getId(), focused.object);
            }
        });
        getChildFragmentManager().beginTransaction().replace(R.id.person_grid, grid).commitAllowingStateLoss();
        // Showing the passed-in person at once keeps the page from being blank while the full
        // record loads.
        show();
        if (people != null) {
            People.load(people.getId(), new People.Loader() {
                @Override
                public void onLoad(People loaded) {
                    // A null answer, or one that arrives after the fragment was detached, leaves
                    // the first version on screen.
                    if (loaded == null || !isAdded()) return;
                    people = loaded;
                    show();
                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().error(message, 4);
                }
            });
        }
        return mMainView;
    }

    protected void show() {
        if (people == null || mMainView == null) return;
        ((TextView) mMainView.findViewById(R.id.person_name)).setText(people.name);
        ((TextView) mMainView.findViewById(R.id.person_role)).setText(people.role == null ? "" : people.role);
        ImageView photo = mMainView.findViewById(R.id.person_photo);
        // With no image the photo view is left as it is.
        if (!people.getImage().isEmpty()) ImageShow.load(people.getImage()).into(photo);
        DataObject[] contents = people.contents == null ? new DataObject[0] : people.contents;
        DataObjectAdapter.DataView[] views = new DataObjectAdapter.DataView[contents.length];
        // Each card gets its position and the total count, for example positions 0 to 11 with 12
        // for a person with 12 contents.
        for (int i = 0; i < contents.length; i++) views[i] = new DataObjectAdapter.DataView(i, contents.length, contents[i], null);
        grid.getAdapter().setData(views);
        // Runs after every show, so twice when the full record arrives.
        new Handler().postDelayed(this::restoreFocus, 100);
    }

    @Override
    public void onResume() {
        super.onResume();
        action("show_back", 1);
        if (people != null) Metrics.page("person", people.getId());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        boolean left = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT;
        if (left && grid.getGridPresenter().getVerticalGridView() != null) {
            int pos = grid.getGridPresenter().getVerticalGridView().getSelectedPosition();
            // For example, with 5 columns, position 7 gives 7 % 5 = 2 and focus moves to 6,
            // whereas position 5 gives 0, the first column, and the key falls through to close the
            // page.
            if (pos % COLUMNS != 0 && grid.getAdapter().size() > 0) {
                grid.getGridPresenter().getVerticalGridView().setSelectedPositionSmooth(pos - 1);
                return true;
            }
        }
        // LEFT reaches here only on the first column, on an empty grid or before the grid view
        // exists.
        if (left || GlobalVar.isBack(event)) {
            action("hide_people", 0);
            return true;
        }
        return false;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void prepareRestore() {
        active = true;
    }

    @Override
    public void restoreFocus() {
        // Unlike the selection listener, this does not check active.
        if (grid != null && grid.getView() != null) grid.getView().requestFocus();
        if (focused != null) action("pre_select_object", focused.getId(), focused.object);
    }

    @Override
    public boolean focus() {
        restoreFocus();
        return true;
    }
}
