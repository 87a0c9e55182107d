/*
 * Static pass-throughs to the PRQ local EJB: each method looks the bean up through PrqEJBLib on
 * every call and forwards its arguments unchanged.
 */
package com.zaldator.erp.prq.bean.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.prq.share.interfaces.local.PrqLocal;
import com.zaldator.erp.prq.share.lib.PrqEJBLib;

import java.util.List;

public class PrqQueryUtil
{

  public static List<SqlTable> getPrqFooter(long beId, long uId, String lookupType,
      SqlTable proInfo, long venId, long curId, String tDate, long tranId,
      String tranType, int loadAll, int loadGpCoData)
  {
    PrqLocal local = PrqEJBLib.getPrqEJB();
    if (local != null)
    {
      return local.getPrqFooter(beId, uId, lookupType, proInfo, venId, curId, tDate, tranId, tranType, loadAll, loadGpCoData);
    }
    // A null return means no bean was obtained, not an empty result, so callers must check for
    // null before using the list.
    return null;
  }

  public static SqlTable getPrqResult(String idList)
  {
    PrqLocal local = PrqEJBLib.getPrqEJB();
    if (local != null)
    {
      return local.loadPrqResultOutQty(idList);
    }
    // As in getPrqFooter, null here signals a missing bean rather than an empty result table.
    return null;
  }

}
