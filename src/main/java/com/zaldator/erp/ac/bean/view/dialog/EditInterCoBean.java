/*
 * Edits the lines a second business entity will post for a voucher raised in a source entity,
 * inside a view-scoped dialog. A single header row (mainTable) and the footer lines (table) are
 * filled from controller parameters in initialized. Each line's domAmt is split into a debit or
 * credit column, and the source lines and edited lines are summarised per currency and rate into
 * curBalanceTable and tarBalanceTable. Value-change, lookup, validation and footer callbacks keep
 * amounts, rates, periods and header-derived values in step, and rebuild tarBalanceTable after
 * each line edit. On confirm, incomplete lines are dropped, domAmt is rebuilt, and the header,
 * lines, target beId and date go back through closeDialog.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.data.group.CalcField;
import com.zaldator.core.share.data.group.GroupType;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as acEditInterCo and kept for the life of the view, so the tables and flags below
 * persist across the requests of one dialog session.
 */
@ManagedBean(name = "acEditInterCo")
@ViewScoped
public class EditInterCoBean extends MacViewBean {
  
  private static final long serialVersionUID = 1L;
  /**
   * Single-row header table; every header getter and setter reads or writes row 1, so
   * initTableStru and the addRow in initialized must run before any of them is used.
   */
  private SqlTable mainTable;
  /**
   * Footer lines shown in the edit table intercoTable. c_d is 1 for a credit line and -1 for a
   * debit line, and drAmt/crAmt hold the domestic-currency amount on the matching side.
   */
  private SqlTable table;
  /**
   * Per currency and rate totals of the source lines passed in as curT; filled once during
   * initialized.
   */
  private SqlTable curBalanceTable;
  /**
   * Per currency and rate totals of the lines in table; cleared and rebuilt by
   * updateTarBalanceTable after each line edit.
   */
  private SqlTable tarBalanceTable;
  /**
   * Column headers for the domestic debit and credit amounts, set by updateLabel from the domestic
   * currency symbol of the current beId.
   */
  private String drAmtLabel = "";
  private String crAmtLabel = "";
  /**
   * Both period flags start true and are replaced by the cached accPrdSetting values in
   * updateAccPrd; chkPeriod and the DateField callback use them to decide whether a period id is
   * required and copied to lines.
   */
  private Boolean monthlyPeriodEnable = true;
  private Boolean weeklyPeriodEnable = true;
  /**
   * Account ids left over from the last accId lookup via MacBeanUtil.getAccountList;
   * dialogCallback hands them to assignAccount for the following rows and stores whatever it
   * returns.
   */
  List<Long> accList = new ArrayList<Long>();

  @Override
  public DialogController getController() {
    return (DialogController) controller;
  }

  /**
   * The symbol is wrapped in brackets only when one exists; for example with symbol "USD" the
   * debit label becomes the debit message followed by "(USD)", and with no domestic currency the
   * bare messages are used.
   */
  public void updateLabel() {
    String sym = getDomSym();

    if (!sym.isEmpty()) {
      setDrAmtLabel(CawGlobal.getMess("ce01_core.debit") + "(" + sym + ")");
      setCrAmtLabel(CawGlobal.getMess("ce01_core.credit") + "(" + sym + ")");
    } else {
      setDrAmtLabel(CawGlobal.getMess("ce01_core.debit"));
      setCrAmtLabel(CawGlobal.getMess("ce01_core.credit"));
    }
  }

  /**
   * Returns an empty string when the entity has no domestic currency id (0) or the currency lookup
   * finds no row; otherwise the sym of the first row returned by the web-service lookup.
   */
  public String getDomSym() {
    String curSym = "";
    if (MacUtil.getDomCurId(Long.valueOf(getBeId())) != 0) {
      SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + MacUtil.getDomCurId(Long.valueOf(getBeId())));

      if (cur != null && cur.size() > 0) {
        curSym = cur.getValueStr(1, "sym");
      }
    }

    return curSym;
  }

  /**
   * Order matters: the tables must exist before the parameters are written into row 1, and getBeId
   * reads that row, so the entity-dependent steps below come after beId is set.
   */
  @Override
  public void initialized() {
    super.initialized();
    initTableStru();
    initBalanceTable();

    // The tDate parameter must be present; a value equal to DateLib's empty time means no target
    // date was chosen.
    long sourceBeId = ConvertLib.toLong(getController().getParam("sourceBeId"));
    Date sourcetDate = (Date) getController().getParam("sourcetDate");
    long beId = ConvertLib.toLong(getController().getParam("beId"));
    Date tDate = (Date) getController().getParam("tDate");
    // Leaves exactly one header row, which all header accessors address as row 1.
    mainTable.clear();
    mainTable.addRow();

    // Only these six header fields are taken from the passed header JSON; the dates, beId and
    // voucher settings below always come from the separate parameters or fixed values.
    SqlTable maininterco = MacJSONUtil
        .jsonToObject(ConvertLib.toString(getController().getParam("maininterco")), SqlTable.class);

    if (maininterco != null && maininterco.size() > 0) {
      mainTable.setValue(1, "code", maininterco.getValue(1, "code"));
      mainTable.setValue(1, "doctypeId", maininterco.getValue(1, "doctypeId"));
      mainTable.setValue(1, "cnDeptId", maininterco.getValue(1, "cnDeptId"));
      mainTable.setValue(1, "bankSlipNo", maininterco.getValue(1, "bankSlipNo"));
      mainTable.setValue(1, "slmId", maininterco.getValue(1, "slmId"));
      mainTable.setValue(1, "virDeptId", maininterco.getValue(1, "virDeptId"));
    }

    mainTable.setValue(1, "sourceBeId", sourceBeId);
    mainTable.setValue(1, "sourcetDate", sourcetDate);
    mainTable.setValue(1, "beId", beId);
    // With no target date given, the target voucher defaults to the source document date.
    if (tDate.compareTo(DateLib.getEmptyTime()) != 0) {
      mainTable.setValue(1, "tDate", tDate);
    } else {
      mainTable.setValue(1, "tDate", sourcetDate);
    }
    // Every voucher built here is a normal, non year-end voucher.
    mainTable.setValue(1, "yearEndVoucher", false);
    mainTable.setValue(1, "voucherType", "normal");
    // Page variable that controls whether the virtual department fields are usable for the target
    // entity.
    setVariable("enableVirDept", VirDeptUtil.enableVirDept(beId));

    // Incoming lines are appended to the freshly built table, so they become rows 1..n in JSON
    // order.
    SqlTable intercot = MacJSONUtil.jsonToObject(ConvertLib.toString(getController().getParam("intercot")),
        SqlTable.class);

    if (intercot != null && intercot.size() > 0) {

      for (int rec = 1; rec <= intercot.size(); rec++) {
        SqlTableLib.copyRow(rec, intercot, getTable());
      }
    }

    // Turns each line's single domAmt into the two-column form the grid edits: c_d 1 fills crAmt
    // and any other value fills drAmt. For example c_d -1 with domAmt 250 gives drAmt 250. Debtor
    // and creditor types are reset to cus and ven on every incoming line.
    for (int i = 1; i <= getTable().size(); i++) {

      if (getTable().getInteger(i, "c_d") == 1) {
        getTable().setValue(i, "crAmt", getTable().getDouble(i, "domAmt"));
      } else {
        getTable().setValue(i, "drAmt", getTable().getDouble(i, "domAmt"));
      }

      getTable().setValue(i, "debtorType", "cus");
      getTable().setValue(i, "creditorType", "ven");
    }

    // The source entity's lines only feed the read-only source summary; the target summary is
    // built from the lines just loaded.
    SqlTable curT = MacJSONUtil.jsonToObject(ConvertLib.toString(getController().getParam("curT")),
        SqlTable.class);

    updateCurBalanceTable(curT);
    updateTarBalanceTable(getTable());

    // These refreshes need the lines and the header loaded first: names and fixed-currency flags
    // come from each line's accId, period ids from the header tDate, descriptions from the slmId
    // values.
    updateLabel();
    updateAccName();
    updateAccPrd();
    updateSlmDesc();
    // Publishes one page variable aiCode_<n>_visible per entry returned for the target entity.
    Map<Integer, Boolean> visibleMap = MacUtil.getIfAICodeVisible(beId);

    for (Map.Entry<Integer, Boolean> entry : visibleMap.entrySet()) {
      Integer aiCode = entry.getKey();
      Boolean show = entry.getValue();
      controller.setVariable("aiCode_" + aiCode + "_visible", show);
    }
  }

  /**
   * Builds empty schemas for the header and for the lines; the field names here are the ones the
   * page, the JSON parameters and the result map rely on.
   */
  public void initTableStru() {
    mainTable = new SqlTable();
    mainTable.addField(new SqlTableField("sourceBeId", Long.class));
    mainTable.addField(new SqlTableField("sourcetDate", Date.class));
    mainTable.addField(new SqlTableField("beId", Long.class));
    mainTable.addField(new SqlTableField("tDate", Date.class));
    mainTable.addField(new SqlTableField("code", String.class));

    mainTable.addField(new SqlTableField("doctypeId", Long.class));
    mainTable.addField(new SqlTableField("cnDeptId", Long.class));
    mainTable.addField(new SqlTableField("bankSlipNo", String.class));
    mainTable.addField(new SqlTableField("slmId", Long.class));
    mainTable.addField(new SqlTableField("virDeptId", Long.class));
    mainTable.addField(new SqlTableField("yearEndVoucher", Boolean.class));
    mainTable.addField(new SqlTableField("voucherType", String.class));

    table = new SqlTable();
    table.addField(new SqlTableField("accDesc", String.class));

    table.addField(new SqlTableField("accId", Long.class));
    table.addField(new SqlTableField("curId", Long.class));
    table.addField(new SqlTableField("rate", Double.class));
    table.addField(new SqlTableField("amt", Double.class));

    table.addField(new SqlTableField("domAmt", Double.class));

    table.addField(new SqlTableField("aDesc", String.class));
    table.addField(new SqlTableField("payee", String.class));
    table.addField(new SqlTableField("chequeDate", Date.class));
    table.addField(new SqlTableField("chequeNo", String.class));
    table.addField(new SqlTableField("refNo", String.class));

    table.addField(new SqlTableField("cnDeptId", Long.class));
    table.addField(new SqlTableField("slmId", Long.class));
    table.addField(new SqlTableField("bankSlipNo", String.class));
    table.addField(new SqlTableField("tDate", Date.class));
    table.addField(new SqlTableField("monthlyPeriodId", Long.class));
    table.addField(new SqlTableField("weeklyPeriodId", Long.class));

    table.addField(new SqlTableField("debtorType", String.class));
    table.addField(new SqlTableField("cusId", Long.class));
    table.addField(new SqlTableField("creditorType", String.class));
    table.addField(new SqlTableField("venId", Long.class));
    table.addField(new SqlTableField("proId", Long.class));
    table.addField(new SqlTableField("staffId", Long.class));
    table.addField(new SqlTableField("virDeptId", Long.class));

    table.addField(new SqlTableField("particular", String.class));
    table.addField(new SqlTableField("accName", String.class));
    table.addField(new SqlTableField("c_d", Integer.class));
    table.addField(new SqlTableField("drAmt", Double.class));
    table.addField(new SqlTableField("crAmt", Double.class));
    table.addField(new SqlTableField("isFixedCur", Boolean.class));
    table.addField(new SqlTableField("slmDesc", String.class));

    // Adds Long columns AI1 through AI30 to each line.
    for (int i = 1; i <= 30; i++) {
      table.addField(new SqlTableField("AI" + i, Long.class));
    }
  }

  /**
   * Both summary tables share the shape produced by groupBalanceData (plus id), so grouped rows
   * can be copied into them directly; c_d here is the text "Debit" or "Credit", unlike the integer
   * c_d on lines.
   */
  private void initBalanceTable() {
    curBalanceTable = new SqlTable();
    curBalanceTable.addField(new SqlTableField("id", Long.class));
    curBalanceTable.addField(new SqlTableField("curId", Long.class));
    curBalanceTable.addField(new SqlTableField("sym", String.class));
    curBalanceTable.addField(new SqlTableField("rate", Double.class));
    curBalanceTable.addField(new SqlTableField("amt", Double.class));
    curBalanceTable.addField(new SqlTableField("c_d", String.class));

    tarBalanceTable = new SqlTable();
    tarBalanceTable.addField(new SqlTableField("id", Long.class));
    tarBalanceTable.addField(new SqlTableField("curId", Long.class));
    tarBalanceTable.addField(new SqlTableField("sym", String.class));
    tarBalanceTable.addField(new SqlTableField("rate", Double.class));
    tarBalanceTable.addField(new SqlTableField("amt", Double.class));
    tarBalanceTable.addField(new SqlTableField("c_d", String.class));
  }

  public SqlTable getMTable() {
    return mainTable;
  }

  public SqlTable getCurBalanceTable() {
    return curBalanceTable;
  }

  public void setCurBalanceTable(SqlTable curBalanceTable) {
    this.curBalanceTable = curBalanceTable;
  }

  public SqlTable getTarBalanceTable() {
    return tarBalanceTable;
  }

  public void setTarBalanceTable(SqlTable tarBalanceTable) {
    this.tarBalanceTable = tarBalanceTable;
  }

  public SqlTable getTable() {
    return table;
  }

  public void setTable(SqlTable table) {
    this.table = table;
  }

  /**
   * Decimal places for domestic amounts of the current beId; used by every rounding of amt times
   * rate in this class.
   */
  public int getAmtDecimal() {
    return MacUtil.getAmtDecimal(getBeId());
  }

  /**
   * Scopes every lookup to the target beId, then adds per-component conditions: the beId lookup
   * excludes the source entity, and line account lookups are limited to the entity's
   * chart-of-accounts set and seeded from the row's accDesc text.
   */
  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();
    String compId = event.getComponentId();
    List<FormatCond> appendConds = param.getAppendConds();

    // The parameter may arrive without a condition list; a new list is attached so conditions
    // added below actually reach the lookup.
    if (appendConds == null) {
      appendConds = ListLib.newList();
      param.setAppendConds(appendConds);
    }

    param.setBeId(getBeId());
    event.getLookupAction().setBeId(getBeId());

    if ("beId".equals(compId)) {
      appendConds.add(ErpQueryUtil.simpleCond("id", "!=", getSourceBeId() + ""));
    } else if ("intercoTable".equals(compId)) {
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();

      if ("accId".equals(columnName)) {
        Long coaSetId = MacUtil.getCoaSetId(getBeId());
        appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", (coaSetId) + ""));

        MacBeanUtil.loadAcctCondFromBjm(param, (getTable().getValueStr(index, "accDesc")),
            MacUtil.getCoaSetId(getBeId()), getBeId());
      } else if (event.getLookupAction().getLookupType().equals("bjm")) {
        MacBeanUtil.loadBjmCondFromAcct(param, (getTable().getLong(index, "accId")));
      }
    }
  }

  /**
   * Rejects a target date earlier than the source date (the same date passes) and any line rate of
   * zero or less; the rate check returns directly, everything else falls through to the base
   * validation.
   */
  @Override
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();
    String id = component.getId();

    if ("tDate".equals(id)) {
      Date tDate = (Date) ve.getNewValue();

      if (tDate.compareTo(getSourcetDate()) < 0) {
        return false;
      }

    } else if (component instanceof EditTable) {
      EditTable eTable = (EditTable) component;
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();

      if ("intercoTable".equals(tableName) && "rate".equals(columnName)) {
        return ConvertLib.toDouble(ve.getNewValue()) > 0;
      }
    }

    return super.validateValue(ve);
  }

  /**
   * Dispatches on the id of the changed component: header fields update the header and fan their
   * value out to all lines, while edits inside intercoTable recalculate that row and the target
   * summary.
   */
  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    UIComponent component = vce.getComponent();
    String id = component.getId();

    // A new target entity invalidates header values tied to the old one, so they are zeroed, the
    // lines are cleared and one fresh row is added, and the target summary is emptied before the
    // page parts are refreshed.
    if ("beId".equals(id)) {
      updateLabel();
      updateAccPrd();
      mainTable.setValue(1, "doctypeId", 0L);
      mainTable.setValue(1, "cnDeptId", 0L);
      mainTable.setValue(1, "bankSlipNo", "");
      mainTable.setValue(1, "slmId", 0L);
      mainTable.setValue(1, "virDeptId", 0L);

      EditTable eTable = (EditTable) WebUtil.findComponent("intercoTable");
      getTableModel("intercoTable").clear();
      getTableModel("intercoTable").triggerTableEvent(eTable, TableAction.ActionType.addRow);

      getTableModel("tarBalanceTable").clear();

      setVariable("enableVirDept", VirDeptUtil.enableVirDept(getBeId()));
      MacWebUtil.reloadEditTable("intercoTable");
      MacWebUtil.reloadEditTable("tarBalanceTable");

      WebUtil.update(new String[]{"renderedFieldGroup", "doctypeId", "cnDeptId", "bankSlipNo", "slmId", "virDeptId"});
    } else if ("cnDeptId".equals(id)) {
      SqlTable t = getTable();

      for (int i = 1; i <= t.size(); i++) {
        t.setValue(i, "cnDeptId", getMTable().getValue(1, "cnDeptId"));
      }
      MacWebUtil.reloadEditTable("intercoTable");
    } else if ("virDeptId".equals(id)) {
      SqlTable t = getTable();

      for (int i = 1; i <= t.size(); i++) {
        t.setValue(i, "virDeptId", getMTable().getValue(1, "virDeptId"));
      }
      MacWebUtil.reloadEditTable("intercoTable");
    } else if ("slmId".equals(id)) {
      SqlTable t = getTable();
      SqlTable slmInfo = ErpQueryUtil.searchData("settlemth", ConvertLib.toLong(vce.getNewValue()));
      if (slmInfo != null && slmInfo.size() > 0) {
        setVariable("slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
      } else {
        setVariable("slmDesc", "");
      }
      
      for (int i = 1; i <= t.size(); i++) {
        t.setValue(i, "slmId", getMTable().getValue(1, "slmId"));
        t.setValue(i, "slmDesc", getVariable("slmDesc"));
      }
      MacWebUtil.reloadEditTable("intercoTable");
    } else if ("bankSlipNo".equals(id)) {
      SqlTable t = getTable();

      for (int i = 1; i <= t.size(); i++) {
        t.setValue(i, "bankSlipNo", getMTable().getValue(1, "bankSlipNo"));
      }
      MacWebUtil.reloadEditTable("intercoTable");
    } else if ("tDate".equals(id)) {
      updateAccPrd();
      setVariable("DateField", id);
      WebUtil.askif("DateField", null, CawGlobal.getMess("ce01_core.replaceDateInTable"), "");
    } else if (component instanceof EditTable) {
      EditTable eTable = (EditTable) vce.getComponent();
      String columnName = eTable.getCellColumnName();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

      if ("intercoTable".equals(id)) {
        SqlTable t = getTable();

        // After an amt edit the domestic amount is recomputed only when
        // FinanceUtil.isFooterRowExceedTolerenceLevel returns true for the row. c_d -1 writes
        // drAmt, any other value crAmt. Example: amt 100, rate 7.8, 2 decimals gives 780.00.
        if ("amt".equals(columnName)) {
          if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), t, rowIndex, "amt", "rate",
              "c_d", "crAmt", "drAmt")) {
            String crDrField = "crAmt";

            if (t.getInteger(rowIndex, "c_d") == -1) {
              crDrField = "drAmt";
            }

            t.setValue(rowIndex, crDrField,
                MathLib.round(t.getDouble(rowIndex, "amt") * t.getDouble(rowIndex, "rate"), getAmtDecimal()));
          }
        } else if ("drAmt".equals(columnName)) {
          t.setValue(rowIndex, "crAmt", 0);
          t.setValue(rowIndex, "c_d", -1);

          if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), t, rowIndex, "amt", "rate", "drAmt")) {
            if (t.getDouble(rowIndex, "rate") > 0) {
              t.setValue(rowIndex, "amt",
                  MathLib.round(t.getDouble(rowIndex, "drAmt") / t.getDouble(rowIndex, "rate"), getAmtDecimal()));
            } else {
              t.setValue(rowIndex, "amt", 0);
            }
          }
        } else if ("crAmt".equals(columnName)) {
          t.setValue(rowIndex, "drAmt", 0);
          t.setValue(rowIndex, "c_d", 1);

          if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), t, rowIndex, "amt", "rate", "crAmt")) {
            if (t.getDouble(rowIndex, "rate") > 0) {
              t.setValue(rowIndex, "amt",
                  MathLib.round(t.getDouble(rowIndex, "crAmt") / t.getDouble(rowIndex, "rate"), getAmtDecimal()));
            } else {
              t.setValue(rowIndex, "amt", 0);
            }
          }
        } else if (eTable.getCellColumnName().equals("curId")) {
          SqlTable dcurList = eTable.getLookupResult();

          if ((dcurList != null) && (dcurList.size() > 0)) {
            Long curId = t.getLong(rowIndex, "curId");
            Long domCurId = MacUtil.getDomCurId(getBeId());
            // Compared through longValue so the two boxed ids are compared by value rather than by
            // reference.
            boolean isDomCur = (curId.longValue() == domCurId.longValue());

            if (curId == 0) {
              t.setValue(rowIndex, "rate", 0);
            } else if (isDomCur) {
              t.setValue(rowIndex, "rate", 1);
            } else {
              SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, domCurId, t.getValueStr(rowIndex, "tDate"));

              if ((rateInfo != null) && (rateInfo.size() > 0)) {
                t.setValue(rowIndex, "rate", rateInfo.getValue(1, "openRate"));
              } else {
                t.setValue(rowIndex, "rate", 0);
              }
            }

            // The side named by c_d is recomputed from amt times the new rate; a row with c_d 0
            // keeps both amounts as they were.
            if (getTable().getInteger(rowIndex, "c_d") == 1) {
              getTable().setValue(rowIndex, "crAmt",
                  MathLib.round(getTable().getDouble(rowIndex, "amt") * getTable().getDouble(rowIndex, "rate"), getAmtDecimal()));
            } else if (getTable().getInteger(rowIndex, "c_d") == -1) {
              getTable().setValue(rowIndex, "drAmt",
                  MathLib.round(getTable().getDouble(rowIndex, "amt") * getTable().getDouble(rowIndex, "rate"), getAmtDecimal()));
            }
            setVariable("rowIndex", rowIndex);
          } else {
            t.setValue(rowIndex, "rate", 0);
          }
        } else if (eTable.getCellColumnName().equals("rate")) {
          if (getTable().getInteger(rowIndex, "c_d") == 1) {
            getTable().setValue(rowIndex, "crAmt",
                MathLib.round(getTable().getDouble(rowIndex, "amt") * getTable().getDouble(rowIndex, "rate"), getAmtDecimal()));
          } else if (getTable().getInteger(rowIndex, "c_d") == -1) {
            getTable().setValue(rowIndex, "drAmt",
                MathLib.round(getTable().getDouble(rowIndex, "amt") * getTable().getDouble(rowIndex, "rate"), getAmtDecimal()));
          }
          
          setVariable("rowIndex", rowIndex);
        } else if (eTable.getCellColumnName().equals("slmId")) {
          SqlTable slmInfo = eTable.getLookupResult();
  
          if ((slmInfo != null) && (slmInfo.size() > 0)) {
            t.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
          } else {
            t.setValue(rowIndex, "slmDesc", "");
          }
        } else if ("accId".equals(columnName)) {
          SqlTable accInfo = eTable.getLookupResult();

          if ((accInfo != null) && (accInfo.size() > 0)) {
            accList = MacBeanUtil.getAccountList(getTableModel("intercoTable"), t, "intercoTable", 
                            accInfo, eTable, rowIndex, "accId", "accDesc", getBeId(), ConvertLib.toString(gettDate()));

          } else {
            t.setValue(rowIndex, "aDesc", "");
            t.setValue(rowIndex, "isFixedCur", false);
          }
        } else if ("accDesc".equals(columnName)) {
          t.setValue(rowIndex, "accDesc", vce.getNewValue());

          if (vce.getNewValue().equals("..")) {
            if (rowIndex > 1) {
              t.setValue(rowIndex, "accDesc", t.getValue(rowIndex - 1, "accDesc"));
            }
          } else if (vce.getNewValue().equals("//")) {
            t.setValue(rowIndex, "accDesc", t.getValue(1, "accDesc"));
          }

          if (t.getLong(rowIndex, "accId") == 0) {
            Long coaSetId = MacUtil.getCoaSetId(getBeId());
            MacBeanUtil.loadAccIdFromBjm(t, "intercoTable", rowIndex, "accId", "accDesc", coaSetId, null, getBeId());
          }
        } else if (eTable.getCellColumnName().equals("debtorType")) {
          t.setValue(rowIndex, "cusId", 0);
        } else if (eTable.getCellColumnName().equals("creditorType")) {
          t.setValue(rowIndex, "venId", 0);
        }

        // Runs after every line edit, handled column or not: the row is redrawn and the target
        // summary rebuilt so the totals match the grid.
        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
        updateTarBalanceTable(getTable());
        MacWebUtil.reloadEditTable("tarBalanceTable");

      }
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String actionCommand = vae.getActionCommand();

    if ("confirm".equals(actionCommand)) {
      // Lines missing an account, a currency or an amount are removed before returning, which
      // drops blank rows left at the end of the grid.
      ITableDelete delete = new TableDeleteAdapter(getTable()) {
        @Override
        public boolean condition() {
          return (EditInterCoBean.this.getTable().getLong(srcRow, "accId") == 0)
              || (EditInterCoBean.this.getTable().getLong(srcRow, "curId") == 0)
              || (EditInterCoBean.this.getTable().getDouble(srcRow, "amt") == 0);
        }
      };

      delete.action();

      SqlTable t = getTable();

      // Rebuilds domAmt from the side given by c_d, the reverse of the split done in initialized,
      // so edited debits and credits reach the caller.
      if ((t != null) && (t.size() > 0)) {
        for (int i = 1; i <= t.size(); i++) {
          int cd = t.getInteger(i, "c_d");

          if (cd == 1) {
            t.setValue(i, "domAmt", t.getDouble(i, "crAmt"));
          } else {
            t.setValue(i, "domAmt", t.getDouble(i, "drAmt"));
          }
        }
      }

      // The caller reads the result by these keys; toBeId and toTdate repeat the header's beId and
      // tDate.
      Map<String, Object> obj = new HashMap<>();
      obj.put("maininterco", getMTable());
      obj.put("intercot", getTable());
      obj.put("toBeId", getBeId());
      obj.put("toTdate", gettDate());
      ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);
    } else if ("cancel".equals(actionCommand)) {
      ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
    } else if (vae.getActionCommand().equals("FooterKeyEnterEvent")) {
      // Enter on an amount column that is still zero fills the row with the balancing amount;
      // Enter on crAmt then moves client-side editing to the next row via a script call.
      if (vae.getComponent().getId().equals("intercoTable")) {
        EditTable eTable = (EditTable) vae.getComponent();
        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
        String columnName = eTable.getCellColumnName();

        if (columnName.equals("amt") || columnName.equals("crAmt") || columnName.equals("drAmt")) {
          if(getTable().getDouble(rowIndex, columnName) == 0.0){
            autoBalance(rowIndex);
          }
          if (columnName.equals("crAmt")) {
            FacesAssistant.getCurrentInstance()
                .execute("EditTable.editNextRow.call($($.CawFaces.escapeClientId(\""
                    + WebUtil.findComponent("intercoTable").getClientId() + ":jqGrid\"))[0],"
                    + eTable.getCellRow() + ", 2);");
          }
        }

      }
    } else if (vae.getActionCommand().equals("FooterKeySpaceEvent")) {
      // Space on either amount column swaps drAmt and crAmt and flips the sign of c_d. Example:
      // drAmt 50, crAmt 0, c_d -1 becomes drAmt 0, crAmt 50, c_d 1.
      if (vae.getComponent().getId().equals("intercoTable")) {
        EditTable eTable = (EditTable) vae.getComponent();
        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
        String columnName = eTable.getCellColumnName();
        SqlTable t = getTable();
        if (columnName.equals("drAmt") || columnName.equals("crAmt")) {
          double tempAmt = t.getDouble(rowIndex, "drAmt");
          t.setValue(rowIndex, "drAmt", t.getDouble(rowIndex, "crAmt"));
          t.setValue(rowIndex, "crAmt", tempAmt);
          t.setValue(rowIndex, "c_d", t.getInteger(rowIndex, "c_d") * -1);

          eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
          updateTarBalanceTable(getTable());
          MacWebUtil.reloadEditTable("tarBalanceTable");
        }

      }
    } else if (vae.getActionCommand().equals("btn_dupTran")) {
      // Opens the row-picking dialog; the chosen rows are inserted later in dialogCallback under
      // BrowseDialog.
      duplicate_transaction();
    }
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

  public Boolean getMonthlyPeriodEnable() {
    return monthlyPeriodEnable;
  }
  
  public void setMonthlyPeriodEnable(Boolean monthlyPeriodEnable) {
    this.monthlyPeriodEnable = monthlyPeriodEnable;
  }
  public Boolean getWeeklyPeriodEnable() {
    return weeklyPeriodEnable;
  }

  public void setWeeklyPeriodEnable(Boolean weeklyPeriodEnable) {
    this.weeklyPeriodEnable = weeklyPeriodEnable;
  }

  /**
   * These header properties are stored in row 1 of mainTable rather than in fields, so the page
   * bindings and the header returned on confirm share one copy.
   */
  public long getSourceBeId(){
    return mainTable.getLong(1,"sourceBeId");
  }
  public void setSourceBeId(long sourceBeId) {
    mainTable.setLong(1,"sourceBeId",sourceBeId);
  }

  public long getBeId(){
    return mainTable.getLong(1,"beId");
  }
  public void setBeId(long beId) {
    mainTable.setLong(1,"beId",beId);
  }

  public Date getSourcetDate() {
    return (Date) mainTable.getValue(1,"sourcetDate"); 
  }
  public void setSourcetDate(Date sourcetDate) {
    mainTable.setValue(1,"sourcetDate",sourcetDate);
  }
  
  public Date gettDate() {
    return (Date) mainTable.getValue(1,"tDate");
  }

  public void settDate(Date tDate) {
    mainTable.setValue(1,"tDate",tDate);
  }
  public String getCode() {
    return mainTable.getString(1,"code");
  }
  public void setCode(String code) {
    mainTable.setValue(1,"code",code);
  }
  
  public long slmId() {
    return mainTable.getLong(1,"doctypeId");
  }
  public long getDoctypeId() {
    return mainTable.getLong(1,"doctypeId");
  }

  public void setDoctypeId(long doctypeId) {
    mainTable.setValue(1,"doctypeId",doctypeId);
  }

  public long getCnDeptId() {
    return mainTable.getLong(1,"cnDeptId");
  }

  public void setCnDeptId(long cnDeptId) {
    mainTable.setValue(1,"cnDeptId",cnDeptId);
  }

  public String getBankSlipNo() {
    return mainTable.getString(1,"bankSlipNo");
  }

  public void setBankSlipNo(String bankSlipNo) {
    mainTable.setValue(1,"bankSlipNo",bankSlipNo);
  }

  public long getSlmId() {
    return mainTable.getLong(1,"slmId");
  }

  public void setSlmId(long slmId) {
    mainTable.setValue(1,"slmId",slmId);
  }
  
  public long getVirDeptId() {
    return mainTable.getLong(1,"virDeptId");
  }

  public void setVirDeptId(long virDeptId) {
    mainTable.setValue(1,"virDeptId",virDeptId);
  }
    
  public String getVoucherType() {
    return mainTable.getString(1,"voucherType");
  }
  
  /**
   * For customer and supplier columns the lookup follows the row's debtorType or creditorType when
   * AITypeUtil knows that type; otherwise approved sales customers or suppliers are offered.
   */
  @Override
  public String getFooterLookupType(String tableName, int rowIndex, String columnName) {

    if (tableName.equals("intercoTable")) {
      SqlTable intercoTable = getTable();
      if ("cusId".equals(columnName)) {
        String curAIType = intercoTable.getString(rowIndex, "debtorType");

        if (AITypeUtil.isAITypeExists(curAIType)) {
          return AITypeUtil.getAIType(curAIType).getFooterLookupType();
        }
        return "approvedSalesCus";

      } else if ("venId".equals(columnName)) {
        String curAIType = intercoTable.getString(rowIndex, "creditorType");

        if (AITypeUtil.isAITypeExists(curAIType)) {
          return AITypeUtil.getAIType(curAIType).getFooterLookupType();
        }
        return "approvedSalesVen";

      }   
    }

    return super.getFooterLookupType(tableName, rowIndex, columnName);
  }
  
  /**
   * The rate cell is locked when the row's currency is the domestic one, and the currency cell is
   * locked for rows flagged isFixedCur; every other cell is editable.
   */
  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    
    if (tableName.equals("intercoTable")) {
      SqlTable intercoTable = getTable();

      if ("rate".equals(columnName)) {
        return intercoTable.getLong(rowIndex, "curId") != MacUtil.getDomCurId(Long.valueOf(getBeId()));
      } else if ("curId".equals(columnName)) {
        return !intercoTable.getBoolean(rowIndex, "isFixedCur");
      }
    }
      return true;
  
  }

  /**
   * New lines start in the domestic currency on the debit side with amt 0, take department, bank
   * slip and settlement values from the header, and take period ids from the variables last set by
   * chkPeriod.
   */
  public void footerDefault(String tableName, int rowIndex) {
    long curId = MacUtil.getDomCurId(getBeId());

    getTable().setValue(rowIndex, "curId", curId);
    getTable().setValue(rowIndex, "rate", getRate(curId));
    getTable().setValue(rowIndex, "isFixedCur", false);
    getTable().setValue(rowIndex, "tDate", mainTable.getValue(1, "tDate"));
    getTable().setValue(rowIndex, "cnDeptId", mainTable.getValue(1, "cnDeptId"));
    getTable().setValue(rowIndex, "virDeptId", mainTable.getValue(1, "virDeptId"));
    getTable().setValue(rowIndex, "monthlyPeriodId", getVariable("monthlyPeriodId"));
    getTable().setValue(rowIndex, "weeklyPeriodId", getVariable("weeklyPeriodId"));
    getTable().setValue(rowIndex, "bankSlipNo", mainTable.getString(1, "bankSlipNo"));
    getTable().setValue(rowIndex, "slmId", mainTable.getValue(1, "slmId"));
    getTable().setValue(rowIndex, "slmDesc", getVariable("slmDesc"));
    getTable().setValue(rowIndex, "debtorType", "cus");
    getTable().setValue(rowIndex, "creditorType", "ven");
    getTable().setValue(rowIndex, "c_d", -1);
    getTable().setValue(rowIndex, "amt", 0.0);
  }

  /**
   * Returns 0 for no currency and 1 for the domestic currency; otherwise the openRate valid at the
   * header tDate, or 0 when no rate row is found.
   */
  private double getRate(long curId) {
    
    if (curId == 0) {
      return 0.0;
    } else if (curId == MacUtil.getDomCurId(Long.valueOf(getBeId()))) {
      return 1.0;
    }
    
    SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, MacUtil.getDomCurId(getBeId()), DateLib.dateToString(gettDate()));
    if (rateInfo != null && rateInfo.size() > 0) {
      return rateInfo.getDouble(1,"openRate");
    }
    
    return 0.0;
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
    
    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();

    // browseDataParam holds the row that opened the lookup and which column it came from.
    if ("tablelookup".equals(dialogName)) {
      Map<String, Object> params = (Map<String, Object>) getController().getVariable("browseDataParam");
      
      if (params != null) {
        int currentRowIndex = Integer.parseInt(params.get("rowIndex").toString());
        
        if (params.containsKey("from")) {

          // On OK the chosen account text is loaded into the row. The leftover accList is then
          // handed to rows from the next one onward whatever the close status, and the returned
          // list replaces it.
          if (params.get("from").equals("intercoTable_accDesc")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
              MacWebUtil.loadBjmFromDialog(dialog, getTable(), "intercoTable", currentRowIndex, "accDesc");
            }
            
            if((accList !=null) && (!accList.isEmpty())){
              SqlTable intercoTable = getTable();
              accList = MacBeanUtil.assignAccount(intercoTable, "intercoTable", currentRowIndex + 1, accList,
                  "accId", "accDesc", getBeId(), ConvertLib.toString(gettDate()));
            }
            MacWebUtil.reloadEditTable("intercoTable");
            
          } else if (params.get("from").equals("intercoTable_accId")) {

            // Every row the helper changed is redrawn, not just the starting row.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
              List<Integer> updatedRowIndexes = MacWebUtil.loadAcctIdFromDialog(dialog, getTable(), "intercoTable", currentRowIndex, "accId");
              EditTable eTable = (EditTable) WebUtil.findComponent("intercoTable");
              
              for (int i : updatedRowIndexes) {
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
              }

              MacWebUtil.reloadEditTable("intercoTable");
            }
          }
        }
      }
      
    } else if ("DateField".equals(dialog.getDialogName())) {
      // On YES the header value of the field saved in DateField is copied to every line; for tDate
      // the period ids follow too, set to 0 for any period kind that is disabled.
      DialogObject.DialogStatus status = dialog.getCloseStatus();

      if ("YES".equals(status.name())) {
        String fieldName = ConvertLib.toString(getVariable("DateField"));
        for (int i = 1; i <= getTable().size(); i++) {
          getTable().setValue(i, fieldName, getMTable().getValue(1, fieldName));

          if (fieldName.equals("tDate")) {
            getTable().setValue(i, "monthlyPeriodId", (monthlyPeriodEnable) ? getVariable("monthlyPeriodId") : 0l);
            getTable().setValue(i, "weeklyPeriodId", (weeklyPeriodEnable) ? getVariable("weeklyPeriodId") : 0l);
          }
        }

        MacWebUtil.reloadEditTable("intercoTable");
      }
    } else if ("BrowseDialog".equals(dialog.getDialogName())) {
      DialogObject.DialogStatus status = dialog.getCloseStatus();

      // On OK, unselected rows are removed, the rest sorted by order, and the whole set inserted
      // nooftime times after the chosen row, each copy with id 0.
      if ("OK".equals(status.name())) {

        Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();

        Map var = (Map) retMap.get("var");
        SqlTable tempT = (SqlTable) retMap.get("data");

        ITableDelete delete = new TableDeleteAdapter(tempT) {
          @Override
          public boolean condition() {
            return !tempT.getBoolean(srcRow, "selected");
          }
        };

        delete.action();

        MacSqlTableLib.changeOrder(tempT, "order");

        int nooftime = Integer.parseInt(var.get("nooftime").toString());
        int rowSelected = ConvertLib.toInteger(getVariable("rowSelected"));

        if (rowSelected == 0) {
          rowSelected = getTable().size();
        }

        int newRowIndex = rowSelected;

        if (getTable().getLong(newRowIndex, "accId") == 0) {
          newRowIndex--;
        }

        while ((tempT.size() > 0) && (nooftime > 0)) {

          for (int i = 1; i <= tempT.size(); i++) {
            newRowIndex = getTable().addRow(newRowIndex + 1);
            SqlTableLib.copyRow(i, tempT, newRowIndex, table);
            getTable().setValue(newRowIndex, "id", 0);
          }

          nooftime--;
        }

        MacWebUtil.reloadEditTable("intercoTable");
      }
    }
  }

  /**
   * Collects the distinct non-zero accIds, fetches those accounts with their curId in one query,
   * and writes each line's localized account name. Lines whose account has a currency get
   * isFixedCur true, which locks their currency cell; the local accList here is the query result,
   * not the field.
   */
  private void updateAccName() {
    SqlTable intercoTable = getTable();
    SqlTable account = MacSqlTableLib.selectDistinctTable(intercoTable, "accId");

    if ((account != null) && (account.size() > 0)) {
      List<Long> idList = new ArrayList<>();

      for (int i = 1; i <= account.size(); i++) {
        if (account.getLong(i, "accId") != 0) {
          idList.add(account.getLong(i, "accId"));
        }
      }

      if (idList.size() > 0) {
        List<String> extraFields = ListLib.newList();
        extraFields.add("curId");

        SqlTable accList = ErpQueryUtil.searchData("nGroupAcc", idList, extraFields);
        // Indexes the fetched accounts by id so each line is found with one seek; lines whose
        // account is not found are left unchanged.
        TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accList) {
          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "id");
          }
        };

        accStaticIndex.action();

        int accIndex = 0;

        for (int i = 1; i <= intercoTable.size(); i++) {
          accIndex = accStaticIndex.seek(intercoTable.getValueStr(i, "accId"));

          if (accIndex > 0) {
            intercoTable.setValue(i, "accName",
                MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));

            if (accList.getLong(accIndex, "curId") != 0) { 
              intercoTable.setValue(i, "isFixedCur", true);
            }
          }

        }
      }
    }
  }

  /**
   * Loads the period enable flags for the target entity from the cache when present, then checks
   * the header date; if a required period is missing, FinanceUtil raises the missing-period error.
   */
  private void updateAccPrd() {

    if (CawCache.isCacheExist("erp_accPrdSetting")
        && (CawCache.getObject("erp_accPrdSetting", getBeId()) != null)) {
      SqlTable accPrdSetting = (SqlTable) CawCache.getObject("erp_accPrdSetting", getBeId());

      if ((accPrdSetting != null) && (accPrdSetting.size() > 0)) {
        monthlyPeriodEnable = accPrdSetting.getBoolean(1, "monthlyEnable");
        weeklyPeriodEnable = accPrdSetting.getBoolean(1, "weeklyEnable");
      }
    }

    if (!chkPeriod((Date) mainTable.getValue(1, "tDate"))) {
      SqlTable accPrdTable = MacUtil.getAccprdTable(getBeId(), (Date) mainTable.getValue(1, "tDate"));
      FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(getBeId(), accPrdTable));
    }

  }
  
  /**
   * Sets the header settlement description variable, then fills each line's slmDesc with one
   * batched query over the distinct non-zero slmId values, using the same indexing pattern as
   * updateAccName.
   */
  private void updateSlmDesc() {
    SqlTable slmInfo = ErpQueryUtil.searchData("settlemth", mainTable.getLong(1, "slmId"));
    if (slmInfo != null && slmInfo.size() > 0) {
      setVariable("slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
    } else {
      setVariable("slmDesc", "");
    }
    
    
    SqlTable t = getTable();
    
    SqlTable slmInfoFooter = MacSqlTableLib.selectDistinctTable(t, "slmId");

    if ((slmInfoFooter != null) && (slmInfoFooter.size() > 0)) {
      List<Long> idList = new ArrayList<>();

      for (int i = 1; i <= slmInfoFooter.size(); i++) {
        if (slmInfoFooter.getLong(i, "slmId") != 0) {
          idList.add(slmInfoFooter.getLong(i, "slmId"));
        }
      }

      if (idList.size() > 0) {
        SqlTable slmList = ErpQueryUtil.searchData("settlemth", idList);
        TableStaticIndexAdapter slmStaticIndex = new TableStaticIndexAdapter(slmList) {
          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "id");
          }
        };

        slmStaticIndex.action();

        int slmIndex = 0;

        for (int i = 1; i <= t.size(); i++) {
          slmIndex = slmStaticIndex.seek(t.getValueStr(i, "slmId"));

          if (slmIndex > 0) {
            t.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex, "desc"));
          }
        }
      }
    }
    
  }

  /**
   * Both period variables are zeroed first so old ids never outlive a date change. With no period
   * row the check passes with zeros; it fails when an enabled period kind has id 0. Example:
   * monthly enabled with id 7, weekly disabled: passes, variables 7 and 0.
   */
  private boolean chkPeriod(Date myDate) {
    setVariable("monthlyPeriodId", 0L);
    setVariable("weeklyPeriodId", 0L);
        
    SqlTable myTable = MacUtil.getAccprdTable(getBeId(), myDate);
    if (myTable != null && myTable.size() > 0) {
      if (monthlyPeriodEnable && (myTable.getLong(1, "monthlyPeriodId") == 0)
          || weeklyPeriodEnable && (myTable.getLong(1, "weeklyPeriodId") == 0)) {
        return false;
      } else {
        setVariable("monthlyPeriodId",
            (monthlyPeriodEnable) ? myTable.getLong(1, "monthlyPeriodId") : 0l);
        setVariable("weeklyPeriodId",
            (weeklyPeriodEnable) ? myTable.getLong(1, "weeklyPeriodId") : 0l);
      }
    }
    
    return true;
  }

  /**
   * Appends the grouped rows of curT; a null curT yields null from groupBalanceData and nothing is
   * added.
   */
  public void updateCurBalanceTable(SqlTable curT) {
    SqlTable curTbalanceTable = groupBalanceData(curT);
    if(curTbalanceTable != null && curTbalanceTable.size() > 0){
      
      for(int rec = 1; rec <= curTbalanceTable.size(); rec++ ){
        SqlTableLib.copyRow(rec, curTbalanceTable, curBalanceTable);
      }
    }
  }

  /**
   * Summarises the current lines from getTable(), copied first into an empty table of the same
   * shape because groupBalanceData adds a groupAmt column to the table it is given.
   */
  public void updateTarBalanceTable(SqlTable table) {
    SqlTable tarT = getTable().genEmptyTable();
    SqlTableLib.append(tarT, getTable());
    SqlTable footerBalanceTable = groupBalanceData(tarT);
    tarBalanceTable.clear();
    if(footerBalanceTable != null && footerBalanceTable.size() > 0){
      
      for(int rec = 1; rec <= footerBalanceTable.size(); rec++ ){
        SqlTableLib.copyRow(rec, footerBalanceTable, tarBalanceTable);
      }
    }
  }

  /**
   * Adds a groupAmt column to the given table, groups by curId and rate summing the signed amounts
   * into amt, then labels each group Debit when negative and Credit otherwise, stores the absolute
   * value and fetches the currency symbol. Example: USD at 7.8 with credit 100 and debit 30 gives
   * one row, 70 Credit.
   */
  public static SqlTable groupBalanceData(SqlTable dataTable){
 
  if(dataTable == null){
    return null;
  }
    // signed amount per row: credit positive, debit negative
    dataTable.addField(new SqlTableField("groupAmt", Double.class));

    for (int rec = 1; rec <= dataTable.size(); rec++) {
      dataTable.setValue(rec, "groupAmt", dataTable.getDouble(rec, "amt") * dataTable.getInteger(rec, "c_d"));
    }

    String[] groupFields = { "curId", "rate" };
    List<CalcField> calcFields = new ArrayList<>();

    CalcField cf = new CalcField();
    cf.setCalcField("groupAmt");
    cf.setFieldName("amt");
    cf.setCalcType(GroupType.SUM);
    cf.setFieldType(SqlClassType.Num);
    calcFields.add(cf);

    // Amounts stay in each line's own currency; rows with the same currency but different rates
    // form separate groups.
    SqlTable groupData = SqlTableLib.group(dataTable, Arrays.asList(groupFields), calcFields);
    groupData.addField(new SqlTableField("c_d", String.class));
    groupData.addField(new SqlTableField("sym", String.class));

    for (int rec = 1; rec <= groupData.size(); rec++) {

      if (groupData.getDouble(rec, "amt") < 0) {
        groupData.setValue(rec, "c_d", "Debit");
      } else {
        groupData.setValue(rec, "c_d", "Credit");
      }

      groupData.setValue(rec, "amt", MathLib.abs(groupData.getDouble(rec, "amt")));

      SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + groupData.getValueStr(rec, "curId"));
      if (cur != null && cur.size() > 0) {
        groupData.setValue(rec, "sym", cur.getValueStr(1, "sym"));
      }
    }

    // Orders the summary by currency, rate, then the Debit/Credit label.
    MacSqlTableLib.changeOrder(groupData, new String[]{"curId", "rate", "c_d"}, true);
    return groupData;
  }

  // shows the browse dialog for picking rows to duplicate
  private void duplicate_transaction() {
    // Builds the rows shown for picking: only lines with an account are copied, mc_d shows the
    // credit message for c_d 1 and the debit message otherwise, and domAmt is amt times rate
    // rounded, for example 100 at 7.8 giving 780.00.
    SqlTable tempT = getTable().genEmptyTable();
    tempT.addField(new SqlTableField("selected", Boolean.class));
    tempT.addField(new SqlTableField("order", Integer.class));
    tempT.addField(new SqlTableField("domAmt", Double.class));
    tempT.addField(new SqlTableField("mc_d", String.class));

    ITableAppend append = new TableAppendAuto(tempT, getTable()) {
      @Override
      public boolean condition() {
        return EditInterCoBean.this.getTable().getLong(incRow, "accId") != 0;
      }

      @Override
      public void manualAppend() {
        getSrcData().setValue(srcRow, "mc_d",
            CawGlobal
                .getMess(getIncData().getInteger(incRow, "c_d") == 1 ? "ce01_core.credit" : "ce01_core.debit"));

        getSrcData().setValue(srcRow, "domAmt", MathLib
            .round(getIncData().getDouble(incRow, "amt") * getIncData().getDouble(incRow, "rate"),
                EditInterCoBean.this.getAmtDecimal()));
      }
    };
    
    append.action();

    // The chosen rows and the nooftime value return through dialogCallback under BrowseDialog;
    // nooftime starts at 1.
    BrowserData bData = new BrowserData();
    bData.setBrowseData(tempT);
    bData.setTableHeight(200);
    bData.setDialogWidth(980);

    List<BrowseItem> browseItems = new ArrayList<>();

    browseItems.add(new BrowseItem("selected", "cawCheckbox", "", "", 30, true));
    browseItems.add(new BrowseItem("order", "cawNum", "ce01_core.order", "number4_0", 60, true));
    browseItems.add(new BrowseItem("accId", "cawLookup", "ce01_ac.accCode", "nGroupAcc"));
    browseItems.add(new BrowseItem("accName", "cawText", "ce01_core.accountDesc", "char80"));
    browseItems.add(new BrowseItem("accDesc", "cawText", "ce01_ac.accBDesc", "char80"));
    browseItems.add(new BrowseItem("tDate", "cawDate", "core.date", "date"));
    browseItems.add(new BrowseItem("mc_d", "cawText", "ce01_core.dr_cr", "char80"));
    browseItems.add(new BrowseItem("curId", "cawLookup", "ce01_core.cur", "dcur"));
    browseItems.add(new BrowseItem("rate", "cawNum", "ce01_core.rate", "number15_8"));
    browseItems.add(new BrowseItem("amt", "cawNum", "ce01_core.amt", "number16_2"));
    browseItems.add(new BrowseItem("domAmt", "cawNum", CawGlobal.getMess("ce01_core.amt") + "(" + getDomSym() + ")",
        "number16_2"));

    bData.setBrowseItems(browseItems);

    Map var = new HashMap<>();
    var.put("nooftime", 1);

    MacWebUtil.showBrowseDialog("jl", var, bData);
  }
  
  /**
   * Sums the signed domestic amount, (crAmt + drAmt) times c_d, of every other line with an
   * account and the same tDate, and puts the opposite amount on this row. A net credit makes it a
   * debit (c_d -1), otherwise a credit. Example: other lines credit 780, rate 7.8: drAmt 780, amt
   * 100.
   */
  private void autoBalance(int rowIndex){
    SqlTable t = getTable();
    int row = rowIndex;
    TableSumAdapter sum = new TableSumAdapter(t) {
      @Override
      public boolean condition(){
        return (srcRow != row) && 
            (src.getValue(row, "tDate").equals(src.getValue(srcRow, "tDate"))) && 
            (src.getLong(srcRow, "accId") != 0);
      }
      
      @Override
      public double sumExpr(){
        return MathLib.round((src.getDouble(srcRow, "crAmt") + src.getDouble(srcRow, "drAmt"))
            * src.getInteger(srcRow, "c_d"), EditInterCoBean.this.getAmtDecimal());
      }
    };
    
    double mamt = sum.action();
    double c_d = (mamt > 0) ? -1 : 1;
    double domamt = MathLib.abs(mamt);
    
    double rate = t.getDouble(rowIndex, "rate");
    
    // Nothing changes when the other lines already net to zero or the row has no positive rate,
    // which also avoids dividing by zero.
    if(domamt > 0 && rate > 0){
      double amt = MathLib.round(domamt / t.getDouble(rowIndex, "rate"), getAmtDecimal());
      
      t.setValue(rowIndex, "amt", amt);
      t.setValue(rowIndex, "c_d", c_d);
      t.setValue(rowIndex, "drAmt", c_d > 0 ? 0.0 : domamt);
      t.setValue(rowIndex, "crAmt", c_d > 0 ? domamt : 0.0);
      
      // The grid is refreshed only when the component can be found in the current view.
      UIComponent eTable = WebUtil.findComponent("intercoTable");
      if (eTable != null) {
        ((EditTable)eTable).fireTableRowUpdate(getTableModel("intercoTable").getRowId(rowIndex));
        MacWebUtil.partialUpdateEditTable((EditTable) eTable);
      }
    }
  }

}
