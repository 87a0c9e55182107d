/*
 * Seeds users, per-business-entity roles, role menu rights, field-right settings and module access
 * control into a test database, then checks how UserLib, RightLib and AccessLib combine them into
 * a user's screen rights, field rights and record access. The last test also adds
 * access-controlled records and runs a search and access checks as the clerk, who is set as the
 * current user only for that test.
 */
package com.zaldator.core.share.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.bean.right.RightLib;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.dto.ge.AccessRightDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.search.StParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A user's rights through the roles held in each business entity, and the modules' access control. */
public class UserLibTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // The database is made once for the class and dropped in tearDown, so every test reads the
        // same seed rows.
        TestDatabase.create("erp_test_fwejb");
        // Clerk 1 is not an admin and holds role 10 in business entity 1 and role 11 in entity 2;
        // boss 2 is an admin. Role 10 grants visit and save on so, and visit and delete on
        // trdgSalesOrder. Role 11 grants visit and delete on so. Each role has its own field-right
        // setting for mainso.amt, and the account module uses access with role white lists.
        CawDs.runUpdate("replace into user (id, code, admin) values (1, 'clerk', 0), (2, 'boss', 1);"
                + " insert into userrole (hId, beId, roleId) values (1, 1, 10), (1, 2, 11);"
                + " insert into roleright (hId, menuCode, funcs) values (10, 'so', 'visit,save'), (11, 'so', 'visit,delete'),"
                + " (10, 'trdgSalesOrder', 'visit,delete');"
                + " insert into fgrightsetting (id, roleId) values (1, 10), (2, 11);"
                + " insert into fgrightsettingdetail (hId, tableName, columnName, fieldRight) values"
                + " (1, 'mainso', 'amt', 3), (2, 'mainso', 'amt', 1);"
                + " insert into accesscontrol (moduleName, useAccess, useWhiteListRole) values ('account', 1, 1)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_fwejb");
    }

    @Test
    public void screenRightsComeFromTheRolesOfEachBusinessEntity() {
        // Entity 1 brings only role 10 (save, no delete), entity 2 only role 11 (delete), and
        // entity 0 the rights of both roles together.
        UserRightInfo clerk = UserLib.getRight(1);
        FrameRight be1 = clerk.getFrameRight("so", 1);
        assertTrue(be1.isSave());
        assertFalse(be1.isDelete());
        assertTrue(clerk.getFrameRight("so", 2).isDelete());
        FrameRight any = clerk.getFrameRight("so", 0);
        assertTrue(any.isSave() && any.isDelete());
        // A screen with no right at all gives the shared noRight instance, hence the identity
        // check.
        assertSame(UserRightInfo.noRight, clerk.getFrameRight("po", 1));
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), clerk.getBeIds());
        // The admin gets delete on po although no role row names po.
        assertTrue(UserLib.getRight(2).getFrameRight("po", 1).isDelete());
    }

    @Test
    public void aModuleNamedOtherThanItsMenuIsAskedByItsName() {
        UserRightInfo clerk = UserLib.getRight(1);
        // The rights for oldso come from role 10's trdgSalesOrder row, so delete holds in entity 1
        // and amt is hidden there. Role 11, the clerk's role in entity 2, has no such row.
        assertTrue(clerk.getFrameRight("oldso", 1).isDelete());
        assertEquals(FieldRight.hidden, clerk.getFrameRight("oldso", 1).getFieldRights().get("mainso").get("amt"));
        assertSame(UserRightInfo.noRight, clerk.getFrameRight("oldso", 2));
        assertSame(UserRightInfo.noRight, clerk.getFrameRight("consignCo", 1));
    }

    @Test
    public void fieldRightIsTheLeastRestrictiveOfTheRoles() {
        Set<String> tables = Collections.singleton("mainso");
        // The first call expects readonly, the less restrictive of the two roles' settings, and
        // the second expects hidden. The admin, uid 2, gets an empty list.
        assertEquals(FieldRight.readonly, RightLib.getFieldRight(0, tables, 1).get(0).getFieldRight());
        assertEquals(FieldRight.hidden, RightLib.getFieldRight(1, tables, 1).get(0).getFieldRight());
        assertTrue(RightLib.getFieldRight(0, tables, 2).isEmpty());
    }

    @Test
    public void accessControlIsTheModulesRowAndStaysAsAStartHookSetsIt() {
        // account has a seeded row; viewJl has none and gets one with access off. The instance
        // handed back is kept, so setting useAccess on it shows on the next call.
        assertTrue(AccessLib.getAccessControl("account").isUseWhiteListRole());
        AccessControl viewJl = AccessLib.getAccessControl("viewJl");
        assertFalse(viewJl.isUseAccess());
        viewJl.setUseAccess(true);
        assertTrue(AccessLib.getAccessControl("viewJl").isUseAccess());

        SqlEntity account = new SqlEntityEAO().newEntity(new SeCreateParam("account"));
        AccessRightDto dto = new AccessRightDto();
        dto.setUseAccess(true);
        dto.setRoleWhiteList(Arrays.asList(10L, 11L));
        dto.setUserBlackList(Collections.singletonList(1L));
        // The DTO's values land in the new account entity: useAccess on main row 1, one
        // chacc_white row per role id in list order (so row 2 holds 11), and one chacc_black row
        // per user id.
        AccessLib.resetAccessValue(account, dto);
        assertTrue(account.getMainData().getBoolean(1, "useAccess"));
        assertEquals(2, account.getData("chacc_white").size());
        assertEquals(11, account.getData("chacc_white").getLong(2, "roleId"));
        assertEquals(1, account.getData("chacc_black").getLong(1, "userId"));
    }

    @Test
    public void aRecordsWhiteListKeepsItFromOthersInSearchesAndReads() throws Exception {
        // the module's row uses white lists by role: 71 lets role 12 in, 72 the clerk's role 10, 73 does not use access
        CawDs.runUpdate("insert into chacc (id, code, useAccess) values (71, 'W71', 1), (72, 'W72', 1), (73, 'W73', 0);"
                + " insert into chacc_white (hId, roleId) values (71, 12), (72, 10), (73, 12)");
        // The search and isAccessible read the current user from CawContext, so the user is set
        // here and cleared in finally, keeping it from leaking into later tests.
        UserDto clerk = new UserDto();
        clerk.setUid(1L);
        CawContext.setUser(clerk);
        try {
            StParameter param = new StParameter();
            param.setStSearch("chacc");
            param.setQuickSearchStr("W7");
            // A quick search for W7 matches 71, 72 and 73, but 71 drops out: it uses access, and
            // its white list holds only role 12, which the clerk lacks. Record 73 stays because it
            // does not use access.
            assertEquals(2, new SearchEJB().searchData(param).getResultTable().size());
            assertFalse(AccessLib.isAccessible("account", 71));
            assertTrue(AccessLib.isAccessible("account", 72) && AccessLib.isAccessible("account", 73));
            clerk.setAdmin(true);
            // Once the user is an admin, the white list no longer keeps record 71 out.
            assertTrue(AccessLib.isAccessible("account", 71));
        } finally {
            CawContext.clearUser();
        }
    }
}
