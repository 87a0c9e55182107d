/*
 * Local EJB contract that VdsEJBLib looks up, and that VehdOutstandingUtil calls to load
 * outstanding-condition rows.
 */
package com.zaldator.erp.vehd.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface VdsLocal {

  SqlTable check_be_status(Long beId);
  List<SqlTable> getVdsFooter(long beId, long uId, String dnId, SqlTable dnMain, String currTable, long isDelete, int gpCoData);
  SqlTable   loadOutstandingCondTable(boolean gpCoData, String trade, String order, SqlTable main, String keyword);

}
