/*
 * Contract for objects that check their own definition.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.workflow.InvalidWorkflowDescriptorException;

/**
 * <p>描述：可验证类的接口</p>
 *
 */
public interface Validatable {
    /**
     * Signals an invalid definition by throwing.
     */
    public void validate() throws InvalidWorkflowDescriptorException;
}
