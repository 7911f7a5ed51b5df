/*
 * Shows a barcode image, whose URL comes from the launching intent, in a zoomable WebView at full
 * window brightness. onCreate subtracts the action bar height from the screen height and derives
 * vertical offsets from the result. It writes these offsets into an inline HTML page that
 * positions the image, then loads that page into the WebView.
 */
package elvovio.android.bibliofil.libraryActivities;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class OwnBarcodeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String barcodeUrl = getIntent().getStringExtra("elvovio.android.webapp.barcode_url");
        /* Width and height are read but not used; the image is constrained by max-width: 90% */
        getIntent().getIntExtra("elvovio.android.webapp.barcode_width",319);
        getIntent().getIntExtra("elvovio.android.webapp.barcode_height",101);

        WebView webView = new WebView(this);
        AppHelper.assignViewId(webView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        if(barcodeUrl ==null) {
            super.onBackPressed();
        }
        // A default action bar height run through AppHelper.pixelsToDp, replaced below by the
        // theme's actionBarSize when the theme defines one.
        int actionbarOffset = (int) AppHelper.pixelsToDp(60, this);
        if(getActionBar() != null) {
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
                actionbarOffset = (int) AppHelper.pixelsToDp(TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics()), this);
            }
            getActionBar().setIcon(android.R.color.transparent);
            // Show the Up button in the action bar.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }


        int screenHeight = AppHelper.getScreenHeight(this);
        // For example, if the converted screen height is 700 and actionbarOffset is 56,
        // barcodeOffset is 644 and offsetImagePx is (int)(644 / 2.5) = 257. The div is then 901
        // high and the image's top margin is 265.
        int barcodeOffset = (int)(AppHelper.pixelsToDp(screenHeight, this) - actionbarOffset);
        int screenDensityPx = this.getResources().getDisplayMetrics().densityDpi;
        int offsetImagePx = (int)(barcodeOffset/2.5);

        AppHelper.dpToPixels(8,this);

        String html = "<html>"
                + " <body>"
                + " <div style='height: "+(barcodeOffset+offsetImagePx)+"px '>"
                + (
                " <img style='width:" + screenDensityPx+"px"
                        + "; max-width: " + "90%"
                        + "; margin: " + (offsetImagePx+8)+"px"
                        + " 5%"
                        + " 2px"
                        + " 5%"
                        + ";' src=" + barcodeUrl + "/> </div> </body> </html>"
        );
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        webView.scrollBy(0, 1000);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 1.0 requests full brightness, applied to this window only.
        lp.screenBrightness = 1.0F;
        getWindow().setAttributes(lp);

        setContentView(webView);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button acts as Back.
        if(item.getItemId() == android.R.id.home){
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
