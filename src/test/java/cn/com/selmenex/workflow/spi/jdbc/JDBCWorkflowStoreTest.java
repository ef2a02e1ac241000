/*
 * Covers the generic JDBC store behaviour through Db2WorkflowStore: entry lifecycle, current and
 * history steps, split records, dictionary and dynamic-parameter lookups, and the translation of
 * query expressions. entry() passes a BasicWorkflowContext under "context", which is where the
 * creator stored on the entry comes from.
 */
package cn.com.selmenex.workflow.spi.jdbc;

import static org.junit.Assert.*;

import cn.com.selmenex.TestDatabase;
import cn.com.selmenex.base.Environment;
import cn.com.selmenex.utils.DBUtils;
import cn.com.selmenex.workflow.basic.BasicWorkflowContext;
import cn.com.selmenex.workflow.query.Expression;
import cn.com.selmenex.workflow.query.FieldExpression;
import cn.com.selmenex.workflow.query.NestedExpression;
import cn.com.selmenex.workflow.query.WorkflowExpressionQuery;
import cn.com.selmenex.workflow.query.WorkflowQuery;
import cn.com.selmenex.workflow.spi.Step;
import cn.com.selmenex.workflow.spi.WorkflowEntry;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class JDBCWorkflowStoreTest {
    private Environment env;
    private Db2WorkflowStore store;

    @Before
    public void setUp() throws Exception {
        env = TestDatabase.reset("db2");
        store = new Db2WorkflowStore();
        store.init(new HashMap(), env);
    }

    private WorkflowEntry entry(String name, int version, String caller) throws Exception {
        Map inputs = new HashMap();
        inputs.put("context", new BasicWorkflowContext(caller, env));
        return store.createEntry(name, version, inputs);
    }

    @Test
    public void entryStepsAndSplitRecords() throws Exception {
        long id = entry("leave", 2, "alice").getId();
        // A new entry stays CREATED until setEntryState changes it.
        assertEquals(WorkflowEntry.CREATED, store.findEntry(id).getState());
        store.setEntryState(id, WorkflowEntry.ACTIVATED, null);
        WorkflowEntry found = store.findEntry(id);
        assertEquals(WorkflowEntry.ACTIVATED, found.getState());
        assertEquals("leave", found.getWorkflowName());
        assertEquals(2, found.getWorkflowVersion());
        assertEquals("alice", found.getWorkflowCreator());
        // An unknown entry id returns null rather than throwing.
        assertNull(store.findEntry(999));
        assertNull(store.createEntry("x", 1, new HashMap()).getWorkflowCreator());
        store.getPropertySet(id).setString("k", "v");
        assertEquals("v", store.getPropertySet(id).getString("k"));

        Step s1 = store.createCurrentStep(id, 1, "alice", new Date(), null, "Underway", null);
        Step s2 = store.createCurrentStep(id, 2, "bob", new Date(), null, "Queued", new long[] { s1.getId() }, 77, 5);
        List cur = store.findCurrentSteps(id);
        // The test relies on findCurrentSteps returning the steps in creation order.
        Step c1 = (Step) cur.get(0), c2 = (Step) cur.get(1);
        assertEquals(0, c1.getSubflowid());
        assertEquals(-1, c1.getDynamicInstanceId());
        assertEquals(77, c2.getSubflowid());
        assertEquals(5, c2.getDynamicInstanceId());
        assertEquals(s1.getId(), c2.getPreviousStepIds()[0]);
        // The lookup matches entry, step id 2 and instance 5, so instance 6 finds nothing.
        assertEquals(1, store.findDynamicNodeInfo(id, 2, 5).size());
        assertEquals(0, store.findDynamicNodeInfo(id, 2, 6).size());

        // markFinished returns the step with the given action, finish date, status and caller, so
        // the caller reads as the new value rather than the owner.
        Step done = store.markFinished(s2, 3, new Date(2000), "Finished", "carol");
        assertEquals("carol", done.getCaller());
        store.moveToHistory(done);
        store.moveToHistory(store.markFinished(c1, 4, new Date(1000), "Done", "alice"));
        assertTrue(store.findCurrentSteps(id).isEmpty());
        assertEquals(0, DBUtils.getResultList(env.getCon(), "select * from wf_currentstep_prev").size());
        // Index 0 holds the step 2 record, which was moved first and finished later. The
        // assertions depend on this order.
        List hist = store.findHistorySteps(id);
        assertEquals(1, ((Step) hist.get(1)).getStepId());
        Step h = (Step) hist.get(0);
        assertEquals(3, h.getActionId());
        assertEquals("Finished", h.getStatus());
        assertEquals("carol", h.getCaller());
        assertEquals(2000, h.getFinishDate().getTime());
        assertEquals(5, h.getDynamicInstanceId());
        assertEquals(s1.getId(), h.getPreviousStepIds()[0]);

        WorkflowEntry e = store.findEntry(id);
        // The call returns the child id, 11. Children 11 and 12 get parent 10, an unknown child
        // returns 0, and the siblings 11 and 12 are not parent and child.
        assertEquals(11, store.createStaticeSplitRecord(e, "step", 10, 11));
        store.createStaticeSplitRecord(e, "step", 10, 12);
        assertEquals(10, store.getParentIdFromSplitTable(12));
        assertEquals(0, store.getParentIdFromSplitTable(99));
        assertTrue(store.twoDynamicIdIsChildRelation(10, 11));
        assertFalse(store.twoDynamicIdIsChildRelation(11, 12));
        List kids = store.getChildIdsFromSplitTable(id, 10);
        assertEquals(2, kids.size());
        // The second child listed is 12.
        assertEquals("12", ((Map) kids.get(1)).get("dynamic_instance_id").toString());

        // A throwaway code/value table lets getDataDictValueFromCode look up a value by code in
        // the named table.
        DBUtils.go(env.getCon(), "create table dict(code varchar(10), value varchar(10))");
        DBUtils.go(env.getCon(), "insert into dict values('a','Apple')");
        // The row is instance 5, name, value. The lookup for instance 6 returns null.
        DBUtils.go(env.getCon(), "insert into wf_dynamic_param values(5,'who','bob')");
        assertEquals("Apple", store.getDataDictValueFromCode("dict", "a"));
        assertEquals("bob", store.getDynamicInstanceParamValue(5, "who"));
        assertNull(store.getDynamicInstanceParamValue(6, "who"));
    }

    private List q(Expression e) throws Exception {
        return store.query(new WorkflowExpressionQuery(e));
    }

    private FieldExpression f(int field, int context, int op, Object value) {
        return new FieldExpression(field, context, op, value);
    }

    @Test
    public void queriesEntriesAndSteps() throws Exception {
        // Entry a is "leave" version 2 by alice: activated, with a current step owned by alice.
        // Entry b is "expense" version 1 by bob: left in CREATED, with its only step moved to
        // history under carol.
        Long a = Long.valueOf(entry("leave", 2, "alice").getId());
        Long b = Long.valueOf(entry("expense", 1, "bob").getId());
        store.setEntryState(a.longValue(), WorkflowEntry.ACTIVATED, null);
        store.createCurrentStep(a.longValue(), 1, "alice", new Date(), null, "Underway", null);
        store.moveToHistory(store.createCurrentStep(b.longValue(), 1, "carol", new Date(), null, "Done", null));

        assertEquals(Arrays.asList(a), store.query(new WorkflowQuery(FieldExpression.NAME, FieldExpression.ENTRY, FieldExpression.EQUALS, "leave")));
        // Only a was activated, so excluding state 1 leaves b.
        assertEquals(Arrays.asList(b), q(f(FieldExpression.STATE, FieldExpression.ENTRY, FieldExpression.NOT_EQUALS, Integer.valueOf(1))));
        assertEquals(Arrays.asList(a), q(f(FieldExpression.VERSION, FieldExpression.ENTRY, FieldExpression.GT, Integer.valueOf(1))));
        assertEquals(Arrays.asList(a), q(f(FieldExpression.OWNER, FieldExpression.CURRENT_STEPS, FieldExpression.EQUALS, "alice")));
        assertEquals(Arrays.asList(b), q(f(FieldExpression.OWNER, FieldExpression.HISTORY_STEPS, FieldExpression.EQUALS, "carol")));
        // The CURRENT_STEPS context does not see history steps, so carol matches nothing there.
        assertTrue(q(f(FieldExpression.OWNER, FieldExpression.CURRENT_STEPS, FieldExpression.EQUALS, "carol")).isEmpty());

        Expression and = new NestedExpression(new Expression[] {
                f(FieldExpression.STATUS, FieldExpression.HISTORY_STEPS, FieldExpression.EQUALS, "Done"),
                f(FieldExpression.CREATOR, FieldExpression.ENTRY, FieldExpression.EQUALS, "bob") }, NestedExpression.AND);
        Expression or = new NestedExpression(new Expression[] {
                f(FieldExpression.NAME, FieldExpression.ENTRY, FieldExpression.EQUALS, "leave"), and }, NestedExpression.OR);
        // Name "leave" matches a, and the AND branch (history status Done and creator bob) matches
        // b, giving both in id order.
        assertEquals(Arrays.asList(a, b), q(or));
        // The fifth argument true negates the condition, so every entry not named "leave" is
        // returned.
        assertEquals(Arrays.asList(b), q(new FieldExpression(FieldExpression.NAME, FieldExpression.ENTRY, FieldExpression.EQUALS, "leave", true)));
        // Step < 2 holds only for a and name "expense" only for b. No single entry meets both, so
        // AND returns nothing.
        assertTrue(q(new NestedExpression(new Expression[] { f(FieldExpression.STEP, FieldExpression.CURRENT_STEPS, FieldExpression.LT, Integer.valueOf(2)),
                f(FieldExpression.NAME, FieldExpression.ENTRY, FieldExpression.EQUALS, "expense") }, NestedExpression.AND)).isEmpty());
    }
}
