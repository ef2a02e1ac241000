/*
 * Passes when the caller's user record, loaded through UserManager, holds any role listed
 * comma-separated in the role argument.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.user.UserException;
import cn.com.selmenex.user.UserManager;
import cn.com.selmenex.user.provider.User;
import cn.com.selmenex.workflow.Condition;
import cn.com.selmenex.workflow.WorkflowContext;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 *
 * <p>描述：判断用户是否拥有相应的角色</p>
 *
 */
public class UserHasRoleCondition implements Condition {

    public UserHasRoleCondition() {
    }

    public boolean passesCondition(Map transientVars, Map args,
                                   PropertySet ps) {
        try {
            //取得运行的上下文
            WorkflowContext context = (WorkflowContext) transientVars.get(
                    "context");
            //当前用户
            String caller = context.getCaller();
            //用户管理
            UserManager userManager = new UserManager(context.getEnv());
            // Any UserException thrown in this block, such as from this lookup, makes the
            // condition return false instead of propagating.
            User user = userManager.findUserById(caller);
            //角色IDs
            String roleids = (String) args.get("role");
            // Role ids are not trimmed, so each piece between commas must match a role id exactly;
            // the role argument must be present.
            String[] role = roleids.split(",");
            boolean hasrole = false;

            for (int i = 0; i < role.length; i++) {
                if (user.hasRole(role[i])) {
                    hasrole = true;
                    // One matching role is enough.
                    break;
                }
            }
            return hasrole;
        } catch (UserException ex) {
            return false;
        }

    }
}
