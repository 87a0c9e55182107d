/*
 * Backs a view-scoped dialog that previews the recipients of a mass mail and then sends it. On
 * start it asks the mass mail EJB for a preview table, adds a tick column and a readable receiver
 * type to each row, and counts distinct receivers. It then loads one-to-one module data and any
 * extra columns the user saved earlier. The user ticks rows, and both sendEmail and previewRecords
 * copy the ticked rows into a fresh table for the EJB: the first writes send results back into
 * previewTable by key, the second opens a PDF viewer. ddColList and the two ext maps are shared
 * state, so loadModuleData must fill the maps before appendExtFieldData reads them.
 */
package com.zaldator.erp.root.bean.view.dialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.DatePattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.NumberPattern;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.pattern.TextPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.core.share.util.ireport.JRFileType;
import com.zaldator.erp.root.bean.util.RootBeanUtil;
import com.zaldator.erp.root.bean.util.RootWebUtil;
import com.zaldator.erp.root.share.interfaces.local.CommonLocal;
import com.zaldator.erp.root.share.interfaces.local.MassMailLocal;
import com.zaldator.erp.root.share.lib.RootEJBLib;
import com.zaldator.erp.root.share.util.RootUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.Option;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Registered as the JSF bean "massMailPreview". As a DialogViewListener it receives the dialog's
 * value changes, actions and close requests.
 */
@ManagedBean(name = "massMailPreview")
@ViewScoped
public class MassMailPreviewBean extends ViewBean implements DialogViewListener{

    private static final long serialVersionUID = 1L;

    /**
     * Mass mail header passed in as the dialog parameter "massmail". Every read and write in this
     * class uses row 1 only.
     */
    private SqlTable rootmassmail;
    /**
     * Passed in as "massmaildynct" and handed unchanged to sendMail.
     */
    private SqlTable rootmassmaildynct;
    /**
     * One row per email, with 1-based row numbers as SqlTable uses. The EditTable "previewTable"
     * is bound to it through getPreviewTable.
     */
    private SqlTable previewTable;

    /**
     * Maps a "from" id to its sender string. initialized replaces this empty map with the
     * "userSenderMap" dialog parameter.
     */
    Map<Long, String> userSenderMap = new HashMap<Long, String>();

    long beId;

    /**
     * Extra module columns picked by the user. Each entry carries its source table in the param
     * "myTableName".
     */
    List<DdColumn> ddColList = new ArrayList<>();

    /**
     * Rows loaded per one-to-one table name by loadModuleData.
     */
    public Map<String, SqlTable> extTableDataMap = new HashMap<String, SqlTable>();
    /**
     * For each table name, maps a previewTable row number to the matching row number in that
     * table's data in extTableDataMap.
     */
    public Map<String, Map<Integer, Integer>> extTableIndexMap = new HashMap<String, Map<Integer, Integer>>();

    /**
     * Used to save and load the user's extra column list. Every use checks it for null first.
     */
    @EJB(name = "ce01_root/CommonEJB")
    CommonLocal commonEJB;

    @Override
    public void initialized() {
        super.initialized();
        // Both tables come from the dialog parameters, so the opener must supply them before this
        // bean initializes.
        rootmassmail = (SqlTable) getController().getParam("massmail");
        rootmassmaildynct = (SqlTable) getController().getParam("massmaildynct");

        try {
            // The EJB builds the preview from the header. Any exception is printed, and
            // previewTable then stays null.
            MassMailLocal mailEJB = JNDILocator.getInstance().lookupEJB("ce01_root/MassMailEJB", MassMailLocal.class);
            CheckMsg msg = mailEJB.preview(rootmassmail);
            if (msg != null && !StringLib.isEmpty(msg.getJsonStr())) {
                previewTable = JSON.parseObject(msg.getJsonStr(), SqlTable.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Set<String> receiverSet = new HashSet<>();
        // Falls back to an empty table so the field additions and the counting loop below still
        // run.
        if (previewTable == null)
            previewTable = new SqlTable();

        // selTran holds each row's tick and is the only editable cell (see isCellEditable).
        // receiverTypeMess holds the display text for receiverType.
        previewTable.addField(new SqlTableField("selTran", Boolean.class));
        previewTable.addField(new SqlTableField("receiverTypeMess", String.class));
        for (int i = 1; i <= previewTable.size(); i++) {
            String receiverType = previewTable.getValueStr(i, "receiverType");
            // A receiver type that names a module shows the module's message. Any other type is
            // looked up as a plain message key.
            Module module = CawGlobal.getModule(receiverType);
            if (module != null) {
                previewTable.setValue(i, "receiverTypeMess", module.getMess());
            } else {
                previewTable.setValue(i, "receiverTypeMess", CawGlobal.getMess(receiverType));
            }

            Long receiverId = previewTable.getLong(i, "receiverId");
            String receiverEmail = previewTable.getValueStr(i, "receiverEmail");
            // Type, id and email are joined with a separator so each distinct triple is counted
            // once. Example: two rows for the same contact and address give numReceivers 1 but
            // numEmails 2. Rows with an empty email are not counted.
            String receiverKey = receiverType + "^-^" + receiverId + "^-^" + receiverEmail;
            if (!StringLib.isEmpty(receiverEmail) && !receiverSet.contains(receiverKey))
                receiverSet.add(receiverKey);
        }

        // The business entity id keys the saved column list and goes to the PDF viewer.
        beId = ConvertLib.toLong(((DialogController) controller).getParam("beId"));

        getController().setVariable("numReceivers", receiverSet.size());
        getController().setVariable("numEmails", previewTable.size());
        getController().setVariable("from", rootmassmail.getLong(1, "from"));
        getController().setVariable("sendFromOptions", (ArrayList) getController().getParam("sendFromOptions"));
        // When true, isCellVisible hides the three send result columns.
        getController().setVariable("renderTerminate", CawGlobal.getGlobalOption().isEnableMaximum());

        userSenderMap = (HashMap<Long, String>) getController().getParam("userSenderMap");

        // Attaches the cell rules in ActionListener to the preview table model.
        this.getTableModel("previewTable").addListener(new ActionListener());

        // loadModuleData must run first, because loadMoreModuleField ends by calling
        // appendExtFieldData, which reads the maps it fills.
        loadModuleData();

        loadMoreModuleField();

    }

    public DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    public void valueChange(ValueChangeEvent vce) {
        String compId = vce.getComponent().getId();
        // The sendFrom component's new value is used as a sender id. An id missing from
        // userSenderMap leaves sendFrom on the header unchanged.
        if (compId.equals("sendFrom")) {
            long id = ConvertLib.toLong(vce.getNewValue());
            if (userSenderMap.get(id) != null) {
                rootmassmail.setValue(1, "sendFrom", userSenderMap.get(id));
            }
        }
    }

    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        // confirm and cancel close the dialog and return at once. The other commands leave the
        // dialog open.
        if ("confirm".equals(command)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, "");
            return;
        } else if ("cancel".equals(command)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
            return;
        } else if ("send".equals(command)) {
            sendEmail();
        } else if ("terminate".equals(command)) {
            // Terminates the mass mail by the header's id, then posts a success message.
            RootUtil.terminateMassMail(rootmassmail.getLong(1, "id"));
            MessageUtil.postMessage(CawGlobal.getMess("core.success"));
        } else if (command.equals("addModuleField")) {
            addModuleField();
        } else if (command.equals("preview")) {
            previewRecords();
        }
    }

    /**
     * Always returns true, so closing is never blocked.
     */
    public boolean beforeClose(DialogObject returnObject) {
        return true;
    }

    /**
     * Sends only the ticked rows, then copies each row's send outcome back into previewTable so
     * the grid shows it.
     */
    public void sendEmail() {
        SqlTable emailTable = previewTable.genEmptyTable();
        // For each previewTable row whose selTran is true, TableAppendAuto appends it to
        // emailTable. manualAppend then clears sendResult, sendUserId and sendTime at srcRow of
        // the append's source data.
        ITableAppend footerAppend = new TableAppendAuto(emailTable, previewTable) {
            public boolean condition() {
                return previewTable.getBoolean(incRow, "selTran");
            }

            public void manualAppend() {
                getSrcData().setValue(srcRow, "sendResult", "");
                getSrcData().setValue(srcRow, "sendUserId", 0L);
                getSrcData().setValue(srcRow, "sendTime", DateLib.getEmptyTime());
            }
        };
        footerAppend.action();

        // With no row ticked, the user is told to select records and the EJB is not called.
        if (emailTable.size() == 0) {
            MessageUtil.postMessage(CawGlobal.getMess("ce01_root.selectRecordInfo"));
            return;
        }

        // The sendFrom variable is applied first. It is overridden when the chosen from id is in
        // userSenderMap. Example: from 12 mapped to a sender string stores that string, whatever
        // the variable held.
        rootmassmail.setValue(1, "sendFrom", ConvertLib.toString(getController().getVariable("sendFrom")));

        long fromId = ConvertLib.toLong(getController().getVariable("from"));
        rootmassmail.setValue(1, "from", fromId);
        if (userSenderMap.containsKey(fromId)) {
            rootmassmail.setValue(1, "sendFrom", ConvertLib.toString(userSenderMap.get(fromId)));
        }

        try {
            MassMailLocal mailEJB = JNDILocator.getInstance().lookupEJB("ce01_root/MassMailEJB", MassMailLocal.class);
            CheckMsg msg = mailEJB.sendMail(rootmassmail, emailTable, rootmassmaildynct);

            // Results are merged only when the EJB returns JSON. An info description is also
            // shown, and it stays open until the user closes it.
            if (msg != null && !StringLib.isEmpty(msg.getJsonStr())) {
                if (StringLib.isNotEmpty(msg.getInfo_desc())) {
                    WebMessage amsg = MessageUtil.createMessage(msg);
                    amsg.setAutoClose(false);
                    MessageUtil.postMessage(amsg);
                }

                // A result row and a preview row match when all four of these fields are equal.
                // The same key is built from both tables.
                String[] keyFields = new String[] { "tranId", "receiverId", "receiverType", "receiverEmail" };
                List<String> copyFields = ListLib.newList();
                copyFields.add("sendResult");
                copyFields.add("sendUserId");
                copyFields.add("sendTime");

                SqlTable result = JSON.parseObject(msg.getJsonStr(), SqlTable.class);

                // Build index
                Map<String, List<Integer>> seekInds = SqlTableLib.genSeekIndex(previewTable, keyFields);

                // run copy
                for (int i = 1; i <= result.size(); i++) {
                    String key = SqlTableLib.createSeekKey(result, i, keyFields);
                    List<Integer> seeks = seekInds.get(key);
                    if (seeks != null && !seeks.isEmpty()) {
                        // Only the three send fields are copied, and only into the first matching
                        // preview row. Result rows with no match are skipped.
                        SqlTableLib.copyRow(i, result, copyFields, seeks.get(0), previewTable, copyFields);
                    }
                }

                // Re-renders the grid so the copied send results appear.
                WebUtil.update(new String[] { "previewTable" });

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including the lookup, is printed and shown to the user as an error
            // notice.
            MessageUtil.postNotice(WebMessage.MessageType.ERROR, e.toString());
        }
    }

    public SqlTable getPreviewTable() {
        return previewTable;
    }

    public void setPreviewTable(SqlTable previewTable) {
        this.previewTable = previewTable;
    }

    /**
     * Supplies per-cell rules for the preview grid. Every rule applies only to the table named
     * "previewTable".
     */
    class ActionListener implements TableActionListener, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public String getLookupType(String tableName, int rowIndex, String columnName) {
            if (tableName.equals("previewTable")) {
                if (columnName.equals("tranId")) {
                    // tranId cells look up records of the dialog's module.
                    return ConvertLib.toString(getController().getParam("moduleName"));
                } else if (columnName.equals("receiverId")) {
                    // receiverId cells use each row's own receiverType, so rows can look up
                    // different modules.
                    return previewTable.getValueStr(rowIndex, "receiverType");
                }
            }
            return "";
        }

        @Override
        public boolean isCellVisible(String tableName, String columnName) {
            if (tableName.equals("previewTable") && (columnName.equals("sendResult") || columnName.equals("sendUserId") || columnName.equals("sendTime"))) {
                // The send columns are shown only when renderTerminate is false.
                return !ConvertLib.toBoolean(getController().getVariable("renderTerminate"));
            }
            return true;
        }

        @Override
        public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
            // In previewTable only the tick column is editable. Cells of any other table stay
            // editable.
            if (tableName.equals("previewTable") && !columnName.equals("selTran")) {
                return false;
            }
            return true;
        }

        @Override
        public String getCellStyle(String tableName, int rowIndex, String columnName) {
            if (tableName.equals("previewTable") && columnName.equals("receiverEmail")) {
                // A row with no receiver email gets a distinct background on its email cell.
                if (StringLib.isEmpty(previewTable.getValueStr(rowIndex, "receiverEmail"))) {
                    return " background : #b9e672 !important; ";
                }
            }
            return "";
        }
    }

    /**
     * Offers the tables of the current module as a column tree. On OK it rebuilds the extra
     * columns from the choice, fills them with data, and saves the choice for next time.
     */
    public void addModuleField() {
        List<String> tableList = getAddModuleFieldTables();
        List<String> skipColList = ListLib.newList();
        Map<String, List<String>> skipTableMap = new HashMap<String, List<String>>();

        for (String tableName : tableList) {
            // Built-in, system and skip-lookup columns of each table are excluded from the offer.
            // skipColList stays empty.
            genSkipTableColMap(tableName, skipTableMap);
        }

        // The columns already chosen are passed in, from getSelectedColList.
        SqlTable searchTable = RootUtil.getColumnList(true, tableList, skipColList, skipTableMap, this.getSelectedColList());

        // The tree dialog opens only when at least one column can be offered.
        if (searchTable != null && searchTable.size() > 0) {
            SqlTable treeTable = RootBeanUtil.genTreeTableByColumnList(searchTable);

            RootWebUtil.showTreeDialog("ce01_root.columnList", treeTable, new DialogCallback() {
                private static final long serialVersionUID = 318984761600660737L;

                @Override
                public void processAction(CawDialog dialog) {
                    if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK)) {

                        // Every column added before is flagged sysColumn true before ddColList is
                        // cleared. addTableColumn resets the flag to false only for columns chosen
                        // again, so a deselected column keeps it.
                        if (ddColList.size() > 0) {
                            EditTable eTable = (EditTable) WebUtil.findComponent("previewTable");
                            for (DdColumn selField : ddColList) {
                                if (eTable.getColumnKey().contains(RootUtil.getSelColName(selField))) {
                                    Option column = eTable.getColumn(RootUtil.getSelColName(selField));
                                    if (column != null) {
                                        column.addAttribute("sysColumn", true);
                                    }
                                }
                            }
                            ddColList.clear();
                        }
                        // The dialog returns JSON that maps each table name to the column names
                        // picked in it.
                        Map<String, List<String>> fieldMap = JSON.parseObject(ConvertLib.toString(dialog.getReturn().getResult()), Map.class);

                        JSONArray udfArray = new JSONArray();
                        if (fieldMap != null && fieldMap.size() > 0) {
                            for (String tableName : fieldMap.keySet()) {
                                List<String> fieldList = fieldMap.get(tableName);
                                DdTable dTable = CawGlobal.getDDTable(tableName);

                                for (String columnName : fieldList) {
                                    JSONObject udfObj = new JSONObject();
                                    udfObj.put("tableName", tableName);
                                    udfObj.put("columnName", columnName);
                                    udfArray.add(udfObj);

                                    // Each picked column is recorded with its source table in
                                    // myTableName, which getSelectedColList and getSelColName rely
                                    // on.
                                    DdColumn ddColumn = ClassLib.copyObject(RootUtil.getDdColumn(dTable, columnName));
                                    if (ddColumn != null) {
                                        ddColumn.addParam("myTableName", tableName);
                                        ddColList.add(ddColumn);
                                    }
                                }
                            }
                        }
                        // Columns and fields must exist before appendExtFieldData writes values
                        // into them.
                        rebuildETable();

                        appendExtFieldData();

                        if (udfArray != null && commonEJB != null) {
                            // save userField custom field to user defined column
                            String moduleName = ConvertLib.toString(getController().getParam("moduleName"));
                            // Saved for this beId under "massMailPreview_" plus the module name,
                            // the same key loadMoreModuleField reads.
                            commonEJB.saveUDFColumn(beId, "massMailPreview_" + moduleName, udfArray);
                        }

                    }
                }
            });
        }
    }

    /**
     * append record data to the field
     */
    public void appendExtFieldData() {
        // For each preview row and each extra column, copies the value from the matched one-to-one
        // table row. The selected name is split into table and column.
        for (int i : previewTable) {
            for (DdColumn ddColumn : ddColList) {
                String key = RootUtil.getSelColName(ddColumn);
                if (previewTable.isFieldExist(key)) {
                    String[] tableFieldName = RootUtil.getSelTableCol(key);
                    if (tableFieldName.length >= 2) {
                        String tableName = tableFieldName[0];
                        // A table that loadModuleData did not load, or a row with no match in it,
                        // is left untouched.
                        if (extTableIndexMap.containsKey(tableName) && extTableDataMap.containsKey(tableName)) {
                            Map<Integer, Integer> indexMap = extTableIndexMap.get(tableName);
                            if (indexMap != null && indexMap.containsKey(i)) {
                                int rec = indexMap.get(i);
                                SqlTable data = extTableDataMap.get(tableName);
                                String col = tableFieldName[1];
                                previewTable.setValue(i, key, data.getValue(rec, col));

                                // When the source row's i18nField JSON has an entry for this
                                // column, that entry replaces the raw value just written. Example:
                                // {"name":"…"} overrides the value of column name.
                                String i18nFieldStr = data.getString(rec, "i18nField");
                                if (!StringLib.isEmpty(i18nFieldStr)) {
                                    try {
                                        JSONObject i18nJObj = JSONObject.parseObject(i18nFieldStr);
                                        if (i18nJObj != null && i18nJObj.containsKey(col)) {
                                            previewTable.setValue(i, key, i18nJObj.get(col));
                                        }
                                    } catch (Exception e) {
                                        // Malformed i18n JSON is logged and the raw value is kept.
                                        CawLog.logException(e);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    public List<String> getAddModuleFieldTables() {
        String moduleName = ConvertLib.toString(getController().getParam("moduleName"));

        return RootUtil.getAddModuleFieldTables(moduleName);
    }

    public void genSkipTableColMap(String tableName, Map<String, List<String>> skipTableColMap) {
        List<String> skipList = ListLib.newList();
        // A table missing from the data dictionary still gets an entry, with an empty skip list.
        DdTable ddTable = CawGlobal.getDDTable(tableName);
        if (ddTable != null) {
            for (Map.Entry<String, DdColumn> entry : ddTable.getColumn().entrySet()) {
                String columnName = entry.getKey();
                DdColumn ddColumn = entry.getValue();
                if (ddColumn.isBuildin() || ddColumn.isSys() || ddColumn.isSkipLookup()) {
                    skipList.add(columnName);
                }
            }
        }
        skipTableColMap.put(tableName, skipList);
    }

    /**
     * Names are built from myTableName and the column name, in the same form getSelColName gives.
     * addModuleField uses them to mark the columns already chosen.
     */
    public List<String> getSelectedColList() {
        List<String> selList = ListLib.newList();
        if (ddColList.size() > 0) {
            for (DdColumn ddc : ddColList) {
                selList.add(RootUtil.getSelColName(ddc.getParam("myTableName"), ddc.getName()));
            }
        }
        return selList;
    }

    /**
     * Rebuild data table
     */
    public void rebuildETable() {
        // Places the extra columns in a chain after sendTime, in ddColList order. Example: picks A
        // then B put A after sendTime and B after A.
        String compId = "previewTable";
        EditTable eTable = (EditTable) WebUtil.findComponent(compId);
        String lastField = "sendTime";
        for (int i = 0; i < ddColList.size(); i++) {
            addTableColumn(eTable, ddColList.get(i), lastField);
            lastField = RootUtil.getSelColName(ddColList.get(i));
        }
        WebUtil.update(new String[] { compId });
    }

    /**
     * Adds the data field if missing and configures the grid column, creating it if needed.
     * Calling it again for the same column is allowed.
     */
    public boolean addTableColumn(EditTable eTable, DdColumn ddColumn, String lastField) {

        String key = RootUtil.getSelColName(ddColumn);

        if (!previewTable.isFieldExist(key)) {
            previewTable.addField(new SqlTableField(key, ddColumn.getJavaType()));
        }

        boolean addColumn = false;
        Option column = eTable.getColumn(key);
        // An existing column is reused and updated in place, and is not appended again at the end.
        if (column == null) {
            column = new Option("tableColumn");
            addColumn = true;
        }

        // Columns flagged optionField keep their own attributes. Only sysColumn is reset below.
        if (!ConvertLib.toBoolean(column.getAttributeValue("optionField"))) {

            String editType = "";

            // The edit type follows the column's default pattern class. The html text pattern
            // becomes a memo.
            CawPattern pattern = CawGlobal.getPattern(ddColumn.getDefPattern());
            if (pattern != null) {
                if (pattern instanceof DatePattern) {
                    editType = "cawDate";
                } else if (pattern instanceof LookupPattern) {
                    editType = "cawLookup";
                } else if (pattern instanceof OptionsPattern) {
                    editType = "cawCombo";
                } else if (pattern instanceof NumberPattern) {
                    editType = "cawNum";
                } else if (pattern instanceof TextPattern && ddColumn.getDefPattern().equals("html")) {
                    editType = "cawMemo";
                }
            }
            // The bit type overrides any pattern and always becomes a checkbox.
            if (ddColumn.getType().equals("bit")) {
                editType = "cawCheckbox";
            }
            if (StringLib.isEmpty(editType)) {
                editType = "cawText";
            }
            column.addAttribute("columnName", key);
            column.addAttribute("label", ddColumn.getMess());
            column.addAttribute("edittype", editType);
            column.addAttribute("pattern", ddColumn.getDefPattern());
            column.addAttribute("width", 100);
            column.addAttribute("afterColumn", lastField);

            // Memo columns are marked readonly. All other types are marked not editable.
            if (editType.equals("cawMemo"))
                column.addAttribute("readonly", true);
            else
                column.addAttribute("editable", false);
        }
        column.addAttribute("sysColumn", false);

        if (addColumn)
            eTable.addOption(column);
        // Always returns true.
        return true;
    }

    /**
     * Loads, for the module's transactions in previewTable, the rows of each one-to-one table. It
     * maps each preview row to its row in every table.
     */
    public void loadModuleData() {
        extTableDataMap.clear();
        extTableIndexMap.clear();
        String moduleName = ConvertLib.toString(getController().getParam("moduleName"));
        // Modules without search info are skipped, and both maps stay empty.
        if (CawGlobal.getSearchInfo(moduleName) == null) {
            return;
        }

        Module module = CawGlobal.getModule(moduleName);
        // The id list starts with -1, and each tranId is appended after a comma. Example: tranIds
        // 5 and 7 give "-1, 5, 7".
        StringBuffer ids = new StringBuffer("-1");
        for (int i : previewTable) {
            ids.append(", " + previewTable.getLong(i, "tranId") );
        }
        MassMailLocal mailEJB = RootEJBLib.getMassMailEJB();

        // The EJB result replaces the cleared map and may be null. In that case no index is built.
        extTableDataMap = mailEJB.loadModuleOneToOneTables(moduleName, ids.toString());

        if (extTableDataMap != null) {
            for(String tableName : extTableDataMap.keySet()) {
                SqlTable data = extTableDataMap.get(tableName);
                Map<Integer, Integer> recMap = new HashMap<>();

                // The module's main table is keyed by id. Every other table is keyed by hId.
                String keyField = "hId";
                if (module != null && tableName.equals(module.getMainTable())) {
                    keyField = "id";
                }

                Map<String, Integer> dataIndex = new HashMap<>();
                for (int i : data) {
                    // Keys are numeric strings. If two data rows share a key, the later row wins.
                    dataIndex.put(data.getLong(i, keyField) + "", i);
                }
                for (int i : previewTable) {
                    String tranId = previewTable.getLong(i, "tranId") + "";
                    if (dataIndex.containsKey(tranId)) {
                        // Example: preview row 3 with tranId 42 and data row 1 with id 42 store 3
                        // -> 1.
                        recMap.put(i, dataIndex.get(tranId));
                    }
                }
                extTableIndexMap.put(tableName, recMap);
            }
        }

    }

    /**
     * Restores the extra columns saved for this beId and module, then shows and fills them.
     * Nothing happens without commonEJB.
     */
    public void loadMoreModuleField() {
        if (commonEJB != null) {
            String moduleName = ConvertLib.toString(getController().getParam("moduleName"));
            JSONArray udfArray = commonEJB.getUDFColumn(beId, "massMailPreview_" + moduleName);
            if (udfArray != null && udfArray.size() > 0) {
                List<String> tableList = getAddModuleFieldTables();

                // ddColList is cleared only when a saved list exists.
                ddColList.clear();

                for (int index = 0; index < udfArray.size(); index++) {
                    JSONObject obj = udfArray.getJSONObject(index);
                    String tableName = obj.getString("tableName");
                    String columnName = obj.getString("columnName");
                    // Saved entries whose table is no longer offered for the module, or whose
                    // table or column is no longer in the data dictionary, are dropped.
                    if (tableList.contains(tableName)) {
                        DdTable dTable = CawGlobal.getDDTable(tableName);
                        if (dTable != null) {
                            DdColumn ddColumn = RootUtil.getDdColumn(dTable, columnName);
                            if (ddColumn != null) {
                                ddColumn.addParam("myTableName", tableName);
                                ddColList.add(ddColumn);
                            }
                        }
                    }
                }
            }
            // Runs even when nothing was saved, re-rendering the grid with the current ddColList.
            rebuildETable();
            appendExtFieldData();
        }
    }

    /**
     * Builds PDFs for the ticked rows and opens them in the client PDF viewer. The row selection
     * works as in sendEmail.
     */
    public void previewRecords() {
        SqlTable emailTable = previewTable.genEmptyTable();
        ITableAppend footerAppend = new TableAppendAuto(emailTable, previewTable) {
            public boolean condition() {
                return previewTable.getBoolean(incRow, "selTran");
            }

            public void manualAppend() {
                getSrcData().setValue(srcRow, "sendResult", "");
                getSrcData().setValue(srcRow, "sendUserId", 0L);
                getSrcData().setValue(srcRow, "sendTime", DateLib.getEmptyTime());
            }
        };
        footerAppend.action();

        if (emailTable.size() == 0) {
            MessageUtil.postMessage(CawGlobal.getMess("ce01_root.selectRecordInfo"));
            return;
        }

        MassMailLocal mailEJB = RootEJBLib.getMassMailEJB();
        // The EJB returns a JSON object holding jsObject, which has the file directory and file
        // list, and reportDto.
        CheckMsg msg = mailEJB.previewRecords(rootmassmail, emailTable);

        if (msg.isPass()) {
            JSONObject result = JSONObject.parseObject(msg.getJsonStr());
            if (result != null) {
                JSONObject jsObject = result.getJSONObject("jsObject");
                IreportParam reportDto = JSON.parseObject(result.getString("reportDto"), IreportParam.class);

                if (jsObject != null) {
                    Set<Long> idSet = new HashSet<>();
                    // emailTable has at least one row here, so idSet is never empty at the toArray
                    // call below.
                    for (int i : emailTable) {
                        idSet.add(emailTable.getLong(i, "tranId"));
                    }

                    String moduleName = ConvertLib.toString(getController().getParam("moduleName"));
                    JSONArray paths = jsObject.getJSONArray("fileNames");
                    // The viewer serves only a folder that the session holds: it is kept there under the
                    // returned file directory, as MacPrintUtil.printPdf keeps it, with the file of each record id.
                    Map<Long, String> fileNameMap = new LinkedHashMap<>();
                    FacesUtil.getSessionMap(FacesUtil.getContext()).put(jsObject.getString("fileDir"), fileNameMap);
                    for (int i = 0; i < paths.size(); i++) {
                        // Maps each record id to its file name plus the JRFileType.pdf suffix, in
                        // the order the EJB listed them.
                        fileNameMap.put(paths.getJSONObject(i).getLongValue("id"), paths.getJSONObject(i).getString("fileName") + "." + JRFileType.pdf);
                    }
                    // Parameters for the viewer: context, the raw file list as JSON, report
                    // language, and labels taken from messages.
                    JSONObject ob = new JSONObject();
                    ob.put("beId", beId);
                    ob.put("module", moduleName);
                    ob.put("providerCode", rootmassmail.getValueStr(1, "provider"));
                    ob.put("fileName", paths.toJSONString());
                    ob.put("lang", reportDto.getLangCode());
                    ob.put("fileDir", jsObject.getString("fileDir"));
                    ob.put("fileType", JRFileType.pdf);
                    ob.put("columnName", CawGlobal.getMess("fileList"));
                    ob.put("allFile", CawGlobal.getMess("allFile"));
                    ob.put("menuCode", moduleName);
                    // Takes one element of the id set. HashSet gives no defined order.
                    ob.put("id", idSet.toArray()[0]);
                    // Runs the viewer script on the client with these parameters as its JSON
                    // argument.
                    FacesAssistant.getCurrentInstance().execute("printSetting.openPDfViewer(" + ob.toJSONString() + ");");
                }
            }
        } else {
            // On failure, only a non-empty info description is shown, and it stays open until the
            // user closes it.
            if (StringLib.isNotEmpty(msg.getInfo_desc())) {
                WebMessage amsg = MessageUtil.createMessage(msg);
                amsg.setAutoClose(false);
                MessageUtil.postMessage(amsg);
            }
        }
    }
}
