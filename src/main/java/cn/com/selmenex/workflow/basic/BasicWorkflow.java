/*
 * Runs workflow instances. It creates the store and the definition factory from class names in
 * ConnectionConfig, then starts instances, runs actions on their current steps, and routes each
 * chosen result to a new step, a split, a join or a subflow. Each action keeps one order:
 * conditions, validators, pre-functions, result choice and routing, then post-functions.
 * Conditions, validators and functions are classes created by name on every use, and each receives
 * a transientVars map with the inputs and the engine's own keys. When a synchronous subflow
 * completes, its parent resumes from the subflow node.
 */
package cn.com.selmenex.workflow.basic;

import cn.com.selmenex.ajax.ConnectionConfig;
import cn.com.selmenex.base.Environment;
import cn.com.selmenex.user.UserException;
import cn.com.selmenex.user.UserManager;
import cn.com.selmenex.user.provider.User;
import cn.com.selmenex.utils.IDUtils;
import cn.com.selmenex.workflow.Condition;
import cn.com.selmenex.workflow.FactoryException;
import cn.com.selmenex.workflow.FunctionProvider;
import cn.com.selmenex.workflow.InvalidActionException;
import cn.com.selmenex.workflow.InvalidEntryStateException;
import cn.com.selmenex.workflow.InvalidRoleException;
import cn.com.selmenex.workflow.StoreException;
import cn.com.selmenex.workflow.Validator;
import cn.com.selmenex.workflow.Workflow;
import cn.com.selmenex.workflow.WorkflowContext;
import cn.com.selmenex.workflow.WorkflowException;
import cn.com.selmenex.workflow.loader.ActionDescriptor;
import cn.com.selmenex.workflow.loader.ConditionDescriptor;
import cn.com.selmenex.workflow.loader.ConditionalResultDescriptor;
import cn.com.selmenex.workflow.loader.ConditionsDescriptor;
import cn.com.selmenex.workflow.loader.FunctionDescriptor;
import cn.com.selmenex.workflow.loader.JoinDescriptor;
import cn.com.selmenex.workflow.loader.ResultDescriptor;
import cn.com.selmenex.workflow.loader.SplitDescriptor;
import cn.com.selmenex.workflow.loader.StepDescriptor;
import cn.com.selmenex.workflow.loader.SubflowDescriptor;
import cn.com.selmenex.workflow.loader.ValidatorDescriptor;
import cn.com.selmenex.workflow.loader.WorkflowDescriptor;
import cn.com.selmenex.workflow.loader.WorkflowFactory;
import cn.com.selmenex.workflow.spi.SimpleAction;
import cn.com.selmenex.workflow.spi.Step;
import cn.com.selmenex.workflow.spi.WorkflowEntry;
import cn.com.selmenex.workflow.spi.WorkflowStore;
import cn.com.selmenex.workflow.util.DefaultVariableResolver;
import cn.com.selmenex.workflow.util.VariableResolver;
import cn.com.selmenex.workflow.util.WorkflowListener;
import cn.com.selmenex.workflow.util.WorkflowLocalListener;

import com.opensymphony.module.propertyset.PropertySet;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>描述：工作流引擎</p>
 * <p>按ConnectionConfig配置的workflow.store和workflow.factory建立存储和流程定义加载类，
 * 以当前用户和数据库环境运行流程实例。</p>
 */
public class BasicWorkflow implements Workflow {
    private WorkflowContext context;
    private WorkflowStore store;
    private WorkflowFactory factory;
    /**
     * Turns argument, owner and subflow parameter expressions into values taken from transientVars
     * and the property set.
     */
    private VariableResolver resolver = new DefaultVariableResolver();
    /**
     * Told first of every state change, in the order they were registered.
     */
    private List localListeners = new ArrayList();
    /**
     * Told after the local listeners; a RemoteException from any of them stops the notification as
     * a WorkflowException and skips the rest.
     */
    private List listeners = new ArrayList();

    /**
     * A missing workflow.store or workflow.factory entry reaches Class.forName as null and
     * surfaces as a WorkflowException naming null.
     */
    public BasicWorkflow(String caller, Environment env) throws WorkflowException {
        context = new BasicWorkflowContext(caller, env);
        Map props = new HashMap();
        props.put("env", env);
        store = (WorkflowStore) newInstance(ConnectionConfig.getProperty("workflow.store"));
        store.init(props, env);
        factory = (WorkflowFactory) newInstance(ConnectionConfig.getProperty("workflow.factory"));
        // The factory's init must run before initDone; the store and the factory both get the
        // props map whose env entry is the caller's Environment.
        factory.init(props);
        factory.initDone();
    }

    public void addWorkflowLocalListener(WorkflowLocalListener listener) {
        localListeners.add(listener);
    }

    public void addWorkflowListener(WorkflowListener listener) {
        listeners.add(listener);
    }

    public WorkflowDescriptor getWorkflowDescriptor(String workflowName, int version) throws FactoryException {
        return factory.getWorkflow(workflowName, version);
    }

    public long initialize(String workflowName, int version, int initialActionId, Map inputs)
            throws WorkflowException {
        WorkflowDescriptor wd = getWorkflowDescriptor(workflowName, version);
        ActionDescriptor action = wd.getInitialAction(initialActionId);
        if (action == null) {
            throw new InvalidActionException(new StringBuffer("流程").append(workflowName).append("没有初始化动作 ")
                    .append(initialActionId).toString());
        }
        // entry is still null, and dynamic instance -1 marks a step outside any split branch,
        // because followResult only records nesting for IDs above 0.
        Map transientVars = transientVars(inputs, null, wd, initialActionId, -1);
        // Conditions are judged before any entry exists, against the property set of ID 0, so a
        // refused caller leaves nothing stored.
        PropertySet ps = store.getPropertySet(0);
        if (!passesConditions(action.getConditions(), transientVars, ps)) {
            throw new InvalidRoleException(new StringBuffer("当前用户").append(context.getCaller())
                    .append("不能执行初始化动作 ").append(initialActionId).toString());
        }
        // Listeners hear about the new entry before any validator runs, so a later validation
        // failure still follows that notification.
        WorkflowEntry entry = store.createEntry(workflowName, version, transientVars);
        fireStateChanged(entry);
        // From here on, plug-ins see the real entry and its own property set instead of the null
        // entry and set 0.
        transientVars.put("entry", entry);
        ps = store.getPropertySet(entry.getId());
        validate(action.getValidators(), transientVars, ps);
        executeFunctions(action.getPreFunctions(), transientVars, ps);
        ResultDescriptor result = chooseResult(action.getConditionalResults(), action.getUnconditionalResult(),
                transientVars, ps);
        // A finishing initial action creates no step; completeEntry closes the instance right
        // after the post-functions.
        if (!action.isFinish()) {
            followResult(entry, wd, result, null, -1, transientVars, ps);
        }
        executeFunctions(action.getPostFunctions(), transientVars, ps);
        if (action.isFinish()) {
            completeEntry(entry, initialActionId);
        } else {
            // doAction accepts only ACTIVATED entries, so the instance becomes actionable only
            // here, after routing and post-functions.
            changeEntryState(entry, WorkflowEntry.ACTIVATED);
        }
        return entry.getId();
    }

    public void doAction(long entryId, int actionId, Map inputs) throws WorkflowException {
        WorkflowEntry entry = store.findEntry(entryId);
        if (entry == null || entry.getState() != WorkflowEntry.ACTIVATED) {
            throw new InvalidEntryStateException(new StringBuffer("流程实例").append(entryId)
                    .append("不是活动状态，不能执行动作 ").append(actionId).toString());
        }
        WorkflowDescriptor wd = getWorkflowDescriptor(entry.getWorkflowName(), entry.getWorkflowVersion());
        PropertySet ps = store.getPropertySet(entryId);
        // Narrows the search to the step of one dynamic instance, compared as text, so Integer 7
        // and "7" both match instance 7.
        Object dynamicId = inputs == null ? null : inputs.get("dynamicInstanceId");
        Step step = null;
        ActionDescriptor action = null;
        Map transientVars = null;
        // Steps are tried in the store's order. The first step that has the action, matches the
        // dynamic instance and passes the conditions wins, and transientVars stays as built for
        // that step.
        for (Iterator it = store.findCurrentSteps(entryId).iterator(); it.hasNext() && step == null;) {
            Step s = (Step) it.next();
            StepDescriptor sd = wd.getStep(s.getStepId());
            ActionDescriptor a = sd == null ? null : sd.getAction(actionId);
            if (a == null || (dynamicId != null && !dynamicId.toString().equals(String.valueOf(s.getDynamicInstanceId())))) {
                continue;
            }
            transientVars = transientVars(inputs, entry, wd, actionId, s.getDynamicInstanceId());
            if (passesConditions(a.getConditions(), transientVars, ps)) {
                step = s;
                action = a;
            }
        }
        // Both an absent action and a caller failing every step's conditions end here, so both
        // report InvalidActionException rather than InvalidRoleException.
        if (step == null) {
            throw new InvalidActionException(new StringBuffer("流程实例").append(entryId).append("的当前步骤上没有可执行的动作 ")
                    .append(actionId).toString());
        }
        validate(action.getValidators(), transientVars, ps);
        executeFunctions(action.getPreFunctions(), transientVars, ps);
        // The user passed is the one named by b_grantor_id when that input is set, with the caller
        // attached as its grantor; otherwise it is the caller.
        store.finishCurrentStepTask(actingUser(transientVars), entryId, step.getStepId(), actionId,
                step.getDynamicInstanceId());
        ResultDescriptor result = chooseResult(action.getConditionalResults(), action.getUnconditionalResult(),
                transientVars, ps);
        // The chosen result supplies the finished step's old status; the finished step returned
        // here goes to history and becomes the previous step of whatever follows.
        Step finished = store.markFinished(step, actionId, new Date(), result == null ? null : result.getOldStatus(),
                context.getCaller());
        store.moveToHistory(finished);
        // A finishing action closes every remaining current step, parallel branches included,
        // instead of routing a result.
        if (action.isFinish()) {
            completeEntry(entry, actionId);
        } else {
            followResult(entry, wd, result, finished, step.getDynamicInstanceId(), transientVars, ps);
        }
        executeFunctions(action.getPostFunctions(), transientVars, ps);
    }

    public List getAvailableActions(long entryId, Map inputs) throws WorkflowException {
        List actions = new ArrayList();
        WorkflowEntry entry = store.findEntry(entryId);
        // A missing or inactive instance yields an empty list rather than an exception.
        if (entry == null || entry.getState() != WorkflowEntry.ACTIVATED) {
            return actions;
        }
        WorkflowDescriptor wd = getWorkflowDescriptor(entry.getWorkflowName(), entry.getWorkflowVersion());
        PropertySet ps = store.getPropertySet(entryId);
        for (Iterator it = store.findCurrentSteps(entryId).iterator(); it.hasNext();) {
            Step s = (Step) it.next();
            StepDescriptor sd = wd.getStep(s.getStepId());
            if (sd == null) {
                continue;
            }
            for (Iterator ai = sd.getActions().iterator(); ai.hasNext();) {
                ActionDescriptor action = (ActionDescriptor) ai.next();
                // Each action gets its own transientVars, so conditions see its ID and the step's
                // dynamic instance. An action available at two steps is listed twice, once per
                // dynamic instance.
                Map transientVars = transientVars(inputs, entry, wd, action.getId(), s.getDynamicInstanceId());
                if (passesConditions(action.getConditions(), transientVars, ps)) {
                    actions.add(new SimpleAction(action.getId(), s.getDynamicInstanceId()));
                }
            }
        }
        return actions;
    }

    /**
     * 按结果的目标继续流转：步骤、分支(split)、汇集(join)或子流程。
     * from是刚完成的步骤（初始化时为null），dynamicId是新步骤所属的动态实例
     */
    private void followResult(WorkflowEntry entry, WorkflowDescriptor wd, ResultDescriptor result, Step from,
            int dynamicId, Map transientVars, PropertySet ps) throws WorkflowException {
        // The finished step's ID becomes the previous step of every step created from this result,
        // including all split branches.
        long[] previous = from == null ? null : new long[] { from.getId() };
        // The owner is resolved once, before the target is known; a waiting subflow step also
        // takes it.
        String owner = translate(result.getOwner(), transientVars, ps);
        // Targets are tested in the order step, split, join, subflow, with 0 meaning unset; a
        // result with none of them creates nothing.
        if (result.getStep() != 0) {
            store.createCurrentStep(entry.getId(), result.getStep(), owner, new Date(), null, result.getStatus(),
                    previous, 0, dynamicId);
        } else if (result.getSplit() != 0) {
            SplitDescriptor split = wd.getSplit(result.getSplit());
            // 这一次执行split的ID；在动态实例中执行时记录它所在的实例，汇集后回到该实例
            int executionId = nextDynamicId();
            // Inside a branch, this record links the split execution back to its enclosing branch,
            // so a later join can return there; a top-level split is not linked.
            if (dynamicId > 0) {
                store.createStaticeSplitRecord(entry, "split", dynamicId, executionId);
            }
            // Each branch gets its own dynamic ID, recorded under this execution. e.g. if the
            // counter yields 10, 11 and 12 for a two-result split, the records are 10→11 and
            // 10→12, and the branches run as instances 11 and 12.
            for (Iterator it = split.getResults().iterator(); it.hasNext();) {
                int childId = nextDynamicId();
                store.createStaticeSplitRecord(entry, "step", executionId, childId);
                followResult(entry, wd, (ResultDescriptor) it.next(), from, childId, transientVars, ps);
            }
        } else if (result.getJoin() != 0) {
            JoinDescriptor join = wd.getJoin(result.getJoin());
            // A copy, so the dynamic instance ID set for the join conditions does not change the
            // caller's transientVars.
            Map joinVars = new HashMap(transientVars);
            joinVars.put("dynamic_instance_id", new Integer(dynamicId));
            // The join continues only when its conditions pass; otherwise this branch adds no new
            // step.
            if (passesConditions(join.getConditions(), joinVars, ps)) {
                // Two hops up the split records: first branch to split execution, then execution
                // to enclosing branch. Continuing the example, branch 11 leads to 10 and then to
                // the outer branch, and a result not above 0 puts the joined step at -1.
                int origin = dynamicId > 0 ? store.getParentIdFromSplitTable(store.getParentIdFromSplitTable(dynamicId)) : 0;
                followResult(entry, wd, join.getResult(), from, origin > 0 ? origin : -1, transientVars, ps);
            }
        } else if (result.getSubflow() != 0) {
            SubflowDescriptor subflow = wd.getSubflow(result.getSubflow());
            String subName = subflow.getSubFlowname();
            // The version is held as text, so a non-numeric value throws NumberFormatException
            // here.
            int subVersion = Integer.parseInt(subflow.getSubFlowversion());
            Map params = new HashMap();
            for (Iterator it = subflow.getParams().iterator(); it.hasNext();) {
                Map param = (Map) it.next();
                // Parameter values are computed from the parent's variables before the child
                // starts, and are passed to it as its inputs.
                params.put(param.get("name"), paramValue(param, transientVars, ps));
            }
            WorkflowDescriptor subWd = getWorkflowDescriptor(subName, subVersion);
            // The child always starts with the first initial action of its definition.
            int initialActionId = ((ActionDescriptor) subWd.getInitialActions().get(0)).getId();
            // This recursion runs the child's whole initialization, which already completes the
            // child when that initial action finishes.
            long subId = initialize(subName, subVersion, initialActionId, params);
            for (Iterator it = subflow.getParams().iterator(); it.hasNext();) {
                Map param = (Map) it.next();
                // Stores each parameter's definition together with the value the child was started
                // with.
                store.createWFEntryParamValue(subId, (String) param.get("name"), (String) param.get("type"),
                        (String) param.get("data-type"), (String) param.get("expression"), params.get(param.get("name")));
            }
            // This link is written only after initialize returns, so a completion inside
            // initialize happened before it existed. The state check below handles that case by
            // continuing the parent directly.
            store.createSubflowRelation(entry.getId(), subId, subflow.getIsSync());
            WorkflowEntry sub = store.findEntry(subId);
            // A synchronous child that is still running makes the parent wait at a current step
            // with the subflow node's ID and the child's ID. An asynchronous or already completed
            // child lets the parent continue at once through the subflow node's results.
            if ("true".equals(subflow.getIsSync()) && sub.getState() != WorkflowEntry.COMPLETED) {
                store.createCurrentStep(entry.getId(), subflow.getId(), owner, new Date(), null, result.getStatus(),
                        previous, subId, dynamicId);
            } else {
                followResult(entry, wd, chooseResult(subflow.getConditionalResults(), subflow.getUnconditionalResult(),
                        transientVars, ps), from, dynamicId, transientVars, ps);
            }
        }
    }

    /**
     * 结束流程实例：所有当前步骤转入历史，实例置为完成；
     * 若它是同步子流程，主流程从子流程节点按其结果继续流转
     */
    private void completeEntry(WorkflowEntry entry, int actionId) throws WorkflowException {
        // Every current step, parallel branches included, is finished with the completing action's
        // ID and keeps its own status as the old status.
        for (Iterator it = store.findCurrentSteps(entry.getId()).iterator(); it.hasNext();) {
            Step s = (Step) it.next();
            store.moveToHistory(store.markFinished(s, actionId, new Date(), s.getStatus(), context.getCaller()));
        }
        changeEntryState(entry, WorkflowEntry.COMPLETED);
        // A main ID above 0 means this instance runs as a subflow, and only an ACTIVATED parent is
        // resumed.
        long mainId = store.getMainflowIdFromSubflowId(entry.getId());
        WorkflowEntry main = mainId > 0 ? store.findEntry(mainId) : null;
        if (main == null || main.getState() != WorkflowEntry.ACTIVATED) {
            return;
        }
        WorkflowDescriptor wd = getWorkflowDescriptor(main.getWorkflowName(), main.getWorkflowVersion());
        PropertySet ps = store.getPropertySet(mainId);
        for (Iterator it = store.findCurrentSteps(mainId).iterator(); it.hasNext();) {
            Step s = (Step) it.next();
            // Only the waiting step created for this child is resumed; its step ID is the subflow
            // node's ID, which is why getSubflow takes it.
            if (s.getSubflowid() != entry.getId()) {
                continue;
            }
            SubflowDescriptor subflow = wd.getSubflow(s.getStepId());
            // No inputs exist here and action 0 is used, since no action of the parent triggered
            // this step.
            Map transientVars = transientVars(null, main, wd, 0, s.getDynamicInstanceId());
            ResultDescriptor result = chooseResult(subflow.getConditionalResults(), subflow.getUnconditionalResult(),
                    transientVars, ps);
            // The waiting step is finished with action 0 and the result's old status, and the
            // parent then routes from the subflow node's result as doAction would.
            Step finished = store.markFinished(s, 0, new Date(), result.getOldStatus(), context.getCaller());
            store.moveToHistory(finished);
            followResult(main, wd, result, finished, s.getDynamicInstanceId(), transientVars, ps);
        }
    }

    /**
     * Listeners receive the entry re-read from the store, so they see the new state rather than
     * the caller's older object.
     */
    private void changeEntryState(WorkflowEntry entry, int state) throws WorkflowException {
        store.setEntryState(entry.getId(), state, null);
        fireStateChanged(store.findEntry(entry.getId()));
    }

    private void fireStateChanged(WorkflowEntry entry) throws WorkflowException {
        for (Iterator it = localListeners.iterator(); it.hasNext();) {
            ((WorkflowLocalListener) it.next()).stateChanged(entry);
        }
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            try {
                ((WorkflowListener) it.next()).stateChanged(entry);
            } catch (RemoteException e) {
                throw new WorkflowException(new StringBuffer("通知流程实例状态变化出错 #").append(entry.getId()).toString(), e);
            }
        }
    }

    /**
     * The engine's keys are put after the inputs, so an input named context, entry, store,
     * descriptor, actionId or dynamic_instance_id is overwritten.
     */
    private Map transientVars(Map inputs, WorkflowEntry entry, WorkflowDescriptor wd, int actionId, int dynamicId) {
        Map transientVars = new HashMap();
        if (inputs != null) {
            transientVars.putAll(inputs);
        }
        transientVars.put("context", context);
        transientVars.put("entry", entry);
        transientVars.put("store", store);
        transientVars.put("descriptor", wd);
        transientVars.put("actionId", new Integer(actionId));
        transientVars.put("dynamic_instance_id", new Integer(dynamicId));
        return transientVars;
    }

    /**
     * The first conditional result whose conditions pass wins, in definition order; otherwise the
     * unconditional result is returned, null included.
     */
    private ResultDescriptor chooseResult(List conditionalResults, ResultDescriptor unconditionalResult,
            Map transientVars, PropertySet ps) throws WorkflowException {
        for (Iterator it = conditionalResults.iterator(); it.hasNext();) {
            ConditionalResultDescriptor result = (ConditionalResultDescriptor) it.next();
            if (passesConditions(result.getConditions(), transientVars, ps)) {
                return result;
            }
        }
        return unconditionalResult;
    }

    private boolean passesConditions(ConditionsDescriptor conditions, Map transientVars, PropertySet ps)
            throws WorkflowException {
        // Missing or empty conditions pass, so an unguarded action is open to every caller.
        if (conditions == null || conditions.getConditions().isEmpty()) {
            return true;
        }
        // Any type other than OR, including none, means AND.
        boolean and = !"OR".equalsIgnoreCase(conditions.getType());
        for (Iterator it = conditions.getConditions().iterator(); it.hasNext();) {
            ConditionDescriptor descriptor = (ConditionDescriptor) it.next();
            // A new instance is created for every evaluation, so instance fields do not carry
            // over, and each class needs an accessible no-argument constructor.
            Condition condition = (Condition) newInstance((String) descriptor.getArgs().get("class.name"));
            // Stops at the first result that differs from the mode: under AND the first false
            // returns false, and under OR the first true returns true. e.g. OR over false, true
            // stops at the second and returns true; if none differ, and is returned.
            if (condition.passesCondition(transientVars, args(descriptor.getArgs(), transientVars, ps), ps) != and) {
                return !and;
            }
        }
        return and;
    }

    /**
     * Validators run in order, and the first one that throws stops the action before any
     * pre-function.
     */
    private void validate(List validators, Map transientVars, PropertySet ps) throws WorkflowException {
        for (Iterator it = validators.iterator(); it.hasNext();) {
            ValidatorDescriptor descriptor = (ValidatorDescriptor) it.next();
            Validator validator = (Validator) newInstance((String) descriptor.getArgs().get("class.name"));
            validator.validate(transientVars, args(descriptor.getArgs(), transientVars, ps), ps);
        }
    }

    /**
     * Functions run in definition order and share one transientVars map, so an earlier function
     * can leave values for later ones.
     */
    private void executeFunctions(List functions, Map transientVars, PropertySet ps) throws WorkflowException {
        for (Iterator it = functions.iterator(); it.hasNext();) {
            FunctionDescriptor descriptor = (FunctionDescriptor) it.next();
            FunctionProvider function = (FunctionProvider) newInstance((String) descriptor.getArgs().get("class.name"));
            function.execute(transientVars, args(descriptor.getArgs(), transientVars, ps), ps);
        }
    }

    /**
     * 参数的副本，$NAME形式的值取transientVars中的值
     */
    private Map args(Map args, Map transientVars, PropertySet ps) throws StoreException {
        // Every argument, class.name included, is resolved into a new map, which leaves the
        // descriptor's own map unchanged.
        Map resolved = new HashMap();
        for (Iterator it = args.entrySet().iterator(); it.hasNext();) {
            Map.Entry arg = (Map.Entry) it.next();
            resolved.put(arg.getKey(), translate((String) arg.getValue(), transientVars, ps));
        }
        return resolved;
    }

    private String translate(String value, Map transientVars, PropertySet ps) throws StoreException {
        Object translated = resolver.translateVariables(value, transientVars, ps);
        // Non-string results become their toString, and null stays null.
        return translated == null ? null : translated.toString();
    }

    /**
     * 子流程参数的值：表达式的值按数据类型 1字符串 2整型 3浮点 4日期 转换
     */
    private Object paramValue(Map param, Map transientVars, PropertySet ps) throws StoreException {
        Object value = resolver.translateVariables((String) param.get("expression"), transientVars, ps);
        // e.g. data-type 2 with " 42 " gives Integer 42, and 4 turns a Date into a Timestamp or
        // parses text in Timestamp.valueOf form. Type 1 and any other type give the string form.
        String dataType = (String) param.get("data-type");
        if (value == null) {
            return null;
        } else if ("2".equals(dataType)) {
            // Text that does not parse throws NumberFormatException, or IllegalArgumentException
            // for dates, straight out of the engine.
            return value instanceof Integer ? value : Integer.valueOf(value.toString().trim());
        } else if ("3".equals(dataType)) {
            return value instanceof Double ? value : Double.valueOf(value.toString().trim());
        } else if ("4".equals(dataType)) {
            return value instanceof Date ? new Timestamp(((Date) value).getTime()) : Timestamp.valueOf(value.toString().trim());
        }
        return value.toString();
    }

    /**
     * 执行动作的用户：有b_grantor_id时是被授权人，当前用户是其授权处理人
     */
    private User actingUser(Map transientVars) throws WorkflowException {
        // The lookup runs on the context's Environment, so it uses the same connection as the
        // action itself.
        UserManager um = new UserManager(context.getEnv());
        try {
            Object grantorId = transientVars.get("b_grantor_id");
            // An empty string counts as no grantor, the same as an absent key.
            if (grantorId == null || grantorId.toString().equals("")) {
                return um.findUserById(context.getCaller());
            }
            // e.g. caller u2 acting with b_grantor_id u1 yields user u1, whose grantor is u2.
            User user = um.findUserById(grantorId.toString());
            user.setGrantor(um.findUserById(context.getCaller()));
            return user;
        } catch (UserException e) {
            throw new WorkflowException(new StringBuffer("取执行动作的用户出错: ").append(context.getCaller()).toString(), e);
        }
    }

    private int nextDynamicId() throws StoreException {
        try {
            // Draws from the dynamicinstanceid counter on the engine's connection, so IDs rise
            // across all instances; the long is narrowed to int.
            return (int) IDUtils.getRecNumID(context.getEnv().getCon(), "dynamicinstanceid");
        } catch (SQLException e) {
            throw new StoreException("取动态实例ID出错", e);
        }
    }

    private Object newInstance(String className) throws WorkflowException {
        try {
            // Any failure, including a null or unknown class name or a class that cannot be
            // instantiated, becomes a WorkflowException naming the class.
            return Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new WorkflowException(new StringBuffer("不能建立类 ").append(className).toString(), e);
        }
    }
}
