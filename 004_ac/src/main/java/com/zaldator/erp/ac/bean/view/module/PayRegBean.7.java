package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.ApQueryUtil;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acPayReg")
@ViewScoped
public class PayRegBean extends MacAcCalcModuleBean {

  public int currentRowIndex = 0;

  private Date startDate;

  private Date endDate;

  private Date sDueDate;

  private Date eDueDate;

  private String sStaffCode;

  private String eStaffCode;

  private String drAmtLabel = "";

  private String crAmtLabel = "";

  private String depoAmtLabel = "";

  private String footerAmtLabel = "";

  private String footerDomEdiscAmtLabel = "";

  private String footerCurDomEdiscAmtLabel = "";

  private String sTranType = "";


  /**
   * Refreshes the invoice-type settlement rows of the footer with current outstanding figures.
   * Only rows with a non-zero sTranId, settleType "invoice" and one of the five invoice
   * transaction types are sent to the query, and the same filter is applied again when writing
   * results back, so other rows are never touched.
   */
  public void reloadOsBalance() {

    SqlTable payregt = getMainFooter();

    // genEmptyTable gives a table with the footer's columns and no rows, so the XML key list is
    // built from the same field names the footer uses.
    SqlTable invSetList = payregt.genEmptyTable();
    int row = 0;

    for (int i = 1; i <= payregt.size(); i++) {
      if (payregt.getLong(i, "sTranId") != 0 && "invoice".equals(payregt.getString(i, "settleType"))
              && MacUtil.isIn(payregt.getString(i, "sTranType"), new String[] {"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
        row = invSetList.addRow();
        invSetList.setLong(row, "sTranId", payregt.getLong(i, "sTranId"));
        invSetList.setString(row, "sTranType", payregt.getString(i, "sTranType"));
      }
    }

    // When no footer row qualifies, nothing is queried and the footer is left unchanged.
    if (invSetList != null && invSetList.size() > 0) {
      String invList = MacXMLUtil.buildXmlString(invSetList, new String[] {"sTranId", "sTranType"},
              new String[] {"sTranId", "sTranType"});

      // These fields act as the search range for load_outstandingInvoice: transaction dates from
      // the empty time up to this document's tDate, and an unrestricted due date, staff and
      // transaction type range. They have to be set before the call, and they stay set on the bean
      // afterwards.
      startDate = DateLib.getEmptyTime();
      endDate = (Date) getMainData().getValue(1, "tDate");
      sDueDate = DateLib.getEmptyTime();
      eDueDate = DateLib.getMaxDate();
      sStaffCode = "";
      eStaffCode = "";
      sTranType = "";

      SqlTable invInfo = load_outstandingInvoice(invList);

      if (invInfo != null && invInfo.size() > 0) {
        for (int i = 1; i <= payregt.size(); i++) {
          // only apTran,apIni,pi,pdcoreSpi,prodSi can be set as invoice type
          if (payregt.getLong(i, "sTranId") != 0 && "invoice".equals(payregt.getString(i, "settleType"))
                  && MacUtil.isIn(payregt.getString(i, "sTranType"), new String[] {"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
            // Rows are matched on the pair sTranId and sTranType. The same id under two different
            // types counts as two separate transactions. Rows with no match keep their old values.
            int rec =
                    MacSqlTableLib.seek(invInfo, new String[] {"sTranId", "sTranType"}, payregt, new String[] {"sTranId", "sTranType"}, i);
            if (rec != -1) {
              payregt.setValue(i, "invDate", invInfo.getValue(rec, "tDate"));
              payregt.setValue(i, "cpDate", invInfo.getValue(rec, "cpDate"));
              payregt.setValue(i, "invNetAmt", invInfo.getValue(rec, "amt"));
              // paidAmt is taken from the query's "bal" column and the footer's bal from "balAmt".
              // The column names do not line up one to one, so keep this mapping when changing
              // either side.
              payregt.setValue(i, "paidAmt", invInfo.getValue(rec, "bal"));
              payregt.setValue(i, "bal", invInfo.getValue(rec, "balAmt"));

              // The maximum early-payment discount is the invoice amount times the rate as a
              // percentage, rounded to the amount decimals. For example, amt 1000 at eDiscRate 2
              // with 2 decimals gives 20.00. Available equals max minus the discount already used,
              // so 20.00 - 5.00 gives 15.00. It is not clamped, so it can go negative if more than
              // the max has already been used.
              payregt.setValue(i, "eDiscAmtMax",
                      MathLib.round(invInfo.getDouble(rec, "amt") * invInfo.getDouble(rec, "eDiscRate") / 100, getAmtDecimal()));
              payregt.setValue(i, "eDiscAmtUsed", invInfo.getValue(rec, "eDiscAmt"));
              payregt.setValue(i, "eDiscAmtAvail", payregt.getDouble(i, "eDiscAmtMax") - payregt.getDouble(i, "eDiscAmtUsed"));

              payregt.setValue(i, "venInvNo", invInfo.getValue(rec, "venInvNo"));
            }
          }
        }
      }
    }
  }

  /**
   * Fills footer rows from a deposit lookup, one row per lookup record. The first record reuses
   * currentRowIndex and later records get new rows. When fromEditInterAc is set, rows are appended
   * straight to the table with no table events.
   */
  public void assign_depositfooter(EditTable eTable, SqlTable lookupResult) {

    SqlTable payregt = getMainFooter();

    int rowHeader = 1;
    int rowIndex = currentRowIndex;

    // The header's virDeptId is taken from the first lookup record only while the header has none,
    // so an existing header value is never overwritten.
    if (getMainData().getLong(rowHeader, "virDeptId") == 0 && lookupResult.isFieldExist("virDeptId")) {
      getMainData().setValue(rowHeader, "virDeptId", lookupResult.getValue(1, "virDeptId"));
      MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1, "virDept");
      WebUtil.update(new String[] {getMTName() + "_virDeptId"});
    }

    int count = 1;
    for (int i = 1; i <= lookupResult.size(); i++) {
      // When virtual-department deposits are enabled, records from a different virDeptId than the
      // header are skipped. Skipped records do not advance count, so the next kept record still
      // reuses the current row.
      if (FinanceUtil.useVirDeptDepo(getBeId())) {
        if (lookupResult.isFieldExist("virDeptId")) {
          long virDeptId = getMainData().getLong(rowHeader, "virDeptId");
          if (lookupResult.getLong(i, "virDeptId") != virDeptId) {
            continue;
          }
        }
      }
      if (ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
        rowIndex = payregt.addRow();
      } else if (count != 1) {
        // If the addRow event is refused, the record is dropped instead of overwriting the
        // previous row.
        boolean flag = getTableModel("payregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);

        if (flag) {
          rowIndex = eTable.getNewIndex();
        } else {
          continue;
        }
      }

      payregt.setValue(rowIndex, "settle", false);
      payregt.setValue(rowIndex, "settleType", "deposit");

      payregt.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
      payregt.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));

      String sTranLookup = getFooterLookupType("payregt", rowIndex, "sTranId");
      payregt.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));
      payregt.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
      setLookupShow(true, sTranLookup, lookupResult, i, "");

      payregt.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
      payregt.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
      payregt.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
      // The settlement rate starts as the deposit's own rate.
      payregt.setValue(rowIndex, "rate", payregt.getValue(rowIndex, "invRate"));
      payregt.setValue(rowIndex, "amt", 0);
      payregt.setValue(rowIndex, "domAmt", 0);
      payregt.setValue(rowIndex, "curDomAmt", 0);

      payregt.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "deposit"));
      payregt.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));
      payregt.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));

      // The lot is generated after sTranId is set on this row, because generateDepoLot reads the
      // footer's lot and sTranId columns.
      payregt.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, payregt, null, "lot", "sTranId"));

      payregt.setValue(rowIndex, "eDiscAmtMax", 0);
      payregt.setValue(rowIndex, "eDiscAmtUsed", 0);
      payregt.setValue(rowIndex, "eDiscAmtAvail", 0);
      payregt.setValue(rowIndex, "eDiscRate", 0);

      getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
      count++;
    }
    // After filling, a blank row is appended so the user can keep entering lines. This only
    // happens when the last filled row holds a transaction, and setTriggerAddRow(false) stops the
    // table from adding a second one.
    if (!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
      if (payregt.getLong(rowIndex, "sTranId") != 0) {
        getTableModel("payregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
        currentRowIndex = eTable.getNewIndex();
        eTable.setTriggerAddRow(false);
      }
    }

  }



  /**
   * Refreshes deposit settlement rows in the footer that point to orders. Only rows with
   * settleType "deposit" and sTranType po, pdcoreSjob or prodSpjob are refreshed, and placeholder
   * "--" types are excluded. The key is sTranType plus sTranId.
   */
  public void reloadOsDepoSettleBalance() {

    SqlTable payregt = getMainFooter();

    SqlTable depoSetList = payregt.genEmptyTable();
    int row = 0;

    for (int i = 1; i <= payregt.size(); i++) {
      if (payregt.getLong(i, "sTranId") != 0 && "deposit".equals(payregt.getString(i, "settleType"))
              && !"--".equals(payregt.getString(i, "sTranType"))
              && MacUtil.isIn(payregt.getString(i, "sTranType"), new String[] {"po", "pdcoreSjob", "prodSpjob"})) {
        row = depoSetList.addRow();
        depoSetList.setValue(row, "sTranType", payregt.getValueStr(i, "sTranType"));
        depoSetList.setLong(row, "sTranId", payregt.getLong(i, "sTranId"));
      }
    }

    if (depoSetList != null && depoSetList.size() > 0) {
      String orderList = MacXMLUtil.buildXmlString(depoSetList, new String[] {"sTranType", "sTranId"}, new String[] {"sTranType", "sTranId"});
      SqlTable orderInfo = load_depositBalance(orderList);

      if (orderInfo != null && orderInfo.size() > 0) {
        for (int i = 1; i <= payregt.size(); i++) {
          if (payregt.getLong(i, "sTranId") != 0 && "deposit".equals(payregt.getString(i, "settleType"))
                  && !"--".equals(payregt.getString(i, "sTranType"))
                  && MacUtil.isIn(payregt.getString(i, "sTranType"), new String[] {"po", "pdcoreSjob", "prodSpjob"})) {
            int rec = MacSqlTableLib.seek(orderInfo, new String[] {"sTranType", "sTranId"}, payregt, i);
            if (rec != -1) {
              payregt.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
              payregt.setValue(i, "invNetAmt", orderInfo.getValue(rec, "deposit"));
              payregt.setValue(i, "paidAmt", orderInfo.getValue(rec, "bal"));
              payregt.setValue(i, "bal", orderInfo.getValue(rec, "balAmt"));
            }
          }
        }
      }

    }
  }

  /**
   * Fills deposit-utilisation rows from a lookup. Unlike the footer version, it has no
   * virtual-department filter and always uses table events for new rows, even when fromEditInterAc
   * is set.
   */
  public void assign_depofooter(EditTable eTable, SqlTable lookupResult) {

    SqlTable payregdepo = getDepo();

    int rowHeader = 1;
    int rowIndex = currentRowIndex;

    if (getMainData().getLong(rowHeader, "virDeptId") == 0 && lookupResult.isFieldExist("virDeptId")) {
      getMainData().setValue(rowHeader, "virDeptId", lookupResult.getValue(1, "virDeptId"));
      MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1, "virDept");
      WebUtil.update(new String[] {getMTName() + "_virDeptId"});
    }

    for (int i = 1; i <= lookupResult.size(); i++) {
      if (i != 1) {
        boolean flag = getTableModel("payregdepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);

        if (flag) {
          rowIndex = eTable.getNewIndex();
        } else {
          continue;
        }
      }

      payregdepo.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
      payregdepo.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
      payregdepo.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));

      String sTranLookup = getFooterLookupType("payregdepo", rowIndex, "sTranId");
      payregdepo.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
      setLookupShow(true, sTranLookup, lookupResult, i, "sTran");

      String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
      payregdepo.setValue(rowIndex, "sorId", lookupResult.getValue(i, "sorId"));
      setLookupShow(true, sorLookup, lookupResult, i, "sor");

      payregdepo.setValue(rowIndex, "refType", lookupResult.getValue(i, "refType"));
      payregdepo.setValue(rowIndex, "refTypeMess", lookupResult.getValue(i, "refTypeMess"));

      payregdepo.setValue(rowIndex, "lot", lookupResult.getValue(i, "lot"));
      payregdepo.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
      payregdepo.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
      // rate is the current rate for the deposit's currency, while depositRate keeps the rate
      // recorded on the deposit itself.
      payregdepo.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));

      payregdepo.setValue(rowIndex, "depositRate", lookupResult.getValue(i, "rate"));
      payregdepo.setValue(rowIndex, "depoReceived", lookupResult.getValue(i, "amt"));
      payregdepo.setValue(rowIndex, "depoUsed", lookupResult.getValue(i, "bal"));
      payregdepo.setValue(rowIndex, "depoBal", lookupResult.getValue(i, "balAmt"));

      // Copies every analysis code column AI1 up to numAICode from the lookup.
      for (int j = 1; j <= ErpStaticVar.AICode.numAICode; j++) {
        payregdepo.setValue(rowIndex, "AI" + j, lookupResult.getValue(i, "AI" + j));
      }

      // The utilised amounts start at zero, and the user enters how much of the deposit to use.
      payregdepo.setValue(rowIndex, "depoAmt", 0);
      payregdepo.setValue(rowIndex, "domDepoAmt", 0);
      payregdepo.setValue(rowIndex, "curDomDepoAmt", 0);

      getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);

    }

    // add a new row if the last row holds a transaction
    if (!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
      if (payregdepo.getLong(rowIndex, "sTranId") != 0) {
        getTableModel("payregdepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
        currentRowIndex = eTable.getNewIndex();
        eTable.setTriggerAddRow(false);
      }
    }
  }

  /**
   * Reloads received, used and balance figures for every deposit row. The XML sent to the query
   * includes all rows, but only rows with a non-zero sTranId are written back.
   */
  public void reloadOsDepoBalance() {

    SqlTable payregdepo = getDepo();

    EditTable eTable = (EditTable) WebUtil.findComponent("payregdepo");

    if (payregdepo != null && payregdepo.size() > 0) {

      String orderList = MacXMLUtil.buildXmlString(payregdepo, new String[] {"sTranType", "sTranId", "refType", "sorId", "lot"},
              new String[] {"sTranType", "sTranId", "refType", "sorId", "lot"});

      SqlTable orderInfo = load_depositReceipt(orderList);

      if (orderInfo != null && orderInfo.size() > 0) {
        for (int i = 1; i <= payregdepo.size(); i++) {
          if (payregdepo.getLong(i, "sTranId") != 0) {
            // Matching uses sTranId, refType, sorId and lot but not sTranType, even though
            // sTranType is included in the query key list.
            int rec = MacSqlTableLib.seek(orderInfo, new String[] {"sTranId", "refType", "sorId", "lot"}, payregdepo, i);
            if (rec != -1) {
              String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId");
              String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
              setLookupShow(true, sTranLookup, orderInfo, rec, "sTran");
              setLookupShow(true, sorLookup, orderInfo, rec, "sor");

              payregdepo.setValue(i, "depoReceived", orderInfo.getValue(rec, "amt"));
              payregdepo.setValue(i, "depoUsed", orderInfo.getValue(rec, "bal"));
              payregdepo.setValue(i, "depoBal", orderInfo.getValue(rec, "balAmt"));
              payregdepo.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
            }
          }
        }
      }
    }
  }

  /**
   * Returns the remaining domestic balance of one transaction for this document's account item and
   * date. It returns 0 when sTranId is 0, when sTranType is empty, or when the query returns no
   * row. Only the first returned table is read.
   */
  public double getActualRemainDomBalance(long sTranId, String sTranType) {
    UserDto user = CawContext.getUser();

    long uId = user.getUid();
    double domRemainBalance = 0.0;


    long beId = getBeId();
    long multiPayId = getMainData().getLong(1, "multiPayId");
    long payRegId = getMainData().getLong(1, "id");
    Long AIId = getMainData().getLong(1, "AIId");
    String AIType = getMainData().getString(1, "AIType");

    String tdate = DateLib.dateToString((Date) getMainData().getValue(1, "tDate"));

    if (sTranId != 0 && !"".equals(sTranType)) {
      List<SqlTable> myTables =
              ApQueryUtil.getActualRemainDomBalance(beId, uId, AIType, AIId, payRegId, sTranId, multiPayId, sTranType, tdate, getModule());

      if (myTables != null) {
        SqlTable arBalance = myTables.get(0);

        if (arBalance != null && arBalance.size() > 0) {
          domRemainBalance = arBalance.getDouble(1, "bal");
        }

      }
      return domRemainBalance;
    } else {
      return 0.0;
    }
  }

  public void updateLabel() {
    String sym = getDomSym();
    setDrAmtLabel(CawGlobal.getMess("ce01_core.debit") + "(" + sym + ")");
    setCrAmtLabel(CawGlobal.getMess("ce01_core.credit") + "(" + sym + ")");
    setDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ")");
    setCurDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
    setFooterAmtLabel(CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ")");
    setFooterCurDomAmtLabel(CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
    setFooterDomEdiscAmtLabel(CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ")");
    setFooterCurDomEdiscAmtLabel(
            CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
  }

  /**
   * Returns the domestic currency symbol, or an empty string when no domestic currency is set or
   * the lookup finds nothing. Label texts then end in "()".
   */
  public String getDomSym() {
    String curSym = "";
    if (getDomCurId().longValue() != 0L) {
      SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
      if (cur != null && cur.size() > 0) {
        curSym = cur.getValueStr(1, "sym");
      }
    }
    return curSym;
  }


  public String getDrAmtLabel() {
    return drAmtLabel;
  }


  public void setDrAmtLabel(String drAmtLabel) {
    this.drAmtLabel = drAmtLabel;
  }


  public String getCrAmtLabel() {
    return crAmtLabel;
  }


  public void setCrAmtLabel(String crAmtLabel) {
    this.crAmtLabel = crAmtLabel;
  }


  public String getDepoAmtLabel() {
    return depoAmtLabel;
  }


  public void setDepoAmtLabel(String depoAmtLabel) {
    this.depoAmtLabel = depoAmtLabel;
  }


  public String getFooterAmtLabel() {
    return footerAmtLabel;
  }


  public void setFooterAmtLabel(String footerAmtLabel) {
    this.footerAmtLabel = footerAmtLabel;
  }


  public String getFooterDomEdiscAmtLabel() {
    return footerDomEdiscAmtLabel;
  }

  public void setFooterDomEdiscAmtLabel(String footerDomEdiscAmtLabel) {
    this.footerDomEdiscAmtLabel = footerDomEdiscAmtLabel;
  }

  public String getFooterCurDomEdiscAmtLabel() {
    return footerCurDomEdiscAmtLabel;
  }

  public void setFooterCurDomEdiscAmtLabel(String footerCurDomEdiscAmtLabel) {
    this.footerCurDomEdiscAmtLabel = footerCurDomEdiscAmtLabel;
  }
}
