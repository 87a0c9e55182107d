/*
 * Tests MobileAppDataFix.run on two mobile apps. App 1 has code, view and menu code st and one
 * field on mainst. App 2 has code dn and one field on lotcost. After the run, app 1's field reads
 * mainstlot and its menu code stlot, while app 2's field is unchanged.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The data fix moves the stock take's mobile app to the lot stock take and renames its fields to the lot tables. */
public class MobileAppDataFixTest {

    private static final String DB = "erp_test_mobileappdatafix";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void onlyTheMovedAppsFieldsAreRenamed() throws Exception {
        // setUp leaves the database empty, so the test inserts its own apps and their fields.
        CawDs.runUpdate("insert into coremobileapp (id, code, viewCode, menuCode) values (1, 'st', 'st', 'st'), (2, 'dn', 'dn', 'dn');"
                + " insert into coremobileappt (id, hId, fieldName) values (1, 1, 'mainst.locId'), (2, 2, 'lotcost.lotno')");
        new MobileAppDataFix().run();
        // Ordering by id makes record 1 app 1's field and record 2 app 2's field.
        SqlTable fields = CawDs.getSqlResult("select fieldName from coremobileappt order by id");
        assertEquals("mainstlot.locId", fields.getString(1, "fieldName"));
        assertEquals("lotcost.lotno", fields.getString(2, "fieldName"));
        assertEquals("stlot", CawDs.getSqlResult("select menuCode from coremobileapp where id = 1").getString(1, "menuCode"));
    }
}
