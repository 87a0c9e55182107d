/*
 * Tests deleting and updating lot records through the generic entity action. The test database
 * holds two lots of product 5: lot 7, which goods received note 3 points at from its line's
 * lotNoId, and lot 8, which nothing points at. Setup replaces the cached lotcost module with a
 * copy built from the program's definition, so the action works from those definitions alone.
 * Teardown puts the defined module back in the cache before it drops the database.
 */
package com.zaldator.erp.trdg.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lot records (lotcost) as the lot screen keeps them, by the module's own definitions: a lot that a goods received
 * note's line holds is not deleted and the refusal names the note, a lot that nothing holds is; a lot that a document
 * made (no code) is saved with its change.
 */
public class LotRecordTest {

    private static final String DB = "erp_test_lot_record";
    /**
     * The module as the program defines it, kept so that tearDown can restore it in the module
     * cache after the copy has replaced it there.
     */
    private static Module defined;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into lotcost (id, beId, proId, lotno, rate, tranType, tranId) values (7, 1, 5, 'H1A1', 1, 'an', 3),"
                + " (8, 1, 5, 'H1A2', 1, '', 0); insert into mainan (id, beId, code) values (3, 1, 'GRN-003');"
                + " insert into ant (hId, itemNo, proId, lotNoId, lotno, qty) values (3, 1, 5, 7, 'H1A1', 5)");
        // the lot module as the program defines it, checked by the module's definitions alone
        defined = CawGlobal.getModule("lotcost");
        // The copy carries over only the name, app, main table, code-exist flag and table
        // definitions, so nothing else the defined module holds takes part in the deletes and
        // saves below.
        Module module = new Module();
        module.setName(defined.getName());
        module.setApp(defined.getApp());
        module.setMainTable(defined.getMainTable());
        module.setCheckCodeExist(defined.isCheckCodeExist());
        // putAll copies the entries into the new module's own table map, so the copy shares the
        // table definitions but not the map object.
        module.getTable().putAll(defined.getTable());
        CawCache.putObject(CawGlobal.MODULE_CACHE, "lotcost", module);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        CawCache.putObject(CawGlobal.MODULE_CACHE, "lotcost", defined);
        TestDatabase.drop(DB);
    }

    @Test
    public void aLotThatADocumentHoldsIsKeptAndOneThatNothingHoldsIsDeleted() {
        CawEntityCurdAction action = new CawEntityCurdAction();
        SeDeleteParam held = new SeDeleteParam("lotcost");
        held.setEntityId(7);
        // Lot 7 is referenced by the receipt line's lotNoId, so the delete is refused with the
        // foreign key error and the row is not removed.
        CheckResult refused = action.deleteEntity(held);
        assertFalse(refused.isPass());
        assertEquals(CawError.SQL_FK_EXCEPTION.getMsgKey(), refused.getMsgs().get(0).getKey());
        // The message's JSON holds a data array whose first entry names the holding document by
        // its code, which here is the code of mainan row 3.
        assertEquals("GRN-003", JSON.parseObject(refused.getMsgs().get(0).getJsonStr()).getJSONArray("data").getJSONObject(0).getString("tranCode"));
        // The refused delete leaves row 7 in the table.
        assertEquals(1, CawDs.getSqlResult("select id from lotcost where id = 7").size());

        SeDeleteParam free = new SeDeleteParam("lotcost");
        free.setEntityId(8);
        // Lot 8 has an empty tranType, tranId 0 and no line that references it, so the delete
        // passes and the row is gone.
        assertTrue(action.deleteEntity(free).isPass());
        assertEquals(0, CawDs.getSqlResult("select id from lotcost where id = 8").size());
    }

    @Test
    public void aLotThatADocumentMadeIsSavedWithItsChange() {
        CawEntityCurdAction action = new CawEntityCurdAction();
        SeReadParam read = new SeReadParam("lotcost");
        read.setEntityId(7);
        // Lot 7 has no code, which is the case the class comment calls a lot that a document made.
        // It is loaded whole, so the update carries every column it already had.
        SqlEntity lot = action.loadEntity(read).getEntity();
        lot.getMainData().setValue(1, "textAttr", "cold store");
        SeSaveParam save = new SeSaveParam("lotcost");
        save.setSqlEntity(lot);
        CheckResult saved = action.updateEntity(save);
        // The messages are given as the failure text, so a refused save shows why it was refused.
        assertTrue(String.valueOf(saved.getMsgs()), saved.isPass());
        // The change is read back from the database rather than from the entity, which proves it
        // was written.
        assertEquals("cold store", CawDs.getSqlResult("select textAttr from lotcost where id = 7").getString(1, "textAttr"));
    }
}
