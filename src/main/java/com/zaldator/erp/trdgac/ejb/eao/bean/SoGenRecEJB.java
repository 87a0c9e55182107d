/*
 * Creates, rebuilds and deletes "recReg" receipt register entities for a sales order that is
 * passed in as JSON text. genRR gets a blank register from the CRUD action bean. loadRR reads an
 * existing register by id and empties its "recregdbt" rows. Both then fill the header from the
 * order and from the customer row that getAIInfo returns. They add debit rows from the order's
 * "sopaym" lines, write one "recregt" settlement row holding the signed totals, and save with the
 * "isFromSo" flag in the JSON parameters. deleteRR removes a register by id with the same flag.
 * The public methods return an Object: an entity id or true on success, a list of CheckMsg on
 * failure, or 0 when the order text or the register entity is missing.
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
import com.zaldator.erp.trdgac.share.interfaces.local.SoGenRecLocal;
import com.zaldator.erp.trdgac.share.interfaces.restful.SoGenRecRestful;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_trdgac/SoGenRecEJB")
@Local({SoGenRecLocal.class, SoGenRecRestful.class})
public class SoGenRecEJB implements SoGenRecLocal, SoGenRecRestful {

  // CRUD action bean that creates, updates and deletes the register here; loadRR reads through the
  // SqlEntityEAO from MacCheckerUtil instead.
  @EJB
  CawEntityCurdAction curdEJB;

  // mainsoId is stored as fromSoId on the header and as sTranId on the settlement row; isAutoGen
  // only decides how the header code is set.
  @Override
  public Object genRR(final long beId, final long mainsoId, final String entityString, boolean isAutoGen) {

    SqlEntity soEntity = null;
    List<CheckMsg> msgs = ListLib.newList ( );
    // Null or empty text leaves soEntity null, and the method returns the integer 0, not a message
    // list, so callers must handle both result shapes.
    if (!StringLib.isEmpty ( entityString )) {
      soEntity = JSON.parseObject ( entityString, SqlEntity.class );
    }
    if (soEntity == null) {
      return 0;
    }

    final SqlTable mainso = soEntity.getMainData ( );
    final SqlTable sopaym = soEntity.getData ( "sopaym" );

    SeCreateParam param = new SeCreateParam ( "recReg" );
    param.setMenuCode ( "recReg" );

    // createEntity supplies a new register with a main table and the "recregt" and "recregdbt"
    // detail tables, which are filled below; row 1 of each main table is the header row.
    EntityResult result = curdEJB.createEntity ( param );
    final SqlEntity RRentity = result.getEntity ( );
    if (RRentity == null)
      return 0;

    final SqlTable mainrecreg = RRentity.getMainData ( );
    final SqlTable recregt = RRentity.getData ( "recregt" );
    final SqlTable recregdbt = RRentity.getData ( "recregdbt" );

    // getAIInfo returns null when no cus row has the order's cusId, and the cusInfoInvalid message
    // is then returned before anything is saved.
    SqlTable AIInfo = getAIInfo ( "cus", mainso.getLong ( 1, "cusId" ) );
    if (AIInfo == null || AIInfo.size ( ) < 0) {
      CheckMsg errorMsg = CheckMsgLib.createMsg ( CawError.FAILED_SAVE, CawGlobal.getMess ( "ce01_stockaddin.cusInfoInvalid" ) );
      errorMsg.setInfo_desc ( CawGlobal.getMess ( "ce01_stockaddin.cusInfoInvalid" ) );
      msgs.add ( errorMsg );
      return msgs;
    }

    mainrecreg.setValue ( 1, "beId", beId );
    // With isAutoGen the code is set to an empty string; otherwise it joins the order code and the
    // customer code with a dash, so order SO001 and customer C12 give SO001-C12.
    if (isAutoGen) {
      mainrecreg.setValue ( 1, "code", "" );
    } else {
      mainrecreg.setValue ( 1, "code", mainso.getString ( 1, "code" ) + "-" + AIInfo.getString ( 1, "code" ) );
    }

    // For "cus" the query joins the contact table, so these fields exist and hold the default
    // contact's id and position, or 0 and '' when there is none.
    if (AIInfo.isFieldExist ( "manId" )) {
      mainrecreg.setValue ( 1, "manId", AIInfo.getLong ( 1, "manId" ) );
    }
    if (AIInfo.isFieldExist ( "position" )) {
      mainrecreg.setValue ( 1, "position", AIInfo.getString ( 1, "position" ) );
    }
    if (mainso.isFieldExist ( "virDeptId" )) {
      mainrecreg.setValue ( 1, "virDeptId", mainso.getLong ( 1, "virDeptId" ) );
    }
    mainrecreg.setValue ( 1, "tDate", mainso.getValue ( 1, "tDate" ) );
    mainrecreg.setValue ( 1, "fromSoId", mainsoId );
    mainrecreg.setValue ( 1, "AIType", "cus" );
    mainrecreg.setValue ( 1, "AIId", mainso.getLong ( 1, "cusId" ) );
    mainrecreg.setValue ( 1, "cnDeptId", mainso.getLong ( 1, "cnDeptId" ) );
    mainrecreg.setValue ( 1, "staffId", mainso.getLong ( 1, "staffId" ) );
    // The header currency is the domestic currency of beId at rate 1, while the detail rows below
    // keep the order's own curId and rate.
    mainrecreg.setValue ( 1, "curId", MacUtil.getDomCurId ( beId ) );
    mainrecreg.setValue ( 1, "rate", 1 );
    mainrecreg.setValue ( 1, "ce01Module", "recReg" );

    // These read back the curId and rate just set, so all four amount currencies and rates follow
    // the domestic currency at rate 1; they must stay after those two assignments.
    mainrecreg.setValue ( 1, "debitAmtCurId", mainrecreg.getLong ( 1, "curId" ) );
    mainrecreg.setValue ( 1, "depoAppliedAmtCurId", mainrecreg.getLong ( 1, "curId" ) );
    mainrecreg.setValue ( 1, "settledAmtCurId", mainrecreg.getLong ( 1, "curId" ) );
    mainrecreg.setValue ( 1, "receivedAmtCurId", mainrecreg.getLong ( 1, "curId" ) );
    mainrecreg.setValue ( 1, "debitAmtRate", mainrecreg.getDouble ( 1, "rate" ) );
    mainrecreg.setValue ( 1, "depoAppliedAmtRate", mainrecreg.getDouble ( 1, "rate" ) );
    mainrecreg.setValue ( 1, "settledAmtRate", mainrecreg.getDouble ( 1, "rate" ) );
    mainrecreg.setValue ( 1, "receivedAmtRate", mainrecreg.getDouble ( 1, "rate" ) );

    int rec = 0;
    double ttlAmt = 0;
    double ttlDomAmt = 0;
    // sopaym rows are read from 1 to size, and every line becomes a debit row here, including
    // lines whose amount is 0.
    for (int i = 1; i <= sopaym.size ( ); i++) {

      double drAmt = sopaym.getDouble ( i, "amt" );
      double drDomAmt = sopaym.getDouble ( i, "domAmt" );

      rec = recregdbt.addRow ( );
      recregdbt.setValue ( rec, "accDesc", sopaym.getValue ( i, "accDesc" ) );
      recregdbt.setValue ( rec, "accId", sopaym.getValue ( i, "accId" ) );
      recregdbt.setValue ( rec, "curId", mainso.getValue ( 1, "curId" ) );
      recregdbt.setValue ( rec, "rate", mainso.getValue ( 1, "rate" ) );
      recregdbt.setValue ( rec, "slmId", sopaym.getValue ( i, "slmId" ) );
      recregdbt.setValue ( rec, "receipt", 1 );
      recregdbt.setValue ( rec, "chequeDate", mainso.getValue ( 1, "tDate" ) );
      // The debit row stores the absolute amount with its sign in c_d, and the total keeps the
      // sign. For lines of 100 and -30, the rows hold 100 (c_d -1) and 30 (c_d 1), ttlAmt is 70.
      recregdbt.setValue ( rec, "amt", MathLib.abs ( drAmt ) );
      recregdbt.setValue ( rec, "domAmt", MathLib.abs ( drDomAmt ) );
      recregdbt.setValue ( rec, "c_d", drAmt > 0 ? -1 : 1 );

      ttlAmt += drAmt;
      ttlDomAmt += drDomAmt;
    }

    // One settlement row ties the register to the order as source type "oldso", lot "A", settled
    // as a deposit, with the signed totals; domAmt and curDomAmt both get the domestic total.
    rec = recregt.addRow ( );

    recregt.setValue ( rec, "sTranType", "oldso" );
    recregt.setValue ( rec, "sTranId", mainsoId );
    recregt.setValue ( rec, "lot", "A" );
    recregt.setValue ( rec, "srcAIId", mainso.getValue ( 1, "cusId" ) );
    recregt.setValue ( rec, "curId", mainso.getValue ( 1, "curId" ) );
    recregt.setValue ( rec, "rate", mainso.getValue ( 1, "rate" ) );
    recregt.setValue ( rec, "invRate", mainso.getValue ( 1, "rate" ) );
    recregt.setValue ( rec, "amt", ttlAmt );
    recregt.setValue ( rec, "domAmt", ttlDomAmt );
    recregt.setValue ( rec, "curDomAmt", ttlDomAmt );
    recregt.setValue ( rec, "settle", 1 );
    recregt.setValue ( rec, "settleType", "deposit" );

    // setInsertMir(true) is passed to the save, and "isFromSo" is added by reading the JSON
    // parameters, adding the key and setting them back.
    SeSaveParam saveParam = new SeSaveParam ( "recReg" );
    saveParam.setMenuCode ( "recReg" );
    saveParam.setSqlEntity ( RRentity );
    saveParam.setInsertMir ( true );

    JSONObject saveParamJSON = saveParam.getJsonParam ( );
    saveParamJSON.put ( "isFromSo", true );
    saveParam.setJsonParam ( saveParamJSON );

    long thisEntityId = RRentity.getMainData ( ).getLong ( 1, "id" );
    if (thisEntityId > 0) {
      param.setEntityId ( thisEntityId );
    }

    // A passing CheckResult yields the saved entity id, a failing one yields its messages, and a
    // null result yields a single cannotGenerateRR message.
    CheckResult updateResult = curdEJB.updateEntity ( saveParam );
    if (updateResult != null) {
      if (updateResult.isPass ( )) {
        return updateResult.getEntityId ( );
      } else {
        return updateResult.getMsgs ( );
      }
    } else {
      CheckMsg errorMsg = CheckMsgLib.createMsg ( CawError.FAILED_SAVE, CawGlobal.getMess ( "ce01_ac.cannotGenerateRR" ) );
      errorMsg.setInfo_desc ( CawGlobal.getMess ( "ce01_ac.cannotGenerateRR" ) );
      msgs.add ( errorMsg );
      return msgs;
    }
  }

  // Rebuilds an existing register recId from the order in the same way as genRR, except that the
  // header code is left as saved, zero payment lines are skipped and row 1 of "recregt" is
  // overwritten instead of a new row being added.
  @Override
  public Object loadRR(final long beId, final long mainsoId, long recId, final String entityString) {

    SqlEntity soEntity = null;
    SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO ( );
    List<CheckMsg> msgs = ListLib.newList ( );
    if (!StringLib.isEmpty ( entityString )) {
      soEntity = JSON.parseObject ( entityString, SqlEntity.class );
    }
    if (soEntity == null) {
      return 0;
    }

    final SqlTable mainso = soEntity.getMainData ( );
    final SqlTable sopaym = soEntity.getData ( "sopaym" );

    SeReadParam param = new SeReadParam ( "recReg" );
    param.setEntityId ( recId );
    // The register is read through the EAO rather than curdEJB; a null result ends the method with
    // 0.
    SqlEntity RRentity = curdEao.loadEntity ( param );
    if (RRentity == null)
      return 0;

    final SqlTable mainrecreg = RRentity.getMainData ( );
    final SqlTable recregt = RRentity.getData ( "recregt" );
    final SqlTable recregdbt = RRentity.getData ( "recregdbt" );
    // The saved debit rows are dropped first so that the rows built from the current payment lines
    // replace them instead of adding to them.
    recregdbt.clear ( );

    SqlTable AIInfo = getAIInfo ( "cus", mainso.getLong ( 1, "cusId" ) );
    if (AIInfo == null || AIInfo.size ( ) < 0) {
      CheckMsg errorMsg = CheckMsgLib.createMsg ( CawError.FAILED_SAVE, CawGlobal.getMess ( "ce01_stockaddin.cusInfoInvalid" ) );
      errorMsg.setInfo_desc ( CawGlobal.getMess ( "ce01_stockaddin.cusInfoInvalid" ) );
      msgs.add ( errorMsg );
      return msgs;
    }

    // The same header fields as in genRR are rewritten from the order and the customer data, but
    // the code field is not touched.
    mainrecreg.setValue ( 1, "beId", beId );

    if (AIInfo.isFieldExist ( "manId" )) {
      mainrecreg.setValue ( 1, "manId", AIInfo.getLong ( 1, "manId" ) );
    }
    if (AIInfo.isFieldExist ( "position" )) {
      mainrecreg.setValue ( 1, "position", AIInfo.getString ( 1, "position" ) );
    }
    if (mainso.isFieldExist ( "virDeptId" )) {
      mainrecreg.setValue ( 1, "virDeptId", mainso.getLong ( 1, "virDeptId" ) );
    }
    mainrecreg.setValue ( 1, "tDate", mainso.getValue ( 1, "tDate" ) );
    mainrecreg.setValue ( 1, "fromSoId", mainsoId );
    mainrecreg.setValue ( 1, "AIType", "cus" );
    mainrecreg.setValue ( 1, "AIId", mainso.getLong ( 1, "cusId" ) );
    mainrecreg.setValue ( 1, "cnDeptId", mainso.getLong ( 1, "cnDeptId" ) );
    mainrecreg.setValue ( 1, "staffId", mainso.getLong ( 1, "staffId" ) );
    mainrecreg.setValue ( 1, "curId", MacUtil.getDomCurId ( beId ) );
    mainrecreg.setValue ( 1, "rate", 1 );
    mainrecreg.setValue ( 1, "ce01Module", "recReg" );

    mainrecreg.setValue ( 1, "debitAmtCurId", mainrecreg.getLong ( 1, "curId" ) );
    mainrecreg.setValue ( 1, "depoAppliedAmtCurId", mainrecreg.getLong ( 1, "curId" ) );
    mainrecreg.setValue ( 1, "settledAmtCurId", mainrecreg.getLong ( 1, "curId" ) );
    mainrecreg.setValue ( 1, "receivedAmtCurId", mainrecreg.getLong ( 1, "curId" ) );
    mainrecreg.setValue ( 1, "debitAmtRate", mainrecreg.getDouble ( 1, "rate" ) );
    mainrecreg.setValue ( 1, "depoAppliedAmtRate", mainrecreg.getDouble ( 1, "rate" ) );
    mainrecreg.setValue ( 1, "settledAmtRate", mainrecreg.getDouble ( 1, "rate" ) );
    mainrecreg.setValue ( 1, "receivedAmtRate", mainrecreg.getDouble ( 1, "rate" ) );

    int rec = 0;
    double ttlAmt = 0;
    double ttlDomAmt = 0;
    // With no payment lines the debit table stays empty and both totals are 0, so the settlement
    // row is saved with amounts of 0.
    if (sopaym.size ( ) > 0) {
      for (int i = 1; i <= sopaym.size ( ); i++) {

        double drAmt = sopaym.getDouble ( i, "amt" );
        double drDomAmt = sopaym.getDouble ( i, "domAmt" );
        // every nonzero payment line becomes a debit row, its sign in c_d, as in the totals
        if (drAmt != 0) {
          rec = recregdbt.addRow ( );
          recregdbt.setValue ( rec, "accDesc", sopaym.getValue ( i, "accDesc" ) );
          recregdbt.setValue ( rec, "accId", sopaym.getValue ( i, "accId" ) );
          recregdbt.setValue ( rec, "curId", mainso.getValue ( 1, "curId" ) );
          recregdbt.setValue ( rec, "rate", mainso.getValue ( 1, "rate" ) );
          recregdbt.setValue ( rec, "slmId", sopaym.getValue ( i, "slmId" ) );
          recregdbt.setValue ( rec, "receipt", 1 );
          recregdbt.setValue ( rec, "chequeDate", mainso.getValue ( 1, "tDate" ) );
          recregdbt.setValue ( rec, "amt", MathLib.abs ( drAmt ) );
          recregdbt.setValue ( rec, "domAmt", MathLib.abs ( drDomAmt ) );
          recregdbt.setValue ( rec, "c_d", drAmt > 0 ? -1 : 1 );
        }
        // The totals add every line, and a zero line adds nothing, so they match the signed sum of
        // the rows written; lines of 50, 0 and -20 give two rows and ttlAmt 30.
        ttlAmt += drAmt;
        ttlDomAmt += drDomAmt;

      }
    } else {
      recregdbt.clear ( );
      ttlAmt = 0;
      ttlDomAmt = 0;
    }

    // Writes row 1 of "recregt", so the loaded register keeps a single settlement row whose
    // amounts are replaced with the new totals.
    recregt.setValue ( 1, "sTranType", "oldso" );
    recregt.setValue ( 1, "sTranId", mainsoId );
    recregt.setValue ( 1, "lot", "A" );
    recregt.setValue ( 1, "srcAIId", mainso.getValue ( 1, "cusId" ) );
    recregt.setValue ( 1, "curId", mainso.getValue ( 1, "curId" ) );
    recregt.setValue ( 1, "rate", mainso.getValue ( 1, "rate" ) );
    recregt.setValue ( 1, "invRate", mainso.getValue ( 1, "rate" ) );
    recregt.setValue ( 1, "amt", ttlAmt );
    recregt.setValue ( 1, "domAmt", ttlDomAmt );
    recregt.setValue ( 1, "curDomAmt", ttlDomAmt );
    recregt.setValue ( 1, "settle", 1 );
    recregt.setValue ( 1, "settleType", "deposit" );

    SeSaveParam saveParam = new SeSaveParam ( "recReg" );
    saveParam.setMenuCode ( "recReg" );
    saveParam.setSqlEntity ( RRentity );
    saveParam.setInsertMir ( true );

    JSONObject saveParamJSON = saveParam.getJsonParam ( );
    saveParamJSON.put ( "isFromSo", true );
    saveParam.setJsonParam ( saveParamJSON );

    long thisEntityId = RRentity.getMainData ( ).getLong ( 1, "id" );
    if (thisEntityId > 0) {
      param.setEntityId ( thisEntityId );
    }

    // The result is mapped as in genRR, but a null result gives the failUpdateReceiptRegister
    // message.
    CheckResult updateResult = curdEJB.updateEntity ( saveParam );
    if (updateResult != null) {
      if (updateResult.isPass ( )) {
        return updateResult.getEntityId ( );
      } else {
        return updateResult.getMsgs ( );
      }
    } else {
      CheckMsg errorMsg = CheckMsgLib.createMsg ( CawError.FAILED_SAVE, CawGlobal.getMess ( "ce01_ac.failUpdateReceiptRegister" ) );
      errorMsg.setInfo_desc ( CawGlobal.getMess ( "ce01_ac.failUpdateReceiptRegister" ) );
      msgs.add ( errorMsg );
      return msgs;
    }
  }

  // Reads the code and, where a contact table exists, the default contact of the given party.
  private SqlTable getAIInfo(String AIType, long AIId) {

    String mainTable = "";
    String contactTable = "";

    // "cus" and "ven" are paired with a contact table; "staff" and "dept" are not, so their query
    // returns only the code column.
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

    StringBuffer sb = new StringBuffer ( );
    sb.append ( " select a.code " );
    // The ifnull defaults turn a missing default contact into manId 0 and position '' instead of
    // nulls.
    if (!contactTable.equals ( "" )) {
      sb.append ( " , ifnull(b.id, 0 ) as manId, ifnull(b.position, '') as position " );
    }
    sb.append ( "from " ).append ( mainTable ).append ( " as a" );
    if (!contactTable.equals ( "" )) {
      // The left outer join keeps the party row when it has no contact, and b.default = 1 limits
      // the join to the default contact.
      sb.append ( " left outer join " ).append ( contactTable ).append ( " b on a.id = b.hId and b.default = 1 " );
    }
    sb.append ( " where a.id = " + AIId + " ; " );

    SqlTable myAIData = CawDs.getSqlResult ( sb.toString ( ) );
    // A query that returns no rows is reported as null, just like a null result, so callers treat
    // a missing party and an empty result the same way.
    if (myAIData != null && myAIData.size ( ) > 0) {
      return myAIData;
    } else {
      return null;
    }

  }

  // Returns Boolean true when the delete passes, its messages when it fails, and a cannotDeleteRR
  // message when no result comes back.
  @Override
  public Object deleteRR(final long beId, final long recId) {

    SeDeleteParam deleteParam = new SeDeleteParam ( "recReg" );
    deleteParam.setMenuCode ( "recReg" );

    deleteParam.setEntityId ( recId );
    JSONObject deleteParamJSON = deleteParam.getJsonParam ( );
    // The same "isFromSo" flag as on save is sent with the delete.
    deleteParamJSON.put ( "isFromSo", true );
    deleteParam.setJsonParam ( deleteParamJSON );
    CheckResult result = curdEJB.deleteEntity ( deleteParam );
    if (result != null) {
      if (result.isPass ( )) {
        return true;
      } else {
        return result.getMsgs ( );
      }
    } else {
      List<CheckMsg> msgs = new ArrayList<> ( );
      CheckMsg errorMsg = CheckMsgLib.createMsg ( CawError.FAILED_SAVE, CawGlobal.getMess ( "ce01_ac.cannotDeleteRR" ) );
      errorMsg.setInfo_desc ( CawGlobal.getMess ( "ce01_ac.cannotDeleteRR" ) );
      msgs.add ( errorMsg );
      return msgs;
    }
  }
}
