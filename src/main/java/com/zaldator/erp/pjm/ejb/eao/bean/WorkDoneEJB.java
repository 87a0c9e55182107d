/*
 * Looks up the tDate values of extmaint records that belong to a work-done transaction and its
 * module and are referenced as hId in extt.
 */
package com.zaldator.erp.pjm.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.interfaces.local.WorkDoneLocal;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.StrUtil;

import java.util.Arrays;
import java.util.Date;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_pjm/WorkDoneEJB")
@Local(WorkDoneLocal.class)
public class WorkDoneEJB implements WorkDoneLocal {

  @Override
  public Date[] getWDVouchersDates(long wdId, PjmStaticVar.WorkDone wd) {
    // Ids of zero or below skip the query.
    if (wdId > 0) {
      SqlTable result = CawDs.getResult(StrUtil.genSqlStrObjects(
          "select tDate from extmaint as a where a.sTranId = ? and a.ce01Module = ?  and a.id in (select b.hId from extt as b)",
          new Object[]{wdId, wd.getModuleName()}));
      if (SHOUtil.hasData(result)) {
        // Each tDate value is cast to Date, keeping the order of the query result.
        return Arrays.stream(result.getObjectArray("tDate")).map(val -> (Date) val).toArray(Date[]::new);
      }
    }
    // Returned for a non-positive id or when no rows match, so callers get an empty array.
    return new Date[0];
  }
}
