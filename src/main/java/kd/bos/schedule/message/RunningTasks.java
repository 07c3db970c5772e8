/*
 * Tracks, per MessageType, the messages currently handed to workers, keyed by account and message
 * id. This lets running work be listed per account and inspected through HTML-formatted thread
 * dumps. One instance per enum value is created eagerly in a static map and fetched with
 * getInstance. put and dispose are synchronized and keep a process-wide metric counter in step
 * with the number of distinct entries across all types; dispose also calls _notify on the
 * ReadyTasks instance of the same type. Dumps read the task's run time from the database through
 * DbTaskDAO.
 */
package kd.bos.schedule.message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;

public class RunningTasks {
    private static Log log = LogFactory.getLog(RunningTasks.class);
    /**
     * Filled at class load with every MessageType value, so getInstance returns an instance for
     * any non-null type.
     */
    private static final Map<MessageType, RunningTasks> maps = initMaps();
    private static final String                 CACHE_TYPE         = "RunningTasks";
    private static final String BOS_SCHEDULE_MESSAGE = "bos-schedule-message";
    
    /**
     * Keys come from buildCacheKey; for example, account a1 and message m7 give
     * RunningTasks.a1.m7.
     */
    private ConcurrentHashMap<String, MessageInfo> map = new ConcurrentHashMap<String, MessageInfo>();
    /**
     * Static, so it totals entries across every MessageType instance, not just one.
     */
    private static final Counter activeComsumer = MetricSystem.counter("kd.metrics.schedule.consumer.activeThreads");
    
    private final MessageType messageType;
    
    private RunningTasks(MessageType messageType) {
    	this.messageType = messageType;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    private static ConcurrentHashMap<MessageType, RunningTasks> initMaps() {
    	ConcurrentHashMap<MessageType, RunningTasks> map = new ConcurrentHashMap<MessageType, RunningTasks>(8);
		for (MessageType value : MessageType.values()) {
			map.put(value, new RunningTasks(value));
		}
		return map;
    }

	public static RunningTasks getInstance(MessageType messageType) {
		return maps.get(messageType);
	}

	/**
	 * A null message or a null id is ignored but still reports true, so callers always get true.
	 * Re-putting the same account and id overwrites the entry and does not count it again.
	 */
	public synchronized boolean put(MessageInfo messageInfo) {
		if (messageInfo == null || messageInfo.getId() == null)
			return true;

        // The insert and the counter change happen under the instance lock, so a concurrent
        // dispose of the same key cannot decrement before this increment.
        if (map.put(buildCacheKey(messageInfo.getAccountId(), messageInfo.getId()), messageInfo) == null)
            activeComsumer.inc();
        if(log.isDebugEnabled())
            log.debug("Schedule*** runningtasks put,messageInfo:{}", messageInfo);
        return true;
    }

    /**
     * The counter is decremented only when an entry was removed. A missing entry only logs a
     * warning.
     */
    public synchronized void dispose(MessageInfo messageInfo) {
    	if (messageInfo == null || messageInfo.getId() == null)
			return;
    	
		MessageInfo ret = map.remove(buildCacheKey(messageInfo.getAccountId(), messageInfo.getId()));
		if (ret == null) {
			log.warn("Schedule*** runningtasks dispose warn. messageInfo : {}" , messageInfo);
		} else {
			activeComsumer.dec();
		}
		if (log.isDebugEnabled()) {
			log.debug("Schedule*** runningtasks dispose. messageInfo : {}" , messageInfo);
		}
		// Called for every message with a non-null id, even when no entry was removed.
		ReadyTasks.getInstance(getMessageType())._notify();
    }

    public int size() {
        return map.size();
    }

    public MessageInfo[] getMessageInfos() {
        return map.values().toArray(new MessageInfo[0]);
    }
    
    public static String getThreadDump(MessageType messageType, final String accountId, String messageId) {
		RunningTasks instance = getInstance(messageType);
		// Uses the same key format as put, so only a message registered under the same account and
		// id is found.
		MessageInfo messageInfo = instance.map.get(buildCacheKey(accountId, messageId));

        if (messageInfo == null || messageInfo.getThread() == null)
        {
          // Returned both when the message is not registered and when it has no worker thread yet.
          return "";
        }

        return formatThreadDump(messageInfo, 1);
    }

	public static List<String> getAllThreadDump(MessageType messageType) {
		RunningTasks instance = getInstance(messageType);
		List<String> allThreadDump = new ArrayList<String>(instance.map.size());
		// Only messages with a thread advance the index, so numbering has no gaps; the order
		// follows the map's iteration order, which is not fixed.
		int messageTaskIndex = 1;
		for (Map.Entry<String, MessageInfo> entry : instance.map.entrySet()) {
			MessageInfo messageInfo = entry.getValue();
			// A message still queued in the pool has no thread yet, so it has no dump.
			if (messageInfo.getThread() == null)
				continue;
			allThreadDump.add(formatThreadDump(messageInfo, messageTaskIndex++));
		}

		return allThreadDump;
	}
    
    /**
     * 以友好形式格式化<br/>
     * @param messageInfo
     * @param messageTaskIndex
     */
    private static String formatThreadDump(MessageInfo messageInfo, int messageTaskIndex) {
        String taskId = messageInfo.getTaskId();
        String tenantId = messageInfo.getTenantId();
        Thread taskThread = messageInfo.getThread();

        String threadName = taskThread.getName();
        
        DbTaskDAO dbTaskDAO = new DbTaskDAO();
        // Looks up the task in the database on every dump, so listing many dumps means one query
        // per message.
        TaskInfo taskInfo = dbTaskDAO.get(taskId);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long runtime = taskInfo.getRunTime();
        // runtime=0,取当前时间
        if (runtime == 0) {
            runtime = System.currentTimeMillis();
        }

        String startTime = formatter.format(new Date(runtime));

        StringBuilder sb = new StringBuilder(1024);
        // The stack is captured now from the live thread, so it shows where the thread is at the
        // time of the call, not where the task started.
        StackTraceElement[] stack = taskThread.getStackTrace();
        String taskDesc = String.format("<p><strong>%s.The task is {%s}, tenantId is {%s}</strong></p>",
                messageTaskIndex, taskId, tenantId);
        String threadDesc = String.format("<p>and was started at <strong>%s</strong></p>", threadName);
        String startTimeDesc = String.format(ResManager.loadKDString("<p>启动时间：%s</p>", "RunningTasks_0",
                BOS_SCHEDULE_MESSAGE, new Object[0]), startTime);
        String durationDesc = String.format(ResManager.loadKDString("<p>已运行：%s秒</p>", "RunningTasks_1",
                BOS_SCHEDULE_MESSAGE, new Object[0]), ((System.currentTimeMillis() - runtime) / 1000));
        // Positional placeholders let the localized text place the opening and closing HTML
        // fragments around the title.
        String dumpDesc = String.format(ResManager.loadKDString("%1$s堆栈信息%2$s", "RunningTasks_2",
        BOS_SCHEDULE_MESSAGE, new Object[0]),  "<p><span style=\"color:#3399ff;\"><strong>【"
                , "】</strong></span><br/>");
        sb.append(taskDesc).append(threadDesc).append(startTimeDesc).append(durationDesc).append(dumpDesc);
        for (StackTraceElement se : stack) {
        	sb.append("at ").append(se.getClassName()).append('.').append(se.getMethodName()).
        		append('(').append(se.getFileName()).append(':').append(se.getLineNumber()).append(")<br/>");
        }
        sb.append("</p>");
        return sb.toString();
    }

    /**
     * 获取租户的消息实例
     * @param account
     */
    MessageInfo[] getMessageInfos(String account) {
        // account must be non-null because equals is called on it. Each call scans every entry of
        // this type.
        List<MessageInfo> ret = new ArrayList<MessageInfo>(map.size());
        Iterator<MessageInfo> it = map.values().iterator();
        while (it.hasNext())
        {
            MessageInfo messageInfo = it.next();
            if (account.equals(messageInfo.getAccountId())) {
                ret.add(messageInfo);
            }
        }
        return ret.toArray(new MessageInfo[0]);
    }
    
    /**
     * A null account is embedded as the text "null"; put and dispose reject only a null message or
     * id.
     */
    private static String buildCacheKey(String accountId, String messageId) {
    	return new StringBuffer(CACHE_TYPE).append(".")
    			.append(accountId).append(".").append(messageId).toString();
    }
    
}
