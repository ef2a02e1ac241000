/*
 * Finds a FunctionProvider bound in JNDI under the jndi.location argument and runs it with the
 * same transient variables, arguments and property set, so the bound provider also sees
 * jndi.location.
 */
package cn.com.selmenex.workflow.util.jndi;

import cn.com.selmenex.workflow.FunctionProvider;
import cn.com.selmenex.workflow.WorkflowException;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 *  <p>描述：jndi.location参数用于指定调用类
 *  <pre>FunctionProvider 的实现放在此函数中，参数如下
 *  arg name="jndi.location" is required.
 *  other args are handed down
 *</pre></p>
 */
public class JNDIFunctionProvider implements FunctionProvider {
  // Constructors -----------------------------------------------------

  public JNDIFunctionProvider() {}

  // Public methods ---------------------------------------------------

  public void execute(Map transientVars, Map args, PropertySet ps)
      throws WorkflowException {
    String location = (String) args.get("jndi.location");

    if (location == null) {
      throw new WorkflowException("jndi.location argument is null");
    }

    // Surrounding spaces are dropped before both lookups.
    location = location.trim();

    FunctionProvider provider;
    try {
      try {
        provider = (FunctionProvider) new InitialContext().lookup(location);
      } catch (NamingException nex) {
        // If the name is not found as given, it is retried under the component environment, e.g.
        // "ejb/F" becomes "java:comp/env/ejb/F"; a second failure becomes a WorkflowException
        // wrapping that error.
        provider = (FunctionProvider) new InitialContext().lookup("java:comp/env/" +
            location);
      }
    } catch (NamingException e) {
      String message = "Could not get handle to JNDI FunctionProvider at: " +
          location;
      throw new WorkflowException(message, e);
    }

    provider.execute(transientVars, args, ps);
  }
}
