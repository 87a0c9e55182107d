/*
 * Static helpers that the ERP view beans call while handling a request; the class keeps no state
 * besides the DIALOG_PATH prefix. The dialog helpers fill a CawDialog with named parameters and
 * pass it to WebUtil.showDialog, and the answer comes back later under the dialog name unless a
 * DialogCallback is set. Client-side effects on edit tables and tabs are sent as JavaScript
 * through FacesAssistant, while view state such as the currency symbol, void button flags and
 * field info texts is stored as variables of the current ViewController. The loaders read the
 * table a dialog returned, using getDialogData, write it into footer rows and mark those rows so
 * that only they are re-rendered.
 */
package com.zaldator.erp.core.bean.util;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleData;
import com.zaldator.bean.view.ScreenView;
import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.module.udflogic.UdfLogicUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.TextPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.udflogic.ValueChangeDto;
import com.zaldator.erp.core.bean.copySettingHandler.CopySettingHandler;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.root.bean.util.RootWebUtil;
import com.zaldator.erp.web.BeCopySetUpData;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.Option;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

/**
 * Screen helpers of the ERP views: edit tables, lookups and the core dialogs (browse, multiple
 * lookup, tree, filter, remark, document type, product photo), messages and confirmations.
 */
public class MacWebUtil {

    /**
     * Folder of the core dialog pages. The browse, multiple lookup, filter, remark, document type
     * and photo dialogs add their page name to it.
     */
    private static final String DIALOG_PATH = "/view/erp/core/dialog/";

    // ---------------------------------------------------------------- edit tables

    public static void reloadEditTable(String tableId) {
        // Plain delegation to RootWebUtil, so ERP beans need only this class.
        RootWebUtil.reloadEditTable(tableId);
    }

    public static int getEditTableRowIndex(EditTable eTable) {
        return RootWebUtil.getEditTableRowIndex(eTable);
    }

    public static EditTableModel getTableModel(String tableName) {
        return RootWebUtil.getTableModel(tableName);
    }

    /**
     * Sends only the rows that fireTableRowUpdate marked, not the whole table.
     */
    public static void partialUpdateEditTable(EditTable eTable) {
        // The flag must be set before the update so the table sends just the rows listed by
        // fireTableRowUpdate. Without it, the whole table is rendered again.
        eTable.setPartialUpdate(true);
        WebUtil.update(eTable);
    }

    public static void focusEditTableCell(String tableId, int rowIndex, String columnName) {
        // The table id is turned into its client id and passed with the 1-based row and the column
        // name to the client EditTable script.
        FacesAssistant.getCurrentInstance().execute("EditTable.focusCell('" + WebUtil.getFacesId(tableId) + "', "
                + rowIndex + ", '" + columnName + "');");
    }

    /**
     * Shows only the rows whose field holds the value.
     */
    public static void filterEditTableData(String tableId, String fieldName, String value) {
        // Backslashes are escaped first and quotes second, so the escapes added for quotes are not
        // doubled. For example, a\b'c is sent as a\\b\'c inside the single-quoted script argument.
        FacesAssistant.getCurrentInstance().execute("EditTable.filterData('" + WebUtil.getFacesId(tableId) + "', '"
                + fieldName + "', '" + value.replace("\\", "\\\\").replace("'", "\\'") + "');");
    }

    public static void resetEditTableBtnClass(String tableId) {
        // Row 0 and column 0 clear the mark on the whole table.
        resetEditTableBtnClass(tableId, 0, 0);
    }

    public static void resetEditTableBtnClass(String tableId, int rowIndex) {
        resetEditTableBtnClass(tableId, rowIndex, 0);
    }

    /**
     * Marks the button of the row (and column) as the selected one; 0 clears the mark.
     */
    public static void resetEditTableBtnClass(String tableId, int rowIndex, int colIndex) {
        FacesAssistant.getCurrentInstance().execute("EditTable.resetBtnClass('" + WebUtil.getFacesId(tableId) + "', "
                + rowIndex + ", " + colIndex + ");");
    }

    /**
     * Style of an edited or a new row.
     */
    public static String getTableStyle(String rowType) {
        // Only "new" and "edit" get a colour. Any other value, including null, gets an empty
        // style, because equals is called on the constant.
        return "new".equals(rowType) ? "background-color: #dff0d8;" : "edit".equals(rowType) ? "background-color: #fcf8e3;" : "";
    }

    public static String getTableStyleClass(String rowType) {
        return "new".equals(rowType) ? "caw-row-new" : "edit".equals(rowType) ? "caw-row-edit" : "";
    }

    public static boolean hasTableData(SqlTable footer, String tableId) {
        // The answer depends only on whether footer is non-null and has at least one row.
        return footer != null && footer.size() > 0;
    }

    /**
     * Whether another row of the table holds the value in the field.
     */
    public static boolean validateDuplicate(SqlTable table, String fieldName, int rowIndex, Object value) {
        // Values are compared as text, so the number 5 and the string "5" count as the same value.
        String text = ConvertLib.toString(value);
        // Rows are 1-based and the row being edited is skipped. For example, with rows "A", "B",
        // "A", rowIndex 1 and value "A", row 3 matches and the result is true.
        for (int rec = 1; rec <= table.size(); rec++) {
            if (rec != rowIndex && table.getValueStr(rec, fieldName).equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the user-defined update rules that follow a change of the column, for the rows marked
     * for partial update.
     */
    public static void runUdfUpdate(EditTable eTable, String columnName, ModuleController controller) {
        List<Integer> rowList = new ArrayList<>();
        // Row ids come from the partial update list, so rows must already be marked with
        // fireTableRowUpdate. If no rows are marked, the rule runs with an empty row list.
        for (String rowId : eTable.getPartialUpdateList()) {
            rowList.add(eTable.getModel().getRowIndex(rowId));
        }
        ValueChangeDto dto = new ValueChangeDto();
        dto.setTableName(eTable.getTableName());
        dto.setColumnName(columnName);
        dto.setRowList(rowList);
        // The change is flagged as made in the web view and handed to UdfLogicUtil as a one-item
        // list.
        dto.setChangeInWeb(true);
        List<ValueChangeDto> dtoList = new ArrayList<>();
        dtoList.add(dto);
        UdfLogicUtil.runUdfUpdate(dtoList, controller);
    }

    // ---------------------------------------------------------------- lookups

    /**
     * The lookup type of a lookup field.
     */
    public static String getLookupType(UIComponent component) {
        // A missing component, or one without the attribute, gives an empty type.
        return component == null ? "" : ConvertLib.toString(component.getAttributes().get("lookupType"));
    }

    public static String getLookupType(String componentId) {
        return getLookupType(WebUtil.findComponent(componentId));
    }

    /**
     * The lookup type of an edit table's column.
     */
    public static String getLookupType(EditTable eTable, String columnName) {
        // A null table or an unknown column also gives an empty type, so callers can test isEmpty
        // instead of null.
        Option column = eTable == null ? null : eTable.getColumn(columnName);
        return column == null ? "" : ConvertLib.toString(column.getAttributeValue("lookupType", ""));
    }

    /**
     * Opens the table lookup of a lookup type; its answer reaches the bean's dialogCallback as the dialog "lookup".
     */
    public static void browseData(String lookupType) {
        browseData(lookupType, false, "lookup");
    }

    public static void browseData(String lookupType, boolean multiSelect, String dialogName) {
        // The shared table lookup page, unlike the core dialogs under DIALOG_PATH. selectAll is
        // always false here, and the business entity is taken from the current view controller.
        CawDialog dialog = new CawDialog("/view/dialog/tablelookup.faces", dialogName);
        dialog.addParam("lookupType", lookupType);
        dialog.addParam("multiSelect", multiSelect);
        dialog.addParam("selectAll", false);
        dialog.addParam("selectStatus", "selectStatus");
        dialog.addParam("from", "lookupAddon");
        dialog.addParam("beId", ScreenView.beId(WebUtil.getViewController()));
        WebUtil.showDialog(dialog);
    }

    /**
     * The lookup of a column of the edit table with that id.
     */
    public static void browseData(String tableId, String columnName, int rowIndex) {
        // The id is resolved to the EditTable component. The cast fails if the id names a
        // component of another kind.
        browseData((EditTable) WebUtil.findComponent(tableId), columnName, rowIndex);
    }

    public static void browseData(String tableId, String columnName, boolean multiSelect, int rowIndex) {
        RootWebUtil.browseData((EditTable) WebUtil.findComponent(tableId), columnName, multiSelect, rowIndex);
    }

    public static void browseData(EditTable eTable, String columnName, int rowIndex) {
        RootWebUtil.browseData(eTable, columnName, rowIndex);
    }

    public static void browseData(EditTable eTable, String columnName, String from, boolean multiSelect, int rowIndex) {
        RootWebUtil.browseData(eTable, columnName, from, multiSelect, rowIndex);
    }

    public static void browseData(EditTable eTable, String columnName, String from, boolean multiSelect, int rowIndex,
                                  boolean selectAll, String selectStatus, String dialogName) {
        RootWebUtil.browseData(eTable, columnName, from, multiSelect, rowIndex, selectAll, selectStatus, dialogName);
    }

    /**
     * Puts the description picked in a brief journal memo lookup into the row's field.
     */
    public static void loadBjmFromDialog(CawDialog dialog, SqlTable footer, String tableId, int rowIndex, String fieldName) {
        // Only the first picked row is used. Its desc is written only when rowIndex lies within 1
        // and the footer size; otherwise nothing changes.
        SqlTable data = getDialogData(dialog);
        if (data != null && data.size() > 0 && rowIndex > 0 && rowIndex <= footer.size()) {
            footer.setValue(rowIndex, fieldName, data.getValueStr(1, "desc"));
            EditTable eTable = (EditTable) WebUtil.findComponent(tableId);
            if (eTable != null) {
                // The row is marked before the partial update, so that only this row is
                // re-rendered.
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                partialUpdateEditTable(eTable);
            }
        }
    }

    public static List<Integer> loadAcctIdFromDialog(CawDialog dialog, SqlTable footer, String tableId, int rowIndex, String accFieldName) {
        return loadAcctIdFromDialog(dialog, footer, tableId, rowIndex, accFieldName, "");
    }

    /**
     * Puts the accounts picked in a lookup into the rows from rowIndex on, a row for each; rows
     * are added where the table ends. Returns the rows that were filled.
     */
    public static List<Integer> loadAcctIdFromDialog(CawDialog dialog, SqlTable footer, String tableId, int rowIndex,
                                                     String accFieldName, String accDescFieldName) {
        List<Integer> updated = new ArrayList<>();
        SqlTable data = getDialogData(dialog);
        // A dialog without a table result, or a row number below 1, fills nothing and returns an
        // empty list.
        if (data == null || rowIndex <= 0) {
            return updated;
        }
        // The lookup type of the account column decides whether each picked record is cached. An
        // empty type skips the cache.
        String lookupType = getLookupType((EditTable) WebUtil.findComponent(tableId), accFieldName);
        for (int i = 1; i <= data.size(); i++) {
            // Picked row i goes to footer row rowIndex + i - 1. For example, rowIndex 3 with two
            // picks fills rows 3 and 4; with a 3-row footer, the loop below first adds row 4.
            int row = rowIndex + i - 1;
            while (footer.size() < row) {
                footer.addRow();
            }
            footer.setValue(row, accFieldName, data.getLong(i, "id"));
            // The description is written only when a field name is given and the footer has that
            // field.
            if (accDescFieldName != null && !accDescFieldName.isEmpty() && footer.isFieldExist(accDescFieldName)) {
                footer.setValue(row, accDescFieldName, data.getValueStr(i, "desc"));
            }
            if (!lookupType.isEmpty()) {
                // Caching the picked record as a lookup entry lets later display of the id find
                // its code and description.
                StLookupLib.cacheDto(lookupType, MacUtil.genLookupDto(true, data, i, ""));
            }
            updated.add(row);
        }
        return updated;
    }

    private static SqlTable getDialogData(CawDialog dialog) {
        // A result counts only when it is a Map whose "data" entry is an SqlTable. Anything else,
        // including a cancelled dialog with no return, gives null.
        if (dialog == null || dialog.getReturn() == null || !(dialog.getReturn().getResult() instanceof Map)) {
            return null;
        }
        Object data = ((Map<?, ?>) dialog.getReturn().getResult()).get("data");
        return data instanceof SqlTable ? (SqlTable) data : null;
    }

    // ---------------------------------------------------------------- dialogs

    public static void showBrowseDialog(String module, BrowserData data) {
        showBrowseDialog(module, new HashMap<>(), data);
    }

    /**
     * Shows rows in the browse dialog; var are view variables the dialog takes over.
     */
    public static void showBrowseDialog(String module, Map<String, Object> var, BrowserData data) {
        CawDialog dialog = new CawDialog(DIALOG_PATH + "browseDialog.faces", "BrowseDialog");
        // Data and variables are passed as JSON text, and a null var map is sent as an empty
        // object.
        dialog.addParam("data", JSON.toJSONString(data));
        dialog.addParam("var", JSON.toJSONString(var == null ? new HashMap<>() : var));
        dialog.addParam("module", module == null ? "" : module);
        // The list parameter is always sent as an empty JSON object.
        dialog.addParam("list", JSON.toJSONString(new HashMap<>()));
        WebUtil.showDialog(dialog);
    }

    /** Picks several records of a lookup type by id; the answer reaches the bean's dialogCallback as "MLookupDialog". */
    public static void showMLookupDialog(String lookupType, List<Long> idList) {
        // Ids are chosen, and no preset rows, callback or conditions are passed.
        showMLookupDialog(lookupType, idList, true, null, "MLookupDialog");
    }

    public static void showMLookupDialog(String lookupType, List<String> codeList, boolean isId, SqlTable lookupData) {
        showMLookupDialog(lookupType, codeList, isId, lookupData, "MLookupDialog");
    }

    public static void showMLookupDialog(String lookupType, List<? extends Serializable> lookupList, boolean isId,
                                         SqlTable lookupData, String dialogName) {
        // This overload and the next one differ only in their list type. Both pass no conditions,
        // and this one also passes no callback.
        showMLookupDialog(lookupType, lookupList, isId, lookupData, dialogName, null, null);
    }

    public static void showMLookupDialog(String lookupType, List<Long> idList, boolean isId, SqlTable lookupData,
                                         String dialogName, DialogCallback callback) {
        showMLookupDialog(lookupType, idList, isId, lookupData, dialogName, callback, null);
    }

    /**
     * Picks several records of a lookup type (by id, or by code when isId is false); lookupData
     * replaces the search with given rows. The dialog returns lookupDto and lookupList.
     */
    public static void showMLookupDialog(String lookupType, List<? extends Serializable> lookupList, boolean isId,
                                         SqlTable lookupData, String dialogName, DialogCallback callback, List<FormatCond> conds) {
        CawDialog dialog = new CawDialog(DIALOG_PATH + "mLookupDialog.faces", dialogName);
        dialog.addParam("lookupType", lookupType);
        // A null list is sent as an empty JSON array. Null lookupData or conds are sent as empty
        // strings, which the dialog sees in place of JSON.
        dialog.addParam("lookupList", JSON.toJSONString(lookupList == null ? new ArrayList<>() : lookupList));
        dialog.addParam("isId", isId);
        dialog.addParam("lookupData", lookupData == null ? "" : JSON.toJSONString(lookupData));
        dialog.addParam("conds", conds == null ? "" : JSON.toJSONString(conds));
        // Without a callback, the answer is routed by dialogName alone.
        if (callback != null) {
            dialog.setCallback(callback);
        }
        WebUtil.showDialog(dialog);
    }

    public static void showTreeDialog(String title, SqlTable treeTable, DialogCallback callback) {
        RootWebUtil.showTreeDialog(title, treeTable, callback);
    }

    public static void showFilterDialog(String module, String tableName, FilterGroupDto filterData,
                                        FilterFieldData fieldInfo, DialogCallback callback) {
        CawDialog dialog = new CawDialog(DIALOG_PATH + "filterDialog.faces", "filterDialog");
        dialog.addParam("module", module);
        dialog.addParam("tableName", tableName);
        // The filter group and field info are passed as objects, not as JSON text as in the browse
        // and lookup dialogs.
        dialog.addParam("filterData", filterData);
        dialog.addParam("fieldInfo", fieldInfo);
        if (callback != null) {
            dialog.setCallback(callback);
        }
        WebUtil.showDialog(dialog);
    }

    /**
     * Saves a text as a new remark of the type (params: beId, type, table, tableName,
     * columnName, sysAssignOnly).
     */
    public static void showGenRemarkDialog(Map<String, Object> params) {
        CawDialog dialog = new CawDialog(DIALOG_PATH + "genRemark.faces", "genRemark");
        // Every entry becomes a dialog parameter under its own key. A null map fails here with a
        // NullPointerException.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            dialog.addParam(entry.getKey(), entry.getValue());
        }
        WebUtil.showDialog(dialog);
    }

    /**
     * Asks for the document type of the document to generate; the answer reaches the callback,
     * or the bean's dialogCallback as "genDocType".
     */
    public static void showGenDocTypeDialog(DialogCallback callback) {
        CawDialog dialog = new CawDialog(DIALOG_PATH + "genDocType.faces", "genDocType");
        ViewController controller = WebUtil.getViewController();
        // The form flag is true only when the current controller is a ModuleController whose
        // module is known and is an FM editor. In any other view it is false.
        Module module = controller instanceof ModuleController ? CawGlobal.getModule(((ModuleController) controller).getModule()) : null;
        dialog.addParam("isFM", module != null && module.isFmEditor());
        if (callback != null) {
            dialog.setCallback(callback);
        }
        WebUtil.showDialog(dialog);
    }

    /**
     * Shows the photos of the product of a line; the photos live in the photo table under the
     * line's footerKey.
     */
    public static void editProPhoto(int rowIndex, SqlEntity entity, SqlTable footer, String photoTableName) {
        long proId = footer.getLong(rowIndex, "proId");
        // A line without a product opens nothing.
        if (proId == 0) {
            return;
        }
        String footerKey = footer.getValueStr(rowIndex, "footerKey");
        SqlTable photoTable = entity.getData(photoTableName);
        // Only this line's photos are copied, by footerKey, into a new table that genEmptyTable
        // builds from the photo table. The dialog therefore gets those rows, not the entity's
        // whole photo table.
        SqlTable photo = photoTable.genEmptyTable();
        for (int rec = 1; rec <= photoTable.size(); rec++) {
            if (photoTable.getValueStr(rec, "footerKey").equals(footerKey)) {
                SqlTableLib.copyRow(rec, photoTable, photo);
            }
        }
        CawDialog dialog = new CawDialog(DIALOG_PATH + "proPhoto.faces", "proPhoto");
        dialog.addParam("tableName", photoTableName);
        dialog.addParam("photo", photo);
        // The product's lookup entry gives the dialog the product's code and description for
        // display.
        StLookupDto proInfo = StLookupLib.getDto("pro", proId);
        dialog.addParam("proInfo", proInfo);
        // rowIndex and footerKey are passed so that the dialog's result can be matched back to
        // this line.
        dialog.addParam("rowIndex", rowIndex);
        dialog.addParam("footerKey", footerKey);
        WebUtil.showDialog(dialog);
    }

    // ---------------------------------------------------------------- messages and confirmations

    /**
     * Posts the messages on the field that failed its check.
     */
    public static void addValidateMessage(UIComponent component, String... messCodes) {
        StringBuilder text = new StringBuilder();
        for (String messCode : messCodes) {
            // Each code is turned into its message, and messages are joined with line breaks. For
            // example, codes a and b give "text of a<br>text of b". No codes post an empty error.
            text.append(text.length() == 0 ? "" : "<br>").append(CawGlobal.getMess(messCode));
        }
        MessageUtil.postMessage(component, WebMessage.MessageType.ERROR, text.toString());
    }

    public static void addDuplicatedMessage(UIComponent component, String fieldMess) {
        // The text is the field's message, then ": ", then the duplicate-data message.
        MessageUtil.postMessage(component, WebMessage.MessageType.ERROR,
                CawGlobal.getMess(fieldMess) + ": " + CawGlobal.getMess("dataIsDup"));
    }

    /**
     * Whether another record of the module already has the code; if so, says so on the field.
     */
    public static boolean isSameCode(ValidateEvent ve, String code, ModuleController controller) {
        List<FormatCond> conds = new ArrayList<>();
        conds.add(ErpQueryUtil.simpleCond("code", "=", code));
        // The current record is excluded by id, so saving an unchanged code is not a duplicate.
        // For a new record, the controller's id is compared as text.
        conds.add(ErpQueryUtil.simpleCond("id", "!=", controller.getId() + ""));
        // The search runs in the controller's business entity and module only.
        SqlTable same = ErpQueryUtil.searchWsData(controller.getBeId(), controller.getModule(), null, conds);
        if (same != null && same.size() > 0) {
            addDuplicatedMessage(ve.getComponent(), "code");
            return true;
        }
        return false;
    }

    private static void askClear(String dialogName, String messCode) {
        // The message is followed by the ask-to-continue line. dialogName is the name the yes or
        // no answer returns under.
        WebUtil.askif(dialogName, CawGlobal.getMess(messCode) + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
    }

    /**
     * Asks whether the lines may be cleared; the answer reaches dialogCallback as changeType.
     */
    public static void askClearTableData(String changeType) {
        askClear(changeType, "ce01_core.clearTableData");
    }

    public static void askClearTableExceptPro(String changeType) {
        askClear(changeType, "ce01_core.clearTableDataExceptPro");
    }

    public static void askClearUnmatchCusData(String changeType) {
        askClear(changeType, "ce01_core.clearUnmatchTableData");
    }

    public static void askClearUnmatchVenData(String changeType) {
        askClear(changeType, "ce01_core.clearUnmatchTableData");
    }

    /**
     * Shows or clears the information text beside a field.
     */
    public static void updateMessInfo(String componentId, String messCode) {
        // The text is stored in the view variable componentId + "MessInfo". A null or empty code
        // clears it, and the component is then re-rendered to show the change.
        WebUtil.getViewController().setVariable(componentId + "MessInfo",
                messCode == null || messCode.isEmpty() ? "" : CawGlobal.getMess(messCode));
        WebUtil.update(componentId);
    }

    // ---------------------------------------------------------------- view state

    /**
     * Shows or hides a tab.
     */
    public static void toggleTab(boolean show, String tabId) {
        toggleTab(show, false, tabId);
    }

    /**
     * Shows or hides a tab and, when select is set, opens it.
     */
    public static void toggleTab(boolean show, boolean select, String tabId) {
        // Tabs are found by the nav link that points to the tab's client id. If getFacesId gave
        // f:t1, the selector is a.nav-link[href='#f:t1'].
        String link = "$(\"a.nav-link[href='#" + WebUtil.getFacesId(tabId) + "']\")";
        // Toggling the link's parent shows or hides the whole tab header.
        StringBuilder script = new StringBuilder(link + ".parent().toggle(" + show + ");");
        // A hidden tab is never selected, even when select is true.
        if (show && select) {
            script.append(link).append(".tab('show');");
        }
        FacesAssistant.getCurrentInstance().execute(script.toString());
    }

    /**
     * Sets the currency symbol the amounts of the view show.
     */
    public static void setCurSym(long curId) {
        String sym = "";
        // Currency 0, an unknown currency or one without a sym field leaves an empty symbol, and
        // that empty value is still stored.
        if (curId != 0) {
            SqlTable cur = ErpQueryUtil.searchData("cur", curId);
            if (cur != null && cur.size() > 0 && cur.isFieldExist("sym")) {
                sym = cur.getValueStr(1, "sym");
            }
        }
        WebUtil.getViewController().setVariable("curSym", sym);
    }

    /**
     * Whether the view may change records of the module: the user may save in it and the
     * business entity is set where the module uses one.
     */
    public static boolean checkViewStatus(long beId, String moduleName) {
        Module module = CawGlobal.getModule(moduleName);
        // An unknown module never permits changes.
        if (module == null) {
            return false;
        }
        // A module without business entities always passes. One that uses them passes only with a
        // non-zero beId.
        return !module.isUseBe() || beId != 0;
    }

    /**
     * The void button: shown where the screen offers it; usable for a saved, approved record of
     * a user with the right.
     */
    public static void resetVoidButtonStatus(ModuleData viewData, SqlTable mainData) {
        ViewController controller = WebUtil.getViewController();
        // Visibility depends only on whether the screen offers the void function. The checks below
        // set only the disabled state and its hover text.
        boolean visible = viewData != null && viewData.withFunc("void");
        boolean disable = false;
        String title = "";
        // The checks run in order and the first that holds wins. An unsaved record is disabled
        // without a title; a missing right comes before a non-approved status.
        if (mainData == null || mainData.size() == 0 || mainData.getLong(1, "id") == 0) {
            disable = true;
        } else if (viewData != null && viewData.getRight() != null && !viewData.getRight().withRight("void")) {
            disable = true;
            title = CawGlobal.getMess("ce01_core.noVoidRight");
        } else if (mainData.isFieldExist("status") && !"Y".equals(mainData.getValueStr(1, "status"))) {
            disable = true;
            title = CawGlobal.getMess("ce01_core.voidNonApprove");
        }
        controller.setVariable("voidStatusVisible", visible);
        controller.setVariable("voidStatusDisable", disable);
        controller.setVariable("voidStatusTitle", title);
    }

    /**
     * The "save as remark" button of a text field.
     */
    public static boolean isRemarkRendered(long beId, String menuCode, String tableName, String columnName) {
        DdTable table = CawGlobal.getDDTable(tableName);
        DdColumn column = table == null ? null : table.getColumn().get(columnName);
        // The result is true only when the table and column are in the data dictionary and the
        // column's default pattern resolves to a TextPattern.
        return column != null && CawGlobal.getPattern(column.getDefPattern()) instanceof TextPattern;
    }

    // ---------------------------------------------------------------- copying settings

    /**
     * Copies the module's setting records of one business entity to another, through the
     * generate service, and tells per record whether it worked: id, code, desc (the error),
     * info and isSuccess.
     */
    public static SqlTable copySetting(String moduleName, long srcBeId, long tarBeId, BeCopySetUpData copySetUpData) {
        // info holds the message code of the outcome, and desc holds the translated text for
        // failures.
        SqlTable result = new SqlTable();
        result.addField(new SqlTableField("id", Long.class));
        result.addField(new SqlTableField("code", String.class));
        result.addField(new SqlTableField("desc", String.class));
        result.addField(new SqlTableField("info", String.class));
        result.addField(new SqlTableField("isSuccess", Boolean.class));

        Module module = CawGlobal.getModule(moduleName);
        SqlTable records = ErpQueryUtil.searchData(srcBeId, moduleName, false);
        // A missing module or no source records gives a single failed row with copySettingNoData,
        // and nothing is generated or handled.
        if (module == null || records == null || records.size() == 0) {
            int rec = result.addRow();
            result.setValue(rec, "isSuccess", false);
            result.setValue(rec, "info", "ce01_core.copySettingNoData");
            result.setValue(rec, "desc", CawGlobal.getMess("ce01_core.copySettingNoData"));
            return result;
        }

        Map<String, String> subTables = new HashMap<>();
        for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {
            String tableName = entry.getKey();
            // By operator precedence, the exclude list is consulted only when it is not null. The
            // main table is always left out, because it is copied as the record itself.
            if (tableName.equals(module.getMainTable()) || copySetUpData.getExcludeTableList() != null
                    && copySetUpData.getExcludeTableList().contains(tableName)) {
                continue;
            }
            // Each sub-table is mapped to the same name, so it is copied into the table of the
            // same name in the target.
            subTables.put(tableName, tableName);
        }
        Map<String, Object> param = new HashMap<>();
        // The target business entity and the copySetting flag reach the generate service as one
        // JSON parameter.
        param.put("beId", tarBeId);
        param.put("copySetting", true);
        String jsonParam = JSON.toJSONString(param);

        List<Long> successIds = new ArrayList<>();
        for (int i = 1; i <= records.size(); i++) {
            // Each source record is generated as a new record of the same module. A new id above 0
            // means success; anything else is reported as a failed row with the record's code.
            long newId = MacBeanUtil.xEditorGenYEditor(false, moduleName, records.getLong(i, "id"), moduleName, subTables, jsonParam);
            int rec = result.addRow();
            result.setValue(rec, "id", newId);
            result.setValue(rec, "code", records.getValueStr(i, "code"));
            result.setValue(rec, "isSuccess", newId > 0);
            result.setValue(rec, "info", newId > 0 ? "ce01_core.copySettingSuccess" : "ce01_core.copySettingFailed");
            result.setValue(rec, "desc", newId > 0 ? "" : CawGlobal.getMess("ce01_core.copySettingFailed"));
            if (newId > 0) {
                successIds.add(newId);
            }
            // Without multiRecord, only the first source record is copied. For example, 3 records
            // give one result row.
            if (!copySetUpData.isMultiRecord()) {
                break;
            }
        }

        if (copySetUpData.getHandler() != null) {
            try {
                // The handler class needs a public no-argument constructor and must be a
                // CopySettingHandler. It runs once after the loop with the new ids of the
                // successful copies only, which may be an empty list.
                CopySettingHandler handler = (CopySettingHandler) copySetUpData.getHandler().getDeclaredConstructor().newInstance();
                handler.afterCopyAction(moduleName, srcBeId, tarBeId, successIds, copySetUpData);
            } catch (ReflectiveOperationException e) {
                // A failure to create the handler stops the method with an unchecked exception
                // naming the module, so no result table is returned.
                throw new IllegalStateException("copy setting handler of " + moduleName, e);
            }
        }
        return result;
    }
}
