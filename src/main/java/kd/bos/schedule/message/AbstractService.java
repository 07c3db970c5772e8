/*
 * Base for schedule-message services. start() opens the ZooKeeper-backed key-value store, records
 * development mode and the host IP, and ensures the schedule root and master-server nodes exist.
 * It then builds and initialises an ObjectFactory for the configured message mode through the
 * subclass hook, and only after that marks the service started; stop() just clears that flag. A
 * static map shared by all instances holds one lazily created thread pool per MessageType, wrapped
 * in SchThreadPoolWrapper, so each message type is consumed in isolation. getRunServerName derives
 * the executor name from system properties and falls back to configuration.
 */
package kd.bos.schedule.message;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.KDThreadPoolFactory;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;
import kd.bos.schedule.ScheduleConst;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public abstract class AbstractService implements Service {
    private static Log log = LogFactory.getLog("kd.bos.schedule.message.AbstractService");
    
    public static final int                 DEFAULT_SESSION_TIMEOUT = 5000;
    
	/**
	 * Null until start() assigns it; subclasses read it through getObjectFactory.
	 */
	protected ObjectFactory objectFactory = null;
	/**
	 * Not volatile; true from the end of a successful start() until stop() is called.
	 */
	protected boolean isStart = false;
	protected ActiveKeyValueStore zkStore = null;
	
    public static final String SCHEDULE_ENV_KEY = "Schedule.Env";
    public static final String SCHEDULE_MESSAGE_MODE_KEY = "Schedule.Message.Mode";
    public static final String SCHEDULE_EXECUTOR_SERVER_NAME_KEY = "Schedule.Executor.Server.Name";
	
	public enum RunMode {
	    Dev,Product
	}
	
    /**
     * Stays Product unless start() sees ZkConfig report Dev; ipAddress is filled in only in that
     * case and otherwise remains null.
     */
    private RunMode runMode = RunMode.Product;
    private String ipAddress = null;
	
	public AbstractService() {
	}
	
	public RunMode getRunMode() {
        return runMode;
    }

    public String getIpAddress() {
        return ipAddress;
    }
    
    public void start() {
	    zkStore = ActiveKeyValueStore.create();
        String scheduleRootPath = ZkConfig.getScheduleRootPath();
        // The run mode is copied from ZkConfig before any node is created, so getRunMode and
        // getIpAddress are valid once start() has run past this point.
        if(RunMode.Dev == ZkConfig.getRunMode()) {
            this.ipAddress = getHostIpAddress();
            this.runMode = RunMode.Dev;
        }
        zkStore.ensureExisted(ZkConfig.getScheduleRootPath(), String.valueOf(System.currentTimeMillis()));
        zkStore.ensureExisted(ZkConfig.getMasterServerPath(), String.valueOf(System.currentTimeMillis()));

        // Only ZooKeeper and MQ are accepted, compared case-insensitively, and both pass the
        // configured string unchanged to createObjectFactory. Any other value throws KDException
        // before init, which leaves isStart false.
        if ("ZooKeeper".equalsIgnoreCase(ZkConfig.getMessageMode())) {
            objectFactory = createObjectFactory(ZkConfig.getMessageMode());
        } else if ("MQ".equalsIgnoreCase(ZkConfig.getMessageMode())) {
            objectFactory = createObjectFactory(ZkConfig.getMessageMode());
        } else {
            ErrorCode ec = new ErrorCode("NOT_SUPPORT_MESSAGE_MODE", ResManager.loadKDString("不支持的消息模式", "AbstractService_0", "bos-schedule-message", new Object[0]));
            throw new KDException(ec, new Object[0]);
        }
        // Runs only after one of the two accepted branches has assigned a factory.
        objectFactory.init();
        zkStore.ensureExisted(scheduleRootPath, String.valueOf(System.currentTimeMillis()));
        isStart = true;
    }
	
    /**
     * 获取运行中的服务器名, 该名称用于执行定时任务的消费者
     */
    public static String getRunServerName() {
        String serverName = null;
        String hostName = System.getProperty("HOSTNAME");
        String host = System.getProperty("HOST");
        String dubbo_port = System.getProperty("DUBBO_PORT");
        if (dubbo_port != null) {
            serverName = host + "_" + dubbo_port;//有端口时使用 host_端口
        } else {
            serverName = hostName;//否则使用主机名
        }
        // The configuration fallback applies only when DUBBO_PORT is absent and HOSTNAME is unset.
        // For example, HOST=h1 with DUBBO_PORT=20880 gives h1_20880 without consulting ZkConfig.
        if (serverName == null) {
            serverName = ZkConfig.getExecutorServerName();
        }
        return serverName;
    }

    public static String getHostIpAddress()
    {
      return ZkConfig.getHostIpAddress();
    }
	
	/**
	 * Receives the message mode exactly as configured, not normalised, so an implementation may
	 * see "mq" as well as "MQ".
	 */
	protected abstract ObjectFactory createObjectFactory(String messageMode);
	
	public ObjectFactory getObjectFactory() {
		return objectFactory;
	}
	
	public void stop() {
		isStart = false;
	}
	
	public boolean isStarted() {
		return isStart;
	}

	/**
	 * 按MessageType区分线程池, 实现消费隔离.
	 */
	private static ConcurrentHashMap<MessageType, SchThreadPoolWrapper> threadPools = new ConcurrentHashMap<MessageType, SchThreadPoolWrapper>(8);
	/**
	 * Double-checked lookup: the lock-free get serves existing pools, and the second get under the
	 * lock ensures a message type gets only one pool even when threads race on first use.
	 */
	protected SchThreadPoolWrapper getThreadPool(MessageType messageType) {
		SchThreadPoolWrapper threadPool = threadPools.get(messageType);
        if (threadPool == null) {
            synchronized (threadPools) {
                threadPool = threadPools.get(messageType);
                if (threadPool == null) {
                    // The same size is used as both core and maximum, so each pool has a fixed
                    // number of threads.
                    int threadSize = ZkConfig.getMaxNumOfWorkThread(messageType);//线程个数
                    String poolName = ScheduleConst.getThreadPoolName(messageType);//线程池名称     
                    ThreadPool executor;
				    // A tenant-fair executor is used for every type when pigeon mode and schedule
				    // balancing are on, or for WorkFlowJOB alone when workflow balancing is on.
				    // Every other case gets a fixed pool.
				    if (ZkConfig.isPigeon() && Configs.isScheduleResourceBalanceEnable()) {
                        executor = new TenantFairPoolExecutor(poolName, threadSize, threadSize);
                    } else if (MessageType.WorkFlowJOB == messageType && Configs.isWorkFlowResourceBalanceEnable()) {
                        executor = new TenantFairPoolExecutor(poolName, threadSize, threadSize);
                    } else {
                        executor = ThreadPools.newFixedThreadPool(poolName, threadSize);
                    }
                    threadPool = new SchThreadPoolWrapper(executor);
                    threadPools.put(messageType, threadPool);
                    log.info("Schedule***后台事务执行线程数:" + threadSize);
                }
            }
        }

        return threadPool;
    }
	
	void setPoolSize(MessageType messageType, int poolSize) {
	}

	/**
	 * 租户公平线程池, 基于KDThreadPoolExecutor
	 */
	static class TenantFairPoolExecutor implements ThreadPool {

        private final KDThreadPoolExecutor executor;

        public TenantFairPoolExecutor(final String poolName, final int corePoolSize,
                final int maximumPoolSize) {
            // The executor is obtained from KDThreadPoolFactory by pool name rather than
            // constructed here.
            this.executor = KDThreadPoolFactory.getOrCreate(poolName, corePoolSize, maximumPoolSize);
        }

        @Override
        public void execute(Runnable command) {
            this.executor.execute(command);
        }

        /**
         * The RequestContext argument is not passed on; this behaves exactly like
         * execute(command).
         */
        public void execute(Runnable command, RequestContext rc) {
            execute(command);
        }

        public <T> Future<T> submit(Callable<T> task) {
            return this.executor.submit(task);
        }

        /**
         * As with execute, the context is ignored and the task goes straight to the underlying
         * executor.
         */
        public <T> Future<T> submit(Callable<T> task, RequestContext rc) {
            return this.executor.submit(task);
        }

        /**
         * Shuts down the underlying executor obtained from the factory.
         */
        public void close() {
            this.executor.shutdown();
        }

        public void executeIncludeRequestContext(Runnable command) {
            this.executor.execute(command);
        }

        public void executeIncludeRequestContext(Runnable command, RequestContext rc) {
            this.executor.execute(command);
        }
    }
}
