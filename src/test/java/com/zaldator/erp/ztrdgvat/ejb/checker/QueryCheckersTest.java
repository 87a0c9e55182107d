/*
 * Saves and reads query-screen entities (module qQuery) through CawEntityCurdAction, with only
 * three checkers attached. setUp caches a copy of the loaded qQuery module that keeps its tables
 * but only the two portal query checkers and the VAT query checker, and tearDown puts the loaded
 * module back. The tests build queries in memory, save and reload them, and inspect the
 * query_handler rows stored for them.
 */
package com.zaldator.erp.ztrdgvat.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.cusrnp.ejb.checker.CusrnpEbiQueryChecker;
import com.zaldator.erp.venrnp.ejb.checker.VenrnpEbiQueryChecker;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A query of the query screen (module qQuery) saved and read as the screen does, through the checkers that read its
 * struct and buildIn flags: the vendor / product guards and the VAT handler of built-in output queries.
 */
public class QueryCheckersTest {

    private static final String DB = "erp_test_query";
    /**
     * Holds the module as CawGlobal loaded it, so tearDown can restore it in the module cache.
     */
    private static Module defined;
    /**
     * A new action is made for each test instance, and the helpers below share it.
     */
    private final CawEntityCurdAction action = new CawEntityCurdAction();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        defined = CawGlobal.getModule("qQuery");
        Module query = new Module();
        query.setName(defined.getName());
        query.setApp(defined.getApp());
        query.setMainTable(defined.getMainTable());
        query.getTable().putAll(defined.getTable());
        // Each checker object is taken from the loaded module, so it is configured as it would be
        // at start. Checkers not listed here do not run on these saves.
        for (Class<?> checker : new Class<?>[]{CusrnpEbiQueryChecker.class, VenrnpEbiQueryChecker.class, TrdgVatEbiQueryChecker.class}) {
            query.getChecker().put(checker.getName(), defined.getChecker().get(checker.getName()));
        }
        CawCache.putObject(CawGlobal.MODULE_CACHE, "qQuery", query);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        CawCache.putObject(CawGlobal.MODULE_CACHE, "qQuery", defined);
        TestDatabase.drop(DB);
    }

    /**
     * Sets the flag column named by the caller (struct or buildIn) to true, adds one query_table
     * row, and adds one output row per column with code and colName both set to the column. It
     * also adds one empty input row.
     */
    private SqlEntity newQuery(String code, String flag, String table, String... outputs) {
        SqlEntity entity = action.createEntity(new SeCreateParam("qQuery")).getEntity();
        entity.getMainData().setValue(1, "code", code);
        entity.getMainData().setValue(1, flag, true);
        entity.getData("query_table").setValue(entity.getData("query_table").addRow(), "tableName", table);
        SqlTable output = entity.getData("query_output");
        for (String column : outputs) {
            int rec = output.addRow();
            output.setValue(rec, "code", column);
            output.setValue(rec, "tableName", table);
            output.setValue(rec, "colName", column);
        }
        entity.getData("query_input").addRow();
        return entity;
    }

    private long save(SqlEntity entity) {
        SeSaveParam save = new SeSaveParam("qQuery");
        save.setSqlEntity(entity);
        // A failed save fails the test here, and the id is read from the save parameter after
        // updateEntity.
        assertTrue(action.updateEntity(save).isPass());
        return save.getEntityId();
    }

    private SqlEntity load(long id) {
        SeReadParam read = new SeReadParam("qQuery");
        read.setEntityId(id);
        return action.loadEntity(read).getEntity();
    }

    private String handlers(long id) {
        // Lists the stored handler class names in itemNo order joined by commas. ifnull makes a
        // query with no handler rows give an empty string rather than null.
        return CawDs.getSqlResult("select ifnull(group_concat(className order by itemNo), '') h from query_handler where hId = " + id)
                .getString(1, "h");
    }

    @Test
    public void aStructuredQueryOverVendorsKeepsItsVendorGuardOnceAcrossReSaves() {
        long id = save(newQuery("QV-1", "struct", "ven", "code"));
        SqlEntity read = load(id);
        // The one empty input row survives the save and read.
        assertEquals(1, read.getData("query_input").size());
        save(read);
        // After three saves, a single class name with no comma shows that the vendor guard handler
        // is stored only once.
        save(load(id));
        assertEquals("com.zaldator.erp.venrnp.share.handler.VenrnpEbiQueryRowHandler", handlers(id));
    }

    @Test
    public void aBuiltInOutputQueryOfSalesOrdersReadsWithTheVatHandlerAndSavesWithout() {
        // The six domestic and report total columns of sales orders make this built-in output
        // query one that the VAT handler serves.
        long id = save(newQuery("QV-2", "buildIn", "mainso",
                "domTtlAmt", "reportTtlAmt", "domTtlCharge", "reportTtlCharge", "domTtlDisc", "reportTtlDisc"));
        SqlEntity read = load(id);
        // The VAT handler appears on the loaded entity as its first handler row.
        assertEquals("com.zaldator.erp.ztrdgvat.share.handler.TrdgVatSalesOrderComQueryRowHandler",
                read.getData("query_handler").getString(1, "className"));
        save(read);
        // Saving the loaded entity stores no handler rows, so the VAT handler exists only on
        // reads.
        assertEquals("", handlers(id));
    }
}
