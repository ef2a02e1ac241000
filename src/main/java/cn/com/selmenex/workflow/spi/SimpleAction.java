/*
 * Serializable pair of an action id and the dynamic instance id of the step it belongs to, with -1
 * meaning the main line; neither value changes after construction.
 */
package cn.com.selmenex.workflow.spi;

import java.io.Serializable;

/**
 * <p>描述：当前可执行的动作，带有它所属步骤实例的动态实例ID（主线上为-1）</p>
 */
public class SimpleAction implements Serializable {
    private static final long serialVersionUID = 1L;
    private int actionId;
    private int dynamicInstanceId;

    public SimpleAction(int actionId, int dynamicInstanceId) {
        this.actionId = actionId;
        this.dynamicInstanceId = dynamicInstanceId;
    }

    public int getActionId() {
        return actionId;
    }

    public int getDynamicInstanceId() {
        return dynamicInstanceId;
    }
}
