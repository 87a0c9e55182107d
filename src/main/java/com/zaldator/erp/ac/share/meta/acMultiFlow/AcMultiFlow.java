/*
 * Holds one multi-flow definition as a serializable bean: a source module, a target module, the
 * name of an EJB class, and lists of mapping and field entries.
 */
package com.zaldator.erp.ac.share.meta.acMultiFlow;

import java.io.Serializable;
import java.util.ArrayList;

public class AcMultiFlow implements Serializable {

  private static final long serialVersionUID = -1992229654604662854L;

  private String srcModule;
  private String tarModule;
  private String ejbClass;
  /**
   * The getters return these list fields themselves and the setters store the list they are given,
   * so changes made through either reference are shared; both lists stay null until set.
   */
  private ArrayList<AcMultiFlowMapping> mappingList;
  private ArrayList<AcMultiFlowField> fieldList;

  public String getSrcModule() {
    return srcModule;
  }

  public void setSrcModule(String srcModule) {
    this.srcModule = srcModule;
  }

  public String getTarModule() {
    return tarModule;
  }

  public void setTarModule(String tarModule) {
    this.tarModule = tarModule;
  }

  public String getEjbClass() {
    return ejbClass;
  }

  public void setEjbClass(String ejbClass) {
    this.ejbClass = ejbClass;
  }

  public ArrayList<AcMultiFlowMapping> getMappingList() {
    return mappingList;
  }

  public void setMappingList(ArrayList<AcMultiFlowMapping> mappingList) {
    this.mappingList = mappingList;
  }

  public ArrayList<AcMultiFlowField> getFieldList() {
    return fieldList;
  }

  public void setFieldList(ArrayList<AcMultiFlowField> fieldList) {
    this.fieldList = fieldList;
  }
}
