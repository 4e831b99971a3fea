/*
 * Checks the server for a newer app version and lets the user choose a self-update, a store update
 * or cancel. check loads an App into the static app and, if it qualifies, opens the choice dialog
 * in needUpdate. A self-update passes a storage-permission check before app.update runs. When a
 * permission request is sent, the flow stops and resumes only through onRequestPermissionsResult,
 * which calls restart. The caller's runnable is how control returns to the app: it runs on check
 * errors, on cancel, on the store path and whenever no update is needed.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h.api.Message;
import ag.a24h.api.models.App;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.NetworkConnectionErrorDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.StorageUtils;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/*
    обновление приложения
 */

public class UpdateManager  extends Manager {
    private static final String TAG = UpdateManager.class.getSimpleName();

    /**
     * Request code sent with the storage permission request.
     */
    public static int UPDATE_CODE = 1111;
    protected static boolean isUpdate = false;
    protected static int update_error;
    /**
     * The last App loaded by check, or null. needUpdate reads its version, selfUpdateStart
     * installs it, and restart uses it to choose between update and reinstall.
     */
    protected static App app;

    /*
        Проверка наличия обновления
     */
    public static void check(Activity activity, Runnable runnable ) {
        check( "need_update", activity, true, runnable );
    }
    public static void checkGoogle(EventsActivity activity, Runnable runnable) {
        runnable.run();
    }

    public static void check(String view, Activity initAppActivity, boolean checkVes, Runnable runnable ) {
        //  проверяем обновление
        App.checkUpdate( new App.AppLoader() {
            @Override
            public void onLoad(App data) {
                app = data;
                String model = Build.MODEL;
                Log.i(TAG, "Start Update model:" + model );

                // With checkVes, an update is offered only when the model name lacks "MiTV-" and
                // the server version exceeds the built-in ver resource, for example 51 against 50.
                // Without checkVes, any non-null App is offered. Otherwise the runnable runs.
                if ( data!=null &&
                        (checkVes?
                                ( !model.contains("MiTV-") && (data.version > WinTools.getContext().getResources().getInteger(R.integer.ver) ) ):
                                true) ) {
                    UpdateManager.needUpdate(view, initAppActivity, runnable);

                } else
                    if(runnable!=null)
                        runnable.run();
            }

            @Override
            public void onError(int status,  Message msg) {
                // A failed check is not reported; the caller just continues.
                if(runnable!=null)
                    runnable.run();
            }
        } );
    }

    /*
        диалог задает вопрос пользователю о том нужно ли обновление
     */
    protected static void needUpdate( final Activity initAppActivity, long install_id, List<String> install_files, Runnable runnable ){
        // Delegates with the view "need_update"; the install arguments are not passed on.
        needUpdate( "need_update",  initAppActivity, runnable );
    }
        /*
            диалог задает вопрос пользователю о том нужно ли обновление
         */
    protected static void needUpdate(String view, Activity initAppActivity, Runnable runnable ){
        try {
            int version = app == null ? -1 : app.version;
            int ourVers = initAppActivity.getResources().getInteger(R.integer.ver);

            NetworkConnectionErrorDialog d = new NetworkConnectionErrorDialog(WinTools.getActivity());
            // Cancelling the dialog lets the caller continue.
            d.setOnCancelListener((v) -> runnable.run());

            d.needUpdate(view,  version, (v) -> {
                // Choice 0 starts a self-update and leaves the runnable to that path. Choice 1
                // runs the runnable first, then opens the store page and closes the dialog. Any
                // other value counts as cancel: it runs the runnable and returns the metrics page
                // with backPage(0).
                switch ((int) v) {
                    case 0:
                        Metrics.event("self_update", 0L);
                        isUpdate = true;
                        UpdateManager.selfUpdateStart(false, initAppActivity, runnable);
                        break;
                    case 1:
                        Metrics.event("market_update", 0L);
                        isUpdate = false;
                        runnable.run();
                        marketUpdate(null);
                        d.dismiss();
                        Metrics.backPage();
                        break;
                    default:
                        Metrics.event("cancel", 0L);
                        runnable.run();
                        Metrics.backPage(0);
                };
            });
        } catch ( RuntimeException e ) {
            // проблему не отслеживаем
            Log.i(TAG, "RuntimeException", e);
        }
    }

    /**
     * Returns true on API 30 and above whatever has been granted; it only tells whether the
     * all-files-access setting exists.
     */
    private static boolean hasManageExternalStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private static void requestManageExternalStoragePermission(Context context) {
        Log.i(TAG, "requestManageExternalStoragePermission: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Opens the system all-files-access screen for this package; nothing waits for the
            // user's answer.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    private static String[] getRequiredPermissions() {
        List<String> permissions = new ArrayList<>();
        // Only API 28 and below need WRITE_EXTERNAL_STORAGE, so on newer systems the array is
        // empty.
        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.P )
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return permissions.toArray(new String[permissions.size()]);
    }

    // Проверка и запрос разрешений
    private static boolean checkAndRequestPermissions(boolean re, Activity initAppActivity) {
        String[] requiredPermissions = getRequiredPermissions();
        List<String> missingPermissions = new ArrayList<>();

        for (String permission : requiredPermissions) {
            int state = ContextCompat.checkSelfPermission(initAppActivity, permission);
            if ( state != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
                Log.i(TAG, "missingPermissions: " +permission + " state: " + state);
            }
        }

        // An empty missing list, as on API 29 and above, lets the update go on at once.
        if ( missingPermissions.isEmpty() ) {
            return true;
        }
        // On Android 11+, if external storage is not writable, this opens the all-files-access
        // settings screen and stops. The update must then be started again.
        if (hasManageExternalStoragePermission() && !StorageUtils.canWriteToExternalStorage()) {
            requestManageExternalStoragePermission( initAppActivity );
            return false; // запрос разрешения
        }

        return requestPermissions( re, missingPermissions.toArray(new String[0]), initAppActivity );
    }

    protected static boolean requestPermissions(boolean re, String[] requiredPermissions, Activity initAppActivity){
        // Runtime permission requests exist from API 23. Below that, permissions come with the
        // install, so true lets the update proceed. On API 23 and above, false is returned whether
        // or not a dialog could be shown, and the update resumes only from the permission result.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            Metrics.pageIndex( "permission_update" );

            if (WinTools.CurrentActivity() != null) {
                ConfirmDialog question = BaseDialog.confirm(WinTools.getContext().getString(re?R.string.reinstall_title:R.string.update_title),
                        WinTools.getContext().getString(re?R.string.reinstall_title_message:R.string.update_title_message),
                        WinTools.getContext().getString(re?R.string.app_re_update:R.string.app_update),
                        WinTools.getContext().getString(R.string.NO_NOW),
                        new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                Metrics.event("permission_start", 0L);
                                // The system reports the user's answer with UPDATE_CODE.
                                initAppActivity.requestPermissions(requiredPermissions, UPDATE_CODE);
                            }

                            @Override
                            public void onCancel() {
                                Metrics.event("cancel", 0L);
                                Metrics.backPage(0);
                            }
                        });

                question.show();
                // The width is set after show(), once the dialog's layout exists, and is scaled
                // from 550 through GlobalVar.
                View v = question.findViewById(R.id.dialog);
                v.getLayoutParams().width = GlobalVar.scaleVal(550);
            }
            return false;
        }
        return true;
    }

    public static void selfUpdateStart( boolean re, Activity initAppActivity, Runnable runnable ){
        // The permission check uses the current activity rather than initAppActivity; a false
        // result ends this attempt here.
        if ( ! checkAndRequestPermissions(re, WinTools.CurrentActivity())) {
            return;
        }

        // Without a loaded App the whole check runs again, which may reopen the update dialog.
        if (app == null ) {
            // предложим проверить еще раз
            check(initAppActivity, runnable);
            return;
        }

        // app.update reports only success or failure. On failure an error alert is shown, and in
        // neither case does this path run the runnable.
        app.update((result) -> {
            if ( ! result ) {
                Metrics.pageIndex( "update_error" );

                BaseDialog.alert(WinTools.getString(R.string.title_error),
                        WinTools.getString(R.string.error_update),
                        WinTools.getString(R.string.dialog_ok),
                        new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                Metrics.backPage(update_error);
                            }

                            @Override
                            public void onCancel() {
                                Metrics.backPage(update_error);
                            }
                        }).show();
            }
        } );
    }


    /**
     * Opens this package's store page from the current activity. With no activity nothing happens
     * and the runnable does not run; if no app handles the market link, the runnable runs instead.
     * needUpdate passes null, so there a failure is only logged.
     */
    protected static void marketUpdate( Runnable runnable ) {
        String appPackageName = WinTools.getContext().getPackageName();
        try {
            Activity activity = WinTools.CurrentActivity();
            if ( activity != null ) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivityForResult(intent, 0);
            }
        } catch (android.content.ActivityNotFoundException | NullPointerException anfe) {
            Log.i(TAG, "android.content.ActivityNotFoundException | NullPointerException", anfe);
            // запуск приложения выполнить не удалось
            if (runnable != null)
                runnable.run();
        }
    }

    public static void onRequestPermissionsResult(String[] permissions, int[] grantResults, Activity initAppActivity, Runnable runnable) {
        boolean isFind = false;
        // grantResults is read in step with permissions. A granted WRITE_EXTERNAL_STORAGE restarts
        // the update. If none is found, for example with a single denied entry, the runnable runs
        // so the app can go on.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                restart(initAppActivity, runnable);
                isFind = true;
            }
        }
        if (!isFind) {
            runnable.run();
        }
    }

    public  static void restart( Activity initAppActivity, Runnable runnable ) {
        // With no App, or when app.restartUpdate() returns true, the runnable runs. Otherwise the
        // update starts again, as a reinstall when the server version is not above the built-in
        // one, for example 50 against 50.
        if ( app==null || app.restartUpdate() ) {
            if ( runnable != null )
                runnable.run();
        } else {
            UpdateManager.selfUpdateStart(
                    app.version <= WinTools.getContext().getResources().getInteger(R.integer.ver),
                    initAppActivity, runnable);
        }
    }


}
