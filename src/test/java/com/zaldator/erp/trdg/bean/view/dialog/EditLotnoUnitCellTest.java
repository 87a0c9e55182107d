/*
 * Builds units, two products with price rows, and dual units for product 1, and binds the search
 * and product services that the dialog's unit lookup needs into test JNDI. The test opens
 * EditLotnoBean under a DialogController with the parameters of a write-off line. It builds an
 * EditTable whose column options come from editLotno.xhtml, adds one lot row and types unit codes
 * into its unitId and dualUnitId cells through changeCell. An accepted code is stored as the id of
 * the matching price or dual unit row, not as the unit's own id.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.bean.ProEJB;
import com.zaldator.erp.core.ejb.eao.search.slave.ProSearchSlave;
import com.zaldator.erp.core.share.interfaces.local.ProLocal;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.Option;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A lot row of a write-off line's Lot no. dialog (editLotno.xhtml's grid) takes a typed unit code as the line's unit
 * cell does: T1CS gives the lot its product's price row 13, T2BX its dual unit row 22, and BAG, the unit of another
 * product's price row, is refused.
 */
public class EditLotnoUnitCellTest {

    /**
     * Database created before the test and dropped after it.
     */
    private static final String DB = "erp_test_lotno_unit";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
        TestNaming.bind("ce01_core/ProSearchSlave", SearchSlave.class, new ProSearchSlave());
        TestNaming.bind("ce01_core/ProEJB", ProLocal.class, new ProEJB());
        // Product 1 has price rows 12 (PCS, 1/1) and 13 (T1CS, 12/1), and dual unit rows 21 (PCS)
        // and 22 (T2BX, 6/1). Product 2 has only price row 14 (BAG). The price rows' effective
        // ranges span the dialog's tDate.
        CawDs.runUpdate("insert into dept (id, code) values (1, 'HQ'); insert into unit (id, code) values (1, 'U1'), (2, 'U2'), (4, 'PCS'),"
                + " (5, 'T1CS'), (6, 'T2BX'), (7, 'BAG'); insert into pro (id, code, beId) values (1, 'P1', 1), (2, 'P2', 1);"
                + " insert into price (id, hId, itemNo, unitId, ratioN, ratioD, effDate, endDate) values (12, 1, 1, 4, 1, 1, '2000-01-01', '9999-12-31'),"
                + " (13, 1, 2, 5, 12, 1, '2000-01-01', '9999-12-31'), (14, 2, 1, 7, 1, 1, '2000-01-01', '9999-12-31');"
                + " insert into produalunit (id, hId, itemNo, unitId, ratioN, ratioD) values (21, 1, 1, 4, 1, 1), (22, 1, 2, 6, 6, 1)");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aLotRowTakesTheCodeOfAUnitOfTheLinesProduct() throws Exception {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        // the dialog as a write-off line of 24 PCS opens it (TradeWebUtil.edit_lotno_table)
        CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/editLotno.faces", "lotNoTable");
        // Flat name and value pairs: the line is row 1 of mainFooter for product 1, with price row
        // 12 (PCS) and quantity 24, and jsonParam asks for a dual unit, starting from dual unit
        // row 21.
        Object[] params = {"compId", "mainFooter", "footerName", "dstnt", "lotnoName", "dstntlot", "beId", 1L, "module", "dstn",
                "rowIndex", 1, "footerKey", "f1", "proId", 1L, "unitId", 12L, "qty", 24D, "tDate", "2026-12-18", "sourceType", "pro",
                "jsonParam", "{\"dualUnitId\": 21, \"dualUnitNeed\": true}"};
        // Steps by two, taking each even entry as a parameter name and the entry after it as its
        // value.
        for (int i = 0; i < params.length; i += 2) {
            dialog.addParam((String) params[i], params[i + 1]);
        }
        EditLotnoBean bean = new EditLotnoBean();
        DialogController controller = new DialogController(dialog);
        controller.bind(bean);
        EditTable grid = new EditTable();
        grid.setId("lotnoTable");
        grid.setTableName("dstntlot");
        // the grid's columns as the page declares them (w:column, EditTableColumnHandler)
        NodeList columns = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/view/erp/trdg/dialog/editLotno.xhtml")).getElementsByTagName("w:column");
        // The page is parsed from a path relative to the working directory, so the test must run
        // with the project root as that directory.
        for (int c = 0; c < columns.getLength(); c++) {
            Option option = new Option("tableColumn");
            // Each w:column becomes a tableColumn option carrying its name and lookupType, the
            // attributes from which the grid finds a cell's lookup.
            option.addAttribute("columnName", ((Element) columns.item(c)).getAttribute("name"));
            option.addAttribute("lookupType", ((Element) columns.item(c)).getAttribute("lookupType"));
            grid.addOption(option);
        }
        ViewController previous = controller.enter();
        try {
            // the grid's value (w:grid value="#{trdgEditLotno.table}")
            SqlTable lots = bean.getTable();
            // The model is given the bean's own table, so rows the grid adds and cells it changes
            // land in the same SqlTable that lots points to.
            bean.getTableModel("dstntlot").setTable(lots);
            // The addRow event creates lot row 1, which the assertions below read.
            bean.getTableModel("dstntlot").triggerTableEvent(grid, TableAction.ActionType.addRow);
            grid.setCellRowid(bean.getTableModel("dstntlot").getRowId(1));
            grid.setCellColumnName("unitId");
            // changeCell returns whether the cell took the value. T1CS is unit 5, the unit of
            // product 1's price row 13.
            assertTrue(grid.changeCell("T1CS", false));
            assertEquals(13, lots.getLong(1, "unitId"));
            // BAG is unit 7, found only on product 2's price row 14, so the code is refused and
            // the cell keeps 13.
            assertFalse(grid.changeCell("BAG", false));
            assertEquals(13, lots.getLong(1, "unitId"));
            grid.setCellColumnName("dualUnitId");
            // T2BX is unit 6, the unit of product 1's dual unit row 22, so the dualUnitId cell
            // stores 22.
            assertTrue(grid.changeCell("T2BX", false));
            assertEquals(22, lots.getLong(1, "dualUnitId"));
        } finally {
            // Restores the controller that was current before enter, even when an assertion fails.
            ViewController.release(previous);
        }
    }
}
