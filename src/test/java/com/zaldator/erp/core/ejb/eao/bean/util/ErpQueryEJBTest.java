/*
 * Seeds one document type and one customer, then checks two reads: the usage count that
 * ErpQueryEJB returns for that document type, and the first result set of the prtCusBp stored
 * procedure. Each test reads only the seeded rows.
 */
package com.zaldator.erp.core.ejb.eao.bean.util;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.util.TestResponses;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The document type screen's usage call (REST erp/query/doctypestatus) and the customer bonus-point report's rows. */
public class ErpQueryEJBTest {

    private static final String DB = "erp_test_erpquery";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestResponses.install();
        CawDs.runUpdate("insert into doctype (id, code) values (1, 'DT1');"
                + " insert into cus (id, code, beId) values (1, 'C001', 1)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aDocumentTypeWithoutRequiredLinesIsUsedByNothing() {
        // No seeded row refers to document type 1, so the totalRows header holds zero; it is
        // compared as a string.
        Response response = new ErpQueryEJB().efe_check_doctype_status(1);
        assertEquals(200, response.getStatus());
        assertEquals("0", String.valueOf(response.getMetadata().getFirst("totalRows")));
    }

    @Test
    public void aCustomerOfTheBonusPointReportIsDatedTheDayItIsPrinted() {
        // getSqlResults gives one table per result set, and the customer rows are in the first.
        SqlTable customers = CawDs.getSqlResults("call prtCusBp(1, '')").get(0);
        assertEquals(1, customers.size());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Both dates are formatted to the day, so only the calendar date is compared, not the
        // time.
        assertEquals(day.format(new Date()), day.format(customers.getValue(1, "tDate")));
    }
}
