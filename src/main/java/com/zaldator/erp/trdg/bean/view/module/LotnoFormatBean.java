/*
 * Backs a view-scoped screen that edits a lot-number format. The format is an ordered footer table
 * "ltnformat" of component rows, each with a width, position, added text and user text, plus a
 * header row in "mainltnformat" that holds a product filter and an effective date. After a create,
 * a refresh or a flagged read, prepareData loads the stored filter into filterData and
 * filterFields and seeds a first row if the footer is empty. Cell edits go through validateValue,
 * footerCellEditable and valueChange, which apply the width and editability rules of each
 * component and reset defaults when a component changes. After those edits and after row moves or
 * deletes, set_width_sample rebuilds a preview string and total width for the page, and beforeSave
 * writes the filter back as JSON before the base save runs.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgLtnFormat")
@ViewScoped
public class LotnoFormatBean extends MacModuleBean implements MenuFilter {
    private static final long serialVersionUID = -4156526340133594550L;
    /**
     * The product filter being edited; resetVarData builds it from condFormula, and updateVarData
     * serializes it back into condFormula.
     */
    FilterGroupDto filterData;
    /**
     * Catalogue of fields the filter editor can offer, rebuilt from the data dictionary by
     * getFilterField on every resetVarData call.
     */
    FilterFieldData filterFields;

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Only a read that carries a true status reloads the filter and preview; a missing status
        // counts as false, so such a read leaves the current view state as it is.
        if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        // The filter lives on header row 1 of mainltnformat, so it is loaded before the footer
        // rows are touched.
        SqlTable mainltnformat = getEntity().getData("mainltnformat");
        resetVarData(mainltnformat);
        SqlTable ltnformat = getMainFooter();
        // An empty footer gets one starter row: component 1 with width 20, position 1 and empty
        // texts, the same width valueChange assigns when component 1 is picked.
        if (ltnformat.size() == 0) {
            ltnformat.addRow();
            // Right after addRow on an empty table, size() is 1, so this call and the fixed row
            // index 1 below address the same new row.
            ltnformat.setValue(ltnformat.size(), "components", 1);
            ltnformat.setValue(1, "position", 1);
            ltnformat.setValue(1, "width", 20);
            ltnformat.setValue(1, "addedtext", "");
            ltnformat.setValue(1, "udftext", "");
        }
        // The preview and total width are not stored, so they are recomputed here from whatever
        // rows were loaded or seeded.
        set_width_sample();
    }

    @Override
    public String getFTName() {
        return "ltnformat";
    }

    @Override
    public boolean isViewStatus(Long beId) {
        boolean status = super.isViewStatus(beId);
        // Access is refused only for a non-zero beId whose lot-number use is switched off; beId 0
        // and a status the base class already denied skip this check.
        if (status && beId != 0 && !TradeUtil.getUseLotno(beId) ) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("beId", beId);
            // The %module% placeholder becomes a link that opens the 'beFile' frame for this beId;
            // JSON double quotes are turned into single quotes, e.g. {'beId':5}, so the object can
            // sit inside the double-quoted onclick attribute.
            MessageUtil.postHtmlMessage(CawGlobal.getMess("ce01_trdg.notUseLotno").replace("%module%","<a onclick=\"top.myApp.openFrame('beFile',"+JSONObject.toJSONString(params).replace("\"", "'")+")\">" + "[" + CawGlobal.getMess("ce01_core.beGlobalSetting") + "]" + "</a>"),false,true);
            return false;
        }
        return status;
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        // New ltnformat rows start with empty texts and position 1, the same values the seeded
        // first row gets in prepareData.
        if ("ltnformat".equals(tableName)) {
            footer.setValue(rowIndex, "addedtext", "");
            footer.setValue(rowIndex, "udftext", "");
            footer.setValue(rowIndex, "position", 1);
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        if (ve.getComponent().getId().equals("ltnformat")) {
            EditTable eTable = (EditTable) ve.getComponent();
            int index = MacWebUtil.getEditTableRowIndex(eTable);

            SqlTable ltnformat = getEntity().getData("ltnformat");
            if (eTable.getCellColumnName().equals("components")) {
                // Only positive component codes are checked for duplicates, so rows holding 0 are
                // never rejected; a positive code may appear in one row only, e.g. choosing 2 when
                // another row already has 2 posts a duplicate message and fails.
                if ((int) ve.getNewValue() > 0) {
                    if (MacWebUtil.validateDuplicate(getEntity().getData("ltnformat"), eTable.getCellColumnName(), index, ve.getNewValue())) {
                        MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_trdg.components");
                        return false;
                    }
                }
            } else if (eTable.getCellColumnName().equals("width")) {
                // The component is read from the row as it is stored, so the width rule follows
                // that row's current component.
                int component = ltnformat.getInteger(index, "components");
                int width = (int) ve.getNewValue();
                // For these components the width check returns its result directly and skips
                // super.validateValue, e.g. component 2 accepts width 4 and rejects width 3; other
                // components fall through to the base validation.
                if (component == 2) {
                    //2..YEAR length 2,4
                    return width == 2 || width == 4;
                } else if (component == 20 || component == 28 || component == 29 || component == 30) {
                    //dates: length 6 (two-digit year) or 8 (four-digit year)
                    return width == 6 || width == 8;
                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if (component.getId().equals("ltnformat")) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = getTableModel(tableName);
            // The edit table reports a row id, which the table model maps to the SqlTable row
            // index used by getString and setValue.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

            SqlTable ltnformat = getEntity().getData("ltnformat");
            if (columnName.equals("udftext")) {
                // The user text is trimmed first and the width becomes its trimmed length, e.g. "
                // AB " is stored as "AB" with width 2, so the total width matches the literal
                // text.
                ltnformat.setValue(rowIndex, "udftext", ltnformat.getString(rowIndex, "udftext").trim());
                ltnformat.setValue(rowIndex, "width", ltnformat.getString(rowIndex, "udftext").length());
                // The row is re-rendered because the server changed width, not the user.
                eTable.fireTableRowUpdate(tableModel.getRowId(rowIndex));
            } else if (columnName.equals("components")) {
                // Changing the component clears both texts so that text from the previous
                // component does not carry over.
                ltnformat.setValue(rowIndex, "udftext", "");
                ltnformat.setValue(rowIndex, "addedtext", "");
                // Default widths: component 1 gets 20, 2 gets 4, 3, 4 and 7 get 2, 6 gets the
                // literal "-" with width 1, 20 and 28 to 30 get 8, and any other code gets 0.
                int compo =  (int) vce.getNewValue();
                if (compo == 1){
                    ltnformat.setValue(rowIndex, "width", 20);
                } else if (compo == 2){
                    ltnformat.setValue(rowIndex, "width", 4);
                } else if (compo == 3){
                    ltnformat.setValue(rowIndex, "width", 2);
                } else if (compo == 4){
                    ltnformat.setValue(rowIndex, "width", 2);
                } else if (compo == 6){
                    ltnformat.setValue(rowIndex, "udftext", "-");
                    ltnformat.setValue(rowIndex, "width", 1);
                } else if (compo == 7){
                    ltnformat.setValue(rowIndex, "width", 2);
                } else if (compo == 20){
                    ltnformat.setValue(rowIndex, "width", 8);
                } else if (compo == 28){
                    ltnformat.setValue(rowIndex, "width", 8);
                } else if (compo == 29){
                    ltnformat.setValue(rowIndex, "width", 8);
                } else if (compo == 30){
                    ltnformat.setValue(rowIndex, "width", 8);
                } else {
                    ltnformat.setValue(rowIndex, "width", 0);
                }
                eTable.fireTableRowUpdate(tableModel.getRowId(rowIndex));
            }
            // Any edit to ltnformat, including columns not handled above, refreshes the preview.
            set_width_sample();
        }
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("ltnformat")) {
            if (columnName.equals("udftext")) {
                //only if components 6.udf, udftext can edit.
                if (getEntity().getData("ltnformat").getInteger(rowIndex, "components") != 6)
                    return false;
            } else if (columnName.equals("width")) {
                int components = getEntity().getData("ltnformat").getInteger(rowIndex, "components");
                // Component 6 takes its width from udftext in valueChange, so a width typed by
                // hand could disagree with the text.
                if (components == 3 || components == 4 || components == 6) {
                    //3.month,4.day, can't edit length.
                    //6.udft can't edit length
                    return false;
                }
            } else if (columnName.equals("addedtext")) {
                int components = getEntity().getData("ltnformat").getInteger(rowIndex, "components");
                // None of these components reads addedtext when set_width_sample builds the
                // preview, so editing it would not change the sample.
                if (components == 2 || components == 3 || components == 4 || components == 6 || components == 7 || components == 20 || components == 28 || components == 29 || components == 30) {
                    //2.year,3.month,4.day,6.udft,7.number and the date components 20, 28, 29, 30 can't edit addedtext.
                    return false;
                }
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public boolean beforeFooterAddRow(String tableName, int rowIndex) {
        if (tableName.equals("ltnformat")) {

        }
        return super.beforeFooterAddRow(tableName, rowIndex);
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if (tableName.equals("ltnformat")) {
            // A deleted row must drop out of the preview and the total width.
            set_width_sample();
        }
    }

    @Override
    public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
        super.afterFooterAction(tableName, actionType);
        // Moving a row up or down changes the order in which components are joined, so the preview
        // is rebuilt; other footer actions are not handled here.
        if (tableName.equals("ltnformat") &&(actionType.equals(TableAction.ActionType.downRow) || actionType.equals(TableAction.ActionType.upRow))) {
            set_width_sample();
        }
    }

    //------------------FILTER-----------------------------------------


    public void resetVarData(SqlTable mainltnformat) {
        // condFormula holds the filter as JSON; when it is present it is parsed back into a
        // FilterGroupDto.
        if (!StringLib.isEmpty(mainltnformat.getString(1, "condFormula"))) {
            setFilterData(MacJSONUtil.jsonToObject(mainltnformat.getString(1, "condFormula"), FilterGroupDto.class));
        } else {
            // Without a stored filter, the default group gets one criterion on pro.code with the
            // unequal operator, and the header effDate is set to a fixed default.
            FilterGroupDto filterGroupDto = new FilterGroupDto();
            filterGroupDto.addCriteria(new FilterCriteriaDto("pro.code", Operators.getOperator("unequal"), ""));
            setFilterData(filterGroupDto);
            mainltnformat.setValue(1, "effDate", DateLib.createDateWithFormat("20000101", "yyyyMMdd"));
        }
        // The field catalogue is rebuilt on every call, whichever branch ran above.
        setFilterFields(getFilterField());
    }

    public void clearVarData() {
        // Both filter holders are reset to new empty objects rather than null.
        setFilterFields(new FilterFieldData());
        setFilterData(new FilterGroupDto());
    }


    public void updateVarData() {
        SqlTable mainltnformat = getEntity().getData("mainltnformat");
        // Writes the filter to header row 1, the same cell resetVarData reads it from.
        mainltnformat.setValue(1, "condFormula", MacJSONUtil.objectToJson(getFilterData()));
    }

    private FilterFieldData getFilterField() {
        FilterFieldData fields = new FilterFieldData();

        DdTable table = CawGlobal.getDDTable("pro");
        // Each group is added only if its data-dictionary table is found, so a missing table
        // leaves out just that group.
        if (table != null) {
            fields.addField(FilterField.createGroup("pro", "pro", table.getMess()));
            // These seven product columns come first, in this fixed order; "id" uses the "trdgpro"
            // pattern instead of its dictionary default.
            String[] proFields = {"code", "id", "seriesId", "matcatId", "barCode", "desc", "dDesc"};
            for (String fieldName : proFields) {
                DdColumn field = table.getColumn().get(fieldName);
                String defPattern = field.getDefPattern();
                if (fieldName.equals("id")) defPattern = "trdgpro";
                fields.addField(FilterField.createField("pro." + fieldName, "pro", field.getMess(), defPattern));
            }
            // The remaining product columns follow, skipping the seven already added and the
            // listed system columns, so no column appears twice.
            String[] sqlNotfields = {"useAccessWI", "itemNo", "footerKey", "ce01Module", "sysJson", "useAccess", "code", "id", "seriesId", "matcatId", "barCode", "desc", "dDesc"};
            for (String fieldName : table.getColumn().keySet()) {
                if (!MacUtil.isIn(fieldName, sqlNotfields)) {
                    DdColumn field = table.getColumn().get(fieldName);
                    fields.addField(FilterField.createField("pro." + fieldName, "pro", field.getMess(), field.getDefPattern()));
                }
            }
        }
        DdTable proco = CawGlobal.getDDTable("proco");
        if (proco != null) {
            fields.addField(FilterField.createGroup("proco", "proco", proco.getMess()));

            // Columns of proco form their own group with names prefixed "proco.", skipping the
            // listed key and system columns.
            String[] sqlNotfields = {"id", "hId", "beId", "useAccessWI", "ce01Module", "sysJson", "useAccess"};
            for (String fieldName : proco.getColumn().keySet()) {
                if (!MacUtil.isIn(fieldName, sqlNotfields)) {
                    DdColumn field = proco.getColumn().get(fieldName);
                    fields.addField(FilterField.createField("proco." + fieldName, "proco", field.getMess(), field.getDefPattern()));
                }
            }
        }
        return fields;
    }

    public FilterGroupDto getFilterData() {
        return filterData;
    }

    public void setFilterData(FilterGroupDto filterData) {
        this.filterData = filterData;
    }

    public FilterFieldData getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(FilterFieldData filterFields) {
        this.filterFields = filterFields;
    }

    //---------------------end filter--------------------------------------
    @Override
    public void beforeSave(ModuleAction action) {
        // The filter must be in condFormula before the base save runs, or filter edits would not
        // reach the saved header.
        updateVarData();
        super.beforeSave(action);
    }


    /**
     * Builds a preview lot number and its total width by walking the ltnformat rows in order and
     * appending sample text for each component; e.g. component 2 at width 4, component 6 with
     * udftext "-" and component 7 at width 3 give the current four-digit year, then "-", then "1"
     * padded to 3 with '0', and a total width of 8.
     */
    public void set_width_sample() {
        SqlTable ltnformat = getEntity().getData("ltnformat");
        String lotno = "";
        int lotnoWidth = 0;
        for (int i = 1; i <= ltnformat.size(); i++) {
            int width = ltnformat.getInteger(i, "width");
            int component = ltnformat.getInteger(i, "components");
            // The total adds the width of every row whose component is positive, including
            // components that append no text in the switch.
            lotnoWidth = lotnoWidth + (component > 0 ? width : 0);
            // addedtext is uppercased and used as the fill text for padl or padr in the
            // text-placeholder components.
            String addedText = ltnformat.getString(i, "addedtext").toUpperCase();
            int position = ltnformat.getInteger(i, "position");

            switch (component) {
                case 1 : //TRANNO
                    String code = "TRANNO";
                    // Text components share this rule: a placeholder longer than width is cut to
                    // width, e.g. "TRANNO" at width 4 gives "TRAN"; otherwise position 1 pads it
                    // with padl and any other position with padr, using addedText.
                    lotno = lotno + (code.length() > width ? code.substring(0,width) : (position == 1? TradeUtil.padl(code,width,addedText) : TradeUtil.padr(code,width,addedText)));
                    break;
                case 2: //Year
                    String year = DateLib.formatDate(new java.util.Date(), "yyyy") ;
                    // Width 4 gives the full year; any other width, including the 2 that
                    // validateValue allows, gives the last two digits.
                    if (width ==4) {
                        lotno = lotno + year;
                    } else {
                        lotno = lotno + year.substring(2);
                    }
                    break;
                case 3: //month
                    String month = DateLib.formatDate(new java.util.Date(), "MM");
                    // Month and day always add two digits whatever the width, which matches
                    // footerCellEditable locking their width.
                    lotno = lotno + month;
                    break;
                case 4: //day
                    String day = DateLib.formatDate(new java.util.Date(), "dd");
                    lotno = lotno + day;
                    break;
                case 5:
                    String type = "AN";
                    lotno = lotno + (type.length() > width ? type.substring(0,width) : (position == 1? TradeUtil.padl(type,width,addedText) : TradeUtil.padr(type,width,addedText)));
                    break;
                case 6: //udft
                    lotno = lotno + ltnformat.getValueStr(i, "udftext");
                    break;
                case 7: //number
                    // Width 0 adds nothing; otherwise "1" is padded to width with '0' as a sample
                    // running number.
                    lotno = lotno + (width>0? StringLib.padl("1", width, '0') : "");
                    break;
                case 8: //項目編號
                    String proCode = "PROCODE";
                    lotno = lotno + (proCode.length() > width ? proCode.substring(0,width) : (position == 1? TradeUtil.padl(proCode,width,addedText) : TradeUtil.padr(proCode,width,addedText)));
                    break;
                case 9: //貨品序列
                    String series = "SERIES";
                    lotno = lotno + (series.length() > width ? series.substring(0,width) : (position == 1? TradeUtil.padl(series,width,addedText) : TradeUtil.padr(series,width,addedText)));
                    break;
                case 10: //有效日期
                    String myExpDate = DateLib.formatDate(new java.util.Date(), "yyyyMMdd");
                    // Width 8 gives yyyyMMdd; any other width drops the first two year digits and
                    // gives six characters.
                    if (width == 8) {
                        lotno = lotno + myExpDate;
                    } else {
                        lotno = lotno + myExpDate.substring(2);
                    }
                    break;
                case 11: //條碼
                    String barCode = "BARCODE";
                    lotno = lotno + (barCode.length() > width ? barCode.substring(0,width) : (position == 1? TradeUtil.padl(barCode,width,addedText) : TradeUtil.padr(barCode,width,addedText)));
                    break;
                case 12: //貨品類別
                    String matcat = "MATCAT";
                    lotno = lotno + (matcat.length() > width ? matcat.substring(0,width) : (position == 1? TradeUtil.padl(matcat,width,addedText) : TradeUtil.padr(matcat,width,addedText)));
                    break;
                case 13: //產品中文描述
                    String bDesc = "BDESC";
                    lotno = lotno + (bDesc.length() > width ? bDesc.substring(0,width) : (position == 1? TradeUtil.padl(bDesc,width,addedText) : TradeUtil.padr(bDesc,width,addedText)));
                    break;
                case 14: //產品英文描述
                    String dDesc = "DDESC";
                    lotno = lotno + (dDesc.length() > width ? dDesc.substring(0,width) : (position == 1? TradeUtil.padl(dDesc,width,addedText) : TradeUtil.padr(dDesc,width,addedText)));
                    break;
                case 15: //用戶定義文字1
                    String textAttr1 = "TEXT1";
                    lotno = lotno + (textAttr1.length() > width ? textAttr1.substring(0,width) : (position == 1? TradeUtil.padl(textAttr1,width,addedText) : TradeUtil.padr(textAttr1,width,addedText)));
                    break;
                case 16: //用戶定義文字2
                    String textAttr2 = "TEXT2";
                    lotno = lotno + (textAttr2.length() > width ? textAttr2.substring(0,width) : (position == 1? TradeUtil.padl(textAttr2,width,addedText) : TradeUtil.padr(textAttr2,width,addedText)));
                    break;
                case 17: //用戶定義文字3
                    String textAttr3 = "TEXT3";
                    lotno = lotno + (textAttr3.length() > width ? textAttr3.substring(0,width) : (position == 1? TradeUtil.padl(textAttr3,width,addedText) : TradeUtil.padr(textAttr3,width,addedText)));
                    break;
                case 18: //用戶定義日期1
                    String dateAttr1 = DateLib.formatDate(new java.util.Date(), "yyyyMMdd");
                    if (width == 8) {
                        lotno = lotno + dateAttr1;
                    } else {
                        lotno = lotno + dateAttr1.substring(2);
                    }
                    break;
                case 19://用戶定義日期2
                    String dateAttr2 = DateLib.formatDate(new java.util.Date(), "yyyyMMdd");
                    if (width == 8) {
                        lotno = lotno + dateAttr2;
                    } else {
                        lotno = lotno + dateAttr2.substring(2);
                    }
                    break;
                case 20://用戶定義日期3
                case 28:
                case 29:
                case 30:
                    // Components 20, 28, 29 and 30 are previewed here as dates, which matches the width rule of 6
                    // or 8 in validateValue and the default width of 8 in valueChange.
                    String dateAttr3 = DateLib.formatDate(new java.util.Date(), "yyyyMMdd");
                    if (width == 8) {
                        lotno = lotno + dateAttr3;
                    } else {
                        lotno = lotno + dateAttr3.substring(2);
                    }
                    break;
                // Codes without a case, including 0, add no text.
                default:
                    break;
            }
        }
        // The preview and total width are published as view variables, and the components with
        // those ids are refreshed so the page shows the new values.
        controller.setVariable("lotnoWidth", lotnoWidth);
        controller.setVariable("sample", lotno);
        WebUtil.update(new String[]{"lotnoWidth","sample"});

    }
}
