/*
 * A row handler that turns the bcSource value into a localized message looked up under the
 * ce01_pjm prefix, keeping every row.
 */
package com.zaldator.erp.pjm.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;

public class BudgetChangListHandler extends QueryRowHandler {

  @Override
  protected void init() {

  }

  @Override
  protected boolean pass(SqlTable rowData) {

    // Rows without the column, or with a null or empty value, pass unchanged. A value X becomes
    // the message for key ce01_pjm.X.
    if (rowData.isFieldExist("bcSource")) {
      String bcSourceStr = rowData.getString(1, "bcSource");
      if (bcSourceStr != null && !bcSourceStr.equals("")) {
        rowData.setString(1, "bcSource", CawGlobal.getMess("ce01_pjm." + bcSourceStr));
      }
    }

    return true;
  }

  

  

}
