package app.contextholder;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextBroadcaster {

    /**
     * A copy-on-write set lets dispatch iterate while listeners are added, and adding the same
     * listener twice keeps one entry.
     */
    private final Set<OnContextAvailableListener> listeners = new CopyOnWriteArraySet<>();

    private volatile Context context;

    /**
     * A listener added after a dispatch is told the current context at once, after it joins the
     * set, so a dispatch running meanwhile cannot miss it.
     */
    public final void addListener(OnContextAvailableListener contextListener) {
        Intrinsics.checkNotNullParameter(contextListener, "listener");
        listeners.add(contextListener);
        Context currentContext = context;
        if (currentContext != null) {
            contextListener.onContextAvailable(currentContext);
        }
    }

    /**
     * Clearing only keeps later listeners from receiving the old context; registered listeners are
     * not told.
     */
    public final void clearContext() {
        context = null;
    }

    public final void dispatchContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        for (OnContextAvailableListener contextListener : listeners) {
            contextListener.onContextAvailable(context);
        }
    }
}
