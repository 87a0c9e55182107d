/*
 * Post-processes query rows by turning the balance description codes openBal, closeBal and
 * periodBal into localized messages, and keeps a running quantity total in each row's bal field.
 * The total lives in the instance fields and carries over between calls, so rows must arrive
 * grouped by beId, proId and locId.
 */
package com.zaldator.erp.trdg.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;

public class RunningBalanceHandler extends QueryRowHandler {

    private long beId;
    private long proId;
    private long locId;
    private double bal;

  @Override
  protected void init() {
      beId = 0L;
      proId = 0L;
      locId = 0L;
      bal = 0;
  }

  @Override
  protected boolean pass(SqlTable rowData) {

      if (rowData.isFieldExist("balDesc")) {
          String balDesc = rowData.getString(1, "balDesc");
          if(balDesc != null) {
              if(balDesc.equals("openBal")) {
                  rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_core.openBal"));
              } else if(balDesc.equals("closeBal")) {
                  rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_core.closeBal"));
              } else if (balDesc.equals("periodBal")) {
                  rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_trdg.balWithinPeriod"));

              }
          }
      }

      if(!rowData.isFieldExist("beId") || !rowData.isFieldExist("proId"))
          return true;

      // When any part of the key differs from the previous row, the total restarts at 0. For
      // example, rows for products 5, 5, 6 give totals that carry over between the first two rows
      // and restart on the third.
      if(beId != rowData.getLong(1, "beId") || proId != rowData.getLong(1, "proId") || locId != rowData.getLong(1, "locId")) {
          beId = rowData.getLong(1, "beId");
          proId = rowData.getLong(1, "proId");
          locId = rowData.getLong(1, "locId");
          bal = 0;
      }

      // A tpk of 2 leaves the row's bal unset and the total unchanged.
      if(rowData.getInteger(1, "tpk") == 2)
          return true;

      // A tpk below 2 adds basicQty. A tpk above 2 adds nothing but still receives the current
      // total.
      if(rowData.getInteger(1, "tpk") < 2)
          bal += rowData.getDouble(1, "basicQty");

      rowData.setValue(1,"bal", bal);

    return true;
  }

}
