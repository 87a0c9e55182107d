/*
 * Builds a one-row sales order in memory, made of a main table and an "sot" footer, and uses it to
 * test two entity utilities: the list of differences between two versions, and a JSON condition
 * tested on the main row and on the footer rows. The order helper feeds both tests. Its amount
 * also fills lastModifyUid, and each footer id becomes a footer row whose qty equals that id.
 */
package com.zaldator.core.share.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.EntityDiffDto;
import com.zaldator.core.share.entity.EntityCalcLib;
import com.zaldator.core.share.entity.SqlEntity;

import java.util.List;

import org.junit.Test;

/** Two versions of a sales order compared, and a configured condition on its main and footer rows. */
public class EntityLibTest {

    /**
     * Rows are addressed from 1. The id and code stay fixed, so two orders differ only in amount
     * and footer rows; for example, order(120, 1, 0) gives footer rows (id 1, qty 1.0) and (id 0,
     * qty 0.0).
     */
    private static SqlEntity order(double amt, long... footerIds) {
        SqlTable main = new SqlTable("mainso");
        main.addField(new SqlTableField("id", Long.class));
        main.addField(new SqlTableField("code", String.class));
        main.addField(new SqlTableField("amt", Double.class));
        main.addField(new SqlTableField("lastModifyUid", Long.class));
        main.addRow();
        main.setValue(1, "id", 1L);
        main.setValue(1, "code", "SO1");
        main.setValue(1, "amt", amt);
        // This column changes along with amt, yet the diff test below expects three differences in
        // which amt is the only changed value.
        main.setValue(1, "lastModifyUid", (long) amt);
        SqlTable footer = new SqlTable("sot");
        footer.addField(new SqlTableField("id", Long.class));
        footer.addField(new SqlTableField("qty", Double.class));
        for (long id : footerIds) {
            int row = footer.addRow();
            footer.setValue(row, "id", id);
            footer.setValue(row, "qty", (double) id);
        }
        SqlEntity entity = new SqlEntity();
        entity.setModuleType("so");
        entity.setMainTableName("mainso");
        entity.setMainData(main);
        entity.getSubDatas().put("sot", footer);
        return entity;
    }

    @Test
    public void differencesAreChangedValuesAndAddedAndDeletedRows() {
        // The old footer ids 1 and 0 meet the new ids 1 and 2: id 1 is in both, id 2 is added at
        // new row 2, and id 0 is deleted. The amount goes from 120 to 100, and the change carries
        // the new value 100.0.
        List<EntityDiffDto> diffs = EntityLib.getEntityDiff(order(120, 1, 0), order(100, 1, 2));

        assertEquals(3, diffs.size());
        assertEquals(EntityDiffDto.DiffMode.MOD, diffs.get(0).getDiffMode());
        assertEquals("amt", diffs.get(0).getLocator().getColName());
        assertEquals(100.0, diffs.get(0).getValue());
        assertEquals(EntityDiffDto.DiffMode.ADD, diffs.get(1).getDiffMode());
        assertEquals(2, diffs.get(1).getLocator().getRow());
        assertEquals(EntityDiffDto.DiffMode.DEL, diffs.get(2).getDiffMode());
        assertEquals("sot", diffs.get(2).getLocator().getTableName());
    }

    @Test
    public void configuredConditionOnMainAndOnAnyFooterRow() {
        SqlEntity order = order(120, 1, 5);
        String cond = "{\"mode\":\"and\",\"criterias\":[{\"field\":\"amt\",\"operator\":\">=\",\"value\":\"100\"}]}";
        String footerCond = "{\"mode\":\"and\",\"criterias\":[{\"field\":\"sot.qty\",\"operator\":\"=\",\"value\":\"5\"}]}";

        // An amount of 120 meets amt >= 100, and footer row id 5 has qty 5. With footer ids 1 and
        // 2, no row has qty 5. An amount of 90 fails the main condition even when no footer
        // condition is given.
        assertTrue(EntityCalcLib.isConditionPass(order, cond, footerCond));
        assertFalse(EntityCalcLib.isConditionPass(order(120, 1, 2), cond, footerCond));
        assertFalse(EntityCalcLib.isConditionPass(order(90, 5), cond, null));
    }
}
