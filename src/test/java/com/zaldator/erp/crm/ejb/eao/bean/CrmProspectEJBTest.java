/*
 * Tests wsCopyToProspect, which takes a cus entity as JSON plus an options JSON and returns null
 * on success or a failing CheckMsg. The class binds the curd action, the entity EAO and a
 * MacSearchEJB under their naming keys on the default test database. Each test builds a new
 * customer, copies it and reads the saved prospect rows back with SQL. Each test uses its own
 * codes, so the tests share the database without their rows meeting.
 */
package com.zaldator.erp.crm.ejb.eao.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A customer copied to a prospect (the cusToProspect dialog's service), on the tests' database. */
public class CrmProspectEJBTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Without a name, the default test database is used, and it is dropped in tearDown.
        TestDatabase.create();
        TestNaming.bind("CawEntityCurdAction", CawEntityCurdAction.class, new CawEntityCurdAction());
        TestNaming.bind("SqlEntityEAO", SqlEntityEAOLocal.class, new SqlEntityEAO());
        // the prospect's UdfAttributeChecker reads the attribute sets through the search service
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
            }
        });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop();
    }

    @Test
    public void aCopyToAProspectWithACodeInUseIsRefusedAsTheScreensSave() throws Exception {
        // A prospect already holds code V3PROS, so the copy's prospectCode is a duplicate.
        CawDs.runUpdate("insert into prospect (code, `desc`, beId) values ('V3PROS', 'First', 0)");
        SqlEntity cus = new SqlEntityEAO().newEntity(new SeCreateParam("cus"));
        cus.getMainData().setValue(1, "code", "V3CUS");
        cus.getMainData().setValue(1, "desc", "Second");

        CheckMsg msg = new CrmProspectEJB().wsCopyToProspect(JSON.toJSONString(cus),
                "{\"isGenCode\":false,\"attSetValue\":0,\"prospectCode\":\"V3PROS\"}");
        assertFalse(msg.isPass());
        assertEquals(CawError.DUP_CODE.getMsgKey(), msg.getKey());
        // The message says first that the copy failed and then gives the duplicate-code text.
        assertEquals("The customer was not copied to a prospect: The code is already used", msg.getInfo_desc());
        // There is still one row, so the refused copy wrote no prospect.
        assertEquals(1, CawDs.getSqlResult("select id from prospect where code = 'V3PROS'").size());
    }

    @Test
    public void aCopyWithTheDataGuardGivesTheProspectTheCustomersLists() throws Exception {
        SqlEntity cus = new SqlEntityEAO().newEntity(new SeCreateParam("cus"));
        cus.getMainData().setValue(1, "code", "M1CUS");
        // useAccess is on and a cus_white row holds role 7. With isCopyDataGuard true, that role
        // is expected in prospect_white under the new prospect.
        cus.getMainData().setValue(1, "useAccess", true);
        cus.getData("cus_white").setValue(cus.getData("cus_white").addRow(), "roleId", 7L);

        CheckMsg msg = new CrmProspectEJB().wsCopyToProspect(JSON.toJSONString(cus),
                "{\"isGenCode\":false,\"attSetValue\":0,\"prospectCode\":\"M1PROS\",\"isCopyDataGuard\":true}");
        assertNull(msg);
        assertEquals(7L, CawDs.getSqlResult("select w.roleId from prospect_white w, prospect p where w.hId = p.id and p.code = 'M1PROS'")
                .getLong(1, "roleId"));
    }

    @Test
    public void aCopyKeepsTheContactsAfterARowWithNoCode() throws Exception {
        SqlEntity cus = new SqlEntityEAO().newEntity(new SeCreateParam("cus"));
        cus.getMainData().setValue(1, "code", "R2CUS");
        // The first contact row has no code and the second carries R2MAN. The copy must still
        // bring over the row that comes after the empty one.
        cus.getData("cust").addRow();
        cus.getData("cust").setValue(cus.getData("cust").addRow(), "code", "R2MAN");

        assertNull(new CrmProspectEJB().wsCopyToProspect(JSON.toJSONString(cus),
                "{\"isGenCode\":false,\"attSetValue\":0,\"prospectCode\":\"R2PROS\"}"));
        // group_concat joins the codes of the contacts stored with ce01Module prospect under
        // R2PROS into one string.
        assertEquals("R2MAN", CawDs.getSqlResult("select group_concat(t.code) code from cust t, prospect p"
                + " where t.hId = p.id and t.ce01Module = 'prospect' and p.code = 'R2PROS'").getString(1, "code"));
    }
}
