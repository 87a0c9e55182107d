/*
 * Ties a sales order's save and delete to the receipt register generated from its payment rows,
 * through annotated checks that the framework runs by range, type and checkOrder. On save,
 * clearRecId checks payments against the deposit and zeroes the order's recId. genRR then deletes,
 * or builds through generateRecRegEntity and saves, the register on the transaction connection.
 * The after-save and rollback checks write the id of the register pointing at the order back into
 * recId. On delete, deleteReceipt clears the link and removes the register before the order goes,
 * and SQL errors routed to handleExceptionBefore are reported as reference failures.
 */
package com.zaldator.erp.trdgac.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.CheckerLib;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeRunSqlDto;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityExceptionAdapter;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

/**
 * The check methods are bound to the order's save and delete by their EntityCheck range, type and
 * checkOrder; the two taking a Connection work on that connection, the others read and write
 * through CawDs or the search EJB.
 */
public class SalesOrderExtensionChecker extends SqlEntityExceptionAdapter {

    /**
     * Runs before the order is saved, with actionBreaker set. Sums every payment row's amt, rounds
     * to the business entity's amount decimals and rejects the order when rows exist and the total
     * exceeds the deposit: payments 300 + 250 = 550 fail against a deposit of 500 but pass against
     * 550, since the test is strictly greater.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 80, actionBreaker = true)
    public CheckMsg clearRecId(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();

        SqlTable sopaym = entity.getData("sopaym");

        double ttlamt = 0;
        for (int i = 1; i <= sopaym.size(); i++) {
            ttlamt += sopaym.getDouble(i, "amt");
        }
        ttlamt = MathLib.round(ttlamt, MacUtil.getAmtDecimal(mainData.getLong(1, "beId")));
        if (sopaym.size() > 0 && ttlamt > mainData.getDouble(1, "deposit")) {
            CheckMsg errorMsg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal.getMess("ce01_trdgac.payErrorMess"));
            errorMsg.setInfo_desc(CawGlobal.getMess("ce01_trdgac.payErrorMess"));
            return errorMsg;
        }

        // For an already saved order linked to a register, the register id is handed on as
        // skipCheckID in the save's JSON parameters before the link is dropped.
        if (mainData.getLong(1, "id") > 0 && mainData.getLong(1, "recId") > 0) {
            param.getJsonParam().put("skipCheckID", mainData.getLong(1, "recId"));
        }
        // recId is zeroed on every save that gets this far; the after-save check writes it back
        // from the register table when a register still points at this order.
        mainData.setLong(1, "recId", 0L);

        return null;
    }

    /**
     * Keeps the register in step with the order during the save. A zero order amount or no payment
     * rows deletes any register whose fromSoId is this order; otherwise the register is built or
     * refreshed by generateRecRegEntity and saved. Either way the register is marked isFromSo, its
     * own BEFORE checks run first on the same connection, and a failure comes back as the
     * register's first message prefixed with a cannot-delete or cannot-generate text.
     */
    @EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 200)
    public CheckMsg genRR(SeSaveParam param, Connection conn) {
        CheckMsg msg = null;
        //get EJB
        MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
        if (search == null) {
            msg = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "MacSearchLocal can not access");
            msg.setInfo_desc("MacSearchLocal can not access");
            return msg;
        }

        SqlEntity soEntity = param.getSqlEntity();
        SqlTable mainso = soEntity.getMainData();
        SqlTable sopaym = soEntity.getData("sopaym");

        // A null sopaym is treated like an empty one, so the delete branch is taken without
        // reading rows.
        if (mainso.getDouble(1, "amt")==0  || sopaym == null || sopaym.size() <= 0) {
            long mainsoId = mainso.getLong(1, "id");
            long recId = 0;
            List<FormatCond> appCond = new ArrayList<>();
            appCond.add(MacUtil.simpleCond("fromSoId", "=", ""+ mainsoId));
            SqlTable genRecReg = MacCheckerUtil.getMacSearchEJB().searchData(0L, "recReg", null, appCond);
            // Only the first matching register is used; recId stays 0 when none exists, and then
            // nothing is deleted and null is returned.
            if (genRecReg != null && genRecReg.size() > 0) {
                recId = genRecReg.getLong(1, "id");
            }

            //Delete the receipt register generated from this order
            if (recId != 0) {
                SeDeleteParam deleteParam = new SeDeleteParam("recReg");
                deleteParam.setMenuCode("recReg");
                deleteParam.setEntityId(recId);
                JSONObject deleteParamJSON = deleteParam.getJsonParam();
                deleteParamJSON.put("isFromSo", true);
                deleteParam.setJsonParam(deleteParamJSON);

                SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
                // When the EAO cannot be obtained the condition is only logged and null is
                // returned, so the save is not blocked.
                if (curdEao == null) {
                    CawLog.error("SqlEntityEAOLocal is null");
                    return null;
                }
                // The register's BEFORE delete checks run before deleteEntity so they can refuse
                // the delete; their verdict is read back from the same param through isPass.
                CheckerLib.runTranChecker(deleteParam, CheckType.DELETE, CheckRange.BEFORE, conn);
                if (!deleteParam.isPass() )
                {
                    if (deleteParam.getMsgs().size() != 0) {
                        // The register's own message is reused, prefixed with the cannot-delete
                        // text and a <br>, and marked as HTML because of that break.
                        deleteParam.getMsgs().get(0).setInfo(CawGlobal.getMess("ce01_ac.cannotDeleteRR") + "<br>" + deleteParam.getMsgs().get(0).getInfo());
                        deleteParam.getMsgs().get(0).setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR") + "<br>" + deleteParam.getMsgs().get(0).getInfo_desc());
                        deleteParam.getMsgs().get(0).setHtmlMessage(true);
                        msg = (deleteParam.getMsgs().get(0));
                    }
                    else {
                        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
                        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
                    }

                }
                else {
                    // Reached only when the checks passed; a false result is reported with the
                    // register's first message if it has one, else with a generic FAILED_SAVE
                    // message.
                    boolean deleteSuccess = curdEao.deleteEntity(deleteParam, conn);
                    if (!deleteSuccess)
                    {
                        if (deleteParam.getMsgs().size() != 0) {
                            deleteParam.getMsgs().get(0).setInfo(CawGlobal.getMess("ce01_ac.cannotDeleteRR") + "<br>" + deleteParam.getMsgs().get(0).getInfo());
                            deleteParam.getMsgs().get(0).setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR") + "<br>" + deleteParam.getMsgs().get(0).getInfo_desc());
                            deleteParam.getMsgs().get(0).setHtmlMessage(true);
                            msg = (deleteParam.getMsgs().get(0));
                        }
                        else {
                            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
                            msg.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
                        }
                    }
                }
            }
        }
        else {
            //RecReg loading model
            SqlEntity RRentity = generateRecRegEntity(param);
            // The register's own id becomes the save's entity id, so a loaded register is saved
            // under its existing id.
            SqlTable mainrecreg = RRentity.getMainData();
            long recId = mainrecreg.getLong(1, "id");

            //SaveParam For saving
            SeSaveParam recRegSaveParam = new SeSaveParam("recReg");
            recRegSaveParam.setSqlEntity(RRentity);
            recRegSaveParam.setEntityId(recId);
            recRegSaveParam.setInsertMir(true);
            JSONObject recRegSaveParamJSON = recRegSaveParam.getJsonParam();
            recRegSaveParamJSON.put("isFromSo", true);
            recRegSaveParam.setJsonParam(recRegSaveParamJSON);


            // A refusal by the register's BEFORE save checks returns at once with its first
            // message prefixed by the cannot-generate text.
            CheckerLib.runTranChecker(recRegSaveParam, CheckType.SAVE, CheckRange.BEFORE, conn);
            if (!recRegSaveParam.isPass() ) {
                if (recRegSaveParam.getMsgs().size() > 0) {
                    recRegSaveParam.getMsgs().get(0).setInfo(CawGlobal.getMess("ce01_ac.cannotGenerateRR") + "<br>" + recRegSaveParam.getMsgs().get(0).getInfo());
                    recRegSaveParam.getMsgs().get(0).setInfo_desc(CawGlobal.getMess("ce01_ac.cannotGenerateRR") + "<br>" + recRegSaveParam.getMsgs().get(0).getInfo_desc());
                    recRegSaveParam.getMsgs().get(0).setHtmlMessage(true);
                    return (recRegSaveParam.getMsgs().get(0));
                }
                else {
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotGenerateRR"));
                    msg.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotGenerateRR"));
                    return msg;
                }
            }
            else
            {
                SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
                if (curdEao == null) {
                    CawLog.error("SqlEntityEAOLocal is null");
                    return null;
                }

                // A positive id counts as success and leaves msg null; zero or less becomes the
                // prefixed failure message, returned at the end.
                long afterSaveRecRegId = curdEao.saveEntity(recRegSaveParam, conn);
                if(afterSaveRecRegId > 0)
                {
                }
                else {
                    if (recRegSaveParam.getMsgs().size() > 0) {
                        recRegSaveParam.getMsgs().get(0).setInfo(CawGlobal.getMess("ce01_ac.cannotGenerateRR") + "<br>" + recRegSaveParam.getMsgs().get(0).getInfo());
                        recRegSaveParam.getMsgs().get(0).setInfo_desc(CawGlobal.getMess("ce01_ac.cannotGenerateRR") + "<br>" + recRegSaveParam.getMsgs().get(0).getInfo_desc());
                        recRegSaveParam.getMsgs().get(0).setHtmlMessage(true);
                        return (recRegSaveParam.getMsgs().get(0));
                    }
                    else {
                        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotGenerateRR"));
                        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotGenerateRR"));
                    }
                }
            }
        }

        return msg;
    }

    /**
     * After the save, looks up the register whose fromSoId is this order and, when one exists,
     * writes its id into the order's recId and blanks genFailedMsg, undoing the zeroing done by
     * clearRecId. A failed update is only logged and null is always returned, so this check never
     * blocks the save.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 20)
    public CheckMsg checkRecRegGenerated(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainso = entity.getMainData();
        long id = mainso.getLong(1, "id");

        SqlTable genRR = CawDs.getSqlResult("SELECT a.id FROM mainrecreg a WHERE fromSoId = " + id + ";");

        // Only the first row is used if several registers name this order; with none, the order's
        // recId stays 0.
        if (genRR != null && genRR.size() > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(" update mainso a");
            sb.append(" set a.genFailedMsg = '', a.recId = ").append(genRR.getLong(1, "id"));
            sb.append(" where a.id = ").append(id);
            try {
                CawDs.runUpdate(sb.toString());
            } catch (Exception e) {
                CawLog.error("genRR:" + e);
            }
        }

        return null;
    }


    /**
     * Runs when the save is rolled back and issues the same re-link update as
     * checkRecRegGenerated, so the order points again at a register that still has it as fromSoId.
     * Errors are logged under their own label and null is always returned.
     */
    @EntityCheck(range = CheckRange.ROLLBACK, type = CheckType.SAVE, checkOrder = 20)
    public CheckMsg rollbackClearRecReg(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainso = entity.getMainData();
        long id = mainso.getLong(1, "id");

        SqlTable genRR = CawDs.getSqlResult("SELECT a.id FROM mainrecreg a WHERE fromSoId = " + id + ";");

        if (genRR != null && genRR.size() > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(" update mainso a");
            sb.append(" set a.genFailedMsg = '', a.recId = ").append(genRR.getLong(1, "id"));
            sb.append(" where a.id = ").append(id);
            try {
                CawDs.runUpdate(sb.toString());
            } catch (Exception e) {
                CawLog.error("updateRollbackClearRecReg:" + e);
            }
        }

        return null;
    }



    /**
     * Runs inside the order's delete transaction on the same connection, so the register generated
     * from the order is deleted and the order's link cleared together with the order, and roll
     * back with it when the delete is refused or fails; any returned message stops the order delete.
     */
    @EntityCheck(range = CheckRange.DELETEING, type = CheckType.DELETE)
    public List<CheckMsg> deleteReceipt(SeDeleteParam param, Connection conn) {

        // An empty list lets the delete go on; each failure path adds exactly one message and
        // returns.
        List<CheckMsg> msgs = ListLib.newList();
        String moduleName = param.getModule();

        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        // Without the EAO the delete is not blocked: the error is only logged and the empty list
        // returned.
        if (curdEao == null) {
            CawLog.error("SqlEntityEAOLocal is null");
            return msgs;
        }

        //Error message if serious error occurred
        CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
        validError.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR"));

        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(param.getEntityId());

        long curSoId = param.getEntityId();
        List<FormatCond> appCond = new ArrayList<>();
        appCond.add(MacUtil.simpleCond("fromSoId", "=", "" + curSoId));
        // The register is found through its fromSoId rather than the order's recId, so it is found
        // even while that link field is zero.
        SqlTable genRecReg = MacCheckerUtil.getMacSearchEJB().searchData(0L, "recReg", null, appCond);
        if (genRecReg != null && genRecReg.size() > 0) {
            long recId = genRecReg.getLong(1, "id");
            //Delete the receipt register generated from this order
            if (recId != 0) {
                SeDeleteParam deleteParam = new SeDeleteParam("recReg");
                deleteParam.setMenuCode("recReg");
                deleteParam.setEntityId(recId);
                JSONObject deleteParamJSON = deleteParam.getJsonParam();
                deleteParamJSON.put("isFromSo", true);
                deleteParam.setJsonParam(deleteParamJSON);

                // The register's BEFORE delete checks run on the order's connection first; a
                // refusal stops the order delete with the register's prefixed message or with
                // validError.
                CheckerLib.runTranChecker(deleteParam, CheckType.DELETE, CheckRange.BEFORE, conn);
                if (!deleteParam.isPass() ) {
                    if (deleteParam.getMsgs().size() != 0) {
                        deleteParam.getMsgs().get(0).setInfo(CawGlobal.getMess("ce01_ac.cannotDeleteRR") + "<br>" + deleteParam.getMsgs().get(0).getInfo());
                        deleteParam.getMsgs().get(0).setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR") + "<br>" + deleteParam.getMsgs().get(0).getInfo_desc());
                        deleteParam.getMsgs().get(0).setHtmlMessage(true);
                        msgs.add(deleteParam.getMsgs().get(0));
                        return msgs;
                    }
                    else {
                        msgs.add(validError);
                        return msgs;
                    }
                }
                else{
                    // The order's link is cleared on the same connection before the register is
                    // deleted, so the order row no longer holds the register id when the register
                    // goes; a failure here stops the delete with validError.
                    String sql_fk = "UPDATE mainso a set a.recId = 0, a.genFailedMsg = ''" + " where a.id = " + curSoId + ";";
                    try (PreparedStatement stmt = CawDs.prepareStatement_Conn(conn, sql_fk)) {
                        stmt.execute();
                    } catch (Exception e) {
                        CawLog.error("genRR:" + e);
                        msgs.add(validError);
                        return msgs;
                    }

                    // A false result stops the order delete with the generic message; unlike
                    // genRR, the register's own messages are not copied here.
                    boolean deleteSuccess = curdEao.deleteEntity(deleteParam, conn);
                    if (!deleteSuccess) {
                        msgs.add(validError);
                        return msgs;
                    }

                    // After the register is gone, the order's delete parameters get skipRefCheck
                    // together with module oldso, referring module recReg and the register id,
                    // matching the sTranType and sTranId that generateRecRegEntity writes into the
                    // register's recregt row.
                    JSONObject deleteSoParamJSON = param.getJsonParam();
                    deleteSoParamJSON.put("skipRefCheck", true);
                    deleteSoParamJSON.put("skipModule", "oldso");
                    deleteSoParamJSON.put("skipRefModule", "recReg");
                    deleteSoParamJSON.put("skipRefId", recId);
                    param.setJsonParam(deleteSoParamJSON);
                }
            }
        }
        return msgs;
    }

    //RecReg loading model
    public SqlEntity generateRecRegEntity(SeSaveParam param) {
        // Maps the order onto a register entity without saving it. Returns null when the
        // CawEntityCurdAction EJB cannot be looked up, whose failure is only printed as a stack
        // trace; otherwise returns the loaded or newly created register with its header, debit
        // rows and settlement row filled from the order.
        SqlEntity soEntity = param.getSqlEntity();
        SqlTable mainso = soEntity.getMainData();
        SqlTable sopaym = soEntity.getData("sopaym");

        long mainsoId = mainso.getLong(1, "id");
        long beId = mainso.getLong(1, "beId");
        long recId = 0L;
        long recregDoctypeId = 0L;
        EntityResult RecRegEntityResult = null;
        CawEntityCurdAction curdEJB = null;
        try {
            curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }

        if (curdEJB == null) {
            return null;
        }

        // recId 0 after this search means no register names the order, and a new one is created
        // instead of loaded.
        SqlTable genRecReg = MacCheckerUtil.getMacSearchEJB().searchDataByCond("mainrecreg", " fromSoId = " + mainsoId);
        if (genRecReg != null && genRecReg.size() > 0) {
            recId = genRecReg.getLong(1, "id");
        }
        if (recId != 0) {
            SeReadParam recRegReadParam = new SeReadParam("recReg");
            recRegReadParam.setEntityId(recId);
            RecRegEntityResult = curdEJB.loadEntity(recRegReadParam);
        } else {
            SeCreateParam recRegCreateParam = new SeCreateParam("recReg");
            recRegCreateParam.setMenuCode("recReg");
            RecRegEntityResult = curdEJB.createEntity(recRegCreateParam);
            // recregDoctypeId is read from the order's save JSON only when a new register is
            // created; for a loaded register it stays 0.
            JSONObject soSaveParamJSON = param.getJsonParam();
            if(soSaveParamJSON.containsKey("recregDoctypeId"))
            {
                recregDoctypeId = soSaveParamJSON.getLong("recregDoctypeId");
            }
        }
        SqlEntity RREntity = RecRegEntityResult.getEntity();
        SqlTable mainrecreg = RREntity.getMainData();
        SqlTable recregt = RREntity.getData("recregt");
        SqlTable recregdbt = RREntity.getData("recregdbt");

        mainrecreg.setValue(1, "beId", mainso.getValue(1, "beId"));
        mainrecreg.setValue(1, "tDate", mainso.getValue(1, "tDate"));
        mainrecreg.setValue(1, "fromSoId", mainsoId);
        mainrecreg.setValue(1, "AIType", "cus");
        mainrecreg.setValue(1, "AIId", mainso.getLong(1, "cusId"));
        mainrecreg.setValue(1, "cnDeptId", mainso.getLong(1, "cnDeptId"));
        mainrecreg.setValue(1, "staffId", mainso.getLong(1, "staffId"));
        // The header is in the business entity's domestic currency at rate 1; the debit,
        // deposit-applied, settled and received currency and rate fields below are copied from
        // these two header values.
        mainrecreg.setValue(1, "curId", MacUtil.getDomCurId(mainso.getLong(1, "beId")));
        mainrecreg.setValue(1, "rate", 1);
        mainrecreg.setValue(1, "ce01Module", "recReg");
        mainrecreg.setValue(1, "manId", mainso.getLong(1, "manId"));
        mainrecreg.setValue(1, "position", mainso.getString(1, "position"));
        // virDeptId is copied only when the order's main table has that field.
        if (mainso.isFieldExist("virDeptId")) {
            mainrecreg.setValue(1, "virDeptId", mainso.getLong(1, "virDeptId"));
        }
        mainrecreg.setValue(1, "jlTypeId", recregDoctypeId);
        mainrecreg.setValue(1, "debitAmtCurId", mainrecreg.getLong(1, "curId"));
        mainrecreg.setValue(1, "depoAppliedAmtCurId", mainrecreg.getLong(1, "curId"));
        mainrecreg.setValue(1, "settledAmtCurId", mainrecreg.getLong(1, "curId"));
        mainrecreg.setValue(1, "receivedAmtCurId", mainrecreg.getLong(1, "curId"));
        mainrecreg.setValue(1, "debitAmtRate", mainrecreg.getDouble(1, "rate"));
        mainrecreg.setValue(1, "depoAppliedAmtRate", mainrecreg.getDouble(1, "rate"));
        mainrecreg.setValue(1, "settledAmtRate", mainrecreg.getDouble(1, "rate"));
        mainrecreg.setValue(1, "receivedAmtRate", mainrecreg.getDouble(1, "rate"));

        // Debit rows are cleared and rebuilt on every call, one per payment row, so a loaded
        // register keeps no rows from an earlier save.
        recregdbt.clear();
        int rec = 0;
        double ttlAmt = 0;
        double ttlDomAmt = 0;
        for (int i = 1; i <= sopaym.size(); i++) {
            double drAmt = sopaym.getDouble(i, "amt");
            double drDomAmt = sopaym.getDouble(i, "domAmt");
            rec = recregdbt.addRow();
            recregdbt.setValue(rec, "accDesc", sopaym.getValue(i, "accDesc"));
            recregdbt.setValue(rec, "accId", sopaym.getValue(i, "accId"));
            // Debit rows carry the order's currency and rate, unlike the header, which is in
            // domestic currency.
            recregdbt.setValue(rec, "curId", mainso.getValue(1, "curId"));
            recregdbt.setValue(rec, "rate", mainso.getValue(1, "rate"));
            recregdbt.setValue(rec, "slmId", sopaym.getValue(i, "slmId"));
            recregdbt.setValue(rec, "receipt", 1);
            recregdbt.setValue(rec, "chequeDate", mainso.getValue(1, "tDate"));
            // Amounts are stored unsigned and the sign moves to c_d: amt 120 gives amt 120 and c_d
            // -1, amt -50 gives amt 50 and c_d 1, and zero gives c_d 1.
            recregdbt.setValue(rec, "amt", MathLib.abs(drAmt));
            recregdbt.setValue(rec, "domAmt", MathLib.abs(drDomAmt));
            recregdbt.setValue(rec, "c_d", drAmt > 0 ? -1 : 1);
            // The running totals stay signed and are rounded after each addition; with 2 decimals,
            // 100.004 then 50.004 give 100.00 then 150.00, where rounding only at the end would
            // give 150.01.
            ttlAmt += drAmt;
            ttlAmt = MathLib.round(ttlAmt, MacUtil.getAmtDecimal(beId));
            ttlDomAmt += drDomAmt;
            ttlDomAmt = MathLib.round(ttlDomAmt, MacUtil.getAmtDecimal(beId));
        }

        // A loaded register reuses its first settlement row; a new one gets a single added row.
        if (recregt.size() > 0) {
            rec = 1;
        } else {
            rec = recregt.addRow();
        }
        // This row ties the register to the order through sTranType oldso and sTranId and settles
        // the signed totals against it as a deposit; curDomAmt takes the same domestic total as
        // domAmt.
        recregt.setValue(rec, "sTranType", "oldso");
        recregt.setValue(rec, "sTranId", mainsoId);
        recregt.setValue(rec, "lot", "A");
        recregt.setValue(rec, "srcAIId", mainso.getValue(1, "cusId"));
        recregt.setValue(rec, "curId", mainso.getValue(1, "curId"));
        recregt.setValue(rec, "rate", mainso.getValue(1, "rate"));
        recregt.setValue(rec, "invRate", mainso.getValue(1, "rate"));
        recregt.setValue(rec, "amt", ttlAmt);
        recregt.setValue(rec, "domAmt", ttlDomAmt);
        recregt.setValue(rec, "curDomAmt", ttlDomAmt);

        recregt.setValue(rec, "settle", 1);
        recregt.setValue(rec, "settleType", "deposit");

        return RREntity;
    }

    /**
     * Any SQLException reaching this hook is reported as a FAILED_DELETE with the
     * delete-column-reference text, appended to the parameter's messages, and the parameter is
     * marked as not passed; neither the dto nor the exception itself is inspected.
     */
    @Override
    public void handleExceptionBefore(SeCurdParam param, SeRunSqlDto dto, SQLException e) {
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_core.deleteColumnReference"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.deleteColumnReference"));
        param.appendCheckMsg(msg);
        param.setPass(false);
    }
}
