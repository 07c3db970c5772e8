package kd.bos.metric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the platform's metric registry: one counter a name, kept in memory. */
public class MetricSystem {
    private static final Map<String, Counter> counters = new ConcurrentHashMap<>();

    public static Counter counter(String name) {
        return counters.computeIfAbsent(name, key -> new Counter());
    }
}
