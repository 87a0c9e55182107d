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
import com.zaldator.erp.ac.share.meta.aitype.AIType;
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

@ManagedBean(name = "acMultiRec")
@ViewScoped
public class MultiRecBean extends MacAcCalcModuleBean {

    private int currentRowIndex = 0;
    private long selectedDebtorId = 0;
    private long selectedDebtorVirDeptId = 0;
    private String selectedAIType = "";
    private String sTranType = "";
    private SqlTable subFTDepoUsed = new SqlTable();
    private SqlTable subFTInvSetDepoRec = new SqlTable();
    List<String> dbtFields = new ArrayList<>();

    public void checkDuplicated(SqlTable mainFooter, SqlTable subFooter, SqlTable lookupResult, SqlTable footer, int rowIndex) {
        final SqlTable mainFooter1 = mainFooter;
        final SqlTable subFooter1 = subFooter;
        final SqlTable footer1 = footer;
        final int rowIndex1 = rowIndex;
        final SqlTable lookupResult1 = lookupResult;
        // Size before deletion, used below to tell whether any duplicate was removed.
        int size = lookupResult.size();
        ITableDelete delete = new TableDeleteAdapter(lookupResult) {

            @Override
            public boolean condition() {
                long sTranId = ConvertLib.toLong(lookupResult1.getLong(this.srcRow, "sTranId"));
                String sTranType = ConvertLib.toString(lookupResult1.getValue(this.srcRow, "sTranType"));
                // Compares by reference to find which footer the edited row belongs to. Only that
                // footer is searched for duplicates.
                if (mainFooter1 == footer1) {
                    for (int i = 1; i <= mainFooter1.size(); i++) {
                        // A lookup row is dropped when another row in the same footer, other than
                        // rowIndex, already has the same sTranId and sTranType.
                        if ((i != rowIndex1) && (mainFooter1.getLong(i, "sTranId") == (sTranId)) && (mainFooter1.getString(i, "sTranType").equals(sTranType))) {
                            return true;
                        }
                    }
                }
                if (subFooter1 == footer1) {
                    for (int i = 1; i <= subFooter1.size(); i++) {
                        if ((i != rowIndex1) && (subFooter1.getLong(i, "sTranId") == (sTranId)) && (subFooter1.getString(i, "sTranType").equals(sTranType))) {
                            return true;
                        }
                    }

                }
                return false;
            }
        };
        delete.action();

        // The lookup shrank, so a duplicate was removed. The error shows only when the
        // needShowDuplicated variable is set, and in that case the row's sTranId is reset to 0.
        if (size != lookupResult.size() && ConvertLib.toBoolean(getVariable("needShowDuplicated"))) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("dataIsDup"));
            footer.setValue(rowIndex, "sTranId", 0l);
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
        updateDebtorDetails(selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);
    }

    @Override
    public void calc_chargeDiscount() {
        //no any calulation
    }

    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        super.afterFooterDupRow(tableName, orgIndex, tarIndex);
        // Only edits to the deposit and settlement footers trigger a recalculation after a row is
        // duplicated.
        if (MacUtil.isIn(tableName, "subFTDepoUsed", "subFTInvSetDepoRec")) {
            calc_netAmt();
        }
    }

    private void updateAccName() {
        SqlTable multirecdebtor = getDebtorDetails();
        SqlTable account = MacSqlTableLib.selectDistinctTable(multirecdebtor, "accId");
        // There is nothing to look up when no debtor rows have an account.
        if (account == null || account.size() <= 0) return;

        List<Long> idList = new ArrayList<>();
        for (int i = 1; i <= account.size(); i++) {
            // Account id 0 means no account, so it is left out of the query.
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
                    return src.getValueStr(srcRow, "id");
                }
            };
            accStaticIndex.action();

            int accIndex = 0;
            for (int i = 1; i <= multirecdebtor.size(); i++) {
                // seek returns 0 for an id that is not in accList. Rows with no match keep their
                // current aDesc.
                accIndex = accStaticIndex.seek(multirecdebtor.getValueStr(i, "accId"));
                if (accIndex > 0) {
                    multirecdebtor.setValue(i, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
                    // An account with its own currency marks the row's currency as fixed. Once set
                    // true here, the flag is never cleared.
                    if (accList.getLong(accIndex, "curId") != 0) {
                        multirecdebtor.setValue(i, "isFixedCur", true);
                    }
                }
            }

        }
    }

    private void updateSlmDesc() {
        SqlTable multirecdebtor = getDebtorDetails();
        SqlTable slmInfo = MacSqlTableLib.selectDistinctTable(multirecdebtor, "slmId");
        if (slmInfo == null || slmInfo.size() <= 0) return;

        List<Long> idList = new ArrayList<>();
        for (int i = 1; i <= slmInfo.size(); i++) {
            // Settlement method id 0 is skipped, so it is never looked up.
            if (slmInfo.getLong(i, "slmId") != 0) {
                idList.add(slmInfo.getLong(i, "slmId"));
            }
        }
        if (idList.size() > 0) {
            SqlTable slmList = ErpQueryUtil.searchData("settlemth", idList);

            TableStaticIndexAdapter slmStaticIndex = new TableStaticIndexAdapter(slmList) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            slmStaticIndex.action();

            int slmIndex = 0;
            for (int i = 1; i <= multirecdebtor.size(); i++) {
                slmIndex = slmStaticIndex.seek(multirecdebtor.getValueStr(i, "slmId"));
                if (slmIndex > 0) {
                    multirecdebtor.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex, "desc"));
                }
            }

        }
    }

    private void autoSettleBottomUp(int rowIndex) {
        SqlTable multirecdebtor = getDebtorDetails();
        // Signed balance = c_d × domAmt − diffAmt, so c_d must be 1 or −1 for the sign to mean
        // credit or debit. For example, c_d 1, domAmt 100, diffAmt 30 gives 70, a credit. A zero
        // balance changes nothing.
        double balanceAmt = multirecdebtor.getInteger(rowIndex, "c_d") * multirecdebtor.getDouble(rowIndex, "domAmt")
                - multirecdebtor.getDouble(rowIndex, "diffAmt");
        if (balanceAmt > 0) {
            multirecdebtor.setValue(rowIndex, "c_d", 1);
            // amt is the absolute balance turned back into the row's currency by dividing by rate.
            // A zero rate is not guarded here. For example, 70 at rate 7 gives 10.
            multirecdebtor.setValue(rowIndex, "amt",
                    MathLib.round(MathLib.abs(balanceAmt) / multirecdebtor.getDouble(rowIndex, "rate"),
                            this.getAmtDecimal()));

            // crAmt is recomputed from the rounded amt rather than taken from the balance, so it
            // may differ from the balance by rounding. For example, 10 × 7 gives 70.
            multirecdebtor.setValue(rowIndex, "crAmt",
                    MathLib.round(multirecdebtor.getDouble(rowIndex, "amt") * multirecdebtor.getDouble(rowIndex, "rate"),
                            this.getAmtDecimal()));
        } else if (balanceAmt < 0) {
            multirecdebtor.setValue(rowIndex, "c_d", -1);
            multirecdebtor.setValue(rowIndex, "amt",
                    MathLib.round(MathLib.abs(balanceAmt) / multirecdebtor.getDouble(rowIndex, "rate"),
                            this.getAmtDecimal()));
            // Only drAmt is set on this branch. Any crAmt already on the row is left as it was.
            multirecdebtor.setValue(rowIndex, "drAmt",
                    MathLib.round(multirecdebtor.getDouble(rowIndex, "amt") * multirecdebtor.getDouble(rowIndex, "rate"),
                            this.getAmtDecimal()));
        }
    }

    private void updateDbt(int rowIndex) {

        SqlTable multirecdebtor = this.getDebtorDetails();
        long AIId = multirecdebtor.getLong(rowIndex, "AIId");
        String AIType = multirecdebtor.getString(rowIndex, "AIType");
        long virDeptId = multirecdebtor.getLong(rowIndex, "virDeptId");

        int dbtIndex = multirecdebtor.getInteger(rowIndex, "dbtIndex");
        // A dbtIndex of 0 means the row has no linked dbt row yet. The new row's index is stored
        // back so later calls update the same dbt row instead of adding another.
        if (dbtIndex == 0){
            dbtIndex = this.getDbt().addRow();
            multirecdebtor.setValue(rowIndex, "dbtIndex", dbtIndex);
        }

        this.getDbt().setValue(dbtIndex, "AIId", AIId);
        this.getDbt().setValue(dbtIndex, "AIType", AIType);
        this.getDbt().setValue(dbtIndex, "virDeptId", virDeptId);

        // domAmt follows the side chosen by c_d. Any other c_d value leaves domAmt untouched.
        if (multirecdebtor.getInteger(rowIndex, "c_d") == 1) {
            multirecdebtor.setValue(rowIndex, "domAmt",multirecdebtor.getValue(rowIndex, "crAmt"));
        } else if (multirecdebtor.getInteger(rowIndex, "c_d") == -1) {
            multirecdebtor.setValue(rowIndex, "domAmt",multirecdebtor.getValue(rowIndex, "drAmt"));
        }

        // Copies only the fields listed in dbtFields. While that list is empty, nothing beyond the
        // three ids set above reaches the dbt row.
        SqlTableLib.copyRow(rowIndex, multirecdebtor, dbtFields, multirecdebtor.getInteger(rowIndex, "dbtIndex"), getDbt(), dbtFields);

        updateDebtorDetails(AIType, AIId, virDeptId, false, false, false);

    }

    @Override
    public Map<String, String> getRelpaceFieldsFromHeaderToFooters() {
        Map<String, String> map = new HashMap<>();

        String footerTableName = "multirecdbt";
        String compId = "multirecdbt";
        // Maps each footer AI field component id, for example multirecdbt_AI1_multirecdbt, to the
        // header field AI1, for indexes 1 through numAICode.
        for (Integer index = 1; index <= ErpStaticVar.AICode.numAICode; index++) {
            map.put(footerTableName + "_AI" + index + "_" + compId, "AI" + index);
        }

        footerTableName = "multirecdebtor";
        compId = "multirecdebtor";
        for (Integer index = 1; index <= ErpStaticVar.AICode.numAICode; index++) {
            map.put(footerTableName + "_AI" + index + "_" + compId, "AI" + index);
        }
        return map;
    }

    @Override
    public SqlTable getAiCodeTable(String compId) {
        // The deposit and settlement footers are held by this bean. Every other component id is
        // resolved by the parent class.
        if (compId.equals("subFTDepoUsed")) {
            return subFTDepoUsed;
        }
        if (compId.equals("subFTInvSetDepoRec")) {
            return subFTInvSetDepoRec;
        }
        return super.getAiCodeTable(compId);
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public void setCurrentRowIndex(int currentRowIndex) {
        this.currentRowIndex = currentRowIndex;
    }
}
