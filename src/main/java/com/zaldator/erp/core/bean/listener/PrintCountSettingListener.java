/*
 * Drives the print count settings grid ("printcountsetting"). It works on the setting bean's
 * current table and on its lastTable snapshot, and loadSetting fetches both again on init, on
 * every action and dialog callback, and when the "be" component changes. Each edit to a row calls
 * modifyRow, which compares that row with the lastTable row at the same index. It then either
 * marks the row changed with the current user and time or restores the snapshot's audit values.
 * loadSetting also derives a specialModuleProvider flag for each row from module parameters, and
 * footerCellEditable uses that flag to lock the row's columns.
 */
package com.zaldator.erp.core.bean.listener;

import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.module.PrintCountSettingBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.IMacBeanHelper;
import com.zaldator.erp.core.bean.view.MacBeanDelegate;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.ViewListener;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

public class PrintCountSettingListener implements ModuleViewListener, IMacBeanHelper {
    ViewController controller;
    MacBeanDelegate beanDelegate;
    /**
     * Rows of the grid, indexed from 1; replaced on each loadSetting.
     */
    SqlTable table;
    /**
     * Snapshot that isRowChange compares against and that modifyRow restores audit fields from,
     * matched to table by row index.
     */
    SqlTable lastTable;
    /**
     * Setting bean whose beId narrows the printSetting lookup in lookupParameter; read once at
     * init.
     */
    PrintCountSettingBean sourceBean = null;

    @Override
    public void controllerInitialized(ViewController controller) {
        this.controller = controller;
        this.beanDelegate = new MacBeanDelegate(this);
        this.beanDelegate.init();
        loadSetting();
        // The bean is fetched here as well as inside loadSetting; lookupParameter reads only this
        // reference's beId.
        sourceBean = (PrintCountSettingBean) MacBeanUtil.getCurrentBeanInstance("printCountSetting");

    }

    @SuppressWarnings("Duplicates")
    @Override
    public Map<String, EditTableModel> getEditTableModels() {
        // Table models live in a controller variable; when none is stored, callers get null rather
        // than an empty map.
        final Serializable tableModels = this.controller.getVariable("cawTableModel");
        if (tableModels == null) {
            return null;
        }
        return (Map<String, EditTableModel>) tableModels;
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void valueChange(ValueChangeEvent vce) {
        final UIComponent component = vce.getComponent();

        if (component instanceof EditTable) {
            final EditTable eTable = (EditTable) vce.getComponent();
            final String tableName = eTable.getTableName();
            final String columnName = eTable.getCellColumnName();
            final EditTableModel tableModel = eTable.getModel();
            // The edited cell is known by row id; the model turns it into the row index that table
            // and lastTable both use.
            final int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

            if (tableName.equals("printcountsetting")) {
                if (columnName.equals("allowNoApv")) {
                    // allowNoApv drives prtApvQrcode: ticking it ticks the QR code flag and
                    // unticking clears it, then the row's change state is recomputed.
                    if (ConvertLib.toBoolean(vce.getNewValue())) {
                        table.setValue(rowIndex, "prtApvQrcode", true);
                    } else {
                        table.setValue(rowIndex,"prtApvQrcode",false);
                    }
                    modifyRow(rowIndex);
                } else if (columnName.equals("prtApvQrcode")) {
                    // A direct prtApvQrcode edit only refreshes the row's changed flag and audit
                    // fields.
                    modifyRow(rowIndex);
                }
            }
        } else if (component.getId().equals("be")) {
            loadSetting();
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        loadSetting();
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        loadSetting();
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if(tableName.equals("printcountsetting")){
            if(columnName.equals("prtApvQrcode")){
                // The QR code flag is editable only while allowNoApv is set and the row is not a
                // special provider; with allowNoApv false the result is false whatever the module.
                return table.getBoolean(rowIndex,"allowNoApv") && !table.getBoolean(rowIndex, "specialModuleProvider");
            }
            else{
                // printCount, controlType and allowNoApv are locked on special provider rows;
                // every other column, and every other table, stays editable.
                if(MacUtil.isIn(columnName, new String[]{"printCount", "controlType", "allowNoApv"})){
                    return !table.getBoolean(rowIndex, "specialModuleProvider");
                }
            }
        }
        return true;
    }

    @Override
    public boolean footerActionEnable(String tableName, int rowIndex, String columnName, String action) {
        // one row per provider, compared with lastTable by its place: rows are not added, copied, moved or deleted
        return !tableName.equals("printcountsetting") || !MacUtil.isIn(action, new String[]{"addRow", "addBeforeRow", "dupRow", "parseRow", "delRow", "upRow", "downRow"});
    }

    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        if(tableName.equals("printcountsetting")){
            if(columnName.equals("printSetting")){
                //add parameter get in lookupParameter
            }
        }
        // Every column, printSetting included, gets the empty lookup type.
        return "";
    }

    @Override
    public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
        if(tableName.equals("printcountsetting")){
            // Only the select-all toggle is handled, and the toggled column is read from the
            // table's current cell column.
            if(actionType.equals(TableAction.ActionType.selectAllChange)){
                final UIComponent comp = WebUtil.findComponent("prtConSettingTable");
                if(comp != null && comp instanceof EditTable){
                    EditTable eTable = (EditTable) comp;
                    String columnName = eTable.getCellColumnName();
                    if(columnName.equals("allowNoApv")){
                        // Rows run from 1 to size inclusive; each row's prtApvQrcode follows its
                        // own allowNoApv, as in valueChange, before its change state is
                        // recomputed.
                        for(int rowIndex = 1; rowIndex <= table.size(); rowIndex++){
                            if(table.getBoolean(rowIndex, columnName)){
                                table.setValue(rowIndex, "prtApvQrcode", true);
                            } else {
                                table.setValue(rowIndex, "prtApvQrcode", false);
                            }
                            modifyRow(rowIndex);
                        }
                    } else if(columnName.equals("prtApvQrcode")){
                        // For prtApvQrcode, only each row's change state and audit fields are
                        // recomputed.
                        for(int rowIndex = 1; rowIndex <= table.size(); rowIndex++){
                            modifyRow(rowIndex);
                        }
                    }
                    // One redraw after the loop; it runs for any select-all column, including ones
                    // not handled above.
                    eTable.fireTableDataChanged();
                }
            }
        }
    }

    public void loadSetting(){
        final ViewListener settingBean = MacBeanUtil.getCurrentBeanInstance("printCountSetting");
        // instanceof also rejects null; any other result leaves both tables empty, so the row loop
        // below is skipped.
        if(settingBean != null && settingBean instanceof PrintCountSettingBean){
            table = ((PrintCountSettingBean) settingBean).getTable();
            lastTable =  ((PrintCountSettingBean) settingBean).getLastTable();
        } else {
            table = new SqlTable();
            lastTable = new SqlTable();
        }

        if(table != null && table.size()>0) {
            // Derived column held in table only; lastTable gets no such field.
            table.addField(new SqlTableField("specialModuleProvider", Boolean.class));
            for (int i = 1; i <= table.size(); i++) {
                Module module = CawGlobal.getModule(table.getValueStr(i, "module"));
                // Defaults to false, so rows whose module is unknown or lacks the parameter stay
                // fully editable.
                table.setValue(i, "specialModuleProvider", false);
                if(module != null) {
                    if (ConvertLib.toBoolean(module.getParam().get("specialModuleProvider"))) {
                        List<String> excludeProviders = ListLib.newList();
                        if(module.getParam().containsKey("specialModuleProviderExclude")){
                            String excludeProvidersStr = module.getParam().get("specialModuleProviderExclude");
                            // Exclusions are a semicolon list of provider codes; "P1;P2" gives
                            // [P1, P2], so a row with provider P2 keeps the flag false while a row
                            // with P3 gets true.
                            String[] providers = excludeProvidersStr.split(";");
                            excludeProviders = Arrays.asList(providers);
                        }
                        if(!excludeProviders.contains(table.getValueStr(i, "provider"))){
                            table.setValue(i, "specialModuleProvider", true);
                        }
                    }
                }
            }
        }
    }

    public void modifyRow(int index){
        // The changed flag is written even when false, so an edit undone back to the snapshot
        // value clears it.
        final boolean rowChange = isRowChange(index);
        table.setValue(index, "changed", rowChange);
        if(rowChange){
            final UserDto user = WebUtil.getCurrentUserInfo();
            // Current user and time are stamped only when the row differs from lastTable.
            table.setString(index, "userName", user.getUsername());
            table.setLong(index, "lastModifyUid", user.getUid());
            table.setValue(index, "lastModifyDate", new Date());
        } else {
            // Otherwise the snapshot's audit values at the same index are restored, so an undone
            // edit leaves no new modifier behind.
            table.setString(index, "userName", lastTable.getString(index, "userName"));
            table.setLong(index, "lastModifyUid", lastTable.getLong(index, "lastModifyUid"));
            table.setObject(index, "lastModifyDate", lastTable.getValue(index, "lastModifyDate"));
        }
    }

    public boolean isRowChange(int i) {
        // Indexes outside 1..size count as unchanged; modifyRow then writes changed false and
        // copies lastTable's values for that index.
        if(i <= 0 || i > table.size()){
            return false;
        }
        // Six columns count as edits: printCount, controlType, allowNoApv, prtApvQrcode,
        // directPrint and printSetting. The first difference found returns true.
        if (table.getInteger(i, "printCount") != lastTable.getInteger(i, "printCount")) {
            return true;
        }
        if (!table.getString(i, "controlType").equals(lastTable.getString(i, "controlType"))) {
            return true;
        }
        if (table.getBoolean(i, "allowNoApv") != lastTable.getBoolean(i, "allowNoApv")) {
            return true;
        }
        if (table.getBoolean(i, "prtApvQrcode") != lastTable.getBoolean(i, "prtApvQrcode")) {
            return true;
        }
        if (table.getBoolean(i, "directPrint") != lastTable.getBoolean(i, "directPrint")) {
            return true;
        }
        if (table.getLong(i, "printSetting") != lastTable.getLong(i, "printSetting") ) {
            return true;
        }
        return false;
    }

    public void lookupParameter(LookupDecorateEvent event) {
        final String compId = event.getComponentId();
        final StParameter param = (StParameter) event.getSource();
        // Only the printSetting lookup of prtConSettingTable is narrowed; other lookups keep their
        // parameters.
        if (compId.equals("prtConSettingTable")) {
            final int index = event.getLookupAction().getRowIndex();
            String lookupType = event.getLookupAction().getLookupType();
            if ("printSetting".equals(lookupType)) {
                Module module = CawGlobal.getModule(table.getValueStr(index, "module"));
                if (module != null) {
                    // For modules flagged beLevelPrintOptions, beId 5 on the source bean appends
                    // "#printSetting#.beId = 5 or #printSetting#.beId = 0" as well as setting the
                    // parameter's beId.
                    if (ConvertLib.toBoolean(module.getParam().get("beLevelPrintOptions"))) {
                        param.setBeId(sourceBean.getBeId());
                        param.getAppendConds().add(ErpQueryUtil.simpleCond("#printSetting#.beId = " + sourceBean.getBeId() + " or #printSetting#.beId = 0"));
                    }
                }
            }
        }
    }

}
