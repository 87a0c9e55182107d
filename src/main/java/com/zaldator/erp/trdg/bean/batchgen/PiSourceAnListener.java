/*
 * Supplies goods-received ("an") lines as source rows for a batch generation view whose support
 * module is "pi". On the "refresh" action, when filtering is on and a show table exists, it
 * searches "anfooter" lines that still have an outstanding quantity. It then enriches them through
 * appendSourceTable and copies each one into the show table with header values, a payment method
 * and a lot assignment. appendSourceTable rebuilds the shared srcLotnoTable, which lot assignment
 * then reads for every row, so enrichment must finish before the row loop starts. A "langChanged"
 * action resets the search fields, and the other hooks do nothing.
 */
package com.zaldator.erp.trdg.bean.batchgen;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenSourceListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.FilterFieldData;

import java.util.Arrays;
import java.util.List;

public class PiSourceAnListener implements BatchGenSourceListener {

    private static final long serialVersionUID = 1L;

    /**
     * Empty hook; actionPerformed calls it after the base field list is built, so an override can
     * append extra lookup paths to the query.
     */
    @Override
    public void addMoreField(List<String> fieldList) {
    }

    /**
     * Empty hook called after the filter and outstanding conditions are built, letting an override
     * add further conditions to the same search.
     */
    @Override
    public void addMoreCond(List<FormatCond> conds) {
    }

    /**
     * Kept so refresh can read the "genLotnoTable" variable from the view for lot assignment.
     */
    ViewController controller;
    private SqlTable srcLotnoTable;
    /**
     * Starts true, so refresh runs its search until setFilter(false) is called.
     */
    boolean filter = true;
    FilterGroupDto filterData =  new FilterGroupDto();
    FilterFieldData filterFields = new FilterFieldData();

    @Override
    public void controllerInitialized(ViewController controllerRef) {
        // Stored before the search fields are initialised, so getViewController and refresh can
        // use it.
        this.controller = controllerRef;
        initSearchFields();
    }

    @Override
    public ViewController getViewController() {
        return controller;
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // The module check has no body, so every value passes validation.
        if (getBeanModule().equals(getSupportModule())) {
        }
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        if (getBeanModule().equals(getSupportModule())) {

        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        if (getBeanModule().equals(getSupportModule())) {
            if (command.equals("refresh")){
                // Does nothing when filtering is off or there is no show table to fill.
                if (getFilter() && getShowTable() != null){
                    // Header and vendor-account values are reached as paths from the footer search
                    // prefix, for example "anfooter.hId.multian.tDate". The result columns carry
                    // these same path names, and the row loop reads them back by name.
                    List<String> tempList = Arrays.asList("hId", "proId", "bDesc", "lot", "qty",
                            "unitId", "dualQty", "dualUnitId", "dDate", "footerKey",
                            getStSearch()+".hId.multian.tDate",
                            getStSearch()+".hId.multian.doctypeId",
                            getStSearch()+".hId.multian.venId",
                            getStSearch()+".hId.multian.venId.ven.id.venacc.method",
                            getStSearch()+".hId.multian.venId.ven.id.venacc.cp",
                            getStSearch()+".hId.multian.venId.ven.id.venacc.monthlyEnd",
                            getStSearch()+".hId.multian.venId.ven.id.venacc.monthlyOption",
                            getStSearch()+".hId.multian.curId",
                            getStSearch()+".hId.multian.staffId",
                            getStSearch()+".hId.multian.cnDeptId",
                            getStSearch()+".hId.multian.rate",
                            getStSearch()+".hId.multian.flowTypeId",
                            getStSearch()+".hId.multian.virDeptId");
                    // Arrays.asList gives a fixed-size list, so it is copied into a new list that
                    // addMoreField can append to.
                    List<String> fieldList = ListLib.newList();
                    fieldList.addAll(tempList);
                    List<FormatCond> conds = StLookupLib.filter2Cond(getFilterData());
                    // Restricts results to lines with a positive outstanding quantity. For beId 5
                    // the condition reads "calc_outstand(5, 'pi', 0, 'an', a.hId, a.proId, a.lot)
                    // > 0".
                    conds.add(ErpQueryUtil.simpleCond(getOutStandingSql(getSupportModule(), "an","a", getBeId(), 0l)));
                    addMoreField(fieldList);
                    addMoreCond(conds);
                    // Added so the JSON string that appendSourceTable stores on each source row is
                    // carried across by the name-matching copy loop.
                    getShowTable().addField(new SqlTableField("sourceTableDataStr", String.class));

                    SqlTable myTable = ErpQueryUtil.searchWsData(getBeId(),getStSearch(), fieldList, conds);
                    if (myTable != null && myTable.size() > 0){
                        // Cleared first so lot data from an earlier refresh is not reused if
                        // appendSourceTable gets no footer tables back.
                        setSrcLotnoTable(null);
                        appendSourceTable(myTable);
                        // Table rows are 1-based, so rec runs from 1 to size inclusive.
                        for (int rec = 1; rec <= myTable.size(); rec++) {
                            int i = getShowTable().addRow();
                            for (String fieldName : getShowTable().getFieldsName()) {
                                SqlClassType classType = getShowTable().getField(fieldName).getClassType();
                                // Date and date-time columns get DateLib's empty time first, so
                                // any date column the query does not fill still holds that value.
                                if (classType.equals(SqlClassType.Date) || classType.equals(SqlClassType.DateTime)) {
                                    getShowTable().setValue(i, fieldName, DateLib.getEmptyTime());
                                }
                            }
                            // Copies every source column whose name also exists in the show table;
                            // other columns are skipped.
                            for (String fieldName : myTable.getFieldsName()) {
                                if (getShowTable().isFieldExist(fieldName)) {
                                    getShowTable().setValue(i, fieldName, myTable.getValue(rec, fieldName));
                                }
                            }
                            getShowTable().setValue(i, "sourceType", getName());
                            getShowTable().setValue(i, "sourceId", myTable.getLong(rec, "hId"));
                            getShowTable().setValue(i, "sourceLot", myTable.getValue(rec, "lot"));
                            getShowTable().setValue(i, "jlTypeId"  , myTable.getLong(rec, getStSearch() + ".hId.multian.doctypeId"));
                            getShowTable().setValue(i, "tranDate"  , myTable.getValue(rec, getStSearch() + ".hId.multian.tDate"));
                            getShowTable().setValue(i, "staffId"   , myTable.getLong(rec, getStSearch() + ".hId.multian.staffId"));
                            getShowTable().setValue(i, "cnDeptId"  , myTable.getLong(rec, getStSearch() + ".hId.multian.cnDeptId"));
                            getShowTable().setValue(i, "venId"     , myTable.getValue(rec, getStSearch() + ".hId.multian.venId"));
                            String method = myTable.getValueStr(rec, getStSearch() + ".hId.multian.venId.ven.id.venacc.method");
                            // Maps the vendor's settlement method. "monthly" with option 1 becomes
                            // "monthlyWithCp" and option 2 becomes "monthlyPlusCp", while any
                            // other option leaves method unset. "hp" also leaves it unset, and
                            // every other method is copied unchanged.
                            if (method.equals("monthly")) {
                                if (myTable.getInteger(rec, getStSearch() + ".hId.multian.venId.ven.id.venacc.monthlyOption") == 1) {
                                    getShowTable().setValue(i, "method", "monthlyWithCp");
                                } else if (myTable.getInteger(rec, getStSearch() + ".hId.multian.venId.ven.id.venacc.monthlyOption") == 2) {
                                    getShowTable().setValue(i, "method", "monthlyPlusCp");
                                }
                            } else if (!method.equals("hp")) {
                                getShowTable().setValue(i, "method", method);
                            }
                            getShowTable().setValue(i, "cp"          , myTable.getValue(rec, getStSearch() + ".hId.multian.venId.ven.id.venacc.cp"));
                            getShowTable().setValue(i, "monthEndDate", myTable.getValue(rec, getStSearch() + ".hId.multian.venId.ven.id.venacc.monthlyEnd"));
                            getShowTable().setValue(i, "curId"       , myTable.getValue(rec, getStSearch() + ".hId.multian.curId"));
                            getShowTable().setValue(i, "rate"        , myTable.getValue(rec, getStSearch() + ".hId.multian.rate"));
                            getShowTable().setValue(i, "flowTypeId"  , myTable.getValue(rec, getStSearch() + ".hId.multian.flowTypeId"));
                            // The optional columns from here on are written only when the show
                            // table defines them.
                            if (getShowTable().isFieldExist("ref_dDate")){
                                getShowTable().setValue(i, "ref_dDate", myTable.getValue(rec, "dDate"));
                            }
                            if (getShowTable().isFieldExist("virDeptId")){
                                getShowTable().setValue(i, "virDeptId", myTable.getValue(rec, getStSearch() + ".hId.multian.virDeptId"));
                            }
                            if (getShowTable().isFieldExist("sourceDate")){
                                getShowTable().setValue(i, "sourceDate", myTable.getValue(rec, getStSearch() + ".hId.multian.tDate"));
                            }
                            if (getShowTable().isFieldExist("sourceVenId")){
                                getShowTable().setValue(i, "sourceVenId", myTable.getValue(rec, getStSearch() + ".hId.multian.venId"));
                            }
                            if (getShowTable().isFieldExist("sourceFlowTypeId")){
                                getShowTable().setValue(i, "sourceFlowTypeId", myTable.getValue(rec, getStSearch() + ".hId.multian.flowTypeId"));
                            }
                            if (getShowTable().isFieldExist("sourceCurId")){
                                getShowTable().setValue(i, "sourceCurId", myTable.getValue(rec, getStSearch() + ".hId.multian.curId"));
                            }
                            if (getShowTable().isFieldExist("sourceRate")){
                                getShowTable().setValue(i, "sourceRate", myTable.getValue(rec, getStSearch() + ".hId.multian.rate"));
                            }
                            if (getShowTable().isFieldExist("sourceDoctypeId")){
                                getShowTable().setValue(i, "sourceDoctypeId", myTable.getValue(rec, getStSearch() + ".hId.multian.doctypeId"));
                            }
                            if (getShowTable().isFieldExist("sourceStaffId")){
                                getShowTable().setValue(i, "sourceStaffId", myTable.getValue(rec, getStSearch() + ".hId.multian.staffId"));
                            }
                            if (getShowTable().isFieldExist("sourceCnDeptId")){
                                getShowTable().setValue(i, "sourceCnDeptId", myTable.getValue(rec, getStSearch() + ".hId.multian.cnDeptId"));
                            }
                            // The footer key copied from the source is blanked so genSubFooterkey
                            // assigns a fresh key to the new row. The source footer key is still
                            // passed to lot assignment directly from myTable.
                            getShowTable().setValue(i, "footerKey", "");
                            MacUtil.genSubFooterkey(i, getShowTable());
                            // The last argument is -1 only when getName() is "pi". Here getName()
                            // returns "an", so 1 is passed.
                            TradeBeanUtil.assignedBatchGenLotno(getBeId(), getSupportModule(), i,
                                    myTable.getValueStr(rec, "footerKey"), getShowTable(), (SqlTable) controller.getVariable("genLotnoTable"),getSrcLotnoTable(),(getName().equals("pi")?-1:1));

                        }
                    }
                }
            }else if (command.equals("langChanged")){
                // A language change only rebuilds the search fields and does not rerun the search.
                resetSearchFields();
            }
        }

    }

    @Override
    public List<String> getKeyFieldList(List<String> keyFieldList) {
        // Ignores the given list and always returns null.
        return null;
    }

    @Override
    public String getSupportModule() {
        return "pi";
    }

    @Override
    public String getOutStandingSql(String supportModule, String sourceModule, String layoutPrefix, Long beId, Long appendType){
        // Builds a SQL predicate from string concatenation: beId and appendType are inserted as
        // numbers, the module names are quoted, and the hId, proId and lot columns are qualified
        // with layoutPrefix.
        String sql = "calc_outstand(" + beId + ", " +
                "'" + supportModule + "', " +
                appendType + ", " +
                "'" + sourceModule + "', "+
                layoutPrefix +".hId, "+
                layoutPrefix +".proId, " +
                layoutPrefix +".lot" +
                ") > 0";
        return sql;
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        if (getBeanModule().equals(getSupportModule())) {
        }
    }

    @Override
    public String getMess() {
        // Returns the display text stored under the "ce01_trdg.GRN" message key.
        return CawGlobal.getMess("ce01_trdg.GRN");
    }

    @Override
    public String getName() {
        return "an";
    }

    @Override
    public String getStSearch() {
        return "anfooter";
    }

    @Override
    public boolean getFilter() {
        return filter;
    }
    @Override
    public void setFilter(boolean filter){this.filter = filter;}
    @Override
    public FilterFieldData getFilterFields() {return this.filterFields;}
    @Override
    public void setFilterData(FilterGroupDto filterData) {this.filterData = filterData;}
    @Override
    public FilterGroupDto getFilterData() {return this.filterData;}
    @Override
    public void setFilterFields(FilterFieldData filterFields) {this.filterFields = filterFields;}

    public void appendSourceTable(SqlTable myTable){
        // Rows get the current user's id, or 0 when no user is in context.
        long beId =  getBeId() ;
        long uId = 0;
        UserDto user = CawContext.getUser();
        if (user != null) {
            uId = user.getUid();
        }
        // Added to every row so rows without a footer match keep an empty value in this column.
        myTable.addField(new SqlTableField("sourceTableDataStr", String.class));
        // A source line's hId, proId and lot are matched against a footer row's orderId, proId and
        // lot, in that order.
        String[] keyFields = new String[]{ "hId", "proId", "lot" };
        String[] refKeyFields = new String[]{ "orderId", "proId", "lot" };
        //Get Detail Table from Purchase Footer
        List<SqlTable> myTables = TradeQueryUtil.getPurchaseFooter(beId, uId, getStSearch(), myTable , 0l , 0l, "9999-12-31",0l, getSupportModule(), 0, 0);
        if (myTables != null) {
            SqlTable sourceProTable = myTables.get(0);
            if (sourceProTable != null && sourceProTable.size() > 0) {
                ITableStaticIndex sourceProIndex = MacUtil.getStaticIndex(sourceProTable,refKeyFields);
                for (int rec = 1; rec <= myTable.size(); rec++) {
                    // seek returns a row number above 0 on a match. Otherwise the row keeps its
                    // queried quantities and gets no JSON.
                    int index = sourceProIndex.seek(MacUtil.getIndexStr(myTable, rec, keyFields));
                    if (index > 0) {
                        // The queried quantities are replaced by the footer's outstanding
                        // quantities, outQty and outDualQty.
                        myTable.setValue(rec, "qty", sourceProTable.getValue(index, "outQty"));
                        myTable.setValue(rec, "dualQty", sourceProTable.getValue(index, "outDualQty"));
                        // The whole matched footer row is copied and stored as JSON, and refresh
                        // carries it into the show table.
                        myTable.setValue(rec, "sourceTableDataStr", MacJSONUtil.objectToJson(SqlTableLib.copyRow(index, sourceProTable)));
                    }
                }
            }
            //Lotno
            SqlTable sourceLotnoTable = myTables.size() > 4 ? myTables.get(4) : null;
            //Re-Calc
            setSrcLotnoTable(TradeBeanUtil
                    .reCalcLotnoInfo(sourceLotnoTable, TradeUtil.getQtyDecimal(beId), TradeUtil.getDualQtyDecimal(beId)));

        }
    }

    @Override
    public SqlTable getSrcLotnoTable() {
        return srcLotnoTable;
    }
    @Override
    public void setSrcLotnoTable(SqlTable srcLotnoTable) {
        this.srcLotnoTable = srcLotnoTable;
    }
}
