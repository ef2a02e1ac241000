/*
 * Carries the name of the caller and the Environment for one run of the workflow engine. Both
 * values are fixed when the object is built.
 */
package cn.com.selmenex.workflow.basic;

import cn.com.selmenex.base.Environment;
import cn.com.selmenex.workflow.WorkflowContext;

/**
 * <p>描述：流程引擎的运算上下文</p>
 */
public class BasicWorkflowContext implements WorkflowContext {
    /**
     * There is no setter, so only the constructor sets this field and the getters always return
     * what was passed in.
     */
    private String caller;
    private Environment env;

    public BasicWorkflowContext(String caller, Environment env) {
        this.caller = caller;
        this.env = env;
    }

    public String getCaller() {
        return caller;
    }

    public Environment getEnv() {
        return env;
    }
}
