/*
 * Checks that the vendor and customer portal searches still answer when both portal initializers
 * ran without the "pro", "ven" and "cus" search infos in the cache. setUp builds a test database,
 * binds the portal beans and search slaves under their names, and hides the three search infos
 * only while the initializers run. The single test then searches each reference table as a portal
 * user, with access checks on.
 */
package com.zaldator.erp.venrnp.ejb.eao.bean.search.slave;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.meta.search.StInfo;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.cusrnp.ejb.CusrnpDataGuardUtil;
import com.zaldator.erp.cusrnp.ejb.eao.bean.CusrnpInitialized;
import com.zaldator.erp.cusrnp.ejb.eao.bean.search.slave.CusrnpCusSearchSlave;
import com.zaldator.erp.cusrnp.ejb.eao.bean.search.slave.CusrnpProSearchSlave;
import com.zaldator.erp.cusrnp.ejb.eao.ext.CusrnPortalEJB;
import com.zaldator.erp.cusrnp.share.interfaces.local.CusrnPortalLocal;
import com.zaldator.erp.venrnp.ejb.VenrnpDataGuardUtil;
import com.zaldator.erp.venrnp.ejb.eao.bean.VenrnpInitialized;
import com.zaldator.erp.venrnp.ejb.eao.ext.VenrnPortalEJB;
import com.zaldator.erp.venrnp.share.interfaces.local.VenrnPortalLocal;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The portal data guards when the start found no source search (st "pro", "ven", "cus") behind a search's lookups: the
 * guards are attached to the reference code searches, yet hold no config for them, and a portal user's search of them
 * still answers.
 */
public class VenrnpProSearchSlaveTest {

    /**
     * Each test class has its own database, so these rows do not mix with the other portal tests'
     * rows.
     */
    private static final String DB = "erp_test_venrnp_noconfig";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // User 4 is a vendor portal user of vendor 2 with a right to that vendor, and user 5 is a
        // customer portal user of customer 3 with a right to that customer. Business entity 1 has
        // one vendor reference and one customer reference, so a search that answers returns
        // exactly one row.
        CawDs.runUpdate("insert into user (id, code, venrnpVenUser, venrnpVendor, cusrnpCusUser, cusrnpCustomer)"
                + " values (4, 'VU2', 1, 2, 0, 0), (5, 'CU3', 0, 0, 1, 3);"
                + " insert into uservenrnpright (hId, venrnpVendor) values (4, 2);"
                + " insert into usercusrnpright (hId, cusrnpCustomer) values (5, 3);"
                + " insert into mainvenref (id, beId, code) values (1, 1, 'VR1');"
                + " insert into maincusref (id, beId, code) values (1, 1, 'CR1')");
        // Each name must be bound before CawGlobal.init and the initializers run, since they look
        // the beans and slaves up by these names.
        TestNaming.bind("ce01_venrnp/venrnPortalEJB", VenrnPortalLocal.class, new VenrnPortalEJB());
        TestNaming.bind("ce01_venrnp/VenrnpVenSearchSlave", SearchSlave.class, new VenrnpVenSearchSlave());
        TestNaming.bind("ce01_venrnp/VenrnpProSearchSlave", SearchSlave.class, new VenrnpProSearchSlave());
        TestNaming.bind("ce01_cusrnp/cusrnPortalEJB", CusrnPortalLocal.class, new CusrnPortalEJB());
        TestNaming.bind("ce01_cusrnp/CusrnpCusSearchSlave", SearchSlave.class, new CusrnpCusSearchSlave());
        TestNaming.bind("ce01_cusrnp/CusrnpProSearchSlave", SearchSlave.class, new CusrnpProSearchSlave());
        CawGlobal.init();
        Ehcache stInfos = CawCache.getCache(StInfo.CACHE_KEY);
        // The three entries are held here so that the finally block can put back the same elements
        // that were removed.
        Element[] kept = {stInfos.get("pro"), stInfos.get("ven"), stInfos.get("cus")};
        for (Element st : kept) {
            stInfos.remove(st.getObjectKey());
        }
        // All four guard config maps are emptied so that configs left by an earlier class in the
        // same JVM cannot stand in for the missing ones.
        VenrnpDataGuardUtil.ProDataGuardConfigs.clear();
        VenrnpDataGuardUtil.RnpDataGuardConfigs.clear();
        CusrnpDataGuardUtil.ProDataGuardConfigs.clear();
        CusrnpDataGuardUtil.RnpDataGuardConfigs.clear();
        try {
            new VenrnpInitialized().contextInitialized();
            new CusrnpInitialized().contextInitialized();
        } finally {
            // This runs even when an initializer throws, so later classes still find all three
            // search infos in the cache.
            for (Element st : kept) {
                stInfos.put(st);
            }
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The context user is shared state, so it is cleared before the database is dropped.
        CawContext.setUser(null);
        TestDatabase.drop(DB);
    }

    /**
     * Puts a user with this uid and code into CawContext, searches the given search code for
     * business entity 1 with checkAccess set so that the guards apply, and returns the number of
     * result rows.
     */
    private static int search(long uid, String code, String stSearch) {
        UserDto user = new UserDto();
        user.setUid(uid);
        user.setUsercode(code);
        CawContext.setUser(user);
        StParameter param = new StParameter();
        param.setStSearch(stSearch);
        param.setBeId(1L);
        param.setCheckAccess(true);
        return new SearchEJB().searchData(param).getResultTable().size();
    }

    @Test
    public void portalUsersSearchSearchesWhoseGuardsHoldNoConfig() {
        // One row each means the guard let the user reach VR1 or CR1 even though it holds no
        // config.
        assertEquals(1, search(4, "VU2", "venref"));
        assertEquals(1, search(5, "CU3", "cusref"));
    }
}
