package com.zaldator.erp.ac.share.meta.acMultiFlow;

import java.io.Serializable;

/**
 * One table mapping of an accounting multi-flow (a mapping of acMultiFlow.xml): the source and
 * target tables and the fields of each side that are left out of the copy, as written in the
 * file.
 */
public class AcMultiFlowMapping implements Serializable {

  private static final long serialVersionUID = 1L;

  private String srcTableName;
  private String tarTableName;
  private String skipSrcFields;
  private String skipTarFields;

  public String getSrcTableName() {
    return srcTableName;
  }

  public void setSrcTableName(String srcTableName) {
    this.srcTableName = srcTableName;
  }

  public String getTarTableName() {
    return tarTableName;
  }

  public void setTarTableName(String tarTableName) {
    this.tarTableName = tarTableName;
  }

  public String getSkipSrcFields() {
    return skipSrcFields;
  }

  public void setSkipSrcFields(String skipSrcFields) {
    this.skipSrcFields = skipSrcFields;
  }

  public String getSkipTarFields() {
    return skipTarFields;
  }

  public void setSkipTarFields(String skipTarFields) {
    this.skipTarFields = skipTarFields;
  }
}
