package kd.bos.dataentity.metadata;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Stand-in for the platform's entity type: table, columns, primary key and child collections. */
public interface IDataEntityType {
    String getAlias();

    String primaryKey();

    Map<String, Field> columns();

    List<Field> childCollections();
}
