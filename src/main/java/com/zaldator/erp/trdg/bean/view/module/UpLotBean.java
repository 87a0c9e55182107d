/*
 * A view-scoped JSF bean for a module that edits lot records in the footer table "trdguplott",
 * where each row pairs a lot's current expiry and attributes (lotno* columns) with new values
 * (newLotno* columns). It reports the view as unavailable when the business entity does not use
 * lot numbers, and it disables delete and save on saved, approved records. It also narrows the
 * product and lot lookups. Choosing products fills the description columns. Choosing lots copies
 * each lot's data into both the current and new columns, adds a row for each extra selection and
 * then flags duplicated lots. The attribute count comes from TradeStaticVar.numLotnoAttr, and the
 * attribute columns are numbered from 1 to that count inclusive.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lang.enums.ApvStatus;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.util.MessageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgUpLot")
@ViewScoped
public class UpLotBean extends MacModuleBean {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean isViewStatus(Long beId) {
        boolean status = super.isViewStatus(beId);
        // The parent's status is kept only when the business entity uses lot numbers; otherwise
        // the method posts an HTML message and returns false whatever the parent decided.
        if (!TradeUtil.getUseLotno(Long.valueOf(this.getBeId()))) {
            Map<String, Object> params = new HashMap<>();
            params.put("beId", getBeId());
            // The %module% placeholder becomes a link that calls top.myApp.openFrame('beFile',
            // {...}) with the beId. The JSON double quotes are swapped for single quotes so they
            // do not end the double-quoted onclick attribute early.
            String message = CawGlobal.getMess("ce01_trdg.notUseLotno").replace("%module%", "<a onclick=\"top.myApp.openFrame('beFile'," + JSONObject.toJSONString(params).replace("\"", "'") + ")\">[" + CawGlobal.getMess("ce01_core.beGlobalSetting") + "]</a>");
            MessageUtil.postHtmlMessage(message, false, true);
            status = false;
        }

        return status;
    }

    @Override
    protected void prepareForData() {
        super.prepareForData();
        // Publishes the decimal places of each numeric lot attribute as a view variable. For
        // example, a count of 3 sets numAttr1Deci, numAttr2Deci and numAttr3Deci.
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr.intValue(); i++) {
            setVariable("numAttr" + i + "Deci", TradeUtil.getLotnoNumAttrDeci(this.getBeId(), i));
        }
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The toolbar lock runs only when the action carries a true status flag; a missing flag
        // counts as false.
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
        ToolbarStatus ts = (ToolbarStatus) controller.getVariable("ToolbarStatus");
        // An id above 0 marks a saved record, so new records stay editable even if their status
        // column already holds the approved value.
        if (getMainData().getLong(1, "id") > 0 && getMainData().getValueStr(1, "status").equals(ApvStatus.Approved.getValue())) {
            ts.getDelete().setDisable(true);
            ts.getSave().setDisable(true);
        }
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        // New footer rows start with both expiry dates at DateLib.getMaxDate(), the same empty
        // value that clearMainFooterInfo writes.
        if ("trdguplott".equals(tableName)) {
            footer.setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());
            footer.setValue(rowIndex, "newLotnoExpDate", DateLib.getMaxDate());
        }
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        // Each current and new attribute column is visible only when the entity uses that
        // attribute. The flag name is made by replacing the prefix with "use", so both
        // lotnoTextAttr2 and newLotnoTextAttr2 map to useTextAttr2.
        if (tableName.equals("trdguplott")) {
            if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                return TradeUtil.checkUseLotnoAttr(getBeId(), columnName.replace("lotno", "use"));
            } else if (columnName.equals("lotnoExpDate")) {
                return TradeUtil.checkUseLotnoExpDate(getBeId());
            } else if (isNewLotnoAttrField(columnName)) {
                return TradeUtil.checkUseLotnoAttr(getBeId(), columnName.replace("newLotno", "use"));
            } else if (columnName.equals("newLotnoExpDate")) {
                return TradeUtil.checkUseLotnoExpDate(getBeId());
            }
        }
        return super.footerCellVisible(tableName, columnName);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // Current attributes and the current expiry date are read-only because load_pro_lotno
        // copies them from the chosen lot. The newLotno* columns fall through to the parent's
        // rule.
        if (tableName.equals("trdguplott")) {
            if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                return false;
            } else if (columnName.equals("lotnoExpDate")) {
                return false;
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public String getFooterCellStyleClass(String tableName, int rowIndex, String columnName) {

        return super.getFooterCellStyleClass(tableName, rowIndex, columnName);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String compId = event.getComponentId();

        // Only lookups raised from the mainFooter table are narrowed here.
        if ("mainFooter".equals(compId)) {
            String columnName = event.getLookupAction().getFrom();
            int rowIndex = event.getLookupAction().getRowIndex();
            // The product lookup lists only products whose proco.useLotno is 1. It also fetches
            // the description fields that load_pro_code copies.
            if ("proId".equals(columnName)) {
                appendConds.add(MacUtil.simpleCond("pro.id.proco.useLotno", "=", "1"));
                param.addExtraField("desc");
                param.addExtraField("dDesc");
                param.addExtraField("i18nField");
            } else if (columnName.equals("lotNoId")) {
                long proId = getMainFooter().getLong(rowIndex, "proId");
                if (proId > 0) {
                    appendConds.add(MacUtil.simpleCond("proId", "=", proId + ""));
                    appendConds.add(MacUtil.simpleCond(getLotnoLookupCond()));
                }
                param.addExtraField("proId");
                param.addExtraField("lotcost.proId.pro.desc");
                param.addExtraField("lotcost.proId.pro.dDesc");
                param.addExtraField("lotcost.proId.pro.i18nField");
                param.addExtraField("lotnoLot");
                param.addExtraField("expDate");
                param.addExtraField("newLotnoExpDate");
                for (int i = 1; i <= TradeStaticVar.numLotnoAttr.intValue(); i++) {
                    param.addExtraField("textAttr" + i);
                    param.addExtraField("dateAttr" + i);
                    param.addExtraField("numAttr" + i);
                    param.addExtraField("lookupAttr" + i);
                }
            }
        }
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        // The row index is resolved from the edited cell's row id through the table model, not
        // taken directly from the component.
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = this.getTableModel(tableName);
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            if ("trdguplott".equals(tableName)) {
                SqlTable uplott = this.getEntity().getData(tableName);
                if ("proId".equals(columnName)) {
                    SqlTable proList = eTable.getLookupResult();
                    // A null or empty lookup result means the product was cleared, so the
                    // descriptions and all lot data are reset. The proId value is not touched
                    // here.
                    if (proList == null || proList.size() == 0) {
                        clearMainFooterInfo(rowIndex, uplott, true);
                    } else {
                        load_pro_code(rowIndex, proList, eTable);
                    }
                } else if ("lotNoId".equals(columnName)) {
                    SqlTable lotNoList = eTable.getLookupResult();
                    // A cleared lot resets only the lot data, so the row keeps its product and
                    // descriptions.
                    if (lotNoList == null || lotNoList.size() == 0) {
                        clearMainFooterInfo(rowIndex, uplott, false);
                    } else {
                        load_pro_lotno(rowIndex, lotNoList, eTable);
                    }
                }
            }
        }
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
    }

    /**
     * Resets the lot fields to their empty values: lot id 0, empty strings, maximum expiry date,
     * DateLib.getEmptyTime() for date attributes, 0.0 for numbers and 0L for lookups. When
     * clearProInfo is true it also blanks bDesc and dDesc.
     */
    private void clearMainFooterInfo(int rowIndex, SqlTable mFooter, boolean clearProInfo) {
        if (clearProInfo) {
            mFooter.setValue(rowIndex, "bDesc", "");
            mFooter.setValue(rowIndex, "dDesc", "");
        }
        mFooter.setValue(rowIndex, "lotNoId", 0);
        mFooter.setValue(rowIndex, "lotnoLot", "");
        mFooter.setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());
        mFooter.setValue(rowIndex, "newLotnoExpDate", DateLib.getMaxDate());
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr.intValue(); i++) {
            mFooter.setValue(rowIndex, "lotnoTextAttr" + i, "");
            mFooter.setValue(rowIndex, "lotnoDateAttr" + i, DateLib.getEmptyTime());
            mFooter.setValue(rowIndex, "lotnoNumAttr" + i, 0.0);
            mFooter.setValue(rowIndex, "lotnoLookupAttr" + i, 0L);

            mFooter.setValue(rowIndex, "newLotnoTextAttr" + i, "");
            mFooter.setValue(rowIndex, "newLotnoDateAttr" + i, DateLib.getEmptyTime());
            mFooter.setValue(rowIndex, "newLotnoNumAttr" + i, 0.0);
            mFooter.setValue(rowIndex, "newLotnoLookupAttr" + i, 0L);
        }
    }

    private String getLotnoLookupCond() {
        // The -1 seed keeps the list non-empty, so the condition stays valid SQL when no row has a
        // lot yet. For example, rows holding lot ids 5, 0 and 9 give " #lotcost#.id not in
        // (-1,5,9)". Rows are read from 1 to size.
        StringBuffer cond = new StringBuffer(" #lotcost#.id not in (-1");
        SqlTable uplott = getMainFooter();
        for (int uplottRec = 1; uplottRec <= uplott.size(); uplottRec++) {
            if (uplott.getLong(uplottRec, "lotNoId") > 0) {
                cond.append("," + uplott.getLong(uplottRec, "lotNoId"));
            }
        }
        cond.append(")");
        return cond.toString();
    }

    /**
     * The first selected product fills the edited row. Each further product triggers addRow and is
     * written into eTable.getNewIndex(). When addRow returns false, that product is skipped.
     * assignedLookupData then applies the table model's own lookup mapping to the row.
     */
    private void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable) {
        SqlTable uplott = getMainFooter();
        for (int i = 1; i <= proList.size(); i++) {
            if (i != 1) {
                boolean flag = getTableModel("trdguplott").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                rowIndex = eTable.getNewIndex();
            }
            uplott.setValue(rowIndex, "proId", proList.getValue(i, "id"));
            uplott.setValue(rowIndex, "bDesc", proList.getValue(i, "desc"));
            uplott.setValue(rowIndex, "dDesc", proList.getValue(i, "dDesc"));
            MacBeanUtil.setI18nTextFieldValue(uplott, proList, "pro", "desc", getFTName(), "bDesc", rowIndex, i, true);
            MacBeanUtil.setI18nTextFieldValue(uplott, proList, "pro", getFTName(), "dDesc", rowIndex, i, true);
            this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, proList, i);
        }
    }

    /**
     * beginIndex keeps the edited row, while rowIndex ends at the last row written. Product fields
     * are read through the lotcost.proId.pro. prefix that lookupParameter requested.
     */
    private void load_pro_lotno(int rowIndex, SqlTable proList, EditTable eTable) {
        int beginIndex = rowIndex;
        SqlTable uplott = getMainFooter();
        for (int i = 1; i <= proList.size(); i++) {
            if (i != 1) {
                boolean flag = getTableModel("trdguplott").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                rowIndex = eTable.getNewIndex();
            }
            uplott.setValue(rowIndex, "proId", proList.getValue(i, "proId"));
            uplott.setValue(rowIndex, "bDesc", proList.getValue(i, "lotcost.proId.pro.desc"));
            uplott.setValue(rowIndex, "dDesc", proList.getValue(i, "lotcost.proId.pro.dDesc"));
            MacBeanUtil.setI18nTextFieldValue(uplott, proList, "pro", "desc", this.getFTName(), "bDesc", rowIndex, i, true, "lotcost.proId.pro.");
            MacBeanUtil.setI18nTextFieldValue(uplott, proList, "pro", "dDesc", this.getFTName(), "dDesc", rowIndex, i, true, "lotcost.proId.pro.");
            uplott.setValue(rowIndex, "lotNoId", proList.getValue(i, "id"));
            uplott.setValue(rowIndex, "lotnoLot", proList.getValue(i, "lotnoLot"));
            // The new expiry date and the new attributes start as copies of the lot's current
            // values, so the user edits only what changes.
            uplott.setValue(rowIndex, "lotnoExpDate", proList.getValue(i, "expDate"));
            uplott.setValue(rowIndex, "newLotnoExpDate", proList.getValue(i, "expDate"));
            for (int k = 1; k <= TradeStaticVar.numLotnoAttr.intValue(); k++) {
                uplott.setValue(rowIndex, "lotnoTextAttr" + k, proList.getValue(i, "textAttr" + k));
                uplott.setValue(rowIndex, "lotnoDateAttr" + k, proList.getValue(i, "dateAttr" + k));
                uplott.setValue(rowIndex, "lotnoNumAttr" + k, proList.getValue(i, "numAttr" + k));
                uplott.setValue(rowIndex, "lotnoLookupAttr" + k, proList.getValue(i, "lookupAttr" + k));

                uplott.setValue(rowIndex, "newLotnoTextAttr" + k, proList.getValue(i, "textAttr" + k));
                uplott.setValue(rowIndex, "newLotnoDateAttr" + k, proList.getValue(i, "dateAttr" + k));
                uplott.setValue(rowIndex, "newLotnoNumAttr" + k, proList.getValue(i, "numAttr" + k));
                uplott.setValue(rowIndex, "newLotnoLookupAttr" + k, proList.getValue(i, "lookupAttr" + k));
            }
            this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, proList, i);
        }
        // The duplicate check covers the rows from the edited row up to the last row written. Any
        // rows between them are checked as well.
        checkDupLotno(eTable, beginIndex, rowIndex);
    }

    /**
     * For each row in the range with a lot id above 0, the method scans the whole table. It adds
     * one validation message at the first other row with the same id, then stops scanning for that
     * row. For example, if rows 2 and 4 both hold lot 7 and the range is 2 to 4, two messages are
     * added.
     */
    private void checkDupLotno(EditTable eTable, int beginIndex, int endIndex) {
        SqlTable uplott = getMainFooter();
        for (int uplottRec = beginIndex; uplottRec <= endIndex; uplottRec++) {
            long lotNoId = uplott.getLong(uplottRec, "lotNoId");
            if (lotNoId > 0) {
                for (int i = 1; i <= uplott.size(); i++) {
                    if (i != uplottRec && lotNoId == uplott.getLong(i, "lotNoId")) {
                        MacWebUtil.addValidateMessage(eTable, new String[]{"ce01_trdg.duplicated_lotno"});
                        break;
                    }
                }
            }
        }
    }

    /**
     * Gives the footer id that lookupParameter compares against the component id.
     */
    public String getMainFooterId() {
        return "mainFooter";
    }

    /**
     * Returns true when the column starts with any of the four newLotno attribute prefixes. For
     * example, "newLotnoNumAttr3" gives true, while "newLotnoExpDate" gives false and is handled
     * by its own branch in footerCellVisible.
     */
    private boolean isNewLotnoAttrField(String columnName) {
        if (!columnName.startsWith("newLotnoTextAttr") && !columnName.startsWith("newLotnoDateAttr") && !columnName.startsWith("newLotnoNumAttr") && !columnName.startsWith("newLotnoLookupAttr")) {
            return false;
        }
        return true;
    }
}
