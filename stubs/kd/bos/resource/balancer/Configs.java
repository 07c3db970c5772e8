package kd.bos.resource.balancer;

/** Stand-in for the platform's resource balancer switches, read from system properties. */
public class Configs {

    public static boolean isScheduleResourceBalanceEnable() {
        return Boolean.getBoolean("Schedule.ResourceBalance.Enable");
    }

    public static boolean isWorkFlowResourceBalanceEnable() {
        return Boolean.getBoolean("WorkFlow.ResourceBalance.Enable");
    }
}
