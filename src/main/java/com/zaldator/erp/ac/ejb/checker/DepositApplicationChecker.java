/*
 * Runs the save-time checks for documents that apply AR/AP deposits and for the documents that are
 * deposit sources. Each @EntityCheck method runs before save, in the order set by its checkOrder,
 * and returns FAILED_SAVE messages, or nothing when the rule passes or does not apply. The deposit
 * footer table name comes from the module's arDepoFooter or apDepoFooter parameter, or is the
 * fixed arapallot table for arapAllo. The checks cover duplicate footer rows, edits to deposit
 * lines that are already applied, transaction dates earlier than their deposits, application over
 * the outstanding balance, and sources whose amount falls below what is already used. chkOSBalance
 * also writes looked-up values back into the footer rows being saved.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields, so each check depends only on its SeSaveParam and on database reads.
 */
public class DepositApplicationChecker {
  /**
   * Rejects a deposit footer where two rows share the same sTranType, sTranId, sorId and lot. The
   * table is resolved in this order: arDepoFooter parameter, then apDepoFooter, then arapallot
   * when the module is arapAllo. Every row is compared with every other row, so the cost is
   * quadratic in the row count. Example: if rows 1 and 3 match, pass i=1 adds three locators on
   * row 1 and pass i=3 adds three on row 3, giving one message with six locators.
   */
  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 40)
  public List<CheckMsg> duplicateDepositFooterChecking(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    List<CheckMsg> msgs = ListLib.newList();
    // The message is built before any row is checked. It is returned only if at least one locator
    // was attached.
    CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "ce01_ac.duplicatedSTran");
    validError.setInfo_desc(CawGlobal.getMess("ce01_ac.duplicatedSTran"));

    String moduleName = param.getModule();
    Module module = CawGlobal.getModule(moduleName);
    String depoTableName = "";
    // Modules that are unknown, have no deposit footer parameter and are not arapAllo skip the
    // check with an empty list.
    if (module == null ||
        !(module.getParam().containsKey("arDepoFooter")
            || module.getParam().containsKey("apDepoFooter")
            || moduleName.equals("arapAllo"))
    )
      return msgs;
    else if (module.getParam().containsKey("arDepoFooter")) {
      depoTableName = module.getParam().get("arDepoFooter");
    } else if (module.getParam().containsKey("apDepoFooter")) {
      depoTableName = module.getParam().get("apDepoFooter");
    } else if ("arapAllo".equals(moduleName)) {
      depoTableName = "arapallot";
    }

    if ("".equals(depoTableName))
      return msgs;

    SqlTable depoTable = entity.getData(depoTableName);

    boolean isDuplicated = false;
    String sTranType = "";
    long sTranId = 0L;
    long sorId = 0L;
    String lot = "";
    // SqlTable rows are addressed from 1 to size(), inclusive, here and in every loop below.
    for (int i = 1; i <= depoTable.size(); i++) {
      sTranType = depoTable.getString(i, "sTranType");
      sTranId = depoTable.getLong(i, "sTranId");
      sorId = depoTable.getLong(i, "sorId");
      lot = depoTable.getString(i, "lot");
      for (int j = 1; j <= depoTable.size(); j++) {
        // Skipping i == j stops a row from matching itself. Without this, every non-empty footer
        // would be reported as a duplicate.
        if (i != j) {
          if (sTranType.equals(depoTable.getString(j, "sTranType"))
              && depoTable.getLong(j, "sTranId") == sTranId
              && depoTable.getLong(j, "sorId") == sorId
              && lot.equals(depoTable.getString(j, "lot"))) {
            isDuplicated = true;
            MsgLocator locator = new MsgLocator(depoTableName, "sTranId");
            locator.setRow(i);
            validError.getLocators().add(locator);

            locator = new MsgLocator(depoTableName, "sorId");
            locator.setRow(i);
            validError.getLocators().add(locator);

            locator = new MsgLocator(depoTableName, "lot");
            locator.setRow(i);
            validError.getLocators().add(locator);
          }
        }
      }
    }
    if (validError.getLocators().size() > 0 || isDuplicated) {
      msgs.add(validError);
    }

    return msgs;
  }


  /**
   * Applies only to recReg and payReg. It reads the saved footer rows of this header whose
   * settleType is 'deposit' and which some deposit-applied table or arapallot already references.
   * Each such stored row must still be present in the incoming footer under the same id and with a
   * settleType other than invoice. Its sTranId, sTranType, lot, curId, rate, eDiscAmt and
   * domEDiscAmt must also be unchanged. The first stored row that breaks this returns a single
   * saveColumnReference error. The amt and domAmt columns are selected but are not part of the
   * comparison.
   */
  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 60)
  public List<CheckMsg> depositFooterUpdateChecking(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    List<CheckMsg> msgs = ListLib.newList();
    CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "ce01_core.saveColumnReference");
    validError.setInfo_desc(CawGlobal.getMess("ce01_core.saveColumnReference"));

    String moduleName = param.getModule();
    Module module = CawGlobal.getModule(moduleName);
    String mainFooterName = "";
    String depoParam = "";
    if (MacUtil.isIn(moduleName,
        new String[]{"recReg", "payReg"})) {
      if ("recReg".equals(moduleName)) {
        mainFooterName = "recregt";
        depoParam = "arDepoFooter";
      } else {
        mainFooterName = "payregt";
        depoParam = "apDepoFooter";
      }
    } else
      return msgs;

    SqlTable mainTable = entity.getMainData();
    SqlTable mainFooter = entity.getData(mainFooterName);

    long id = mainTable.getLong(1, "id");
    long beId = mainTable.getLong(1, "beId");


    // The list of applied-footer tables for the AR or AP side gets arapallot added, so allocations
    // also count as references.
    List<String> depoTableList = FinanceUtil.getDepoAppliedTableName(depoParam);
    depoTableList.add("arapallot");

    StringBuffer sb = new StringBuffer();
    // Reads the saved rows from the database, not from the entity. This gives the committed values
    // to compare with the incoming ones.
    sb.append(" select a.id, a.sTranId, a.lot, a.sTranType, a.curId, a.rate, a.amt, a.domAmt, a.eDiscAmt, a.domEDiscAmt from ").append(mainFooterName).append(" as a");
    sb.append(" where a.hId = ").append(id);
    sb.append(" and a.beId = ").append(beId);
    sb.append(" and a.settleType = ").append("'deposit'");

    StringBuffer sb2 = new StringBuffer();
    for (String tableName : depoTableList) {
      if (!sb2.toString().equals(""))
        sb2.append(" or ");
      // The reference is matched by the header id against b.sTranId, the footer's sTranId against
      // b.sorId, and lot. For arapallot, the footer's ce01Module must also equal b.sTranType.
      if ("arapallot".equals(tableName))
        sb2.append(" exists ( select 1 from ").append(tableName).append(" as b where a.hId = b.sTranId and a.sTranId = b.sorId and a.lot = b.lot and a.ce01Module = b.sTranType) ");
      else
        sb2.append(" exists ( select 1 from ").append(tableName).append(" as b where a.hId = b.sTranId and a.sTranId = b.sorId and a.lot = b.lot) ");
    }

    if (sb2.toString().equals(""))
      return msgs;


    // The exists clauses are joined with "or", so one reference in any table is enough to protect
    // the row.
    sb.append(" and ( ").append(sb2.toString()).append(" ) ;");

    SqlTable o_usedDeposit = CawDs.getSqlResult(sb.toString());

    if (o_usedDeposit != null && o_usedDeposit.size() > 0) {
      boolean found = false;
      boolean modified = false;
      for (int i = 1; i <= o_usedDeposit.size(); i++) {
        found = false;
        modified = false;
        for (int j = 1; j <= mainFooter.size(); j++) {
          // The match is by the footer row id. A stored row with no same-id row in the incoming
          // footer stays not found, which means it was deleted or turned into an invoice line.
          if (!"invoice".equals(mainFooter.getString(j, "settleType"))
              && mainFooter.getLong(j, "id") == o_usedDeposit.getLong(i, "id")) {
            found = true;
            // The doubles are compared exactly, so any change in rate or discount, however small,
            // counts as a modification.
            modified = mainFooter.getLong(j, "sTranId") != o_usedDeposit.getLong(i, "sTranId") ||
                !mainFooter.getString(j, "sTranType").equals(o_usedDeposit.getString(i, "sTranType")) ||
                !mainFooter.getString(j, "lot").equals(o_usedDeposit.getString(i, "lot")) ||
                mainFooter.getLong(j, "curId") != o_usedDeposit.getLong(i, "curId") ||
                mainFooter.getDouble(j, "rate") != o_usedDeposit.getDouble(i, "rate") ||
                mainFooter.getDouble(j, "eDiscAmt") != o_usedDeposit.getDouble(i, "eDiscAmt") ||
                mainFooter.getDouble(j, "domEDiscAmt") != o_usedDeposit.getDouble(i, "domEDiscAmt");

            break;
          }
        }
        if (!found || modified) {
          msgs.add(validError);
          return msgs;
        }
      }
    }

    return msgs;
  }


  /**
   * Fails the save with tDateTooEarly when any deposit referenced by the footer has a tDate later
   * than this document's tDate. actionBreaker is set on this check, and it runs only for modules
   * that use a business entity. For arapAllo, each row's sTranType is mapped to arDepo or apDepo,
   * and the ids are looked up in mainrecreg or mainpayreg. For other modules, the ids are grouped
   * by sTranType, and each group is read from that module's main table.
   */
  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 210, actionBreaker = true)
  public List<CheckMsg> chkDepositDate(SeSaveParam param) {
    List<CheckMsg> msgs = ListLib.newList();
    Module module = param.getModuleInfo();
    String moduleName = param.getModule();
    if (module != null // module exist
        && module.isUseBe() // module use be type
        && (module.getParam().containsKey("arDepoFooter") // module has deposit footer
        || module.getParam().containsKey("apDepoFooter")
        || "arapAllo".equals(moduleName)
    )
      ) {
      String tableName = "";
      if (module.getParam().containsKey("arDepoFooter")) {
        tableName = module.getParam().get("arDepoFooter");
      } else if (module.getParam().containsKey("apDepoFooter")) {
        tableName = module.getParam().get("apDepoFooter");
      } else if ("arapAllo".equals(moduleName)) {
        tableName = "arapallot";
      }
      SqlEntity entity = param.getSqlEntity();
      SqlTable depoFooter = entity.getData(tableName); // get deposit footer data
      long beId = entity.getMainData().getLong(1, "beId");
      // The header tDate is dereferenced in every comparison below, so it must be set whenever the
      // footer has rows to check.
      Date tDate = (Date) entity.getMainData().getValue(1, "tDate");

      boolean isDateInvalid = false;

      if ("arapAllo".equals(moduleName)) {
        String arDepoIdList = "";
        String apDepoIdList = "";
        if (depoFooter != null && depoFooter.size() > 0) {
          for (int i = 1; i <= depoFooter.size(); i++) {
            String sourceType = FinanceCheckerUtil.getArapAlloSourceType(depoFooter.getString(i, "sTranType"));
            // The ids build up as a comma-separated IN list. For example, arDepo rows with sTranId
            // 5 and then 9 give "5, 9". Rows that map to neither type are ignored.
            if ("arDepo".equals(sourceType))
              arDepoIdList += (arDepoIdList.equals("") ? "" : ", ") + depoFooter.getLong(i, "sTranId");
            else if ("apDepo".equals(sourceType))
              apDepoIdList += (apDepoIdList.equals("") ? "" : ", ") + depoFooter.getLong(i, "sTranId");
          }
          if (!"".equals(arDepoIdList)) {
            StringBuffer sb = new StringBuffer();
            sb.append(" select a.id, a.ce01Module, a.tDate ");
            sb.append(" from mainrecreg as a");
            sb.append(" where a.id in (").append(arDepoIdList).append(")");
            sb.append(" and a.beId = ").append(beId);

            // get data
            SqlTable arDepoInfo = CawDs.getSqlResult(sb.toString());

            for (int i = 1; i <= arDepoInfo.size(); i++) { //compare date
              // Each source date is turned into a string and parsed back with DateLib before it is
              // compared with tDate.
              String dateStr = DateLib.dateToString((Date) arDepoInfo.getValue(i, "tDate"));
              if (tDate.compareTo(DateLib.parseDate(dateStr)) < 0)
                isDateInvalid = true;
            }
          }
          if (!"".equals(apDepoIdList)) {
            StringBuffer sb = new StringBuffer();
            sb.append(" select a.id, a.ce01Module, a.tDate ");
            sb.append(" from mainpayreg as a");
            sb.append(" where a.id in (").append(apDepoIdList).append(")");
            sb.append(" and a.beId = ").append(beId);

            // get data
            SqlTable apDepoInfo = CawDs.getSqlResult(sb.toString());
            for (int i = 1; i <= apDepoInfo.size(); i++) { //compare date
              String dateStr = DateLib.dateToString((Date) apDepoInfo.getValue(i, "tDate"));
              if (tDate.compareTo(DateLib.parseDate(dateStr)) < 0)
                isDateInvalid = true;
            }
          }
        }
      } else {
        if (depoFooter != null && depoFooter.size() > 0) { // data exist
          // Maps each sTranType to a comma-separated id list. For example, rows (A,5), (A,9),
          // (B,3) give A="5, 9" and B="3", which become one select per type.
          Map<String, String> sTranTypeMap = new HashMap<>();
          for (int i = 1; i <= depoFooter.size(); i++) {
            String sTranType = depoFooter.getValueStr(i, "sTranType");
            String idList = "";
            if (sTranTypeMap.containsKey(sTranType)) idList = sTranTypeMap.get(sTranType);
            idList += (idList.equals("") ? "" : ", ") + depoFooter.getLong(i, "sTranId");
            sTranTypeMap.put(sTranType, idList);
          }

          StringBuffer sb = new StringBuffer();
          for (String sTranType : sTranTypeMap.keySet()) {
            Module sTranTypeModule = CawGlobal.getModule(sTranType);
            // Types with no registered module are skipped. If every type is skipped, the query is
            // empty, depoInfo stays null and no date is compared.
            if (sTranTypeModule == null) continue;
            String depoSrcTableName = sTranTypeModule.getMainTable();
            // The per-type selects share a column list, so they can be combined with union all
            // into one round trip.
            if (!sb.toString().isEmpty())
              sb.append(" union all ");
            String idList = sTranTypeMap.get(sTranType);
            sb.append(" select a.id, a.ce01Module, a.tDate ");
            sb.append(" from ").append(depoSrcTableName).append(" as a");
            sb.append(" where a.id in (").append(idList).append(")");
            sb.append(" and a.beId = ").append(beId);
          }

          // get data
          SqlTable depoInfo = sb.length() == 0 ? null : CawDs.getSqlResult(sb.toString());

          for (int i = 1; depoInfo != null && i <= depoInfo.size(); i++) { //compare date
            String dateStr = DateLib.dateToString((Date) depoInfo.getValue(i, "tDate"));
            if (tDate.compareTo(DateLib.parseDate(dateStr)) < 0)
              isDateInvalid = true;
          }
        }
      }

      if (isDateInvalid) { //date invalid
        // Unlike the first two checks, this one passes the resolved message text, not the key, to
        // createMsg.
        CheckMsg invalidDate = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.tDateTooEarly"));
        invalidDate.setInfo_desc(CawGlobal.getMess("ce01_core.tDateTooEarly"));
        msgs.add(invalidDate);
      }
    }
    return msgs;
  }


  /**
   * Runs first in this group (checkOrder 1). It fails with overDepoApplication when a footer row
   * applies more than the deposit's outstanding balance, or when the row's deposit is not found
   * among the outstanding ones. It works only for modules with arDepoFooter or apDepoFooter, not
   * for arapAllo. While checking, it adds four checker* fields to the footer, copies in the
   * looked-up amounts and balances, and sets domAmtDiff, srcAIId and invRate where those fields
   * exist.
   */
  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 1)
  public List<CheckMsg> chkOSBalance(SeSaveParam param) {
    List<CheckMsg> msgs = ListLib.newList();
    SqlEntity entity = param.getSqlEntity();
    SqlTable main = entity.getMainData();
    long beId = main.getLong(1, "beId");
    String moduleName = param.getModule();
    Module module = CawGlobal.getModule(moduleName);
    String depoTableName = "";

    if (module == null ||
        !(module.getParam().containsKey("arDepoFooter")
            || module.getParam().containsKey("apDepoFooter"))
    )
      return msgs;
    else if (module.getParam().containsKey("arDepoFooter")) {
      depoTableName = module.getParam().get("arDepoFooter");
    } else {
      depoTableName = module.getParam().get("apDepoFooter");
    }
    if ("".equals(depoTableName))
      return msgs;

    boolean isOverApplication = false;

    CheckMsg overApplication = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.overDepoApplication"));
    overApplication.setInfo_desc(CawGlobal.getMess("ce01_ac.overDepoApplication"));

    SqlTable depoTable = entity.getData(depoTableName);
    if (depoTable != null && depoTable.size() > 0) {
      // The fields are added to the entity's own footer table, so the looked-up values stay with
      // the rows being saved.
      depoTable.addField(new SqlTableField("checkerDepoAmt", Double.class));
      depoTable.addField(new SqlTableField("checkerDepoDomAmt", Double.class));
      depoTable.addField(new SqlTableField("checkerDepoBal", Double.class));
      depoTable.addField(new SqlTableField("checkerDepoDomBal", Double.class));

      // The five key columns of every footer row are sent as an XML list, which limits the
      // outstanding query to the deposits this footer refers to.
      String orderList = MacXMLUtil.buildXmlString(depoTable,
          new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"},
          new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"});

      SqlTable oSDepo = getOSDepo(entity, orderList, moduleName);

      if (oSDepo != null && oSDepo.size() > 0) {
        TableStaticIndexAdapter oSDepoIndex = new TableStaticIndexAdapter(oSDepo) {
          @Override
          public String getIndexKey() {
            // The key must be built exactly like the one at the seek below, with the same five
            // values in the same order and joined by "^v^". If the two differ, no row is found and
            // every row is reported as over-applied.
            return src.getValueStr(srcRow, "sTranType") + "^v^" + src.getValueStr(srcRow, "sTranId")
                + "^v^" + src.getValueStr(srcRow, "refType") + "^v^" + src.getValueStr(srcRow, "sorId") + "^v^" + src.getValueStr(srcRow, "lot");
          }
        };
        // action() builds the index and must run before any seek.
        oSDepoIndex.action();

        boolean needHighlight = false;
        for (int i = 1; i <= depoTable.size(); i++) {
          needHighlight = false;
          // Rows with sTranId 0 are left untouched, so they get no lookup, no domAmtDiff reset and
          // no highlight.
          if (depoTable.getLong(i, "sTranId") != 0) {
            depoTable.setValue(i, "domAmtDiff", 0);

            String tranType = depoTable.getString(i, "sTranType");
            long tranId = depoTable.getLong(i, "sTranId");
            String refType = depoTable.getString(i, "refType");
            long sorId = depoTable.getLong(i, "sorId");
            String lot = depoTable.getString(i, "lot");

            String key = tranType + "^v^" + tranId + "^v^" + refType + "^v^" + sorId + "^v^" + lot;
            int rec = oSDepoIndex.seek(key);
            if (rec != -1) {
              depoTable.setValue(i, "checkerDepoAmt", oSDepo.getValue(rec, "amt"));
              depoTable.setValue(i, "checkerDepoDomAmt", oSDepo.getValue(rec, "curDomAmt"));
              depoTable.setValue(i, "checkerDepoBal", oSDepo.getValue(rec, "balAmt"));
              depoTable.setValue(i, "checkerDepoDomBal", oSDepo.getValue(rec, "balDomAmt"));
              if (depoTable.isFieldExist("srcAIId")) {
                depoTable.setLong(i, "srcAIId", oSDepo.getLong(rec, "AIId"));
              }
              if (depoTable.isFieldExist("invRate"))
                depoTable.setValue(i, "invRate", oSDepo.getValue(rec, "rate"));
              // When the applied amount clears the balance to 2 decimals, domAmtDiff takes the
              // leftover home-currency amount, rounded to the business entity's amount decimals.
              // Example: balAmt 100 and depoAmt 100 give a difference of 0. With balDomAmt 780.50
              // and domDepoAmt 780.00, domAmtDiff becomes 0.50.
              if (MathLib.round((depoTable.getDouble(i, "depoAmt") - oSDepo.getDouble(rec, "balAmt")), 2) == 0) {
                depoTable.setValue(i, "domAmtDiff",
                    MathLib.round(
                        (oSDepo.getValueNum(rec, "balDomAmt") - (depoTable.getValueNum(i, "domDepoAmt"))),
                        MacUtil.getAmtDecimal(beId))
                );
              }
              // This compares unrounded values, so depoAmt 100.004 against balAmt 100 both counts
              // as full application above and is flagged as over-application here.
              if (depoTable.getDouble(i, "depoAmt") > oSDepo.getDouble(rec, "balAmt")) {
                isOverApplication = true;
                needHighlight = true;
              }
            } else {
              isOverApplication = true;
              needHighlight = true;
            }
          }
          if (needHighlight) {
            MsgLocator locator = new MsgLocator(depoTableName, "sTranId");
            locator.setRow(i);
            overApplication.getLocators().add(locator);
          }
        }
      } else {
        // If nothing outstanding comes back for a non-empty footer, the whole save fails with no
        // row locators.
        isOverApplication = true;
      }
    }

    if (isOverApplication) msgs.add(overApplication);

    return msgs;
  }

  /**
   * Fetches the outstanding deposits of this document's counterparty as of its tDate, limited by
   * orderList, and returns the first table from getDepositReceipt. The counterparty is taken from
   * AIId/AIType, or else from cusId, venId or memId, checked in that order. The method returns
   * null when orderList is empty or no counterparty id is found.
   */
  public SqlTable getOSDepo(SqlEntity entity, String orderList, String moduleName) {
    SqlTable mainData = entity.getMainData();
    if ("".equals(orderList)) return null;
    long beId = mainData.getLong(1, "beId");
    long uId = 0L;
    long srcId = mainData.getLong(1, "id");
    String tDate = DateLib.dateToString((Date) mainData.getObject(1, "tDate"));
    long AIId = 0L;
    String AIType = "";
    if (mainData.isFieldExist("AIId")) {
      AIId = mainData.getLong(1, "AIId");
      AIType = mainData.getString(1, "AIType");
    } else if (mainData.isFieldExist("cusId")) {
      AIId = mainData.getLong(1, "cusId");
      AIType = "cus";
    } else if (mainData.isFieldExist("venId")) {
      AIId = mainData.getLong(1, "venId");
      AIType = "ven";
    } else if (mainData.isFieldExist("memId")) {
      AIId = mainData.getLong(1, "memId");
      AIType = "poscoreMember";
      Date date = (Date) mainData.getObject(1, "tDate");
      // Only for memId documents, the cut-off date passed to the query is one day after tDate.
      tDate = DateLib.dateToString(DateLib.dateAdd(date,1,DatePart.Day));
    }
    if (AIId == 0L) {
      return null;
    }

    // The user id is always passed as 0, and the current document id goes in as srcId.
    List<SqlTable> myTables = MacCheckerUtil.getQueryEJB().
        getDepositReceipt(beId, uId, AITypeUtil.getAITypeXMLString(AIType), AIId, srcId, tDate, orderList, moduleName, true, "");
    if (myTables != null && myTables.size() > 0)
      return myTables.get(0);
    else return null;
  }


  /**
   * Applies to deposit source modules that use a business entity. It fails with
   * depositAmtNotEnough when the source amount is below the total already applied against it.
   * Usage is summed across every applied-footer table, using depoAmt, plus arapallot, using amt.
   * The union all returns one sum row per table, and these are added up in Java. Example: 60
   * applied in one footer and 50 in arapallot against an amount of 100 gives 110 > 100, so the
   * check fails. It returns one message or null.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 250)
  public CheckMsg checkUsedDeposit(SeSaveParam param) {
    CheckMsg msg = null;
    Module module = param.getModuleInfo();
    if (module != null
        && module.isUseBe()
        && (module.getParam().containsKey("arDepoSource") || module.getParam().containsKey("apDepoSource"))
    ) {
      SqlEntity entity = param.getSqlEntity();
      SqlTable mainData = entity.getMainData();
      long id = mainData.getLong(1, "id");
      long beId = mainData.getLong(1, "beId");
      String moduleType = module.getName();
      // When a module has both parameters, arDepoSource wins and only the AR applied tables are
      // searched.
      String type = module.getParam().containsKey("arDepoSource") ? "arDepoFooter" : "apDepoFooter";
      List<String> depoFooterList = FinanceUtil.getDepoAppliedTableName(type);
      depoFooterList.add("arapallot");

      //get used deposit amount
      if (MacUtil.isIn(moduleType, new String[]{"drIni", "dpIni"})) {
        // For drIni and dpIni, the applied rows are matched by the header's order id. drIni reads
        // it from sorId, dpIni from orderId.
        String orderField = moduleType.equals("drIni") ? "sorId" : "orderId";
        long orderId = mainData.getLong(1, orderField);

        StringBuffer sb = new StringBuffer();
        for (String footerTable : depoFooterList) {
          if (!sb.toString().isEmpty()) sb.append(" union all ");
          if ("arapallot".equals(footerTable)) {
            sb.append(" select sum(a.amt) as ttlUsedAmt ");
            sb.append(" from ").append(footerTable).append(" as a ");
            sb.append(" where a.sTranType = '").append(moduleType).append("'");
            sb.append(" and a.sTranId = ").append(id);
            sb.append(" and a.sorId = ").append(orderId);
            sb.append(" and a.beId = ").append(beId).append(" ");
          } else {
            sb.append(" select sum(a.depoAmt) as ttlUsedAmt ");
            sb.append(" from ").append(footerTable).append(" as a ");
            sb.append(" where a.sTranType = '").append(moduleType).append("'");
            sb.append(" and a.sTranId = ").append(id);
            sb.append(" and a.sorId = ").append(orderId);
            sb.append(" and a.beId = ").append(beId).append(" ");
          }
        }

        //get data
        SqlTable usedAmt = CawDs.getSqlResult(sb.toString());
        if (usedAmt != null && usedAmt.size() > 0) {
          double ttlUsedAmt = 0.00;
          for (int i = 1; i <= usedAmt.size(); i++) {
            ttlUsedAmt += usedAmt.getDouble(i, "ttlUsedAmt");
          }

          // Here the header amount is tested against usage summed across every lot of the order.
          if (mainData.getDouble(1, "amt") < ttlUsedAmt) {
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.depositAmtNotEnough"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_ac.depositAmtNotEnough"));
          }
        }
      } else if (MacUtil.isIn(moduleType, new String[]{"recReg", "payReg"})) {
        String mainFooterName = moduleType.equals("recReg") ? "recregt" : "payregt";
        SqlTable mainFooter = entity.getData(mainFooterName);

        long sTranId = 0;
        String lot = "";
        // Each deposit footer line is checked on its own. Its sTranId is matched to the applied
        // tables' sorId, and its lot is matched as well, the same link used in
        // depositFooterUpdateChecking.
        for (int i = 1; i <= mainFooter.size(); i++) {
          if ("deposit".equals(mainFooter.getString(i, "settleType"))) {
            sTranId = mainFooter.getLong(i, "sTranId");
            lot = mainFooter.getString(i, "lot");
            // quotes doubled so the lot stays a single SQL literal
            String sqlLot = String.valueOf(lot).replace("'", "''");
            StringBuffer sb = new StringBuffer();
            for (String footerTable : depoFooterList) {
              if (!sb.toString().isEmpty()) sb.append(" union all ");
              if ("arapallot".equals(footerTable)) {
                sb.append(" select sum(a.amt) as ttlUsedAmt ");
                sb.append(" from ").append(footerTable).append(" as a ");
                sb.append(" where a.sTranType = '").append(moduleType).append("'");
                sb.append(" and a.sTranId = ").append(id);
                sb.append(" and a.sorId = ").append(sTranId);
                sb.append(" and a.lot = '").append(sqlLot).append("'");
                sb.append(" and a.beId = ").append(beId).append(" ");
              } else {
                sb.append(" select sum(a.depoAmt) as ttlUsedAmt ");
                sb.append(" from ").append(footerTable).append(" as a ");
                sb.append(" where a.sTranType = '").append(moduleType).append("'");
                sb.append(" and a.sTranId = ").append(id);
                sb.append(" and a.sorId = ").append(sTranId);
                sb.append(" and a.lot = '").append(sqlLot).append("'");
                sb.append(" and a.beId = ").append(beId).append(" ");
              }
            }

            //get data
            SqlTable usedAmt = CawDs.getSqlResult(sb.toString());
            if (usedAmt != null && usedAmt.size() > 0) {
              double ttlUsedAmt = 0.00;
              for (int j = 1; j <= usedAmt.size(); j++) {
                ttlUsedAmt += usedAmt.getDouble(j, "ttlUsedAmt");
              }

              // The first line whose amount is below its usage returns at once, so later lines are
              // not queried.
              if (mainFooter.getDouble(i, "amt") < ttlUsedAmt) {
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.depositAmtNotEnough"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_ac.depositAmtNotEnough"));
                return msg;
              }
            }
          }
        }
      }
    }
    return msg;
  }

}
