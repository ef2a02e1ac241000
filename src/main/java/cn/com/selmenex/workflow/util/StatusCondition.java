/*
 * Checks whether the workflow entry has a current step in a given status, optionally limited to
 * one step id and to the dynamic instance passed in the transient variables. It reads the entry
 * and the store from transientVars, loads the current steps from the store and returns true on the
 * first step that matches; if none matches it returns false.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.workflow.Condition;
import cn.com.selmenex.workflow.StoreException;
import cn.com.selmenex.workflow.spi.Step;
import cn.com.selmenex.workflow.spi.WorkflowEntry;
import cn.com.selmenex.workflow.spi.WorkflowStore;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.util.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * <p>描述：判断工作流实例的当前步是否处于指定的状态</p>
 *
 */
public class StatusCondition implements Condition {
    public StatusCondition() {
    }

    public boolean passesCondition(Map transientVars, Map args,
                                   PropertySet ps) throws StoreException {
        // Wrapping with noNull keeps the later equals call from failing when no status argument is
        // given.
        String status = TextUtils.noNull((String) args.get("status"));

        // Zero means any step id; a stepId argument that is not an integer also leaves it at zero.
        int stepId = 0;
        Object stepIdVal = args.get("stepId");

        if (stepIdVal != null) {
            try {
                stepId = Integer.parseInt(stepIdVal.toString());
            } catch (Exception e) {
            }
        }

        WorkflowEntry entry = (WorkflowEntry) transientVars.get("entry");
        WorkflowStore store = (WorkflowStore) transientVars.get("store");

        //当前实例ID
        //由于工作流中存在动态步，会导致同一入口中的工作流有多个实例
        String dynamic_instance_id = "";

        // The filter is read only when present and non-empty, then trimmed, so it must parse as an
        // integer in the checks below.
        if ((transientVars.get("dynamic_instance_id") != null) &&
            !transientVars.get("dynamic_instance_id").toString().equals("")) {
            dynamic_instance_id = transientVars.get("dynamic_instance_id").
                                  toString().trim();
        }

        //取得当前步
        List currentSteps = store.findCurrentSteps(entry.getId());

        // Without a step id, every current step is compared on status alone.
        if (stepId == 0) {
            Iterator i = currentSteps.iterator();

            while (i.hasNext()) {
                Step step = (Step) i.next();

                //==============判断动态步骤的实例ID的============================
                if ((step.getDynamicInstanceId() > -1) &&
                    !dynamic_instance_id.equals("") &&
                    (step.getDynamicInstanceId() !=
                     Integer.parseInt(dynamic_instance_id))) {
                    // A step whose dynamic instance id is -1 or less is never skipped; others are
                    // skipped when a filter is set and differs, e.g. step instance 2 against
                    // filter "5".
                    continue;
                }

                //===================================================

                if (status.equals(step.getStatus())) {
                    return true;
                }
            }
        } else {
            Iterator i = currentSteps.iterator();

            while (i.hasNext()) {
                Step step = (Step) i.next();

                // Example: stepId 3 with status "Underway" passes only on current step 3 in that
                // status that belongs to the filtered instance or to none.
                if (stepId == step.getStepId()) {
                    //==============判断动态步骤的实例ID的============================
                    if ((step.getDynamicInstanceId() > -1) &&
                        !dynamic_instance_id.equals("") &&
                        (step.getDynamicInstanceId() !=
                         Integer.parseInt(dynamic_instance_id))) {
                        continue;
                    }

                    //=============================================================
                    if (status.equals(step.getStatus())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
