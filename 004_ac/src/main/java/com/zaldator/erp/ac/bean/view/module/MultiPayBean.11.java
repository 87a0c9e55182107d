package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.WebMessage;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acMultiPay")
@ViewScoped
public class MultiPayBean extends MacAcCalcModuleBean {


    public long selectedCreditorId = 0l;
    public long selectedCreditorVirDeptId = 0l;
    public String selectedAIType = "";
    public String sTranType = "";
    private int currentRowIndex = 0;


    // Sub table define by subTable id : subFTDepoUsed
    private SqlTable subFTDepoUsed = new SqlTable();
    // Sub table define by subTable id : subFTInvSetDepoRec
    public SqlTable subFTInvSetDepoRec = new SqlTable();

    List<String> dbtFields = new ArrayList<>();


    /**
     * @param fromAIId:     origin AIId
     * @param fromVirDeptId: origin virDeptId
     * @param toAIId:       changed AIId
     * @param toVirDeptId:  changed virDeptId
     */
    public void changeIndividualInfo(String fromAIType, long fromAIId, long fromVirDeptId,
                                     String toAIType, long toAIId, long toVirDeptId) {
        // Deposit and footer rows of the old individual are removed before the dbt rows are
        // rekeyed; once the rows carry the new key, the old ones could no longer be matched.
        deleteDBDepo(fromAIType, fromAIId, fromVirDeptId);
        deleteDBMainFooter(fromAIType, fromAIId, fromVirDeptId);

        if (getDbt() != null && getDbt().size() > 0) {
            // SqlTable rows are 1-based. Every dbt row matching the old AIType, AIId and virDeptId
            // is moved, not just the first.
            for (int i = 1; i <= getDbt().size(); i++) {
                if (getDbt().getLong(i, "AIId") == fromAIId
                        && getDbt().getString(i, "AIType").equals(fromAIType)
                        && getDbt().getLong(i, "virDeptId") == fromVirDeptId) {
                    getDbt().setValue(i, "AIId", toAIId);
                    getDbt().setValue(i, "AIType", toAIType);
                    getDbt().setValue(i, "virDeptId", toVirDeptId);
                }
            }
        }
    }


    public void checkDuplicated(SqlTable mainFooter, SqlTable subFooter,
                                SqlTable lookupResult, SqlTable footer, int rowIndex) {
        // Size before deletion; a smaller size afterwards is the only sign that a duplicate was
        // found.
        int size = lookupResult.size();

        ITableDelete delete = new TableDeleteAdapter(lookupResult) {
            @Override
            public boolean condition() {
                long sTranId = ConvertLib.toLong(lookupResult.getLong(srcRow, "sTranId"));
                String sTranType = ConvertLib.toString(lookupResult.getValue(srcRow, "sTranType"));

                // Compared by reference: only the footer being edited is searched, and its own row
                // rowIndex is skipped so a row never counts as a duplicate of itself.
                if (mainFooter == footer) {
                    for (int i = 1; i <= mainFooter.size(); i++) {
                        if (i != rowIndex && mainFooter.getLong(i, "sTranId") == sTranId
                                && mainFooter.getString(i, "sTranType").equals(sTranType)) return true;
                    }
                }

                if (subFooter == footer) {
                    for (int i = 1; i <= subFooter.size(); i++) {
                        if (i != rowIndex && subFooter.getLong(i, "sTranId") == sTranId
                                && subFooter.getString(i, "sTranType").equals(sTranType)) return true;
                    }
                }
                return false;
            }
        };

        delete.action();

        // Duplicates are always dropped from lookupResult; the error message and clearing sTranId
        // on the edited row happen only when needShowDuplicated is set.
        if (size != lookupResult.size() &&
                ConvertLib.toBoolean(getVariable("needShowDuplicated"))) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("dataIsDup"));
            footer.setValue(rowIndex, "sTranId", 0L);
        }
    }

    @Override
    public SqlTable getDepoApp() {
        return subFTDepoUsed;
    }

    @Override
    public SqlTable getSettlement() {
        return subFTInvSetDepoRec;
    }

    @Override
    public void calc_netAmt() {
        // The net amount is recalculated only for the individual currently selected.
        updateCreditorDetails(selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
    }

    /**
     * Left empty on purpose so the parent calculation of charges and discounts does nothing in
     * this module.
     */
    @Override
    public void calc_chargeDiscount() {

    }


    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        super.afterFooterDupRow(tableName, orgIndex, tarIndex);
        // Duplicating a row in either deposit table changes the amounts, so the net amount is
        // recalculated.
        if (MacUtil.isIn(tableName, new String[]{"subFTDepoUsed", "subFTInvSetDepoRec"})) calc_netAmt();
    }

    private void updateAccName() {
        SqlTable multipaycreditor = getCreditorDetails();

        // Looks up each distinct non-zero accId once; rows whose account is not found keep their
        // current aDesc.
        SqlTable account = MacSqlTableLib.selectDistinctTable(multipaycreditor, "accId");
        if (account != null && account.size() > 0) {
            List<Long> idList = new ArrayList<>();
            for (int i = 1; i <= account.size(); i++) {
                if (account.getLong(i, "accId") != 0) {
                    idList.add(account.getLong(i, "accId"));
                }
            }
            if (idList.size() > 0) {
                List<String> extraFields = ListLib.newList();
                extraFields.add("curId");
                SqlTable accList = ErpQueryUtil.searchData("nGroupAcc", idList, extraFields);

                TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accList) {
                    @Override
                    public String getIndexKey() {
                        return this.src.getValueStr(this.srcRow, "id");
                    }
                };

                accStaticIndex.action();

                int accIndex = 0;
                for (int i = 1; i <= multipaycreditor.size(); i++) {
                    accIndex = accStaticIndex.seek(multipaycreditor.getValueStr(i, "accId"));
                    if (accIndex > 0) {
                        multipaycreditor.setValue(i, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
                        // An account with a currency sets isFixedCur; this method never clears it
                        // back to false.
                        if (accList.getLong(accIndex, "curId") != 0) {
                            multipaycreditor.setValue(i, "isFixedCur", true);
                        }
                    }
                }
            }
        }
    }

    private void updateSlmDesc() {
        SqlTable multipaycreditor = getCreditorDetails();
        // Same pattern as updateAccName: distinct non-zero slmIds are fetched once and matched by
        // id, with seek returning 0 when nothing is found.
        SqlTable slmInfo = MacSqlTableLib.selectDistinctTable(multipaycreditor, "slmId");

        if (slmInfo != null && slmInfo.size() > 0) {
            List<Long> idList = new ArrayList<>();
            for (int i = 1; i <= slmInfo.size(); i++) {
                if (slmInfo.getLong(i, "slmId") != 0) {
                    idList.add(slmInfo.getLong(i, "slmId"));
                }
            }
            if (idList.size() > 0) {
                SqlTable slmList = ErpQueryUtil.searchData("settlemth", idList);

                TableStaticIndexAdapter slmStaticIndex = new TableStaticIndexAdapter(slmList) {
                    @Override
                    public String getIndexKey() {
                        return this.src.getValueStr(this.srcRow, "id");
                    }
                };

                slmStaticIndex.action();

                int slmIndex = 0;
                for (int i = 1; i <= multipaycreditor.size(); i++) {
                    slmIndex = slmStaticIndex.seek(multipaycreditor.getValueStr(i, "slmId"));
                    if (slmIndex > 0) {
                        multipaycreditor.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex, "desc"));
                    }
                }
            }
        }
    }

    private void autoSettleBottomUp(int rowIndex) {
        SqlTable multipaycreditor = getCreditorDetails();

        // Signed balance: c_d gives the side (1 credit, -1 debit), so c_d=1, domAmt=100,
        // diffAmt=30 gives 70 and the row stays on credit; c_d=-1, domAmt=100, diffAmt=30 gives
        // -130 and the row moves to debit. A zero balance leaves the row untouched.
        double balanceAmt = multipaycreditor.getInteger(rowIndex, "c_d") * multipaycreditor.getDouble(rowIndex, "domAmt") - multipaycreditor.getDouble(rowIndex, "diffAmt");
        if (balanceAmt > 0d) {
            multipaycreditor.setValue(rowIndex, "c_d", 1);
            // amt is the foreign amount: the absolute balance divided by rate, rounded to the
            // amount decimals; crAmt is then rebuilt from the rounded amt, so crAmt can differ
            // from the balance by rounding. A rate of 0 would divide by zero.
            multipaycreditor.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(balanceAmt) / multipaycreditor.getDouble(rowIndex, "rate"), getAmtDecimal()));
            multipaycreditor.setValue(rowIndex, "crAmt", MathLib.round(multipaycreditor.getDouble(rowIndex, "amt") * multipaycreditor.getDouble(rowIndex, "rate"), getAmtDecimal()));
        } else if (balanceAmt < 0d) {
            multipaycreditor.setValue(rowIndex, "c_d", -1);
            multipaycreditor.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(balanceAmt) / multipaycreditor.getDouble(rowIndex, "rate"), getAmtDecimal()));
            // Only drAmt is set on the debit side; crAmt keeps whatever it held before.
            multipaycreditor.setValue(rowIndex, "drAmt", MathLib.round(multipaycreditor.getDouble(rowIndex, "amt") * multipaycreditor.getDouble(rowIndex, "rate"), getAmtDecimal()));
        }
    }

    private void updateDbt(int rowIndex) {
        SqlTable multipaycreditor = getCreditorDetails();

        long AIId = multipaycreditor.getLong(rowIndex, "AIId");
        String AIType = multipaycreditor.getString(rowIndex, "AIType");
        long virDeptId = multipaycreditor.getLong(rowIndex, "virDeptId");
        int dbtIndex = multipaycreditor.getInteger(rowIndex, "dbtIndex");

        // dbtIndex 0 means this creditor row has no linked dbt row yet; a new dbt row is added and
        // its index stored back so later calls update the same row.
        if (dbtIndex == 0) {
            dbtIndex = getDbt().addRow();
            multipaycreditor.setValue(rowIndex, "dbtIndex", dbtIndex);
        }
        getDbt().setValue(dbtIndex, "AIId", AIId);
        getDbt().setValue(dbtIndex, "AIType", AIType);
        getDbt().setValue(dbtIndex, "virDeptId", virDeptId);
        // domAmt follows the side chosen by c_d; any other c_d value leaves domAmt as it was.
        if (multipaycreditor.getInteger(rowIndex, "c_d") == 1) {
            multipaycreditor.setValue(rowIndex, "domAmt", multipaycreditor.getValue(rowIndex, "crAmt"));
        } else if (multipaycreditor.getInteger(rowIndex, "c_d") == -1) {
            multipaycreditor.setValue(rowIndex, "domAmt", multipaycreditor.getValue(rowIndex, "drAmt"));
        }
        // Copies only the fields listed in dbtFields, which starts empty, so until it is filled
        // only AIId, AIType and virDeptId reach the dbt row.
        SqlTableLib.copyRow(rowIndex, multipaycreditor, dbtFields,
                multipaycreditor.getInteger(rowIndex, "dbtIndex"), getDbt(), dbtFields);

        // Recalculates the creditor details for this individual after the dbt row has been
        // written, so the totals see the new values.
        updateCreditorDetails(AIType, AIId, virDeptId, false, false, false);
    }


    // Following are replace field in header to footers.
    @Override
    public Map<String, String> getRelpaceFieldsFromHeaderToFooters() {
        Map<String, String> map = new HashMap<>();
        String footerTableName = "multipaydbt";
        String compId = "multipaydbt";

        int index;

        // Maps each AI code field of both footers to the header field of the same number, e.g.
        // index 1 gives "multipaydbt_AI1_multipaydbt" -> "AI1".
        for (index = 1; index <= ErpStaticVar.AICode.numAICode; ++index) {
            map.put(footerTableName + "_" + "AI" + index + "_" + compId, "AI" + index);
        }

        footerTableName = "multipaycreditor";
        compId = "multipaycreditor";

        for (index = 1; index <= ErpStaticVar.AICode.numAICode; ++index) {
            map.put(footerTableName + "_" + "AI" + index + "_" + compId, "AI" + index);
        }

        return map;
    }

    @Override
    public SqlTable getAiCodeTable(String compId) {

        // Get the table and separate info by compId
        if (compId.equals("subFTDepoUsed")) {
            return subFTDepoUsed;
        } else if (compId.equals("subFTInvSetDepoRec")) {
            return subFTInvSetDepoRec;
        } else {
            return super.getAiCodeTable(compId);
        }


    }

    public int getCurrentRowIndex() {return currentRowIndex;}

    public void setCurrentRowIndex(int currentRowIndex) {this.currentRowIndex = currentRowIndex;}

}
