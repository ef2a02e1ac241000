/*
 * Passes when the caller, looked up through UserManager, belongs to any group listed
 * comma-separated in the group argument; a missing group argument is reported as a configuration
 * error rather than as a false result.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.user.UserException;
import cn.com.selmenex.user.UserManager;
import cn.com.selmenex.user.provider.User;
import cn.com.selmenex.workflow.Condition;
import cn.com.selmenex.workflow.WorkflowContext;
import cn.com.selmenex.workflow.WorkflowException;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 *
 * <p>描述：判断用户是否属于指定的组</p>
 *
 *
 */
public class UserInGroupCondition implements Condition {
    public UserInGroupCondition() {
    }

    public boolean passesCondition(Map transientVars, Map args,
                                   PropertySet ps) throws WorkflowException{
        try {
            //取得上下文
            WorkflowContext context = (WorkflowContext) transientVars.get("context");
            //取得当前用户
            String caller = context.getCaller();
            UserManager userManager = new UserManager(context.getEnv());
            // The lookup runs before the group argument is checked, so a UserException here yields
            // false even when no group is configured.
            User user = userManager.findUserById(caller);

            //参数列表中取得组IDs
            String groupids = (String) args.get("group");

            //未设置组时抛出异常
            if(groupids==null){

                Object oid=transientVars.get("actionId");
                // The action id only fills the error message and becomes empty when absent.
                String actionid=oid==null?"":oid.toString();

                throw new WorkflowException("动作actionid="+actionid+
                                            "定义的群组条件未设置群组，请重新设置！");

            }

            //分离
            String[] group = groupids.split(",");
            boolean hasgroup = false;

            for (int i = 0; i < group.length; i++) {
                // Group ids are used untrimmed, and the first group the user is in ends the loop.
                if (user.inGroup(group[i])) {
                    hasgroup = true;
                    break;
                }
            }
            return hasgroup;
        } catch (UserException ex) {
            return false;
        }
    }
}
