/*
 * Replaces the where entry with a one-element formula list; empty input keeps any earlier
 * condition.
 */
package com.zaldator.erp.sho.share.sqltable.opt;

import com.zaldator.core.share.lib.StringLib;

import java.util.Arrays;

public interface Whereable<T> extends Formulasable<T> {

  static final Operation Key = Operation.Where;

  default T where(String formula) {
    if (!StringLib.isEmpty(formula)) {
      getFormulaMap().put(Key, Arrays.asList(new FormulaDto(formula)));
    }
    return (T) this;
  }
}
