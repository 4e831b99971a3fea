package ag.a24h._leanback.activities.fragments.content;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.BaseGridView;

/** The main button column of the content card: a ButtonsList that keeps the focused button in view at its edges. */
public class ButtonsScrollList extends ButtonsList {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getVerticalGridView() != null) {
            getVerticalGridView().setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
            // As wide as its column: a grid that wraps its buttons keeps the width of the card's blank first button
            // when the buttons replace it before its next layout (a card opened again, its data from the cache).
            getVerticalGridView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }
}
