package com.zaldator.core.share.udf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.core.share.dto.formula.FormulaDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.DateLib;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FormulaLibTest {

    private static String run(String formula, FormulaReturnType type, Object... data) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            map.put((String) data[i], data[i + 1]);
        }
        FormulaDto dto = new FormulaDto();
        dto.setFormula(formula);
        dto.setData(map);
        dto.setType(type);
        return FormulaLib.run(dto);
    }

    @Test
    public void theProgramsOwnFormulasFindTheirFunctions() {
        // the MRP's default ETD adjustment (PrqBeanUtil): a sales order line's date less its product's lead time
        assertEquals("2026-12-15", run("dateAdd(@D_sot_dDate, -@D_sot_proId_proco_leadTime, \"d\")", FormulaReturnType.DATE,
                "sot_dDate", DateLib.parseDate("2026-12-20"), "sot_proId_proco_leadTime", 5));
        // a voucher rule's default amount (AccdfruleDataFix4)
        assertEquals("0.38", run("round(@D_art_up*@D_art_qty,2)-@D_art_amt", FormulaReturnType.NUMBER,
                "art_up", 0.125, "art_qty", 3, "art_amt", 0));
        // a work done voucher's mapping key (PjmAcDataFix5)
        assertEquals("7-WD-2026-12-20", run("@D_mainwdap_id+'-WD-'+dateToString(@D_costwd_tDate, 'yyyy-MM-dd')",
                FormulaReturnType.STRING, "mainwdap_id", 7L, "costwd_tDate", DateLib.parseDate("2026-12-20")));
    }

    /** A formula gets no Java class, here or in the formula service and the editor's check (FormulaUtil.execFormula). */
    @Test
    public void aFormulaThatNamesAJavaClassIsNotWorkedOut() {
        assertEquals("", run("java.lang.Math.max(1, 2)", FormulaReturnType.NUMBER));
        assertNull(FormulaUtil.execFormula("java.lang.Math.max(1, 2)", new HashMap<>(), "Number"));
    }
}
