/*
 * Mutable bean with eight fields: two boolean flags and six strings. Values are stored and
 * returned without validation. Until set, the flags are false and the strings are null.
 */
package com.zaldator.erp.venrnp.ejb.dto;

/**
 * DTO for Dataguard - Rnp types
 */
public class RnpDataGuardDto {
  private boolean isFooter;
  private boolean isMain;
  private String lookupField;
  private String containedTable;
  private String subLookupType;
  private String hpkField;
  private String srcTable;
  private String srcAccessField;

  /**
   * The boolean field is named isFooter, but its accessors are isFooter and setFooter, so the bean
   * property name is footer.
   */
  public boolean isFooter() {
    return isFooter;
  }

  public void setFooter(boolean footer) {
    isFooter = footer;
  }

  public String getContainedTable() {
    return containedTable;
  }

  public void setContainedTable(String containedTable) {
    this.containedTable = containedTable;
  }

  /**
   * The same naming pattern as footer applies here, giving a bean property named main.
   */
  public boolean isMain() {
    return isMain;
  }

  public void setMain(boolean main) {
    isMain = main;
  }

  public String getSubLookupType() {
    return subLookupType;
  }

  public void setSubLookupType(String subLookupType) {
    this.subLookupType = subLookupType;
  }

  public String getHpkField() {
    return hpkField;
  }

  public void setHpkField(String hpkField) {
    this.hpkField = hpkField;
  }

  public String getSrcTable() {
    return srcTable;
  }

  public void setSrcTable(String srcTable) {
    this.srcTable = srcTable;
  }

  public String getLookupField() {
    return lookupField;
  }

  public void setLookupField(String lookupField) {
    this.lookupField = lookupField;
  }

  public String getSrcAccessField() {
    return srcAccessField;
  }

  public void setSrcAccessField(String srcAccessField) {
    this.srcAccessField = srcAccessField;
  }
}
