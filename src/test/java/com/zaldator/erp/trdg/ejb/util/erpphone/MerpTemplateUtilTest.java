/*
 * Creates a database, installs test responses and binds a CawEntityCurdAction by name. It then
 * seeds a clerk whose role grants visit and delete on vehdVdSchedule, plus a schedule created by
 * user 1. Acting as the clerk, the test calls wsDeleteTran for module vds and reads the message
 * from the JSON in the response.
 */
package com.zaldator.erp.trdg.ejb.util.erpphone;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.core.share.util.TestResponses;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The phone's delete of a document (merpPhone/deleteTranOrder), on the tests' database. */
public class MerpTemplateUtilTest {

    private static final String DB = "erp_test_merp_delete";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestResponses.install();
        // The CawEntityCurdAction instance is bound under its name, so code that looks the action
        // up by that name finds this instance.
        TestNaming.bind("CawEntityCurdAction", CawEntityCurdAction.class, new CawEntityCurdAction());
        // a clerk who may delete his own delivery schedules, not approved ones, and the administrator's schedule
        CawDs.runUpdate("replace into user (id, code, admin) values (2, 'clerk', 0);"
                + " insert into userrole (hId, beId, roleId) values (2, 1, 10);"
                + " insert into roleright (hId, menuCode, funcs) values (10, 'vehdVdSchedule', 'visit,delete');"
                + " insert into mainvds (id, beId, code, createUid) values (1, 1, 'VS1', 1)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    /**
     * The entity is the response's JSON string, and the refusal text sits under data.message.
     */
    private static String delete(long id) {
        JSONObject answer = JSONObject.parseObject((String) MerpTemplateUtil.wsDeleteTran("vds", id,
                new CawEntityCurdAction()).getEntity());
        return answer.getJSONObject("data").getString("message");
    }

    @Test
    public void aDeliveryScheduleIsRefusedAsASalesOrderIs() throws Exception {
        UserDto clerk = new UserDto();
        clerk.setUid(2L);
        // The clerk becomes the current user. Schedule 1 was created by user 1, so deleting it is
        // refused as someone else's record.
        CawContext.setUser(clerk);
        assertEquals("No right other", delete(1L));
        // his own schedule, approved as a save leaves it
        CawDs.runUpdate("insert into mainvds (id, beId, code, createUid, status) values (2, 1, 'VS2', 2, 'Y')");
        assertEquals("Cannot delete aprove record", delete(2L));
        // Two rows remain, which shows neither refused delete removed anything.
        assertEquals(2, CawDs.getSqlResult("select id from mainvds").size());
    }
}
