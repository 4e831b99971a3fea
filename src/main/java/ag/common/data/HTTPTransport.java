/*
 * Builds API request URLs and sends GET, POST, PATCH and DELETE requests through
 * android-async-http clients, passing either the response body or an error Message to a
 * ResponseObject.LoaderAll callback. url() puts together the base address, the path segments
 * (optionally rewritten by ApiTools.getLocation using the static location), the access token and
 * the query parameters. Most request methods then create a fresh client through getClient(), let
 * the optional static PreWorkUrl hook adjust it, and attach a handler built by callBack().
 * Language, location, token and the hook are static and shared by every instance, while the api
 * base and the timeout belong to each instance. apiSync is the only blocking path and reads the
 * body over HttpURLConnection.
 */
package ag.common.data;

import ag.a24h.R;
import ag.a24h.api.ApiTools;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.common.MessageFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.os.Build;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.ssl.SSLInitializationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

//класс для рабты с http
public class HTTPTransport
{
	private static final String TAG = HTTPTransport.class.getSimpleName();

	/**
	 * Set lazily inside url() from resources while it is null, or directly by
	 * setAcceptLanguage(String); it is sent as the Accept-Language header only when it is
	 * non-empty.
	 */
	protected static String acceptLanguage;
	/**
	 * Passed to ApiTools.getLocation to rewrite the segments whenever url() is called with
	 * provider set to true.
	 */
	protected static String location;
	/**
	 * Used by url() only when Auth.isAuth() is false; getToken() loads it from the "token"
	 * preference the first time it is null.
	 */
	protected static String token;

	public void setApi(String api) {
		this.api = api;
	}

	public String getApi()
	{
		return api;
	}
	/**
	 * Base prefix for every url; when it is null, url() loads R.string.apiUrl and keeps it. The
	 * first segment is appended straight after it with no separator added.
	 */
	private String api;


	/**
	 * Static, so one hook serves all instances; it runs on each client after getClient() and
	 * before the request is sent, but patchFile skips it.
	 */
	private static PreWorkUrl preWorkUrl;

	public static void setPreWorkUrl( PreWorkUrl preWorkUrl ) {
		HTTPTransport.preWorkUrl = preWorkUrl;
	}

	private void preWork(AsyncHttpClient client, String url ){
		if ( preWorkUrl != null )
			preWorkUrl.work(client, url);
	}

	// masks the access token before a url goes to the log
	private static String logUrl(String url)
	{
		// The pattern replaces everything up to the next '&' or the end of the string, so
		// "?access_token=abc&x=1" is logged as "?access_token=***&x=1".
		return url == null ? null : url.replaceAll("access_token=[^&]*", "access_token=***");
	}

	/**
	 * When Auth reports no login, the stored preference token counts only while no activity is
	 * current, so with an activity on screen this returns false.
	 */
	public static boolean tokenExist() {
		if ( Auth.isAuth() )
			return true;
		return WinTools.getActivity() == null && !GlobalVar.GlobalVars().getPrefStr("token").isEmpty();
	}

	public static String getToken()
	{
		// The preference is read only while the field is null; an empty stored value is cached as
		// "" and is not read again until setToken replaces it.
		if (token == null) token = GlobalVar.GlobalVars().getPrefStr("token");
		return token;
	}

	public static void setToken(String token)
	{
		HTTPTransport.token = token;
	}

	public static void setLocation(String location)
	{
		HTTPTransport.location = location;
	}

	/**
	 * Example: base B, segments {"a","b"}, no login, token "t", params {x=1} gives
	 * "Ba/b?access_token=t&x=1". Values are appended unencoded, which matches getClient() turning
	 * URL encoding off.
	 */
	public String url(String[] segments, Map<String,String> value_param, boolean provider)
	{
		try{
			// A non-empty R.string.acceptLanguage wins. Otherwise the bool flags are checked in
			// order and later ones override earlier ones, so with both the eng and bg flags set
			// the result is "bg". If none is set the value stays null and is resolved again on the
			// next call.
			if (acceptLanguage == null)
			{
				if(!WinTools.getContext().getResources().getString(R.string.acceptLanguage).isEmpty())
					acceptLanguage = WinTools.getContext().getResources().getString(R.string.acceptLanguage);
				else
				{
					if(WinTools.getContext().getResources().getBoolean(R.bool.use_eng_vod))
						acceptLanguage = "en";
					if(WinTools.getContext().getResources().getBoolean(R.bool.use_ro_vod))
						acceptLanguage = "ro";
					if(WinTools.getContext().getResources().getBoolean(R.bool.use_bg_vod))
						acceptLanguage = "bg";
				}
			}
		} catch (Resources.NotFoundException e){
			Log.i(TAG, "NotFoundException", e);
		}

		if(api == null)
			api = WinTools.getContext().getResources().getString(R.string.apiUrl);

		StringBuilder sb = new StringBuilder(api);
		if(provider)
			segments = ApiTools.getLocation(location, segments);
		for(int i = 0; i < segments.length; i++){
			sb.append(segments[i]);
			if(i < (segments.length - 1) ) sb.append("/");
		}

		// With a login, the current Auth token is added unless params carry access_token "public",
		// which suppresses it. The cached static token is used only without a login, and "public"
		// does not suppress it there.
		if(Auth.isAuth()){
			if (value_param == null || !"public".equals(value_param.get("access_token"))) {
				sb.append("?access_token=");
				sb.append(Auth.getCurrentToken().access_token);
			}
		}
		else if(token != null && !token.isEmpty())
		{
			sb.append("?access_token=");
			sb.append(token);
		}
		// The separator is "?" for the first parameter only when no token was added, and "&"
		// otherwise. The access_token=public entry is never written out; any other access_token
		// value is appended as an extra parameter.
		if(value_param != null)
            for (Map.Entry<String, String> item : value_param.entrySet()) {
                if (item.getKey().equals("access_token") && item.getValue().equals("public"))
                    continue;
                String spc = "?";
                if (sb.indexOf("?") != -1)
                    spc = "&";
                sb.append(spc);
                sb.append(item.getKey());
                sb.append("=");
                sb.append(item.getValue());
            }
		return sb.toString();
	}

	/**
	 * Blocks the calling thread until the whole body has been read, joining lines with no newline
	 * between them. Every caught failure is only logged, so callers get whatever was read so far,
	 * often "". A non-2xx status makes getInputStream throw an IOException. Decoding uses the
	 * platform default charset.
	 */
	String apiSync(String[] segments, Map<String, String> params)
	{
		String url = url(segments, params, true);
		Log.i(TAG, "apiSync:" + logUrl(url));

		StringBuilder sb = new StringBuilder();
		HttpURLConnection conn = null;
		try
		{
			URL url_ = new URL(url);
			conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url_.openConnection());
			conn.connect();
			InputStream in = conn.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(in));
			String l;
			while ((l = rd.readLine()) != null) sb.append(l);
			rd.close();
		} catch (IllegalArgumentException e) {
			Log.i(TAG, "IllegalArgumentException", e);
		} catch (MalformedURLException e) {
			Log.i(TAG, "MalformedURLException", e);
		} catch (IOException e) {
			Log.i(TAG, "IOException", e);
		} catch (ArrayIndexOutOfBoundsException e){
			Log.i(TAG, "ArrayIndexOutOfBoundsException", e);
		} catch (java.lang.OutOfMemoryError e){
			Log.i(TAG, "OutOfMemoryError", e);
		} finally {
			// Disconnecting in finally releases the connection on both the success path and the
			// failure paths.
			if (conn != null) conn.disconnect();
		} return sb.toString();
	}
	
	/**
	 * Builds the url with the location rewrite and sends a GET; the returned handle can cancel the
	 * request, or is null after an out-of-memory failure.
	 */
	public client api(String[] segments, boolean single, ResponseObject.LoaderAll callback, Map<String,String> params)
	{
		String url = url(segments, params, true);
		return get(url, single, callback);
	}
	
	/**
	 * Milliseconds. The value set here only reaches the client briefly, because getClient()
	 * overwrites this field and the client timeout with R.integer.timeout.
	 */
	private int timeOut = 5000;	
	public void setTimeOut(int to){ timeOut = to;}
	
	private void setAcceptLanguage(AsyncHttpClient client)
	{
		if(!(acceptLanguage == null) && !acceptLanguage.isEmpty())
		{
			// Removing the header before adding it keeps the client from sending two
			// Accept-Language headers.
			client.removeHeader("Accept-Language");
			client.addHeader("Accept-Language", acceptLanguage);
		}

	}

	/**
	 * The arguments (false, 80, 443) are the library's fixNoHttpResponseException flag and its
	 * HTTP and HTTPS ports. On API 23 and later the system default proxy is applied. A
	 * SecurityException leaves the client without a proxy, and a NoClassDefFoundError leaves the
	 * library's default user agent.
	 */
	private AsyncHttpClient getClient(){
		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		try {
			ConnectivityManager cm = (ConnectivityManager) WinTools.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (Build.VERSION.SDK_INT >= 23){
				ProxyInfo info = cm.getDefaultProxy();
				if (info != null){
					Log.i(TAG, "proxy host:" + info.getHost() + ":" + info.getPort());
					client.setProxy(info.getHost(), info.getPort());
				}
			}
		} catch (SecurityException e){
			Log.i(TAG, "SecurityException", e);
		}

		client.setLoggingEnabled(false);

		try {
			client.setUserAgent(PropertyWrapper.getUserAgent());
		} catch (NoClassDefFoundError e){
			Log.i(TAG, "NoClassDefFoundError", e);
		}

		// The final timeout is always R.integer.timeout. The per-call value in seconds used by
		// private post() is applied after this method returns.
		client.setTimeout(timeOut);
		timeOut = WinTools.getContext().getResources().getInteger(R.integer.timeout);
		Log.i(TAG, "TimeOut: " + timeOut);

		client.setTimeout(WinTools.getContext().getResources().getInteger(R.integer.timeout));

		// The url is already a complete string, so the library must not encode it a second time.
		client.setURLEncodingEnabled(false);
		setAcceptLanguage(client);

		return client;
	}

	/**
	 * Failures while starting the request go to callback.onError with code -2, and a handle is
	 * still returned. The outer catch handles out-of-memory errors thrown by the log line or by
	 * the error callback: it frees memory through the current activity and returns null.
	 */
	public client get(String url_, boolean single, ResponseObject.LoaderAll callback )
	{
		AsyncHttpClient client = null;
		try {
			if (single) Log.i(TAG, "url:" + logUrl(url_) +" AL:"+acceptLanguage);

			try {
				client = getClient();
				client.setURLEncodingEnabled(false);
				preWork(client, url_);
				// The application context, not the activity, is passed here, so the request is not
				// tied to a screen.
				client.get(WinTools.getContext().getApplicationContext(), url_, callBack("get", url_, single, callback));
			} catch (java.lang.OutOfMemoryError | IllegalArgumentException | NoSuchMethodError | NoSuchFieldError |
					NoClassDefFoundError | AbstractMethodError | SSLInitializationException | AssertionError e) {
				if (callback != null) callback.onError(-2, new Message(e.getMessage()));
			}
			catch ( RuntimeException e ) {
				if (callback != null) callback.onError(-2, new Message(e.getMessage()));
			}
		}  catch ( java.lang.OutOfMemoryError e ) {
			Log.i(TAG, "OutOfMemoryError", e);
			if ( WinTools.getActivity() != null ){
				WinTools.getActivity().freeMemory();
			}
			return null;
		}

		return new client(client, url_);
	}

	/**
	 * Wraps the single AsyncHttpClient made for one GET. Because each request gets its own client,
	 * cancel() stops only that request, with interruption allowed.
	 */
	public static class client
	{
		final AsyncHttpClient client;
        private final String url;

        public String getUrl(){return url;}

		client(AsyncHttpClient client, String url){
			this.client = client;
			this.url = url;
		}

		public void cancel(){
			client.cancelAllRequests(true);
		}
	}
	
	public void delete(String[] segments, ResponseObject.LoaderAll callback)
	{
		// Passing null params means the url carries only the token and no extra query parameters.
		String url = url(segments, null, true);
		delete( url, callback );
	}
	
	private void delete(String url, ResponseObject.LoaderAll callback)
	{
		Log.i(TAG, "(delete)url:" + logUrl(url));
		AsyncHttpClient client = getClient();
		preWork(client, url);
		client.delete(url, callBack("delete", url, true, callback));
	}
	
	//post используем, если есть параметры запроса
	void post(String[] segments, ResponseObject.LoaderAll callback, Map<String,String> params)
	{
		// Sends the params as a form body through RequestParams, not in the query string. Errors
		// raised while starting the request reach the callback with code -1.
		try
		{
			post( url(segments, null, true),new RequestParams(params),callback);
		}
		catch (java.lang.OutOfMemoryError e){
			Log.i(TAG, "OutOfMemoryError", e);
			if ( callback != null )
				callback.onError( -1, new Message(new Message.Error(e.getMessage())));
		}
		catch( RuntimeException e ) {
			Log.i(TAG, "RuntimeException", e);
			if ( callback != null )
				callback.onError( -1, new Message(new Message.Error(e.getMessage())));
		}
	}

	/**
	 * JSON body with params in the query string; loading is true and timeout 0 keeps the client
	 * default. Encoding or out-of-memory errors are reported with code -1.
	 */
	void post(String[] segments, ResponseObject.LoaderAll callback, Object entity, Map<String,String> params )
	{
		String url = url(segments, params, true);
		try
		{	
			post(url, entity, callback, true, 0);
		} catch (UnsupportedEncodingException|java.lang.OutOfMemoryError e){
			Log.i(TAG, "UnsupportedEncodingException", e);
			if ( callback != null )
				callback.onError( -1, new Message(new Message.Error(e.getMessage())));
		}
	}
	
	/**
	 * loading becomes the showError flag of the handler. An encoding failure is only logged, so
	 * the callback is never called in that case.
	 */
	void post(String[] segments, ResponseObject.LoaderAll callback, Object Data, HashMap<String, String> params, boolean loading)
	{
		String url = url(segments, params, true);
		try {
			post(url, Data, callback, loading, 0);
		} catch (UnsupportedEncodingException e){
			Log.i(TAG, "UnsupportedEncodingException", e);
		}
	}

	/**
	 * timeOut is in seconds; 0 keeps the resource timeout.
	 */
	void post(String url, ResponseObject.LoaderAll callback, Object Data, boolean loading, int timeOut)
	{
		try {
			post(url, Data, callback, loading, timeOut);
		} catch (UnsupportedEncodingException e){
			Log.i(TAG, "UnsupportedEncodingException", e);
		}
	}

	/**
	 * A timeOut of 30 becomes 30000 ms; zero or negative values keep the resource timeout. Plain
	 * Gson leaves null fields out of the JSON, unlike patchInner.
	 */
	private void post(String url, Object Data, ResponseObject.LoaderAll callback, boolean loading, int timeOut) throws UnsupportedEncodingException {
		AsyncHttpClient client = getClient();
		preWork(client, url);
		if(timeOut > 0) client.setTimeout(timeOut * 1000);
		Gson gson = new Gson();
		StringEntity params = new StringEntity(gson.toJson(Data), "UTF-8");
		Log.i(TAG, "post:" + logUrl(url) + " entry:" + gson.toJson(Data)+"  len:"+params.getContentLength());
		client.post(WinTools.CurrentActivity(), url, params, "application/json", callBack("post", url, loading, callback));
	}
	
	public void patch(String[] segments, Object entity, Map<String,String> params, ResponseObject.LoaderAll callback)
	{
		String url = url(segments, params, true);
		try {
			patchInner(url, entity, callback);
		} catch (UnsupportedEncodingException e){
			Log.i(TAG, "UnsupportedEncodingException", e);
		}
	}
	
	public void patch(String[] segments, Object entity, ResponseObject.LoaderAll callback)
	{
		String url = url(segments, null, true);
		try {
			patchInner(url, entity, callback);
		} catch (UnsupportedEncodingException e){
			Log.i(TAG, "UnsupportedEncodingException", e);
		}
	}

	public void patchFile(String[] segments, RequestParams entity, ResponseObject.LoaderAll callback)
	{
		String url = url(segments, null, true);
		patchFileInner(url, entity, callback);
	}

	/**
	 * Uses a bare AsyncHttpClient, so there is no proxy, user agent, resource timeout,
	 * Accept-Language header or PreWorkUrl hook here.
	 */
	private void patchFileInner(String url, RequestParams entity, ResponseObject.LoaderAll callback)
	{
		AsyncHttpClient client = new AsyncHttpClient();
		client.patch(WinTools.CurrentActivity(), url, entity, callBack("patch", url, true, callback));
	}

	/**
	 * serializeNulls makes null fields appear as JSON null, for example {"name":null}, instead of
	 * being left out. An out-of-memory error is only logged and the callback is not told.
	 */
	private void patchInner(String url, Object entity, ResponseObject.LoaderAll callback) throws UnsupportedEncodingException {
		try
		{
			AsyncHttpClient client = getClient();
			preWork(client, url);
			GsonBuilder b = new GsonBuilder();
			b.serializeNulls();
			Gson gson = b.create();
			StringEntity params = new StringEntity(gson.toJson(entity), "UTF-8");
			Log.i(TAG, "url: (patch):" + logUrl(url) + " json:" + gson.toJson(entity));
			client.patch(WinTools.CurrentActivity(), url, params, "application/json", callBack("patch", url, true, callback ));
		} catch (java.lang.OutOfMemoryError e) {
			Log.i(TAG, "OutOfMemoryError", e);
		}
	}
	
	/**
	 * Takes effect for clients created afterwards, since the header is added only in getClient().
	 */
	public static void setAcceptLanguage(String aL)
	{
		Log.i(TAG, "setAcceptLanguage: "+ aL);
		acceptLanguage = aL;
	}

	private void post(String url, RequestParams entity, ResponseObject.LoaderAll callback)
	{
		AsyncHttpClient client = getClient();
		preWork(client, url);
		Log.i(TAG, "url: (post):" + logUrl(url) + " entry:" + entity + " AL:"+acceptLanguage);
		// Sets the body content encoding to UTF-8 before the form params are posted.
		entity.setContentEncoding( "UTF-8" );
		client.post(url, entity, callBack("post", url, true, callback));
	}
	
	public void patch(String[] segments, RequestParams entity, ResponseObject.LoaderAll callback, Map<String,String> params)
	{
		// An out-of-memory error is only logged, so the callback never hears about it.
		try
		{	
			String url = url(segments, params, true);
			Log.i(TAG, "(patch)url:" + logUrl(url)+" data:"+entity.toString());
			AsyncHttpClient client = getClient();
			preWork(client, url);
			client.patch(url, entity, callBack("patch", url, true, callback));
			
		} catch (java.lang.OutOfMemoryError e) {
			Log.i(TAG, "OutOfMemoryError", e);
		}
	}
	
	/**
	 * The start time is captured when the handler is built, so loadTime covers the whole request.
	 * showError controls error logging, error statistics and the networkError action.
	 */
	private AsyncHttpResponseHandler callBack(final String method, final String rUrl, final boolean showError, final ResponseObject.LoaderAll aCallback ) {
		final long tmStart = new Date().getTime();
		return new AsyncHttpResponseHandler() {

			// Когда ответ пришел нормальный
			@Override
			public void onSuccess(int status, Header [] headers, byte [] arg2 ) {
				String out_ = null;
				long tmEnd = new Date().getTime();
				Log.i(TAG, "FINISH:" + logUrl(rUrl) + " status:" + status + " loadTime:" + (tmEnd-tmStart) );
				HTTPStat.add(tmEnd - tmStart);
				// A null body is handled as empty, so onLoad receives "" instead of null.
				if (arg2 == null) arg2 = new byte[0];
				try {
					// StandardCharsets is used only on API 19 and later; older systems decode with
					// the default charset.
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
						out_ = new String(arg2, StandardCharsets.UTF_8);
					else
						out_ = new String(arg2);
				} catch (java.lang.OutOfMemoryError|NoClassDefFoundError|UnsupportedOperationException|NullPointerException e){
					Log.i(TAG, "CRASH:" + logUrl(rUrl) + " status:" + status + " loadTime:" + (tmEnd-tmStart) );
					if ( WinTools.getActivity() != null ){
						WinTools.getActivity().freeMemory();
					}
					// When decoding fails the callback gets -1 with a null message, and onLoad is
					// not called.
					if (aCallback != null) aCallback.onError(-1,null);
					Log.i(TAG, "OutOfMemoryError", e);
					return;
				}

				try {
					// After any successful response, an API error still showing is hidden.
					if (MessageFragment.isErrorApi())
						GlobalVar.GlobalVars().hideError(2);
				}  catch ( java.lang.NoSuchMethodError | NullPointerException | ExceptionInInitializerError | VerifyError e ) {
					Log.i(TAG, "NoSuchMethodError", e);
				}
				catch ( RuntimeException e )
				{
					Log.i(TAG, "RuntimeException", e);
				}

				if ( aCallback != null ) {
					aCallback.onLoad(out_);
				}
			}

			// Когда произошла ошибка при запросе
			@Override
			public void onFailure(int status, Header [] headers, byte [] arg2, Throwable e ) {
				long tmEnd = new Date().getTime();

				if (showError){
					HTTPStat.addError(tmEnd - tmStart);
					Log.i(TAG, "ERROR:"+ logUrl(rUrl)+" method: "+method+" status:" + status + " error description:" +
							(e == null? "":e.getMessage()));
				}

				Boolean flNetworkError = false;
				// A patch with status 0 (no HTTP response) skips the networkError action; for
				// other cases the action fires only when showError is true.
				if(method.equals("patch") && status == 0)
				{
					flNetworkError = true;
					Log.i(TAG, "patch error");
				}
				else if (showError) GlobalVar.GlobalVars().action("networkError", 0L);

				Message money = null;
				try {
					Gson gson = new Gson();
					if ( arg2 != null ) {
						String  json_ = null;
						if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
							json_ = new String(arg2, StandardCharsets.UTF_8);
						else json_ = new String(arg2);
						if (showError) Log.i(TAG, "ERROR: " + json_);
						//не показываем сообщение об ошибке, если 504
						if(status==504){
							Log.i(TAG, "skip show error");
						}else {
							try {
								// An empty body makes fromJson return null, and the resulting
								// exception falls into the RuntimeException branch, which also
								// uses the generic network text formatted with the status.
								money = gson.fromJson(json_, Message.class);
								if (money.getMessage().isEmpty()) money = new Message(new Message.Error(WinTools.getContext().getResources().
										getString(R.string.message_error_network, status)));
							} catch (IllegalStateException | UnsupportedOperationException | JsonSyntaxException e2) {
								Log.d(TAG, "url: " + logUrl(rUrl));
								Log.d(TAG, json_);
								money = new Message(new Message.Error(WinTools.getContext().getResources().
										getString(R.string.message_error_network, status)));
							}
							catch ( RuntimeException e2 ) {
								Log.i(TAG, "RuntimeException", e2);
								money = new Message(new Message.Error(WinTools.getContext().getResources().
										getString(R.string.message_error_network, status)));
							}
						}
						

					}
				}catch (JsonSyntaxException|java.lang.NoClassDefFoundError|java.lang.NoSuchMethodError|java.lang.NoSuchFieldError|java.lang.IllegalStateException|
						java.lang.ClassCircularityError | java.lang.NullPointerException e2) {
					if (showError) Log.i(TAG, "JsonSyntaxException", e2);
				}

				// Status 0 means no HTTP response. When no message exists yet, an empty Message is
				// made, and the error_network text is attached only while an activity is current.
				if (status == 0){
					if (money == null) {
						money = new Message();
						if ( WinTools.getActivity() != null ) {
							String err = WinTools.getContext().getResources().getString(R.string.error_network) ;
							money.error = new Message.Error(err);
						}
					}
					String networkConnect = null;
					if( WinTools.getActivity() != null )
						networkConnect =WinTools.getContext().getResources().getString(R.string.error_network);
					String errMess = "";
					if( e!=null )
						errMess = e.getMessage();
					if ( flNetworkError || method.equals("patch") )
						Log.i(TAG, "patch error");
				}
				// The message passed here may be null, for example for a 504 or for a failure with
				// no body and a nonzero status.
				if ( aCallback != null ) {
					aCallback.onError(status, money);
				}
			}
		};
	}

	/**
	 * Receives each client produced by getClient() together with the final url before the request
	 * is sent, so it can change the client.
	 */
	public interface PreWorkUrl{
		public void work(AsyncHttpClient client, String url);
	}

}
