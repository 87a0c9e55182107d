/*
 * Checks whether lines of a trading document return more than their source or origin allows, and
 * reports each line that breaks the rule. overReturn copies every row of the checked footer table
 * and picks key columns and a stored procedure from the rule's check table and name. The procedure
 * yields three tables: per-key quantities, unit ratio rows and unit codes. loadChkTable converts
 * each line's qty by its ratio and merges lines sharing a key. Each merged line is then filtered,
 * fed into the rule's params and tested with the rule formula, and lines where the formula is true
 * become rows of the show table, whose emptiness decides the result status.
 */
package com.zaldator.erp.trdg.ejb.checker.bsrule;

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
 * Holds no fields; every index, table and result is built inside a single call of overReturn.
 */
public class OverReturnChecker {

	/**
	 * Returns null, not a result, when the footer has no rows, when an origin rule runs on a main
	 * record whose id is 0, or when the procedure returns no quantity rows. tolerance goes both to
	 * server-side params and to any param named tolerance.
	 */
	public BsRuleChkResult overReturn(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList,
			SqlEntity sqlEntity, double tolerance) {

		BsRuleChkResult chkResult = new BsRuleChkResult();
		SqlTable footer = sqlEntity.getData(item.getChkTable());
		SqlTable chkTable = footer.genEmptyTable();
		// The condition always returns true, so action() copies every footer row into chkTable;
		// footer stays the table that findFooterRow later searches.
		ITableAppend footerAppend = new TableAppendAuto(chkTable, footer) {
			@Override
			public boolean condition() {
				return true;
			}
		};
		footerAppend.action();

		Long recoredId = sqlEntity.getMainData().getLong(1, "id");
		if (chkTable == null || chkTable.size() <= 0) {
			return null;
		}

		if (this.fromOrigin(item) && recoredId == 0) {
			return null;
		}

		Long beId = sqlEntity.getMainData().getLong(1, "beId");
		String[] keys = getKeys(item);
		// proList is an XML string of the distinct key combinations in chkTable; only the
		// source-based procedures receive it.
		String proList = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(chkTable, keys), keys);

		// The result sets are read by position: 0 holds per-key quantities and codes, 1 holds rows
		// with ratioN and ratioD, 2 holds unit codes by id.
		List<SqlTable> resultList = loadOverReturn(item, beId, recoredId, proList);
		SqlTable myTable = resultList.get(0);
		SqlTable priceTable = resultList.get(1);
		SqlTable unitTable = resultList.get(2);
		if (myTable == null || myTable.size() == 0) {
			return null;
		}

		// Each index maps a key string built from a row's columns to that row, so seek returns a
		// row number; the checks below treat values of 0 or less as no match.
		TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
			@Override
			public String getIndexKey() {
				return BsRuleCheckerUtil.getKeyStr(src, srcRow, keys);
			}
		};
		myTableIndex.action();

		TableStaticIndexAdapter priceTableIndex = new TableStaticIndexAdapter(priceTable) {
			@Override
			public String getIndexKey() {
				return BsRuleCheckerUtil.getKeyStr(src, srcRow, new String[] { "proId", "priceId" });
			}
		};
		priceTableIndex.action();

		// Indexed by id so the unitId stored in a quantity row can be turned into a unit code.
		TableStaticIndexAdapter unitTableIndex = new TableStaticIndexAdapter(unitTable) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "id");
			}
		};
		unitTableIndex.action();

		// Beyond the columns initShowTable derives from the return type and params, these fixed
		// columns carry the line identity and totals shown to the user.
		SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
		showTable.addField(new SqlTableField("itemNo", String.class));
		showTable.addField(new SqlTableField("sourceCode", String.class));
		showTable.addField(new SqlTableField("proCode", String.class));
		showTable.addField(new SqlTableField("bDesc", String.class));
		showTable.addField(new SqlTableField("lot", String.class));
		showTable.addField(new SqlTableField("qty", Number.class));
		showTable.addField(new SqlTableField("ttlShipQty", Number.class));
		showTable.addField(new SqlTableField("ttlRetQty", Number.class));
		showTable.addField(new SqlTableField("basicUnitCode", String.class));

		// A null index skips this filter; otherwise a line whose key the index cannot find is
		// skipped.
		TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, sqlEntity, keys);

		// chkTable is replaced by the merged table, so from here rec counts merged lines, not
		// footer rows.
		chkTable = loadChkTable(sqlEntity.getModuleType(), chkTable, priceTable, priceTableIndex, item, beId);

		for (int rec = 1; rec <= chkTable.size(); rec++) {
			if (condChkIndex != null) {
				if (condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0) {
					continue;
				}
			}
			if (isContinue(item, chkTable, rec)) {
				continue;
			}

			if (!BsRuleCheckerUtil.chkCondFormula(item, sqlEntity, rec, chkTable)) {
				continue;
			}

			// myIndex stays 0 or less when the procedure returned no row for this key, and params
			// read from myTable then fall back to 0.
			int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));

			// Params are filled in a fixed order: a server-side ejb class and method first, then
			// the names tolerance and curQty, then a same-named column of myTable. A param
			// matching none of these keeps the value it held for the previous line, since the same
			// list is reused for every line.
			for (BsRuleParam param : paramList) {

				// server side check value
				if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
					// processParam gets the footer row found by key, not rec, because rec now
					// counts merged lines.
					BsRuleCheckerUtil.processParam(param, sqlEntity, item.getChkTable(),
							findFooterRow(footer, chkTable, rec, keys), tolerance);
					continue;
				}

				// client side input value
				if (param.getName().equals("tolerance")) {
					param.setValue(tolerance);
					continue;
				}
				if (param.getName().equals("curQty")) {
					double value = chkTable.getDouble(rec, "curQty");
					param.setValue(value);
					continue;
				}

				// ds get value
				if (myTable.isFieldExist(param.getName())) {
					double value = 0.0;
					if (myIndex > 0) {
						value = myTable.getDouble(myIndex, param.getName());
					}
					param.setValue(value);
				}

			}

			Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);

			// A true formula result marks the line as breaking the rule; false lines add nothing
			// to showTable.
			if (ConvertLib.toBoolean(result)) {
				Object retValue = null;
				// When both formulas are the same text the result is reused instead of being
				// evaluated twice.
				if (item.getFormula().equals(item.getRetFormula())) {
					retValue = result;
				} else {
					retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
				}

				int rowIndex = showTable.addRow();
				showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(), retValue));
				// Every param value used for this line is copied into the column of the same name,
				// so the user sees the inputs that made the formula true.
				for (BsRuleParam param : paramList) {
					showTable.setValue(rowIndex, param.getName(),
							BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));
				}

				showTable.setValue(rowIndex, "itemNo", chkTable.getValueStr(rec, "curItemNo"));
				showTable.setValue(rowIndex, "bDesc", chkTable.getValueStr(rec, "bDesc"));
				showTable.setValue(rowIndex, "qty", chkTable.getDouble(rec, "curQty"));

				// Source code is shown only for source-based rules, matching the sourceCode column
				// that getBrowseItems adds only in that case.
				if (myIndex > 0) {
					if (!fromOrigin(item)) {
						showTable.setValue(rowIndex, "sourceCode", myTable.getValueStr(myIndex, "sourceCode"));
					}

					showTable.setValue(rowIndex, "proCode", myTable.getValueStr(myIndex, "proCode"));
				}

				// Source-based rules key on sourceLot and origin rules on lot, so the lot shown is
				// the one used to match the line.
				if (!fromOrigin(item)) {
					showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "sourceLot"));
				} else {
					showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "lot"));
				}

				// The unit is found through the quantity row's unitId, so a line without a
				// quantity row gets no unit code.
				int unitIndex = myIndex > 0 ? unitTableIndex.seek(myTable.getValueStr(myIndex, "unitId")) : -1;
				if (unitIndex > 0) {
					showTable.setValue(rowIndex, "basicUnitCode", unitTable.getValueStr(unitIndex, "code"));
				}

				// ttlRetQty
				double retQty = 0.0;
				// Sales-side rules read sret columns, the rest pret. Example: sretQtyApv 4 and
				// sretQtyNApv 1 give ttlRetQty 5; a column missing from showTable adds nothing.
				String prefix = this.fromSales(item) ? "sret" : "pret";
				if (showTable.isFieldExist(prefix + "QtyApv")) {
					retQty += showTable.getDouble(rowIndex, prefix + "QtyApv");
				}
				if (showTable.isFieldExist(prefix + "QtyNApv")) {
					retQty += showTable.getDouble(rowIndex, prefix + "QtyNApv");
				}
				showTable.setValue(rowIndex, "ttlRetQty", retQty);

				// ttlShipQty
				double orderQty = 0.0;
				// Rules sourced from sr, srsi or sisi read dnQty and every other rule anQty; the
				// total stays 0 when that column is absent.
				prefix = (this.fromSr(item) || this.fromSrSi(item) || this.fromSiSi(item)) ? "dn" : "an";
				if (showTable.isFieldExist(prefix + "Qty")) {
					orderQty = showTable.getDouble(rowIndex, prefix + "Qty");
				}
				showTable.setValue(rowIndex, "ttlShipQty", orderQty);

			}
		}

		chkResult.setBeId(beId);
		// Status is true only when no line was added, meaning every checked line passed the
		// formula.
		chkResult.setStatus(showTable.size() == 0);
		chkResult.setShowTable(showTable);
		chkResult.setBrowseItems(getBrowseItems(sqlEntity.getModuleType(), item, beId));
		chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));
		return chkResult;
	}

	/**
	 * Origin rules match lines by product and lot; source-based rules by source id, source type,
	 * source lot and product. The same keys drive proList, merging and the quantity index.
	 */
	private String[] getKeys(BsRuleItem item) {
		if (fromOrigin(item)) {
			return new String[] { "proId", "lot" };
		} else {
			return new String[] { "sourceId", "sourceType", "sourceLot", "proId" };

		}
	}

	/**
	 * One branch picks the procedure; sr, pr, srsi, prpi, sisi and pipi also pass proList, and for
	 * si and pi the rule name selects a second procedure. fromSi excludes overSourceSiReturn, so
	 * such a rule on art still reaches the sisi branch; when no branch matches, sql stays the
	 * empty string.
	 */
	private List<SqlTable> loadOverReturn(BsRuleItem item, Long beId, Long recoredId, String proList) {
		String sql = "";
		// proList is embedded in a quoted SQL literal, so its quotes are doubled
		String safeProList = escapeSqlLiteral(proList);
		// "dnt", "ant", "srett", "prett", "art", "apt"
		// "overSiReturn", "overPiReturn", "overReturn(Si)", "overReturn(Pi)",
		// "overSourceSiReturn", "overSourcePiReturn"
		if (this.fromDn(item)) {
			sql = "CALL l_dn_return (" + beId + ", " + recoredId + ")";
		} else if (this.fromAn(item)) {
			sql = "CALL l_an_return (" + beId + ", " + recoredId + ")";
		} else if (this.fromSr(item)) {
			sql = "CALL l_sr_return (" + beId + ", " + recoredId + ", '" + safeProList + "')";
		} else if (this.fromPr(item)) {
			sql = "CALL l_pr_return (" + beId + ", " + recoredId + ", '" + safeProList + "')";
		} else if (this.fromSi(item)) {
			if ("overSiReturn".equals(item.getName())) {
				sql = "CALL l_si_return_si (" + beId + ", " + recoredId + ")";
			} else {
				sql = "CALL l_si_return (" + beId + ", " + recoredId + ")";
			}
		} else if (this.fromPi(item)) {
			if ("overPiReturn".equals(item.getName())) {
				sql = "CALL l_pi_return_pi (" + beId + ", " + recoredId + ")";
			} else {
				sql = "CALL l_pi_return (" + beId + ", " + recoredId + ")";
			}
		} else if (this.fromSrSi(item)) {
			sql = "CALL l_srsi_return (" + beId + ", " + recoredId + ", '" + safeProList + "')";
		} else if (this.fromPrPi(item)) {
			sql = "CALL l_prpi_return (" + beId + ", " + recoredId + ", '" + safeProList + "')";
		} else if (this.fromSiSi(item)) {
			sql = "CALL l_sisi_return (" + beId + ", " + recoredId + ", '" + safeProList + "')";
		} else if (this.fromPiPi(item)) {
			sql = "CALL l_pipi_return (" + beId + ", " + recoredId + ", '" + safeProList + "')";
		}

		return CawDs.getSqlResults(sql);
	}

	private static String escapeSqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

	/**
	 * Returns the first footer row with the same key as the merged row, which is the row the
	 * merged row was copied from.
	 */
	private static int findFooterRow(SqlTable footer, SqlTable chkTable, int rec, String[] keys) {
		int row = MacSqlTableLib.seek(footer, keys, chkTable, rec);
		// When no footer row has the key, rec itself is used as the footer row number.
		return row > 0 ? row : rec;
	}

	/**
	 * Returns a new table with one row per key, while chkTable itself gains the curItemNo and
	 * curQty columns.
	 */
	private SqlTable loadChkTable(String moduleName, SqlTable chkTable, SqlTable priceTable,
			TableStaticIndexAdapter priceTableIndex, BsRuleItem item, long beId) {
		chkTable.addField(new SqlTableField("curItemNo", String.class));
		chkTable.addField(new SqlTableField("curQty", Double.class));

		SqlTable myTable = chkTable.genEmptyTable();

		for (int rec = 1; rec <= chkTable.size(); rec++) {

			int priceIndex = priceTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, new String[] { "proId", "unitId" }));
			if (priceIndex > 0) {
				// qty 3 with ratioN 12 and ratioD 1 gives curQty 36, rounded to the module's
				// quantity decimals. The cast to double keeps ratioN / ratioD out of integer
				// division, so 1 and 2 give 0.5.
				double qty = MathLib.round(chkTable.getDouble(rec, "qty")
						* ((double) priceTable.getInteger(priceIndex, "ratioN") / priceTable.getInteger(priceIndex, "ratioD")),
						TradeUtil.getQtyDecimal(beId, moduleName));
				chkTable.setValue(rec, "curQty", qty);
			} else {
				// Without a ratio row the quantity is used as it stands.
				chkTable.setValue(rec, "curQty", chkTable.getDouble(rec, "qty"));
			}
			chkTable.setValue(rec, "curItemNo", chkTable.getValueStr(rec, "itemNo"));

			// merge rows with the same key into myTable
			int myIndex = -1;
			// Linear search over the merged rows, so merging work grows with the square of the
			// line count.
			for (int i = 1; i <= myTable.size(); i++) {
				if (BsRuleCheckerUtil.getKeyStr(myTable, i, getKeys(item))
						.equals(BsRuleCheckerUtil.getKeyStr(chkTable, rec, getKeys(item)))) {
					myIndex = i;
					break;
				}
			}
			if (myIndex == -1) {
				myIndex = myTable.addRow();
				SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
			} else {
				// A later line with the same key adds its item number to the list, giving for
				// example 1,3, and calcMapping is then applied to the merged row with this line.
				myTable.setValue(myIndex, "curItemNo", myTable.getValueStr(myIndex, "curItemNo") + ","
						+ chkTable.getValueStr(rec, "curItemNo"));

				BsRuleCheckerUtil.calcMapping(item, myTable, myIndex, chkTable, rec);
			}

		}
		// calcMapping_avg runs once, after every line has been merged, over the whole merged
		// table.
		BsRuleCheckerUtil.calcMapping_avg(item, myTable);
		return myTable;
	}

	private boolean isContinue(BsRuleItem item, SqlTable chkTable, int rec) {
		boolean isContinue = false;

		// A source-based line with sourceId 0 has no source to be checked against.
		if (chkTable.getLong(rec, "sourceId") == 0 && !fromOrigin(item)) {
			isContinue = true;
		}
		// An invoice's negative line (a return's invoice, a credit) takes goods off; nothing is returned from it.
		if ((fromSi(item) || fromPi(item)) && chkTable.getDouble(rec, "curQty") < 0) {
			isContinue = true;
		}

		return isContinue;
	}

	/**
	 * Rules are classified by check table and rule name; dn and an depend only on the table, while
	 * sisi and pipi depend only on the name.
	 */
	private boolean fromDn(BsRuleItem item) {
		return "dnt".equals(item.getChkTable());
	}

	private boolean fromAn(BsRuleItem item) {
		return "ant".equals(item.getChkTable());
	}

	private boolean fromSr(BsRuleItem item) {
		return "srett".equals(item.getChkTable()) && "overReturn".equals(item.getName());
	}

	private boolean fromPr(BsRuleItem item) {
		return "prett".equals(item.getChkTable()) && "overReturn".equals(item.getName());
	}

	private boolean fromSi(BsRuleItem item) {
		return "art".equals(item.getChkTable()) && !"overSourceSiReturn".equals(item.getName());
	}

	private boolean fromPi(BsRuleItem item) {
		return "apt".equals(item.getChkTable()) && !"overSourcePiReturn".equals(item.getName());
	}

	private boolean fromSrSi(BsRuleItem item) {
		return "srett".equals(item.getChkTable()) && "overReturn(Si)".equals(item.getName());
	}

	private boolean fromSiSi(BsRuleItem item) {
		return "overSourceSiReturn".equals(item.getName());
	}

	private boolean fromPrPi(BsRuleItem item) {
		return "prett".equals(item.getChkTable()) && "overReturn(Pi)".equals(item.getName());
	}

	private boolean fromPiPi(BsRuleItem item) {
		return "overSourcePiReturn".equals(item.getName());
	}

	private boolean fromSales(BsRuleItem item) {
		return fromDn(item) || fromSr(item) || fromSi(item) || fromSrSi(item) || fromSiSi(item);
	}

	/**
	 * Origin rules use the main record id, key on product and lot, and show no source code or
	 * shipped total.
	 */
	private boolean fromOrigin(BsRuleItem item) {
		return fromDn(item) || fromAn(item) || fromSi(item) || fromPi(item);
	}

	/**
	 * Columns of the result grid in display order; numeric columns use the module's quantity
	 * decimals.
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
			// The shipped-total column uses the dn quantity label for sr rules, the an label for
			// pr rules and the billed label for other source-based rules.
			String str = "billed";
			if (fromSr(item)) {
				str = "dn";
			} else if (fromPr(item)) {
				str = "an";
			}
			bsItems.add(new BrowseItem("ttlShipQty", "cawNum", "ce01_trdg." + str + "Qty", "n_number11_4",
					120, false, qtyDecimal));
		}
		bsItems.add(
				new BrowseItem("ttlRetQty", "cawNum", "ce01_trdg.retQty", "n_number11_4", 120, false, qtyDecimal));
		bsItems.add(
				new BrowseItem("qty", "cawNum", "ce01_trdg.curQty", "n_number11_4", 120, false, qtyDecimal));
		bsItems.add(new BrowseItem("basicUnitCode", "cawText", "ce01_core.basicUnit", "char80"));
		return bsItems;
	}

}
