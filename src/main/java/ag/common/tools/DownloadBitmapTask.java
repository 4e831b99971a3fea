/*
 * Downloads one image off the main thread and shows it. doInBackground fetches the first URL
 * through Firebase Performance's instrumented stream and decodes it. onPostExecute then sets the
 * bitmap on the ImageView if the view is still alive, and passes the result, possibly null, to the
 * optional Loader. Only a weak reference to the view is held, so a pending download doesn't keep
 * the view alive.
 */
package ag.common.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = DownloadBitmapTask.class.getSimpleName();
    public interface Loader{
        void onLoad(Bitmap bitmap);
    }
    private final WeakReference<ImageView> imageViewReference;
    private Loader mLoader = null;
    private DownloadBitmapTask(ImageView bmImage) {
        this.imageViewReference = new WeakReference<>(bmImage);
    }
    public DownloadBitmapTask(ImageView bmImage, Loader loader) {
        nStart = System.currentTimeMillis();
        this.imageViewReference = new WeakReference<>(bmImage);
        this.mLoader = loader;
    }

    /**
     * Set in the public constructor and used only to log the elapsed download time.
     */
    private long nStart;
    private String urlDisplay;
    protected Bitmap doInBackground(String... urls) {
        urlDisplay = urls[0];
        Log.i(TAG, "url:" + urlDisplay);
        Bitmap mIcon11 = null;
        // Any out-of-memory, runtime or I/O failure is logged and leaves the result null.
        try (InputStream in = FirebasePerfUrlConnection.openStream(new URL(urlDisplay))) {
            mIcon11 = BitmapFactory.decodeStream(in);
        } catch ( OutOfMemoryError e ) {
            if ( e.getMessage() != null ) Log.i(TAG, e.getMessage());
        } catch ( RuntimeException e ) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mIcon11;
    }
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        Log.i(TAG, "url:" + urlDisplay + " time:" + (System.currentTimeMillis()-nStart)+ " res: " + ( result != null ));

        if (imageViewReference.get() instanceof ImageView) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(result);
                imageView.invalidate();
            }
        }
        // Called even when decoding failed, so the loader must handle a null bitmap.
        if ( this.mLoader!=null ) this.mLoader.onLoad(result);
    }
}
