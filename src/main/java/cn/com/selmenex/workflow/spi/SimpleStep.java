/*
 * Record of one step row of a workflow entry with no setters, built by the store from either step
 * table and replaced by a new object when the step is finished. It carries the record id, the
 * owning entry id and the step definition id. It also holds the action that ended it, which the
 * store writes as 0 until markFinished. The remaining fields are the predecessor record ids,
 * dates, status, owner, caller and the subflow and dynamic instance links.
 */
package cn.com.selmenex.workflow.spi;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>描述：流程实例的一个步骤</p>
 * <p>subflowid是同步子流程节点关联的子流程实例ID，没有时为0；dynamicInstanceId是所属的动态实例，主线上为-1</p>
 */
public class SimpleStep implements Step, Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private long entryId;
    private int stepId;
    private int actionId;
    /**
     * Record ids of the steps that led here, as stored in the step table's _prev companion; empty
     * or null when there were none.
     */
    private long[] previousStepIds;
    private String owner;
    private Date startDate;
    private Date dueDate;
    private Date finishDate;
    private String status;
    private String caller;
    private long subflowid;
    /**
     * The -1 default is always overwritten by the constructor; -1 is the value the store uses for
     * the main line.
     */
    private int dynamicInstanceId = -1;

    public SimpleStep(long id, long entryId, int stepId, int actionId, String owner, Date startDate, Date dueDate,
            Date finishDate, String status, long[] previousStepIds, String caller, long subflowid,
            int dynamicInstanceId) {
        this.id = id;
        this.entryId = entryId;
        this.stepId = stepId;
        this.actionId = actionId;
        this.owner = owner;
        this.startDate = startDate;
        this.dueDate = dueDate;
        this.finishDate = finishDate;
        this.status = status;
        this.previousStepIds = previousStepIds;
        this.caller = caller;
        this.subflowid = subflowid;
        this.dynamicInstanceId = dynamicInstanceId;
    }

    public long getId() {
        return id;
    }

    public long getEntryId() {
        return entryId;
    }

    public int getStepId() {
        return stepId;
    }

    public int getActionId() {
        return actionId;
    }

    /**
     * Returns the stored array itself, so changes made to it by a caller are seen by this step.
     */
    public long[] getPreviousStepIds() {
        return previousStepIds;
    }

    public String getOwner() {
        return owner;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public String getStatus() {
        return status;
    }

    public String getCaller() {
        return caller;
    }

    public long getSubflowid() {
        return subflowid;
    }

    public int getDynamicInstanceId() {
        return dynamicInstanceId;
    }
}
