package kd.bos.schedule.message;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageInfo;

/**
 * Runs the job of one message on a pool thread, and always disposes the message from RunningTasks
 * when the job ends.
 */
public class JobProcessor implements Runnable {
    private static Log log = LogFactory.getLog(JobProcessor.class);

    private final MessageInfo message;
    private final Runnable job;

    public JobProcessor(MessageInfo message, Runnable job) {
        this.message = message;
        this.job = job;
    }

    public MessageInfo getMessage() {
        return message;
    }

    @Override
    public void run() {
        message.setThread(Thread.currentThread());
        try {
            job.run();
        } catch (Exception e) {
            log.error("Schedule*** job failed, messageId={}", message.getId(), e);
        } finally {
            RunningTasks.getInstance(message.getMessageType()).dispose(message);
        }
    }
}
