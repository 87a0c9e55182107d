/*
 * Stores a single select formula whose resolver echoes its own text, replacing any earlier select;
 * empty input is ignored and the builder is returned for chaining.
 */
package com.zaldator.erp.sho.share.sqltable.opt;

import com.zaldator.core.share.lib.StringLib;

import java.util.Arrays;

public interface Selectable<T extends BaseBuilder> extends Formulasable<T> {

  static final Operation Key = Operation.Select;

  default T select(String formula) {
    if (!StringLib.isEmpty(formula)) {
      FormulaDto dto = new FormulaDto(formula);
      // the formula text itself is the result
      dto.setResolver((f, ctx) -> f);
      getFormulaMap().put(Key, Arrays.asList(dto));
    }
    return (T) this;
  }
}
