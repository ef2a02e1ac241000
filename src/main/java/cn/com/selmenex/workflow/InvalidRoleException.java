/*
 * Raised when the caller fails an action's conditions, e.g. an initial action this user may not
 * start.
 */
package cn.com.selmenex.workflow;

/**
 * <p>描述：当前用户无权执行该动作</p>
 */
public class InvalidRoleException extends WorkflowException {
    public InvalidRoleException(String message) {
        super(message);
    }

    public InvalidRoleException(String message, Throwable cause) {
        super(message, cause);
    }
}
