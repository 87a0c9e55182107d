/*
 * Adds products found by the "approvedPurPro" search as source rows for the "pi" batch-generation
 * grid, with each row tied to no source document. controllerInitialized stores the controller,
 * prepares the search fields and adds an expired-equals-"false" criterion to the filter data. On
 * "refresh", actionPerformed turns the filter data plus a product condition for today's date into
 * a search and appends one grid row per product found. The filter flag starts false, so refresh
 * adds nothing until setFilter(true) is called.
 */
package com.zaldator.erp.trdg.bean.batchgen;

import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenSourceListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.FilterFieldData;

import java.util.List;

public class PiSourceProListener implements BatchGenSourceListener {

    private static final long serialVersionUID = 1L;

    private static final String supportModule = "pi";

    ViewController controller;
    /**
     * Starts false, so no search runs on refresh until setFilter(true) is called.
     */
    boolean filter = false;
    /**
     * setFilterData replaces this object, and the default criterion from controllerInitialized
     * lives only in the instance current at that time.
     */
    FilterGroupDto filterData = new FilterGroupDto();
    FilterFieldData filterFields = new FilterFieldData();

    public ViewController getViewController() {
        return controller;
    }

    /**
     * Returns true for every event in every module.
     */
    public boolean validateValue(ValidateEvent ve) {
        if(this.getBeanModule().equals(supportModule)){

        }

        return true;
    }

    public void valueChange(ValueChangeEvent vce) {
        if(this.getBeanModule().equals(supportModule)){


        }
    }

    public void lookupParameter(LookupDecorateEvent event) {
        if(this.getBeanModule().equals(supportModule)){


        }
    }

    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        if(this.getBeanModule().equals(supportModule)){
            if(command.equals("refresh")){
                if(this.getFilter() && this.getShowTable() != null){
                    List<FormatCond> conds = StLookupLib.filter2Cond(this.getFilterData());
                    // Adds the product search conditions for today's date as a string from
                    // DateLib.dateToString.
                    conds.addAll(TradeUtil.getProductSearchCond(this.getStSearch(), DateLib.dateToString(DateLib.getCurDate())));

                    // Passes null as the field list, so no explicit column list is requested; the
                    // loop below reads "id" and "purPro.id.price.id" from the result.
                    SqlTable myTable = ErpQueryUtil.searchWsData(this.getBeId(), this.getStSearch(), null, conds);
                    if(myTable != null && myTable.size() > 0){
                        // Collects the new grid row indexes, so dual units are assigned once for
                        // all of them after the loop.
                        List<Integer> rowIndexs = ListLib.newList();
                        for(int rec = 1; rec <= myTable.size(); rec++){
                            int i = this.getShowTable().addRow();
                            rowIndexs.add(i);
                            for(String fieldName : this.getShowTable().getFieldsName()){
                                SqlClassType classType = this.getShowTable().getField(fieldName).getClassType();
                                if(classType.equals(SqlClassType.Date) || classType.equals(SqlClassType.DateTime)){
                                    this.getShowTable().setValue(i, fieldName, DateLib.getEmptyTime());
                                }
                            }
                            // Copies each result column whose name also exists in the grid, before
                            // the explicit assignments below.
                            for(String fieldName : myTable.getFieldsName()){
                                if(this.getShowTable().isFieldExist(fieldName)){
                                    this.getShowTable().setValue(i, fieldName, myTable.getValue(rec, fieldName));
                                }
                            }
                            this.getShowTable().setValue(i, "sourceType", this.getName());
                            // Product rows come from no document, so sourceId is 0 and sourceLot
                            // is empty.
                            this.getShowTable().setValue(i, "sourceId", 0L);
                            this.getShowTable().setValue(i, "sourceLot", "");
                            // The product's own id becomes proId, and the price path supplies
                            // unitId.
                            this.getShowTable().setValue(i, "proId", myTable.getValue(rec, "id"));
                            this.getShowTable().setValue(i, "unitId", myTable.getValue(rec, "purPro.id.price.id"));
                            MacUtil.genSubFooterkey(i, this.getShowTable());
                            TradeUtil.setI18nDescription("", this.getShowTable(), i, myTable, rec);
                        }
                        // Runs only after every product has been added, covering all collected
                        // rows in one call.
                        MacBeanUtil.assignDualUnit(this.getBeId(), this.getShowTable(), rowIndexs);
                    }
                }
            } else if(command.equals("langChanged")){
                // Only the search fields are reset; rows already in the grid stay as they are.
                this.resetSearchFields();
            }
        }
    }

    public void dialogCallback(ViewActionEvent vae) {
        if(this.getBeanModule().equals(supportModule)){


        }
    }

    public void controllerInitialized(ViewController controller) {
        this.controller = controller;

        this.initSearchFields();
        // refresh later turns this criterion into a search condition through
        // StLookupLib.filter2Cond.
        this.getFilterData().addCriteria(new FilterCriteriaDto("expired", Operators.getOperator("equal"), "false"));
    }

    public String getMess(){
        // Label looked up by message key.
        return CawGlobal.getMess("ce01_core.pro");
    }

    public String getName() {
        return "pro";
    }

    public String getStSearch() {
        return "approvedPurPro";
    }

    public boolean getFilter() {
        return filter;
    }

    @Override
    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public FilterFieldData getFilterFields() {
        return filterFields;
    }

    public void setFilterData(FilterGroupDto filterData){
        this.filterData = filterData;
    }

    public FilterGroupDto getFilterData() {
        return this.filterData;
    }

    public void setFilterFields(FilterFieldData filterFields){
        this.filterFields = filterFields;
    }
}
