/*
 * Captures everything TestDynamicNode.main prints to System.out as UTF-8, restores the original
 * stream in finally even if main throws, and compares the trimmed text with one expected line.
 */
package cn.com.selmenex.workflow.loader;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DynamicNodeTest {
    @Test
    public void printsTheRootsChildrenWithTheirChildren() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            TestDynamicNode.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("[11[111, 112], 12]", buf.toString("UTF-8").trim());
    }
}
