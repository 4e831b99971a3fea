package ag.a24h._leanback.activities.home;

import ag.a24h.R;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h._leanback.activities.fragments.PersonFragment;
import ag.a24h._leanback.activities.fragments.RowFragment;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * The page stack of the main screen (R.id.home): the row-set page at the bottom, then pages opened from
 * it (row grid, content card, person...). Only the top page is visible and active.
 */
public class StackManager {
    private static final String TAG = StackManager.class.getSimpleName();
    private final BaseActivity activity;
    private final ArrayList<Fragment> stack = new ArrayList<>();

    public StackManager(BaseActivity activity) {
        this.activity = activity;
    }

    public Fragment getCurrentFragment() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public int getCount() {
        return stack.size();
    }

    public void addFragment(Fragment fragment) {
        Fragment top = getCurrentFragment();
        if (samePerson(top, fragment)) return;
        if (top instanceof StackItem) {
            ((StackItem) top).setActive(false);
            View view = ((StackItem) top).getMainView();
            if (view != null) view.setVisibility(View.GONE);
        }
        stack.add(fragment);
        Log.i(TAG, "add: " + fragment.getClass().getSimpleName() + " count: " + stack.size());
        activity.getSupportFragmentManager().beginTransaction().add(R.id.home, fragment).commitAllowingStateLoss();
    }

    public void removeTopFragment() {
        if (stack.isEmpty()) return;
        remove(stack.remove(stack.size() - 1));
        Fragment top = getCurrentFragment();
        if (top instanceof StackItem) {
            StackItem item = (StackItem) top;
            item.prepareRestore();
            if (item.getMainView() != null) item.getMainView().setVisibility(View.VISIBLE);
            item.setActive(true);
        }
    }

    /** Drops the page under the top one when it is of the same kind (a card opened from a card). */
    public void removePrevious() {
        if (stack.size() < 2) return;
        Fragment previous = stack.get(stack.size() - 2);
        if (previous.getClass() == getCurrentFragment().getClass()) {
            stack.remove(previous);
            remove(previous);
        }
    }

    /** Replaces the whole stack by one page. */
    public void setMainFragment(Fragment fragment) {
        for (Fragment f : stack) remove(f);
        stack.clear();
        addFragment(fragment);
    }

    /** Shows the page of a row set; the live-TV sets open the channel guide instead. */
    public void changePage(long id, RowSets rowSets) {
        Log.i(TAG, "changePage: " + id);
        if (rowSets == null) return;
        if ("tvchannels".equals(rowSets.template) || "tvchannels20".equals(rowSets.template)) {
            ScreenState.setFullScreen(true);
            GlobalVar.GlobalVars().action("show_epg_main", 0);
            return;
        }
        MainV3Fragment page = new MainV3Fragment();
        page.setRowSets(rowSets);
        setMainFragment(page);
        GlobalVar.GlobalVars().action("show_back", 0);
        GlobalVar.GlobalVars().action("show_logo", rowSets.getId(), rowSets);
    }

    /** A row set opened on top of the current page (deep link). */
    public void addRowSet(RowSets rowSets) {
        if (rowSets == null) return;
        MainV3Fragment page = new MainV3Fragment();
        page.setRowSets(rowSets);
        page.setSecond(true);
        addFragment(page);
        GlobalVar.GlobalVars().action("show_back", 1);
    }

    /** A whole row as a full-screen grid. */
    public void row(RowSetsDetail.Row row) {
        if (row == null) return;
        RowFragment frg = new RowFragment();
        frg.setRow(row);
        addFragment(frg);
    }

    /** A deep link opens a person twice ("show_people", then "open_deeplink"); the page is kept once. */
    protected boolean samePerson(Fragment top, Fragment fragment) {
        return top instanceof PersonFragment && fragment instanceof PersonFragment
                && ((PersonFragment) top).getPeople() != null && ((PersonFragment) fragment).getPeople() != null
                && ((PersonFragment) top).getPeople().getId() == ((PersonFragment) fragment).getPeople().getId();
    }

    protected void remove(Fragment fragment) {
        try {
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.i(TAG, "remove", e);
        }
    }
}
