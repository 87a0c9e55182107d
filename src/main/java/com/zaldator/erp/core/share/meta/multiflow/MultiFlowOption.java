/*
 * Describes one option item for a table field, together with a message and class and method name
 * strings. getKey joins table, field and item into one identifier.
 */
package com.zaldator.erp.core.share.meta.multiflow;

import java.io.Serializable;

public class MultiFlowOption implements Serializable {

  /**
   * With the id fixed at 1, serialized instances stay readable only while the field layout stays
   * compatible.
   */
  private static final long serialVersionUID = 1L;
  String tableName;
  String fieldName;
  String optionItem;
  String optionMess;
  String optionClass;
  String optionMethod;

  public MultiFlowOption() {
  }

  /**
   * tableName "ORDER", fieldName "type" and optionItem "A" give "ORDER^v^type^v^A". Any unset part
   * appears as "null", so incomplete options can still collide on the same key.
   */
  public String getKey() {
    return tableName + "^v^" + fieldName + "^v^" + optionItem;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getOptionItem() {
    return optionItem;
  }

  public void setOptionItem(String optionItem) {
    this.optionItem = optionItem;
  }

  public String getOptionMess() {
    return optionMess;
  }

  public void setOptionMess(String optionMess) {
    this.optionMess = optionMess;
  }

  public String getOptionClass() {
    return optionClass;
  }

  public void setOptionClass(String optionClass) {
    this.optionClass = optionClass;
  }

  public String getOptionMethod() {
    return optionMethod;
  }

  public void setOptionMethod(String optionMethod) {
    this.optionMethod = optionMethod;
  }
}
