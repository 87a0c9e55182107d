/*
 * Runs a view-scoped screen for one accounts-receivable transaction, which has a header row (main
 * data), a charge/discount footer "artrant", a deposit-application footer "artrandepo", and remark
 * and hire-purchase tables. initialized stores a PayMethodHelper and a DepositApplicationHelper as
 * controller variables, and most hooks hand the same event on to both. The create, read and
 * refresh hooks call prepareData to add display-only columns and set read-only state; read and
 * refresh also reload outstanding deposit balances. Each edit passes validateValue, then
 * valueChange, which recomputes domestic amounts, the deposit total and the header net amount
 * through calc_netAmt, calc_adisc and calDepositAmt. Lookups record currentRowIndex, which
 * assign_depofooter and dialogCallback use to place results. Confirm dialogs raised by
 * isBlackStatus and hasAcFooterTableData are settled in dialogCallback through the view variables
 * oldValue, oldVirDeptId and lookupType.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceWebUtil;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.util.DepositApplicationHelper;
import com.zaldator.erp.core.bean.view.util.PayMethodHelper;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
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
 * Registered as acArTran and kept for the life of the view, so instance fields such as
 * currentRowIndex and accList carry over between requests of the same view.
 */
@ManagedBean(name = "acArTran")
@ViewScoped
public class ArTranBean extends MacAcCalcModuleBean {

  private static final long serialVersionUID = 2317815376958298733L;
  /**
   * Row index in a footer table, 1-based like every SqlTable loop here. It is set by
   * lookupParameter, by valueChange on artrant and by dialogCallback, and assign_depofooter reads
   * it as the first target row.
   */
  private int currentRowIndex = 0;
  /**
   * Key under which dialogCallback stores the last table-lookup result with setVariable.
   */
  private static final String currentTable = "currentTable";

  /**
   * Accounts not yet placed. It is filled by MacBeanUtil.getAccountList when an account lookup
   * returns rows, and dialogCallback consumes it starting from the row after currentRowIndex.
   */
  List<Long> accList = new ArrayList<>();
  /**
   * Column header texts for the utilised deposit amounts, rebuilt by updateLabel whenever the
   * language or the entity can change.
   */
  private String depoAmtLabel = "";
  private String curDepoAmtLabel = "";

  @Override
  protected void initialized() {
    // super runs first so the module controller, the entity and the amount decimals exist before
    // the helpers are built from them.
    super.initialized();
    updateLabel();
    // The helpers are stored under the names that getPayMethodHelper and
    // getDepositApplicationHelper read back. prepareData, actionPerformed, validateValue and
    // valueChange all call them, so they must exist before any of those hooks run.
    PayMethodHelper hpInfo = new PayMethodHelper(getModuleController(), "artranhp", getAmtDecimal());
    controller.setVariable("payMethodHelper", hpInfo);
    DepositApplicationHelper depoInfo = new DepositApplicationHelper(getModuleController(),
        "artrandepo", getAmtDecimal());
    controller.setVariable("DepositApplicationHelper", depoInfo);
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    // A new record gets the same UI preparation as a read one, but no deposit balance reload or
    // due-date adjustment.
    prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    // The preparation runs only when the read reports success, and a missing status parameter
    // counts as failure.
    if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData(action);
      reloadOsDepoBalance();

      SqlTable mainData = getMainData();
      Date tDate = (Date) mainData.getObject(1, "tDate");
      Date cpDate = (Date) mainData.getObject(1, "cpDate");
      // For example, a record read with tDate on the 10th and cpDate on the 5th gets its cpDate
      // moved to the 10th.
      if (cpDate.compareTo(tDate) < 0) {
        // due date may not be earlier than the transaction date
        mainData.setValue(1, "cpDate", tDate);
      }
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    // Unlike afterRead, there is no status check and cpDate is not adjusted, but balances are
    // still reloaded so the depoBal columns match the server.
    prepareData(action);
    reloadOsDepoBalance();
  }

  @Override
  public String getFTName() {
    // Name of this module's charge/discount footer table, the same table that getMainFooter and
    // getSettlement work on.
    return "artrant";
  }

  @Override
  public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
    // depo
    if (getDepo() != null && tableName.equals("artrandepo")) {
      SqlTable artrandepo = getDepo();
      if ("sTranId".equals(columnName)) {
        String sourceType = artrandepo.getString(rowIndex, "sTranType");
        return BsFlowAccUtil.getDepUtilisedLookupType(getModule(), sourceType);
      } else if ("sorId".equals(columnName)) {
        String refType = artrandepo.getString(rowIndex, "refType");
        return BsFlowAccUtil.getDepositLookupType("recReg", refType);
      }
    }
    return super.getFooterLookupType(tableName, rowIndex, columnName);
  }

  /**
   * Called on start-up, on the langChanged action and on a beSelect change, because both the
   * message text and the domestic currency symbol can change. With symbol S, the labels become
   * "<utilised>(S)" and "<utilised>(S) (<current rate>)".
   */
  public void updateLabel() {
    String sym = getDomSym();
    setDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ")");
    setCurDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") +
        "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
  }

  public String getDomSym() {
    // Stays empty when the domestic currency id is 0 or the search returns no row, so the labels
    // then show "()".
    String curSym = "";
    if (getDomCurId() != 0) {
      SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
      if (cur != null && cur.size() > 0) {
        curSym = cur.getValueStr(1, "sym");
      }
    }
    return curSym;
  }

  private void prepareData(ModuleAction action) {
    // prepareUIData must run first so the added display columns exist before the helpers and the
    // reassignments below write to them.
    prepareUIData(action);
    enableRateField();
    setCurSym();

    // Once the record is referenced, the header fields that drive debtor, currency and amounts
    // become read-only. virDeptId is disabled only if the entity also sources deposits by virtual
    // department.
    boolean isReferenced = isRecordReferenced();
    WebUtil.setReadonly(isReferenced, new String[] {
        getMTName() + "_AIType",
        getMTName() + "_AIId",
        getMTName() + "_curId",
        getMTName() + "_rate",
        getMTName() + "_showEarlyPayDisc",
        getMTName() + "_eDiscRate",
        getMTName() + "_tDate"
    });
    WebUtil.setDisabled(isReferenced && FinanceUtil.useVirDeptSourceId(getBeId()), new String[] {
        getMTName() + "_virDeptId"
    });

    // showEarlyPayDisc can reset eDiscRate to 0, so it is skipped for referenced records to leave
    // the stored rate and its read-only state as they are.
    if (!isReferenced) {
      showEarlyPayDisc();
    }
    getPayMethodHelper().prepareData(action);
    getDepositApplicationHelper().prepareData(action);
    // suspenseAmt is reset to 0 on every preparation.
    setVariable("suspenseAmt", 0.0);
    // fromEditInterAc is true only while the debtor is reassigned and handlerFromEditInterAc2
    // runs, and it is cleared afterwards.
    if (handlerFromEditInterAc()) {
      setVariable("fromEditInterAc", true);
      String AIType = getMainData().getString(1, "AIType");
      if ("cus".equals(AIType)) {
        assign_cus();
      } else if ("ven".equals(AIType)) {
        assign_ven();
      }
      handlerFromEditInterAc2();
      setVariable("fromEditInterAc", false);
    }
  }

  private void prepareUIData(ModuleAction action) {
    // Adds columns that only serve the display and fills them from lookups, without changing the
    // stored amounts.
    SqlTable artrant = getMainFooter();
    if (artrant != null) {
      artrant.addField(new SqlTableField("aDesc", String.class));
      // fill name by ID
      if (artrant.size() > 0) {
        // Builds a comma-separated id list for one bulk account search; for example, rows with
        // accId 12, 0 and 34 give "12, 34".
        String accIdList = "";
        for (int i = 1; i <= artrant.size(); i++) {
          if (artrant.getLong(i, "accId") != 0) {
            accIdList += ("".equals(accIdList) ? "" : ", ") + artrant.getLong(i, "accId");
          }
        }
        List<FormatCond> appendConds = new ArrayList<>();
        appendConds.add(ErpQueryUtil.simpleCond("id", "in", accIdList));
        SqlTable accInfo = ErpQueryUtil.searchWsData("account", null, appendConds);
        for (int i = 1; i <= artrant.size(); i++) {
          // seek returns -1 when the account is not in the result, and the row's aDesc is then
          // left unset.
          int rec = MacSqlTableLib.seek(accInfo, new String[] {"id"}, artrant, new String[] {"accId"}, i);
          if (rec != -1) {
            artrant.setValue(i, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accInfo, rec, "desc"));
          }
        }
      }
    }

    SqlTable artrandepo = getDepo();
    if (artrandepo != null) {
      // depoReceived, depoUsed and depoBal are added empty here and filled by reloadOsDepoBalance
      // or assign_depofooter.
      artrandepo.addField(new SqlTableField("depoReceived", Double.class));
      artrandepo.addField(new SqlTableField("depoUsed", Double.class));
      artrandepo.addField(new SqlTableField("depoBal", Double.class));

      artrandepo.addField(new SqlTableField("sTranTypeMess", String.class));
      artrandepo.addField(new SqlTableField("refTypeMess", String.class));
      artrandepo.addField(new SqlTableField("invDate", Date.class));
      // Translates each row's source type and reference type codes into the display texts used by
      // the deposit table.
      for (int i = 1; i <= artrandepo.size(); i++) {
        artrandepo.setValue(i, "sTranTypeMess", getSTranTypeMess(artrandepo.getString(i, "sTranType")));
        artrandepo.setValue(i, "refTypeMess", MacBeanUtil.getModuleMess(artrandepo.getString(i, "refType")));
      }
    }

  }

  /**
   * Returns the helper that initialized stored. Every caller assumes initialized has already run.
   */
  public PayMethodHelper getPayMethodHelper() {
    return (PayMethodHelper) getVariable("payMethodHelper");
  }


  public DepositApplicationHelper getDepositApplicationHelper() {
    return (DepositApplicationHelper) getVariable("DepositApplicationHelper");
  }

  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if (tableName.equals("artrandepo")) {
      if (isCreditNote()) {
        return false;
      }

      if ("domDepoAmt".equals(columnName)) {
        return FinanceUtil.isAllowEditDomAmt(getBeId());
      }

      return getDepositApplicationHelper().footerCellEditable(tableName, rowIndex, columnName);
    }
    return super.footerCellEditable(tableName, rowIndex, columnName);
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    // super fills the base parameters, and the branches below only append conditions or redirect
    // the search.
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();
    String compId = event.getComponentId();
    List<FormatCond> appendConds = param.getAppendConds();
    // Makes sure the condition list is not null, so later branches can add to it through either
    // appendConds or param.getAppendConds(), which are the same list.
    if (appendConds == null) {
      appendConds = ListLib.newList();
      param.setAppendConds(appendConds);
    }
    if ("dcur".equals(event.getLookupAction().getLookupType())) {
      setlookupParameter(param, "dcur");
    } else if ((getMTName() + "_manId").equals(compId)) {
      // Both the contact and the ship-code lookups are limited to children of the header's current
      // debtor.
      appendConds.add(ErpQueryUtil.simpleCond("hId", "=",
          getMainData().getLong(1, "AIId") + ""));
    } else if ("remartran_shipCodeId".equals(compId)) {
      param.getAppendConds().add(ErpQueryUtil.simpleCond("hId", "=",
          getMainData().getLong(1, "AIId") + ""));
    } else if (compId.equals("artrant")) {
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      // currentRowIndex belongs to this bean instance, so it is kept per view.
      currentRowIndex = index;//get old rowIndex
      if ("nGroupAcc".equals(event.getLookupAction().getLookupType())) { //for accId field
        // Offers only accounts flagged isCorrAccAR. When the lookup comes from the accId column,
        // the offer is further narrowed by the row's current description.
        param.getAppendConds().add(ErpQueryUtil.simpleCond("account.isCorrAccAR", "=", "1"));
        setlookupParameter(param, "nGroupAcc");
        if (columnName.equals("artrant_accId")) {
          loadAcctCondFromBjm(param, getMainFooter().getValueStr(index, "accDesc"),
              getCoaSetId(), getBeId());
        }
      } else if ("bjm".equals(event.getLookupAction().getLookupType())) { //for accDesc field
        setlookupParameter(param, "bjm");
        // The description lookup is narrowed by the account already chosen on the row.
        loadBjmCondFromAcct(param, getMainFooter().getLong(index, "accId"));
      }
    } else if (compId.equals("artrandepo")) {
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      currentRowIndex = index;//get old rowIndex
      if ("sTranId".equals(columnName) || "sorId".equals(columnName)) {
        // use new search
        param.setFormat(null);
        param.setBeId(getBeId());
        param.setStSearch("arDepoApp");
        event.getLookupAction().setLookupType("arDepoApp");
        param.getExtraFields().add("sorId");
        param.getExtraFields().add("sTranType");
        param.getExtraFields().add("sTranId");
        param.getExtraFields().add("sTranCode");
        param.getExtraFields().add("sTranDesc");

        // Deposit receipts the user cannot access are removed, and the rest become the allowed key
        // set used below.
        SqlTable depoRecTable = load_depositReceipt();
        // restrict the lookup to deposits the user may access
        SqlTable validDepoRecTable = removeRecordWithoutAccessRight(depoRecTable);
        // The filtered table is kept in the controller variable lastDepoRecTable.
        controller.setVariable("lastDepoRecTable", validDepoRecTable);

        String idList = "";
        for (int i = 1; i <= validDepoRecTable.size(); i++) {
          // Each allowed deposit becomes a five-part SQL tuple with single quotes doubled. For
          // example, type X, id 5, ref R, sor 7 and lot A'1 give ('X', 5, 'R', 7, 'A''1').
          idList += ("".equals(idList) ? "" : ", ") +
              "('" + validDepoRecTable.getValueStr(i, "sTranType").replace("'", "''") + "', " +
              validDepoRecTable.getLong(i, "sTranId") + ", '" +
              validDepoRecTable.getValueStr(i, "refType").replace("'", "''") + "', " +
              validDepoRecTable.getLong(i, "sorId") + ", '" +
              validDepoRecTable.getValueStr(i, "lot").replace("'", "''") + "')";
        }

        // Keeps only deposits still outstanding for this arTran record as of the header's
        // transaction date.
        appendConds.add(ErpQueryUtil.simpleCond(
            "calc_fin_outstand2('depo'" +
                ", 'arTran', " + getMainData().getLong(1, "id") + ",  #arDepoApp#.sTranType, " +
                " #arDepoApp#.sTranId, #arDepoApp#.refType, #arDepoApp#.sorId, #arDepoApp#.lot, " +
                "'" + getMainData().getValueStr(1, "tDate") + "') > 0"));
        appendConds.add(ErpQueryUtil.simpleCond("AIType", "=", getMainData().getString(1, "AIType")));
        appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId()+""));

        appendConds.add(ErpQueryUtil.simpleCond("sTranType", "in", BsFlowAccUtil.getDepUtilisedSQLList(getBeId(), getModule())));

        // With no allowed deposit, the always-false "1 = 2" makes the search return nothing
        // instead of ignoring the key filter.
        if (!"".equals(idList)) {
          appendConds.add(ErpQueryUtil.simpleCond(
              "(a.sTranType, a.sTranId, a.refType, a.sorId, a.lot) in (" + idList + ")"));
        } else {
          // no data for idList condition
          appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
        }

        // When the header has a debtor, results are limited to the ids that getGpCoData returns,
        // unless that list is empty.
        if (getMainData().getLong(1, "AIId") != 0) {
          String AIIds = getGpCoData();
          if (!StringLib.isEmpty(AIIds)) {
            appendConds.add(ErpQueryUtil.simpleCond("AIId", "in", AIIds));
          }
        }
        long virDeptId = getMainData().getLong(1, "virDeptId");
        // When deposits are split by virtual department, a header without one may use no deposit,
        // and otherwise only deposits of the same department are offered.
        if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptDepo(getBeId())) {
          if (virDeptId == 0) {
            appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
          } else {
            appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + virDeptId));
          }
        }
        appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));

      } else if ("artrandepo_sTranId".equals(columnName)) {
        param.setFormat(null);
        param.setBeId(getBeId()); // only load same entity's deposit
        param.setStSearch("loadArDepo");
      }

    } else if (compId.equals("acMultiFlowTable")) {
      String columnName = event.getLookupAction().getFrom();
      if ("flowId".equals(columnName)) {
        // Flow lookups offer only multi-flow headers that are not expired.
        appendConds.add(ErpQueryUtil.simpleCond("acMultiFlowTran.hId.acmultiflow.expired", "=", "0"));
      }
    }
  }

  @Override
  public void lookupData(LookupDecorateEvent event) {
    super.lookupData(event);
    String lookupType = event.getLookupAction().getLookupType();
    // For the loadArDepo search, the rows are replaced by this record's deposit receipts, sorted
    // by MacBeanUtil.defSortUnusedDepo.
    if ("loadArDepo".equals(lookupType)) {
      event.setSource(MacBeanUtil.defSortUnusedDepo(getBeId(), load_depositReceipt()));
    }
  }

  private SqlTable load_depositReceipt() {
    // An empty order list means a plain search, so loadGpCo comes only from the controller
    // variable.
    return load_depositReceipt("");
  }

  private SqlTable load_depositReceipt(String orderList) {
    long beId = getBeId();
    // The user id is always passed as 0.
    long uId = 0;
    long artranId = getMainData().getLong(1, "id");
    long AIId = getMainData().getLong(1, "AIId");
    String AIType1 = getMainData().getString(1, "AIType");
    String tDate = DateLib.dateToString((Date) getMainData().getObject(1, "tDate"));
    boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));
    // A non-empty order list (as sent by reloadOsDepoBalance) always includes group-company data,
    // so existing rows still find their deposits.
    if (!orderList.equals("")) {
      loadGpCo = true;
    }
    // When the header has no debtor and other AR/AP is enabled, all debtor types are searched.
    if (AIId == 0 && FinanceUtil.isEnabledOtherARAP(getBeId())) {
      AIType1 = "all";
    }
    List<SqlTable> myTables = ErpQueryUtil.getDepositReceipt(beId, uId, AITypeUtil.getAITypeXMLString(AIType1),
        AIId, artranId, tDate, orderList, "arTran", loadGpCo);
    if (myTables != null) {
      // Only the first table of the result is used, and a null list gives null.
      SqlTable myResult = myTables.get(0);
      if (myResult != null && myResult.size() > 0) {
        myResult.addField(new SqlTableField("AICode", String.class));
        myResult.addField(new SqlTableField("AIDesc", String.class));

        for (int i = 1; i <= myResult.size(); i++) {
          myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
          String curAIType = myResult.getString(i, "AIType");
          long curAIId = myResult.getLong(i, "AIId");
          // Rows without an AIType keep AICode and AIDesc empty. Other rows take code and
          // description from the footer lookup of their type.
          if (!StringLib.isEmpty(curAIType)) {
            AIType aitype = AITypeUtil.getAIType(curAIType);
            StLookupDto dto = getLookupDto(aitype.getFooterLookupType(), curAIId);
            myResult.setString(i, "AICode", dto.getCode());
            myResult.setString(i, "AIDesc", dto.getDesc());
          }
        }
      }
      return myResult;
    }
    return null;
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String command = vae.getActionCommand();
    // A command such as "add_cus_bank" splits into "cus" and "bank", which select the remark
    // source and kind added to remartran.
    if (command.startsWith("add_")) {
      // add_cus/ven/man_bank
      String[] splits = command.split("_");
      MacBeanUtil.addRemark(splits[1], getEntity().getData("remartran"),
          "remartran", splits[2], getBeId());
    } else if ("langChanged".equals(command)) {
      updateLabel();
      WebUtil.update(new String[]{"artrandepo"});
    }
    // Both helpers see every action after this bean's own handling, including the add_ and
    // langChanged commands.
    getPayMethodHelper().actionPerformed(vae);
    getDepositApplicationHelper().actionPerformed(vae);
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();
    Object value = ve.getNewValue();
    String id = component.getId();

    // Either helper can reject first, and then none of the checks below runs.
    if (!getPayMethodHelper().validateValue(ve)) {
      return false;
    }

    if (!getDepositApplicationHelper().validateValue(ve)) {
      return false;
    }

    // The rate must be strictly positive. This branch and the eDiscRate and cp branches return at
    // once, without calling super.validateValue.
    if ((getMTName() + "_rate").equals(id)) {
      return ConvertLib.toDouble(ve.getNewValue()) > 0;
    } else if ((getMTName() + "_eDiscRate").equals(id)) {
      // Inclusive range: 0 and 100 pass, while 100.01 fails.
      return ConvertLib.toDouble(ve.getNewValue()) >= 0
          && ConvertLib.toDouble(ve.getNewValue()) <= 100;
    } else if ((getMTName() + "_cpDate").equals(id)) {
      // A due date equal to the transaction date passes, and an earlier one posts an error. A date
      // that passes falls through to super.
      boolean pass = ((Date) value).compareTo(
          ((Date) getMainData().getValue(1, "tDate"))) >= 0;
      if (!pass) {
        MessageUtil.postMessage(WebMessage.MessageType.ERROR,
            CawGlobal.getMess("ce01_core.dueDateInvalid"), false, true);
        return false;
      }
    } else if ((getMTName() + "_cp").equals(id)) {
      return ConvertLib.toDouble(ve.getNewValue()) >= 0;
    } else if (component instanceof EditTable) {
      EditTable eTable = (EditTable) component;
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      if ("artrandepo".equals(tableName)) {
        SqlTable artrandepo = getEntity().getData("artrandepo");
        if ("sTranId".equals(columnName)) {
          SqlTable resultSet = eTable.getLookupResult();
          if (resultSet != null && resultSet.size() > 0) {
            // Deposits picked for a header without a debtor must all share one AIId, because
            // assign_header will copy it into the header.
            SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, "AIId");
            if (getMainData().getLong(1, "AIId") == 0
                && (aiDistinctTable == null || aiDistinctTable.size() > 1)) {
              MacWebUtil.addValidateMessage(ve.getComponent(),
                  new String[]{"ce01_ac.multipleDebtorCodeWarning"});
              return false;
            }

            // The picked deposits must share one debtor type, whether or not the header has a
            // debtor.
            SqlTable curList = MacSqlTableLib.selectDistinctTable(resultSet, "AIType");
            if (curList == null || curList.size() > 1) {
              MacWebUtil.addValidateMessage(ve.getComponent(),
                  new String[]{"ce01_ac.multipleDebtorTypeWarning"});
              return false;
            }

            // With department-based deposits, all picked rows must share one virtual department,
            // since assign_depofooter copies the first one to the header.
            SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(resultSet, "virDeptId");
            if (FinanceUtil.useVirDeptDepo(getBeId())
                && (virDeptList == null || virDeptList.size() > 1)) {
              MacWebUtil.addValidateMessage(ve.getComponent(),
                  new String[]{"ce01_core.differentVirDept"});
              return false;
            }
          }
        } else if ("domDepoAmt".equals(columnName)) {
          // The typed domestic amount is checked against the row's balance and its deposit-date
          // rate within the entity's tolerance, and earlier messages are cleared so only this
          // error shows.
          if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(), artrandepo.getDouble(rowIndex, "depoBal"),
              artrandepo.getDouble(rowIndex, "depoAmt"),
              artrandepo.getDouble(rowIndex, "depositRate"),
              ConvertLib.toDouble(ve.getNewValue()))) {
            MessageUtil.clearMessage();
            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
            return false;
          }
        } else if ("curDomDepoAmt".equals(columnName)) {
          // Same as the domDepoAmt check, but against the current rate instead of the deposit-date
          // rate.
          if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(), artrandepo.getDouble(rowIndex, "depoBal"),
              artrandepo.getDouble(rowIndex, "depoAmt"),
              artrandepo.getDouble(rowIndex, "rate"),
              ConvertLib.toDouble(ve.getNewValue()))) {
            MessageUtil.clearMessage();
            MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
            return false;
          }
        }
      }
    }

    return super.validateValue(ve);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    // super and both helpers handle the change before this bean reacts to it.
    super.valueChange(vce);
    getPayMethodHelper().valueChange(vce);
    getDepositApplicationHelper().valueChange(vce);

    UIComponent component = vce.getComponent();
    String id = component.getId();
    if (id.equals("beSelect")) {
      updateLabel();
      WebUtil.update(new String[]{"artrandepo"});
    } else if ((getMTName() + "_AIId").equals(id)) {
      String curAIType = getMainData().getString(1, "AIType");
      if ("cus".equals(curAIType)) {
        // isBlackStatus and hasTableData both raise confirm dialogs as a side effect, and because
        // of short-circuiting at most one is raised. When either fires, the old debtor id is kept
        // so dialogCallback can restore it.
        if (!isBlackStatus() && !hasTableData()) {
          assign_cus();
          recalc_footerDomAmt();
        } else {
          // ask dialog
          setVariable("oldValue", (long) vce.getOldValue());
          setVariable("lookupType", "cus");
        }
      } else if ("ven".equals(curAIType)) {
        if (!isBlackStatus() && !hasTableData()) {
          assign_ven();
          recalc_footerDomAmt();
        } else {
          // ask dialog
          setVariable("oldValue", (long) vce.getOldValue());
          setVariable("lookupType", "ven");
        }
      } else {
        if (!isBlackStatus() && !hasTableData()) {
          recalc_footerDomAmt();
        } else {
          // ask dialog
          setVariable("oldValue", (long) vce.getOldValue());
          setVariable("lookupType", curAIType);
        }
      }
    } else if ((getMTName() + "_virDeptId").equals(id)) {
      // A virtual-department change asks for confirmation only if deposits are already applied.
      // Otherwise it is taken silently.
      if (FinanceUtil.useVirDeptDepo(getBeId()) && hasTableData()) {// show dialog
        setVariable("oldVirDeptId", (long) vce.getOldValue());
        setVariable("lookupType", "virDept");
      }
    } else if ((getMTName() + "_manId").equals(id)) {
      // The contact source is the debtor type plus "t", so "cus" becomes "cust".
      MacBeanUtil.assignContact(getMainData(), getMTName(),
          getMainData().getString(1, "AIType") + "t", (Long) vce.getNewValue(), true);
    } else if ((getMTName() + "_tDate").equals(id)) {
      // The due date is recomputed from the new transaction date with the credit method, period
      // and month-end flag.
      getMainData().setValue(1, "cpDate",
          MacBeanUtil.credit_period((Date) getMainData().getValue(1, "tDate"),
              getMainData().getString(1, "method"),
              getMainData().getInteger(1, "cp"),
              ConvertLib.toInteger(getMainData().getValue(1, "monthEndDate"))));
      // The header rate is set before the deposit rates and domestic amounts are recomputed, so
      // both use the rate for the new date.
      setRateField();
      resetDepoRate();
      recalc_footerDomAmt();
      calDepositAmt();
      // update hire purchase due dates for the new transaction date
      getPayMethodHelper().change_hire_purchase_duedate();
      WebUtil.update(new String[]{
          getMTName() + "_cpDate",
          getMTName() + "_rate",
      });
      MacWebUtil.reloadEditTable("artranhp");
    } else if ((getMTName() + "_curId").equals(id)) {
      assign_cur();
      recalc_footerDomAmt();
      calDepositAmt();
    } else if ((getMTName() + "_showEarlyPayDisc").equals(id)) {
      showEarlyPayDisc();
    } else if ((getMTName() + "_rate").equals(id)) {
      resetDepoRate();
      recalc_footerDomAmt();
      calDepositAmt();
    } else if (id.startsWith(getMTName() + "_AI") && !(getMTName() + "_AIId").equals(id)) {
      upDateAI(id.substring(getMTName().length() + 1));
    } else if ("remartran_shipCodeId".equals(id)) {
      MacBeanUtil.assignShipCode(getEntity().getData("remartran"),
          "remartran","cusship", (Long)vce.getNewValue(), true);
    } else if (component instanceof EditTable) {
      EditTable eTable = (EditTable) vce.getComponent();
      String columnName = eTable.getCellColumnName();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      // myTable holds the lookup rows chosen in the cell, and the sTranId and sorId branches pass
      // it on.
      SqlTable myTable = eTable.getLookupResult();

      if ("artrant".equals(id)) { //id=table name
        SqlTable artrant = getMainFooter();
        // Records the edited row so a description dialog opened from this cell returns to it.
        currentRowIndex = rowIndex;//get old rowIndex
        if ("accId".equals(columnName)) {
          SqlTable accInfo = eTable.getLookupResult();
          if (accInfo != null && accInfo.size() > 0) {
            accList = MacBeanUtil.getAccountList(getTableModel("artrant"), artrant, "artrant", accInfo,
                eTable, rowIndex, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));

          } else {
            artrant.setValue(rowIndex, "aDesc", "");
          }
        } else if ("accDesc".equals(columnName)) {//Desc field in charge tab
          // ".." copies the previous row's description and "//" copies the first row's. On row 1,
          // ".." changes nothing.
          if (vce.getNewValue().equals("..")) {
            if (rowIndex > 1) {
              artrant.setValue(rowIndex, "accDesc", artrant.getValue(rowIndex - 1, "accDesc"));
            }
          } else if (vce.getNewValue().equals("//")) {
            artrant.setValue(rowIndex, "accDesc", artrant.getValue(1, "accDesc"));
          }
          List<FormatCond> bjmtConds = ListLib.newList();
          bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAR", "=", "1"));
          loadAccIdFromBjm(artrant, "artrant", rowIndex, "accId", "accDesc",
              getCoaSetId(), bjmtConds, getBeId());
        } else if ("amt".equals(columnName)) {
          //domAmt = amt * rate
          double amt = artrant.getDouble(rowIndex, "amt");
          double rate = getMainData().getDouble(1, "rate");
          double domAmt = artrant.getDouble(rowIndex, "domAmt");
          if (!FinanceUtil.isAllowEditDomAmt(getBeId())
               || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isExceedTolerenceLevel(getBeId(), amt, rate, domAmt))) {
          artrant.setValue(rowIndex, "domAmt",
              MathLib.round((artrant.getDouble(rowIndex, "amt") *
                  getMainData().getDouble(1, "rate")), getAmtDecimal()));
          getPayMethodHelper().recalc_hpamt();
          }
        } else if ("domAmt".equals(columnName)) {
          // The reverse conversion, with the same tolerance rule: a domAmt of 780 at rate 7.8
          // gives an amt of 100.
          double amt = artrant.getDouble(rowIndex, "amt");
          double rate = getMainData().getDouble(1, "rate");
          double domAmt = artrant.getDouble(rowIndex, "domAmt");
          if (!FinanceUtil.isAllowEditDomAmt(getBeId())
              || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isExceedTolerenceLevel(getBeId(), amt, rate, domAmt))) {
            artrant.setValue(rowIndex, "amt",
              MathLib.round((artrant.getDouble(rowIndex, "domAmt") /
                  getMainData().getDouble(1, "rate")), getAmtDecimal()));
          getPayMethodHelper().recalc_hpamt();
        }
        }
        // After any artrant edit, the row is redrawn, totals are recomputed with isValueChange
        // true, and the deposit table is reloaded, because a credit note may have cleared it.
        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
        calc_netAmt(false, false, true);
        getPayMethodHelper().recalc_hpamt();//after edit artrant data
        MacWebUtil.reloadEditTable("artrandepo");
      } else if ("artrandepo".equals(id)) {
        SqlTable artrandepo = getDepo();
        // depoAmt drives two amounts: domDepoAmt at the deposit's own rate and curDomDepoAmt at
        // the current rate. For example, 50 at 7.7 and 7.8 gives 385 and 390.
        if ("depoAmt".equals(columnName)) {
          if (! FinanceUtil.isAllowEditDomAmt(getBeId())
                || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), artrandepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))) {
            artrandepo.setValue(rowIndex, "domDepoAmt", MathLib.round(artrandepo.getDouble(rowIndex, "depoAmt") *
              artrandepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
          }
          if (! FinanceUtil.isAllowEditDomAmt(getBeId())
              || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), artrandepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
            artrandepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round(artrandepo.getDouble(rowIndex, "depoAmt") *
              artrandepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
          }
        } else if ("domDepoAmt".equals(columnName)) {
          // domDepoAmt is converted back to depoAmt at the deposit rate, and curDomDepoAmt then
          // follows from the new depoAmt.
          if (!FinanceUtil.isAllowEditDomAmt(getBeId())
              || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), artrandepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))) {
            artrandepo.setValue(rowIndex, "depoAmt", MathLib.round(artrandepo.getDouble(rowIndex, "domDepoAmt") /
              artrandepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
          }
          if (!FinanceUtil.isAllowEditDomAmt(getBeId())
              || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), artrandepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
            artrandepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round(artrandepo.getDouble(rowIndex, "depoAmt") *
              artrandepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
          }
        } else if ("curDomDepoAmt".equals(columnName)) {
          // curDomDepoAmt is converted back to depoAmt at the current rate, and domDepoAmt then
          // follows from the new depoAmt.
          if (!FinanceUtil.isAllowEditDomAmt(getBeId())
              || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), artrandepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
            artrandepo.setValue(rowIndex, "depoAmt", MathLib.round(artrandepo.getDouble(rowIndex, "curDomDepoAmt") /
              artrandepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
          }
          if (!FinanceUtil.isAllowEditDomAmt(getBeId())
              || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), artrandepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))) {
            artrandepo.setValue(rowIndex, "domDepoAmt", MathLib.round(artrandepo.getDouble(rowIndex, "depoAmt") *
              artrandepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
          }
        } else if ("sTranId".equals(columnName)) {
          // A header without a debtor takes the debtor of the chosen deposits before the row is
          // filled.
          if (getMainData().getLong(1, "AIId") == 0) {
            assign_header(myTable);
          }
          if (artrandepo.getLong(rowIndex, "sTranId") != 0) {
            assign_depofooter(eTable, myTable);
          }
        } else if ("sorId".equals(columnName)) {
          if (artrandepo.getLong(rowIndex, "sorId") != 0) {
            assign_depofooter(eTable, myTable);
          }
        } else if ("rate".equals(columnName)) {
          // A row rate change only recomputes curDomDepoAmt. depoAmt and domDepoAmt stay as they
          // are.
          if (! FinanceUtil.isAllowEditDomAmt(getBeId())
            || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), artrandepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
            artrandepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round(artrandepo.getDouble(rowIndex, "depoAmt") *
              artrandepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
          }
        }
        // Deposit edits refresh the row, then the deposit total, then the net amount.
        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
        calDepositAmt();
        calc_netAmt(false, false, true);
      }
    }
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    // The blackStatus and cleartable dialogs are raised from valueChange, which also saves the
    // view variables read here.
    super.dialogCallback(vae);

    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();
    if ("blackStatus".equals(dialog.getDialogName())) {
      // 1. yes: the code is blacklisted, continue anyway
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        // After accepting a blacklisted code, the debtor is assigned only if no deposit is
        // applied. Otherwise hasTableData raises the cleartable dialog, and its YES branch does
        // the assignment.
        if (!hasTableData()) {
          String curAIType = getMainData().getString(1, "AIType");
          if ("cus".equals(curAIType)) {
            assign_cus();
          } else if ("ven".equals(curAIType)) {
            assign_ven();
          }
        }
      } else {
        // 2. no:  return oldvalue
        getMainData().setLong(1, "AIId", (long) getVariable("oldValue"));
        WebUtil.update(new String[]{getMTName() + "_AIId"});
      }

    } else if ("cleartable".equals(dialog.getDialogName())) {
      // lookupType was stored by valueChange: "cus", "ven", another debtor type, or "virDept".
      String lookupType = getVariable("lookupType").toString();
      // 1. yes: clear the table data, then fill in the new code value
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        // Applied deposits are cleared first so they cannot stay with the new debtor or
        // department.
        clearTableData();
        // fill new code value
        if ("cus".equals(lookupType)) {
          assign_cus();
        } else if ("ven".equals(lookupType)) {
          assign_ven();
        }
      } else {
        // 2. NO: in this case, just return oldvalue
        if ("virDept".equals(lookupType)) {
          getMainData().setLong(1, "virDeptId", (long) getVariable("oldVirDeptId"));
          WebUtil.update(new String[]{getMTName() + "_virDeptId"});
        } else {
          getMainData().setLong(1, "AIId", (long) getVariable("oldValue"));
          WebUtil.update(new String[]{getMTName() + "_AIId"});
        }
      }
    } else if (dialogName.startsWith("remartran_")) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
        // OK loads the dialog's result into remartran as a remark named by the dialog.
        MacBeanUtil.loadRemark(getEntity().getData("remartran"),
            dialog.getDialogName(), dialog.getReturn().getResult());
      }
    } else if ("tablelookup".equals(dialog.getDialogName())) {
      // The browse parameters set when the table lookup dialog was opened give the originating row
      // and column.
      Map<String, Object> params = (Map<String, Object>) getModuleController().
          getVariable("browseDataParam");
      Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
      SqlTable lookupResult = null;
      if (retMap != null) {
        lookupResult = (SqlTable) retMap.get("data");
      }
      setVariable(currentTable, lookupResult);
      if (params != null) {
        // The dialog's row index replaces currentRowIndex before results are placed.
        // Extra accounts from accList then continue on the row after it.
        currentRowIndex = Integer.parseInt(params.get("rowIndex").toString());
        if (params.containsKey("from")) {
          if (params.get("from").equals("artrant_accDesc")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
              loadBjmFromDialog(dialog, getMainFooter(), "artrant", currentRowIndex, "accDesc");
            }
            // Accounts left over from the earlier lookup are placed on the rows after the chosen
            // one.
            if (accList != null && !accList.isEmpty()) {
              SqlTable artrant = getEntity().getData("artrant");
              accList = MacBeanUtil.assignAccount(artrant, "artrant", currentRowIndex + 1,
                  accList, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
            }
            MacWebUtil.reloadEditTable("artrant");
          } else if (params.get("from").equals("artrant_accId")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
              // Only the rows the dialog changed are redrawn, followed by one partial update of
              // the table.
              List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getMainFooter(),
                  "artrant", currentRowIndex, "accId", "aDesc");
              EditTable eTable = (EditTable) WebUtil.findComponent("artrant");
              for (int i : updatedRowIndexes) {
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
              }
              MacWebUtil.partialUpdateEditTable(eTable);
            }
          } else if (params.get("from").equals("artrandepo_sTranId")) {
            // Deposits picked in the dialog are placed starting at currentRowIndex, which was just
            // set from the dialog.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK &&
                lookupResult != null && lookupResult.size() > 0) {
              EditTable eTable = (EditTable) WebUtil.findComponent("artrandepo");
              assign_depofooter(eTable, lookupResult);
              MacWebUtil.reloadEditTable("artrandepo");
            }
          }
        }
      }
    }
  }

  @Override
  public void footerDefault(String tableName, int rowIndex) {
    // New charge rows default to "charge", and new deposit rows start with apply false.
    super.footerDefault(tableName, rowIndex);
    SqlTable footer = getEntity().getData(tableName);
    if ("artrant".equals(tableName)) {
      footer.setValue(rowIndex, "c_d", "charge");
    } else if ("artrandepo".equals(tableName)) {
      footer.setValue(rowIndex, "apply", false);
    }
  }

  private boolean isBlackStatus() {
    // Returns true and raises the blackStatus confirm dialog when the debtor is blacklisted. %1
    // becomes the debtor type's message and %2 the debtor code.
    long aiId = getMainData().getLong(1, "AIId");
    String curAIType = getMainData().getString(1, "AIType");
    if (aiId != 0 && ErpQueryUtil.efe_check_cli_status(curAIType, aiId)) {
      StLookupDto dto = getLookupDto(curAIType, aiId);
      WebUtil.askif("blackStatus", CawGlobal.getMess("ce01_core.useBlackList").
              replace("%1", CawGlobal.getMess(AITypeUtil.getAIType(curAIType).getMessCode())).
              replace("%2", dto.getCode()),
          "");
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean hasTableData() {
    return hasAcFooterTableData("cleartable");
  }

  @Override
  public boolean hasAcFooterTableData(String dialogName) {
    SqlTable artrandepo = getDepo();
    // Stops at the first row with a source type or source id, so at most one dialog is raised.
    for (int i = 1; i <= artrandepo.size(); i++) {
      if (!artrandepo.getString(i, "sTranType").isEmpty() || artrandepo.getLong(i, "sTranId") != 0) {
        WebUtil.askif(dialogName, CawGlobal.getMess("ce01_core.clearTableData") + " <br>"
            + CawGlobal.getMess("ce01_core.wannerContinue"), null);
        return true;
      }
    }
    return false;
  }

  public void assign_cus() {
    // Fills the header, remarks and hire-purchase plan from the header's current customer id.
    MacBeanUtil.assignCus(getMainData(), getMTName(), getEntity().getData("remartran"),
            "remartran", getMainData().getLong(1, "AIId"), getPayMethodHelper(), getEntity().getData("artranhp"), "artranhp");
  }

  public void assign_ven() {
    // Same as assign_cus, but takes the header id as a vendor.
    MacBeanUtil.assignVen(getMainData(), getMTName(), getEntity().getData("remartran"),
        "remartran", getMainData().getLong(1, "AIId"), getPayMethodHelper(), getEntity().getData("artranhp"), "artranhp");
  }

  private void showEarlyPayDisc() {
    // Turning early-payment discount off zeroes eDiscRate and makes it read-only.
    boolean showEarlyPay = getMainData().getBoolean(1, "showEarlyPayDisc");
    if (!showEarlyPay) {
      getMainData().setDouble(1, "eDiscRate", 0.0);
    }
    WebUtil.setReadonly(!showEarlyPay, new String[]{
        getMTName() + "_eDiscRate"
    });
    WebUtil.update(new String[]{getMTName() + "_eDiscRate"});
  }

  @Override
  public void afterFooterDelete(String tableName) {
    super.afterFooterDelete(tableName);
    // Deleting a charge row recomputes the totals. Deleting a deposit row recomputes the deposit
    // total first.
    if ("artrant".equals(tableName)) {
      calc_netAmt(false, false, true);
    } else if ("artrandepo".equals(tableName)) {
      calDepositAmt();
      calc_netAmt(false, false, true);
    }
  }

  @Override
  public void calc_chargeDiscount() {
    // Passes isValueChange false, so updateDepo clears a credit note's deposits without adding an
    // empty row.
    calc_adisc(false);
  }

  /**
   * Rows without an account are ignored, and every row not marked "discount" counts as a charge.
   * With charge 1000, discount 200 and depoAmt 300, amt becomes 500.
   */
  public void calc_adisc(boolean isValueChange) {
    double ttlCharge = 0.0;
    double ttlDiscount = 0.0;

    SqlTable artrant = getEntity().getData("artrant");
    for (int i = 1; i <= artrant.size(); i++) {
      if (artrant.getLong(i, "accId") != 0) {
        if ("discount".equals(artrant.getString(i, "c_d"))) {
          ttlDiscount += artrant.getDouble(i, "amt");
        } else {
          ttlCharge += artrant.getDouble(i, "amt");
        }
      }
    }
    getMainData().setValue(1, "ttlCharge", ttlCharge);
    getMainData().setValue(1, "ttlDisc", ttlDiscount);

    // Uses the depoAmt already on the header. calDepositAmt then recomputes depoAmt and amt if the
    // caller asks for it.
    getMainData().setValue(1, "amt",
        MathLib.round(ttlCharge - ttlDiscount -
            getMainData().getDouble(1, "depoAmt"), getAmtDecimal()));

    // Runs after ttlCharge and ttlDisc are saved, because updateDepo decides through isCreditNote
    // from those values.
    updateDepo(isValueChange);
    updateSummaryUI();//update ui show
  }

  public void updateSummaryUI() {
    // Redraws the header total fields after any recalculation.
    WebUtil.update(new String[]{
        "mainartran_ttlCharge",
        "mainartran_ttlDisc",
        "mainartran_amt",
        "mainartran_depoAmt",
    });
  }

  private void clearTableData() {
    clearAcFooterTableData();
  }

  @Override
  public void clearAcFooterTableData() {
    // Removes deposit rows that do not match the header's debtor, adds one blank row so the table
    // stays editable, then recomputes everything.
    EditTable artrandepo = (EditTable) WebUtil.findComponent("artrandepo");
    FinanceWebUtil.clearUnmatchCliFooter(getModule(), getMainData(),
        "artrandepo", "artrandepo", getDepo(), loadGpCoData());
    getTableModel("artrandepo").triggerTableEvent(artrandepo, TableAction.ActionType.addRow);
    MacWebUtil.reloadEditTable("artrandepo");
    calc_netAmt();
  }

  @Override
  public void calc_netAmt() {
    calc_netAmt(false, false, false);
  }

  /**
   * The flags skip steps when true. With all false, charges are summed, deposits are converted and
   * hire-purchase amounts are recomputed.
   */
  public void calc_netAmt(boolean notRecalcADISC, boolean notRecalDeposit, boolean isValueChange) {

    if (!notRecalcADISC) {
      calc_adisc(isValueChange);
    }
    if (!notRecalDeposit) {
      calDepositAmt();
    }
    getPayMethodHelper().recalc_hpamt();
    updateSummaryUI();//update ui show
  }

  public void recalc_footerDomAmt() {
    // Recomputes every row's domAmt without the tolerance check used for single-cell edits, so
    // domestic amounts typed by hand are overwritten.
    SqlTable artrant = getMainFooter();
    for (int i = 1; i <= artrant.size(); i++) {
      artrant.setValue(i, "domAmt",
          MathLib.round((double) artrant.getValue(i, "amt") *
              getMainData().getDouble(1, "rate"), getAmtDecimal()));
    }
    MacWebUtil.reloadEditTable("artrant");
  }

  @Override
  public SqlTable getSettlement(){
    // The charge/discount table doubles as the settlement table.
    return getEntity().getData("artrant");
  }

  public SqlTable getDepo() {
    // Returns null before the entity exists.
    if (getEntity() == null) {
      return null;
    }
    return getEntity().getData("artrandepo");
  }

  public void upDateAI(String fieldName) {
    // Copies the header's AI value only to rows that have no account or deposit chosen yet, then
    // clears the columns that depend on that AI code.
    long aiId = getMainData().getLong(1, fieldName);
    SqlTable artrant = getMainFooter();
    for (int i = 1; i <= artrant.size(); i++) {
      if (artrant.getLong(i, "accId") == 0) {
        artrant.setLong(i, fieldName, aiId);
        AiCodeSettingUtil.clearAiCodeDependCol(artrant, i, fieldName);
      }
    }
    SqlTable artrandepo = getDepo();
    for (int i = 1; i <= artrandepo.size(); i++) {
      if (artrandepo.getLong(i, "sTranId") == 0) {
        artrandepo.setLong(i, fieldName, aiId);
        AiCodeSettingUtil.clearAiCodeDependCol(artrandepo, i, fieldName);
      }
    }
  }

  public void assign_depofooter(EditTable eTable, SqlTable lookupResult) {
    // Fills deposit rows from lookup results. The first result overwrites currentRowIndex, and
    // each further result goes to a newly added row.
    SqlTable artrandepo = getDepo();
    // Row placement starts from the currentRowIndex set by the last lookup or edit. Lookups
    // must therefore record that index before this runs, or the first result lands on whatever row
    // was touched last.
    int rowIndex = currentRowIndex;

    // A header with no virtual department takes the first result's department.
    if (getMainData().getLong(1, "virDeptId") == 0 && lookupResult.isFieldExist("virDeptId")) {
      getMainData().setValue(1, "virDeptId", lookupResult.getValue(1, "virDeptId"));
      MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1, "virDept");
      WebUtil.update(new String[]{getMTName() + "_virDeptId"});
    }

    for (int i = 1; i <= lookupResult.size(); i++) {
      if (i != 1) {
        // If the table refuses to add a row, that result is skipped.
        boolean flag = getTableModel("artrandepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
        if (!flag) {
          continue;
        }
        rowIndex = eTable.getNewIndex();
      }
      artrandepo.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));

      // for sTranId & sorId lookup need set by table component
      String sTranLookup = getFooterLookupType("artrandepo", rowIndex, "sTranId");
      String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");

      artrandepo.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
      artrandepo.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));//extend for use in assign AI
      artrandepo.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
      StLookupDto dto = new StLookupDto();
      dto.setId(lookupResult.getLong(i, "sTranId"));
      dto.setCode(lookupResult.getValueStr(i, "sTranCode"));
      dto.setDesc(lookupResult.getValueStr(i, "sTranDesc"));
      setLookupShow(sTranLookup, dto);

      artrandepo.setValue(rowIndex, "sorId", lookupResult.getValue(i, "sorId"));
      setLookupShow(true, sorLookup, lookupResult, i, "sor");
      artrandepo.setValue(rowIndex, "refType", lookupResult.getValue(i, "refType"));
      artrandepo.setValue(rowIndex, "refTypeMess", lookupResult.getValue(i, "refTypeMess"));
      artrandepo.setValue(rowIndex, "lot", lookupResult.getValue(i, "lot"));
      artrandepo.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));

      artrandepo.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));

      // rate is today's conversion through getRate, while depositRate is the rate stored on the
      // deposit itself. The conversions in valueChange use both.
      artrandepo.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
      artrandepo.setValue(rowIndex, "depositRate", lookupResult.getValue(i, "rate"));

      // The search's amt, bal and balAmt fill the received, used and balance columns.
      artrandepo.setValue(rowIndex, "depoReceived", lookupResult.getValue(i, "amt"));
      artrandepo.setValue(rowIndex, "depoUsed", lookupResult.getValue(i, "bal"));
      artrandepo.setValue(rowIndex, "depoBal", lookupResult.getValue(i, "balAmt"));
      // Copies all analysis codes AI1 to AIn from the deposit.
      for (int j = (1); j <= ErpStaticVar.AICode.numAICode; j++) {
        artrandepo.setValue(rowIndex, ("AI" + j), lookupResult.getValue(i, ("AI" + j)));
      }
      // A new deposit row applies nothing until the user enters an amount.
      artrandepo.setValue(rowIndex, "depoAmt", 0);
      artrandepo.setValue(rowIndex, "domDepoAmt", 0);

      // Lets the table model copy any further lookup columns into the row.
      getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
    }
  }

  /**
   * Returns 1.0 for the domestic currency and 0 when no currency is given, and the header's rate
   * for the header's currency (as resetDepoRate gives it). Otherwise it returns the opening rate on
   * the header date, or 0.0 when no rate exists. Callers dividing by this value must expect zero.
   */
  private double getRate(long curId) {
    if (curId == 0) {
      return 0;
    } else if (curId == getDomCurId()) {
      return 1.0;
    } else if (curId == getMainData().getLong(1, "curId")) {
      return getMainData().getValueNum(1, "rate");
    }
    // Reached only for a currency that is neither the domestic currency nor the header's.
    SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), getMainData().getValueStr(1, "tDate"));
    if (rateInfo != null && rateInfo.size() > 0) {
      return rateInfo.getDouble(1, "openRate");
    }
    return 0.0;
  }

  /**
   * Sums applied deposits in header currency and recomputes the header net amount.
   */
  public void calDepositAmt() {
    SqlTable artrandepo = getDepo();
    double ttlDepoAmt = 0.0;
    double rate = getMainData().getDouble(1, "rate");
    // With a zero header rate, depoAmt and amt keep their previous values.
    if (rate == 0.0) {
      // avoid dividing by a zero rate
      return;
    }
    for (int i = 1; i <= artrandepo.size(); i++) {
      // Only rows with a chosen deposit count. A foreign row converts through the domestic amount:
      // depoAmt 100 at row rate 7.8 with header rate 1.0 adds 780.
      if (artrandepo.getLong(i, "sTranId") != 0) {
        if (artrandepo.getLong(i, "curId") == getMainData().getLong(1, "curId")) {
          ttlDepoAmt += artrandepo.getDouble(i, "depoAmt");
        } else {
          ttlDepoAmt += MathLib.round(
              artrandepo.getDouble(i, "depoAmt") * artrandepo.getDouble(i, "rate") / rate, getAmtDecimal());
        }
      }
    }
    getMainData().setValue(1, "depoAmt", ttlDepoAmt);
    // amt = ttlCharge - ttlDisc - deposits, the same formula calc_adisc uses.
    getMainData().setValue(1, "amt",
        MathLib.round(
            getMainData().getDouble(1, "ttlCharge")
                - getMainData().getDouble(1, "ttlDisc") - ttlDepoAmt, getAmtDecimal()));
    updateSummaryUI();
  }

  public void reloadOsDepoBalance() {
    // Refreshes each applied deposit row's balances and code display from the server, keyed by the
    // rows already in the table.
    SqlTable artrandepo = getDepo();
    EditTable eTable = (EditTable) WebUtil.findComponent("artrandepo");
    if (artrandepo != null && artrandepo.size() > 0) {
      // The five key columns of every row are sent as XML, so the search returns exactly those
      // deposits.
      String orderList = MacXMLUtil.buildXmlString(
          artrandepo,
          new String[] {"sTranType", "sTranId", "refType", "sorId", "lot"},
          new String[] {"sTranType", "sTranId", "refType", "sorId", "lot"});
      SqlTable orderInfo = load_depositReceipt(orderList);
      if (orderInfo != null && orderInfo.size() > 0) {
        for (int i = 1; i <= artrandepo.size(); i++) {
          if (artrandepo.getLong(i, "sTranId") != 0) {
            // Matches on sTranId, refType, sorId and lot. Rows not found keep their old values.
            int rec = MacSqlTableLib.seek(
                orderInfo,
                new String[] {"sTranId", "refType", "sorId", "lot"},
                artrandepo, i);
            if (rec != -1) {
              String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId");
              String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
              setLookupShow(true, sTranLookup, orderInfo, rec, "sTran");
              setLookupShow(true, sorLookup, orderInfo, rec, "sor");
              artrandepo.setValue(i, "depoReceived", orderInfo.getValue(rec, "amt"));
              artrandepo.setValue(i, "depoUsed", orderInfo.getValue(rec, "bal"));
              artrandepo.setValue(i, "depoBal", orderInfo.getValue(rec, "balAmt"));

              artrandepo.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
            }
          }
        }
      }
    }
  }

  public void updateDepo(boolean isValueChange) {
    // A credit note cannot use deposits, so the table is emptied. Only an edit (isValueChange
    // true) adds back one blank row.
    if (isCreditNote()) {
      SqlTable artrandepo = getDepo();
      artrandepo.clear();
      if (isValueChange) {
        // keep one empty row so the table stays editable
        artrandepo.addRow();
      }
      MacWebUtil.reloadEditTable("artrandepo");
    }
  }

  public boolean isCreditNote() {
    // True only when discounts strictly exceed charges. For example, charge 100 and discount 150
    // give true, and equal totals give false.
    return getMainData().getDouble(1, "ttlCharge") < getMainData().getDouble(1, "ttlDisc");
  }

  public String getDepoAmtLabel() {
    return depoAmtLabel;
  }

  public void setDepoAmtLabel(String depoAmtLabel) {
    this.depoAmtLabel = depoAmtLabel;
  }
  /**
   * Takes the first debtor type and id pair of the chosen deposits. An id of 0 or less leaves the
   * header unchanged.
   */
  private void assign_header(SqlTable resultSet) {
    // take the debtor of the selected deposits into the header
    SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, new String[]{"AIType", "AIId"});
    if (aiDistinctTable != null && aiDistinctTable.size() > 0) {
      String aiType = aiDistinctTable.getString(1, "AIType");
      long aiId = aiDistinctTable.getLong(1, "AIId");
      if (aiId > 0) {
        getMainData().setValue(1, "AIId", aiId);
        getMainData().setValue(1, "AIType", aiType);

        WebUtil.update(new String[]{getMTName() + "_AIId",
            getMTName() + "_AIType"});
        // The new debtor's details are filled the same way as when the user picks the debtor
        // directly.
        if ("cus".equals(aiType)) {
          assign_cus();
        } else if ("ven".equals(aiType)) {
          assign_ven();
        }
      }
    }
  }

  @Override
  public SqlTable getDepoApp() {
    return getEntity().getData("artrandepo");
  }

  public String getCurDepoAmtLabel() {
    return curDepoAmtLabel;
  }

  public void setCurDepoAmtLabel(String curDepoAmtLabel) {
    this.curDepoAmtLabel = curDepoAmtLabel;
  }

  /**
   * Resets each deposit row's current rate and curDomDepoAmt, then recomputes totals. It is called
   * after tDate or rate changes.
   */
  public void resetDepoRate() {
    Map<Long,Double> rateMap = new HashMap<>();
    // The header currency is put after the domestic one, so a header in domestic currency uses the
    // header rate, not 1.0.
    rateMap.put(getDomCurId(), 1.0);
    rateMap.put(getMainData().getLong(1,"curId"),getMainData().getValueNum(1,"rate"));
    // get from server
    SqlTable depo = getDepo();
    // Iterating a SqlTable yields its row indexes.
    for(int i : depo){
      long curId = depo.getLong(i,"curId");
      if(curId > 0){
        // Each other currency is fetched once per call, and a missing rate is stored as 0.0.
        if(!rateMap.containsKey(curId)){
          SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), getMainData().getValueStr(1, "tDate"));
          if (rateInfo != null && rateInfo.size() > 0) {
            rateMap.put(curId,rateInfo.getValueNum(1,"openRate"));
          } else {
            rateMap.put(curId,0.0);
          }
        }
        depo.setValue(i,"rate",rateMap.get(curId));
        // curDomDepoAmt follows the new rate unless domestic edits are allowed and the current
        // value is within tolerance.
        if (! FinanceUtil.isAllowEditDomAmt(getBeId())
            || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), depo, i, "depoAmt", "rate", "curDomDepoAmt"))) {
          depo.setValue(i, "curDomDepoAmt", MathLib.round(depo.getDouble(i, "depoAmt") * depo.getDouble(i, "rate"), getAmtDecimal()));
        }
      }
    }
    MacWebUtil.reloadEditTable("artrandepo");
    // Deposits are totalled first, then calc_netAmt recomputes charges and converts deposits again
    // with isValueChange true.
    calDepositAmt();
    calc_netAmt(false, false, true);
  }
}
