/*
 * Stores the context's caller id under caller in the transient variables. It also looks up the
 * matching User through a UserManager built from the context's environment and stores it under
 * oCaller.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.user.UserException;
import cn.com.selmenex.user.UserManager;
import cn.com.selmenex.user.provider.User;
import cn.com.selmenex.workflow.FunctionProvider;
import cn.com.selmenex.workflow.WorkflowContext;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

public class Caller implements FunctionProvider {
    public void execute(Map transientVars, Map args, PropertySet ps) {
        WorkflowContext context = (WorkflowContext) transientVars.get("context");
        String userid = context.getCaller();
        transientVars.put("caller", userid);
        try {
            UserManager um = new UserManager(context.getEnv());
            User user = um.findUserById(userid);
            transientVars.put("oCaller", user);
        } catch (UserException e) {
            // A failed lookup still writes the key, with a null value.
            transientVars.put("oCaller", null);
        }
    }
}
