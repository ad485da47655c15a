package app.viewmodel;

import checks.NullChecks;

import execution.ExecutionContext;

import tasks.Jobs;
import tasks.TaskScope;

/**
 * A scope whose context is fixed at construction. Being AutoCloseable, it can be handed to
 * CloseableRegistry, which closes it and so cancels its job.
 */
public final class CoroutineScopeHolder implements AutoCloseable, TaskScope {

    private final ExecutionContext coroutineContext;

    public CoroutineScopeHolder(ExecutionContext coroutineContext) {
        NullChecks.requireParam(coroutineContext, "coroutineContext");
        this.coroutineContext = coroutineContext;
    }

    @Override
    public ExecutionContext getContext() {
        return this.coroutineContext;
    }

    // cancels the job held by this scope's context
    @Override
    public void close() {
        Jobs.cancel(getContext(), null, 1, null);
    }
}
