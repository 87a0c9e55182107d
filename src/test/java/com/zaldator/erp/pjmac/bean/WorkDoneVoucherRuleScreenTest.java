/*
 * Opens the accDFE screen outside any web request through ViewController.create, with a user in
 * context and a JNDI factory set as a system property. It then drives the rule's main row as a
 * user would. Each module pick writes the module into the row and fires a value-change event for
 * the field mainaccdf_module through the controller, which is what reaches the registered
 * listener. The test's JNDI serves only the entity service's createEntity and every other lookup
 * fails, so the screen opens with that service alone.
 */
package com.zaldator.erp.pjmac.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleBean;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.erp.pjmac.bean.view.listener.PjmAccDFEListener;
import com.zaldator.ui.application.FacesAssistant;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

import javax.faces.component.UIInput;
import javax.faces.event.ValueChangeEvent;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * The external voucher rule screen (menu accDFE) as its controller opens it: the module's viewListener param registers
 * the project accounting listener (PjmAccDFEListener), which gives a rule of the work done (wdap) one voucher per
 * transaction that is not generated at once; the rule of another module keeps what the user chose.
 */
public class WorkDoneVoucherRuleScreenTest {

    private static final String DB = "erp_test_wd_rule";

    /** JNDI of the test: the entity service that makes new records as the database's tables do. */
    public static class Naming implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            // Each lookup whose name contains CawEntityCurdAction gets a fresh action whose
            // createEntity builds the new entity from the request through SqlEntityEAO, so a new
            // rule has the columns of the database's tables; other lookups throw
            // NameNotFoundException and any other Context method returns null.
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("lookup") && args[0].toString().contains("CawEntityCurdAction")) {
                            return new CawEntityCurdAction() {
                                @Override
                                public EntityResult createEntity(SeCreateParam param) {
                                    EntityResult result = new EntityResult();
                                    result.setEntity(new SqlEntityEAO().newEntity(param));
                                    return result;
                                }
                            };
                        }
                        if (method.getName().equals("lookup")) {
                            throw new NameNotFoundException(args[0].toString());
                        }
                        return null;
                    });
        }
    }

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        // Set before any screen opens, since an InitialContext reads the factory class from this
        // property when it is created.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    /** The user picks the rule's module: the screen's field posts its change. */
    private static void pickModule(ModuleController controller, SqlTable rule, String module) {
        // The value is in the row before the event fires, so whatever handles the event sees the
        // new module in the data as well as in the event.
        rule.setValue(1, "module", module);
        UIInput field = new UIInput();
        field.setId("mainaccdf_module");
        // The old value passed is empty; the component id is what ties the event to the rule's
        // module field.
        controller.triggerChangeEvent(new ValueChangeEvent(field, "", module));
    }

    @Test
    public void workDoneRuleGeneratesPerTransactionInBatch() {
        // Clears request state left by an earlier test so the controller is built outside a faces
        // request.
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        ModuleBean bean = new ModuleBean();
        ModuleController controller = (ModuleController) ViewController.create(bean,
                Map.of("menuCode", "accDFE", "beId", "1"));
        controller.bind(bean);
        // Exactly one PjmAccDFEListener must be registered, so its handler runs once per change.
        assertEquals(1, controller.getAllListeners(PjmAccDFEListener.class).size());
        SqlTable rule = controller.getEntity().getMainData();

        // Batch generation by module is set first so the later picks show whether the listener
        // overrides the user's choice or keeps it.
        rule.setValue(1, "genModel", true);
        rule.setValue(1, "batchOption", "module");
        // extjl belongs to another module, so both choices must survive the pick.
        pickModule(controller, rule, "extjl");
        assertTrue(rule.getBoolean(1, "genModel"));
        assertEquals("module", rule.getString(1, "batchOption"));

        // Picking wdap makes the listener clear genModel and switch batchOption to transaction.
        pickModule(controller, rule, "wdap");
        assertFalse(rule.getBoolean(1, "genModel"));
        assertEquals("transaction", rule.getString(1, "batchOption"));
    }
}
