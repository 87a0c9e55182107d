/*
 * Business-rule checks that compare a schedule's total weight or volume against the limit of its
 * vehicle. Each check reads the vehicle's maxima and units, and converts the limit when the
 * schedule uses a different unit. For every check-table record that passes the rule's condition
 * formula, it fills the rule parameters and evaluates the rule formula. Records where the formula
 * is true become rows in a show table. The result passes only when that table stays empty, and it
 * carries browse-column definitions for the two compared values.
 */
package com.zaldator.erp.vehd.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;

import java.util.ArrayList;
import java.util.List;

/**
 * vds over max weight and volume checking.
 */
public class VdsOverMaxChecker {

    /**
     * vds over max total weight checker for mainvds.
     */
    public BsRuleChkResult overMaxWeight(BsRuleItem bsRuleItem, List<BsRuleParam> params, List<BsRuleCond> conds, SqlEntity sqlEntity, double tolerance) {
        // A null return, rather than a result, is given when there is nothing to check or the
        // vehicle is unknown.
        BsRuleChkResult chkResult = new BsRuleChkResult();
        SqlTable chkTable = sqlEntity.getData(bsRuleItem.getChkTable());

        if (chkTable == null || chkTable.size() <= 0) {
            return null;
        }

        //get vehicle info
        SqlTable mainTable = sqlEntity.getMainData();
        Long beId = mainTable.getLong(1, "beId");
        Long vehicleId = mainTable.getLong(1, "vehicleId");
        // The vehicle is looked up by the main row's vehicleId; a vehicle without a row means the
        // check is skipped.
        String sql = "select weightUnit, measUnit, maxWeight, maxVol from vehicle where id = " + vehicleId + ";";
        SqlTable vehicleInfo = CawDs.getSqlResult(sql);

        if (vehicleInfo == null || vehicleInfo.size() == 0) {
            return null;
        }

        double maxWeight = 0.0;
        //get vehicle weight logic
        if (vehicleInfo != null && vehicleInfo.size() > 0) {
            // When the units match, the vehicle's maxWeight is used as is; otherwise it is
            // converted with a factor of 2.2 and rounded to 2 decimals.
            if (mainTable.getString(1, "weightUnit").equals(vehicleInfo.getString(1, "weightUnit"))) {
                maxWeight = vehicleInfo.getDouble(1, "maxWeight");
            } else {
                if ("kg".equals(mainTable.getString(1, "weightUnit"))) {
                    // Example: a vehicle limit of 1000 in the other unit, with a schedule in kg,
                    // gives 1000 / 2.2 = 454.55; a limit of 500 the other way gives 1100.0.
                    maxWeight = MathLib.round((vehicleInfo.getDouble(1, "maxWeight") / 2.2), 2);
                } else {
                    maxWeight = MathLib.round((vehicleInfo.getDouble(1, "maxWeight") * 2.2), 2);
                }
            }
        }

        // The show table gets a retValue column and one column per parameter, with ttlWeight and
        // maxWeight added for display.
        SqlTable showTable = BsRuleCheckerUtil.initShowTable(bsRuleItem.getRetType(), params);
        showTable.addField(new SqlTableField("ttlWeight", Number.class));
        showTable.addField(new SqlTableField("maxWeight", Number.class));

        for (int rec = 1; rec <= chkTable.size(); rec++) {
            // Records that fail the rule's condition formula are skipped, so they add no row and
            // cannot fail the check.
            boolean isChkCondFormula = BsRuleCheckerUtil.chkCondFormula(bsRuleItem, sqlEntity, rec, chkTable);

            if (!isChkCondFormula) {
                continue;
            }

            for (BsRuleParam param : params) {
                // Parameters with both an EJB class and a method are filled by that method through
                // BsRuleCheckerUtil; only the rest are matched here by name.
                if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
                    BsRuleCheckerUtil.processParam(param, sqlEntity, bsRuleItem.getChkTable(), rec, tolerance);
                    continue;
                }
                // Parameter objects are updated in place, so a parameter not matched here keeps
                // the value from the previous record.
                if (param.getName().equals("tolerance")) {
                    param.setValue(tolerance);
                } else if (param.getName().equals("ttlWeight")) {
                    double value = mainTable.getDouble(rec, "ttlWeight");
                    param.setValue(value);
                } else if (param.getName().equals("maxWeight")) {
                    double value = maxWeight;
                    param.setValue(value);
                }
            }

            // The formula result is read as a boolean; true means this record breaks the rule.
            Object result = BsRuleCheckerUtil.processFormula(bsRuleItem.getFormula(), params);

            boolean bResult = ConvertLib.toBoolean(result);

            if (bResult) {
                Object retValue = null;

                // When the return formula is the same as the check formula, the result already
                // computed is reused instead of being evaluated twice.
                if (bsRuleItem.getFormula().equals(bsRuleItem.getRetFormula())) {
                    retValue = result;
                } else {
                    retValue = BsRuleCheckerUtil.processFormula(bsRuleItem.getRetFormula(), params);
                }

                // Each failing record adds one row holding the return value and every parameter
                // value, each converted to its declared type.
                int rowIndex = showTable.addRow();
                showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(bsRuleItem.getRetType(), retValue));

                for (BsRuleParam param : params) {
                    showTable.setValue(rowIndex, param.getName(), BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));
                }
            }
        }

        chkResult.setBeId(beId);
        // Status is true only when no record failed.
        chkResult.setStatus(showTable.size() == 0);
        chkResult.setShowTable(showTable);
        chkResult.setBrowseItems(getBrowseWeightItems());
        // The rule's return value is derived from the collected rows by
        // BsRuleCheckerUtil.getRetValue.
        chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(bsRuleItem.getRetValue(), showTable));
        return chkResult;
    }

    /**
     * vds over max total volumn checker for mainvds.
     */
    public BsRuleChkResult overMaxVol(BsRuleItem bsRuleItem, List<BsRuleParam> params, List<BsRuleCond> conds, SqlEntity sqlEntity, double tolerance) {
        // This method follows the same flow as overMaxWeight, but uses the measUnit, maxVol and
        // ttlVol fields and rounds to 3 decimals.
        BsRuleChkResult chkResult = new BsRuleChkResult();
        SqlTable chkTable = sqlEntity.getData(bsRuleItem.getChkTable());

        if (chkTable == null || chkTable.size() <= 0) {
            return null;
        }

        //get vehicle info
        SqlTable mainTable = sqlEntity.getMainData();
        Long beId = mainTable.getLong(1, "beId");
        Long vehicleId = mainTable.getLong(1, "vehicleId");
        String sql = "select weightUnit, measUnit, maxWeight, maxVol from vehicle where id = " + vehicleId + ";";
        SqlTable vehicleInfo = CawDs.getSqlResult(sql);

        if (vehicleInfo == null || vehicleInfo.size() == 0) {
            return null;
        }

        double maxVol = 0.0;
        // get vehicle volume logic
        if (vehicleInfo != null && vehicleInfo.size() > 0) {
            // A vehicle limit in the same unit as the schedule is used unchanged.
            if (mainTable.getString(1, "measUnit").equals(vehicleInfo.getString(1, "measUnit"))) {
                maxVol = vehicleInfo.getDouble(1, "maxVol");
            } else {
                if ("cbm".equals(mainTable.getString(1, "measUnit"))) {
                    // 1 cft = 28316.846592 cubic centimetres.
                    maxVol = MathLib.round((vehicleInfo.getDouble(1, "maxVol") * 28316.846591999998 / 1000000), 3);
                } else {
                    // 1 cbm = 1000000 / 28316.846592 cft.
                    maxVol = MathLib.round(vehicleInfo.getDouble(1, "maxVol") * 1000000 / 28316.846591999998, 3);
                }
            }
        }

        SqlTable showTable = BsRuleCheckerUtil.initShowTable(bsRuleItem.getRetType(), params);
        showTable.addField(new SqlTableField("ttlVol", Number.class));
        showTable.addField(new SqlTableField("maxVol", Number.class));

        for (int rec = 1; rec <= chkTable.size(); rec++) {
            boolean isChkCondFormula = BsRuleCheckerUtil.chkCondFormula(bsRuleItem, sqlEntity, rec, chkTable);

            if (!isChkCondFormula) {
                continue;
            }

            for (BsRuleParam param : params) {
                if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
                    // As in the weight check, parameters backed by an EJB method are filled
                    // externally, and the others are matched by name.
                    BsRuleCheckerUtil.processParam(param, sqlEntity, bsRuleItem.getChkTable(), rec, tolerance);
                    continue;
                }
                if (param.getName().equals("tolerance")) {
                    param.setValue(tolerance);
                } else if (param.getName().equals("ttlVol")) {
                    double value = mainTable.getDouble(rec, "ttlVol");
                    param.setValue(value);
                } else if (param.getName().equals("maxVol")) {
                    double value = maxVol;
                    param.setValue(value);
                }
            }

            Object result = BsRuleCheckerUtil.processFormula(bsRuleItem.getFormula(), params);

            boolean bResult = ConvertLib.toBoolean(result);

            if (bResult) {
                Object retValue = null;

                if (bsRuleItem.getFormula().equals(bsRuleItem.getRetFormula())) {
                    retValue = result;
                } else {
                    retValue = BsRuleCheckerUtil.processFormula(bsRuleItem.getRetFormula(), params);
                }

                int rowIndex = showTable.addRow();
                showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(bsRuleItem.getRetType(), retValue));

                for (BsRuleParam param : params) {
                    showTable.setValue(rowIndex, param.getName(), BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));
                }
            }
        }

        chkResult.setBeId(beId);
        // The check passes only when no record made the formula true.
        chkResult.setStatus(showTable.size() == 0);
        chkResult.setShowTable(showTable);
        chkResult.setBrowseItems(getBrowseVolItems());
        chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(bsRuleItem.getRetValue(), showTable));
        return chkResult;
    }

    /**
     * These items describe the two numeric browse columns shown for weight, with a format keyed as
     * number8_2.
     */
    private List<BrowseItem> getBrowseWeightItems() {
        List<BrowseItem> bsItems = new ArrayList<>();
        bsItems.add(new BrowseItem("ttlWeight", "cawNum", "ce01_vehd.ttlWeight","number8_2"));
        bsItems.add(new BrowseItem("maxWeight", "cawNum", "ce01_vehd.maxWeight", "number8_2"));
        return bsItems;
    }

    /**
     * These are the volume counterparts, with a format keyed as number9_3.
     */
    private List<BrowseItem> getBrowseVolItems() {
        List<BrowseItem> bsItems = new ArrayList<>();
        bsItems.add(new BrowseItem("ttlVol", "cawNum", "ce01_vehd.ttlVol", "number9_3"));
        bsItems.add(new BrowseItem("maxVol", "cawNum", "ce01_vehd.maxVol", "number9_3"));
        return bsItems;
    }
}
