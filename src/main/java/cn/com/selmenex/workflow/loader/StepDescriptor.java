/*
 * A step with an id, a name and its actions. The actions are read from the action children of the
 * actions element, each with this step as its parent. Lookup by action id goes through
 * WorkflowDescriptor.find, and validation is passed on to every action.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.workflow.InvalidWorkflowDescriptorException;
import cn.com.selmenex.workflow.util.Validatable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 步骤及其动作
 */
public class StepDescriptor extends AbstractDescriptor implements Validatable {
    protected String name;
    protected List actions = new ArrayList();

    StepDescriptor(Element step) {
        // The id is required; a missing or non-numeric value makes parseInt throw
        // NumberFormatException.
        setId(Integer.parseInt(step.getAttribute("id")));
        // A missing name attribute gives an empty string, never null, so writeXML can call length
        // on it.
        name = step.getAttribute("name");

        List list = XMLUtil.getChildElements(XMLUtil.getChildElement(step, "actions"), "action");

        for (int i = 0; i < list.size(); i++) {
            ActionDescriptor action = new ActionDescriptor((Element) list.get(i));
            // The parent link lets the results of this action climb through the step to the
            // WorkflowDescriptor during validation.
            action.setParent(this);
            actions.add(action);
        }
    }

    public String getName() {
        return name;
    }

    public List getActions() {
        return actions;
    }

    /**
     * 没有该编号的动作时返回null
     */
    public ActionDescriptor getAction(int id) {
        // The search is by action id over this step's actions only, not over actions in other
        // steps.
        return (ActionDescriptor) WorkflowDescriptor.find(actions, id);
    }

    public void validate() throws InvalidWorkflowDescriptorException {
        // Each action in turn checks its results, so a bad result target anywhere in the step
        // fails validation of the step.
        ValidationHelper.validate(actions);
    }

    public void writeXML(PrintWriter out, int indent) {
        XMLUtil.printIndent(out, indent);

        StringBuffer buf = new StringBuffer("<step id=\"").append(getId()).append("\"");

        // The name attribute is written only when it is non-empty, so a nameless step gives a tag
        // like <step id="2">.
        if (name.length() > 0) {
            buf.append(" name=\"").append(XMLUtil.encode(name)).append("\"");
        }

        out.println(buf.append(">").toString());
        XMLUtil.writeList(out, indent + 1, "actions", actions);
        XMLUtil.printIndent(out, indent);
        out.println("</step>");
    }
}
