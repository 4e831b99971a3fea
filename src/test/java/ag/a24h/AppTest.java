package ag.a24h;

import ag.a24h.tools.AppDriver;
import ag.stub.BackendServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Base of the app's tests: the backend stand-in on its port (the app's apiUrl), the app started from the
 * manifest's launcher by {@link AppDriver}. Each test class runs in a JVM of its own (surefire reuseForks=false),
 * since the app keeps its state in statics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected BackendServer backend;
    protected AppDriver app;

    @Before
    public void startBackend() {
        backend = BackendServer.start(18024);
        app = new AppDriver(new PrintStream(new ByteArrayOutputStream()));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Waits until the shown texts contain the given text, or the time is out; returns whether it showed. */
    protected boolean waitForText(String text, double seconds) throws InterruptedException {
        for (double t = 0; t < seconds; t += 0.25) {
            if (AppDriver.texts().contains(text)) return true;
            app.waitFor(0.25);
        }
        return AppDriver.texts().contains(text);
    }

    /** Waits until the state holds (the player's, the network's), or the time is out; returns whether it held. */
    protected boolean waitFor(java.util.function.BooleanSupplier state, double seconds) throws InterruptedException {
        for (double t = 0; t < seconds && !state.getAsBoolean(); t += 0.25) app.waitFor(0.25);
        return state.getAsBoolean();
    }

    /** Waits until the top activity is of the given class. */
    protected boolean waitForActivity(Class<?> cls, double seconds) throws InterruptedException {
        for (double t = 0; t < seconds; t += 0.25) {
            if (app.current() != null && cls.isInstance(app.current())) return true;
            app.waitFor(0.25);
        }
        return app.current() != null && cls.isInstance(app.current());
    }

    protected void keys(String... names) {
        for (String n : names) app.key(n);
    }

    /**
     * Signs the account of this phone in on the backend (phone, then the code it "sent") and keeps the token where
     * the app keeps its session (preference "token"), as after an earlier sign-in on this TV.
     */
    protected String signedIn(String phone) throws Exception {
        backend("POST", "/v2/auth/phone", "{\"phone\":\"" + phone + "\"}");
        String code = lastCode();
        String token = backend("POST", "/v2/auth/code", "{\"phone\":\"" + phone + "\",\"code\":\"" + code + "\"}")
                .get("access_token").getAsString();
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("token", token).commit();
        return token;
    }

    /** The last one-time code the backend stand-in "sent" (it prints the SMS it cannot send). */
    protected String lastCode() throws Exception {
        JsonArray sms = backend("GET", "/debug/state", null).getAsJsonArray("sms");
        return sms.get(sms.size() - 1).getAsJsonObject().get("code").getAsString();
    }

    /** A call to the backend stand-in (its debug endpoints set up and read its state for the tests); any method. */
    protected JsonObject backend(String method, String path, String body) throws Exception {
        HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + backend.port() + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        String s = HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body();
        return s.trim().startsWith("{") ? JsonParser.parseString(s).getAsJsonObject() : new JsonObject();
    }

    /** The metrics calls of this name that the stand-in received (their params), each checked for a valid signature. */
    protected List<JsonObject> calls(String call) throws Exception {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : backend("GET", "/debug/state", null).getAsJsonArray("metrics")) {
            JsonObject m = e.getAsJsonObject();
            if (!call.equals(m.get("call").getAsString())) continue;
            Assert.assertTrue(m.toString(), m.get("sig_valid").getAsBoolean());
            r.add(m.getAsJsonObject("params"));
        }
        return r;
    }
}
