/*
 * Runs Sql against the Robolectric application to pin down its cursor protocol. exec_sql and
 * query_sql report bad SQL by returning false. fetch_row advances one row per call and keeps
 * returning false once the rows run out. The typed getters give null or zero for a column the
 * current row lacks.
 */
package com.fenrorio;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqlTest {

    @Test
    public void queryFetchesEachRowOnce() {
        Sql sql = new Sql(RuntimeEnvironment.getApplication());
        assertTrue(sql.exec_sql("CREATE TABLE recipe (id INTEGER, name TEXT, time REAL)"));
        assertTrue(sql.exec_sql("INSERT INTO recipe VALUES (1, 'omelette', 5.5), (2, 'soup', 20), (3, 'cake', 45)"));

        assertTrue(sql.query_sql("SELECT * FROM recipe ORDER BY id"));
        assertTrue(sql.fetch_row());
        assertEquals(1, sql.get_current_row_int("id"));
        assertEquals("omelette", sql.get_current_row("name"));
        assertEquals(5.5f, sql.get_current_row_float("time"), 0f);
        assertTrue(sql.fetch_row());
        assertTrue(sql.fetch_row());
        assertEquals("cake", sql.get_current_row("name"));
        assertFalse(sql.fetch_row());
        // A call past the end must still return false rather than wrap back to the first row.
        assertFalse(sql.fetch_row());
        // The row count stays at 3 even after the cursor has been read to its end.
        assertEquals(3, sql.get_row_num());

        assertNull(sql.get_current_row("missing"));
        assertEquals(0, sql.get_current_row_int("missing"));
        assertEquals(0f, sql.get_current_row_float("missing"), 0f);

        assertTrue(sql.query_sql("SELECT * FROM recipe WHERE id > 9"));
        assertFalse(sql.fetch_row());
        sql.free_query_sql();
        // After free_query_sql no cursor is left, so fetch_row returns false instead of failing.
        assertFalse("no cursor", sql.fetch_row());
    }

    @Test
    public void badStatementsReturnFalse() {
        Sql sql = new Sql(RuntimeEnvironment.getApplication());
        assertFalse(sql.exec_sql("INSERT INTO nowhere VALUES (1)"));
        assertFalse(sql.query_sql("SELECT * FROM nowhere"));
    }
}
