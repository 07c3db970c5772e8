/*
 * Runs MessageService against an in-process ZooKeeper server on a free port. It checks start and
 * stop, message-mode checks, server-name rules, dispatch into per-type pools, the running-task
 * list, the wait when a type's running set is full, thread dumps, and the settings that choose a
 * pool. The server starts once for the class, and its address goes into the ZooKeeper URL
 * property. After each test every key in SETTINGS is cleared and the URL is restored, because
 * ZkConfig reads properties on every call. Jobs block on latches so a test can inspect the service
 * while they run.
 */
package kd.bos.schedule.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolEnum;
import kd.bos.schedule.ScheduleConst;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.zk.ZkConfig;

class MessageServiceTest {
    /**
     * Every system property a test may set. clearSettings removes them all so one test's settings
     * cannot change the next.
     */
    private static final String[] SETTINGS = {"Schedule.Message.Mode", "Schedule.Env", "Schedule.Pigeon",
            "Schedule.ResourceBalance.Enable", "WorkFlow.ResourceBalance.Enable", "Schedule.Executor.Server.Name",
            "HOSTNAME", "HOST", "DUBBO_PORT", "Schedule.MaxNumOfWorkThread.BROADCASTJOB"};
    private static ZooKeeperServer zooKeeper;
    private static ServerCnxnFactory connections;
    private static String zooKeeperUrl;

    @BeforeAll
    static void startZooKeeper(@TempDir File dir) throws Exception {
        // Tick time of 2000 ms; the snapshot and log directories are both the JUnit temporary
        // directory.
        zooKeeper = new ZooKeeperServer(dir, dir, 2000);
        // Port 0 lets the OS choose a free port, with at most 50 client connections. The real port
        // is read back next to build the URL.
        connections = ServerCnxnFactory.createFactory(new InetSocketAddress("localhost", 0), 50);
        connections.startup(zooKeeper);
        zooKeeperUrl = "localhost:" + connections.getLocalPort();
        System.setProperty(ZkConfig.SCHEDULE_ZOOKEEPER_URL_KEY, zooKeeperUrl);
    }

    @AfterAll
    static void stopZooKeeper() {
        connections.shutdown();
        zooKeeper.shutdown();
    }

    @AfterEach
    void clearSettings() {
        for (String key : SETTINGS) {
            System.clearProperty(key);
        }
        // Restored because startFailsWhenNoZooKeeperAnswers points the URL at a closed port.
        System.setProperty(ZkConfig.SCHEDULE_ZOOKEEPER_URL_KEY, zooKeeperUrl);
    }

    private static MessageService started() {
        MessageService service = new MessageService();
        service.start();
        return service;
    }

    /**
     * Fails the test if the latch does not reach zero within 10 seconds. An interrupt is rethrown
     * unchecked so Runnable lambdas can call this.
     */
    private static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Polls up to 100 times, 50 ms apart, so about 5 seconds. It then checks the condition once
     * more so that a timeout fails the test.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void startMakesPathsAndStopEnds() {
        MessageService service = started();
        assertTrue(service.isStarted());
        // With no root property set, start creates the default "/schedule" and "/schedule/master"
        // nodes.
        assertNotNull(zooKeeper.getZKDatabase().getNode("/schedule"));
        assertNotNull(zooKeeper.getZKDatabase().getNode("/schedule/master"));
        assertNotNull(service.getObjectFactory());
        service.stop();
        assertFalse(service.isStarted());
    }

    @Test
    void startRejectsUnknownModeAndRecordsDevAddress() throws Exception {
        // "kafka" is not an accepted mode: start throws NOT_SUPPORT_MESSAGE_MODE and the service
        // stays stopped.
        System.setProperty("Schedule.Message.Mode", "kafka");
        MessageService rejected = new MessageService();
        KDException e = assertThrows(KDException.class, rejected::start);
        assertEquals("NOT_SUPPORT_MESSAGE_MODE", e.getErrorCode().getCode());
        assertFalse(rejected.isStarted());

        // "mq" is accepted. With Schedule.Env set to Dev, the run mode is Dev and the recorded IP
        // is the local host address.
        System.setProperty("Schedule.Message.Mode", "mq");
        System.setProperty("Schedule.Env", "Dev");
        MessageService service = started();
        assertEquals(AbstractService.RunMode.Dev, service.getRunMode());
        assertEquals(InetAddress.getLocalHost().getHostAddress(), service.getIpAddress());
    }

    @Test
    void startFailsWhenNoZooKeeperAnswers() throws Exception {
        // Binds a free port and closes it at the end of the try, so the URL points at a port
        // nothing listens on.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty(ZkConfig.SCHEDULE_ZOOKEEPER_URL_KEY, "localhost:" + free.getLocalPort());
        }
        // The expected message is the one ActiveKeyValueStore.create throws when the connect wait
        // times out.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new MessageService().start());
        assertTrue(e.getMessage().contains("no ZooKeeper server answered"));
    }

    @Test
    void runServerNameRules() throws Exception {
        // Each setting is added on top of the previous one. The asserts therefore show the order:
        // HOST with DUBBO_PORT (joined as host_port) beats HOSTNAME, which beats
        // Schedule.Executor.Server.Name.
        System.setProperty("Schedule.Executor.Server.Name", "executor-1");
        assertEquals("executor-1", AbstractService.getRunServerName());
        System.setProperty("HOSTNAME", "host-a");
        assertEquals("host-a", AbstractService.getRunServerName());
        System.setProperty("HOST", "node-1");
        System.setProperty("DUBBO_PORT", "20880");
        assertEquals("node-1_20880", AbstractService.getRunServerName());
        assertEquals(InetAddress.getLocalHost().getHostAddress(), AbstractService.getHostIpAddress());
    }

    @Test
    void dispatchedMqMessageIsListedWhileItRuns() throws Exception {
        MessageService service = started();
        // Counted down once per job, so await returns only when both jobs are running.
        CountDownLatch running = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        // The job throws after release, to check that a failing job still leaves the running set.
        Runnable failingJob = () -> {
            running.countDown();
            await(release);
            throw new IllegalStateException("job failed");
        };
        MessageInfo mq = new MessageInfo("m1", "acct", "tenant", "task-m1", MessageType.JOB, "mq-1");
        service.execute(new JobProcessor(mq, failingJob));
        service.execute(new JobProcessor(new MessageInfo("m2", "acct", "tenant", "task-m2", MessageType.JOB, null), failingJob));
        await(running);

        RunningTasks runningTasks = RunningTasks.getInstance(MessageType.JOB);
        // Only mq, which has an MQ id, is listed; m2, with a null MQ id, is not.
        assertArrayEquals(new MessageInfo[]{mq}, runningTasks.getMessageInfos());
        // The thread name shows the job ran in the JOB pool.
        assertTrue(mq.getThread().getName().startsWith("BOSSchedule-scheduleTask-JOB"));
        release.countDown();
        // After release both jobs throw, and the running size is expected to drop to 0.
        waitUntil(() -> runningTasks.size() == 0);
    }

    @Test
    void dispatchWaitsWhileTheRunningSetIsFull() throws Exception {
        // Limits BROADCASTJOB to one running message, so the second execute has to wait.
        System.setProperty("Schedule.MaxNumOfWorkThread.BROADCASTJOB", "1");
        MessageService service = started();
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch secondRan = new CountDownLatch(1);
        service.execute(new JobProcessor(new MessageInfo("b1", "acct", "tenant", "task-b1", MessageType.BROADCASTJOB, null),
                () -> await(release)));
        Thread dispatcher = new Thread(() -> {
            try {
                service.execute(new JobProcessor(new MessageInfo("b2", "acct", "tenant", "task-b2",
                        MessageType.BROADCASTJOB, null), secondRan::countDown));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        dispatcher.start();
        // The dispatcher is blocked inside execute, and secondRan still at 1 shows that b2 has not
        // run.
        waitUntil(() -> dispatcher.getState() == Thread.State.WAITING);
        assertEquals(1, secondRan.getCount());

        // Ending b1 disposes it, which frees the slot and wakes the dispatcher, and the dispatcher
        // then runs b2.
        release.countDown();
        await(secondRan);
        dispatcher.join(5000);
        assertFalse(dispatcher.isAlive());
    }

    @Test
    void threadDumpShowsTheRunningTask() throws Exception {
        // The stored run time is 65 seconds in the past. The dump shows it as yyyy-MM-dd HH:mm:ss
        // in the default time zone.
        long startedAt = System.currentTimeMillis() - 65_000;
        DB.update(DBRoute.of("sys"), "insert into t_sch_task (fid, fruntime) values (?, ?)", "task-d1", startedAt);
        MessageService service = started();
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        service.execute(new JobProcessor(new MessageInfo("d1", "acct-d", "tenant-d", "task-d1", MessageType.WorkFlowJOB,
                "mq-d1"), () -> {
                    running.countDown();
                    await(release);
                }));
        try {
            await(running);
            // Looked up by type, account and message id. The dump names the task and tenant, the
            // run time from t_sch_task, and the blocked thread's stack.
            String dump = RunningTasks.getThreadDump(MessageType.WorkFlowJOB, "acct-d", "d1");
            assertTrue(dump.contains("The task is {task-d1}, tenantId is {tenant-d}"));
            assertTrue(dump.contains(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(startedAt))));
            assertTrue(dump.contains("at java.util.concurrent.CountDownLatch.await"));
            assertEquals(1, RunningTasks.getAllThreadDump(MessageType.WorkFlowJOB).size());
            MessageInfo queued = new MessageInfo("d2", "acct-d", "tenant-d", "task-d1", MessageType.WorkFlowJOB, "mq-d2");
            // The wrapper's executor discards the job, so queued never runs, has no thread, and
            // the dump count stays 1.
            new SchThreadPoolWrapper(queuedJob -> { }).execute(new JobProcessor(queued, () -> { }));
            assertEquals(1, RunningTasks.getAllThreadDump(MessageType.WorkFlowJOB).size());
            // Disposed here by hand, because JobProcessor.run, which disposes in its finally,
            // never runs for queued.
            RunningTasks.getInstance(MessageType.WorkFlowJOB).dispose(queued);
            // An unknown message id gives an empty string, not null.
            assertEquals("", RunningTasks.getThreadDump(MessageType.WorkFlowJOB, "acct-d", "unknown"));
        } finally {
            // Released in finally, so the pool thread is not left blocked when an assert fails.
            release.countDown();
        }
    }

    @Test
    void balancingSettingsChoosePoolAndRegistration() {
        // With no balancing property set, WorkFlowJOB uses the plain pool name.
        assertEquals("BOSSchedule-scheduleTask-WorkFlowJOB", ScheduleConst.getThreadPoolName(MessageType.WorkFlowJOB));
        // WorkFlow.ResourceBalance.Enable switches WorkFlowJOB to the balanced pool resource.
        System.setProperty("WorkFlow.ResourceBalance.Enable", "true");
        assertEquals(KDThreadPoolEnum.SCH_WORKFLOWJOB.getResourceName(), ScheduleConst.getThreadPoolName(MessageType.WorkFlowJOB));
        // With Schedule.Pigeon set but schedule balancing off, JOB keeps the plain pool name.
        System.setProperty("Schedule.Pigeon", "true");
        assertEquals("BOSSchedule-scheduleTask-JOB", ScheduleConst.getThreadPoolName(MessageType.JOB));
        // With Schedule.ResourceBalance.Enable also set, JOB gets the balanced resource even
        // though Pigeon is still true.
        System.setProperty("Schedule.ResourceBalance.Enable", "true");
        assertEquals(KDThreadPoolEnum.SCH_JOB.getResourceName(), ScheduleConst.getThreadPoolName(MessageType.JOB));

        List<Runnable> submitted = new ArrayList<>();
        // The wrapper forwards each job to submitted::add, which records it without running it.
        SchThreadPoolWrapper pool = new SchThreadPoolWrapper(submitted::add);
        // pigeon is submitted while Schedule.Pigeon is true; balanced is submitted after Pigeon is
        // cleared, while WorkFlow balancing is still on.
        MessageInfo pigeon = new MessageInfo("p1", "acct", "tenant", "task-p1", MessageType.JOB, "mq-p1");
        pool.execute(new JobProcessor(pigeon, () -> { }));
        System.clearProperty("Schedule.Pigeon");
        MessageInfo balanced = new MessageInfo("w1", "acct", "tenant", "task-w1", MessageType.WorkFlowJOB, "mq-w1");
        pool.execute(new JobProcessor(balanced, () -> { }));
        // Both jobs reach the executor, yet neither is added to its type's running set.
        assertEquals(2, submitted.size());
        assertFalse(List.of(RunningTasks.getInstance(MessageType.JOB).getMessageInfos()).contains(pigeon));
        assertFalse(List.of(RunningTasks.getInstance(MessageType.WorkFlowJOB).getMessageInfos()).contains(balanced));
    }
}
