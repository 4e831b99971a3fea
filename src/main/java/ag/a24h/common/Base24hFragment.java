package ag.a24h.common;

import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.widget.FrameBaseLayout;

import android.view.View;

/**
 * Base of the app's screens and panels: an EventsFrame whose main view (mMainView) hands keys and
 * focus back to it (init) and that sends events with action().
 */
public class Base24hFragment extends EventsFrame {
    protected View mMainView;

    /** Called once mMainView is inflated: a FrameBaseLayout root passes keys and focus here. */
    protected void init() {
        if (mMainView instanceof FrameBaseLayout)
            ((FrameBaseLayout) mMainView).owner = this;
    }

    protected void action(String event, long value) {
        GlobalVar.GlobalVars().action(event, value);
    }

    protected void action(String event, long value, JObject object) {
        GlobalVar.GlobalVars().action(event, value, object);
    }

    @Override
    public View getMainView() {
        return mMainView != null ? mMainView : getView();
    }
}
