/*
 * Loading failure for a malformed definition; handlers that catch FactoryException or
 * WorkflowException also catch it.
 */
package cn.com.selmenex.workflow;

/**
 * <p>描述：流程定义无效</p>
 */
public class InvalidWorkflowDescriptorException extends FactoryException {
    public InvalidWorkflowDescriptorException(String message) {
        super(message);
    }

    public InvalidWorkflowDescriptorException(String message, Throwable cause) {
        super(message, cause);
    }
}
