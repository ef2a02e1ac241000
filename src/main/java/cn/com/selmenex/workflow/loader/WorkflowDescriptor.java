/*
 * Builds an in-memory workflow definition from a DOM root element and writes it back as XML. The
 * constructor reads the initial-actions, steps, splits, joins and sub-flows sections in that
 * order. It wraps each child element in its descriptor type and makes this object the parent of
 * every descriptor through add. Lookups by id scan the matching list, validate checks the whole
 * definition, and writeXML and asXML print the lists in the same section order. The name is never
 * read from the XML, so it must be set separately with setName.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.ajax.FileAction;
import cn.com.selmenex.workflow.InvalidWorkflowDescriptorException;
import cn.com.selmenex.workflow.util.Validatable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * 一个流程定义：初始动作、步骤、分支、汇集和子流程
 */
public class WorkflowDescriptor extends AbstractDescriptor implements Validatable {
    /**
     * XML declaration whose encoding comes from FileAction.encoding when the class is initialised;
     * neither writeXML nor asXML emits it, so a caller that needs a full document must prepend it.
     */
    public static final String XML_HEADER = new StringBuffer(
            "<?xml version=\"1.0\" encoding=\"").append(FileAction.encoding).append("\"?>")
            .toString();

    // 流程名称不在XML中，由流程加载类按查找的名称设置
    protected String name;
    protected List initialActions = new ArrayList();
    protected List steps = new ArrayList();
    protected List splits = new ArrayList();
    protected List joins = new ArrayList();
    protected List subflows = new ArrayList();

    WorkflowDescriptor(Element root) {
        // A missing section gives a null parent, which getChildElements turns into an empty list,
        // so an absent section simply leaves its list empty.
        List list = XMLUtil.getChildElements(XMLUtil.getChildElement(root, "initial-actions"),
                "action");

        for (int i = 0; i < list.size(); i++) {
            add(initialActions, new ActionDescriptor((Element) list.get(i)));
        }

        list = XMLUtil.getChildElements(XMLUtil.getChildElement(root, "steps"), "step");

        for (int i = 0; i < list.size(); i++) {
            add(steps, new StepDescriptor((Element) list.get(i)));
        }

        list = XMLUtil.getChildElements(XMLUtil.getChildElement(root, "splits"), "split");

        for (int i = 0; i < list.size(); i++) {
            add(splits, new SplitDescriptor((Element) list.get(i)));
        }

        list = XMLUtil.getChildElements(XMLUtil.getChildElement(root, "joins"), "join");

        for (int i = 0; i < list.size(); i++) {
            add(joins, new JoinDescriptor((Element) list.get(i)));
        }

        list = XMLUtil.getChildElements(XMLUtil.getChildElement(root, "sub-flows"), "sub-flow");

        for (int i = 0; i < list.size(); i++) {
            add(subflows, new SubflowDescriptor((Element) list.get(i)));
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List getInitialActions() {
        return initialActions;
    }

    public ActionDescriptor getInitialAction(int id) {
        return (ActionDescriptor) find(initialActions, id);
    }

    public StepDescriptor getStep(int id) {
        return (StepDescriptor) find(steps, id);
    }

    public SplitDescriptor getSplit(int id) {
        return (SplitDescriptor) find(splits, id);
    }

    public JoinDescriptor getJoin(int id) {
        return (JoinDescriptor) find(joins, id);
    }

    public SubflowDescriptor getSubflow(int id) {
        return (SubflowDescriptor) find(subflows, id);
    }

    public String asXML() {
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        writeXML(writer, 0);
        writer.flush();

        return sw.toString();
    }

    public void validate() throws InvalidWorkflowDescriptorException {
        // This is checked first, so a definition with no initial action fails with this message
        // before any id or element check runs.
        if (initialActions.size() == 0) {
            throw new InvalidWorkflowDescriptorException("流程定义没有初始动作");
        }

        // 步骤和子流程的编号共用一个编号空间
        Set ids = new HashSet();
        // Steps and subflows are merged into one list so that, for example, step 3 and sub-flow 3
        // collide; splits, joins and initial actions are not part of this id check.
        List nodes = new ArrayList(steps);
        nodes.addAll(subflows);

        for (int i = 0; i < nodes.size(); i++) {
            int id = ((AbstractDescriptor) nodes.get(i)).getId();

            // Set.add returns false on the second occurrence of an id, which raises the error
            // naming that id.
            if (!ids.add(Integer.valueOf(id))) {
                throw new InvalidWorkflowDescriptorException(new StringBuffer("步骤或子流程编号重复: ")
                        .append(id).toString());
            }
        }

        // Element checks run only after the id check passes, in section order, and the first
        // failing element stops validation.
        ValidationHelper.validate(initialActions);
        ValidationHelper.validate(steps);
        ValidationHelper.validate(splits);
        ValidationHelper.validate(joins);
        ValidationHelper.validate(subflows);
    }

    /**
     * writeList skips empty sections, so a definition with only initial actions writes just the
     * workflow tags around one initial-actions block.
     */
    public void writeXML(PrintWriter out, int indent) {
        XMLUtil.printIndent(out, indent);
        out.println("<workflow>");
        XMLUtil.writeList(out, indent + 1, "initial-actions", initialActions);
        XMLUtil.writeList(out, indent + 1, "steps", steps);
        XMLUtil.writeList(out, indent + 1, "splits", splits);
        XMLUtil.writeList(out, indent + 1, "joins", joins);
        XMLUtil.writeList(out, indent + 1, "sub-flows", subflows);
        XMLUtil.printIndent(out, indent);
        out.println("</workflow>");
    }

    /**
     * 按编号在描述器列表中查找，没有时返回null
     */
    static AbstractDescriptor find(List list, int id) {
        // Returns the first match, so when ids repeat, as they may in lists validate does not
        // check such as splits, the earlier descriptor wins.
        for (int i = 0; i < list.size(); i++) {
            AbstractDescriptor descriptor = (AbstractDescriptor) list.get(i);

            if (descriptor.getId() == id) {
                return descriptor;
            }
        }

        return null;
    }

    /**
     * The parent is set before the descriptor is stored, so every entry in these lists knows the
     * workflow that holds it.
     */
    private void add(List list, AbstractDescriptor descriptor) {
        descriptor.setParent(this);
        list.add(descriptor);
    }
}
