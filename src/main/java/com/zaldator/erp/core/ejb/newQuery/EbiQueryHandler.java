/*
 * Replaces payment-term codes on a query row with localized message text. Each pair is handled
 * only when both the code column and its Mess column are present on row 1. A code that matches no
 * branch leaves the Mess column as it was.
 */
package com.zaldator.erp.core.ejb.newQuery;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;

public class EbiQueryHandler extends QueryRowHandler {


  @Override
  protected void init() {
  }

  @Override
  protected boolean pass(SqlTable rowData) {

    // The method values cod, credit, monthly and hp map to their own message keys. The comparison
    // is exact and case-sensitive.
    if(rowData.isFieldExist("method") && rowData.isFieldExist("methodMess")){
      String method = rowData.getString(1, "method");
      if(method.equals("cod")){
        rowData.setString(1, "methodMess", CawGlobal.getMess("ce01_paym_cod"));
      } else if (method.equals("credit")){
        rowData.setString(1, "methodMess", CawGlobal.getMess("ce01_paym_creditSales"));
      } else if (method.equals("monthly")){
        rowData.setString(1, "methodMess", CawGlobal.getMess("ce01_paym_monthly"));
      } else if (method.equals("hp")){
        rowData.setString(1, "methodMess", CawGlobal.getMess("ce01_paym_hp"));
      }
    }

    // Monthly options 1 and 2 get messages, and any other number is ignored.
    if(rowData.isFieldExist("monthlyOption") && rowData.isFieldExist("monthlyOptionMess")){
      int monthlyOption =  rowData.getInteger(1, "monthlyOption");
      if(monthlyOption == 1){
        rowData.setString(1, "monthlyOptionMess", CawGlobal.getMess("ce01_paym_monthy1"));
      } else if(monthlyOption == 2){
        rowData.setString(1, "monthlyOptionMess", CawGlobal.getMess("ce01_paym_monthy2"));
      }
    }

    // hpSetting is read as a string and matched against three fixed setting names.
    if (rowData.isFieldExist("hpSetting") && rowData.isFieldExist("hpSettingMess")) {
      String hpSetting = rowData.getValueStr(1, "hpSetting");
      if (hpSetting.equals("dayAfterInv"))
        rowData.setString(1, "hpSettingMess", CawGlobal.getMess("ce01_core.hpOption1"));
      else if (hpSetting.equals("dayOfMonth"))
        rowData.setString(1, "hpSettingMess", CawGlobal.getMess("ce01_core.hpOption2"));
      else if (hpSetting.equals("endOfMonth"))
        rowData.setString(1, "hpSettingMess", CawGlobal.getMess("ce01_core.hpOption3"));
    }

    // ptOption is compared as the strings "1" and "2", not as numbers.
    if (rowData.isFieldExist("ptOption") && rowData.isFieldExist("ptOptionMess")) {
      String ptOption = rowData.getValueStr(1, "ptOption");
      if (ptOption.equals("1"))
        rowData.setString(1, "ptOptionMess", CawGlobal.getMess("ce01_core.periodType1"));
      else if (ptOption.equals("2"))
        rowData.setString(1, "ptOptionMess", CawGlobal.getMess("ce01_core.periodType2"));
    }

    if (rowData.isFieldExist("monthlyEnd") && rowData.isFieldExist("monthlyEndMess")) {
      // The month-end choices come from the monthEnd options pattern held in patternCache. The
      // first item whose value equals the row's string is used, and its label serves as the
      // message key.
      OptionsPattern op = (OptionsPattern) CawCache.getObject("patternCache","monthEnd");
      for(OptionItem oi : op.getItems()){
        if(oi.getValue().equals(rowData.getValueStr(1, "monthlyEnd"))){
          rowData.setString(1, "monthlyEndMess", CawGlobal.getMess(oi.getLabel()));
          break;
        }
      }
    }

    // The method returns true in every branch, so this handler never rejects a row.
    return true;
  }



}
