/*
 * Builds a per-debtor "recReg" entity from a multi-receipt entity that arrives as a JSON string,
 * and saves or deletes it through the injected CRUD bean. genRR creates a new register and loadRR
 * reloads an existing one by id. Both follow one flow: parse, find the debtor row, look up the
 * debtor with getAIInfo, copy header, remark, transaction, debit and deposit rows for that debtor,
 * then save with an isFromMultiRec flag. Results come back as Object: Integer 0 when the input
 * cannot be used, the saved entity id on success, or a list of CheckMsg on failure. Rows in every
 * SqlTable are addressed from 1, and row 1 of a main table holds the header.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.GenRecLocal;
import com.zaldator.erp.ac.share.interfaces.restful.GenRecRestful;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Stateless bean published under both the local and the restful interface; no call keeps state for
 * a later one beyond the injected CRUD bean.
 */
@Stateless(name = "ce01_ac/GenRecEJB")
@Local({GenRecLocal.class, GenRecRestful.class})
public class GenRecEJB implements GenRecLocal, GenRecRestful {

    // Container-injected bean used to create, update and delete "recReg" entities; loadRR reads
    // its register through a separate EAO and uses this bean only to save.
    @EJB
    CawEntityCurdAction curdEJB;

    // Creates a register for the debtor given by AIId, AIType and virDeptId and fills it from the
    // multi-receipt in entityString. It returns 0 in three cases: entityString is empty or parses
    // to null, createEntity yields no entity, or no debtor row matches all three keys. Otherwise
    // it returns the saved id or a CheckMsg list. With isAutoGen the code is set empty; without
    // it, the code is the multi-receipt code and the debtor code joined by a hyphen, so "MR001"
    // and "C100" give "MR001-C100".
    @Override
    public Object genRR(long beId, long uId, long AIId, String AIType, long virDeptId, long multirecId, String entityString, boolean isAutoGen) {

        SqlEntity multiRecEntity = null;
        // Message list returned only on the two failure paths that build their own message; a
        // failed save returns the result's own messages instead.
        List<CheckMsg> msgs = ListLib.newList();

        // Parsing runs only on a non-empty string, so an empty string reaches the null check below
        // and the call returns 0.
        if (!StringLib.isEmpty(entityString)) {
            multiRecEntity = JSON.parseObject(entityString, SqlEntity.class);
        }
        if (multiRecEntity == null) return 0;
        // The header and remark tables are read directly. The transaction, deposit, debtor and
        // debit tables are each null-checked before a loop reads them.
        SqlTable mainmultirec = multiRecEntity.getMainData();
        SqlTable remmultirec = multiRecEntity.getData("remmultirec");
        SqlTable multirect = multiRecEntity.getData("multirect");
        SqlTable multirecdepo = multiRecEntity.getData("multirecdepo");
        SqlTable multirecdebtor = multiRecEntity.getData("multirecdebtor");
        SqlTable multirecdbt = multiRecEntity.getData("multirecdbt");

        //Create new RR
        SeCreateParam param = new SeCreateParam("recReg");
        param.setMenuCode("recReg");
        // The entity from createEntity supplies header row 1 and the four child tables filled
        // below; a null entity ends the call with 0 before any lookup.
        EntityResult result = curdEJB.createEntity(param);
        SqlEntity RRentity = result.getEntity();
        if (RRentity == null) return 0;
        SqlTable mainrecreg = RRentity.getMainData();
        SqlTable remrecreg = RRentity.getData("remrecreg");
        SqlTable recregt = RRentity.getData("recregt");
        SqlTable recregdbt = RRentity.getData("recregdbt");
        SqlTable recregdepo = RRentity.getData("recregdepo");

        //get debtor info
        SqlTable AIInfo = getAIInfo(AIType, AIId);

        // bal, drAmt and crAmt are added as Double fields before any row exists, so the copy loops
        // below can write them.
        recregt.addField(new SqlTableField("bal", Double.class));
        recregdbt.addField(new SqlTableField("drAmt", Double.class));
        recregdbt.addField(new SqlTableField("crAmt", Double.class));

        //find the debtor row matching AIId, AIType and virDeptId
        int debtorRowIndex = 0;
        // Linear search where the first match wins. Rows start at 1, so debtorRowIndex left at 0
        // means no match. For example, rows (5,cus,7) and (5,cus,9) searched with AIId 5, "cus"
        // and virDeptId 9 give index 2.
        if(multirecdebtor != null && multirecdebtor.size() > 0) {
            for (int i = 1; i <= multirecdebtor.size(); i++) {
                if (multirecdebtor.getLong(i, "AIId") == AIId && multirecdebtor.getString(i, "AIType").equals(AIType) && multirecdebtor.getLong(i, "virDeptId") == virDeptId) {
                    debtorRowIndex = i;
                    break;
                }
            }
        }

        // Without a matched debtor row there is no virDeptId to copy into the header, so the
        // method stops with 0 before writing anything.
        if(debtorRowIndex == 0)
          return 0;

        // getAIInfo returns null when its query finds no row, so a non-null AIInfo here has at
        // least one row, and row 1 supplies the debtor code, manId and position.
        if (AIInfo != null && AIInfo.size() >= 0)
        {
            mainrecreg.setValue(1, "beId", beId);
            if(isAutoGen) {
                mainrecreg.setValue(1, "code", "");
            } else {
                // Joins the multi-receipt header code and the debtor code read from the lookup.
                mainrecreg.setValue(1, "code", mainmultirec.getString(1, "code") + "-" + AIInfo.getString(1, "code"));
            }

            // manId and position are selected only for "cus" and "ven", whose queries join a
            // contact table. For "staff" and "dept" the columns are absent, and these header
            // fields keep whatever createEntity gave them.
            if(AIInfo.isFieldExist("manId")) {
                mainrecreg.setValue(1, "manId", AIInfo.getLong(1, "manId"));
            }
            if(AIInfo.isFieldExist("position")) {
                mainrecreg.setValue(1, "position", AIInfo.getString(1, "position"));
            }
            mainrecreg.setValue(1, "tDate", mainmultirec.getValue(1, "tDate"));
            mainrecreg.setValue(1, "multiRecId", multirecId);
            mainrecreg.setValue(1, "AIType", AIType);
            mainrecreg.setValue(1, "AIId", AIId);
            mainrecreg.setValue(1, "cnDeptId", mainmultirec.getLong(1, "cnDeptId"));
            mainrecreg.setValue(1, "staffId", mainmultirec.getLong(1, "staffId"));
            // The header takes the domestic currency of beId at rate 1. curId and rate must be
            // written before the four currency and rate pairs below read them back, so each pair
            // ends up as that currency id and 1.0.
            mainrecreg.setValue(1, "curId", MacUtil.getDomCurId(beId));
            mainrecreg.setValue(1, "rate", 1);
            mainrecreg.setValue(1, "ce01Module", "recReg");
            mainrecreg.setValue(1, "debitAmtCurId", mainrecreg.getLong(1, "curId"));
            mainrecreg.setValue(1, "depoAppliedAmtCurId", mainrecreg.getLong(1, "curId"));
            mainrecreg.setValue(1, "settledAmtCurId", mainrecreg.getLong(1, "curId"));
            mainrecreg.setValue(1, "receivedAmtCurId", mainrecreg.getLong(1, "curId"));
            mainrecreg.setValue(1, "debitAmtRate", mainrecreg.getDouble(1, "rate"));
            mainrecreg.setValue(1, "depoAppliedAmtRate", mainrecreg.getDouble(1, "rate"));
            mainrecreg.setValue(1, "settledAmtRate", mainrecreg.getDouble(1, "rate"));
            mainrecreg.setValue(1, "receivedAmtRate", mainrecreg.getDouble(1, "rate"));
            // virDeptId is taken from the matched debtor row, which by the three-key match equals
            // the virDeptId argument.
            mainrecreg.setValue(1, "virDeptId", multirecdebtor.getValue(debtorRowIndex, "virDeptId"));
            // AI1 to AI10 on the header are copied by name from multi-receipt header row 1, read
            // as longs.
            for(int i = 1; i <= 10; i++) {
                mainrecreg.setValue(1, "AI"+ i, mainmultirec.getLong(1,"AI" + i));
            }
            // accDesc comes from the multi-receipt header, while remarks, particular and statement
            // come from its remark table, all into register remark row 1.
            remrecreg.setValue(1, "accDesc", mainmultirec.getValue(1, "accDesc"));
            remrecreg.setValue(1, "remarks", remmultirec.getValue(1, "remarks"));
            remrecreg.setValue(1, "particular", remmultirec.getValue(1, "particular"));
            remrecreg.setValue(1, "statement", remmultirec.getValue(1, "statement"));

            //copy only the transactions settled by this debtor
            if (multirect != null && multirect.size() > 0) {
                // Only transaction rows whose settleAIId and AIType match this debtor are copied,
                // one new register row each; virDeptId plays no part in this filter.
                int rec = 0;
                String recregtKey = "";
                for (int i = 1; i <= multirect.size(); i++) {
                    if (multirect.getLong(i, "settleAIId") == AIId && AIType.equals(multirect.getString(i, "AIType")))
                    {
                        rec = recregt.addRow();
                        // The key joins AIType, settleAIId, settleType, sTranId, sTranType and lot
                        // with underscores, so "cus", 12, "S", 345, "INV", 1 give
                        // "cus_12_S_345_INV_1". loadRR rebuilds the same string to match register
                        // rows to multi-receipt rows, so the field order must stay identical in
                        // both methods.
                        recregtKey = multirect.getString(i, "AIType") + "_" + multirect.getValue(i, "settleAIId") + "_" + multirect.getValue(i, "settleType") + "_" + multirect.getValue(i, "sTranId") + "_" + multirect.getValue(i, "sTranType") + "_" + multirect.getValue(i, "lot");
                        recregt.setValue(rec, "multiRecKey", recregtKey);
                        recregt.setValue(rec, "sTranType", multirect.getValue(i, "sTranType"));
                        recregt.setValue(rec, "sTranId", multirect.getValue(i, "sTranId"));
                        recregt.setValue(rec, "lot", multirect.getValue(i, "lot"));
                        // srcAIId keeps the source row's own AIId, which can differ from the
                        // settling debtor held in settleAIId.
                        recregt.setValue(rec, "srcAIId", multirect.getValue(i, "AIId"));
                        recregt.setValue(rec, "accDesc", multirect.getValue(i, "accDesc"));
                        recregt.setValue(rec, "curId", multirect.getValue(i, "curId"));
                        recregt.setValue(rec, "rate", multirect.getValue(i, "rate"));
                        recregt.setValue(rec, "invRate", multirect.getValue(i, "invRate"));
                        recregt.setValue(rec, "bal", multirect.getValue(i, "bal"));
                        recregt.setValue(rec, "amt", multirect.getValue(i, "amt"));
                        recregt.setValue(rec, "domAmt", multirect.getValue(i, "domAmt"));
                        recregt.setValue(rec, "curDomAmt", multirect.getValue(i, "curDomAmt"));
                        recregt.setValue(rec, "eDiscAmt", multirect.getValue(i, "eDiscAmt"));
                        recregt.setValue(rec, "domEDiscAmt", multirect.getValue(i, "domEDiscAmt")
                        );
                        recregt.setValue(rec, "curDomEDiscAmt", multirect.getValue(i, "curDomEDiscAmt"));
                        // Transaction rows take AI1 to AI10 from their own source row, whereas
                        // deposit rows below take them from the register header.
                        for(int j = 1; j <= 10; j++) {
                            recregt.setValue(rec, "AI" + j, multirect.getValue(i, "AI" + j));
                        }
                        recregt.setValue(rec, "settle", multirect.getValue(i, "settle"));
                        recregt.setValue(rec, "settleType", multirect.getValue(i, "settleType"));
                    }
                }
            }

            int rec = 0;
            // Debit rows are matched on the row's own AIId and AIType, not on a settle or apply
            // id.
            if (multirecdbt != null && multirecdbt.size() > 0) {
                for (int i = 1; i <= multirecdbt.size(); i++) {
                    if (multirecdbt.getLong(i, "AIId") == AIId && AIType.equals(multirecdbt.getString(i, "AIType"))) {
                        rec = recregdbt.addRow();
                        recregdbt.setValue(rec, "accDesc", multirecdbt.getValue(i, "accDesc"));
                        recregdbt.setValue(rec, "accId", multirecdbt.getValue(i, "accId"));
                        recregdbt.setValue(rec, "c_d", multirecdbt.getValue(i, "c_d"));
                        recregdbt.setValue(rec, "curId", multirecdbt.getValue(i, "curId"));
                        recregdbt.setValue(rec, "rate", multirecdbt.getValue(i, "rate"));
                        recregdbt.setValue(rec, "amt", multirecdbt.getValue(i, "amt"));
                        recregdbt.setValue(rec, "domAmt", multirecdbt.getValue(i, "domAmt"));
                        recregdbt.setValue(rec, "receipt", multirecdbt.getValue(i, "receipt"));
                        recregdbt.setValue(rec, "chequeDate", multirecdbt.getValue(i, "chequeDate"));
                        recregdbt.setValue(rec, "chequeNo", multirecdbt.getValue(i, "chequeNo"));
                        recregdbt.setValue(rec, "bkopNoId", multirecdbt.getValue(i, "bkopNoId"));
                        recregdbt.setValue(rec, "bkopAc", multirecdbt.getValue(i, "bkopAc"));
                        recregdbt.setValue(rec, "slmId", multirecdbt.getValue(i, "slmId"));
                        recregdbt.setValue(rec, "bankSlipNo", multirecdbt.getValue(i, "bankSlipNo"));
                        for(int j = 1; j <= 10; j++) {
                            recregdbt.setValue(rec, "AI" + j, multirecdbt.getValue(i, "AI" + j));
                        }
                        // A c_d of 1 puts domAmt into crAmt, and any other value puts it into
                        // drAmt. For example, c_d 1 with domAmt 250.0 writes crAmt 250.0 and
                        // leaves drAmt unwritten.
                        if (recregdbt.getInteger(rec, "c_d") == 1) {
                            recregdbt.setValue(rec, "crAmt", multirecdbt.getValue(i, "domAmt"));
                        } else {
                            recregdbt.setValue(rec, "drAmt", multirecdbt.getValue(i, "domAmt"));
                        }
                    }
                }
            }

            // Deposit rows match on applyAIId. Their key joins AIType, applyAIId, sTranId, sorId,
            // sTranType and lot; unlike the transaction key it has no settleType and carries sorId
            // fourth.
            if(multirecdepo != null && multirecdepo.size() > 0) {
                rec = 0;
                String recregdepoKey = "";
                for (int i = 1; i <= multirecdepo.size(); i++) {
                    if (multirecdepo.getLong(i, "applyAIId") == AIId && AIType.equals(multirecdepo.getString(i, "AIType"))) {
                        rec = recregdepo.addRow();
                        recregdepoKey = multirecdepo.getValue(i,"AIType") + "_" + multirecdepo.getValue(i, "applyAIId") + "_" + multirecdepo.getValue(i, "sTranId") + "_" + multirecdepo.getValue(i,"sorId") + "_" + multirecdepo.getValue(i, "sTranType") + "_" + multirecdepo.getValue(i, "lot");
                        recregdepo.setValue(rec, "multiRecKey", recregdepoKey);
                        recregdepo.setValue(rec, "sTranType", multirecdepo.getValue(i, "sTranType"));
                        recregdepo.setValue(rec, "sTranId", multirecdepo.getValue(i, "sTranId"));
                        recregdepo.setValue(rec, "srcAIId", multirecdepo.getValue(i, "AIId"));
                        recregdepo.setValue(rec, "sorId", multirecdepo.getValue(i, "sorId"));
                        recregdepo.setValue(rec, "lot", multirecdepo.getValue(i, "lot"));
                        recregdepo.setValue(rec, "curId", multirecdepo.getValue(i, "curId"));
                        recregdepo.setValue(rec, "rate", multirecdepo.getValue(i, "rate"));
                        recregdepo.setValue(rec, "depositRate", multirecdepo.getValue(i, "depositRate"));
                        recregdepo.setValue(rec, "depoAmt", multirecdepo.getValue(i, "depoAmt"));
                        recregdepo.setValue(rec, "domDepoAmt", multirecdepo.getValue(i, "domDepoAmt"));
                        recregdepo.setValue(rec, "curDomDepoAmt", multirecdepo.getValue(i, "curDomDepoAmt"));
                        // AI1 to AI10 come from register header row 1, which was filled from the
                        // multi-receipt header above, so every copied deposit row shares the
                        // header's values.
                        for(int j = 1; j <= 10; j++) {
                            recregdepo.setValue(rec, "AI" + j, mainrecreg.getValue(1,"AI" + j));
                        }
                        recregdepo.setValue(rec, "apply", multirecdepo.getValue(i, "apply"));
                    }
                }
            }

            // The save runs through updateEntity with insertMir set. isFromMultiRec is put into
            // the JSON parameters and then set back, so the flag goes with the save request.
            SeSaveParam saveParam = new SeSaveParam("recReg");
            saveParam.setMenuCode("recReg");
            saveParam.setSqlEntity(RRentity);
            saveParam.setInsertMir(true);
            JSONObject saveParamJSON = saveParam.getJsonParam();
            saveParamJSON.put("isFromMultiRec", true);
            saveParam.setJsonParam(saveParamJSON);

            long thisEntityId = RRentity.getMainData().getLong(1, "id");
            if(thisEntityId > 0) {
                param.setEntityId(thisEntityId);
            }

            // A passing result gives its entity id and a failing one gives its own messages. A
            // null result gives a single FAILED_SAVE message whose text and description are both
            // the failUpdateReceiptRegister message.
            CheckResult result2 = curdEJB.updateEntity(saveParam);
            if(result2 != null) {
                if (result2.isPass()) {

                    return result2.getEntityId();
                } else {
                    return result2.getMsgs();

                }
            } else {
                CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.failUpdateReceiptRegister"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_ac.failUpdateReceiptRegister"));
                msgs.add(msg);
                return msgs;
            }

        } else {
            // Reached when the debtor lookup found no row; a FAILED_SAVE message with the
            // debtorInfoInvalid text is returned and no save is attempted.
            CheckMsg errorMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.debtorInfoInvalid"));
            errorMsg.setInfo_desc(CawGlobal.getMess("ce01_ac.debtorInfoInvalid"));
            msgs.add(errorMsg);
            return msgs;
        }

    }

    // Reloads register recId and rewrites it from the multi-receipt for the same debtor, with the
    // same early returns of 0 as genRR plus one when loadEntity yields null. The header code is
    // never written, so the stored code is kept. Debit rows are cleared and rebuilt in full.
    // Transaction and deposit rows are reconciled by multiRecKey: rows gone from the multi-receipt
    // are deleted, matching ones are overwritten in place, and new ones are appended.
    @Override
    public Object loadRR(long beId, long uId, long AIId, String AIType, long virDeptId, long multirecId, long recId, String entityString) {
        SqlEntity multiRecEntity = null;
        SqlEntity RRentity = null;
        // The register is read through the EAO from MacCheckerUtil; curdEJB is used only for the
        // save at the end.
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        List<CheckMsg> msgs = ListLib.newList();

        if (!StringLib.isEmpty(entityString)) {
            multiRecEntity = JSON.parseObject(entityString, SqlEntity.class);
        }

        if (multiRecEntity == null) return 0;
        SqlTable mainmultirec = multiRecEntity.getMainData();
        SqlTable remmultirec = multiRecEntity.getData("remmultirec");
        SqlTable multirect = multiRecEntity.getData("multirect");
        SqlTable multirecdepo = multiRecEntity.getData("multirecdepo");
        SqlTable multirecdebtor = multiRecEntity.getData("multirecdebtor");
        SqlTable multirecdbt = multiRecEntity.getData("multirecdbt");

        //Get rec reg data
        SeReadParam param = new SeReadParam("recReg");
        // recId selects which stored register is loaded and rewritten.
        param.setEntityId(recId);
        RRentity = curdEao.loadEntity(param);

        if (RRentity == null) return 0;
        SqlTable mainrecreg = RRentity.getMainData();
        SqlTable remrecreg = RRentity.getData("remrecreg");
        SqlTable recregt = RRentity.getData("recregt");
        SqlTable recregdbt = RRentity.getData("recregdbt");
        SqlTable recregdepo = RRentity.getData("recregdepo");
        // Debit rows carry no key to match on, so the table is emptied here and refilled from
        // multirecdbt below.
        recregdbt.clear();

        //get debtor info
        SqlTable AIInfo = getAIInfo(AIType, AIId);

        int debtorRowIndex = 0;
        if(multirecdebtor != null && multirecdebtor.size() > 0) {
            for (int i = 1; i <= multirecdebtor.size(); i++) {
                if (multirecdebtor.getLong(i, "AIId") == AIId && multirecdebtor.getString(i, "AIType").equals(AIType) && multirecdebtor.getLong(i, "virDeptId") == virDeptId) {
                    debtorRowIndex = i;
                    break;
                }
            }
        }

        if(debtorRowIndex == 0)
          return 0;

        // Same guard as in genRR: a non-null lookup result has at least one row to read manId and
        // position from.
        if(AIInfo != null && AIInfo.size() >= 0) {
            //save main data
            mainrecreg.setValue(1, "beId", beId);
            if(AIInfo.isFieldExist("manId")) {
                mainrecreg.setValue(1, "manId", AIInfo.getLong(1, "manId"));
            }
            if(AIInfo.isFieldExist("position")) {
                mainrecreg.setValue(1, "position", AIInfo.getString(1, "position"));
            }
            mainrecreg.setValue(1, "tDate", mainmultirec.getValue(1, "tDate"));
            mainrecreg.setValue(1, "multiRecId", multirecId);
            mainrecreg.setValue(1, "AIType", AIType);
            mainrecreg.setValue(1, "AIId", AIId);
            mainrecreg.setValue(1, "cnDeptId", mainmultirec.getLong(1, "cnDeptId"));
            mainrecreg.setValue(1, "staffId", mainmultirec.getLong(1, "staffId"));
            mainrecreg.setValue(1, "curId", MacUtil.getDomCurId(beId));
            mainrecreg.setValue(1, "rate", 1);
            mainrecreg.setValue(1, "ce01Module", "recReg");
            mainrecreg.setValue(1, "debitAmtCurId", mainrecreg.getLong(1, "curId"));
            mainrecreg.setValue(1, "depoAppliedAmtCurId", mainrecreg.getLong(1, "curId"));
            mainrecreg.setValue(1, "settledAmtCurId", mainrecreg.getLong(1, "curId"));
            mainrecreg.setValue(1, "receivedAmtCurId", mainrecreg.getLong(1, "curId"));
            mainrecreg.setValue(1, "debitAmtRate", mainrecreg.getDouble(1, "rate"));
            mainrecreg.setValue(1, "depoAppliedAmtRate", mainrecreg.getDouble(1, "rate"));
            mainrecreg.setValue(1, "settledAmtRate", mainrecreg.getDouble(1, "rate"));
            mainrecreg.setValue(1, "receivedAmtRate", mainrecreg.getDouble(1, "rate"));
            mainrecreg.setValue(1, "virDeptId", multirecdebtor.getValue(debtorRowIndex, "virDeptId"));
            for(int i = 1; i <= 10; i++) {
                mainrecreg.setValue(1, "AI"+ i, mainmultirec.getLong(1,"AI" + i));
            }
            remrecreg.setValue(1, "accDesc", mainmultirec.getValue(1, "accDesc"));
            remrecreg.setValue(1, "remarks", remmultirec.getValue(1, "remarks"));
            remrecreg.setValue(1, "particular", remmultirec.getValue(1, "particular"));
            remrecreg.setValue(1, "statement", remmultirec.getValue(1, "statement"));

            String key = "";
            if (recregt != null) {
                // bal is added as a Double field on the loaded table so the upsert below can write
                // the copied balance.
                recregt.addField(new SqlTableField("bal", Double.class));
                // delete rows that no longer exist in the multi receipt
                if (recregt != null && recregt.size() > 0) {
                    boolean found = false;
                    String recregtKey = "";
                    // The loop walks backwards so deleting row i shifts only rows already checked;
                    // walking forwards would skip the row after each deletion. For each register
                    // row it rebuilds the key of every matching multi-receipt transaction and
                    // keeps the row on the first equal key. With register keys A, B, C and
                    // multi-receipt keys A, C, step i=3 keeps C, i=2 deletes B and i=1 keeps A.
                    for (int i = recregt.size(); i >= 1; i--) {
                        found = false;
                        recregtKey = recregt.getString(i, "multiRecKey");
                        for (int j = 1; j <= multirect.size(); j++) {
                            if (multirect.getLong(j, "settleAIId") == AIId && AIType.equals(multirect.getString(j, "AIType"))) {
                                key = multirect.getValue(j, "AIType") + "_" + multirect.getValue(j, "settleAIId") + "_" + multirect.getValue(j, "settleType") + "_" + multirect.getValue(j, "sTranId") + "_" + multirect.getValue(j, "sTranType") + "_" + multirect.getValue(j, "lot");
                                if (key.equals(recregtKey)) {
                                    found = true;
                                    break;
                                }
                            }
                        }

                        if (!found) recregt.deleteRow(i);
                    }
                }
            }

            //update matching rows, insert the missing ones
            if (multirect != null && multirect.size() > 0) {
                int rec = 0;
                boolean found = false;
                int foundRow = 0;
                // Upsert pass: each matching multi-receipt transaction looks up its key among the
                // surviving register rows. A hit reuses that row index and a miss appends a new
                // row. After the delete pass, every remaining register row has a key still present
                // in the multi-receipt.
                for (int i = 1; i <= multirect.size(); i++) {
                    if (multirect.getLong(i, "settleAIId") == AIId && AIType.equals(multirect.getString(i, "AIType"))) {
                        key = multirect.getValue(i, "AIType") + "_" + multirect.getValue(i, "settleAIId") + "_" + multirect.getValue(i, "settleType") + "_" + multirect.getValue(i, "sTranId") + "_" + multirect.getValue(i, "sTranType") + "_" + multirect.getValue(i, "lot");
                        found = false;
                        foundRow = 0;
                        for (int j = 1; j <= recregt.size(); j++) {
                            if (recregt.getString(j, "multiRecKey").equals(key)) {
                                found = true;
                                foundRow = j;
                                break;
                            }
                        }

                        // found and foundRow are set together, so a reused row always has a
                        // non-zero index and an append happens only on a miss.
                        if (found && foundRow != 0)
                            rec = foundRow;
                        else
                            rec = recregt.addRow();

                        recregt.setValue(rec, "multiRecKey", key);
                        recregt.setValue(rec, "sTranType", multirect.getValue(i, "sTranType"));
                        recregt.setValue(rec, "sTranId", multirect.getValue(i, "sTranId"));
                        recregt.setValue(rec, "lot", multirect.getValue(i, "lot"));
                        recregt.setValue(rec, "srcAIId", multirect.getValue(i, "AIId"));
                        recregt.setValue(rec, "accDesc", multirect.getValue(i, "accDesc"));
                        recregt.setValue(rec, "curId", multirect.getValue(i, "curId"));
                        recregt.setValue(rec, "rate", multirect.getValue(i, "rate"));
                        recregt.setValue(rec, "invRate", multirect.getValue(i, "invRate"));
                        recregt.setValue(rec, "bal", multirect.getValue(i, "bal"));
                        recregt.setValue(rec, "amt", multirect.getValue(i, "amt"));
                        recregt.setValue(rec, "domAmt", multirect.getValue(i, "domAmt"));
                        recregt.setValue(rec, "curDomAmt", multirect.getValue(i, "curDomAmt"));
                        recregt.setValue(rec, "eDiscAmt", multirect.getValue(i, "eDiscAmt"));
                        recregt.setValue(rec, "domEDiscAmt", multirect.getValue(i, "domEDiscAmt")
                        );
                        recregt.setValue(rec, "curDomEDiscAmt", multirect.getValue(i, "curDomEDiscAmt"));
                        for(int j = 1; j <= 10; j++) {
                            recregt.setValue(rec, "AI" + j, multirect.getValue(i, "AI" + j));
                        }
                        recregt.setValue(rec, "settle", multirect.getValue(i, "settle"));
                        recregt.setValue(rec, "settleType", multirect.getValue(i, "settleType"));
                    }
                }
            }

            // Refills the cleared debit table with the same filter and fields as genRR; drAmt and
            // crAmt are not written on this path.
            int rec = 0;
            if (multirecdbt != null && multirecdbt.size() > 0) {
                for (int i = 1; i <= multirecdbt.size(); i++) {
                    if (multirecdbt.getLong(i, "AIId") == AIId && AIType.equals(multirecdbt.getString(i, "AIType"))) {
                        rec = recregdbt.addRow();
                        recregdbt.setValue(rec, "accDesc", multirecdbt.getValue(i, "accDesc"));
                        recregdbt.setValue(rec, "accId", multirecdbt.getValue(i, "accId"));
                        recregdbt.setValue(rec, "c_d", multirecdbt.getValue(i, "c_d"));
                        recregdbt.setValue(rec, "curId", multirecdbt.getValue(i, "curId"));
                        recregdbt.setValue(rec, "rate", multirecdbt.getValue(i, "rate"));
                        recregdbt.setValue(rec, "amt", multirecdbt.getValue(i, "amt"));
                        recregdbt.setValue(rec, "domAmt", multirecdbt.getValue(i, "domAmt"));
                        recregdbt.setValue(rec, "receipt", multirecdbt.getValue(i, "receipt"));
                        recregdbt.setValue(rec, "chequeDate", multirecdbt.getValue(i, "chequeDate"));
                        recregdbt.setValue(rec, "chequeNo", multirecdbt.getValue(i, "chequeNo"));
                        recregdbt.setValue(rec, "bkopNoId", multirecdbt.getValue(i, "bkopNoId"));
                        recregdbt.setValue(rec, "bkopAc", multirecdbt.getValue(i, "bkopAc"));
                        recregdbt.setValue(rec, "slmId", multirecdbt.getValue(i, "slmId"));
                        recregdbt.setValue(rec, "bankSlipNo", multirecdbt.getValue(i, "bankSlipNo"));
                        for(int j = 1; j <= 10; j++) {
                            recregdbt.setValue(rec, "AI" + j, multirecdbt.getValue(i, "AI" + j));
                        }

                    }
                }
            }
            // Deposits are reconciled like transactions: a backward delete pass over recregdepo
            // keyed by the deposit key, then an upsert pass.
            key = "";
            if(recregdepo != null && recregdepo.size() > 0)
            {
                boolean found = false;
                String recregdepoKey = "";
                for(int i = recregdepo.size(); i >= 1; i--)
                {
                    found = false;
                    recregdepoKey = recregdepo.getString(i, "multiRecKey");
                    for(int j = 1; j<= multirecdepo.size(); j++)
                    {
                        if (multirecdepo.getLong(j, "applyAIId") == AIId && AIType.equals(multirecdepo.getString(j, "AIType"))) {
                            key = multirecdepo.getValue(j,"AIType") + "_" + multirecdepo.getValue(j, "applyAIId") + "_" + multirecdepo.getValue(j, "sTranId") + "_" + multirecdepo.getValue(j,"sorId") + "_" + multirecdepo.getValue(j, "sTranType") + "_" + multirecdepo.getValue(j, "lot");
                            if (key.equals(recregdepoKey)) {
                                found = true;
                                break;
                            }
                        }
                    }

                    if(!found) recregdepo.deleteRow(i);
                }
            }

            // For each matching deposit, the key is looked up among the surviving register rows; a
            // hit is overwritten in place and a miss is appended. AI1 to AI10 are again taken from
            // header row 1.
            if(multirecdepo != null && multirecdepo.size() > 0) {
                rec = 0;
                boolean found = false;
                int foundRow = 0;
                for (int i = 1; i <= multirecdepo.size(); i++) {
                    if (multirecdepo.getLong(i, "applyAIId") == AIId && AIType.equals(multirecdepo.getString(i, "AIType"))) {
                        key = multirecdepo.getValue(i, "AIType") + "_" + multirecdepo.getValue(i, "applyAIId") + "_" + multirecdepo.getValue(i, "sTranId") + "_" + multirecdepo.getValue(i, "sorId") + "_" + multirecdepo.getValue(i, "sTranType") + "_" + multirecdepo.getValue(i, "lot");
                        found = false;
                        foundRow = 0;
                        for (int j = 1; j <= recregdepo.size(); j++) {
                            if (recregdepo.getString(j, "multiRecKey").equals(key)) {
                                found = true;
                                foundRow = j;
                                break;
                            }
                        }
                        if (found && foundRow != 0)
                            rec = foundRow;
                        else
                            rec = recregdepo.addRow();

                        recregdepo.setValue(rec, "multiRecKey", key);
                        recregdepo.setValue(rec, "sTranType", multirecdepo.getValue(i, "sTranType"));
                        recregdepo.setValue(rec, "sTranId", multirecdepo.getValue(i, "sTranId"));
                        recregdepo.setValue(rec, "srcAIId", multirecdepo.getValue(i, "AIId"));
                        recregdepo.setValue(rec, "sorId", multirecdepo.getValue(i, "sorId"));
                        recregdepo.setValue(rec, "lot", multirecdepo.getValue(i, "lot"));
                        recregdepo.setValue(rec, "curId", multirecdepo.getValue(i, "curId"));
                        recregdepo.setValue(rec, "rate", multirecdepo.getValue(i, "rate"));
                        recregdepo.setValue(rec, "depositRate", multirecdepo.getValue(i, "depositRate"));
                        recregdepo.setValue(rec, "depoAmt", multirecdepo.getValue(i, "depoAmt"));
                        recregdepo.setValue(rec, "domDepoAmt", multirecdepo.getValue(i, "domDepoAmt"));
                        recregdepo.setValue(rec, "curDomDepoAmt", multirecdepo.getValue(i, "curDomDepoAmt"));
                        for(int j = 1; j <= 10; j++) {
                            recregdepo.setValue(rec, "AI" + j, mainrecreg.getValue(1,"AI" + j));
                        }
                        recregdepo.setValue(rec, "apply", multirecdepo.getValue(i, "apply"));
                    }
                }
            }

            // Saves with the same parameters and maps the result the same way as genRR: id on
            // pass, messages on failure, one FAILED_SAVE message on a null result.
            SeSaveParam saveParam = new SeSaveParam("recReg");
            saveParam.setMenuCode("recReg");
            saveParam.setSqlEntity(RRentity);
            saveParam.setInsertMir(true);
            JSONObject saveParamJSON = saveParam.getJsonParam();
            saveParamJSON.put("isFromMultiRec", true);
            saveParam.setJsonParam(saveParamJSON);

            long thisEntityId = RRentity.getMainData().getLong(1, "id");
            if(thisEntityId > 0) {
                param.setEntityId(thisEntityId);
            }

            CheckResult result2 = curdEJB.updateEntity(saveParam);
            if(result2 != null) {
                if (result2.isPass()) {

                    return result2.getEntityId();
                } else {
                    return result2.getMsgs();

                }
            } else {
                CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.failUpdateReceiptRegister"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_ac.failUpdateReceiptRegister"));
                msgs.add(msg);
                return msgs;
            }

        } else {
            CheckMsg errorMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.debtorInfoInvalid"));
            errorMsg.setInfo_desc(CawGlobal.getMess("ce01_ac.debtorInfoInvalid"));
            msgs.add(errorMsg);
            return msgs;
        }

    }

    // Looks up the debtor's code, plus the id and position of the default contact as manId and
    // position for "cus" and "ven". The switch picks the main and contact table names, and only
    // the four listed types set a name. The contact is left-joined on hId with default = 1, and
    // ifnull turns a missing contact into 0 and ''. For example, "ven" with AIId 42 selects from
    // ven joined to vent where a.id = 42.
    private SqlTable getAIInfo(String AIType, long AIId) {
        String mainTable = "";
        String contactTable = "";
        switch (AIType) {
            case "cus":
                mainTable = "cus";
                contactTable = "cust";
                break;
            case "ven":
                mainTable = "ven";
                contactTable = "vent";
                break;

            case "staff":
                mainTable = "staff";
                break;
            case "dept":
                mainTable = "dept";
                break;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(" select a.code ");
        // Contact columns are selected only when a contact table was set, which is why genRR and
        // loadRR test isFieldExist before reading manId and position.
        if(!contactTable.equals("")) {
            sb.append(" , ifnull(b.id, 0 ) as manId, ifnull(b.position, '') as position ");
        }
        sb.append("from ").append(mainTable).append(" as a");
        if(!contactTable.equals(""))
            sb.append(" left outer join ").append(contactTable).append(" b on a.id = b.hId and b.default = 1 ");

        sb.append(" where a.id = " + AIId + " ; ");

        SqlTable myAIData = CawDs.getSqlResult(sb.toString());
        // A null or empty result is folded into null, so callers need only one null check to
        // detect an unknown debtor.
        if(myAIData != null && myAIData.size() > 0) {
            return myAIData;
        }
        else
            return null;
    }

    // Deletes register recId through curdEJB with isFromMultiRec added to the JSON parameters. It
    // returns Boolean true on pass and the result's messages on failure. On a null result it
    // returns one FAILED_DELETE message carrying the failUpdateReceiptRegister text as both
    // message and description.
    @Override
    public Object deleteRR(long beId, long uId, long AIId, long recId) {
        List<CheckMsg> msgs = new ArrayList<>();
        SeDeleteParam deleteParam = new SeDeleteParam("recReg");
        deleteParam.setMenuCode("recReg");
        deleteParam.setEntityId(recId);
        JSONObject deleteParamJSON = deleteParam.getJsonParam();
        deleteParamJSON.put("isFromMultiRec", true);
        deleteParam.setJsonParam(deleteParamJSON);

        CheckResult result = curdEJB.deleteEntity(deleteParam);
        if(result != null) {
            if (result.isPass()) {

                return true;
            } else {
                return result.getMsgs();

            }
        } else {
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_ac.failUpdateReceiptRegister"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_ac.failUpdateReceiptRegister"));
            msgs.add(msg);
            return msgs;
        }
    }
}
