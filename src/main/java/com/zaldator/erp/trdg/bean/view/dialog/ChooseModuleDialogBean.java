/*
 * Lets the user pick trade modules through a lookup and returns them. initialized stores beId,
 * sets the moduleType variable to "sales" and puts an empty lookupList variable on the controller
 * for the page to fill. lookupData supplies module rows for the current moduleType. "confirm"
 * returns the codes and DTOs from lookupList, and "cancel" closes with no data.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgChooseModuleDialog")
@ViewScoped
public class ChooseModuleDialogBean extends ViewBean {

  private static final long serialVersionUID = 1L;

  private long beId = 0;

  @Override
  protected void initialized() {
    super.initialized();
    beId = ConvertLib.toLong(getController().getParam("beId"));

    // lookupData reads this variable to choose which settings to load.
    getController().setVariable("moduleType", "sales");

    ArrayList<StLookupDto> dtoList = new ArrayList<>();
    // This list object is read back on confirm, so the selected entries must be in this variable
    // by then.
    getController().setVariable("lookupList", dtoList);
  }

  private DialogController getController() {
    return (DialogController) controller;
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String actionCommand = vae.getActionCommand();
    if ("confirm".equals(actionCommand)) {
      Map<String, Object> obj = new HashMap<>();
      // The module codes are collected in the same order as the lookup entries.
      ArrayList<StLookupDto> dtoList = (ArrayList<StLookupDto>) getController().getVariable("lookupList");
      List<String> moduleList = new ArrayList<>();
      for (StLookupDto dto : dtoList) {
        moduleList.add(dto.getCode());
      }
      obj.put("moduleList", moduleList);
      obj.put("lookupDto", dtoList);
      ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);
      return;
    } else if ("cancel".equals(actionCommand)) {
      ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
      return;
    }
  }

  @Override
  public void lookupData(LookupDecorateEvent event) {
    super.lookupData(event);
    // Only the "moduleList" lookup is handled, and an empty moduleType leaves the event source
    // unset.
    if ("moduleList".equals(event.getLookupAction().getLookupType())) {
      String moduleType = (String) getController().getVariable("moduleType");
      if (StringLib.isEmpty(moduleType))
        return;
      SqlTable data = null;
      // An unknown moduleType leaves data null, which falls through to the preset modules for that
      // type.
      if ("sales".equals(moduleType)) {
        data = TradeUtil.getSalesTranSetting(beId);
      } else if ("purchase".equals(moduleType)) {
        data = TradeUtil.getPurchaseTranSetting(beId);
      } else if ("stock".equals(moduleType)) {
        data = TradeUtil.getStockTranSetting(beId);
      }

      if (data == null) {
        data = new SqlTable();
        data.addField(new SqlTableField("id", Long.class));
        data.addField(new SqlTableField("module", String.class));
        for (String module : MacUtil.getPreSettingModule("tradeType", moduleType).keySet()) {
          data.addRow();
          data.setValue(data.size(), "id", data.size());
          data.setValue(data.size(), "module", module);
        }
      }

      // Always true here, because the fallback above builds a table whenever none was loaded.
      if (data != null) {
        // code copies module. desc is the module's message text, taken from CawGlobal for each
        // module code. The st_ columns are copies made after desc exists, so they mirror id, code
        // and desc.
        data.addDupCol("module", "code");
        data.addField(new SqlTableField("desc", String.class));
        for (int rec = 1; rec <= data.size(); rec++) {
          data.setValue(rec, "desc",
              CawGlobal.getMess(CawGlobal.getModule(data.getValueStr(rec, "module")).getMess()));
        }
        data.addDupCol("id", "st_id");
        data.addDupCol("code", "st_code");
        data.addDupCol("desc", "st_desc");

        event.setSource(data);
      }
    }
  }

}
