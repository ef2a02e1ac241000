/*
 * Base checked exception of the engine, which every workflow failure type extends.
 */
package cn.com.selmenex.workflow;

/**
 * <p>描述：工作流异常</p>
 */
public class WorkflowException extends Exception {
    public WorkflowException(String message) {
        super(message);
    }

    public WorkflowException(String message, Throwable cause) {
        super(message, cause);
    }
}
