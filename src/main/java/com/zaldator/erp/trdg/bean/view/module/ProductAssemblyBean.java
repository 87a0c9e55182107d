/*
 * Prepares an assembly record page based on PapdBase. A new record can be filled from an
 * AutoAsbInfo JSON request parameter: the request's entity replaces the controller's, its code is
 * cleared, data is prepared again, and its messages are posted. When the record's linked source
 * document exists, prepareData disables Save and Delete.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.trdg.share.entity.AutoAsbInfo;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.WebMessage;
import com.zaldator.web.util.MessageUtil;

import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgProductAssembly")
@ViewScoped
public class ProductAssemblyBean extends PapdBase {

  private static final long serialVersionUID = -4074085198590910760L;

  private boolean saveRight = false;
  private boolean deleteRight = false;

  @Override
  public boolean isViewStatus(Long beId) {
    return super.isViewStatus(beId);
  }

  @Override
  protected void prepareForData() {
    // Save and delete rights are read from the view data before the parent prepares the data.
    saveRight = this.getViewData().getRight().isSave();
    deleteRight = this.getViewData().getRight().isDelete();
    super.prepareForData();
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);

    // 根据请求参数获取特定实体参数
    Map<String, String> requestParam = FacesUtil.getRequestParamMap();
    // Without the AutoAsbInfo parameter, a new record keeps the parent's default entity.
    if (requestParam == null) {
      return;
    }
    if (!requestParam.containsKey("AutoAsbInfo")) {
      return;
    }

    // 从请求值中获取特定实体
    AutoAsbInfo info = MacJSONUtil.jsonToObject(requestParam.get("AutoAsbInfo"), AutoAsbInfo.class);
    if (info == null) {
      return;
    }
    // If there is no controller, the entity is not replaced, but the messages are still posted.
    ModuleController c = this.getModuleController();
    if (c != null) {
      // 设置主实体
      c.setEntity(info.getMyEntity());

      // 清空单号
      c.getEntity().getMainData().setValue(1, "code", "");

      // 准备数据
      super.prepareForData();
    }

    // 将所有信息展示给用户
    List<CheckMsg> msgList = info.getMsgList();
    // Each message stays visible until the user closes it.
    for (CheckMsg msg : msgList) {
      WebMessage message = MessageUtil.createMessage(msg);
      message.setAutoClose(false);
      message.setClosable(true);
      MessageUtil.postMessage(message);
    }
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
  }

  @Override
  protected void prepareData(ModuleAction action) {
    super.prepareData(action);
    ToolbarStatus ts = (ToolbarStatus) controller.getVariable("ToolbarStatus");

    long sourceId = getMainData().getLong(1, "sourceId");
    String sourceType = getMainData().getValueStr(1, "sourceType");
    SqlTable source = null;
    // The source is looked up only when both sourceType and a positive sourceId are set.
    if (!sourceType.isEmpty() && sourceId > 0) {
      source = ErpQueryUtil.searchData(sourceType, sourceId);
    }
    boolean disabled = false;
    if (source != null && source.size() > 0) {
      disabled = true;
    }
    // A record generated from an existing source document cannot be saved or deleted from this
    // page.
    if (disabled) {
      ts.getDelete().setDisable(true);
      ts.getSave().setDisable(true);
    }
  }
}
