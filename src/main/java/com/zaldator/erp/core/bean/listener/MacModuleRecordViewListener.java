/*
 * Adapts a module record view listener to the IMacModuleBeanHelper and IMacBeanHelper interfaces
 * by forwarding nearly every helper call to a MacModuleBeanDelegate built around this listener.
 * getController is the one override that answers from the inherited controller field instead of a
 * delegate. A separate MacBeanDelegate is created and initialised only once the view's initialized
 * hook runs.
 */
package com.zaldator.erp.core.bean.listener;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.erp.core.bean.view.IMacBeanHelper;
import com.zaldator.erp.core.bean.view.IMacModuleBeanHelper;
import com.zaldator.erp.core.bean.view.MacBeanDelegate;
import com.zaldator.erp.core.bean.view.MacModuleBeanDelegate;
import com.zaldator.web.component.edittable.EditTableModel;

import java.io.Serializable;
import java.util.Map;

import javax.faces.component.UIComponent;

public class MacModuleRecordViewListener extends MacModuleRecordViewBaseListener implements IMacModuleBeanHelper, IMacBeanHelper {

    /**
     * Null until initialized() has run; nothing in this class calls it afterwards.
     */
    protected MacBeanDelegate beanDelegate;
    /**
     * Created on first use by getModuleDelegate rather than in initialized.
     */
    protected MacModuleBeanDelegate moduleBeanDelegate;

    /**
     * Builds the delegate on the first call and reuses it afterwards, so every forwarding method
     * below can be called even before initialized() has run.
     */
    public MacModuleBeanDelegate getModuleDelegate() {
        if (moduleBeanDelegate == null) {
            moduleBeanDelegate = new MacModuleBeanDelegate(this);
        }

        return moduleBeanDelegate;
    }

    /**
     * The base initialisation runs first; the bean delegate is then built around this listener and
     * init() is called on it.
     */
    @Override
    protected void initialized() {
        super.initialized();
        beanDelegate = new MacBeanDelegate(this);
        beanDelegate.init();
    }

    /**
     * Returns the inherited controller field directly.
     */
    @Override
    public ModuleController getController() {
        return controller;
    }

    @Override
    public long getBeId() {
        return getModuleDelegate().getBeId();
    }

    @Override
    public String getFTName() {
        return getModuleDelegate().getFTName();
    }

    public SqlTable getMainFooter() {
        return getModuleDelegate().getMainFooter();
    }

    @Override
    public Map<String, EditTableModel> getEditTableModels() {
        return getModuleDelegate().getEditTableModels();
    }

    /**
     * View variables are stored through the module delegate rather than on the controller here.
     */
    @Override
    public void setVariable(String key, Serializable value) {
        getModuleDelegate().setVariable(key, value);
    }

    @Override
    public Serializable getVariable(String key) {
        return getModuleDelegate().getVariable(key);
    }

    public SqlTable getMainData() {
        return getModuleDelegate().getMainData();
    }

    public String getMTName() {
        return getModuleDelegate().getMTName();
    }

    public String getModule() {
        return getModuleDelegate().getModule();
    }

    public int getAmtDecimal() {
        return getModuleDelegate().getAmtDecimal();
    }

    public Long getCoaSetId() {
        return getModuleDelegate().getCoaSetId();
    }

    @Override
    public StLookupDto getLookupDto(UIComponent component, Object key) {
        return getModuleDelegate().getLookupDto(component, key);
    }

    @Override
    public boolean containsDtoKey(String lookupType, Long id) {
        return getModuleDelegate().containsDtoKey(lookupType, id);
    }

    @Override
    public StLookupDto getLookupDto(String lookupType, Long key) {
        return getModuleDelegate().getLookupDto(lookupType, key);
    }

    @Override
    public void setLookupShow(String lookupType, StLookupDto dto) {
        getModuleDelegate().setLookupShow(lookupType, dto);
    }

    /**
     * Each setLookupShow overload passes its arguments unchanged to the delegate overload with the
     * same parameters.
     */
    @Override
    public void setLookupShow(boolean isFooter, String lookupType, SqlTable dataTable, int dataIndex) {
        getModuleDelegate().setLookupShow(isFooter, lookupType, dataTable, dataIndex);
    }

    @Override
    public void setLookupShow(boolean isFooter, String lookupType, SqlTable dataTable, int dataIndex, String dataField) {
        getModuleDelegate().setLookupShow(isFooter, lookupType, dataTable, dataIndex, dataField);
    }

    @Override
    public void setLookupShow(boolean isFooter, String lookupType, SqlTable dataTable, int dataIndex, String prefix, String[] suffixs) {
        getModuleDelegate().setLookupShow(isFooter, lookupType, dataTable, dataIndex, prefix, suffixs);
    }

    @Override
    public boolean getFlag(String flagName) {
        return getModuleDelegate().getFlag(flagName);
    }

    @Override
    public long getDefBeId() {
        return getModuleDelegate().getDefBeId();
    }

    @Override
    public boolean isIn(String name, String... keys) {
        return getModuleDelegate().isIn(name, keys);
    }

    @Override
    public boolean isNewRecord() {
        return getModuleDelegate().isNewRecord();
    }

    @Override
    public String getMenuCode() {
        return getModuleDelegate().getMenuCode();
    }

    @Override
    public Long getDomCurId() {
        return getModuleDelegate().getDomCurId();
    }

    /**
     * Replaces the inherited lookup with the delegate's lookup of the table model.
     */
    @Override
    public EditTableModel getTableModel(String tableName) {
        return getModuleDelegate().getTableModel(tableName);
    }
}
