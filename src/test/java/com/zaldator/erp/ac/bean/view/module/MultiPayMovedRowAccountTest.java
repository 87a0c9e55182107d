/*
 * Runs MultiPayBean's creditor-row defaulting and reset under a ModuleController on a throwaway
 * database. The search beans and the entity action are bound in the test naming. The test hands
 * the bean an other-account table in place of the one its load would look up, adds a creditor row
 * and lets footerDefault fill it. It then resets the row and checks that the amount is cleared
 * while the bank account stays.
 */
package com.zaldator.erp.ac.bean.view.module;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.ui.application.FacesAssistant;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

/**
 * A multi payment row reset for another party (clearCreditorDetailsOtherFields, which the row's party change calls)
 * keeps the bank account that a new row takes from the finance file's other account: a bank line without one is
 * left out of the generated payment's amount, which came out at 0 with an unbalanced voucher.
 */
public class MultiPayMovedRowAccountTest {

    private static final String DB = "erp_test_multipay_account";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        System.setProperty("caw.ws.root", "http://127.0.0.1:1/erp/rfws");
        // SearchEJB is bound as SearchLocal beside the MacSearchEJB, whose search and curdEAO
        // fields are filled by hand.
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        });
        // createEntity builds records with SqlEntityEAO and wraps them in an EntityResult.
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
    public void aRowMovedToAnotherPartyKeepsTheDefaultBankAccount() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        MultiPayBean bean = new MultiPayBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "multiPay", "beId", "1"));
        controller.bind(bean);
        // the finance file's other account, as the screen's load looks it up (nGroupAcc)
        SqlTable otherAcc = new SqlTable();
        otherAcc.addField(new SqlTableField("id", Long.class));
        otherAcc.addField(new SqlTableField("desc", String.class));
        otherAcc.addField(new SqlTableField("curId", Long.class));
        // One row with id 7, the account the creditor row should take; desc and curId stay empty.
        otherAcc.setValue(otherAcc.addRow(), "id", 7L);
        bean.setVariable("otherAccTable", otherAcc);
        SqlTable creditors = bean.getCreditorDetails();
        int row = creditors.addRow();
        // footerDefault fills the new creditor row, taking accId 7 from otherAccTable.
        bean.footerDefault("multipaycreditor", row);
        assertEquals(7L, creditors.getLong(row, "accId"));
        creditors.setValue(row, "amt", 12.6);
        // The reset clears the amount of 12.6 to 0 but leaves accId at 7.
        bean.clearCreditorDetailsOtherFields(row);
        assertEquals(0d, creditors.getDouble(row, "amt"), 0);
        assertEquals(7L, creditors.getLong(row, "accId"));
    }
}
