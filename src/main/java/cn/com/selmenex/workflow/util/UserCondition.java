/*
 * Passes when the workflow caller equals one of the comma-separated user ids in the user argument.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.user.UserManager;
import cn.com.selmenex.workflow.Condition;
import cn.com.selmenex.workflow.WorkflowContext;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 *
 * <p>描述：判断当前用户是否是指定的用户</p>
 *
 */
public class UserCondition implements Condition {
    public UserCondition() {
    }

    public boolean passesCondition(Map transientVars, Map args,
                                   PropertySet ps) {
        //取得工作流运算上下文
        WorkflowContext context = (WorkflowContext) transientVars.get("context");
        //取得当前用户
        String caller = context.getCaller();
        UserManager userManager = new UserManager(context.getEnv());

        //取得输入参数
        String userids = (String) args.get("user");
        //分离输入的用户ID
        String[] user = userids.split(",");
        boolean hasuser = false;

        //判断当前用户是否是其中之一
        for (int i = 0; i < user.length; i++) {
            // Ids are compared exactly and are not trimmed, so "a, b" matches "a" but not "b"; the
            // user argument must be present because split is called on it.
            if (caller.equals(user[i])) {
                hasuser = true;
                // The first match ends the loop.
                break;
            }
        }
        return hasuser;
    }
}
