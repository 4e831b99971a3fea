/*
 * Holds the build the server offers and performs the self-update. checkUpdate fetches app/version
 * and parses it into an App, and restartUpdate compares its version with the running build's
 * R.integer.ver. update downloads url on a background thread into update.apk in a cache folder,
 * then, back on the main thread, hands the file to the package installer through install. The
 * result reaches the caller through UpdateResult on the main thread, except when url is empty.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The latest build the server offers (GET app/version) and its self-update (download and install). */
public class App extends DataObject {
    private static final String TAG = App.class.getSimpleName();

    @SerializedName("version")
    public int version;
    @SerializedName("url")
    public String url;
    @SerializedName("description")
    public String description;

    public interface AppLoader extends ResponseObject.LoaderResult {
        void onLoad(App app);
    }

    public interface UpdateResult {
        void result(boolean success);
    }

    public static void checkUpdate(AppLoader loader) {
        DataSource.call(new String[]{"app", "version"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // A JSON error becomes onError(-1, ...); loader must not be null, because it
                    // is called without a check.
                    loader.onLoad(new Gson().fromJson(data, App.class));
                } catch (JsonSyntaxException | IllegalStateException e) {
                    loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Uses the external cache when one exists, else the internal one; the name is fixed, so each
     * download overwrites the previous file.
     */
    protected File file() {
        File dir = WinTools.getContext().getExternalCacheDir();
        return new File(dir == null ? WinTools.getContext().getCacheDir() : dir, "update.apk");
    }

    /** Downloads the build and hands it to the package installer; result false when either fails. */
    public void update(UpdateResult result) {
        Handler main = new Handler(Looper.getMainLooper());
        // With no URL, the result is reported as false at once on the calling thread, and no
        // thread is started.
        if (url == null || url.isEmpty()) {
            result.result(false);
            return;
        }
        new Thread(() -> {
            boolean ok = false;
            File out = file();
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(out)) {
                    byte[] b = new byte[16384];
                    // Copies in 16 KB chunks until read returns no more bytes.
                    for (int n; (n = in.read(b)) > 0; ) os.write(b, 0, n);
                }
                // Success requires HTTP 200 after the copy; any exception while connecting or
                // copying leaves ok false.
                ok = c.getResponseCode() == 200;
            } catch (Exception e) {
                Log.i(TAG, "download", e);
            }
            final boolean downloaded = ok;
            // Because of &&, install runs only after a successful download, and it runs on the
            // main thread.
            main.post(() -> result.result(downloaded && install(out)));
        }).start();
    }

    protected boolean install(File apk) {
        Activity activity = WinTools.CurrentActivity();
        // Starting the installer needs a current activity; without one the result is false.
        if (activity == null) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            Log.i(TAG, "install", e);
            return false;
        }
    }

    /** True when nothing is left to install (the running build is this one or newer): the app just goes on. */
    public boolean restartUpdate() {
        // Example: with a running ver of 121, a server version of 120 or 121 gives true and 122
        // gives false.
        return version <= WinTools.getContext().getResources().getInteger(R.integer.ver);
    }
}
