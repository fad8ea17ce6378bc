/*
 * Runs SQL described by SQLParams against an SQLiteDatabase and reports the outcome to a
 * CallbackWrapper as JSON. executeSql handles one statement: QueryType classifies it by its first
 * word, and a select runs directly through executeRawQuery. Any other statement runs inside its
 * own non-exclusive transaction, where inserts, updates and deletes use a statement compiled and
 * bound by bindStatement and everything else goes through rawQuery. executeSqlInTransaction runs a
 * JSON array of statements in one shared transaction and commits only if every one succeeds.
 * Explicit BEGIN, COMMIT and ROLLBACK are rejected on both paths, because this class owns the
 * transaction.
 */
package com.zalrevio.plugin.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.plugin.sqlite.bean.QueryType;
import com.zalrevio.plugin.sqlite.bean.SQLParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBExecuteHelper {
    /**
     * The success payload is the statement's own result object plus executionTime in milliseconds.
     * Errors are sent as an object with code 0 and a message.
     */
    public static void executeSql(SQLiteDatabase database, SQLParams execParam, CallbackWrapper callback) {

        try {
            long startTime = System.currentTimeMillis();
            JSONObject resultJson = executeSqlStatement(database, execParam);
            long endTime = System.currentTimeMillis();
            if (resultJson != null) {
                resultJson.put("executionTime", endTime - startTime);

                callback.success(resultJson);
            } else {
                JSONObject error = new JSONObject();
                error.put("code", 0);
                error.put("message", execParam.toString());
                callback.error(error);

            }
        } catch (Exception e) {
            e.printStackTrace();

            try {
                JSONObject error = new JSONObject();
                error.put("code", 0);
                error.put("message", e.getMessage());
                callback.error(error);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * Returns the result of exactly one helper. For non-select statements, that helper runs
     * between beginTransactionNonExclusive and endTransaction, so a thrown exception leaves the
     * change rolled back.
     */
    private static JSONObject executeSqlStatement(SQLiteDatabase database,
                                                  SQLParams execParam) throws Exception {
        QueryType queryType = QueryType.getType(execParam.getSql());
        if (queryType == QueryType.select) {
            // select查询
            return executeRawQuery(database, execParam);
        } else if (queryType == QueryType.begin
                || queryType == QueryType.commit
                || queryType == QueryType.rollback) {

            // The statement would otherwise start or end a transaction while this class already
            // holds one open.
            throw new RuntimeException("no support '" + queryType.name() + "'");
        } else {
            try {
                // 开启事务处理
                database.beginTransactionNonExclusive();
                // 事务执行sql
                JSONObject result = null;
                switch (queryType) {
                    case delete:
                    case update:
                        result = executeUpdateDelete(database, execParam);
                        break;
                    case insert:
                        // 执行新增
                        result = executeInsert(database, execParam);
                        break;
                    default:
                        // 其他情况
                        result = executeRawQuery(database, execParam);
                        break;
                }
                // 设置事务为成功
                database.setTransactionSuccessful();

                // setTransactionSuccessful is only reached when the helper returned normally, so
                // the finally block below commits. After an exception it rolls back.
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Returns an open statement that the caller must close. SQLite bind indexes start at 1, hence
     * i + 1. For example, params [1.5, 2, null, "a"] bind as double 1.5, long 2, NULL and string
     * "a". A boolean falls to the string branch and is bound as its text.
     */
    private static SQLiteStatement bindStatement(SQLiteDatabase database, SQLParams execParam) throws Exception {
        SQLiteStatement stmt = database.compileStatement(execParam.getSql());

        JSONArray sqlParams = execParam.getParams();

        if (sqlParams != null) {
            for (int i = 0, l = sqlParams.length(); i < l; i++) {
                // Float and Double are tested before the general Number check; otherwise
                // fractional values would be bound through getLong and lose their fraction.
                if (sqlParams.get(i) instanceof Float || sqlParams.get(i) instanceof Double) {
                    stmt.bindDouble(i + 1, sqlParams.getDouble(i));
                } else if (sqlParams.get(i) instanceof Number) {
                    stmt.bindLong(i + 1, sqlParams.getLong(i));
                } else {
                    if (sqlParams.isNull(i))
                        stmt.bindNull(i + 1);
                    else {
                        // Literal backslash-u escapes in string parameters are turned into real
                        // characters before they reach the database.
                        stmt.bindString(i + 1, UnicodeConverter.mixToString(sqlParams.getString(i)));
                    }
                }
            }
        }
        return stmt;
    }
    /**
     * 指定往某个表插入数据
     */
    private static JSONObject executeInsert(SQLiteDatabase database, SQLParams execParam) throws Exception {
        JSONObject j = new JSONObject();

        SQLiteStatement stmt = bindStatement(database, execParam);

        try {
            // executeInsert returns -1 when no row was inserted. In that case only rowsAffected 0
            // is reported and insertId is omitted.
            long insertId = stmt.executeInsert();

            if (insertId != -1) {
                j.put("insertId", insertId);
                j.put("rowsAffected", 1);
            } else {
                j.put("rowsAffected", 0);
            }
        } finally {
            // Closed in finally so the compiled statement is released even when execution throws.
            stmt.close();
        }

        return j;
    }

    /**
     * 更新、删除 数据
     */
    private static JSONObject executeUpdateDelete(SQLiteDatabase database, SQLParams execParam) throws Exception {
        JSONObject j = new JSONObject();

        SQLiteStatement stmt = bindStatement(database, execParam);

        try {
            int count = stmt.executeUpdateDelete();

            // A count of -1 is reported as 0 rows affected, so callers always see a non-negative
            // number.
            if (count != -1) {
                j.put("rowsAffected", count);
            } else {
                j.put("rowsAffected", 0);
            }
        } finally {
            stmt.close();
        }
        return j;
    }

    /**
     * Every parameter is passed as a string, and a JSON null becomes the empty string. This path
     * also runs non-select statements of type other. The result always carries rowsAffected 0,
     * plus "rows" when at least one row came back.
     */
    private static JSONObject executeRawQuery(SQLiteDatabase database, SQLParams execParam) throws Exception {
        JSONObject j = new JSONObject();
        //获取执行所需的参数
        JSONArray sqlParams_ = execParam.getParams();
        if (sqlParams_ == null) {
            sqlParams_ = new JSONArray();
        }

        String[] sqlParams = new String[sqlParams_.length()];
        for (int i = 0; i < sqlParams.length; i++) {
            sqlParams[i] = sqlParams_.isNull(i) ? "" : sqlParams_.getString(i);
        }

        //执行的sql 语句条件, selectionArgs 条件中的？号, 执行的结果cur
        Cursor cur = database.rawQuery(execParam.getSql(), sqlParams);
        try {
            //调整游标
            if (cur != null && cur.moveToFirst()) {
                //获取结果数据
                JSONArray tasks = new JSONArray();

                do {
                    JSONObject entry = new JSONObject();
                    // Each row becomes one object keyed by column name. If two columns share a
                    // name, the later column overwrites the earlier one.
                    for (int i = 0; i < cur.getColumnCount(); i++) {
                        String key = cur.getColumnName(i);
                        switch (cur.getType(i)) {
                            case Cursor.FIELD_TYPE_NULL:
                                // output null result as null
                                //增加一条数据
                                entry.put(key, JSONObject.NULL);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                //增加一条数据
                                entry.put(key, cur.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                entry.put(key, cur.getDouble(i));
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                // BLOB values are sent as Base64 text with NO_WRAP, so they
                                // contain no line breaks.
                                entry.put(key, Base64.encodeToString(cur.getBlob(i), Base64.NO_WRAP));
                                break;
                            // TEXT columns are read as strings with escapes converted.
                            default:
                                //获取字段
                                entry.put(key, UnicodeConverter.mixToString(cur.getString(i)));
                                break;
                        }
                    }
                    //增加后面的数据
                    tasks.put(entry);
                } while (cur.moveToNext());
                // When the query returns no rows, the "rows" key is left out entirely rather than
                // set to an empty array.
                j.put("rows", tasks);
            }
            j.put("rowsAffected", 0);
        } finally {
            //数据处理完成，关闭cursor
            if (cur != null) {
                cur.close();
            }
        }
        return j;
    }

    /**
     * Each array element needs a "sql" string and may have a "params" array. Per-statement results
     * are discarded, and success receives only the elapsed milliseconds as a string. On failure,
     * the error has code -1 and, when available, the SQL and parameters of the statement being
     * processed.
     */
    public static void executeSqlInTransaction(SQLiteDatabase database, JSONArray execParams, CallbackWrapper callback) {
        try {
            long startTime = System.currentTimeMillis();
            SQLParams currentSql = null;
            try {

                //开始一个事务
                database.beginTransactionNonExclusive();
                for (int i = 0; i < execParams.length(); i++) {
                    JSONObject execParam = execParams.getJSONObject(i);
                    //获取当前的sql
                    currentSql = new SQLParams(execParam.getString("sql"), execParam.optJSONArray("params"));

                    QueryType queryType = QueryType.getType(currentSql.getSql());
                    if (queryType == QueryType.select) {
                        // select查询
                        executeRawQuery(database, currentSql);

                    } else if (queryType == QueryType.begin
                            || queryType == QueryType.commit
                            || queryType == QueryType.rollback) {
                        // Throwing skips setTransactionSuccessful, so every earlier statement in
                        // the batch is rolled back as well.
                        throw new RuntimeException("no support '" + queryType.name() + "'");
                    } else {
                        switch (queryType) {
                            case update:
                            case delete:
                                executeUpdateDelete(database, currentSql);
                                break;
                            case insert:
                                // 执行新增
                                executeInsert(database, currentSql);
                                break;
                            default:
                                // 其他情况
                                executeRawQuery(database, currentSql);
                                break;
                        }
                    }
                }

                // 设置事务为成功
                database.setTransactionSuccessful();

                // This callback fires before endTransaction in the outer finally actually commits.
                callback.success(String.valueOf(System.currentTimeMillis() - startTime));
            } catch (Exception e) {
                e.printStackTrace();
                JSONObject error = new JSONObject();
                try {
                    error.put("code", -1);
                    error.put("message", e.getMessage());
                    if (currentSql != null) {
                        error.put("sqlStatement", currentSql.getSql());
                        error.put("sqlParam", currentSql.getParams());
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                callback.error(error);
            }
        } finally {
            // endTransaction commits when the batch was marked successful and rolls back
            // otherwise.
            database.endTransaction();
        }
    }
}
