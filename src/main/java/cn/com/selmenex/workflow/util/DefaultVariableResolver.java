/*
 * Resolves a placeholder string: "$NAME" becomes the transientVars value stored under NAME, and
 * any other string comes back unchanged; the PropertySet is not used.
 */
package cn.com.selmenex.workflow.util;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 * <p>描述：变量解析：形如$NAME的值取transientVars中NAME的值，其他值原样返回</p>
 */
public class DefaultVariableResolver implements VariableResolver {
    public Object translateVariables(String messageHolder, Map transientVars, PropertySet ps) {
        // A null holder is returned as null, and so is a "$NAME" whose NAME has no entry.
        if (messageHolder != null && messageHolder.startsWith("$")) {
            return transientVars.get(messageHolder.substring(1));
        }
        return messageHolder;
    }
}
