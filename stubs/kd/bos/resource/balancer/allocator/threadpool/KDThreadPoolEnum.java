package kd.bos.resource.balancer.allocator.threadpool;

import java.util.Locale;

/** Stand-in for the resource balancer's pool names: SCH_ plus each schedule message type. */
public enum KDThreadPoolEnum {
    SCH_JOB, SCH_WORKFLOWJOB, SCH_BROADCASTJOB;

    public String getResourceName() {
        return name().toLowerCase(Locale.ENGLISH).replace('_', '-');
    }
}
