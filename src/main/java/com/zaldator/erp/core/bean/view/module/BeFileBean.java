/*
 * A view-scoped JSF bean for the per-BE global setting record, and for copying module settings
 * into the current BE from other BEs. afterCreated either reads the existing record or fills
 * defaults. afterRefresh and afterRead reset the coaSetUsed and currencyUsed flags, recompute
 * field locks in chkBeStatus, apply them, and rebuild the copy entries in prepareData. prepareData
 * sorts the copy entries into the fin, trdg and other lists, which actionPerformed later walks to
 * copy one module or all of them. When the record is still unsaved (id <= 0), copyBefile must copy
 * the beFile record first, and module copies run only if that succeeds.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.util.ServerUtil;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuIcon;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.navmenu.NavMenuType;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.copySettingHandler.CopySettingHandler;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MultiFlowUtil;
import com.zaldator.erp.web.BeCopySetUpData;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.NavMenu;
import com.zaldator.web.config.NavMenuItem;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import net.sf.ehcache.Ehcache;

/**
 * Registered as "coreBeFile" and kept for the life of the view, so the three entry lists,
 * copyAllBeList and the controller variables keep their state across requests until prepareData
 * rebuilds them.
 */
@ManagedBean(name = "coreBeFile")
@ViewScoped
public class BeFileBean extends MacModuleBean {
    private static final long serialVersionUID = 1;
    /**
     * Holds entries whose beCopySetup-group is "fin" in any letter case, in sorted order;
     * prepareData clears and refills this same list object rather than replacing it.
     */
    private List<BeCopySetUpData> finBeCopySetUpDataList = new ArrayList();
    private List<BeCopySetUpData> trdgBeCopySetUpDataList = new ArrayList();
    private List<BeCopySetUpData> otherBeCopySetUpDataList = new ArrayList();
    /**
     * Options for the copy-all source dropdown: the "--" option with value 0 plus every BE except
     * the current one, rebuilt by initCopyAllData.
     */
    private ArrayList<ComboOption> copyAllBeList = new ArrayList<>();

    /**
     * Loads the existing global setting for the current BE so the view edits that record instead
     * of starting a second one; only row 1 of the lookup is used.
     */
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        setVariable("curBeId", Long.valueOf(getBeId()));
        SqlTable beFile = MacUtil.getBeGlobalSetting(getBeId());
        if (beFile != null && beFile.size() > 0) {
            Long id = beFile.getLong(1, "id");
            getModuleController().readRecord(id);
            WebUtil.update(new String[]{"mainView"});
        } else {
            // All three lock dates are copied from sysDate, so a new record starts with the empty
            // time in all four date fields.
            getMainData().setValue(1, "sysDate", DateLib.getEmptyTime());
            getMainData().setValue(1, "lockDate", getMainData().getValue(1, "sysDate"));
            getMainData().setValue(1, "lockDateAc", getMainData().getValue(1, "sysDate"));
            getMainData().setValue(1, "lockDateSc", getMainData().getValue(1, "sysDate"));
            getModuleController().setBeId(getBeId());
            getMainData().setValue(1, "beId", Long.valueOf(getBeId()));
            // The currency and COA-set fields are made editable because a record that does not
            // exist yet cannot have been used by postings.
            setDefaultCoaSetId();
            WebUtil.setReadonly(false, new String[]{getMTName() + "_domCurId", getMTName() + "_coaSetId"});
        }
        // Runs in both branches so the copy lists and AI code rows exist whether or not a record
        // was read.
        prepareData();
    }

    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        // Both flags are reset first because chkBeStatus only ever sets them true. Without the
        // reset, locks from the previously shown record would carry over; the update calls must
        // follow chkBeStatus so they see the fresh flags.
        setVariable("coaSetUsed", false);
        setVariable("currencyUsed", false);
        chkBeStatus();
        updateCOASetStatus();
        updateEntityCurrencyStatus();
        prepareData();
    }

    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The reset and rebuild run only when the action carries a true status value, which
        // defaults to false; otherwise the previous locks and copy lists stay as they were.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false).booleanValue()) {
            setVariable("coaSetUsed", false);
            setVariable("currencyUsed", false);
            chkBeStatus();
            updateCOASetStatus();
            updateEntityCurrencyStatus();
            prepareData();
        }
    }

    /**
     * Decides whether the domestic currency, COA set and multi-flow fields can still change. The
     * bestatus query gives deciCount and coaCount, and a nonzero count locks the matching field.
     * If currency is still unused, it scans cached modules for posted records. It also syncs the
     * defaultLoadGroupCo checkbox with enableGroupCo.
     */
    private void chkBeStatus() {
        // The query is keyed by the beId stored on the main record, while the table scan below
        // uses getBeId().
        SqlTable beUsed = ErpQueryUtil.getWsData("erp/query/bestatus/" + getMainData().getLong(1, "beId"));
        if (beUsed != null && beUsed.size() > 0) {
            WebUtil.setReadonly(beUsed.getLong(1, "deciCount") != 0, new String[]{getMTName() + "_domCurId"});
            WebUtil.setReadonly(beUsed.getLong(1, "coaCount") != 0, new String[]{getMTName() + "_coaSetId"});
            setVariable("coaSetUsed", Boolean.valueOf(beUsed.getLong(1, "coaCount") != 0));
            setVariable("currencyUsed", Boolean.valueOf(beUsed.getLong(1, "deciCount") != 0));
        }
        // The per-table scan is costly, so it is skipped once the bestatus counts already show
        // currency in use.
        if (!ConvertLib.toBoolean(this.controller.getVariable("currencyUsed"))) {
            Ehcache moduleCache = CawCache.getCache("moduleCache");
            List<?> moduleList = moduleCache.getKeys();
            for (Object name : moduleList) {
                String moduleName = ConvertLib.toString(name);
                Module module = CawGlobal.getModule(moduleName);
                // Only modules that use BE and approval are scanned. Within them, only
                // data-dictionary tables that have both curId and beId columns are queried; the
                // short-circuit keeps isCurIdRecordExists from running on other tables.
                if (module != null && module.isUseBe() && module.isUseApv()) {
                    Map<String, MdTable> tableLists = module.getTable();
                    Iterator<Map.Entry<String, MdTable>> it = tableLists.entrySet().iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        Map.Entry<String, MdTable> entry = it.next();
                        String tableName = entry.getKey();
                        DdTable table = CawGlobal.getDDTable(tableName);
                        if (table != null && table.getColumn().containsKey("curId") && table.getColumn().containsKey("beId")
                                && isCurIdRecordExists(tableName, getBeId())) {
                            this.controller.setVariable("currencyUsed", true);
                            WebUtil.setReadonly(true, new String[]{"befile_domCurId"});
                            // The first matching table ends the inner loop, and the check below
                            // ends the module loop, so the scan stops at the first record found.
                            break;
                        }
                    }
                    if (ConvertLib.toBoolean(this.controller.getVariable("currencyUsed"))) {
                        break;
                    }
                }
            }
        }
        // Multi-flow cannot be toggled once MultiFlowUtil reports a flow in use for this BE.
        WebUtil.setDisabled(MultiFlowUtil.checkFlowUsed(getMainData().getLong(1, "beId")), new String[]{getMTName() + "_enableMultiFlow"});
        // defaultLoadGroupCo is only editable while enableGroupCo is true; valueChange keeps the
        // same rule when the user toggles the checkbox.
        WebUtil.setDisabled(!getMainData().getBoolean(1, "enableGroupCo"), new String[]{getMTName() + "_defaultLoadGroupCo"});
        WebUtil.update(new String[]{getMTName() + "_defaultLoadGroupCo"});
    }

    /**
     * Returns true when the table has any row for the BE with a nonzero id; a null result counts
     * as no record.
     */
    private boolean isCurIdRecordExists(String tableName, long beId) {
        SqlTable testRecord = ErpQueryUtil.searchDataByCond(tableName, "A.id != 0 AND A.beId = " + beId, 1);
        return testRecord != null && testRecord.size() > 0;
    }

    /**
     * Rebuilds everything the copy panel shows. It refreshes AI code rows, gathers the BE options,
     * and makes one BeCopySetUpData per eligible module that appears in the user-defined menu.
     * Each entry is ranked by group and priority, then placed in the fin, trdg or other list, and
     * finally the copy-all dropdown is reset.
     */
    private void prepareData() {
        updateAICodeConfig();
        this.finBeCopySetUpDataList.clear();
        this.trdgBeCopySetUpDataList.clear();
        this.otherBeCopySetUpDataList.clear();
        // The "--" option with value "0" always leads the list, so each module dropdown and the
        // copy-all dropdown can offer "no source".
        ArrayList<ComboOption> oriBeList = new ArrayList<>();
        ComboOption defaultOption = new ComboOption();
        defaultOption.setLabel("--");
        defaultOption.setValue("0");
        oriBeList.add(defaultOption);
        oriBeList.addAll(MacBeanUtil.createBeList());
        ArrayList<Long> beIdList = new ArrayList<>();
        String strBeIdList = "";
        // Only positive ids go into the comma list: options "--"(0), 3 and 7 give "3,7", which
        // feeds the beId IN condition below.
        for (ComboOption beCombo : oriBeList) {
            long beId = ConvertLib.toLong(beCombo.getValue());
            if (beId > 0) {
                beIdList.add(Long.valueOf(beId));
                strBeIdList = strBeIdList + (strBeIdList.isEmpty() ? beId + "" : "," + beId);
            }
        }
        Ehcache moduleCache = CawCache.getCache("moduleCache");
        // A scratch table used only to order module names by group and priority; key and value
        // both hold the module name.
        SqlTable sortSetupTable = new SqlTable();
        sortSetupTable.addField(new SqlTableField("key", String.class));
        sortSetupTable.addField(new SqlTableField("type", String.class));
        sortSetupTable.addField(new SqlTableField("priority", Integer.class));
        sortSetupTable.addField(new SqlTableField("value", Integer.class));
        List<String> menuKeys = CawGlobal.getUdfMenu().getMenuKeys();
        List<String> existsModuleList = new ArrayList<>();
        // Collects distinct module names in menu-key order; a menu code with no config is printed
        // to stdout and skipped.
        for (String code : menuKeys) {
            MenuItemConfig menu = CawGlobal.getNavMenu(code);
            if (menu != null) {
                if (menu.getModule() != null && !existsModuleList.contains(menu.getModule())) {
                    existsModuleList.add(menu.getModule());
                }
            } else {
                System.out.println(" menu code " + code + " is null.");
            }
        }
        Map<String, BeCopySetUpData> setupMap = new HashMap<>();
        // Without a moduleCache no entries are built, and all three lists end up empty.
        if (moduleCache != null) {
            for (String key : existsModuleList) {
                Module m = CawGlobal.getModule(key);
                // A module qualifies only if it uses BE and its beCopySetup-enabled parameter is
                // exactly "true".
                if (m != null && m.isUseBe() && m.getParam().containsKey("beCopySetup-enabled") && m.getParam().get("beCopySetup-enabled").equals("true")) {
                    BeCopySetUpData becsud = new BeCopySetUpData();
                    // Defaults for the link, icon and label; the module's menu config and the
                    // user's nav menu may override them further down.
                    String iconName = "cicon-setting";
                    String src = "";
                    String labelMessCode = m.getMess();
                    String labelName = CawGlobal.getMess(labelMessCode);
                    String moduleName = m.getName();
                    String navMenuCode = moduleName;
                    // Each module gets its own copy of the options, so removing options here does
                    // not affect other modules or the copy-all list.
                    ArrayList<ComboOption> newBeList = new ArrayList<>(oriBeList);
                    String cond = "beId  in (" + strBeIdList + ") ";
                    // With beCopySetup-useSameTable set, main-table rows are also limited to those
                    // whose ce01Module equals this module's name.
                    if (m.getParam().containsKey("beCopySetup-useSameTable") && m.getParam().get("beCopySetup-useSameTable").equals("true")) {
                        cond = cond + " and ce01Module = '" + moduleName + "'";
                    }
                    SqlTable setTableInfo = ErpQueryUtil.searchDataByCond(m.getMainTable(), cond);
                    // Example: BEs 3, 5 and 7 exist, the current BE is 5, and main-table rows
                    // exist for 3 and 5. The settingId comes from the row with beId 5. Option 7
                    // (positive, no row) and option 5 (current) are removed, leaving "--" and 3.
                    // So only BEs that have this setting can be picked as a source.
                    if (setTableInfo != null && setTableInfo.size() > 0) {
                        List<Long> existsSetupBeIds = new ArrayList<>();
                        List<ComboOption> deleteArray = new ArrayList<>();
                        for (int i = 1; i <= setTableInfo.size(); i++) {
                            long curBeId = setTableInfo.getLong(i, "beId");
                            existsSetupBeIds.add(Long.valueOf(curBeId));
                            if (curBeId == getBeId()) {
                                becsud.setSettingId(setTableInfo.getLong(i, "id"));
                            }
                        }
                        for (int beListRowIndex = 0; beListRowIndex < newBeList.size(); beListRowIndex++) {
                            long beListCurBeId = ConvertLib.toLong(newBeList.get(beListRowIndex).getValue());
                            // Precedence is (no row and positive) OR current BE, so "--" survives
                            // unless 0 is the current BE.
                            if (!existsSetupBeIds.contains(Long.valueOf(beListCurBeId)) && beListCurBeId > 0 || beListCurBeId == getBeId()) {
                                deleteArray.add(newBeList.get(beListRowIndex));
                            }
                        }
                        newBeList.removeAll(deleteArray);
                    } else {
                        // When no listed BE has a row, even the "--" option is dropped and the
                        // dropdown is empty.
                        newBeList.clear();
                    }
                    // These parameters are semicolon-separated lists, split as-is with no
                    // trimming.
                    if (m.getParam().containsKey("beCopySetup-excludeTable")) {
                        String strExcludeList = m.getParam().get("beCopySetup-excludeTable");
                        becsud.setExcludeTableList(Arrays.asList(strExcludeList.split(";")));
                    }
                    if (m.getParam().containsKey("beCopySetup-remainData")) {
                        String strRemainList = m.getParam().get("beCopySetup-remainData");
                        becsud.setRemainTableList(Arrays.asList(strRemainList.split(";")));
                    }
                    if (m.getParam().containsKey("beCopySetup-multi") && m.getParam().get("beCopySetup-multi").equals("true")) {
                        becsud.setMultiRecord(true);
                    }
                    // If the handler class cannot be loaded, the stack trace is printed and the
                    // entry is kept without a handler, so copySettings runs no pre-copy check for
                    // it.
                    if (m.getParam().containsKey("beCopySetup-handler")) {
                        String handlerName = m.getParam().get("beCopySetup-handler");
                        Class handler = null;
                        try {
                            handler = ServerUtil.loadClass(handlerName, this);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (handler != null) {
                            becsud.setHandler(handler);
                        }
                    }
                    if (m.getParam().containsKey("beCopySetup-infos")) {
                        String strInfoList = m.getParam().get("beCopySetup-infos");
                        becsud.setInfos(Arrays.asList(strInfoList.split(";")));
                    }
                    // When a menu config is bound to this module, its message code supplies the
                    // label and its code becomes the nav menu code used for the tree search below.
                    MenuItemConfig mic = getNavMenuByModuleName(moduleName);
                    if (mic != null) {
                        labelMessCode = mic.getMessCode();
                        labelName = CawGlobal.getMess(labelMessCode);
                        navMenuCode = mic.getCode();
                    }
                    // Searches the user's nav menu tree for that code to take the link src and the
                    // menu type's icon; if nothing is found, the defaults stay.
                    NavMenu navMenu = WebUtil.getUserConfig().getNavMenu();
                    NavMenuItem mi = getNavMenu(navMenuCode, navMenu.getRoot());
                    if (mi != null) {
                        src = mi.getSrc();
                        NavMenuType menuType = mi.getMenuType();
                        MenuIcon typeIcon = menuType.getIcon();
                        if (typeIcon != null) {
                            iconName = typeIcon.getName();
                        }
                    }
                    becsud.setLinkPrefix(src);
                    becsud.setIconName(iconName);
                    becsud.setBeList(newBeList);
                    becsud.setModuleName(moduleName);
                    becsud.setLabelMessCode(labelMessCode);
                    becsud.setLabelName(labelName);
                    becsud.setNavMenuCode(navMenuCode);
                    // The copy button is disabled when the current BE already has its own row for
                    // this setting.
                    becsud.setDisabledCopyBtn(becsud.getSettingId() > 0);
                    String group = m.getParam().containsKey("beCopySetup-group") ? m.getParam().get("beCopySetup-group") : "others";
                    // Modules without beCopySetup-priority get 9999, and modules without
                    // beCopySetup-group fall into "others".
                    Integer priority = m.getParam().containsKey("beCopySetup-priority") ? Integer.valueOf(ConvertLib.toInteger(m.getParam().get("beCopySetup-priority")).intValue()) : 9999;
                    setupMap.put(moduleName, becsud);
                    int newRowIndex = sortSetupTable.addRow();
                    sortSetupTable.setValue(newRowIndex, "key", moduleName);
                    sortSetupTable.setValue(newRowIndex, "type", group);
                    sortSetupTable.setValue(newRowIndex, "priority", priority);
                    sortSetupTable.setValue(newRowIndex, "value", moduleName);
                }
            }
        }
        if (sortSetupTable != null && sortSetupTable.size() > 0) {
            // Orders rows by type, then priority; the loop below keeps that order within each
            // list.
            MacSqlTableLib.changeOrder(sortSetupTable, new String[]{"type", "priority"}, true);
            for (int i = 1; i <= sortSetupTable.size(); i++) {
                String key = sortSetupTable.getValueStr(i, "key");
                String type = sortSetupTable.getValueStr(i, "type");
                if (setupMap.containsKey(key)) {
                    // Matching is case-insensitive; "continue" moves to the next sorted row, and
                    // any group other than fin or trdg goes to the other list.
                    switch (type.toLowerCase()) {
                        case "fin":
                            this.finBeCopySetUpDataList.add(setupMap.get(key));
                            continue;
                        case "trdg":
                            this.trdgBeCopySetUpDataList.add(setupMap.get(key));
                            continue;
                        default:
                            this.otherBeCopySetUpDataList.add(setupMap.get(key));
                            continue;
                    }
                }
            }
        }
        // The casts succeed only while the fields hold serializable lists; the field initialisers
        // use ArrayList, but the public setters accept any List.
        setVariable("finBeCopySetUpDataList", (Serializable) this.finBeCopySetUpDataList);
        setVariable("trdgBeCopySetUpDataList", (Serializable) this.trdgBeCopySetUpDataList);
        setVariable("otherBeCopySetUpDataList", (Serializable) this.otherBeCopySetUpDataList);
        MacBeanUtil.customizedBeSelect(getModule(), getBeId());
        // Passes the same option list, so the copy-all dropdown offers the same BEs as the module
        // lists before their per-module filtering.
        initCopyAllData(getBeId(), oriBeList);
    }

    /**
     * Reports view status as true for every beId, including null.
     */
    public boolean isViewStatus(Long beId) {
        return true;
    }

    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        // The cast requires the lookup event's source to be an StParameter, or a
        // ClassCastException is thrown.
        StParameter param = (StParameter) event.getSource();
        event.getStSearch();
    }

    /**
     * Uses the first row of the coaSetDefault query as the record's COA set and refreshes its
     * lookup display; if the query returns nothing, coaSetId is left untouched.
     */
    public void setDefaultCoaSetId() {
        SqlTable coaset = ErpQueryUtil.searchData("coaSetDefault");
        if (coaset != null && coaset.size() > 0) {
            getMainData().setValue(1, "coaSetId", coaset.getLong(1, "id"));
            setLookupShow(false, "coaSet", coaset, 1, "");
            WebUtil.update(new String[]{"befile_coaSetId"});
        }
    }

    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String id = component.getId();
        // Turning enableGroupCo off also clears defaultLoadGroupCo, so a disabled checkbox cannot
        // stay checked. The early return skips the copy-all check for this component.
        if ((getMTName() + "_enableGroupCo").equals(id)) {
            if (!ConvertLib.toBoolean(vce.getNewValue())) {
                getMainData().setBoolean(1, "defaultLoadGroupCo", false);
            }
            WebUtil.setDisabled(!ConvertLib.toBoolean(vce.getNewValue()), new String[]{getMTName() + "_defaultLoadGroupCo"});
            WebUtil.update(new String[]{getMTName() + "_defaultLoadGroupCo"});
            return;
        }
        // A change to the copy-all dropdown pushes copyAllBeId into every entry that can accept
        // it, then redraws the copy panel.
        if ("icSetupCopyAllBeList".equals(id)) {
            updateCopyBeId();
            WebUtil.update(new String[]{"fpCopySetting"});
        }
    }

    public List<BeCopySetUpData> getFinBeCopySetUpDataList() {
        return this.finBeCopySetUpDataList;
    }

    public void setFinBeCopySetUpDataList(List<BeCopySetUpData> beCopySetUpDataList) {
        this.finBeCopySetUpDataList = beCopySetUpDataList;
    }

    /**
     * Handles three commands: copy one module's setting from the row's chosen BE, copy all
     * entries, or refresh language-dependent labels.
     */
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if ("btnSetupCopy".equals(command)) {
            // The entry is the iteration variable of the repeated row that fired the button.
            BeCopySetUpData copySetUpData = (BeCopySetUpData) FacesUtil.getInteratorVar(vae.getComponent());
            boolean copyBeFileResult = true;
            // An unsaved record has no target row yet, so the beFile setting is first copied from
            // the same source BE. The module copy runs only when that succeeds, and copySettings'
            // own result is not checked here.
            if (getMainData().getLong(1, "id") <= 0) {
                long copyBeId = copySetUpData.getBeId();
                copyBeFileResult = copyBefile(copyBeId);
            }
            if (copyBeFileResult) {
                copySettings(copySetUpData, false);
                return;
            }
            return;
        }
        if ("btnSetupCopyAll".equals(command)) {
            copyAllSettings();
            return;
        }
        // On a language change, entry labels are re-read from their stored message codes and AI
        // code display texts are rebuilt, with no database access.
        if ("langChanged".equals(command)) {
            for (BeCopySetUpData copyData : this.finBeCopySetUpDataList) {
                copyData.setLabelName(CawGlobal.getMess(copyData.getLabelMessCode()));
            }
            for (BeCopySetUpData copyData : this.trdgBeCopySetUpDataList) {
                copyData.setLabelName(CawGlobal.getMess(copyData.getLabelMessCode()));
            }
            for (BeCopySetUpData copyData : this.otherBeCopySetUpDataList) {
                copyData.setLabelName(CawGlobal.getMess(copyData.getLabelMessCode()));
            }
            WebUtil.update(new String[]{"fpCopySetting"});
            SqlTable beaicodesetting = getEntity().getData("beaicodesetting");
            if (beaicodesetting != null && beaicodesetting.size() > 0) {
                for (int i = 1; i <= beaicodesetting.size(); i++) {
                    int aiCode = beaicodesetting.getInteger(i, "aiCode");
                    beaicodesetting.setValue(i, "aiCodeDisplay", CawGlobal.getMess("ce01_core.AI") + " " + aiCode);
                }
            }
        }
    }

    /**
     * Depth-first, pre-order search from the given node that returns the first item whose code
     * equals the argument, or null. Callers pass a nav menu code, which may differ from the module
     * name.
     */
    private NavMenuItem getNavMenu(String moduleName, NavMenuItem fromMenuItem) {
        if (fromMenuItem.getCode().equals(moduleName)) {
            return fromMenuItem;
        }
        if (fromMenuItem.getChildren() != null) {
            for (NavMenuItem mi : fromMenuItem.getChildren()) {
                NavMenuItem target = getNavMenu(moduleName, mi);
                if (target != null) {
                    return target;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the first menu config bound to the module, in the order the menu cache returns its
     * keys. It returns null when the cache is missing or nothing matches.
     */
    private MenuItemConfig getNavMenuByModuleName(String moduleName) {
        Ehcache cache = CawCache.getCache("menuCache");
        if (cache != null) {
            List<String> keys = cache.getKeys();
            for (String key : keys) {
                MenuItemConfig mic = CawGlobal.getNavMenu(key);
                if (mic != null && mic.getModule() != null && mic.getModule().equals(moduleName)) {
                    return mic;
                }
            }
            return null;
        }
        return null;
    }

    public List<BeCopySetUpData> getTrdgBeCopySetUpDataList() {
        return this.trdgBeCopySetUpDataList;
    }

    public void setTrdgBeCopySetUpDataList(List<BeCopySetUpData> trdgBeCopySetUpDataList) {
        this.trdgBeCopySetUpDataList = trdgBeCopySetUpDataList;
    }

    public List<BeCopySetUpData> getOtherBeCopySetUpDataList() {
        return this.otherBeCopySetUpDataList;
    }

    public void setOtherBeCopySetUpDataList(List<BeCopySetUpData> otherBeCopySetUpDataList) {
        this.otherBeCopySetUpDataList = otherBeCopySetUpDataList;
    }

    /**
     * Applies the coaSetUsed flag to the COA set field; the flag must already be computed by
     * chkBeStatus.
     */
    private void updateCOASetStatus() {
        if (ConvertLib.toBoolean(getVariable("coaSetUsed"))) {
            WebUtil.setReadonly(true, new String[]{getMTName() + "_coaSetId"});
        } else {
            WebUtil.setReadonly(false, new String[]{getMTName() + "_coaSetId"});
        }
    }

    /**
     * Applies the currencyUsed flag to the domestic currency field in the same way.
     */
    private void updateEntityCurrencyStatus() {
        if (ConvertLib.toBoolean(getVariable("currencyUsed"))) {
            WebUtil.setReadonly(true, new String[]{getMTName() + "_domCurId"});
        } else {
            WebUtil.setReadonly(false, new String[]{getMTName() + "_domCurId"});
        }
    }

    /**
     * Makes sure beaicodesetting has one row per AI code from 1 to numAICode. Missing rows are
     * added, with showUI true only for codes 1 to 5, so code 6 and above start hidden. Existing
     * rows keep their stored showUI. Every row then gets its display label and itemNo rebuilt.
     */
    private void updateAICodeConfig() {
        SqlTable beaicodesetting = getEntity().getData("beaicodesetting");
        beaicodesetting.addField(new SqlTableField("aiCodeDisplay", String.class));
        // The index key is aiCode as a string, which is why the seek below passes i + "".
        TableStaticIndexAdapter aiCodeConfigIndex = new TableStaticIndexAdapter(beaicodesetting) {
            public String getIndexKey() {
                return this.src.getValueStr(this.srcRow, "aiCode");
            }
        };
        // The index is built once before rows are added; this is enough because each code is
        // looked up only once, so added rows never need to be found.
        aiCodeConfigIndex.action();
        for (int i = 1; i <= ErpStaticVar.AICode.numAICode.intValue(); i++) {
            int rowIndex = aiCodeConfigIndex.seek(i + "");
            if (rowIndex < 0) {
                rowIndex = beaicodesetting.addRow();
                beaicodesetting.setValue(rowIndex, "aiCode", Integer.valueOf(i));
                boolean show = false;
                if (i <= 5) {
                    show = true;
                }
                beaicodesetting.setValue(rowIndex, "showUI", Boolean.valueOf(show));
            }
            beaicodesetting.setValue(rowIndex, "aiCodeDisplay", CawGlobal.getMess("ce01_core.AI") + " " + i);
            beaicodesetting.setValue(rowIndex, "itemNo", StringLib.padl(i + "", 6, ' '));
        }
    }

    public boolean isFlagEnable(String flagName) {
        return SFUtil.isFlagEnable(flagName);
    }

    public ArrayList<ComboOption> getCopyAllBeList() {
        return this.copyAllBeList;
    }

    public void setCopyAllBeList(ArrayList<ComboOption> copyAllBeList) {
        this.copyAllBeList = copyAllBeList;
    }

    /**
     * Copies one module's setting from the entry's beId into the current BE and returns whether it
     * succeeded. A handler can veto the copy first. Multi-record results are reported per info
     * group, while a single result stores the new setting id on success. In copy-all mode, a
     * failed entry gets the "failed" info message.
     */
    public boolean copySettings(BeCopySetUpData copySetUpData, boolean isCopyAll) {
        String moduleName = copySetUpData.getModuleName();
        long srcBeId = copySetUpData.getBeId();
        long tarBeId = getBeId();
        // The info message is cleared first, so a "failed" mark from an earlier copy-all run does
        // not linger.
        copySetUpData.setInfoMessCode("");
        copySetUpData.setInfoMess(CawGlobal.getMess(copySetUpData.getInfoMessCode()));
        boolean isSuccess = true;
        // In copy-all mode, entries with no source BE (0), a disabled copy button or a disabled
        // flag are skipped and count as success, so they never show "failed".
        if (isCopyAll && (srcBeId == 0 || copySetUpData.isDisabledCopyBtn() || copySetUpData.isDisabled())) {
            return true;
        }
        if (copySetUpData.getHandler() != null) {
            CopySettingHandler handler = null;
            try {
                // A new handler instance is made on every call. If instantiation fails, the trace
                // is printed and the copy goes ahead with no check.
                handler = (CopySettingHandler) copySetUpData.getHandler().newInstance();
            } catch (IllegalAccessException | InstantiationException e) {
                e.printStackTrace();
            }
            if (handler != null) {
                CheckMsg msg = handler.beforeCopyCheck(moduleName, srcBeId, tarBeId, copySetUpData);
                // A non-null CheckMsg vetoes the copy: it is posted as a message that stays open,
                // and the method returns false before any data is copied.
                if (msg != null) {
                    WebMessage message = MessageUtil.createMessage(msg);
                    message.setAutoClose(false);
                    MessageUtil.postMessage(message);
                    if (isCopyAll) {
                        copySetUpData.setInfoMessCode("failed");
                        copySetUpData.setInfoMess(CawGlobal.getMess(copySetUpData.getInfoMessCode()));
                    }
                    return false;
                }
            }
        }
        SqlTable result = MacWebUtil.copySetting(moduleName, srcBeId, tarBeId, copySetUpData);
        MessageUtil.clearMessage();
        // Multi-record results are grouped by distinct info text, one message per group. Example:
        // rows A(success), A(fail), B(fail) give an Info message for A, because only the first row
        // of each group is checked, and an Error for B, so false is returned. Rows with empty info
        // produce no message and never affect the result.
        if (copySetUpData.isMultiRecord()) {
            SqlTable infos = MacSqlTableLib.selectDistinctTable(result, new String[]{"info"});
            if (infos != null && infos.size() > 0) {
                for (int i = 1; i <= infos.size(); i++) {
                    if (!infos.getValueStr(i, "info").isEmpty()) {
                        CheckMsg msg = new CheckMsg();
                        String info = infos.getValueStr(i, "info");
                        msg.setInfo(CawGlobal.getMess(info));
                        msg.setInfo_desc(CawGlobal.getMess(info));
                        msg.setKey("ce01_core_10701");
                        SqlTable tempResult = result.genEmptyTable();
                        // Copies into tempResult only the rows of result whose info equals the
                        // group's info, so each message's JSON carries just that group's rows.
                        ITableAppend append = new TableAppendAuto(tempResult, result) {
                            @Override
                            public boolean condition() {
                                return result.getValueStr(incRow, "info").equals(info);
                            }
                        };
                        append.action();
                        if (tempResult.getBoolean(1, "isSuccess")) {
                            msg.setType(MsgType.Info);
                        } else {
                            msg.setType(MsgType.Error);
                            isSuccess = false;
                        }
                        msg.setJsonStr(MacJSONUtil.objectToJson(tempResult));
                        WebMessage message = MessageUtil.createMessage(msg);
                        message.setAutoClose(false);
                        message.setHtmlMessage(true);
                        MessageUtil.postMessage(message);
                    }
                }
            }
        } else if (result != null) {
            if (result.getBoolean(1, "isSuccess")) {
                // Storing the new id on the entry is what copyBefile checks afterwards to decide
                // whether its copy worked.
                copySetUpData.setSettingId(result.getLong(1, "id"));
                WebUtil.update(new String[]{"fpCopySetting"});
            } else {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, result.getString(1, "desc"), false, true);
                isSuccess = false;
            }
        }
        if (isCopyAll && !isSuccess) {
            copySetUpData.setInfoMessCode("failed");
            copySetUpData.setInfoMess(CawGlobal.getMess(copySetUpData.getInfoMessCode()));
        }
        return isSuccess;
    }

    /**
     * Copy-all first creates the beFile record from copyAllBeId if the record is unsaved. Then
     * every entry is copied in fin, trdg, other order, each from its own beId set by
     * updateCopyBeId. A failure in one entry does not stop the rest, but a failed beFile copy
     * stops all of them.
     */
    private void copyAllSettings() {
        boolean copyBeFileResult = true;
        if (getMainData().getLong(1, "id") <= 0) {
            long copyBeId = ConvertLib.toLong(getVariable("copyAllBeId"));
            copyBeFileResult = copyBefile(copyBeId);
        }
        if (copyBeFileResult) {
            for (BeCopySetUpData data : this.finBeCopySetUpDataList) {
                copySettings(data, true);
            }
            for (BeCopySetUpData data : this.trdgBeCopySetUpDataList) {
                copySettings(data, true);
            }
            for (BeCopySetUpData data : this.otherBeCopySetUpDataList) {
                copySettings(data, true);
            }
            WebUtil.update(new String[]{"fpCopySetting"});
        }
    }

    /**
     * Removes only the first option whose value equals the current BE, then resets copyAllBeId to
     * 0 so the dropdown starts at "--".
     */
    private void initCopyAllData(long beId, ArrayList<ComboOption> oriBeList) {
        this.copyAllBeList.clear();
        this.copyAllBeList.addAll(oriBeList);
        ComboOption deleteOption = null;
        Iterator<ComboOption> it = this.copyAllBeList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ComboOption option = it.next();
            if (ConvertLib.toLong(option.getValue()) == beId) {
                deleteOption = option;
                break;
            }
        }
        if (deleteOption != null) {
            this.copyAllBeList.remove(deleteOption);
        }
        setVariable("copyAllBeId", 0L);
    }

    /**
     * Points each entry at the copy-all BE when that BE is in the entry's own options, and
     * otherwise at 0. Example: copy-all picks 3; an entry offering {--, 3} gets 3, one offering
     * only {--} gets 0 and is then skipped by copy-all. A copyAllBeId of 0 leaves every entry's
     * choice untouched.
     */
    private void updateCopyBeId() {
        long allBeId = ConvertLib.toLong(getVariable("copyAllBeId"));
        if (allBeId > 0) {
            for (BeCopySetUpData data : this.finBeCopySetUpDataList) {
                long beId = 0;
                Iterator<ComboOption> it = data.getBeList().iterator();
                while (true) {
                    if (it.hasNext()) {
                        ComboOption option = it.next();
                        if (ConvertLib.toLong(option.getValue()) == allBeId) {
                            beId = allBeId;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                data.setBeId(beId);
            }
            for (BeCopySetUpData data : this.trdgBeCopySetUpDataList) {
                long beId = 0;
                Iterator<ComboOption> it = data.getBeList().iterator();
                while (true) {
                    if (it.hasNext()) {
                        ComboOption option = it.next();
                        if (ConvertLib.toLong(option.getValue()) == allBeId) {
                            beId = allBeId;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                data.setBeId(beId);
            }
            for (BeCopySetUpData data : this.otherBeCopySetUpDataList) {
                long beId = 0;
                Iterator<ComboOption> it = data.getBeList().iterator();
                while (true) {
                    if (it.hasNext()) {
                        ComboOption option = it.next();
                        if (ConvertLib.toLong(option.getValue()) == allBeId) {
                            beId = allBeId;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                data.setBeId(beId);
            }
        }
    }

    /**
     * Copies the beFile global setting from copyBeId by building a one-off entry for module
     * "beFile" and running a single, non-copy-all copySettings. It returns true only if that copy
     * stored a setting id. On success the new record is re-read, and each entry's chosen source BE
     * is restored by module name.
     */
    private boolean copyBefile(long copyBeId) {
        BeCopySetUpData becsud = new BeCopySetUpData();
        becsud.setSettingId(0L);
        becsud.setInfos(ListLib.newList());
        becsud.setMultiRecord(false);
        becsud.setExcludeTableList(ListLib.newList());
        becsud.setRemainTableList(ListLib.newList());
        ArrayList<ComboOption> beList = new ArrayList<>();
        ComboOption myOption = new ComboOption();
        myOption.setLabel("");
        myOption.setValue(Long.valueOf(copyBeId));
        beList.add(myOption);
        becsud.setBeList(beList);
        becsud.setModuleName("beFile");
        becsud.setLabelMessCode("ce01_core.beGlobalSetting");
        becsud.setLabelName(CawGlobal.getMess("ce01_core.beGlobalSetting"));
        becsud.setNavMenuCode("beFile");
        becsud.setDisabledCopyBtn(false);
        // copyBeId is not checked for 0 here, because copy-all skipping only applies when
        // isCopyAll is true.
        becsud.setBeId(copyBeId);
        copySettings(becsud, false);
        // Each entry's chosen source BE is saved by module name before the record is re-read, so
        // the choices can be put back on whatever entries the lists hold afterwards.
        Map<String, Long> finBeBackup = new HashMap<>();
        for (BeCopySetUpData data : this.finBeCopySetUpDataList) {
            finBeBackup.put(data.getModuleName(), Long.valueOf(data.getBeId()));
        }
        Map<String, Long> trdgBeBackup = new HashMap<>();
        for (BeCopySetUpData data : this.trdgBeCopySetUpDataList) {
            trdgBeBackup.put(data.getModuleName(), Long.valueOf(data.getBeId()));
        }
        Map<String, Long> otherBeBackup = new HashMap<>();
        for (BeCopySetUpData data : this.otherBeCopySetUpDataList) {
            otherBeBackup.put(data.getModuleName(), Long.valueOf(data.getBeId()));
        }
        // A positive settingId means copySettings read a success row and stored its id.
        if (becsud.getSettingId() > 0) {
            SqlTable beFile = MacUtil.getBeGlobalSetting(getBeId());
            if (beFile != null && beFile.size() > 0) {
                Long id = beFile.getLong(1, "id");
                getModuleController().readRecord(id);
                // A saved choice is restored only if that BE is still among the entry's options;
                // otherwise the entry keeps whatever beId it has now.
                for (BeCopySetUpData data : this.finBeCopySetUpDataList) {
                    long beId = ConvertLib.toLong(finBeBackup.get(data.getModuleName()));
                    Iterator<ComboOption> it = data.getBeList().iterator();
                    while (true) {
                        if (it.hasNext()) {
                            ComboOption option = it.next();
                            if (ConvertLib.toLong(option.getValue()) == beId) {
                                data.setBeId(beId);
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                for (BeCopySetUpData data : this.trdgBeCopySetUpDataList) {
                    long beId = ConvertLib.toLong(trdgBeBackup.get(data.getModuleName()));
                    Iterator<ComboOption> it = data.getBeList().iterator();
                    while (true) {
                        if (it.hasNext()) {
                            ComboOption option = it.next();
                            if (ConvertLib.toLong(option.getValue()) == beId) {
                                data.setBeId(beId);
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                for (BeCopySetUpData data : this.otherBeCopySetUpDataList) {
                    long beId = ConvertLib.toLong(otherBeBackup.get(data.getModuleName()));
                    Iterator<ComboOption> it = data.getBeList().iterator();
                    while (true) {
                        if (it.hasNext()) {
                            ComboOption option = it.next();
                            if (ConvertLib.toLong(option.getValue()) == beId) {
                                data.setBeId(beId);
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                WebUtil.update(new String[]{"fpSettingBeSelect", "mainView"});
                return true;
            }
            // Returns true even when the new record cannot be found again, because the copy itself
            // reported success.
            return true;
        }
        return false;
    }
}
