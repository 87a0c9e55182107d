/*
 * Saves or updates a settings record through the dialog module base. The caller's beId,
 * moduleName, sourceMenu and two JSON strings are read at start and copied into the main data row
 * just before each save. Role and user access lists live in the "roleList" and "userList"
 * controller variables. prepareData rebuilds them from the entity's "_white" table after create or
 * read, and prepareSaveData turns them into an access right on save. The title and whether the
 * code field is editable depend on whether the record has an id.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogModuleAction;
import com.zaldator.bean.view.module.DialogModuleBaseBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.ge.AccessRightDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.AccessLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreGenSetting")
@ViewScoped
public class SaveGenSettingBean extends DialogModuleBaseBean {

  private static final long serialVersionUID = 1L;

  /**
   * Set once in initialized from the dialog parameters; they do not change while the dialog is
   * open.
   */
  long beId;
  String moduleName;
  String sourceMenu;
  String sourceJSON;
  String optionJSON;

  @Override
  public void initialized() {
    super.initialized();
    beId = ConvertLib.toLong(getController().getParam("beId"));
    moduleName = ConvertLib.toString(getController().getParam("moduleName"));
    sourceMenu = ConvertLib.toString(getController().getParam("sourceMenu"));
    sourceJSON = ConvertLib.toString(getController().getParam("sourceJSON"));
    optionJSON = ConvertLib.toString(getController().getParam("optionJSON"));
    // A non-zero id means an existing record, so the title reads as an update rather than a save.
    if (getId() != 0) {
      getController().setVariable("title", CawGlobal.getMess("ce01_core.updateSetting"));
    } else {
      getController().setVariable("title", CawGlobal.getMess("ce01_core.saveSetting"));
    }
  }

  @Override
  public void beforeAction(DialogModuleAction.DialogActionType action) {
    switch (action) {
      case save:
        prepareSaveData();
        break;

      case create:
        setId(0);
        break;

      default:
        break;
    }
  }

  @Override
  public void afterAction(DialogModuleAction.DialogActionType action) {
    switch (action) {
      case save:
        WebUtil.setDisabled(true, "code");
        WebUtil.update("mainView");
        break;

      case create:
        setId(0L);
        prepareData();
        WebUtil.setDisabled(false, "code");
        WebUtil.update("mainForm");
        break;

      case read:
        disableCode();
        prepareData();
        WebUtil.update("mainForm");
        break;

      default:
        break;
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String id = vae.getComponent().getId();
    String action = vae.getActionCommand();
    if ("curdToolbar".equals(id)) {
      if ("save".equals(action)) {
        saveRecordAction();
      } else if ("create".equals(action)) {
        createRecordAction();
      } else if ("delete".equals(action)) {
        deleteRecordAction();
      }
    } else if ("OK".equals(action)) {
      // The dialog result is the current record id, which is 0 if nothing was saved.
      getController().closeDialog(DialogObject.DialogStatus.OK, getId());
    }
  }

  private void prepareSaveData() {
    // Only row 1 of the main data is written, so the record is treated as single-row.
    entity.getMainData().setValue(1, "beId", beId);
    entity.getMainData().setValue(1, "moduleName", moduleName);
    entity.getMainData().setValue(1, "ce01Module", sourceMenu);
    entity.getMainData().setValue(1, "optionJson", optionJSON);
    entity.getMainData().setValue(1, "sourceJson", sourceJSON);

    AccessRightDto rightDto = new AccessRightDto();
    // These lists are the ones prepareData registered and the view may have filled; they are read
    // with unchecked casts.
    List<Long> roleWhiteList = (List<Long>) controller.getVariable("roleList");
    List<Long> userWhiteList = (List<Long>) controller.getVariable("userList");
    rightDto.setUseAccess(false);
    // Access control is switched on only when at least one list has an entry; with both empty,
    // useAccess stays false and no white lists are set.
    if (roleWhiteList.size() > 0 || userWhiteList.size() > 0) {
      rightDto.setUseAccess(true);
      rightDto.setRoleWhiteList(roleWhiteList);
      rightDto.setUserWhiteList(userWhiteList);
    }
    AccessLib.resetAccessValue(entity, rightDto);
  }

  private void prepareData() {
    // The lists are registered before they are filled; the controller holds these same objects, so
    // the entries added below appear in the variables.
    List<Long> roleWhiteList = new ArrayList<>();
    List<Long> userWhiteList = new ArrayList<>();
    controller.setVariable("roleList", roleWhiteList);
    controller.setVariable("userList", userWhiteList);

    SqlEntity entity = getEntity();
    if (entity != null) {
      SqlTable table = entity.getData(entity.getMainTableName() + "_white");
      // Each white-list row counts as a role when roleId is above 0, otherwise as a user when
      // userId is above 0. A row with both counts as a role only, and a row with neither is
      // ignored.
      for (int i = 1; i <= table.size(); i++) {
        long roleId = table.getLong(i, "roleId");
        if (roleId > 0)
          roleWhiteList.add(roleId);
        else {
          long userId = table.getLong(i, "userId");
          if (userId > 0)
            userWhiteList.add(userId);
        }
      }
    }
  }

  private void disableCode() {
    // Locks code and enables the delete button only when row 1 already has a non-empty code.
    if (getEntity() != null && getEntity().getMainData() != null
        && !StringLib.isEmpty(getEntity().getMainData().getString(1, "code"))) {
      WebUtil.setDisabled(true, "code");
      WebUtil.setDisabled(false, "deleteBtn");
    }
  }

  /**
   * Delete is disabled while the record has no id.
   */
  public boolean disableDelete() {
    return getId() == 0;
  }
}
