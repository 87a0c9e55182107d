/*
 * Tracks the delivery status of "oldso" transactions against two kinds of shipping lines, chosen
 * by statusOption: "dn" uses "dnt" and "siso" uses "art". manualUpdate maps a requested state to
 * an inherited helper. One of these is ShipmentStatus.deliveredCompleted, which calls back into
 * getAddCompletedSql here to count extra delivered quantity. getRelatedTranList turns a changed
 * entity into the header ids to recalculate. It uses the addRelatedSO pair for shipping lines and
 * the addReturinSO pair for "srett" return lines.
 */
package com.zaldator.erp.trdg.ejb.modulestatus;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.core.share.interfaces.ModuleStatusHelper;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

public class SOShipmentStatus extends ShipmentStatus implements ModuleStatusHelper{

	/**
	 * Handles only "oldso" with a matching field and option pair: shipedStatus needs "dn" and
	 * invShipedStatus needs "siso", and anything else returns false. Because of that check, the
	 * ternaries below can only pick "dnt" for "dn" and "art" for "siso".
	 */
	public boolean manualUpdate(long beId, String tranType, long tranId, String fieldName, String statusName, String refModules, String statusOption) {

		//======================= Init Variable ===============

		boolean retStatus = false;
		if ((tranType.equals("oldso") ) 
				&& ((("shipedStatus".equals(fieldName)) && ("dn".equals(statusOption)))
						|| (("invShipedStatus".equals(fieldName)) && "siso".equals(statusOption)))
				&& (MacUtil.isIn(statusName, new String[] {"notYetDelivered","partiallyDelivered","deliveredCompleted"}))) {
			if (statusName.equals("notYetDelivered")) {
				retStatus = notUsed(beId, tranType, tranId, statusOption.equals("dn") ? "dnt" : "art");
			} else if (statusName.equals("partiallyDelivered")) {
				retStatus = partiallyUsed(beId, tranType, tranId, statusOption.equals("dn") ? "dnt" : "art");
			} else if (statusName.equals("deliveredCompleted")) {
				retStatus = deliveredCompleted(beId, tranType, tranId, "sot", statusOption.equals("dn") ? "dnt" : "art", "srett");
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
		// Selects lines that point at tranId through soId and whose sourceType is not the current
		// type.
		sb.append(" and sourceType != '" + tranType + "'");
		sb.append(" and soId = " + tranId);
		return sb.toString();
	}

	@Override
	public String getAddCompletedSql(long beId, String tranType, long tranId, String chkTableName, String refTableName) {
		StringBuilder sb = new StringBuilder();
		// The first select adds refTableName lines tied to this header through soId and soLot
		// rather than sourceId. Quantity is converted by the line's own price ratio and rounded to
		// qtyDeci, so qty 2 at ratio 12/1 gives 24.
		sb.append(" select a.hId, a.proId, a.lot, round(b.qty * p2.ratioN / p2.ratioD, t.qtyDeci) as qty");
		sb.append(" from " + chkTableName + " a");
		sb.append(" , " + refTableName + " b");
		sb.append(" , price p1, price p2, tradingfile t ");
		sb.append(" where a.hId = " + tranId);
		sb.append(" and a.hId = b.soId");
		sb.append(" and a.proId = b.proId");
		sb.append(" and a.lot = b.soLot");
		sb.append(" and b.sourceType != '" + tranType + "'");
		// For "art", rows with sourceType 'dn' or 'siso' are kept out of this select.
		if ("art".equals(refTableName)) {
			sb.append(" and b.sourceType != 'dn'");
			sb.append(" and b.sourceType != 'siso'");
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
		// 'siso' lines are counted here instead, matched through reDeliveryId and reDeliveryLot,
		// with reDelivery = 1 and a reDeliveryType equal to tranType.
		sb.append(" and b.sourceType = 'siso'");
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

	public List<Long> getRelatedTranList(SqlEntity oldEntity, SqlEntity newEntity, String tranType, String refModuleName, String refFieldName, String refStatusName, String statusOption) {
	
		//======================= Init Variable ===============
		List<Long> retList = new ArrayList<Long>();
		//======================= Begin Process ===============
		if (tranType.equals("oldso")) {
			if (oldEntity != null) {
				retList.add(oldEntity.getMainData().getLong(1, "id"));
			}
			if (newEntity != null) {
				retList.add(newEntity.getMainData().getLong(1, "id"));
			}
		} else if ((statusOption.equals("dn")) && (tranType.equals("dn"))){
				// Each pair of calls reads the old entity, then the new one, so headers that a
				// line leaves and headers it joins are both refreshed.
				addRelatedSO(oldEntity, "dnt", retList, refModuleName);
				addRelatedSO(newEntity, "dnt", retList, refModuleName);
		} else if ((statusOption.equals("dn")) && (tranType.equals("sret"))){
			addReturinSO(oldEntity, "srett", retList, refModuleName);
			addReturinSO(newEntity, "srett", retList, refModuleName);
		} else if ((statusOption.equals("siso")) 
				&& (MacUtil.isIn(tranType, new String [] {"siso"}))){
			addRelatedSO(oldEntity, "art", retList, refModuleName);
			addRelatedSO(newEntity, "art", retList, refModuleName);
		}else if ((statusOption.equals("siso")) && (tranType.equals("sret"))){
			addReturinSO(oldEntity, "srett", retList, refModuleName);
			addReturinSO(newEntity, "srett", retList, refModuleName);
		}
		return retList;
	}
	
	/**
	 * A null entity, or an absent or empty table, adds nothing; otherwise each line is checked by
	 * the row overload.
	 */
	private void addReturinSO(SqlEntity myEntity, String sqlTableName, List<Long> retList, String refModuleName) {
		if (myEntity != null) {
			SqlTable footerTable = myEntity.getData(sqlTableName);
			if ((footerTable != null) && (footerTable.size() > 0)) {
				for (int rec : footerTable) {
					addReturinSO(footerTable, rec, retList, refModuleName);
				}
			}
		}
	}

	private void addReturinSO(SqlTable footerTable, int rec, List<Long> retList, String refModuleName) {
		// A return line counts only when reDelivery is set and reDeliveryType equals
		// refModuleName. Its nonzero reDeliveryId is added once.
		if (footerTable.getBoolean(rec, "reDelivery")
				&& (footerTable.getValueStr(rec, "reDeliveryType").equals(refModuleName))){
			long soId = footerTable.getLong(rec, "reDeliveryId");
			if ((soId != 0) && (!retList.contains(soId))) {
				retList.add(soId);
			}
		}
	}

	private void addRelatedSO(SqlEntity myEntity, String sqlTableName, List<Long> retList, String refModuleName) {
		
		if (myEntity != null) {
			SqlTable footerTable = myEntity.getData(sqlTableName);
			if ((footerTable != null) && (footerTable.size() > 0)) {
				for (int rec : footerTable) {
					addRelatedSO(footerTable, rec, retList, refModuleName);
				}
			}
		} 
	}

	private void addRelatedSO(SqlTable footerTable, int rec, List<Long> retList, String refModuleName) {
		long soId = 0;
		// A line whose sourceType is refModuleName yields its sourceId. Otherwise, only when
		// refModuleName is "oldso", its soId is used; for example, an 'art' line from 'sret' with
		// soId 9 gives 9. Zero or repeated ids are skipped.
		if (footerTable.getValueStr(rec, "sourceType").equals(refModuleName)) {
			soId = footerTable.getLong(rec, "sourceId");
		} else if ("oldso".equals(refModuleName)){
			soId = footerTable.getLong(rec, "soId");
		}
		if ((soId != 0) && (!retList.contains(soId))) {
			retList.add(soId);
		} 
	}

}
