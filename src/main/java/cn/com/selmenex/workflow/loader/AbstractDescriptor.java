/*
 * Base class for every descriptor in a loaded workflow definition. It keeps a numeric id and a
 * link to the enclosing descriptor, so the descriptors form a tree that ResultDescriptor.validate
 * walks upward.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.workflow.util.XMLizable;

/**
 * 流程定义中各描述器的基类：节点编号和上级描述器
 */
public abstract class AbstractDescriptor implements XMLizable {
    private AbstractDescriptor parent;
    /**
     * Stays 0 unless setId is called. Condition, conditions and result descriptors never call it,
     * so their id is always 0.
     */
    private int id;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setParent(AbstractDescriptor parent) {
        this.parent = parent;
    }

    public AbstractDescriptor getParent() {
        return parent;
    }
}
