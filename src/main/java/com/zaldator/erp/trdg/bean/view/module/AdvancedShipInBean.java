/*
 * Drives an edit view for a receiving document with a header (main data row 1: reference type and
 * party, currency, rate, flow type, department, totals), a product line table (asit), a
 * charge/discount table (asidisc) and a remarks table (remasi). Lines come from approved purchase
 * products (load_pro_code) or from source documents and their lines (assign_footer), and prices
 * come from MacPriceUtil where the flow asks for them. Header edits that would invalidate existing
 * lines first save the old value in a view variable and open a dialog. dialogCallback then either
 * clears the lines or puts the old value back. Totals always run in one order: calc_invamt sums
 * line amounts into ttlAmt, then charges are recalculated, then amt = ttlAmt + ttlCharge -
 * ttlDisc.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.decorator.ITransactionDecorator;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as a view-scoped JSF bean, so fields such as accList and qcRequired keep their values
 * across the value-change, lookup and dialog callbacks of one page view.
 */
@ManagedBean(name = "trdgAdvancedShipIn")
@ViewScoped
public class AdvancedShipInBean extends MacCalcModuleBean {

    private static final long serialVersionUID = 1l;

    /**
     * Account ids still waiting to be placed on charge rows after a multi-account choice.
     * valueChange on asidisc accId fills it through MacBeanUtil.getAccountList when the ce01_ac
     * app is present. The tablelookup dialog branch later hands it to MacBeanUtil.assignAccount,
     * starting one row below, and stores whatever list that call returns.
     */
    List<Long> accList = new ArrayList<>();
    /**
     * Vendor-level QC flag, read from the salesVen record only while QC is enabled for the
     * business entity. New asit rows take it as their default. In assignedFooterLookupData it acts
     * as a floor: a lookup row can switch a line's flag on but never off.
     */
    boolean qcRequired;

    public boolean isQcRequired() {
        return qcRequired;
    }

    public void setQcRequired(boolean qcRequired) {
        this.qcRequired = qcRequired;
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // A new notice's party is a vendor from the start, as the checker sets it at save, so
        // that its sources are listed before it is saved.
        getMainData().setValue(1, "asnRefType", "ven");
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The status parameter defaults to false when absent, so a plain read skips prepareData
        // and leaves field states as the parent set them.
        if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action){
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * Sets field states and footer extras each time the document is created, refreshed or read
     * with status. Flow type is locked whenever chkload() is true. Department is locked only when,
     * in addition, department-based sourcing is on.
     */
    private void prepareData(ModuleAction action) {
        boolean isDisable = chkload();
        WebUtil.setDisabled(isDisable, getMTName() + "_flowTypeId");
        WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()), getMTName() + "_virDeptId");
        setVariable("showLotnowpos", false);

        // Passing false only refreshes qcRequired from the vendor (and only when QC is enabled),
        // so the saved currency and staff are left untouched.
        setQcRequiredFlag(false);
        setQCFields();
        setCurSym();
        TradeBeanUtil.prepareProInfo(getBeId(), getMainFooter());
    }

    private void setQCFields(){
        SqlTable mainFooter = getMainFooter();
        // These three fields are added whatever the QC setting, so footerCellEditable can read
        // qcRequiredDisable on every row. refreshQcFields fills them only when QC is enabled.
        mainFooter.addField(new SqlTableField("qcId", Long.class));
        mainFooter.addField(new SqlTableField("qcLot", String.class));
        mainFooter.addField(new SqlTableField("qcRequiredDisable",Boolean.class));
        if(TradeUtil.isQCEnabled(getBeId())){
            TradeBeanUtil.refreshQcFields(getBeId(), getMainData().getLong(1, "id"), getModule(), mainFooter);
        }
    }

    /**
     * Looks up the vendor named by asnRefId in salesVen. No query runs when no vendor is set (0),
     * or when QC is off and setCur is false; with QC off, prepareData therefore never queries.
     */
    private void setQcRequiredFlag(boolean setCur) {
        long venId = getMainData().getLong(1, "asnRefId");
        if (venId != 0 && (TradeUtil.isQCEnabled(getBeId()) || setCur)) {
            setQcRequiredFlag(ErpQueryUtil.searchData("salesVen", venId), setCur);
        }
    }

    /**
     * Does nothing on a null or empty vendor result. Otherwise row 1 supplies the QC flag (QC
     * enabled only) and, when setCur is true, the vendor account's currency, its lookup display,
     * the rate work of assign_cur, and the staff.
     */
    private void setQcRequiredFlag(SqlTable venInfo, boolean setCur) {

        if (venInfo != null && venInfo.size() > 0) {
            if (TradeUtil.isQCEnabled(getBeId())) {
                setQcRequired(venInfo.getBoolean(1, "qcRequired"));
            }

            if (setCur) {
                String curLookupType = MacWebUtil.getLookupType(getMTName() + "_curId");
                // One prefix serves both the lookup display fields and the id read below, where it
                // is extended with "id".
                String curName = "salesVen.id.venacc.curId.cur.";
                setLookupShow(false, curLookupType, venInfo, 1, curName, MacUtil.getCurSuffixs());

                getMainData().setValue(1, "curId", venInfo.getLong(1, curName + "id"));
                assign_cur();

                WebUtil.update(getMTName() + "_curId");
                MacBeanUtil.assignStaff(getMainData(), getMTName(), venInfo, "salesVen.staffId.staff.");
            }
        }

    }

    /**
     * For asit lines under QC, the line's qcRequired becomes vendor flag OR lookup row flag.
     * Vendor false with lookup row true gives true. Vendor true gives true without reading the
     * lookup. A lookup without the field leaves the vendor value.
     */
    public void assignedFooterLookupData(String tableName, int tarIndex,
                                         SqlTable lookupResult, int rowIndex) {
        if("asit".equals(tableName) && TradeUtil.isQCEnabled(getBeId())){
            boolean qcRequired = isQcRequired();
            if(!qcRequired && lookupResult.isFieldExist("qcRequired")){
                qcRequired = ConvertLib.toBoolean(lookupResult.getValue(rowIndex, "qcRequired"));
            }
            getMainFooter().setValue(tarIndex, "qcRequired", qcRequired);
        }
    }

    //override
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        if("asit".equals(tableName)){
            if (TradeUtil.isQCEnabled(getBeId())) {
                footer.setValue(rowIndex, "qcRequired", isQcRequired());
            }
        }else if("asidisc".equals(tableName)){
            footer.setString(rowIndex, "c_d", "charge");
        }
    }

    //override
    @Override
    public void afterFooterDelete(String tableName) {
        // Removing a charge/discount row must re-total ttlCharge, ttlDisc and amt. Deletions in
        // other tables only get the parent's handling here.
        super.afterFooterDelete(tableName);
        if ("asidisc".equals(tableName)) {
            calc_adisc();
        }
    }

    /**
     * Applies only to lotno control columns of the line footer, tested in order. With lotno use
     * off, all of them are hidden. The new-lot, lot, lot-table and out-quantity columns are always
     * hidden. lotno itself is shown. Expiry date follows its setting. An attribute column named
     * lotnoX is checked under the setting key useX. Anything unmatched falls through to the
     * parent.
     */
    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName()) &&
                isLotnoControlField(columnName)) {
            if (!getUseLotno()) return false;
            if (isIn(columnName, "newLotno", "lotnoLot", "lotNoTable", "lotnoOutQty")) return false;
            if (columnName.equals("lotno")) return true;
            if (columnName.equals("lotnoExpDate")) {
                return TradeUtil.checkUseLotnoExpDate(getBeId());
            }
            if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                return TradeUtil.checkUseLotnoAttr(getBeId(), columnName.replace("lotno", "use"));
            }
        }
        return super.footerCellVisible(tableName, columnName);
    }

    //override
    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName())) {
            if (isLotnoControlField(columnName)) {
                if (!getUseLotno()) return false;
                // && binds tighter than ||. A row is editable when it is both a lotno and an
                // inventory item, or when it has no product yet (proId 0), whatever its flags.
                if (getMainFooter().getBoolean(rowIndex, "useLotno") && getMainFooter().getBoolean(rowIndex, "inventoryItem") ||
                        getMainFooter().getLong(rowIndex, "proId") == 0){
                    return true;
                } else {
                    return false;
                }
            } else if(MacUtil.isIn(columnName, "qcRequired")) {
                return !getMainFooter().getBoolean(rowIndex, "qcRequiredDisable");
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public boolean footerCellRequired(String tableName, String columnName) {
        // Lotno control columns of the line footer are never mandatory here, whatever the parent
        // rules say.
        if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName()) &&
                isLotnoControlField(columnName)) {
            return false;
        }

        return super.footerCellRequired(tableName, columnName);
    }

    @Override
    public void lookupData(LookupDecorateEvent event){
        super.lookupData(event);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        // Narrows lookup queries by appending conditions to the parameter's condition list. The
        // parent's conditions are added first.
        super.lookupParameter(event);

        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();

        if ((getMTName() + "_manId").equals(compId) && ("venContact").equals(event.getLookupAction().getLookupType())) {
            // Contacts are limited to those whose hId is the header's asnRefId. With no party
            // chosen this is hId = 0.
            appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "asnRefId") + ""));

        } else if ("mainFooter".equals(compId)) {
            int index = event.getLookupAction().getRowIndex();
            String lookupType = event.getLookupAction().getLookupType();
            if ("multipo".equals(lookupType) || "multian".equals(lookupType)) {
                // Source documents dated after the header's tDate are never offered.
                appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));

                String asnRefType = getMainData().getValueStr(1, "asnRefType");
                long asnRefId = getMainData().getLong(1, "asnRefId");

                if ("multipo".equals(lookupType) || "multian".equals(lookupType)) {
                    if (asnRefType.equals("ven")) {
                        // A zero vendor or currency means not chosen yet, so no condition is added
                        // and documents of any vendor or currency match.
                        if (asnRefId != 0) {
                            appendConds.add(ErpQueryUtil.simpleCond("venId", "=", asnRefId + ""));
                        }

                        long curId = getMainData().getLong(1, "curId");
                        if (curId != 0) {
                            appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                        }
                    } else {
                        // For any reference type other than "ven", this always-false condition
                        // empties the lookup, so source documents can only be picked against a
                        // vendor.
                        appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                    }
                }

                long virDeptId = getMainData().getLong(1, "virDeptId");
                // The department condition is added only when department-based sourcing is on and
                // a department is chosen.
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
                }

            } else if ("pofooter".equals(lookupType) || "anfooter".equals(lookupType)) {
                // Line lookups filter on the source document's header, reached through the path
                // prefix. pofooter uses the multipo path and anfooter swaps in the multian path.
                String prefix = "pofooter.hId.multipo.";
                if("anfooter".equals(lookupType)){
                    prefix = "anfooter.hId.multian.";

                }
                // When the row already holds a source document, the line lookup is limited to that
                // document's lines.
                if (getMainFooter().getLong(index, "sourceId") != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId") + ""));
                }

                appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));

                String asnRefType = getMainData().getValueStr(1, "asnRefType");
                long asnRefId = getMainData().getLong(1, "asnRefId");

                if ("pofooter".equals(lookupType) || "anfooter".equals(lookupType)) {
                    if (asnRefType.equals("ven")) {
                        if (asnRefId != 0) {
                            appendConds.add(ErpQueryUtil.simpleCond(prefix + "venId", "=", asnRefId + ""));
                        }

                        long curId = getMainData().getLong(1, "curId");
                        if (curId != 0) {
                            appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
                        }
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                    }
                }

                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
                }
            }
        } else if("discFooter".equals(compId)){
            String columnName=event.getLookupAction().getFrom();
            int index=event.getLookupAction().getRowIndex();
            // Account lookups on charge rows offer only accounts with isCorrAccAP = 1 in the
            // current chart set. Lookups started from the accId column also take conditions from
            // the row's accDesc. bjm lookups are conditioned by the row's accId.
            if("nGroupAcc".equals(event.getLookupAction().getLookupType())){
                appendConds.add(ErpQueryUtil.simpleCond("isCorrAccAP","=","1"));
                appendConds.add(ErpQueryUtil.simpleCond("coaSetId","=",getCoaSetId() + ""));
                setlookupParameter(param, "nGroupAcc");
                if(columnName.equals("asidisc_accId")){
                    loadAcctCondFromBjm(param, getEntity().getData("asidisc").getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
                }
            }else if("bjm".equals(event.getLookupAction().getLookupType())){
                setlookupParameter(param, "bjm");
                loadBjmCondFromAcct(param, getADisc().getLong(index, "accId"));
            }
        }
    }

    /**
     * Returning false rejects the entered value.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();

        if ((getMTName() + "_rate").equals(component.getId())) {
            // The exchange rate must be strictly positive. 0 is rejected and 0.5 is accepted.
            return ConvertLib.toDouble(value) > 0;
        }

        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) ve.getComponent();
            String columnName = eTable.getCellColumnName();

            if ("asit".equals(eTable.getTableName())) {
                // These checks run only on multi-row picks: sourceId chosen through
                // multipo/multian, or proId through pofooter/anfooter.
                if((columnName.equals("sourceId")
                        && isIn(getVarSourceIdLookupType(), "multipo", "multian")
                    )|| (columnName.equals("proId")
                        && isIn(getVarProIdLookupType(), "pofooter", "anfooter")
                    )) {
                    // 检查所选采购单是否都是同一部门, 币种, 供应商
                    SqlTable porList = eTable.getLookupResult();
                    if (porList != null && porList.size() > 0) {
                        // 检查flowType
                        if (BsFlowUtil.checkDuplicateFlowType(getModule(),
                                getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"),
                                porList, "flowTypeId")) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.multipleDoctypeWarning");
                            return false;
                        }

                        //检查录入部门虚拟部
                        SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
                        // With department sourcing on, the picked rows must share one virDeptId.
                        // Departments 5 and 7 give two distinct rows and the pick is rejected. A
                        // null distinct table is rejected as well.
                        if (TradeUtil.useVirDeptSourceId(getBeId()) && (virDeptList == null || virDeptList.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.differentVirDept");
                            return false;
                        }

                        if ((columnName.equals("sourceId")
                                && isIn(getVarSourceIdLookupType(), "multipo", "multian")
                            ) || (
                                columnName.equals("proId")
                                && isIn(getVarProIdLookupType(), "pofooter", "anfooter")
                                )) {

                            //检查录入供应商
                            SqlTable venList = MacSqlTableLib.selectDistinctTable(porList, "venId");
                            // All picked rows must share one vendor and one currency. More than
                            // one distinct value, or a null result, rejects the pick with a
                            // message.
                            if (venList == null || venList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.multipleVenWarning");
                                return false;
                            }

                            //检查录入币种
                            SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
                            if (curList == null || curList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.differentCurSO");
                                return false;
                            }
                        }
                    }

                } else if("disc".equals(columnName)){
                    // Discount percent is accepted from 0 to 100 inclusive: 100 passes and 100.5
                    // fails.
                    return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
                } else if("refCode".equals(columnName)){
                    // A non-empty reference code with no lookup match is rejected only when
                    // isVenRefCtrl() is true. Otherwise it falls through to the parent check.
                    if (StringLib.isNotEmpty(ve.getNewValue().toString())
                            && MacSqlTableLib.isEmptyTable(eTable.getLookupResult()))
                        return !isVenRefCtrl();
                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();
        //部门
        if ((getMTName() + "_virDeptId").equals(component.getId())) {
            // Each header branch stores the old value in a view variable before asking, so
            // dialogCallback can put it back when the user declines.
            setVariable("oldVirDeptId", (long) vce.getOldValue());
            // Confirmation is needed only when department sourcing is on and lines exist.
            // Otherwise the flow is checked and prices are reloaded at once.
            if (TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()) {
                askClearTableData("changeVirDept");
            } else {
                checkBsFlow("virDeptId");
                reload_price_pro();
            }

        //flowTypeId 单据类型
        } else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
            setVariable("oldFlowTypeId", (long) vce.getOldValue());
            if (hasTableData()) {
                askClearTableData("changeFlowType");
            } else{
                // With no lines, only the empty line table is redrawn.
                MacWebUtil.reloadEditTable("mainFooter");
            }

        //源参考
        } else if ((getMTName() + "_asnRefType").equals(component.getId())) {
            setVariable("oldAsnRefType", ConvertLib.toString(vce.getOldValue()));
            if (hasTableData()) {
                askClearTableData("changeAsnRefType");
            } else {
                // With no lines, the old party and currency are dropped at once, because they
                // belong to the previous reference type.
                getMainData().setValue(1, "asnRefId", 0);
                getMainData().setValue(1, "curId", 0);
                WebUtil.update(getMTName() + "_asnRefId", getMTName() + "_curId");
            }

        //源对象
        } else if ((getMTName() + "_asnRefId").equals(component.getId())) {
            //当前源对象发生改变
            setVariable("oldAsnRefId", ConvertLib.toLong(vce.getOldValue()));
            // The prompt is chosen by the current asnRefType: "cus", "ven" or any other value each
            // get their own clearing question.
            if (hasTableData()) {
                String asnRefType = getMainData().getValueStr(1, "asnRefType");
                if (asnRefType.equals("cus")) {
                    askClearUnmatchCusData("changeAsnRefId");
                } else if (asnRefType.equals("ven")) {
                    askClearUnmatchVenData("changeAsnRefId");
                } else {
                    askClearTableData("changeAsnRefId");
                }
            } else {
                checkBsFlow("venId");
                // Passing true queries the vendor even when QC is off, to copy its currency and
                // staff to the header.
                setQcRequiredFlag(true);
                //预设联络人
                MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", (Long) vce.getNewValue(), false);
            }

        } else if ((getMTName() + "_manId").equals(component.getId())) {
            MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", (Long) vce.getNewValue(), true);
        //币种
        } else if ((getMTName() + "_curId").equals(component.getId())) {
            setVariable("oldCurId", (long) vce.getOldValue());
            // 源对象带有币种资料, 需要清除
            if (hasTableData()) {
                // With lines present the user is asked before lines are cleared. Otherwise the new
                // currency is applied directly through assign_cur.
                askClearTableExceptPro("changeCur");
            } else {
                assign_cur();
            }
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = getTableModel(tableName);
            // Table rows are 1-based positions; the edited cell's row id is mapped to one through
            // the table model.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            //主表下单表
            if ("mainFooter".equals(component.getId())) {
                SqlTable asit = getMainFooter();
                // The product's old derived info is cleared first. The loader is then chosen by
                // the proId lookup type: approvedPurPro goes to load_pro_code, and
                // pofooter/anfooter go to assign_footer. A cleared product only re-totals.
                if ("proId".equals(eTable.getCellColumnName())) {
                    // 场景:改变产品,需要清空品名,规格(lookup)
                    clearMainFooterInfo(rowIndex);

                    SqlTable proList = eTable.getLookupResult();

                    if (proList != null && proList.size() > 0) {
                        if (getVarProIdLookupType().equals("approvedPurPro")) {
                            load_pro_code(rowIndex, proList, eTable, true);

                        } else if (getVarProIdLookupType().equals("pofooter")) {
                            assign_footer(rowIndex, eTable, proList);

                        }else if (getVarProIdLookupType().equals("anfooter")) {
                            assign_footer(rowIndex, eTable, proList);

                        }
                    } else {
                        calc_invamt();
                    }

                } else if ("sourceId".equals(columnName)) {
                    SqlTable lookupList = eTable.getLookupResult();
                    if (lookupList != null && lookupList.size() > 0) {
                        String lookupType = getVarSourceIdLookupType();

                        // sourceId的lookuptype不是这两种, 不允许多选, 因此不会取到多笔lookup
                        if(isIn(lookupType, "multipo", "multian")) {
                            // The flow type is read before assign_header, which may change it. The
                            // comparison afterwards tells askLoadingOption whether it stayed the
                            // same.
                            long bsFlowType = getMainData().getLong(1, "flowTypeId");
                            //sourceId多选
                            assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType);
                            clearMainFooterInfo(rowIndex);
                            // The pick and its row are kept under getFTName()-based keys. The
                            // proId dialog branch of dialogCallback reads the row index back to
                            // place the chosen lines.
                            setVariable(getFTName() +"_sourceId_lookupList", lookupList);
                            setVariable(getFTName() +"_rowIndex", rowIndex);

                            //是否载入选项
                            askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"), bsFlowType == getMainData().getLong(1, "flowTypeId"));
                        }
                    } else {
                        // Clearing the source empties the line's derived info, source lot and
                        // source party, then re-totals.
                        clearMainFooterInfo(rowIndex);
                        getMainFooter().setValue(rowIndex, "sourceLot", "");
                        getMainFooter().setValue(rowIndex, "sourceCliId", 0);
                        calc_invamt();
                    }

                } else if ("refCode".equals(columnName)){
                    // A typed reference code is turned into a product only when the lookup found a
                    // row with a product, the header has a party, and the line has no product yet.
                    // Each early return leaves the line untouched.
                    SqlTable result = eTable.getLookupResult();
                    if (result == null || result.size() == 0) return;
                    if (result.getLong(1, "proId") == 0) return;

                    if(getMainData().getLong(1, "asnRefId")==0) return;

                    if (asit.getLong(rowIndex, "proId") != 0) return;
                    String lookupType = getSourceKeyLookupType(asit.getString(rowIndex, "sourceType"));

                    if(lookupType.equals("approvedPurPro")) {

                        // Searches approvedPurPro for that single product as of the header's
                        // tDate, then loads it like a normal product pick.
                        SqlTable proList = ErpQueryUtil.searchWsData(getBeId(), lookupType, null,
                                TradeUtil.getProductSearchCond(result.getLong(1, "proId"), lookupType, getMainData().getValueStr(1, "tDate")), null, null, true, false);
                        if (!MacSqlTableLib.isEmptyTable(proList)) {
                            load_pro_code(rowIndex, proList, eTable, true);
                        }

                    } else if (lookupType.equals("pofooter") || lookupType.equals("anfooter")) {

                        // For source-line lookups, load_footer fetches the matching source lines,
                        // which are then assigned like a pofooter/anfooter pick.
                        SqlTable proList = load_footer(rowIndex, lookupType, result);
                        if(!MacSqlTableLib.isEmptyTable(proList)) {
                            assign_footer(rowIndex, eTable, proList);
                        }
                    }
                } else if ("up".equals(columnName)) {
                    double up = asit.getDouble(rowIndex, columnName);
                    // A zero unit price returns early, so amt and the totals keep their previous
                    // values.
                    if (up == 0) {
                        return;
                    }
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();

                } else if ("qty".equals(columnName)) {
                    long proId = asit.getLong(rowIndex, "proId");
                    // Prices are reloaded with reload false, which follows the origin rules in
                    // reload_price_one_pro. Lines without a product skip the reload but are still
                    // recomputed.
                    if (proId != 0) {
                        reload_price_one_pro(false, asit, rowIndex);
                    }
                    getCalcDelegate().calc_a_mainfooter_qty(rowIndex);
                    calc_invamt();

                    ProPackUtil.calc_ctn(rowIndex, asit);
                } else if ("unitId".equals(columnName)) {
                    if ((Long) vce.getNewValue() != 0) {
                        // reload true forces repricing of pro-sourced lines. calc_up_byUnit then
                        // converts the price from the old unit to the new one before the amount is
                        // recomputed.
                        reload_price_one_pro(true, asit, rowIndex);
                    }
                    getCalcDelegate().calc_up_byUnit(rowIndex, (Long) vce.getNewValue(), (Long) vce.getOldValue());
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                } else if ("amt".equals(columnName)) {
                    getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
                    calc_invamt();

                } else if ("disc".equals(columnName)) {
                    // The old discount is passed so the delegate can work from the previous value.
                    getCalcDelegate().calc_a_mainfooter_disc(rowIndex, (Double) vce.getOldValue());
                    calc_invamt();

                } else if (
                        "length".equals(eTable.getCellColumnName()) || "width".equals(eTable.getCellColumnName()) || "height".equals(eTable.getCellColumnName())) {
                    // Volume is computed in the header's measurement unit.
                    ProPackUtil.calc_vol(getMainData().getString(1, "measUnit"), rowIndex, asit);
                } else if ("perCtn".equals(eTable.getCellColumnName())) {
                    ProPackUtil.calc_ctn(rowIndex, asit);
                } else if ("packingUnitId".equals(columnName)) {
                    ProPackUtil.changePackingUnit(asit, rowIndex, this);
                }
            } else if("asidisc".equals(tableName)){
                SqlTable asidisc = getEntity().getData(tableName);
                if("accId".equals(columnName)) {
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {
                        // Without the ce01_ac app the account is assigned directly. With it,
                        // getAccountList handles the pick and returns the ids still to be placed,
                        // which are kept in accList.
                        if(AppManager.getApp("ce01_ac") == null) {
                            assignAccount(accInfo, eTable, rowIndex, "asidisc");
                        } else {
                            accList = MacBeanUtil.getAccountList(getTableModel("asidisc"), asidisc, "discFooter", accInfo, eTable, rowIndex, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
                        }
                    } else {
                        // An emptied account lookup clears the row's description.
                        asidisc.setValue(rowIndex, "aDesc", "");
                    }
                } else if("discRate".equals(columnName)) {
                    getCalcDelegate().calc_a_adisc_discrate(rowIndex);
                    eTable.fireTableRowUpdate(eTable.getCellRowid());
                } else if("amt".equals(columnName)) {
                    getCalcDelegate().calc_a_adisc_amt(rowIndex);
                    eTable.fireTableRowUpdate(eTable.getCellRowid());
                } else if ("accDesc".equals(eTable.getCellColumnName())) {
                    // ".." copies the previous row's accDesc; on row 1 there is no previous row,
                    // so nothing changes. "//" copies row 1's. The account is then resolved from
                    // the description, limited to accounts with isCorrAccAP = 1.
                    if(vce.getNewValue().equals("..")) {
                        if(rowIndex > 1) {
                            asidisc.setValue(rowIndex, "accDesc", asidisc.getValue(rowIndex - 1 , "accDesc"));
                        }
                    }else if(vce.getNewValue().equals("//")) {
                        asidisc.setValue(rowIndex, "accDesc", asidisc.getValue(1, "accDesc"));
                    }

                    List<FormatCond> bjmtConds = ListLib.newList();
                    bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAP", "=", "1"));
                    loadAccIdFromBjm(asidisc, "discFooter", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
                }
                // Every edit in asidisc ends here, so ttlCharge, ttlDisc and amt track the change.
                calc_adisc();
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();

        // Commands of the form add_a_b are split on "_": part 1 names the remark kind and part 2
        // is passed as the target. For example add_x_y passes "x" and "y".
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remasi"), "remasi", splits[2], getBeId());
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        // Answers the dialogs opened by valueChange and the lookups. YES applies the change and
        // clears lines; any other answer writes back the saved old header value and refreshes that
        // field.
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();

        if ("changeVirDept".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooter(false);
                checkBsFlow("virDeptId");

            } else {
                getMainData().setLong(1, "virDeptId", ((Long) getVariable("oldVirDeptId")));
                WebUtil.update(new String[]{getMTName() + "_virDeptId"});
            }
        } else if ("changeFlowType".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                long flowTypeId = getMainData().getLong(1, "flowTypeId");
                // A cleared flow type takes clearFooter(false). Otherwise clearFooter() is used
                // only when the flow's source module names are non-empty and lack the pro^v^
                // entry.
                if (flowTypeId == 0L) {
                    clearFooter(false);
                }else {
                    String srcModules = MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule());
                    if(!StringLib.isEmpty(srcModules) && !srcModules.contains("pro^v^")){
                        clearFooter();
                    }else {
                        clearFooter(false); // 来源还是产品不需要清除
                    }
                }
            } else {
                getMainData().setLong(1, "flowTypeId", ((Long) getVariable("oldFlowTypeId")));
                WebUtil.update(new String[]{getMTName() + "_flowTypeId"});
            }
        } else if ("changeAsnRefType".equals(dialog.getDialogName())) {

            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooter(false);
                getMainData().setValue(1, "asnRefId", 0);
                getMainData().setValue(1, "curId", 0);

                WebUtil.update(getMTName() + "_asnRefId", getMTName() + "_curId");

            } else {
                getMainData().setValue(1, "asnRefType", ConvertLib.toString(getVariable("oldAsnRefType")));
                WebUtil.update(new String[]{getMTName() + "_asnRefType"});
            }
        } else if ("changeAsnRefId".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // The header already holds the new party, so after the lines are cleared the
                // vendor's QC flag, currency and staff, the flow check and the default contact all
                // work from it.
                clearFooter(false);
                setQcRequiredFlag(true);
                checkBsFlow("venId");
                //预设联络人
                MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", getMainData().getLong(1, "asnRefId"), false);
            } else {
                getMainData().setValue(1, "asnRefId", ConvertLib.toLong(getVariable("oldAsnRefId")));
                WebUtil.update(getMTName() + "_asnRefId");
            }
        } else if ("changeCur".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooter(false);
                assign_cur();
            } else {
                getMainData().setLong(1, "curId", ((Long) getVariable("oldCurId")));
                WebUtil.update(getMTName() + "_curId");
            }
        } else if (dialogName.equals(getFTName() + "_proId_pofooter") ||
                dialogName.equals(getFTName() + "_proId_anfooter")) {
            // An OK with data assigns the chosen source lines at the row saved earlier under the
            // _rowIndex variable, then runs field-level update logic and a partial redraw.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();

                SqlTable lookupResult = (SqlTable) retMap.get("data");
                if (lookupResult != null && lookupResult.size() > 0) {
                    EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                    assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult);
                    MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
                    MacWebUtil.partialUpdateEditTable(eTable);
                }
            }
            // Discounts and remarks are loaded whatever the dialog's close status, as long as
            // their flags are set and the tables were stored.
            if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadDisc"))
                    && getVariable("discTable") != null) {
                assign_disc((SqlTable) getVariable("discTable"));
            }
            if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks"))
                    && getVariable("remTable") != null
                    && getVariable("remTableName") != null) {
                assign_remarks((SqlTable) getVariable("remTable"), (String) getVariable("remTableName"));
            }
        } else if (dialogName.startsWith("remasi_")) { // dialogName:combine of "remasi_" and componentID
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remasi"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        }else if("tablelookup".equals(dialogName)){
            // The browse parameters choose the target. The row defaults to 1 when no rowIndex is
            // given, and nothing happens without a "from" entry.
            Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
            int rowIndex = 1;
            if(params != null && params.containsKey("rowIndex")){
                rowIndex = ConvertLib.toInteger(params.get("rowIndex"));
            }
            if(params != null && params.containsKey("from")) {
                if (params.get("from").equals("asidisc_accDesc")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        loadBjmFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accDesc");
                    }
                    // Accounts left over from the earlier multi-account pick are placed from the
                    // next row down. The returned list replaces accList for any further round.
                    if(accList != null && !accList.isEmpty()) {
                        SqlTable asidisc = getEntity().getData("asidisc");
                        accList = MacBeanUtil.assignAccount(asidisc, "discFooter", rowIndex + 1, accList, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
                    }
                    MacWebUtil.reloadEditTable("discFooter");
                } else if (params.get("from").equals("asidisc_accId")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        java.util.List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accId", "aDesc");
                        EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
                        // Each row the dialog changed is redrawn, followed by one partial update
                        // of the table.
                        for (int i : updatedRowIndexes) {
                            eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                        }
                        MacWebUtil.partialUpdateEditTable(eTable);
                    }
                }
            }
        }
    }

    /**
     * Turns a product pick into lines. The first product fills rowIndex and each further one asks
     * the table model for a new row. sourceType and loadOutQty are copied from the starting row to
     * every new row. Prices are then fetched in one call, each row is recomputed, the total is
     * updated, and reference codes are handled when clearref is true.
     */
    public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable, boolean clearref) {
        long venId = getMainData().getLong(1, "asnRefId");
        SqlTable asit = getMainFooter();
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
        boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(), sourceType);

        int currentIndex = rowIndex;
        java.util.List<Integer> rowIndexs = ListLib.newList();

        for (int i = 1; i <= proList.size(); i++) {
            if (i != 1) {
                boolean flag = getTableModel("asit").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                // A refused new row skips that product entirely. rowIndexs then holds only filled
                // rows, so the price and calc loops touch those alone.
                if (!flag) continue;
                currentIndex = eTable.getNewIndex();
            }

            rowIndexs.add(currentIndex);

            asit.setValue(currentIndex, "sourceType", sourceType);
            asit.setValue(currentIndex, "loadOutQty", loadOutQty);
            asit.setValue(currentIndex, "proId", proList.getValue(i, "id"));
            asit.setValue(currentIndex, "unitId", proList.getValue(i, "purPro.id.price.id"));
            asit.setValue(currentIndex, "useLotno", proList.getValue(i, "purPro.id.proco.useLotno"));
            // 软批号
            asit.setValue(currentIndex, "soleLotno", proList.getValue(i, "purPro.id.proco.soleLotno"));
            asit.setValue(currentIndex, "inventoryItem", proList.getValue(i, "purPro.id.proco.inventoryItem"));
            // 双单位产品
            asit.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "purPro.id.proco.dualUnitNeed"));

            asit.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "purPro.id.proco.catchWeightNeed"));
            asit.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "purPro.id.proco.catchWeightUnit"));
            // New product lines start with zero quantity.
            asit.setValue(currentIndex, "qty", 0);

            setLookupShow(true, "approvedPurPro", proList, i, "");
            setLookupShow(true, "proUnit", proList, i, "purPro.id.price.unitId.unit.");


            asit.setValue(currentIndex, "bDesc", proList.getString(i, "bDesc"));
            asit.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));

            // 多语言
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro",
                    "desc", getFTName(), "bDesc", currentIndex, i, true);
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro",
                    getFTName(), "dDesc", currentIndex, i, true);

            TradeBeanUtil.generateLOT(currentIndex, asit);
            MacUtil.genSubFooterkey(currentIndex, asit);

            // 回调
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
        }

        // Dual units are assigned for all filled rows at once, after the loop.
        MacBeanUtil.assignDualUnit(getBeId(), asit, rowIndexs);

        SqlTable priceList = null;
        // Prices are fetched only when the flow needs an origin for this sourceType. One
        // multi_get_price call covers every filled row, using the view's upOrigin and descOrigin.
        if (useOrigin) {
            String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
            String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
            // 执行MULTI取价
            priceList = MacPriceUtil.multi_get_price(venId,
                    MacPriceUtil.buildFooterTable(asit, rowIndexs), upOrigin, descOrigin);
        }
        for(int i : rowIndexs) {
            if (priceList != null) {
                // With a zero exchange rate only the descriptions from the price list are applied,
                // not the prices.
                if (getMainData().getDouble(1, "rate") != 0) {
                    getCalcDelegate().efe_mainfooter_up(true, i, priceList, true);
                } else {
                    getCalcDelegate().efe_mainfooter_desc(i, priceList);
                }
            }
            // Every filled row is recomputed, even when no prices were fetched.
            getCalcDelegate().calc_a_mainfooter_up(i);
            getCalcDelegate().calc_a_mainfooter_qty(i);
        }

        calc_invamt();
        if (clearref) {
            // 采购参考料号逻辑
            handlePurchaseRefcode(getBeId(), venId, (java.util.Date) getMainData().getValue(1, "tDate"),
                    ConvertLib.toString(getVariable("descOrigin")), asit, rowIndexs);
        }
    }

    /**
     * The source footer table name is derived from the row's sourceType plus "t"; "po" gives
     * "pot".
     */
    public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        assign_footer(rowIndex, eTable, lookupResult, sourceType + "t");
    }

    public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult, String sourceFTName) {
        if (lookupResult != null && lookupResult.size() > 0) {
            // The source header is the mainTable row whose orderId matches the first lookup row.
            // Only that one copied row is passed to assign_header, so the header follows the first
            // line's document.
            SqlTable mainTable = (SqlTable) getVariable("mainTable");
            int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);
            String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
            boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
            assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "");

            SqlTable asit = getMainFooter();
            EditTableModel tableModel = getTableModel("asit");

            // The table's current cell is pointed at the starting row and that row is redrawn
            // before any rows are added.
            eTable.setCellRowid(tableModel.getRowId(rowIndex));
            eTable.fireTableRowUpdate(eTable.getCellRowid());

            String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");

            long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
            // The source document's flow type is compared with the header's to decide whether
            // prices and descriptions come from a price origin or from the source lines.
            long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(), sourceType, SqlTableLib.copyRow(incRow, mainTable),
                        "flowTypeId");
            boolean usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
            boolean useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);

            boolean nedRefCode = false;
            int currentIndex = rowIndex;
            List<Integer> rowIndexs = ListLib.newList();
            List<Integer> skipCalcAmtList = ListLib.newList();
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (i != 1) {
                    boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) continue;
                    currentIndex = eTable.getNewIndex();
                }

                rowIndexs.add(currentIndex);

                asit.setValue(currentIndex, "sourceType", sourceType);
                asit.setValue(currentIndex, "loadOutQty", loadOutQty);
                asit.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
                asit.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));

                // 来源带有poId, poLot时一并带入
                if (lookupResult.isFieldExist("poId") && lookupResult.isFieldExist("poLot")) {
                    asit.setValue(currentIndex, "poId", lookupResult.getValue(i, "poId"));
                    asit.setValue(currentIndex, "poLot", lookupResult.getValue(i, "poLot"));
                }

                asit.setLong(currentIndex, "proId", lookupResult.getLong(i, "proId"));
                // the source line's product, by which the source's references (fkCheck) find this line, as a generated line has it
                asit.setLong(currentIndex, "pproId", lookupResult.getLong(i, "proId"));
                asit.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
                asit.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));

                asit.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));

                // If any line arrives without a reference code, handlePurchaseRefcode runs once
                // for all filled rows at the end.
                if (!nedRefCode && StringLib.isEmpty(asit.getValueStr(currentIndex, "refCode"))) {
                    nedRefCode = true;
                }

                // Quantities are rounded to the quantity decimals; at two decimals, 3.456 becomes
                // 3.46.
                asit.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
                asit.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));

                asit.setValue(currentIndex, "bDesc", lookupResult.getValue(i, "bDesc"));
                asit.setValue(currentIndex, "dDesc", lookupResult.getValue(i, "dDesc"));
                asit.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "venId"));

                MacBeanUtil.setI18nTextFieldValue(asit, lookupResult, sourceFTName,
                        "asit", "bDesc", currentIndex, i, true);
                MacBeanUtil.setI18nTextFieldValue(asit, lookupResult, sourceFTName,
                        "asit", "dDesc", currentIndex, i, true);
                // 批号期限
                if (TradeUtil.checkUseLotnoExpDate(getBeId()) &&
                        asit.isFieldExist("lotnoExpDate")) {
                    // An expDay of 0 means no limit, and the maximum date is used. Otherwise the
                    // expiry is tDate plus expDay in expDayUnit.
                    int expDay = (int) lookupResult.getValueNum(i, "expDay");
                    String expDayUnit = lookupResult.getValueStr(i, "expDayUnit");
                    if (expDay == 0) {
                        asit.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
                    } else {
                        asit.setValue(currentIndex, "lotnoExpDate", DateLib.dateAdd(
                                (java.util.Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
                    }
                }

                asit.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
                // 软批号
                asit.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
                asit.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
                // 双单位产品
                if (lookupResult.isFieldExist("dualUnitNeed"))
                    asit.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));

                if (lookupResult.isFieldExist("catchWeightNeed"))
                    asit.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
                if (lookupResult.isFieldExist("catchWeightUnit"))
                    asit.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
                // 赋价
                if (!usePriceOrigin) {
                    // Prices come from the source line. If the line is taken in full (outQty
                    // equals anQty, or else poQty, after rounding), its up, disc and amount are
                    // kept as-is and the row skips recalculation. For example, poQty 10 with
                    // outQty 10 keeps poAmt, while outQty 4 is recalculated.
                    getCalcDelegate().efe_mainfooter_up(!useDescOrigin, currentIndex, lookupResult, i, false);

                    // 全数引入时沿用来源的单价, 折扣及金额
                    if (lookupResult.isFieldExist("anQty") &&
                            MathLib.round(lookupResult.getDouble(i, "anQty"), getQtyDecimal()) ==
                                    MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "anAmt"));
                        skipCalcAmtList.add(currentIndex);
                    } else if (lookupResult.isFieldExist("poQty") &&
                            MathLib.round(lookupResult.getDouble(i, "poQty"), getQtyDecimal()) ==
                                    MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "poAmt"));

                        skipCalcAmtList.add(currentIndex);
                    }
                } else if (!useDescOrigin) {
                    // Here prices come from an origin but descriptions come from the source row.
                    getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
                }
                setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
                setLookupShow(true, getSourceTranLookupType(sourceType), lookupResult, i, "sor");
                setLookupShow(true, unitIdLookup, lookupResult, i, "unit");

                TradeBeanUtil.generateLOT(currentIndex, asit);
                MacUtil.genSubFooterkey(currentIndex, asit);

                // 回调
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
            }

            SqlTable priceList = null;
            // One price lookup serves both needs. When only one origin applies, the other origin
            // string is set equal to it; for example, descriptions only makes upOrigin take
            // descOrigin's value.
            if (usePriceOrigin || useDescOrigin) {
                String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
                String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
                if (!usePriceOrigin) {
                    upOrigin = descOrigin;

                } else if (!useDescOrigin) {
                    descOrigin = upOrigin;
                }
                priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "asnRefId"),
                        MacPriceUtil.buildFooterTable(asit, rowIndexs), upOrigin, descOrigin);
            }
            for (int i : rowIndexs) {
                if (priceList != null) {
                    // Origin prices are applied only with a nonzero exchange rate. Otherwise, when
                    // descriptions use an origin, only the descriptions are applied.
                    if (usePriceOrigin && getMainData().getDouble(1, "rate") != 0) {
                        getCalcDelegate().efe_mainfooter_up(useDescOrigin, i, priceList, true);

                    } else if (useDescOrigin) {
                        getCalcDelegate().efe_mainfooter_desc(i, priceList);
                    }
                }

                // Rows that kept the source amount are not recomputed unless the business entity
                // asks for unit price recalculation.
                if (skipCalcAmtList.contains(i) && !TradeUtil.isRecalcUp(getBeId())) continue;
                getCalcDelegate().calc_a_mainfooter_up(i);
                getCalcDelegate().calc_a_mainfooter_qty(i);
            }

            calc_invamt();

            if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(),
                    ConvertLib.toString(getVariable("srcModuleNames")), asit)) {
                // When the flow type check reports a change, the whole line table is redrawn
                // rather than single rows.
                eTable.fireTableDataChanged();
            }

            if (nedRefCode) {
                // 采购参考料号逻辑
                handlePurchaseRefcode(getBeId(), getMainData().getLong(1, "asnRefId"),
                        (java.util.Date) getMainData().getValue(1, "tDate"),
                        ConvertLib.toString(getVariable("descOrigin")), asit, rowIndexs);
            }
        }
    }

    /**
     * Copies a source document's charge/discount lines into asidisc. Without a discFooter
     * component it returns with nothing changed. Decorators are told before and after.
     */
    public void assign_disc(SqlTable sodisc) {
        SqlTable asidisc = getEntity().getData("asidisc");

        EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
        if (eTable == null) {
            return;
        }

        if (sodisc != null && sodisc.size() > 0) {
            String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");

            controller.notifyDecorator(ITransactionDecorator.class,
                    (decorator, params) -> decorator.beforeAssignDisc((SqlTable) params[0]),
                    sodisc);

            int rowIndex = asidisc.size();
            Set<Long> accList = new HashSet<>();
            for (int i = 1; i <= sodisc.size(); i++) {
                // Load type 2 takes each account once. A repeated account is kept only when it
                // comes from the same order as the first source line; the same account from
                // another order is skipped.
                if(ConvertLib.toInteger(getVariable(getFTName() + "_loadDiscType")) == 2) {
                    if(!accList.contains(sodisc.getLong(i, "id"))){
                        accList.add(sodisc.getLong(i, "id"));
                    }else if(sodisc.getLong(i, "orderId") != sodisc.getLong(1, "orderId")) {
                        continue;
                    }
                }

                if(!(i == 1 &&
                        rowIndex != 0 && asidisc.getLong(rowIndex, "accId") == 0)) {
                    boolean flag = getTableModel("asidisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) continue;
                    rowIndex = eTable.getNewIndex();
                }

                // A source line without an account copies descriptions and amounts but leaves
                // accId unset, so calc_adisc ignores that row.
                if (sodisc.getLong(i, "id") != 0) {
                    asidisc.setValue(rowIndex, "accId", sodisc.getLong(i, "id"));
                    setLookupShow(true, accIdLookup, sodisc, i, "");
                }

                asidisc.setValue(rowIndex, "accDesc", sodisc.getValue(i, "accDesc"));
                asidisc.setValue(rowIndex, "aDesc", sodisc.getValue(i, "desc"));
                asidisc.setValue(rowIndex, "c_d", sodisc.getValue(i, "c_d"));
                asidisc.setValue(rowIndex, "discRate", sodisc.getValue(i, "discRate"));

                double discRate = sodisc.getDouble(i, "discRate");
                // A positive rate is applied to the absolute header total. A ttlAmt of -2000 at 5%
                // gives 100. Otherwise the source amount is copied.
                if (discRate > 0) {
                    asidisc.setValue(rowIndex, "amt",
                            MathLib.round(MathLib.abs(getMainData().getDouble(1, "ttlAmt")) * discRate / 100, getAmtDecimal()));
                } else {
                    asidisc.setValue(rowIndex, "amt", sodisc.getValue(i, "amt"));
                }

                // 场景:回调方法
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, sodisc, i);
            }
            // 末尾再加一行
            getTableModel("asidisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            // The table is redrawn and the totals are rebuilt only after all rows, including the
            // trailing blank one, exist.
            MacWebUtil.reloadEditTable("discFooter");
            calc_adisc();

            controller.notifyDecorator(ITransactionDecorator.class,
                    (decorator, params) -> decorator.afterAssignDisc(),
                    null);
        }
    }

    /**
     * Fills the single remasi row from a source remarks table; does nothing when the table is null
     * or empty. Address and contact fields always come from row 1. Load type 2 joins heading,
     * terms, packing, marks and remarks from all rows with spaces; any other type takes row 1
     * only.
     */
    public void assign_remarks(SqlTable remTable, String remName) {
        SqlTable remasi = getEntity().getData("remasi");
        if (remTable != null && remTable.size() > 0) {
            int loadRemType = ConvertLib.toInteger(getVariable(getFTName() + "_loadRemType"));
            // 按序号排序
            if (loadRemType > 0 && remTable.isFieldExist("serialNo")) {
                // When load type is above 0, rows are put in serialNo order first, so row 1 and
                // the joined text follow that order.
                MacSqlTableLib.changeOrder(remTable, "serialNo");
            }

            remasi.setValue(1, "shipCodeId", remTable.getValue(1, "shipCodeId"));
            setLookupShow(false, "v_shipcode", remTable, 1, "shipCode");
            remasi.setValue(1, "shipAd1", remTable.getValue(1, "shipAd1"));
            remasi.setValue(1, "shipAd2", remTable.getValue(1, "shipAd2"));
            remasi.setValue(1, "shipAd3", remTable.getValue(1, "shipAd3"));
            remasi.setValue(1, "shipAd4", remTable.getValue(1, "shipAd4"));
            remasi.setValue(1, "telCountry", remTable.getValue(1, "telCountry"));
            remasi.setValue(1, "telArea", remTable.getValue(1, "telArea"));
            remasi.setValue(1, "tel", remTable.getValue(1, "tel"));
            remasi.setValue(1, "fax", remTable.getValue(1, "fax"));
            remasi.setValue(1, "country", remTable.getValue(1, "country"));
            remasi.setValue(1, "province", remTable.getValue(1, "province"));
            remasi.setValue(1, "city", remTable.getValue(1, "city"));
            remasi.setValue(1, "zipcode", remTable.getValue(1, "zipcode"));
            remasi.setValue(1, "email", remTable.getValue(1, "email"));

            // 多语言
            MacBeanUtil.setI18nTextFieldValue(remasi, remTable, remName, "remasi", "shipAd1", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remasi, remTable, remName, "remasi", "shipAd2", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remasi, remTable, remName, "remasi", "shipAd3", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remasi, remTable, remName, "remasi", "shipAd4", 1, 1);

            if (loadRemType == 2) {
                // 合并所有来源的备注
                MacBeanUtil.setI18nField1vsN(remasi, remTable, remName, "heading", "remasi", "heading", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(remasi, remTable, remName, "tradeTerm", "remasi", "tradeTerm", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(remasi, remTable, remName, "payTerm", "remasi", "payTerm", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(remasi, remTable, remName, "packing", "remasi", "packing", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(remasi, remTable, remName, "shipMark", "remasi", "shipMark", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(remasi, remTable, remName, "remarks", "remasi", "remarks", 1, " ", true);
            } else {
                remasi.setValue(1, "heading", remTable.getValue(1, "heading"));
                remasi.setValue(1, "tradeTerm", remTable.getValue(1, "tradeTerm"));
                remasi.setValue(1, "payTerm", remTable.getValue(1, "payTerm"));
                remasi.setValue(1, "packing", remTable.getValue(1, "packing"));
                remasi.setValue(1, "shipMark", remTable.getValue(1, "shipMark"));
                remasi.setValue(1, "remarks", remTable.getValue(1, "remarks"));

                MacBeanUtil.setI18nTextFieldValue(remasi, remTable, remName, "heading", "remasi", "heading", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(remasi, remTable, remName, "tradeTerm", "remasi", "tradeTerm", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(remasi, remTable, remName, "payTerm", "remasi", "payTerm", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(remasi, remTable, remName, "packing", "remasi", "packing", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(remasi, remTable, remName, "shipMark", "remasi", "shipMark", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(remasi, remTable, remName, "remarks", "remasi", "remarks", 1, 1);
            }

            WebUtil.update("remasi_shipCodeId", "remasi_shipAd1", "remasi_shipAd2", "remasi_shipAd3",
                    "remasi_shipAd4", "remasi_telCountry", "remasi_telArea", "remasi_tel", "remasi_fax",
                    "remasi_country", "remasi_province", "remasi_city", "remasi_zipcode", "remasi_email",
                    "remasi_heading", "remasi_tradeTerm", "remasi_payTerm", "remasi_packing", "remasi_shipMark",
                    "remasi_remarks");
        }
    }

    @Override
    public void assign_header(String sourceType, SqlTable lookupList, String lookupType) {
        // After the parent's header work, an empty party is filled from the first picked row:
        // cusId for "cus", venId for any other type. A party already set is kept.
        super.assign_header(sourceType, lookupList, lookupType);
        String asnRefType = getMainData().getValueStr(1, "asnRefType");
        long asnRefId = getMainData().getLong(1, "asnRefId");
        boolean sales = asnRefType.equals("cus");

        if (sales && asnRefId == 0) {
            getMainData().setValue(1, "asnRefId", lookupList.getValue(1, "cusId"));
        } else if (!sales && asnRefId == 0) {
            getMainData().setValue(1, "asnRefId", lookupList.getValue(1, "venId"));
        }

        WebUtil.update(getMTName() + "_asnRefId");
    }

    //表头备注自动带出
    @Override
    public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
        // Only purchase-order sources ("po") bring header remarks. The picked ids are joined with
        // commas and the trailing comma is dropped, so ids 12 and 15 give "12,15".
        if (isIn(sourceType, "po") && lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
            // 同步所选采购单表头的备注字段
            String idList = "";

            for (int i = 1; i <= lookupSourceIdList.size(); i++) {
                idList += lookupSourceIdList.getLong(i, "id") + ",";
            }

            if (idList.length() > 0) {
                String mainTableName = "mainpo";
                String remName = "rempo";
                SqlTable remTable = TradeQueryUtil.getRemarks(mainTableName, remName, idList.substring(0, idList.length() - 1));
                assign_remarks(remTable, remName);
            }
        }
    }

    /**
     * Only lines with sourceType "pro" are repriced. Prices reload when forced or when upOrigin is
     * not "PRO". Descriptions reload when forced or when descOrigin is neither "PRO" nor "VENREF".
     * For example, a quantity edit (not forced) under upOrigin "PRO" keeps the current price.
     */
    @Override
    public void reload_price_one_pro(boolean reload, SqlTable asit, int rowIndex) {
        String upOrigin = getVariable("upOrigin").toString();
        String descOrigin = getVariable("descOrigin").toString();

        boolean loadUp = asit.getValueStr(rowIndex, "sourceType").equals("pro") &&
                (reload || !upOrigin.equals("PRO"));
        boolean loadDesc = asit.getValueStr(rowIndex, "sourceType").equals("pro") &&
                (reload || !descOrigin.equals("PRO") && !descOrigin.equals("VENREF"));
        if (loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "asnRefId"),
                    MacPriceUtil.buildFooterTable(asit, rowIndex), upOrigin, descOrigin);

            if (priceList != null) {
                // The price is applied and the line recomputed only with a nonzero exchange rate.
                if (getMainData().getDouble(1, "rate") != 0 && loadUp) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                if (loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);

                } else if (priceList.size() > 0) {
                    // When descriptions are not reloaded, the first price row still supplies the
                    // packing data.
                    ProPackUtil.assignPropack(asit, rowIndex, priceList, 1, this);
                }
            }
            // A null or empty price result clears the line's packing data.
            if (priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(asit, rowIndex);
            }
        }
    }

    @Override
    public void calc_invamt() {
        // The default path recalculates the charges when the total moves.
        calc_invamt(false);
    }

    /**
     * Sums the rounded amounts of lines that have a product; lines without one are ignored. At two
     * decimals, 10.004 and 5.006 give 10.00 + 5.01 = 15.01. The charge totals are read after the
     * charge step, so the final amt reflects any recalculated charges.
     */
    public void calc_invamt(boolean notRecalcADISC) {
        double myOriginalTTLAMT = getMainData().getDouble(1, "ttlAmt");
        double totalamt = 0.0;
        SqlTable ant = getMainFooter();

        for (int i = 1; i <= ant.size(); i++) {
            if (ant.getLong(i, "proId") != 0) {
                totalamt += MathLib.round(ant.getDouble(i, "amt"), getAmtDecimal());
            }
        }

        getMainData().setValue(1, "ttlAmt", totalamt);
        // 总金额有变动时重算杂费
        if (MathLib.abs(myOriginalTTLAMT - totalamt) > 0.0000001) {
            if (!notRecalcADISC) {
                getCalcDelegate().calc_update_adisc();
                MacWebUtil.reloadEditTable("discFooter");
            } else {
                calc_adisc();
            }
        }

        getMainData().setValue(1, "amt", MathLib.round(
                totalamt + getMainData().getDouble(1, "ttlCharge") -
                        getMainData().getDouble(1, "ttlDisc"), getAmtDecimal()));
        updateSummaryUI();
    }

    /**
     * Rows without an account are skipped. A c_d of "charge" adds to ttlCharge and any other value
     * counts as discount. Charge 50 and discount 20 on a ttlAmt of 1000 give amt 1030.
     */
    @Override
    public void calc_adisc() {
        double ttlCharge = 0;
        double ttlDiscount = 0;

        SqlTable asidisc = getEntity().getData("asidisc");
        for (int i = 1; i <= asidisc.size(); i++) {
            if (asidisc.getLong(i, "accId") != 0){
                if ("charge".equals(asidisc.getString(i, "c_d"))) {
                    ttlCharge += asidisc.getDouble(i, "amt");

                } else {
                    ttlDiscount += asidisc.getDouble(i, "amt");
                }
            }
        }
        getMainData().setValue(1, "ttlCharge", ttlCharge);
        getMainData().setValue(1, "ttlDisc", ttlDiscount);
        getMainData().setValue(1, "amt", MathLib.round(getMainData().getDouble(1, "ttlAmt") +
                ttlCharge - ttlDiscount, getAmtDecimal()));
        updateSummaryUI();
    }

    /**
     * Refreshes the four header total fields after calc_invamt or calc_adisc changes them.
     */
    public void updateSummaryUI() {
        WebUtil.update("mainasi_ttlAmt", "mainasi_ttlCharge", "mainasi_ttlDisc", "mainasi_amt");
    }

}
