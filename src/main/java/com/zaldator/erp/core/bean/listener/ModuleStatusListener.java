/*
 * Builds and maintains a module status panel for a module view. controllerInitialized turns the
 * module's status field list into StatusField entries and publishes them with a title and a show
 * flag. After create, read and refresh, resetModuleStatusList decides which fields to show from
 * cached per-business-entity status configurations and loads each field's value from the main
 * record. A "langChanged" action rebuilds only the title, because its spacing depends on the
 * user's language.
 */
package com.zaldator.erp.core.bean.listener;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.erp.core.bean.entity.StatusField;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatus;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusOptionField;
import com.zaldator.erp.core.share.util.ModuleStatusUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ModuleStatusListener implements ModuleViewListener {
    /**
     * Stays null when the view controller is not a ModuleController.
     */
    ModuleController controller;
    /**
     * One entry per status field of the module; filled once and republished as "moduleStatusItems"
     * after each reset.
     */
    ArrayList<StatusField> fields = new ArrayList<StatusField>();

    public void controllerInitialized(ViewController controller) {
        if(controller instanceof ModuleController) {
            this.controller = (ModuleController) controller;
            String moduleName = this.controller.getModule();
            ModuleStatus moduleStatus = ModuleStatusUtil.getModuleStatus(moduleName);
            if(moduleStatus != null) {
                for (ModuleStatusOptionField field : moduleStatus.getFieldList()) {
                    StatusField sf = new StatusField();
                    sf.setModuleName(moduleName);
                    sf.setFieldName(field.getFieldName());
                    sf.setFieldMess(field.getFieldMess());
                    fields.add(sf);
                }
            }
        }

        // Runs even when the controller is not a ModuleController; the title is set only when
        // the controller field is present.
        controller.setVariable("showModuleStatus", true);
        if(this.controller != null) controller.setVariable("moduleStatusMess", getTitleMess());
        controller.setVariable("moduleStatusItems", fields);
    }
    
    /**
     * Joins the module's message code and "core.status" as "#code#" markers, with a space between
     * them only for users whose language is MessLib.sys_en. Example: code "so" gives "#so#
     * #core.status#" for such users and "#so##core.status#" otherwise.
     */
    private String getTitleMess() {
        String titleMess = "#" + controller.getModuleInfo().getMessCode() + "#";
        UserDto user = CawContext.getUser();
        if(user != null && user.getLang().equals(MessLib.sys_en))
            titleMess += " ";
        titleMess += "#core.status#";
        return titleMess;
    }

    /**
     * Only afterCreated checks for a missing controller; afterRefresh and afterRead call the reset
     * directly.
     */
    public void afterCreated(ModuleAction action) {
        if(controller != null) {
            resetModuleStatusList();
        }
    }

    public void afterRefresh(ModuleAction action) {
        resetModuleStatusList();
    }

    public void afterRead(ModuleAction action) {
        resetModuleStatusList();
    }

    /**
     * Uses controller without a null check, so it needs controllerInitialized to have received a
     * ModuleController. Each field starts hidden and is looked up under "moduleName^v^fieldName"
     * in the "erp_moduleStatusKey" cache, which maps business entity ids, as strings, to
     * configuration ids. Example: module "so", field "status", beId 5 gives key "so^v^status" and
     * map key "5".
     */
    public void resetModuleStatusList() {
        boolean showModuleStatus = false;
        String beId = ConvertLib.toString(controller.getBeId());

        for (StatusField sf :fields)  {
            sf.setShowField(false);
            String moduleKey = sf.getModuleName() + "^v^" + sf.getFieldName();
            Map<String, Long> keyMap = (Map<String, Long>) CawCache.getObject("erp_moduleStatusKey", moduleKey);
            if (keyMap != null && keyMap.containsKey(beId)) {
                long confId = keyMap.get(beId);
                List<SqlTable> confList = (List<SqlTable>) CawCache.getObject("erp_moduleStatusConf", confId);
                // The configuration must be a list of exactly two tables; the second holds the
                // statuses and their enabled flags.
                if (confList != null && confList.size()== 2) {
                    SqlTable confTable = confList.get(1);
                    // show the field if any of its configured statuses is enabled
                    for (int rec : confTable) {
                        if (confTable.getBoolean(rec, "enabled")) {
                            sf.setShowField(true);
                            showModuleStatus = true;
                            break;
                        }
                    }
                }
            }
            // The value is read from row 1 of the main data, whether or not the field is shown.
            sf.setFieldValue(controller.getEntity().getMainData().getLong(1, sf.getFieldName()));
        }

        controller.setVariable("moduleStatusItems", fields);
        // The panel is shown only if at least one field was shown.
        controller.setVariable("showModuleStatus", showModuleStatus);
        controller.setVariable("moduleStatusMess", getTitleMess());
    }

    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    public void valueChange(ValueChangeEvent vce) {

    }

    public void actionPerformed(ViewActionEvent vae) {
        // Only the title depends on the user's language, so only it is rebuilt.
        if(vae.getActionCommand().equals("langChanged")) {
            controller.setVariable("moduleStatusMess", getTitleMess());
        }
    }

    public void dialogCallback(ViewActionEvent vae) {

    }
}
