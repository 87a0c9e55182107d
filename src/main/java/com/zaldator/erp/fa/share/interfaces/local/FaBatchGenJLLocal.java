/*
 * A local EJB contract for loading voucher tables and one transaction table for a main record
 * between two date strings. Each method comes in two forms: one filtered by a FormatCond list and
 * one by a raw SQL condition string.
 */
package com.zaldator.erp.fa.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;

import java.util.List;

public interface FaBatchGenJLLocal {

  List<SqlTable> loadVoucher(long mainId, String fromTable,
      List<FormatCond> formatCondList,String dateFrom,
      String dateTo);

  SqlTable loadTran(long mainId, String fromTable,
      List<FormatCond> formatCondList,String dateFrom,
      String dateTo);

  List<SqlTable> loadVoucher(long mainId, String fromTable,
      String sqlCond, String dateFrom,
      String dateTo);

  SqlTable loadTran(long mainId, String fromTable,
      String sqlCond, String dateFrom,
      String dateTo);

}
