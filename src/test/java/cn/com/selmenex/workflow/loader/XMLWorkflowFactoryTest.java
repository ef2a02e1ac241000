/*
 * Tests XMLWorkflowFactory against a temporary design directory rather than a real one. setUp
 * points the static ConnectionConfig.wfDesignFilePath at the folder and writes a workflows.xml
 * index listing versions 1 and 2 of "leave". It also writes their name.version.xml definitions and
 * one name.version.pos file. Every factory is built by calling init and then initDone. listed()
 * builds a fresh factory to reread the index, so its results reflect what was written to disk, not
 * what one factory has cached.
 */
package cn.com.selmenex.workflow.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.selmenex.ajax.ConnectionConfig;
import cn.com.selmenex.workflow.FactoryException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLWorkflowFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File dir;

    /**
     * Builds a minimal definition: one initial action leads to step 1, which is named by the
     * argument. Tests can then tell which file was loaded by reading step 1's name.
     */
    static String def(String stepName) {
        return "<workflow><initial-actions><action id=\"1\"><results><unconditional-result step=\"1\"/></results></action></initial-actions>"
                + "<steps><step id=\"1\" name=\"" + stepName + "\"/></steps></workflow>";
    }

    void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    /**
     * Every factory in these tests goes through init with an empty map, then initDone, before it
     * is used.
     */
    XMLWorkflowFactory factory() throws Exception {
        XMLWorkflowFactory f = new XMLWorkflowFactory();
        f.init(new HashMap());
        f.initDone();
        return f;
    }

    /** name.version → desc/status, from a fresh read of workflows.xml */
    Map listed() throws Exception {
        Map m = new HashMap();
        List names = factory().getWorkflowNames();
        for (int i = 0; i < names.size(); i++) {
            Map w = (Map) names.get(i);
            m.put(w.get("name") + "." + w.get("version"), w.get("desc") + "/" + w.get("status"));
        }
        return m;
    }

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        // The field is static, so it must be set before any factory is built, and the value
        // persists for later code in the same JVM.
        ConnectionConfig.wfDesignFilePath = dir.getPath() + File.separator;
        write("workflows.xml", "<workflows><workflow name=\"leave\" version=\"1\" desc=\"d1\" status=\"s1\"/>"
                + "<workflow name=\"leave\" version=\"2\" desc=\"d2\" status=\"s2\"/></workflows>");
        write("leave.1.xml", def("v1"));
        write("leave.2.xml", def("v2"));
        write("leave.1.pos", "pos\r\n1");
    }

    @Test
    public void readsListedWorkflows() throws Exception {
        XMLWorkflowFactory f = factory();
        // With no version given, the highest listed version is returned: version 2, whose step is
        // "v2".
        WorkflowDescriptor latest = f.getWorkflow("leave");
        assertEquals("v2", latest.getStep(1).getName());
        assertEquals("leave", latest.getName());
        WorkflowDescriptor first = f.getWorkflow("leave", 1);
        assertEquals("v1", first.getStep(1).getName());
        WorkflowDescriptor cached = f.getWorkflow("leave", 1);
        // A repeated request returns the identical cached descriptor while the file is unchanged.
        assertSame(cached, f.getWorkflow("leave", 1));
        write("leave.1.xml", def("changed"));
        // The modification time is pushed ten seconds ahead so the change is seen as newer. The
        // next request then returns "changed" instead of the cached descriptor.
        new File(dir, "leave.1.xml").setLastModified(System.currentTimeMillis() + 10000);
        assertEquals("changed", f.getWorkflow("leave", 1).getStep(1).getName());

        assertEquals("pos\n1\n", f.getWorkflowPosition("leave", 1).toString());
        // The versions are copied and sorted because the test does not rely on the order the
        // factory returns them in.
        List versions = new ArrayList(f.getAllVersionList("leave"));
        Collections.sort(versions);
        assertEquals("[1, 2]", versions.toString());
        // The TreeMap sorts the keys so the string comparison is stable.
        assertEquals("{leave.1=d1/s1, leave.2=d2/s2}", new java.util.TreeMap(listed()).toString());
        try {
            f.getWorkflow("nope");
            fail();
        } catch (FactoryException e) {
            // expected
        }
    }

    @Test
    public void savesRemovesAndChangesStatus() throws Exception {
        write("workflows.xml", read("workflows.xml").replace("</workflows>", "<workflow name=\"trip\" desc=\"t\" status=\"s\"/></workflows>"));
        write("trip.xml", def("t"));
        XMLWorkflowFactory f = factory();
        WorkflowDescriptor wd = f.getWorkflow("leave", 1);
        // A version of "-1" asks for a new version. The allocated number is written back into the
        // buffer: with 1 and 2 listed, it becomes 3.
        StringBuffer version = new StringBuffer("-1");
        assertTrue(f.saveWorkflow("leave", "d3", wd, new StringBuffer("P3"), version));
        assertEquals("3", version.toString());
        assertEquals(wd.asXML(), factory().getWorkflow("leave").asXML());
        assertEquals("P3", read("leave.3.pos"));
        // Passing an existing version ("1") overwrites it. The index then shows the new
        // description, while status s1 is kept.
        f.saveWorkflow("leave", "new", wd, new StringBuffer("P1"), new StringBuffer("1"));
        assertEquals("new/s1", listed().get("leave.1"));
        // The newly added version gets the status value the factory assigns by default.
        assertEquals("d3/定义", listed().get("leave.3"));

        String before = read("workflows.xml");
        try {
            f.saveWorkflow("../x", "d", wd, new StringBuffer(), new StringBuffer("1"));
            fail();
        } catch (FactoryException e) {
            // expected
        }
        assertEquals(before, read("workflows.xml"));
        assertFalse(new File(dir.getParentFile(), "x.1.xml").exists());

        f.removeWorkflow("leave", 2);
        f.changeWorkflowStatus("leave", "3", "run");
        Map m = listed();
        // After version 2 is removed, the index holds leave.1, leave.3 and the trip entry.
        assertEquals(3, m.size());
        assertEquals("d3/run", m.get("leave.3"));
        assertEquals("t", factory().getWorkflow("trip", 0).getStep(1).getName());
    }
}
