/*
 * Signs in Boris, posts a 600-second history entry for content 103, launches to the home page,
 * then calls the catalog models directly against the backend and checks what they parse: channel
 * 4, row set "1" and pages of three of its rows, and a person; it ends by resuming the history
 * item with keys. Each asynchronous load stores its result in an AtomicReference that await polls,
 * and each onError throws so a backend error fails the test. The row set must load first, because
 * the Films, Featured and Continue watching rows it returns are the objects whose loaders are
 * called next.
 */
package ag.a24h.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.History;
import ag.a24h.api.models.People;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.v3.ChannelList;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.tools.AppDriver;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

/** Job 7: the catalog models read what the backend sends (channels, row contents, promotions, history, persons); a history item resumes. */
public class CatalogModelsTest extends MainScreenBase {

    /**
     * Polls up to 40 times at 0.25 s, about 10 s, then asserts a result; a loader that never calls
     * back fails here instead of hanging the test.
     */
    private <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 40 && ref.get() == null; i++) app.waitFor(0.25);
        assertNotNull(ref.get());
        return ref.get();
    }

    @Test
    public void catalogModelsReadTheBackend() throws Exception {
        String token = signedIn("79990000002");
        // Posted before the launch so the Continue watching row has an item; its 600 seconds are
        // read back below as h.seconds.
        backend("POST", "/v2/users/self/history?access_token=" + token, "{\"content_id\":103,\"seconds\":600}");
        app.launch();
        assertTrue(waitForActivity(MainActivity.class, 20));
        // The model calls below run only once the signed-in home page is showing.
        assertTrue(AppDriver.texts(), waitForText("Night Signal", 10));

        ChannelList cinema = ChannelList.get(4);
        assertEquals("Cinema One", cinema.name);
        assertEquals(4, cinema.num);
        assertEquals(16, cinema.age);
        assertTrue(cinema.isHd);
        assertEquals(2, cinema.archivedDays);
        assertTrue(cinema.cover.full.endsWith("/media/img/channel-4.png"));

        AtomicReference<RowSetsDetail> home = new AtomicReference<>();
        RowSets.load("1", new RowSetsDetail.Loader() {
            @Override
            public void onLoad(RowSetsDetail detail) {
                home.set(detail);
            }

            @Override
            public void onError(int code, Message message) {
                throw new AssertionError("rowset " + code);
            }
        });
        // Rows are picked by title; a title the backend does not send leaves its variable null and
        // the later load call throws.
        RowSetsDetail.Row films = null, featured = null, history = null;
        for (RowSetsDetail.Row r : await(home).rows) {
            if ("Films".equals(r.title)) films = r;
            if ("Featured".equals(r.title)) featured = r;
            if ("Continue watching".equals(r.title)) history = r;
        }
        assertEquals("content-v", films.template);

        AtomicReference<RowSetsDetail.Row.RowContent<?>> contents = new AtomicReference<>();
        // Asks for the first 10 items; the Films row holds 12, so moreCount is 12 - 10 = 2.
        films.loadContent(0, 10, new RowSetsDetail.Row.RowContent.Loader() {
            @Override
            public void onLoad(RowSetsDetail.Row.RowContent<?> item) {
                contents.set(item);
            }

            @Override
            public void onError(int code, Message message) {
                throw new AssertionError("films " + code);
            }
        });
        RowSetsDetail.Row.RowContent<?> page = await(contents);
        assertEquals(10, page.contents.length);
        assertEquals(2, page.moreCount);
        // The cast matches the row's "content-v" template checked above.
        RowSetsDetail.Row.ContentVertical first = (RowSetsDetail.Row.ContentVertical) page.contents[0];
        assertEquals("The Quiet Harbor", first.name);
        assertEquals(12, first.age);

        AtomicReference<RowSetsDetail.Row.RowPromotion<?>> promos = new AtomicReference<>();
        featured.loadPromotion(0, 10, new RowSetsDetail.Row.RowPromotion.Loader() {
            @Override
            public void onLoad(RowSetsDetail.Row.RowPromotion<?> item) {
                promos.set(item);
            }

            @Override
            public void onError(int code, Message message) {
                throw new AssertionError("promotions " + code);
            }
        });
        // The first promotion leads to a content, id 102, rather than a channel or URL.
        Promotion promotion = (Promotion) await(promos).promotions[0];
        assertEquals("Night Signal", promotion.title);
        assertEquals("content", promotion.destination.type);
        assertEquals(102, promotion.destination.getId());

        AtomicReference<RowSetsDetail.Row.RowHistory> histories = new AtomicReference<>();
        history.loadHistory(0, 20, new RowSetsDetail.Row.RowHistory.Loader() {
            @Override
            public void onLoad(RowSetsDetail.Row.RowHistory item) {
                histories.set(item);
            }

            @Override
            public void onError(int code, Message message) {
                throw new AssertionError("history " + code);
            }
        });
        // The entry posted before the launch (content 103) comes back with its content, seconds
        // and library.
        History h = (History) await(histories).histories[0];
        assertEquals("Paper Kites", h.content.name);
        assertEquals(600, h.seconds);
        assertEquals(1, h.library.id);

        AtomicReference<People> person = new AtomicReference<>();
        People.load(1, new People.Loader() {
            @Override
            public void onLoad(People p) {
                person.set(p);
            }

            @Override
            public void onError(int code, Message message) {
                throw new AssertionError("person " + code);
            }
        });
        People ivan = await(person);
        assertEquals("Ivan Petrov", ivan.name);
        assertEquals("actor", ivan.role);
        // A lower bound, so further contents of this person don't break the check.
        assertTrue(ivan.contents.length >= 3);

        // job 3: the history item resumes playback of its content
        press("DPAD_DOWN", "DPAD_DOWN");
        // Two DOWNs from the first row land on Continue watching, whose first card is the history
        // item.
        assertEquals("Paper Kites", focusedCard());
        press("DPAD_CENTER");                             // the free film's pre-roll, then the film
        // Waits up to 120 × 0.25 s = 30 s, longer than a plain channel start, since the pre-roll
        // plays before the film.
        for (int i = 0; i < 120 && !PlaybackManagerFragment.isPlay(); i++) app.waitFor(0.25);
        assertTrue(PlaybackManagerFragment.isPlay());
        assertEquals(PlaybackObjectType.vod, PlaybackObjectType.getPlaybackObjectType());
    }
}
