package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

/**
 * Stand-in for the platform's transaction handle. The outermost handle of a thread binds one JDBC
 * connection to it; nested handles join it. Closing the outermost one commits, or rolls back when
 * any handle of the transaction was marked.
 */
public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private final TXHandle outer = CURRENT.get();
    private final Connection connection;
    private boolean rollback;

    TXHandle() {
        if (outer != null) {
            connection = outer.connection;
            return;
        }
        try {
            connection = DB.open();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        CURRENT.set(this);
    }

    public static Connection currentConnection() {
        TXHandle handle = CURRENT.get();
        return handle == null ? null : handle.connection;
    }

    public void markRollback() {
        (outer == null ? this : outer).rollback = true;
    }

    @Override
    public void close() {
        if (outer != null) {
            return;
        }
        CURRENT.remove();
        try (Connection closing = connection) {
            if (rollback) {
                closing.rollback();
            } else {
                closing.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
