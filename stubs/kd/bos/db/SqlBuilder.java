package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the platform's SQL builder: text plus the values it binds as parameters. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text) {
        sql.append(text);
        return this;
    }

    /** Appends "column in (?, ...)" with one bound parameter a value. */
    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(column).append(" in (").append(String.join(",", Collections.nCopies(values.length, "?"))).append(')');
        Collections.addAll(params, values);
        return this;
    }

    Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
