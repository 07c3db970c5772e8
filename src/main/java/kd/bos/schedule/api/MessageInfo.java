/*
 * Carries the ids, account, tenant, task and type of one schedule message, which are fixed at
 * construction, plus the one mutable field: the thread that runs the message.
 */
package kd.bos.schedule.api;

/**
 * One schedule message. The thread is the one that runs it, recorded by the processor.
 */
public class MessageInfo {
    private final String id;
    private final String accountId;
    private final String tenantId;
    private final String taskId;
    private final MessageType messageType;
    /**
     * May be null; the tests dispatch messages with no MQ id.
     */
    private final String messageMQId;
    /**
     * Volatile, so a thread other than the runner sees the value without a lock; null until
     * setThread is called.
     */
    private volatile Thread thread;

    public MessageInfo(String id, String accountId, String tenantId, String taskId, MessageType messageType,
            String messageMQId) {
        this.id = id;
        this.accountId = accountId;
        this.tenantId = tenantId;
        this.taskId = taskId;
        this.messageType = messageType;
        this.messageMQId = messageMQId;
    }

    public String getId() {
        return id;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTaskId() {
        return taskId;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getMessageMQId() {
        return messageMQId;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }
}
