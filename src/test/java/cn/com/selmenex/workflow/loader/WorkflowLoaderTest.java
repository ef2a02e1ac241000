/*
 * Tests WorkflowLoader with one definition that uses every element kind. The definition has an
 * initial action with conditions, validators, pre- and post-functions, conditional and
 * unconditional results, steps, a split, a join and a sub-flow with params. One test checks that
 * loading and asXML round-trip and that the parsed descriptor exposes each value. The other feeds
 * altered copies with validation on and expects each one to be rejected.
 */
package cn.com.selmenex.workflow.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.selmenex.workflow.InvalidWorkflowDescriptorException;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.Test;

public class WorkflowLoaderTest {
    /**
     * A class condition whose conditions element has no type attribute, which loads as type AND.
     */
    static final String COND = "<conditions><condition type=\"class\"><arg name=\"class.name\">a.C</arg></condition></conditions>";
    /**
     * The x arg has surrounding spaces and an escaped ampersand; it reads back as "1 & 2", so arg
     * text is both unescaped and trimmed.
     */
    static final String INIT = "<initial-actions><action id=\"100\" name=\"start\">"
            + "<conditions type=\"OR\"><condition type=\"class\"><arg name=\"class.name\">a.C</arg><arg name=\"x\"> 1 &amp; 2 </arg></condition></conditions>"
            + "<validators><validator type=\"class\"><arg name=\"class.name\">a.V</arg></validator></validators>"
            + "<pre-functions><function type=\"class\"><arg name=\"class.name\">a.F</arg></function></pre-functions>"
            + "<results><result split=\"1\" status=\"S\">" + COND + "</result>"
            + "<unconditional-result step=\"1\" status=\"Queued\" old-status=\"Finished\" owner=\"$caller\"/></results>"
            + "<post-functions><function type=\"class\"><arg name=\"class.name\">a.P</arg></function></post-functions>"
            + "</action></initial-actions>";
    /**
     * Everything after the initial actions, so "<workflow>" + REST is a definition with no initial
     * action. Step 3 has no actions, and step 2's finish action 3 goes to sub-flow 9, whose param
     * expression escapes &, < and ".
     */
    static final String REST = "<steps>"
            + "<step id=\"1\" name=\"one\"><actions><action id=\"2\" name=\"go\"><results><unconditional-result join=\"1\"/></results></action></actions></step>"
            + "<step id=\"2\" name=\"two\"><actions><action id=\"3\" finish=\"true\"><results><unconditional-result sub-flow=\"9\"/></results></action></actions></step>"
            + "<step id=\"3\" name=\"three\"/></steps>"
            + "<splits><split id=\"1\"><unconditional-result step=\"2\"/><unconditional-result step=\"3\"/></split></splits>"
            + "<joins><join id=\"1\">" + COND + "<unconditional-result step=\"2\"/></join></joins>"
            + "<sub-flows><sub-flow id=\"9\" name=\"sf\" is-sync=\"true\" sub-flowname=\"child\" sub-flowversion=\"1\">"
            + "<params><param name=\"p\" type=\"1\" data-type=\"2\" expression=\"$x &amp; &lt;&quot;\"/></params>"
            + "<results><result step=\"3\">" + COND + "</result><unconditional-result step=\"1\"/></results></sub-flow></sub-flows></workflow>";
    /**
     * The valid reference definition from which every rejected case is derived.
     */
    static final String XML = "<workflow>" + INIT + REST;

    /**
     * Passing false for validate loads a definition even when a target is undefined.
     */
    static WorkflowDescriptor load(String xml, boolean validate) throws Exception {
        return WorkflowLoader.load(new ByteArrayInputStream(xml.getBytes("UTF-8")), validate);
    }

    @Test
    public void loadsAndWritesBackTheSameXml() throws Exception {
        // The round trip compares printed forms: loading what asXML wrote and printing it again
        // must give identical text.
        String xml = load(XML, true).asXML();
        WorkflowDescriptor wd = load(xml, true);
        assertEquals(xml, wd.asXML());

        ActionDescriptor start = wd.getInitialAction(100);
        assertEquals("OR", start.getConditions().getType());
        Map args = ((ConditionDescriptor) start.getConditions().getConditions().get(0)).getArgs();
        assertEquals("a.C", args.get("class.name"));
        assertEquals("1 & 2", args.get("x"));
        assertEquals("a.V", ((ValidatorDescriptor) start.getValidators().get(0)).getArgs().get("class.name"));
        assertEquals("a.F", ((FunctionDescriptor) start.getPreFunctions().get(0)).getArgs().get("class.name"));
        assertEquals("a.P", ((FunctionDescriptor) start.getPostFunctions().get(0)).getArgs().get("class.name"));
        // The conditional result's conditions have no type attribute, so they read as AND.
        ConditionalResultDescriptor cr = (ConditionalResultDescriptor) start.getConditionalResults().get(0);
        assertEquals(1, cr.getSplit());
        assertEquals("AND", cr.getConditions().getType());
        ResultDescriptor ur = start.getUnconditionalResult();
        assertEquals(1, ur.getStep());
        assertEquals("Queued", ur.getStatus());
        assertEquals("Finished", ur.getOldStatus());
        assertEquals("$caller", ur.getOwner());

        assertEquals("go", wd.getStep(1).getAction(2).getName());
        assertTrue(wd.getStep(2).getAction(3).isFinish());
        // Action 3 belongs to step 2, so looking it up on step 1 gives null.
        assertNull(wd.getStep(1).getAction(3));
        assertEquals("three", wd.getStep(3).getName());
        assertEquals(3, ((ResultDescriptor) wd.getSplit(1).getResults().get(1)).getStep());
        assertEquals(2, wd.getJoin(1).getResult().getStep());
        assertEquals(1, wd.getJoin(1).getConditions().getConditions().size());
        SubflowDescriptor sf = wd.getSubflow(9);
        assertEquals("child", sf.getSubFlowname());
        // The entities in the param expression are decoded on load.
        assertEquals("$x & <\"", ((Map) sf.getParams().get(0)).get("expression"));
        assertEquals(3, ((ResultDescriptor) sf.getConditionalResults().get(0)).getStep());
        assertEquals(1, sf.getUnconditionalResult().getStep());
    }

    @Test
    public void rejectsInvalidDefinitions() throws Exception {
        // Each case changes one thing. Cases 0 and 1 give step 1's result no target and two
        // targets. Case 2 strips the conditions from the initial action's conditional result.
        // Cases 3 to 6 point at an undefined step, split, join and sub-flow 8. Case 7 renumbers
        // the sub-flow to 2, the ID of a step. Case 8 has no initial action, and case 9 is not
        // well-formed.
        String[] bad = {
            XML.replace(" join=\"1\"/>", "/>"),                    // no target
            XML.replace("join=\"1\"", "join=\"1\" step=\"1\""),    // two targets
            XML.replace(COND + "</result><unconditional-result step=\"1\" status", "</result><unconditional-result step=\"1\" status"),
            XML.replace("join=\"1\"", "step=\"8\""),
            XML.replace("join=\"1\"", "split=\"8\""),
            XML.replace("join=\"1\"", "join=\"8\""),
            XML.replace("join=\"1\"", "sub-flow=\"8\""),
            XML.replace("\"9\"", "\"2\""),                          // sub-flow id 2 = step id 2
            "<workflow>" + REST,                                    // no initial action
            "<workflow>",                                          // not XML
        };
        for (int i = 0; i < bad.length; i++) {
            // Guards that every replace actually changed the text, so no case is silently the
            // valid definition.
            assertTrue("case " + i, !bad[i].equals(XML));
            try {
                load(bad[i], true);
                fail("case " + i);
            } catch (InvalidWorkflowDescriptorException e) {
                // expected
            }
        }
        // With validation off, case 3 loads and keeps its undefined target step 8.
        assertEquals(8, load(bad[3], false).getStep(1).getAction(2).getUnconditionalResult().getStep());
    }
}
