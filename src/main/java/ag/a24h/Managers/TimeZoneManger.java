/*
 * Compares the device clock and time zone with the server values from the last network load, and
 * shows a warning dialog when they disagree. Each check returns true when a dialog was shown, and
 * the runnable then runs when that dialog is dismissed. False tells the caller to continue on its
 * own.
 */
package ag.a24h.Managers;

import ag.a24h._leanback.dialog.TimeErrorDialog;
import ag.a24h.api.Users;
import ag.a24h.dialog.TimeZoneDialog;
import ag.common.tools.WinTools;

import android.util.Log;

import java.util.TimeZone;

public class TimeZoneManger extends Manager {
    private static final String TAG = TimeZoneManger.class.getSimpleName();

    public static boolean checkTime(Runnable runnable ) {

        if (Users.network != null ) {
            // The two current-time reads cancel out, leaving server seconds minus device seconds
            // at load time. For timestamp 1000 and loadTime 1,400,000 ms the drift is -400 s,
            // which passes the 300 s limit and shows the dialog.
            long checkDiff = (Users.network.timestamp * 1000L + System.currentTimeMillis() - Users.network.loadTime - System.currentTimeMillis()) / 1000;

            if( Math.abs(checkDiff)<5 * 60 ) {
                return false;
            }

            return checkTimeError(runnable);
        }
        return false;
    }

    public static boolean checkTimeError(Runnable runnable ) {
        TimeErrorDialog td;
        try {
            td = new TimeErrorDialog(WinTools.getActivity());

            // The runnable runs only on dismissal. If the dialog cannot be built, false is
            // returned and the runnable never runs.
            td.setOnDismissListener((o) -> runnable.run());
            td.show();
            return true;
        } catch ( RuntimeException e ) {
            // проблему не отслеживаем
            Log.i(TAG, "RuntimeException:", e);
            return false;
        }
    }

    /**
     * Проверка таймзоны устройства.
     *
     *          timestamp// - текущие секунды на сервере
     */
    public static boolean checkTimeZone(Runnable runnable ) {
        if ( Users.user==null || Users.user.timezone==null )
            return false;

        long checkDiff = Users.network.timestamp - System.currentTimeMillis() / 1000;
        Log.i(TAG, " checkDiff:" + checkDiff);
        // - при расхождении времени на сутки и более таймзону не проверяем
        if( Math.abs(checkDiff)>=24 * 60 * 60 )
            return false;

        final TimeZone zone = TimeZone.getDefault();

        Log.i(TAG, " user timezone:" + Users.user.timezone_utcoffset + " device offset: "+ zone.getRawOffset()/1000);

        long offset = Users.user.timezone_utcoffset;

        // getRawOffset leaves out daylight saving, so a user offset of 10800 s against a device
        // raw offset of 0 shows the dialog.
        if ( offset != zone.getRawOffset()/1000) {

            try {
                TimeZoneDialog td = new TimeZoneDialog(WinTools.getActivity());

                td.setOnDismissListener((o) -> runnable.run());
                td.show();
            } catch ( RuntimeException e ) {
                // проблему не отслеживаем
                Log.i(TAG, "RuntimeException", e);
                // When the dialog fails the runnable runs at once, yet true is still returned.
                runnable.run();
            }

            return true;
        }
        return false;
    }

}
