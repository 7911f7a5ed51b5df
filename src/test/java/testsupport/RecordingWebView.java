package testsupport;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebView shadow that keeps every script the app evaluates, so a test can answer as the page,
 * and whether debugging was turned on.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    public final Map<String, ValueCallback<String>> scripts = new LinkedHashMap<>();
    public final List<String> loaded = new ArrayList<>();
    public static boolean debuggingEnabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debuggingEnabled = enabled;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.put(script, callback);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }

    /** Answers the first script that contains the given text, as the page would. */
    public void answer(String scriptPart, String value) {
        for (Map.Entry<String, ValueCallback<String>> entry : scripts.entrySet()) {
            if (entry.getKey().contains(scriptPart) && entry.getValue() != null) {
                entry.getValue().onReceiveValue(value);
                return;
            }
        }
        throw new AssertionError("no script with " + scriptPart);
    }

    public boolean evaluated(String scriptPart) {
        for (String script : scripts.keySet()) {
            if (script.contains(scriptPart)) {
                return true;
            }
        }
        return false;
    }
}
