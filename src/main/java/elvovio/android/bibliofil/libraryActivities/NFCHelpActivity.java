/*
 * Shows a screen where the user turns NFC-triggered reading on or off, with help text about the
 * device's NFC state. onCreate builds a black RelativeLayout in code, with a switch at the top and
 * a centred text view, then calls refreshNfcState. onResume calls refreshNfcState again, so the
 * screen follows changes made in the system NFC settings. refreshNfcState enables the switch and
 * sets it from AppHelper's stored preference only when an NFC adapter exists and is on; otherwise
 * it disables and clears the switch. The switch listener writes the preference back through
 * AppHelper under the same adapter check.
 */
package elvovio.android.bibliofil.libraryActivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import elvovio.android.bibliofil.R;

public class NFCHelpActivity extends AppCompatActivity {

    /**
     * Enabled only while NFC is available and on; its checked state mirrors the stored preference.
     */
    private Switch nfcSwitch;
    private TextView helpText;

    /**
     * Stores the new switch state only when the default adapter exists and is enabled; with NFC
     * off or absent the change is not saved. Because refreshNfcState calls setChecked after this
     * listener is attached, it also runs there and writes back the value just read.
     */
    private void onNfcSwitchChanged(CompoundButton switcher, boolean isChecked) {
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            AppHelper.setNfcReadingEnabled(NFCHelpActivity.this, isChecked);
        }
    }


    private void refreshNfcState() {
        // Returns without doing anything until onCreate has created the text view.
        if (helpText == null) return;
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Falls back to the NfcManager system service when the static lookup returns null.
        if(mNfcAdapter == null) {
            NfcManager mNfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
            if(mNfcManager != null) {
                mNfcAdapter = mNfcManager.getDefaultAdapter();
            }
        }
        SpannableString span;
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            nfcSwitch.setEnabled(true);
            nfcSwitch.setChecked(AppHelper.isNfcReadingEnabled(NFCHelpActivity.this));
            span =  new SpannableString(getString(R.string.nfc_is_enabled));
            // The clickable link starts at the first occurrence of the literal "her" in the
            // enabled message and covers its three characters.
            final int start = span.toString().indexOf("her");
            int end = start + 3;
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    // Both links open the system NFC settings screen, and onResume refreshes the
                    // state when the user comes back.
                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    startActivity(intent);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            nfcSwitch.setEnabled(false);
            nfcSwitch.setChecked(false);
            span =  new SpannableString(getString(R.string.nfc_is_disabled));
            // Here the link runs from "Trykk" up to, but not including, the first line break of
            // the disabled message.
            final int start = span.toString().indexOf("Trykk");
            final int end = span.toString().indexOf("\n");
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    startActivity(intent);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The spans respond to taps only because the text view was given LinkMovementMethod in
        // onCreate.
        helpText.setText(span);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the framework action bar if the theme provides one, else the AppCompat one.
        if(getActionBar() != null){
            getActionBar().setIcon(android.R.color.transparent);
            getActionBar().setTitle(getString(R.string.nfc_title));
            // Show the Up button in the action bar.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else if(getSupportActionBar() != null){
            getSupportActionBar().setIcon(android.R.color.transparent);
            getSupportActionBar().setTitle(getString(R.string.nfc_title));

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Sixteen dp converted to pixels by AppHelper; the switch gets double this as top padding,
        // and the text gets double this as bottom padding.
        int padding = (int)AppHelper.dpToPixels(16, this);
        RelativeLayout containerLayout = new RelativeLayout(this);
        AppHelper.assignViewId(containerLayout);
        containerLayout.setBackgroundColor(Color.BLACK);
        containerLayout.setFitsSystemWindows(true);
        containerLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        nfcSwitch = new Switch(this);
        nfcSwitch.setTextOff(getString(R.string.app_enable_reading_when_nfc_tag_is_present));
        nfcSwitch.setTextOn(getString(R.string.app_disable_reading_when_nfc_tag_is_present));
        AppHelper.assignViewId(nfcSwitch);
        nfcSwitch.setTextColor(Color.WHITE);
        nfcSwitch.setText(getResources().getString(R.string.nfc_enable_help));
        nfcSwitch.setPadding(padding, padding*2, padding, padding);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        nfcSwitch.setLayoutParams(layoutParams);
        // Attached before refreshNfcState runs, so the first refresh already goes through this
        // listener.
        nfcSwitch.setOnCheckedChangeListener(this::onNfcSwitchChanged);
        helpText = new TextView(this);
        AppHelper.assignViewId(helpText);
        helpText.setMovementMethod(LinkMovementMethod.getInstance());
        // The resource must hold a plain integer or parseInt throws.
        helpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(getResources().getString(R.string.help_text_font_size)));
        helpText.setTextColor(Color.WHITE);
        helpText.setPadding(padding, 0, padding, padding*2);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
        helpText.setLayoutParams(layoutParams2);
        // Called before the views are added to the layout; this works because it only needs the
        // two fields to be set.
        refreshNfcState();
        containerLayout.addView(nfcSwitch);
        containerLayout.addView(helpText);
        setContentView(containerLayout);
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

    @Override
    protected void onResume() {
        super.onResume();
        refreshNfcState();
    }
}
