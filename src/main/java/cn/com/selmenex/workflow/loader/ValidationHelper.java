/*
 * Calls validate on each element in iteration order; the first failure propagates and stops the
 * loop, and a non-Validatable element throws ClassCastException.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.workflow.InvalidWorkflowDescriptorException;
import cn.com.selmenex.workflow.util.Validatable;

import java.util.Collection;
import java.util.Iterator;

/**
 * 逐个校验集合中的描述器
 */
public class ValidationHelper {
    public static void validate(Collection c) throws InvalidWorkflowDescriptorException {
        Iterator it = c.iterator();

        while (it.hasNext()) {
            ((Validatable) it.next()).validate();
        }
    }
}
