package kd.bos.schedule.dao.dbImpl;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.schedule.api.TaskInfo;

/**
 * Reads task records from t_sch_task.
 */
public class DbTaskDAO {

    /**
     * Returns null when no task has the id.
     */
    public TaskInfo get(String taskId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fruntime from t_sch_task where ").appendIn("fid", new Object[]{taskId});
        return DB.query(DBRoute.of("sys"), sql,
                resultSet -> resultSet.next() ? new TaskInfo(resultSet.getLong("fruntime")) : null);
    }
}
