/*
 * Turns one creditor's share of a multi-payment entity, passed in as a JSON string, into a payment
 * register (payReg) entity and saves it through the CURD action bean. genPR builds a new register,
 * loadPR rewrites an existing one found by payId, and deletePR removes one. Every save or delete
 * carries an isFromMultiPay flag in its JSON parameter. genPR and loadPR read the same multiPay
 * tables and find the creditor row by AIId, AIType and virDeptId. They look up the creditor's code
 * and default contact through getAIInfo, then copy header, remark, settlement, payment and deposit
 * rows filtered to that creditor. Results come back as Object: an entity id or true on success, a
 * CheckMsg list on failure, or 0 when the input gives nothing to work on.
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
import com.zaldator.erp.ac.share.interfaces.local.GenPayLocal;
import com.zaldator.erp.ac.share.interfaces.restful.GenPayRestful;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Stateless bean registered as ce01_ac/GenPayEJB and exposed through both the local and the
 * restful interface, so either path reaches the same methods; apart from the injected CURD bean it
 * keeps no state between calls.
 */
@Stateless(name = "ce01_ac/GenPayEJB")
@Local({GenPayLocal.class, GenPayRestful.class })
public class GenPayEJB implements GenPayLocal, GenPayRestful {
	// Container-injected CURD action bean that creates the blank payReg entity in genPR and
	// performs every save and delete here; loadPR reads the register through a separately obtained
	// SqlEntityEAOLocal instead.
	@EJB
	CawEntityCurdAction curdEJB;

	// Builds and saves a new payment register for the creditor given by AIId, AIType and
	// virDeptId, using the multiPay entity serialised in entityString. Returns 0 without saving
	// when entityString is empty or parses to null, when the blank entity cannot be created, or
	// when no creditor row matches. Returns a CheckMsg list when the creditor lookup fails or the
	// save does not pass, and otherwise the saved entity id. isAutoGen leaves the register code
	// empty instead of deriving it.
	@Override
	public Object genPR(long beId, long uId, long AIId, String AIType, long virDeptId, long multipayId, String entityString, boolean isAutoGen) {
		SqlEntity multiPayEntity = null;
		List<CheckMsg> msgs = ListLib.newList();

        // Only a non-empty string is parsed; empty or null input keeps multiPayEntity null, and
        // the method returns 0 just below.
        if(!StringLib.isEmpty(entityString)){
            multiPayEntity =  JSON.parseObject(entityString,SqlEntity.class);
        }

		if (multiPayEntity == null) {
			return 0;
		}

		// from multiPay
		SqlTable mainmultipay = multiPayEntity.getMainData();
		// Detail tables are fetched by name and may be null if the JSON lacks them; multipayt,
		// multipaydbt and multipaydepo are null-checked before use, multipaycreditor only through
		// the creditor search, and remmultipay not at all.
		SqlTable remmultipay = multiPayEntity.getData("remmultipay");
		SqlTable multipayt = multiPayEntity.getData("multipayt");
		SqlTable multipaydepo = multiPayEntity.getData("multipaydepo");
		SqlTable multipaycreditor = multiPayEntity.getData("multipaycreditor");
		SqlTable multipaydbt = multiPayEntity.getData("multipaydbt");

		// payReg
		SeCreateParam param = new SeCreateParam("payReg");
		param.setMenuCode("payReg");
		// createEntity supplies a blank payReg entity with its detail tables; everything below
		// fills this in-memory entity, which reaches storage only through updateEntity in the save
		// block.
		EntityResult result = curdEJB.createEntity(param);
		SqlEntity PRentity = result.getEntity();
		if (PRentity == null) {
			return 0;
		}
		SqlTable mainpayreg = PRentity.getMainData(); // payReg
		SqlTable rempayreg = PRentity.getData("rempayreg"); // remPayReg
		SqlTable payregt = PRentity.getData("payregt"); // payRegDt
		SqlTable payregdbt = PRentity.getData("payregdbt"); // payRegDebit
		SqlTable payregdepo = PRentity.getData("payregdepo"); // payRegDeposit

		// Looked up before the creditor match but checked only after it, so a missing creditor row
		// returns 0 even when this lookup also came back null.
		SqlTable AIInfo = getAIInfo(AIType,AIId);

		// Add field for fields which should not exist on the table for using
		if (payregt != null)
			payregt.addField(new SqlTableField("bal", Double.class));

        // Rows are numbered from 1, so 0 means no creditor matched. The first row whose AIId,
        // AIType and virDeptId all equal the arguments wins, and later duplicates are ignored;
        // e.g. rows (12, ven, 3) and (12, ven, 5) with virDeptId 5 give index 2.
        int creditorRowIndex = 0 ;
        if ( multipaycreditor != null && multipaycreditor.size() > 0 ) {
            for ( int i = 1 ; i <= multipaycreditor.size() ; i ++ ) {
                if ( multipaycreditor.getLong(i,"AIId") == AIId && multipaycreditor.getString(i,"AIType").equals(AIType) && multipaycreditor.getLong(i,"virDeptId") == virDeptId ) {
                    creditorRowIndex = i;
                    break; 
                }
            }
        }

        // A missing creditor row ends the call with 0 and no message, the same result as an empty
        // entity string.
        if ( creditorRowIndex == 0 ) {
            return 0;
        }

		// getAIInfo returns null when its query finds no row, so an id with no record in the
		// creditor's table surfaces here as a creditorInfoInvalid message list and nothing is
		// saved.
		if (AIInfo == null  || AIInfo.size() < 0) {			
            CheckMsg errorMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.creditorInfoInvalid"));
            errorMsg.setInfo_desc( CawGlobal.getMess("ce01_ac.creditorInfoInvalid"));
            msgs.add(errorMsg);
            return msgs;
		}

		// primary key
		{
			mainpayreg.setValue(1, "beId", beId); // beId
			// With isAutoGen the code is set empty; otherwise it joins the multiPay code and the
			// creditor code with a dash, e.g. MP0005 and V012 give MP0005-V012.
			if (isAutoGen) {
				mainpayreg.setValue(1, "code", ""); // code
			} else {
				mainpayreg.setValue(1, "code", mainmultipay.getString(1, "code") + "-" + AIInfo.getString(1, "code")); // code
			}

			// manId and position are columns of AIInfo only for cus and ven, which getAIInfo joins
			// to a default contact; for staff and dept both fields are skipped and keep whatever
			// createEntity put there.
			if (AIInfo.isFieldExist("manId"))
				mainpayreg.setValue(1, "manId", AIInfo.getLong(1, "manId")); // manId
			if (AIInfo.isFieldExist("position")) 
                mainpayreg.setValue(1, "position", AIInfo.getString(1, "position")); // position
		}

		// existing field
		{
			// from main multiPay
			mainpayreg.setValue(1, "tDate", mainmultipay.getValue(1, "tDate")); // tDate
			mainpayreg.setValue(1, "multiPayId", multipayId); // multiPayId
			mainpayreg.setValue(1, "AIType", AIType); // AIType
			mainpayreg.setValue(1, "AIId", AIId); // AIId
			mainpayreg.setValue(1, "cnDeptId", mainmultipay.getLong(1, "cnDeptId")); // cnDeptId
			mainpayreg.setValue(1, "staffId", mainmultipay.getLong(1, "staffId")); // staffId
			// The register header is always in domestic currency at rate 1, whatever currencies
			// the detail rows carry; each detail row keeps its own curId and rate copied from its
			// source.
			mainpayreg.setValue(1, "curId", MacUtil.getDomCurId(beId)); // curId
			mainpayreg.setValue(1, "rate", 1); // rate
			mainpayreg.setValue(1, "ce01Module", "payReg"); // ce01Module

			// autofill
			mainpayreg.setValue(1, "creditAmtCurId", mainpayreg.getLong(1, "curId")); // creditAmtCurId
			mainpayreg.setValue(1, "depoAppliedAmtCurId", mainpayreg.getLong(1, "curId")); // depoAppliedAmtCurId
			mainpayreg.setValue(1, "settledAmtCurId", mainpayreg.getLong(1, "curId")); // settledAmtCurId
			mainpayreg.setValue(1, "receivedAmtCurId", mainpayreg.getLong(1, "curId")); // receivedAmtCurId
			mainpayreg.setValue(1, "creditAmtRate", mainpayreg.getDouble(1, "rate")); // creditAmtRate
			mainpayreg.setValue(1, "depoAppliedAmtRate", mainpayreg.getDouble(1, "rate")); // depoAppliedAmtRate
			mainpayreg.setValue(1, "settledAmtRate", mainpayreg.getDouble(1, "rate")); // settledAmtRate
			mainpayreg.setValue(1, "receivedAmtRate", mainpayreg.getDouble(1, "rate")); // receivedAmtRate

			// others
            // get virtual department id from multipaycreditor table.
            mainpayreg.setValue(1, "virDeptId", multipaycreditor.getValue(creditorRowIndex,"virDeptId")); // virDeptId

			// Copies AI1 through AI10 from the multiPay header; deposit rows later copy these same
			// ten values from the register header rather than from their source rows.
			for (int i = 1; i <= 10; i++) {
				mainpayreg.setValue(1, "AI" + i, mainmultipay.getLong(1, "AI" + i));
			}
		}

		// remark
		{
			// accDesc comes from the multiPay header while the other three remark fields come from
			// row 1 of remmultipay, so the multiPay JSON must contain a remmultipay table with at
			// least one row.
			rempayreg.setValue(1, "accDesc", mainmultipay.getValue(1, "accDesc")); // accDesc
			rempayreg.setValue(1, "remarks", remmultipay.getValue(1, "remarks")); // remarks
			rempayreg.setValue(1, "particular", remmultipay.getValue(1, "particular")); // particular
			rempayreg.setValue(1, "statement", remmultipay.getValue(1, "statement")); // statement
		}

		//Part 1 : G / L Information ( Multipayt )
		if (multipayt != null && multipayt.size() > 0) {
			int rec = 0 ;
			String payregtKey = "";
			// Only settlement rows whose settleAIId and AIType match the creditor are copied;
			// virDeptId is not part of this filter, so all of the creditor's settlement rows land
			// in this one register.
			for (int i = 1; i <= multipayt.size(); i++) {
                if ( multipayt.getLong(i, "settleAIId") == AIId && AIType.equals(multipayt.getString(i,"AIType")) ) {
                    rec = payregt.addRow();

                    // multiPayKey ties the register row to its multiPay row so loadPR can find and
                    // update it later. For AIType ven, settleAIId 12, settleType 1, sTranId 345,
                    // sTranType T and lot 2 the key is ven_12_1_345_T_2; loadPR builds the same
                    // six parts in the same order, so the two must change together.
                    payregtKey = multipayt.getString(i, "AIType") + "_" +
                            multipayt.getValue(i, "settleAIId") + "_" +
                            multipayt.getValue(i, "settleType") + "_" +
                            multipayt.getValue(i, "sTranId") + "_" +
                            multipayt.getValue(i, "sTranType") + "_" +
                            multipayt.getValue(i, "lot");
                    payregt.setValue(rec, "multiPayKey", payregtKey);
				
                    payregt.setValue(rec, "sTranType", multipayt.getValue(i, "sTranType")); // sTranType
                    payregt.setValue(rec, "sTranId", multipayt.getValue(i, "sTranId")); // sTranId
                    payregt.setValue(rec, "lot", multipayt.getValue(i, "lot")); // lot
                    payregt.setValue(rec, "venInvNo", multipayt.getValue(i, "venInvNo")); // venInvNo
                    // The source row's own AIId is kept as srcAIId, separate from settleAIId,
                    // which the filter above used to match the creditor.
                    payregt.setValue(rec, "srcAIId", multipayt.getValue(i, "AIId")); // srcAIId
                    payregt.setValue(rec, "accDesc", multipayt.getValue(i, "accDesc")); // accDesc
                    payregt.setValue(rec, "curId", multipayt.getValue(i, "curId")); // curId
                    payregt.setValue(rec, "rate", multipayt.getValue(i, "rate")); // rate
                    payregt.setValue(rec, "invRate", multipayt.getValue(i, "invRate")); // invRate
                    // bal is stored in the field added to payregt near the top of this method.
                    payregt.setValue(rec, "bal", multipayt.getValue(i, "bal")); // bal
                    payregt.setValue(rec, "amt", multipayt.getValue(i, "amt")); // amt
                    payregt.setValue(rec, "domAmt", multipayt.getValue(i, "domAmt")); // domAmt
                    payregt.setValue(rec, "curDomAmt", multipayt.getValue(i, "curDomAmt")); // curDomAmt
                    payregt.setValue(rec, "eDiscAmt", multipayt.getValue(i, "eDiscAmt")); // eDiscAmt
                    payregt.setValue(rec, "domEDiscAmt", multipayt.getValue(i, "domEDiscAmt")); // domEDiscAmt
                    payregt.setValue(rec, "curDomEDiscAmt", multipayt.getValue(i, "curDomEDiscAmt")); // curDomEDiscAmt
                    for (int j = 1; j <= 10; j++) {
                        payregt.setValue(rec, "AI" + j, multipayt.getValue(i, "AI" + j));
                    }
                    payregt.setValue(rec, "settle", multipayt.getValue(i, "settle")); // settle
                    payregt.setValue(rec, "settleType", multipayt.getValue(i, "settleType")); // settleType
                }
			}
		}

		//Part 2 : Payment ( multipaydbt ) 
		if (multipaydbt != null && multipaydbt.size() > 0) {
			int rec = 0 ;
			for (int i = 1; i <= multipaydbt.size(); i++) {
                // Payment rows match on AIId (not settleAIId) plus AIType and get no multiPayKey,
                // which is why loadPR rebuilds all of them instead of matching them up.
                if ( multipaydbt.getLong(i, "AIId") == AIId && AIType.equals(multipaydbt.getString(i,"AIType")) )
                {
                    rec = payregdbt.addRow();
				
                    payregdbt.setValue(rec, "accDesc", multipaydbt.getValue(i, "accDesc")); // accDesc
                    payregdbt.setValue(rec, "accId", multipaydbt.getValue(i, "accId")); // accId
                    payregdbt.setValue(rec, "c_d", multipaydbt.getValue(i, "c_d")); // c_d
                    payregdbt.setValue(rec, "curId", multipaydbt.getValue(i, "curId")); // curId
                    payregdbt.setValue(rec, "rate", multipaydbt.getValue(i, "rate")); // rate
                    payregdbt.setValue(rec, "amt", multipaydbt.getValue(i, "amt")); // amt
                    payregdbt.setValue(rec, "domAmt", multipaydbt.getValue(i, "domAmt")); // domAmt
                    payregdbt.setValue(rec, "receipt", multipaydbt.getValue(i, "receipt")); // receipt
                    payregdbt.setValue(rec, "chequeDate", multipaydbt.getValue(i, "chequeDate")); // chequeDate
                    payregdbt.setValue(rec, "chequeNo", multipaydbt.getValue(i, "chequeNo")); // chequeNo
                    payregdbt.setValue(rec, "bkopNoId", multipaydbt.getValue(i, "bkopNoId")); // bkopNoId
                    payregdbt.setValue(rec, "bkopAc", multipaydbt.getValue(i, "bkopAc")); // bkopAc
                    payregdbt.setValue(rec, "slmId", multipaydbt.getValue(i, "slmId")); // slmId
                    payregdbt.setValue(rec, "bankSlipNo", multipaydbt.getValue(i, "bankSlipNo")); // bankSlipNo
                    for (int j = 1; j <= 10; j++) {
                        payregdbt.setValue(rec, "AI" + j, multipaydbt.getValue(i, "AI" + j));
                    }
                }
			}
		}

        //Part 3 : Advance payment ( multipaydepo )
		if (multipaydepo != null && multipaydepo.size() > 0) {
			int rec = 0 ;
			String payregdepoKey ="";

			for (int i = 1; i <= multipaydepo.size(); i++) {
                // Deposit rows match on applyAIId; their key adds sorId and drops settleType, e.g.
                // ven_12_345_9_T_2 for applyAIId 12, sTranId 345, sorId 9, sTranType T and lot 2.
                if ( multipaydepo.getLong(i, "applyAIId") == AIId && AIType.equals(multipaydepo.getString(i,"AIType")) )
                {
                    rec = payregdepo.addRow();

                    payregdepoKey = multipaydepo.getValue(i, "AIType") + "_" +
                            multipaydepo.getValue(i, "applyAIId") + "_" +
                            multipaydepo.getValue(i, "sTranId") + "_" +
                            multipaydepo.getValue(i, "sorId") + "_" +
                            multipaydepo.getValue(i, "sTranType") + "_" +
                            multipaydepo.getValue(i, "lot");
                    payregdepo.setValue(rec, "multiPayKey", payregdepoKey);

                    payregdepo.setValue(rec, "sTranType", multipaydepo.getValue(i, "sTranType")); // sTranType
                    payregdepo.setValue(rec, "sTranId", multipaydepo.getValue(i, "sTranId")); // sTranId
                    // srcAIId takes the deposit row's own AIId, while the filter above used
                    // applyAIId.
                    payregdepo.setValue(rec, "srcAIId", multipaydepo.getValue(i, "AIId")); // srcAIId
                    payregdepo.setValue(rec, "sorId", multipaydepo.getValue(i, "sorId")); // sorId
                    payregdepo.setValue(rec, "lot", multipaydepo.getValue(i, "lot")); // lot
                    payregdepo.setValue(rec, "curId", multipaydepo.getValue(i, "curId")); // curId
                    payregdepo.setValue(rec, "rate", multipaydepo.getValue(i, "rate")); // rate
                    payregdepo.setValue(rec, "depositRate", multipaydepo.getValue(i, "depositRate")); // depositRate
                    payregdepo.setValue(rec, "depoAmt", multipaydepo.getValue(i, "depoAmt")); // depoAmt
                    payregdepo.setValue(rec, "domDepoAmt", multipaydepo.getValue(i, "domDepoAmt")); // domDepoAmt
                    payregdepo.setValue(rec, "curDomDepoAmt", multipaydepo.getValue(i, "curDomDepoAmt")); // curDomDepoAmt
                    // AI1 to AI10 come from the register header, which already holds the multiPay
                    // header values, so every deposit row gets the same ten values.
                    for (int j = 1; j <= 10; j++) {
                        payregdepo.setValue(rec, "AI" + j, mainpayreg.getValue(1, "AI" + j));
                    }
                    payregdepo.setValue(rec, "apply", multipaydepo.getValue(i, "apply")); // apply
                }
			}
		}


		// save
		{
			// The register is saved through updateEntity with insertMir enabled, using the entity
			// filled above.
			SeSaveParam saveParam = new SeSaveParam("payReg");
			saveParam.setMenuCode("payReg");
			saveParam.setSqlEntity(PRentity);
            saveParam.setInsertMir(true);
            // The JSON is fetched, changed and then set back with setJsonParam, so the flag
            // reaches updateEntity whether or not getJsonParam hands out the parameter's own
            // object.
            JSONObject saveParamJSON = saveParam.getJsonParam();
            saveParamJSON.put("isFromMultiPay" , true) ; // mark the save as coming from multi payment
            saveParam.setJsonParam( saveParamJSON ); 

			// A positive id on the header is recorded on param, the create parameter; updateEntity
			// receives only saveParam, which carries the entity itself.
			long thisEntityId = PRentity.getMainData().getLong(1, "id");
			if (thisEntityId > 0) {
				param.setEntityId(thisEntityId);
			}
			// A passing result yields the entity id and a failing one yields its messages; only a
			// null result falls through to the cannotGeneratePR message below.
			CheckResult result2 = curdEJB.updateEntity(saveParam);
			if (result2 != null) {
				if (result2.isPass()) {
					return result2.getEntityId();
				} else {
					return result2.getMsgs();
				}
			}
        }
			
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotGeneratePR"));
        msg.setInfo_desc( CawGlobal.getMess("ce01_ac.cannotGeneratePR"));
        msgs.add(msg);
        return msgs;
	}
    

	// Rewrites the existing register payId from the current multiPay entity for the same creditor
	// and saves it. Header and remark fields are reassigned as in genPR, but the code is left as
	// stored. Settlement and deposit rows are matched by multiPayKey: updated in place, added when
	// new and deleted when gone. Payment rows are rebuilt from scratch, keeping printed-cheque
	// details. Returns the same kinds of result as genPR, with failUpdatePaymentRegister as the
	// fallback message.
	@Override
	public Object loadPR(long beId, long uId, long AIId, String AIType, long virDeptId, long multipayId,long payId, String entityString){

        SqlEntity multiPayEntity = null;
        // The register is read through this entity EAO rather than curdEJB; the save at the end
        // still goes through curdEJB.
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
		List<CheckMsg> msgs = ListLib.newList();

        if(!StringLib.isEmpty(entityString)){
            multiPayEntity =  JSON.parseObject(entityString,SqlEntity.class);
        }

		if (multiPayEntity == null) {
			return 0;
		}

		// from multiPay
		SqlTable mainmultipay = multiPayEntity.getMainData();
		SqlTable remmultipay = multiPayEntity.getData("remmultipay");
		SqlTable multipayt = multiPayEntity.getData("multipayt");
		SqlTable multipaydepo = multiPayEntity.getData("multipaydepo");
		SqlTable multipaycreditor = multiPayEntity.getData("multipaycreditor");
		SqlTable multipaydbt = multiPayEntity.getData("multipaydbt");

		// payReg
		SeReadParam param = new SeReadParam("payReg");
        param.setEntityId( payId );
		// A null result from loadEntity returns 0 without touching anything, like an empty
		// entityString.
		SqlEntity PRentity  = curdEao.loadEntity( param );
		if (PRentity == null) {
			return 0;
		}
		SqlTable mainpayreg = PRentity.getMainData(); // payReg
		SqlTable rempayreg = PRentity.getData("rempayreg"); // remPayReg
		SqlTable payregt = PRentity.getData("payregt"); // payRegDt
		SqlTable payregdbt = PRentity.getData("payregdbt"); // payRegDebit
		SqlTable payregdepo = PRentity.getData("payregdepo"); // payRegDeposit


		// Add field for fields which should not exist on the table for using
		if (payregt != null)
			payregt.addField(new SqlTableField("bal", Double.class));
        // drAmt and crAmt are added so each rebuilt payment row can carry its domestic amount on
        // one side, chosen by c_d in Part 2.
        if ( payregdbt != null ) {
            payregdbt.addField(new SqlTableField("drAmt", Double.class));
            payregdbt.addField(new SqlTableField("crAmt", Double.class));
        }
		
        // clear record of payregdbt; the cheques printed (acPrintCheque) are kept for Part 2
        SqlTable printedPayregdbt = payregdbt == null ? null : payregdbt.genCopy();
        // The copy above must be taken before this clear, since it is the only place the old rows'
        // printed, payee and chequeDate values survive for the cheque match in Part 2.
        if (payregdbt != null)
			payregdbt.clear();

        SqlTable AIInfo = getAIInfo(AIType,AIId);

        int creditorRowIndex = 0 ;
        if ( multipaycreditor != null && multipaycreditor.size() > 0 ) {
            for ( int i = 1 ; i <= multipaycreditor.size() ; i ++ ) {
                // Same three-field match as in genPR. As in genPR, no match returns 0 below.
                if ( multipaycreditor.getLong(i,"AIId") == AIId && multipaycreditor.getString(i,"AIType").equals(AIType) && multipaycreditor.getLong(i,"virDeptId") == virDeptId ) {
                    creditorRowIndex = i;
                    break; 
                }
            }
        }

        if ( creditorRowIndex == 0 ) {
            return 0;
        }

		// As in genPR, a failed creditor lookup returns a creditorInfoInvalid list; the loaded
		// register is then left unsaved.
		if (AIInfo == null  || AIInfo.size() < 0) {			
            CheckMsg errorMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.creditorInfoInvalid"));
            errorMsg.setInfo_desc( CawGlobal.getMess("ce01_ac.creditorInfoInvalid"));
            msgs.add(errorMsg);
            return msgs;
		}
    
        // primary key 
        {
            // Unlike genPR, code is not written here, so a reloaded register keeps the code it was
            // first saved with.
            mainpayreg.setValue(1, "beId", beId); // beId
            if ( AIInfo.isFieldExist("manId"))
                mainpayreg.setValue(1, "manId", AIInfo.getLong(1, "manId")); // manId
            if ( AIInfo.isFieldExist("position"))
                mainpayreg.setValue(1, "position", AIInfo.getString(1, "position")); // position
        }
		
        // existing field
        {	
            // from main multiPay
            mainpayreg.setValue(1, "tDate", mainmultipay.getValue(1, "tDate")); // tDate
            mainpayreg.setValue(1, "multiPayId", multipayId); // multipayId
            mainpayreg.setValue(1, "AIType", AIType); // AIType
            mainpayreg.setValue(1, "AIId", AIId); // AIId
            mainpayreg.setValue(1, "cnDeptId", mainmultipay.getLong(1, "cnDeptId")); // cnDeptId
            mainpayreg.setValue(1, "staffId", mainmultipay.getLong(1, "staffId")); // staffId
            // Currency and rate are reset to domestic and 1 on every reload, overwriting what the
            // stored register held.
            mainpayreg.setValue(1, "curId", MacUtil.getDomCurId(beId)); // curId
            mainpayreg.setValue(1, "rate", 1); // rate
            mainpayreg.setValue(1, "ce01Module", "payReg"); // ce01Module

            // autofill	
            mainpayreg.setValue(1, "creditAmtCurId", mainpayreg.getLong(1, "curId")); // creditAmtCurId
            mainpayreg.setValue(1, "depoAppliedAmtCurId", mainpayreg.getLong(1, "curId")); // depoAppliedAmtCurId
            mainpayreg.setValue(1, "settledAmtCurId", mainpayreg.getLong(1, "curId")); // settledAmtCurId
            mainpayreg.setValue(1, "receivedAmtCurId", mainpayreg.getLong(1, "curId")); // receivedAmtCurId
            mainpayreg.setValue(1, "creditAmtRate", mainpayreg.getDouble(1, "rate")); // creditAmtRate
            mainpayreg.setValue(1, "depoAppliedAmtRate", mainpayreg.getDouble(1, "rate")); // depoAppliedAmtRate
            mainpayreg.setValue(1, "settledAmtRate", mainpayreg.getDouble(1, "rate")); // settledAmtRate
            mainpayreg.setValue(1, "receivedAmtRate", mainpayreg.getDouble(1, "rate")); // receivedAmtRate

            // others	
            mainpayreg.setValue(1, "virDeptId", multipaycreditor.getValue(creditorRowIndex,"virDeptId")); // virDeptId

            for (int i = 1; i <= 10; i++) {
                mainpayreg.setValue(1, "AI" + i, mainmultipay.getLong(1, "AI" + i));
            }
        }

		// remark
		{
			rempayreg.setValue(1, "accDesc", mainmultipay.getValue(1, "accDesc")); // accDesc
			rempayreg.setValue(1, "remarks", remmultipay.getValue(1, "remarks")); // remarks
			rempayreg.setValue(1, "particular", remmultipay.getValue(1, "particular")); // particular
			rempayreg.setValue(1, "statement", remmultipay.getValue(1, "statement")); // statement
		}
    
        // key is shared by the settlement and deposit passes below; each pass rebuilds it before
        // every comparison.
        String key = "";
        //payregt clean
		if (payregt != null && payregt.size() > 0) {
            boolean found = false ;
            String payregtKey = "" ;
			// Walks backwards so deleteRow(i) only shifts rows already checked. A stored row
			// survives only if some multiPay row for this creditor still builds the same key; e.g.
			// stored keys A, B, C against multiPay keys A, C delete row 2 only.
			for (int i = payregt.size(); i >= 1; i--) {
                found = false ;

                payregtKey = payregt.getString(i,"multiPayKey");
                 
                // The key rebuilt here must follow the same six-part order as genPR and Part 1
                // below, or no stored row would match and every one would be deleted.
                for(int j = 1 ; j <= multipayt.size() ; j++ ) {
                    if ( multipayt.getLong(j, "settleAIId") == AIId && AIType.equals(multipayt.getString(j,"AIType")) ) {
                        key = multipayt.getValue(j, "AIType") + "_" +
                            multipayt.getValue(j, "settleAIId") + "_" +
                            multipayt.getValue(j, "settleType") + "_" +
                            multipayt.getValue(j, "sTranId") + "_" +
                            multipayt.getValue(j, "sTranType") + "_" +
                            multipayt.getValue(j, "lot");
                        if ( key.equals(payregtKey ) ) {
                            found = true;
                            break;
                        }
                    }
                }
                if ( !found ) {
                    payregt.deleteRow(i);
                }
			}			
		}
        
        //Part 1 : G / L Information ( Multipayt )
		if (multipayt != null && multipayt.size() > 0) {
			int rec = 0 ;
            boolean found = false;
            int foundRow = 0 ;

			// Upserts settlement rows: a stored row with the same key is overwritten in place and
			// any other matching multiPay row gets a new row, so surviving rows stay the same rows
			// rather than being re-added.
			for (int i = 1; i <= multipayt.size(); i++) {
                if ( multipayt.getLong(i, "settleAIId") == AIId && AIType.equals(multipayt.getString(i,"AIType")) ) 
                {
				
                    key = multipayt.getValue(i, "AIType") + "_" +
                            multipayt.getValue(i, "settleAIId") + "_" +
                            multipayt.getValue(i, "settleType") + "_" +
                            multipayt.getValue(i, "sTranId") + "_" +
                            multipayt.getValue(i, "sTranType") + "_" +
                            multipayt.getValue(i, "lot");

                    found = false;
                    foundRow = 0 ; 

                    // The first stored row with an equal key wins; each source row rescans the
                    // whole table, so the work grows with the product of the two table sizes.
                    for ( int j = 1 ; j <= payregt.size() ; j ++ ) {
                        if ( payregt.getString(j, "multiPayKey").equals(key) ) {
                            found = true;
                            foundRow = j; 
                            break;
                        }
                    }

                    // found and foundRow are always set together, so a stored match is reused and
                    // 0 leads to a new row.
                    if ( found && foundRow != 0 ) {
                        rec = foundRow; 
                    } else {
                        rec = payregt.addRow();
                    }

                    payregt.setValue(rec, "multiPayKey", key);
                
                    payregt.setValue(rec, "sTranType", multipayt.getValue(i, "sTranType")); // sTranType
                    payregt.setValue(rec, "sTranId", multipayt.getValue(i, "sTranId")); // sTranId
                    payregt.setValue(rec, "lot", multipayt.getValue(i, "lot")); // lot
                    payregt.setValue(rec, "venInvNo", multipayt.getValue(i, "venInvNo")); // venInvNo
                    payregt.setValue(rec, "srcAIId", multipayt.getValue(i, "AIId")); // srcAIId
                    payregt.setValue(rec, "accDesc", multipayt.getValue(i, "accDesc")); // accDesc
                    payregt.setValue(rec, "curId", multipayt.getValue(i, "curId")); // curId
                    payregt.setValue(rec, "rate", multipayt.getValue(i, "rate")); // rate
                    payregt.setValue(rec, "invRate", multipayt.getValue(i, "invRate")); // invRate
                    payregt.setValue(rec, "bal", multipayt.getValue(i, "bal")); // bal
                    payregt.setValue(rec, "amt", multipayt.getValue(i, "amt")); // amt
                    payregt.setValue(rec, "domAmt", multipayt.getValue(i, "domAmt")); // domAmt
                    payregt.setValue(rec, "curDomAmt", multipayt.getValue(i, "curDomAmt")); // curDomAmt
                    payregt.setValue(rec, "eDiscAmt", multipayt.getValue(i, "eDiscAmt")); // eDiscAmt
                    payregt.setValue(rec, "domEDiscAmt", multipayt.getValue(i, "domEDiscAmt")); // domEDiscAmt
                    payregt.setValue(rec, "curDomEDiscAmt", multipayt.getValue(i, "curDomEDiscAmt")); // curDomEDiscAmt
                    for (int j = 1; j <= 10; j++) {
                        payregt.setValue(rec, "AI" + j, multipayt.getValue(i, "AI" + j));
                    }
                    payregt.setValue(rec, "settle", multipayt.getValue(i, "settle")); // settle
                    payregt.setValue(rec, "settleType", multipayt.getValue(i, "settleType")); // settleType
                }
			}
		}

        // rec is declared at method scope because Part 3 reuses it after Part 2.
        int rec = 0 ;

        //Part 2 : Payment ( multipaydbt ) 
		if (multipaydbt != null && multipaydbt.size() > 0) {
            // With payment rows to write but no payregdbt table, the method returns 0 without
            // saving, so the settlement changes made above are not stored.
            if ( payregdbt == null ) 
                return 0;

			for (int i = 1; i <= multipaydbt.size(); i++) {
				if ( multipaydbt.getLong(i, "AIId") == AIId && AIType.equals(multipaydbt.getString(i,"AIType")) )
                {	
                    // Every matching payment row is appended; payregdbt was cleared earlier, so
                    // old rows contribute only through printedPayregdbt.
                    rec = payregdbt.addRow();
				
                    payregdbt.setValue(rec, "accDesc", multipaydbt.getValue(i, "accDesc")); // accDesc
                    payregdbt.setValue(rec, "accId", multipaydbt.getValue(i, "accId")); // accId
                    payregdbt.setValue(rec, "c_d", multipaydbt.getValue(i, "c_d")); // c_d
                    payregdbt.setValue(rec, "curId", multipaydbt.getValue(i, "curId")); // curId
                    payregdbt.setValue(rec, "rate", multipaydbt.getValue(i, "rate")); // rate
                    payregdbt.setValue(rec, "amt", multipaydbt.getValue(i, "amt")); // amt
                    payregdbt.setValue(rec, "domAmt", multipaydbt.getValue(i, "domAmt")); // domAmt
                    payregdbt.setValue(rec, "receipt", multipaydbt.getValue(i, "receipt")); // receipt
                    payregdbt.setValue(rec, "chequeDate", multipaydbt.getValue(i, "chequeDate")); // chequeDate
                    payregdbt.setValue(rec, "chequeNo", multipaydbt.getValue(i, "chequeNo")); // chequeNo
                    payregdbt.setValue(rec, "bkopNoId", multipaydbt.getValue(i, "bkopNoId")); // bkopNoId
                    payregdbt.setValue(rec, "bkopAc", multipaydbt.getValue(i, "bkopAc")); // bkopAc
                    payregdbt.setValue(rec, "slmId", multipaydbt.getValue(i, "slmId")); // slmId
                    payregdbt.setValue(rec, "bankSlipNo", multipaydbt.getValue(i, "bankSlipNo")); // bankSlipNo
                    // the same account and cheque number is the cheque printed before: it stays printed, with its payee and date
                    for (int k = 1; k <= printedPayregdbt.size(); k++) {
                        // All four conditions must hold: old row printed, new chequeNo non-empty,
                        // equal chequeNo and equal accId. The old chequeDate then overwrites the
                        // one just copied from multiPay, e.g. cheque 1001 on account 55 keeps its
                        // printed date. The loop does not break, so with several matches the last
                        // one's payee and date stay.
                        if (printedPayregdbt.getBoolean(k, "printed") && !StringLib.isEmpty(payregdbt.getString(rec, "chequeNo"))
                                && printedPayregdbt.getString(k, "chequeNo").equals(payregdbt.getString(rec, "chequeNo"))
                                && printedPayregdbt.getLong(k, "accId") == payregdbt.getLong(rec, "accId")) {
                            payregdbt.setValue(rec, "printed", true);
                            payregdbt.setValue(rec, "payee", printedPayregdbt.getValue(k, "payee"));
                            payregdbt.setValue(rec, "chequeDate", printedPayregdbt.getValue(k, "chequeDate"));
                        }
                    }
                    for (int j = 1; j <= 10; j++) {
                        payregdbt.setValue(rec, "AI" + j, multipaydbt.getValue(i, "AI" + j));
                    }

                    // put domAmt into crAmt or drAmt according to c_d
                    if ( payregdbt.getInteger(rec,"c_d") == 1 ) {
                        payregdbt.setValue(rec, "crAmt", multipaydbt.getValue(i,"domAmt"));
                    } else {
                        payregdbt.setValue(rec, "drAmt", multipaydbt.getValue(i,"domAmt"));
                    }
                }
			}
		}

        key = "";
        // payregdepo clean
		if (payregdepo != null && payregdepo.size() > 0) {
            boolean found = false ;
            String payregdepoKey = "" ;
			// Same backward delete as the settlement pass, but the key is built from the deposit
			// fields, in the same order as genPR's deposit key.
			for (int i = payregdepo.size(); i >= 1; i--) {
                found = false ;

                payregdepoKey = payregdepo.getString(i,"multiPayKey");
                 
                for(int j = 1 ; j <= multipaydepo.size() ; j++ ) {
                    if ( multipaydepo.getLong(j, "applyAIId") == AIId && AIType.equals(multipaydepo.getString(j,"AIType")) ) {
                        key = multipaydepo.getValue(j, "AIType") + "_" +
                            multipaydepo.getValue(j, "applyAIId") + "_" +
                            multipaydepo.getValue(j, "sTranId") + "_" +
                            multipaydepo.getValue(j, "sorId") + "_" +
                            multipaydepo.getValue(j, "sTranType") + "_" +
                            multipaydepo.getValue(j,"lot");

                        if ( key.equals(payregdepoKey ) ) {
                            found = true;
                            break;
                        }
                    }
                }
                if ( !found ) {
                    payregdepo.deleteRow(i);
                }
			}			
		}

        //Part 3 : Advance payment ( multipaydepo )
		if (multipaydepo != null && multipaydepo.size() > 0) {
			rec = 0 ;
			boolean found = false;
            int foundRow = 0 ;
			// Deposit rows are upserted by key as in Part 1, and AI1 to AI10 again come from the
			// register header rather than from the deposit row.
			for (int i = 1; i <= multipaydepo.size(); i++) {
                if ( multipaydepo.getLong(i, "applyAIId") == AIId && AIType.equals(multipaydepo.getString(i,"AIType")) )
                {
                    key = multipaydepo.getValue(i, "AIType") + "_" +
                        multipaydepo.getValue(i, "applyAIId") + "_" +
                        multipaydepo.getValue(i, "sTranId") + "_" +
                        multipaydepo.getValue(i, "sorId") + "_" +
                        multipaydepo.getValue(i, "sTranType") + "_" +
                        multipaydepo.getValue(i, "lot");

                    found = false;
                    foundRow = 0 ; 

                    for ( int j = 1 ; j <= payregdepo.size() ; j ++ ) {
                        if ( payregdepo.getString(j, "multiPayKey").equals(key) ) {
                            found = true;
                            foundRow = j ; 
                            break;
                        }
                    }

                    if ( found && foundRow != 0 ) {
                        rec = foundRow; 
                    } else {
                        rec = payregdepo.addRow();
                    }

                    payregdepo.setValue(rec, "multiPayKey", key);

                    payregdepo.setValue(rec, "sTranType", multipaydepo.getValue(i, "sTranType")); // sTranType
                    payregdepo.setValue(rec, "sTranId", multipaydepo.getValue(i, "sTranId")); // sTranId
                    payregdepo.setValue(rec, "srcAIId", multipaydepo.getValue(i, "AIId")); // srcAIId
                    payregdepo.setValue(rec, "sorId", multipaydepo.getValue(i, "sorId")); // sorId
                    payregdepo.setValue(rec, "lot", multipaydepo.getValue(i, "lot")); // lot
                    payregdepo.setValue(rec, "curId", multipaydepo.getValue(i, "curId")); // curId
                    payregdepo.setValue(rec, "rate", multipaydepo.getValue(i, "rate")); // rate
                    payregdepo.setValue(rec, "depositRate", multipaydepo.getValue(i, "depositRate")); // depositRate
                    payregdepo.setValue(rec, "depoAmt", multipaydepo.getValue(i, "depoAmt")); // depoAmt
                    payregdepo.setValue(rec, "domDepoAmt", multipaydepo.getValue(i, "domDepoAmt")); // domDepoAmt
                    payregdepo.setValue(rec, "curDomDepoAmt", multipaydepo.getValue(i, "curDomDepoAmt")); // curDomDepoAmt
                    for (int j = 1; j <= 10; j++) {
                        payregdepo.setValue(rec, "AI" + j, mainpayreg.getValue(1, "AI" + j));
                    }
                    payregdepo.setValue(rec, "apply", multipaydepo.getValue(i, "apply")); // apply
                }
			}
		}

		// save
		{
			// Saved with the same parameters and isFromMultiPay flag as genPR, so both paths reach
			// updateEntity the same way.
			SeSaveParam saveParam = new SeSaveParam("payReg");
			saveParam.setMenuCode("payReg");
			saveParam.setSqlEntity(PRentity);
            saveParam.setInsertMir(true);
            JSONObject saveParamJSON = saveParam.getJsonParam();
            saveParamJSON.put("isFromMultiPay" , true) ; // mark the save as coming from multi payment
            saveParam.setJsonParam( saveParamJSON ); 
            
			// param here is the read parameter, already set to payId; updateEntity receives only
			// saveParam.
			long thisEntityId = PRentity.getMainData().getLong(1, "id");
			if (thisEntityId > 0) {
				param.setEntityId(thisEntityId);
			}
			CheckResult result2 = curdEJB.updateEntity(saveParam);
			if (result2 != null) {
				if (result2.isPass()) {
					return result2.getEntityId();
				} else {
					return result2.getMsgs();
				}
			}
		}
		
        // Reached only when updateEntity returns null; a failing result has already returned its
        // own messages.
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE,  CawGlobal.getMess("ce01_ac.failUpdatePaymentRegister"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.failUpdatePaymentRegister"));
        msgs.add(msg) ;

        return msgs;

	}

     /**
     *  Get creditor info for each creditor.
     *
     *
     * @param AIType
     *            type of the AI (cus, ven, staff, dept)
     * @param AIId
     *            id of the AI
     * @return myAIData, or null when nothing is found
     */
    private SqlTable getAIInfo(String AIType, long AIId) {
        // Maps AIType to the table to read and, for cus and ven, a contact table joined for its
        // default contact; staff and dept get no join, and any other AIType leaves both names
        // empty.
        String mainTable= "" ;
        String contactTable= "" ;
        switch(AIType) {
            case "cus":
                mainTable = "cus" ;
                contactTable = "cust" ;
                break ;
            case "ven":
                mainTable = "ven" ;
                contactTable = "vent" ;
                break ;
            case "staff":
                mainTable = "staff" ;
                break ;
            case "dept":
                mainTable = "dept" ;
                break ;
            default:
                break ;
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append(" select a.code ");

        // manId and position are selected only when a contact table is joined; ifnull turns a
        // creditor with no default contact into manId 0 and an empty position, so both columns
        // exist for cus and ven either way.
        if (!contactTable.equals("")) {
            sb.append(" , ifnull(b.id, 0 ) as manId, ifnull(b.position, '') as position ");
        }

        sb.append("from " ).append(mainTable).append(" as a") ;

        
        if (!contactTable.equals("")) {
            // Joins only contact rows with default = 1, and the left outer join keeps the creditor
            // row when there is none. For ven and AIId 12 the query reads: select a.code ,
            // ifnull(b.id, 0 ) as manId, ifnull(b.position, '') as position from ven as a left
            // outer join vent b on a.id = b.hId and b.default = 1 where a.id = 12 ;
            sb.append(" left outer join ").append(contactTable).append(" b on a.id = b.hId and b.default = 1 ");
        }

        sb.append(" where a.id = " + AIId + " ; " );

        SqlTable myAIData = CawDs.getSqlResult(sb.toString());

        // An empty result becomes null for the callers; if several default contacts exist, several
        // rows come back and callers read only row 1.
        if ( myAIData != null && myAIData.size() > 0 ) {
            return myAIData ;
        }

        return null ;
  
    }

    // Deletes register payId through curdEJB with isFromMultiPay set in the delete parameter's
    // JSON. Returns true when the delete passes, its messages when it fails, and a FAILED_DELETE
    // message list when deleteEntity returns null; beId, uId and AIId do not enter the call.
    @Override
    public Object deletePR(long beId, long uId, long AIId, long payId) {
        List<CheckMsg> msgs = new ArrayList<CheckMsg>();
        SeDeleteParam deleteParam = new SeDeleteParam("payReg");
        deleteParam.setMenuCode( "payReg" ) ;
        deleteParam.setEntityId( payId );

        // As in the save paths, the JSON is fetched, flagged and set back before the call, so the
        // flag travels with deleteParam.
        JSONObject deleteParamJSON = deleteParam.getJsonParam();
        deleteParamJSON.put("isFromMultiPay" , true) ; // mark the delete as coming from multi payment
        deleteParam.setJsonParam( deleteParamJSON ); 

        CheckResult result = curdEJB.deleteEntity(deleteParam);
        
        if ( result != null ) {
            if ( result.isPass()) {
                return true;
            } else {
                return result.getMsgs();
            }
        }
        
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE,  CawGlobal.getMess("ce01_ac.failUpdatePaymentRegister"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.failUpdatePaymentRegister"));
        msgs.add(msg) ;

        return msgs; 
    }
}
