/*
 * Builds three one-row tables for a line, its process rows and its material rows, runs
 * PapdUtil.calc_main_uc on row 1, and checks the process cost, material cost and unit cost it
 * writes back to the line.
 */
package com.zaldator.erp.trdg.share.util;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;

import org.junit.Test;

public class PapdUtilTest {

    private static SqlTable table(String... fields) {
        SqlTable table = new SqlTable();
        for (String field : fields) {
            // Fields ending in Key are String and the rest Double; the single row added is row 1.
            table.addField(new SqlTableField(field, field.endsWith("Key") ? String.class : Double.class));
        }
        table.addRow();
        return table;
    }

    /** A line's unit cost takes the process costs and the material costs of its own rows (asbt, asbbompt, asbbomt). */
    @Test
    public void aLinesUnitCostTakesItsProcessAndMaterialRowsCosts() {
        SqlTable line = table("footerKey", "fdFooterKey", "qty", "pc", "matUc", "uc");
        // The process row shares this footerKey and the material row carries it as fdFooterKey, so
        // all three rows hold the same padded string.
        line.setValue(1, "footerKey", "     1");
        line.setValue(1, "qty", 2);
        SqlTable process = table("footerKey", "ndFooterKey", "processId", "pc");
        process.setValue(1, "footerKey", "     1");
        process.setValue(1, "processId", 7);
        process.setValue(1, "pc", 4);
        SqlTable material = table("fdFooterKey", "ndFooterKey", "footerKey", "proId", "matUc");
        material.setValue(1, "fdFooterKey", "     1");
        material.setValue(1, "proId", 5);
        material.setValue(1, "matUc", 10);

        PapdUtil.calc_main_uc(line, process, material, 1, 9101L);

        // The costs are spread over the line quantity of 2: process pc 4 gives 2, material matUc
        // 10 gives 5, and uc is their sum, 7.
        assertEquals(2, line.getDouble(1, "pc"), 0);
        assertEquals(5, line.getDouble(1, "matUc"), 0);
        assertEquals(7, line.getDouble(1, "uc"), 0);
    }
}
