/*
 * Stores workflow step tasks in DB2 over JDBC. createCurrentStepTask writes one wf_task_info row,
 * then copy-recipient rows, participant rows in wf_task_info_user and per-user workitems in
 * wf_task_workitem, with the mix depending on the task type. finishCurrentStepTask and
 * finishCurrentStepAllTask then move those rows to finished or force-finished states.
 * createSubflowRelation and createWFEntryParamValue record subflow links and subflow parameters.
 * Much of the SQL runs through executeUpdate and queryList, which bind every value as a string via
 * bindParams; grantorParams prepends the grantor's ID to match a grantor_id placeholder that comes
 * before the other placeholders.
 */
package cn.com.selmenex.workflow.spi.jdbc;

import cn.com.selmenex.user.UserException;
import cn.com.selmenex.user.UserManager;
import cn.com.selmenex.user.provider.User;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.workflow.StoreException;

import java.sql.Connection;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * DB2数据库的工作流存储实现，负责步骤任务的建立与完成、主子流程关系及子流程参数的记录。
 */
public class Db2WorkflowStore extends JDBCWorkflowStore {

	/**
	 * 使用主流程自定义参数建立当前步骤的任务
	 *
	 * @param entryId  流程实例ID
	 * @param stepId   当前步骤ID
	 * @param actionId 当前处理动作ID
	 * @param caller   建立任务的用户ID
	 * @param args     步骤相关的参数，包含动态实例编号、任务名称和任务类型等信息
	 * @throws StoreException
	 */
	public void createCurrentStepTask(long entryId, int stepId, int actionId, String caller, java.util.Map args)
			throws StoreException {
		// 先判断是否动态实例中的子流程，如果是动态实例则传入动态实例ID
		String dynamicId = (String) args.get("dynamicInstanceId");
		// Task type defaults to "1" when it is missing or empty. Per the branch comments below,
		// "1" is a single-assignment task, "2" a countersign task, "3" a multi-instance task and
		// "4" an average-assignment task.
		String taskType = (String) args.get("taskType");
		if (taskType == null || taskType.equals("")) {
			taskType = "1";
		}
		// signScale is a completion percentage, read back by finishCurrentStepTask for type "3"
		// tasks. A missing value becomes 100, and anything above 100 or at or below 0 is forced to
		// 100. For example 150 becomes 100, 0 becomes 100, and 60 stays 60. Non-numeric text
		// throws NumberFormatException before any connection is taken.
		int signScale = Integer.parseInt(args.get("signScale") == null ? "100" : args.get("signScale").toString());
		if (signScale > 100) {
			signScale = 100;
		}
		if (signScale <= 0) {
			signScale = 100;
		}
		// The dynamic instance ID is normalised through Long.parseLong on the trimmed text, so "
		// 007 " is stored and matched as "7". An empty or null value means the task is not tied to
		// a dynamic instance, and every insert below then writes SQL null for that column.
		if (dynamicId != null && !dynamicId.equals("")) {
			dynamicId = String.valueOf(Long.parseLong(dynamicId.trim()));
		}
		Connection conn = null;
		try {
			String taskName = args.get("taskName") == null ? "" : (String) args.get("taskName");
			conn = getConnection();
			// 判断该步骤的任务是否已经存在
			StringBuffer sb = new StringBuffer();
			// Duplicate guard: this counts tasks of the same type, step and action (and the same
			// dynamic instance, when one is given) whose status is still '1' or '2'. If any exist,
			// the method returns without writing anything, so repeating the call for an open step
			// adds no second task.
			sb.append("select count(*) ll_count ");
			sb.append("  from wf_task_info ");
			sb.append(" where wf_id=").append(entryId);
			sb.append("      and task_type=?");
			sb.append("      and step_id=").append(stepId);
			sb.append("      and action_id=").append(actionId);
			if (dynamicId != null && !dynamicId.equals("")) {
				sb.append("      and dynamic_instance_id=").append(dynamicId);
			}
			sb.append("      and (task_status='1' or task_status='2')");
			// queryList lowercases column labels, so the alias is read back as "ll_count" even
			// though DB2 reports unquoted aliases in upper case.
			java.util.List list = queryList(conn, sb.toString(), new Object[] { taskType });
			int llCount = 0;
			if (list.size() > 0) {
				java.util.Map map = (java.util.Map) list.get(0);
				llCount = Integer.parseInt(map.get("ll_count").toString());
			}
			if (llCount > 0) {
				return;
			}
			// The task ID from IDUtils under the "taskid" key is reused as the foreign key in
			// every insert that follows. All of those inserts must therefore run after this one.
			long taskId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "taskid");
			sb = new StringBuffer();
			// 插入任务主表记录
			sb.append(
					"insert into wf_task_info(task_id,wf_id,step_id,action_id,dynamic_instance_id,task_name,task_type,task_status,sign_scale,create_user_id,create_date) values(");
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
			sb.append(",?");
			// Only type "1" starts with status '1'; every other type starts at '2'.
			// finishCurrentStepTask selects tasks only in status '2', while
			// finishCurrentStepAllTask handles both '1' and '2'.
			if (taskType.equals("1")) {
				// 单个分配型任务
				sb.append(",'1'");
			} else {
				// 其他类型任务
				sb.append(",'2'");
			}
			sb.append(",").append(signScale);
			sb.append(",?");
			sb.append(",current timestamp");
			sb.append(")");
			Logger.debug(new StringBuffer("Db2Store 创建任务 createTask(): ").append(sb.toString()).toString());
			// The three placeholders are bound in the order they were appended: task_name, then
			// task_type, then create_user_id (the caller).
			executeUpdate(conn, sb.toString(), new Object[] { taskName, taskType, caller });

			// 从流程参数获取参与人信息
			String userids = (String) args.get("user");
			String copyUserids = (String) args.get("copy_user");
			StringTokenizer st = new StringTokenizer(copyUserids == null ? "" : copyUserids, ",");
			java.util.List copyUserIds = new LinkedList();
			while (st.hasMoreTokens()) {
				copyUserIds.add(st.nextToken().trim());
			}
			String groupids = (String) args.get("group");
			String copyGroupids = (String) args.get("copy_group");
			st = new StringTokenizer(copyGroupids == null ? "" : copyGroupids, ",");
			java.util.List copyGroupIds = new LinkedList();
			while (st.hasMoreTokens()) {
				copyGroupIds.add(st.nextToken().trim());
			}
			String roleids = (String) args.get("role");
			String copyRoleids = (String) args.get("copy_role");
			st = new StringTokenizer(copyRoleids == null ? "" : copyRoleids, ",");
			java.util.List copyRoleIds = new LinkedList();
			while (st.hasMoreTokens()) {
				copyRoleIds.add(st.nextToken().trim());
			}


			st = new StringTokenizer(userids == null ? "" : userids, ",");
			java.util.List userIds = new LinkedList();
			while (st.hasMoreTokens()) {
				userIds.add(st.nextToken().trim());
			}
			st = new StringTokenizer(groupids == null ? "" : groupids, ",");
			java.util.List groupIds = new LinkedList();
			while (st.hasMoreTokens()) {
				groupIds.add(st.nextToken().trim());
			}
			st = new StringTokenizer(roleids == null ? "" : roleids, ",");
			java.util.List roleIds = new LinkedList();
			while (st.hasMoreTokens()) {
				roleIds.add(st.nextToken().trim());
			}

			// 记录抄送人
			for (int i = 0; i < copyUserIds.size(); i++) {
				long copyUserId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "taskcopyuserid");
				sb = new StringBuffer();
				sb.append(
						"insert into wf_task_copy_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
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
				executeUpdate(conn, sb.toString(), new Object[] { copyUserIds.get(i) });
			}


			// 创建个人用户的任务处理记录
			for (int i = 0; i < userIds.size(); i++) {
				// Each listed user gets a wf_task_info_user row of type '1'. Its ID is kept in
				// taskUserId so that a workitem created for a type "2" or "3" task can point back
				// to it through task_user_id.
				long taskUserId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "taskuserid");
				sb = new StringBuffer();
				sb.append(
						"insert into wf_task_info_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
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
				executeUpdate(conn, sb.toString(), new Object[] { userIds.get(i) });
				if (taskType.equals("2")) {
					// 会签型任务
					long workitemId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "workitemid");
					sb = new StringBuffer();
					sb.append(
							"insert into wf_task_workitem(id,task_id,task_user_id,wf_id,step_id,action_id,dynamic_instance_id,dispatch_date,sign_user_id,sign_date,finish_status) values(");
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
					sb.append(",current timestamp");
					sb.append(",?");
					sb.append(",current timestamp");
					sb.append(",'0')");
					executeUpdate(conn, sb.toString(), new Object[] { userIds.get(i) });
				}
				if (taskType.equals("3")) {
					// 多实例型任务
					long workitemId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "workitemid");
					sb = new StringBuffer();
					sb.append(
							"insert into wf_task_workitem(id,task_id,task_user_id,wf_id,step_id,action_id,dynamic_instance_id,dispatch_date,sign_user_id,sign_date,finish_status) values(");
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
					sb.append(",current timestamp");
					sb.append(",?");
					sb.append(",current timestamp");
					sb.append(",'0')");
					executeUpdate(conn, sb.toString(), new Object[] { userIds.get(i) });
				}
			}


			// 记录抄送组
			for (int i = 0; i < copyGroupIds.size(); i++) {
				long copyUserId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "taskcopyuserid");
				sb = new StringBuffer();
				sb.append(
						"insert into wf_task_copy_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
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
				executeUpdate(conn, sb.toString(), new Object[] { copyGroupIds.get(i) });
			}
			// 创建组用户的任务处理记录
			for (int i = 0; i < groupIds.size(); i++) {
				// 多实例型任务直接分配给所有组员
				if (taskType.equals("3")) {
					// For a multi-instance task, a group is not stored as a group row. Each member
					// gets a personal wf_task_info_user row of type '1' plus a workitem, so the
					// task's completion ratio counts members individually. Members are read from
					// the "user_id" key of each returned map.
					UserManager um = new UserManager(env);
					java.util.List users = um.getUsersListByGroupid(groupIds.get(i).toString());
					java.util.Iterator iter = users.iterator();
					while (iter.hasNext()) {
						java.util.Map map = (java.util.Map) iter.next();
						String userid = map.get("user_id").toString();
						long taskUserId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "taskuserid");
						sb = new StringBuffer();
						sb.append(
								"insert into wf_task_info_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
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
						executeUpdate(conn, sb.toString(), new Object[] { userid });

						// 多实例型任务
						long workitemId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "workitemid");
						sb = new StringBuffer();
						sb.append(
								"insert into wf_task_workitem(id,task_id,task_user_id,wf_id,step_id,action_id,dynamic_instance_id,dispatch_date,sign_user_id,sign_date,finish_status) values(");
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
						sb.append(",current timestamp");
						sb.append(",?");
						sb.append(",current timestamp");
						sb.append(",'0')");
						executeUpdate(conn, sb.toString(), new Object[] { userid });
					}
				} else {
					// 其他类型任务直接插入组记录
					long taskUserId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "taskuserid");
					sb = new StringBuffer();
					sb.append(
							"insert into wf_task_info_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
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
					executeUpdate(conn, sb.toString(), new Object[] { groupIds.get(i) });
					// The member lookup runs for every non-multi-instance group, but its results
					// are only written for type "2". A failed lookup raises UserException, which
					// is wrapped at the bottom of the method.
					UserManager um = new UserManager(env);
					java.util.List users = um.getUsersListByGroupid(groupIds.get(i).toString());
					java.util.Iterator iter = users.iterator();
					while (iter.hasNext()) {
						java.util.Map map = (java.util.Map) iter.next();
						String userid = map.get("user_id").toString();
						// 会签型任务需要插入用户任务处理记录
						if (taskType.equals("2")) {
							long workitemId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "workitemid");
							sb = new StringBuffer();
							sb.append(
									"insert into wf_task_workitem(id,task_id,task_user_id,wf_id,step_id,action_id,dynamic_instance_id,dispatch_date,sign_user_id,sign_date,finish_status) values(");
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
							sb.append(",current timestamp");
							sb.append(",?");
							sb.append(",current timestamp");
							sb.append(",'0')");
							executeUpdate(conn, sb.toString(), new Object[] { userid });
						}
					}
				}
			}


			// 记录抄送角色
			for (int i = 0; i < copyRoleIds.size(); i++) {
				long copyUserId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "taskcopyuserid");
				sb = new StringBuffer();
				sb.append(
						"insert into wf_task_copy_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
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
				executeUpdate(conn, sb.toString(), new Object[] { copyRoleIds.get(i) });
			}
			// 创建角色的任务处理记录
			for (int i = 0; i < roleIds.size(); i++) {
				// 多实例型任务直接分配给所有角色用户
				if (taskType.equals("3")) {
					// Roles follow the same split as groups. For multi-instance tasks, role
					// members become individual type '1' rows with workitems, looked up through
					// getUsersListByRoleid.
					UserManager um = new UserManager(env);
					java.util.List users = um.getUsersListByRoleid(roleIds.get(i).toString());
					java.util.Iterator iter = users.iterator();
					while (iter.hasNext()) {
						java.util.Map map = (java.util.Map) iter.next();
						String userid = map.get("user_id").toString();
						long taskUserId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "taskuserid");
						sb = new StringBuffer();
						sb.append(
								"insert into wf_task_info_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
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
						executeUpdate(conn, sb.toString(), new Object[] { userid });

						// 多实例型任务
						long workitemId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "workitemid");
						sb = new StringBuffer();
						sb.append(
								"insert into wf_task_workitem(id,task_id,task_user_id,wf_id,step_id,action_id,dynamic_instance_id,dispatch_date,sign_user_id,sign_date,finish_status) values(");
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
						sb.append(",current timestamp");
						sb.append(",?");
						sb.append(",current timestamp");
						sb.append(",'0')");
						executeUpdate(conn, sb.toString(), new Object[] { userid });
					}
				} else {
					// 其他类型任务直接插入角色记录
					long taskUserId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "taskuserid");
					sb = new StringBuffer();
					sb.append(
							"insert into wf_task_info_user(id,task_id,user_id,type,wf_id,step_id,action_id,dynamic_instance_id) values(");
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
					executeUpdate(conn, sb.toString(), new Object[] { roleIds.get(i) });
					UserManager um = new UserManager(env);
					java.util.List users = um.getUsersListByRoleid(roleIds.get(i).toString());
					java.util.Iterator iter = users.iterator();
					while (iter.hasNext()) {
						java.util.Map map = (java.util.Map) iter.next();
						String userid = map.get("user_id").toString();
						// 会签型任务需要插入用户任务处理记录
						if (taskType.equals("2")) {
							long workitemId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "workitemid");
							sb = new StringBuffer();
							sb.append(
									"insert into wf_task_workitem(id,task_id,task_user_id,wf_id,step_id,action_id,dynamic_instance_id,dispatch_date,sign_user_id,sign_date,finish_status) values(");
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
							sb.append(",current timestamp");
							sb.append(",?");
							sb.append(",current timestamp");
							sb.append(",'0')");
							executeUpdate(conn, sb.toString(), new Object[] { userid });
						}
					}
				}
			}
			// 平均分配型任务记录分配用户
			if (taskType.equals("4")) {
				// Average assignment picks a single handler. The pool is built from the listed
				// users plus every member of the listed groups and roles, appended to userIds; a
				// user who appears more than once is kept twice. The participant rows written
				// earlier are not changed by this.
				UserManager um = new UserManager(env);
				// 得到分配组成员列表
				for (int i = 0; i < groupIds.size(); i++) {
					java.util.List users = um.getUsersListByGroupid(groupIds.get(i).toString());
					java.util.Iterator iter = users.iterator();
					while (iter.hasNext()) {
						java.util.Map map = (java.util.Map) iter.next();
						String userid = map.get("user_id").toString();
						userIds.add(userid);
					}
				}
				// 得到分配角色用户列表
				for (int i = 0; i < roleIds.size(); i++) {
					java.util.List users = um.getUsersListByRoleid(roleIds.get(i).toString());
					java.util.Iterator iter = users.iterator();
					while (iter.hasNext()) {
						java.util.Map map = (java.util.Map) iter.next();
						String userid = map.get("user_id").toString();
						userIds.add(userid);
					}
				}
				String avgUserid = "";
				if (userIds.size() > 0) {
					// 得到分配用户列表中正在处理任务量最小的人
					sb = new StringBuffer();
					// The query counts each candidate's open workitems (finish_status '0') across
					// all tasks. The left join gives 0 to users with none, and rows are ordered by
					// that count with the first row taken. For example, A with 3 open items and B
					// with 0 gives B. The query does not fix the order between tied counts.
					sb.append("select u.user_id,count(i.sign_user_id) ll_count ");
					sb.append(" from wf_user u  ");
					sb.append("      left join (select sign_user_id  from wf_task_workitem where finish_status='0') i on u.user_id = i.sign_user_id ");
					sb.append(" where  u.user_id in (");
					for (int i = 0; i < userIds.size(); i++) {
						if (i == 0) {
							sb.append("?");
						} else {
							sb.append(",?");
						}
					}
					sb.append(") ");
					sb.append(" group by u.user_id ");
					sb.append("  order by ll_count ");
					// One placeholder is appended per pool entry, so the bound array lines up with
					// the IN list. Repeated IDs in the IN list do not add extra result rows.
					list = queryList(conn, sb.toString(), userIds.toArray());
					if (list.size() > 0) {
						java.util.Map m = (java.util.Map) list.get(0);
						avgUserid = m.get("user_id").toString();
					} else {
						// If no candidate is found in wf_user, the first pooled ID is used
						// instead.
						avgUserid = userIds.get(0).toString();
					}
				}
				// avgUserid stays empty only when the pool itself was empty. The method then
				// throws StoreException after the task, copy and participant rows have already
				// been written on this connection.
				if (avgUserid.equals("")) {
					throw new StoreException(new StringBuffer("建立当前步骤的平均分配型任务发生错误").append(" 任务无参与用户，请重新设置参与用户！").append(" 步骤ID:").append(stepId).append(" 流程实例ID:").append(entryId).toString());
				}
				sb = new StringBuffer();

				// 记录任务处理记录
				long workitemId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "workitemid");
				sb = new StringBuffer();
				sb.append(
						"insert into wf_task_workitem(id,task_id,wf_id,step_id,action_id,dynamic_instance_id,dispatch_date,sign_user_id,sign_date,finish_status) values(");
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
				sb.append(",current timestamp");
				sb.append(",?");
				sb.append(",current timestamp");
				sb.append(",'0')");
				executeUpdate(conn, sb.toString(), new Object[] { avgUserid });
			}
		} catch (java.sql.SQLException e) {
			// SQL and user-lookup failures are both rethrown as StoreException, carrying the step
			// and entry IDs in the message.
			throw new StoreException(new StringBuffer("建立当前步骤的任务发生错误 ").append(" 步骤ID:").append(stepId).append(" 流程实例ID:").append(entryId).toString(), e);
		} catch (UserException e) {
			throw new StoreException(new StringBuffer("建立当前步骤的任务发生错误（获取用户列表出错） ").append(" 步骤ID:").append(stepId).append(" 流程实例ID:").append(entryId).toString(), e);
		}
	}


	/**
	 * 完成当前步骤中该用户的任务
	 *
	 * @param user      完成任务的用户
	 * @param wfid      流程实例ID
	 * @param stepId    当前步骤ID
	 * @param actionId  当前处理动作ID
	 * @param dynamicId 对于动态实例，需要传入动态实例ID
	 * @throws StoreException
	 */
	public void finishCurrentStepTask(cn.com.selmenex.user.provider.User user, long wfid, long stepId, long actionId, int dynamicId) throws StoreException {
		// Works in two phases. First, every task of type 1, 2 or 4 for this step and action in
		// status '2' is closed as a whole, whoever else still has open workitems on it. Second,
		// only this user's open workitems on type 3 tasks are closed, and such a task closes only
		// once its sign scale is reached.
		try {
			// 查找该步骤已接收的任务
			StringBuffer sb = new StringBuffer();
			sb.append("select t.task_id ");
			sb.append(" from wf_task_info t ");
			sb.append(" where t.task_status='2'");
			sb.append("      and (t.task_type='1' or t.task_type='2' or t.task_type='4')");
			sb.append("      and t.wf_id=").append(wfid);
			sb.append("      and t.step_id=").append(stepId);
			sb.append("      and t.action_id=").append(actionId);
			// A dynamicId of -1 or less adds no filter, so tasks of any dynamic instance match,
			// including those with a null instance.
			if (dynamicId > -1) {
				sb.append("      and t.dynamic_instance_id=").append(dynamicId);
			}
			// 根据条件找到任务，然后循环设置任务为已处理状态
			Connection conn = getConnection();
			java.util.List task = cn.com.selmenex.utils.DBUtils.getResultList(conn, sb.toString());
			java.util.Iterator iter = task.iterator();
			while (iter.hasNext()) {
				java.util.Map map = (java.util.Map) iter.next();
				String taskId = map.get("task_id").toString();
				// 更新任务主表
				sb = new StringBuffer();
				sb.append("update wf_task_info ");
				sb.append("   set task_status='3'");
				sb.append("       ,finish_date=current timestamp ");
				// The repeated status check means only status '2' can move to '3', even if the row
				// changed after the select.
				sb.append(" where task_status='2' and task_id=").append(taskId);
				cn.com.selmenex.utils.DBUtils.go(conn, sb.toString());

				// 更新用户任务处理记录表
				sb = new StringBuffer();
				// The user's own open workitem is marked done ('1') first. This must come before
				// the force-finish update below, which would otherwise stamp the user's item with
				// '2' as well.
				sb.append(" update wf_task_workitem  ");
				sb.append("    set finish_date = current timestamp");
				// With a grantor, the grantor_id placeholder is appended before sign_user_id, and
				// grantorParams puts the grantor's ID first. [userId] becomes [grantorId, userId],
				// keeping the binding in order.
				if (user.getGrantor() == null) {
					sb.append(" ,is_grantor='0'");
				} else { // 授权用户处理标记设置为授权用户，grantorid为真实处理人ID，相当于他是代理这个人处理任务
					sb.append(" ,is_grantor='1'");
					sb.append("  ,grantor_id=?");
				}
				sb.append("        ,finish_status='1'");
				sb.append("  where task_id=").append(taskId);
				sb.append("        and sign_user_id=?");
				sb.append("        and finish_status='0'");
				executeUpdate(conn, sb.toString(), grantorParams(user, new Object[] { user.getId() }));
				// 强制修改其余未完成的任务处理记录为强制完成
				sb = new StringBuffer();
				// Any workitems still open on the task, belonging to other countersigners, are
				// force-finished with '2'. The acting user or grantor is stamped on them too.
				sb.append(" update wf_task_workitem  ");
				sb.append("    set finish_date = current timestamp");
				if (user.getGrantor() == null) {
					sb.append(" ,is_grantor='0'");
				} else { // 授权用户处理标记设置为授权用户，grantorid为真实处理人ID，相当于他是代理这个人处理任务
					sb.append(" ,is_grantor='1'");
					sb.append("  ,grantor_id=?");
				}
				sb.append("        ,finish_status='2'");
				sb.append("  where task_id=").append(taskId);
				sb.append("        and finish_status='0'");
				executeUpdate(conn, sb.toString(), grantorParams(user, new Object[0]));
				// 强制修改所有任务用户记录为完成
				sb = new StringBuffer();
				// Every still-open participant row of the task is marked finished, whether it is a
				// user, group or role row.
				sb.append("update wf_task_info_user  set finish_status='1' where finish_status='0' and task_id=").append(taskId);
				cn.com.selmenex.utils.DBUtils.go(conn, sb.toString());
			}

			// 如果是多实例任务找到用户所在的具体实例并且置为已完成状态
			sb = new StringBuffer();
			// Phase two only looks at the caller's own open workitems on multi-instance (type '3')
			// tasks of this step and action. The join brings in each task's sign_scale.
			sb.append("select i.id,i.task_id,i.task_user_id ,t.sign_scale");
			sb.append(" from wf_task_workitem i ");
			sb.append("      ,wf_task_info t ");
			sb.append(" where i.task_id = t.task_id ");
			sb.append("      and i.sign_user_id=?");
			sb.append("      and i.finish_status='0'");
			sb.append("      and t.wf_id=").append(wfid);
			sb.append("      and t.step_id=").append(stepId);
			sb.append("      and t.action_id=").append(actionId);
			if (dynamicId > -1) {
				sb.append("      and t.dynamic_instance_id=").append(dynamicId);
			}
			sb.append("      and t.task_type='3' ");
			// 根据条件找到任务用户记录，然后循环设置任务为已完成状态
			java.util.List items = queryList(conn, sb.toString(), new Object[] { user.getId() });
			java.util.Iterator itemIter = items.iterator();
			while (itemIter.hasNext()) {
				java.util.Map map = (java.util.Map) itemIter.next();
				String itemId = map.get("id").toString();
				String taskId = map.get("task_id").toString();
				String taskUserId = map.get("task_user_id") == null ? "" : map.get("task_user_id").toString();
				// A null task_user_id is carried as an empty string. A null sign_scale counts as
				// 100, which requires every participant to finish.
				int signScale = map.get("sign_scale") == null ? 100 : Integer.parseInt(map.get("sign_scale").toString());
				// 更新任务用户表
				sb = new StringBuffer();
				// The participant row the workitem belongs to is marked finished first, so the
				// finished count below already includes this user.
				sb.append("update wf_task_info_user set finish_date=current timestamp ");
				sb.append("       ,finish_status='1' ");
				sb.append(" where id=").append(taskUserId);
				cn.com.selmenex.utils.DBUtils.go(conn, sb.toString());
				// 更新用户任务处理记录表
				sb = new StringBuffer();
				sb.append(" update wf_task_workitem  ");
				sb.append("    set finish_date = current timestamp");
				if (user.getGrantor() == null) {
					sb.append(" ,is_grantor='0'");
				} else { // 授权用户处理标记设置为授权用户，grantorid为真实处理人ID，相当于他是代理这个人处理任务
					sb.append(" ,is_grantor='1'");
					sb.append("  ,grantor_id=?");
				}
				sb.append("        ,finish_status='1'");
				sb.append("  where task_id=").append(taskId);
				sb.append("        and id = ").append(itemId);
				sb.append("        and task_user_id=").append(taskUserId);
				sb.append("        and sign_user_id=?");
				sb.append("        and finish_status='0'");
				executeUpdate(conn, sb.toString(), grantorParams(user, new Object[] { user.getId() }));
				// 强制修改其余未完成的任务处理记录为强制完成
				sb = new StringBuffer();
				sb.append(" update wf_task_workitem  ");
				sb.append("    set finish_date = current timestamp");
				if (user.getGrantor() == null) {
					sb.append(" ,is_grantor='0'");
				} else { // 授权用户处理标记设置为授权用户，grantorid为真实处理人ID，相当于他是代理这个人处理任务
					sb.append(" ,is_grantor='1'");
					sb.append("  ,grantor_id=?");
				}
				sb.append("        ,finish_status='2'");
				sb.append("  where task_id=").append(taskId);
				sb.append("        and task_user_id=").append(taskUserId);
				sb.append("        and finish_status='0'");
				executeUpdate(conn, sb.toString(), grantorParams(user, new Object[0]));
				// 判断任务是否完全
				sb = new StringBuffer();
				// Counts finished participant rows of the task; the next query counts all of its
				// rows.
				sb.append("select count(*) ll_count ");
				sb.append(" from wf_task_info t ");
				sb.append("      ,wf_task_info_user u ");
				sb.append(" where t.task_id = u.task_id ");
				sb.append("      and u.finish_status='1'");
				sb.append("      and t.task_id=").append(taskId);
				sb.append("      and t.task_type='3' ");
				// 统计已完成的任务用户数
				java.util.List list = cn.com.selmenex.utils.DBUtils.getResultList(conn, sb.toString());
				int finishCount = 0;
				if (list.size() > 0) {
					java.util.Map m = (java.util.Map) list.get(0);
					finishCount = Integer.parseInt(m.get("ll_count").toString());
				}
				sb = new StringBuffer();
				sb.append("select count(*) ll_count ");
				sb.append(" from wf_task_info t ");
				sb.append("      ,wf_task_info_user u ");
				sb.append(" where t.task_id = u.task_id ");
				sb.append("      and t.task_id=").append(taskId);
				sb.append("      and t.task_type='3' ");
				// 统计任务用户总数
				list = cn.com.selmenex.utils.DBUtils.getResultList(conn, sb.toString());
				int totalCount = 0;
				if (list.size() > 0) {
					java.util.Map m = (java.util.Map) list.get(0);
					totalCount = Integer.parseInt(m.get("ll_count").toString());
				}
				// A zero total is raised to 1 so the percentage division below cannot divide by
				// zero.
				if (totalCount == 0) {
					totalCount = 1;
				}
				// Integer percentage, truncated. With 2 of 3 participants finished, 100*2/3 = 66,
				// so a sign scale of 60 closes the task while 67 or 100 does not. Without a
				// finished count, 3 of 3 gives 100.
				if ((100 * finishCount / totalCount) >= signScale) {
					// 更新任务主表
					sb = new StringBuffer();
					sb.append("update wf_task_info ");
					sb.append("   set task_status='3'");
					sb.append("       ,finish_date=current timestamp ");
					sb.append(" where task_status='2' and task_id=").append(taskId);
					sb.append("       and task_type='3'");
					cn.com.selmenex.utils.DBUtils.go(conn, sb.toString());
				}
			}
		} catch (java.sql.SQLException e) {
			throw new StoreException(new StringBuffer("更新任务记录出错 #").append(wfid).toString(), e);
		}
	}

	/**
	 * 完成当前步骤的所有任务
	 *
	 * @param wfid      流程实例ID
	 * @param stepId    当前步骤ID
	 * @param dynamicId 对于动态实例，需要传入动态实例ID
	 * @param user      完成任务的用户
	 * @throws StoreException
	 */
	public void finishCurrentStepAllTask(long wfid, long stepId, int dynamicId, User user) throws StoreException {
		// Ignores the action: every task on the step in status '1' or '2' is set to '4' and its
		// open workitems to '2'. Then open workitems left under tasks already in status '3' are
		// force-finished too. Only wf_task_info and wf_task_workitem are updated here.
		try {
			// 查找该步骤未完成的任务
			StringBuffer sb = new StringBuffer();
			sb.append("select t.task_id ");
			sb.append(" from wf_task_info t ");
			sb.append(" where (t.task_status='1' or t.task_status='2') ");
			sb.append("      and t.wf_id=").append(wfid);
			sb.append("      and t.step_id=").append(stepId);
			if (dynamicId > -1) {
				sb.append("      and t.dynamic_instance_id=").append(dynamicId);
			}
			// 根据条件找到任务，然后循环设置任务为强制完成状态
			Connection conn = getConnection();
			java.util.List task = cn.com.selmenex.utils.DBUtils.getResultList(conn, sb.toString());
			java.util.Iterator iter = task.iterator();
			while (iter.hasNext()) {
				java.util.Map map = (java.util.Map) iter.next();
				String taskId = map.get("task_id").toString();
				// 更新任务主表
				sb = new StringBuffer();
				sb.append("update wf_task_info ");
				sb.append("   set task_status='4'");
				sb.append("       ,finish_date=current timestamp ");
				// No status guard is needed in this update, because the select above already
				// limited the IDs to status '1' or '2'.
				sb.append(" where task_id=").append(taskId);
				cn.com.selmenex.utils.DBUtils.go(conn, sb.toString());
				// 强制修改用户任务处理记录为已完成
				sb = new StringBuffer();
				sb.append(" update wf_task_workitem  ");
				sb.append("    set finish_date=current timestamp");
				if (user.getGrantor() == null) {
					sb.append(" ,is_grantor='0'");
				} else { // 授权用户处理标记设置为授权用户，grantorid为真实处理人ID，相当于他是代理这个人处理任务
					sb.append(" ,is_grantor='1'");
					sb.append("  ,grantor_id=?");
				}
				sb.append("        ,finish_status='2'");
				sb.append("  where task_id=").append(taskId);
				sb.append("        and finish_status='0'");
				// grantorParams yields either no parameters or just the grantor's ID, matching the
				// optional grantor_id placeholder.
				executeUpdate(conn, sb.toString(), grantorParams(user, new Object[0]));
			}

			// 强制修改所有已处理任务中未完成的处理记录为已完成
			sb = new StringBuffer();
			sb.append("select t.task_id ");
			sb.append(" from wf_task_info t ");
			// The second phase targets tasks that finishCurrentStepTask already closed as a whole
			// but that may still hold open workitems.
			sb.append(" where t.task_status='3' ");
			sb.append("      and t.wf_id=").append(wfid);
			sb.append("      and t.step_id=").append(stepId);
			if (dynamicId > -1) {
				sb.append("      and t.dynamic_instance_id=").append(dynamicId);
			}
			conn = getConnection();
			// 根据条件找到已处理任务，然后循环强制设置任务用户处理记录为已完成
			task = cn.com.selmenex.utils.DBUtils.getResultList(conn, sb.toString());
			java.util.Iterator finishedIter = task.iterator();
			while (finishedIter.hasNext()) {
				java.util.Map map = (java.util.Map) finishedIter.next();
				String taskId = map.get("task_id").toString();
				// 强制修改用户任务处理记录为已完成
				sb = new StringBuffer();
				sb.append("update wf_task_workitem ");
				sb.append("    set finish_date=current timestamp");
				if (user.getGrantor() == null) {
					sb.append(" ,is_grantor='0'");
				} else { // 授权用户处理标记设置为授权用户，grantorid为真实处理人ID，相当于他是代理这个人处理任务
					sb.append(" ,is_grantor='1'");
					sb.append("  ,grantor_id=?");
				}
				sb.append("        ,finish_status='2'");
				sb.append("  where task_id=").append(taskId);
				sb.append("        and finish_status='0'");
				executeUpdate(conn, sb.toString(), grantorParams(user, new Object[0]));
			}
		} catch (java.sql.SQLException e) {
			throw new StoreException(new StringBuffer("更新任务记录出错 #").append(wfid).toString(), e);
		}
	}

	/**
	 * 建立主子流程实例的关系
	 *
	 * @param entryid   主流程ID
	 * @param subflowid 子流程ID
	 * @param isSync    是否同步
	 * @throws StoreException
	 */
	public void createSubflowRelation(long entryid, long subflowid, String isSync) throws StoreException {
		// Links a parent entry to a subflow entry in wf_wfentry_sub. The row gets a new ID from
		// the "subwfid" key, and every value goes through a typed setter. isSync is stored exactly
		// as given.
		java.sql.PreparedStatement stmt = null;
		try {
			Connection conn = getConnection();
			long recordId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "subwfid");
			String sql = "INSERT INTO wf_wfentry_sub(record_id,wf_id,sub_wf_id,is_sync,create_date)  VALUES (?, ?, ?, ?, current timestamp)";
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, recordId);
			stmt.setLong(2, entryid);
			stmt.setLong(3, subflowid);
			stmt.setString(4, isSync);
			stmt.executeUpdate();
		} catch (java.sql.SQLException e) {
			throw new StoreException(new StringBuffer("建立主子流程实例关系的sql发生错误，主流程实例id=").append(entryid).toString(), e);
		} finally {
			cleanup(null, stmt, null);
		}
	}

	/**
	 * 生成子流程的输入输出参数记录
	 *
	 * @param wfId       子流程实例ID
	 * @param name       参数名
	 * @param type       参数类型
	 * @param dataType   字段数据类型 1--字符串，2--整型，3--浮点型，4--日期
	 * @param expression 参数表达式
	 * @param objValue   参数值
	 * @throws StoreException
	 */
	public void createWFEntryParamValue(long wfId, String name, String type, String dataType, String expression, Object objValue) throws StoreException {
		// Writes one parameter row. The value lands in exactly one of the four typed columns
		// chosen by dataType, and the other three are set to null.
		Connection conn = null;
		java.sql.PreparedStatement pst = null;
		try {
			conn = getConnection();
			StringBuffer sb = new StringBuffer();
			long recordId = cn.com.selmenex.utils.IDUtils.getRecNumID(conn, "wfparamid");
			// name, type, dataType and expression are bound first, in that order. Any value
			// placeholder is then added to params in the same position it takes in the SQL.
			sb.append("insert into WF_WFENTRY_PARAM(record_id,wf_id,param_name,param_type,data_type,param_express,string_value,int_value,float_value,date_value,create_date)");
			sb.append(" values(");
			sb.append(recordId);
			sb.append(",").append(wfId);
			java.util.List params = new LinkedList();
			sb.append(",?");
			params.add(name);
			sb.append(",?");
			params.add(type);
			sb.append(",?");
			params.add(dataType);
			sb.append(",?");
			params.add(expression);
			// A null value leaves all four value columns null, whatever the dataType is.
			if (objValue == null) {
				sb.append(",null,null,null,null");
			} else if (dataType.equals("1")) {
				// 字符串
				params.add((String) objValue);
				// String values take the first value column through a placeholder.
				sb.append(",?");
				sb.append(",null,null,null");
			} else if (dataType.equals("2")) {
				// 整型
				sb.append(",null");
				// For dataType "2" the integer goes directly into the SQL text. Integer 5 gives
				// ",null,5,null,null". A value of another class throws ClassCastException.
				sb.append(",").append(((Integer) objValue).intValue());
				sb.append(",null,null");
			} else if (dataType.equals("3")) {
				// 浮点型
				sb.append(",null,null");
				// For dataType "3" the double is appended as Java's decimal text into float_value.
				sb.append(",").append(((Double) objValue).doubleValue());
				sb.append(",null");
			} else if (dataType.equals("4")) {
				// 日期
				sb.append(",null,null,null");
				// The date is formatted as yyyy-MM-dd HH:mm:ss, bound and parsed with 'yyyy-mm-dd
				// hh24:mi:ss'.
				String strDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) objValue);
				// The formatted date is always 19 characters long, which matches the cast length
				// and the to_date mask.
				sb.append(",to_date(cast(? as varchar(19)),'yyyy-mm-dd hh24:mi:ss')");
				params.add(strDate.trim());
			}
			sb.append(",current timestamp");
			sb.append(")");
			Logger.debug(new StringBuffer("Db2Store createEntryParam(): ").append(sb.toString()).toString());
			pst = conn.prepareStatement(sb.toString());
			bindParams(pst, params.toArray());
			pst.executeUpdate();
			pst.close();
		} catch (java.lang.ClassCastException ee) {
			// A value whose Java class does not match dataType surfaces as this StoreException. In
			// the non-null branches above, this cast happens before the statement is prepared.
			throw new StoreException(new StringBuffer("子流程的输入输出参数 类型设置错误 请重新设置！ID:").append(wfId).toString(), ee);
		} catch (java.sql.SQLException e) {
			throw new StoreException(new StringBuffer("生成子流程的输入输出参数出现错误 ").append(" 子流程实例ID:").append(wfId).toString(), e);
		} finally {
			cleanup(conn, pst, null);
		}
	}

	/**
	 * Prepares, binds, runs and always closes its own statement. The connection stays open so the
	 * caller can issue further statements on it.
	 */
	private void executeUpdate(Connection conn, String sql, Object[] params) throws java.sql.SQLException {
		java.sql.PreparedStatement stmt = conn.prepareStatement(sql);
		try {
			bindParams(stmt, params);
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	/**
	 * Returns one HashMap per row, keyed by the lowercased column label, so callers read
	 * "ll_count" and "user_id". An empty result yields an empty list. The result set and statement
	 * are closed even if reading fails.
	 */
	private java.util.List queryList(Connection conn, String sql, Object[] params) throws java.sql.SQLException {
		java.sql.PreparedStatement stmt = conn.prepareStatement(sql);
		java.sql.ResultSet rs = null;
		try {
			bindParams(stmt, params);
			rs = stmt.executeQuery();
			java.sql.ResultSetMetaData meta = rs.getMetaData();
			java.util.List result = new LinkedList();
			while (rs.next()) {
				java.util.Map row = new java.util.HashMap();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				result.add(row);
			}
			return result;
		} finally {
			if (rs != null) {
				rs.close();
			}
			stmt.close();
		}
	}

	/**
	 * Parameters are bound 1-based in array order, each through setString of String.valueOf.
	 * Numbers such as IDs are therefore sent as text for DB2 to convert to the column type.
	 */
	private void bindParams(java.sql.PreparedStatement stmt, Object[] params) throws java.sql.SQLException {
		for (int i = 0; i < params.length; i++) {
			stmt.setString(i + 1, String.valueOf(params[i]));
		}
	}

	/**
	 * Without a grantor, the array is returned unchanged. Otherwise a new array one longer is
	 * built, with the grantor's ID first: [u1] becomes [g, u1], and [] becomes [g]. Callers rely
	 * on grantor_id=? being the first placeholder, which holds because it sits in the SET clause
	 * ahead of the WHERE placeholders.
	 */
	private Object[] grantorParams(User user, Object[] params) {
		if (user.getGrantor() == null) {
			return params;
		}
		Object[] result = new Object[params.length + 1];
		result[0] = user.getGrantor().getId();
		System.arraycopy(params, 0, result, 1, params.length);
		return result;
	}

}
