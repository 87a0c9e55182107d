/*
 * Validates and fills in a payment register entity before it is saved, and queues database cleanup
 * when it is deleted. Save hooks default the header currencies and rates, then fetch outstanding
 * invoice and deposit balances from the AP service. Those balances are stored on the save
 * parameter's JSON and copied onto payregt rows. The hooks reject over-settlement, duplicate
 * source lines, missing invoice references and edits to payments owned by a multi-payment, and
 * they compute header totals and the suspense amount from payregt, payregdbt and payregdepo. The
 * delete hook adds SQL to the parameter's after-list to unlink the payment from its multi-payment
 * or remove its rows there. The only shared state is the SqlEntity tables, changed in place, and
 * the parameter's JSON object.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.ejb.lib.EaoLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.ApLocal;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.logging.CawLog;

import java.util.Date;
import java.util.List;

public class PayRegChecker {

  /**
   * Handles four currency/rate pairs on header row 1: credit, deposit applied, settled and
   * received. A zero currency id becomes the domestic currency with rate 1. A zero rate becomes 1
   * when the currency is domestic; otherwise it takes openRate from the query EJB for the
   * transaction date, or 1 when no rate row comes back. Returns null when the entity or header is
   * missing, and returns null on every other path too.
   */
  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
  public CheckMsg restoreDefVal(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    if (entity == null) {
      return null;
    }

    SqlTable mainData = entity.getMainData();
    if (mainData == null) {
      return null;
    }

    Date tDate = (Date) mainData.getObject(1, "tDate");
    // This one date string is passed to all four rate lookups below, so every rate is looked up
    // for the same transaction date.
    String strTDate = ConvertLib.toString(tDate);

    long beId = mainData.getLong(1, "beId");
    long domCurId = MacUtil.getDomCurId(beId);

    // The user id is needed by getRate, so a user must be in the context; calling getUid on a
    // missing user would throw.
    long userId = CawContext.getUser().getUid();

    long creditAmtCurId = mainData.getLong(1, "creditAmtCurId");
    double creditAmtRate = mainData.getDouble(1, "creditAmtRate");

    long depoAppliedAmtCurId = mainData.getLong(1, "depoAppliedAmtCurId");
    double depoAppliedAmtRate = mainData.getDouble(1, "depoAppliedAmtRate");

    long settledAmtCurId = mainData.getLong(1, "settledAmtCurId");
    double settledAmtRate = mainData.getDouble(1, "settledAmtRate");

    long receivedAmtCurId = mainData.getLong(1, "receivedAmtCurId");
    double receivedAmtRate = mainData.getDouble(1, "receivedAmtRate");

    // The local rate is set to 1 as well as the row value, so the zero-rate block that follows is
    // skipped and a defaulted currency never triggers a lookup.
    if (creditAmtCurId == 0) {
      creditAmtCurId = domCurId;
      creditAmtRate = 1;
      mainData.setValue(1, "creditAmtCurId", creditAmtCurId);
      mainData.setValue(1, "creditAmtRate", 1);
    }

    // Example: creditAmtCurId is a foreign currency and creditAmtRate is 0. getRate returns one
    // row with openRate 7.8, so the header rate becomes 7.8. A null or empty result leaves the
    // rate at 1.
    if (creditAmtRate == 0) {
      if (creditAmtCurId == domCurId) {// same domCur
        mainData.setValue(1, "creditAmtRate", 1);
      } else {
        SqlTable drate =
                        MacEJBLib.getQueryEJB().getRate(userId, creditAmtCurId, domCurId, strTDate);
        if (drate != null && drate.size() > 0) {// get rate from mdcurx
          mainData.setValue(1, "creditAmtRate", drate.getDouble(1, "openRate"));
        } else {// mdcurx have no rate, set 1
          mainData.setValue(1, "creditAmtRate", 1);
        }
      }
    }

    // Same defaulting as the credit pair, applied to the deposit-applied currency and rate.
    if (depoAppliedAmtCurId == 0) {
      depoAppliedAmtCurId = domCurId;
      depoAppliedAmtRate = 1;
      mainData.setValue(1, "depoAppliedAmtCurId", depoAppliedAmtCurId);
      mainData.setValue(1, "depoAppliedAmtRate", 1);
    }

    if (depoAppliedAmtRate == 0) {
      if (depoAppliedAmtCurId == domCurId) {// same domCur
        mainData.setValue(1, "depoAppliedAmtRate", 1);
      } else {
        SqlTable drate = MacEJBLib.getQueryEJB().getRate(userId, depoAppliedAmtCurId, domCurId,
            strTDate);
        if (drate != null && drate.size() > 0) {// get rate from mdcurx
          mainData.setValue(1, "depoAppliedAmtRate", drate.getDouble(1, "openRate"));
        } else {// mdcurx have no rate, set 1
          mainData.setValue(1, "depoAppliedAmtRate", 1);
        }
      }
    }

    // Same defaulting as the credit pair, applied to the settled currency and rate.
    if (settledAmtCurId == 0) {
      settledAmtCurId = domCurId;
      settledAmtRate = 1;
      mainData.setValue(1, "settledAmtCurId", settledAmtCurId);
      mainData.setValue(1, "settledAmtRate", 1);
    }

    if (settledAmtRate == 0) {
      if (settledAmtCurId == domCurId) {// same domCur
        mainData.setValue(1, "settledAmtRate", 1);
      } else {
        SqlTable drate =
                        MacEJBLib.getQueryEJB().getRate(userId, settledAmtCurId, domCurId, strTDate);
        if (drate != null && drate.size() > 0) {// get rate from mdcurx
          mainData.setValue(1, "settledAmtRate", drate.getDouble(1, "openRate"));
        } else {// mdcurx have no rate, set 1
          mainData.setValue(1, "settledAmtRate", 1);
        }
      }
    }

    // Same defaulting as the credit pair, applied to the received currency and rate.
    if (receivedAmtCurId == 0) {
      receivedAmtCurId = domCurId;
      receivedAmtRate = 1;
      mainData.setValue(1, "receivedAmtCurId", receivedAmtCurId);
      mainData.setValue(1, "receivedAmtRate", 1);
    }

    if (receivedAmtRate == 0) {
      if (receivedAmtCurId == domCurId) {// same domCur
        mainData.setValue(1, "receivedAmtRate", 1);
      } else {
        SqlTable drate =
                        MacEJBLib.getQueryEJB().getRate(userId, receivedAmtCurId, domCurId, strTDate);
        if (drate != null && drate.size() > 0) {// get rate from mdcurx
          mainData.setValue(1, "receivedAmtRate", drate.getDouble(1, "openRate"));
        } else {// mdcurx have no rate, set 1
          mainData.setValue(1, "receivedAmtRate", 1);
        }
      }
    }

    return null;
  }

  /**
   * Looks up outstanding invoice and deposit balances for the settlement lines. It caches them as
   * JSON on the save parameter and writes the owning AIId, plus the invoice amounts and balances,
   * onto matching payregt rows. Any over-settlement message is returned in the list. The header
   * and payregt must be present, because both are used without null checks.
   */
  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 1)
  public List<CheckMsg> chkOSBalance(SeSaveParam param) {
    List<CheckMsg> msgs = ListLib.newList();

    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    SqlTable payregt = entity.getData("payregt");

    // Both key lists start as empty copies of the payregt layout, so they have the sTranId and
    // sTranType columns that the XML key builder reads later.
    SqlTable invSetList = payregt.genEmptyTable();

    SqlTable orderSetList = payregt.genEmptyTable();

    int row = 0;

    // Rows are numbered from 1. A row joins the invoice or deposit key list only when sTranId is
    // nonzero and settleType is "invoice" or "deposit". Any other row goes into neither list.
    for (int i = 1; i <= payregt.size(); i++) {
      // for deposit set invRate = rate
      boolean isDepo = "deposit".equals(payregt.getString(i, "settleType"));
      // Every deposit row gets invRate copied from rate, even a row whose sTranId is 0 and so is
      // not looked up.
      if (isDepo) {
        payregt.setValue(i, "invRate", payregt.getValue(i, "rate"));
      }

      if (payregt.getLong(i, "sTranId") != 0
          && "invoice".equals(payregt.getString(i, "settleType"))) {
        row = invSetList.addRow();

        invSetList.setLong(row, "sTranId", payregt.getLong(i, "sTranId"));
        invSetList.setString(row, "sTranType", payregt.getString(i, "sTranType"));

      } else if (payregt.getLong(i, "sTranId") != 0
          && "deposit".equals(payregt.getString(i, "settleType"))) {
        row = orderSetList.addRow();

        orderSetList.setLong(row, "sTranId", payregt.getLong(i, "sTranId"));
        orderSetList.setString(row, "sTranType", payregt.getString(i, "sTranType"));
      }
    }

    // The four checker columns are added before any lookup, so they exist on payregt even when
    // nothing matches. They are filled only on rows that find an outstanding entry.
    payregt.addField(new SqlTableField("checkerInvoiceAmt", Double.class));
    payregt.addField(new SqlTableField("checkerInvoiceDomAmt", Double.class));
    payregt.addField(new SqlTableField("checkerInvoiceBal", Double.class));
    payregt.addField(new SqlTableField("checkerInvoiceDomBal", Double.class));
    if (invSetList != null && invSetList.size() > 0) {
      SqlTable osList = getOutstandingInvoice(entity, invSetList, param.getModule());
      if (osList != null && osList.size() > 0) {
        String aiType = mainData.getString(1, "AIType");
        long aiId = mainData.getLong(1, "AIId");
        // The serialized list is stored under a key built from the header, for example
        // "osInvoice-ven-42" for AIType ven and AIId 42. This leaves the outstanding balances on
        // the parameter for code that reads its JSON.
        param.getJsonParam().put("osInvoice-" + aiType + "-" + aiId, JSON.toJSONString(osList));
        for (int i = 1; i <= payregt.size(); i++) {
          if (payregt.getLong(i, "sTranId") != 0
              && "invoice".equals(payregt.getString(i, "settleType"))) {

            // The lookup matches on sTranId and sTranType together. It returns -1 when row i has
            // no outstanding entry, and such a row keeps its previous srcAIId.
            int rec = MacSqlTableLib.seek(osList, new String[] {"sTranId", "sTranType"}, payregt,
                new String[] {"sTranId", "sTranType"}, i);

            if (rec != -1) {
              payregt.setLong(i, "srcAIId", osList.getLong(rec, "AIId"));
              payregt.setValue(i, "checkerInvoiceAmt", osList.getValue(rec, "amt"));
              payregt.setValue(i, "checkerInvoiceDomAmt", osList.getValue(rec, "invDomAmt"));
              payregt.setValue(i, "checkerInvoiceBal", osList.getValue(rec, "balAmt"));
              payregt.setValue(i, "checkerInvoiceDomBal", osList.getValue(rec, "balInvDomAmt"));
            }
          }
        }
      }
      // check overSettlement
      CheckMsg overSettlementMsg = chkOverSettlement(param, osList);
      if (overSettlementMsg != null) {
        msgs.add(overSettlementMsg);
      }
    }

    if (orderSetList != null && orderSetList.size() > 0) {
      // getOutstandingDeposit returns null unless AIType is "ven". For other party types no
      // deposit balance is cached and no deposit row gets srcAIId.
      SqlTable osList = getOutstandingDeposit(entity, orderSetList);
      if (osList != null && osList.size() > 0) {
        String aiType = mainData.getString(1, "AIType");
        long aiId = mainData.getLong(1, "AIId");
        param.getJsonParam().put("osDeposit-" + aiType + "-" + aiId, JSON.toJSONString(osList));
        for (int i = 1; i <= payregt.size(); i++) {
          if (payregt.getLong(i, "sTranId") != 0
              && "deposit".equals(payregt.getString(i, "settleType"))) {
            int rec = MacSqlTableLib.seek(osList, new String[] {"sTranId", "sTranType"}, payregt,
                new String[] {"sTranId", "sTranType"}, i);
            if (rec != -1) {
              payregt.setLong(i, "srcAIId", osList.getLong(rec, "AIId"));
            }
          }
        }
      }
    }


    return msgs;
  }

  /**
   * The SAVING-stage entry passes no list, so outstanding invoices are fetched again at that point
   * rather than reused from the BEFORE stage.
   */
  @EntityCheck(type = CheckType.SAVE, range = CheckRange.SAVING)
  public CheckMsg chkOverSettlement(SeSaveParam param) {
    return chkOverSettlement(param, null);
  }

  /**
   * Builds one FAILED_SAVE message and adds a payregt.sTranId locator for each offending invoice
   * row. The message is returned only when the flag was raised, otherwise null. When osList is
   * given, its rows must match on sTranId and sTranType.
   */
  public CheckMsg chkOverSettlement(SeSaveParam param, SqlTable osList) {
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable payregt = entity.getData("payregt");
    SqlTable invSetList = payregt.genEmptyTable();
    boolean isOverSettlement = false;
    CheckMsg overSettlement =
                    CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.overSettlement"));
    overSettlement.setInfo_desc(CawGlobal.getMess("ce01_ac.overSettlement"));

    int row = 0;
    for (int i = 1; i <= payregt.size(); i++) {
      if (payregt.getLong(i, "sTranId") != 0
          && "invoice".equals(payregt.getString(i, "settleType"))) {
        row = invSetList.addRow();

        invSetList.setLong(row, "sTranId", payregt.getLong(i, "sTranId"));
        invSetList.setString(row, "sTranType", payregt.getString(i, "sTranType"));
      }
    }
    // A query runs only when the caller gave no list and at least one invoice line has a source
    // transaction.
    if (osList == null && invSetList != null && invSetList.size() > 0) {
      osList = getOutstandingInvoice(entity, invSetList, param.getModule());
    }

    if (invSetList != null && invSetList.size() > 0) {
      if (osList != null && osList.size() > 0) {
        for (int i = 1; i <= payregt.size(); i++) {
          long sTranId = payregt.getLong(i, "sTranId");
          String sTranType = payregt.getString(i, "sTranType");
          // The source type's module can switch this check off through its checkOverSettlement
          // parameter. Without that parameter the row is checked.
          if (checkOverSettlement(sTranType)) {
            boolean needHighlight = false;
            if (sTranId != 0 && "invoice".equals(payregt.getString(i, "settleType"))) {
              int rec = MacSqlTableLib.seek(osList, new String[] {"sTranId", "sTranType"}, payregt,
                  new String[] {"sTranId", "sTranType"}, i);
              if (rec != -1) {
                // The bound is compared in the sign of the original amount. Example: invoice amt
                // 500, balAmt 300, line amt 350 gives 350 > 300, so the row is flagged. A credit
                // note with amt -500, balAmt -300 and line amt -350 gives -350 < -300, so it is
                // flagged too. An outstanding amt of exactly 0 matches neither branch.
                if ((osList.getDouble(rec, "amt") > 0
                    && payregt.getDouble(i, "amt") > osList.getDouble(rec, "balAmt"))
                    || (osList.getDouble(rec, "amt") < 0
                        && payregt.getDouble(i, "amt") < osList.getDouble(rec, "balAmt"))) {
                  isOverSettlement = true;
                  needHighlight = true;
                }
              } else {
                isOverSettlement = true;
                needHighlight = true;
              }
            }
            if (needHighlight) {
              MsgLocator locator = new MsgLocator("payregt", "sTranId");
              locator.setRow(i);
              overSettlement.getLocators().add(locator);
            }
          }
        }
      } else {
        // no outstanding Invoice
        isOverSettlement = true;
      }
    }
    if (isOverSettlement) {
      msg = overSettlement;
    }
    return msg;
  }

  /**
   * Fills domAmt on every payregdbt row, rounded to the business entity's amount decimals. The
   * direction flag chooses the column: c_d 1 reads crAmt and any other value reads drAmt. Always
   * returns null.
   */
  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 3)
  public CheckMsg calDbtDomAmt(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1, "beId"));
    SqlTable payregdbt = entity.getData("payregdbt");
    if (payregdbt != null && payregdbt.size() > 0) {
      for (int i = 1; i <= payregdbt.size(); i++) {
        int c_d = payregdbt.getInteger(i, "c_d");

        double domAmt = 0;

        if (c_d == 1) {
          domAmt = payregdbt.getDouble(i, "crAmt");
        } else {
          domAmt = payregdbt.getDouble(i, "drAmt");
        }
        // Fallback example: crAmt is 0, amt is 100 and rate is 7.8, so domAmt becomes 780 before
        // rounding.
        if (domAmt == 0) {
          domAmt = payregdbt.getDouble(i, "amt") * payregdbt.getDouble(i, "rate");
        }

        payregdbt.setDouble(i, "domAmt", MathLib.round(domAmt, amtDecimal));
      }
    }


    return null;
  }

  /**
   * Writes the header totals setAmt, petAmt, amt, domAmt, depoUsedAmt and the suspense fields. It
   * reads the payregdbt domAmt values that calDbtDomAmt fills, and the header currencies and rates
   * that restoreDefVal defaults. Every running sum is rounded at each step, not once at the end.
   */
  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 20)
  public CheckMsg calDomAmt(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    long beId = mainData.getLong(1, "beId");
    int amtDecimal = MacUtil.getAmtDecimal(beId);
    SqlTable payregt = entity.getData("payregt");
    long settledAmtCurId = mainData.getLong(1, "settledAmtCurId");
    double settledAmtRate = mainData.getDouble(1, "settledAmtRate");

    double ttlSettledAmt = 0.0;
    double ttlSettledDomAmt = 0.0;

    long receivedAmtCurId = mainData.getLong(1, "receivedAmtCurId");
    double receivedAmtRate = mainData.getDouble(1, "receivedAmtRate");

    double ttlReceivedAmt = 0.0;
    double ttlReceivedDomAmt = 0.0;

    for (int i = 1; i <= payregt.size(); i++) {
      // Invoice lines build the settled totals. Every other settleType, deposits included, builds
      // the received totals, which leave out the discount columns.
      if ("invoice".equals(payregt.getString(i, "settleType"))) {
        if (payregt.getLong(i, "curId") == settledAmtCurId) {
          ttlSettledAmt = MathLib.round(ttlSettledAmt + payregt.getDouble(i, "amt")
              - payregt.getDouble(i, "eDiscAmt"), amtDecimal);
        } else {
          // A line in a currency other than the settled currency is converted through domestic.
          // Example: curDomAmt 780, curDomEDiscAmt 0 and settledAmtRate 7.8 add 100. A
          // settledAmtRate of 0 here would divide by zero.
          ttlSettledAmt =
                          MathLib.round(
                              ttlSettledAmt + (payregt.getDouble(i, "curDomAmt")
                                  - payregt.getDouble(i, "curDomEDiscAmt")) / settledAmtRate,
                              amtDecimal);
        }
        // The domestic totals always add the domestic line amounts, whatever the line currency.
        ttlSettledDomAmt = MathLib.round(ttlSettledDomAmt + payregt.getDouble(i, "curDomAmt")
                        - payregt.getDouble(i, "curDomEDiscAmt"), amtDecimal);
      } else {
        if (payregt.getLong(i, "curId") == receivedAmtCurId) {
          ttlReceivedAmt = MathLib.round(ttlReceivedAmt + payregt.getDouble(i, "amt"), amtDecimal);
        } else {
          ttlReceivedAmt =
                          MathLib.round(
                              ttlReceivedAmt + payregt.getDouble(i, "curDomAmt") / receivedAmtRate,
                              amtDecimal);
        }
        ttlReceivedDomAmt =
                        MathLib.round(ttlReceivedDomAmt + payregt.getDouble(i, "curDomAmt"), amtDecimal);
      }
    }
    mainData.setValue(1, "setAmt", ttlSettledAmt);
    mainData.setValue(1, "petAmt", ttlReceivedAmt);

    SqlTable payregdbt = entity.getData("payregdbt");

    long creditAmtCurId = mainData.getLong(1, "creditAmtCurId");
    double creditAmtRate = mainData.getDouble(1, "creditAmtRate");

    double ttlCreditAmt = 0.0;
    double ttlDomCreditAmt = 0.0;

    // A zero creditAmtRate skips the whole loop, which also keeps the division below from dividing
    // by zero. Rows with no accId or no curId are ignored.
    if (payregdbt != null && payregdbt.size() > 0 && creditAmtRate != 0) {
      for (int i = 1; i <= payregdbt.size(); i++) {
        if (payregdbt.getLong(i, "accId") != 0 && payregdbt.getLong(i, "curId") != 0) {
          if (payregdbt.getLong(i, "curId") == creditAmtCurId) {
            // Credit rows (c_d 1) add and debit rows subtract. Example: a credit of 300 and a
            // debit of 50 in the credit currency give amt 250.
            if (payregdbt.getInteger(i, "c_d") == 1) {// c
              ttlCreditAmt = MathLib.round(ttlCreditAmt + payregdbt.getDouble(i, "amt"), amtDecimal);
            } else {// d
              ttlCreditAmt = MathLib.round(ttlCreditAmt - payregdbt.getDouble(i, "amt"), amtDecimal);
            }
          } else {

            if (payregdbt.getInteger(i, "c_d") == 1) {
              ttlCreditAmt =
                              MathLib.round(ttlCreditAmt + payregdbt.getDouble(i, "domAmt")
                                  / creditAmtRate, amtDecimal);
            } else {
              ttlCreditAmt =
                              MathLib.round(ttlCreditAmt - payregdbt.getDouble(i, "domAmt")
                                  / creditAmtRate, amtDecimal);
            }
          }

          if (payregdbt.getInteger(i, "c_d") == 1) {
            ttlDomCreditAmt =
                            MathLib.round(ttlDomCreditAmt + payregdbt.getDouble(i, "domAmt"),
                                amtDecimal);
          } else {
            ttlDomCreditAmt =
                            MathLib.round(ttlDomCreditAmt - payregdbt.getDouble(i, "domAmt"),
                                amtDecimal);
          }
        }
      }
    }
    mainData.setValue(1, "amt", ttlCreditAmt);
    mainData.setValue(1, "domAmt", ttlDomCreditAmt);

    SqlTable payregdepo = entity.getData("payregdepo");

    long depoAppliedAmtCurId = mainData.getLong(1, "depoAppliedAmtCurId");
    double depoAppliedAmtRate = mainData.getDouble(1, "depoAppliedAmtRate");

    double ttlDepoAppliedAmt = 0.0;
    double ttlDepoAppliedDomAmt = 0.0;

    // Deposit rows count only when both sTranId and curId are set, and the loop is skipped when
    // depoAppliedAmtRate is 0. This mirrors the credit loop.
    if (payregdepo != null && payregdepo.size() > 0 && depoAppliedAmtRate != 0) {
      for (int i = 1; i <= payregdepo.size(); i++) {
        if (payregdepo.getLong(i, "sTranId") != 0 && payregdepo.getLong(i, "curId") != 0) {
          if (payregdepo.getLong(i, "curId") == depoAppliedAmtCurId) {
            ttlDepoAppliedAmt =
                            MathLib.round(
                                ttlDepoAppliedAmt + payregdepo.getDouble(i, "depoAmt"), amtDecimal);
          } else {

            ttlDepoAppliedAmt =
                            MathLib.round(
                                ttlDepoAppliedAmt + payregdepo.getDouble(i, "curDomDepoAmt")
                                    / depoAppliedAmtRate, amtDecimal);
          }

          ttlDepoAppliedDomAmt =
                          MathLib.round(ttlDepoAppliedDomAmt + payregdepo.getDouble(i, "curDomDepoAmt"),
                              amtDecimal);
        }
      }
    }
    mainData.setValue(1, "depoUsedAmt", ttlDepoAppliedAmt);

    double suspenseAmt = 0;

    // The suspense amount is worked out in domestic amounts. Example: credit 1000 plus deposits
    // applied 200, minus settled 900, minus received 250, gives 50. Because of the rate guards
    // above, a zero credit or deposit rate adds 0 for that part.
    suspenseAmt =
                    MathLib.round(
                        (ttlDomCreditAmt + ttlDepoAppliedDomAmt) - ttlSettledDomAmt - ttlReceivedDomAmt,
                        amtDecimal);


    mainData.setValue(1, "suspenseAmt", MathLib.round(suspenseAmt, amtDecimal));
    // The suspense amount is always stored in the domestic currency with rate 1.0.
    mainData.setValue(1, "suspenseAmtCurId", MacUtil.getDomCurId(beId));
    mainData.setValue(1, "suspenseAmtRate", 1.0);



    return null;
  }

  /**
   * Adds petAmt and setAmt, sums signed payregdbt domAmt and sums payregdepo domDepoAmt, each
   * rounded to the amount decimals. Returns an empty list.
   */
  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 30)
  public List<CheckMsg> chkAmtValid(SeSaveParam param) {
    List<CheckMsg> msgs = ListLib.newList();
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1, "beId"));
    double petAmt = mainData.getDouble(1, "petAmt");
    double setAmt = mainData.getDouble(1, "setAmt");

    double ttlReceivedAmt = 0.0;

    double ttlCreditAmount = 0.0;

    double ttlDepoApplied = 0.0;

    ttlReceivedAmt = MathLib.round(petAmt + setAmt, amtDecimal);

    SqlTable payregdbt = entity.getData("payregdbt");

    for (int rec = 1; rec <= payregdbt.size(); rec++) {
      if (payregdbt.getInteger(rec, "c_d") == 1) {
        ttlCreditAmount =
                        MathLib.round(ttlCreditAmount + payregdbt.getDouble(rec, "domAmt"), amtDecimal);
      } else {
        ttlCreditAmount =
                        MathLib.round(ttlCreditAmount - payregdbt.getDouble(rec, "domAmt"), amtDecimal);
      }
    }

    SqlTable payregdepo = entity.getData("payregdepo");

    for (int rec = 1; rec <= payregdepo.size(); rec++) {
      ttlDepoApplied =
                      MathLib.round(ttlDepoApplied + payregdepo.getDouble(rec, "domDepoAmt"),
                          amtDecimal);
    }

    return msgs;
  }



  /**
   * Asks the AP service for outstanding invoices of the header's party, limited to the keys in
   * invSetList, and returns the first table of the result. Returns null when the key list is empty
   * or the result is not a List.
   */
  public SqlTable getOutstandingInvoice(SqlEntity entity, SqlTable invSetList,
      String moduleFrom) {
    SqlTable mainData = entity.getMainData();
    entity.getData("payregt");

    if (invSetList != null && invSetList.size() > 0) {
      // The keys go to the service as an XML string of sTranId and sTranType pairs.
      String invList = MacXMLUtil.buildXmlString(invSetList, new String[] {"sTranId", "sTranType"},
          new String[] {"sTranId", "sTranType"});
      long beId = mainData.getLong(1, "beId");
      long uId = 0;
      // The payment's own id is passed to getOsInvoice along with the other header values.
      long payregId = mainData.getLong(1, "id");
      long AIId = mainData.getLong(1, "AIId");
      String AIType = mainData.getString(1, "AIType");
      // The transaction date window runs from DateLib's empty time up to the payment's tDate. The
      // due-date window runs from empty time to DateLib's max date, so it covers every due date.
      String sDate = DateLib.dateToString(DateLib.getEmptyTime());
      String eDate = DateLib.dateToString((Date) mainData.getValue(1, "tDate"));
      String sDDate = DateLib.dateToString(DateLib.getEmptyTime());
      String eDDate = DateLib.dateToString(DateLib.getMaxDate());
      // The allowed source transaction types come from the business entity's "payReg" invoice
      // list, converted to XML.
      String sTranType = BsFlowAccUtil.getInvoiceList(beId, "payReg");
      String sTranTypeXML = FinanceUtil.getsTranTypeXMLString(sTranType);
      ApLocal apQuery = FinanceCheckerUtil.getApEJB();
      Object result = apQuery.getOsInvoice(beId, uId, AITypeUtil.getAITypeXMLString(AIType), AIId,
          payregId, 0, sDate, eDate, sDDate, eDDate, "", "", 1, invList, sTranTypeXML,
          moduleFrom, true);
      if (result != null && result instanceof List<?>) {
        return ((List<SqlTable>) result).get(0);
      }
    }
    return null;
  }

  /**
   * Fetches deposit balances for the header's party, limited to the order keys in orderSetList,
   * and returns the first table. Returns null for an empty key list, for any AIType other than
   * "ven", or when the service returns null.
   */
  public SqlTable getOutstandingDeposit(SqlEntity entity, SqlTable orderSetList) {
    SqlTable mainData = entity.getMainData();
    if (orderSetList != null && orderSetList.size() > 0) {
      UserDto user = CawContext.getUser();
      long uId = user.getUid();
      long beId = mainData.getLong(1, "beId");
      long payRegId = mainData.getLong(1, "id");
      Long AIId = mainData.getLong(1, "AIId");
      String AIType = mainData.getString(1, "AIType");
      String tDate = DateLib.dateToString((Date) mainData.getObject(1, "tDate"));
      boolean loadGpCo = true;
      String orderList = MacXMLUtil.buildXmlString(orderSetList, new String[] {"sTranId", "sTranType"},
          new String[] {"sTranId", "sTranType"});


      // This check comes after the key XML is built but before the service call, so only vendor
      // payments reach getDepositBalance.
      if (!"ven".equals(AIType)) { return null; }

      ApLocal apQuery = FinanceCheckerUtil.getApEJB();
      List<SqlTable> myTables = apQuery.getDepositBalance(beId, uId, AIId, payRegId, 0, tDate,
          orderList, loadGpCo);

      if (myTables != null) {
        return myTables.get(0);
      }
    }
    return null;
  }

  /**
   * Rejects a header rate of zero or below with an INPUT_INVALID message located at the main
   * table's rate field. Returns an empty list when the rate is positive.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public List<CheckMsg> validateValue(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    String mainTable = entity.getMainTableName();

    List<CheckMsg> msgs = ListLib.newList();
    CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
    if (mainData.getDouble(1, "rate") <= 0) {
      validError.getLocators().add(new MsgLocator(mainTable, "rate"));
    }

    if (validError.getLocators().size() > 0) {
      msgs.add(validError);
    }

    return msgs;
  }

  /**
   * Deletes payregt rows whose amt is 0 and payregdepo rows whose depoAmt is 0. It walks from the
   * last row down, so deleting a row never shifts a row still to be visited. Always returns an
   * empty list.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public List<CheckMsg> removeEmptyAmount(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    List<CheckMsg> msgs = ListLib.newList();
    SqlTable payregt = entity.getData("payregt");
    for (int i = payregt.size(); i >= 1; i--) {
      if (payregt.getDouble(i, "amt") == 0) {
        payregt.deleteRow(i);
      }
    }
    SqlTable payregdepo = entity.getData("payregdepo");
    for (int i = payregdepo.size(); i >= 1; i--) {
      if (payregdepo.getDouble(i, "depoAmt") == 0) {
        payregdepo.deleteRow(i);
      }
    }
    return msgs;
  }

  /**
   * Each invoice line without a source transaction (sTranId 0) gets a row-specific locator on one
   * REQUIRED_FIELD message. The message is returned only when at least one such row exists.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 5)
  public List<CheckMsg> checkCompulsoryFields(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    List<CheckMsg> msgs = ListLib.newList();
    CheckMsg validError = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);

    SqlTable payregt = entity.getData("payregt");
    for (int i = 1; i <= payregt.size(); i++) {
      if ("invoice".equals(payregt.getString(i, "settleType")) && payregt.getLong(i, "sTranId") == 0) {
        MsgLocator locator = new MsgLocator("payregt", "sTranId");
        locator.setRow(i);
        validError.getLocators().add(locator);
      }
    }
    if (validError.getLocators().size() > 0) {
      msgs.add(validError);
    }

    return msgs;
  }

  /**
   * Flags payregt rows that share sTranId, curId and sTranType with another row. Each flagged row
   * gets two locators, on sTranId and on curId.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
  public List<CheckMsg> duplicateDepositSettlementChk(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    List<CheckMsg> msgs = ListLib.newList();
    CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "ce01_ac.duplicatedSTran");
    validError.setInfo_desc(CawGlobal.getMess("ce01_ac.duplicatedSTran"));
    boolean isDuplicated = false;
    SqlTable payregt = entity.getData("payregt");
    long sTranId = 0;
    long curId = 0;
    String sTranType = "";
    for (int i = 1; i <= payregt.size(); i++) {
      // A sTranType of "--" is turned into an empty string on the row before it is read for
      // comparison.
      if (payregt.getString(i, "sTranType").equals("--")) {
        payregt.setValue(i, "sTranType", "");
      }
      String settleType = payregt.getString(i, "settleType");
      sTranType = payregt.getString(i, "sTranType");
      sTranId = payregt.getLong(i, "sTranId");
      curId = payregt.getLong(i, "curId");

      // A deposit line with no source transaction and an empty type is not checked as a row i.
      if (settleType.equals("deposit") && sTranType.isEmpty() && sTranId == 0) {
        continue;
      }
      // Every pair is checked from both sides, so both rows of a duplicate pair are flagged. A row
      // matching two others gets two sets of locators.
      for (int j = 1; j <= payregt.size(); j++) {
        if ((i != j) && payregt.getLong(j, "sTranId") == sTranId
            && payregt.getLong(j, "curId") == curId
            && sTranType.equals(payregt.getString(j, "sTranType"))) {
          isDuplicated = true;
          MsgLocator locator = new MsgLocator("payregt", "sTranId");
          locator.setRow(i);
          validError.getLocators().add(locator);
          locator = new MsgLocator("payregt", "curId");
          locator.setRow(i);
          validError.getLocators().add(locator);
        }
      }
    }

    if (validError.getLocators().size() > 0 || isDuplicated) {
      msgs.add(validError);
    }

    return msgs;
  }

  /**
   * Blocks saving a payment that belongs to a multi-payment (multiPayId nonzero). The save is
   * allowed when the JSON carries from_bpm true, isFromMultiPay true, or acAction "void" or
   * "unvoid".
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
  public List<CheckMsg> saveMultiPayment(SeSaveParam param) {
    List<CheckMsg> msgs = ListLib.newList();
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();

    if (mainData.getLong(1, "multiPayId") != 0 && !ConvertLib.toBoolean(param.getJsonParam().getBoolean("from_bpm"))) {
      JSONObject saveParamJSON = param.getJsonParam();
      // If isFromMultiPay is present it must hold a Boolean, because the value is cast directly.
      if ((!saveParamJSON.containsKey("isFromMultiPay")
             || !((Boolean) saveParamJSON.get("isFromMultiPay")))
          && !MacUtil.isIn(
                           ConvertLib.toString(saveParamJSON.get("acAction")), new String[] {"void", "unvoid"})) {
        CheckMsg validError =
                        CheckMsgLib.createMsg(CawError.FAILED_SAVE, "ce01_ac.cannotAlterFromMultipay");
        validError.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotAlterFromMultipay"));
        msgs.add(validError);
      }
    }
    return msgs;
  }

  /**
   * Reloads the stored payment by entity id and, when it belongs to a multi-payment, appends SQL
   * to the delete parameter's after-list. Returns null on every path. When the SqlEntity EAO is
   * unavailable it logs an error and adds nothing.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 100)
  public CheckMsg deletePayment(SeDeleteParam param) {
    CheckMsg msg = null;
    String moduleName = param.getModule();
    SqlEntity entity = null;
    SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
    if (curdEao == null) {
      CawLog.error("SqlEntityEAOLocal is null");
      return null;
    }

    SeReadParam readParam = new SeReadParam(moduleName);
    readParam.setEntityId(param.getEntityId());
    entity = curdEao.loadEntity(readParam);
    if (entity == null) {
      return msg;
    }
    SqlTable mainData = entity.getMainData();

    long multiPayId = mainData.getLong(1, "multiPayId");
    long beId = mainData.getLong(1, "beId");
    long AIId = mainData.getLong(1, "AIId");
    long sTranId = mainData.getLong(1, "id");
    JSONObject deleteParamJSON = param.getJsonParam();

    // A payment without a multi-payment needs no extra SQL.
    if (multiPayId != 0) {
      // When the delete comes from the multi-payment itself, the creditor row is only unlinked by
      // setting payId to 0, and every multi-payment table's iRev is raised by one.
      if ((deleteParamJSON.containsKey("isFromMultiPay")
          && ((Boolean) deleteParamJSON.get("isFromMultiPay"))) ) {
        StringBuffer sb = new StringBuffer();
        sb.append(" update multipaycreditor a");
        sb.append(" set a.payId = 0 ");
        sb.append(" where a.beId = " + beId + " ");
        sb.append(" and a.hId = " + multiPayId + " ");
        sb.append(" and a.AIId = " + AIId + " ");
        sb.append(" and a.payId = " + sTranId + " ;");
        param.getSqlAfter().add(sb.toString());

        sb = new StringBuffer();
        sb.append(" update mainmultipay a set a.iRev = a.iRev + 1 where a.id = " + multiPayId + ";");
        sb.append(" update remmultipay a set a.iRev = a.iRev + 1 where a.hId = " + multiPayId + ";");
        sb.append(" update multipayt a set a.iRev = a.iRev + 1 where a.hId = " + multiPayId + ";");
        sb.append(
            " update multipaydepo a set a.iRev = a.iRev + 1 where a.hId = " + multiPayId + ";");
        sb.append(" update multipaycreditor a set a.iRev = a.iRev + 1 where a.hId = " + multiPayId + ";");
        sb.append(" update multipaydbt a set a.iRev = a.iRev + 1 where a.hId = " + multiPayId + ";");
        param.getSqlAfter().add(sb.toString());
      } else {
        // Otherwise the multi-payment is loaded to read its current iRev. If it no longer exists,
        // no SQL is added.
        Module multiPayModule = CawGlobal.getModule("multiPay");
        SeReadParam multiPayReadParam = new SeReadParam(multiPayModule.getName());
        multiPayReadParam.setEntityId(multiPayId);
        SqlEntity multiPayEntity = curdEao.loadEntity(multiPayReadParam);
        if (multiPayEntity == null) {
          return msg;
        }
        int iRev = multiPayEntity.getMainData().getInteger(1, "iRev");
        DdTable table = CawGlobal.getDDTable(multiPayModule.getMainTable());

        StringBuffer sb = new StringBuffer();
        // The insert statement from EaoLib.getInsertMirSql, built from the multi-payment module,
        // its id, its current iRev and its main table definition, is queued before the deletes.
        sb.append(EaoLib.getInsertMirSql(multiPayModule, multiPayId, iRev, table) + ";");
        param.getSqlAfter().add(sb.toString());

        // The dbt, depo and t deletes each join through the creditor row whose payId is this
        // payment. They must come before the creditor row is deleted, or their joins would match
        // nothing. Each child table links on its own AIId and virtual department columns.
        sb = new StringBuffer();
        sb.append(" delete b from multipaycreditor a, multipaydbt b ");
        sb.append(" where a.hId = " + multiPayId + " ");
        sb.append(" and a.beId = " + beId + " ");
        sb.append(" and a.AIId = " + AIId + " ");
        sb.append(" and a.hId = b.hId ");
        sb.append(" and a.AIId = b.AIId ");
        sb.append(" and a.AIType = b.AIType ");
        sb.append(" and a.virDeptId = b.virDeptId ");
        sb.append(" and a.payId = " + sTranId + " ;");
        param.getSqlAfter().add(sb.toString());

        sb = new StringBuffer();
        sb.append(" delete b from multipaycreditor a, multipaydepo b ");
        sb.append(" where a.hId = " + multiPayId + " ");
        sb.append(" and a.beId = " + beId + " ");
        sb.append(" and a.AIId = " + AIId + " ");
        sb.append(" and a.hId = b.hId ");
        sb.append(" and a.AIId = b.applyAIId ");
        sb.append(" and a.AIType = b.AIType ");
        sb.append(" and a.virDeptId = b.applyVirDeptId ");
        sb.append(" and a.payId = " + sTranId + " ;");
        param.getSqlAfter().add(sb.toString());

        sb = new StringBuffer();
        sb.append(" delete b from multipaycreditor a, multipayt b ");
        sb.append(" where a.hId = " + multiPayId + " ");
        sb.append(" and a.beId = " + beId + " ");
        sb.append(" and a.AIId = " + AIId + " ");
        sb.append(" and a.hId = b.hId ");
        sb.append(" and a.AIId = b.settleAIId ");
        sb.append(" and a.AIType = b.AIType ");
        sb.append(" and a.virDeptId = b.settleVirDeptId ");
        sb.append(" and a.payId = " + sTranId + " ;");
        param.getSqlAfter().add(sb.toString());

        // The creditor row for this payment is removed last, once its child rows are gone.
        sb = new StringBuffer();
        sb.append(" delete a from multipaycreditor a");
        sb.append(" where a.hId = " + multiPayId + " ");
        sb.append(" and a.beId = " + beId + " ");
        sb.append(" and a.AIId = " + AIId + " ");
        sb.append(" and a.payId = " + sTranId + " ;");
        param.getSqlAfter().add(sb.toString());

        // All six multi-payment tables get iRev raised by one, as in the unlink branch.
        sb = new StringBuffer();
        sb.append(" update mainmultipay a set a.iRev = a.iRev + 1 where a.id = " + multiPayId + ";");
        sb.append(" update remmultipay a set a.iRev = a.iRev + 1 where a.hId = " + multiPayId + ";");
        sb.append(" update multipayt a set a.iRev = a.iRev + 1 where a.hId = " + multiPayId + ";");
        sb.append(
                  " update multipaydepo a set a.iRev = a.iRev + 1 where a.hId = " + multiPayId + ";");
        sb.append(
                  " update multipaycreditor a set a.iRev = a.iRev + 1 where a.hId = " + multiPayId + ";");
        sb.append(" update multipaydbt a set a.iRev = a.iRev + 1 where a.hId = " + multiPayId + ";");
        param.getSqlAfter().add(sb.toString());
      }
    }
    return msg;
  }

  /**
   * Returns true unless the module named by the source transaction type has a checkOverSettlement
   * parameter, in which case that parameter's boolean value decides. An unknown module also gives
   * true.
   */
  private boolean checkOverSettlement(String sTranType) {
    boolean check = true;
    Module module = CawGlobal.getModule(sTranType);

    if (module != null && module.getParam().containsKey("checkOverSettlement")) {
      check = ConvertLib.toBoolean(module.getParam().get("checkOverSettlement"));
    }

    return check;
  }

}
