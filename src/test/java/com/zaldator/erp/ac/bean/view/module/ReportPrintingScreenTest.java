package com.zaldator.erp.ac.bean.view.module;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.ui.application.FacesAssistant;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

import javax.naming.Context;

/**
 * The template print (menu acReportPrinting, module prtacrep) runs AcRepPrintSettingListener, which prepares its filters
 * as it opens, on the first entity of its list: one with no analysis-code setting rows (its entity file not saved) opens
 * with no analysis-code field shown.
 */
public class ReportPrintingScreenTest {

    private static final String DB = "erp_test_acrepprint";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, AcRepcnScreenTest.Naming.class.getName());
        CawDs.runUpdate("insert into dept (id, code, `desc`, beDept) values (7, 'A7BE', 'No entity file', 1)");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void opensOnAnEntityWithoutAnalysisCodeSettings() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        AcReportPrintingBean bean = new AcReportPrintingBean();
        FrameController controller = (FrameController) ViewController.create(bean,
                Map.of("menuCode", "acReportPrinting", "beId", "7"));
        controller.bind(bean);
        assertEquals(7L, bean.getBeId());
    }
}
