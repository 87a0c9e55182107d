/*
 * Drives a single-record dialog that creates or edits a record of the module named by the "type"
 * parameter, taking the record's description from a row the caller passes in. The base class runs
 * the save, create, delete and read actions and calls beforeAction and afterAction around them.
 * Just before a save, prepareSaveData copies the entered code and bDesc and the source description
 * into the entity's main data. The caller's table and column names and the i18n settings decide
 * which description columns are written.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogModuleAction;
import com.zaldator.bean.view.module.DialogModuleBaseBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreGenRemark")
@ViewScoped
public class GenRemarkBean extends DialogModuleBaseBean {
    private static final long serialVersionUID = 1L;

    @Override
    public void initialized() {
        String type = ConvertLib.toString(getController().getParam("type"));
        boolean sysAssignOnly = ConvertLib.toBoolean(getController().getParam("sysAssignOnly"));
        // The type parameter supplies both the module and the menu code, and the page variables
        // are reset before the base class initializes.
        setModule(type);
        setMenuCode(type);
        getController().setVariable("code", "");
        getController().setVariable("bDesc", "");
        getController().setVariable("title", CawGlobal.getMess(CawGlobal.getModule(type).getMess()));
        // When codes are assigned only by the system, the code input is disabled.
        WebUtil.setDisabled(sysAssignOnly, "code");
        super.initialized();
    }

    @Override
    public void beforeAction(DialogModuleAction.DialogActionType action) {
        switch (action) {
            case save:
                prepareSaveData();
                break;
            case create:
                // A create starts from id 0, which the read branch treats as having no saved
                // record.
                setId(0L);
                break;
        }
    }

    @Override
    public void afterAction(DialogModuleAction.DialogActionType action) {
        switch (action) {
            case save:
                // After a save, the code input is locked, the same as after reading an existing
                // record.
                WebUtil.setDisabled(true, "code");
                WebUtil.update("mainView");
                break;
            case create:
                setId(0L);
                WebUtil.setDisabled(false, "code");
                getController().setVariable("code", "");
                getController().setVariable("bDesc", "");
                WebUtil.update("mainForm");
                break;
            case read:
                getController().setVariable("code", "");
                // The code is shown and locked, and delete is enabled, only when a record with a
                // non-zero id was loaded; otherwise the code stays blank.
                if (getEntity() != null && getEntity().getMainData() != null && getEntity().getMainData().getLong(1, "id") != 0) {
                    getController().setVariable("code", getEntity().getMainData().getString(1, "code"));
                    WebUtil.setDisabled(true, "code");
                    WebUtil.setDisabled(false, "deleteBtn");
                }
                WebUtil.update("mainForm");
                break;
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String id = vae.getComponent().getId();
        String action = vae.getActionCommand();
        // Save, create and delete come from the toolbar component. "cancel" from any other
        // component closes the dialog with OK status and the current id as its result.
        if ("curdToolbar".equals(id)) {
            if ("save".equals(action))
                saveRecordAction();
            else if ("create".equals(action))
                createRecordAction();
            else if ("delete".equals(action))
                deleteRecordAction();
        } else if ("cancel".equals(action)) {
            getController().closeDialog(DialogObject.DialogStatus.OK, getId());
        }
    }

    public void prepareSaveData() {
        // beId, the source row and its table and column names come from the caller's parameters,
        // while code and bDesc come from what the user entered.
        long beId = ConvertLib.toLong(getController().getParam("beId"));
        String type = ConvertLib.toString(getController().getParam("type"));
        String code = ConvertLib.toString(getController().getVariable("code"));
        String bDesc = ConvertLib.toString(getController().getVariable("bDesc"));
        SqlTable table = (SqlTable) getController().getParam("table");
        String tableName = ConvertLib.toString(getController().getParam("tableName"));
        String columnName = ConvertLib.toString(getController().getParam("columnName"));

        Module module = CawGlobal.getModule(type);

        String thisLang = MacUtil.getCacheLang();
        boolean sourceIsI18nEnabled = MessLib.isUseI18n(tableName, columnName);
        boolean targetIsI18nEnabled = MessLib.isUseI18n(module.getMainTable(), "desc");

        SqlTable mainData = entity.getMainData();
        mainData.setValue(1, "code", code);
        // beId is written only for modules separated by business entity whose main data has that
        // column.
        if (MacUtil.isBESeparate(type) && mainData.isFieldExist("beId"))
            mainData.setValue(1, "beId", beId);
        // bDesc goes into the plain column, or into the current language's column such as
        // "bDesc_en" when the target column is multilingual.
        if (mainData.isFieldExist("bDesc")) {
            if (!MessLib.isUseI18n(module.getMainTable(), "bDesc"))
                mainData.setValue(1, "bDesc", bDesc);
            else
                mainData.setValue(1, "bDesc_" + MacUtil.getCacheLang(), bDesc);
        }
        // There are three cases for desc. A plain target takes the source value, read from the
        // current language's column when the source is multilingual (column "remark" with language
        // "en" reads "remark_en"). A multilingual target copies every configured language from a
        // multilingual source. Otherwise only the target's current-language column is filled from
        // the plain source column.
        if (!targetIsI18nEnabled)
            mainData.setValue(1, "desc", table.getString(1, sourceIsI18nEnabled ? columnName + "_" + thisLang : columnName));
        else if (sourceIsI18nEnabled) {
            MessInfo info = MessLib.getMessInfo();
            for (MyMessLang lang : info.getI18nLangList()) {
                mainData.setValue(1, "desc_" + lang.getKey(), table.getValue(1, columnName + "_" + lang.getKey()));
            }
        } else
            mainData.setValue(1, "desc_" + thisLang, table.getValue(1, columnName));
    }

}
