/*
 * Handles view events for a purchase order whose lines in the "mainFooter" edit table are loaded
 * from purchase requisitions, through the header lookup type "multiprqpr" and the line lookup type
 * "prqprfooter". lookupParameter narrows those lookups by header date, virtual department and
 * vendor group, and validateValue rejects lookup results that mix flow types, vendor groups or
 * virtual departments. valueChange and dialogCallback then fill empty header fields through
 * assign_header and footer rows through assign_footer, which prices each row and recalculates
 * totals through the calc delegate. Handlers share state through view variables, several named
 * from getFTName(): the edited row index, the source lookup list, the lookup types and the
 * loadRemarks flag, plus "mainTable", "calcDelegate", "upOrigin", "descOrigin", "srcModuleNames"
 * and "remTable". Later handlers read the controller and sourceBean that controllerInitialized
 * sets.
 */
package com.zaldator.erp.prq.bean.view.listener;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.IMacCalcDelegate;
import com.zaldator.erp.trdg.bean.view.module.PurchaseOrderBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.interfaces.LoadingOption;
import com.zaldator.erp.trdg.share.interfaces.ITradingHelper;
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
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

public class PurchaseOrderListener extends MacModuleRecordViewListener implements LoadingOption, ITradingHelper {
    /**
     * Bean found by name in controllerInitialized; validateValue, lookupParameter and
     * dialogCallback call its vendor group methods (loadGpCoData, getGpCoData) without a null
     * check.
     */
    PurchaseOrderBean sourceBean = null;

    /**
     * Stores the root controller as a module controller and fetches the purchase order bean, so
     * both are set before the other handlers run.
     */
    public void controllerInitialized(final ViewController rootController) {
        this.controller = (ModuleController) rootController;
        sourceBean = (PurchaseOrderBean) MacBeanUtil.getCurrentBeanInstance("trdgPurchaseOrder");
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        // The base class handles the lookup first; only a "prqprfooter" result is then enriched
        // with source data for the row the lookup was opened from, and it is merged into the same
        // table.
        super.lookupData(event);

        String lookupType = event.getLookupAction().getLookupType();
        if("prqprfooter".equals(lookupType)){
            SqlTable myTable = (SqlTable) event.getSource();
            event.setSource(appendSourceTableData(myTable, load_footer(event.getLookupAction().getRowIndex(), lookupType, myTable)));
        }

    }

    @Override
    public boolean validateValue(ValidateEvent ve) {

        // Checks run only for "mainFooter" cells whose sourceId uses "multiprqpr" or whose proId
        // uses "prqprfooter". Each failed check adds a message and returns false without reaching
        // the base validation. A null or empty lookup result skips all checks.
        UIComponent component = ve.getComponent();
        if (component.getId().equals("mainFooter")) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            if((columnName.equals("sourceId") &&
                    isIn(getVarSourceIdLookupType(),
                            new String[]{
                                    "multiprqpr"
                            }))||
                    (columnName.equals("proId") && isIn(getVarProIdLookupType(),
                            new String[]{
                                    "prqprfooter"
                            }))){
                SqlTable porList = eTable.getLookupResult();
                if (porList != null && porList.size() > 0){
                    // The flow type check compares the flowTypeId values of the chosen rows
                    // against the row's sourceType, so rows of different document types cannot be
                    // loaded together.
                    if (BsFlowUtil.checkDuplicateFlowType(getModule(), getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"), porList, "flowTypeId")){
                        MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.multipleDoctypeWarning");
                        return false;
                    }

                    // The vendor group check applies only to line lookups, because a header lookup
                    // has no single line vendor to compare.
                    if (columnName.equals("proId") && isIn(getVarProIdLookupType(),
                            new String[]{
                                    "prqprfooter"
                            }))
                    {
                        if(TradeWebUtil.multiGpCoData(porList, "venId", sourceBean.loadGpCoData(), false)){
                            MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.multipleVenWarning");
                            return false;
                        }
                    }

                    // Example: chosen rows with virDeptId 5, 5 and 7 give a distinct table of two
                    // rows, which is rejected when virtual department sourcing is on for
                    // getBeId(). A null distinct table is rejected as well.
                    SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
                    if (TradeUtil.useVirDeptSourceId(getBeId()) && (virDeptList==null || virDeptList.size()>1)) {
                        MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.differentVirDept");
                        return false;
                    }

                }
            }
        }

        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        UIComponent component = vce.getComponent();
        // Only the footer table is handled. rowIndex is the model index of the edited cell's row,
        // and both branches use it.
        if (component.getId().equals("mainFooter")) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = getTableModel(tableName);
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

            if ("proId".equals(eTable.getCellColumnName())){

                SqlTable proList = eTable.getLookupResult();
                if (proList != null && proList.size() > 0){
                    if (MacUtil.isIn(getVarProIdLookupType(),
                            new String[]{
                                    "prqprfooter"
                            }))
                    {
                        // A line lookup fills the edited row and adds further rows for the other
                        // selected lines.
                        assign_footer(rowIndex, eTable, proList);
                    }
                }
            }else
            if ("sourceId".equals(columnName)){
                SqlTable lookupList = eTable.getLookupResult();
                if (lookupList != null && lookupList.size() > 0) {
                    String lookupType = getVarSourceIdLookupType();
                    if (MacUtil.isIn(lookupType, new String[]{ "multiprqpr"})) {
                        // flowTypeId is read before assign_header, which fills it only when it is
                        // still zero, so the later comparison shows whether the header lookup
                        // changed it.
                        long bsFlowType = getMainData().getLong(1, "flowTypeId");

                        assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"),lookupList, lookupType);
                        // The row's derived values are cleared before the loading option step, so
                        // values from a previous source do not remain on the row.
                        clearMainFooterInfo(rowIndex);
                        // The list and the row index are kept as view variables because the
                        // loading option step finishes after this call returns, and dialogCallback
                        // reads the row index again.
                        setVariable(getFTName() + "_sourceId_lookupList", lookupList);
                        setVariable(getFTName() + "_rowIndex", rowIndex);
                        // The second argument is true when flowTypeId is the same before and after
                        // assign_header.
                        askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"), (bsFlowType == getMainData().getLong(1, "flowTypeId")));
                    }
                }
            }
        }
    }

    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();

        // Conditions are appended to the parameter's own list, so they are added to whatever
        // conditions the lookup already has.
        List<FormatCond> appendConds = param.getAppendConds();
        String lookupType = event.getLookupAction().getLookupType();
        if (compId.equals("mainFooter_proId_lookupType") && "prqprfooter".equals(lookupType)) {
            long venId = getMainData().getLong(1, "venId");
            if (venId != 0) {
                // Lines with venId <= 0 are kept, so lines without a vendor match any header
                // vendor. A header venId of zero adds no vendor filter.
                appendConds.add(ErpQueryUtil.simpleCond("(a.venId <= 0 or a.venId in (" + sourceBean.getGpCoData(venId) + "))"));
            }
        }
        if (compId.equals("mainFooter")) {
            // index is the footer row the lookup was opened from, and the "prqprfooter" branch
            // reads its sourceId.
            int index = event.getLookupAction().getRowIndex();
            if ("multiprqpr".equals(lookupType)) {
                // Requisitions dated after the order's tDate are excluded. The date is formatted
                // with DateLib.dateToString so that it can be used in the condition.
                appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
                }
                long venId = getMainData().getLong(1, "venId");
                if (venId != 0) {
                    // A requisition header qualifies only when at least one of its prqprt lines
                    // has no vendor or a vendor in the header vendor's group.
                    appendConds.add(ErpQueryUtil.simpleCond("a.id in (select x.hId from prqprt x where (x.venId <= 0 or x.venId in (" + sourceBean.getGpCoData(venId) + ")))"));
                }
            } else if ("prqprfooter".equals(lookupType)) {
                // Conditions on the requisition header's date and virtual department are written
                // against this field path prefix, not against the line's own fields.
                String prefix = "prqprfooter.hId.multiprqpr.";
                // A zero sourceId means no requisition is chosen on the row yet, so lines from any
                // requisition qualify.
                if (getMainFooter().getLong(index, "sourceId") != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId") + ""));
                }

                appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
                }
                long venId = getMainData().getLong(1, "venId");
                if (venId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("(a.venId <= 0 or a.venId in (" + sourceBean.getGpCoData(venId) + "))"));
                }
            }
        }
    }

    public void dialogCallback(ViewActionEvent vae) {
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        // Only the dialog named from the footer table name and "_proId_prqprfooter" is handled,
        // and other dialogs are ignored.
        if (MacUtil.isIn(dialogName, new String[]{getFTName() + "_proId_prqprfooter"})) {
            DialogObject.DialogStatus closeStatus;
            boolean checkOk = true;
            closeStatus = dialog.getCloseStatus();
            if (closeStatus == DialogObject.DialogStatus.OK) {
                // The dialog result is a map whose "data" entry holds the selected lines as a
                // SqlTable.
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                if (lookupResult != null && lookupResult.size() > 0) {
                    // The footer component is found by id so that messages and refreshes target
                    // the table in the page.
                    EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");

                    if(TradeWebUtil.multiGpCoData(lookupResult, "venId", sourceBean.loadGpCoData(), false)){
                        MacWebUtil.addValidateMessage(eTable, "ce01_trdg.multipleVenWarning");
                        checkOk = false;
                    }

                    if (checkOk) {
                        // The target row comes from the "_rowIndex" view variable that valueChange
                        // stored, not from the table's current cell.
                        assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult);

                        // The proId change handling runs after the rows are filled, so it sees the
                        // copied values, and then only the table is refreshed.
                        MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());

                        MacWebUtil.partialUpdateEditTable(eTable);
                    }
                }
            }
            // checkOk stays true when the dialog closes without OK or returns no rows, so the
            // remarks step still runs in those cases, using the "remTable" view variable.
            if (checkOk && ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks"))) {
                if (getVariable("remTable") != null){
                    assign_remarks((SqlTable) getVariable("remTable"));
                }
            }
        }
    }

    public String getVarProIdLookupType() {
        // Reads the view variable named getFTName() + "_proId_lookupType", which holds the lookup
        // type in use for the footer's proId column.
        return ConvertLib.toString(getVariable(getFTName() + "_proId" + "_lookupType"));
    }

    public String getVarSourceIdLookupType() {
        // Reads the view variable named getFTName() + "_sourceId_lookupType" for the footer's
        // sourceId column.
        return ConvertLib.toString(getVariable(getFTName() + "_sourceId" + "_lookupType"));
    }

    public void clearMainFooterInfo(int rowIndex) {
        // Clears the edited row of the main footer and passes no lot table.
        clearMainFooterInfo(getMainFooter(), null, rowIndex);
    }

    public void clearMainFooterInfo(SqlTable mFooter, SqlTable mLotno, int rowIndex) {
        // Shared clearing runs first, and then pproId is reset, because assignedFooterLookupData
        // sets it for purchase order lines.
        TradeBeanUtil.clearMainFooterInfo(mFooter, mLotno, rowIndex);
        mFooter.setValue(rowIndex, "pproId", 0);
    }

    public void askLoadingOption(String sourceType, boolean changedFlowType) {
        // Module configuration for the source type decides whether the user is asked. When asked,
        // this listener is passed as the helper that the dialog reports back to. Otherwise the
        // options are applied directly.
        if (needAskLoadingOption(sourceType)){
            TradeWebUtil.askLoadingOption(this, getModule(), getFTName(), sourceType, changedFlowType);
        }else{
            TradeWebUtil.handleLoadingProOption(getModule(), getFTName(), sourceType, changedFlowType);
        }
    }

    public boolean needAskLoadingOption(String sourceType) {
        return TradeBeanUtil.needAskLoadingOption(getModule(), sourceType);
    }

    /**
     * Adds no options of its own to the loading option dialog.
     */
    public void additionOption(CawDialog dialog) {
    	
    }

    /**
     * Discounts are not loaded from the source documents by this listener.
     */
    public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList) {

    }

    public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
        // Remarks are copied only when the source type is "prqPr".
        if(isIn(sourceType, new String[]{
                    "prqPr"  //Purchase Requisition
                }))
        {
            if (lookupSourceIdList != null && lookupSourceIdList.size()>0){
                // Example: ids 12 and 15 build "12,15,", and removing the trailing comma gives the
                // condition id in (12,15). The length check guards the substring against an empty
                // list.
                String idList = "";
                for (int i=1; i<=lookupSourceIdList.size(); i++) {
                    idList += lookupSourceIdList.getLong(i, "id") + ",";
                }
                if (idList.length()>0){
                    SqlTable remTable = ErpQueryUtil.searchDataByCond("prqrempr", " id in (" + idList.substring(0, idList.length()-1) + ")");
                    assign_remarks(remTable);
                }
            }
        }
    }

    /**
     * Does nothing here, because assign_footer fills the footer rows when lines are chosen.
     */
    public void updateMainFooterBySourceId(EditTable eTable, boolean changedFlowType) {

    }

    private void assign_remarks(SqlTable remTable){
        // Row 1 of the "rempo" entity receives the remarks. The plain remarks field takes the
        // value from the last row of remTable, and the translated fields are set from rows 1 to
        // size.
        SqlTable rempo = getEntity().getData("rempo");
        if (remTable != null && remTable.size() > 0){
            rempo.setValue(1, "remarks", remTable.getValue(remTable.size(), "remarks"));
            MacBeanUtil.setI18nTextFieldValue(rempo, remTable, "rem", "desc", "rempo", "remarks", 1, remTable.size());
            WebUtil.update(new String[]{"rempo_remarks"});
        }
    }

    public int getQtyDecimal() {
        // Number of decimal places used to round quantities, including the quantity that
        // assign_footer copies from outQty.
        return TradeUtil.getQtyDecimal(getBeId(), getModule());
    }

    public IMacCalcDelegate getCalcDelegate() {
        // Returns the delegate stored as the "calcDelegate" view variable. assign_footer calls it
        // directly, so the variable must be set before lines are loaded.
        return (IMacCalcDelegate) getVariable("calcDelegate");
    }

    public boolean needUsePriceOrigin(String sourceType, long headerFlowTypeId, long sourceFlowTypeId) {
        // Decides from the module, the source type and the header and source flow types whether
        // unit prices come from the price origin instead of the source line.
        return TradeBeanUtil.needUsePriceOrigin(controller.getModule(), sourceType, headerFlowTypeId, sourceFlowTypeId);
    }

    public boolean needUseDescOrigin(String sourceType, long headerFlowTypeId, long sourceFlowTypeId) {
        // Makes the same decision as needUsePriceOrigin, but for the description fields.
        return TradeBeanUtil.needUseDescOrigin(controller.getModule(), sourceType, headerFlowTypeId, sourceFlowTypeId);
    }

    public String getSourceKeyLookupType(String sourceType) {
        return BsFlowUtil.getSourceKeyLookupType(getModule(), sourceType);
    }

    public String getSourceTranLookupType(String sourceType) {
        return BsFlowUtil.getSourceTranLookupType(getModule(), sourceType);
    }

    public void assignedFooterLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
        // Only the "pot" table is handled. Example: a line from source type "prqPr" with proId 40
        // gets pproId 40, while another source type that supplies pproId passes that value
        // through.
        if (tableName.equals("pot")){
            if (lookupResult.isFieldExist("pproId") && !isIn(getMainFooter().getValueStr(tarIndex, "sourceType"), new String[]{"prqPr"})) //Must not be Purchase Requisition
            {
                getMainFooter().setValue(tarIndex, "pproId", lookupResult.getLong(rowIndex, "pproId"));
            } else {
                getMainFooter().setValue(tarIndex, "pproId", lookupResult.getLong(rowIndex, "proId"));
            }
        }
    }

    private void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
        if (lookupResult != null && lookupResult.size() > 0) {
            // "mainTable" is a view variable, and seek returns the index of its row whose orderId
            // matches the first lookup row. Header values and the flow type are taken from that
            // one row.
            SqlTable mainTable = (SqlTable) getVariable("mainTable");
            int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);
            // A venId column is added so that the matched row can carry the first positive vendor
            // of the chosen lines into assign_header. A vendor of zero or less is skipped.
            mainTable.addField(new SqlTableField("venId", Long.class));
            // take the first positive vendor of the lookup rows
            for (Iterator iterator = lookupResult.iterator(); iterator.hasNext();) {
                // The iterator yields row indexes as Integer values, not row objects.
                int i = (Integer) iterator.next();
                if (lookupResult.getLong(i, "venId") > 0){
                    mainTable.setValue(incRow, "venId", lookupResult.getLong(i, "venId"));
                    break;
                }
            }

            String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
            boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
            // copyRow passes only the matched row, so assign_header reads it as row 1. The empty
            // lookup type selects the plain display fields such as "staff".
            assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable),"");
            EditTableModel tableModel = getTableModel("pot");
            // The cell cursor is moved back to the edited row and that row is redrawn, because
            // assign_header may have changed header values that the row shows.
            eTable.setCellRowid(tableModel.getRowId(rowIndex));
            eTable.fireTableRowUpdate(eTable.getCellRowid());
            long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
            long flowTypeId = BsFlowUtil.getFlowTypeId(controller.getModule(), sourceType, SqlTableLib.copyRow(incRow, mainTable), "flowTypeId");
            boolean usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
            boolean useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);
            boolean nedRefCode = false;
            String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
            int currentIndex = rowIndex;
            List<Integer> rowIndexs = ListLib.newList();
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (i != 1) {
                    // Row 1 fills the edited row. Each later lookup row needs a new table row, and
                    // if the add action is refused that lookup row is skipped and left out of
                    // rowIndexs.
                    boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) {
                        continue;
                    }
                    currentIndex = eTable.getNewIndex();
                }
                rowIndexs.add(currentIndex);

                getMainFooter().setValue(currentIndex, "sourceType", sourceType);
                getMainFooter().setValue(currentIndex, "loadOutQty", loadOutQty);

                getMainFooter().setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
                getMainFooter().setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));

                getMainFooter().setValue(currentIndex, "proId", lookupResult.getLong(i, "proId"));
                getMainFooter().setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
                getMainFooter().setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));
                // Set once any filled row has an empty refCode, which triggers the purchase
                // reference code handling after the loop.
                if (!nedRefCode && StringLib.isEmpty(getMainFooter().getValueStr(currentIndex, "refCode"))) {
                    nedRefCode = true;
                }

                Date tranDate = (Date) getMainData().getValue(1, "tDate");
                Date dDate = (Date) lookupResult.getValue(i, "dDate");
                // Example: a tDate of the 10th and a dDate of the 8th store the 10th. A null dDate
                // also falls back to tDate, so the due date never precedes the order date.
                if (dDate != null && !dDate.before(tranDate)) {
                    getMainFooter().setValue(currentIndex, "dDate", dDate);
                } else {
                    getMainFooter().setValue(currentIndex, "dDate", tranDate);
                }
                // outQty is rounded to getQtyDecimal() places, so 2.3456 with two places gives
                // 2.35.
                getMainFooter().setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
                // Price not from the origin: the delegate takes the price from the source row,
                // with !useDescOrigin as its flag. Price from the origin but description not: only
                // the description comes from the source row. When both come from the origin, the
                // batch after the loop handles them.
                if (!usePriceOrigin) {
                    getCalcDelegate().efe_mainfooter_up(!useDescOrigin, currentIndex, lookupResult, i, false);
                } else if (!useDescOrigin) {
                    getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
                }
                getMainFooter().setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
                getMainFooter().setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
                getMainFooter().setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));

                // Display values for the source key lookup and the unit lookup are cached from
                // lookup row i, using the field prefixes "st_" and "unit".
                MacBeanUtil.setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
                MacBeanUtil.setLookupShow(true, unitIdLookup, lookupResult, i, "unit");
                // The lot and the sub footer key are generated per row after the row's values are
                // set.
                TradeBeanUtil.generateLOT(currentIndex, getMainFooter());
                MacUtil.genSubFooterkey(currentIndex, getMainFooter());

                // The table model gets a chance to copy further lookup fields into the new row.
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
            }


            // Only rows that were actually filled are passed on, because refused row additions are
            // not in rowIndexs.
            autoAssignLockMat(rowIndexs);
            SqlTable priceList = null;
            if (usePriceOrigin || useDescOrigin) {
                String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
                String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
                // When only one origin applies, the other is copied from it so that one
                // multi_get_price call serves both. For example, a price origin alone sets
                // descOrigin to upOrigin.
                if (!usePriceOrigin) {
                    upOrigin = descOrigin;
                } else if (!useDescOrigin) {
                    descOrigin = upOrigin;
                }

                // A single price lookup for the header vendor covers every filled row at once,
                // instead of one lookup per row.
                priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "venId"), MacPriceUtil.buildFooterTable(getMainFooter(), rowIndexs, new String[]{}), upOrigin, descOrigin);
            }
            for (int i : rowIndexs) {
                if (priceList != null) {
                    // Origin prices are applied only when the header rate is non-zero. With a zero
                    // rate, only the description is applied, and only if useDescOrigin is set.
                    if (usePriceOrigin && getMainData().getDouble(1, "rate") != 0) {
                        getCalcDelegate().efe_mainfooter_up(useDescOrigin, i, priceList);
                    } else if (useDescOrigin) {
                        getCalcDelegate().efe_mainfooter_desc(i, priceList);
                    }
                }

                // Every filled row is recalculated whether or not origin prices were found, and
                // then the invoice totals are calculated once.
                getCalcDelegate().calc_a_mainfooter_up(i);
            }
            getCalcDelegate().calc_invamt();

            // The whole table is redrawn only when checkFlowTypeId returns true for the header
            // flow type and "srcModuleNames".
            if(TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(), ConvertLib.toString(getVariable("srcModuleNames")), getMainFooter())){
                eTable.fireTableDataChanged();
            }

            if(nedRefCode) {
                TradeWebUtil.handlePurchaseRefcode(true, getBeId(), getMainData().getLong(1, "venId"),
                        (Date) getMainData().getValue(1, "tDate"), ConvertLib.toString(getVariable("descOrigin")), getMainFooter(),
                        rowIndexs, "mainFooter");
            }
        }
    }

    public void assign_header(String sourceType, SqlTable lookupList, String lookupType) {
        // Fills all empty header fields, not only the flow type.
        assign_header(sourceType, lookupList, lookupType, false);
    }

    public void assign_header(String sourceType, SqlTable lookupList, String lookupType, boolean flowTypeOnly) {
        // Only header fields that are still zero are filled, always from row 1 of lookupList. With
        // flowTypeOnly, only flowTypeId is considered. Each filled field also gets cached display
        // data and a component refresh.
        if (lookupList != null && lookupList.size() != 0) {
            if (getMainData().getLong(1, "flowTypeId") == 0) {
                Long flowTypeId = BsFlowUtil.getFlowTypeId(controller.getModule(), sourceType, lookupList, "flowTypeId");
                if (flowTypeId != 0l) {
                    getMainData().setValue(1, "flowTypeId", flowTypeId);
                    // "srcModuleNames" is stored here and read by checkFlowTypeId in
                    // assign_footer.
                    setVariable("srcModuleNames", MacBeanUtil.getSrcModuleNames(flowTypeId, controller.getModule()));
                    String myLookupType = MacWebUtil.getLookupType(getMTName() + "_flowTypeId");
                    // An empty lookup type reads display values from plain fields. Otherwise it
                    // reads them from paths such as "multiprqpr.flowTypeId.bsFLowType.".
                    String dataField = lookupType.isEmpty() ? "flowType" : (lookupType + ".flowTypeId.bsFLowType.");
                    MacBeanUtil.setLookupShow(false, myLookupType, lookupList, 1, dataField);
                    WebUtil.update(new String[]{getMTName() + "_flowTypeId"});
                }
            }
            // venId is copied only when both the header and the lookup list have that field, and
            // only while the header vendor is zero.
            if (!flowTypeOnly && getMainData().isFieldExist("venId") && getMainData().getLong(1, "venId") == 0 && lookupList.isFieldExist("venId")) {
                getMainData().setValue(1, "venId", lookupList.getValue(1, "venId"));
                String myLookupType = MacWebUtil.getLookupType(getMTName() + "_venId");
                // The vendor's lookup data is fetched only when it is not already cached for this
                // lookup type.
                if (!MacUtil.containsDtoKey(myLookupType, lookupList.getLong(1, "venId"))){
                    StLookupLib.getDto(myLookupType, lookupList.getLong(1, "venId"));
                }

                WebUtil.update(new String[]{getMTName() + "_venId"});
            }
            if (!flowTypeOnly && getMainData().getLong(1, "staffId") == 0) {
                getMainData().setValue(1, "staffId", lookupList.getValue(1, "staffId"));
                String myLookupType = MacWebUtil.getLookupType(getMTName() + "_staffId");
                String dataField = lookupType.isEmpty() ? "staff" : (lookupType + ".staffId.staff.");
                MacBeanUtil.setLookupShow(false, myLookupType, lookupList, 1, dataField);
                WebUtil.update(new String[]{getMTName() + "_staffId"});
            }
            if (!flowTypeOnly && getMainData().getLong(1, "cnDeptId") == 0) {
                getMainData().setValue(1, "cnDeptId", lookupList.getValue(1, "cnDeptId"));
                String myLookupType = MacWebUtil.getLookupType(getMTName() + "_cnDeptId");
                String dataField = lookupType.isEmpty() ? "cnDept" : (lookupType + ".cnDeptId.dept.");
                MacBeanUtil.setLookupShow(false, myLookupType, lookupList, 1, dataField);
                WebUtil.update(new String[]{getMTName() + "_cnDeptId"});
            }
            if (!flowTypeOnly && getMainData().getLong(1, "virDeptId") == 0) {
                getMainData().setValue(1, "virDeptId", lookupList.getValue(1, "virDeptId"));
                String myLookupType = MacWebUtil.getLookupType(getMTName() + "_virDeptId");
                String dataField = lookupType.isEmpty() ? "virDept" : (lookupType + ".virDeptId.virDept.");
                MacBeanUtil.setLookupShow(false, myLookupType, lookupList, 1, dataField);
                WebUtil.update(new String[]{getMTName() + "_virDeptId"});
            }
            // Filling manId also fills position. The display object is built by hand with the code
            // and the description taken from the same field, trying the "cust" path first and then
            // the "vent" path.
            if (!flowTypeOnly && getMainData().getLong(1, "manId") == 0 && lookupList.isFieldExist("manId")) {
                getMainData().setValue(1, "manId", lookupList.getValue(1, "manId"));
                getMainData().setValue(1, "position", lookupList.getValue(1, "position"));
                String myLookupType = MacWebUtil.getLookupType(getMTName() + "_manId");
                if (!MacUtil.containsDtoKey(myLookupType, lookupList.getLong(1, "manId"))){
                    StLookupDto dto = new StLookupDto();
                    dto.setId(lookupList.getLong(1, "manId"));
                    if (lookupType.isEmpty()){
                        dto.setCode(lookupList.getString(1, "manCode"));
                        dto.setDesc(lookupList.getString(1, "manCode"));
                    }else{
                        String dataField = lookupType + ".manId.cust.man";
                        if (!lookupList.isFieldExist(dataField)){
                            dataField = lookupType + ".manId.vent.man";
                        }
                        dto.setCode(lookupList.getString(1, dataField));
                        dto.setDesc(lookupList.getString(1, dataField));
                    }
                    StLookupLib.cacheDto(myLookupType, dto);
                }

                WebUtil.update(new String[]{getMTName() + "_manId", getMTName() + "_position"});
            }
        }
    }

    /**
     * The bean is looked up again instead of using sourceBean, and nothing happens when no
     * instance is found.
     */
    public void autoAssignLockMat(List<Integer> rowIndexs) {
        PurchaseOrderBean instance = (PurchaseOrderBean) MacBeanUtil.getCurrentBeanInstance("trdgPurchaseOrder");
        if (instance != null) {
            instance.autoAssignLockMat(rowIndexs);
        }
    }

    public SqlTable appendSourceTableData(SqlTable myTable, SqlTable sourceTable) {
        // All source fields are added to myTable first, so that copied rows have columns to land
        // in.
        for (SqlTableField field : sourceTable.getFields()) {
            myTable.addField(field);
        }

        Map<String, Integer> keyMap = new HashMap<String, Integer>();
        for (int rec = 1; rec <= myTable.size(); ++rec) {
            // Rows are keyed by hId, proId and lot joined with "^v^". A duplicate key keeps the
            // last row with that key.
            String key = myTable.getValueStr(rec, "hId") + "^v^" + myTable.getValueStr(rec, "proId") + "^v^" + myTable.getValueStr(rec, "lot");
            keyMap.put(key, rec);
        }

        for (int rec = 1; rec <= sourceTable.size(); ++rec) {
            // Source rows are keyed by orderId in place of hId. Example: orderId 7, proId 40 and
            // lot "2" give "7^v^40^v^2", and that source row overwrites the myTable row with the
            // same key. Source rows without a match are dropped.
            String key = sourceTable.getValueStr(rec, "orderId") + "^v^" + sourceTable.getValueStr(rec, "proId") + "^v^" + sourceTable.getValueStr(rec, "lot");
            if (keyMap.containsKey(key)) {
                SqlTableLib.copyRow(rec, sourceTable, keyMap.get(key), myTable);
            }
        }

        return myTable;
    }

    public SqlTable load_footer(final int rowIndex, final String lookupType, final SqlTable searchTable) {
        String sourceType = "";
        // Without a footer or a sourceType field, the source type stays empty.
        if (getMainFooter() != null && getMainFooter().isFieldExist("sourceType")) {
            sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        }
        LoadDataHelper outHelper = null;
        // A load helper is used only when a flow item exists for the source type, its module is
        // not the flow's skip module, and the lookup type is the item's key lookup type.
        BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
        if (item != null) {
            String sourceModule = item.getModule();
            if (!sourceModule.equals(BsFlowUtil.getBsFlow(getModule()).getSkipModule())) {
                if (lookupType.equals(item.getKeyLookupType())) {
                    outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
                }
            }
        }
        if (outHelper != null) {
            return outHelper.getLookupData(lookupType, searchTable, this);
        }

        // In every other case the search result is returned unchanged.
        return searchTable;
    }

    public int getUpDecimal(){
        // Decimal places from TradeUtil.getUpDecimal for getBeId().
        return TradeUtil.getUpDecimal(getBeId());
    }

    public int getUcDecimal(){
        // Decimal places from TradeUtil.getUcDecimal for getBeId().
        return TradeUtil.getUcDecimal(getBeId());
    }
}
