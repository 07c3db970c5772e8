/*
 * Wraps a ThreadPool so that each job submission first registers qualifying messages in
 * RunningTasks, logs the message and reports a submitThreadPool observation, and only then hands
 * the job to the pool. Because registration happens before execute, a registered message may still
 * be queued without a thread.
 */
package kd.bos.schedule.message;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.Configs;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPool;

/**
 * 线程池包装, 统一相关处理
 *
 */
public class SchThreadPoolWrapper {
    private static Log log = LogFactory.getLog(SchThreadPoolWrapper.class);
    private final ThreadPool threadPool;

    SchThreadPoolWrapper(ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    public void execute(final JobProcessor jobProcessor) {
        MessageInfo message = jobProcessor.getMessage();
        // 排除pigeon及工作流资源隔离, 仅登记MQ消息或广播消息
        if (!ZkConfig.isPigeon()
                && (MessageType.WorkFlowJOB != message.getMessageType() || !Configs.isWorkFlowResourceBalanceEnable())
                && (message.getMessageMQId() != null || message.getMessageType() == MessageType.BROADCASTJOB)) {
            // Registers only outside pigeon mode and outside workflow resource balancing, and only
            // messages with an MQ id or of broadcast type; a WorkFlowJOB with balancing on is
            // never registered here.
            RunningTasks.getInstance(message.getMessageType()).put(message);
        }
        if(log.isDebugEnabled())
            log.debug("Schedule***message:{}", message);
        SchObservableCollectData.collectData(message.getTenantId(), message.getAccountId(), "Server","submitThreadPool", message);
        this.threadPool.execute(jobProcessor);
    }
}
