/*
 * Contract for resolving a configured text against the transient variables and the property set.
 */
package cn.com.selmenex.workflow.util;

import cn.com.selmenex.workflow.StoreException;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 * <p>描述：初始化变量解析工具</p>
 * <p>描述：工作流配置中变量形式如：<span class="filename">$METHOD_ID</span>
 * 表示：由输入的变量中取得METHOD_ID对应的值</p>
 * <p>功能：按配置从当前输入中初始化变量</p>
 */
public interface VariableResolver {
  /**
   * Returns an Object, so a resolved value need not be a string.
   */
  public Object translateVariables(String messageHolder, Map transientVars, PropertySet ps)
      throws StoreException;
}
