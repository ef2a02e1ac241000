/*
 * Runs task creation, finishing, subflow links and entry parameters on OracleWorkflowStore over an
 * "oracle" database, reusing args() and rows() from Db2WorkflowStoreTest. Ids, a caller and a task
 * name containing single quotes check that such values are stored and read back intact.
 */
package cn.com.selmenex.workflow.spi.jdbc;

import static cn.com.selmenex.workflow.spi.jdbc.Db2WorkflowStoreTest.args;
import static cn.com.selmenex.workflow.spi.jdbc.Db2WorkflowStoreTest.rows;
import static org.junit.Assert.*;

import cn.com.selmenex.TestDatabase;
import cn.com.selmenex.base.Environment;
import cn.com.selmenex.user.UserManager;
import cn.com.selmenex.user.provider.User;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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

        // Type 2 with only group g1 gives a workitem to each member, u1 and u2.
        store.createCurrentStepTask(1, 2, 1, "boss", args("2", "", "g1", ""));
        assertEquals("u1,u2", rows(env, "select sign_user_id from wf_task_workitem where step_id=2 order by 1"));
        store.finishCurrentStepTask(um.findUserById("u2"), 1, 2, 1, -1);
        assertEquals("3", rows(env, "select task_status from wf_task_info where step_id=2"));
        // u2 finished, so its item is 1, u1's becomes 2, and the task status is 3.
        assertEquals("u1:2,u2:1", rows(env, "select sign_user_id||':'||finish_status from wf_task_workitem order by 1"));

        store.createCurrentStepTask(1, 3, 1, "boss", args("3", "u1,u2", "", ""));
        // Finishing all tasks sets status 4.
        store.finishCurrentStepAllTask(1, 3, -1, um.findUserById("u1"));
        assertEquals("4", rows(env, "select task_status from wf_task_info where step_id=3"));

        // quotes in the task name, the caller and user ids; type 4 goes to the user with fewer open items
        TestDatabase.addUser(env, "o'neil", "", "");
        // This gives the quoted user one open item. u1's earlier items are all finished, so at
        // step 5 type 4 chooses u1.
        store.createCurrentStepTask(1, 4, 1, "boss", args("2", "o'neil", "", ""));
        Map a = args("4", "u1,o'neil", "", "");
        a.put("taskName", "it's");
        store.createCurrentStepTask(1, 5, 1, "o'boss", a);
        assertEquals("it's:o'boss", rows(env, "select task_name||':'||create_user_id from wf_task_info where step_id=5"));
        assertEquals("u1", rows(env, "select sign_user_id from wf_task_workitem where step_id=5"));
        User oneil = um.findUserById("o'neil");
        // With the user as its own grantor, grantor_id records that user's id.
        oneil.setGrantor(oneil);
        store.finishCurrentStepTask(oneil, 1, 4, 1, -1);
        assertEquals("o'neil:1:o'neil", rows(env, "select sign_user_id||':'||finish_status||':'||grantor_id from wf_task_workitem where step_id=4"));

        store.createSubflowRelation(1, 9, "false");
        assertEquals(1, store.getMainflowIdFromSubflowId(9));
        store.createWFEntryParamValue(9, "d", "in", "4", "$d", new Date(Timestamp.valueOf("2024-03-04 05:06:07").getTime()));
        // A java.util.Date with a time of day is stored with its time kept, and reads back as the
        // same timestamp string.
        assertEquals(Timestamp.valueOf("2024-03-04 05:06:07").toString(), rows(env, "select date_value from WF_WFENTRY_PARAM"));
        store.createWFEntryParamValue(9, "o'k", "in", "1", "$o'k", "it's");
        assertEquals("o'k:it's", rows(env, "select param_name||':'||string_value from WF_WFENTRY_PARAM where data_type='1'"));
    }
}
