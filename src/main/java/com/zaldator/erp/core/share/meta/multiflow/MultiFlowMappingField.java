/*
 * Describes how one source field maps to one target field, with default value, formula and option
 * strings and a flag to skip automatic mapping. MultiFlowMapping.addField files it under
 * srcFieldName, so that name must be set before the field is added.
 */
package com.zaldator.erp.core.share.meta.multiflow;

import java.io.Serializable;

public class MultiFlowMappingField implements Serializable {

  private static final long serialVersionUID = 7161132072653070209L;
  String srcFieldName;
  String tarFieldName;
  String defValue;
  String defFormula;
  String defOption;
  /**
   * Primitive boolean, so an unset flag reads as false.
   */
  boolean skipAutoMapping;

  public MultiFlowMappingField() {
  }

  public boolean isSkipAutoMapping() {
    return skipAutoMapping;
  }

  public void setSkipAutoMapping(boolean skipAutoMapping) {
    this.skipAutoMapping = skipAutoMapping;
  }

  public String getSrcFieldName() {
    return srcFieldName;
  }

  public void setSrcFieldName(String srcFieldName) {
    this.srcFieldName = srcFieldName;
  }

  public String getTarFieldName() {
    return tarFieldName;
  }

  public void setTarFieldName(String tarFieldName) {
    this.tarFieldName = tarFieldName;
  }

  public String getDefValue() {
    return defValue;
  }

  public void setDefValue(String defValue) {
    this.defValue = defValue;
  }

  public String getDefFormula() {
    return defFormula;
  }

  public void setDefFormula(String defFormula) {
    this.defFormula = defFormula;
  }

  public String getDefOption() {
    return defOption;
  }

  public void setDefOption(String defOption) {
    this.defOption = defOption;
  }
}
