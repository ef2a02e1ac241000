/*
 * Finds a Validator bound in JNDI under the jndi.location argument and delegates validation to it
 * with every argument passed along, so an InvalidInputException from that validator reaches the
 * caller.
 */
package cn.com.selmenex.workflow.util.jndi;

import cn.com.selmenex.workflow.InvalidInputException;
import cn.com.selmenex.workflow.Validator;
import cn.com.selmenex.workflow.WorkflowException;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * <p>描述：jndi.location参数用于指定调用类
 *  <pre>Validator 的实现放在此函数中，参数如下
 *  arg name="jndi.location" is required.
 *  other args are handed down
 *</pre></p>
 */
public class JNDIValidator implements Validator {
  // Constructors -----------------------------------------------------

  public JNDIValidator() {}

  // Public methods ---------------------------------------------------

  public void validate(Map transientVars, Map args, PropertySet ps)
      throws InvalidInputException, WorkflowException {
    // Unlike JNDIFunctionProvider, this class uses the location without trimming.
    String location = (String) args.get("jndi.location");

    if (location == null) {
      throw new WorkflowException("jndi.location argument is null");
    }

    Validator validator;
    try {
      try {
        // A bound object of another type makes this cast throw ClassCastException.
        validator = (Validator) new InitialContext().lookup(location);
      } catch (NamingException nex) {
        // The second lookup adds the java:comp/env/ prefix; a WorkflowException is raised only
        // when both lookups fail, holding the second NamingException as its cause.
        validator = (Validator) new InitialContext().lookup("java:comp/env/" +
            location);
      }
    } catch (NamingException e) {
      String message = "Could not look up JNDI Validator at: " + location;
      throw new WorkflowException(message, e);
    }

    validator.validate(transientVars, args, ps);
  }
}
