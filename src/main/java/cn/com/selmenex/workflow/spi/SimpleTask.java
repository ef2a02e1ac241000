/*
 * Mutable, serializable Task bean holding a task's ids, name, description, type, status, creating
 * and finishing user with their dates, and the user ids it is assigned to. It is filled either all
 * at once through the full constructor or field by field through the setters, and each getter
 * returns the stored value as is.
 */
package cn.com.selmenex.workflow.spi;

import java.io.Serializable;
import java.util.Date;

public class SimpleTask implements Task, Serializable{
	/**
	 * Fixed so that serialized tasks stay readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1093783480189853982L;
	private long taskId;
    private long wfId;
    private long stepId;
    private String taskName;
    private String taskDesc;
    private String taskType;
    private String taskStatus;
    private String finishUserId;
    private String createUserId;
    private Date finishDate;
    private Date createDate;
    /**
     * Stored and returned by reference, so changes a caller makes to the array show through this
     * task too.
     */
    private long[] taskUserIds;

    /**
     * Leaves the ids at 0 and every object field null, for filling through the setters.
     */
    public SimpleTask() {
    }
    /**
     * Arguments map in order onto the fields; finishUserId comes before createUserId and
     * finishDate before createDate, so swapping them still compiles.
     */
    public SimpleTask(long taskId, long wfId, long stepId, String taskName, String taskDesc, String taskType, String taskStatus, String finishUserId,
            String createUserId, Date finishDate, Date createDate, long[] taskUserIds) {
        super();
        this.taskId = taskId;
        this.wfId = wfId;
        this.stepId = stepId;
        this.taskName = taskName;
        this.taskDesc = taskDesc;
        this.taskType = taskType;
        this.taskStatus = taskStatus;
        this.finishUserId = finishUserId;
        this.createUserId = createUserId;
        this.finishDate = finishDate;
        this.createDate = createDate;
        this.taskUserIds = taskUserIds;
    }
    
    /**
     * Shows only the id, wfId, stepId and taskName, e.g. SimpleTask@5[wfId=2, stepId=3,
     * taskName=Review]; a null name prints as null.
     */
    public String toString(){
        return new StringBuffer("SimpleTask@").append(this.taskId).append("[")
        .append("wfId=").append(this.wfId)
        .append(", stepId=").append(this.stepId)
        .append(", taskName=").append(this.taskName)
        .append("]").toString();
    }
    
    public Date getCreateDate() {
        return createDate;
    }
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
    public String getCreateUserId() {
        return createUserId;
    }
    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }
    public Date getFinishDate() {
        return finishDate;
    }
    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }
    
    public String getFinishUserId() {
        return finishUserId;
    }
    public void setFinishUserId(String finishUserId) {
        this.finishUserId = finishUserId;
    }
    public long getStepId() {
        return stepId;
    }
    public void setStepId(long stepId) {
        this.stepId = stepId;
    }
    
    public String getTaskDesc() {
        return taskDesc;
    }
    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }
    public long getTaskId() {
        return taskId;
    }
    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }
    public String getTaskName() {
        return taskName;
    }
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
    
    public String getTaskStatus() {
        return taskStatus;
    }
    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }
    
    public String getTaskType() {
        return taskType;
    }
    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
    public long[] getTaskUserIds() {
        return taskUserIds;
    }
    public void setTaskUserIds(long[] taskUserIds) {
        this.taskUserIds = taskUserIds;
    }
    public long getWfId() {
        return wfId;
    }
    public void setWfId(long wfId) {
        this.wfId = wfId;
    }

    
}
