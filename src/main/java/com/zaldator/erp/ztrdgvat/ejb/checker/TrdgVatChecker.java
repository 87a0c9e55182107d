/*
 * Before an entity is saved, recomputes pre-tax, tax and domestic amounts on its detail tables and
 * rolls them up into the single main row. The VAT config cache lists which tables to visit. The
 * module's mainFooter and mainDisc params mark which of those tables feed the pre-tax total and
 * which feed the charge and discount totals. When VAT is off for the business entity, row pre-tax
 * fields copy the gross ones and tax is zeroed. When it is on, row tax is summed with a sign,
 * domestic values are converted at the main row's rate, and totals are rounded to the entity's
 * amount decimals.
 */
package com.zaldator.erp.ztrdgvat.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.vat.share.meta.vatConfig.VatInfoConfig;
import com.zaldator.erp.vat.share.util.VatUtil;

import java.util.List;

import net.sf.ehcache.Ehcache;

/**
 * Holds a single save check and keeps no state between calls, so every running total lives in
 * locals of the method.
 */
public class TrdgVatChecker {

    // update vat fields before save
    @EntityCheck(checkOrder = 50, type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg updateVatFields(SeSaveParam param) {
        SqlEntity se = param.getSqlEntity();
        SqlTable mainData = se.getMainData();
        // A missing main table leaves beId at 0, and the check returns before any work, so
        // mainData is non-null from here on.
        long beId = 0L;
        if (mainData != null) {
            beId = mainData.getLong(1, "beId");
        }
        if (beId == 0L) return null;
        //total tax amount
        double ttlTaxAmt = 0D;
        //total amt before tax
        double ttlPreTaxAmt = 0D;
        // Pre-tax sums of charge rows and of discount rows from the discount table; both add as
        // positive figures, and the discount is subtracted only when the main preTaxAmt is
        // derived.
        double ttlPreTaxCharge = 0D;
        double ttlPreTaxDisc = 0D;

        //get footer table && AddDisc table
        Module module = CawGlobal.getModule(param.getModule());
        // mainFooter names the table whose preTaxAmt forms the pre-tax total; mainDisc names the
        // additional charge/discount table.
        String footerName = "";
        String discName = "";
        if (module != null) {
            if (module.getParam().containsKey("mainFooter"))
                footerName = module.getParam().get("mainFooter");
            if (module.getParam().containsKey("mainDisc"))
                discName = module.getParam().get("mainDisc");
        }

        //calculate vat fields
        Ehcache cache = CawCache.getCache("vat_vatConfigInfo");
        // Without the cache no row is touched and every total stays 0, yet the main-row step below
        // still runs and writes those zeros when VAT is on.
        if (cache != null) {
            List<String> keys = cache.getKeys();
            for (String key : keys) {
                VatInfoConfig info = (VatInfoConfig) CawCache.getObject("vat_vatConfigInfo", key);
                // Configured tables that this entity does not carry are skipped.
                if (se.getData(info.getTableName()) == null) continue;
                SqlTable tempTable = se.getData(info.getTableName());
                boolean isMainTable = false;
                boolean isFooterTable = false;
                boolean isADiscTable = false;
                if (info.getTableName().equals(se.getMainTableName())) isMainTable = true;
                if (info.getTableName().equals(footerName)) isFooterTable = true;
                if (info.getTableName().equals(discName)) isADiscTable = true;
                // The main row is the target of the roll-up, not a source, so reading it here
                // would count it into its own totals.
                if (isMainTable || tempTable.size() <= 0) continue;          //skip main table and empty tables
                if (!VatUtil.isVatEnabled(beId)) {
                    // Rows are indexed from 1 to size inclusive.
                    for (int i = 1; i <= tempTable.size(); i++) {
                        if (tempTable.isFieldExist("preTaxUp") && tempTable.isFieldExist("up")) {
                            tempTable.setValue(i, "preTaxUp", tempTable.getValue(i, "up"));
                        }
                        if (tempTable.isFieldExist("preTaxAmt") && tempTable.isFieldExist("amt")) {
                            tempTable.setValue(i, "preTaxAmt", tempTable.getValue(i, "amt"));
                        }
                        if (tempTable.isFieldExist("preTaxDomAmt") && mainData.isFieldExist("rate") && tempTable.isFieldExist("amt")) {
                            // With VAT off, pre-tax equals gross, so the domestic amount comes
                            // from amt: amt 100 at rate 7.8 with 2 decimals gives 780.00.
                            tempTable.setDouble(i, "preTaxDomAmt", MathLib.round(tempTable.getDouble(i, "amt") * mainData.getDouble(1, "rate"), MacUtil.getAmtDecimal(beId)));
                        }
                        if (tempTable.isFieldExist("taxAmt")) {
                            tempTable.setValue(i, "taxAmt", 0);
                        }
                        if (tempTable.isFieldExist("taxDomAmt")) {
                            tempTable.setValue(i, "taxDomAmt", 0);
                        }
                    }
                } else {
                    //calculate vat fields for each sub-details
                    for (int i = 1; i <= tempTable.size(); i++) {
                        // a charge / discount row without an account is left out, as the amount (calAmt) leaves it out
                        if (isADiscTable && tempTable.isFieldExist("accId") && tempTable.getLong(i, "accId") == 0) continue;
                        //check whether current preTax amount of the additional discount table is charge or discount
                        int factor = 1;
                        // Any c_d value other than "charge" flips the sign, so a discount row with
                        // taxAmt 5 adds -5 to the tax total; the pre-tax split below instead
                        // treats only "discount" as discount.
                        if (isADiscTable && tempTable.isFieldExist("c_d")) {
                            if (!tempTable.getValueStr(i, "c_d").equals("charge"))
                                factor *= -1;
                        }

                        // Tax from every visited non-main table counts, not only from the footer
                        // table.
                        ttlTaxAmt += tempTable.getDouble(i, "taxAmt") * factor;
                        // Only the footer table feeds the pre-tax total; other tables contribute
                        // tax but no preTaxAmt.
                        if (isFooterTable) {
                            ttlPreTaxAmt += tempTable.getDouble(i, "preTaxAmt");
                        }
                        //calculate ttl discount and ttl charge for additional discount table
                        if (isADiscTable) {
                            if (tempTable.isFieldExist("c_d") && tempTable.getValueStr(i, "c_d").equals("discount"))
                                ttlPreTaxDisc += tempTable.getDouble(i, "preTaxAmt");
                            else
                                ttlPreTaxCharge += tempTable.getDouble(i, "preTaxAmt");
                        }
                        //calculate for amount to be casted to domestic amount
                        if (tempTable.isFieldExist("preTaxDomAmt") && mainData.isFieldExist("rate")) {
                            // Each row's domestic value is rounded on its own, so the row values
                            // can sum to a figure different from the main row's domestic amount,
                            // which is rounded once from the foreign total.
                            tempTable.setDouble(i, "preTaxDomAmt", MathLib.round(tempTable.getDouble(i, "preTaxAmt") * mainData.getDouble(1, "rate"), MacUtil.getAmtDecimal(beId)));
                        }
                        if (tempTable.isFieldExist("taxDomAmt") && mainData.isFieldExist("rate")) {
                            tempTable.setDouble(i, "taxDomAmt", MathLib.round(tempTable.getDouble(i, "taxAmt") * mainData.getDouble(1, "rate"), MacUtil.getAmtDecimal(beId)));
                        }
                    }
                }
            }
        }

        // Totals are rounded once here; e.g. footer preTaxAmt 100, charges 10 and discounts 5 give
        // preTaxAmt 105, and at rate 2 preTaxDomAmt is 210.
        if (VatUtil.isVatEnabled(beId)) {
            //update summation fields
            if (mainData.isFieldExist("preTaxTtlAmt"))
                mainData.setValue(1, "preTaxTtlAmt", MathLib.round(ttlPreTaxAmt, MacUtil.getAmtDecimal(beId)));
            if (mainData.isFieldExist("preTaxTtlDisc"))
                mainData.setValue(1, "preTaxTtlDisc", MathLib.round(ttlPreTaxDisc, MacUtil.getAmtDecimal(beId)));
            if (mainData.isFieldExist("preTaxTtlCharge"))
                mainData.setValue(1, "preTaxTtlCharge", MathLib.round(ttlPreTaxCharge, MacUtil.getAmtDecimal(beId)));
            if (mainData.isFieldExist("preTaxAmt")) mainData.setValue(1, "preTaxAmt", MathLib.round(ttlPreTaxAmt + ttlPreTaxCharge - ttlPreTaxDisc, MacUtil.getAmtDecimal(beId)));
            if (mainData.isFieldExist("preTaxDomAmt")) mainData.setValue(1,"preTaxDomAmt", MathLib.round((ttlPreTaxAmt + ttlPreTaxCharge - ttlPreTaxDisc) * mainData.getDouble(1,"rate"), MacUtil.getAmtDecimal(beId)));
            if (mainData.isFieldExist("taxAmt")) mainData.setValue(1, "taxAmt", MathLib.round(ttlTaxAmt, MacUtil.getAmtDecimal(beId)));
            if (mainData.isFieldExist("taxDomAmt") && mainData.isFieldExist("rate"))
                mainData.setValue(1, "taxDomAmt", MathLib.round(ttlTaxAmt * mainData.getDouble(1, "rate"), MacUtil.getAmtDecimal(beId)));
        } else {
            // Without VAT, the pre-tax totals mirror the gross totals already on the main row, and
            // each copy runs only when both fields exist.
            if (mainData.isFieldExist("preTaxTtlAmt") && mainData.isFieldExist("ttlAmt"))
                mainData.setValue(1, "preTaxTtlAmt", mainData.getValue(1, "ttlAmt"));
            if (mainData.isFieldExist("preTaxTtlCharge") && mainData.isFieldExist("ttlCharge"))
                mainData.setValue(1, "preTaxTtlCharge", mainData.getValue(1, "ttlCharge"));
            if (mainData.isFieldExist("preTaxTtlDisc") && mainData.isFieldExist("ttlDisc"))
                mainData.setValue(1, "preTaxTtlDisc", mainData.getValue(1, "ttlDisc"));
            // preTaxAmt is rebuilt from the copied values as total + charge - discount; e.g.
            // ttlAmt 200, ttlCharge 20 and ttlDisc 15 give 205.
            if (mainData.isFieldExist("preTaxAmt") && mainData.isFieldExist("preTaxTtlAmt") && mainData.isFieldExist("preTaxTtlCharge") &&
                    mainData.isFieldExist("preTaxTtlDisc")) {
                mainData.setValue(1, "preTaxAmt", MathLib.round(mainData.getDouble(1, "preTaxTtlAmt") + mainData.getDouble(1, "preTaxTtlCharge") -
                        mainData.getDouble(1, "preTaxTtlDisc"), MacUtil.getAmtDecimal(beId)));
            }
            if (mainData.isFieldExist("preTaxDomAmt") && mainData.isFieldExist("preTaxTtlAmt") && mainData.isFieldExist("preTaxTtlCharge") && mainData.isFieldExist("preTaxTtlDisc") &&
                    mainData.isFieldExist("rate")) {
                mainData.setValue(1, "preTaxDomAmt", MathLib.round((mainData.getDouble(1, "preTaxTtlAmt") + mainData.getDouble(1, "preTaxTtlCharge") -
                        mainData.getDouble(1, "preTaxTtlDisc")) * mainData.getDouble(1, "rate"), MacUtil.getAmtDecimal(beId)));
            }
            // With VAT off, the main tax fields are zeroed to match the zeroed row tax.
            if (mainData.isFieldExist("taxAmt")) mainData.setValue(1, "taxAmt", 0);
            if (mainData.isFieldExist("taxDomAmt")) mainData.setValue(1, "taxDomAmt", 0);
        }

        // Every path returns no message, so this check only rewrites values.
        return null;
    }
}
