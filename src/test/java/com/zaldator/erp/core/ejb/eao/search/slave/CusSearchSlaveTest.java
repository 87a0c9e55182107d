/*
 * Binds CusSearchSlave under its naming key, seeds contacts, locations and customer consignment
 * locations, then runs two searches through SearchEJB. The first uses the lookup pattern of the
 * manId column of consignmaincsr, narrowed to customer 1 and the default flag, and must find
 * exactly one contact. The second runs cusConsLoc with a single raw condition and must find
 * customer 1's default location.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a customer picked on a consignment return takes: its default contact, by the search of the return's manId
 * (MacBeanUtil.assignContact), and its default consignment location (search cusConsLoc, as
 * ConsignmentReturnBean.assign_cus conditions it).
 */
public class CusSearchSlaveTest {

    private static final String DB = "erp_test_cussearch";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // The binding lets the searches find this slave under that name.
        TestNaming.bind("ce01_core/CusSearchSlave", SearchSlave.class, new CusSearchSlave());
        // Customer 1 has two contacts, only one of them default; customer 2's default contact is
        // excluded by the hId condition.
        CawDs.runUpdate("insert into cust (id, hId, ce01Module, code, man, position, `default`) values (1, 1, 'cus', 'CT1', 'Alice Tan', 'Buyer', 1),"
                + " (2, 1, 'cus', 'CT2', 'Carl Lim', 'Clerk', 0), (3, 2, 'cus', 'CT3', 'Bob Ng', 'Manager', 1);"
                + " insert into loc (id, code) values (1, 'CL1'), (2, 'CL2');"
                + " insert into cusconsloc (id, hId, locId, `default`, expired) values (1, 1, 1, 0, 0), (2, 1, 2, 1, 0), (3, 2, 1, 1, 0)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aCustomerPickedOnAConsignmentReturnGivesItsDefaultContactAndLocation() {
        // The search name is read from the data dictionary, so the test follows the column's
        // definition, and the assert fixes it.
        String lookup = CawGlobal.getDDTable("consignmaincsr").getColumn().get("manId").getDefPattern();
        assertEquals("salesMan", lookup);
        StParameter param = new StParameter();
        param.setStSearch(lookup);
        // Field, operator and value; appended conditions narrow the named search.
        param.getAppendConds().add(ErpQueryUtil.simpleCond("hId", "=", "1"));
        param.getAppendConds().add(ErpQueryUtil.simpleCond("default", "=", "1"));
        SqlTable contact = new SearchEJB().searchData(param).getResultTable();
        assertEquals(1, contact.size());
        assertEquals("Buyer", contact.getString(1, "position"));

        param = new StParameter();
        param.setStSearch("cusConsLoc");
        // The one-argument form takes a whole condition, here both filters joined by and.
        param.getAppendConds().add(ErpQueryUtil.simpleCond("#cusConsLoc#.hId = 1 and #cusConsLoc#.default = 1"));
        SqlTable loc = new SearchEJB().searchData(param).getResultTable();
        assertEquals(1, loc.size());
        // Row 2 is customer 1's only default row, so locId 2 is expected.
        assertEquals(2, loc.getLong(1, "locId"));
    }
}
