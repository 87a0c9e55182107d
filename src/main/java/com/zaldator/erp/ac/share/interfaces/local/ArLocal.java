/*
 * Declares invoice, deposit-balance, remaining-balance and duplicate-code queries, each returning
 * a list of SqlTable results. Apart from getDuplicateCode, the signatures match ApLocal, with
 * customerId in place of supplierId.
 */
package com.zaldator.erp.ac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface ArLocal {

    List<SqlTable> getOsInvoice(long beId, long lang, String idcNo, long document, long type, long subType, String docNo, String filList, String col, String order, String reference, String extraCond, int interest, String interestRate, String image, String isLocked, boolean addRest);
    
    /**
     * This deprecated form takes currId and isRefunded. The overload below replaces them with
     * depDocNo, addRest and showInvDeposit.
     */
    @Deprecated
  	List<SqlTable> getDepositBalance(long beId, long lang, long customerId, long currId, long depDocId, String filList, String order, boolean isRefunded);
  	
  	List<SqlTable> getDepositBalance(long beId, long lang, long customerId, String filList, long depDocId, String order, String depDocNo, boolean addRest, boolean showInvDeposit);

    List<SqlTable> getActualRemainDomBalance(long beId, long lang, String remDomBal, long docId, long costCenterId, long blAcId, long depDocId, String accDescr, String depDocNo, String invType);

    /**
     * getDuplicateCode has no counterpart in ApLocal and takes its date range as two strings.
     */
    List<SqlTable> getDuplicateCode(long beId, long recordId, long tranTypeId, String fromDate, String endDate);
}
