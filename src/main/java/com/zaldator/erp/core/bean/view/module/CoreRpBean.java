/*
 * Keeps the isSnMapMem checkbox on the main record consistent with the member-only flag and the
 * selected type. After create, after a read whose status is true, after refresh, and whenever
 * isMemOnly or rpTypeId changes, setDisabledSnMapMem looks up the type's needSerialNo flag. The
 * checkbox is enabled only when that flag and isMemOnly are both true; otherwise it is disabled
 * and its value cleared. Two getters expose main-record flags.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "coreRp")
@ViewScoped
public class CoreRpBean extends MacModuleBean {
  private static final long serialVersionUID = 1L;

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData(action);
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    prepareData(action);
  }

  private void prepareData(ModuleAction action) {
    setDisabledSnMapMem();
  }




  @Override
  public void beforeSave(ModuleAction action) {
    super.beforeSave(action);
  }

  @Override
  public void lookupParameter(final LookupDecorateEvent event) {
    super.lookupParameter(event);
  }

  @Override
  public void lookupData(final LookupDecorateEvent event) {
    super.lookupData(event);
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    return super.validateValue(ve);
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
  }

  @Override
  public void valueChange(final ValueChangeEvent vce) {
    super.valueChange(vce);

    UIComponent component = vce.getComponent();
    String compId = component.getId();

    // Both fields feed the rule, so a change to either re-runs it and redraws the checkbox
    // component.
    if ((getMTName() + "_isMemOnly").equals(compId)) {
      setDisabledSnMapMem();
      WebUtil.update(new String[] {getMTName() + "_isSnMapMem"});
    } else if ((getMTName() + "_rpTypeId").equals(compId)){
      setDisabledSnMapMem();
      WebUtil.update(new String[] {getMTName() + "_isSnMapMem"});
    }
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
  }

  /**
   * Returns the memCardValid flag from the first row of the main table; getNeverExpire does the
   * same for neverExpire.
   */
  public boolean getMemCardValid() {
    return getMainData().getBoolean(1, "memCardValid");
  }

  public boolean getNeverExpire() {
    return getMainData().getBoolean(1, "neverExpire");
  }

  /**
   * Example: type 4 has needSerialNo true and isMemOnly is true, so the checkbox is enabled and
   * its value kept; with isMemOnly false it is disabled and set to false. With rpTypeId 0 it is
   * disabled and cleared without a query. If the lookup does not return exactly one row, the
   * checkbox state and value are left unchanged.
   */
  private void setDisabledSnMapMem() {
    boolean isMemOnly = getMainData().getBoolean(1, "isMemOnly");
    long rpTypeId = getMainData().getLong(1, "rpTypeId");
    if (rpTypeId > 0) {
      List<FormatCond> conds = ListLib.newList();
      conds.add(ErpQueryUtil.simpleCond("id","=", rpTypeId + ""));
      List<String> extraField = new ArrayList<>();
      extraField.add("needSerialNo");
      SqlTable mainrptype = ErpQueryUtil.searchWsData("coreRpType", extraField, conds, true);
      if (mainrptype != null && mainrptype.size() == 1) {
        boolean needSerialNo = mainrptype.getBoolean(1,"needSerialNo");
        if (needSerialNo && isMemOnly) {
          WebUtil.setDisabled(false, new String[] {getMTName() + "_isSnMapMem"});
        } else {
          WebUtil.setDisabled(true, new String[] {getMTName() + "_isSnMapMem"});
          getMainData().setBoolean(1, "isSnMapMem", false);
        }
      }
    } else {
      WebUtil.setDisabled(true, new String[] {getMTName() + "_isSnMapMem"});
      getMainData().setBoolean(1, "isSnMapMem", false);
    }
  }

}
