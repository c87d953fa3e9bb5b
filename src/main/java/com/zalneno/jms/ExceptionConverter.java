/*
 * Gives callers a single exception type: every failure from the socket, the registry, reflection
 * or a router reply leaves this package as a JMSException.
 */
package com.zalneno.jms;

import javax.jms.JMSException;

public class ExceptionConverter
{
  /**
   * A JMSException is returned as it is; anything else, also null (a failed reply may carry no
   * exception), is wrapped in a JMSException that links it.
   */
  public static JMSException convert(Exception e)
  {
    if (e instanceof JMSException)
      return (JMSException)e;
    JMSException jmsException = new JMSException(String.valueOf(e));
    jmsException.setLinkedException(e);
    return jmsException;
  }
}
