/*
 * Binds one `FunctionProvider` and one `Validator` in an in-memory simple-jndi context, each under
 * a plain name and under `java:comp/env`. The test then checks that the JNDI delegates look up the
 * target by its `jndi.location` argument and pass their maps through. Each bound lambda records
 * the location it received in vars under "ran", so `run` can report whether and how the target was
 * reached. The system properties are saved before the tests and restored after.
 */
package cn.com.selmenex.workflow.util.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.com.selmenex.workflow.FunctionProvider;
import cn.com.selmenex.workflow.InvalidInputException;
import cn.com.selmenex.workflow.Validator;
import cn.com.selmenex.workflow.WorkflowException;

import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JNDIDelegatesTest {

    private static final String[] PROPS = {"java.naming.factory.initial", "org.osjava.sj.jndi.shared"};
    /**
     * Holds each property's prior value in the same order as `PROPS`, so they can be restored.
     */
    private static final String[] SAVED = new String[PROPS.length];
    private static InitialContext ctx;

    @BeforeClass
    public static void bindDelegates() throws Exception {
        for (int i = 0; i < PROPS.length; i++) SAVED[i] = System.getProperty(PROPS[i]);
        System.setProperty(PROPS[0], "org.osjava.sj.MemoryContextFactory");
        // A shared context lets other `InitialContext` instances, such as those the delegates
        // create, see these bindings.
        System.setProperty(PROPS[1], "true");
        ctx = new InitialContext();
        // `java:comp` and `java:comp/env` must exist as subcontexts before anything can be bound
        // under `java:comp/env`.
        ctx.createSubcontext("java:comp");
        ctx.createSubcontext("java:comp/env");
        FunctionProvider fn = (vars, args, ps) -> vars.put("ran", args.get("jndi.location"));
        Validator val = (vars, args, ps) -> {
            vars.put("ran", args.get("jndi.location"));
            // The "bad" key makes the validator reject its input, to show that rejection is not
            // wrapped.
            if (args.containsKey("bad")) throw new InvalidInputException("bad input");
        };
        ctx.bind("fn", fn);
        ctx.bind("java:comp/env/envFn", fn);
        ctx.bind("val", val);
        ctx.bind("java:comp/env/envVal", val);
    }

    @AfterClass
    public static void unbind() throws Exception {
        ctx.close(); // a shared simple-jndi context is emptied on close
        for (int i = 0; i < PROPS.length; i++) {
            // A null value means the property was unset; `System.setProperty` throws on a null
            // value, so it is cleared instead.
            if (SAVED[i] == null) System.clearProperty(PROPS[i]);
            else System.setProperty(PROPS[i], SAVED[i]);
        }
    }

    /**
     * Gives `execute` and `validate` one call shape, so `run` and `assertFailures` serve both
     * delegates.
     */
    private interface Delegate {
        void call(Map vars, Map args) throws WorkflowException;
    }

    /** Calls with the given jndi.location (none when null) and returns what the delegate saw, or null. */
    private Object run(Delegate d, String location, boolean bad) throws WorkflowException {
        Map vars = new HashMap();
        Map args = new HashMap();
        if (location != null) args.put("jndi.location", location);
        if (bad) args.put("bad", "1");
        d.call(vars, args);
        // The result is null if the target was never reached.
        return vars.get("ran");
    }

    private void assertFailures(Delegate d) {
        // With no location at all, a plain `WorkflowException` is expected.
        WorkflowException e = assertThrows(WorkflowException.class, () -> run(d, null, false));
        assertEquals(WorkflowException.class, e.getClass());
        // A name bound nowhere must fail with the `NamingException` kept as the cause.
        e = assertThrows(WorkflowException.class, () -> run(d, "nothing", false));
        assertEquals(WorkflowException.class, e.getClass());
        assertTrue(e.getCause() instanceof NamingException);
    }

    @Test
    public void functionProviderDelegates() throws Exception {
        Delegate d = (vars, args) -> new JNDIFunctionProvider().execute(vars, args, null);
        // A plain name is found directly at the root of the context.
        assertEquals("fn", run(d, "fn", false));
        assertEquals(" envFn ", run(d, " envFn ", false)); // trimmed, found under java:comp/env/
        assertFailures(d);
    }

    @Test
    public void validatorDelegates() throws Exception {
        Delegate d = (vars, args) -> new JNDIValidator().validate(vars, args, null);
        assertEquals("val", run(d, "val", false));
        assertEquals("envVal", run(d, "envVal", false));
        // The validator's `InvalidInputException` reaches the caller as is, not wrapped in another
        // exception.
        assertThrows(InvalidInputException.class, () -> run(d, "val", true));
        assertFailures(d);
    }
}
