/*
 * Reads schedule settings from JVM system properties on each call, with no caching, so a property
 * changed at runtime takes effect on the next read. Most getters fall back to a built-in default.
 */
package kd.bos.schedule.zk;

import java.net.InetAddress;
import java.net.UnknownHostException;

import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.message.AbstractService.RunMode;

/**
 * Schedule settings, read from system properties.
 */
public class ZkConfig {
    public static final String SCHEDULE_ZOOKEEPER_URL_KEY = "Schedule.ZooKeeper.Url";

    public static String getMessageMode() {
        return System.getProperty(AbstractService.SCHEDULE_MESSAGE_MODE_KEY, "ZooKeeper");
    }

    public static RunMode getRunMode() {
        // Defaults to Product. A value that names no RunMode constant makes valueOf throw
        // IllegalArgumentException.
        return RunMode.valueOf(System.getProperty(AbstractService.SCHEDULE_ENV_KEY, RunMode.Product.name()));
    }

    public static String getExecutorServerName() {
        // No default; null when the property is unset.
        return System.getProperty(AbstractService.SCHEDULE_EXECUTOR_SERVER_NAME_KEY);
    }

    public static String getScheduleRootPath() {
        return System.getProperty("Schedule.Root.Path", "/schedule");
    }

    public static String getMasterServerPath() {
        // With no root property set, this is "/schedule/master".
        return getScheduleRootPath() + "/master";
    }

    public static boolean isPigeon() {
        // True only when the property equals "true", ignoring case; an absent property gives
        // false.
        return Boolean.getBoolean("Schedule.Pigeon");
    }

    public static int getMaxNumOfWorkThread(MessageType messageType) {
        // Uses one key per type, e.g. Schedule.MaxNumOfWorkThread.JOB. A missing or non-integer
        // value gives 5.
        return Integer.getInteger("Schedule.MaxNumOfWorkThread." + messageType.name(), 5);
    }

    public static String getZkUrl() {
        return System.getProperty(SCHEDULE_ZOOKEEPER_URL_KEY, "localhost:2181");
    }

    public static String getHostIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("Schedule*** cannot resolve the local host", e);
        }
    }
}
