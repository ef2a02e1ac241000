/*
 * A group of condition elements joined by one type. The type defaults to AND, and each condition
 * gets this group as its parent.
 */
package cn.com.selmenex.workflow.loader;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 一组条件，按type（AND或OR，缺省AND）组合
 */
public class ConditionsDescriptor extends AbstractDescriptor {
    protected String type;
    protected List conditions = new ArrayList();

    ConditionsDescriptor(Element element) {
        type = element.getAttribute("type");

        // DOM getAttribute returns an empty string for a missing attribute, so both an absent type
        // and type="" become "AND".
        if (type.length() == 0) {
            type = "AND";
        }

        List list = XMLUtil.getChildElements(element, "condition");

        // The conditions keep their document order. This is also the order in which writeXML
        // writes them back.
        for (int i = 0; i < list.size(); i++) {
            ConditionDescriptor condition = new ConditionDescriptor((Element) list.get(i));
            condition.setParent(this);
            conditions.add(condition);
        }
    }

    public String getType() {
        return type;
    }

    public List getConditions() {
        return conditions;
    }

    public void writeXML(PrintWriter out, int indent) {
        XMLUtil.printIndent(out, indent);
        // The type is always written, so a group that was read without a type is saved with
        // type="AND".
        out.println(new StringBuffer("<conditions type=\"").append(XMLUtil.encode(type))
                .append("\">").toString());

        for (int i = 0; i < conditions.size(); i++) {
            ((ConditionDescriptor) conditions.get(i)).writeXML(out, indent + 1);
        }

        XMLUtil.printIndent(out, indent);
        out.println("</conditions>");
    }
}
