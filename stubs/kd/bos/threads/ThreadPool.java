package kd.bos.threads;

/** Stand-in for the platform's thread pool. */
public interface ThreadPool {
    void execute(Runnable command);
}
