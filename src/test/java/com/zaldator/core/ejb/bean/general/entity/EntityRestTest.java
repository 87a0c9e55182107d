/*
 * Drives EntityEJB's REST methods for the unit module end to end and parses each Response body
 * with fastjson. A unit is created, saved, read and found by its code. setUp swaps a copy of the
 * unit module into the module cache, and that copy keeps only the name, app, main table and
 * tables, so no checker runs. It also inserts two users who share role 1. The test signs in as
 * each of them in turn through CawContext. tearDown clears the user, puts the program's own module
 * back and drops the database.
 */
package com.zaldator.core.ejb.bean.general.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.TestResponses;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A unit made, saved, read and found by its code through the entity services, called as the REST
 * root calls them and answered as the screens parse the answers (MacBeanUtil, DrateBean).
 */
public class EntityRestTest {

    /**
     * The same database name as MessRestTest uses; each class creates and drops it around its own
     * tests.
     */
    private static final String DB = "erp_test_fwrest";
    /**
     * Holds the module the program defines, so that tearDown can restore it in the cache after the
     * copy has served the tests.
     */
    private static Module defined;
    private final EntityEJB ejb = new EntityEJB();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestResponses.install();
        // the unit module as the program defines it, without its checkers
        defined = CawGlobal.getModule("unit");
        // A fresh Module is filled from the defined one field by field; its checkers are not
        // copied over.
        Module unit = new Module();
        unit.setName(defined.getName());
        unit.setApp(defined.getApp());
        unit.setMainTable(defined.getMainTable());
        unit.getTable().putAll(defined.getTable());
        CawCache.putObject(CawGlobal.MODULE_CACHE, "unit", unit);
        // user 7 may visit the unit screen, but not open the records of others
        CawDs.runUpdate("insert into user (id, code) values (7, 'clerk7'), (8, 'clerk8');"
                + " insert into userrole (hId, beId, roleId) values (7, 0, 1), (8, 0, 1);"
                + " insert into roleright (hId, menuCode, funcs) values (1, 'unit', 'visit,save')");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The signed-in user lives in CawContext, so it is cleared before the module and the
        // database go away.
        CawContext.clearUser();
        CawCache.putObject(CawGlobal.MODULE_CACHE, "unit", defined);
        TestDatabase.drop(DB);
    }

    /**
     * The user carries only its uid, which is all these calls are given to judge rights by.
     */
    private static void signIn(long uid) {
        UserDto user = new UserDto();
        user.setUid(uid);
        CawContext.setUser(user);
    }

    @Test
    public void unitIsSavedReadAndFoundByItsCode() {
        signIn(7);
        // wsCreate answers a new unit entity as a JSON string, which is parsed back into a
        // SqlEntity.
        Response created = ejb.wsCreate("unit", "unit", "");
        SqlEntity entity = JSON.parseObject((String) created.getEntity(), SqlEntity.class);
        // Rows are numbered from 1, so row 1 is the main data's single record.
        entity.getMainData().setValue(1, "code", "DOZ");

        Response saved = ejb.wsSave("unit", "unit", JSON.toJSONString(entity), "");
        assertEquals(200, saved.getStatus());
        // The save answers the new record's id as a JSON number; any positive value is accepted.
        long id = JSON.parseObject((String) saved.getEntity(), Long.class);
        assertTrue(id > 0);

        // The options are a JSON string, and here they set skip_read_audit.
        Response read = ejb.wsRead("unit", "unit", id, 0, "{\"skip_read_audit\":true}");
        assertEquals("DOZ", JSON.parseObject((String) read.getEntity(), SqlEntity.class).getMainData().getString(1, "code"));
        // The next id holds no unit, and the read answers status 400 for it.
        assertEquals(400, ejb.wsRead("unit", "unit", id + 1, 0, "").getStatus());

        // The id comes back as a string inside the JSON object and is converted with
        // ConvertLib.toLong.
        JSONObject found = JSON.parseObject((String) ejb.wsGetIdByCode("unit", "unit", "DOZ", 0).getEntity());
        assertEquals(id, (long) ConvertLib.toLong(found.getString("id")));
        assertTrue(found.getBoolean("withRight"));
        // User 8 holds the same role as user 7, yet the assertion below expects withRight false on
        // the unit user 7 saved.
        signIn(8);
        assertFalse(JSON.parseObject((String) ejb.wsGetIdByCode("unit", "unit", "DOZ", 0).getEntity()).getBoolean("withRight"));
        // A code that no unit has still answers a JSON object, with id 0.
        assertEquals(0, JSON.parseObject((String) ejb.wsGetIdByCode("unit", "unit", "BOX", 0).getEntity()).getLongValue("id"));
    }
}
