/*
 * A result that applies only when its conditions hold. It adds an optional conditions block to the
 * target and status attributes that ResultDescriptor reads. Validation first runs the target
 * checks and then requires at least one condition.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.workflow.InvalidWorkflowDescriptorException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * 带条件的结果（result元素），条件满足时才走这个结果
 */
public class ConditionalResultDescriptor extends ResultDescriptor {
    protected ConditionsDescriptor conditions;

    ConditionalResultDescriptor(Element result) {
        // The superclass reads the step, split, join, sub-flow, status, old-status and owner
        // attributes before the conditions are looked at.
        super(result);

        Element conditionsElement = XMLUtil.getChildElement(result, "conditions");

        if (conditionsElement != null) {
            conditions = new ConditionsDescriptor(conditionsElement);
            conditions.setParent(this);
        }
    }

    public ConditionsDescriptor getConditions() {
        return conditions;
    }

    /**
     * The target checks run first, so a result with no target or with two targets fails on that
     * error before the condition check is reached.
     */
    public void validate() throws InvalidWorkflowDescriptorException {
        super.validate();

        // An empty conditions element fails in the same way as a missing one, because its list has
        // size 0.
        if ((conditions == null) || (conditions.getConditions().size() == 0)) {
            throw new InvalidWorkflowDescriptorException("带条件的结果必须有条件");
        }
    }

    public void writeXML(PrintWriter out, int indent) {
        XMLUtil.printIndent(out, indent);
        // attributes() gives each attribute a leading space, so the output looks like <result
        // step="4" status="Done">.
        out.println(new StringBuffer("<result").append(attributes()).append(">").toString());

        if (conditions != null) {
            conditions.writeXML(out, indent + 1);
        }

        XMLUtil.printIndent(out, indent);
        out.println("</result>");
    }
}
