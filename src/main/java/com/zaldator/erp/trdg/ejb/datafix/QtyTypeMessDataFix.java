/*
 * Adds missing mymess entries for four QC quantity types, each coded ce01_trdg.qtyType_ plus the
 * type code. The en, zh-TW and zh-CN texts are copied from an existing message key for that type.
 * The fix queries which types exist in qtytype but have no message, fills an empty mymess table
 * with them and saves it. It then asks MessEJB to reload those codes and returns how many types
 * were found.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.general.MessLocal;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class QtyTypeMessDataFix extends DataFixAdapter{

  @Override
  public DataFix.RangeType getRange()
  {
    // Declares After_Jboss_Async as the run range for this fix, which looks up MessEJB through
    // JNDI during run.
    return DataFix.RangeType.After_Jboss_Async;
  }

  @Override
  public int run()
  {
    int count = 0;
    // Source message key for each quantity type. Its keys must match the codes in the query below,
    // since an unmatched code would pass null to getMess.
    Map<String, String> qtyMap = new HashMap<>();
    {
      qtyMap.put("QC_SO&CSN", "ce01_trdg.qcSalesQty");
      qtyMap.put("QC_PO&VSN", "ce01_trdg.qcPurchaseQty");
      qtyMap.put("QC_SJB&SSN", "ce01_pdcore.qcSJbQty");
      qtyMap.put("QC_PJB&PDN", "ce01_prod.qcJobQty");
    }
    StringBuilder sb = new StringBuilder();

    sb.append(" select a.code from qtytype a where a.code in ('QC_SO&CSN','QC_PO&VSN','QC_SJB&SSN','QC_PJB&PDN')");
    // The not exists check skips types that already have their message, so a run after a
    // successful one finds nothing and returns 0.
    sb.append(" and not exists(select 1 from mymess b where b.code = concat('ce01_trdg.qtyType_', a.code));");

    SqlTable result = CawDs.getSqlResult(sb.toString());

    if(result != null && result.size() > 0){
      // The count is the number of types found, not rows saved; a failed save throws, so the
      // fix is tried again at the next start.
      count = result.size();
      SqlTableCurdEAO stEAO = new SqlTableCurdEAO();
      SqlTable myMess = stEAO.getEmptyTable("mymess");

      String messCodes = "";
      for(int i : result){
        String qtyType = result.getString(i,"code");
        String code = "ce01_trdg.qtyType_" + qtyType;
        String en = CawGlobal.getMess("en", qtyMap.get(qtyType));
        String zh_TW = CawGlobal.getMess("zh-TW", qtyMap.get(qtyType));
        String zh_CN = CawGlobal.getMess("zh-CN", qtyMap.get(qtyType));
        myMess.addRow();
        // After addRow, size() is the 1-based index of the row just added.
        myMess.setValue(myMess.size(), "code", code);
        myMess.setValue(myMess.size(), "en", en);
        myMess.setValue(myMess.size(), "zh-TW", zh_TW);
        myMess.setValue(myMess.size(), "zh-CN", zh_CN);

        // Joins the codes with ';', e.g. "ce01_trdg.qtyType_QC_SO&CSN;ce01_trdg.qtyType_QC_PO&VSN"
        // for two types, to pass to renewalMess.
        if(!StringLib.isEmpty(messCodes)) {
          messCodes += ";";
        }
        messCodes +=  code;
      }

      if (myMess.size() > 0){

        StUpdateParam param = new StUpdateParam();
        param.setTableName("mymess");
        param.setData(myMess);
        try
        {
          // A save failure is logged and ends the run, skipping the cache renewal below.
          stEAO.save(param);
        }
        catch (SQLException e)
        {
          CawLog.logException(e);
          throw new RuntimeException(e);
        }

        try
        {
          MessLocal messEJB = JNDILocator.getInstance().lookupEJB("MessEJB", MessLocal.class) ;
          messEJB.renewalMess(messCodes);
        }
        catch (Exception e)
        {
          // A failed reload is only logged. The rows are already saved and the count is still
          // returned.
          CawLog.error(e);
        }
      }
    }

    return count;
  }
}
