/*
 * Leaf node of a query expression tree that compares one field of an entry or of its steps against
 * a value. JDBCWorkflowStore uses the field, context and operator constants as indexes to pick a
 * column, a step table and an SQL operator. Negation comes from the negate flag inherited from
 * Expression.
 */
package cn.com.selmenex.workflow.query;

/**
 * <p>描述：查询表达式的叶子：一个字段、所在的上下文、比较运算符和比较值，可取反</p>
 */
public class FieldExpression extends Expression {
    // 字段
    /** 流程名称 */
    public static final int NAME = 1;
    /** 流程实例状态 */
    public static final int STATE = 2;
    /** 流程版本 */
    public static final int VERSION = 3;
    /** 流程实例创建人 */
    public static final int CREATOR = 4;
    /** 步骤ID */
    public static final int STEP = 5;
    /** 步骤所有者 */
    public static final int OWNER = 6;
    /** 步骤状态 */
    public static final int STATUS = 7;

    // 上下文
    /** 流程实例 */
    public static final int ENTRY = 1;
    /** 当前步骤 */
    public static final int CURRENT_STEPS = 2;
    /** 历史步骤 */
    public static final int HISTORY_STEPS = 3;

    // 运算符
    public static final int EQUALS = 1;
    public static final int NOT_EQUALS = 2;
    public static final int GT = 3;
    public static final int LT = 4;

    private int field;
    private int context;
    private int operator;
    private Object value;

    public FieldExpression(int field, int context, int operator, Object value) {
        this.field = field;
        this.context = context;
        this.operator = operator;
        this.value = value;
    }

    /**
     * Same as the four-argument form, then sets the inherited negate flag so the store wraps this
     * comparison in not.
     */
    public FieldExpression(int field, int context, int operator, Object value, boolean negate) {
        this(field, context, operator, value);
        this.negate = negate;
    }

    public int getField() {
        return field;
    }

    public int getContext() {
        return context;
    }

    public int getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Always false, which tells the store to treat this node as a leaf and cast it to
     * FieldExpression rather than NestedExpression.
     */
    public boolean isNested() {
        return false;
    }
}
