/*
 * Checks each product's ordered quantity on a document footer against minimum order or pack
 * quantities. checkMoqMpq copies the footer and calls the l_poqmpq procedure through loadProcoInfo
 * to get per-product purchase info and unit ratios. loadChkTable converts each line's qty by its
 * unit ratio into curQty and merges lines into groups chosen by the document's sumMethod. Each
 * group that passes the condition index and formula takes its parameters from the group, the
 * product info and the first matching footer row. Groups whose formula is true become show-table
 * rows, and getBrowseItems shows poq or mpq depending on the rule name.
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
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoqMpqChecker {

	public BsRuleChkResult checkMoqMpq(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
		BsRuleChkResult chkResult = new BsRuleChkResult();
		SqlTable footer = entity.getData(item.getChkTable());
		SqlTable chkTable = footer.genEmptyTable();
		// condition() returns true, so action() keeps every footer row in the copy; the fields
		// added later go onto this copy.
		ITableAppend footerAppend = new TableAppendAuto(chkTable, footer) {
			@Override
			public boolean condition() {
				return true;
			}
		};
		footerAppend.action();
		
		// An empty footer makes the check invalid, so null is returned.
		if (chkTable == null || chkTable.size() <= 0) {
			return null; //Invalid
		}
		
		Long beId = entity.getMainData().getLong(1, "beId");
		Long venId = entity.getMainData().getLong(1, "venId");
		
		String tDate = DateLib.dateTimeToString((Date)entity.getMainData().getValue(1, "tDate"));
		String sumMethod = entity.getMainData().getValueStr(1, "sumMethod");
		
		// The grouping keys follow sumMethod: "pro" groups by product, "disc" by product and disc,
		// and any other value by product and item number.
		String[] keys = getKeys(item, sumMethod);
		
		/*
		 * 0 myTable Current Table
		 * 1 priceTable Current Price
		 * 2 proPurInfo Product purchase info
		 */
		List<SqlTable> resultList = loadProcoInfo(item, beId, tDate, venId, chkTable);
		
		// The result tables are taken by position in the procedure's result list, in the order
		// given above.
		SqlTable myTable = resultList.get(0);
		SqlTable priceTable = resultList.get(1);
		SqlTable proPurInfo = resultList.get(2); 
		//check myTable (Table which need to MOQ, MPQ..) is empty
		if (myTable == null || myTable.size() == 0) {
			// Without product info there is nothing to compare against, so the check returns null.
			return null;
		}
		
		//Change pro information fields name
		Map<String, String> fieldMap = new HashMap<>();
		// This poq to basicPoq and mpq to basicMpq mapping is passed to changeProPurInfo together
		// with proPurInfo.
		fieldMap.put("poq", "basicPoq");
		fieldMap.put("mpq", "basicMpq");
		myTable.addField(new SqlTableField("venId", Long.class));
		for (int i = 1; i <= myTable.size(); i++) {
			myTable.setValue(i, "venId", venId);
		}
		TradeUtil.changeProPurInfo(myTable, proPurInfo, fieldMap);
		
		//Build index for myTable
		TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
			@Override
			public String getIndexKey() {
				return BsRuleCheckerUtil.getKeyStr(src, srcRow, getMyTableKeys());
			}
		};
		myTableIndex.action();
		//Build index for priceTable
		TableStaticIndexAdapter priceTableIndex = new TableStaticIndexAdapter(priceTable) {
			@Override
			public String getIndexKey() {
				return BsRuleCheckerUtil.getKeyStr(src, srcRow, new String[]{"proId", "unitId"});
			}
		};
		priceTableIndex.action();
		
		//Initial whole show table
		SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
		showTable.addField(new SqlTableField("itemNo", String.class));
		showTable.addField(new SqlTableField("proId", Long.class));
		showTable.addField(new SqlTableField("basicUnitId", Long.class));
		
		TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);
		
		// srcTable keeps the ungrouped lines so a group can be traced back to a footer row.
		// loadChkTable adds curItemNo and curQty to this same table before building the grouped
		// one.
		SqlTable srcTable = chkTable;
		chkTable = loadChkTable(entity.getModuleType(), chkTable, priceTable, priceTableIndex, item, beId, sumMethod);
		
		//Loop through all row
		for (int rec = 1; rec <= chkTable.size(); rec++) {
			//When condition index exists, only check rows whose keys exist in condition table
			if (condChkIndex != null && condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0) {
				continue; 
			}
		
			//Check condition formula on current row
			if (!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) {
				continue;
			}
			
			//Get MoqMpq index
			int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, getMyTableKeys()));
			//Footer row that the grouped row was first copied from
			int srcRow = MacSqlTableLib.seek(srcTable, keys, chkTable, rec);
			
			//Get parameter
			for (BsRuleParam param : paramList) {
				//param exists service name and method name, use service to get parameter
				if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
					BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), srcRow, tolerance);
					continue;
				}
				//fill tolerance
				if (param.getName().equals("tolerance")) {
					param.setValue(tolerance);
					continue;
				}
				//fill current row quanity
				if (param.getName().equals("curQty")) {
					// curQty is the group's quantity after unit conversion and merging, not a
					// single line's qty.
					double value = chkTable.getDouble(rec, "curQty");
					param.setValue(value);
					continue;
				}
				//fill value in myTable, because this is static field
				if (myTable.isFieldExist(param.getName())) {
					// Any other parameter named like a myTable field takes that product's value; a
					// product missing from myTable gives 0.
					double value = 0d;
					if (myIndex > 0) {
						value = myTable.getDouble(myIndex, param.getName());
					}
					param.setValue(value);
				}
			}
			//Get current row value
			Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
			//validate current row result
			if (ConvertLib.toBoolean(result)) {
				Object retValue = null;
				if (item.getFormula().equals(item.getRetFormula())) {
					retValue = result; //same formula, reuse computed result
				} else {
					retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList); 
				}
				//add row to show table if return true
				int rowIndex = showTable.addRow();
				showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(), retValue));
				//copy parameter to show table
				for (BsRuleParam param : paramList) {
					showTable.setValue(rowIndex, param.getName(), BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));
				}
				
				// For a merged group this is the comma-joined list of item numbers, such as "1,3".
				showTable.setValue(rowIndex, "itemNo", chkTable.getValueStr(rec, "curItemNo"));
				showTable.setValue(rowIndex, "proId", chkTable.getValue(rec, "proId"));
				// basicUnitId stays unset when the product had no info row.
				if (myIndex > 0) {
					showTable.setValue(rowIndex, "basicUnitId", myTable.getValue(myIndex, "basicUnitId"));
				}
				
			}
		}
		
		chkResult.setBeId(beId);
		//Set check result status
		chkResult.setStatus(showTable.size() == 0);
		//Set Show Table
		chkResult.setShowTable(showTable);
		//Add Browse Item
		chkResult.setBrowseItems(getBrowseItems(entity.getModuleType(), item, beId));
		//Add Return Value
		chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));
		return chkResult;
	}

	private String[] getKeys(BsRuleItem item, String sumMethod) {
		if (sumMethod.equals("pro")) {
			return new String[]{"proId"};
		} else if (sumMethod.equals("disc")) {
			return new String[]{"proId", "disc"};
		} else {
			return new String[]{"proId", "itemNo"};
		}
	}
	
	private String[] getMyTableKeys() {
		return new String[]{"proId"};
	}
	
	private List<SqlTable> loadProcoInfo(BsRuleItem item, Long beId, String tDate, Long venId, SqlTable checkTable) {
		// venId is written onto each line so the XML sent to the procedure pairs each proId with
		// the document's vendor.
		checkTable.addField(new SqlTableField("venId", Long.class));
		for (int i = 1; i <= checkTable.size(); i++) {
			checkTable.setValue(i, "venId", venId);
		}
		String proList = MacXMLUtil.buildXmlString(checkTable, new String[]{ "proId", "venId" });
		// The procedure receives the business entity, the product/vendor XML and the document
		// date-time, and its result sets come back as a list.
		String sql = "CALL l_poqmpq (" + beId + ", '" + proList + "', '" + tDate + "')";
		return CawDs.getSqlResults(sql);
	}
	
	private SqlTable loadChkTable(String moduleName, SqlTable chkTable, SqlTable priceTable, TableStaticIndexAdapter priceTableIndex, BsRuleItem item, long beId, String sumMethod) {
		chkTable.addField(new SqlTableField("curItemNo", String.class));
		chkTable.addField(new SqlTableField("curQty", Double.class));
		
		SqlTable myTable = chkTable.genEmptyTable();
		
		for (int rec = 1; rec <= chkTable.size(); rec++) {
			int priceIndex = priceTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, new String[]{"proId", "unitId"}));
			
			if (priceIndex > 0) {
				// Casting ratioN to double avoids integer division. Qty 3 with ratioN 12 and
				// ratioD 1 gives curQty 36, while ratioN 1 over ratioD 12 gives 0.25 for the same
				// 3 instead of 0. The result is rounded to the module's quantity decimals.
				double qty = MathLib.round(
						chkTable.getDouble(rec, "qty") * ((double) priceTable.getInteger(priceIndex, "ratioN") / priceTable.getInteger(priceIndex, "ratioD")), 
						TradeUtil.getQtyDecimal(beId, moduleName));
				chkTable.setValue(rec, "curQty", qty);
			} else {
				// Without a price row for that product and unit, the quantity is used unconverted.
				chkTable.setValue(rec, "curQty", chkTable.getDouble(rec, "qty"));
			}
			
			chkTable.setValue(rec, "curItemNo", chkTable.getValueStr(rec, "itemNo"));
		
			int myIndex = -1;
			// Linear search through the groups built so far, comparing key strings built from
			// getKeys, so groups keep the order in which their first line appears.
			for (int i = 1; i <= myTable.size(); i++) {
				if (BsRuleCheckerUtil.getKeyStr(myTable, i, getKeys(item, sumMethod))
						.equals(BsRuleCheckerUtil.getKeyStr(chkTable, rec, getKeys(item, sumMethod)))) {
					myIndex = i;
					break;
				}
			}

			// The first line of a group is copied whole, curQty included. Later lines only append
			// their item number and have their other fields combined through calcMapping.
			if (myIndex == -1) {
				myIndex = myTable.addRow();
				SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
			} else {
				//item no accumulate
				myTable.setValue(myIndex, "curItemNo", myTable.getValueStr(myIndex, "curItemNo") + "," + chkTable.getValueStr(rec, "curItemNo"));
				//other field accumulate according to mapping definition
				BsRuleCheckerUtil.calcMapping(item, myTable, myIndex, chkTable, rec);
			}
		}
		
		//Calculate mapping in myTable if group by
		BsRuleCheckerUtil.calcMapping_avg(item, myTable);
		return myTable;
	}

	/**
	 * Only a rule named lessMOQ shows the poq column; any other rule shows mpq.
	 */
	private boolean checkMOQ(BsRuleItem item) {
		return "lessMOQ".equals(item.getName());
	}
	
	private List<BrowseItem> getBrowseItems(String moduleName, BsRuleItem item, long beId) {
		int d = TradeUtil.getQtyDecimal(beId, moduleName);
		//Initial browse
		List<BrowseItem> bsItems = new ArrayList<>();
		bsItems.add(new BrowseItem("itemNo", "cawText", "item", "char30"));
		bsItems.add(new BrowseItem("proId", "cawLookup", "ce01_core.proCode","pro"));
		bsItems.add(new BrowseItem("curQty", "cawNum", "ce01_core.qty", "n_number11_4", 120, false, d));
		if (checkMOQ(item)) {
			bsItems.add(new BrowseItem("poq", "cawNum", "ce01_core.poq", "n_number11_4", 120, false, d));
		} else {
			bsItems.add(new BrowseItem("mpq", "cawNum", "ce01_core.mpq", "n_number11_4", 120, false, d));
		}
		bsItems.add(new BrowseItem("basicUnitId", "cawLookup", "ce01_core.basicUnit", "proUnit"));
		
		return bsItems;
	}
	
}
