/*
 * Picks the thread-pool name a scheduled task of a given message type runs on: a resource-balancer
 * pool when balancing applies, otherwise a per-type default name.
 */
package kd.bos.schedule;

import java.util.Locale;

import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolEnum;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.zk.ZkConfig;

public class ScheduleConst {

	/**
	 * 返回调度任务使用的线程池 只有当前启用了资源管理服务，且为pigeon模式时 才使用线程池运行调度任务
	 */
	public static String getThreadPoolName(MessageType messageType) {
		if (ZkConfig.isPigeon() && Configs.isScheduleResourceBalanceEnable()) {
			// The constant name is "SCH_" plus the type name upper-cased under Locale.ENGLISH, so
			// WorkFlowJOB gives SCH_WORKFLOWJOB; if no such constant exists, valueOf throws.
			KDThreadPoolEnum kdThreadPoolEnum = KDThreadPoolEnum
					.valueOf("SCH_" + messageType.name().toUpperCase(Locale.ENGLISH));
			return kdThreadPoolEnum.getResourceName();
		}
		if ((MessageType.WorkFlowJOB==messageType)&&Configs.isWorkFlowResourceBalanceEnable()) {
			//当前为工作流任务，并且启用了工作流资源管理
			KDThreadPoolEnum kdThreadPoolEnum = KDThreadPoolEnum
					.valueOf("SCH_" + messageType.name().toUpperCase(Locale.ENGLISH));
			return kdThreadPoolEnum.getResourceName();
		}
		return "BOSSchedule-scheduleTask-" + messageType.name();
	}

}
