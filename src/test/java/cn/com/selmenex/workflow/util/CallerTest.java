/*
 * Checks that Caller puts the context's caller id under "caller" and the matching User under
 * "oCaller". When no such user exists, "oCaller" is null.
 */
package cn.com.selmenex.workflow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.selmenex.TestDatabase;
import cn.com.selmenex.base.Environment;
import cn.com.selmenex.user.provider.User;
import cn.com.selmenex.workflow.basic.BasicWorkflowContext;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CallerTest {

    @Test
    public void putsCallerAndItsUser() throws Exception {
        Environment env = TestDatabase.reset("db2");
        TestDatabase.addUser(env, "alice", "", "");
        Map vars = new HashMap();
        vars.put("context", new BasicWorkflowContext("alice", env));
        new Caller().execute(vars, new HashMap(), null);
        assertEquals("alice", vars.get("caller"));
        assertEquals("alice", ((User) vars.get("oCaller")).getId());

        vars.put("context", new BasicWorkflowContext("nobody", env));
        new Caller().execute(vars, new HashMap(), null);
        assertEquals("nobody", vars.get("caller"));
        assertNull(vars.get("oCaller"));
    }
}
