/*
 * Checks which purchase orders a vendor portal user sees once the vendor portal initializer has
 * attached its guards to the "po" search. setUp fills a test database with one vendor user, two
 * contacts and four orders, binds the portal bean and slaves, then runs CawGlobal.init and the
 * initializer in that order. The test searches as that user with access checks on and compares the
 * codes it gets back.
 */
package com.zaldator.erp.venrnp.ejb.eao.bean.search.slave;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.venrnp.ejb.eao.bean.VenrnpInitialized;
import com.zaldator.erp.venrnp.ejb.eao.ext.VenrnPortalEJB;
import com.zaldator.erp.venrnp.share.interfaces.local.VenrnPortalLocal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A vendor portal user's search of purchase orders (the portal data guards that the start attaches) gives his vendor's
 * orders, those without a header contact or product among them, and not another vendor's.
 */
public class VenrnpVenSearchSlaveTest {

    private static final String DB = "erp_test_venrnp_guard";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // Contact 5 belongs to vendor 2 and contact 6 to vendor 1, and product 9 is open to vendor
        // 2. PO-V1 belongs to vendor 1, PO-V2 has no contact or product, PO-V2-MAN uses vendor 2's
        // own contact and product, and PO-V2-OTHER uses vendor 1's contact.
        CawDs.runUpdate("insert into user (id, code, venrnpVenUser, venrnpVendor) values (4, 'VU2', 1, 2);"
                + " insert into uservenrnpright (hId, venrnpVendor) values (4, 2);"
                + " insert into vent (id, hId, man) values (5, 2, 'Own contact'), (6, 1, 'Other contact');"
                + " insert into venrnpaccesspro (venId, proId) values (2, 9);"
                + " insert into mainpo (id, beId, code, venId, manId, proId) values (1, 1, 'PO-V1', 1, 0, 0),"
                + " (2, 1, 'PO-V2', 2, 0, 0), (3, 1, 'PO-V2-MAN', 2, 5, 9), (4, 1, 'PO-V2-OTHER', 2, 6, 0)");
        TestNaming.bind("ce01_venrnp/venrnPortalEJB", VenrnPortalLocal.class, new VenrnPortalEJB());
        TestNaming.bind("ce01_venrnp/VenrnpVenSearchSlave", SearchSlave.class, new VenrnpVenSearchSlave());
        TestNaming.bind("ce01_venrnp/VenrnpProSearchSlave", SearchSlave.class, new VenrnpProSearchSlave());
        CawGlobal.init();
        new VenrnpInitialized().contextInitialized();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        CawContext.setUser(null);
        TestDatabase.drop(DB);
    }

    @Test
    public void aVendorPortalUserFindsHisOwnOrdersWithoutHeaderContactOrProduct() {
        UserDto user = new UserDto();
        user.setUid(4L);
        user.setUsercode("VU2");
        CawContext.setUser(user);
        StParameter param = new StParameter();
        param.setStSearch("po");
        param.setBeId(1L);
        // Without checkAccess the guards would not be applied and all four orders would come back.
        param.setCheckAccess(true);

        SqlTable orders = new SearchEJB().searchData(param).getResultTable();

        // Rows are numbered from 1. Two rows are expected because PO-V1 is another vendor's order
        // and PO-V2-OTHER carries another vendor's contact, and the assertions expect PO-V2 before
        // PO-V2-MAN.
        assertEquals(2, orders.size());
        assertEquals("PO-V2", orders.getString(1, "code"));
        assertEquals("PO-V2-MAN", orders.getString(2, "code"));
    }
}
