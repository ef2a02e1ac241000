/*
 * Gives the engine the calling user's ID and the database environment.
 */
package cn.com.selmenex.workflow;

import cn.com.selmenex.base.Environment;

/**
 * <p>描述：流程运算上下文，当前用户和数据库环境</p>
 */
public interface WorkflowContext {
    public String getCaller();

    public Environment getEnv();
}
