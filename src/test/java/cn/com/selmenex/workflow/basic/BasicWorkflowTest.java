/*
 * End-to-end tests of BasicWorkflow against an H2 database in DB2 mode. setUp writes five flow
 * definitions as XML into a temporary folder, points ConnectionConfig.wfDesignFilePath there and
 * creates users. Each test then drives entries through initialize and doAction and checks what the
 * Db2WorkflowStore holds. The small string builders assemble descriptor elements, and expect wraps
 * a call that must fail with one exact WorkflowException subclass.
 */
package cn.com.selmenex.workflow.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.selmenex.TestDatabase;
import cn.com.selmenex.ajax.ConnectionConfig;
import cn.com.selmenex.base.Environment;
import cn.com.selmenex.utils.DBUtils;
import cn.com.selmenex.workflow.InvalidActionException;
import cn.com.selmenex.workflow.InvalidEntryStateException;
import cn.com.selmenex.workflow.InvalidInputException;
import cn.com.selmenex.workflow.InvalidRoleException;
import cn.com.selmenex.workflow.StoreException;
import cn.com.selmenex.workflow.Validator;
import cn.com.selmenex.workflow.WorkflowException;
import cn.com.selmenex.workflow.spi.SimpleAction;
import cn.com.selmenex.workflow.spi.Step;
import cn.com.selmenex.workflow.spi.WorkflowEntry;
import cn.com.selmenex.workflow.spi.jdbc.Db2WorkflowStore;
import cn.com.selmenex.workflow.util.DynamicJoinCondition;
import cn.com.selmenex.workflow.util.GenerateTask;
import cn.com.selmenex.workflow.util.WorkflowLocalListener;

import com.opensymphony.module.propertyset.PropertySet;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BasicWorkflowTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Environment env;
    /**
     * Used only to read entries and steps back for assertions and to build transientVars by hand;
     * setUp initialises it with the same Environment the workflows use, so it sees their writes.
     */
    private Db2WorkflowStore store = new Db2WorkflowStore();

    /** Rejects the input when it holds the key "reject". */
    public static class RejectValidator implements Validator {
        public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException {
            if (transientVars.containsKey("reject")) throw new InvalidInputException("rejected");
        }
    }

    /**
     * Builds a class-typed condition, function or validator element whose class name is relative
     * to cn.com.selmenex.workflow; cls("condition", "util.UserCondition", "") names
     * cn.com.selmenex.workflow.util.UserCondition.
     */
    private static String cls(String tag, String name, String args) {
        return "<" + tag + " type=\"class\"><arg name=\"class.name\">cn.com.selmenex.workflow." + name + "</arg>" + args + "</" + tag + ">";
    }

    private static String arg(String name, String value) {
        return "<arg name=\"" + name + "\">" + value + "</arg>";
    }

    private static String conds(String type, String conditions) {
        return "<conditions type=\"" + type + "\">" + conditions + "</conditions>";
    }

    /**
     * Action names are "a" plus the ID and step names "s" plus the ID, so the IDs alone identify
     * the elements.
     */
    private static String action(String id, String inner, String results) {
        return "<action id=\"" + id + "\" name=\"a" + id + "\">" + inner + "<results>" + results + "</results></action>";
    }

    private static String step(String id, String actions) {
        return "<step id=\"" + id + "\" name=\"s" + id + "\"><actions>" + actions + "</actions></step>";
    }

    /**
     * Builds a step whose single finish action has the same ID as the step and returns to it with
     * old status Closed; running it completes the entry, as startsActsAndFinishesEntries checks.
     */
    private static String finishStep(String id) {
        return step(id, "<action id=\"" + id + "\" name=\"end\" finish=\"true\"><results><unconditional-result step=\"" + id + "\" old-status=\"Closed\"/></results></action>");
    }

    /**
     * Added to every action whose result sets owner="$caller".
     */
    private static final String CALLER = "<pre-functions>" + cls("function", "util.Caller", "") + "</pre-functions>";
    /**
     * Initial action 100 has no conditions and moves to step 1 with status Underway, owned by the
     * caller; the sign, split, parent and child flows all use it.
     */
    private static final String START = "<initial-actions>" + action("100", CALLER, "<unconditional-result step=\"1\" status=\"Underway\" owner=\"$caller\"/>") + "</initial-actions>";

    private void write(String name, String xml) throws Exception {
        // Files are named name.version.xml, matching the entries written to workflows.xml.
        FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name));
        out.write(xml.getBytes("UTF-8"));
        out.close();
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts on a freshly reset "db2" DSN. Only alice has the role boss; the other
        // users have no groups or roles.
        env = TestDatabase.reset("db2");
        TestDatabase.addUser(env, "alice", "", "boss");
        String[] users = { "bob", "carol", "dave", "erin" };
        for (int i = 0; i < users.length; i++) TestDatabase.addUser(env, users[i], "", "");
        store.init(null, env);
        ConnectionConfig.wfDesignFilePath = folder.getRoot().getPath() + File.separator;
        String[] flows = { "basic", "sign", "split", "parent", "child" };
        StringBuffer list = new StringBuffer("<workflows>");
        // All five flows are listed as version 1 with status run.
        for (int i = 0; i < flows.length; i++) list.append("<workflow name=\"").append(flows[i]).append("\" version=\"1\" desc=\"\" status=\"run\"/>");
        write("workflows.xml", list.append("</workflows>").toString());
        // basic: initial action 100 is open to alice or bob by user, or to anyone with role boss,
        // so carol is refused; RejectValidator then checks the inputs. Action 1 of step 1 needs
        // the caller to own the step. A boss goes to step 3 with old status Submitted, anyone else
        // goes to step 2 as Queued with old status Finished, and util.TestTimer runs as a
        // post-function.
        write("basic.1.xml", "<workflow><initial-actions>" + action("100", conds("OR", cls("condition", "util.UserCondition", arg("user", "alice,bob"))
                + cls("condition", "util.UserHasRoleCondition", arg("role", "boss"))) + "<validators>" + cls("validator", "basic.BasicWorkflowTest$RejectValidator", "")
                + "</validators>" + CALLER, "<unconditional-result step=\"1\" status=\"Underway\" owner=\"$caller\"/>") + "</initial-actions><steps>"
                + step("1", action("1", conds("AND", cls("condition", "util.IsUserOwnerCondition", "")) + CALLER,
                        "<result step=\"3\" status=\"Boss\" old-status=\"Submitted\">" + conds("AND", cls("condition", "util.UserHasRoleCondition", arg("role", "boss")))
                        + "</result><unconditional-result step=\"2\" status=\"Queued\" old-status=\"Finished\" owner=\"$caller\"/>")
                        .replace("</action>", "<post-functions>" + cls("function", "util.TestTimer", "") + "</post-functions></action>"))
                + finishStep("2") + finishStep("3") + "</steps></workflow>");
        // The countersign conditions of step 1 get step_id 1 and action_id 1 from these args.
        String signArgs = arg("step_id", "1") + arg("action_id", "1");
        // sign: the start action runs GenerateTask twice, once for action 1 with taskType 3 for
        // alice and bob, and once for action 2 with taskType 2 for dave. Action 1 goes to step 2
        // when FinishCounterSignResult passes and stays on step 1 otherwise. Action 2 is open only
        // to user erin and goes straight to step 2.
        write("sign.1.xml", "<workflow>" + START.replace("</action>", "<post-functions>" + cls("function", "util.GenerateTask", arg("stepId", "1")
                + arg("actionId", "1") + arg("taskType", "3") + arg("user", "alice,bob")) + cls("function", "util.GenerateTask", arg("stepId", "1")
                + arg("actionId", "2") + arg("taskType", "2") + arg("user", "dave")) + "</post-functions></action>") + "<steps>"
                + step("1", action("1", conds("AND", cls("condition", "util.CounterSignCondition", signArgs)),
                        "<result step=\"2\">" + conds("AND", cls("condition", "util.FinishCounterSignResult", signArgs)) + "</result><result step=\"1\">"
                        + conds("AND", cls("condition", "util.NotFinishCounterSignResult", signArgs)) + "</result><unconditional-result step=\"1\"/>")
                        + action("2", conds("AND", cls("condition", "util.UserCondition", arg("user", "erin"))), "<unconditional-result step=\"2\"/>"))
                + finishStep("2") + "</steps></workflow>");
        // split: action 1 splits into steps 2 and 3, both Underway and owned by the caller. Step
        // 2's action needs status Underway, and step 3's action needs the caller to own step 3.
        // Both results go to join 1, whose DynamicJoinCondition on split 1 guards the move to step
        // 4.
        write("split.1.xml", "<workflow>" + START + "<steps>" + step("1", action("1", CALLER, "<unconditional-result split=\"1\"/>"))
                + step("2", action("2", conds("AND", cls("condition", "util.StatusCondition", arg("status", "Underway") + arg("stepId", "2"))), "<unconditional-result join=\"1\"/>"))
                + step("3", action("3", conds("AND", cls("condition", "util.IsUserOwnerCondition", arg("stepId", "3"))), "<unconditional-result join=\"1\"/>"))
                + finishStep("4") + "</steps><splits><split id=\"1\"><unconditional-result step=\"2\" status=\"Underway\" owner=\"$caller\"/>"
                + "<unconditional-result step=\"3\" status=\"Underway\" owner=\"$caller\"/></split></splits><joins><join id=\"1\">"
                + conds("AND", cls("condition", "util.DynamicJoinCondition", arg("split_id", "1"))) + "<unconditional-result step=\"4\"/></join></joins></workflow>");
        // Both sub-flows start child version 1 and pass the parameter amount, taken from $amount,
        // with type 1 and data-type 2; their result sends the parent to step 2.
        String subflow = " name=\"sub\" sub-flowname=\"child\" sub-flowversion=\"1\"><params><param name=\"amount\" type=\"1\" data-type=\"2\" expression=\"$amount\"/></params>"
                + "<results><unconditional-result step=\"2\"/></results></sub-flow>";
        // parent: action 1 uses the non-sync sub-flow 9, and action 5 uses the sync sub-flow 8
        // with status Waiting.
        write("parent.1.xml", "<workflow>" + START + "<steps>" + step("1", action("1", "", "<unconditional-result sub-flow=\"9\"/>")
                + action("5", "", "<unconditional-result sub-flow=\"8\" status=\"Waiting\"/>")) + finishStep("2")
                + "</steps><sub-flows><sub-flow id=\"9\" is-sync=\"false\"" + subflow + "<sub-flow id=\"8\" is-sync=\"true\"" + subflow + "</sub-flows></workflow>");
        // child: the start action, then step 1, whose finish action completes the entry.
        write("child.1.xml", "<workflow>" + START + "<steps>" + finishStep("1") + "</steps></workflow>");
    }

    /**
     * Asserts exactly one current step, so every caller also checks that no branch or extra step
     * is left over.
     */
    private Step only(long entryId) throws Exception {
        List steps = store.findCurrentSteps(entryId);
        assertEquals(1, steps.size());
        return (Step) steps.get(0);
    }

    private static Map inputs(String key, Object value) {
        Map inputs = new HashMap();
        inputs.put(key, value);
        return inputs;
    }

    /**
     * An entryId of 0 means initialize the basic flow with actionId; any other value runs doAction
     * on that entry. A different WorkflowException subclass fails on assertEquals, and fail's
     * AssertionError is not caught.
     */
    private static void expect(Class type, BasicWorkflow wf, long entryId, int actionId, Map inputs) {
        try {
            if (entryId == 0) wf.initialize("basic", 1, actionId, inputs);
            else wf.doAction(entryId, actionId, inputs);
            fail("expected " + type.getName());
        } catch (WorkflowException e) {
            assertEquals(type, e.getClass());
        }
    }

    @Test
    public void startsActsAndFinishesEntries() throws Exception {
        BasicWorkflow bob = new BasicWorkflow("bob", env);
        final List states = new ArrayList();
        // Only this bob instance carries the listener, so alice's entry below adds nothing to
        // states.
        bob.addWorkflowLocalListener(new WorkflowLocalListener() {
            public void stateChanged(WorkflowEntry entry) {
                states.add(new Integer(entry.getState()));
            }
        });
        long id = bob.initialize("basic", 1, 100, null);
        assertEquals(WorkflowEntry.ACTIVATED, store.findEntry(id).getState());
        assertEquals("bob", only(id).getOwner());
        // carol is neither alice nor bob and has no boss role, so the OR condition refuses her;
        // 999 is not an initial action; the "reject" input trips RejectValidator.
        expect(InvalidRoleException.class, new BasicWorkflow("carol", env), 0, 100, null);
        expect(InvalidActionException.class, bob, 0, 999, null);
        expect(InvalidInputException.class, new BasicWorkflow("bob", env), 0, 100, inputs("reject", "yes"));

        BasicWorkflow carol = new BasicWorkflow("carol", env);
        // carol owns no current step, so IsUserOwnerCondition hides action 1 from her, and her
        // doAction fails as an invalid action.
        assertEquals(0, carol.getAvailableActions(id, null).size());
        assertEquals(1, ((SimpleAction) bob.getAvailableActions(id, null).get(0)).getActionId());
        expect(InvalidActionException.class, carol, id, 1, null);
        // Action 2 belongs to step 2, not to the current step 1.
        expect(InvalidActionException.class, bob, id, 2, null);

        // bob has no boss role, so the conditional result is skipped and the unconditional result
        // moves the entry to step 2 Queued; the step left behind is stored in history as Finished.
        bob.doAction(id, 1, null);
        assertEquals(2, only(id).getStepId());
        assertEquals("Queued", only(id).getStatus());
        assertEquals("Finished", ((Step) store.findHistorySteps(id).get(0)).getStatus());
        // One fcs_dw row is expected after the action that runs util.TestTimer as its
        // post-function.
        assertEquals(1, DBUtils.getResultList(env.getCon(), "select * from fcs_dw").size());

        BasicWorkflow alice = new BasicWorkflow("alice", env);
        // alice has the role boss, so her action 1 takes the conditional result to step 3, with
        // old status Submitted.
        long other = alice.initialize("basic", 1, 100, null);
        alice.doAction(other, 1, null);
        assertEquals(3, only(other).getStepId());
        assertEquals("Submitted", ((Step) store.findHistorySteps(other).get(0)).getStatus());

        // Action 2 of step 2 is a finish action, so the entry is completed with no current steps,
        // and any further action fails with InvalidEntryStateException.
        bob.doAction(id, 2, null);
        assertEquals(WorkflowEntry.COMPLETED, store.findEntry(id).getState());
        assertEquals(0, store.findCurrentSteps(id).size());
        assertEquals(java.util.Arrays.asList(new Integer[] { new Integer(0), new Integer(1), new Integer(4) }), states);
        expect(InvalidEntryStateException.class, bob, id, 2, null);
    }

    @Test
    public void countersignAndGrantor() throws Exception {
        BasicWorkflow alice = new BasicWorkflow("alice", env);
        BasicWorkflow bob = new BasicWorkflow("bob", env);
        // carol has no available action on the new entry.
        long id = alice.initialize("sign", 1, 100, null);
        assertEquals(0, new BasicWorkflow("carol", env).getAvailableActions(id, null).size());
        // alice's action 1 leaves the entry on step 1 without further actions for her, while bob
        // still has one; bob's action then moves the entry to step 2.
        alice.doAction(id, 1, null);
        assertEquals(1, only(id).getStepId());
        assertEquals(0, alice.getAvailableActions(id, null).size());
        assertEquals(1, bob.getAvailableActions(id, null).size());
        bob.doAction(id, 1, null);
        assertEquals(2, only(id).getStepId());
        Map vars = new HashMap(); // GenerateTask with no actionId, for a caller who owns no current step
        vars.put("context", new BasicWorkflowContext("carol", env));
        vars.put("entry", store.findEntry(id));
        vars.put("store", store);
        vars.put("descriptor", alice.getWorkflowDescriptor("sign", 1));
        try {
            // The entry is on step 2, where carol owns nothing, and the args hold no actionId, so
            // GenerateTask is expected to throw StoreException.
            new GenerateTask().execute(vars, new HashMap(), null);
            fail();
        } catch (StoreException e) {
        }

        long other = alice.initialize("sign", 1, 100, null);
        // erin runs action 2 with b_grantor_id dave; dave's work item is then marked finished with
        // is_grantor "1" and grantor_id erin.
        new BasicWorkflow("erin", env).doAction(other, 2, inputs("b_grantor_id", "dave"));
        Map item = (Map) DBUtils.getResultList(env.getCon(), "select * from wf_task_workitem where sign_user_id='dave' and wf_id=" + other).get(0);
        assertEquals("1", item.get("finish_status"));
        assertEquals("1", item.get("is_grantor"));
        assertEquals("erin", item.get("grantor_id"));
    }

    @Test
    public void splitAndJoinOnDynamicInstances() throws Exception {
        BasicWorkflow bob = new BasicWorkflow("bob", env);
        long id = bob.initialize("split", 1, 100, null);
        bob.doAction(id, 1, null);
        // After the split, bob sees two actions, 2 and 3, one per branch, each carrying its own
        // dynamic instance ID.
        List actions = bob.getAvailableActions(id, null);
        assertEquals(2, actions.size());
        Map instances = new HashMap();
        for (int i = 0; i < actions.size(); i++) {
            SimpleAction action = (SimpleAction) actions.get(i);
            instances.put(new Integer(action.getActionId()), new Integer(action.getDynamicInstanceId()));
        }
        int a = ((Integer) instances.get(new Integer(2))).intValue();
        int b = ((Integer) instances.get(new Integer(3))).intValue();
        // Both instance IDs are positive and distinct, both map to the same parent in the split
        // table, and that parent lists two children for the entry.
        assertTrue(a > 0 && b > 0 && a != b);
        int execution = store.getParentIdFromSplitTable(a);
        assertEquals(execution, store.getParentIdFromSplitTable(b));
        assertEquals(2, store.getChildIdsFromSplitTable(id, execution).size());
        // Instance b belongs to the step 3 branch, so action 2 with b is rejected.
        expect(InvalidActionException.class, bob, id, 2, inputs("dynamicInstanceId", new Integer(b)));

        bob.doAction(id, 2, inputs("dynamicInstanceId", new Integer(a)));
        assertEquals(3, only(id).getStepId());
        // With one branch still open, the join condition on split 1 is false.
        Map vars = inputs("dynamic_instance_id", "");
        vars.put("entry", store.findEntry(id));
        vars.put("store", store);
        assertEquals(false, new DynamicJoinCondition().passesCondition(vars, inputs("split_id", "1"), null));
        // Finishing branch b satisfies the join. Step 4 becomes current with dynamic instance ID
        // -1, which IsUserOwnerCondition treats as belonging to no instance.
        bob.doAction(id, 3, inputs("dynamicInstanceId", new Integer(b)));
        assertEquals(4, only(id).getStepId());
        assertEquals(-1, only(id).getDynamicInstanceId());
        bob.doAction(id, 4, null);
        assertEquals(WorkflowEntry.COMPLETED, store.findEntry(id).getState());
    }

    @Test
    public void subflowsWithAndWithoutSync() throws Exception {
        BasicWorkflow bob = new BasicWorkflow("bob", env);
        long id = bob.initialize("parent", 1, 100, null);
        // The non-sync sub-flow lets the parent move on to step 2 at once, while the child stays
        // ACTIVATED and linked to the parent; its parameter row holds 42 in int_value, evaluated
        // from "$amount".
        bob.doAction(id, 1, inputs("amount", "42"));
        assertEquals(2, only(id).getStepId());
        long child = lastChild();
        assertEquals(id, store.getMainflowIdFromSubflowId(child));
        assertEquals(WorkflowEntry.ACTIVATED, store.findEntry(child).getState());
        Map param = (Map) DBUtils.getResultList(env.getCon(), "select * from WF_WFENTRY_PARAM where wf_id=" + child).get(0);
        assertEquals(42, ((Number) param.get("int_value")).intValue());

        // The sync sub-flow keeps the parent on step 8, with the child's ID as subflow ID; when
        // the child finishes its step 1 action, the parent moves to step 2.
        long sync = bob.initialize("parent", 1, 100, null);
        bob.doAction(sync, 5, inputs("amount", "7"));
        child = lastChild();
        assertEquals(8, only(sync).getStepId());
        assertEquals(child, only(sync).getSubflowid());
        bob.doAction(child, 1, null);
        assertEquals(WorkflowEntry.COMPLETED, store.findEntry(child).getState());
        assertEquals(2, only(sync).getStepId());
    }

    /**
     * Takes the largest ID of the entries named child; each test calls it right after starting a
     * child.
     */
    private long lastChild() throws Exception {
        List ids = DBUtils.getResultList(env.getCon(), "select max(id) m from wf_wfentry where name='child'");
        return ((Number) ((Map) ids.get(0)).get("m")).longValue();
    }
}
