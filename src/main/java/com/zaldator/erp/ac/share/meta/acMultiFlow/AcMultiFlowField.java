/*
 * Holds one field entry of a multi-flow definition as a serializable bean of three strings, a
 * field name, a default formula and a lookup type, each null until set.
 */
package com.zaldator.erp.ac.share.meta.acMultiFlow;

import java.io.Serializable;

public class AcMultiFlowField implements Serializable {

  /**
   * Changing this value makes instances serialized before the change fail to deserialize.
   */
  private static final long serialVersionUID = -5983576328807568838L;

  private String fieldName;
  private String defFormula;
  private String remLookupType;

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getDefFormula() {
    return defFormula;
  }

  public void setDefFormula(String defFormula) {
    this.defFormula = defFormula;
  }

  public String getRemLookupType() {
    return remLookupType;
  }

  public void setRemLookupType(String remLookupType) {
    this.remLookupType = remLookupType;
  }
}
