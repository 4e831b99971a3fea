/*
 * Loads the network settings through Users.network and then hands control to the caller's runnable
 * through auth. A successful load stores the settings with their arrival time and makes the
 * provider current. If a provider proxy is enabled and differs from the API base, the base is
 * switched and the load starts over. Errors 404, 401 and 504 are handled without a dialog: the
 * load stops, clears the token and retries, or checks connectivity and retries after five seconds.
 * Other errors share one dialog held in the static bd, with retry, exit and a one-minute
 * auto-close.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.common.data.DataSource;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.OnlineChecker;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class NetworkManager extends Manager {
    private static final String TAG = NetworkManager.class.getSimpleName();
    /**
     * The error dialog currently open, or null. Retry, exit and the auto-close timer set it back
     * to null so that a later failure can open a fresh dialog.
     */
    private static ConfirmDialog bd;

    private void networkRestore(Runnable runnable) {
        if(WinTools.hideAlert())
            run(runnable);
    }

    /**
     * Загрузка с сервера сетевых настроек, настроек сервера услуг
     *              network
     *
     * Ошибки обрабатываем, при отсутствии сети запускаем проверку канала
     *
     */
    public static void run(Runnable runnable) {
        Users.network( new Users.NetworkLoad() {
            @Override
            public void onError(int code, Message msg ) {
                Log.i(TAG, "onError: " + code + " message: " + ( msg == null?"": msg.getMessage() ) );

                switch ( code ) {
                    case 404:
                        // просто уходим
                        return;
                    case 401: // -- это авторизация
                        // The token is cleared before the whole load is repeated with the same
                        // runnable.
                        Auth.setToken(null);
                        NetworkManager.run(runnable);
                        return;
                    case 504:
                        // -- ошибка отсутствия сети: проверяем связь и повторяем запрос через некоторое время
                        OnlineChecker.checksOnline();

                        // The no-argument Handler posts to the looper of the calling thread, and
                        // the load is repeated 5000 ms later.
                        Handler handler = new Handler();
                        handler.postDelayed(() -> NetworkManager.run(runnable), (int)(5000));
                        return;
                }

                Activity activity = WinTools.CurrentActivity();
                // With no activity on screen no dialog can be shown, so the load stops here and
                // the runnable is never run.
                if( activity == null) {
                    return;
                }

                String errorMessage = msg==null?
                        WinTools.getContext().getString( R.string.message_error_network, code):
                        msg.getMessage();

                // The page that was open before the error is saved so the retry can go back to it
                // after the metrics switch to self_network_error.
                final String page = Metrics.getCurrentPage();

                Metrics.pageIndex("self_network_error");

                // Retry, and the dialog closing on its own, repeat the load. The metrics go back only
                // if no other page was opened while the dialog was up.
                Runnable retry = () -> {
                    bd = null;
                    if ( "self_network_error".equals( Metrics.getCurrentPage())) {
                        Metrics.back(page);
                    }
                    NetworkManager.run(runnable);
                };

                // While a dialog is already up, a repeated failure reuses it instead of opening a
                // second one, but it still schedules its own 60-second timer below.
                if (bd == null) {
                    bd = BaseDialog.confirmError(WinTools.getString(R.string.message_error),
                            errorMessage,
                            WinTools.getString(R.string.auth_error_repeat),
                            WinTools.getString(R.string.bt_exit),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    retry.run();
                                }

                                @Override
                                public void onCancel() {
                                    bd = null;
                                    WinTools.exitApp();
                                }
                            }
                    );

                    bd.show();
                }
                // Closes the dialog on its own after 60 seconds if it is still open, then repeats the load.
                final ConfirmDialog shown = bd;
                Handler handler = new Handler();
                handler.postDelayed(()->{
                    // The timer acts only if bd still holds this same dialog. Accept, exit or an
                    // earlier timer clear bd, so two timers started for one dialog cause at most
                    // one retry.
                    if( shown!=null && bd==shown ) {
                        shown.dismiss();
                        retry.run();
                    }
                },60000);
            }

                @Override
            public void onLoad(Users.Network data) {
                try {
                    Log.i(TAG, "Users.Network");
                    Metrics.firstStart();

                    Users.network = data;
                    Log.i(TAG, "support: " + Users.Network.support());

                    // Records when the server data arrived; TimeZoneManger.checkTime subtracts it
                    // from the server timestamp to measure clock drift.
                    data.loadTime = System.currentTimeMillis();
                    Users.Provider provider = data.provider;

                    if (provider != null) {
                        Users.Provider.setCurrent(provider);
                        Log.i(TAG, "provider:" + provider.name);
                        //  читаем сервер проксе
                        if (WinTools.getContext().getResources().getBoolean(R.bool.use_provider_proxy) && provider.proxy != null && !provider.proxy.isEmpty()) {
                            String proxy = provider.proxy + "v2/";
                            if (!proxy.equals(DataSource.getTransport().getApi())) {
                                DataSource.getTransport().setApi(proxy);
                                NetworkManager.run(runnable);
                                return;
                            }
                        }
                    }
                    NetworkManager.auth(runnable);
                } catch ( RuntimeException e )
                {
                    // проблему не отслеживаем
                    Activity act = WinTools.CurrentActivity();
                    // A runtime failure while applying the settings closes the current activity,
                    // if there is one, and the runnable is not run.
                    if (act != null)
                        act.finish();
                }
            }
        });
    }


    /**
     * A null runnable simply ends the chain.
     */
    public static void auth(Runnable runnable) {
        if( runnable != null ) {
            runnable.run();
        }
    }
}
