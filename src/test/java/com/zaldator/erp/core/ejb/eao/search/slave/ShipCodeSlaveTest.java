/*
 * Checks the two ship-to lookups against a database used only by this class. setUp creates it,
 * binds ShipCodeSlave and the search service under their naming keys, and fills the department,
 * virtual-department and customer ship-to tables. tearDown drops the database. One test conditions
 * search v_shipcode through MacBeanUtil.setlookupParameter and checks which rows come back and in
 * what order. The other reads the sales lookup's name from the data dictionary and narrows it by
 * customer, and then by the default flag.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ship-to lookup of the purchase documents (search v_shipcode, as PurchaseOrderBean conditions it through
 * MacBeanUtil.setlookupParameter): the addresses of the order's business entity and of its virtual department; and
 * that of the sales documents (search salesShipCode, conditioned by the document's customer).
 */
public class ShipCodeSlaveTest {

    /**
     * Both create and drop use this name, so the rows below exist only in this schema and are gone
     * after the class.
     */
    private static final String DB = "erp_test_shipcode";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // Both bindings are made before the inserts and the tests, so a search that resolves these
        // names finds these instances.
        TestNaming.bind("ce01_core/ShipCodeSlave", SearchSlave.class, new ShipCodeSlave());
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
        // deptship gives hId 1 two live rows and one expired row, and gives hId 2 one row.
        // virdeptship has one row for hId 5. cusship gives hId 1 a default row, a plain row and an
        // expired row, and gives hId 2 one row. These counts produce the sizes checked below.
        CawDs.runUpdate("insert into deptship (id, hId, shipCode, shipAd1, `default`, expired) values (1, 1, 'WH1', '1 Harbour Road', 1, 0),"
                + " (2, 1, 'WH2', '2 Kowloon Bay', 0, 0), (3, 1, 'WH3', 'closed', 0, 1), (4, 2, 'WX', 'other entity', 1, 0);"
                + " insert into virdeptship (id, hId, shipCode, shipAd1, recipient, `default`) values (1, 5, 'VS1', '9 Tsuen Wan Road', 'Mr Chan', 1);"
                + " insert into cusship (id, hId, shipCode, shipAd1, `default`, expired) values (1, 1, 'SH1', '1 Harbour Road', 1, 0),"
                + " (2, 2, 'SH2', '2 Orchard Lane', 1, 0), (3, 1, 'SH3', '3 Beach Road', 0, 0), (4, 1, 'SH4', 'closed', 0, 1)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void anOrdersShipToLookupListsItsEntitysAndItsDepartmentsAddresses() {
        StParameter param = new StParameter();
        param.setStSearch("v_shipcode");
        // The values "1" and "5" match the deptship rows with hId 1 and the virdeptship row with
        // hId 5 inserted above.
        MacBeanUtil.setlookupParameter(param, "v_shipcode", "1", "5");

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        // The 3 rows are VS1, WH1 and WH2. WH3 is expired and WX belongs to hId 2. VS1, the
        // virtual department's row, comes first.
        assertEquals(3, table.size());
        assertEquals("VS1", table.getString(1, "code"));
        assertEquals("virDept", table.getString(1, "module"));
        // The recipient is read back from the v_shipcode view itself, using the id of the row the
        // lookup returned.
        assertEquals("Mr Chan", CawDs.getSqlResult("select recipient from v_shipcode where id = " + table.getLong(1, "id"))
                .getString(1, "recipient"));
        assertEquals("WH1", table.getString(2, "code"));
        assertEquals("dept", table.getString(2, "module"));
        // shipId carries the deptship id of WH1, which is 1, while id is the view row's own id.
        assertEquals(1, table.getLong(2, "shipId"));
        assertEquals("WH2", table.getString(3, "code"));
    }

    @Test
    public void aSalesDocumentsShipToLookupListsItsCustomersAddresses() {
        // The lookup name comes from the default pattern of remdn's shipCodeId column, so the test
        // uses whatever search the screen is configured with.
        String lookup = CawGlobal.getDDTable("remdn").getColumn().get("shipCodeId").getDefPattern();
        assertEquals("salesShipCode", lookup);
        // the consignment return's too, whose bean fills the address picked (ConsignmentReturnBean.valueChange)
        assertEquals(lookup, CawGlobal.getDDTable("consignremcsr").getColumn().get("shipCodeId").getDefPattern());
        StParameter param = new StParameter();
        param.setStSearch(lookup);
        // hId = 1 narrows the search to customer 1's addresses.
        param.getAppendConds().add(ErpQueryUtil.simpleCond("hId", "=", "1"));

        SqlTable table = new SearchEJB().searchData(param).getResultTable();

        // The 2 rows are SH1 and then SH3. SH4 is expired and SH2 is customer 2's.
        assertEquals(2, table.size());
        assertEquals("SH1", table.getString(1, "shipCode"));
        assertEquals("3 Beach Road", table.getString(2, "shipAd1"));
        // the customer's default address, as a customer picked on a document takes it (MacBeanUtil.assignShipCode)
        param.getAppendConds().add(ErpQueryUtil.simpleCond("default", "=", "1"));
        // Adding default = 1 on top of hId = 1 leaves only cusship row 1 (SH1).
        assertEquals(1, new SearchEJB().searchData(param).getResultTable().getLong(1, "id"));
        // a saved document's ship-to shows its code
        assertEquals("SH3", StLookupLib.getDto(lookup, 3).getCode());
    }
}
