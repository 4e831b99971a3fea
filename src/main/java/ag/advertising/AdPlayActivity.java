package ag.advertising;

import ag.a24h.common.EventsActivity;
import ag.common.models.JObject;

/**
 * A screen that only hosts an ad session; it closes with the session's result
 * (an ActivityResult index) when "ad_finish_play" arrives.
 */
public class AdPlayActivity extends EventsActivity {

    @Override
    public void call(String event, long value, JObject object) {
        super.call(event, value, object);
        if ("ad_finish_play".equals(event)) {
            setResult((int) value);
            finish();
        }
    }
}
