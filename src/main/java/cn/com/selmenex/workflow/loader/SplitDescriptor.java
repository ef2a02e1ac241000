/*
 * A parallel split. Each unconditional-result child becomes one result, and every result must
 * point to exactly one existing node.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.workflow.InvalidWorkflowDescriptorException;
import cn.com.selmenex.workflow.util.Validatable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 分支：每个无条件结果开出一条并行的动态实例
 */
public class SplitDescriptor extends AbstractDescriptor implements Validatable {
    protected List results = new ArrayList();

    SplitDescriptor(Element split) {
        // The id is required; a missing or non-numeric value makes parseInt throw
        // NumberFormatException.
        setId(Integer.parseInt(split.getAttribute("id")));

        // Results keep their document order, and writeXML writes them back in that same order.
        List list = XMLUtil.getChildElements(split, "unconditional-result");

        for (int i = 0; i < list.size(); i++) {
            ResultDescriptor result = DescriptorFactory.getFactory().createResultDescriptor(
                    (Element) list.get(i));
            // The parent link lets each result reach the WorkflowDescriptor when it checks its
            // target.
            result.setParent(this);
            results.add(result);
        }
    }

    public List getResults() {
        return results;
    }

    /**
     * Each result is checked through ValidationHelper.
     */
    public void validate() throws InvalidWorkflowDescriptorException {
        ValidationHelper.validate(results);
    }

    public void writeXML(PrintWriter out, int indent) {
        XMLUtil.printIndent(out, indent);
        out.println(new StringBuffer("<split id=\"").append(getId()).append("\">").toString());

        // Each result writes itself as a self-closing unconditional-result element.
        for (int i = 0; i < results.size(); i++) {
            ((ResultDescriptor) results.get(i)).writeXML(out, indent + 1);
        }

        XMLUtil.printIndent(out, indent);
        out.println("</split>");
    }
}
