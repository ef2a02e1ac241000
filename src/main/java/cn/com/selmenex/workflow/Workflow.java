/*
 * Engine contract with four operations. It starts an instance from an initial action and runs
 * actions on the instance's current steps. It lists the actions the caller may run now, and it
 * fetches a definition by name and version, which the engine uses to resolve steps, actions and
 * results.
 */
package cn.com.selmenex.workflow;

import cn.com.selmenex.workflow.loader.WorkflowDescriptor;

import java.util.List;
import java.util.Map;

/**
 * <p>描述：工作流引擎接口</p>
 * <p>inputs为null时按空的输入处理</p>
 */
public interface Workflow {
    /**
     * 按初始化动作启动一个流程实例，返回新实例的ID
     */
    public long initialize(String workflowName, int version, int initialActionId, Map inputs) throws WorkflowException;

    /**
     * 在流程实例的当前步骤上执行动作；inputs中的dynamicInstanceId指定动作所属的动态实例
     */
    public void doAction(long entryId, int actionId, Map inputs) throws WorkflowException;

    /**
     * 流程实例当前可执行的动作，SimpleAction的列表
     */
    public List getAvailableActions(long entryId, Map inputs) throws WorkflowException;

    public WorkflowDescriptor getWorkflowDescriptor(String workflowName, int version) throws FactoryException;
}
