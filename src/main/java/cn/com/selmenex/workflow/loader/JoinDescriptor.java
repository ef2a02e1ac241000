/*
 * A join point in the workflow. It is read from a join element: a required id, optional conditions
 * and an optional unconditional-result. Its result gets the join as its parent, so validation can
 * reach the workflow and check that the target exists.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.workflow.InvalidWorkflowDescriptorException;
import cn.com.selmenex.workflow.util.Validatable;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * 汇集：条件满足时走它的无条件结果
 */
public class JoinDescriptor extends AbstractDescriptor implements Validatable {
    protected ConditionsDescriptor conditions;
    protected ResultDescriptor result;

    JoinDescriptor(Element join) {
        // A missing or non-numeric id makes Integer.parseInt throw NumberFormatException.
        setId(Integer.parseInt(join.getAttribute("id")));

        Element conditionsElement = XMLUtil.getChildElement(join, "conditions");

        if (conditionsElement != null) {
            conditions = new ConditionsDescriptor(conditionsElement);
            conditions.setParent(this);
        }

        // Only the first unconditional-result child is read. A join without one keeps a null
        // result.
        Element resultElement = XMLUtil.getChildElement(join, "unconditional-result");

        if (resultElement != null) {
            result = DescriptorFactory.getFactory().createResultDescriptor(resultElement);
            result.setParent(this);
        }
    }

    public ConditionsDescriptor getConditions() {
        return conditions;
    }

    public ResultDescriptor getResult() {
        return result;
    }

    /**
     * Only the result is validated. The conditions are never checked, and a join with no result
     * passes.
     */
    public void validate() throws InvalidWorkflowDescriptorException {
        if (result != null) {
            result.validate();
        }
    }

    public void writeXML(PrintWriter out, int indent) {
        XMLUtil.printIndent(out, indent);
        // The conditions are written before the result, the same order the constructor reads them
        // in.
        out.println(new StringBuffer("<join id=\"").append(getId()).append("\">").toString());

        if (conditions != null) {
            conditions.writeXML(out, indent + 1);
        }

        if (result != null) {
            result.writeXML(out, indent + 1);
        }

        XMLUtil.printIndent(out, indent);
        out.println("</join>");
    }
}
