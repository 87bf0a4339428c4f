/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.scheduler;

public class BukkitTask {
    private final int taskId;
    final Runnable runnable;
    final long period;
    long nextRun;
    boolean cancelled;

    BukkitTask(int taskId, Runnable runnable, long nextRun, long period) {
        this.taskId = taskId;
        this.runnable = runnable;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public void cancel() {
        cancelled = true;
    }
}
