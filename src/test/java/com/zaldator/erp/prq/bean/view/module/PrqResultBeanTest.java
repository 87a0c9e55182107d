/*
 * Seeds result 4 with two demand lines, the first saved completed, and borrows the JNDI factory of
 * ProjectRemarksScreenTest. The first test opens the result by id through ViewController.create,
 * as a reopened screen does, and asks footerCellEditable for each line. The second overrides the
 * bean's main data and footer with a one-row table. It takes the cell that Stock by location posts
 * on from prqResult.xhtml.
 */
package com.zaldator.erp.prq.bean.view.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.pjm.bean.view.module.ProjectRemarksScreenTest;
import com.zaldator.ui.application.FacesAssistant;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The requisition result (prqResult): reopened, a demand line saved completed stays so, the others can be completed; its
 * page's Stock by location posts on a cell that the bean leaves editable on a demand line, whose product (proId) it
 * keeps read-only.
 */
public class PrqResultBeanTest {

    private static final String DB = "erp_test_prq_result";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into prqmainresult (id, beId, code, createUid) values (4, 1, 'PRQR-4', 1);"
                + " insert into prqdemandt (hId, beId, proId, qty, completed) values (4, 1, 6, 3, 1), (4, 1, 9, 8, 0)");
        // Taken from another test class, so this test relies on that factory serving the services
        // the result screen looks up.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ProjectRemarksScreenTest.Naming.class.getName());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aLineSavedCompletedIsLockedWhenTheResultIsReopened() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        PrqResultBean bean = new PrqResultBean();
        // The id param makes the controller load the saved result with its lines instead of
        // creating a new one.
        ViewController.create(bean, Map.of("menuCode", "prqResult", "beId", "1", "id", "4")).bind(bean);
        // Confirms row 1 is the completed line before the editability checks rely on row order.
        assertEquals(6, bean.getEntity().getData("prqdemandt").getLong(1, "proId"));
        assertFalse(bean.footerCellEditable("prqdemandt", 1, "completed"));
        assertTrue(bean.footerCellEditable("prqdemandt", 2, "completed"));
    }

    @Test
    public void stockByLocationPostsOnACellOfTheLine() throws Exception {
        FacesAssistant.resetOffRequest();
        SqlTable demand = new SqlTable();
        demand.addField(new SqlTableField("sourceType", String.class));
        demand.addField(new SqlTableField("flowTypeId", Long.class));
        demand.addRow();
        // Both overrides return the same table, so the bean sees the demand row whichever of the
        // two it consults.
        PrqResultBean bean = new PrqResultBean() {
            @Override
            public SqlTable getMainFooter() {
                return demand;
            }

            @Override
            public SqlTable getMainData() {
                return demand;
            }
        };
        // Reads the cell name from the page the same way the split test does, relative to the
        // working directory.
        Matcher stock = Pattern.compile("'(\\w+)', \\{command: 'viewLocLvl'}").matcher(Files.readString(Paths.get("src/main/webapp/view/prqResult.xhtml")));

        assertTrue(stock.find());
        // Even on a bare demand row, where the action's cell stays editable, the product stays
        // read-only.
        assertFalse(bean.footerCellEditable("prqdemandt", 1, "proId"));
        assertTrue(bean.footerCellEditable("prqdemandt", 1, stock.group(1)));
    }
}
