/*
 * Tests the QC source check against goods receipt AN001, whose line holds 10 of product 5 in lot
 * L1 with unit 71 at a ratio of 1 to 1. An existing QC1 of that line passed 5, failed 1 and
 * scrapped 0. saveQc builds a new QC of the same line and hands it to
 * InspectionNoteChecker.checkQCSourceModuleData, which returns null when the save may go on. The
 * second test calls the qcsource_savechk procedure directly and reads what it reports the
 * receipt's QCs took.
 */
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
 * The source check of a QC (InspectionNoteChecker over qcsavechksource): the QCs of a goods receipt
 * line of 10 may pass 10 between them, and a QC passing more is refused; qcsource_savechk gives the
 * receipt what its QCs took.
 */
public class QcSourceCheckTest {

    private static final String DB = "erp_test_qc";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into mainan (id, beId, code, status) values (2, 1, 'AN001', 'Y');"
                + " insert into price (id, hId, unitId, ratioN, ratioD) values (71, 5, 1, 1, 1);"
                + " insert into ant (hId, itemNo, proId, unitId, qty, lot) values (2, 1, 5, 71, 10, 'L1');"
                + " insert into mainqc (id, beId, code, status) values (1, 1, 'QC1', 'Y');"
                + " insert into qct (hId, itemNo, proId, sourceType, sourceId, sourceLot, passQty, failQty, scrapQty)"
                + " values (1, 1, 5, 'an', 2, 'L1', 5, 1, 0)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    /** A new QC of the receipt's line, as the QC screen saves it. */
    private static CheckMsg saveQc(double passQty) throws Exception {
        // The QC is made through createEntity so that it gets the qc module's tables and defaults.
        // Only beId, the source type and the line's fields are set, and failQty and scrapQty stay
        // at whatever the defaults give.
        SqlEntity qc = new CawEntityCurdAction().createEntity(new SeCreateParam("qc")).getEntity();
        qc.getMainData().setValue(1, "beId", 1L);
        qc.getMainData().setValue(1, "sourceType", "an");
        SqlTable qct = qc.getData("qct");
        // The new line becomes record 1 of qct, which the setValue calls below address.
        qct.addRow();
        qct.setValue(1, "proId", 5L);
        qct.setValue(1, "sourceType", "an");
        qct.setValue(1, "sourceId", 2L);
        qct.setValue(1, "sourceLot", "L1");
        qct.setValue(1, "passQty", passQty);
        SeSaveParam param = new SeSaveParam("qc");
        param.setSqlEntity(qc);
        // The check is only called and the QC is never saved, so every call sees QC1 alone as the
        // receipt line's earlier QC.
        return new InspectionNoteChecker().checkQCSourceModuleData(param);
    }

    @Test
    public void aQcMayPassWhatTheOtherQcsLeftOfTheLine() throws Exception {
        // QC1 passed 5 of the 10
        assertNull(saveQc(5));
        // QC1's 5 passed plus 6 makes 11, which is over the line's 10, so a failing message comes
        // back. Passing 5 makes exactly 10, which is allowed.
        CheckMsg over = saveQc(6);
        assertNotNull(over);
        assertEquals(false, over.isPass());
    }

    @Test
    public void theReceiptSeesWhatItsQcsTook() {
        // The first result set of the call holds one row for the receipt line.
        SqlTable taken = CawDs.getSqlResults("call qcsource_savechk(1, 2, 'an', '(`proId`,`lot`) values (5.0,''''L1'''')')").get(0);
        assertEquals(1, taken.size());
        // qcQty 6 is QC1's 5 passed plus 1 failed plus 0 scrapped, while qcPassQty counts the 5
        // passed alone.
        assertEquals(6, taken.getDouble(1, "qcQty"), 1e-9);
        assertEquals(5, taken.getDouble(1, "qcPassQty"), 1e-9);
        assertEquals(1, taken.getInteger(1, "qcCount"));
    }
}
