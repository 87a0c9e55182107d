/*
 * Runs accounting checks before saves and deletes of business records. On save, it raises an info
 * message listing revaluations dated on or after the record's date that cover its accounts and
 * currencies, and it blocks saving a record flagged expired. On delete, it reloads the stored
 * entity and blocks the delete when the entity is expired, when footer rows of other records still
 * reference it, or when its journal lines are reconciled. The save checks and the void delete
 * check first skip modules that do not use business entities, and modules that
 * FinanceUtil.checkAccountingModule rejects for the entity's beId.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.server.BsFlowAccLib;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AccountEffectRelatedChecker {
    /**
     * Warns when a revaluation on or after the transaction date covers the saved accounts and currencies.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 10)
    public List<CheckMsg> revaluationCheckingBeforeSave(SeSaveParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        String moduleName = param.getModule();
        Module module = param.getModuleInfo();
        if (module == null || !module.isUseBe()) {
            return msgs;
        }
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        long beId = mainData.getLong(1, "beId");
        long curId = mainData.getLong(1, "curId");
        // tDate is the reference date for most modules. Opening-balance modules use iniDate
        // instead further down.
        Date tDate = (Date) mainData.getValue(1, "tDate");
        if (!FinanceUtil.checkAccountingModule(beId, moduleName)) {
            return msgs;
        }
        // skip Revaluation check for reRate and jl of reRate
        if ("reRate".equals(moduleName) || ("jl".equals(moduleName) && "reRate".equals(mainData.getString(1, "ce01Module")))) {
            return msgs;
        }
        // skip Revaluation check for reRateNon and jl of reRateNon
        if ("reRateNon".equals(moduleName) || ("jl".equals(moduleName) && "reRateNon".equals(mainData.getString(1, "ce01Module")))) {
            return msgs;
        }
        // The query joins revaluation headers (a), their currency lines (b) and account settings
        // (c), and looks up account and currency codes from chacc and cur. Values are concatenated
        // directly into the SQL text.
        StringBuffer buf = new StringBuffer();
        buf.append(" select distinct a.code, a.tDate, d.code as accCode, d.`desc` as accDesc, e.code as curCode");
        buf.append(" from mainrerate a, reratet b, rerateacct c, chacc d, cur e");
        buf.append(" where a.beId = ").append(beId).append(" ");

        // arIni, drIni, apIni and dpIni compare against iniDate, and every other module compares
        // against tDate. DateLib formats the date, which is then quoted.
        if ("arIni".equals(moduleName) || "drIni".equals(moduleName)
                || "apIni".equals(moduleName) || "dpIni".equals(moduleName)) {
            Date iniDate = (Date) mainData.getObject(1, "iniDate");
            buf.append(" and a.tDate >= '").append(DateLib.dateToString(iniDate)).append("'");
        } else {
            buf.append(" and a.tDate >= '").append(DateLib.dateToString(tDate)).append("'");
        }

        buf.append(" and a.id = b.hId");
        buf.append(" and a.id = c.hId");
        buf.append(" and c.revaluate = 1");

        // For modules other than the opening-balance ones, the filter starts with the always-false
        // 1 = 2 so that each footer row can be appended as an OR term. When no row qualifies,
        // nothing matches and no message is raised. The opening-balance modules get no account
        // filter at all.
        if (!"arIni".equals(moduleName) && !"drIni".equals(moduleName)
                && !"apIni".equals(moduleName) && !"dpIni".equals(moduleName)) {
            buf.append(" and (1 = 2 ");
            // Footer tables are found through the module's mainFooter and depoAppFooter
            // parameters. Tables that are absent, empty or lack an accId column are skipped.
            String[] params = { "mainFooter", "depoAppFooter"};
            for (int p = 0; p < params.length; p++) {
                if (module.getParam().containsKey(params[p])) {
                    SqlTable table = entity.getData(module.getParam().get(params[p]));
                    if (table == null || table.size() == 0 || !table.isFieldExist("accId")) {
                        continue;
                    }
                    for (int i = 1; i <= table.size(); i++) {
                        if (table.getLong(i, "accId") == 0) {
                            continue;
                        }
                        // Each row uses its own curId when the footer has that column, and the
                        // header currency otherwise. Because AND binds tighter than OR, rows (acc
                        // 5, cur 2) and (acc 7, cur 3) give "1 = 2 or (cur 2 and acc 5) or (cur 3
                        // and acc 7)".
                        if (table.isFieldExist("curId")) {
                            buf.append(" or b.curId = " + table.getLong(i, "curId"));
                        } else {
                            buf.append(" or b.curId = " + curId);
                        }
                        buf.append(" and c.accId = " + table.getLong(i, "accId"));
                    }
                }
            }
            buf.append(" )");
        }

        buf.append(" and c.accId = d.id");
        buf.append(" and b.curId = e.id");

        SqlTable myResult = CawDs.getSqlResult(buf.toString());
        // Any match produces one Info message with pass set to true. The matched rows and their
        // column layout are serialised into the message's JSON.
        if (myResult != null && myResult.size() > 0) {
            List<BrowseItem> bsItems = new ArrayList<>();
            bsItems.add(new BrowseItem("code", "cawText", "ce01_ac.reRateNo", "char30"));
            bsItems.add(new BrowseItem("tDate", "cawDate", "ce01_core.date", "date"));
            bsItems.add(new BrowseItem("accCode", "cawText", "ce01_ac.accCode", "char30"));
            bsItems.add(new BrowseItem("accDesc", "cawText", "ce01_ac.accDesc", "char100"));
            bsItems.add(new BrowseItem("curCode", "cawText", "ce01_core.cur", "char30"));

            BsRuleChkResult chkResult = new BsRuleChkResult();
            chkResult.setBeId(beId);
            chkResult.setStatus(false);
            chkResult.setShowTable(myResult);
            chkResult.setBrowseItems(bsItems);

            CheckMsg RevalError = CheckMsgLib
                    .createMsg(CoreError.INPUT_INVALID, "");
            RevalError
                    .setInfo_desc(CawGlobal.getMess("ce01_ac.regenRevalJLInfo"));
            RevalError.setPass(true);
            RevalError.setType(MsgType.Info);
            RevalError.setKey("ce01_core_103000");
            RevalError.setJsonStr(MacJSONUtil.objectToJson(chkResult));
            msgs.add(RevalError);
        }
        return msgs;
    }

    /**
     * Blocks saving a voided record.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 10)
    public List<CheckMsg> voidCheckingBeforeSave(SeSaveParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        String moduleName = param.getModule();
        Module module = param.getModuleInfo();
        if (module == null || !module.isUseBe()) {
            return msgs;
        }
        // Saves whose acAction is void or unvoid skip this check and return null instead of an
        // empty list, so the expired block is not applied to those actions.
        if (param.getJsonParam() != null && param.getJsonParam().containsKey("acAction")
                && MacUtil.isIn(param.getJsonParam().getString("acAction"), "void", "unvoid")) {
            return null;
        }
        SqlEntity entity = param.getSqlEntity();

        SqlTable mainData = entity.getMainData();
        long beId = mainData.getLong(1, "beId");
        // The expired flag drives the block. When it is true, a FAILED_SAVE message is returned
        // whose description repeats the same localized text.
        boolean isExpired = mainData.getBoolean(1, "expired");
        if (!FinanceUtil.checkAccountingModule(beId, moduleName)) {
            return msgs;
        }
        if (isExpired) {
            CheckMsg voidError = CheckMsgLib
                    .createMsg(CawError.FAILED_SAVE,
                            CawGlobal.getMess("ce01_ac.isVoidedCannotSave"));
            voidError.setInfo_desc(CawGlobal.getMess("ce01_ac.isVoidedCannotSave"));

            msgs.add(voidError);
        }
        return msgs;
    }

    /**
     * Blocks deleting a voided record.
     */
    @EntityCheck(type = CheckType.DELETE, range = CheckRange.BEFORE, checkOrder = 10)
    public List<CheckMsg> voidCheckingBeforeDelete(SeDeleteParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        String moduleName = param.getModule();
        Module module = param.getModuleInfo();
        if (module == null || !module.isUseBe()) {
            return msgs;
        }

        // The delete parameter carries only the entity id, so the stored entity is loaded to read
        // beId and expired. A missing EAO is logged and does not block the delete.
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        if (curdEao == null) {
            CawLog.error("SqlEntityEAOLocal is null");
            return msgs;
        }

        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(param.getEntityId());
        SqlEntity entity = curdEao.loadEntity(readParam);
        if (entity == null) {
            return msgs;
        }

        SqlTable mainData = entity.getMainData();
        long beId = mainData.getLong(1, "beId");
        boolean isExpired = mainData.getBoolean(1, "expired");
        if (!FinanceUtil.checkAccountingModule(beId, moduleName)) {
            return msgs;
        }
        if (isExpired) {
            CheckMsg voidError = CheckMsgLib
                    .createMsg(CawError.FAILED_DELETE,
                            CawGlobal.getMess("ce01_ac.isVoidedCannotDelete"));
            voidError.setInfo_desc(CawGlobal.getMess("ce01_ac.isVoidedCannotDelete"));

            msgs.add(voidError);
        }
        return msgs;
    }

    /**
     * Blocks deleting a record while footer rows of other records still point at it through
     * matching sTranType, beId and sTranId values.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 10, actionBreaker = true)
    public CheckMsg chkReferencedRecord(SeDeleteParam param) {
        CheckMsg msg = null;
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        if (curdEao == null) {
            CawLog.error("SqlEntityEAOLocal is null");
            return msg;
        }
        JSONObject deleteParamJSON = param.getJsonParam();
        boolean skipRefCheck = false;
        String skipModule = "";
        String skipRefModule = "";
        Map<String, MdTable> skipRefTable = null;
        long skipRefId = 0;
        // When skipRefCheck is true, skipRefTable holds the tables of skipRefModule. References
        // from those tables whose hId equals skipRefId are then excluded, but only when the
        // deleted module equals skipModule.
        if (deleteParamJSON.containsKey("skipRefCheck") && (boolean) deleteParamJSON.get("skipRefCheck")) {
            skipRefCheck = true;
            skipModule = ConvertLib.toString(deleteParamJSON.get("skipModule"));
            skipRefModule = ConvertLib.toString(deleteParamJSON.get("skipRefModule"));
            skipRefId = ConvertLib.toLong(deleteParamJSON.get("skipRefId"));
            Module module = CawGlobal.getModule(skipRefModule);
            skipRefTable = module.getTable();
        }
        String moduleName = param.getModule();
        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(param.getEntityId());
        SqlEntity entity = curdEao.loadEntity(readParam);
        if (entity == null) {
            return msg;
        }
        long beId = entity.getMainData().getLong(1, "beId");
        long sTranId = entity.getMainData().getLong(1, "id");

        // Picks the footer tables that can reference this module. arTran, arIni and siso use
        // recregt. recReg and drIni use the arDepoFooter tables. apTran, apIni and pi use payregt.
        // payReg and dpIni use the apDepoFooter tables. Each of these groups also gets arapallot.
        // Other modules take tables from flow-accounting reference modules.
        String tableName = "";
        if (MacUtil.isIn(moduleName, "arTran", "arIni", "siso")) {
            tableName = "recregt";
            tableName += ";arapallot";
        } else if (MacUtil.isIn(moduleName, "recReg", "drIni")) {
            tableName = getDepoFooterString("arDepoFooter");
            tableName += ";arapallot";
        } else if (MacUtil.isIn(moduleName, "apTran", "apIni", "pi")) {
            tableName = "payregt";
            tableName += ";arapallot";
        } else if (MacUtil.isIn(moduleName, "payReg", "dpIni")) {
            tableName = getDepoFooterString("apDepoFooter");
            tableName += ";arapallot";
        } else {
            tableName = getRefTableByFlowAcc(moduleName);
        }
        // An empty string means no table can reference this module, so nothing is checked.
        if ("".equals(tableName)) {
            return msg;
        }

        // Each table gets its own SELECT, and the SELECTs are joined by UNION ALL, with each row
        // tagged by its table name. For example, "payregt;arapallot" gives two branches.
        String[] tableNameList = tableName.split(";");
        StringBuffer sb = new StringBuffer();
        for (String table : tableNameList) {
            if (!sb.toString().equals("")) {
                sb.append(" union all ");
            }
            sb.append(" select id, hId, '").append(table).append("' as tableName");
            sb.append(" from ").append(table).append(" as a");
            sb.append(" where a.sTranType = ")
                    .append("'" + moduleName + "'");
            sb.append(" and a.beId = ").append(beId);
            sb.append(" and a.sTranId = ").append(sTranId);
            if (skipRefCheck && skipModule.equals(moduleName) && skipRefTable.containsKey(table)) {
                sb.append(" and a.hId != " + skipRefId);
            }
        }

        SqlTable data = CawDs.getSqlResult(sb.toString());
        // Only the first referencing row is reported. Its table is mapped back to a module, and
        // its hId is looked up to obtain a display code.
        if (data != null && data.size() > 0) {
            msg = CheckMsgLib.createMsg(CoreError.FOOTERTARGETFKERROR);
            String fkMmoduleName = EntityLib.getTableModule(data.getValueStr(1, "tableName"));

            JSONArray errors = new JSONArray();
            JSONObject errorObj = new JSONObject();
            errorObj.put("tranType", fkMmoduleName);
            errorObj.put("tranId", data.getLong(1, "hId"));
            StLookupDto dto = StLookupLib.getDto(fkMmoduleName, data.getLong(1, "hId"));
            errorObj.put("tranCode", dto.getCode());
            errors.add(errorObj);

            // The JSON payload carries beId, the module info, the deleted id and the one-entry
            // reference list, along with an empty browse-item list.
            JSONObject error = new JSONObject();
            error.put("beId", beId);
            error.put("module", param.getModuleInfo());
            error.put("entityId", sTranId);
            error.put("data", errors);
            error.put("browseItems", MacJSONUtil.objectToJson(new ArrayList<BrowseItem>()));
            msg.setJsonStr(error.toJSONString());
        }
        return msg;
    }

    /**
     * Joins the deposit-applied table names for param with semicolons, with no leading or trailing
     * separator. An empty list yields an empty string.
     */
    private String getDepoFooterString(String param) {
        List<String> depoTableList = FinanceUtil.getDepoAppliedTableName(param);
        String tableName = "";
        for (String table : depoTableList) {
            tableName += ("".equals(tableName)) ? "" : ";";
            tableName += table;
        }
        return tableName;
    }

    /**
     * Collects the mainFooter tables of modules that flow accounting lists for moduleName. A table
     * is kept only when its data dictionary has both sTranType and sTranId, because the reference
     * query filters on those two columns.
     */
    private String getRefTableByFlowAcc(String moduleName) {
        String tableName = "";
        List<String> refList = BsFlowAccLib.getRefModule(moduleName);
        if (refList != null && refList.size() > 0) {
            for (String refModuleName : refList) {
                Module refModule = CawGlobal.getModule(refModuleName);
                if (refModule != null && refModule.getParam().containsKey("mainFooter")) {
                    String mainFooter = refModule.getParam().get("mainFooter");
                    DdTable dTable = CawGlobal.getDDTable(mainFooter);
                    if (dTable != null && dTable.getColumn().containsKey("sTranType") && dTable.getColumn().containsKey("sTranId")) {
                        tableName += ("".equals(tableName)) ? "" : ";";
                        tableName += mainFooter;
                    }
                }
            }
        }
        return tableName;
    }

    /**
     * Blocks deleting recReg, payReg, jl or extjl records whose journal lines are reconciled.
     * Unlike the other delete checks, this one does not test isUseBe or the accounting module.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 10)
    public List<CheckMsg> deleteTransaction(SeDeleteParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        if (curdEao == null) {
            CawLog.error("SqlEntityEAOLocal is null");
            return msgs;
        }
        String moduleName = param.getModule();
        if (!MacUtil.isIn(moduleName, "recReg", "payReg", "jl", "extjl")) {
            return msgs;
        }
        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(param.getEntityId());
        SqlEntity entity = curdEao.loadEntity(readParam);
        if (entity == null) {
            return msgs;
        }
        long beId = entity.getMainData().getLong(1, "beId");
        long sTranId = entity.getMainData().getLong(1, "id");

        // A stored id of 0 skips the check entirely.
        if (sTranId != 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(" select id, sumJLId");
            // extjl reads extmaint and extt, and the other modules read maint and t. Registers are
            // matched by sTranId and journals by their own id.
            sb.append(" from ").append("extjl".equals(moduleName) ? "extmaint " : "maint ");
            sb.append(" where beId = ").append(beId);
            if (MacUtil.isIn(moduleName, "recReg", "payReg")) {
                sb.append(" and sTranId = ").append(sTranId);
            } else {
                sb.append(" and id = ").append(sTranId);
            }
            sb.append(" and ce01Module = '").append(moduleName).append("'");
            SqlTable maintInfo = CawDs.getSqlResult(sb.toString());
            if (maintInfo != null && maintInfo.size() > 0) {
                sb = new StringBuffer();
                sb.append(" select 1 ");
                sb.append(" from ").append("extjl".equals(moduleName) ? "extt " : "t ");
                sb.append(" where beId = ").append(beId);
                // Only the first maint row is used. When its sumJLId is non-zero, lines are read
                // under that header id instead of the row's own id.
                if (maintInfo.getLong(1, "sumJLId") == 0) {
                    sb.append(" and hId = ").append(maintInfo.getLong(1, "id"));
                } else {
                    sb.append(" and hId = ").append(maintInfo.getLong(1, "sumJLId"));
                }
                sb.append(" and ce01Module = '").append(moduleName).append("'");
                // Any reconciled line for this module yields one FAILED_DELETE message.
                sb.append(" and reconciled = 1 ");
                SqlTable tInfo = CawDs.getSqlResult(sb.toString());
                if (tInfo != null && tInfo.size() > 0) {
                    CheckMsg reconciledError = CheckMsgLib
                            .createMsg(CawError.FAILED_DELETE,
                                    CawGlobal.getMess("ce01_ac.cannotDeleteReconciledRecord"));
                    reconciledError.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteReconciledRecord"));
                    msgs.add(reconciledError);
                }
            }
        }
        return msgs;
    }
}
