package kd.bos.resource.balancer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;

/** Stand-in for the resource balancer's pool registry: one executor a name. */
public class KDThreadPoolFactory {
    private static final Map<String, KDThreadPoolExecutor> executors = new ConcurrentHashMap<>();

    public static KDThreadPoolExecutor getOrCreate(String name, int corePoolSize, int maximumPoolSize) {
        return executors.computeIfAbsent(name, key -> new KDThreadPoolExecutor(corePoolSize, maximumPoolSize));
    }
}
