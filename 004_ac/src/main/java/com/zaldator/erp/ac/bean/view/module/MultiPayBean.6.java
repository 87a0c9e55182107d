package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.WebUtil;
import java.util.Date;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acMultiPay")
@ViewScoped
public class MultiPayBean extends MacAcCalcModuleBean {
  public long selectedCreditorId = 0;
  public long selectedCreditorVirDeptId = 0;
  public String selectedAIType = "";

  private SqlTable subFTDepoUsed = new SqlTable();
  public SqlTable subFTInvSetDepoRec = new SqlTable();

  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if ("subFTInvSetDepoRec".equals(tableName)) {
      // Column names ending in "AI" plus digits are editable only on deposit rows. Invoice rows
      // return false here, and any other settleType falls through to the checks below.
      if (columnName.matches("AI\\d+$")) {
        if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType")))
          return true;
        else if ("invoice".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
          return false;
        }
      }else {
        // deposit rows flagged as referenced are locked
        if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))
            && subFTInvSetDepoRec.getBoolean(rowIndex, "isRef")) {
          return false;
        }
      }
      if (isIn(columnName, new String[]{"curId"})) {
        // Currency can only be picked on a deposit row that is not yet linked to a source
        // transaction (sTranType empty).
        return "deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))
            && "".equals(subFTInvSetDepoRec.getString(rowIndex, "sTranType"));
      }else if(isIn(columnName, new String[]{"rate"})) {
        // The rate is locked when the row is already in domestic currency, because that rate is
        // fixed at 1.
        return subFTInvSetDepoRec.getLong(rowIndex, "curId") != getDomCurId();
      }
      if (isIn(columnName, new String[]{"eDiscAmtMax","eDiscAmtUsed","eDiscAmtAvail","eDiscAmt","domEDiscAmt"})) {
        if("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType")))
          return false;
        if(isIn(columnName, new String[]{"eDiscAmt"})) {
          // Early discount is allowed only while the discount cut-off (cpDate) is on or after the
          // transaction date. assign_date zeroes the amounts once this stops holding.
          return subFTInvSetDepoRec.getValue(rowIndex, "cpDate") != null &&
              ((Date)subFTInvSetDepoRec.getValue(rowIndex, "cpDate")).compareTo((Date)getMainData().getValue(1, "tDate")) >= 0;
        }
      }else if("sTranId".equals(columnName)) {
          // The parent's rules come first, so this method can only narrow editability for sTranId,
          // never widen it.
          boolean isContinue = super.footerCellEditable(tableName, rowIndex, columnName);
          if (!isContinue) {
            return false;
          }
          if (selectedCreditorId <= 0) {
            return false;
          }
          if(!"deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
            if("".equals(subFTInvSetDepoRec.getString(rowIndex, "sTranType")))
              return false;
            return true;
          } else {
            if("".equals(subFTInvSetDepoRec.getString(rowIndex, "sTranType")))
              return false;
            // A deposit can take a source transaction only for vendor rows, and only when the
            // ce01_trdg app is present.
            return "ven".equals(subFTInvSetDepoRec.getString(rowIndex, "AIType")) && AppManager.getApp("ce01_trdg") != null;
          }
      }else if ("AIId".equals(columnName)) {
          if (getSelectedCreditorId() > 0)
            return true;
          else
            return false;
      } else if ("sTranType".equals(columnName)) {
        // Returning nothing here lets a selected creditor fall through to the parent's rule at the
        // end.
        if (selectedCreditorId <= 0)
          return false;
      }else if("venInvNo".equals(columnName)) {
        return !"deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"));
      }
    } else if ("subFTDepoUsed".equals(tableName)) {
      if (isIn(columnName, new String[]{"rate"})) {
        return subFTDepoUsed.getLong(rowIndex, "curId") != getDomCurId();
      } else if ("domDepoAmt".equals(columnName)) {
        return FinanceUtil.isAllowEditDomAmt(getBeId());
      }
    } else if ("multipaycreditor".equals(tableName)) {
      // Fetched once per call and indexed by the same rowIndex as the table being asked about.
      SqlTable multipaycreditor = this.getCreditorDetails();
      if ("loadGroupCo".equals(columnName)) {
        return MacUtil.isEnabledGroupCo(getBeId());
      }
      if ("rate".equals(columnName)) {
        return multipaycreditor.getLong(rowIndex, "curId") != MacUtil.getDomCurId(getBeId());
      }
      if ("curId".equals(columnName)) {
        return !multipaycreditor.getBoolean(rowIndex, "isFixedCur");
      }
      if ("slmId".equals(columnName)) {
        return multipaycreditor.getLong(rowIndex, "accId") != 0L;
      }
    }
    return super.footerCellEditable(tableName, rowIndex, columnName);
  }

  @Override
  public String getFooterCellStyleClass(String tableName, int rowIndex, String columnName) {
    return super.getFooterCellStyleClass(tableName, rowIndex, columnName);
  }

  @Override
  public boolean beforeFooterDelete(String tableName, int rowIndex) {
    if (tableName.equals("multipaycreditor")) {
      SqlTable multipaycreditor = this.getCreditorDetails();
      long aiId = multipaycreditor.getLong(rowIndex, "AIId");
      String aiType = multipaycreditor.getString(rowIndex, "AIType");
      long virDeptId = multipaycreditor.getLong(rowIndex, "virDeptId");
      // Stored deposit, footer and debit rows for this creditor are removed before the parent
      // delete runs, so that no orphans remain for a creditor that no longer exists.
      this.deleteDBDepo(aiType, aiId, virDeptId);
      this.deleteDBMainFooter(aiType, aiId, virDeptId);
      this.deleteDBDbt(aiType, aiId, virDeptId);
      // Deleting the row shown in the sub tables resets the selection to row 0 and empties those
      // tables, so they stop showing the removed creditor.
      if (this.getSelectedRow() == rowIndex) {
        this.setSelectedRow(0);
        this.refreshUIFooterData("", 0, 0);
      }
      MacWebUtil.reloadEditTable("subFTDepoUsed");
      MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
    }
    return super.beforeFooterDelete(tableName, rowIndex);
  }

  @Override
  public void afterFooterDelete(String tableName) {
    super.afterFooterDelete(tableName);
    // Creditor totals depend on these two tables, so an edit there has to refresh the creditor
    // grid.
    if ("subFTInvSetDepoRec".equals(tableName) || "subFTDepoUsed".equals(tableName)) {
      this.updateAllCreditorDetails();
      MacWebUtil.reloadEditTable("multipaycreditor");
    }
    // Runs for every table, including the creditor table itself.
    calSummaryFields();
  }

  public void updateLabel() {
    final String sym = getDomSym();
    setDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ")");
    setCurDepoAmtLabel(
        CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
    setFooterAmtLabel(CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ")");
    setFooterCurDomAmtLabel(
        CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
    setFooterDomEdiscAmtLabel(CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ")");
    setFooterCurDomEdiscAmtLabel(
        CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");

  }

  /**
   * Returns an empty symbol when there is no domestic currency or the lookup finds nothing, so the
   * labels read "()".
   */
  public String getDomSym() {
    String curSym = "";
    if (getDomCurId() != 0) {
      SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
      if (cur != null && cur.size() > 0)
        curSym = cur.getValueStr(1, "sym");
    }
    return curSym;
  }

  private boolean isDateInvalid() {
    boolean isInvalid = false;
    // tDate is dereferenced without a null check, so the main record must already have a
    // transaction date.
    Date tDate = (Date) getMainData().getValue(1, "tDate");
    long aiId = this.getSelectedCreditorId();
    if (aiId > 0) {
      // This pass is already covered by the unconditional loop below. Both set the same flag.
      for (int i = 1; i <= subFTInvSetDepoRec.size(); i++) {
        if (subFTInvSetDepoRec.getValue(i, "invDate") != null
            && tDate.compareTo((Date) subFTInvSetDepoRec.getValue(i, "invDate")) < 0) {
          isInvalid = true;
          break;
        }
      }
    }
    for (int i = 1; i <= subFTInvSetDepoRec.size(); i++) {
      if (subFTInvSetDepoRec.getValue(i, "invDate") != null
          && tDate.compareTo((Date) subFTInvSetDepoRec.getValue(i, "invDate")) < 0) {
        isInvalid = true;
        break;
      }
    }
    // Deposit-used rows are checked only when no invoice row has already failed.
    for (int i = 1; i <= subFTDepoUsed.size()
        && !isInvalid; i++) {
      if (subFTDepoUsed.getValue(i, "invDate") != null
          && tDate.compareTo((Date) subFTDepoUsed.getValue(i, "invDate")) < 0) {
        isInvalid = true;
        break;
      }
    }
    // Asks the user before dates are cleared. The answer is handled elsewhere under the
    // "dateChange" key.
    if (isInvalid) {
      WebUtil.askif("dateChange",
          CawGlobal.getMess("ce01_core.clearIncorrectDateData") + " <br>"
              + CawGlobal.getMess("ce01_core.wannerContinue"),
          null);
    }
    return isInvalid;
  }

  /**
   * Zeroes the early discount on every row whose cut-off date falls before the new transaction
   * date, in both the stored footer and the selected creditor's rows, then recalculates the
   * creditor totals.
   */
  private void assign_date() {
    final SqlTable multipayt = getMainFooter();
    for (int i = 1; i <= multipayt.size(); i++) {
      if (multipayt.getValue(i, "cpDate") != null && ((Date) multipayt.getValue(i, "cpDate"))
          .compareTo((Date) getMainData().getValue(1, "tDate")) < 0) {
        multipayt.setValue(i, "eDiscAmt", 0);
        multipayt.setValue(i, "domEDiscAmt", 0);
        multipayt.setValue(i, "curDomEDiscAmt", 0);
      }
    }

    for (int i = 1; i <= subFTInvSetDepoRec.size(); i++) {
      if (subFTInvSetDepoRec.getValue(i, "cpDate") != null && ((Date) subFTInvSetDepoRec.getValue(i, "cpDate"))
          .compareTo((Date) getMainData().getValue(1, "tDate")) < 0) {
        subFTInvSetDepoRec.setValue(i, "eDiscAmt", 0);
        subFTInvSetDepoRec.setValue(i, "domEDiscAmt", 0);
        subFTInvSetDepoRec.setValue(i, "curDomEDiscAmt", 0);
      }
    }
    // This recalculation must follow the zeroing so the creditor totals reflect the removed
    // discounts.
    this.updateCreditorDetails("", 0, 0, true, false);

    MacWebUtil.reloadEditTable("multipayt");
  }

  @Override
  public void assign_cur() {
    this.setRateField();
    this.setCurSym();
    updateSummaryUI();
  }

  public double calCreditorCreditAmt(String aiTypeName, long AIId, long virDeptId) {
    SqlTable multipaycreditor = this.getCreditorDetails();
    SqlTable multipaytCalTable = new SqlTable();
    SqlTable depoUsedCalTable = new SqlTable();
    double ttlCurDomSetAmt = 0;
    double ttlCurDomDepoUsedAmt = 0;
    double ttlCurDomDepoReceivedAmt = 0;

    // The match must be on all three keys (type, id and virtual department). If any one differs,
    // the totals come from the stored footers, so a creditor that is partly selected never mixes
    // the two sources.
    if (selectedAIType.equals(aiTypeName) && selectedCreditorId == AIId
        && selectedCreditorVirDeptId == virDeptId) {
      multipaytCalTable = subFTInvSetDepoRec;
      depoUsedCalTable = subFTDepoUsed;
    }else {
      multipaytCalTable = getMainFooter();
      depoUsedCalTable = getDepo();
    }
    if (multipaytCalTable != null && multipaytCalTable.size() > 0) {
      for (int i = 1; i <= multipaytCalTable.size(); i++) {
        if (multipaytCalTable.getString(i, "AIType").equals(aiTypeName)
            && multipaytCalTable.getLong(i, "settleAIId") == AIId && multipaytCalTable.getLong(i, "settleVirDeptId") == virDeptId) {
          if (multipaytCalTable.getString(i, "settleType").equals("invoice"))
            ttlCurDomSetAmt += multipaytCalTable.getDouble(i, "curDomAmt");
          if (multipaytCalTable.getString(i, "settleType").equals("deposit"))
            ttlCurDomDepoReceivedAmt += multipaytCalTable.getDouble(i, "curDomAmt");
        }
      }
    }
    if (depoUsedCalTable != null && depoUsedCalTable.size() > 0) {
      for (int i = 1; i <= depoUsedCalTable.size(); i++) {
        if (depoUsedCalTable.getString(i, "AIType").equals(aiTypeName) && depoUsedCalTable.getLong(i, "applyAIId") == AIId
            && depoUsedCalTable.getLong(i, "applyVirDeptId") == virDeptId)
          ttlCurDomDepoUsedAmt += depoUsedCalTable.getDouble(i, "curDomDepoAmt");
      }
    }
    double creditAmt = 0;
    for (int i = 1; i <= multipaycreditor.size(); i++) {
      // Unlike the totals above, this match ignores virDeptId, so two rows that differ only by
      // virtual department share the first row's ttlCrAmt and ttlDrAmt.
      if (multipaycreditor.getLong(i, "AIId") == AIId
          && multipaycreditor.getString(i, "AIType").equals(aiTypeName)) {
        // Credit = ttlCrAmt - ttlDrAmt - settled + early discount - deposits received + deposits
        // used. For example, 1000 - 200 - 300 + 10 - 100 + 50 = 460. Only the first matching
        // creditor row counts, and the result is 0 if none matches.
        creditAmt = multipaycreditor.getDouble(i, "ttlCrAmt") - multipaycreditor.getDouble(i, "ttlDrAmt")
            - ttlCurDomSetAmt + multipaycreditor.getDouble(i, "ttlEDiscAmt") - ttlCurDomDepoReceivedAmt + ttlCurDomDepoUsedAmt;
        break;
      }
    }
    return creditAmt;
  }

  public void calRecordCount() {
    final SqlTable multipayt = getMainFooter();
    double recCount = 0;
    for (int i = 1; i <= multipayt.size(); i++) {
      if (multipayt.getBoolean(i, "settle")) {
        recCount += 1;
      }
    }
    // Counts only the stored footer rows marked settle. Rows still being edited for the selected
    // creditor are not counted.
    setVariable("recCount", recCount);
    this.updateSummaryUI();
  }

  public double calCreditorSettledAmt(String AIType, long AIId, long virDeptId) {
    SqlTable multipayt = new SqlTable();
    if (AIType.equals(selectedAIType) && AIId == selectedCreditorId && virDeptId == selectedCreditorVirDeptId)
      multipayt = subFTInvSetDepoRec;
    else
      multipayt = getMainFooter();
    double ttlDomSettledAmt = 0;
    for (int i = 1; i <= multipayt.size(); i++) {
      if ("invoice".equals(multipayt.getString(i, "settleType"))
          && multipayt.getLong(i, "settleAIId") == AIId 
          && multipayt.getString(i, "AIType").equals(AIType)
          && multipayt.getLong(i, "settleVirDeptId") == virDeptId)
        ttlDomSettledAmt += multipayt.getDouble(i, "curDomAmt");
    }
    return ttlDomSettledAmt;
  }

  public double calCreditorReceivedAmt(String AIType, long AIId, long virDeptId) {
    SqlTable multipayt = new SqlTable();
    if (AIType.equals(selectedAIType) && AIId == selectedCreditorId && virDeptId == selectedCreditorVirDeptId)
      multipayt = subFTInvSetDepoRec;
    else
      multipayt = getMainFooter();
    double ttlDomReceivedAmt = 0;
    for (int i = 1; i <= multipayt.size(); i++) {
      if ("deposit".equals(multipayt.getString(i, "settleType"))
          && multipayt.getLong(i, "settleAIId") == AIId
          && multipayt.getString(i, "AIType").equals(AIType)
          && multipayt.getLong(i, "settleVirDeptId") == virDeptId)
        ttlDomReceivedAmt += multipayt.getDouble(i, "curDomAmt");
    }
    return ttlDomReceivedAmt;
  }

  public double calCreditorEDiscAmt(String AIType, long AIId, long virDeptId) {
    SqlTable multipayt = new SqlTable();
    if (AIType.equals(selectedAIType) && AIId == selectedCreditorId && virDeptId == selectedCreditorVirDeptId)
      multipayt = subFTInvSetDepoRec;
    else
      multipayt = getMainFooter();
    double ttlDomEDiscAmt = 0;
    for (int i = 1; i <= multipayt.size(); i++) {
      if ("invoice".equals(multipayt.getString(i, "settleType"))
          && multipayt.getLong(i, "settleAIId") == AIId
          && multipayt.getString(i, "AIType").equals(AIType)
          && multipayt.getLong(i, "settleVirDeptId") == virDeptId)
        ttlDomEDiscAmt += multipayt.getDouble(i, "curDomEDiscAmt");
    }
    return ttlDomEDiscAmt;
  }

  public double calCreditorDepoAppliedAmt(String AIType, long AIId, long virDeptId) {
    double ttlDomDepoAppliedAmt = 0;
    SqlTable depoFooter = new SqlTable();
    if (AIType.equals(selectedAIType) && AIId == selectedCreditorId && virDeptId == selectedCreditorVirDeptId)
      depoFooter = subFTDepoUsed;
    else
      depoFooter = getDepo();
    for (int i = 1; i <= depoFooter.size(); i++) {
      // Rows with no source transaction (sTranId 0) are not counted as applied deposit.
      if (depoFooter.getLong(i, "sTranId") != 0L && depoFooter.getLong(i, "applyAIId") == AIId
          && depoFooter.getString(i, "AIType").equals(AIType)
          && depoFooter.getLong(i, "applyVirDeptId") == virDeptId)
        ttlDomDepoAppliedAmt += depoFooter.getDouble(i, "curDomDepoAmt");
    }
    return ttlDomDepoAppliedAmt;
  }

  public double calCreditorDetailsAmt(String direction) {
    return calDbtAmt(direction, "", 0, 0, true);
  }

  public double calDbtAmt(String direction, String AIType, long AIId, long virDeptId) {
    return calDbtAmt(direction, AIType, AIId, virDeptId, false);
  }

  /**
   * "debit" sums rows with c_d == -1. Any other direction sums rows with c_d == 1. When isCalAll
   * is true, the creditor keys are ignored and every debit row is summed.
   */
  public double calDbtAmt(String direction, String AIType, long AIId, long virDeptId, boolean isCalAll) {
    double ttlDomAmt = 0;

    SqlTable multipaydbt = this.getDbt();
    for (int i = 1; i <= multipaydbt.size(); i++) {
      if ((isCalAll) || (multipaydbt.getLong(i, "AIId") == AIId && multipaydbt.getString(i, "AIType").equals(AIType)
          && multipaydbt.getLong(i, "virDeptId") == virDeptId)) {
        if ("debit".equals(direction)) {
          if (multipaydbt.getInteger(i, "c_d") == -1) {
            ttlDomAmt += multipaydbt.getDouble(i, "domAmt");
          }
        } else {
          if (multipaydbt.getInteger(i, "c_d") == 1) {
            ttlDomAmt += multipaydbt.getDouble(i, "domAmt");
          }
        }
      }
    }
    return ttlDomAmt;
  }

  public void clearMainFooter(int rowIndex) {
    clearMainFooter(rowIndex, false);
  }

  /**
   * Resets a settlement row to empty values. Dates are set to the empty time rather than null, so
   * the null checks elsewhere do not treat the row as missing. The creditor fields are cleared
   * only when isClearAI is true.
   */
  public void clearMainFooter(int rowIndex, boolean isClearAI) {
    subFTInvSetDepoRec.setValue(rowIndex, "sTranId", 0L);
    subFTInvSetDepoRec.setValue(rowIndex, "sTranTypeMess", "");
    if (isClearAI) {
      subFTInvSetDepoRec.setValue(rowIndex, "AIId", 0L);
      subFTInvSetDepoRec.setValue(rowIndex, "AIName", "");
      subFTInvSetDepoRec.setValue(rowIndex, "settleAIId", 0L);
      subFTInvSetDepoRec.setValue(rowIndex, "settleAIName", "");
    }
    subFTInvSetDepoRec.setValue(rowIndex, "lot", "");
    subFTInvSetDepoRec.setValue(rowIndex, "invDate", DateLib.getEmptyTime());
    subFTInvSetDepoRec.setValue(rowIndex, "cpDate", DateLib.getEmptyTime());
    subFTInvSetDepoRec.setValue(rowIndex, "curId", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "invRate", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "rate", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "invNetAmt", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "paidAmt", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "bal", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "amt", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "domAmt", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmtMax", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmtUsed", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmtAvail", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmt", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "domEDiscAmt", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt", 0);
    subFTInvSetDepoRec.setValue(rowIndex, "venInvNo", "");
  }

}
