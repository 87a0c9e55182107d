/*
 * Tests the business rule bean's formula and tolerance panel for one rule row. Class setup creates
 * a test database, binds the same three services by name, and points the web service root at a
 * loopback port. The test enters a module controller for bsRule, then reaches the bean's private
 * loadData, editIndex and updateShowVar through reflection, in that order. It adds a po rule row
 * with tolerance type 1 and tolerance 50 and checks the two controller variables the panel shows.
 */
package com.zaldator.erp.core.bean.view.module;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.bean.general.access.AccessControlEJB;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.localinterface.AccessControlLocal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.rfws.WsFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/** The business rule screen's formula and tolerance panel of a rule row, as its Formula command opens it. */
public class BsRuleBeanTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_bsrule");
        // The services are bound under the names and interfaces they are looked up by; the search
        // bean gets its search and curd fields in its initializer.
        TestNaming.bind("CawEntityCurdAction", CawEntityCurdAction.class, new CawEntityCurdAction());
        TestNaming.bind("AccessControlEJB", AccessControlLocal.class, new AccessControlEJB());
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        });
        // no REST service answers: the rule rows are the test's own
        System.setProperty(WsFactory.ROOT_SETTING, "http://127.0.0.1:9/erp/rfws");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The root property is cleared before the database is dropped so later tests do not use
        // this root.
        System.clearProperty(WsFactory.ROOT_SETTING);
        TestDatabase.drop("erp_test_bsrule");
    }

    @Test
    public void theFormulaPanelOfARowShowsItsToleranceAfterTheRulesAreLoaded() throws Exception {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        BsRuleBean bean = new BsRuleBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "bsRule"));
        controller.bind(bean);
        ViewController previous = controller.enter();
        try {
            // loadData(false) runs before the row is added, so the panel is built from the rules
            // as loaded plus this new row.
            Method loadData = BsRuleBean.class.getDeclaredMethod("loadData", boolean.class);
            loadData.setAccessible(true);
            loadData.invoke(bean, false);
            SqlTable bsrulet = bean.getMainFooter();
            int row = bsrulet.addRow();
            bsrulet.setValue(row, "module", "po");
            bsrulet.setValue(row, "bsRule", "overMaxPoAmt");
            bsrulet.setValue(row, "toleranceType", 1);
            bsrulet.setValue(row, "tolerance", 50);
            // editIndex is set to the added row's index, the row whose values the panel reads.
            Field editIndex = BsRuleBean.class.getDeclaredField("editIndex");
            editIndex.setAccessible(true);
            editIndex.setInt(bean, row);
            Method updateShowVar = BsRuleBean.class.getDeclaredMethod("updateShowVar", String.class, boolean.class);
            updateShowVar.setAccessible(true);
            // updateShowVar for ruleConfigure with false fills the panel's variables on the
            // controller.
            updateShowVar.invoke(bean, "ruleConfigure", false);
            // Tolerance type 1 sets absCheck to true, and absTolerance comes back as a Double: 50
            // was stored as an int, so the assertion compares with 50d, since an Integer 50 does
            // not equal a Double 50.
            assertEquals(true, controller.getVariable("absCheck"));
            assertEquals(50d, controller.getVariable("absTolerance"));
        } finally {
            // Restores the earlier controller whether or not the reflective calls throw.
            ViewController.release(previous);
        }
    }
}
