/*
 * Keeps a FinanceOption object in step with the "backEndInfo" JSON column of the first main-data
 * row. The option is loaded when the view initialises, after a record is created, and after a
 * successful read. It is written back as JSON just before saving. Loading and saving only happen
 * when that row's "editorType" equals this bean's template code, so records of other editor types
 * are left alone.
 */
package com.zaldator.erp.ac.bean.template;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.template.TemplateSettingBean;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.ac.share.template.FinanceOption;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acFinanceSetting")
@ViewScoped
public class FinanceSettingBean extends TemplateSettingBean implements ModuleViewListener {

    private static final long serialVersionUID = 4270763554631009965L;
    /**
     * Stays null until a main row with a matching editorType has been loaded; beforeSave skips
     * writing while it is null.
     */
    FinanceOption option;

    public FinanceOption getOption() {
        return option;
    }

    @Override
    protected void initialized() {
        updateOption();
    }

    /**
     * Rebuilds the option from row 1 of the main data. An empty "backEndInfo" gives a default
     * FinanceOption. If editorType does not match, the previous option is kept unchanged.
     */
    private void updateOption(){
        SqlTable mainData = getMainData();
        // Calling equals on the stored editorType means that row must have a non-null editorType
        // value.
        if ( mainData.getString(1, "editorType").equals(getTemplateCode()) ) {
            String jsonOption = mainData.getString(1, "backEndInfo");
            if (StringLib.isEmpty(jsonOption))
                option = new FinanceOption();
            else
                option = JSON.parseObject(jsonOption, FinanceOption.class);
        }
    }

    @Override
    public void afterCreated(ModuleAction action) {
        updateOption();
    }


    @Override
    public void afterRead(ModuleAction action) {
        // The status flag defaults to false, so the option is reloaded only when the read action
        // reports success.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            updateOption();
        }
    }

    @Override
    public void beforeSave(ModuleAction action) {
        SqlEntity entity = ((ModuleController) controller).getEntity();
        SqlTable mainTable = entity.getMainData();
        // The template code is the receiver here, so a null editorType in the row simply fails the
        // match instead of being dereferenced.
        if (option != null && getTemplateCode().equals(mainTable.getString(1, "editorType")))
            mainTable.setString(1, "backEndInfo", JSON.toJSONString(option));
    }

}
