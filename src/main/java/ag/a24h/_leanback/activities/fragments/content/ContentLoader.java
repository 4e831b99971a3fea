/*
 * Fills a content card through a chain of asynchronous steps, each started from the success or the
 * error callback of the one before, so they run strictly in order: full content, metadata, then
 * seasons and episodes when the content has them, then similar contents and finally the card's
 * show(). Each step moves on whether it succeeds or fails, so the card is shown once all steps
 * have answered. The steps share the list of pending requests and the cancelled flag, and every
 * callback checks that flag before touching the card.
 */
package ag.a24h._leanback.activities.fragments.content;

import java.util.ArrayList;

import ag.a24h.api.Message;
import ag.a24h.api.models.contents.Content;
import ag.common.data.DataSource;

/**
 * Loads what a content card shows, in order: the full content (contents/{id}), the user's metadata
 * (buttons, favourite, licence), the seasons (its contents) and episodes of a series and the similar contents; then the card's show().
 * A step that fails is skipped. cancel() drops the pending requests.
 */
public class ContentLoader {
    /** The card being filled. */
    public interface ContentFragment {
        Content getContent();

        void setContent(Content content);

        void setContentMetadata(Content.Metadata metadata);

        void setSeasons(Content[] contents);

        void setEpisodes(Content[] contents);

        void setSimilar(Content[] contents);

        /**
         * Called last, after setSimilar, on both the success and the error path of the similar
         * step.
         */
        void show();

        String metrics();
    }

    /**
     * Requests started by this loader, kept so cancel() can stop them; a null returned by a
     * request call is not kept.
     */
    private final ArrayList<DataSource.dataClient> clients = new ArrayList<>();
    /**
     * Set by cancel() and never cleared, so a cancelled loader does nothing more; a new load needs
     * a new instance.
     */
    private boolean cancelled = false;

    /**
     * Gives a fresh loader on each call rather than a shared one, so cancelling one card's loader
     * does not affect another's.
     */
    public static ContentLoader getInstance() {
        return new ContentLoader();
    }

    public void load(ContentFragment fragment) {
        Content content = fragment.getContent();
        // A card without content requests nothing and show() is never called.
        if (content == null) return;
        add(content.load(new Content.LoaderOne() {
            @Override
            public void onLoad(Content full) {
                if (cancelled) return;
                if (full != null) {
                    // The fetched record may lack the parent and library id the card's own copy
                    // had; they are copied over so they survive the swap. If the full record has
                    // library_id 0 and the card's copy 12, the card ends up with 12.
                    if (full.getParent() == null && content.getParent() != null) full.setParent(content.getParent());
                    if (full.library_id == 0) full.library_id = content.library_id;
                    fragment.setContent(full);
                }
                metadata(fragment);
            }

            @Override
            public void onError(int code, Message error) {
                // A failed full load keeps the card's current content and still goes on to the
                // metadata.
                if (!cancelled) metadata(fragment);
            }
        }));
    }

    private void metadata(ContentFragment fragment) {
        // Reads the card's content at this point, which is the full record when the first step
        // succeeded.
        add(fragment.getContent().metadata(new Content.Metadata.Loader() {
            @Override
            public void onLoad(Content.Metadata metadata) {
                if (cancelled) return;
                fragment.setContentMetadata(metadata);
                episodes(fragment);
            }

            @Override
            public void onError(int code, Message error) {
                if (!cancelled) episodes(fragment);
            }
        }));
    }

    private void episodes(ContentFragment fragment) {
        Content content = fragment.getContent();
        if (!content.hasEpisodes()) {
            similar(fragment);
            return;
        }
        // Seasons are set at once from the content's own children, before the episodes request is
        // answered.
        fragment.setSeasons(content.contents);
        add(content.loadEpisodes(new Content.LoaderEpisodesContents() {
            @Override
            public void onLoad(Content[] contents) {
                if (cancelled) return;
                // A null answer becomes an empty array, so the card never receives null here.
                fragment.setEpisodes(contents == null ? new Content[0] : contents);
                similar(fragment);
            }

            @Override
            public void onError(int code, Message error) {
                if (!cancelled) similar(fragment);
            }
        }));
    }

    private void similar(ContentFragment fragment) {
        add(fragment.getContent().similar(new Content.Loader() {
            @Override
            public void onLoad(Content[] contents) {
                if (cancelled) return;
                fragment.setSimilar(contents == null ? new Content[0] : contents);
                fragment.show();
            }

            @Override
            public void onError(int code, Message error) {
                if (cancelled) return;
                // A failed similar request still shows the card, with no similar contents.
                fragment.setSimilar(new Content[0]);
                fragment.show();
            }
        }));
    }

    private void add(DataSource.dataClient client) {
        if (client != null) clients.add(client);
    }

    public void cancel() {
        // The flag is set first so any callback that still arrives does nothing; then every
        // request added so far is cancelled and the list emptied.
        cancelled = true;
        for (DataSource.dataClient client : clients) client.cancel();
        clients.clear();
    }
}
