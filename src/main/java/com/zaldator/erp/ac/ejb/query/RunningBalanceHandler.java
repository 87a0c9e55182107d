/*
 * Computes running balances over query rows. Rows of one group must arrive together, because the
 * sums restart whenever the group key changes. The fields hold the current beId, accId and
 * virDeptId and five running sums. Each row adds its amounts multiplied by c_d. The absolute
 * totals are written back with a Cr. or Dr. direction taken from the sign of the domestic balance.
 */
package com.zaldator.erp.ac.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.query.QueryRowHandler;

public class RunningBalanceHandler extends QueryRowHandler {
  private long beId, accId, virDeptId;
  private double balance, bal, domBal, domRevalBal, repRevalBal;
  /**
   * Read from the groupBy argument in init. A value of 2 keeps rows that differ only in virDeptId
   * in one running total.
   */
  private double groupBy = 1;
  @Override
  protected void init() {
    beId = 0;
    accId = 0;
    virDeptId = 0;
    balance = 0d;
    bal = 0d;
    domBal = 0d;
    domRevalBal = 0d;
    repRevalBal = 0d;
    // Every init clears the key and the sums, so no balance carries over from an earlier run.
    groupBy = ConvertLib.toDouble(getArgMap().get("groupBy"));
  }

  @Override
  protected boolean pass(SqlTable rowData) {
    // A zero maintId or extmaintId is replaced by -1.
    if(rowData.isFieldExist("maintId")
            && rowData.getLong(1, "maintId") == 0){
      rowData.setValue(1,"maintId", -1L);
    }
    if(rowData.isFieldExist("extmaintId")
            && rowData.getLong(1, "extmaintId") == 0){
      rowData.setValue(1,"extmaintId", -1L);
    }
    if(rowData.isFieldExist("beId") && rowData.isFieldExist("accId") && rowData.isFieldExist("virDeptId")){
      // Example: rows with accId 5, 5 and 7 reset the sums at the first row, since the key starts
      // at 0, and again at the third.
      if(beId != rowData.getLong(1,"beId") || accId != rowData.getLong(1,"accId")
              || (virDeptId != rowData.getLong(1,"virDeptId") && groupBy != 2)){
        beId = rowData.getLong(1,"beId");
        accId = rowData.getLong(1,"accId");
        virDeptId = rowData.getLong(1,"virDeptId");
        balance = 0d;
        bal = 0d;
        domBal = 0d;
        domRevalBal = 0d;
        repRevalBal = 0d;
      }
      // Rows with tpk 2 can still start a new group, but they add nothing and get no balance
      // columns.
      if(rowData.getInteger(1, "tpk") == 2){
        return true;
      }
      // Example: reportAmt 50 with c_d -1 lowers balance by 50.
      balance += rowData.getDouble(1, "reportAmt") * rowData.getValueNum(1, "c_d");
      bal += rowData.getDouble(1, "amt") * rowData.getValueNum(1, "c_d");
      domBal += rowData.getDouble(1, "domAmt") * rowData.getValueNum(1, "c_d");
      domRevalBal += rowData.getDouble(1, "revalAmt") * rowData.getValueNum(1, "c_d");
      repRevalBal += rowData.getDouble(1, "repRevalAmt") * rowData.getValueNum(1, "c_d");
      rowData.setValue(1,"balance", MathLib.abs(balance));
      // bal is written only when fixCurId is positive. Other rows keep the value returned by the
      // query.
      if(rowData.getLong(1, "fixCurId") > 0) {
        rowData.setValue(1,"bal", MathLib.abs(bal) );
      }
      rowData.setValue(1,"domBal", MathLib.abs(domBal) );
      rowData.setValue(1,"domRevalBal", MathLib.abs(domRevalBal));
      rowData.setValue(1,"repRevalBal", MathLib.abs(repRevalBal) );
      // A domBal of exactly zero sets no direction and no credit or debit columns.
      if(domBal > 0){
        rowData.setString(1,"direction","Cr.");
        // Rows with tpk 3 are overwritten with the running balance in the credit columns. Note
        // that revalAmt and repRevalAmt get the revaluation totals.
        if(rowData.getInteger(1, "tpk") == 3){
            rowData.setValue(1, "domCredit", domBal);
            rowData.setValue(1, "domRevalCredit", domRevalBal);
            rowData.setValue(1, "repCredit", balance);
            if(rowData.getLong(1, "fixCurId") > 0) {
              rowData.setValue(1, "amtCredit", bal);
            }
            rowData.setValue(1, "repRevalCredit", repRevalBal);
            rowData.setValue(1, "domAmt", domBal);
            rowData.setValue(1, "reportAmt", balance);
            rowData.setValue(1, "revalAmt", domRevalBal);
            rowData.setValue(1, "repRevalAmt", repRevalBal);
          }
        }else if(domBal < 0){
          rowData.setString(1,"direction","Dr.");
          if(rowData.getInteger(1, "tpk") == 3){
              // Debit columns take the negated sums so they are positive; for example, a domBal of
              // -40 writes domDebit 40.
              rowData.setValue(1, "domDebit", -domBal);
              rowData.setValue(1, "domRevalDebit", -domRevalBal);
              rowData.setValue(1, "repDebit", -balance);
              if(rowData.getLong(1, "fixCurId") > 0) {
                rowData.setValue(1, "amtDebit", -bal);
              }
              rowData.setValue(1, "repRevalDebit", -repRevalBal);
              rowData.setValue(1, "domAmt", -domBal);
              rowData.setValue(1, "reportAmt", -balance);
              rowData.setValue(1, "revalAmt", -domRevalBal);
              rowData.setValue(1, "repRevalAmt", -repRevalBal);
          }
        }
    }

    return true;
  }
}
