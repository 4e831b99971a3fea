/*
 * Inflates the empty-favourites layout and, each time it resumes, reports the page to metrics,
 * sends "focus_show" and moves focus to its root view. It sits in the home stack as a StackItem,
 * but activation and restore preparation do nothing here.
 */
package ag.a24h._leanback.activities.fragments.my;

import ag.a24h.R;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h.common.Base24hFragment;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The page shown for a favourites row set with nothing in it. Back or LEFT opens the menu (the activity).
 */
public class MyEmptyFragment extends Base24hFragment implements StackItem {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_my_empty, container, false);
        init();
        return mMainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Metrics.page("empty_favorites", 0);
        action("focus_show", 0);
        restoreFocus();
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public void prepareRestore() {
    }

    @Override
    public void restoreFocus() {
        // Focus goes to the root view; before onCreateView there is no view and nothing happens.
        if (mMainView != null) mMainView.requestFocus();
    }
}
