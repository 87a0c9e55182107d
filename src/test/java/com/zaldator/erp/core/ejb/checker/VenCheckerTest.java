/*
 * Exercises VenChecker on the ven module in three ways: a full delete through CawEntityCurdAction,
 * a load-edit-save that adds a contact row, and a direct call of resolveItemNo on a hand-built
 * entity. setUp replaces the cached module definition with a copy that keeps the name, app, main
 * table and tables but registers only VenChecker. tearDown puts the saved definition back before
 * dropping the database. The delete test removes vendor 1 and its contact from setUp; the invite
 * test adds vendor 2 and a global setting of its own.
 */
package com.zaldator.erp.core.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.CordchatLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A vendor with a contact deleted through CawEntityCurdAction: the delete hands its checkers the record that it
 * deletes (the JSON param sqlEntity), which VenChecker.kickCordchatOff reads after the delete.
 */
public class VenCheckerTest {

    private static final String DB = "erp_test_ven_checker";
    /**
     * The module as cached before setUp replaces it, kept so tearDown can restore it for later
     * test classes.
     */
    private static Module defined;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into ven (id, code) values (1, 'V1');"
                + " insert into vent (hId, itemNo, code, email) values (1, 1, 'Bob', 'bob@example.com')");
        // the vendor as the program defines it, checked here by its VenChecker alone
        defined = CawGlobal.getModule("ven");
        // A new Module is filled field by field, so the object in defined, including its checker
        // map, is left as it was for the restore.
        Module ven = new Module();
        ven.setName(defined.getName());
        ven.setApp(defined.getApp());
        ven.setMainTable(defined.getMainTable());
        ven.getTable().putAll(defined.getTable());
        // Only VenChecker's entry is copied into the checker map, under its class name as key.
        ven.getChecker().put(VenChecker.class.getName(), defined.getChecker().get(VenChecker.class.getName()));
        CawCache.putObject(CawGlobal.MODULE_CACHE, "ven", ven);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The original definition goes back into the module cache before the database is dropped.
        CawCache.putObject(CawGlobal.MODULE_CACHE, "ven", defined);
        TestDatabase.drop(DB);
    }

    @Test
    public void aVendorWithAContactIsDeletedAndItsCheckersGetTheRecord() {
        SeDeleteParam delete = new SeDeleteParam("ven");
        delete.setEntityId(1);
        CheckResult result = new CawEntityCurdAction().deleteEntity(delete);

        // The message list doubles as the failure text, so a refusal shows the checker's messages;
        // the delete must pass and also produce no messages.
        assertTrue(String.valueOf(result.getMsgs()), result.isPass() && result.getMsgs().isEmpty());
        // The record stored in the JSON param still carries its vent row with the contact's
        // address, even though the row counts below show both tables emptied.
        SqlEntity deleted = (SqlEntity) delete.getJsonParam().get("sqlEntity");
        assertEquals("bob@example.com", deleted.getData("vent").getString(1, "email"));
        assertEquals(0, CawDs.getSqlResult("select id from ven where id = 1").size());
        assertEquals(0, CawDs.getSqlResult("select id from vent where hId = 1").size());
    }

    /** A contact added to a saved vendor is invited to the chat's team, its contact saved before is not invited again. */
    @Test
    public void aContactAddedToASavedVendorIsInvited() throws Exception {
        // Vendor 2 starts with one saved contact. The global setting's vendor config names
        // vent.email as the invite address, turns invites on and lists one team entry.
        CawDs.runUpdate("insert into ven (id, code) values (2, 'V2');"
                + " insert into vent (hId, itemNo, code, email) values (2, 1, 'Ann', 'ann@example.com');"
                + " insert into globalsetting (id, cordchatServer, cordchatToken, cordchatVenConfig) values (1, 'http://chat', 'key',"
                + " '{\"inviteEmail\":\"vent.email\",\"sendInvite\":true,\"invites\":[{\"team\":[\"Buyers\"],\"role\":\"Member\"}]}')");
        // the global setting as its save leaves it (GlobalOptionListener, GlobalSettingChecker)
        new CawGlobal.GlobalOptionListener().run(null);
        // The cache is created only when absent, since another test in the same run may already
        // have added it. Its key 1 is then overwritten with the row just inserted, so readers of
        // the cache find this setting.
        if (!CawCache.isCacheExist("erp_globalSetting")) {
            CawCache.addSelfPopulatingCache("erp_globalSetting", 10, 0, false, new CawCacheEntryFactory());
        }
        CawCache.putObject("erp_globalSetting", 1L, CawDs.getSqlResult("select * from globalsetting where id = 1"));
        SeReadParam read = new SeReadParam("ven");
        read.setEntityId(2L);
        CawEntityCurdAction action = new CawEntityCurdAction();
        // The vendor is loaded from the database rather than built, so its existing contact comes
        // in as a stored row and the row added below is the only new one.
        SqlEntity ven = action.loadEntity(read).getEntity();
        SqlTable vent = ven.getData("vent");
        // addRow returns the new row's number, which the following setValue calls use.
        int rec = vent.addRow();
        vent.setValue(rec, "code", "Eve");
        vent.setValue(rec, "email", "eve@example.com");
        SeSaveParam save = new SeSaveParam("ven");
        save.setEntityId(2L);
        save.setSqlEntity(ven);

        // The save runs on the same action instance that loaded the entity.
        CheckResult result = action.updateEntity(save);
        assertTrue(String.valueOf(result.getMsgs()), result.isPass());
        // Looking up chat users by e-mail finds one for the added contact only; the earlier
        // contact has none, so it was not invited again.
        assertFalse(CordchatLib.getCordchatUserByEmail("eve@example.com").isEmpty());
        assertTrue(CordchatLib.getCordchatUserByEmail("ann@example.com").isEmpty());
    }

    /** A vendor's bank accounts typed as new rows (item number 0) are numbered, so that a payment finds its first one. */
    @Test
    public void newBankAccountsTakeTheirRowsItemNumbers() {
        // Only the two fields that resolveItemNo works on are declared, and itemNo is never set on
        // either row.
        SqlTable venbank = new SqlTable();
        venbank.setName("venbank");
        venbank.addField(new SqlTableField("itemNo", Integer.class));
        venbank.addField(new SqlTableField("bkopAc", String.class));
        for (String account : new String[] {"61-100", "61-200"}) {
            venbank.setValue(venbank.addRow(), "bkopAc", account);
        }
        SqlEntity ven = new SqlEntity();
        // Map.of gives an immutable map whose only sub-table is venbank.
        ven.setSubDatas(Map.of("venbank", venbank));
        SeSaveParam save = new SeSaveParam("ven");
        save.setSqlEntity(ven);

        // After the call, rows 1 and 2 carry item numbers 1 and 2, matching their row order.
        new VenChecker().resolveItemNo(save);
        assertEquals(1, venbank.getInteger(1, "itemNo"));
        assertEquals(2, venbank.getInteger(2, "itemNo"));
    }
}
