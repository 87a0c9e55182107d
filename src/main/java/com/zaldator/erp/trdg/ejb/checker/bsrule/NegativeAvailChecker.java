/*
 * Evaluates a business rule that flags transaction lines whose quantity would go past stock
 * availability, in two variants: one per product and one per product and dDate. Each variant
 * copies the rows of the entity's check table and loads product and unit-ratio data through the
 * l_maxavail procedure. It converts line quantities to base units, merges rows sharing a key, and
 * overwrites available quantities from the stock EJB according to two trading-setting flags. Each
 * remaining row fills the rule parameters, the rule formula is evaluated, and rows where it is
 * true go into a show table returned in a BsRuleChkResult.
 */
package com.zaldator.erp.trdg.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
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
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds no fields; each call works only on its arguments and the tables it builds, so one instance
 * can run both checks.
 */
public class NegativeAvailChecker {	
	/**
	 * checking:
	 * - check chkApvAvailTranOnly in trading_setting to see whether to include this transaction
	 */
	public BsRuleChkResult checkNegAvailQty(BsRuleItem item,
			List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {

		// Returns null when the check table has no rows or l_maxavail returns no product rows;
		// otherwise the result's status is true only when no row made the formula true.
		BsRuleChkResult chkResult = new BsRuleChkResult();
		SqlTable footer = entity.getData(item.getChkTable());
		// A fresh table with the footer's structure receives every footer row, since the condition
		// always returns true, so the fields added and values set later land on this copy rather
		// than on the table taken from the entity.
		SqlTable chkTable = footer.genEmptyTable();
		ITableAppend footerAppend = new TableAppendAuto(chkTable, footer) {
			public boolean condition() {
				return true;
			}
		};
		footerAppend.action();
		
		if (chkTable != null && chkTable.size() > 0) {
			long beId = entity.getMainData().getLong(1, "beId");
			long tranId = entity.getMainData().getLong(1, "id");
			String tranType = entity.getModuleType();
			// A fixed far-future date goes to every availability lookup in this variant, while the
			// ETD variant passes each row's own dDate.
			String tDate = "9999-12-31";
			
			String[] keys = getKeys();

			// ---------- load product info via l_maxavail
			List<SqlTable> resultList = loadProcoInfo(item, beId, chkTable);
			// l_maxavail must return at least two result sets: product rows read by proId, and
			// unit rows keyed by proId and unitId with ratioN and ratioD; List.get throws if fewer
			// come back.
			SqlTable myTable = resultList.get(0);	
			SqlTable priceTable = resultList.get(1);
			
			if (myTable == null || myTable.size() == 0)
				return null;
			
			StockLocal stockEJB = TrdgEJBLib.getStockEJB();
			if (stockEJB != null) {
				// Without a trading-setting row these defaults lead to a single lookup per product
				// with the last argument true.
				boolean chkAvailTran = true;
				boolean chkApvAvailTranOnly = false;
				SqlTable tradingSetting = TradeUtil.getTradingSettingData(beId);
				if (tradingSetting != null && tradingSetting.size() > 0) {
					chkAvailTran = tradingSetting.getBoolean(1, "chkAvailTran");
					chkApvAvailTranOnly = tradingSetting.getBoolean(1, "chkApvAvailTranOnly");
				}
				
				for (int i = 1; i <= myTable.size(); i++) {
					long availTypeId = 0L;
					// Only a maxAvailDef longer than six characters yields a type id, taken from
					// the characters after the sixth; otherwise the id stays 0, no lookup runs and
					// the product keeps the availQty that l_maxavail returned.
					if (myTable.getString(i, "maxAvailDef").length() > 6)
						availTypeId = ConvertLib.toLong(myTable.getString(i, "maxAvailDef").substring(6));
					if (availTypeId > 0) {
						// With both flags on, availability is read with the last argument true and
						// then false, and the larger wins; e.g. 5 and 8 give availQty 8, and if
						// only one call returns a row, that row's value is used.
						if (chkAvailTran && chkApvAvailTranOnly) {
							SqlTable avail1 = stockEJB.viewAvailLvl(beId, myTable.getLong(i, "proId"), tranId, tranType, tDate, availTypeId, true);
							SqlTable avail2 = stockEJB.viewAvailLvl(beId, myTable.getLong(i, "proId"), tranId, tranType, tDate, availTypeId, false);
							if (avail1 != null && avail1.size() > 0)
								myTable.setValue(i, "availQty", avail1.getValueNum(1, "avail"));
							if (avail2 != null && avail2.size() > 0) {
								if (avail1 != null && avail1.size() > 0) {
									if (avail2.getValueNum(1, "avail") > avail1.getValueNum(1, "avail"))
										myTable.setValue(i, "availQty", avail2.getValueNum(1, "avail"));
								} else
									myTable.setValue(i, "availQty", avail2.getValueNum(1, "avail"));
							}
						} else if (chkAvailTran || chkApvAvailTranOnly) {
							// With exactly one flag on, chkAvailTran itself is passed: true when
							// it is the flag set, false when only chkApvAvailTranOnly is set. With
							// neither flag on, no lookup happens.
							SqlTable avail = stockEJB.viewAvailLvl(beId, myTable.getLong(i, "proId"), tranId, tranType, tDate, availTypeId, chkAvailTran);
							if (avail != null && avail.size() > 0)
								myTable.setValue(i, "availQty", avail.getValueNum(1, "avail"));
						}
					}
				}
			}
			
			// ---------- index myTable
			TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
				// Keys product rows by proId alone; seek gives a positive row number on a hit, and
				// callers treat 0 or less as no match.
				public String getIndexKey() {
					return BsRuleCheckerUtil.getKeyStr(src, srcRow, NegativeAvailChecker.this.getKeys());
				}
			};
			myTableIndex.action();
			
			// ---------- index priceTable
			TableStaticIndexAdapter priceTableIndex = new TableStaticIndexAdapter(priceTable) {
				public String getIndexKey() {
					// Uses the same proId and unitId key that loadChkTable builds from each line,
					// so a line finds the ratio row for its own unit.
					return BsRuleCheckerUtil.getKeyStr(src, srcRow, new String[]{"proId", "unitId"});
				}
			};
			priceTableIndex.action();

			// ---------- init show table
			SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
			// These extra columns identify the offending product and its item numbers next to the
			// parameter columns initShowTable creates.
			showTable.addField(new SqlTableField("itemNo", String.class));
			showTable.addField(new SqlTableField("proId", Long.class));
			showTable.addField(new SqlTableField("basicUnitId", Long.class));
			
			// ---------- init cond table index
			TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);
			
			// ---------- aggregate checking table: aggregate qty if duplicate proId, fill in curQty and curItemNo
			chkTable = loadChkTable(tranType, chkTable, priceTable, priceTableIndex, item, beId);
			
			// From here chkTable is the merged table from loadChkTable, so rec counts one row per
			// proId, not the original lines.
			for (int rec = 1; rec <= chkTable.size(); rec++) {
				// ---------- skip rows not matching the conditions
				if (condChkIndex != null && condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0)
					continue;
				// A row is checked only when its key is found in the condition index, if one
				// exists, and the condition formula holds for it.
				if (!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) 
					continue;
				
				// A missing product row leaves myIndex at 0 or less, and product-column parameters
				// then get 0.
				int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, getKeys()));

				// Parameters are filled with a fixed precedence: an EJB-backed parameter through
				// processParam, then the names tolerance and curQty, and otherwise any product-row
				// column of the same name. A parameter matching none keeps the value left on its
				// object from an earlier row.
				for (BsRuleParam param : paramList) {
					if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
						BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), rec, tolerance);
					} else if (param.getName().equals("tolerance")) {
						param.setValue(tolerance);
					} else if (param.getName().equals("curQty")) {
						double value = chkTable.getDouble(rec, "curQty");
						param.setValue(value);
					} else if (myTable.isFieldExist(param.getName())) {
						double value = 0.0;
						if (myIndex > 0)
							value = myTable.getDouble(myIndex, param.getName());
						param.setValue(value);
					}
				}

				// ---------- process all formulas
				Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
				// A true formula marks the row as a violation to show; a false one leaves it out.
				if (ConvertLib.toBoolean(result)) {
					Object retValue = null;
					// When the return formula is the same string as the check formula, the first
					// result is reused instead of evaluating it again.
					if (item.getFormula().equals(item.getRetFormula())) {
						retValue = result;
					} else {
						retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
					}
					int rowIndex = showTable.addRow();
					showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(), retValue));
					for (BsRuleParam param : paramList) {
						// Each parameter's current value is copied into the show-table column
						// named after it, converted by its declared type.
						showTable.setValue(rowIndex, param.getName(), BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));
					}
					showTable.setValue(rowIndex, "itemNo", chkTable.getValueStr(rec, "curItemNo"));
					showTable.setValue(rowIndex, "proId", chkTable.getValue(rec, "proId"));
					if (myIndex > 0)
						showTable.setValue(rowIndex, "basicUnitId", myTable.getValue(myIndex, "basicUnitId"));
				}
			}
			
			chkResult.setBeId(beId);
			// Status is true only when the show table stayed empty, that is, no row violated the
			// rule.
			chkResult.setStatus(showTable.size() == 0);
			chkResult.setShowTable(showTable);
			chkResult.setBrowseItems(getBrowseItems(tranType, item, beId, false));
			chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));
			return chkResult;
		}
		
		return null;
	}
	
	/**
	 * Merges and product lookups key on proId alone; a new array is returned on each call.
	 */
	private String[] getKeys() {
		return new String[]{"proId"};
	}

	/**
	 * Collects the distinct proIds of the check table into an XML string and passes it with beId
	 * to l_maxavail, returning its result sets in order; item is not read.
	 */
	private List<SqlTable> loadProcoInfo(BsRuleItem item, Long beId, SqlTable checkTable) {
		
		String proList = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(checkTable, new String[]{"proId"}), new String[]{"proId"});
		String sql = "CALL l_maxavail (" + beId + ", '" + proList + "')";
		
		return CawDs.getSqlResults(sql);
	}
	
	/**
	 * Gives each line curQty in base units and curItemNo, then collapses lines sharing a proId
	 * into the first such row, whose curItemNo collects the item numbers and whose other fields
	 * calcMapping combines. chkTable itself gains the two fields and is changed in place.
	 */
	private SqlTable loadChkTable(String moduleName, SqlTable chkTable, SqlTable priceTable, 
			TableStaticIndexAdapter priceTableIndex, BsRuleItem item, long beId) {
		chkTable.addField(new SqlTableField("curItemNo", String.class));
		chkTable.addField(new SqlTableField("curQty", Double.class));
		
		// Created after the two fields are added, so copyRow carries curItemNo and curQty into the
		// merged rows.
		SqlTable myTable = chkTable.genEmptyTable();
		
		for (int rec = 1; rec <= chkTable.size(); rec++) {
			// ---------- convert qty to be base unit qty
			int priceIndex = priceTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, new String[]{"proId", "unitId"}));
			// For example qty 3 with ratioN 12 and ratioD 1 gives 36; the cast keeps the division
			// in floating point, so ratioN 1 over ratioD 3 gives 0.333 rather than 0. Without a
			// ratio row the quantity is used as it stands.
			if (priceIndex > 0) {
				double qty = MathLib.round(
						chkTable.getDouble(rec, "qty") * ((double) priceTable.getInteger(priceIndex, "ratioN") / priceTable.getInteger(priceIndex, "ratioD")),
						TradeUtil.getQtyDecimal(beId, moduleName)
						);
				chkTable.setValue(rec, "curQty", qty);
			} else
				chkTable.setValue(rec, "curQty", chkTable.getDouble(rec, "qty"));
			chkTable.setValue(rec, "curItemNo", chkTable.getValueStr(rec, "itemNo"));
			
			// ---------- find existing row with the same key
			int myIndex = -1;
			// A linear scan of the merged rows, so the work grows with the square of the line
			// count.
			for (int i = 1; i <= myTable.size(); i++) {
				if (BsRuleCheckerUtil.getKeyStr(myTable, i, getKeys()).equals(BsRuleCheckerUtil.getKeyStr(chkTable, rec, getKeys()))) {
					myIndex = i;
					break;
				}
			}
			
			if (myIndex == -1) {
				myIndex = myTable.addRow();
				SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
			} else {
				// Item numbers chain in line order, e.g. "1" then "3" gives "1,3".
				myTable.setValue(myIndex, "curItemNo", myTable.getValueStr(myIndex, "curItemNo") + "," + chkTable.getValueStr(rec, "curItemNo"));
				BsRuleCheckerUtil.calcMapping(item, myTable, myIndex, chkTable, rec);
			}
		}
		// Runs once after all merges so averaged fields see every contributing line.
		BsRuleCheckerUtil.calcMapping_avg(item, myTable);

		return myTable;
	}
	
	/**
	 * Describes the result columns; the quantity columns show d decimals for the module, and the
	 * dDate column appears only for the ETD variant.
	 */
	private List<BrowseItem> getBrowseItems(String moduleName, BsRuleItem item, long beId, boolean asAtETD) {
		int d = TradeUtil.getQtyDecimal(beId, moduleName);

		List<BrowseItem> bsItems = new ArrayList<>();
		bsItems.add(new BrowseItem("itemNo", "cawText", "item", "char30"));
		bsItems.add(new BrowseItem("proId", "cawLookup", "ce01_core.proCode", "pro"));
		if (asAtETD)
			bsItems.add(new BrowseItem("dDate", "cawDate", "ce01_trdg.ETD", "date", 80, false));
		bsItems.add(new BrowseItem("availQty", "cawNum", "ce01_core.avail", "n_number16_4", 120, false, d));
		bsItems.add(new BrowseItem("curQty", "cawNum", "ce01_core.qty", "n_number16_4", 120, false, d));
		bsItems.add(new BrowseItem("bal", "cawNum", "ce01_core.bal", "n_number16_4", 120, false, d));
		bsItems.add(new BrowseItem("basicUnitId", "cawLookup", "ce01_core.basicUnit", "proUnit"));
		
		return bsItems;
	}
	
	/**
	 * Runs the same rule per proId and dDate: curQty becomes a running total per product in date
	 * order, and availability is read as at each row's dDate and stored on the merged rows instead
	 * of the product rows. The show table also gets dDate and bal. Returns null under the same
	 * conditions as checkNegAvailQty.
	 */
	public BsRuleChkResult checkNegAvailQtyETD(BsRuleItem item,
			List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {

		BsRuleChkResult chkResult = new BsRuleChkResult();
		SqlTable footer = entity.getData(item.getChkTable());
		SqlTable chkTable = footer.genEmptyTable();
		ITableAppend footerAppend = new TableAppendAuto(chkTable, footer) {
			public boolean condition() {
				return true;
			}
		};
		footerAppend.action();
		
		if (chkTable != null && chkTable.size() > 0) {
			long beId = entity.getMainData().getLong(1, "beId");
			long tranId = entity.getMainData().getLong(1, "id");
			String tranType = entity.getModuleType();
			
			// Conditions are matched on proId and dDate, the same key the merge uses.
			String[] keys = getChkETDKeys();
			
			// ---------- load product info via l_maxavail
			List<SqlTable> resultList = loadProcoInfo(item, beId, chkTable);
			SqlTable myTable = resultList.get(0);	
			SqlTable priceTable = resultList.get(1);
			
			if (myTable == null || myTable.size() == 0)
				return null;
			
			// ---------- index priceTable
			TableStaticIndexAdapter priceTableIndex = new TableStaticIndexAdapter(priceTable) {
				public String getIndexKey() {
					return BsRuleCheckerUtil.getKeyStr(src, srcRow, new String[]{"proId", "unitId"});
				}
			};
			priceTableIndex.action();

			// ---------- aggregate checking table: aggregate qty if duplicate proId and date, fill in curQty and curItemNo
			chkTable = loadChkETDTable(tranType, chkTable, priceTable, priceTableIndex, item, beId);
			
			// ---------- index myTable
			TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
				// Product rows are still keyed by proId only, so every dated row of a product
				// finds the same product row.
				public String getIndexKey() {
					return BsRuleCheckerUtil.getKeyStr(src, srcRow, NegativeAvailChecker.this.getKeys());
				}
			};
			myTableIndex.action();

			StockLocal stockEJB = TrdgEJBLib.getStockEJB();
			if (stockEJB != null) {
				boolean chkAvailTran = true;
				boolean chkApvAvailTranOnly = false;
				SqlTable tradingSetting = TradeUtil.getTradingSettingData(beId);
				if (tradingSetting != null && tradingSetting.size() > 0) {
					chkAvailTran = tradingSetting.getBoolean(1, "chkAvailTran");
					chkApvAvailTranOnly = tradingSetting.getBoolean(1, "chkApvAvailTranOnly");
				}
				
				// Runs over the merged, cumulative rows, so each product can get a different
				// availQty per date.
				for (int i = 1; i <= chkTable.size(); i++) {
					String tDate = DateLib.dateToString((Date) chkTable.getValue(i, "dDate"));
					long maxAvailTypeId = 0L;
					int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, i, getKeys()));
					// A row with no product row, or with a maxAvailDef of six characters or fewer,
					// skips the lookup and keeps availQty as loadChkETDTable left it.
					if (myIndex > 0 && myTable.getString(myIndex, "maxAvailDef").length() > 6)
						maxAvailTypeId = ConvertLib.toLong(myTable.getString(myIndex, "maxAvailDef").substring(6));
					if (maxAvailTypeId > 0) {
						// Same flag handling as the per-product check: both flags take the larger
						// of the two reads, one flag reads once, and no flags skip the read.
						if (chkAvailTran && chkApvAvailTranOnly) {
							SqlTable avail1 = stockEJB.viewAvailLvl(beId, chkTable.getLong(i, "proId"), tranId, tranType, tDate, maxAvailTypeId, true);
							SqlTable avail2 = stockEJB.viewAvailLvl(beId, chkTable.getLong(i, "proId"), tranId, tranType, tDate, maxAvailTypeId, false);
							if (avail1 != null && avail1.size() > 0)
								chkTable.setValue(i, "availQty", avail1.getValueNum(1, "avail"));
							if (avail2 != null && avail2.size() > 0) {
								if (avail1 != null && avail1.size() > 0) {
									if (avail2.getValueNum(1, "avail") > avail1.getValueNum(1, "avail"))
										chkTable.setValue(i, "availQty", avail2.getValueNum(1, "avail"));
								} else
									chkTable.setValue(i, "availQty", avail2.getValueNum(1, "avail"));
							}
						} else if (chkAvailTran || chkApvAvailTranOnly) {
							SqlTable avail = stockEJB.viewAvailLvl(beId, chkTable.getLong(i, "proId"), tranId, tranType, tDate, maxAvailTypeId, chkAvailTran);
							if (avail != null && avail.size() > 0)
								chkTable.setValue(i, "availQty", avail.getValueNum(1, "avail"));
						}
					}
				}
			}
			
			// ---------- create showTable
			SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
			showTable.addField(new SqlTableField("itemNo", String.class));
			showTable.addField(new SqlTableField("proId", Long.class));
			showTable.addField(new SqlTableField("basicUnitId", Long.class));
			// dDate names the date of the running total and bal the quantity left at that date.
			showTable.addField(new SqlTableField("dDate", Date.class));
			showTable.addField(new SqlTableField("bal", Double.class));
			
			// ---------- init cond table index
			TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);

			for (int rec = 1; rec <= chkTable.size(); rec++) {
				// ---------- skip rows not matching the conditions
				if (condChkIndex != null && condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0)
					continue;
				if (!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) 
					continue;
				
				// ---------- show related basicUnitId
				int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, getKeys()));
				
				// Unlike the per-product check, availQty comes from the dated row and there is no
				// fallback to product-row columns.
				for (BsRuleParam param : paramList) {
					if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
						BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), rec, tolerance);
					} else if (param.getName().equals("tolerance")) {
						param.setValue(tolerance);
					} else if (param.getName().equals("curQty")) {
						double value = chkTable.getDouble(rec, "curQty");
						param.setValue(value);
					} else if (param.getName().equals("availQty")) {
						double value = chkTable.getDouble(rec, "availQty");
						param.setValue(value);
					}
				}

				// ---------- process all formulas
				Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
				if (ConvertLib.toBoolean(result)) {
					Object retValue = null;
					if (item.getFormula().equals(item.getRetFormula())) {
						retValue = result;
					} else {
						retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
					}
					int rowIndex = showTable.addRow();
					showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(), retValue));
					for (BsRuleParam param : paramList) {
						showTable.setValue(rowIndex, param.getName(), BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));
					}
					showTable.setValue(rowIndex, "itemNo", chkTable.getValueStr(rec, "curItemNo"));
					showTable.setValue(rowIndex, "proId", chkTable.getValue(rec, "proId"));
					showTable.setValue(rowIndex, "dDate", chkTable.getValue(rec, "dDate"));
					// Because curQty is the running total up to this date, bal is what remains
					// after all lines so far; e.g. availQty 10 and curQty 12.5 give -2.5.
					showTable.setValue(rowIndex, "bal", MathLib.round(chkTable.getDouble(rec, "availQty") - chkTable.getDouble(rec, "curQty"), TradeUtil.getCalcQtyDecimal(beId)));
					if (myIndex > 0)
						showTable.setValue(rowIndex, "basicUnitId", myTable.getValue(myIndex, "basicUnitId"));
				}
			}

			chkResult.setBeId(beId);
			chkResult.setStatus(showTable.size() == 0);
			chkResult.setShowTable(showTable);
			// true adds the dDate column to the browse items.
			chkResult.setBrowseItems(getBrowseItems(tranType, item, beId, true));
			chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));
			return chkResult;
		}
		
		return null;
	}
	
	/**
	 * Merge and condition key for the dated check; a new array is returned on each call.
	 */
	private String[] getChkETDKeys() {
		return new String[]{"proId", "dDate"};
	}
	
	/**
	 * Same merge as loadChkTable but on proId and dDate, with no averaging step, and adds availQty
	 * for the caller's lookups.
	 */
	private SqlTable loadChkETDTable(String moduleName, SqlTable chkTable, SqlTable priceTable, 
			TableStaticIndexAdapter priceTableIndex, BsRuleItem item, long beId) {
		chkTable.addField(new SqlTableField("curItemNo", String.class));
		chkTable.addField(new SqlTableField("curQty", Double.class));
		// Added before genEmptyTable so the merged rows carry an availQty column for
		// checkNegAvailQtyETD to fill.
		chkTable.addField(new SqlTableField("availQty", Double.class));
		
		SqlTable myTable = chkTable.genEmptyTable();
		
		for (int rec = 1; rec <= chkTable.size(); rec++) {
			// ---------- convert qty to be base unit qty
			int priceIndex = priceTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, new String[]{"proId", "unitId"}));
			if (priceIndex > 0) {
				double qty = MathLib.round(
						chkTable.getDouble(rec, "qty") * ((double) priceTable.getInteger(priceIndex, "ratioN") / priceTable.getInteger(priceIndex, "ratioD")),
						TradeUtil.getQtyDecimal(beId, moduleName)
						);
				chkTable.setValue(rec, "curQty", qty);
			} else
				chkTable.setValue(rec, "curQty", chkTable.getDouble(rec, "qty"));
			chkTable.setValue(rec, "curItemNo", chkTable.getValueStr(rec, "itemNo"));
			
			// ---------- find existing row with the same key
			int myIndex = -1;
			for (int i = 1; i <= myTable.size(); i++) {
				if (BsRuleCheckerUtil.getKeyStr(myTable, i, getChkETDKeys()).equals(BsRuleCheckerUtil.getKeyStr(chkTable, rec, getChkETDKeys()))) {
					myIndex = i;
					break;
				}
			}
			
			if (myIndex == -1) {
				myIndex = myTable.addRow();
				SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
			} else {
				myTable.setValue(myIndex, "curItemNo", myTable.getValueStr(myIndex, "curItemNo") + "," + chkTable.getValueStr(rec, "curItemNo"));
				BsRuleCheckerUtil.calcMapping(item, myTable, myIndex, chkTable, rec);
			}
		}
		
		// ---------- accumulate qty and item numbers per proId in date order
		MacSqlTableLib.changeOrder(myTable, new String[]{"proId", "dDate"}, true);
		// After sorting, each row adds the previous row of the same product; e.g. rows for one
		// product with curQty 2 and 5 become 2 and 7, and curItemNo "1" and "2" become "1" and
		// "1,2", since the earlier row already holds its own total.
		for (int rec = 1; rec <= myTable.size(); rec++) {
			// Comparing only with the row before relies on the sort placing rows of the same proId
			// next to each other.
			if (rec > 1 && myTable.getLong(rec, "proId") == myTable.getLong(rec - 1, "proId")) {
				myTable.setValue(rec, "curItemNo", myTable.getValueStr(rec - 1, "curItemNo") + "," + myTable.getValueStr(rec, "curItemNo"));
				myTable.setValue(rec, "curQty", myTable.getDouble(rec - 1, "curQty") + myTable.getDouble(rec, "curQty"));
			}
		}
		
		return myTable;
	}
	
}
