/*
 * Backs the goods receipt editing screen, whose header is row 1 of the main data, with product
 * lines in "ant", charges and discounts in "andisc", remarks in "reman" and lot rows in "antlot".
 * Lookups are narrowed by the header's vendor, currency, transaction date and virtual department.
 * Multi-document picks are rejected when they mix vendors, currencies, flow types or departments.
 * Edits go either straight to recalculation or to a confirm dialog, which dialogCallback then
 * applies or undoes from the old values saved as controller variables. Lines come from purchase
 * products or source documents and are priced, and calc_invamt then feeds calc_adisc to give the
 * header's ttlAmt, ttlCharge, ttlDisc and amt.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.decorator.ITransactionDecorator;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;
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
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as the JSF bean "trdgGoodsReceiptNote" in view scope, so its fields last as long as
 * one view of the screen.
 */
@ManagedBean(name = "trdgGoodsReceiptNote")
@ViewScoped
public class GoodsReceiptNoteBean extends MacCalcModuleBean {

    private static final long serialVersionUID = 1L;
    /**
     * Account ids still waiting to be placed in discount rows. They are filled by
     * MacBeanUtil.getAccountList when an andisc account is picked with the accounting app present,
     * and used up row by row when the "tablelookup" dialog for andisc_accDesc closes.
     */
    List<Long> accList = new ArrayList<>();
    /**
     * Source types whose lines may carry the reDelivery flag. footerCellEditable and
     * updateReDelivery read it through getReDeliveryType, so setReDeliveryType changes both checks
     * at once.
     */
    String[] reDeliveryType = new String[]{ "po", "asi", "qc" };

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // A new record gets the same header and UI preparation as a read or refreshed one.
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The UI is prepared only when the read reports a true status (false by default), so a
        // read that did not succeed leaves the screen as it was.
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
     * Runs the shared screen setup in a fixed order: currency symbol, loadOutQty on QC lines, the
     * default location display, and last the locking of header fields that depend on whether lines
     * are already loaded.
     */
    protected void prepareData(ModuleAction action) {
        setCurSym();
        setAsnFields();
        // The approvedLoc lookup text is filled only when the header has a location; a zero locId
        // leaves the field blank.
        if (getMainData().getLong(1, "locId") != 0) {
            setLookupShow("approvedLoc", getDefaultLocDto());
        }
        // UI
        boolean isDisable = chkload();
        WebUtil.setDisabled(isDisable, getMTName() + "_flowTypeId", getMTName() + "_venId", getMTName() + "_curId", getMTName() + "_rate");
        WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()), getMTName() + "_virDeptId");
        // The rate field is re-enabled through the superclass rule only for an unlocked header, so
        // a locked rate stays locked.
        if (!isDisable) {
            enableRateField();
        }
    }


    @Override
    public SqlTable getADisc() {
        if (getEntity() == null) {
            return null;
        }
        return getEntity().getData("andisc");
    }

    /**
     * 取變數，少些type同做轉型
     *
     * @param key 變數名稱
     * @return Double
     */
    protected final double getDoubleVar(String key) {
        // Unboxes the controller variable straight to a primitive double. A missing variable
        // throws NullPointerException and a non-Double value throws ClassCastException, so callers
        // must only ask for keys that hold a Double.
        return (Double) controller.getVariable(key);
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        if ("ant".equals(tableName)) {
            if (TradeUtil.checkUseLotnoExpDate(getBeId())) {
                // With lot expiry dates enabled, a new line's expDate starts at DateLib's maximum
                // date. A header expDate change later overwrites it only on rows with no product
                // or an empty date.
                footer.setValue(rowIndex, "expDate", DateLib.getMaxDate());
            }
            // New lines take the header's location, which is 0 when the header has none.
            footer.setValue(rowIndex, "locId", getMainData().getLong(1, "locId"));
        } else if ("andisc".equals(tableName)) {
            // New andisc rows start as "charge". calc_adisc counts any c_d other than "discount"
            // as a charge.
            footer.setString(rowIndex, "c_d", "charge");
        }
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if ("ant".equals(tableName)) {
            calc_invamt();
        } else if ("andisc".equals(tableName)) {
            calc_adisc();
        }
        WebUtil.update("mainHeader");
    }

    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        // The reDeliveryId cell is looked up with the type stored in the row's reDeliveryType. A
        // row with type "po", for example, is looked up as "po".
        if ("ant".equals(tableName) && isIn(columnName, new String[]{"reDeliveryId"})) {
            return getMainFooter().getValueStr(rowIndex, "reDeliveryType");
        }
        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // The reDelivery cell is editable only on a row that has a reDeliveryId, a sourceType in
        // the reDelivery list and a negative qty. A "po" row with reDeliveryId 12 and qty -5 is
        // editable; the same row with qty 5 is not. Other columns follow the superclass.
        if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName()) && isIn(columnName, new String[]{"reDelivery"})) {
            if (getMainFooter().getLong(rowIndex, "reDeliveryId") == 0) {
                return false;
            } else {
                if (MacUtil.isIn(getMainFooter().getValueStr(rowIndex, "sourceType"), getReDeliveryType())) {
                    return getMainFooter().getDouble(rowIndex, "qty") < 0;
                } else {
                    return false;
                }
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        // The "dcur" lookup type is decided before any other branch, whatever component raised the
        // lookup.
        if (event.getLookupAction().getLookupType().equals("dcur")) {
            this.setlookupParameter(param, "dcur");
        } else if ("venContact".equals(event.getStSearch())) {
            param.setCheckExpired(false);
            appendConds.add(ErpQueryUtil.simpleCond("#vent#.default = 1 or #vent#.expired = 0"));
            appendConds.add(ErpQueryUtil.simpleCond("vent.hId", "=", getMainData().getValueStr(1, "venId")));
        } else if ("mainFooter_proId_lookupType".equals(compId)) {
            // Product lookups on purchase-order or ASN lines offer only lines that do not require
            // QC.
            if (MacUtil.isIn(param.getStSearch(), new String[]{ "pofooter", "asifooter" })) {
                appendConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "0"));
            }
        } else if ("mainFooter".equals(event.getComponentId())) {
            int index = event.getLookupAction().getRowIndex();
            String columnName = event.getLookupAction().getFrom();
            String lookupType = event.getLookupAction().getLookupType();
            // For poId and asnId the vendor column on the source differs: orders are matched by
            // venId and ASNs by asnRefId. chkSourceType is the sourceType used later in the
            // outstanding-table subquery.
            if (MacUtil.isIn(columnName, new String[]{"poId", "asnId"})) {
                String venField = (columnName.equals("poId") ? "venId" : "asnRefId");
                String chkSourceType = (columnName.equals("poId") ? "po" : "asi");
                // A source document dated after this note's tDate is never offered.
                appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                long venId = getMainData().getLong(1, "venId");
                if (venId != 0) {
                    // The vendor filter uses "in" over the list getGpCoData returns for the header
                    // vendor, not just the vendor id. It is skipped while no vendor is chosen.
                    appendConds.add(ErpQueryUtil.simpleCond(venField, "in", getGpCoData(venId)));
                }
                long curId = getMainData().getLong(1, "curId");
                if (curId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                }
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
                }
                String sourceType = getMainFooter().getValueStr(index, "sourceType");
                // Further filters come from the business-flow item for the row's sourceType. When
                // no item is configured, only the date, vendor, currency and department filters
                // apply.
                BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
                if (item != null) {
                    String sourceModule = item.getModule();
                    if (item.isCheckFlowType()) {
                        TradeBeanUtil.addClosedParameter(event.getStSearch(), param);
                    }
                    // Builds an EXISTS subquery that keeps only documents with at least one row in
                    // the outstanding table pointing back to them. For lookup type "po" and table
                    // T it reads "exists (select straight_join 1 from T where #po#.id = T.sourceId
                    // and T.sourceType = 'po' and T.completed = 0)". The completed test is added
                    // only when T has that column.
                    String chkTableName = item.getOutstrandingTable();
                    if (!StringLib.isEmpty(chkTableName)) {
                        DdTable ddTable = CawGlobal.getDDTable(chkTableName);
                        if (ddTable != null) {
                            boolean chkStatus = ddTable.getColumn().containsKey("completed");
                            String outstrandingSQL = "";
                            outstrandingSQL += " exists (select straight_join 1 from " + chkTableName;
                            outstrandingSQL += " where #" + lookupType + "#.id = " + chkTableName + ".sourceId";
                            outstrandingSQL += " and " + chkTableName + ".sourceType = '" + chkSourceType + "' ";
                            outstrandingSQL += (chkStatus ? " and " + chkTableName + ".completed = 0" : " ");
                            // 唔用考慮 status, activated
                            long sourceId = getMainFooter().getLong(index, "sourceId");
                            // A row already tied to a source header narrows the subquery to rows
                            // of that one header.
                            if (sourceId != 0) {
                                outstrandingSQL += " and " + chkTableName + ".hId = " + sourceId;
                            }
                            boolean loadOutQty = ConvertLib.toBoolean(getMainFooter().getValue(index, "loadOutQty"));
                            // Only when the row asks to load outstanding quantities and the flow
                            // item supports it does the helper add its own condition. If no helper
                            // resolves, nothing is added.
                            if (loadOutQty && item.isLoadOutstanding()) {
                                LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
                                if (outHelper != null) {
                                    outstrandingSQL += " and " + outHelper.getOutStandingSql(getModule(), sourceModule, chkTableName, getBeId(), getMainData().getLong(1, "id"));
                                }
                            }
                            // The closing parenthesis is appended on every path, so the subquery
                            // stays well formed whether or not the optional parts were added.
                            outstrandingSQL += ")";
                            appendConds.add(ErpQueryUtil.simpleCond(outstrandingSQL));
                        }
                    }
                }
            } else if (MacUtil.isIn(lookupType, new String[]{"multivqu", "multipo", "multiasi", "multiqc"})) {
                // All four header-level multi lookups share the rule that the source is not dated
                // after this note.
                appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                if ("multivqu".equals(lookupType)) {
                    // Quotations must still be valid on tDate (expDate on or after it), and their
                    // vendor must have status Y and not be expired.
                    appendConds.add(ErpQueryUtil.simpleCond("expDate", ">=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                    appendConds.add(ErpQueryUtil.simpleCond("#multivqu.venId.ven#.status = 'Y' and #multivqu.venId.ven#.expired = 0"));
                }
                // Quotation and order headers use the vendor-group "in" filter plus an exact
                // currency match, each only when the header value is non-zero.
                if ("multivqu".equals(lookupType) || "multipo".equals(lookupType)) {
                    long venId = getMainData().getLong(1, "venId");
                    if (venId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("venId", "in", getGpCoData(venId)));
                    }
                    long curId = getMainData().getLong(1, "curId");
                    if (curId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                    }
                } else if ("multiasi".equals(lookupType)) {
                    // ASN headers must reference a vendor ("ven") and match the header vendor id
                    // exactly, not its group.
                    appendConds.add(ErpQueryUtil.simpleCond("asnRefType", "=", "ven"));
                    long venId = getMainData().getLong(1, "venId");
                    if (venId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", venId + ""));
                    }
                    long curId = getMainData().getLong(1, "curId");
                    if (curId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                    }
                } else if ("multiqc".equals(lookupType)) {
                    // QC headers are filtered through their qct lines. A header qualifies when any
                    // line references a vendor and, when set, the header vendor and currency.
                    StringBuffer cond = new StringBuffer( " #multiqc#.id in (select x.hId from qct x where x.asnRefType = 'ven' " );
                    long venId = getMainData().getLong(1, "venId");
                    if (venId != 0) {
                        cond.append(" and x.asnRefId = "+venId+" ");
                    }
                    long curId = getMainData().getLong(1, "curId");
                    if (curId != 0) {
                        cond.append(" and x.curId = "+curId+" ");
                    }
                    cond.append(")");
                    appendConds.add(ErpQueryUtil.simpleCond(cond.toString()));
                }
                // The virtual department filter applies to all four multi lookup types, only when
                // the entity uses it as a source filter.
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
                }
            } else if (MacUtil.isIn(lookupType, new String[]{"vqufooter", "pofooter", "asifooter", "qcfooter"})) {
                // Line lookups filter on their parent header through a path prefix. For a pofooter
                // date the condition column becomes "pofooter.hId.multipo.tDate".
                String prefix = "vqufooter.hId.multivqu.";
                if ("pofooter".equals(lookupType)) {
                    prefix = "pofooter.hId.multipo.";
                } else if ("asifooter".equals(lookupType)) {
                    prefix = "asifooter.hId.multiasi.";
                } else if ("qcfooter".equals(lookupType)) {
                    prefix = "qcfooter.hId.multiqc.";
                }
                // When the row already has a source header, only that header's lines are offered.
                if (getMainFooter().getLong(index, "sourceId") != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId") + ""));
                }
                appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                if ("vqufooter".equals(lookupType)) {
                    // Quotation lines get the same validity-date and active-vendor rules as
                    // quotation headers, expressed through the quotation-line path.
                    appendConds.add(ErpQueryUtil.simpleCond(prefix + "expDate", ">=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                    appendConds.add(ErpQueryUtil.simpleCond("#vqufooter.hId.multivqu.venId.ven#.status = 'Y' and #vqufooter.hId.multivqu.venId.ven#.expired = 0"));
                }
                if ("vqufooter".equals(lookupType) || "pofooter".equals(lookupType)) {
                    long venId = getMainData().getLong(1, "venId");
                    if (venId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond(prefix + "venId", "in", getGpCoData(venId)));
                    }
                    long curId = getMainData().getLong(1, "curId");
                    if (curId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
                    }
                    // Purchase-order lines that need QC are left out here.
                    if (lookupType.equals("pofooter")) {
                        appendConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "0"));
                    }
                } else if ("asifooter".equals(lookupType)) {
                    // ASN lines must come from a vendor-referenced ASN that needs no QC, matched
                    // exactly to the header vendor and currency when those are set.
                    appendConds.add(ErpQueryUtil.simpleCond(prefix + "asnRefType", "=", "ven"));
                    appendConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "0"));
                    long venId = getMainData().getLong(1, "venId");
                    if (venId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond(prefix + "asnRefId", "=", venId + ""));
                    }
                    long curId = getMainData().getLong(1, "curId");
                    if (curId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
                    }
                } else if ("qcfooter".equals(lookupType)) {
                    // QC lines are matched on asnRefType, asnRefId and curId without a prefix.
                    appendConds.add(ErpQueryUtil.simpleCond( "asnRefType", "=", "ven" ));
                    long venId = getMainData().getLong(1, "venId");
                    if (venId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", venId + ""));
                    }
                    long curId = getMainData().getLong(1, "curId");
                    if (curId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                    }
                }
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
                }
            }
        } else if ("discFooter".equals(event.getComponentId())) {
            // Discount-row lookups read the column and row of the cell that opened them.
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            if ("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
                // Account lookups offer only accounts flagged as AP correspondent accounts. From
                // the accId cell, the row's accDesc also narrows the accounts through bjm.
                appendConds.add(ErpQueryUtil.simpleCond( "#account#.isCorrAccAP = 1" ));
                this.setlookupParameter(param, "nGroupAcc");
                if (columnName.equals("andisc_accId")) {
                    loadAcctCondFromBjm(param, getADisc().getValueStr( index, "accDesc" ), getCoaSetId(), getBeId());
                }
            } else if ("bjm".equals(event.getLookupAction().getLookupType())) {
                // The bjm lookup is narrowed by the account already chosen on the row.
                this.setlookupParameter(param, "bjm");
                loadBjmCondFromAcct(param, getADisc().getLong(index, "accId"));
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        // The exchange rate must be strictly positive, so 0 or a negative rate is rejected.
        if ((getMTName() + "_rate").equals(component.getId()))
            return ConvertLib.toDouble(value) > 0;
        if (component instanceof EditTable) { // non UIEntry
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            if ("ant".equals(eTable.getTableName())) {
                if ("disc".equals(columnName)) {
                    // A line discount is a percentage and must lie between 0 and 100 inclusive.
                    return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
                } else if ("refCode".equals(columnName)) {
                    // A non-empty reference code that matches nothing is rejected only under
                    // vendor reference control. Otherwise the check falls through to the
                    // superclass.
                    if (StringLib.isNotEmpty(ve.getNewValue().toString()) && MacSqlTableLib.isEmptyTable(eTable.getLookupResult())) {
                        return !isVenRefCtrl();
                    }
                } else if ((columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[]{ "multivqu", "multipo", "multiasi", "multiqc" }))
                        || columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[]{ "vqufooter", "pofooter", "asifooter", "qcfooter" })) {
                    SqlTable porList = eTable.getLookupResult();
                    // With an empty or absent multi-selection there is nothing to cross-check, and
                    // the superclass decides.
                    if (porList != null && porList.size() > 0) {
                        // Picking source documents of different flow types for the row's
                        // sourceType is refused.
                        if (BsFlowUtil.checkDuplicateFlowType(getModule(), getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"), porList, "flowTypeId")) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.multipleDoctypeWarning");
                            return false;
                        }
                        // 檢查是否多張來源單據來自多個供應商
                        if ((columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[]{ "multivqu", "multipo" }))
                                || columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[]{ "vqufooter", "pofooter" })) {
                            // For quotations and orders, all picks must belong to one vendor group
                            // and one currency. A null distinct table counts as a failure. Picking
                            // two orders with curId 1 and 2 gives two distinct rows, so the pick
                            // is rejected.
                            if (TradeWebUtil.multiGpCoData(porList, "venId", this.loadGpCoData())) {
                                MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.multipleVenWarning");
                                return false;
                            }
                            SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
                            if (curList == null || curList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.differentCurSO");
                                return false;
                            }
                        } else if ((columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[]{ "multiasi" }))
                                || columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[]{ "asifooter", "qcfooter" })) {
                            // For ASN and QC sources, the vendor is the pair asnRefType plus
                            // asnRefId, and more than one distinct pair is refused.
                            SqlTable cusList = MacSqlTableLib.selectDistinctTable(porList, new String[]{"asnRefType", "asnRefId"});
                            if (cusList == null || cusList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.multipleVenWarning");
                                return false;
                            }

                            SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
                            if (curList == null || curList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.differentCurSO");
                                return false;
                            }
                        }
                        SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
                        // When the entity filters sources by virtual department, all picks must
                        // share one virDeptId.
                        if (TradeUtil.useVirDeptSourceId(getBeId()) && (virDeptList == null || virDeptList.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.differentVirDept");
                            return false;
                        }
                    }
                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // An "add_" command must carry two further underscore-separated parts. "add_a_b" passes
        // "a" as the first argument and "b" as the fourth to addRemark. A command with fewer parts
        // throws ArrayIndexOutOfBoundsException.
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("reman"), "reman", splits[2], getBeId());
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if ((getMTName() + "_expDate").equals(component.getId())) {
            // Clearing the header expiry date changes nothing on the lines.
            if (DateLib.isEmptyDate((Date) vce.getNewValue())) {
                return;
            }
            SqlTable ant = getEntity().getData("ant");
            for (int i = 1; i <= ant.size(); i++) {
                // Only rows with no product or no expiry date take the new header date, so dates
                // entered on product rows are kept. Each row gets its own clone, so no two rows
                // share one mutable Date.
                if (ant.getLong(i, "proId") == 0 || DateLib.isEmptyDate((Date) ant.getValue(i, "expDate"))) {
                    ant.setValue(i, "expDate", ((Date)vce.getNewValue()).clone());
                }
            }
            MacWebUtil.reloadEditTable("mainFooter");
        }else if ((getMTName() + "_curId").equals(component.getId())) {
            // The old currency is saved before any dialog, so dialogCallback can restore it when
            // the user declines "changeCur".
            setVariable("oldCurId", ((Long) vce.getOldValue()).longValue());
            if (hasTableData()) {
                // When lines exist, the change is confirmed first and the lines are cleared while
                // products are kept. With no lines the new currency is applied at once.
                this.askClearTableExceptPro("changeCur");
            } else {
                assign_cur();
            }
        } else if ((getMTName() + "_virDeptId").equals(component.getId())) {
            setVariable("oldVirDeptId", ((Long) vce.getOldValue()).longValue());
            // The confirm dialog appears only when the entity filters sources by virtual
            // department and lines exist. Otherwise the flow is rechecked and prices are reloaded
            // for the new department.
            if (TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()) {
                this.askClearTableExceptPro("changeVirDept");
            } else {
                checkBsFlow("virDeptId");
                reload_price_pro();
            }
        } else if ((getMTName() + "_venId").equals(component.getId())) {
            setVariable("oldVenId", ((Long) vce.getOldValue()).longValue());
            // A blacklisted vendor first raises the "blackStatus" dialog. Its message puts the
            // vendor label in place of %1 and the vendor code in place of %2, and dialogCallback
            // resumes the normal vendor-change path on YES.
            if (ErpQueryUtil.efe_check_cli_status(((LookupField) (Object) component).getLookupType(), (Long) vce.getNewValue())) {
                StLookupDto dto = getLookupDto(component, vce.getNewValue());
                WebUtil.askif("blackStatus", null, CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess("ce01_core.ven")).replace("%2", dto.getCode()), "");
            } else {
                if (hasTableData()) {
                    // With lines present, the user is asked before lines that do not match the new
                    // vendor are removed.
                    this.askClearUnmatchVenData("changeVen");
                } else {
                    assign_valid_ven();
                }
            }
        } else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
            setVariable("oldFlowTypeId", ((Long) vce.getOldValue()).longValue());
            // Changing the flow type with lines present is confirmed first. With no lines only the
            // grid is reloaded so its lookups follow the new flow.
            if (hasTableData()) {
                this.askClearTableExceptPro("changeFlowType");
            } else {
                MacWebUtil.reloadEditTable("mainFooter");
            }
        } else if ((getMTName() + "_manId").equals(component.getId())) {
            // Choosing a contact copies that contact's details into the header.
            MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", (Long) vce.getNewValue(), true);
        } else if (component instanceof EditTable) { // non UIEntry
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            if ("ant".equals(tableName)) {
                SqlTable ant = getMainFooter();
                if ("proId".equals(columnName)) {
                    // The row's previous source references are cleared before the new product is
                    // applied, so a product picked from a different source does not keep old order
                    // or ASN links.
                    clearMainFooterInfo(rowIndex);
                    SqlTable proList = eTable.getLookupResult();
                    if (proList != null && proList.size() > 0) {
                        // A plain purchase product loads through load_pro_code with reference-code
                        // handling. Lines picked from a quotation, order, ASN or QC go through
                        // assign_footer. An empty pick only recomputes totals.
                        if (getVarProIdLookupType().equals("approvedPurPro")) {
                            load_pro_code(rowIndex, eTable, proList, true);
                        } else if (getVarProIdLookupType().equals("vqufooter") || getVarProIdLookupType().equals("pofooter") || getVarProIdLookupType().equals("asifooter") || getVarProIdLookupType().equals("qcfooter")) {
                            assign_footer(rowIndex, eTable, proList);
                        }
                    } else {
                        calc_invamt();
                    }
                } else if ("sourceId".equals(columnName)) {
                    SqlTable lookupList = eTable.getLookupResult();
                    if (lookupList != null && lookupList.size() > 0) {
                        String lookupType = getVarSourceIdLookupType();
                        if (isIn(lookupType, new String[]{"multivqu", "multipo", "multiasi", "multiqc"})) {
                            clearMainFooterInfo(rowIndex);
                            // The flow type is read before assign_header so the code can tell
                            // whether loading the header changed it. That flag is passed to
                            // askLoadingOption.
                            long bsFlowType = getMainData().getLong(1, "flowTypeId");
                            assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType);
                            // The picked headers and the row are kept as controller variables,
                            // because the lines are loaded later, when the loading-option dialog
                            // answers.
                            setVariable(getFTName() + "_sourceId_lookupList", lookupList);
                            setVariable(getFTName() + "_rowIndex", rowIndex);
                            askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"), bsFlowType == getMainData().getLong(1, "flowTypeId"));
                        }
                    } else {
                        clearMainFooterInfo(rowIndex);
                        // Clearing the source also blanks the source lot and source client, and
                        // totals are recomputed without the line.
                        getMainFooter().setValue(rowIndex, "sourceLot", "");
                        getMainFooter().setValue(rowIndex, "sourceCliId", 0);
                        calc_invamt();
                    }
                } else if (MacUtil.isIn(columnName, new String[]{"poId", "asnId"})) {
                    SqlTable lookupList = eTable.getLookupResult();
                    if (lookupList != null && lookupList.size() > 0) {
                        long bsFlowType = getMainData().getLong(1, "flowTypeId");
                        // Unlike the sourceId path, the header is assigned before the row's
                        // references are cleared. The lookup list is stored under a variable named
                        // after the column, such as the footer name followed by
                        // "_poId_lookupList".
                        assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, MacWebUtil.getLookupType(eTable, columnName));
                        clearMainFooterInfo(rowIndex);
                        // handle loading Document Options
                        setVariable(getFTName() + "_" + columnName + "_lookupList", lookupList);
                        setVariable(getFTName() + "_rowIndex", rowIndex);
                        TradeWebUtil.handleLoadingProOption(getModule(), getFTName(), getMainFooter().getValueStr(rowIndex, "sourceType"), bsFlowType == getMainData().getLong(1, "flowTypeId"));
                    } else {
                        clearMainFooterInfo(rowIndex);
                        getMainFooter().setValue(rowIndex, "sourceLot", "");
                        getMainFooter().setValue(rowIndex, "sourceCliId", 0);
                        calc_invamt();
                    }
                } else if ("refCode".equals(columnName)) {
                    SqlTable result = eTable.getLookupResult();
                    // A reference code fills a line only when it resolves to a product, the header
                    // has a vendor and the row has no product yet. Otherwise the edit stays as
                    // typed.
                    if (result == null || result.size() == 0) {
                        return;
                    }
                    if (result.getLong(1, "proId") == 0) {
                        return;
                    }
                    if (getMainData().getLong(1, "venId") == 0 || ant.getLong(rowIndex, "proId") != 0) {
                        return;
                    }
                    String lookupType = getSourceKeyLookupType(ant.getString(rowIndex, "sourceType"));
                    // How a code becomes a line depends on the row's source lookup type. Plain
                    // products are searched as of the header date and loaded without clearing the
                    // code; source-line types are loaded through load_footer and assign_footer.
                    if (lookupType.equals("approvedPurPro")) {
                        SqlTable proList = ErpQueryUtil.searchWsData(getBeId(), lookupType, null,
                                TradeUtil.getProductSearchCond(result.getLong(1, "proId"), lookupType, getMainData().getValueStr(1, "tDate")),
                                null, null, true, false);
                        if (!MacSqlTableLib.isEmptyTable(proList)) {
                            load_pro_code(rowIndex, eTable, proList, false);
                        }
                    } else if (lookupType.equals("vqufooter") || lookupType.equals("pofooter") || lookupType.equals("asifooter")) {
                        SqlTable proList = load_footer(rowIndex, lookupType, result);
                        if (!MacSqlTableLib.isEmptyTable(proList)) {
                            assign_footer(rowIndex, eTable, proList);
                        }
                    }
                } else if ("qup".equals(columnName)) {
                    double qup = ant.getDouble(rowIndex, columnName);
                    // A quoted unit price fills up only while up is still 0, so a price already
                    // entered is never overwritten. A zero qup is ignored.
                    if (qup == 0) return;
                    if (ant.getDouble(rowIndex, "up") == 0) {
                        ant.setDouble(rowIndex, "up", qup);
                        getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                        calc_invamt();
                        WebUtil.update("mainHeader");
                    }
                } else if ("up".equals(columnName)) {
                    double up = ant.getDouble(rowIndex, columnName);
                    // A new non-zero unit price recomputes qup and then the line amount, and
                    // totals are refreshed.
                    if (up == 0) return;
                    getCalcDelegate().efe_update_qup(rowIndex, ant);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                    WebUtil.update("mainHeader");
                } else if ("qty1".equals(columnName)) {
                    updateReDelivery(vce, rowIndex);
                } else if ("qty".equals(columnName)) {
                    long proId = ant.getLong(rowIndex, "proId");
                    if (proId != 0) {
                        // Only lines with a product reload price and description, with reload
                        // false, so user-chosen origins are kept.
                        reload_price_one_pro(false, ant, rowIndex);
                    }
                    //保證裝箱在數量更新前, 這是在Trading購買業務
                    ProPackUtil.calc_ctn(rowIndex, ant);
                    // Quantity-derived fields and totals are recomputed after carton packing. The
                    // reDelivery flag is then checked in case the quantity changed sign.
                    update_invqty(rowIndex, true);
                    updateReDelivery(vce, rowIndex);
                } else if ("unitId".equals(columnName)) {
                    // A non-zero new unit reloads price and description in full. The unit price is
                    // then converted from the old unit to the new one before the amount is
                    // recomputed.
                    if (((Long) vce.getNewValue()).longValue() != 0) {
                        reload_price_one_pro(true, ant, rowIndex);
                    }
                    getCalcDelegate().calc_up_byUnit(rowIndex, (Long) vce.getNewValue(), (Long) vce.getOldValue());
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                    WebUtil.update("mainHeader");
                } else if ("amt".equals(columnName)) {
                    // An edited amount is pushed back through the line calculation, then totals,
                    // then qup, in that order.
                    getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
                    calc_invamt();
                    getCalcDelegate().efe_update_qup(rowIndex, ant);
                    WebUtil.update("mainHeader");
                } else if ("disc".equals(columnName)) {
                    // The old discount is passed along, so the calculation can work from the
                    // previous percentage.
                    getCalcDelegate().calc_a_mainfooter_disc(rowIndex, (Double) vce.getOldValue());
                    calc_invamt();
                    WebUtil.update("mainHeader");
                } else if ("length".equals(eTable.getCellColumnName()) || "width".equals(eTable.getCellColumnName()) || "height".equals(eTable.getCellColumnName())) {
                    // Volume is recalculated with the header's measurement unit whenever a
                    // dimension changes.
                    ProPackUtil.calc_vol(getMainData().getString(1, "measUnit"), rowIndex, ant);
                } else if ("perCtn".equals(eTable.getCellColumnName())) {
                    ProPackUtil.calc_ctn(rowIndex, ant);
                } else if ("packingUnitId".equals(columnName)) {
                    ProPackUtil.changePackingUnit(ant, rowIndex, this);
                }
            } else if ("andisc".equals(tableName)) {
                SqlTable andisc = getEntity().getData(tableName);
                if ("accId".equals(columnName)) {
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {
                        // Without the "ce01_ac" app the account is assigned directly. With it, the
                        // account list is built and the ids not yet placed stay in accList for the
                        // dialog callback.
                        if (AppManager.getApp("ce01_ac") == null) {
                            this.assignAccount(accInfo, eTable, rowIndex, "andisc");
                        } else {
                            accList = MacBeanUtil.getAccountList(getTableModel("andisc"), andisc, "discFooter", accInfo, eTable, rowIndex, "accId", "accDesc", getBeId(),
                                    getMainData().getValueStr(1, "tDate"));
                        }
                    } else {
                        // An empty account pick blanks the row's description, and charge totals
                        // are still recomputed.
                        andisc.setValue(rowIndex, "aDesc", "");
                    }
                    calc_adisc();
                } else if ("accDesc".equals(columnName)) {
                    // Typing ".." copies the previous row's accDesc (row 1 stays unchanged), and
                    // "//" copies row 1's. The account is then looked up from bjm, limited to AP
                    // correspondent accounts.
                    if (vce.getNewValue().equals("..")) {
                        if (rowIndex > 1) {
                            andisc.setValue(rowIndex, "accDesc", andisc.getValue(rowIndex - 1, "accDesc"));
                        }
                    } else if (vce.getNewValue().equals("//")) {
                        andisc.setValue(rowIndex, "accDesc", andisc.getValue(1, "accDesc"));
                    }
                    List<FormatCond> bjmtConds = ListLib.newList();
                    bjmtConds.add(ErpQueryUtil.simpleCond( "bjmt.chaccId.account.isCorrAccAP" , "=", "1"));
                    loadAccIdFromBjm(andisc, "discFooter", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
                } else if ("c_d".equals(columnName)) {
                    // Switching a row between charge and discount moves its amount between
                    // ttlCharge and ttlDisc.
                    calc_adisc();
                    WebUtil.update("mainHeader");
                } else if ("discRate".equals(columnName)) {
                    // A rate edit recomputes the row amount from the rate before the totals are
                    // summed.
                    getCalcDelegate().calc_a_adisc_discrate(rowIndex);
                    calc_adisc();
                    WebUtil.update("mainHeader");
                } else if ("amt".equals(columnName)) {
                    getCalcDelegate().calc_a_adisc_amt(rowIndex);
                    calc_adisc();
                    WebUtil.update("mainHeader");
                }
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        if ("blackStatus".equals(dialog.getDialogName())) {
            // YES continues exactly as a vendor change that was never blacklisted. Any other
            // answer restores the vendor saved in oldVenId.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if (hasTableData()) {
                    this.askClearUnmatchVenData("changeVen");
                } else {
                    assign_valid_ven();
                }
            } else {
                getMainData().setLong(1, "venId", (Long) getVariable("oldVenId"));
                WebUtil.update(getMTName() + "_venId");
            }
        } else if ("changeVen".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Lines that do not match the new vendor are removed before the vendor is applied,
                // so the assignment sees only the remaining lines.
                this.clearUnmatchCliFooter();
                assign_valid_ven();
            } else {
                getMainData().setLong(1, "venId", (Long) getVariable("oldVenId"));
                WebUtil.update(getMTName() + "_venId");
            }
        } else if ("changeCur".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Lines are cleared while products are kept, before the new currency is applied. A
                // decline puts back oldCurId.
                this.clearFooter(false);
                assign_cur();
            } else {
                getMainData().setLong(1, "curId", (Long) getVariable("oldCurId"));
                WebUtil.update(getMTName() + "_curId");
            }
        } else if ("changeVirDept".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // After clearing, the flow is rechecked for the new department; prices are not
                // reloaded here.
                this.clearFooter(false);
                checkBsFlow("virDeptId");
            } else {
                getMainData().setLong(1, "virDeptId", (Long) getVariable("oldVirDeptId"));
                WebUtil.update(getMTName() + "_virDeptId");
            }
        } else if ("changeFlowType".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                long flowTypeId = getMainData().getLong(1, "flowTypeId");
                // Clearing the flow type, or a flow with no source modules or one whose source
                // modules contain "pro^v^", clears lines while keeping products. Any other flow
                // uses clearFooter(), which here also empties antlot entirely.
                if (flowTypeId == 0) {
                    this.clearFooter(false);
                } else {
                    String srcModules = MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule());
                    if (StringLib.isEmpty(srcModules) || srcModules.contains("pro^v^")) {
                        this.clearFooter(false);
                    } else {
                        this.clearFooter();
                    }
                }
            } else {
                getMainData().setLong(1, "flowTypeId", (Long) getVariable("oldFlowTypeId"));
                WebUtil.update(getMTName() + "_flowTypeId");
            }
        } else if (dialog.getDialogName().startsWith("reman_")) {
            // Remark dialogs are named "reman_" plus a suffix and load their result into reman
            // only on OK.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("reman"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        } else if (dialog.getDialogName().equals("genDocType")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                // Maps this note's tables to the tables of the generated "pi" document. For
                // example "ant" lines become "apt" and "andisc" becomes "pidisc".
                Map<String, String> subTables = new HashMap<>();
                subTables.put("ant", "apt");
                subTables.put("reman", "remtap");
                subTables.put("andisc", "pidisc");
                subTables.put(getMTName() + "_white", "maintap_white");
                subTables.put(getMTName() + "_black", "maintap_black");
                subTables.put(getMTName() + "_beshare", "maintap_beshare");
                JSONObject result = (JSONObject) dialog.getReturn().getResult();
                // A dialog returning no JSON still produces a document, using only the three
                // reference settings added below.
                if (result == null) {
                    result = new JSONObject();
                }
                result.put("toRefField", "panId");
                result.put("toMainFooter", "apt");
                result.put("toMainFooterRefField", "panId");
                MacBeanUtil.xEditorGenYEditor(getModule(), getMainData().getLong(1, "id"), "pi", subTables, result.toJSONString());
            }
        } else if (dialog.getDialogName().equals("tablelookup")) {
            Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
            int rowIndex = 1;
            // The target row comes from the browse parameters and defaults to row 1.
            if (params != null && params.containsKey("rowIndex")) {
                rowIndex = ConvertLib.toInteger(params.get("rowIndex"));
            }
            if (params != null && params.containsKey("from")) {
                if (params.get("from").equals("andisc_accDesc")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        // After the bjm pick is loaded into the clicked row, any accounts still
                        // left in accList fill the rows from the next one on. accList is replaced
                        // by what is still left after that.
                        loadBjmFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accDesc");
                    }
                    if (accList != null && !accList.isEmpty()) {
                        SqlTable andisc = getEntity().getData("andisc");
                        accList = MacBeanUtil.assignAccount(andisc, "discFooter", rowIndex + 1, accList, "accId", "accDesc", getBeId(),
                                getMainData().getValueStr(1, "tDate"));
                    }
                    MacWebUtil.reloadEditTable("discFooter");
                } else if (params.get("from").equals("andisc_accId")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        // Each andisc row the dialog changed is refreshed one by one, then the
                        // grid is partially updated.
                        List<Integer> updatedRowIndexes = this.loadAcctIdFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accId", "aDesc");
                        EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
                        for (int i : updatedRowIndexes) {
                            eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                        }
                        MacWebUtil.partialUpdateEditTable(eTable);
                    }
                }
            }
        } else if (dialog.getDialogName().equals(getFTName() + "_proId_pofooter") || dialog.getDialogName().equals(getFTName() + "_proId_vqufooter")
                || dialog.getDialogName().equals(getFTName() + "_proId_asifooter") || dialog.getDialogName().equals(getFTName() + "_proId_qcfooter")) {
            // Loads the chosen source lines into the row saved when the loading dialog was raised.
            // It then runs the proId UDF updates as if the product cell had been edited.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                if (lookupResult != null && lookupResult.size() > 0) {
                    EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                    this.assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult);
                    MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
                    MacWebUtil.partialUpdateEditTable(eTable);
                }
            }
            // 按載入選項載入折扣/附加費及備註
            if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadDisc")) && getVariable("discTable") != null) {
                assign_disc((SqlTable) getVariable("discTable"));
            }
            if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks")) && getVariable("remTable") != null && getVariable("remTableName") != null) {
                assign_remarks((SqlTable) getVariable("remTable"), (String) getVariable("remTableName"));
            }
        }
    }

    public void setAsnFields() {
        SqlTable mainFooter = getMainFooter();
        // Iterating a SqlTable yields 1-based row indexes as Integers. Every QC-sourced line is
        // forced to load outstanding quantities.
        for (Object row : mainFooter) {
            int rec = (Integer) row;
            String sourceType = mainFooter.getValueStr(rec, "sourceType");
            if (sourceType.equals("qc")) {
                mainFooter.setValue(rec, "loadOutQty", true);
            }
        }
    }

    public void assign_valid_ven() {
        MacBeanUtil.assignVen(getMainData(), getMTName(), getEntity().getData("reman"), "reman", getMainData().getLong(1, "venId"));
        checkBsFlow("venId");
        long venId = getMainData().getLong(1, "venId");
        Serializable oldVenId = getVariable("oldVenId");
        SqlTable ant = getMainFooter();
        // Reference codes belong to a vendor, so they are blanked on all lines only when a
        // positive old vendor is replaced by a different one. Old 5 and new 7 clears them; an old
        // value of 0 or null, as on a first pick, keeps them.
        if (oldVenId != null && (Long) oldVenId > 0 && ((Long) oldVenId).longValue() != venId) { // clear refcode of ven
            for (int i = 1; i <= ant.size(); i++) {
                ant.setString(i, "refCode", "");
            }
            MacWebUtil.reloadEditTable("mainFooter");
        }
    }

    public void load_contact() {
        // Reloads the contact of the header vendor. Unlike the manId change, it passes false as
        // the last argument.
        MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", getMainData().getLong(1, "venId"), false);
    }

    /**
     * 更新invQty
     *
     * @param rowIndex
     * @param calcTtl
     */
    protected void update_invqty(int rowIndex, boolean calcTtl) {
        // Batch loaders pass calcTtl false and call calc_invamt once after their loop, instead of
        // re-summing the grid once per row.
        getCalcDelegate().calc_a_mainfooter_qty(rowIndex);
        if (calcTtl) {
            calc_invamt();
        }
    }

    @Override
    public void clearFooter() {
        super.clearFooter();
        // The full clear also empties every lot row, not only the ones left without a line.
        getEntity().getData("antlot").clear();
    }

    @Override
    public void clearFooter(boolean delProSource) {
        super.clearFooter(delProSource);
        // After a partial clear, lot rows whose line is gone are removed, while lots of lines that
        // remain are kept.
        clearSubFooter();
    }

    @Override
    public void clearUnmatchCliFooter() {
        super.clearUnmatchCliFooter();
        clearSubFooter();
    }

    /**
     * Lot rows are matched to lines by footerKey. The index over ant must be built with action()
     * before the delete runs, because the delete condition seeks in it. With line keys A and B and
     * lot rows A and C, only C is deleted.
     */
    public void clearSubFooter() {
        SqlTable ant = getMainFooter();
        SqlTable antlot = getEntity().getData("antlot");
        TableStaticIndexAdapter footerStaticIndex = new TableStaticIndexAdapter(ant) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "footerKey");
            }
        };
        footerStaticIndex.action();
        TableDeleteAdapter delete = new TableDeleteAdapter(antlot) {
            @Override
            public boolean condition() {
                return footerStaticIndex.seek(src.getString(srcRow, "footerKey")) < 0;
            }
        };
        delete.action();
    }

    @Override
    public void calc_invamt() {
        // Defaults to recalculating rate-based discount rows whenever the line total changes.
        calc_invamt(false);
    }

    /**
     * ttlAmt is the sum of amt over lines with a product. Rows with no product are skipped even
     * when they hold an amount.
     */
    public void calc_invamt(boolean notRecalcADISC) {
        double myOriginalTTLAMT = getMainData().getDouble(1, "ttlAmt");
        double totalamt = 0;
        SqlTable ant = getMainFooter();
        for (int i = 1; i <= ant.size(); i++) {
            if (ant.getLong(i, "proId") != 0) {
                totalamt += ant.getDouble(i, "amt");
            }
        }
        getMainData().setValue(1, "ttlAmt", totalamt);
        // The 1e-7 tolerance stops floating-point noise from triggering a discount recalculation.
        // When the total really changed, rate-based andisc rows are recomputed and the grid is
        // reloaded, or with notRecalcADISC the charges are only re-summed.
        if (Math.abs(myOriginalTTLAMT - totalamt) > 0.0000001d) {
            if (!notRecalcADISC) {
                getCalcDelegate().calc_update_adisc();
                MacWebUtil.reloadEditTable("discFooter");
            } else {
                calc_adisc();
            }
        }
        // Example: line amounts 100 and 50.5 plus a product-less row of 30 give ttlAmt 150.5. With
        // ttlCharge 10 and ttlDisc 5, amt is 155.5, rounded to the amount decimals.
        getMainData().setValue(1, "amt", MathLib.round(totalamt + getMainData().getDouble(1, "ttlCharge") - getMainData().getDouble(1, "ttlDisc"), getAmtDecimal()));
        updateSummaryUI();
    }

    @Override
    public void calc_adisc() {
        // Rows without an account are ignored. Example: a charge of 10, a discount of 5 and an
        // unaccounted discount of 3 give ttlCharge 10 and ttlDisc 5, so amt becomes ttlAmt plus 5
        // after rounding.
        double ttlCharge = 0, ttlDiscount = 0;
        SqlTable andisc = getADisc();
        for (int i = 1; i <= andisc.size(); i++) {
            if (andisc.getLong(i, "accId") != 0) {
                if ("discount".equals(andisc.getString(i, "c_d"))) {
                    ttlDiscount += andisc.getDouble(i, "amt");
                } else {
                    ttlCharge += andisc.getDouble(i, "amt");
                }
            }
        }
        getMainData().setValue(1, "ttlCharge", ttlCharge);
        getMainData().setValue(1, "ttlDisc", ttlDiscount);
        getMainData().setValue(1, "amt",
                MathLib.round(getMainData().getDouble(1, "ttlAmt") + ttlCharge - ttlDiscount, getAmtDecimal()));
        updateSummaryUI();
    }

    /**
     * 把ant裡非重覆的產品/單位列出來(產品相同, 若單位不同也要重列)
     *
     * @return
     */
    protected Set<String> getNotDupProUnit() {
        // Keys are built as "proId^v^unitId". Product 12 in unit 3 gives "12^v^3", so the same
        // product in another unit is a separate entry. Rows missing either id are skipped.
        SqlTable ant = getEntity().getData("ant");
        Set<String> noDup = new HashSet<>();
        // check 產品 + 單位
        for (int i = 1; i <= ant.size(); i++) {
            long proId = ant.getLong(i, "proId");
            long unitId = ant.getLong(i, "unitId");
            if (proId != 0 && unitId != 0) {
                String proUnit = proId + "^v^" + unitId;
                if (!noDup.contains(proUnit)) {
                    noDup.add(proUnit);
                }
            }
        }
        return noDup;
    }

    protected SqlTable load_proPrice(long proId, long unitId) {
        // Looks up the price rows of one product restricted to one price unit.
        List<FormatCond> conds = ListLib.newList();
        conds.add(ErpQueryUtil.simpleCond( "proPrice.id" , "=", proId + ""));
        conds.add(ErpQueryUtil.simpleCond( "proPrice.id.price.unitId" , "=", unitId + ""));
        return ErpQueryUtil.searchWsData("proPrice", null, conds);
    }

    public void load_pro_code(int rowIndex, EditTable eTable, SqlTable proList, boolean clearref) {
        // The first product fills the current row and each further product gets a new row through
        // the addRow event. If the event is refused, that product is skipped. The indexes of the
        // filled rows are collected so pricing runs once for all of them.
        long venId = getMainData().getLong(1, "venId");
        EditTableModel model = getTableModel("ant");
        SqlTable ant = getMainFooter();
        String unitLookup = MacWebUtil.getLookupType(eTable, "unitId");
        String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
        String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
        // 定位並刷新目前行
        eTable.setCellRowid(model.getRowId(rowIndex));
        eTable.fireTableRowUpdate(eTable.getCellRowid());
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
        boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(), sourceType);
        List<Integer> rowIndexs = ListLib.newList();
        int currentIndex = rowIndex;
        for (int i = 1; i <= proList.size(); i++) {
            if (i != 1) {
                boolean flag = model.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) continue;
                currentIndex = eTable.getNewIndex();
            }
            rowIndexs.add(currentIndex);
            ant.setValue(currentIndex, "sourceType", sourceType);
            ant.setValue(currentIndex, "loadOutQty", loadOutQty);
            ant.setValue(currentIndex, "proId", proList.getLong(i, "id"));
            ant.setValue(currentIndex, "unitId", proList.getLong(i, "purPro.id.price.id"));
            ant.setValue(currentIndex, "bDesc", proList.getString(i, "bDesc"));
            ant.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));
            if (TradeUtil.checkUseLotnoExpDate(getBeId()) && ant.isFieldExist("lotnoExpDate")) {
                // An expDay of 0 means no shelf life, so the lot expiry date is the maximum date.
                // Otherwise it is tDate plus expDay in expDayUnit.
                int expDay = (int) proList.getValueNum(i, "purPro.id.proco.expDay");
                String expDayUnit = proList.getValueStr(i, "purPro.id.proco.expDayUnit");
                if (expDay == 0) {
                    ant.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
                } else {
                    ant.setValue(currentIndex, "lotnoExpDate", DateLib.dateAdd((java.util.Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
                }
            }
            ant.setValue(currentIndex, "useLotno", proList.getValue(i, "purPro.id.proco.useLotno"));
            ant.setValue(currentIndex, "soleLotno", proList.getValue(i, "purPro.id.proco.soleLotno"));
            ant.setValue(currentIndex, "inventoryItem", proList.getValue(i, "purPro.id.proco.inventoryItem"));
            ant.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "purPro.id.proco.dualUnitNeed"));
            ant.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "purPro.id.proco.catchWeightNeed"));
            ant.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "purPro.id.proco.catchWeightUnit"));
            // Quantities start at 0, so the derived quantity fields are computed from a clean row.
            ant.setValue(currentIndex, "qty", 0);
            ant.setValue(currentIndex, "dualQty", 0);
            update_invqty(currentIndex, false);
            setLookupShow(true, "approvedPurPro", proList, i, "");
            setLookupShow(true, unitLookup, proList, i, "purPro.id.price.unitId.unit.");
            String locName = "purPro.id.proco.locId.loc.";
            // assign default, 如找到就會被換成default location...
            ant.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
            // A product's default location replaces the header's only when its location type is in
            // the configured list. Both sides are wrapped in commas to match whole ids: list "1,
            // 12" becomes ",1,12,", which matches ",12," but not ",2,".
            if (proList.getLong(i, locName + "id") != 0) {
                if (("," + locTypeList.replace(" ", "") + ",").contains("," + proList.getLong(i, locName + "locTypeId") + ",")) {
                    ant.setValue(currentIndex, "locId", proList.getValue(i, locName + "id"));
                    setLookupShow(true, locIdLookup, proList, i, locName);
                }
            }
            // assign i18n
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc", currentIndex, i, true);
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc", currentIndex, i, true);
            SqlTable proInfo = proList.genEmptyTable();
            SqlTableLib.copyRow(i, proList, proInfo);
            // Each row gets its lot and footer key before lookup data is assigned. clearSubFooter
            // relies on the footerKey to tie lot rows to lines.
            TradeBeanUtil.generateLOT(currentIndex, ant);
            MacUtil.genSubFooterkey(currentIndex, ant);
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
        }
        MacBeanUtil.assignDualUnit(getBeId(), ant, rowIndexs);
        SqlTable priceList = null;
        // Origin prices are fetched only when the row's source type requires them, and in one
        // query for all new rows.
        if (useOrigin) {
            String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
            String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
            priceList = MacPriceUtil.multi_get_price(venId, MacPriceUtil.buildFooterTable(ant, rowIndexs), upOrigin, descOrigin);
        }
        for (int i : rowIndexs) {
            if (priceList != null) {
                // With a non-zero rate both price and description come from the price list. With
                // rate 0 only descriptions are applied, so no price is derived.
                if (getMainData().getDouble(1, "rate") != 0) {
                    getCalcDelegate().efe_mainfooter_up(true, i, priceList, true);
                } else {
                    getCalcDelegate().efe_mainfooter_desc(i, priceList);
                }
            }
            getCalcDelegate().efe_update_qup(i, ant);
            getCalcDelegate().calc_a_mainfooter_up(i);
            getCalcDelegate().calc_a_mainfooter_qty(i);
            // ctn的default
            if (ant.getDouble(i, "ctn") <= 0) {
                ant.setDouble(i, "ctn", 1);
            }
        }
        calc_invamt();
        // Reference codes are resolved only when the load came from a product pick. The refCode
        // path passes false because the code is already known.
        if (clearref) {
            handlePurchaseRefcode(getBeId(), venId, (java.util.Date) getMainData().getValue(1, "tDate"), ConvertLib.toString(this.getVariable("descOrigin")), ant, rowIndexs);
        }
    }

    /**
     * 重載一項產品
     *
     * @param reload  是否重載單價+描述
     * @param ant
     * @param rowIndex
     */
    @Override
    public void reload_price_one_pro(boolean reload, SqlTable ant, int rowIndex) {
        // Both origin variables must be set, because toString is called on them directly. Only
        // rows sourced from "pro" reload. Because && binds tighter than ||, description loads when
        // reload is true or the origin is neither PRO nor VENREF. With reload false, upOrigin PRO
        // and descOrigin VENREF, nothing loads.
        String upOrigin = getVariable("upOrigin").toString();
        String descOrigin = getVariable("descOrigin").toString();
        boolean loadUp = ant.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || !upOrigin.equals("PRO"));
        boolean loadDesc = ant.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || !descOrigin.equals("PRO") && !descOrigin.equals("VENREF"));
        if (loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "venId"), MacPriceUtil.buildFooterTable(ant, rowIndex), upOrigin, descOrigin);
            if (priceList != null) {
                // A rate of 0 skips the price even when loadUp is true, so no unit price is
                // derived without an exchange rate.
                if (getMainData().getDouble(1, "rate") != 0 && loadUp) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
                    getCalcDelegate().efe_update_qup(rowIndex, ant, true);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                if (loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                } else if (priceList.size() > 0) {
                    // 只更新包裝資料
                    ProPackUtil.assignPropack(ant, rowIndex, priceList, 1, this);
                }
            }
            if (priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(ant, rowIndex);
            }
        }
    }

    /**
     * 重載一項產品
     *
     * @param reload  是否重載單價+描述
     * @param ant
     * @param rowIndex
     */
    @Override
    public void reload_price_one_pro(boolean reload, SqlTable ant, int rowIndex, boolean loadUp, boolean loadDesc) {
        // Unlike the overload above, the caller chooses what to load and the row's source type is
        // not checked. reload forces both price and description.
        String upOrigin = getVariable("upOrigin").toString();
        String descOrigin = getVariable("descOrigin").toString();
        if (reload || loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "venId"), MacPriceUtil.buildFooterTable(ant, rowIndex), upOrigin, descOrigin);
            if (priceList != null) {
                if (getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
                    getCalcDelegate().efe_update_qup(rowIndex, ant, true);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                if (reload || loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                } else if (priceList.size() > 0) {
                    // 只更新包裝資料
                    ProPackUtil.assignPropack(ant, rowIndex, priceList, 1, this);
                }
            }
            if (priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(ant, rowIndex);
            }
        }
    }

    /**
     * 把來源單據明細載入到ant
     *
     * @param rowIndex
     * @param eTable
     * @param lookupResult
     */
    public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
        // The controller variables "mainTable" (source headers) and "lotnoTable" (source lots)
        // must be set before this runs. The header row matching the first line's orderId feeds
        // assign_header, and for QC the lookup row itself does too.
        if (lookupResult != null && lookupResult.size() > 0) {
            SqlTable mainTable = (SqlTable) this.getVariable("mainTable");
            SqlTable lotnoTable = (SqlTable) this.getVariable("lotnoTable");
            int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);
            String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
            boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
            assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "");
            if (sourceType.equals("qc")) {
                assign_header(sourceType, SqlTableLib.copyRow(1, lookupResult), "");
            }
            SqlTable ant = getMainFooter();
            EditTableModel tableModel = getTableModel("ant");
            // 定位並刷新目前行
            eTable.setCellRowid(tableModel.getRowId(rowIndex));
            eTable.fireTableRowUpdate(eTable.getCellRowid());
            long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
            // The flow type of the source header, compared with this note's flow type, decides
            // whether price and description come from the source lines or from the price origin.
            long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(), sourceType, SqlTableLib.copyRow(incRow, mainTable), "flowTypeId");
            boolean usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
            boolean useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);
            boolean nedRefCode = false;
            String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
            String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
            String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
            List<Integer> rowIndexs = ListLib.newList();
            List<Integer> skipCalcAmtList = ListLib.newList();
            int currentIndex = rowIndex;
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (i != 1) {
                    boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    // A refused addRow skips that source line, so rowIndexs lists only rows that
                    // were actually filled.
                    if (!flag) continue;
                    currentIndex = eTable.getNewIndex();
                }
                rowIndexs.add(currentIndex);
                ant.setValue(currentIndex, "sourceType", sourceType);
                ant.setValue(currentIndex, "loadOutQty", loadOutQty);
                ant.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
                ant.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
                ant.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "venId"));
                assignSourceRelatedFields(ant, currentIndex, sourceType, lookupResult, i);
                if (lookupResult.isFieldExist("asnRefType") && lookupResult.isFieldExist("asnRefId") && lookupResult.getLong(i, "asnRefId") != 0) {
                    // When the source line carries a non-zero asnRefId, it replaces venId as the
                    // source client.
                    getMainFooter().setValue(currentIndex, "sourceCliId" , lookupResult.getValue(i, "asnRefId"));
                }
                ant.setValue(currentIndex, "proId", lookupResult.getValue(i, "st_id"));
                // the source line's product, by which the source's references (fkCheck) find this line, as a generated line has it
                ant.setValue(currentIndex, "pproId", lookupResult.getValue(i, "st_id"));
                ant.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
                ant.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
                ant.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));
                // Once any loaded line arrives without a reference code, reference codes are
                // resolved for the whole batch after the loop.
                if (!nedRefCode && StringLib.isEmpty(ant.getValueStr(currentIndex, "refCode"))) {
                    nedRefCode = true; // 需要計算 refCode
                }
                if (TradeUtil.checkUseLotnoExpDate(getBeId()) && ant.isFieldExist("lotnoExpDate")) {
                    int expDay = (int) lookupResult.getValueNum(i, "expDay");
                    String expDayUnit = lookupResult.getValueStr(i, "expDayUnit");
                    if (expDay == 0) {
                        ant.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
                    } else {
                        ant.setValue(currentIndex, "lotnoExpDate", DateLib.dateAdd((java.util.Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
                    }
                }
                // Quotation lines bring their full quantity. Other sources bring the outstanding
                // quantity, rounded to the quantity decimals.
                if (sourceType.equals("vqu")) {
                    ant.setValue(currentIndex, "qty", lookupResult.getValue(i, "qty"));
                    ant.setValue(currentIndex, "dualQty", lookupResult.getValue(i, "dualQty"));
                } else {
                    ant.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
                    ant.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));
                }
                // Without price origin the source line's own price is used. When the source
                // quantity equals the outstanding quantity after rounding, up, disc and amt are
                // copied exactly and the row is marked to skip recalculation. An order of 10 with
                // 10 outstanding keeps poAmt; with 4 outstanding the amount is recomputed.
                if (!usePriceOrigin) {
                    getCalcDelegate().efe_mainfooter_up(!useDescOrigin, currentIndex, lookupResult, i, false);
                    // 若來源數量 = 未完成數量, 直接沿用來源的單價/折扣/金額
                    if (lookupResult.isFieldExist("poQty") && MathLib.round(lookupResult.getDouble(i, "poQty"), getQtyDecimal()) == MathLib.round(lookupResult.getDouble(i, "outQty"),
                            getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "poAmt"));
                        skipCalcAmtList.add(currentIndex);
                    } else if (lookupResult.isFieldExist("asiQty") && MathLib.round(lookupResult.getDouble(i, "asiQty"), getQtyDecimal()) == MathLib.round(lookupResult.getDouble(i, "outQty"),
                            getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "asiAmt"));
                        skipCalcAmtList.add(currentIndex);
                    }
                } else if (!useDescOrigin) {
                    getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
                }
                ant.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
                ant.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
                ant.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
                if (lookupResult.isFieldExist("dualUnitNeed")) {
                    ant.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
                }
                if (lookupResult.isFieldExist("catchWeightNeed")) {
                    ant.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
                }
                if (lookupResult.isFieldExist("catchWeightUnit")) {
                    ant.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
                }
                // The location follows the same rule as load_pro_code: the header location first,
                // replaced by the source location only when its type is configured.
                ant.setValue(currentIndex, "locId", getMainData().getValue(1, "locId"));
                if (lookupResult.getLong(i, "locId") != 0) {
                    if (("," + locTypeList.replace(" ", "") + ",").contains("," + lookupResult.getLong(i, "locTypeId") + ",")) {
                        ant.setValue(currentIndex, "locId", lookupResult.getValue(i, "locId"));
                        setLookupShow(true, locIdLookup, lookupResult, i, "loc");
                    }
                }
                setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
                setLookupShow(true, unitIdLookup, lookupResult, i, "unit");
                if (lookupResult.isFieldExist("venDnNo")) {
                    ant.setValue(currentIndex, "venDnNo", lookupResult.getValue(i, "venDnNo"));
                }
                TradeBeanUtil.generateLOT(currentIndex, ant);
                MacUtil.genSubFooterkey(currentIndex, ant);
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
                // Lot details come from lotnoTable through the source line's footerKey.
                TradeBeanUtil.assignedLotnoInfo(currentIndex, getCalcDelegate(), lookupResult.getValueStr(i, "footerKey"), lotnoTable, eTable);
                if (getMainFooter().getLong(currentIndex, "lotNoId") == 0
                        && !StringLib.isEmpty(getMainFooter().getValueStr(currentIndex, "lotno"))) {
                    getMainFooter().setValue(currentIndex, "newLotno", 1); // 如果lotNoId=0 并且有lotno, 就需要設置為新
                }
            }
            SqlTable priceList = null;
            if (usePriceOrigin || useDescOrigin) {
                String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
                String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
                // When only one origin applies, the other is set to the same value, so a single
                // price query serves both.
                if (!usePriceOrigin) {
                    upOrigin = descOrigin;
                } else if (!useDescOrigin) {
                    descOrigin = upOrigin;
                }
                priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "venId"), MacPriceUtil.buildFooterTable(ant, rowIndexs), upOrigin, descOrigin);
            }

            for (int i : rowIndexs) {
                if (priceList != null) {
                    if (usePriceOrigin && getMainData().getDouble(1, "rate") != 0) {
                        getCalcDelegate().efe_mainfooter_up(useDescOrigin, i, priceList, true);
                    } else if (useDescOrigin) {
                        getCalcDelegate().efe_mainfooter_desc(i, priceList);
                    }
                }
                getCalcDelegate().efe_update_qup(i, ant);
                // Rows with copied source amounts keep them unless the entity requires unit prices
                // to be recalculated.
                if (skipCalcAmtList.contains(i) && !TradeUtil.isRecalcUp(getBeId()) ) continue;
                getCalcDelegate().calc_a_mainfooter_up(i);
                getCalcDelegate().calc_a_mainfooter_qty(i);
            }
            calc_invamt();
            // 檢查流程類型
            if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(), ConvertLib.toString(getVariable("srcModuleNames")), ant)) {
                eTable.fireTableDataChanged();
            }
            if (nedRefCode) {
                handlePurchaseRefcode(getBeId(), getMainData().getLong(1, "venId"), (java.util.Date) getMainData().getValue(1, "tDate"), ConvertLib.toString(this.getVariable("descOrigin")),
                        ant, rowIndexs);
            }
        }
    }

    /**
     * Assignments run from the direct source, to the source's own source, to that source's
     * reDelivery reference, to explicit poId/asnId columns, with refType as the fallback. Later
     * ones overwrite earlier ones. A QC line whose source is order 7 lot 2 gets qcId from orderId,
     * then poId 7, poLot 2 and reDelivery "po", 7, 2.
     */
    private void assignSourceRelatedFields(SqlTable ant, int currentIndex, String sourceType, SqlTable lookupResult, int i) {
        if (sourceType.equals("po")) {
            ant.setValue(currentIndex, "poId", lookupResult.getValue(i, "orderId"));
            ant.setValue(currentIndex, "poLot", lookupResult.getValue(i, "lot"));
            ant.setValue(currentIndex, "reDeliveryType", sourceType);
            ant.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "orderId"));
            ant.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "lot"));
        } else if (sourceType.equals("asi")) {
            ant.setValue(currentIndex, "asnId", lookupResult.getValue(i, "orderId"));
            ant.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "lot"));
        } else if (sourceType.equals("qc")) {
            ant.setValue(currentIndex, "qcId", lookupResult.getValue(i, "orderId"));
        }
        // 來源單據本身的來源
        if (lookupResult.isFieldExist("sourceType") && lookupResult.isFieldExist("sourceId") && lookupResult.isFieldExist("sourceLot")) {
            String fromSource = lookupResult.getValueStr(i, "sourceType");
            if (fromSource.equals("po")) {
                ant.setValue(currentIndex, "poId", lookupResult.getValue(i, "sourceId"));
                ant.setValue(currentIndex, "poLot", lookupResult.getValue(i, "sourceLot"));
                ant.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "sourceType"));
                ant.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "sourceId"));
                ant.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "sourceLot"));
            } else if (fromSource.equals("asi")) {
                ant.setValue(currentIndex, "asnId", lookupResult.getValue(i, "sourceId"));
                ant.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "sourceLot"));
            }
            if (lookupResult.isFieldExist("reDeliveryType") && lookupResult.isFieldExist("reDeliveryId") && lookupResult.isFieldExist("reDeliveryLot")) {
                String refSource = lookupResult.getValueStr(i, "reDeliveryType");
                if (refSource.equals("po")) {
                    ant.setValue(currentIndex, "poId", lookupResult.getValue(i, "reDeliveryId"));
                    ant.setValue(currentIndex, "poLot", lookupResult.getValue(i, "reDeliveryLot"));
                    ant.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "reDeliveryType"));
                    ant.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "reDeliveryId"));
                    ant.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "reDeliveryLot"));
                }
            }
        }
        if (lookupResult.isFieldExist("poId")&&lookupResult.isFieldExist("poLot")) {
            ant.setValue(currentIndex, "poId", lookupResult.getValue(i, "poId"));
            ant.setValue(currentIndex, "poLot", lookupResult.getValue(i, "poLot"));
        }
        if (lookupResult.isFieldExist("asnId")&&lookupResult.isFieldExist("asnLot")) {
            ant.setValue(currentIndex, "asnId", lookupResult.getValue(i, "asnId"));
            ant.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "asnLot"));
        } else if (lookupResult.isFieldExist("refType")&&lookupResult.isFieldExist("refId") && lookupResult.isFieldExist("refLot")) {
            String refSource = lookupResult.getValueStr(i, "refType");
            if (refSource.equals("asi")) {
                ant.setValue(currentIndex, "asnId", lookupResult.getValue(i, "refId"));
                ant.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "refLot"));
            } else if (refSource.equals("po")) {
                ant.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "refType"));
                ant.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "refId"));
                ant.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "refLot"));
            }
        }
    }

    /**
     * 把來源單據的折扣/附加費載入到andisc
     *
     * @param discTable
     */
    private void assign_disc(SqlTable discTable) {
        // Nothing is loaded when discFooter is not on the page or the table is empty. Decorators
        // are notified before and after, and the before call receives the incoming table.
        SqlTable andisc = getADisc();
        EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
        if (eTable != null) {
            if (discTable != null && discTable.size() > 0) {
                String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");
                controller.notifyDecorator(ITransactionDecorator.class, (decorator, params) -> decorator.beforeAssignDisc((SqlTable) params[0]), new Object[]{discTable});
                int rowIndex = andisc.size();
                Set<Long> accList = new HashSet<>();
                for (int i = 1; i <= discTable.size(); i++) {
                    // With load type 2, the first row seen for an account is always kept. A later
                    // row for the same account is dropped only if it comes from a different
                    // document than the first row. Accounts 5 and 5 from orders 1 and 2 keep only
                    // the first; two rows for account 5 from order 1 are both kept.
                    if (ConvertLib.toInteger(getVariable(getFTName() + "_loadDiscType")) == 2) { // 重複的會計科目只載入第一張單據的記錄
                        if (!accList.contains(discTable.getLong(i, "id"))) {
                            accList.add(discTable.getLong(i, "id"));
                        } else if (discTable.getLong(i, "orderId") != discTable.getLong(1, "orderId")) {
                            continue;
                        }
                    }
                    // 如果最後一行沒有會計科目, 則沿用該行
                    if (i != 1 || rowIndex == 0 || andisc.getLong(rowIndex, "accId") != 0) {
                        boolean flag = getTableModel("andisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                        if (!flag) continue;
                        rowIndex = eTable.getNewIndex();
                    }
                    if (discTable.getLong(i, "id") != 0) {
                        andisc.setValue(rowIndex, "accId", discTable.getLong(i, "id"));
                        setLookupShow(true, accIdLookup, discTable, i, "");
                    }
                    andisc.setString(rowIndex, "aDesc", discTable.getString(i, "desc"));
                    andisc.setString(rowIndex, "accDesc", discTable.getString(i, "accDesc"));
                    andisc.setValue(rowIndex, "c_d", discTable.getValue(i, "c_d"));
                    andisc.setValue(rowIndex, "discRate", discTable.getValue(i, "discRate"));
                    double discRate = discTable.getDouble(i, "discRate");
                    // A positive rate is applied to the absolute line total. A ttlAmt of -200 at 5
                    // percent gives 10, rounded to the amount decimals. Otherwise the source
                    // amount is copied.
                    if (discRate > 0) {
                        andisc.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(getMainData().getDouble(1, "ttlAmt")) * discRate / 100, getAmtDecimal()));
                    } else {
                        andisc.setValue(rowIndex, "amt", discTable.getValue(i, "amt"));
                    }
                    getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, discTable, i);
                }
                // A blank row is added after the loaded ones before the grid is reloaded and
                // totals are summed.
                getTableModel("andisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                MacWebUtil.reloadEditTable("discFooter");
                calc_adisc();
                controller.notifyDecorator(ITransactionDecorator.class, (decorator, params) -> decorator.afterAssignDisc(), (Object[]) null);
            }
        }
    }

    /**
     * 把來源單據的備註載入到reman
     *
     * @param remTable
     */
    private void assign_remarks(SqlTable remTable, String remName) {
        SqlTable reman = getEntity().getData("reman");
        if (remTable != null && remTable.size() > 0) {
            int loadRemType = ConvertLib.toInteger(getVariable(getFTName() + "_loadRemType"));
            // Any positive load type orders the remarks by serialNo when that column exists. Type
            // 2 joins every row's remarks with a space; other types take only the first row.
            if (loadRemType > 0 && remTable.isFieldExist("serialNo")) {
                MacSqlTableLib.changeOrder(remTable, "serialNo");
            }
            if (loadRemType == 2) {
                MacBeanUtil.setI18nField1vsN(reman, remTable, remName, "remarks", "reman", "remarks", 1, " ", true);
            } else {
                reman.setValue(1, "remarks", remTable.getValue(1, "remarks"));
                MacBeanUtil.setI18nTextFieldValue(reman, remTable, remName, "remarks", "reman", "remarks", 1, 1);
            }
            WebUtil.update("reman_remarks");
        }
    }

    /**
     *
     * @param sourceType source module key
     * @param lookupSourceIdList source table
     */
    @Override
    public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList) {
        // Only quotation, order, ASN and QC sources carry discounts. Other source types load
        // nothing.
        if (isIn(sourceType, new String[]{"vqu", "po", "asi", "qc"})) {
            if (lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
                String idList = "";
                // Source ids are joined into a comma list with the trailing comma dropped, so ids
                // 3 and 8 become "3,8". The discount table name is the source type plus "disc",
                // for example "podisc".
                for (int i = 1; i <= lookupSourceIdList.size(); i++) {
                    idList += lookupSourceIdList.getLong(i, "id") + ",";
                }
                if (idList.length() > 0) {
                    String discName = sourceType + "disc";
                    SqlTable discTable = TradeQueryUtil.getDiscTable(discName, idList.substring(0, idList.length() - 1));
                    assign_disc(discTable);
                }
            }
        }
    }

    @Override
    public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
        if (isIn(sourceType, new String[]{"vqu", "po", "asi", "qc"})) {
            if (lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
                String idList = "";
                for (int i = 1; i <= lookupSourceIdList.size(); i++) {
                    idList += lookupSourceIdList.getLong(i, "id") + ",";
                }
                if (idList.length() > 0) {
                    // The source module names its main table and, through its "remTable"
                    // parameter, the remarks table to read from.
                    Module module = CawGlobal.getModule(sourceType);
                    String mainTableName = module.getMainTable();
                    String remName = module.getParam().get("remTable");
                    SqlTable remTable = TradeQueryUtil.getRemarks(mainTableName, remName, idList.substring(0, idList.length() - 1));
                    assign_remarks(remTable, remName);
                }
            }
        }
    }

    public void updateSummaryUI() {
        // Redraws the four header summary fields that calc_invamt and calc_adisc write.
        WebUtil.update("mainan_ttlAmt", "mainan_ttlCharge", "mainan_ttlDisc", "mainan_amt");
    }

    public void updateReDelivery(ValueChangeEvent vce, int rowIndex) {
        double oldValue = ConvertLib.toDouble(vce.getOldValue());
        double newValue = ConvertLib.toDouble(vce.getNewValue());
        // The flag is recomputed only when the quantity changes sign, that is when old times new,
        // rounded to 2 decimals, is negative. 5 to -3 gives -15 and triggers it. A change from 0
        // gives 0 and leaves the flag alone.
        if (MathLib.round(oldValue * newValue, 2) < 0) {
            boolean status = false;
            // The flag becomes true only for a line with a reDeliveryId, in an inventory module,
            // whose sourceType is in the reDelivery list, whose new qty is negative, and whose
            // entity has reDeliveryPret set. Every other sign change resets it to false.
            if (getMainFooter().getLong(rowIndex, "reDeliveryId") != 0) {
                if (ConvertLib.toBoolean(getVariable("isInventoryModule"))) {
                    String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
                    if (MacUtil.isIn(sourceType, getReDeliveryType()) && newValue < 0) { // 退貨掛賬
                        status = TradeUtil.getTradingSettingData(getBeId()).getBoolean(1, "reDeliveryPret");
                    }
                }
            }
            getMainFooter().setValue(rowIndex, "reDelivery", status);
        }
    }

    public String[] getReDeliveryType() {
        return reDeliveryType;
    }

    public void setReDeliveryType(String[] reDeliveryType) {
        this.reDeliveryType = reDeliveryType;
    }

    @Override
    public void assign_header(String sourceType, SqlTable lookupList, String lookupType) {
        super.assign_header(sourceType, lookupList, lookupType);
        long venId = getMainData().getLong(1, "venId");
        // A header with no vendor takes asnRefId from the first picked document when that column
        // exists. The vendor field is redrawn either way.
        if (venId == 0 && lookupList.isFieldExist("asnRefId")) {
            getMainData().setValue(1, "venId", lookupList.getValue(1, "asnRefId"));
        }
        WebUtil.update(getMTName() + "_venId");
    }

    @Override
    public void clearMainFooterInfo(int rowIndex) {
        super.clearMainFooterInfo(rowIndex);
        // Besides the superclass fields, the row loses its order and ASN references and the vendor
        // delivery note number.
        getMainFooter().setValue(rowIndex, "poId", 0);
        getMainFooter().setValue(rowIndex, "poLot", "");
        getMainFooter().setValue(rowIndex, "asnId", 0);
        getMainFooter().setValue(rowIndex, "asnLot", "");
        getMainFooter().setValue(rowIndex, "venDnNo", "");
    }

    @Override
    public String getAsnType() {
        // ASN documents are identified by the source type "asi" throughout.
        return "asi";
    }

    @Override
    public String getSourceAddSql(String chkTableName) {
        String addSql = "";
        // Order and ASN line tables get a no-QC condition. Any other table gets an empty string,
        // which adds nothing to the query.
        if (MacUtil.isIn(chkTableName, new String[]{ "pot" , "asit"})) {
            addSql = " and " + chkTableName + ".qcRequired = 0";
        }
        return addSql;
    }

}
