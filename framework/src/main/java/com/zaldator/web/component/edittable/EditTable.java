package com.zaldator.web.component.edittable;

import com.zaldator.bean.view.ScreenView;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchOperator;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.config.Option;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.ZTreeSimpleNode;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.LookupAction;
import com.zaldator.web.util.MessageUtil;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.component.FacesComponent;
import javax.faces.component.UIPanel;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;
import javax.faces.event.FacesEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.ValueChangeEvent;

/**
 * The grid of a footer table. Its columns are options of type "tableColumn" (attribute
 * "columnName"), which may stand in options of type "columnGroup". Its rows come from its model:
 * the "model" attribute, else the view's edit table model of its table name.
 *
 * <p>The grid posts, under its client id followed by "_": "rowid" and "column" of the current
 * cell, "value" for a new cell value, "lookupResult" for the rows picked in a cell's lookup,
 * "action" for a row action (TableAction.ActionType) and "command" for a button in a cell. A new
 * value reaches the view as a value change, a command as an action, after the view's validation
 * took the value.
 */
@FacesComponent(value = EditTable.COMPONENT_TYPE, createTag = true, tagName = "editTable",
        namespace = "http://www.zaldator.com/caw")
public class EditTable extends UIPanel {

    public static final String COMPONENT_TYPE = "com.zaldator.web.EditTable";

    private enum PropertyKeys {
        options
    }

    private String cellRowid;
    private String cellColumnName;
    private String actionCommand;
    private SqlTable lookupResult;
    private int newIndex;
    private int orgIndex;
    private final Map<String, String> copyMap = new LinkedHashMap<>();
    private final List<String> partialUpdateList = new ArrayList<>();
    private final Deque<Option> openOptions = new ArrayDeque<>();

    public String getTableName() {
        Object tableName = getStateHelper().eval("tableName");
        return tableName == null ? getId() : tableName.toString();
    }

    public void setTableName(String tableName) {
        getStateHelper().put("tableName", tableName);
    }

    /**
     * The model of the grid: its "model" attribute, else the view's model of its table, which a
     * model given here becomes too. A "value" attribute (a table of the bean's own) is the table that
     * the model shows.
     */
    public EditTableModel getModel() {
        Object model = getStateHelper().eval("model");
        ViewController controller = WebUtil.getViewController();
        EditTableModel found;
        if (model instanceof EditTableModel) {
            if (controller != null && !controller.getTableModels().containsKey(getTableName())) {
                controller.getTableModels().put(getTableName(), (EditTableModel) model);
            }
            found = (EditTableModel) model;
        } else {
            found = controller == null ? null : controller.getTableModel(getTableName());
        }
        Object value = getStateHelper().eval("value");
        if (found != null && value instanceof SqlTable) {
            found.setTable((SqlTable) value);
        }
        return found;
    }

    /** The columns' primary key fields, separated by ";". */
    public String getPrimarykey() {
        Object key = getStateHelper().eval("primarykey");
        return key == null ? "" : key.toString();
    }

    /* ---------------------------------------- current cell ---------------------------------------- */

    public String getCellRowid() {
        return cellRowid;
    }

    public void setCellRowid(String cellRowid) {
        this.cellRowid = cellRowid;
    }

    public String getCellColumnName() {
        return cellColumnName;
    }

    public void setCellColumnName(String cellColumnName) {
        this.cellColumnName = cellColumnName;
    }

    /** The index of the current cell's row. */
    public int getCellRow() {
        EditTableModel model = getModel();
        return model == null ? 0 : model.getRowIndex(cellRowid);
    }

    public Serializable getCellCol() {
        return cellColumnName;
    }

    public String getActionCommand() {
        return actionCommand;
    }

    public void setActionCommand(String actionCommand) {
        this.actionCommand = actionCommand;
    }

    /** The rows picked in the current cell's lookup. */
    public SqlTable getLookupResult() {
        return lookupResult;
    }

    public void setLookupResult(SqlTable lookupResult) {
        this.lookupResult = lookupResult;
    }

    /** The index of the row that the last add or duplicate made. */
    public int getNewIndex() {
        return newIndex;
    }

    public void setNewIndex(int newIndex) {
        this.newIndex = newIndex;
    }

    /** The index of the row that the last duplicate copied. */
    public int getOrgIndex() {
        return orgIndex;
    }

    public void setOrgIndex(int orgIndex) {
        this.orgIndex = orgIndex;
    }

    /** Pasted rows: the row id of each copied row to the row id of its copy. */
    public Map<String, String> getCopyMap() {
        return copyMap;
    }

    /** The row ids of the rows that changed in this request. */
    public List<String> getPartialUpdateList() {
        return partialUpdateList;
    }

    public void setPartialUpdate(boolean partialUpdate) {
        getStateHelper().put("partialUpdate", partialUpdate);
    }

    /** Whether leaving the last row adds a row. */
    public void setTriggerAddRow(boolean triggerAddRow) {
        getStateHelper().put("triggerAddRow", triggerAddRow);
    }

    /** Renders the grid again with all its rows. */
    public void fireTableDataChanged() {
        if (FacesContext.getCurrentInstance() != null) {
            FacesAssistant.getCurrentInstance().update(getClientId());
        }
    }

    /** Renders the row of this id again. */
    public void fireTableRowUpdate(String rowId) {
        if (rowId != null && !partialUpdateList.contains(rowId)) {
            partialUpdateList.add(rowId);
        }
        fireTableDataChanged();
    }

    /* ------------------------------------------ columns ------------------------------------------ */

    @SuppressWarnings("unchecked")
    private List<Option> getOptions() {
        List<Option> options = (List<Option>) getStateHelper().get(PropertyKeys.options);
        if (options == null) {
            options = new ArrayList<>();
        }
        // put once the view marked its state too, so that the columns a bean adds after the page's own (w:column) are saved
        getStateHelper().put(PropertyKeys.options, options);
        return options;
    }

    /**
     * Adds a column or column group: into the group that startOption opened, else at the end.
     */
    public void addOption(Option option) {
        String name = String.valueOf(option.getAttribute("columnName") == null ? option.getAttribute("label")
                : option.getAttribute("columnName"));
        if (!openOptions.isEmpty()) {
            openOptions.peek().add(name, option);
        } else if (!getOptions().contains(option)) {
            getOptions().add(option);
        }
    }

    /**
     * Opens the last added option of this type (a column group), so the options added next go
     * into it, until endOption.
     */
    public void startOption(String type) {
        List<Option> level = openOptions.isEmpty() ? getOptions() : openOptions.peek().getChildren();
        for (int i = level.size() - 1; i >= 0; i--) {
            if (type.equals(level.get(i).getType())) {
                openOptions.push(level.get(i));
                return;
            }
        }
        Option group = new Option(type);
        addOption(group);
        openOptions.push(group);
    }

    public void endOption(String type) {
        if (!openOptions.isEmpty() && type.equals(openOptions.peek().getType())) {
            openOptions.pop();
        }
    }

    /** The n-th column group (1 for the first), or null. */
    public Option getColumnGroup(int index) {
        int count = 0;
        for (Option option : getOptions()) {
            if ("columnGroup".equals(option.getType()) && ++count == index) {
                return option;
            }
        }
        return null;
    }

    /** The columns by name, in their order, groups opened. */
    public Map<String, Option> getColumnOption() {
        Map<String, Option> columns = new LinkedHashMap<>();
        collectColumns(getOptions(), columns);
        return columns;
    }

    private static void collectColumns(List<Option> options, Map<String, Option> columns) {
        for (Option option : options) {
            if ("columnGroup".equals(option.getType())) {
                collectColumns(option.getChildren(), columns);
            } else if (option.getAttribute("columnName") != null) {
                columns.put(option.getAttribute("columnName").toString(), option);
            }
        }
    }

    public Option getColumn(String columnName) {
        return getColumnOption().get(columnName);
    }

    /** A column built before (kept in cache mode), to be reused when the columns are built again. */
    public Option getBuildColumn(String columnName) {
        return getColumn(columnName);
    }

    public List<String> getColumnKey() {
        return new ArrayList<>(getColumnOption().keySet());
    }

    /**
     * Refreshes the columns after a bean added or changed them: the grid reads its columns from the options at each
     * render, so the page's and the bean's columns all stay as they are.
     */
    public void getColumnInfo() {
    }

    /* ------------------------------------------ requests ------------------------------------------ */

    @Override
    public void decode(FacesContext context) {
        Map<String, String> params = context.getExternalContext().getRequestParameterMap();
        String prefix = getClientId(context) + "_";
        cellRowid = params.get(prefix + "rowid");
        cellColumnName = params.get(prefix + "column");
        if (params.get(prefix + "lookupResult") != null) {
            lookupResult = verifiedLookupResult(JSON.parseObject(params.get(prefix + "lookupResult"), SqlTable.class));
        }
        if (params.containsKey(prefix + "value")) {
            changeCell(params.get(prefix + "value"), true);
        }
        if (params.get(prefix + "action") != null) {
            actionCommand = params.get(prefix + "action");
            ActionEvent event = new ActionEvent(this);
            event.setPhaseId(PhaseId.INVOKE_APPLICATION);
            queueEvent(event);
        } else if (params.get(prefix + "command") != null && isCommandCellEditable()) {
            actionCommand = params.get(prefix + "command");
            ActionEvent event = new ActionEvent(this);
            event.setPhaseId(PhaseId.INVOKE_APPLICATION);
            queueEvent(event);
        }
    }

    /**
     * The posted rows of the current cell's lookup as its lookup lists them, each read anew by its key; null when
     * one of them is not listed.
     */
    private SqlTable verifiedLookupResult(SqlTable posted) {
        EditTableModel model = getModel();
        int rowIndex = model == null || cellColumnName == null ? 0 : model.getRowIndex(cellRowid);
        String lookupType = rowIndex > 0 ? getCellLookupType(rowIndex, cellColumnName) : null;
        StSearchInfo info = lookupType == null ? null : CawGlobal.getSearchInfo(lookupType);
        if (info == null || posted == null) {
            return null;
        }
        SqlTable verified = null;
        for (int row = 1; row <= posted.size(); row++) {
            String key = posted.isFieldExist(info.getStKey()) ? posted.getValueStr(row, info.getStKey()) : "";
            SqlTable record = lookupRecord(lookupType, getId(), cellColumnName, rowIndex, key == null ? "" : key, true);
            if (record == null || record.size() == 0) {
                return null;
            }
            if (verified == null) {
                verified = record;
            } else {
                SqlTableLib.copyRow(1, record, verified);
            }
        }
        return verified;
    }

    /**
     * A row command on a cell (the command's column) is carried out only on a row whose cell the model's listeners leave
     * editable; one on no cell (a page command) is.
     */
    private boolean isCommandCellEditable() {
        EditTableModel model = getModel();
        int rowIndex = model == null || cellColumnName == null || cellColumnName.isEmpty() ? -1 : model.getRowIndex(cellRowid);
        return rowIndex == -1 || rowIndex > 0 && model.isCellEditable(rowIndex, cellColumnName);
    }

    /**
     * Takes a new value of the current cell, in the column's type, unless the model's listeners lock the cell, the
     * view refuses it or it is none of the values of the cell's tree of choices or a code that its lookup does not
     * list (a value the cell may be emptied of aside), and hands it to the view as a value change: queued for the invoke application phase
     * while the request is decoded, else at once. Rows picked in the cell's lookup (the lookup result) are told to the
     * model's listeners.
     *
     * @return false when the value was not taken
     */
    public boolean changeCell(Object value, boolean queue) {
        EditTableModel model = getModel();
        int rowIndex = model == null || cellColumnName == null ? 0 : model.getRowIndex(cellRowid);
        SqlTable table = rowIndex > 0 ? model.getTable() : null;
        if (table == null || !model.isCellEditable(rowIndex, cellColumnName)) {
            return false;
        }
        SqlTable typedRecord = lookupResult == null && value instanceof String ? typedLookupRecord(rowIndex, (String) value) : null;
        if (typedRecord != null && typedRecord.size() > 0) {
            lookupResult = typedRecord;
            value = typedRecord.getValue(1, getCodeLookupType(rowIndex, cellColumnName) == null ? cellColumnName : "id");
        }
        Object newValue = table.isFieldExist(cellColumnName) ? SqlTable.convert(table.getField(cellColumnName), value)
                : value;
        TreeComboData tree = model.getTreeOption(rowIndex, cellColumnName);
        if (typedRecord != null && typedRecord.size() == 0
                || tree != null && !ConvertLib.toString(newValue).isEmpty() && !isTreeValue(tree, newValue)) {
            MessageUtil.postMessage(this, WebMessage.MessageType.ERROR, CawGlobal.getMess("msg.invalidValue"));
            return false;
        }
        ViewController controller = WebUtil.getViewController();
        if (controller != null && !controller.validateValue(new ValidateEvent(this, newValue))) {
            return false;
        }
        Object oldValue = table.getValue(rowIndex, cellColumnName);
        table.setValue(rowIndex, cellColumnName, newValue);
        actionCommand = cellColumnName;
        ValueChangeEvent event = new ValueChangeEvent(this, oldValue, table.getValue(rowIndex, cellColumnName));
        if (queue) {
            event.setPhaseId(PhaseId.INVOKE_APPLICATION);
            queueEvent(event);
        } else if (controller != null) {
            controller.fireFacesEvent(event);
        }
        if (lookupResult != null) {
            model.assignedLookupData(getTableName(), rowIndex, lookupResult, 1);
        }
        if (typedRecord != null && !queue) {
            // the typed code's record was handed on: the grid's next value is typed anew
            lookupResult = null;
        }
        return true;
    }

    /**
     * The search of a cell that shows its lookup's code and takes a typed code: a column whose page gives it
     * lookupShowField="code", or, given no other show field, a cell with a lookup whose value is the id that its lookup
     * gives (a number, or a text column named as an id, as a price's currency upCurId); null for another cell.
     */
    private String getCodeLookupType(int row, String column) {
        String lookupType = getCellLookupType(row, column);
        Option option = getColumn(column);
        String showField = option == null ? "" : ConvertLib.toString(option.getAttribute("lookupShowField"));
        if (lookupType == null || !showField.isEmpty()) {
            return "code".equals(showField) ? lookupType : null;
        }
        EditTableModel model = getModel();
        SqlTable table = model == null ? null : model.getTable();
        Class<?> type = table != null && table.isFieldExist(column) ? table.getField(column).getFieldClass() : null;
        return type == Long.class || type == Integer.class || type == String.class && column.endsWith("Id") ? lookupType : null;
    }

    /**
     * The record of the current cell's lookup whose code is the typed text, for a cell that shows its lookup's code
     * (getCodeLookupType); null for another cell or an empty text (see lookupRecord).
     */
    private SqlTable typedLookupRecord(int rowIndex, String text) {
        String lookupType = getCodeLookupType(rowIndex, cellColumnName);
        if (lookupType == null) {
            // a text cell that its search is keyed by (a payment line's vendor invoice number) takes a key that it lists
            String keyedType = getCellLookupType(rowIndex, cellColumnName);
            StSearchInfo info = keyedType == null ? null : CawGlobal.getSearchInfo(keyedType);
            return info != null && cellColumnName.equals(info.getStKey()) ? lookupRecord(keyedType, getId(), cellColumnName, rowIndex, text, true) : null;
        }
        SqlTable record = lookupRecord(lookupType, getId(), cellColumnName, rowIndex, text);
        // a text column shows the id it holds, which typed is taken where its lookup lists the record
        SqlTable table = getModel().getTable();
        return record != null && record.size() == 0 && table.isFieldExist(cellColumnName) && table.getField(cellColumnName).getFieldClass()
                == String.class && text.trim().matches("\\d{1,18}") ? lookupRecord(lookupType, getId(), cellColumnName, rowIndex, text, true) : record;
    }

    /**
     * The record of a lookup whose code (or id, for a search without codes) is the typed text: searched as the lookup
     * dialog of the component componentId from source searches, in the view's business entity, decorated by the view;
     * an empty table when it lists none so (the text is refused); null for an empty text.
     */
    public static SqlTable lookupRecord(String lookupType, String componentId, String from, int rowIndex, String text) {
        return lookupRecord(lookupType, componentId, from, rowIndex, text, false);
    }

    /** As lookupRecord, or, byId, the record of the lookup whose id is the typed number, under the lookup's conditions. */
    public static SqlTable lookupRecord(String lookupType, String componentId, String from, int rowIndex, String text,
            boolean byId) {
        if (text.trim().isEmpty()) {
            return null;
        }
        ViewController controller = WebUtil.getViewController();
        StParameter param = new StParameter();
        param.setStSearch(lookupType);
        param.setBeId(ScreenView.beId(controller));
        param.setQuickSearchStr(byId ? "" : text.trim());
        LookupDecorateEvent event = null;
        if (controller != null) {
            LookupAction action = new LookupAction(lookupType, componentId, from, rowIndex, param);
            event = new LookupDecorateEvent(componentId, action, param);
            controller.lookupParameter(event);
        }
        StSearchInfo info = byId ? CawGlobal.getSearchInfo(lookupType) : null;
        if (info != null) {
            FormatCond cond = new FormatCond();
            cond.setLeftField(info.getSrcSt() + "." + info.getStKey());
            cond.setOperator(SearchOperator.equal.value());
            cond.setRightField(text.trim());
            param.getAppendConds().add(cond);
        }
        SqlTable found = StLookupLib.getStResult(param).getResultTable();
        if (event != null) {
            event.setSource(found);
            controller.lookupData(event);
            found = (SqlTable) event.getSource();
        }
        String codeField = byId && found != null ? (info == null ? "id" : info.getStKey()) : codeField(found);
        if (found != null && codeField == null) {
            // a search without codes tells its records apart by their ids, which its cells show
            param.setQuickSearchStr("");
            found = StLookupLib.getStResult(param).getResultTable();
            codeField = found != null && codeField(found) == null ? "id" : null;
        }
        for (int row = 1; codeField != null && row <= found.size(); row++) {
            if (text.trim().equals(found.getValueStr(row, codeField))) {
                SqlTable record = found.genEmptyTable();
                int picked = record.addRow();
                for (String field : found.getFieldsName()) {
                    record.setValue(picked, field, found.getValue(row, field));
                }
                return record;
            }
        }
        return new SqlTable();
    }

    private static String codeField(SqlTable found) {
        return found == null ? null : found.isFieldExist("st_code") ? "st_code" : found.isFieldExist("code") ? "code" : null;
    }

    private static boolean isTreeValue(TreeComboData tree, Object value) {
        for (ZTreeSimpleNode node : tree.getNode()) {
            if (node.getValue() != null && node.getValue().toString().equals(value.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A row action runs on the model; a value change or a cell's button reaches the view.
     */
    @Override
    public void broadcast(FacesEvent event) throws AbortProcessingException {
        super.broadcast(event);
        ViewController controller = WebUtil.getViewController();
        if (event instanceof ActionEvent && isTableAction(actionCommand)) {
            // the user's row action runs only where the listeners let it (the beans' footerActionEnable)
            if (getModel().isActionEnable(getCellRow(), cellColumnName, actionCommand)) {
                getModel().triggerTableEvent(this, TableAction.ActionType.valueOf(actionCommand));
            }
        } else if (controller != null) {
            controller.fireFacesEvent(event);
        }
    }

    private static boolean isTableAction(String command) {
        for (TableAction.ActionType type : TableAction.ActionType.values()) {
            if (type.name().equals(command)) {
                return true;
            }
        }
        return false;
    }

    /* ------------------------------------------ rendering ------------------------------------------ */

    @Override
    public boolean getRendersChildren() {
        return true;
    }

    @Override
    public void encodeBegin(FacesContext context) throws IOException {
        ResponseWriter writer = context.getResponseWriter();
        EditTableModel model = getModel();
        SqlTable data = model == null ? null : model.getTable();
        List<String> columns = data == null ? new ArrayList<>() : new ArrayList<>(data.getFieldsName());
        for (String column : getColumnKey()) {
            if (!columns.contains(column)) {
                columns.add(column);
            }
        }
        // a column whose settings hide it (hidden) is not shown
        columns.removeIf(column -> getColumn(column) != null && ConvertLib.toBoolean(getColumn(column).getAttribute("hidden")));
        writer.startElement("table", this);
        writer.writeAttribute("id", getClientId(context), "id");
        writer.writeAttribute("class", "cawEditTable", null);
        writer.writeAttribute("data-table", getTableName(), null);
        writer.writeAttribute("data-id", getId(), null);
        writer.startElement("thead", this);
        writer.startElement("tr", this);
        for (String column : columns) {
            if (model != null && !model.isCellVisible(column)) {
                continue;
            }
            Option option = getColumn(column);
            Object label = option == null ? null : option.getAttribute("label");
            writer.startElement("th", this);
            writer.writeAttribute("data-column", column, null);
            writer.writeText(label == null ? ScreenView.columnLabel(getTableName(), column) : CawGlobal.getMess(label.toString()), null);
            writer.endElement("th");
        }
        writer.endElement("tr");
        writer.endElement("thead");
        writer.startElement("tbody", this);
        // the records of the cells that show their lookup's code, read anew (a code may have changed) in one search a lookup
        Map<String, Set<Long>> lookupIds = new HashMap<>();
        Map<String, String> codeLookupTypes = new HashMap<>();
        for (int row = 1; data != null && row <= model.getRowCount(); row++) {
            for (String column : columns) {
                String codeLookupType = data.isFieldExist(column) && model.isCellVisible(column) ? getCodeLookupType(row, column) : null;
                if (codeLookupType != null) {
                    codeLookupTypes.put(row + "\t" + column, codeLookupType);
                    StLookupLib.removeDto(codeLookupType, data.getLong(row, column));
                    lookupIds.computeIfAbsent(codeLookupType, type -> new HashSet<>()).add(data.getLong(row, column));
                }
            }
        }
        StLookupLib.fillCacheDto(lookupIds);
        // the cells of a column of fixed values (its options pattern) choose from its items: [value, text], several in a
        // column of type text (the items chosen, comma separated)
        Map<String, String> columnOptions = new HashMap<>();
        for (String column : columns) {
            List<ComboOption> options = ScreenView.options(getTableName(), column);
            if (options != null) {
                List<String[]> items = new ArrayList<>();
                options.forEach(option -> items.add(new String[]{ConvertLib.toString(option.getValue()), CawGlobal.getMess(option.getLabel())}));
                columnOptions.put(column, JSON.toJSONString(items));
            }
        }
        for (int row = 1; data != null && row <= model.getRowCount(); row++) {
            writer.startElement("tr", this);
            writer.writeAttribute("data-rowid", model.getRowId(row), null);
            for (String column : columns) {
                if (!model.isCellVisible(column)) {
                    continue;
                }
                writer.startElement("td", this);
                writer.writeAttribute("data-column", column, null);
                writer.writeAttribute("data-editable", String.valueOf(model.isCellEditable(row, column)), null);
                String style = model.getCellStyle(row, column);
                if (style != null) {
                    writer.writeAttribute("style", style, null);
                }
                if (getCellLookupType(row, column) != null) {
                    writer.writeAttribute("data-lookup", "true", null);
                }
                if (columnOptions.containsKey(column)) {
                    writer.writeAttribute("data-options", columnOptions.get(column), null);
                    writer.writeAttribute("data-multiple", String.valueOf("text".equals(CawGlobal.getDDTable(getTableName()).getColumn().get(column).getType())), null);
                }
                writer.writeText(getCellText(data, row, column, codeLookupTypes.get(row + "\t" + column)), null);
                writer.endElement("td");
            }
            writer.endElement("tr");
        }
        writer.endElement("tbody");
    }

    /**
     * The text that a cell shows: its value; for a column of message codes (its edittype cawMess) their texts, for a
     * cell that shows its lookup's code (getCodeLookupType) the code of the record whose id it holds; a field that the
     * user's right censors (or a listener of the model masks) is masked.
     */
    String getCellText(SqlTable data, int row, String column) {
        return getCellText(data, row, column, getCodeLookupType(row, column));
    }

    /** The text that a cell shows, whose search codeLookupType (getCodeLookupType's) the caller has already found. */
    private String getCellText(SqlTable data, int row, String column, String codeLookupType) {
        if (ScreenView.fieldRight(WebUtil.getViewController(), getTableName(), column) == FieldRight.censored
                || getModel() != null && getModel().isCellCensored(row, column)) {
            return "***";
        }
        Object value = data.isFieldExist(column) ? data.getValue(row, column) : null;
        Option option = getColumn(column);
        boolean mess = option != null && "cawMess".equals(option.getAttribute("edittype"));
        StLookupDto record = codeLookupType == null || !(value instanceof Number) ? null
                : StLookupLib.getDto(codeLookupType, ((Number) value).longValue());
        return record != null && !ConvertLib.toString(record.getCode()).isEmpty() ? record.getCode() : mess ? CawGlobal.getMess(ConvertLib.toString(value)) : ConvertLib.toString(value);
    }

    /** The search a cell looks up: the model's listeners', the column's "lookupType", else its lookup pattern (the column's "pattern", else its dictionary column's). */
    public String getCellLookupType(int row, String column) {
        EditTableModel model = getModel();
        String lookupType = model == null ? null : model.getLookupType(row, column);
        Option option = getColumn(column);
        if ((lookupType == null || lookupType.isEmpty()) && option != null && option.getAttribute("lookupType") != null) {
            lookupType = option.getAttribute("lookupType").toString();
        }
        if (lookupType == null || lookupType.isEmpty()) {
            DdTable table = CawGlobal.getDDTable(getTableName());
            DdColumn ddColumn = table == null || table.getColumn() == null ? null : table.getColumn().get(column);
            String pattern = option != null && option.getAttribute("pattern") != null ? option.getAttribute("pattern").toString()
                    : ddColumn == null ? null : ddColumn.getDefPattern();
            lookupType = pattern != null && CawGlobal.getPattern(pattern) instanceof LookupPattern ? pattern : null;
        }
        return lookupType == null || lookupType.isEmpty() ? null : lookupType;
    }

    @Override
    public void encodeEnd(FacesContext context) throws IOException {
        context.getResponseWriter().endElement("table");
    }
}
