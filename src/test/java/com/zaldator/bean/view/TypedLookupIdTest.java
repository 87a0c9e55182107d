/*
 * Checks that a lookup field accepts a typed id only when its lookup lists that record. Two
 * departments with ids 1 and 2 are seeded, and the unit module screen is entered just long enough
 * to show the inter-company dialog for entity 1, module arTran and debtor true. A dialog
 * controller is then created from the dialog's key, so it gets those parameters, and a bare beId
 * lookup field is converted while that controller is current. Id 2 is accepted and id 1, the
 * source entity, is refused with a ConverterException and one message.
 */
package com.zaldator.bean.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.erp.ac.bean.view.dialog.EditInterAcBean;
import com.zaldator.erp.ac.bean.view.module.AcRepcnScreenTest;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.Map;

import javax.faces.convert.ConverterException;
import javax.naming.Context;

/**
 * A lookup field takes a typed id only where its lookup lists the record: the inter-company dialog of entity 1's AR
 * transaction (editInterAc) lists the other entities, so entity 1's id typed is refused and entity 2's is taken.
 */
public class TypedLookupIdTest {

    private static final String DB = "erp_test_typed_id";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, AcRepcnScreenTest.Naming.class.getName());
        // Ids 1 and 2 are the two candidates; with beId 1 as the dialog's entity, only id 2 should
        // be listed.
        CawDs.runUpdate("insert into dept (id, code, `desc`, beDept) values (1, 'E1', 'One', 1), (2, 'E2', 'Two', 1)");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aTypedIdCountsOnlyWhereTheLookupListsItsRecord() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        ModuleBean opener = new ModuleBean();
        ModuleController screen = (ModuleController) ViewController.create(opener, Map.of("menuCode", "unit", "beId", "1"));
        screen.bind(opener);
        CawDialog interAc = new CawDialog("/view/erp/ac/dialog/editInterAc.faces", "editInterAc");
        interAc.addParam("beId", 1L);
        interAc.addParam("module", "arTran");
        interAc.addParam("isDebtor", true);
        // The opener screen has to be current while the dialog is shown, and is released straight
        // afterwards.
        ViewController previous = screen.enter();
        try {
            WebUtil.showDialog(interAc);
        } finally {
            ViewController.release(previous);
        }
        EditInterAcBean bean = new EditInterAcBean();
        // The dialogId parameter carries the key of the dialog shown above, linking this
        // controller to its beId, module and isDebtor parameters.
        ViewController dialog = ViewController.create(bean, Collections.singletonMap("dialogId", interAc.getKey()));
        dialog.bind(bean);
        LookupField entity = new LookupField();
        entity.setId("beId");
        entity.setLookupType("beId");
        ScreenView.FieldConverter converter = new ScreenView.FieldConverter();
        previous = dialog.enter();
        try {
            // An accepted id comes back as the text "2", unconverted.
            assertEquals("2", converter.getAsObject(null, entity, "2"));
            try {
                converter.getAsObject(null, entity, "1");
                fail("the source entity's id was taken");
            } catch (ConverterException e) {
                // A refused id produces exactly one message on the current instance as well as the
                // exception.
                assertEquals(1, FacesAssistant.getCurrentInstance().getMessages().size());
            }
        } finally {
            ViewController.release(previous);
        }
    }
}
