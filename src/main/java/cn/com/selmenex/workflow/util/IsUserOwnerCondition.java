/*
 * A workflow condition that passes when a current step of the entry is owned by the caller. It
 * reads "context", "entry" and "store" from transientVars and loads the entry's current steps from
 * the store. The steps are filtered first by the optional stepId arg, then by dynamic instance,
 * and the first matching owner returns true. When b_grantor_id is non-empty, it replaces the
 * context's caller, so the owner check is made for the grantor.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.workflow.Condition;
import cn.com.selmenex.workflow.StoreException;
import cn.com.selmenex.workflow.WorkflowContext;
import cn.com.selmenex.workflow.spi.Step;
import cn.com.selmenex.workflow.spi.WorkflowEntry;
import cn.com.selmenex.workflow.spi.WorkflowStore;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>描述：判断当前用户是否为流程实例当前步骤的所有者；b_grantor_id不为空时，以被授权人代替当前用户</p>
 *
 * <pre>
 *      &lt;condition type=&quot;class&quot;&gt;
 *       &lt;arg name=&quot;class.name&quot;&gt;cn.com.selmenex.workflow.util.IsUserOwnerCondition&lt;/arg&gt;
 *       &lt;arg name=&quot;stepId&quot;&gt;1&lt;/arg&gt;
 *     &lt;/condition&gt;
 * </pre>
 *
 * 参数stepId可选，给出时只检查该步骤ID的当前步骤
 */
public class IsUserOwnerCondition implements Condition {

    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws StoreException {
        // stepId无法解析时按0处理，即检查所有当前步骤
        int stepId = 0;
        // Any value that parses as a nonzero int limits the check; for example "3" looks only at
        // current steps with step ID 3.
        Object stepIdVal = args.get("stepId");
        if (stepIdVal != null) {
            try {
                stepId = Integer.parseInt(stepIdVal.toString());
            } catch (Exception e) {
            }
        }

        // The condition relies on transientVars holding these three entries, as the engine or a
        // test must supply them.
        WorkflowContext context = (WorkflowContext) transientVars.get("context");
        WorkflowEntry entry = (WorkflowEntry) transientVars.get("entry");
        WorkflowStore store = (WorkflowStore) transientVars.get("store");
        String caller = context.getCaller();
        if (transientVars.get("b_grantor_id") != null && !transientVars.get("b_grantor_id").equals("")) {
            caller = transientVars.get("b_grantor_id").toString();
        }

        //当前动态实例ID，不为空时跳过其他动态实例的步骤
        String dynamic_instance_id = "";
        if ((transientVars.get("dynamic_instance_id") != null) &&
            !transientVars.get("dynamic_instance_id").toString().equals("")) {
            // The value is trimmed so that the numeric comparison in the loop can parse it.
            dynamic_instance_id = transientVars.get("dynamic_instance_id").toString().trim();
        }

        List currentSteps = store.findCurrentSteps(entry.getId());
        Iterator i = currentSteps.iterator();
        while (i.hasNext()) {
            Step step = (Step) i.next();
            if (stepId != 0 && stepId != step.getStepId()) {
                continue;
            }
            // A step is skipped only when it belongs to a dynamic instance (ID above -1) that
            // differs from the given one. With dynamic_instance_id "5", a step of instance 7 is
            // skipped, while a step with instance -1 is still checked.
            if ((step.getDynamicInstanceId() > -1) &&
                !dynamic_instance_id.equals("") &&
                (step.getDynamicInstanceId() != Integer.parseInt(dynamic_instance_id))) {
                continue;
            }
            // A step with a null owner never matches.
            if (step.getOwner() != null && step.getOwner().equals(caller)) {
                return true;
            }
        }
        return false;
    }
}
