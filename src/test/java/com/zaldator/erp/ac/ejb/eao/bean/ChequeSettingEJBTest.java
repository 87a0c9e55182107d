/*
 * Sets up a throwaway database, caches a cheque setting that points module payReg at the
 * mainpayreg and payregdbt tables, and seeds one payment with one bank line. It then checks that
 * ChequeSettingEJB.loadData returns that line with the vendor's code and name. The database is
 * created once before the test and dropped once after it.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.ac.share.meta.chequeSetting.ChequeSetting;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cheque of a payment (payReg, as chequeSetting.xml names its tables): its bank line is listed with the payment's
 * vendor, which the payment keeps in AIType/AIId, as the printed cheque's code and name.
 */
public class ChequeSettingEJBTest {

    /**
     * Only this class uses this database name; setUp creates it and tearDown drops it.
     */
    private static final String DB = "erp_test_chequesetting";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        ChequeSetting setting = new ChequeSetting();
        setting.setModule("payReg");
        setting.setMainTable("mainpayreg");
        setting.setPayeeTable("payregdbt");
        // Cached under ac_chequeSetting with the key payReg, the same module name the test passes
        // to loadData.
        CawCache.putObject("ac_chequeSetting", "payReg", setting);
        // Payment 2 names vendor 4 through AIType 'ven' and AIId 4. The test expects V004 and
        // Lantau Supplies from ven, not the line's payee text 'Lantau Supplies Ltd'.
        CawDs.runUpdate("insert into chacc (id, code, `desc`, bankAcc) values (1, '1000', 'Bank HKD', 1);"
                + " insert into ven (id, code, `desc`) values (4, 'V004', 'Lantau Supplies');"
                + " insert into mainpayreg (id, beId, code, tDate, status, AIType, AIId) values (2, 1, 'PAY-002', '2026-12-12', 'Y', 'ven', 4);"
                + " insert into payregdbt (id, hId, itemNo, accId, amt, curId, c_d, chequeNo, payee) values"
                + " (5, 2, 1, 1, 300, 1, 1, '100200', 'Lantau Supplies Ltd')");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aPaymentsChequeNamesItsVendor() {
        SqlTable cheques = new ChequeSettingEJB().loadData(1, 1, "payReg", "[]");
        assertEquals(1, cheques.size());
        // Rows are read from 1, so getString(1, ...) reads the single row.
        assertEquals("100200", cheques.getString(1, "chequeNo"));
        assertEquals("V004", cheques.getString(1, "AICode"));
        assertEquals("Lantau Supplies", cheques.getString(1, "AIDesc"));
    }
}
