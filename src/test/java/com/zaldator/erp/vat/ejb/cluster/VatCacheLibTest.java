/*
 * Caches two default VAT formulas, then calls VatCacheLib.updateVatConfigBeFormula three times for
 * business entity 91: with no rows, with two disabled override rows, and with one of those rows
 * removed. It reads the cached formula map after the last two calls.
 */
package com.zaldator.erp.vat.ejb.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.vat.share.meta.vatConfig.VatFormula;

import java.util.Map;

import org.junit.Test;

/**
 * A business entity's VAT formulas as a save of its recalculation setting (VatRecalSettingChecker) caches them: the
 * rows override the default formulas, and a formula whose row was taken out is the default again.
 */
public class VatCacheLibTest {

    /**
     * Caches an enabled default formula of priority 1 under the type, changed field and
     * recalculated field joined by ~^~, the same key the entity's formula map uses.
     */
    private static VatFormula defaultFormula(String sField, String formula) {
        VatFormula def = new VatFormula();
        def.setfType("trdg");
        def.setsField(sField);
        def.seteField("preTaxUp");
        def.setEnabled(true);
        def.setStrFormula(formula);
        def.setPriority(1);
        CawCache.putObject("vat_vatConfigDefFormula", "trdg~^~" + sField + "~^~preTaxUp", def);
        return def;
    }

    @Test
    public void aFormulaWhoseRowIsTakenOutIsTheDefaultAgain() {
        defaultFormula("vatPer", "up / (1 + vatPer / 100)");
        defaultFormula("up", "up / (1 + vatPer / 100)");
        // the defaults, as a setting saved without rows has them
        VatCacheLib.updateVatConfigBeFormula(91L, new SqlTable());
        SqlTable rows = new SqlTable();
        for (String name : new String[]{"footerType", "fieldChanged", "fieldRecal", "formula"}) {
            rows.addField(new SqlTableField(name, String.class));
        }
        rows.addField(new SqlTableField("enabled", Boolean.class));
        rows.addField(new SqlTableField("vatPriority", Integer.class));
        // Each row overrides a default with the formula up and enabled false; vatPriority is left
        // unset.
        for (String sField : new String[]{"vatPer", "up"}) {
            int row = rows.addRow();
            rows.setValue(row, "footerType", "trdg");
            rows.setValue(row, "fieldChanged", sField);
            rows.setValue(row, "fieldRecal", "preTaxUp");
            rows.setValue(row, "formula", "up");
            rows.setValue(row, "enabled", false);
        }
        VatCacheLib.updateVatConfigBeFormula(91L, rows);
        Map<String, VatFormula> formulas = CawCache.getObject("vat_vatConfigBeFormula", 91L);
        // The vatPer override is in force, so the cached formula is disabled.
        assertFalse(formulas.get("trdg~^~vatPer~^~preTaxUp").isEnabled());

        // Row 1 is the vatPer row, added first. After it goes, vatPer must fall back to its
        // default, enabled and with the default formula, while up keeps its disabled override.
        rows.deleteRow(1);
        VatCacheLib.updateVatConfigBeFormula(91L, rows);
        formulas = CawCache.getObject("vat_vatConfigBeFormula", 91L);
        assertTrue(formulas.get("trdg~^~vatPer~^~preTaxUp").isEnabled());
        assertEquals("up / (1 + vatPer / 100)", formulas.get("trdg~^~vatPer~^~preTaxUp").getStrFormula());
        assertFalse(formulas.get("trdg~^~up~^~preTaxUp").isEnabled());
    }
}
