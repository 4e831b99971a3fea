package ag.a24h._leanback.activities.fragments.content;

import android.os.Bundle;
import android.view.View;

import androidx.leanback.widget.BaseGridView;

/** The main button column of the content card: a ButtonsList that keeps the focused button in view at its edges. */
public class ButtonsScrollList extends ButtonsList {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getVerticalGridView() != null)
            getVerticalGridView().setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
    }
}
