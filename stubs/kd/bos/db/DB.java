package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.db.tx.TXHandle;

/**
 * Stand-in for the platform's database access, on plain JDBC. The URL is the system property
 * "db.url", by default an in-memory H2 database that applies the project's schema.sql. A statement
 * runs on the connection of the thread's transaction (see TX), else on a connection of its own.
 */
public class DB {
    private static final String DEFAULT_URL =
            "jdbc:h2:mem:schedule;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

    interface Statement<T> {
        T run(PreparedStatement statement) throws Exception;
    }

    public static Connection open() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", DEFAULT_URL));
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return run(sql.toString(), sql.getParams(), statement -> handler.handle(statement.executeQuery()));
    }

    public static int update(DBRoute route, String sql, Object... params) {
        return run(sql, params, PreparedStatement::executeUpdate);
    }

    private static <T> T run(String sql, Object[] params, Statement<T> work) {
        Connection txConnection = TXHandle.currentConnection();
        try (Connection own = txConnection == null ? open() : null) {
            Connection connection = txConnection == null ? own : txConnection;
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                return work.run(statement);
            }
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }
}
