/*
 * Read-only contract for a workflow task: workflow and step ids, descriptive text, status,
 * creating and finishing user with dates, and assigned user ids.
 */
package cn.com.selmenex.workflow.spi;

import java.util.Date;

public interface Task {
    public long getTaskId();
    public long getWfId();
    public long getStepId();
    public String getTaskName();
    public String getTaskDesc();
    public String getTaskType();

    public String getTaskStatus();
    /**完成者用户ID */
    public String getFinishUserId();
    /**完成时间*/
    public Date getFinishDate();
    public String getCreateUserId();
    public Date getCreateDate();
    public long[] getTaskUserIds();
}
