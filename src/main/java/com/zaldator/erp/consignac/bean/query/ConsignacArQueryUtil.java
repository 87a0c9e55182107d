/*
 * Static helpers that fetch deposit balance tables from the consignment AR EJB. The deprecated
 * overload turns a receipt-register or multi-receipt id into a transaction type and id, then calls
 * the full overload.
 */
package com.zaldator.erp.consignac.bean.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.consignac.share.interfaces.local.ConsignacArLocal;
import com.zaldator.erp.consignac.share.lib.ConsignAcEJBLib;

import java.util.List;

public class ConsignacArQueryUtil {

    @Deprecated
    public static List<SqlTable> getDepositBalance(long beId, long uId, long AIId, long recregId, long multiRecId, String tDate, String orderList, boolean loadGroupCo) {
        String tranType = "recReg";
        long tranId = recregId;
        // A positive multiRecId takes priority over recregId. For example, recregId 5 with
        // multiRecId 9 queries type multiRec with id 9, and recregId 5 with multiRecId 0 queries
        // recReg with id 5.
        if(multiRecId > 0){
            tranType = "multiRec";
            tranId = multiRecId;
        }

        // The deprecated path always passes loadAll as false.
        return getDepositBalance( beId,  uId,  AIId, tranType, tranId,  tDate, orderList, loadGroupCo, false);
    }

    public static List<SqlTable> getDepositBalance(long beId, long uId, long AIId, String tranType, long tranId, String tDate, String orderList, boolean loadGroupCo, boolean loadAll) {
        ConsignacArLocal consignacArEJB = ConsignAcEJBLib.getConsignacArEJB();
        return consignacArEJB.getDepositBalance( beId,  uId,  AIId, tranType, tranId,  tDate, orderList, loadGroupCo,  loadAll);
    }

}
