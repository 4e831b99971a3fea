package ag.a24h.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.common.data.HTTPTransport;
import java.security.Permission;
import org.junit.Test;

/** "logout" signs the user out and closes the app; "exit" (here with no user signed in) closes it. */
public class LogoutExitLinkTest extends DeepLinkBase {
    /** The app closes itself with System.exit: here that call is caught, and counted, instead of ending the JVM. */
    static class ExitAsked extends SecurityException {
    }

    private int exits = 0;

    private void sendUntilExit(String path) throws Exception {
        try {
            app.open(LINK + path);
            app.waitFor(5);
        } catch (ExitAsked e) {
            exits++;
        } catch (RuntimeException e) {
            if (!(e.getCause() instanceof ExitAsked)) throw e;
            exits++;
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void logoutSignsOutAndExitCloses() throws Exception {
        coldStart("home");
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitAsked();
            }
        });
        try {
            sendUntilExit("logout");
            assertEquals(1, exits);
            assertTrue(!HTTPTransport.tokenExist());
            assertEquals("", androidx.preference.PreferenceManager.getDefaultSharedPreferences(app.current()).getString("token", ""));
            sendUntilExit("exit");
            assertEquals(2, exits);
        } finally {
            System.setSecurityManager(before);
        }
    }
}
