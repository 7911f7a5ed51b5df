/*
 * Robolectric tests of the emergency log: EmergencyStartPage with its loan, item and transfer
 * tabs, EditLogActivity, the LogsNotSentAlarm receiver and the EmergencyHelper rules. The helpers
 * work on the live view tree. tab finds a tab's fragment view by class, rows flattens each
 * TableRow into a space-joined line, and add types into the LabeledEditText fields in order and
 * clicks "Legg til". Stored entries are read from the shared preferences file named by
 * R.string.pendingLogsFile, and alarms are read through the shadow AlarmManager.
 */
package elvovio.android.bibliofil.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Support.find;
import static testsupport.Support.first;
import static testsupport.Support.latestDialog;
import static testsupport.Support.message;
import static testsupport.Support.title;
import static testsupport.Support.waitFor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import elvovio.android.bibliofil.R;
import elvovio.android.bibliofil.startUp.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import testsupport.RecordingWebView;
import views.LabeledEditText;
import views.TabHeaderStrip;

/**
 * RecordingWebView shadows WebView, letting tests read the last loaded URL, the WebViewClient and
 * the registered JavaScript interfaces.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class EmergencyTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // These lists are static on EmergencyStartPage and outlive any one activity. Without this
        // reset, entries from one test would appear in the next.
        EmergencyStartPage.loans = new ArrayList<>();
        EmergencyStartPage.transactions = new ArrayList<>();
    }

    private static EmergencyStartPage open() {
        EmergencyStartPage page = Robolectric.buildActivity(EmergencyStartPage.class).setup().get();
        // The condition is always true; this call is used throughout as a settling step after each
        // action.
        waitFor(() -> true);
        return page;
    }

    private static View tab(EmergencyStartPage page, int index) {
        // Fragments without a view are skipped, and findFirst().get() throws if the wanted tab has
        // no view yet.
        return page.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getView() != null && classOf(index).isInstance(f))
                .map(Fragment::getView).findFirst().get();
    }

    private static Class<?> classOf(int index) {
        // Index 0 is the loan tab, 1 is the item tab, and any other index is the transfer tab.
        return index == 0 ? EmergencyEntryFragment.class : index == 1 ? EmergencyItemFragment.class : TransferFragment.class;
    }

    private static List<String> rows(View tab) {
        List<String> rows = new ArrayList<>();
        for (TableRow row : find(tab, TableRow.class)) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < row.getChildCount(); i++) {
                // Cells are joined by single spaces, so the cells U, L1 and N2 give "U L1 N2". A
                // child that is not a TextView throws ClassCastException.
                line.append(i == 0 ? "" : " ").append(((TextView) row.getChildAt(i)).getText());
            }
            rows.add(line.toString());
        }
        return rows;
    }

    private static void add(View tab, String... values) {
        List<LabeledEditText> fields = find(tab, LabeledEditText.class);
        // The values fill the fields in view order, and any fields beyond the values keep their
        // text.
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        for (Button button : find(tab, Button.class)) {
            // Every button whose text is "Legg til" is clicked. contentEquals compares against a
            // CharSequence of any type.
            if ("Legg til".contentEquals(button.getText())) {
                button.performClick();
            }
        }
        waitFor(() -> true);
    }

    private Map<String, ?> stored() {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences(context.getString(R.string.pendingLogsFile), 0).getAll();
    }

    private AlarmManager alarms() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void threeTabsSwitchByTapAndBySwipe() {
        EmergencyStartPage page = open();
        TabHeaderStrip tabs = first(page, TabHeaderStrip.class);
        ViewPager pager = first(page, ViewPager.class);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Utlån", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("Innlevering", String.valueOf(tabs.getTabAt(1).getText()));
        assertEquals("Overføring", String.valueOf(tabs.getTabAt(2).getText()));
        // Selecting a tab is expected to move the pager, and moving the pager is expected to
        // select the tab.
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, tabs.getSelectedTabPosition());
    }

    @Test
    public void loanIsAddedOnTopStoredAndAlarmed() {
        EmergencyStartPage page = open();
        View loans = tab(page, 0);
        add(loans, "L123", "N456");
        // The expected row is type U, then unit, action, an eight-digit date, an hh:mm:ss time and
        // a count of 0.
        assertTrue(rows(loans).get(0).matches("U L123 N456 \\d{8} \\d\\d:\\d\\d:\\d\\d 0"));
        assertEquals(1, stored().size());
        String line = (String) stored().values().iterator().next();
        // The stored value is expected to start with user and text lines holding -1, before the
        // transaction line.
        assertTrue(line, line.startsWith("Brukernr: -1\nTekst: -1\nTransaksjon: U L123 N456 "));
        // One alarm is expected once the first entry is stored.
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());

        add(loans, "L123", "N457");
        // The newest entry is expected on top, as row 0.
        assertTrue(rows(loans).get(0).startsWith("U L123 N457 "));
        // After adding, the action field is expected to be empty while the unit field keeps L123.
        assertEquals("", find(loans, LabeledEditText.class).get(1).getText());
        assertEquals("L123", find(loans, LabeledEditText.class).get(0).getText());
    }

    @Test
    public void emptyUnitWarnsAndEnterMovesToTheAction() {
        EmergencyStartPage page = open();
        View loans = tab(page, 0);
        // An empty unit is expected to show the unitWarning dialog and add no row.
        add(loans, "", "N456");
        assertEquals(context.getString(R.string.unitWarning), message(latestDialog()));
        assertTrue(rows(loans).isEmpty());

        List<EditText> edits = find(loans, EditText.class);
        edits.get(0).setText("L1");
        edits.get(0).requestFocus();
        // Pressing Enter in the unit field is expected to move focus to the action field. The
        // key-up of that same press must not add an entry.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(edits.get(1).isFocused());
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue("the release of that Enter submits nothing", rows(loans).isEmpty());
    }

    @Test
    public void itemIsAddedAndReachesTheTransfer() {
        EmergencyStartPage page = open();
        View items = tab(page, 1);
        add(items, "N789");
        // Item rows hold 0 in the unit column.
        assertTrue(rows(items).get(0).matches("I 0 N789 \\d{8} \\d\\d:\\d\\d:\\d\\d 0"));
        // Item entries are also expected to appear in EmergencyStartPage.transactions.
        assertEquals(1, EmergencyStartPage.transactions.size());
        assertEquals("I", EmergencyStartPage.transactions.get(0).getType());
        assertEquals("N789", EmergencyStartPage.transactions.get(0).getAction());
    }

    @Test
    public void restartShowsTheStoredEntriesInTheirTabs() throws Exception {
        EmergencyStartPage page = open();
        add(tab(page, 0), "L1", "N2");
        Thread.sleep(1100); // entries are keyed by their second
        add(tab(page, 1), "N3");
        // Clearing the static lists leaves only the stored preferences, so the restarted page must
        // rebuild both tabs from storage.
        freshProcess();

        EmergencyStartPage restarted = open();
        assertEquals(1, rows(tab(restarted, 0)).size());
        assertTrue(rows(tab(restarted, 0)).get(0).startsWith("U L1 N2 "));
        assertEquals(1, rows(tab(restarted, 1)).size());
        assertTrue(rows(tab(restarted, 1)).get(0).startsWith("I 0 N3 "));
        // Both restored entries, the loan and the item, are expected in transactions.
        assertEquals(2, EmergencyStartPage.transactions.size());
    }

    @Test
    public void tappedRowIsEditedAndDeleted() {
        EmergencyStartPage page = open();
        View loans = tab(page, 0);
        add(loans, "L1", "N2");
        find(loans, TableRow.class).get(0).performClick();
        Intent edit = shadowOf(page).getNextStartedActivity();
        // The tapped row's index reaches EditLogActivity as the tableIndex extra, and row 0 is the
        // newest entry.
        assertEquals(0, edit.getIntExtra("elvovio.android.webapp.tableIndex", -1));

        EditLogActivity editor = Robolectric.buildActivity(EditLogActivity.class, edit).setup().get();
        List<LabeledEditText> fields = find(editor.getWindow().getDecorView(), LabeledEditText.class);
        assertEquals(2, fields.size());
        assertEquals("L1", fields.get(0).getText());
        // The unit field is expected to take plain text, and only the class bits are compared,
        // through TYPE_MASK_CLASS.
        assertEquals(InputType.TYPE_CLASS_TEXT,
                find(fields.get(0), EditText.class).get(0).getInputType() & InputType.TYPE_MASK_CLASS);
        fields.get(1).setText("N99");
        clickButton(editor, "Lagre");
        // Saving is expected to rewrite the stored line and finish the editor with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        String line = (String) stored().values().iterator().next();
        assertTrue(line, line.contains("Transaksjon: U L1 N99 "));
        // The result is handed back to the start page, which is expected to reload the tab with
        // the edited action.
        shadowOf(page).receiveResult(edit, Activity.RESULT_OK, null);
        waitFor(() -> true);
        assertTrue(rows(tab(page, 0)).get(0).startsWith("U L1 N99 "));

        // A second editor opened on the same intent deletes the entry once the confirmation
        // dialog's positive button is clicked.
        EditLogActivity deleter = Robolectric.buildActivity(EditLogActivity.class, edit).setup().get();
        clickButton(deleter, "Slett");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertTrue(stored().isEmpty());
        assertTrue(deleter.isFinishing());
    }

    private static void clickButton(Activity activity, String text) {
        for (Button button : find(activity.getWindow().getDecorView(), Button.class)) {
            if (text.contentEquals(button.getText())) {
                button.performClick();
            }
        }
        waitFor(() -> true);
    }

    @Test
    public void transferPagePushesEveryEntryAndCompletedUploadEmptiesAll() throws Exception {
        EmergencyStartPage page = open();
        add(tab(page, 0), "L1", "N2");
        add(tab(page, 1), "N3");
        first(page, TabHeaderStrip.class).getTabAt(2).select();
        waitFor(() -> true);
        WebView webView = find(tab(page, 2), WebView.class).get(0);
        RecordingWebView web = Shadow.extract(webView);
        // The page-finished callback is invoked by hand. After it, the last loaded URL is expected
        // to be the JavaScript call that pushes all entries.
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        String pushed = web.getLastLoadedUrl();
        assertTrue(pushed, pushed.startsWith("javascript:transferScripts.returnOfSetTransactionData(setTransactionsData('U L1 N2 "));
        // Entries are expected to be joined by the same separator string that is passed as the
        // last argument, with the entry count 2 just before it.
        assertTrue(pushed, pushed.contains("nwlnnwlnI 0 N3 ") && pushed.endsWith("', 2, 'nwlnnwln'))"));

        Object bridge = web.getJavascriptInterface("transferScripts");
        // The bridge is reached by reflection. The upload-complete notice is expected to clear
        // storage, the transactions list, the item rows and the alarm, and then show the success
        // dialog.
        bridge.getClass().getMethod("notify", String.class).invoke(bridge, "TRANSUPLOAD_COMPLETE");
        waitFor(() -> true);
        assertTrue(stored().isEmpty());
        assertTrue(EmergencyStartPage.transactions.isEmpty());
        assertTrue(rows(tab(page, 1)).isEmpty());
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        assertEquals(context.getString(R.string.success_title), title(latestDialog()));
        assertEquals(context.getString(R.string.success_text), message(latestDialog()));
    }

    @Test
    public void pullToRefreshReloadsTheTabAndStops() throws Exception {
        EmergencyStartPage page = open();
        SwipeRefreshLayout refresh = first(page, SwipeRefreshLayout.class);
        add(tab(page, 0), "L1", "N2");
        refresh.setRefreshing(true);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field, so the
        // refresh can be triggered without a swipe gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // On a log tab, refreshing is expected to stop at once and leave the rows unchanged.
        assertFalse(refresh.isRefreshing());
        assertEquals(1, rows(tab(page, 0)).size());

        first(page, TabHeaderStrip.class).getTabAt(2).select();
        waitFor(() -> true);
        WebView webView = find(tab(page, 2), WebView.class).get(0);
        RecordingWebView web = Shadow.extract(webView);
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // On the transfer tab, refreshing is expected to push the entries again and keep spinning
        // until the page answers through returnOfSetTransactionData.
        assertTrue(web.getLastLoadedUrl().contains("setTransactionsData('U L1 N2 "));
        Object bridge = web.getJavascriptInterface("transferScripts");
        bridge.getClass().getMethod("returnOfSetTransactionData", String.class).invoke(bridge, "1");
        waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void alarmNotifiesPendingEntriesOrCancelsItself() {
        // Two lines are stored directly, without going through the UI, so the alarm finds two
        // pending entries.
        EmergencyHelper.mergeStoredData(context, "k1", "Transaksjon: U L1 N2 20261216 10:00:00 0");
        EmergencyHelper.mergeStoredData(context, "k2", "Transaksjon: I 0 N3 20261216 10:01:00 0");
        new LogsNotSentAlarm().onReceive(context, new Intent());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        // Notification.number is expected to equal the count of stored entries.
        assertEquals(2, notifications.get(0).number);
        assertEquals("2 nødutlån venter på overføring", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), opens.getComponent().getClassName());
        // The notification is expected to open StartActivity with the emergencyNotification extra
        // set to 1.
        assertEquals(1, opens.getIntExtra("elvovio.android.emergencyNotification", 0));

        EmergencyHelper.clearStoredData(context);
        add(tab(open(), 0), "L1", "N2");
        // Removing the only stored key leaves the alarm scheduled. The receiver is then expected
        // to cancel the alarm when it finds nothing pending.
        EmergencyHelper.removeStoredKey(context, stored().keySet().iterator().next());
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        new LogsNotSentAlarm().onReceive(context, new Intent());
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }

    // --- the rules the log rests on

    private static CharSequence type(InputFilter filter, String existing, String typed) {
        // Simulates typing by offering the typed text for insertion at the end of the existing
        // text. The filter's return value decides what is inserted.
        SpannableStringBuilder dest = new SpannableStringBuilder(existing);
        // Under the InputFilter contract, null accepts the typed text as it is, while a returned
        // empty CharSequence inserts nothing.
        return filter.filter(typed, 0, typed.length(), dest, existing.length(), existing.length());
    }

    @Test
    public void inputFiltersKeepOnlyTheirCharacters() {
        InputFilter unit = EmergencyHelper.createAlphanumericFilter();
        // The unit filter accepts letters, digits and the characters - , + and :, but rejects
        // spaces, so all of "c d" is dropped.
        assertNull(type(unit, "ab", "C-1,+:"));
        assertEquals("", type(unit, "ab", "c d").toString());

        InputFilter action = EmergencyHelper.createNumericFilter();
        // The action filter accepts an N at the start but rejects an N after a digit.
        assertNull(type(action, "", "N12"));
        assertEquals("", type(action, "1", "N").toString());

        InputFilter days = EmergencyHelper.createDayFilter();
        // The day filter checks the whole resulting number: 365 passes, while 366 and a leading 0
        // do not.
        assertNull(type(days, "36", "5"));
        assertEquals("", type(days, "36", "6").toString());
        assertEquals("", type(days, "", "0").toString());

        InputFilter kind = EmergencyHelper.createUppercaseFilter();
        // The kind filter turns i into I, rejects other letters such as X, and rejects a second
        // character.
        assertEquals("I", type(kind, "", "i").toString());
        assertEquals("", type(kind, "", "X").toString());
        assertEquals("", type(kind, "U", "U").toString());
    }

    @Test
    public void mergeReplacesLinesByTheirKeyAndKeepsTheRest() {
        EmergencyHelper.mergeStoredData(context, "k", "Brukernr: 1\nTekst: a\nTransaksjon: U L1 N2 d t 0");
        EmergencyHelper.mergeStoredData(context, "k", "Transaksjon: U L1 N3 d t 0\nNy linje");
        // The old Transaksjon line is expected to be replaced and the new lines to come first. The
        // Brukernr and Tekst lines, which are absent from the new text, are expected to be kept
        // after them.
        assertEquals("Transaksjon: U L1 N3 d t 0\nNy linje\nBrukernr: 1\nTekst: a", stored().get("k"));
    }

    @Test
    public void transactionLineWritesEmptyUnitAndCountAsZero() {
        // An empty unit and an empty count are both expected to be written as 0, giving "I 0 N3
        // ...".
        assertEquals("Transaksjon: I 0 N3 20261216 10:00:00 0",
                EmergencyHelper.formatTransactionLine(context, "I", "", "N3", "20261216", "10:00:00", ""));
    }
}
