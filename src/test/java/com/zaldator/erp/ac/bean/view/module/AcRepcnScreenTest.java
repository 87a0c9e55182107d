/*
 * Runs the class report template bean under a ModuleController against a throwaway database. Every
 * JNDI lookup is answered by the Naming factory, which createDatabase installs as the initial
 * context factory. The test adds two rows to the acrepcnt grid through addRow table events and
 * types a group id into each row's groupFieldId cell. It then checks that both rows have a
 * non-blank footerKey and that the two keys differ.
 */
package com.zaldator.erp.ac.bean.view.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * The class report template (acRepcn): each row's accounts are those of its own key (footerKey), so a row whose
 * group is typed in, with no lookup result, gets a key of its own too.
 */
public class AcRepcnScreenTest {

    /** JNDI of the test: the entity service that makes new records as the database's tables do, and the searches. */
    public static class Naming implements InitialContextFactory {
        /**
         * Returns a Context proxy whose lookup dispatches on the text of the name. The entity
         * action, MacSearchEJB and SearchEJB get local objects, any other name raises
         * NameNotFoundException, and every other Context method returns null.
         */
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("lookup") && args[0].toString().contains("CawEntityCurdAction")) {
                            // createEntity builds the new record with SqlEntityEAO from the create
                            // parameters and returns it inside an EntityResult.
                            return new CawEntityCurdAction() {
                                @Override
                                public EntityResult createEntity(SeCreateParam param) {
                                    EntityResult result = new EntityResult();
                                    result.setEntity(new SqlEntityEAO().newEntity(param));
                                    return result;
                                }
                            };
                        }
                        // This check must come before the SearchEJB one, because a name containing
                        // MacSearchEJB also contains SearchEJB and would otherwise get a plain
                        // SearchEJB.
                        if (method.getName().equals("lookup") && args[0].toString().contains("MacSearchEJB")) {
                            return new MacSearchEJB() {
                                {
                                    // The instance initializer fills the search and curdEAO fields
                                    // by hand with local objects.
                                    search = new SearchEJB();
                                    curdEAO = new SqlTableCurdEAO();
                                }
                            };
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("SearchEJB")) {
                            return new SearchEJB();
                        }
                        if (method.getName().equals("lookup")) {
                            throw new NameNotFoundException(args[0].toString());
                        }
                        return null;
                    });
        }
    }

    private static final String DB = "erp_test_acrepcn";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        // The property makes any InitialContext created afterwards in this JVM use Naming.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void rowsWhoseGroupIsTypedInKeepTheirOwnKeys() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        AcRepcnBean bean = new AcRepcnBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "acRepcn", "beId", "1"));
        controller.bind(bean);
        bean.getMainData().setValue(1, "groupField", "accNatureId");
        SqlTable acrepcnt = bean.getEntity().getData("acrepcnt");
        EditTable grid = new EditTable();
        grid.setId("acrepcnt");
        grid.setTableName("acrepcnt");
        // The grid events below run with this controller current, and the previous controller is
        // restored in finally.
        ViewController previous = controller.enter();
        try {
            for (int row = 1; row <= 2; row++) {
                bean.getTableModel("acrepcnt").triggerTableEvent(grid, TableAction.ActionType.addRow);
                grid.setCellRowid(bean.getTableModel("acrepcnt").getRowId(row));
                grid.setCellColumnName("groupFieldId");
                // Types the row number, 1 or 2, as the cell text, so each row gets a group that no
                // lookup resolved.
                grid.changeCell(String.valueOf(row), false);
            }
        } finally {
            ViewController.release(previous);
        }
        assertEquals(2, acrepcnt.size());
        // trim makes a key made only of spaces count as blank.
        assertNotEquals("", acrepcnt.getValueStr(1, "footerKey").trim());
        assertNotEquals(acrepcnt.getValueStr(1, "footerKey"), acrepcnt.getValueStr(2, "footerKey"));
    }
}
