/*
 * Runs one business rule against an entity and collects every offending row into a result table.
 * check is a template method: it builds the show table, lets the subclass reshape it, then fetches
 * the check and target tables. For each check row it applies the condition formula and the
 * subclass filter, fills the rule's parameters and evaluates the rule formula. Rows whose result
 * converts to true go through generateShowTable, which writes the values and then calls the
 * subclass hook updateShowTable. The parameter list is shared, mutable state across all these
 * steps.
 */
package com.zaldator.erp.sho.ejb.checker;

import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.meta.bsrule.RetType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BsruleBaseChecker {

    /**
     * Returns a result whose status is true only when no row tripped the rule; the show table,
     * browse items and aggregated return value all come from the same pass.
     */
    public BsRuleChkResult check(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity,
                                 double tolerance) {
        final BsRuleChkResult chkResult = new BsRuleChkResult();

        // Columns start from the rule's return type and parameter list; rows are added later, one
        // per violating check row.
        final SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);

        // Must run before the loop so that generateShowTable writes into the final column layout.
        reStruShowTable(showTable, item, paramList, condList, entity, tolerance);

        final SqlTable chkTable = getCheckTable(item, paramList, condList, entity, tolerance);

        // Fetched once and handed to queryParams for every row, so subclasses can look up matching
        // data without building it per row.
        final SqlTable tarTable = getTarTable(item, paramList, condList, entity, tolerance);

        for(int rec : chkTable) {

            // Skip rows that do not meet the rule's condition formula
            if(!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable)) {
                continue;
            }

            // The base version returns false, so by default every row that passes the condition
            // formula is evaluated.
            if(filterChkTable(chkTable, rec, item, paramList, condList, entity, tolerance)) {
                continue;
            }

            //Query Stage
            final Map<String, Object> queryParams = new HashMap<>();
            queryParams(item, queryParams, chkTable, rec, tarTable, entity, paramList);
            //Set Query convert result
            for(BsRuleParam param : paramList) {
                // A parameter with both an EJB class and method is computed by processParam;
                // otherwise it takes its value from the query map. A parameter found in neither
                // keeps whatever value it held, possibly from an earlier row, since paramList is
                // reused across rows.
                if(!(   StringLib.isEmpty(param.getEjbClass()) ||
                        StringLib.isEmpty(param.getEjbMethod()))   )  {
                    BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), rec, tolerance);

                } else if(queryParams.containsKey(param.getName())) {
                    // The map value must suit the parameter type: Boolean for B, String for C, a
                    // date string for D (parsed here), Double for N; any other type is stored as
                    // is. A mismatched object makes the cast throw.
                    final String fieldType = param.getType();
                    if(fieldType.equals(RetType.B.getKey())) {
                        param.setValue((Boolean) queryParams.get(param.getName()));

                    } else if(fieldType.equals(RetType.C.getKey())) {
                        param.setValue((String) queryParams.get(param.getName()));

                    } else if(fieldType.equals(RetType.D.getKey())) {
                        param.setValue(DateLib.parseDate((String) queryParams.get(param.getName())));

                    } else if(fieldType.equals(RetType.N.getKey())) {
                        param.setValue((Double) queryParams.get(param.getName()));

                    } else {
                        param.setValue(queryParams.get(param.getName()));

                    }
                }


            }

            // Generate wrong detection record
            final Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);

            // A result of true adds one show-table row for this check row; false or an
            // unconvertible result adds nothing.
            if(ConvertLib.toBoolean(result)) {
                generateShowTable(showTable, chkTable, rec, item, result, paramList, condList, entity, tolerance);
            }
        }

        // beId is read from the first row of the main table.
        final long beId = entity.getMainData().getLong(1, "beId");
        chkResult.setBeId(beId);
        chkResult.setStatus(showTable.size() == 0);
        chkResult.setShowTable(showTable);
        chkResult.setBrowseItems(getBrowseItems(entity.getModuleType(), item, beId));
        // Derived from the whole show table after the loop, so it reflects all violating rows.
        chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));

        return chkResult;
    }

    public void generateShowTable(final SqlTable showTable, final SqlTable chkTable, int rec,
                                  BsRuleItem item, Object result, List<BsRuleParam> paramList, List<BsRuleCond> condList,
                                  SqlEntity entity, double tolerance) {

        final int showTableRow = showTable.addRow();

        // When the return formula is the same text as the rule formula, the computed result is
        // reused instead of being evaluated a second time.
        Object retValue = null;
        //Process retValue
        if(item.getFormula().equals(item.getRetFormula())) {
            retValue = result;

        } else {
            retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
        }

        showTable.setValue(showTableRow, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(), retValue));

        //Set param values to show table
        for(BsRuleParam param : paramList) {
            final String fieldType = param.getType();
            final String fieldName = param.getName();
            final Object fieldValue = param.getValue();

            // Parameters without a matching column are skipped. A typed setter is used only when
            // parameter type and column class agree, for example type N on a Num column; otherwise
            // setValue stores the raw value.
            if(showTable.isFieldExist(fieldName)) {

                //Set value by different type of field
                if(fieldType.equals(RetType.B.getKey()) &&
                        showTable.getField(fieldName).getClassType() == SqlClassType.Boolean) {

                    showTable.setBoolean(showTableRow, fieldName, (Boolean) fieldValue);

                } else if(fieldType.equals(RetType.C.getKey()) &&
                        showTable.getField(fieldName).getClassType() == SqlClassType.Str) {

                    showTable.setString(showTableRow, fieldName, (String) fieldValue);

                } else if(fieldType.equals(RetType.D.getKey()) &&
                        showTable.getField(fieldName).getClassType() == SqlClassType.Date) {

                    showTable.setObject(showTableRow, fieldName, fieldValue);

                } else if(fieldType.equals(RetType.N.getKey()) &&
                        showTable.getField(fieldName).getClassType() == SqlClassType.Num) {

                    showTable.setValue(showTableRow, fieldName, (Double) fieldValue);

                } else {
                    showTable.setValue(showTableRow, fieldName, fieldValue);
                }
            }

        }

        // Runs after the generic fields are set, so subclasses can overwrite or add column values
        // on the same row.
        updateShowTable(showTable, showTableRow, chkTable, rec, item, result, paramList, condList, entity, tolerance);
    }

    public abstract void updateShowTable(final SqlTable showTable, final int showTableRow, SqlTable chkTable, int rec,
                                         BsRuleItem item, Object result, List<BsRuleParam> paramList, List<BsRuleCond> condList,
                                         SqlEntity entity, double tolerance);

    /**
     * Implementations put values into queryParams keyed by parameter name; check reads them right
     * after this call.
     */
    public abstract void queryParams(BsRuleItem item, Map<String, Object> queryParams, SqlTable chkTable,
                           int rec, SqlTable tarTable, SqlEntity entity, List<BsRuleParam> paramList);

    /**
     * Returning true drops the current check row before any parameter is evaluated.
     */
    public boolean filterChkTable(SqlTable chkTable, int rec, BsRuleItem item, List<BsRuleParam> paramList,
                                  List<BsRuleCond> condList, SqlEntity entity, double tolerance ) {
        return false;
    }

    public abstract List<BrowseItem> getBrowseItems(String moduleType, BsRuleItem item, long beId);


    public abstract SqlTable getTarTable(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList,
                                         SqlEntity entity, double tolerance);

    /**
     * By default the check table is the entity's own data table named by the rule item.
     */
    public SqlTable getCheckTable(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList,
                                  SqlEntity entity, double tolerance) {

        return entity.getData(item.getChkTable());
    }

    public abstract void reStruShowTable(final SqlTable showTable, BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList,
                                         SqlEntity entity, double tolerance);

}
