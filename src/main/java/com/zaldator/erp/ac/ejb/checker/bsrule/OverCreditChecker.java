/*
 * Checks whether a transaction would push a customer's or vendor's balance over its credit limit,
 * either excluding or including post-dated cheques. Each public entry point fixes the cheque flag
 * (0 or 1) and the party type ("cus", "ven" or empty) and passes them to the seven-argument
 * OverCredit. That method reads the entity's main row and loads the party's credit figures through
 * loadOverc. beforeChkData then adds this transaction's amount and deposit lines to those figures,
 * and the rule formula is evaluated for each qualifying check-table row. A row whose formula is
 * true adds a row to the show table, and the check passes only when there are no such rows.
 */
package com.zaldator.erp.ac.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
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
 * <p>Business rule checker for over credit limit of a customer or vendor,
 * excluding (oce) or including (oci) post-dated cheques.</p>
 */
public class OverCreditChecker {

    /**
     * Passes includepdc 0 and an empty party type, so the party type is derived from the
     * transaction type.
     */
    @Deprecated
    public BsRuleChkResult oce(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
        return OverCredit(item, paramList, condList, entity, tolerance,0);
    }

    /**
     * Same as oce but with includepdc 1, so post-dated cheques are counted.
     */
    @Deprecated
    public BsRuleChkResult oci(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
        return OverCredit(item, paramList, condList, entity, tolerance,1);
    }

    @Deprecated
    public BsRuleChkResult OverCredit (BsRuleItem item,
    						   List<BsRuleParam> paramList,
    						   List<BsRuleCond> condList,
    						   SqlEntity entity,
    						   double tolerance,
    						   int includepdc){
    	// An empty check type makes the main method pick "cus" for AR transaction types and "ven"
    	// for all others.
    	return OverCredit(item, paramList, condList, entity, tolerance, includepdc, "");
    }
    
    /**
     * Checks only when the transaction's AIType is "cus", excluding post-dated cheques.
     */
    public BsRuleChkResult oceCus(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
        return OverCredit(item, paramList, condList, entity, tolerance,0, "cus");
    }
    
    /**
     * Checks only when the transaction's AIType is "ven", excluding post-dated cheques.
     */
    public BsRuleChkResult oceVen(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
        return OverCredit(item, paramList, condList, entity, tolerance,0, "ven");
    }

    /**
     * Checks only when AIType is "cus", including post-dated cheques.
     */
    public BsRuleChkResult ociCus(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
        return OverCredit(item, paramList, condList, entity, tolerance,1, "cus");
    }

    /**
     * Checks only when AIType is "ven", including post-dated cheques.
     */
    public BsRuleChkResult ociVen(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
        return OverCredit(item, paramList, condList, entity, tolerance,1, "ven");
    }
    
    /**
     * Returns null, meaning the rule does not apply, when the check table is empty, when the
     * transaction's AIType differs from checkAIType, or when the procedure returns no rows.
     * Otherwise the status is true only when no row met the formula.
     */
    public BsRuleChkResult OverCredit (BsRuleItem item,
                                           List<BsRuleParam> paramList,
                                           List<BsRuleCond> condList,
                                           SqlEntity entity,
                                           double tolerance,
                                           int includepdc,
                                           String checkAIType) {

        BsRuleChkResult chkResult = new BsRuleChkResult();


        SqlTable chkTable = entity.getData(item.getChkTable());
        if (chkTable == null || chkTable.size() <= 0) {
            return null;
        }

        String[] keys = {"id"};
        String tranType = entity.getModuleType();
        long beId = entity.getMainData().getLong(1, "beId");
        long tranId = entity.getMainData().getLong(1, "id");
        // Example: tranType "siso" with an empty checkAIType becomes "cus", and "pi" becomes
        // "ven".
        if (checkAIType.isEmpty()) { 
	        if (fromAR(tranType)) {
	        	checkAIType = "cus";
	        } else { 
	        	checkAIType = "ven";
	        }
        }
        // getAIType gives "" when the main row has no AIType field, so this mismatch test then
        // returns null, because checkAIType is never empty at this point.
        String AIType = getAIType(tranType, entity.getMainData());
        
        if (!AIType.equals(checkAIType)) return null;
        
        long AIId = getAIId(tranType, entity.getMainData()); 
        // The formatted date is written into the procedure call as a quoted literal.
        String tDate = DateLib.dateToString(
        		(Date)entity.getMainData().getValue(1, "tDate"));

        SqlTable myTable = loadOverc(item, beId, tranType, tranId, AIType, AIId, tDate, includepdc);

        if (myTable == null || myTable.size() == 0) {
            return null;
        }

        // This must run before the parameter loop, because parameters read curAmt and depoAmt from
        // row 1 of myTable, and beforeChkData adds or adjusts those fields.
        beforeChkData(myTable, entity, includepdc,tranType,AIType);

        SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);

        // Only curCode, postclAmt and exceedAmt are set by handlerShowTable. curAmt, invAmt and
        // depoAmt get values only through parameters with those names in the loop below.
        showTable.addField(new SqlTableField("curCode", String.class));
        showTable.addField(new SqlTableField("curAmt", Double.class));
        showTable.addField(new SqlTableField("invAmt", Double.class));
        showTable.addField(new SqlTableField("depoAmt", Double.class));
        showTable.addField(new SqlTableField("postclAmt", Double.class));
        showTable.addField(new SqlTableField("exceedAmt", Double.class));

        // A null index means no conditions filter the rows, so every row goes on to the formula
        // check.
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

            // A parameter without an EJB class and method takes its value from row 1 of myTable
            // under its own name, so parameter names must match result columns or curAmt/depoAmt.
            // "tolerance" instead comes from the argument. The same param objects are overwritten
            // on each record.
            for (BsRuleParam param : paramList) {
                if (StringLib.isEmpty(param.getEjbClass()) || StringLib.isEmpty(param.getEjbMethod())) {
                    if (param.getName().equals("tolerance")) {
                        param.setValue(tolerance);
                    } else { 
	                    param.setValue(myTable.getDouble(1, param.getName()));
                    }
                } else {
                    BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), rec, tolerance);
                }
            }

            Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
            if (ConvertLib.toBoolean(result)) {
                Object retValue = null;
                // When the return formula is the same text as the test formula, its already
                // computed result is reused instead of being evaluated again.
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
                // exceedAmt is copied from the retValue just stored, so it holds whatever the
                // return formula produced.
                handlerShowTable(showTable, rowIndex, myTable, tranType, includepdc);
            }
        }

        chkResult.setBeId(beId);
        // true means the check passed, with no record meeting the formula.
        chkResult.setStatus(showTable.size() == 0);
        chkResult.setShowTable(showTable);
        chkResult.setBrowseItems(getBrowseItems(item, AIType, includepdc));
        chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));

        return chkResult;
    }

    /**
     * Only "siso" and "arTran" count as AR. Every other type, including null or empty, is treated
     * as the AP side.
     */
    public boolean fromAR(String tranType) {
        return MacUtil.isIn(tranType, new String[]{"siso","arTran"});
    }
    
    public boolean fromCus(String AIType) {
    	return MacUtil.isIn(AIType, new String[]{"cus"});
    }
    

    @Deprecated
    public String getCusField (String tranType) {
    	return (MacUtil.isIn(tranType, new String[] {"siso","arTran"}) ? "aiCusId" : "aiVenId");
    }
    
    /**
     * Returns "" when the main row has no AIType field.
     */
    public String getAIType(String tranType, SqlTable main) {
    	if (main.isFieldExist("AIType")) {
    		return main.getValueStr(1, "AIType"); 
    	}
    	return "";
    }
    
    /**
     * Returns 0 when the main row has no AIId field. That 0 is then passed to the procedure as the
     * party id.
     */
    public Long getAIId(String tranType, SqlTable main) {
    	if (main.isFieldExist("AIId")) {
    		return main.getLong(1, "AIId");
    	}
    	return 0L;
    }

    @Deprecated
    public SqlTable loadOverc(BsRuleItem item, long beId, String tranType, long tranId, long cusId, String tDate, int includepdc) {
        // Chooses the AR or AP procedure by transaction type, and passes the party id without an
        // AI type.
        String sql = fromAR(tranType) ? "l_overc_ar" : "l_overc_ap";
        sql = "CALL " + sql + " (" + beId + ", '" + tranType + "', " + tranId + ", " + cusId + ", '" + tDate + "', " + includepdc +")";
        return CawDs.getSqlResult(sql);
    }

    public SqlTable loadOverc(BsRuleItem item, long beId, String tranType, long tranId, String AIType, long AIId, String tDate, int includepdc) {
    	String sql = "";
        // A single procedure serves both sides. AIType and tDate are quoted string literals, and
        // includepdc is passed as 0 or 1.
        sql = "CALL l_overc_ar_ap(" + beId + ", '" + tranType + "', " + tranId + ", '" + AIType 
        		+ "', " + AIId + ", '" + tDate + "', " + includepdc + ")";
    	return CawDs.getSqlResult(sql);
    }

    @Deprecated
    public void beforeChkData(SqlTable myTable, SqlEntity entity, int includepdc) {
        // Empty tranType and AIType make fromAR false and AIType not "ven", so sign becomes -1.
        beforeChkData(myTable, entity, includepdc, "", "");
    }
    
    /**
     * Converts the transaction amount into the currency of the credit row before storing it. When
     * the currency ids differ, the result is amt * rate / credit-row rate, rounded to the business
     * entity's amount decimals. Example: amt 100, rate 7.8 and credit rate 1 give 780.00.
     */
    public void beforeChkData(SqlTable myTable, SqlEntity entity, int includepdc, String tranType, String AIType) {
        myTable.addField(new SqlTableField("curAmt", Double.class));
        SqlTable mainData = entity.getMainData();
        long beId = mainData.getLong(1, "beId");

        int amtDeci = MacUtil.getAmtDecimal(beId);

        double curAmt = 0.0;

        long curId = mainData.getLong(1, "curId");
        if (curId != myTable.getLong(1, "curId")) {
            curAmt = MathLib.round( mainData.getDouble(1, "amt") * mainData.getDouble(1, "rate") / myTable.getDouble(1, "rate"), amtDeci);
        } else {
            curAmt = mainData.getDouble(1, "amt");
        }
        // Sign is +1 when an AR transaction is against a customer or an AP transaction is against
        // a vendor, and -1 otherwise. Example: an AR transaction against a vendor stores a
        // negative curAmt.
        int sign = (fromAR(tranType) && AIType.equals("cus") || !fromAR(tranType) && AIType.equals("ven")) ? 1 : -1;
        myTable.setValue(1, "curAmt", sign * curAmt);

        Module module = CawGlobal.getModule(entity.getModuleType());
        // The module parameter depoAppFooter names the entity table of applied deposits. Each of
        // its lines is converted to the credit currency the same way as the amount.
        if (module != null && module.getParam().containsKey("depoAppFooter")) {
            SqlTable depoFooter = entity.getData(module.getParam().get("depoAppFooter"));
            if (depoFooter != null && depoFooter.size() > 0) {
                double depoAmt = 0.0;
                for (int i = 1; i <= depoFooter.size(); i++) {
                    long depoCurId = depoFooter.getLong(i, "curId");
                    if (depoCurId != myTable.getLong(1, "curId")) {
                        depoAmt += MathLib.round( depoFooter.getDouble(i, "depoAmt") * depoFooter.getDouble(i, "rate") / myTable.getDouble(1, "rate"), amtDeci);
                    } else {
                        depoAmt += depoFooter.getDouble(i, "depoAmt");
                    }
                }
                // For sign +1, applied deposits are taken off the stored depoAmt, and for -1 they
                // are added to it. Example: stored 500, applied 200 and sign +1 give 300.
                depoAmt = MathLib.round( myTable.getDouble(1, "depoAmt") - sign * depoAmt, amtDeci);
                myTable.setValue(1, "depoAmt", depoAmt);
            }
        }
    }

    
    public void handlerShowTable(SqlTable showTable, int rowIndex, SqlTable myTable, String tranType, int includepdc) {
        showTable.setValue(rowIndex, "curCode", myTable.getValue(1, "curCode"));
        // includepdc 1 reads iPostCl, and any other value reads ePostCl.
        showTable.setValue(rowIndex, "postclAmt", myTable.getDouble(1, includepdc == 1 ? "iPostCl" : "ePostCl"));
        showTable.setValue(rowIndex, "exceedAmt", showTable.getValue(rowIndex, "retValue"));
    }

    /**
     * The columns follow the order of the fields added to the show table. Only the postclAmt entry
     * changes with includepdc.
     */
    public List<BrowseItem> getBrowseItems(BsRuleItem item, String AIType, int includepdc) {
        List<BrowseItem> bsItems = new ArrayList<>();
        bsItems.add(new BrowseItem("curCode", "cawText", "ce01_core.cur", "char30", 60));
        bsItems.add(new BrowseItem("curAmt", "cawNum", "ce01_core.tranAmt", "n_number16_2"));
        bsItems.add(new BrowseItem("invAmt", "cawNum", "ce01_ac.outInvAmt", "n_number16_2"));
        bsItems.add(new BrowseItem("depoAmt", "cawNum", "ce01_core.depositBalance", "n_number16_2"));
        bsItems.add(new BrowseItem("postclAmt", "cawNum", 
        		includepdc == 1 ? "ce01_core.iPost_cl" : "ce01_core.ePost_cl", "number11_2"));
        bsItems.add(new BrowseItem("exceedAmt", "cawNum", "ce01_core.exceedAmt", "n_number16_2"));
        return bsItems;
    }
}
