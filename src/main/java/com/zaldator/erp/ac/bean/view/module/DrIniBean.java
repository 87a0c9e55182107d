/*
 * Drives a JSF view-scoped editing screen for one main record (row 1) that holds an account-item
 * type and id, currency, rate, transaction and initial dates, initial, applied and balance
 * amounts, and an optional source transaction chosen by type and id. The lifecycle hooks
 * afterCreated, afterRead and afterRefresh route through prepareData, which sets field read-only
 * and disabled state and rebuilds the source-deposit combo. lookupParameter narrows lookups, and
 * lookupData keeps the source lookup result for later use. validateValue guards amounts and dates,
 * and valueChange keeps dependent fields in step. Changes that need confirmation are deferred:
 * valueChange stores the oldValue and lookupType view variables, and dialogCallback reads them to
 * apply or revert the change.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acDrIni")
@ViewScoped
public class DrIniBean extends FinanceModuleBean {

  private static final long serialVersionUID = 5918792358507092498L;
  static private  int currentRowIndex=0;
  static private  String currentFooter="";

  @Override
  protected void initialized() {
    super.initialized();
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);

    // prepareData runs before the default initial date is set, so the read-only and combo state is
    // built from the freshly created record.
    prepareData(action);

    if (getMainData() != null)
      getMainData().setValue(1, "iniDate", DateLib.getCurDate());

    // Rebuilds the source-deposit combo and then refreshes the sTranId field, so its disabled
    // state and lookup type match the current sTranType.
    FinanceBeanUtil.createHeaderDepositSourceCombo(true, getController());

    refreshHeaderSTranId();

  }

  /**
   * Override it to process after read data, and when open or refresh.
   *
   * @param action
   *          the module-action
   */
  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);

    // A missing status parameter counts as false, so prepareData reruns only when the read action
    // explicitly reports a true status.
    boolean status = (boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false);
    if (status) {
      prepareData(action);
    }
  }

  /**
   * Override it to process after refresh data.
   *
   * @param action
   *          the module-action
   */
  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    prepareData(action);
  }

  /**
   * Shared setup for create, read and refresh; it recomputes UI state from the current main row
   * and bean settings every time it is called.
   */
  private void prepareData(ModuleAction action) {
    setVariable("enableVoucherRule",
        FinanceUtil.checkPostingModule(getBeId(), getModule()));
    enableRateField();
    setCurSym();

    // While the record is referenced, the account item, currency, rate and both dates are made
    // read-only.
    boolean isReferenced = isRecordReferenced();
    WebUtil.setReadonly(isReferenced,
        getMTName() + "_AIId", getMTName() + "_curId", getMTName() + "_rate",
        getMTName() + "_tDate", getMTName() + "_iniDate");

    // The virtual department field is disabled only when the record is referenced and the
    // virtual-department deposit setting is on; otherwise it stays enabled.
    WebUtil.setDisabled(isReferenced && FinanceUtil.useVirDeptDepo(getBeId()),
        getMTName() + "_virDeptId");

    // The sorId field is hidden when that application is not registered; nothing here turns it
    // back on.
    if (AppManager.getApp("ce01_trdg") == null) {
      WebUtil.setRendered(false, getMTName() + "_sorId");
    }

    //Source Deposit
    FinanceBeanUtil.createHeaderDepositSourceCombo(false, getController());
    refreshHeaderSTranId();
  }

  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    return super.footerCellEditable(tableName, rowIndex, columnName);
  }

  @SuppressWarnings("unused")
  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);

    StParameter param = (StParameter) event.getSource();
    String compId = event.getComponentId();
    List<FormatCond> appendConds = param.getAppendConds();
    // Creates and attaches the condition list when it is absent, so every later add, including the
    // one through param.getAppendConds(), targets the same non-null list.
    if (appendConds == null) {
      appendConds = ListLib.newList();
      param.setAppendConds(appendConds);
    }

    if ((getMTName() + "_curId").equals(compId)) {
      setlookupParameter(param, "dcur");
    } else if ("remrecreg_shipCodeId".equals(compId)) {
      param.getAppendConds()
          .add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "AIId") + ""));
    } else if ((getMTName() + "_sTranId").equals(compId)) {
      String sTranType = getMainData().getString(1, "sTranType");
      String curAIType = getMainData().getString(1, "AIType");
      // Without a source type the lookup receives the always-false condition 1 = 2, so it returns
      // no rows instead of an unfiltered search.
      if (!sTranType.isEmpty()) {
        String lookupType = BsFlowAccUtil.getDepositLookupType(getModule(), sTranType);
        param.setFormat(null);
        param.setBeId(getBeId());
        param.setStSearch(lookupType);
        event.getLookupAction().setLookupType(lookupType);
        param.addExtraField("virDeptId");
        param.addExtraField("ce01Module");
        // Customer sources are limited to the chosen customer only when AIType is cus and AIId is
        // positive; a zero AIId leaves every customer visible.
        if (curAIType.equals("cus") && getMainData().getLong(1, "AIId") > 0) {
          appendConds.add(ErpQueryUtil.simpleCond("cusId", "=", getMainData().getLong(1, "AIId") + ""));
        }
        long virDeptId = getMainData().getLong(1, "virDeptId");
        if (VirDeptUtil.enableVirDept(getBeId()) &&
            FinanceUtil.useVirDeptSourceId(getBeId()) && virDeptId > 0) {
          // The virtual department filter is appended as literal text built from the long id, for
          // example virDeptId = 42.
          appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + virDeptId));
        }
        appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));

      } else {
        appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
      }
    }
  }


  @Override
  public void lookupData(LookupDecorateEvent event) {
    super.lookupData(event);
    String lookupType = event.getLookupAction().getLookupType();
    String sTranType = getMainData().getString(1, "sTranType");
    String depoLookupType = BsFlowAccUtil.getDepositLookupType(getModule(), sTranType);
    // Only results from the deposit lookup for the current sTranType are kept, as sourceDepoTable;
    // the sTranId branch of valueChange later copies virDeptId and AIId from its first row.
    if (depoLookupType.equals(lookupType)) {
      SqlTable myTable = (SqlTable) event.getSource();
      setVariable("sourceDepoTable", myTable);
    }
  }



  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);

    String command = vae.getActionCommand();
    // Commands shaped add_X_Y pass X and Y to addRemark, so the command must split into at least
    // three parts; for example add_a_b gives a and b.
    if (command.startsWith("add_")) {
      String[] splits = command.split("_");
      MacBeanUtil.addRemark(splits[1], getEntity().getData("remrecreg"), "remrecreg", splits[2], getBeId());
    }
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();
    Object value = ve.getNewValue();
    String id = component.getId();

    // Rate, unallocated amount and return amount must be non-negative, and these branches return
    // directly without calling super.validateValue.
    if ((getMTName() + "_rate").equals(id)) {
      return ConvertLib.toDouble(ve.getNewValue()) >= 0;
    } else if ((getMTName() + "_unallocatedAmt").equals(id)
        || (getMTName() + "_retAmt").equals(id)) {
      return ConvertLib.toDouble(ve.getNewValue()) >= 0;
    } else if ((getMTName() + "_iniAmt").equals(id)) {
      // The initial amount may not fall below the applied amount. For example, iniAmt 100 with
      // alAmt 120 gives -20, which is rejected with a message. A passing value still goes on to
      // super.
      double iniAmt = ConvertLib.toDouble(value);
      double appliedAmt = getMainData().getDouble(1, "alAmt");
      if (iniAmt - appliedAmt < 0) {
        MessageUtil.postMessage(CawGlobal.getMess("ce01_ac.orgAmtLargerAppAmt"));
        return false;
      }
    } else if ((getMTName() + "_alAmt").equals(id)) {
      // Same rule checked from the other side: the new applied amount may not exceed the stored
      // initial amount.
      double iniAmt = getMainData().getDouble(1, "iniAmt");
      double appliedAmt = ConvertLib.toDouble(value);
      if (iniAmt - appliedAmt < 0) {
        MessageUtil.postMessage(CawGlobal.getMess("ce01_ac.orgAmtLargerAppAmt"));
        return false;
      }
    } else if (FinanceUtil.checkPostingModule(getBeId(), getModule())) {
      // The date ordering rule applies only when the module is a posting module: iniDate must be
      // on or after tDate.
      if ((getMTName() + "_iniDate").equals(id)) {
        // Casts assume both dates are Date values. A null on either side skips the comparison.
        boolean pass = value == null || getMainData().getValue(1, "tDate") == null
            || ((Date)value).compareTo((Date)getMainData().getValue(1, "tDate")) >= 0;
        if (!pass) {
          MessageUtil.postMessage(WebMessage.MessageType.ERROR,
              CawGlobal.getMess("ce01_ac.iniDateInvalid2"), false, true);
          return false;
        }
      } else if ((getMTName() + "_tDate").equals(id)) {
        // Mirrors the iniDate rule; a new tDate later than the stored iniDate is rejected.
        boolean pass = value == null || getMainData().getValue(1, "iniDate") == null
            || ((Date)getMainData().getValue(1, "iniDate")).compareTo((Date)value) >= 0;
        if (!pass) {
          MessageUtil.postMessage(WebMessage.MessageType.ERROR,
              CawGlobal.getMess("ce01_ac.iniDateInvalid2"), false, true);
          return false;
        }
      }
    }
    return super.validateValue(ve);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    UIComponent component = vce.getComponent();
    String id = component.getId();

    // When isBlackStatus opens a confirmation dialog, the old AIId and the account type are saved
    // so dialogCallback can assign or restore; otherwise the assignment happens immediately.
    if ((getMTName() + "_AIId").equals(id)) {
      String curAIType = getMainData().getString(1, "AIType");
      if ("cus".equals(curAIType)) {
        if (isBlackStatus()) {
          setVariable("oldValue", (long)vce.getOldValue());
          setVariable("lookupType", "cus");
        } else {
          assign_cus();
        }
      } else if ("ven".equals(curAIType)) {
        if (isBlackStatus()) {
          setVariable("oldValue", (long)vce.getOldValue());
          setVariable("lookupType", "ven");
        } else {
          assign_ven();
        }
      }
    } else if ((getMTName() + "_AIType").equals(id)) {
      // Changing the account type clears the chosen source transaction, because source lookups
      // depend on the account.
      getMainData().setValue(1, "sTranId", 0);
      FinanceBeanUtil.createHeaderDepositSourceCombo(true, getController());
      refreshHeaderSTranId();
    } else if ((getMTName() + "_tDate").equals(id)) {
      // A new transaction date recomputes the rate, and the rate field is redrawn.
      setRateField();
      WebUtil.update(getMTName() + "_rate");
    } else if ((getMTName() + "_curId").equals(id)) {
      assign_cur();
    } else if ("remrecreg_shipCodeId".equals(id)) {
      MacBeanUtil.assignShipCode(getEntity().getData("remrecreg"), "remrecreg", "cusship",
          (Long) vce.getNewValue(), true);
    } else if ((getMTName() + "_iniAmt").equals(id)
        || (getMTName() + "_alAmt").equals(id)) {
      calBal();
    } else if ((getMTName() + "_amt").equals(id)) {
      // Editing the balance amount back-fills the initial amount as amt + alAmt, rounded to 2
      // decimals, for example 70 + 30 = 100. This is skipped while both stored amounts are zero.
      double amt = getMainData().getDouble(1, "amt");
      double oriAmt = getMainData().getDouble(1, "iniAmt");
      double appliedAmt = getMainData().getDouble(1, "alAmt");

      if (oriAmt != 0 || appliedAmt != 0) {
        getMainData().setDouble(1, "iniAmt", MathLib.round(amt + appliedAmt, 2));
        WebUtil.update(getMTName() + "_iniAmt");
      }

    } else if ((getMTName() + "_sTranType").equals(id)) {
      // A new source type invalidates any chosen source id; refreshHeaderSTranId then re-enables
      // or disables the field.
      getMainData().setValue(1, "sTranId", 0);
      refreshHeaderSTranId();
    } else if ((getMTName() + "_sTranId").equals(id)) {
      // After a source is chosen, virDeptId and AIId are copied from the first row of the kept
      // lookup table only when they are still unset (<= 0) and that table has rows.
      long sTranId = getMainData().getLong(1, "sTranId");
      SqlTable source = (SqlTable) getVariable("sourceDepoTable");
      long virDeptId = getMainData().getLong(1, "virDeptId");
      if (sTranId > 0 && VirDeptUtil.enableVirDept(getBeId()) &&
          FinanceUtil.useVirDeptSourceId(getBeId())
          && virDeptId <= 0 && source != null && source.size() > 0) {
        getMainData().setValue(1, "virDeptId", source.getValue(1, "virDeptId"));
        WebUtil.update(getMTName() + "_" + "virDeptId");
      }

      long AIId = getMainData().getLong(1, "AIId");
      if (sTranId > 0 && AIId <= 0 && source != null && source.size() > 0) {
        getMainData().setValue(1, "AIId", source.getValue(1, "AIId"));
        WebUtil.update(getMTName() + "_" + "AIId");
      }

    }
  }

  @Override
  public void beforeSave(ModuleAction action) {
    super.beforeSave(action);
  }

  @Override
  protected boolean beforeSaveAction(ModuleAction action) {
    // A failed parent check is returned unchanged; this bean adds no save checks of its own.
    boolean ok = super.beforeSaveAction(action);
    if (!ok) {
      return ok;
    }

    return true;
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);

    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();
    // For a YES answer the deferred assignment runs, to vendor when lookupType is ven and
    // otherwise to customer; any other answer restores the saved AIId and redraws the field.
    if ("blackStatus".equals(dialog.getDialogName())) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        if ("ven".equals(getVariable("lookupType"))) {
          assign_ven();
        } else {
          assign_cus();
        }
      } else {
        getMainData().setLong(1, "AIId", (long) getVariable("oldValue"));
        WebUtil.update(getMTName() + "_AIId");
      }
    } else if ("cleartable".equals(dialog.getDialogName())) {
      // The cleartable dialog applies or reverts either a currency or a customer change, chosen by
      // the saved lookupType.
      String lookupType = getVariable("lookupType").toString();
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        if ("cur".equals(lookupType)) {
          assign_cur();
        } else if ("cus".equals(lookupType)) {
          assign_cus();
        }
      } else {
        if ("cur".equals(lookupType)) {
          getMainData().setLong(1, "curId", (long) getVariable("oldValue"));
          WebUtil.update(getMTName() + "_curId");
        } else if ("cus".equals(lookupType)) {
          getMainData().setLong(1, "AIId", (long) getVariable("oldValue"));
          WebUtil.update(getMTName() + "_AIId");
        }
      }
    } else if (dialogName.startsWith("remrecreg_")) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
        MacBeanUtil.loadRemark(getEntity().getData("remrecreg"), dialog.getDialogName(),
            dialog.getReturn().getResult());

      }
    }
  }

  @Override
  public void footerDefault(String tableName, int rowIndex) {
    super.footerDefault(tableName, rowIndex);
  }

  /**
   * Returns true after opening the blackStatus confirmation when a non-zero AIId passes the status
   * check. The message's %1 becomes the account type's label and %2 becomes the account's code.
   */
  private boolean isBlackStatus() {
    long aiId = getMainData().getLong(1, "AIId");
    String curAIType = getMainData().getString(1, "AIType");
    if (aiId != 0 && ErpQueryUtil.efe_check_cli_status(curAIType, aiId)) {
      StLookupDto dto = getLookupDto(curAIType, aiId);
      WebUtil.askif("blackStatus",
          CawGlobal.getMess("ce01_core.useBlackList")
              .replace("%1",
                  CawGlobal
                      .getMess(AITypeUtil.getAIType(curAIType)
                          .getMessCode()))
              .replace("%2", dto.getCode()),
          "");
      return true;
    }
    return false;
  }

  /**
   * Resets sTranId after assigning the customer, because the source lookup is filtered by cusId.
   */
  public void assign_cus() {
    MacBeanUtil.assignCus(getMainData(), getMTName(), getEntity().getData("remrecreg"),
        "remrecreg", getMainData().getLong(1, "AIId"));
    getMainData().setValue(1, "sTranId", 0);
    refreshHeaderSTranId();
  }

  /**
   * Unlike assign_cus, this leaves the chosen source transaction in place.
   */
  public void assign_ven() {
    MacBeanUtil.assignVen(getMainData(), getMTName(), getEntity().getData("remrecreg"),
        "remrecreg", getMainData().getLong(1, "AIId"));
  }


  /**
   * to update summary value on UI
   */
  public void updateSummaryUI() {
    WebUtil.update(getMTName() + "_iniAmt", getMTName() + "_alAmt",
        getMTName() + "_amt");
  }

  /**
   * Sets amt = iniAmt - alAmt, rounded to 2 decimals, for example 150 - 40 = 110. It does nothing
   * when both amounts are zero or the difference is negative, so amt keeps its previous value.
   */
  private void calBal() {
    double iniAmt = getMainData().getDouble(1, "iniAmt");
    double appliedAmt = getMainData().getDouble(1, "alAmt");

    if ((iniAmt != 0 || appliedAmt != 0) && iniAmt - appliedAmt >= 0) {
      getMainData().setDouble(1, "amt", MathLib.round(iniAmt - appliedAmt, 2));
      updateSummaryUI();
    }
  }

  public void refreshHeaderSTranId() {
    String compId = getMTName() + "_" + "sTranId";
    String sTranType = getMainData().getValueStr(1, "sTranType");
    // The field is disabled both for an empty source type and for the "--" placeholder.
    boolean disable = sTranType.isEmpty() || sTranType.equals("--");
    WebUtil.setDisabled(disable, compId);

    // The component may not be found, so the lookup type is set only when it exists; the disabled
    // flag and the update call still run either way.
    LookupField sTranIdField = (LookupField) (Object) WebUtil.findComponent(compId);
    if (sTranIdField != null) {
      sTranIdField.setLookupType(getSTranLookupType());
    }

    WebUtil.update(compId);
  }

  /**
   * Returns an empty lookup type when no main data is loaded; otherwise it derives the type from
   * the module and sTranType.
   */
  public String getSTranLookupType() {
    String lookupType = "";

    if (getMainData() != null) {
      String sTranType = getMainData().getValueStr(1, "sTranType");
      lookupType = BsFlowAccUtil.getDepositLookupType(getModule(),sTranType);
    }

    return lookupType;
  }
}
