/*
 * Backs a dialog that shows account balances in currencies other than the domestic one, grouped by
 * the dimensions the caller selects. On initialization the dialog parameters fill the fields.
 * initTableStru then builds the empty display table. loadAccRecord fetches balances through
 * AccountBalUtil, drops domestic-currency rows, groups the rest by the columns from
 * getGroupFieldsList and copies them into the table. getGroupFieldsList reads the flags taken from
 * the parameters, and isAI gives numbered access to the thirty AI flags. The page also gets
 * per-AI-code visibility variables and a virtual-department switch, and the confirm or cancel
 * action closes the dialog with the matching status.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.ac.bean.query.AccountBalUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * View-scoped JSF bean named acViewBalance, so its fields keep the dialog parameters and the
 * loaded table between requests on the same view.
 */
@ManagedBean(name = "acViewBalance")
@ViewScoped
public class ViewBalanceBean extends ViewBean {

  private static final long serialVersionUID = 1L;

  private SqlTable table; // for UI display

  // param
  private Long id;
  /**
   * These query parameters are passed to AccountBalUtil.loadAccBal. beId also selects the domestic
   * currency, the amount decimals, AI-code visibility and the enableVirDept setting.
   */
  private String moduleName;
  private Long beId;
  private Long accId;
  String tDate;
  private boolean needChkCurExpired;

  /**
   * Dimension flags read from the dialog parameters. When true, staff, cndept, pro, cus and ven
   * each add their id column to the grouping keys.
   */
  private boolean cus;
  private boolean ven;
  private boolean pro;
  private boolean staff;
  private boolean cndept;
  /**
   * Read from the parameters and exposed through its getter. Grouping adds virDeptId whether or
   * not this flag is set.
   */
  private boolean virDept;
  /**
   * ai1 to ai30 come from parameters AI1 to AI30 and are read by number through isAI.
   */
  private boolean ai1;
  private boolean ai2;
  private boolean ai3;
  private boolean ai4;
  private boolean ai5;
  private boolean ai6;
  private boolean ai7;
  private boolean ai8;
  private boolean ai9;
  private boolean ai10;
  private boolean ai11;
  private boolean ai12;
  private boolean ai13;
  private boolean ai14;
  private boolean ai15;
  private boolean ai16;
  private boolean ai17;
  private boolean ai18;
  private boolean ai19;
  private boolean ai20;
  private boolean ai21;
  private boolean ai22;
  private boolean ai23;
  private boolean ai24;
  private boolean ai25;
  private boolean ai26;
  private boolean ai27;
  private boolean ai28;
  private boolean ai29;
  private boolean ai30;

  /**
   * Casts the inherited controller, because getParam and closeDialog are used through the
   * DialogController type.
   */
  public DialogController getController() {
    return (DialogController) controller;
  }

  @Override
  public void initialized() {
    // Each parameter is converted through ConvertLib. The flags set below decide the grouping
    // columns, so they must be in place before loadAccRecord runs.
    setId(ConvertLib.toLong(getController().getParam("id")));
    setModuleName(ConvertLib.toString(getController().getParam("moduleName")));
    setBeId(ConvertLib.toLong(getController().getParam("beId")));
    setAccId(ConvertLib.toLong(getController().getParam("accId")));
    settDate(ConvertLib.toString(getController().getParam("tDate")));
    setNeedChkCurExpired(ConvertLib.toBoolean(getController().getParam("needChkCurExpired")));

    setCus(ConvertLib.toBoolean(getController().getParam("cus")));
    setVen(ConvertLib.toBoolean(getController().getParam("ven")));
    setPro(ConvertLib.toBoolean(getController().getParam("pro")));
    setStaff(ConvertLib.toBoolean(getController().getParam("staff")));
    setCndept(ConvertLib.toBoolean(getController().getParam("cndept")));
    setVirDept(ConvertLib.toBoolean(getController().getParam("virDept")));

    // The parameter keys are upper-case AI1 to AI30, while the fields are ai1 to ai30.
    setAi1(ConvertLib.toBoolean(getController().getParam("AI1")));
    setAi2(ConvertLib.toBoolean(getController().getParam("AI2")));
    setAi3(ConvertLib.toBoolean(getController().getParam("AI3")));
    setAi4(ConvertLib.toBoolean(getController().getParam("AI4")));
    setAi5(ConvertLib.toBoolean(getController().getParam("AI5")));
    setAi6(ConvertLib.toBoolean(getController().getParam("AI6")));
    setAi7(ConvertLib.toBoolean(getController().getParam("AI7")));
    setAi8(ConvertLib.toBoolean(getController().getParam("AI8")));
    setAi9(ConvertLib.toBoolean(getController().getParam("AI9")));
    setAi10(ConvertLib.toBoolean(getController().getParam("AI10")));
    setAi11(ConvertLib.toBoolean(getController().getParam("AI11")));
    setAi12(ConvertLib.toBoolean(getController().getParam("AI12")));
    setAi13(ConvertLib.toBoolean(getController().getParam("AI13")));
    setAi14(ConvertLib.toBoolean(getController().getParam("AI14")));
    setAi15(ConvertLib.toBoolean(getController().getParam("AI15")));
    setAi16(ConvertLib.toBoolean(getController().getParam("AI16")));
    setAi17(ConvertLib.toBoolean(getController().getParam("AI17")));
    setAi18(ConvertLib.toBoolean(getController().getParam("AI18")));
    setAi19(ConvertLib.toBoolean(getController().getParam("AI19")));
    setAi20(ConvertLib.toBoolean(getController().getParam("AI20")));
    setAi21(ConvertLib.toBoolean(getController().getParam("AI21")));
    setAi22(ConvertLib.toBoolean(getController().getParam("AI22")));
    setAi23(ConvertLib.toBoolean(getController().getParam("AI23")));
    setAi24(ConvertLib.toBoolean(getController().getParam("AI24")));
    setAi25(ConvertLib.toBoolean(getController().getParam("AI25")));
    setAi26(ConvertLib.toBoolean(getController().getParam("AI26")));
    setAi27(ConvertLib.toBoolean(getController().getParam("AI27")));
    setAi28(ConvertLib.toBoolean(getController().getParam("AI28")));
    setAi29(ConvertLib.toBoolean(getController().getParam("AI29")));
    setAi30(ConvertLib.toBoolean(getController().getParam("AI30")));

    // initTableStru must run first, because loadAccRecord clears and fills the table it creates.
    initTableStru();
    loadAccRecord();
    MacWebUtil.reloadEditTable("balTable");

    // Publishes one view variable per AI code. For example, an entry 5 -> false sets
    // aiCode_5_visible to false. Codes absent from the map get no variable.
    Map<Integer, Boolean> visibleMap = MacUtil.getIfAICodeVisible(beId);
    for(Map.Entry<Integer, Boolean> entry : visibleMap.entrySet()) {
      Integer aiCode = entry.getKey();
      Boolean show = entry.getValue();
      controller.setVariable("aiCode_" + aiCode + "_visible", show);
    }

    // The page reads this as enableVirDept. It depends only on beId, not on the virDept parameter.
    controller.setVariable("enableVirDept", VirDeptUtil.enableVirDept(beId));
  }

  /**
   * Builds a fresh empty table with currency, rate, amount, c_d and c_d2 columns, plus every
   * dimension column. Dimension columns that are not grouped on still exist, and loadAccRecord
   * leaves them unset.
   */
  public void initTableStru() {
    table = new SqlTable();

    table.addField(new SqlTableField("curId", Long.class));
    table.addField(new SqlTableField("sym", String.class));
    table.addField(new SqlTableField("rate", Double.class));
    table.addField(new SqlTableField("amt", Double.class));
    table.addField(new SqlTableField("domamt", Double.class));
    table.addField(new SqlTableField("c_d", Integer.class));
    table.addField(new SqlTableField("c_d2", Integer.class));

    table.addField(new SqlTableField("staffId", Long.class));
    table.addField(new SqlTableField("cnDeptId", Long.class));
    table.addField(new SqlTableField("virDeptId", Long.class));
    table.addField(new SqlTableField("proId", Long.class));
    table.addField(new SqlTableField("cusId", Long.class));
    table.addField(new SqlTableField("venId", Long.class));
    // Adds AI1 to AI30, the same names getGroupFieldsList produces.
    for(int i = 1; i <= 30; i++) {
      table.addField(new SqlTableField("AI" + i, Long.class));
    }
  }

  /**
   * Fills the display table from the first table returned by loadAccBal. If loadAccBal returns
   * null, or its first element is null, the table is not cleared and keeps the rows it had.
   * Otherwise domestic-currency rows are removed, the rest are grouped by getGroupFieldsList, and
   * each grouped row is copied in order.
   */
  public void loadAccRecord() {
    List<SqlTable> myTables = AccountBalUtil
        .loadAccBal(beId, accId, id, moduleName, tDate, needChkCurExpired);

    if (myTables != null) {
      SqlTable myResult = myTables.get(0);
      if (myResult != null) {
        // Deletes rows in place on myResult, so grouping sees only non-domestic currencies. The
        // returned table is the same object, so its return value is not kept.
        removeDomCurRecords(myResult, beId);
        SqlTable groupResult = FinanceUtil.groupAccountBalData(myResult, getGroupFieldsList());
        // Clearing only after a successful load keeps repeated calls from appending duplicate
        // rows.
        table.clear();

        int row = 0;
        // groupResult rows are read with indices from 1 to size, so its rows are numbered from 1.
        for (int i = 1; i <= groupResult.size(); i++) {
          row = table.addRow();
          // The grouping columns and the currency and amount columns are copied. Dimension columns
          // not used for grouping remain unset.
          for (String field : getGroupFieldsList()) {
            table.setLong(row, field, groupResult.getLong(i, field));
          }
          table.setLong(row, "curId", groupResult.getLong(i, "curId"));
          table.setString(row, "sym", groupResult.getString(i, "sym"));
          table.setDouble(row, "rate", groupResult.getDouble(i, "rate"));
          table.setDouble(row, "amt", groupResult.getDouble(i, "amt"));
          table.setDouble(row, "domamt", groupResult.getDouble(i, "domamt"));
          // Both c_d and c_d2 take the grouped domcd value; c_d2 has no separate source.
          table.setInteger(row, "c_d", groupResult.getInteger(i, "domcd"));
          table.setInteger(row, "c_d2", groupResult.getInteger(i, "domcd"));
        }
      }
    }

    MacWebUtil.reloadEditTable("balTable");
  }

  /**
   * Builds the grouping key list afresh on each call, in a fixed order. First come staffId,
   * cnDeptId, proId, cusId and venId for the flags that are set, then virDeptId always, then AIn
   * for each set AI flag in ascending n. For example, staff and AI3 set gives [staffId, virDeptId,
   * AI3]. With no flags set the list is just [virDeptId].
   */
  public List<String> getGroupFieldsList() {
    List<String> result = new ArrayList<>();

    if (isStaff()) {
      result.add("staffId");
    }
    if (isCndept()) {
      result.add("cnDeptId");
    }
    if (isPro()) {
      result.add("proId");
    }
    if (isCus()) {
      result.add("cusId");
    }
    if (isVen()) {
      result.add("venId");
    }

    result.add("virDeptId");
    for(int i = 1; i <= 30; i++) {
      if(isAI(i)) {
        result.add("AI" + i);
      }
    }

    return result;
  }

  /**
   * The parameter table shadows the display-table field, so rows are deleted from the table passed
   * in. A row is removed when its curId equals the domestic currency id for beId.
   */
  private SqlTable removeDomCurRecords(SqlTable table, long beId) {
    long domCurId = MacUtil.getDomCurId(beId);

    // src and srcRow come from TableDeleteAdapter and refer to the row being tested by condition.
    ITableDelete delete = new TableDeleteAdapter(table) {
      @Override
      public boolean condition() {
        return src.getLong(srcRow, "curId") == domCurId;
      }
    };

    delete.action();
    return table;
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String actionCommand = vae.getActionCommand();
    if ("confirm".equals(actionCommand)) {
      Map<String, Object> obj = new HashMap<>();
      ((DialogController) controller)
          .closeDialog(DialogObject.DialogStatus.OK, obj);
      return;
    }

    if ("cancel".equals(actionCommand)) {
      ((DialogController) controller)
          .closeDialog(DialogObject.DialogStatus.CANCEL, null);
      return;
    }
  }

  /**
   * Looked up from MacUtil on every call rather than cached.
   */
  public int getAmtDecimal(){
    return MacUtil.getAmtDecimal(beId);
  }

  /**
   * Maps 1 to 30 onto the matching ai flag. Any other index, such as 0 or 31, returns false, so
   * numbers outside that range never become grouping columns.
   */
  public boolean isAI(int index) {

    switch (index) {
      case 1:
        return isAi1();
      case 2:
        return isAi2();
      case 3:
        return isAi3();
      case 4:
        return isAi4();
      case 5:
        return isAi5();
      case 6:
        return isAi6();
      case 7:
        return isAi7();
      case 8:
        return isAi8();
      case 9:
        return isAi9();
      case 10:
        return isAi10();
      case 11:
        return isAi11();
      case 12:
        return isAi12();
      case 13:
        return isAi13();
      case 14:
        return isAi14();
      case 15:
        return isAi15();
      case 16:
        return isAi16();
      case 17:
        return isAi17();
      case 18:
        return isAi18();
      case 19:
        return isAi19();
      case 20:
        return isAi20();
      case 21:
        return isAi21();
      case 22:
        return isAi22();
      case 23:
        return isAi23();
      case 24:
        return isAi24();
      case 25:
        return isAi25();
      case 26:
        return isAi26();
      case 27:
        return isAi27();
      case 28:
        return isAi28();
      case 29:
        return isAi29();
      case 30:
        return isAi30();
    }

    return false;
  }

  public boolean isCus() {
    return cus;
  }

  public void setCus(boolean cus) {
    this.cus = cus;
  }

  public boolean isVen() {
    return ven;
  }

  public void setVen(boolean ven) {
    this.ven = ven;
  }

  public boolean isPro() {
    return pro;
  }

  public void setPro(boolean pro) {
    this.pro = pro;
  }

  public boolean isStaff() {
    return staff;
  }

  public void setStaff(boolean staff) {
    this.staff = staff;
  }

  public boolean isCndept() {
    return cndept;
  }

  public void setCndept(boolean cndept) {
    this.cndept = cndept;
  }

  public boolean isVirDept() {
    return virDept;
  }

  public void setVirDept(boolean virDept) {
    this.virDept = virDept;
  }

  public boolean isAi1() {
    return ai1;
  }

  public void setAi1(boolean ai1) {
    this.ai1 = ai1;
  }

  public boolean isAi2() {
    return ai2;
  }

  public void setAi2(boolean ai2) {
    this.ai2 = ai2;
  }

  public boolean isAi3() {
    return ai3;
  }

  public void setAi3(boolean ai3) {
    this.ai3 = ai3;
  }

  public boolean isAi4() {
    return ai4;
  }

  public void setAi4(boolean ai4) {
    this.ai4 = ai4;
  }

  public boolean isAi5() {
    return ai5;
  }

  public void setAi5(boolean ai5) {
    this.ai5 = ai5;
  }

  public boolean isAi6() {
    return ai6;
  }

  public void setAi6(boolean ai6) {
    this.ai6 = ai6;
  }

  public boolean isAi7() {
    return ai7;
  }

  public void setAi7(boolean ai7) {
    this.ai7 = ai7;
  }

  public boolean isAi8() {
    return ai8;
  }

  public void setAi8(boolean ai8) {
    this.ai8 = ai8;
  }

  public boolean isAi9() {
    return ai9;
  }

  public void setAi9(boolean ai9) {
    this.ai9 = ai9;
  }

  public boolean isAi10() {
    return ai10;
  }

  public void setAi10(boolean ai10) {
    this.ai10 = ai10;
  }

  public boolean isAi11() {
    return ai11;
  }

  public void setAi11(boolean ai11) {
    this.ai11 = ai11;
  }

  public boolean isAi12() {
    return ai12;
  }

  public void setAi12(boolean ai12) {
    this.ai12 = ai12;
  }

  public boolean isAi13() {
    return ai13;
  }

  public void setAi13(boolean ai13) {
    this.ai13 = ai13;
  }

  public boolean isAi14() {
    return ai14;
  }

  public void setAi14(boolean ai14) {
    this.ai14 = ai14;
  }

  public boolean isAi15() {
    return ai15;
  }

  public void setAi15(boolean ai15) {
    this.ai15 = ai15;
  }

  public boolean isAi16() {
    return ai16;
  }

  public void setAi16(boolean ai16) {
    this.ai16 = ai16;
  }

  public boolean isAi17() {
    return ai17;
  }

  public void setAi17(boolean ai17) {
    this.ai17 = ai17;
  }

  public boolean isAi18() {
    return ai18;
  }

  public void setAi18(boolean ai18) {
    this.ai18 = ai18;
  }

  public boolean isAi19() {
    return ai19;
  }

  public void setAi19(boolean ai19) {
    this.ai19 = ai19;
  }

  public boolean isAi20() {
    return ai20;
  }

  public void setAi20(boolean ai20) {
    this.ai20 = ai20;
  }

  public boolean isAi21() {
    return ai21;
  }

  public void setAi21(boolean ai21) {
    this.ai21 = ai21;
  }

  public boolean isAi22() {
    return ai22;
  }

  public void setAi22(boolean ai22) {
    this.ai22 = ai22;
  }

  public boolean isAi23() {
    return ai23;
  }

  public void setAi23(boolean ai23) {
    this.ai23 = ai23;
  }

  public boolean isAi24() {
    return ai24;
  }

  public void setAi24(boolean ai24) {
    this.ai24 = ai24;
  }

  public boolean isAi25() {
    return ai25;
  }

  public void setAi25(boolean ai25) {
    this.ai25 = ai25;
  }

  public boolean isAi26() {
    return ai26;
  }

  public void setAi26(boolean ai26) {
    this.ai26 = ai26;
  }

  public boolean isAi27() {
    return ai27;
  }

  public void setAi27(boolean ai27) {
    this.ai27 = ai27;
  }

  public boolean isAi28() {
    return ai28;
  }

  public void setAi28(boolean ai28) {
    this.ai28 = ai28;
  }

  public boolean isAi29() {
    return ai29;
  }

  public void setAi29(boolean ai29) {
    this.ai29 = ai29;
  }

  public boolean isAi30() {
    return ai30;
  }

  public void setAi30(boolean ai30) {
    this.ai30 = ai30;
  }

  public Long getAccId() {
    return accId;
  }

  public void setAccId(Long accId) {
    this.accId = accId;
  }

  public Long getBeId() {
    return beId;
  }

  public void setBeId(Long beId) {
    this.beId = beId;
  }

  public SqlTable getTable() {
    return table;
  }

  public void setTable(SqlTable table) {
    this.table = table;
  }

  public String gettDate() {
    return tDate;
  }

  public void settDate(String tDate) {
    this.tDate = tDate;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getModuleName() {
    return moduleName;
  }

  public void setModuleName(String moduleName) {
    this.moduleName = moduleName;
  }

  public boolean isNeedChkCurExpired() {
    return needChkCurExpired;
  }

  public void setNeedChkCurExpired(boolean needChkCurExpired) {
    this.needChkCurExpired = needChkCurExpired;
  }
}
