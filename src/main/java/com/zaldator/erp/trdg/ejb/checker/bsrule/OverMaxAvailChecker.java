/*
 * Runs a business rule that flags stock lines whose quantity goes over a product's maximum
 * available level, either once per product or, in the ETA variant, per product and delivery or
 * completion date. Both public checks take the same path: copy the entity's check rows, call the
 * l_maxavail procedure for per-product limits and unit ratios, turn each line's qty into curQty
 * through its unit ratio, merge lines that share a key, fetch available quantity from the stock
 * bean, then fill the rule parameters and evaluate the formula row by row. Each row that matches
 * goes into a show table returned inside BsRuleChkResult. Both return null instead of a result
 * when there are no check rows or the procedure returns no product rows.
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
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds no fields, so every call builds its own working tables from the entity it is given.
 */
public class OverMaxAvailChecker {

	//
	// Check over maxAvail
	//
	public BsRuleChkResult checkOverMaxAvail(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tol) {
		BsRuleChkResult chkResult = new BsRuleChkResult();

		//Get main&details data
		SqlTable footer = entity.getData(item.getChkTable());

		//Copy all footer rows into the check table
		SqlTable chkTable = footer.genEmptyTable();
		// The condition always returns true, so every footer row is appended to the new check
		// table.
		ITableAppend footerAppend = new TableAppendAuto(chkTable, footer) {
			@Override
			public boolean condition() {
				return true;
			}
		};
		footerAppend.action();

		// No check rows means no result object at all rather than a passing one.
		if ( chkTable == null || chkTable.size() <= 0 )
			return null;

		long beId = entity.getMainData().getLong(1, "beId");
		long tranId = entity.getMainData().getLong(1, "id");
		String tranType = entity.getModuleType();
		// One fixed date is used for every product here, whereas the ETA check passes each line's
		// own date.
		String tDate = "9999-12-31";

		//Check if there is maxAvailDef in proco
		String[] keys = getKeys(); //keys proId
		// The first result set holds one row per product with maxAvailDef, availQty and
		// basicUnitId; the second holds the proId/unitId ratios used to convert line quantities.
		List<SqlTable> resultList = loadProcoInfo(item, beId, chkTable);
		SqlTable myTable = resultList.get(0);
		SqlTable priceTable = resultList.get(1);
		if (myTable == null || myTable.size() == 0)
			return null;

		//update myTable's availQty
		StockLocal stockEJB = TrdgEJBLib.getStockEJB();
		// Without a stock bean, availQty keeps whatever value the procedure returned.
		if (stockEJB != null) {
			// When no trading-setting row exists, only the chkAvailTran lookup is made.
			boolean chkAvailTran = true;
			boolean chkApvAvailTranOnly = false;
			SqlTable tradingSetting = TradeUtil.getTradingSettingData(beId);
			if (tradingSetting != null && tradingSetting.size() > 0) {
				chkAvailTran = tradingSetting.getBoolean(1, "chkAvailTran");
				chkApvAvailTranOnly = tradingSetting.getBoolean(1, "chkApvAvailTranOnly");
			}

			for (int i = 1; i <= myTable.size(); i++) {
				long availTypeId = 0;
				// The characters after the first six of maxAvailDef are parsed as the availability
				// type id; a value of six characters or fewer leaves the id at 0, and the
				// product's availQty is not refreshed.
				if (myTable.getString(i, "maxAvailDef").length() > 6) {
					availTypeId = ConvertLib.toLong(myTable.getString(i, "maxAvailDef").substring(6));
				}

				if (availTypeId > 0) {
					// With both settings on, both flag variants are queried and the larger avail
					// is kept, e.g. 40 and 55 gives 55; if only one query returns rows, that one
					// is used.
					if (chkAvailTran && chkApvAvailTranOnly) {
						SqlTable avail1 = stockEJB.viewAvailLvl(beId, myTable.getLong(i, "proId"), tranId, tranType, tDate, availTypeId, true);
						SqlTable avail2 = stockEJB.viewAvailLvl(beId, myTable.getLong(i, "proId"), tranId, tranType, tDate, availTypeId, false);
						if (avail1 != null && avail1.size() > 0) {
							myTable.setValue(i, "availQty", avail1.getValueNum(1, "avail"));
						}
						if (avail2 != null && avail2.size() > 0) {
							if ((avail1 != null && avail1.size() > 0)) {
								if (avail2.getValueNum(1, "avail") > avail1.getValueNum(1, "avail"))
									myTable.setValue(i, "availQty", avail2.getValueNum(1, "avail"));
							} else {
								myTable.setValue(i, "availQty", avail2.getValueNum(1, "avail"));
							}
						}
					} else if (chkAvailTran || chkApvAvailTranOnly) {
						SqlTable avail = stockEJB.viewAvailLvl(beId, myTable.getLong(i, "proId"), tranId, tranType, tDate, availTypeId, chkAvailTran);
						if (avail != null && avail.size() > 0) {
							myTable.setValue(i, "availQty", avail.getValueNum(1, "avail"));
						}
					}
				}
			}
		}

		// Indexes product rows by proId so each merged check row can find its limit, availability
		// and basic unit.
		TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {

			@Override
			public String getIndexKey() {
				return BsRuleCheckerUtil.getKeyStr(src, srcRow, getKeys());
			}
		};
		myTableIndex.action();


		// Keyed on proId plus unitId, matching the key loadChkTable seeks with.
		TableStaticIndexAdapter priceTableIndex = new TableStaticIndexAdapter(priceTable) {

			@Override
			public String getIndexKey() {
				return BsRuleCheckerUtil.getKeyStr(src, srcRow, new String[]{"proId", "unitId"});
			}
		};
		priceTableIndex.action();
		//Init showTable
		SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
		showTable.addField(new SqlTableField("itemNo", String.class));
		showTable.addField(new SqlTableField("proId", Long.class));
		showTable.addField(new SqlTableField("basicUnitId", Long.class));

		//Check availQty & curQty for each product & chkTable
		TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);
		// From here chkTable has one row per proId, with curQty combined over that product's
		// lines.
		chkTable = loadChkTable(tranType, chkTable, priceTable, priceTableIndex, item, beId);

		for (int rec = 1; rec <= chkTable.size(); rec++) {

			//skip rows not matching the rule conditions
			if ((condChkIndex != null ) && ( condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0)) {
				continue;
			}

			if (!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) {
				continue;
			}

			//Init the param
			int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable , rec, getKeys()));
			// Parameter objects are shared across rows, so each value is overwritten for the
			// current row before the formula runs.
			for (BsRuleParam param : paramList) {

				// process the param from EJB
				if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
					//getParams directly
					BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), MacSqlTableLib.seek(footer, keys, chkTable, rec), tol);
					continue;
				}

				// process the param in BsRule
				if (param.getName().equals("tolerance")) {
					param.setValue(tol);
				} else if (param.getName().equals("curQty")) {
					double value = chkTable.getDouble(rec, "curQty");
					param.setValue(value);
				} else if (myTable.isFieldExist(param.getName())) {
					double value = 0;
					if (myIndex > 0)
						value = myTable.getDouble(myIndex, param.getName());
					param.setValue(value);
				}
			}

			//Check formula
			Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
			// A true formula result marks the row as breaking the rule; the return formula is only
			// evaluated again when it differs from the check formula.
			if (ConvertLib.toBoolean(result)) {
				Object retValue = null;
				if (item.getFormula().equals(item.getRetFormula())) {
					retValue = result;
				} else {
					retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
				}
				//show error
				int rowIndex = showTable.addRow();
				showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(), retValue));
				for (BsRuleParam param : paramList)
					showTable.setValue(rowIndex, param.getName(), BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));


				showTable.setValue(rowIndex, "itemNo", chkTable.getValueStr(rec, "curItemNo"));
				showTable.setValue(rowIndex, "proId", chkTable.getValue(rec, "proId"));
				if (myIndex > 0)
					showTable.setValue(rowIndex, "basicUnitId", myTable.getValue(myIndex, "basicUnitId"));
			}
		}

		//Gen result
		chkResult.setBeId(beId);
		// Status is true only when no row was flagged.
		chkResult.setStatus(showTable.size() == 0);
		chkResult.setShowTable(showTable);
		// false omits the date column, since this check is not per date.
		chkResult.setBrowseItems(getBrowseItems(tranType, item, beId, false));
		chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));

		return chkResult;
	}

	/**
	 * Product identity used for the product index and for merging check rows.
	 */
	private String[] getKeys() {
		return new String[]{"proId"};
	}

	/**
	 * Sends the distinct proIds of the check rows as an XML string, with beId, to the stored
	 * procedure and returns its result sets in order.
	 */
	private List<SqlTable> loadProcoInfo(BsRuleItem item, Long beId, SqlTable checkTable) {
		//Get data;
		String proList = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(checkTable, new String[]{"proId"}), new String[]{"proId"});
		String sql = "CALL l_maxavail (" + beId + ", '" + proList + "')";
		return CawDs.getSqlResults(sql);
	}

	/**
	 * Adds curItemNo and curQty to the check rows, converts each line's qty, and returns a new
	 * table with one row per proId.
	 */
	private SqlTable loadChkTable(String moduleName, SqlTable chkTable, SqlTable priceTable, TableStaticIndexAdapter priceTableIndex, BsRuleItem item, long beId) {
		chkTable.addField(new SqlTableField("curItemNo", String.class));
		chkTable.addField(new SqlTableField("curQty", Double.class));

		SqlTable myTable = chkTable.genEmptyTable();


		for (int rec = 1; rec <= chkTable.size(); rec++) {
			int priceIndex = priceTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, new String[]{"proId", "unitId"}));
			if (priceIndex > 0) {
				// The cast keeps the ratio fractional, e.g. qty 5 with ratioN 12 and ratioD 1
				// gives 60, and a 1/3 ratio would be 0 without it; the result is rounded to the
				// module's quantity decimals.
				double qty = chkTable.getDouble(rec, "qty") * ((double) priceTable.getInteger(priceIndex, "ratioN") / priceTable.getInteger(priceIndex, "ratioD"));
				qty = MathLib.round(qty, TradeUtil.getQtyDecimal(beId, moduleName));
				chkTable.setValue(rec, "curQty", qty);
			} else {
				// With no ratio row for the product and unit, qty is taken as is.
				chkTable.setValue(rec, "curQty", chkTable.getDouble(rec, "qty"));
			}
			chkTable.setValue(rec, "curItemNo", chkTable.getValueStr(rec, "itemNo"));

			// Linear search over rows already merged; the first row with the same proId is reused.
			int myIndex = -1;
			for (int i = 1; i <= myTable.size(); i++) {
				if (BsRuleCheckerUtil.getKeyStr(myTable, i, getKeys()).equals(BsRuleCheckerUtil.getKeyStr(chkTable , rec, getKeys()))) {
					myIndex = i;
					break;
				}
			}

			// The first line of a product is copied whole; later lines append their item number
			// and are combined through calcMapping.
			if (myIndex == -1) {
				myIndex = myTable.addRow();
				SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
			} else {
				myTable.setValue(myIndex, "curItemNo", myTable.getValueStr(myIndex, "curItemNo") + "," + chkTable.getValueStr(rec, "curItemNo"));
				BsRuleCheckerUtil.calcMapping(item, myTable, myIndex, chkTable, rec);
			}
		}

		//recalculate for avg mapping
		BsRuleCheckerUtil.calcMapping_avg(item, myTable);

		return myTable;
	}

	/**
	 * Describes the show-table columns; numeric columns use the module's quantity decimals, and
	 * asAtETA adds cDate for the two production modules or dDate otherwise.
	 */
	private List<BrowseItem> getBrowseItems(String moduleName, BsRuleItem item, long beId, boolean asAtETA) {
		int d = TradeUtil.getQtyDecimal(beId, moduleName);

		List<BrowseItem> bsItems = new ArrayList<BrowseItem>();
		bsItems.add(new BrowseItem("itemNo", "cawText", "item", "char30"));
		bsItems.add(new BrowseItem("proId", "cawLookup", "ce01_core.proCode", "pro"));
		if ( asAtETA ) {
			if (MacUtil.isIn(moduleName, new String[]{"pdcoreSjob", "prodMjob"}))
				bsItems.add(new BrowseItem("cDate", "cawDate", "ce01_pdcore.bestComDate", "date", 80, false));
			else
				bsItems.add(new BrowseItem("dDate", "cawDate", "ce01_trdg.ETA", "date", 80, false));
		}
		bsItems.add(new BrowseItem("availQty", "cawNum", "ce01_core.avail", "n_number11_4", 120, false, d));
		bsItems.add(new BrowseItem("curQty", "cawNum", "ce01_core.qty", "n_number11_4", 120, false, d));
		bsItems.add(new BrowseItem("maxAvail", "cawNum", "ce01_core.maxAvail", "n_number11_4", 150, false, d));
		bsItems.add(new BrowseItem("basicUnitId", "cawLookup", "ce01_core.basicUnit", "proUnit"));
		return bsItems;
	}

	//
	// Check over maxAvail as at ETA
	//
	public BsRuleChkResult checkOverMaxAvailETA(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tol) {
		// Follows the same path as checkOverMaxAvail, but rows are keyed on proId and date,
		// availability is looked up per row with that row's date and stored on the check row, and
		// curQty builds up over earlier dates.
		BsRuleChkResult chkResult = new BsRuleChkResult();

		//Get main&details data
		SqlTable footer = entity.getData(item.getChkTable());

		//Copy all footer rows into the check table
		SqlTable chkTable = footer.genEmptyTable();
		ITableAppend footerAppend = new TableAppendAuto(chkTable, footer) {
			@Override
			public boolean condition() {
				return true;
			}
		};
		footerAppend.action();

		if ( chkTable == null || chkTable.size() <= 0 )
			return null;

		long beId = entity.getMainData().getLong(1, "beId");
		long tranId = entity.getMainData().getLong(1, "id");
		String tranType = entity.getModuleType();

		//Check if there is maxAvailDef in proco
		String[] keys = getChkETAKeys(tranType); //keys proId+(cDate|dDate)
		List<SqlTable> resultList = loadProcoInfo(item, beId, chkTable);
		SqlTable myTable = resultList.get(0);
		SqlTable priceTable = resultList.get(1);
		if (myTable == null || myTable.size() == 0)
			return null;

		TableStaticIndexAdapter priceTableIndex = new TableStaticIndexAdapter(priceTable) {

			@Override
			public String getIndexKey() {
				return BsRuleCheckerUtil.getKeyStr(src, srcRow, new String[]{"proId", "unitId"});
			}
		};
		priceTableIndex.action();

		// Must run before the availability loop, because it adds the availQty column and merges
		// rows by product and date.
		chkTable = loadChkETATable(tranType, chkTable, priceTable, priceTableIndex, item, beId);
		// Product rows are still keyed by proId alone, since limits do not vary by date.
		TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {

			@Override
			public String getIndexKey() {
				return BsRuleCheckerUtil.getKeyStr(src, srcRow, getKeys());
			}
		};
		myTableIndex.action();

		//Get availQty
		StockLocal stockEJB = TrdgEJBLib.getStockEJB();
		if (stockEJB != null) {
			boolean chkAvailTran = true;
			boolean chkApvAvailTranOnly = false;
			SqlTable tradingSetting = TradeUtil.getTradingSettingData(beId);
			if (tradingSetting != null && tradingSetting.size() > 0) {
				chkAvailTran = tradingSetting.getBoolean(1, "chkAvailTran");
				chkApvAvailTranOnly = tradingSetting.getBoolean(1, "chkApvAvailTranOnly");
			}

			for (int i = 1; i <= chkTable.size(); i++) {
				// Each row's own date is passed, so availability is checked as at that date.
				String tDate = DateLib.dateToString((Date) chkTable.getValue(i, MacUtil.isIn(tranType, new String[]{"pdcoreSjob", "prodMjob"}) ? "cDate" : "dDate"));
				long availTypeId = 0;
				int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, i, getKeys()));
				// The seek guard is needed because rows come from the check table and a product
				// may have no procedure row.
				if (myIndex > 0 && myTable.getString(myIndex, "maxAvailDef").length() > 6) {
					availTypeId = ConvertLib.toLong(myTable.getString(myIndex, "maxAvailDef").substring(6));
				}

				if (availTypeId > 0) {
					// Same rule as the non-ETA check: take the larger of both lookups, or
					// whichever returned rows.
					if (chkAvailTran && chkApvAvailTranOnly) {
						SqlTable avail1 = stockEJB.viewAvailLvl(beId, chkTable.getLong(i, "proId"), tranId, tranType, tDate, availTypeId, true);
						SqlTable avail2 = stockEJB.viewAvailLvl(beId, chkTable.getLong(i, "proId"), tranId, tranType, tDate, availTypeId, false);
						if (avail1 != null && avail1.size() > 0) {
							chkTable.setValue(i, "availQty", avail1.getValueNum(1, "avail"));
						}
						if (avail2 != null && avail2.size() > 0) {
							if ((avail1 != null && avail1.size() > 0)) {
								if (avail2.getValueNum(1, "avail") > avail1.getValueNum(1, "avail"))
									chkTable.setValue(i, "availQty", avail2.getValueNum(1, "avail"));
							} else {
								chkTable.setValue(i, "availQty", avail2.getValueNum(1, "avail"));
							}
						}
					} else if (chkAvailTran || chkApvAvailTranOnly) {
						SqlTable avail = stockEJB.viewAvailLvl(beId, chkTable.getLong(i, "proId"), tranId, tranType, tDate, availTypeId, chkAvailTran);
						if (avail != null && avail.size() > 0) {
							chkTable.setValue(i, "availQty", avail.getValueNum(1, "avail"));
						}
					}
				}
			}
		}

		//Init showTable
		SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
		showTable.addField(new SqlTableField("itemNo", String.class));
		showTable.addField(new SqlTableField("proId", Long.class));
		showTable.addField(new SqlTableField("basicUnitId", Long.class));
		// Shows which date the flagged quantity belongs to.
		showTable.addField(new SqlTableField(MacUtil.isIn(tranType, new String[]{"pdcoreSjob", "prodMjob"}) ? "cDate" : "dDate", Date.class)); //Add ETA date

		//Check availQty & curQty for each product & chkTable
		TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);

		for (int rec = 1; rec <= chkTable.size(); rec++) {

			//skip rows not matching the rule conditions
			if ((condChkIndex != null ) && ( condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0)) {
				continue;
			}

			if (!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) {
				continue;
			}

			// Found by proId only, so every date row of a product shares one maxAvail and
			// basicUnitId.
			int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable , rec, getKeys()));
			for (BsRuleParam param : paramList) {

				// process the param from EJB
				if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
					//getParams directly
					BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), MacSqlTableLib.seek(footer, keys, chkTable, rec), tol);
					continue;
				}

				// process the param in BsRule
				if (param.getName().equals("tolerance")) {
					param.setValue(tol);
				} else if (param.getName().equals("curQty")) {
					double value = chkTable.getDouble(rec, "curQty");
					param.setValue(value);
				} else if (param.getName().equals("availQty")) {
					double value = chkTable.getDouble(rec, "availQty");
					param.setValue(value);
				} else if (param.getName().equals("maxAvail")) {
					double value = 0;
					if (myIndex > 0)
						value = myTable.getDouble(myIndex, param.getName());
					param.setValue(value);
				}
			}

			//Check formula
			Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
			if (ConvertLib.toBoolean(result)) {
				Object retValue = null;
				if (item.getFormula().equals(item.getRetFormula())) {
					retValue = result;
				} else {
					retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
				}
				//show error
				int rowIndex = showTable.addRow();
				showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(), retValue));
				for (BsRuleParam param : paramList)
					showTable.setValue(rowIndex, param.getName(), BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));

				showTable.setValue(rowIndex, "itemNo", chkTable.getValueStr(rec, "curItemNo"));
				showTable.setValue(rowIndex, "proId", chkTable.getValue(rec, "proId"));
				// Copies the row's date into the show table's matching date column.
				showTable.setValue(rowIndex, MacUtil.isIn(tranType, new String[]{"pdcoreSjob", "prodMjob"}) ? "cDate" : "dDate", chkTable.getValue(rec, MacUtil.isIn(tranType, new String[]{"pdcoreSjob", "prodMjob"}) ? "cDate" : "dDate"));
				if (myIndex > 0) {
					showTable.setValue(rowIndex, "basicUnitId", myTable.getValue(myIndex, "basicUnitId"));
				}
			}
		}

		//Gen result
		chkResult.setBeId(beId);
		chkResult.setStatus(showTable.size() == 0);
		chkResult.setShowTable(showTable);
		// true adds the date column to the show-table layout.
		chkResult.setBrowseItems(getBrowseItems(tranType, item, beId, true));
		chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));

		return chkResult;
	}

	/**
	 * Key for merging rows by product and date; also used for condition filtering and sorting.
	 */
	private String[] getChkETAKeys(String moduleName) {
		if (MacUtil.isIn(moduleName, new String[]{"pdcoreSjob", "prodMjob"}))
			return new String[]{"proId", "cDate"};
		else
			return new String[]{"proId", "dDate"};
	}

	/**
	 * Like loadChkTable, but merges by product and date, adds an empty availQty column for the
	 * caller, and makes curQty cumulative over dates.
	 */
	private SqlTable loadChkETATable(String moduleName, SqlTable chkTable, SqlTable priceTable, TableStaticIndexAdapter priceTableIndex, BsRuleItem item, long beId) {
		chkTable.addField(new SqlTableField("curItemNo", String.class));
		chkTable.addField(new SqlTableField("curQty", Double.class));
		chkTable.addField(new SqlTableField("availQty", Double.class));

		SqlTable myTable = chkTable.genEmptyTable();

		for (int rec = 1; rec <= chkTable.size(); rec++) {
			int priceIndex = priceTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, new String[]{"proId", "unitId"}));
			if (priceIndex > 0) {
				double qty = chkTable.getDouble(rec, "qty") * ((double) priceTable.getInteger(priceIndex, "ratioN") / priceTable.getInteger(priceIndex, "ratioD"));
				qty = MathLib.round(qty, TradeUtil.getQtyDecimal(beId, moduleName));
				chkTable.setValue(rec, "curQty", qty);
			} else {
				chkTable.setValue(rec, "curQty", chkTable.getDouble(rec, "qty"));
			}
			chkTable.setValue(rec, "curItemNo", chkTable.getValueStr(rec, "itemNo"));

			//check if exist
			int myIndex = -1;
			for (int i = 1; i <= myTable.size(); i++) {
				if (BsRuleCheckerUtil.getKeyStr(myTable, i, getChkETAKeys(moduleName)).equals(BsRuleCheckerUtil.getKeyStr(chkTable, rec, getChkETAKeys(moduleName)))) {
					myIndex = i;
					break;
				}
			}
			//no
			if (myIndex == -1) {
				myIndex = myTable.addRow();
				SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
			} else { //existed
				myTable.setValue(myIndex, "curItemNo", myTable.getValueStr(myIndex, "curItemNo") + "," + chkTable.getValueStr(rec, "curItemNo"));
				BsRuleCheckerUtil.calcMapping(item, myTable, myIndex, chkTable, rec);
			}
		}

		//recalculate for avg mapping
		BsRuleCheckerUtil.calcMapping_avg(item, myTable);

		// Sorting by the key fields puts a product's rows next to each other, which the running
		// total below relies on.
		MacSqlTableLib.changeOrder(myTable, getChkETAKeys(moduleName), true);

		//accumulate item numbers and quantities of earlier dates for the same product
		for (int rec = 1; rec <= myTable.size(); rec++) {
			// Each row adds to the previous row's already updated total, e.g. curQty 10, 5, 7 on
			// three dates becomes 10, 15, 22 and item numbers "1", "1,2", "1,2,3".
			if ( rec > 1 && myTable.getLong(rec, "proId") == myTable.getLong(rec - 1, "proId")) {
				myTable.setValue(rec, "curItemNo",
						myTable.getValueStr(rec - 1, "curItemNo") + "," + myTable.getValueStr(rec, "curItemNo"));
				myTable.setValue(rec, "curQty",
						myTable.getDouble(rec - 1, "curQty") + myTable.getDouble(rec, "curQty"));
			}
		}

		return myTable;
	}

}
