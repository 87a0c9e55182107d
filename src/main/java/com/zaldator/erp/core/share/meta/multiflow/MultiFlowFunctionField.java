package com.zaldator.erp.core.share.meta.multiflow;

import java.io.Serializable;

/**
 * A functionField of multiflow.xml: a target field that the flow's function handlers fill rather
 * than a mapping. Keyed by table and field, for example "sot^v^up".
 */
public class MultiFlowFunctionField implements Serializable {

  private static final long serialVersionUID = 1L;
  String tableName;
  String fieldName;

  public MultiFlowFunctionField() {
  }

  public String getKey() {
    return tableName + "^v^" + fieldName;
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
}
