/*
 * Carries one status value for one field of one transaction, and builds string keys from those
 * parts. getKey identifies the single field, while getModuleKey drops the field name so that every
 * field of the same transaction shares one key.
 */
package com.zaldator.erp.core.share.meta.modulestatus;

import java.io.Serializable;

public class AutoUpdateInfo implements Serializable {

  private static final long serialVersionUID = 4008542023539866055L;
  /**
   * Package-private, so classes in this package can read and change these fields without the
   * setters.
   */
  String tranType;
  long tranId;
  String fieldName;
  long statusId;

  public AutoUpdateInfo(String tranType, long tranId, String fieldName, long statusId) {
    this.tranType = tranType;
    this.tranId = tranId;
    this.fieldName = fieldName;
    this.statusId = statusId;
  }

  /**
   * Joins the three parts with the "^v^" separator, so tranType "SO", tranId 15 and fieldName
   * "status" give "SO^v^15^v^status". A null tranType or fieldName appears as the text "null".
   */
  public String getKey() {
    return tranType + "^v^" + tranId + "^v^" + fieldName;
  }

  /**
   * For the same example this gives "SO^v^15", which is a prefix of getKey's result.
   */
  public String getModuleKey() {
    return tranType + "^v^" + tranId;
  }

  public String getTranType() {
    return tranType;
  }

  public void setTranType(String tranType) {
    this.tranType = tranType;
  }

  public long getTranId() {
    return tranId;
  }

  public void setTranId(long tranId) {
    this.tranId = tranId;
  }

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public long getStatusId() {
    return statusId;
  }

  public void setStatusId(long statusId) {
    this.statusId = statusId;
  }
}
