/*
 * Checks, on the user screen, that the customer portal contact field turns a typed contact code
 * into the id of one of the chosen customer's contacts, and refuses another customer's contact.
 * The database holds customers 1 and 2 with one cus contact each. The test binds a UserBean screen
 * inside a page request, sets cusrnpCustomer to 1 and calls the screen's field converter while the
 * screen is current.
 */
package com.zaldator.erp.cusrnp.bean.view.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ScreenView;
import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.module.UserBean;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.erp.ac.bean.view.module.AcRepcnScreenTest;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.PageRequest;
import com.zaldator.web.component.lookup.LookupField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;
import javax.naming.Context;

/**
 * The customer portal user's contact (user.cusrnpCustomerCP) looks up the contacts of the user's customer: a typed
 * contact code gives the contact's id, another customer's contact is refused.
 */
public class CusrnpUserListenerTest {

    private static final String DB = "erp_test_cusrnp_user";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        // Naming lookups go through the initial context factory that AcRepcnScreenTest supplies.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, AcRepcnScreenTest.Naming.class.getName());
        CawDs.runUpdate("insert into cus (id, code) values (1, 'C1'), (2, 'C2');"
                + " insert into cust (id, hId, code, man, ce01Module) values (5, 1, 'ADA', 'Ada', 'cus'), (6, 2, 'CAL', 'Cal', 'cus')");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void portalUsersContactIsACodeOfItsCustomersContacts() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        UserBean bean = new UserBean();
        ModuleController screen = (ModuleController) ViewController.create(bean, Map.of("menuCode", "user", "beId", "1"));
        // the screen's page request (the listener asks its view for the user bean)
        PageRequest.open();
        try {
            screen.bind(bean);
        } finally {
            // Released in finally, so a failing bind does not leave this Faces context current.
            FacesContext.getCurrentInstance().release();
        }
        // Customer 1 owns contact ADA (id 5), and CAL (id 6) belongs to customer 2.
        bean.getMainData().setLong(1, "cusrnpCustomer", 1);
        LookupField contact = new LookupField();
        contact.setId("user_cusrnpCustomerCP");
        // The lookup type comes from the screen view's definition for user.cusrnpCustomerCP.
        // cawType Long makes the converter return a Long id.
        contact.setLookupType(ScreenView.lookupType("user", "cusrnpCustomerCP"));
        contact.getAttributes().put("cawType", Long.class);
        ScreenView.FieldConverter converter = new ScreenView.FieldConverter();
        // enter makes the screen current so the converter sees its data. The previous controller
        // is restored in finally.
        ViewController previous = screen.enter();
        try {
            assertEquals(5L, converter.getAsObject(null, contact, "ADA"));
            try {
                converter.getAsObject(null, contact, "CAL");
                fail("another customer's contact was taken");
            } catch (ConverterException e) {
                // The refusal also leaves exactly one Faces message.
                assertEquals(1, FacesAssistant.getCurrentInstance().getMessages().size());
            }
        } finally {
            ViewController.release(previous);
        }
    }
}
