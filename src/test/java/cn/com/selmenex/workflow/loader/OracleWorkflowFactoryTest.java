/*
 * Tests OracleWorkflowFactory on an H2 database in Oracle mode. insert writes rows for the flow
 * "leave" straight into WF_WORKFLOWDEFS, then the factory is initialised with the Environment
 * under the key "env". The test asks it for names, versions and positions, and for saves and
 * removals. Definitions come from XMLWorkflowFactoryTest.def, and the name of step 1 tells the
 * versions apart.
 */
package cn.com.selmenex.workflow.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.com.selmenex.TestDatabase;
import cn.com.selmenex.base.Environment;
import cn.com.selmenex.workflow.FactoryException;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class OracleWorkflowFactoryTest {
    /**
     * Each row gets description "d" plus the version, the definition prefixed with XML_HEADER, and
     * WF_RUN "1".
     */
    static void insert(Environment env, int version, String def, String pos) throws Exception {
        PreparedStatement ps = env.getCon().prepareStatement("insert into WF_WORKFLOWDEFS"
                + "(WF_NAME,WF_DESCRIPTION,WF_DEFINITION,WF_VERSION,WF_POSITION,WF_RUN) values(?,?,?,?,?,?)");
        ps.setString(1, "leave");
        ps.setString(2, "d" + version);
        ps.setString(3, WorkflowDescriptor.XML_HEADER + def);
        ps.setInt(4, version);
        ps.setString(5, pos);
        ps.setString(6, "1");
        ps.executeUpdate();
        ps.close();
    }

    @Test
    public void readsDefinitionsFromTheTable() throws Exception {
        Environment env = TestDatabase.reset("oracle");
        insert(env, 1, XMLWorkflowFactoryTest.def("v1"), "pos1");
        insert(env, 2, XMLWorkflowFactoryTest.def("v2"), "pos2");
        Map props = new HashMap();
        props.put("env", env);
        OracleWorkflowFactory f = new OracleWorkflowFactory();
        f.init(props);
        f.initDone();

        // Two rows were inserted, both for leave, and getWorkflowNames returns two items.
        assertEquals(2, f.getWorkflowNames().size());
        // Without a version, the highest stored version, 2, is returned.
        WorkflowDescriptor latest = f.getWorkflow("leave");
        assertEquals("v2", latest.getStep(1).getName());
        assertEquals("leave", latest.getName());
        assertEquals("v1", f.getWorkflow("leave", 1).getStep(1).getName());
        assertEquals("pos1", f.getWorkflowPosition("leave", 1).toString());
        // The result is the highest stored version plus one, 2 + 1 = 3, and 1 for a name with no
        // rows.
        assertEquals(3, f.getMaxFlowVersion("leave", env.getCon()));
        assertEquals(1, f.getMaxFlowVersion("other", env.getCon()));
        // The save writes the version it assigns back into this buffer, which starts as "-1" and
        // ends as "3".
        StringBuffer version = new StringBuffer("-1");
        try {
            f.saveWorkflow("leave", "d3", latest, new StringBuffer("pos3"), version);
            fail();
        } catch (ClassCastException e) {
            // H2's Clob is no oracle.sql.CLOB; the row and the cache are written before that cast
        }
        assertEquals("3", version.toString());
        // Version 3 has an empty position afterwards and is removed, so that only versions 1 and 2
        // remain for the steps below.
        assertEquals("", f.getWorkflowPosition("leave", 3).toString());
        f.removeWorkflow("leave", 3);

        // After version 2 is removed, only version 1 is listed and becomes the latest; a name with
        // no rows throws FactoryException.
        f.removeWorkflow("leave", 2);
        assertEquals("[1]", f.getAllVersionList("leave").toString());
        assertEquals("v1", f.getWorkflow("leave").getStep(1).getName());
        try {
            f.getWorkflow("other");
            fail();
        } catch (FactoryException e) {
            // expected
        }
    }
}
