/*
 * Delays handing each work item to a launcher until its next run time, keeping at most one pending
 * runnable per work id in a map. schedule cancels and replaces any earlier runnable for the same
 * id before posting a new one with the scheduler. cancel removes and cancels it.
 */
package work.delayed;

import androidx.work.RunnableScheduler;
import androidx.work.l_2;

import java.util.HashMap;
import java.util.Map;

import workmodel.WorkItem;

public class DelayedWorkTracker {

    static final String TAG = l_2.f("DelayedWorkTracker");

    final WorkLauncher launcher;
    private final RunnableScheduler scheduler;
    private final Map runnables;

    public DelayedWorkTracker(WorkLauncher launcher, RunnableScheduler scheduler) {
        this.launcher = launcher;
        this.scheduler = scheduler;
        this.runnables = new HashMap();
    }

    public void schedule(final WorkItem workSpec) {
        // Rescheduling the same id drops the older pending run, so the item launches only once.
        Runnable previous = (Runnable) runnables.remove(workSpec.id);
        if (previous != null) {
            scheduler.cancel(previous);
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                l_2.c().a(TAG,
                        String.format("Scheduling work %s", workSpec.id));
                // After running, the runnable stays in the map until a later schedule or cancel
                // removes it.
                launcher.schedule(workSpec);
            }
        };
        runnables.put(workSpec.id, r);
        long now = System.currentTimeMillis();
        // A run time already in the past gives a delay of zero or less.
        long delay = workSpec.nextRunTime() - now;
        scheduler.scheduleWithDelay(delay, r);
    }

    public void cancel(String workSpecId) {
        Runnable previous = (Runnable) runnables.remove(workSpecId);
        if (previous != null) {
            scheduler.cancel(previous);
        }
    }
}
