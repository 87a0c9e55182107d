/*
 * Backs the journal type view as the view-scoped managed bean acJournalType. Every override here
 * only calls the FinanceModuleBean version, so create, read, refresh, lookup, action, validation
 * and value-change handling all come from that class.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acJournalType")
@ViewScoped
public class JournalTypeBean extends FinanceModuleBean {

  private static final long serialVersionUID = 9160460120247028273L;

  /**
   * Each method below behaves exactly like the inherited one, so journal-type-specific handling
   * would go into these bodies, before or after the super call.
   */
  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    return super.validateValue(ve);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
  }
}
