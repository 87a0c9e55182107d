package com.zaldator.erp.prq.bean.view.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.erp.pjm.bean.view.module.ProjectRemarksScreenTest;
import com.zaldator.ui.application.FacesAssistant;

import java.util.Map;

import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A requisition result (prqResult) reopened: a demand line saved completed stays so, the others can be completed. */
public class PrqResultBeanTest {

    private static final String DB = "erp_test_prq_result";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into prqmainresult (id, beId, code, createUid) values (4, 1, 'PRQR-4', 1);"
                + " insert into prqdemandt (hId, beId, proId, qty, completed) values (4, 1, 6, 3, 1), (4, 1, 9, 8, 0)");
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
        ViewController.create(bean, Map.of("menuCode", "prqResult", "beId", "1", "id", "4")).bind(bean);
        assertEquals(6, bean.getEntity().getData("prqdemandt").getLong(1, "proId"));
        assertFalse(bean.footerCellEditable("prqdemandt", 1, "completed"));
        assertTrue(bean.footerCellEditable("prqdemandt", 2, "completed"));
    }
}
