/*
 * Declares a named source of workflow descriptors, looked up by name and optionally by integer
 * version and a validate flag, plus per-name layout objects, stored position data, and calls to
 * list, create, rename, remove and save workflows. Lookups, listing, removal, saving and initDone
 * can throw FactoryException.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.workflow.FactoryException;

import java.util.List;
import java.util.Map;

public interface WorkflowFactory {
    void setLayout(String name, Object layout);

    Object getLayout(String name);

    boolean isModifiable(String name);

    String getName();

    Map getMap();

    WorkflowDescriptor getWorkflow(String name) throws FactoryException;

    WorkflowDescriptor getWorkflow(String name, boolean validate) throws FactoryException;

    WorkflowDescriptor getWorkflow(String name, int version) throws FactoryException;

    /**
     * Position comes back as a StringBuffer, the same type saveWorkflow takes as its position
     * argument.
     */
    StringBuffer getWorkflowPosition(String name, int version) throws FactoryException;

    WorkflowDescriptor getWorkflow(String name, int version, boolean validate) throws FactoryException;

    List getWorkflowNames() throws FactoryException;

    void createWorkflow(String name);

    void init(Map props);

    void initDone() throws FactoryException;

    boolean removeWorkflow(String name, int version) throws FactoryException;

    void renameWorkflow(String oldname, String newName);

    void save();

    /**
     * Unlike the lookups, the version arrives here as text, in flowVersion; "-1" asks for a new one.
     */
    boolean saveWorkflow(String name, String desc, WorkflowDescriptor descriptor, StringBuffer position, StringBuffer flowVersion) throws FactoryException;

    /**
     * Lists the versions held under one workflow name, whereas getWorkflowNames lists the names
     * themselves.
     */
    List getAllVersionList(String workflowName) throws FactoryException;
}
