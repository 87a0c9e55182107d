/*
 * Drives the packing-list screen as a JSF view-scoped bean. It edits a header record (row 1 of the
 * main data), a footer table "packt" whose rows give product, quantity and a carton range
 * sctn..ectn, and a remarks record "rempack". Framework callbacks for lifecycle, lookups,
 * validation, value changes, actions and dialogs all end in reCalcTtlValue, which rebuilds the
 * carton, weight, volume and quantity totals kept as controller variables. A header change that
 * would invalidate footer rows (customer, currency, virtual department) first stores the old value
 * in a variable and asks for confirmation. dialogCallback then either applies the change or
 * restores that stored value.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.component.form.inputcombo.InputCombo;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * One instance serves one page view, so variables stored before a dialog opens, such as oldCusId
 * or the footer row index, are still present when dialogCallback handles the answer.
 */
@ManagedBean(name = "trdgPackingList")
@ViewScoped
public class PackingListBean extends MacCalcModuleBean {

    private static final long serialVersionUID = 1L;

    /**
     * A newly created document gets the same footer fields, totals and disabled states as a loaded
     * one.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Re-prepares only when the read action reports a true status; a missing status defaults
        // to false, and then the page state is left untouched.
        if ((boolean)action.getDataOrDefault(ModuleAction.ActionParam.status, false))
            prepareData(action);
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * Shared setup after create, read and refresh. It zeroes the totals, recomputes them from the
     * footer when an entity exists, adds the footer's helper fields, refreshes the unit labels and
     * locks the header fields that chkload reports as no longer editable.
     */
    private void prepareData(ModuleAction action){
        // Zeroing first keeps the summary at zero when there is no entity, because reCalcTtlValue
        // is then skipped and would not overwrite earlier values.
        controller.setVariable("ttlCarton", 0D);
        controller.setVariable("ttlMT", 0D);
        controller.setVariable("ttlGW", 0D);
        controller.setVariable("ttlNW", 0D);
        controller.setVariable("ttlQty", 0D);

        controller.setVariable("footerTableName", "packt");
        enableRateField();
        SqlEntity entity = getEntity();
        if(entity != null) {
            reCalcTtlValue();
            setCurSym();
        }

        if( getMainData().getLong(1, "locId") != 0){
            setLookupShow("approvedLoc", getDefaultLocDto());
        }

        // The "packed" flag is a working column used only by the btn_reCalPackUnit split to skip
        // rows it has already handled.
        getMainFooter().addField(new SqlTableField("packed", Boolean.class));

        // Guarded so a footer that already carries packingUnitId keeps its column; footerDefault
        // and the packingUnitId header change both rely on it.
        if (!getMainFooter().isFieldExist("packingUnitId")) {
            getMainFooter().addField(new SqlTableField("packingUnitId", Long.class));
        }

        refreshWeightUnitMess();
        // The carton total is shown with the header's packing unit, so the unit is published as a
        // variable and the ttlCarton component is redrawn.
        setVariable("ttlCtnUnitId", getMainData().getLong(1, "packingUnitId"));
        WebUtil.update("ttlCarton");
        
        // When chkload returns true, flow type, customer, currency and rate are locked together.
        // The virtual department joins them only when the business entity uses it as a source key.
        final boolean isDisable = chkload();	
        WebUtil.setDisabled(isDisable, getMTName() + "_flowTypeId" ,getMTName() + "_cusId",
                getMTName() + "_curId" ,getMTName() + "_rate");
        WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()) ,getMTName() + "_virDeptId");
    }
    
    /**
     * Reads a controller variable as a double through ConvertLib; validateValue uses it to bound
     * the deposit by the current carton total.
     */
    private double getDoubleVar(String key) {
    	return ConvertLib.toDouble(controller.getVariable(key));
    }

    /**
     * Totals are rebuilt right before saving, so edits that skipped a recalculation are still
     * reflected.
     */
    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        reCalcTtlValue();
    }

    /**
     * Only deleting packt rows changes cartons, weights or quantities, so other footer tables do
     * not trigger a recalculation.
     */
    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if ("packt".equals(tableName)) {
            reCalcTtlValue();
        }
    }

    /**
     * Adds search conditions to lookups before they run. The salesman lookup is limited to the
     * chosen customer. The main-footer source lookups are limited to documents that match the
     * header and are not yet packed by another packing list.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        final String compId = event.getComponentId();
        if("dcur".equals(event.getLookupAction().getLookupType())){
            setlookupParameter(param, "dcur");
        }else if((getMTName() + "_manId").equals(compId) && "salesMan".equals(event.getLookupAction().getLookupType())) {
            // The customer id is passed as text; with no customer it becomes "0".
            appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
        }
        else if ("mainFooter".equals(compId)) {
            int index = event.getLookupAction().getRowIndex();
            String sourceType, lookupType = event.getLookupAction().getLookupType();
            // multisi and sifooter search sales invoices, recorded as source type "siso"; every
            // other main-footer lookup type is treated as a delivery note, "dn".
            sourceType = ("multisi".equals(lookupType)||"sifooter".equals(lookupType))? "siso" : "dn";
            // Header-level lookups pick whole documents. They must be dated on or before the
            // packing list date and match its customer group, currency and, when enabled, virtual
            // department. A zero id skips that filter.
            if ("multisi".equals(lookupType) || "multidn".equals(event.getLookupAction().getLookupType())) {
                appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                final long cusId = getMainData().getLong(1, "cusId");
                // getGpCoData widens the customer filter to the customer's related group, so
                // sources of linked customers are also offered.
                if(cusId != 0) {appendConds.add(ErpQueryUtil.simpleCond("cusId", "in", getGpCoData(cusId))); }
                final long curId = getMainData().getLong(1, "curId");
                if (curId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                }
                final long virDeptId = getMainData().getLong(1, "virDeptId");
               if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
                }
                // Hides documents already used as a source by a packt row of a different packing
                // list (pt.hId differs from this header id). Rows of the document being edited do
                // not block a source, so it can be reselected.
                appendConds.add(
                        ErpQueryUtil.simpleCond("not exists (select * from packt as pt"
                                + " where pt.sourceType = '"+ sourceType +"' and pt.sourceId = #" + lookupType + "#.id "
                                + " and pt.beId = @beId and pt.hId != " + getMainData().getLong(1, "id") + ")" ));
               
            } else if ("sifooter".equals(lookupType) || "dnfooter".equals(lookupType)) {
                // Footer-level lookups return detail lines, so header filters reach the parent
                // document through this path prefix, e.g. "sifooter.hId.multisi.tDate".
                String prefix = "sifooter".equals(lookupType)? "sifooter.hId.multisi." : "dnfooter.hId.multidn.";
                // If the row already names a source document, only that document's lines are
                // offered.
                if (getMainFooter().getLong(index, "sourceId") != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId") + ""));
                }
                appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                final long cusId = getMainData().getLong(1, "cusId");
                if(cusId != 0) {appendConds.add(ErpQueryUtil.simpleCond(prefix + "cusId", "in", getGpCoData(cusId))); }
                final long curId = getMainData().getLong(1, "curId");
                if (curId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
                }
                final long virDeptId = getMainData().getLong(1, "virDeptId");
               if(TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0){
                    appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId+""));
                }
                // Same exclusion as above, but keyed on the line's parent id (hId), because these
                // results are detail lines and not documents.
                appendConds.add(
                        ErpQueryUtil.simpleCond("not exists (select * from packt as pt"
                                + " where pt.sourceType = '"+ sourceType +"' and pt.sourceId = #" + lookupType + "#.hId "
                                + " and pt.beId = @beId and pt.hId != " + getMainData().getLong(1, "id") + ")" ));
            } 
        }
    }

    /**
     * Returning false rejects the new value. Header checks: rate must be positive, depoRate must
     * lie between 0 and 100 inclusive, and deposit must lie between 0 and the current ttlCarton
     * variable.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        final UIComponent component = ve.getComponent();
        final Object value = ve.getNewValue();
        String id = component.getId();
        if((getMTName() + "_rate").equals(id)){
            return ConvertLib.toDouble(value) > 0;
        }else if((getMTName() + "_depoRate").equals(id)){
            return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
        }else if ((getMTName() + "_deposit").equals(id)){
            // Example: with ttlCarton 12, a deposit of 12 passes and 12.5 fails.
            return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= getDoubleVar("ttlCarton");
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) ve.getComponent();
            String columnName = eTable.getCellColumnName();
            if ("packt".equals(eTable.getTableName())) {
                if ("refCode".equals(columnName)) {
                    // A typed reference code that matches no lookup row is rejected only when
                    // isCusRefCtrl() is true; otherwise free text is allowed.
                    if (StringLib.isNotEmpty(ve.getNewValue().toString()) && MacSqlTableLib.isEmptyTable(eTable.getLookupResult())) {
                        return !isCusRefCtrl();
                    }
                } else if (columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[]{"multidn", "multisi"}) ||
                columnName.equals("proId") && isIn( getVarProIdLookupType(), new String[]{"sifooter", "dnfooter"})) {
                    // Reached for a sourceId edit under a multidn or multisi lookup, or a proId
                    // edit under a sifooter or dnfooter lookup (&& binds before ||). The checks
                    // run in order, and the first one that fails sets its message.
                    SqlTable porList = eTable.getLookupResult();
                    if (porList != null && porList.size() > 0) {
                        // Rejects a selection whose rows carry more than one flow type for this
                        // row's source type.
                        if (BsFlowUtil.checkDuplicateFlowType((getModule()), getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"), porList, "flowTypeId")) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.multipleDoctypeWarning");
                            return false;
                        } else if (TradeWebUtil.multiGpCoData(porList, "cusId", loadGpCoData())) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.multipleCusWarning");
                            return false;
                        }
                        // All selected rows must share one currency; a null distinct table is
                        // treated as a failure as well.
                        SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
                        if (curList == null || curList.size() > 1) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.differentCurSO");
                            return false;
                        }

                       // The single virtual-department rule applies only when the business entity
                       // uses it as a source key.
                       SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
                        if (TradeUtil.useVirDeptSourceId(getBeId()) && (virDeptList == null || virDeptList.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.differentVirDept");
                            return false;
                        }
                    }
                }
            }
        }
        // Anything not rejected above is passed on to the parent class for its own checks.
        return super.validateValue(ve);
    }

    /**
     * Handles toolbar and page commands after the parent class has processed them.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            // A command shaped like "add_X_Y" passes X and Y to addRemark, which targets the
            // rempack record.
            MacBeanUtil.addRemark(splits[1], getEntity().getData("rempack"), "rempack", splits[2], getBeId());

        } else if (command.equals("btn_reCalPackUnit")) {
            // Recalculates carton numbering. Numbering runs per product starting at 1, and a row
            // whose quantity does not fill whole cartons is split into a full-carton row plus a
            // one-carton remainder row.
            final SqlTable packt = getMainFooter();
            ITableDelete delete;
            // Removes blank rows first (no product and no source) so they cannot take carton
            // numbers; one new blank row is added back at the end.
            delete = new TableDeleteAdapter(packt) {
                @Override
                public boolean condition() {
                    return packt.getLong(srcRow, "proId") == 0
                            && packt.getLong(srcRow, "sourceId") == 0;
                }
            };
            delete.action();
            // Maps product id to the last carton number used for it; a product not yet seen starts
            // at 0, so its first carton is 1.
            Map<Long, Integer> productCarton = new HashMap<Long, Integer>();
            int footerSize = packt.size();
            // footerSize is read once and raised as rows are added, so the loop also reaches new
            // remainder rows. Those are already marked packed and are skipped.
            for (int i = 1; i <= footerSize; i++) {
                long proId = packt.getLong(i, "proId");
                if (proId != 0 && !packt.getBoolean(i, "packed")) {
                    if (productCarton.get(proId) == null) {
                        productCarton.put(proId, 0);
                    }
                    // The next carton for this product starts right after the last one used for
                    // it.
                    int sctn = productCarton.get(proId) + 1;
                    double perCtn = packt.getDouble(i, "perCtn");
                    double needToPack = packt.getDouble(i, "qty");

                    //perCtn is empty
                    if (perCtn == 0) {
                        // Without a per-carton quantity, the whole row takes exactly one carton.
                        packt.setInteger(i, "sctn", sctn);
                        packt.setInteger(i, "ectn", sctn);
                        packt.setInteger(i, "ctn", 1);
                        productCarton.put(proId, sctn);
                    } else {
                        // Example: qty 25, perCtn 10, first row of its product. floor(2.5)=2
                        // cartons, sctn 1, ectn 2, qty 20, residual 5. A new row then gets carton
                        // 3 with perCtn 5, ctn 1, qty 5, and the product's last carton becomes 3.
                        double tempNoPackUnit = Math.floor(needToPack / perCtn);
                        // A quantity smaller than one carton still takes one carton. The residual
                        // is then not positive, so no remainder row is added.
                        if (tempNoPackUnit == 0) {
                            tempNoPackUnit = 1;
                        }
                        double residual = needToPack - (perCtn * tempNoPackUnit);
                        double qty = perCtn * tempNoPackUnit;
                        int ectn = (int) (sctn + tempNoPackUnit - 1);
                        packt.setInteger(i, "sctn", sctn);
                        packt.setInteger(i, "ectn", ectn);
                        packt.setInteger(i, "ctn", (int) tempNoPackUnit);
                        packt.setDouble(i, "qty", qty);
                        packt.setBoolean(i, "packed", true);
                        productCarton.put(proId, ectn);
                        // The remainder row copies the source row and then gets its own lot and
                        // sub-footer key, so it does not share identity values with the copied
                        // row.
                        if (residual > 0) {
                            int newRowIndex = packt.addRow();
                            SqlTableLib.copyRow(i, packt, newRowIndex, packt);
                            int subSctn = productCarton.get(proId) + 1;
                            packt.setValue(newRowIndex, "sctn", subSctn);
                            packt.setValue(newRowIndex, "ectn", subSctn);
                            packt.setValue(newRowIndex, "perCtn", residual);
                            packt.setValue(newRowIndex, "ctn", 1);
                            packt.setValue(newRowIndex, "qty", residual);
                            packt.setValue(newRowIndex, "packed", true);
                            footerSize++;
                            productCarton.put(proId, subSctn);
                            TradeBeanUtil.generateLOT(newRowIndex, packt);
                            MacUtil.genSubFooterkey(newRowIndex, packt);
                        }
                    }
                }
            }
            // Clears the working flags so the next recalculation processes every row again.
            resetPackedChecking();
            // Sorts by source, then product, then start carton, so each product's rows come out in
            // carton order.
            MacSqlTableLib.changeOrder(packt, new String[]{"sourceId", "proId", "sctn"}, new Boolean[]{true, true, true});
            // The trailing blank row takes the defaultSourceType variable, giving the user a ready
            // entry line.
            final int pt = packt.addRow();
            packt.setValue(pt, "sourceType", ConvertLib.toString(getVariable("defaultSourceType")));
            reCalcTtlValue();
            MacWebUtil.reloadEditTable("mainFooter");
        }  else if ("refresh_weightUnit".equals(command) || "refresh_measUnit".equals(command)) {
            refreshWeightUnitMess();
            reCalcTtlValue();
        }
        else if ("langChanged".equals(command)) {
            refreshWeightUnitMess();
        }

    }

    /**
     * Looks up the display label of the selected weight and measure options and stores them as
     * weightUnitMess and measUnitMess. A missing component or an unmatched value leaves the label
     * empty.
     */
    private void refreshWeightUnitMess() {

        final InputCombo weightCombo  = (InputCombo) (Object) WebUtil.findComponent("mainpack_weightUnit");
        setVariable("weightUnitMess", "");
        if (weightCombo != null) {
            Collection<ComboOption> comboList = weightCombo.getDataOption();
            String weightVal = ConvertLib.toString(weightCombo.getValue());
            if (comboList != null && comboList.size() > 0) {
                for (ComboOption co : comboList) {
                    // Option values are compared as text, because the combo value is converted
                    // with ConvertLib.toString.
                    if (co.getValue().equals(weightVal)) {
                        setVariable("weightUnitMess", co.getLabel());
                        break;
                    }
                }
            }
        }

        final InputCombo measCombo  = (InputCombo) (Object) WebUtil.findComponent("mainpack_measUnit");
        setVariable("measUnitMess", "");
        if (measCombo != null) {
            Collection<ComboOption> comboList = measCombo.getDataOption();
            String weightVal = ConvertLib.toString(measCombo.getValue());
            if (comboList != null && comboList.size() > 0) {
                for (ComboOption co : comboList) {
                    if (co.getValue().equals(weightVal)) {
                        setVariable("measUnitMess", co.getLabel());
                        break;
                    }
                }
            }
        }

        // The summary components are redrawn so the totals show the new unit labels.
        updateSummaryUI();
    }

    /**
     * Reacts to edits after the parent class has handled them: header fields first, then packt
     * cells, by column.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        final UIComponent component = vce.getComponent();
        if ((getMTName() + "_manId").equals(component.getId())) {
            // Choosing a salesman loads the customer contact into the header.
            MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", (Long) vce.getNewValue(), true);
        } else if ((getMTName() + "_cusId").equals(component.getId())) {
            // The old customer id is saved so a refusal in a later dialog can restore it.
            setVariable("oldCusId", (long)vce.getOldValue());
            // A customer flagged by efe_check_cli_status triggers a "blackStatus" confirmation
            // naming the customer code. The rest of the change continues in dialogCallback.
            if(ErpQueryUtil.efe_check_cli_status(((LookupField) (Object) component).getLookupType(), (Long) vce.getNewValue())){
                StLookupDto dto = getLookupDto(((LookupField) (Object) component).getLookupType(), ConvertLib.toLong(vce.getNewValue()));
                WebUtil.askif("blackStatus", null , CawGlobal.getMess("ce01_core.useBlackList")
                        .replace("%1", CawGlobal.getMess("ce01_core.cus")).replace("%2", dto.getCode()), "");
            }else{	
	            // With footer rows present, the user must confirm clearing rows that no longer
	            // match the customer; otherwise the customer is applied at once.
	            if (hasTableData()) {
                    askClearUnmatchCusData("changeCus");
	            } else {
	                assign_cus(false);
	            }
            }
        } else if( (getMTName() + "_curId").equals(component.getId())){
            // A currency change invalidates every footer row, so with data present the whole table
            // is offered for clearing.
            setVariable("oldCurId", (long) vce.getOldValue());
            if(hasTableData()){
                askClearTableData("changeCur");
            }else{
            	assign_cur();
            }
       } else if ( (getMTName() + "_virDeptId").equals(component.getId()) ) {
    	   setVariable("oldVirDeptId", (long) vce.getOldValue());
    	   // Without the virtual-department source rule or without rows, the change is applied
    	   // directly and prices are reloaded.
    	   if (TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()) {
                askClearTableData("changeVirDept");
            } else {
            	checkBsFlow("virDeptId");
                reload_price_pro();
            }
        } else if( (getMTName() + "_packingUnitId").equals(component.getId()) ){
            // A new header packing unit fills only rows that have none (0); rows with their own
            // unit keep it.
            SqlTable packt = getMainFooter();
            if (packt != null && packt.size() > 0) {
                for (int i = 1; i <= packt.size(); i++) {
                    if (packt.getLong(i, "packingUnitId") == 0 ){
                        packt.setValue(i, "packingUnitId", vce.getNewValue());
                    }
                }
            }
            setVariable("ttlCtnUnitId", getMainData().getLong(1, "packingUnitId"));
            WebUtil.update("ttlCarton");
            MacWebUtil.reloadEditTable("mainFooter");
        } else if (isIn(component.getId(), new String[] {getMTName() + "_weightUnit", getMTName() + "_measUnit" })) {
            refreshWeightUnitMess();

        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            // The edited cell's row id is converted to the model row index used by the SqlTable
            // calls below.
            int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
            if ("mainFooter".equals(component.getId())) {
                SqlTable packt = getEntity().getData(getFTName());
                if ("proId".equals(columnName)) {
                    SqlTable proList = eTable.getLookupResult();
                    if (proList != null && proList.size() > 0) {
                        // A product from the approved sales list fills rows from product master
                        // data; a delivery-note or invoice line fills them from the source line.
                        if(getVarProIdLookupType().equals("approvedSalesPro")) {
                            load_pro_code(rowIndex, proList, eTable, true);
                        }else if(getVarProIdLookupType().equals("dnfooter") || getVarProIdLookupType().equals("sifooter")){
                            assign_footer(rowIndex, eTable , proList);
                        }
                    } else {
                        // Clearing the product lookup empties the row's product data before the
                        // totals are rebuilt.
                        clearMainFooterInfo(rowIndex);
                    }
                    reCalcTtlValue();
                } else if ("sourceId".equals(columnName)) {
                    SqlTable lookupList = eTable.getLookupResult();
                    if (lookupList != null && lookupList.size() > 0) {
                        String lookupType = getVarSourceIdLookupType();
                        if (isIn(lookupType, new String[] {"multidn", "multisi"})) {
                            // Customer and flow type are read before assign_header.
                            // askLoadingOption can then learn whether the flow type changed, and a
                            // customer is assigned only if the header had none.
                            boolean cusEmpty = getMainData().getLong(1, "cusId") == 0;
                            long bsFlowType = getMainData().getLong(1, "flowTypeId");
                            assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType);
                            if (cusEmpty) {
                                assign_cus(true);
                            }
                            clearMainFooterInfo(rowIndex);
                            // The lookup result and row index are kept in variables for the
                            // follow-up loading dialog; dialogCallback reads the row index back.
                            setVariable(getFTName() + "_sourceId_lookupList", lookupList);
                            setVariable(getFTName() + "_rowIndex", rowIndex) ;
                            askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"), bsFlowType == getMainData().getLong(1, "flowTypeId"));
                        }
                    } else {
                        clearMainFooterInfo(rowIndex);
                        reCalcTtlValue();
                    }
                }  else if ("refCode".equals(columnName)) {
                    SqlTable lookupList = eTable.getLookupResult();
                    // Skips auto-fill when nothing was found, the row already has a product, no
                    // customer is set, or the matched reference has no product.
                    if(MacSqlTableLib.isEmptyTable(lookupList)) return;
                    if(getMainFooter().getLong(rowIndex, "proId") != 0 || getMainData().getLong(1, "cusId") == 0) return;
                    if(lookupList.getLong(1, "proId") == 0) return;
                    // Which source supplies the product follows the row's source type.
                    String lookupType = getSourceKeyLookupType(packt.getString(rowIndex, "sourceType"));
                    if (lookupType.equals("approvedSalesPro")) {
                        // Fetches the approved-sales product for the referenced product id as of
                        // the header date, then fills the row without clearing the reference code.
                        SqlTable proList = ErpQueryUtil.searchWsData(getBeId(), lookupType, null,
                                TradeUtil.getProductSearchCond(lookupList.getLong(1, "proId"), lookupType,  getMainData().getValueStr(1, "tDate")),
                                null, null, true, false);
                        if(! MacSqlTableLib.isEmptyTable(proList)) {
                            load_pro_code(rowIndex, proList, eTable, false);
                        }
                    } else if (lookupType.equals("dnfooter") || lookupType.equals("sifooter")) {
                        SqlTable proList = load_footer(rowIndex, lookupType, lookupList);
                        if(! MacSqlTableLib.isEmptyTable(proList)) {
                            assign_footer(rowIndex, eTable, proList);
                        }
                    }
                }
                else if ("unitId".equals(columnName)) {
                    // A unit change reloads prices with reload=true, forcing both price and
                    // description; a quantity change passes false, leaving origin-fixed values
                    // alone.
                    if (packt.getLong(rowIndex, "proId") != 0 && packt.getLong(rowIndex, "unitId") != 0) {
                        reload_price_one_pro(true, packt, rowIndex);
                    }
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    reCalcTtlValue();
                }
                else if ("qty".equals(columnName)) {
                    if (packt.getLong(rowIndex, "proId") != 0) {
                        reload_price_one_pro(false, packt, rowIndex);
                    }
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    reCalcTtlValue();
                    // Carton count is recomputed from the new quantity after the totals, so
                    // ProPackUtil sees the final qty.
                    ProPackUtil.calc_ctn(rowIndex, packt);
                } else if ("packingUnitId".equals(columnName)) {
                    // ProPackUtil.changePackingUnit receives this bean so it can work with the
                    // row's packing data.
                    ProPackUtil.changePackingUnit(packt, rowIndex, this);
                } else if ("perCtn".equals(columnName)) {
                        // Changing per-carton quantity re-derives cartons and redraws the row,
                        // because several cells change at once.
                        ProPackUtil.calc_ctn(rowIndex, packt);
                        reCalcTtlValue();
                        if(eTable != null)
                            eTable.fireTableRowUpdate(getTableModel(getFTName()).getRowId(rowIndex));
                } else if("length".equals(columnName) || "width".equals(columnName) || "height".equals(eTable.getCellColumnName())){
                        // Volume depends on the header's measure unit as well as the three
                        // dimensions.
                        ProPackUtil.calc_vol(getMainData().getString(1, "measUnit"), rowIndex, packt);
                        reCalcTtlValue();
                } else if ("sctn".equals(columnName)) {
                    // Editing either end of the carton range re-derives ctn and qty from it.
                    calPackingUnit(rowIndex);
                    reCalcTtlValue();
                } else if ("ectn".equals(columnName)) {
                    calPackingUnit(rowIndex);
                    reCalcTtlValue();
                } else if ("ctn".equals(columnName)) {
                    // ectn = sctn + ctn - 1; e.g. sctn 3 and ctn 4 give ectn 6. With ctn 0 the
                    // result 2 is below sctn, so ectn becomes 0, and an empty sctn also leaves
                    // ectn 0. qty then becomes perCtn × ctn.
                    int sctn = getMainFooter().getInteger(rowIndex, "sctn");
                    int ctn = getMainFooter().getInteger(rowIndex, "ctn");
                    int ectn = 0;
                    if (sctn != 0) {
                       ectn = sctn + ctn - 1;
                       if (ectn < 0) ectn = 0;
                       if (ectn < sctn) ectn = 0;
                    }
                   getMainFooter().setInteger(rowIndex, "ectn", ectn);
                    reCalQty(rowIndex);
                    reCalcTtlValue();
                    if(eTable != null)
                        eTable.fireTableRowUpdate(getTableModel(getFTName()).getRowId(rowIndex));
                } else if (MacUtil.isIn(columnName, new String[]{"volume" ,"gw", "nw"})){
                    reCalcTtlValue();
                }
            }
        }
    }

    /**
     * New packt rows inherit the header packing unit, when the footer has that column.
     */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        if (getFTName().equals(tableName) && getMainFooter().isFieldExist("packingUnitId")) {
            getMainFooter().setValue(rowIndex, "packingUnitId", getMainData().getValue(1, "packingUnitId"));
        }
    }

    /**
     * Finishes actions that waited on a confirmation. Each refusal restores the header value saved
     * before the dialog opened and redraws that field.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("blackStatus".equals(dialogName)) {
            // Confirming use of a flagged customer continues exactly as an unflagged customer
            // change would.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if (hasTableData()) {
                    askClearUnmatchCusData("changeCus"); 
                } else {
                    assign_cus(false);
                }
            } else{
                getMainData().setLong(1, "cusId", (long)getVariable("oldCusId"));
                WebUtil.update(getMTName() + "_cusId");
            }
        }
        else if ("changeCus".equals(dialogName)) {
            // Rows not matching the new customer are removed before the customer data is assigned.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearUnmatchCliFooter();
                assign_cus(false);
            } else {
                getMainData().setLong(1, "cusId", (long) getVariable("oldCusId"));
                WebUtil.update(getMTName() + "_cusId");
            }
        }
        else if ("changeCur".equals(dialogName)) {
            // A confirmed currency change clears every footer row, then applies currency-dependent
            // header values.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooter();
                assign_cur();
            } else {
                getMainData().setLong(1, "curId", (long) getVariable("oldCurId"));
                WebUtil.update(getMTName() + "_curId");
            }
        }else if ("changeVirDept".equals(dialog.getDialogName())) {
        	// A confirmed department change clears the footer and rechecks the flow type, without
        	// reloading prices.
        	if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        		clearFooter();
        		checkBsFlow("virDeptId");
            } else {
                getMainData().setLong(1, "virDeptId", (long) getVariable("oldVirDeptId"));
                WebUtil.update(getMTName() + "_virDeptId");
            }
        	
        }  
        else if (dialogName.startsWith("rempack_")) {
            // Remark dialogs load their result into rempack only on OK.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("rempack"), dialog.getDialogName(),
                        dialog.getReturn().getResult());
            }
        } else if (dialogName.equals(getFTName() + "_proId_dnfooter") || dialog.getDialogName().equals(getFTName() + "_proId_sifooter")) {
            // Returns from the source-line picker fill the footer starting at the row index stored
            // earlier, then run field-level updates for proId.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                if (lookupResult != null && lookupResult.size() > 0) {
                    EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                    assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable , lookupResult);
                    MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
                    MacWebUtil.partialUpdateEditTable(eTable);
                }
                reCalcTtlValue();
            }
            // Remarks from the source are loaded when _loadRemarks is set and both remark
            // variables exist, whatever button closed the dialog.
            if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks")) && getVariable("remTable") != null && getVariable("remTableName") != null)
                assign_remarks((SqlTable) getVariable("remTable"),(String) getVariable("remTableName"));
        }
    }



    /**
     * Applies the header customer: header data and rempack through assignCus, then a flow-type
     * check. fromSource is true when the customer comes from a picked source document.
     */
    public void assign_cus(boolean fromSource) {
        MacBeanUtil.assignCus(getMainData(), getMTName(), getEntity().getData("rempack"), "rempack", getMainData().getLong(1, "cusId"), null, null, "", fromSource);
        checkBsFlow("cusId");
        SqlTable packt = getMainFooter();
        // When a customer replaces an earlier one, reference codes are cleared because they belong
        // to the customer; this loop covers every row from row 1 to the last row.
        if ( getVariable("oldCusId") != null && (long) getVariable("oldCusId") > 0) {
            for (int i = 1; i <= packt.size(); i++) {
                packt.setString(i, "refCode", "");
            }
            MacWebUtil.reloadEditTable("mainFooter");
        }

    }

    /**
     * Reloads the customer contact into the header without the override flag passed for a salesman
     * change.
     */
    public void load_contact() {
        MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", getMainData().getLong(1, "cusId"), false);
    }


    /**
     * Rebuilds all totals from packt. Weight, net weight and volume are per-carton values
     * multiplied by each row's carton count and rounded to 3 decimals per row. ttlCarton counts
     * distinct carton numbers across all rows.
     */
    public void reCalcTtlValue() {
        double totalGW = 0.0;
        double totalNW = 0.0;
        double totalMT = 0.0;
        int totalCarton = 0;
        double totalQty = 0.0;
        // Example: rows with cartons 1–3 and 2–4 add 3 and 3 cartons of weight, but ctnList holds
        // {1,2,3,4}, so ttlCarton is 4.
        List<Integer> ctnList = new ArrayList<Integer>();
        SqlTable packt = getMainFooter();
        for (int i = 1; i <= packt.size(); i++) {
            int ectn = packt.getInteger(i, "ectn");
            int sctn =  packt.getInteger(i, "sctn");
            double qty = packt.getDouble(i, "qty");
            int ttlCtn = 0;
            // A row with either end 0 or a reversed range gets no cartons, so it adds no weight or
            // volume but its quantity still counts.
            if(ectn != 0 && sctn != 0 && ectn >= sctn){
                ttlCtn = ectn - sctn + 1;
                for(int ctnNo = sctn; ctnNo <= ectn; ctnNo++){
                    if (!ctnList.contains(ctnNo)){
                        ctnList.add(ctnNo);
                    }
                }
            }
            if (ttlCtn > 0) {
                double gw = packt.getDouble(i, "gw");
                double nw = packt.getDouble(i, "nw");
                double volume = packt.getDouble(i, "volume");
                totalGW = totalGW + MathLib.round(gw * ttlCtn, 3);
                totalNW = totalNW + MathLib.round(nw * ttlCtn, 3);
                totalMT = totalMT + MathLib.round(volume * ttlCtn, 3);
                totalCarton += ttlCtn;
            }
            // Quantity is rounded to the module's quantity decimals before it is added.
            totalQty += MathLib.round(qty, getQtyDecimal());
        }
        controller.setVariable("ttlGW", totalGW);
        controller.setVariable("ttlNW", totalNW);
        controller.setVariable("ttlMT", totalMT);
        controller.setVariable("ttlCarton", ctnList.size());
        controller.setVariable("ttlQty", totalQty);
        updateSummaryUI();
    }

    /**
     * Reloads price data for one packt row, only for rows with source type "pro". reload=true
     * forces both. Otherwise the unit price loads only when upOrigin is not "PRO", and the
     * description only when descOrigin is neither "PRO" nor "CUSREF".
     */
    @Override
    public void reload_price_one_pro(boolean reload, SqlTable packt, int rowIndex) {
        String upOrigin = controller.getVariable("upOrigin").toString();
        String descOrigin = controller.getVariable("descOrigin").toString();
        boolean loadUp = packt.getValueStr(rowIndex,"sourceType").equals("pro") && (reload||!upOrigin.equals("PRO"));
        boolean loadDesc = packt.getValueStr(rowIndex,"sourceType").equals("pro") && (reload||(!descOrigin.equals("PRO")&&!descOrigin.equals("CUSREF")));
        if(loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
                    MacPriceUtil.buildFooterTable(packt, rowIndex), upOrigin, descOrigin);
            if (priceList != null) {
                // Unit price is applied only with a non-zero exchange rate; the description does
                // not depend on it.
                if (getMainData().getDouble(1, "rate") != 0d && loadUp) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                if(loadDesc){
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                }
            }
        }
    }

    /**
     * Fills packt from approved-sales products starting at rowIndex, one row per product. Prices
     * for all filled rows are then fetched in one call when the source type uses origin pricing.
     */
    public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable, boolean clearref){
        long cusId = getMainData().getLong(1, "cusId");
        SqlTable packt = getMainFooter();
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
        final boolean useOrigin =  BsFlowUtil.needUseOrigin(getModule(), sourceType);
        int currentIndex = rowIndex;
        List<Integer> rowIndexs = ListLib.newList();
        for (int i = 1; i <= proList.size(); i++) {
            if (i != 1) {
                // The first product reuses the edited row; each further one needs a new row. If
                // the table refuses to add it, that product is skipped.
                boolean flag = getTableModel("packt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if(!flag) continue;
                currentIndex = eTable.getNewIndex();
            }
            rowIndexs.add(currentIndex);
            packt.setValue(currentIndex, "sourceType", sourceType);
            packt.setValue(currentIndex, "loadOutQty", loadOutQty);
            packt.setValue(currentIndex, "proId", proList.getValue(i, "id"));
            packt.setValue(currentIndex, "unitId", proList.getValue(i, "salesPro.id.price.id"));
            packt.setValue(currentIndex, "bDesc", proList.getString(i, "desc"));
            packt.setValue(currentIndex, "dDesc",  proList.getString(i, "dDesc"));
            packt.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "salesPro.id.proco.dualUnitNeed"));
            packt.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "salesPro.id.proco.catchWeightNeed"));
            packt.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "salesPro.id.proco.catchWeightUnit"));
            setLookupShow(true,"approvedSalesPro", proList, i , "" );
            setLookupShow(true,"proUnit", proList, i,  "salesPro.id.price.unitId.unit.");
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc", currentIndex , i, true);
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc", currentIndex, i, true);
            TradeBeanUtil.generateLOT(currentIndex, packt);
            MacUtil.genSubFooterkey(currentIndex, packt);
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex , proList, i);
        }
        // Dual units are set for all filled rows together, after the loop.
        MacBeanUtil.assignDualUnit(getBeId(), packt, rowIndexs);
        SqlTable priceList = null;
        if(useOrigin){
            String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
            String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
            priceList = MacPriceUtil.multi_get_price(cusId, MacPriceUtil.buildFooterTable(packt, rowIndexs), upOrigin, descOrigin);
        }
        // With a non-zero rate, full price and description are applied; otherwise only the
        // description. Every filled row is recalculated either way.
        for(int i : rowIndexs){
            if(priceList != null) {
                if (getMainData().getDouble(1, "rate") != 0) {
                    getCalcDelegate().efe_mainfooter_up(true, i, priceList);
                } else {
                    getCalcDelegate().efe_mainfooter_desc(i, priceList);
                }
            }
            getCalcDelegate().calc_a_mainfooter_up(i);
        }
        reCalcTtlValue();
        // With clearref, reference codes are resolved for the filled rows from customer, date and
        // description origin.
        if(clearref){
            handleSalesRefcode(getBeId(), getMainData().getLong(1,"cusId"), (Date) getMainData().getValue(1, "tDate"),
                    ConvertLib.toString(getVariable("descOrigin")), packt, rowIndexs);
        }
    }

    /**
     * Redraws the total fields and the currency field that the totals screen shows.
     */
    public void updateSummaryUI() {
        WebUtil.update("ttlQty", "ttlGW", "ttlNW", "ttlCarton", "ttlMT", getMTName() + "_curId");
    }

    /**
     * Fills packt from delivery-note or invoice lines starting at rowIndex. The header comes from
     * the mainTable row whose orderId matches the first line.
     */
    public void assign_footer(int rowIndex, EditTable eTable , SqlTable lookupResult){
        if(lookupResult != null && lookupResult.size() > 0){
                final boolean cusEmpty = getMainData().getLong(1, "cusId") == 0;
                // mainTable and lotnoTable are read from view variables; lot numbers come from
                // lotnoTable, matched by each line's footerKey.
                SqlTable mainTable = (SqlTable) getVariable("mainTable");
                SqlTable lotnoTable = (SqlTable) getVariable("lotnoTable");
                int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"} , lookupResult,1);
                assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), SqlTableLib.copyRow(incRow,  mainTable) , "");
                // A customer is assigned only if the header had none before assign_header.
                if (cusEmpty) {
                    assign_cus(true);
                }
                SqlTable packt = getEntity().getData("packt");
                // Points the table's current cell at the target row, so row events and lookup
                // assignment refer to it.
                eTable.setCellRowid(getTableModel("packt").getRowId(rowIndex));
                eTable.fireTableRowUpdate(eTable.getCellRowid());
                String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
                boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
                String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
                boolean nedRefCode = false;
                int currentIndex = rowIndex;
                List<Integer> rowIndexs = ListLib.newList();
                // Same row-adding pattern as load_pro_code: the first line uses rowIndex, and
                // later lines get new rows or are skipped if adding fails.
                for(int i = 1; i <= lookupResult.size(); i++){
                    if(i != 1) {
                        boolean flag = getTableModel("packt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                        if(!flag) continue;
                        currentIndex = eTable.getNewIndex();
                    }
                    rowIndexs.add(currentIndex);
                    packt.setValue(currentIndex, "sourceType", sourceType);
                    packt.setValue(currentIndex, "loadOutQty", loadOutQty);
                    packt.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
                    packt.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
                    packt.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "cusId"));
                    packt.setLong(currentIndex, "proId", lookupResult.getLong(i, "st_id"));
                    packt.setLong(currentIndex, "unitId", lookupResult.getLong(i, "unitId"));
                    packt.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
                    packt.setValue(currentIndex, "shipMark", lookupResult.getValue(i, "shipMark"));
                    packt.setValue(currentIndex, "bDesc", lookupResult.getValue(i, "bDesc"));
                    packt.setValue(currentIndex, "dDesc", lookupResult.getValue(i, "dDesc"));
                    packt.setValue(currentIndex, "qty", lookupResult.getValue(i, "qty"));
                    packt.setValue(currentIndex, "dualQty", lookupResult.getValue(i, "dualQty"));
                    packt.setValue(currentIndex, "sqty", lookupResult.getValue(i, "ttlQty"));
                    packt.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));
                    if(lookupResult.isFieldExist("dualUnitNeed"))
                    packt.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
                    if(lookupResult.isFieldExist("catchWeightNeed"))
                    packt.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
                    if(lookupResult.isFieldExist("catchWeightUnit"))
                    packt.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
                    // If any filled row lacks a reference code, codes are resolved once for all
                    // filled rows after the loop.
                    if(!nedRefCode && StringLib.isEmpty(packt.getValueStr(currentIndex, "refCode"))) nedRefCode = true;
                    getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
                    setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i , "st_" );
                    setLookupShow(true, unitIdLookup, lookupResult, i , "unit");
                    TradeBeanUtil.generateLOT(currentIndex, packt);
                    // Packing data such as per-carton values is assigned from the source line
                    // before the row is recalculated.
                    ProPackUtil.assignPropack(packt,currentIndex,lookupResult,i,this);
                    getCalcDelegate().calc_a_mainfooter_up(currentIndex);
                    getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex , lookupResult, i);
                    TradeBeanUtil.assignedLotnoInfo(currentIndex, getCalcDelegate(), lookupResult.getValueStr(i, "footerKey"), lotnoTable, eTable);
                }
                reCalcTtlValue();
                // A full table redraw happens only when checkFlowTypeId reports it is needed for
                // the header flow type.
                if(TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(),
                        ConvertLib.toString(getVariable("srcModuleNames")), getMainFooter())){
                    eTable.fireTableDataChanged();
                }

                if(nedRefCode){
                    handleSalesRefcode(getBeId(), getMainData().getLong(1,"cusId"), (Date) getMainData().getValue(1, "tDate"),
                            ConvertLib.toString(getVariable("descOrigin")), packt, rowIndexs);
                }
            }
    }

    /**
     * Copies source-document remarks into rempack. Most fields come from the first remark row.
     * With loadRemType 2, heading, terms, ship mark and remarks go through setI18nField1vsN with a
     * space separator.
     */
    private void assign_remarks(SqlTable remTable , String remName) {
        SqlTable rempack = getEntity().getData("rempack");
        if (remTable != null && remTable.size() > 0){
            final int loadRemType = ConvertLib.toInteger(getVariable(getFTName() + "_loadRemType"));
            // With a positive loadRemType, rows are ordered by serialNo first, so "first row"
            // means the lowest serial number.
            if(loadRemType > 0 && remTable.isFieldExist("serialNo")){
                MacSqlTableLib.changeOrder(remTable, "serialNo");
            }
            rempack.setValue(1, "loading", remTable.getValue(1, "loading"));
            rempack.setValue(1, "discharge", remTable.getValue(1, "discharge"));
            rempack.setValue(1, "onAbout", remTable.getValue(1, "onAbout"));
            rempack.setValue(1, "ship", remTable.getValue(1, "ship"));
            rempack.setValue(1, "dest", remTable.getValue(1, "dest"));
            rempack.setValue(1, "manufact", remTable.getValue(1, "manufact"));
            rempack.setValue(1, "origin", remTable.getValue(1, "origin"));
            rempack.setValue(1, "tgw", remTable.getValue(1, "tgw"));
            MacBeanUtil.setI18nTextFieldValue(rempack, remTable, remName, "loading", "rempack", "loading", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(rempack, remTable, remName, "discharge", "rempack", "discharge", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(rempack, remTable, remName, "onAbout", "rempack", "onAbout", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(rempack, remTable, remName, "ship", "rempack", "ship", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(rempack, remTable, remName, "dest", "rempack", "dest", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(rempack, remTable, remName, "manufact", "rempack", "manufact", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(rempack, remTable, remName, "origin", "rempack", "origin", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(rempack, remTable, remName, "tgw", "rempack", "tgw", 1, 1);
            if(loadRemType == 2){
                MacBeanUtil.setI18nField1vsN(rempack, remTable, remName, "heading", "rempack", "heading", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(rempack, remTable, remName, "tradeTerm", "rempack", "tradeTerm", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(rempack, remTable, remName, "payTerm", "rempack", "payTerm", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(rempack, remTable, remName, "shipMark", "rempack", "shipMark", 1, " ", true);
                MacBeanUtil.setI18nField1vsN(rempack, remTable, remName, "remarks", "rempack", "remarks", 1, " ", true);
            }else{
                rempack.setValue(1, "heading", remTable.getValue(1, "heading"));
                rempack.setValue(1, "tradeTerm", remTable.getValue(1, "tradeTerm"));
                rempack.setValue(1, "payTerm", remTable.getValue(1, "payTerm"));
                rempack.setValue(1, "shipMark", remTable.getValue(1, "shipMark"));
                rempack.setValue(1, "remarks", remTable.getValue(1, "remarks"));
                MacBeanUtil.setI18nTextFieldValue(rempack, remTable, remName, "heading", "rempack", "heading", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(rempack, remTable, remName, "tradeTerm", "rempack", "tradeTerm", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(rempack, remTable, remName, "payTerm", "rempack", "payTerm", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(rempack, remTable, remName, "shipMark", "rempack", "shipMark", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(rempack, remTable, remName, "remarks", "rempack", "remarks", 1, 1);
            }
            // Every rempack field that may have changed is redrawn.
            WebUtil.update("rempack_heading"
                    ,"rempack_tradeTerm"
                    ,"rempack_payTerm"
                    ,"rempack_remarks"
                    ,"rempack_loading"
                    ,"rempack_discharge"
                    ,"rempack_onAbout"
                    ,"rempack_ship"
                    ,"rempack_dest"
                    ,"rempack_manufact"
                    ,"rempack_origin"
                    ,"rempack_tgw"
                    ,"rempack_shipMark"
            );
        }
    }

    /**
     * Sets ctn and qty from the carton range. Example: sctn 3, ectn 5, perCtn 12 give ctn 3 and
     * qty 36. If either end is 0, nothing changes. A negative sctn gives ctn 0 and qty 0.
     */
    private void calPackingUnit(int rowIndex) {
        int sctn =  getMainFooter().getInteger(rowIndex, "sctn");
        int ectn = getMainFooter().getInteger(rowIndex, "ectn");
        int noPackingUnit = 0;
        if (!(sctn == 0 || ectn == 0)) {
            if (sctn > 0) noPackingUnit = ectn - sctn + 1;
            if (noPackingUnit < 0) noPackingUnit = 0;
            getMainFooter().setInteger(rowIndex, "ctn", noPackingUnit);
            double qty = 0;
            double perCtn = getMainFooter().getDouble(rowIndex, "perCtn");
            qty = perCtn * noPackingUnit;
            getMainFooter().setValue(rowIndex, "qty", qty);
        }
    }

    //reset packed flags, used when recalculating all packing units
    private void resetPackedChecking() {
        SqlTable packt = getMainFooter();
        for (int i = 1; i <= packt.size(); i++) {
            packt.setBoolean(i, "packed", false);
        }
    }

    /**
     * Sets qty = perCtn × ctn, e.g. 12 × 4 = 48. An empty table or an out-of-range row index
     * changes nothing.
     */
    private void reCalQty(int rowIndex){
        SqlTable packt = getEntity().getData("packt");
        if(packt != null && packt.size() > 0 && packt.size() >= rowIndex){
            double perCtn = packt.getDouble(rowIndex, "perCtn");
            int ctn = packt.getInteger(rowIndex, "ctn");
            double qty = perCtn * ctn;
            packt.setDouble(rowIndex, "qty", qty);
        }
    }

    /**
     * Loads remarks from the picked source documents. Source type "siso" reads from maintar and
     * remtar; "dn" reads from maindn and remdn. Any other type is ignored.
     */
    @Override
    public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList){
        if(isIn(sourceType, new String[]{"siso", "dn"})){
            if (lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
                // Builds a comma list of document ids; e.g. ids 5 and 7 give "5,7,", and the
                // trailing comma is cut before the query.
                String idList = "";
                for(int i = 1; i <= lookupSourceIdList.size(); i++){
                    idList += lookupSourceIdList.getLong(i, "id") + ",";
                }
                if(idList.length() > 0) {
                    final String mainTableName ;
                    final String remName ;
                    mainTableName = sourceType.equals("siso")? "maintar" : "maindn";
                    remName = sourceType.equals("siso")? "remtar" : "remdn";
                    SqlTable remTable = TradeQueryUtil.getRemarks(mainTableName,remName, idList.substring(0, idList.length() - 1));
                    assign_remarks(remTable, remName);
                }
            }
        }
    }
}
