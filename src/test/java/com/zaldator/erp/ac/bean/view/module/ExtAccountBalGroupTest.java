/*
 * Groups three lines of one account through ExtAccountBalBean.groupData, under a ModuleController
 * on a throwaway database. MacSearchEJB and the entity action are bound in the test naming before
 * any test runs. The lines differ only in amount and status, so the group count and the summed
 * amount show which statuses the null apvStatus filter takes in.
 */
package com.zaldator.erp.ac.bean.view.module;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.ui.application.FacesAssistant;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

/**
 * The external balances' Unapproved filter, the page's empty option that reaches the bean as null, groups the lines
 * of no status, and their merged amount stands at the amounts' decimals.
 */
public class ExtAccountBalGroupTest {

    private static final String DB = "erp_test_extaccbal";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        // The MacSearchEJB's search and curdEAO fields are filled by hand in an instance
        // initializer.
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        });
        // createEntity builds the record with SqlEntityEAO and wraps it in an EntityResult.
        TestNaming.bind("CawEntityCurdAction", CawEntityCurdAction.class, new CawEntityCurdAction() {
            @Override
            public EntityResult createEntity(SeCreateParam param) {
                EntityResult result = new EntityResult();
                result.setEntity(new SqlEntityEAO().newEntity(param));
                return result;
            }
        });
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void theUnapprovedFilterGroupsTheLinesOfNoStatus() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        ExtAccountBalBean bean = new ExtAccountBalBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "extAccountBal", "beId", "1"));
        controller.bind(bean);
        SqlTable lines = bean.getMainFooter();
        double[] amounts = {40.0, 128.33, 96.4};
        // addRow returns 1-based rows, so amounts[row - 1] pairs row 1 with 40.0 and status Y, and
        // rows 2 and 3 with 128.33 and 96.4 and an empty status.
        for (String status : new String[] {"Y", "", ""}) {
            int row = lines.addRow();
            lines.setValue(row, "accId", 5L);
            lines.setValue(row, "amt", amounts[row - 1]);
            lines.setValue(row, "status", status);
            lines.setValue(row, "postStatus", "U");
        }
        controller.setVariable("showCostCenter", false);
        controller.setVariable("apvStatus", null);
        SqlTable grouped = bean.groupData();
        // Only the two empty-status lines make up the single group, and the Y line with 40.0 is
        // left out. The zero delta below demands the exact rounded sum.
        assertEquals(1, grouped.size());
        // merged at the amounts' decimals: 128.33 + 96.4 as doubles is 224.73000000000002
        assertEquals(224.73, grouped.getDouble(1, "amt"), 0);
    }
}
