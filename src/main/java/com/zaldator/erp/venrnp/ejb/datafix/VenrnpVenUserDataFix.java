/*
 * Data fix run before the structure fix that clears vendor links pointing to missing ven rows. It
 * loads user, uservenrnpright and ven in one batch and indexes ven by id. It collects the ids of
 * rows whose venrnpVendor has no match and sets their venrnpVendor to 0 in one batched update. The
 * row_count of the last statement is returned.
 */
package com.zaldator.erp.venrnp.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.logging.CawLog;

import java.util.List;

public class VenrnpVenUserDataFix extends DataFixAdapter {

  @Override
  public DataFix.RangeType getRange() {
    return DataFix.RangeType.Before_Db_StruFix;
  }

  @Override
  public int run() {
    int count = 0;
    try {
      StringBuilder sb = new StringBuilder();
      sb.append(" select * from user;");
      sb.append(" select * from uservenrnpright;");
      sb.append(" select * from ven;");

      // The result sets come back in query order: user, then uservenrnpright, then ven.
      List<SqlTable> tables = CawDs.getSqlResults(sb.toString());
      SqlTable user = tables.get(0);
      SqlTable uservenrnpright = tables.get(1);
      SqlTable ven = tables.get(2);

      // Keys are id strings, so each lookup below converts the long vendor id to text before
      // seeking.
      final TableStaticIndexAdapter venIndex = new TableStaticIndexAdapter(ven) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "id");
        }
      };
      venIndex.action();

      List<Long> userId_invalid_ven = ListLib.newList();
      List<Long> venright_invalid_ven = ListLib.newList();

      if(user != null && user.size() > 0) {
        for (int rec : user) {
          long id = user.getLong(rec, "id");
          long venrnpVendor = user.getLong(rec, "venrnpVendor");
          // A seek result of 0 or less is treated as not found. A venrnpVendor of 0 lands here too
          // unless some ven row has id 0.
          int index = venIndex.seek(venrnpVendor + "");
          if(index <= 0) {
            userId_invalid_ven.add(id);
          }
        }
      }

      if(uservenrnpright != null && uservenrnpright.size() > 0) {
        for (int rec : uservenrnpright) {
          long id = uservenrnpright.getLong(rec, "id");
          long venrnpVendor = uservenrnpright.getLong(rec, "venrnpVendor");
          int index = venIndex.seek(venrnpVendor + "");
          if(index <= 0) {
            venright_invalid_ven.add(id);
          }
        }
      }

      // The builder is reused for the update statements; it stays empty when no invalid ids were
      // found.
      sb = new StringBuilder();

      if(userId_invalid_ven.size() > 0) {
        StringBuilder idsql = new StringBuilder();
        for (long id : userId_invalid_ven) {
          // A comma goes before every id except the first, so ids 3, 7 and 9 give "3,7,9".
          if(StringLib.isNotEmpty(idsql.toString())) {
            idsql.append(",");
          }
          idsql.append(id);
        }
        String updateSql = " update user set venrnpVendor = 0 where id in (" + idsql.toString() + ");";
        sb.append(updateSql);
      }

      if(venright_invalid_ven.size() > 0) {
        StringBuilder idsql = new StringBuilder();
        for (long id : venright_invalid_ven) {
          if(StringLib.isNotEmpty(idsql.toString())) {
            idsql.append(",");
          }
          idsql.append(id);
        }
        String updateSql = " update uservenrnpright set venrnpVendor = 0 where id in (" + idsql.toString() + ");";
        sb.append(updateSql);
      }

      // The statements run only when at least one update was built.
      if(StringLib.isNotEmpty(sb.toString())) {
        // row_count reflects the statement run just before it, which is the uservenrnpright update
        // when both updates are present.
        sb.append(" select row_count() as ctn;");
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if(chkTable != null && chkTable.size() > 0) {
          count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
      }
    } catch (Exception e) {
      CawLog.error(e);
      // Any exception is logged and reported as -1.
      count = -1;
    }
    return count;
  }

}
