/*
 * Manages a view-scoped screen whose main record holds a single proId and whose "trdgpst" footer
 * table lists ven rows for it. Creating, refreshing or successfully reading the record adds helper
 * columns, resolves purUnitId from proId, and re-reads the status, black-list and expiry flags of
 * every footer ven. Ven lookups and the background "loadVen" search leave out ven ids already in
 * the footer and apply the filter group built at initialization. The follow-up "afterLoadVen"
 * command places the results into empty or newly added footer rows. Value-change handlers keep the
 * defVen flag tied to canDefVen, and changing proId asks whether to clear the footer.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lang.enums.ApvStatus;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.WaitAction;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgPs")
@ViewScoped
public class PsBean extends MacModuleBean {

    private static final long serialVersionUID = 1L;

    /**
     * Filter criteria that loadVen turns into search conditions; prepareFilterInfo replaces the
     * whole group, so any criteria edited on screen are dropped.
     */
    FilterGroupDto venFilterData = new FilterGroupDto();
    /**
     * Field definitions for the "ven" search format, shown by the filter UI; resetFilterFields
     * rebuilds them at initialization and on "langChanged".
     */
    FilterFieldData venFilterFields = new FilterFieldData();

    /**
     * Background thread started by the "loadVen" command; transient, so it is left out of the
     * view-scoped bean's serialized state.
     */
    private transient Thread waitThread = null;

    /**
     * Interrupts a still-running earlier load before a new one starts, so waitThread only ever
     * refers to the latest request's thread.
     */
    private void checkWaitAction() {
        if (waitThread != null && waitThread.isAlive()) {
            waitThread.interrupt();
        }
    }

    public FilterGroupDto getVenFilterData() {
        return venFilterData;
    }

    public void setVenFilterData(FilterGroupDto venFilterData) {
        this.venFilterData = venFilterData;
    }

    public FilterFieldData getVenFilterFields() {
        return venFilterFields;
    }

    public void setVenFilterFields(FilterFieldData venFilterFields) {
        this.venFilterFields = venFilterFields;
    }

    /***********************************************
     * Section: Initialize----->
     ***********************************************/

    @Override
    protected void initialized() {
        super.initialized();
        // Runs after the superclass setup, giving each view the default ven filter once.
        prepareFilterInfo();
    }

    /***********************************************
     * Section: Data Control----->
     ***********************************************/

    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        // fill code
        getMainData().setValue(1, "code", StLookupLib.getDto("pro", getMainData().getLong(1, "proId")).getCode());
        // The code is copied before the superclass checks run, so whatever the superclass does
        // during save sees the value taken from the "pro" lookup for proId.
        return super.beforeSaveAction(action);
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // A newly created record gets its helper columns and derived values at once, the same as
        // after a refresh.
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // After a read, helper columns and derived values are rebuilt only when the action carries
        // a true status parameter; if the parameter is missing it defaults to false and nothing is
        // rebuilt.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * Order matters: prepareUIData must add purUnitId and the three flag columns before
     * refreshPurUnit and refreshVenInfo write into those fields.
     */
    private void prepareData(ModuleAction action) {
        prepareUIData(action);
        refreshPurUnit();
        refreshVenInfo();
    }

    /**
     * Adds purUnitId to the main table and Boolean venStatus, venBlackListed and venExpired to the
     * footer table. refreshPurUnit, refreshVenInfo, load_ven and clearMainFooterInfo fill these
     * fields, and canDefVen reads the flags.
     */
    public void prepareUIData(ModuleAction action) {
        SqlTable mainps = getMainData();
        mainps.addField(new SqlTableField("purUnitId", Long.class));

        SqlTable pst = getMainFooter();
        pst.addField(new SqlTableField("venStatus", Boolean.class));
        pst.addField(new SqlTableField("venBlackListed", Boolean.class));
        pst.addField(new SqlTableField("venExpired", Boolean.class));
    }

    /**
     * Starts a fresh filter group that keeps only ven rows with status "Y" that are neither
     * black-listed nor expired; the compared values are the strings "Y" and "false".
     */
    public void prepareFilterInfo() {
        setVenFilterData(new FilterGroupDto());
        resetFilterFields();
        venFilterData.addCriteria(new FilterCriteriaDto("status", Operators.getOperator("equal"), "Y"));
        venFilterData.addCriteria(new FilterCriteriaDto("blackListed", Operators.getOperator("equal"), "false"));
        venFilterData.addCriteria(new FilterCriteriaDto("expired", Operators.getOperator("equal"), "false"));
    }

    /**
     * Builds a new field set from the condition fields of the "ven" search format. Folder entries
     * become groups and the others become fields with their pattern, each keeping its parent key
     * so the entries can nest. If there is no format or no fields, an empty set is published.
     */
    public void resetFilterFields() {
        FilterFieldData fieldInfo = new FilterFieldData();
        SearchFormatSrc formatData = StLookupLib.getFormatSrc("ven");
        if (formatData != null) {
            List<SearchField> fields = formatData.getCondFields();
            if (fields != null && !fields.isEmpty()) {
                for (SearchField field : fields) {
                    if (field.isFolder()) {
                        fieldInfo.addField(
                                FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
                    } else {
                        fieldInfo.addField(FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(), field.getPattern()));
                    }
                }
            }
        }
        // The old field set is replaced only once the new one is fully built.
        setVenFilterFields(fieldInfo);
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        if ("trdgpst".equals(tableName)) {
            // New trdgpst rows start with certExpDate at the library's maximum date, the same
            // value that clearMainFooterInfo and load_ven write.
            footer.setValue(rowIndex, "certExpDate", DateLib.getMaxDate());
        }
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        return super.footerCellVisible(tableName, columnName);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // The defVen cell can be edited only while the row passes canDefVen, so a row cannot be
        // marked default unless all four flags allow it; every other cell follows the superclass
        // rule.
        if (tableName.equals("trdgpst") && columnName.equals("defVen")) {
            return canDefVen(getMainFooter(), rowIndex);
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public String getFooterCellStyleClass(String tableName, int rowIndex, String columnName) {
        // highlight cells that hold a certificate attachment
        if ("trdgpst".equals(tableName) && columnName.equals("certAttachment")) {
            // An attachment counts as present when its string value is neither empty nor "0"; for
            // example "0" keeps the default style, while "17" gets the "edit" style class.
            if (!getMainFooter().getValueStr(rowIndex, "certAttachment").isEmpty()
                    && !getMainFooter().getValueStr(rowIndex, "certAttachment").equals("0"))
                return MacWebUtil.getTableStyleClass("edit");
        }
        return super.getFooterCellStyleClass(tableName, rowIndex, columnName);
    }

    /***********************************************
     * Section: Event----->
     ***********************************************/

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String compId = event.getComponentId();
        String lookupType = event.getLookupAction().getLookupType();

        // Every "ven" lookup asks for four extra fields: status, blackListed and expired feed the
        // footer flags, and the curId path is what load_ven copies into ucCurId.
        if (lookupType.equals("ven")) {
            param.addExtraField("status");
            param.addExtraField("blackListed");
            param.addExtraField("expired");
            param.addExtraField("ven.id.venacc.curId");
        }

        // The proId input of the main table hides any pro already referenced by a trdgmainps row,
        // so a pro that is already used cannot be picked again.
        if ((getMTName() + "_proId").equals(compId)) {
            appendConds.add(
                    ErpQueryUtil.simpleCond("not exists(select null from trdgmainps x where #pro#.id = x.proId)"));
        } else if ("mainFooter".equals(compId)) {
            String columnName = event.getLookupAction().getFrom();
            // The footer's venId lookup leaves out ven ids already present in the footer, built by
            // getVenLookupCond().
            if ("venId".equals(columnName)) {
                appendConds.add(ErpQueryUtil.simpleCond(getVenLookupCond()));
            } else if (columnName.equals("purUnitId")) {
                // The purUnitId lookup is limited to proUnit rows whose hId equals the main proId
                // and whose expired value is "0"; when proId is 0 the condition becomes
                // "proUnit.hId = 0".
                appendConds.add(
                        MacUtil.simpleCond("proUnit.hId", "=", (getMainData().getLong(1, "proId")) + "")
                );
                appendConds.add(
                        MacUtil.simpleCond("proUnit.expired", "=", "0")
                );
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
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        // Remark dialogs are recognised by the "trdgremps_" prefix, and only an OK close loads the
        // returned text into trdgremps. The full dialog name is passed on to loadRemark.
        if (dialogName.startsWith("trdgremps_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("trdgremps"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        } else if ("changeProId".equals(dialogName)) {
            // This dialog is opened by valueChange when proId changes while footer data exists.
            // YES clears the footer. Any other close puts back the proId saved in "oldProId" and
            // re-renders the proId input so the screen shows the restored value.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooter();
            } else {
                getMainData().setLong(1, "proId", ConvertLib.toLong(getVariable("oldProId")));
                WebUtil.update(new String[]{getMTName() + "_proId"});
                /* reload purUnitId lookup */
                refreshPurUnit();
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if (command.startsWith("add_")) {
            // The command is split on underscores and its second and third parts go to addRemark,
            // so "add_a_b" passes "a" and "b"; the command must therefore have at least three
            // parts.
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("trdgremps"), "trdgremps", splits[2], getBeId());
        } else if (command.startsWith("loadVen")) {
            checkWaitAction();
            // The wait action's id is the key under which the thread stores its result in
            // LongRequestLib. It is also returned to the client as "longReqKey", and the client
            // sends it back with the "afterLoadVen" command.
            WaitAction waitAction = FacesUtil.getAssistant().registerWaitAction("loadven");
            waitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SqlTable venList = null;
                    // A failed search is logged and null is still stored under the key, so
                    // afterLoadVen finds the entry and returns without changing anything.
                    try {
                        venList = loadVen();
                    } catch (Exception e) {
                        CawLog.error(e.getMessage());
                    }
                    LongRequestLib.putResult(waitAction.getId(), venList);
                }
            });
            waitThread.start();
            FacesUtil.getAssistant().addCallbackParam("longReqKey", waitAction.getId());
        } else if ("afterLoadVen".equals(command)) {
            // The key comes from the request parameters. A missing cache entry, a null result or
            // an empty result ends the command without touching the footer.
            String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
            LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
            if (longReqCache == null)
                return;
            SqlTable venList = (SqlTable) longReqCache.getResult();
            if (venList == null || venList.size() == 0)
                return;
            int rowIndex = 0;
            // assign the LookupData to the row which is currently empty(venId = 0) in footerTable
            SqlTable pst = getMainFooter();
            // Picks the first footer row whose venId is zero or negative; for example, venIds 5,
            // 0, 0 give row 2. If no such row exists, a row is added through the table model.
            for (int pstRec = 1; pstRec <= pst.size(); pstRec++) {
                if (pst.getLong(pstRec, "venId") <= 0) {
                    rowIndex = pstRec;
                    break;
                }
            }
            EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
            // If addRow is refused, rowIndex stays 0 and the loaded ven rows are dropped.
            if (rowIndex <= 0) {
                boolean flag = getTableModel("trdgpst").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (flag) {
                    rowIndex = eTable.getNewIndex();
                }
            }

            // load_ven fills from this row onward, adding more rows when needed, and the footer
            // component is reloaded once at the end.
            if (rowIndex > 0) {
                load_ven(rowIndex, venList, eTable);
                MacWebUtil.reloadEditTable("mainFooter");
            }

        } else if (vae.getActionCommand().equals("langChanged")) {
            // The filter field entries are rebuilt from the format source so they follow the new
            // language.
            resetFilterFields();
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();

        if ((getMTName() + "_proId").equals(component.getId())) {
            // log old value
            setVariable("oldProId", ConvertLib.toLong(vce.getOldValue()));
            // checking existing data
            if (hasTableData()) {
                // The user's answer is handled in dialogCallback. refreshPurUnit below still runs
                // right away, so purUnitId follows the new proId while the dialog is open.
                askClearTableData("changeProId");
            } else {
                // none data, just reload
                MacWebUtil.reloadEditTable("mainFooter");
            }
            // reload lookup of purUnitId
            refreshPurUnit();
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = getTableModel(tableName);
            // Converts the edited cell's row id into the 1-based row number used by SqlTable.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            if ("trdgpst".equals(tableName)) {
                SqlTable pst = getEntity().getData(tableName);
                if ("venId".equals(columnName)) {
                    SqlTable venList = eTable.getLookupResult();
                    // An empty lookup result means the venId was cleared, so the row's derived
                    // fields are reset. Otherwise load_ven fills the row and adds extra rows when
                    // several ven rows were chosen.
                    if (venList == null || venList.size() == 0) {
                        clearMainFooterInfo(rowIndex, pst);
                        return;
                    }
                    load_ven(rowIndex, venList, eTable);
                } else if ("qualifiedVen".equals(columnName)) {
                    // Re-checks eligibility, so clearing qualifiedVen also clears defVen on that
                    // row.
                    changeDefVen(pst, rowIndex);
                } else if ("defVen".equals(columnName)) {
                    // Ticking defVen here clears the flag on another row that already has it.
                    updateEditTableDefault(rowIndex);
                }
            }
        }
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
    }

    /***********************************************
     * Section: Basic Method----->
     ***********************************************/



    public void clearMainFooterInfo(int rowIndex, SqlTable mFooter) {
        // Resets every derived column of one footer row and leaves venId as it is. certExpDate
        // goes back to the maximum date rather than to an empty value, matching footerDefault.
        mFooter.setValue(rowIndex, "defVen", false);
        mFooter.setValue(rowIndex, "venStatus", false);
        mFooter.setValue(rowIndex, "venBlackListed", false);
        mFooter.setValue(rowIndex, "venExpired", false);

        mFooter.setValue(rowIndex, "proId", 0);
        mFooter.setValue(rowIndex, "poq", 0);
        mFooter.setValue(rowIndex, "mpq", 0);
        mFooter.setValue(rowIndex, "purUnitId", 0);
        mFooter.setValue(rowIndex, "maxUc", 0);
        mFooter.setValue(rowIndex, "ucCurId", 0);
        mFooter.setValue(rowIndex, "leadTime", 0);
        mFooter.setValue(rowIndex, "qualifiedVen", false);
        mFooter.setValue(rowIndex, "certExpDate", DateLib.getMaxDate());
    }

    public String getVenLookupCond() {
        // The default form builds an exclusion: ven ids already in the footer are left out.
        return getVenLookupCond(false);
    }

    public String getVenLookupCond(boolean include) {
        // The list is seeded with -1 so it is never empty. Rows with a venId of zero or less are
        // skipped, and repeated ids are repeated in the list. For example, venIds 5, 0, 9 with
        // include false give " #ven#.id not in (-1,5,9)".
        StringBuffer cond = new StringBuffer(" #ven#.id " + (include ? "" : "not") + " in (-1");
        SqlTable pst = getMainFooter();
        for (int pstRec = 1; pstRec <= pst.size(); pstRec++) {
            if (pst.getLong(pstRec, "venId") > 0) {
                cond.append("," + pst.getLong(pstRec, "venId"));
            }
        }
        cond.append(")");
        return cond.toString();
    }

    public void clearFooter() {
        // Clears the footer through the shared trade helper, using this module's footer table
        // name.
        TradeWebUtil.clearMainFooter(getFTName(), getMainFooter(), true);
    }

    public void load_ven(int rowIndex, SqlTable venList, EditTable eTable) {
        // The first ven goes into rowIndex and each later ven goes into a newly added row; if
        // addRow is refused, that ven is skipped. rowIndex ends on the last row written, so
        // checkDupVen scans from beginIndex to that row.
        int beginIndex = rowIndex;
        SqlTable pst = getMainFooter();
        for (int i = 1; i <= venList.size(); i++) {
            if (i != 1) {
                boolean flag = getTableModel("trdgpst").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag)
                    continue;
                rowIndex = eTable.getNewIndex();
            }

            pst.setValue(rowIndex, "proId", getMainData().getLong(1, "proId"));
            pst.setValue(rowIndex, "venId", venList.getValue(i, "id"));
            // venStatus is true only when the ven's status string equals the Approved value of
            // ApvStatus.
            pst.setValue(rowIndex, "venStatus", venList.getValueStr(i, "status").equals(ApvStatus.Approved.getValue()));
            pst.setValue(rowIndex, "venBlackListed", venList.getValue(i, "blackListed"));
            pst.setValue(rowIndex, "venExpired", venList.getValue(i, "expired"));

            pst.setValue(rowIndex, "defVen", false);
            pst.setValue(rowIndex, "proId", getMainData().getValue(1, "proId"));
            pst.setValue(rowIndex, "poq", 0);
            pst.setValue(rowIndex, "mpq", 0);
            // New rows take the purUnitId that refreshPurUnit resolved for the current proId, and
            // their quantity and cost fields start at 0.
            pst.setValue(rowIndex, "purUnitId", getMainData().getValue(1, "purUnitId"));
            pst.setValue(rowIndex, "maxUc", 0);
            // Filled from the curId extra field, which both lookupParameter and searchVenData
            // request.
            pst.setValue(rowIndex, "ucCurId", venList.getValue(i, "ven.id.venacc.curId"));
            pst.setValue(rowIndex, "leadTime", 0);
            pst.setValue(rowIndex, "qualifiedVen", false);
            pst.setValue(rowIndex, "certExpDate", DateLib.getMaxDate());

            // assign the LookupData to the current row
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, venList, i);
        }
        // Only the rows just written are checked, but each is compared against the whole footer.
        checkDupVen(eTable, beginIndex, rowIndex);
    }

    public void changeDefVen(SqlTable pst, int pstRec) {
        // This method can only clear defVen, never set it.
        if (!canDefVen(pst, pstRec)) {
            pst.setValue(pstRec, "defVen", false);
        }
    }

    public boolean canDefVen(SqlTable pst, int pstRec) {
        // A row may be the default only when it is not expired, has Approved status, is not
        // black-listed and has qualifiedVen ticked; all four are stored row flags.
        return !pst.getBoolean(pstRec, "venExpired")
                && pst.getBoolean(pstRec, "venStatus")
                && !pst.getBoolean(pstRec, "venBlackListed")
                && pst.getBoolean(pstRec, "qualifiedVen");
    }

    /**
     * For each row in the range with a positive venId, looks for the same id in any other footer
     * row and adds at most one message per row. For example, venIds 5, 7, 5 with range 3..3 give
     * one message, because row 3 matches row 1.
     */
    public void checkDupVen(EditTable eTable, int beginIndex, int endIndex) {
        SqlTable pst = getMainFooter();
        for (int pstRec = beginIndex; pstRec <= endIndex; pstRec++) {
            long venId = pst.getLong(pstRec, "venId");
            if (venId <= 0)
                continue;
            for (int i = 1; i <= pst.size(); i++) {
                if (i == pstRec)
                    continue;
                if (venId == pst.getLong(i, "venId")) {
                    MacWebUtil.addValidateMessage(eTable, new String[]{"ce01_trdg.dupPst"});
                    break;
                }
            }
        }
    }

    public SqlTable loadVen() {
        List<FormatCond> appendConds = new ArrayList<FormatCond>();
        // The exclusion of footer ven ids is added after the user's filter conditions, so the
        // search never returns a ven that is already listed.
        appendConds.add(ErpQueryUtil.simpleCond(getVenLookupCond()));

        List<FormatCond> conds = StLookupLib.filter2Cond(getVenFilterData());

        if (appendConds != null) {
            conds.addAll(appendConds);
        }

        return searchVenData(conds);
    }

    public SqlTable searchVenData(List<FormatCond> conds) {
        // Runs the "ven" search for the current beId with the same four extra fields that
        // lookupParameter requests, so results from here and from a lookup can both feed load_ven
        // and refreshVenInfo.
        long beId = getBeId();
        String stSearch = "ven";
        List<String> extraFieldList = ListLib.newList();
        extraFieldList.add("expired");
        extraFieldList.add("blackListed");
        extraFieldList.add("status");
        extraFieldList.add("ven.id.venacc.curId");

        SqlTable venList = ErpQueryUtil.searchWsData(beId, stSearch, extraFieldList, conds);

        return venList;
    }

    public void refreshPurUnit() {
        long proId = getMainData().getLong(1, "proId");
        // purUnitId is reset first, so a proId of 0 or a search with no match leaves 0 rather than
        // the previous value.
        getMainData().setValue(1, "purUnitId", 0);
        if (proId <= 0)
            return;

        long beId = getBeId();
        String stSearch = "purPro";
        List<FormatCond> appendConds = new ArrayList<FormatCond>();
        // Searches "purPro" for this id with the purUnit flag set to "1", and the first matching
        // row's price id becomes purUnitId.
        appendConds.add(ErpQueryUtil.simpleCond("id", "=", (proId + "")));
        appendConds.add(ErpQueryUtil.simpleCond("purPro.id.price.purUnit", "=", "1"));
        SqlTable proList = ErpQueryUtil.searchWsData(beId, stSearch, ListLib.newList(), appendConds);
        if (proList != null && proList.size() > 0) {
            getMainData().setValue(1, "purUnitId", proList.getValue(1, "purPro.id.price.id"));
        }
    }

    public void refreshVenInfo() {
        List<FormatCond> conds = ListLib.newList();
        // A single search covers every ven in the footer, built as " #ven#.id in (-1,...)", and is
        // then indexed by id.
        conds.add(MacUtil.simpleCond(getVenLookupCond(true)));
        SqlTable venList = searchVenData(conds);
        if (venList != null && venList.size() > 0) {
            TableStaticIndexAdapter venListIndex = MacUtil.getStaticIndex(venList, new String[]{"id"});
            SqlTable pst = getMainFooter();
            for (int pstRec = 1; pstRec <= pst.size(); pstRec++) {
                // seek returns a row number above zero when the id is found. Footer rows with no
                // match, including empty rows, keep their current flags.
                int venListRec = venListIndex.seek(pst.getValueStr(pstRec, "venId"));
                if (venListRec > 0) {
                    pst.setValue(pstRec, "venStatus", venList.getValueStr(venListRec, "status").equals(ApvStatus.Approved.getValue()));
                    pst.setValue(pstRec, "venBlackListed", venList.getValue(venListRec, "blackListed"));
                    pst.setValue(pstRec, "venExpired", venList.getValue(venListRec, "expired"));
                }
            }
        }
    }

    public String getMainFooterId() {
        // Component id of the footer table, used by updateEditTableDefault; other handlers use the
        // same literal directly.
        return "mainFooter";
    }

    private void updateEditTableDefault(int rowIndex) {
        // A rowIndex of zero or less is treated as row 1. When the row's defVen is ticked, the
        // first other row holding defVen is cleared and its row update is fired so the screen
        // shows it. For example, if row 1 is the default and row 2 is ticked, row 1 is cleared.
        // Unticking changes nothing.
        EditTable eTable = (EditTable) WebUtil.findComponent(getMainFooterId());
        SqlTable pst = getEntity().getData("trdgpst");

        if (rowIndex <= 0) {
            rowIndex = 1;
        }

        if (pst.getBoolean(rowIndex, "defVen") == true) {
            boolean match = false;
            int orgIndex = 0;

            for (int i = 1; i <= pst.size(); i++) {
                if (i != rowIndex && pst.getBoolean(i, "defVen") == true) {
                    match = true;
                    orgIndex = i;
                    break;
                }
            }

            if (match) {
                pst.setBoolean(orgIndex, "defVen", false);
                eTable.fireTableRowUpdate(getTableModel("trdgpst").getRowId(orgIndex));
            }

        } else {
            return;
        }
    }
}
