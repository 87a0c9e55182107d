/*
 * Backs the GST return settings screen, whose "gstreturnformula" table holds numbered boxes. Each
 * box has a data type, a source module (siso, pi or jl), a source field, a comma-separated list of
 * tax code or account ids and a formula. The create, read and refresh hooks call prepareData,
 * which adds display columns and resolves the ids into codes. The code button opens a multi-lookup
 * dialog, and dialogCallback writes the chosen ids back into the row. The formula button opens a
 * formula editor backed by editIndex, paraList and the "formula"/"showformula" view variables. In
 * that editor, references are shown by display name and stored by internal name, and
 * validateFormula maps them back and checks the arithmetic before storing.
 */
package com.zaldator.erp.vat.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.NumberPattern;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.entity.UICompItem;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

@ManagedBean(name = "gstReturnSetting")
@ViewScoped
public class GstReturnSettingBean extends MacModuleBean implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Characters allowed once every parameter has been replaced by a number: digits, + - * /,
     * parentheses, dot and whitespace. Anything else, such as names, quotes, brackets or
     * semicolons, makes validateFormula reject the formula before it reaches the script engine.
     */
    private static final Pattern ARITHMETIC_EXPRESSION = Pattern.compile("[0-9+\\-*/().\\s]*");
    /**
     * Row whose formula is open in the editor. closeShowVar resets it to 0, and pressing
     * formulaBtn on the row equal to it closes the editor instead of reopening it.
     */
    private int editIndex;

    /**
     * Insertable parameters for the row being edited, rebuilt by updateParaList. Each button
     * command "para_N" indexes straight into this list, so the order of the list is the order of
     * the buttons.
     */
    private List<UICompItem> paraList = new ArrayList<>();

    @Override
    public void initialized() {
        super.initialized();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Data is only re-prepared when the read reports a true status; a missing status defaults
        // to false and skips it.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    @Override
    public boolean beforeSaveAction(ModuleAction action) {
        return super.beforeSaveAction(action);
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) ve.getComponent();
            String columnName = eTable.getCellColumnName();
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            if ("gstreturnformula".equals(eTable.getTableName())) {
                // A boxNo edit must pass three checks in order: the number is unique, the row's
                // own formula only references lower boxes, and no other row references this box.
                if ("boxNo".equals(columnName)) {
                    // box no. not duplicate
                    SqlTable gstreturnformula = getEntity().getData("gstreturnformula");
                    for (int row : gstreturnformula) {
                        if (row != index && gstreturnformula.getValueNum(row, "boxNo") == ConvertLib.toDouble(ve.getNewValue()) && gstreturnformula.getValueNum(row, "boxNo") != 0) {
                            MacWebUtil.addDuplicatedMessage(component, "ce01_vat.boxNo");
                            return false;
                        }
                    }

                    // not contain itself
                    String formula = gstreturnformula.getString(index, "formula");
                    // The lazy .*? stops at the first closing bracket, so "[box2] + [box3]" yields
                    // two matches rather than one match spanning both.
                    Pattern p = Pattern.compile("\\[box.*?\\]");
                    Matcher m = p.matcher(formula);
                    List<String> boxList = new ArrayList<String>();
                    while (m.find()) {
                        boxList.add(m.group());
                    }
                    if (boxList.size() > 0) {
                        for (String box : boxList) {
                            // substring(4, length - 1) strips "[box" and "]", so "[box2]" gives 2.
                            // With a new value of 5, a reference to [box5] or [box7] is rejected
                            // and [box4] passes.
                            double curBoxNo = ConvertLib.toDouble(box.substring(4, box.length() - 1));
                            if (curBoxNo >= ConvertLib.toDouble(ve.getNewValue())) {
                                MacWebUtil.addValidateMessage(component, new String[]{"Cannot use Box No. with value larger than or equal to itself"});
                                return false;
                            }
                        }
                    }

                    // not contain in other
                    for (int row : gstreturnformula) {
                        if (row != index) {
                            formula = gstreturnformula.getString(row, "formula");
                            p = Pattern.compile("\\[box.*?\\]");
                            m = p.matcher(formula);
                            boxList = new ArrayList<String>();
                            while (m.find()) {
                                boxList.add(m.group());
                            }
                            if (boxList.size() > 0) {
                                for (String box : boxList) {
                                    double curBoxNo = ConvertLib.toDouble(box.substring(4, box.length() - 1));
                                    // The comparison uses the boxNo stored in the table for this
                                    // row.
                                    if (curBoxNo == gstreturnformula.getValueNum(index, "boxNo")) {
                                        MacWebUtil.addValidateMessage(component, new String[]{"Current Box No. is used in box " + gstreturnformula.getValueNum(row, "boxNo")});
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when every check passes; other components and columns go straight to the
        // base validation.
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            MacWebUtil.getEditTableRowIndex(eTable);
            if ("gstreturnformula".equals(vce.getComponent().getId())) {
                getEntity().getData("gstreturnformula");

                if (columnName.equals("boxNo") || columnName.equals("gstDataType") || columnName.equals("dataSrcModule")) {
                }
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if (vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable gstreturnformula = getEntity().getData("gstreturnformula");
            // The stored id list, e.g. "12,,15", becomes [12, 15] with empty entries skipped, and
            // preselects the lookup dialog.
            if (command.equals("editCodeBtn")) {
                String codeIdList = gstreturnformula.getValueStr(rowIndex, "codeIdList");
                String[] codeList_ = codeIdList.split(",");
                List<Long> codeList = new ArrayList<Long>();
                for (String code : codeList_) {
                    if (!StringLib.isEmpty(code)) {
                        codeList.add(ConvertLib.toLong(code));
                    }
                }
                // The row is kept in a view variable because dialogCallback runs in a later
                // request and needs to know which row to write back to.
                setVariable("rowIndex", rowIndex);
                // siso and pi rows pick tax codes, jl rows pick accounts; any other module opens
                // no dialog.
                if (isIn(gstreturnformula.getString(rowIndex, "dataSrcModule"), new String[]{"siso", "pi"})) {
                    MacWebUtil.showMLookupDialog("taxCode", codeList);
                } else if (gstreturnformula.getString(rowIndex, "dataSrcModule").equals("jl")) {
                    MacWebUtil.showMLookupDialog("account", codeList);
                }
            } else if (command.equals("formulaBtn")) {
                // The button toggles the editor: pressing it on the row already being edited
                // closes the editor, and pressing it on another row switches the editor to that
                // row.
                if (editIndex == rowIndex) {
                    closeShowVar();
                } else {
                    editIndex = rowIndex;
                    initFormula();
                }
            }
        } else {
            // Commands from outside the table come from the formula editor panel.
            if (command.startsWith("para_")) {
                // "para_3" selects paraList entry 3, whose display name is wrapped in brackets and
                // inserted at the editor's current selection on the client.
                int paraIndex = ConvertLib.toInteger(command.substring("para_".length()));
                UICompItem paraItem = paraList.get(paraIndex);
                String insertValue = "[" + paraItem.getFieldMess() + "]";
                // escape for the single-quoted JavaScript string literal
                String escapedValue = insertValue.replace("\\", "\\\\").replace("'", "\\'");
                FacesAssistant.getCurrentInstance().execute("$(\"[id$='formula']\").cmReplaceSelection('" + escapedValue + "', '')");
            } else if (command.startsWith("btn_para_")) {
                int paraIndex = ConvertLib.toInteger(command.substring("btn_para_".length()));
                // Indexes 0 to 3 map to +, -, * and /; any other index is ignored.
                if (0 <= paraIndex && paraIndex < 4) {
                    String[] operators = new String[]{" + ", " - ", " * ", " / "};
                    FacesAssistant.getCurrentInstance().execute("$(\"[id$='formula']\").cmReplaceSelection('" + operators[paraIndex] + "', '')");
                }
            } else if (vae.getComponent().getId().equals("btn_validate")) {
                // Validate only reports the result, while OK (btn_ok) also stores the formula and
                // closes the editor.
                validateFormula(false);
            } else if (vae.getComponent().getId().equals("btn_ok")) {
                validateFormula(true);
            } else if (vae.getComponent().getId().equals("btn_quit")) {
                closeShowVar();
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        SqlTable gstreturnformula = getEntity().getData("gstreturnformula");
        if ("MLookupDialog".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                int rowIndex = ConvertLib.toInteger(getVariable("rowIndex"));
                if (rowIndex > 0) {
                    // The lookup dialog returns a map whose "lookupList" entry holds the selected
                    // ids.
                    Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                    List<Long> lookupList = (List<Long>) retMap.get("lookupList");
                    String codeIdList = "";
                    if (lookupList != null && lookupList.size() > 0) {
                        for (Long id : lookupList) {
                            // Joins the ids with commas, e.g. [12, 15] gives "12,15"; a null or
                            // empty selection gives "".
                            codeIdList = codeIdList + (codeIdList.isEmpty() ? "" : ",") + id;
                        }
                    }
                    // The comparison is made before setValue, so the row is flagged as modified
                    // only when the id list actually changed, while codeListMess is refreshed
                    // every time.
                    boolean dataChange = !gstreturnformula.getString(rowIndex, "codeIdList").equals(codeIdList);
                    gstreturnformula.setValue(rowIndex, "codeIdList", codeIdList);
                    gstreturnformula.setValue(rowIndex, "codeListMess", getSourceListMess(gstreturnformula.getString(rowIndex, "dataSrcModule"),
                            gstreturnformula.getValueStr(rowIndex, "codeIdList")));
                    if (dataChange) {
                        MacBeanUtil.setModifyField(gstreturnformula, rowIndex);
                    }
                    UIComponent comp = WebUtil.findComponent("gstreturnformula");
                    if (comp != null && comp instanceof EditTable) {
                        ((EditTable) comp).fireTableRowUpdate(getTableModel("gstreturnformula").getRowId(rowIndex));
                        MacWebUtil.partialUpdateEditTable((EditTable) comp);
                    }
                    FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);"
                            + "myFrame.updateFrameTitle();};");  //send modified status to the parent frame using javascript
                }
            }
        }
    }

    /**
     * Editability cascades through the row: checkbox rows can edit none of these columns,
     * dataSrcField also needs a module, and editCodeBtn needs both a module and a field. Every
     * other table and column is editable.
     */
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("gstreturnformula")) {
            SqlTable gstreturnformula = getEntity().getData("gstreturnformula");
            if (columnName.equals("dataSrcModule") || columnName.equals("formulaBtn")) {
                return !gstreturnformula.getString(rowIndex, "gstDataType").equals("checkbox");
            } else if (columnName.equals("dataSrcField")) {
                return !gstreturnformula.getString(rowIndex, "gstDataType").equals("checkbox") &&
                        !gstreturnformula.getString(rowIndex, "dataSrcModule").equals("");
            } else if (columnName.equals("editCodeBtn")) {
                return !gstreturnformula.getString(rowIndex, "gstDataType").equals("checkbox") &&
                        !gstreturnformula.getString(rowIndex, "dataSrcModule").equals("") &&
                        !gstreturnformula.getString(rowIndex, "dataSrcField").equals("");
            }
        }
        return true;
    }

    /**
     * Builds the choices for dataSrcField from data dictionary tables chosen by module: siso uses
     * art and sidisc, pi uses apt and pidisc, and jl uses t. A dictionary table that is not found
     * is skipped, an empty module gives an empty tree, and any other table or column returns null.
     */
    public TreeComboData getFooterTreeOption(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("gstreturnformula") && columnName.equals("dataSrcField")) {
            TreeComboData data = new TreeComboData();
            String srcModule = getEntity().getData(tableName).getValueStr(rowIndex, "dataSrcModule");
            if (!StringLib.isEmpty(srcModule)) {
                if (srcModule.equals("siso")) {
                    DdTable ddTable = CawGlobal.getDDTable("art");
                    if (ddTable != null) {
                        addTableNode(data, "art", ddTable);
                    }
                    ddTable = CawGlobal.getDDTable("sidisc");
                    if (ddTable != null) {
                        addTableNode(data, "sidisc", ddTable);
                    }
                } else if (srcModule.equals("pi")) {
                    DdTable ddTable = CawGlobal.getDDTable("apt");
                    if (ddTable != null) {
                        addTableNode(data, "apt", ddTable);
                    }
                    ddTable = CawGlobal.getDDTable("pidisc");
                    if (ddTable != null) {
                        addTableNode(data, "pidisc", ddTable);
                    }
                } else if (srcModule.equals("jl")) {
                    DdTable ddTable = CawGlobal.getDDTable("t");
                    if (ddTable != null) {
                        addTableNode(data, "t", ddTable);
                    }
                }
            }
            return data;
        }
        return null;
    }

    /**
     * Adds the display-only editCodeBtn and codeListMess columns, fills codeListMess for every row
     * that has ids, then closes any open formula editor.
     */
    private void prepareData(ModuleAction action) {
        SqlTable gstreturnformula = getEntity().getData("gstreturnformula");
        gstreturnformula.addField(new SqlTableField("editCodeBtn", String.class));
        gstreturnformula.addField(new SqlTableField("codeListMess", String.class));
        for (int row : gstreturnformula) {
            if (!StringLib.isEmpty(gstreturnformula.getValueStr(row, "codeIdList"))) {
                gstreturnformula.setValue(row, "codeListMess", getSourceListMess(gstreturnformula.getString(row, "dataSrcModule"),
                        gstreturnformula.getValueStr(row, "codeIdList")));
            }
        }
        closeShowVar();
    }

    /**
     * Maps siso and pi to tax code lookups and jl to account lookups, then resolves each non-empty
     * id to its code. The codes are joined with " , ", e.g. ids "12,15" give the code of 12, then
     * " , ", then the code of 15. An unknown module or an empty list gives "".
     */
    private String getSourceListMess(String dataSrcModule, String codeList) {
        String codeListMess = "";
        String lookup = "";
        if (isIn(dataSrcModule, new String[]{"siso", "pi"})) {
            lookup = "taxCode";
        } else if (dataSrcModule.equals("jl")) {
            lookup = "account";
        }
        if (!StringLib.isEmpty(lookup) && !StringLib.isEmpty(codeList)) {
            String[] codeArray = codeList.split(",");
            for (String tax : codeArray) {
                if (!StringLib.isEmpty(tax)) {
                    if (!codeListMess.isEmpty()) {
                        codeListMess = codeListMess + " , ";
                    }
                    codeListMess += StLookupLib.getDto(lookup, ConvertLib.toLong(tax)).getCode();
                }
            }
        }
        return codeListMess;
    }

    /**
     * Adds a root node keyed by the table name with an empty parent. Under it goes one child for
     * each column that is neither a system nor a built-in column and whose default pattern is
     * numeric; the child's id and value are both "table.column".
     */
    private void addTableNode(TreeComboData data, String tableName, DdTable ddTable) {
        data.addNode(new TreeComboNode(tableName, "", CawGlobal.getMess(ddTable.getMess()), null));
        for (DdColumn col : ddTable.getColumn().values()) {
            if (!col.isSys() && !col.isBuildin()) {
                CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
                if (pattern instanceof NumberPattern) {
                    data.addNode(new TreeComboNode(tableName + "." + col.getName(), tableName, CawGlobal.getMess(col.getMess()), tableName + "." + col.getName()));
                }
            }
        }
    }

    /**
     * Clears the editor state, then reloads the table and re-renders both it and the fpFormula
     * panel.
     */
    private void closeShowVar() {
        editIndex = 0;
        setVariable("formula", "");
        setVariable("showformula", false);
        MacWebUtil.reloadEditTable("gstreturnformula");
        WebUtil.update(new String[]{"gstreturnformula", "fpFormula"});
    }

    private void initFormula() {
        // paraList must be built first, because the substitution below maps stored names to
        // display names through it.
        updateParaList(editIndex);

        String tempFormula = ConvertLib.toString(getEntity().getData("gstreturnformula").getValue(editIndex, "formula"));
        for (UICompItem item : paraList) {
            String itemName = "\\[" + item.getFieldValue() + "\\]";
            // Each stored reference such as [taxCode12] is replaced by the bracketed display name
            // of the matching parameter, so the editor shows readable names.
            tempFormula = tempFormula.replaceAll(itemName, "\\[" + item.getFieldMess() + "\\]");
        }
        setVariable("formula", tempFormula);
        setVariable("showformula", true);
        MacWebUtil.reloadEditTable("gstreturnformula");
        WebUtil.update(new String[]{"gstreturnformula", "fpFormula"});
    }

    /**
     * Parameters come in two groups, the row's codes first and then the lower-numbered boxes. Each
     * fieldName is "para_" plus the item's position in the list, which matches the index that
     * actionPerformed reads back.
     */
    private void updateParaList(int rowIndex) {
        paraList = new ArrayList<>();

        SqlTable gstreturnformula = getEntity().getData("gstreturnformula");
        String dataSrcModule = gstreturnformula.getString(rowIndex, "dataSrcModule");
        String lookup = "";

        if (isIn(dataSrcModule, new String[]{"siso", "pi"})) {
            lookup = "taxCode";
        } else if (dataSrcModule.equals("jl")) {
            lookup = "account";
        }

        String codeList = gstreturnformula.getString(rowIndex, "codeIdList");
        if (!StringLib.isEmpty(codeList) && !StringLib.isEmpty(lookup)) {
            String[] codeArray = codeList.split(",");
            for (String tc : codeArray) {
                UICompItem item = new UICompItem();
                item.setFieldName("para_" + paraList.size());
                item.setFieldMess(StLookupLib.getDto(lookup, ConvertLib.toLong(tc)).getCode());
                // The stored name is the lookup name followed by the id, e.g. "taxCode12" or
                // "account7".
                item.setFieldValue(lookup + tc);
                paraList.add(item);
            }
        }

        double curBoxNo = gstreturnformula.getValueNum(rowIndex, "boxNo");
        for (int row : gstreturnformula) {
            // Only nonzero boxes below the current row's number are offered, so the
            // lowest-numbered box gets no box parameters.
            if (gstreturnformula.getValueNum(row, "boxNo") != 0 && gstreturnformula.getValueNum(row, "boxNo") < curBoxNo) {
                UICompItem item = new UICompItem();
                item.setFieldName("para_" + paraList.size());
                item.setFieldMess(CawGlobal.getMess("ce01_vat.box") + " " + gstreturnformula.getValueNum(row, "boxNo"));
                item.setFieldValue("box" + gstreturnformula.getValueNum(row, "boxNo"));
                paraList.add(item);
            }
        }
    }

    /**
     * Builds two copies of the formula in one pass over paraList. tempFormula has each display
     * name replaced by a random number so it can be test-evaluated, and newFormula has it replaced
     * by the stored name. The result goes through the character check and then the engine; with
     * updateFormula true, newFormula is written to the edited row and the editor is closed.
     * Returns false on an empty or invalid formula.
     */
    private boolean validateFormula(boolean updateFormula) {
        String formula = ConvertLib.toString(getVariable("formula"));
        if (StringLib.isEmpty(formula)) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, "Empty formula");
            return false;
        }
        ScriptEngineManager mgr = new ScriptEngineManager();
        ScriptEngine engine = mgr.getEngineByName("JavaScript");
        Random randomGenerator = new Random();
        String tempFormula = new String(formula);
        String newFormula = new String(formula);
        for (UICompItem item : paraList) {
            // Pattern.quote makes the bracketed display name match literally even if it contains
            // regex characters.
            String itemName = Pattern.quote("[" + item.getFieldMess() + "]");
            // nextInt(100) + 1 gives a value from 1 to 100, never 0. Every occurrence of the same
            // parameter gets the same value, while each parameter draws its own.
            tempFormula = tempFormula.replaceAll(itemName, randomGenerator.nextInt(100) + 1 + "");
            newFormula = newFormula.replaceAll(itemName, "\\[" + item.getFieldValue() + "\\]");
        }

        // Any bracketed name that did not match a parameter still contains brackets, so it fails
        // this check.
        if (!ARITHMETIC_EXPRESSION.matcher(tempFormula).matches()) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalidFormula"));
            return false;
        }

        try {
            // evaluate with random sample values to check the formula syntax
            Boolean.parseBoolean(engine.eval(tempFormula).toString());
            MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("ce01_core.validFormula"));
        } catch (ScriptException e) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalidFormula"));
            return false;
        }
        if (updateFormula) {
            getEntity().getData("gstreturnformula").setValue(editIndex, "formula", newFormula);
            closeShowVar();
        }
        return true;
    }

    /**
     * The view reads this list to render one insert button per parameter.
     */
    public List<UICompItem> getParaList() {
        return paraList;
    }

    public void setParaList(List<UICompItem> paraList) {
        this.paraList = paraList;
    }
}
