/*
 * Locks the cur_expired field when the shown record is referenced by a befile record through
 * domCurId. After a create, a successful read or a refresh, prepareData looks for at most one
 * befile whose domCurId equals the main record's id. If one is found, cur_expired is set
 * read-only, otherwise editable, and the field is then redrawn.
 */
package com.zaldator.erp.core.bean.listener;

import com.zaldator.bean.listener.ModuleRecordViewListener;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.web.WebUtil;

public class CurListener extends ModuleRecordViewListener {
  @Override
  public void controllerInitialized(ViewController controller) {
    super.controllerInitialized(controller);
  }

  @Override
  public void afterCreated(ModuleAction action) {
    prepareData();
  }

  @Override
  public void afterRead(ModuleAction action) {
    if ((boolean) action
        .getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData();
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    prepareData();
  }

  private void prepareData() {
    long curId = getEntity().getMainData().getLong(1, "id");
    // The domCurId > 0 test means a record whose id is still 0 matches nothing, so its field stays
    // editable.
    SqlTable beFile = ErpQueryUtil.searchDataByCond("befile", "domCurId > 0 and domCurId = " + curId, 1);
    boolean hasData = beFile != null && beFile.size() > 0;
    WebUtil.setReadonly(hasData, "cur_expired");
    WebUtil.update("cur_expired");
  }
}
