package com.zaldator.erp.mfc.ejb.eao;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.util.TestResponses;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The add-in's account list (formatChacc) of entity E1, whose chart holds the bank 1100 of nature AST and the sales
 * 4100 of nature INC, asked for the accounts of nature INC, then of any nature.
 */
public class MfcFormatChaccTest {

    private static final String DB = "erp_test_mfcformatchacc";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestResponses.install();
        CawDs.runUpdate("insert into dept (id, code) values (1, 'E1'); insert into befile (beId) values (1);"
                + " insert into accnatureconfigt (id, code) values (1, 'AST'), (2, 'INC');"
                + " insert into chacc (id, code, `desc`, accNatureId) values (11, '1100', 'Bank', 1), (41, '4100', 'Sales', 2)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void theAccountsKeepToTheNatureAskedFor() {
        String json = (String) new MfcEJB().wsFormatChacc(1, 1, "", "INC", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "").getEntity();
        assertTrue(json, json.contains("4100"));
        assertFalse(json, json.contains("1100"));
        // no nature asked for: both
        json = (String) new MfcEJB().wsFormatChacc(1, 1, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "").getEntity();
        assertTrue(json, json.contains("4100") && json.contains("1100"));
    }
}
