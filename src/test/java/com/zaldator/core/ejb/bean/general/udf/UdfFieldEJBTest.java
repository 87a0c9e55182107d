/*
 * Saves a user-defined lookup field on the table pro through wsSaveField and checks four things.
 * The column exists in the database, since an update can write it. UdfFieldEJB.loadFields puts the
 * dictionary entry back once it has been taken out. wsDeleteField removes the field from both the
 * dictionary and the table. The dictionary table is fetched once from CawGlobal and checked after
 * each step.
 */
package com.zaldator.core.ejb.bean.general.udf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.TestResponses;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The field that AttTypeChecker.saveUDFField has added for a lookup attribute type required in products
 * ("udfField/saveField"): a column of pro, in the dictionary at once and again at a start, until it is deleted.
 */
public class UdfFieldEJBTest {

    private static final String DB = "erp_test_udf_field";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestResponses.install();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aSavedFieldIsAColumnOfItsTableUntilItIsDeleted() throws Exception {
        UdfFieldEJB ejb = new UdfFieldEJB();
        // The field is given as JSON: its code, source table, column type lookup, label message
        // and search pattern; the save answers status 200.
        assertEquals(200, ejb.wsSaveField("{\"code\":\"udfATHUE\",\"tableSrc\":\"pro\",\"colType\":\"lookup\","
                + "\"labelMess\":\"ce01_core.udfAttType_HUE\",\"stSearchType\":\"core_attValue_attType_5\"}").getStatus());
        // The update only succeeds if the column udfATHUE now exists on pro.
        CawDs.runUpdate("update pro set udfATHUE = 3 where id = 0");
        DdTable pro = CawGlobal.getDDTable("pro");
        // The column is taken out of the dictionary, so the lines below show what loadFields
        // restores.
        pro.getColumn().remove("udfATHUE");

        // loadFields is called with two nulls and is expected to put udfATHUE back into the same
        // pro dictionary table.
        UdfFieldEJB.loadFields(null, null);
        DdColumn hue = pro.getColumn().get("udfATHUE");
        assertEquals("core_attValue_attType_5", hue.getDefPattern());
        assertEquals("ce01_core.udfAttType_HUE", hue.getMess());
        // A lookup column is expected to hold Long values.
        assertEquals(Long.class, hue.getValueClass());

        // The id wsDeleteField needs is read from the udffield row that the save wrote.
        long id = CawDs.getSqlResult("select id from udffield where code = 'udfATHUE'").getLong(1, "id");
        assertEquals(200, ejb.wsDeleteField(id, "pro").getStatus());
        assertFalse(pro.getColumn().containsKey("udfATHUE"));
        // information_schema holds no column named udfATHUE in the current database any more.
        assertEquals(0, CawDs.getSqlResult("select column_name from information_schema.columns where table_schema = database()"
                + " and column_name = 'udfATHUE'").size());
    }
}
