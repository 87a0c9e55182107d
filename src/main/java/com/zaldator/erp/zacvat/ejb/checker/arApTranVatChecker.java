/*
 * Before an entity is saved, rewrites its VAT amount fields so that the line tables and the header
 * agree with the business entity's VAT setting. It visits each table named in the VAT config cache
 * that the entity carries, except the main table. With VAT off, those rows get preTaxAmt from amt
 * and zero tax. With VAT on, their taxAmt values are summed, and so are the main footer's
 * preTaxAmt values, with discount rows negated, and domestic amounts are refreshed. The header row
 * is then set from those totals, or from its own amt when VAT is off; both return paths give null.
 */
package com.zaldator.erp.zacvat.ejb.checker;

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
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.vat.share.meta.vatConfig.VatInfoConfig;
import com.zaldator.erp.vat.share.util.VatUtil;

import java.util.List;

import net.sf.ehcache.Ehcache;

public class arApTranVatChecker {

    /**
     * Registered as a before-save check with check order 50; it changes the entity in place rather
     * than returning a message.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 50)
    public CheckMsg updateVatFields(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        String mainFooterName = "";

        long beId = 0L;

        if (mainData != null) {
            // Header values live in row 1; rows in these tables are numbered from 1, as the loops
            // below also assume.
            beId = mainData.getLong(1, "beId");
        }

        // no business entity: nothing to update
        if(beId == 0L){
            return null;
        }

        Module moduleInfo = param.getModuleInfo();
        if (moduleInfo.getParam().containsKey("mainFooter")) {
            mainFooterName = moduleInfo.getParam().get("mainFooter");
        }

        // Totals gathered across every VAT-configured line table; they reach the header only when
        // VAT is enabled.
        double ttlTaxAmt = 0.0;
        double ttlPreTaxAmt = 0.0;

        // Each cached VatInfoConfig names a table the VAT fields apply to; with no cache the
        // totals stay 0, so with VAT on the header tax becomes 0 and preTaxAmt becomes minus
        // depoAmt.
        Ehcache cache = CawCache.getCache("vat_vatConfigInfo");
        if (cache != null) {
            List<String> keys = cache.getKeys();
            for (String key : keys) {
                VatInfoConfig info = (VatInfoConfig) CawCache.getObject("vat_vatConfigInfo", key);
                if (entity.getData(info.getTableName()) != null) {
                    SqlTable tempTable = entity.getData(info.getTableName());
                    boolean isMainTable = false;
                    // pre-tax totals are only summed from the module's main footer table
                    boolean isMainFooter = false;

                    if (info.getTableName().equals(entity.getMainTableName())) {
                        isMainTable = true;
                    }

                    if (info.getTableName().equals(mainFooterName)) {
                        isMainFooter = true;
                    }

                    // The header is skipped here; it is set after the loop from the totals.
                    if (isMainTable) {
                        // do nothing
                    } else if (tempTable.size() > 0) {
                        // VAT off: each line's pre-tax amount is its full amt, domestic pre-tax is
                        // amt times the header rate, and tax is zero; e.g. amt 100 at rate 7.8
                        // with 2 decimals gives preTaxDomAmt 780.00.
                        if (!VatUtil.isVatEnabled(beId)) {
                            for (int i = 1; i <= tempTable.size(); i++) {
                                if (tempTable.isFieldExist("preTaxAmt") && tempTable.isFieldExist("amt")) {
                                    tempTable.setValue(i, "preTaxAmt", tempTable.getValue(i, "amt"));
                                }
                                if (tempTable.isFieldExist("preTaxDomAmt") && tempTable.isFieldExist("amt") && mainData.isFieldExist("rate")) {
                                    tempTable.setValue(i, "preTaxDomAmt", MathLib.round(tempTable.getDouble(i, "amt") * mainData.getDouble(1, "rate"), MacUtil.getAmtDecimal(beId)));
                                }
                                if (tempTable.isFieldExist("taxAmt")) {
                                    tempTable.setValue(i, "taxAmt", 0);
                                }
                                if (tempTable.isFieldExist("taxDomAmt")) {
                                    tempTable.setValue(i, "taxDomAmt", 0);
                                }
                            }
                        } else { //isVatEnabled
                            for (int i = 1; i <= tempTable.size(); i++) {
                                int factor = 1;
                                // Rows whose c_d is "discount" count negatively: a charge with
                                // taxAmt 7 and a discount with taxAmt 1 add up to 6.
                                if ("discount".equals(tempTable.getString(i, "c_d"))) {
                                    factor = -1;
                                }
                                ttlTaxAmt += tempTable.getDouble(i, "taxAmt") * factor;

                                // Pre-tax amounts take the same discount sign as taxAmt.
                                if (isMainFooter) {
                                    ttlPreTaxAmt += tempTable.getDouble(i, "preTaxAmt") * factor;
                                }

                                // Each line's domestic amount is its foreign amount times the
                                // header rate, rounded to the business entity's amount decimals.
                                if (tempTable.isFieldExist("preTaxDomAmt") && mainData.isFieldExist("rate")) {
                                    tempTable.setDouble(i, "preTaxDomAmt", MathLib.round(tempTable.getDouble(i, "preTaxAmt") * mainData.getDouble(1, "rate"), MacUtil.getAmtDecimal(beId)));
                                }
                                if (tempTable.isFieldExist("taxDomAmt") && mainData.isFieldExist("rate")) {
                                    tempTable.setDouble(i, "taxDomAmt", MathLib.round(tempTable.getDouble(i, "taxAmt") * mainData.getDouble(1, "rate"), MacUtil.getAmtDecimal(beId)));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Header pre-tax amount is the main footer sum less depoAmt; e.g. lines of 100 and a 20
        // discount with depoAmt 10 give 70, and at rate 7.8 preTaxDomAmt 546.00.
        if (VatUtil.isVatEnabled(beId)) {
            if (mainData.isFieldExist("preTaxAmt")) {
                mainData.setValue(1, "preTaxAmt", MathLib.round(ttlPreTaxAmt - mainData.getDouble(1, "depoAmt"), MacUtil.getAmtDecimal(beId)));
            }
            if (mainData.isFieldExist("preTaxDomAmt")) {

                mainData.setValue(1, "preTaxDomAmt", MathLib.round((ttlPreTaxAmt - mainData.getDouble(1, "depoAmt")) * mainData.getDouble(1, "rate"), MacUtil.getAmtDecimal(beId)));

            }

            if (mainData.isFieldExist("taxAmt")) {
                mainData.setValue(1, "taxAmt", MathLib.round(ttlTaxAmt, MacUtil.getAmtDecimal(beId)));
            }
            if (mainData.isFieldExist("taxDomAmt") && mainData.isFieldExist("rate")) {
                mainData.setValue(1, "taxDomAmt", MathLib.round(ttlTaxAmt * mainData.getDouble(1, "rate"), MacUtil.getAmtDecimal(beId)));
            }
		}else{
            // VAT off: the header follows the same rule as the lines, pre-tax equals amt and tax
            // is zero.
            if(mainData.isFieldExist("preTaxAmt") && mainData.isFieldExist("amt")){
                mainData.setValue(1,"preTaxAmt",mainData.getValue(1,"amt"));
            }
            if (mainData.isFieldExist("preTaxDomAmt") && mainData.isFieldExist("amt") &&mainData.isFieldExist("rate")) {
                mainData.setValue(1, "preTaxDomAmt", MathLib.round(mainData.getDouble(1,"amt")*mainData.getDouble(1,"rate"), MacUtil.getAmtDecimal(beId)));
            }
            if (mainData.isFieldExist("taxAmt")) {
                mainData.setValue(1, "taxAmt", 0);
            }
            if (mainData.isFieldExist("taxDomAmt")) {
                mainData.setValue(1, "taxDomAmt", 0);
            }
        }

        return null;
    }
}
