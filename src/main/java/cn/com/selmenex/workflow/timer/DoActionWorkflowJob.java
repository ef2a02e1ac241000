/*
 * Quartz job that advances every activated instance of one workflow name and version. It reads
 * flowName, flowVersion, userId, dsnName and inputs from the job data, queries wf_wfentry for
 * matching instance ids, then runs each available action on each instance through BasicWorkflow
 * inside one transaction. A single inputs map is reused for all actions, with dynamicInstanceId
 * set or removed per action. A workflow or SQL failure rolls the whole batch back and is logged,
 * and the connection is closed in every case.
 */
package cn.com.selmenex.workflow.timer;

import cn.com.selmenex.base.Environment;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.utils.DBUtils;
import cn.com.selmenex.workflow.Workflow;
import cn.com.selmenex.workflow.WorkflowException;
import cn.com.selmenex.workflow.basic.BasicWorkflow;
import cn.com.selmenex.workflow.spi.SimpleAction;
import cn.com.selmenex.workflow.spi.WorkflowEntry;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DoActionWorkflowJob implements Job{

	@SuppressWarnings("unchecked")
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		//取得传入Job的参数
		JobDataMap data = jobExecutionContext.getJobDetail().getJobDataMap();
		String flowname = data.getString("flowName");
		String flowversion = data.getString("flowVersion");
		// A missing or non-numeric flowVersion throws NumberFormatException out of execute, since
		// this runs before the try block.
		int version = Integer.parseInt(flowversion);
		String userid = data.getString("userId");
		String dsnName = data.getString("dsnName");
		Map inputs = (Map)data.get("inputs");
		Environment env = new Environment(dsnName);
		try{
			StringBuffer sql = new StringBuffer();
			sql.append("select e.id from wf_wfentry e where e.state=").append(WorkflowEntry.ACTIVATED);
			// 流程名中的单引号需转义
			sql.append("   and e.name='").append(flowname == null ? null : flowname.replace("'", "''")).append("'");
			sql.append("    and e.version=").append(version);
			List list = DBUtils.getResultList(env.getCon(), sql.toString());
			// The transaction starts only when at least one instance matches; with none, nothing
			// is begun or committed.
			if(list.size() > 0){
				env.beginTransaction();
				Workflow wf = new BasicWorkflow(userid,env);
				for(Iterator iter = list.iterator();iter.hasNext();){
					Map map = (Map)iter.next();
					long wfid = Long.parseLong(map.get("id").toString());
					List actions = wf.getAvailableActions(wfid,inputs);
					for(int i=0;i<actions.size();i++){
						SimpleAction action = (SimpleAction)actions.get(i);
						// Because inputs is shared across iterations, the key must be removed for
						// a non-dynamic action, or an earlier action's id would be passed along to
						// this call.
						if(action.getDynamicInstanceId()>0){
							//如果当前步骤是动态子流程，则添加动态子流程ID
							inputs.put("dynamicInstanceId", new Integer(action.getDynamicInstanceId()));
						}else{
							inputs.remove("dynamicInstanceId");
						}
						wf.doAction(wfid,action.getActionId(),inputs);
					}
				}
				env.commitConnection();
			}
		}catch(WorkflowException e){
			try {
				env.rollbackConnection();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			Logger.info("服务器定时执行流程"+flowname+" 的流转，发生工作流异常！");
			e.printStackTrace();
		}catch(SQLException e){
			try {
				env.rollbackConnection();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			Logger.info("服务器定时执行流程"+flowname+" 的流转，发生数据库操作发生异常！");
			e.printStackTrace();
		}finally{
			try {
				env.closeConnection();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}
