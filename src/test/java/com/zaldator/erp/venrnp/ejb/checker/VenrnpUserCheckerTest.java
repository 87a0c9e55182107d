/*
 * Runs VenrnpUserChecker.addUserInProCacheScheduler twice on the same in-memory save of user 7,
 * who is marked as a vendor portal user. The entity save action, SqlEntityEAO and VenrnpEJB are
 * bound through TestNaming before the checker runs. Afterwards the database must hold one schedule
 * and one schedule-user row for user 7, so the second call adds neither. tearDown shuts down the
 * job library before dropping the database.
 */
package com.zaldator.erp.venrnp.ejb.checker;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.ejb.job.CawJobLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.venrnp.ejb.eao.ext.VenrnpEJB;
import com.zaldator.erp.venrnp.share.interfaces.local.VenrnpLocal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saving a vendor portal user puts it in the vendor portal's product cache schedule, which is made at the first such
 * save (the schedule's save ran its checkers on a business entity its table lacked), and a second save keeps it once.
 */
public class VenrnpUserCheckerTest {

    private static final String DB = "erp_test_venrnp_user";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // Each name is bound to its local interface with a plain instance, all before the test
        // runs.
        TestNaming.bind("CawEntityCurdAction", CawEntityCurdAction.class, new CawEntityCurdAction());
        TestNaming.bind("SqlEntityEAO", SqlEntityEAOLocal.class, new SqlEntityEAO());
        TestNaming.bind("ce01_venrnp/venrnpEJB", VenrnpLocal.class, new VenrnpEJB());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Jobs are shut down before the database they use is dropped.
        CawJobLib.shutdown();
        TestDatabase.drop(DB);
    }

    @Test
    public void savingAVendorPortalUserMakesItsCacheSchedule() {
        // limit 0 returns the user table's columns with no rows, so the added row has the table's
        // real field set.
        SqlTable user = CawDs.getSqlResult("select * from user limit 0");
        user.addRow();
        user.setValue(1, "id", 7L);
        user.setValue(1, "venrnpVenUser", true);
        SqlEntity entity = new SqlEntity();
        entity.setMainData(user);
        SeSaveParam save = new SeSaveParam("user");
        save.setSqlEntity(entity);

        new VenrnpUserChecker().addUserInProCacheScheduler(save);
        // The second call gets the same unchanged save, so any duplicate schedule or user row
        // would show in the counts below.
        new VenrnpUserChecker().addUserInProCacheScheduler(save);

        // Exactly one schedule row after two saves.
        assertEquals(1, CawDs.getSqlResult("select id from venrnpproschedule").size());
        SqlTable users = CawDs.getSqlResult("select userId from venrnpproscheusert");
        assertEquals(1, users.size());
        assertEquals(7, users.getLong(1, "userId"));
    }
}
