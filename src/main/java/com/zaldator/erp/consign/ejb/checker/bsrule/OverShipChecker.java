/*
 * Checks a consignment document's detail rows against totals returned by a stored procedure,
 * evaluates a business-rule formula per row and collects the rows where it holds into a result
 * table. overShip copies the detail table and sends its distinct keys as XML to one of three
 * procedures, chosen by the checked table name. It then indexes the three returned tables.
 * loadChkTable converts each row's qty by a unit ratio and merges rows that share a key. The main
 * loop fills the rule parameters, runs the formula and derives order, shipped, returned and
 * outstanding totals for each row that fires.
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

public class OverShipChecker {

	/**
	 * Returns null when the copied rows are empty, when the checked table is consigncot and the
	 * main record id is 0, or when the first procedure table is null or empty. Otherwise it
	 * returns a result whose status is true only if no row fired. The procedure must return at
	 * least three tables, since indexes 0 to 2 are read unconditionally.
	 */
	public BsRuleChkResult overShip(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
		BsRuleChkResult chkResult = new BsRuleChkResult();
		final SqlTable footer = entity.getData(item.getChkTable());
		SqlTable chkTable = footer.genEmptyTable();

		// condition always returns true, so every footer row is appended to chkTable. Later steps
		// rewrite and merge chkTable, while footer is still passed to processParam.
		ITableAppend footerAppend = new TableAppendAuto(chkTable, footer) {
			public boolean condition() {
				return true;
			}
		};
		footerAppend.action();

		Long recoredId = entity.getMainData().getLong(1, "id");

		// A consigncot check runs only for a record with a nonzero id, because its procedure is
		// called with the id alone.
		if (chkTable != null && chkTable.size() > 0 && (!fromOrigin(item) || recoredId != 0)) {

			Long beId = entity.getMainData().getLong(1, "beId");

			String[] keys = getKeys(item);
			// proList holds one XML entry per distinct key combination. It is passed only to the
			// consigncdnt and consigncsrt procedures.
			String proList = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(chkTable, keys), keys);

			List<SqlTable> resultList = loadOverShip(item, beId, recoredId, proList);

			// The procedure's result order is fixed: per-key totals first, then ratio rows, then
			// unit rows.
			SqlTable myTable = resultList.get(0);
			SqlTable priceTable = resultList.get(1);
			SqlTable unitTable = resultList.get(2);

			if (myTable != null && myTable.size() != 0) {

				// Keyed with the same fields as chkTable rows, so seek on a check row's key string
				// finds its totals row. The code treats a result above 0 as found.
				TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
					@Override
					public String getIndexKey() {
						return BsRuleCheckerUtil.getKeyStr(src, srcRow, keys);
					}
				};
				myTableIndex.action();

				// loadChkTable looks up this proId+priceId key with a check row's proId+unitId.
				TableStaticIndexAdapter priceTableIndex = new TableStaticIndexAdapter(priceTable) {
					@Override
					public String getIndexKey() {
						return BsRuleCheckerUtil.getKeyStr(src, srcRow, new String[]{"proId", "priceId"});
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


				final SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);

				showTable.addField(new SqlTableField("itemNo", String.class));
				showTable.addField(new SqlTableField("sourceCode", String.class));
				showTable.addField(new SqlTableField("proCode", String.class));
				showTable.addField(new SqlTableField("bDesc", String.class));
				showTable.addField(new SqlTableField("lot", String.class));
				showTable.addField(new SqlTableField("qty", Number.class));
				showTable.addField(new SqlTableField("ttlOrderQty", Number.class));
				showTable.addField(new SqlTableField("ttlShipQty", Number.class));
				showTable.addField(new SqlTableField("ttlRetQty", Number.class));
				showTable.addField(new SqlTableField("ttlOutQty", Number.class));
				showTable.addField(new SqlTableField("basicUnitCode", String.class));

				// A null condChkIndex means no condition filter. Otherwise a row is checked only
				// if its key is found in the index.
				TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);
				// Must run after priceTableIndex is built. The reassignment makes the loop below
				// walk merged rows, whose itemNo may be a comma-joined list.
				chkTable = loadChkTable(entity.getModuleType(), chkTable, priceTable, priceTableIndex, item, beId);

				for (int rec = 1; rec <= chkTable.size(); rec ++) {

					if ((condChkIndex == null || condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) > 0) && !isContinue(item, chkTable, rec)) {

						int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));

						// Parameters backed by an EJB class and method are computed by
						// processParam. tolerance and curQty come from the arguments and the
						// merged qty. Any other parameter named after a totals column takes that
						// column's value, or 0 when the row has no totals match.
						for (BsRuleParam param : paramList) {
							if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
								// The footer row is found with the current check row's key values,
								// so processParam sees an unmerged detail row.
								BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), MacSqlTableLib.seek(footer, keys, chkTable, rec), tolerance);
							} else {
								if (param.getName().equals("tolerance")) {
									param.setValue(tolerance);
								} else if (param.getName().equals("curQty")) {
									double value = chkTable.getDouble(rec, "qty");
									param.setValue(value);
								} else if (myTable.isFieldExist(param.getName())) {
									double value = 0D;
									if (myIndex > 0) {
										value = myTable.getDouble(myIndex, param.getName());
									}
									param.setValue(value);
								}
							}
						}
						/** Process Formula and get Bool **/

						Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);

						/** Process Return Value if required **/

						if (ConvertLib.toBoolean(result)) {

							Object retValue = null;

							// When both formulas are the same text, the first result is reused
							// instead of evaluating again.
							if (item.getFormula().equals(item.getRetFormula())) {
								retValue = result;
							} else {
								retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
							}

							int rowIndex = showTable.addRow();

							showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(), retValue));

							// Parameter values land in columns named after the parameters. The
							// consignCdn, consignCsr and consignCo totals below read these
							// columns.
							for (BsRuleParam param : paramList)
								showTable.setValue(rowIndex, param.getName(), BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));

							showTable.setValue(rowIndex, "itemNo", chkTable.getValueStr(rec, "itemNo"));
							showTable.setValue(rowIndex, "bDesc", chkTable.getValueStr(rec, "bDesc"));
							showTable.setValue(rowIndex, "qty", chkTable.getValueStr(rec, "qty"));
							if (myIndex > 0) {
								if (!fromOrigin(item)) {
									showTable.setValue(rowIndex, "sourceCode", myTable.getValueStr(myIndex, "sourceCode"));
								}
								showTable.setValue(rowIndex, "proCode", myTable.getValueStr(myIndex, "proCode"));
							}
							// Non-origin rows are keyed by sourceLot, so the lot shown is the
							// source lot.
							if (!fromOrigin(item)) {
								showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "sourceLot"));
							} else {
								showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "lot"));
							}

							// With no totals match, unitIndex stays 0 and basicUnitCode is left
							// unset.
							int unitIndex = myIndex > 0 ? unitTableIndex.seek(myTable.getValueStr(myIndex, "unitId")) : 0;
							if (unitIndex > 0) showTable.setValue(rowIndex, "basicUnitCode", unitTable.getValueStr(unitIndex, "code"));

							// ttlShipQty is consignCdnQtyApv plus consignCdnQtyNApv, counting only
							// the columns that exist in showTable.
							double shipQty = 0D;
							String prefix = "consignCdn";
							if (showTable.isFieldExist(prefix + "QtyApv")) shipQty += showTable.getDouble(rowIndex, prefix + "QtyApv");
							if (showTable.isFieldExist(prefix + "QtyNApv")) shipQty += showTable.getDouble(rowIndex, prefix + "QtyNApv");
							showTable.setValue(rowIndex, "ttlShipQty", shipQty);

							double retQty = 0D;
							prefix = "consignCsr";
							if (showTable.isFieldExist(prefix + "QtyApv")) retQty += showTable.getDouble(rowIndex, prefix + "QtyApv");
							if (showTable.isFieldExist(prefix + "QtyNApv")) retQty += showTable.getDouble(rowIndex, prefix + "QtyNApv");
							showTable.setValue(rowIndex, "ttlRetQty", retQty);

							double orderQty = 0D;
							prefix = "consignCo";
							if (showTable.isFieldExist(prefix + "Qty")) orderQty = showTable.getDouble(rowIndex, prefix + "Qty");
							showTable.setValue(rowIndex, "ttlOrderQty", orderQty);

							// Outstanding is ordered minus shipped plus returned, floored at 0.
							// For example, 100 ordered, 70 shipped and 10 returned gives 40. 100
							// ordered, 120 shipped and 0 returned gives -20, stored as 0.
							double outQty = orderQty - shipQty + retQty;
							showTable.setValue(rowIndex, "ttlOutQty", outQty > 0 ? outQty : 0);

						}
					}
				}

				chkResult.setBeId(beId);
				chkResult.setStatus(showTable.size() == 0);
				chkResult.setShowTable(showTable);
				chkResult.setBrowseItems(getBrowseItems(entity.getModuleType(), item, beId));
				chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));

				return chkResult;
			}

			return null;
		}

		return null;
	}
	/**
	 * Origin rows are grouped by product and lot. Other rows are grouped by source document,
	 * source lot and product.
	 */
	private String[] getKeys(BsRuleItem item) {
		if (fromOrigin(item)) return new String[]{"proId", "lot"};
		else return new String[]{"sourceId", "sourceType", "sourceLot", "proId"};
	}

	/**
	 * Only consigncot, consigncdnt and consigncsrt select a procedure. beId and recoredId are
	 * numeric and concatenated as-is; only proList sits inside quotes.
	 */
	private List<SqlTable> loadOverShip(BsRuleItem item, Long beId, Long recoredId, String proList) {

		String sql = "";
		String safeProList = escapeSqlLiteral(proList);

		if (fromCo(item)) sql = "CALL l_consignco_ship (" + beId + ", " + recoredId + ")";
		else if (fromCdn(item)) sql = "CALL l_consigncdn_ship (" + beId + ", " + recoredId + ", '" + safeProList + "')";
		else if (fromCsr(item)) sql = "CALL l_consigncsr_ship (" + beId + ", " + recoredId + ", '" + safeProList + "')";

		return CawDs.getSqlResults(sql);

	}

	// Escapes a value placed inside a quoted SQL string literal
	private String escapeSqlLiteral(String value) {
		if (value == null) return null;
		// Example: a'b\c becomes a''b\\c, so the value cannot close the surrounding quoted
		// literal.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Rewrites qty in the passed chkTable in place, then returns a new table with one row per key.
	 * For example, rows with itemNo 1 and 3, the same key and converted qty 36 and 24 merge into
	 * itemNo "1,3" with qty 60. The first row's other fields are kept.
	 */
	private SqlTable loadChkTable(String moduleName, SqlTable chkTable, SqlTable priceTable, TableStaticIndexAdapter priceTableIndex, BsRuleItem item, long beId) {

		SqlTable myTable = chkTable.genEmptyTable();

		for (int rec = 1; rec <= chkTable.size(); rec ++) {
			int priceIndex = priceTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, new String[]{"proId", "unitId"}));
			if (priceIndex > 0) {
				// The cast makes the ratio a floating division. For example, qty 3 with ratioN 12
				// and ratioD 1 gives 36, rounded to the module's qty decimals. Rows without a
				// ratio match keep their qty.
				double qty = MathLib.round(chkTable.getDouble(rec, "qty") * ((double) priceTable.getInteger(priceIndex, "ratioN") / priceTable.getInteger(priceIndex, "ratioD")), TradeUtil.getQtyDecimal(beId, moduleName));
				chkTable.setDouble(rec, "qty", qty);
			}
			int myIndex = -1;
			// Merged rows are found by a linear search over the growing result, so the cost grows
			// with the square of the row count.
			for (int i = 1; i <= myTable.size(); i ++) {
				if (BsRuleCheckerUtil.getKeyStr(myTable, i, getKeys(item)).equals(BsRuleCheckerUtil.getKeyStr(chkTable, rec, getKeys(item)))) {
					myIndex = i;
					break;
				}
			}
			if (myIndex == -1) {
				myIndex = myTable.addRow();
				SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
			} else {
				myTable.setValue(myIndex, "itemNo", myTable.getValueStr(myIndex, "itemNo") + "," + chkTable.getValueStr(rec, "itemNo"));
				myTable.setValue(myIndex, "qty", myTable.getDouble(myIndex, "qty") + chkTable.getDouble(rec, "qty"));
			}
		}

		return myTable;
	}

	/**
	 * A row is skipped when it is marked completed, or when it is a non-origin row without a
	 * source document (sourceId 0).
	 */
	private boolean isContinue(BsRuleItem item, SqlTable chkTable, int rec) {
		boolean isContinue = false;

		if (chkTable.isFieldExist("completed") && chkTable.getBoolean(rec, "completed")) {
			isContinue = true;
		}
		if (chkTable.getLong(rec, "sourceId") == 0L && !fromOrigin(item)) {
			isContinue = true;
		}

		return isContinue;
	}

	private boolean fromCo(BsRuleItem item) {
		return "consigncot".equals(item.getChkTable());
	}

	private boolean fromCdn(BsRuleItem item) {
		return "consigncdnt".equals(item.getChkTable());
	}

	private boolean fromCsr(BsRuleItem item) {
		return "consigncsrt".equals(item.getChkTable());
	}

	private boolean fromOrigin(BsRuleItem item) {
		return fromCo(item);
	}

	/**
	 * d sets the decimal places for every numeric column. Origin checks leave out the sourceCode,
	 * ttlOrderQty and ttlOutQty columns, matching the values the main loop fills.
	 */
	private List<BrowseItem> getBrowseItems(String moduleName, BsRuleItem item, long beId) {

		int d = TradeUtil.getQtyDecimal(beId, moduleName);

		List<BrowseItem> bsItems = new ArrayList<BrowseItem>();
		bsItems.add(new BrowseItem("itemNo", "cawText", "item", "char30"));
		if (!fromOrigin(item))
			bsItems.add(new BrowseItem("sourceCode", "cawText", "ce01_core.tranCode", "char30"));
		bsItems.add(new BrowseItem("proCode", "cawText", "ce01_core.proCode", "char30"));
		bsItems.add(new BrowseItem("lot", "cawText", "ce01_trdg.lot", "char30"));
		bsItems.add(new BrowseItem("bDesc", "cawText", "ce01_core.bDesc", "char80"));
		if (!fromOrigin(item))
			bsItems.add(new BrowseItem("ttlOrderQty", "cawNum", "ce01_trdg.orderQty", "n_number11_4", 120, false, d));
		bsItems.add(new BrowseItem("ttlShipQty", "cawNum", "ce01_trdg.shipQty", "n_number11_4", 120, false, d));
		bsItems.add(new BrowseItem("ttlRetQty", "cawNum", "ce01_trdg.retQty", "n_number11_4", 120, false, d));
		if (!fromOrigin(item))
			bsItems.add(new BrowseItem("ttlOutQty", "cawNum", "ce01_core.outQty1", "n_number11_4", 120, false, d));
		bsItems.add(new BrowseItem("qty", "cawNum", "ce01_trdg.curQty", "n_number11_4", 120, false, d));
		bsItems.add(new BrowseItem("basicUnitCode", "cawText", "ce01_core.basicUnit", "char80"));

		return bsItems;
	}

}
