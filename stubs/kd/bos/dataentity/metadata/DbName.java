package kd.bos.dataentity.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the platform's ORM mapping: on an entity class the table, on a field its column
 * (pk marks the primary key). A List field that carries none is a child collection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface DbName {
    String value();

    boolean pk() default false;
}
