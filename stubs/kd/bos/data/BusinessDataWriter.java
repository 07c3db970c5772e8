package kd.bos.data;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * Stand-in for the platform's ORM writer: inserts entity trees and deletes rows by primary key,
 * inside the thread's transaction when there is one.
 */
public class BusinessDataWriter {
    private static final DBRoute ROUTE = DBRoute.of("sys");

    /** Inserts each object and, recursively, the objects of its child collections. */
    public static Object[] save(IDataEntityType dt, Object[] dataEntities) throws IllegalAccessException {
        String marks = String.join(",", Collections.nCopies(dt.columns().size(), "?"));
        String sql = "insert into " + dt.getAlias() + " (" + String.join(",", dt.columns().keySet()) + ") values (" + marks + ")";
        for (Object dataEntity : dataEntities) {
            List<Object> values = new ArrayList<>();
            for (Field field : dt.columns().values()) {
                values.add(field.get(dataEntity));
            }
            DB.update(ROUTE, sql, values.toArray());
            for (Field field : dt.childCollections()) {
                List<?> children = (List<?>) field.get(dataEntity);
                if (!children.isEmpty()) {
                    save(OrmUtils.getDataEntityType(children.get(0).getClass()), children.toArray());
                }
            }
        }
        return dataEntities;
    }

    public static void delete(IDataEntityType dt, Object[] pks) {
        SqlBuilder sql = new SqlBuilder().append("delete from " + dt.getAlias() + " where ").appendIn(dt.primaryKey(), pks);
        DB.update(ROUTE, sql.toString(), pks);
    }
}
