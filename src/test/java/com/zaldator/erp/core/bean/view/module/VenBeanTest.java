/*
 * Creates a test database, binds the VAT vendor EJB and a MacSearchEJB whose search and CRUD
 * helpers are set by hand, then opens an empty vendor screen. The test writes installNo 3 into the
 * venacc row, fires the change event the page would send for venacc_installNo and checks that
 * three venhp rows exist. It then validates the same field twice through the controller, expecting
 * 0 to be refused and 2 to be accepted.
 */
package com.zaldator.erp.core.bean.view.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.vat.ejb.eao.bean.VatVenEJB;
import com.zaldator.erp.vat.share.interfaces.local.VatTaxSettingLocal;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ValidateEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

import javax.faces.component.UIInput;
import javax.faces.event.ValueChangeEvent;

/** The vendor screen's instalments, as the page's fields of the vendor's account (venacc_*) post them. */
public class VenBeanTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_ven");
        TestNaming.bind("CawEntityCurdAction", CawEntityCurdAction.class, new CawEntityCurdAction());
        TestNaming.bind("ce01_vat/VatVenEJB", VatTaxSettingLocal.class, new VatVenEJB());
        // No container injects the search and CRUD helpers here, so the instance initializer sets
        // them.
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_ven");
    }

    /**
     * Only the id is set; it is what names the posted field for the change and validate events
     * below.
     */
    private static UIInput input(String id) {
        UIInput input = new UIInput();
        input.setId(id);
        return input;
    }

    @Test
    public void threeInstalmentsMakeThreeRowsAndNoneIsRefused() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        VenBean bean = new VenBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "ven"));
        controller.bind(bean);
        // The value is written to the table before the event fires, since the event itself carries
        // only the old value 0 and the new value 3.
        bean.getEntity().getData("venacc").setValue(1, "installNo", 3);
        controller.triggerChangeEvent(new ValueChangeEvent(input("venacc_installNo"), 0, 3));
        assertEquals(3, bean.getEntity().getData("venhp").size());
        // A ValidateEvent carrying 0 instalments fails validation, while 2 passes.
        assertFalse(controller.validateValue(new ValidateEvent(input("venacc_installNo"), 0)));
        assertTrue(controller.validateValue(new ValidateEvent(input("venacc_installNo"), 2)));
    }
}
