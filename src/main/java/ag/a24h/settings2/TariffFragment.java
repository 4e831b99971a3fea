/*
 * Lists the loaded subscriptions as the page description, one line each: the packet name, the end
 * date when it parses, and a paused mark.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.models.Subscription;
import ag.common.tools.TimeFunc;

import java.util.Date;

/**
 * Page 201: the active subscriptions with their end dates.
 */
public class TariffFragment extends SettingsMainFragment {

    @Override
    protected void build() {
        title.setText(R.string.settings_active_subscription);
        Subscription[] subscriptions = Billing.getInstance().getSubscriptions();
        StringBuilder text = new StringBuilder();
        if (subscriptions != null)
            for (Subscription s : subscriptions) {
                // Entries without a packet add no line, not even an empty one.
                if (s == null || s.packet == null) continue;
                text.append(s.packet.name == null ? "" : s.packet.name);
                // An end date that does not parse gives null, and only the date part is dropped;
                // the name still shows.
                Date end = s.endAt == null ? null : TimeFunc.parse(s.endAt);
                if (end != null) text.append(" — ").append(TimeFunc.dayHumanFormat().format(end));
                if (s.isPaused) text.append(" (").append(getString(R.string.tariff_paused)).append(')');
                text.append('\n');
            }
        // The "none" text appears only when no line was appended at all.
        setText(text.length() == 0 ? getString(R.string.tariff_none) : text.toString());
    }
}
