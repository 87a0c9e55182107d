/*
 * Checks a consignment document against a maximum credit-period rule. It first loads the invoice
 * data through a stored procedure picked by whether the rule's check table is receivable-side.
 * Then, for each check-table row that passes the rule's conditions, it fills the rule parameters,
 * evaluates the formula, and adds a display row when the result is true. All display rows take
 * their invoice details from row 1 of the loaded table. The result passes only when no display row
 * was added, and the dueAmt column is dropped when the document's own values replaced the loaded
 * ones.
 */
package com.zaldator.erp.consignac.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConsignacOverMaxcpChecker {
	/**
	 * Returns null, not a failed result, in three cases: the check table is empty, the loaded
	 * table has no rows, or the transaction type is empty and no siCode was loaded.
	 */
	public BsRuleChkResult overMaxcp(BsRuleItem item, List<BsRuleParam> paramList, 
			List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
		
		BsRuleChkResult chkResult = new BsRuleChkResult();
		SqlTable chkTable = entity.getData(item.getChkTable());
		if (chkTable == null || chkTable.size() <= 0) {
			return null;
		}
		
		String cusField = getCusField(item);
		String tranType = getTranType(item);
		// Check rows are matched against the condition index by their id value alone.
		String[] keys = {"id"};
		// load overdue data
		Long beId = entity.getMainData().getLong(1, "beId");
		Long tranId = entity.getMainData().getLong(1, "id");
		Long cusId = entity.getMainData().getLong(1, cusField);
		Long curId = entity.getMainData().getLong(1, "curId");
		
		List<SqlTable> resultList = loadMaxcp(item, beId, tranType, tranId, cusId, curId);
		// Only the first result set from the procedure is used, and only its first row.
		SqlTable myTable = resultList.get(0);
		
		if (myTable == null || myTable.size() == 0) {
			return null;
		}
		boolean flag = false;
		
		// With a non-empty type, the document's own code, tDate, cpDate and amt replace the loaded
		// row in two cases. One is when no siCode was loaded; the other is when the loaded
		// maxcpDate string sorts after the document's cpDate string. flag records that the swap
		// happened.
		if (tranType.isEmpty()) {
			if (myTable.getValueStr(1, "siCode").isEmpty()) {
				return null;
			}
		}else if (myTable.getValueStr(1, "siCode").isEmpty() || myTable.getValueStr(1, "maxcpDate").compareTo( entity.getMainData().getValueStr(1,"cpDate"))>0) {
			flag = true;
			myTable.setValue(1, "siCode", entity.getMainData().getValue(1, "code"));
			myTable.setValue(1, "siDate", entity.getMainData().getValue(1, "tDate"));
			myTable.setValue(1, "maxcpDate", entity.getMainData().getValue(1, "cpDate"));
			myTable.setValue(1, "dueAmt", entity.getMainData().getValue(1, "amt"));
		}

		
		// Starts with columns for the return value and each parameter, then adds the invoice
		// columns that are filled for each failing row.
		SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
		showTable.addField(new SqlTableField("siCode", String.class));
		showTable.addField(new SqlTableField("siDate", String.class));
		showTable.addField(new SqlTableField("cpDate", String.class));
		showTable.addField(new SqlTableField("dueDays", Number.class));
		showTable.addField(new SqlTableField("curCode", String.class));
		showTable.addField(new SqlTableField("dueAmt", Number.class));
		
		TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);
		
		for (int rec=1; rec<=chkTable.size(); rec++) {
			// A null index means the rule has no conditions, so every check-table row is
			// evaluated.
			if (condChkIndex == null || condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys))>0) {
				// process parameter value
				for (BsRuleParam param : paramList) {
					// Parameters with both an EJB class and method are computed by that hook for
					// the current row. The others are filled by name, and any other name keeps
					// whatever value it already had.
					if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
						BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), rec, tolerance);
					}else{
						if (param.getName().equals("tolerance")) {
							param.setValue(tolerance);
						}else if (param.getName().equals("sysDate")) {
							String value = DateFormatLib.date2Str((Date)myTable.getValue(1, "sysDate"), "yyyyMMdd");
							param.setValue(value);
						}else if (param.getName().equals("maxcpDate")) {
							// maxcp is a day count added to the loaded maxcpDate, so a maxcp of 30
							// gives the date 30 days later, formatted as yyyyMMdd for the formula.
							int maxcp = myTable.getInteger(1, "maxcp");
							Date maxcpDate = DateLib.dateAdd(
									(Date) myTable.getValue(1, "maxcpDate"), maxcp, "day");
							
							String value = DateFormatLib.date2Str(maxcpDate, "yyyyMMdd");
							param.setValue(value);
						}
					}
				}
				// process formula
				Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
				
				if (ConvertLib.toBoolean(result)) {
					Object retValue = null;
					// When both formula strings match, the first result is reused rather than
					// evaluated a second time.
					if (item.getFormula().equals(item.getRetFormula())) { // use same formula
						retValue = result;
					}else { // process retFormula
						retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
					}
					
					int rowIndex = showTable.addRow();
					showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(), retValue));
					// Each parameter's value is recorded under its own column name, converted by
					// the parameter's type.
					for (BsRuleParam param : paramList) {
						showTable.setValue(rowIndex, param.getName(), BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));
					}
					showTable.setValue(rowIndex, "siCode", myTable.getValue(1, "siCode"));
					
					Date siDate = (Date)myTable.getValue(1, "siDate");
					Date sysDate = (Date)myTable.getValue(1, "sysDate");
				
					Date cpDate = (Date)myTable.getValue(1, "maxcpDate");
					showTable.setValue(rowIndex, "siDate", DateLib.dateToString(siDate));
					showTable.setValue(rowIndex, "cpDate", DateLib.dateToString(cpDate));
					// One is added to the day difference from DateLib.dateDiff, so a difference of
					// 0 days shows as 1.
					showTable.setValue(rowIndex, "dueDays", DateLib.dateDiff(cpDate, sysDate, "day")+1L);
					showTable.setValue(rowIndex, "curCode", myTable.getValue(1, "curCode"));
					showTable.setValue(rowIndex, "dueAmt", myTable.getValue(1, "dueAmt"));
				}
			}
		}
		
		chkResult.setBeId(beId);
		// True, meaning the rule passes, only when no check row produced a display row.
		chkResult.setStatus(showTable.size() == 0);	
		chkResult.setShowTable(showTable);
		chkResult.setBrowseItems(getBrowseItems(flag));
		chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));
		
		return chkResult;
	}
	
	private List<SqlTable> loadMaxcp(BsRuleItem item, Long beId, String tranType, Long tranId, Long cusId, Long curId) {
		String sql = "";
		// Receivable-side tables call l_maxcp_ar, and all other tables call l_maxcp_ap with the
		// same argument order.
		if (fromAR(item)) {
			sql = "CALL l_maxcp_ar (" + beId + ", '" + tranType + "', "
					+ tranId + ", " + cusId + ", " + curId + ")";
		}else {
			sql = "CALL l_maxcp_ap (" + beId + ", '" + tranType + "', "
					+ tranId + ", " + cusId + ", " + curId + ")";
		}
		return CawDs.getSqlResults(sql);
	}
	
	/**
	 * Only the consignmainco and consignmaincdn check tables count as receivable-side, and that
	 * choice also selects the customer or vendor id field.
	 */
	private boolean fromAR(BsRuleItem item) {
		return MacUtil.isIn(item.getChkTable(), new String[] { "consignmainco", "consignmaincdn"}) ? true : false;
	}
	
	private String getCusField(BsRuleItem item) {
		return fromAR(item) ? "cusId" : "venId";
	}
	
	private String getTranType(BsRuleItem item) {
		// The empty result sends overMaxcp down its empty-type branch, which ends the check when
		// no siCode was loaded.
		return fromAR(item) ? "" : "";
	}
	/**
	 * dueAmt is left out when flag is set, because in that case the amount came from the document
	 * rather than the loaded invoice.
	 */
	private List<BrowseItem> getBrowseItems(boolean flag) {
		List<BrowseItem> bsItems = new ArrayList<>();
		bsItems.add(new BrowseItem("siCode", "cawText", "ce01_core.invoiceNo", "char30"));
		bsItems.add(new BrowseItem("siDate", "cawText", "ce01_core.invDate", "char30"));
		bsItems.add(new BrowseItem("cpDate", "cawText", "ce01_core.cpDate", "char30"));
		bsItems.add(new BrowseItem("dueDays", "cawText", "ce01_ac.overDueDays", "number4_0"));
		bsItems.add(new BrowseItem("curCode", "cawText", "ce01_core.cur", "char30"));
		if (!flag) {
			bsItems.add(new BrowseItem("dueAmt", "cawNum", "ce01_core.cpAmt", "n_number16_2"));
		}
		return bsItems;
	}
	
}
