/*
 * A tree node that holds an int id and its children in insertion order.
 */
package cn.com.selmenex.workflow.loader;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态实例树的节点：toString为编号，有子节点时后接子节点列表，如 11[111, 112]
 */
public class DynamicNodeImpl implements DynamicNode {
    private int id;
    private List children = new ArrayList();

    public DynamicNodeImpl(int id) {
        this.id = id;
    }

    public void Add(DynamicNode node) {
        children.add(node);
    }

    public List getChild() {
        return children;
    }

    /**
     * List.toString calls toString on every child, so the text nests. For example, node 1 with
     * child 11, which has child 111, gives "1[11[111]]". A leaf node prints only its id.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer().append(id);

        if (children.size() > 0) {
            sb.append(children);
        }

        return sb.toString();
    }
}
