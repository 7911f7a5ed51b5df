package app.context;

import android.content.Context;

/**
 * Told by ContextRegistry when its context is available.
 */
public interface ContextListener {
    void onContextAvailable(Context context);
}
