/*
 * Drives StartActivity under Robolectric against a ListServer that is started before each test
 * with a user name and password, and checks the county and library spinners, the autocomplete
 * field, the options menu and the dialogs. Each test builds the activity and then calls waitFor,
 * which runs the main looper until list loading on other threads has reached the spinners. The
 * county and library helpers pick spinners by their order in the view tree. A pick is confirmed
 * through the "Fortsett" button and checked through the intent the activity starts next. Some
 * tests depend on state that outlives one activity instance, such as the last opened library, the
 * tester list and AppHelper's key-verified flag.
 */
package elvovio.android.bibliofil.startUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Support.find;
import static testsupport.Support.first;
import static testsupport.Support.login;
import static testsupport.Support.latestDialog;
import static testsupport.Support.menu;
import static testsupport.Support.message;
import static testsupport.Support.title;
import static testsupport.Support.select;
import static testsupport.Support.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import org.robolectric.RuntimeEnvironment;

import elvovio.android.bibliofil.R;
import elvovio.android.bibliofil.emergency.EmergencyStartPage;
import elvovio.android.bibliofil.libraryActivities.AppHelper;
import elvovio.android.bibliofil.libraryActivities.AtLibraryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standins.ListServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * A new server for each test, closed in stopServer, so a failing flag set in one test never
     * reaches the next.
     */
    private ListServer server;
    /**
     * The application context, used to build intents, read string resources and set AppHelper
     * flags before an activity exists.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Tests log in with this password to get the tester list, and with any other password to
        // get a refusal.
        server = ListServer.start("tester", "hemmelig");
    }

    @After
    public void stopServer() {
        server.close();
    }

    private StartActivity startLoaded(Intent intent) {
        // setup() runs the activity through create, start, resume and visible, but the list is
        // fetched in the background, so the spinners are not filled yet when it returns.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // A count above one means at least one county has arrived besides the leading "Velg fylke"
        // entry.
        waitFor(() -> county(activity).getCount() > 1);
        return activity;
    }

    private StartActivity startLoaded() {
        return startLoaded(new Intent(context, StartActivity.class));
    }

    private static Spinner county(StartActivity activity) {
        // This is the first Spinner in a depth-first walk of the decor view and library() is the
        // second, so changing the layout order would swap them.
        return find(activity.getWindow().getDecorView(), Spinner.class).get(0);
    }

    private static Spinner library(StartActivity activity) {
        return find(activity.getWindow().getDecorView(), Spinner.class).get(1);
    }

    private static List<String> entries(Spinner spinner) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // String.valueOf turns a null item into "null" rather than failing.
            entries.add(String.valueOf(spinner.getItemAtPosition(i)));
        }
        return entries;
    }

    /** Picks Innlandet in the county spinner, then Lillehammer bibliotek in the library spinner. */
    private static void pickLillehammer(StartActivity activity) {
        // In the public list, position 1 is Innlandet, which leaves the prompt, Hamar and
        // Lillehammer in the library spinner, so position 2 is Lillehammer.
        county(activity).setSelection(1);
        // The library spinner is refilled only after the county selection has gone through the
        // looper, so selecting before this wait would pick from the old list.
        waitFor(() -> library(activity).getCount() == 3);
        library(activity).setSelection(2);
    }

    private static void clickContinue(StartActivity activity) {
        // Every button whose text is "Fortsett" gets clicked, and if there is none, nothing
        // happens.
        for (Button button : find(activity.getWindow().getDecorView(), Button.class)) {
            if ("Fortsett".contentEquals(button.getText())) {
                button.performClick();
            }
        }
    }

    @Test
    public void startLoadsTheListIntoSpinnersAndAutocomplete() {
        StartActivity activity = startLoaded();
        assertEquals(List.of("Velg fylke", "Innlandet", "Oslo"), entries(county(activity)));
        assertEquals(List.of("Velg bibliotek", "Deichman Oslo", "Hamar bibliotek", "Lillehammer bibliotek"),
                entries(library(activity)));
        // Three entries: the libraries alone, with no prompt entry.
        assertEquals(3, first(activity, AutoCompleteTextView.class).getAdapter().getCount());
    }

    @Test
    public void pickingCountyAndLibraryOpensItAndTheNextStartGoesThere() {
        StartActivity activity = startLoaded();
        clickContinue(activity);
        // With both spinners still on their prompts, pressing continue starts nothing.
        assertNull("nothing picked: nothing opens", shadowOf(activity).getNextStartedActivity());

        county(activity).setSelection(1);
        waitFor(() -> library(activity).getCount() == 3);
        assertEquals(List.of("Velg bibliotek", "Hamar bibliotek", "Lillehammer bibliotek"), entries(library(activity)));
        library(activity).setSelection(2);
        clickContinue(activity);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(AtLibraryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Lillehammer bibliotek", opened.getStringExtra("elvovio.android.webapp.picked_library"));
        // The expected URL is the server's base URL followed by the library's path, so it follows
        // whatever port the server was given.
        assertEquals(server.url() + "/lillehammer/cgi-bin/m2", opened.getStringExtra("elvovio.android.webapp.picked_library_url"));
        assertEquals(3405000, opened.getIntExtra("elvovio.android.webapp.picked_library_id", 0));
        // The start screen finishes itself once a library is opened.
        assertTrue(activity.isFinishing());

        // A fresh start with no extras goes straight to the library picked last, with no need to
        // wait for the list.
        StartActivity next = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent reopened = shadowOf(next).getNextStartedActivity();
        assertEquals("Lillehammer bibliotek", reopened.getStringExtra("elvovio.android.webapp.picked_library"));
    }

    @Test
    public void continueWithoutCountyOpensTheLibraryOfTheSortedList() {
        StartActivity activity = startLoaded();
        // With the county left on its prompt, the library spinner holds every library in sorted
        // order, so position 1 is Deichman Oslo.
        library(activity).setSelection(1);
        clickContinue(activity);
        assertEquals("Deichman Oslo", shadowOf(activity).getNextStartedActivity()
                .getStringExtra("elvovio.android.webapp.picked_library"));
    }

    @Test
    public void autocompletePickMovesBothSpinners() {
        StartActivity activity = startLoaded();
        AutoCompleteTextView autoComplete = first(activity, AutoCompleteTextView.class);
        // The click listener expects an AdapterView, so a ListView over the autocomplete adapter
        // plays the dropdown.
        ListView list = new ListView(activity);
        list.setAdapter(autoComplete.getAdapter());
        // Stays -1 if no entry matches.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("Lillehammer bibliotek".equals(list.getItemAtPosition(i).toString())) {
                position = i;
            }
        }
        // Calls the listener as a dropdown tap would, passing the position as the id as well.
        autoComplete.getOnItemClickListener().onItemClick(list, null, position, position);
        // A condition that is already true runs the main looper once, so the selections the
        // listener posted take effect.
        waitFor(() -> true);
        assertEquals(1, county(activity).getSelectedItemPosition());
        assertEquals("Lillehammer bibliotek", library(activity).getSelectedItem());
    }

    @Test
    public void failingServerOffersRetryWhichLoadsAgain() {
        StartActivity activity = startLoaded();
        server.setFailing(true);
        SwipeRefreshLayout refresh = first(activity, SwipeRefreshLayout.class);
        // Reads the private mListener field to start a refresh as a swipe gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        AlertDialog retry = latestDialog();
        assertEquals(context.getString(R.string.reload_message), message(retry));
        // The refresh indicator must be stopped once the failure dialog is up.
        assertFalse(refresh.isRefreshing());

        server.setFailing(false);
        // Clearing the adapter means the wait below can only succeed after the retry has loaded
        // the list again.
        county(activity).setAdapter(null);
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> county(activity).getAdapter() != null && county(activity).getCount() == 3);
    }

    @Test
    public void wrongLoginShowsErrorWhoseOkReopensLoginWithTheTypedFields() {
        StartActivity activity = startLoaded();
        Menu menu = menu(activity);
        assertEquals("Logg inn", menu.findItem(R.id.login).getTitle().toString());
        // When not logged in, the emergency page item is hidden.
        assertFalse(menu.findItem(R.id.emergency_page).isVisible());
        select(activity, R.id.login);
        login("ola", "feil");
        AlertDialog error = latestDialog();
        assertEquals(context.getString(R.string.alt_library_login_failed), message(error));
        // The OK button on the error reopens the login dialog.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // The reopened dialog's two fields hold user then password, in view order, just as they
        // were typed.
        List<EditText> fields = find(latestDialog().getWindow().getDecorView(), EditText.class);
        assertEquals("ola", fields.get(0).getText().toString());
        assertEquals("feil", fields.get(1).getText().toString());
        assertFalse(AppHelper.isKeyVerified(activity));
    }

    @Test
    public void testerLoginLoadsTheTesterListWhichStaysUntilDropped() {
        StartActivity activity = startLoaded();
        select(activity, R.id.login);
        login("Tester", "hemmelig");
        // The tester list has one county, so the spinner holds the prompt plus Testfylke.
        waitFor(() -> county(activity).getCount() == 2);
        assertEquals(List.of("Velg fylke", "Testfylke"), entries(county(activity)));
        Menu menu = menu(activity);
        assertEquals("Glem lagret liste", menu.findItem(R.id.login).getTitle().toString());
        assertFalse(menu.findItem(R.id.emergency_page).isVisible());

        // A new activity shows the tester list again, so it was stored and not just held in the
        // first instance.
        StartActivity restarted = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor(() -> county(restarted).getCount() == 2);
        assertEquals(List.of("Velg fylke", "Testfylke"), entries(county(restarted)));

        // While the tester list is stored, the login item drops it: the public list comes back
        // (three entries), the stored code is emptied and the title returns to "Logg inn".
        select(restarted, R.id.login);
        waitFor(() -> county(restarted).getCount() == 3);
        assertEquals("", AppHelper.getStoredLibraryCode(restarted));
        assertEquals("Logg inn", menu(restarted).findItem(R.id.login).getTitle().toString());
    }

    @Test
    public void testerLoginWithWrongPasswordShowsTheError() {
        StartActivity activity = startLoaded();
        select(activity, R.id.login);
        login("tester", "gjett");
        // The refusal comes after the background check, so the test waits for the message and not
        // just for a dialog.
        waitFor(() -> latestDialog() != null && context.getString(R.string.alt_library_login_failed)
                .equals(message(latestDialog())));
        assertEquals("", AppHelper.getStoredLibraryCode(activity));
    }

    @Test
    public void loggedInListMergesTheInternEntriesAndOffersTheEmergencyPage() {
        // The flag is set before start so the first load already merges the internal entries; four
        // entries means the prompt, two counties and "Interne bibliotek".
        AppHelper.setKeyVerified(context, true);
        StartActivity activity = startLoaded();
        waitFor(() -> county(activity).getCount() == 4);
        assertEquals(List.of("Velg fylke", "Innlandet", "Oslo", "Interne bibliotek"), entries(county(activity)));
        county(activity).setSelection(2);
        waitFor(() -> library(activity).getCount() == 3);
        // Position 2 is Oslo, whose internal library is added after the public one.
        assertEquals(List.of("Velg bibliotek", "Deichman Oslo", "Deichman Oslo intern"), entries(library(activity)));

        Menu menu = menu(activity);
        assertEquals("Logg ut", menu.findItem(R.id.login).getTitle().toString());
        assertTrue(menu.findItem(R.id.emergency_page).isVisible());
        select(activity, R.id.emergency_page);
        assertEquals(EmergencyStartPage.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // While verified, the login item logs out and clears the flag.
        select(activity, R.id.login);
        assertFalse(AppHelper.isKeyVerified(activity));
    }

    @Test
    public void notificationStartOpensEmergencyPageOrAsksForLogin() {
        Intent fromNotification = new Intent(context, StartActivity.class)
                .putExtra("elvovio.android.emergencyNotification", 1);
        StartActivity notVerified = Robolectric.buildActivity(StartActivity.class, fromNotification).setup().get();
        // When not verified, nothing opens; instead a login dialog is shown.
        assertNull(shadowOf(notVerified).getNextStartedActivity());
        assertEquals("Logg inn", title(latestDialog()));

        AppHelper.setKeyVerified(context, true);
        StartActivity verified = Robolectric.buildActivity(StartActivity.class, fromNotification).setup().get();
        assertEquals(EmergencyStartPage.class.getName(),
                shadowOf(verified).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rotationKeepsListSelectionsAndTextWithoutLoading() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        waitFor(() -> county(controller.get()).getCount() == 3);
        pickLillehammer(controller.get());
        first(controller.get(), AutoCompleteTextView.class).setText("Lille");
        // Making the server fail before recreate means any reload would end in the retry dialog,
        // so the null dialog below proves that nothing was loaded again.
        server.setFailing(true);

        controller.recreate();
        waitFor(() -> true);
        StartActivity activity = controller.get();
        assertEquals(1, county(activity).getSelectedItemPosition());
        assertEquals("Lillehammer bibliotek", library(activity).getSelectedItem());
        assertEquals("Lille", first(activity, AutoCompleteTextView.class).getText().toString());
        // No dialog at all means the spinners and text came from saved state.
        assertNull(latestDialog());
    }

    @Test
    public void restoreFromAParcelledStateShowsTheSavedCountyAndLibrary() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        waitFor(() -> county(activity).getCount() == 3);
        pickLillehammer(activity);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Writing the bundle to a Parcel and reading it back checks that the saved state survives
        // the marshalling the system does; the activity's class loader is needed for any of its
        // own Parcelable values.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(StartActivity.class.getClassLoader());
        parcel.recycle();

        // With the server failing, the selections can only come from the restored bundle.
        server.setFailing(true);
        StartActivity recreated = Robolectric.buildActivity(StartActivity.class)
                .create(restored).start().restoreInstanceState(restored).resume().visible().get();
        waitFor(() -> true);
        assertEquals(1, county(recreated).getSelectedItemPosition());
        assertEquals("Lillehammer bibliotek", library(recreated).getSelectedItem());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletLayoutPutsTheSpinnersSideBySide() {
        StartActivity activity = startLoaded();
        // The xlarge qualifier picks the large-screen layout, where both spinners sit in one
        // RelativeLayout.
        assertTrue(county(activity).getParent() instanceof RelativeLayout);
        assertEquals(county(activity).getParent(), library(activity).getParent());
    }
}
