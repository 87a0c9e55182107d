/*
 * Fills a dedicated database with two sales orders, one delivery note line whose source is order
 * 1, and three accounts with A2 under A1. It runs BsFlowProcessor and, by reflection, two setup
 * methods of ErpConfigurationEJB that build the reference and lookup checks. Four module
 * definitions in the cache are then swapped for copies that carry only MyDelChecker. Each test
 * deletes through CawEntityCurdAction, checks the result and the rows left, and tearDown restores
 * the four definitions.
 */
package com.zaldator.erp.core.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.eao.bean.ErpConfigurationEJB;
import com.zaldator.erp.core.share.server.BsFlowProcessor;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A sales order (oldso, of ce01_trdg, an application built on ce01_root) whose line a delivery note loaded:
 * the start's references of the business flows (addFkCheckCacheFromBsFlow) let MyDelChecker refuse its
 * delete and name the delivery note; an order that nothing loaded is deleted. An account that is the upper
 * account of another (chacc.upLvlAccId, a lookup column of the search account, iniExtLookupCheck) is kept too; a
 * customer and the prospect copied from it, whose links (extLookupCheck=false) name each other, are deleted.
 */
public class MyDelCheckerTest {

    /**
     * Per-class database name, shared by setUp and tearDown.
     */
    private static final String DB = "erp_test_del_fk";
    /**
     * The four original definitions kept for restoring in tearDown.
     */
    private static Module defined;
    private static Module definedAccount;
    private static Module definedCus;
    private static Module definedProspect;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // The dnt row's sourceType oldso and sourceId 1 tie DN-001 to order 1; order 2 has no such
        // reference. A2's upLvlAccId 1 puts it under A1, while A1 and A3 have 0.
        CawDs.runUpdate("insert into mainso (id, beId, code, cusId, status) values (1, 1, 'VBSO-001', 1, 'Y'), (2, 1, 'VBSO-002', 1, 'Y');"
                + " insert into sot (hId, itemNo, proId, qty, lot, sourceType) values (1, 1, 1, 5, '', 'pro'), (2, 1, 1, 5, '', 'pro');"
                + " insert into maindn (id, beId, code, cusId, status) values (1, 1, 'DN-001', 1, 'Y');"
                + " insert into dnt (hId, itemNo, proId, pproId, qty, lot, sourceType, sourceId, sourceLot, ce01Module) values (1, 1, 1, 1, 2, '', 'oldso', 1, '', 'dn');"
                + " insert into chacc (id, code, upLvlAccId) values (1, 'A1', 0), (2, 'A2', 1), (3, 'A3', 0)");
        // The processor runs before the reflective calls below, which build their check caches
        // from the business flows.
        ConfigUtil.addProcessorClasses(List.of(BsFlowProcessor.class));
        ConfigUtil.runProcessors(null);
        // Reached through getDeclaredMethod and setAccessible, so the test can call it on a plain
        // instance without the EJB's startup.
        Method references = ErpConfigurationEJB.class.getDeclaredMethod("addFkCheckCacheFromBsFlow");
        references.setAccessible(true);
        references.invoke(new ErpConfigurationEJB());
        Method lookups = ErpConfigurationEJB.class.getDeclaredMethod("iniExtLookupCheck", boolean.class);
        lookups.setAccessible(true);
        lookups.invoke(new ErpConfigurationEJB(), false);
        // the sales order and the account as the program defines them, checked here by their MyDelChecker alone
        defined = checkedByMyDelChecker("oldso");
        definedAccount = checkedByMyDelChecker("account");
        definedCus = checkedByMyDelChecker("cus");
        definedProspect = checkedByMyDelChecker("prospect");
    }

    /**
     * Returns the original definition and leaves a copy carrying only the MyDelChecker entry in
     * the cache under the same name.
     */
    private static Module checkedByMyDelChecker(String name) {
        Module defined = CawGlobal.getModule(name);
        Module module = new Module();
        module.setName(defined.getName());
        module.setApp(defined.getApp());
        module.setMainTable(defined.getMainTable());
        module.getTable().putAll(defined.getTable());
        module.getChecker().put(MyDelChecker.class.getName(), defined.getChecker().get(MyDelChecker.class.getName()));
        // Until tearDown, every lookup of this module name gets the stripped copy.
        CawCache.putObject(CawGlobal.MODULE_CACHE, name, module);
        return defined;
    }

    @AfterClass
    public static void tearDown() throws Exception {
        CawCache.putObject(CawGlobal.MODULE_CACHE, "oldso", defined);
        CawCache.putObject(CawGlobal.MODULE_CACHE, "account", definedAccount);
        CawCache.putObject(CawGlobal.MODULE_CACHE, "cus", definedCus);
        CawCache.putObject(CawGlobal.MODULE_CACHE, "prospect", definedProspect);
        TestDatabase.drop(DB);
    }

    @Test
    public void anOrderThatADeliveryNoteLoadedIsNotDeleted() {
        CawEntityCurdAction action = new CawEntityCurdAction();
        SeDeleteParam loaded = new SeDeleteParam("oldso");
        loaded.setEntityId(1);
        // Order 1 is the source of DN-001's line, so the delete is refused.
        CheckResult refused = action.deleteEntity(loaded);
        assertFalse(refused.isPass());
        // The first message's JSON holds a data array whose first element names the blocking
        // record by tranCode and tranType.
        JSONObject error = JSON.parseObject(refused.getMsgs().get(0).getJsonStr());
        assertEquals("DN-001", error.getJSONArray("data").getJSONObject(0).getString("tranCode"));
        assertEquals("dn", error.getJSONArray("data").getJSONObject(0).getString("tranType"));
        // The row is still present, so the refused delete removed nothing.
        assertEquals(1, CawDs.getSqlResult("select id from mainso where id = 1").size());

        SeDeleteParam free = new SeDeleteParam("oldso");
        free.setEntityId(2);
        // Order 2 has no loaded line and is deleted.
        assertTrue(action.deleteEntity(free).isPass());
        assertEquals(0, CawDs.getSqlResult("select id from mainso where id = 2").size());
    }

    @Test
    public void anAccountThatIsTheUpperAccountOfAnotherIsNotDeleted() {
        CawEntityCurdAction action = new CawEntityCurdAction();
        SeDeleteParam upper = new SeDeleteParam("account");
        upper.setEntityId(1);
        // Account 1 is A2's upper account, so the message names A2 with tranType account.
        CheckResult refused = action.deleteEntity(upper);
        assertFalse(refused.isPass());
        JSONObject error = JSON.parseObject(refused.getMsgs().get(0).getJsonStr());
        assertEquals("A2", error.getJSONArray("data").getJSONObject(0).getString("tranCode"));
        assertEquals("account", error.getJSONArray("data").getJSONObject(0).getString("tranType"));
        assertEquals(1, CawDs.getSqlResult("select id from chacc where id = 1").size());

        SeDeleteParam free = new SeDeleteParam("account");
        // Account 3 is no account's upper account, so its delete passes.
        free.setEntityId(3);
        assertTrue(action.deleteEntity(free).isPass());
        assertEquals(0, CawDs.getSqlResult("select id from chacc where id = 3").size());
    }

    @Test
    public void aCustomerAndTheProspectCopiedFromItAreDeletedThoughTheirLinksNameEachOther() throws Exception {
        // the copy to prospect links the two both ways (crmcuslinkprospect, prospectlinkcus), rows that keep no record
        CawDs.runUpdate("insert into cus (id, code) values (5, 'C5'); insert into prospect (id, code) values (6, 'PR6');"
                + " insert into crmcuslinkprospect (hId, itemNo, prospectId) values (5, 1, 6);"
                + " insert into prospectlinkcus (hId, itemNo, cusId) values (6, 1, 5)");
        CawEntityCurdAction action = new CawEntityCurdAction();
        SeDeleteParam customer = new SeDeleteParam("cus");
        customer.setEntityId(5);
        // The messages are the assertion text, so a failure shows why the delete was refused.
        CheckResult deleted = action.deleteEntity(customer);
        assertTrue(String.valueOf(deleted.getMsgs()), deleted.isPass());
        SeDeleteParam prospect = new SeDeleteParam("prospect");
        prospect.setEntityId(6);
        // The prospect is deleted after the customer.
        deleted = action.deleteEntity(prospect);
        assertTrue(String.valueOf(deleted.getMsgs()), deleted.isPass());
        // union all returns one row for each record still present, so 0 means both are gone.
        assertEquals(0, CawDs.getSqlResult("select id from cus where id = 5 union all select id from prospect where id = 6").size());
    }
}
