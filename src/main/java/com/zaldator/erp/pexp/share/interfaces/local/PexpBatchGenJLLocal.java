/*
 * Declares a local bean contract with two lookups, loadTran and loadVoucher, each overloaded to
 * take either a list of FormatCond conditions or a prebuilt join string, plus beId, moduleCode,
 * tblAlias and condStr.
 */
package com.zaldator.erp.pexp.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;

import java.util.List;

public interface PexpBatchGenJLLocal {
  public SqlTable loadTran(long beId, String moduleCode,
      List<FormatCond> condList, String tblAlias, String condStr);

  public SqlTable loadTran(long beId, String moduleCode,
      String allJoin, String tblAlias, String condStr);
  
  /**
   * loadVoucher returns a list of tables where loadTran returns a single table.
   */
  public List<SqlTable> loadVoucher(long beId, String moduleCode,
      List<FormatCond> condList, String tblAlias, String condStr);

  public List<SqlTable> loadVoucher(long beId, String moduleCode, 
      String allJoin, String tblAlias, String condStr);
}
