/*
 * Backs the view of a non-reversing revaluation document, whose main record carries a date, a
 * footer table of foreign currencies with rates and a second table of accounts. After a create, a
 * refresh, or a read whose status flag is set, both tables get display columns (currency symbol,
 * account description and currency) filled by batched lookups. The loadRate command rebuilds the
 * currency footer from transactions on qualifying accounts up to the document date. loadAccount
 * rebuilds the account table from the account list plus the currencies currently in the footer.
 * Changing the date re-prices every footer row, and rates that are not positive are dropped with a
 * warning.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.ac.share.interfaces.local.ReRateLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as "acReNonRate" and kept for the life of the view, so both tables and their added
 * columns persist across the commands below.
 */
@ManagedBean(name = "acReNonRate")
@ViewScoped
public class ReRateNonBean extends FinanceModuleBean {

  private static final long serialVersionUID = -4014447619337008213L;

  @Override
  protected void initialized() {
    super.initialized();
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    // A read re-prepares only when the action carries a true status; a missing status defaults to
    // false and leaves the tables as read.
    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData(action);
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    prepareData(action);
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();
    String compId = event.getComponentId();
    List<FormatCond> appendConds = param.getAppendConds();

    // Only the lookups whose component ids are the main table name plus "_accPlId" or "_accLossId"
    // are narrowed to the current chart-of-accounts set; other lookups keep the parent's
    // conditions.
    if (isIn(compId, new String[]{getMTName() + "_accPlId", getMTName() + "_accLossId"})) {
      long coaSetId = getCoaSetId();
      appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", coaSetId + ""));
    }
  }

  private void prepareData(ModuleAction action) {
    // Display columns are filled before enableRateField runs, so it sees the tables with their
    // lookup values in place.
    prepareUIData(action);
    enableRateField();
  }

  private void prepareUIData(ModuleAction action) {
    SqlTable reratenont = getMainFooter();
    if (reratenont != null) {
      reratenont.addField(new SqlTableField("sym", String.class));
      String curList = "";
      // Builds one comma-separated id list for a single "in" query instead of a lookup per row;
      // rows with curId 0 are skipped, e.g. ids 5, 0, 9 give "5, 9".
      for (int i = 1; i <= reratenont.size(); i++) {
        if (reratenont.getLong(i, "curId") != 0) {
          curList += ("".equals(curList) ? "" : ", ") + reratenont.getLong(i, "curId");
        }
      }
      List<FormatCond> appendConds = new ArrayList<>();
      appendConds.add(ErpQueryUtil.simpleCond("id", "in", curList));
      SqlTable curInfo = ErpQueryUtil.searchWsData("cur", null, appendConds);
      for (int i = 1; i <= reratenont.size(); i++) {
        // seek returns -1 when no currency record matches the row's curId, and the symbol then
        // stays unset.
        int rec = MacSqlTableLib.seek(curInfo, new String[]{"id"}, reratenont, new String[]{"curId"}, i);
        if (rec != -1) {
          reratenont.setValue(i, "sym", curInfo.getValue(rec, "sym"));
        }
      }
    }

    SqlTable reratenonacct = getAccountTable();
    if (reratenonacct != null) {
      reratenonacct.addField(new SqlTableField("aDesc", String.class));
      // each account row carries its account's currency, which the save checks against the account's fixed currency
      reratenonacct.addField(new SqlTableField("curId", Long.class));
      String accIdList = "";
      for (int i = 1; i <= reratenonacct.size(); i++) {
        // Same batching as for currencies: zero account ids are left out, and their rows get no
        // description or currency.
        if (reratenonacct.getLong(i, "accId") != 0) {
          accIdList += ("".equals(accIdList) ? "" : ", ") + reratenonacct.getLong(i, "accId");
        }
      }
      List<FormatCond> appendConds = new ArrayList<>();
      appendConds.add(ErpQueryUtil.simpleCond("id", "in", accIdList));
      SqlTable accInfo = ErpQueryUtil.searchWsData("account", null, appendConds);
      for (int i = 1; i <= reratenonacct.size(); i++) {
        int rec = MacSqlTableLib.seek(accInfo, new String[]{"id"}, reratenonacct, new String[]{"accId"}, i);
        if (rec != -1) {
          reratenonacct.setValue(i, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accInfo, rec, "desc"));
          reratenonacct.setValue(i, "curId", accInfo.getLong(rec, "curId"));
        }
      }
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);

    String command = vae.getActionCommand();
    // loadRate discards the current footer rows and rebuilds them; the edit table is reloaded even
    // when no account qualifies, which leaves the footer empty.
    if (command.equals("loadRate")) {
      SqlTable reratenont = getMainFooter();
      reratenont.clear();

      long domCurId = getDomCurId();

      List<FormatCond> accAppendConds = new ArrayList<>();
      // Qualifying accounts are active, flagged for revaluation with the non-reversing type, and
      // belong to the document's chart-of-accounts set.
      accAppendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
      accAppendConds.add(ErpQueryUtil.simpleCond("needReval", "=", "1"));
      accAppendConds.add(ErpQueryUtil.simpleCond("revalType", "=", "nonReverse"));
      accAppendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));
      SqlTable accInfo = ErpQueryUtil.searchWsData("account", null, accAppendConds);
      String strAccIds = "";
      if (accInfo != null && accInfo.size() > 0) {
        for (int i = 1; i <= accInfo.size(); i++) {
          long accId = accInfo.getLong(i, "id");
          if (accId > 0) {
            if (!StringLib.isEmpty(strAccIds)) strAccIds += ",";
            strAccIds += accId;
          }
        }
      }
      if (!StringLib.isEmpty(strAccIds)) {
        Date maintDate = (Date) getMainData().getObject(1, "tDate");
        // With no date on the document, both the transaction cutoff and the rates use the current
        // date.
        if (DateLib.isEmptyDate(maintDate)) maintDate = DateLib.getCurDate();
        List<FormatCond> tAppendConds = new ArrayList<>();
        tAppendConds.add(ErpQueryUtil.simpleCond("accId", "in", strAccIds));
        tAppendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString(maintDate)));

        List<String> tExtraFields = ListLib.newList();
        tExtraFields.add("curId");
        tExtraFields.add("t.curId.cur.id");
        tExtraFields.add("t.curId.cur.sym");
        tExtraFields.add("t.curId.cur.expired");
        SqlTable tInfo = ErpQueryUtil.searchWsData("allt", tExtraFields, tAppendConds);

        // Keys are the distinct non-expired currencies found on those transactions; a repeated
        // currency overwrites its symbol with the later row's value, so each currency yields one
        // footer row, in no fixed order because of the HashMap.
        Map<Long, String> distinctCurInfo = new HashMap<>();
        String strCurIds = "";
        if (tInfo != null && tInfo.size() > 0) {
          for (int i = 1; i <= tInfo.size(); i++) {
            long curId = tInfo.getLong(i, "curId");
            boolean expired = tInfo.getBoolean(i, "t.curId.cur.expired");
            String curSym = tInfo.getString(i, "t.curId.cur.sym");
            if (curId > 0 && !expired) {
              if (!distinctCurInfo.containsKey(curId)) {
                if (!StringLib.isEmpty(strCurIds)) strCurIds += ",";
                strCurIds += curId;
              }
              distinctCurInfo.put(curId, curSym);
            }
          }
        }
        for (Map.Entry<Long, String> entry : distinctCurInfo.entrySet()) {
          long curId = entry.getKey();
          String sym = entry.getValue();
          // The domestic currency gets no row, since getRate fixes its rate at 1.0.
          if (curId != domCurId) {
            int newRowIndex = reratenont.addRow();
            reratenont.setLong(newRowIndex, "curId", curId);
            reratenont.setValue(newRowIndex, "sym", sym);
            reratenont.setValue(newRowIndex, "rate", getRate(curId, DateLib.dateToString(maintDate)));
          }
        }
        // Drops any currency whose rate lookup returned 0 or less, so only priced currencies stay
        // in the footer.
        chkRate();
      }
      MacWebUtil.reloadEditTable("reratenont");
    } else if (command.equals("loadAccount")) {
      SqlTable reratenonacct = getAccountTable();
      reratenonacct.clear();

      List<FormatCond> appendConds = new ArrayList<>();
      appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
      appendConds.add(ErpQueryUtil.simpleCond("needReval", "=", "1"));
      appendConds.add(ErpQueryUtil.simpleCond("revalType", "=", "nonReverse"));
      // Besides the filters used by loadRate, group accounts and expired accounts are excluded
      // here.
      appendConds.add(ErpQueryUtil.simpleCond("groupAcc", "=", "0"));
      appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));
      appendConds.add(ErpQueryUtil.simpleCond("expired", "=", "0"));
      SqlTable accInfo = ErpQueryUtil.searchWsData("account", null, appendConds);


      if (accInfo != null && accInfo.size() > 0) {
        SqlTable reratenont = getMainFooter();
        String accIds = MacUtil.getIdByComma(accInfo, "id");
        // Currency ids come from the footer as it stands, so the EJB result depends on whether
        // loadRate has already filled it.
        String curIds = MacUtil.getIdByComma(reratenont, "curId");
        String tDate = getMainData().getValueStr(1, "tDate");
        ReRateLocal reRateEJB = AcEJBLib.getReRateEJB();
        // Only the hasNonApvData column of this result is used, matched by its id column against
        // each new row's accId.
        SqlTable reRateAcc = reRateEJB.loadReRateAcc(getBeId(), getCoaSetId(), tDate, accIds, curIds);
        TableStaticIndexAdapter reRateAccIndex = MacUtil.getStaticIndex(reRateAcc, new String[]{"id"});

        int row = 0;
        for (int i = 1; i <= accInfo.size(); i++) {
          row = reratenonacct.addRow();
          reratenonacct.setLong(row, "accId", accInfo.getLong(i, "id"));
          reratenonacct.setValue(row, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accInfo, i, "desc"));
          reratenonacct.setValue(row, "curId", accInfo.getLong(i, "curId"));
          // Every loaded row starts unselected for revaluation and with hasNonApvData false, which
          // stays false when the EJB returned no row for that account.
          reratenonacct.setBoolean(row, "revaluate", false);
          reratenonacct.setBoolean(row, "hasNonApvData", false);
          int reRateAccRec = reRateAccIndex.seek(MacUtil.getIndexStr(reratenonacct, row, new String[]{"accId"}));
          // Row indexes start at 1, so a seek result above 0 means a match.
          if (reRateAccRec > 0) {
            reratenonacct.setValue(row, "hasNonApvData", reRateAcc.getValue(reRateAccRec, "hasNonApvData"));
          }
        }
      }
      MacWebUtil.reloadEditTable("reratenonacct");
    } else if (vae.getComponent() instanceof EditTable) {
      EditTable eTable = (EditTable) vae.getComponent();
      // The row the button sits on selects which account's balance the dialog shows.
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      if ("btn_viewBalance".equals(command)) {
        SqlTable mainrerate = getMainData();
        SqlTable reratenonacct = getAccountTable();
        long accId = reratenonacct.getLong(rowIndex, "accId");
        Date tDate = (Date) mainrerate.getValue(1, "tDate");

        CawDialog dialog = new CawDialog("/view/erp/ac/dialog/viewBalance.faces", "viewBalance");
        dialog.addParam("id", mainrerate.getLong(1, "id"));
        dialog.addParam("moduleName", getModule());
        dialog.addParam("beId", getBeId());
        dialog.addParam("accId", accId);
        dialog.addParam("tDate", DateLib.dateToString(tDate));
        // The dialog receives the document id, module, business entity, account and the document
        // date as a string, and is asked to check for expired currencies.
        dialog.addParam("needChkCurExpired", true);

        WebUtil.showDialog(dialog);
      }
    }
  }


  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
  }

  @Override
  public String getFTName() {
    // Name of the currency footer table, the same name used when reloading its edit table.
    return "reratenont";
  }

  public SqlTable getAccountTable() {
    // With no entity loaded there is no account table and null is returned.
    if (getEntity() == null)
      return null;

    return getEntity().getData("reratenonacct");
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();
    if (component instanceof EditTable) {
      EditTable eTable = (EditTable) component;
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      if ("reratenont".equals(tableName) && "rate".equals(columnName)) {
        // A footer rate cell is accepted only when it converts to a number above 0, e.g. 0 or -1.5
        // is rejected; other cells use the parent's validation.
        return ConvertLib.toDouble(ve.getNewValue()) > 0;
      }
    }
    return super.validateValue(ve);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    UIComponent component = vce.getComponent();

    String id = component.getId();
    if ((getMTName() + "_tDate").equals(id)) {
      SqlTable reratenont = getMainFooter();
      // Each footer currency is re-priced at the date held in the main data, then chkRate removes
      // those left without a positive rate.
      for (int i = 1; i <= reratenont.size(); i++) {
        reratenont.setValue(i, "rate", getRate(reratenont.getLong(i, "curId")));
      }
      chkRate();
      MacWebUtil.reloadEditTable("reratenont");
      List<FormatCond> appendConds = new ArrayList<>();
      appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
      // Other non-reversing revaluation records of the same business entity, excluding this
      // document, are read to compare their dates with the new one.
      appendConds.add(ErpQueryUtil.simpleCond("id", "!=", getMainData().getLong(1, "id") + ""));
      SqlTable reRateInfo = ErpQueryUtil.searchWsData("reRateNon", null, appendConds);
      boolean isValid = true;
      if (reRateInfo != null && reRateInfo.size() > 0) {
        // After reordering by tDate only row 1 is compared with the new date; a null new value
        // skips the check.
        MacSqlTableLib.changeOrder(reRateInfo, new String[]{"tDate"}, false);
        if (vce.getNewValue() != null && ((Date) vce.getNewValue()).compareTo((Date) reRateInfo.getValue(1, "tDate")) < 0) {
          isValid = false;
        }
      }
      // An earlier date only posts an informational message; the value change itself is not
      // rejected.
      if (!isValid) MessageUtil.postMessage(WebMessage.MessageType.INFO, CawGlobal.getMess("ce01_ac.earlierThanLastRerateDate"), false, true);
    }
  }

  private double getRate(long curId) {
    return getRate(curId, getMainData().getValueStr(1, "tDate"));
  }

  private double getRate(long curId, String rateDate) {
    // curId 0 gives 0.0; the domestic currency gives 1.0; any other currency gives the closeRate
    // of the first rate row into the domestic currency on rateDate, or 0.0 when none is found,
    // which chkRate then treats as missing.
    if (curId == 0) return 0.0;
    if (curId == getDomCurId()) {
      return 1.0;
    } else {
      SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), rateDate);
      if (rateInfo != null && rateInfo.size() > 0) return rateInfo.getDouble(1, "closeRate");
      return 0.0;
    }
  }

  // Removes currencies without a positive rate from the footer and warns about them
  private void chkRate() {
    SqlTable reratenont = getMainFooter();
    SqlTable chkRate = reratenont.genEmptyTable();
    // Walks from the last row down so deleting row i does not shift rows not yet visited; e.g.
    // with rows 2 and 3 failing, row 3 goes, then row 2, and row 1 keeps its index.
    for (int i = reratenont.size(); i >= 1; i--) {
      // Rows with curId 0 are kept even without a rate.
      if (reratenont.getLong(i, "curId") > 0 && reratenont.getValueNum(i, "rate") <= 0) {
        int rec = chkRate.addRow();
        // Removed rows are copied into a table of the same structure so the warning can list them,
        // in reverse of their footer order.
        SqlTableLib.copyRow(i, reratenont, rec, chkRate);
        reratenont.deleteRow(i);
      }
    }

    if (chkRate != null && chkRate.size() > 0) {
      List<BrowseItem> bsItems = new ArrayList<>();
      bsItems.add(new BrowseItem("curId", "cawLookup", "ce01_core.cur", "dcur"));
      CheckMsg msg = MacUtil.getTableMsg(getBeId(), true, "ce01_ac.reRateChkRate", chkRate, bsItems);
      msg.setType(MsgType.Warning);
      WebMessage message = MessageUtil.createMessage(msg);
      // The warning does not close by itself; the user has to dismiss it.
      message.setAutoClose(false);
      message.setClosable(true);
      MessageUtil.postMessage(message);
    }
  }
}
