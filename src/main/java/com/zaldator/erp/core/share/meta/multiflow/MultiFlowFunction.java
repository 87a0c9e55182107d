package com.zaldator.erp.core.share.meta.multiflow;

import java.io.Serializable;

/**
 * A functionHandler of multiflow.xml: the method of an EJB class that the flow calls for its
 * function fields. Keyed by class and method, for example "a.b.C^v^fill".
 */
public class MultiFlowFunction implements Serializable {

  private static final long serialVersionUID = 1L;
  String handlerClass;
  String handlerMethod;

  public MultiFlowFunction() {
  }

  public String getKey() {
    return handlerClass + "^v^" + handlerMethod;
  }

  public String getHandlerClass() {
    return handlerClass;
  }

  public void setHandlerClass(String handlerClass) {
    this.handlerClass = handlerClass;
  }

  public String getHandlerMethod() {
    return handlerMethod;
  }

  public void setHandlerMethod(String handlerMethod) {
    this.handlerMethod = handlerMethod;
  }
}
