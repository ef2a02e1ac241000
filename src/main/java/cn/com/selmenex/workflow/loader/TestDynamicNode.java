/*
 * Builds a three-level tree of DynamicNodeImpl nodes (1 holding 11 and 12, and 11 holding 111 and
 * 112), then prints the root's getChild result.
 */
package cn.com.selmenex.workflow.loader;

public class TestDynamicNode {
	
	public static void main(String[] args) {
		DynamicNode node = new DynamicNodeImpl(1);
		DynamicNode node1 = new DynamicNodeImpl(11);
		DynamicNode node11 = new DynamicNodeImpl(111);
		DynamicNode node12 = new DynamicNodeImpl(112);
		node1.Add(node11);
		node1.Add(node12);
		DynamicNode node2 = new DynamicNodeImpl(12);
		node.Add(node1);
		node.Add(node2);
		System.out.println(node.getChild());
	}
}
