/*
 * Hosts a library's web catalogue in a WebView inside a pull-to-refresh layout, and joins that
 * page to native NFC tag reading, camera barcode scanning and an enlarged view of a barcode image.
 * The library arrives as intent extras. The page loads at once, while a startup thread checks the
 * library against the county lists and may swap in another url. Each finished page is probed by
 * script for forms and an NFC placeholder, and the results (hasLoanForm, hasReturnForm, pageData)
 * decide what a later tag or barcode does: call a page function, fill and submit a form, or open a
 * search url. Calls from the page through the bridges named nfcUtlaan, telefonSkanner and image,
 * reader-mode tags and worker threads all post their WebView and dialog work to the main-thread
 * handler, and a loan approval spans two steps: handleApproval stores pendingLoanId, and the next
 * tag with that barcode completes it in handleForeignTag.
 */
package elvovio.android.bibliofil.libraryActivities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import org.json.JSONObject;

import elvovio.android.bibliofil.R;
import elvovio.android.bibliofil.emergency.EmergencyStartPage;
import elvovio.android.bibliofil.startUp.StartActivity;
import model.County;
import model.CopyRecord;
import model.NfcInfo;
import libraries.CountyLoader;
import libraries.LibraryLookup;
import app.login.LoginDialogView;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Fields such as libraryUrl, nfcInfo and pageData are written both on the main thread and on
 * worker threads started by onCreate and onNewIntent, and are read again inside handler posts, so
 * a change to one path must keep the other paths' reads in mind.
 */
public class AtLibraryActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * These start as the picked library from the intent extras and are replaced by
     * checkLibraryAndLoad, by Ok in showLoanConfirm and by the debug url dialog. Most url building
     * cuts libraryUrl before "cgi-bin" to get the base prefix that the current page must start
     * with.
     */
    private String libraryName, libraryUrl;
    /**
     * Created in onCreate on the main thread with the no-argument constructor, so it posts to the
     * main looper; bridges and worker threads use it for their WebView and dialog calls.
     */
    private Handler handler;
    /**
     * These are prepared in onCreate only when the hasNfc resource is true, and stay null
     * otherwise.
     */
    private PendingIntent nfcPendingIntent;
    private IntentFilter[] nfcIntentFilters;
    private NfcAdapter nfcAdapter;
    private String[][] nfcTechLists;
    /**
     * Holds the single info dialog from showInfoDialog; showInfoDialog, showLoanError and
     * onLoanSuccess cancel it and set it to null before showing another.
     */
    private AlertDialog dialog;
    /**
     * The last tag read, or the one handed over in the intent bundle. While it is valid, a scan
     * whose id equals its tag id reuses this object instead of reading a fresh one.
     */
    private NfcInfo nfcInfo;
    private SwipeRefreshLayout refreshLayout;
    private final int nfcModeRead = 1, nfcModeWrite = 2;
    private final String previousIntentUrlKey = "previousIntentUrl";
    /**
     * -1 means no id was passed, and checkLibraryAndLoad then matches libraries by name instead of
     * id.
     */
    private int libraryId = -1;

    /**
     * Empty means no approval is waiting. handleApproval sets it to the value the page sent, and
     * while it is non-empty dispatchTag hands valid tags to handleForeignTag instead of
     * handleNfcScan; onLoanSuccess and onLogoutConfirmed clear it.
     */
    private String pendingLoanId = "";
    /**
     * Set by the page through settAlarmVerdi and reset to -1 on each page start. On a scan, 1
     * sends a check-only tag command, 0 sends the other command, and any other value sends none.
     */
    private int nfcMode = -1;
    /**
     * The tnr from the page's approval call, or -1 when there is none; reloadLoansPage tests
     * whether it is above zero.
     */
    private int pendingSelection = -1;
    /**
     * True while showLoanPrompt's dialog is open, so further foreign tags do not stack a second
     * prompt; both of its buttons reset it.
     */
    private boolean loginDialogShowing = false;
    /**
     * Hrefs read from the page element 'lasoppgodkjenning', kept without duplicates; a navigation
     * to exactly one of them is handed to an outside app by handleUrl.
     */
    private final ArrayList<String> externalUrls = new ArrayList<>();
    /**
     * Set once in onCreate from the camera feature; it gates the scan-button scripts in
     * onPageFinished and the telefonSkanner bridge.
     */
    private boolean hasCamera = false;

    /**
     * Results of the onPageFinished probes for the 'lanutskjema' and 'innlevskjema' forms;
     * handleNfcScan and handleScannedBarcode use them to choose which form to fill.
     */
    private boolean hasLoanForm = false;
    private boolean hasReturnForm = false;
    private boolean nfcBusy = false;


    /**
     * Builds the NFC objects, reads the picked library, builds the refresh layout and WebView,
     * then either restores saved history or loads the home page and starts the library check. The
     * WebView must exist before its settings, clients and bridges are set, and the content view is
     * set only once the WebView is inside the refresh layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // When hasNfc is false nfcAdapter stays null, and the NFC paths test that null: the
        // nfcUtlaan bridge, reader mode in onResume and onPause, onNewIntent, the placeholder
        // probe and the help menu item.
        if (getResources().getBoolean(R.bool.hasNfc)) {
            // From Android 12 on, a PendingIntent must state its mutability; FLAG_MUTABLE lets the
            // system add the tag extras to the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // SINGLE_TOP delivers a tag intent to onNewIntent of the running instance rather
                // than stacking a new activity.
                nfcPendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_MUTABLE);
            } else {

                nfcPendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            nfcIntentFilters = new IntentFilter[]{
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
            };

            nfcAdapter = NfcAdapter.getDefaultAdapter(this);

            // All technologies in one inner array must be present on a tag for it to match, so
            // this list asks for both NfcV and NdefFormatable.
            nfcTechLists = new String[][]{new String[]{
                    NfcV.class.getName(),
                    NdefFormatable.class.getName(),
            }};

            // A second way to reach the adapter; on a device without NFC both give null and the
            // NFC features stay off.
            if (nfcAdapter == null) {
                NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
                if (nfcManager != null)
                    nfcAdapter = nfcManager.getDefaultAdapter();
            }
        }


        PackageManager pm = getPackageManager();

        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            hasCamera = true;
        }



        // The no-argument constructor binds to the looper of the calling thread, which here is the
        // main thread.
        handler = new Handler();
        libraryName = getIntent().getStringExtra("elvovio.android.webapp.picked_library");
        libraryUrl = getIntent().getStringExtra("elvovio.android.webapp.picked_library_url");
        libraryId = getIntent().getIntExtra("elvovio.android.webapp.picked_library_id", -1);


        // A tag handed over by the starting activity; when it is present, checkLibraryAndLoad
        // opens that tag's loan page instead of leaving the home page.
        Bundle bundle = getIntent().getBundleExtra("elvovio.android.webapp.nfcInfo");
        if (bundle != null) {
            nfcInfo = AppHelper.readItemFromBundle(bundle);
        }

        enableDebugging();


        // With an AppCompat theme the framework action bar is usually null, so the support bar is
        // set up instead. The up arrow acts as the refresh control, since onOptionsItemSelected
        // treats android.R.id.home as loadHomePage.
        if (getActionBar() != null) {
            ActionBar actionBar = getActionBar();
            actionBar.setIcon(ContextCompat.getDrawable(this, R.mipmap.cust_logo));
            actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_refresh));
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else if (getSupportActionBar() != null) {
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            actionBar.setIcon(ContextCompat.getDrawable(this, R.mipmap.cust_logo));
            actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.mipmap.cust_logo));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // Swipe to reload in this activity: the subclassed WebView only lets the refresh layout react when it is overscrolled.
        refreshLayout = new SwipeRefreshLayout(this);
        AppHelper.assignViewId(refreshLayout);
        refreshLayout.setBackgroundColor(getColor(R.color.colorPrimary));
        refreshLayout.setFitsSystemWindows(true);
        refreshLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Touch handling hands the pull gesture to the refresh layout only at an edge: a touch
        // down disables the layout, and an overscroll clamped at an edge enables it again. Both
        // checks look one or two parents up, so the WebView may sit directly in the layout or
        // inside a LinearLayout within it.
        AppHelper.assignViewId(webView = new WebView(this) {

            @Override
            protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
                super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

                // A clamped value means the content could scroll no further in that direction,
                // which is when a pull should refresh instead of scroll.
                if (clampedY || clampedX) {
                    if (this.getParent() instanceof SwipeRefreshLayout)
                        ((SwipeRefreshLayout) this.getParent()).setEnabled(true);

                    if (this.getParent() instanceof LinearLayout) {
                        if (this.getParent().getParent() instanceof SwipeRefreshLayout)
                            ((SwipeRefreshLayout) this.getParent().getParent()).setEnabled(true);
                    }
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                super.onTouchEvent(event);

                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (this.getParent() instanceof SwipeRefreshLayout)
                        ((SwipeRefreshLayout) this.getParent()).setEnabled(false);
                    else if (this.getParent() instanceof LinearLayout) {
                        if (this.getParent().getParent() instanceof SwipeRefreshLayout)
                            ((SwipeRefreshLayout) this.getParent().getParent()).setEnabled(false);
                    }
                }
                // Returning true claims every event, so the move and up events of a gesture keep
                // coming to the WebView.
                return true;
            }

        });
        // The page scripts, the evaluateJavascript probes and the bridges all need JavaScript.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // After recreation the saved history is restored and no library check runs. On a fresh
        // start the home page shows at once, while checkLibraryAndLoad may load another one later.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            loadHomePage();

            Thread thread = new Thread(this::checkLibraryAndLoad);
            // ignoreStartupError swallows any uncaught error of the check, so the page already
            // loading stays as it is.
            thread.setUncaughtExceptionHandler(AtLibraryActivity::ignoreStartupError);
            thread.start();
        }

        webView.setWebViewClient(new WebViewClient() {

            // evaluateJavascript hands back its result JSON-encoded: a string arrives in double
            // quotes and a missing value as the text null. The quotes are cut off, so "abc" with
            // its quotes is stored as abc, and a url already in the list is not added twice.
            private void addExternalUrl(String newUrl) {
                if (newUrl == null || "null".equals(newUrl))
                    return;
                Log.d("AtLibraryActivity", "Hvor er det detta kj\u00f8rer igjen?: " + newUrl);
                // Strip the quotes around the javascript result.
                if (newUrl.length() >= 2) {
                    newUrl = newUrl.substring(1, newUrl.length() - 1);
                }

                for (String url : externalUrls)
                    if (newUrl.equals(url))
                        return;
                externalUrls.add(newUrl);
            }

            private void updateReturnForm(String returnForm) {
                // Script results come back as the text true or false, so only the exact text true
                // sets the flag; null or any other text clears it.
                hasReturnForm = returnForm != null && "true".contentEquals(returnForm);
            }

            private void updateLoanForm(String loanForm) {
                hasLoanForm = loanForm != null && "true".contentEquals(loanForm);
            }

            // The placeholder's outerHTML arrives as a JSON string, so an empty result is the
            // two-character text of two quotes and a missing result is null; anything shorter than
            // 10 characters clears pageData. Otherwise its attributes are parsed, and a non-empty
            // startup function is run once with no argument.
            private void updatePageData(String htmlDiv) {
                if (htmlDiv == null || htmlDiv.isEmpty() || htmlDiv.length() < 10) {
                    pageData = null;
                } else {
                    pageData = new PageScriptInfo(htmlDiv);
                    if (!"".equals(pageData.getStartupFunction()))
                        invokePageFunctionNoArg(pageData.getStartupFunction());
                }
            }

            private boolean handleUrl(WebView view, Uri s) {

                Log.d("AtLibraryActivity", "uri is " + s);

                if (s.toString().contains("http://open.ebokbib.no") || s.toString().contains("http://open.android.ebokbib.no") || s.toString().endsWith(".pdf")) {

                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(s);

                    List<ResolveInfo> activities = getPackageManager().queryIntentActivities(viewIntent, 0);
                    // The url is sent out only when more than one activity can view it; with one
                    // or none, the WebView keeps the navigation.
                    if (activities.size() > 1) {
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(viewIntent);


                        return true;
                    } else {
                        return false;
                    }

                } else if (s.toString().startsWith("mailto")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(s);
                    startActivity(intent);
                    return true;
                } else {
                    // The match is on the whole url text, so a url that differs by a query or
                    // fragment stays in the WebView.
                    for (String url : externalUrls) {
                        if (url.contentEquals(s.toString())) {
                            Intent externalIntent = new Intent(Intent.ACTION_VIEW);
                            externalIntent.setData(s);
                            startActivity(externalIntent);
                            return true;
                        }
                    }
                }

                // Handles intent:// links and their fallback url.
                if (s.toString().startsWith("intent")) {
                    try {
                        // URI_INTENT_SCHEME reads the action, package, categories and extras from
                        // the #Intent part; a syntax error is logged and the remaining checks
                        // still run.
                        Intent intent = Intent.parseUri(s.toString(), Intent.URI_INTENT_SCHEME);

                        if (intent != null) {
                            // Links from a web page may only open activities that accept browsable intents.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // With component and selector cleared, the intent resolves only
                            // through its action, data and categories, so a page cannot aim it at
                            // a named component.
                            intent.setComponent(null);
                            intent.setSelector(null);

                            view.stopLoading();

                            PackageManager packageManager = getPackageManager();
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {

                                // The same intent url twice in a row starts its app only once;
                                // this holds across pages until onResume removes the key.
                                String oldIntentUrl = PreferenceManager.getDefaultSharedPreferences(AtLibraryActivity.this).getString(previousIntentUrlKey, "");
                                if (!oldIntentUrl.equals(s.toString())) {
                                    PreferenceManager.getDefaultSharedPreferences(AtLibraryActivity.this).edit().putString(previousIntentUrlKey, s.toString()).apply();
                                    startActivity(intent);
                                }

                            } else {
                                // When no app accepts the intent, the page's browser_fallback_url
                                // extra is loaded if there is one; true is returned either way, so
                                // the WebView does not load the intent url.
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");

                                if (fallbackUrl != null) {
                                    view.loadUrl(fallbackUrl);
                                }
                            }
                            return true;
                        }
                    } catch (URISyntaxException e) {
                        Log.d("AtLibraryActivity", "can't resolve intent://");
                    }
                }

                // These schemes go to their apps, and true is returned in every case so the
                // WebView does not try to load them.
                if (s.toString().contains("pressreader://") || s.toString().contains("reddit://") || s.toString().contains("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(s);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        String fallback = intent.getStringExtra("browser_fallback_url");
                        if (fallback != null)
                            view.loadUrl(fallback);
                    }
                    return true;
                }

                // Everything not handled above loads in the WebView.
                return false;
            }

            // Each finished page flushes cookies, hides the spinner and queues probes whose
            // callbacks arrive later on the main thread. hasLoanForm, hasReturnForm and pageData
            // change only when those callbacks run, and keep the previous page's values until
            // then.
            @Override
            public void onPageFinished(WebView view, String url) {

                flushCookies();
                hideLoading();

                // The href, if any, is added to externalUrls for handleUrl to match later.
                view.evaluateJavascript("document.getElementById('lasoppgodkjenning').href", this::addExternalUrl);

                // Scan buttons start hidden in the page and are shown only on devices with a
                // camera; the first script works on the 'skannstrekknapp' element, the second on
                // every button with that data-role.
                if (hasCamera) {
                    view.evaluateJavascript(
                            "let k=fO('skannstrekknapp'); if (k) { k.classList.remove('is-hidden');}", null);

                    view.evaluateJavascript("console.log('hasCameraTag1');" +
                            "let skannStrekElements = document.querySelectorAll('button[data-role=\"skannstrekknapp\"]');" +
                            "for(let i = 0;i<skannStrekElements.length;i++) {" +
                            "   skannStrekElements[i].classList.remove('is-hidden');" +
                            "}", null);
                }

                // Points the onclick of 'lnkortinfo' at image.enlarge(), which reaches the
                // ImageEnlargeBridge registered under the name image.
                view.evaluateJavascript("(function() { var yes = document.getElementById('lnkortinfo');if(yes) {   yes.setAttribute('onclick', 'image.enlarge()');}})()", null);

                // Each probe returns true or false for one form id, and these flags drive
                // handleNfcScan's choice between the return form and the loan form.
                view.evaluateJavascript("(function() {var skjema = document.getElementById('innlevskjema');if(skjema) return true;return false;})();", this::updateReturnForm);
                view.evaluateJavascript("(function() {var skjema = document.getElementById('lanutskjema');if(skjema) return true;return false;})();", this::updateLoanForm);

                // The NFC placeholder is looked for only when an adapter exists; a page without it
                // returns an empty string, which clears pageData.
                if (nfcAdapter != null)
                    view.evaluateJavascript("(function() {" +
                            "let nfcDiv = document.getElementById('nfcplaceholder');" +
                            "if(nfcDiv != undefined) {" +
                            "   return nfcDiv.outerHTML;" +
                            "}" +
                            "else return ''" +
                            "})();", this::updatePageData);

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Clearing the mode here means a mode the previous page set through settAlarmVerdi
                // does not apply to a tag scanned on the next page.
                nfcMode = -1;
            }

            // Older platform versions call this String overload and newer ones the
            // WebResourceRequest overload; both share handleUrl.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri s = Uri.parse(url);
                return handleUrl(view, s);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri s = request.getUrl();
                return handleUrl(view, s);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (ContextCompat.checkSelfPermission(AtLibraryActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else
                    ActivityCompat.requestPermissions(AtLibraryActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only a request that includes the protected media id is answered, and only that
                // one resource is granted.
                String[] permissionsOfInterest = request.getResources();
                boolean protectedMediaFilter = false;
                for (String permission : permissionsOfInterest) {
                    if (permission.contentEquals(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) {
                        protectedMediaFilter = true;
                    }
                }
                if (protectedMediaFilter) {
                    // runOnUiThread makes the grant run on the main thread.
                    runOnUiThread(() -> grantProtectedMedia(request));
                }
            }

            private static void grantProtectedMedia(PermissionRequest request) {
                request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
            }

        });

        if (getResources().getBoolean(R.bool.DEBUG_DEFAULT)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The WebView is the layout's direct child, which is the first case the overscroll and
        // touch checks look for.
        refreshLayout.addView(webView);

        setContentView(refreshLayout);

        // A pull reloads the current page; the layout shows its own spinner and onPageFinished
        // hides it.
        refreshLayout.setOnRefreshListener(this::reloadPage);


        if (nfcAdapter != null)
            // Sending commands and tags to the page.
            registerNfcInterface();

        if (hasCamera)
            // Sending barcodes between the app and the page.
            registerScannerInterface();

        // The name image matches the image.enlarge() onclick that onPageFinished writes into the
        // page.
        webView.addJavascriptInterface(new ImageEnlargeBridge(), "image");


        if (getResources().getBoolean(R.bool.DEBUG_DEFAULT) && (AtLibraryActivity.this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);


        // From Android 13 on, back is handled by this callback, and older versions use
        // onBackPressed below. Priority 1 is above the default of 0, so this callback is asked
        // before callbacks at the default priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OnBackInvokedCallback callback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    // Handle the back button event
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                }
            };

            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    1,
                    callback
            );
        }

    }

    /**
     * Walks back through the WebView history first, and leaves the activity only when there is
     * none.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Used by the pull-to-refresh listener.
     */
    private void reloadPage() {
        if (webView != null) {
            webView.reload();
            webView.requestLayout();
        }
    }

    private boolean hasLoanForm() {
        return hasLoanForm;
    }

    private boolean hasReturnForm() {
        return hasReturnForm;
    }

    /**
     * Parsed from the page's NFC placeholder in onPageFinished, and null when the page has none.
     * handleNfcScan and handleRegisterScan call a page function only when it is set.
     */
    private PageScriptInfo pageData = null;

    /**
     * A no-op handler, so an error in the startup check ends only that thread.
     */
    private static void ignoreStartupError(Thread f, Throwable e) {
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_at_library, menu);

        // Only the matching item is shown in the action bar.
        for (int i = 0; i < menu.size(); i++) {

            MenuItem item = menu.getItem(i);
            // Every item is first moved to the overflow menu; only the item whose title equals
            // alt_library_menu_action is then allowed in the action bar.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            if (getString(R.string.alt_library_menu_action).contentEquals(item.getTitle()))
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return super.onCreateOptionsMenu(menu);

    }


    /**
     * Tag intents arrive here because the PendingIntent uses SINGLE_TOP. The tag is processed on a
     * new thread so tag I/O stays off the main thread; without NFC the intent is only passed to
     * super.
     */
    @Override
    public void onNewIntent(Intent intent) {

        Log.d("AtLibraryActivity", "onNewIntent");

        if (intent.getAction() != null)
            Log.d("AtLibraryActivity", intent.getAction());
        else Log.d("AtLibraryActivity", "intent.getAction() was null");

        if (nfcAdapter == null) {
            super.onNewIntent(intent);
            return; // Ignore nfctag
        }

        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        Thread thread = new Thread(() -> processNewIntentTag(id, intent, tag)
        );
        thread.setUncaughtExceptionHandler(AtLibraryActivity::ignoreNewIntentError);
        thread.start();
        super.onNewIntent(intent);

    }

    /**
     * Swallows errors of the tag thread, so a failed read ends only that thread.
     */
    private static void ignoreNewIntentError(Thread f, Throwable e) {
    }

    /**
     * The stored tag is reused only when it exists and is valid and the intent carries a non-empty
     * id equal to its tag id; it is then refreshed from the intent, given a new timestamp and
     * dispatched. Otherwise the intent is read as a new tag, which is dispatched only if valid and
     * stored either way. A lost tag shows the scan error dialog.
     */
    private void processNewIntentTag(byte[] id, Intent intent, Tag tag) {

        try {
            if (nfcInfo != null && id != null && Arrays.equals(nfcInfo.getTagId(), id) && id.length != 0 && nfcInfo.isValid()) {
                AppHelper.processNfcIntent(nfcInfo, intent);
                nfcInfo.setTimestamp(System.currentTimeMillis());
                dispatchTag(nfcInfo, tag);
            } else {

                NfcInfo newItem = AppHelper.readTagFromIntent(intent, 0);
                if (newItem.isValid()) {
                    dispatchTag(newItem, tag);
                }
                nfcInfo = newItem;
            }
        } catch (TagLostException taglost) {
            showTagLostError();
        }
    }
    /**
     * Home and main_refresh both load the home page rather than the current one; reload refreshes
     * the current page with the spinner on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home || id == R.id.main_refresh) {
            loadHomePage();
            return true;
        } else if (id == R.id.reload) {
            showLoading();
            webView.reload();
            webView.requestLayout();
            return true;
        } else if (id == R.id.main_backtostart) {

            resetToStart();

            return true;
        } else if (id == R.id.login) {
            // onPrepareOptionsMenu sets this item's title from isKeyVerified, so the title shows
            // the current state: the login text opens the dialog, and the logout text logs out.
            if (getString(R.string.login).equals(item.getTitle().toString())) {
                showLoginDialog();
            } else {
                applyLoginState(false);
            }

            // Reruns onPrepareOptionsMenu so the titles and visibility follow the new state.
            invalidateOptionsMenu();

            return true;
        } else if (id == R.id.emergency_page) {
            startActivity(new Intent(this, EmergencyStartPage.class));
            return true;
        } else if (id == R.id.switch_mode) {
            // Flips the stored feature flag, which decides whether loadHomePage and the loan urls
            // use the "-int" path.
            AppHelper.setFeatureEnabled(this, !AppHelper.isFeatureEnabled(this));
            invalidateOptionsMenu();
            loadHomePage();
            webView.clearHistory();
            return true;
        } else if (id == R.id.help) {
            startActivity(new Intent(this, NFCHelpActivity.class));
        }
        // onPrepareOptionsMenu shows the debug item only when DEBUG_DEFAULT is true, and this
        // check limits its handling to the same builds.
        if (getResources().getBoolean(R.bool.DEBUG_DEFAULT)) {
            if (id == R.id.debug_load_url) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getResources().getString(R.string.alt_library_debug_select_url_alert_title));

                // Set an EditText view to get user input
                final EditText input = new EditText(this);
                alert.setView(input);

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String newValue = input.getText().toString();

                        // An empty entry leaves the library unchanged; otherwise the text becomes
                        // the host name part of a fixed url pattern, and the home page reloads
                        // from that url.
                        if (!newValue.isEmpty()) {
                            libraryUrl = "https://" + newValue + ".library.example/cgi-bin/m2";
                            loadHomePage();
                        }
                    }
                });

                alert.create();
                alert.show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Reader mode may only run while the activity is in the foreground, and onResume turns it
        // on again.
        super.onPause();
        if (nfcAdapter != null)
            nfcAdapter.disableReaderMode(this);
    }

    /**
     * A non-empty stored library code hides the login, emergency page and mode switch items.
     * Otherwise isKeyVerified sets the login title and the visibility of the other two items, and
     * the switch title follows isFeatureEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem loginItem = menu.findItem(R.id.login);
        MenuItem emergencyMenu = menu.findItem(R.id.emergency_page);
        MenuItem switchItem = menu.findItem(R.id.switch_mode);
        MenuItem nfcHelpItem = menu.findItem(R.id.help);
        MenuItem debugUrlItem = menu.findItem(R.id.debug_load_url);

        // Control menu depending on the library.
        if (!"".equals(AppHelper.getStoredLibraryCode(this))) {
            loginItem.setVisible(false);
            emergencyMenu.setVisible(false);
            switchItem.setVisible(false);
        } else {
            if (AppHelper.isKeyVerified(this)) {
                loginItem.setTitle(getString(R.string.logout));
                emergencyMenu.setVisible(true);
                switchItem.setVisible(true);

                if (AppHelper.isFeatureEnabled(this))
                    switchItem.setTitle(R.string.alt_bibliofil_web_int);
                else switchItem.setTitle(R.string.alt_library_switch_mode_webmobile);
            } else {
                loginItem.setTitle(getString(R.string.login));
                emergencyMenu.setVisible(false);
                switchItem.setVisible(false);
            }
        }

        debugUrlItem.setVisible(getResources().getBoolean(R.bool.DEBUG_DEFAULT));

        nfcHelpItem.setVisible(nfcAdapter != null);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Code 1 comes from the geolocation prompt. If the first permission is granted, the page
        // reloads so it can ask for location again.
        if (requestCode == 1 || requestCode == 2) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                webView.reload();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reader mode takes only NFC-V tags and skips the NDEF check, so onTagDiscovered gets the raw
     * tag; it is turned on only when AppHelper.isNfcReadingEnabled is true.
     */
    @Override
    protected void onResume() {

        super.onResume();
        // Back from the app that an intent link opened: the same link may open it again.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(previousIntentUrlKey).apply();

        if (nfcAdapter != null && AppHelper.isNfcReadingEnabled(this)) {
            nfcAdapter.enableReaderMode(this, AtLibraryActivity.this::onTagDiscovered,
                    NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                    null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The history saved here is what onCreate restores instead of loading the home page.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Called through the handler from pickLibraryForTag when another library recognizes the tag.
     * Ok makes that library current and opens the tag's loan page there; because libraryId then
     * equals the tag's library code, the pickLibraryForTag call inside loadTagLoanPage skips its
     * lookups and no second prompt appears.
     */
    public void showLoanConfirm(CopyRecord c, NfcInfo info) {
        if (!isFinishing()) {
            String title = getString(R.string.alt_library_confirm_loan_title),
                    msg = getString(R.string.alt_library_confirm_loan_message, libraryName, c.getName());

            AlertDialog.Builder alert = new AlertDialog.Builder(AtLibraryActivity.this);
            alert.setTitle(title);
            alert.setMessage(msg);

            // Switch to the library of the tag and open the loan page there.
            alert.setPositiveButton("Ok", (dialog, whichButton) -> {
                dialog.cancel();

                libraryName = c.getName();
                libraryId = c.getId();
                libraryUrl = c.getUrl();

                loadTagLoanPage(info);
            });

            alert.setNegativeButton(getResources().getString(R.string.alert_no),
                    (dialog, which) -> dialog.cancel());
            AlertDialog confirmDialog = alert.create();
            // Registered with AppHelper as the current dialog, like the other prompts.
            AppHelper.setCurrentDialog(confirmDialog);
            confirmDialog.show();
        }
    }

    /**
     * Runs on the startup thread and walks every library of every county, matching by id when one
     * was passed and by name otherwise. An exact url match keeps the current library, while a
     * match with another url is kept as the alternative, with the last one found winning. Example:
     * id 12 is picked with url A and the list holds id 12 only with url B, so the library switches
     * to B and the home page is reloaded.
     */
    private void checkLibraryAndLoad() {

        boolean hasPossibleLibrary = false;
        CopyRecord alternative = null;

        try {

            //loads libraries.
            CountyLoader countyLoader = new CountyLoader();
            // With useDebugList set, the debug list is merged with the normal one.
            County[] counties = getResources().getBoolean(R.bool.useDebugList) ?
                    AppHelper.mergeTitleLists(this, countyLoader.loadCounties(false), countyLoader.loadCounties(true)) :
                    countyLoader.loadCounties(false);

            for (County county : counties) {
                for (CopyRecord c : county.getLibraries()) {

                    if (libraryId != -1) {

                        if (libraryId == c.getId()) {
                            if (c.getUrl().equals(libraryUrl)) {
                                hasPossibleLibrary = true;
                            } else {
                                // Same library with another url; used if no exact match is found.
                                alternative = c;
                            }
                        }
                    } else if (c.getName().equals(libraryName)) {
                        if (c.getUrl().equals(libraryUrl)) {
                            hasPossibleLibrary = true;
                        } else {
                            // Same library with another url; used if no exact match is found.
                            alternative = c;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Keep the picked library if the list can not be read.
        }

        // An alternative with an empty url is not used, so this step never sets libraryUrl to an
        // empty value.
        boolean useAlternative = !hasPossibleLibrary && alternative != null && !"".equals(alternative.getUrl());
        if (useAlternative) {
            libraryUrl = alternative.getUrl();
            libraryId = alternative.getId();
            libraryName = alternative.getName();
        }

        // For a handed-over tag, the loan page is built here on the startup thread, and its final
        // loadUrl is posted to the main thread.
        if (nfcInfo != null) {
            loadTagLoanPage(nfcInfo);
        } else
            handler.post(() -> reloadIfNotReady(!useAlternative));
    }

    /**
     * True means the page already loading is the right one; false means the library was swapped
     * and the home page must load again from the new url.
     */
    private void reloadIfNotReady(boolean readyYet) {
        if (!readyYet)
            loadHomePage();
    }


    /**
     * Called by the page through image.enlarge(). Bridge methods run off the main thread, so
     * enlarge posts to the handler before it touches the WebView.
     */
    private class ImageEnlargeBridge {
        @JavascriptInterface
        public void enlarge() {
            handler.post(this::readBarcodeImage);
        }

        private void readBarcodeImage() {
            // The image's source, width and height come back as one space-separated string.
            webView.evaluateJavascript("(function(){var img = document.getElementById('lnrkortimg');return img.src + ' ' + img.clientWidth + ' ' + img.clientHeight;})()",
                    ImageEnlargeBridge.this::openBarcode);
        }

        /**
         * Example: the quoted result "img 200 80" has its quotes stripped, splits into three
         * parts, and opens OwnBarcodeActivity with width 200 and height 80. A result that does not
         * split into exactly three parts opens nothing, and a result without a leading quote is
         * passed on as it is, with no size.
         */
        private void openBarcode(String url) {

            if (!"".equals(url)) {

                if (url.startsWith("\"")) {

                    String[] split = url.substring(1, url.length() - 1).split(" ");
                    if (split.length == 3) {

                        // These defaults are kept when the page gives sizes that are not whole
                        // numbers.
                        int width = 319, height = 101;
                        try {
                            // This can fail if the library returns non integers.
                            width = Integer.parseInt(split[1]);
                            height = Integer.parseInt(split[2]);

                        } catch (NumberFormatException nofe) {
                            // Keep the default size.
                        }

                        Intent ownBarcodeActivity = new Intent(AtLibraryActivity.this, OwnBarcodeActivity.class);
                        ownBarcodeActivity.putExtra("elvovio.android.webapp.barcode_url", "\"" + split[0] + "\"");
                        ownBarcodeActivity.putExtra("elvovio.android.webapp.barcode_height", height);
                        ownBarcodeActivity.putExtra("elvovio.android.webapp.barcode_width", width);
                        startActivity(ownBarcodeActivity);
                    }
                } else {
                    Intent ownBarcodeActivity = new Intent(AtLibraryActivity.this, OwnBarcodeActivity.class);
                    ownBarcodeActivity.putExtra("elvovio.android.webapp.barcode_url", url);
                    startActivity(ownBarcodeActivity);
                }
            }
        }
    }

    // Opening up the native barcode scanner

    private class ScannerBridge {
        /**
         * With no function name, handleScannedBarcode fills the loan form or opens a search
         * instead of calling the page.
         */
        @JavascriptInterface
        public void startSkanning() {
            startSkanning("");
        }

        /**
         * Runs off the main thread, so the scanner is opened through the handler. The base is
         * libraryUrl cut before "cgi-bin", and the scanner opens only while the WebView shows a
         * page that starts with that base.
         */
        @JavascriptInterface
        public void startSkanning(String function) {

            Log.d("AtLibraryActivity", "startSkanning: start strekkode har starta!!!");

            String base = libraryUrl;

            if (base.contains("cgi-bin")) {
                base = base.substring(0, base.indexOf("cgi-bin"));
            }
            String finalBase = base;
            handler.post(() -> openScanner(finalBase, function));
        }

        /**
         * Runs on the main thread; a page from a url outside the base cannot start the scanner.
         */
        private void openScanner(String finalBase, String function) {

            if (webView != null) {
                String url = webView.getUrl();
                Objects.requireNonNull(url);
                if (url.startsWith(finalBase)) {

                    openScannerPrompt(function);
                }
            }
        }
    }


    // Communicating with the JavaScript webUI and checking some page elements.
    private class PageScriptInfo {

        // Collecting info about the current page to avoid repeating js calls.
        private String function = "";
        private int pageIndex = -1, pageCount = -1, pageState = -1;
        private String inputArgument = "";
        private String startupFunction = "";

        /**
         * The outerHTML arrives JSON-encoded, so its attribute quotes appear as a backslash
         * followed by a double quote. Turning each pair into a single quote lets parseOuterHtml
         * find values that end at a single quote; for example, data-function=\"f\" becomes
         * data-function='f'.
         */
        public PageScriptInfo(String value) {
            value = value.replaceAll("\\\\\"", "'");
            parseOuterHtml(value);
        }

        void setFunction(String value) {
            Log.d("AtLibraryActivity", "setFunction: " + value);
            function = value;
        }

        void setInputArgument(String value) {
            Log.d("AtLibraryActivity", "setInputArgument: " + value);
            inputArgument = value;
        }

        public String getStartupFunction() {
            return startupFunction;
        }

        void setStartupFunction(String value) {
            startupFunction = value;
        }

        String getFunction() {
            return function;
        }

        /**
         * The first branch of each pattern captures the text between the attribute's opening and
         * the next single quote, and the second branch matches the whole text when the attribute
         * is missing. Example: <div data-function='scan' data-args='x'> gives the function scan,
         * the argument x and an empty startup function.
         */
        void parseOuterHtml(String value) {

            Log.d("AtLibraryActivity", "parseOuterHtml: " + value);

            final String argumentTag = "data-args='";
            final String funcTag = "data-function='";
            final String startupTag = "data-startupfunction='";

            // An attribute that is missing gives "".
            setInputArgument(value.replaceFirst(".*?" + argumentTag + "(.*?)'.*|.*", "$1"));
            setFunction(value.replaceFirst(".*?" + funcTag + "(.*?)'.*|.*", "$1"));
            setStartupFunction(value.replaceFirst(".*?" + startupTag + "(.*?)'.*|.*", "$1"));
        }
    }


    // Reading nfcTags
    private class NfcBridge {

        @JavascriptInterface
        public boolean bibliotekarGodkjenn(String tag, int tnr) {

            String[] arr = tag.split(":");
            String tagValue = arr[arr.length - 1];

            handler.post(this::checkCgiBase);

            return true;
        }

        /**
         * The four godkjenn overloads accept the forms the page may send: an int alarm value (1 or
         * more shows the waiting dialog), a boolean, no alarm value (treated as false), or only
         * the value (tnr -1). All of them go to onApprovalReceived.
         */
        @JavascriptInterface
        public boolean godkjenn(String returnVal, int tnr, int alarmMessage) {
            Log.d("AtLibraryActivity", "returnVal = " + returnVal + " and alarmMessage = " + alarmMessage + " and tnr = " + tnr);
            onApprovalReceived(returnVal, tnr, alarmMessage >= 1);
            return true;
        }

        @JavascriptInterface
        public boolean godkjenn(String returnVal, int tnr, boolean alarmMessage) {
            // Log the approval-value received from the js api.
            Log.d("AtLibraryActivity", "returnVal = " + returnVal + " and tnr = " + tnr + " and alarmMessage = " + alarmMessage);
            onApprovalReceived(returnVal, tnr, alarmMessage);
            return true;
        }

        @JavascriptInterface
        public boolean godkjenn(String returnVal, int tnr) {
            onApprovalReceived(returnVal, tnr, false);
            return true;
        }

        @JavascriptInterface
        public boolean godkjenn(String returnVal) {
            // Log the approval-value received from the js api.
            Log.d("AtLibraryActivity", "returnVal = " + returnVal);
            onApprovalReceived(returnVal, -1, false);
            return true;
        }

        /**
         * Runs on the main thread; the mode is accepted only while the WebView shows a page under
         * the library base.
         */
        private void setAlarmValue(int alarmValue) {

            String base = libraryUrl;

            if (base.contains("cgi-bin")) {
                base = base.substring(0, base.indexOf("cgi-bin"));
            }

            if (webView != null) {
                String url = webView.getUrl();
                Objects.requireNonNull(url);
                if (url.startsWith(base)) {
                    nfcMode = alarmValue;
                }
            }
        }


        /**
         * Posting means nfcMode is written on the main thread, where the tag handlers posted
         * through the handler read it.
         */
        @JavascriptInterface
        public boolean settAlarmVerdi(int alarmValue) {
            handler.post(() -> setAlarmValue(alarmValue));
            return true;
        }

        private void checkCgiBase() {
            String base = libraryUrl;

            if (base.contains("cgi-bin")) {
                base = base.substring(0, base.indexOf("cgi-bin"));
            }
        }
    }

    /**
     * A tag goes on to handleRegisterScan on the main thread only when the key is verified, the
     * tag value starts with "K:" and the usage type is 2; other key tags are ignored.
     */
    private void handleKeyTag(NfcInfo info, Tag tag) {
        if ((AppHelper.isKeyVerified(this))) {
            String tagVal = info.getTagValue();
            if (tagVal.length() >= 2 && tagVal.charAt(0) == 'K' && tagVal.charAt(1) == ':') {
                if (info.getUsageType() == 2) {
                    handler.post(() -> handleRegisterScan(tag, tagVal));
                }
            }
        }
    }

    /**
     * Version 7 tags go to the key path whatever their validity. Other tags must be valid; with no
     * pending loan they go to handleNfcScan on the main thread, while a pending loan sends them to
     * handleForeignTag on the calling thread.
     */
    private void dispatchTag(NfcInfo nfcInfo, Tag tag) {
        if (nfcInfo.getVersion() == 7) {
            handleKeyTag(nfcInfo, tag);
        } else if (nfcInfo.isValid()) {
            if ("".equals(pendingLoanId))
                handler.post(() -> handleNfcScan(tag, nfcInfo));
            else {
                handleForeignTag(nfcInfo, tag);
            }
        }
    }


    @SuppressLint("JavascriptInterface")
    private void registerScannerInterface() {
        // The page reaches the scanner under the name telefonSkanner, which exists only on devices
        // with a camera.
        webView.addJavascriptInterface(new ScannerBridge(), "telefonSkanner");
    }

    @SuppressLint("JavascriptInterface")
    private void registerNfcInterface() {

        // The page reaches the NFC methods under the name nfcUtlaan, which exists only when an
        // adapter was found.
        webView.addJavascriptInterface(new NfcBridge(), "nfcUtlaan");

    }

    private void enableDebugging() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Only a debuggable build lets a connected debugger look into the pages.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
    }

    /**
     * Runs on the main thread, and nfcMode picks the tag command as in handleNfcScan. Without page
     * data the registration page opens: a url ending in "/m2" becomes
     * "/m2-int?mode=kat-registrerkaos", and any other url gets "int?mode=kat-registrerkaos"
     * appended. With page data, the value after "K:" goes to the page function, so "K:123" passes
     * 123.
     */
    private void handleRegisterScan(Tag tag, String nfcValue) {

        if (nfcMode == nfcModeRead)
            sendTagCommand(tag, true);
        else if (nfcMode == 0)
            sendTagCommand(tag, false);

        if (pageData == null) {
            if (libraryUrl.endsWith("m2")) {
                webView.loadUrl(libraryUrl + "-int?mode=kat-registrerkaos");
            } else
                webView.loadUrl(libraryUrl + "int?mode=kat-registrerkaos");
        } else {
            invokeStartupFunction(nfcValue.substring(2));
        }

    }

    private void invokePageFunctionNoArg(String function) {
        invokePageFunction(function, "");
    }

    /**
     * Runs only while the WebView shows a page under the library base. The function name is
     * inserted into the script as it stands, while the argument is JSON-quoted so quotes in a
     * barcode cannot break the script: function f with the argument 12"3 runs f("12\"3"). An empty
     * argument calls the function with no arguments.
     */
    private void invokePageFunction(String function, String argument) {

        String base = libraryUrl;

        if (base.contains("cgi-bin")) {
            base = base.substring(0, base.indexOf("cgi-bin"));
        }

        if (webView != null) {
            String url = webView.getUrl();
            Objects.requireNonNull(url);
            if (url.startsWith(base)) {
                if (argument.isEmpty()) {
                    webView.evaluateJavascript("(function() {" + function + "();})();", null);
                } else {
                    webView.evaluateJavascript("(function() {" + function + "(" + JSONObject.quote(argument) + ");})();",
                            null);
                }
            }
        }
    }


    /**
     * Runs on the main thread, and after the nfcMode command the first matching case wins. A page
     * function from the NFC placeholder gets the barcode. A return form is filled and submitted,
     * then a check-only command is sent. A loan form is filled and submitted, then the other
     * command is sent. Otherwise the tag's loan page is opened.
     */
    private void handleNfcScan(Tag tag, NfcInfo info) {

        if (nfcMode == nfcModeRead)
            sendTagCommand(tag, true);
        else if (nfcMode == 0)
            sendTagCommand(tag, false);

        if (pageData != null && !"".equals(pageData.getFunction())) {
            invokeWithLoanId(info);
        }

        else if (hasReturnForm()) {
            submitStrekCodeAlt(info.getBarcode());
            sendTagCommand(tag, true);
        } else if (hasLoanForm()) {
            submitStrekCode(info.getBarcode());
            sendTagCommand(tag, false);
        } else {

            // The library lookups go over the network, so they run off the main thread.
            new Thread(() -> loadTagLoanPage(info)).start();
        }

    }


    /**
     * In feature mode the "-int" variant loads, so a url ending in "/m2" becomes "/m2-int" and any
     * other url gets "int" appended. The spinner is shown here, and onPageFinished hides it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadHomePage() {

        Log.d("AtLibraryActivity", "loadHome: " + libraryUrl);
        showLoading();

        if (AppHelper.isFeatureEnabled(this)) {
            if (libraryUrl.endsWith("m2")) {
                webView.loadUrl(libraryUrl + "-int");
            } else {
                webView.loadUrl(libraryUrl + "int");
            }
        } else {
            webView.loadUrl(libraryUrl);
        }
    }

    // Checks the library of the tag and offers to switch when the tag belongs to another library.
    private void pickLibraryForTag(NfcInfo info) {
        // Any failure, including a library code that is not a number, leaves the current library
        // in place. When the tag's library differs from the current one, the tag is first looked
        // up at the current library; a status other than -1, read back from info, ends the check
        // with no switch. Otherwise the tag's library is found in the county list and the tag is
        // looked up there, at the fixed url when useFixedLookupUrl is set; the first success posts
        // showLoanConfirm and stops.
        try {
            int tagLibraryId = Integer.parseInt(info.getLibraryCode());
            if (tagLibraryId != libraryId) {
                LibraryLookup lookup = new LibraryLookup();
                lookup.lookup(info, libraryUrl);
                if (info.getLookupStatus() != -1) {
                    return;
                }

                County[] counties;
                if (getResources().getBoolean(R.bool.DEBUG_DEFAULT)) {
                    counties = new CountyLoader().loadCounties(true);
                    for (County county : counties) {
                        for (CopyRecord c : county.getLibraries()) {
                            if (c.getId() == 2010400) {
                                c.setName("collection");
                                c.setUrl("https://collection.library.example/cgi-bin/m2");
                            }
                        }
                    }
                } else {
                    counties = new CountyLoader().loadCounties(false);
                }

                for (County county : counties) {
                    for (CopyRecord c : county.getLibraries()) {
                        if (tagLibraryId != -1 && tagLibraryId == c.getId()) {
                            if (getResources().getBoolean(R.bool.useFixedLookupUrl)) {
                                lookup.lookup(info, "https://city.library.example");
                            } else {
                                lookup.lookup(info, c.getUrl());
                            }
                            if (info.getLookupStatus() != -1) {
                                handler.post(() -> showLoanConfirm(c, info));
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Stay at the current library.
        }
    }

    /**
     * Called on worker threads (the startup check, handleNfcScan's thread and the stored-tag
     * thread) and from showLoanConfirm on the main thread, since pickLibraryForTag does lookups. A
     * switch it offers happens only through the dialog, so this call still builds the url from the
     * current library. Example: readMode 1 with alarm state 1 gives "&skanner=nfc&alarmerpaa=1",
     * and readMode 0 with alarm state 1 gives "&alarmerpaa=1".
     */
    private void loadTagLoanPage(NfcInfo info) {
        pickLibraryForTag(info);

        String base = libraryUrl;

        if (base.contains("cgi-bin")) {
            base = base.substring(0, base.indexOf("cgi-bin"));
        }

        String scannerParams = info.getReadMode() == 1 ? "&skanner=nfc" : "";
        String params = info.getAlarmState() == 1 ? scannerParams + "&alarmerpaa=1" : scannerParams;
        String path = AppHelper.isFeatureEnabled(this) ? "-int" : "";

        String finalBase = base;
        // loadUrl has to run on the main thread, so the built parts are posted.
        handler.post(() -> openTagLoanUrl(info, finalBase, path, params));
    }

    private void openTagLoanUrl(NfcInfo info, String base, String path, String params) {
        // The joined ids of the tag are built but not used in the url.
        StringBuilder tagIds = new StringBuilder();
        if (!"-1".equals(info.getLanguageCode())) {
            tagIds.append(info.getLanguageCode());
        }
        if (!"-1".equals(info.getLibraryCode())) {
            if (tagIds.length() > 0) {
                tagIds.append(":");
            }
            tagIds.append(info.getLibraryCode());
        }
        if (tagIds.length() > 0) {
            tagIds.append(":");
        }
        tagIds.append(info.getBarcode());

        // -1 marks a tag without a timestamp; a timestamp that is already set is kept, so a reused
        // tag keeps the time stamped when it was read.
        if (info.getTimestamp() == -1L) {
            info.setTimestamp(System.currentTimeMillis());
        }
        // The barcode is url-encoded, so 12 34 is sent as 12%2034.
        webView.loadUrl(base + "/cgi-bin/m2" + path + "?mode=vt&pubsok_txt_0=" + Uri.encode(info.getBarcode()) + params
                + "&timestamp=" + info.getTimestamp());
    }


    /**
     * Shows the prompt that waits for the approving tag, and it cannot be cancelled by tapping
     * outside it. Any dialog still open is cancelled first, so the field holds only one dialog.
     */
    private void showInfoDialog(String title) {

        // Check that the previous dialog is closed.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(getResources().getString(R.string.alt_inform_to_approve_on_library_device));

        alert.setCancelable(false);

        alert.setPositiveButton("Ok", (dialogInterface, i) -> cancelDialog(dialogInterface, i));

        dialog = alert.create();
        AppHelper.setCurrentDialog(dialog);
        dialog.show();
    }

    private static void cancelDialog(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    /**
     * Shown when a tag arrives whose barcode is not the pending loan's. Returns early while a
     * prompt is already open or the activity is finishing.
     */
    public void showLoanPrompt() {

        if (loginDialogShowing || isFinishing())
            return;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.alt_library_create_logoff_dialog_title));
        alert.setMessage(getResources().getString(R.string.alt_library_create_logoff_dialog_message));

        alert.setCancelable(false);

        // Ok clears the pending loan and opens the loan page for the stored tag.
        alert.setPositiveButton(getResources().getString(R.string.alert_ok), (dialogInterface, i) -> onLogoutConfirmed(dialogInterface, i));

        alert.setNegativeButton(getResources().getString(R.string.alert_stay_in_there),
                (di, i) -> onLogoutCancelled(di, i));

        AlertDialog dialog = alert.create();

        AppHelper.setCurrentDialog(dialog);

        dialog.show();
        loginDialogShowing = true;
    }

    /**
     * Clears the flag so the next foreign tag can prompt again; the pending loan stays.
     */
    private void onLogoutCancelled(DialogInterface dialogInterface, int which) {
        loginDialogShowing = false;
        dialogInterface.cancel();
    }

    /**
     * Drops the pending approval so later tags go through handleNfcScan, then opens the loan page
     * for nfcInfo, the most recently read tag, on a new thread like the other callers of
     * loadTagLoanPage that may do lookups.
     */
    private void onLogoutConfirmed(DialogInterface dialogInterface, int i) {

        loginDialogShowing = false;
        pendingLoanId = "";
        pendingSelection = -1;


        Thread d = new Thread(this::processStoredTag);
        d.setUncaughtExceptionHandler(AtLibraryActivity::ignoreApprovalError);
        d.start();
        dialogInterface.cancel();
    }


    private void processStoredTag() {
        loadTagLoanPage(nfcInfo);
    }

    private static void ignoreApprovalError(Thread f, Throwable e) {
    }

    /**
     * Builder buttons close the dialog when pressed, so after a failed check showLoginError's Ok
     * opens a fresh login dialog.
     */
    private void showLoginDialog() {

        // Fill the login view with the previously entered values.
        LoginDialogView loginDialogView = new LoginDialogView(this, AppHelper.getLastUserName(), AppHelper.getLastPassword());

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setTitle(getString(R.string.alt_library_login_dialog_title));
        alertBuilder.setView(loginDialogView);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(R.string.send,
                (dialog, whichButton) -> onLoginConfirmed(loginDialogView, dialog, whichButton));
        alertBuilder.setNegativeButton(R.string.alert_cancel, (dialog, which) -> onLoginDismissed(loginDialogView, dialog, which));

        AlertDialog alertDialog = alertBuilder.create();

        alertDialog.show();
    }

    private void showLoginError() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getString(R.string.alt_library_login_failed));
        alert.setPositiveButton("Ok", (dialog, whichButton) -> {
            showLoginDialog();
            dialog.cancel();
        });
        alert.create().show();
    }

    private void onLoginDismissed(LoginDialogView loginDialogView, DialogInterface dialogInterface, int which) {
        // The typed values are kept even on cancel, to prefill the next dialog.
        AppHelper.setLastUserName(loginDialogView.getUserFieldText());
        AppHelper.setLastPassword(loginDialogView.getPasswordFieldText());
        dialogInterface.cancel();
    }

    /**
     * Runs the credential check unless it is throttled; saveCheckTime records the result, and the
     * typed values are stored whatever the outcome. Example: with a read count of 20 and a last
     * check 2 minutes ago, the check is refused.
     */
    private void onLoginConfirmed(LoginDialogView loginDialogView, DialogInterface dialog, int whichButton) {

        long timeSinceCheck = System.currentTimeMillis() - AppHelper.getCheckTime(this);

        // Every tenth attempt has to wait five minutes after the last check.
        boolean readyForCheck = AppHelper.getReadCount(this) % 10 != 0 || timeSinceCheck >= 300000;

        if (readyForCheck) {
            boolean passwordOk = loginDialogView.checkCredentials();

            AppHelper.saveCheckTime(this, passwordOk);
            if (passwordOk) {
                applyLoginState(true);
                dialog.cancel();
            } else {
                showLoginError();
            }
        } else {


            // Rounds the rest of the five minutes up to whole minutes: 90000 ms after the last
            // check, (300000 - 90000 + 59999) / 60000 gives 4, and after 240000 ms it gives 1.
            int minutesLeft = (int) ((300000 - timeSinceCheck + 60000 - 1) / 60000);
            AppHelper.showInfoDialog(this, getResources().getQuantityString(R.plurals.alt_library_scanning_denied, minutesLeft, minutesLeft),
                    getString(R.string.alt_library_denied));

        }
        AppHelper.setLastUserName(loginDialogView.getUserFieldText());
        AppHelper.setLastPassword(loginDialogView.getPasswordFieldText());

    }

    /**
     * Login and logout set the key flag and the feature flag to the same value, so logging in also
     * switches to the "-int" pages. Logging out first clears the history, so back cannot reach the
     * earlier pages.
     */
    private void applyLoginState(boolean isLoggedIn) {
        if (!isLoggedIn) {
            if (webView != null)
                webView.clearHistory();
        }

        AppHelper.setKeyVerified(this, isLoggedIn);
        AppHelper.setFeatureEnabled(this, isLoggedIn);

        loadHomePage();
        invalidateOptionsMenu();
    }

    // Resetting the activity to the startActivity.
    private void resetToStart() {
        // Clears the stored library name and url and sets the stored id to -1 in the appData
        // preferences; finish then closes this activity so back from the start screen does not
        // return to it.
        SharedPreferences preferences = getSharedPreferences("appData", MODE_PRIVATE);
        SharedPreferences.Editor e = preferences.edit();
        e.putString("atLibrary", "");
        e.putString("atLibraryUrl", "");
        e.putInt("atLibraryId", -1);

        // Write to the shared preferences in the background.
        e.apply();

        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("elvovio.android.webapp.from_app_activity", true);
        startActivity(intent);
        finish();
    }

    /**
     * Called from worker threads, so the dialog is posted to the main thread.
     */
    private void showTagLostError() {
        handler.post(this::showScanError);
    }

    private void showScanError() {
        AppHelper.showInfoDialog(this, getString(R.string.alt_library_scanning_error_message), getString(R.string.alt_library_scanning_error_title));
    }


    /**
     * The reader-mode callback. The stored tag is reused only when it is valid and its tag id
     * equals this tag's non-empty id, and it is then refreshed from the tag and stamped again.
     * Otherwise the tag is read into a new NfcInfo, dispatched and then stored; unlike
     * processNewIntentTag, the new info is dispatched even when it is invalid, and dispatchTag
     * then keeps only version 7 tags or valid tags.
     */
    private void onTagDiscovered(Tag tag) {

        try {
            if (isNfcBusy())
                sendTagCommand(tag, true);
            else if (tag != null) {

                byte[] id = tag.getId();
                // Reuse the stored tag if it is the same, otherwise read it.
                if (nfcInfo != null && id != null && Arrays.equals(nfcInfo.getTagId(), id) && id.length != 0 && nfcInfo.isValid()) {
                    AppHelper.readTagInfo(nfcInfo, tag);
                    nfcInfo.setTimestamp(System.currentTimeMillis());
                    dispatchTag(nfcInfo, tag);
                } else {

                    Log.d("AtLibraryActivity", "first");
                    NfcInfo tempInfo = AppHelper.readTag(new NfcInfo(), tag, 0);
                    Log.d("AtLibraryActivity", "nfcInfo bar :" + tempInfo.getBarcode());
                    dispatchTag(tempInfo, tag);
                    nfcInfo = tempInfo;
                }
            }
        } catch (TagLostException taglost) {
            showTagLostError();
        }
    }


    /**
     * Runs on the thread that read the tag. If its barcode equals pendingLoanId, the tag command
     * is sent right here and its result selects the success or error handling on the main thread;
     * any other barcode brings up showLoanPrompt.
     */
    private void handleForeignTag(NfcInfo info, Tag tag) {

        if (info.getBarcode().equals(pendingLoanId)) {

            if (sendTagCommand(tag, false)) {
                handler.post(() -> onLoanSuccess(info));
            } else {
                handler.post(this::showLoanError);
            }
        } else {
            handler.post(this::showLoanPrompt);
        }
    }

    private void showLoanError() {
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        AppHelper.showMessageDialog(this, getResources().getString(R.string.alt_bibliofil_approval_problem),
                getResources().getString(R.string.alt_error_title));
    }

    /**
     * Alarm state 0 makes a later loan url for this tag leave out the alarm parameter. The waiting
     * dialog is closed and the loans page reloads, and only then are pendingLoanId and
     * pendingSelection cleared, because reloadLoansPage reads pendingSelection.
     */
    private void onLoanSuccess(NfcInfo info) {

        info.setAlarmState(0);

        // Check that the dialog is not outdated.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }

        AppHelper.showInfoDialog(this, getResources().getString(R.string.alt_bibliofil_approve_on_library_device),
                getResources().getString(R.string.alt_info_title));

        reloadLoansPage();
        pendingLoanId = "";
        pendingSelection = -1;
    }

    /**
     * Passes the tag's barcode to the function named in the page's NFC placeholder.
     */
    private void invokeWithLoanId(NfcInfo info) {
        invokeStartupFunction(info.getBarcode());

    }

    private void invokeStartupFunction(String value) {
        if (pageData != null)
            invokePageFunction(pageData.getFunction(), value);
    }


    /**
     * Runs on the main thread and acts only while the WebView shows a page under the library base.
     * With showMessage, the value and tnr become the pending loan and the waiting dialog opens,
     * and the next tag with that barcode completes the loan in handleForeignTag. Without it, the
     * approval counts as done: the info dialog shows and the loans page reloads.
     */
    private void handleApproval(boolean showMessage, String value, int tnr) {

        String base = libraryUrl;
        if (base.contains("cgi-bin")) {
            base = base.substring(0, base.indexOf("cgi-bin"));
        }


        if (showMessage) {
            Log.d("AtLibraryActivity", "handleGodkjenn: " + webView.getUrl());

            if (webView != null) {
                String url = webView.getUrl();
                Objects.requireNonNull(url);
                if (url.startsWith(base)) {
                    pendingLoanId = value;
                    pendingSelection = tnr;
                    showInfoDialog(getResources().getString(R.string.alt_library_scroll));
                } else {
                    Log.d("AtLibraryActivity", "ignoring godkjenn call");
                }
            } else {
                Log.d("AtLibraryActivity", "ignoring godkjenn call");
            }
        } else {
            if (webView != null) {
                String url = webView.getUrl();
                Objects.requireNonNull(url);
                if (url.startsWith(base)) {
                    AppHelper.showInfoDialog(this, getResources().getString(R.string.alt_bibliofil_approve_on_library_device),
                            getResources().getString(R.string.alt_info_title));
                    reloadLoansPage();
                }
            }
        }

        Log.d("AtLibraryActivity", webView.getUrl() + "  " + libraryUrl);
    }

    /**
     * Keeps only the part after the last colon, so "a:b:123" gives 123 and a value without colons
     * is kept whole. Bridge calls arrive off the main thread, so the rest is posted.
     */
    private void onApprovalReceived(String returnVal, int tnr, boolean showMessage) {

        String[] arr = returnVal.split(":");
        String value = arr[arr.length - 1];

        handler.post(() -> handleApproval(showMessage, value, tnr));
    }


    /**
     * Shows the pull-to-refresh spinner, which onPageFinished turns off through hideLoading.
     */
    private void showLoading() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    private void hideLoading() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Cuts libraryUrl before "cgi-bin" and makes the base end in one slash, so "X/cgi-bin/m2" and
     * "X" both give "X/cgi-bin/m2?mode=vislaan".
     */
    private void loadLoanPage() {
        String base = libraryUrl;


        if (base.contains("cgi-bin")) {
            base = base.substring(0, base.indexOf("cgi-bin"));
        }

        if (!base.endsWith("/")) {
            base += "/";
        }

        String url = base + "cgi-bin/m2?mode=vislaan";

        Log.d("AtLibraryActivity", "myloans url = " + url);
        webView.loadUrl(url);
    }

    private void reloadLoansPage() {

        if (pendingSelection <= 0) {
            loadLoanPage();
            return;
        }

        String base = libraryUrl;


        if (base.contains("cgi-bin")) {
            base = base.substring(0, base.indexOf("cgi-bin"));
        }

        if (!base.endsWith("/")) {
            base += "/";
        }

        String url = base + "cgi-bin/m2?mode=vislaan";

        webView.loadUrl(url);
    }


    /**
     * Writes the cookies held in memory to storage, so a login session survives the app being
     * closed.
     */
    private void flushCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        }
    }


    /**
     * Sends one command to an NFC-V tag and returns true only when the reply is the single byte 0.
     * If the first or last of the id's eight bytes is non-zero, the command carries the id in
     * bytes 2 to 9; otherwise a short command without the id is sent. A missing id, a lost tag
     * (which also shows the scan error dialog) or another I/O error gives false, and the
     * connection is closed in every case.
     */
    private boolean sendTagCommand(Tag nfcTag, boolean onlyCheck) {

        byte[] id = nfcTag.getId();
        NfcV nfc = NfcV.get(nfcTag);

        // Value written to the tag's AFI: 0x07 when only checking, 0xC2 otherwise.
        int afi = 0xC2;
        if (onlyCheck)
            afi = 0x07;

        if (id != null) {
            try {

                byte[] cmd;

                nfc.connect();

                if (id[0] != 0 || id[7] != 0) {
                    // Addressed command with the tag id.
                    cmd = new byte[]{(byte) 0x20, (byte) 0x27, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) afi};
                    System.arraycopy(id, 0, cmd, 2, 8);
                } else {
                    cmd = new byte[]{(byte) 0x00, (byte) 0x27, (byte) afi};
                }

                byte[] responseCode = nfc.transceive(cmd);

                if (responseCode.length == 1 && responseCode[0] == 0x00)
                    return true;
                return false;

            } catch (TagLostException taglost) {
                showTagLostError();
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            } finally {
                try {
                    nfc.close();
                } catch (IOException ignored) {
                }
            }
        }

        return false;
    }

    private boolean isNfcBusy() {
        return nfcBusy;
    }


    /* Communicating with nfcV and JavaScript*/

    private void submitStrekCode(String strekCode) {
        // Fills the 'strek' field with the JSON-quoted barcode and submits it through
        // requestSubmit, which runs the form's validation and submit handlers as a button press
        // would.
        webView.evaluateJavascript("(function() {var text = document.getElementById('strek');" +
                "text.value = " + JSONObject.quote(strekCode) + ";" +
                "text.form.requestSubmit();})();", null);

    }

    /**
     * Called by handleNfcScan when the return form is present; it fills and submits the same
     * 'strek' field.
     */
    private void submitStrekCodeAlt(String strekCode) {
        webView.evaluateJavascript("(function() {var text = document.getElementById('strek');" +
                "text.value = " + JSONObject.quote(strekCode) + ";" +
                "text.form.requestSubmit();})();", null);
    }

    /**
     * A null raw value is ignored, and otherwise the first matching case wins. A function named by
     * the page gets the value; a loan form gets it in 'laner' and is submitted; otherwise a search
     * url with skanner=kamera and the current time opens.
     */
    private void handleScannedBarcode(String function, Barcode barcode) {
        if (barcode.getRawValue() != null) {
            String base = libraryUrl;

            if (base.contains("cgi-bin")) {
                base = base.substring(0, base.indexOf("cgi-bin"));
            }

            String path = "";
            if (AppHelper.isFeatureEnabled(this)) path = "-int";

            if (!"".equals(function)) {
                invokePageFunction(function, barcode.getRawValue());
            } else if (hasLoanForm)
                webView.evaluateJavascript("(function() {var lnr = document.getElementById('laner'); lnr.value = " + JSONObject.quote(barcode.getRawValue()) + ";lnr.form.requestSubmit();})();", null);
            else webView.loadUrl(base + "/cgi-bin/m2" + path + "?mode=vt&pubsok_txt_0=" + Uri.encode(barcode.getRawValue()) + "&skanner=kamera&timestamp=" + System.currentTimeMillis());
        }
    }

    /**
     * Task listeners run on the main thread, so their results can use the WebView directly; a
     * cancel only logs.
     */
    private void startScanner(GmsBarcodeScanner scanner, String function, ModuleInstallResponse response) {
        scanner.startScan()
                .addOnSuccessListener((barcode) -> handleScannedBarcode(function, barcode))
                .addOnCanceledListener(() -> {
                    Log.d("AtLibraryActivity", "barcode scanning cancelled");
                })
                .addOnFailureListener((e) -> showBarcodeError(e));
    }

    private void openScannerPrompt(String function) {
        // The options are built but not passed to the scanner client.
        new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_AZTEC, Barcode.FORMAT_QR_CODE)
                .build();
        // The install request makes sure the scanner module is present before startScan; if the
        // install fails, a toast is shown instead.
        GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this);
        ModuleInstall.getClient(this).installModules(ModuleInstallRequest.newBuilder().addApi(scanner).build())
                .addOnSuccessListener((response) -> {
                    startScanner(scanner, function, response);
                })
                .addOnFailureListener((e) -> showModuleInstallError(e));
    }

    /**
     * The exception is not shown, and the user sees a fixed message.
     */
    private void showModuleInstallError(Exception e) {
        Toast.makeText(this, getString(R.string.alt_barcode_module_error), Toast.LENGTH_SHORT).show();
    }

    private void showBarcodeError(Exception e) {
        Toast.makeText(this, getString(R.string.alt_barcode_general_scanning_error), Toast.LENGTH_SHORT).show();
    }
}
