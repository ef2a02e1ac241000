/*
 * Works out which current step of the workflow entry a task belongs to, using the same lookup as
 * GenerateTask. That is the current step whose id equals the stepId argument, or, without a usable
 * stepId, the first current step whose owner is the caller. A non-empty b_grantor_id transient
 * variable takes the caller's place. The step-id branch also records the matched step's status.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.workflow.FunctionProvider;
import cn.com.selmenex.workflow.StoreException;
import cn.com.selmenex.workflow.WorkflowContext;
import cn.com.selmenex.workflow.spi.Step;
import cn.com.selmenex.workflow.spi.WorkflowEntry;
import cn.com.selmenex.workflow.spi.WorkflowStore;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MakeTask implements FunctionProvider {

    @SuppressWarnings("unchecked")
    public void execute(Map transientVars, Map args, PropertySet ps) throws StoreException {
        int stepId = 0;
        String stepIdVal = (String) args.get("stepId");
        if (stepIdVal != null) {
            try {
                stepId = Integer.parseInt(stepIdVal);
            } catch (Exception e) {
            }
        }
        WorkflowContext context = (WorkflowContext) transientVars.get("context");
        WorkflowEntry entry = (WorkflowEntry) transientVars.get("entry");
        WorkflowStore store = (WorkflowStore) transientVars.get("store");
        String caller = context.getCaller();
        List currentSteps = store.findCurrentSteps(entry.getId());
        int taskStepId = 0;
        String stepStatus = "";
        // The substitute only matters for the owner search, because the stepId branch never looks
        // at caller; with stepId 0 and b_grantor_id set to another user's id, steps owned by that
        // user are matched.
        if(transientVars.get("b_grantor_id")!=null && !transientVars.get("b_grantor_id").equals("")) { //如果有被授权人
        	caller = transientVars.get("b_grantor_id").toString();
        }
        // Leaving the labelled block on the first match means the earliest qualifying step in the
        // store's order is taken. If nothing matches, taskStepId stays 0 and stepStatus stays
        // empty.
        find: {
            if (stepId == 0) {
                Iterator iterator = currentSteps.iterator();
                while (iterator.hasNext()) {
                    Step s = (Step) iterator.next();
                    if (s.getOwner() != null && caller.equals(s.getOwner())) {
                        taskStepId = s.getStepId();
                        break find;
                    }
                }
            } else {
                Iterator iterator = currentSteps.iterator();
                while (iterator.hasNext()) {
                    Step s = (Step) iterator.next();
                    if (stepId == s.getStepId()) {
                        taskStepId = stepId;
                        stepStatus = s.getStatus();
                        break find;
                    }
                }
            }
        }
    }
}
