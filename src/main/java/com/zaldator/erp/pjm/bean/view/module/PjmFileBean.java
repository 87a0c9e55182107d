/*
 * Backs the project settings form of a business entity. On creation it opens the entity's existing
 * settings record when one exists, and starts a new record only when none is found. After
 * creation, after a read with a true status, and after any refresh, it applies the module's
 * business-entity customisation through MacBeanUtil. Most other hooks simply delegate to
 * MacModuleBean.
 */
package com.zaldator.erp.pjm.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "pjmFile")
@ViewScoped
public class PjmFileBean extends MacModuleBean {
    private static final long serialVersionUID = 1L;

    @Override
    protected void initialized() {
        super.initialized();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        SqlTable projectSetting = PjmUtil.getProjectSettingData(getBeId());
        // A non-null result means settings already exist: the id in its row 1 is read and that
        // record is opened instead of a new one.
        if (projectSetting != null) {
            Long id = projectSetting.getLong(1, "id");
            getModuleController().readRecord(id);
            WebUtil.update("mainView");
        } else {
            super.afterCreated(action);
            prepareData(action);
            WebUtil.update("mainView");
        }
        // This runs after both branches, so on the new-record path prepareData runs twice.
        prepareData(action);
    }

    /**
     * The beId argument is ignored; the result is always true.
     */
    public boolean isViewStatus(Long beId) {
        return true;
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The status flag defaults to false, so preparation happens only when status is explicitly
        // true.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }

    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        // The customisation receives the current module and business-entity id.
        MacBeanUtil.customizedBeSelect(getModule(), getBeId());
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
    }

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        return super.beforeFooterDelete(tableName, rowIndex);
    }

    public PjmStaticVar.PjmFile.Sources getSource() {
        // Always reports the account source, whatever record is loaded.
        return PjmStaticVar.PjmFile.Sources.account;
    }

    public boolean getOption() {
        // Reads the option flag from main row 1.
        return getEntity().getMainData().getBoolean(1, "option");
    }

}
