/*
 * Checks which report formats MassMailBean offers in its provider combo according to user rights.
 * The class creates its own database with clerk 9, whose role 90 grants rights on the mass mail
 * and sales order menus for entity 1, and binds by name a CawEntityCurdAction stub and the real
 * MassMailEJB. Each test sets the current user in CawContext, binds a fresh bean to the
 * rootMassMail menu on entity 1 and collects the combo's option values, which are provider class
 * names.
 */
package com.zaldator.erp.root.bean.view.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.root.ejb.eao.bean.MassMailEJB;
import com.zaldator.erp.root.share.interfaces.local.MassMailLocal;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The mass mail offers the report formats of the modules whose menus the user has a right on, though a module's name
 * differs from its menu's code: a clerk with the right on the sales orders' menu (trdgSalesOrder, module oldso) only is
 * offered the sales order, picking list and deposit invoice, and no consignment delivery.
 */
public class MassMailProviderTest {

    private static final String DB = "erp_test_mass_mail_provider";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        TestNaming.bind("CawEntityCurdAction", CawEntityCurdAction.class, new CawEntityCurdAction() {
            @Override
            public EntityResult createEntity(SeCreateParam param) {
                // createEntity only builds a new entity from the parameters with SqlEntityEAO and
                // returns it, with nothing else done.
                EntityResult result = new EntityResult();
                result.setEntity(new SqlEntityEAO().newEntity(param));
                return result;
            }
        });
        TestNaming.bind("ce01_root/MassMailEJB", MassMailLocal.class, new MassMailEJB());
        // The clerk is not an administrator; each role right's funcs lists the menu functions it
        // grants.
        CawDs.runUpdate("insert into user (id, code, admin) values (9, 'clerk', 0);"
                + " insert into userrole (hId, beId, roleId) values (9, 1, 90);"
                + " insert into roleright (hId, menuCode, funcs) values (90, 'rootMassMail', 'visit,save'),"
                + " (90, 'trdgSalesOrder', 'visit,print')");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void theFormatsOfTheMenusTheClerkHasTheRightOn() {
        FacesAssistant.resetOffRequest();
        UserDto clerk = new UserDto();
        clerk.setUid(9L);
        // Right checks during binding use the user set here.
        CawContext.setUser(clerk);
        MassMailBean bean = new MassMailBean();
        // beId 1 matches the clerk's userrole row, so role 90 applies on this entity.
        ViewController.create(bean, Map.of("menuCode", "rootMassMail", "beId", "1")).bind(bean);
        List<Object> providers = bean.getProviderCombo().stream().map(ComboOption::getValue).collect(Collectors.toList());
        assertTrue(providers.contains("com.zaldator.erp.trdg.ireport.provider.so.SalesOrderProvider"));
        assertTrue(providers.contains("com.zaldator.erp.trdg.ireport.provider.pso.PickingListProvider"));
        assertTrue(providers.contains("com.zaldator.erp.trdg.ireport.provider.dso.DepositInvoiceProvider"));
        // The consignment delivery format belongs to a module that none of the clerk's menus
        // grants.
        assertFalse(providers.contains("com.zaldator.erp.consign.ireport.provider.consigncdn.ConsignCdnProvider"));
    }

    /** Each format offered to the administrator finds its records by its module's search, the delivery schedule's too. */
    @Test
    public void eachFormatOfferedFindsItsRecordsByItsModulesSearch() {
        FacesAssistant.resetOffRequest();
        UserDto admin = new UserDto();
        // User 1 gets no rows inserted here; the test expects it to be offered the delivery
        // schedule format among the rest.
        admin.setUid(1L);
        CawContext.setUser(admin);
        MassMailBean bean = new MassMailBean();
        ViewController.create(bean, Map.of("menuCode", "rootMassMail", "beId", "1")).bind(bean);
        List<Object> providers = bean.getProviderCombo().stream().map(ComboOption::getValue).collect(Collectors.toList());
        assertTrue(providers.contains("com.zaldator.erp.vehd.ireport.provider.vds.VdScheduleProvider"));
        for (Object provider : providers) {
            // Each provider is set on the main data's row 1, and getModule must then name a
            // module; the provider name serves as the failure message.
            bean.getMainData().setValue(1, "provider", provider);
            assertFalse(String.valueOf(provider), bean.getModule().isEmpty());
        }
    }
}
