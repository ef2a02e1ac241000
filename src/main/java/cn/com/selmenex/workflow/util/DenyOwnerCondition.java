/*
 * Answers the opposite of IsUserOwnerCondition by passing the same transient variables, arguments
 * and property set to a new instance and negating its result. It reads no arguments of its own. A
 * StoreException from the delegate is passed on, not negated.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.workflow.Condition;
import cn.com.selmenex.workflow.StoreException;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 * 与IsUserOwnerCondition条件相反，本条件用于检测当前用户是否为流程步骤的所有者，
 * 如果当前用户是流程步骤的所有者则条件通过时失败，否则条件通过时成功。
 * 
 * <pre>
 *      &lt;condition type=&quot;class&quot;&gt;
 *       &lt;arg name=&quot;class.name&quot;&gt;cn.com.selmenex.workflow.util.DenyOwnerCondition&lt;/arg&gt;
 *     &lt;/condition&gt;
 * </pre>
 * 
 * 该条件没有参数
 * 
 */
public class DenyOwnerCondition implements Condition {

    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws StoreException {
        IsUserOwnerCondition isOwnerCondition = new IsUserOwnerCondition();
        return !isOwnerCondition.passesCondition(transientVars, args, ps);
    }
}
