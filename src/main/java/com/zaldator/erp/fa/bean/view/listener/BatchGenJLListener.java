/*
 * Removes the fixed-asset and disposal entries from the module and transaction-type combo lists
 * held by the controller, and opens the faBatchGenJL frame when asked. The filtering runs when the
 * view is initialized and again after every value change, each time after the superclass has
 * handled the event.
 */
package com.zaldator.erp.fa.bean.view.listener;

import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.MessComboOption;

import java.util.ArrayList;

public class BatchGenJLListener extends MacViewBean {

  private static final long serialVersionUID = -7098311043215311836L;

  @Override
  protected void initialized() {
    super.initialized();

    this.updateModuleList();
    // Set only after the lists are filtered, so anything that reads this flag sees the reduced
    // lists.
    this.setVariable("hasOtherBatchGenJlBean", true);
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);

    this.updateModuleList();
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);

    // The command must match exactly; any other command is handled only by the superclass.
    if(vae.getActionCommand().equals("goToFaBatchGenJL")) {
      WebUtil.openFrame("faBatchGenJL");
    }
  }

  @SuppressWarnings("unchecked")
  public void updateModuleList() {
    // Both lists are edited in place and must already exist on the controller, because size() is
    // called on them without a null check.
    ArrayList<MessComboOption> moduleList = (ArrayList<MessComboOption>) this.controller.getVariable("moduleList");
    ArrayList<MessComboOption> tranTypeList = (ArrayList<MessComboOption>) this.controller.getVariable("tranTypeList");

    // Filter out modules list
    for(int i=moduleList.size()-1; i>=0; i--) {
      // The loop runs from the last index down, so removing element i never shifts an element not
      // yet visited. For example, removing index 3 of 5 leaves indices 0 to 2 where they were.
      String value = ConvertLib.toString(moduleList.get(i).getValue());

      if(MacUtil.isIn(value, new String[]{"faFixedAsset", "faDisposal"})) {
        moduleList.remove(i);
      }
    }

    for(int i=tranTypeList.size()-1; i>=0; i--) {
      String value = ConvertLib.toString(tranTypeList.get(i).getValue());

      if(MacUtil.isIn(value, new String[]{"faFixedAsset", "faDisposal"})) {
        tranTypeList.remove(i);
      }
    }

    this.controller.setVariable("moduleList", moduleList);
    this.controller.setVariable("tranTypeList", tranTypeList);
  }

}
