/*
 * Runs `TestTimer` once as alice and checks that it inserts exactly one fixed `fcs_dw` row. A
 * second connection reads the table, so the insert must have been committed and not merely left in
 * the timer's own connection.
 */
package cn.com.selmenex.workflow.util;

import static org.junit.Assert.assertEquals;

import cn.com.selmenex.TestDatabase;
import cn.com.selmenex.base.Environment;
import cn.com.selmenex.utils.DBUtils;
import cn.com.selmenex.workflow.basic.BasicWorkflowContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TestTimerTest {

    @Test
    public void insertsAndCommitsItsRow() throws Exception {
        Environment env = TestDatabase.reset("db2");
        Map vars = new HashMap();
        vars.put("context", new BasicWorkflowContext("alice", env));
        new TestTimer().execute(vars, new HashMap(), null);
        // read through another connection: the row must be committed
        Environment other = new Environment("db2");
        List rows = DBUtils.getResultList(other.getCon(), "select sdwid,sdwcode,sdwname from fcs_dw");
        // The other connection is closed before asserting, so a failed assertion does not leave it
        // open.
        other.closeConnection();
        assertEquals(1, rows.size());
        Map row = (Map) rows.get(0);
        assertEquals("1", row.get("sdwid"));
        assertEquals("01", row.get("sdwcode"));
        assertEquals("测试定时器的记录", row.get("sdwname"));
    }
}
