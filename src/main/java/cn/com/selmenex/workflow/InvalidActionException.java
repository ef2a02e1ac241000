/*
 * Raised when the requested action does not exist, or is not available, at the instance's current
 * steps.
 */
package cn.com.selmenex.workflow;

/**
 * <p>描述：动作无效</p>
 */
public class InvalidActionException extends WorkflowException {
    public InvalidActionException(String message) {
        super(message);
    }

    public InvalidActionException(String message, Throwable cause) {
        super(message, cause);
    }
}
