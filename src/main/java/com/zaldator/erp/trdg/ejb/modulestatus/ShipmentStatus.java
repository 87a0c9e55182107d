/*
 * Decides whether every line of a header has been delivered in full by comparing ordered quantity
 * with net delivered quantity in a common unit. deliveredCompleted builds two SQL statements in
 * one string, runs them together and matches their rows by header, product and lot.
 * getAddCompletedSql returns an empty string here, so the second statement gets extra union rows
 * only where a subclass overrides it.
 */
package com.zaldator.erp.trdg.ejb.modulestatus;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShipmentStatus extends ModuleStatus{

	public String getAddCompletedSql(long beId, String tranType, long tranId, String chkTableName, String refTableName) {return "";}
	
	public boolean deliveredCompleted(long beId, String tranType, long tranId, String chkTableName, String refTableName, String retTableName) {
		//======================= Init Variable ===============
		boolean retStatus = false;
		StringBuilder sb = new StringBuilder();
		//======================= Begin Process ===============
		sb.append("select a.hId, a.proId, a.lot, round(a.qty * p1.ratioN / p1.ratioD, t.qtyDeci) as qty");
		// The first statement reads each chkTableName line of tranId, converted with its price
		// ratio and rounded to qtyDeci, so 3 units at ratio 6/1 give 18.
		sb.append(" from " + chkTableName + " a");
		sb.append(" , price p1,  tradingfile t");
		sb.append(" where a.hId = " + tranId);
		sb.append(" and a.proId = p1.hId");
		sb.append(" and a.unitId = p1.id");
		sb.append(" and t.beId = "+ beId);
		sb.append(";");
		// The second statement sums, per hId, proId and lot, the refTableName lines that name this
		// header as source with a sourceType equal to tranType. It also adds any hook rows and,
		// when retTableName is given, subtracts redelivered return quantities.
		sb.append("select z.hId, z.proId, z.lot, sum(z.qty) as qty");
		sb.append(" from (");
		sb.append(" select a.hId, a.proId, a.lot, round(b.qty * p2.ratioN / p2.ratioD, t.qtyDeci) as qty");
		sb.append(" from " + chkTableName + " a");
		sb.append(" , " + refTableName + " b");
		sb.append(" , price p1, price p2, tradingfile t ");
		sb.append(" where a.hId = " + tranId);
		sb.append(" and a.hId = b.sourceId");
		sb.append(" and a.proId = b.proId");
		sb.append(" and a.lot = b.sourceLot");
		sb.append(" and b.sourceType = '" + tranType + "'");
		sb.append(" and a.proId = p1.hId");
		sb.append(" and a.unitId = p1.id");
		sb.append(" and b.proId = p2.hId");
		sb.append(" and b.unitId = p2.id");
		sb.append(" and t.beId = " + beId);
		String addSql = getAddCompletedSql(beId, tranType, tranId, chkTableName, refTableName);
		if (!StringLib.isEmpty(addSql)) {
		    sb.append(" union all ");
		    sb.append(addSql);
		}
		if (!StringLib.isEmpty(retTableName)) {
		    sb.append(" union all ");
		    sb.append(" select a.hId, a.proId, a.lot, round(-b.qty * p2.ratioN / p2.ratioD, t.qtyDeci) as qty");
		    sb.append(" from " + chkTableName + " a");
		    sb.append(" , " + retTableName + " b");
		    sb.append(" , price p1, price p2, tradingfile t ");
		    sb.append(" where a.hId = " + tranId);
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
		}
		sb.append(" ) z");
		sb.append(" group by z.hId, z.proId, z.lot");
		List<SqlTable> tableList = CawDs.getSqlResults(sb.toString());
		// Two result tables are needed; a null result or any other count leaves the status false.
		if ((tableList != null) && (tableList.size() == 2)) {
			SqlTable sot = tableList.get(0);
			SqlTable shiped = tableList.get(1);
			// Unequal row counts leave the status false, for example three ordered lines of which
			// only two have delivered rows.
			if (sot.size() == shiped.size()) {
				retStatus = true;
				Map<String, Double> soMap = new HashMap<String, Double>();
				for (int rec : sot) {
					// Keys join hId, proId and lot with '^v^'; for a duplicate key, the last
					// quantity wins.
					String key = sot.getValueStr(rec, "hId") + "^v^" + sot.getValueStr(rec, "proId") + "^v^" + sot.getValueStr(rec, "lot");
					soMap.put(key, sot.getDouble(rec, "qty"));
				}
				for (int rec : shiped) {
					String key = shiped.getValueStr(rec, "hId") + "^v^" + shiped.getValueStr(rec, "proId") + "^v^" + shiped.getValueStr(rec, "lot");
					if (soMap.containsKey(key)) {
						double soQty = soMap.get(key);
						double shipQty = shiped.getDouble(rec, "qty");
						// A line fails only when ordered minus delivered, rounded to TradeUtil's
						// decimal count for beId, is positive. 10 against 10 or 12 passes, while
						// 10 against 7 leaves 3 and returns false at once. Delivered keys missing
						// from the map are ignored.
						if (MathLib.round((soQty - shipQty), TradeUtil.getQtyDecimal(beId)) > 0) {
							retStatus = false;
							return retStatus;
						}
					}
				}
			}
		}
		return retStatus;
	}

}
