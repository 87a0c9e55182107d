/*
 * Runs create, save, read, change and delete through one CawEntityCurdAction against a test
 * database. The unit module in the module cache is replaced once for the class by a copy that
 * keeps the defined tables but only the UnitChecker entry, plus DeletesItsCopy. Helpers build a
 * unit with conversion rows, save it with updateEntity and load it back. Each test asserts on the
 * CheckResult and on what a later load or direct SQL query finds. Tests that swap other cache
 * entries or add database rows undo them in finally blocks.
 */
package com.zaldator.core.ejb.eao.curd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.AccessLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.module.MdChecker;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.UnitChecker;

import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Entities of the unit module (main table unit, footer cunit, ...) saved, read, changed and deleted
 * through CawEntityCurdAction, on the tests' database.
 */
public class EntityCurdTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own action object.
     */
    private final CawEntityCurdAction action = new CawEntityCurdAction();

    @BeforeClass
    public static void setUp() throws Exception {
        // Unlike the search test, this uses the default database of TestDatabase.
        TestDatabase.create();
        // the unit module as the program defines it (main table unit, footers cunit, unit_black,
        // unit_white, unit_attach), checked here by its UnitChecker alone
        Module defined = CawGlobal.getModule("unit");
        // The copy keeps name, app, main table and all tables, but only the UnitChecker entry of
        // the defined checkers, so any other checker of the real module never runs here.
        Module unit = new Module();
        unit.setName(defined.getName());
        unit.setApp(defined.getApp());
        unit.setMainTable(defined.getMainTable());
        unit.getTable().putAll(defined.getTable());
        unit.getChecker().put(UnitChecker.class.getName(), defined.getChecker().get(UnitChecker.class.getName()));
        // The checker is registered by class name with a blank MdChecker as its settings.
        unit.getChecker().put(DeletesItsCopy.class.getName(), new MdChecker());
        CawCache.putObject(CawGlobal.MODULE_CACHE, "unit", unit);
    }

    /**
     * Deletes, in the delete of unit deleting, the unit copy through the module's delete (as a multi payment deletes its
     * payments), queues a lone ";" (the mirror statement of a table without mirror) and refuses when refuse is set.
     */
    public static class DeletesItsCopy {
        /**
         * Static so the test can set the ids and the refuse flag before a delete and the checker
         * sees them. Both ids start at 0.
         */
        static long deleting, copy;
        static boolean refuse;

        @EntityCheck(range = CheckRange.DELETEING, type = CheckType.DELETE)
        public CheckMsg deleteCopy(SeDeleteParam param) {
            // The nested delete of the copy comes back through this checker with the copy's id and
            // returns here at once, so there is no recursion. Deletes in other tests pass through
            // the same way.
            if (param.getEntityId() != deleting) {
                return null;
            }
            SeDeleteParam delete = new SeDeleteParam("unit");
            delete.setEntityId(copy);
            // The copy is deleted by a second action, inside the outer delete.
            assertTrue(new CawEntityCurdAction().deleteEntity(delete).isPass());
            // Appends an extra statement to run after the delete, to show that a bare ";" in the
            // after list does no harm.
            param.getSqlAfter().add(";");
            return refuse ? CheckMsgLib.createMsg(CawError.FAILED_DELETE, "refused") : null;
        }
    }

    @Test
    public void aRecordThatADeleteDeletesWithItStaysWhenTheDeleteIsRefused() {
        // With refuse set, the outer delete fails even though the nested delete of the copy
        // passed.
        DeletesItsCopy.deleting = save(newUnit("PAIR")).getEntityId();
        DeletesItsCopy.copy = save(newUnit("PAIR2")).getEntityId();
        DeletesItsCopy.refuse = true;
        SeDeleteParam delete = new SeDeleteParam("unit");
        delete.setEntityId(DeletesItsCopy.deleting);
        assertFalse(action.deleteEntity(delete).isPass());
        // The copy still loads, so its delete was undone together with the refused outer delete.
        assertEquals("PAIR2", load(DeletesItsCopy.copy).getMainData().getString(1, "code"));

        DeletesItsCopy.refuse = false;
        delete = new SeDeleteParam("unit");
        delete.setEntityId(DeletesItsCopy.deleting);
        assertTrue(action.deleteEntity(delete).isPass());
        // load gives null for an id that is gone.
        assertNull(load(DeletesItsCopy.deleting));
        assertNull(load(DeletesItsCopy.copy));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop();
    }

    /**
     * Gives a unit with only a code and one cunit row per unitId. With no ids there are no footer
     * rows.
     */
    private SqlEntity newUnit(String code, long... unitIds) {
        EntityResult created = action.createEntity(new SeCreateParam("unit"));
        assertTrue(created.isPass());
        SqlEntity entity = created.getEntity();
        entity.getMainData().setValue(1, "code", code);
        for (long unitId : unitIds) {
            addConversion(entity, unitId);
        }
        return entity;
    }

    private void addConversion(SqlEntity entity, long unitId) {
        SqlTable cunit = entity.getData("cunit");
        // addRow returns the new row's index, which is then used to set unitId.
        int row = cunit.addRow();
        cunit.setValue(row, "unitId", unitId);
    }

    /**
     * One call saves both new and existing entities; the returned CheckResult carries the entity
     * id.
     */
    private CheckResult save(SqlEntity entity) {
        SeSaveParam param = new SeSaveParam("unit");
        param.setSqlEntity(entity);
        return action.updateEntity(param);
    }

    private SqlEntity load(long id) {
        SeReadParam param = new SeReadParam("unit");
        param.setEntityId(id);
        return action.loadEntity(param).getEntity();
    }

    @Test
    public void aCopySavedAsANewRecordGetsLinesOfItsOwn() {
        // A saved unit with one conversion to 21 is read back, then saved again under id 0 with a
        // new code.
        long id = save(newUnit("REAM", 21)).getEntityId();
        // a read record copied as a new one (main id 0), as the vendors' quotation requests are made
        SqlEntity copy = load(id);
        copy.getMainData().setValue(1, "id", 0L);
        copy.getMainData().setValue(1, "code", "SHEET");
        long copyId = save(copy).getEntityId();
        // Id 0 gave a new record, and its id is larger than the first one's.
        assertTrue(copyId > id);
        // The original still has its one line, so the copy's line was inserted as new rather than
        // moved.
        assertEquals(1, load(id).getData("cunit").size());
        assertEquals(21, load(copyId).getData("cunit").getLong(1, "unitId"));
    }

    @Test
    public void savesReadsChangesAndDeletesAnEntityWithItsFooterRows() {
        // Two conversion rows, unitId 11 then 12.
        CheckResult saved = save(newUnit("DOZ", 11, 12));
        assertTrue(saved.isPass());
        long id = saved.getEntityId();
        assertTrue(id > 0);

        SqlEntity entity = load(id);
        assertEquals("DOZ", entity.getMainData().getString(1, "code"));
        SqlTable cunit = entity.getData("cunit");
        assertEquals(2, cunit.size());
        // Footer rows point to their main record through hId.
        assertEquals(id, cunit.getLong(1, "hId"));
        assertEquals(11, cunit.getLong(1, "unitId"));

        entity.getMainData().setValue(1, "code", "DZN");
        // Row 1 (unitId 11) is removed and 13 added, so after the save the rows should read 12
        // then 13.
        cunit.deleteRow(1);
        addConversion(entity, 13);
        assertTrue(save(entity).isPass());

        entity = load(id);
        assertEquals("DZN", entity.getMainData().getString(1, "code"));
        // iRev is 1 after the first save and 2 after this second one.
        assertEquals(2, entity.getMainData().getInteger(1, "iRev"));
        cunit = entity.getData("cunit");
        assertEquals(2, cunit.size());
        assertEquals(12, cunit.getLong(1, "unitId"));
        assertEquals(13, cunit.getLong(2, "unitId"));

        SeDeleteParam delete = new SeDeleteParam("unit");
        delete.setEntityId(id);
        assertTrue(action.deleteEntity(delete).isPass());
        assertNull(load(id));
        // Checked with plain SQL, since load gives nothing once the main record is gone: no cunit
        // rows remain for the id.
        assertEquals(0, CawDs.getSqlResult("select id from cunit where hId = " + id).size());
    }

    @Test
    public void aUnitThatAProductsPriceRowHoldsIsNotDeletedAndTheRefusalNamesTheProduct() throws Exception {
        // price.unitId holds a unit (fk=unit): the database keeps no foreign keys, the delete keeps them
        long id = save(newUnit("CTN")).getEntityId();
        // Adds product 7 and one price row whose unitId is the new unit, in a single update call
        // with two statements.
        CawDs.runUpdate("insert into pro (id, code) values (7, 'P7'); insert into price (hId, itemNo, unitId) values (7, 1, " + id + ")");
        SeDeleteParam delete = new SeDeleteParam("unit");
        delete.setEntityId(id);
        CheckResult refused = action.deleteEntity(delete);

        assertFalse(refused.isPass());
        // The first message carries JSON whose data array names the record that holds the unit:
        // type "pro", code "P7".
        assertEquals(CawError.SQL_FK_EXCEPTION.getMsgKey(), refused.getMsgs().get(0).getKey());
        JSONObject record = JSON.parseObject(refused.getMsgs().get(0).getJsonStr()).getJSONArray("data").getJSONObject(0);
        assertEquals("pro", record.getString("tranType"));
        assertEquals("P7", record.getString("tranCode"));
        assertEquals("CTN", load(id).getMainData().getString(1, "code"));

        // Once the price row is gone, the same delete passes.
        CawDs.runUpdate("delete from price where hId = 7");
        delete = new SeDeleteParam("unit");
        delete.setEntityId(id);
        assertTrue(action.deleteEntity(delete).isPass());
        assertNull(load(id));
    }

    @Test
    public void checkerErrorStopsTheSaveAndComesBackAsCheckMsg() {
        // The unit is saved with one conversion to 21.
        CheckResult saved = save(newUnit("BOX", 21));
        long id = saved.getEntityId();

        SqlEntity entity = load(id);
        entity.getMainData().setValue(1, "code", "CASE");
        // A second conversion to 21 is added, so the save is refused with a message at cunit row
        // 2.
        addConversion(entity, 21);
        CheckResult result = save(entity);

        assertFalse(result.isPass());
        CheckMsg msg = result.getMsgs().get(0);
        assertEquals(CawError.DUP_TABLE_FIELD.getMsgKey(), msg.getKey());
        assertEquals("cunit", msg.getLocators().get(0).getTableName());
        assertEquals(2, msg.getLocators().get(0).getRow());
        entity = load(id);
        // Neither the code change nor the added row was written.
        assertEquals("BOX", entity.getMainData().getString(1, "code"));
        assertEquals(1, entity.getData("cunit").size());
    }

    @Test
    public void newRecordHasTheOneRowOfItsFormTables() {
        // cus keeps its remarks and its account settings in the forms remcus and cusacc; its contacts are rows
        SqlEntity cus = new SqlEntityEAO().newEntity(new SeCreateParam("cus"));
        assertEquals(1, cus.getData("remcus").size());
        assertEquals(1, cus.getData("cusacc").size());
        assertEquals(0, cus.getData("cust").size());
    }

    @Test
    public void aCodeInUseInTheBusinessEntityOrAnEmptyCodeIsRefusedAtTheCodeField() {
        // Same code in the same beId is refused at unit.code, while beId 2 may reuse it.
        assertTrue(save(newUnit("PCS")).isPass());
        CheckResult dup = save(newUnit("PCS"));
        assertFalse(dup.isPass());
        assertEquals(CawError.DUP_CODE.getMsgKey(), dup.getMsgs().get(0).getKey());
        assertEquals("unit", dup.getMsgs().get(0).getLocators().get(0).getTableName());
        assertEquals("code", dup.getMsgs().get(0).getLocators().get(0).getColName());
        SqlEntity otherBe = newUnit("PCS");
        otherBe.getMainData().setValue(1, "beId", 2L);
        assertTrue(save(otherBe).isPass());

        // A code of only a space counts as empty.
        CheckResult empty = save(newUnit(" "));
        assertFalse(empty.isPass());
        assertEquals(CawError.REQUIRED_FIELD.getMsgKey(), empty.getMsgs().get(0).getKey());
        assertEquals("code", empty.getMsgs().get(0).getLocators().get(0).getColName());
        // Only the first PCS was written in beId 0; the refused ones were not.
        assertEquals(1, CawDs.getSqlResult("select id from unit where code = 'PCS' and beId = 0").size());
    }

    @Test
    public void aModuleThatGeneratesItsCodesGivesAnEmptyCodeTheNextOne() throws Exception {
        // Turns on code generation for module "unit", with prefix U and 3 digits for beId 0, so an
        // empty code is expected to become "U001".
        CawDs.runUpdate("insert into autogencode (id, code, useAutoGen) values (7, 'unit', 1);"
                + " insert into autogencoderule (hId, itemNo, beId, prefix, snLength) values (7, 1, 0, 'U', 3)");
        try {
            CheckResult saved = save(newUnit(""));
            assertTrue(saved.isPass());
            assertEquals("U001", load(saved.getEntityId()).getMainData().getString(1, "code"));
        } finally {
            // Removed even on failure, so later tests that save a blank code do not get a
            // generated one.
            CawDs.runUpdate("delete from autogencode where id = 7; delete from autogencoderule where hId = 7");
        }
    }

    @Test
    public void newRecordTakesTheSchemaDefaultsAndItsCreateDateAtTheFirstSave() {
        SqlEntity voucher = new SqlEntityEAO().newEntity(new SeCreateParam("jl"));
        // A new voucher takes the schema default "U" for postStatus, and a prospect takes "{}" for
        // i18nField.
        assertEquals("U", voucher.getMainData().getString(1, "postStatus"));
        assertEquals("{}", new SqlEntityEAO().newEntity(new SeCreateParam("prospect")).getMainData().getString(1, "i18nField"));

        long id = save(newUnit("BAG")).getEntityId();
        Date created = (Date) load(id).getMainData().getValue(1, "createDate");
        // createDate is set at the save, so it is checked as within 60 seconds of now.
        assertTrue(Math.abs(created.getTime() - System.currentTimeMillis()) < 60000);
        // the unit module has no approval: its records are approved when saved
        assertEquals("Y", load(id).getMainData().getString(1, "status"));
    }

    @Test
    public void aTableNamedAsASqlFunctionTakesItsRows() throws Exception {
        // the position module's main table: an unquoted "insert into position (" reads as the function POSITION(
        SqlTableCurdEAO eao = new SqlTableCurdEAO();
        StUpdateParam param = new StUpdateParam();
        param.setTableName("position");
        param.setData(eao.getEmptyTable("position"));
        param.getData().setValue(param.getData().addRow(), "beId", 1);

        // save returns a count above 0 when the row was written.
        assertTrue(eao.save(param) > 0);
    }

    @Test
    public void aSavedOrDeletedAccessControlHoldsForTheNextRecordWithoutARestart() {
        // Before the test, unit has no access control in use.
        assertFalse(AccessLib.getAccessControl("unit").isUseAccess());
        // the accessControl module as the program defines it, without its checkers
        Module defined = CawGlobal.getModule("accessControl");
        Module accessControl = new Module();
        accessControl.setName(defined.getName());
        accessControl.setApp(defined.getApp());
        accessControl.setMainTable(defined.getMainTable());
        accessControl.getTable().putAll(defined.getTable());
        // A copy without checkers replaces the module in the cache; finally puts the defined
        // module back.
        CawCache.putObject(CawGlobal.MODULE_CACHE, "accessControl", accessControl);
        try {
            SqlEntity entity = action.createEntity(new SeCreateParam("accessControl")).getEntity();
            entity.getMainData().setValue(1, "moduleName", "unit");
            entity.getMainData().setValue(1, "useAccess", true);
            SeSaveParam param = new SeSaveParam("accessControl");
            param.setSqlEntity(entity);
            assertTrue(action.updateEntity(param).isPass());

            assertTrue(AccessLib.getAccessControl("unit").isUseAccess());

            SeDeleteParam delete = new SeDeleteParam("accessControl");
            // After the save, the save param carries the new record's id back.
            delete.setEntityId(param.getEntityId());
            assertTrue(action.deleteEntity(delete).isPass());
            // After the delete, the change shows on the next lookup too, with no restart.
            assertFalse(AccessLib.getAccessControl("unit").isUseAccess());
        } finally {
            CawCache.putObject(CawGlobal.MODULE_CACHE, "accessControl", defined);
        }
    }
}
