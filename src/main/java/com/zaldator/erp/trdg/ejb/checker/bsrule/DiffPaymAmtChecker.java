/*
 * Compares each checked row's amount, or its deposit, with the summed payment lines and lists the
 * rows where the rule's formula is true. diffPaymAmt picks a payment table by the check table's
 * name, sums all its lines into one row keyed by id, and indexes that row. For each check row that
 * passes the condition index and condition formula, it fills the parameters, evaluates the formula
 * and, when the formula is true, adds a row to the show table. The result's status is true only if
 * no row was added, and getBrowseItems supplies the columns.
 */
package com.zaldator.erp.trdg.ejb.checker.bsrule;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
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
import java.util.List;

public class DiffPaymAmtChecker {
    public BsRuleChkResult diffPaymAmt(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
        BsRuleChkResult chkResult = new BsRuleChkResult();
        // A missing or empty check table makes the method return null.
        SqlTable chkTable = entity.getData(item.getChkTable());
        if (chkTable != null && chkTable.size() > 0) {
            long beId = entity.getMainData().getLong(1, "beId");

            String[] keys = new String[]{"id"};

            // The check table maintar reads payments from sipaym; any other check table uses
            // sopaym.
            String paymName = "sopaym";
            if(fromSiso(item)){
                paymName = "sipaym";
            }

            SqlTable paym = entity.getData(paymName);
            if (paym == null) {
                return null;
            }

            // single row holding the total of all payment lines
            SqlTable myTable = paym.genEmptyTable();
            myTable.addRow();
            // The total row takes the id of the first check row, so only check rows with that id
            // find it when they seek the index.
            myTable.setValue(1, "id", chkTable.getValue(1, "id"));
            myTable.setValue(1, "amt", 0D);

            for (int i = 1; i <= paym.size(); i++) {
                // Each addition is rounded to the entity's amount decimals; for example, with 2
                // decimals, 30.10 and 19.90 give 50.00.
                myTable.setValue(1, "amt", MathLib.round(myTable.getValueNum(1, "amt") + paym.getValueNum(i, "amt"), MacUtil.getAmtDecimal(beId)));
            }

            // The index key is built from the id column of each indexed row, the same way check
            // rows build their lookup key below.
            TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
                @Override
                public String getIndexKey() {
                    return BsRuleCheckerUtil.getKeyStr(src, srcRow, keys);
                }
            };
            // The index is built here, before the loop seeks into it.
            myTableIndex.action();

            // The show table starts with columns from the return type and parameters; a deposit
            // column is added for maintar and an amt column for any other check table.
            SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);

            if(fromSiso(item)) {
                showTable.addField(new SqlTableField("deposit", Double.class));
            } else {
                showTable.addField(new SqlTableField("amt", Double.class));
            }
            showTable.addField(new SqlTableField("paymAmt", Double.class));

            // A null condition index means no key filter; otherwise check rows whose key seeks to
            // 0 or less are skipped.
            TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);
            for (int rec = 1; rec <= chkTable.size(); rec++) {
                if (condChkIndex != null && condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0) {
                    continue;
                }

                if (!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) {
                    continue;
                }

                // myIndex is used only to read the summed payment amount for the paymAmt
                // parameter.
                int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));

                for (BsRuleParam param : paramList) {
                    // A parameter that names both an EJB class and method is filled by
                    // processParam for this row and skips the name matching below.
                    if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
                        BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), rec, tolerance);
                        continue;
                    }

                    if (param.getName().equals("tolerance")) {
                        param.setValue(tolerance);
                    } else if (param.getName().equals("amt")) {
                        double value = chkTable.getValueNum(rec, "amt");
                        param.setValue(value);
                    } else if (param.getName().equals("deposit")) {
                        double value = chkTable.getValueNum(rec, "deposit");
                        param.setValue(value);
                    } else if (param.getName().equals("paymAmt")) {
                        double value = myTable.getValueNum(myIndex, "amt");
                        param.setValue(value);
                    }
                }

                Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);
                if (ConvertLib.toBoolean(result)) {
                    Object retValue = null;
                    // When the return formula is the same text as the check formula, the result is
                    // reused instead of being evaluated twice.
                    if (item.getFormula().equals(item.getRetFormula())) {
                        retValue = result;
                    } else {
                        retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
                    }

                    int rowIndex = showTable.addRow();
                    // Each flagged check row adds one show row holding the return value, plus one
                    // column per parameter named after it.
                    showTable.setValue(rowIndex, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(), retValue));

                    for (BsRuleParam param : paramList) {
                        showTable.setValue(rowIndex, param.getName(), BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));
                    }
                }
            }

            chkResult.setBeId(beId);
            // Status is true only when no check row was flagged.
            chkResult.setStatus(showTable.size() == 0);
            chkResult.setShowTable(showTable);
            chkResult.setBrowseItems(getBrowseItems(item));
            chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));
            return chkResult;
        }
        return null;
    }

    /**
     * Column choice here uses fromSo: the deposit column shows only for mainso, and amt shows for
     * every other check table.
     */
    private List<BrowseItem> getBrowseItems(BsRuleItem item) {
        List<BrowseItem> bsItems = new ArrayList<>();

        if(fromSo(item)){
            bsItems.add(new BrowseItem("deposit", "cawNum", "ce01_core.deposit", "n_number11_2", 100, false, 2));
        } else {
            bsItems.add(new BrowseItem("amt", "cawNum", "ce01_trdg.finalamt", "n_number11_2"));
        }

        bsItems.add(new BrowseItem("paymAmt", "cawNum", "ce01_trdg.ttlPaymAmt", "n_number11_2"));
        return bsItems;
    }

    private boolean fromSo(BsRuleItem item){
        return item.getChkTable().equals("mainso");
    }

    private boolean fromSiso(BsRuleItem item){
        return item.getChkTable().equals("maintar");
    }
}
