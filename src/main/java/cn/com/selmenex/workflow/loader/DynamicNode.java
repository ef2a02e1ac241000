/*
 * A node of a tree: Add appends a child node and getChild returns the child nodes.
 */
package cn.com.selmenex.workflow.loader;

import java.util.List;

/**
 * 动态实例树的节点
 */
public interface DynamicNode {
    void Add(DynamicNode node);

    List getChild();
}
