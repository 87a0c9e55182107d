package com.zaldator.bean.view;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.udflogic.UlUpdateCompDto;
import com.zaldator.core.share.udflogic.ValueChangeDto;
import com.zaldator.erp.core.bean.decorator.BatchGenDataDecorator;
import com.zaldator.erp.trdg.bean.decorator.ITransactionDecorator;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.FieldLocator;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.FilterFieldData;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ModuleBean {

    public ViewController controller;

    public void afterRead(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    protected void afterCreateAction(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    protected boolean beforeSaveAction(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void handlerValueChangeEvent(ValueChangeEvent arg0, Map<String,ValueChangeDto> arg1, SqlEntity arg2, ModuleController arg3) {
        throw new UnsupportedOperationException();
    }

    public StParameter paramDecorator(StParameter arg0) {
        throw new UnsupportedOperationException();
    }

    protected void afterReadAction(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void processModuleAction(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public ModuleData getViewData() {
        throw new UnsupportedOperationException();
    }

    public ModuleController getModuleController() {
        throw new UnsupportedOperationException();
    }

    public void setMappingFields(List<ComboOption> arg0) {
        throw new UnsupportedOperationException();
    }

    public Object _lambda$loadBatchGenData$50(BatchGenDataDecorator arg0, Object[] arg1) {
        throw new UnsupportedOperationException();
    }

    protected void afterRefreshAction(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void lookupParameter(LookupDecorateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void beforeSave(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public String getDisplayOption() {
        throw new UnsupportedOperationException();
    }

    public Date getDateOption() {
        throw new UnsupportedOperationException();
    }

    public Object _lambda$assign_disc$49(ITransactionDecorator arg0, Object[] arg1) {
        throw new UnsupportedOperationException();
    }

    public void getTreeNodeDataFromJSON(JSONObject arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean validateValue(ValidateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void beforeSaveTemplate(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void afterCreated(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    protected boolean beforeSaveAsTemplateAction(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public List<FieldLocator> versionCompare(SqlEntity arg0, SqlEntity arg1) {
        throw new UnsupportedOperationException();
    }

    public void afterRefresh(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void dialogCallback(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isShowConfig() {
        throw new UnsupportedOperationException();
    }

    public SqlTable getMainData() {
        throw new UnsupportedOperationException();
    }

    public SqlTable dataDecorator(SqlTable arg0, StParameter arg1) {
        throw new UnsupportedOperationException();
    }

    public void setDateOption(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public EditTableModel getTableModel(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void handlerUpdateIdList(Map<String,ValueChangeDto> arg0, List<UlUpdateCompDto> arg1, SqlEntity arg2, ModuleController arg3) {
        throw new UnsupportedOperationException();
    }

    public void actionPerformed(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFilterFields(FilterFieldData arg0) {
        throw new UnsupportedOperationException();
    }

    public void afterSaved(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getFilterData() {
        throw new UnsupportedOperationException();
    }

    public void beforeCreate(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFilterData(FilterGroupDto arg0) {
        throw new UnsupportedOperationException();
    }

    protected boolean beforeSaveAsDraftAction(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    protected void afterSaveAction(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public JSONObject getTreeNodeJSON() {
        throw new UnsupportedOperationException();
    }

    protected void initialized() {
        throw new UnsupportedOperationException();
    }

    public void valueChange(ValueChangeEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void handlerValueChangeList(Map<String,ValueChangeDto> arg0, SqlEntity arg1, ModuleController arg2) {
        throw new UnsupportedOperationException();
    }

    public Object _lambda$assign_disc$48(ITransactionDecorator arg0, Object[] arg1) {
        throw new UnsupportedOperationException();
    }

    public void setDisplayOption(String arg0) {
        throw new UnsupportedOperationException();
    }

    public SqlEntity getEntity() {
        throw new UnsupportedOperationException();
    }

    public ModuleController getController() {
        throw new UnsupportedOperationException();
    }

    public void lookupData(LookupDecorateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void afterDelete(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    protected void afterDeleteAction(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }
}
