/*
 * Saves a new bsFlowSource record of two default rows, for modules k and st, using a cached module
 * copy. It reads the record back through CawEntityCurdAction and runs
 * BsFlowSourceChecker.checkInventoryData on the loaded record directly. The checker reads saved
 * rows through MacSearchEJB, bound in test JNDI with a SqlTableCurdEAO as its curdEAO.
 */
package com.zaldator.erp.trdg.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The flow sources saved from the screen's default rows (defaultRow 1, allowNegaQty on for the stock adjustment and
 * the stock take) and saved again unchanged: read back, a row is no default row, and the inventory check
 * (BsFlowSourceChecker) passes and keeps allowNegaQty.
 */
public class BsFlowSourceCheckerTest {

    private static final String DB = "erp_test_bsflowsource";
    /**
     * The module definition taken from CawGlobal, kept so tearDown can put it back into the cache.
     */
    private static Module defined;
    /**
     * A new action per test instance.
     */
    private final CawEntityCurdAction action = new CawEntityCurdAction();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // the record's first save without its checkers, which ask the stock service of a new record's modules
        defined = CawGlobal.getModule("bsFlowSource");
        // Only the name, app, main table and tables are carried over from the definition onto the
        // copy.
        Module bsFlowSource = new Module();
        bsFlowSource.setName(defined.getName());
        bsFlowSource.setApp(defined.getApp());
        bsFlowSource.setMainTable(defined.getMainTable());
        bsFlowSource.getTable().putAll(defined.getTable());
        CawCache.putObject(CawGlobal.MODULE_CACHE, "bsFlowSource", bsFlowSource);
        // the checker reads the saved rows through the search service
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                // The anonymous subclass's instance initializer sets the inherited curdEAO field
                // before the service is bound.
                curdEAO = new SqlTableCurdEAO();
            }
        });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Puts the defined module back in the cache before the database is dropped.
        CawCache.putObject(CawGlobal.MODULE_CACHE, "bsFlowSource", defined);
        TestDatabase.drop(DB);
    }

    @Test
    public void theDefaultRowsSaveAgainKeepingNegativeQuantities() throws Exception {
        SqlEntity entity = action.createEntity(new SeCreateParam("bsFlowSource")).getEntity();
        entity.getMainData().setValue(1, "beId", 1L);
        SqlTable source = entity.getData("bsflowsource");
        // defaultRow is added to the new record's row table so each row can be marked as a default
        // row.
        source.addField(new SqlTableField("defaultRow", Integer.class));
        for (String module : new String[] {"k", "st"}) {
            int rec = source.addRow();
            source.setValue(rec, "module", module);
            // isInventory is true for k only; allowNegaQty is on for both rows.
            source.setValue(rec, "isInventory", "k".equals(module));
            source.setValue(rec, "allowNegaQty", true);
            source.setValue(rec, "defaultRow", 1);
        }
        SeSaveParam save = new SeSaveParam("bsFlowSource");
        save.setSqlEntity(entity);
        assertTrue(action.updateEntity(save).isPass());

        SeReadParam read = new SeReadParam("bsFlowSource");
        // After updateEntity, the save parameter carries the new record's id, which is used here
        // to read the record back.
        read.setEntityId(save.getEntityId());
        SqlEntity saved = action.loadEntity(read).getEntity();
        SqlTable rows = saved.getData("bsflowsource");
        // as the screen reads it back (BsFlowSourceBean.prepareData)
        rows.addField(new SqlTableField("defaultRow", Integer.class));
        // The field is added to the loaded table the same way as before the first save, and row 1
        // is then expected to read 0.
        assertEquals(0, rows.getInteger(1, "defaultRow"));

        SeSaveParam again = new SeSaveParam("bsFlowSource");
        again.setSqlEntity(saved);
        // The checker runs on the record read back, saved again unchanged, and returns null for
        // it.
        assertNull(new BsFlowSourceChecker().checkInventoryData(again));
        // Both rows still have allowNegaQty on after the check.
        assertTrue(rows.getBoolean(1, "allowNegaQty"));
        assertTrue(rows.getBoolean(2, "allowNegaQty"));
    }
}
