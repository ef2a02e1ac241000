/*
 * Raised when an instance is missing or not in the activated state, so no action may run on it.
 */
package cn.com.selmenex.workflow;

/**
 * <p>描述：流程实例状态不允许该操作</p>
 */
public class InvalidEntryStateException extends WorkflowException {
    public InvalidEntryStateException(String message) {
        super(message);
    }

    public InvalidEntryStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
