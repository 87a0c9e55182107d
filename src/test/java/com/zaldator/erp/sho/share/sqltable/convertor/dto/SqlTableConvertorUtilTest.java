/*
 * Turns a list of plain objects into the footer table "sott" of an entity whose main table is
 * "sot", one row per object. The code and qty columns take the values of the getters with the same
 * names.
 */
package com.zaldator.erp.sho.share.sqltable.convertor.dto;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;

import java.util.Arrays;

import org.junit.Test;

public class SqlTableConvertorUtilTest {

    /**
     * Exposes code and qty only through public getters, which are what the test expects the
     * conversion to read.
     */
    public static class Line {
        private final String code;
        private final double qty;

        Line(String code, double qty) {
            this.code = code;
            this.qty = qty;
        }

        public String getCode() {
            return code;
        }

        public double getQty() {
            return qty;
        }
    }

    @Test
    public void eachObjectBecomesAFooterRow() {
        SqlEntity se = new SqlEntity();
        SqlTable main = new SqlTable("sot");
        main.addField(new SqlTableField("beId", Long.class));
        // The entity's header row, with beId 7.
        main.setLong(main.addRow(), "beId", 7);
        se.setMainData(main);
        // An empty footer table named sott is put on the entity, so the conversion has its target
        // table.
        se.getSubDatas().put("sott", new SqlTable("sott"));
        // Two objects give two rows, in list order: A with qty 1, then B with qty 2.
        SqlTable table = SqlTableConvertorUtil.toFooterTable(Arrays.asList(new Line("A", 1), new Line("B", 2)), Line.class, se, "sott");
        assertEquals(2, table.size());
        assertEquals("A", table.getString(1, "code"));
        assertEquals(2d, table.getDouble(2, "qty"), 0);
    }
}
