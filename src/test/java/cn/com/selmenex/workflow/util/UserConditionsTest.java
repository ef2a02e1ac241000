/*
 * Checks user, role and group conditions against one user added with groups g1 and g2 and role r1.
 * Each condition gets a comma-separated argument list. The condition should pass only when the
 * caller's own name, role or group appears in that list.
 */
package cn.com.selmenex.workflow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cn.com.selmenex.TestDatabase;
import cn.com.selmenex.base.Environment;
import cn.com.selmenex.workflow.Condition;
import cn.com.selmenex.workflow.WorkflowException;
import cn.com.selmenex.workflow.basic.BasicWorkflowContext;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UserConditionsTest {

    private Environment env;

    private boolean pass(Condition c, String caller, String argName, String argValue) throws Exception {
        Map vars = new HashMap();
        vars.put("context", new BasicWorkflowContext(caller, env));
        Map args = new HashMap();
        // A null value leaves the argument out entirely, which is how the missing-group case is
        // triggered.
        if (argValue != null) args.put(argName, argValue);
        return c.passesCondition(vars, args, null);
    }

    @Test
    public void userRoleAndGroupConditions() throws Exception {
        env = TestDatabase.reset("db2");
        TestDatabase.addUser(env, "alice", "g1,g2", "r1");
        // Each case gives the condition, its argument name, a list that contains alice's value,
        // and a near miss. The near misses are "alicia", or a group name offered as a role and the
        // reverse.
        Object[][] cases = {
            {new UserCondition(), "user", "bob,alice", "bob,alicia"},
            {new UserHasRoleCondition(), "role", "x,r1", "g1"},
            {new UserInGroupCondition(), "group", "x,g2", "r1"},
        };
        for (int i = 0; i < cases.length; i++) {
            Condition c = (Condition) cases[i][0];
            String arg = (String) cases[i][1];
            assertEquals(arg, true, pass(c, "alice", arg, (String) cases[i][2]));
            assertEquals(arg, false, pass(c, "alice", arg, (String) cases[i][3]));
            // An unknown caller fails even when the list would match alice.
            assertEquals(arg, false, pass(c, "nobody", arg, (String) cases[i][2]));
        }
        WorkflowException e = assertThrows(WorkflowException.class,
                () -> pass(new UserInGroupCondition(), "alice", "group", null));
        // The exact class is required, not just any `WorkflowException` subclass.
        assertEquals(WorkflowException.class, e.getClass());
    }
}
