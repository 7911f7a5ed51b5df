/*
 * An activity that builds its layout in code, a spinner of three choices and a status line set
 * between weighted spacers, and takes NFC tag intents while it is in the foreground. onCreate
 * prepares the PendingIntent, intent filters and tech list that onResume passes to
 * enableForegroundDispatch. onPause turns dispatch off again, so it is active only between resume
 * and pause. Tags come back to the running instance through onNewIntent, where they are only
 * logged.
 */
package elvovio.android.bibliofil.testing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import elvovio.android.bibliofil.libraryActivities.AppHelper;

public class TestClass extends Activity
{
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private Spinner spinner;
    private String[][] techLists;
    private IntentFilter[] intentFilters;
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The intent targets this same activity with the single-top flag, so a tag found while it
        // is on top reaches onNewIntent instead of starting a new instance.
        Intent intent = new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Mutable, so that the system can add the tag and its ID to the intent.
        pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_MUTABLE);


        intentFilters = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TRANSACTION_DETECTED),
                new IntentFilter(NfcAdapter.ACTION_PREFERRED_PAYMENT_CHANGED),
        };
        // If getDefaultAdapter gives null, the NFC system service is tried as a second source; the
        // adapter can still be null on a device without NFC, which onPause and onResume check.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null)
        {
            NfcManager nfcManager = (NfcManager) getSystemService(NFC_SERVICE);
            if (nfcManager != null)
                nfcAdapter = nfcManager.getDefaultAdapter();
        }
        // All five techs sit in one inner array, so under Android's tech-list matching a tag must
        // support every one of them to match through this list.
        techLists = new String[][]{new String[]{
                NfcV.class.getName(),
                NdefFormatable.class.getName(),
                IsoDep.class.getName(),
                NfcA.class.getName(),
                NfcB.class.getName(),
        }};
        // The spacers have zero size with weights 0.2, 0.2, 0.2 and 0.4, so they split whatever
        // height the spinner and text leave; with 1000 px left over they get 200, 200, 200 and 400
        // px.
        LinearLayout parent = new LinearLayout(this);
        AppHelper.assignViewId(parent);
        parent.setOrientation(LinearLayout.VERTICAL);
        View v0 = new View(this);
        AppHelper.assignViewId(v0);
        v0.setLayoutParams(new LinearLayout.LayoutParams(0,0, 0.2f));
        View v1 = new View(this);
        AppHelper.assignViewId(v1);
        v1.setLayoutParams(new LinearLayout.LayoutParams(0,0, 0.2f));
        View v2 = new View(this);
        AppHelper.assignViewId(v2);
        v2.setLayoutParams(new LinearLayout.LayoutParams(0,0, 0.2f));
        View v3 = new View(this);
        AppHelper.assignViewId(v3);
        v3.setLayoutParams(new LinearLayout.LayoutParams(0,0, 0.4f));
        spinner = new Spinner(this);
        AppHelper.assignViewId(spinner);
        // Weight 0 keeps the spinner at its wrapped size and out of the share of spare height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,0f);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        spinner.setLayoutParams(lp);
        TextView text = new TextView(this);
        AppHelper.assignViewId(text);
        text.setText("Klar for å lese bok");
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,0f);
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        text.setLayoutParams(lp2);
        parent.addView(v0);
        parent.addView(spinner);
        parent.addView(v1);
        parent.addView(text);
        parent.addView(v2);
        parent.addView(v3);
        setContentView(parent);

        // The single-layout constructor uses the dropdown item layout for both the closed spinner
        // and its open list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
        adapter.add("Les alarm");
        adapter.add("Alarm på");
        adapter.add("Alarm av");
        spinner.setAdapter(adapter);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // The delivered tag intent is logged but its extras are not read.
        Log.d("TestClass","new intenting!");
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Dispatch is turned off here to pair with onResume; the null check covers devices without
        // an NFC adapter.
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The activity has to be resumed when enableForegroundDispatch is called, which is why
        // this follows super.onResume.
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
    }
}
