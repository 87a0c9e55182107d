/*
 * Describes one field of a module status and the statuses it can take. Statuses are held both as
 * an ordered list and as a map from status name, and addStatus is the one method that keeps the
 * two aligned. Lookups by name go through the map, while iteration in insertion order goes through
 * the list.
 */
package com.zaldator.erp.core.share.meta.modulestatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleStatusOptionField implements Serializable {

  private static final long serialVersionUID = 1155117186693858113L;
  String fieldName;
  String fieldMess;
  String defaultUpdateMethod;
  List<ModuleStatusOptionStatus> statusList;
  Map<String, ModuleStatusOptionStatus> statusMap = new HashMap<String, ModuleStatusOptionStatus>();

  public ModuleStatusOptionField() {
  }

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getFieldMess() {
    return fieldMess;
  }

  public void setFieldMess(String fieldMess) {
    this.fieldMess = fieldMess;
  }

  public String getDefaultUpdateMethod() {
    return defaultUpdateMethod;
  }

  public void setDefaultUpdateMethod(String defaultUpdateMethod) {
    this.defaultUpdateMethod = defaultUpdateMethod;
  }

  /**
   * Returns the live list, or null if no status has been added yet. Removing items through it
   * would leave statusMap still resolving those names.
   */
  public List<ModuleStatusOptionStatus> getStatusList() {
    return statusList;
  }

  /**
   * Duplicate status names are ignored, so only the first status added under a name is kept. As
   * HashMap accepts a null key, one status with a null name can also be stored. Calling this with
   * a null status throws NullPointerException.
   */
  public void addStatus(ModuleStatusOptionStatus status) {
    if (isStatusExists(status.getStatusName())) {
      return;
    }
    // The list is created on first use, unlike statusMap, which exists from construction.
    if (statusList == null) {
      statusList = new ArrayList<ModuleStatusOptionStatus>();
    }
    statusList.add(status);
    statusMap.put(status.getStatusName(), status);
  }

  public boolean isStatusExists(String statusName) {
    return statusMap.containsKey(statusName);
  }

  public ModuleStatusOptionStatus getStatus(String statusName) {
    return statusMap.get(statusName);
  }
}
