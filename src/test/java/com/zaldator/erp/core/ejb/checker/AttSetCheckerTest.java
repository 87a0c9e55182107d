/*
 * Creates a dedicated database and builds a new attSet entity with two attsett rows placed at row
 * 2, columns 1 and 2. It runs validateData on one save parameter twice: first with no message
 * while the rows stand apart, then with a message locating row 2 after that row is moved onto
 * column 1.
 */
package com.zaldator.erp.core.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An attribute set (module attSet) with two attribute types placed in its layout (attsett row and col): it saves
 * while they stand apart, and AttSetChecker.validateData refuses two types in one place.
 */
public class AttSetCheckerTest {

    /**
     * Per-class database name, shared by setUp and tearDown.
     */
    private static final String DB = "erp_test_attset_checker";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void twoTypesInOnePlaceOfTheLayoutAreRefused() {
        SqlEntity entity = new CawEntityCurdAction().createEntity(new SeCreateParam("attSet")).getEntity();
        SqlTable attsett = entity.getData("attsett");
        // The loop uses priority as the column too, so the rows sit at (2,1) and (2,2).
        for (int priority = 1; priority <= 2; priority++) {
            int rec = attsett.addRow();
            attsett.setValue(rec, "priority", priority);
            attsett.setValue(rec, "row", 2);
            attsett.setValue(rec, "col", priority);
        }
        SeSaveParam save = new SeSaveParam("attSet");
        save.setSqlEntity(entity);
        assertNull(new AttSetChecker().validateData(save));

        // Row 2 now shares (2,1) with row 1; the save parameter holds the same entity, so the
        // second check sees the change.
        attsett.setValue(2, "col", 1);
        CheckMsg msg = new AttSetChecker().validateData(save);
        // The locator names the second of the two rows that share the place.
        assertEquals(2, msg.getLocators().get(0).getRow());
    }
}
