/*
 * Gives out one shared factory, through which actions, joins and splits create their unconditional
 * results.
 */
package cn.com.selmenex.workflow.loader;

import org.w3c.dom.Element;

/**
 * 创建描述器的工厂
 */
public class DescriptorFactory {
    /**
     * A single shared instance, created when the class loads. getFactory always returns this same
     * object.
     */
    private static DescriptorFactory factory = new DescriptorFactory();

    public static DescriptorFactory getFactory() {
        return factory;
    }

    public ResultDescriptor createResultDescriptor(Element element) {
        return new ResultDescriptor(element);
    }
}
