/*
 * Records, for one id and module name, a two-level map from referenced module to referenced field
 * to a long configuration id. Both getRefMap and addRefStatus create the outer map on demand, so
 * neither ever sees it as null.
 */
package com.zaldator.erp.core.share.meta.modulestatus;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ModuleStatusRef implements Serializable {

  private static final long serialVersionUID = 5012709887819513939L;
  long beId;
  String moduleName;
  Map<String, Map<String, Long>> refMap;

  public ModuleStatusRef() {
  }

  public long getBeId() {
    return beId;
  }

  public void setBeId(long beId) {
    this.beId = beId;
  }

  public String getModuleName() {
    return moduleName;
  }

  public void setModuleName(String moduleName) {
    this.moduleName = moduleName;
  }

  /**
   * Returns the live map, so changes a caller makes through it alter this object.
   */
  public Map<String, Map<String, Long>> getRefMap() {
    if (refMap == null) {
      refMap = new HashMap<String, Map<String, Long>>();
    }
    return refMap;
  }

  /**
   * A second call with the same module and field replaces the earlier confId. For example, adding
   * ("A","x",5) and then ("A","x",7) leaves refMap {A={x=7}}. The put on the outer map matters
   * only when the inner map is new, and is harmless otherwise.
   */
  public void addRefStatus(String refModule, String refField, long confId) {
    if (refMap == null) {
      refMap = new HashMap<String, Map<String, Long>>();
    }
    Map<String, Long> fieldMap = refMap.get(refModule);
    if (fieldMap == null) {
      fieldMap = new HashMap<String, Long>();
    }
    fieldMap.put(refField, confId);
    refMap.put(refModule, fieldMap);
  }
}
