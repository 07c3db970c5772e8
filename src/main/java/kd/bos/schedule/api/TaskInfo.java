package kd.bos.schedule.api;

public class TaskInfo {
    private final long runTime;

    public TaskInfo(long runTime) {
        this.runTime = runTime;
    }

    /**
     * Start time in epoch milliseconds, 0 when the task has not run yet.
     */
    public long getRunTime() {
        return runTime;
    }
}
