/*
 * Supplies sales order lines as a batch-generation source for the "siso" module. On a "refresh"
 * action it searches the inherited footer lookup for lines whose calc_outstand result is above
 * zero. It then lets appendSourceTable replace each line's qty and dualQty with values from
 * TradeQueryUtil.getSalesFooter and attach that footer row as JSON. Finally it copies every line,
 * with its header and customer account fields, into the show table. It extends SourceSoListener,
 * replacing its actionPerformed and appendSourceTable while reusing its filter state, search name
 * and source name.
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

public class SisoSourceSoListener extends SourceSoListener {
    private static final long serialVersionUID = 1L;

    @Override
    public String getSupportModule() {
        // actionPerformed ignores every event unless getBeanModule() equals this value; it is also
        // passed as the current module to getOutStandingSql and getSalesFooter.
        return "siso";
    }

    @Override
    public void controllerInitialized(ViewController controller) {
        // The parent stores the controller and calls initSearchFields, so getViewController
        // returns null until this has run.
        super.controllerInitialized(controller);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        if (getBeanModule().equals(getSupportModule())) {
            if (command.equals("refresh")) {
                if (getFilter() && getShowTable() != null) {
                    // Besides the parent's fields, this list asks for the customer's account
                    // settings (method, cp, monthlyEnd, monthlyOption) by dotted paths from the
                    // line's header. The result names its columns by these same paths, which is
                    // how they are read back below.
                    final List<String> tempList = Arrays.asList("hId", "proId", "bDesc", "lot", "qty", "unitId",
                            "dualQty", "dualUnitId", "dDate", getStSearch() + ".hId.multiso.tDate"
                            , getStSearch() + ".hId.multiso.doctypeId", getStSearch() + ".hId.multiso.cusId"
                            , getStSearch() + ".hId.multiso.cusId.cus.id.cusacc.method"
                            , getStSearch() + ".hId.multiso.cusId.cus.id.cusacc.cp"
                            , getStSearch() + ".hId.multiso.cusId.cus.id.cusacc.monthlyEnd"
                            , getStSearch() + ".hId.multiso.cusId.cus.id.cusacc.monthlyOption"
                            , getStSearch() + ".hId.multiso.curId"
                            , getStSearch() + ".hId.multiso.staffId"
                            , getStSearch() + ".hId.multiso.cnDeptId"
                            , getStSearch() + ".hId.multiso.rate"
                            , getStSearch() + ".hId.multiso.flowTypeId"
                            , getStSearch() + ".hId.multiso.virDeptId");
                    // Arrays.asList gives a fixed-size list, so the fields are copied into a new
                    // list before addMoreField may append to it.
                    final List<String> fieldList = ListLib.newList();
                    fieldList.addAll(tempList);
                    final List<FormatCond> conds = StLookupLib.filter2Cond(getFilterData());
                    // Keeps only lines with an outstanding quantity, using table alias "a" and
                    // transaction id 0.
                    conds.add(ErpQueryUtil.simpleCond(getOutStandingSql("siso", "oldso", "a", getBeId(), 0L)));
                    // The hooks run after the fixed fields and conditions are in place and before
                    // the search, so they see and may extend the full lists.
                    addMoreField(fieldList);
                    addMoreCond(conds);

                    // Gives the show table a column for the JSON footer row that appendSourceTable
                    // stores under the same name, so the name-matching copy below carries it over.
                    getShowTable().addField(new SqlTableField("sourceTableDataStr", String.class));

                    final SqlTable myTable = ErpQueryUtil.searchWsData(getBeId(), getStSearch(), fieldList, conds);

                    // A null or empty result adds no rows, and rows already in the show table are
                    // left as they are.
                    if (myTable != null && myTable.size() > 0) {
                        // Must run before the copy loop: it overwrites qty and dualQty in myTable,
                        // so the show table receives the replaced values.
                        appendSourceTable(myTable);
                        // Table rows are numbered from 1, so the loop runs to size() inclusive,
                        // and each result line adds one show-table row.
                        for (int rec = 1; rec <= myTable.size(); rec++) {
                            final int i = getShowTable().addRow();
                            for (final String fieldName : getShowTable().getFieldsName()) {
                                final SqlClassType classType = getShowTable().getField(fieldName).getClassType();

                                // Every Date or DateTime column is first set to
                                // DateLib.getEmptyTime(), so date columns the result does not fill
                                // still hold that value.
                                if (classType.equals(SqlClassType.Date)
                                        || classType.equals(SqlClassType.DateTime)) {
                                    getShowTable().setValue(i, fieldName, DateLib.getEmptyTime());
                                }
                            }
                            // Copies each result column whose name also exists in the show table;
                            // the dotted header columns only match if the show table uses the same
                            // names, so they are mapped explicitly below.
                            for (final String fieldName : myTable.getFieldsName()) {
                                if (getShowTable().isFieldExist(fieldName)) {
                                    getShowTable().setValue(i, fieldName, myTable.getValue(rec, fieldName));
                                }
                            }

                            getShowTable().setValue(i, "sourceType", getName());
                            getShowTable().setValue(i, "sourceId", myTable.getLong(rec, "hId"));
                            getShowTable().setValue(i, "sourceLot", myTable.getValue(rec, "lot"));
                            getShowTable().setValue(i, "jlTypeId", myTable.getLong(rec, getStSearch() + ".hId.multiso.doctypeId"));
                            getShowTable().setValue(i, "tranDate", myTable.getValue(rec, getStSearch() + ".hId.multiso.tDate"));
                            getShowTable().setValue(i, "staffId", myTable.getLong(rec, getStSearch() + ".hId.multiso.staffId"));
                            getShowTable().setValue(i, "cnDeptId", myTable.getLong(rec, getStSearch() + ".hId.multiso.cnDeptId"));
                            getShowTable().setValue(i, "cusId", myTable.getValue(rec, getStSearch() + ".hId.multiso.cusId"));
                            // Maps the account method. "monthly" becomes "monthlyWithCp" when
                            // monthlyOption is 1 and "monthlyPlusCp" when it is 2, and any other
                            // option writes nothing to method. "hp" also writes nothing, and any
                            // other method is copied as is.
                            final String method = myTable.getValueStr(rec, getStSearch() + ".hId.multiso.cusId.cus.id.cusacc.method");
                            if (method.equals("monthly")) {
                                if (myTable.getInteger(rec, getStSearch() + ".hId.multiso.cusId.cus.id.cusacc.monthlyOption") == 1) {
                                    getShowTable().setValue(i, "method", "monthlyWithCp");
                                } else if (myTable.getInteger(rec, getStSearch() + ".hId.multiso.cusId.cus.id.cusacc.monthlyOption") == 2) {
                                    getShowTable().setValue(i, "method", "monthlyPlusCp");
                                }
                            } else {
                                if (!method.equals("hp")) {
                                    getShowTable().setValue(i, "method", method);
                                }
                            }
                            getShowTable().setValue(i, "cp", myTable.getValue(rec, getStSearch() + ".hId.multiso.cusId.cus.id.cusacc.cp"));
                            getShowTable().setValue(i, "monthEndDate", myTable.getValue(rec, getStSearch() + ".hId.multiso.cusId.cus.id.cusacc.monthlyEnd"));
                            getShowTable().setValue(i, "curId", myTable.getValue(rec, getStSearch() + ".hId.multiso.curId"));
                            getShowTable().setValue(i, "rate", myTable.getValue(rec, getStSearch() + ".hId.multiso.rate"));
                            getShowTable().setValue(i, "flowTypeId", myTable.getValue(rec, getStSearch() + ".hId.multiso.flowTypeId"));
                            // The remaining columns are optional in the show table and are written
                            // only when it defines them.
                            if (getShowTable().isFieldExist("ref_dDate")) {
                                getShowTable().setValue(i, "ref_dDate", myTable.getValue(rec, "dDate"));
                            }
                            if (getShowTable().isFieldExist("virDeptId")) {
                                getShowTable().setValue(i, "virDeptId", myTable.getValue(rec, getStSearch() + ".hId.multiso.virDeptId"));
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

                            MacUtil.genSubFooterkey(i, this.getShowTable());
                        }
                    }

                }
            } else if (command.equals("langChanged")) {
                resetSearchFields();
            }
        }
    }


    public List<String> getKeyFieldList(List<String> keyFieldList) {
        return null;
    }

    /**
     * Builds the SQL condition by string concatenation, using keyLookupType as the table alias for
     * hId, proId and lot; module and sourceModule are quoted, beId and tranId are not. For
     * example, ("siso", "oldso", "a", 5, 0) gives calc_outstand(5, 'siso', 0, 'oldso', a.hId,
     * a.proId, a.lot) > 0.
     */
    public String getOutStandingSql(String module, String sourceModule, String keyLookupType, Long beId, Long tranId) {
        return "calc_outstand(" + beId + ", '" + module + "', " + tranId + ", '" + sourceModule + "', " + keyLookupType + ".hId, " + keyLookupType + ".proId, " + keyLookupType + ".lot) > 0";
    }

    @Override
    public void appendSourceTable(final SqlTable myTable) {
        // Looks up footer rows for the searched lines and writes their values back into myTable in
        // place, matching on header id, product and lot.
        final long beId = getBeId();
        // The user id stays 0 when CawContext has no current user.
        long uId = 0;
        final UserDto user = CawContext.getUser();
        if (user != null) {
            uId = user.getUid();
        }
        myTable.addField(new SqlTableField("sourceTableDataStr", String.class));
        // The two key arrays pair up by position: a line's hId is matched against the footer row's
        // orderId, while proId and lot match fields of the same name.
        final String[] keyFields = {"hId", "proId", "lot"};
        final String[] refKeyFields = {"orderId", "proId", "lot"};
        final List<SqlTable> myTables = TradeQueryUtil.getSalesFooter(beId, uId, this.getStSearch(), myTable, 0L, 0L, "9999-12-31"
                , 0L, getSupportModule(), 0, 0);
        // Only the first returned table is used; a null list, a null first table or an empty one
        // leaves myTable unchanged apart from the added column.
        if (myTables != null) {
            final SqlTable sourceProTable = myTables.get(0);
            if (sourceProTable != null) {
                if (sourceProTable.size() > 0) {
                    final ITableStaticIndex sourceProIndex = MacUtil.getStaticIndex(sourceProTable, refKeyFields);
                    for (int rec = 1; rec <= myTable.size(); rec++) {
                        // Only a positive index counts as a match; unmatched lines keep their
                        // searched qty and dualQty and get no JSON.
                        final int index = sourceProIndex.seek(MacUtil.getIndexStr(myTable, rec, keyFields));
                        if (index > 0) {
                            // qty and dualQty are overwritten with the footer's outQty and
                            // outDualQty.
                            myTable.setValue(rec, "qty", sourceProTable.getValue(index, "outQty"));
                            myTable.setValue(rec, "dualQty", sourceProTable.getValue(index, "outDualQty"));
                            // The whole matching footer row is stored as a JSON string.
                            myTable.setValue(rec, "sourceTableDataStr",
                                    MacJSONUtil.objectToJson(SqlTableLib.copyRow(index, sourceProTable)));
                        }
                    }
                }
            }
        }
    }
}
