/*
 * Tests the result step of the customer bonus point adjustment after a search. Class setup creates
 * a test database and binds a search bean whose fields are set in its initializer. The test fills
 * the bean's programme options and balance table as the search left them, and stores a finished
 * long request result under a key. It then installs a hand-built FacesContext that returns that
 * key as the longReqKey request parameter and sends an afterSearch action to the bean. Afterwards
 * it checks the info table's running balance and the totals, worked from a 70 adjustment and a -25
 * one.
 */
package com.zaldator.erp.core.bean.view.module;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.ViewActionEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.component.html.HtmlCommandButton;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.faces.context.PartialViewContext;
import javax.faces.context.PartialViewContextWrapper;

/**
 * The customer bonus point adjustment (coreCusBpAdjust): the result step of a search (afterSearch, with the search's
 * longReqKey) lists the customer's lines of the search's first programme with their running balance and totals,
 * though the programme list, shown empty while the search ran, posted no programme.
 */
public class CusBpAdjustBeanTest {

    private static final String DB = "erp_test_cus_bp_adjust";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        // Bound under the name and interface it is looked up by; the initializer fills search and
        // curdEAO on this instance.
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        });
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void theResultOfASearchListsItsFirstProgrammesLines() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        CusBpAdjustBean bean = new CusBpAdjustBean();
        ViewController controller = ViewController.create(bean, Map.of("menuCode", "coreCusBpAdjust", "beId", "1"));
        controller.bind(bean);
        // what the search's work found: programme 5 with an adjustment of 70 and one of -25
        ComboOption programme = new ComboOption();
        programme.setValue(5L);
        bean.getRpOptionList().add(programme);
        SqlTable found = bean.getBalTable();
        // Each pair is bonusPt and direction for one adjust line of programme 5; direction -1
        // makes the second line count against the balance.
        for (double[] line : new double[][] {{70, 1}, {25, -1}}) {
            int row = found.addRow();
            found.setString(row, "action", "adjust");
            found.setLong(row, "rpId", 5L);
            found.setDouble(row, "bonusPt", line[0]);
            found.setInteger(row, "direction", (int) line[1]);
        }
        String key = "searchdata_test";
        // The stored result marks the work under this key as finished; the request parameter below
        // names the same key.
        LongRequestLib.putResult(key, true);
        // the programme list posted empty
        bean.setRpOptionId(0);
        // The button's id and the event's command are both afterSearch, the step under test.
        HtmlCommandButton showResult = new HtmlCommandButton();
        showResult.setId("afterSearch");
        Map<Object, Object> attributes = new HashMap<>();
        UIViewRoot root = new UIViewRoot();
        // The wrapper sets itself as the current instance from its initializer; it wraps null, so
        // any method the bean reaches that is not overridden here would fail when delegating.
        new FacesContextWrapper(null) {
            {
                setCurrentInstance(this);
            }

            @Override
            public ExternalContext getExternalContext() {
                return new ExternalContextWrapper(null) {
                    @Override
                    public Map<String, String> getRequestParameterMap() {
                        // The only request parameter is longReqKey, carrying the key the result
                        // was stored under.
                        return Map.of("longReqKey", key);
                    }
                };
            }

            @Override
            public UIViewRoot getViewRoot() {
                // The view root and the attribute map are created once outside, so every call gets
                // the same objects.
                return root;
            }

            @Override
            public Map<Object, Object> getAttributes() {
                return attributes;
            }

            @Override
            public PartialViewContext getPartialViewContext() {
                return new PartialViewContextWrapper(null) {
                    @Override
                    public boolean isAjaxRequest() {
                        // Reporting a non-Ajax request sends the action through the full-page
                        // path.
                        return false;
                    }
                };
            }

            @Override
            public void release() {
                // Release clears the current instance so no later test finds this context.
                setCurrentInstance(null);
            }
        };
        ViewController previous = controller.enter();
        try {
            // The action runs while the controller is entered.
            bean.actionPerformed(new ViewActionEvent(showResult, showResult, "afterSearch"));
        } finally {
            ViewController.release(previous);
            // This calls the overridden release, leaving no current context behind.
            FacesContext.getCurrentInstance().release();
        }
        SqlTable lines = bean.getInfoTable();
        // Both adjust lines of programme 5 are listed: the running balance is 70, then 70 − 25 =
        // 45.
        assertEquals(2, lines.size());
        assertEquals(70, lines.getDouble(1, "bonusPtBal"), 0);
        assertEquals(45, lines.getDouble(2, "bonusPtBal"), 0);
        // The adjustments net to 70 − 25 = 45, and with no other lines the balance total is the
        // same 45.
        assertEquals(45, bean.getTtlAdjust(), 0);
        assertEquals(45, bean.getTtlBalance(), 0);
    }
}
