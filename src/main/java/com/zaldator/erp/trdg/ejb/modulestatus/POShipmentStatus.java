/*
 * Receipt status rules for "po" transactions, where statusOption chooses the source document. "an"
 * uses the ant table with the shipedStatus field, and "pi" uses apt with invShipedStatus.
 * manualUpdate maps each status name to notUsed, partiallyUsed or deliveredCompleted. The two SQL
 * hooks extend the used and completed checks, and getRelatedTranList with its helpers finds the po
 * ids whose status must be recomputed when an entity changes.
 */
package com.zaldator.erp.trdg.ejb.modulestatus;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.core.share.interfaces.ModuleStatusHelper;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

public class POShipmentStatus extends ShipmentStatus implements ModuleStatusHelper {
	
	public boolean manualUpdate(long beId, String tranType, long tranId,
			String fieldName, String statusName, String refModules, String statusOption) {
		
		boolean retStatus = false;
		
		// Field and option must pair up, shipedStatus only with "an" and invShipedStatus only with
		// "pi". Any other pair, or a status name outside the three receipt states, returns false
		// before statusOption is used below.
		if (tranType.equals("po")) {
			if (!(("shipedStatus".equals(fieldName) && "an".equals(statusOption)) 
					|| ("invShipedStatus".equals(fieldName) && "pi".equals(statusOption))) 
					|| !MacUtil.isIn(statusName, new String[] {"notYetReceived", "partiallyReceived", "receivedCompleted"})) {
				return retStatus;
			}
			
			if (statusName.equals("notYetReceived")) {
				
				retStatus = notUsed(beId, tranType, tranId, statusOption.equals("an") ? "ant" : "apt");
				
			} else if (statusName.equals("partiallyReceived")) {
				
				retStatus = partiallyUsed(beId, tranType, tranId, statusOption.equals("an") ? "ant" : "apt");
				
			} else if (statusName.equals("receivedCompleted")) {
				
				// The received table follows the option, while pot and prett are passed unchanged.
				retStatus = deliveredCompleted(beId, tranType, tranId, "pot", statusOption.equals("an") ? "ant" : "apt", "prett");
				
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
		// Rows of another source type still count as usage when their poId points at this
		// transaction.
		sb.append(" and poId = " + tranId);
		
		return sb.toString();
	
	}

	/**
	 * Returns extra received quantities for the completion check. These are lines in refTableName
	 * linked to this transaction by poId, proId and poLot, plus pi lines that redeliver to it.
	 * Each quantity is converted through the line unit's ratioN/ratioD and rounded to
	 * tradingfile.qtyDeci; for example, qty 3 with ratioN 12 and ratioD 1 gives 36.
	 */
	@Override
	public String getAddCompletedSql(long beId, String tranType, long tranId,
			String chkTableName, String refTableName) {
		
		StringBuilder sb = new StringBuilder();
		sb.append(" select a.hId, a.proId, a.lot, round(b.qty * p2.ratioN / p2.ratioD, t.qtyDeci) as qty");
		sb.append(" from " + chkTableName + " a");
		sb.append(" , " + refTableName + " b");
		sb.append(" , price p1, price p2, tradingfile t ");
		sb.append(" where a.hId = " + tranId);
		sb.append(" and a.hId = b.poId");
		sb.append(" and a.proId = b.proId");
		sb.append(" and a.lot = b.poLot");
		sb.append(" and b.sourceType != '" + tranType + "'");
		// For apt, an and pi rows are excluded from this branch too; pi rows enter only through
		// the redelivery branch below.
		if ("apt".equals(refTableName)) {
			sb.append(" and b.sourceType != 'an'");
			sb.append(" and b.sourceType != 'pi'");
		}
		sb.append(" and a.proId = p1.hId");
		sb.append(" and a.unitId = p1.id");
		sb.append(" and b.proId = p2.hId");
		sb.append(" and b.unitId = p2.id");
		sb.append(" and t.beId = " + beId);
		sb.append(" union all ");
		sb.append(" select a.hId, a.proId, a.lot, round(b.qty * p2.ratioN / p2.ratioD, t.qtyDeci) as qty");
		sb.append(" from " + chkTableName + " a");
		sb.append(" , " + refTableName + " b");
		sb.append(" , price p1, price p2, tradingfile t ");
		sb.append(" where a.hId = " + tranId);
		// Only pi lines flagged reDelivery=1 whose reDeliveryType is this transaction type,
		// matched on reDeliveryId and reDeliveryLot, are taken here.
		sb.append(" and b.sourceType = 'pi'");
		sb.append(" and a.hId = b.reDeliveryId");
		sb.append(" and a.proId = b.proId");
		sb.append(" and a.lot = b.reDeliveryLot");
		sb.append(" and b.reDeliveryType = '" + tranType + "'");
		sb.append(" and b.reDelivery = 1");
		sb.append(" and a.proId = p1.hId");
		sb.append(" and a.unitId = p1.id");
		sb.append(" and b.proId = p2.hId");
		sb.append(" and b.unitId = p2.id");
		sb.append(" and t.beId = " + beId);
		
		return sb.toString();
	
	}

	@Override
	public List<Long> getRelatedTranList(SqlEntity oldEntity,
			SqlEntity newEntity, String tranType, String refModuleName, String refFieldName,
			String refStatusName, String statusOption) {
		
		List<Long> retList = new ArrayList<Long>();
		// A po returns its own old and new ids. For other types the option decides whether ant,
		// apt or prett lines are scanned, and any other combination yields an empty list.
		if (tranType.equals("po")) {
			if (oldEntity != null) {
				retList.add(oldEntity.getMainData().getLong(1, "id"));
			}
			if (newEntity != null) {
				retList.add(newEntity.getMainData().getLong(1, "id"));
			}
		} else if (statusOption.equals("an") && tranType.equals("an")) {
			addRelatedPO(oldEntity, "ant", retList, refModuleName);
			addRelatedPO(newEntity, "ant", retList, refModuleName);
		} else if (statusOption.equals("an") && tranType.equals("pret")) {
			addReturinPO(oldEntity, "prett", retList, refModuleName);
			addReturinPO(newEntity, "prett", retList, refModuleName);
		} else if (statusOption.equals("pi") && MacUtil.isIn(tranType, new String[]{"pi"})) {
			addRelatedPO(oldEntity, "apt", retList, refModuleName);
			addRelatedPO(newEntity, "apt", retList, refModuleName);
		} else if (statusOption.equals("pi") && tranType.equals("pret")) {
			addReturinPO(oldEntity, "prett", retList, refModuleName);
			addReturinPO(newEntity, "prett", retList, refModuleName);
		}
			
		return retList;
	
	}
	
	/**
	 * Adds reDeliveryId from each line of the named table that is flagged reDelivery and whose
	 * reDeliveryType equals refModuleName. A null entity or empty table adds nothing.
	 */
	private void addReturinPO(SqlEntity myEntity, String sqlTableName, List<Long> retList, String refModuleName) {
		if (myEntity != null) {
			SqlTable footerTable = myEntity.getData(sqlTableName);
			if (footerTable != null && footerTable.size() > 0) {
				for (int rec : footerTable) {
					addReturinPO(footerTable, rec, retList, refModuleName);
				}
			}
		}
	}
	
	private void addReturinPO(SqlTable footerTable, int rec, List<Long> retList, String refModuleName) {
		long poId;
		if (footerTable.getBoolean(rec, "reDelivery") 
				&& footerTable.getValueStr(rec, "reDeliveryType").equals(refModuleName)) {
			poId = footerTable.getLong(rec, "reDeliveryId");
			if (poId != 0 && !retList.contains(poId)) {
				retList.add(poId);
			}
		}
	}
	
	private void addRelatedPO(SqlEntity myEntity, String sqlTableName, List<Long> retList, String refModuleName) {
		if (myEntity != null) {
			SqlTable footerTable = myEntity.getData(sqlTableName);
			if (footerTable != null && footerTable.size() > 0) {
				for (int rec : footerTable) {
					addRelatedPO(footerTable, rec, retList, refModuleName);
				}
			}
		}
	}
	
	/**
	 * Takes sourceId when the line's sourceType equals refModuleName, else poId only when
	 * refModuleName is "po"; 0 and listed ids are skipped. Example: sourceType "pret", sourceId 5
	 * and poId 9 add 9 for "po".
	 */
	private void addRelatedPO(SqlTable footerTable, int rec, List<Long> retList, String refModuleName) {
		long poId = 0;
		if (footerTable.getValueStr(rec, "sourceType").equals(refModuleName)){
			poId = footerTable.getLong(rec, "sourceId");
		} else if ("po".equals(refModuleName)) {
			poId = footerTable.getLong(rec, "poId");
		}
		if (poId != 0 && !retList.contains(poId)) {
			retList.add(poId);
		}
	}

}
