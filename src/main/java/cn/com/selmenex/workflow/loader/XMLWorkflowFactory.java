/*
 * Keeps an in-memory index of workflow definitions, read from workflows.xml in a base directory
 * and keyed by the bare name or by name.version. It also loads, caches and saves each definition's
 * XML file and a companion position text file. initDone must run first: it takes the base
 * directory from ConnectionConfig and builds the index, and each WfConfig works out its file path
 * from that directory when it is built. Lookups resolve a version, using the highest one on disk
 * when none is given, then parse the definition lazily through WorkflowLoader and reparse it when
 * the file's modification time advances. Remove, status change and save update the map and then
 * rewrite the whole workflows.xml from it; saveWorkflow also swaps in the definition file through
 * .new and .bak renames and overwrites the .pos file.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.ajax.ConnectionConfig;
import cn.com.selmenex.ajax.FileAction;
import cn.com.selmenex.workflow.FactoryException;
import cn.com.selmenex.workflow.InvalidWorkflowDescriptorException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * XML workflow factory: the workflow entries are kept in workflows.xml,
 * with the workflow XML files read from the same directory.
 */
public class XMLWorkflowFactory extends AbstractWorkflowFactory implements Serializable {
    /**
     * Directory prefix joined directly to every file name with no separator added, so it must
     * already end in one for paths to land inside the directory; it stays empty until initDone
     * copies it from getBaseDir.
     */
    String BASE_DIR = "";
    /**
     * Suffix of the position files that hold a definition's page-design layout, named like
     * order.2.pos next to order.2.xml.
     */
    static final String endFixName = ".pos";

    private static final long serialVersionUID = 452755218478437087L;

    /**
     * Index of WfConfig entries, keyed by the bare name for unversioned entries and by
     * name.version otherwise, e.g. order.2; rebuilt by initDone and edited in memory by the save,
     * remove and status methods.
     */
    protected Map workflows;
    protected boolean reload;

    /**
     * Stores nothing; position data goes through getWorkflowPosition and saveWorkflow instead.
     */
    public void setLayout(String workflowName, Object layout) {
    }

    /**
     * Always null, matching setLayout, which keeps nothing.
     */
    public Object getLayout(String workflowName) {
        return null;
    }

    /**
     * Every name is reported modifiable, whether or not it is in the index.
     */
    public boolean isModifiable(String name) {
        return true;
    }

    public String getName() {
        return "";
    }

    /**
     * Get the workflow
     */
    public WorkflowDescriptor getWorkflow(String name, boolean validate)
            throws FactoryException {
        int version = getMaxVersion(name); //获取当前工作流的最大的一个版本号
        // The maximum comes from workflows.xml on disk, not from the map; 0 means no positive
        // version matched, and the overload then looks up the bare-name key. For example, entries
        // order v1 and v3 give 3 and the key order.3.
        return getWorkflow(name, version, validate);
    }

    /**
     * Parses workflows.xml afresh on every call, with no caching, so callers always see the
     * current disk content.
     */
    private Document getWorkflowsXmlDoc() throws FactoryException {
        SAXReader reader = new SAXReader();

        //不加载外部DTD和外部实体
        try {
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            //解析器不支持这些特性时按默认方式解析
        }

        // With BASE_DIR /wf/ the file read is /wf/workflows.xml.
        String filename = new StringBuffer(String.valueOf(BASE_DIR)).append("workflows.xml")
            .toString();
        InputStream is = null;

        try {
            //将该文件当做一个输入流
            is = new FileInputStream(new File(filename));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The FileNotFoundException is printed and replaced, not chained, so the thrown
            // FactoryException carries only the path.
            throw new FactoryException(new StringBuffer("读程配置文件路径出错: ")
                                           .append(filename).toString());
        }

        Document doc;

        //创建一个Doc对象
        try {
            //读取XML文件
            doc = reader.read(is);
        } catch (DocumentException e) {
            e.printStackTrace();
            throw new FactoryException(new StringBuffer("读流程配置文件")
                                           .append(filename).append("出错!")
                                           .toString());
        } finally {
            try {
                // Runs after both a successful and a failed parse; is cannot be null here because
                // a failed open has already thrown above, and close errors are ignored.
                is.close();
            } catch (IOException e) {
            }
        }

        return doc;
    }

    /**
     * Scans every /workflows/workflow element and keeps the largest version among those whose name
     * attribute matches; versions of 0 or below never beat the starting value, so the result is 0
     * when nothing positive matches.
     */
    private int getMaxVersion(String workflowName) throws FactoryException {
        int maxVersion = 0;
        Document doc = getWorkflowsXmlDoc();

        try {

            //获取符合该条件下的所有元素,并将这些元素放在list里面
            List list = doc.selectNodes("/workflows/workflow");

            Element element = null;
            int preValue = 0;

            for (int i = 0; i < list.size(); i++) {
                element = (Element) list.get(i);

                String name = element.attributeValue("name");
                String version = element.attributeValue("version");

                // A matching element with a missing or non-numeric version makes parseInt throw,
                // and an element with no name attribute throws here; both are rethrown below as
                // InvalidWorkflowDescriptorException.
                if (name.equals(workflowName)) {
                    if (Integer.parseInt(version) > preValue) {
                        preValue = Integer.parseInt(version);
                    }
                }
            }

            maxVersion = preValue;
        } catch (Exception e) {
            throw new InvalidWorkflowDescriptorException("workflows.xml流程定义文件错误！",
                                                         e);
        }

        return maxVersion;
    }

    /**
     * Get the workflow
     */
    public WorkflowDescriptor getWorkflow(String name, int version,
                                          boolean validate)
            throws FactoryException {
        //根据流程的name是否是唯一表示？？

        WfConfig c = null;

        // Version 0 means unversioned and uses the bare name as the key; any other version,
        // negatives included, is looked up as name.version.
        if (version == 0) {
            c = (WfConfig) workflows.get(name);
        } else {
            c = (WfConfig) workflows.get(new StringBuffer(String.valueOf(name)).append(".")
                                                               .append(version)
                                                               .toString());
        }

        if (c == null) {
            throw new FactoryException(new StringBuffer("未找到的流程 \"").append(name)
                                                                            .append('"')
                                                                            .toString());
        }

        // A cached descriptor is reparsed only when its file still exists and is newer than the
        // recorded time; lastModified starts at 0 and is set only on this branch, and if the file
        // has vanished the cached copy is returned unchanged.
        if (c.descriptor != null) {
            File file = new File(c.wfFile);

            if (file.exists() && (file.lastModified() > c.lastModified)) {
                c.lastModified = file.lastModified();
                loadWorkflow(c, validate);
            }
        } else {
            // First request for this entry. If loadWorkflow throws, c.descriptor stays null, so
            // the next call tries again.
            loadWorkflow(c, validate);
        }

        // The requested name overwrites the name in the loaded descriptor on every call, cached
        // ones included.
        c.descriptor.setName(name);

        return c.descriptor;
    }

    /**
     * 读工作流的定义，页面设计位置
     */
    public StringBuffer getWorkflowPosition(String name, int version)
            throws FactoryException {
        // The key is built as in getWorkflow and is reused as the .pos file name; e.g. order and 2
        // read BASE_DIR + order.2.pos.
        String namekey;

        if (version == 0) {
            namekey = name;
        } else {
            namekey = new StringBuffer(String.valueOf(name)).append(".").append(version)
                                               .toString();
        }

        // The entry must exist in the index even though only the .pos file is read; the .xml file
        // is not touched.
        WfConfig c = (WfConfig) workflows.get(namekey);

        if (c == null) {
            throw new FactoryException(new StringBuffer("未找到的流程定义设计位置文件 \"")
                                           .append(name).append("\"")
                                           .toString());
        }

        StringBuffer sb = new StringBuffer();

        try {
            StringBuffer fullFileName = new StringBuffer();
            fullFileName.append(BASE_DIR).append(namekey).append(endFixName);

            InputStream is = new FileInputStream(fullFileName.toString());
            InputStreamReader is_reader = new InputStreamReader(is,
                                                                FileAction.encoding);
            BufferedReader br = new BufferedReader(is_reader);

            String line = "";

            // Each line is ended again with \n, so CR-LF files come back with plain \n, and a
            // final \n is added even if the file had none.
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }

            is_reader.close();
            is.close();
        } catch (Exception e) {
            throw new FactoryException(new StringBuffer("读流程定义设计位置发生错误: ")
                                           .append(c.wfFile).toString(), e);
        }

        return sb;
    }

    /**
     * 读工作流的名称
     */
    public List getWorkflowNames() {
        // There is one map per entry, holding name, desc, version and status, in HashMap order.
        // version is null or empty for unversioned entries.
        List list = new ArrayList();
        Iterator it = workflows.keySet().iterator();

        while (it.hasNext()) {
            String skey = (String) it.next();
            WfConfig c = (WfConfig) workflows.get(skey);

            Map map = new HashMap();
            map.put("name", c.wfName);
            map.put("desc", c.wfDesc);
            map.put("version", c.wfVersion);
            map.put("status", c.wfStatus);

            list.add(map);
        }

        return list;
    }

    /**
     * Returns null for a null or empty name and an empty list when nothing matches; versions are
     * the raw attribute strings in HashMap order, so an unversioned entry with this name adds a
     * null.
     */
    public List getAllVersionList(String workflowname)
            throws FactoryException {
        List list = new ArrayList();
        Iterator it = workflows.keySet().iterator();

        if ((workflowname == null) || workflowname.equals("")) {
            return null;
        } else {
            while (it.hasNext()) {
                String skey = (String) it.next();
                WfConfig c = (WfConfig) workflows.get(skey);

                if (c.wfName.equals(workflowname)) {
                    list.add(c.wfVersion);
                }
            }
        }

        return list;
    }

    public void createWorkflow(String name) {
    }

    /**
     * This method will be called after all constructors and setters have been
     * called, so implementations can do validation or complex initialization as
     * desired.
     */
    public void initDone() throws FactoryException {
        // BASE_DIR must be set before the index is read and before any WfConfig is built, since
        // both the file read and each WfConfig's path use it; a missing path setting throws here,
        // outside the try, as a plain FactoryException.
        BASE_DIR = getBaseDir();
        // A fresh map replaces any earlier index, so calling initDone again discards cached
        // descriptors.
        workflows = new HashMap();

        try {
            Document doc = getWorkflowsXmlDoc();

            //获取符合该条件下的所有元素,并将这些元素放在list里面
            List list = doc.selectNodes("/workflows/workflow");

            Element element = null;

            for (int i = 0; i < list.size(); i++) {
                element = (Element) list.get(i);

                String name = element.attributeValue("name");
                String version = element.attributeValue("version");
                String desc = element.attributeValue("desc");
                String status = element.attributeValue("status");

                WfConfig config = new WfConfig(name, version, desc, status);

                // A missing or empty version stores the entry under the bare name; a later element
                // with the same key replaces an earlier one, e.g. two entries for order version 2
                // leave only the second.
                if ((version == null) || version.equals("")) {
                    workflows.put(name, config);
                } else {
                    workflows.put(new StringBuffer(String.valueOf(name)).append(".")
                                                     .append(version).toString(),
                                  config);
                }
            }
        } catch (Exception e) {
            // Anything thrown while reading or indexing, including the FactoryException from
            // getWorkflowsXmlDoc, is rethrown wrapped as InvalidWorkflowDescriptorException.
            throw new InvalidWorkflowDescriptorException("workflows.xml流程定义文件错误！",
                                                         e);
        }
    }

    /**
     * The key always has the name.version form, so an entry stored under its bare name is never
     * matched, and removing an absent key still rewrites the file; the definition's .xml and .pos
     * files are left on disk.
     */
    public boolean removeWorkflow(String name, int version)
            throws FactoryException //根据流程的名称和版本删除流程
     {
        // 这里需要判断该流程定义下有没有正在实例化的流程实例？
        workflows.remove(new StringBuffer(String.valueOf(name)).append(".")
                                               .append(version).toString());

        //更新流程配置文件
        String designFile = new StringBuffer(String.valueOf(BASE_DIR)).append("workflows.xml")
            .toString();

        // The whole index file is regenerated from the in-memory map, and opening the stream
        // truncates the old file; entry order follows HashMap iteration, not the previous file
        // order.
        Writer wfOut;

        try {
            wfOut = new OutputStreamWriter(new FileOutputStream(designFile),
                                           FileAction.encoding);
        } catch (FileNotFoundException ex) {
            throw new FactoryException(new StringBuffer("更新流程配置文件 ")
                                           .append(designFile)
                                           .append("发生错误，不能写此文件！").toString());
        } catch (UnsupportedEncodingException ex) {
            throw new FactoryException("更新流程配置文件时候，utf-8编码不支持，请联系JVM的提供商！");
        }

        PrintWriter pwt = new PrintWriter(new BufferedWriter(wfOut));
        Iterator it = workflows.keySet().iterator();
        // The header line comes from WorkflowDescriptor, followed by one self-closing workflow
        // element per map entry carrying name, version, desc and status.
        pwt.println(WorkflowDescriptor.XML_HEADER);
        pwt.println("<workflows>");

        while (it.hasNext()) {
            String nameKey = (String) it.next();
            WfConfig wfc = (WfConfig) workflows.get(nameKey);
            pwt.println(new StringBuffer("<workflow name=\"")
                            .append(escapeAttr(wfc.wfName)).append("\" version=\"")
                            .append(escapeAttr(wfc.wfVersion)).append("\" desc=\"")
                            .append(escapeAttr(wfc.wfDesc)).append("\" status=\"")
                            .append(escapeAttr(wfc.wfStatus)).append("\" />").toString());
        }

        pwt.println("</workflows>");
        pwt.flush();
        // Closing also closes the FileOutputStream beneath; PrintWriter keeps write errors in
        // checkError rather than throwing them.
        pwt.close();

        return true;
    }

    /**
     * 修改工作流的状态
     */
    public boolean changeWorkflowStatus(String name, String version,
                                        String status) throws FactoryException
     {
        // Only versioned entries can be reached, since the key always has the name.version form;
        // the entry must exist, because an unknown key leaves wf null and the assignment throws
        // NullPointerException before any file is opened.
        String sKey = new StringBuffer(String.valueOf(name)).append(".").append(version)
                                              .toString();
        WfConfig wf = (WfConfig) workflows.get(sKey);
        // The map is changed first, so if the file then cannot be opened, the in-memory status
        // already differs from workflows.xml.
        wf.wfStatus = status;
        //更新流程配置文件
        String designFile = new StringBuffer(String.valueOf(BASE_DIR)).append("workflows.xml")
            .toString();

        Writer wfOut;

        try {
            wfOut = new OutputStreamWriter(new FileOutputStream(designFile),
                                           FileAction.encoding);
        } catch (FileNotFoundException ex) {
            throw new FactoryException(new StringBuffer("更新流程配置文件状态 ")
                                           .append(designFile)
                                           .append("发生错误，不能写此文件！").toString());
        } catch (UnsupportedEncodingException ex) {
            throw new FactoryException("更新流程配置文件时候，utf-8编码不支持，请联系JVM的提供商！");
        }

        PrintWriter pwt = new PrintWriter(new BufferedWriter(wfOut));
        // Same regeneration as in removeWorkflow: every entry is rewritten with its current
        // status.
        Iterator it = workflows.keySet().iterator();
        pwt.println(WorkflowDescriptor.XML_HEADER);
        pwt.println("<workflows>");

        while (it.hasNext()) {
            String nameKey = (String) it.next();
            WfConfig wfc = (WfConfig) workflows.get(nameKey);
            pwt.println(new StringBuffer("<workflow name=\"")
                            .append(escapeAttr(wfc.wfName)).append("\" version=\"")
                            .append(escapeAttr(wfc.wfVersion)).append("\" desc=\"")
                            .append(escapeAttr(wfc.wfDesc)).append("\" status=\"")
                            .append(escapeAttr(wfc.wfStatus)).append("\" />").toString());
        }

        pwt.println("</workflows>");
        pwt.flush();
        pwt.close();

        return true;
    }

    public void renameWorkflow(String oldName, String newName) {
    }

    /**
     * This method will be called when a configuration item is changed without
     * other workflow action being taken.
     */
    public void save() {
    }

    /**
     * flowVersion is both input and output: -1 asks for a new version, and the buffer is rewritten
     * with the chosen number, which the caller reads back.
     */
    public boolean saveWorkflow(String name, String desc,
                                WorkflowDescriptor descriptor,
                                StringBuffer sbPosition, StringBuffer flowVersion)
            throws FactoryException {
        //判断流程的版本是新建的吗？
        if (flowVersion.toString().equals("-1")) //新建一个流程
         {
            flowVersion.delete(0, flowVersion.length());
            // The next version comes from workflows.xml on disk; e.g. existing versions 1 and 2
            // give 3, and with none it becomes 1.
            flowVersion.append(getMaxVersion(name) + 1);
        }

        // Both target files are checked before anything changes, so a name that resolves outside
        // the base directory, such as ../x with BASE_DIR /wf/, is rejected with the map and the
        // disk untouched.
        checkInBaseDir(new StringBuffer(String.valueOf(BASE_DIR)).append(name).append(".")
            .append(flowVersion.toString()).append(".xml").toString());
        checkInBaseDir(new StringBuffer(String.valueOf(BASE_DIR)).append(name).append(".")
            .append(flowVersion.toString()).append(endFixName).toString());

        String skey = new StringBuffer(String.valueOf(name)).append(".").append(flowVersion)
                                              .toString();
        WfConfig c = (WfConfig) workflows.get(skey);

        if (c == null) { //如果没有记录该流程版本，那么新建一个配置

            // New entries start with a fixed status string, which changeWorkflowStatus can later
            // replace.
            WfConfig config = new WfConfig(name, flowVersion.toString(), desc,
                                           "定义");
            workflows.put(skey, config);
        } else {
            //已有该版本，只更新流程描述

            c.wfDesc = desc;
            // c is already stored under skey, so this put re-stores the same object; the cached
            // descriptor in c is left as it is, and getWorkflow's modification-time check is what
            // reparses the new file.
            workflows.put(skey, c);
        }

        //更新流程配置文件
        String designFile = new StringBuffer(String.valueOf(BASE_DIR)).append("workflows.xml")
            .toString();

        // The index is rewritten before the definition file, so a failure in the later steps
        // leaves workflows.xml already listing this version.
        Writer wfOut;

        try {
            wfOut = new OutputStreamWriter(new FileOutputStream(designFile),
                                           FileAction.encoding);
        } catch (FileNotFoundException ex) {
            throw new FactoryException(new StringBuffer("保存流程配置文件 ")
                                           .append(designFile)
                                           .append("发生错误，不能写此文件！").toString());
        } catch (UnsupportedEncodingException ex) {
            throw new FactoryException(new StringBuffer("写流程配置文件时候，")
                                           .append(FileAction.encoding)
                                           .append("编码不支持，请联系JVM的提供商！").toString());
        }

        PrintWriter pwt = new PrintWriter(new BufferedWriter(wfOut));
        Iterator it = workflows.keySet().iterator();
        pwt.println(WorkflowDescriptor.XML_HEADER);
        pwt.println("<workflows>");

        while (it.hasNext()) {
            String nameKey = (String) it.next();
            WfConfig wfc = (WfConfig) workflows.get(nameKey);
            pwt.println(new StringBuffer("<workflow name=\"")
                            .append(escapeAttr(wfc.wfName)).append("\" version=\"")
                            .append(escapeAttr(wfc.wfVersion)).append("\" desc=\"")
                            .append(escapeAttr(wfc.wfDesc)).append("\" status=\"")
                            .append(escapeAttr(wfc.wfStatus)).append("\" />").toString());
        }

        pwt.println("</workflows>");
        pwt.flush();
        pwt.close();

        //这里需要将流程的定义的节点信息写到XML文件中
        //流程的版本号+流程名字

        String pathFileName = new StringBuffer(String.valueOf(BASE_DIR)).append(name).append(".")
            .append(flowVersion.toString()).append(".xml").toString();

        Writer out;

        try {
            // The definition is first written to name.version.xml.new, so the existing file stays
            // intact until the swap below.
            out = new OutputStreamWriter(new FileOutputStream(new StringBuffer(String.valueOf(pathFileName))
                                                                  .append(".new")
                                                                  .toString()),
                                         FileAction.encoding);
        } catch (FileNotFoundException ex) {
            throw new FactoryException(new StringBuffer("Could not create new file to save workflow ")
                                           .append(pathFileName).toString());
        } catch (UnsupportedEncodingException ex) {
            throw new FactoryException(new StringBuffer(String.valueOf(FileAction.encoding))
                                           .append(" encoding not supported, contact your JVM vendor!")
                                           .toString());
        }

        // writeXML closes out, which flushes the .new file before the renames.
        writeXML(descriptor, out);

        File original = new File(pathFileName);
        File backup = new File(new StringBuffer(String.valueOf(pathFileName)).append(".bak")
                                                             .toString());
        File updated = new File(new StringBuffer(String.valueOf(pathFileName)).append(".new")
                                                              .toString());

        // The current file moves to .bak (skipped when there is none), .new moves into its place,
        // then .bak is dropped; if this first rename fails, nothing is replaced and the .new file
        // stays behind.
        boolean isOK = (!original.exists() || original.renameTo(backup));

        if (!isOK) {
            throw new FactoryException(new StringBuffer("Unable to backup original workflow file ")
                                           .append(original).append(" to ")
                                           .append(backup)
                                           .append(", aborting save")
                                           .toString());
        }

        // If this rename fails, the old content remains only in the .bak file.
        isOK = updated.renameTo(original);

        if (!isOK) {
            throw new FactoryException(new StringBuffer("Unable to rename new  workflow file ")
                                           .append(updated).append(" to ")
                                           .append(original)
                                           .append(", aborting save")
                                           .toString());
        }

        backup.delete();

        //保存位置信息到文件
        String positionName = new StringBuffer(String.valueOf(BASE_DIR)).append(name).append(".")
            .append(flowVersion.toString()).append(endFixName).toString();

        Writer outPosition;

        try {
            // The position file is overwritten in place with the caller's exact text and no
            // .new/.bak step; e.g. order version 3 writes BASE_DIR + order.3.pos.
            outPosition = new OutputStreamWriter(new FileOutputStream(positionName),
                                                FileAction.encoding);
        } catch (FileNotFoundException ex) {
            throw new FactoryException(new StringBuffer("Could not create new file to save workflow ")
                                           .append(positionName).toString());
        } catch (UnsupportedEncodingException ex) {
            throw new FactoryException(new StringBuffer(String.valueOf(FileAction.encoding))
                                           .append(" encoding not supported, contact your JVM vendor!")
                                           .toString());
        }

        PrintWriter writer = new PrintWriter(new BufferedWriter(outPosition));
        writer.print(sbPosition.toString());
        writer.flush();
        writer.close();

        return true;
    }

    /**
     * Takes the directory from the static ConnectionConfig.wfDesignFilePath and refuses null or
     * empty, because every file path here is that value plus a file name.
     */
    protected String getBaseDir() throws FactoryException {
        //找这个设计定文件的路径
        if ((ConnectionConfig.wfDesignFilePath != null) &&
                !ConnectionConfig.wfDesignFilePath.equals("")) {
            return ConnectionConfig.wfDesignFilePath;
        } else {
            throw new FactoryException("找流程设计文件的路径发生错误！");
        }
    }

    /**
     * Writes the XML header and then the descriptor tree at indent 0; closing the wrapping
     * PrintWriter also closes out, so the caller cannot reuse it.
     */
    protected void writeXML(WorkflowDescriptor descriptor, Writer out) {
        PrintWriter writer = new PrintWriter(new BufferedWriter(out));
        writer.println(WorkflowDescriptor.XML_HEADER);
        descriptor.writeXML(writer, 0);
        writer.flush();
        writer.close();
    }

    /**
     * Parses c.wfFile with WorkflowLoader into c.descriptor; any failure, including a missing
     * file, is wrapped with the file name and leaves the previous descriptor in place.
     */
    private void loadWorkflow(WfConfig c, boolean validate)
            throws FactoryException {
        //读流程的具体XML配置文件
        InputStream is = null;
        try {
            is = new FileInputStream(c.wfFile);
            c.descriptor = WorkflowLoader.load(is, validate);
        } catch (Exception e) {
            throw new FactoryException(new StringBuffer("读流程定义文件发生错误: ")
                                           .append(c.wfFile).toString(), e);
        } finally {
            try {
                // is stays null when the open itself failed, hence the check.
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
    }

    //检查文件是否位于流程设计文件目录之下
    private void checkInBaseDir(String fileName) throws FactoryException {
        // The allowed directory is the canonical parent of BASE_DIR + workflows.xml, and the
        // target is compared in canonical form, so .. segments and symbolic links are resolved
        // before the prefix check.
        try {
            File baseDir = new File(new StringBuffer(String.valueOf(BASE_DIR))
                                        .append("workflows.xml").toString())
                .getCanonicalFile().getParentFile();
            String target = new File(fileName).getCanonicalPath();

            if (baseDir == null) {
                throw new FactoryException(new StringBuffer("流程文件路径错误: ")
                                               .append(fileName).toString());
            }

            String basePath = baseDir.getPath();

            // The added separator limits the check to whole directory names: with base /data/wf, a
            // target in /data/wf2 fails because /data/wf/ is not its prefix; a root base such as /
            // already ends in the separator.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }

            if (!target.startsWith(basePath)) {
                throw new FactoryException(new StringBuffer("流程文件路径错误: ")
                                               .append(fileName).toString());
            }
        } catch (IOException e) {
            // A failure to resolve either path is reported the same way as a path outside the
            // directory.
            throw new FactoryException(new StringBuffer("流程文件路径错误: ")
                                           .append(fileName).toString(), e);
        }
    }

    //转义写入XML属性值的特殊字符
    private static String escapeAttr(String value) {
        // A null value is written as an empty attribute; an empty version reads back as unversioned.
        return XMLUtil.encode(value);
    }

    /**
     * One index entry: the attributes from workflows.xml, the definition file path derived from
     * them, and the lazily loaded descriptor with its reload time. As an inner class it reads its
     * factory's BASE_DIR when constructed, so a later change to BASE_DIR does not update wfFile.
     */
    class WfConfig {
        String wfName;
        String wfVersion;
        String wfDesc;
        String wfStatus;
        /**
         * Path of the definition file, fixed at construction.
         */
        String wfFile;
        /**
         * Null until first requested through getWorkflow.
         */
        WorkflowDescriptor descriptor;
        /**
         * File modification time seen at the last reload in getWorkflow; 0 until then.
         */
        long lastModified;

        public WfConfig(String name, String version, String desc,
                        String status) {
            wfName = name;
            wfVersion = version;
            wfDesc = desc;
            wfStatus = status;

            // set the filename
            try {
                // Unversioned entries map to name.xml and versioned ones to name.version.xml; e.g.
                // BASE_DIR /wf/, order and 2 give /wf/order.2.xml.
                if ((version == null) || version.equals("")) {
                    wfFile = new StringBuffer(String.valueOf(BASE_DIR)).append(name).append(".xml")
                                                       .toString();
                } else {
                    wfFile = new StringBuffer(String.valueOf(BASE_DIR)).append(name).append(".")
                                                       .append(version)
                                                       .append(".xml")
                                                       .toString();
                }
            } catch (Exception e) {
            }
        }
    }
}
