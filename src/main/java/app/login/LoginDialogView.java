/*
 * Builds a login dialog body with a user field above a password field in a RelativeLayout, then
 * answers questions about what was typed. checkCredentials compares keyed hashes of the trimmed,
 * lowercased inputs with fixed Base64-encoded values. isTesterLogin, getTesterUrl and
 * getTesterCounties handle two tester names by asking the county server for a test list built from
 * the same normalized inputs. The two getters return the raw, untrimmed field text.
 */
package app.login;

import android.content.Context;
import android.net.Uri;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.RelativeLayout;

import elvovio.android.bibliofil.R;
import elvovio.android.bibliofil.libraryActivities.AppHelper;

import java.io.IOException;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

import libraries.CountyLoader;

public class LoginDialogView extends RelativeLayout {
    private EditText userField;
    private EditText passwordField;

    public LoginDialogView(Context c, String user, String pwd) {
        super(c);
        buildLayout(user, pwd);
    }

    private void buildLayout(String user, String pwd) {
        // Set up layout:
        int margin = getResources().getDisplayMetrics().densityDpi*4/DisplayMetrics.DENSITY_DEFAULT;
        AppHelper.assignViewId(this);
        userField = new EditText(getContext());
        userField.setHint(R.string.user_hint);
        userField.setText(user);
        //maybe fix magic number
        userField.setMinimumHeight((int) AppHelper.dpToPixels(48, getContext()));
        // The id must exist before the password field's rules call userField.getId(), or those
        // rules would point at no view.
        AppHelper.assignViewId(userField);
        LayoutParams params
                = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_LEFT);
        params.setMargins(margin, margin, margin, margin);
        userField.setLayoutParams(params);

        passwordField = new EditText(getContext());
        passwordField.setHint(R.string.password_hint);
        //maybe fix magic number
        passwordField.setMinimumHeight((int) AppHelper.dpToPixels(48, getContext()));
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        // A null or empty password leaves the field blank, so its hint shows.
        if(pwd != null && !"".equals(pwd)) {
            passwordField.setText(pwd);
        }
        AppHelper.assignViewId(passwordField);
        params
                = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // ALIGN_LEFT puts the password field on the user field's left edge, which already includes
        // the margin, so its own left margin is 0.
        params.addRule(ALIGN_LEFT, userField.getId());
        params.addRule(BELOW, userField.getId());
        params.setMargins(0, margin, margin, margin);
        passwordField.setLayoutParams(params);

        addView(userField);
        addView(passwordField);
    }

    /**
     * Both inputs are trimmed and lowercased before hashing, so case and surrounding spaces never
     * matter. A null hash from AppHelper.hmacSha256Hex makes the result false.
     */
    public boolean checkCredentials() {
        // Check that user and password are correct:
        byte[] u = AppHelper.hmacSha256Hex(userField.getText().toString().trim().toLowerCase().getBytes());
        byte[] p = AppHelper.hmacSha256Hex(passwordField.getText().toString().trim().toLowerCase().getBytes());


        // Arrays.equals is false on any length difference, so each hash must match its decoded
        // constant byte for byte, and both must match.
        return u != null && p != null
                && Arrays.equals(Base64.decode("N0NBQzJDODRDRjc0MUZBRjY2RkJFM0JCMzhGMENFMjE5NDI5ODYxQTQxQTI0MTFBQzY1MkZFNDZCMzNBNzA2Mg==", 0), u)
                && Arrays.equals(Base64.decode("QzhEODA4MjFBNzVFMEJBODk3NkE0QTZDMzI1MDIwODVBMDA2ODhCREY5RUIzQjUzRUU5MEMzNzc4QUNFNzk5Mw==", 0), p);
    }

    public boolean isTesterLogin() {
        String u = userField.getText().toString().trim().toLowerCase();
        // Trimming and lowercasing let input such as " Tester " match; only these two names count.
        return "tester".equals(u) || "testerint".equals(u);
    }

    public String getPasswordFieldText() {
        return passwordField.getText().toString();
    }


    public model.County[] getTesterCounties() {
        // The URL is built for every login, but only a tester login fetches; other logins, or a
        // fetch that throws, get an empty array.
        String url = getTesterUrl();
        if(isTesterLogin()) {
            CountyLoader countyLoader = new CountyLoader();
            try {
                return countyLoader.loadCounties(url);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
            }
        }
        return new model.County[0];
    }

    public String getTesterUrl() {
        // Uri.encode escapes each value, so "a b&c" becomes "a%20b%26c" and cannot break the
        // query; the password is lowercased here as well.
        String u = Uri.encode(userField.getText().toString().trim().toLowerCase());
        String pwd = Uri.encode(passwordField.getText().toString().trim().toLowerCase());
        return CountyLoader.getServerUrl() + "/cgi-bin/webappwrapper?op=getliblisttest" +
                "&testuser=" + u +
                "&testpwd=" + pwd;
    }

    public String getUserFieldText() {
        return userField.getText().toString();
    }
}
