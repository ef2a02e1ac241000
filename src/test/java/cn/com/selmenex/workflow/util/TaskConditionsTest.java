/*
 * Checks that each of the four task conditions passes only for the calling user's signed,
 * unfinished work item on a task of its own type, and that the countersign result conditions track
 * open type-3 tasks. Before each test `setUp` seeds one task row and one work item. `pass` builds
 * the condition inputs that match that row, changing at most one key. `task` then rewrites the
 * row's type and status between assertions, so each test walks one seeded task through several
 * states.
 */
package cn.com.selmenex.workflow.util;

import static org.junit.Assert.assertEquals;

import cn.com.selmenex.TestDatabase;
import cn.com.selmenex.base.Environment;
import cn.com.selmenex.utils.DBUtils;
import cn.com.selmenex.workflow.Condition;
import cn.com.selmenex.workflow.basic.BasicWorkflowContext;
import cn.com.selmenex.workflow.spi.SimpleWorkflowEntry;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class TaskConditionsTest {

    private Environment env;

    @Before
    public void setUp() throws Exception {
        env = TestDatabase.reset("db2");
        // entry 7, step 2, action 3, dynamic instance 5; alice's work item
        DBUtils.go(env.getCon(), "insert into wf_task_info(task_id,wf_id,step_id,action_id,dynamic_instance_id,task_type,task_status)"
                + " values(1,7,2,3,5,'3','1')");
        // A `finish_status` of '0' marks the item as unfinished; the first test sets it to '1' to
        // show a finished item fails.
        DBUtils.go(env.getCon(), "insert into wf_task_workitem(id,task_id,sign_user_id,finish_status) values(1,1,'alice','0')");
    }

    /** Runs the condition for alice on entry 7, step 2, action 3, with one key changed (or none). */
    private boolean pass(Condition c, String key, Object value) throws Exception {
        // With key "" nothing is changed, so step 2, action 3, entry 7 and caller alice all match
        // the seeded row. Step and action go in as strings.
        Map vars = new HashMap();
        Map args = new HashMap();
        args.put("step_id", "2");
        args.put("action_id", "3");
        vars.put("context", new BasicWorkflowContext(key.equals("caller") ? (String) value : "alice", env));
        vars.put("entry", new SimpleWorkflowEntry(key.equals("entry") ? ((Integer) value).longValue() : 7, "wf", 1, "alice", 1, true));
        if (key.equals("step_id") || key.equals("action_id")) args.put(key, value);
        // The dynamic instance id goes into vars, not args, and is absent unless it is the key
        // under test.
        if (key.equals("dynamic_instance_id")) vars.put(key, value);
        return c.passesCondition(vars, args, null);
    }

    private void task(String type, String status) throws Exception {
        // The update has no where clause and so rewrites every task row; only one row is ever
        // seeded.
        TestDatabase.update(env, "update wf_task_info set task_type=?, task_status=?", type, status);
    }

    @Test
    public void taskConditionsNeedCallersSignedUnfinishedWorkItemOfTheirType() throws Exception {
        Condition[] conds = {new CompetitionTaskCondition(), new DirectTaskCondition(), new CounterSignCondition(),
                new AverageTaskCondition()};
        // Each row is key, value and expected result. A dynamic instance id of "-1" or "" passes
        // like the matching "5". A different id "6" fails, and so does a non-numeric "x".
        Object[][] checks = {{"step_id", "9", false}, {"action_id", "9", false}, {"caller", "bob", false},
                {"entry", 8, false}, {"dynamic_instance_id", "-1", true}, {"dynamic_instance_id", "", true},
                {"dynamic_instance_id", "5", true}, {"dynamic_instance_id", "6", false},
                {"dynamic_instance_id", "x", false}};
        for (int i = 0; i < conds.length; i++) {
            // Condition index i expects task type i+1, so Competition is "1", Direct "2",
            // CounterSign "3" and Average "4". Status "2" is the signed-for state that should
            // pass.
            String type = String.valueOf(i + 1);
            task(type, "2");
            for (int j = 0; j < conds.length; j++) {
                // Cross check: with type "3" only conds[2] may pass and the other three must fail.
                assertEquals(type + "/" + j, i == j, pass(conds[j], "", null));
            }
            for (int k = 0; k < checks.length; k++) {
                // AverageTaskCondition (type 4) has no dynamic-instance filter
                if (type.equals("4") && checks[k][0].equals("dynamic_instance_id")) continue;
                assertEquals(type + ":" + checks[k][0] + "=" + checks[k][1], checks[k][2], pass(conds[i], (String) checks[k][0], checks[k][1]));
            }
            task(type, "1"); // new, not yet signed for
            assertEquals(type, false, pass(conds[i], "", null));
            task(type, "2");
            DBUtils.go(env.getCon(), "update wf_task_workitem set finish_status='1'");
            assertEquals(type, false, pass(conds[i], "", null));
            // Restores the unfinished work item so the next type starts from a passing state.
            DBUtils.go(env.getCon(), "update wf_task_workitem set finish_status='0'");
        }
    }

    @Test
    public void counterSignResultsSeeOpenType3Tasks() throws Exception {
        Condition finish = new FinishCounterSignResult();
        Condition notFinish = new NotFinishCounterSignResult();
        // Statuses "1" and "2" both count as an open countersign task, so it is not finished.
        String[] open = {"1", "2"};
        for (int i = 0; i < open.length; i++) {
            task("3", open[i]);
            assertEquals(false, pass(finish, "", null));
            assertEquals(true, pass(notFinish, "", null));
        }
        // No type-3 task exists for instance 6, so the countersign counts as finished there. A
        // non-numeric id makes both conditions fail.
        assertEquals(true, pass(finish, "dynamic_instance_id", "6"));
        assertEquals(false, pass(notFinish, "dynamic_instance_id", "6"));
        assertEquals(false, pass(finish, "dynamic_instance_id", "x"));
        assertEquals(false, pass(notFinish, "dynamic_instance_id", "x"));
        // A step that matches no task likewise counts as finished.
        assertEquals(true, pass(finish, "step_id", "9"));
        task("3", "3"); // finished
        assertEquals(true, pass(finish, "", null));
        assertEquals(false, pass(notFinish, "", null));
        task("1", "1"); // open, but not a countersign task
        assertEquals(true, pass(finish, "", null));
        assertEquals(false, pass(notFinish, "", null));
    }
}
