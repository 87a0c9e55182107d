/*
 * Creates a test database with staff 1 (employeeId 0) and employee 5, and binds a MacSearchEJB
 * under ce01_core/MacSearchEJB. It then calls StaffChecker.employeeIdChecking directly on a save
 * of staff 1 that now names employee 5. The class setup must run first, because the checker
 * depends on that binding and those rows. The database is dropped after all tests.
 */
package com.zaldator.erp.core.ejb.checker;

import static org.junit.Assert.assertNull;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A saved staff with no employee is linked to an employee; no other staff is without one. */
public class StaffCheckerTest {

    private static final String DB = "erp_test_staff_checker";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // The instance initializer sets the subclass's search field to a new SearchEJB before the
        // object is bound, so the bound search has one to work with.
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
            }
        });
        // Staff 1 starts unlinked (employeeId 0), and employee 5 exists for the save below to
        // point at.
        CawDs.runUpdate("insert into staff (id, code, employeeId) values (1, 'S1', 0);"
                + " insert into employee (id, code) values (5, 'E5')");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aStaffWithoutEmployeeIsLinkedToOne() {
        SqlEntity entity = new CawEntityCurdAction().createEntity(new SeCreateParam("staff")).getEntity();
        entity.getMainData().setValue(1, "id", 1L);
        entity.getMainData().setValue(1, "code", "S1");
        entity.getMainData().setValue(1, "staffCat", "emp");
        entity.getMainData().setValue(1, "employeeId", 5L);
        SeSaveParam save = new SeSaveParam("staff");
        save.setSqlEntity(entity);

        // A null result is the pass: staff 1 now names existing employee 5, so the checker returns
        // no message.
        assertNull(new StaffChecker().employeeIdChecking(save));
    }
}
