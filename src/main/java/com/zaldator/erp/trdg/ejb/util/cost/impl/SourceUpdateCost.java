/*
 * Fills in the source fields (sourceType, sourceId, sourceLot) of loaded stock-in and stock-out
 * rows, then uses them to pick how each row's unit cost is found. afterLoadData first blanks
 * sources that are not inventory modules and makes moving stock-in rows their own source. It then
 * groups rows of type k, siso and pi by a tranType^v^tranId^v^proId^v^itemNo key, with one check
 * table per type and one row map per direction. resetSourceField sends each check table to a
 * stored procedure and copies the returned source onto every row under a matching key. getCalcUc
 * reads those fields, so what afterLoadData leaves there decides which branch each row takes.
 */
package com.zaldator.erp.trdg.ejb.util.cost.impl;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.ejb.util.cost.CostCalcUtil;
import com.zaldator.erp.trdg.share.meta.costcalc.CalcUcStatus;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceUpdateCost extends TradeUpdateCost {
	/**
	 * inCodeList and inStock_open are not read here. chkInMap and chkOutMap are shared by all
	 * three types, and the tranType at the front of each key keeps their groups apart.
	 */
	@Override
	public void afterLoadData(Long beId, SqlTable inVARLIST, SqlTable inCodeList, SqlTable inStockIn, SqlTable inStockOut, SqlTable inStock_open) {
		Map<String, List<Integer>> chkInMap = new HashMap<>();
		Map<String, List<Integer>> chkOutMap = new HashMap<>();
		SqlTable chkTable = new SqlTable();
		chkTable.addField(new SqlTableField("tranType", String.class));
		chkTable.addField(new SqlTableField("tranId", Long.class));
		chkTable.addField(new SqlTableField("proId", Long.class));
		chkTable.addField(new SqlTableField("itemNo", String.class));
		// Both tables are created from chkTable while it is still empty, giving all three check
		// tables one layout for the XML builder.
		SqlTable sisoTable = chkTable.genEmptyTable();
		SqlTable piTable = chkTable.genEmptyTable();
		for (int rec = 1; rec <= inStockIn.size(); rec++) {
			String tranType = inStockIn.getValueStr(rec, "tranType");
			String sourceType = inStockIn.getValueStr(rec, "sourceType");
			// A cleared source makes getCalcUc return null for the row, unless a later step gives
			// it a new source.
			if ((!StringLib.isEmpty(sourceType)) && (!TradeUtil.checkInventoryModule(beId, sourceType))) {
				inStockIn.setValue(rec, "sourceType", "");
				inStockIn.setValue(rec, "sourceId", Integer.valueOf(0));
				inStockIn.setValue(rec, "sourceLot", "");
			}
			// A moving stock-in row becomes its own source, which sends it into getCalcUc's
			// same-transaction branch. A procedure result for its key can still overwrite this
			// below.
			if (TradeUtil.isMovingModule(tranType)) {
				inStockIn.setValue(rec, "sourceType", inStockIn.getValue(rec, "tranType"));
				inStockIn.setValue(rec, "sourceId", inStockIn.getValue(rec, "tranId"));
				inStockIn.setValue(rec, "sourceLot", inStockIn.getValue(rec, "lot"));
			}
			// The key uses only tranType, tranId, proId and itemNo, the same four values each
			// procedure returns. This lets results be matched back to these rows.
			String key = inStockIn.getValue(rec, "tranType") + "^v^"
					+ inStockIn.getValue(rec, "tranId") + "^v^"
					+ inStockIn.getValue(rec, "proId") + "^v^"
					+ inStockIn.getValue(rec, "itemNo");
			// Only k, siso and pi rows are looked up. Rows of other types keep whatever source the
			// steps above left.
			if ("k".equals(tranType)) {
				appendCheckTable(key, inStockIn, rec, chkTable, chkInMap);
			} else if ("siso".equals(tranType)) {
				appendCheckTable(key, inStockIn, rec, sisoTable, chkInMap);
			} else if ("pi".equals(tranType)) {
				appendCheckTable(key, inStockIn, rec, piTable, chkInMap);
			}
		}
		// Stock-out rows get the same clearing and grouping, but they never become their own
		// source.
		for (int rec = 1; rec <= inStockOut.size(); rec++) {
			String tranType = inStockOut.getValueStr(rec, "tranType");
			String sourceType = inStockOut.getValueStr(rec, "sourceType");
			if ((!StringLib.isEmpty(sourceType)) && (!TradeUtil.checkInventoryModule(beId, sourceType))) {
				inStockOut.setValue(rec, "sourceType", "");
				inStockOut.setValue(rec, "sourceId", Integer.valueOf(0));
				inStockOut.setValue(rec, "sourceLot", "");
			}
			String key = inStockOut.getValue(rec, "tranType") + "^v^"
					+ inStockOut.getValue(rec, "tranId") + "^v^"
					+ inStockOut.getValue(rec, "proId") + "^v^"
					+ inStockOut.getValue(rec, "itemNo");
			if ("k".equals(tranType)) {
				appendCheckTable(key, inStockOut, rec, chkTable, chkOutMap);
			} else if ("siso".equals(tranType)) {
				appendCheckTable(key, inStockOut, rec, sisoTable, chkOutMap);
			} else if ("pi".equals(tranType)) {
				appendCheckTable(key, inStockOut, rec, piTable, chkOutMap);
			}
		}
		String msDate = inVARLIST.getValueStr(1, "msDate");
		String meDate = inVARLIST.getValueStr(1, "meDate");
		// Each procedure is called only when its check table has rows.
		if (chkTable.size() > 0) {
			resetSourceField(beId, msDate, meDate, "getTradeCostSourceInfo", inStockIn, inStockOut, chkTable, chkInMap,
					chkOutMap);
		}
		if (sisoTable.size() > 0) {
			resetSourceField(beId, msDate, meDate, "getTradeSourceSISOInfo", inStockIn, inStockOut, sisoTable, chkInMap,
					chkOutMap);
		}
		if (piTable.size() > 0) {
			resetSourceField(beId, msDate, meDate, "getTradeSourcePIInfo", inStockIn, inStockOut, piTable, chkInMap,
					chkOutMap);
		}
	}

	/**
	 * Adds a check row only the first time a key appears in the given map, and records acRec under
	 * the key either way. Two stock-in rows with one key therefore give one check row and a
	 * two-entry list. The in and out maps are separate, so a key seen on both sides is added once
	 * from each.
	 */
	private void appendCheckTable(String key, SqlTable inStock, int acRec, SqlTable inCheckTable,
			Map<String, List<Integer>> inStockMap) {
		// The fresh list is kept only for a first-seen key. Otherwise the existing list is
		// extended in place.
		List<Integer> recList = ListLib.newList();
		if (!inStockMap.containsKey(key)) {
			int i = inCheckTable.addRow();
			inCheckTable.setValue(i, "tranType", inStock.getValue(acRec, "tranType"));
			inCheckTable.setValue(i, "tranId", inStock.getValue(acRec, "tranId"));
			inCheckTable.setValue(i, "proId", inStock.getValue(acRec, "proId"));
			inCheckTable.setValue(i, "itemNo", inStock.getValue(acRec, "itemNo"));
		} else {
			recList = inStockMap.get(key);
		}
		recList.add(Integer.valueOf(acRec));
		inStockMap.put(key, recList);
	}

	/**
	 * Doubles backslashes and single quotes so the value stays inside its single-quoted literal. A
	 * null input returns null.
	 */
	private static String escapeSqlString(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Calls storeName with the entity, the period, and the check table as XML of its four key
	 * columns. Each result row must carry those columns plus sourceType, sourceId and sourceLot. A
	 * null or empty result leaves every row as it was.
	 */
	private void resetSourceField(long beId, String msDate, String meDate, String storeName, SqlTable inStockIn,
			SqlTable inStockOut, SqlTable inCheckTable, Map<String, List<Integer>> inStockInMap,
			Map<String, List<Integer>> inStockOutMap) {
		StringBuilder sb = new StringBuilder();
		sb.append(" call " + storeName + "(");
		sb.append(beId + ",");
		sb.append("'" + escapeSqlString(msDate) + "',");
		sb.append("'" + escapeSqlString(meDate) + "',");
		sb.append("'" + escapeSqlString(MacXMLUtil.buildXmlString(inCheckTable,
				new String[]{"tranType", "tranId", "proId", "itemNo" })) + "'");
		sb.append(");");
		SqlTable sourceTable = CawDs.getSqlResult(sb.toString());
		if ((sourceTable == null) || (sourceTable.size() <= 0)) {
			return;
		}
		Map<String, Integer> sourceMap = new HashMap<>();
		for (int rec = 1; rec <= sourceTable.size(); rec++) {
			String sourcekey = sourceTable.getValue(rec, "tranType") + "^v^"
					+ sourceTable.getValue(rec, "tranId") + "^v^"
					+ sourceTable.getValue(rec, "proId") + "^v^"
					+ sourceTable.getValue(rec, "itemNo");
			// When several result rows share one key, the first one wins.
			if (!sourceMap.containsKey(sourcekey)) {
				sourceMap.put(sourcekey, Integer.valueOf(rec));
			}
		}

		for (String key : sourceMap.keySet()) {
			int index = sourceMap.get(key).intValue();
			// The same source goes onto all stock-in and stock-out rows under the key. Rows whose
			// key is not returned keep their current source.
			if (inStockInMap.containsKey(key)) {
				List<Integer> recList = inStockInMap.get(key);
				for (Integer integer : recList) {
					int rec = integer.intValue();
					inStockIn.setValue(rec, "sourceType",
							sourceTable.getValue(index, "sourceType"));
					inStockIn.setValue(rec, "sourceId",
							sourceTable.getValue(index, "sourceId"));
					inStockIn.setValue(rec, "sourceLot",
							sourceTable.getValue(index, "sourceLot"));
				}
			}
			if (inStockOutMap.containsKey(key)) {
				List<Integer> recList = inStockOutMap.get(key);
				for (Integer integer : recList) {
					int rec = integer.intValue();
					inStockOut.setValue(rec, "sourceType",
							sourceTable.getValue(index, "sourceType"));
					inStockOut.setValue(rec, "sourceId",
							sourceTable.getValue(index, "sourceId"));
					inStockOut.setValue(rec, "sourceLot",
							sourceTable.getValue(index, "sourceLot"));
				}
			}
		}
	}

	/**
	 * Returns null when the row has no source (empty type or id 0), or when no branch below
	 * applies. Otherwise matchCheck is true. When the CostCalcUtil call reports a cost, uc and
	 * domUc are read back from the row of the table passed first.
	 */
	@Override
	public CalcUcStatus getCalcUc(String stk_mth, boolean isStockIn, int rowIndex,
			SqlTable tempVarList, SqlTable tempStockIn, SqlTable tempStockOut) {
		CalcUcStatus status = null;

		String tranType = "";
		Long tranId = Long.valueOf(0L);
		Long proId = Long.valueOf(0L);

		String sourceType = "";
		Long sourceId = Long.valueOf(0L);
		String sourceLot = "";

		if (isStockIn) {
			tranType = tempStockIn.getValueStr(rowIndex, "tranType");
			tranId = Long.valueOf(tempStockIn.getLong(rowIndex, "tranId"));
			proId = Long.valueOf(tempStockIn.getLong(rowIndex, "proId"));

			sourceType = tempStockIn.getValueStr(rowIndex, "sourceType");
			sourceId = Long.valueOf(tempStockIn.getLong(rowIndex, "sourceId"));
			sourceLot = tempStockIn.getValueStr(rowIndex, "sourceLot");
		} else {
			tranType = tempStockOut.getValueStr(rowIndex, "tranType");
			tranId = Long.valueOf(tempStockOut.getLong(rowIndex, "tranId"));
			proId = Long.valueOf(tempStockOut.getLong(rowIndex, "proId"));

			sourceType = tempStockOut.getValueStr(rowIndex, "sourceType");
			sourceId = Long.valueOf(tempStockOut.getLong(rowIndex, "sourceId"));
			sourceLot = tempStockOut.getValueStr(rowIndex, "sourceLot");
		}

		if ((StringLib.isEmpty(sourceType)) || (sourceId.longValue() == 0L)) {
			return status;
		}

		// This branch handles rows that are their own source, such as moving stock-in rows.
		// Average methods only mark a match, and only when costing is not per location. FIFO costs
		// stock-in rows only. Every other case returns null.
		if ((tranType.equals(sourceType)) && (tranId.longValue() == sourceId.longValue())) {
			if (MacUtil.isIn(stk_mth, new String[]{CostCalcUtil.stkMth_avg, CostCalcUtil.stkMth_mavg })) {
				if (!tempVarList.getBoolean(1, "isLocLevel")) {
					status = new CalcUcStatus();
					status.setMatchCheck(true);
				}
			} else if ((stk_mth.equals(CostCalcUtil.stkMth_fifo)) && (isStockIn)) {
				status = new CalcUcStatus();
				status.setMatchCheck(true);
				// The last argument is true here, just as it is for FIFO in the branch below.
				status.setSetUc(CostCalcUtil.getCalcUc(sourceType, sourceId, sourceLot, proId, rowIndex,
						tempStockIn, tempStockOut, tempVarList, true));
				if (status.isSetUc()) {
					status.setUc(tempStockIn.getDouble(rowIndex, "uc"));
					status.setDomUc(tempStockIn.getDouble(rowIndex, "domUc"));
				}
			}
		} else if ((!StringLib.isEmpty(sourceType)) && (sourceId.longValue() != 0L)) {
			status = new CalcUcStatus();
			status.setMatchCheck(true);
			// The exact method reads uc and domUc from the table that holds the row; for stock-out
			// rows the tables are passed swapped.
			if (stk_mth.equals(CostCalcUtil.stkMth_exact)) {
				SqlTable rowTable = isStockIn ? tempStockIn : tempStockOut;
				SqlTable otherTable = isStockIn ? tempStockOut : tempStockIn;
				status.setSetUc(CostCalcUtil.getAvageUc(sourceType, sourceId, sourceLot, proId, rowIndex,
						rowTable, otherTable, tempVarList));
				if (status.isSetUc()) {
					status.setUc(rowTable.getDouble(rowIndex, "uc"));
					status.setDomUc(rowTable.getDouble(rowIndex, "domUc"));
				}
			} else if (isStockIn) {
				// For non-exact methods the row's own table goes first, so stock-out rows swap the
				// two tables. The last argument is true only for FIFO.
				status.setSetUc(CostCalcUtil.getCalcUc(sourceType, sourceId, sourceLot, proId, rowIndex,
						tempStockIn, tempStockOut, tempVarList, stk_mth.equals(CostCalcUtil.stkMth_fifo)));
				if (status.isSetUc()) {
					status.setUc(tempStockIn.getDouble(rowIndex, "uc"));
					status.setDomUc(tempStockIn.getDouble(rowIndex, "domUc"));

				}
			} else {
				status.setSetUc(CostCalcUtil.getCalcUc(sourceType, sourceId, sourceLot, proId, rowIndex,
						tempStockOut, tempStockIn, tempVarList, stk_mth.equals(CostCalcUtil.stkMth_fifo)));

				if (status.isSetUc()) {
					status.setUc(tempStockOut.getDouble(rowIndex, "uc"));
					status.setDomUc(tempStockOut.getDouble(rowIndex, "domUc"));

				}
			}
		}

		return status;
	}
}
