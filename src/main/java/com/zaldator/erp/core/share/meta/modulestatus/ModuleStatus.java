/*
 * Named group of option fields that keeps them in insertion order in a list and also indexes them
 * by field name in a map. addField is the only path that fills both, so the two stay in step as
 * long as callers do not change the returned list.
 */
package com.zaldator.erp.core.share.meta.modulestatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ModuleStatus implements Serializable {

  private static final long serialVersionUID = -5483086866643561535L;
  String name;
  ArrayList<ModuleStatusOptionField> fieldList;
  HashMap<String, ModuleStatusOptionField> fieldsMap = new HashMap<String, ModuleStatusOptionField>();

  public ModuleStatus() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ArrayList<ModuleStatusOptionField> getFieldList() {
    return fieldList;
  }

  /**
   * The first field added under a given name wins, and later ones with the same name are silently
   * dropped. The name is read once at insert time, so renaming a field afterwards leaves the map
   * under its old key. A null field throws NullPointerException.
   */
  public void addField(ModuleStatusOptionField field) {
    if (isFieldExists(field.getFieldName())) {
      return;
    }
    // The list is created lazily, so getFieldList returns null until the first field is added,
    // while fieldsMap always exists.
    if (fieldList == null) {
      fieldList = new ArrayList<ModuleStatusOptionField>();
    }
    fieldList.add(field);
    fieldsMap.put(field.getFieldName(), field);
  }

  public boolean isFieldExists(String fieldName) {
    return fieldsMap.containsKey(fieldName);
  }

  public ModuleStatusOptionField getField(String fieldName) {
    return fieldsMap.get(fieldName);
  }
}
