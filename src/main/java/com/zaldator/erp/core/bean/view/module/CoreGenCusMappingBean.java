/*
 * Edits a single mapping record stored under business-entity id 0 instead of creating a new one
 * each time. On creation it searches for that record: if found, the record is opened and the main
 * view redrawn, otherwise the blank record goes through normal creation and prepareData. Read and
 * refresh also call prepareData, which applies the business-entity selection and shows the main
 * tab.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreGenCusMapping")
@ViewScoped
public class CoreGenCusMappingBean extends MacModuleBean {

  private static final long serialVersionUID = 1L;

  @Override
  protected void initialized() {
    super.initialized();
  }


  /**
   * super.afterCreated runs only when no beId 0 record exists; when one does, readRecord opens the
   * first match by its id instead.
   */
  @Override
  public void afterCreated(ModuleAction action) {
    List<FormatCond> conds = ListLib.newList();
    conds.add(ErpQueryUtil.simpleCond("beId","=","0"));
    SqlTable mainFile= ErpQueryUtil.searchWsData("coreGenCusMapping", null, conds);
    if(mainFile == null || mainFile.size()<= 0){
      super.afterCreated(action);
      prepareData(action);
    } else {
      Long id = mainFile.getLong(1,"id");
      getModuleController().readRecord(id);
      WebUtil.update(new String[]{"mainView"});
    }
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    // The status is passed through ConvertLib.toBoolean, so prepareData reruns only after a read
    // whose status is true.
    if (ConvertLib.toBoolean(action.getDataOrDefault(ModuleAction.ActionParam.status, false))) {
      prepareData(action);
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    prepareData(action);
  }

  /**
   * Prepare data after read/refresh/new.
   *
   * @param action ModuleAction
   */
  private void prepareData(ModuleAction action) {
    // Passes the current module and business entity to the shared selection helper, then sets
    // isShowMainTab for the view.
    MacBeanUtil.customizedBeSelect( getModule(),  getBeId());
    setVariable("isShowMainTab", true);
  }

  @Override
  public boolean validateValue(final ValidateEvent ve) {
    return super.validateValue(ve);
  }

  @Override
  public void valueChange(final ValueChangeEvent vce) {
    super.valueChange(vce);

  }

  @Override
  public void actionPerformed(final ViewActionEvent vae){
    super.actionPerformed(vae);
  }

  @Override
  public void dialogCallback(final ViewActionEvent vae) {
    super.dialogCallback(vae);
  }

}
