/*
 * Decides whether a join after a dynamic split may go ahead. It takes the split node from the
 * split_id argument and finds the parent record of the current dynamic instance in the store's
 * split table. It then gets every sibling instance listed under that parent and scans the current
 * and history steps of those siblings. If any of those steps is one the split leads to directly,
 * the condition fails. A missing split_id, an empty sibling list or a StoreException also make it
 * fail.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.workflow.Condition;
import cn.com.selmenex.workflow.StoreException;
import cn.com.selmenex.workflow.loader.ResultDescriptor;
import cn.com.selmenex.workflow.loader.SplitDescriptor;
import cn.com.selmenex.workflow.loader.WorkflowDescriptor;
import cn.com.selmenex.workflow.spi.Step;
import cn.com.selmenex.workflow.spi.WorkflowEntry;
import cn.com.selmenex.workflow.spi.WorkflowStore;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DynamicJoinCondition implements Condition {

    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
        try {
            WorkflowEntry entry = (WorkflowEntry) transientVars.get("entry");
            WorkflowStore store = (WorkflowStore) transientVars.get("store");
            String dynamicSplitId = (String) args.get("split_id");
            if (dynamicSplitId == null || dynamicSplitId.equals("")) {
                return false;//如果配置出错就不汇集
            }
            int dynamicNodeId = Integer.parseInt(dynamicSplitId);//条件配置所指定了的split的节点号
            // A missing or empty dynamic_instance_id is treated as -1.
            int curDycId = Integer.parseInt(transientVars.get("dynamic_instance_id")==null || transientVars.get("dynamic_instance_id").toString().equals("") ? "-1" : transientVars.get("dynamic_instance_id").toString());//当前动态实例的ID
            int parentId = store.getParentIdFromSplitTable(curDycId);//当前动态实例的父ID，即对应的Split这一次执行的ID
            List dynamicList = store.getChildIdsFromSplitTable(entry.getId(), parentId);//parentId这一次动态过程中所有产生了的动态实例列表
            if (dynamicList.size() <= 0) {
                return false;//没有动态列表就不汇集
            }
            
            boolean bFinish = true;//默认汇集
            //然后在DAG图上查找是否有从dynamicNodeId串行的Node到达了当前的动态步骤的实例＝＝＝》即Workflow图上有check只有到该节点的才能汇集
            WorkflowDescriptor wd = (WorkflowDescriptor) transientVars.get("descriptor");            
            if(findParentSplitNode(wd,store, entry.getId(), dynamicNodeId, dynamicList)){
            	bFinish = false;
            } 
            return bFinish;
        } catch (StoreException e) {
            return false;//发生异常不汇集
        }
    }
    
    /**
     * @param wd        流程的Workflow图
     * @param entryId   流程的entry的id
     * @param splitId   配置要检测的父split节点的id
     * @param dynamicList    同一个父split展开的子列表
     */
    private boolean findParentSplitNode(WorkflowDescriptor wd,WorkflowStore store, long entryId, int splitId, List dynamicList)
		throws StoreException {
    	boolean bFind = false;
		// The split's results give the step ids the split fans out to, and the trace below is
		// matched against those ids.
		SplitDescriptor splitDesc = wd.getSplit(splitId);//查找到要检测的配置信息对应的Split分支
		Collection results = splitDesc.getResults();//发现分支指向的所有步骤节点
	    List currentSteps = store.findCurrentSteps(entryId);
		Iterator<Step> iter = currentSteps.iterator();	   
		while(iter.hasNext()){
			Step s = iter.next();
			ArrayList steps = new ArrayList();
			// The > -1 test lets instance 0 through, but inDynamicList rejects ids of 0 or below,
			// so only positive instance ids reach the trace.
			if(s.getDynamicInstanceId() > -1 && inDynamicList(dynamicList,s.getDynamicInstanceId())) {//如果当前节点属于当前的动态列表
				steps.add(s);
				// History is fetched again for each matching current step. The current step goes
				// first, so it is checked before any history step.
				steps.addAll(store.findHistorySteps(entryId));//获取current + history所有记录
				//然后构成一个有寻的列表
				List currentTrace = new ArrayList();
				
				Iterator<Step> stepIter = steps.iterator();
				while(stepIter.hasNext()) {
					Step step = stepIter.next();
					if(step.getDynamicInstanceId() > -1 && inDynamicList(dynamicList, step.getDynamicInstanceId())) {
						currentTrace.add(step);	
					}
				}
				
				Iterator<Step> traceIter = currentTrace.iterator();
				while(traceIter.hasNext()) {
					Step step = traceIter.next();
					int stepid = step.getStepId();
					Iterator resultIter = results.iterator();
					while(resultIter.hasNext()) {
						ResultDescriptor r = (ResultDescriptor) resultIter.next();
						// Example: if the split's results point to steps 5 and 6 and a sibling's
						// history holds step 5, bFind becomes true and all three loops stop.
						if(r.getStep() == stepid) {
							bFind = true;
							break;
						}
					}
					
					if(bFind) {
						break;
					}
				}
			}
			if(bFind) {
				break;
			}
		}
    	
		return bFind;
	}
    
    /*
     * dynamicId是否存在于dynamicList的任何一个Map的key=dynamic_instance_id的Value上
     */
    private boolean inDynamicList(List dynamicList, int dynamicId){
    	boolean inList = false;
    	
    	// Ids of zero or below never count as members, whatever the list holds.
    	if(dynamicId <= 0) return inList;
    	
    	Iterator it = dynamicList.iterator();
    	while(it.hasNext()){
    		Map m = (Map)it.next();
    		// Each entry is a map from the split table. An entry without dynamic_instance_id is
    		// read as -1 and never matches, because only positive ids get this far. With entries 3
    		// and 4, id 4 returns true and id 5 returns false.
    		int listId = Integer.parseInt(m.get("dynamic_instance_id")==null ? "-1" : m.get("dynamic_instance_id").toString());
    		if(dynamicId == listId){
    			inList = true;
    			break;
    		}
    	}
    	
    	return inList;
    }
}
