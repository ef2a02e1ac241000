/*
 * Persists workflow entries and their steps in relational tables through plain JDBC on the
 * connection of the Environment passed to init, so init must run before any database call. Current
 * steps live in wf_currentstep with predecessor links in wf_currentstep_prev. markFinished fills
 * in the outcome, then moveToHistory copies both rows to the history tables and deletes the
 * originals. Reads go through findSteps and queryList and writes through update, all binding with
 * bind. Every SQLException becomes a StoreException naming the ids involved.
 */
package cn.com.selmenex.workflow.spi.jdbc;

import cn.com.selmenex.base.Environment;
import cn.com.selmenex.utils.IDUtils;
import cn.com.selmenex.workflow.StoreException;
import cn.com.selmenex.workflow.WorkflowContext;
import cn.com.selmenex.workflow.query.Expression;
import cn.com.selmenex.workflow.query.FieldExpression;
import cn.com.selmenex.workflow.query.NestedExpression;
import cn.com.selmenex.workflow.query.WorkflowExpressionQuery;
import cn.com.selmenex.workflow.query.WorkflowQuery;
import cn.com.selmenex.workflow.spi.SimpleStep;
import cn.com.selmenex.workflow.spi.SimpleWorkflowEntry;
import cn.com.selmenex.workflow.spi.Step;
import cn.com.selmenex.workflow.spi.WorkflowEntry;
import cn.com.selmenex.workflow.spi.WorkflowStore;
import cn.com.selmenex.workflow.util.PropertySetDelegateImpl;

import com.opensymphony.module.propertyset.PropertySet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>描述：JDBC工作流存储，流程实例、当前步骤、历史步骤、动态实例分支记录和实例查询</p>
 * <p>任务的建立与完成、主子流程关系及子流程参数由各数据库的子类实现。
 * 所有操作使用Environment的同一个连接，本类不提交也不关闭该连接。</p>
 */
public abstract class JDBCWorkflowStore implements WorkflowStore {
	/** 步骤表的列，当前步骤表和历史步骤表相同 */
	private static final String STEP_COLUMNS = "id,entry_id,step_id,action_id,owner,start_date,due_date,finish_date,status,caller,subflow_id,dynamic_instance_id";
	/** FieldExpression的字段对应的列，下标为字段常量 */
	private static final String[] FIELD_COLUMNS = { null, "name", "state", "version", "creator", "step_id", "owner", "status" };
	/** FieldExpression的运算符，下标为运算符常量 */
	private static final String[] OPERATORS = { null, "=", "<>", ">", "<" };

	/**
	 * Set by init; every database method reaches the connection through it, so a null env fails at
	 * the first query.
	 */
	protected Environment env;

	public void init(Map props, Environment env) throws StoreException {
		this.env = env;
	}

	public Connection getConnection() throws SQLException {
		// Each call returns the connection Environment holds at that moment, so all statements
		// here, including the nested ones in findSteps, share one connection.
		return env.getCon();
	}

	/**
	 * 关闭结果集和语句，连接属于Environment，保持打开
	 */
	protected void cleanup(Connection conn, Statement stmt, ResultSet rs) {
		// The result set is closed before its statement, and an SQLException while closing is only
		// logged so it does not replace a value or exception already leaving the caller.
		try {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			cn.com.selmenex.util.Logger.debug(new StringBuffer("JDBCWorkflowStore 关闭语句出错: ").append(e.getMessage()).toString());
		}
	}

	public WorkflowEntry createEntry(String workflowName, int version, Map inputs) throws StoreException {
		// 创建人为运算上下文中的当前用户
		String creator = null;
		// Without a context entry in inputs the creator is stored as null.
		if (inputs != null && inputs.get("context") != null) {
			creator = ((WorkflowContext) inputs.get("context")).getCaller();
		}
		PreparedStatement stmt = null;
		try {
			Connection conn = getConnection();
			// The entry id is taken from IDUtils under the key entryid before the insert, so the
			// returned entry carries the same id as the row.
			long id = IDUtils.getRecNumID(conn, "entryid");
			stmt = conn.prepareStatement("insert into wf_wfentry(id,name,version,state,creator,create_date) values(?,?,?,?,?,?)");
			stmt.setLong(1, id);
			stmt.setString(2, workflowName);
			stmt.setInt(3, version);
			// Every new entry starts in WorkflowEntry.CREATED and is returned with initialized
			// true, matching what findEntry reports later.
			stmt.setInt(4, WorkflowEntry.CREATED);
			stmt.setString(5, creator);
			stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
			return new SimpleWorkflowEntry(id, workflowName, version, creator, WorkflowEntry.CREATED, true);
		} catch (SQLException e) {
			throw new StoreException(new StringBuffer("创建流程实例出错，流程名称:").append(workflowName).append(" 版本:").append(version).toString(), e);
		} finally {
			cleanup(null, stmt, null);
		}
	}

	public WorkflowEntry findEntry(long entryId) throws StoreException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getConnection().prepareStatement("select name,version,state,creator from wf_wfentry where id=?");
			stmt.setLong(1, entryId);
			rs = stmt.executeQuery();
			// No row means no entry: null is returned instead of an exception.
			if (!rs.next()) {
				return null;
			}
			// Columns are read by position (name 1, version 2, state 3, creator 4), while the
			// constructor takes creator before state, hence the 4 then 3 order.
			return new SimpleWorkflowEntry(entryId, rs.getString(1), rs.getInt(2), rs.getString(4), rs.getInt(3), true);
		} catch (SQLException e) {
			throw new StoreException(new StringBuffer("查找流程实例出错，流程实例ID:").append(entryId).toString(), e);
		} finally {
			cleanup(null, stmt, rs);
		}
	}

	public void setEntryState(long entryId, int state, String wfProcessId) throws StoreException {
		try {
			update("update wf_wfentry set state=? where id=?", new Object[] { Integer.valueOf(state), Long.valueOf(entryId) });
		} catch (SQLException e) {
			throw new StoreException(new StringBuffer("修改流程实例状态出错，流程实例ID:").append(entryId).append(" 状态:").append(state).toString(), e);
		}
	}

	public PropertySet getPropertySet(long entryId) throws StoreException {
		return new PropertySetDelegateImpl().getPropertySet(entryId);
	}

	public Step createCurrentStep(long entryId, int stepId, String owner, Date startDate, Date dueDate, String status,
			long[] previousStepIds) throws StoreException {
		// Short form for ordinary steps: subflow id 0 means no subflow and dynamic instance -1
		// means the main line.
		return createCurrentStep(entryId, stepId, owner, startDate, dueDate, status, previousStepIds, 0, -1);
	}

	/**
	 * subflowid是同步子流程节点关联的子流程实例ID（写入subflow_id），dynamicInstanceId是动态实例ID，主线上为-1
	 */
	public Step createCurrentStep(long entryId, int stepId, String owner, Date startDate, Date dueDate, String status,
			long[] previousStepIds, long subflowid, int dynamicInstanceId) throws StoreException {
		try {
			Connection conn = getConnection();
			// The step record id comes from IDUtils under stepid and is used for the row, its
			// predecessor links and the returned object.
			long id = IDUtils.getRecNumID(conn, "stepid");
			// action_id is written as the literal 0, and finish_date and caller stay unset until
			// markFinished fills them.
			update("insert into wf_currentstep(id,entry_id,step_id,action_id,owner,start_date,due_date,status,subflow_id,dynamic_instance_id) values(?,?,?,0,?,?,?,?,?,?)",
					new Object[] { Long.valueOf(id), Long.valueOf(entryId), Integer.valueOf(stepId), owner, startDate, dueDate, status,
							Long.valueOf(subflowid), Integer.valueOf(dynamicInstanceId) });
			// 记录前一步骤
			if (previousStepIds != null) {
				// One wf_currentstep_prev row per predecessor; for example, previous ids {12, 15}
				// for record 20 give rows (20,12) and (20,15), and a null or empty array writes
				// none.
				for (int i = 0; i < previousStepIds.length; i++) {
					update("insert into wf_currentstep_prev(id,previous_id) values(?,?)",
							new Object[] { Long.valueOf(id), Long.valueOf(previousStepIds[i]) });
				}
			}
			// The returned step mirrors the row just written: action 0, no finish date and no
			// caller.
			return new SimpleStep(id, entryId, stepId, 0, owner, startDate, dueDate, null, status, previousStepIds, null,
					subflowid, dynamicInstanceId);
		} catch (SQLException e) {
			throw new StoreException(new StringBuffer("创建当前步骤出错，流程实例ID:").append(entryId).append(" 步骤ID:").append(stepId).toString(), e);
		}
	}

	public Step markFinished(Step step, int actionId, Date finishDate, String status, String caller) throws StoreException {
		try {
			// Updates the current row in place; the step stays in wf_currentstep until
			// moveToHistory copies these values across, so this must run first for the history row
			// to hold them.
			update("update wf_currentstep set action_id=?,finish_date=?,status=?,caller=? where id=?",
					new Object[] { Integer.valueOf(actionId), finishDate, status, caller, Long.valueOf(step.getId()) });
		} catch (SQLException e) {
			throw new StoreException(new StringBuffer("完成当前步骤出错，步骤记录ID:").append(step.getId()).toString(), e);
		}
		// The result is a new SimpleStep with the outcome fields replaced and all other values
		// taken from the given step, which is left as it was.
		return new SimpleStep(step.getId(), step.getEntryId(), step.getStepId(), actionId, step.getOwner(), step.getStartDate(),
				step.getDueDate(), finishDate, status, step.getPreviousStepIds(), caller, step.getSubflowid(),
				step.getDynamicInstanceId());
	}

	/**
	 * 当前步骤记录及其前一步骤记录移入历史表
	 */
	public void moveToHistory(Step step) throws StoreException {
		Object[] id = new Object[] { Long.valueOf(step.getId()) };
		try {
			// Both inserts select from the current tables, so they must run before the deletes;
			// the same STEP_COLUMNS list on both sides keeps the columns aligned.
			update(new StringBuffer("insert into wf_historystep(").append(STEP_COLUMNS).append(") select ").append(STEP_COLUMNS)
					.append(" from wf_currentstep where id=?").toString(), id);
			update("insert into wf_historystep_prev(id,previous_id) select id,previous_id from wf_currentstep_prev where id=?", id);
			// Predecessor links are removed before the step row, and after this the step exists
			// only in the history tables.
			update("delete from wf_currentstep_prev where id=?", id);
			update("delete from wf_currentstep where id=?", id);
		} catch (SQLException e) {
			throw new StoreException(new StringBuffer("步骤移入历史出错，步骤记录ID:").append(step.getId()).toString(), e);
		}
	}

	public List findCurrentSteps(long entryId) throws StoreException {
		// Returns current steps of every dynamic instance together; findDynamicNodeInfo narrows
		// this to one step id in one instance.
		return findSteps("wf_currentstep", "entry_id=? order by id", new Object[] { Long.valueOf(entryId) });
	}

	/**
	 * 历史步骤，最近完成的在前
	 */
	public List findHistorySteps(long entryId) throws StoreException {
		// Ties on finish_date fall back to the higher record id first.
		return findSteps("wf_historystep", "entry_id=? order by finish_date desc,id desc", new Object[] { Long.valueOf(entryId) });
	}

	public List findDynamicNodeInfo(long entryId, int stepId, int dynamicInstanceId) throws StoreException {
		// Matches one step definition inside one dynamic instance; pass -1 for the main line.
		return findSteps("wf_currentstep", "entry_id=? and step_id=? and dynamic_instance_id=? order by id",
				new Object[] { Long.valueOf(entryId), Integer.valueOf(stepId), Integer.valueOf(dynamicInstanceId) });
	}

	public int createStaticeSplitRecord(WorkflowEntry entry, String childType, int parentId, int childId) throws StoreException {
		try {
			// childId becomes the dynamic_instance_id of the new row and is returned as given; no
			// id is generated here.
			update("insert into wf_split_record(wf_id,child_type,parent_id,dynamic_instance_id) values(?,?,?,?)",
					new Object[] { Long.valueOf(entry.getId()), childType, Integer.valueOf(parentId), Integer.valueOf(childId) });
		} catch (SQLException e) {
			throw new StoreException(new StringBuffer("记录动态实例分支出错，流程实例ID:").append(entry.getId()).append(" 动态实例ID:").append(childId).toString(), e);
		}
		return childId;
	}

	public int getParentIdFromSplitTable(int childId) throws StoreException {
		List list = queryList("select parent_id from wf_split_record where dynamic_instance_id=?", new Object[] { Integer.valueOf(childId) },
				new StringBuffer("查找父动态实例出错，动态实例ID:").append(childId));
		// Returns 0 when the child has no recorded parent; if several rows match, the first one
		// the database returns is used.
		return list.isEmpty() ? 0 : ((Number) ((Map) list.get(0)).get("parent_id")).intValue();
	}

	public boolean twoDynamicIdIsChildRelation(int parentId, int childId) throws StoreException {
		// True exactly when a wf_split_record row links these two ids directly; indirect ancestry
		// is not followed.
		return !queryList("select parent_id from wf_split_record where parent_id=? and dynamic_instance_id=?",
				new Object[] { Integer.valueOf(parentId), Integer.valueOf(childId) },
				new StringBuffer("判断动态实例父子关系出错，动态实例ID:").append(childId)).isEmpty();
	}

	public List getChildIdsFromSplitTable(long entryId, int parentId) throws StoreException {
		// Returns the row maps from queryList, each with a dynamic_instance_id key, not bare
		// numbers, so the value must be taken from each map.
		return queryList("select dynamic_instance_id from wf_split_record where wf_id=? and parent_id=? order by dynamic_instance_id",
				new Object[] { Long.valueOf(entryId), Integer.valueOf(parentId) },
				new StringBuffer("查找子动态实例出错，流程实例ID:").append(entryId).append(" 父ID:").append(parentId));
	}

	/**
	 * 删除该流程实例该步骤的任务、任务用户、抄送和工作项记录
	 */
	public void deleteAllStepRecord(long entryId, int stepId) throws StoreException {
		// The tables are emptied in this order with wf_task_info last; a failing delete stops the
		// loop, and the deletes already run stay on the shared connection.
		String[] tables = { "wf_task_workitem", "wf_task_copy_user", "wf_task_info_user", "wf_task_info" };
		try {
			for (int i = 0; i < tables.length; i++) {
				update(new StringBuffer("delete from ").append(tables[i]).append(" where wf_id=? and step_id=?").toString(),
						new Object[] { Long.valueOf(entryId), Integer.valueOf(stepId) });
			}
		} catch (SQLException e) {
			throw new StoreException(new StringBuffer("删除步骤任务记录出错，流程实例ID:").append(entryId).append(" 步骤ID:").append(stepId).toString(), e);
		}
	}

	/**
	 * 数据字典表table中代码code对应的值（value列），没有时返回null
	 */
	public String getDataDictValueFromCode(String table, String code) throws StoreException {
		List list = queryList(new StringBuffer("select value from ").append(table).append(" where code=?").toString(),
				new Object[] { code }, new StringBuffer("读数据字典出错，表:").append(table).append(" 代码:").append(code));
		// If several rows share the code, the first one returned is used.
		return list.isEmpty() ? null : (String) ((Map) list.get(0)).get("value");
	}

	public String getDynamicInstanceParamValue(int dynamicInstanceId, String code) throws StoreException {
		List list = queryList("select param_value from wf_dynamic_param where dynamic_instance_id=? and param_code=?",
				new Object[] { Integer.valueOf(dynamicInstanceId), code },
				new StringBuffer("读动态实例参数出错，动态实例ID:").append(dynamicInstanceId).append(" 参数:").append(code));
		// Null when no parameter with this code is stored for the instance.
		return list.isEmpty() ? null : (String) ((Map) list.get(0)).get("param_value");
	}

	public long getMainflowIdFromSubflowId(long subflowid) throws StoreException {
		List list = queryList("select wf_id from wf_wfentry_sub where sub_wf_id=?", new Object[] { Long.valueOf(subflowid) },
				new StringBuffer("查找主流程实例出错，子流程实例ID:").append(subflowid));
		// 0 when the subflow entry has no recorded main flow.
		return list.isEmpty() ? 0 : ((Number) ((Map) list.get(0)).get("wf_id")).longValue();
	}

	public List query(WorkflowQuery query) throws StoreException {
		// A WorkflowQuery wraps a single FieldExpression, so both overloads share the same SQL
		// builder.
		return queryEntries(query.getExpression());
	}

	public List query(WorkflowExpressionQuery query) throws StoreException {
		return queryEntries(query.getExpression());
	}

	/**
	 * 按表达式树查询流程实例ID（Long）
	 */
	private List queryEntries(Expression expression) throws StoreException {
		// The alias e is needed because step conditions refer back to e.id from inside their
		// exists subqueries.
		StringBuffer sb = new StringBuffer("select id from wf_wfentry e where ");
		List params = new ArrayList();
		// params is filled in the same left-to-right order in which the ? placeholders are
		// appended.
		appendExpression(sb, expression, params);
		sb.append(" order by id");
		List rows = queryList(sb.toString(), params.toArray(), new StringBuffer("查询流程实例出错: ").append(sb));
		List ids = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			// The driver may return the id as any Number type, so it is normalised to Long.
			ids.add(Long.valueOf(((Number) ((Map) rows.get(i)).get("id")).longValue()));
		}
		return ids;
	}

	/**
	 * 组合表达式按AND/OR递归展开；流程实例字段比较wf_wfentry的列，步骤字段按上下文在当前步骤表或历史步骤表中查找
	 */
	private void appendExpression(StringBuffer sb, Expression expression, List params) {
		// Negation wraps the whole parenthesised node, for example not (e.state=?).
		if (expression.isNegate()) {
			sb.append("not ");
		}
		sb.append("(");
		// Example: an AND node holding NAME EQUALS "leave" and a negated STEP HISTORY_STEPS EQUALS
		// 3 yields ((e.name=?) and not (exists (select 1 from wf_historystep s where
		// s.entry_id=e.id and s.step_id=?))) with params ["leave", 3].
		if (expression.isNested()) {
			NestedExpression nested = (NestedExpression) expression;
			for (int i = 0; i < nested.getExpressionCount(); i++) {
				if (i > 0) {
					// One operator joins all children of a nested node, and any value other than
					// OR joins them with and.
					sb.append(nested.getExpressionOperator() == NestedExpression.OR ? " or " : " and ");
				}
				appendExpression(sb, nested.getExpression(i), params);
			}
		} else {
			FieldExpression field = (FieldExpression) expression;
			// The field and operator constants index the lookup arrays directly, so only fields 1
			// to 7 and operators 1 to 4 give a column and an operator; other values fail here.
			String compare = new StringBuffer(FIELD_COLUMNS[field.getField()]).append(OPERATORS[field.getOperator()]).append("?").toString();
			// Fields 1 to 4 (name, state, version, creator) are entry columns; STEP, OWNER and
			// STATUS are tested through an exists subquery on one step table.
			if (field.getField() < FieldExpression.STEP) {
				sb.append("e.").append(compare);
			} else {
				sb.append("exists (select 1 from ");
				// Only HISTORY_STEPS selects the history table; ENTRY and CURRENT_STEPS both
				// search the current steps.
				sb.append(field.getContext() == FieldExpression.HISTORY_STEPS ? "wf_historystep" : "wf_currentstep");
				sb.append(" s where s.entry_id=e.id and s.").append(compare).append(")");
			}
			// Exactly one bound value per leaf, matching its single placeholder.
			params.add(field.getValue());
		}
		sb.append(")");
	}

	/**
	 * 查询步骤表，带出每个步骤的前一步骤ID
	 */
	private List findSteps(String table, String where, Object[] params) throws StoreException {
		// where is appended as given and must contain exactly as many ? as params has values.
		StringBuffer sb = new StringBuffer("select ").append(STEP_COLUMNS).append(" from ").append(table).append(" where ").append(where);
		List steps = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection conn = getConnection();
			stmt = conn.prepareStatement(sb.toString());
			bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				long id = rs.getLong("id");
				// Predecessor ids come from the companion table named after table plus _prev, one
				// extra query per step row and sorted ascending; the outer SQL is passed as the
				// error message.
				List prev = queryList(new StringBuffer("select previous_id from ").append(table).append("_prev where id=? order by previous_id").toString(),
						new Object[] { Long.valueOf(id) }, sb);
				long[] previousIds = new long[prev.size()];
				for (int i = 0; i < previousIds.length; i++) {
					previousIds[i] = ((Number) ((Map) prev.get(i)).get("previous_id")).longValue();
				}
				// Columns are read by label; a null subflow_id reads as 0 through getLong, which
				// matches the no-subflow value.
				steps.add(new SimpleStep(id, rs.getLong("entry_id"), rs.getInt("step_id"), rs.getInt("action_id"), rs.getString("owner"),
						rs.getTimestamp("start_date"), rs.getTimestamp("due_date"), rs.getTimestamp("finish_date"), rs.getString("status"),
						previousIds, rs.getString("caller"), rs.getLong("subflow_id"), rs.getInt("dynamic_instance_id")));
			}
			return steps;
		} catch (SQLException e) {
			throw new StoreException(new StringBuffer("查找步骤出错: ").append(sb).toString(), e);
		} finally {
			cleanup(null, stmt, rs);
		}
	}

	/**
	 * 执行查询，每行一个Map，键为小写的列标签
	 */
	private List queryList(String sql, Object[] params, StringBuffer message) throws StoreException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getConnection().prepareStatement(sql);
			bind(stmt, params);
			rs = stmt.executeQuery();
			List list = new ArrayList();
			while (rs.next()) {
				Map row = new HashMap();
				// Keys are lower-cased labels, so lookups such as parent_id work whether the
				// driver reports names in upper or lower case; values keep the driver's Java
				// types.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				list.add(row);
			}
			return list;
		} catch (SQLException e) {
			throw new StoreException(message.toString(), e);
		} finally {
			cleanup(null, stmt, rs);
		}
	}

	private void update(String sql, Object[] params) throws SQLException {
		// The statement is prepared outside the try, so a failed prepare leaves nothing to close;
		// the SQLException goes to the caller, which wraps it with its own message.
		PreparedStatement stmt = getConnection().prepareStatement(sql);
		try {
			bind(stmt, params);
			stmt.executeUpdate();
		} finally {
			cleanup(null, stmt, null);
		}
	}

	/**
	 * 绑定参数：日期按Timestamp，空值按字符串类型的null
	 */
	private void bind(PreparedStatement stmt, Object[] params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			// Any java.util.Date, subclasses included, is bound as a Timestamp of the same
			// millisecond time.
			if (params[i] instanceof Date) {
				stmt.setTimestamp(i + 1, new Timestamp(((Date) params[i]).getTime()));
			} else if (params[i] == null) {
				// Every null is typed as VARCHAR whatever the target column, for example a null
				// due date in createCurrentStep.
				stmt.setNull(i + 1, java.sql.Types.VARCHAR);
			} else {
				stmt.setObject(i + 1, params[i]);
			}
		}
	}
}
