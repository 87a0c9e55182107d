/*
 * Holds the attribute options of a template-setting record, stored as JSON in the main row's
 * "backEndInfo" field. updateOption rebuilds the option object after initialization, after
 * creation and after a successful read. It does so only when the row's editorType equals this
 * bean's template code. beforeSave writes the current object back as JSON.
 */
package com.zaldator.erp.core.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.template.TemplateSettingBean;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.template.AttributeOption;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreAttributeSetting")
@ViewScoped
public class AttributeSettingBean extends TemplateSettingBean implements ModuleViewListener {
        private static final long serialVersionUID = 1L;
        /**
         * When editorType doesn't match the template code, updateOption leaves this field as it
         * was, and beforeSave serializes it regardless.
         */
        AttributeOption option;

        public AttributeOption getOption() {
                return option;
        }

        @Override
        protected void initialized() {
                updateOption();
        }

        private void updateOption() {
                SqlTable mainData = getMainData();
                if (mainData.getString(1, "editorType").equals(getTemplateCode())) {
                        String jsonOption = mainData.getString(1, "backEndInfo");
                        // An empty field gives a new option whose app module defaults to the value
                        // of the first item of the "core_attTypeModules" pattern, if that pattern
                        // exists and has items. Otherwise the stored JSON is parsed into the
                        // option.
                        if (StringLib.isEmpty(jsonOption)) {
                                option = new AttributeOption();
                                @SuppressWarnings("unchecked")
                                OptionsPattern modulePattern = (OptionsPattern) CawGlobal.getPattern("core_attTypeModules");
                                if (modulePattern != null && modulePattern.getItems().size() > 0) {
                                        option.setAppModule(modulePattern.getItems().get(0).getValue());
                                }
                        } else {
                                option = JSON.parseObject(jsonOption, AttributeOption.class);
                        }
                }
        }

        @Override
        public void afterCreated(ModuleAction action) {
                updateOption();
        }

        @Override
        public void afterRead(ModuleAction action) {
                boolean status = action.getDataOrDefault(ModuleAction.ActionParam.status, false);
                if (status) {
                        updateOption();
                }
        }

        @Override
        public void beforeSave(ModuleAction action) {
                // The main data is reached through the controller's entity, and the option is
                // serialized into row 1.
                SqlEntity entity = ((ModuleController) controller).getEntity();
                SqlTable mainTable = entity.getMainData();
                mainTable.setString(1, "backEndInfo", JSON.toJSONString(option));
        }

}
