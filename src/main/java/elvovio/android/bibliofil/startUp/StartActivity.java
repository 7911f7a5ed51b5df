/*
 * Start screen where the user picks a library and is then sent to AtLibraryActivity. The library
 * is chosen with a county spinner and a library spinner, or by typing in an auto-complete box, and
 * the choice is stored so a later launch can jump straight to it. onCreate sets up NFC foreground
 * dispatch, may open a stored or demo library at once, and builds one of two code-built layouts.
 * It then restores the county list from saved state or loads it on a worker thread. Worker threads
 * post their results through the shared handler, which assigns the counties field and refills the
 * adapters on the main thread. Login state kept by AppHelper decides which list is fetched and
 * what the options menu offers.
 */
package elvovio.android.bibliofil.startUp;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.TagLostException;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import elvovio.android.bibliofil.R;
import elvovio.android.bibliofil.emergency.EmergencyStartPage;
import elvovio.android.bibliofil.libraryActivities.AtLibraryActivity;
import elvovio.android.bibliofil.libraryActivities.AppHelper;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.IOException;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

import model.County;
import model.CopyRecord;
import model.NfcInfo;
import libraries.CountyLoader;
import app.login.LoginDialogView;

/**
 * Both spinners hold a placeholder at position 0, so county or library index n sits at spinner
 * position n + 1. Each conversion in this class adds or subtracts that one.
 */
public class StartActivity extends AppCompatActivity {

    // Id's for UI elements
    private Spinner countySpinner, librarySpinner;
    /**
     * Wraps the whole layout. Its progress wheel is turned on when a load starts and off in
     * fillSpinnerAdapters, onCountiesLoaded and onCountiesFetchFailed.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Disabled when built and enabled in fillSpinnerAdapters. Its items are CopyRecord objects,
     * which lets onLibraryItemClick cast a clicked item back to a library.
     */
    private AutoCompleteTextView libraryAutoComplete;


    /**
     * Created in onCreate on the main thread, so the runnables that worker threads post to it run
     * on the main thread, where views may be touched.
     */
    private Handler handler;
    /**
     * Null until a list is loaded or restored. onCreate uses null to decide whether to fetch a
     * list, and onSaveInstanceState saves nothing while it is null.
     */
    private County[] counties;


    /**
     * Last tag data read, either from the launch intent or in onNewIntent. openLibrary forwards it
     * to the library screen. onNfcTagRead writes it from a background thread.
     */
    private NfcInfo nfcInfo;
    private IntentFilter[] nfcIntentFilters;
    private PendingIntent nfcPendingIntent;
    /**
     * Set in onCreate only when the hasNfc resource is true. While it stays null, onResume,
     * onPause and onNewIntent skip all NFC work.
     */
    private NfcAdapter nfcAdapter;
    /**
     * One inner array listing NfcV and NdefFormatable. Under foreground dispatch a tag matches an
     * inner array only if it supports every technology named in it.
     */
    private String [][] nfcTechLists;

    /**
     * Created only in buildPhoneLayout when the isTablet resource is true, and then placed at the
     * top of the main layout.
     */
    private MaterialToolbar toolbar;

    /**
     * Keys for the saved-instance bundle. onSaveInstanceState writes them and onCreate reads them
     * back.
     */
    private final String libraryAutoCompleteKey = "startActivity.library_auto_complete";
    private final String librarySpinnerKey = "startActivity.library_spinner";
    private final String countySpinnerKey = "startActivity.county_spinner";
    private final String countiesKey = "startActivity.counties";

    /**
     * County spinner position (county index + 1) whose libraries selectLibrary has already loaded
     * into the library spinner, or -1 if none. fillLibrarySpinner returns early for that same
     * county, so the county spinner's selection callback that follows setSelection does not
     * rebuild the library list and lose the picked library.
     */
    private int selectedCountyPosition = -1;
    /**
     * Library spinner position taken from saved state. The next fillLibrarySpinner applies it
     * after rebuilding the adapter and then resets it to -1.
     */
    private int pendingLibraryPosition = -1;
    /**
     * Set when the app is launched from the emergency notification before the key is verified.
     * onLoginConfirmed opens the emergency page once the credentials check succeeds.
     */
    private boolean pendingEmergencyPage = false;

    /**
     * Passes the same notification extra with value 1 that onCreate tests for when deciding
     * whether to open this page.
     */
    private void startEmergencyPage() {
        Intent openInAppPage = new Intent(StartActivity.this, EmergencyStartPage.class);
        openInAppPage.putExtra("elvovio.android.emergencyNotification", 1);

        startActivity(openInAppPage);
    }

    private void openSettings() {
    }

    /**
     * Opens the library activity for the given library.
     *
     * @param name      The name of the library
     * @param url       The url for the library
     * @param libraryID Library ID
     */
    private void openLibrary(String name, String url, int libraryID) {

        // The three extras carry the picked library's name, URL and id. The id is -1 when it comes
        // from preferences that hold no stored id.
        Intent i = new Intent(StartActivity.this, AtLibraryActivity.class);

        i.putExtra("elvovio.android.webapp.picked_library", name);
        i.putExtra("elvovio.android.webapp.picked_library_url", url);
        i.putExtra("elvovio.android.webapp.picked_library_id", libraryID);

        // Pass NFC info along if a tag has been read.
        if (nfcInfo != null) {
            // Tag data goes into a nested Bundle that AppHelper fills, and that Bundle is sent
            // under its own extra.
            Bundle b = new Bundle();
            AppHelper.saveItemToBundle(b, nfcInfo);
            i.putExtra("elvovio.android.webapp.nfcInfo", b);
        }

        // Begin activity
        startActivity(i);
        // Removes the start screen from the back stack, so Back from the library screen does not
        // return here. onCreate may reach this before any layout is built.
        finish();
    }

    /**
     * Used for login, logout and dropping the stored list. It empties both spinners, records the
     * login state, and starts a fresh network load with that state.
     */
    private void refreshLibraries(boolean loggedIn) {
        clearSpinnerAdapters();
        // Clearing the list means a state save made during the reload does not store the old
        // counties.
        counties = null;
        AppHelper.setKeyVerified(this, loggedIn);
        loadCountiesInBackground(loggedIn);

        // If logged in: create notification channel.
        if (loggedIn) createNotificationChannel();

        // Makes onPrepareOptionsMenu run again so the login item title and the emergency item
        // follow the new state.
        invalidateOptionsMenu();
    }

    /**
     * Shows the progress wheel, then runs fetchCountiesFromNetwork on a new thread. That method
     * posts its outcome back through the handler.
     */
    private void loadCountiesInBackground(final boolean userLoggedIn) {
        swipeRefresh.setRefreshing(true);
        Thread loadThread = new Thread(() -> fetchCountiesFromNetwork(userLoggedIn));

        // Throwables that escape fetchCountiesFromNetwork's own catch block end up in
        // onCountiesLoadError.
        loadThread.setUncaughtExceptionHandler((t, e) -> onCountiesLoadError(t, e));
        loadThread.start();
    }

    /**
     * Called only after a login that was verified or reloaded. The system leaves an existing
     * channel with the same id in place instead of replacing it.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            // Create channel of notification that is low priority
            NotificationChannel notificationChannel = new NotificationChannel("elvovio.android.ebokbib.notificationChannelLogs", getString(R.string.channel_name), importance);
            notificationChannel.setDescription(getString(R.string.channel_description));

            // Configure notification settings:
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            // This overrides the low importance passed to the constructor, so the channel is
            // registered with high importance.
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);

            // getSystemService can return null, so the channel is registered only when a manager
            // is returned.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Shown when the credentials check fails or a tester list comes back empty. Its OK button
     * leads back to the login dialog.
     */
    private void showErrorDialog() {
        // Create log in dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.alt_library_login_failed));
        // onErrorDialogOk reopens the login dialog, which lets the user retry right away.
        builder.setPositiveButton("Ok", (dialog, id) -> onErrorDialogOk(dialog, id));

        // Setup dialog
        AlertDialog errorDialog = builder.create();
        errorDialog.show();
    }

    /**
     * Setting a null adapter empties each spinner while a reload runs. The views stay visible.
     */
    private void clearSpinnerAdapters() {
        countySpinner.setAdapter(null);
        librarySpinner.setAdapter(null);
    }

    /**
     * Fill library item spinner based on user's input of county
     *
     * @param countyIndex spinner's index
     */
    private void fillLibrarySpinner(int countyIndex) {
        // countyIndex is the county spinner position minus one, so -1 means the placeholder is
        // selected. Example: selectLibrary picks county index 2 and stores position 3. The county
        // callback then calls this with 2, 2 + 1 == 3, and the method returns, keeping the chosen
        // library.
        if (selectedCountyPosition == (countyIndex + 1)) {
            return;
        }
        // Reset so that any later county change rebuilds the list.
        selectedCountyPosition = -1;
        ArrayAdapter<String> libraryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);

        // The placeholder at position 0 keeps library positions offset by one, which
        // onContinueClicked relies on.
        libraryAdapter.add(getResources().getString(R.string.library_placeholder));

        // If nothing chosen in county spinner then show all libraries in all counties
        if (countyIndex == -1) {
            // With no county chosen, libraries appear in the sorted order of getAllLibraries. The
            // countyIndex < 0 branch of onContinueClicked indexes into that same order.
            CopyRecord[] libraries = getAllLibraries();
            for (CopyRecord library : libraries) {
                libraryAdapter.add(library.getName());
            }
        } else {
            // Add all items to library spinner from chosen county
            CopyRecord[] libraries = null;
            // An index past the end of counties leaves the spinner holding only the placeholder.
            if (countyIndex < counties.length) {
                libraries = counties[countyIndex].getLibraries();
                for (CopyRecord library : libraries) {
                    libraryAdapter.add(library.getName());
                }
            }
        }
        librarySpinner.setAdapter(libraryAdapter);

        // Select library that has been stored in configuration change
        if (pendingLibraryPosition != -1) {
            // Restores a library position saved across a configuration change, once only.
            librarySpinner.setSelection(pendingLibraryPosition);
            pendingLibraryPosition = -1;
        }
    }

    /**
     * Fills the county and library spinners and the auto complete list from the loaded counties.
     */
    private void fillSpinnerAdapters() {

        Log.d("StartActivity", "FILLSPINNERADAPTERS CALLED");

        if (libraryAutoComplete != null) {
            libraryAutoComplete.setEnabled(true);
        }
        // Runs on the main thread after every successful load, so this is where the progress wheel
        // ends for loads that succeed.
        swipeRefresh.setRefreshing(false); /* force hiding progress wheel */

        ArrayAdapter<String> libraryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter<String> countyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
        // Holds CopyRecord objects, not names. ArrayAdapter shows each item's toString in the
        // dropdown, and clicks return the object itself.
        ArrayAdapter<CopyRecord> autoCompleteAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);

        libraryAdapter.add(getResources().getString(R.string.library_placeholder));
        countyAdapter.add(getResources().getString(R.string.county_placeholder));

        // counties must be non-null here. In this list libraries follow county order.
        // fillLibrarySpinner(-1) lists them sorted instead.
        for (County county : counties) {

            countyAdapter.add(county.getName());

            for (CopyRecord library : county.getLibraries()) {
                libraryAdapter.add(library.getName());
                autoCompleteAdapter.add(library);
            }
        }

        countySpinner.setAdapter(countyAdapter);
        librarySpinner.setAdapter(libraryAdapter);

        libraryAutoComplete.setAdapter(autoCompleteAdapter);

        // The spinners are built invisible and shown only once they have content.
        countySpinner.setVisibility(View.VISIBLE);
        librarySpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Traverses the counties array and adds all existing libraries to a new array
     *
     * @return sorted array containing all libraries of all counties
     */
    private CopyRecord[] getAllLibraries() {
        // Counts first so the array can be sized exactly. Example: counties with 3 and 2 libraries
        // give an array of 5. This needs getLibraryCount to equal getLibraries().length for each
        // county.
        int size = 0;
        for (County county : counties) {
            size += county.getLibraryCount();
        }

        CopyRecord[] allLibraries = new CopyRecord[size];

        int index = 0;
        for (County county : counties) {
            for (CopyRecord library : county.getLibraries()) {
                allLibraries[index] = library;
                index++;
            }
        }
        // Sorted by CopyRecord's natural ordering. Both fillLibrarySpinner and onContinueClicked
        // depend on this one order for the all-libraries case.
        Arrays.sort(allLibraries);
        return allLibraries;
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        return this::onLibraryItemClick;
    }

    private AdapterView.OnItemSelectedListener createCountySelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Turns the placeholder position 0 into -1 and county position n into county index
                // n - 1.
                int clickedCounty = position - 1;

                fillLibrarySpinner(clickedCounty);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        };
    }

    private View.OnClickListener createButtonClickListener() {
        return this::onContinueClicked;
    }

    private SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return this::onRefreshCounties;
    }

    private void onErrorDialogOk(DialogInterface dialog, int id) {
        showLoginDialog();
        dialog.cancel();
    }

    /**
     * Auto-complete items are CopyRecord objects. If an item does not cast, the click is only
     * logged.
     */
    private void onLibraryItemClick(AdapterView<?> objectAdapter, View view, int position, long id) {
        try {
            CopyRecord library = (CopyRecord) objectAdapter.getItemAtPosition(position);
            selectLibrary(library);
        } catch (ClassCastException e) {
            Log.d("StartActivity", "CLICKED ITEM DID NOT CAST TO LIBRARY");
        }
    }

    /**
     * Opens the library picked in the spinners and remembers it for the next start.
     */
    private void onContinueClicked(View v) {
        // Both positions drop the placeholder offset. Example: county position 0 and library
        // position 3 give countyIndex -1 and libraryIndex 2, which is the third entry of the
        // sorted list of all libraries.
        int countyIndex = countySpinner.getSelectedItemPosition() - 1;
        int libraryIndex = librarySpinner.getSelectedItemPosition() - 1;

        // The library placeholder is selected, so nothing opens.
        if (libraryIndex < 0) {
            return;
        }

        String libraryName;
        String libraryUrl;
        int libraryId;

        if (countyIndex < 0) {
            CopyRecord[] libraries = getAllLibraries();
            // Guards against the spinner holding more entries than the current list, for example
            // after the list changed.
            if (libraryIndex >= libraries.length) {
                return;
            }
            libraryName = libraries[libraryIndex].getName();
            libraryUrl = libraries[libraryIndex].getUrl();
            libraryId = libraries[libraryIndex].getId();
        } else {
            // Both indexes are bounds-checked before the county's array is read.
            if (countyIndex >= counties.length || libraryIndex >= counties[countyIndex].getLibraries().length) {
                return;
            }
            CopyRecord[] libraries = counties[countyIndex].getLibraries();
            libraryName = libraries[libraryIndex].getName();
            libraryUrl = libraries[libraryIndex].getUrl();
            libraryId = libraries[libraryIndex].getId();
        }

        // Save last viewed library into shared preferences
        SharedPreferences settings = getSharedPreferences("appData", MODE_PRIVATE);
        // onCreate reads these three keys on the next launch to open this library without showing
        // the picker.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("atLibrary", libraryName);
        editor.putString("atLibraryUrl", libraryUrl);
        editor.putInt("atLibraryId", libraryId);
        editor.apply();

        // Open in-apps library activity
        openLibrary(libraryName, libraryUrl, libraryId);
    }

    /**
     * Pull-to-refresh always reloads through loadCountiesInBackground with the stored login state,
     * not through the stored list URL.
     */
    private void onRefreshCounties() {
        loadCountiesInBackground(AppHelper.isKeyVerified(StartActivity.this));
    }

    /**
     * Runs on the main thread through the handler. A non-empty tester list replaces counties, and
     * the tester URL is stored as the library code. That stored code makes the next onCreate load
     * from that URL and makes the menu offer to drop it.
     */
    private void onCountiesLoaded(County[] androidCounties, LoginDialogView loginView) {
        if (androidCounties.length > 0) {
            counties = androidCounties;
            fillSpinnerAdapters();
            AppHelper.setStoredLibraryCode(this, loginView.getTesterUrl());
            invalidateOptionsMenu();
        } else {
            // An empty tester list counts as a failed login.
            showErrorDialog();
        }
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Runs on the worker thread started in onLoginConfirmed and hands the result to the main
     * thread.
     */
    private void fetchTesterCounties(LoginDialogView loginView) {
        final County[] androidCounties = loginView.getTesterCounties();
        handler.post(() -> onCountiesLoaded(androidCounties, loginView));
    }

    private static void onLoginThreadError(Thread t, Throwable e) {
    }

    /**
     * Runs when the login dialog's send button is clicked. It throttles attempts, then takes
     * either the tester path or the credentials path.
     */
    private void onLoginConfirmed(LoginDialogView loginView, DialogInterface dialog, int id) {
        // Milliseconds since the time stored by AppHelper.
        long lastSuccessfulRead = System.currentTimeMillis() - AppHelper.getCheckTime(this);

        // A read count of 0 also passes the modulo test. 300000 ms is five minutes.
        if (AppHelper.getReadCount(this) % 10 == 0 && lastSuccessfulRead < 300000) {
            final long timeLeft = 300000 - lastSuccessfulRead; // Given in milliseconds
            // Rounds up to whole minutes. Example: 239000 ms elapsed leaves 61000 ms, and (61000 +
            // 59999) / 60000 = 2 minutes.
            final int timeLeftMinutes = (int) ((timeLeft + 60 * 1000 - 1) / (60 * 1000));
            final String timeLeftString = getResources().getQuantityString(R.plurals.alt_library_scanning_denied, timeLeftMinutes, timeLeftMinutes);


            // Every tenth attempt within five minutes of the last check shows the time left instead
            AppHelper.showInfoDialog(this, timeLeftString, getString(R.string.alt_library_denied));

            // Remember the entered fields for the next dialog
            AppHelper.setLastUserName(loginView.getUserFieldText());
            AppHelper.setLastPassword(loginView.getPasswordFieldText());
            // A throttled attempt stops here, so no login or list load happens.
            return;
        }

        // Tester logins fetch their own county list.
        if (loginView.isTesterLogin()) {
            // The progress wheel stays on until onCountiesLoaded turns it off.
            swipeRefresh.setRefreshing(true);
            final Thread countyThread = new Thread(() -> fetchTesterCounties(loginView));
            countyThread.setUncaughtExceptionHandler((t, e) -> onLoginThreadError(t, e));
            countyThread.start();
        } else {
            // Verify that user is who they say they are
            boolean verifiedCredentials = loginView.checkCredentials();
            // NFC reading is switched on or off to match the result of the credentials check.
            AppHelper.setNfcReadingEnabled(this, verifiedCredentials);
            if (verifiedCredentials) {
                // Records the verified state, reloads the list and creates the notification
                // channel.
                refreshLibraries(true);

                // start emergency page if that was the notification selected
                if (pendingEmergencyPage) startEmergencyPage();
                dialog.cancel();
            } else {
                showErrorDialog();
            }
        }

        // Remember the entered fields for the next dialog
        AppHelper.setLastUserName(loginView.getUserFieldText());
        AppHelper.setLastPassword(loginView.getPasswordFieldText());
    }

    private static void onLoginCancelled(LoginDialogView loginView, DialogInterface dialog, int id) {
        // Remember the entered fields and cancel dialog
        AppHelper.setLastUserName(loginView.getUserFieldText());
        AppHelper.setLastPassword(loginView.getPasswordFieldText());
        dialog.cancel();
    }

    /**
     * Retries with the login flag chosen in onCountiesFetchFailed.
     */
    private void onRetryConfirmed(boolean loggedIn, DialogInterface dialog, int id) {
        dialog.cancel();
        loadCountiesInBackground(loggedIn);
    }

    private static void onDialogDismissed(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Runs on a worker thread. A parse or I/O failure is only printed and leaves the empty array,
     * which sends control to the fallback below.
     */
    private void loadCountiesFromUrl(String listUrl) {
        CountyLoader countyLoader = new CountyLoader();
        County[] allCountiesParsed = new County[0];

        try {
            allCountiesParsed = countyLoader.loadCounties(listUrl);

        } catch (IOException | XmlPullParserException e2) {
            e2.printStackTrace();
        }

        // If the stored list cannot be loaded then load the public list. This runs on a worker
        // thread, so the list and the views are set through the handler.
        if (allCountiesParsed.length == 0) {
            // The fallback goes through the handler because loadCountiesInBackground touches
            // swipeRefresh.
            handler.post(() -> loadCountiesInBackground(AppHelper.isKeyVerified(this)));
        } else {
            // The lambda needs an effectively final variable, and allCountiesParsed is reassigned
            // above.
            final County[] parsed = allCountiesParsed;
            handler.post(() -> {
                counties = parsed;
                fillSpinnerAdapters();
            });
        }
    }

    private static void onCountyParseError(Thread t, Throwable e) {
    }

    /**
     * Runs on the thread started in onNewIntent. A read is skipped only when a valid nfcInfo
     * already exists and the new id is non-empty and equal to its id. Example: tapping the same
     * valid tag again changes nothing.
     */
    private void onNfcTagRead(byte[] tagId, Intent intent) {
        // Read the tag unless it is the valid one already read
        if (nfcInfo == null || tagId == null || !Arrays.equals(nfcInfo.getTagId(), tagId) || tagId.length == 0 || !nfcInfo.isValid()) {
            // If the tag is lost during reading, the earlier nfcInfo is kept.
            try {
                nfcInfo = AppHelper.readTagFromIntent(intent, 0);
            } catch (TagLostException ignored) {
            }
        }
    }

    private static void onNfcThreadError(Thread t, Throwable e) {
    }

    /**
     * Runs on the main thread after any exception in fetchCountiesFromNetwork.
     */
    private void onCountiesFetchFailed(boolean loggedIn) {
        swipeRefresh.setRefreshing(false);

        // When the useDebugList resource is false, the retry always loads as logged out.
        if (getResources().getBoolean(R.bool.useDebugList)) {
            showReloadDialog(loggedIn);
        } else {
            showReloadDialog(false);
        }
    }

    /**
     * Runs on the load thread. Any Exception, whether from I/O, parsing or the merge, is reported
     * through onCountiesFetchFailed on the main thread.
     */
    private void fetchCountiesFromNetwork(boolean loggedIn) {
        try {
            CountyLoader countyLoader = new CountyLoader();
            final County[] fetched;
            // With the debug list and a login, two lists are loaded, one with each flag value, and
            // AppHelper merges them. Otherwise only the false-flag list is loaded.
            if (getResources().getBoolean(R.bool.useDebugList) && loggedIn) {
                final County[] plainCounties = countyLoader.loadCounties(false);
                final County[] extraCounties = countyLoader.loadCounties(true);
                fetched = AppHelper.mergeTitleLists(this, plainCounties, extraCounties);
            } else {
                fetched = countyLoader.loadCounties(false);
            }

            // This method is run in lambda thread, so the list and the UI are set through the
            // handler
            handler.post(() -> {
                // Assigning counties on the main thread keeps all reads of it on the main thread
                // as well.
                counties = fetched;
                fillSpinnerAdapters();
            });
        } catch (Exception e) {
            // loggedIn is carried along so a retry can keep the same mode.
            handler.post(() -> onCountiesFetchFailed(loggedIn));
        }
    }

    private void onCountiesLoadError(Thread t, Throwable e) {
        fillSpinnerAdapters();
    }

    private void showLoginDialog() {

        // Create field for log in dialog.
        final LoginDialogView loginView = new LoginDialogView(this, AppHelper.getLastUserName(), AppHelper.getLastPassword());

        // The view is prefilled with the last user name and password that AppHelper stored. Every
        // confirm or cancel path stores the fields again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.alt_library_login_dialog_title));
        builder.setView(loginView);
        // Not cancelable, so only the send and cancel buttons close it.
        builder.setCancelable(false);

        // On accept, attempt reading authorized libraries
        builder.setPositiveButton(R.string.send, (dialog, id) -> onLoginConfirmed(loginView, dialog, id));
        builder.setNegativeButton(R.string.alert_cancel, (dialog, id) -> onLoginCancelled(loginView, dialog, id));

        AlertDialog listDialog = builder.create();
        listDialog.show();
    }

    /**
     * Both the retry and dismiss buttons cancel the dialog.
     */
    private void showReloadDialog(final boolean loggedIn) {
        // Skips the dialog when the activity is already finishing, for example after openLibrary
        // has called finish().
        if (!this.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.reload_title);
            builder.setMessage(R.string.reload_message);

            // Add the buttons
            builder.setPositiveButton(getResources().getString(R.string.retry), (dialog, id) -> onRetryConfirmed(loggedIn, dialog, id));
            builder.setNegativeButton(getResources().getString(R.string.dismiss), (dialog, id) -> onDialogDismissed(dialog, id));
            builder.setCancelable(false);

            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Maps an auto-complete choice onto the spinners by matching library id. The loops do not stop
     * at a match, so if an id appears in several counties, the last match decides the selection.
     */
    private void selectLibrary(CopyRecord library) {
        if (countySpinner == null || librarySpinner == null) {
            return;
        }
        for (int countyIndex = 0; countyIndex < counties.length; countyIndex++) {
            CopyRecord[] countyLibraries = counties[countyIndex].getLibraries();
            for (int libraryIndex = 0; libraryIndex < countyLibraries.length; libraryIndex++) {
                CopyRecord countyLibrary = countyLibraries[libraryIndex];
                if (countyLibrary.getId() == library.getId()) {
                    // Skips the selection when the county adapter does not yet hold that position.
                    if (countySpinner.getCount() > countyIndex + 1) {
                        countySpinner.setSelection(countyIndex + 1);
                        fillLibrarySpinner(countyIndex);
                        // Set after fillLibrarySpinner, which resets the field to -1, so the
                        // county callback that follows sees this county and returns early.
                        selectedCountyPosition = countyIndex + 1;
                        if (librarySpinner.getCount() > libraryIndex + 1) {
                            librarySpinner.setSelection(libraryIndex + 1);
                        }
                    }
                }
            }
        }
    }


    /**
     * Used when the screen_size resource is "xLarge". The spinners sit side by side in a holder
     * above the search box and the button.
     */
    private void buildTabletLayout() {
        // sm is 16 dp converted to pixels and serves as the basic margin unit.
        final int sm = (int) AppHelper.dpToPixels(16, this);
        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        RelativeLayout.LayoutParams params;
        LinearLayout.LayoutParams layoutParams;


        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.mipmap.cust_logo));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Create scroll view
        swipeRefresh = new SwipeRefreshLayout(this);
        AppHelper.assignViewId(swipeRefresh);
        // These background colours are applied only on API 35 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            swipeRefresh.setBackgroundColor(getColor(R.color.colorPrimary));
        }
        swipeRefresh.setFitsSystemWindows(true);
        swipeRefresh.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Create main layout and add to scroll view
        final LinearLayout mainLayout = new LinearLayout(this);
        AppHelper.assignViewId(mainLayout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            mainLayout.setBackgroundColor(getColor(R.color.background));
        }
        mainLayout.setOrientation(LinearLayout.VERTICAL);


        final RelativeLayout pickedLocationHolder = new RelativeLayout(this);
        AppHelper.assignViewId(pickedLocationHolder);

        // The holder is a third of the screen height minus sm. Example: 1600 px high with sm 32
        // gives (1600 - 32) / 3 = 522 px.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (screenHeight - sm) / 3, 0.0f);
        pickedLocationHolder.setLayoutParams(layoutParams);

        // Create spinners that contain projects
        countySpinner = new Spinner(this);
        countySpinner.setVisibility(View.INVISIBLE);
        AppHelper.assignViewId(countySpinner);
        // Width plus both margins is exactly half the screen. Example: a 1200 px screen with sm 32
        // gives 600 - 128 = 472 px, plus 64 + 64 px of margin, for 600 px.
        params = new RelativeLayout.LayoutParams((screenWidth / 2) - (sm * 4), RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.setMargins(sm * 2, 0, sm * 2, 0);
        countySpinner.setLayoutParams(params);

        librarySpinner = new Spinner(this);
        librarySpinner.setVisibility(View.INVISIBLE);
        AppHelper.assignViewId(librarySpinner);
        params = new RelativeLayout.LayoutParams((screenWidth / 2) - (sm * 4), RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.setMargins(sm * 2, 0, sm * 2, 0);
        librarySpinner.setLayoutParams(params);


        final View topSpace = new View(this);
        AppHelper.assignViewId(topSpace);
        // The 0.33 and 0.67 weights split the leftover height, putting one third above the button
        // and two thirds below it.
        layoutParams = new LinearLayout.LayoutParams(0, 0, 0.33f);
        topSpace.setLayoutParams(layoutParams);

        final View bottomSpace = new View(this);
        AppHelper.assignViewId(bottomSpace);
        layoutParams = new LinearLayout.LayoutParams(0, 0, 0.67f);
        bottomSpace.setLayoutParams(layoutParams);

        // Create auto complete textbox with help of suggestions from all counties
        libraryAutoComplete = new AutoCompleteTextView(this);
        AppHelper.assignViewId(libraryAutoComplete);
        libraryAutoComplete.setMinimumHeight((int) AppHelper.dpToPixels(48, this));
        libraryAutoComplete.setHint(getString(R.string.search_hint));
        libraryAutoComplete.setMaxLines(1);
        libraryAutoComplete.setEnabled(false);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(sm, 0, sm, 0);
        libraryAutoComplete.setLayoutParams(layoutParams);

        // Create continue button
        Button button = new Button(this);
        AppHelper.assignViewId(button);
        button.setText(getResources().getString(R.string.continue_button));
        // The button is half the width that AppHelper reports for the screen.
        layoutParams = new LinearLayout.LayoutParams(AppHelper.getScreenWidth(this) / 2, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        button.setLayoutParams(layoutParams);

        // Add main layout to scroll view, and add all content to main layout
        swipeRefresh.addView(mainLayout);

        pickedLocationHolder.addView(countySpinner);
        pickedLocationHolder.addView(librarySpinner);


        mainLayout.addView(pickedLocationHolder);
        mainLayout.addView(libraryAutoComplete);
        mainLayout.addView(topSpace);
        mainLayout.addView(button);
        mainLayout.addView(bottomSpace);

        // The listeners below are attached after the views exist and are in the content view.
        this.setContentView(swipeRefresh);

        // Add click listeners
        button.setOnClickListener(createButtonClickListener());
        countySpinner.setOnItemSelectedListener(createCountySelectedListener());
        swipeRefresh.setOnRefreshListener(createRefreshListener());
        libraryAutoComplete.setOnItemClickListener(createItemClickListener());
    }

    /**
     * Used for every screen_size other than "xLarge". It stacks the county spinner, library
     * spinner, search box and button vertically, with weighted spacers between them.
     */
    private void buildPhoneLayout() {
        final int sm = (int) AppHelper.dpToPixels(16, this);
        LinearLayout.LayoutParams layoutParams;

        // Only with the isTablet resource does this layout get its own toolbar. Its menu click
        // listener returns false for every item.
        if (getResources().getBoolean(R.bool.isTablet)) {
            toolbar = new MaterialToolbar(this);
            AppHelper.assignViewId(toolbar);
            toolbar.setElevation(AppHelper.dpToPixels(4, this));
            toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.mipmap.cust_logo));

            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            toolbar.setLayoutParams(layoutParams);

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return false;
                }
            });

            if (getActionBar() == null) {
                Log.d("StartActivity", "Action null");
                if (getSupportActionBar() != null) {
                    Log.d("StartActivity", "but support actionbar !!!");
                }
            } else {
                Log.d("StartActivity", "Action one");
            }

        }


        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.mipmap.cust_logo));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Create scroll view
        swipeRefresh = new SwipeRefreshLayout(this);
        AppHelper.assignViewId(swipeRefresh);
        swipeRefresh.setFitsSystemWindows(true);
        swipeRefresh.setBackgroundColor(getColor(R.color.colorPrimary));
        swipeRefresh.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Create main layout and add to scroll view
        LinearLayout mainLayout = new LinearLayout(this);
        AppHelper.assignViewId(mainLayout);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(getColor(R.color.background));
        // Create spaces for layouts
        View sp0 = new View(this);
        AppHelper.assignViewId(sp0);
        // The spacer weights are 0.02, 0, 0.2, 0.35 and 0.45, which sum to 1.02. Example: with
        // 1000 px left over, sp3 gets about 0.35 / 1.02 × 1000 ≈ 343 px.
        layoutParams = new LinearLayout.LayoutParams(0, 0, 0.02f);
        sp0.setLayoutParams(layoutParams);

        View sp1 = new View(this);
        AppHelper.assignViewId(sp1);
        // A weight of 0 gives sp1 no extra space, so the two spinners sit directly on top of each
        // other.
        layoutParams = new LinearLayout.LayoutParams(0, 0, 0);
        sp1.setLayoutParams(layoutParams);

        View sp2 = new View(this);
        AppHelper.assignViewId(sp2);
        layoutParams = new LinearLayout.LayoutParams(0, 0, 0.2f);
        sp2.setLayoutParams(layoutParams);


        View sp3 = new View(this);
        AppHelper.assignViewId(sp3);
        layoutParams = new LinearLayout.LayoutParams(0, 0, 0.35f);
        sp3.setLayoutParams(layoutParams);

        View sp4 = new View(this);
        AppHelper.assignViewId(sp4);
        layoutParams = new LinearLayout.LayoutParams(0, 0, 0.45f);
        sp4.setLayoutParams(layoutParams);

        // Create auto complete textbox with help of suggestions from all counties
        libraryAutoComplete = new AutoCompleteTextView(this);
        AppHelper.assignViewId(libraryAutoComplete);
        libraryAutoComplete.setHint(getString(R.string.search_hint));
        libraryAutoComplete.setMinimumHeight((int) AppHelper.dpToPixels(48, this));
        libraryAutoComplete.setMaxLines(1);
        libraryAutoComplete.setEnabled(false);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(sm, 0, sm, 0);
        libraryAutoComplete.setLayoutParams(layoutParams);

        // Create spinners that contain projects
        countySpinner = new Spinner(this);
        AppHelper.assignViewId(countySpinner);
        countySpinner.setVisibility(View.INVISIBLE);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        countySpinner.setLayoutParams(layoutParams);

        librarySpinner = new Spinner(this);
        AppHelper.assignViewId(librarySpinner);
        librarySpinner.setVisibility(View.INVISIBLE);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        librarySpinner.setLayoutParams(layoutParams);

        // Create continue button
        Button button = new Button(this);
        AppHelper.assignViewId(button);
        button.setText(getResources().getString(R.string.continue_button));
        layoutParams = new LinearLayout.LayoutParams(AppHelper.getScreenWidth(this) / 2, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        button.setLayoutParams(layoutParams);

        // Add main layout to scroll view, and add all content to main layout
        swipeRefresh.addView(mainLayout);

        // The toolbar exists only in the isTablet case above, and it becomes the first row.
        if (toolbar != null) {
            mainLayout.addView(toolbar);
        }
        mainLayout.addView(sp0);
        mainLayout.addView(countySpinner);
        mainLayout.addView(sp1);
        mainLayout.addView(librarySpinner);
        mainLayout.addView(sp2);
        mainLayout.addView(libraryAutoComplete);
        mainLayout.addView(sp3);
        mainLayout.addView(button);
        mainLayout.addView(sp4);

        this.setContentView(swipeRefresh);

        // Add click listeners
        button.setOnClickListener(createButtonClickListener());
        countySpinner.setOnItemSelectedListener(createCountySelectedListener());
        swipeRefresh.setOnRefreshListener(createRefreshListener());
        libraryAutoComplete.setOnItemClickListener(createItemClickListener());
    }

    /**
     * The order matters here. NFC setup and the handler come first, then any auto-open, then the
     * layout. The saved-state restore and the list load come last because they need the spinners
     * and swipeRefresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NFC is set up only when the hasNfc resource is true.
        if (getResources().getBoolean(R.bool.hasNfc)) {
            // From API 31 a PendingIntent must declare its mutability. It is mutable so the system
            // can add the tag extras. SINGLE_TOP sends tag intents to onNewIntent of this instance
            // instead of starting a new one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                nfcPendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
            } else {
                nfcPendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Only ACTION_TECH_DISCOVERED is dispatched, and it is filtered further by
            // nfcTechLists.
            nfcIntentFilters = new IntentFilter[]{
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
            };

            nfcAdapter = NfcAdapter.getDefaultAdapter(this);

            nfcTechLists = new String[][]{new String[]{NfcV.class.getName(), NdefFormatable.class.getName()}};

            // If getDefaultAdapter returns null, a second attempt goes through NfcManager.
            if (nfcAdapter == null) {
                NfcManager manager = (NfcManager) getSystemService(NFC_SERVICE);
                if (manager != null) {
                    nfcAdapter = manager.getDefaultAdapter();
                }
            }
        }

        PreferenceManager.getDefaultSharedPreferences(this);

        // Create handler to run UI code from other threads
        handler = new Handler();

        // Read NFC info if the activity was started by a tag
        Intent intent = getIntent();
        // When a tag launched the activity, its data is read here on the main thread, before any
        // library is opened, so openLibrary can forward it.
        if (nfcAdapter != null && NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Log.d("StartActivity", "We getting in here then?");

            try {
                nfcInfo = AppHelper.readTagFromIntent(getIntent(), 0);
            } catch (TagLostException ignored) {
            }
        }

        // Records whether a stored library was opened. The initial list load below is skipped in
        // that case.
        boolean libraryIntentSet = false;
        if (getResources().getBoolean(R.bool.demo_build)) {
            // Demo build opens the demo library directly
            openLibrary("demobib", "https://demo-library.example/cgi-bin/m2", 1000);
        } else if (!getIntent().getBooleanExtra("elvovio.android.webapp.from_app_activity", false)) {
            // Otherwise check if user pressed a library last time in the app.
            SharedPreferences settings = getSharedPreferences("appData", MODE_PRIVATE);
            // Callers that set the from_app_activity extra get the picker instead of an automatic
            // jump to the stored library. An empty stored name means no library was ever picked.
            String preferredLibrary = settings.getString("atLibrary", "");
            if (!"".equals(preferredLibrary)) {
                // Reads the same keys that onContinueClicked saves.
                openLibrary(settings.getString("atLibrary", ""), settings.getString("atLibraryUrl", ""), settings.getInt("atLibraryId", -1));
                libraryIntentSet = true;
            }
        }

        // Runs even if a library was just opened. Without a verified key, the page waits for a
        // successful login.
        if (getIntent().getIntExtra("elvovio.android.emergencyNotification", 0) == 1) {
            if (AppHelper.isKeyVerified(this)) {
                startEmergencyPage();
            } else {
                pendingEmergencyPage = true;
                showLoginDialog();
            }
        }

        // Either build method assigns the spinners, the auto-complete box and swipeRefresh, which
        // the code below needs.
        if ("xLarge".equals(getResources().getString(R.string.screen_size))) {
            buildTabletLayout();
        } else {
            buildPhoneLayout();
        }

        // Saved state is used if main activity has been reloaded
        if (savedInstanceState != null) {
            //Recover counties
            if (savedInstanceState.getParcelableArray(countiesKey) != null) {
                // A Parcelable[] cannot be cast straight to County[], so it is copied into a new
                // County array.
                counties = Arrays.asList(savedInstanceState.getParcelableArray(countiesKey)).toArray(new County[0]);
            }

            // If counties are not empty, fill spinners
            if (counties != null) {
                // Read spinner storage
                int selectedCountyIndex = savedInstanceState.getInt(countySpinnerKey);
                // Kept so that fillLibrarySpinner, when the county selection rebuilds the library
                // list, reapplies this position.
                pendingLibraryPosition = savedInstanceState.getInt(librarySpinnerKey);

                // Fill library and counties spinner
                fillSpinnerAdapters();

                // Put spinners in same location as before
                countySpinner.setSelection(selectedCountyIndex, false);
                // The false argument means no selection animation.
                librarySpinner.setSelection(savedInstanceState.getInt(librarySpinnerKey), false);

                // Restore text for auto complete
                libraryAutoComplete.setText(savedInstanceState.getString(libraryAutoCompleteKey));
            }
        }

        // Only request counties if saved state is empty, and if no library has been opened
        if (!libraryIntentSet && counties == null) {
            // An empty stored code means a network load. Otherwise the stored list is loaded from
            // that URL, with a fallback to the network list if parsing yields nothing.
            String storedListUrl = AppHelper.getStoredLibraryCode(this);
            if ("".equals(storedListUrl)) {
                loadCountiesInBackground(AppHelper.isKeyVerified(this));
            } else {
                // Load the stored list from its URL and add spinners
                swipeRefresh.setRefreshing(true);
                // The thread posts its result through the handler, and the progress wheel stays on
                // until then.
                final Thread countyThread = new Thread(() -> loadCountiesFromUrl(storedListUrl));
                countyThread.setUncaughtExceptionHandler((t, e) -> onCountyParseError(t, e));
                countyThread.start();
            }
        }
    }

    /**
     * Menu items are matched by title. The emergency item shows in the action bar if there is
     * room, and the login item always goes in the overflow menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_start, menu);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (getString(R.string.emergency_menu).contentEquals(item.getTitle())) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else if (getString(R.string.login).contentEquals(item.getTitle())) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        return true;
    }

    /**
     * Foreground dispatch delivers tag intents here. The tag is read on a new thread, and only the
     * id extra is checked before reading.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // If NFC is available
        if (nfcAdapter != null) {
            // Read the tag on a background thread
            final byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

            final Thread nfcThread = new Thread(() -> onNfcTagRead(tagId, intent));
            nfcThread.setUncaughtExceptionHandler((t, e) -> onNfcThreadError(t, e));
            nfcThread.start();
        }

        super.onNewIntent(intent);
    }

    /**
     * The login item's action follows the title set in onPrepareOptionsMenu. Drop-list clears the
     * stored code and reloads with the current login state, login opens the dialog, and any other
     * title logs out.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.login) {
            // Check if user wants to log in or log out
            if (getString(R.string.drop_stored_list).equals(item.getTitle().toString())) {
                // Reload library list
                AppHelper.setStoredLibraryCode(this, "");
                refreshLibraries(AppHelper.isKeyVerified(this));
            } else if (getString(R.string.login).equals(item.getTitle().toString())) {
                showLoginDialog();
            } else {
                refreshLibraries(false);
            }
        } else if (id == R.id.emergency_page) {
            Intent emergencyInk = new Intent(StartActivity.this, EmergencyStartPage.class);
            startActivity(emergencyInk);
        } else if (id == R.id.settings) {
            openSettings();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Foreground dispatch must be turned off when the activity pauses. onResume turns it back on.
     */
    @Override
    public void onPause() {
        super.onPause();

        // When app is no longer in focus, do not read NFC Tags
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Updates menu titles and visibility from the current login state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Dynamically set menu item texts depending on state
        final MenuItem refreshLibraries = menu.findItem(R.id.login);
        // These ids must exist in the menu_start resource, otherwise the calls below fail on null.
        final MenuItem emergencyPage = menu.findItem(R.id.emergency_page);
        final MenuItem settings = menu.findItem(R.id.settings);


        settings.setVisible(getResources().getBoolean(R.bool.settings_menu_visible));

        // A stored library list means the menu offers to log out of it.
        String storedListUrl = AppHelper.getStoredLibraryCode(this);
        // There are three states in order of precedence: a stored list, then a verified key, then
        // logged out. Only the verified-key state shows the emergency item.
        if (!"".equals(storedListUrl)) {
            refreshLibraries.setTitle(getString(R.string.drop_stored_list));
            emergencyPage.setVisible(false);
        } else if (AppHelper.isKeyVerified(this)) {
            refreshLibraries.setTitle(getString(R.string.logout));
            emergencyPage.setVisible(true);
        } else {
            refreshLibraries.setTitle(getString(R.string.login));
            emergencyPage.setVisible(false);
        }

        return true;
    }

    /**
     * Tags seen while the activity is in the foreground are sent to this activity through
     * nfcPendingIntent.
     */
    @Override
    public void onResume() {
        super.onResume();
        // When app is in focus, read any NFC tags
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, nfcIntentFilters, nfcTechLists);
        }
    }

    /**
     * Save county list and all selected values in spinners.
     *
     * @param outState bundle that receives the state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save counties in parcelable bundle
        if (counties != null) {
            // Spinner positions are saved with their placeholder offset, so onCreate can pass them
            // straight to setSelection.
            outState.putParcelableArray(countiesKey, counties);

            // Save spinner selections
            outState.putInt(countySpinnerKey, countySpinner.getSelectedItemPosition());
            outState.putInt(librarySpinnerKey, librarySpinner.getSelectedItemPosition());
            outState.putString(libraryAutoCompleteKey, libraryAutoComplete.getText().toString());
        }
        // Nothing of this screen's own state is saved while counties is null, so onCreate then
        // starts a fresh load.
        super.onSaveInstanceState(outState);
    }
}
