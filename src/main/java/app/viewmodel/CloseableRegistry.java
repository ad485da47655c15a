package app.viewmodel;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds closeables by key plus extra ones. After clear, anything put is closed at once instead of
 * stored.
 */
public final class CloseableRegistry {

    private volatile boolean closed;

    private final Object lock = new Object();
    private final Map keyedCloseables = new LinkedHashMap();
    private final Set extraCloseables = new LinkedHashSet();

    /**
     * A failure while closing is rethrown unchecked, which also ends the remaining closes in
     * clear.
     */
    private final void closeSafely(AutoCloseable autoCloseable) {
        if (autoCloseable != null) {
            try {
                autoCloseable.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs only once. The flag is set before taking the lock so a concurrent putCloseable closes
     * its own argument. Keyed entries are closed but stay in the map, so getCloseable still
     * returns them, while extras are emptied.
     */
    public final void clear() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        synchronized (this.lock) {
            Iterator it = this.keyedCloseables.values().iterator();
            while (it.hasNext()) {
                closeSafely((AutoCloseable) it.next());
            }
            Iterator it2 = this.extraCloseables.iterator();
            while (it2.hasNext()) {
                closeSafely((AutoCloseable) it2.next());
            }
            this.extraCloseables.clear();
        }
    }

    public final AutoCloseable getCloseable(String str) {
        AutoCloseable autoCloseable;
        Intrinsics.checkNotNullParameter(str, "key");
        synchronized (this.lock) {
            autoCloseable = (AutoCloseable) this.keyedCloseables.get(str);
        }
        return autoCloseable;
    }

    /**
     * Replacing a key closes the old value. Putting the same instance again under its key closes
     * it while it stays stored.
     */
    public final void putCloseable(String str, AutoCloseable autoCloseable) {
        AutoCloseable autoCloseable2;
        Intrinsics.checkNotNullParameter(str, "key");
        Intrinsics.checkNotNullParameter(autoCloseable, "closeable");
        if (this.closed) {
            closeSafely(autoCloseable);
            return;
        }
        // the replaced closeable, if any, or the new one if clear ran meanwhile, is closed outside
        // the lock
        synchronized (this.lock) {
            autoCloseable2 = this.closed ? autoCloseable : (AutoCloseable) this.keyedCloseables.put(str, autoCloseable);
        }
        closeSafely(autoCloseable2);
    }
}
