/*
 * Runs entity deletes and saves through CawEntityCurdAction against a test database, with the
 * module definitions in CawCache replaced by copies that keep only the checker under test. The
 * class setup binds the search and entity beans, marks siso and pi as posting modules under key 1,
 * seeds invoices, registers, an order and an opportunity, and swaps in the copies. The class
 * teardown puts the defined modules back and drops the database. The two tests touch separate
 * rows, so they pass in either order.
 */
package com.zaldator.erp.trdgac.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.ac.ejb.checker.AccountEffectRelatedChecker;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sales and purchase invoices of a posting entity, deleted and saved with the accounting checks of their modules
 * (AccountEffectRelatedChecker, as the AR / AP transactions have): one settled by a receipt / payment is refused on
 * delete naming it, a voided one on save and delete, and one neither settled nor voided deletes. A sales order whose
 * payments generated receipt register 7 is deleted with the register checks of the order and the register
 * (SalesOrderExtensionChecker, RecRegExtensionChecker): a delete that an opportunity naming the order refuses keeps
 * the register and the order's link to it, an accepted one deletes both.
 */
public class SettledInvoiceTest {

    private static final String DB = "erp_test_settled_invoice";
    /**
     * Holds the modules as CawGlobal defines them, so tearDown can restore each one after the
     * copies replace them in the cache.
     */
    private static final Module[] defined = new Module[4];

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestNaming.bind("SqlEntityEAO", SqlEntityEAOLocal.class, new SqlEntityEAO());
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        });
        SqlTable setting = new SqlTable();
        setting.addField(new SqlTableField("module", String.class));
        setting.addField(new SqlTableField("isPosting", Boolean.class));
        for (String module : new String[] {"siso", "pi"}) {
            int row = setting.addRow();
            setting.setValue(row, "module", module);
            setting.setValue(row, "isPosting", true);
        }
        CawCache.putObject("ac_bsFlowSrcSetting", 1L, setting);
        // For each invoice kind, id 1 is settled by a register row (recregt or payregt with
        // sTranId 1), id 2 is voided (expired 1) and id 3 is neither. Order 1 points to receipt
        // register 7 through recId, register 7 points back through fromSoId, and opportunity 1
        // names the order through soId.
        CawDs.runUpdate("insert into maintar (id, beId, code, expired) values (1, 1, 'SI1', 0), (2, 1, 'SI2', 1), (3, 1, 'SI3', 0);"
                + " insert into mainrecreg (id, beId, code) values (5, 1, 'RC1');"
                + " insert into recregt (hId, beId, sTranType, sTranId, amt) values (5, 1, 'siso', 1, 5);"
                + " insert into maintap (id, beId, code, expired) values (1, 1, 'PI1', 0), (2, 1, 'PI2', 1), (3, 1, 'PI3', 0);"
                + " insert into mainpayreg (id, beId, code) values (6, 1, 'PY1');"
                + " insert into payregt (hId, beId, sTranType, sTranId, amt) values (6, 1, 'pi', 1, 4);"
                + " insert into mainso (id, beId, code, recId) values (1, 1, 'SO1', 7);"
                + " insert into mainrecreg (id, beId, code, fromSoId) values (7, 1, 'RC2', 1);"
                + " insert into maincrmopp (id, beId, code, soId) values (1, 1, 'OP1', 1)");
        // the invoices as the program defines them, with their accounting checks alone; the order and the register
        // with their register checks alone
        String[][] checkers = {{"siso", AccountEffectRelatedChecker.class.getName()},
                {"pi", AccountEffectRelatedChecker.class.getName()},
                {"oldso", SalesOrderExtensionChecker.class.getName()}, {"recReg", RecRegExtensionChecker.class.getName()}};
        for (int i = 0; i < defined.length; i++) {
            defined[i] = CawGlobal.getModule(checkers[i][0]);
            // The copy takes the defined module's name, app, main table, tables and params and
            // turns on useBe, but takes none of its checkers except the one listed.
            Module module = new Module();
            module.setName(defined[i].getName());
            module.setApp(defined[i].getApp());
            module.setMainTable(defined[i].getMainTable());
            module.setUseBe(true);
            module.getTable().putAll(defined[i].getTable());
            module.getParam().putAll(defined[i].getParam());
            String checker = checkers[i][1];
            // If the definition lacks that checker, the copy runs with no checker at all.
            if (defined[i].getChecker().containsKey(checker)) {
                module.getChecker().put(checker, defined[i].getChecker().get(checker));
            }
            CawCache.putObject(CawGlobal.MODULE_CACHE, module.getName(), module);
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Putting the originals back under the same names undoes the swap for other tests that
        // read the module cache.
        for (Module module : defined) {
            CawCache.putObject(CawGlobal.MODULE_CACHE, module.getName(), module);
        }
        CawCache.remove("ac_bsFlowSrcSetting", 1L);
        TestDatabase.drop(DB);
    }

    @Test
    public void aSettledOrVoidedInvoiceIsRefusedAndAnOpenOneDeletes() {
        for (String[] invoice : new String[][] {{"siso", "RC1"}, {"pi", "PY1"}}) {
            // Invoice 1 is settled, so the delete fails and its first message names the register
            // code, RC1 or PY1.
            CheckResult settled = delete(invoice[0], 1);
            assertFalse(invoice[0], settled.isPass());
            assertTrue(settled.getMsgs().get(0).getJsonStr(), settled.getMsgs().get(0).getJsonStr().contains(invoice[1]));
            assertFalse(invoice[0], delete(invoice[0], 2).isPass());
            // Invoice 2 is loaded and saved back unchanged; being voided, its save is expected to
            // fail as its delete did.
            SeReadParam read = new SeReadParam(invoice[0]);
            read.setEntityId(2);
            SeSaveParam save = new SeSaveParam(invoice[0]);
            save.setSqlEntity(new SqlEntityEAO().loadEntity(read));
            save.setEntityId(2);
            assertFalse(invoice[0], new CawEntityCurdAction().updateEntity(save).isPass());
            assertTrue(invoice[0], delete(invoice[0], 3).isPass());
        }
        // Only id 3 was deleted from each table, so ids 1 and 2 remain in both: 2 + 2 = 4.
        assertEquals(4, CawDs.getSqlResult("select id from maintar where id > 0 union all select id from maintap where id > 0").size());
    }

    /**
     * Deletes one entity of the module by id and returns the check result, whose isPass tells
     * whether the delete went through.
     */
    private static CheckResult delete(String module, long id) {
        SeDeleteParam delete = new SeDeleteParam(module);
        delete.setEntityId(id);
        return new CawEntityCurdAction().deleteEntity(delete);
    }

    @Test
    public void aRefusedOrderDeleteKeepsItsRegisterAndAnAcceptedOneDeletesIt() throws Exception {
        // Opportunity 1 still names order 1, so the delete is refused; recId stays 7 and register
        // 7 remains.
        assertFalse(delete("oldso", 1).isPass());
        assertEquals(7, CawDs.getSqlResult("select recId from mainso where id = 1").getLong(1, "recId"));
        assertEquals(1, CawDs.getSqlResult("select id from mainrecreg where id = 7").size());
        // Clearing every opportunity's soId removes the only link that refused the delete.
        CawDs.runUpdate("update maincrmopp set soId = 0");
        assertTrue(delete("oldso", 1).isPass());
        // The accepted delete removes the order and register 7 together, so the union finds no
        // row.
        assertEquals(0, CawDs.getSqlResult("select id from mainso where id = 1 union all select id from mainrecreg where id = 7").size());
    }
}
