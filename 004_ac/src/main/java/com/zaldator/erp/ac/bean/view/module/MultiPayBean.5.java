package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Managed bean for the multi-creditor payment view. It is view-scoped, so the creditor selection
 * and the two footer tables below live across the AJAX requests of one view.
 */
@ManagedBean(name = "acMultiPay")
@ViewScoped
public class MultiPayBean extends MacAcCalcModuleBean {

    private int currentRowIndex = 0;

    public int selectedRow = 0;
    public long selectedCreditorId = 0;
    public long selectedCreditorVirDeptId = 0;
    public String selectedAIType = "";

    public long creditorId = 0;
    public String creditorType = "all";
    public String sTranType = "";

    private SqlTable subFTDepoUsed = new SqlTable();

    public SqlTable subFTInvSetDepoRec = new SqlTable();
    List<String> dbtFields = new ArrayList<>();

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        getDepositApplicationHelper().valueChange(vce);
        UIComponent component = vce.getComponent();
        String id = component.getId();
        // Changes to the AI code on the main record fill only the dbt and creditor rows whose code
        // is still 0. The AIId field itself is excluded.
        if(id.equals("beSelect")){
            updateLabel();
            WebUtil.update("subFTDepoUsed");
        }else if ((getMTName() + "_tDate").equals(id)) {
            // An invalid date keeps the old value in the "oldDate" variable instead of reassigning
            // the document date.
            if (isDateInvalid()) {
                this.setVariable("oldDate", (Date)vce.getOldValue());
            } else {
                assign_date();
            
            }
        } else if ((id.startsWith(getMTName() + "_AI")) && (!id.equals(getMTName() + "_AIId"))) {
            String fieldName = id.replace(getMTName() + "_", "");
            SqlTable multipaydbt = getDbt();
            if (multipaydbt.isFieldExist(fieldName)) {
                for (int i = 1; i <= multipaydbt.size(); i++) {
                    long value = multipaydbt.getLong(i, fieldName);
                    if (value == 0) {
                        multipaydbt.setValue(i, fieldName, getMainData().getValue(1, fieldName));
                        AiCodeSettingUtil.clearAiCodeDependCol(multipaydbt, i, fieldName);
                    }
                }
                MacWebUtil.reloadEditTable("multipaydbt");
            }

            if (getCreditorDetails().isFieldExist(fieldName)) {
                for (int i = 1; i <= getCreditorDetails().size(); i++) {
                    long value = getCreditorDetails().getLong(i, fieldName);
                    if (value == 0) {
                        getCreditorDetails().setValue(i, fieldName, getMainData().getValue(1, fieldName));
                        AiCodeSettingUtil.clearAiCodeDependCol(getCreditorDetails(), i, fieldName);
                    }
                }
                MacWebUtil.reloadEditTable("multipaycreditor");
            }
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable myTable = eTable.getLookupResult();
            currentRowIndex = rowIndex;
            // Settlement footer of the creditor selected in the creditor grid. Row indexes here
            // are 1-based, as in every SqlTable loop in this method.
            if ("subFTInvSetDepoRec".equals(id)) {
                if ("AIType".equals(columnName)) {
                    // Changing AIType resets the row's footer and its source transaction type. The
                    // second argument of clearMainFooter selects the wider reset that is also used
                    // on an AIId change.
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        clearMainFooter(rowIndex, true);
                        subFTInvSetDepoRec.setString(rowIndex, "sTranType", "");
                    }
                } else if ("settleType".equals(columnName)) {
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        clearMainFooter(rowIndex);
                        loadDefaultTranType(subFTInvSetDepoRec, rowIndex);
                        // After a default transaction type is loaded, a deposit row still without
                        // one gets the currency of the selected creditor. invRate is then aligned
                        // to rate, because a new deposit has no separate invoice rate.
                        if ((subFTInvSetDepoRec.getString(rowIndex, "settleType")).equals("deposit")) {
                            if (subFTInvSetDepoRec.getString(rowIndex, "sTranType").isEmpty()) {
                                setAITypeDefaultCur(subFTInvSetDepoRec, rowIndex, this.getSelectedAIType(), this.getSelectedCreditorId());
                                subFTInvSetDepoRec.setValue(rowIndex, "invRate", subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                            }
                        }
                    }
                } else if ("sTranType".equals(columnName)) {
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        clearMainFooter(rowIndex);
                        if ((subFTInvSetDepoRec.getString(rowIndex, "settleType")).equals("deposit")) {
                            if (subFTInvSetDepoRec.getString(rowIndex, "sTranType").isEmpty()) {
                                setAITypeDefaultCur(subFTInvSetDepoRec, rowIndex, this.getSelectedAIType(), this.getSelectedCreditorId());
                                subFTInvSetDepoRec.setValue(rowIndex, "invRate", subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                            }
                        }
                    }
                } else if ("settle".equals(columnName)) {
                    // Ticking settle fills the amount top-down and then recomputes the early
                    // discount. Unticking zeroes every amount and discount column of the row in
                    // all three currencies.
                    if (subFTInvSetDepoRec.getBoolean(rowIndex, "settle")) {
                        autoSettleTopDown(rowIndex);
                        reCalEarlyDiscountAmt(rowIndex);
                    } else {
                        subFTInvSetDepoRec.setDouble(rowIndex, "amt", 0);
                        subFTInvSetDepoRec.setDouble(rowIndex, "domAmt", 0);
                        subFTInvSetDepoRec.setDouble(rowIndex, "curDomAmt", 0);
                        subFTInvSetDepoRec.setDouble(rowIndex, "eDiscAmt", 0);
                        subFTInvSetDepoRec.setDouble(rowIndex, "domEDiscAmt", 0);
                        subFTInvSetDepoRec.setDouble(rowIndex, "curDomEDiscAmt", 0);
                    }
                } else if ("amt".equals(columnName)) {
                    // settle follows the sign of the typed amount: any positive amount ticks it,
                    // while zero or a negative amount unticks it.
                    subFTInvSetDepoRec.setBoolean(rowIndex, "settle", subFTInvSetDepoRec.getDouble(rowIndex, "amt") > 0);
                    // Invoices convert with invRate. Deposits use invRate only when linked to a
                    // source transaction (sTranId != 0), otherwise the current rate. domAmt is
                    // recomputed unless domestic edits are allowed and the row is still within
                    // tolerance. Example: amt 100 × invRate 7.8 → domAmt 780, rounded to
                    // getAmtDecimal().
                    if ("invoice".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "invRate", "domAmt"))
                                ){
                            double domAmt = 0;
                            domAmt = MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                                        * subFTInvSetDepoRec.getDouble(rowIndex, "invRate")), getAmtDecimal());                
                            subFTInvSetDepoRec.setValue(rowIndex, "domAmt", domAmt);
                        }
                        reCalEarlyDiscountAmt(rowIndex);
                    } else {
                        if (subFTInvSetDepoRec.getLong(rowIndex, "sTranId") != 0) {
                            if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "invRate", "domAmt"))
                                ){
                                subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                                        * subFTInvSetDepoRec.getDouble(rowIndex, "invRate")), getAmtDecimal()));
                            }
                        } else {
                            if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "rate", "domAmt"))
                                ){
                                subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                                        * subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                            }
                        }
                    }
                    // curDomAmt always uses the current rate. It is recomputed only when the row
                    // exceeds tolerance, so a hand-edited domestic amount inside tolerance is
                    // kept.
                    if(FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                               "amt", "rate", "curDomAmt")){
                        subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                            * subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }
                } else if ("domAmt".equals(columnName)) {
                    subFTInvSetDepoRec.setBoolean(rowIndex, "settle", subFTInvSetDepoRec.getDouble(rowIndex, "domAmt") > 0);
                    if ("invoice".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "invRate", "domAmt"))
                                ){
                                // Inverse of the amt branch: amt = domAmt / invRate. A zero rate
                                // makes this division yield an infinite or NaN amount.
                                subFTInvSetDepoRec.setValue(rowIndex, "amt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "domAmt")
                                        / subFTInvSetDepoRec.getDouble(rowIndex, "invRate")), getAmtDecimal()));
                        }
                        reCalEarlyDiscountAmt(rowIndex);
                    } else {
                        if (subFTInvSetDepoRec.getLong(rowIndex, "sTranId") != 0) {
                            if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "invRate", "domAmt"))
                                ){
                                subFTInvSetDepoRec.setValue(rowIndex, "amt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "domAmt")
                                        / subFTInvSetDepoRec.getDouble(rowIndex, "invRate")), getAmtDecimal()));
                            }
                        } else {
                            if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "rate", "domAmt"))
                                ){
                                subFTInvSetDepoRec.setValue(rowIndex, "amt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "domAmt")
                                        / subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                            }
                        }
                    }
                    if(FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                               "amt", "rate", "curDomAmt")){
                        subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                            * subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }
                } else if ("curDomAmt".equals(columnName)) {
                    subFTInvSetDepoRec.setBoolean(rowIndex, "settle", subFTInvSetDepoRec.getDouble(rowIndex, "curDomAmt") > 0);
                    

                    // When curDomAmt is edited, amt is back-calculated first, and domAmt is then
                    // derived from that new amt. Swapping the two steps would base domAmt on the
                    // old amount. Example: curDomAmt 780 at rate 7.8 gives amt 100, then domAmt =
                    // 100 × invRate.
                    if(FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "rate", "curDomAmt")){
                        subFTInvSetDepoRec.setValue(rowIndex, "amt", 
                                MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "curDomAmt") / 
                                subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }

                    if ("invoice".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {    
                        if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "invRate", "domAmt"))
                                ){
                                double domAmt = 0;
                                domAmt = MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                                        * subFTInvSetDepoRec.getDouble(rowIndex, "invRate")), getAmtDecimal());                
                                subFTInvSetDepoRec.setValue(rowIndex, "domAmt", domAmt);       
                        }
                        reCalEarlyDiscountAmt(rowIndex);
                    } else {    
                        if (subFTInvSetDepoRec.getLong(rowIndex, "sTranId") != 0) {
                            if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "invRate", "domAmt"))
                                ){
                                subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                                        * subFTInvSetDepoRec.getDouble(rowIndex, "invRate")), getAmtDecimal()));
                            }
                        } else {
                            if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTInvSetDepoRec, rowIndex,
                                                   "amt", "rate", "domAmt"))
                                ){
                                subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt")
                                        * subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                            }
                        }
                    }
                } else if ("curId".equals(columnName)) {
                    // This cast assumes the new value is a non-null Long. A cleared currency that
                    // arrives as null would throw here rather than reach the curId == 0 branch
                    // below.
                    long curId = (long) vce.getNewValue();
                    subFTInvSetDepoRec.setDouble(rowIndex, "rate", getRate(curId));
                    if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        subFTInvSetDepoRec.setValue(rowIndex, "invRate", subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                    }

                    // Only a deposit typed in by hand (sTranId 0) takes domAmt from the current
                    // rate. Rows linked to a source transaction keep their own invRate-based
                    // domestic amount.
                    if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType")) && subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0) {
                        subFTInvSetDepoRec.setValue(rowIndex, "domAmt", 
                                MathLib.round(
                                        (subFTInvSetDepoRec.getDouble(rowIndex, "amt") * 
                                                subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()
                                     )
                        );
                        // The lot is generated once and never overwritten here. chkFields are the
                        // columns FinanceBeanUtil.generateDepoLot is given, so rows alike in
                        // sTranId, AIType and settleAIId can be matched to one lot.
                        if (subFTInvSetDepoRec.getValueStr(rowIndex, "lot").isEmpty()) {
                            String[] chkFields = {"sTranId", "AIType", "settleAIId"};
                            subFTInvSetDepoRec.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, subFTInvSetDepoRec, null, "lot", chkFields));
                        }
                    }
                    subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", 
                            MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt") * 
                                   subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    // With no currency the lot is cleared. This runs after lot generation above,
                    // so a lot generated for currency 0 does not survive.
                    if(curId == 0){
                        subFTInvSetDepoRec.setValue(rowIndex, "lot", "");
                    }
                } else if ("rate".equals(columnName)) {
                        if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                            subFTInvSetDepoRec.setValue(rowIndex, "invRate", subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                        }
                        if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType")) && subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0) {
                            subFTInvSetDepoRec.setValue(rowIndex, "domAmt", 
                                    MathLib.round(
                                            (subFTInvSetDepoRec.getDouble(rowIndex, "amt") * 
                                                    subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()
                                         )
                            );
                        }
                        subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", 
                                MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "amt") * 
                                        subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                        subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt", 
                                MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * 
                                        subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));
                } else if ("eDiscAmt".equals(columnName)) {
                    subFTInvSetDepoRec.setValue(rowIndex, "domEDiscAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt")
                            * subFTInvSetDepoRec.getDouble(rowIndex, "invRate")), getAmtDecimal()));
                    subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt", MathLib.round((subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt")
                            * subFTInvSetDepoRec.getDouble(rowIndex, "rate")), getAmtDecimal()));

                } else if ("sTranId".equals(columnName)) {
                    if (subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0) {
                        clearMainFooter(rowIndex);
                    } else {
                        if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                            // Only the listed order types fill a deposit footer, and only the
                            // listed invoice types fill an invoice footer. "--" is rejected
                            // explicitly before the list check.
                            if (!("--".equals(subFTInvSetDepoRec.getString(rowIndex, "sTranType")))
                                    && (MacUtil.isIn(subFTInvSetDepoRec.getString(rowIndex, "sTranType"),
                                    new String[]{"po", "pdcoreSjob", "prodSpjob"}))) {
                                assign_footer_deposit(myTable, rowIndex, selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
                            }
                        } else if (MacUtil.isIn(subFTInvSetDepoRec.getString(rowIndex, "sTranType"),
                                new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
                            assign_footer_invoice(myTable, rowIndex, selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
                        }
                    }
                } else if ("venInvNo".equals(columnName)) {       
                    // Blank invoice numbers are ignored. st_code and st_desc are dropped from the
                    // lookup row before it is copied into the footer.
                    if (!ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                        myTable.deleteField("st_code");
                        myTable.deleteField("st_desc");
                        assign_footer_invoice(myTable, rowIndex, selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
                    }
                } else if ("AIId".equals(columnName)) {
                    long oldCreditorId = subFTInvSetDepoRec.getLong(rowIndex, "settleAIId");
                    // The footer is cleared only when the stored AIId differs from the old value
                    // of the event. settleAIId mirrors the new AIId, and AIName prefers the
                    // translated description when it is present.
                    if( subFTInvSetDepoRec.getLong(rowIndex,"AIId") != ((Long)ConvertLib.toLong(vce.getOldValue())).longValue()){
                        clearMainFooter(rowIndex, true);
                    }
                    subFTInvSetDepoRec.setLong(rowIndex, "AIId", ConvertLib.toLong(vce.getNewValue()));
                    //自动复制字段
                    subFTInvSetDepoRec.setLong(rowIndex, "settleAIId", ConvertLib.toLong(vce.getNewValue()));
                    if(!StringLib.isEmpty(myTable.getString(1, "desc__lang"))) {
                        subFTInvSetDepoRec.setString(rowIndex, "AIName", myTable.getString(1, "desc__lang"));
                    } else {
                        subFTInvSetDepoRec.setString(rowIndex, "AIName", myTable.getString(1, "desc"));
                    }
                    //自动复制字段
                    subFTInvSetDepoRec.setString(rowIndex, "settleAIName", getCreditorName(this.selectedAIType, this.selectedCreditorId));
                }
                // Row 0 or a blank AIId is skipped. Otherwise the settling creditor is added to
                // the creditor grid if its type/AI/virtual department triple is not listed yet.
                if ((rowIndex > 0) && subFTInvSetDepoRec.getLong(rowIndex, "AIId") > 0) {      
                    if (!this.isAIExists(subFTInvSetDepoRec.getString(rowIndex, "AIType"), 
                            subFTInvSetDepoRec.getLong(rowIndex, "settleAIId"),
                            subFTInvSetDepoRec.getLong(rowIndex, "settleVirDeptId"))) {
                        this.addCreditorDetails(subFTInvSetDepoRec.getString(rowIndex, "AIType"),
                            subFTInvSetDepoRec.getLong(rowIndex, "settleAIId"),
                            subFTInvSetDepoRec.getString(rowIndex, "settleAIName"), 
                            subFTInvSetDepoRec.getLong(rowIndex, "settleVirDeptId"));
                    }
                }
                 
                // A change on the last row sets the table to add a fresh row, so there is always a
                // blank row to type into.
                if (rowIndex == (this.getTableModel("subFTInvSetDepoRec").getRowCount())) {
                    eTable.setTriggerAddRow(true);  
                }
                // Runs after every settlement-footer edit, so the selected creditor's totals
                // always reflect the footer just changed.
                updateCreditorDetails(this.selectedAIType, this.selectedCreditorId, this.selectedCreditorVirDeptId, false, true);
                calRecordCount();
            } else if ("subFTDepoUsed".equals(id)) {
                if ("depoAmt".equals(columnName)) {
                   // Deposit-used footer: domDepoAmt converts with depositRate (the rate of the
                   // deposit) and curDomDepoAmt converts with the current rate. Each is recomputed
                   // unless domestic edits are allowed and the row is within tolerance.
                   if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTDepoUsed, rowIndex,
                                                   "depoAmt", "depositRate", "domDepoAmt"))
                                ){
                       subFTDepoUsed.setValue(rowIndex, "domDepoAmt", MathLib.round((subFTDepoUsed.getDouble(rowIndex, "depoAmt")
                                * subFTDepoUsed.getDouble(rowIndex, "depositRate")), getAmtDecimal()));
                   }
                   if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTDepoUsed, rowIndex,
                                                   "depoAmt", "rate", "curDomDepoAmt"))
                                ){
                                subFTDepoUsed.setValue(rowIndex, "curDomDepoAmt", MathLib.round((subFTDepoUsed.getDouble(rowIndex, "depoAmt")
                                * subFTDepoUsed.getDouble(rowIndex, "rate")), getAmtDecimal()));
                   }
                } else if ("domDepoAmt".equals(columnName)) {
                    if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTDepoUsed, rowIndex,
                                                   "depoAmt", "depositRate", "domDepoAmt"))
                                ){
                    // Back-calculates depoAmt from the domestic amount, then recomputes
                    // curDomDepoAmt from the new depoAmt, so this order matters.
                    subFTDepoUsed.setValue(rowIndex, "depoAmt", MathLib.round((subFTDepoUsed.getDouble(rowIndex, "domDepoAmt")
                            / subFTDepoUsed.getDouble(rowIndex, "depositRate")), getAmtDecimal()));
                    }
                    if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTDepoUsed, rowIndex,
                                                   "depoAmt", "rate", "curDomDepoAmt"))
                                ){
                    subFTDepoUsed.setValue(rowIndex, "curDomDepoAmt", MathLib.round((subFTDepoUsed.getDouble(rowIndex, "depoAmt")
                            * subFTDepoUsed.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }
                } else if ("curDomDepoAmt".equals(columnName)) {
                    if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTDepoUsed, rowIndex,
                                                   "depoAmt", "rate", "curDomDepoAmt"))
                                ){
                    subFTDepoUsed.setValue(rowIndex, "depoAmt", MathLib.round((subFTDepoUsed.getDouble(rowIndex, "curDomDepoAmt")
                            / subFTDepoUsed.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }
                    if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTDepoUsed, rowIndex,
                                                   "depoAmt", "depositRate", "domDepoAmt"))
                                ){
                    subFTDepoUsed.setValue(rowIndex, "domDepoAmt", MathLib.round((subFTDepoUsed.getDouble(rowIndex, "depoAmt")
                            * subFTDepoUsed.getDouble(rowIndex, "depositRate")), getAmtDecimal()));
                    }
                } else if ("sTranId".equals(columnName)) {
                    if (subFTDepoUsed.getLong(rowIndex, "sTranId") == 0) {
                        clearDepoFooter(rowIndex);
                    } else {
                        assign_depoUsedFooter(myTable, rowIndex, selectedAIType, selectedCreditorId, selectedCreditorVirDeptId);
                    }
                } else if ("AIId".equals(columnName)) {
                    if( ((subFTDepoUsed.getLong(rowIndex,"AIId")) != ((Long)ConvertLib.toLong(vce.getOldValue())).longValue()) ){
                            clearDepoFooter(rowIndex);
                    }
                    subFTDepoUsed.setLong(rowIndex, "AIId", ConvertLib.toLong(vce.getNewValue()));
                    if(!StringLib.isEmpty(myTable.getString(1, "desc__lang"))) {
                        subFTDepoUsed.setString(rowIndex, "AIName", myTable.getString(1, "desc__lang"));
                    } else {
                        subFTDepoUsed.setString(rowIndex, "AIName", myTable.getString(1, "desc"));
                    }
                    //自动复制字段
                    subFTDepoUsed.setLong(rowIndex, "applyAIId", ConvertLib.toLong(vce.getNewValue()));
                    subFTDepoUsed.setString(rowIndex, "applyAIName", getCreditorName(this.selectedAIType, this.selectedCreditorId));
                } else if ("rate".equals(columnName)) {
                    if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                        && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(),subFTDepoUsed, rowIndex,
                                                   "depoAmt", "rate", "curDomDepoAmt"))
                                ){
                    subFTDepoUsed.setValue(rowIndex, "curDomDepoAmt", MathLib.round((subFTDepoUsed.getDouble(rowIndex, "depoAmt")
                            * subFTDepoUsed.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }
                }

                if (rowIndex == (this.getTableModel("subFTDepoUsed").getRowCount())) {
                    eTable.setTriggerAddRow(true); 
                }
                // The empty arguments make updateCreditorDetails recalculate without a specific
                // creditor selected. The first boolean is true here and false for the settlement
                // footer.
                updateCreditorDetails("", 0, 0, true, true);
            } else if ("multipaycreditor".equals(id)) {
                // Creditor grid rows: each row is identified by the triple AIType, AIId and
                // virDeptId, which the footers, deposits and the dbt table are keyed on.
                SqlTable multipaycreditor = getCreditorDetails();
                long curAIId = multipaycreditor.getLong(rowIndex, "AIId");
                String curAITypeName =  multipaycreditor.getString(rowIndex, "AIType");
                long curVirDeptId =  multipaycreditor.getLong(rowIndex, "virDeptId");
                if ("showDetails".equals(columnName)) {
                    // showDetails is exclusive. At most one other row was ticked, so the loop
                    // unticks the first one it finds and stops. The visible footer is written back
                    // before another creditor's footer is loaded.
                    for (int i = 1; i <= multipaycreditor.size(); i++) {
                        if (i != rowIndex) {
                            if (multipaycreditor.getBoolean(i, "showDetails")) {
                                multipaycreditor.setBoolean(i, "showDetails", false);
                                eTable.fireTableRowUpdate(this.getTableModel("multipaycreditor").getRowId(i));
                                break;
                            }
                        }
                    }
                    updateCurrentUIFooterToDBTable();
                    if (ConvertLib.toBoolean(vce.getNewValue())) {
                        setSelectedRow(rowIndex);
                        refreshUIFooterData(curAITypeName, curAIId, curVirDeptId);
                    } else {
                        setSelectedRow(0);
                        refreshUIFooterData("", 0, 0);
                    }
                } else if ("petAmt".equals(columnName)) {
                    multipaycreditor.setDouble(rowIndex, "diffAmt", calCreditorCreditAmt(curAITypeName, curAIId, curVirDeptId));
                    eTable.fireTableRowUpdate(((EditTableModel) eTable.getModel()).getRowId(rowIndex));
                } else if ("AIId".equals(columnName)) {
                    // When a row switches creditor, the old creditor's deposits, footer and dbt
                    // rows are deleted and dbtIndex is reset. This happens only if there was an
                    // old creditor (old AIId != 0).
                    changeIndividualInfo(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId, 
                            curAITypeName, ConvertLib.toLong(vce.getNewValue()), curVirDeptId);                    
                    changeShowDetails(selectedRow, rowIndex);
                    if (ConvertLib.toLong(vce.getOldValue())!=0){
                        deleteDBDepo(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId);
                        deleteDBMainFooter(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId);
                        refreshUIFooterData("", 0, 0);
                        clearCreditorDetailsOtherFields(rowIndex);
                        deleteDBDbt(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId);
                        getCreditorDetails().setValue(rowIndex, "dbtIndex", 0);
                    }
                    if (ConvertLib.toLong(vce.getNewValue())==0) {
                        multipaycreditor.setString(rowIndex, "AIName", "");
                    }
                    sTranType = "";
                    creditorType = curAITypeName;
                    boolean loadGroupCo = multipaycreditor.getBoolean(rowIndex, "loadGroupCo");
                    // The lookup may return several AIs, and duplicate ids are collapsed first.
                    // The first AI reuses the edited row, and each further AI gets a newly added
                    // row. needShowDuplicated stays false during the loop so that checkDuplicated
                    // does not prompt until all are loaded.
                    SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(myTable, new String[]{"id"});
                    this.setVariable("needShowDuplicated", false);
                    if(aiDistinctTable!=null && aiDistinctTable.size()>0){  
                        if(this.subFTInvSetDepoRec != null){
                            for(int i = 1; i<= aiDistinctTable.size(); i++){
                                // creditorId is a field, and load_OSInvoiceAndDeposit is called
                                // right after it is set. It must therefore be assigned before each
                                // load.
                                creditorId= aiDistinctTable.getLong(i, "id");
                                SqlTable outStandDeposit = load_OSInvoiceAndDeposit(loadGroupCo);
                                checkDuplicated(getMainFooter(), subFTInvSetDepoRec, outStandDeposit, null, rowIndex);
                                // If the row has no virtual department, the first outstanding
                                // record's department is adopted and then used for the duplicate
                                // check and the new row.
                                if( (outStandDeposit != null && outStandDeposit.size()>0) && curVirDeptId == 0 &&
                                        outStandDeposit.isFieldExist("virDeptId")){
                                    curVirDeptId = outStandDeposit.getLong(1, "virDeptId");
                                }              
                                boolean isCreditorExists = false;
                                // For the first AI the duplicate check skips the edited row
                                // itself. A duplicate row with a department clears the edited
                                // row's AIId.
                                if(i == 1){
                                    for(int creditorTableCounter = 1; creditorTableCounter<= multipaycreditor.size(); creditorTableCounter++){
                                        if((creditorTableCounter != rowIndex) && multipaycreditor.getLong(creditorTableCounter, "AIId") == creditorId
                                            && multipaycreditor.getString(creditorTableCounter, "AIType").equals(creditorType)
                                            && multipaycreditor.getLong(creditorTableCounter, "virDeptId") == curVirDeptId){
                                            if(multipaycreditor.getLong(rowIndex, "virDeptId") != 0){
                                                multipaycreditor.setValue(rowIndex, "AIId", 0L);
                                            }
                                            isCreditorExists = true;
                                            break;
                                        }
                                    }
                                }else{
                                    if(this.isAIExists(creditorType, creditorId, curVirDeptId)){
                                        isCreditorExists = true;
                                    }
                                }
                                if(!isCreditorExists){
                                    if(i != 1){
                                        // If the table refuses the added row, this AI is skipped
                                        // rather than written over the edited row.
                                        boolean flag = (boolean) this.getTableModel("multipaycreditor").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                        if(!flag){
                                            continue;
                                        }
                                        rowIndex = eTable.getNewIndex();
                                    }
                                    multipaycreditor.setValue(rowIndex, "AIId", creditorId);                              
                                    multipaycreditor.setValue(rowIndex, "AIName", getCreditorName(creditorType, creditorId));
                                    multipaycreditor.setValue(rowIndex, "AIType", creditorType);
                                    multipaycreditor.setValue(rowIndex, "virDeptId",curVirDeptId);
                                    multipaycreditor.setValue(rowIndex, "loadGroupCo",loadGroupCo);
                                    this.subFTDepoUsed.setValue(1, "applyVirDeptId", curVirDeptId);
                                    this.setSelectedCreditorVirDeptId(curVirDeptId);
                                    if((outStandDeposit != null && outStandDeposit.size()>0)){
                                        for(int j = 1; j <= outStandDeposit.size(); j++){
                                            String settleType = outStandDeposit.getString(j, "settleType");
                                            SqlTable copiedRow = SqlTableLib.copyRow(j, outStandDeposit);
                                            if("invoice".equals(settleType)){
                                                assign_footer_invoice(copiedRow,  creditorType, creditorId, curVirDeptId);
                                            }else if("deposit".equals(settleType)){
                                                assign_footer_deposit(copiedRow, creditorType, creditorId, curVirDeptId);
                                            }
                                        }
                                        // While the loaded creditor is the selected one, a blank
                                        // settlement row is added after its records.
                                        if(this.getSelectedCreditorId() == creditorId){
                                            EditTable depoRecETable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                                            this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(depoRecETable, TableAction.ActionType.addRow);    
                                        }
                                    }
                                }
                            }
                        }                        
                        MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                    }
                    // The selected creditor's two footers each end with a blank row. A row is
                    // added only when the footer has no blank AIId row.
                    if(this.getSelectedCreditorId() == creditorId){
                        if (this.getLastBlankRowIndex(subFTInvSetDepoRec, "AIId") <= 0) {
                        EditTable depoRecETable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                        this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(depoRecETable, TableAction.ActionType.addRow);
                        MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                        }
                        if (this.getLastBlankRowIndex(subFTDepoUsed, "AIId") <= 0) {
                        EditTable depoUsedETable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
                        this.getTableModel("subFTDepoUsed").triggerTableEvent(depoUsedETable, TableAction.ActionType.addRow);
                        MacWebUtil.reloadEditTable("subFTDepoUsed");
                        }
                    }                   
                    this.setVariable("needShowDuplicated", true);        
                } else if ("AIType".equals(columnName)) {
                    changeIndividualInfo(ConvertLib.toString(vce.getOldValue()), curAIId, curVirDeptId, 
                            ConvertLib.toString(vce.getNewValue()),  curAIId, curVirDeptId);         
                    changeShowDetails(selectedRow, rowIndex);
                    String oldAIType =  ConvertLib.toString(vce.getOldValue());
                    long aiId =  getCreditorDetails().getLong(rowIndex, "AIId");
                    long virDeptId =  getCreditorDetails().getLong(rowIndex, "virDeptId");
                    // Changing AIType removes everything stored under the old type and then resets
                    // the row's creditor fields. The AIId is reset to 0, so the row must be picked
                    // again.
                    deleteDBDepo(oldAIType, aiId, virDeptId);
                    deleteDBMainFooter(oldAIType, aiId, virDeptId);
                    refreshUIFooterData("", 0, 0);
                    clearCreditorDetailsOtherFields(rowIndex);
                    deleteDBDbt(oldAIType, aiId, virDeptId);
                    getCreditorDetails().setValue(rowIndex, "dbtIndex", 0);
                    getCreditorDetails().setValue(rowIndex, "AIId", 0);
                    getCreditorDetails().setValue(rowIndex, "AIName", "");
                    getCreditorDetails().setValue(rowIndex, "virDeptId", 0L);
                    getCreditorDetails().setValue(rowIndex, "payId", 0);
                    getCreditorDetails().setValue(rowIndex, "loadGroupCo", false);
                } else if ("loadGroupCo".equals(columnName)) {
                    // Turning loadGroupCo off removes footer rows of the same AI type that belong
                    // to another AI. The visible footers are used when this row is selected, and
                    // the stored tables otherwise.
                    if(!ConvertLib.toBoolean(vce.getNewValue())){
                        SqlTable settleFooter;
                        SqlTable depoInfoFooter;
                        if(selectedRow == rowIndex){
                            settleFooter = this.subFTInvSetDepoRec;
                            depoInfoFooter = this.subFTDepoUsed;
                            MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                            MacWebUtil.reloadEditTable("subFTDepoUsed");
                        }else{
                            settleFooter = this.getMainFooter();
                            depoInfoFooter = this.getDepo();
                        }                       
                        // drop rows of the same AI type that belong to another AI
                        if(settleFooter != null && settleFooter.size()>0){
                            ITableDelete settleFooterDelete = new TableDeleteAdapter(settleFooter) {
                            @Override
                            public boolean condition() {
                                return  settleFooter.getLong(this.srcRow, "AIId") != curAIId &&
                                    settleFooter.getString(this.srcRow, "AIType").equals(curAITypeName);
                            }
                         };
                         settleFooterDelete.action();
                        }
                        if(depoInfoFooter != null && depoInfoFooter.size()>0){
                            ITableDelete depoInfoDelete = new TableDeleteAdapter(depoInfoFooter) {
                            @Override
                            public boolean condition() {
                                return  depoInfoFooter.getLong(this.srcRow, "AIId") != curAIId &&
                                    depoInfoFooter.getString(this.srcRow, "AIType").equals(curAITypeName);
                            }
                         };
                         depoInfoDelete.action();
                        }
                    }
                } else if ("virDeptId".equals(columnName)) {
                    changeIndividualInfo(curAITypeName, curAIId, ConvertLib.toLong(vce.getOldValue()), 
                            curAITypeName, curAIId, ConvertLib.toLong(vce.getNewValue()));                    
                    changeShowDetails(selectedRow, rowIndex);
                    setSelectedCreditorVirDeptId(ConvertLib.toLong(vce.getNewValue()));
                    // Footers are cleared only when virtual departments are enabled and the
                    // matching setting keys source or deposit data by department.
                    if (VirDeptUtil.enableVirDept(this.getBeId()) && (FinanceUtil.useVirDeptSourceId(this.getBeId()))) {
                        clearCurSettlementFooter();
                    }
                    if (VirDeptUtil.enableVirDept(this.getBeId()) && (FinanceUtil.useVirDeptDepo(this.getBeId()))) {
                        clearCurDepoUseFooter();
                    }
                } else if ("curId".equals(columnName)) {
                    SqlTable dcurList = eTable.getLookupResult();
                    if (dcurList != null && dcurList.size() > 0) {
                        long curId = (long) vce.getNewValue();
                        double rate = getRate(curId);
                        multipaycreditor.setDouble(rowIndex, "rate", rate);
                        // c_d gives the side: 1 fills crAmt, -1 fills drAmt. Any other value
                        // leaves both untouched. Example: amt 50 × rate 7.8 → 390.
                        if((int) multipaycreditor.getInteger(rowIndex, "c_d") == 1){
                            multipaycreditor.setValue(rowIndex, "crAmt", MathLib.round((multipaycreditor.getDouble(rowIndex, "amt") * multipaycreditor.getDouble(rowIndex, "rate")), getAmtDecimal()));
                        }else if((int) multipaycreditor.getInteger(rowIndex, "c_d") == -1){
                            multipaycreditor.setValue(rowIndex, "drAmt", MathLib.round((multipaycreditor.getDouble(rowIndex, "amt") * multipaycreditor.getDouble(rowIndex, "rate")), getAmtDecimal()));
                        }
                    }
                } else if ("rate".equals(columnName)) {
                    if((int) multipaycreditor.getInteger(rowIndex, "c_d") == 1){
                        multipaycreditor.setValue(rowIndex, "crAmt", MathLib.round((multipaycreditor.getDouble(rowIndex, "amt") * multipaycreditor.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }else if((int) multipaycreditor.getInteger(rowIndex, "c_d") == -1){
                        multipaycreditor.setValue(rowIndex, "drAmt", MathLib.round((multipaycreditor.getDouble(rowIndex, "amt") * multipaycreditor.getDouble(rowIndex, "rate")), getAmtDecimal()));
                    }
                } else if ("amt".equals(columnName)) {
                    // Unlike the rate and currency cases, any c_d other than 1 is treated as debit
                    // here, and the opposite side is zeroed.
                    String crDrField = "crAmt";
                    if((int) multipaycreditor.getInteger(rowIndex, "c_d") == 1){
                        multipaycreditor.setValue(rowIndex, "drAmt", 0);
                    }else{
                        crDrField = "drAmt";
                        multipaycreditor.setValue(rowIndex, "crAmt", 0);
                    }
                    multipaycreditor.setValue(rowIndex, crDrField, MathLib.round((multipaycreditor.getDouble(rowIndex, "amt") * multipaycreditor.getDouble(rowIndex, "rate")), getAmtDecimal()));
                } else if (eTable.getCellColumnName().equals("drAmt")) {
                    // Typing a debit amount forces the row to debit (c_d -1) and clears the
                    // credit. amt is then back-calculated as drAmt / rate, and the UDF update runs
                    // for amt.
                    multipaycreditor.setValue(rowIndex, "crAmt", 0);
                    multipaycreditor.setValue(rowIndex, "c_d", -1);
                    if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId()) 
                                && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), multipaycreditor, rowIndex,
                                                "amt", "rate", "c_d", "crAmt", "drAmt"))){
                        multipaycreditor.setValue(rowIndex, "amt", MathLib.round((multipaycreditor.getDouble(rowIndex, "drAmt") / multipaycreditor.getDouble(rowIndex, "rate")), getAmtDecimal()));
                        MacWebUtil.runUdfUpdate(eTable, "amt", this.getModuleController());
                    }

                } else if (eTable.getCellColumnName().equals("crAmt")) {
                    multipaycreditor.setValue(rowIndex, "drAmt", 0);
                    multipaycreditor.setValue(rowIndex, "c_d", 1);
                    if(!FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            || (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                                && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), multipaycreditor, rowIndex,
                                                "amt", "rate", "c_d", "crAmt", "drAmt"))){
                        multipaycreditor.setValue(rowIndex, "amt", MathLib.round((multipaycreditor.getDouble(rowIndex, "crAmt") / multipaycreditor.getDouble(rowIndex, "rate")), getAmtDecimal()));
                        MacWebUtil.runUdfUpdate(eTable, "amt", this.getModuleController());
                    }

                } else if ("bkopNoId".equals(columnName)) {
                    SqlTable bankInfo = ErpQueryUtil.searchData("cusbank",  ((long)vce.getNewValue()));
                    if (bankInfo != null && bankInfo.size() > 0) {
                        multipaycreditor.setValue(rowIndex, "bkopAc", bankInfo.getValue(1, "bkopAc"));
                    }
                } else if ("slmId".equals(columnName)) {
                    SqlTable slmInfo = eTable.getLookupResult();
                    if (slmInfo != null && slmInfo.size() > 0) {
                        multipaycreditor.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
                    } else {
                        multipaycreditor.setValue(rowIndex, "slmDesc", "");
                    }
                } else if ("accId".equals(columnName)) {
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {
                        MacBeanUtil.getAccountList(getTableModel("multipaycreditor"),multipaycreditor,"multipaycreditor",accInfo,
                                eTable,rowIndex,"accId","accDesc",this.getBeId(),this.getMainData().getValueStr(1, "tDate"));
                        // When an account is chosen on a row with a currency and rate but no
                        // amount yet, the amount is filled bottom-up from the settlements.
                        if(multipaycreditor.getDouble(rowIndex, "amt")==0 &&
                                multipaycreditor.getLong(rowIndex, "curId") > 0 &&
                                multipaycreditor.getDouble(rowIndex, "rate") > 0){
                            multipaycreditor.setValue(rowIndex, "amt",0);
                            multipaycreditor.setValue(rowIndex, "drAmt",0);
                            multipaycreditor.setValue(rowIndex, "crAmt",0);
                            autoSettleBottomUp(rowIndex);
                        }
                    }else
                    {
                       multipaycreditor.setValue(rowIndex, "aDesc", "");
                       multipaycreditor.setValue(rowIndex,"slmId",0l);
                       multipaycreditor.setValue(rowIndex,"slmDesc","");
                       multipaycreditor.setValue(rowIndex,"isFixedCur",false);
                    }
                } else if ("accDesc".equals(columnName)) {
                    multipaycreditor.setValue(rowIndex, "accDesc", vce.getNewValue());
                    // ".." copies the description from the row above, and nothing happens on row
                    // 1. "//" copies it from the first row.
                    if(vce.getNewValue().equals("..")){
                        if(rowIndex > 1){
                           multipaycreditor.setValue(rowIndex, "accDesc", multipaycreditor.getValue(rowIndex-1, "accDesc")); 
                        }
                    }else if(vce.getNewValue().equals("//")){
                        multipaycreditor.setValue(rowIndex, "accDesc", multipaycreditor.getValue(1, "accDesc")); 
                    }
                    MacBeanUtil.loadAccIdFromBjm(multipaycreditor, "multipaycreditor", rowIndex, "accId", "accDesc", this.getCoaSetId(), null, this.getBeId());
                } else if ("calculate".equals(columnName)) {
                    if(ConvertLib.toBoolean(vce.getNewValue()) && multipaycreditor.getLong(rowIndex, "curId") > 0 && 
                        multipaycreditor.getDouble(rowIndex, "rate") > 0){
                        multipaycreditor.setValue(rowIndex, "amt",0);
                        multipaycreditor.setValue(rowIndex, "drAmt",0);
                        multipaycreditor.setValue(rowIndex, "crAmt",0);
                        autoSettleBottomUp(rowIndex);
                    }
                }

                // The dbt row is resynced only for tracked columns or the creditor key columns.
                if (columnName != null && (dbtFields.contains(columnName) ||
                 isIn(columnName, new String[]{"AIId", "AIType", "virDeptId"}))) {
                    
                    updateDbt(rowIndex);
                }
                eTable.fireTableRowUpdate(((EditTableModel) eTable.getModel()).getRowId(rowIndex));
            }
        }
    }


    


}
