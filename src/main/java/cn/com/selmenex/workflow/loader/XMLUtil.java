/*
 * Helpers shared by the descriptor classes. The readers pick direct child elements by tag name and
 * collect arg name/value pairs, and the writers print indented elements with escaped text. Reading
 * tolerates missing sections by turning a null parent into an empty list. Writing skips empty
 * lists and keeps arg order as read, so a load followed by writeXML keeps element order.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.workflow.util.XMLizable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 读写流程定义XML的工具方法
 */
public class XMLUtil {
    public static void printIndent(PrintWriter out, int indent) {
        // One XMLizable.INDENT per level, so indent 0 prints nothing and nesting depth decides the
        // prefix.
        for (int i = 0; i < indent; i++) {
            out.print(XMLizable.INDENT);
        }
    }

    /**
     * 转义写入XML的特殊字符，null写为空串
     */
    public static String encode(Object value) {
        if (value == null) {
            return "";
        }

        String s = value.toString();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);

            // Only ampersand, angle brackets and double quote are replaced; for example a<b & "c"
            // becomes a&lt;b &amp; &quot;c&quot;, and every other character is copied unchanged.
            switch (ch) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            default:
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    /**
     * 第一个名为childName的直接子元素，没有时返回null
     */
    public static Element getChildElement(Element parent, String childName) {
        List children = getChildElements(parent, childName);

        // Built on getChildElements, so a null parent or no match both give null and only direct
        // children are considered.
        return (children.size() > 0) ? (Element) children.get(0) : null;
    }

    /**
     * 所有名为childName的直接子元素，parent为null时返回空列表
     */
    public static List getChildElements(Element parent, String childName) {
        List list = new ArrayList();

        if (parent == null) {
            return list;
        }

        NodeList nodes = parent.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            // Text, comment and other non-element nodes are skipped, and tag names must match
            // exactly, case included; deeper descendants are never visited.
            if ((node instanceof Element) && childName.equals(((Element) node).getTagName())) {
                list.add(node);
            }
        }

        return list;
    }

    /**
     * arg子元素：名称 → 去掉首尾空白的文本，按文件中的顺序
     */
    static Map getArgs(Element element) {
        Map args = new LinkedHashMap();
        List list = getChildElements(element, "arg");

        for (int i = 0; i < list.size(); i++) {
            Element arg = (Element) list.get(i);
            // A missing name attribute reads as an empty string under DOM rules; a repeated name
            // overwrites the earlier value but keeps its first position in the LinkedHashMap.
            args.put(arg.getAttribute("name"), arg.getTextContent().trim());
        }

        return args;
    }

    /**
     * 写 condition、function、validator 这类带type和arg的元素
     */
    static void writeArgs(PrintWriter out, int indent, String tag, String type, Map args) {
        printIndent(out, indent);
        out.println(new StringBuffer("<").append(tag).append(" type=\"").append(encode(type))
                .append("\">").toString());

        // Entries come out in the map's order, which for maps from getArgs is document order; keys
        // and values are escaped, and a null value is written as an empty arg.
        Iterator it = args.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            printIndent(out, indent + 1);
            out.println(new StringBuffer("<arg name=\"").append(encode(entry.getKey()))
                    .append("\">").append(encode(entry.getValue())).append("</arg>").toString());
        }

        printIndent(out, indent);
        out.println(new StringBuffer("</").append(tag).append(">").toString());
    }

    /**
     * 把描述器列表写在名为tag的元素里，列表为空时不写
     */
    static void writeList(PrintWriter out, int indent, String tag, List items) {
        // An empty list writes nothing at all, not even the wrapper tags, so empty sections vanish
        // from the output.
        if (items.size() == 0) {
            return;
        }

        printIndent(out, indent);
        out.println(new StringBuffer("<").append(tag).append(">").toString());

        for (int i = 0; i < items.size(); i++) {
            ((XMLizable) items.get(i)).writeXML(out, indent + 1);
        }

        printIndent(out, indent);
        out.println(new StringBuffer("</").append(tag).append(">").toString());
    }
}
