/*
 * Records workflow task bookkeeping with Oracle SQL (sysdate, to_date). It creates a step's task
 * together with its users, groups, roles, copy recipients and per-user work items, closes those
 * tasks when a user acts or when the whole step ends, and saves subflow links and instance
 * parameter values. createCurrentStepTask writes rows into wf_task_info, wf_task_info_user,
 * wf_task_copy_user and wf_task_workitem, all keyed by task_id. finishCurrentStepTask and
 * finishCurrentStepAllTask later read the same tables and move task_status and finish_status
 * forward, so the status codes written at creation decide what the finish methods will select.
 * Every method takes its connection from getConnection and its record ids from IDUtils.getRecNumID
 * with a per-table key, and wraps SQL failures in StoreException carrying the instance id.
 */
package cn.com.selmenex.workflow.spi.jdbc;

import cn.com.selmenex.user.UserException;
import cn.com.selmenex.user.UserManager;
import cn.com.selmenex.user.provider.User;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.utils.DBUtils;
import cn.com.selmenex.utils.IDUtils;
import cn.com.selmenex.workflow.StoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * JDBCWorkflowStore Oracle数据库专用扩展功能
 */
public class OracleWorkflowStore extends JDBCWorkflowStore {
    /**
     * Creates at most one open task for this step, action, task type and optional dynamic
     * instance, then writes out its participants. Inputs come from args: taskType (default "1"),
     * signScale, taskName, dynamicInstanceId, and the comma-separated user, group, role,
     * copy_user, copy_group and copy_role lists. Work items depend on taskType: types 2 and 3 get
     * one per participant, type 4 gets a single item for the least-loaded participant, and type 1
     * gets none here. All statements run on the one connection taken from getConnection.
     */
    public void createCurrentStepTask(long entryId, int stepId, int actionId,
            String caller, Map args) throws StoreException {
        // An absent or empty dynamicInstanceId makes every insert below write SQL null into
        // dynamic_instance_id, and it drops that filter from the duplicate check.
        String dynamicId = (String) args.get("dynamicInstanceId");
        String taskType = (String) args.get("taskType");//1:顺序处理型任务2:并行处理型任务3:协作讨论型任务 4平均分配型任务
        // Both null and empty fall back to type 1, so the later equals calls on taskType never see
        // null.
        if (taskType == null || taskType.equals("")) {
            taskType = "1";
        }
        // signScale may be any object, but its toString must parse as an int. Otherwise a
        // NumberFormatException escapes unwrapped, because only SQLException and UserException are
        // caught.
        int signScale = Integer.parseInt(args.get("signScale") == null ? "100" : args.get("signScale").toString());//任务会签比例（%）
        // Values above 100 and values of zero or below both become 100. For example 150 becomes
        // 100 and -5 becomes 100, so the percentage later compared in finishCurrentStepTask always
        // lies in 1..100.
        if (signScale > 100) {
            signScale = 100;
        }
        if (signScale <= 0) {
            signScale = 100;
        }
        Connection conn = null;
        try {
            // 建立当前步骤的活动任务
            String taskName = (args.get("taskName") == null) ? "" : (String) args.get("taskName");
            
            // This connection serves every count, id fetch and insert in the method, so all rows
            // of one task are written through it.
            conn = this.getConnection();
            
            //避免重复添加，检查是否存在
            StringBuffer sb = new StringBuffer();
            // Counts tasks with the same instance, type, step and action that are still in status
            // 1 or 2 (the codes listed in finishCurrentStepAllTask). Any hit makes the method
            // return before creating anything, so repeating the call while that task is open adds
            // no duplicate rows.
            sb.append("select count(*) ll_count ");
            sb.append("  from wf_task_info ");
            sb.append(" where wf_id=").append(entryId);
            sb.append("      and task_type='").append(taskType).append("'");
            sb.append("      and step_id=").append(stepId);
            sb.append("      and action_id=").append(actionId);
            if (dynamicId != null && !dynamicId.equals("")) {
                sb.append("      and dynamic_instance_id=").append(dynamicId);
            }
            sb.append("      and (task_status='1' or task_status='2')");
            // The count comes back under the alias ll_count. An empty result list leaves llCount
            // at 0 and creation goes ahead.
            List list = DBUtils.getResultList(conn, sb.toString());
            int llCount = 0;
            if (list.size() > 0) {
                Map map = (Map) list.get(0);
                llCount = Integer.parseInt(map.get("ll_count").toString());
            }
            if (llCount > 0) {
                return;
            }
            
            // The task id is fetched before anything else because every participant, copy and work
            // item row below refers to it.
            long taskId = IDUtils.getRecNumID(conn, "taskid");
            sb = new StringBuffer();
            sb.append("insert into wf_task_info(task_id,wf_id,step_id,action_id,dynamic_instance_id,task_name,task_type,task_status,sign_scale,create_user_id,create_date) values(");
            sb.append(taskId);
            sb.append(",").append(entryId);
            sb.append(",").append(stepId);
            sb.append(",").append(actionId);
            if (dynamicId != null && !dynamicId.equals("")) {
                sb.append(",").append(dynamicId);
            } else {
                sb.append(",").append("null");
            }
            sb.append(",?");
            sb.append(",'").append(taskType).append("'");
            // Sequential tasks (type 1) start in status 1 and all other types in status 2.
            // finishCurrentStepTask selects only status 2 tasks, so a type 1 task in status 1 is
            // closed only by finishCurrentStepAllTask.
            if (taskType.equals("1")) {
                sb.append(",'1'");
            } else {
                sb.append(",'2'");
            }
            sb.append(",").append(signScale);
            sb.append(",?");
            sb.append(",sysdate");
            sb.append(")");
            Logger.debug(new StringBuffer("OracleStore 创建任务 createTask(): ")
                    .append(sb.toString()).toString());
            // The two placeholders are bound in text order: task_name first, then create_user_id
            // from caller.
            DBUtils.go(conn, sb.toString(), new Object[] { taskName, caller });
            
            // 建立当前步骤的所有用户
            String userids = (String) args.get("user");
            String copyUserids = (String) args.get("copy_user");
            StringTokenizer st = new StringTokenizer(
                    (copyUserids == null) ? "" : copyUserids, ",");
            List copyUserIds = new LinkedList();
            while (st.hasMoreTokens()) {
                copyUserIds.add(st.nextToken().trim());
            }
            // 组(group)
            String groupids = (String) args.get("group");
            String copyGroupids = (String) args.get("copy_group");
            st = new StringTokenizer((copyGroupids == null) ? "" : copyGroupids, ",");
            List copyGroupIds = new LinkedList();
            while (st.hasMoreTokens()) {
                copyGroupIds.add(st.nextToken().trim());
            }
            // 角色(role)
            String roleids = (String) args.get("role");
            String copyRoleids = (String) args.get("copy_role");
            st = new StringTokenizer((copyRoleids == null) ? "" : copyRoleids, ",");
            List copyRoleIds = new LinkedList();
            while (st.hasMoreTokens()) {
                copyRoleIds.add(st.nextToken().trim());
            }
            st = new StringTokenizer((userids == null) ? "" : userids, ",");
            List userIds = new LinkedList();
            while (st.hasMoreTokens()) {
                userIds.add(st.nextToken().trim());
            }
            st = new StringTokenizer((groupids == null) ? "" : groupids, ",");
            List groupIds = new LinkedList();
            while (st.hasMoreTokens()) {
                groupIds.add(st.nextToken().trim());
            }
            st = new StringTokenizer((roleids == null) ? "" : roleids, ",");
            List roleIds = new LinkedList();
            while (st.hasMoreTokens()) {
                roleIds.add(st.nextToken().trim());
            }
            
            // Copy recipients go to wf_task_copy_user with type 1 for users, 2 for groups and 3
            // for roles. They never receive work items, so the finish methods never wait on them.
            for (int i = 0; i < copyUserIds.size(); i++) {
                long copyUserId = IDUtils.getRecNumID(conn, "taskcopyuserid");
                sb = new StringBuffer();
                sb.append("insert into wf_task_copy_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
                sb.append(copyUserId);
                sb.append(",").append(taskId);
                sb.append(",?");
                sb.append(",'1'");
                sb.append(",").append(entryId);
                sb.append(",").append(stepId);
                sb.append(",").append(actionId);
                if (dynamicId != null && !dynamicId.equals("")) {
                    sb.append(",").append(dynamicId);
                } else {
                    sb.append(",").append("null");
                }
                sb.append(")");
                DBUtils.go(conn, sb.toString(), new Object[] { copyUserIds.get(i) });
            }
            // Each directly named user becomes a wf_task_info_user row of type 1. For task types 2
            // and 3 that user also gets one open work item (finish_status 0), signed to the user
            // and tied to that row through task_user_id.
            for (int i = 0; i < userIds.size(); i++) {
                long taskUserId = IDUtils.getRecNumID(conn, "taskuserid");
                sb = new StringBuffer();
                sb.append("insert into wf_task_info_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
                sb.append(taskUserId);
                sb.append(",").append(taskId);
                sb.append(",?");
                sb.append(",'1'");
                sb.append(",").append(entryId);
                sb.append(",").append(stepId);
                sb.append(",").append(actionId);
                if (dynamicId != null && !dynamicId.equals("")) {
                    sb.append(",").append(dynamicId);
                } else {
                    sb.append(",").append("null");
                }
                sb.append(")");
                DBUtils.go(conn, sb.toString(), new Object[] { userIds.get(i) });
                
                // Types 2 and 3 build identical work items for directly named users. They differ
                // only in how groups and roles are expanded below.
                if (taskType.equals("2")) {
                    long workitemId = IDUtils.getRecNumID(conn, "workitemid");
                    sb = new StringBuffer();
                    sb.append("insert into wf_task_workitem(id,task_id,task_user_id,wf_id,step_id,action_id,dynamic_instance_id,dispatch_date,sign_user_id,sign_date,finish_status) values(");
                    sb.append(workitemId);
                    sb.append(",").append(taskId);
                    sb.append(",").append(taskUserId);
                    sb.append(",").append(entryId);
                    sb.append(",").append(stepId);
                    sb.append(",").append(actionId);
                    if (dynamicId != null && !dynamicId.equals("")) {
                        sb.append(",").append(dynamicId);
                    } else {
                        sb.append(",").append("null");
                    }
                    sb.append(",sysdate");
                    sb.append(",?");
                    sb.append(",sysdate");
                    sb.append(",'0')");
                    DBUtils.go(conn, sb.toString(), new Object[] { userIds.get(i) });
                }
                if (taskType.equals("3")) {
                    long workitemId = IDUtils.getRecNumID(conn, "workitemid");
                    sb = new StringBuffer();
                    sb.append("insert into wf_task_workitem(id,task_id,task_user_id,wf_id,step_id,action_id,dynamic_instance_id,dispatch_date,sign_user_id,sign_date,finish_status) values(");
                    sb.append(workitemId);
                    sb.append(",").append(taskId);
                    sb.append(",").append(taskUserId);
                    sb.append(",").append(entryId);
                    sb.append(",").append(stepId);
                    sb.append(",").append(actionId);
                    if (dynamicId != null && !dynamicId.equals("")) {
                        sb.append(",").append(dynamicId);
                    } else {
                        sb.append(",").append("null");
                    }
                    sb.append(",sysdate");
                    sb.append(",?");
                    sb.append(",sysdate");
                    sb.append(",'0')");
                    DBUtils.go(conn, sb.toString(), new Object[] { userIds.get(i) });
                }
            }
            
            // Group copy recipients store the group id in the user_id column with type 2.
            for (int i = 0; i < copyGroupIds.size(); i++) {
                long copyUserId = IDUtils.getRecNumID(conn, "taskcopyuserid");
                sb = new StringBuffer();
                sb.append("insert into wf_task_copy_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
                sb.append(copyUserId);
                sb.append(",").append(taskId);
                sb.append(",?");
                sb.append(",'2'");
                sb.append(",").append(entryId);
                sb.append(",").append(stepId);
                sb.append(",").append(actionId);
                if (dynamicId != null && !dynamicId.equals("")) {
                    sb.append(",").append(dynamicId);
                } else {
                    sb.append(",").append("null");
                }
                sb.append(")");
                DBUtils.go(conn, sb.toString(), new Object[] { copyGroupIds.get(i) });
            }
            // For a type 3 task every group member is written as an individual type 1 participant
            // with its own work item. This lets the sign-off ratio in finishCurrentStepTask count
            // people rather than groups.
            for (int i = 0; i < groupIds.size(); i++) {
                if (taskType.equals("3")) {
                    UserManager um = new UserManager(env);
                    // Member maps must carry a user_id entry, whose toString becomes the stored
                    // id. A UserException from this lookup is wrapped by the second catch.
                    List users = um.getUsersListByGroupid(groupIds.get(i)
                            .toString());
                    Iterator iter = users.iterator();
                    while (iter.hasNext()) {
                        // 用户
                        Map map = (Map) iter.next();
                        String userid = map.get("user_id").toString();
                        long taskUserId = IDUtils.getRecNumID(conn, "taskuserid");
                        sb = new StringBuffer();
                        sb.append("insert into wf_task_info_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
                        sb.append(taskUserId);
                        sb.append(",").append(taskId);
                        sb.append(",?");
                        sb.append(",'1'");
                        sb.append(",").append(entryId);
                        sb.append(",").append(stepId);
                        sb.append(",").append(actionId);
                        if (dynamicId != null && !dynamicId.equals("")) {
                            sb.append(",").append(dynamicId);
                        } else {
                            sb.append(",").append("null");
                        }
                        sb.append(")");
                        DBUtils.go(conn, sb.toString(), new Object[] { userid });
                        
                        long workitemId = IDUtils.getRecNumID(conn, "workitemid");
                        sb = new StringBuffer();
                        sb.append("insert into wf_task_workitem(id,task_id,task_user_id,wf_id,step_id,action_id,dynamic_instance_id,dispatch_date,sign_user_id,sign_date,finish_status) values(");
                        sb.append(workitemId);
                        sb.append(",").append(taskId);
                        sb.append(",").append(taskUserId);
                        sb.append(",").append(entryId);
                        sb.append(",").append(stepId);
                        sb.append(",").append(actionId);
                        if (dynamicId != null && !dynamicId.equals("")) {
                            sb.append(",").append(dynamicId);
                        } else {
                            sb.append(",").append("null");
                        }
                        sb.append(",sysdate");
                        sb.append(",?");
                        sb.append(",sysdate");
                        sb.append(",'0')");
                        DBUtils.go(conn, sb.toString(), new Object[] { userid });
                    }
                } else {
                    // Other types store the group itself as one participant row of type 2. For
                    // type 2 each member then gets a work item linked to that single row; for
                    // example, a group of three yields one wf_task_info_user row and three work
                    // items sharing its task_user_id.
                    long taskUserId = IDUtils.getRecNumID(conn, "taskuserid");
                    sb = new StringBuffer();
                    sb.append("insert into wf_task_info_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
                    sb.append(taskUserId);
                    sb.append(",").append(taskId);
                    sb.append(",?");
                    sb.append(",'2'");
                    sb.append(",").append(entryId);
                    sb.append(",").append(stepId);
                    sb.append(",").append(actionId);
                    if (dynamicId != null && !dynamicId.equals("")) {
                        sb.append(",").append(dynamicId);
                    } else {
                        sb.append(",").append("null");
                    }
                    sb.append(")");
                    DBUtils.go(conn, sb.toString(), new Object[] { groupIds.get(i) });
                    // 生成每个用户的单据
                    UserManager um = new UserManager(env);
                    List users = um.getUsersListByGroupid(groupIds.get(i)
                            .toString());
                    Iterator iter = users.iterator();
                    while (iter.hasNext()) {
                        // 用户
                        Map map = (Map) iter.next();
                        String userid = map.get("user_id").toString();
                        if (taskType.equals("2")) {
                            long workitemId = IDUtils.getRecNumID(conn, "workitemid");
                            sb = new StringBuffer();
                            sb.append("insert into wf_task_workitem(id,task_id,task_user_id,wf_id,step_id,action_id,dynamic_instance_id,dispatch_date,sign_user_id,sign_date,finish_status) values(");
                            sb.append(workitemId);
                            sb.append(",").append(taskId);
                            sb.append(",").append(taskUserId);
                            sb.append(",").append(entryId);
                            sb.append(",").append(stepId);
                            sb.append(",").append(actionId);
                            if (dynamicId != null && !dynamicId.equals("")) {
                                sb.append(",").append(dynamicId);
                            } else {
                                sb.append(",").append("null");
                            }
                            sb.append(",sysdate");
                            sb.append(",?");
                            sb.append(",sysdate");
                            sb.append(",'0')");
                            DBUtils.go(conn, sb.toString(), new Object[] { userid });
                        }
                    }
                }
            }
            
            // Role copy recipients store the role id in user_id with type 3.
            for (int i = 0; i < copyRoleIds.size(); i++) {
                long copyUserId = IDUtils.getRecNumID(conn, "taskcopyuserid");
                sb = new StringBuffer();
                sb.append("insert into wf_task_copy_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
                sb.append(copyUserId);
                sb.append(",").append(taskId);
                sb.append(",?");
                sb.append(",'3'");
                sb.append(",").append(entryId);
                sb.append(",").append(stepId);
                sb.append(",").append(actionId);
                if (dynamicId != null && !dynamicId.equals("")) {
                    sb.append(",").append(dynamicId);
                } else {
                    sb.append(",").append("null");
                }
                sb.append(")");
                DBUtils.go(conn, sb.toString(), new Object[] { copyRoleIds.get(i) });
            }

            // Roles follow the same rules as groups. Type 3 expands them into individual type 1
            // participants with work items, while other types store one type 3 row for the role.
            for (int i = 0; i < roleIds.size(); i++) {
                if (taskType.equals("3")) {
                    UserManager um = new UserManager(env);
                    List users = um.getUsersListByRoleid(roleIds.get(i).toString());
                    Iterator iter = users.iterator();
                    while (iter.hasNext()) {
                        // 用户
                        Map map = (Map) iter.next();
                        String userid = map.get("user_id").toString();
                        long taskUserId = IDUtils.getRecNumID(conn, "taskuserid");
                        sb = new StringBuffer();
                        sb.append("insert into wf_task_info_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
                        sb.append(taskUserId);
                        sb.append(",").append(taskId);
                        sb.append(",?");
                        sb.append(",'1'");
                        sb.append(",").append(entryId);
                        sb.append(",").append(stepId);
                        sb.append(",").append(actionId);
                        if (dynamicId != null && !dynamicId.equals("")) {
                            sb.append(",").append(dynamicId);
                        } else {
                            sb.append(",").append("null");
                        }
                        sb.append(")");
                        DBUtils.go(conn, sb.toString(), new Object[] { userid });
                        
                        long workitemId = IDUtils
                                .getRecNumID(conn, "workitemid");
                        sb = new StringBuffer();
                        sb.append("insert into wf_task_workitem(id,task_id,task_user_id,wf_id,step_id,action_id,dynamic_instance_id,dispatch_date,sign_user_id,sign_date,finish_status) values(");
                        sb.append(workitemId);
                        sb.append(",").append(taskId);
                        sb.append(",").append(taskUserId);
                        sb.append(",").append(entryId);
                        sb.append(",").append(stepId);
                        sb.append(",").append(actionId);
                        if (dynamicId != null && !dynamicId.equals("")) {
                            sb.append(",").append(dynamicId);
                        } else {
                            sb.append(",").append("null");
                        }
                        sb.append(",sysdate");
                        sb.append(",?");
                        sb.append(",sysdate");
                        sb.append(",'0')");
                        DBUtils.go(conn, sb.toString(), new Object[] { userid });
                    }
                } else {
                    // For non-type-3 tasks the role becomes one participant row, and every member
                    // work item of a type 2 task points to it.
                    long taskUserId = IDUtils.getRecNumID(conn, "taskuserid");
                    sb = new StringBuffer();
                    sb.append("insert into wf_task_info_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
                    sb.append(taskUserId);
                    sb.append(",").append(taskId);
                    sb.append(",?");
                    sb.append(",'3'");
                    sb.append(",").append(entryId);
                    sb.append(",").append(stepId);
                    sb.append(",").append(actionId);
                    if (dynamicId != null && !dynamicId.equals("")) {
                        sb.append(",").append(dynamicId);
                    } else {
                        sb.append(",").append("null");
                    }
                    sb.append(")");
                    DBUtils.go(conn, sb.toString(), new Object[] { roleIds.get(i) });
                    // 生成每个用户的单据
                    UserManager um = new UserManager(env);
                    List users = um.getUsersListByRoleid(roleIds.get(i).toString());
                    Iterator iter = users.iterator();
                    while (iter.hasNext()) {
                        // 用户
                        Map map = (Map) iter.next();
                        String userid = map.get("user_id").toString();
                        if (taskType.equals("2")) {
                            long workitemId = IDUtils.getRecNumID(conn,"workitemid");
                            sb = new StringBuffer();
                            sb.append("insert into wf_task_workitem(id,task_id,task_user_id,wf_id,step_id,action_id,dynamic_instance_id,dispatch_date,sign_user_id,sign_date,finish_status) values(");
                            sb.append(workitemId);
                            sb.append(",").append(taskId);
                            sb.append(",").append(taskUserId);
                            sb.append(",").append(entryId);
                            sb.append(",").append(stepId);
                            sb.append(",").append(actionId);
                            if (dynamicId != null && !dynamicId.equals("")) {
                                sb.append(",").append(dynamicId);
                            } else {
                                sb.append(",").append("null");
                            }
                            sb.append(",sysdate");
                            sb.append(",?");
                            sb.append(",sysdate");
                            sb.append(",'0')");
                            DBUtils.go(conn, sb.toString(), new Object[] { userid });
                        }
                    }
                }
            }

            // 平均分配型任务（选择用户、角色和组中任务量最少的人）
            if (taskType.equals("4")) {
                // Type 4 appends every group and role member to userIds, which already holds the
                // directly named users. The same person may appear more than once, which does not
                // change the IN-list result.
                UserManager um = new UserManager(env);
                for (int i = 0; i < groupIds.size(); i++) {
                    List users = um.getUsersListByGroupid(groupIds.get(i).toString());
                    Iterator iter = users.iterator();
                    while (iter.hasNext()) {
                        // 用户
                        Map map = (Map) iter.next();
                        String userid = map.get("user_id").toString();
                        userIds.add(userid);
                    }
                }
                for (int i = 0; i < roleIds.size(); i++) {
                    List users = um.getUsersListByRoleid(roleIds.get(i).toString());
                    Iterator iter = users.iterator();
                    while (iter.hasNext()) {
                        // 用户
                        Map map = (Map) iter.next();
                        String userid = map.get("user_id").toString();
                        userIds.add(userid);
                    }
                }
                // Picks the candidate with the fewest open work items across all tasks. The left
                // join counts rows with finish_status 0, so a user with none scores 0 instead of
                // vanishing, and the ascending order puts that user first. For example, counts of
                // 2, 0 and 5 select the user with 0; ties are left to the database's row order.
                String avgUserid = "";
                if (userIds.size() > 0) {
                    sb = new StringBuffer();
                    sb.append("select u.user_id,count(i.sign_user_id) ll_count ");
                    sb.append(" from wf_user u  ");
                    sb.append("      left join (select sign_user_id  from wf_task_workitem where finish_status='0') i on u.user_id = i.sign_user_id ");
                    sb.append(" where  u.user_id in (");
                    // One placeholder is written per candidate and bound from userIds.toArray in
                    // the same order.
                    for (int i = 0; i < userIds.size(); i++) {
                        if(i == 0){
                            sb.append("?");
                        }else{
                            sb.append(",?");
                        }
                    }
                    sb.append(") "); 
                    sb.append(" group by u.user_id ");
                    sb.append("  order by ll_count ");
                    list = DBUtils.getResultList(conn, sb.toString(), userIds.toArray());
                    // If none of the candidates exists in wf_user the query returns nothing, and
                    // the first collected id is used instead.
                    if(list.size() > 0){
                        Map m = (Map) list.get(0);
                        avgUserid = m.get("user_id").toString();
                    }else{
                        avgUserid = userIds.get(0).toString();
                    }
                }
                // The empty string remains only when userIds was empty, meaning no users were
                // named and no group or role had members. The exception is raised after the task
                // and participant rows above were already inserted on this connection.
                if(avgUserid.equals("")){
                    throw new StoreException(new StringBuffer("建立当前步骤的平均分配型任务发生错误 任务无参与用户，请重新设置参与用户！").append(" 步骤ID:").append(stepId).append(" 流程实例ID:").append(entryId).toString());    
                }
                sb = new StringBuffer();
                long workitemId = IDUtils.getRecNumID(conn, "workitemid");
                sb = new StringBuffer();
                // This work item has no task_user_id, unlike the type 2 and 3 items, because it is
                // not tied to any single participant row.
                sb.append("insert into wf_task_workitem(id,task_id,wf_id,step_id,action_id,dynamic_instance_id,dispatch_date,sign_user_id,sign_date,finish_status) values(");
                sb.append(workitemId);
                sb.append(",").append(taskId);
                sb.append(",").append(entryId);
                sb.append(",").append(stepId);
                sb.append(",").append(actionId);
                if (dynamicId != null && !dynamicId.equals("")) {
                    sb.append(",").append(dynamicId);
                } else {
                    sb.append(",").append("null");
                }
                sb.append(",sysdate");
                sb.append(",?");
                sb.append(",sysdate");
                sb.append(",'0')");
                DBUtils.go(conn, sb.toString(), new Object[] { avgUserid });
            }
        } catch (SQLException e) {
            // Wraps database failures with the step and instance ids. The UserException branch
            // below differs only in its message.
            throw new StoreException(new StringBuffer(
                    "建立当前步骤的任务发生错误 ").append(" 步骤ID:")
                    .append(stepId).append(" 流程实例ID:").append(entryId)
                    .toString(), e);
        } catch (UserException e) {
            throw new StoreException(new StringBuffer(
                    "建立当前步骤的任务发生错误（获取用户列表出错） ").append(" 步骤ID:")
                    .append(stepId).append(" 流程实例ID:").append(entryId)
                    .toString(), e);
        }
    }
    
    /**
     * Closes whatever the acting user finishes at this step and action. Tasks of types 1, 2 and 4
     * in status 2 close outright. For type 3 tasks only the user's own work items close, and the
     * task closes once enough participants have signed. A dynamicId of -1 or lower removes the
     * dynamic instance filter. When user.getGrantor() is not null, every updated work item records
     * is_grantor 1 and the grantor id; otherwise it records is_grantor 0.
     */
    public void finishCurrentStepTask(User user, long wfid, long stepId,
            long actionId, int dynamicId) throws StoreException {
        try {
            Logger
                    .debug(new StringBuffer(
                            "OracleStore finishCurrentStepTask() stepId=")
                            .append(stepId).append(",actionId=").append(
                                    actionId).append(",dynamicId=").append(
                                    dynamicId).toString());
            StringBuffer sb = new StringBuffer();
            sb.append("select t.task_id ");
            sb.append(" from wf_task_info t ");
            sb.append(" where t.task_status='2'");
            sb.append("      and (t.task_type='1' or t.task_type='2' or t.task_type='4')");// 方式一
                                                                        // 非协作讨论型任务
            sb.append("      and t.wf_id=").append(wfid);
            sb.append("      and t.step_id=").append(stepId);
            sb.append("      and t.action_id=").append(actionId);
            // 有动态实例ID
            if (dynamicId > -1) {
                sb.append("      and t.dynamic_instance_id=").append(dynamicId);
            }
            Connection conn = this.getConnection();
            // 授权人ID绑定在SET子句中，排在WHERE子句的用户ID之前
            Object[] grantor = user.getGrantor() == null ? new Object[0] : new Object[] { user.getGrantor().getId() };
            // Holds two elements with a grantor and one without, matching the grantor_id and
            // sign_user_id placeholders in that order.
            Object[] grantorAndUser = user.getGrantor() == null ? new Object[] { user.getId() }
                    : new Object[] { user.getGrantor().getId(), user.getId() };
            // Each matching task is closed in four steps whose order matters. First the task row
            // is closed. Next the acting user's open work items get finish_status 1, then every
            // still-open item of the task gets 2. Last, all open participant rows are closed.
            List task = DBUtils.getResultList(conn, sb.toString());
            Iterator iter = task.iterator();
            while (iter.hasNext()) {
                Map map = (Map) iter.next();
                String taskId = map.get("task_id").toString();
                // 更新任务状态为完成
                sb = new StringBuffer();
                sb.append("update wf_task_info ");
                sb.append("   set task_status='3'");// 已完成
                sb.append("       ,finish_date=sysdate ");
                // The task_status='2' guard keeps an already finished task from having its
                // finish_date overwritten.
                sb.append(" where task_status='2' and task_id=").append(taskId);
                DBUtils.go(conn, sb.toString());
                
                // 更新工作项状态
                sb = new StringBuffer();
                // This update must run before the next one. It marks only the acting user's open
                // items as done by that user; if it ran afterwards, those items would already be
                // status 2 and its finish_status='0' filter would skip them.
                sb.append(" update wf_task_workitem  ");
                sb.append("    set finish_date = sysdate");
                if (user.getGrantor() == null) {
                    sb.append(" ,is_grantor='0'");
                } else {
                    sb.append(" ,is_grantor='1'");
                    sb.append("  ,grantor_id=?");
                }
                sb.append("        ,finish_status='1'");// finish_status='1'
                                                        // 方式一完成（顺序处理型任务和平均分配型任务）
                sb.append("  where task_id=").append(taskId);
                sb.append("        and sign_user_id=?");
                sb.append("        and finish_status='0'");
                DBUtils.go(conn, sb.toString(), grantorAndUser);
                
                // 更新工作项状态
                sb = new StringBuffer();
                // Any item still open, such as the other users' items of a parallel task, is
                // closed as finished along with the step.
                sb.append(" update wf_task_workitem  ");
                sb.append("    set finish_date = sysdate");
                if (user.getGrantor() == null) {
                    sb.append(" ,is_grantor='0'");
                } else {
                    sb.append(" ,is_grantor='1'");
                    sb.append("  ,grantor_id=?");
                }
                sb.append("        ,finish_status='2'");// finish_status='2'
                                                        // 自动完成（其他步骤完成）
                sb.append("  where task_id=").append(taskId);
                // 所有工作项
                sb.append("        and finish_status='0'");
                DBUtils.go(conn, sb.toString(), grantor);
                
                // 更新任务用户状态
                sb = new StringBuffer();
                // All participant rows of the task are closed, whichever user acted.
                sb
                        .append(
                                "update wf_task_info_user  set finish_status='1' where finish_status='0' and task_id=")
                        .append(taskId);
                DBUtils.go(conn, sb.toString());
            }
            // 方式二
            // 协作讨论型任务
            sb = new StringBuffer();
            // Mode two selects only the acting user's open work items in type 3 tasks, bound by
            // user id. Each row brings its task's sign_scale for the completion test.
            sb
                    .append("select i.id,i.task_id,i.task_user_id ,t.sign_scale");
            sb.append(" from wf_task_workitem i ");
            sb.append("      ,wf_task_info t ");
            sb.append(" where i.task_id = t.task_id ");
            sb.append("      and i.sign_user_id=?");
            sb.append("      and i.finish_status='0'");
            sb.append("      and t.wf_id=").append(wfid);
            sb.append("      and t.step_id=").append(stepId);
            sb.append("      and t.action_id=").append(actionId);
            // 有动态实例ID
            if (dynamicId > -1) {
                sb.append("      and t.dynamic_instance_id=").append(dynamicId);
            }
            sb.append("      and t.task_type='3' ");
            List items = DBUtils.getResultList(conn, sb.toString(), new Object[] { user.getId() });
            Iterator itemIter = items.iterator();
            while (itemIter.hasNext()) {
                Map map = (Map) itemIter.next();
                String itemId = map.get("id").toString();
                String taskId = map.get("task_id").toString();
                // A missing task_user_id becomes an empty string. A missing sign_scale defaults to
                // 100, the same value createCurrentStepTask writes when none is given.
                String taskUserId = map.get("task_user_id") == null ? "" : map
                        .get("task_user_id").toString();
                int signScale = map.get("sign_scale") == null ? 100 : Integer
                        .parseInt(map.get("sign_scale").toString());
                // 更新工作项用户
                sb = new StringBuffer();
                // Marking the user's participant row finished is what the finished count below
                // measures.
                sb.append("update wf_task_info_user set finish_date=sysdate ");
                sb.append("       ,finish_status='1' ");
                sb.append(" where id=").append(taskUserId);
                DBUtils.go(conn, sb.toString());
                
                // 更新工作项状态
                sb = new StringBuffer();
                // Closes exactly this item for this user as signed (1). The next update then
                // closes any other open item on the same participant row as 2.
                sb.append(" update wf_task_workitem  ");
                sb.append("    set finish_date = sysdate");
                if (user.getGrantor() == null) {
                    sb.append(" ,is_grantor='0'");
                } else {
                    sb.append(" ,is_grantor='1'");
                    sb.append("  ,grantor_id=?");
                }
                sb.append("        ,finish_status='1'");// finish_status='1'
                                                        // 方式二完成（协作讨论型任务）
                sb.append("  where task_id=").append(taskId);
                sb.append("        and id = ").append(itemId);
                sb.append("        and task_user_id=").append(taskUserId);
                sb.append("        and sign_user_id=?");
                sb.append("        and finish_status='0'");
                DBUtils.go(conn, sb.toString(), grantorAndUser);
                
                // 更新工作项状态
                sb = new StringBuffer();
                sb.append(" update wf_task_workitem  ");
                sb.append("    set finish_date = sysdate");
                if (user.getGrantor() == null) {
                    sb.append(" ,is_grantor='0'");
                } else {
                    sb.append(" ,is_grantor='1'");
                    sb.append("  ,grantor_id=?");
                }
                sb.append("        ,finish_status='2'");// finish_status='2'
                                                        // 方式二完成（其他步骤完成）
                sb.append("  where task_id=").append(taskId);
                // 所有工作项
                sb.append("        and task_user_id=").append(taskUserId);
                sb.append("        and finish_status='0'");
                DBUtils.go(conn, sb.toString(), grantor);
                
                // 计算完成的工作项个数
                sb = new StringBuffer();
                // finishCount counts this task's participant rows with finish_status 1, and
                // totalCount counts all of them. In a type 3 task each group or role member has a
                // row of its own.
                sb.append("select count(*) ll_count ");
                sb.append(" from wf_task_info t ");
                sb.append("      ,wf_task_info_user u ");
                sb.append(" where t.task_id = u.task_id ");
                sb.append("      and u.finish_status='1'");
                sb.append("      and t.task_id=").append(taskId);
                sb.append("      and t.task_type='3' ");
                List list = DBUtils.getResultList(conn, sb.toString());
                int finishCount = 0;
                if (list.size() > 0) {
                    Map m = (Map) list.get(0);
                    finishCount = Integer.parseInt(m.get("ll_count").toString());
                }
                // 总个数
                sb = new StringBuffer();
                sb.append("select count(*) ll_count ");
                sb.append(" from wf_task_info t ");
                sb.append("      ,wf_task_info_user u ");
                sb.append(" where t.task_id = u.task_id ");
                sb.append("      and t.task_id=").append(taskId);
                sb.append("      and t.task_type='3' ");
                list = DBUtils.getResultList(conn, sb.toString());
                int totalCount = 0;
                if (list.size() > 0) {
                    Map m = (Map) list.get(0);
                    totalCount = Integer.parseInt(m.get("ll_count").toString());
                }
                // Zero participants is raised to 1 so the division below cannot fail.
                if (totalCount == 0) {
                    totalCount = 1;
                }
                // The comparison uses integer percent. With 5 participants, 3 finished and
                // sign_scale 60, 100*3/5 = 60 reaches 60 and the task closes. With 3 participants,
                // 2 finished and sign_scale 67, 200/3 = 66 falls short, so the task stays open
                // until the third participant signs.
                if (100 * finishCount / totalCount >= signScale) {
                    // 更新任务状态为完成
                    sb = new StringBuffer();
                    sb.append("update wf_task_info ");
                    sb.append("   set task_status='3'");// 已完成
                    sb.append("       ,finish_date=sysdate ");
                    // Only a status 2 task is closed, so users who sign after completion do not
                    // rewrite its finish_date.
                    sb.append(" where task_status='2' and task_id=").append(
                            taskId);
                    sb.append("       and task_type='3'");// 协作讨论型任务
                    DBUtils.go(conn, sb.toString());
                }
                
            }
        } catch (SQLException e) {
            throw new StoreException(new StringBuffer("更新任务记录出错 #")
                    .append(wfid).toString(), e);
        }
    }
    
    /**
     * Ends every task of a step at once, across all actions. Open tasks (status 1 or 2) are marked
     * 4 and their open work items closed as 2. Then work items still open under tasks already in
     * status 3 are closed the same way. Participant rows in wf_task_info_user are not changed. A
     * dynamicId of -1 or lower drops the dynamic instance filter, and grantor details are written
     * as in finishCurrentStepTask.
     */
    public void finishCurrentStepAllTask(long wfid, long stepId, int dynamicId,
            User user) throws StoreException {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select t.task_id ");
            sb.append(" from wf_task_info t ");
            sb.append(" where (t.task_status='1' or t.task_status='2') ");// task_status  1：未转发  2：未完成 3：已完成  4 回退标记完成
            sb.append("      and t.wf_id=").append(wfid);
            sb.append("      and t.step_id=").append(stepId);
            // 有动态实例ID
            if (dynamicId > -1) {
                sb.append("      and t.dynamic_instance_id=").append(dynamicId);
            }
            Connection conn = this.getConnection();
            // The grantor id is bound only when the update contains the grantor_id placeholder.
            Object[] grantor = user.getGrantor() == null ? new Object[0] : new Object[] { user.getGrantor().getId() };
            List task = DBUtils.getResultList(conn, sb.toString());
            Iterator iter = task.iterator();
            while (iter.hasNext()) {
                Map map = (Map) iter.next();
                String taskId = map.get("task_id").toString();
                // 更新任务状态为完成
                sb = new StringBuffer();
                sb.append("update wf_task_info ");
                sb.append("   set task_status='4'");
                sb.append("       ,finish_date=sysdate ");
                sb.append(" where task_id=").append(taskId);
                // Unlike finishCurrentStepTask, no status guard is applied here: both status 1 and
                // status 2 tasks from the list move straight to 4.
                DBUtils.go(conn, sb.toString());
                
                // 更新工作项状态
                sb = new StringBuffer();
                sb.append(" update wf_task_workitem  ");
                sb.append("    set finish_date=sysdate");// SQLServer sysdate
                                                        // 为getdate
                if (user.getGrantor() == null) {
                    sb.append(" ,is_grantor='0'");
                } else {
                    sb.append(" ,is_grantor='1'");
                    sb.append("  ,grantor_id=?");
                }
                sb.append("        ,finish_status='2'");
                sb.append("  where task_id=").append(taskId);
                sb.append("        and finish_status='0'");
                DBUtils.go(conn, sb.toString(), grantor);
            }
            
            // This pass runs after the first loop, so tasks just set to 4 are not selected again.
            // It catches completed tasks that still hold open items, such as the other members'
            // items of a type 3 task that closed by reaching its sign scale.
            sb = new StringBuffer();
            sb.append("select t.task_id ");
            sb.append(" from wf_task_info t ");
            sb.append(" where t.task_status='3' "); // 已完成
            sb.append("      and t.wf_id=").append(wfid);
            sb.append("      and t.step_id=").append(stepId);
            // 有动态实例ID
            if (dynamicId > -1) {
                sb.append("      and t.dynamic_instance_id=").append(dynamicId);
            }
            conn = this.getConnection();
            task = DBUtils.getResultList(conn, sb.toString());
            Iterator finishedIter = task.iterator();
            while (finishedIter.hasNext()) {
                Map map = (Map) finishedIter.next();
                String taskId = map.get("task_id").toString();
                // 更新工作项状态
                sb = new StringBuffer();
                sb.append("update wf_task_workitem ");
                sb.append("    set finish_date=sysdate");// SQLServer sysdate
                                                        // 为getdate()
                if (user.getGrantor() == null) {
                    sb.append(" ,is_grantor='0'");
                } else {
                    sb.append(" ,is_grantor='1'");
                    sb.append("  ,grantor_id=?");
                }
                sb.append("        ,finish_status='2'");
                sb.append("  where task_id=").append(taskId);
                sb.append("        and finish_status='0'");
                DBUtils.go(conn, sb.toString(), grantor);
            }
            
        } catch (SQLException e) {
            throw new StoreException(new StringBuffer("更新任务记录出错 #")
                    .append(wfid).toString(), e);
        }
    }
    
    /**
     * Records a parent-subflow link as one wf_wfentry_sub row with a fresh id from the subwfid
     * key, isSync stored exactly as passed and create_date from sysdate. All four values are bound
     * through the prepared statement, and any SQLException becomes a StoreException naming the
     * parent instance.
     */
    public void createSubflowRelation(long entryid, long subflowid,
            String isSync) throws StoreException {
        PreparedStatement stmt = null;
        try {
            Connection conn = this.getConnection();
            
            long recordId = IDUtils.getRecNumID(conn, "subwfid");
            
            // create entry
            String sql = "INSERT INTO wf_wfentry_sub"
                    + "(record_id,wf_id,sub_wf_id,is_sync,create_date) "
                    + " VALUES (?, ?, ?, ?, sysdate)";
            
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, recordId);
            stmt.setLong(2, entryid);
            stmt.setLong(3, subflowid);
            stmt.setString(4, isSync);
            
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new StoreException(new StringBuffer(
                    "建立主子流程实例关系的sql发生错误，主流程实例id=").append(entryid)
                    .toString(), e);
        } finally {
            this.cleanup(null, stmt, null);
        }
    }
    
    /**
     * 新增WF流程实例参数值记录
     * 
     * @param wfId
     *            流程实例id
     * @param name
     *            参数名称
     * @param type
     *            参数类型
     * @param dataType
     *            参数数据类型
     * @param expression
     *            表达式
     * @param objValue
     *            参数值
     * @throws StoreException
     */
    public void createWFEntryParamValue(long wfId, String name, String type,
            String dataType, String expression, Object objValue)
            throws StoreException {
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            conn = getConnection();
            StringBuffer sb = new StringBuffer();
            // The record id is fetched first because it is written into the SQL text as a literal.
            long recordId = IDUtils.getRecNumID(conn, "wfparamid");
            sb
                    .append("insert into WF_WFENTRY_PARAM(record_id,wf_id,param_name,param_type,data_type,param_express,string_value,int_value,float_value,date_value,create_date)");
            sb.append(" values(");
            sb.append(recordId);
            sb.append(",").append(wfId);
            // 参数按问号的顺序放入params
            List params = new LinkedList();
            sb.append(",?");
            params.add(name);
            sb.append(",?");
            params.add(type);
            sb.append(",?");
            params.add(dataType);
            sb.append(",?");
            params.add(expression);
            // A null value leaves all four value columns null whatever dataType is, which also
            // skips the casts below.
            if (objValue == null) {
                sb.append(",null,null,null,null");
            }else if (dataType.equals("1")) {
                sb.append(",?");
                params.add((String) objValue);
                sb.append(",null,null,null");
            } else if (dataType.equals("2")) {
                sb.append(",null");
                sb.append(",").append(((Integer) objValue).intValue());
                sb.append(",null,null");
            } else if (dataType.equals("3")) {
                sb.append(",null,null");
                sb.append(",").append(((Double) objValue).doubleValue());
                sb.append(",null");
            } else if (dataType.equals("4")) {
                sb.append(",null,null,null");
                // Dates are formatted to text and converted back by to_date with the matching
                // pattern, so hours, minutes and seconds are kept while milliseconds are dropped.
                String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) objValue);
                sb.append(",to_date(?,'yyyy-mm-dd hh24:mi:ss')");
                params.add(strDate);
            }
            sb.append(",sysdate");
            sb.append(")");
            Logger.debug(new StringBuffer("OracleStore createEntryParam(): ")
                    .append(sb.toString()).toString());
            // Placeholders are bound in the order params was filled, which matches their order in
            // the SQL text.
            pst = conn.prepareStatement(sb.toString());
            for (int i = 0; i < params.size(); i++) {
                pst.setString(i + 1, (String) params.get(i));
            }
            pst.executeUpdate();
            pst.close();
        } catch (ClassCastException ee) {
            throw new StoreException(new StringBuffer(
                    "子流程的输入输出参数 类型设置错误 请重新设置！ID:").append(wfId)
                    .toString(), ee);
        } catch (SQLException e) {
            throw new StoreException(new StringBuffer(
                    "生成子流程的输入输出参数出现错误  子流程实例ID:").append(wfId).toString(), e);
        } finally {
            this.cleanup(conn, pst, null);
        }
    }
    
   
}
