package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for the platform's pool factory: JDK fixed pools whose threads are named after the pool. */
public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger number = new AtomicInteger();
        return Executors.newFixedThreadPool(size, job -> new Thread(job, name + "-" + number.incrementAndGet()))::execute;
    }
}
