/*
 * View decorator requiring one hook, handlerSaveAsAction, taking no arguments and returning
 * nothing.
 */
package com.zaldator.erp.core.bean.decorator;

import com.zaldator.bean.view.ViewDecorator;

public interface ERPViewDecorator extends ViewDecorator {
  void handlerSaveAsAction();
}
