/*
 * Checks NFC tag reading in two layers. First AppHelper.readTag, readTagInfo and the bundle
 * helpers are called directly on tags built by TagData and inspected through NfcInfo. Then whole
 * jobs run through AtLibraryActivity and StartActivity: a tag is handed to the shadow NfcAdapter,
 * and the outcome is read from RecordingWebView, the latest dialog and the tag's AFI afterwards.
 * Server, osloUrl and open() come from LibraryScreenFixture, and the last test covers TestClass
 * and its NFC dispatch.
 */
package elvovio.android.bibliofil.libraryActivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Support.first;
import static testsupport.Support.web;
import static testsupport.Support.call;
import static testsupport.Support.latestDialog;
import static testsupport.Support.message;
import static testsupport.Support.title;
import static testsupport.Support.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import elvovio.android.bibliofil.R;
import elvovio.android.bibliofil.startUp.StartActivity;
import elvovio.android.bibliofil.testing.TestClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


import model.NfcInfo;
import standins.StandInTag;
import testsupport.RecordingWebView;
import testsupport.TagData;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class NfcTest extends LibraryScreenFixture {

    // --- the reader's rules, through AppHelper and the stand-in tag

    @Test
    public void standardItemIsReadWithItsCrcConfirmed() throws Exception {
        // An item tag with barcode, language code, library code and the CHECKED_OUT AFI;
        // CHECKED_OUT must read as alarm state 1, beside 28 blocks and read mode 1.
        StandInTag stand = TagData.item("03010001", "NO", "3010000", TagData.CHECKED_OUT);
        NfcInfo info = AppHelper.readTag(new NfcInfo(), stand.tag(), 0);
        assertTrue(info.isValid());
        assertEquals("03010001", info.getBarcode());
        assertEquals("NO", info.getLanguageCode());
        assertEquals("3010000", info.getLibraryCode());
        assertEquals(1, info.getAlarmState());
        assertEquals(28, info.getBlockCount());
        assertEquals(1, info.getReadMode());
    }

    @Test
    public void crcMismatchIsRetriedAndThenRecorded() throws Exception {
        StandInTag stand = TagData.item("03010001", "NO", "3010000", TagData.CHECKED_IN);
        // Byte 5 holds the third barcode character, as "03010001" turning into "03X10001" shows,
        // so the barcode starts at byte 3; the changed byte breaks the CRC.
        stand.write(5, (byte) 'X');
        // After its retries readTag keeps the parse of the last attempt, so the damaged barcode is
        // returned with the CRC flag false and the item invalid.
        NfcInfo info = AppHelper.readTag(new NfcInfo(), stand.tag(), 0);
        assertFalse(info.isCrcConfirmed());
        assertFalse(info.isValid());
        assertEquals("the last retry is parsed", "03X10001", info.getBarcode());
    }

    @Test
    public void libraryCodeRunsIntoBlockEight() throws Exception {
        // An 11-character library code is long enough to reach block eight, yet it is read whole
        // and its CRC still confirms.
        NfcInfo info = AppHelper.readTag(new NfcInfo(), TagData.item("1", "NO", "12345678901", 0xC2).tag(), 0);
        assertEquals("12345678901", info.getLibraryCode());
        assertTrue(info.isCrcConfirmed());
    }

    @Test
    public void extendedShortFormatIsCheckedByItsXor() throws Exception {
        // A 21-character barcode in the extended short format is validated by its XOR; the same
        // data built with a bad XOR clears isExtendedCrcConfirmed and makes the item invalid.
        NfcInfo info = AppHelper.readTag(new NfcInfo(),
                TagData.extended("ABCDEFGHIJKLMNOPQRSTU", "NO", "3010000", true).tag(), 0);
        assertEquals("ABCDEFGHIJKLMNOPQRSTU", info.getBarcode());
        assertTrue(info.isValid());
        NfcInfo broken = AppHelper.readTag(new NfcInfo(),
                TagData.extended("ABCDEFGHIJKLMNOPQRSTU", "NO", "3010000", false).tag(), 0);
        assertFalse(broken.isExtendedCrcConfirmed());
        assertFalse(broken.isValid());
        StandInTag accented = TagData.extended("ABCD", "NO", "3010000", true);
        // Byte 41 holds the second barcode character, so the extended barcode starts at byte 40;
        // 0xC6 comes back as U+00C6, one byte per character as in ISO-8859-1.
        accented.write(41, (byte) 0xC6);
        assertEquals("A\u00C6CD", AppHelper.readTag(new NfcInfo(), accented.tag(), 0).getBarcode());
    }

    @Test
    public void messageTagGivesItsText() throws Exception {
        // A message tag reports version 7, the usage type it was built with, and its text
        // unchanged as the tag value.
        NfcInfo info = AppHelper.readTag(new NfcInfo(), TagData.message("K:12345 Registrer", 2).tag(), 0);
        assertEquals(7, info.getVersion());
        assertEquals(2, info.getUsageType());
        assertEquals("K:12345 Registrer", info.getTagValue());
    }

    @Test
    public void systemInfoGivesAlarmStateFromTheAfi() {
        // Pairs of AFI and expected alarm state: CHECKED_OUT gives 1, CHECKED_IN gives 0, and
        // 0x3E, neither of them, gives -1; readTagInfo alone fills the alarm state and block
        // count.
        int[][] cases = {{TagData.CHECKED_OUT, 1}, {TagData.CHECKED_IN, 0}, {0x3E, -1}};
        for (int[] afiAndState : cases) {
            NfcInfo info = new NfcInfo();
            AppHelper.readTagInfo(info, TagData.item("1", "NO", "1", afiAndState[0]).tag());
            assertEquals(afiAndState[1], info.getAlarmState());
            assertEquals(28, info.getBlockCount());
        }
    }

    @Test
    public void itemSurvivesTheBundle() throws Exception {
        NfcInfo info = AppHelper.readTag(new NfcInfo(), TagData.item("03010001", "NO", "3010000", 0x07).tag(), 0);
        // The title number is set after reading, so the round trip also checks a field that does
        // not come from the tag.
        info.setTitleNumber(4711);
        Bundle bundle = new Bundle();
        AppHelper.saveItemToBundle(bundle, info);
        NfcInfo copy = AppHelper.readItemFromBundle(bundle);
        assertArrayEquals(info.getTagId(), copy.getTagId());
        assertEquals("03010001", copy.getBarcode());
        assertEquals("3010000", copy.getLibraryCode());
        assertEquals("NO", copy.getLanguageCode());
        assertEquals(info.getLastRead(), copy.getLastRead());
        assertEquals(4711, copy.getTitleNumber());
        assertTrue(copy.isValid());
    }

    // --- the jobs, through the activities

    private void hold(Tag tag) {
        // Hands the tag over as if held to the phone, then waits once before the caller checks the
        // result.
        shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(tag);
        waitFor(() -> true);
    }

    /**
     * Simulates a finished page: onPageFinished runs for the last loaded URL, then the three page
     * probes get their answers, two boolean literals for the return and loan forms and a JSON
     * string holding the nfcplaceholder div or "".
     */
    private static void finishPage(AtLibraryActivity activity, String returnForm, String loanForm, String nfcDiv) {
        RecordingWebView web = web(activity);
        web.getWebViewClient().onPageFinished(first(activity, WebView.class), web.getLastLoadedUrl());
        web.answer("innlevskjema", returnForm);
        web.answer("lanutskjema", loanForm);
        web.answer("nfcplaceholder", nfcDiv);
    }

    @Test
    public void tagThatStartsTheAppOpensItsLoanPage() {
        // The library stored in appData is what StartActivity uses when a tag starts the app.
        context.getSharedPreferences("appData", 0).edit().putString("atLibrary", "Deichman Oslo")
                .putString("atLibraryUrl", osloUrl).putInt("atLibraryId", 3010000).apply();
        StandInTag stand = TagData.item("03010001", "NO", "3010000", TagData.CHECKED_OUT);
        Tag tag = stand.tag();
        Intent byTag = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setClass(context, StartActivity.class)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, byTag).setup().get();
        // StartActivity passes the tag on as an nfcInfo extra, and the library screen built from
        // that intent searches for the barcode with skanner=nfc.
        Intent library = shadowOf(start).getNextStartedActivity();
        assertTrue(library.hasExtra("elvovio.android.webapp.nfcInfo"));

        AtLibraryActivity activity = Robolectric.buildActivity(AtLibraryActivity.class, library).setup().get();
        waitFor(() -> web(activity).getLastLoadedUrl().contains(
                "/oslo//cgi-bin/m2?mode=vt&pubsok_txt_0=03010001&skanner=nfc&timestamp="));
    }

    @Test
    public void tagOnAPlainPageOpensItsLoanPage() {
        AtLibraryActivity activity = open(osloUrl);
        // With no page probes answered, a tag leads to a catalogue search for its barcode with
        // skanner=nfc.
        hold(TagData.item("03010001", "NO", "3010000", TagData.CHECKED_IN).tag());
        waitFor(() -> web(activity).getLastLoadedUrl().contains("mode=vt&pubsok_txt_0=03010001&skanner=nfc&timestamp="));
    }

    @Test
    public void tagGoesToThePageFunction() {
        AtLibraryActivity activity = open(osloUrl);
        // A placeholder with data-function visBok makes the tag's barcode go to visBok as a quoted
        // string instead of a search.
        finishPage(activity, "false", "false", "\"<div id=\\\"nfcplaceholder\\\" data-function=\\\"visBok\\\" "
                + "data-args=\\\"\\\" data-startupfunction=\\\"\\\"></div>\"");
        hold(TagData.item("03010001", "NO", "3010000", TagData.CHECKED_IN).tag());
        assertTrue(web(activity).evaluated("visBok(\"03010001\")"));
    }

    @Test
    public void tagIsSubmittedToTheReturnAndLoanFormsAndItsAfiWritten() {
        AtLibraryActivity activity = open(osloUrl);
        // With only the return form present, the barcode is filled into the form and the tag's AFI
        // is changed from CHECKED_IN to CHECKED_OUT.
        finishPage(activity, "true", "false", "\"\"");
        StandInTag returned = TagData.item("03010001", "NO", "3010000", TagData.CHECKED_IN);
        hold(returned.tag());
        assertTrue(web(activity).evaluated("text.value = \"03010001\""));
        assertEquals(TagData.CHECKED_OUT, returned.getAfi());

        // With only the loan form present, the barcode is filled in likewise and the AFI is
        // changed the other way, from CHECKED_OUT to CHECKED_IN.
        finishPage(activity, "false", "true", "\"\"");
        StandInTag lent = TagData.item("03010002", "NO", "3010000", TagData.CHECKED_OUT);
        hold(lent.tag());
        assertTrue(web(activity).evaluated("text.value = \"03010002\""));
        assertEquals(TagData.CHECKED_IN, lent.getAfi());
    }

    @Test
    public void tagOfAnotherLibraryOffersToSwitchThere() {
        AtLibraryActivity activity = open(osloUrl);
        // A tag whose library code is not the open library's brings up the confirm-loan dialog;
        // confirming loads a search for that barcode under /hamar/, allowing one or more slashes
        // before cgi-bin and a numeric timestamp.
        hold(TagData.item("34010001", "NO", "3401000", TagData.CHECKED_IN).tag());
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(context.getString(R.string.alt_library_confirm_loan_title), title(latestDialog()));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> web(activity).getLastLoadedUrl().matches(".*/hamar/+cgi-bin/m2\\?mode=vt&pubsok_txt_0=34010001&skanner=nfc&timestamp=\\d+"));
    }

    /** The library screen after the page asked for approval with alarm of item 03010001. */
    private AtLibraryActivity openAwaitingTag() throws Exception {
        AtLibraryActivity activity = open(osloUrl);
        call(web(activity).getJavascriptInterface("nfcUtlaan"), "godkjenn",
                new Class<?>[]{String.class, int.class, boolean.class}, "ln:03010001", 3, true);
        waitFor(() -> latestDialog() != null);
        return activity;
    }

    @Test
    public void approvalWithAlarmWritesTheAfiOfThatTag() throws Exception {
        AtLibraryActivity activity = openAwaitingTag();
        StandInTag book = TagData.item("03010001", "NO", "3010000", TagData.CHECKED_OUT);
        // Holding the awaited barcode changes its AFI from CHECKED_OUT to CHECKED_IN, loads the
        // loan list and shows an info dialog asking for approval on the library device.
        hold(book.tag());
        assertEquals(TagData.CHECKED_IN, book.getAfi());
        assertTrue(web(activity).getLastLoadedUrl().endsWith("/oslo/cgi-bin/m2?mode=vislaan"));
        assertTrue(latestDialog().isShowing());
        assertEquals(context.getString(R.string.alt_info_title), title(latestDialog()));
        assertEquals(context.getString(R.string.alt_bibliofil_approve_on_library_device), message(latestDialog()));
    }

    @Test
    public void failedAfiWriteShowsTheError() throws Exception {
        AtLibraryActivity activity = openAwaitingTag();
        StandInTag book = TagData.item("03010001", "NO", "3010000", TagData.CHECKED_OUT);
        // lockAfi makes the AFI write fail, which must end in the error dialog with the
        // approval-problem message.
        book.lockAfi();
        hold(book.tag());
        assertEquals(context.getString(R.string.alt_error_title), title(latestDialog()));
        assertEquals(context.getString(R.string.alt_bibliofil_approval_problem), message(latestDialog()));
    }

    @Test
    public void otherTagDuringAnApprovalAsksToLeaveIt() throws Exception {
        AtLibraryActivity activity = openAwaitingTag();
        // A different barcode during approval asks whether to leave; confirming searches for the
        // new barcode.
        hold(TagData.item("03010002", "NO", "3010000", TagData.CHECKED_OUT).tag());
        assertEquals(context.getString(R.string.alt_library_create_logoff_dialog_message), message(latestDialog()));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> web(activity).getLastLoadedUrl().contains("pubsok_txt_0=03010002"));
    }

    @Test
    public void alarmValueSetsTheCheckModeForTheNextTag() throws Exception {
        AtLibraryActivity activity = open(osloUrl);
        // settAlarmVerdi(1) sets how the next tag is handled: with no form on the page, a
        // CHECKED_IN tag gets CHECKED_OUT written.
        call(web(activity).getJavascriptInterface("nfcUtlaan"), "settAlarmVerdi", new Class<?>[]{int.class}, 1);
        waitFor(() -> true);
        StandInTag book = TagData.item("03010001", "NO", "3010000", TagData.CHECKED_IN);
        hold(book.tag());
        assertEquals(TagData.CHECKED_OUT, book.getAfi());
    }

    @Test
    public void keyTagOpensRegistrationOrTheFunction() {
        AppHelper.setKeyVerified(context, true);
        AtLibraryActivity activity = open(osloUrl);
        // With the key verified, a key message "K:12345" loads the -int registration page.
        hold(TagData.message("K:12345", 2).tag());
        assertEquals(osloUrl + "-int?mode=kat-registrerkaos", web(activity).getLastLoadedUrl());

        // Once the page has a placeholder function, a key tag's text after "K:" goes to that
        // function instead, "67890" in this case.
        finishPage(activity, "false", "false", "\"<div id=\\\"nfcplaceholder\\\" data-function=\\\"registrer\\\" "
                + "data-args=\\\"\\\" data-startupfunction=\\\"\\\"></div>\"");
        hold(TagData.message("K:67890", 2).tag());
        assertTrue(web(activity).evaluated("registrer(\"67890\")"));
    }

    @Test
    public void tagLostMidReadShowsTheScanningError() {
        open(osloUrl);
        StandInTag book = TagData.item("03010001", "NO", "3010000", TagData.CHECKED_IN);
        Tag tag = book.tag();
        // The tag is taken away after being built but before it is delivered, so reading fails and
        // the scanning error dialog shows.
        book.takeAway();
        hold(tag);
        assertEquals(context.getString(R.string.alt_library_scanning_error_title), title(latestDialog()));
        assertEquals(context.getString(R.string.alt_library_scanning_error_message), message(latestDialog()));
    }

    @Test
    public void nfcHelpSwitchOffStopsReading() {
        // The stored switch decides whether opening the activity puts the adapter into reader
        // mode: off gives no reader mode, on gives reader mode.
        AppHelper.setNfcReadingEnabled(context, false);
        open(osloUrl);
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(context)).isInReaderMode());
        AppHelper.setNfcReadingEnabled(context, true);
        open(osloUrl);
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(context)).isInReaderMode());
    }

    @Test
    public void testScreenShowsItsViewsAndDispatchesWhileResumed() {
        ActivityController<TestClass> controller = Robolectric.buildActivity(TestClass.class).setup();
        TestClass activity = controller.get();
        // The test screen has a spinner of three entries and a text reading "Klar for å lese bok".
        assertEquals(3, first(activity, Spinner.class).getCount());
        boolean textShown = false;
        for (TextView text : testsupport.Support.find(activity.getWindow().getDecorView(), TextView.class)) {
            textShown |= "Klar for å lese bok".contentEquals(text.getText());
        }
        assertTrue(textShown);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // While resumed, the screen enables NFC dispatch for itself with a mutable intent, and
        // pausing disables it.
        assertEquals(activity, shadowOf(adapter).getEnabledActivity());
        assertFalse("the system adds the tag to the intent", shadowOf(shadowOf(adapter).getIntent()).isImmutable());
        controller.pause();
        assertEquals(activity, shadowOf(adapter).getDisabledActivity());
    }
}
