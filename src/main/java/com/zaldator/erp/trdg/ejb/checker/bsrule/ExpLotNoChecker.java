/*
 * Flags document lines whose lot expiry fails a configurable rule formula, and runs only for a
 * business entity that uses lot numbers with expiry checking. explotno gets its rows from
 * loadChkTable. These are either the footer rows themselves or footer rows joined to their lot
 * table by footerKey, and in both cases lotno, lotnoLot and expiry are then refreshed from
 * lotcost. Each row that passes the condition index and condition formula gets its parameters
 * filled and the formula evaluated. Rows where the formula is true go to the show table, with a
 * message locator for the lotno cell. getBrowseItems defines the columns shown for those rows.
 */
package com.zaldator.erp.trdg.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExpLotNoChecker {

	/**
	 * Returns null when lot expiry is not in use or there are no rows to check. Otherwise status
	 * is true only when no row satisfied the formula, and each flagged row adds one show-table row
	 * and one locator in the same order.
	 */
	public BsRuleChkResult explotno(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
		long beId = entity.getMainData().getLong(1, "beId");
		
		if (TradeUtil.getUseLotno(beId) && TradeUtil.checkUseLotnoExpDate(beId)) {
			
			String[] keys = getKeys(item);
			
			SqlTable chkTable = loadChkTable(item, beId, entity);
			
			if (chkTable == null || chkTable.size() <= 0) {
				return null; //Invalid
			}
			
			List<MsgLocator> locators = new ArrayList<>();
	
			//Initial whole show table
			SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
			showTable.addField(new SqlTableField("proId", Long.class));
			showTable.addField(new SqlTableField("bDesc", String.class));
			showTable.addField(new SqlTableField("qty", Number.class));
			showTable.addField(new SqlTableField("unitId", Long.class));
			showTable.addField(new SqlTableField("lotNo", String.class));
			showTable.addField(new SqlTableField("lotnoLot", String.class));
			showTable.addField(new SqlTableField("tDate", Date.class));
			showTable.addField(new SqlTableField("expDate", Date.class));
			
			// The document date is formatted once as yyyyMMdd, the same form used for the per-row
			// expDate parameter, so both reach the formula in the same shape.
			String tDate = DateFormatLib.date2Str((Date)entity.getMainData().getValue(1, "tDate"), "yyyyMMdd");
			
			// The index is keyed on lotNoId from getKeys, so the seek below matches condition rows
			// to lots rather than to footer lines.
			TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);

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
				//Get parameter
				for (BsRuleParam param : paramList) {
					//param exists service name and method name, use service to get parameter
					if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
						// In lot-table mode the check rows are lot rows, but processParam reads
						// the footer table, so it is given the footer row saved in footerRow. For
						// example, two lots under footer row 2 both pass row 2. Without that field
						// the check row is itself a footer row.
						int paramRow = chkTable.isFieldExist("footerRow") ? chkTable.getInteger(rec, "footerRow") : rec;
						BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), paramRow, tolerance);
						continue;
					}
					//fill tolerance
					if (param.getName().equals("tolerance")) {
						param.setValue(tolerance);
						continue;
					}

					if (param.getName().equals("tDate")) {
						param.setValue(tDate);
						continue;
					}
					
					if (param.getName().equals("expDate")) {
						// Read per row because each lot has its own expiry, while tDate is one
						// value for the whole document.
						// The table keeps a missing expiry as the empty date (1900-01-01).
						Date expDate = (Date)chkTable.getValue(rec, "lotnoExpDate");
						String value = DateLib.isEmptyDate(expDate) ? "" : DateFormatLib.date2Str(expDate, "yyyyMMdd");
						// A lot with no expiry gets 99991231, the largest yyyyMMdd value, so it
						// sorts after any real date instead of reaching the formula as an empty
						// string.
						if (value.isEmpty())
							value = "99991231";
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
					
					showTable.setValue(rowIndex, "proId", chkTable.getValue(rec, "proId"));
					showTable.setValue(rowIndex, "bDesc", chkTable.getValue(rec, "bDesc"));
					showTable.setValue(rowIndex, "qty", chkTable.getValue(rec, "qty"));
					showTable.setValue(rowIndex, "unitId", chkTable.getValue(rec, "unitId"));
					showTable.setValue(rowIndex, "lotNo", chkTable.getValueStr(rec, "lotno"));
					showTable.setValue(rowIndex, "lotnoLot", chkTable.getValueStr(rec, "lotnoLot"));
					showTable.setValue(rowIndex, "tDate", entity.getMainData().getValue(1, "tDate"));
					showTable.setValue(rowIndex, "expDate", chkTable.getValue(rec, "lotnoExpDate"));
					
					//added row to locator, get error message locator cell for showing message button
					int msgLocatorRow = chkTable.getInteger(rec, "msgLocatorRow");
					// The message points at the lot table when lots live in their own table, using
					// the lot row number kept in msgLocatorRow; otherwise it points at the footer
					// row itself.
					String tableName = (!TradeUtil.checkUseLotnoTable(beId, entity.getModuleType())) ? item.getChkTable() : getLotNoTableName(item.getChkTable());
					locators.add(new MsgLocator(tableName, "lotno", msgLocatorRow));		
				}
			}
			
			BsRuleChkResult chkResult = new BsRuleChkResult();
			chkResult.setBeId(beId);
			//Set check result status
			chkResult.setStatus(showTable.size() == 0);
			//Set Show Table
			chkResult.setShowTable(showTable);
			//Add Browse Item
			chkResult.setBrowseItems(getBrowseItems(entity.getModuleType(), item, beId));
			//Add Return Value
			chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));
			//set locators for message button
			chkResult.setLocators(locators);
			//return check result
			return chkResult;		
		} else
			return null;
	}

	/**
	 * Builds the rows to check and may add fields to the tables returned by entity.getData. The
	 * returned table has lotno, lotnoLot, lotnoExpDate and msgLocatorRow fields, and in lot-table
	 * mode also footerRow.
	 */
	private SqlTable loadChkTable(BsRuleItem item, long beId, SqlEntity entity) {
		SqlTable chkTable = null;
		// Without a separate lot table each footer row holds one lot, so the footer table is
		// checked directly, and a footer-level expDate, if present, is copied into lotnoExpDate.
		if (!TradeUtil.checkUseLotnoTable(beId, entity.getModuleType())) {
			chkTable = entity.getData(item.getChkTable());
			//add lotnoExpDate field if not exist
			if (!chkTable.isFieldExist("lotnoExpDate")) {
				//add field
				chkTable.addField(new SqlTableField("lotnoExpDate", Date.class));
				//copy expDate to lotnoExpDate
				if (chkTable.isFieldExist("expDate")) {
					for (int i = 1; i <= chkTable.size(); i++) {
						chkTable.setValue(i, "lotnoExpDate", chkTable.getValue(i, "expDate"));
					}
				}
			}
			//Add message locator row
			chkTable.addField(new SqlTableField("msgLocatorRow", Integer.class));
			// Here a row's locator is its own footer row number.
			for (int i = 1; i <= chkTable.size(); i++) {
				chkTable.setValue(i, "msgLocatorRow", i);
			}
		} else {
			//Lotno Table
			SqlTable chkTableFooter = entity.getData(item.getChkTable());
			SqlTable chkTableLotno = entity.getData(getLotNoTableName(item.getChkTable()));
			// Starts from the footer's fields with no rows, so each copied footer row keeps all
			// its columns plus the lot fields added next.
			SqlTable myTable = chkTableFooter.genEmptyTable();
			myTable.addField(new SqlTableField("lotno", String.class));
			myTable.addField(new SqlTableField("lotnoLot", String.class));
			myTable.addField(new SqlTableField("lotnoExpDate", Date.class));
			myTable.addField(new SqlTableField("msgLocatorRow", Integer.class));
			myTable.addField(new SqlTableField("footerRow", Integer.class));
			
			// Prefers lotnoExpDate over expDate on the lot table. When neither exists the name
			// stays empty and the expiry is left for the lotcost lookup to fill.
			String expDateField = "";
			if (chkTableLotno.isFieldExist("lotnoExpDate")) {
				expDateField = "lotnoExpDate";
			} else if (chkTableLotno.isFieldExist("expDate")) {
				expDateField = "expDate";
			}
			
			// Matches on footerKey in a nested loop: a footer row with three lot rows yields three
			// check rows, and a footer row without lot rows yields none.
			for (int i = 1; i <= chkTableFooter.size(); i++) {
				String footerKey = chkTableFooter.getValueStr(i, "footerKey");
				for (int j = 1; j <= chkTableLotno.size(); j++) {
					if (chkTableLotno.getValueStr(j, "footerKey").equals(footerKey)) {
						//match footer key, copy row
						int index = SqlTableLib.copyRow(i, chkTableFooter, myTable);
						myTable.setValue(index, "lotNoId", chkTableLotno.getValue(j, "lotNoId"));
						myTable.setValue(index, "lotno", chkTableLotno.getValue(j, "lotno"));
						// a record loaded without its page (the REST check) has no lotnoLot or expiry on
						// its lot rows; the lotcost lookup below gives them
						if (chkTableLotno.isFieldExist("lotnoLot"))
							myTable.setValue(index, "lotnoLot", chkTableLotno.getValue(j, "lotnoLot"));
						if (!expDateField.isEmpty())
							myTable.setValue(index, "lotnoExpDate", chkTableLotno.getValue(j, expDateField));
						// The lot row's qty replaces the footer qty, so each check row shows the
						// quantity of that lot alone.
						myTable.setValue(index, "qty", chkTableLotno.getValue(j, "qty"));
						// j is the row in the lot table and is used later to place the message on
						// that lot's cell; i is kept so footer-level parameters can still be read.
						myTable.setValue(index, "msgLocatorRow", j);
						myTable.setValue(index, "footerRow", i);
					}
				}	
			}
			
			//Copy To chkTable
			chkTable = myTable;
			
		}
		
		// Seeded with -1 so the IN lists below are never empty; lot ids 5 and 7 give "-1,5,7".
		StringBuffer lotnoIds = new StringBuffer("-1");
		
		for (int i = 1; i <= chkTable.size(); i++) {
			lotnoIds.append("," + chkTable.getLong(i, "lotNoId"));
		}
		
		// The first branch takes lotcost rows whose id has no lotcostcp row, and the second takes
		// lotcostcp rows, so an id present in lotcostcp is read from there.
		String sql = new StringBuilder().append("select id as lotNoId, lotno, lotnoLot, expDate from lotcost a where ")
				.append("a.id in (").append(lotnoIds.toString()).append(") and ")
				.append("a.id not in (select b.lotnoId from lotcostcp b)")
				.append(" union all ")
				.append("select lotNoId, lotno, lotnoLot, expDate from lotcostcp where lotNoId in (").append(lotnoIds.toString()).append(");")
				.toString();
		SqlTable lotcost = CawDs.getSqlResult(sql);
		if (lotcost != null && lotcost.size() > 0) {
			for (int i = 1; i <= chkTable.size(); i++) {
				// Rows without a lot id are skipped and keep the values loaded from the entity.
				if (chkTable.getLong(i, "lotNoId") == 0) {
					continue;
				}
				// j is the lotcost row with the same lotNoId, 0 or less when the id was not
				// returned. On a match, the database values overwrite lotno, lotnoLot and expiry.
				int j = MacSqlTableLib.seek(lotcost, new String[]{"lotNoId"}, chkTable, i);
				if (j > 0) {
					chkTable.setValue(i, "lotno", lotcost.getValue(j, "lotno"));
					chkTable.setValue(i, "lotnoLot", lotcost.getValue(j, "lotnoLot"));
					chkTable.setValue(i, "lotnoExpDate", lotcost.getValue(j, "expDate"));
				}
			}
		}
		
		return chkTable;
	}

	/**
	 * The key is lotNoId whatever the item; getCondChkIndex and the per-row seek both rely on this
	 * same key.
	 */
	private String[] getKeys(BsRuleItem item) {
		return new String[]{"lotNoId"};
	}
	
	/**
	 * The lot table name is the footer name with "lot" appended, so "line" gives "linelot".
	 */
	private String getLotNoTableName(String footer) {
		return footer + "lot";
	}
	
	private List<BrowseItem> getBrowseItems(String moduleName, BsRuleItem item, long beId) {
		int d = TradeUtil.getQtyDecimal(beId, moduleName);
		//Initial browse
		List<BrowseItem> bsItems = new ArrayList<>();
		bsItems.add(new BrowseItem("proId", "cawLookup", "ce01_core.proCode","trdgpro", 150));
		bsItems.add(new BrowseItem("bDesc", "cawText", "ce01_core.bDesc", "char80"));
		bsItems.add(new BrowseItem("qty", "cawNum", "ce01_core.qty", "n_number11_4", 120, false, d));
		bsItems.add(new BrowseItem("unitId", "cawLookup", "ce01_core.unit", "proUnit"));
		bsItems.add(new BrowseItem("lotNo", "cawText", "ce01_core.lotno", "char80"));
		// The lotnoLot column is shown only when checkSoleLotno is false for the business entity.
		if (!TradeUtil.checkSoleLotno(beId)) {
			bsItems.add(new BrowseItem("lotnoLot", "cawText", "ce01_trdg.lotnoLot", "char80"));	
		}
		bsItems.add(new BrowseItem("tDate", "cawDate", "ce01_core.tranDate", "date"));
		bsItems.add(new BrowseItem("expDate", "cawDate", "ce01_trdg.expDate", "date"));
		
		return bsItems;
	}
	
}
