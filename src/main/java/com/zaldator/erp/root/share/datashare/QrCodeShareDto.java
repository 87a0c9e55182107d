/*
 * Data-share descriptor whose module type is "qrCode" and whose isAllowModifyCode answer is always
 * false.
 */
package com.zaldator.erp.root.share.datashare;

import com.zaldator.core.share.datashare.DsBaseDto;

public class QrCodeShareDto extends DsBaseDto {

  @Override
  public String getModuleType() {
    return "qrCode";
  }

  @Override
  public boolean isAllowModifyCode() {
    return false;
  }

}
