/*
 * After create, a read whose status is true, and refresh, publishes the domestic currency symbol
 * as the controller variable domCurSym, fetching the currency record by id through the ERP
 * web-service search. The value is "" when there is no domestic currency id or no record is
 * returned.
 */
package com.zaldator.erp.sggst.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;

public class SgGstTradeListener extends MacModuleRecordViewListener {
  @Override
  public void afterCreated(ModuleAction action) {
    prepareData();
  }

  @Override
  public void afterRead(ModuleAction action) {
    if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData();
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    prepareData();
  }

  private void prepareData() {
    String domCurSym = "";
    if (getDomCurId() != 0) {
      SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
      // A null or empty result keeps the symbol as "".
      if (cur != null && cur.size() > 0) {
        domCurSym = cur.getValueStr(1, "sym");
      }
    }
    controller.setVariable("domCurSym", domCurSym);
  }
}
