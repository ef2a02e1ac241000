/*
 * Tests IsUserOwnerCondition, DenyOwnerCondition and StatusCondition on one entry with two current
 * steps. Step 1 is owned by alice, status Underway, no dynamic instance. Step 2 is owned by bob,
 * status Queued, dynamic instance 5. args() resets the shared caller context and
 * dynamic_instance_id in vars on each call and returns the optional stepId and the status.
 */
package cn.com.selmenex.workflow.util;

import static org.junit.Assert.*;

import cn.com.selmenex.TestDatabase;
import cn.com.selmenex.base.Environment;
import cn.com.selmenex.utils.DBUtils;
import cn.com.selmenex.workflow.StoreException;
import cn.com.selmenex.workflow.basic.BasicWorkflowContext;
import cn.com.selmenex.workflow.spi.WorkflowEntry;
import cn.com.selmenex.workflow.spi.jdbc.Db2WorkflowStore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IsUserOwnerConditionTest {
    private Environment env;
    private Map vars = new HashMap();

    /**
     * Because this mutates vars, every condition call sees the caller and instance given in its
     * own args() call.
     */
    private Map args(String stepId, String status, String caller, String instance) {
        vars.put("context", new BasicWorkflowContext(caller, env));
        vars.put("dynamic_instance_id", instance);
        Map args = new HashMap();
        if (stepId != null) args.put("stepId", stepId);
        args.put("status", status);
        return args;
    }

    @Test
    public void ownerDenyOwnerAndStatus() throws Exception {
        env = TestDatabase.reset("db2");
        Db2WorkflowStore store = new Db2WorkflowStore();
        store.init(new HashMap(), env);
        WorkflowEntry entry = store.createEntry("leave", 1, new HashMap());
        store.createCurrentStep(entry.getId(), 1, "alice", new Date(), null, "Underway", null);
        store.createCurrentStep(entry.getId(), 2, "bob", new Date(), null, "Queued", null, 0, 5);
        vars.put("entry", entry);
        vars.put("store", store);
        IsUserOwnerCondition owner = new IsUserOwnerCondition();
        DenyOwnerCondition deny = new DenyOwnerCondition();
        StatusCondition status = new StatusCondition();

        // With no stepId, ownership of any current step passes, and DenyOwnerCondition returns the
        // opposite.
        assertTrue(owner.passesCondition(vars, args(null, null, "alice", null), null));
        assertFalse(deny.passesCondition(vars, args(null, null, "alice", null), null));
        assertFalse(owner.passesCondition(vars, args("2", null, "alice", null), null));
        assertTrue(deny.passesCondition(vars, args("2", null, "alice", null), null));
        assertTrue(owner.passesCondition(vars, args("2", null, "bob", "5"), null));
        assertFalse(owner.passesCondition(vars, args(null, null, "bob", "6"), null));
        assertTrue(owner.passesCondition(vars, args(null, null, "alice", "6"), null));
        vars.put("b_grantor_id", "alice");
        assertTrue(owner.passesCondition(vars, args("1", null, "carol", null), null));
        vars.put("b_grantor_id", "carol");
        assertFalse(owner.passesCondition(vars, args("1", null, "alice", null), null));
        vars.remove("b_grantor_id");

        // An empty instance with no stepId matches step 2's Queued status.
        assertTrue(status.passesCondition(vars, args(null, "Queued", "alice", ""), null));
        assertFalse(status.passesCondition(vars, args("1", "Queued", "alice", null), null));
        assertTrue(status.passesCondition(vars, args("2", "Queued", "alice", "5"), null));
        assertFalse(status.passesCondition(vars, args("2", "Queued", "alice", "6"), null));
        // Instance 6 filters out step 2, the only Queued step, so no step matches.
        assertFalse(status.passesCondition(vars, args(null, "Queued", "alice", "6"), null));
        assertTrue(status.passesCondition(vars, args("1", "Underway", "alice", "6"), null));

        // Once the step table is dropped, the store's failure comes out of the condition as
        // StoreException rather than a false result.
        DBUtils.go(env.getCon(), "drop table wf_currentstep");
        try {
            deny.passesCondition(vars, args(null, null, "alice", null), null);
            fail();
        } catch (StoreException e) {
        }
    }
}
