/*
 * An immutable pair of a SQL string and its JSONArray of bind values; toString is for logging.
 */
package com.zalrevio.plugin.sqlite.bean;

import org.json.JSONArray;

/**
 * One SQL statement and its bound values.
 */
public class SQLParams {

    private final String sql;
    /**
     * The caller's array is kept, not copied, so later changes to it show through.
     */
    private final JSONArray params;

    public SQLParams(String sql, JSONArray params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    public JSONArray getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "SQLParams{sql='" + sql + "', params=" + params + "}";
    }
}
