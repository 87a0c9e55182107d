/*
 * Trading price calculations on a document. efe_mainfooter_up recomputes one footer row's unit
 * price and amount. calc_invamt totals the footer amounts and the charge and discount rows into
 * the header, with every total rounded to the entity's amount decimals.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.IMacCalcHandler;
import com.zaldator.erp.trdg.share.util.TradeUtil;

public class TrdgCalcHandler implements IMacCalcHandler {

    @Override
    public int getOrder() {
        return 10;
    }

    @Override
    public void efe_mainfooter_up(long beId, String tranType, SqlTable footer, int rowIndex) {
        if (footer == null || footer.size() == 0) {
            return;
        }

        // With the buy-X-get-Y plugin enabled, amounts use qty1 instead of the normal in-charge
        // quantity field.
        String qtyField = getInChargeQtyField();
        if (MacUtil.isBePluginSettingEnabled(beId, "enableBuyXGetY")) {
            qtyField = "qty1";
        }

        String footerUpField = null;
        // Purchase editors take the price from the cost field and copy it into the unit-price
        // field, so amt is always computed from the unit-price field.
        if (TradeUtil.isPurchaseEditor(tranType, beId)) {
            footerUpField = getFooterUcField();
        } else {
            footerUpField = getFooterUpField();
        }

        footer.setValue(rowIndex, getFooterUpField(), footer.getDouble(rowIndex, footerUpField));
        // Discount is a percentage. Example: price 10, disc 20, qty 3 gives 10 × 0.8 × 3 = 24,
        // then rounded.
        footer.setValue(rowIndex, "amt", MathLib.round(footer.getDouble(rowIndex, getFooterUpField())
                * (1 - footer.getDouble(rowIndex, "disc") / 100) * footer.getDouble(rowIndex, qtyField),
                MacUtil.getAmtDecimal(beId)));
    }

    @Override
    public void calc_invamt(long beId, String tranType, SqlTable mainData, SqlTable mainFooter, SqlTable mainDisc) {
        double totalamt = 0;
        double ttlCharge = 0;
        double ttlDiscount = 0;

        int amtDecimal = MacUtil.getAmtDecimal(beId);

        for (int i = 1; i <= mainFooter.size(); i++) {
            totalamt += mainFooter.getDouble(i, "amt");
        }

        for (int i = 1; i <= mainDisc.size(); i++) {
            // Discount-table rows with accId 0 are ignored. A c_d of charge adds to charges, and
            // any other value counts as a discount.
            if (mainDisc.getLong(i, "accId") != 0) {
                if (mainDisc.getString(i, "c_d").equals("charge")) {
                    ttlCharge += mainDisc.getDouble(i, "amt");
                } else {
                    ttlDiscount += mainDisc.getDouble(i, "amt");
                }
            }
        }

        mainData.setValue(1, "ttlAmt", MathLib.round(totalamt, amtDecimal));
        mainData.setValue(1, "ttlCharge", MathLib.round(ttlCharge, amtDecimal));
        mainData.setValue(1, "ttlDisc", MathLib.round(ttlDiscount, amtDecimal));
        // Net amount is the footer total plus charges minus discounts, for example 100 + 5 − 10 =
        // 95.
        mainData.setValue(1, "amt", MathLib.round(totalamt + ttlCharge - ttlDiscount, amtDecimal));

        // A deposit is filled only when both columns exist and deposit is still 0, so a deposit
        // already entered is kept. Example: amt 95 at depoRate 10 gives 9.5; negative results are
        // clamped to 0.
        if (mainData.isFieldExist("depoRate") && mainData.isFieldExist("deposit")
                && mainData.getDouble(1, "deposit") == 0) {
            double deposit = MathLib.round(mainData.getDouble(1, "amt") * mainData.getDouble(1, "depoRate") / 100,
                    amtDecimal);// Note: deposit is taken from the net amount, not the total amount
            mainData.setValue(1, "deposit", Double.max(deposit, 0.0));
        }

    }
}
