/*
 * Passes a consignment footer query, with every argument unchanged, to the consignment EJB from
 * ConsignEJBLib, and returns null when ConsignEJBLib supplies no EJB.
 */
package com.zaldator.erp.consign.bean.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.consign.share.interfaces.local.ConsignLocal;
import com.zaldator.erp.consign.share.lib.ConsignEJBLib;

import java.util.List;

public class ConsignQueryUtil {

  public static List<SqlTable> getConsFooter(long beId, long uId, String lookupType, SqlTable proInfo, long cusId
                    , long curId, String tDate, long tranId, String tranType, int loadAll, int loadGpCoData) {

    ConsignLocal salesEJB = ConsignEJBLib.getConsignEJB();
    if(salesEJB != null)
      return salesEJB.getConsFooter(beId, uId, lookupType,proInfo, cusId, curId,tDate,tranId, tranType, loadAll, loadGpCoData);

    return null;
  }
}
