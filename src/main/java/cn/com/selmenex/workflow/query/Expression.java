/*
 * Serializable base for query expressions; holds a negate flag, false by default, and reports
 * nesting.
 */
package cn.com.selmenex.workflow.query;

import java.io.Serializable;

public abstract class Expression implements Serializable{
    protected boolean negate = false;

    protected Expression() {}
    
    public boolean isNegate() {
        return negate;
    }

    public abstract boolean isNested();
    
}
