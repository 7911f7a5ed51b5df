/*
 * Static helpers for the emergency screens: input filters for text fields, formatting of
 * transaction lines and Oslo-time timestamps, and upkeep of one shared preference file. The filter
 * factories return method references that Android calls on each edit; a filter returns null to
 * accept the edit, or text to put in place of what was typed. Stored data lives under keys in the
 * file named by PREFERENCE_FILE_KEY. There, mergeStoredData upserts newline-separated lines keyed
 * by their text before the first ':', removeStoredKey drops one key, and clearStoredData wipes the
 * file and cancels the pending alarm. Only filterNumeric keeps state between calls, in lastInput.
 */
package elvovio.android.bibliofil.emergency;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

import elvovio.android.bibliofil.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public abstract class EmergencyHelper {

    static final int LOGS_NOTIFICATION_ID = 100001;
    /**
     * Source text seen by the previous filterNumeric call; being static, it is shared by every
     * filter made by createNumericFilter.
     */
    private static CharSequence lastInput = "";

    /**
     * AlarmManager.cancel drops alarms whose PendingIntent matches this one, so it only hits an
     * alarm set with an intent for LogsNotSentAlarm and request code 0. If the alarm service is
     * unavailable, nothing happens.
     */
    static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, LogsNotSentAlarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Digits are allowed anywhere and 'n' or 'N' only at index 0, so "N12" and the empty string
     * pass while "1N" and "-1" fail.
     */
    private static boolean isNumberString(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!((s.charAt(i) >= '0' && s.charAt(i) <= '9') || (i == 0 && (s.charAt(i) == 'n' || s.charAt(i) == 'N')))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The method reference fits InputFilter.filter, so Android runs it on each insertion or
     * replacement in the field.
     */
    static InputFilter createAlphanumericFilter() {
        return EmergencyHelper::filterAlphanumeric;
    }

    static InputFilter createDayFilter() {
        return EmergencyHelper::filterDay;
    }

    static String getLabelWithNumber(Context context, int number) {
        return context.getString(R.string.lblNumber) + " " + number;
    }

    static String getLabelWithText(Context context, String text) {
        return context.getString(R.string.lblText) + " " + text;
    }

    static InputFilter createNumericFilter() {
        return EmergencyHelper::filterNumeric;
    }

    /**
     * Fields are joined by single spaces after the header, so an empty unit or count is written as
     * "0" to keep it as one token. Callers strip the header and the space after it.
     */
    static String formatTransactionLine(Context context, String type, String unit, String action,
                                        String date, String time, String count) {
        if (unit.length() == 0) {
            unit = "0";
        }
        if (count.length() == 0) {
            count = "0";
        }
        // With header text H, type "T", an empty unit, action "A", date "D", time "X" and count
        // "3", the result is "H T 0 A D X 3".
        return context.getString(R.string.trLineHeader) + " " + type + " " + unit + " " + action + " " + date + " " + time + " " + count;
    }

    static InputFilter createUppercaseFilter() {
        return EmergencyHelper::filterUppercase;
    }

    /**
     * Left-pads with zeros, so padNumber(7, 2) gives "07"; when the number already has length
     * digits or more, padding is zero or negative, the loop never runs and the number is returned
     * as is.
     */
    private static String padNumber(int number, int length) {
        StringBuilder builder = new StringBuilder();
        int padding = length - Integer.toString(number).length();
        //noinspection StatementWithEmptyBody
        for (int i = padding; i-- > 0; builder.append("0")) {
            // no statement required
        }
        builder.append(number);
        return builder.toString();
    }

    static void clearStoredData(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.apply();
        cancelAlarm(context);
    }

    static void removeStoredKey(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Wall-clock time in the Europe/Oslo zone, whatever the device zone, as HH:mm:ss on a 24-hour
     * clock; 9:05:03 becomes "09:05:03".
     */
    static String getCurrentTime() {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Europe/Oslo"));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        return padNumber(hour, 2) + ":" + padNumber(minute, 2) + ":" + padNumber(second, 2);
    }

    static String getCurrentDate() {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Europe/Oslo"));
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so the +1 gives 1 to 12 and month index 2 is written "03";
        // the result has the form yyyyMMdd with no separators.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return padNumber(year, 4) + padNumber(month, 2) + padNumber(day, 2);
    }

    /**
     * Allowed characters are '+', ',', '-', the digits, ':' and ASCII letters. One disallowed
     * character rejects the whole edit by returning the text it would replace, which leaves the
     * field unchanged, while null accepts the edit as typed.
     */
    private static CharSequence filterAlphanumeric(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            if (source.charAt(i) >= '+' && source.charAt(i) <= '-' ||
                    (source.charAt(i) >= '0' && source.charAt(i) <= ':') ||
                    (source.charAt(i) >= 'A' && source.charAt(i) <= 'Z') ||
                    (source.charAt(i) >= 'a' && source.charAt(i) <= 'z')) {
                // keep character
            } else {
                return dest.subSequence(dstart, dend);
            }
        }
        return null;
    }

    /**
     * Checks the text the field would hold after the edit, which must be a whole number from 1 to
     * 365 with no leading zero. For "36" plus "5", the result 365 is accepted; for "36" plus "6",
     * the edit is cancelled.
     */
    private static CharSequence filterDay(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            String newVal = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            // Returning "" when the field would become empty lets deletions through.
            if (newVal.length() == 0) {
                return "";
            }
            // A leading zero drops the inserted text but still removes any replaced range, so
            // typing "0" into an empty field yields nothing.
            if (newVal.charAt(0) == '0') {
                return "";
            }
            int input = Integer.parseInt(newVal);
            if (input < 1 || input > 365) {
                return dest.subSequence(dstart, dend);
            }
        } catch (NumberFormatException nfe) {
            return dest.subSequence(dstart, dend);
        }
        return null;
    }

    /**
     * Accepts an edit when the resulting field text passes isNumberString; an empty source, as in
     * a pure deletion, is accepted at once.
     */
    private static CharSequence filterNumeric(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (start == end) return null;
        if (!isNumberString(dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length()))) {
            // Covers a keyboard that resends the whole composing word with one more character. If
            // source is exactly lastInput plus one character and the current text plus that
            // character is numeric, only that character is inserted; otherwise the edit is
            // cancelled.
            if (source.length() == lastInput.length() + 1 && source.toString().startsWith(lastInput.toString())) {
                if (isNumberString(dest.toString() + source.charAt(source.length() - 1))) {
                    lastInput = source;
                    return source.subSequence(source.length() - 1, source.length());
                }
            }
            lastInput = source;
            return dest.subSequence(dstart, dend);
        }
        // lastInput is updated on every path, so the next call compares against this source.
        lastInput = source;
        return null;
    }

    private static CharSequence filterUppercase(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String s = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        s = s.toUpperCase();
        if ("".equals(s) || "I".equals(s) || "U".equals(s)) {
            return s;
        }
        return dest.subSequence(dstart, dend);
    }

    /**
     * Upserts newline-separated lines under preferenceKey. A new line replaces the first stored
     * line that starts with its text before the first ':'. New lines with no ':' or no match are
     * added. New lines come first in their own order, followed by the stored lines that were not
     * replaced.
     */
    static void mergeStoredData(Context context, String preferenceKey, String data) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE);
        String storedData = sharedPref.getString(preferenceKey, "");
        // With nothing stored, split yields one empty element, which is carried to the end unless
        // a new line replaces it.
        String[] storedDataArray = storedData.split("\n");
        boolean[] replaced = new boolean[storedDataArray.length];
        String[] dataArray = data.split("\n");
        StringBuilder combinedData = new StringBuilder();
        String s;
        int separatorAt;
        mainLoop:
        for (String string : dataArray) {
            s = string;
            // Example: stored "a:1\nb:2" merged with "b:9\nc:3" gives "b:9\nc:3\na:1".
            separatorAt = s.indexOf(":");
            if (separatorAt != -1) {
                for (int j = 0; j < storedDataArray.length; j++) {
                    // startsWith matches on prefix only, so the key "a" also matches a stored line
                    // "ab:5", and the first matching stored line wins.
                    if (storedDataArray[j].startsWith(s.substring(0, separatorAt))) {
                        // The current entry in the new data should replace the
                        // entry at the corresponding location in the stored data
                        if (combinedData.length() != 0) {
                            combinedData.append("\n");
                        }
                        combinedData.append(s);
                        replaced[j] = true;
                        continue mainLoop;
                    }
                }
            }
            // The current entry in the new data is entirely new, and
            // should just be added to the combinedData
            if (combinedData.length() != 0) {
                combinedData.append("\n");
            }
            combinedData.append(s);
        }
        // Stored lines that were not replaced keep their relative order after the new lines.
        for (int i = 0; i < replaced.length; i++) {
            if (!replaced[i]) {
                if (combinedData.length() != 0) {
                    combinedData.append("\n");
                }
                combinedData.append(storedDataArray[i]);
            }
        }
        Log.d("StaticEmergencyMethods", "storeData: " + combinedData);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(preferenceKey, combinedData.toString());
        // apply writes to disk asynchronously, though later reads through this SharedPreferences
        // see the new value at once.
        editor.apply();
    }
}
