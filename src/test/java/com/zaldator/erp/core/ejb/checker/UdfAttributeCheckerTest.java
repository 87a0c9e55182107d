/*
 * Saves a prospect through CawEntityCurdAction.updateEntity and checks that an attribute-set
 * generated field's stored serial moves forward by exactly one. setUp creates the database and
 * binds a MacSearchEJB with its search field filled, so the checkers that run during the save can
 * look it up. The single test seeds generator row 5 at nextSerialNo 7 and expects 8 in the table
 * after one save. tearDown drops the database.
 */
package com.zaldator.erp.core.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A prospect (a module allowing attribute sets) saved through CawEntityCurdAction with the checkers that module.xml
 * registers on it, UdfAttributeChecker among them, on the tests' database.
 */
public class UdfAttributeCheckerTest {

    private static final String DB = "erp_test_udfatt_checker";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
            }
        });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aGeneratedFieldsSerialAdvancesOnceASave() throws Exception {
        // Generator row 5 targets prospect.code and starts at 7; its id 5 is the left part of the
        // "5-8" value put on the save below.
        CawDs.runUpdate("insert into attsetfieldgen (id, hId, tarField, nextSerialNo) values (5, 1, 'prospect.code', 7)");
        CawEntityCurdAction action = new CawEntityCurdAction();
        SqlEntity entity = action.createEntity(new SeCreateParam("prospect")).getEntity();
        entity.getMainData().setValue(1, "code", "PR007");
        SeSaveParam save = new SeSaveParam("prospect");
        save.setSqlEntity(entity);
        // what UdfAttributeListener.beforeSave hands the save after the field took serial 7
        save.getJsonParam().put("updateRuleNextSerialNo", "5-8");

        // The save must pass before the serial is read. Starting from 7, one save leaves 8,
        // matching the right part of "5-8".
        assertTrue(action.updateEntity(save).isPass());
        assertEquals(8, CawDs.getSqlResult("select nextSerialNo from attsetfieldgen where id = 5").getInteger(1, "nextSerialNo"));
    }
}
