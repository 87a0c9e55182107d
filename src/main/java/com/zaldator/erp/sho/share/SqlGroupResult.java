/*
 * Is a callback that receives a target table and a start and end record number for a group of
 * records.
 */
package com.zaldator.erp.sho.share;

import com.zaldator.core.share.data.SqlTable;

@FunctionalInterface
public interface SqlGroupResult {
  void groupResult(final SqlTable tar, final int start, final int end);
}
