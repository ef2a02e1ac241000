/*
 * Plug-in step, created by class name, that the engine runs before or after an action.
 */
package cn.com.selmenex.workflow;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 * <p>描述：流程定义中按类名配置的函数</p>
 */
public interface FunctionProvider {
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException;
}
