/*
 * Runs the account editor's record view: after a create, a successful read or a refresh,
 * prepareData works out two facts for the record and stores them in the view. The first is whether
 * the chosen account nature is an equity item, kept as an extra field on row 1 of the main data;
 * the second is whether the account already appears in a year-end voucher, kept as a view
 * variable. isDisableProfitLoss combines both facts to lock the profit/loss field, and valueChange
 * and afterUpdateAccountSetting re-apply that lock later. The lookups read sourceBean and the
 * profitLoss value, so they depend on prepareData having run.
 */
package com.zaldator.erp.ac.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.decorator.AccountEditorDecorator;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.module.AccountBean;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;

public class AccountListener extends MacModuleRecordViewListener implements AccountEditorDecorator {

  ModuleController controller;

  /**
   * Set on every prepareData call; the cash-nature lookup reads its coaSetId, so that lookup would
   * fail before any create, read or refresh has prepared the record.
   */
  AccountBean sourceBean = null;

  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    prepareData(action);
  }

  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    // A missing status counts as false, so a read without a true status leaves the previous flags
    // and sourceBean in place.
    boolean status = action.getDataOrDefault(ModuleAction.ActionParam.status, false);
    if (status) {
      prepareData(action);
    }
  }

  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    prepareData(action);
  }

  private void prepareData(final ModuleAction action) {
    sourceBean = (AccountBean) MacBeanUtil.getCurrentBeanInstance("coreAccount");
    // The flag starts false, so a record with no nature, or with a nature id that finds no row,
    // ends with profit/loss disabled.
    this.getMainData()
        .addField(new SqlTableField("isAccNatureEquityItem", boolean.class));
    this.getMainData().setValue(1, "isAccNatureEquityItem", false);
    // A nature id of 0 means no nature is chosen, and no lookup is made.
    if (this.getMainData().getLong(1, "accNatureId") != 0) {
      List<FormatCond> appendCond = new ArrayList<FormatCond>();
      appendCond.add(ErpQueryUtil.simpleCond("id", "=", this.getMainData().getValueStr(1, "accNatureId")));
      List<String> extraFields = new ArrayList<String>();
      extraFields.add("equity");
      // Only the equity column of the first matching row is used.
      SqlTable npAccNature = ErpQueryUtil.searchWsData("npAccNature", extraFields, appendCond);
      if (npAccNature != null && npAccNature.size() > 0) {
        this.getMainData().setValue(1, "isAccNatureEquityItem", npAccNature.getBoolean(1, "equity") ? true : false);
      }
    }
    this.setVariable("useInYearEndVoucher", false);
    // Only saved records (id > 0) can be in a voucher, so a new account keeps useInYearEndVoucher
    // false.
    if (this.getMainData().getLong(1, "id") > 0) {
      // Matches rows of t for this account whose header row hId is a maint row flagged
      // yearEndVoucher.
      String cond = "a.accId = " + this.getMainData().getLong(1, "id") + " and exists(select 1 from maint b where a.hId = b.id and b.yearEndVoucher = 1)";

      SqlTable maint = ErpQueryUtil.searchDataByCond("t", cond, 1);
        if(maint != null && maint.size() > 0){
          this.setVariable("useInYearEndVoucher", true);
        }
    }

      // The lock overrides the account-type rule; only when the lock is off does
      // MacUtil.isAccTypeDisable decide.
      if(this.isDisableProfitLoss()){
        WebUtil.setDisabled(true, getMTName()+"_profitLoss");
      } else {
        WebUtil.setDisabled(
              MacUtil.isAccTypeDisable(getMainData(), 1, "profitLoss"), getMTName()+"_profitLoss");
      }
      
      // Re-renders the field so the new disabled state reaches the page.
      WebUtil.update(getMTName()+"_profitLoss");

    this.setVariable("enableCashSet", SFUtil.isFlagEnable("E"));

    this.setVariable("enableAcrepcn", SFUtil.isFlagEnable("G"));
  }

  public boolean validateValue(ValidateEvent ve) {
    return super.validateValue(ve);
  }

  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();
    String compId = event.getComponentId();
    // Component ids are the main table name, an underscore, then the field name.
    if ((this.getMTName() + "_accNatureId").equals(compId)) {
      // With profit/loss checked, only equity natures are offered, so the choice cannot trigger
      // the lock.
      if( this.getMainData().getBoolean(1, "profitLoss")){
        param.getAppendConds().add(ErpQueryUtil.simpleCond("equity", "=", "1"));
      }
    } else if ((this.getMTName() + "_upLvlAccId").equals(compId)) {
      // FIXME why use account?
      if( this.getMainData().getBoolean(1, "profitLoss")){
        param.getAppendConds().add(ErpQueryUtil.simpleCond("account.accNatureId.accNature.equity", "=", "1"));
      }
    } else if ((this.getMTName() + "_cashNatureId").equals(compId)) {
      List<FormatCond> appendConds = param.getAppendConds();
      // The coaSetId is turned into a string by concatenation, so the filter keeps the lookup to
      // cash natures of the current bean's chart of accounts set.
      appendConds.add(ErpQueryUtil.simpleCond("cashNature.hId.cashSet.coaSetId", "=", sourceBean.getCoaSetId()+""));
    }
  }

  public void valueChange(ValueChangeEvent vce) {

    UIComponent component = vce.getComponent();
    String id = component.getId();
    // This listener reacts only to the component with this fixed id; all other value changes are
    // ignored.
    if ("chacc_accNatureId".equals(id)) {
      this.getMainData().setValue(1, "isAccNatureEquityItem", false);
      if (ConvertLib.toLong(vce.getNewValue()) != 0) {
        List<FormatCond> appendCond = new ArrayList<FormatCond>();
        appendCond.add(ErpQueryUtil.simpleCond("id", "=", ConvertLib.toString(vce.getNewValue())));
        List<String> extraFields = new ArrayList<String>();
        extraFields.add("equity");
        SqlTable npAccNature = ErpQueryUtil.searchWsData("npAccNature", extraFields, appendCond);
        if (npAccNature != null && npAccNature.size() > 0) {
          this.getMainData().setValue(1, "isAccNatureEquityItem", npAccNature.getBoolean(1, "equity") ? true : false);
        }
      }

        // Unlike prepareData, this branch also clears profitLoss, so switching to a non-equity
        // nature unchecks a value that is already set.
        if(isDisableProfitLoss()){
          getMainData().setValue(1, "profitLoss", false);
          WebUtil.setDisabled(true, getMTName()+"_profitLoss");
        } else {
          WebUtil.setDisabled(
              MacUtil.isAccTypeDisable(getMainData(), 1, "profitLoss"), getMTName()
                  + "_profitLoss");
        }
        WebUtil.update(getMTName()+"_profitLoss");

    }
  }

  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String actionCommand = vae.getActionCommand();
    if ("btn_chkAccClass".equals(actionCommand)) {
      editChkAccClass();
    }
  }


  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
  }

  public void afterUpdateAccountSetting(String triggerFieldName) {
    // The bean tells of its settings before this listener has prepared the record (prepareData).
    if (!getMainData().isFieldExist("isAccNatureEquityItem")) {
      return;
    }
    // This step only adds the lock: if account type already disables the field, or the lock is
    // off, nothing changes, and it never re-enables the field.
    boolean isOriDisabled = MacUtil.isAccTypeDisable(getMainData(), 1, "profitLoss");
    if(!isOriDisabled && this.isDisableProfitLoss()){
      WebUtil.setDisabled(true, getMTName()+"_profitLoss");
      WebUtil.update(getMTName()+"_profitLoss");
    }

  }

  // profit/loss stays editable only for equity natures not yet used in a year-end voucher
  public boolean isDisableProfitLoss(){
    // For example, an equity nature already used in a year-end voucher gives false || true, so the
    // method returns true.
    return !this.getMainData().getBoolean(1, "isAccNatureEquityItem") || ConvertLib.toBoolean(this.getVariable("useInYearEndVoucher"));
  }

  protected void editChkAccClass() {
    CawDialog dialog = new CawDialog(
        "/view/erp/ac/dialog/editChkAccClass.faces", "editChkAccClass");
    // The dialog gets row 1's coaSetId.
    dialog.addParam("coaSetId",
        this.getMainData().getLong(1, "coaSetId"));
    WebUtil.showDialog(dialog);
  }

}
