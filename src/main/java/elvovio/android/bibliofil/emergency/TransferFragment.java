/*
 * Shows the emergency transfer web page in a WebView and hands it the locally recorded
 * transactions through JavaScript. After a load finishes, each entry in
 * EmergencyStartPage.transactions is formatted, stripped of its line header and joined with
 * separator, then passed to the page's setTransactionsData. The page answers through the
 * "transferScripts" interface object. loadCount is shared state: 1 means the current load has not
 * yet been sent data, and it returns to 1 on reload or when the transfer address loads again. When
 * the page reports TRANSUPLOAD_COMPLETE, stored data and the in-memory list are cleared and the
 * start page is refreshed.
 */
package elvovio.android.bibliofil.emergency;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import elvovio.android.bibliofil.R;
import elvovio.android.bibliofil.libraryActivities.AppHelper;

import java.util.ArrayList;
import java.util.Locale;

public class TransferFragment extends Fragment {

    private WebView webView;
    /**
     * Joins the formatted lines and is passed to the page as the third argument, so the page can
     * split on the same text; it holds only letters, so escapeForJsString leaves it intact inside
     * the data.
     */
    final String separator = "nwlnnwln";
    private Handler handler;
    final String transferUrl = "https://library-test.example/cgi-bin/m2-int?sourceid=m2&mode=nodlosning-nodtranser";
    /**
     * Stays 1 until the current page load has received the transactions; after that,
     * sendTransactionsToWebView may resend them.
     */
    private int loadCount = 1;

    private void flushCookies(){
        CookieManager.getInstance().flush();
    }

    private static String escapeForJsString(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == ' ') {
                out.append(c);
            } else {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return out.toString();
    }

    /**
     * The direction -1 asks whether the page can still scroll up; with no WebView the answer is
     * false.
     */
    boolean canScrollUp(){
        return webView != null && webView.canScrollVertically(-1);

    }

    /**
     * Resends only after the first push of the current load; while loadCount is 1, onPageFinished
     * does the push instead.
     */
    void sendTransactionsToWebView(){
        if(webView != null && loadCount != 1 && getContext() != null){
            StringBuilder builder = new StringBuilder();
            for(TransactionEntry entry : EmergencyStartPage.transactions){
                if(builder.length() != 0){
                    builder.append(separator);
                } builder.append(EmergencyHelper.formatTransactionLine(getContext(), entry.getType(), entry.getUnit()
                        , entry.getAction(), entry.getDate(), entry.getTime(), Integer.toString(entry.getCount()))
                        .substring(getContext().getString(R.string.trLineHeader).length() + 1)); // strip the line header
            }
            // Calls the page's setTransactionsData with the escaped data, the entry count and the
            // separator, and hands its result back to returnOfSetTransactionData on the interface
            // object.
            webView.loadUrl("javascript:transferScripts.returnOfSetTransactionData(setTransactionsData('" +
                    escapeForJsString(builder.toString()) + "', " + EmergencyStartPage.transactions.size() + ", '" + separator + "'))");
        }
    }

    /**
     * Resetting loadCount makes onPageFinished push the transactions again once the reloaded page
     * is ready.
     */
    void reloadPage(){
        if(webView != null){
            loadCount = 1;
            webView.reload();
        }
    }

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater,
                               ViewGroup container,
                               Bundle savedInstanceState) {
        // Without a context no WebView can be built, so the default view is returned.
        if(getContext() != null){
            // The Handler binds to the looper of the thread running onCreateView, the main thread,
            // and carries JavaScript callbacks back onto it.
            handler = new Handler();
            webView = new WebView(getContext());
            AppHelper.assignViewId(webView);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(layoutParams);
            webView.loadUrl(transferUrl);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            // Exposes TransferJsInterface to page scripts as transferScripts, which the
            // javascript: calls use to return page results.
            webView.addJavascriptInterface(new TransferJsInterface(), "transferScripts");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, String url) {
                    // Persist the cookies set by the page
                    TransferFragment.this.flushCookies();
                    // The fragment may already be detached here
                    if (TransferFragment.this.getContext() != null) {
                        StringBuilder builder = new StringBuilder();
                        for (TransactionEntry entry : EmergencyStartPage.transactions) {
                            if (builder.length() != 0) {
                                builder.append(separator);
                            }
                            builder.append(EmergencyHelper.formatTransactionLine(TransferFragment.this.getContext(), entry.getType(), entry.getUnit()
                                    , entry.getAction(), entry.getDate(), entry.getTime(), Integer.toString(entry.getCount()))
                                    .substring(TransferFragment.this.getContext().getString(R.string.trLineHeader).length() + 1)); // strip the line header
                        }
                        // Only push the transactions on the first load of the page
                        if (loadCount == 1) {
                            view.loadUrl("javascript:transferScripts.returnOfSetTransactionData(setTransactionsData('" +
                                    escapeForJsString(builder.toString()) + "', " + EmergencyStartPage.transactions.size() + ", '" + separator + "'))");
                            loadCount++;
                        }
                    }

                    // The activity is told on every finished load, whether or not data was pushed.
                    if (TransferFragment.this.getActivity() instanceof EmergencyStartPage) {
                        ((EmergencyStartPage) TransferFragment.this.getActivity()).onTransferPageLoaded();
                    }

                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Only the transfer address may load inside the WebView, and loading it resets
                    // loadCount so the new load gets the data; any other address is blocked by
                    // returning true.
                    if(transferUrl.equals(url)){
                        // newly loaded
                        loadCount = 1;
                        return false;
                    } else return true;
                }

            });

            return webView;

        } else return super.onCreateView(inflater, container, savedInstanceState);
    }

    public class TransferJsInterface{

        private void refreshStartPage(){
            if(getActivity() instanceof EmergencyStartPage) {
                ((EmergencyStartPage)getActivity()).refreshTransactions();
            }

        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean initiateTransactionsUpload(String number){
            Log.d("TransferFragmentNew", "UPLOAD RETURN VAL = " + number);
            return true;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void notify(String notifyString){
            if("TRANSUPLOAD_COMPLETE".equals(notifyString)){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(webView != null) {
                            // Clears the page's list: no entries and a count of 0.
                            webView.loadUrl("javascript:transferScripts.returnOfSetTransactionData(setTransactionsData('', 0, '"
                                    + separator + "'))");
                            if (getActivity() instanceof EmergencyStartPage) {
                                ((EmergencyStartPage) getActivity()).refreshTransactions();
                            }
                        }
                    }
                });
                // The fragment may already be detached here
                if(getContext() != null) {
                    // clearStoredData also cancels the LogsNotSentAlarm alarm.
                    EmergencyHelper.clearStoredData(getContext());
                }
                // Replacing the shared static list drops every in-memory transaction, matching the
                // cleared storage.
                EmergencyStartPage.transactions = new ArrayList<>();
                AppHelper.showInfoDialog(getContext(), getString(R.string.success_text)
                        , getString(R.string.success_title));
                handler.post(this::refreshStartPage);
            } else {
                AppHelper.showInfoDialog(getContext(), notifyString, "");
            }
            Log.d("TransferFragment", "notify:::::"
                    + " " + notifyString);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void returnOfSetTransactionData(String val){
            Log.d("TransferFragmentNew", "RETVAL = " + val);
            // The page has taken the pushed transactions, so a refresh of this tab is done.
            handler.post(() -> {
                if (getActivity() instanceof EmergencyStartPage) {
                    ((EmergencyStartPage) getActivity()).onTransferPageLoaded();
                }
            });
        }

    }
}
