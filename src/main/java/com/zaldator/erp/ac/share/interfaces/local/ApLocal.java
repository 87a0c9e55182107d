/*
 * Declares invoice, deposit-balance and remaining-balance queries, each returning a list of
 * SqlTable results. The signatures match those in ArLocal, with supplierId in place of customerId.
 */
package com.zaldator.erp.ac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface ApLocal {

    List<SqlTable> getOsInvoice(long beId, long lang, String idcNo, long document, long type, long subType, String docNo, String filList, String col, String order, String reference, String extraCond, int interest, String interestRate, String image, String isLocked, boolean addRest);
    
    /**
     * This deprecated overload takes currId and isRefunded. The replacement below drops both and
     * adds depDocNo, addRest and showInvDeposit, and it reorders filList ahead of depDocId.
     */
    @Deprecated
  	List<SqlTable> getDepositBalance(long beId, long lang, long supplierId, long currId, long depDocId, String filList, String order, boolean isRefunded);
  	
  	List<SqlTable> getDepositBalance(long beId, long lang, long supplierId, String filList, long depDocId, String order, String depDocNo, boolean addRest, boolean showInvDeposit);

    List<SqlTable> getActualRemainDomBalance(long beId, long lang, String remDomBal, long docId, long costCenterId, long blAcId, long depDocId, String accDescr, String depDocNo, String invType);

}
