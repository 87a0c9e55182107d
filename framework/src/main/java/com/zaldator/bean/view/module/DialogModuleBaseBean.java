package com.zaldator.bean.view.module;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.web.WebMessage;
import com.zaldator.web.util.MessageUtil;

import com.alibaba.fastjson.JSONObject;

/**
 * The bean of a dialog that edits a record of a module (the "module" and "menuCode" it sets):
 * it opens the record of the dialog's "id" parameter, or a new one, and saves, creates and
 * deletes it through the server's entity service, calling beforeAction and afterAction around
 * each.
 */
public class DialogModuleBaseBean extends ViewBean {

    private static final long serialVersionUID = 1L;

    public SqlEntity entity;
    private String module;
    private String menuCode;
    private long id;

    public DialogController getController() {
        return (DialogController) controller;
    }

    /**
     * Opens the record of the dialog's "id" (or "dialogModuleId") parameter, or a new record, of the module
     * that the bean set or, when it set none, the dialog's "dialogModule" parameter names.
     */
    @Override
    public void initialized() {
        if ((module == null || module.isEmpty()) && getController().getParam("dialogModule") != null) {
            module = getController().getParam("dialogModule").toString();
        }
        Object recordId = getController().getParam("id") != null ? getController().getParam("id")
                : getController().getParam("dialogModuleId");
        if (id == 0 && recordId != null) {
            id = Long.parseLong(recordId.toString());
        }
        if (id > 0) {
            readRecordAction();
        } else {
            createRecordAction();
        }
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    /** The menu code; the module when none is set. */
    public String getMenuCode() {
        return menuCode == null || menuCode.isEmpty() ? module : menuCode;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public SqlEntity getEntity() {
        return entity;
    }

    private long getBeId() {
        Object beId = getController().getParam("beId");
        return beId == null ? 0 : Long.parseLong(beId.toString());
    }

    public void beforeAction(DialogModuleAction.DialogActionType action) {
    }

    public void afterAction(DialogModuleAction.DialogActionType action) {
    }

    public void createRecordAction() {
        beforeAction(DialogModuleAction.DialogActionType.create);
        SqlEntity created = ModuleController.createEntity(module, getMenuCode(), getBeId());
        if (created != null) {
            entity = created;
            id = 0;
        }
        afterAction(DialogModuleAction.DialogActionType.create);
    }

    public void readRecordAction() {
        beforeAction(DialogModuleAction.DialogActionType.read);
        SqlEntity loaded = ModuleController.loadEntity(module, getMenuCode(), id, null);
        if (loaded != null) {
            entity = loaded;
        }
        afterAction(DialogModuleAction.DialogActionType.read);
    }

    /**
     * Saves the record and reads it back; a refused save posts the server's messages.
     */
    public boolean saveRecordAction() {
        beforeAction(DialogModuleAction.DialogActionType.save);
        CheckResult result = ModuleController.saveEntity(module, getMenuCode(), entity, id, new JSONObject());
        if (result == null || !result.isPass()) {
            ModuleController.postMessages(result == null ? null : result.getMsgs());
            return false;
        }
        id = result.getEntityId();
        SqlEntity saved = ModuleController.loadEntity(module, getMenuCode(), id, null);
        if (saved != null) {
            entity = saved;
        }
        MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("saveSuccess"));
        afterAction(DialogModuleAction.DialogActionType.save);
        return true;
    }

    /** Deletes the record and opens a new one. */
    public void deleteRecordAction() {
        if (id <= 0) {
            return;
        }
        CheckResult result = ModuleController.deleteEntity(module, getMenuCode(), id);
        if (result == null || !result.isPass()) {
            ModuleController.postMessages(result == null ? null : result.getMsgs());
            return;
        }
        createRecordAction();
    }
}
