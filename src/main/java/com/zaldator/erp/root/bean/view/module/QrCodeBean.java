/*
 * Backs a view-scoped JSF screen for QR code settings. It mirrors logo and link choices of the
 * main record in controller variables and keeps the "qrcoderule" grid, whose visible and editable
 * columns follow the QR type. It also builds a tree of text fields from the module named by the
 * record's code, and fills a quick-look table of rules for the modules checked in a tree, either
 * directly or on a background thread. prepareData runs after create and read, and valueChange and
 * actionPerformed dispatch on component ids and commands. textFieldMap supplies row labels to both
 * the bean and its grid listener.
 */
package com.zaldator.erp.root.bean.view.module;

import com.zaldator.bean.decorator.VersionCompareDecorator;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.tp.tree.QuickTreeModuleBean;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.EntityDiffDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.DatePattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.NumberPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.tree.DefaultTreeNode;
import com.zaldator.erp.root.share.interfaces.local.QrCodeLocal;
import com.zaldator.erp.root.share.lib.MacBarcodeLib;
import com.zaldator.erp.root.share.util.RootUtil;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.FieldLocator;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.component.tree.event.TreeBehaviorEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "coreQrCode")
@ViewScoped
public class QrCodeBean extends QuickTreeModuleBean implements VersionCompareDecorator{

    private static final long serialVersionUID = 1L;

    /**
     * Written by the refresh thread and read by request threads; volatile makes the newly assigned
     * table visible to readers.
     */
    private volatile SqlTable ruleQuickLookTable;
    /**
     * Rebuilt from scratch by updateTreeField each time the record's code, language or module
     * changes.
     */
    TreeComboData textFieldTree = new TreeComboData();
    /**
     * Keys of text fields whose default pattern is "charMax"; reset on every tree rebuild.
     */
    HashSet<String> memofields = new HashSet<>();
    /**
     * Maps a tree key such as "table.col" or "table.col.c" to its label; updateTreeField only adds
     * entries, so keys from modules shown earlier in the view stay.
     */
    HashMap<String, String> textFieldMap = new HashMap<>();
    
    /**
     * The thread of the latest refresh; transient so it is not serialized with the view state, and
     * interrupted by checkWaitAction when a new refresh starts.
     */
    private transient Thread waitThread = null;

    public QrCodeBean() {
        initName("erp/root/qrCode", "code");
    }

    @Override
    protected void initialized() {
        super.initialized();
        setTabTitle("ce01_root.qrCode");
        // Filled at startup so the quick-look table has data on first render; the listener then
        // governs which grid cells are visible and editable.
        initQuickLookTable();
        getTableModel("qrcoderule").addListener(new ActionListener());
        if (StringLib.isEmpty(getTabTitle())) {
            setTabTitle("ce01_root.qrCode");
        }
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData();
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        prepareData();
    }

    /**
     * Resets all controller variables to defaults, then, for a stored record, turns on the logo
     * source whose field is non-empty; for example a record with only logoUrl set gives useLogoUrl
     * true and the other two false.
     */
    protected void prepareData() {
        controller.setVariable("useLogoGallery", false);
        controller.setVariable("useLogoUpload", false);
        controller.setVariable("useLogoUrl", false);
        controller.setVariable("linkUrl", "");
        controller.setVariable("logoCode", "");
        controller.setVariable("imageCode", "");
        controller.setVariable("barcodeContent", "");
        // An id of 0 means an unsaved record, which keeps the defaults.
        if (getMainData().getLong(1, "id") != 0l) {
            controller.setVariable("useLogoGallery", !StringLib.isEmpty(getMainData().getValueStr(1, "logoGallery")));
            controller.setVariable("useLogoUpload", !StringLib.isEmpty(getMainData().getValueStr(1, "logoUpload")));
            controller.setVariable("useLogoUrl", !StringLib.isEmpty(getMainData().getValueStr(1, "logoUrl")));
            // For link codes the URL lives in row 1 of the rule grid, where updateLinkUrl stores
            // it.
            if(isQrTypeLink())
                controller.setVariable("linkUrl", getEntity().getData("qrcoderule").getValueStr(1, "linkUrl"));
            RootUtil.changeOrder(getEntity().getData("qrcoderule"), "priority");
            getTableModel("qrcoderule").setAppendData(true);
        }
        updateTreeField();
    }

    /**
     * Copies the linkUrl variable back into row 1 of the grid, adding a row first when the grid is
     * empty so row 1 exists.
     */
    public void updateLinkUrl() {
        if (this.isQrTypeLink()) {
            SqlTable qrcoderule = getEntity().getData("qrcoderule");
            if (qrcoderule.size() == 0) qrcoderule.addRow();
            qrcoderule.setValue(1, "linkUrl", controller.getVariable("linkUrl"));
        }
    }

    @Override
    public boolean beforeSaveAction(ModuleAction action) {
        // The URL is moved into the grid before the superclass save runs so it is saved with the
        // rules; a false check stops the save.
        if (this.chkUrlValid()) {
            updateLinkUrl();
            return super.beforeSaveAction(action);
        }
        return false;
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
    }

    /**
     * Opens the settings of the saved module both on the server and in the browser; the name goes
     * through escapeJs because it is placed inside a single-quoted script string.
     */
    public void afterSaved(ModuleAction event) {
        String moduleName = getMainData().getString(1, "code");
        openModuleSetting(moduleName);
        FacesUtil.getAssistant().execute("coreQrCode.openModuleSetting('" + escapeJs(moduleName) + "');");
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        // Toggling useQrCode re-renders the whole main view, since the rest of the form depends on
        // it.
        if ("mainqrcode_useQrCode".equals(component.getId())) {
            getTableModel("qrcoderule").setAppendData(true);
            WebUtil.update( new String[]{"mainView"});
        } else if ("mainqrcode_qrType".equals(component.getId())) {
            // A new QR type empties the grid and the link URL, because text, link and vcard rules
            // use different columns.
            getTableModel("qrcoderule").clear();
            getTableModel("qrcoderule").setAppendData(true);
            controller.setVariable("linkUrl", "");
            WebUtil.update( new String[]{"mainFooter"});
        } else if ("mainqrcode_useLogo".equals(component.getId())) {
            // Switching useLogo resets the choice to the gallery and clears all logo fields.
            this.updateLogoVar("");
        } else if (isIn(component.getId(), "useLogoGallery", "useLogoUpload", "useLogoUrl")) {
            this.updateLogoVar(component.getId());
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            // The grid row is found through the cell's row id in the table model, not the cell's
            // display row.
            int rowIndex = getEditTableRowIndex(eTable);
            SqlTable qrcoderule = this.getEntity().getData("qrcoderule");
            if (component.getId().equals("qrcoderule")) {
                // A new text field invalidates the value, the label flag and the label tied to the
                // old field.
                if (eTable.getCellColumnName().equals("textField")) {
                    qrcoderule.setValue(rowIndex, "textValue", "");
                    qrcoderule.setValue(rowIndex, "textUseLabel", false);
                    qrcoderule.setValue(rowIndex, "textLabel", "");
                } else if (eTable.getCellColumnName().equals("textUseLabel")) {
                    // Turning the flag on copies the field's label from textFieldMap; a key
                    // missing from the map gives null.
                    if (!ConvertLib.toBoolean(vce.getNewValue())) {
                        qrcoderule.setValue(rowIndex, "textLabel", "");
                    } else {
                        qrcoderule.setValue(rowIndex, "textLabel",
                                textFieldMap.get(qrcoderule.getValueStr(rowIndex, "textField")));
                    }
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
            int rowIndex = eTable.getCellRow();
            // The clicked row index is used directly on ruleQuickLookTable to find the module,
            // which is passed to the browser's beforeClickRow.
            if ("quickLookOpen".equals(command)) {
                String moduleName = ruleQuickLookTable.getString(rowIndex,"moduleName");
                FacesUtil.getAssistant().execute("coreQrCode.beforeClickRow('" + escapeJs(moduleName) + "');");
            }
        } else if ("afterClickRow".equals(command)) {
            // The module name arrives as a request parameter rather than from the grid.
            String moduleName = FacesUtil.getRequestParamMap(FacesUtil.getContext()).get("moduleName");
            openModuleSetting(moduleName);
            // a new record has its module's name only now: its text fields are that module's
            updateTreeField();
            FacesUtil.getAssistant().execute("coreQrCode.openModuleSetting('" + escapeJs(moduleName) + "');");
        } else if ("btn_preview".equals(command)) {
            if (this.chkUrlValid()) {
                updateLinkUrl();
                SqlTable qrcoderule = this.getEntity().getData("qrcoderule");
                // Renumbers priority in current row order before building the preview; three rows
                // get 1, 2 and 3.
                for(int i=1; i<=qrcoderule.size(); i++) qrcoderule.setValue(i,"priority",i);
                // The generated image string and the record's barcode content go into variables,
                // and only the preview panel is re-rendered.
                String imageCode = MacBarcodeLib.genPreviewBarcodeImage(this.getMainData(), qrcoderule);
                controller.setVariable("imageCode", imageCode);
                controller.setVariable("barcodeContent", this.getMainData().getValueStr(1, "barcodeContent"));
                WebUtil.update( new String[]{"previewPanel"});
            }
        } else if ("refresh".equals(command)) {
            refresh();
        } else if ("afterRefresh".equals(command)) {
            afterRefresh();
        } else if ("langChanged".equals(command)) {
            updateTreeField();
        }
    }

    public SqlTable getRuleQuickLookTable() {
        return ruleQuickLookTable;
    }

    public void setRuleQuickLookTable(SqlTable ruleQuickLookTable) {
        this.ruleQuickLookTable = ruleQuickLookTable;
    }

    public TreeComboData getTextFieldTree() {
        return textFieldTree;
    }

    public void setTextFieldTree(TreeComboData textFieldTree) {
        this.textFieldTree = textFieldTree;
    }

    public boolean isUseQrCode() {
        return getMainData().getBoolean(1, "useQrCode");
    }
    public boolean isQrTypeText() {
        return getMainData().getValueStr(1,"qrType").equals("text");
    }
    public boolean isQrTypeLink() {
        return getMainData().getValueStr(1,"qrType").equals("link");
    }
    public boolean isQrTypeVcard() {
        return getMainData().getValueStr(1,"qrType").equals("vcard");
    }
    public boolean isUseLogo() {
        return getMainData().getBoolean(1, "useLogo");
    }

    /**
     * Rebuilds the quick-look table on the request thread whenever the module tree's checks
     * change.
     */
    public void handlerTreeChecked(TreeBehaviorEvent event) {
        initQuickLookTable();
        WebUtil.update( new String[]{"ruleQuickLookTable"});
    }

    /**
     * Collects the keys and captions of checked leaf nodes, asks the EJB for their rules, then
     * adds a "module" column showing each row's caption, or the raw module name when no checked
     * node matches. Returns without change when no EJB is available; a null result from the EJB is
     * stored as is.
     */
    public void initQuickLookTable() {
        QrCodeLocal ejb = RootUtil.getQrCodeEJB();
        if (ejb == null) return;
        List<String> moduleList = new ArrayList<>();
        HashMap<String, String> moduleMap = new HashMap<>();
        for (DefaultTreeNode node : this.getQuickLookTree().getAllChild()) {
            if (!node.isFolder() && node.isChecked()) {
                moduleList.add(node.getTreeNodeKey());
                moduleMap.put(node.getTreeNodeKey(), node.getTreeNodeMess());
            }
        }
        SqlTable table = ejb.getQuickLookTable(moduleList);
        if (table!=null) {
            table.addField(new SqlTableField("module", String.class));
            for (int i = 1; i <= table.size(); i++) {
                String moduleName = table.getString(i,"moduleName");
                String mess = moduleMap.containsKey(moduleName)? moduleMap.get(moduleName) : moduleName;
                table.setValue(i, "module", mess);
            }
        }
        synchronized (this) {
            // Held under the bean's lock and skipped once the thread is interrupted, so a refresh
            // superseded by checkWaitAction discards its result instead of overwriting the newer
            // one.
            if (!Thread.currentThread().isInterrupted()) ruleQuickLookTable = table;
        }
    }

    /**
     * Interrupts any running refresh, registers a long-request key, reloads the table on a new
     * thread that posts true under that key when done, and hands the key to the client as a
     * callback parameter for the later afterRefresh command.
     */
    public void refresh() {
        checkWaitAction();
        String longReqKey = LongRequestLib.addLrCache();
        waitThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	initQuickLookTable();
                LongRequestLib.putResult(longReqKey, true);
            }
        });
        waitThread.start();
        FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);
    }

    public void afterRefresh() {
        String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
        LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
        // Re-renders the table only when a cache entry exists for the key the client sent back.
        if (longReqCache != null) {
            WebUtil.update(new String[] { "ruleQuickLookTable" });
        }
    }

    /**
     * An empty command selects the gallery and clears the other two flags; otherwise the two flags
     * other than the command are cleared and the chosen one keeps the value the component set. For
     * example "useLogoUrl" sets the gallery and upload flags to false. All three logo fields are
     * emptied in both cases.
     */
    public void updateLogoVar(String command) {
        if (command.isEmpty()) {
            controller.setVariable("useLogoGallery", true);
            controller.setVariable("useLogoUpload", false);
            controller.setVariable("useLogoUrl", false);
            getMainData().setValue(1, "logoGallery", "");
            getMainData().setValue(1, "logoUpload", "");
            getMainData().setValue(1, "logoUrl", "");
        } else {
            if (!command.equals("useLogoGallery")) controller.setVariable("useLogoGallery", false);
            if (!command.equals("useLogoUpload")) controller.setVariable("useLogoUpload", false);
            if (!command.equals("useLogoUrl")) controller.setVariable("useLogoUrl", false);
            getMainData().setValue(1, "logoGallery", "");
            getMainData().setValue(1, "logoUpload", "");
            getMainData().setValue(1, "logoUrl", "");
        }
        WebUtil.update(new String[]{"displayFormat"});
    }

    

    public boolean chkUrlValid() {
        return true;
    }

    /**
     * Starts the tree with a "--" entry and a user-defined string entry, then adds one parent node
     * per plain table of the module named by the record's code, with child nodes for its usable
     * columns.
     */
    public void updateTreeField() {
        textFieldTree = new TreeComboData();
        textFieldTree.addNode(new TreeComboNode("^v^", "", "--", ""));
        textFieldTree.addNode(new TreeComboNode("udfStr", "", CawGlobal.getMess("ce01_root.udfString"), "udfStr"));
        memofields = new HashSet<>();

        String key = getMainData().getString(1, "code");
        Module module = CawGlobal.getModule(key);
        // With no matching module the tree keeps only the two fixed entries and the tab title is
        // left unchanged.
        if (module == null) return;
        TreeComboNode cNode;
        for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {
            MdTable mdTable = entry.getValue();
            // Tables with a component type are skipped, so only plain tables offer fields.
            if (!mdTable.getCpnType().isEmpty()) continue;
            DdTable ddTable = CawGlobal.getDDTable(entry.getKey());
            String pKey = entry.getKey();
            textFieldTree.addNode(new TreeComboNode(pKey, "", CawGlobal.getMess(ddTable.getMess()), null));
            for (DdColumn col : ddTable.getColumn().values()) {
                // Columns flagged skipLookup, sys or buildin never appear in the tree.
                if (col.isSkipLookup() || col.isSys() || col.isBuildin()) continue;
                String fKey = entry.getKey() + "." + col.getName();
                CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
                // Text columns and columns with a date or number pattern give one node keyed
                // "table.col".
                if (col.getType().equals("varchar") || col.getType().equals("text")
                        || (pattern != null && (pattern instanceof DatePattern || pattern instanceof NumberPattern))) {
                    textFieldTree.addNode(new TreeComboNode(fKey, pKey, CawGlobal.getMess(col.getMess()), fKey));
                    textFieldMap.put(fKey, CawGlobal.getMess(col.getMess()));
                    if (col.getDefPattern().equals("charMax")) memofields.add(fKey);
                } else if (pattern != null && pattern instanceof LookupPattern) {
                    // lookup fields offer both their code and their description
                    String messc = CawGlobal.getMess(col.getMess()) + "." + CawGlobal.getMess("core.code");
                    String messd = CawGlobal.getMess(col.getMess()) + "." + CawGlobal.getMess("core.desc");
                    cNode = new TreeComboNode(fKey + ".c", pKey, messc, fKey + ".c");
                    textFieldTree.addNode(cNode);
                    cNode = new TreeComboNode(fKey + ".d", pKey, messd, fKey + ".d");
                    textFieldTree.addNode(cNode);
                    textFieldMap.put(fKey + ".c", messc);
                    textFieldMap.put(fKey + ".d", messd);
                }
            }
        }
        // The tab title becomes the caption code of the tree node for this module.
        setTabTitle(this.getNodeByModule(key).getTreeNodeMessCode());
    }

    /**
     * Converts the current cell's row id into a row index of that grid's model.
     */
    public int getEditTableRowIndex(EditTable eTable) {
        return getTableModel(eTable.getTableName()).getRowIndex(eTable.getCellRowid());
    }

    /**
     * Exact, case-sensitive match against any of the given keys; no keys gives false.
     */
    public boolean isIn(String name, String ... keys) {
        for (String key : keys) if (key.equals(name)) return true;
        return false;
    }
    
    /**
     * Compares only linkUrl in row 1 of both rule grids. Returns null when either grid is missing
     * or empty, an empty list when the URLs match, and otherwise one locator carrying the compared
     * value: ADD when the compared URL is empty, DEL when the current one is empty, MOD otherwise.
     */
    public List<FieldLocator> versionCompare(SqlEntity entity, SqlEntity comparedEntity) {
        SqlTable qrcoderule = entity.getData("qrcoderule");
        SqlTable v_qrcoderule = comparedEntity.getData("qrcoderule");
        if(qrcoderule != null && qrcoderule.size() != 0 && v_qrcoderule != null && v_qrcoderule.size() != 0){
            List<FieldLocator> fls = new ArrayList<>();
            String linkUrl = qrcoderule.getString(1, "linkUrl");
            String v_linkUrl = v_qrcoderule.getString(1, "linkUrl");
            
            if(!linkUrl.equals(v_linkUrl)){
                FieldLocator fl = new FieldLocator("linkUrl");
                fl.setData("value", v_linkUrl);
                if(v_linkUrl.isEmpty()){
                    fl.setData("diffMode", EntityDiffDto.DiffMode.ADD.toString());
                }else if(linkUrl.isEmpty()){
                    fl.setData("diffMode", EntityDiffDto.DiffMode.DEL.toString());
                }else{
                    fl.setData("diffMode", EntityDiffDto.DiffMode.MOD.toString());
                }
                fls.add(fl);
            }
            return fls;
        }      
        return null;
    }

    /**
     * Inner listener on the rule grid that reads the bean's QR type and data; it is Serializable
     * so it can be stored with the view-scoped bean.
     */
    class ActionListener implements TableActionListener, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Text columns show only for text codes and vcard columns only for vcard codes; every
         * other column stays visible.
         */
        public boolean isCellVisible(String tableName, String columnName) {
            if (tableName.equals("qrcoderule")) {
                if (isIn(columnName, "textField", "textValue", "textUseLabel", "textLabel")) {
                    return isQrTypeText();
                } else if (isIn(columnName, "vcardAField", "vcardVField", "vcardLabel")) {
                    return isQrTypeVcard();
                }
            }
            return true;
        }

        /**
         * While textField is empty, value, flag and label are all locked. Once a field is set,
         * textValue is editable only for "udfStr" and textLabel only when textUseLabel is on. For
         * example, field "ord.no" with the flag off allows neither value nor label.
         */
        public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
            if (tableName.equals("qrcoderule")) {
                SqlTable qrcoderule = getEntity().getData(tableName);
                if (isIn(columnName, "textValue","textUseLabel","textLabel") && qrcoderule.getValue(rowIndex, "textField").equals("")) {
                    return false;
                } else if (isIn(columnName, "textValue")) {
                    return qrcoderule.getValue(rowIndex, "textField").equals("udfStr");
                } else if (isIn(columnName, "textLabel")) {
                    return qrcoderule.getBoolean(rowIndex, "textUseLabel");
                }
            }
            return true;
        }
        
        /**
         * After a select-all toggle on textUseLabel, each row gets its field's label or an empty
         * label, matching the per-row rule in valueChange; any select-all change redraws the grid.
         */
        public void afterAction(TableAction action) {
            if(action.getActionType().equals(TableAction.ActionType.selectAllChange)) {
                EditTable eTable = action.getEditTable();
                String tableName = eTable.getTableName();
                String columnName = eTable.getCellColumnName();
                SqlTable data = getEntity().getData(tableName);
                if (tableName.equals("qrcoderule") && "textUseLabel".equals(columnName)) {
                    for (int i=1;i<=data.size();i++) {
                        if(data.getBoolean(i, columnName)) {
                            data.setValue(i, "textLabel", textFieldMap.get(data.getValueStr(i, "textField")));
                        }
                        else {
                            data.setValue(i, "textLabel", "");
                        }
                    }
                }
                eTable.fireTableDataChanged();
            }
        }
        
   
    }

    /**
     * Only sets the interrupt flag; the running thread still finishes its query, and
     * initQuickLookTable checks the flag just before storing the result.
     */
    private void checkWaitAction() {
        if (waitThread != null && waitThread.isAlive()) {
            waitThread.interrupt();
        }
    }

    private static String escapeJs(String value) {
        String str = String.valueOf(value);
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '/'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
