/*
 * Declares voucher counting, id allocation and reversion, batch loading and generation, and a
 * rule-table lookup. Most members are abstract. The default methods adapt the batchGenVoucher
 * overloads: they fill sorFrom with 0, and batchGenJLVoucher reduces the JSONObject result to its
 * message string, so its callers rest on the abstract overloads taking sorFrom.
 */
package com.zaldator.erp.ac.share.interfaces.local;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface VoucherLocal {

    SqlTable getVoucherCount(Long count);

	SqlTable getVoucherCount(Long count1, Date count2, Date count3);

	void reGenVoucher(Long count1, int count2);

	SqlTable getVoucherPostCount(Long count);
	
	SqlTable getAllocVoucherIdLoadTran(long DocID, String usageId, List<String> sqlCol);
    
    /**
     * This deprecated form takes its columns as a List. The overload below takes a Map from string
     * to string instead.
     */
    @Deprecated
    SqlTable getAllocVoucherIdLoadVoucher(long DocID, String usageId, List<String> sqlCol);
	
	SqlTable getAllocVoucherIdLoadVoucher(long DocID, String usageId, Map<String, String> sqlCol);
    
    /**
     * allocVoucherId and revertVoucherId share a parameter list and both return a map of string
     * maps.
     */
    Map<String, Map<String, String>> allocVoucherId(long idMaster,SqlTable data);

	Map<String, Map<String, String>> revertVoucherId(long idMaster, SqlTable data);
	
	SqlTable getBatchGenJLLoadTran(long DocID, String usageId, String accType, List<String> sqlCol);

	List<SqlTable> getBatchGenJLLoadVoucher(long DocID, String usageId, String accType, List<String> sqlCol);

	/**
	 * These overloads add a list of FormatCond to the getBatchGenJLLoadTran and
	 * getBatchGenJLLoadVoucher forms above.
	 */
	SqlTable getBatchGenJLLoadTran(long DocID, String usageId, String accType, List<String> sqlCol, List<FormatCond> formatConds);

	List<SqlTable> getBatchGenJLLoadVoucher(long DocID, String usageId, String accType, List<String> sqlCol, List<FormatCond> formatConds);

	JSONObject batchGenVoucher(long beId, boolean podoneFrom, boolean successFrom, boolean pqcFrom, int sorFrom, String docType, SqlTable data);

	JSONObject batchGenVoucher(long beId, boolean podoneFrom, boolean successFrom, boolean pqcFrom, int sorFrom, String docType, SqlTable data, boolean grnfrom);

	/**
	 * pqcFrom is reused as grnfrom, so both flags always carry the same value. For example,
	 * pqcFrom=true reaches the seven-argument form with grnfrom=true.
	 */
	default String batchGenJLVoucher(long beId, boolean podoneFrom, boolean successFrom, boolean pqcFrom, String docType, SqlTable data){
        boolean grnfrom = pqcFrom;
        return batchGenJLVoucher(beId, podoneFrom, successFrom, pqcFrom, docType, data, grnfrom);
    }

	default String batchGenJLVoucher(long beId, boolean podoneFrom, boolean successFrom, boolean pqcFrom, String docType, SqlTable data, boolean grnfrom) {
        // The empty string is returned whenever the call yields null or lacks a message key, so
        // callers cannot tell those cases apart from an empty message.
        String message = "";
        // Always calls the eight-argument batchGenVoucher with sorFrom fixed at 0.
        JSONObject obj = batchGenVoucher(beId, podoneFrom, successFrom, pqcFrom, 0, docType, data, grnfrom);
        // The null check comes first because containsKey cannot be called on a null result.
        if(obj != null && obj.containsKey("message")) {
            message = obj.getString("message");
        }

        return message;
    }
	
	/**
	 * Forwards to the abstract seven-argument overload with sorFrom 0, not to the eight-argument
	 * one that takes grnfrom.
	 */
	default JSONObject batchGenVoucher(long beId, boolean podoneFrom, boolean successFrom, boolean pqcFrom, String docType, SqlTable data) {
        return batchGenVoucher(beId, podoneFrom, successFrom, pqcFrom, 0, docType, data);
    }

	String revertGenJLVoucher(long beId, String docType, SqlTable tranData, SqlTable voucherData);

	SqlTable getAffectVoucherRuleMainTable(Long docId, String docType, long userGrp, String country, boolean supplier);

}
