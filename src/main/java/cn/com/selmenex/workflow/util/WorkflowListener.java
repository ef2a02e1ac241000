/*
 * RMI remote interface for receiving notice that a workflow entry changed state.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.workflow.WorkflowException;
import cn.com.selmenex.workflow.spi.WorkflowEntry;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 *
 * <p>描述：远程监听</p>
 */
public interface WorkflowListener extends Remote {
    /**
     * Callers must also handle RemoteException.
     */
    public void stateChanged(WorkflowEntry entry) throws RemoteException, WorkflowException;
}
