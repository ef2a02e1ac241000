/*
 * Creates a task on a current step of the workflow entry through the store's
 * createCurrentStepTask. The step is the current one matching the stepId argument, or else the
 * first current step the caller owns. Without an actionId argument, the step's first action in the
 * workflow descriptor is used. A dynamic instance id from the transient vars is handed over inside
 * args.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.workflow.FunctionProvider;
import cn.com.selmenex.workflow.StoreException;
import cn.com.selmenex.workflow.WorkflowContext;
import cn.com.selmenex.workflow.loader.ActionDescriptor;
import cn.com.selmenex.workflow.loader.StepDescriptor;
import cn.com.selmenex.workflow.loader.WorkflowDescriptor;
import cn.com.selmenex.workflow.spi.Step;
import cn.com.selmenex.workflow.spi.WorkflowEntry;
import cn.com.selmenex.workflow.spi.WorkflowStore;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GenerateTask implements FunctionProvider {

	@SuppressWarnings("unchecked")
	public void execute(Map transientVars, Map args, PropertySet ps)
			throws StoreException {
		ActionDescriptor action;
		String actionIdVal = (String) args.get("actionId");
		String stepIdVal = (String) args.get("stepId");
		// A missing or non-numeric stepId or actionId stays 0, which selects the owner-based step
		// lookup and the descriptor-based action lookup below; for example stepId abc behaves like
		// no stepId at all. A step that defines no actions also leaves actionId at 0.
		int stepId = 0;
		if (stepIdVal != null) {
			try {
				stepId = Integer.parseInt(stepIdVal);
			} catch (Exception e) {
			}
		}
		int actionId = 0;
		if (actionIdVal != null) {
			try {
				actionId = Integer.parseInt(actionIdVal);
			} catch (Exception e) {
			}
		}
		WorkflowContext context = (WorkflowContext) transientVars.get("context");
		WorkflowEntry entry = (WorkflowEntry) transientVars.get("entry");
		WorkflowStore store = (WorkflowStore) transientVars.get("store");
		String caller = context.getCaller();
		List currentSteps = store.findCurrentSteps(entry.getId());
		// Stays 0 when no current step matches. With an actionId given, that 0 is passed to task
		// creation; without one, no step is found and a StoreException is thrown.
		int taskStepId = 0;
		StepDescriptor step;
		// The labelled block lets the first match leave both the loop and the enclosing if at
		// once, so the earliest matching current step wins.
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
						break find;
					}
				}
			}
		}
		if (actionId == 0) {
			WorkflowDescriptor wd = (WorkflowDescriptor) transientVars
					.get("descriptor");
			step = wd.getStep(taskStepId);
			if (step == null) {
				throw new StoreException(new StringBuffer("生成任务出错，没有可生成任务的当前步骤 流程实例ID:")
						.append(entry.getId()).toString());
			}
			List list = step.getActions();
			if (list.size() > 0) {
				action = (ActionDescriptor) list.get(0);
				actionId = action.getId();
			}
		}
		//增加动态实例ID
		String dynamicId = "";
		if (transientVars.get("dynamic_instance_id") != null) {
			dynamicId = transientVars.get("dynamic_instance_id").toString();
			// Unlike the conditions, this copies the value untrimmed and even when it is empty.
			// args is changed in place, so the map that was passed in keeps the entry after this
			// call.
			args.put("dynamicInstanceId", dynamicId);
		}
		store
				.createCurrentStepTask(entry.getId(), taskStepId, actionId,
						caller, args);
	}

}
