/*
 * Loads workflow definitions stored in WF_WORKFLOWDEFS through the connection of the Environment
 * found under "env" in the init properties. initDone fills an in-memory list of every name and
 * version, which getWorkflowNames, getAllVersionList and removeWorkflow use. getWorkflow skips
 * that list: each call reads the stored bytes through the abstract read, then parses them with
 * WorkflowLoader. Subclasses supply read and saveWorkflow for their database. Used as a
 * FunctionProvider, execute saves the descriptor held in transientVars. Layout, rename and save
 * calls do nothing.
 */
package cn.com.selmenex.workflow.loader;

import cn.com.selmenex.base.Environment;
import cn.com.selmenex.workflow.FactoryException;
import cn.com.selmenex.workflow.FunctionProvider;
import cn.com.selmenex.workflow.WorkflowException;

import com.opensymphony.module.propertyset.PropertySet;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 流程定义保存在表WF_WORKFLOWDEFS中的流程加载类，子类按数据库读写定义的CLOB字段。<br>
 * 作为FunctionProvider时，把transientVars中的descriptor以它的名称保存为一个新版本。
 */
public abstract class JDBCWorkflowFactory extends AbstractWorkflowFactory implements FunctionProvider {
    /**
     * 键为流程名称后接版本号（中间不加点），如 leave3
     */
    protected Map workflows = new HashMap();

    /**
     * 读取流程定义的字节内容，版本为-1时读取最大版本，没有时返回空数组
     */
    public abstract byte[] read(String workflowname, int version)
            throws SQLException, UnsupportedEncodingException;

    /**
     * init的属性中 env 对应的Environment的连接
     */
    protected Connection getConnection() throws SQLException {
        // init must have run with an Environment under "env"; if that key is missing, the method
        // fails with a NullPointerException.
        return ((Environment) getMap().get("env")).getCon();
    }

    /**
     * 下一个版本号：已保存的最大版本号加一
     */
    public int getMaxFlowVersion(String name, Connection conn) throws SQLException {
        // An aggregate max over no rows still returns one row holding NULL, and getInt turns that
        // into 0. So a new name gets version 1, and a name with versions 1, 2 and 3 gets 4.
        int version = 0;
        PreparedStatement ps = conn.prepareStatement(
                "select max(WF_VERSION) max_version from WF_WORKFLOWDEFS where WF_NAME=?");
        ps.setString(1, name);

        ResultSet rs = ps.executeQuery();

        if (rs.next()) {
            version = rs.getInt("max_version");
        }

        rs.close();
        ps.close();

        return version + 1;
    }

    public void initDone() throws FactoryException {
        // The map is replaced rather than added to, so calling initDone again drops entries whose
        // rows are gone.
        workflows = new HashMap();

        try {
            PreparedStatement ps = getConnection().prepareStatement(
                    "select WF_NAME,WF_DESCRIPTION,WF_VERSION,WF_RUN from WF_WORKFLOWDEFS");
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                WfConfig c = new WfConfig(rs.getString("WF_NAME"), rs.getString("WF_DESCRIPTION"),
                        rs.getInt("WF_VERSION"), rs.getString("WF_RUN"));
                // String.valueOf turns a null name into "null". For example, "leave" with version
                // 3 gives the key "leave3".
                workflows.put(new StringBuffer(String.valueOf(c.wfName)).append(c.wfVersion)
                        .toString(), c);
            }

            rs.close();
            ps.close();
        } catch (SQLException e) {
            throw new FactoryException("从数据库中读取流程列表出错！", e);
        }
    }

    /**
     * -1 asks read for the highest stored version.
     */
    public WorkflowDescriptor getWorkflow(String name, boolean validate) throws FactoryException {
        return getWorkflow(name, -1, validate);
    }

    /**
     * 每次都从数据库读取并解析，版本为-1时取最大版本
     */
    public WorkflowDescriptor getWorkflow(String name, int version, boolean validate)
            throws FactoryException {
        byte[] wf;

        try {
            // Any exception from read, checked or not, is wrapped in a FactoryException that names
            // the workflow.
            wf = read(name, version);
        } catch (Exception e) {
            throw new FactoryException(new StringBuffer("从数据库中读取流程定义出错: ").append(name)
                    .toString(), e);
        }

        // read reports a missing definition with an empty array, and this check turns that into a
        // "not found" FactoryException.
        if (wf.length == 0) {
            throw new FactoryException(new StringBuffer("未找到的流程 \"").append(name).append('"')
                    .toString());
        }

        WorkflowDescriptor descriptor = WorkflowLoader.load(new ByteArrayInputStream(wf), validate);
        // The name passed in overrides any name in the stored XML, so later lookups and saves use
        // the database name.
        descriptor.setName(name);

        return descriptor;
    }

    /**
     * 每个版本一个Map：name、desc、version（字符串）、status
     */
    public List getWorkflowNames() {
        // Built from the list that initDone loaded, not from the table, so rows added since then
        // are missing. The order follows HashMap iteration and is not defined.
        List list = new ArrayList();
        Iterator it = workflows.values().iterator();

        while (it.hasNext()) {
            WfConfig c = (WfConfig) it.next();
            Map map = new HashMap();
            map.put("name", c.wfName);
            map.put("desc", c.wfDesc);
            map.put("version", String.valueOf(c.wfVersion));
            map.put("status", c.wfStatus);
            list.add(map);
        }

        return list;
    }

    /**
     * 该流程的所有版本号（字符串），名称为空时返回null
     */
    public List getAllVersionList(String workflowname) {
        // A null or empty name gives null. A name with no stored versions gives an empty list.
        if ((workflowname == null) || workflowname.equals("")) {
            return null;
        }

        List list = new ArrayList();
        Iterator it = workflows.values().iterator();

        while (it.hasNext()) {
            WfConfig c = (WfConfig) it.next();

            if (c.wfName.equals(workflowname)) {
                list.add(String.valueOf(c.wfVersion));
            }
        }

        return list;
    }

    /**
     * The row is deleted first and the cache entry second. Because the key is built the same way
     * as in initDone, the two stay in step.
     */
    public boolean removeWorkflow(String name, int version) throws FactoryException {
        try {
            PreparedStatement ps = getConnection().prepareStatement(
                    "delete from WF_WORKFLOWDEFS where WF_NAME=? and WF_VERSION=?");
            ps.setString(1, name);
            ps.setInt(2, version);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            throw new FactoryException("从数据库中删除流程出错！", e);
        }

        workflows.remove(new StringBuffer(String.valueOf(name)).append(version).toString());

        // Returns true whenever no SQLException is thrown, even if no row matched.
        return true;
    }

    /**
     * 把transientVars中的descriptor以它的名称保存为新版本，描述取流程名称
     */
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // The descriptor must be under "descriptor" in transientVars. Its name is passed both as
        // the name and as the description, together with an empty StringBuffer and a StringBuffer
        // holding "-1".
        WorkflowDescriptor descriptor = (WorkflowDescriptor) transientVars.get("descriptor");
        saveWorkflow(descriptor.getName(), descriptor.getName(), descriptor, new StringBuffer(),
                new StringBuffer("-1"));
    }

    /**
     * setLayout, createWorkflow, renameWorkflow and save do nothing. getLayout returns null,
     * getName returns an empty string and isModifiable always returns true.
     */
    public void setLayout(String workflowName, Object layout) {
    }

    public Object getLayout(String workflowName) {
        return null;
    }

    public boolean isModifiable(String name) {
        return true;
    }

    public String getName() {
        return "";
    }

    public void createWorkflow(String name) {
    }

    public void renameWorkflow(String oldName, String newName) {
    }

    public void save() {
    }

    /**
     * 数据库中的一个流程版本
     */
    protected class WfConfig {
        /**
         * The fields are package-accessible and are only read within this class, in the listing
         * methods.
         */
        String wfName;
        String wfDesc;
        int wfVersion;
        String wfStatus;

        public WfConfig(String name, String desc, int version, String status) {
            wfName = name;
            wfDesc = desc;
            wfVersion = version;
            wfStatus = status;
        }
    }
}
