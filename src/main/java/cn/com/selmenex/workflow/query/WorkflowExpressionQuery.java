/*
 * Serializable holder for the root of an expression tree, which the store turns into one SQL where
 * clause.
 */
package cn.com.selmenex.workflow.query;

import java.io.Serializable;

/**
 * <p>描述：按表达式树查询流程实例</p>
 */
public class WorkflowExpressionQuery implements Serializable {
    private Expression expression;

    public WorkflowExpressionQuery(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }
}
