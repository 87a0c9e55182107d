package com.zaldator.erp.trdg.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zaldator.core.ejb.ds.CawDs;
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
 * The location check of a defective stock write-off (DstnChecker): the lines loaded from a register line of lot A, split
 * into one line a lot (A, B, ...), stand at the register line's second location; a line at another location is refused.
 */
public class DstnCheckerTest {

    private static final String DB = "erp_test_dstn";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into maindefstkreg (id, beId, code, status, locId, alocId) values (1, 1, 'DSR1', 'Y', 1, 3);"
                + " insert into defstkregt (hId, itemNo, proId, qty, lot, locId, alocId) values (1, 1, 5, 2, 'A', 1, 3)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    /** A write-off of the register line's two lots, one line a lot, as its screen saves it. */
    private static CheckMsg saveWriteOff(long locId) throws Exception {
        SqlEntity dstn = new CawEntityCurdAction().createEntity(new SeCreateParam("dstn")).getEntity();
        dstn.getMainData().setValue(1, "beId", 1L);
        SqlTable dstnt = dstn.getData("dstnt");
        for (String lot : new String[] {"A", "B"}) {
            int row = dstnt.addRow();
            dstnt.setValue(row, "sourceType", "defstkreg");
            dstnt.setValue(row, "sourceId", 1L);
            dstnt.setValue(row, "sourceLot", "A");
            dstnt.setValue(row, "proId", 5L);
            dstnt.setValue(row, "lot", lot);
            dstnt.setValue(row, "locId", locId);
        }
        SeSaveParam param = new SeSaveParam("dstn");
        param.setSqlEntity(dstn);
        return new DstnChecker().checkSourceLoc(param);
    }

    @Test
    public void everyLotOfTheLineIsWrittenOffAtTheRegisterLocationOnly() throws Exception {
        assertNull(saveWriteOff(3));
        CheckMsg elsewhere = saveWriteOff(2);
        assertNotNull(elsewhere);
        assertEquals(2, elsewhere.getLocators().size());
    }
}
