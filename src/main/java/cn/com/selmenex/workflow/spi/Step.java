/*
 * Read-only view of a workflow step: entry, step and action ids, predecessor ids, owner, caller,
 * status, dates, subflow and dynamic instance.
 */
package cn.com.selmenex.workflow.spi;

import java.util.Date;

public interface Step
{
  public abstract long getId();

  public abstract long getEntryId();

  public abstract int getStepId();

  public abstract int getActionId();

  public abstract long[] getPreviousStepIds();

  public abstract String getOwner();

  public abstract Date getStartDate();

  public abstract Date getDueDate();

  public abstract Date getFinishDate();

  public abstract String getStatus();

  public abstract String getCaller();
  
  public abstract long getSubflowid();
  
  public abstract int getDynamicInstanceId();

}
