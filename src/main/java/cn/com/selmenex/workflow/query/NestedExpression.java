/*
 * Groups child expressions under one logical operator, AND (6) or OR (7, the default being AND);
 * isNested always returns true, which marks it as a group rather than a single condition.
 */
package cn.com.selmenex.workflow.query;

public class NestedExpression extends Expression {
    /**AND 逻辑与 */
    public static final int AND = 0x6;
    /**OR 逻辑或 */
    public static final int OR = 0x7;
    
    /**
     * Null until set by the array constructor or setExpressions; until then getExpression and
     * getExpressionCount throw NullPointerException.
     */
    private Expression[] expressions = null;
    /**各个表达式之间的逻辑组合参数 */
    private int expressionOperator = AND;

    public NestedExpression() {}
    public NestedExpression(Expression[] expressions, int expressionOperator){
    	this.expressions = expressions;
    	this.expressionOperator = expressionOperator;
    }
    
	/**
	 * No bounds check: an index outside 0 to getExpressionCount()-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Expression getExpression(int i) {
		return expressions[i];
	}
    public int getExpressionCount(){
        return this.expressions.length;
    }
    /**
     * The value is stored unchecked; nothing here limits it to AND or OR.
     */
    public void setExpressionOperator(int expressionOperator) {
        this.expressionOperator = expressionOperator;
    }
	public int getExpressionOperator() {
        return expressionOperator;
    }
	public void setExpressions(Expression[] expressions) {
		this.expressions = expressions;
	}
	public boolean isNested() {
		return true;
	}
}
