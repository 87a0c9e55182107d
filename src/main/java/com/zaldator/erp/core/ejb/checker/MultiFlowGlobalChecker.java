/*
 * Keeps a module's multi-flow child table (named by the module param "multiFlowTable") in step
 * with the target records that its rows generate, through entity checks on save and delete. Before
 * save it applies a requested creator, rejects duplicate or over-allocated flow rows, clears links
 * on new records and blocks edits to approved generated records. After save it regenerates already
 * linked targets through MultiFactoryHandler, and restores revisions if that fails; it then
 * generates targets for unlinked rows and writes their ids back. Before delete it blocks
 * referenced or approved generated records, undoes targets and stashes the source record in the
 * JSON params, which the after-delete check reads to unlink the source's row.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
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
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.multiflow.MultiFactoryHandler;
import com.zaldator.erp.core.ejb.multiflow.MultiFactoryUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MultiFlowUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiFlowGlobalChecker {

    /**
     * Returns true only for a non-null entity whose first main-row beId has the "enableMultiFlow"
     * plugin setting on; a null entity gives false.
     */
    public static boolean checkMultiFlow(SqlEntity entity) {
        boolean status = false;
        if(entity != null ){
            status = MacUtil.isBePluginSettingEnabled(entity.getMainData().getLong(1, "beId"), "enableMultiFlow");
        }
        return status;
    }

    /**
     * With checkOrder -9998 this runs ahead of the other before-save checks here, so they and the
     * save see the overridden createUid; it applies only when the JSON params hold both
     * multiFlowKey and multiFlowCreateUid, and it always returns null.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = -9998)
    public CheckMsg resetCreateUid(SeSaveParam param) {
        if (!param.getJsonParam().containsKey(MultiFlowUtil.multiFlowKey)) {
            return null;
        }

        if (!param.getJsonParam().containsKey(MultiFlowUtil.multiFlowCreateUid)) {
            return null;
        }

        long createUid = ConvertLib.toLong(param.getJsonParam().get(MultiFlowUtil.multiFlowCreateUid));
        param.getSqlEntity().getMainData().setValue(1, "createUid", createUid);

        return null;

    }

    /**
     * Rejects the save when two flow rows share the same flowId, tarBeId and tarModule
     * combination, as judged by ModuleCheckerUtil.checkDupTableField; it returns null when
     * multi-flow is off, the module has no flow table param, or the table is missing or empty.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 99, actionBreaker = true)
    public CheckMsg checkDuplicatedData(SeSaveParam param) {
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return null;
        }

        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        if (checkMultiFlow(entity) && param.getModuleInfo().getParam().containsKey("multiFlowTable")) {
            SqlTable flowTable = entity.getData(param.getModuleInfo().getParam().get("multiFlowTable"));
            if (flowTable != null && flowTable.size() > 0) {
                msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), flowTable, "multiFlowTable", "flowId, tarBeId, tarModule");
                if (msg != null) {
                    return msg;
                }
            }
        }

        return msg;
    }

    /**
     * Sums the "percent" column of all flow rows and fails with MULTIFLOW_OVER_PERCENT only when
     * the total exceeds 100; totals of 100 or less pass.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101, actionBreaker = true)
    public CheckMsg checkSplitRatio(SeSaveParam param) {
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return null;
        }
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        if (checkMultiFlow(entity) && param.getModuleInfo().getParam().containsKey("multiFlowTable")) {
            SqlTable flowTable = entity.getData(param.getModuleInfo().getParam().get("multiFlowTable"));
            if (flowTable != null && flowTable.size() > 0) {
                double splitRatio = 0;
                for (int rec : flowTable) {
                    // Rounding the running sum to two decimals each step keeps float error from
                    // tipping an exact total over the limit: 33.33 + 33.33 + 33.34 gives 100.0 and
                    // passes, while 60 + 41 gives 101 and fails.
                    splitRatio = MathLib.round(splitRatio + flowTable.getDouble(rec, "percent"), 2);
                }

                if (splitRatio > 100) {
                    msg = CheckMsgLib.createMsg(CoreError.MULTIFLOW_OVER_PERCENT, "");
                }
            }
        }

        return msg;
    }


    /**
     * For a new record (id 0) saved with multiFlowKey but without multiFlowUpateKey set, clears
     * tarId on every flow row, so genMultiFlowRule, which only generates for rows whose tarId is
     * 0, treats each row as not yet generated.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 999)
    public CheckMsg checkMultiFlowRule(SeSaveParam param) {
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return null;
        }

        if (!param.getJsonParam().containsKey(MultiFlowUtil.multiFlowKey)) {
            return null;
        }

        if (ConvertLib.toBoolean(param.getJsonParam().get(MultiFlowUtil.multiFlowUpateKey))) {
            return null;
        }

        SqlEntity entity = param.getSqlEntity();
        if (checkMultiFlow(entity) && entity.getMainData().getLong(1, "id") == 0 && param.getModuleInfo().getParam().containsKey("multiFlowTable")) {
            SqlTable flowTable = entity.getData(param.getModuleInfo().getParam().get("multiFlowTable"));
            if (flowTable != null && flowTable.size() > 0) {
                // Flow table rows are addressed from 1 to size().
                for (int rec = 1; rec <= flowTable.size(); rec++) {
                    flowTable.setValue(rec, "tarId", 0);
                }
            }
        }

        return null;

    }

    /**
     * After save, regenerates the target of each flow row already linked (tarId non-zero) that has
     * an itemNo; checkOrder 9990 puts it ahead of genMultiFlowRule, so rows linked during this
     * same save are not regenerated here. The first failing generation stops the loop and triggers
     * the rollback below.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 9990, actionBreaker = true)
    public CheckMsg syncMultiFlowData(SeSaveParam param) {
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return null;
        }
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        if (checkMultiFlow(entity) && param.getModuleInfo().getParam().containsKey("multiFlowTable")) {
            String tableName = param.getModuleInfo().getParam().get("multiFlowTable");
            SqlTable flowTable = entity.getData(tableName);
            if (flowTable != null && flowTable.size() > 0) {
                boolean passed = true;
                String tarModule = "";
                Map<Long, Integer> tarMap = new HashMap<>();
                Map<Long, String> tarModuleMap = new HashMap<>();
                for (int rec : flowTable) {
                    long tarId = flowTable.getLong(rec, "tarId");
                    if (tarId == 0) {
                        continue;
                    }
                    String itemNo = flowTable.getValueStr(rec, "itemNo");
                    if (StringLib.isEmpty(itemNo)) {
                        continue;
                    }

                    tarModule = flowTable.getValueStr(rec, "tarModule");
                    // The target's revision is read before generation so restoreOldVersion can
                    // return the target to it.
                    int iRev = MultiFactoryUtil.getCurIrev(tarModule, tarId);

                    msg = MultiFactoryHandler.genMultiFlowModule(entity, itemNo);


                    // The failing row is not added to tarMap, because the put comes after this
                    // check, so the rollback restores only targets that were regenerated before
                    // the failure.
                    if (!msg.isPass()) {
                        passed = false;
                        break;
                    }

                    tarMap.put(tarId, iRev);
                    tarModuleMap.put(tarId, tarModule);
                }

                // roll the targets and the source back to their previous revisions
                if (!passed) {
                    // Without an EAO nothing is restored, but the failing message is still
                    // returned.
                    SqlEntityEAOLocal entityEao = MacCheckerUtil.getSqlEntityEAO();
                    if (entityEao != null) {
                        if (tarMap.size() > 0) {
                            for (long tarId : tarMap.keySet()) {
                                MultiFactoryUtil.restoreOldVersion(entityEao, tarModuleMap.get(tarId), tarId, tarMap.get(tarId));
                            }
                        }

                        // The source goes back to the iRev held in the in-memory entity.
                        int iRev = entity.getMainData().getInteger(1, "iRev");
                        long tranId = entity.getMainData().getLong(1, "id");
                        MultiFactoryUtil.restoreOldVersion(entityEao, entity.getModuleType(), tranId, iRev);
                    }
                }
            }
        }

        // Returns the last generation message: null when no row qualified, otherwise the final
        // pass or the failure.
        return msg;
    }


    /**
     * After save, generates a target for each flow row with a flowId and no tarId, and skips
     * update saves and BPM saves flagged changenote_approved or skipCheckLocked. With checkOrder
     * 9999 it runs after syncMultiFlowData.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 9999)
    public CheckMsg genMultiFlowRule(SeSaveParam param) {
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return null;
        }
        JSONObject jParam = param.getJsonParam();
        if (ConvertLib.toBoolean(jParam.get(MultiFlowUtil.multiFlowUpateKey))) {
            return null;
        }

        if (jParam.getBooleanValue("from_bpm")) {
            if (jParam.getBooleanValue("changenote_approved")) {
                return null;
            }

            if (jParam.getBooleanValue("skipCheckLocked")) {
                return null;
            }
        }

        SqlEntity entity = param.getSqlEntity();
        if (checkMultiFlow(entity) && param.getModuleInfo().getParam().containsKey("multiFlowTable")) {
            String tableName = param.getModuleInfo().getParam().get("multiFlowTable");
            SqlTable flowTable = entity.getData(tableName);
            if (flowTable != null && flowTable.size() > 0) {
                CheckMsg msg = null;
                long tranId = entity.getMainData().getLong(1, "id");
                long srcBeId = entity.getMainData().getLong(1, "beId");
                String apvStatus = entity.getMainData().getValueStr(1, "status");
                String srcModule = param.getModule();
                List<String> sqlList = new ArrayList<>();
                for (int rec = 1; rec <= flowTable.size(); rec++) {
                    if (flowTable.getLong(rec, "tarId") == 0 && flowTable.getLong(rec, "flowId") != 0) {
                        String itemNo = flowTable.getValueStr(rec, "itemNo");
                        if (StringLib.isEmpty(itemNo)) {//itemNo is empty
                            continue;
                        }

                        //check option
                        long flowId = flowTable.getLong(rec, "flowId");
                        long tarBeId = flowTable.getLong(rec, "tarBeId");
                        String tarModule = flowTable.getValueStr(rec, "tarModule");

                        String handingOption = MultiFlowUtil.getFlowHandingOption(flowId, srcBeId, srcModule, tarBeId, tarModule);
                        // A row generates only when its handling option is "save" or "approved"
                        // and the record's status is "Y"; for example, option "approved" with
                        // status "N" is skipped.
                        if (!MacUtil.isIn(handingOption, new String[]{"save", "approved"}) || !apvStatus.equals("Y")) {//in "save", "approved"
                            continue;
                        }

                        msg = MultiFactoryHandler.genMultiFlowModule(entity, itemNo);

                        if (!msg.isPass()) {
                            break;
                        }

                        // The generated target id comes back in the message's JSON string; it is
                        // stored in memory here and persisted by the queued SQL.
                        flowTable.setValue(rec, "tarId", ConvertLib.toLong(msg.getJsonStr()));

                        StringBuilder sb = new StringBuilder();
                        // Each generated row queues two statements: one raises the source's irev
                        // and one writes tarId into the row matched by hId and itemNo, with single
                        // quotes in itemNo doubled.
                        sb.append("update " + entity.getMainTableName() + " set irev = irev + 1 where id = " + tranId + ";");
                        sb.append("update " + tableName + " set tarId = " + ConvertLib.toLong(msg.getJsonStr()) + " where hId = " + tranId + " and itemNo = '" + itemNo.replace("'", "''") + "';");
                        sqlList.add(sb.toString());
                    }
                }

                // The queued statements run only after the loop, so when a later row fails, the
                // links of rows generated before it are still written. For example, if row A
                // succeeds and row B fails, A's update runs and B's message is returned.
                try {
                    for (String sql : sqlList) {
                        CawDs.runUpdate(sql);
                    }
                } catch (Exception e) {
                    // A failing statement stops the remaining ones and is returned as an exception
                    // message.
                    CawLog.error("checkMultiFlowRule:" + e);
                    return CheckMsgLib.createExcepMsg(e, "");
                }

                if (msg != null && !msg.isPass()) {
                    return msg;
                }
            }
        }

        return null;

    }

    /**
     * Runs for every module, with no app-module filter. It refuses the delete when any multi-flow
     * definition field (coremultiflowfield) names this module and record id in defModule and
     * defValue. The SQL_FK_EXCEPTION result carries JSON describing both sides, taken from the
     * first matching definition only because of limit 1.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 999, actionBreaker = true)
    public CheckMsg checkFKData(SeDeleteParam param) {
        String moduleName = param.getModule();
        long entityId = param.getEntityId();
        StringBuilder sb = new StringBuilder();
        sb.append(" select m.id, m.code, m.desc");
        sb.append(" from coremultiflowfield f, coremultiflow m");
        sb.append(" where f.hId = m.id");
        sb.append(" and f.defModule = '" + moduleName + "'");
        sb.append(" and f.defValue = " + entityId);
        sb.append(" limit 1");
        SqlTable chkTable = CawDs.getResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            String message = CawGlobal.getMess("ce01_core.deleteColumnReference");
            JSONObject json = new JSONObject();
            json.put("id", String.valueOf(entityId));
            json.put("module", moduleName);
            json.put("table", param.getModuleInfo().getMainTable());
            json.put("col", "id");

            json.put("fk_table", "coremultiflowfield");
            json.put("fk_col", "defValue");
            json.put("fkMenuCode", "coreMultiFlow");

            json.put("st_id", chkTable.getLong(1, "id"));
            json.put("st_code", chkTable.getValueStr(1, "code"));
            json.put("st_desc", chkTable.getValueStr(1, "desc"));

            CheckMsg result = CheckMsgLib.createMsg(CawError.SQL_FK_EXCEPTION, "fk_info");
            result.setException(message);
            result.setJsonStr(json.toJSONString());
            return result;
        }
        return null;
    }

    /**
     * With checkOrder 9999 this runs after the other before-delete checks here, so a delete
     * already refused by them never reaches it. It loads the stored entity and undoes each linked
     * target in row order, returning the first failure; targets undone before that failure stay
     * undone.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 9999, actionBreaker = true)
    public CheckMsg checkDeleteData(SeDeleteParam param) {
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return null;
        }

        if (param.getModuleInfo().getParam().containsKey("multiFlowTable")) {
            SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
            if (curdEao == null) return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "sqlEntityEao == null");
            SeReadParam readParam = new SeReadParam(param.getModuleInfo().getName());
            readParam.setEntityId(param.getEntityId());
            SqlEntity entity = curdEao.loadEntity(readParam);
            if (entity != null) {
                SqlTable flowTable = entity.getData(param.getModuleInfo().getParam().get("multiFlowTable"));
                for (int rec = 1; rec <= flowTable.size(); rec++) {
                    if (flowTable.getLong(rec, "tarId") != 0) {
                        CheckMsg msg = MultiFactoryHandler.undonMultiFlowModule(flowTable.getValueStr(rec, "tarModule"),
                                flowTable.getLong(rec, "tarId"));
                        if (!msg.isPass()) {
                            return msg;
                        }
                    }
                }

                // remember the source so its flow row can be reset after the delete
                SqlTable mainTable = entity.getMainData();
                String srcModule = mainTable.getValueStr(1, "multiFlowSrcModule");
                long srcId = mainTable.getLong(1, "multiFlowSrcId");
                // The source is stashed only when both the module name and a non-zero id are
                // present; resetFlowAfterDelete requires both keys.
                if (!StringLib.isEmpty(srcModule) && srcId != 0) {
                    param.getJsonParam().put("multiFlowSrcModule", srcModule);
                    param.getJsonParam().put("multiFlowSrcId", srcId);
                }
            }
        }

        return null;
    }


    /**
     * Only after a delete that passed, and only when checkDeleteData stashed a source, it clears
     * tarId on the source's flow row that points at the deleted record and raises the source's
     * iRev. Both statements go through one runUpdate call, and an unknown source module skips the
     * update.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE)
    public CheckMsg resetFlowAfterDelete(SeDeleteParam param) {
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return null;
        }

        if (param.isPass() && param.getJsonParam().containsKey("multiFlowSrcModule") && param.getJsonParam().containsKey("multiFlowSrcId")) {
            String srcModuleName = ConvertLib.toString(param.getJsonParam().get("multiFlowSrcModule"));
            long srcId = ConvertLib.toLong(param.getJsonParam().get("multiFlowSrcId"));
            Module srcModule = CawGlobal.getModule(srcModuleName);
            if (srcModule != null) {
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append(" update " + srcModule.getParam().get("multiFlowTable"));
                    sb.append(" set tarId = 0");
                    sb.append(" where hId = " + srcId);
                    sb.append(" and tarModule = '" + param.getModule() + "' ");
                    sb.append(" and tarId = " + param.getEntityId());
                    sb.append(";");
                    sb.append(" update " + srcModule.getMainTable());
                    sb.append(" set iRev = iRev + 1");
                    sb.append(" where id = " + srcId);
                    CawDs.runUpdate(sb.toString());
                } catch (Exception e) {
                    return CheckMsgLib.createExcepMsg(e, "");
                }
            }
        }

        return null;
    }

    /**
     * Blocks saving an approved record (status "Y") that a multi-flow generated (multiFlowSrcId >
     * 0). The save is allowed only when MacUtil.isLastMultiFlowTran accepts it and the stored copy
     * shows no change.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 150, actionBreaker = true)
    public CheckMsg checkMultiFlowTransSave(SeSaveParam param) {
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return null;
        }

        CheckMsg msg = null;
        // Unlike the checks above that test only whether multiFlowKey is present, this one skips
        // only when the flag's value converts to true.
        if (ConvertLib.toBoolean(param.getJsonParam().get(MultiFlowUtil.multiFlowKey))) {
            return null;
        }
        if (param.getJsonParam().getBooleanValue("from_bpm")) {
            return null;
        }
        SqlEntity entity = param.getSqlEntity();
        SqlTable maindata = entity.getMainData();
        // a module whose main table has no multi-flow source holds no record that a multi-flow made
        if (maindata.isFieldExist("multiFlowSrcId") && maindata.getLong(1, "multiFlowSrcId") > 0 && "Y".equals(maindata.getValueStr(1, "status"))) {
            boolean isLastMultiFlowTran = false;

            Module module = CawGlobal.getModule(param.getModule());

            if (module != null && module.getParam().containsKey("multiFlowTable")) {
                SqlTable flowTable = entity.getData(module.getParam().get("multiFlowTable"));
                isLastMultiFlowTran = MacUtil.isLastMultiFlowTran(maindata, flowTable);
            }

            if (isLastMultiFlowTran) {
                long tranId = maindata.getLong(1, "id");
                // If the stored record cannot be read, the isLastMultiFlowTran result stands
                // unchanged.
                SqlEntity orgEntity = MultiFactoryHandler.readModule(param.getModule(), tranId);
                if (orgEntity != null) {
                    isLastMultiFlowTran = !MultiFactoryUtil.isEntityChanged(orgEntity, entity);
                }
            }

            if (!isLastMultiFlowTran) {
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.multiFlowTranCannotModify"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.multiFlowTranCannotModify"));
            }
        }


        return msg;
    }

    /**
     * Refuses deleting an approved record that a multi-flow generated, reading status and source
     * from the stored entity because the delete param carries only the id. With checkOrder 150 it
     * runs before checkDeleteData, so a refused delete never undoes targets.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 150, actionBreaker = true)
    public CheckMsg checkMultiFlowTransDelete(SeDeleteParam param) {
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_core")) {
            return null;
        }

        CheckMsg msg = null;
        if (ConvertLib.toBoolean(param.getJsonParam().get(MultiFlowUtil.multiFlowKey))) {
            return null;
        }

        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        // A missing EAO fails the delete with INVALID_PARAM instead of skipping the check.
        if (curdEao == null) return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "sqlEntityEao == null");
        SeReadParam readParam = new SeReadParam(param.getModuleInfo().getName());
        readParam.setEntityId(param.getEntityId());
        SqlEntity entity = curdEao.loadEntity(readParam);
        if (entity != null) {
            SqlTable maindata = entity.getMainData();
            if (maindata.isFieldExist("multiFlowSrcId") && maindata.getLong(1, "multiFlowSrcId") > 0 && "Y".equals(maindata.getValueStr(1, "status"))) {
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.multiFlowTranCannotDelete"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.multiFlowTranCannotDelete"));

                return msg;
            }
        }

        return msg;
    }

}
