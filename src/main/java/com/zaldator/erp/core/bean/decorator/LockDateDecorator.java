/*
 * View decorator whose implementations must provide appendLockDateFields, which receives a
 * SqlEntity and returns nothing.
 */
package com.zaldator.erp.core.bean.decorator;

import com.zaldator.bean.view.ViewDecorator;
import com.zaldator.core.share.entity.SqlEntity;

public interface LockDateDecorator extends ViewDecorator {
  void appendLockDateFields(SqlEntity entity);
}
