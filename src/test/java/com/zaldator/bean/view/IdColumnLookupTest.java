/*
 * Checks that id columns in grids and id fields on screens turn a typed code into the matching
 * record's id and refuse an unknown code. A fresh test database is seeded with one record for each
 * lookup target. The first loop drives an EditTable cell for each table.column pair. The second
 * loop converts a value through ScreenView.FieldConverter on a LookupField, whose lookup type
 * ScreenView derives from table and column.
 */
package com.zaldator.bean.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.Option;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.TableData;
import com.zaldator.web.component.lookup.LookupField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.faces.convert.ConverterException;

/**
 * Columns that hold another record's id and that the code reads as that record: the settlement
 * method of a receipt's, payment's, multi receipt's / payment's and fixed asset's payment rows, of a voucher and its
 * lines and of an account; a product's unit fields; a consignment document's type and departments; a vendor
 * quotation's and consignment order's charge account; a VO's and VO change's price row; the portal user's customer,
 * vendor and roles, the project file's default unit and flow type, the requisition's department, document type and
 * virtual department, the delivery schedule's staff, the location's entity and the external voucher's currency and
 * line account. Each looks up its record: a typed code gives the record's id,
 * a code that its lookup does not list is refused.
 */
public class IdColumnLookupTest {

    private static final String DB = "erp_test_id_column_lookup";

    /**
     * Binds SearchEJB under its name before any lookup runs, then seeds the records the lookups
     * must find; the ids 5 to 19 are the ones the assertions expect.
     */
    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
        // One runUpdate string carries every insert, separated by semicolons. dept gets two rows:
        // 9 for the plain code, and 18 with beDept set to 1, which loc.beId expects.
        CawDs.runUpdate("insert into settlemth (id, code, `desc`) values (5, 'T4SM1', 'Cheque');"
                + " insert into unit (id, code) values (7, 'G6DZ'); insert into doctype (id, code) values (8, 'K2DT');"
                + " insert into dept (id, code) values (9, 'K2DP'); insert into virdept (id, code) values (10, 'K2VD');"
                + " insert into chacc (id, code, `desc`) values (11, 'T4TAX', 'Tax'); insert into cus (id, code) values (12, 'C12');"
                + " insert into ven (id, code) values (13, 'V13'); insert into role (id, code) values (14, 'R14');"
                + " insert into flowtype (id, code) values (15, 'F15'); insert into staff (id, code) values (16, 'S16');"
                + " insert into cur (id, code) values (17, 'USD'); insert into dept (id, code, beDept) values (18, 'E18', 1);"
                + " insert into pricepj (id, code) values (19, 'P19')");
    }

    /**
     * Dropping the database keeps these rows out of later tests.
     */
    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void idColumnsTakeTheirRecordsCodeAndRefuseOthers() {
        // Each entry is table.column for a grid. The column picks the typed code: slmId types
        // T4SM1 (id 5), accId types T4TAX (id 11), and pricepjId falls through to P19 (id 19).
        String[] rows = { "recregdbt.slmId", "payregdbt.slmId", "multirecdebtor.slmId", "multirecdbt.slmId",
                "multipaycreditor.slmId", "multipaydbt.slmId", "fadepredbt.slmId", "fadisposalt.slmId", "t.slmId",
                "arapallodbt.slmId", "pexpt.slmId", "extt.slmId", "maininterco.slmId", "intercot.slmId",
                "vqudisc.accId", "consigncodisc.accId", "pricevo.pricepjId", "pricevochg.pricepjId" };
        for (String row : rows) {
            // split takes a regex, so the dot is escaped; "vqudisc.accId" gives vqudisc and accId.
            String[] column = row.split("\\.");
            // A one-row table with a single Long column, named after the grid's table, so the cell
            // under test starts empty.
            SqlTable lines = new SqlTable();
            lines.setName(column[0]);
            lines.addField(new SqlTableField(column[1], Long.class));
            lines.addRow();
            TableData model = new TableData(lines);
            // The anonymous grid hands back this row's TableData, so changeCell writes into lines
            // without a page around it.
            EditTable grid = new EditTable() {
                @Override
                public EditTableModel getModel() {
                    return model;
                }
            };
            grid.setTableName(column[0]);
            // The tableColumn option names the column for the grid.
            Option option = new Option("tableColumn");
            option.addAttribute("columnName", column[1]);
            grid.addOption(option);
            // getRowId maps row number 1 to the model's row id, which selects the cell to edit.
            grid.setCellRowid(model.getRowId(1));
            grid.setCellColumnName(column[1]);
            FacesAssistant.resetOffRequest();
            // Worked case: for fadepredbt.slmId the column is slmId, so T4SM1 is typed and 5 is
            // expected.
            String code = "slmId".equals(column[1]) ? "T4SM1" : "accId".equals(column[1]) ? "T4TAX" : "P19";
            // Each assertion carries the entry as its message, so a failure names the table and
            // column that went wrong.
            assertTrue(row, grid.changeCell(code, false));
            assertEquals(row, "slmId".equals(column[1]) ? 5 : "accId".equals(column[1]) ? 11 : 19, lines.getLong(1, column[1]));
            // NOPE matches no seeded code, so the same cell must refuse it.
            assertFalse(row, grid.changeCell("NOPE", false));
        }
        // Each entry is table.column:code:id; proco.rolUnitId:G6DZ:7 types G6DZ and expects unit
        // id 7.
        String[] fields = { "maint.slmId:T4SM1:5", "chacc.slmId:T4SM1:5", "proco.maxUcUnitId:G6DZ:7", "proco.minUpUnitId:G6DZ:7",
                "proco.rolUnitId:G6DZ:7", "proco.poqUnitId:G6DZ:7", "proco.mpqUnitId:G6DZ:7", "proco.minBQtyUnitId:G6DZ:7",
                "proco.batchQtyUnitId:G6DZ:7", "proco.maxAvailUnitId:G6DZ:7", "consignmainco.doctypeId:K2DT:8",
                "consignmaincdn.doctypeId:K2DT:8", "consignmaincsr.doctypeId:K2DT:8", "consignmainco.cnDeptId:K2DP:9",
                "consignmaincdn.cnDeptId:K2DP:9", "consignmaincsr.cnDeptId:K2DP:9", "consignmaincdn.virDeptId:K2VD:10",
                "consignmaincsr.virDeptId:K2VD:10", "user.cusrnpCustomer:C12:12", "user.cusrnpRoleId:R14:14",
                "user.venrnpVendor:V13:13", "user.venrnpRoleId:R14:14", "pjmfile.defUnitId:G6DZ:7", "pjmfile.defFlowTypeId:F15:15",
                "prqmainpr.cnDeptId:K2DP:9", "prqmainpr.doctypeId:K2DT:8", "prqmainpr.virDeptId:K2VD:10", "mainvds.staffId:S16:16",
                "loc.beId:E18:18", "extmaint.curId:USD:17", "extt.accId:T4TAX:11", "extmaint.slmId:T4SM1:5",
                "mainrecreg.slmId:T4SM1:5", "mainpayreg.slmId:T4SM1:5", "mainmultirec.slmId:T4SM1:5", "mainmultipay.slmId:T4SM1:5",
                "mainartran.slmId:T4SM1:5", "mainaptran.slmId:T4SM1:5", "mainarini.slmId:T4SM1:5", "mainapini.slmId:T4SM1:5",
                "maindrini.slmId:T4SM1:5", "maindpini.slmId:T4SM1:5", "mainarapallo.slmId:T4SM1:5" };
        for (String typed : fields) {
            // Splitting on a dot or a colon gives four parts: loc.beId:E18:18 becomes loc, beId,
            // E18 and 18.
            String[] field = typed.split("[.:]");
            LookupField input = new LookupField();
            input.setId(field[0] + "_" + field[1]);
            // ScreenView.lookupType chooses the lookup from the table and column, so each field
            // searches its own kind of record.
            input.setLookupType(ScreenView.lookupType(field[0], field[1]));
            // The converter's result is compared with a Long, and cawType is set to Long.class to
            // match.
            input.getAttributes().put("cawType", Long.class);
            FacesAssistant.resetOffRequest();
            // The faces context passed in is null; the converter gets what it needs from the
            // input.
            assertEquals(typed, Long.valueOf(field[3]), new ScreenView.FieldConverter().getAsObject(null, input, field[2]));
            try {
                // An unknown code must throw ConverterException and leave exactly one message. The
                // reset before each field is what lets the count be 1 every time.
                new ScreenView.FieldConverter().getAsObject(null, input, "NOPE");
                fail(typed + " took an unknown code");
            } catch (ConverterException e) {
                assertEquals(1, FacesAssistant.getCurrentInstance().getMessages().size());
            }
        }
    }
}
