/*
 * Wraps one ZooKeeper client for the schedule service. create() opens a session to
 * ZkConfig.getZkUrl() and blocks until the watcher reports SyncConnected. If that does not happen
 * within AbstractService.DEFAULT_SESSION_TIMEOUT, it closes the client and throws. ensureExisted()
 * then builds a persistent path one level at a time on that client.
 */
package kd.bos.schedule.zk;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;

import kd.bos.schedule.message.AbstractService;

/**
 * The schedule's ZooKeeper store.
 */
public class ActiveKeyValueStore {
    private final ZooKeeper zk;

    private ActiveKeyValueStore(ZooKeeper zk) {
        this.zk = zk;
    }

    /**
     * Connects to the configured ZooKeeper, and fails when no server answers within the session
     * timeout.
     */
    public static ActiveKeyValueStore create() {
        String url = ZkConfig.getZkUrl();
        CountDownLatch connected = new CountDownLatch(1);
        try {
            // The watcher counts the latch down on each SyncConnected event. Later reconnects hit
            // a latch that is already at zero, which has no effect.
            ZooKeeper zk = new ZooKeeper(url, AbstractService.DEFAULT_SESSION_TIMEOUT, event -> {
                if (event.getState() == KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            if (!connected.await(AbstractService.DEFAULT_SESSION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                // Closed before throwing, so the unconnected client's session threads do not keep
                // running.
                zk.close();
                throw new IllegalStateException("Schedule*** no ZooKeeper server answered at " + url + " within "
                        + AbstractService.DEFAULT_SESSION_TIMEOUT + " ms");
            }
            return new ActiveKeyValueStore(zk);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Schedule*** cannot connect to ZooKeeper at " + url, e);
        }
    }

    /**
     * Creates the path and any missing parent, each with the given data.
     */
    public void ensureExisted(String path, String data) {
        // For "/schedule/master" (length 16), end goes 0 → 9 → 16, creating "/schedule" and then
        // "/schedule/master". The search starts at end + 1, which skips the leading slash at index
        // 0.
        int end = 0;
        while (end < path.length()) {
            end = path.indexOf('/', end + 1);
            end = end < 0 ? path.length() : end;
            try {
                // Every level is attempted, including ones that already exist. NodeExistsException
                // is ignored, so existing nodes keep their old data and repeated calls succeed.
                zk.create(path.substring(0, end), data.getBytes(StandardCharsets.UTF_8), Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                // already there
            } catch (KeeperException | InterruptedException e) {
                // Any other ZooKeeper error, or an interrupt, stops the walk and leaves the levels
                // created so far in place.
                throw new IllegalStateException("Schedule*** cannot create " + path, e);
            }
        }
    }
}
