/*
 * Creates, rebuilds and deletes a receipt register entity ("recReg") from a sales invoice entity
 * that arrives as a JSON string. genRR asks the CRUD bean for a new recReg, and loadRR reads an
 * existing one by id. Both then copy header fields from the invoice, look up the customer's code
 * and default contact, write one cash row per invoice payment row plus one invoice row holding the
 * summed amounts, and save with an "isFromSi" flag. The methods return Object: 0 when the input or
 * the entity is missing, a list of check messages on failure, and the saved entity id on success.
 * deleteRR returns true on success.
 */
package com.zaldator.erp.trdgac.ejb.eao.bean;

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
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdgac.share.interfaces.local.SiGenRecLocal;
import com.zaldator.erp.trdgac.share.interfaces.restful.SiGenRecRestful;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Keeps no per-call state apart from local variables, so each call works only on its arguments and
 * on entities it freshly creates or loads.
 */
@Stateless(name = "ce01_trdgac/SiGenRecEJB")
@Local({SiGenRecLocal.class, SiGenRecRestful.class})
public class SiGenRecEJB implements SiGenRecLocal, SiGenRecRestful {

    // Container-injected CRUD action. It creates the blank recReg in genRR and performs the save
    // in both generate paths, as well as the delete.
    @EJB
    CawEntityCurdAction curdEJB;

    // With isAutoGen true the receipt code is left empty. Otherwise it is the invoice code, a dash
    // and the customer code: invoice "SI001" with customer "C01" gives "SI001-C01".
    @Override
    public Object genRR(long beId, long maintarId, String entityString, boolean isAutoGen) {
        SqlEntity siEntity = null;
        List<CheckMsg> msgs = ListLib.newList();
        // A null or empty entityString leaves siEntity null, and the method returns the integer 0
        // rather than messages. Callers must therefore tell 0 apart from a real entity id.
        if (!StringLib.isEmpty(entityString)) siEntity = JSON.parseObject(entityString, SqlEntity.class);
        if (siEntity == null) return 0;
        SqlTable maintar = siEntity.getMainData();
        SqlTable sipaym= siEntity.getData("sipaym");
        //Create receipt register entity
        SeCreateParam param = new SeCreateParam("recReg");
        param.setMenuCode("recReg");
        // The entity returned here is new and unsaved. Its main, recregt and recregdbt tables are
        // filled below; a null entity returns 0.
        EntityResult result = curdEJB.createEntity(param);
        SqlEntity RRentity = result.getEntity();
        if (RRentity == null) return 0;
        //Pull SI mainTar into RR
        SqlTable mainrecreg = RRentity.getMainData();
        SqlTable recregt = RRentity.getData("recregt");
        SqlTable recregdbt = RRentity.getData("recregdbt");
        // The lookup uses cusId from row 1 of the invoice header. getAIInfo returns null when the
        // customer has no row, and that case produces the cusInfoInvalid message list.
        SqlTable AIInfo = this.getAIInfo("cus", maintar.getLong(1, "cusId"));
        if (AIInfo == null || AIInfo.size() < 0) {
            CheckMsg errorMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_stockaddin.cusInfoInvalid"));
            errorMsg.setInfo_desc(CawGlobal.getMess("ce01_stockaddin.cusInfoInvalid"));
            msgs.add(errorMsg);
            return msgs;
        }
        // Every header write targets row 1, the only main-data row used here.
        mainrecreg.setValue(1, "beId", beId);
        if (isAutoGen)
            mainrecreg.setValue(1, "code", "");
        else
            mainrecreg.setValue(1, "code", maintar.getString(1, "code") + "-" + AIInfo.getString(1, "code"));
        if (AIInfo.isFieldExist("manId"))
            mainrecreg.setValue(1, "manId", AIInfo.getLong(1, "manId"));
        if (AIInfo.isFieldExist("position"))
            mainrecreg.setValue(1, "position", AIInfo.getString(1, "position"));
        if (maintar.isFieldExist("virDeptId"))
            mainrecreg.setValue(1, "virDeptId", maintar.getLong(1, "virDeptId"));
        mainrecreg.setValue(1, "tDate", maintar.getValue(1, "tDate"));
        mainrecreg.setValue(1, "fromSiId", maintarId);
        mainrecreg.setValue(1, "AIType", "cus");
        mainrecreg.setValue(1, "AIId", maintar.getLong(1, "cusId"));
        mainrecreg.setValue(1, "cnDeptId", maintar.getLong(1, "cnDeptId"));
        mainrecreg.setValue(1, "staffId", maintar.getLong(1, "staffId"));
        // The receipt header is set to the domestic currency of beId with rate 1. The cash and
        // invoice rows instead carry the invoice's own currency and rate.
        mainrecreg.setValue(1, "curId", MacUtil.getDomCurId(beId));
        mainrecreg.setValue(1, "rate", 1);
        mainrecreg.setValue(1, "ce01Module", "recReg");

        // These eight fields are read back from the curId and rate just written, so each ends up
        // as the domestic currency id or 1.0. They must stay after those two assignments.
        mainrecreg.setValue(1, "debitAmtCurId", mainrecreg.getLong(1, "curId"));
        mainrecreg.setValue(1, "depoAppliedAmtCurId", mainrecreg.getLong(1, "curId"));
        mainrecreg.setValue(1, "settledAmtCurId", mainrecreg.getLong(1, "curId"));
        mainrecreg.setValue(1, "receivedAmtCurId", mainrecreg.getLong(1, "curId"));
        mainrecreg.setValue(1, "debitAmtRate", mainrecreg.getDouble(1, "rate"));
        mainrecreg.setValue(1, "depoAppliedAmtRate", mainrecreg.getDouble(1, "rate"));
        mainrecreg.setValue(1, "settledAmtRate", mainrecreg.getDouble(1, "rate"));
        mainrecreg.setValue(1, "receivedAmtRate", mainrecreg.getDouble(1, "rate"));

        //Pull data into SI_payMDt grid into RR_bank grid(cash grid)
        int rec = 0;
        double ttlAmt = 0;
        double ttlDomAmt = 0;
        // One cash row is written per SI payment row. Amounts are stored as absolute values, and
        // their sign moves into c_d, which follows the sign of the row amount, or of the SI header
        // amount when the row amount is 0. With both at 0, c_d is set to 1.
        for (int i = 1; i <= sipaym.size(); i++) {
            // Worked example: payment rows of 100 and -30 become cash rows with amt 100 and c_d
            // -1, and amt 30 and c_d 1. ttlAmt adds the signed values and ends at 70. A row amt of
            // 0 under an invoice header amt of 200 gives c_d -1.
            double drAmt = sipaym.getDouble(i,"amt");
            double drDomAmt = sipaym.getDouble(i,"domAmt");
            // addRow returns the index of the new row, and every setValue for this cash row uses
            // that index.
            rec = recregdbt.addRow();
            recregdbt.setValue(rec, "accDesc", sipaym.getValue(i, "accDesc"));
            recregdbt.setValue(rec, "accId", sipaym.getValue(i, "accId"));
            // Currency and rate come from the invoice header, not from the payment row, so all
            // cash rows share them.
            recregdbt.setValue(rec, "curId", maintar.getValue(1, "curId"));
            recregdbt.setValue(rec, "rate", maintar.getValue(1, "rate"));
            recregdbt.setValue(rec, "slmId", sipaym.getValue(i, "slmId"));
            // Every cash row is marked as a receipt, and its cheque date is the invoice
            // transaction date.
            recregdbt.setValue(rec, "receipt", 1);
            recregdbt.setValue(rec, "chequeDate", maintar.getValue(1, "tDate"));
            recregdbt.setValue(rec, "amt", MathLib.abs(drAmt));
            recregdbt.setValue(rec, "domAmt", MathLib.abs(drDomAmt));
            //Check SI maintar amt whether + or -
            if (drAmt > 0 || (drAmt == 0 && maintar.getDouble(1,"amt")>0))
                recregdbt.setValue(rec, "c_d", -1);
            else
                recregdbt.setValue(rec, "c_d", 1);
            //sum up amt to tar
            ttlAmt += drAmt;
            ttlDomAmt += drDomAmt;
        }

        //Pull gen. data in SI_payMDt grid into RR_tar grid(invoice)
        rec = recregt.addRow();
        recregt.setValue(rec, "sTranType", "siso");
        recregt.setValue(rec, "sTranId", maintarId);
        recregt.setValue(rec, "lot", "A");
        recregt.setValue(rec, "srcAIId", maintar.getValue(1, "cusId"));
        recregt.setValue(rec, "curId", maintar.getValue(1, "curId"));
        recregt.setValue(rec, "rate", maintar.getValue(1, "rate"));
        recregt.setValue(rec, "invRate", maintar.getValue(1, "rate"));
        recregt.setValue(rec, "amt", ttlAmt);
        recregt.setValue(rec, "domAmt", ttlDomAmt);
        // curDomAmt is set equal to domAmt, since the totals above already hold the domestic
        // value.
        recregt.setValue(rec, "curDomAmt", ttlDomAmt);
        recregt.setValue(rec, "settle", 1);
        recregt.setValue(rec, "settleType", "invoice");
        SeSaveParam saveParam = new SeSaveParam("recReg");
        saveParam.setMenuCode("recReg");
        saveParam.setSqlEntity(RRentity);
        saveParam.setInsertMir(true);

        // The flag is put into the JSON parameters and then set back, so it travels with the save
        // request.
        JSONObject saveParamJSON = saveParam.getJsonParam();
        saveParamJSON.put("isFromSi", true);
        saveParam.setJsonParam(saveParamJSON);

        long thisEntityId = RRentity.getMainData().getLong(1, "id");
        if (thisEntityId > 0)
            param.setEntityId(thisEntityId);
        // A null result becomes a cannotGenerateRR message list. A passing result returns the new
        // entity id, and a failing one returns the save's own check messages.
        CheckResult result2 = curdEJB.updateEntity(saveParam);
        if (result2 == null) {
            CheckMsg errorMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotGenerateRR"));
            errorMsg.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotGenerateRR"));
            msgs.add(errorMsg);
            return msgs;
        } else {
            if (result2.isPass()) {
                return result2.getEntityId();
            } else {
                return result2.getMsgs();
            }
        }

    }

    @Override
    public Object loadRR(long beId, long maintarId, long recId, String entityString) {
        SqlEntity siEntity = null;
        // Reading goes through the entity EAO obtained from MacCheckerUtil; the save below still
        // uses curdEJB.
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        List<CheckMsg> msgs = ListLib.newList();
        if (!StringLib.isEmpty(entityString)) siEntity = JSON.parseObject(entityString, SqlEntity.class);
        if (siEntity == null) return 0;
        SqlTable maintar = siEntity.getMainData();
        SqlTable sipaym= siEntity.getData("sipaym");
        //Load existing receipt register entity
        SeReadParam param = new SeReadParam("recReg");
        param.setEntityId(recId);
        SqlEntity RRentity = curdEao.loadEntity(param);
        // An unknown recId yields no entity, and the method returns 0.
        if (RRentity == null) return 0;
        //Pull SI mainTar into RR
        SqlTable mainrecreg = RRentity.getMainData();
        SqlTable recregt = RRentity.getData("recregt");
        SqlTable recregdbt = RRentity.getData("recregdbt");
        // All existing cash rows are removed before the loop adds the current ones, so payment
        // rows deleted from the invoice do not remain on the receipt.
        recregdbt.clear();
        SqlTable AIInfo = this.getAIInfo("cus", maintar.getLong(1, "cusId"));
        if (AIInfo == null || AIInfo.size() < 0) {
            CheckMsg errorMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_stockaddin.cusInfoInvalid"));
            errorMsg.setInfo_desc(CawGlobal.getMess("ce01_stockaddin.cusInfoInvalid"));
            msgs.add(errorMsg);
            return msgs;
        }
        mainrecreg.setValue(1, "beId", beId);
        if (AIInfo.isFieldExist("manId"))
            mainrecreg.setValue(1, "manId", AIInfo.getLong(1, "manId"));
        if (AIInfo.isFieldExist("position"))
            mainrecreg.setValue(1, "position", AIInfo.getString(1, "position"));
        if (maintar.isFieldExist("virDeptId"))
            mainrecreg.setValue(1, "virDeptId", maintar.getLong(1, "virDeptId"));
        mainrecreg.setValue(1, "tDate", maintar.getValue(1, "tDate"));
        mainrecreg.setValue(1, "fromSiId", maintarId);
        mainrecreg.setValue(1, "AIType", "cus");
        mainrecreg.setValue(1, "AIId", maintar.getLong(1, "cusId"));
        mainrecreg.setValue(1, "cnDeptId", maintar.getLong(1, "cnDeptId"));
        mainrecreg.setValue(1, "staffId", maintar.getLong(1, "staffId"));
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

        //Pull data into SI_payMDt grid into RR_bank grid(cash grid)
        int rec = 0;
        double ttlAmt = 0;
        double ttlDomAmt = 0;
        // With no payment rows, the cash grid stays empty and both totals stay 0, so the invoice
        // row is written with amt 0 and domAmt 0.
        if (sipaym.size() > 0) {
            for (int i = 1; i <= sipaym.size(); i++) {
                double drAmt = sipaym.getDouble(i, "amt");
                double drDomAmt = sipaym.getDouble(i, "domAmt");
                rec = recregdbt.addRow();
                recregdbt.setValue(rec, "accDesc", sipaym.getValue(i, "accDesc"));
                recregdbt.setValue(rec, "accId", sipaym.getValue(i, "accId"));
                recregdbt.setValue(rec, "curId", maintar.getValue(1, "curId"));
                recregdbt.setValue(rec, "rate", maintar.getValue(1, "rate"));
                recregdbt.setValue(rec, "slmId", sipaym.getValue(i, "slmId"));
                recregdbt.setValue(rec, "receipt", 1);
                recregdbt.setValue(rec, "chequeDate", maintar.getValue(1, "tDate"));
                recregdbt.setValue(rec, "amt", MathLib.abs(drAmt));
                recregdbt.setValue(rec, "domAmt", MathLib.abs(drDomAmt));
                //Check SI maintar amt whether + or -
                if (drAmt > 0 || (drAmt == 0 && maintar.getDouble(1, "amt") > 0))
                    recregdbt.setValue(rec, "c_d", -1);
                else
                    recregdbt.setValue(rec, "c_d", 1);
                //sum up amt to tar
                ttlAmt += drAmt;
                ttlDomAmt += drDomAmt;
            }
        } else {
            recregdbt.clear();
            ttlAmt = 0;
            ttlDomAmt = 0;
        }


        //Pull gen. data in SI_payMDt grid into RR_tar grid(invoice)
        recregt.setValue(1, "sTranType", "siso");
        recregt.setValue(1, "sTranId", maintarId);
        recregt.setValue(1, "lot", "A");
        recregt.setValue(1, "srcAIId", maintar.getValue(1, "cusId"));
        recregt.setValue(1, "curId", maintar.getValue(1, "curId"));
        recregt.setValue(1, "rate", maintar.getValue(1, "rate"));
        recregt.setValue(1, "invRate", maintar.getValue(1, "rate"));
        recregt.setValue(1, "amt", ttlAmt);
        recregt.setValue(1, "domAmt", ttlDomAmt);
        recregt.setValue(1, "curDomAmt", ttlDomAmt);
        recregt.setValue(1, "settle", 1);
        recregt.setValue(1, "settleType", "invoice");
        SeSaveParam saveParam = new SeSaveParam("recReg");
        saveParam.setMenuCode("recReg");
        saveParam.setSqlEntity(RRentity);
        saveParam.setInsertMir(true);

        JSONObject saveParamJSON = saveParam.getJsonParam();
        saveParamJSON.put("isFromSi", true);
        saveParam.setJsonParam(saveParamJSON);

        long thisEntityId = RRentity.getMainData().getLong(1, "id");
        if (thisEntityId > 0)
            param.setEntityId(thisEntityId);
        // Results are returned as in genRR, except that a null result uses the
        // failUpdateReceiptRegister message.
        CheckResult result2 = curdEJB.updateEntity(saveParam);
        if (result2 == null) {
            CheckMsg errorMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.failUpdateReceiptRegister"));
            errorMsg.setInfo_desc(CawGlobal.getMess("ce01_ac.failUpdateReceiptRegister"));
            msgs.add(errorMsg);
            return msgs;
        } else {
            if (result2.isPass()) {
                return result2.getEntityId();
            } else {
                return result2.getMsgs();
            }
        }

    }

    // For "cus" and id 42 it runs: select a.code, ifnull(b.id,0) as manId, ifnull(b.position,'')
    // as position from cus as a left outer join cust b on a.id = b.hId and b.default = 1 where
    // a.id = 42. For "staff" and "dept" only the code is selected. A missing default contact gives
    // manId 0 and an empty position, and callers read only row 1.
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
            default:
        }
        StringBuffer sb = new StringBuffer();
        sb.append(" select a.code ");
        // The manId and position columns exist only when a contact table applies, which is why
        // callers check isFieldExist before reading them.
        if (!contactTable.equals("")) {
            sb.append(" , ifnull(b.id, 0 ) as manId, ifnull(b.position, '') as position ");
        }
        sb.append("from ").append(mainTable).append(" as a");
        if (!contactTable.equals("")) {
            sb.append(" left outer join ").append(contactTable).append(" b on a.id = b.hId and b.default = 1 ");
        }
        sb.append(" where a.id = " + AIId + " ; ");
        SqlTable myAIData = CawDs.getSqlResult(sb.toString());
        // An empty result is turned into null, so callers need only a null check.
        if (myAIData == null || myAIData.size() <= 0) return null;
        return myAIData;
    }

    @Override
    public Object deleteRR(long beId, long recId) {
        SeDeleteParam deleteParam = new SeDeleteParam("recReg");
        deleteParam.setMenuCode("recReg");
        deleteParam.setEntityId(recId);
        JSONObject deleteParamJSON = deleteParam.getJsonParam();
        deleteParamJSON.put("isFromSi", true);
        deleteParam.setJsonParam(deleteParamJSON);
        CheckResult result = curdEJB.deleteEntity(deleteParam);
        if (result == null) {
            List<CheckMsg> msgs = new ArrayList<>();
            CheckMsg errorMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
            errorMsg.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
            msgs.add(errorMsg);
            return msgs;
        } else {
            if (result.isPass()) {
                return true;
            } else {
                return result.getMsgs();
            }
        }
    }
}
