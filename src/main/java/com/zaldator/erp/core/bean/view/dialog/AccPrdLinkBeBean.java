/*
 * Backs a dialog for choosing a business entity to link to, from a combo of entities. The opener
 * passes the current entity id and a table of entities that are already linked. createBeList
 * indexes that table by linkBeId, disables matching options and drops the current entity from the
 * list. The chosen id, set through the setter the page binds to, is returned with OK status.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreAccPrdlinkBe")
@ViewScoped
public class AccPrdLinkBeBean extends MacViewBean {

  private static final long serialVersionUID = 1L;

  /**
   * Each createBeList call replaces this with a new list, along with its disabled flags.
   */
  private List<ComboOption> beList = new ArrayList<>();
  private long selectedBeId = 0;
  private long curBeId = 0;

  @Override
  public DialogController getController() {
    return (DialogController) controller;
  }

  @Override
  protected void initialized() {
    super.initialized();

    // This must be set before createBeList runs, because that method compares each option against
    // it.
    curBeId = (Long) getController().getParam("curBeId");
    createBeList();
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);

    if (vae.getComponent().getId().equals("btn_ok")) {
      Map<String, Object> params = new HashMap<>();
      params.put("selectedBeId", selectedBeId);
      getController().closeDialog(DialogObject.DialogStatus.OK, params);
    } else if (vae.getActionCommand().equals("langChanged")) {
      // The list is only rebuilt when translated descriptions are in use. A rebuild disables the
      // linked entities again and leaves the current entity out.
      if (MessLib.isUseI18n("dept", "desc")) {
        createBeList();
      }
    }
  }

  private void createBeList() {
    SqlTable linkedBe = (SqlTable) getController().getParam("linkedBe");

    // The index key is each row's linkBeId as text, so the lookups below pass the option id
    // converted to a string.
    TableStaticIndexAdapter linkedBeIndex = new TableStaticIndexAdapter(linkedBe) {
      @Override
      public String getIndexKey() {
        return src.getValueStr(srcRow, "linkBeId");
      }
    };
    // Builds the index; seek relies on this having run first.
    linkedBeIndex.action();

    beList = MacBeanUtil.createBeList();

    // already linked entities are disabled, the current one is left out
    for (Iterator<ComboOption> i = beList.iterator(); i.hasNext();) {
      ComboOption item = i.next();
      Long itemBeId = (Long) item.getValue();
      int rowIndex = linkedBeIndex.seek(itemBeId + "");
      // Only a row index above zero counts as a match, and matching options are disabled.
      if (rowIndex > 0)
        item.setDisabled(true);
      // Removal goes through the iterator so the list can shrink while it is being walked; the
      // Long is unboxed for the comparison with curBeId.
      if (itemBeId == curBeId)
        i.remove();
    }
  }

  public List<ComboOption> getBeList() {
    return beList;
  }

  public void setBeList(List<ComboOption> beList) {
    this.beList = beList;
  }

  public long getSelectedBeId() {
    return selectedBeId;
  }

  public void setSelectedBeId(long selectedBeId) {
    this.selectedBeId = selectedBeId;
  }

}
