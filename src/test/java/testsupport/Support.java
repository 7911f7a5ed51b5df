/*
 * Helpers the tests call between steps. waitFor and idle run the Robolectric main looper, find and
 * first walk the view tree depth-first, menu and select build and fire the options menu without an
 * action bar, and login, title and message read the newest AlertDialog that ShadowAlertDialog has
 * recorded. Because only the newest dialog can be reached, login must be called while the login
 * dialog is the most recent one.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waiting for background work, finding views and driving menus the way the screen is used. */
public final class Support {

    private Support() {
    }

    /** Runs the main looper until the condition holds; background threads do their part meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        // The condition gets 15 seconds (15000 ms) from the first call.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs every task already posted to the main looper before checking the condition, so
            // results that background threads posted are applied first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                // The short sleep gives background threads time to finish and post before the next
                // round.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns matches in depth-first pre-order with the root included, which fixes the indices the
     * tests use, such as spinner 0 for the county.
     */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    public static <T extends View> T first(Activity activity, Class<T> type) {
        // Throws IndexOutOfBoundsException when no view of the type is present.
        return find(activity.getWindow().getDecorView(), type).get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The options menu as the activity builds and prepares it. */
    public static Menu menu(Activity activity) {
        // The PopupMenu serves only to supply an empty Menu; preparing it after creating it
        // applies the activity's title and visibility changes, such as "Logg ut" or the hidden
        // emergency item.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    public static void select(Activity activity, int itemId) {
        // Builds a new menu on each call, so the item reflects the activity's current state; an
        // unknown id gives a null item.
        activity.onOptionsItemSelected(menu(activity).findItem(itemId));
    }

    public static AlertDialog latestDialog() {
        // Null until some AlertDialog has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the login dialog on screen and presses its positive button. */
    public static void login(String user, String password) {
        AlertDialog dialog = latestDialog();
        // The dialog must hold the user field and then the password field, in view order.
        List<EditText> fields = find(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the looper once so the handling the click posted takes place before the test goes
        // on.
        waitFor(() -> true);
    }

    /** The activity's WebView, as recorded by RecordingWebView. */
    public static RecordingWebView web(Activity activity) {
        // Shadow.extract returns a RecordingWebView only where that class is the configured shadow
        // for WebView.
        return Shadow.extract(first(activity, WebView.class));
    }

    /** Calls a page bridge's method as the page's JavaScript does. */
    public static void call(Object bridge, String name, Class<?>[] types, Object... args) throws Exception {
        // getMethod finds public methods only, inherited ones included; setAccessible then allows
        // the call even when the bridge's class is not public.
        Method method = bridge.getClass().getMethod(name, types);
        method.setAccessible(true);
        method.invoke(bridge, args);
    }

    public static String title(AlertDialog dialog) {
        // String.valueOf turns a missing title into "null", so comparisons never throw.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    public static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
