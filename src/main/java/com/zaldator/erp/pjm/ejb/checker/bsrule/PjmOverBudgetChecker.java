/*
 * Checks a transaction entity against project budgets for one business-rule item and returns the
 * groups whose rule formula holds. check collects the cost-node ids of the checked rows that pass
 * the rule condition. It then loads per-tree project cost tables and keeps only those nodes. The
 * rows are grouped by project (and VO in the separate check) and node, with amounts summed. For
 * each group, each parameter gets its cost from a preloaded cache or a per-node EJB call, and the
 * formula is evaluated; every true result becomes a show-table row through generateShowTable. The
 * caller's paramList is shared state: its values are overwritten for each group, and it may gain
 * the "ttlBugCost" parameter.
 */
package com.zaldator.erp.pjm.ejb.checker.bsrule;

import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.meta.bsrule.RetType;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.ejb.checker.PjmCheckerUtil;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmStaticVar.OverBudgetCheck;
import com.zaldator.erp.pjm.share.PjmStaticVar.TreeConfig.TreeType;
import com.zaldator.erp.pjm.share.data.ItemDto;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.sho.share.builder.BrowseItemsBuilder;
import com.zaldator.erp.sho.share.builder.SqlTableGroupOptBuilder;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class PjmOverBudgetChecker{

    /**
     * Returns null when no checked row yields a node id or no project cost tables exist. Otherwise
     * it returns a result whose status is true only when no group made the formula true. tolerance
     * is passed to the "tolerance" parameter and to processParam.
     */
    public BsRuleChkResult check(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {

        String moduleName = entity.getModuleType();
        long beId = entity.getMainData().getLong(1, "beId");
        long tranId = entity.getMainData().getLong(1, "id");
        long curId = entity.getMainData().getLong(1, "curId");
        // isFm marks the modules for which costs are bulk-loaded per module before the group loop.
        boolean isFm = MacUtil.isIn(moduleName, new String[]{"pjmf", "pjchg", "vo","vochg"});
        boolean isDom = false;
        // A zero or negative curId falls back to the entity's domestic currency, so isDom is then
        // always true and the "cost" parameter reads domAmt.
        if (curId <= 0) {
            curId = MacUtil.getDomCurId(beId);
        }
        if (curId == MacUtil.getDomCurId(beId)){
            isDom = true;
        }

        // Any item name other than exactly "overBudget" selects the separate check, which also
        // groups and prices by VO.
        OverBudgetCheck checkType = item.getName().equals("overBudget")?OverBudgetCheck.OverBudget:OverBudgetCheck.OverBudgetSeperate;

        BsRuleChkResult chkResult = new BsRuleChkResult();

        List<Long> fitIds = new ArrayList<>();

        SqlTable chkTable = entity.getData(item.getChkTable());

        // The extra columns added below are filled for each failing group after generateShowTable
        // has written the parameter values.
        SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);
        SqlTableUtil.createDoubleFields(showTable, new String[]{"ttlCost"});
        SqlTableUtil.createLongFields(showTable, new String[]{"pjId", "voId", "codeId","curId"});
        SqlTableUtil.createStringFields(showTable, new String[]{"levelNo","bDesc","itemNo"});

        // Only a checked table with a costpjId column, or the pjmf module, contributes node ids;
        // otherwise fitIds stays empty and the method returns null.
        if (chkTable.isFieldExist("costpjId") || moduleName.equals("pjmf")) {
            for(int rec_chkTable : chkTable) {
                if (BsRuleCheckerUtil.chkCondFormula(item, entity, rec_chkTable, chkTable)) {
                    // For pjmf the row's own id is the node id, and for other modules it is
                    // costpjId; zero and repeated ids are dropped, so rows with 5, 5, 0, 7 give
                    // [5, 7].
                    long id = moduleName.equals("pjmf")?chkTable.getLong(rec_chkTable, "id"):chkTable.getLong(rec_chkTable, "costpjId");

                    if (id != 0 && !fitIds.contains(id)) {
                        fitIds.add(id);
                    }
                }
            }
        }

        if (fitIds == null || fitIds.size() < 1) {
            return null;
        }
        Map<TreeType, SqlTable> pjmcptables_raw = PjmCheckerUtil.genAllPjTableData(moduleName, entity);

        if (pjmcptables_raw == null || pjmcptables_raw.size() < 1) {
            return null;
        }

        // Each tree type is processed on its own except Price, and its failing groups are appended
        // to the same showTable.
        for (PjmStaticVar.TreeConfig.TreeType type : pjmcptables_raw.keySet()){
            if (type == PjmStaticVar.TreeConfig.TreeType.Price){
                continue;
            }
            SqlTable pjmcptable_raw = pjmcptables_raw.get(type);

            if (pjmcptable_raw == null || pjmcptable_raw.size() < 1 || !pjmcptable_raw.isFieldExist("pjId") || !pjmcptable_raw.isFieldExist("costpjId")) {
                continue;
            }

            if (fitIds != null && fitIds.size() >0) {
                // Rows are removed from the table held in pjmcptables_raw, keeping only rows that
                // came from the checked table and whose costpjId was picked above.
                SqlTableUtil.deleteByCond(pjmcptable_raw,
                        rec -> !pjmcptable_raw.getString(rec, "tranFtTable").equals(item.getChkTable())
                                || !fitIds.contains(pjmcptable_raw.getLong(rec, "costpjId")));
            }

            if (pjmcptable_raw == null || pjmcptable_raw.size() < 1) {
                continue;
            }

            List<String> groupFields = ListLib.newList();
            groupFields.add("pjId");
            if (checkType == OverBudgetCheck.OverBudgetSeperate) {
                groupFields.add("voId");
            }
            groupFields.add(type.getIdField());

            // Running totals are rounded to 2 decimals at each addition: amt 10.004 then 0.004
            // gives 10.00, then round(10.00 + 0.004) = 10.00, whereas rounding the plain sum
            // 10.008 once would give 10.01.
            SqlTable groupData = SqlTableGroupOptBuilder.createSqlTableGroupOptBuilder(pjmcptable_raw)
                    .extraDoubleFields("amt", "domAmt")
                    .select((groupTable, groupRow, srcRow) -> {
                        groupTable.setDouble(groupRow, "amt",
                                MathLib.round(groupTable.getDouble(groupRow, "amt") + pjmcptable_raw.getDouble(srcRow, "amt"), 2));
                        groupTable.setDouble(groupRow, "domAmt",
                                MathLib.round(groupTable.getDouble(groupRow, "domAmt") + pjmcptable_raw.getDouble(srcRow, "domAmt"), 2));
                    }).groupBy(groupFields).action().get();
            if (!SHOUtil.hasData(groupData)) {
                continue;
            }

            PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
            // Node details are keyed by node id; group rows whose costpjId has no entry are
            // skipped in the loop below.
            Map<Long, ItemDto> itemsInfo = ejb.getNodesInfo(groupData.getLongArray(type.getIdField()), type);

            if (checkType == OverBudgetCheck.OverBudgetSeperate){
                SqlTableUtil.createDoubleFields(groupData, new String[]{"pjmCost", "pjmchgCost"});
            }
            else if (checkType == OverBudgetCheck.OverBudget){
                SqlTableUtil.createDoubleFields(groupData, new String[]{"pjmfCost", "pjchgCost","voCost","vochgCost"});
            }

            // Holds a check level per project; -1 means every node level is checked.
            Map<Long, Integer> projChkLvls = ejb.getProjectCheckLevel(groupData.getLongArray("pjId"));

            Map<String, Map<Long, Double>> costCache = new HashMap<>();
            Map<Long, Double> costAmts = null;

            // Preload the cost amounts of all grouped nodes per cost module
            if (isFm) {
                // voId stays 0 outside the separate check, so param2ModuleName then always maps
                // "pjmCost" to "pjmf" and "pjmchgCost" to "pjchg".
                long voId = 0;
                if (checkType == OverBudgetCheck.OverBudgetSeperate) {
                    if ("vo".equals(moduleName)) {
                        voId = tranId;
                    }
                    if ("vochg".equals(moduleName)) {
                        voId = entity.getMainData().getLong(1, "voId");
                    }
                }
                // The bulk load uses the project of the first grouped row, and that project's
                // check level, for the ids of every group row.
                long pjId = groupData.getLongArray("pjId")[0];
                if (pjId > 0) {
                    for (BsRuleParam param : paramList) {
                        String paramCostName = param.getName();
                        // Parameters that map to no module, such as "cost" or "tolerance", are not
                        // preloaded and are resolved in the group loop.
                        String costModuleName = param2ModuleName(paramCostName, moduleName, voId > 0, checkType);
                        if (costModuleName != null && !costModuleName.equals("")) {
                            costAmts = ejb.getPjModuleCostItems(beId, costModuleName, pjId, voId,
                                    groupData.getLongArray("costpjId"), curId,
                                    entity.getMainData().getDouble(1, "rate"), tranId, checkType, moduleName,
                                    projChkLvls.get(groupData.getLongArray("pjId")[0])
                            );
                            // Each cache entry maps a module name to node id → cost, and is read
                            // per group instead of making a per-node call.
                            costCache.put(costModuleName, costAmts);
                        }
                    }
                }
            }
            // Group rows with pjId 0 are skipped without a result row or an error.
            for(int rec_groupData : groupData) {

                Map<String, Object> queryParams = null;
                long pjId = groupData.getLong(rec_groupData, "pjId");
                if (pjId != 0) {
                    long costpjId = groupData.getLong(rec_groupData, "costpjId");
                    if (null == itemsInfo.get(costpjId)) {
                        continue;
                    }
                    // A project missing from projChkLvls falls to the error branch instead of
                    // being checked.
                    if (null != itemsInfo.get(costpjId) && projChkLvls.containsKey(pjId)) {
                        int currentlevel = itemsInfo.get(costpjId).getLevel();
                        // With a project check level of 2, a node at level 3 is skipped and a node
                        // at level 2 is checked.
                        if (projChkLvls.get(pjId) != -1 && currentlevel > projChkLvls.get(pjId)){
                            continue;
                        }
                        // queryParams is created fresh for each group, so no value carries over
                        // from the previous group.
                        queryParams = new HashMap<>();
                        long voId = 0;
                        if (checkType == OverBudgetCheck.OverBudgetSeperate) {
                            voId = groupData.getLong(rec_groupData, "voId");
                        }

                        Map<String, BsRuleParam> row_paramList = item.getParamList();
                        // This appends the "ttlBugCost" entry to the caller's paramList only when
                        // it is not already there, so the list holds it once.
                        if (row_paramList.containsKey("ttlBugCost") && !paramList.contains(row_paramList.get("ttlBugCost"))) {
                            paramList.add(row_paramList.get("ttlBugCost"));
                        }
                        for (BsRuleParam param : paramList) {
                            // Only the first parameter with a given name is resolved; later
                            // duplicates keep that value.
                            if (!queryParams.containsKey(param.getName())) {
                                String paramCostName = param.getName();
                                if ("cost".equals(paramCostName)){
                                    // The group sum in the transaction's currency is used: domAmt
                                    // when that currency is domestic, amt otherwise.
                                    double currentAmt = groupData.getDouble(rec_groupData, isDom?"domAmt":"amt");
                                    queryParams.put(paramCostName, MathLib.round(currentAmt, 2));
                                    continue;
                                } else if ("tolerance".equals(paramCostName)) {
                                    queryParams.put(paramCostName, tolerance);
                                    continue;
                                }

                                String costModuleName = param2ModuleName(paramCostName, moduleName, voId > 0, checkType);
                                double costAmt = 0d;
                                // For a cached module, a node missing from the cache counts as 0
                                // instead of triggering a per-node call.
                                if (costCache.containsKey(costModuleName)) {
                                    if (costCache.get(costModuleName).containsKey(costpjId)){
                                        costAmt = costCache.get(costModuleName).get(costpjId);
                                    }else{
                                        costAmt = 0d;
                                    }
                                } else {
                                    if (StringLib.isEmpty(costModuleName)) {
                                        CawLog.warn("cost name seems not correct : " + paramCostName);
                                    } else {
                                        // Only when the cost comes from the module being checked
                                        // is tranId passed to getPjModuleCost; other modules get
                                        // 0.
                                        boolean isCurrentModule = costModuleName.equals(moduleName);
                                        if (!costModuleName.equals("")) {
                                            // This passes the curId stored on the main data, not
                                            // the value defaulted at the top of the method.
                                            costAmt = ejb.getPjModuleCost(beId, costModuleName, pjId, voId, costpjId,
                                                    entity.getMainData().getLong(1, "curId"),
                                                    entity.getMainData().getDouble(1, "rate"), isCurrentModule ? tranId : 0, checkType, moduleName);
                                        }
                                    }
                                }
                                queryParams.put(paramCostName, costAmt);

                            }
                        }
                        // A second pass writes values into the shared parameters. Those with both
                        // ejbClass and ejbMethod are computed by processParam with the group row
                        // index and the checked table name, and queryParams is ignored for them.
                        for (BsRuleParam param : paramList) {
                            if (!StringLib.isEmpty(param.getEjbClass()) && !StringLib.isEmpty(param.getEjbMethod())) {
                                BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(), rec_groupData, tolerance);
                            } else {
                                if (queryParams.containsKey(param.getName())) {
                                    String fieldType = param.getType();
                                    if (fieldType.equals(RetType.B.getKey())) {
                                        param.setValue(queryParams.get(param.getName()));
                                    } else if (fieldType.equals(RetType.C.getKey())) {
                                        param.setValue(queryParams.get(param.getName()));
                                    } else if (fieldType.equals(RetType.D.getKey())) {
                                        // Date-typed parameters expect their queryParams value to
                                        // be a string that DateLib can parse.
                                        param.setValue(DateLib.parseDate((String) queryParams.get(param.getName())));
                                    } else if (fieldType.equals(RetType.N.getKey())) {
                                        param.setValue(queryParams.get(param.getName()));
                                    } else {
                                        param.setValue(queryParams.get(param.getName()));
                                    }
                                }
                            }
                        }

                        // The formula reads the values just written into paramList, so it sees
                        // this group's costs.
                        Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);

                        // A true formula result marks the group as failing and adds a show-table
                        // row for it.
                        if (ConvertLib.toBoolean(result)) {
                            int row = generateShowTable(showTable, groupData, rec_groupData, item, result, paramList, condList, entity, tolerance);
                            if (itemsInfo.containsKey(costpjId)){
                                ItemDto dto = itemsInfo.get(costpjId);
                                showTable.setString(row, "levelNo", dto.getLevelNo());
                                showTable.setLong(row, "codeId", dto.getCodeId());
                                showTable.setString(row, "bDesc", dto.getDescription());
                                showTable.setString(row, "itemNo", dto.getItemNo());
                            }
                            showTable.setLong(row, "pjId", pjId);
                            if (checkType == OverBudgetCheck.OverBudgetSeperate) {
                                showTable.setLong(row, "voId", voId);
                            }
                            // This writes the defaulted currency, so a missing transaction
                            // currency shows as the domestic one.
                            showTable.setLong(row,"curId",curId);
                        }

                    }else{
                        SHOUtil.error("cannot find project or node");
                    }

                }
            }
        }

        // Rows from all tree types are ordered by project, then item number.
        SqlTableUtil.sort(showTable, Arrays.asList("pjId","itemNo"));

        SqlTableUtil.printSqlTable(showTable, new String[]{"pjId", "itemNo", "levelNo"});

        chkResult.setBeId(beId);

        // Status true means the check passed, because no group produced a row.
        chkResult.setStatus(showTable.size() == 0);

        chkResult.setShowTable(showTable);

        // Browse columns follow the parameters named in the rule formula.
        chkResult.setBrowseItems(getBrowseItems(entity.getModuleType(), item, beId, paramList,checkType));

        chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));

        return chkResult;
    }

    /**
     * Adds one row to showTable and returns its index. The row gets retValue, plus the value of
     * each parameter whose name matches an existing column. chkTable and rec identify the group
     * row that failed.
     */
    public int generateShowTable(SqlTable showTable, SqlTable chkTable, int rec, BsRuleItem item, Object result, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
        int showTable_row = showTable.addRow();
        Object retValue = null;

        Map<String, BsRuleParam> row_paramList = item.getParamList();

        // generateShowTable appends "ttlBugCost" to the same shared list only when it is not
        // already there, so later loops and formulas see it once.
        if (row_paramList.containsKey("ttlBugCost") && !paramList.contains(row_paramList.get("ttlBugCost"))) {
            paramList.add(row_paramList.get("ttlBugCost"));
        }
        // When both formulas are identical, the already computed result is reused instead of being
        // evaluated again.
        if (item.getFormula().equals(item.getRetFormula())) {
            retValue = result;
        } else {
            retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
        }
        showTable.setValue(showTable_row, "retValue", BsRuleCheckerUtil.getValue(item.getRetType(), retValue));

        for (BsRuleParam param : paramList) {
            String fieldType = param.getType();
            String fieldName = param.getName();
            Object fieldValue = param.getValue();
            if (showTable.isFieldExist(fieldName)) {
                // A typed setter is used only when the parameter type and the column class agree;
                // any mismatch falls back to setValue.
                if (fieldType.equals(RetType.B.getKey()) && showTable.getField(fieldName).getClassType() == SqlClassType.Boolean) {
                    showTable.setBoolean(showTable_row, fieldName, (Boolean) fieldValue);
                } else if (fieldType.equals(RetType.C.getKey()) && showTable.getField(fieldName).getClassType() == SqlClassType.Str) {
                    showTable.setString(showTable_row, fieldName, (String) fieldValue);
                } else if (fieldType.equals(RetType.D.getKey()) && showTable.getField(fieldName).getClassType() == SqlClassType.Date) {
                    showTable.setObject(showTable_row, fieldName, fieldValue);
                } else if (fieldType.equals(RetType.N.getKey()) && showTable.getField(fieldName).getClassType() == SqlClassType.Num) {
                    showTable.setValue(showTable_row, fieldName, fieldValue);
                } else {
                    showTable.setValue(showTable_row, fieldName, fieldValue);
                }
            }
        }

        return showTable_row;
    }


    /**
     * Gives the lookup type used for the codeId browse column.
     */
    private String getCodeIdType() {
        return PjmStaticVar.PjmFile.Sources.account.name();
    }


    // Maps a cost parameter name (e.g. "xxxCost") to the module the cost is taken from
    private static String param2ModuleName(String paramCostName, String currentModule, boolean hasVO, OverBudgetCheck checkType) {
        // "pjmCost" gives "vo" in the separate check when a VO is present or vo is being checked,
        // and "pjmf" otherwise; "pjmchgCost" gives "vochg" or "pjchg" the same way. For another
        // name the prefix before "Cost" is used, so "voCost" gives "vo" when that module is
        // registered and "" otherwise. The caller treats "" as no module.
        String costModuleName = "";
        if (paramCostName.equals("pjmCost")) {
            if (checkType == OverBudgetCheck.OverBudgetSeperate && (hasVO || currentModule.equals("vo"))){
                costModuleName = "vo";
            }
            else {
                costModuleName = "pjmf";
            }
        } else if (paramCostName.equals("pjmchgCost")) {
            if(checkType == OverBudgetCheck.OverBudgetSeperate && (hasVO || currentModule.equals("vochg"))){
                costModuleName = "vochg";
            }else {
                costModuleName = "pjchg";
            }
        }
        else if (paramCostName.indexOf("Cost") > 0) {

            costModuleName = paramCostName.substring(0, paramCostName.indexOf("Cost"));
            Module module = CawGlobal.getModule(costModuleName);
            if (module == null) {
                CawLog.warn("cost name seems not correct : " + paramCostName);
                return "";
            }
        }
        return costModuleName;
    }

    /**
     * Builds the fixed project, VO (separate check only), level, code, description and currency
     * columns, then the formula's amount columns, and finally retValue.
     */
    private List<BrowseItem> getBrowseItems(String moduleName, BsRuleItem item, long beId, List<BsRuleParam> paramList,OverBudgetCheck checktype) {
        List<BrowseItem> browseItems = null;

        BrowseItemsBuilder builder = SHOUtil.getBrowseItemsBuilder(beId, moduleName);
        builder.addLookupColumnWith120("pjId", "ce01_pjm.pjmf", "pjmf");

        if (checktype == OverBudgetCheck.OverBudgetSeperate) {
            builder.addLookupColumnWith120("voId", "ce01_pjm.vo", "vo");
        }

        builder.addTextColumnWith120("levelNo", "ce01_pjm.levelNoCost","char30");
        builder.addLookupColumnWith120("codeId", "ce01_pjm.costCode", getCodeIdType());
        builder.addTextColumnWith200("bDesc", "ce01_pjm.bDescCost","char200");
        builder.addLookupColumnWith120("curId", "ce01_core.cur","dcur");

        List<String> keys = ListLib.newList();
        // Bracketed tokens from the formula become amount columns in formula order, but only when
        // a token equals a parameter name; that parameter's message is used as the label.
        Matcher match = StrUtil.extract_bracket_content.matcher(item.getFormula());
        while (match != null && match.find()) {
            keys.add(match.group());
        }
        for (String key : keys) {
            for (BsRuleParam param : paramList) {
                if (key.equals(param.getName())) {
                    builder.addAmtColumnWith120(param.getName(), param.getMess());
                }
            }
        }
        // The retValue column, labelled with the difference caption, always comes last.
        builder.addAmtColumnWith120("retValue", "ce01_ac.diff");

        browseItems = builder.build();
        return browseItems;
    }

}
