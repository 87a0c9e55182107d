package com.zaldator.erp.sho.share;

import com.zaldator.core.share.data.SqlTable;

/**
 * It is a SqlTable adjust function, like schema index, calculate sequence field and so on its
 * implement can be added as a parameter into the SqlTable functions.
 * 
 */

@FunctionalInterface
public interface SqlStruAdj {
  /**
   * Changes the structure or derived contents of tar in place.
   */
  void adjust(SqlTable tar);
}
