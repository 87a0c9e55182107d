/*
 * Runs the project contract and variation order screen beans against a test database, with JNDI
 * answered by an in-process Naming factory. The @BeforeClass method seeds one row per looked-up
 * record and points JNDI at that factory. Each test then resets the faces state, sets user 1 and
 * creates a controller for a menu code with beId 1. It calls enter() to make the bean current,
 * drives table events, cell edits or actions, and releases the controller in a finally block. The
 * assertions read the bean's entity tables afterwards.
 */
package com.zaldator.erp.pjm.bean.view.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.pjm.ejb.eao.bean.PjmBaseEJB;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.PageRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

import javax.faces.context.FacesContext;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * A project's remarks as the screens use them: a member of the project contract (pjmf) takes the staff typed into
 * the member grid with the staff's remarks (remstaff); a variation order's Load remarks (voBean, answered yes) takes
 * its project's remarks, penalty, insurance and termination, as the project contract saved them (rempj), into its
 * own remarks (remvo). A contact typed for the project's customer takes the contact's details (contactpj), and a
 * new important date gets the footer key that its related parties are saved under. Add above and Add below on the
 * root of the cost tree (costpj) add no row, as the tree's rule says; on the price tree (pricepj) a row added above
 * Fitout (2) and one added below Shell (1) are numbered in order, as on the cost tree.
 */
public class ProjectRemarksScreenTest {

    /**
     * The name of the database that is created before the tests and dropped after them.
     */
    private static final String DB = "erp_test_pj_remarks";

    /** JNDI of the test: the entity, search and project services; the program's other services are not there. */
    public static class Naming implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            // The proxy Context only answers lookup; every other Context method returns null.
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                    (proxy, method, args) -> {
                        // Each branch matches on a substring of the name. MacSearchEJB must be
                        // tested before SearchEJB, because "MacSearchEJB" also contains
                        // "SearchEJB" and would otherwise get a plain SearchEJB.
                        if (method.getName().equals("lookup") && args[0].toString().contains("CawEntityCurdAction")) {
                            return new CawEntityCurdAction() {
                                @Override
                                public EntityResult createEntity(SeCreateParam param) {
                                    EntityResult result = new EntityResult();
                                    result.setEntity(new SqlEntityEAO().newEntity(param));
                                    return result;
                                }
                            };
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("MacSearchEJB")) {
                            return searchService();
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("SearchEJB")) {
                            return new SearchEJB();
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("ProjectBaseEJB")) {
                            // The project service's search field is set in an instance initializer
                            // to a freshly wired search service.
                            return new PjmBaseEJB() {
                                {
                                    search = searchService();
                                }
                            };
                        }
                        // Any other name fails with NameNotFoundException, so code that needs
                        // another service fails at lookup rather than getting null.
                        if (method.getName().equals("lookup")) {
                            throw new NameNotFoundException(args[0].toString());
                        }
                        return null;
                    });
        }
    }

    /**
     * Each call builds a new MacSearchEJB with its own SearchEJB and SqlTableCurdEAO, so lookups
     * share no instance.
     */
    private static MacSearchEJB searchService() {
        return new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        };
    }

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        // The seeded keys match the tests: rempj hId 7 is the pjId the variation order is given.
        // Staff id 4 is the record behind code ST4, with remstaff hId 4. Customer hId 9 is the
        // cusId set before contact FC1 is typed.
        CawDs.runUpdate("insert into rempj (hId, remarks, penalty, insurance, termination)"
                + " values (7, 'Dry season only', 'CHF 900 a day', 'All risks CHF 5M', '60 days notice')");
        CawDs.runUpdate("insert into staff (id, code, `desc`, email) values (4, 'ST4', 'Kofi Larbi', 'kofi@site.example')");
        CawDs.runUpdate("insert into remstaff (hId, remarks) values (4, 'HV ticket')");
        CawDs.runUpdate("insert into cust (hId, code, man, tel, ce01Module) values (9, 'FC1', 'Ingrid Dahl', '55 31 20 00', 'cus')");
        // Set after the inserts, so JNDI lookups made from now on use the Naming factory above.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void memberTakesTheStaffTypedWithItsRemarks() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        ProjectContractBean bean = new ProjectContractBean();
        // Controller for the project contract menu pjmf in business entity 1.
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "pjmf", "beId", "1"));
        controller.bind(bean);
        EditTable members = new EditTable();
        members.setId("memberTable");
        members.setTableName("memberpj");
        // enter() returns the controller that was current before. Releasing it in finally restores
        // that one even when an assertion fails.
        ViewController previous = controller.enter();
        try {
            // After addRow on an empty member grid, row 1 is the new row.
            bean.getTableModel("memberpj").triggerTableEvent(members, TableAction.ActionType.addRow);
            members.setCellRowid(bean.getTableModel("memberpj").getRowId(1));
            members.setCellColumnName("staffId");
            // The code ST4 is typed into staffId; true means the cell accepted it. The stored
            // staffId becomes 4, the id of ST4, and name and remarks are filled from staff and
            // remstaff.
            assertTrue(members.changeCell("ST4", false));
        } finally {
            ViewController.release(previous);
        }
        SqlTable memberpj = bean.getEntity().getData("memberpj");
        assertEquals(4, memberpj.getLong(1, "staffId"));
        assertEquals("Kofi Larbi", memberpj.getString(1, "name"));
        assertEquals("HV ticket", memberpj.getString(1, "remarks"));
    }

    @Test
    public void contactTypedTakesItsDetailsAndImportantDateGetsItsKey() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        ProjectContractBean bean = new ProjectContractBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "pjmf", "beId", "1"));
        controller.bind(bean);
        EditTable contacts = new EditTable();
        contacts.setId("contactpj");
        contacts.setTableName("contactpj");
        EditTable dates = new EditTable();
        dates.setId("impDatesTable");
        dates.setTableName("impdatespj");
        ViewController previous = controller.enter();
        try {
            // The customer is set to 9 before the contact is typed, so FC1 is looked up against
            // that customer.
            bean.getMainData().setValue(1, "cusId", 9L);
            bean.getTableModel("contactpj").triggerTableEvent(contacts, TableAction.ActionType.addRow);
            contacts.setCellRowid(bean.getTableModel("contactpj").getRowId(1));
            contacts.setCellColumnName("contactId");
            assertTrue(contacts.changeCell("FC1", false));
            bean.getTableModel("impdatespj").triggerTableEvent(dates, TableAction.ActionType.addRow);
        } finally {
            ViewController.release(previous);
        }
        SqlTable contactpj = bean.getEntity().getData("contactpj");
        assertEquals("FC1", contactpj.getString(1, "code"));
        assertEquals("Ingrid Dahl", contactpj.getString(1, "man"));
        assertEquals("55 31 20 00", contactpj.getString(1, "tel"));
        // The first important date's footer key is compared trimmed, so padding in the stored
        // value does not matter.
        assertEquals("1", bean.getEntity().getData("impdatespj").getString(1, "footerKey").trim());
    }

    @Test
    public void noRowIsAddedAboveOrBelowTheRootOfTheCostTree() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        ProjectContractBean bean = new ProjectContractBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "pjmf", "beId", "1"));
        controller.bind(bean);
        EditTable tree = new EditTable();
        tree.setId("costpj");
        tree.setTableName("costpj");
        ViewController previous = controller.enter();
        try {
            // Row 1 is the root, the only row of a new contract's cost tree.
            tree.setCellRowid(bean.getTableModel("costpj").getRowId(1));
            bean.actionPerformed(new ViewActionEvent(tree, tree, "addRowForTreeCurUp"));
            bean.actionPerformed(new ViewActionEvent(tree, tree, "addRowForTreeCurDown"));
        } finally {
            ViewController.release(previous);
        }
        // Still only the root, so neither Add above nor Add below added a row.
        assertEquals(1, bean.getEntity().getData("costpj").size());
    }

    @Test
    public void rowsAddedAboveAndBelowOnThePriceTreeAreNumberedInOrder() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        ProjectContractBean bean = new ProjectContractBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "pjmf", "beId", "1"));
        controller.bind(bean);
        EditTable tree = new EditTable();
        tree.setId("pricepj");
        tree.setTableName("pricepj");
        // Taken once before the edits; the assertions rely on this table showing every change the
        // bean makes.
        SqlTable pricepj = bean.getEntity().getData("pricepj");
        ViewController previous = controller.enter();
        try {
            // Each pass selects root row 1, adds a row and names the last row. That leaves root
            // (1), Shell (2), Fitout (3).
            for (String desc : new String[] {"Shell", "Fitout"}) {
                tree.setCellRowid(bean.getTableModel("pricepj").getRowId(1));
                bean.getTableModel("pricepj").triggerTableEvent(tree, TableAction.ActionType.addRow);
                pricepj.setString(pricepj.size(), "bDesc", desc);
            }
        } finally {
            ViewController.release(previous);
        }
        // the request of the page that shows the tree, whose grid the tree's commands find
        PageRequest.open(tree);
        // A second enter, made after the page request is open, for the tree commands.
        previous = controller.enter();
        try {
            // Add above Fitout (row 3) gives root, Shell, new, Fitout. Add below Shell (row 2)
            // then gives root, Shell (2), new (3), new (4), Fitout (5).
            tree.setCellRowid(bean.getTableModel("pricepj").getRowId(3));
            bean.actionPerformed(new ViewActionEvent(tree, tree, "addRowForTreeCurUp"));
            tree.setCellRowid(bean.getTableModel("pricepj").getRowId(2));
            bean.actionPerformed(new ViewActionEvent(tree, tree, "addRowForTreeCurDown"));
        } finally {
            ViewController.release(previous);
            // Also releases the current faces context, so later tests do not inherit it.
            FacesContext.getCurrentInstance().release();
        }
        assertEquals("Shell", pricepj.getString(2, "bDesc"));
        assertEquals("Fitout", pricepj.getString(5, "bDesc"));
        // Rows 2 to 5 must carry levelNo "1" to "4", one higher each row down.
        for (int row = 2; row <= 5; row++) {
            assertEquals(String.valueOf(row - 1), pricepj.getString(row, "levelNo"));
        }
    }

    @Test
    public void variationOrderTakesItsProjectsRemarks() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        VariationOrderBean bean = new VariationOrderBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "voBean", "beId", "1"));
        controller.bind(bean);
        ViewController previous = controller.enter();
        try {
            // Project 7 is the one whose rempj row was seeded.
            bean.getMainData().setValue(1, "pjId", 7L);
            // Called directly, the step that follows a yes to the Load remarks prompt.
            bean.readProjectRemInfo();
        } finally {
            ViewController.release(previous);
        }
        SqlTable remvo = bean.getEntity().getData("remvo");
        assertEquals("Dry season only", remvo.getString(1, "remarks"));
        assertEquals("CHF 900 a day", remvo.getString(1, "penalty"));
        assertEquals("All risks CHF 5M", remvo.getString(1, "insurance"));
        assertEquals("60 days notice", remvo.getString(1, "termination"));
    }
}
