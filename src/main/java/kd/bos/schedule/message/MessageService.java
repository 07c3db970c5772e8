package kd.bos.schedule.message;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.zk.ZkConfig;

/**
 * The schedule message service that the platform starts and stops. It dispatches each job message
 * to the thread pool of its type.
 */
public class MessageService extends AbstractService {
    private static Log log = LogFactory.getLog(MessageService.class);

    @Override
    protected ObjectFactory createObjectFactory(String messageMode) {
        return () -> log.info("Schedule*** object factory inited, message mode: {}", messageMode);
    }

    /**
     * Waits while the running set of the message's type is full, then hands the processor to the
     * type's pool.
     */
    public void execute(JobProcessor jobProcessor) throws InterruptedException {
        MessageType messageType = jobProcessor.getMessage().getMessageType();
        ReadyTasks.getInstance(messageType).waitForFreeSlot(RunningTasks.getInstance(messageType),
                ZkConfig.getMaxNumOfWorkThread(messageType));
        getThreadPool(messageType).execute(jobProcessor);
    }
}
