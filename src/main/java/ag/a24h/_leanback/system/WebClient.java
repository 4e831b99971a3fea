/*
 * Routes a WebView's navigation and resource loading: requests for "/assets/" paths are served
 * from the app's bundled assets, and every link the page follows is loaded in the same WebView.
 * Each followed URL and each finished page are forwarded to an optional WebClientUrl listener set
 * through setWebClientUrl. SSL errors are reported as a metric and the load is cancelled.
 */
package ag.a24h._leanback.system;

import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.webkit.WebViewAssetLoader;

public class WebClient extends WebViewClient {
    private static final String TAG = WebClient.class.getSimpleName();
    private WebViewAssetLoader assetLoader;

    private WebClientUrl webClientUrl;

    public WebClient(){
        // Maps the "/assets/" URL path to files in the app's assets folder.
        assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(WinTools.getContext()))
                .build();
    }

    public void setWebClientUrl(WebClientUrl webClientUrl) {
        this.webClientUrl = webClientUrl;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The loader returns null for URLs it does not handle, which makes the WebView fetch
            // them normally.
            return assetLoader.shouldInterceptRequest(request.getUrl());
        }

        return super.shouldInterceptRequest(view, request);

    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Loads the URL in this same view and returns true, so the WebView does not also handle
        // the navigation; the listener then sees the URL.
        String urlNewString = request.getUrl().toString();
        view.loadUrl(urlNewString);
        Log.i(TAG, "load:" + urlNewString);
        checkUrl( urlNewString );
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Older form of the same callback, with the same handling for systems that still call it.
        view.loadUrl( url );
        Log.i(TAG, "load:" + url);
        checkUrl( url );
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.i(TAG, "finished:" + url);
        checkPage();
    }

    protected void checkUrl(String url){
        // Both checks do nothing until a listener is set.
        if( webClientUrl != null)
            webClientUrl.checkUrl( url );
    }

    protected void checkPage(){
        if( webClientUrl != null)
            webClientUrl.checkPage();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Metrics.event("ssl_error", 0, error.toString());
        // Cancelling stops the page from loading.
        handler.cancel();
    }
}
