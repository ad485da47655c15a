package app.contextholder;

import android.content.Context;

/**
 * Told by ContextBroadcaster whenever a context is dispatched.
 */
public interface ContextListener {
    void onContextReady(Context context);
}
