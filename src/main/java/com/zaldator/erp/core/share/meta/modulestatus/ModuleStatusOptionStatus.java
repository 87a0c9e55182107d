/*
 * Describes one selectable status: its name, message texts, related-module and filter strings, a
 * default order, and a helper class. It only stores values. statusName doubles as the lookup key
 * once ModuleStatusOptionField.addStatus has filed the status, so it must be set before that call.
 */
package com.zaldator.erp.core.share.meta.modulestatus;

import com.zaldator.erp.core.share.interfaces.ModuleStatusHelper;

import java.io.Serializable;

public class ModuleStatusOptionStatus implements Serializable {

  private static final long serialVersionUID = -2897589211337258261L;
  String statusName;
  String statusMess;
  String infoMess;
  String refModules;
  String udfComboPattern;
  String defaultModuleFilter;
  /**
   * A primitive int, so an unset order reads as 0 rather than null.
   */
  int defaultOrder;
  /**
   * Holds a Class object bounded to ModuleStatusHelper, not an instance. Creating an instance, if
   * needed, is left to whoever reads it, and the field may stay null.
   */
  private Class<? extends ModuleStatusHelper> helper;

  public ModuleStatusOptionStatus() {
  }

  public Class<? extends ModuleStatusHelper> getHelper() {
    return helper;
  }

  public void setHelper(Class<? extends ModuleStatusHelper> helper) {
    this.helper = helper;
  }

  public String getStatusName() {
    return statusName;
  }

  /**
   * Changing the name after the status has been added to a ModuleStatusOptionField does not move
   * it in that field's statusMap, which keeps the old key.
   */
  public void setStatusName(String statusName) {
    this.statusName = statusName;
  }

  public String getStatusMess() {
    return statusMess;
  }

  public void setStatusMess(String statusMess) {
    this.statusMess = statusMess;
  }

  public String getInfoMess() {
    return infoMess;
  }

  public void setInfoMess(String infoMess) {
    this.infoMess = infoMess;
  }

  public String getRefModules() {
    return refModules;
  }

  public void setRefModules(String refModules) {
    this.refModules = refModules;
  }

  public String getUdfComboPattern() {
    return udfComboPattern;
  }

  public void setUdfComboPattern(String udfComboPattern) {
    this.udfComboPattern = udfComboPattern;
  }

  public String getDefaultModuleFilter() {
    return defaultModuleFilter;
  }

  public void setDefaultModuleFilter(String defaultModuleFilter) {
    this.defaultModuleFilter = defaultModuleFilter;
  }

  public int getDefaultOrder() {
    return defaultOrder;
  }

  public void setDefaultOrder(int defaultOrder) {
    this.defaultOrder = defaultOrder;
  }
}
