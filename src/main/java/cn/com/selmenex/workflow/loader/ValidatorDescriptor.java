/*
 * Holds a validator element's type attribute and its arg children, read in the package-private
 * constructor and written back through XMLUtil.writeArgs in the same shape.
 */
package cn.com.selmenex.workflow.loader;

import java.io.PrintWriter;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * 校验器：type（如 class）和参数，参数 class.name 为实现类的类名
 */
public class ValidatorDescriptor extends AbstractDescriptor {
    protected String type;
    protected Map args;

    ValidatorDescriptor(Element element) {
        type = element.getAttribute("type");
        args = XMLUtil.getArgs(element);
    }

    public String getType() {
        return type;
    }

    public Map getArgs() {
        return args;
    }

    public void writeXML(PrintWriter out, int indent) {
        XMLUtil.writeArgs(out, indent, "validator", type, args);
    }
}
