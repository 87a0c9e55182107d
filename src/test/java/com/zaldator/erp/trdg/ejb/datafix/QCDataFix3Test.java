/*
 * Tests QCDataFix3.run on three QCs judged accept, concession and reject, and checks the qcResult
 * and mrbConclusion it writes for each one.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The data fix moves each QC's judgement into its result and MRB conclusion. */
public class QCDataFix3Test {

    private static final String DB = "erp_test_qcdatafix3";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aConcessionStaysAFailAcceptedByTheMrb() throws Exception {
        // Only id and qcJudgement are set on each QC.
        CawDs.runUpdate("insert into mainqc (id, qcJudgement) values (1, 'accept'), (2, 'concession'), (3, 'reject')");
        new QCDataFix3().run();
        SqlTable qc = CawDs.getSqlResult("select qcResult, mrbConclusion from mainqc order by id");
        // Accept becomes a pass with an empty MRB conclusion.
        assertEquals("pass", qc.getString(1, "qcResult"));
        assertEquals("", qc.getString(1, "mrbConclusion"));
        // Concession becomes a fail that the MRB accepts, not a pass.
        assertEquals("fail", qc.getString(2, "qcResult"));
        assertEquals("accept", qc.getString(2, "mrbConclusion"));
        // Reject becomes a fail with the MRB conclusion reject.
        assertEquals("fail", qc.getString(3, "qcResult"));
        assertEquals("reject", qc.getString(3, "mrbConclusion"));
    }
}
