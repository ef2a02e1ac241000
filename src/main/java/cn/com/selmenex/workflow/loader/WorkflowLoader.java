/*
 * Parses a workflow XML stream with the platform DOM parser, builds a WorkflowDescriptor from the
 * root element and can validate it afterwards.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.workflow.FactoryException;
import cn.com.selmenex.workflow.InvalidWorkflowDescriptorException;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * 把流程定义XML解析为WorkflowDescriptor
 */
public class WorkflowLoader {
    /**
     * 解析出错时抛出InvalidWorkflowDescriptorException；validate为true时再校验流程定义
     */
    public static WorkflowDescriptor load(InputStream is, boolean validate)
            throws FactoryException {
        WorkflowDescriptor descriptor;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            //不加载外部DTD和外部实体
            try {
                // Each feature is best effort: if the parser rejects one, the settings after it in
                // this block are skipped and parsing still goes ahead.
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                //解析器不支持这些特性时按默认方式解析
            }

            Document doc = dbf.newDocumentBuilder().parse(is);
            descriptor = new WorkflowDescriptor(doc.getDocumentElement());
        } catch (Exception e) {
            // Every parse or construction error, runtime ones included, is rewrapped with its
            // message; validate runs outside this try, so its exception reaches the caller as
            // thrown.
            throw new InvalidWorkflowDescriptorException(new StringBuffer("解析流程定义出错: ")
                    .append(e.getMessage()).toString(), e);
        }

        if (validate) {
            descriptor.validate();
        }

        return descriptor;
    }
}
