package app.context;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextRegistry
{
    /**
     * Volatile so a context set on one thread is seen by addListener on another.
     */
    private volatile Context context;

    /**
     * A copy-on-write set lets setContext iterate while listeners are added, and the same listener
     * twice is kept once.
     */
    private final Set<ContextListener> listeners =
            new CopyOnWriteArraySet<>();

    public final void addListener(@NonNull ContextListener listener)
    {
        // The listener is added first, so a setContext on another thread cannot pass it by; a
        // listener added after the context is known is notified at once
        this.listeners.add(listener);

        Context localContext = this.context;
        if (localContext != null)
        {
            listener.onContextAvailable(localContext);
        }
    }

    public final void clearContext()
    {
        // Listeners are not told the context is gone; later listeners wait for the next
        // setContext.
        this.context = null;
    }

    public final void setContext(@NonNull Context context)
    {
        this.context = context;

        for (ContextListener listener : this.listeners)
        {
            listener.onContextAvailable(context);
        }
    }
}
