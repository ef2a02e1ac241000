/*
 * Workflow exception that wraps persistence failures, such as an error while drawing a new dynamic
 * instance ID.
 */
package cn.com.selmenex.workflow;

/**
 * <p>描述：工作流存储异常</p>
 */
public class StoreException extends WorkflowException {
    public StoreException(String message) {
        super(message);
    }

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
