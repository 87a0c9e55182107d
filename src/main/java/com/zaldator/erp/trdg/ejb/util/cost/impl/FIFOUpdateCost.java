/*
 * Prices same-day stock transfers for one product under FIFO when costing is kept per location,
 * and after a balance save asks the database to repair FIFO costs. calcFIFOUc first nets the
 * moving stock-out and stock-in rows of each location. It then covers each location's shortfall
 * from opening stock and then from other stock-in rows, and writes the resulting unit cost onto
 * the moving rows. It edits stockIn, stockOut and Stock_open in place, reducing the quantities it
 * consumed, and appends draws to outAss, retAss and retUesd through FIFOUtil. The load hooks and
 * getCalcUc come from SourceUpdateCost.
 */
package com.zaldator.erp.trdg.ejb.util.cost.impl;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.trdg.ejb.util.cost.CostCalcUtil;
import com.zaldator.erp.trdg.ejb.util.cost.FIFOUtil;
import com.zaldator.erp.trdg.share.meta.costcalc.CalcUcStatus;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FIFOUpdateCost extends SourceUpdateCost {
	/**
	 * Returns true when every location with a net outflow was costed. It returns false when
	 * costing is not per location, when no moving stock-out row matches, or when a shortfall stays
	 * uncovered or waits on another row's cost. The stock-out scan starts at outIndex, while
	 * stock-in and opening rows are scanned from row 1. SqlTable rows are numbered from 1 to size.
	 */
	@Override
	public boolean calcFIFOUc(Long beId, SqlTable inVARLIST, Long proId, Date tranDate, int outIndex, SqlTable stockIn,
			SqlTable stockOut, SqlTable Stock_open, SqlTable outAss, SqlTable retAss, SqlTable retUesd) {
		// Any other costing level returns false before any table is touched.
		boolean isLocLevel = inVARLIST.getBoolean(1, "isLocLevel");
		if (!isLocLevel) {
			return false;
		}

		// collect moving-type stock out lines of the same product and date, grouped by location
		boolean moveExists = false;
		Map<Long, List<Integer>> outList = new HashMap<>();
		Map<Long, Double> qtyList = new HashMap<>();
		// Rows before outIndex are ignored, and the bound is inclusive because rows are numbered
		// from 1.
		for (int rec = outIndex; rec <= stockOut.size(); rec++) {
			if (stockOut.getLong(rec, "proId") != proId.longValue()) {
				continue;
			}
			if (((Date) stockOut.getValue(rec, "tranDate")).compareTo(tranDate) != 0) {
				continue;
			}
			if (stockOut.getDouble(rec, "qty") == 0.0D) {
				continue;
			}
			// A row counts as moving when its type is a moving module, or when both tranType and
			// refTranType are "k". The stock-in scan below applies the same test with sourceType
			// in place of refTranType.
			if ((TradeUtil.isMovingModule(stockOut.getValueStr(rec, "tranType")))
					|| ((stockOut.getValueStr(rec, "tranType").equals("k"))
							&& (stockOut.getValueStr(rec, "refTranType").equals("k")))) {
				moveExists = true;
				long locId = stockOut.getLong(rec, "locId");
				List<Integer> recList = new ArrayList<>();
				if (outList.containsKey(Long.valueOf(locId))) {
					recList = (List) outList.get(Long.valueOf(locId));
				}
				recList.add(Integer.valueOf(rec));
				outList.put(Long.valueOf(locId), recList);

				// qtyList keeps a running net per location, rounded to the entity's quantity
				// decimals on each addition. The stock-in scan below adds to the same totals.
				double qty = stockOut.getDouble(rec, "qty");
				if (qtyList.containsKey(Long.valueOf(locId))) {
					qty = MathLib.round(qty + qtyList.get(Long.valueOf(locId)).doubleValue(),
							TradeUtil.getCalcQtyDecimal(beId));
				}
				qtyList.put(Long.valueOf(locId), Double.valueOf(qty));
			}
		}

		// Returning here leaves outAss, retAss and retUesd as they were when nothing matched.
		if (!moveExists) {
			return false;
		}

		// Runs only once a moving stock-out row exists, and before this call appends any draw to
		// outAss.
		FIFOUtil.clearTempAss(beId, outAss, retAss, retUesd);

		Map<Long, List<Integer>> inList = new HashMap<>();
		for (int rec = 1; rec <= stockIn.size(); rec++) {
			if (stockIn.getLong(rec, "proId") != proId.longValue()) {
				continue;
			}
			if (((Date) stockIn.getValue(rec, "tranDate")).compareTo(tranDate) != 0) {
				continue;
			}
			if (stockIn.getDouble(rec, "qty") == 0.0D) {
				continue;
			}
			if ((TradeUtil.isMovingModule(stockIn.getValueStr(rec, "tranType")))
					|| ((stockIn.getValueStr(rec, "tranType").equals("k"))
							&& (stockIn.getValueStr(rec, "sourceType").equals("k")))) {
				long locId = stockIn.getLong(rec, "locId");
				// Moving stock-in rows count only for locations that also have moving stock-out
				// rows, so a transfer in and out of one location nets out. Example: an out of -10
				// plus an in of 4 leaves -6 to cost.
				if (outList.containsKey(Long.valueOf(locId))) {
					List<Integer> recList = new ArrayList<>();
					if (inList.containsKey(Long.valueOf(locId))) {
						recList = (List) inList.get(Long.valueOf(locId));
					}
					recList.add(Integer.valueOf(rec));
					inList.put(Long.valueOf(locId), recList);
					double qty = stockIn.getDouble(rec, "qty");
					if (qtyList.containsKey(Long.valueOf(locId))) {
						qty = MathLib.round(qty + qtyList.get(Long.valueOf(locId)).doubleValue(),
								TradeUtil.getCalcQtyDecimal(beId));
					}
					qtyList.put(Long.valueOf(locId), Double.valueOf(qty));
				}
			}
		}

		Map<Long, Double> ucList = new HashMap<>();
		List<Long> calcList = new ArrayList<>();
		List<Long> tempList = new ArrayList<>();
		// Only a negative net needs cost drawn from other stock. Locations at zero or above get
		// the blended cost later.
		for (Long locId : outList.keySet()) {
			if (qtyList.get(locId).doubleValue() < 0.0D) {
				calcList.add(locId);
			}
		}
		double calc_qty = 0.0D;
		double calc_amt = 0.0D;

		// repeat until no more locations can be resolved in a pass
		while (calcList.size() != tempList.size()) {
			// tempList snapshots the pending locations so calcList can shrink during the pass. The
			// loop ends after a pass that removes nothing, and it never runs when calcList starts
			// empty.
			tempList = (List) ClassLib.copyObject(calcList);
			for (Long locId : tempList) {
				Map<Integer, Double> openMap = new HashMap<>();
				Map<Integer, Double> inMap = new HashMap<>();
				// out_qty is negative and this_qty grows toward it. The location is covered once
				// out_qty + this_qty reaches 0.
				double out_qty = qtyList.get(locId).doubleValue();
				double my_qty = 0.0D;
				double this_qty = 0.0D;
				double this_amt = 0.0D;
				boolean calcOther = false;
				for (int openIndex = 1; openIndex <= Stock_open.size(); openIndex++) {
					if (Stock_open.getLong(openIndex, "proId") != proId.longValue()) {
						continue;
					}
					// A location id of 0 draws from opening rows of every location.
					if ((locId.longValue() != 0L)
							&& (locId.longValue() != Stock_open.getLong(openIndex, "locId"))) {
						continue;
					}
					if (out_qty + this_qty == 0.0D) {
						break;
					}
					my_qty = Stock_open.getDouble(openIndex, "qty");
					if (my_qty <= 0.0D) {
						continue;
					}
					// Caps the last draw at what is still owed. Example: owed 10 with open rows of
					// 6 and 8 takes 6, then -(-10+6) = 4 from the second row.
					if (out_qty + this_qty + my_qty > 0.0D) {
						my_qty = (out_qty + this_qty) * -1.0D;
					}
					// Draws are only recorded here. Stock_open quantities drop only after the
					// location proves fully covered, so a location that is deferred or short
					// leaves them as they were.
					openMap.put(Integer.valueOf(openIndex), Double.valueOf(my_qty));
					this_qty += my_qty;

					this_amt += FIFOUtil.appendOutAssData(false, beId, "", Long.valueOf(0L), tranDate, proId,
							Double.valueOf(my_qty), Stock_open, openIndex, outAss, retAss, retUesd);
				}

				for (int inIndex = 1; inIndex <= stockIn.size(); inIndex++) {
					if (stockIn.getLong(inIndex, "proId") != proId.longValue()) {
						continue;
					}
					if (!((locId.longValue() == 0L)
							|| (locId.longValue() == stockIn.getLong(inIndex, "locId")))) {
						continue;
					}
					if (out_qty + this_qty == 0.0D) {
						break;
					}
					// The location's own moving stock-in rows are skipped, so a transfer is not
					// costed from itself.
					if (inList.containsKey(locId) && ((List) inList.get(locId)).contains(Integer.valueOf(inIndex))) {
						continue;
					}
					my_qty = stockIn.getDouble(inIndex, "qty");
					if (my_qty <= 0.0D) {
						continue;
					}
					// A stock-in row with no cost yet is costed first. If the returned status says
					// the cost cannot be set, the whole location waits for a later pass. A null
					// status does not block the draw.
					if (!ConvertLib.toBoolean(stockIn.getValue(inIndex, "setUcFlag"))) {
						CalcUcStatus status = CostCalcUtil.getCalcUc(CostCalcUtil.getUpdateProCostList(false),
								CostCalcUtil.stkMth_fifo, inIndex, inVARLIST, stockIn, stockOut);
						if ((status != null) && (!status.isSetUc())) {
							calcOther = true;

							break;
						}
						stockIn.setValue(inIndex, "setUcFlag", Boolean.valueOf(true));
						CostCalcUtil.assignedUcBySource(beId, stockIn, inIndex, stockOut, outIndex);
						my_qty = stockIn.getDouble(inIndex, "qty");
					}
					if (out_qty + this_qty + my_qty > 0.0D) {
						my_qty = (out_qty + this_qty) * -1.0D;
					}
					inMap.put(Integer.valueOf(inIndex), Double.valueOf(my_qty));
					this_qty += my_qty;

					this_amt += FIFOUtil.appendOutAssData(false, beId, "", Long.valueOf(0L), tranDate, proId,
							Double.valueOf(my_qty), stockIn, inIndex, outAss, retAss, retUesd);
				}
				if (calcOther) {
					continue;
				}

				double calc_uc = 0.0D;
				// An uncovered shortfall keeps the location in calcList with none of its draws
				// applied. If no later pass covers it, the method returns false.
				if (out_qty + this_qty < 0.0D) {
					continue;
				}
				calc_amt += this_amt;
				calc_qty += this_qty;
				// Example: 10 units drawn for a total amount of 50 give a unit cost of 5. A
				// non-positive quantity or a negative amount gives 0.
				if ((this_qty <= 0.0D) || (this_amt < 0.0D)) {
					calc_uc = 0.0D;
				} else {
					calc_uc = MathLib.round(this_amt / this_qty, TradeUtil.getCalcUcDecimal(beId));
				}
				ucList.put(locId, Double.valueOf(calc_uc));

				// Subtracting only now means rows consumed for this location cannot be drawn again
				// by later locations.
				for (Integer i : openMap.keySet()) {
					Stock_open.setValue(i.intValue(), "qty",
							Double.valueOf(Stock_open.getDouble(i.intValue(), "qty")
									- openMap.get(i).doubleValue()));
				}
				for (Integer j : inMap.keySet()) {
					stockIn.setValue(j.intValue(), "qty", Double.valueOf(
							stockIn.getDouble(j.intValue(), "qty") - inMap.get(j).doubleValue()
					));
				}

				calcList.remove(locId);
			}
		}

		// Any location still pending, whether blocked or short, means no cost is written to the
		// moving rows.
		if (calcList.size() > 0) {
			return false;
		}

		// Blended cost over every resolved location, used for locations that needed no drawing. If
		// calc_qty is 0 the blended cost is 0.
		double calc_uc = (calc_qty == 0.0D) ? 0.0D
				: MathLib.round(calc_amt / calc_qty, TradeUtil.getCalcUcDecimal(beId));
		// Each moving stock-out row gets its location's cost, or the blended one, as domUc. uc is
		// domUc divided by the row's rate, so domUc 12 at rate 4 gives uc 3.
		for (Long locId : outList.keySet()) {
			List<Integer> recList = (List) outList.get(locId);
			double tempUc = calc_uc;
			if (ucList.containsKey(locId)) {
				tempUc = ucList.get(locId).doubleValue();
			}
			for (Integer rec : recList) {
				stockOut.setValue(rec.intValue(), "domUc", Double.valueOf(tempUc));
				stockOut.setValue(rec.intValue(), "uc", Double.valueOf(MathLib.round(
						tempUc / stockOut.getDouble(rec.intValue(), "rate"), TradeUtil.getCalcUcDecimal(beId))));
				stockOut.setValue(rec.intValue(), "setUcFlag", Boolean.valueOf(true));
			}
		}

		for (Long locId : inList.keySet()) {
			List<Integer> recList = (List) inList.get(locId);
			double tempQty = qtyList.get(locId).doubleValue();
			double calcQty = tempQty;
			double tempUc = calc_uc;
			if (ucList.containsKey(locId)) {
				tempUc = ucList.get(locId).doubleValue();
			}
			// Walks the location's moving stock-in rows from last to first and gives each the same
			// cost. With a negative net, every row drops to quantity 0. With a positive net, the
			// latest rows keep quantity up to that net: a net of 5 over rows of 4 then 3 keeps 3,
			// cuts the earlier row to 2 and zeroes any older row. A net of exactly 0 leaves
			// quantities unchanged.
			for (int index = recList.size() - 1; index >= 0; index--) {
				int rec = recList.get(index).intValue();
				stockIn.setValue(rec, "domUc", Double.valueOf(tempUc));
				stockIn.setValue(rec, "uc", Double.valueOf(MathLib.round(
						tempUc / stockIn.getDouble(rec, "rate"), TradeUtil.getCalcUcDecimal(beId))));
				stockIn.setValue(rec, "setUcFlag", Boolean.valueOf(true));
				if (tempQty < 0.0D) {
					stockIn.setValue(rec, "qty", Integer.valueOf(0));
				} else if (calcQty > 0.0D) {
					double my_qty = stockIn.getDouble(rec, "qty");
					if (tempQty > my_qty) {
						tempQty -= my_qty;
					} else {
						stockIn.setValue(rec, "qty", Double.valueOf(tempQty));
						tempQty = 0.0D;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Joins the proId of each codeList row into a comma list such as 12,15. It then calls
	 * fixProFIFOUc with the entity, the period dates and that list, which is empty when codeList
	 * is null or empty. Errors are logged and not rethrown.
	 */
	@Override
	public void afterSaveBalance(Long beId, SqlTable inVARLIST, SqlTable codeList) {
		String msDate = inVARLIST.getValueStr(1, "msDate");
		String meDate = inVARLIST.getValueStr(1, "meDate");
		String proIds = "";
		if ((codeList != null) && (codeList.size() > 0)) {
			int rec;
			// The iterator yields row numbers. The body adds the comma before the update step
			// appends the next id, so the list has no leading or trailing comma.
			for (Iterator iterator = codeList.iterator(); iterator.hasNext(); proIds = proIds + codeList.getLong(rec, "proId")) {
				rec = ((Integer) iterator.next()).intValue();

				if (!StringLib.isEmpty(proIds)) {
					proIds = proIds + ",";
				}
			}
		}
		try {
			String sqlStr = "call fixProFIFOUc(" + beId + ", '" + escapeSqlString(msDate) + "', '"
					+ escapeSqlString(meDate) + "','" + escapeSqlString(proIds) + "');";
			CawDs.runUpdate(sqlStr);
		} catch (Exception e) {
			CawLog.error(e);
		}
	}

	/**
	 * Doubles backslashes and single quotes so the value stays inside its single-quoted literal. A
	 * null input returns null.
	 */
	private static String escapeSqlString(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}
}
