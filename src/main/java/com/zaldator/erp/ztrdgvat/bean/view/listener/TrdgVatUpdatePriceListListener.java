/*
 * Adds VAT handling to a price list view. When the controller starts, it adds vatPer and preTaxUp
 * columns to the "priceList" table and publishes VAT flags for the business entity id held in the
 * controller's "beId" variable. After products load, the matching "upt" records are fetched by
 * upnotId and their VAT values are copied into the rows; before save, the same values are copied
 * into the entity's "upt" data. Cell edits in the price list run the VAT formula with per-column
 * decimal places, and an inner table listener fills VAT fields from lookups and gives new rows a
 * default rate. All state flows through controller variables, so controllerInitialized must run
 * before any other method.
 */
package com.zaldator.erp.ztrdgvat.bean.view.listener;

import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.decorator.UpdatePriceListDecorator;
import com.zaldator.erp.trdg.bean.view.IMacCalcDelegate;
import com.zaldator.erp.trdg.bean.view.IMacCalculateHelper;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.erp.vat.bean.util.MacVatUtil;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.ViewListener;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;

public class TrdgVatUpdatePriceListListener implements ViewListener, UpdatePriceListDecorator, Serializable {
    private static final long serialVersionUID = -8480370971653015170L;

    /**
     * Set only in controllerInitialized; every other method reads variables through it, so a call
     * made before initialization would fail.
     */
    ViewController controller;

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // Every value is accepted; this listener adds no validation.
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        UIComponent component = vce.getComponent();
        String comId = component.getId();
        // Only edits in the price list table trigger a recalculation, and for that id the event's
        // component is the EditTable itself, which is why the cast is made.
        if(comId.equals("priceList")){
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            String columnName = eTable.getCellColumnName();
            // Maps each column name to its rounding precision: unit-price columns use the up
            // decimal, amount columns use the amount decimal, and vatPer is fixed at 2 places.
            Map<String, Integer> decimapMapping = new HashMap<String, Integer>();
            decimapMapping.put("up", TradeUtil.getUpDecimal(getBeId()));
            decimapMapping.put("preTaxUp", TradeUtil.getUpDecimal(getBeId()));
            decimapMapping.put("amt", MacUtil.getAmtDecimal(getBeId()));
            decimapMapping.put("preTaxAmt", MacUtil.getAmtDecimal(getBeId()));
            decimapMapping.put("taxAmt", MacUtil.getAmtDecimal(getBeId()));
            decimapMapping.put("vatPer", 2);
            long beId = getBeId();

            // Passes the edited row and column of the price list to the VAT formula for the "upt"
            // data type, together with the decimal map.
            Map<String, Double> reCalResult = MacVatUtil.triggerVatFormula(beId, "upt", getPriceList(),
                    rowIndex, columnName, true, decimapMapping);
            if (reCalResult != null && reCalResult.size() > 0) {

            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {

    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {

    }

    @Override
    public void controllerInitialized(ViewController rootController) {
        this.controller = rootController;
        // The table may be missing. When it is present, it gains two Double columns, so that
        // loading, defaulting and saving can read and write vatPer and preTaxUp.
        SqlTable priceList = (SqlTable) controller.getVariable("priceList");
        if(priceList != null) {
            priceList.addField(new SqlTableField("vatPer", Double.class));
            priceList.addField(new SqlTableField("preTaxUp", Double.class));
        }
        // Stored as controller variables so the view can read them; afterUplBEChanged refreshes
        // them when the business entity changes.
        controller.setVariable("vatEnabled", VatUtil.isVatEnabled(getBeId()));
        controller.setVariable("vatPerItemEnabled", VatUtil.isVatPerItem(getBeId()));
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {

    }

    @Override
    public void lookupData(LookupDecorateEvent event) {

    }
    public EditTableModel getTableModel(String tableName) {
        // Returns null when no "cawTableModel" map has been set. Otherwise it returns the map's
        // entry, which is null for an unknown table name.
        Map<String, EditTableModel> map = (Map) controller.getVariable("cawTableModel");
        if (map == null) {
            return null;
        }
        return map.get(tableName);
    }
    private IMacCalculateHelper getCalcHelper() {
        // Stays null when no "calcDelegate" variable is set.
        IMacCalculateHelper calcHelper = null;
        if (controller.getVariable("calcDelegate") != null) {
            IMacCalcDelegate delegate = (IMacCalcDelegate) controller.getVariable("calcDelegate");
            calcHelper = delegate.getCalcHelper();
        }
        return calcHelper;
    }
    public String getFTName() {
        // Returns the footer name converted to a string, or an empty string when that conversion
        // is empty.
        if (!StringLib.isEmpty(ConvertLib.toString(controller.getVariable("mainFooterName")))) {
            return ConvertLib.toString(controller.getVariable("mainFooterName"));
        }
        return "";
    }

    private long getBeId() {
        // Reads the current business entity id on every call, so a change made in
        // afterUplBEChanged takes effect immediately.
        return ConvertLib.toLong(controller.getVariable("beId"));
    }
    /**
     * An inner, non-static class, so it shares the outer instance's controller and helper methods.
     */
    class TrdgVatFooterTableListener implements TableActionListener, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public void assignedLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
            // Copies values only when the lookup targets the main footer, VAT per item is enabled
            // for the current entity, and the lookup result has a vatPer field. Four values are
            // copied from lookup row rowIndex into footer row tarIndex.
            if (tableName.equals(getFTName()) && VatUtil.isVatPerItem(getBeId()) && lookupResult.isFieldExist("vatPer")) {
                getCalcHelper().getMainFooter().setValue(tarIndex, "vatPer", lookupResult.getValue(rowIndex, "vatPer"));
                getCalcHelper().getMainFooter().setValue(tarIndex, "taxAmt", lookupResult.getValue(rowIndex, "taxAmt"));
                getCalcHelper().getMainFooter().setValue(tarIndex, "preTaxUp", lookupResult.getValue(rowIndex, "preTaxUp"));
                getCalcHelper().getMainFooter().setValue(tarIndex, "preTaxAmt", lookupResult.getValue(rowIndex, "preTaxAmt"));

            }
        }
        @Override
        public void afterAction(TableAction action) {
            EditTable table = action.getEditTable();
            // Only row-adding actions get defaults; the inserted row's position comes from
            // getNewIndex.
            if (TableAction.ActionType.addRow.equals(action.getActionType()) ||
                    TableAction.ActionType.addBeforeRow.equals(action.getActionType())) {
                this.footerDefault(table.getTableName(), table.getNewIndex());
            }

        }
        public void footerDefault(final String tableName, final int rowIndex) {
            // Only the price list table receives the entity's default VAT rate; other tables are
            // left unchanged.
            if ("priceList".equals(tableName)) {
                getPriceList().setValue(rowIndex, "vatPer", VatUtil.getDefVat(getBeId()));
            }
        }
    }
    private SqlTable getPriceList() {
        return (SqlTable) controller.getVariable("priceList");
    }
    @Override
    public void afterLoadProductList(SqlTable priceList) {
        // Rows are 1-based, as both loops from 1 to size show.
        if (priceList != null && priceList.size() > 0 ) {
            String idList = "";
            // Builds a comma-separated id list from positive upnotId values. For example, rows
            // with upnotId 5, 0 and 9 give "5,9".
            for (int i = 1; i <= priceList.size(); i++) {
                long uptId = priceList.getLong(i, "upnotId");
                if (uptId > 0) {
                    idList += (StringLib.isEmpty(idList)) ? (uptId + "") : ("," + uptId);
                }
            }
            if (!StringLib.isEmpty(idList)) {
                // One query fetches every referenced "upt" record, instead of one query per row.
                SqlTable priceInfo = ErpQueryUtil.searchDataByCond("upt", "id in ("+idList+")");
                if(priceInfo != null && priceInfo.size()>0){
                    // Indexes the fetched records by their id as a string, so each price list row
                    // can locate its record.
                    TableStaticIndexAdapter priceIndex = new TableStaticIndexAdapter(priceInfo) {
                        @Override
                        public String getIndexKey() {
                            return src.getValueStr(srcRow, "id");
                        }
                    };
                    priceIndex.action();
                    for (int i = 1; i <= priceList.size(); i++) {
                        long curId = priceList.getLong(i, "upnotId");
                        // The id is turned into a string to match the index key format. The
                        // rowIndex > 0 test leaves rows without a matching record unchanged.
                        int rowIndex = priceIndex.seek(curId + "");
                        if (rowIndex > 0) {
                            double vatPer = priceInfo.getDouble(rowIndex, "vatPer");
                            double preTaxUp = priceInfo.getDouble(rowIndex, "preTaxUp");
                            priceList.setValue(i, "vatPer", vatPer);
                            priceList.setValue(i, "preTaxUp", preTaxUp);
                        }
                    }


                }
            }
        }
    }

    @Override
    public void beforeSavePriceList(SqlEntity entity, int entityFooterRowIndex, SqlTable priceList, int priceListRowIndex) {
        // Copies the VAT fields from the edited price list row into the entity's "upt" row at the
        // footer index.
        SqlTable entityPriceList =entity.getData("upt");
        entityPriceList.setValue(entityFooterRowIndex, "vatPer", priceList.getValue(priceListRowIndex, "vatPer"));
        entityPriceList.setValue(entityFooterRowIndex, "preTaxUp", priceList.getValue(priceListRowIndex, "preTaxUp"));
        entityPriceList.setValue(entityFooterRowIndex, "vatPer", priceList.getValue(priceListRowIndex, "vatPer"));
    }

    @Override
    public void afterUplBEChanged(long beId) {
        // Refreshes the flags and beId together, so later getBeId calls use the new entity, then
        // re-renders the price list component.
        controller.setVariable("vatEnabled", VatUtil.isVatEnabled(beId));
        controller.setVariable("vatPerItemEnabled", VatUtil.isVatPerItem(beId));
        controller.setVariable("beId", beId);

        WebUtil.update("priceList");
    }
}
