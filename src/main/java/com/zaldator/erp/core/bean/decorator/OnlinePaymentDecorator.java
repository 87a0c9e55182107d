package com.zaldator.erp.core.bean.decorator;

import com.zaldator.bean.view.ViewDecorator;

public interface OnlinePaymentDecorator extends ViewDecorator {
  /**
   * to do any extra check before online editor generate payment.
   */
  default boolean beforeSave() {
    return true;
  }
}
