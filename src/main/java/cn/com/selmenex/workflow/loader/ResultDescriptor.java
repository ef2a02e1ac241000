/*
 * The target of a transition: exactly one step, split, join or sub-flow id, plus optional status,
 * old-status and owner strings. The constructor maps missing attributes to 0 or null. validate
 * counts the non-zero targets, then climbs the parent chain to the WorkflowDescriptor to check
 * that the target exists. attributes() builds the attribute text that this class and
 * ConditionalResultDescriptor both write.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.workflow.InvalidWorkflowDescriptorException;
import cn.com.selmenex.workflow.util.Validatable;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * 动作、分支、汇集或子流程的结果：指向一个步骤、分支、汇集或子流程（属性 step、split、join、sub-flow，
 * 没有时为0），以及新步骤的状态、上一步骤结束时的状态和所有者（没有时为null）
 */
public class ResultDescriptor extends AbstractDescriptor implements Validatable {
    protected String owner;
    protected String status;
    protected String oldStatus;
    protected int step;
    protected int split;
    protected int join;
    protected int subflow;

    ResultDescriptor(Element result) {
        // Each missing target becomes 0, and a non-numeric value throws NumberFormatException
        // while the result is being read.
        step = getTarget(result, "step");
        split = getTarget(result, "split");
        join = getTarget(result, "join");
        subflow = getTarget(result, "sub-flow");
        // A missing or empty attribute becomes null, which makes appendAttribute leave it out on
        // output.
        status = getText(result, "status");
        oldStatus = getText(result, "old-status");
        owner = getText(result, "owner");
    }

    public int getStep() {
        return step;
    }

    public int getSplit() {
        return split;
    }

    public int getJoin() {
        return join;
    }

    public int getSubflow() {
        return subflow;
    }

    public String getStatus() {
        return status;
    }

    public String getOldStatus() {
        return oldStatus;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * 结果必须且只能指向一个节点，且该节点在所属流程中存在
     */
    public void validate() throws InvalidWorkflowDescriptorException {
        // For example, step="3" with join="2" counts 2 and fails. A result with none of the four
        // attributes counts 0 and also fails.
        int targets = ((step != 0) ? 1 : 0) + ((split != 0) ? 1 : 0) + ((join != 0) ? 1 : 0)
                + ((subflow != 0) ? 1 : 0);

        if (targets != 1) {
            throw new InvalidWorkflowDescriptorException(new StringBuffer(
                    "结果必须且只能指向一个步骤、分支、汇集或子流程:").append(targetAttributes()).toString());
        }

        AbstractDescriptor d = getParent();

        // The walk stops at the first WorkflowDescriptor ancestor, or at the root when there is
        // none.
        while ((d != null) && !(d instanceof WorkflowDescriptor)) {
            d = d.getParent();
        }

        // A result that is not attached under a WorkflowDescriptor only gets the count check.
        if (d == null) {
            return;
        }

        WorkflowDescriptor wd = (WorkflowDescriptor) d;

        // Only the one non-zero target is looked up. Each getter returns null for an unknown id,
        // and that null is reported as a missing node.
        if (((step != 0) && (wd.getStep(step) == null))
                || ((split != 0) && (wd.getSplit(split) == null))
                || ((join != 0) && (wd.getJoin(join) == null))
                || ((subflow != 0) && (wd.getSubflow(subflow) == null))) {
            throw new InvalidWorkflowDescriptorException(new StringBuffer("结果指向的节点不存在:")
                    .append(targetAttributes()).toString());
        }
    }

    public void writeXML(PrintWriter out, int indent) {
        XMLUtil.printIndent(out, indent);
        // Always written as a self-closing unconditional-result element.
        // ConditionalResultDescriptor writes its own element instead.
        out.println(new StringBuffer("<unconditional-result").append(attributes()).append("/>")
                .toString());
    }

    /**
     * 属性部分，每个属性前带一个空格
     */
    String attributes() {
        // Targets come first, then status, old-status and owner. For example, step 3 with status
        // "Queued" gives ' step="3" status="Queued"'.
        StringBuffer buf = new StringBuffer(targetAttributes());
        appendAttribute(buf, "status", status);
        appendAttribute(buf, "old-status", oldStatus);
        appendAttribute(buf, "owner", owner);

        return buf.toString();
    }

    /**
     * The target values are ints, so they are written without XML encoding. A zero target is
     * treated as absent.
     */
    private String targetAttributes() {
        StringBuffer buf = new StringBuffer();

        if (step != 0) {
            buf.append(" step=\"").append(step).append("\"");
        }

        if (split != 0) {
            buf.append(" split=\"").append(split).append("\"");
        }

        if (join != 0) {
            buf.append(" join=\"").append(join).append("\"");
        }

        if (subflow != 0) {
            buf.append(" sub-flow=\"").append(subflow).append("\"");
        }

        return buf.toString();
    }

    /**
     * Null values are left out, and non-null values are escaped through XMLUtil.encode.
     */
    private static void appendAttribute(StringBuffer buf, String name, String value) {
        if (value != null) {
            buf.append(" ").append(name).append("=\"").append(XMLUtil.encode(value)).append("\"");
        }
    }

    private static int getTarget(Element result, String name) {
        String value = result.getAttribute(name);

        // Because 0 means "no target", an explicit step="0" reads the same as a missing attribute.
        return (value.length() > 0) ? Integer.parseInt(value) : 0;
    }

    private static String getText(Element result, String name) {
        String value = result.getAttribute(name);

        return (value.length() > 0) ? value : null;
    }
}
