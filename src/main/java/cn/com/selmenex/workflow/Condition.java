/*
 * Plug-in check, created by class name, that decides whether an action, result or join applies.
 */
package cn.com.selmenex.workflow;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 * <p>描述：流程定义中按类名配置的条件</p>
 */
public interface Condition {
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException;
}
