/*
 * Builds a closeable coroutine scope on the main thread's immediate dispatcher, or with no
 * dispatcher where getting the main one throws IllegalStateException.
 */
package app.viewmodel;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public abstract class CoroutineScopesKt {
    public static final CoroutineScopeHolder createScope() {
        CoroutineContext context;

        try {
            context = Dispatchers.getMain().getImmediate();
        } catch (IllegalStateException unused) {
            // no main dispatcher available
            context = EmptyCoroutineContext.INSTANCE;
        }
        // The SupervisorJob keeps one failing child from cancelling its siblings, and it is the
        // job that closing the holder cancels.
        return new CoroutineScopeHolder(context.plus(SupervisorKt.SupervisorJob(null)));
    }
}
