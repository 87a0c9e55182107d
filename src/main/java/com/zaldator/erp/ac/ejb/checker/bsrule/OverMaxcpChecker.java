/*
 * Checks whether a transaction goes past the party's maximum credit period. The rule's check table
 * name decides the AR or AP side, the party field and the transaction type. The first result set
 * of l_maxcp_ar or l_maxcp_ap holds the party's earlier invoice data. When a transaction type is
 * known, the current transaction is added as another row, so it is judged alongside the earlier
 * invoices. The formula is then evaluated once per invoice row for each qualifying check-table
 * row, with the dates given as yyyyMMdd strings. Each row that is true is recorded, and the check
 * passes only when none are.
 */
package com.zaldator.erp.ac.ejb.checker.bsrule;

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

/**
 * <p>Business rule checker for over max credit period:
 * 是否超过信用期，最晚可付款日期</p>
 */
public class OverMaxcpChecker {
    
    /**
     * Returns null when the check table is empty, when the procedure returns no rows, or, for
     * tables without a transaction type, when the first row has no siCode.
     */
    public BsRuleChkResult overMaxcp(BsRuleItem item, 																			//规则
                                           List<BsRuleParam> paramList, 															//参数
                                           List<BsRuleCond> condList, 																//条件
                                           SqlEntity entity, 																		//实体
                                           double tolerance) {																		//容错
    	
    	BsRuleChkResult chkResult = new BsRuleChkResult();

        SqlTable chkTable = entity.getData(item.getChkTable());
        if (chkTable == null || chkTable.size() <= 0) {
            return null;
        }

        String cusField = getCusField(item);
        String tranType = getTranType(item);
        String[] keys = {"id"};
        Long beId = entity.getMainData().getLong(1, "beId");
        Long tranId = entity.getMainData().getLong(1, "id");
        Long cusId = entity.getMainData().getLong(1, cusField);
        Long curId = entity.getMainData().getLong(1, "curId");

        // Only the first result set is used.
        List<SqlTable> resultList = loadMaxcp(item, beId, tranType, tranId, cusId, curId);
       
        SqlTable myTable = resultList.get(0);
 
        if (myTable == null || myTable.size() == 0) {
            return null;
        }

        boolean flag = false;
        
        // An empty tranType means check tables such as "mainso" or "maindn". There the procedure
        // rows are checked as they are, with nothing added.
        if(tranType.isEmpty()) {
        	if(myTable.getValueStr(1, "siCode").isEmpty()) {
        		return null;
        	}
        }else {
        	// flag is set when there is no earlier invoice, or when the procedure's maxcpDate
        	// string sorts after this transaction's cpDate string. The two dates are compared as
        	// text.
        	if(myTable.getValueStr(1, "siCode").isEmpty() || 
       			myTable.getValueStr(1, "maxcpDate").compareTo(entity.getMainData().getValueStr(1, "cpDate")) > 0 ) {
    			flag = true;
    		}
        	
        	// With no earlier invoice, row 1 itself is filled with the transaction's values.
        	// Otherwise a new row is added, and it copies cusId, maxcp, sysDate and curCode from
        	// row 1.
        	int newRow = 1;
        	if(!myTable.getValueStr(1, "siCode").isEmpty()) {
        		//有交易发票
        		newRow = myTable.addRow();
        		myTable.setValue(newRow, "cusId", myTable.getValue(1, "cusId"));
            	myTable.setValue(newRow, "maxcp", myTable.getValue(1, "maxcp"));
            	myTable.setValue(newRow, "sysDate", myTable.getValue(1, "sysDate"));
            	myTable.setValue(newRow, "curCode", myTable.getValue(1, "curCode"));
        	}
        	
    		myTable.setValue(newRow, "siCode", entity.getMainData().getValue(1, "code"));
    		myTable.setValue(newRow, "siDate", entity.getMainData().getValue(1, "tDate"));
    		// The transaction's cpDate is stored as maxcpDate. The maxcpDate parameter later adds
    		// maxcp days to it.
    		myTable.setValue(newRow, "maxcpDate", entity.getMainData().getValue(1, "cpDate"));
    		myTable.setValue(newRow, "dueAmt", entity.getMainData().getValue(1, "amt"));
        }
        
        SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
        showTable.addField(new SqlTableField("siCode", String.class));
        showTable.addField(new SqlTableField("siDate", String.class));
        showTable.addField(new SqlTableField("cpDate", String.class));
        showTable.addField(new SqlTableField("dueDays", Number.class));
        showTable.addField(new SqlTableField("curCode", String.class));
        showTable.addField(new SqlTableField("dueAmt", Number.class));
        
        TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);

        for (int rec = 1; rec <= chkTable.size(); rec++) {
            if (condChkIndex != null) {
                if (condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0) {
                    continue;
                } // 该条件不满足, 不继续
            }

            if (!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) {
                continue;
            }

            // The formula runs once for each myTable row, so a single check-table record can add
            // several show rows, one per overdue invoice.
            for(int k=1; k <= myTable.size();k++) {
            	// Unbound parameters other than tolerance, sysDate and maxcpDate are not set here,
            	// so they keep whatever value they already had.
            	for (BsRuleParam param : paramList) {
                    if (StringLib.isEmpty(param.getEjbClass()) || StringLib.isEmpty(param.getEjbMethod())) {
                        if (param.getName().equals("tolerance")) {
                            param.setValue(tolerance);
                        } else if(param.getName().equals("sysDate")){ //系统日期
                        	String value = DateFormatLib.date2Str((Date)myTable.getValue(k, "sysDate"), "yyyyMMdd");
                            param.setValue(value);
                        } else if(param.getName().equals("maxcpDate")) { //最大信用期日期
                        	int maxcp = myTable.getInteger(k, "maxcp");
                        	// maxcpDate plus maxcp days is formatted as yyyyMMdd, so formula
                        	// comparisons between same-width strings follow date order. Example:
                        	// maxcp 30 moves day D to D+30.
                        	Date maxcpDate = DateLib.dateAdd((Date)myTable.getValue(k, "maxcpDate"), maxcp, "day");
                        	String value = DateFormatLib.date2Str(maxcpDate, "yyyyMMdd");
                            param.setValue(value);
                        }
                    } else {
                        BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), rec, tolerance);
                    }
                }
            	
            	Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);

            	if (ConvertLib.toBoolean(result)) {
                    Object retValue = null;
                    if (item.getFormula().equals(item.getRetFormula())){
                        retValue = result;
                    }else{
                        retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
                    }
                    int rowIndex = showTable.addRow();
                    showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(), retValue));
                    for (BsRuleParam param : paramList) {
                        showTable.setValue(rowIndex, param.getName(), BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));
                    }
                    
                    showTable.setValue(rowIndex, "siCode", myTable.getValue(k, "siCode"));
                    Date siDate = (Date)myTable.getValue(k, "siDate");
                    Date sysDate = (Date)myTable.getValue(k, "sysDate");
                    // The displayed cpDate is the raw maxcpDate from the row, without the maxcp
                    // days added for the formula.
                    Date cpDate = (Date)myTable.getValue(k, "maxcpDate");
                    showTable.setValue(rowIndex, "siDate", DateLib.dateToString(siDate));
                    showTable.setValue(rowIndex, "cpDate", DateLib.dateToString(cpDate));
                    // dueDays is DateLib.dateDiff of cpDate and sysDate in days, plus one.
                    showTable.setValue(rowIndex, "dueDays", DateLib.dateDiff(cpDate, sysDate, "day") + 1L );
                    showTable.setValue(rowIndex, "curCode", myTable.getValue(k, "curCode"));
                    showTable.setValue(rowIndex, "dueAmt", myTable.getValue(k, "dueAmt"));
                }
            }
        }

        chkResult.setBeId(beId);
        chkResult.setStatus(showTable.size() == 0);
        chkResult.setShowTable(showTable);
        chkResult.setBrowseItems(getBrowseItems(flag));
        chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));

        return chkResult;
    }

    private List<SqlTable> loadMaxcp(BsRuleItem item, Long beId, String tranType, Long tranId, Long cusId, Long curId) {
    	String sql = "";
		// These four check tables are the AR side, and any other table goes to the AP procedure.
		if(fromAR(item)) {  //AR种类
			sql = "CALL l_maxcp_ar (" + beId + ", '" + tranType + "', " + tranId  + ", " + cusId + ", " + curId + ")";
		}else {
			sql = "CALL l_maxcp_ap (" + beId + ", '" + tranType + "', " + tranId  + ", " + cusId + ", " + curId + ")";
		}
		
    	return CawDs.getSqlResults(sql);
	}
    
    private boolean fromAR(BsRuleItem item) {
		return MacUtil.isIn(item.getChkTable(), new String[]{"mainso", "maindn", "maintar", "mainartran"});
	}

    /**
     * mainartran maps to aiCusId and mainaptran to aiVenId. Other AR tables map to cusId, and all
     * remaining tables to venId.
     */
    private String getCusField (BsRuleItem item) {
    	//MainArTran AR客户
    	if("mainartran".equals(item.getChkTable())) {
    		return "aiCusId";
    	}else if("mainaptran".equals(item.getChkTable())) {
    		return "aiVenId";
    	}
    	return (fromAR(item) ? "cusId" : "venId");
    }

    /**
     * Only these four tables map to a transaction type. Any other table gives "", which makes
     * overMaxcp check the procedure rows without adding the transaction.
     */
    private String getTranType (BsRuleItem item) {
    	
    	if("maintar".equals(item.getChkTable())) {
    		return "siso";
    	}else if("maintap".equals(item.getChkTable())) {
    		return "pi";
    	}else if("mainartran".equals(item.getChkTable())) {
    		return "arTran";
    	}else if("mainaptran".equals(item.getChkTable())) {
    		return "apTran";
    	}
    	return "";
    }
    

    /**
     * The columns match, in order, the fields added to the show table in overMaxcp.
     */
    private List<BrowseItem> getBrowseItems(boolean flag) {
        List<BrowseItem> bsItems = new ArrayList<>();
        bsItems.add(new BrowseItem("siCode", "cawText", "ce01_core.invoiceNo", "char30"));
        bsItems.add(new BrowseItem("siDate", "cawText", "ce01_core.invDate", "char30"));
        bsItems.add(new BrowseItem("cpDate", "cawText", "ce01_core.cpDate", "char30"));
        bsItems.add(new BrowseItem("dueDays", "cawText", "ce01_ac.overDueDays", "number4_0"));
        bsItems.add(new BrowseItem("curCode", "cawText", "ce01_core.cur", "char30"));
        bsItems.add(new BrowseItem("dueAmt", "cawNum", "ce01_core.cpAmt", "n_number16_2"));

        return bsItems;
    }
    
}
