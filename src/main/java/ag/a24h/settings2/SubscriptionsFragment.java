package ag.a24h.settings2;

/**
 * Page 2 of the settings activity: the subscriptions page of the settings screen.
 */
public class SubscriptionsFragment extends ag.a24h._leanback.activities.fragments.settings.SubscriptionsFragment {
}
