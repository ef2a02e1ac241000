/*
 * In-process counterpart of WorkflowListener, told when a workflow entry changes state; it throws
 * no RemoteException.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.workflow.WorkflowException;
import cn.com.selmenex.workflow.spi.WorkflowEntry;

/**
 * <p>描述：工作流本地监听</p>
 *
 */
public interface WorkflowLocalListener {
    public void stateChanged( WorkflowEntry entry)
        throws WorkflowException;
}
