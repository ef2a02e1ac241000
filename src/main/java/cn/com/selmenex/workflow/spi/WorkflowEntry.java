/*
 * Read-only view of a workflow instance: id, name, version, creator, initialization flag and
 * state; state codes run CREATED (0) to COMPLETED (4), UNKNOWN being -1.
 */
package cn.com.selmenex.workflow.spi;

public interface WorkflowEntry
{
  public static final int CREATED = 0;
  public static final int ACTIVATED = 1;
  public static final int SUSPENDED = 2;
  public static final int KILLED = 3;
  public static final int COMPLETED = 4;
  public static final int UNKNOWN = -1;

  public abstract long getId();

  public abstract boolean isInitialized();

  public abstract int getState();

  public abstract String getWorkflowName();
  public abstract int getWorkflowVersion();
  public abstract String getWorkflowCreator();

}
