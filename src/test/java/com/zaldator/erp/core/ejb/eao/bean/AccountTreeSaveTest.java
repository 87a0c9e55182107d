/*
 * Drives the account tree screen for menu coaSet the way a user would. A ModuleController built
 * around AccountTreeBean reads chart-of-accounts set 1, which fills the bean's tree table with
 * account 3100. One test ticks profitLoss on that row, saves it through AccountTreeEJB.saveTree,
 * and checks that the stored row kept slmId 5. The other adds a grid row on the last account and
 * checks the new row's parent, level and equity flag. Both tests depend on the naming bindings,
 * the reference cache and the rows set up once in createDatabase.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.bean.general.access.AccessControlEJB;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.localinterface.AccessControlLocal;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.bean.view.module.AccountTreeBean;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.ejb.eao.search.slave.AccountSlave;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/**
 * The chart of accounts tree (menu coaSet): an account's profit and loss ticked in the tree that the screen built is
 * saved with the tree (AccountTreeEJB.saveTree, as its Save runs it), keeping the account's settlement method.
 */
public class AccountTreeSaveTest {

    private static final String DB = "erp_test_acctree";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        // Each service that the screen and the EJBs look up by name is bound before any controller
        // exists. The MacSearchEJB binding gets both its search and curdEAO fields in its
        // initializer.
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
        TestNaming.bind("ce01_core/AccountSlave", SearchSlave.class, new AccountSlave());
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        });
        TestNaming.bind("CawEntityCurdAction", CawEntityCurdAction.class, new CawEntityCurdAction());
        TestNaming.bind("AccessControlEJB", AccessControlLocal.class, new AccessControlEJB());
        // the accounts' references the start caches (ErpConfigurationEJB), read where a query EJB is bound
        ChaccFkUtil.initChaccFK();
        // Set 1 holds one account, 3100, at level 1, with nature 3 (equity 1) and settlement
        // method 5. The second test relies on the equity flag and the first on slmId 5 surviving
        // the save.
        CawDs.runUpdate("insert into coaset (id, code) values (1, 'COA1');"
                + " insert into accnatureconfigt (id, hId, code, equity) values (3, 1, 'EQ', 1);"
                + " insert into chacc (id, code, `desc`, coaSetId, accNatureId, accLvl, slmId) values (1, '3100', 'Retained', 1, 3, 1, 5)");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aTickedProfitAndLossIsSavedWithTheTree() {
        // Resets the assistant's request state and puts user 1 on the context before the
        // controller is created.
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        AccountTreeBean bean = new AccountTreeBean();
        // Binding the controller to the bean makes the bean's tree table the one readRecord fills,
        // so taking the reference before the read is fine.
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "coaSet"));
        controller.bind(bean);
        SqlTable tree = bean.getAccTree();
        // enter makes this controller current and returns the one it replaced; release in finally
        // restores that one even if readRecord throws.
        ViewController previous = controller.enter();
        try {
            controller.readRecord(1);
        } finally {
            ViewController.release(previous);
        }
        // the tick in the tree's grid, as the screen takes it (valueChange: the row is modified)
        int row = tree.size();
        // The last row of the tree is account 3100, and this assertion guards the row choice
        // before the row is edited.
        assertEquals("3100", tree.getString(row, "code"));
        tree.setValue(row, "profitLoss", true);
        // Setting modified as well as profitLoss mirrors what the grid's value change does to the
        // row.
        tree.setValue(row, "modified", true);
        AccountTreeEJB ejb = new AccountTreeEJB();
        // The EJB's search and curdEJB fields are assigned by hand, with the same field setup as
        // the bound MacSearchEJB.
        ejb.search = new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        };
        ejb.curdEJB = new CawEntityCurdAction();
        // The test treats a "-1" key in saveTree's result map as a failed save.
        assertFalse(ejb.saveTree(1, tree, new HashMap<>()).containsKey("-1"));
        // Reading the row back checks both that profitLoss was stored and that slmId 5 was not
        // cleared by the save.
        SqlTable saved = CawDs.getSqlResult("select profitLoss, slmId from chacc where id = 1");
        assertEquals(true, saved.getBoolean(1, "profitLoss"));
        assertEquals(5, saved.getLong(1, "slmId"));
    }

    @Test
    public void anAccountAddedInTheTreeIsAChildOfTheSelectedAccount() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        AccountTreeBean bean = new AccountTreeBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "coaSet"));
        controller.bind(bean);
        SqlTable tree = bean.getAccTree();
        ViewController previous = controller.enter();
        try {
            controller.readRecord(1);
            // the grid's add row on the selected account, as the screen posts it (the grid of table chacc)
            EditTableModel model = controller.getTableModel("chacc");
            model.setTable(tree);
            EditTable grid = new EditTable();
            grid.setTableName("chacc");
            grid.setCellRowid(model.getRowId(tree.size()));
            // triggerTableEvent must report the addRow action as handled.
            assertTrue(model.triggerTableEvent(grid, TableAction.ActionType.addRow));
        } finally {
            ViewController.release(previous);
        }
        // The new row is appended last, so row - 1 is account 3100. The child must take that row's
        // tree_id as parentId, sit one level deeper, and carry the equity flag.
        int row = tree.size();
        // a child of account 3100 (the last row) under the equity nature, of the type that the tree saves
        assertEquals("account", tree.getString(row, "type"));
        assertEquals(tree.getInteger(row - 1, "tree_id"), tree.getInteger(row, "parentId"));
        assertEquals(tree.getInteger(row - 1, "level") + 1, tree.getInteger(row, "level"));
        assertTrue(tree.getBoolean(row, "isEquityItem"));
    }
}
