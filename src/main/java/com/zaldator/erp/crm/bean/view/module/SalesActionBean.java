/*
 * Backs the sales action module form. Its only own behaviour narrows a lookup: when the
 * crmsalesaction_actionId component looks up from lookupField, it appends the condition id <> the
 * current record's id, so a sales action cannot pick itself.
 */
package com.zaldator.erp.crm.bean.view.module;

import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.entity.UICompItem;
import com.zaldator.web.LookupDecorateEvent;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "crmSalesAction")
@ViewScoped
public class SalesActionBean extends MacModuleBean {

  private static final long serialVersionUID = 1L;

  List<UICompItem> items = new ArrayList<>();

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    StParameter param = (StParameter) event.getSource();
    super.lookupParameter(event);

    if (event.getComponentId().equals("crmsalesaction_actionId")) {
      String columnName = event.getLookupAction().getFrom();
      if (columnName.equals("lookupField")) {
        // The current id is compared as text. On a new record the id is 0, so the condition
        // becomes id <> 0.
        param.getAppendConds().add(
            ErpQueryUtil.simpleCond("id", "<>", String.valueOf(getEntity().getMainData().getLong(1, "id"))));
      }
    }
  }
}
