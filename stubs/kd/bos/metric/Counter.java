package kd.bos.metric;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the platform's metric counter. */
public class Counter {
    private final AtomicLong count = new AtomicLong();

    public void inc() {
        count.incrementAndGet();
    }

    public void dec() {
        count.decrementAndGet();
    }
}
