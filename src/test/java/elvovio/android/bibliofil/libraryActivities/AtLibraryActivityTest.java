/*
 * Runs AtLibraryActivity under Robolectric with WebView shadowed by RecordingWebView, so each test
 * can read the URLs loaded, the scripts evaluated and the JavaScript interfaces registered, and
 * can answer evaluated scripts itself. Most tests start from open(), inherited from
 * LibraryScreenFixture, which builds the activity on a URL of the ListServer started before each
 * test; later steps in a test then act on that same activity. The tests cover menu visibility and
 * actions, the login throttle, link routing in the WebViewClient, probing of the finished page,
 * barcode scanning, approval, the card image screen, the NFC help screen and back navigation.
 */
package elvovio.android.bibliofil.libraryActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Support.first;
import static testsupport.Support.web;
import static testsupport.Support.login;
import static testsupport.Support.call;
import static testsupport.Support.latestDialog;
import static testsupport.Support.menu;
import static testsupport.Support.message;
import static testsupport.Support.title;
import static testsupport.Support.select;
import static testsupport.Support.waitFor;

import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Switch;
import android.widget.TextView;

import elvovio.android.bibliofil.R;
import elvovio.android.bibliofil.emergency.EmergencyStartPage;
import elvovio.android.bibliofil.startUp.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


import standins.ShadowGmsBarcodeScanning;
import standins.ShadowModuleInstall;
import testsupport.RecordingWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AtLibraryActivityTest extends LibraryScreenFixture {

    @Test
    public void opensTheHomePageAndMovesToTheListedUrlOfTheSameLibrary() {
        // The first load must be exactly the URL from the intent, a host other than the
        // ListServer; the wait then passes only once a later load is osloUrl, the address the
        // library is expected to have moved to.
        AtLibraryActivity activity = open("http://moved.example/oslo/cgi-bin/m2");
        assertEquals("http://moved.example/oslo/cgi-bin/m2", web(activity).loaded.get(0));
        waitFor(() -> osloUrl.equals(web(activity).getLastLoadedUrl()));
        // debuggingEnabled is a static flag kept by the RecordingWebView shadow; the unit-test
        // build is not debuggable, so it must stay false.
        assertFalse("no debugger in a build that is not debuggable", RecordingWebView.debuggingEnabled);

        // With both flags set before a second open, the first load becomes osloUrl with "-int"
        // appended instead of plain osloUrl.
        AppHelper.setKeyVerified(context, true);
        AppHelper.setFeatureEnabled(context, true);
        assertEquals(osloUrl + "-int", web(open(osloUrl)).loaded.get(0));
    }

    @Test
    public void menuReloadsGoesHomeAndBackToStart() {
        AtLibraryActivity activity = open(osloUrl);
        // Loading another page first makes main_refresh observable: afterwards the last load is
        // osloUrl again, not the ?mode=vislaan page.
        first(activity, WebView.class).loadUrl(osloUrl + "?mode=vislaan");
        select(activity, R.id.main_refresh);
        assertEquals(osloUrl, web(activity).getLastLoadedUrl());
        // reload does not load a new URL; it is counted as one WebView.reload call instead.
        select(activity, R.id.reload);
        assertEquals(1, web(activity).getReloadInvocations());

        // Going back to start must do three things: start StartActivity with the from_app_activity
        // flag true, blank the stored library and finish this activity.
        select(activity, R.id.main_backtostart);
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("elvovio.android.webapp.from_app_activity", false));
        // The expected value is "" rather than null, so the "atLibrary" key in "appData" is
        // overwritten with an empty string, not removed.
        assertEquals("", context.getSharedPreferences("appData", 0).getString("atLibrary", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggedInMenuOpensEmergencyPageSwitchesModeAndNfcHelp() {
        // Logged out, the emergency page and mode switch are hidden, while NFC help shows because
        // the fixture declares the NFC feature.
        AtLibraryActivity loggedOut = open(osloUrl);
        Menu menu = menu(loggedOut);
        assertFalse(menu.findItem(R.id.emergency_page).isVisible());
        assertFalse(menu.findItem(R.id.switch_mode).isVisible());
        assertTrue(menu.findItem(R.id.help).isVisible());

        // The key flag is read when the activity is opened, so a second activity is built after
        // setting it; its login item then reads "Logg ut".
        AppHelper.setKeyVerified(context, true);
        AtLibraryActivity activity = open(osloUrl);
        menu = menu(activity);
        assertTrue(menu.findItem(R.id.emergency_page).isVisible());
        assertEquals("Logg ut", menu.findItem(R.id.login).getTitle().toString());
        // switch_mode toggles between osloUrl + "-int" and osloUrl, so two selections return to
        // the starting URL.
        select(activity, R.id.switch_mode);
        assertEquals(osloUrl + "-int", web(activity).getLastLoadedUrl());
        select(activity, R.id.switch_mode);
        assertEquals(osloUrl, web(activity).getLastLoadedUrl());

        select(activity, R.id.emergency_page);
        assertEquals(EmergencyStartPage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select(activity, R.id.help);
        assertEquals(NFCHelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Storing a library code that points at the server's getliblisttest list hides login,
        // emergency page and mode switch on the same activity, even though the key flag is still
        // set.
        AppHelper.setStoredLibraryCode(context, server.url() + "/cgi-bin/webappwrapper?op=getliblisttest");
        menu = menu(activity);
        assertFalse(menu.findItem(R.id.login).isVisible());
        assertFalse(menu.findItem(R.id.emergency_page).isVisible());
        assertFalse(menu.findItem(R.id.switch_mode).isVisible());
    }

    @Test
    public void noNfcAdapterHidesNfcHelp() {
        // The fixture turns FEATURE_NFC on; switching it off before opening is enough to hide the
        // help item.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        assertFalse(menu(open(osloUrl)).findItem(R.id.help).isVisible());
    }

    @Test
    public void failedLoginsCountAndTheThrottleShowsTheTimeLeft() {
        // The login item opens a dialog that login() fills in; a wrong password shows the failure
        // message and raises the stored count to 1.
        AtLibraryActivity activity = open(osloUrl);
        select(activity, R.id.login);
        login("ola", "feil");
        assertEquals(context.getString(R.string.alt_library_login_failed), message(latestDialog()));
        assertEquals(1, AppHelper.getReadCount(activity));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // Confirming the failure message brings the login dialog back, titled "Logg inn".
        assertEquals("Logg inn", title(latestDialog()));

        // i runs from 1 to 9, so nine more failures follow the first and the count reaches 10.
        for (int i = 1; i < 10; i++) {
            login("ola", "feil");
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);
        }
        assertEquals(10, AppHelper.getReadCount(activity));
        // The eleventh attempt is refused with the time left instead of a failure message, and the
        // count stays at 10, so throttled attempts are not counted.
        login("ola", "feil");
        assertEquals("Prøv igjen om 5 minutter.", message(latestDialog()));
        assertEquals(10, AppHelper.getReadCount(activity));
    }

    @Test
    public void logoutClearsVerifiedStateAndFeatureAndGoesHome() {
        AppHelper.setKeyVerified(context, true);
        AppHelper.setFeatureEnabled(context, true);
        AtLibraryActivity activity = open(osloUrl);
        select(activity, R.id.login);
        assertFalse(AppHelper.isKeyVerified(activity));
        assertFalse(AppHelper.isFeatureEnabled(activity));
        assertEquals(osloUrl, web(activity).getLastLoadedUrl());
        assertTrue(web(activity).wasClearHistoryCalled());
    }

    /**
     * Registers count activities, packages com.example.app0 to com.example.app(count-1), all named
     * Viewer, as able to handle the intent, so the package manager reports apps for it; the match
     * is on the whole intent, categories included.
     */
    private static void addApps(Intent intent, int count) {
        for (int i = 0; i < count; i++) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.app" + i;
            info.activityInfo.name = "Viewer";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
        }
    }

    @Test
    public void linksGoToOtherAppsOrStayInTheWebView() throws Exception {
        AtLibraryActivity activity = open(osloUrl);
        WebView webView = first(activity, WebView.class);
        WebViewClient client = web(activity).getWebViewClient();

        // With no app for the PDF link it stays in the WebView; once two apps resolve it, it is
        // handed out as ACTION_VIEW with the same URI.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://x.example/bok.pdf"));
        addApps(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/bok.pdf")), 2);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://x.example/bok.pdf"));
        assertEquals(Uri.parse("https://x.example/bok.pdf"), shadowOf(activity).getNextStartedActivity().getData());

        // mailto: is sent as ACTION_SENDTO even though no app was registered for it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:post@bibliotek.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        // After the page finishes, the activity asks the page for "lasoppgodkjenning"; the answer
        // is a JSON string, as evaluateJavascript results are, and the URL inside it is then
        // opened outside as ACTION_VIEW.
        client.onPageFinished(webView, osloUrl);
        web(activity).answer("lasoppgodkjenning", "\"https://godkjenn.example/ok\"");
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://godkjenn.example/ok"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // An intent: link naming a package, with a percent-encoded browser_fallback_url.
        String intentUrl = "intent://les/#Intent;scheme=leser;package=com.example.leser;"
                + "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end";
        assertTrue(client.shouldOverrideUrlLoading(webView, intentUrl));
        // With no app for it, the fallback URL, decoded, is loaded in the WebView.
        assertEquals("https://fallback.example/", web(activity).getLastLoadedUrl());
        // The registered intent must be parsed the same way and carry CATEGORY_BROWSABLE to match
        // what the activity resolves.
        Intent parsed = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE);
        addApps(parsed, 1);
        assertTrue(client.shouldOverrideUrlLoading(webView, intentUrl));
        assertEquals("com.example.leser", shadowOf(activity).getNextStartedActivity().getPackage());
        // Repeating the same intent link still returns true but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, intentUrl));
        assertNull("the same intent link opens once", shadowOf(activity).getNextStartedActivity());
        // A pause and resume of the activity lets the same link launch the app again.
        controller.pause().resume();
        assertTrue(client.shouldOverrideUrlLoading(webView, intentUrl));
        assertEquals("back from the app, the link opens it again",
                "com.example.leser", shadowOf(activity).getNextStartedActivity().getPackage());

        // market: links are started with their URI as data, with no app registered for them.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example"));
        assertEquals(Uri.parse("market://details?id=com.example"), shadowOf(activity).getNextStartedActivity().getData());

        // A URL on the library site itself is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, osloUrl + "?mode=sok"));
    }

    @Test
    public void finishedPageIsReadForFormsNfcFunctionsAndCameraButtons() {
        AtLibraryActivity activity = open(osloUrl);
        RecordingWebView web = web(activity);
        // Finishing the page makes the activity evaluate scripts mentioning skannstrekknapp,
        // innlevskjema and lanutskjema.
        web.getWebViewClient().onPageFinished(first(activity, WebView.class), osloUrl);
        assertTrue(web.evaluated("skannstrekknapp"));
        assertTrue(web.evaluated("innlevskjema"));
        assertTrue(web.evaluated("lanutskjema"));
        // The answer is the placeholder div's HTML as a JSON string, escaped once for Java and
        // once for JSON; its data-startupfunction is then run as an immediately invoked function.
        web.answer("nfcplaceholder", "\"<div id=\\\"nfcplaceholder\\\" data-function=\\\"visBok\\\" "
                + "data-args=\\\"\\\" data-startupfunction=\\\"startNfc\\\"></div>\"");
        assertTrue(web.evaluated("(function() {startNfc();})();"));
    }

    @Test
    public void scannedBarcodeGoesToThePageFunctionOrTheSearch() throws Exception {
        AtLibraryActivity activity = open(osloUrl);
        RecordingWebView web = web(activity);
        // telefonSkanner is the JavaScript interface the page calls; holdUp sets the value the
        // next scans return.
        Object scanner = web.getJavascriptInterface("telefonSkanner");
        ShadowGmsBarcodeScanning.holdUp("9788203");

        // Given a function name, the scanned value is passed to that page function as a quoted
        // string.
        call(scanner, "startSkanning", new Class<?>[]{String.class}, "visStrek");
        waitFor(() -> web.evaluated("visStrek(\"9788203\")"));

        // Without a function name, a catalogue search for the value is loaded with skanner=kamera
        // and a timestamp.
        call(scanner, "startSkanning", new Class<?>[0]);
        waitFor(() -> web.getLastLoadedUrl().contains("/cgi-bin/m2?mode=vt&pubsok_txt_0=9788203&skanner=kamera&timestamp="));

        // A scan that returns no value ends in the general scanning error toast.
        ShadowGmsBarcodeScanning.holdUp(null);
        call(scanner, "startSkanning", new Class<?>[0]);
        waitFor(() -> context.getString(R.string.alt_barcode_general_scanning_error).equals(ShadowToast.getTextOfLatestToast()));

        // Here the held value is still null, yet the module error toast is expected, so a failed
        // module install is reported ahead of the empty scan.
        ShadowModuleInstall.setInstallFails(true);
        call(scanner, "startSkanning", new Class<?>[0]);
        waitFor(() -> context.getString(R.string.alt_barcode_module_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scanRequestFromAnotherSiteIsIgnored() throws Exception {
        AtLibraryActivity activity = open(osloUrl);
        RecordingWebView web = web(activity);
        // Once the WebView is on another host, a scan request from its page evaluates nothing and
        // loads nothing: the last URL is still that host.
        first(activity, WebView.class).loadUrl("https://other.example/");
        ShadowGmsBarcodeScanning.holdUp("9788203");
        call(web.getJavascriptInterface("telefonSkanner"), "startSkanning", new Class<?>[]{String.class}, "visStrek");
        waitFor(() -> true);
        assertFalse(web.evaluated("visStrek"));
        assertEquals("https://other.example/", web.getLastLoadedUrl());
    }

    @Test
    public void approvalWithoutTagShowsTheDialogAndTheLoans() throws Exception {
        AtLibraryActivity activity = open(osloUrl);
        // godkjenn takes a String, an int and a boolean; with false, the loan list (mode=vislaan)
        // is loaded and a dialog asks for approval on the library device.
        Object nfc = web(activity).getJavascriptInterface("nfcUtlaan");
        call(nfc, "godkjenn", new Class<?>[]{String.class, int.class, boolean.class}, "ln:03010001", 3, false);
        waitFor(() -> web(activity).getLastLoadedUrl().endsWith("/oslo/cgi-bin/m2?mode=vislaan"));
        assertTrue(latestDialog().isShowing());
        assertEquals(context.getString(R.string.alt_bibliofil_approve_on_library_device), message(latestDialog()));

        // With true, a dialog titled alt_library_scroll tells the user to approve on the library
        // device instead.
        call(nfc, "godkjenn", new Class<?>[]{String.class, int.class, boolean.class}, "ln:03010001", 3, true);
        waitFor(() -> context.getString(R.string.alt_library_scroll).equals(title(latestDialog())));
        assertEquals(context.getString(R.string.alt_inform_to_approve_on_library_device), message(latestDialog()));
    }

    @Test
    public void cardImageOpensTheBarcodeScreenAtFullBrightness() throws Exception {
        AtLibraryActivity activity = open(osloUrl);
        // enlarge makes the activity read lnrkortimg from the page; the answer is a
        // space-separated string of URL, width and height.
        call(web(activity).getJavascriptInterface("image"), "enlarge", new Class<?>[0]);
        waitFor(() -> web(activity).evaluated("lnrkortimg"));
        web(activity).answer("lnrkortimg", "\"https://oslo.example/kort.png 300 120\"");
        Intent barcode = shadowOf(activity).getNextStartedActivity();
        assertEquals(OwnBarcodeActivity.class.getName(), barcode.getComponent().getClassName());
        // The URL extra is expected with double quotes around it, and the width as the int 300.
        assertEquals("\"https://oslo.example/kort.png\"", barcode.getStringExtra("elvovio.android.webapp.barcode_url"));
        assertEquals(300, barcode.getIntExtra("elvovio.android.webapp.barcode_width", 0));

        // The barcode screen built from that intent must run at full brightness, show the image in
        // HTML loaded with a base URL, and offer home-as-up, which finishes it.
        OwnBarcodeActivity screen = Robolectric.buildActivity(OwnBarcodeActivity.class, barcode).setup().get();
        assertEquals(1.0f, screen.getWindow().getAttributes().screenBrightness, 0f);
        RecordingWebView image = web(screen);
        assertTrue(image.getLastLoadDataWithBaseURL().data.contains("src=\"https://oslo.example/kort.png\""));
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());

        // Built without the extras, the barcode screen finishes at once.
        OwnBarcodeActivity empty = Robolectric.buildActivity(OwnBarcodeActivity.class).setup().get();
        assertTrue(empty.isFinishing());
    }

    /**
     * Returns the first TextView found whose text is Spanned, the help text carrying the link;
     * throws AssertionError when there is none.
     */
    private static TextView helpText(Activity activity) {
        for (TextView view : testsupport.Support.find(activity.getWindow().getDecorView(), TextView.class)) {
            if (view.getText() instanceof Spanned) {
                return view;
            }
        }
        throw new AssertionError("no help text");
    }

    @Test
    public void nfcHelpLinksToSettingsAndStoresTheSwitch() {
        // With the adapter enabled, the clickable span covers the word "her" and opens the NFC
        // settings screen.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        shadowOf(adapter).setEnabled(true);
        NFCHelpActivity help = Robolectric.buildActivity(NFCHelpActivity.class).setup().get();
        Switch nfcSwitch = first(help, Switch.class);
        TextView text = helpText(help);
        Spanned span = (Spanned) text.getText();
        ClickableSpan link = span.getSpans(0, span.length(), ClickableSpan.class)[0];
        assertEquals("her", span.subSequence(span.getSpanStart(link), span.getSpanEnd(link)).toString());
        link.onClick(text);
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(help).getNextStartedActivity().getAction());
        // The switch starts checked, and unchecking it stores NFC reading as off.
        assertTrue(nfcSwitch.isChecked());
        nfcSwitch.setChecked(false);
        assertFalse(AppHelper.isNfcReadingEnabled(help));

        // With the adapter disabled, the switch is disabled and unchecked, and the linked text
        // instead starts with "Trykk".
        shadowOf(adapter).setEnabled(false);
        NFCHelpActivity off = Robolectric.buildActivity(NFCHelpActivity.class).setup().get();
        Switch offSwitch = first(off, Switch.class);
        assertFalse(offSwitch.isEnabled());
        assertFalse(offSwitch.isChecked());
        Spanned offSpan = (Spanned) helpText(off).getText();
        ClickableSpan offLink = offSpan.getSpans(0, offSpan.length(), ClickableSpan.class)[0];
        assertTrue(offSpan.toString().substring(offSpan.getSpanStart(offLink)).startsWith("Trykk"));
    }

    @Test
    public void backGoesBackInTheWebViewThenLeaves() {
        AtLibraryActivity activity = open(osloUrl);
        // While the WebView can go back, back calls goBack once and the activity stays; when it
        // cannot, the activity finishes.
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
