package elvovio.android.bibliofil.emergency;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import elvovio.android.bibliofil.R;
import elvovio.android.bibliofil.libraryActivities.AppHelper;

import java.util.Map;

/**
 * A CustomView displaying a table of log entries
 */
public class EmergencyLogView extends ScrollView {
    /**
     * A ScrollView holds a single child, so all rows live in this one table.
     */
    private TableLayout table;

    /**
     * Constructor for the view
     * @param context The context
     */
    public EmergencyLogView(Context context) {
        super(context);

        initTable();
    }

    /**
     * Adds the log entry to the view
     * @param toShow The entry to show
     */
    private void addEntryRow(EmergencyEntry toShow) {
        insertRow(
                toShow.getType(),
                toShow.getUnit(),
                toShow.getAction(),
                toShow.getDate(),
                toShow.getTime(),
                Integer.toString(toShow.getCount()));
    }

    /**
     * Inserts a row to the table
     * @param col1 The first row column
     * @param col2 The second row column
     * @param col3 The third row column
     * @param col4 The fourth row column
     * @param col5 The fifth row column
     * @param col6 The sixth row column
     */
    private void insertRow(final String col1, final String col2, final String col3,
                          final String col4, final String col5, final String col6) {
        int dp8 = (int) AppHelper.dpToPixels(8, getContext());
        int dp16 = dp8 * 2;

        TableRow newRow = new TableRow(getContext());
        AppHelper.assignViewId(newRow);
        // The row is clickable so the ripple selector shows and the click opens the editor.
        newRow.setClickable(true);

        newRow.addView(createCell(col1));
        newRow.addView(createCell(col2));
        newRow.addView(createCell(col3));
        newRow.addView(createCell(col4));
        newRow.addView(createCell(col5));
        newRow.addView(createCell(col6));

        // Add some spacing to the top and the bottom
        newRow.setPadding(0, dp8, 0, dp8);

        // Set selector for ripple effect on click
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        newRow.setBackgroundResource(outValue.resourceId);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp16, 0, dp16, 0);
        newRow.setLayoutParams(lp);

        // Index 0 puts each new row at the top, so the table lists entries newest first.
        table.addView(newRow, 0);

        // The row is matched by date and time (columns four and five), not by table position.
        // Table order is reversed and filtered by type.
        newRow.setOnClickListener(v -> openEntryEditor(col4, col5, v));
    }

    /**
     * Creates a new <code>TextView</code> for use in the table
     * @param text The text to display
     * @return A <code>TextView</code> with this text
     */
    private TextView createCell(String text) {
        TextView view = new TextView(getContext());
        AppHelper.assignViewId(view);

        view.setText(text);
        // The text size is a string resource parsed as an int. A non-integer value throws
        // NumberFormatException.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(getResources().getString(R.string.resultTextSize)));
        TableRow.LayoutParams lp = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, (int) AppHelper.dpToPixels(8, getContext()), 0);
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * Initializes the log table
     */
    private void initTable() {
        AppHelper.assignViewId(this);

        this.table = new TableLayout(getContext());
        AppHelper.assignViewId(table);
        table.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        this.addView(table);
    }

    /**
     * Called when a row is clicked, opens an entry editor corresponding to the row
     * @param date The fourth row column
     * @param time The fifth row column
     * @param v The view
     */
    private void openEntryEditor (String date, String time, View v) {

        // Stays -1 if nothing matches, and is passed on as-is. Only the first entry with the same
        // date and time strings is found.
        int entryIndex = -1;

        for(int i = 0; i < EmergencyStartPage.loans.size(); i++) {
            EmergencyEntry entry = EmergencyStartPage.loans.get(i);
            if(entry.getDate().equals(date) && entry.getTime().equals(time)) {
                entryIndex = i;
                break;
            }
        }

        Intent i = new Intent(getContext(), EditLogActivity.class);
        i.putExtra("elvovio.android.webapp.tableIndex",
                entryIndex);

        // The editor opens only when hosted by EmergencyStartPage. Otherwise the click does
        // nothing.
        if(getContext() instanceof EmergencyStartPage) {
            ((EmergencyStartPage) getContext()).startActivityForResult(i, EmergencyStartPage.requestCode);
        }
    }

    // Sets an inexact repeating alarm that starts in 24 hours, that will go off if logs are not fixed
    private void scheduleDailyAlarm() {
        AlarmManager alarmMgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(getContext(), LogsNotSentAlarm.class);
        PendingIntent pi;

        // From S on, a PendingIntent must declare its mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getBroadcast(getContext(), 0, i, PendingIntent.FLAG_MUTABLE);
        } else {
            pi = PendingIntent.getBroadcast(getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if(alarmMgr != null) {
            // ELAPSED_REALTIME does not wake the device. The first firing comes one day from now,
            // then daily, with inexact timing. The same intent and request code replace any
            // earlier alarm.
            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY,
                    pi);
        }
    }

    // Checks if the view can be scrolled up
    boolean canScrollUp() {
        // -1 checks upward: true once scrolled away from the top.
        return super.canScrollVertically(-1);
    }

    // Adds an entry to the view
    void addEntry(String typeOfEntry, String unit, String action, String count) {

        String date = EmergencyHelper.getCurrentDate();
        String time = EmergencyHelper.getCurrentTime();

        // A null or empty unit or count becomes "0". The count must parse as an int below.
        if(unit == null || unit.isEmpty()) {
            unit = "0";
        }

        if(count == null || count.isEmpty()) {
            count = "0";
        }

        insertRow(typeOfEntry,
                unit,
                action,
                date,
                time,
                count);

        EmergencyEntry logEntry = new EmergencyEntry();
        logEntry.setType(typeOfEntry);
        logEntry.setUnit(unit);
        logEntry.setAction(action);
        logEntry.setDate(date);
        logEntry.setTime(time);
        logEntry.setCount(Integer.parseInt(count));
        logEntry.setLocalUser(PreferenceManager
                        .getDefaultSharedPreferences(getContext())
                        .getInt(getContext().getString(R.string.userLocal), -1));
        logEntry.setRemoteUser(PreferenceManager
                .getDefaultSharedPreferences(getContext())
                .getString(getContext().getString(R.string.userRemote), "-1"));

        EmergencyStartPage.loans.add(logEntry);

        SharedPreferences settings = getContext().getSharedPreferences(
                getResources().getString(R.string.pendingLogsFile),
                Context.MODE_PRIVATE);
        // This count is read before savePendingLog. Zero therefore means this is the first pending
        // log, and only then is the alarm scheduled.
        Map<String, ?> settingsMap = settings.getAll();
        int entries = settingsMap.values().size();

        String localUserLine = EmergencyHelper.getLabelWithNumber(getContext(), logEntry.getLocalUser());
        String remoteUserLine = EmergencyHelper.getLabelWithText(getContext(), logEntry.getRemoteUser());
        String entry = EmergencyHelper.formatTransactionLine(getContext(),
                typeOfEntry,
                unit,
                action,
                date,
                time,
                count);
        // Key is date plus time. The value is local user, remote user and entry, one per line.
        EmergencyHelper.mergeStoredData(getContext(), date+time, localUserLine+"\n"+remoteUserLine+"\n"+entry);

        if(entries == 0) {
            scheduleDailyAlarm();
        }
    }

    // Adds all entries to the view of the specified type
    void reloadEntries(String typeToShow) {
        // The table is cleared, then only entries of the given type are re-added. Each goes to the
        // top, so list order is reversed.
        this.table.removeAllViews();

        for(EmergencyEntry entry : EmergencyStartPage.loans) {
            if(typeToShow.equals(entry.getType())) {
                addEntryRow(entry);
            }
        }

        // The host is notified after every reload, including those from onCreateView.
        if(getContext() instanceof EmergencyStartPage) {
            ((EmergencyStartPage) getContext()).onLogReloaded();
        }
    }
}
