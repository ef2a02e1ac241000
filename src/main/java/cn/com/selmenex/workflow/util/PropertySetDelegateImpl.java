package cn.com.selmenex.workflow.util;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.util.HashMap;

/**
 * <p>实现属性集</p>
 *
 */
public class PropertySetDelegateImpl implements PropertySetDelegate {
    public PropertySetDelegateImpl() {
    }

    /**
     * Returns a property set of type "memory" built from an empty argument map, whatever the entry
     * id is.
     */
    public PropertySet getPropertySet(long entryId) {
        return PropertySetManager.getInstance("memory", new HashMap());
    }
}
