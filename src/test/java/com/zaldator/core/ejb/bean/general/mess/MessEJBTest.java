package com.zaldator.core.ejb.bean.general.mess;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.UpdateMessUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A user's own message text, saved as the checkers save it (UpdateMessUtil), read through MessEJB. */
public class MessEJBTest {

    private final MessEJB messEJB = new MessEJB();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_fwejb");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_fwejb");
    }

    @Test
    public void renamedCodeReadsAsTheUserWroteItAndOthersAsShipped() {
        String shipped = CawGlobal.getMess("en", "msg.mailDelivered");
        SqlTable mymess = UpdateMessUtil.getEmptyMessTable();
        int row = mymess.addRow();
        mymess.setValue(row, "code", "ce01_core.AI1");
        mymess.setValue(row, "en", "Project");
        UpdateMessUtil.saveMess(mymess);

        messEJB.renewalMess("ce01_core.AI1;ce01_core.AI2");

        assertEquals("Project", CawGlobal.getMess("en", "ce01_core.AI1"));
        SqlTable data = messEJB.getMessData("ce01_core.AI1;msg.mailDelivered;no.such.code");
        assertEquals(3, data.size());
        assertEquals("Project", data.getString(1, "en"));
        // codes without a row of their own come as new rows with the shipped text, or none
        assertEquals(0, data.getLong(2, "id"));
        assertEquals(shipped, data.getString(2, "en"));
        assertEquals("", data.getString(3, "en"));
    }
}
