package cn.com.selmenex.workflow.util;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>实现属性集</p>
 *
 */
public class PropertySetDelegateImpl implements PropertySetDelegate {
    private static Map propertySets = new HashMap();

    public PropertySetDelegateImpl() {
    }

    /**
     * Returns the property set of type "memory" kept for the entry id, created on the first call.
     */
    public PropertySet getPropertySet(long entryId) {
        synchronized (propertySets) {
            PropertySet ps = (PropertySet) propertySets.get(new Long(entryId));
            if (ps == null) {
                ps = PropertySetManager.getInstance("memory", new HashMap());
                propertySets.put(new Long(entryId), ps);
            }
            return ps;
        }
    }
}
