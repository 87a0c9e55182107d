/*
 * Backs the analysis code setup screen, where each row of the aicodesetting table maps a numbered
 * analysis code to a source module or custom lookup, display columns, per-language labels and an
 * optional dependency on another code. Reading or refreshing the record runs prepareData, which
 * adds display columns, fetches the AI message texts over REST into messConfig and rebuilds two
 * dependency combo caches keyed by aiCode. Edit-table buttons open a source browser or a column
 * dialog, and the source choice comes back through dialogCallback using actionCommand and view
 * variables set in actionPerformed. Label edits collect in messConfig, which beforeSave hands to
 * the save action.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.bean.CawBeanUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.module.query.ColSelectResult;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.ac.share.interfaces.local.AICodeConfigLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.ac.share.meta.extaicodeconfig.AIField;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import org.apache.http.HttpResponse;

@ManagedBean(name = "acAiCodeConfig")
@ViewScoped
public class AICodeConfigBean extends FinanceModuleBean {
    private static final long serialVersionUID = 3666737527270287359L;
    /**
     * Maps each row's "Analysis Code N" label to its id as a string, in row order, filled by
     * prepareData.
     */
    private Map<String, String> aiCodeItems = new LinkedHashMap<>();
    /**
     * Last command seen by actionPerformed; dialogCallback reads it to tell a module-source pick
     * from a custom-lookup pick.
     */
    private String actionCommand;
    /**
     * Each language key here is used as a column name both in aicodesetting and in messConfig, so
     * the two tables stay aligned by these keys.
     */
    private List<MyMessLang> langList = new ArrayList<>();
    /**
     * Message rows for the AI codes as returned by the message service, edited in place by
     * changeMess and passed to the save action in beforeSave.
     */
    private SqlTable messConfig = new SqlTable();
    /**
     * Name of the view variable that carries the edited row index from actionPerformed to
     * dialogCallback.
     */
    private static final String currentRowIndex = "currentRowIndex";
    /**
     * Combo options for each row's dependAiCode cell, keyed by that row's aiCode and filled by
     * refreshDependAiCodeOption.
     */
    public Map<Integer, List<OptionItem>> dependAiCodeComboMap = new HashMap<>();
    /**
     * Combo options for each row's dependCol cell, keyed by that row's aiCode and filled by
     * refreshDependColOption.
     */
    public Map<Integer, List<OptionItem>> dependColComboMap = new HashMap<>();

    /**
     * Copies the configured i18n languages once per view, before any table columns are built from
     * them.
     */
    public AICodeConfigBean() {
        MessInfo messInfo = MessLib.getMessInfo();
        for (MyMessLang ml : messInfo.getI18nLangList()) {
            langList.add(ml);
        }
    }

    @Override
    protected void initialized() {
        super.initialized();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        // The configuration is kept as a single record, so the first row found with a non-zero id
        // is loaded at once and the main view redrawn.
        super.afterCreated(action);
        SqlTable sqlTable = ErpQueryUtil.searchDataByCond("aicodeconfig", "id != 0");
        if (sqlTable != null && sqlTable.size() > 0) {
            getModuleController().readRecord(sqlTable.getLong(1, "id"));
            WebUtil.update(new String[] { "mainView" });
        }
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Only a read whose status flag is true triggers prepareData; a missing flag counts as
        // false.
        if((boolean)action.getDataOrDefault(ModuleAction.ActionParam.status,false)){
            prepareData();
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData();
    }

    @Override
    public boolean footerCellVisible(String tableName, String fieldName) {
        // The custom lookup button column is hidden when the erp_extAICodeConfig cache is absent
        // or has no keys, since there would be nothing to pick from.
        if (tableName.equals("aicodesetting")) {
            if (!CawCache.isCacheExist("erp_extAICodeConfig") ||
                    CawCache.getCache("erp_extAICodeConfig").getKeys().size() <= 0) {
                if ("sourceSettingLookup".equals(fieldName)) {
                    return false;
                }
            }
        }
        return super.footerCellVisible(tableName, fieldName);
    }

    @Override
    public boolean footerCellEditable(String tableName, int row, String fieldName) {
        // Once a code has dependency data in transactions (hasAnalyDependData), its dependAiCode
        // and dependCol cells become read-only.
        if (isIn(tableName, "aicodesetting")) {
            if (fieldName.equals("dependAiCode")) {
                return !getEntity().getData(tableName).getBoolean(row, "hasAnalyDependData");
            } else if (fieldName.equals("dependCol")) {
                return !getEntity().getData(tableName).getBoolean(row, "hasAnalyDependData");
            }
        }
        return super.footerCellEditable(tableName, row, fieldName);
    }

    @Override
    public List<OptionItem> getFooterComboOption(String tableName, int row, String fieldName) {
        // Dependency combos are served from the per-aiCode caches and are not rebuilt here, so
        // they show whatever the last refresh produced.
        if (tableName.equals("aicodesetting")) {
            SqlTable aiCodeTable = getEntity().getData("aicodesetting");
            if (fieldName.equals("dependAiCode")) {
                return getDependAiCodeOption(aiCodeTable, row);
            }else if (fieldName.equals("dependCol")) {
                return getDependColOption(aiCodeTable, row);
            }
        }
        return super.getFooterComboOption(tableName, row, fieldName);
    }

    /**
     * Must run after a record is loaded: it adds the extra columns, then fills every row's
     * display, label and dependency data before sorting rows by aiCode.
     */
    public void prepareData() {
        initSettingTable();
        SqlTable aiCodeTable = getEntity().getData("aicodesetting");

        // Three message codes per analysis number are requested in one ';'-separated query; for
        // number 1 the list starts "ce01_core.AI1;ce01_core.dummyAI1;ce01_core.fmAI1".
        RestfulWs ws = WsFactory.createWS("mess/getMessInfo", WsType.get);
        String messCodeList = "";
        for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
            messCodeList += StringLib.isEmpty(messCodeList) ? "ce01_core.AI" + i : ";ce01_core.AI" + i;
            messCodeList += StringLib.isEmpty(messCodeList) ? "ce01_core.dummyAI" + i : ";ce01_core.dummyAI" + i;
            messCodeList += StringLib.isEmpty(messCodeList) ? "ce01_core.fmAI" + i : ";ce01_core.fmAI" + i;
        }
        ws.addQueryParam("messCode", messCodeList);
        HttpResponse response = ws.sendRequest();
        // When the request fails, messConfig keeps its earlier contents instead of being cleared.
        if (WsFactory.isResponseOK(response)) {
            messConfig = WsFactory.resolveResponseAsSqlTable(response);
        }

        if (aiCodeTable != null && aiCodeTable.size() > 0) {
            for (int i = 1; i <= aiCodeTable.size(); i++) {
                aiCodeTable.setValue(i, "aiCodeDisplay", "Analysis Code " + aiCodeTable.getLong(i, "aiCode"));
                aiCodeTable.setValue(i, "source", aiCodeTable.getString(i, "source"));
                // Rows picked from a module take their label from the menu message, while
                // custom-lookup rows use the AIField description; an unknown AIField leaves
                // sourceDisplay as it was.
                if (!aiCodeTable.getBoolean(i, "useLookup")) {
                    aiCodeTable.setValue(i, "sourceDisplay", getMenuMess(null, aiCodeTable.getString(i, "source")));
                }else{
                    AIField aiField = FinanceUtil.getAIField(aiCodeTable.getString(i, "source"));
                    if(aiField!=null){
                        aiCodeTable.setValue(i, "sourceDisplay", CawGlobal.getMess(aiField.getDesc()));
                    }
                }
                // The lookup key is the row's aiCode value. It matches "ce01_core.AI" + aiCode,
                // the same key that changeMess uses.
                SqlTable curMess = getMessConfig(messConfig, aiCodeTable.getValueStr(i, "aiCode"));
                if (curMess != null && curMess.size() > 0) {
                    // Each language column gets the text from the matching message row, so the
                    // grid shows the labels that will be saved.
                    for (int n = 0; n < langList.size(); n++) {
                        String langCode = langList.get(n).getKey();
                        aiCodeTable.setValue(i, langCode, curMess.getString(1, langCode));
                    }
                }
                getAICodeItems().put(aiCodeTable.getValueStr(i, "aiCodeDisplay"), aiCodeTable.getValueStr(i, "id"));
                String colList = aiCodeTable.getString(i,"selectCols");
                String tableTemp = ConvertLib.toString(aiCodeTable.getValue(i, "source"));
                // The stored comma list of column codes is turned into their translated
                // descriptions for display.
                aiCodeTable.setValue(i,"selectColsDisplay",getColDescList(colList,tableTemp));
                aiCodeTable.setString(i,"sourceSetting", CawGlobal.getMess("core.edit"));
                aiCodeTable.setString(i,"sourceSettingLookup", CawGlobal.getMess("core.edit"));
                aiCodeTable.setString(i,"editTableColBtn", CawGlobal.getMess("core.edit"));
                // Both option caches for this row are rebuilt before the dependency check, and
                // chkAiCodeDependData may also flag earlier rows as used by this one.
                refreshDependAiCodeOption(aiCodeTable,i);
                refreshDependColOption(aiCodeTable,i);
                chkAiCodeDependData(aiCodeTable,i);
            }
            // The first row's id is shared through the controller variable aiCodeId.
            controller.setVariable("aiCodeId", aiCodeTable.getLong(1, "id"));
        }
        // Sorting by aiCode comes last, after every per-row lookup, so the row indexes used above
        // are the loaded order.
        List<SortField> sortFields = ListLib.newList();
        SortField sortField1 = new SortField();
        sortField1.setFieldName("aiCode");
        sortFields.add(sortField1);
        SqlTableLib.sort(sortFields, aiCodeTable);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        event.getLookupAction();
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // Stored before branching so a later dialog callback can tell which button opened the
        // lookup.
        actionCommand = command;
        if ("langChanged".equals(command)) {
            SqlTable aiCodeTable = getEntity().getData("aicodesetting");
            if (aiCodeTable != null && aiCodeTable.size() > 0) {
                for (int i = 1; i <= aiCodeTable.size(); i++) {
                    // On a language switch, sourceDisplay is rebuilt the same way as in prepareData:
                    // from the menu message, or from the AIField description for rows with
                    // useLookup set.
                    if (!aiCodeTable.getBoolean(i, "useLookup")) {
                        aiCodeTable.setValue(i, "sourceDisplay", getMenuMess(null, aiCodeTable.getString(i, "source")));
                    }else{
                        AIField aiField = FinanceUtil.getAIField(aiCodeTable.getString(i, "source"));
                        if(aiField!=null){
                            aiCodeTable.setValue(i, "sourceDisplay", CawGlobal.getMess(aiField.getDesc()));
                        }
                    }
                    aiCodeTable.setValue(i,"selectColsDisplay",getColDescList(aiCodeTable.getString(i,"selectCols"),aiCodeTable.getString(i,"source")));
                    aiCodeTable.setString(i,"sourceSetting", CawGlobal.getMess("core.edit"));
                    aiCodeTable.setString(i,"sourceSettingLookup", CawGlobal.getMess("core.edit"));
                    aiCodeTable.setString(i,"editTableColBtn",CawGlobal.getMess("core.edit"));
                    refreshDependColOption(aiCodeTable, i);
                    refreshDependAiCodeOption(aiCodeTable,i);
                }
            }
        }else if(vae.getSource() instanceof EditTable){
            EditTable eTable = (EditTable) vae.getSource();
            String curTable = eTable.getTableName();
            EditTableModel etm = getTableModel(curTable);
            int rowIndex = etm.getRowIndex(eTable.getCellRowid());
            // Both source buttons save the row index and current source as view variables, which
            // dialogCallback reads back after the browse dialog closes.
            if("sourceSetting".equals(command) || "sourceSettingLookup".equals(command)){
                SqlTable aiCodeTable = getEntity().getData("aicodesetting");
                setVariable(currentRowIndex, rowIndex);
                setVariable("curSource",aiCodeTable.getString(rowIndex,"source"));
                int aiCode = ConvertLib.toInteger(aiCodeTable.getLong(rowIndex,"aiCode"));
                boolean isUsed = checkAICodeUsed(aiCode);
                boolean hasAnalyDependData = aiCodeTable.getBoolean(rowIndex,"hasAnalyDependData");
                boolean useAnalyDependData = aiCodeTable.getBoolean(rowIndex,"useInAnalyDependData");
                // A source may not change if the code already appears in transaction tables or
                // takes part in dependency data; the dependency message wins when both apply.
                if(isUsed || hasAnalyDependData || useAnalyDependData){
                    if(hasAnalyDependData || useAnalyDependData){
                        MessageUtil.clearMessage();
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.aiCodeDependCannotModify"),true,true);
                    }else{
                        MessageUtil.clearMessage();
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.aiCodeUsedCannotModify"),true,true);
                    }
                }else{
                    // sourceSetting browses modules, sourceSettingLookup browses custom lookup
                    // entries.
                    if("sourceSetting".equals(command)){
                        MacWebUtil.browseData("aiCodeModule");
                    }else if("sourceSettingLookup".equals(command)){
                        MacWebUtil.browseData("extAICodeLookup");
                    }
                }
            }else if("editTableColBtn".equals(command)){
                SqlTable aiCodeTable = getEntity().getData("aicodesetting");
                String source = ConvertLib.toString(aiCodeTable.getValue(rowIndex,"source"));
                // The beId source is resolved through the dept module, the same mapping used by
                // getColDescList and dialogCallback.
                if("beId".equals(source)){
                    source = "dept";
                }
                // The table offering columns is the module's main table, or for a custom lookup
                // the table named by its AIField; with neither, no dialog opens.
                Module curModule = CawGlobal.getModule(source);
                String mainTableName = "";
                if(curModule!=null) {
                    mainTableName = curModule.getMainTable();
                }else{
                    AIField aiField = FinanceUtil.getAIField(source);
                    if(aiField!=null) {
                        mainTableName = aiField.getTable();
                    }
                }
                DdTable ddt = CawGlobal.getDDTable(mainTableName);
                if(ddt!=null) {
                    String colCodeList = aiCodeTable.getString(rowIndex, "selectCols");
                    CawDialog dialog = new CawDialog("/view/erp/ac/dialog/aiCodeSettingColumnDialog", "aiCodeSettingColumnDialog");
                    dialog.addParam("tarTable", mainTableName);
                    dialog.addParam("selectedCols", colCodeList);
                    dialog.addParam("rowIndex",rowIndex);
                    dialog.setCallback(new DialogCallback() {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public void processAction(CawDialog dialog) {
                            // The dialog returns the row index it was opened with, so the callback
                            // writes to that row and not to whichever cell is current.
                            ColSelectResult result = (ColSelectResult) dialog.getReturn().getResult();
                            if (result == null) {
                                return;
                            }
                            int curIndex = result.getRowIndex();
                            Set<String> selectedCols = result.getCols();
                            StringBuffer newColCodeList = new StringBuffer();
                            StringBuffer newColDescList = new StringBuffer();
                            boolean isFirst = true;
                            if(selectedCols!=null){
                                // The code column is always added to the selection, so a saved
                                // list always holds code whenever the table defines it.
                                if(!selectedCols.contains("code")){
                                    selectedCols.add("code");
                                }
                                // Codes and descriptions are built in the set's order,
                                // comma-joined, and columns not defined in the table are dropped;
                                // a null selection clears both lists.
                                for(String col:selectedCols){
                                    if(ddt.getColumn().containsKey(col)){
                                        DdColumn ddc = ddt.getColumn().get(col);
                                        if(ddc!=null){
                                            if(isFirst){
                                                isFirst = false;
                                            }else{
                                                newColCodeList.append(",");
                                                newColDescList.append(",");
                                            }
                                            newColCodeList.append(col);
                                            newColDescList.append(CawGlobal.getMess(ddc.getMess()));
                                        }
                                    }
                                }
                            }
                            String oriColList = getEntity().getData("aicodesetting").getString(curIndex,"selectCols");
                            getEntity().getData("aicodesetting").setValue(curIndex,"selectCols",newColCodeList.toString());
                            getEntity().getData("aicodesetting").setValue(curIndex,"selectColsDisplay",newColDescList.toString());
                            eTable.fireTableRowUpdate(eTable.getModel().getRowId(curIndex));
                            MacWebUtil.partialUpdateEditTable(eTable);
                            // The page is marked modified only when the stored code list actually
                            // changed.
                            if(!oriColList.equals(newColCodeList.toString())) {
                                FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(true);}");
                            }
                        }
                    });
                    WebUtil.showDialog(dialog);
                }
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String compId = component.getId();
        // Every cell edit in the settings grid is passed to changeMess with the column name as the
        // language key; for language columns this records the new label in messConfig.
        if (compId.equals("aicodesetting")) {
            EditTable eTable = (EditTable) vce.getComponent();
            String curTable = eTable.getTableName();
            String fieldName = eTable.getCellColumnName();
            EditTableModel etm = getTableModel(curTable);
            int rowIndex = etm.getRowIndex(eTable.getCellRowid());
            SqlTable aiCodeTable = getEntity().getData("aicodesetting");
            changeMess(aiCodeTable.getValueStr(rowIndex, "aiCode"), fieldName, vce.getNewValue().toString());
            // Changing the depended-on code rebuilds this row's column options and resets
            // dependCol to the first option, or to empty when none exist.
            if(fieldName.equals("dependAiCode")){
                refreshDependColOption(aiCodeTable, rowIndex);
                List<OptionItem> targetList = getDependColOption(aiCodeTable, rowIndex);
                if(targetList!=null && targetList.size()>0){
                    aiCodeTable.setValue(rowIndex,"dependCol",targetList.get(0).getValue());
                } else {
                    aiCodeTable.setValue(rowIndex,"dependCol","");
                }
                MacWebUtil.reloadEditTable("aicodesetting");
            }
        }
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        // Registers messConfig as a save parameter and puts the edited message rows in the
        // controller so the save can store label changes with the record.
        CawBeanUtil.addActionParamKey("messConfig", ModuleAction.ActionType.save);
        controller.setVariable("messConfig", messConfig);
    }
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        // Acts only on an OK lookup dialog opened by one of the two source buttons, using the row
        // index saved in actionPerformed.
        if ("lookup".equals(dialog.getDialogName())) {
            if(actionCommand.equals("sourceSetting") || actionCommand.equals("sourceSettingLookup")){
                if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                    JSONObject jResult = (JSONObject) dialog.getReturn().getResult();
                    int rowIndex = ConvertLib.toInteger(getVariable(currentRowIndex));
                    if (jResult != null && jResult.size() > 0) {
                        String newSource = jResult.getString("code");
                        // Picking the same source as before changes nothing, so labels and column
                        // choices already entered are kept.
                        if(!newSource.equals(ConvertLib.toString(getVariable("curSource")))){
                            SqlTable aiCodeTable = getEntity().getData("aicodesetting");
                            aiCodeTable.setString(rowIndex, "sourceDisplay", jResult.getString("desc"));
                            aiCodeTable.setString(rowIndex, "source", newSource);
                            String tempMess = "";
                            for (int n = 0; n < langList.size(); n++) {
                                String langCode = langList.get(n).getKey();
                                // Each language label is set to the new source's text: from the
                                // AIField message for a custom lookup, or from the menu message
                                // otherwise.
                                if(actionCommand.equals("sourceSettingLookup")){
                                    AIField field = FinanceUtil.getAIField(newSource);
                                    if(field!=null) {
                                        tempMess = CawGlobal.getMess(langCode, field.getMess());
                                    }
                                }else{
                                    String messCode = getMenuMessCode(newSource);
                                    tempMess = getMenuMess(langCode,newSource);
                                    // A menu message lookup that yields the bare message code
                                    // means no translation exists, so the label is left empty
                                    // instead.
                                    if(tempMess.equals(messCode)){
                                        tempMess = "";
                                    }
                                }
                                aiCodeTable.setValue(rowIndex, langCode, tempMess);
                                changeMess(aiCodeTable.getValueStr(rowIndex, "aiCode"), langCode, tempMess);
                            }
                            // useLookup records which kind of source was picked, and prepareData
                            // and langChanged use it to choose how to label the row.
                            if(actionCommand.equals("sourceSettingLookup")){
                                aiCodeTable.setBoolean(rowIndex,"useLookup",true);
                            }else{
                                aiCodeTable.setBoolean(rowIndex,"useLookup",false);
                            }
                            //设置缺省选择列
                            String moduleName = newSource;
                            if("beId".equals(moduleName)){
                                moduleName = "dept";
                            }
                            Module curModule = CawGlobal.getModule(moduleName);
                            String mainTableName = "";
                            if(curModule!=null) {
                                mainTableName = curModule.getMainTable();
                            }else{
                                AIField aiField = FinanceUtil.getAIField(newSource);
                                mainTableName = aiField.getTable();
                            }
                            DdTable ddt = CawGlobal.getDDTable(mainTableName);
                            if(ddt!=null && ddt.getColKeys().contains("code")) {
                                if(ddt.getColKeys().contains("desc")) {
                                    aiCodeTable.setString(rowIndex, "selectCols", "code,desc");
                                    aiCodeTable.setString(rowIndex,"selectColsDisplay",getColDescList("code,desc",moduleName));
                                }else{
                                    aiCodeTable.setString(rowIndex, "selectCols", "code");
                                    aiCodeTable.setString(rowIndex,"selectColsDisplay",getColDescList("code",moduleName));
                                }
                            }
                            // A new source changes the labels and columns other rows depend on:
                            // every other row gets fresh code options, and this row plus each row
                            // depending on this code gets fresh column options, with dependCol
                            // reset to the first.
                            long numAICode = aiCodeTable.getInteger(rowIndex,"aiCode");
                            for(int depRow:aiCodeTable){
                                long numDependAiCode = aiCodeTable.getInteger(depRow,"dependAiCode");
                                if(depRow!=rowIndex) {
                                    refreshDependAiCodeOption(aiCodeTable, depRow);
                                }
                                if((depRow==rowIndex) || (numDependAiCode == numAICode)) {
                                    refreshDependColOption(aiCodeTable, depRow);
                                    List<OptionItem> optionList = getDependColOption(aiCodeTable, depRow);
                                    if(optionList!=null && optionList.size()>0){
                                        aiCodeTable.setValue(depRow,"dependCol",optionList.get(0).getValue());
                                    } else {
                                        aiCodeTable.setValue(depRow,"dependCol","");
                                    }
                                }
                            }
                            UIComponent component = WebUtil.findComponent("aicodesetting");
                            ((EditTable)component).fireTableRowUpdate(getTableModel("aicodesetting").getRowId(rowIndex));
                            MacWebUtil.reloadEditTable("aicodesetting");
                            // Marks the client frame as modified so the user is prompted to save.
                            FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(true);}");
                        }
                    }
                }
            }
        }
    }

    public Map<String, String> getAICodeItems() {
        return aiCodeItems;
    }

    public void setAICodeItems(Map<String, String> aiCodeItems) {
        this.aiCodeItems = aiCodeItems;
    }


    public List<MyMessLang> getLangList() {
        return langList;
    }

    public void setLangList(List<MyMessLang> langList) {
        this.langList = langList;
    }

    /**
     * 初始化设置表
     */
    private void initSettingTable(){
        SqlTable aiCodeTable = getEntity().getData("aicodesetting");
        aiCodeTable.addField(new SqlTableField("id", Long.class));
        aiCodeTable.addField(new SqlTableField("aiCode", Long.class));
        aiCodeTable.addField(new SqlTableField("aiCodeDisplay", String.class));
        aiCodeTable.addField(new SqlTableField("needValidate", Boolean.class));
        aiCodeTable.addField(new SqlTableField("source", String.class));
        aiCodeTable.addField(new SqlTableField("sourceDisplay", String.class));
        aiCodeTable.addField(new SqlTableField("editTableColBtn", String.class));
        aiCodeTable.addField(new SqlTableField("selectColsDisplay", String.class));
        aiCodeTable.addField(new SqlTableField("sourceSetting", String.class));  //引用表设置
        aiCodeTable.addField(new SqlTableField("sourceSettingLookup", String.class));  //自定义引用表设置
        for (int i = 0; i < langList.size(); i++) {
            aiCodeTable.addField(new SqlTableField(langList.get(i).getKey(), String.class));
        }
        // hasAnalyDependData is set by chkAiCodeDependData and locks a row's dependency cells and
        // its source buttons.
        aiCodeTable.addField(new SqlTableField("hasAnalyDependData", Boolean.class)); //是否有交易记录中使用的依附分析代号配置
        // useInAnalyDependData marks a code that another row with dependency data depends on,
        // which also blocks changing its source.
        aiCodeTable.addField(new SqlTableField("useInAnalyDependData", Boolean.class)); //该分析代号是否已被其它分析代号引用于依附配置
    }

    /**
     * 返回系统菜单在指定语言下的描述
     */
    private String getMenuMess(String langCode, String menuCode) {
        String menuMessCode = getMenuMessCode(menuCode);
        return CawGlobal.getMess(langCode, menuMessCode);
    }

    /**
     * 返回系统菜单对应的i18n messageCode
     */
    private String getMenuMessCode(String menuCode) {
        MenuItemConfig menuItem = (MenuItemConfig) CawCache.getObject("menuCache", menuCode);
        if(menuItem==null){
            if("beId".equals(menuCode)){
                return "core.beId";
            }
            return "";
        }
        return menuItem.getMessCode();
    }

    /**
     * Linear search of the settings rows by id, giving that row's sourceDisplay, or an empty
     * string when no row matches.
     */
    private String getAISource(Long id) {
        SqlTable aiCodeTable = getEntity().getData("aicodesetting");
        for (int i = 1; i <= aiCodeTable.size(); i++) {
            if (aiCodeTable.getLong(i, "id") == id.longValue()) {
                return aiCodeTable.getString(i, "sourceDisplay");
            }
        }
        return "";
    }

    /**
     * Linear search by id giving the row's aiCode, or 0 when no row matches.
     */
    private long getAICodebyId(Long id) {
        SqlTable aiCodeTable = getEntity().getData("aicodesetting");
        for (int i = 1; i <= aiCodeTable.size(); i++) {
            if (aiCodeTable.getLong(i, "id") == id.longValue()) {
                return aiCodeTable.getLong(i, "aiCode");
            }
        }
        return 0;
    }

    /**
     * 查找messConfig里面是否该aicode的多语言代号设置
     */
    private SqlTable getMessConfig(SqlTable messConfig, String aiCode) {
        SqlTable myTable = new SqlTable();
        if (messConfig != null && messConfig.size() > 0) {
            myTable = messConfig.genEmptyTable();
            for (int row = 1; row <= messConfig.size(); row++) {
                if (messConfig.getString(row, "code").equals("ce01_core.AI" + aiCode)) {
                    SqlTableLib.copyRow(row, messConfig, myTable.addRow(), myTable);
                    return myTable;
                }
            }
            return myTable;
        } else {
            return myTable;
        }
    }

    /**
     * 更改对应aicode的多语言代号
     */
    private void changeMess(String aiCode, String langCode, String value) {
        boolean noRecord = true;
        if (messConfig != null && messConfig.size() > 0) {
            for (int row = 1; row <= messConfig.size(); row++) {
                if (messConfig.getString(row, "code").equals("ce01_core.AI" + aiCode)) {
                    messConfig.setValue(row, langCode, value);
                    messConfig.setObject(row, "lastModifyDate", DateLib.getCurTime());
                    noRecord = false;
                }
            }
        }
        if (noRecord && messConfig != null) {
            int newRows = messConfig.addRow();
            messConfig.setValue(newRows, "createUid", CawContext.getUser().getUid());
            messConfig.setObject(newRows, "createDate", DateLib.getCurTime());
            messConfig.setObject(newRows, "lastModifyDate", DateLib.getCurTime());
            messConfig.setValue(newRows, "code", "ce01_core.AI" + aiCode);
            messConfig.setValue(newRows, langCode, value);
        }
    }

    /**
     * 检查某个AICode是否已被使用
     */
    private boolean checkAICodeUsed(int aiCode) {
        List<Module> moduleList = FinanceUtil.getAICodeModuleList();
        if(moduleList!=null && moduleList.size()>0) {
            for(Module m:moduleList) {
                if(m!=null && m.getTable()!=null) {
                    for (String tableCode : m.getTable().keySet()) {
                        if(checkAICodeUsed(tableCode,aiCode)){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only tables defining the column "AI" plus the number (for code 2, "AI2") are checked, and
     * the EJB query decides whether data uses it.
     */
    private boolean checkAICodeUsed(String tableName,int aiCode){
        DdTable ddt = (DdTable) CawCache.getObject("ddCache", tableName);
        AICodeConfigLocal ejb = AcEJBLib.getAiCodeEJB();
        if(ddt!=null && ddt.getColumn().get("AI"+aiCode)!=null){
            return ejb.chkAiCodeUsed(tableName,"AI"+aiCode);
        }
        return false;
    }


    /**
     * Sets hasAnalyDependData from the EJB query for this row's aiCode, which drives the
     * editability rules and the source-change block.
     */
    private void chkAiCodeDependData (SqlTable aiCodeTable,int curRow){
        int aicode = aiCodeTable.getInteger(curRow,"aiCode");
        AICodeConfigLocal ejb = AcEJBLib.getAiCodeEJB();
        boolean hasData = ejb.chkAiCodeDependData(aicode);
        aiCodeTable.setValue(curRow,"hasAnalyDependData",hasData);
        //查找当前AICODE是否被引用作为其它代号的依附代号
        int dependAiCode = aiCodeTable.getInteger(curRow,"dependAiCode");
        // This marks the row whose aiCode equals this row's depend code, meaning the code this row
        // depends on. The flag is set only when this row has dependency data, so any row that
        // depends on the same code with data keeps it set.
        for(int i:aiCodeTable){
            if(hasData && aiCodeTable.getInteger(i,"aiCode")==dependAiCode){
                aiCodeTable.setValue(i,"useInAnalyDependData",hasData);
            }
        }
    }

    /**
     * For the four opening-balance modules, swaps the main and remark tables' message code for a
     * module-specific one; any other module or table keeps the given code.
     */
    private String getTableMess(String moduleName, String tableName, String oriTableMess){
        String resultMess = oriTableMess;
        switch(moduleName){
            case "arIni":
                if(tableName.equals("mainarini")){
                    resultMess = "ce01_ac.arIni";
                } else if(tableName.equals("remartran")){
                    resultMess = "ce01_ac.arIniRemark";
                }
                break;
            case "drIni":
                if(tableName.equals("maindrini")){
                    resultMess = "ce01_ac.drIni";
                } else if(tableName.equals("remrecreg")){
                    resultMess = "ce01_ac.drIniRemark";
                }
                break;
            case "apIni":
                if(tableName.equals("mainapini")){
                    resultMess = "ce01_ac.apIni";
                }else if(tableName.equals("remaptran")){
                    resultMess = "ce01_ac.apIniRemark";
                }
                break;
            case "dpIni":
                if(tableName.equals("maindpini")){
                    resultMess = "ce01_ac.dpIni";
                }else if(tableName.equals("rempayreg")){
                    resultMess = "ce01_ac.dpIniRemark";
                }
                break;
        }
        return resultMess;
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
        String actionName = event.getLookupAction().getLookupType();
        // For column list lookups, each result row's tableMess is translated using the
        // controller's curModule variable, so opening-balance tables get their specific names.
        if ("columnList".equals(actionName)) {
            SqlTable myResult = (SqlTable) event.getSource();
            if(myResult.size()>0){
                String curModule = (String) controller.getVariable("curModule");
                for(int i=1;i<=myResult.size();i++){
                    String tempTableMess = CawGlobal.getMess(getTableMess(curModule,
                            myResult.getString(i, "tableName"), myResult.getString(i, "tableMessCode")));
                    myResult.setString(i,"tableMess",tempTableMess);
                }
            }
        }
    }

    /**
     * Turns a comma list of column codes into their translated descriptions in the same order,
     * skipping codes the table does not define; "code,desc" gives two descriptions, and no
     * resolvable table gives an empty string.
     */
    private String getColDescList(String colCodeList, String moduleCode){
        List<String> colArray = new ArrayList<>();
        StringLib.split(colArray,colCodeList,",");
        StringBuffer colDescList = new StringBuffer();
        if("beId".equals(moduleCode)){
            moduleCode = "dept";
        }
        Module curModule = CawGlobal.getModule(moduleCode);
        String mainTableName = "";
        if(curModule!=null) {
            mainTableName = curModule.getMainTable();
        }else{
            AIField aiField = FinanceUtil.getAIField(moduleCode);
            if(aiField!=null) {
                mainTableName = aiField.getTable();
            }
        }
        DdTable ddt = CawGlobal.getDDTable(mainTableName);
        if(ddt!=null){
            boolean first = true;
            for(String col:colArray){
                if(ddt.getColumn().containsKey(col)){
                    DdColumn ddc = ddt.getColumn().get(col);
                    if(ddc!=null){
                        if(first){
                            first = false;
                        }else{
                            colDescList.append(",");
                        }
                        colDescList.append(CawGlobal.getMess(ddc.getMess()));
                    }
                }
            }
        }
        return colDescList.toString();
    }

    @Override
    public void afterSaved(ModuleAction action) {
        super.afterSaved(action);
        if(action.getActionType().equals(ModuleAction.ActionType.save)){
            if(ConvertLib.toBoolean(action.getData(ModuleAction.ActionParam.status))){

            }
        }
    }

    /**
     * 根据当前行获取其AI CODE依附代号所有可选项
     * @param aiCodeTable   AI设定表（EditTable）
     * @param curRow    当前记录行
     * @return  代号选择表（List）
     */
    public List<OptionItem> getDependAiCodeOption(SqlTable aiCodeTable,int curRow){
        // Returns the cached list for this row's aiCode, or null if it was never refreshed.
        int aiCode = aiCodeTable.getInteger(curRow, "aiCode");
        return dependAiCodeComboMap.get(aiCode);
    }

    /**
     * 刷新某行记录的AI CODE依附代号所有可选项
     * @param aiCodeTable   AI设定表（EditTable）
     * @param curRow    当前记录行
     */
    public void refreshDependAiCodeOption(SqlTable aiCodeTable,int curRow){
        // The list always starts with "--" (value 0) for no dependency, then holds every code from
        // 1 to the configured count except the row's own.
        List<OptionItem> comboList = new ArrayList<>();
        ComboOption option1 = new ComboOption();
        option1.setLabel("--");
        option1.setValue(0);
        option1.setType("option");
        ((List) comboList).add(option1);
        int oriAiCode = aiCodeTable.getInteger(curRow, "aiCode");
        for(int i=1;i<=ErpStaticVar.AICode.numAICode;i++){
            if(oriAiCode!=i) {
                ComboOption option = new ComboOption();
                // The label for option value i is read from row i, which relies on row i holding
                // aiCode i.
                String source = aiCodeTable.getString(i, "source");
                option.setLabel(getMenuMess(null, source));
                option.setValue(i);
                option.setType("option");
                ((List) comboList).add(option);
            }
        }
        dependAiCodeComboMap.put(oriAiCode,comboList);
    }
    /**
     * Returns the cached dependCol list for this row's aiCode, or null if it was never refreshed.
     */
    public List<OptionItem> getDependColOption(SqlTable aiCodeTable,int curRow){
        int aiCode = aiCodeTable.getInteger(curRow, "aiCode");
        return dependColComboMap.get(aiCode);
    }

    /**
     * 刷新某行记录的AI CODE依附列所有可选项
     * @param aiCodeTable   AI设定表（EditTable）
     * @param curRow    当前记录行
     */
    public void refreshDependColOption(SqlTable aiCodeTable,int curRow){
        List<OptionItem> comboList = new ArrayList<>();
        int aiCode = aiCodeTable.getInteger(curRow, "aiCode");
        int dependAiCode = aiCodeTable.getInteger(curRow, "dependAiCode");
        // Rows are numbered from 1, so a dependRec of 0 means no row has the depended-on code, as
        // with "--", and the list stays empty.
        int dependRec = 0;
        for(int i:aiCodeTable){
            if(aiCodeTable.getInteger(i, "aiCode")==dependAiCode){
                dependRec = i;
                break;
            }
        }
        if(dependRec>0){
            String dependSource = aiCodeTable.getString(dependRec,"source");
            String source = aiCodeTable.getString(curRow, "source");
            Module moduleDef = CawGlobal.getModule(source);
            if(moduleDef!=null){
                for(String tableName:moduleDef.getTable().keySet()){
                    MdTable table = moduleDef.getTable().get(tableName);
                    String tableCode = table.getName();
                    DdTable ddt = CawGlobal.getDDTable(tableCode);
                    if(ddt!=null) {
                        for(DdColumn col:ddt.getColumn().values()){
                            String patternName = col.getDefPattern();
                            CawPattern pattern = CawGlobal.getPattern(patternName);
                            // For source "abc" the column abcdependt.analyId always offers the
                            // dependency analysis column, labelled by the depend code's message.
                            boolean isAnalyDependency = tableCode.equals(source + "dependt") && col.getName().equals("analyId");
                            if(isAnalyDependency){
                                ComboOption analyOption = new ComboOption();
                                String colMessCode = MacBeanUtil.getAiCodeDependMessCode(dependAiCode);
                                if(tableCode.equals(moduleDef.getMainTable())){
                                    analyOption.setLabel(CawGlobal.getMess(colMessCode));
                                }else{
                                    analyOption.setLabel(CawGlobal.getMess("#" + ddt.getMess() + "#." + "#" + colMessCode + "#"));
                                }
                                analyOption.setValue(tableCode+"."+col.getName());
                                analyOption.setType("option");
                                ((List) comboList).add(analyOption);
                            }else if((Object) pattern instanceof LookupPattern){
                                if(!pattern.getCode().equals("erp_import_id")){
                                    StSearchInfo searchInfo = CawGlobal.getSearchInfo(patternName);
                                    if(searchInfo!=null){
                                        String refModule = searchInfo.getAccessModule();
                                        if(dependSource.equals(refModule)){
                                            ComboOption dependOption = new ComboOption();
                                            String colMessCode = col.getMess();
                                            if(tableCode.equals(moduleDef.getMainTable())){
                                                dependOption.setLabel(CawGlobal.getMess(colMessCode));
                                            }else{
                                                // Columns outside the module's main table are
                                                // labelled by table message and column message
                                                // joined by a dot.
                                                dependOption.setLabel(CawGlobal.getMess("#" + ddt.getMess() + "#." + "#" + colMessCode + "#"));
                                            }
                                            dependOption.setValue(tableCode+"."+col.getName());
                                            dependOption.setType("option");
                                            ((List) comboList).add(dependOption);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Stored by aiCode, even when empty, so getDependColOption returns an empty list instead
        // of the earlier options.
        dependColComboMap.put(aiCode,comboList);
    }
}
