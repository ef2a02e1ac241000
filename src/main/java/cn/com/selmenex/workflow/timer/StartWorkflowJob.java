/*
 * Quartz job that starts one new instance of a workflow by name and version, using the flowName,
 * flowVersion, userId, dsnName and inputs entries of its job data. It loads the workflow
 * descriptor, takes its first initial action and initializes the instance inside a transaction
 * that is committed on success. Each caught workflow exception kind and SQL failure rolls back and
 * logs its own message, and the connection is closed in every case.
 */
package cn.com.selmenex.workflow.timer;

import cn.com.selmenex.base.Environment;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.workflow.InvalidActionException;
import cn.com.selmenex.workflow.InvalidEntryStateException;
import cn.com.selmenex.workflow.InvalidInputException;
import cn.com.selmenex.workflow.InvalidRoleException;
import cn.com.selmenex.workflow.Workflow;
import cn.com.selmenex.workflow.WorkflowException;
import cn.com.selmenex.workflow.basic.BasicWorkflow;
import cn.com.selmenex.workflow.loader.ActionDescriptor;
import cn.com.selmenex.workflow.loader.WorkflowDescriptor;

import java.sql.SQLException;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class StartWorkflowJob implements Job{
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
			env.beginTransaction();
			Workflow wf = new BasicWorkflow(userid,env);
			WorkflowDescriptor wd = wf.getWorkflowDescriptor(flowname,version);
			// Only the first initial action is used; an empty list throws
			// IndexOutOfBoundsException, which none of the catches below handles.
			ActionDescriptor action = (ActionDescriptor)wd.getInitialActions().get(0);
			wf.initialize(flowname,version,action.getId(),inputs);
			env.commitConnection();
		} catch (InvalidActionException e) {
			// Each catch rolls back before logging, so no partial initialization is left pending
			// when the connection is closed below.
			try {
				env.rollbackConnection();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			Logger.info("服务器定时启动流程"+flowname+" 的初始化动作id是无效的，导致不能启动流程实例！");
			e.printStackTrace();
		} catch (InvalidRoleException e) {
			try {
				env.rollbackConnection();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			Logger.info("服务器定时启动流程"+flowname+" 的当前用户角色是无效的，导致不能启动流程实例！");
			e.printStackTrace();
		} catch (InvalidInputException e) {
			try {
				env.rollbackConnection();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			Logger.info("服务器定时启动流程"+flowname+" 的输入对象是无效的，导致不能启动流程实例！");
			e.printStackTrace();
		} catch (InvalidEntryStateException e) {
			try {
				env.rollbackConnection();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			Logger.info("服务器定时启动流程"+flowname+" 的流程实例状态异常，导致不能启动流程实例！");
			e.printStackTrace();
		} catch(WorkflowException e){
			try {
				env.rollbackConnection();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			Logger.info("服务器定时启动流程"+flowname+" 发生工作流异常！");
			e.printStackTrace();
		}catch(SQLException e){
			try {
				env.rollbackConnection();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			Logger.info("服务器定时启动流程"+flowname+" 数据库操作发生异常！");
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
