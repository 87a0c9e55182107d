package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.LookupDecorateEvent;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acRecReg")
@ViewScoped
public class RecRegBean extends MacAcCalcModuleBean {

    /**
     * Row index of the footer or detail line whose lookup was last opened; each branch of
     * lookupParameter that handles a grid lookup overwrites it.
     */
    private int currentRowIndex = 0;
    
    private Date startDate;
    private Date endDate;
    private Date sDueDate;
    private Date eDueDate;
    private String sStaffCode;
    private String eStaffCode;
    /**
     * Starts as an empty string rather than null; it is refreshed from the footer row each time
     * the sTranId lookup of recregt is opened.
     */
    private String sTranType = "";

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        // param.getAppendConds() is called again directly further down, so the new list must be
        // stored back on param as well as kept in the local variable.
        if (appendConds == null) {
            appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }

        if ("dcur".equals(event.getLookupAction().getLookupType())) {
            setlookupParameter(param, "dcur");
        } else if ((getMTName() + "_manId").equals(compId)) {
            // The hId filter uses AIId from row 1 of the main data; a header with no AIId gives a
            // value of 0 in the condition.
            appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "AIId") + ""));
        } else if ((getMTName() + "_multiFlowBeId").equals(compId)) {
            // The current business entity is left out of its own multi-flow target list. Only
            // entities with enableAcMultiFlow = 1 in befile stay listed.
            param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "!=", getBeId() + ""));
            param.getAppendConds().add(ErpQueryUtil.simpleCond(" exists (select 1 from befile where #dept#.id = befile.beId and befile.enableAcMultiFlow = 1)"));
            
        } else if ((getMTName() + "_multiFlowId").equals(compId)) {
            // The lookup type and the search are both switched to jlMultiFlowTran, and the format
            // is cleared, so the transaction list follows that search. It is limited to the source
            // entity and the target entity picked in the header.
            String lookupType = "jlMultiFlowTran";
            event.getLookupAction().setLookupType(lookupType);
            param.setStSearch(lookupType);
            param.setFormat(null);
            param.getAppendConds().add(ErpQueryUtil.simpleCond("srcBeId", "=", getBeId() + ""));
            param.getAppendConds().add(ErpQueryUtil.simpleCond("tarBeId", "=", getMainData().getLong(1, "multiFlowBeId") + ""));
        } else if (compId.equals("recregt")) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            currentRowIndex = index;
            SqlTable recregt = getMainFooter();
            if ("sTranId".equals(columnName)) {
                // These ranges are reset to the widest span, empty time up to the header tDate for
                // the transaction date and empty time up to the max date for the due date, with
                // blank staff bounds. They are instance state and may be read during loading;
                // reset them before the load_ calls below.
                startDate = DateLib.getEmptyTime();
                endDate = (Date) getMainData().getValue(1, "tDate");
                sDueDate = DateLib.getEmptyTime();
                eDueDate = DateLib.getMaxDate();
                sStaffCode = "";
                eStaffCode = "";
                sTranType = recregt.getString(index, "sTranType");

                param.setFormat(null);
                param.setBeId(getBeId());
                if ("deposit".equals(recregt.getString(index, "settleType"))) {
                    // Deposits on oldso use the deposit balance list; any other deposit source
                    // type adds no id filter in this branch.
                    if ("oldso".equals(recregt.getString(index, "sTranType"))) {

                        String idListStr = "";

                        SqlTable depoBalTable = removeRecordWithoutAccessRight(load_depositBalance("", true));
                        // The filtered balance table is cached under lastDepoBalTable, and the
                        // depoSo branch of lookupData joins its rows back to the result. That
                        // table must therefore be the same one that built the id list.
                        controller.setVariable("lastDepoBalTable", depoBalTable);
                        if (depoBalTable != null && depoBalTable.size() > 0) {
                            for (int i = 1; i <= depoBalTable.size(); i++) {
                                long id = depoBalTable.getLong(i, "sTranId");
                                // The ids are joined as a comma-separated list, so ids 12, 15 and
                                // 20 give "12,15,20".
                                idListStr += StringLib.isEmpty(idListStr) ? id + "" : "," + id;
                            }
                        }
                        if (!StringLib.isEmpty(idListStr)) {
                            appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
                        } else {
                            // When nothing is outstanding, the condition 1 = 2 keeps the lookup
                            // empty; leaving the filter out would list every transaction instead.
                            appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                        }
                    }

                } else if (!StringLib.isEmpty(recregt.getString(index, "sTranType"))
                        && MacUtil.isIn(recregt.getString(index, "sTranType"), new String[]{"arTran", "arIni", "siso", "poscoreDeliveryNote"})) {

                    // sTranId is asked for as an extra field on arTran, arIni, siso and
                    // poscoreDeliveryNote lookups.
                    param.addExtraField("sTranId");

                    String idListStr = "";

                    SqlTable outstandingTable = removeRecordWithoutAccessRight(load_outstandingInvoice());
                    // This is cached as lastOsTable so that lookupData can copy balances, currency
                    // and analysis codes onto the rows the search returns.
                    controller.setVariable("lastOsTable", outstandingTable);
                    if (outstandingTable != null && outstandingTable.size() > 0) {
                        for (int i = 1; i <= outstandingTable.size(); i++) {
                            long id = outstandingTable.getLong(i, "sTranId");
                            idListStr += StringLib.isEmpty(idListStr) ? id + "" : "," + id;
                        }
                    }
                    if (!StringLib.isEmpty(idListStr)) {
                        appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                    }
                }

                long virDeptId = getMainData().getLong(1, "virDeptId");
                // The virtual-department filter applies only when the entity has virtual
                // departments turned on and has source-id matching enabled. With no virtual
                // department set in the header, the lookup is left empty on purpose.
                if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptSourceId(getBeId())) {
                    if (virDeptId == 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                    } else {
                        // virDeptId is a long read from the main data, so joining it straight into
                        // the condition string produces a numeric literal.
                        appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + virDeptId));
                    }
                }
            }
        } else if (compId.equals("recregdbt")) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            currentRowIndex = index;
            if ("accId".equals(columnName)) {
                Long coaSetId = getCoaSetId();
                appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", coaSetId + ""));
            } else if (event.getLookupAction().getFrom().equals("curId")) {
                setlookupParameter(param, new String[]{"dcur", getMainData().getValueStr(index, "tDate")});
            } else if (columnName.equals("recregdbt_accId")) {
                loadAcctCondFromBjm(param, getDbt().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
            } else if ("bkopNoId".equals(columnName)) {
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "AIId") + ""));
            } else if (event.getLookupAction().getLookupType().equals("bjm")) {
                setlookupParameter(param, "bjm");
                loadBjmCondFromAcct(param, getDbt().getLong(index, "accId"));
            }
        } else if (compId.equals("recregdepo")) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            currentRowIndex = index;
            if ("sTranId".equals(columnName) || "sorId".equals(columnName) || "recregdepo_sTranId".equals(columnName)) {
                param.setFormat(null);
                param.setBeId(getBeId());

                // The deposit application lookup is always sent to the arDepoApp search; the extra
                // fields carry the source keys that are needed to pick a row.
                param.setStSearch("arDepoApp");
                event.getLookupAction().setLookupType("arDepoApp");

                param.getExtraFields().add("sorId");
                param.getExtraFields().add("sTranType");
                param.getExtraFields().add("sTranId");
                param.getExtraFields().add("sTranCode");
                param.getExtraFields().add("sTranDesc");

                SqlTable depoRecTable = load_depositReceipt();
                SqlTable validDepoRecTable = removeRecordWithoutAccessRight(depoRecTable);
                // The table is cached as lastDepoRecTable after the access-right filter. Unlike
                // the other two branches, this one has no null check before size() is read.
                controller.setVariable("lastDepoRecTable", validDepoRecTable);
                String idList = "";
                for (int i = 1; i <= validDepoRecTable.size(); i++) {
                    // Each deposit record turns into a 5-tuple, ('type', id, 'refType', sorId,
                    // 'lot'), and tuples after the first are prefixed with ", ", for example ('a',
                    // 5, 'r', 0, 'L1'), ('b', 6, 'r', 0, 'L2').
                    idList += ("".equals(idList) ? "" : ", ") + "('"
                            + validDepoRecTable.getValueStr(i, "sTranType") +  "', "
                            + validDepoRecTable.getLong(i, "sTranId") + ", '"
                            + validDepoRecTable.getValueStr(i, "refType") + "', "
                            + validDepoRecTable.getLong(i, "sorId") +  ", '"
                            + validDepoRecTable.getValueStr(i, "lot") +  "')";
                }

                // Only rows whose outstanding deposit, calculated for this receipt id as at the
                // header tDate, stays above zero are kept.
                appendConds.add(ErpQueryUtil.simpleCond("calc_fin_outstand2('depo', 'recReg', "
                        + getMainData().getLong(1, "id")
                        + ",  #arDepoApp#.sTranType, "
                        + " #arDepoApp#.sTranId, #arDepoApp#.refType, #arDepoApp#.sorId, #arDepoApp#.lot, '"
                        + getMainData().getValueStr(1, "tDate") + "') > 0"));

                appendConds.add(ErpQueryUtil.simpleCond("AIType", "=", getMainData().getString(1, "AIType")));
                appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
                // The source transaction types are limited to those the entity and module allow
                // deposits to be used against.
                appendConds.add(ErpQueryUtil.simpleCond("sTranType", "in", BsFlowAccUtil.getDepUtilisedSQLList(getBeId(), getModule())));

                if (!"".equals(idList)) {
                    // This tuple match pins the search results to exactly the records that passed
                    // the access check above. An empty list becomes 1 = 2, so nothing is shown.
                    appendConds.add(ErpQueryUtil.simpleCond("(a.sTranType, a.sTranId, a.refType, a.sorId, a.lot) in (" + idList + ")"));
                } else {
                    appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                }

                // The group-company AIId filter is added only when the header has an AIId and
                // getGpCoData returns a list that is not empty.
                if (getMainData().getLong(1, "AIId") != 0L) {
                    String AIIds = getGpCoData();
                    if (!StringLib.isEmpty(AIIds)) {
                        appendConds.add(ErpQueryUtil.simpleCond("AIId", "in", AIIds));
                    }
                }

                long virDeptId = getMainData().getLong(1, "virDeptId");
                // This works like the source-id check above, but it is switched by the deposit
                // virtual-department setting instead.
                if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptDepo(getBeId())) {
                    if (virDeptId == 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + virDeptId));
                    }
                }
                
                appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
            }
        }
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
        final String lookupType = event.getLookupAction().getLookupType();

        // Every one of these invoice lookup types reads lastOsTable, and each maps to its own
        // source transaction type, which becomes the key prefix.
        if ("invArTran".equals(lookupType) || "invArIni".equals(lookupType) || "invSiso".equals(lookupType)) {
            String tranType = "";
            String dataTableName = "";
            switch (lookupType) {
                case "invArTran":
                    tranType = "arTran";
                    dataTableName = "lastOsTable";
                    break;
                case "invArIni":
                    tranType = "arIni";
                    dataTableName = "lastOsTable";
                    break;
                case "invSiso":
                    tranType = "siso";
                    dataTableName = "lastOsTable";
                    break;
            }

            // If lookupParameter has not cached a table in this view, the rows are returned
            // without enrichment.
            if (getVariable(dataTableName) == null) return;

            SqlTable lastOsTable = (SqlTable) getVariable(dataTableName);
            TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastOsTable) {
                @Override
                public String getIndexKey() {
                    // The key is sTranType~^~sTranId, so a row of type arTran with id 42 is keyed
                    // "arTran~^~42". The seek calls below have to build keys in this same format.
                    return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
                }
            };
            footerIndex.action();

            final SqlTable myTable = (SqlTable) event.getSource();
            if (myTable != null && myTable.size() > 0) {
                myTable.addField(new SqlTableField("AIId", Long.class));
                myTable.addField(new SqlTableField("AIType", String.class));
                myTable.addField(new SqlTableField("sTranId", Long.class));
                myTable.addField(new SqlTableField("sTranType", String.class));
                myTable.addField(new SqlTableField("sTranTypeMess", String.class));
                myTable.addField(new SqlTableField("sTranCode", String.class));
                myTable.addField(new SqlTableField("AICode", String.class));
                myTable.addField(new SqlTableField("curId", Long.class));
                myTable.addField(new SqlTableField("curCode", String.class));
                myTable.addField(new SqlTableField("rate", Double.class));
                myTable.addField(new SqlTableField("bal", Double.class));
                myTable.addField(new SqlTableField("balAmt", Double.class));
                myTable.addField(new SqlTableField("eDiscAmt", Double.class));
                myTable.addField(new SqlTableField("eDiscRate", Double.class));
                myTable.addField(new SqlTableField("virDeptId", Long.class));
                myTable.addField(new SqlTableField("virDeptCode", String.class));
                myTable.addField(new SqlTableField("virDeptDesc", String.class));
                myTable.addField(new SqlTableField("accDesc", String.class));

                myTable.addField(new SqlTableField("shipCodeId", Long.class));
                myTable.addField(new SqlTableField("remshipAd1", String.class));
                myTable.addField(new SqlTableField("remshipAd2", String.class));
                myTable.addField(new SqlTableField("remshipAd3", String.class));
                myTable.addField(new SqlTableField("remshipAd4", String.class));
                myTable.addField(new SqlTableField("remi18nField", String.class));

                // AI1 through AInumAICode are added as long columns, one for each analysis code
                // slot.
                for(int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    myTable.addField(new SqlTableField("AI" + k, Long.class));
                }

                for (int i = 1; i <= myTable.size(); i++) {
                    long curId = myTable.getLong(i, "id");
                    // seek returns a 1-based row, and any value of 0 or below means the id has no
                    // cached outstanding row, so that row is left unfilled.
                    int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
                    if (rowIndex > 0) {
                        myTable.setValue(i, "AIId", lastOsTable.getLong(rowIndex, "AIId"));
                        myTable.setValue(i, "AIType", lastOsTable.getString(rowIndex, "AIType"));
                        myTable.setValue(i, "sTranId", lastOsTable.getLong(rowIndex, "sTranId"));
                        myTable.setValue(i, "sTranType", lastOsTable.getString(rowIndex, "sTranType"));
                        myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastOsTable.getString(rowIndex, "sTranType")));
                        myTable.setValue(i, "sTranCode", lastOsTable.getString(rowIndex, "code"));
                        // AICode is looked up through the module of the row's AIType, so a row
                        // with an AIType that is not known may fail at this point.
                        myTable.setValue(i, "AICode", getLookupDto(AITypeUtil.getAIType(lastOsTable.getString(rowIndex, "AIType")).getModule(), lastOsTable.getLong(rowIndex, "AIId")).getCode());
                        myTable.setValue(i, "curId", lastOsTable.getValue(rowIndex, "curId"));
                        myTable.setValue(i, "curCode", lastOsTable.getString(rowIndex, "curCode"));
                        myTable.setValue(i, "rate", lastOsTable.getValue(rowIndex, "rate"));
                        myTable.setValue(i, "bal", lastOsTable.getValue(rowIndex, "bal"));
                        myTable.setValue(i, "balAmt", lastOsTable.getValue(rowIndex, "balAmt"));
                        myTable.setValue(i, "eDiscAmt", lastOsTable.getValue(rowIndex, "eDiscAmt"));
                        myTable.setValue(i, "eDiscRate", lastOsTable.getValue(rowIndex, "eDiscRate"));
                        myTable.setValue(i, "virDeptId", lastOsTable.getValue(rowIndex, "virDeptId"));
                        myTable.setValue(i, "virDeptCode", lastOsTable.getValue(rowIndex, "virDeptCode"));
                        myTable.setValue(i, "virDeptDesc", lastOsTable.getValue(rowIndex, "virDeptDesc"));
                        myTable.setValue(i, "accDesc", lastOsTable.getValue(rowIndex, "accDesc"));

                        // The shipping address columns are copied only when the cached table has
                        // them. If it does not, the columns added above stay unset.
                        if(lastOsTable.isFieldExist("shipCodeId")){
                            myTable.setValue(i, "shipCodeId", lastOsTable.getValue(rowIndex, "shipCodeId"));
                            myTable.setValue(i, "remshipAd1", lastOsTable.getValue(rowIndex, "remshipAd1"));
                            myTable.setValue(i, "remshipAd2", lastOsTable.getValue(rowIndex, "remshipAd2"));
                            myTable.setValue(i, "remshipAd3", lastOsTable.getValue(rowIndex, "remshipAd3"));
                            myTable.setValue(i, "remshipAd4", lastOsTable.getValue(rowIndex, "remshipAd4"));
                            myTable.setValue(i, "remi18nField", lastOsTable.getValue(rowIndex, "remi18nField"));
                        }

                        for(int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                            myTable.setValue(i, "AI" + k, lastOsTable.getValue(rowIndex, "AI" + k));
                        }
                    }
                }
                // The default entity sort runs first, and then the lookup's own sort is applied.
                FinanceUtil.defSortOutInvoDepo(getBeId(), myTable);
                MacBeanUtil.sortlookupData(event, myTable);
            }
        } else if ("depoSo".equals(lookupType)) {
            // Rows from the deposit balance are always keyed as oldso, and the customer type is
            // fixed as cus. This matches the only case that fills lastDepoBalTable.
            String tranType = "oldso";
            // No null check is made here, unlike the invoice branch, so this path relies on the
            // oldso deposit branch of lookupParameter having run first.
            SqlTable lastDepoBalTable = (SqlTable) getVariable("lastDepoBalTable");
            TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastDepoBalTable) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
                }
            };
            footerIndex.action();
            SqlTable myTable = (SqlTable) event.getSource();
            if (myTable != null && myTable.size() > 0) {
                myTable.addField(new SqlTableField("sTranId", Long.class));
                myTable.addField(new SqlTableField("sTranType", String.class));
                myTable.addField(new SqlTableField("sTranTypeMess", String.class));
                myTable.addField(new SqlTableField("sTranCode", String.class));
                myTable.addField(new SqlTableField("AIId", Long.class));
                myTable.addField(new SqlTableField("AIType", String.class));
                myTable.addField(new SqlTableField("AICode", String.class));
                myTable.addField(new SqlTableField("curId", Long.class));
                myTable.addField(new SqlTableField("curCode", String.class));
                myTable.addField(new SqlTableField("rate", Double.class));
                myTable.addField(new SqlTableField("bal", Double.class));
                myTable.addField(new SqlTableField("balAmt", Double.class));
                myTable.addField(new SqlTableField("virDeptId", Long.class));
                myTable.addField(new SqlTableField("virDeptCode", String.class));
                myTable.addField(new SqlTableField("virDeptDesc", String.class));

                myTable.addField(new SqlTableField("shipCodeId", Long.class));
                myTable.addField(new SqlTableField("remshipAd1", String.class));
                myTable.addField(new SqlTableField("remshipAd2", String.class));
                myTable.addField(new SqlTableField("remshipAd3", String.class));
                myTable.addField(new SqlTableField("remshipAd4", String.class));
                myTable.addField(new SqlTableField("remi18nField", String.class));

                for (int i = 1; i <= myTable.size(); i++) {
                    long curId = myTable.getLong(i, "id");
                    int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
                    if (rowIndex > 0) {
                        myTable.setValue(i, "sTranId", lastDepoBalTable.getLong(rowIndex, "sTranId"));
                        myTable.setValue(i, "sTranType", lastDepoBalTable.getString(rowIndex, "sTranType"));
                        myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastDepoBalTable.getString(rowIndex, "sTranType")));
                        myTable.setValue(i, "sTranCode", lastDepoBalTable.getString(rowIndex, "code"));
                        myTable.setValue(i, "AIId", lastDepoBalTable.getLong(rowIndex, "AIId"));
                        myTable.setValue(i, "AIType", "cus");
                        myTable.setValue(i, "AICode", getLookupDto("cus", lastDepoBalTable.getLong(rowIndex, "AIId")).getCode());
                        myTable.setValue(i, "curId", lastDepoBalTable.getLong(rowIndex, "curId"));
                        myTable.setValue(i, "curCode", lastDepoBalTable.getString(rowIndex, "curCode"));
                        myTable.setValue(i, "rate", lastDepoBalTable.getValue(rowIndex, "rate"));
                        myTable.setValue(i, "bal", lastDepoBalTable.getValue(rowIndex, "bal"));
                        myTable.setValue(i, "balAmt", lastDepoBalTable.getValue(rowIndex, "balAmt"));
                        myTable.setValue(i, "virDeptId", lastDepoBalTable.getValue(rowIndex, "virDeptId"));
                        myTable.setValue(i, "virDeptCode", lastDepoBalTable.getValue(rowIndex, "virDeptCode"));
                        myTable.setValue(i, "virDeptDesc", lastDepoBalTable.getValue(rowIndex, "virDeptDesc"));
                        if(lastDepoBalTable.isFieldExist("shipCodeId")){
                            myTable.setValue(i, "shipCodeId", lastDepoBalTable.getValue(rowIndex, "shipCodeId"));
                            myTable.setValue(i, "remshipAd1", lastDepoBalTable.getValue(rowIndex, "remshipAd1"));
                            myTable.setValue(i, "remshipAd2", lastDepoBalTable.getValue(rowIndex, "remshipAd2"));
                            myTable.setValue(i, "remshipAd3", lastDepoBalTable.getValue(rowIndex, "remshipAd3"));
                            myTable.setValue(i, "remshipAd4", lastDepoBalTable.getValue(rowIndex, "remshipAd4"));
                            myTable.setValue(i, "remi18nField", lastDepoBalTable.getValue(rowIndex, "remi18nField"));
                        }
                    }
                }
            }
            // The sort is called even when the result is null or empty.
            MacBeanUtil.sortlookupData(event, myTable);
        } 
    }

}
