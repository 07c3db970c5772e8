package kd.bos.dataentity.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.DbName;
import kd.bos.dataentity.metadata.IDataEntityType;

/** Stand-in for the platform's ORM utilities: reads the mapping an entity class declares. */
public class OrmUtils {

    private record DataEntityType(String alias, String primaryKey, Map<String, Field> columns,
            List<Field> childCollections) implements IDataEntityType {
        @Override
        public String getAlias() {
            return alias;
        }
    }

    public static IDataEntityType getDataEntityType(Class<?> type) {
        Map<String, Field> columns = new LinkedHashMap<>();
        List<Field> children = new ArrayList<>();
        String primaryKey = null;
        for (Field field : type.getDeclaredFields()) {
            field.setAccessible(true);
            DbName column = field.getAnnotation(DbName.class);
            if (column != null) {
                columns.put(column.value(), field);
                primaryKey = column.pk() ? column.value() : primaryKey;
            } else if (List.class.isAssignableFrom(field.getType())) {
                children.add(field);
            }
        }
        return new DataEntityType(type.getAnnotation(DbName.class).value(), primaryKey, columns, children);
    }
}
