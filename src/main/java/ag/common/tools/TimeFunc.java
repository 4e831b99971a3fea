/*
 * Supplies date and time formatters plus small conversions between seconds, clock strings and
 * ages. Most formatters are built lazily on first request with the locale from the app's current
 * resource configuration and kept in static fields, so every caller shares one instance until
 * clear() drops them all. A few builders instead return a new formatter on each call. parse reads
 * ISO-style timestamps as UTC, getAge counts completed years from a yyyy-MM-dd birth date, and
 * showTime and time2String render second counts as clock text.
 */
package ag.common.tools;

import android.content.res.Configuration;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFunc {

    private static final String TAG = "TimeFunc";

    /**
     * Shared lazily built formatters; each keeps the locale that getLocale() returned when it was
     * first created until clear() nulls it.
     */
    private static SimpleDateFormat
            dayFormat2,
            dateFormat, fullDate, fullDate2, timeCard,
            fullDate3, fullDate4,
            timeShort, timeShort2, timeShort3,
            timeShortH, timeShortMM, timeShortSS,
            dayFormatHuman, dayFormatHumanEpg, dayFormatHuman2, dayFormatTimeZone,
            dataShort;

    /**
     * Cached value returned by gmt(); -1 marks it as not yet set.
     */
    private static int gmt = -1;

    /**
     * Offset in milliseconds cached by gmtMillisecond(); -1 marks it as not yet computed.
     */
    private static int gmtMs = -1;

    /**
     * Resets both offset caches to -1 and nulls all eighteen cached formatters, so the next call
     * to any accessor builds a new instance with the locale current at that moment.
     */
    public static void clear() {
        gmt = -1;
        gmtMs = -1;
        dateFormat = null;
        timeShort = null;
        dataShort = null;
        timeShort3 = null;
        dayFormat2 = null;
        timeShort2 = null;
        dayFormatHuman = null;
        dayFormatHumanEpg = null;
        dayFormatHuman2 = null;
        dayFormatTimeZone = null;
        fullDate = null;
        fullDate2 = null;
        fullDate3 = null;
        fullDate4 = null;
        timeCard = null;
        timeShortH = null;
        timeShortMM = null;
        timeShortSS = null;
    }

    /**
     * Every locale-aware formatter here calls this when it is built, so each build also writes a
     * log line with the language.
     */
    public static Locale getLocale() {
        Configuration config = WinTools.getContext().getResources().getConfiguration();
        Locale locale = config.locale;
        Log.i(TAG, "locale: " + locale.getLanguage());
        return locale;
    }

    public static int gmt() {
        if (gmt == -1) {
            gmt = 0;
        }

        return gmt;
    }

    /**
     * The offset covers the default zone and any daylight saving in force at the first call, e.g.
     * 10800000 for UTC+3; later calls return that cached number unchanged until clear().
     */
    public static int gmtMillisecond() {
        if (gmtMs == -1) {
            gmtMs = TimeZone.getDefault().getOffset(new Date().getTime());
        }

        return gmtMs;
    }

    /**
     * Epoch time in whole seconds, with the fractional part truncated by the division.
     */
    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Compares against epoch seconds, not milliseconds; the test is strict, so a time equal to now
     * gives false.
     */
    public static boolean checkNow(long time) {
        int now = now();

        return now < time;
    }

    public static SimpleDateFormat dateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    getLocale());
        }
        return dateFormat;
    }

    /**
     * Unlike the cached accessors, this and the next three builders create a new formatter per
     * call, so clear() has no effect on them and each call reads the locale again.
     */
    public static SimpleDateFormat fullDay() {
        return new SimpleDateFormat("dd.MM.yyyy, HH:mm",
                getLocale());
    }

    public static SimpleDateFormat tabDay() {
        return new SimpleDateFormat("dd MMM",
                getLocale());
    }

    /**
     * Built without a locale argument, so day names follow the JVM default locale rather than
     * getLocale().
     */
    public static SimpleDateFormat weekDay() {
        return new SimpleDateFormat("EE, dd");
    }

    public static SimpleDateFormat tabDayWeek() {
        return new SimpleDateFormat("cccc",
                getLocale());
    }

    /**
     * Null, empty or shorter-than-19-character input, and any text that fails to parse, all yield
     * the current time instead of an error. Only the first 19 characters, up to the seconds, are
     * read, so milliseconds and any zone suffix after them are ignored.
     */
    public static Date parse(String time) {
        if (time == null || time.isEmpty() || time.length() < 19) {
            return new Date();
        }

        String sub = time.substring(0, 19);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", getLocale());
        // The truncated text carries no zone, so it is interpreted as UTC rather than the device
        // zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return sdf.parse(sub);
        } catch (ParseException e) {
            Log.i(TAG, "ParseException", e);
        }
        return new Date();
    }

    public static SimpleDateFormat dayFormatHumanEPG() {
        if (dayFormatHumanEpg == null) {
            dayFormatHumanEpg = new SimpleDateFormat("EEEE, dd MMMM",
                    getLocale());
        }
        return dayFormatHumanEpg;
    }

    public static SimpleDateFormat dayFormatHuman2() {
        if (dayFormatHuman2 == null) {
            dayFormatHuman2 = new SimpleDateFormat("dd MMMM yyyy",
                    getLocale());
        }
        return dayFormatHuman2;
    }

    public static SimpleDateFormat dayFormatTimeZone() {
        if (dayFormatTimeZone == null) {
            dayFormatTimeZone = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",
                    getLocale());
        }
        return dayFormatTimeZone;
    }

    public static SimpleDateFormat sysDayFormat() {
        if (dayFormat2 == null) {
            dayFormat2 = new SimpleDateFormat("yyyy-MM-dd", getLocale());
        }
        return dayFormat2;
    }

    public static SimpleDateFormat dayHumanFormat() {
        if (dayFormatHuman == null) {
            dayFormatHuman = new SimpleDateFormat("dd.MM.yyyy", getLocale());
        }
        return dayFormatHuman;
    }

    /**
     * Returns the "HH:mm" formatter stored in dataShort, a separate instance from the one
     * timeShort2() caches.
     */
    public static SimpleDateFormat dataShort() {
        if (dayFormatHumanEpg == null) {
            dayFormatHumanEpg = new SimpleDateFormat("EEEE, dd MMMM",
                    getLocale());
        }
        if (dataShort == null) {
            dataShort = new SimpleDateFormat("HH:mm", getLocale());
        }
        return dataShort;
    }

    public static SimpleDateFormat timeShort2() {
        if (timeShort2 == null) {
            timeShort2 = new SimpleDateFormat("HH:mm", getLocale());
        }
        return timeShort2;
    }

    /**
     * Minutes are not wrapped into hours: 3725 gives sec 5 and mm (3725 - 5) / 60 = 62, so the
     * result is "62:05"; both parts are padded to two digits.
     */
    public static String showTime(long time) {
        long sec = time % 60;
        String sSec = sec < 10 ? (("0" + sec)) : (String.valueOf(sec));
        long mm = (time - sec) / 60;
        String sMM = String.valueOf(mm);
        sMM = mm < 10 ? "0" + sMM : sMM;

        return sMM + ":" + sSec;
    }

    public static SimpleDateFormat timeShort() {
        if (timeShort == null) {
            timeShort = new SimpleDateFormat("HH:mm:ss", getLocale());
        }
        return timeShort;
    }

    public static SimpleDateFormat timeShortH() {
        if (timeShortH == null) {
            timeShortH = new SimpleDateFormat("HH", getLocale());
        }
        return timeShortH;
    }

    public static SimpleDateFormat timeShortMM() {
        if (timeShortMM == null) {
            timeShortMM = new SimpleDateFormat("mm", getLocale());
        }
        return timeShortMM;
    }

    public static SimpleDateFormat timeShortSS() {
        if (timeShortSS == null) {
            timeShortSS = new SimpleDateFormat("ss", getLocale());
        }
        return timeShortSS;
    }

    public static SimpleDateFormat timeCard() {
        if (timeCard == null) {
            // The leading and trailing spaces in the pattern are part of every formatted string.
            timeCard = new SimpleDateFormat(" dd.MM, HH:mm ", getLocale());
        }
        return timeCard;
    }


    /**
     * Hours without a leading zero, e.g. "9:05:00" where timeShort() writes "09:05:00".
     */
    public static SimpleDateFormat timeShort3() {
        if (timeShort3 == null) {
            timeShort3 = new SimpleDateFormat("H:mm:ss", getLocale());
        }
        return timeShort3;
    }

    public static SimpleDateFormat fullDate() {
        if (fullDate == null) {
            fullDate = new SimpleDateFormat("yyyy-MM-dd H:mm:ss",
                    getLocale());
        }
        return fullDate;
    }

    /**
     * The quoted 'Z' is written as a literal letter; the time itself is formatted in the
     * formatter's own zone unless a caller sets one.
     */
    public static SimpleDateFormat fullDate2() {
        if (fullDate2 == null) {
            fullDate2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", getLocale());
        }
        return fullDate2;
    }

    public static SimpleDateFormat fullDate3() {
        if (fullDate3 == null) {
            fullDate3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", getLocale());
        }
        return fullDate3;
    }

    public static SimpleDateFormat fullDate4() {
        if (fullDate4 == null) {
            // The unquoted Z writes a numeric offset such as +0300 and, when parsing, requires
            // one.
            fullDate4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", getLocale());
        }
        return fullDate4;
    }


    public static int getAge(String birthDate) {
        // Locale.US fixes digit and pattern parsing regardless of the device locale; text that
        // fails to parse makes the method return 0.
        SimpleDateFormat lformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Date birth = lformat.parse(birthDate);
            GregorianCalendar now = new GregorianCalendar();

            GregorianCalendar dob = new GregorianCalendar();
            dob.setTime(birth);

            // Plain year difference, e.g. born in December and now November gives one fewer
            // completed year after the check below.
            int age = now.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

            // birthday not reached yet this year
            if (dob.get(Calendar.MONTH) > now.get(Calendar.MONTH)
                    || (dob.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                    && dob.get(Calendar.DATE) > now.get(Calendar.DATE))) {
                age--;
            }

            return age;
        } catch (ParseException e) {
            Log.i(TAG, "ParseException", e);
        }
        return 0;
    }

    /**
     * Splits a second count into [h:]mm:ss, omitting the hour when it is zero and wrapping hours
     * at 24. Tracing 3725: sec1 5, mm round(3720 / 60) = 62 % 60 = 2, hour round((3725 - 120 - 5)
     * / 3600) = 1, giving "1:02:05".
     */
    public static String time2String(int sec_all) {
        int sec1 = sec_all % 60;
        String sSec1 = "" + (sec1 < 10 ? ("0" + sec1) : sec1);
        // sec_all - sec1 is a multiple of 60, so the rounded quotient is the exact minute count; %
        // 60 keeps only minutes within the hour.
        int mm = Math.round((float) (sec_all - sec1) / 60f) % 60;
        int hour = Math.round((float) (sec_all - mm * 60 - sec1) / 3600f) % 24;
        String strTime = "" + (mm < 10 ? ("0" + mm) : mm) + ":" + sSec1;
        // Hours are not padded, so 7320 seconds gives "2:02:00".
        if (hour > 0) strTime = hour + ":" + strTime;

        return strTime;
    }
}
