/*
 * Fills the "pi" batch-generation grid with purchase order lines that still have an outstanding
 * quantity. On a "refresh" action, actionPerformed first builds a field list: the line columns,
 * plus header and vendor-account columns reached through the search path. It then adds a
 * calc_outstand condition from getOutStandingSql and runs the search. appendSourceTable replaces
 * each line's qty and dualQty with the outstanding figures and attaches the matching footer row as
 * JSON. Each result row is then copied into the show table and mapped onto its source, header and
 * payment columns, while "langChanged" only resets the search fields.
 */
package com.zaldator.erp.trdg.bean.batchgen;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.web.ViewActionEvent;

import java.util.Arrays;
import java.util.List;

public class PiSourcePoListener extends SourcePoListener {

    private static final long serialVersionUID = 1L;

    @Override
    public String getSupportModule() {
        return "pi";
    }

    @Override
    public void controllerInitialized(ViewController controller) {
        super.controllerInitialized(controller);
    }


    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        // Commands are handled only when the bean's module is "pi"; for any other module the
        // method does nothing.
        if(getBeanModule().equals(this.getSupportModule())){
            if(command.equals("refresh")){
                // Nothing is searched until filtering is switched on and a show table exists to
                // receive the rows.
                if(getFilter() && getShowTable() != null){
                    // The paths that start with getStSearch() + ".hId.multipo" read header values
                    // of each line's order. The ".venId.ven.id.venacc" paths read the vendor's
                    // payment settings used for the method, cp and monthEndDate columns below.
                    List<String> tempList = Arrays.asList("hId", "proId", "bDesc", "lot", "qty", "unitId", "dualQty", "dualUnitId", "dDate",
                            getStSearch() + ".hId.multipo.tDate", getStSearch() + ".hId.multipo.doctypeId", getStSearch() + ".hId.multipo.venId",
                            getStSearch() + ".hId.multipo.venId.ven.id.venacc.method", getStSearch() + ".hId.multipo.venId.ven.id.venacc.cp",
                            getStSearch() + ".hId.multipo.venId.ven.id.venacc.monthlyEnd",getStSearch() + ".hId.multipo.venId.ven.id.venacc.monthlyOption",
                            getStSearch() + ".hId.multipo.curId", getStSearch() + ".hId.multipo.staffId",
                            getStSearch() + ".hId.multipo.cnDeptId", getStSearch() + ".hId.multipo.rate", getStSearch() + ".hId.multipo.flowTypeId",
                            getStSearch() + ".hId.multipo.virDeptId");
                    // Copied into a new list because Arrays.asList gives a fixed-size list, and
                    // addMoreField receives this list to extend.
                    List<String> fieldList = ListLib.newList();
                    fieldList.addAll(tempList);
                    List<FormatCond> conds = StLookupLib.filter2Cond(getFilterData());
                    // Keeps only lines whose outstanding quantity is above zero, passing alias "a"
                    // and tranId 0 into the SQL text.
                    conds.add(ErpQueryUtil.simpleCond(this.getOutStandingSql(this.getSupportModule(), "po", "a", this.getBeId(), 0L)));
                    this.addMoreField(fieldList);
                    this.addMoreCond(conds);
                    // appendSourceTable adds the same column to the search result, so the
                    // name-matching copy below carries the footer JSON into the grid.
                    this.getShowTable().addField(new SqlTableField("sourceTableDataStr", String.class));

                    SqlTable myTable = ErpQueryUtil.searchWsData(this.getBeId(), this.getStSearch(), fieldList, conds);
                    if(myTable != null && myTable.size() > 0){
                        // Runs before the copy loop, so rows reach the grid with outstanding
                        // rather than searched quantities.
                        this.appendSourceTable(myTable);
                        // Rows are numbered from 1 in the result table, and addRow returns the
                        // index of the new grid row.
                        for(int rec = 1; rec <= myTable.size(); rec++){
                            int i = this.getShowTable().addRow();
                            // Every Date and DateTime column starts at the empty time, so a date
                            // column not filled below still holds that value.
                            for(String fieldName : this.getShowTable().getFieldsName()){
                                SqlClassType classType = this.getShowTable().getField(fieldName).getClassType();
                                if(classType.equals(SqlClassType.Date) || classType.equals(SqlClassType.DateTime)){
                                    this.getShowTable().setValue(i, fieldName, DateLib.getEmptyTime());
                                }
                            }
                            // Copies each result column whose name also exists in the grid. The
                            // assignments after this loop fill columns whose names differ and
                            // overwrite same-named ones.
                            for(String fieldName : myTable.getFieldsName()){
                                if(this.getShowTable().isFieldExist(fieldName)){
                                    this.getShowTable().setValue(i, fieldName, myTable.getValue(rec, fieldName));
                                }
                            }
                            this.getShowTable().setValue(i, "sourceType", this.getName());
                            // sourceId and sourceLot tie the grid row back to the order header id
                            // and lot it came from.
                            this.getShowTable().setValue(i, "sourceId", myTable.getLong(rec, "hId"));
                            this.getShowTable().setValue(i, "sourceLot", myTable.getValue(rec, "lot"));
                            this.getShowTable().setValue(i, "jlTypeId", myTable.getLong(rec, getStSearch() + ".hId.multipo.doctypeId"));
                            this.getShowTable().setValue(i, "tranDate", myTable.getValue(rec, getStSearch() + ".hId.multipo.tDate"));
                            this.getShowTable().setValue(i, "staffId", myTable.getLong(rec, getStSearch() + ".hId.multipo.staffId"));
                            this.getShowTable().setValue(i, "cnDeptId", myTable.getLong(rec, getStSearch() + ".hId.multipo.cnDeptId"));
                            this.getShowTable().setValue(i, "venId", myTable.getValue(rec, getStSearch() + ".hId.multipo.venId"));

                            // A "monthly" method becomes "monthlyWithCp" when monthlyOption is 1
                            // and "monthlyPlusCp" when it is 2, and any other option leaves method
                            // unset. A method of "hp" also leaves it unset, and every other value
                            // is copied unchanged.
                            String method = myTable.getValueStr(rec, getStSearch() + ".hId.multipo.venId.ven.id.venacc.method");
                            if(method.equals("monthly")){
                                if(myTable.getInteger(rec, getStSearch() + ".hId.multipo.venId.ven.id.venacc.monthlyOption") == 1){
                                    this.getShowTable().setValue(i, "method", "monthlyWithCp");
                                } else if(myTable.getInteger(rec, getStSearch() + ".hId.multipo.venId.ven.id.venacc.monthlyOption") == 2){
                                    this.getShowTable().setValue(i, "method", "monthlyPlusCp");
                                }
                            } else if(!method.equals("hp")){
                                this.getShowTable().setValue(i, "method", method);
                            }

                            this.getShowTable().setValue(i, "cp", myTable.getValue(rec, getStSearch() + ".hId.multipo.venId.ven.id.venacc.cp"));
                            this.getShowTable().setValue(i, "monthEndDate", myTable.getValue(rec, getStSearch() + ".hId.multipo.venId.ven.id.venacc.monthlyEnd"));
                            this.getShowTable().setValue(i, "curId", myTable.getValue(rec, getStSearch() + ".hId.multipo.curId"));
                            this.getShowTable().setValue(i, "rate", myTable.getValue(rec, getStSearch() + ".hId.multipo.rate"));
                            this.getShowTable().setValue(i, "flowTypeId", myTable.getValue(rec, getStSearch() + ".hId.multipo.flowTypeId"));
                            // The columns below may be absent from the grid layout, so each is
                            // written only when the show table has it.
                            if(this.getShowTable().isFieldExist("ref_dDate")){
                                this.getShowTable().setValue(i, "ref_dDate", myTable.getValue(rec, "dDate"));
                            }
                            if(this.getShowTable().isFieldExist("virDeptId")){
                                this.getShowTable().setValue(i, "virDeptId", myTable.getValue(rec, getStSearch() + ".hId.multipo.virDeptId"));
                            }
                            if(this.getShowTable().isFieldExist("sourceDate")){
                                this.getShowTable().setValue(i, "sourceDate", myTable.getValue(rec, getStSearch() + ".hId.multipo.tDate"));
                            }
                            if(this.getShowTable().isFieldExist("sourceVenId")){
                                this.getShowTable().setValue(i, "sourceVenId", myTable.getValue(rec, getStSearch() + ".hId.multipo.venId"));
                            }
                            if(this.getShowTable().isFieldExist("sourceFlowTypeId")){
                                this.getShowTable().setValue(i, "sourceFlowTypeId", myTable.getValue(rec, getStSearch() + ".hId.multipo.flowTypeId"));
                            }
                            if(this.getShowTable().isFieldExist("sourceCurId")){
                                this.getShowTable().setValue(i, "sourceCurId", myTable.getValue(rec, getStSearch() + ".hId.multipo.curId"));
                            }
                            if(this.getShowTable().isFieldExist("sourceRate")){
                                this.getShowTable().setValue(i, "sourceRate", myTable.getValue(rec, getStSearch() + ".hId.multipo.rate"));
                            }
                            if(this.getShowTable().isFieldExist("sourceDoctypeId")){
                                this.getShowTable().setValue(i, "sourceDoctypeId", myTable.getValue(rec, getStSearch() + ".hId.multipo.doctypeId"));
                            }
                            if(this.getShowTable().isFieldExist("sourceStaffId")){
                                this.getShowTable().setValue(i, "sourceStaffId", myTable.getValue(rec, getStSearch() + ".hId.multipo.staffId"));
                            }
                            if(this.getShowTable().isFieldExist("sourceCnDeptId")){
                                this.getShowTable().setValue(i, "sourceCnDeptId", myTable.getValue(rec, getStSearch() + ".hId.multipo.cnDeptId"));
                            }
                            // Called once per row, after all of that row's values are set.
                            MacUtil.genSubFooterkey(i, this.getShowTable());
                        }
                    }
                }
            } else if(command.equals("langChanged")){
                this.resetSearchFields();
            }
        }
    }

    public List<String> getKeyFieldList(List<String> keyFieldList) {
        return null;
    }

    /**
     * Returns SQL condition text rather than a value. For example, beId 5, module "pi", tranId 0,
     * sourceModule "po" and keyLookupType "a" give calc_outstand(5, 'pi', 0, 'po', a.hId, a.proId,
     * a.lot) > 0. The module names are quoted, while keyLookupType goes in unquoted as a column
     * prefix.
     */
    public String getOutStandingSql(String module, String sourceModule, String keyLookupType, Long beId, Long tranId) {
        return "calc_outstand(" + beId + ", '" + module + "', " + tranId + ", '" +
                sourceModule + "', " + keyLookupType + ".hId, " +
                keyLookupType + ".proId, " + keyLookupType + ".lot) > 0";
    }

    /**
     * Overwrites qty and dualQty of each searched line with outQty and outDualQty from the
     * purchase footer, and stores that footer row as JSON in sourceTableDataStr. A line with no
     * footer match keeps its searched quantities and gets no JSON.
     */
    @Override
    public void appendSourceTable(SqlTable myTable) {
        long beId = this.getBeId();
        // Falls back to user id 0 when the context holds no user.
        long uId = 0;
        UserDto user = CawContext.getUser();
        if(user != null){
            uId = user.getUid();
        }
        myTable.addField(new SqlTableField("sourceTableDataStr", String.class));

        // Lines are keyed by hId, proId and lot, and footer rows by orderId, proId and lot. A line
        // therefore matches the footer row whose orderId equals its header id and whose product
        // and lot are the same.
        String[] keyFields = new String[] {"hId", "proId", "lot"};
        String[] refKeyFields = new String[] {"orderId", "proId", "lot"};
        List<SqlTable> myTables = TradeQueryUtil.getPurchaseFooter(beId, uId, this.getStSearch(), myTable, 0L, 0L,
                "9999-12-31", 0L, this.getSupportModule(), 0, 0);
        if(myTables != null){
            // Only the first table returned by getPurchaseFooter is read.
            SqlTable sourceProTable = myTables.get(0);
            if(sourceProTable != null && sourceProTable.size() > 0){
                ITableStaticIndex sourceProIndex = MacUtil.getStaticIndex(sourceProTable, refKeyFields);
                for(int rec = 1; rec <= myTable.size(); rec++){
                    int index = sourceProIndex.seek(MacUtil.getIndexStr(myTable, rec, keyFields));
                    // A positive index points at the matching footer row; any other result leaves
                    // the line unchanged.
                    if(index > 0){
                        myTable.setValue(rec, "qty", sourceProTable.getValue(index, "outQty"));
                        myTable.setValue(rec, "dualQty", sourceProTable.getValue(index, "outDualQty"));
                        myTable.setValue(rec, "sourceTableDataStr", MacJSONUtil.objectToJson(SqlTableLib.copyRow(index, sourceProTable)));
                    }
                }
            }
        }
    }
}
