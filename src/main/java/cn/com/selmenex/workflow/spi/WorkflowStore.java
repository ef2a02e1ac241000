package cn.com.selmenex.workflow.spi;

import cn.com.selmenex.base.Environment;
import cn.com.selmenex.user.provider.User;
import cn.com.selmenex.workflow.StoreException;
import cn.com.selmenex.workflow.query.WorkflowExpressionQuery;
import cn.com.selmenex.workflow.query.WorkflowQuery;

import com.opensymphony.module.propertyset.PropertySet;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Persistence for entries, steps, tasks, subflow links and dynamic-instance split records.
 * Failures are reported as StoreException.
 */
public interface WorkflowStore
{
	/**
	 * Throws SQLException directly, unlike the other methods, which report failures as
	 * StoreException.
	 */
	public abstract Connection getConnection() throws SQLException;
	
	/**
	 * @param entryId the workflow entry id
	 * @param state the new state
	 * @param wfProcessId
	 * @throws StoreException
	 */
	public abstract void setEntryState(long entryId, int state, String wfProcessId) throws StoreException;

	/**
	 * One property set per entry, from the OpenSymphony PropertySet module.
	 */
	public abstract PropertySet getPropertySet(long entryId) throws StoreException;

	/**
	 * Creates a new step for the given entry. The new step should be returned.
	 * previousIds is an array of previous currentStep IDs. Implementations
	 * should return a Step when all previousStepIds have been satisfied.
	 * 
	 * @param entryId
	 * @param stepId
	 * @param owner
	 * @param status Status to assign to the step.
	 * @param previousStepIds  Can be null.
	 * @return A Step object, or null if the step is joined.
	*/
	public abstract Step createCurrentStep(long entryId, int stepId, String owner,
			Date startDate, Date dueDate, String status, long[] previousStepIds)
			throws StoreException;

	/**
	 * @param entryId the workflow instance id
	 * @param stepId the step id of the current processing node
	 * @param owner the owner of the current instance
	 * @param startDate the start time of the current processing node 
	 * @param dueDate
	 * @param subflowid
	 * @param dynamicInstanceId
	 */
	public abstract Step createCurrentStep(long entryId, int stepId, String owner,
			Date startDate, Date dueDate, String status, long[] previousStepIds,long subflowid,
			int dynamicInstanceId) throws StoreException;
	
	/**
	 * @param mainflowid
	 * @param subflowid
	 * @param relationType
	 */
	public abstract void createSubflowRelation(long mainflowid, long subflowid, String relationType)
			throws StoreException;
	
	/**
	 * Reads back the link that createSubflowRelation stored between a main flow and a subflow.
	 */
	public abstract long getMainflowIdFromSubflowId(long subflowid)
	throws StoreException;

	/**
	 * The returned entry's getId is the entryId that every per-entry method here expects.
	 */
	public abstract WorkflowEntry createEntry(String workflowName, int version, Map inputs)
			throws StoreException;

	/**
	 * Current steps and history steps are separate lists. moveToHistory takes a step out of the
	 * first list and puts it into the second.
	 */
	public abstract List findCurrentSteps(long entryId) throws StoreException;

	/**
	 * dynamicInstanceId narrows the lookup to one dynamic instance of the step; it matches
	 * Step.getDynamicInstanceId.
	 */
	public abstract List findDynamicNodeInfo(long entryId, int stepId, int dynamicInstanceId) throws StoreException;

	public abstract WorkflowEntry findEntry(long entryId) throws StoreException;

	public abstract List findHistorySteps(long entryId) throws StoreException;

	/**
	 * Receives configuration props and the Environment that carries this store's database access.
	 */
	public abstract void init(Map props, cn.com.selmenex.base.Environment env) throws StoreException;

	/**
	 * Returns a Step carrying the finishing action, caller and status; the step passed in is not
	 * returned.
	 */
	public abstract Step markFinished(Step step, int actionId, Date finishDate,
			String status, String caller) throws StoreException;

	public abstract void moveToHistory(Step step) throws StoreException;

	/**
	 * Two overloads: one for a plain WorkflowQuery and one for an expression-based query.
	 */
	public abstract List query(WorkflowQuery query) throws StoreException;

	public abstract List query(WorkflowExpressionQuery query)
			throws StoreException;

	public abstract void createCurrentStepTask(long entryId, int stepId, int actionId, String caller, Map inputs)
			throws StoreException;

	/**
	 * Finishes the user's tasks of the step for the action, in the dynamic instance given (-1: any).
	 * finishCurrentStepAllTask finishes every open task of the step instead.
	 */
	public abstract void finishCurrentStepTask(User user, long entryId, long stepId, long actionId, int dynamicInstanceId)
			throws StoreException;

	public abstract void finishCurrentStepAllTask(long entryId, long stepId, int dynamicInstanceId, User user)
			throws StoreException;
	
	/**
	 * 得到数据字典值从代码
	 * 
	 * @param table
	 * @param code
	 * @return
	 * @throws StoreException 
	 */
	public abstract String getDataDictValueFromCode(String table, String code)
			throws StoreException;

	/**
	 * dynamicInstanceId is an int, the same type as Step.getDynamicInstanceId.
	 */
	public abstract String getDynamicInstanceParamValue(int dynamicInstanceId,
			String code) throws StoreException;
	
	/**
	 * 根据父动态实例id查找当前动态子流程实例id保存表
	 * 
	 * @param entry
	 * @param childType
	 * @param parentId
	 * @param childId
	 * @return
	 * @throws StoreException 
	 */
	public abstract int createStaticeSplitRecord(WorkflowEntry entry,String childType,
			int parentId, int childId) throws StoreException;
	
	/**
	 * 若有父动态实例id返回，没有返回0
	 * 
	 * @param childId
	 * @return
	 * @throws StoreException 
	 */
	public abstract int getParentIdFromSplitTable(int childId) throws StoreException;
	
	/**
	 * 判断parentId实例是否为childId的父流程
	 * 
	 * @param parentId
	 * @param childId
	 * @return
	 * @throws StoreException 
	 */
	public abstract boolean twoDynamicIdIsChildRelation(int parentId,
			int childId) throws StoreException;
	
	/**
	 * 根据父动态实例id返回子实例id数组
	 * 
	 * @param entryId
	 * @param parentId
	 * @return
	 * @throws StoreException 
	 */
	public abstract List getChildIdsFromSplitTable(long entryId,int parentId) throws StoreException;
	
	/**
	 * 删除步骤实例相关记录表数据
	 * 
	 * @param entryId
	 * @param stepId
	 * @throws StoreException 
	 */
	public abstract void deleteAllStepRecord(long entryId,int stepId) throws StoreException;

	/**
	 * 创建工作流实例参数值
	 * 
	 * @param entryId
	 * @param name
	 * @param type
	 * @param dataType
	 * @param expression
	 * @param value
	 * @throws StoreException 
	 */
	public abstract void createWFEntryParamValue(long entryId,String name,String type,String dataType,String expression,Object value) throws StoreException;
}
