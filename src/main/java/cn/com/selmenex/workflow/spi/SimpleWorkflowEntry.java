/*
 * Read-only value object for one wf_wfentry row: the id, definition name and version, creator and
 * state, with initialized set to true by every store method shown that builds one.
 */
package cn.com.selmenex.workflow.spi;

import java.io.Serializable;

/**
 * <p>描述：流程实例</p>
 */
public class SimpleWorkflowEntry implements WorkflowEntry, Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private String workflowName;
    private int workflowVersion;
    private String workflowCreator;
    /**
     * Holds state codes such as WorkflowEntry.CREATED, as written by the store's createEntry and
     * setEntryState.
     */
    private int state;
    private boolean initialized;

    public SimpleWorkflowEntry(long id, String workflowName, int workflowVersion, String workflowCreator, int state,
            boolean initialized) {
        this.id = id;
        this.workflowName = workflowName;
        this.workflowVersion = workflowVersion;
        this.workflowCreator = workflowCreator;
        this.state = state;
        this.initialized = initialized;
    }

    public long getId() {
        return id;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getState() {
        return state;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public int getWorkflowVersion() {
        return workflowVersion;
    }

    public String getWorkflowCreator() {
        return workflowCreator;
    }
}
