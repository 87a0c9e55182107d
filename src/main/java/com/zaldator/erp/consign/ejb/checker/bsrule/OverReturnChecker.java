/*
 * Finds consignment lines whose quantities break an over-return rule and returns them as a result
 * table. overReturn copies the checked footer table, picks key fields by which table is checked,
 * and calls a stored procedure that returns three tables: per-key server quantities, unit ratios
 * and units. Each table is indexed by a key string. The footer lines are then merged per key into
 * basic-unit quantities, and the rule formula is evaluated once for each merged line. Lines where
 * the formula is true become rows of the show table, and the result passes only when that table is
 * empty.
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

public class OverReturnChecker {
	/**
	 * Returns null instead of a result when there is nothing to check: no footer rows, a cdn check
	 * whose main record id is 0, or no server rows for the keys.
	 */
	public BsRuleChkResult overReturn(BsRuleItem item, List<BsRuleParam> paramList,
			List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
		BsRuleChkResult chkResult = new BsRuleChkResult();
		// ***data preparation
		SqlTable footer = entity.getData(item.getChkTable());
		SqlTable chkTable = footer.genEmptyTable();// the table which need to be checked
		/**
		 * 1st scan: check if entity has data
		 */
		ITableAppend footerAppend = new TableAppendAuto(chkTable, footer) {// the data which we need to check maybe only a part
			@Override
			public boolean condition() {// of this table, this class is used to filter those data
				return true;
			}
		};
		footerAppend.action();
		Long recoredId = entity.getMainData().getLong(1, "id");
		if (chkTable == null || chkTable.size() <= 0 || (fromOrigin(item) && recoredId == 0L)) {
			return null;
		}
		Long beId = entity.getMainData().getLong(1, "beId");

		// For cdn the key is proId plus lot; for csr it is sourceId, sourceType, sourceLot and
		// proId, so a csr line is matched to its source document and lot.
		String[] keys = getKeys(item);// different table different keys

		/**
		 * 2nd scan create xml string and load over return data from server table
		 */
		String proList = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(chkTable, keys), keys);
		// The procedure result is read positionally: over-return quantities, then unit ratios,
		// then units, so fewer than three tables would fail here.
		List<SqlTable> resultList = loadOverReturn(item, beId, recoredId, proList);
		SqlTable myTable = resultList.get(0);
		SqlTable priceTable = resultList.get(1);
		SqlTable unitTable = resultList.get(2);
		if (myTable == null || myTable.size() == 0) {
			return null;
		}

		// Server rows are indexed by the same key string as the checked lines, so a merged line
		// can seek its server row directly.
		TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {// index by keys
			@Override
			public String getIndexKey() {
				return BsRuleCheckerUtil.getKeyStr(src, srcRow, keys);
			}
		};
		myTableIndex.action();

		TableStaticIndexAdapter priceTableIndex = new TableStaticIndexAdapter(priceTable) {
			@Override
			public String getIndexKey() {
				return BsRuleCheckerUtil.getKeyStr(src, srcRow, new String[]{"proId", "priceId"});
			}
		};
		priceTableIndex.action();

		// Units are indexed by id; a matched server row's unitId leads to the basic unit code
		// shown in the result.
		TableStaticIndexAdapter unitTableIndex = new TableStaticIndexAdapter(unitTable) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "id");
			}
		};
		unitTableIndex.action();


		/**
		 * 3rd scan: build the result table and append the detail data
		 */
		SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);// the show table format

		// Display columns added on top of the retValue and parameter columns that initShowTable
		// builds.
		showTable.addField(new SqlTableField("itemNo", String.class));
		showTable.addField(new SqlTableField("sourceCode", String.class));
		showTable.addField(new SqlTableField("proCode", String.class));
		showTable.addField(new SqlTableField("bDesc", String.class));
		showTable.addField(new SqlTableField("lot", String.class));
		showTable.addField(new SqlTableField("qty", Number.class));
		showTable.addField(new SqlTableField("ttlShipQty", Number.class));
		showTable.addField(new SqlTableField("ttlRetQty", Number.class));
		showTable.addField(new SqlTableField("basicUnitCode", String.class));

		// A null index means the rule has no condition filter; otherwise lines whose key is not in
		// the index are skipped below.
		TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);// condCheck index

		// merge lines with the same keys, quantities converted to the basic unit
		chkTable = loadChkTable(entity.getModuleType(), chkTable, priceTable, priceTableIndex, item, beId);
		for (int rec = 1; rec <= chkTable.size(); rec++) {
			if (condChkIndex != null) {
				if (condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0) {
					continue;
				}
			}

			// Completed lines and csr lines without a source document are left out of the check.
			if (!isContinue(item, chkTable, rec)) {
				int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));
				// Parameter values are chosen in this order: an EJB lookup, the tolerance
				// argument, the current line qty as curQty, and then a same-named server column. A
				// server column is read as 0 when no server row matched.
				for (BsRuleParam param : paramList) {// to affirm the input, read data from sql
					if (!StringLib.isEmpty(param.getEjbClass()) &&
							!StringLib.isEmpty(param.getEjbMethod())) {
						// The footer row passed in is the one found by the merged row's keys, so
						// the EJB lookup sees a real footer line.
						BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), MacSqlTableLib.seek(footer, keys, chkTable, rec), tolerance);
					} else if (param.getName().equals("tolerance")) {
						param.setValue(tolerance);
					} else if (param.getName().equals("curQty")) {
						double value = chkTable.getDouble(rec, "qty");
						param.setValue(value);
					} else if (myTable.isFieldExist(param.getName())) {
						double value = 0;
						if (myIndex > 0) {
							value = myTable.getDouble(myIndex, param.getName());
						}
						param.setValue(value);
					}
				}

				Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);

				if (ConvertLib.toBoolean(result)) {
					Object retValue = null;
					// When both formulas are the same text, the first result is reused instead of
					// being evaluated again.
					if (item.getFormula().equals(item.getRetFormula())) {
						retValue = result;// save count by this way
					} else {
						retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
					}
					int rowIndex = showTable.addRow();
					showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(),
							retValue));
					for (BsRuleParam param : paramList) {
						showTable.setValue(rowIndex, param.getName(), BsRuleCheckerUtil.getValue(param.getType(),
								param.getValue()));
					}
					showTable.setValue(rowIndex, "itemNo", chkTable.getValueStr(rec, "itemNo"));
					showTable.setValue(rowIndex, "bDesc", chkTable.getValueStr(rec, "bDesc"));
					showTable.setValue(rowIndex, "qty", chkTable.getDouble(rec, "qty"));
					if (myIndex > 0) {
						if (!fromOrigin(item)) {
							showTable.setValue(rowIndex, "sourceCode", myTable.getValueStr(myIndex, "sourceCode"));
						}
						showTable.setValue(rowIndex, "proCode", myTable.getValueStr(myIndex, "proCode"));
					}

					// The lot column follows the key set: csr shows sourceLot and cdn shows lot.
					if (!fromOrigin(item)) {
						showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "sourceLot"));
					} else {
						showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "lot"));
					}

					// myIndex may be 0 or less here when no server row matched; the unit code is
					// set only when a server row matched and the unit seek finds a row.
					int unitIndex = myIndex > 0 ? unitTableIndex.seek(myTable.getValueStr(myIndex, "unitId")) : 0;
					if (unitIndex > 0) {
						showTable.setValue(rowIndex, "basicUnitCode", unitTable.getValueStr(unitIndex, "code"));
					}

					// The returned total adds the approved and unapproved csr quantity parameters
					// when they are show-table columns; for example 3 approved and 2 unapproved
					// give 5.
					double retQty = 0;
					String prefix = "consignCsr";
					if (showTable.isFieldExist(prefix + "QtyApv")) {
						retQty += showTable.getDouble(rowIndex, prefix + "QtyApv");
					}
					if (showTable.isFieldExist(prefix + "QtyNApv")) {
						retQty += showTable.getDouble(rowIndex, prefix + "QtyNApv");
					}
					showTable.setValue(rowIndex, "ttlRetQty", retQty);

					// The shipped total is the consignCdnQty parameter column, or 0 when the rule
					// has no such parameter.
					double orderQty = 0;
					prefix = "consignCdn";
					if (showTable.isFieldExist(prefix + "Qty")) {
						orderQty = showTable.getDouble(rowIndex, prefix + "Qty");
					}
					showTable.setValue(rowIndex, "ttlShipQty", orderQty);

				}
			}
		}

		chkResult.setBeId(beId);
		// Status is true only when no line met the formula.
		chkResult.setStatus(showTable.size() == 0);
		chkResult.setShowTable(showTable);
		chkResult.setBrowseItems(getBrowseItems(entity.getModuleType(), item, beId));
		chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));
		return chkResult;
	}

	private String[] getKeys(BsRuleItem item) {
		if (fromOrigin(item)) {
			return new String[]{"proId", "lot"};
		} else {
			return new String[]{"sourceId", "sourceType", "sourceLot", "proId"};
		}
	}

	/**
	 * The cdn procedure takes only the company and record ids; the csr procedure also gets the
	 * product XML as a quoted string literal.
	 */
	private List<SqlTable> loadOverReturn(BsRuleItem item, Long beId, Long recoredId, String proList) {
		String sql = "";
		if (fromCdn(item)) {
			sql = "CALL l_consigncdn_return (" + beId + ", " + recoredId + ")";
		} else if (fromCsr(item)) {
			// backslashes and quotes are escaped so the xml stays inside the string literal
			String escapedProList = proList == null ? null : proList.replace("\\", "\\\\").replace("'", "''");
			sql = "CALL l_consigncsr_return (" + beId + ", " + recoredId + ", '" + escapedProList + "')";
		}

		return CawDs.getSqlResults(sql);
	}


	/**
	 * Converts each row's qty to the basic unit by ratioN/ratioD, rounded to the module's quantity
	 * decimals and written back into the given table. It then merges rows with equal keys into a
	 * new table, joining itemNo values with commas and summing qty. Example: item 1 with 2 boxes
	 * at ratio 12/1 becomes 24, and item 3 with 6 under the same keys gives one row "1,3" with qty
	 * 30.
	 */
	private SqlTable loadChkTable(String moduleName, SqlTable chkTable, SqlTable priceTable,
								  TableStaticIndexAdapter priceTableIndex, BsRuleItem item, long beId) {
		SqlTable myTable = chkTable.genEmptyTable();
		for (int rec = 1; rec <= chkTable.size(); rec++) {
			// convert Qty
			int priceIndex = priceTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, new String[]{"proId", "unitId"}));
			if (priceIndex > 0) {
				// The cast keeps the ratio fractional; without it a ratio of 1/12 would be
				// integer-divided to 0.
				double qty = MathLib.round(chkTable.getDouble(rec, "qty") *
								((double) priceTable.getInteger(priceIndex, "ratioN") / priceTable.getInteger(priceIndex, "ratioD")),
						TradeUtil.getQtyDecimal(beId, moduleName));
				chkTable.setDouble(rec, "qty", qty);
			}

			int myIndex = -1;
			// Merged rows are found by a linear scan that compares full key strings.
			for (int i = 1; i <= myTable.size(); i++) {
				if (BsRuleCheckerUtil.getKeyStr(myTable, i, getKeys(item))
						.equals(BsRuleCheckerUtil.getKeyStr(chkTable, rec, getKeys(item)))) {
					myIndex = i;
					break;
				}
			}
			// The first row for a key is copied whole, so later rows with that key add only their
			// itemNo and qty.
			if (myIndex == -1) {
				myIndex = myTable.addRow();
				SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
			} else {
				myTable.setValue(myIndex, "itemNo", myTable.getValueStr(myIndex, "itemNo") +
						"," + chkTable.getValueStr(rec, "itemNo"));
				myTable.setValue(myIndex, "qty", myTable.getDouble(myIndex, "qty") +
						chkTable.getDouble(rec, "qty"));
			}
		}
		return myTable;
	}


	/**
	 * Returns true when the line should be skipped: its completed flag is set (only if that field
	 * exists), or it is a csr line with a sourceId of 0.
	 */
	private boolean isContinue(BsRuleItem item, SqlTable chkTable, int rec) {
		boolean isContinue = false;
		if (chkTable.isFieldExist("completed") && chkTable.getBoolean(rec, "completed")) {// if TableLine completed, stop next check
			isContinue = true;
		}

		if (chkTable.getLong(rec, "sourceId") == 0 && !fromOrigin(item)) {// lines without a source document are not checked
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

	/**
	 * Only cdn lines are treated as origin lines, which have no source document and are keyed by
	 * product and lot.
	 */
	private boolean fromOrigin(BsRuleItem item) {
		return fromCdn(item);
	}

	/**
	 * Describes the result columns for display. Cdn checks omit the source code and shipped total,
	 * and numeric columns use the module's quantity decimals.
	 */
	private List<BrowseItem> getBrowseItems(String moduleName, BsRuleItem item, long beId) {
		int qtyDecimal = TradeUtil.getQtyDecimal(beId, moduleName);
		List<BrowseItem> bsItems = new ArrayList<BrowseItem>();
		bsItems.add(new BrowseItem("itemNo", "cawText", "item", "char30"));
		if (!fromOrigin(item)) {
			bsItems.add(new BrowseItem("sourceCode", "cawText", "ce01_core.tranCode", "char30"));
		}
		bsItems.add(new BrowseItem("proCode", "cawText", "ce01_core.proCode", "char30"));
		bsItems.add(new BrowseItem("lot", "cawText", "ce01_trdg.lot", "char30"));
		bsItems.add(new BrowseItem("bDesc", "cawText", "ce01_core.bDesc", "char80"));
		if (!fromOrigin(item)) {
			String str = "consignCdn";
			bsItems.add(new BrowseItem("ttlShipQty", "cawNum", "ce01_consign." + str + "Qty", "n_number11_4", 120, false, qtyDecimal));
		}
		bsItems.add(new BrowseItem("ttlRetQty", "cawNum", "ce01_trdg.retQty", "n_number11_4", 120, false, qtyDecimal));
		bsItems.add(new BrowseItem("qty", "cawNum", "ce01_trdg.curQty", "n_number11_4", 120, false, qtyDecimal));
		bsItems.add(new BrowseItem("basicUnitCode", "cawText", "ce01_core.basicUnit", "char80"));
		return bsItems;
	}
}
