/*
 * Generates an invoice (module siso) from one seeded delivery note through
 * GeneratedRecordEJB.wsXGenerateY, then checks the module column on both the new header and its
 * line. Before the test, the cached siso module is replaced by a copy carrying only the defined
 * module's name, app, main table, tables and ModuleChecker entry. tearDown puts the defined module
 * back into the shared cache before dropping the database.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.TestResponses;
import com.zaldator.erp.core.ejb.checker.ModuleChecker;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The invoice that a delivery note's Generate invoice makes (GeneratedRecordEJB, with the tables DeliveryNoteBean maps):
 * its lines are the invoice's own (module siso), as its header is.
 */
public class GeneratedRecordEJBTest {

    private static final String DB = "erp_test_genrecord";
    private static Module defined;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestResponses.install();
        // One delivery note header (id 1, module dn) with a single line for product 5, quantity 2,
        // so exactly one invoice line is expected.
        CawDs.runUpdate("insert into maindn (id, beId, code, ce01Module, status, curId, rate) values (1, 1, 'DN1', 'dn', 'Y', 1, 1);"
                + " insert into dnt (hId, itemNo, proId, qty, ce01Module) values (1, 1, 5, 2, 'dn')");
        // the invoice as the program defines it, saved here with its ModuleChecker alone
        defined = CawGlobal.getModule("siso");
        Module siso = new Module();
        siso.setName(defined.getName());
        siso.setApp(defined.getApp());
        siso.setMainTable(defined.getMainTable());
        siso.getTable().putAll(defined.getTable());
        siso.getChecker().put(ModuleChecker.class.getName(), defined.getChecker().get(ModuleChecker.class.getName()));
        CawCache.putObject(CawGlobal.MODULE_CACHE, "siso", siso);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Restores the definition taken in setUp, so the shared module cache holds the full siso
        // module again for later tests.
        CawCache.putObject(CawGlobal.MODULE_CACHE, "siso", defined);
        TestDatabase.drop(DB);
    }

    @Test
    public void aDeliveryNotesInvoiceHoldsItsOwnModuleOnItsLines() {
        GeneratedRecordEJB ejb = new GeneratedRecordEJB();
        // The bean is built without a container, so its curd action is set by hand.
        ejb.curdEJB = new CawEntityCurdAction();
        // Source module dn, record 1, target module siso, a map of the source line table dnt to
        // the target line table art, and options giving the invoice code and the field that links
        // back to the note.
        Response response = ejb.wsXGenerateY("dn", "1", "siso", "{\"dnt\": \"art\"}",
                "{\"toRefField\": \"dnId\", \"code\": \"SI1\"}");

        // The entity is printed as the failure message, so a refused generation shows why.
        assertEquals(String.valueOf(response.getEntity()), 200, response.getStatus());
        // The join on hId pairs the invoice header that links to note 1 with its lines, putting
        // both module columns in one row.
        SqlTable lines = CawDs.getSqlResult("select m.ce01Module main, a.ce01Module line from maintar m join art a on a.hId = m.id where m.dnId = 1");
        assertEquals(1, lines.size());
        assertEquals("siso", lines.getString(1, "main"));
        assertEquals("siso", lines.getString(1, "line"));
    }
}
