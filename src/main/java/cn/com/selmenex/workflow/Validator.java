/*
 * Plug-in input check, created by class name and run before an action's pre-functions; it rejects
 * input by throwing.
 */
package cn.com.selmenex.workflow;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 * <p>描述：流程定义中按类名配置的输入校验</p>
 */
public interface Validator {
    public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException;
}
