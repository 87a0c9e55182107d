/*
 * Checks that a currency code typed into either of the product screen's two currency lookup fields
 * converts to that currency's numeric id. Two currencies are seeded, then the product module
 * screen is built and entered with a signed-in user, because the converter resolves the lookup
 * while that screen is the current view. For each column a bare LookupField is given the lookup
 * type the screen view reports for it and is converted by ScreenView.FieldConverter. The screen is
 * released in a finally block so the controller that was current before is restored.
 */
package com.zaldator.bean.view;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.erp.ac.bean.view.module.AcRepcnScreenTest;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.component.lookup.LookupField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

import javax.naming.Context;

/**
 * The product's maximum unit cost and minimum price currencies (proco_maxUcCurId, proco_minUpCurId) are currency lookups
 * on the product screen: a currency's code typed there is taken as that currency's id, as the field's page gives it its
 * column's lookup.
 */
public class ProMaxCostCurrencyTest {

    private static final String DB = "erp_test_maxuccur";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        // Naming lookups made while the screen is built go through the naming class another test
        // already provides, so no server is needed.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, AcRepcnScreenTest.Naming.class.getName());
        // USD is given id 2, not 1, so a converter that returned the first row or the typed text
        // would fail the assertion.
        CawDs.runUpdate("insert into cur (id, code, `desc`) values (1, 'HKD', 'HK dollar'), (2, 'USD', 'US dollar')");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void maxCostCurrencyTypedAsCodeIsThatCurrency() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        ModuleBean bean = new ModuleBean();
        ModuleController screen = (ModuleController) ViewController.create(bean, Map.of("menuCode", "pro", "beId", "1"));
        screen.bind(bean);
        // enter returns the controller that was current before; handing it to release in the
        // finally block restores it even when an assertion fails.
        ViewController previous = screen.enter();
        try {
            for (String column : new String[] { "maxUcCurId", "minUpCurId" }) {
                LookupField field = new LookupField();
                field.setId("proco_" + column);
                // The lookup type is taken from the screen view for table proco and the column,
                // the same way the field's page gets it, so the test follows what the page would
                // use.
                field.setLookupType(ScreenView.lookupType("proco", column));
                // assertEquals compares by equals, so 2L only matches if the converter returns a
                // Long; an Integer 2 would not be equal.
                field.getAttributes().put("cawType", Long.class);
                // The column name is the assertion message, so a failure says which of the two
                // fields converted wrongly.
                assertEquals(column, 2L, new ScreenView.FieldConverter().getAsObject(null, field, "USD"));
            }
        } finally {
            ViewController.release(previous);
        }
    }
}
