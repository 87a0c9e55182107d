/*
 * Fetches consignment footer tables for a lookup by passing every argument straight to the bean
 * obtained from ConsignvehdEJBLib, and returns null when no bean is available.
 */
package com.zaldator.erp.consignvehd.bean.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.consignvehd.share.interfaces.local.ConsignvdsLocal;
import com.zaldator.erp.consignvehd.share.lib.ConsignvehdEJBLib;

import java.util.List;

public class ConsignvehdQueryUtil {
    /**
     * loadAll is 0 or 1 as set by ConsignvehdOutstrandingHelper.
     */
    public static List<SqlTable> getConsignvdsFooter(long beId, long uId, String lookupType, SqlTable proInfo, String tranType, long vdsId, int loadAll) {
        final ConsignvdsLocal consignvdsEJB = ConsignvehdEJBLib.getConsignvdsEJB();
        return consignvdsEJB != null ? consignvdsEJB.getConsignvdsFooter(beId, uId, lookupType, proInfo,tranType,vdsId,loadAll) : null;
    }
}
