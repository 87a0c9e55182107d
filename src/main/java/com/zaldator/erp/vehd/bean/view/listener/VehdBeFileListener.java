/*
 * Locks or unlocks a business entity's befile_vehDelivery field according to a status from the VDS
 * service. chkBeStatus unlocks the field first. For a saved record it then makes the field
 * read-only when the first status row's vehdStatus is true.
 */
package com.zaldator.erp.vehd.bean.view.listener;

import com.zaldator.bean.listener.ModuleRecordViewListener;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.web.WebUtil;

@SuppressWarnings("serial")
public class VehdBeFileListener extends ModuleRecordViewListener {

  @Override
  public void afterCreated(ModuleAction action) {
  }

  @Override
  public void afterRead(ModuleAction action) {
    // status defaults to false, so a read without that parameter leaves the field state unchanged.
    boolean status = action.getDataOrDefault(ModuleAction.ActionParam.status, false);
    if (status) {
      chkBeStatus();
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    chkBeStatus();
  }

  private void chkBeStatus() {
    // Unlocking first means a record with id 0, or one with no status row, ends up editable.
    WebUtil.setReadonly(false, new String[]{"befile_vehDelivery"});

    if (controller.getId() != 0) {
      SqlTable bestatus = ErpQueryUtil.getWsData("erp/vehd/vds/bestatus/" + controller.getBeId());
      if (bestatus != null && bestatus.size() > 0) {
        WebUtil.setReadonly(bestatus.getBoolean(1, "vehdStatus"), new String[]{"befile_vehDelivery"});
      }
    }
  }

}
