/*
 * Builds a coremultiflowtrans table by hand with three transfers and places it in a bare SqlEntity
 * with no main data. checkCycleData returns a message because the transfers close a loop.
 */
package com.zaldator.erp.core.ejb.checker;

import static org.junit.Assert.assertNotNull;

import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;

import org.junit.Test;

/** A multi-flow setting whose transfers go round: so of entity 1 to po of 1 and to so of 2, and so of 2 back to so of 1. */
public class MultiFlowCheckerTest {

    @Test
    public void aCycleThroughASecondTargetIsRefused() {
        SqlTable trans = new SqlTable();
        trans.addField(new SqlTableField("srcBeId", Long.class));
        trans.addField(new SqlTableField("srcModule", String.class));
        trans.addField(new SqlTableField("tarBeId", Long.class));
        trans.addField(new SqlTableField("tarModule", String.class));
        // Tracing the rows: so of 1 goes to so of 2 in the second row, and so of 2 returns to so
        // of 1 in the third; the first row's po of 1 leads nowhere.
        Object[][] rows = {{1L, "so", 1L, "po"}, {1L, "so", 2L, "so"}, {2L, "so", 1L, "so"}};
        for (Object[] row : rows) {
            int rec = trans.addRow();
            trans.setValue(rec, "srcBeId", row[0]);
            trans.setValue(rec, "srcModule", row[1]);
            trans.setValue(rec, "tarBeId", row[2]);
            trans.setValue(rec, "tarModule", row[3]);
        }
        SqlEntity entity = new SqlEntity();
        // The table is reached only by this key, since no main data or other tables are present.
        entity.getSubDatas().put("coremultiflowtrans", trans);
        SeSaveParam save = new SeSaveParam("coremultiflow");
        save.setSqlEntity(entity);

        assertNotNull(new MultiFlowChecker().checkCycleData(save));
    }
}
