/*
 * Keeps a recReg entity in step with an invoice whose header is maintar and whose payment rows are
 * sipaym, and checks the invoice before it is saved. Before the save, clearRecId zeroes
 * maintar.recId and passes the old id on as skipCheckID. checkVirDept compares virDeptId with the
 * documents that the sidepo rows point at, and checkSettledInvoice checks settled amounts, the
 * sipaym total included. During the save, genRR uses the save's connection to build and save the
 * recReg through generateRecRegEntity, or to delete the linked one. After the save and on
 * rollback, maintar.recId is written back from the recReg whose fromSiId is the invoice id, and on
 * delete prepareDelete and deleteReceipt unlink and remove that recReg.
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
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.ejb.checker.FinanceModuleChecker;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherChecker;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

public class SalesInvoiceExtensionChecker extends SqlEntityExceptionAdapter {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 80, actionBreaker = true)
    public CheckMsg clearRecId(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        // An existing invoice (id > 0) that already has a recId hands that id on as skipCheckID,
        // so the settled-invoice check can leave that recReg out. A new invoice, or one with recId
        // 0, puts nothing in the JSON param.
        if (mainData.getLong(1, "id") > 0L && mainData.getLong(1, "recId") > 0L) {
            param.getJsonParam().put("skipCheckID", mainData.getLong(1, "recId"));
        }
        // recId is zeroed on every save, new or not, and the method always returns null.
        // checkRecRegGenerated writes the id back after the save from the recReg whose fromSiId
        // points at this invoice.
        mainData.setLong(1, "recId", 0L);

        return null;
    }

    /**
     * The invoice may not be lowered below what other receipts and allocations settled on it
     * (FinanceModuleChecker's settled-invoice check, its own receipt left out through skipCheckID),
     * and its payment rows, which make that receipt, may not settle more than those left open.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 250)
    public CheckMsg checkSettledInvoice(SeSaveParam param) {
        FinanceModuleChecker checker = new FinanceModuleChecker();
        CheckMsg msg = checker.checkSettledInvoice(param);
        SqlTable sipaym = param.getSqlEntity().getData("sipaym");
        // The first pass checks the invoice alone. A message from it, an earlier failed check, or
        // no sipaym rows ends the method with that first result.
        if (msg != null || !param.isPass() || sipaym == null || sipaym.size() == 0) {
            return msg;
        }
        // Sums the signed amt of every sipaym row; rows of 100 and -30 give 70.
        double ttlAmt = 0d;
        for (int i = 1; i <= sipaym.size(); i++) {
            ttlAmt += sipaym.getDouble(i, "amt");
        }
        param.getJsonParam().put("settledInSave", ttlAmt);
        // The second pass runs with settledInSave set. Any message from it is replaced by one
        // over-settlement message located at sipaym.amt; when it passes, the null from the first
        // pass is returned.
        if (checker.checkSettledInvoice(param) != null) {
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.overSettlement"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_ac.overSettlement"));
            msg.getLocators().add(new MsgLocator("sipaym", "amt"));
        }
        return msg;
    }

    /**
     * Runs in the SAVING phase with checkOrder 10000 and does all recReg work on the save's own
     * Connection. It returns the first failure message, or null.
     */
    @EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 10000)
    public CheckMsg genRR(SeSaveParam param, Connection conn) {
        CheckMsg msg = null;
        MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
        // Both branches look a recReg up through the search EJB, so without it the save fails at
        // once.
        if (search == null) {
            msg = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "MacSearchLocal can not access");
            msg.setInfo_desc("MacSearchLocal can not access");
            return msg;
        }

        SqlEntity siEntity = param.getSqlEntity();
        SqlTable maintar = siEntity.getMainData();
        SqlTable sipaym = siEntity.getData("sipaym");
        // A nonzero invoice amt with at least one sipaym row builds or updates the recReg. Zero
        // amt, or no payment rows, instead deletes any recReg already made from this invoice.
        if (maintar.getDouble(1, "amt") != 0d && sipaym != null && sipaym.size() > 0) {


            // Loads the recReg whose fromSiId is this invoice, or creates a new one, and refills
            // it from maintar and sipaym.
            SqlEntity RRentity = generateRecRegEntity(param);


            SqlTable mainrecreg = RRentity.getMainData();
            long recId = mainrecreg.getLong(1, "id");
            SeSaveParam recRegSaveParam = new SeSaveParam("recReg");
            recRegSaveParam.setSqlEntity(RRentity);
            recRegSaveParam.setEntityId(recId);
            recRegSaveParam.setInsertMir(true);
            JSONObject recRegSaveParamJSON = recRegSaveParam.getJsonParam();
            // isFromSi marks this recReg save as driven from the invoice; the same flag is set on
            // every recReg delete in this class.
            recRegSaveParamJSON.put("isFromSi",true);
            recRegSaveParam.setJsonParam(recRegSaveParamJSON);

            // The recReg's BEFORE save checkers run on this connection before it is saved, so a
            // rejection there stops the invoice save.
            CheckerLib.runTranChecker(recRegSaveParam, CheckType.SAVE, CheckRange.BEFORE, conn);

            if (!recRegSaveParam.isPass()) {
                if (recRegSaveParam.getMsgs().size() > 0) {
                    // The first recReg message is returned with the cannotGenerateRR text put in
                    // front, joined by <br>, which is why it is flagged as HTML.
                    recRegSaveParam.getMsgs().get(0).setInfo(CawGlobal.getMess("ce01_ac.cannotGenerateRR") + "<br>" + recRegSaveParam.getMsgs().get(0).getInfo());
                    recRegSaveParam.getMsgs().get(0).setInfo_desc(CawGlobal.getMess("ce01_ac.cannotGenerateRR") + "<br>" + recRegSaveParam.getMsgs().get(0).getInfo_desc());
                    recRegSaveParam.getMsgs().get(0).setHtmlMessage(true);
                    return recRegSaveParam.getMsgs().get(0);
                } else {
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotGenerateRR"));
                    msg.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotGenerateRR"));
                    return msg;
                }
            }

            SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
            // A missing EAO only logs and returns null, so the invoice save goes on without a
            // recReg.
            if (curdEao == null) {
                CawLog.error("SqlEntityEAOLocal is null");
                return null;
            }

            long afterSaveRecRegId = curdEao.saveEntity(recRegSaveParam, conn);

            // A result of 0 or below means the save failed. Unlike the failed-check case above,
            // the branch with no messages does not return here; it falls through to return msg at
            // the end.
            if (afterSaveRecRegId <= 0) {
                if (recRegSaveParam.getMsgs().size() > 0) {
                    recRegSaveParam.getMsgs().get(0).setInfo(CawGlobal.getMess("ce01_ac.cannotGenerateRR") + "<br>" + recRegSaveParam.getMsgs().get(0).getInfo());
                    recRegSaveParam.getMsgs().get(0).setInfo_desc(CawGlobal.getMess("ce01_ac.cannotGenerateRR") + "<br>" + recRegSaveParam.getMsgs().get(0).getInfo_desc());
                    recRegSaveParam.getMsgs().get(0).setHtmlMessage(true);
                    return recRegSaveParam.getMsgs().get(0);
                } else {
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotGenerateRR"));
                    msg.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotGenerateRR"));
                }
            }


        }else{

            // Only the first recReg found with fromSiId equal to this invoice id is used.
            long maintarId = maintar.getLong(1,"id");
            long recId = 0;

            List<FormatCond> appCond = new ArrayList<>();
            appCond.add(MacUtil.simpleCond("fromSiId", "=", maintarId+ ""));
            SqlTable genRecReg = MacCheckerUtil.getMacSearchEJB().searchData(0L, "recReg", null,appCond);
            if (genRecReg != null && genRecReg.size() > 0) {
                recId = genRecReg.getLong(1, "id");
            }

            // recId stays 0 when none is found, and then nothing is deleted.
            if(recId != 0){
                 SeDeleteParam deleteParam = new SeDeleteParam("recReg");
                deleteParam.setMenuCode("recReg");
                deleteParam.setEntityId(recId);
                JSONObject deleteParamJSON = deleteParam.getJsonParam();
                deleteParamJSON.put("isFromSi",true);
                deleteParam.setJsonParam(deleteParamJSON);


                SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
                if (curdEao == null) {
                    CawLog.error("SqlEntityEAOLocal is null");
                    return null;
                }


                // The recReg's BEFORE delete checkers run on this connection first; deleteEntity
                // is called only when they pass.
                CheckerLib.runTranChecker(deleteParam, CheckType.DELETE, CheckRange.BEFORE, conn);
                if(!deleteParam.isPass()){
                    if (deleteParam.getMsgs().size() == 0) {
                        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
                        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
                    }else {
                        deleteParam.getMsgs().get(0).setInfo(CawGlobal.getMess("ce01_ac.cannotDeleteRR") + "<br>" + deleteParam.getMsgs().get(0).getInfo());
                        deleteParam.getMsgs().get(0).setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR") + "<br>" + deleteParam.getMsgs().get(0).getInfo_desc());
                        deleteParam.getMsgs().get(0).setHtmlMessage(true);
                        msg = deleteParam.getMsgs().get(0);
                    }
                }else {
                    // A false result from deleteEntity sets msg. Both ways of failing leave msg to
                    // be returned at the end.
                    boolean deleteSuccess =  curdEao.deleteEntity(deleteParam,conn);
                    if(!deleteSuccess){
                        if (deleteParam.getMsgs().size() == 0) {
                            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
                            msg.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
                        }else {
                            deleteParam.getMsgs().get(0).setInfo(CawGlobal.getMess("ce01_ac.cannotDeleteRR") + "<br>" + deleteParam.getMsgs().get(0).getInfo());
                            deleteParam.getMsgs().get(0).setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR") + "<br>" + deleteParam.getMsgs().get(0).getInfo_desc());
                            deleteParam.getMsgs().get(0).setHtmlMessage(true);
                            msg = deleteParam.getMsgs().get(0);
                        }
                    }
                }
            }
        }
        return msg;
    }

    /**
     * AFTER save, order 20: stores the id of the recReg made from this invoice in maintar.recId
     * and clears genFailedMsg. It always returns null, so a failed update or a failed voucher save
     * is only logged.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 20)
    public CheckMsg checkRecRegGenerated(SeSaveParam param) {

        SqlEntity entity = param.getSqlEntity();
        SqlTable maintar = entity.getMainData();
        long id = maintar.getLong(1, "id");
        SqlTable genRR = CawDs.getSqlResult("SELECT a.id FROM mainrecreg a WHERE fromSiId = " + id + ";");

        if (genRR != null && genRR.size() > 0) {
            StringBuffer sb = new StringBuffer();

            sb.append(" update maintar a");
            // Only the first matching recReg id is written. An exception from the update is
            // logged, and the method still goes on to the voucher step.
            sb.append(" set a.genFailedMsg = '', a.recId = ").append(genRR.getLong(1, "id"));
            sb.append(" where a.id = ").append(id);
            try {
                CawDs.runUpdate(sb.toString());
            } catch (Exception e) {
                CawLog.error("genRR:" + e);
            }
            // the register's voucher, left by its save in genRR, now reads the committed invoice
            SeReadParam recRegReadParam = new SeReadParam("recReg");
            recRegReadParam.setEntityId(genRR.getLong(1, "id"));
            SeSaveParam recRegSaveParam = new SeSaveParam("recReg");
            // The recReg is reloaded by id and passed to saveVoucher with null as its second
            // argument. A message that does not pass is logged and never returned.
            recRegSaveParam.setSqlEntity(MacCheckerUtil.getSqlEntityEAO().loadEntity(recRegReadParam));
            CheckMsg msg = new VoucherChecker().saveVoucher(recRegSaveParam, null);
            if (msg != null && !msg.isPass()) {
                CawLog.error("genRR voucher:" + msg.getInfo_desc());
            }
        }
        return null;

    }

    /**
     * On rollback of the invoice save, order 20: if a recReg with this fromSiId is still found,
     * its id is written into maintar.recId and genFailedMsg is cleared. If none is found, nothing
     * is written; errors are logged, and null is always returned.
     */
    @EntityCheck(range = CheckRange.ROLLBACK, type = CheckType.SAVE, checkOrder = 20)
    public CheckMsg rollbackClearRecReg(SeSaveParam param) {

        SqlEntity entity = param.getSqlEntity();
        SqlTable maintar = entity.getMainData();
        long id = maintar.getLong(1, "id");
        SqlTable genRR = CawDs.getSqlResult("SELECT a.id FROM mainrecreg a WHERE fromSiId = " + id + ";");

        if (genRR != null && genRR.size() > 0) {
            StringBuffer sb = new StringBuffer();

            sb.append(" update maintar a");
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
     * Before the invoice is deleted, and only when a recReg made from it exists, this puts
     * skipRefCheck, skipModule siso, skipRefModule recReg and skipRefId into the delete's JSON
     * param. deleteReceipt removes that recReg later. It always returns an empty list, so it never
     * blocks the delete.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
    public List<CheckMsg> prepareDelete(SeDeleteParam param) {

        List<CheckMsg> msgs = ListLib.newList();

        String moduleName = param.getModule();

        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        // A missing EAO only logs, and the empty list lets the delete go on without the flags.
        if (curdEao == null) {
            CawLog.error("SqlEntityEAOLocal is null");
            return msgs;
        }
        CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
        validError.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR"));

        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(param.getEntityId());

        long curSiId = param.getEntityId();
        List<FormatCond> appCond = new ArrayList<>();
        appCond.add(MacUtil.simpleCond("fromSiId", "=", curSiId + ""));
        SqlTable genRecReg = MacEJBLib.getMacSearchEJB().searchData(0L, "recReg", null,appCond);
        if (genRecReg != null && genRecReg.size() > 0) {
            long recId = genRecReg.getLong(1, "id");
            if(recId != 0){
                JSONObject deleteSiParamJSON = param.getJsonParam();
                deleteSiParamJSON.put("skipRefCheck", true);
                deleteSiParamJSON.put("skipModule", "siso");
                deleteSiParamJSON.put("skipRefModule", "recReg");
                deleteSiParamJSON.put("skipRefId", recId);
                param.setJsonParam(deleteSiParamJSON);
            }
        }

        return msgs;
    }

    /**
     * Runs in the DELETEING phase on the invoice delete's connection. When a recReg made from this
     * invoice exists, it clears the invoice's link first, then checks and deletes the recReg. It
     * returns null when there is no such recReg or every step succeeds.
     */
    @EntityCheck(range = CheckRange.DELETEING, type = CheckType.DELETE)
    public CheckMsg deleteReceipt(SeDeleteParam param, Connection conn) {
        List<CheckMsg> msgs = ListLib.newList();
        CheckMsg msg = null;
        String moduleName = param.getModule();

        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        if (curdEao == null) {
            CawLog.error("SqlEntityEAOLocal is null");
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("SqlEntityEAOLocal is null"));
            msg.setInfo_desc(CawGlobal.getMess("SqlEntityEAOLocal is null"));
            return msg;
        }
        CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
        validError.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR"));

        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(param.getEntityId());

        long curSiId = param.getEntityId();
        List<FormatCond> appCond = new ArrayList<>();
        appCond.add(MacUtil.simpleCond("fromSiId", "=", curSiId + ""));
        SqlTable genRecReg = MacEJBLib.getMacSearchEJB().searchData(0L, "recReg", null,appCond);
        if (genRecReg != null && genRecReg.size() > 0) {
            long recId = genRecReg.getLong(1, "id");
            if(recId != 0) {

                List<String> beforeDeleteRRSqls = new ArrayList<>();

                // recId and genFailedMsg are cleared on this connection before the recReg is
                // deleted, so the invoice row no longer points at it.
                String removeFKSql  = "UPDATE maintar a set a.recId = 0, a.genFailedMsg = '' where a.id = " + curSiId +";";

                beforeDeleteRRSqls.add(removeFKSql);

                boolean isSuccessDeleteFK = false;

                try {
                    // An exception here returns validError at once; a false result returns a new
                    // cannotDeleteRR message.
                    isSuccessDeleteFK = MacCheckerUtil.runSqlList(conn, beforeDeleteRRSqls);
                } catch (Exception e) {
                    CawLog.logException(e);
                    return validError;
                }

                if(!isSuccessDeleteFK){
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
                    msg.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
                    return msg;
                }

                SeDeleteParam deleteRRParam = new SeDeleteParam("recReg");
                deleteRRParam.setMenuCode("recReg");
                deleteRRParam.setEntityId(recId);
                deleteRRParam.setInsertMir(true);

                JSONObject deleteParamJSON = deleteRRParam.getJsonParam();
                deleteParamJSON.put("isFromSi",true);
                deleteRRParam.setJsonParam(deleteParamJSON);

                // Unlike genRR, the recReg's BEFORE delete checkers run through runChecker without
                // this connection, while deleteEntity below does use it.
                CheckerLib.runChecker(deleteRRParam, CheckType.DELETE, CheckRange.BEFORE);

                if(!deleteRRParam.isPass()){
                    if (deleteRRParam.getMsgs().size() == 0) {
                        return validError;
                    }else {
                        // The first recReg message is returned with cannotDeleteRR put in front,
                        // joined by <br> and flagged as HTML.
                        deleteRRParam.getMsgs().get(0).setInfo(CawGlobal.getMess("ce01_ac.cannotDeleteRR") + "<br>" + deleteRRParam.getMsgs().get(0).getInfo());
                        deleteRRParam.getMsgs().get(0).setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR") + "<br>" + deleteRRParam.getMsgs().get(0).getInfo_desc());
                        deleteRRParam.getMsgs().get(0).setHtmlMessage(true);
                        msgs.add(deleteRRParam.getMsgs().get(0));
                        return deleteRRParam.getMsgs().get(0);
                    }
                }else {
                    boolean deleteSuccess =  curdEao.deleteEntity(deleteRRParam,conn);
                    // A failed deleteEntity sets msg, which is returned at the end.
                    if(!deleteSuccess){
                        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
                        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
                    }
                }
            }
        }
        return msg;
    }

    /**
     * BEFORE save, order 113. When virtual departments are on for the invoice's beId and maintar
     * has a virDeptId field, each sidepo row that points at a source document must point at one
     * with the same virDeptId.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true, checkOrder = 113)
    public CheckMsg checkVirDept(SeSaveParam param) {
        SqlTable mainData = param.getSqlEntity().getMainData();
        String depoName = "sidepo";
        long beId = mainData.getLong(1, "beId");
        if (VirDeptUtil.getFlag() && VirDeptUtil.enableVirDept(beId) && mainData.isFieldExist("virDeptId")) {
            long virDeptId = mainData.getLong(1, "virDeptId");
            SqlTable depoData = param.getSqlEntity().getData(depoName);
            StringBuffer mysql = new StringBuffer();
            // With useVirDeptDepo off for this beId no query is built, and the check passes.
            if (FinanceUtil.useVirDeptDepo(beId)) {
                for (int i = 1; i <= depoData.size(); i++) {
                    String sTranType = ConvertLib.toString(depoData.getValueStr(i, "sTranType"));
                    String sTranId = ConvertLib.toString(depoData.getValueStr(i, "sTranId"));
                    // Rows with an empty sTranType, an empty sTranId, or sTranId "0" are skipped.
                    if (!StringLib.isEmpty(sTranType) && !StringLib.isEmpty(sTranId) && !sTranId.equals("0")) {
                        if (mysql.length() > 0) {
                            mysql.append(" union all ");
                        }
                        long sTranIdValue = depoData.getLong(i, "sTranId");
                        Module sourceModule = CawGlobal.getModule(sTranType);
                        // Each qualifying row adds one SELECT on its source module's main table,
                        // with its row number returned as locator and the SELECTs joined by union
                        // all. For example, rows 2 and 4 give two SELECTs, and a result row
                        // appears only where that source's virDeptId differs.
                        mysql.append("select " + i + " as locator, '" + depoName + "' as tableName, 'sTranId' as col ");
                        mysql.append("from ").append(sourceModule.getMainTable()).append(" as a ");
                        mysql.append("where a.id = " + sTranIdValue + " and a.virDeptId != " + virDeptId);
                    }
                }
            }
            if (mysql.length() > 0) {
                SqlTable result = CawDs.getSqlResult(mysql.toString());
                // Only the first mismatching row is reported, located at sidepo.sTranId on that
                // row. The text is in info_desc, and info is left empty.
                if (result != null && result.size() > 0) {
                    CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.diffVirDept"));
                    MsgLocator locator = new MsgLocator(result.getString(1, "tableName"), result.getString(1, "col"));
                    locator.setRow(result.getInteger(1, "locator"));
                    msg.getLocators().add(locator);
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * Builds the recReg entity for genRR: it loads the one whose fromSiId is this invoice or
     * creates a new one, copies header fields from maintar, rebuilds recregdbt from sipaym and
     * writes one recregt line. It returns null when the CawEntityCurdAction EJB cannot be looked
     * up; a NamingException is only printed.
     */
    public SqlEntity generateRecRegEntity(SeSaveParam param){

        SqlEntity siEntity = param.getSqlEntity();
        SqlTable maintar = siEntity.getMainData();
        SqlTable sipaym = siEntity.getData("sipaym");

        long maintarId = maintar.getLong(1,"id");
        long beId = maintar.getLong(1,"beId");

        long recId = 0;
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

        // The first match by fromSiId decides reuse, so saving an invoice again updates its recReg
        // rather than adding another.
        SqlTable genRecReg = MacCheckerUtil.getMacSearchEJB().searchDataByCond("mainrecreg"," fromSiId = "+ maintarId);
        if(genRecReg != null && genRecReg.size() > 0){
            recId = genRecReg.getLong(1,"id");
        }

        if(recId != 0){
            SeReadParam recRegReadParam = new SeReadParam("recReg");
            recRegReadParam.setEntityId(recId);
            RecRegEntityResult = curdEJB.loadEntity(recRegReadParam);
        }else {
            SeCreateParam recRegCreateParam = new SeCreateParam("recReg");
            recRegCreateParam.setMenuCode("recReg");
            RecRegEntityResult = curdEJB.createEntity(recRegCreateParam);
        }

        SqlEntity RREntity = RecRegEntityResult.getEntity();
        SqlTable mainrecreg = RREntity.getMainData();
        SqlTable recregt = RREntity.getData("recregt");
        SqlTable recregdbt = RREntity.getData("recregdbt");

        mainrecreg.setValue(1,"beId", maintar.getValue(1,"beId"));
        mainrecreg.setValue(1,"tDate", maintar.getValue(1,"tDate"));
        mainrecreg.setValue(1,"fromSiId", maintarId);
        mainrecreg.setValue(1,"AIType", "cus");
        mainrecreg.setValue(1,"AIId", maintar.getLong(1,"cusId"));
        mainrecreg.setValue(1,"cnDeptId", maintar.getLong(1,"cnDeptId"));
        mainrecreg.setValue(1,"staffId", maintar.getLong(1,"staffId"));
        // The header uses the domestic currency of beId at rate 1, and the four amount currency
        // and rate fields below copy that currency and rate.
        mainrecreg.setValue(1,"curId", MacUtil.getDomCurId(maintar.getLong(1,"beId")));
        mainrecreg.setValue(1,"rate", 1);
        mainrecreg.setValue(1,"ce01Module","recReg");
        mainrecreg.setValue(1,"manId",maintar.getLong(1,"manId"));
        mainrecreg.setValue(1,"position",maintar.getString(1,"position"));

        if (maintar.isFieldExist("virDeptId")) {
            mainrecreg.setValue(1, "virDeptId", maintar.getLong(1, "virDeptId"));
        }


        mainrecreg.setValue(1, "debitAmtCurId", mainrecreg.getLong(1, "curId"));
        mainrecreg.setValue(1, "depoAppliedAmtCurId", mainrecreg.getLong(1, "curId"));
        mainrecreg.setValue(1, "settledAmtCurId", mainrecreg.getLong(1, "curId"));
        mainrecreg.setValue(1, "receivedAmtCurId", mainrecreg.getLong(1, "curId"));
        mainrecreg.setValue(1, "debitAmtRate", mainrecreg.getDouble(1, "rate"));
        mainrecreg.setValue(1, "depoAppliedAmtRate", mainrecreg.getDouble(1, "rate"));
        mainrecreg.setValue(1, "settledAmtRate", mainrecreg.getDouble(1, "rate"));
        mainrecreg.setValue(1, "receivedAmtRate", mainrecreg.getDouble(1, "rate"));

        // recregdbt is emptied and refilled on every call, so a reloaded recReg ends up with
        // exactly one row per sipaym row.
        recregdbt.clear();
        int rec = 0;
        double ttlAmt = 0d, ttlDomAmt = 0d;
        for (int i = 1; i <= sipaym.size(); i++) {
            double drAmt = sipaym.getDouble(i, "amt");
            double drDomAmt = sipaym.getDouble(i, "domAmt");
            rec = recregdbt.addRow();
            recregdbt.setValue(rec, "accDesc", sipaym.getValue(i, "accDesc"));
            recregdbt.setValue(rec, "accId", sipaym.getValue(i, "accId"));
            // Unlike the header, these rows take the invoice's own curId and rate.
            recregdbt.setValue(rec, "curId", maintar.getValue(1,"curId"));
            recregdbt.setValue(rec, "rate",maintar.getValue(1,"rate"));
            recregdbt.setValue(rec, "slmId",sipaym.getValue(i, "slmId"));
            recregdbt.setValue(rec, "receipt",1);
            recregdbt.setValue(rec, "chequeDate",maintar.getValue(1,"tDate"));
            // amt and domAmt are stored as absolute values, with the sign moved to c_d: a positive
            // amt gives c_d -1, and zero or negative gives 1. For example, sipaym amt 100 and -30
            // give rows (100, -1) and (30, 1).
            recregdbt.setValue(rec, "amt",MathLib.abs(drAmt));
            recregdbt.setValue(rec, "domAmt",MathLib.abs(drDomAmt));
            recregdbt.setValue(rec, "c_d", drAmt > 0 ? -1 : 1);

            // Totals keep the sign and are rounded to beId's amount decimals after each row, so
            // the example above totals 70.
            ttlAmt = MathLib.round(ttlAmt + drAmt, MacUtil.getAmtDecimal(beId));
            ttlDomAmt = MathLib.round(ttlDomAmt + drDomAmt, MacUtil.getAmtDecimal(beId));
            // AI1 up to ErpStaticVar.AICode.numAICode are copied from the invoice header onto each
            // row.
            for(int k = 1; k <= ErpStaticVar.AICode.numAICode ;k++){
                recregdbt.setValue(rec,"AI"+k, maintar.getValue(1,"AI"+k));
            }
        }

        // recregt row 1 is reused when present, or else one row is added. Only that row is
        // overwritten, so any further rows already on a loaded recReg stay as they were.
        if (recregt.size() > 0) {
            rec = 1;
        } else {
            rec = recregt.addRow();
        }
        // The line settles the invoice itself (sTranType siso, sTranId the invoice id) for the
        // signed totals. curDomAmt takes the same value as domAmt.
        recregt.setValue(rec, "sTranType", "siso");
        recregt.setValue(rec, "sTranId",maintarId);
        recregt.setValue(rec, "lot","");
        recregt.setValue(rec, "srcAIId",maintar.getValue(1,"cusId"));
        recregt.setValue(rec, "curId",maintar.getValue(1,"curId"));
        recregt.setValue(rec, "rate",maintar.getValue(1,"rate"));
        recregt.setValue(rec, "invRate",maintar.getValue(1,"rate"));
        recregt.setValue(rec, "amt",ttlAmt);
        recregt.setValue(rec, "domAmt",ttlDomAmt);
        recregt.setValue(rec, "curDomAmt",ttlDomAmt);
        recregt.setValue(rec, "settle",1);
        recregt.setValue(rec, "settleType","invoice");
        for(int k = 1; k <= ErpStaticVar.AICode.numAICode ;k++){
            recregt.setValue(rec,"AI"+k, maintar.getValue(1,"AI"+k));
        }

        return RREntity;
    }

    /**
     * Whatever the SQLException, the operation is failed with the same FAILED_DELETE
     * deleteColumnReference message; dto and e are not read.
     */
    @Override
    public void handleExceptionBefore(SeCurdParam param, SeRunSqlDto dto, SQLException e) {
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_core.deleteColumnReference"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.deleteColumnReference"));
        param.appendCheckMsg(msg);
        param.setPass(false);
    }
}
