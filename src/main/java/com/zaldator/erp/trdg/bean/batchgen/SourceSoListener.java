/*
 * Base listener that offers sales order lines as a batch-generation source. controllerInitialized
 * must run first to store the view controller and call initSearchFields. On a "refresh" action for
 * the supported module, it searches the "sofooter" lookup with the filter conditions and passes
 * the result through appendSourceTable. It then copies each line into a new show-table row tagged
 * "oldso", along with optional columns drawn from the order header such as date, customer,
 * currency, rate, doctype, staff and department. Subclasses supply getSupportModule and may extend
 * the search through addMoreField, addMoreCond and appendSourceTable.
 */
package com.zaldator.erp.trdg.bean.batchgen;

import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenSourceListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.FilterFieldData;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class SourceSoListener implements BatchGenSourceListener {
    private static final long serialVersionUID = 1;
    /**
     * Null until controllerInitialized stores it.
     */
    ViewController controller;

    /**
     * Every handler acts only when getBeanModule() equals this value.
     */
    public abstract String getSupportModule();

    /**
     * Empty hook, called during refresh after the filter conditions are built and before the
     * search.
     */
    public void addMoreCond(final List<FormatCond> conds) {
    }

    /**
     * Empty hook, called during refresh with the mutable field list before the search.
     */
    public void addMoreField(final List<String> fieldList) {
    }


    /**
     * Get ViewController.
     *
     * @return ViewController.
     */
    public ViewController getViewController() {
        return controller;
    }

    /**
     * Optional method for validating table value.
     *
     * @param ve Validate Event.
     * @return boolean
     */
    public boolean validateValue(final ValidateEvent ve) {
        if (getBeanModule().equals(getSupportModule())) {
        }
        // Always accepts the value.
        return true;
    }

    /**
     * Optional method for handling value change event.
     *
     * @param vce Value Change Event.
     */
    public void valueChange(final ValueChangeEvent vce) {
        if (getBeanModule().equals(getSupportModule())) {
        }
    }

    /**
     * Handles the view actions: 'refresh' loads sales order lines into the show table,
     * 'langChanged' resets the search fields.
     *
     * @param vae View Action Event.
     */
    public void actionPerformed(final ViewActionEvent vae) {
        final String command = vae.getActionCommand();
        if (getBeanModule().equals(getSupportModule())) {
            if (command.equals("refresh")) {
                // Nothing is loaded while filter is false or the show table is null.
                if (getFilter() && getShowTable() != null) {
                    // The header values are requested by dotted paths from the line's hId, and the
                    // result names its columns by those paths, which is how they are read back
                    // below.
                    final List<String> tempList = Arrays.asList("hId", "proId", "bDesc", "lot", "qty", "unitId"
                            , "dualQty", "dualUnitId", "dDate", getStSearch() + ".hId.multiso.tDate"
                            , getStSearch() + ".hId.multiso.doctypeId", getStSearch() + ".hId.multiso.cusId"
                            , getStSearch() + ".hId.multiso.curId"
                            , getStSearch() + ".hId.multiso.staffId"
                            , getStSearch() + ".hId.multiso.cnDeptId"
                            , getStSearch() + ".hId.multiso.rate"
                            , getStSearch() + ".hId.multiso.flowTypeId"
                            , getStSearch() + ".hId.multiso.virDeptId");
                    // Copied because Arrays.asList is fixed-size and addMoreField may append.
                    final List<String> fieldList = ListLib.newList();
                    fieldList.addAll(tempList);
                    // Unlike the siso subclass, no outstanding-quantity condition is added here,
                    // so every line matching the filter is returned.
                    final List<FormatCond> conds = StLookupLib.filter2Cond(getFilterData());

                    addMoreField(fieldList);
                    addMoreCond(conds);
                    final SqlTable myTable = ErpQueryUtil.searchWsData(getBeId(), getStSearch(), fieldList, conds);

                    // A null or empty result adds no rows, and existing rows are kept.
                    if (myTable != null && myTable.size() > 0) {
                        // Runs before copying, so any values an override changes in myTable reach
                        // the show table.
                        appendSourceTable(myTable);
                        // Rows are numbered from 1, and each result line adds exactly one
                        // show-table row.
                        for (int rec = 1; rec <= myTable.size(); rec++) {
                            final int i = getShowTable().addRow();
                            for (final String fieldName : getShowTable().getFieldsName()) {
                                final SqlClassType classType = getShowTable().getField(fieldName).getClassType();

                                if (classType.equals(SqlClassType.Date)
                                        || classType.equals(SqlClassType.DateTime)) {
                                    // Preset to DateLib.getEmptyTime() so date columns the result
                                    // does not fill still hold a value.
                                    getShowTable().setValue(i, fieldName, DateLib.getEmptyTime());
                                }
                            }
                            // Copies only columns with matching names, which covers the plain line
                            // fields; the dotted header columns need the explicit writes that
                            // follow.
                            for (final String fieldName : myTable.getFieldsName()) {
                                if (getShowTable().isFieldExist(fieldName)) {
                                    getShowTable().setValue(i, fieldName, myTable.getValue(rec, fieldName));
                                }
                            }

                            getShowTable().setValue(i, "sourceType", getName());
                            getShowTable().setValue(i, "sourceId", myTable.getLong(rec, "hId"));
                            getShowTable().setValue(i, "sourceLot", myTable.getValue(rec, "lot"));
                            // pproId always receives the product id.
                            getShowTable().setValue(i, "pproId", myTable.getValue(rec, "proId"));
                            // Each of the following columns is written only when the show table
                            // defines it, so a show table may carry any subset of them.
                            if (getShowTable().isFieldExist("ref_dDate")) {
                                getShowTable().setValue(i, "ref_dDate", myTable.getValue(rec, "dDate"));
                            }
                            if (getShowTable().isFieldExist("flowTypeId")) {
                                getShowTable().setValue(i, "flowTypeId", myTable.getValue(rec, getStSearch() + ".hId.multiso.flowTypeId"));
                            }
                            if (getShowTable().isFieldExist("sourceDate")) {
                                getShowTable().setValue(i, "sourceDate", myTable.getValue(rec, getStSearch() + ".hId.multiso.tDate"));
                            }
                            if (getShowTable().isFieldExist("sourceCusId")) {
                                getShowTable().setValue(i, "sourceCusId", myTable.getValue(rec, getStSearch() + ".hId.multiso.cusId"));
                            }
                            if (getShowTable().isFieldExist("sourceFlowTypeId")) {
                                getShowTable().setValue(i, "sourceFlowTypeId", myTable.getValue(rec, getStSearch() + ".hId.multiso.flowTypeId"));
                            }
                            if (getShowTable().isFieldExist("sourceCurId")) {
                                getShowTable().setValue(i, "sourceCurId", myTable.getValue(rec, getStSearch() + ".hId.multiso.curId"));
                            }
                            if (getShowTable().isFieldExist("sourceRate")) {
                                getShowTable().setValue(i, "sourceRate", myTable.getValue(rec, getStSearch() + ".hId.multiso.rate"));
                            }
                            if (getShowTable().isFieldExist("sourceDoctypeId")) {
                                getShowTable().setValue(i, "sourceDoctypeId", myTable.getValue(rec, getStSearch() + ".hId.multiso.doctypeId"));
                            }
                            if (getShowTable().isFieldExist("sourceStaffId")) {
                                getShowTable().setValue(i, "sourceStaffId", myTable.getValue(rec, getStSearch() + ".hId.multiso.staffId"));
                            }
                            if (getShowTable().isFieldExist("sourceCnDeptId")) {
                                getShowTable().setValue(i, "sourceCnDeptId", myTable.getValue(rec, getStSearch() + ".hId.multiso.cnDeptId"));
                            }
                            // cDate takes the line's dDate, cast to Date.
                            if (getShowTable().isFieldExist("cDate")) {
                                final Date dDate = (Date) myTable.getValue(rec, "dDate");
                                getShowTable().setValue(i, "cDate", dDate);
                            }
                        }
                    }
                }
            } else if (command.equals("langChanged")) {
                // A language change rebuilds the search fields.
                resetSearchFields();
            }
        }
    }

    /**
     * Optional method for handling dialog callback event.
     *
     * @param vae View Action Event.
     */
    public void dialogCallback(final ViewActionEvent vae) {
        if (getBeanModule().equals(getSupportModule())) {
        }
    }

    /**
     * Method for init at the beginning.
     *
     * @param controller ViewController
     */
    public void controllerInitialized(final ViewController controller) {
        this.controller = controller;
        initSearchFields();
    }

    public String getMess() {
        // Title text read through CawGlobal.getMess for the sales order key.
        return CawGlobal.getMess("ce01_trdg.salesOrder");
    }

    /**
     * Empty hook; refresh calls it on the search result before copying.
     */
    public void appendSourceTable(final SqlTable myTable) {
    }

    public String getName() {
        // Written to sourceType on each row that refresh adds.
        return "oldso";
    }

    public String getStSearch() {
        return "sofooter";
    }

    /**
     * Starts true; while it is false, refresh loads nothing.
     */
    boolean filter = true;
    /**
     * Turned into search conditions by StLookupLib.filter2Cond on each refresh.
     */
    FilterGroupDto filterData = new FilterGroupDto();
    FilterFieldData filterFields = new FilterFieldData();

    public boolean getFilter() {
        return this.filter;
    }

    @Override
    public void setFilter(final boolean filter) {
        this.filter = filter;
    }

    public FilterFieldData getFilterFields() {
        return this.filterFields;
    }

    public void setFilterData(final FilterGroupDto filterData) {
        this.filterData = filterData;
    }

    public FilterGroupDto getFilterData() {
        return this.filterData;
    }

    public void setFilterFields(final FilterFieldData filterFields) {
        this.filterFields = filterFields;
    }

}
