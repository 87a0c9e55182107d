/*
 * Checks a consignment document's detail rows against quantities already ordered, consigned,
 * shipped and returned, and reports the rows for which the rule formula is true. overDelivery
 * copies the footer table named by the rule item. It then calls a stored procedure chosen by that
 * table name to load quantity, unit-ratio and unit tables, and indexes each of them. loadChkTable
 * converts every row's qty to the ratio-adjusted unit and merges rows that share a key. Each
 * merged row then fills the rule parameters and runs the formula; on a hit, it adds a row with
 * derived totals to the result table. The key set, the procedure and the browse columns depend on
 * whether the checked table is the origin table.
 */
package com.zaldator.erp.consign.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so each call works only on its arguments and the tables it loads.
 */
public class CdnOverDeliveryChecker {

	/**
	 * Returns null when there are no rows, when the procedure returns no totals, or when an origin
	 * check runs on a record whose id is 0. Otherwise the result's status is true only when no row
	 * met the formula.
	 */
	public BsRuleChkResult overDelivery(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList,
			SqlEntity entity, double tolerance) {
		BsRuleChkResult chkResult = new BsRuleChkResult();
		SqlTable footer = entity.getData(item.getChkTable());
		SqlTable chkTable = footer.genEmptyTable();
		// Builds chkTable from footer's rows, and condition returning true takes every row. Later
		// edits go to chkTable, so footer keeps its own row numbering for the parameter lookups in
		// the main loop.
		ITableAppend footerAppend = new TableAppendAuto(chkTable,footer) {
			@Override
			public boolean condition() {
				return true;
			}
		};
		footerAppend.action();
		Long recoredId = entity.getMainData().getLong(1, "id");
		if (chkTable == null || chkTable.size() <=0
				|| (fromOrigin(item) && recoredId == 0L ) ) {
			//no records, or origin table checking on a record not yet saved
			return null;
		}
		Long beId = entity.getMainData().getLong(1, "beId");
		// proList is an XML list of the distinct key combinations, passed to the non-origin
		// procedures so they load only those products.
		String[] keys = getKeys(item);
		String proList = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(chkTable, keys), keys);
		// The list is read by position: 0 holds totals per key, 1 holds unit ratios and 2 holds
		// units, so the procedures must return their results in that order.
		List<SqlTable> resultList = loadOverDelivery(item, beId, recoredId, proList);
		SqlTable myTable = resultList.get(0);
		SqlTable priceTable = resultList.get(1);
		SqlTable unitTable = resultList.get(2);

        //nothing to check against
		if (myTable == null || myTable.size() == 0) {
			return null;
		}

		 // Indexed with the same keys as chkTable, so seeking a chkTable row's key finds its
		 // totals; seek gives a positive row number on a hit.
		 TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
			@Override
			public String getIndexKey() {
				return BsRuleCheckerUtil.getKeyStr(src, srcRow, keys);
			}
		 };
		 myTableIndex.action();

		 // Price rows are keyed by proId and priceId. loadChkTable seeks them with a footer row's
		 // proId and unitId.
		 TableStaticIndexAdapter priceTableIndex = new TableStaticIndexAdapter(priceTable) {
			@Override
			public String getIndexKey() {
				return BsRuleCheckerUtil.getKeyStr(src, srcRow, new String[] { "proId", "priceId" });
			}
		 };
		 priceTableIndex.action();

		 TableStaticIndexAdapter unitTableIndex = new TableStaticIndexAdapter(unitTable) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "id");
			}
		 };
		 unitTableIndex.action();

		// Holds retValue and one column per parameter, plus the display columns added below.
		SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
		showTable.addField(new SqlTableField("itemNo", String.class));
		showTable.addField(new SqlTableField("sourceCode", String.class));
		showTable.addField(new SqlTableField("proCode", String.class));
		showTable.addField(new SqlTableField("bDesc", String.class));
		showTable.addField(new SqlTableField("lot", String.class));
		showTable.addField(new SqlTableField("qty", Number.class));
		showTable.addField(new SqlTableField("ttlOrderQty", Number.class));
		showTable.addField(new SqlTableField("ttlCsrQty", Number.class));
		showTable.addField(new SqlTableField("ttlShipQty", Number.class));
		showTable.addField(new SqlTableField("ttlRetQty", Number.class));
		showTable.addField(new SqlTableField("ttlOutQty", Number.class));
		showTable.addField(new SqlTableField("basicUnitCode", String.class));

		// Null means no condition filter, so every merged row is checked.
		TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);
		// From here on, chkTable holds merged rows, and their numbers no longer match footer's
		// rows.
		chkTable = loadChkTable(entity.getModuleType(), chkTable, priceTable, priceTableIndex, item, beId);

		for (int rec = 1; rec <= chkTable.size(); rec ++) {
			// Check condition
			if ((condChkIndex != null) && condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <=0) {
				continue;
			}

			// Remove record if completed or origin code is blank (exclude from consigncdn)
			if(isContinue(item, chkTable, rec)) {
				continue;
			}

            // A value of zero or less means no totals exist for this key; the myTable parameters
            // then take 0.
            int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));



			//Ready to calculate
			for (BsRuleParam param : paramList) {
				// Parameters without an EJB class or method are set locally. tolerance takes the
				// argument, curQty takes the merged and converted qty, and any other name takes
				// the myTable column of the same name if that column exists.
				if (StringLib.isEmpty(param.getEjbClass()) || StringLib.isEmpty(param.getEjbMethod())) {
					if (param.getName().equals("tolerance")) {
						param.setValue(tolerance);
					} else if(param.getName().equals("curQty")) {
						double value = chkTable.getDouble(rec, "qty");
						param.setValue(value);
					} else if (myTable.isFieldExist(param.getName())) {
						double value = 0.0;
						if (myIndex > 0) {
							value = myTable.getDouble(myIndex, param.getName());
						}
						param.setValue(value);
					}
					continue;
				}
				// Gets the footer table name and the first footer row of the merged row's key, as
				// loadChkTable merged and renumbered the rows.
				BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), MacSqlTableLib.seek(footer, keys, chkTable, rec), tolerance);
			}

			Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
			// A false result means the row is within limits and produces no output.
			if (!ConvertLib.toBoolean(result)) {
				continue;
			}

			Object retValue = null;
			// When both formulas have the same text, the first result is reused instead of
			// evaluating it again.
			if (item.getFormula().equals(item.getRetFormula())) {
				retValue = result;
			} else {
				retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
			}


			int rowIndex = showTable.addRow();
			showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(), retValue));
			for (BsRuleParam param : paramList) {
				// Parameter values are copied by name, so the totals below can read them from the
				// show table.
				showTable.setValue(rowIndex, param.getName(), BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));
			}

			showTable.setValue(rowIndex, "itemNo", chkTable.getValueStr(rec, "itemNo"));
			showTable.setValue(rowIndex, "bDesc", chkTable.getValueStr(rec, "bDesc"));
			showTable.setValue(rowIndex, "qty", chkTable.getDouble(rec,"qty"));
			if (myIndex > 0) {
				if (!fromOrigin(item)) {
					showTable.setValue(rowIndex, "sourceCode", myTable.getValueStr(myIndex, "sourceCode"));
				}
				showTable.setValue(rowIndex, "proCode", myTable.getValueStr(myIndex, "proCode"));
			}
			// Origin rows key on their own lot, other rows on sourceLot, so the column shown
			// matches the key used.
			if (!fromOrigin(item)) {
				showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "sourceLot"));
			} else {
				showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "lot"));
			}


			int unitIndex = unitTableIndex.seek(myTable.getValueStr(myIndex, "unitId"));
			if (unitIndex > 0) {
				showTable.setValue(rowIndex, "basicUnitCode", unitTable.getValueStr(unitIndex, "code"));
			}
			// Each total sums the approved and not-approved parameter columns that exist. A column
			// that is not a parameter adds 0.
			double csrQty = 0.0;
			String prefix = "consignCsr";
			if (showTable.isFieldExist(prefix+"QtyApv")) {
				csrQty += showTable.getDouble(rowIndex, prefix+"QtyApv");
			}
			if (showTable.isFieldExist(prefix+"QtyNApv")) {
				csrQty += showTable.getDouble(rowIndex, prefix+"QtyNApv");
			}
			showTable.setValue(rowIndex, "ttlCsrQty", csrQty);

			double shipQty = 0.0;
			prefix = "dn";
			if (showTable.isFieldExist(prefix+"QtyApv")) {
				shipQty += showTable.getDouble(rowIndex, prefix+"QtyApv");
			}
			if (showTable.isFieldExist(prefix+"QtyNApv")) {
				shipQty += showTable.getDouble(rowIndex, prefix+"QtyNApv");
			}
			showTable.setValue(rowIndex, "ttlShipQty", shipQty);

			double retQty = 0.0;
			prefix = "sret";
			if (showTable.isFieldExist(prefix+"QtyApv")) {
				retQty += showTable.getDouble(rowIndex, prefix+"QtyApv");
			}
			if (showTable.isFieldExist(prefix+"QtyNApv")) {
				retQty += showTable.getDouble(rowIndex, prefix+"QtyNApv");
			}
			showTable.setValue(rowIndex, "ttlRetQty", retQty);

			double orderQty = 0.0;
			prefix = "consignCdn";
			if (showTable.isFieldExist(prefix+"Qty")) {
				orderQty = showTable.getDouble(rowIndex, prefix+"Qty");
			}
			showTable.setValue(rowIndex, "ttlOrderQty", orderQty);

			// Example: order 100, consigned 20, shipped 50 and returned 5 give 35. Order 100,
			// consigned 60 and shipped 50 give -10, which is shown as 0.
			double outQty = orderQty - csrQty - shipQty + retQty;
			showTable.setValue(rowIndex, "ttlOutQty", (outQty > 0.0) ? outQty : 0.0);
		}

		chkResult.setBeId(beId);
		chkResult.setStatus(showTable.size() == 0);
		chkResult.setShowTable(showTable);
		chkResult.setBrowseItems(getBrowseItems(entity.getModuleType(), item, beId));
		chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));
		return chkResult;
	}

	/**
	 * Origin rows are grouped by product and lot; other rows by their source line, lot and
	 * product.
	 */
	private String[] getKeys(BsRuleItem item) {
		if (fromOrigin(item)) {
			return new String[] { "proId", "lot" };
		} else {
			return new String[] { "sourceId", "sourceType", "sourceLot", "proId" };
		}
	}

	private List<SqlTable> loadOverDelivery(BsRuleItem item, Long beId, Long recoredId, String proList) {
		// escape quotes so the list stays inside its SQL string literal
		String safeProList = proList == null ? null : proList.replace("'", "''");
		String sql = "";
		// The origin procedure takes no product list; the others filter by proList. A table name
		// that matches none of these leaves sql empty.
		if (fromCdn(item)) {
			sql = "CALL l_consigncdn_delivery (" + beId + ", " + recoredId + ")";
		} else if (fromCsr(item)){
			sql  = "CALL l_dnconsigncdn_csr (" + beId + ", " + recoredId + ", '" + safeProList + "')";
		} else if (fromDn(item)) {
			sql  = "CALL l_dnconsigncdn_delivery (" + beId + ", " + recoredId + ", '" + safeProList + "')";
		} else if (fromSret(item)) {
			sql  = "CALL l_dnconsigncdn_sr (" + beId + ", " + recoredId + ", '" + safeProList + "')";
		}
		return CawDs.getSqlResults(sql);
	}

	/**
	 * Converts qty with the matched unit ratio, rounded to the module's qty decimals, and writes
	 * it back into chkTable. It then merges rows with equal keys into a new table. Conversion must
	 * come first so that summed quantities share one unit. Example: row 1 has 2 at ratio 12/1,
	 * giving 24, and row 3 has 6 with no ratio match; with the same key they merge into itemNo
	 * "1,3" and qty 30.
	 */
	private SqlTable loadChkTable(String moduleName, SqlTable chkTable, SqlTable priceTable,
			TableStaticIndexAdapter priceTableIndex, BsRuleItem item, long beId) {
		SqlTable myTable = chkTable.genEmptyTable();
		for (int rec = 1; rec <= chkTable.size(); rec ++) {
			//Convert qty by unit ratio
			int priceIndex = priceTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, new String[] { "proId", "unitId"}));
			if (priceIndex > 0) {
				// The cast to double keeps a ratio such as 1/3 from truncating to 0 in integer
				// division.
				double qty = MathLib.round(chkTable.getDouble(rec, "qty")*
						((double) priceTable.getInteger(priceIndex, "ratioN")/priceTable.getInteger(priceIndex, "ratioD")),
						TradeUtil.getQtyDecimal(beId, moduleName));
				chkTable.setDouble(rec, "qty", qty);
			}

			//Accumulate table by keys
			int myIndex = -1;
			// Linear scan of the merged rows, so the cost grows with the square of the row count.
			for (int i = 1; i <= myTable.size(); i ++) {
				if (BsRuleCheckerUtil.getKeyStr(myTable, i, getKeys(item)).equals(BsRuleCheckerUtil.getKeyStr(chkTable,rec, getKeys(item)))) {
					myIndex = i;
					break;
				}
			}
			// The first row with a key is copied whole; later rows add only their itemNo and qty,
			// so other columns keep the first row's values.
			if (myIndex == -1) {
				myIndex = myTable.addRow();
				SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
			} else {
				myTable.setValue(myIndex, "itemNo",
						myTable.getValueStr(myIndex,"itemNo") + "," + chkTable.getValueStr(rec,"itemNo"));
				myTable.setValue(myIndex, "qty",
						myTable.getDouble(myIndex,"qty") + chkTable.getDouble(rec, "qty"));
			}
		}
		return myTable;
	}

	/**
	 * Skips rows that have a completed column set to true. Outside the origin table it also skips
	 * rows whose sourceId is 0, since they have no source to total against.
	 */
	private boolean isContinue(BsRuleItem item, SqlTable chkTable, int rec) {
		boolean isContinue = false;
		if (chkTable.isFieldExist("completed") && chkTable.getBoolean(rec, "completed")) {
			isContinue = true;
		}
		if (chkTable.getLong(rec,"sourceId")== 0L && !fromOrigin(item)) {
			isContinue = true;
		}
		return isContinue;
	}

	private boolean fromCdn(BsRuleItem item) {
		return "consigncdnt".equals(item.getChkTable());
	}

	private boolean fromCsr(BsRuleItem item) {
		return "consigncsrt".equals(item.getChkTable());
	}

	private boolean fromDn(BsRuleItem item) {
		return "dnt".equals(item.getChkTable());
	}

	private boolean fromSret(BsRuleItem item) {
		return "srett".equals(item.getChkTable());
	}

	/**
	 * Only the consignment cdn table counts as the origin; the other three tables are checked
	 * against their source documents.
	 */
	private boolean fromOrigin(BsRuleItem item) {
		return fromCdn(item);
	}

	/**
	 * Column order here is the order the browse shows. Origin checks omit sourceCode, ttlOrderQty
	 * and ttlOutQty, since those rows have no source line.
	 */
	private List<BrowseItem> getBrowseItems(String moduleName, BsRuleItem item, long beId) {
		// Every numeric column uses the module's qty decimal count, the same one used to round
		// converted qty.
		int d = TradeUtil.getQtyDecimal(beId, moduleName);
		List<BrowseItem> bsItems = new ArrayList<BrowseItem>();
		bsItems.add(new BrowseItem(
				"itemNo", "cawText", "item", "char30"));
		if (!fromOrigin(item)) {
			bsItems.add(new BrowseItem(
					"sourceCode", "cawText", "ce01_core.tranCode", "char30"));
		}
		bsItems.add(new BrowseItem(
				"proCode", "cawText", "ce01_core.proCode", "char30"));
		bsItems.add(new BrowseItem(
				"lot", "cawText", "ce01_trdg.lot", "char30"));
		bsItems.add(new BrowseItem(
				"bDesc", "cawText", "ce01_core.bDesc", "char80"));
		if (!fromOrigin(item)) {
			bsItems.add(new BrowseItem(
					"ttlOrderQty", "cawNum", "ce01_trdg.orderQty", "n_number11_4", 120, false, d));
		}
		bsItems.add(new BrowseItem(
				"ttlCsrQty", "cawNum", "ce01_consign.consignCsrQty", "n_number11_4", 120, false, d));
		bsItems.add(new BrowseItem(
				"ttlShipQty", "cawNum", "ce01_trdg.shipQty", "n_number11_4", 120, false, d));
		bsItems.add(new BrowseItem(
				"ttlRetQty", "cawNum", "ce01_trdg.retQty", "n_number11_4", 120, false, d));
		if (!fromOrigin(item)) {
			bsItems.add(new BrowseItem(
					"ttlOutQty", "cawNum", "ce01_core.outQty1", "n_number11_4", 120, false, d));
		}
		bsItems.add(new BrowseItem(
				"qty", "cawNum", "ce01_trdg.curQty", "n_number11_4", 120, false, d));
		bsItems.add(new BrowseItem(
				"basicUnitCode", "cawText", "ce01_core.basicUnit", "char80"));
		return bsItems;
	}

}
