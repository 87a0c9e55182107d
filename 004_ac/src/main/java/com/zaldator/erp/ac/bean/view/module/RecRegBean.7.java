package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.ArQueryUtil;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acRecReg")
@ViewScoped
public class RecRegBean extends MacAcCalcModuleBean {

    private int currentRowIndex = 0;

    private Date startDate;
    private Date endDate;
    private Date sDueDate;
    private Date eDueDate;
    private String sStaffCode;
    private String eStaffCode;

    private String drAmtLabel = "";
    private String crAmtLabel = "";
    private String depoAmtLabel = "";
    private String footerAmtLabel = "";
    private String footerDomEdiscAmtLabel = "";
    private String footerCurDomEdiscAmtLabel = "";

    private String sTranType = "";

    public void reloadOsBalance() {
        SqlTable recregt = getMainFooter();
        SqlTable invSetList = recregt.genEmptyTable();

        int row = 0;

        // Only invoice settlements that carry a transaction id and one of these four source types
        // are sent for a balance reload. Deposit rows are refreshed separately by
        // reloadOsDepoSettleBalance.
        for (int i = 1; i <= recregt.size(); i++) {
            if (recregt.getLong(i, "sTranId") != 0 && "invoice".equals(recregt.getString(i, "settleType"))
                    && MacUtil.isIn(recregt.getString(i, "sTranType"),
                    new String[]{"arTran", "arIni", "siso", "poscoreDeliveryNote"})) {
                row = invSetList.addRow();
                invSetList.setLong(row, "sTranId", recregt.getLong(i, "sTranId"));
                invSetList.setString(row, "sTranType", recregt.getString(i, "sTranType"));
            }
        }

        if (invSetList != null && invSetList.size() > 0) {
            String invList = MacXMLUtil.buildXmlString(invSetList, new String[]{"sTranId", "sTranType"},
                    new String[]{"sTranId", "sTranType"});

            // These fields are reset to open ranges before the load: empty start and due dates,
            // the max due date, and blank staff and type filters. The load then only bounds by the
            // document date, so every listed invoice can be found.
            startDate = DateLib.getEmptyTime();
            endDate = (Date) this.getMainData().getValue(1, "tDate");
            sDueDate = DateLib.getEmptyTime();
            eDueDate = DateLib.getMaxDate();
            sStaffCode = "";
            eStaffCode = "";
            sTranType = "";

            SqlTable invInfo = load_outstandingInvoice(invList);

            if (invInfo != null && invInfo.size() > 0) {
                for (int i = 1; i <= recregt.size(); i++) {
                    // This uses the same filter as the collecting loop, so only rows that were
                    // sent in the request get looked up.
                    if (recregt.getLong(i, "sTranId") != 0 && "invoice".equals(recregt.getString(i, "settleType"))
                            && MacUtil.isIn(recregt.getString(i, "sTranType"),
                            new String[]{"arTran", "arIni", "siso",
                                    "poscoreDeliveryNote"})) {
                        // Invoice rows are matched back to the loaded balances by both sTranId and
                        // sTranType, because the same id can occur under different transaction
                        // types. A row with no match keeps its previous values.
                        int rec = MacSqlTableLib.seek(invInfo, new String[]{"sTranId", "sTranType"}, recregt,
                                new String[]{"sTranId", "sTranType"}, i);

                        if (rec != -1) {
                            recregt.setValue(i, "invDate", invInfo.getValue(rec, "tDate"));
                            recregt.setValue(i, "cpDate", invInfo.getValue(rec, "cpDate"));
                            recregt.setValue(i, "invNetAmt", invInfo.getValue(rec, "amt"));
                            recregt.setValue(i, "paidAmt", invInfo.getValue(rec, "bal"));
                            recregt.setValue(i, "bal", invInfo.getValue(rec, "balAmt"));

                            // Worked example: an invoice amt of 1000 with eDiscRate 2 gives
                            // eDiscAmtMax 20, rounded to the amount decimals. The available
                            // early-settlement discount is that maximum minus what earlier
                            // settlements already used.
                            recregt.setValue(i, "eDiscAmtMax", MathLib.round(
                                    invInfo.getDouble(rec, "amt") * invInfo.getDouble(rec, "eDiscRate") / 100,
                                    getAmtDecimal()));
                            recregt.setValue(i, "eDiscAmtUsed", invInfo.getValue(rec, "eDiscAmt"));
                            // This must run after eDiscAmtMax and eDiscAmtUsed are written on this
                            // row, because it reads both back from recregt.
                            recregt.setValue(i, "eDiscAmtAvail",
                                    recregt.getDouble(i, "eDiscAmtMax") - recregt.getDouble(i, "eDiscAmtUsed"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills recregt deposit-settlement rows from a lookup selection. The first selected record
     * goes into the row the lookup was opened on (currentRowIndex). Later records go into rows
     * added through the table event, or appended directly when the bean is driven from an
     * inter-account edit.
     */
    public void assign_depositfooter(EditTable eTable, SqlTable lookupResult) {
        SqlTable recregt = getMainFooter();
        int rowIndex = currentRowIndex;

        // The header virtual department is taken from the first lookup record only while the
        // header has none set. An existing value is never overwritten.
        if (this.getMainData().getLong(1, "virDeptId") == 0 && lookupResult.isFieldExist("virDeptId")) {
            this.getMainData().setValue(1, "virDeptId", lookupResult.getValue(1, "virDeptId"));
            MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1, "virDept");
            WebUtil.update(new String[]{getMTName() + "_virDeptId"});
        }

        int count = 1;

        for (int i = 1; i <= lookupResult.size(); i++) {
            // When virtual-department deposits are in use, records from other departments are
            // skipped. Because count only advances on records that are used, a skipped first
            // record does not consume the current row.
            if (FinanceUtil.useVirDeptDepo(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (lookupResult.getLong(i, "virDeptId") != virDeptId) {
                    continue;
                }
            }

            if (ConvertLib.toBoolean(this.getVariable("fromEditInterAc"))) {
                rowIndex = recregt.addRow();
            } else if (count != 1) {
                // If the table refuses to add a row, the record is dropped and count is not
                // advanced.
                boolean flag = getTableModel("recregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                rowIndex = eTable.getNewIndex();
            }

            recregt.setValue(rowIndex, "settle", false);
            recregt.setValue(rowIndex, "settleType", "deposit");
            recregt.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
            recregt.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));

            String sTranLookup = this.getFooterLookupType("recregt", rowIndex, "sTranId");

            recregt.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));
            recregt.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
            this.setLookupShow(true, sTranLookup, lookupResult, i, "");
            recregt.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));

            recregt.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
            recregt.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
            // The settlement rate starts equal to the deposit's own rate. Settled amounts start at
            // zero, and early discount never applies to deposits.
            recregt.setValue(rowIndex, "rate", recregt.getValue(rowIndex, "invRate"));
            recregt.setValue(rowIndex, "amt", 0);
            recregt.setValue(rowIndex, "domAmt", 0);
            recregt.setValue(rowIndex, "curDomAmt", 0);
            recregt.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "deposit"));
            recregt.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));
            recregt.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));
            // The lot is generated from the rows already in recregt for this sTranId. That is why
            // sTranId must be written before this call.
            recregt.setValue(rowIndex, "lot",
                    FinanceBeanUtil.generateDepoLot(rowIndex, recregt, null, "lot", "sTranId"));
            recregt.setValue(rowIndex, "eDiscAmtMax", 0);
            recregt.setValue(rowIndex, "eDiscAmtUsed", 0);
            recregt.setValue(rowIndex, "eDiscAmtAvail", 0);
            recregt.setValue(rowIndex, "eDiscRate", 0);

            if (lookupResult.isFieldExist("shipCodeId")) {
                recregt.setValue(rowIndex, "shipCodeId", lookupResult.getValue(i, "shipCodeId"));
                recregt.setValue(rowIndex, "shipAd1", lookupResult.getValue(i, "remshipAd1"));
                recregt.setValue(rowIndex, "shipAd2", lookupResult.getValue(i, "remshipAd2"));
                recregt.setValue(rowIndex, "shipAd3", lookupResult.getValue(i, "remshipAd3"));
                recregt.setValue(rowIndex, "shipAd4", lookupResult.getValue(i, "remshipAd4"));

                // The address text is copied per language from the remark table of this
                // transaction type. sTranType must therefore already be set on the row.
                String remName = FinanceUtil.getRemTable(recregt.getValueStr(rowIndex, "sTranType"));

                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd1", "recregt", "shipAd1", rowIndex,
                        i, false, "rem");
                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd2", "recregt", "shipAd2", rowIndex,
                        i, false, "rem");
                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd3", "recregt", "shipAd3", rowIndex,
                        i, false, "rem");
                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd4", "recregt", "shipAd4", rowIndex,
                        i, false, "rem");
            }

            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
            count++;
        }

        // After a normal UI assignment that filled a row, a fresh empty row is added for the next
        // entry and remembered as currentRowIndex. Automatic add-row is then switched off so the
        // table does not add a second one.
        if (!ConvertLib.toBoolean(this.getVariable("fromEditInterAc")) && recregt.getLong(rowIndex, "sTranId") != 0) {
            getTableModel("recregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            currentRowIndex = eTable.getNewIndex();
            eTable.setTriggerAddRow(false);
        }
    }

    /**
     * Refreshes the invoice date, amount and balances of deposit-settlement rows against old sales
     * orders ("oldso"). Rows that are not found keep their values.
     */
    public void reloadOsDepoSettleBalance() {
        SqlTable recregt = getMainFooter();
        SqlTable depoSetList = recregt.genEmptyTable();

        int row = 0;

        for (int i = 1; i <= recregt.size(); i++) {
            if (recregt.getLong(i, "sTranId") != 0 && "deposit".equals(recregt.getString(i, "settleType"))
                    && "oldso".equals(recregt.getString(i, "sTranType"))) {
                row = depoSetList.addRow();
                depoSetList.setLong(row, "sTranId", recregt.getLong(i, "sTranId"));
            }
        }

        if (depoSetList != null && depoSetList.size() > 0) {
            String orderList = MacXMLUtil.buildXmlString(depoSetList, new String[]{"sTranId"}, new String[]{"sTranId"});
            SqlTable orderInfo = load_depositBalance(orderList);

            if (orderInfo != null && orderInfo.size() > 0) {
                for (int i = 1; i <= recregt.size(); i++) {
                    if (recregt.getLong(i, "sTranId") != 0 && "deposit".equals(recregt.getString(i, "settleType"))
                            && "oldso".equals(recregt.getString(i, "sTranType"))) {
                        // A single-key seek on sTranId is used here, since only one transaction
                        // type is collected.
                        int rec = MacSqlTableLib.seek(orderInfo, new String[]{"sTranId"}, recregt, i);

                        if (rec != -1) {
                            recregt.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
                            recregt.setValue(i, "invNetAmt", orderInfo.getValue(rec, "deposit"));
                            recregt.setValue(i, "paidAmt", orderInfo.getValue(rec, "bal"));
                            recregt.setValue(i, "bal", orderInfo.getValue(rec, "balAmt"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Like assign_depositfooter but for the recregdepo table. The first lookup record fills
     * currentRowIndex and each later record needs a new row from the table event. No
     * virtual-department filtering is done here.
     */
    public void assign_depofooter(EditTable eTable, SqlTable lookupResult) {
        SqlTable recregdepo = getDepo();
        int rowIndex = currentRowIndex;

        if (this.getMainData().getLong(1, "virDeptId") == 0 && lookupResult.isFieldExist("virDeptId")) {
            this.getMainData().setValue(1, "virDeptId", lookupResult.getValue(1, "virDeptId"));
            MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1, "virDept");
            WebUtil.update(new String[]{getMTName() + "_virDeptId"});
        }

        for (int i = 1; i <= lookupResult.size(); i++) {
            if (i != 1) {
                boolean flag = getTableModel("recregdepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                rowIndex = eTable.getNewIndex();
            }
            recregdepo.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
            final String sTranLookup = this.getFooterLookupType("recregdepo", rowIndex, "sTranId");
            String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
            recregdepo.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
            recregdepo.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));
            recregdepo.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
            StLookupDto dto = new StLookupDto();
            dto.setId(lookupResult.getLong(i, "sTranId"));
            dto.setCode(lookupResult.getValueStr(i, "sTranCode"));
            dto.setDesc(lookupResult.getValueStr(i, "sTranDesc"));
            this.setLookupShow(sTranLookup, dto);
            recregdepo.setValue(rowIndex, "sorId", lookupResult.getValue(i, "sorId"));
            setLookupShow(true, sorLookup, lookupResult, i, "sor");
            recregdepo.setValue(rowIndex, "refType", lookupResult.getValue(i, "refType"));
            recregdepo.setValue(rowIndex, "refTypeMess", lookupResult.getValue(i, "refTypeMess"));
            recregdepo.setValue(rowIndex, "lot", lookupResult.getValue(i, "lot"));
            recregdepo.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
            recregdepo.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
            // rate is the current rate for the deposit currency, while depositRate keeps the rate
            // the deposit was received at. The utilised amounts start at zero.
            recregdepo.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
            recregdepo.setValue(rowIndex, "depositRate", lookupResult.getValue(i, "rate"));
            recregdepo.setValue(rowIndex, "depoReceived", lookupResult.getValue(i, "amt"));
            recregdepo.setValue(rowIndex, "depoUsed", lookupResult.getValue(i, "bal"));
            recregdepo.setValue(rowIndex, "depoBal", lookupResult.getValue(i, "balAmt"));

            // Copies every analysis code column AI1..AIn given by ErpStaticVar.AICode.numAICode.
            for (int j = 1; j <= ErpStaticVar.AICode.numAICode; j++) {
                recregdepo.setValue(rowIndex, "AI" + j, lookupResult.getValue(i, "AI" + j));
            }

            recregdepo.setValue(rowIndex, "depoAmt", 0);
            recregdepo.setValue(rowIndex, "domDepoAmt", 0);
            recregdepo.setValue(rowIndex, "curDomDepoAmt", 0);

            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);

        }
        if (!ConvertLib.toBoolean(this.getVariable("fromEditInterAc"))
                && recregdepo.getLong(rowIndex, "sTranId") != 0) {
            getTableModel("recregdepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            currentRowIndex = eTable.getNewIndex();
            eTable.setTriggerAddRow(false);
        }
    }

    /**
     * Reloads received, used and balance figures for all deposit rows. The match is on sTranId,
     * refType, sorId and lot, because one transaction can hold several deposit lots.
     */
    public void reloadOsDepoBalance() {
        SqlTable recregdepo = getDepo();
        EditTable eTable = (EditTable) WebUtil.findComponent("recregdepo");

        if (recregdepo != null && recregdepo.size() > 0) {
            String orderList = MacXMLUtil.buildXmlString(recregdepo,
                    new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"},
                    new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"});
            SqlTable orderInfo = load_depositReceipt(orderList);

            if (orderInfo != null && orderInfo.size() > 0) {
                for (int i = 1; i <= recregdepo.size(); i++) {
                    // Rows without a transaction id are left untouched even though they were
                    // included in the request.
                    if (recregdepo.getLong(i, "sTranId") != 0) {
                        int rec = MacSqlTableLib.seek(orderInfo, new String[]{"sTranId", "refType", "sorId", "lot"},
                                recregdepo, i);

                        if (rec != -1) {
                            String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId");
                            String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");

                            this.setLookupShow(true, sTranLookup, orderInfo, rec, "sTran");
                            this.setLookupShow(true, sorLookup, orderInfo, rec, "sor");

                            recregdepo.setValue(i, "depoReceived", orderInfo.getValue(rec, "amt"));
                            recregdepo.setValue(i, "depoUsed", orderInfo.getValue(rec, "bal"));
                            recregdepo.setValue(i, "depoBal", orderInfo.getValue(rec, "balAmt"));
                            recregdepo.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the remaining domestic balance of one AR transaction as seen from this receipt,
     * excluding nothing beyond what the query decides. It returns 0 when sTranId is 0, when
     * sTranType is empty, or when the query gives no row.
     */
    public double getActualRemainDomBalance(long sTranId, String sTranType) {
        UserDto user = CawContext.getUser();
        long uId = user.getUid();
        double domRemainBalance = 0;
        long beId = getBeId();
        long recregId = getMainData().getLong(1, "id");
        long multiRecId = this.getMainData().getLong(1, "multiRecId");
        Long AIId = (long) this.getMainData().getLong(1, "AIId");
        String AIType = this.getMainData().getString(1, "AIType");
        // The document date is passed as a string, so the balance is taken as at that date.
        String tdate = DateLib.dateToString((Date) this.getMainData().getValue(1, "tDate"));

        if (sTranId != 0 && !"".equals(sTranType)) {
            List<SqlTable> myTables = ArQueryUtil.getActualRemainDomBalance(beId, uId, AIType, AIId, recregId, sTranId,
                    multiRecId, sTranType, tdate, this.getModule());

            if (myTables != null) {
                // Only the first returned table is read; its first row's "bal" is the result.
                SqlTable arBalance = myTables.get(0);

                if (arBalance != null && arBalance.size() > 0) {
                    domRemainBalance = arBalance.getDouble(1, "bal");
                }
            }
            return domRemainBalance;
        }
        return 0;
    }

    /**
     * Builds column headings by appending the domestic currency symbol. The "curExRate" variants
     * add a second suffix for figures at the current exchange rate. When no domestic currency is
     * set, the symbol is empty and the heading ends in "()".
     */
    public void updateLabel() {
        String sym = getDomSym();
        setDrAmtLabel(CawGlobal.getMess("ce01_core.debit") + "(" + sym + ")");
        setCrAmtLabel(CawGlobal.getMess("ce01_core.credit") + "(" + sym + ")");
        setDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ")");
        setCurDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ") ("
                + CawGlobal.getMess("ce01_core.curExRate") + ")");
        setFooterAmtLabel(CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ")");
        setFooterCurDomAmtLabel(CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ") ("
                + CawGlobal.getMess("ce01_core.curExRate") + ")");
        setFooterDomEdiscAmtLabel(CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ")");
        setFooterCurDomEdiscAmtLabel(CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ") ("
                + CawGlobal.getMess("ce01_core.curExRate") + ")");
    }

    /**
     * Looks up the symbol of the domestic currency by id. It returns an empty string when the id
     * is 0 or no currency row is found.
     */
    public String getDomSym() {
        String curSym = "";
        if (this.getDomCurId() != 0) {
            SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + this.getDomCurId());
            if (cur != null && cur.size() > 0) {
                curSym = cur.getValueStr(1, "sym");
            }
        }
        return curSym;
    }

    public String getDrAmtLabel() {
        return drAmtLabel;
    }

    public void setDrAmtLabel(String drAmtLabel) {
        this.drAmtLabel = drAmtLabel;
    }

    public String getCrAmtLabel() {
        return crAmtLabel;
    }

    public void setCrAmtLabel(String crAmtLabel) {
        this.crAmtLabel = crAmtLabel;
    }

    public String getDepoAmtLabel() {
        return depoAmtLabel;
    }

    public void setDepoAmtLabel(String depoAmtLabel) {
        this.depoAmtLabel = depoAmtLabel;
    }

    public String getFooterAmtLabel() {
        return footerAmtLabel;
    }

    public void setFooterAmtLabel(String footerAmtLabel) {
        this.footerAmtLabel = footerAmtLabel;
    }

    public String getFooterDomEdiscAmtLabel() {
        return footerDomEdiscAmtLabel;
    }

    public void setFooterDomEdiscAmtLabel(String footerDomEdiscAmtLabel) {
        this.footerDomEdiscAmtLabel = footerDomEdiscAmtLabel;
    }

    public String getFooterCurDomEdiscAmtLabel() {
        return footerCurDomEdiscAmtLabel;
    }

    public void setFooterCurDomEdiscAmtLabel(String footerCurDomEdiscAmtLabel) {
        this.footerCurDomEdiscAmtLabel = footerCurDomEdiscAmtLabel;
    }
}
