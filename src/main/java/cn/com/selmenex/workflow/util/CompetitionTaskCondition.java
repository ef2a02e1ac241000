/*
 * Passes only when the calling user has signed for a still-unfinished work item of a type '1' task
 * at this entry's configured step and action, optionally narrowed to the current dynamic instance.
 * It counts the matching wf_task_info and wf_task_workitem rows through DBUtils on the environment
 * connection, and any positive count counts as permission. SQL failures and unparseable numbers
 * give false.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.utils.DBUtils;
import cn.com.selmenex.workflow.Condition;
import cn.com.selmenex.workflow.WorkflowContext;
import cn.com.selmenex.workflow.spi.WorkflowEntry;

import com.opensymphony.module.propertyset.PropertySet;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class CompetitionTaskCondition implements Condition {

	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
		try {
			boolean hasRight = false;
			WorkflowContext context = (WorkflowContext) transientVars.get("context");
			WorkflowEntry entry = (WorkflowEntry) transientVars.get("entry");
			String stepId = (String) args.get("step_id");
			String actionId = (String) args.get("action_id");
			String dynamicId = "";
			// A value made only of spaces passes this check but trims to empty, so in the end it
			// adds no instance filter.
			if (transientVars.get("dynamic_instance_id") != null
					&& !transientVars.get("dynamic_instance_id").toString()
							.equals("")) {
				dynamicId = transientVars.get("dynamic_instance_id").toString()
						.trim();
			}
			String caller = context.getCaller();
			StringBuffer sb = new StringBuffer();
			sb.append("select count(*) ll_count ");
			sb.append(" from wf_task_info t,wf_task_workitem i ");
			sb.append(" where t.task_id = i.task_id ");
			sb.append("       and t.wf_id=").append(entry.getId());
			sb.append("       and t.task_type='1' ");
			sb.append("       and t.step_id=").append(stepId);
			sb.append("       and t.action_id=").append(actionId);
			// Both an empty value and -1 mean no dynamic instance. For 12 the query gains and
			// t.dynamic_instance_id=12, and for -1 it stays unfiltered. A non-numeric value throws
			// NumberFormatException, which makes the condition fail.
			if (!dynamicId.equals("") && !dynamicId.equals("-1")) {
				sb.append("       and t.dynamic_instance_id=").append(Long.parseLong(dynamicId));
			}
			sb.append("       and t.task_status='2'");// 已签收
			sb.append("       and i.finish_status='0'");// 未完成
			sb.append("       and i.sign_user_id='").append(caller == null ? null : caller.replace("'", "''")).append("'");
			Connection conn = context.getEnv().getCon();
			List list = DBUtils.getResultList(conn, sb.toString());
			if (list.size() > 0) {
				Map map = (Map) list.get(0);
				int llCount = Integer.parseInt(map.get("ll_count").toString());
				if (llCount > 0) {
					hasRight = true;
				}
			}
			return hasRight;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}

}
