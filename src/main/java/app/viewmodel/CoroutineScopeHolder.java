/*
 * Wraps a fixed coroutine context as a scope that is also AutoCloseable, so any holder of
 * closeables can end it; closing cancels the Job in that context and with it the coroutines
 * launched from the scope.
 */
package app.viewmodel;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.JobKt;

public final class CoroutineScopeHolder implements AutoCloseable, CoroutineScope {

    private final CoroutineContext coroutineContext;

    public CoroutineScopeHolder(CoroutineContext coroutineContext) {
        Intrinsics.checkNotNullParameter(coroutineContext, "coroutineContext");
        this.coroutineContext = coroutineContext;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.coroutineContext;
    }

    // cancels the job held by this scope's context
    @Override
    public void close() {
        // A null cause makes the cancellation use a default CancellationException.
        JobKt.cancel(getCoroutineContext(), null);
    }
}
