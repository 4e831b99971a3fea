package ag.a24h._leanback.activities.fragments.content;

/**
 * The content card under the name BaseActivity uses: the same card as
 * ag.a24h._leanback.activities.fragments.ContentFragment, plus the getter of where it was opened from.
 */
public class ContentFragment extends ag.a24h._leanback.activities.fragments.ContentFragment {
    public FromState getFromState() {
        return fromState;
    }
}
