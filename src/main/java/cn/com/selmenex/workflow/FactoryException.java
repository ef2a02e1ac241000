/*
 * Workflow exception for failures while loading definitions; a subtype marks definitions that are
 * themselves invalid.
 */
package cn.com.selmenex.workflow;

/**
 * <p>描述：流程定义加载异常</p>
 */
public class FactoryException extends WorkflowException {
    public FactoryException(String message) {
        super(message);
    }

    public FactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
