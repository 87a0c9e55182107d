/*
 * Opens the acReportPrinting screen for entity 7, which has a department row but no analysis-code
 * settings, and checks that AcReportPrintingBean binds to that entity. A second test seeds an
 * analysis-code setting that draws on customers and builds the analysis codes. It then opens the
 * lookup named by the page's "..." command for code 4 and reads the codes the lookup dialog lists.
 * Both tests share one scratch database, and the second test's inserts stay in it.
 */
package com.zaldator.erp.ac.bean.view.module;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.LookupDialogBean;
import com.zaldator.bean.view.ScreenView;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.ejb.eao.bean.AcInitialized;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;

/**
 * The template print (menu acReportPrinting, module prtacrep) runs AcRepPrintSettingListener, which prepares its filters
 * as it opens, on the first entity of its list: one with no analysis-code setting rows (its entity file not saved) opens
 * with no analysis-code field shown. The "..." of an analysis code's filter lists the records of the code's source.
 */
public class ReportPrintingScreenTest {

    /**
     * Scratch database shared by both tests and dropped after the class.
     */
    private static final String DB = "erp_test_acrepprint";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, AcRepcnScreenTest.Naming.class.getName());
        // Entity 7 exists only as a dept row, so any lookup of its entity file or settings finds
        // nothing.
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
        // The bean takes its entity from the beId parameter, here 7.
        assertEquals(7L, bean.getBeId());
    }

    @Test
    public void analysisCodeFilterListsTheCodesSource() throws Exception {
        // analysis code 4 takes customers (the analysis-code setting's source), as the start reads it
        CawDs.runUpdate("insert into aicodeconfig (id) values (1); insert into aicodesetting (hId, aiCode, source, selectCols)"
                + " values (1, 4, 'cus', 'code,desc'); insert into cus (id, code, `desc`) values (21, 'C1', 'Customer one'),"
                + " (22, 'C2', 'Customer two')");
        // The order matters: the setting rows are inserted first, then the globals are
        // initialised, then AcInitialized's private createAICode runs through reflection, so the
        // codes it builds include code 4 from the new row.
        CawGlobal.init();
        Method createAICode = AcInitialized.class.getDeclaredMethod("createAICode");
        createAICode.setAccessible(true);
        createAICode.invoke(new AcInitialized());
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        AcReportPrintingBean bean = new AcReportPrintingBean();
        FrameController controller = (FrameController) ViewController.create(bean,
                Map.of("menuCode", "acReportPrinting", "beId", "7"));
        controller.bind(bean);
        // the lookup that the page's "..." of Analy 4 opens
        Matcher command = Pattern.compile("listLookup:reportDto\\.#\\{f}\\.AI#\\{i}List:([^:]+):")
                .matcher(Files.readString(Path.of("src/main/webapp/view/acReportPrinting.xhtml")));
        // If the page has no such command, group(1) throws IllegalStateException and the test
        // fails there.
        command.find();
        CawDialog lookup = new CawDialog(ScreenView.LOOKUP_URL, "AIList41");
        lookup.addParam("lookupType", command.group(1).replace("#{i}", "4"));
        lookup.addParam("sourceId", "AIList41");
        lookup.addParam("from", "reportDto.filter.AI4List");
        // enter makes this controller current while the dialog is shown. The finally block hands
        // control back to the previous controller even if showDialog throws.
        ViewController previous = controller.enter();
        try {
            WebUtil.showDialog(lookup);
        } finally {
            ViewController.release(previous);
        }
        LookupDialogBean dialog = new LookupDialogBean();
        // The dialog bean finds the shown dialog through its key. Binding it runs the lookup whose
        // rows are read below.
        ViewController.create(dialog, Collections.singletonMap("dialogId", lookup.getKey())).bind(dialog);
        List<String> codes = new ArrayList<>();
        dialog.getRows().forEach(row -> codes.add(row.getString("code")));
        // Both seeded customers, in this order, show that the lookup reads from the code's source
        // table, cus.
        assertEquals(List.of("C1", "C2"), codes);
    }
}
