/*
 * The first test needs no database: it builds an availConf entity in memory and runs
 * AvailConfChecker's checkCacheRecord and restoreCacheRecord on the same save parameter. The
 * second creates a database with two source rows and calls updateFMData with empty type, qty type
 * and source tables in the parameter's JSON. It then counts the source rows left.
 */
package com.zaldator.erp.trdg.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;

import java.sql.Connection;

import org.junit.Test;

/**
 * A refused save of the availability settings gives the screen back the type, qty type and source rows that the
 * save took out of its record, so a second save writes them (the record had lost them before); a save whose
 * source rows were all removed deletes them from the database.
 */
public class AvailConfCheckerTest {

    /**
     * Builds a table with the given name and the fields id, iRev and condFormula, adding one row
     * per id in the given order; with no ids the table is empty.
     */
    private static SqlTable table(String name, long... ids) {
        SqlTable table = new SqlTable(name);
        table.addField(new SqlTableField("id", Long.class));
        table.addField(new SqlTableField("iRev", Integer.class));
        table.addField(new SqlTableField("condFormula", String.class));
        for (long id : ids) {
            table.setValue(table.addRow(), "id", id);
        }
        return table;
    }

    @Test
    public void aRefusedSaveKeepsTheSourceAndTypeRows() {
        SqlEntity entity = new SqlEntity();
        entity.setModuleType("availConf");
        entity.setMainTableName("mainavailconf");
        entity.setMainData(table("mainavailconf", 1));
        entity.getSubDatas().put("availtype", table("availtype", 1, 2));
        entity.getSubDatas().put("qtytype", table("qtytype", 3));
        // Three source rows, ids 10, 11 and 12, so the restore can be checked for both count and
        // order.
        entity.getSubDatas().put("availsourceconf", table("availsourceconf", 10, 11, 12));
        entity.getSubDatas().put("availtypeconf", table("availtypeconf"));
        SeSaveParam param = new SeSaveParam("availConf");
        param.setJsonParam(new JSONObject());
        param.setSqlEntity(entity);

        AvailConfChecker checker = new AvailConfChecker();
        // checkCacheRecord takes the source rows out of the record, leaving none.
        checker.checkCacheRecord(param);
        assertEquals(0, entity.getData("availsourceconf").size());
        // Called with the same param, whose entity lost its source rows. The restore brings back
        // two type rows, one qty type row and all three source rows, the last still id 12.
        checker.restoreCacheRecord(param);

        assertEquals(2, entity.getData("availtype").size());
        assertEquals(1, entity.getData("qtytype").size());
        assertEquals(3, entity.getData("availsourceconf").size());
        assertEquals(12L, entity.getData("availsourceconf").getLong(3, "id"));
    }

    @Test
    public void aSaveWithEverySourceRowRemovedDeletesThem() throws Exception {
        TestDatabase.create("erp_test_availconf");
        // The connection opened here is closed when the try ends, before finally drops the
        // database.
        try (Connection conn = CawDs.getConnection()) {
            CawDs.runUpdate("insert into availsourceconf (id, itemNo) values (10, '1'), (11, '2')");
            SeSaveParam param = new SeSaveParam("availConf");
            param.setJsonParam(new JSONObject());
            // The tables are handed over in the JSON parameter under these keys, all three empty,
            // as after every row was removed on the screen.
            param.getJsonParam().put("availTypeTable", table("availtype"));
            param.getJsonParam().put("qtyTypeTable", table("qtytype"));
            param.getJsonParam().put("availSourceTable", table("availsourceconf"));
            // updateFMData returns null for this input, and the two inserted source rows are gone.
            assertNull(new AvailConfChecker().updateFMData(param, conn));
            assertEquals(0, CawDs.getSqlResult("select id from availsourceconf").size());
        } finally {
            TestDatabase.drop("erp_test_availconf");
        }
    }
}
