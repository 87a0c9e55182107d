/*
 * Works out the billing status of "oldso" transactions. manualUpdate accepts only the
 * billingStatus field with one of four state names, and hands each state to an inherited helper
 * that checks table "art". getRelatedTranList collects the header ids whose status must be
 * recalculated after an entity changes. For "oldso" it reads them straight from the entity; for
 * "siso" it reads them from "art" lines plus a lookup in "srett".
 */
package com.zaldator.erp.trdg.ejb.modulestatus;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.core.share.interfaces.ModuleStatusHelper;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

public class SOBillingStatus extends BillingStatus implements ModuleStatusHelper{


	/**
	 * Returns false and does nothing unless the type is "oldso", the field is billingStatus and
	 * the state is one of the four listed. tranType and fieldName must not be null, because equals
	 * is called on them.
	 */
	public boolean manualUpdate(long beId, String tranType, long tranId, String fieldName, String statusName, String refModules, String statusOption) {

		//======================= Init Variable ===============

		boolean retStatus = false;
		if ((tranType.equals("oldso") ) 
				&& (fieldName.equals("billingStatus")) 
				&& (MacUtil.isIn(statusName, new String[] {"notYetBilled","partiallyBilled","fullyBilled","overBilled"}))) {
			if (statusName.equals("notYetBilled")) {
				retStatus = notUsed(beId, tranType, tranId, "art");
			} else if (statusName.equals("partiallyBilled")) {
				retStatus = partiallyUsed(beId, tranType, tranId, "art");
			} else if (statusName.equals("fullyBilled")) {
				// The two quantity-based states also pass the header table "sot", the link columns
				// soId and soLot, and the table "srett" to the inherited helpers.
				retStatus = fullyBilled(beId, tranType, tranId, "sot", "art", "soId", "soLot", "srett");
			} else if (statusName.equals("overBilled")) {
				retStatus = overBilled(beId, tranType, tranId, "sot", "art", "soId", "soLot", "srett");
			}
		}
		return retStatus;
	}

	@Override
	public String getAddUsedSql(long beId, String tranType, long tranId, String chkTableName) {
		StringBuilder sb = new StringBuilder();
		sb.append(" select id");
		sb.append(" from " + chkTableName);
		sb.append(" where beId = " + beId);
		// Excluding the current sourceType keeps only lines that reach the header through soId
		// from some other source. For example, beId 1, tranType oldso and tranId 7 select rows
		// with soId 7 and a sourceType other than 'oldso'.
		sb.append(" and sourceType != '" + tranType + "'");
		sb.append(" and soId = " + tranId);
		return sb.toString();
	}

	
	public List<Long> getRelatedTranList(SqlEntity oldEntity, SqlEntity newEntity, String tranType, String refModuleName, String refFieldName, String refStatusName, String statusOption) {
		List<Long> retList = new ArrayList<Long>();
		// Old and new header ids are added with no duplicate check, so an unchanged entity yields
		// its id twice.
		if (tranType.equals("oldso")) {
			if (oldEntity != null) {
				retList.add(oldEntity.getMainData().getLong(1, "id"));
			}
			if (newEntity != null) {
				retList.add(newEntity.getMainData().getLong(1, "id"));
			}
		} else if (tranType.equals("siso")){
			// Starts at "0" so the IN list below is never empty. Each 'sret' line in the else
			// branch appends its sourceId, so sourceIds 15 and 22 give "0,15,22".
			String retIds = "0";
			if (oldEntity != null) {
				SqlTable footerTable = oldEntity.getData("art");
				for (int rec : footerTable) {
					long soId = footerTable.getLong(rec, "soId");
					if ((soId != 0) && (!retList.contains(soId))) {
						retList.add(soId);
					} else {
						if (footerTable.getValueStr(rec, "sourceType").equals("sret")) {
							retIds += "," + footerTable.getLong(rec, "sourceId");
						}
					} 
				}
			} 
			if (newEntity != null) {
				SqlTable footerTable = newEntity.getData("art");
				for (int rec : footerTable) {
					long soId = footerTable.getLong(rec, "soId");
					if ((soId != 0) && (!retList.contains(soId))) {
						retList.add(soId);
					} else {
						if (footerTable.getValueStr(rec, "sourceType").equals("sret")) {
							retIds += "," + footerTable.getLong(rec, "sourceId");
						}
					} 
				}
			} 
			
			// Sales returns may redeliver against other orders
			if (retIds.length() > 1) {
				// Runs only once at least one id has been appended. It reads reDeliveryId from
				// srett lines of those headers that have reDelivery = 1 and a reDeliveryType equal
				// to refModuleName, then adds each nonzero id not already listed.
				StringBuilder sb = new StringBuilder();
				sb.append(" select reDeliveryId");
				sb.append(" from srett ");
				sb.append(" where hId in (" + retIds + ")");
				sb.append(" and reDelivery = 1");
				sb.append(" and reDeliveryType = '" + refModuleName + "'");
				
				SqlTable chkTable = CawDs.getResult(sb.toString());
				if ((chkTable != null) && (chkTable.size() > 0)) {
					for (int rec : chkTable) {
						long soId = chkTable.getLong(rec, "reDeliveryId");
						if ((soId != 0) && (!retList.contains(soId))) {
							retList.add(soId);
						} 
					}
				}
			}
		}
		return retList;
	}

}
