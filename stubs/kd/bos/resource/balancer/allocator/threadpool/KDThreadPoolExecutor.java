package kd.bos.resource.balancer.allocator.threadpool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the resource balancer's executor: a JDK pool that runs jobs in arrival order, with
 * no sharing out between tenants.
 */
public class KDThreadPoolExecutor extends ThreadPoolExecutor {

    public KDThreadPoolExecutor(int corePoolSize, int maximumPoolSize) {
        super(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }
}
