package app.viewmodel;

import execution.EmptyContext;
import execution.ExecutionContext;

import tasks.DispatcherProvider;
import tasks.Supervisors;

public abstract class CoroutineScopesKt {
    public static final CoroutineScopeHolder createScope() {
        ExecutionContext context;

        try {
            context = DispatcherProvider.main().immediate();
        } catch (IllegalStateException unused) {
            // no main dispatcher available
            context = EmptyContext.INSTANCE;
        }
        // Falls back to an empty context when no main dispatcher is available. A supervisor job is
        // added, giving close() a job to cancel.
        return new CoroutineScopeHolder(context.plus(Supervisors.supervisorJob(null, 1, null)));
    }
}
