/*
 * Tests DBExecuteHelper against a SQLite file that Robolectric opens, with a table item created
 * before each test. Every call reports through a CallbackWrapper into Host.Results, and sql()
 * parses the latest report's message as JSON. The tests check insertId, rowsAffected and rows for
 * single statements, the refusal of transaction statements and blank SQL, all-or-nothing batches,
 * and QueryType's choice of type by first word.
 */
package com.zalrevio.plugin.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.zalrevio.Host;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.plugin.HotUpdatePlugin;
import com.zalrevio.plugin.sqlite.bean.QueryType;
import com.zalrevio.plugin.sqlite.bean.SQLParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBExecuteHelperTest {

    private SQLiteDatabase db;
    private Host.Results results;
    private CallbackWrapper callback;

    @Before
    public void setUp() throws Exception {
        db = RuntimeEnvironment.getApplication().openOrCreateDatabase("test.db", 0, null);
        results = new Host.Results();
        callback = new CallbackWrapper(new HotUpdatePlugin(), "executeSql", new JSONArray(), results);
        // Even a CREATE statement is expected to answer with a rowsAffected key.
        assertTrue(sql("CREATE TABLE item (id INTEGER PRIMARY KEY, name TEXT, price REAL, note TEXT)").has("rowsAffected"));
    }

    private JSONObject sql(String sql, Object... params) throws Exception {
        // The varargs become the JSON params array, so JSONObject.NULL is passed as SQL NULL.
        DBExecuteHelper.executeSql(db, new SQLParams(sql, new JSONArray(params)), callback);
        return new JSONObject(results.last().getMessage());
    }

    @Test
    public void executeSqlInsertsSelectsUpdatesAndDeletes() throws Exception {
        JSONObject insert = sql("INSERT INTO item (name, price, note) VALUES (?, ?, ?)", "caf\\u00e9", 2.5, JSONObject.NULL);
        // The first row of an empty table gets id 1.
        assertEquals(1, insert.getLong("insertId"));
        assertEquals(1, insert.getInt("rowsAffected"));
        assertTrue(results.ok());
        sql("INSERT INTO item (name, price, note) VALUES (?, ?, ?)", "tea", 3, "x\\u0041y");

        JSONArray rows = sql("SELECT * FROM item ORDER BY id").getJSONArray("rows");
        // Columns are expected in table order, and a NULL note comes back as JSON null.
        assertEquals("{\"id\":1,\"name\":\"café\",\"price\":2.5,\"note\":null}", rows.getJSONObject(0).toString());
        assertEquals("xAy", rows.getJSONObject(1).getString("note"));
        // An integer 3 stored in a REAL column reads back as 3.0.
        assertEquals(3.0, rows.getJSONObject(1).getDouble("price"), 0);

        sql("UPDATE item SET note = x'01ff' WHERE id = 1");
        // A blob comes back as Base64: bytes 0x01 0xFF give "Af8=".
        assertEquals("Af8=", sql("SELECT note FROM item WHERE id = 1").getJSONArray("rows").getJSONObject(0).getString("note"));

        // With no WHERE clause both rows change, so 2 rows are affected.
        assertEquals(2, sql("UPDATE item SET price = ?", 1).getInt("rowsAffected"));
        assertEquals(1, sql("DELETE FROM item WHERE name = ?", "tea").getInt("rowsAffected"));
        // A SELECT that matches nothing gives no rows key at all, not an empty array.
        assertFalse(sql("SELECT * FROM item WHERE id = ?", 9).has("rows"));
    }

    @Test
    public void transactionStatementsAndBlankSqlAreRefused() throws Exception {
        // These are refused whatever their case, leading spaces or trailing semicolon. Each
        // refusal reports code 0 and a message starting "no support".
        for (String refused : new String[]{"BEGIN", "commit", " ROLLBACK;"}) {
            JSONObject error = sql(refused);
            assertFalse(results.ok());
            assertEquals(0, error.getInt("code"));
            assertTrue(error.getString("message").startsWith("no support"));
        }
        // SQL that is only spaces and a semicolon is refused with code 0. An empty string reports
        // "query not found".
        assertEquals(0, sql("  ; ").getInt("code"));
        assertEquals("query not found", sql("").getString("message"));
    }

    private JSONObject statement(String sql, Object... params) throws Exception {
        return new JSONObject().put("sql", sql).put("params", new JSONArray(params));
    }

    @Test
    public void aBatchIsAppliedWholeOrNotAtAll() throws Exception {
        JSONArray batch = new JSONArray()
                .put(statement("INSERT INTO item (name) VALUES (?)", "a"))
                .put(statement("UPDATE item SET price = ? WHERE name = ?", 1.5, "a"))
                .put(statement("SELECT * FROM item"));
        // All three statements, SELECT included, run in one transaction, which is expected to
        // succeed.
        DBExecuteHelper.executeSqlInTransaction(db, batch, callback);
        assertTrue(results.ok());

        batch = new JSONArray()
                .put(statement("INSERT INTO item (name) VALUES (?)", "b"))
                .put(statement("INSERT INTO missing (name) VALUES (?)", "c"));
        DBExecuteHelper.executeSqlInTransaction(db, batch, callback);
        JSONObject error = new JSONObject(results.last().getMessage());
        // A failing statement gives code -1 and echoes the statement and its params.
        assertEquals(-1, error.getInt("code"));
        assertEquals("INSERT INTO missing (name) VALUES (?)", error.getString("sqlStatement"));
        assertEquals("[\"c\"]", error.getJSONArray("sqlParam").toString());

        // Only row a with price 1.5 remains, so the b insert before the failure was rolled back.
        JSONArray rows = sql("SELECT name, price FROM item").getJSONArray("rows");
        assertEquals("[{\"name\":\"a\",\"price\":1.5}]", rows.toString());
    }

    @Test
    public void theFirstWordPicksTheQueryType() {
        // Leading whitespace and semicolons are skipped and case is ignored. A semicolon also ends
        // the first word. The word must match whole, so selector counts as other.
        assertEquals(QueryType.select, QueryType.getType(" ;\n SeLeCt 1"));
        assertEquals(QueryType.insert, QueryType.getType("INSERT;"));
        assertEquals(QueryType.other, QueryType.getType("CREATE TABLE t (a)"));
        assertEquals(QueryType.other, QueryType.getType("selector"));
    }
}
