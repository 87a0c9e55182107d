/*
 * Decides whether a transaction is fully billed or over-billed by comparing, per hId, the summed
 * line amount of the transaction with the summed amount of its matching invoice lines.
 * getBillingTable builds two semicolon-separated queries and hands them to CawDs.getSqlResults.
 * fullyBilled and overBilled both need exactly two tables back: the first holds the transaction
 * totals and the second the billed totals. Subclasses supply the table and field names, and the
 * used and not-used checks are inherited from ModuleStatus.
 */
package com.zaldator.erp.trdg.ejb.modulestatus;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingStatus extends ModuleStatus {
	
	/**
	 * Returns true only when both tables come back with equal row counts and, for every billed hId
	 * also found among the transaction totals, the transaction amount minus the billed amount,
	 * rounded to 2 decimals, is not positive. Example: 100 against 99.50 leaves 0.50, so the
	 * result is false; 100 against 120 leaves -20, which still counts as fully billed.
	 */
	public boolean fullyBilled(long beId, String tranType, long tranId,
			String chkTableName, String invoiceTableName, String shipOrderField, String shipLotField, String retTableName) {
		
		boolean retStatus = false;
		
		List<SqlTable> tableList = getBillingTable(beId, tranType, tranId, chkTableName, 
				invoiceTableName, shipOrderField, shipLotField, retTableName);
		if (tableList == null || tableList.size() != 2) {
			return retStatus;
		}
		
		SqlTable sot = tableList.get(0);
		SqlTable billed = tableList.get(1);
		// Both queries filter on tranId and group by hId, so each yields 0 or 1 row. Nothing
		// billed gives sizes 1 and 0 and returns false here. If both tables are empty, the loops
		// below do nothing and the result is true.
		if (sot.size() != billed.size()) {
			return retStatus;
		}
		
		retStatus = true;
		Map<String, Double> soMap = new HashMap<String, Double>();
		for (int rec : sot) {
				String key = sot.getValueStr(rec, "hId");
				soMap.put(key, sot.getDouble(rec, "amt"));
		}
		
		for (int rec : billed) {
			String key = billed.getValueStr(rec, "hId");
			// A billed hId with no matching transaction total is skipped and leaves the result
			// unchanged.
			if (soMap.containsKey(key)) {
				double soAmt = soMap.get(key);
				double billedAmt = billed.getDouble(rec, "amt");
				if (MathLib.round(soAmt - billedAmt,2) > 0) {
					retStatus = false;
					break;
				}
			}
		}
		
		return retStatus;
	}

	/**
	 * Applies the same checks as fullyBilled, but also needs at least one hId whose billed amount
	 * exceeds the transaction amount after rounding. Exactly matching totals give false; 100
	 * against 120 gives -20, which sets overStatus and returns true.
	 */
	public boolean overBilled(long beId, String tranType, long tranId,
			String chkTableName, String invoiceTableName, String shipOrderField, String shipLotField, String retTableName) {
		
		boolean retStatus = false;

		List<SqlTable> tableList = getBillingTable(beId, tranType, tranId, chkTableName, 
				invoiceTableName, shipOrderField, shipLotField, retTableName);
		if (tableList == null || tableList.size() != 2) {
			return retStatus;
		}
		
		SqlTable sot = tableList.get(0);
		SqlTable billed = tableList.get(1);
		if (sot.size() != billed.size()) {
			return retStatus;
		}
		
		retStatus = true;
		boolean overStatus = false;
		Map<String, Double> soMap = new HashMap<String, Double>();
		for (int rec : sot) {
			String key = sot.getValueStr(rec, "hId");
			soMap.put(key, sot.getDouble(rec, "amt"));
		}
		
		for (int rec : billed) {
			String key = billed.getValueStr(rec, "hId");
			if (soMap.containsKey(key)) {
				double soAmt = soMap.get(key);
				double billedAmt = billed.getDouble(rec, "amt");
				if (MathLib.round(soAmt - billedAmt,2) > 0) {
					retStatus = false;
					break;
				}
				if (MathLib.round(soAmt - billedAmt,2) < 0) {
					overStatus = true;
				}
			}
		}
		// An under-billed row has already forced false; otherwise the result is whether any
		// over-billing was seen.
		retStatus = retStatus && overStatus;
		
		return retStatus;
	}

	/**
	 * The first query sums amt of the transaction's own lines. The second sums amt of invoice
	 * lines matched to those lines by hId against shipOrderField, by proId, and by lot against
	 * shipLotField.
	 */
	public List<SqlTable> getBillingTable(long beId, String tranType, long tranId,
			String chkTableName, String invoiceTableName, String shipOrderField, String shipLotField, String retTableName) {

		StringBuilder sb = new StringBuilder();
		sb.append("select a.hId, sum(a.amt) as amt");
		sb.append(" from " + chkTableName + " a");
		sb.append(" where a.hId = " + tranId);
		sb.append(" group by a.hId");
		sb.append(";");
		
		sb.append("select z.hId, sum(z.amt) as amt");
		sb.append(" from (");
		sb.append(" select a.hId, b.amt");
		sb.append(" from " + chkTableName + " a");
		sb.append(" , " + invoiceTableName + " b");
		sb.append(" where a.hId = " + tranId);
		sb.append(" and a.hId = b." + shipOrderField);
		sb.append(" and a.proId = b.proId");
		sb.append(" and a.lot = b." + shipLotField);
		// When a return table is given, invoice lines are also reached through return lines
		// flagged reDelivery=1 for this transaction type, linked by sourceId, proId, sourceLot and
		// sourceType=ce01Module. union all keeps equal amounts from both paths so they all add up.
		if (!StringLib.isEmpty(retTableName)) {
			sb.append(" union all");
			sb.append(" select a.hId, c.amt");
			sb.append(" from " + chkTableName + " a");
			sb.append(" , " + invoiceTableName + " c");
			sb.append(" , " + retTableName + " b");
			sb.append(" where a.hId = " + tranId);
			sb.append(" and a.hId = b.reDeliveryId");
			sb.append(" and a.proId = b.proId");
			sb.append(" and a.lot = b.reDeliveryLot");
			sb.append(" and b.reDeliveryType = '" + tranType + "'");
			sb.append(" and b.reDelivery = 1");
			sb.append(" and b.hId = c.sourceId");
			sb.append(" and b.proId = c.proId");
			sb.append(" and b.lot = c.sourceLot");
			sb.append(" and b.ce01Module = c.sourceType");
		}
		sb.append(" ) z");
		sb.append(" group by z.hId");
		
		return CawDs.getSqlResults(sb.toString());
		
	}

}
