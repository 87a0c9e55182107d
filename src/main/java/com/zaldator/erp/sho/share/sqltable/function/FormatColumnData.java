/*
 * Functional interface that turns a cell value into display text, given the column's
 * TableColumnRender.
 */
package com.zaldator.erp.sho.share.sqltable.function;

import com.zaldator.erp.sho.share.sqltable.print.TableColumnRender;

@FunctionalInterface
public interface FormatColumnData {
  String transfer(final TableColumnRender render, final Object value);
}
