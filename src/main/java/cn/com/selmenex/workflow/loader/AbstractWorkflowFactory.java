/*
 * Keeps the property map from init and gives the shorter lookups a default of validating the
 * definition. Both forms delegate to the three-argument getWorkflow methods that subclasses
 * supply.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.workflow.FactoryException;

import java.util.Map;

/**
 * 流程加载类的公共部分：init传入的属性，按名称和按名称加版本的查找（都校验流程定义）
 */
public abstract class AbstractWorkflowFactory implements WorkflowFactory {
    /**
     * Null until init runs. getMap and subclasses such as JDBCWorkflowFactory read the Environment
     * from this map.
     */
    protected Map properties;

    public void init(Map props) {
        properties = props;
    }

    public Map getMap() {
        return properties;
    }

    public WorkflowDescriptor getWorkflow(String name) throws FactoryException {
        return getWorkflow(name, true);
    }

    public WorkflowDescriptor getWorkflow(String name, int version) throws FactoryException {
        return getWorkflow(name, version, true);
    }
}
