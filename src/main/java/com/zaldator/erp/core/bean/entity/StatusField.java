/*
 * Serializable holder for one status field: its module, field name, message key, numeric value and
 * a show flag. Each of these is exposed through a getter and a setter that does no checking.
 */
package com.zaldator.erp.core.bean.entity;

import java.io.Serializable;

public class StatusField implements Serializable {
  private static final long serialVersionUID = 8553679540001354617L;

  /**
   * These fields are package-private, so other classes in this package can read and write them
   * directly, bypassing the accessors.
   */
  String moduleName;
  String fieldName;
  String fieldMess;
  /**
   * Stays 0 until setFieldValue is called.
   */
  long fieldValue;
  /**
   * Stays false until setShowField(true) is called.
   */
  boolean showField;

  public String getModuleName() {
    return moduleName;
  }

  public void setModuleName(String moduleName) {
    this.moduleName = moduleName;
  }

  public boolean isShowField() {
    return showField;
  }

  public void setShowField(boolean showField) {
    this.showField = showField;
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

  public long getFieldValue() {
    return fieldValue;
  }

  public void setFieldValue(long fieldValue) {
    this.fieldValue = fieldValue;
  }
}
