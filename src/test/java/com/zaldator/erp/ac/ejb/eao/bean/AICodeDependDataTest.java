package com.zaldator.erp.ac.ejb.eao.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The analysis code setup (aiCodeConfig) marks an analysis code whose records name a record of the code they depend on
 * (the analyId of its module's analyDependt table, analy2dependt for analysis code 2).
 */
public class AICodeDependDataTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_ai_depend");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_ai_depend");
    }

    @Test
    public void aCodeWhoseRecordsNameADependedRecordHasDependData() throws Exception {
        CawDs.runUpdate("insert into analy2 (id, code) values (1, 'B1'); insert into analy2dependt (hId, analyId) values (1, 1)");
        assertTrue(new AICodeConfigEJB().chkAiCodeDependData(2));
        assertFalse(new AICodeConfigEJB().chkAiCodeDependData(3));
    }
}
