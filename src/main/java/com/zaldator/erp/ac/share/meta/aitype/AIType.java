/*
 * Describes one AI type as a serializable bean: debtor and creditor flags, a module, a message
 * code, several lookup types, account field and table names, a handler class and a list of
 * read-only fields. It has no logic of its own; every accessor reads or writes one field directly.
 */
package com.zaldator.erp.ac.share.meta.aitype;

import java.io.Serializable;
import java.util.List;

public class AIType implements Serializable {

  private static final long serialVersionUID = -3299488195026492628L;
  /**
   * The boolean fields keep an is prefix, but their accessors are isDebtorType and setDebtorType,
   * so bean tools see properties named debtorType and creditorType rather than isDebtorType.
   */
  private boolean isDebtorType;
  private boolean isCreditorType;
  private List<String> readonlyFields;
  private String module;
  private String messCode;
  private String lookupType;
  private String footerLookupType;
  private String creditorAccField;
  private String debtorAccField;
  /**
   * Stores a Class object, not an instance of it; Class is serializable, so this field does not
   * stop the bean from being serialized, and it is null until set.
   */
  private Class<?> handler;
  private String accTable;
  private String contactPersonLookupType;

  public boolean isDebtorType() {
    return this.isDebtorType;
  }

  public void setDebtorType(boolean isDebtorType) {
    this.isDebtorType = isDebtorType;
  }

  public boolean isCreditorType() {
    return this.isCreditorType;
  }

  public void setCreditorType(boolean isCreditorType) {
    this.isCreditorType = isCreditorType;
  }

  /**
   * Returns the stored list itself, so a caller that edits it also changes this bean's read-only
   * field list; the result is null if the list was never set.
   */
  public List<String> getReadonlyFields() {
    return this.readonlyFields;
  }

  public void setReadonlyFields(List<String> readonlyFields) {
    this.readonlyFields = readonlyFields;
  }

  public String getModule() {
    return this.module;
  }

  public void setModule(String module) {
    this.module = module;
  }

  public String getLookupType() {
    return this.lookupType;
  }

  public void setLookupType(String lookupType) {
    this.lookupType = lookupType;
  }

  public String getMessCode() {
    return this.messCode;
  }

  public void setMessCode(String messCode) {
    this.messCode = messCode;
  }

  public Class<?> getHandler() {
    return this.handler;
  }

  public void setHandler(Class<?> handler) {
    this.handler = handler;
  }

  public String getFooterLookupType() {
    return this.footerLookupType;
  }

  public void setFooterLookupType(String footerLookupType) {
    this.footerLookupType = footerLookupType;
  }

  public String getCreditorAccField() {
    return this.creditorAccField;
  }

  public void setCreditorAccField(String creditorAccField) {
    this.creditorAccField = creditorAccField;
  }

  public String getDebtorAccField() {
    return this.debtorAccField;
  }

  public void setDebtorAccField(String debtorAccField) {
    this.debtorAccField = debtorAccField;
  }

  public String getAccTable() {
    return this.accTable;
  }

  public void setAccTable(String accTable) {
    this.accTable = accTable;
  }

  public String getContactPersonLookupType() {
    return contactPersonLookupType;
  }

  public void setContactPersonLookupType(String contactPersonLookupType) {
    this.contactPersonLookupType = contactPersonLookupType;
  }
}
