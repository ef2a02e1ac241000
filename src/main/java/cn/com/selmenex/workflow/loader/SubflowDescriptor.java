/*
 * Represents one sub-flow node of a workflow definition. init reads a sub-flow DOM element into
 * attribute strings, a list of parameter maps and result descriptors. Each result descriptor gets
 * this node as its parent. writeXML prints the same structure back with the same element and
 * attribute names. validate checks only the results, leaving the attribute strings and parameters
 * unchecked.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.workflow.InvalidWorkflowDescriptorException;
import cn.com.selmenex.workflow.util.Validatable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * 子流程描述器，用于描述子流程相关的信息，用于情况流程执行时，装载子流程时要用到此描述器描述的信息。
 */
public class SubflowDescriptor extends AbstractDescriptor implements Validatable {
    // ~ Instance fields //////////////////////////////////////////////////////////

    // 子流程节点的名称
    protected String name;

    protected String isSync;

    protected String subFlowname;

    protected String subFlowdesc;

    protected String subFlowversion;

    /**
     * Conditional results are kept in document order, and writeXML prints them before the
     * unconditional result.
     */
    protected List conditionalResults = new ArrayList();

    /**
     * Each entry is a Map with the keys "name", "type", "data-type" and "expression", holding
     * attribute strings.
     */
    protected List params = new ArrayList();

    /**
     * This is null when the results element has no unconditional-result child.
     */
    protected ResultDescriptor unconditionalResult;

    public ResultDescriptor getUnconditionalResult() {
        return unconditionalResult;
    }

    public void setUnconditionalResult(ResultDescriptor unconditionalResult) {
        this.unconditionalResult = unconditionalResult;
    }

    // ~ Constructors /////////////////////////////////////////////////////////////

    SubflowDescriptor() {
    }

    /**
     * The element is parsed immediately, so a bad id makes construction fail.
     */
    SubflowDescriptor(Element subflow) {
        init(subflow);
    }

    // ~ Methods //////////////////////////////////////////////////////////////////
    public void validate() throws InvalidWorkflowDescriptorException {
        // Only the results are validated, and an absent unconditional result is allowed.
        ValidationHelper.validate(conditionalResults);

        if (unconditionalResult != null) {
            unconditionalResult.validate();
        }
    }

    /**
     * indent grows as elements open. With indent 2 and no params, sub-flow prints at 2, results at
     * 3 and each result at 4, then the closing tags return to 3 and 2.
     */
    public void writeXML(PrintWriter out, int indent) {
        XMLUtil.printIndent(out, indent++);

        StringBuffer buf = new StringBuffer();
        buf.append(new StringBuffer("<sub-flow id=\"").append(getId()).append("\"")
                .toString());

        // Null or empty attributes are left out, so attributes that were absent in the parsed
        // element stay absent on output.
        if ((name != null) && (name.length() > 0)) {
            buf.append(new StringBuffer(" name=\"").append(XMLUtil.encode(name)).append(
                    "\"").toString());
        }

        if ((isSync != null) && (isSync.length() > 0)) {
            buf.append(new StringBuffer(" is-sync=\"").append(XMLUtil.encode(isSync))
                    .append("\"").toString());
        }

        if ((subFlowname != null) && (subFlowname.length() > 0)) {
            buf.append(new StringBuffer(" sub-flowname=\"").append(
                    XMLUtil.encode(subFlowname)).append("\"").toString());
        }

        if ((subFlowdesc != null) && (subFlowdesc.length() > 0)) {
            buf.append(new StringBuffer(" sub-flowdesc=\"").append(
                    XMLUtil.encode(subFlowdesc)).append("\"").toString());
        }

        if ((subFlowversion != null) && (subFlowversion.length() > 0)) {
            buf.append(new StringBuffer(" sub-flowversion=\"").append(
                    XMLUtil.encode(subFlowversion)).append("\"").toString());
        }

        buf.append(">");
        out.println(buf.toString());

        if (params.size() > 0) {
            XMLUtil.printIndent(out, indent++);
            out.println("<params>");
        }

        for (int i = 0; i < params.size(); i++) {
            // Parameters print without indentation, with each attribute on its own line. A null
            // type or data-type defaults to "1" and a null expression to "". Maps built by init
            // hold "" rather than null, so these defaults apply only to maps added through
            // getParams.
            Map m = (Map) params.get(i);
            out.println("<param ");
            out.println(new StringBuffer(" name=\"").append(XMLUtil.encode(m.get("name")))
                    .append("\"").toString());
            out.println(new StringBuffer(" type=\"").append(XMLUtil.encode(
                    (String) ((m.get("type") == null) ? "1" : m.get("type")))).append("\"")
                    .toString());
            out.println(new StringBuffer(" data-type=\"").append(XMLUtil.encode(
                    (String) ((m.get("data-type") == null) ? "1" : m.get("data-type"))))
                    .append("\"").toString());
            out.println(new StringBuffer(" expression=\"").append(XMLUtil.encode(
                    (String) ((m.get("expression") == null) ? "" : m.get("expression"))))
                    .append("\"").toString());
            out.println(" />");
        }

        if (params.size() > 0) {
            out.println("</params>");
        }

        // The results wrapper is always written, even when there are no results.
        XMLUtil.printIndent(out, indent++);
        out.println("<results>");

        for (int i = 0; i < conditionalResults.size(); i++) {
            ConditionalResultDescriptor result = (ConditionalResultDescriptor) conditionalResults
                    .get(i);
            result.writeXML(out, indent);
        }

        if (unconditionalResult != null) {
            unconditionalResult.writeXML(out, indent);
        }

        indent--;
        XMLUtil.printIndent(out, indent);
        out.println("</results>");
        indent--;
        XMLUtil.printIndent(out, indent);
        out.println("</sub-flow>");
    }

    private void init(Element subflow) {
        try {
            // A missing or non-numeric id, such as parseInt of "", ends in an
            // IllegalArgumentException that carries the raw attribute text.
            setId(Integer.parseInt(subflow.getAttribute("id")));
        } catch (Exception ex) {
            throw new IllegalArgumentException(new StringBuffer("无效的子流程节点ID ")
                    .append(subflow.getAttribute("id")).toString());
        }

        // Absent attributes come back from getAttribute as empty strings, not null.
        name = subflow.getAttribute("name");

        isSync = subflow.getAttribute("is-sync");
        subFlowname = subflow.getAttribute("sub-flowname");
        subFlowdesc = subflow.getAttribute("sub-flowdesc");
        subFlowversion = subflow.getAttribute("sub-flowversion");

        // The params element is optional, and without it the list stays empty.
        Element paramsElement = XMLUtil.getChildElement(subflow, "params");

        if (paramsElement != null) {
            List lstParams = XMLUtil.getChildElements(paramsElement, "param");

            for (int i = 0; i < lstParams.size(); i++) {
                Element param = (Element) lstParams.get(i);
                Map m = new HashMap();
                m.put("name", param.getAttribute("name"));
                m.put("type", param.getAttribute("type"));
                m.put("data-type", param.getAttribute("data-type"));
                m.put("expression", param.getAttribute("expression"));
                params.add(m);
            }
        }

        Element resultsElement = XMLUtil.getChildElement(subflow, "results");
        // Each result child becomes a ConditionalResultDescriptor whose parent is this node.
        List results = XMLUtil.getChildElements(resultsElement, "result");

        for (int k = 0; k < results.size(); k++) {
            Element result = (Element) results.get(k);
            ConditionalResultDescriptor conditionalResultDescriptor = new ConditionalResultDescriptor(
                    result);
            conditionalResultDescriptor.setParent(this);
            conditionalResults.add(conditionalResultDescriptor);
        }

        Element unconditionalResult = XMLUtil.getChildElement(resultsElement,
                "unconditional-result");

        if (unconditionalResult != null) {
            // The unconditional result is built through DescriptorFactory and is also given this
            // node as its parent.
            this.unconditionalResult = DescriptorFactory.getFactory()
                    .createResultDescriptor(unconditionalResult);
            this.unconditionalResult.setParent(this);
        }
    }

    public String getIsSync() {
        return isSync;
    }

    public void setIsSync(String isSync) {
        this.isSync = isSync;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubFlowdesc() {
        return subFlowdesc;
    }

    public void setSubFlowdesc(String subFlowdesc) {
        this.subFlowdesc = subFlowdesc;
    }

    public String getSubFlowname() {
        return subFlowname;
    }

    public void setSubFlowname(String subFlowname) {
        this.subFlowname = subFlowname;
    }

    public String getSubFlowversion() {
        return subFlowversion;
    }

    public void setSubFlowversion(String subFlowversion) {
        this.subFlowversion = subFlowversion;
    }

    /**
     * This returns the live list, so changes made by callers affect what validate and writeXML
     * see.
     */
    public List getConditionalResults() {
        return conditionalResults;
    }

    /**
     * This is also the live list, and its entries must be Maps because writeXML casts each one to
     * Map.
     */
    public List getParams() {
        return params;
    }
}
