/*
 * Gathers static helpers for the library activities: dialog display with one tracked dialog,
 * settings kept in the default SharedPreferences, copying NfcInfo fields to and from a Bundle,
 * reading ISO 15693 (NfcV) tags, merging county lists, and small screen and view-id utilities. Tag
 * reading runs from readTagFromIntent to readTag. readTag first calls readTagInfo for system info
 * when the alarm state is -1. It then reads blocks 0-7, checks a stored CRC-16 through updateCrc16
 * and decodes the fields. For version 7 or short-format tags it reads further blocks. The current
 * dialog, the last user name and password, and the view-id counter are static state shared by
 * every caller.
 */
package elvovio.android.bibliofil.libraryActivities;

import elvovio.android.bibliofil.R;

import model.County;
import model.CopyRecord;
import model.NfcInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helper methods used by the activities
 */

public abstract class AppHelper {

    /**
     * Next view id to hand out; starts at 1000 and is only advanced by nextCounterValue, which
     * wraps it back to 1 after 0xFFFFFF.
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(1000);
    /**
     * Monitor that newViewId holds while it advances the counter.
     */
    private static final Object lockObject = new Object();
    /**
     * The single dialog these helpers track; setCurrentDialog cancels the previous one before
     * replacing it. It is never reset to null, so dismissDialog checks isShowing instead.
     */
    private static AlertDialog currentDialog = null;
    /**
     * Held only in this static field for the life of the process; nothing here writes it to
     * preferences.
     */
    private static String lastPassword = "";
	private static String lastUserName = "";

    public static void setLastPassword(String lastPassword) {
        AppHelper.lastPassword = lastPassword;
    }

	public static void setLastUserName(String lastUserName) {
		AppHelper.lastUserName = lastUserName;
	}

    public static void setCurrentDialog(AlertDialog dialog) {
        // Cancelling before replacing the reference keeps the old dialog from staying on screen
        // with no handle left to close it.
        dismissDialog();
        currentDialog = dialog;
    }

    /**
     * The context must be an Activity, since it is cast to one; a finishing activity gets no
     * dialog. A null or empty title leaves the dialog untitled.
     */
    public static void showMessageDialog(final Context context, final String message, final String title) {

        if (!((Activity) context).isFinishing()) {
            dismissDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (title != null && !"".equals(title)) {
                builder.setTitle(title);
            }

            builder.setMessage(message);
            // Back and outside touches do not close this dialog; only the Ok button does.
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", (dialog, id) -> onOkClick(dialog, id));
            AlertDialog alert = builder.create();
            setCurrentDialog(alert);
            alert.show();
        }


    }

    private static void onOkClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Records the current time as the last check time and, unless reset, adds one to the stored
     * read count. With reset, the same key is overwritten with 0 in the same editor before apply,
     * so 0 is what gets saved and the read count is left as it was.
     */
    public static void saveCheckTime(Context context, boolean reset) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putLong(context.getString(R.string.settings_key_last_check_for_updates), System.currentTimeMillis());
        if (reset) {
            editor.putLong(context.getString(R.string.settings_key_last_check_for_updates), 0L);
        } else {
            // Example: a stored count of 4 becomes 5; a missing key counts as 0, so the first call
            // stores 1.
            editor.putInt(context.getString(R.string.settings_key_read_count), AppHelper.getReadCount(context) + 1);
        }

        editor.apply();
    }

    public static void setStoredLibraryCode(Context context, String libCode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.settings_key_library_code), libCode);
        editor.apply();
    }

    public static void setFeatureEnabled(Context context, boolean isEnabled) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putBoolean(context.getString(R.string.settings_key_feature_scan_enabled), isEnabled);
        editor.apply();
    }

    /**
     * When verified, stores the text form of the hmacSha256Hex result rather than a plain flag;
     * isKeyVerified recomputes the same value and compares, so both must keep hashing the same
     * input. If the HMAC yields null, nothing is written and any earlier value stays. When not
     * verified, the sharedPref_false string is stored.
     */
    public static void setKeyVerified(Context context, boolean isVerified) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        if (isVerified) {
            // We compute HmacSHA256 on a secret and store this
            // We will store this value instead of the actual secret
            byte[] protectedSecret = hmacSha256Hex(Base64.decode("xgW1b9nLJtyzG1UkxBi5AJPNCxaj/OAwQleIg3xTF4F=", Base64.DEFAULT));

            if (protectedSecret != null) {
                editor.putString(context.getString(R.string.settings_key_key_verified), new String(protectedSecret));
            }
        } else {
            editor.putString(context.getString(R.string.settings_key_key_verified), context.getString(R.string.sharedPref_false));
        }
        editor.apply();
    }

    /**
     * Stored under the dialogs-enabled key, which is the same key isNfcReadingEnabled reads.
     */
    public static void setNfcReadingEnabled(Context context, boolean isEnabled) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putBoolean(context.getString(R.string.settings_key_dialogs_enabled), isEnabled);
        editor.apply();
    }

    /**
     * Returns the stored scan flag, or the resource default when none is stored, but only after
     * isKeyVerified passes; an unverified key always yields false.
     */
    public static boolean isFeatureEnabled(Context context) {
        boolean result = false;
        if (isKeyVerified(context)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            result = prefs.getBoolean(context.getString(R.string.settings_key_feature_scan_enabled), context.getResources().getBoolean(R.bool.settings_default_feature_scan_enabled));
        }
        return result;
    }

    /**
     * True only when the stored string equals the freshly computed HMAC hex. A missing entry reads
     * as sharedPref_false, and a null HMAC result gives false.
     */
    public static boolean isKeyVerified(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // We compute HmacSHA256 on a secret and check this
        byte[] protectedSecret = hmacSha256Hex(Base64.decode("xgW1b9nLJtyzG1UkxBi5AJPNCxaj/OAwQleIg3xTF4F=", Base64.DEFAULT));
        String value = preferences.getString(context.getString(R.string.settings_key_key_verified), context.getString(R.string.sharedPref_false));
        return (protectedSecret != null && value.equals(new String(protectedSecret)));
    }

    public static boolean isNfcReadingEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reading is on unless explicitly turned off.
        return prefs.getBoolean(context.getString(R.string.settings_key_dialogs_enabled), true);
    }

    /**
     * Takes the id from the shared counter, so ids stay distinct within the process until the
     * counter wraps.
     */
    public static void assignViewId(View view) {
        int id = newViewId();
        view.setId(id);
    }

    /**
     * Like showMessageDialog, but the dialog stays cancelable, so Back or an outside touch also
     * closes it; it still replaces the tracked dialog through setCurrentDialog.
     */
    public static void showInfoDialog(final Context context, final String message, final String title) {

        if (!((Activity) context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (title != null && !"".equals(title)) {
                builder.setTitle(title);
            }
            builder.setMessage(message);
            builder.setPositiveButton("Ok", (dialog, id) -> onCancelClick(dialog, id));
            AlertDialog alert = builder.create();
            setCurrentDialog(alert);
            alert.show();
        }
    }

    /**
     * Writes tag id, header values, both CRC flags, catalogue fields and the last-read time under
     * fixed keys. The key strings must match those in readItemFromBundle. Alarm state, serial hex,
     * block count and size, and the extended primary id are not written.
     */
    public static void saveItemToBundle(Bundle bundle, NfcInfo item) {
        final String BUNDLE_NFC_TAG_ID = "bundle_nfc_tag_ID_bytes";
        final String BUNDLE_NFC_VERSION = "bundle_nfc_version";
        final String BUNDLE_NFC_TYPE_OF_USAGE = "bundle_nfc_type_of_usage";
        final String BUNDLE_NFC_NUMBER_OF_PARTS_IN_ITEM = "bundle_nfc_number_of_parts_in_item";
        final String BUNDLE_NFC_PART_NUMBER = "bundle_nfc_part_number";
        final String BUNDLE_NFC_CRC_CHECKED = "bundle_nfc_crc_confirmed";
        final String BUNDLE_NFC_EXTENDED_CRC_CHECKED = "bundle_nfc_extended_crc_confirmed";
        final String BUNDLE_NFC_PRIMARY_ID = "bundle_nfc_primary_ID";
        final String BUNDLE_NFC_LANG_CODE = "bundle_nfc_language_code";
        final String BUNDLE_NFC_LIBRARY_CODE = "bundle_nfc_library_code";
        final String BUNDLE_NFC_TITLE_NUMBER = "bundle_nfc_title_number";
        final String BUNDLE_NFC_EKSEMPLAR_NUMBER = "bundle_nfc_eksemplar_nummer";
        final String BUNDLE_NFC_EKSEMPLAR_DEPARTMENT = "bundle_nfc_eksemplar_avdeling";
        final String BUNDLE_NFC_EKSEMPLAR_LOCATION = "bundle_nfc_eksemplar_plassering";
        final String BUNDLE_NFC_EKSEMPLAR_STATUS = "bundle_nfc_eksemplar_status";
        final String BUNDLE_NFC_LAST_READ = "bundle_nfc_last_read";

        bundle.putByteArray(BUNDLE_NFC_TAG_ID, item.getTagId());
        bundle.putInt(BUNDLE_NFC_VERSION, item.getVersion());
        bundle.putInt(BUNDLE_NFC_TYPE_OF_USAGE, item.getUsageType());
        bundle.putInt(BUNDLE_NFC_NUMBER_OF_PARTS_IN_ITEM, item.getPartsInItem());
        bundle.putInt(BUNDLE_NFC_PART_NUMBER, item.getPartNumber());
        bundle.putBoolean(BUNDLE_NFC_CRC_CHECKED, item.isCrcConfirmed());
        bundle.putBoolean(BUNDLE_NFC_EXTENDED_CRC_CHECKED, item.isExtendedCrcConfirmed());
        bundle.putString(BUNDLE_NFC_PRIMARY_ID, item.getBarcode());
        bundle.putString(BUNDLE_NFC_LANG_CODE, item.getLanguageCode());
        bundle.putString(BUNDLE_NFC_LIBRARY_CODE, item.getLibraryCode());
        bundle.putInt(BUNDLE_NFC_TITLE_NUMBER, item.getTitleNumber());
        bundle.putInt(BUNDLE_NFC_EKSEMPLAR_NUMBER, item.getEksemplarNumber());
        bundle.putString(BUNDLE_NFC_EKSEMPLAR_DEPARTMENT, item.getDepartment());
        bundle.putString(BUNDLE_NFC_EKSEMPLAR_LOCATION, item.getLocation());
        bundle.putString(BUNDLE_NFC_EKSEMPLAR_STATUS, item.getStatusText());
        bundle.putLong(BUNDLE_NFC_LAST_READ, item.getLastRead());
    }

    /**
     * Cancels the tracked dialog only if it is on screen; the reference is kept, so repeated calls
     * do nothing more.
     */
    public static void dismissDialog() {
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                currentDialog.cancel();
            }
        }
    }

    /**
     * Updates the CRC-16 with the given data byte
     *
     * @param data the data byte to calculate the CRC-16 with
     * @param crc  the previous calculated CRC-16
     * @return the CRC-16
     */
    private static int updateCrc16(int data, int crc) {
        // Moves the data byte into bits 15-8 so each step can compare its top bit with the CRC's
        // top bit. A sign-extended negative byte only sets bits above 15, which are never tested
        // and are dropped by the final mask, so signed and unsigned bytes give the same result.
        data <<= 8;
        for (int i = 0; i < 8; i++) {
            // One bit per step, most significant first: when the two top bits differ, the shifted
            // CRC is XORed with the polynomial 0x1021.
            boolean carry = ((crc ^ data) & 0x8000) != 0;
            crc <<= 1;
            if (carry)
                crc ^= 0x1021;
            data <<= 1;
        }
        // Shifting lets crc grow past 16 bits; the mask keeps only the low 16.
        return crc & 0xFFFF;
    }

    /**
     * Missing keys fall back to -1 for numbers, "-1" for primary id, language and library codes,
     * "" for department, location and status, false for the CRC flag and true for the extended CRC
     * flag. A missing tag id is only logged and setTagId is not called.
     */
    public static NfcInfo readItemFromBundle(Bundle bundle) {
        final String BUNDLE_NFC_EKSEMPLAR_NUMBER = "bundle_nfc_eksemplar_nummer";
        final String BUNDLE_NFC_TITLE_NUMBER = "bundle_nfc_title_number";
        final String BUNDLE_NFC_TAG_ID = "bundle_nfc_tag_ID_bytes";
        final String BUNDLE_NFC_VERSION = "bundle_nfc_version";
        final String BUNDLE_NFC_TYPE_OF_USAGE = "bundle_nfc_type_of_usage";
        final String BUNDLE_NFC_NUMBER_OF_PARTS_IN_ITEM = "bundle_nfc_number_of_parts_in_item";
        final String BUNDLE_NFC_PART_NUMBER = "bundle_nfc_part_number";
        final String BUNDLE_NFC_CRC_CHECKED = "bundle_nfc_crc_confirmed";
        final String BUNDLE_NFC_EXTENDED_CRC_CHECKED = "bundle_nfc_extended_crc_confirmed";
        final String BUNDLE_NFC_LIBRARY_CODE = "bundle_nfc_library_code";
        final String BUNDLE_NFC_PRIMARY_ID = "bundle_nfc_primary_ID";
        final String BUNDLE_NFC_LANG_CODE = "bundle_nfc_language_code";
        final String BUNDLE_NFC_EKSEMPLAR_DEPARTMENT = "bundle_nfc_eksemplar_avdeling";
        final String BUNDLE_NFC_EKSEMPLAR_PLASSERING = "bundle_nfc_eksemplar_plassering";
        final String BUNDLE_NFC_EKSEMPLAR_STATUS = "bundle_nfc_eksemplar_status";
        final String BUNDLE_NFC_LAST_READ = "bundle_nfc_last_read";


        NfcInfo result = new NfcInfo();

        byte[] tagId = bundle.getByteArray(BUNDLE_NFC_TAG_ID);
        if (tagId != null) {
            result.setTagId(tagId);
        } else {
            Log.d("StaticMethods", "tagID null, not good");
        }
        result.setVersion(bundle.getInt(BUNDLE_NFC_VERSION, -1));
        result.setTypeOfUsage(bundle.getInt(BUNDLE_NFC_TYPE_OF_USAGE, -1));
        result.setNumberOfParts(bundle.getInt(BUNDLE_NFC_NUMBER_OF_PARTS_IN_ITEM, -1));
        result.setPartNumber(bundle.getInt(BUNDLE_NFC_PART_NUMBER, -1));
        result.setCrcConfirmed(bundle.getBoolean(BUNDLE_NFC_CRC_CHECKED, false));
        result.setExtendedCrcConfirmed(bundle.getBoolean(BUNDLE_NFC_EXTENDED_CRC_CHECKED, true));
        result.setPrimaryId(bundle.getString(BUNDLE_NFC_PRIMARY_ID, "-1"));
        result.setLanguageCode(bundle.getString(BUNDLE_NFC_LANG_CODE, "-1"));
        result.setLibraryCode(bundle.getString(BUNDLE_NFC_LIBRARY_CODE, "-1"));
        result.setEksemplarNumber(bundle.getInt(BUNDLE_NFC_EKSEMPLAR_NUMBER, -1));
        result.setTitleNumber(bundle.getInt(BUNDLE_NFC_TITLE_NUMBER, -1));
        result.setDepartment(bundle.getString(BUNDLE_NFC_EKSEMPLAR_DEPARTMENT, ""));
        result.setLocation(bundle.getString(BUNDLE_NFC_EKSEMPLAR_PLASSERING, ""));
        result.setStatusText(bundle.getString(BUNDLE_NFC_EKSEMPLAR_STATUS, ""));
        result.setLastRead(bundle.getLong(BUNDLE_NFC_LAST_READ, -1));

        return result;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline; e.g. 10 dp on a 480 dpi screen gives 10 *
     * 480 / 160 = 30.0 px.
     */
    public static float dpToPixels(int dp, Context context) {
        return (float) dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Reads the counter, computes the next value, wrapping from 0xFFFFFF to 1 so 0 is never handed
     * out, and retries until compareAndSet succeeds; the value before the increment is returned.
     */
    private static int nextCounterValue() {
        for (; ; ) {
            int counter = viewIdCounter.get();
            int nextValue = counter + 1;
            if (nextValue > 0xFFFFFF)
                nextValue = 1;

            if (viewIdCounter.compareAndSet(counter, nextValue))
                return counter;
        }
    }

    /**
     * Last check time in milliseconds, or 0 when never saved or after a reset through
     * saveCheckTime.
     */
    public static long getCheckTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(context.getString(R.string.settings_key_last_check_for_updates), 0L);
    }

    public static int getReadCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(context.getString(R.string.settings_key_read_count), 0);
    }

    /**
     * Reads blocks 0-7 into a 32-byte buffer, then decodes the header, primary id, language code
     * and library code and checks the stored CRC-16; attemptNumber counts CRC retries. A
     * TagLostException is rethrown after closing. Any other I/O error returns the partly filled
     * tag without a last-read time.
     */
    public static NfcInfo readTag(NfcInfo currentTag, Tag tag, int attemptNumber) throws TagLostException {
        byte[] tagId = tag.getId();
        currentTag.setTagId(tagId);
        NfcV nfcvTag = NfcV.get(tag);
        // Blocks 0-7 land here in order, four bytes each: byte 0 holds version and usage, 1-2
        // parts and part number, 3-18 primary id, 19-20 the stored CRC, 21-22 language code and
        // 23-31 library code.
        byte[] nfcArray = new byte[32];
        // Holds the data bytes of block 8 and of later extension blocks. It stays all zero when
        // block 8 is never read, and the CRC and library-code steps rely on that.
        byte[] temp = new byte[4];
        int tagPos = 0;
        try {
            // System info is fetched only while getAlarmState() is -1. readTagInfo opens and
            // closes its own connection, so it is called before this one is opened.
            if (currentTag.getAlarmState() == -1) {
                readTagInfo(currentTag, tag);
            }
            nfcvTag.connect();

            byte[] cmd;
            byte[] resp;
            for (int nbrGetBlock = 0; nbrGetBlock < 8; nbrGetBlock++) {
                // A tag id whose first and eighth bytes are both zero gets the 3-byte unaddressed
                // Read Single Block (0x20). Any other id gets the addressed form with flags 0x20
                // and the 8-byte id copied in. Either way the id must be at least 8 bytes long.
                if (tagId[0] == 0 && tagId[7] == 0) {
                    cmd = new byte[3];
                    cmd[0] = (byte) 0x00; //flags
                    cmd[1] = (byte) 0x20; //read block command
                    cmd[2] = (byte) (nbrGetBlock & 0xff);//block number
                } else {
                    cmd = new byte[11];
                    cmd[0] = (byte) 0x20; //flags
                    cmd[1] = (byte) 0x20; //read block command
                    System.arraycopy(tagId, 0, cmd, 2, 8); //tag ID
                    cmd[10] = (byte) (nbrGetBlock & 0xff);//block number
                }
                resp = nfcvTag.transceive(cmd);
                // Byte 0 of each response is the status flags, so copying starts at 1; tagPos
                // stops at 32 even if a block returns more than four bytes.
                for (int i = 1; i < resp.length && tagPos < nfcArray.length; i++) { //Data starts in byte 1
                    nfcArray[tagPos++] = resp[i];
                }

                if (nbrGetBlock == 0) { //We are done with block 0
                    // E.g. a first byte of 0x72 gives version 7 and usage 2.
                    currentTag.setVersion((nfcArray[0] & 0xf0) >> 4); //Bits 8-5
                    currentTag.setTypeOfUsage(nfcArray[0] & 0x0f); //Bits 4-1
                    if (currentTag.getVersion() == 7) { //This is a message-type tag
                        // A message tag is read to its end by readMessageBlocks over this open
                        // connection. The connection is closed here after it returns, and the CRC
                        // and field decoding below are skipped.
                        NfcInfo message = readMessageBlocks(currentTag, nfcvTag, resp);
                        nfcvTag.close();
                        return message;
                    } else {
                        currentTag.setNumberOfParts(nfcArray[1]);
                        currentTag.setPartNumber(nfcArray[2]);
                    }
                }
            }

            // Block 8 is fetched only when the last byte of block 7 is non-zero, which is when the
            // library code can run past byte 31.
            if (nfcArray[31] != (byte) 0x00) {
                if (tagId[0] == 0 && tagId[7] == 0) {
                    cmd = new byte[3];
                    cmd[0] = (byte) 0x00; //flags
                    cmd[1] = (byte) 0x20; //read block command
                    cmd[2] = (byte) 8;//block number
                } else {
                    cmd = new byte[11];
                    cmd[0] = (byte) 0x20; //flags
                    cmd[1] = (byte) 0x20; //read block command
                    System.arraycopy(tagId, 0, cmd, 2, 8); //tag ID
                    cmd[10] = (byte) 8;
                }
                resp = nfcvTag.transceive(cmd);
                copyBlockData(resp, temp);
            }
            // The stored CRC is low byte first: byte 19 = 0x34 and byte 20 = 0x12 give 0x1234.
            int crc16Chk = (((nfcArray[20] & 0xff) << 8) + ((nfcArray[19] & 0xff))); //Stored CRC-16 in bytes 19-20
            // Starts at 0xFFFF and covers bytes 0-18 and 21-31, skipping the stored CRC itself,
            // then the two extra bytes below.
            int crc16 = 0xFFFF;
            int i = 0;
            for (i = 0; i < 19; i++) {
                crc16 = updateCrc16(nfcArray[i], crc16);
            }
            for (i = 21; i < 32; i++) {
                crc16 = updateCrc16(nfcArray[i], crc16);
            }
            for (i = 0; i < 2; i++) { //The first two bytes of block 8, or zeros if it was not read, are part of the CRC
                if (nfcArray[31] != (byte) 0x00) {
                    crc16 = updateCrc16(temp[i], crc16);
                } else {
                    crc16 = updateCrc16(0, crc16);
                }
            }
            // A mismatch closes this connection and re-reads the whole tag recursively while
            // attemptNumber is below 5, and the retry's result is returned as is. Once the limit
            // is reached, parsing goes on and the mismatch is only recorded through
            // setCrcConfirmed(false).
            if (crc16 != crc16Chk && attemptNumber < 5) {
                nfcvTag.close();
                return readTag(currentTag, tag, ++attemptNumber); //Try to read tag again
            } else {
                currentTag.setCrcConfirmed(crc16 == crc16Chk);
            }

            // Finds the first zero in the primary-id area, bytes 3-18; -1 means all 16 bytes are
            // used.
            int pos = 3;
            int primaryIsNull = -1; // Index where NULL is found
            boolean shortPrimary = false;
            while (pos < 19) {
                if (nfcArray[pos] == (byte) 0x00) {
                    primaryIsNull = pos;
                    break;
                } else {
                    pos++;
                }
            }
            // Same search in the library-code area, bytes 23-31. Because the search ends at byte
            // 31, -1 only occurs when byte 31 is non-zero, which is also when block 8 was read
            // into temp.
            pos = 23;
            int librCodeIsNull = -1; // Index where NULL is found
            boolean shortLibCode = false;
            while (pos < 32) {
                if (nfcArray[pos] == (byte) 0x00) {
                    librCodeIsNull = pos;
                    break;
                } else {
                    pos++;
                }
            }
            // A primary id made of the single byte 0x01 followed by a zero marks the short format,
            // and the id is then collected from the extension blocks further down. A zero at byte
            // 3 yields an empty id.
            if (nfcArray[3] == 0x01 && primaryIsNull == 4) {
                shortPrimary = true;
            } else if (primaryIsNull == -1) {
                currentTag.setPrimaryId(new String(nfcArray, 3, 16, StandardCharsets.UTF_8));
                Log.d("StaticMethods", "primariID = " + currentTag.getBarcode());

            } else {
                currentTag.setPrimaryId(new String(nfcArray, 3, primaryIsNull - 3, StandardCharsets.UTF_8)); //Bytes from position 3 up to the NULL
            }
            currentTag.setLanguageCode(new String(nfcArray, 21, 2, StandardCharsets.UTF_8));
            // Same short-format marker for the library code at byte 23.
            if (nfcArray[23] == 0x01 && librCodeIsNull == 24) {
                shortLibCode = true;
            } else {
                if (librCodeIsNull == -1) { //NULL terminator was not found, library code continues in block 8
                    // Extends the terminator position into block 8: 32 when its first byte is
                    // zero, 33 when the second is, 34 when neither is, so at most two more
                    // characters are taken.
                    if (temp[0] == (byte) 0x00) {
                        librCodeIsNull = 32;
                    } else if (temp[1] == (byte) 0x00) {
                        librCodeIsNull = 33;
                    } else {
                        librCodeIsNull = 34;
                    }
                }
                // Length is librCodeIsNull - 23, capped at 9: a zero at byte 27 gives the 4 bytes
                // 23-26, while 33 or 34 gives all 9 with 1 or 2 bytes of temp appended below.
                currentTag.setLibraryCode(new String(nfcArray, 23, Math.min(9 - (32 - librCodeIsNull), 9), StandardCharsets.UTF_8));
                if (librCodeIsNull >= 33) {
                    currentTag.setLibraryCode(currentTag.getLibraryCode() + (new String(temp, 0, 2 - (34 - librCodeIsNull), StandardCharsets.UTF_8)));
                }
            }
            // In the short format the text lives in an extension area read block by block from
            // block 9 on. The XOR of the two header bytes from block 8 and of every byte read
            // afterwards must come to zero for the extended CRC to count as confirmed.
            if (shortPrimary || shortLibCode) { // Switching between short and long formats of NFC data
                StringBuilder sb1 = new StringBuilder();
                StringBuilder sb2 = new StringBuilder();
                int temp32;
                long length;
                byte xorLength;
                // A zero at temp[2] is taken to mean block 8 has not been read, so it is read
                // here; if it was read and that byte really is zero, it is simply read again.
                if (temp[2] == (byte) 0x00) { //Block 8 was not read yet
                    if (tagId[0] == 0 && tagId[7] == 0) {
                        cmd = new byte[3];
                        cmd[0] = (byte) 0x00; //flags
                        cmd[1] = (byte) 0x20; //read block command
                        cmd[2] = (byte) 8;//block number
                    } else {
                        cmd = new byte[11];
                        cmd[0] = (byte) 0x20; //flags
                        cmd[1] = (byte) 0x20; //read block command
                        System.arraycopy(tagId, 0, cmd, 2, 8); //tag ID
                        cmd[10] = (byte) 8;//block number
                    }
                    resp = nfcvTag.transceive(cmd);
                    copyBlockData(resp, temp);
                }
                // temp[2], unsigned, bounds the index i, which starts at 2 and steps by 4; temp[3]
                // is the base length. Both seed the XOR check.
                temp32 = Byte.toUnsignedInt(temp[2]);
                xorLength = temp[2];
                length = Byte.toUnsignedInt(temp[3]);
                xorLength ^= temp[3];
                i = 2;
                loop:
                while (i < temp32) {
                    if (tagId[0] == 0 && tagId[7] == 0) {
                        cmd = new byte[3];
                        cmd[0] = (byte) 0x00; //flags
                        cmd[1] = (byte) 0x20; //read block command
                        // Index i maps to block i/4 + 9: with temp[2] = 10, i = 2 reads block 9
                        // and i = 6 reads block 10, and i = 10 ends the loop.
                        cmd[2] = (byte) ((i / 4) + 8 + 1 & 0xff);//block number
                    } else {
                        cmd = new byte[11];
                        cmd[0] = (byte) 0x20; //flags
                        cmd[1] = (byte) 0x20; //read block command
                        System.arraycopy(tagId, 0, cmd, 2, 8); //tag ID
                        cmd[10] = (byte) ((i / 4) + 8 + 1 & 0xff);//block number
                    }
                    resp = nfcvTag.transceive(cmd);
                    copyBlockData(resp, temp);
                    // Block 9 extends the length: a first byte of 0xFF makes the next two bytes
                    // add bits 8-23, and any other first byte adds bits 8-15. Only when the total
                    // length is 1 does its last byte start the pending field's text. With neither
                    // field pending, the loop stops.
                    if (i == 2) { //Just got the extended header data
                        for (int k = 0; k < 4; k++) {
                            xorLength ^= temp[k];
                        }
                        if (Byte.toUnsignedInt(temp[0]) == 0xFF) {
                            length += (temp[1] << 8) + (temp[2] << 16);
                        } else {
                            length += (temp[0] << 8);
                        }
                        if (length == 1) {
                            if (shortPrimary) {
                                if (temp[3] != (byte) 0x00) {
                                    sb1.append(Character.toChars(temp[3] & 0xff));
                                } else {
                                    shortPrimary = false;
                                }
                            } else if (shortLibCode) {
                                if (temp[3] != (byte) 0x00) {
                                    sb2.append(Character.toChars(temp[3] & 0xff));
                                }
                            } else {
                                break loop; // Done reading extended fields
                            }
                        }
                    } else {
                        // Each later block is XORed byte by byte. Its characters go to the primary
                        // id until a zero ends it, then to the library code until a zero stops the
                        // loop. Bytes after the stop are not XORed.
                        for (int k = 0; k < 4; k++) {
                            xorLength ^= temp[k];
                            if (shortPrimary) {
                                if (temp[k] != (byte) 0x00) {
                                    sb1.append(Character.toChars(temp[k] & 0xff));
                                } else {
                                    shortPrimary = false;
                                }
                            } else if (shortLibCode) {
                                if (temp[k] != (byte) 0x00) {
                                    sb2.append(Character.toChars(temp[k] & 0xff));
                                } else {
                                    break loop;
                                }
                            } else {
                                break loop; // Done reading extended fields
                            }
                        }
                    }
                    i = i + 4;
                }
                Log.d("StaticMethods", "extended crc = " + xorLength);
                // Both fields are overwritten with what the loop collected, and the extended CRC
                // flag records whether the XOR came to zero.
                currentTag.setPrimaryId(sb1.toString());
                currentTag.setLibraryCode(sb2.toString());
                currentTag.setExtendedCrcConfirmed(xorLength == 0);
            }
            nfcvTag.close();
        } catch (TagLostException e) {
            try {
                nfcvTag.close();
            } catch (IOException e1) {// just closing we do not care
            }
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                nfcvTag.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // A failed read is not stamped as read.
            return currentTag;
        }
        Log.d("StaticMethods", "Nfc Read ending with crc confirmation = " + currentTag.isCrcConfirmed());
        // Reached only after a complete read, including one whose CRC still did not match once the
        // retry limit was hit.
        currentTag.setLastRead(System.currentTimeMillis());
        return currentTag;
    }

    /**
     * A missing tag extra yields an empty NfcInfo without any read.
     */
    public static NfcInfo readTagFromIntent(Intent intent, int attemptNumber) throws TagLostException {
        NfcInfo result = new NfcInfo();
        // Get a reference to the Tag from the Intent
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            return readTag(result, tag, attemptNumber);
        }
        Log.w("StaticMethods", "tag was null");
        return new NfcInfo(); // Return empty data
    }

    /**
     * Fills only the system-info fields through readTagInfo; no data blocks are read.
     */
    static void processNfcIntent(NfcInfo currentTag, Intent intent) {

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            readTagInfo(currentTag, tag);
        }
    }

    /**
     * Sends Get System Info (0x2B) and fills the serial hex, the alarm state from the AFI and the
     * memory-size values. An I/O error sets the alarm state to -1; a response with an error flag
     * leaves the tag unchanged.
     */
    static void readTagInfo(NfcInfo currentTag, Tag tag) {
        byte[] tagId = tag.getId();
        byte[] cmd;

        NfcV nfcvTag = NfcV.get(tag);
        try {
            nfcvTag.connect();
            // Same choice as in readTag: unaddressed 3-byte form, or the addressed 10-byte form
            // carrying the 8-byte tag id.
            if (tagId[0] == 0 && tagId[7] == 0) {
                cmd = new byte[3];
                cmd[0] = (byte) 0x00; //flags
                cmd[1] = (byte) 0x2B; //read system info command
                cmd[2] = (byte) 0x0C;
            } else {
                cmd = new byte[10];
                cmd[0] = (byte) 0x20; //flags
                cmd[1] = (byte) 0x2B; //read system info command
                System.arraycopy(tagId, 0, cmd, 2, 8); //tag ID
            }
            byte[] resp = nfcvTag.transceive(cmd);
            if (resp.length > 0 && resp[0] == 0) { //Operation was sucessfull
                int infoFlags;
                // Bytes 2-9 are the 8-byte id, written out from byte 9 down to byte 2: response
                // bytes 01 to 08 give serial "0807060504030201". A response shorter than 10 bytes
                // leaves the flags at 0, so nothing else is parsed.
                if (resp.length >= 10) {
                    infoFlags = resp[1] & 0xff; //The first byte of the answer indicates which fields are being used
                    StringBuilder reverseSerialNbr = new StringBuilder();
                    for (int i = 9; i >= 2; i--) {
                        reverseSerialNbr.append(String.format("%02x", resp[i] & 0xff));
                    }
                    currentTag.setSerialHex(reverseSerialNbr.toString());
                } else {
                    infoFlags = 0;
                }
                // Optional fields follow byte 9 in the order DSFID, AFI, memory size. pos counts
                // the bytes consumed, so each present field finds its byte at resp[10 + pos].
                // Flags are tested from 8 down to 1, and flag 1 has no branch.
                int pos = 0;
                int mask = 8;
                while (mask > 0) {
                    if ((infoFlags & mask) == mask) {
                        if (mask == 8 && resp.length > pos + 10) {  //DSFID (Data Structure Format Identifier), skipped
                            pos++;
                        } else if (mask == 4 && resp.length > pos + 10) { //AFI
                            byte afi = resp[pos + 10]; //Application Family Identifier
                            // Only 0xC2 and 0x07 map to a known state; when the AFI flag is
                            // absent, the alarm state keeps its earlier value.
                            if ((afi & 0xFF) == 0xC2) {
                                currentTag.setAlarmState(0); // CheckedIn
                            } else if ((afi & 0xFF) == 0x07) {
                                currentTag.setAlarmState(1); // CheckedOut
                            } else {
                                currentTag.setAlarmState(-1); // On Exhibition or unknown, treating both as unknown
                            }
                            pos++;
                        } else if (mask == 2 && resp.length > pos + 10) { //VICC memory size
                            // Both bytes are stored minus one: 0x1B gives 28 blocks, and 0x03
                            // gives 4-byte blocks.
                            currentTag.setBlockCount((resp[pos + 10] & 0xff) + 1);
                            pos++;
                            if (resp.length > pos + 10) {
                                currentTag.setBlockSize((resp[pos + 10] & 0xff) + 1);
                                pos++;
                            }
                        }
                    }
                    mask = mask / 2;
                }

            }
            nfcvTag.close();
        } catch (IOException e) {
            currentTag.setAlarmState(-1); // Treating error as unknown
            try {
                nfcvTag.close();
            } catch (IOException e1) {// just closing we do not care
            }
        }
    }


    /**
     * Reads the text message of a message-type tag (version 7)
     * up to the terminating NULL byte.
     */
    private static NfcInfo readMessageBlocks(NfcInfo currentTag, NfcV nfcvTag, byte[] resp) {
        boolean terminated = false;
        byte messageByte;
        int i;
        StringBuilder messageData = new StringBuilder();
        // The block count comes from an earlier readTagInfo call; blocks 1 up to count - 1 are
        // read below.
        int messageBlocksLength = currentTag.getBlockCount();

        // resp is block 0's response: byte 0 is the status and byte 1 the version and usage byte,
        // so the text starts at byte 2.
        for (i = 2; i < resp.length; i++) { //First message byte is located in byte 2 of resp
            if (!terminated && ((messageByte = resp[i]) != 0)) {
                messageData.append(Character.toChars(messageByte & 0xff));
            } else {
                terminated = true;
                break;
            }
        }
        if (terminated) {
            currentTag.setExtendedPrimaryId(messageData.toString());
            return currentTag;
        }
        byte[] tagId = currentTag.getTagId();
        byte[] cmd;
        for (int m = 1; m < messageBlocksLength; m++) {
            try {
                if (tagId[0] == 0 && tagId[7] == 0) {
                    cmd = new byte[3];
                    cmd[0] = (byte) 0x00; //flags
                    cmd[1] = (byte) 0x20; //read block command
                    cmd[2] = (byte) (m & 0xff);//block number
                } else {
                    cmd = new byte[11];
                    cmd[0] = (byte) 0x20; //flags
                    cmd[1] = (byte) 0x20; //read block command
                    System.arraycopy(tagId, 0, cmd, 2, 8); //tag ID
                    cmd[10] = (byte) (m & 0xff);//block number
                }
                resp = nfcvTag.transceive(cmd);
                for (i = 1; i < resp.length; i++) { //Data to be read starts in byte 1
                    if (!terminated && ((messageByte = resp[i]) != 0)) {
                        messageData.append(Character.toChars(messageByte & 0xff));
                    } else {
                        terminated = true;
                        break;
                    }
                }
                if (terminated) {
                    currentTag.setExtendedPrimaryId(messageData.toString());
                    return currentTag;
                }
            } catch (IOException e) {
                Log.d("StaticMessage", "nfcv error: " + e.getMessage());
                break;
            }
        }
        currentTag.setExtendedPrimaryId(messageData.toString());

        return currentTag;
    }

    private static void onCancelClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Copies the response bytes after the status byte into target, up to target's length. A
     * response of one byte or less leaves target untouched, so earlier block data stays.
     */
    private static void copyBlockData(byte[] resp, byte[] target) {
        if (resp.length > 1) {
            System.arraycopy(resp, 1, target, 0, Math.min(resp.length - 1, target.length));
        }
    }

    /**
     * Walks both arrays in step, which assumes each is sorted by name under compareTo. For a name
     * present in both, copies from the new entry whose description contains "- intern" are added
     * to the matching prevData entry in place. Such copies from names missing in prevData are
     * gathered into one extra County, which is appended only if it holds any.
     */
    public static County[] mergeTitleLists(Context context, County[] prevData, County[] newData) {
        int i1 = 0;
        int i2 = 0;
        boolean prevDataDone;
        boolean newDataDone;
        boolean skipRead;
        County info = new County(context.getString(R.string.infoVolum));

        // The loop ends as soon as newData is used up, since remaining prevData entries need no
        // work.
        while (!((i1 == prevData.length) && (i2 == newData.length))) {
            Log.d("StartActivity", "mergeCheckpoint");
            skipRead = false;
            if (i2 == newData.length) {
                break;
            }
            prevDataDone = (prevData.length == i1);
            newDataDone = (newData.length == i2);

            if (!prevDataDone && !newDataDone) {
                int compare = prevData[i1].getName().compareTo(newData[i2].getName());

                // A prevData name that sorts first has no counterpart in newData, so only i1
                // advances. A result above zero, or an exhausted prevData, falls through to the
                // block below.
                if (compare < 0) {
                    i1++;
                    skipRead = true;
                } else if (compare == 0) {
                    for (CopyRecord cps : newData[i2].getLibraries()) {
                        if ((cps.getDescription().contains("- intern"))) {
                            prevData[i1].addCopy(cps);
                        }
                    }
                    i1++;
                    i2++;
                    skipRead = true;
                }
            }
            if (!skipRead) {
                if (!newDataDone) {
                    for (CopyRecord cps : newData[i2].getLibraries()) {
                        if ((cps.getDescription().contains("- intern"))) {
                            info.addCopy(cps);
                            Log.d("StartActivity", cps.getDescription());
                        }
                    }
                    i2++;

                }
            }
        }
        // Example: prev [A, C] and new [B, C]. A < B skips A, then C > B sends B's intern copies
        // to info, then C == C adds C's intern copies to prevData's C. If B had any, the result is
        // [A, C, info].
        if (info.getLibraryCount() != 0) {
            County[] returnData = new County[prevData.length + 1];
            System.arraycopy(prevData, 0, returnData, 0, prevData.length);
            returnData[returnData.length - 1] = info;

            prevData = returnData;
        }
        return prevData;
    }


    public static String getLastPassword() {
		return lastPassword;
	}

	public static String getLastUserName() {
		return lastUserName;
	}

    public static String getStoredLibraryCode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(context.getString(R.string.settings_key_library_code), "");
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The integer product px * 160 is formed before dividing by densityDpi; 30 px at 480 dpi gives
     * 10.0 dp.
     */
    public static float pixelsToDp(int px, Context context) {
        return (float) (px * DisplayMetrics.DENSITY_DEFAULT) / context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Method is used to generate a key which will be compared to
     * the known protectedSecret
     */
    public static byte[] hmacSha256Hex(byte[] value) {
        // Returns the HMAC-SHA256 of value under the fixed key as 64 uppercase hex characters,
        // encoded to bytes, or null if the algorithm or key is rejected. The same input always
        // gives the same bytes, which setKeyVerified and isKeyVerified rely on.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");

            byte[] key = Base64.decode("J65A0R1wl20jFnDVOI8QPxgtewPONYsOttBhxGsoo48=".getBytes(),Base64.DEFAULT);
            SecretKeySpec keySpec = new SecretKeySpec(key, "HmacSHA256"); //This will be a secret key
            mac.init(keySpec);
            byte[] mac_data = mac.doFinal(value);
            StringBuilder hex = new StringBuilder();
            for (byte x : mac_data) hex.append(String.format("%02X", x));
            return(hex.toString().getBytes());
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        }

        return null;
    }

    /**
     * Runs nextCounterValue under the lock; the compareAndSet loop there already makes each update
     * atomic.
     */
    private static int newViewId() {
        synchronized (lockObject) {
            return nextCounterValue();
        }
    }
}
