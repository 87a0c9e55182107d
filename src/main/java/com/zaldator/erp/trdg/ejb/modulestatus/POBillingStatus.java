/*
 * Billing status rules for transactions of type "po". manualUpdate maps each billingStatus name to
 * an inherited check against the apt table. getRelatedTranList collects the po ids that must be
 * rechecked when a po or pi entity changes. The extra used-query also counts apt rows of another
 * source type whose poId points at the transaction.
 */
package com.zaldator.erp.trdg.ejb.modulestatus;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.core.share.interfaces.ModuleStatusHelper;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

public class POBillingStatus extends BillingStatus implements ModuleStatusHelper {
	
	public boolean manualUpdate(long beId, String tranType, long tranId,
			String fieldName, String statusName, String refModules, String statusOption) {
		
		boolean retStatus = false;
			
		// Any other tranType, any field other than billingStatus, or an unknown status name
		// returns false.
		if (tranType.equals("po")) {
			if (!fieldName.equals("billingStatus") || !MacUtil.isIn(statusName, new String[] {"notYetBilled", "partiallyBilled", 
					"fullyBilled", "overBilled"})) {
				return retStatus;
			}
			
			if (statusName.equals("notYetBilled")) {
				retStatus = notUsed(beId, tranType, tranId, "apt");
			} else if (statusName.equals("partiallyBilled")) {
				retStatus = partiallyUsed(beId, tranType, tranId, "apt");
			} else if (statusName.equals("fullyBilled")) {
				// Totals come from pot lines and are compared with apt lines matched on poId and
				// poLot, plus apt lines reached through prett redelivery rows.
				retStatus = fullyBilled(beId, tranType, tranId, "pot", "apt", "poId", "poLot", "prett");
			} else if (statusName.equals("overBilled")) {
				retStatus = overBilled(beId, tranType, tranId, "pot", "apt", "poId", "poLot", "prett");
			}
		}
	
		return retStatus;
	}

	@Override
	public String getAddUsedSql(long beId, String tranType, long tranId,
			String chkTableName) {

		StringBuilder sb = new StringBuilder();
		sb.append(" select id");
		sb.append(" from " + chkTableName);
		sb.append(" where beId = " + beId);
		sb.append(" and sourceType != '" + tranType + "'");
		sb.append(" and poId = " + tranId);
		
		return sb.toString();
	
	}

	@Override
	public List<Long> getRelatedTranList(SqlEntity oldEntity,
			SqlEntity newEntity, String tranType, String refModuleName, String refFieldName,
			String refStatusName, String statusOption) {
		
		List<Long> retList = new ArrayList<Long>();
		if (tranType.equals("po")) {
			// The old and new main ids are read from row 1, so the same id can be added twice.
			if (oldEntity != null) {
				retList.add(oldEntity.getMainData().getLong(1, "id"));
			}
			if (newEntity != null) {
				retList.add(newEntity.getMainData().getLong(1, "id"));
			}
		} else if (tranType.equals("pi")) {
			// Starts as "0" so the IN list is never empty; a length above 1 means at least one
			// pret sourceId was appended.
			String retIds = "0";
			if (oldEntity != null) {
				SqlTable footerTable = oldEntity.getData("apt");
				for (int rec : footerTable) {
					long poId = footerTable.getLong(rec, "poId");
					// A line with poId 0 or an already listed poId falls to the else branch, so a
					// pret line repeating a poId still adds its sourceId.
					if (poId != 0 && !retList.contains(poId)) {
						retList.add(poId);
					} else if (footerTable.getValueStr(rec, "sourceType").equals("pret")){
						retIds = retIds + "," + footerTable.getLong(rec, "sourceId");
					}
				}
			}
			if (newEntity != null) {
				SqlTable footerTable = newEntity.getData("apt");
				for (int rec : footerTable) {
					long poId = footerTable.getLong(rec, "poId");
					if (poId != 0 && !retList.contains(poId)) {
						retList.add(poId);
					} else if (footerTable.getValueStr(rec, "sourceType").equals("pret")){
						retIds = retIds + "," + footerTable.getLong(rec, "sourceId");
					}
				}
			}
			if (retIds.length() > 1) {
				StringBuilder sb = new StringBuilder();
				sb.append(" select reDeliveryId");
				sb.append(" from prett ");
				sb.append(" where hId in (" + retIds +")");
				// Return lines redelivering to refModuleName add their reDeliveryId, skipping 0
				// and duplicates.
				sb.append(" and reDelivery = 1");
				sb.append(" and reDeliveryType = '" + refModuleName + "'");
				SqlTable chkTable = CawDs.getResult(sb.toString());
				if (chkTable != null && chkTable.size() > 0) {
					for (int rec : chkTable) {
						long poId = chkTable.getLong(rec, "reDeliveryId");
						if (poId != 0 && !retList.contains(poId)) {
							retList.add(poId);
						}
					}
				}
			}
		}
			
		return retList;
	
	}
	
}
