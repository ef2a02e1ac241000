/*
 * Thrown by validators when the inputs of an action are not acceptable.
 */
package cn.com.selmenex.workflow;

/**
 * <p>描述：输入无效</p>
 */
public class InvalidInputException extends WorkflowException {
    public InvalidInputException(String message) {
        super(message);
    }

    public InvalidInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
