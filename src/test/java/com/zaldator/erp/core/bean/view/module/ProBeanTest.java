/*
 * Builds a throwaway database holding one product with one price in unit 1 and one movement, binds
 * the EJBs the product screen looks up by name, then opens the screen for product 5 and drives its
 * price grid. The bind step runs inside a hand-made FacesContext that is installed as the current
 * instance and released in a finally block, so no context is left behind for later tests. After a
 * price row is added, the test checks the default effective date that reSetDefPriceEffDate sets
 * and which typed dates the grid's changeCell accepts. The controller is entered around those
 * calls and the previous one is restored afterwards.
 */
package com.zaldator.erp.core.bean.view.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.bean.ProEJB;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.local.ProLocal;
import com.zaldator.erp.core.share.server.ProStkMthProcessor;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.rfws.WsFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.faces.context.PartialViewContext;
import javax.faces.context.PartialViewContextWrapper;

/** A new price of a unit that transactions used starts after the unit's last transaction date. */
public class ProBeanTest {

    /**
     * Per-class database name; setUp creates it and tearDown drops it, so both must use this one
     * constant.
     */
    private static final String DB = "erp_test_pro_bean";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestNaming.bind("CawEntityCurdAction", CawEntityCurdAction.class, new CawEntityCurdAction());
        TestNaming.bind("ce01_core/ProEJB", ProLocal.class, new ProEJB());
        // The anonymous subclass sets its search and curdEAO fields in an instance initializer,
        // since no container injects them in this test.
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        });
        // no REST service answers
        System.setProperty(WsFactory.ROOT_SETTING, "http://127.0.0.1:9/erp/rfws");
        // the stock methods that the screen offers
        ConfigUtil.addProcessorClasses(Arrays.asList(ProStkMthProcessor.class));
        // Registration and running are separate steps; the processor class added on the line
        // before is run by this call.
        ConfigUtil.runProcessors(null);
        // product 5 priced in unit 1 (PCS) from 2024-01-01, moved last on 2024-03-10
        CawDs.runUpdate("insert into unit (id, code) values (1, 'PCS');"
                + " insert into pro (id, code) values (5, 'P5'); insert into proco (hId) values (5);"
                + " insert into price (id, hId, itemNo, unitId, ratioN, ratioD, effDate) values (71, 5, 1, 1, 1, 1, '2024-01-01');"
                + " insert into promovement (proId, unitId, qty, tDate) values (5, 71, 2, '2024-03-10')");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Clears the setting so later test classes in the same JVM do not inherit the unreachable
        // service address.
        System.clearProperty(WsFactory.ROOT_SETTING);
        TestDatabase.drop(DB);
    }

    @Test
    public void aNewPriceOfAUsedUnitTakesNoDateUpToItsLastTransaction() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        // The user with uid 1 is in place before the bean and its controller are created.
        CawContext.setUser(user);
        ProBean bean = new ProBean();
        // The id 5 matches the product inserted in setUp, so binding loads that product with its
        // single price row.
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "pro", "beId", "1", "id", "5"));
        // the request of the product screen's page
        Map<Object, Object> attributes = new HashMap<>();
        // Each getViewMap call returns a new empty map, so nothing stored in the view map survives
        // from one call to the next.
        UIViewRoot root = new UIViewRoot() {
            @Override
            public Map<String, Object> getViewMap(boolean create) {
                return new HashMap<>();
            }
        };
        // Methods not overridden here delegate to the null wrapped context and would throw, so the
        // wrapper answers only what it overrides.
        new FacesContextWrapper(null) {
            {
                // Set in the initializer, so FacesContext.getCurrentInstance returns this wrapper
                // as soon as it is constructed and during bind.
                setCurrentInstance(this);
            }

            @Override
            public ExternalContext getExternalContext() {
                return new ExternalContextWrapper(null) {
                    @Override
                    public Map<String, String> getRequestParameterMap() {
                        // An empty parameter map and a null request stand for a page request that
                        // posts no parameters.
                        return Map.of();
                    }

                    @Override
                    public Object getRequest() {
                        return null;
                    }
                };
            }

            @Override
            public UIViewRoot getViewRoot() {
                return root;
            }

            @Override
            public Map<Object, Object> getAttributes() {
                // Unlike the view map, this one map is returned on every call, so attributes set
                // during bind stay visible for its duration.
                return attributes;
            }

            @Override
            public PartialViewContext getPartialViewContext() {
                return new PartialViewContextWrapper(null) {
                    @Override
                    public boolean isAjaxRequest() {
                        // Reporting no ajax request makes bind treat this as a full page request.
                        return false;
                    }
                };
            }

            @Override
            public void release() {
                // Clearing the current instance here is what the finally block below relies on to
                // leave no context behind.
                setCurrentInstance(null);
            }
        };
        try {
            controller.bind(bean);
        } finally {
            FacesContext.getCurrentInstance().release();
        }
        // The table holds only the row inserted in setUp, priced from 2024-01-01.
        SqlTable price = bean.getEntity().getData("price");
        assertEquals(1, price.size());
        EditTable grid = new EditTable();
        // The grid's id and table name match the bean's price table model, so its events reach
        // that model.
        grid.setId("price");
        grid.setTableName("price");
        // enter returns the controller that was active before; it is restored in the finally block
        // below.
        ViewController previous = controller.enter();
        try {
            // The added row becomes row 2 of the price table.
            bean.getTableModel("price").triggerTableEvent(grid, TableAction.ActionType.addRow);
            price.setValue(2, "unitId", 1L);
            // a new unit's default date moves past the last transaction
            price.setValue(2, "effDate", DateLib.createDateWithFormat("2024-02-01", "yyyy-MM-dd"));
            // Row 2 is given 2024-02-01, which is before the movement of 2024-03-10; the expected
            // result is the day after that movement, 2024-03-11.
            bean.reSetDefPriceEffDate(price, 2);
            assertEquals("2024-03-11", DateLib.dateToString((Date) price.getValue(2, "effDate")));
            // a typed date on the last transaction's day is refused, the day after is taken
            grid.setCellRowid(bean.getTableModel("price").getRowId(2));
            grid.setCellColumnName("effDate");
            // changeCell reports whether the typed value was taken; 2024-03-10 is the movement's
            // own day, while 2024-03-12 lies after it.
            assertFalse(grid.changeCell("2024-03-10", false));
            assertTrue(grid.changeCell("2024-03-12", false));
        } finally {
            // Restores the controller returned by enter, even when an assertion fails.
            ViewController.release(previous);
        }
    }
}
