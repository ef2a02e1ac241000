/*
 * Tests how Db2WorkflowStore distributes tasks on a freshly reset "db2" database. args() builds
 * the taskType, user, group and role keys that createCurrentStepTask reads. rows() flattens a
 * query into a comma-joined string so whole tables can be compared in one assertion. The cases
 * show type 1 recording assignees without workitems, type 2 and type 3 expanding into one workitem
 * per user, and type 4 choosing the single candidate with the fewest open items.
 */
package cn.com.selmenex.workflow.spi.jdbc;

import static org.junit.Assert.*;

import cn.com.selmenex.TestDatabase;
import cn.com.selmenex.base.Environment;
import cn.com.selmenex.user.UserManager;
import cn.com.selmenex.user.provider.User;
import cn.com.selmenex.utils.DBUtils;
import cn.com.selmenex.workflow.StoreException;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class Db2WorkflowStoreTest {
    private Environment env;
    private Db2WorkflowStore store;

    @Before
    public void setUp() throws Exception {
        env = TestDatabase.reset("db2");
        store = new Db2WorkflowStore();
        store.init(new HashMap(), env);
        TestDatabase.addUser(env, "u1", "g1", "r1");
        TestDatabase.addUser(env, "u2", "g1", "");
        TestDatabase.addUser(env, "u3", "", "r1");
        TestDatabase.addUser(env, "u4", "", "");
        TestDatabase.addUser(env, "u5", "", "");
    }

    static Map args(String type, String users, String groups, String roles) {
        Map a = new HashMap();
        a.put("taskType", type);
        a.put("user", users);
        a.put("group", groups);
        a.put("role", roles);
        return a;
    }

    /** First column of each row, joined with commas. */
    static String rows(Environment env, String sql) throws Exception {
        List list = DBUtils.getResultList(env.getCon(), sql);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(((Map) list.get(i)).values().iterator().next());
        }
        return sb.toString();
    }

    @Test
    public void createsTasksOfEachType() throws Exception {
        Map a = args("1", "u1,u4", "g1", "r1");
        a.put("copy_user", "u2");
        a.put("copy_group", "g1");
        a.put("copy_role", "r1");
        store.createCurrentStepTask(1, 1, 1, "boss", a);
        // Creating the same step task twice still leaves one task_status row and no doubled user
        // rows.
        store.createCurrentStepTask(1, 1, 1, "boss", a);
        assertEquals("1", rows(env, "select task_status from wf_task_info where step_id=1"));
        // In wf_task_info_user the type is 1 for a user, 2 for a group and 3 for a role.
        assertEquals("g1:2,r1:3,u1:1,u4:1", rows(env, "select user_id||':'||type from wf_task_info_user where step_id=1 order by 1"));
        assertEquals("g1:2,r1:3,u2:1", rows(env, "select user_id||':'||type from wf_task_copy_user where step_id=1 order by 1"));
        // Type 1 records assignees and copy recipients but creates no workitems.
        assertEquals("", rows(env, "select id from wf_task_workitem where step_id=1"));

        store.createCurrentStepTask(1, 2, 1, "boss", args("2", "u4", "g1", ""));
        assertEquals("2", rows(env, "select task_status from wf_task_info where step_id=2"));
        assertEquals("g1:2,u4:1", rows(env, "select user_id||':'||type from wf_task_info_user where step_id=2 order by 1"));
        // For type 2, u4 plus g1's members u1 and u2 each get a workitem, and the task status is
        // 2.
        assertEquals("u1,u2,u4", rows(env, "select sign_user_id from wf_task_workitem where step_id=2 order by 1"));

        store.createCurrentStepTask(1, 3, 1, "boss", args("3", "", "g1", "r1"));
        // For type 3, g1 yields u1 and u2 and r1 yields u1 and u3. u1 appears twice because the
        // expanded users are not deduplicated, and all rows are stored as type 1.
        assertEquals("u1:1,u1:1,u2:1,u3:1", rows(env, "select user_id||':'||type from wf_task_info_user where step_id=3 order by 1"));
        assertEquals("u1,u1,u2,u3", rows(env, "select sign_user_id from wf_task_workitem where step_id=3 order by 1"));

        // open items now: u1 3, u2 2, u3 1, u4 1, u5 0
        store.createCurrentStepTask(1, 4, 1, "boss", args("4", "u4,u5", "", ""));
        // Step 4 chose u5, which had 0 open items against u4's 1. Here the candidates are u1 (3
        // open), u2 (2) and u3 (1), reached through u1 itself, g1 and r1, so u3 is chosen.
        store.createCurrentStepTask(1, 5, 1, "boss", args("4", "u1", "g1", "r1"));
        assertEquals("u5", rows(env, "select sign_user_id from wf_task_workitem where step_id=4"));
        assertEquals("u3", rows(env, "select sign_user_id from wf_task_workitem where step_id=5"));
        try {
            // When type 4 resolves to no users, StoreException is thrown.
            store.createCurrentStepTask(1, 6, 1, "boss", args("4", "", "nogroup", ""));
            fail();
        } catch (StoreException e) {
        }

        // Only step 2's task, user rows and workitems are removed. Rows of the other steps remain.
        store.deleteAllStepRecord(1, 2);
        assertEquals("1,3,4,5,6", rows(env, "select step_id from wf_task_info order by 1"));
        assertEquals("", rows(env, "select id from wf_task_workitem where step_id=2 union all select id from wf_task_info_user where step_id=2"));
    }

    @Test
    public void finishesTasks() throws Exception {
        UserManager um = new UserManager(env);
        User u1 = um.findUserById("u1");
        // u1 acts with u4 as grantor. This is why the workitems record is_grantor 1 and grantor_id
        // u4.
        u1.setGrantor(um.findUserById("u4"));
        store.createCurrentStepTask(1, 2, 1, "boss", args("2", "u4", "g1", ""));
        // Under type 2, one signer finishing closes the task with status 3. The finisher's item
        // gets finish_status 1, and the other items get 2.
        store.finishCurrentStepTask(u1, 1, 2, 1, -1);
        assertEquals("3", rows(env, "select task_status from wf_task_info where step_id=2"));
        assertEquals("u1:1:1:u4,u2:2:1:u4,u4:2:1:u4",
                rows(env, "select sign_user_id||':'||finish_status||':'||is_grantor||':'||grantor_id from wf_task_workitem order by 1"));
        assertEquals("1,1", rows(env, "select finish_status from wf_task_info_user"));

        Map a = args("3", "u1,u2,u3", "", "");
        // With signScale 60 and three signers, one finish (33%) leaves status 2. Two finishes
        // (67%) reach the scale and set status 3, and u1's item stays at 0.
        a.put("signScale", "60");
        store.createCurrentStepTask(1, 3, 1, "boss", a);
        store.finishCurrentStepTask(um.findUserById("u2"), 1, 3, 1, -1);
        assertEquals("2", rows(env, "select task_status from wf_task_info where step_id=3"));
        store.finishCurrentStepTask(um.findUserById("u3"), 1, 3, 1, -1);
        assertEquals("3", rows(env, "select task_status from wf_task_info where step_id=3"));
        assertEquals("0,1,1", rows(env, "select finish_status from wf_task_workitem where step_id=3 order by 1"));

        store.createCurrentStepTask(1, 4, 1, "boss", args("2", "u1,u2", "", ""));
        // Finishing all by a user who is not an assignee sets status 4. Every item gets
        // finish_status 2 and is_grantor 0.
        store.finishCurrentStepAllTask(1, 4, -1, um.findUserById("u3"));
        assertEquals("4", rows(env, "select task_status from wf_task_info where step_id=4"));
        assertEquals("2:0,2:0", rows(env, "select finish_status||':'||is_grantor from wf_task_workitem where step_id=4"));
    }

    @Test
    public void subflowLinkAndParams() throws Exception {
        // Links main flow 5 to subflow 6. A subflow id with no link (7) yields 0.
        store.createSubflowRelation(5, 6, "true");
        assertEquals(5, store.getMainflowIdFromSubflowId(6));
        assertEquals(0, store.getMainflowIdFromSubflowId(7));
        // The fourth argument selects the column: "1" string, "2" int, "3" float, "4" date. The
        // max() in the query collapses the four rows into one.
        store.createWFEntryParamValue(6, "s", "in", "1", "$s", "text");
        store.createWFEntryParamValue(6, "i", "in", "2", "$i", Integer.valueOf(7));
        store.createWFEntryParamValue(6, "f", "in", "3", "$f", Double.valueOf(1.5));
        store.createWFEntryParamValue(6, "d", "in", "4", "$d", java.sql.Date.valueOf("2024-03-04"));
        Map row = (Map) DBUtils.getResultList(env.getCon(),
                "select max(string_value) s, max(int_value) i, max(float_value) f, max(date_value) d from WF_WFENTRY_PARAM where wf_id=6").get(0);
        assertEquals("text", row.get("s"));
        assertEquals(7, ((Number) row.get("i")).intValue());
        assertEquals(1.5, ((Number) row.get("f")).doubleValue(), 0);
        // A date-only value is read back as a Timestamp at midnight.
        assertEquals(Timestamp.valueOf("2024-03-04 00:00:00"), row.get("d"));
        try {
            // A type "2" value that is not numeric raises StoreException.
            store.createWFEntryParamValue(6, "x", "in", "2", "$x", "seven");
            fail();
        } catch (StoreException e) {
        }
    }
}
