/*
 * Hosts a single-column leanback vertical grid with no focus zoom, no shadow and no move
 * animation, backed by a DataObjectAdapter built from the EPG card presenter selector. The adapter
 * and presenter are set in onCreate. The underlying VerticalGridView is captured when the
 * presenter initialises its view holder, so getVerticalGridView returns null until then.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h._leanback.playback.epg.presenters.EpgCardPresenterSelector;
import ag.common.data.DataObjectAdapter;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

public class EpgVerticalGrid extends VerticalGridSupportFragment {
    protected static final String TAG = EpgVerticalGrid.class.getSimpleName();
    private VerticalGridView verticalGridView;

    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setupFragment();
    }
    /**
     * Selects without scrolling animation only when the grid view and its adapter exist; a
     * NullPointerException raised inside is logged, not thrown.
     */
    public void setSelectedPositionQuick(int position){
        try{
            if (verticalGridView != null) {
                VerticalGridView.Adapter adapter = verticalGridView.getAdapter();
                if (adapter != null) {
                    verticalGridView.setSelectedPosition(position);
                }
            }
        }catch (NullPointerException e){
            Log.i(TAG, "NullPointerException", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Flags of 0 make no title view component visible, so the grid shows without a header.
        getTitleViewAdapter().updateComponentsVisibility(0);
    }

    private void setupFragment() {
        SkipPresenter gridPresenter = new SkipPresenter();
        DataObjectAdapter gridAdapter = new DataObjectAdapter(
                EpgCardPresenterSelector.getPresenter()
        );
        setAdapter(gridAdapter);
        gridPresenter.setShadowEnabled(false);
        setGridPresenter(gridPresenter);
        gridPresenter.setNumberOfColumns(1);
    }
    /**
     * Grid presenter whose only addition is handing the created grid view to the outer fragment.
     */
    class SkipPresenter extends VerticalGridPresenter {
        SkipPresenter() {
            // No zoom on focus, and false turns off the focus dimmer.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
            EpgVerticalGrid.this.verticalGridView = vh.getGridView();
            // no move animation, so selection changes jump instantly
            if (verticalGridView.getItemAnimator() != null) {
                verticalGridView.getItemAnimator().setMoveDuration(0);
            }
        }
    }
}
