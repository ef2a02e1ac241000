package cn.com.selmenex.workflow.util;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * <p>描述：可导出的XML文档的接口</p>
 *
 */
public interface XMLizable extends Serializable {
    /**
     * Two-space indentation unit for implementations of writeXML.
     */
    public final String INDENT = "  ";

    /**
     * 写一个此对像的XML表达
     * @param writer a PrintWriter to write to
     * @param indent size of indentation to include, with 0 being not indented
     */
    public void writeXML(PrintWriter writer, int indent);
}
