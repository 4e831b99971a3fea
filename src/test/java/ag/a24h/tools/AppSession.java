package ag.a24h.tools;

import ag.stub.BackendServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test of the suite (no *Test name): launched by {@link AppConsole}. Starts the backend stand-in (stubs/api)
 * on its port unless -Dbackend=off, then the launcher activity named in AndroidManifest.xml, and reads commands from
 * stdin: {@code key NAME...} (KEYCODE_ names without the prefix), {@code hold NAME [SECONDS]} (a key held down),
 * {@code wait SECONDS}, {@code dump} (the views of the shown windows, dialogs included), {@code shot FILE.png},
 * {@code uri URI} (a deep link sent to the running app), {@code quit}. With -Duri=URI the app starts from that deep link instead of the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSession {
    private final PrintStream out = System.out;

    @Test
    public void run() throws Exception {
        BackendServer backend = "off".equals(System.getProperty("backend")) ? null : BackendServer.start(18024);
        try {
            AppDriver d = new AppDriver(out);
            d.launch(System.getProperty("uri"));
            d.waitFor(1);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+");
                switch (w[0]) {
                    case "key":
                        for (int i = 1; i < w.length; i++) d.key(w[i]);
                        out.println("ok focus=" + d.focus());
                        break;
                    case "hold":     // hold NAME [SECONDS]: a key held down (1 s unless told), as for a long press
                        d.hold(w[1], w.length > 2 ? Double.parseDouble(w[2]) : 1);
                        out.println("ok focus=" + d.focus());
                        break;
                    case "wait":
                        d.waitFor(w.length > 1 ? Double.parseDouble(w[1]) : 1);
                        out.println("ok " + d.current().getClass().getSimpleName());
                        break;
                    case "dump":
                        d.dump();
                        out.println("ok");
                        break;
                    case "shot":
                        d.shot(new File(w.length > 1 ? w[1] : "target/screenshots/app.png"));
                        break;
                    case "uri":
                        d.open(w[1]);
                        d.settle();
                        out.println("ok " + d.current().getClass().getSimpleName());
                        break;
                    case "push":     // push type=content id=ID title=TEXT description=TEXT: a push the user opens
                        java.util.Map<String, String> data = new java.util.LinkedHashMap<>();
                        for (String kv : line.trim().substring(4).trim().split("\\s+(?=\\w+=)"))
                            if (kv.contains("=")) data.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                        d.push(data);
                        out.println("ok " + d.current().getClass().getSimpleName());
                        break;
                    case "quit":
                        out.println("bye");
                        return;
                    case "":
                        break;
                    default:
                        out.println("? commands: key NAME... | hold NAME [SECONDS] | wait SECONDS | dump | shot FILE | uri URI | push K=V... | quit");
                }
                out.flush();
            }
        } finally {
            if (backend != null) backend.stop();
        }
    }
}
