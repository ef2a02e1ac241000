/*
 * Convenience query holding one FieldExpression built from the four given values, which the store
 * handles like any expression tree.
 */
package cn.com.selmenex.workflow.query;

import java.io.Serializable;

/**
 * <p>描述：只有一个比较的流程实例查询</p>
 */
public class WorkflowQuery implements Serializable {
    private FieldExpression expression;

    public WorkflowQuery(int field, int context, int operator, Object value) {
        this.expression = new FieldExpression(field, context, operator, value);
    }

    public FieldExpression getExpression() {
        return expression;
    }
}
