/*
 * Backs the fixed-asset group form. It fills a combo from the coaSet table, carries the chosen set
 * over to a new record and filters account and group lookups by that set. Once any famainfa row
 * references the group, it disables the set, account and voucher-suffix fields. Create, read and
 * refresh all end in prepareData, which decides that lock. Entering a code or changing the set
 * runs handlerCode, which looks for an existing group with that code in the set. If one is found,
 * the user is either asked to open it, which dialogCallback carries out on YES, or has the code
 * cleared.
 */
package com.zaldator.erp.fa.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "faFixedAssetGroup")
@ViewScoped
public class FaFixedAssetGroupBean extends MacModuleBean {

  private static final long serialVersionUID = 2317815376958298733L;

  /**
   * Holds one option per coaSet row, and its first entry is the default set for new records. The
   * same list object is cleared and refilled when the view is initialized and when the language
   * changes.
   */
  private List<ComboOption> coaSetList = new ArrayList<>();

  @Override
  protected void initialized() {
    super.initialized();
    this.initCoaSetCombo();
  }

  @Override
  public void beforeCreate(ModuleAction action) {
    super.beforeCreate(action);
    if (this.getMainData() != null) {
      // Remembers the set of the record on screen before it is replaced, so afterCreated can carry
      // it over. Without main data the variable keeps its earlier value.
      this.setVariable("beforeCreate_coaSetId", this.getMainData().getLong(1, "coaSetId"));
    }
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    // The first option is the default set, but a remembered non-zero set overrides it. For
    // example, with options [3, 7] and set 7 on the previous record, the new record gets 7.
    if (coaSetList.size() > 0) {
      this.getMainData().setValue(1, "coaSetId", coaSetList.get(0).getValue());
    }
    long coaSetId = ConvertLib.toLong(this.getVariable("beforeCreate_coaSetId"));
    if (coaSetId != 0L) {
      this.getMainData().setValue(1, "coaSetId", coaSetId);
    }
    this.prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      this.prepareData(action);
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    this.prepareData(action);
  }

  private void prepareData(ModuleAction action) {
    boolean isDisable = false;
    // A new record has id 0, so it skips the query and its fields stay enabled.
    if (getMainData().getLong(1, "id") != 0L) {
      SqlTable myTable = ErpQueryUtil.searchDataByCond("famainfa", " faGroupId = " + getMainData().getLong(1, "id"));
      if (myTable != null && myTable.size() > 0) {
        // One referencing famainfa row is enough to disable every listed field, so accounts and
        // suffixes cannot change under assets that already use them.
        isDisable = true;
      }
    }
    WebUtil.setDisabled(isDisable, new String[]{getMTName() + "_coaSetId", getMTName() + "_faAccId",
      getMTName() + "_accDepreAccId", getMTName() + "_depreExpAccId",
      getMTName() + "_accImpairAccId", getMTName() + "_impairAccId",
      getMTName() + "_plDisposalAccId", getMTName() + "_depreVoucherSuffix",
      getMTName() + "_impairVoucherSuffix"});
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();
    List<FormatCond> appendConds = param.getAppendConds();
    String compId = event.getComponentId();
    String lookupType = event.getLookupAction().getLookupType();
    if ("nGroupAcc".equals(lookupType)) {      //取得coaSet id 值
      long coaSetId = this.getMainData().getLong(1, "coaSetId");
      // nGroupAcc lookups always filter by the current set, even when it is 0. The group lookup
      // below, for an empty component id, filters only when a set has been chosen.
      appendConds.add(MacUtil.simpleCond("coaSetId", "=", coaSetId + ""));
    } else if ("".equals(compId) && ("faFixedAssetGroup".equals(lookupType))) {
      long coaSetId = this.getMainData().getLong(1, "coaSetId");
      if (coaSetId > 0) {
        appendConds.add(ErpQueryUtil.simpleCond("faFixedAssetGroup.coaSetId", "=", coaSetId + ""));
      }
    }
  }

  @Override
  public void lookupData(LookupDecorateEvent event) {
    super.lookupData(event);
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String command = vae.getActionCommand();
    if ("langChanged".equals(command)) {
      // Combo labels are localized, so a language change rebuilds them.
      this.initCoaSetCombo();
    }
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    return super.validateValue(ve);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    // value change component
    UIComponent component = vce.getComponent();
    String id = component.getId();
    if ((getMTName() + "_code").equals(id)) {
      handlerCode();
    } else if ((getMTName() + "_coaSetId").equals(id)) {
      // Account lookups are filtered by set, so changing the set resets all six account ids to 0.
      // Their fields are redrawn before the code is checked against the new set.
      this.getMainData().setValue(1, "faAccId", 0L);
      this.getMainData().setValue(1, "accDepreAccId", 0L);
      this.getMainData().setValue(1, "depreExpAccId", 0L);
      this.getMainData().setValue(1, "accImpairAccId", 0L);
      this.getMainData().setValue(1, "impairAccId", 0L);
      this.getMainData().setValue(1, "plDisposalAccId", 0L);
      WebUtil.update(new String[]{getMTName() + "_faAccId", getMTName() + "_accDepreAccId",
        getMTName() + "_depreExpAccId", getMTName() + "_accImpairAccId",
        getMTName() + "_impairAccId", getMTName() + "_plDisposalAccId"});
      handlerCode();
    }
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {

    super.dialogCallback(vae);
    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();
    if ("askOpen".equals(dialogName)) {
      // On YES the frame's modified flag is cleared and its title refreshed, then the frame reads
      // the record whose id handlerCode stored as newValue.
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(false);myFrame.updateFrameTitle();};");
        FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.triggerAction('read', { id: " + ConvertLib.toLong(getVariable("newValue")) + "});}");

      } else {
        // Any status other than YES clears the entered code and redraws the code field.
        this.getMainData().setString(1, "code", "");
        WebUtil.update(new String[]{"fafag_code"});
      }
    }
  }

  public List<ComboOption> getCoaSetList() {
    return coaSetList;
  }

  public void setCoaSetList(List<ComboOption> coaSetList) {
    this.coaSetList = coaSetList;
  }

  private void initCoaSetCombo() {
    coaSetList.clear();
    SqlTable coaSetTable = ErpQueryUtil.searchData("coaSet");
    if (coaSetTable != null && coaSetTable.size() > 0) {
      ComboOption option = new ComboOption();
      // Rows are numbered from 1 to size. The label is "desc ( code )", or only the code when the
      // localized description is empty, so desc "Main" with code "A1" gives "Main ( A1 )". The
      // option value is the row id.
      for (int i = 1; i <= coaSetTable.size(); i++) {
        option = new ComboOption();
        String desc = MacBeanUtil.getI18nValueStr("coaset", coaSetTable, i, "desc");
        desc = "".equals(desc) ? coaSetTable.getString(i, "code") : (desc + " ( " + coaSetTable.getString(i, "code") + " )");
        option.setLabel(desc);
        option.setDescription(coaSetTable.getString(i, "code"));
        option.setValue(coaSetTable.getValue(i, "id"));
        option.setType("option");
        coaSetList.add(option);
      }
    }
  }

  public void handlerCode() {
    long coaSetId = getMainData().getLong(1, "coaSetId");

    String code = getMainData().getString(1, "code");

    // An empty code skips the check, so clearing the field never opens a dialog.
    if (StringLib.isEmpty(code)) {
      return;
    }

    // escape backslashes and single quotes so the user-entered code cannot break out of the literal
    String cond = "coaSetId = " + coaSetId + " and code = '" + code.replace("\\", "\\\\").replace("'", "''") + "'";

    SqlTable myTable = ErpQueryUtil.searchDataByCond("fafag", cond);
    if (myTable != null && myTable.size() > 0) {
      // This is the id that dialogCallback reads as newValue after a YES answer.
      controller.setVariable("newValue", myTable.getLong(1, "id"));

      List<FormatCond> conds = ListLib.newList();
      // This second query repeats the id, set and code on faFixedAssetGroup. A result means the
      // record is available to this user and they are asked whether to open it; no result means
      // they are told they have no right and the code is cleared.
      conds.add(ErpQueryUtil.simpleCond("id", "=", myTable.getLong(1, "id") + ""));
      conds.add(ErpQueryUtil.simpleCond("coaSetId", "=", coaSetId + ""));
      conds.add(ErpQueryUtil.simpleCond("code", "=", code));
      SqlTable accountInfo = ErpQueryUtil.searchWsData("faFixedAssetGroup", null, conds);
      if (accountInfo != null && accountInfo.size() > 0) {
        WebUtil.askif("askOpen", code + " " + CawGlobal.getMess("askOpenExistRecord"), "");
      } else {
        WebUtil.showMessage(code + " " + CawGlobal.getMess("existRecordNoRight"), "");
        getMainData().setString(1, "code", "");
        WebUtil.update(new String[]{getMTName() + "_code"});
      }
    }
  }


}
