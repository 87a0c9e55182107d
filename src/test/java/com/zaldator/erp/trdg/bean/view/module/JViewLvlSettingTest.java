/*
 * Creates an empty record of module coreGenSetting2 through CawEntityCurdAction and fills its
 * code, description, module name and option text. It saves the record, then loads it again by the
 * id the save returned. The option text is a JSON object whose filterData value is itself a JSON
 * string holding one criterion on the product code, and it must come back character for character.
 */
package com.zaldator.erp.trdg.bean.view.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.trdg.bean.SalesOrderScreenTest;
import javax.naming.Context;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A saved setting of the stock level view (module coreGenSetting2) keeps its options, its products' filter among them. */
public class JViewLvlSettingTest {
    private static final String DB = "erp_test_jviewset";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // Lookups go through the JNDI factory of SalesOrderScreenTest.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, SalesOrderScreenTest.Naming.class.getName());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aSavedSettingKeepsItsOptions() {
        CawEntityCurdAction action = new CawEntityCurdAction();
        SqlEntity entity = action.createEntity(new SeCreateParam("coreGenSetting2")).getEntity();
        // The inner quotes are escaped twice, once for Java and once because filterData is JSON
        // text held inside a JSON string.
        String option = "{\"filterData\":\"{\\\"criterias\\\":[{\\\"field\\\":\\\"pro.code\\\",\\\"operator\\\":\\\"EQUAL\\\",\\\"value\\\":\\\"P1\\\"}]}\"}";
        entity.getMainData().setValue(1, "code", "JV1");
        entity.getMainData().setValue(1, "desc", "One product");
        entity.getMainData().setValue(1, "ce01Module", "jviewLvl");
        entity.getMainData().setValue(1, "optionJson", option);
        SeSaveParam save = new SeSaveParam("coreGenSetting2");
        save.setSqlEntity(entity);
        // The id comes from the save result; a positive id is required, and it is what the read
        // below asks for.
        long id = action.updateEntity(save).getEntityId();
        assertTrue(id > 0);
        SeReadParam read = new SeReadParam("coreGenSetting2");
        read.setEntityId(id);
        SqlEntity saved = action.loadEntity(read).getEntity();
        assertEquals("One product", saved.getMainData().getValueStr(1, "desc"));
        // Compared as exact strings, so any reordering or re-escaping of the saved JSON fails the
        // test.
        assertEquals(option, saved.getMainData().getValueStr(1, "optionJson"));
    }
}
