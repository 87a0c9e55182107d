package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

/**
 * Data fix that backfills approver and posting user/date on maint rows that were left at their
 * default values.
 */
public class VoucherStatusDateUidFix extends DataFixAdapter {

     @Override
     public int run() {
          StringBuilder sb = new StringBuilder();

          // select distinct a.module from mainaccdf a where a.id > 0
          String sql = "select distinct a.module from mainaccdf a where a.id > 0;";
          SqlTable moduleTable = CawDs.getSqlResult(sql);
          if (moduleTable != null && moduleTable.size() > 0) {
               // SqlTable rows are 1-based, so the loop runs from 1 to size inclusive.
               for (int i = 1; i <= moduleTable.size(); i++) {
                    String moduleName = moduleTable.getValueStr(i, "module");
                    Module module = CawGlobal.getModule(moduleName);
                    // Modules without a main table are skipped, since the update needs a source
                    // table to join on.
                    if (module != null && !module.getMainTable().isEmpty()) {

                         // update maint a, xx b
                         // set a.lastApproveUid = b.lastApproveUid
                         // where a.ce01Module = xx
                         // and a.status = 'Y' and a.lastApproveUid = 0 and a.sTranId > 0 and a.sTranId = b.id
                         sb.append(" update maint a, ").append(module.getMainTable()).append(" b");
                         sb.append(" set a.lastApproveUid = b.lastApproveUid ");
                         sb.append(" where a.ce01Module = '").append(moduleName).append("'");
                         sb.append(" and a.status = 'Y' and a.lastApproveUid = 0 and a.sTranId > 0 and a.sTranId = b.id; ");
                    }
               }
          }

          // update maint set postUid = lastModifyUid
          // where postStatus = 'P' and postUid = 0;
          sb.append(" update maint set postUid = lastModifyUid where postStatus = 'P' and postUid = 0; ");

          // update maint set postDate = lastModifyDate
          // where postStatus = 'P' and postDate = '19000101';
          sb.append(" update maint set postDate = lastModifyDate where postStatus = 'P' and postDate = '19000101'; ");

          // row_count() reflects only the last update, the postDate one, so the returned count
          // does not include rows changed by the earlier statements.
          sb.append(" select row_count() as ctn; ");

          // All statements run as one batch, and the result table holds the final select.
          SqlTable chkTable = CawDs.getSqlResult(sb.toString());
          if (chkTable != null && chkTable.size() > 0) {
               return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
          }
          return 0;
     }

}
