/*
 * Loads an InventoryOption from the backEndInfo JSON of the main record's first row, and writes it
 * back as JSON before each save. Loading happens only when the record's editorType equals this
 * template's code. The option is refreshed on initialization, after a create and after a
 * successful read. This keeps the view-scoped field in step with the record the controller holds.
 */
package com.zaldator.erp.trdg.bean.template;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.template.TemplateSettingBean;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.template.InventoryOption;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgInventorySetting")
@ViewScoped
public class InventorySettingBean extends TemplateSettingBean implements ModuleViewListener {
  private static final long serialVersionUID = 4270763554631009965L;

  /**
   * Keeps its earlier value when editorType does not match the template code, and beforeSave
   * serializes whatever it then holds.
   */
  InventoryOption option;

  public InventoryOption getOption() {
    return option;
  }

  @Override
  protected void initialized() {
    updateOption();
  }

  private void updateOption() {
    SqlTable mainData = this.getMainData();
    String editorType = mainData.getString(1, "editorType");
    if (editorType.equals(this.getTemplateCode())) {
      String jsonOption = mainData.getString(1, "backEndInfo");
      // An empty backEndInfo yields a default InventoryOption instead of a parse of empty text.
      if (StringLib.isEmpty(jsonOption)) {
        option = new InventoryOption();
      } else {
        option = JSON.parseObject(jsonOption, InventoryOption.class);
      }
    }
  }

  @Override
  public void afterCreated(ModuleAction action) {
    updateOption();
  }

  @Override
  public void afterRead(ModuleAction action) {
    // Refreshes only when the read reports success through its status parameter; a missing status
    // counts as false.
    boolean status = action.getDataOrDefault(ModuleAction.ActionParam.status, false);
    if (status) {
      updateOption();
    }
  }

  @Override
  public void beforeSave(ModuleAction action) {
    SqlEntity entity = ((ModuleController) controller).getEntity();
    SqlTable mainTable = entity.getMainData();
    // Overwrites backEndInfo on row 1, so the edited option is saved with the record.
    mainTable.setString(1, "backEndInfo", JSON.toJSONString(option));
  }

  public boolean isFlag(String appName) {
    return MacUtil.getFlag(appName);
  }
}
