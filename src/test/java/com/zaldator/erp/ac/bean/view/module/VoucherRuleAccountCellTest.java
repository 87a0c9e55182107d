package com.zaldator.erp.ac.bean.view.module;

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
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.slave.AccountSlave;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.Option;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

/**
 * A voucher rule line's fixed account (accdfrule.accId_display), which acVoucherRule.xhtml looks up in nGroupAcc
 * showing the account's code: the code typed in it, 2100, gives the line that account's id, not the id 2100; the code
 * of an account that the rule's lookup does not list (one with a currency, 2200) is refused, not taken as an id.
 */
public class VoucherRuleAccountCellTest {

    private static final String DB = "erp_test_rule_account";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
        TestNaming.bind("ce01_core/AccountSlave", SearchSlave.class, new AccountSlave());
        TestNaming.bind("CawEntityCurdAction", CawEntityCurdAction.class, new CawEntityCurdAction() {
            @Override
            public EntityResult createEntity(SeCreateParam param) {
                EntityResult result = new EntityResult();
                result.setEntity(new SqlEntityEAO().newEntity(param));
                return result;
            }
        });
        // the entity's chart 1: accrued cost 2100 (id 3), and another account whose id is 2100
        CawDs.runUpdate("insert into befile (beId, coaSetId, domCurId) values (1, 1, 1);"
                + " insert into chacc (id, code, `desc`, coaSetId, curId) values (3, '2100', 'Accrued cost', 1, 0),"
                + " (2100, '9000', 'Other', 1, 0), (4, '2200', 'Payable in USD', 1, 2)");
        CawCache.putObject("erp_beGlobalSetting", 1L, CawDs.getSqlResult("select * from befile where beId = 1"));
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void theTypedCodeOfTheLinesAccountGivesTheAccountsId() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        VoucherRuleBean bean = new VoucherRuleBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "accDFE", "beId", "1"));
        controller.bind(bean);
        SqlTable rules = bean.getEntity().getData("accdfrule");
        EditTable grid = new EditTable();
        grid.setId("accdfrule");
        grid.setTableName("accdfrule");
        // the line's account column as acVoucherRule.xhtml gives it
        Option account = new Option("tableColumn");
        account.addAttribute("columnName", "accId_display");
        account.addAttribute("lookupType", "nGroupAcc");
        account.addAttribute("lookupShowField", "code");
        grid.addOption(account);
        ViewController previous = controller.enter();
        try {
            bean.getTableModel("accdfrule").triggerTableEvent(grid, TableAction.ActionType.addRow);
            int row = rules.size();
            // the line's other cells stay locked until its source table is chosen
            rules.setValue(row, "sourceTableName", "acvoucher");
            grid.setCellRowid(bean.getTableModel("accdfrule").getRowId(row));
            grid.setCellColumnName("accId_display");
            assertTrue(grid.changeCell("2100", false));
            assertEquals(3, rules.getLong(row, "accId"));
            assertEquals("3", rules.getValueStr(row, "accFormula"));
            assertEquals("Accrued cost", rules.getString(row, "accDesc_display"));
            // typed in the next request
            grid.setLookupResult(null);
            assertFalse(grid.changeCell("2200", false));
            assertEquals(3, rules.getLong(row, "accId"));
        } finally {
            ViewController.release(previous);
        }
    }
}
