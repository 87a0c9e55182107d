package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.WebUtil;
import java.util.Date;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acRecReg")
@ViewScoped
public class RecRegBean extends MacAcCalcModuleBean {
    private int currentRowIndex = 0;

    public double calRateInvoiceSettled(boolean needSettleMark) {

        double ttlInvoiceSettled = 0.0;

        final SqlTable recregt = getMainFooter();
        if (recregt != null && recregt.size() > 0) {
            for (int i : recregt) {
                // Rows with no currency, no positive rate or a zero amount are skipped, and
                // unsettled rows are skipped as well when needSettleMark is true.
                if ((needSettleMark && !recregt.getBoolean(i, "settle"))
                        || recregt.getLong(i, "curId") <= 0
                        || recregt.getDouble(i, "rate") <= 0
                        || recregt.getDouble(i, "amt") == 0)
                    continue;
                // Each row is rounded to the amount decimals before it is summed, so the total can
                // differ from calNetInvoiceSettled, which sums unrounded curDomAmt minus
                // curDomEDiscAmt. That method also skips rows on curDomAmt == 0 rather than amt ==
                // 0.
                ttlInvoiceSettled += MathLib.round(recregt.getDouble(i, "curDomAmt")-recregt.getDouble(i, "eDiscAmt"),
                        getAmtDecimal());
            }
        }
        return ttlInvoiceSettled;
    }

    public double calNetDebitAmt() {

        double ttlDebitAmt = 0.0;

        final SqlTable recregdbt = getDbt();
        if (recregdbt != null && recregdbt.size() > 0) {
            for (int i = 1; i <= recregdbt.size(); i++) {
                if (recregdbt.getLong(i, "accId") <= 0
                        || recregdbt.getLong(i, "curId") <= 0
                        || recregdbt.getDouble(i, "rate") <= 0
                        || recregdbt.getDouble(i, "amt") == 0)
                    continue;
                // A negative c_d adds the debit amount and any other value subtracts the credit
                // amount. This matches afterChagneFooterRate, which fills drAmt for -1 and crAmt
                // for 1.
                if (recregdbt.getInteger(i, "c_d") < 0)
                    ttlDebitAmt += recregdbt.getDouble(i, "drAmt");
                else ttlDebitAmt -= recregdbt.getDouble(i, "crAmt");
            }
        }
        return ttlDebitAmt;
    }

    /**
     * Counts only deposit rows marked as applied.
     */
    public double calNetDepositUsed() {
        return calNetDepositUsed(true);
    }

    public double calNetDepositUsed(boolean needApplyMark) {
        double ttlDepositUsed = 0.0;

        final SqlTable recregdepo = getDepo();
        if (recregdepo != null && recregdepo.size() > 0) {
            for (int i = 1; i <= recregdepo.size(); i++) {
                // Only rows linked to a source transaction (sTranId > 0) with a positive rate and
                // a nonzero domestic deposit amount count. The apply mark is required unless
                // needApplyMark is false.
                if ((needApplyMark && !recregdepo.getBoolean(i, "apply"))
                        || recregdepo.getLong(i,  "sTranId") <= 0
                        || recregdepo.getDouble(i, "rate") <= 0
                        || recregdepo.getDouble(i, "curDomDepoAmt") == 0)
                    continue;
                ttlDepositUsed += recregdepo.getDouble(i, "curDomDepoAmt");
            }
        }
        return ttlDepositUsed;

    }

    /**
     * Counts only rows marked as settled.
     */
    public double calNetInvoiceSettled() {
        return calNetInvoiceSettled(true);
    }

    public double calNetInvoiceSettled(boolean needSettleMark) {
        double ttlInvoiceSettled = 0.0;

        final SqlTable recregt = getMainFooter();
        if (recregt != null && recregt.size() > 0) {
            for (int i = 1; i <= recregt.size(); i++) {
                if ((needSettleMark && !recregt.getBoolean(i, "settle"))
                        || recregt.getLong(i, "curId") <= 0
                        || recregt.getDouble(i, "rate") <= 0
                        || recregt.getDouble(i, "curDomAmt") == 0)
                    continue;
                // Net settled amount is the domestic amount less its domestic early-payment
                // discount, e.g. 1000.00 - 20.00 = 980.00.
                ttlInvoiceSettled += recregt.getDouble(i, "curDomAmt");
                ttlInvoiceSettled -= recregt.getDouble(i, "curDomEDiscAmt");
            }
        }

        return ttlInvoiceSettled;

    }

    /**
     * The same currency and rate are written to all four header amount groups. Each group is
     * recomputed straight after its own currency and rate are set, then the four currency fields
     * are refreshed on the page.
     */
    private void changeHeaderCurrency(long curId) {
        double rate = getRate(curId);
        getMainData().setValue(1, "debitAmtCurId", curId);
        getMainData().setDouble(1, "debitAmtRate", rate);
        calDebitAmt();

        getMainData().setValue(1, "depoAppliedAmtCurId", curId);
        getMainData().setDouble(1, "depoAppliedAmtRate", rate);
        calDepoAppliedAmt();

        getMainData().setValue(1, "settledAmtCurId", curId);
        getMainData().setDouble(1, "settledAmtRate", rate);
        calSettledAmt();

        getMainData().setValue(1, "receivedAmtCurId", curId);
        getMainData().setDouble(1, "receivedAmtRate", rate);
        calReceivedAmt();

        WebUtil.update(new String[]{getMTName() + "_debitAmtCurId" ,
                getMTName() + "_depoAppliedAmtCurId",
                getMTName() + "_settledAmtCurId",
                getMTName() + "_receivedAmtCurId"
                });
    }

    @Override
    public SqlTable getDepoApp() {
        return getEntity().getData("recregdepo");
    }

    @Override
    public SqlTable getSettlement() {
        return getEntity().getData("recregt");
    }

    @Override
    public void calc_netAmt() {
        recalSummary();
    }

    /**
     * Intentionally empty: there is no charge or discount calculation for this module.
     */
    @Override
    public void calc_chargeDiscount() {
    }

    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex){
        super.afterFooterDupRow(tableName, orgIndex, tarIndex);
        // A duplicated debit row is reset to not calculated, and the totals are recomputed so the
        // copy is reflected at once.
        if(MacUtil.isIn(tableName, new String[]{"recregdbt"})){
            this.getDbt().setValue(tarIndex, "calculate", false);
            this.calc_netAmt();

        }
    }

    public void afterChangeFooterTDate(String tableName, int rowIndex) {
        afterChangeFooterTDate(tableName, rowIndex, null);
    }

    /**
     * Keys are "<curId>^v^<date string>", so one rate lookup per currency and date is shared
     * across rows when the caller passes a map; a null map means every row is looked up fresh.
     */
    public void afterChangeFooterTDate(String tableName, int rowIndex, Map<String , Double> rateMap) {
        if (tableName.equals("recregt")) {
            SqlTable recregt = this.getMainFooter();
            // deposit rows linked to a source transaction keep their rate
            if ("deposit".equals(recregt.getString(rowIndex, "settleType")) && recregt.getLong(rowIndex, "sTranId") > 0) {
                return;
            }

            Date tDate = (Date) this.getMainData().getValue(1, "tDate");
            String key = recregt.getLong(rowIndex, "curId") + "^v^" + DateLib.dateToString(tDate);
            if (rateMap != null && rateMap.containsKey(key)) {
                recregt.setValue(rowIndex, "rate", rateMap.get(key));
            } else {
                MacBeanUtil.setFooterRateField(
                        this.getMainData(),recregt,this.getDomCurId(),"curId","rate","tDate",rowIndex
                );
            }

            // The rate just found is cached only on a miss, so later rows with the same currency
            // and date reuse it instead of looking it up again.
            if (rateMap != null && !rateMap.containsKey(key)) {
                rateMap.put(key, recregt.getValueNum(rowIndex, "rate"));
            }

            this.afterChagneFooterRate(tableName, recregt, rowIndex);
        } else if (tableName.equals("recregdbt")) {
            SqlTable recregdbt = this.getDbt();

            Date tDate = (Date) this.getMainData().getValue(1, "tDate");
            Date chequeDate = (Date) recregdbt.getValue(rowIndex, "chequeDate");

            // The cheque date is used only when it falls after the header transaction date; an
            // equal or earlier cheque date uses the header date. A null chequeDate throws here, so
            // rows reaching this path need one.
            boolean useCheQueDate = chequeDate.after(tDate);
            String dateField = useCheQueDate ? "chequeDate" : "tDate";

            String key = recregdbt.getLong(rowIndex, "curId") + "^v^"
                    + DateLib.dateToString(useCheQueDate ? chequeDate : tDate);
            if (rateMap != null && rateMap.containsKey(key)) {
                recregdbt.setValue(rowIndex, "rate", rateMap.get(key));
            } else {
                MacBeanUtil.setFooterRateField(
                        this.getMainData(),recregdbt,this.getDomCurId(),"curId","rate",dateField,rowIndex
                );
            }
            if (rateMap != null && !rateMap.containsKey(key)) {
                rateMap.put(key, recregdbt.getValueNum(rowIndex, "rate"));
            }
            this.afterChagneFooterRate(tableName, recregdbt, rowIndex);

        } else if (tableName.equals("recregdepo")) {
            SqlTable recregdepo = this.getDepo();

            Date tDate = (Date) this.getMainData().getValue(1, "tDate");
            String key = recregdepo.getLong(rowIndex, "curId") + "^v^" + DateLib.dateToString(tDate);
            if (rateMap != null && rateMap.containsKey(key)) {
                recregdepo.setValue(rowIndex, "rate", rateMap.get(key));
            } else {
                MacBeanUtil.setFooterRateField(
                        this.getMainData(),recregdepo,this.getDomCurId(),"curId","rate","tDate",rowIndex
                );
            }

            if (rateMap != null && !rateMap.containsKey(key)) {
                rateMap.put(key, recregdepo.getValueNum(rowIndex, "rate"));
            }

            this.afterChagneFooterRate(tableName, recregdepo, rowIndex);
        }
    }

    public void afterChagneFooterRate(String tableName, SqlTable footer, int rowIndex) {
        if (tableName.equals("recregt")) {
            if ("deposit".equals(footer.getString(rowIndex, "settleType"))) {
                // For deposit settlements the invoice rate follows the settlement rate, and domAmt
                // is kept equal to curDomAmt.
                footer.setValue(rowIndex,"invRate", footer.getDouble(rowIndex, "rate"));
                footer.setValue(rowIndex,"domAmt",
                        MathLib.round(footer.getDouble(rowIndex, "amt") * footer.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
            }
            // curDomAmt is the amount converted at the row rate and rounded, e.g. 100 * 7.8 =
            // 780.00 at 2 decimals.
            footer.setValue(rowIndex,"curDomAmt",
                    MathLib.round(footer.getDouble(rowIndex, "amt") * footer.getDouble(rowIndex, "rate"), this.getAmtDecimal()));

            // eDiscAmt is cast to Double directly, so a null value in this column throws instead
            // of being read as zero.
            footer.setValue(rowIndex,"curDomEDiscAmt",
                    MathLib.round(((Double)footer.getValue(rowIndex, "eDiscAmt")).doubleValue() * footer.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
        } else if (tableName.equals("recregdbt")){
            // c_d of 1 fills crAmt and -1 fills drAmt; any other value leaves both amounts
            // untouched.
            if (footer.getInteger(rowIndex, "c_d")==1)
                footer.setValue(rowIndex,"crAmt",
                        MathLib.round(footer.getDouble(rowIndex, "amt") * footer.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
            else if (footer.getInteger(rowIndex, "c_d")==-1)
                footer.setValue(rowIndex,"drAmt",
                        MathLib.round(footer.getDouble(rowIndex, "amt") * footer.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
        } else if (tableName.equals("recregdepo")) {
            // Unless domestic amounts may be edited, curDomDepoAmt is always recomputed from
            // depoAmt * rate. When editing is allowed, a value the user typed is kept unless the
            // row exceeds the tolerance level.
            if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) ||
                    (FinanceUtil.isAllowEditDomAmt(this.getBeId())
                            && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), footer, rowIndex, "depoAmt","rate","curDomDepoAmt")
                    ))
                footer.setValue(rowIndex, "curDomDepoAmt",
                        MathLib.round(footer.getDouble(rowIndex, "depoAmt") * footer.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
        }
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public void setCurrentRowIndex(int currentRowIndex) {
        this.currentRowIndex = currentRowIndex;
    }
}
