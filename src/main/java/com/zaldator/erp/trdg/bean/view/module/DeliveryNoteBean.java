/*
 * Backs a view-scoped editing screen for a document with one header row, a line table, a charge
 * and discount table, a remarks row and a lot table, reacting to lifecycle hooks, lookups,
 * validation, value changes and dialog replies. A header change that would invalidate lines first
 * stores the old value in a view variable and asks for confirmation; dialogCallback then applies
 * the change or restores the old value. Lines are filled from product lookups, source documents or
 * batch-generation input, then priced. Each path ends in calc_invamt, which rolls line amounts and
 * charge rows into the header totals.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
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
import com.zaldator.erp.core.bean.decorator.BatchGenDataDecorator;
import com.zaldator.erp.core.bean.listener.BatchGenListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacJSONUtil;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as the view-scoped managed bean trdgDeliveryNote, so one instance lives as long as
 * the view. That is why fields such as accList and the view variables can carry data from one
 * request to the next, for example from a value change to the reply of the dialog it opened. Most
 * behaviour comes from overriding hooks of MacCalcModuleBean and from the BatchGenListener
 * callbacks.
 */
@ManagedBean(name = "trdgDeliveryNote")
@ViewScoped
public class DeliveryNoteBean extends MacCalcModuleBean implements BatchGenListener {

    private static final long serialVersionUID = 1L;

    /**
     * Account ids still waiting to be placed into charge rows. The accId value change in the
     * dndisc table fills the list from MacBeanUtil.getAccountList. The tablelookup dialog reply
     * for dndisc_accDesc then passes what is left to MacBeanUtil.assignAccount, starting at the
     * row after the edited one, and replaces the list with what that call returns.
     */
    List<Long> accList = new ArrayList<>();

    /**
     * Source types whose lines may carry a reDelivery flag. footerCellEditable and
     * updateReDelivery both read it through getReDeliveryType, so replacing it with
     * setReDeliveryType changes both checks together.
     */
    String[] reDeliveryType = {"oldso", "consignCo", "aso", "qc"};

    @Override
    protected void initialized() {
        // The base initialisation runs first, then the batch-generation hooks are set up.
        // afterCreated, afterSaved and actionPerformed later forward to those hooks.
        super.initialized();
        initBatchGenListener();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);

        // For a new record, field states and lookup display are prepared before the
        // batch-generation hook runs.
        prepareData(action);
        batchGenListenerAfterCreated(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);

        // A plain read leaves the fields as the base class set them. prepareData runs again only
        // when the action carries a true status parameter; a missing parameter counts as false.
        if ((boolean)action.getDataOrDefault(ModuleAction.ActionParam.status,false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterSaved(ModuleAction action) {
        super.afterSaved(action);

        // Saving does not re-run prepareData; only the batch-generation hook follows the base save
        // handling.
        batchGenListenerAfterSaved(action);

    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);

        // A refresh rebuilds the same field states as a new record, so locks and the currency
        // symbol follow the refreshed header.
        prepareData(action);
    }

    /**
     * Shared set-up for create, flagged read and refresh. It sets the currency symbol, marks qc
     * lines to load outstanding quantity, shows the approved location, locks or unlocks header
     * fields, and publishes the ISO country list as the countryList view variable. The page script
     * runs last, after all of these steps.
     */
    private void prepareData(ModuleAction action) {
        setCurSym();

        setAsnFields();

        // A header location of 0 means none, so the approvedLoc lookup display is filled only when
        // a location is set.
        if (getMainData().getLong(1, "locId") != 0) {
            setLookupShow("approvedLoc", getDefaultLocDto());
        }

        // When chkload reports true, the flow type, customer, currency and rate fields are locked.
        // These are the header fields whose change in valueChange can clear or reprice lines. The
        // virtual department is locked only when chkload is true and the business entity also
        // takes virtual departments from source documents.
        boolean isDisable = chkload();
        WebUtil.setDisabled(isDisable, getMTName() + "_flowTypeId", getMTName() + "_cusId", getMTName() + "_curId", getMTName() + "_rate");
        WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()), getMTName() + "_virDeptId");
        // The rate is re-enabled through enableRateField only when the header is unlocked; when
        // locked it stays disabled by the call above.
        if (!isDisable) {
            enableRateField();
        }
        setVariable("countryList", MacBeanUtil.getISOCountryList());

        runJSScript();
    }

    @Override
    public SqlTable getADisc() {
        // Before an entity exists this returns null, so any caller that reads rows from the result
        // needs an entity first.
        if (getEntity() == null) {
            return null;
        }
        return getEntity().getData("dndisc");
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);

        SqlTable footer = getEntity().getData(tableName);
        if ("dndisc".equals(tableName)) {
            // New rows of the charge table default to charge. calc_adisc adds a row whose c_d is
            // charge to ttlCharge and any other value to ttlDisc, so a new row counts as a charge
            // until the user changes it.
            footer.setString(rowIndex, "c_d", "charge");
        }
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);

        // Totals are recomputed after a charge row is deleted, so ttlCharge, ttlDisc and amt stop
        // counting the deleted amount.
        if ("dndisc".equals(tableName)) {
            calc_adisc();
        }
    }

    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        // For the reDeliveryId cell of a line, the lookup type is whatever that row holds in
        // reDeliveryType. A row with reDeliveryType oldso therefore looks up through oldso, and
        // one with consignCo through consignCo.
        if ("dnt".equals(tableName) && isIn(columnName, "reDeliveryId")) {
            return getMainFooter().getValueStr(rowIndex, "reDeliveryType");
        }
        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // The non-empty guard on the footer table name keeps an unset name from matching. The
        // reDelivery cell is editable only when the row has a reDeliveryId, its sourceType is in
        // getReDeliveryType, and qty is negative. For example, sourceType oldso with reDeliveryId
        // 12 and qty -3 is editable. The same row with qty 3, or with sourceType pro, is not.
        if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName()) && isIn(columnName, "reDelivery")) {
            if (getMainFooter().getLong(rowIndex, "reDeliveryId") == 0) {
                return false;
            }
            if (MacUtil.isIn(getMainFooter().getValueStr(rowIndex, "sourceType"), getReDeliveryType())) {
                return getMainFooter().getDouble(rowIndex, "qty") < 0;
            }
            return false;
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        // All three scrap quantity columns are hidden on the line table, whatever the base class
        // would decide.
        if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName()) && MacUtil.isIn(columnName, "scrapQty", "scrapQty1", "scrapQty2")) {
            return false;
        }
        return super.footerCellVisible(tableName, columnName);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        // Each branch adds conditions to the parameter's own appendConds list, which is changed in
        // place. Which branch runs depends on the component id and, within it, on the lookup type.
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        if ("dcur".equals(event.getLookupAction().getLookupType())) {
            // Currency lookups take their extra parameters from setlookupParameter under the dcur
            // key.
            setlookupParameter(param, "dcur");
        } else if ((getMTName() + "_manId").equals(compId) && "salesMan".equals(event.getLookupAction().getLookupType())) {
            // Salesmen are limited to rows whose hId is the header customer. With no customer set,
            // the condition becomes hId = 0.
            appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
        } else if ("remdn_shipCodeId".equals(compId) && "salesShipCode".equals(event.getLookupAction().getLookupType())) {
            // Ship codes offered in the remarks panel are limited the same way, to those whose hId
            // is the header customer.
            appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
        } else if ("mainFooter_proId_lookupType".equals(compId)) {
            // When the product cell searches through sofooter or asofooter lines, lines with
            // qcRequired set are excluded.
            if (MacUtil.isIn(param.getStSearch(), "sofooter", "asofooter")) {
                appendConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "0"));
            }
        } else if ("mainFooter".equals(compId)) {
            // Row index, source column and lookup type come from the lookup action, so conditions
            // can read the clicked line of the line table.
            int index = event.getLookupAction().getRowIndex();
            String columnName = event.getLookupAction().getFrom();
            String lookupType = event.getLookupAction().getLookupType();

            if (MacUtil.isIn(columnName, "soId", "asnId")) {

                // soId looks up with source type oldso and filters the customer on cusId; asnId
                // uses source type aso and filters on asnRefId. Both also take only documents
                // dated on or before the header date.
                String cusField = columnName.equals("soId") ? "cusId" : "asnRefId";
                String chkSourceType = columnName.equals("soId") ? "oldso" : "aso";
                appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                long cusId = getMainData().getLong(1, "cusId");
                if (cusId != 0) {
                    // The customer condition uses the in operator with the list getGpCoData builds
                    // for the header customer, so documents of every customer in that list are
                    // offered.
                    appendConds.add(ErpQueryUtil.simpleCond(cusField, "in", getGpCoData(cusId)));
                }
                long curId = getMainData().getLong(1, "curId");
                if (curId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                }
                long virDeptId = getMainData().getLong(1, "virDeptId");
                // The virtual department filter applies only when the business entity takes
                // virtual departments from sources and the header has one set.
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
                }
                String sourceType = getMainFooter().getValueStr(index, "sourceType");
                // The business flow item for the row's sourceType drives the outstanding check.
                // When no item exists, no further condition is added.
                BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
                if (item != null) {
                    String sourceModule = item.getModule();
                    if (item.isCheckFlowType()) {
                        // Flow items that check flow type also add the closed-document parameter
                        // through TradeBeanUtil.addClosedParameter.
                        TradeBeanUtil.addClosedParameter(event.getStSearch(), param);
                    }
                    String chkTableName = item.getOutstrandingTable();
                    if (!StringLib.isEmpty(chkTableName)) {
                        DdTable ddTable = CawGlobal.getDDTable(chkTableName);
                        if (ddTable != null) {
                            // If the outstanding table defines a completed column, completed = 0
                            // is added so that finished source lines drop out. Without that column
                            // only a space is appended.
                            boolean chkStatus = ddTable.getColumn().containsKey("completed");
                            String outstrandingSQL = "";

                            // The pieces build one EXISTS condition. For an outstanding table t
                            // with a completed column, lookup type L, source type aso and a row
                            // sourceId of 5, it reads: exists (select straight_join 1 from t where
                            // #L#.id = t.sourceId and t.sourceType = 'aso' and t.completed = 0 and
                            // t.hId = 5). A source document is then offered only while t still
                            // holds an open line pointing at it.
                            outstrandingSQL += " exists (select straight_join 1 from " + chkTableName;
                            outstrandingSQL += " where #" + lookupType + "#.id = " + chkTableName + ".sourceId";
                            outstrandingSQL += " and " + chkTableName + ".sourceType = '" + chkSourceType + "' ";
                            outstrandingSQL += chkStatus ? " and " + chkTableName + ".completed = 0" : " ";
                            long sourceId = getMainFooter().getLong(index, "sourceId");
                            // A row sourceId of 0 adds no hId filter, so outstanding lines of any
                            // header count.
                            if (sourceId != 0) {
                                outstrandingSQL += " and " + chkTableName + ".hId = " + sourceId;
                            }
                            boolean loadOutQty = ConvertLib.toBoolean(getMainFooter().getValue(index, "loadOutQty"));
                            // The helper's extra SQL is joined with and, only when the row's
                            // loadOutQty flag is on and the flow item allows outstanding loading.
                            // The helper also receives this document's header id.
                            if (loadOutQty && item.isLoadOutstanding()) {
                                LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
                                if (outHelper != null) {
                                    outstrandingSQL += " and " + outHelper.getOutStandingSql(getModule(), sourceModule, chkTableName, getBeId(), getMainData().getLong(1, "id"));
                                }
                            }
                            outstrandingSQL += ")";
                            appendConds.add(ErpQueryUtil.simpleCond(outstrandingSQL));
                        }
                    }
                }

            } else if (!"approvedSalesPro".equals(event.getLookupAction().getLookupType())) {

                if (!"multiqu".equals(lookupType) && !"multiso".equals(lookupType) && !"multiaso".equals(lookupType) && !"multiqc".equals(lookupType)) {
                    if ("qufooter".equals(lookupType) || "sofooter".equals(lookupType) || "asofooter".equals(lookupType) || "qcfooter".equals(lookupType)) {

                        // The prefix is the path from a line lookup to its header. For sofooter
                        // the date condition becomes sofooter.hId.multiso.tDate <= the header
                        // date. qufooter keeps the default prefix.
                        String prefix = "qufooter.hId.multiqu.";
                        if ("sofooter".equals(lookupType)) {
                            prefix = "sofooter.hId.multiso.";
                        } else if ("asofooter".equals(lookupType)) {
                            prefix = "asofooter.hId.multiaso.";
                        } else if ("qcfooter".equals(lookupType)) {
                            prefix = "qcfooter.hId.multiqc.";
                        }

                        // Once the row already has a sourceId, lines are limited to that one
                        // source header, and the date, customer and currency filters are skipped.
                        if (getMainFooter().getLong(index, "sourceId") != 0) {

                            appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId") + ""));
                        } else {
                            appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                            // Quotation lines also need the quotation still valid on the header
                            // date (expDate on or after it). The quoted customer must have status
                            // Y and not be expired, both read through the path.
                            if ("qufooter".equals(lookupType)) {
                                appendConds.add(ErpQueryUtil.simpleCond(prefix + "expDate", ">=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                                appendConds.add(ErpQueryUtil.simpleCond("#qufooter.hId.multiqu.cusId.cus#.status = 'Y' and #qufooter.hId.multiqu.cusId.cus#.expired = 0"));
                            }
                            if (!"qufooter".equals(lookupType) && !"sofooter".equals(lookupType)) {
                                // Advance order lines need asnRefType cus and no QC requirement.
                                // They are filtered on asnRefId and curId through the header
                                // prefix whenever the header customer or currency is set.
                                if ("asofooter".equals(lookupType)) {
                                    appendConds.add(ErpQueryUtil.simpleCond(prefix + "asnRefType", "=", "cus"));
                                    appendConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "0"));
                                    long cusId = getMainData().getLong(1, "cusId");
                                    if (cusId != 0) {
                                        appendConds.add(ErpQueryUtil.simpleCond(prefix + "asnRefId", "=", cusId + ""));
                                    }
                                    long curId = getMainData().getLong(1, "curId");
                                    if (curId != 0) {
                                        appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
                                    }
                                } else if ("qcfooter".equals(lookupType)) {
                                    // QC lines use the same customer and currency rules as advance
                                    // order lines, but on unprefixed field names and without the
                                    // qcRequired filter.
                                    appendConds.add(ErpQueryUtil.simpleCond("asnRefType", "=", "cus"));
                                    long cusId = getMainData().getLong(1, "cusId");
                                    if (cusId != 0) {
                                        appendConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", cusId + ""));
                                    }
                                    long curId = getMainData().getLong(1, "curId");
                                    if (curId != 0) {
                                        appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                                    }
                                }
                            } else {
                                // Quotation and order lines share the customer-list and currency
                                // filters. Only order lines also exclude lines with qcRequired
                                // set.
                                long cusId = getMainData().getLong(1, "cusId");
                                if (cusId != 0) {
                                    appendConds.add(ErpQueryUtil.simpleCond(prefix + "cusId", "in", getGpCoData(cusId)));
                                }
                                long curId = getMainData().getLong(1, "curId");
                                if (curId != 0) {
                                    appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
                                }
                                if (lookupType.equals("sofooter")) {
                                    appendConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "0"));
                                }
                            }
                            // For every line lookup without a fixed source header, the virtual
                            // department filter is added on the header path when it applies.
                            long virDeptId = getMainData().getLong(1, "virDeptId");
                            if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                                appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
                            }
                        }
                    }
                } else {
                    // Whole-document searches always need a document date on or before the header
                    // date.
                    appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                    if ("multiqu".equals(lookupType)) {
                        // Quotations must also still be valid on the header date, and their
                        // customer must be active and not expired.
                        appendConds.add(ErpQueryUtil.simpleCond("expDate", ">=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                        appendConds.add(ErpQueryUtil.simpleCond("#multiqu.cusId.cus#.status = 'Y' and #multiqu.cusId.cus#.expired = 0"));
                    }
                    if (!"multiqu".equals(lookupType) && !"multiso".equals(lookupType)) {
                        if ("multiaso".equals(lookupType)) {
                            // Advance order documents are limited to customer references, to the
                            // header customer, and to the header currency whenever these are set.
                            appendConds.add(ErpQueryUtil.simpleCond("asnRefType", "=", "cus"));
                            long cusId = getMainData().getLong(1, "cusId");
                            if (cusId != 0) {
                                appendConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", cusId + ""));
                            }
                            long curId = getMainData().getLong(1, "curId");
                            if (curId != 0) {
                                appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                            }
                        } else if ("multiqc".equals(lookupType)) {
                            // QC documents are matched through a subquery on qct lines. With
                            // customer 7 and no currency the text is: #multiqc#.id in (select
                            // x.hId from qct x where x.asnRefType = 'cus' and x.asnRefId = 7 ). A
                            // QC document is offered when any of its lines refers to that
                            // customer.
                            StringBuffer cond = new StringBuffer(" #multiqc#.id in (select x.hId from qct x where x.asnRefType = 'cus' ");
                            long cusId = getMainData().getLong(1, "cusId");
                            if (cusId != 0) {
                                cond.append(" and x.asnRefId = " + cusId + " ");
                            }
                            long curId = getMainData().getLong(1, "curId");
                            if (curId != 0) {
                                cond.append(" and x.curId = " + curId + " ");
                            }
                            cond.append(")");
                            appendConds.add(ErpQueryUtil.simpleCond(cond.toString()));
                        }
                    } else {
                        // Quotation and order documents use the customer list from getGpCoData and
                        // the header currency, each only when set.
                        long cusId = getMainData().getLong(1, "cusId");
                        if (cusId != 0) {
                            appendConds.add(ErpQueryUtil.simpleCond("cusId", "in", getGpCoData(cusId)));
                        }
                        long curId = getMainData().getLong(1, "curId");
                        if (curId != 0) {
                            appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                        }
                    }
                    long virDeptId = getMainData().getLong(1, "virDeptId");
                    // As with the line lookups, the virtual department filter applies only when
                    // the business entity uses it and the header has one.
                    if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
                    }
                }
            }
        } else if ("discFooter".equals(compId)) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            if ("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
                // Accounts offered in the charge table must be flagged isCorrAccAR and belong to
                // the current chart-of-accounts set.
                appendConds.add(ErpQueryUtil.simpleCond("isCorrAccAR", "=", "1"));
                param.getAppendConds().add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));

                setlookupParameter(param, "nGroupAcc");

                // Only the accId cell also narrows the accounts by the description the row already
                // holds, through loadAcctCondFromBjm.
                if (columnName.equals("dndisc_accId")) {
                    loadAcctCondFromBjm(param, getADisc().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
                }
            } else if ("bjm".equals(event.getLookupAction().getLookupType())) {
                setlookupParameter(param, "bjm");

                // The description lookup is narrowed by the account id the row already holds, the
                // reverse of the accId case.
                loadBjmCondFromAcct(param, getADisc().getLong(index, "accId"));
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);

        // The base handling and the batch-generation handling run for every command, before the
        // commands checked below.
        batchGenListenerActionPerformed(vae);

        String command = vae.getActionCommand();
        if ("btn_genInv".equals(command)) {
            long id = getMainData().getLong(1, "id");
            // An unsaved document has id 0 and cannot generate an invoice, so the button does
            // nothing then.
            if (id == 0) {
                return;
            }
            // Invoice headers in maintar that already point at this document through dnId block a
            // second generation. With none, the document-type dialog opens, and its reply is
            // handled under genDocType in dialogCallback. With one or more, the message names the
            // code of the first one found.
            SqlTable si = ErpQueryUtil.searchDataByCond("maintar", " dnId = " + id);
            if (si == null || si.size() == 0) {
                MacWebUtil.showGenDocTypeDialog(null);
            } else {
                WebUtil.showMessage(       //不能重复操作
                        CawGlobal.getMess("ce01_trdg.invoiceGenerated") + "<br/>"
                                + CawGlobal.getMess("ce01_trdg.invoiceNo") + ":" + si.getString(1, "code") + "<br/>"
                                + CawGlobal.getMess("ce01_core.cannotContinue"));
            }
        } else if (command.startsWith("add_")) {    //户名等点加号
            // Commands have the form add_a_b, and splits[1] and splits[2] are passed on, so
            // add_x_y passes x and y. A command needs at least two underscores, or splits[2] does
            // not exist.
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remdn"), "remdn",
                    splits[2], getBeId());
        } else if (command.equals("getGPS")) {
            CawDialog dialog = new CawDialog("/view/erp/core/dialog/gpsSearch", "gpsSearch");
            SqlTable remdn = getEntity().getData("remdn");
            // The search text joins province, city and the four ship address lines from remdn row
            // 1 with single spaces. The address lines are read through MacUtil.getI18nValueStr.
            String location = remdn.getString(1, "province") + " " + remdn.getString(1, "city") + " "
                    + MacUtil.getI18nValueStr(remdn, "remdn", 1, "shipAd1") + " " + MacUtil.getI18nValueStr(remdn, "remdn", 1, "shipAd2") + " " + MacUtil.getI18nValueStr(remdn, "remdn", 1, "shipAd3") + " "
                    + MacUtil.getI18nValueStr(remdn, "remdn", 1, "shipAd4");
            // With every part empty, the joined text is five spaces. Stripping the spaces leaves
            // nothing, so an empty location is sent instead.
            if (location.replace(" ", "").equals("")) {
                location = "";
            }
            dialog.addParam("location", location);
            // The dialog always works on remarks row 1, and its reply is handled under gpsSearch
            // in dialogCallback.
            dialog.addParam("rowIndex", 1);
            WebUtil.showDialog(dialog);
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // Returning false rejects the new value. Any case that does not decide falls through to
        // the base validation at the end.
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();

        if ((getMTName() + "_rate").equals(component.getId())) {
            // The rate must be strictly positive, so 0 and negative rates are rejected.
            return ConvertLib.toDouble(value) > 0;
        } else if ("remdn_country".equals(component.getId())) {
            // An empty country passes on to the base validation; a non-empty one must pass
            // MacUtil.isCountryCode.
            if (!ve.getNewValue().toString().isEmpty()) {
                return MacUtil.isCountryCode(ve.getNewValue().toString());
            }
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) ve.getComponent();
            String columnName = eTable.getCellColumnName();

            if ("dnt".equals(eTable.getTableName())) {
                if ("disc".equals(columnName)) {
                    // A line discount must lie in 0 to 100 inclusive: 100 passes, 100.5 and -1
                    // fail.
                    return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
                } else if ("refCode".equals(columnName)) {
                    // A typed reference code that the lookup could not match is rejected only when
                    // customer reference control is on; otherwise the base validation decides.
                    if (StringLib.isNotEmpty(ve.getNewValue().toString()) && MacSqlTableLib.isEmptyTable(eTable.getLookupResult())) {
                        return !isCusRefCtrl();
                    }
                } else if (columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), "multiqu", "multiso", "multiaso", "multiqc")
                        || columnName.equals("proId") && isIn(getVarProIdLookupType(), "qufooter", "sofooter", "asofooter", "qcfooter")) {
                    SqlTable porList = eTable.getLookupResult();
                    if (porList != null && porList.size() > 0) {
                        // The first check rejects a selection whose rows span more than one flow
                        // type for the row's sourceType.
                        if (BsFlowUtil.checkDuplicateFlowType(getModule(),
                                getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"),
                                porList, "flowTypeId")) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    "ce01_core.multipleDoctypeWarning");
                            return false;
                        } else if (columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), "multiqu", "multiso")
                                || columnName.equals("proId") && isIn(getVarProIdLookupType(), "qufooter", "sofooter")) {
                            // For quotations and orders, the rows must not span customers from
                            // more than one of the groups loadGpCoData returns.
                            if (TradeWebUtil.multiGpCoData(porList, "cusId", loadGpCoData())) {
                                MacWebUtil.addValidateMessage(ve.getComponent(),
                                        "ce01_trdg.multipleCusWarning");
                                return false;
                            }

                            // Currencies must agree. Rows with curId 1, 1 and 2 give two distinct
                            // values and are rejected, and a null distinct table is rejected as
                            // well.
                            SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
                            if (curList == null || curList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(),
                                        "ce01_trdg.differentCurSO");
                                return false;
                            }
                        } else if (columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), "multiaso")
                                || columnName.equals("proId") && isIn(getVarProIdLookupType(), "asofooter", "qcfooter")) {

                            // For advance orders and QC, the customer is the pair asnRefType and
                            // asnRefId, and more than one distinct pair is rejected.
                            SqlTable cusList = MacSqlTableLib.selectDistinctTable(porList, "asnRefType", "asnRefId");
                            if (cusList == null || cusList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(),
                                        "ce01_trdg.multipleCusWarning");
                                return false;
                            }

                            SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
                            if (curList == null || curList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(),
                                        "ce01_trdg.differentCurSO");
                                return false;
                            }
                        }

                        // The distinct virtual departments are always computed, but more than one
                        // rejects the selection only when the business entity takes virtual
                        // departments from sources.
                        SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
                        if (TradeUtil.useVirDeptSourceId(getBeId()) && (virDeptList == null || virDeptList.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    "ce01_core.differentVirDept");
                            return false;
                        }
                    }
                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(final ValueChangeEvent vce) {
        // The base change handling runs first; each branch below reacts to one header field or one
        // table cell.
        super.valueChange(vce);

        UIComponent component = vce.getComponent();
        if ((getMTName() + "_manId").equals(component.getId())) {
            // A salesman change fills the header contact from that salesman.
            MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", (Long) vce.getNewValue(), true);
        } else if ("remdn_shipCodeId".equals(component.getId())) {
            // A ship code change fills the remarks row's shipping fields from the chosen code.
            MacBeanUtil.assignShipCode(getEntity().getData("remdn"), "remdn", "cusship", (Long) vce.getNewValue(), true);
        } else if ((getMTName() + "_cusId").equals(component.getId())) {
            // The old customer is saved for dialogCallback to restore after a No answer. It is
            // unboxed, so the field must already hold a Long.
            setVariable("oldCusId", ((Long) vce.getOldValue()).longValue());
            // A customer flagged by efe_check_cli_status first asks the blackStatus question. The
            // message names the customer code, and the reply continues in dialogCallback.
            if (ErpQueryUtil.efe_check_cli_status(((LookupField) component).getLookupType(), (Long) vce.getNewValue())) {
                StLookupDto dto = getLookupDto(((LookupField) component).getLookupType(), ConvertLib.toLong(vce.getNewValue()));
                WebUtil.askif("blackStatus", null,
                        CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess("ce01_core.cus")).replace("%2", dto.getCode()),
                        "");
            } else {
                // With lines present, the changeCus question decides whether lines that do not
                // match the new customer are cleared. Without lines, the customer is applied at
                // once.
                if (hasTableData()) {
                    askClearUnmatchCusData("changeCus");
                } else {
                    assign_cus();
                }
            }
        } else if ((getMTName() + "_curId").equals(component.getId())) {
            // A currency change with lines asks changeCur, because clearing keeps only products
            // and removes prices set in the old currency.
            setVariable("oldCurId", ((Long) vce.getOldValue()).longValue());
            if (hasTableData()) {
                askClearTableExceptPro("changeCur");
            } else {
                assign_cur();
            }
        } else if ((getMTName() + "_virDeptId").equals(component.getId())) {
            // Changing the virtual department asks first only when it matters for sources and
            // lines exist. Otherwise the flow is checked and prices are reloaded straight away.
            setVariable("oldVirDeptId", ((Long) vce.getOldValue()).longValue());
            if (TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()) {
                askClearTableExceptPro("changeVirDept");
            } else {
                checkBsFlow("virDeptId");
                reload_price_pro();
            }
        } else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
            // A flow type change with lines asks changeFlowType. Without lines, only the line
            // table is reloaded.
            setVariable("oldFlowTypeId", ((Long) vce.getOldValue()).longValue());
            if (hasTableData()) {
                askClearTableExceptPro("changeFlowType");
            } else {
                MacWebUtil.reloadEditTable("mainFooter");
            }
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();

            EditTableModel tableModel = getTableModel(tableName);
            // Edit tables report a row id; the table model turns it into the 1-based row index
            // used by every call below.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

            if ("mainFooter".equals(component.getId())) {
                SqlTable dnt = getEntity().getData(tableName);
                if ("proId".equals(eTable.getCellColumnName())) {
                    // Picking a product first clears the row's source fields, so nothing from a
                    // previous source stays on the row.
                    clearMainFooterInfo(rowIndex);

                    SqlTable proList = eTable.getLookupResult();
                    if (proList != null && proList.size() > 0) {
                        // The product lookup type decides the loader. approvedSalesPro fills rows
                        // directly. qufooter stashes the row and result in view variables and asks
                        // how to price, continuing at askQuPriceOrigin. The order, advance order
                        // and QC line types go to assign_footer.
                        if (getVarProIdLookupType().equals("approvedSalesPro")) {
                            load_pro_code(rowIndex, proList, eTable, true);
                        } else if (getVarProIdLookupType().equals("qufooter")) {
                            setVariable(getFTName() + "_rowIndex", rowIndex);
                            setVariable(getFTName() + "_qufooter", proList);
                            TradeWebUtil.showAskQuPriceDialog();
                        } else if (isIn(getVarProIdLookupType(), "sofooter", "asofooter", "qcfooter")) {
                            assign_footer(rowIndex, eTable, proList);
                        }
                    } else {
                        // An emptied product still recomputes the header totals.
                        calc_invamt();
                    }

                } else if ("sourceId".equals(columnName)) {
                    SqlTable lookupList = eTable.getLookupResult();
                    // A document lookup on sourceId loads header data and asks which parts of the
                    // source to bring in, through assign_header with the row index.
                    if (lookupList != null && lookupList.size() > 0) {
                        String lookupType = getVarSourceIdLookupType();
                        if (isIn(lookupType, "multiqu", "multiso", "multiaso", "multiqc")) {
                            assign_header(rowIndex, lookupList, lookupType);
                        }
                    } else {
                        // Clearing the source document also blanks the source lot and source
                        // customer before totals are recomputed.
                        clearMainFooterInfo(rowIndex);
                        getMainFooter().setValue(rowIndex, "sourceLot", "");
                        getMainFooter().setValue(rowIndex, "sourceCliId", 0);
                        calc_invamt();
                    }
                } else if (MacUtil.isIn(columnName, "soId", "asnId")) {
                    SqlTable lookupList = eTable.getLookupResult();
                    if (lookupList != null && lookupList.size() > 0) {
                        // The customer and flow type are captured before assign_header can change
                        // them. The empty-customer case loads ship codes, and the flow type
                        // comparison tells handleLoadingProOption whether it stayed the same.
                        boolean cusEmpty = getMainData().getLong(1, "cusId") == 0;
                        long bsFlowType = getMainData().getLong(1, "flowTypeId");

                        assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"),
                                lookupList, MacWebUtil.getLookupType(eTable, columnName));

                        if (cusEmpty) {
                            load_shipCode();
                        }

                        clearMainFooterInfo(rowIndex);
                        // Lookup list and row are stashed under names built from the footer table
                        // name and column, for the loading option to pick up later.
                        setVariable(getFTName() + "_" + columnName + "_lookupList", lookupList);
                        setVariable(getFTName() + "_rowIndex", rowIndex);
                        TradeWebUtil.handleLoadingProOption(getModule(), getFTName(), getMainFooter().getValueStr(rowIndex, "sourceType"),
                                bsFlowType == getMainData().getLong(1, "flowTypeId"));
                    } else {
                        clearMainFooterInfo(rowIndex);
                        getMainFooter().setValue(rowIndex, "sourceLot", "");
                        getMainFooter().setValue(rowIndex, "sourceCliId", 0);
                        calc_invamt();
                    }
                } else if ("refCode".equals(columnName)) {
                    SqlTable result = eTable.getLookupResult();
                    // A reference code fills a product only when the lookup matched, the row has
                    // no product yet, the header has a customer, and the match names a product;
                    // each guard returns early otherwise.
                    if (result == null || result.size() == 0) {
                        return;
                    }
                    if (dnt.getLong(rowIndex, "proId") != 0 || getMainData().getLong(1, "cusId") == 0) {
                        return;
                    }
                    if (result.getLong(1, "proId") == 0) {
                        return;
                    }

                    // The row's sourceType decides where the product comes from. The product
                    // master is searched by the matched id and header date, or the source lines
                    // come through load_footer; any other type does nothing here.
                    String lookupType = getSourceKeyLookupType(dnt.getString(rowIndex, "sourceType"));
                    if (lookupType.equals("approvedSalesPro")) {
                        SqlTable proList = ErpQueryUtil.searchWsData(getBeId(), lookupType,
                                null, TradeUtil.getProductSearchCond(result.getLong(1, "proId"), lookupType,
                                        getMainData().getValueStr(1, "tDate")), null, null, true, false);
                        if (!MacSqlTableLib.isEmptyTable(proList)) {
                            // clearref false keeps the reference code the user just typed, instead
                            // of letting handleSalesRefcode overwrite it.
                            load_pro_code(rowIndex, proList, eTable, false);
                        }
                    } else if (lookupType.equals("qufooter") || lookupType.equals("sofooter") || lookupType.equals("asofooter")) {
                        SqlTable proList = load_footer(rowIndex, lookupType, result);
                        if (!MacSqlTableLib.isEmptyTable(proList)) {

                            // Quotation lines go through the pricing question as in the product
                            // branch. Order and advance order lines load directly; QC lines are
                            // not handled on this path.
                            if (lookupType.equals("qufooter")) {
                                setVariable(getFTName() + "_rowIndex", rowIndex);
                                setVariable(getFTName() + "_qufooter", proList);
                                TradeWebUtil.showAskQuPriceDialog();
                            }
                            if (lookupType.equals("sofooter") || lookupType.equals("asofooter")) {
                                assign_footer(rowIndex, eTable, proList);
                            }
                        }
                    }
                } else if ("unitId".equals(eTable.getCellColumnName())) {
                    if (dnt.getLong(rowIndex, "proId") != 0 && dnt.getLong(rowIndex, "unitId") != 0) {
                        // A unit change reloads prices with reload true when product and unit are
                        // both set. The unit price is then converted from the old unit to the new
                        // one before the amount and totals are recomputed.
                        reload_price_one_pro(true, dnt, rowIndex);
                    }
                    getCalcDelegate().calc_up_byUnit(rowIndex, (Long) vce.getNewValue(), (Long) vce.getOldValue());
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                } else if ("up".equals(eTable.getCellColumnName())) {
                    // A unit price change recomputes only this row's amount, then the header
                    // totals.
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                } else if ("disc".equals(eTable.getCellColumnName())) {
                    // The old discount is passed along so the row can be recomputed from the
                    // previous value.
                    getCalcDelegate().calc_a_mainfooter_disc(rowIndex, (Double) vce.getOldValue());
                    calc_invamt();
                } else if ("amt".equals(eTable.getCellColumnName())) {
                    // Editing the amount directly lets the delegate work the row's other values
                    // back from it before totals.
                    getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
                    calc_invamt();
                } else if ("qty1".equals(columnName)) {
                    // The qty1 column only re-evaluates the reDelivery flag.
                    updateReDelivery(vce, rowIndex);
                } else if ("qty".equals(eTable.getCellColumnName())) {
                    // A quantity change reloads prices only for rows with sourceType pro. With
                    // reload false, only origins other than PRO are fetched (see
                    // reload_price_one_pro). The carton count and reDelivery flag follow the
                    // recomputed amounts.
                    if (dnt.getLong(rowIndex, "proId") != 0 && dnt.getValueStr(rowIndex, "sourceType").equals("pro")) {
                        reload_price_one_pro(false, dnt, rowIndex);
                    }
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();

                    ProPackUtil.calc_ctn(rowIndex, dnt);
                    updateReDelivery(vce, rowIndex);
                } else if ("length".equals(eTable.getCellColumnName())
                        || "width".equals(eTable.getCellColumnName())
                        || "height".equals(eTable.getCellColumnName())) {
                    // Any of the three dimensions recomputes the row volume in the header's
                    // measurement unit.
                    ProPackUtil.calc_vol(getMainData().getString(1, "measUnit"), rowIndex, dnt);
                } else if ("perCtn".equals(eTable.getCellColumnName())) {
                    // Changing the count per carton recomputes the carton count.
                    ProPackUtil.calc_ctn(rowIndex, dnt);
                } else if ("packingUnitId".equals(columnName)) {
                    // Packing unit changes are handed to ProPackUtil with this bean as context.
                    ProPackUtil.changePackingUnit(dnt, rowIndex, this);
                }
            } else if ("dndisc".equals(tableName)) {
                SqlTable dndisc = getEntity().getData(tableName);

                if ("accId".equals(columnName)) {
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {
                        // Without the accounting app, one account is assigned to the row. With it,
                        // getAccountList can spread several accounts over rows and keeps the rest
                        // in accList for the tablelookup reply.
                        if (AppManager.getApp("ce01_ac") == null) {
                            assignAccount(accInfo, eTable, rowIndex, "dndisc");
                        } else {
                            accList = MacBeanUtil.getAccountList(getTableModel("dndisc"), dndisc, "discFooter", accInfo, eTable,
                                    rowIndex, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
                        }
                    } else {
                        // An emptied account also blanks the row description.
                        dndisc.setValue(rowIndex, "aDesc", "");
                    }
                } else if ("discRate".equals(columnName)) {
                    // A rate change recomputes the row amount from the rate, and the row is
                    // redrawn to show it.
                    getCalcDelegate().calc_a_adisc_discrate(rowIndex);
                    eTable.fireTableRowUpdate(eTable.getCellRowid());
                } else if ("amt".equals(columnName)) {
                    // An amount change recomputes the row from the amount, and the row is redrawn.
                    getCalcDelegate().calc_a_adisc_amt(rowIndex);
                    eTable.fireTableRowUpdate(eTable.getCellRowid());
                } else if ("accDesc".equals(eTable.getCellColumnName())) {
                    // Two shortcuts: .. copies the previous row's description, and does nothing on
                    // row 1; // copies row 1's description. Any other text is kept as typed.
                    if (vce.getNewValue().equals("..")) {
                        if (rowIndex > 1) {
                            dndisc.setValue(rowIndex, "accDesc", dndisc.getValue(rowIndex - 1, "accDesc"));
                        }
                    } else if (vce.getNewValue().equals("//")) {
                        dndisc.setValue(rowIndex, "accDesc", dndisc.getValue(1, "accDesc"));
                    }

                    // The account is then looked up from the description, restricted to accounts
                    // flagged isCorrAccAR through the bjmt path.
                    List<FormatCond> bjmtConds = ListLib.newList();
                    bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAR", "=", "1"));
                    loadAccIdFromBjm(dndisc, "discFooter", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
                }
                // Every change in the charge table ends with the charge and discount totals
                // recomputed.
                calc_adisc();
            }
        }
    }


    /**
     * need override for call back when clicked on dialog
     *
     * @param vae
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        // Dispatches by dialog name. Many replies either apply a change saved in valueChange or
        // actionPerformed, or put back the old value from the matching view variable and redraw
        // that field.
        super.dialogCallback(vae);

        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("blackStatus".equals(dialogName)) {
            // Yes to the blackStatus question continues exactly as a non-flagged customer would in
            // valueChange. Any other reply restores oldCusId.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if (hasTableData()) {
                    askClearUnmatchCusData("changeCus");
                } else {
                    assign_cus();
                }
            } else {
                getMainData().setLong(1, "cusId", (Long) getVariable("oldCusId"));
                WebUtil.update(getMTName() + "_cusId");
            }
        } else if ("changeCus".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Yes removes lines that do not match the new customer before the customer data is
                // applied.
                clearUnmatchCliFooter();
                assign_cus();
            } else {
                getMainData().setLong(1, "cusId", (Long) getVariable("oldCusId"));
                WebUtil.update(getMTName() + "_cusId");
            }
        } else if ("changeCur".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Yes clears lines with clearFooter(false) and then applies the new currency.
                clearFooter(false);
                assign_cur();
            } else {
                getMainData().setLong(1, "curId", (Long) getVariable("oldCurId"));
                WebUtil.update(getMTName() + "_curId");
            }
        } else if ("changeVirDept".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Yes clears lines the same way and re-checks the business flow for the virtual
                // department; prices are not reloaded here.
                clearFooter(false);
                checkBsFlow("virDeptId");
            } else {
                getMainData().setLong(1, "virDeptId", (Long) getVariable("oldVirDeptId"));
                WebUtil.update(getMTName() + "_virDeptId");
            }
        } else if ("changeFlowType".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                long flowTypeId = getMainData().getLong(1, "flowTypeId");
                // A flow type of 0 clears with clearFooter(false). Otherwise the flow's source
                // modules decide: a non-empty list without pro^v^ clears through the no-argument
                // clearFooter, which also empties the whole lot table.
                if (flowTypeId == 0) {
                    clearFooter(false);
                } else {
                    String srcModules = MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule());
                    if (!StringLib.isEmpty(srcModules) && !srcModules.contains("pro^v^")) {
                        clearFooter();
                    } else {
                        clearFooter(false);
                    }
                }
            } else {
                getMainData().setLong(1, "flowTypeId", (Long) getVariable("oldFlowTypeId"));
                WebUtil.update(getMTName() + "_flowTypeId");
            }
        } else if (dialogName.startsWith("remdn_")) {
            // Remark dialogs opened by the add_ commands fill remdn only when closed with OK.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remdn"), dialog.getDialogName(),
                        dialog.getReturn().getResult());
            }
        } else if ("tablelookup".equals(dialogName)) {
            // Browse parameters come from the controller's browseDataParam variable; the row
            // defaults to 1 when the parameter is absent.
            Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
            int rowIndex = 1;
            if (params != null && params.containsKey("rowIndex")) {
                rowIndex = ConvertLib.toInteger(params.get("rowIndex"));
            }
            if (params != null && params.containsKey("from")) {
                if (params.get("from").equals("dndisc_accDesc")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        // On OK, the description picked in the dialog is written to the row.
                        loadBjmFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accDesc");
                    }
                    // Accounts left in accList are then placed from the next row on, whatever the
                    // dialog's close status. The list returned replaces the field.
                    if (accList != null && !accList.isEmpty()) {
                        SqlTable dndisc = getEntity().getData("dndisc");
                        accList = MacBeanUtil.assignAccount(dndisc, "discFooter", rowIndex + 1, accList,
                                "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));

                    }
                    MacWebUtil.reloadEditTable("discFooter");
                } else if (params.get("from").equals("dndisc_accId")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        // On OK, each row the dialog filled is redrawn by its row id, then the
                        // table gets a partial update.
                        List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accId", "aDesc");

                        EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");

                        for (int i : updatedRowIndexes) {
                            eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                        }
                        MacWebUtil.partialUpdateEditTable(eTable);
                    }
                }
            }
        } else if (dialogName.equals(getFTName() + "_proId_sofooter")
                || dialogName.equals(getFTName() + "_proId_asofooter")
                || dialogName.equals(getFTName() + "_proId_qcfooter")) {

            // Line pickers for order, advance order and QC lines share assign_dialog.
            assign_dialog(dialog);

        } else if (dialogName.equals("askQuPriceOrigin")) {
            // OK on the pricing question means using the quotation's cifUp; any other close uses
            // its up. Row and lookup result come from the variables valueChange stashed.
            boolean isCifUp = (dialog.getCloseStatus() == DialogObject.DialogStatus.OK);

            SqlTable lookupResult = (SqlTable) getVariable(getFTName() + "_qufooter");
            if (lookupResult != null && lookupResult.size() > 0) {
                EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                assign_qu_footer(ConvertLib.toInteger(
                        getVariable(getFTName() + "_rowIndex")),
                        eTable, lookupResult, isCifUp);
                MacWebUtil.partialUpdateEditTable(eTable);
            }

        } else if (dialogName.equals(getFTName() + "_proId_qufooter")) {
            // Quotation lines picked in the dialog use the cifupOption variable for the price
            // choice.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                if (lookupResult != null && lookupResult.size() > 0) {
                    EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                    assign_qu_footer(ConvertLib.toInteger(
                            getVariable(getFTName() + "_rowIndex")),
                            eTable, lookupResult,
                            ConvertLib.toBoolean(getVariable(getFTName() + "_cifupOption")));
                    MacWebUtil.partialUpdateEditTable(eTable);
                }
            }
            // Charges and remarks load whenever their options and tables are set, even if the line
            // picker was not closed with OK.
            if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadDisc")) &&
                    getVariable("discTable") != null) {
                assign_disc((SqlTable) getVariable("discTable"));
            }
            if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks")) &&
                    getVariable("remTable") != null && getVariable("remTableName") != null) {
                assign_remarks((SqlTable) getVariable("remTable"), (String) getVariable("remTableName"));
            }
        } else if ("loadADisc".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Quotation charges are copied into dndisc after a Yes.
                if (getVariable("qudisc") != null) {
                    SqlTable qudisc = (SqlTable) getVariable("qudisc");
                    SqlTable dndisc = getEntity().getData("dndisc");
                    EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
                    String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");

                    if (qudisc != null && qudisc.size() > 0) {
                        // Copying starts at the last existing row, which is reused for the first
                        // source row only when its account is 0; every later source row gets a new
                        // row. A failed add skips that source row.
                        int rowIndex = dndisc.size();
                        for (int i = 1; i <= qudisc.size(); i++) {
                            if (i != 1 || dndisc.getLong(rowIndex, "accId") != 0) {

                                boolean flag = getTableModel("dndisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                if (flag) {
                                    rowIndex = eTable.getNewIndex();
                                } else {
                                    continue;
                                }
                            }
                            // The account and its lookup display are set only for source rows with
                            // a nonzero account id; description, type, rate and amount are copied
                            // either way.
                            if (qudisc.getLong(i, "id") != 0) {
                                dndisc.setValue(rowIndex, "accId", qudisc.getLong(i, "id"));
                                setLookupShow(true, accIdLookup, qudisc, i, "");
                            }
                            dndisc.setValue(rowIndex, "accDesc", qudisc.getValue(i, "accDesc"));
                            dndisc.setValue(rowIndex, "aDesc", qudisc.getValue(i, "desc"));
                            dndisc.setValue(rowIndex, "c_d", qudisc.getValue(i, "c_d"));
                            dndisc.setValue(rowIndex, "discRate", qudisc.getValue(i, "discRate"));
                            dndisc.setValue(rowIndex, "amt", qudisc.getValue(i, "amt"));
                            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, qudisc, i);
                        }
                        // A trailing empty row is added after the copy, then the table is reloaded
                        // and the totals are recomputed.
                        getTableModel("dndisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);

                        MacWebUtil.reloadEditTable("discFooter");
                        calc_adisc();
                    }
                }
            }
        } else if (dialog.getDialogName().equals("genDocType")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                // Each sub-table of this document is mapped to its sub-table in the generated
                // invoice, including the white and black lists named after the header table.
                Map<String, String> subTables = new HashMap<>();
                subTables.put("dnt", "art");
                subTables.put("remdn", "remtar");
                subTables.put("dndisc", "sidisc");
                subTables.put(getMTName() + "_white", "maintar_white");
                subTables.put(getMTName() + "_black", "maintar_black");
                JSONObject result = (JSONObject) dialog.getReturn().getResult();
                // A missing dialog result becomes an empty JSON object, so the three link keys can
                // still be added.
                if (result == null) {
                    result = new JSONObject();
                }
                // The generated invoice links back through dnId on its header and its lines, with
                // art as its line table.
                result.put("toRefField", "dnId");
                result.put("toMainFooter", "art");
                result.put("toMainFooterRefField", "dnId");

                MacBeanUtil.xEditorGenYEditor(getModule(), getMainData().getLong(1, "id"),
                        "siso", subTables,
                        result.toJSONString());
            }
        } else if ("gpsSearch".equals(dialog.getDialogName())) {
            if (DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {

                // The dialog's close object must be a HashMap. Its values fill the shipAd fields
                // of remarks row 1, and the delivery address panel is redrawn.
                HashMap<String, Object> hm = (HashMap) dialog.getCloseObject();
                MacBeanUtil.assignGpsSearch(getEntity().getData("remdn"), "remdn",
                        1, "shipAd", hm);
                WebUtil.update("fpDeliveryAddress");
            }
        }
    }

    /**
     * Sets loadOutQty on every qc line. Lines of other types keep whatever value they had; the
     * flag is never reset here.
     */
    public void setAsnFields() {
        SqlTable mainFooter = getMainFooter();
        for (Iterator iterator = mainFooter.iterator(); iterator.hasNext();) {
            int rec = (Integer) iterator.next();
            String sourceType = mainFooter.getValueStr(rec, "sourceType");
            if (sourceType.equals("qc")) {
                mainFooter.setValue(rec, "loadOutQty", true);
            }
        }
    }

    public void assign_cus() {
        // Header and remarks are filled from the header customer, then the business flow is
        // re-checked for the customer field.
        MacBeanUtil.assignCus(getMainData(), getMTName(), getEntity().getData("remdn"), "remdn",
                (Long) getMainData().getLong(1, "cusId"));

        checkBsFlow("cusId");

        SqlTable dnt = getMainFooter();
        // Reference codes are cleared only when a previous customer existed: oldCusId is set only
        // by valueChange. Other places in this class look codes up by customer, so the old ones
        // would no longer match.
        if (getVariable("oldCusId") != null && (long) getVariable("oldCusId") > 0) {
            // Rows are 1-based, so the loop runs from 1 to size() and clears every row's refCode.
            for (int i = 1; i <= dnt.size(); i++) {
                dnt.setString(i, "refCode", "");
            }
            MacWebUtil.reloadEditTable("mainFooter");
        }
    }

    public void load_contact() {
        // The contact is filled from the header customer. The flag is false here, while the
        // salesman change in valueChange passes true.
        MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", (Long) getMainData().getLong(1, "cusId"), false);
    }

    public void load_shipCode() {
        // Used when a source load gave the header its customer, so the remarks row receives that
        // customer's ship code.
        MacBeanUtil.assignShipCode(getEntity().getData("remdn"), "remdn", "cusship", getMainData().getLong(1, "cusId"), false);
    }

    @Override
    public void clearFooter() {
        super.clearFooter();
        // The full clear also empties the whole lot table, not only the rows that lost their line.
        getEntity().getData("dntlot").clear();
    }

    @Override
    public void clearFooter(boolean delProSource) {
        super.clearFooter(delProSource);
        // After the base clear, lot rows whose line is gone are removed.
        clearSubFooter();
    }

    @Override
    public void clearUnmatchCliFooter() {
        super.clearUnmatchCliFooter();
        // Lines dropped for not matching the customer take their lot rows with them through
        // clearSubFooter.
        clearSubFooter();
    }

    public void clearSubFooter() {
        // Lot rows are tied to lines by footerKey. With lines keyed A and B and lot rows keyed A
        // and C, the C row is deleted, because a negative seek result means no line has that key.
        SqlTable dnt = getMainFooter();
        final SqlTable dntlot = getEntity().getData("dntlot");
        final TableStaticIndexAdapter footerStaticIndex = new TableStaticIndexAdapter(dnt) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "footerKey");
            }
        };
        footerStaticIndex.action();
        final TableDeleteAdapter delete = new TableDeleteAdapter(dntlot) {
            @Override
            public boolean condition() {
                return footerStaticIndex.seek(src.getString(srcRow, "footerKey")) < 0;
            }
        };
        delete.action();
    }

    @Override
    public void calc_invamt() {
        // The plain call also recomputes rate-based charge rows when the line total changes.
        calc_invamt(false);
    }

    public void calc_invamt(boolean notRecalcADISC) {
        double myOriginalTTLAMT = getMainData().getDouble(1, "ttlAmt");
        double totalamt = 0;
        SqlTable dnt = getMainFooter();
        for (int i = 1; i <= dnt.size(); i++) {
            // Each line amount is rounded to the amount decimals before summing, so the total
            // matches the shown line amounts. With 2 decimals, lines of 10.004 and 5.006 give
            // 10.00 + 5.01 = 15.01.
            totalamt += MathLib.round(dnt.getDouble(i, "amt"), getAmtDecimal());
        }
        getMainData().setValue(1, "ttlAmt", totalamt);
        // Charges follow only when the line total moved by more than 1e-7. The default path lets
        // the delegate recompute charge rows and reloads their table; notRecalcADISC only
        // re-totals the rows as they stand.
        if (MathLib.abs(myOriginalTTLAMT - totalamt) > 0.0000001) {
            if (!notRecalcADISC) {
                getCalcDelegate().calc_update_adisc();

                MacWebUtil.reloadEditTable("discFooter");
            } else {
                calc_adisc();
            }
        }
        // amt is ttlAmt plus charges minus discounts, rounded. With ttlAmt 15.01, ttlCharge 2 and
        // ttlDisc 1 it is 16.01; unchanged totals use the stored ttlCharge and ttlDisc.
        getMainData().setValue(1, "amt",
                MathLib.round(totalamt + getMainData().getDouble(1, "ttlCharge") - getMainData().getDouble(1, "ttlDisc"), getAmtDecimal()));

        updateSummaryUI();
    }

    @Override
    public void calc_adisc() {
        double ttlCharge = 0;
        double ttlDiscount = 0;
        SqlTable dndisc = getEntity().getData("dndisc");
        for (int i = 1; i <= dndisc.size(); i++) {
            // Rows without an account, such as the trailing empty row that assign_disc adds, are
            // left out of both totals.
            if (dndisc.getLong(i, "accId") != 0) {
                // Any c_d other than charge counts as a discount. Rows (account 5, charge, 3),
                // (account 6, disc, 1) and (account 0, charge, 9) give ttlCharge 3 and ttlDisc 1.
                if ("charge".equals(dndisc.getString(i, "c_d"))) {
                    ttlCharge += dndisc.getDouble(i, "amt");
                } else {
                    ttlDiscount += dndisc.getDouble(i, "amt");
                }
            }
        }
        getMainData().setValue(1, "ttlCharge", ttlCharge);
        getMainData().setValue(1, "ttlDisc", ttlDiscount);

        // The header amount is rebuilt from the stored ttlAmt, so a stale ttlAmt would carry
        // through until calc_invamt runs.
        getMainData().setValue(1, "amt",
                MathLib.round(getMainData().getDouble(1, "ttlAmt") + ttlCharge - ttlDiscount, getAmtDecimal()));

        updateSummaryUI();
    }

    public void updateSummaryUI() {
        // The component ids carry the fixed maindn_ prefix rather than one built from getMTName().
        WebUtil.update("maindn_ttlAmt", "maindn_ttlCharge", "maindn_ttlDisc", "maindn_amt");
    }

    public void updateReDelivery(ValueChangeEvent vce, int rowIndex) {
        double oldValue = ConvertLib.toDouble(vce.getOldValue());
        double newValue = ConvertLib.toDouble(vce.getNewValue());
        // Acts only when the quantity changes sign, that is when old times new rounds below zero.
        // 5 to -2 gives -10 and acts; 5 to 3 and 0 to -2 do not. A product as small as -0.000001
        // rounds to 0 and is ignored.
        if (MathLib.round(oldValue * newValue, 2) < 0) {
            boolean status = false;
            // The flag turns on only for a line with a reDeliveryId, in an inventory module, with
            // a reDelivery source type and a negative new quantity. The trading setting
            // reDeliverySret then decides. Every other sign change, such as -2 to 5, sets it off.
            if (getMainFooter().getLong(rowIndex, "reDeliveryId") != 0
                    && ConvertLib.toBoolean(getVariable("isInventoryModule"))) {
                String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
                if (MacUtil.isIn(sourceType, getReDeliveryType()) && newValue < 0) {
                    status = TradeUtil.getTradingSettingData(getBeId()).getBoolean(1, "reDeliverySret");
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
    public void reload_price_one_pro(boolean reload, SqlTable dnt, final int rowIndex) {
        // Both origins are read from controller variables with toString, so they must be set
        // before any price reload.
        String upOrigin = controller.getVariable("upOrigin").toString();
        String descOrigin = controller.getVariable("descOrigin").toString();
        // Only pro lines reload. The price reloads on an explicit reload or when the price origin
        // is not PRO; the description reloads on reload or when its origin is neither PRO nor
        // CUSREF. A quantity change with origins PRO and CUSREF fetches nothing.
        boolean loadUp = (dnt.getValueStr(rowIndex, "sourceType").equals("pro")) &&
                (reload || !upOrigin.equals("PRO"));
        boolean loadDesc = (dnt.getValueStr(rowIndex, "sourceType").equals("pro")) &&
                (reload || (!descOrigin.equals("PRO") && !descOrigin.equals("CUSREF")));

        if (loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
                    MacPriceUtil.buildFooterTable(dnt, rowIndex), upOrigin, descOrigin);

            if (priceList != null) {
                // A rate of 0 keeps the unit price as it is, even when a price row was found.
                if (getMainData().getDouble(1, "rate") != 0 && loadUp) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex,
                            priceList);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                // When descriptions are not reloaded, packing data still comes from the first
                // price row.
                if (loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                } else {
                    if (priceList.size() > 0) {
                        ProPackUtil.assignPropack(dnt, rowIndex, priceList, 1, this);
                    }
                }
            }
            // With no price row, the row's packing data is cleared.
            if (priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(dnt, rowIndex);
            }
        }
    }

    @Override
    public void reload_price_one_pro(boolean reload, SqlTable dnt, final int rowIndex, boolean loadUp, boolean loadDesc) {
        // Unlike the three-argument form, the caller decides what to load, and the source type is
        // not checked.
        String upOrigin = controller.getVariable("upOrigin").toString();
        String descOrigin = controller.getVariable("descOrigin").toString();

        if (reload || loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
                    MacPriceUtil.buildFooterTable(dnt, rowIndex), upOrigin, descOrigin);

            if (priceList != null) {
                // reload forces both price and description; the rate must still be nonzero for the
                // price.
                if (getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex,
                            priceList);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                if (reload || loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                } else {
                    if (priceList.size() > 0) {
                        ProPackUtil.assignPropack(dnt, rowIndex, priceList, 1, this);
                    }
                }
            }
            if (priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(dnt, rowIndex);
            }
        }
    }

    /**
     * Fills lines from a product-master lookup. The first product goes into the given row, and
     * each further product gets a new row; a failed add skips that product. Prices come in one
     * batch after all rows are filled.
     */
    public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable, boolean clearref) {
        long cusId = getMainData().getLong(1, "cusId");
        SqlTable dnt = getMainFooter();
        String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
        String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
        // Whether to fetch prices at all depends on the business flow for the row's source type.
        boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(), sourceType);
        int currentIndex = rowIndex;
        List<Integer> rowIndexs = ListLib.newList();

        for (int i = 1; i <= proList.size(); i++) {
            if (i != 1) {
                boolean flag = getTableModel("dnt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (flag) {
                    currentIndex = eTable.getNewIndex();
                } else {
                    continue;
                }
            }
            rowIndexs.add(currentIndex);
            dnt.setValue(currentIndex, "sourceType", sourceType);
            dnt.setValue(currentIndex, "loadOutQty", loadOutQty);
            // Product, unit and lot/stock flags come from the product master's nested paths;
            // quantities start at 0.
            dnt.setValue(currentIndex, "proId", proList.getValue(i, "id"));
            dnt.setValue(currentIndex, "unitId", proList.getValue(i, "salesPro.id.price.id"));
            dnt.setValue(currentIndex, "useLotno", proList.getValue(i, "salesPro.id.proco.useLotno"));
            dnt.setValue(currentIndex, "soleLotno", proList.getValue(i, "salesPro.id.proco.soleLotno"));
            dnt.setValue(currentIndex, "inventoryItem", proList.getValue(i, "salesPro.id.proco.inventoryItem"));
            dnt.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "salesPro.id.proco.dualUnitNeed"));
            dnt.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "salesPro.id.proco.catchWeightNeed"));
            dnt.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "salesPro.id.proco.catchWeightUnit"));
            setLookupShow(true, "approvedSalesPro", proList, i, "");
            setLookupShow(true, "proUnit", proList, i, "salesPro.id.price.unitId.unit.");

            dnt.setValue(currentIndex, "qty", 0);
            dnt.setValue(currentIndex, "dualQty", 0);

            if (TradeUtil.checkUseLotnoExpDate(getBeId()) && dnt.isFieldExist("lotnoExpDate")) {
                // With lot expiry dates in use, an expDay of 0 gives the maximum date. Otherwise
                // the date is the header date plus expDay in the product's unit.
                int expDay = (int) proList.getValueNum(i, "salesPro.id.proco.expDay");
                String expDayUnit = proList.getValueStr(i, "salesPro.id.proco.expDayUnit");
                if (expDay == 0) {
                    dnt.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
                } else {
                    dnt.setValue(currentIndex, "lotnoExpDate", DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
                }
            }

            String locName = "salesPro.id.proco.locId.loc.";
            // The header location is the default. The product's own location replaces it only if
            // it is set and its location type is in the allowed list.
            dnt.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
            // Wrapping both sides in commas keeps ids from matching part of another id: for list
            // 13,7 the text ,13,7, does not contain ,3,, so type 3 is refused while 7 matches.
            if (proList.getLong(i, locName + "id") != 0 && ("," + locTypeList.replace(" ", "") + ",").contains("," + proList.getLong(i, locName + "locTypeId") + ",")) {
                dnt.setValue(currentIndex, "locId", proList.getValue(i, locName + "id"));
                setLookupShow(true, locIdLookup, proList, i, locName);
            }
            // Lot and sub-footer key are generated per row; the key is what lot rows use to find
            // their line.
            TradeBeanUtil.generateLOT(currentIndex, dnt);
            MacUtil.genSubFooterkey(currentIndex, dnt);
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
        }
        // Dual units are assigned once for all new rows together.
        MacBeanUtil.assignDualUnit(getBeId(), dnt, rowIndexs);
        SqlTable priceList = null;

        if (useOrigin) {
            String upOrigin = controller.getVariable("upOrigin").toString();
            String descOrigin = controller.getVariable("descOrigin").toString();
            priceList = MacPriceUtil.multi_get_price(cusId,
                    MacPriceUtil.buildFooterTable(dnt, rowIndexs), upOrigin, descOrigin);
        }
        // With prices found, a nonzero rate loads the price, and a zero rate loads only
        // descriptions. Every row's amount is recomputed either way.
        for (int i : rowIndexs) {
            if (priceList != null) {
                if (getMainData().getDouble(1, "rate") != 0) {
                    getCalcDelegate().efe_mainfooter_up(true, i, priceList);
                } else {
                    getCalcDelegate().efe_mainfooter_desc(i, priceList);
                }
            }
            getCalcDelegate().calc_a_mainfooter_up(i);
        }
        calc_invamt();
        // Reference codes are applied only when clearref is true; the refCode branch of
        // valueChange passes false.
        if (clearref) {
            handleSalesRefcode(getBeId(), cusId, (Date) getMainData().getValue(1, "tDate"),
                    ConvertLib.toString(getVariable("descOrigin")), dnt, rowIndexs);
        }

    }

    /**
     * Copies source charge rows into dndisc, with decorators told before and after. Nothing
     * happens without the table component or without source rows.
     */
    public void assign_disc(SqlTable sodisc) {
        SqlTable dndisc = getEntity().getData("dndisc");
        EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
        if (eTable != null && sodisc != null && sodisc.size() > 0) {
            String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");
            controller.notifyDecorator(ITransactionDecorator.class, (decorator, params) -> decorator.beforeAssignDisc((SqlTable) params[0]), new Object[]{sodisc});

            int rowIndex = dndisc.size();
            // A local set, separate from the accList field, of account ids already taken.
            Set<Long> accList = new HashSet<>();

            for (int i = 1; i <= sodisc.size(); i++) {
                // With load type 2, a repeated account is kept only when it belongs to the same
                // order as source row 1. Rows (account 5, order 1), (account 5, order 2), (account
                // 5, order 1) keep rows 1 and 3.
                if (ConvertLib.toInteger(getVariable(getFTName() + "_loadDiscType")) == 2) {
                    if (!accList.contains(sodisc.getLong(i, "id"))) {
                        accList.add(sodisc.getLong(i, "id"));
                    } else {
                        if (sodisc.getLong(i, "orderId") != sodisc.getLong(1, "orderId")) {
                            continue;
                        }
                    }

                }
                // The last existing row is reused for the first source row only if one exists and
                // its account is empty; otherwise a row is added, and a failed add skips that
                // source row.
                if (i != 1 || rowIndex == 0 || dndisc.getLong(rowIndex, "accId") != 0) {

                    boolean flag = getTableModel("dndisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (flag) {
                        rowIndex = eTable.getNewIndex();
                    } else {
                        continue;
                    }
                }
                if (sodisc.getLong(i, "id") != 0) {
                    dndisc.setValue(rowIndex, "accId", sodisc.getLong(i, "id"));
                    setLookupShow(true, accIdLookup, sodisc, i, "");
                }
                dndisc.setValue(rowIndex, "accDesc", sodisc.getValue(i, "accDesc"));
                dndisc.setValue(rowIndex, "aDesc", sodisc.getValue(i, "desc"));
                dndisc.setValue(rowIndex, "c_d", sodisc.getValue(i, "c_d"));
                dndisc.setValue(rowIndex, "discRate", sodisc.getValue(i, "discRate"));

                // A positive rate recomputes the amount from this document's total: |ttlAmt| of
                // 200 (or -200) at rate 5 gives 10. A rate of 0 or below copies the source amount.
                double discRate = sodisc.getDouble(i, "discRate");
                if (discRate > 0) {
                    dndisc.setValue(rowIndex, "amt",
                            MathLib.round(MathLib.abs(getMainData().getDouble(1, "ttlAmt")) * discRate / 100, getAmtDecimal()));
                } else {
                    dndisc.setValue(rowIndex, "amt", sodisc.getValue(i, "amt"));
                }
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, sodisc, i);
            }
            // A trailing empty row is added for new input, then the table is reloaded and the
            // totals are recomputed.
            getTableModel("dndisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);

            MacWebUtil.reloadEditTable("discFooter");
            calc_adisc();
            controller.notifyDecorator(ITransactionDecorator.class, (decorator, params) -> decorator.afterAssignDisc(), null);
        }
    }

    public void assign_remarks(SqlTable remso, String remName) {
        SqlTable remdn = getEntity().getData("remdn");
        // remarks is copied only if the source has that column.
        boolean fromSource = remso != null && remso.isFieldExist("remarks");
        if (remso != null && remso.size() > 0) {
            int loadRemType = ConvertLib.toInteger(getVariable(getFTName() + "_loadRemType"));
            // A positive load type first orders the source rows by serialNo, when that column
            // exists.
            if (loadRemType > 0 && remso.isFieldExist("serialNo")) {
                MacSqlTableLib.changeOrder(remso, "serialNo");
            }
            // Shipping, contact and location values come from source row 1 only.
            remdn.setValue(1, "shipCodeId", remso.getValue(1, "shipCodeId"));
            if (remso.isFieldExist("shipCodeCode")) {
                setLookupShow(false, "salesShipCode", remso, 1, "shipCode");
            }
            remdn.setValue(1, "shipAd1", remso.getValue(1, "shipAd1"));
            remdn.setValue(1, "shipAd2", remso.getValue(1, "shipAd2"));
            remdn.setValue(1, "shipAd3", remso.getValue(1, "shipAd3"));
            remdn.setValue(1, "shipAd4", remso.getValue(1, "shipAd4"));
            remdn.setValue(1, "telCountry", remso.getValue(1, "telCountry"));
            remdn.setValue(1, "telArea", remso.getValue(1, "telArea"));
            remdn.setValue(1, "tel", remso.getValue(1, "tel"));
            remdn.setValue(1, "fax", remso.getValue(1, "fax"));
            remdn.setValue(1, "city", remso.getValue(1, "city"));
            remdn.setValue(1, "country", remso.getValue(1, "country"));
            remdn.setValue(1, "zipcode", remso.getValue(1, "zipcode"));
            remdn.setValue(1, "province", remso.getValue(1, "province"));
            remdn.setValue(1, "email", remso.getValue(1, "email"));
            remdn.setValue(1, "gpsLong", remso.getValue(1, "gpsLong"));
            remdn.setValue(1, "gpsLat", remso.getValue(1, "gpsLat"));
            remdn.setValue(1, "recipient", remso.getValue(1, "recipient"));
            // The four address lines are also copied through setI18nTextFieldValue, after the
            // plain values above.
            MacBeanUtil.setI18nTextFieldValue(remdn, remso, remName, "remdn", "shipAd1", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remdn, remso, remName, "remdn", "shipAd2", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remdn, remso, remName, "remdn", "shipAd3", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remdn, remso, remName, "remdn", "shipAd4", 1, 1);
            // Load type 2 fills the text fields through setI18nField1vsN with a single space as
            // separator. Other load types copy row 1's values, then their translated text.
            if (loadRemType == 2) {
                MacBeanUtil.setI18nField1vsN(remdn, remso, remName, "heading", "remdn", "heading", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(remdn, remso, remName, "tradeTerm", "remdn", "tradeTerm", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(remdn, remso, remName, "payTerm", "remdn", "payTerm", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(remdn, remso, remName, "packing", "remdn", "packing", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(remdn, remso, remName, "shipMark", "remdn", "shipMark", 1, " ", true);
                if (fromSource) {
                    MacBeanUtil.setI18nField1vsN(remdn, remso, remName, "remarks", "remdn", "remarks", 1, " ", true);
                }
            } else {
                remdn.setValue(1, "heading", remso.getValue(1, "heading"));
                remdn.setValue(1, "tradeTerm", remso.getValue(1, "tradeTerm"));
                remdn.setValue(1, "payTerm", remso.getValue(1, "payTerm"));
                remdn.setValue(1, "packing", remso.getValue(1, "packing"));
                remdn.setValue(1, "shipMark", remso.getValue(1, "shipMark"));
                if (fromSource) {
                    remdn.setValue(1, "remarks", remso.getValue(1, "remarks"));
                }

                MacBeanUtil.setI18nTextFieldValue(remdn, remso, remName, "heading", "remdn", "heading", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(remdn, remso, remName, "tradeTerm", "remdn", "tradeTerm", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(remdn, remso, remName, "payTerm", "remdn", "payTerm", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(remdn, remso, remName, "packing", "remdn", "packing", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(remdn, remso, remName, "shipMark", "remdn", "shipMark", 1, 1);
                if (fromSource) {
                    MacBeanUtil.setI18nTextFieldValue(remdn, remso, remName, "remarks", "remdn", "remarks", 1, 1);
                }
            }
            // Only the remarks components are redrawn, and only when source rows exist.
            WebUtil.update("remdn_shipCodeId", "remdn_shipAd1", "remdn_shipAd2", "remdn_shipAd3", "remdn_shipAd4",
                    "remdn_telCountry", "remdn_telArea", "remdn_tel", "remdn_fax", "remdn_city", "remdn_country", "remdn_zipcode", "remdn_province",
                    "remdn_email", "remdn_gpsLong", "remdn_gpsLat", "remdn_recipient",
                    "remdn_heading", "remdn_tradeTerm", "remdn_payTerm", "remdn_packing",
                    "remdn_shipMark", "remdn_packing", "remdn_remarks");
        }
    }

    public void assign_header(int rowIndex, SqlTable lookupList, String lookupType) {
        // The customer and flow type are captured before the header is assigned. A previously
        // empty customer pulls in its ship code, and the flow type comparison is passed to
        // askLoadingOption.
        boolean cusEmpty = getMainData().getLong(1, "cusId") == 0;
        long bsFlowType = getMainData().getLong(1, "flowTypeId");

        assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"),
                lookupList, lookupType);

        if (cusEmpty) {
            load_shipCode();
        }

        clearMainFooterInfo(rowIndex);
        // The lookup list and row are stashed under names built from the footer table name, for
        // the loading option reply to use.
        setVariable(getFTName() + "_sourceId_lookupList", lookupList);
        setVariable(getFTName() + "_rowIndex", rowIndex);
        askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"),
                bsFlowType == getMainData().getLong(1, "flowTypeId"));
    }

    public void assign_dialog(CawDialog dialog) {
        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
            SqlTable lookupResult = (SqlTable) retMap.get("data");
            // Lines load only on OK with rows, at the row stored before the dialog opened;
            // user-defined field updates for proId run before the table refresh.
            if (lookupResult != null && lookupResult.size() > 0) {
                EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                assign_footer(ConvertLib.toInteger(
                        getVariable(getFTName() + "_rowIndex")),
                        eTable, lookupResult);
                MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
                MacWebUtil.partialUpdateEditTable(eTable);
            }
        }
        // Charges and remarks follow their options whatever the close status. soRemTable is
        // applied after remTable as remso, so its values win.
        if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadDisc")) && getVariable("discTable") != null) {
            assign_disc((SqlTable) getVariable("discTable"));
        }
        if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks")) && getVariable("remTable") != null && getVariable("remTableName") != null) {
            assign_remarks((SqlTable) getVariable("remTable"), (String) getVariable("remTableName"));
            if (getVariable("soRemTable") != null) {
                assign_remarks((SqlTable) getVariable("soRemTable"), "remso");
            }
        }
    }

    /**
     * Fills lines from source document lines picked for one row. The header comes from the
     * matching source document; each picked line gets a row; prices and amounts are worked out
     * afterwards in one pass.
     */
    public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
        if (lookupResult == null || lookupResult.size() <= 0) {
            return;
        }
        boolean cusEmpty = getMainData().getLong(1, "cusId") == 0;

        // mainTable and lotnoTable come from view variables set before the pick. The header is
        // taken from the mainTable row whose orderId matches the first picked line.
        SqlTable mainTable = (SqlTable) getVariable("mainTable");
        SqlTable lotnoTable = (SqlTable) getVariable("lotnoTable");
        int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");

        assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "");

        // QC lines also apply header data from the first picked row itself.
        if (sourceType.equals("qc")) {
            assign_header(sourceType, SqlTableLib.copyRow(1, lookupResult), "");
        }

        if (cusEmpty) {
            load_shipCode();
        }

        SqlTable dnt = getMainFooter();
        EditTableModel tableModel = getTableModel("dnt");
        // The starting row is made the current cell and redrawn before any rows are added.
        eTable.setCellRowid(tableModel.getRowId(rowIndex));
        eTable.fireTableRowUpdate(eTable.getCellRowid());

        long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
        long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(),
                sourceType, SqlTableLib.copyRow(incRow, mainTable),
                "flowTypeId");
        // The two flags decide whether price and description come from the source line or from a
        // price list. They depend on the source type and on the header and source flow types.
        boolean usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
        boolean useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);
        boolean nedRefCode = false;

        String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
        String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
        String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
        int currentIndex = rowIndex;
        List<Integer> rowIndexs = ListLib.newList();
        // Rows whose price and amount were copied unchanged from the source skip the amount
        // recomputation below.
        List<Integer> skipCalcAmtList = ListLib.newList();

        for (int i = 1; i <= lookupResult.size(); i++) {
            if (i != 1) {
                boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (flag) {
                    currentIndex = eTable.getNewIndex();
                } else {
                    continue;
                }
            }

            rowIndexs.add(currentIndex);
            dnt.setValue(currentIndex, "sourceType", sourceType);
            dnt.setValue(currentIndex, "loadOutQty", loadOutQty);
            // Each row keeps its source document, lot and customer; further source links are
            // filled by assignSourceRelatedFields.
            dnt.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
            dnt.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
            dnt.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "cusId"));

            assignSourceRelatedFields(dnt, currentIndex, sourceType, lookupResult, i);

            // A nonzero asnRefId replaces the source customer, since advance order and QC lines
            // name their customer there.
            if (lookupResult.isFieldExist("asnRefType") && lookupResult.isFieldExist("asnRefId") && lookupResult.getLong(i, "asnRefId") != 0) {
                dnt.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "asnRefId"));
            }

            if(lookupResult.isFieldExist("cuspono")) {
                dnt.setValue(currentIndex, "cuspono",
                        lookupResult.getValue(i, "cuspono"));
            }
            dnt.setLong(currentIndex, "proId", lookupResult.getLong(i, "proId"));
            // the source line's product, by which the source's references (fkCheck) find this line, as a generated line has it
            dnt.setValue(currentIndex, "pproId", lookupResult.getValue(i, "proId"));
            dnt.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
            dnt.setValue(currentIndex, "dualUnitId", lookupResult.getValue(i, "dualUnitId"));
            // Any row left without a reference code turns on the reference-code pass at the end,
            // which covers all rows.
            dnt.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));
            if (!nedRefCode && StringLib.isEmpty(dnt.getValueStr(currentIndex, "refCode"))) {
                nedRefCode = true;
            }

            // The quantity is the outstanding quantity rounded to the quantity decimals: outQty
            // 2.3456 with 2 decimals gives 2.35.
            dnt.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
            dnt.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));

            // When the source price is kept, a fully delivered line (soQty or asoQty equal to
            // outQty after rounding) copies up, disc and its source amount exactly. A partial
            // line, such as 3 of 5, keeps only the price from efe_mainfooter_up.
            if (!usePriceOrigin) {
                getCalcDelegate().efe_mainfooter_up(!useDescOrigin,
                        currentIndex, lookupResult, i, false);
                if (lookupResult.isFieldExist("soQty") &&
                        MathLib.round(lookupResult.getDouble(i, "soQty"), getQtyDecimal() ) == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {

                    dnt.setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                    dnt.setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                    dnt.setValue(currentIndex, "amt", lookupResult.getValue(i, "soAmt"));
                    skipCalcAmtList.add(currentIndex);
                } else if (lookupResult.isFieldExist("asoQty") &&
                        MathLib.round(lookupResult.getDouble(i, "asoQty"), getQtyDecimal() ) == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {

                    dnt.setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                    dnt.setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                    dnt.setValue(currentIndex, "amt", lookupResult.getValue(i, "asoAmt"));
                    skipCalcAmtList.add(currentIndex);
                }
            } else if (!useDescOrigin) {
                getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
            }
            dnt.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
            // The location rule is the same as in load_pro_code: the header location unless the
            // line's location type is in the allowed list.
            if (lookupResult.getLong(i, "locId") != 0 && ("," + locTypeList.replace(" ", "") + ",").contains("," + lookupResult.getLong(i, "locTypeId") + ",")) {
                dnt.setValue(currentIndex, "locId", lookupResult.getValue(i, "locId"));
                setLookupShow(true, locIdLookup, lookupResult, i, "loc");
            }

            dnt.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
            dnt.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
            dnt.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
            if (lookupResult.isFieldExist("dualUnitNeed")) {
                dnt.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
            }
            if (lookupResult.isFieldExist("catchWeightNeed")) {
                dnt.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
            }
            if (lookupResult.isFieldExist("catchWeightUnit")) {
                dnt.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
            }

            // Lot expiry follows the same rule as in load_pro_code, using the source line's expDay
            // and expDayUnit.
            if (TradeUtil.checkUseLotnoExpDate(getBeId()) && dnt.isFieldExist("lotnoExpDate")) {
                int expDay = (int) lookupResult.getValueNum(i, "expDay");
                String expDayUnit = lookupResult.getValueStr(i, "expDayUnit");

                if (expDay == 0) {
                    dnt.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
                } else {
                    dnt.setValue(currentIndex, "lotnoExpDate", DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
                }
            }

            setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
            setLookupShow(true, getSourceTranLookupType(sourceType), lookupResult, i, "sor");
            setLookupShow(true, unitIdLookup, lookupResult, i, "unit");
            TradeBeanUtil.generateLOT(currentIndex, dnt);
            MacUtil.genSubFooterkey(currentIndex, dnt);
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
            // Lot rows for this line are copied from lotnoTable by the source line's footerKey.
            TradeBeanUtil.assignedLotnoInfo(currentIndex, getCalcDelegate(), lookupResult.getValueStr(i, "footerKey"),
                    lotnoTable, eTable);
        }
        SqlTable priceList = null;

        // One price fetch covers all new rows. When only one origin applies, the other is set
        // equal to it: with only the price origin in use and upOrigin X, descOrigin also becomes
        // X.
        if (usePriceOrigin || useDescOrigin) {
            String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
            String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
            if (!usePriceOrigin) {
                upOrigin = descOrigin;
            } else if (!useDescOrigin) {
                descOrigin = upOrigin;
            }
            priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
                    MacPriceUtil.buildFooterTable(dnt, rowIndexs), upOrigin, descOrigin);
        }
        for (int i : rowIndexs) {
            if (priceList != null) {
                // A zero rate blocks list prices, but descriptions still load when their origin
                // applies.
                if (usePriceOrigin && getMainData().getDouble(1, "rate") != 0) {
                    getCalcDelegate().efe_mainfooter_up(useDescOrigin,
                            i, priceList);
                } else if (useDescOrigin) {
                    getCalcDelegate().efe_mainfooter_desc(i, priceList);
                }
            }
            // Rows with copied amounts are recomputed only if the business entity asks for up to
            // be recalculated.
            if (!skipCalcAmtList.contains(i) || TradeUtil.isRecalcUp(getBeId())) {
                getCalcDelegate().calc_a_mainfooter_up(i);
            }
        }
        calc_invamt();
        // When checkFlowTypeId reports true for the loaded lines, the whole table is redrawn
        // rather than single rows.
        if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(), ConvertLib.toString(getVariable("srcModuleNames")), dnt)) {
            eTable.fireTableDataChanged();
        }

        if (nedRefCode){
            handleSalesRefcode(getBeId(), getMainData().getLong(1, "cusId"),
                    (Date) getMainData().getValue(1, "tDate"),
                    ConvertLib.toString(getVariable("descOrigin")), dnt, rowIndexs);
        }
    }

    /**
     * Fills a line's links to earlier documents in layers, each later layer overwriting the one
     * before. First comes the source type itself, then the source line's own source and its
     * re-delivery fields, then explicit soId/asnId columns, or refType columns when asnId is
     * absent.
     */
    private void assignSourceRelatedFields(SqlTable dnt, int currentIndex, String sourceType, SqlTable lookupResult, int i) {
        // Orders set soId and the re-delivery fields; consignCo sets only the re-delivery fields;
        // advance orders set asnId; QC sets qcId.
        if (MacUtil.isIn(sourceType, "oldso", "consignCo")) {
            if ("oldso".equals(sourceType)) {
                dnt.setValue(currentIndex, "soId", lookupResult.getValue(i, "orderId"));
                dnt.setValue(currentIndex, "soLot", lookupResult.getValue(i, "lot"));
            }
            dnt.setValue(currentIndex, "reDeliveryType", sourceType);
            dnt.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "orderId"));
            dnt.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "lot"));
        } else if (sourceType.equals("aso")) {
            dnt.setValue(currentIndex, "asnId", lookupResult.getValue(i, "orderId"));
            dnt.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "lot"));
        } else if (sourceType.equals("qc")) {
            dnt.setValue(currentIndex, "qcId", lookupResult.getValue(i, "orderId"));
        }

        // A source line that came from another document passes that link on. An aso line whose own
        // source is oldso 9 lot 2 ends with soId 9, soLot 2 and re-delivery oldso 9, while keeping
        // asnId from the first layer.
        if (lookupResult.isFieldExist("sourceType") && lookupResult.isFieldExist("sourceId") && lookupResult.isFieldExist("sourceLot")) {
            String fromSource = lookupResult.getValueStr(i, "sourceType");
            if (MacUtil.isIn(fromSource, "oldso", "consignCo")) {
                if ("oldso".equals(fromSource)) {
                    dnt.setValue(currentIndex, "soId", lookupResult.getValue(i, "sourceId"));
                    dnt.setValue(currentIndex, "soLot", lookupResult.getValue(i, "sourceLot"));
                }
                dnt.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "sourceType"));
                dnt.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "sourceId"));
                dnt.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "sourceLot"));
            } else if (fromSource.equals("aso")) {
                dnt.setValue(currentIndex, "asnId", lookupResult.getValue(i, "sourceId"));
                dnt.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "sourceLot"));
            }

            // A re-delivery link recorded on the source line overrides the one just derived, when
            // it is an order or consignCo.
            if (lookupResult.isFieldExist("reDeliveryType") && lookupResult.isFieldExist("reDeliveryId") && lookupResult.isFieldExist("reDeliveryLot")) {
                String refSource = lookupResult.getValueStr(i, "reDeliveryType");
                if (MacUtil.isIn(refSource, "oldso", "consignCo")) {
                    if (refSource.equals("oldso")) {
                        dnt.setValue(currentIndex, "soId", lookupResult.getValue(i, "reDeliveryId"));
                        dnt.setValue(currentIndex, "soLot", lookupResult.getValue(i, "reDeliveryLot"));
                    }
                    dnt.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "reDeliveryType"));
                    dnt.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "reDeliveryId"));
                    dnt.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "reDeliveryLot"));
                }
            }
        }

        // Explicit soId and soLot columns override every earlier order link.
        if (lookupResult.isFieldExist("soId") && lookupResult.isFieldExist("soLot")) {
            dnt.setValue(currentIndex, "soId", lookupResult.getValue(i, "soId"));
            dnt.setValue(currentIndex, "soLot", lookupResult.getValue(i, "soLot"));
        }

        // The refType columns are read only when asnId and asnLot columns are absent.
        if (lookupResult.isFieldExist("asnId") && lookupResult.isFieldExist("asnLot")) {
            dnt.setValue(currentIndex, "asnId", lookupResult.getValue(i, "asnId"));
            dnt.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "asnLot"));
        } else if (lookupResult.isFieldExist("refType") && lookupResult.isFieldExist("refId") && lookupResult.isFieldExist("refLot")) {
            String refSource = lookupResult.getValueStr(i, "refType");
            if (refSource.equals("aso")) {
                dnt.setValue(currentIndex, "asnId", lookupResult.getValue(i, "refId"));
                dnt.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "refLot"));
            } else if (MacUtil.isIn(refSource, "oldso", "consignCo")) {
                dnt.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "refType"));
                dnt.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "refId"));
                dnt.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "refLot"));
            }
        }
    }

    /**
     * Quotation version of assign_footer. Quantity comes from qty as given, without rounding; the
     * product comes from st_id; every row's amount is recomputed.
     */
    private void assign_qu_footer(int rowIndex, EditTable eTable, SqlTable lookupResult, boolean isCifUp) {
        if (lookupResult == null || lookupResult.size() <= 0) {
            return;
        }
        boolean cusEmpty = getMainData().getLong(1, "cusId") == 0;


        SqlTable mainTable = (SqlTable) getVariable("mainTable");
        SqlTable lotnoTable = (SqlTable) getVariable("lotnoTable");
        // The header comes from the mainTable row whose orderId matches the first picked line, as
        // in assign_footer, but without the extra QC step.
        int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");

        assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "");

        if (cusEmpty) {
            load_shipCode();
        }

        SqlTable dnt = getMainFooter();
        EditTableModel tableModel = getTableModel("dnt");
        eTable.setCellRowid(tableModel.getRowId(rowIndex));
        eTable.fireTableRowUpdate(eTable.getCellRowid());
        long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
        long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(),
                sourceType, SqlTableLib.copyRow(incRow, mainTable),
                "flowTypeId");
        boolean usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
        boolean useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);
        boolean nedRefCode = false;

        String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
        String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
        String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
        List<Integer> rowIndexs = ListLib.newList();
        int currentIndex = rowIndex;

        for (int i = 1; i <= lookupResult.size(); i++) {
            if (i != 1) {
                boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (flag) {
                    currentIndex = eTable.getNewIndex();
                } else {
                    continue;
                }
            }
            rowIndexs.add(currentIndex);

            getMainFooter().setValue(currentIndex, "sourceType", sourceType);
            getMainFooter().setValue(currentIndex, "loadOutQty", loadOutQty);
            getMainFooter().setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
            getMainFooter().setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
            getMainFooter().setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "cusId"));

            dnt.setLong(currentIndex, "proId", lookupResult.getLong(i, "st_id"));
            dnt.setLong(currentIndex, "unitId", lookupResult.getLong(i, "unitId"));
            dnt.setValue(currentIndex, "qty", lookupResult.getValue(i, "qty"));
            dnt.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));
            if (!nedRefCode && StringLib.isEmpty(dnt.getValueStr(currentIndex, "refCode"))) {
                nedRefCode = true;
            }

            // When the quotation price is kept, the unit price is cifUp if the user chose it,
            // otherwise up, plus the quoted discount.
            if (!usePriceOrigin) {
                dnt.setValue(currentIndex, "up",
                        isCifUp ? lookupResult.getValue(i, "cifUp")
                                : lookupResult.getValue(i, "up"));
                dnt.setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
            }
            // Descriptions come from the quotation line unless the description origin is a price
            // list.
            if (!useDescOrigin) {
                getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
            }
            dnt.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
            if (lookupResult.getLong(i, "locId") != 0 && ("," + locTypeList.replace(" ", "") + ",").contains("," + lookupResult.getLong(i, "locTypeId") + ",")) {
                dnt.setValue(currentIndex, "locId", lookupResult.getValue(i, "locId"));
                setLookupShow(true, locIdLookup, lookupResult, i, "loc");
            }
            dnt.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
            dnt.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
            dnt.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
            if (lookupResult.isFieldExist("dualUnitNeed")) {
                dnt.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
            }
            if (lookupResult.isFieldExist("catchWeightNeed")) {
                dnt.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
            }
            if (lookupResult.isFieldExist("catchWeightUnit")) {
                dnt.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
            }

            if (TradeUtil.checkUseLotnoExpDate(getBeId()) && dnt.isFieldExist("lotnoExpDate")) {
                int expDay = (int) lookupResult.getValueNum(i, "expDay");
                String expDayUnit = lookupResult.getValueStr(i, "expDayUnit");

                if (expDay == 0) {
                    dnt.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
                } else {
                    dnt.setValue(currentIndex, "lotnoExpDate", DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
                }
            }

            setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
            setLookupShow(true, getSourceTranLookupType(sourceType), lookupResult, i, "qu");
            setLookupShow(true, unitIdLookup, lookupResult, i, "unit");
            TradeBeanUtil.generateLOT(currentIndex, dnt);
            MacUtil.genSubFooterkey(currentIndex, dnt);
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
            TradeBeanUtil.assignedLotnoInfo(currentIndex, getCalcDelegate(),
                    lookupResult.getValueStr(i, "footerKey"),
                    lotnoTable, eTable);
        }
        SqlTable priceList = null;

        if (usePriceOrigin || useDescOrigin) {
            String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
            String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
            if (!usePriceOrigin) {
                upOrigin = descOrigin;
            } else if (!useDescOrigin) {
                descOrigin = upOrigin;
            }
            priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
                    MacPriceUtil.buildFooterTable(dnt, rowIndexs), upOrigin, descOrigin);
        }

        // Price-list values are applied as in assign_footer, then every row's amount is
        // recomputed, with no rows skipped.
        for (int i : rowIndexs) {
            if (priceList != null) {
                if (usePriceOrigin && getMainData().getDouble(1, "rate") != 0) {
                    getCalcDelegate().efe_mainfooter_up(useDescOrigin,
                            i, priceList);
                } else if (useDescOrigin) {
                    getCalcDelegate().efe_mainfooter_desc(i, priceList);
                }
            }
            getCalcDelegate().calc_a_mainfooter_up(i);
        }
        calc_invamt();

        if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"),
                getModule(), ConvertLib.toString(getVariable("srcModuleNames")), dnt)) {
            eTable.fireTableDataChanged();
        }

        if (nedRefCode){
            handleSalesRefcode(getBeId(), getMainData().getLong(1, "cusId"),
                    (Date) getMainData().getValue(1, "tDate"),
                    ConvertLib.toString(getVariable("descOrigin")), dnt, rowIndexs);
        }

    }

    @Override
    public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList) {
        // Only these four source types load charges. The table is sodisc for oldso, qudisc for
        // oldqu, and the type plus disc otherwise, so aso gives asodisc.
        if (isIn(sourceType, "oldso", "oldqu", "aso", "qc")) {
            String discName = sourceType.equals("oldso") ? "sodisc" : (sourceType.equals("oldqu") ? "qudisc" : sourceType + "disc");
            handleLoadingDisc(sourceType, lookupSourceIdList, discName);
        }
    }

    @Override
    public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
        if (isIn(sourceType, "oldso", "oldqu", "aso", "qc")) {
            // The source module supplies its main table and, through its remTable parameter, the
            // remarks table to read.
            Module module = CawGlobal.getModule(sourceType);
            String mainTableName = module.getMainTable();
            String remName = module.getParam().get("remTable");
            handleLoadingRemarks(sourceType, lookupSourceIdList, mainTableName, remName);
        }
    }

    public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList, String discName) {
        if (lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
            // Ids are joined with commas and the trailing one removed: ids 4 and 9 give 4,9.
            String idList = "";
            for (int i = 1; i <= lookupSourceIdList.size(); i++) {
                idList += lookupSourceIdList.getLong(i, "id") + ",";
            }
            if (idList.length() > 0) {
                SqlTable discTable = TradeQueryUtil.getDiscTable(discName, idList.substring(0, idList.length() - 1));
                assign_disc(discTable);
            }
        }
    }

    public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList,
                                     String mainTableName, String remName) {
        if (lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
            String idList = "";
            // The same id list is built for remarks, read from the source's main and remarks
            // tables.
            for (int i = 1; i <= lookupSourceIdList.size(); i++) {
                idList += lookupSourceIdList.getLong(i, "id") + ",";
            }
            if (idList.length() > 0) {
                SqlTable remTable = TradeQueryUtil.getRemarks(mainTableName, remName,
                        idList.substring(0, idList.length() - 1));
                assign_remarks(remTable, remName);
            }
        }
    }

    @Override
    public void assign_header(String sourceType, SqlTable lookupList, String lookupType) {
        super.assign_header(sourceType, lookupList, lookupType);

        long cusId = getMainData().getLong(1, "cusId");
        // An empty customer is taken from the first row's asnRefId when that column exists; the
        // customer field is redrawn either way.
        if (cusId == 0 && lookupList.isFieldExist("asnRefId")) {
            getMainData().setValue(1, "cusId", lookupList.getValue(1, "asnRefId"));
        }
        WebUtil.update(getMTName() + "_cusId");
    }

    @Override
    public void clearMainFooterInfo(int rowIndex) {
        // Order and advance order links are cleared along with the base source fields.
        super.clearMainFooterInfo(rowIndex);
        getMainFooter().setValue(rowIndex, "soId", 0);
        getMainFooter().setValue(rowIndex, "soLot", "");
        getMainFooter().setValue(rowIndex, "asnId", 0);
        getMainFooter().setValue(rowIndex, "asnLot", "");
    }

    @Override
    public String getAsnType() {
        return "aso";
    }

    @Override
    public String getSourceAddSql(String chkTableName) {
        String addSql = "";
        // Order and advance order line checks add qcRequired = 0; sot gives ' and sot.qcRequired =
        // 0', and other tables add nothing.
        if (MacUtil.isIn(chkTableName, "sot", "asot")) {
            addSql = " and " + chkTableName + ".qcRequired = 0";
        }
        return addSql;
    }

    /**
     * Builds a document from batch-generation rows. It fills the header, reads each distinct order
     * source for header, remarks, charges and line details, adds one line per input row, then
     * prices, reference codes and totals, and finally notifies decorators.
     */
    public void loadBatchGenData(SqlTable sourceTable, JSONObject extraParam) {

        String cuspono = "";
        SqlTable footerInfo = null;
        for (String fieldName : sourceTable.getFieldsName()) {
            // tranCode and tranDate map to code and tDate. Every input column whose name also
            // exists in the header is copied as well, from input row 1.
            if (fieldName.equals("tranCode") && getMainData().isFieldExist("code")) {
                getMainData().setValue(1, "code", sourceTable.getValue(1, "tranCode"));
            } else if (fieldName.equals("tranDate") && getMainData().isFieldExist("tDate")) {
                getMainData().setValue(1, "tDate", sourceTable.getValue(1, "tranDate"));
            }

            if (getMainData().isFieldExist(fieldName)) {
                getMainData().setValue(1, fieldName, sourceTable.getValue(1, fieldName));
            }
        }
        // Each distinct pair of source type and id is read once. Only oldso sources with a nonzero
        // id are loaded; the last one read sets cuspono.
        SqlTable distSourceTable = MacSqlTableLib.selectDistinctTable(sourceTable, "sourceType", "sourceId");
        for (Iterator iterator = distSourceTable.iterator(); iterator.hasNext();) {
            int i = (Integer) iterator.next();
            String sourceType = distSourceTable.getString(i, "sourceType");
            long sourceId = distSourceTable.getLong(i, "sourceId");
            if ("oldso".equals(sourceType) && sourceId != 0) {
                SqlEntity soEntity = MacBeanUtil.readModuleEntity("oldso", sourceId);
                if (soEntity != null) {
                    SqlTable mainso = soEntity.getData("mainso");
                    getMainData().setValue(1, "manId", mainso.getValue(1, "manId"));
                    getMainData().setValue(1, "position", mainso.getValue(1, "position"));
                    getMainData().setValue(1, "weightUnit", mainso.getValue(1, "weightUnit"));
                    getMainData().setValue(1, "measUnit", mainso.getValue(1, "measUnit"));
                    getMainData().setValue(1, "vehicleId", mainso.getValue(1, "vehicleId"));
                    cuspono = mainso.getString(1, "cuspono");

                    SqlTable sot = soEntity.getData("sot");
                    if (footerInfo == null) {
                        footerInfo = sot;
                    } else {
                        SqlTableLib.append(footerInfo, sot);
                    }

                    SqlTable remdn = getEntity().getData("remdn");
                    SqlTable remso = soEntity.getData("remso");
                    for (String fieldName : remso.getFieldsName()) {
                        // Remarks are copied by column name, except key and bookkeeping columns.
                        if (remdn.isFieldExist(fieldName) && !MacUtil.isIn(fieldName, "id", "iRev", "hId", "beId", "itemNo", "ce01Module")) {
                            remdn.setValue(1, fieldName, remso.getValue(1, fieldName));
                        }
                    }
                    SqlTable sodisc = soEntity.getData("sodisc");
                    // Order charges are appended straight to dndisc, without table events or a
                    // trailing row.
                    SqlTableLib.append(getEntity().getData("dndisc"), sodisc);
                }
            }
        }

        // index source order footers by order id, product and lot
        ITableStaticIndex myIndex = new TableStaticIndexAdapter(footerInfo) {
            // Key for source id 12, product 305 and lot L1: 12^v^305^v^L1. The seek below builds
            // the same key from each new line's sourceId, proId and sourceLot.
            public String getIndexKey() {
                return src.getLong(srcRow, "hId") + "^v^" + src.getLong(srcRow, "proId")
                        + "^v^" + src.getString(srcRow, "lot");
            }
        };

        myIndex.action();

        long curId = getMainData().getLong(1, "curId");
        MacWebUtil.setCurSym(curId);
        // The rate is disabled when the header currency is the domestic one.
        WebUtil.setDisabled(curId == MacUtil.getDomCurId(getBeId()), new String[]{"maindn_rate"});

        setVariable("srcModuleNames", MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"),
                getModule()));

        long cusId = getMainData().getLong(1, "cusId");
        List<FormatCond> conds = ListLib.newList();
        conds.add(ErpQueryUtil.simpleCond("id", "=", cusId + ""));
        SqlTable cusInfo = ErpQueryUtil.searchWsData("approvedSalesCus", null, conds);
        // Payment terms come from the header customer's account; an installNo of 0 becomes 1.
        if (cusInfo != null && cusInfo.size() > 0) {
            String acc = "salesCus.id.cusacc.";
            getMainData().setValue(1, "method", MacBeanUtil.getPayMethod(cusInfo.getString(1, acc + "method"), cusInfo.getInteger(1, acc + "monthlyOption")));
            getMainData().setValue(1, "cp", cusInfo.getValue(1, acc + "cp"));
            getMainData().setValue(1, "hpSetting", cusInfo.getValue(1, acc + "hpSetting"));
            getMainData().setValue(1, "dayOfMonth", cusInfo.getValue(1, acc + "dayOfMonth"));
            getMainData().setValue(1, "aInvMonth", cusInfo.getValue(1, acc + "aInvMonth"));
            getMainData().setValue(1, "installNo", cusInfo.getValueNum(1, acc + "installNo") == 0 ? 1 : cusInfo.getValueNum(1, acc + "installNo"));
            getMainData().setValue(1, "monthEndDate", cusInfo.getValue(1, acc + "monthlyEnd"));

            // cpDate is worked out from the header date, payment method, credit period and
            // month-end date set just above.
            getMainData().setValue(1, "cpDate", MacBeanUtil.credit_period((Date) getMainData().getValue(1, "tDate"),
                    getMainData().getString(1, "method"), getMainData().getInteger(1, "cp"),
                    ConvertLib.toInteger(getMainData().getValue(1, "monthEndDate"))));
        }
        load_contact();

        EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");

        int currentIndex = 0;
        List<Integer> rowIndexs = ListLib.newList();
        for (int rec = 1; rec <= sourceTable.size(); rec++) {
            // Without a rendered line table, rows are added straight to the data.
            if (eTable != null) {
                boolean flag = getTableModel(getFTName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (flag) {
                    currentIndex = eTable.getNewIndex();
                } else {
                    continue;
                }
            } else {
                currentIndex = getMainFooter().addRow();
            }
            rowIndexs.add(currentIndex);

            // Every input column name is recorded, so the order-line copy below never overwrites a
            // value the input already gave.
            String[] sourceFieldNames = new String[sourceTable.getFieldsName().size()];
            int sourceFieldCount = 0;
            for (String fieldName : sourceTable.getFieldsName()) {
                if (getMainFooter().isFieldExist(fieldName)) {
                    getMainFooter().setValue(currentIndex, fieldName, sourceTable.getValue(rec, fieldName));
                }
                sourceFieldNames[sourceFieldCount] = fieldName;
                sourceFieldCount++;
            }
            // Each generated line is marked as lot-tracked and an inventory item.
            getMainFooter().setValue(currentIndex, "useLotno", 1);
            getMainFooter().setValue(currentIndex, "inventoryItem", 1);

            getMainFooter().setValue(currentIndex, "cuspono", cuspono);

            int footerInfoIndex = myIndex.seek(getMainFooter().getLong(currentIndex, "sourceId") + "^v^" +
                    getMainFooter().getLong(currentIndex, "proId") + "^v^" +
                    getMainFooter().getString(currentIndex, "sourceLot"));
            // A matching order line supplies any further same-named columns, except keys, source
            // links, product, lot, unit and footer keys.
            if (footerInfoIndex > 0) {
                for (String fieldName : footerInfo.getFieldsName()) {
                    if (getMainFooter().isFieldExist(fieldName) && !MacUtil.isIn(fieldName, sourceFieldNames)
                            && !MacUtil.isIn(fieldName, "id", "iRev", "hId", "beId", "itemNo", "ce01Module", "sourceType", "sourceId", "sourceLot"
                            , "proId", "lot", "unitId", "footerKey", "lotNoId", "newLotno", "sourceCliId")) {
                        getMainFooter().setValue(currentIndex, fieldName, footerInfo.getValue(footerInfoIndex, fieldName));
                    }
                }
                // the order line's price in the row's unit, as the line's unit change converts it
                getCalcDelegate().calc_up_byUnit(currentIndex, getMainFooter().getLong(currentIndex, "unitId"), footerInfo.getLong(footerInfoIndex, "unitId"));
            }
            // the source line's product, by which the source's references (fkCheck) find this line, as assign_footer sets it
            getMainFooter().setValue(currentIndex, "pproId", getMainFooter().getValue(currentIndex, "proId"));
            TradeUtil.generateLot(getModule(), getBeId(), currentIndex, getMainFooter(), null, "lot", "proId");
            MacUtil.genSubFooterkey(currentIndex, getMainFooter());
            // qty1 starts equal to qty, and both unit1Id and unit2Id to unitId.
            getMainFooter().setValue(currentIndex, "qty1", getMainFooter().getValue(currentIndex, "qty"));
            getMainFooter().setValue(currentIndex, "unit1Id", getMainFooter().getValue(currentIndex, "unitId"));
            getMainFooter().setValue(currentIndex, "unit2Id", getMainFooter().getValue(currentIndex, "unitId"));

            if (TradeUtil.checkUseLotnoTable(getBeId(), getModule())) {
                SqlTable myLotnoTable_temp = null;
                // When the lot table is in use, each input row may carry its lot rows as a JSON
                // string parsed into a SqlTable.
                if (!sourceTable.getString(rec, "lotnoTableStr").isEmpty()) {
                    myLotnoTable_temp = JSON.parseObject(sourceTable.getString(rec, "lotnoTableStr"), SqlTable.class);
                }
                SqlTable myLotnoTable = myLotnoTable_temp;
                if (myLotnoTable != null) {
                    for (int i = 1; i <= myLotnoTable.size(); i++) {
                        // Parsed lot rows are re-keyed to the new line's footerKey so that they
                        // attach to it.
                        myLotnoTable.setValue(i, "footerKey", getMainFooter().getValue(currentIndex, "footerKey"));
                    }
                    SqlTable lotnoTable = getModuleController().getEntity().getData(ConvertLib.toString(getVariable("mainLotnoName")));
                    if (lotnoTable != null) {
                        ITableAppend lotnoTempAppend = new TableAppendAuto(lotnoTable, myLotnoTable) {
                            public boolean condition() {
                                // Only lot rows with a lot number, or marked newLotno 1, and a
                                // nonzero quantity are appended.
                                return ((!StringLib.isEmpty(myLotnoTable.getValueStr(incRow, "lotno")) || myLotnoTable.getInteger(incRow, "newLotno") == 1)
                                        && myLotnoTable.getDouble(incRow, "qty") != 0);
                            }
                        };
                        lotnoTempAppend.action();
                    }
                }
            }

            if (sourceTable.isFieldExist("sourceTableDataStr") && !sourceTable.getValueStr(rec, "sourceTableDataStr").isEmpty()) {
                // A JSON copy of the source row, when present, fills the source links through
                // assignSourceRelatedFields from its first row.
                SqlTable sourceTableData = MacJSONUtil.jsonToObject(sourceTable.getValueStr(rec, "sourceTableDataStr"), SqlTable.class);
                if (sourceTableData != null && sourceTableData.size() > 0) {
                    assignSourceRelatedFields(getMainFooter(), currentIndex,
                            getMainFooter().getValueStr(currentIndex, "sourceType"),
                            sourceTableData, 1);
                }
            }

        }

        String sumProQty = "";

        if (extraParam.containsKey("sumProQty")) {
            sumProQty = ConvertLib.toString(extraParam.get("sumProQty"));
            // A sumProQty of -- counts as empty.
            if (sumProQty.equals("--")) {
                sumProQty = "";
            }
        }
        if (eTable != null) {
            eTable.setPartialUpdate(false);
        }

        String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
        // Non-empty origins in extraParam replace the view's and are stored back, so later price
        // reloads use them too.
        if (extraParam.containsKey("upOrigin")) {
            if (!StringLib.isEmpty(extraParam.getString("upOrigin"))) {
                upOrigin = extraParam.getString("upOrigin");
                setVariable("upOrigin", upOrigin);
            }
        }
        String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
        if (extraParam.containsKey("descOrigin")) {
            if (!StringLib.isEmpty(extraParam.getString("descOrigin"))) {
                descOrigin = extraParam.getString("descOrigin");
                setVariable("descOrigin", descOrigin);
            }
        }

        // Prices are asked for with each product's total quantity across all rows, as
        // getSumQtyTable builds it.
        final SqlTable priceQty = getSumQtyTable(MacPriceUtil.buildFooterTable(getMainFooter(), rowIndexs));
        SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
                priceQty, upOrigin, descOrigin);

        SqlTable refCode = TradeQueryUtil.getLastSalesRefCode(getBeId(), getMainData().getLong(1, "cusId"),
                (Date) getMainData().getValue(1, "tDate"), ConvertLib.toString(getVariable("descOrigin")),
                getMainFooter(), rowIndexs);
        // The last sales reference codes are indexed by product id.
        TableStaticIndexAdapter refCodeStaticIndex = new TableStaticIndexAdapter(refCode) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, "proId");
            }
        };
        refCodeStaticIndex.action();

        for (int i : rowIndexs) {
            // Only empty reference codes are filled; a product without a last code gets an empty
            // one.
            if (StringLib.isEmpty(getMainFooter().getValueStr(i, "refCode"))) {
                int index = refCodeStaticIndex.seek(getMainFooter().getValueStr(i, "proId"));
                if (index > 0) {
                    getMainFooter().setValue(i, "refCode", refCode.getValue(index, "refCode"));
                } else {
                    getMainFooter().setValue(i, "refCode", "");
                }
            }

            // Only pro lines take prices. With a zero rate they get descriptions only; every
            // line's amount is recomputed.
            if (getMainFooter().getString(i, "sourceType").equals("pro")) {
                if (priceList != null) {
                    if (getMainData().getDouble(1, "rate") != 0) {
                        getCalcDelegate().efe_mainfooter_up(true, i, priceList, false);
                    } else {
                        getCalcDelegate().efe_mainfooter_desc(i, priceList);
                    }
                }
            }
            getCalcDelegate().calc_a_mainfooter_up(i);
        }
        getCalcDelegate().calc_invamt();
        // Decorators receive the input table after totals are computed.
        getController().notifyDecorator(BatchGenDataDecorator.class,
                (decorator, params) -> decorator.afterLoadData((SqlTable) params[0]),
                new Object[]{sourceTable});
    }

    /**
     * Rewrites each row's qty, in place, to its product's total quantity expressed in that row's
     * unit. A null table is returned as null.
     */
    public SqlTable getSumQtyTable(SqlTable table) {
        if (table != null) {
            final SqlTable myPrice = ErpQueryUtil.getProRatioList(table, getBeId());
            final TableStaticIndexAdapter myPriceIndex = MacUtil.getStaticIndex(myPrice, new String[]{"proId", "priceId"});
            HashMap<Long, Double> sumQty = new HashMap<>();

            for (int i = 1; i <= table.size(); i++) {
                long proId = table.getLong(i, "proId");
                double qty = 0;
                if (sumQty.containsKey(proId)) {
                    qty = sumQty.get(proId);
                }
                int priceRec = myPriceIndex.seek(MacUtil.getIndexStr(table, i, "proId", "unitId"));
                int ratio_n = 1;
                int ratio_d = 1;
                if (priceRec > 0) {
                    // A row without a ratio record counts 1/1. Each row is converted to the base
                    // quantity and summed per product: 2 boxes at 12/1 plus 6 pieces at 1/1 gives
                    // 30.
                    ratio_n = myPrice.getInteger(priceRec, "ratioN");
                    ratio_d = myPrice.getInteger(priceRec, "ratioD");
                }
                qty += MathLib.round(table.getValueNum(i, "qty") * ratio_n / ratio_d, TradeUtil.getQtyDecimal(getBeId()));
                sumQty.put(proId, qty);
            }

            for (int i = 1; i <= table.size(); i++) {
                long proId = table.getLong(i, "proId");
                double qty = 0;
                if (sumQty.containsKey(proId)) {
                    qty = sumQty.get(proId);
                }
                int priceRec = myPriceIndex.seek(MacUtil.getIndexStr(table, i, "proId", "unitId"));
                int ratio_n = 1;
                int ratio_d = 1;
                if (priceRec > 0) {
                    ratio_n = myPrice.getInteger(priceRec, "ratioN");
                    ratio_d = myPrice.getInteger(priceRec, "ratioD");
                }
                // The total goes back into each row's unit: 30 × 1 / 12 = 2.5 for the box row and
                // 30 for the piece row, rounded to the quantity decimals.
                qty = MathLib.round(qty * ratio_d / ratio_n, TradeUtil.getQtyDecimal(getBeId()));

                table.setValue(i, "qty", qty);
            }
        }
        return table;
    }
}
