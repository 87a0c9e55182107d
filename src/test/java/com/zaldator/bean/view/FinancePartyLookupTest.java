package com.zaldator.bean.view;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.erp.ac.bean.view.module.AcRepcnScreenTest;
import com.zaldator.erp.ac.bean.view.module.ArIniBean;
import com.zaldator.erp.ac.share.server.AITypeProcessor;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

/**
 * The party of a finance document (AIId): the bean names the search of the party's type (aiTypeLookupType), which
 * the screen's AIId field looks up, and the record picked there is the document's party.
 */
public class FinancePartyLookupTest {

    private static final String DB = "erp_test_aiid";

    /** Whether this test read the shipped party types, which it forgets again for the tests that read them after it. */
    private static boolean typesRead;

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, AcRepcnScreenTest.Naming.class.getName());
        // the shipped party types, as the start reads them
        typesRead = AITypeUtil.getAIType("cus") == null;
        if (typesRead) {
            new AITypeProcessor().process(null, ConfigUtil.readDocuments(AITypeProcessor.class.getClassLoader(), "/META-INF/aitype.xml"));
        }
        CawDs.runUpdate("insert into cus (id, code, `desc`) values (1, 'C1', 'Customer one'), (2, 'C2', 'Customer two')");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
        if (typesRead) {
            CawCache.remove("ac_aiType", "cus");
            CawCache.remove("ac_aiType", "ven");
        }
    }

    @Test
    public void openingInvoicesPartyIsPickedInTheLookupOfItsType() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        ArIniBean bean = new ArIniBean();
        ModuleController screen = (ModuleController) ViewController.create(bean, Map.of("menuCode", "arIni", "beId", "1"));
        screen.bind(bean);
        String lookupType = (String) screen.getVariable("aiTypeLookupType");
        assertEquals("cus", lookupType);
        CawDialog lookup = new CawDialog(ScreenView.LOOKUP_URL, "mainarini_AIId");
        lookup.addParam("lookupType", lookupType);
        lookup.addParam("sourceId", "mainarini_AIId");
        lookup.addParam("from", "AIId");
        lookup.setCallback(new ScreenView.FieldLookupCallback("mainarini_AIId", "mainarini", "AIId"));
        ViewController previous = screen.enter();
        try {
            WebUtil.showDialog(lookup);
        } finally {
            ViewController.release(previous);
        }

        // the user picks C2: the invoice's party, which its voucher and the receipts that load it read
        LookupDialogBean dialog = new LookupDialogBean();
        ViewController.create(dialog, Collections.singletonMap("dialogId", lookup.getKey())).bind(dialog);
        List<String> codes = new ArrayList<>();
        dialog.getRows().forEach(row -> codes.add(row.getString("code")));
        assertEquals(List.of("C1", "C2"), codes);
        dialog.pick(2);
        screen.fireDialogCallback(lookup.getKey());
        assertEquals(2L, bean.getMainData().getLong(1, "AIId"));
    }
}
