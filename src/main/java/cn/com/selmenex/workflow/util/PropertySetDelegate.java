package cn.com.selmenex.workflow.util;

import com.opensymphony.module.propertyset.PropertySet;

/**
 * PropertySetDelegate is a interface, giving a PropertySet in runtime.
 * 
 */
public interface PropertySetDelegate {
	/**
	 * Called with a workflow entry id to get that entry's PropertySet.
	 */
	public PropertySet getPropertySet(long entryId);
}
