/*
 * Opens three screens against a throwaway database and a naming set up once per class: the
 * external balances' showTable grid, the multiflow field mapper, and the journal multiflow's field
 * table. Each test opens its bean with open and enters the controller, so grid and change events
 * run with it current. The previous controller is restored in finally. setUp loads the po-to-siso
 * flow that the mapper test's row names, and tearDown drops both the database and that flow's
 * cache entry.
 */
package com.zaldator.erp.ac.bean.view.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleBean;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.bean.general.access.AccessControlEJB;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.localinterface.AccessControlLocal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.bean.view.module.MultiFlowBean;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.server.MultiFlowProcessor;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.fieldmap.FieldMap;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.faces.component.html.HtmlSelectOneMenu;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The grids of a bean's own tables that the screen's page draws (a multiflow row's field mapping, the grouped external
 * balances) hear the bean's row hooks, as the record's grids do; a multiflow row's field mapper lists the fields its
 * filter keeps.
 */
public class MappingAndBalanceGridsTest {

    private static final String DB = "erp_test_own_grids";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // the shipped inter-company flow po -> siso, read here alone: the start's run of every processor reads it again
        new MultiFlowProcessor().process(null, ConfigUtil.readDocuments(MultiFlowProcessor.class.getClassLoader(),
                "/META-INF/multiflow.xml"));
        // The entity action here is the plain class with no overridden createEntity, bound beside
        // the access control bean.
        TestNaming.bind("CawEntityCurdAction", CawEntityCurdAction.class, new CawEntityCurdAction());
        TestNaming.bind("AccessControlEJB", AccessControlLocal.class, new AccessControlEJB());
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
        // Removes the cache entry of the flow that setUp loaded.
        CawCache.remove("erp_multiFlow", "po^v^siso");
    }

    /**
     * Shared opener: it resets the faces state, sets user 1 as current, and binds a controller for
     * menuCode with no beId.
     */
    private static ModuleController open(ModuleBean bean, String menuCode) {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", menuCode));
        controller.bind(bean);
        return controller;
    }

    @Test
    public void theCostCenterColumnsOfTheGroupedBalancesFollowTheirFilter() {
        ModuleController controller = open(new ExtAccountBalBean(), "extAccountBal");
        ViewController previous = controller.enter();
        try {
            EditTableModel model = controller.getTableModel("showTable");
            // The cost centre column shows until showCostCenter turns false. The analysis column
            // AI1 is then hidden as well, while domAmt stays visible.
            assertTrue(model.isCellVisible("cnDeptId"));
            controller.setVariable("showCostCenter", false);
            assertFalse(model.isCellVisible("cnDeptId"));
            assertFalse(model.isCellVisible("AI1"));
            assertTrue(model.isCellVisible("domAmt"));
            // Exactly one listener is registered on the model, so the bean's hooks are not
            // attached twice.
            assertEquals(1, model.getListeners().size());
        } finally {
            ViewController.release(previous);
        }
    }

    @Test
    public void theFieldMapperShowsTheFieldsItsFilterKeeps() {
        MultiFlowBean bean = new MultiFlowBean();
        ModuleController controller = open(bean, "coreMultiFlow");
        // The create action gives the bean a new entity, and the row below goes into its
        // coremultiflowtrans table.
        controller.runModuleAction(new ModuleAction(ModuleAction.ActionType.create, null));
        ViewController previous = controller.enter();
        try {
            SqlTable trans = bean.getEntity().getData("coremultiflowtrans");
            trans.addRow();
            trans.setValue(1, "footerKey", "k1");
            trans.setValue(1, "srcModule", "po");
            // po and siso match the flow read in setUp, whose fields the mapper lists.
            trans.setValue(1, "tarModule", "siso");
            EditTable grid = new EditTable();
            grid.setId("coremultiflowtrans");
            grid.setTableName("coremultiflowtrans");
            grid.setCellRowid(controller.getTableModel("coremultiflowtrans").getRowId(1));
            grid.setActionCommand("fieldMappingBtn");
            // The grid names row 1 by its row id and carries fieldMappingBtn as its command, so
            // the action opens the mapper for that row.
            controller.actionPerformed(grid, "fieldMappingBtn");
            FieldMap fieldMap = bean.getFieldMap();
            // Both counts are taken before linking, with the filter still at all, and serve as the
            // baselines for the unlink checks.
            int targets = fieldMap.getTableColOptionDisplay().size();
            int sources = fieldMap.getWorkbookColOptionDisplay().size();
            assertTrue(fieldMap.addLink("maintar.cusRefCode", "mainpo.cusRefCode"));

            HtmlSelectOneMenu filter = new HtmlSelectOneMenu();
            filter.setId("dataFieldMapping_filterCombo");
            // Switching the filter to link shows only the one linked pair on each side.
            controller.triggerChangeEvent(new javax.faces.event.ValueChangeEvent(filter, "all", "link"));
            assertEquals(List.of("maintar.cusRefCode"), values(fieldMap.getTableColOptionDisplay()));
            assertEquals(List.of("mainpo.cusRefCode"), values(fieldMap.getWorkbookColOptionDisplay()));
            // Switching to unlink drops exactly the linked field from each side, leaving one fewer
            // than the baselines.
            controller.triggerChangeEvent(new javax.faces.event.ValueChangeEvent(filter, "link", "unlink"));
            assertEquals(targets - 1, fieldMap.getTableColOptionDisplay().size());
            assertFalse(values(fieldMap.getWorkbookColOptionDisplay()).contains("mainpo.cusRefCode"));
            assertEquals(sources - 1, fieldMap.getWorkbookColOptionDisplay().size());
        } finally {
            ViewController.release(previous);
        }
    }

    /**
     * Reduces combo options to their values so lists can be compared.
     */
    private static List<Object> values(List<ComboOption> options) {
        return options.stream().map(ComboOption::getValue).collect(Collectors.toList());
    }

    @Test
    public void aMappedFieldTakesADefaultValueOnlyWhereItLooksOneUp() {
        JlMultiFlowBean bean = new JlMultiFlowBean();
        ModuleController controller = open(bean, "jlMultiFlow");
        ViewController previous = controller.enter();
        try {
            SqlTable fields = bean.getFieldTable();
            fields.addRow();
            fields.setValue(1, "fieldName", "t.accId");
            fields.addRow();
            fields.setValue(2, "fieldName", "t.amt");
            EditTableModel model = controller.getTableModel("fieldTable");
            // The model reads the rows just added only after setTable points it at the field
            // table.
            model.setTable(fields);
            // t.accId takes a default through the acc lookup, while t.amt, which looks nothing up,
            // gets no editable default.
            assertTrue(model.isCellEditable(1, "defValue"));
            assertEquals("acc", model.getLookupType(1, "defValue"));
            assertFalse(model.isCellEditable(2, "defValue"));
        } finally {
            ViewController.release(previous);
        }
    }
}
