/*
 * Fixes the shared DTO's module type as accDFS and always reports isAllowModifyCode as false.
 */
package com.zaldator.erp.trdgac.share.datashare;

import com.zaldator.core.share.datashare.DsBaseDto;

public class AccDFSShareDto extends DsBaseDto {

  public String getModuleType() {
    return "accDFS";
  }

  public boolean isAllowModifyCode() {
    return false;
  }
}
