/*
 * Configures a mobile-app field list and template list for one menu code inside a dialog. At
 * initialization the data-dictionary columns of the module's tables are collected into fieldTree,
 * keyed "table.column", with a message key in nodeMessMap and, where one applies, a lookup pattern
 * code in patternMap. After create or read, prepareData merges the saved coremobileappt rows with
 * tree fields not yet saved, marks required rows, sorts by priority and drops rows whose field is
 * no longer in the tree. Before save, handlerData removes blank or unset rows and renumbers
 * priority. Event handlers and the inner ActionListener use the same maps to validate, filter
 * lookups, relabel on language change and decide per-cell editability under the header's allowMod
 * flag.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.CawContext;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogModuleAction;
import com.zaldator.bean.view.module.DialogModuleBaseBean;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.ui.config.ZTreeSimpleNode;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.TableData;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View scoped, so the tree, maps and table wrappers persist across requests for as long as the
 * dialog view lives.
 */
@ManagedBean(name = "coreMobileApp")
@ViewScoped
public class CoreMobileAppBean extends DialogModuleBaseBean {

    private static final long serialVersionUID = 1L;
    /**
     * Both TableData wrappers stay null until prepareData runs after a create or read action.
     */
    private TableData coremobileapptData;
    private TableData coremobiletemplateData;
    /**
     * Nodes are keyed "table.column" and hang under a parent keyed by the table name; the order in
     * which they are added becomes the default priority of new rows in prepareData.
     */
    private TreeComboData fieldTree = new TreeComboData();
    /**
     * Holds entries only for fields whose default pattern resolves to a LookupPattern, plus the
     * fixed multiqu entry for oldso. A missing key locks the lookupFormat cell and suppresses the
     * stKey filter in lookupParameter.
     */
    private Map<String, String> patternMap = new HashMap<String, String>();
    /**
     * Doubles as the set of valid field keys: prepareData deletes any row whose fieldName has no
     * entry here. The stored message keys let tree labels be rebuilt when the language changes.
     */
    private Map<String, String> nodeMessMap = new HashMap<String, String>();

    @Override
    public void initialized() {
        // The menu code is overridden only when the dialog caller passed a menuCode parameter.
        if (getController().getParam("menuCode") != null) {
            setMenuCode(getController().getParam("menuCode").toString());
        }
        Module module = CawGlobal.getModule(getMenuCode());
        if (module != null) {
            // Main-table columns are added first, so they lead the tree order and the default
            // priorities.
            updateTreeField(module.getMainTable());
            if (module.getParam().containsKey("remTable")) {
                updateTreeField(module.getParam().get("remTable"));
            }

            String mainFooterName = module.getParam().get("mainFooter");
            DdTable ddTable = CawGlobal.getDDTable(mainFooterName);
            // The footer's proId is added with the fixed pattern approvedSalesPro rather than its
            // own default, and never for stlot. The null check covers modules whose mainFooter
            // names no dictionary table.
            if (!MacUtil.isIn(getMenuCode(), "stlot") && ddTable != null && ddTable.getColumn().containsKey("proId")) {
                addTreeField(mainFooterName, ddTable.getColumn().get("proId"), "approvedSalesPro");
            }

            String mainDiscName = module.getParam().get("mainDisc");
            ddTable = CawGlobal.getDDTable(mainDiscName);
            // Only accId is taken from the discount table, using its default pattern.
            if (ddTable != null && ddTable.getColumn().containsKey("accId")) {
                addTreeField(mainDiscName, ddTable.getColumn().get("accId"));
            }

            // This node has no dictionary column behind it. Key "sot.sourceId" goes under parent
            // "sot", and the multiqu pattern code is stored directly without the LookupPattern
            // check that addTreeField applies.
            if (MacUtil.isIn(getMenuCode(), "oldso")) {
                String pKey = "sot";
                String fKey = pKey + ".sourceId";
                String mess = "ce01_trdg.salesQu";
                String pattern = "multiqu";
                fieldTree.addNode(new TreeComboNode(fKey, pKey, CawGlobal.getMess(mess), fKey));
                nodeMessMap.put(fKey, mess);
                patternMap.put(fKey, pattern);
            }
        }
        super.initialized();

        // 仅 oldqu、oldso、po 显示 showPro、showDisc、showIntOnly 选项
        WebUtil.setRendered(MacUtil.isIn(getMenuCode(), "oldqu", "oldso", "po"),
                "coremobileapp_showPro", "coremobileapp_showDisc", "coremobileapp_showIntOnly");
    }

    /**
     * Adds every column of the named table except those flagged skip-lookup, system, built-in or
     * skipMobileApp, and except the fixed housekeeping names listed. The getDDTable result is used
     * unchecked, so pKey must name an existing dictionary table.
     */
    private void updateTreeField(String pKey) {
        DdTable ddTable = CawGlobal.getDDTable(pKey);
        for (DdColumn col : ddTable.getColumn().values()) {
            if (!col.isSkipLookup() && !col.isSys() && !col.isBuildin() && !ConvertLib.toBoolean(col.getParam("skipMobileApp"))
                    && !MacUtil.isIn(col.getName(), "id", "expired", "locked", "rev", "iRev", "hId", "vatPer", "position", "locId")) {
                addTreeField(pKey, col);
            }
        }
    }

    private void addTreeField(String pKey, DdColumn col) {
        addTreeField(pKey, col, col.getDefPattern());
    }

    /**
     * For pKey "t" and column "cusId" the key is "t.cusId". The label is the message in the
     * current language, while the raw message key is kept so langChanged can rebuild it. A pattern
     * that is not a LookupPattern leaves no patternMap entry.
     */
    private void addTreeField(String pKey, DdColumn col, String defPattern) {
        String fKey = pKey + "." + col.getName();
        fieldTree.addNode(new TreeComboNode(fKey, pKey, CawGlobal.getMess(col.getMess()), fKey));
        nodeMessMap.put(fKey, col.getMess());
        CawPattern pattern = CawGlobal.getPattern(defPattern);
        if (pattern != null && pattern instanceof LookupPattern) {
            patternMap.put(fKey, pattern.getCode());
        }
    }

    @Override
    public void beforeAction(DialogModuleAction.DialogActionType action) {
        super.beforeAction(action);
        // Only save gets extra work here, and it runs after the base class hook; other actions
        // pass through unchanged.
        switch (action) {
            case save:
                handlerData();
                break;
        }

    }

    /**
     * Order matters. Blank rows are deleted before priorities are renumbered, so priorities stay
     * contiguous: rows "a", "", "b" become "a"=1 and "b"=2. Template rows whose tranBeId is 0 are
     * then deleted.
     */
    private void handlerData() {

        SqlTable coremobileappt = getEntity().getData("coremobileappt");
        //delete row, when fieldName is empty.
        ITableDelete delete = new TableDeleteAdapter(coremobileappt) {
            @Override
            public boolean condition() {
                // The adapter evaluates condition() for each row index srcRow; rows where it
                // returns true are deleted by action().
                return StringLib.isEmpty(coremobileappt.getString(srcRow, "fieldName"));
            }
        };
        delete.action();

        //update priority
        for (int i = 1; i <= coremobileappt.size(); i++) {
            coremobileappt.setValue(i, "priority", i);
        }

        SqlTable coremobiletemplate = getEntity().getData("coremobiletemplate");
        delete = new TableDeleteAdapter(coremobiletemplate) {
            @Override
            public boolean condition() {
                return coremobiletemplate.getLong(srcRow, "tranBeId") == 0;
            }
        };
        delete.action();
    }

    @Override
    public void afterAction(DialogModuleAction.DialogActionType action) {
        super.afterAction(action);
        // Create and read both run prepareData, so new and existing records show the same merged
        // field list.
        switch (action) {
            case create:
                prepareData();
                break;
            case read:
                prepareData();
                break;
        }
    }


    private void prepareData() {

        SqlTable coremobileapp = getEntity().getMainData();
        // Header row 1 always takes the current menu code as both code and menuCode, whatever was
        // loaded.
        coremobileapp.setValue(1, "code", getMenuCode());
        coremobileapp.setValue(1, "menuCode", getMenuCode());
        Module module = CawGlobal.getModule(getMenuCode());
        coremobileapp.setValue(1, "desc", CawGlobal.getMess(module.getMess()));
        // The info text's %tranType% placeholder is replaced with the module description in the
        // current language.
        controller.setVariable("coreMobileAppInfo", CawGlobal.getMess("ce01_core.coreMobileAppInfo").replace("%tranType%", CawGlobal.getMess(module.getMess())));
        controller.setVariable("moduleMess", module.getMess());

        SqlTable coremobileappt = getEntity().getSubDatas().get("coremobileappt");
        SqlTable coremobiletemplate = getEntity().getSubDatas().get("coremobiletemplate");
        // sysRequired is a column added only in memory. It marks rows the system forces to be
        // required, which ActionListener uses to lock the required checkbox.
        coremobileappt.addField(new SqlTableField("sysRequired", Boolean.class));

        //restore Exists fieldName;
        Set<String> fieldSet = new HashSet<>();
        for (int i = 1; i <= coremobileappt.size(); i++) {
            String nodeKey = coremobileappt.getValueStr(i, "fieldName");
            fieldSet.add(nodeKey);
            // Saved rows are forced required again on every load, overriding a stored false.
            // fieldRequired is forced as well, except for keys ending ".manId".
            if (isRequired(nodeKey)) {
                coremobileappt.setValue(i, "required", true);
                coremobileappt.setValue(i, "sysRequired", true);
                if (isFieldRequired(nodeKey)) {
                    coremobileappt.setValue(i, "fieldRequired", true);
                }
            }
        }

        // New rows are built in a table with the same structure and appended in one step after the
        // loop.
        SqlTable appendData = coremobileappt.genEmptyTable();
        List<ZTreeSimpleNode> treeNode = fieldTree.getNode();
        for (int i = 0; i < treeNode.size(); i++) {
            String nodeKey = treeNode.get(i).getKey();
            if (!fieldSet.contains(nodeKey)) {
                int rec = appendData.addRow();
                appendData.setValue(rec, "fieldName", nodeKey);
                if (patternMap.containsKey(nodeKey)) {
                    appendData.setValue(rec, "lookupFormat", patternMap.get(nodeKey));
                }
                if (isRequired(nodeKey)) {
                    appendData.setValue(rec, "required", true);
                    appendData.setValue(rec, "sysRequired", true);
                    if (isFieldRequired(nodeKey)) {
                        appendData.setValue(rec, "fieldRequired", true);
                    }
                }
                // Each new row's priority is its position within appendData (1, 2, 3… in tree
                // order). After appending, changeOrder reorders the whole table by priority.
                appendData.setValue(rec, "priority", rec);
            }
        }
        SqlTableLib.append(coremobileappt, appendData);
        MacSqlTableLib.changeOrder(coremobileappt, "priority");
        // Removes saved rows whose field is no longer in the tree, such as a column that
        // updateTreeField now excludes.
        ITableDelete delete = new TableDeleteAdapter(coremobileappt) {
            @Override
            public boolean condition() {
                return !nodeMessMap.containsKey(coremobileappt.getString(srcRow, "fieldName"));
            }
        };
        delete.action();

        // The wrappers are rebuilt on each create or read, and each one gets its own
        // ActionListener instance.
        coremobileapptData = new TableData(coremobileappt);
        coremobileapptData.addListener(new ActionListener());
        coremobiletemplateData = new TableData(coremobiletemplate);
        coremobiletemplateData.addListener(new ActionListener());

        //mark lookupFormat has mess
        SqlTable lookupformat = ErpQueryUtil.searchData("lookupformat");
        if (lookupformat != null && lookupformat.size() > 0) {

            lookupformat.addDupCol("desc", "code");
            for (int i = 1; i <= coremobileappt.size(); i++) {
                if (coremobileappt.getLong(i, "lookupFormat") != 0) {
                    int index = MacSqlTableLib.seek(lookupformat, new String[]{"id"}, coremobileappt, new String[]{"lookupFormat"}, i);
                    if (index > 0) {
                        MacBeanUtil.setLookupShow(true, "lookupformat", lookupformat, index);
                    }
                }
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) ve.getComponent();
            String columnName = eTable.getCellColumnName();
            if ("coremobiletemplate".equals(eTable.getTableName()) && "tranBeId".equals(columnName)) {
                long beId = ConvertLib.toLong(ve.getNewValue());
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                SqlTable coremobiletemplate = getEntity().getSubDatas().get("coremobiletemplate");
                for (int i = 1; i <= coremobiletemplate.size(); i++) {
                    if (beId == coremobiletemplate.getLong(i, "tranBeId") && i != rowIndex) {
                        MacWebUtil.addValidateMessage(ve.getComponent(), "dataIsDup");
                        return false;
                    }
                }
            }
        }

        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        String id = vce.getComponent().getId();
        // Every cell's editability depends on allowMod, so the header and both tables are redrawn
        // when it changes.
        if ("coremobileapp_allowMod".equals(id)) {
            // 更新相关表格
            WebUtil.update("mainHeader", "coremobiletemplate", "coremobileappt");
        } else {
            if (vce.getComponent() instanceof EditTable) {
                EditTable eTable = (EditTable) vce.getComponent();
                String tableName = eTable.getTableName();
                String columnName = eTable.getCellColumnName();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                SqlTable coremobileappt = getEntity().getSubDatas().get("coremobileappt");
                if ("coremobileappt".equals(tableName)) {
                    // Unchecking required also clears fieldRequired in that row, which keeps the
                    // rule that fieldRequired implies required.
                    if ("required".equals(columnName) && !ConvertLib.toBoolean(vce.getNewValue())) {
                        coremobileappt.setValue(rowIndex, "fieldRequired", false);
                    }
                }
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String actionCommand = vae.getActionCommand();
        if ("CANCEL".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
        } else if ("OK".equals(actionCommand)) {
            // The dialog closes with OK only when the save reports success; a failed save leaves
            // it open.
            boolean pass = saveRecordAction();
            if (pass) {
                ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, null);
            }
        } else if ("langChanged".equals(actionCommand)) {
            // A language change recomputes the header description, the info text and every tree
            // node label from the message keys kept in nodeMessMap.
            SqlTable coremobileapp = getEntity().getMainData();
            Module module = CawGlobal.getModule(getMenuCode());
            coremobileapp.setValue(1, "desc", CawGlobal.getMess(module.getMess()));
            controller.setVariable("coreMobileAppInfo", CawGlobal.getMess("ce01_core.coreMobileAppInfo").replace("%tranType%", CawGlobal.getMess(module.getMess())));
            List<ZTreeSimpleNode> treeNode = fieldTree.getNode();
            for (int i = 0; i < treeNode.size(); i++) {
                String nodeKey = treeNode.get(i).getKey();
                treeNode.get(i).setName(CawGlobal.getMess(nodeMessMap.get(nodeKey)));
            }
            WebUtil.update("coremobileappt");
        }
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String compId = event.getComponentId();
        if (event.getStSearch().equals("lookupformat")) {
            FormatCond cond = new FormatCond();
            cond.setLeftField("stKey");
            String stKey = "";
            if ("coremobileappt".equals(compId)) {
                int rowIndex = event.getLookupAction().getRowIndex();
                SqlTable coremobileappt = getEntity().getSubDatas().get("coremobileappt");
                String fieldName = coremobileappt.getString(rowIndex, "fieldName");
                if (!patternMap.containsKey(fieldName)) {
                    return;
                }
                StSearchInfo searchInfo = CawGlobal.getSearchInfo(patternMap.get(fieldName));
                if (searchInfo != null) {
                    stKey = searchInfo.getStKey();
                }
            }
            cond.setRightField(stKey);
            event.getLookupAction().getParam().getAppendConds().add(cond);
        } else if ("coremobiletemplate".equals(compId)) {
            int rowIndex = event.getLookupAction().getRowIndex();
            String columnName = event.getLookupAction().getFrom();
            SqlTable coremobiletemplate = getEntity().getSubDatas().get("coremobiletemplate");
            // Template choices are limited to the current menu code, active templates and the
            // row's tranBeId. They must also be open to all (userRole 0) or granted in templateur
            // to the current user or to one of that user's roles.
            if ("templateId".equals(columnName)) {
                long beId = coremobiletemplate.getLong(rowIndex, "tranBeId");
                appendConds.add(MacUtil.simpleCond("menuCode", "=", getMenuCode()));
                appendConds.add(MacUtil.simpleCond("inactive", "=", "0"));
                appendConds.add(MacUtil.simpleCond("beId", "=", String.valueOf(beId)));
                // #coreTemplate# 代表主表
                long useId = CawContext.getUser().getUid();
                String roleCond = "userRole = 0 or exists(select 1 from templateur t " +
                        "where t.hId = #coreTemplate#.id and (t.userId = " + useId + " or t.roleId in(select U.roleId from userrole U where U.hId = " + useId + ") ))";
                appendConds.add(MacUtil.simpleCond(roleCond));
            }
        }
    }

    /**
     * Lookup results from lookupformat get the same addDupCol treatment that prepareData applies.
     */
    public void lookupData(LookupDecorateEvent event) {
        if (event.getStSearch().equals("lookupformat")) {
            SqlTable myTable = (SqlTable) event.getSource();
            myTable.addDupCol("desc", "code");
        }
    }

    /**
     * Inner, non-static listener that reads the bean's entity directly; it is registered on both
     * tables.
     */
    class ActionListener implements TableActionListener, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
            if (tableName.equals("coremobileappt")) {
                SqlTable coremobileappt = getEntity().getSubDatas().get("coremobileappt");
                String fieldName = coremobileappt.getValueStr(rowIndex, "fieldName");
                if (columnName.equals("fieldName")) {
                    return false;
                }
                if (columnName.equals("required")) {
                    return !coremobileappt.getBoolean(rowIndex, "sysRequired");
                }
                if (columnName.equals("fieldRequired")) {
                    // Example: a system-required "x.manId" row with required checked gives (false
                    // || true) && true = editable. A system-required "x.cusId" row gives (false ||
                    // false) = locked.
                    return (!coremobileappt.getBoolean(rowIndex, "sysRequired") || !isFieldRequired(fieldName)) &&
                            (coremobileappt.getBoolean(rowIndex, "required"));
                }
                if (columnName.equals("lookupFormat") && !patternMap.containsKey(fieldName)) {
                    return false;
                }
            }
            return getEntity().getMainData().getBoolean(1, "allowMod");
        }

        @Override
        public void afterAction(TableAction action) {
            // After a select-all toggle, every row that is not required has fieldRequired cleared,
            // keeping the same rule as valueChange. coremobileappt is reloaded whichever table
            // fired the event.
            if (action.getActionType().equals(TableAction.ActionType.selectAllChange)) {
                String tableName = action.getEditTable().getTableName();
                SqlTable coremobileappt = getEntity().getSubDatas().get("coremobileappt");
                if (tableName.equals("coremobileappt")) {
                    for (int rec = 1; rec <= coremobileappt.size(); rec++) {
                        if (!coremobileappt.getBoolean(rec, "required")) {
                            coremobileappt.setValue(rec, "fieldRequired", false);
                        }
                    }
                }
                MacWebUtil.reloadEditTable("coremobileappt");
            }
        }
    }

    public TreeComboData getFieldTree() {
        return fieldTree;
    }

    public void setFieldTree(TreeComboData fieldTree) {
        this.fieldTree = fieldTree;
    }

    public TableData getCoremobileapptData() {
        return coremobileapptData;
    }

    public void setCoremobileapptData(TableData coremobileapptData) {
        this.coremobileapptData = coremobileapptData;
    }

    public TableData getCoremobiletemplateData() {
        return coremobiletemplateData;
    }

    public void setCoremobiletemplateData(TableData coremobiletemplateData) {
        this.coremobiletemplateData = coremobiletemplateData;
    }

    /**
     * The key is split on dots. It is required when the dictionary marks table.column required, or
     * always when the column is cusId, venId or manId; for example "t.venId" gives true. A key
     * without a dot is never required.
     */
    private boolean isRequired(String nodeKey) {
        boolean required = false;
        String[] arrays = nodeKey.split("\\.");
        if (arrays != null && arrays.length >= 2) {
            required = MacUtil.isFieldRequired(arrays[0], arrays[1]);
            if (MacUtil.isIn(arrays[1], "cusId", "venId", "manId")) {
                return true;
            }
        }
        return required;
    }

    /**
     * Returns false only for keys ending ".manId", so manId rows are forced required while their
     * fieldRequired stays optional.
     */
    private boolean isFieldRequired(String nodeKey) {
        return !nodeKey.endsWith(".manId");
    }
}
