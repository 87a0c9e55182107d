/*
 * Appends a formula bound to a field name to the update list, so repeated calls accumulate; a call
 * lacking either one is ignored.
 */
package com.zaldator.erp.sho.share.sqltable.opt;

import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.sho.share.SHOUtil;

public interface Updateable<T> extends Formulasable<T> {

  static final Operation Key = Operation.Update;

  default T update(String fieldName, String formula) {
    if (SHOUtil.hasData(formula) && StringLib.isNotEmpty(fieldName)) {
      getOperation(Key).add(new FormulaDto(formula, fieldName));
    }
    return (T) this;
  }
}
