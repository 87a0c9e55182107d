/*
 * Keeps the vendor form's enableQC controller variable in step with whether QC is enabled for the
 * current business entity. After a create, a refresh, or a read whose status flag is true,
 * prepareData looks that up through TradeUtil and stores it for the view. Validation accepts every
 * value.
 */
package com.zaldator.erp.trdg.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;

import javax.faces.component.UIComponent;

public class VenListener implements ModuleViewListener {

  /**
   * Set in controllerInitialized by casting the root controller to ModuleController.
   */
  ModuleController controller;

  @Override
  public void controllerInitialized(ViewController rootController) {
    this.controller = (ModuleController) rootController;
  }
  
  private SqlEntity getEntity() {
    // Returns null until controllerInitialized has set the controller.
    if (this.controller != null) return this.controller.getEntity();
    return null;
  }

  @Override
  public void afterCreated(ModuleAction action) {
    prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    // The status parameter defaults to false when absent, so only a read that reports it as true
    // refreshes the flag.
    if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData(action);
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    prepareData(action);
  }
  
  private void prepareData(ModuleAction action) {
	  // Looked up fresh on each call, so a change to the entity's QC setting shows on the next
	  // read or refresh.
	  controller.setVariable("enableQC", TradeUtil.isQCEnabled(controller.getBeId()));
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    StParameter param = (StParameter) event.getSource();
    param.getAppendConds();
    if (event.getStSearch().equals("qcset")) {
      
    }
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    // Every value is accepted; this form validates nothing here.
    return true;
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    UIComponent component = vce.getComponent();
    String id = component.getId();
    if(id.equals("ven_qcRequired")) {
    }
  }


  @Override
  public void actionPerformed(ViewActionEvent vae) {
  }
  @Override
  public void dialogCallback(ViewActionEvent vae) {
  }
}
