package cn.com.selmenex.workflow.spi.jdbc;

import static cn.com.selmenex.workflow.spi.jdbc.Db2WorkflowStoreTest.args;
import static cn.com.selmenex.workflow.spi.jdbc.Db2WorkflowStoreTest.rows;
import static org.junit.Assert.*;

import cn.com.selmenex.TestDatabase;
import cn.com.selmenex.base.Environment;
import cn.com.selmenex.user.UserManager;

import java.sql.Timestamp;
import java.util.HashMap;

import org.junit.Test;

public class OracleWorkflowStoreTest {

    @Test
    public void runsItsFiveMethodsOnTheOracleStandIn() throws Exception {
        Environment env = TestDatabase.reset("oracle");
        OracleWorkflowStore store = new OracleWorkflowStore();
        store.init(new HashMap(), env);
        TestDatabase.addUser(env, "u1", "g1", "");
        TestDatabase.addUser(env, "u2", "g1", "");
        UserManager um = new UserManager(env);

        store.createCurrentStepTask(1, 2, 1, "boss", args("2", "", "g1", ""));
        assertEquals("u1,u2", rows(env, "select sign_user_id from wf_task_workitem where step_id=2 order by 1"));
        store.finishCurrentStepTask(um.findUserById("u2"), 1, 2, 1, -1);
        assertEquals("3", rows(env, "select task_status from wf_task_info where step_id=2"));
        assertEquals("u1:2,u2:1", rows(env, "select sign_user_id||':'||finish_status from wf_task_workitem order by 1"));

        store.createCurrentStepTask(1, 3, 1, "boss", args("3", "u1,u2", "", ""));
        store.finishCurrentStepAllTask(1, 3, -1, um.findUserById("u1"));
        assertEquals("4", rows(env, "select task_status from wf_task_info where step_id=3"));

        store.createSubflowRelation(1, 9, "false");
        assertEquals(1, store.getMainflowIdFromSubflowId(9));
        store.createWFEntryParamValue(9, "d", "in", "4", "$d", Timestamp.valueOf("2024-03-04 05:06:07"));
        assertEquals(Timestamp.valueOf("2024-03-04 05:06:07").toString(), rows(env, "select date_value from WF_WFENTRY_PARAM"));
    }
}
