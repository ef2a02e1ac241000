/*
 * Builds one action of a step from its DOM element and writes it back out as XML. The constructor
 * reads, in order, the id, the name, the finish flag, the optional conditions, the validators, the
 * pre-functions and post-functions, the conditional results and the optional unconditional result.
 * Every child descriptor gets this action as its parent, so a result can climb from here through
 * its step to the WorkflowDescriptor when it checks that its target exists. writeXML emits the
 * children in a fixed order, with post-functions last.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.workflow.InvalidWorkflowDescriptorException;
import cn.com.selmenex.workflow.util.Validatable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 动作：条件、校验器、前置函数、结果（带条件的和无条件的）、后置函数；finish="true"的动作结束流程实例
 */
public class ActionDescriptor extends AbstractDescriptor implements Validatable {
    protected String name;
    protected boolean finish;
    protected ConditionsDescriptor conditions;
    protected List validators = new ArrayList();
    protected List preFunctions = new ArrayList();
    protected List postFunctions = new ArrayList();
    protected List conditionalResults = new ArrayList();
    protected ResultDescriptor unconditionalResult;

    ActionDescriptor(Element action) {
        // The id attribute is required. If it is missing or not numeric, Integer.parseInt throws
        // NumberFormatException and loading fails.
        setId(Integer.parseInt(action.getAttribute("id")));
        name = action.getAttribute("name");
        // Only the exact text "true" sets the flag. "TRUE", "1" or a missing attribute all give
        // false.
        finish = "true".equals(action.getAttribute("finish"));

        Element conditionsElement = XMLUtil.getChildElement(action, "conditions");

        // When there is no conditions element, conditions stays null and getConditions reports
        // that there are none.
        if (conditionsElement != null) {
            conditions = new ConditionsDescriptor(conditionsElement);
            conditions.setParent(this);
        }

        List list = XMLUtil.getChildElements(XMLUtil.getChildElement(action, "validators"),
                "validator");

        for (int i = 0; i < list.size(); i++) {
            ValidatorDescriptor validator = new ValidatorDescriptor((Element) list.get(i));
            validator.setParent(this);
            validators.add(validator);
        }

        // Pre-functions and post-functions are kept in two separate lists, but both are read by
        // the same helper, in document order.
        readFunctions(XMLUtil.getChildElement(action, "pre-functions"), preFunctions);
        readFunctions(XMLUtil.getChildElement(action, "post-functions"), postFunctions);

        Element results = XMLUtil.getChildElement(action, "results");
        // The conditional results come from the result children of the results element and keep
        // their document order. This order is the order in which writeXML writes them back.
        list = XMLUtil.getChildElements(results, "result");

        for (int i = 0; i < list.size(); i++) {
            ConditionalResultDescriptor result = new ConditionalResultDescriptor((Element) list
                    .get(i));
            result.setParent(this);
            conditionalResults.add(result);
        }

        Element unconditional = XMLUtil.getChildElement(results, "unconditional-result");

        if (unconditional != null) {
            // The unconditional result is created through the shared DescriptorFactory, so it is a
            // plain ResultDescriptor, not a ConditionalResultDescriptor.
            unconditionalResult = DescriptorFactory.getFactory().createResultDescriptor(
                    unconditional);
            // The parent link lets ResultDescriptor.validate walk up to the WorkflowDescriptor and
            // check that the target step, split, join or sub-flow exists.
            unconditionalResult.setParent(this);
        }
    }

    public String getName() {
        return name;
    }

    public boolean isFinish() {
        return finish;
    }

    /**
     * 没有条件时返回null
     */
    public ConditionsDescriptor getConditions() {
        return conditions;
    }

    public List getValidators() {
        return validators;
    }

    public List getPreFunctions() {
        return preFunctions;
    }

    public List getPostFunctions() {
        return postFunctions;
    }

    public List getConditionalResults() {
        return conditionalResults;
    }

    public ResultDescriptor getUnconditionalResult() {
        return unconditionalResult;
    }

    /**
     * Only results are checked here. Conditions, validators and functions are never validated.
     * Each conditional result must point to exactly one existing node and must have at least one
     * condition.
     */
    public void validate() throws InvalidWorkflowDescriptorException {
        ValidationHelper.validate(conditionalResults);

        if (unconditionalResult != null) {
            unconditionalResult.validate();
        }
    }

    public void writeXML(PrintWriter out, int indent) {
        XMLUtil.printIndent(out, indent);

        StringBuffer buf = new StringBuffer("<action id=\"").append(getId()).append("\"");

        // getAttribute returns an empty string when the attribute is missing, so a nameless action
        // is written without a name attribute.
        if (name.length() > 0) {
            buf.append(" name=\"").append(XMLUtil.encode(name)).append("\"");
        }

        if (finish) {
            buf.append(" finish=\"true\"");
        }

        // The opening tag is always closed with a plain ">" because child elements follow. An
        // example with finish set is <action id="5" finish="true">.
        out.println(buf.append(">").toString());

        if (conditions != null) {
            conditions.writeXML(out, indent + 1);
        }

        XMLUtil.writeList(out, indent + 1, "validators", validators);
        XMLUtil.writeList(out, indent + 1, "pre-functions", preFunctions);

        // The results wrapper is written only when at least one result exists, so an action with
        // no results produces no empty results element.
        if ((conditionalResults.size() > 0) || (unconditionalResult != null)) {
            XMLUtil.printIndent(out, indent + 1);
            out.println("<results>");

            for (int i = 0; i < conditionalResults.size(); i++) {
                ((ConditionalResultDescriptor) conditionalResults.get(i)).writeXML(out,
                        indent + 2);
            }

            if (unconditionalResult != null) {
                unconditionalResult.writeXML(out, indent + 2);
            }

            XMLUtil.printIndent(out, indent + 1);
            out.println("</results>");
        }

        XMLUtil.writeList(out, indent + 1, "post-functions", postFunctions);
        XMLUtil.printIndent(out, indent);
        out.println("</action>");
    }

    /**
     * Wraps each function child of the given element in a FunctionDescriptor, sets this action as
     * its parent and appends it to the target list.
     */
    private void readFunctions(Element parent, List functions) {
        List list = XMLUtil.getChildElements(parent, "function");

        for (int i = 0; i < list.size(); i++) {
            FunctionDescriptor function = new FunctionDescriptor((Element) list.get(i));
            function.setParent(this);
            functions.add(function);
        }
    }
}
